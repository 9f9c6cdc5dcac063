/*
 * Calls the party, contact, duplicate, settings and geocoding services of the running program over
 * its REST service API and checks their results. Every test goes through call, which turns
 * alternating name-value arguments into parameters, maps the service name onto the endpoint path
 * and fails the test on any non-200 answer. person builds on call to create a customer with a
 * fixed partyId. Each test works on party ids of its own. The one call that must be refused, a
 * self-merge, posts directly so its answer can be read.
 */
package org.cyrono.rest.jobs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import hosts.OutboundHostsStub;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 36: the party services (mantle.party.*) through the service API of the started program:
 * parties, contacts, postal addresses, duplicates, settings and geocoding.
 */
class PartyServicesTest {

    private static JsonNode call(String name, Object... pairs) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        // Pairs such as ("partyId", "PST_BOB") become entries in argument order; an odd number of
        // arguments throws ArrayIndexOutOfBoundsException, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) parameters.put((String) pairs[i], pairs[i + 1]);
        // Splits at the last dot before '#': mantle.party.PartyServices.create#Person posts to
        // mantle.party.PartyServices/create%23Person. create#mantle.party.PartyRole has no dot
        // before '#', so dot is -1 and the whole name is used, and a name without '#' also gives
        // -1.
        int dot = name.lastIndexOf('.', name.indexOf('#'));
        Response response = post("/api/v1/services/" + (dot < 0 ? "" : name.substring(0, dot) + "/")
                + name.substring(dot + 1).replace("#", "%23"), parameters, adminToken());
        // Any non-200 answer fails the test with the service name and body; on success only the
        // data part is returned.
        assertEquals(200, response.status(), name + " " + response.body());
        return response.data();
    }

    /**
     * Creates a Customer person under the given partyId, checks that the service kept that id
     * rather than generating one, and returns it.
     */
    private static String person(String partyId, String firstName, String lastName) {
        JsonNode created = call("mantle.party.PartyServices.create#Person", "partyId", partyId,
                "firstName", firstName, "lastName", lastName, "roleTypeId", "Customer");
        assertEquals(partyId, created.path("partyId").asText());
        return partyId;
    }

    @Test
    void partiesAreCreatedAndFoundByNameAndRole() {
        person("PST_ANN", "Annabel", "Quartermaine");
        // No partyId is passed, so the service must generate one.
        String org = call("mantle.party.PartyServices.create#Organization",
                "organizationName", "Quartermaine Flowers", "roleTypeId", "Supplier").path("partyId").asText();
        assertFalse(org.isEmpty(), "an organization gets a generated partyId");

        JsonNode byName = call("mantle.party.PartyServices.find#Party", "lastName", "Quartermaine");
        // Only the person matches the last name; the organization named Quartermaine Flowers is
        // not found by lastName.
        assertEquals(List.of("PST_ANN"), ids(byName.path("partyIdList")));
        // Role and organization name together pick out just the new supplier.
        JsonNode byRole = call("mantle.party.PartyServices.find#Party", "roleTypeId", "Supplier",
                "organizationName", "Quartermaine");
        assertEquals(List.of(org), ids(byRole.path("partyIdList")));
        // A name that nobody has gives an empty list, not an error.
        assertEquals(0, call("mantle.party.PartyServices.find#Party", "lastName", "Nobody-Such")
                .path("partyIdList").size());
    }

    @Test
    void contactInfoIsStoredAndReadBackByPurpose() {
        person("PST_BOB", "Bob", "Contactson");
        // Stores an email and a phone in one call, each under its own purpose.
        JsonNode stored = call("mantle.party.PartyServices.store#PartyContactInfo", "partyId", "PST_BOB",
                "emailAddress", "bob@example.com", "emailContactMechPurposeId", "EmailPrimary",
                "contactNumber", "5551234", "telecomContactMechPurposeId", "PhonePrimary");
        assertFalse(stored.path("emailContactMechId").asText().isEmpty());
        JsonNode info = call("mantle.party.ContactServices.get#PartyContactInfo", "partyId", "PST_BOB",
                "emailContactMechPurposeId", "EmailPrimary", "telecomContactMechPurposeId", "PhonePrimary");
        assertEquals("bob@example.com", info.path("emailAddress").asText());
        // The number stored as 5551234 comes back as 555-1234.
        assertEquals("555-1234", info.path("telecomNumber").path("contactNumber").asText());
    }

    @Test
    void postalAddressIsCreatedAndAChangeMakesANewAddress() {
        person("PST_CAT", "Cat", "Addresson");
        String first = call("mantle.party.ContactServices.create#PostalAddress", "partyId", "PST_CAT",
                "contactMechPurposeId", "PostalPrimary", "address1", "1 Garden Way", "city", "Springfield",
                "postalCode", "12345").path("contactMechId").asText();
        assertFalse(first.isEmpty());
        // Updating with a changed address1 returns a different contactMechId from the one passed
        // in.
        String second = call("mantle.party.ContactServices.update#PartyPostalAddress", "partyId", "PST_CAT",
                "contactMechId", first, "contactMechPurposeId", "PostalPrimary", "address1", "2 Garden Way",
                "city", "Springfield", "postalCode", "12345").path("contactMechId").asText();
        assertNotEquals(first, second, "a changed address is kept as a new contact mech");
        JsonNode info = call("mantle.party.ContactServices.get#PartyContactInfo", "partyId", "PST_CAT",
                "postalContactMechPurposeId", "PostalPrimary");
        // The PostalPrimary purpose now points at the new address.
        assertEquals(second, info.path("postalContactMechId").asText());
        assertEquals("2 Garden Way", info.path("postalAddress").path("address1").asText());
    }

    @Test
    void duplicateAddressesAreFoundAndPartiesMerged() {
        person("PST_DUP1", "Dora", "Duplicate");
        person("PST_DUP2", "Dora", "Duplicate");
        // Both parties get the same address, so a search from PST_DUP1 should find PST_DUP2.
        for (String partyId : List.of("PST_DUP1", "PST_DUP2")) {
            call("mantle.party.ContactServices.create#PostalAddress", "partyId", partyId,
                    "contactMechPurposeId", "PostalPrimary", "address1", "77 Twin Street", "city", "Mirror",
                    "postalCode", "77777");
        }
        JsonNode found = call("mantle.party.DuplicateServices.find#PostalAddresses", "partyId", "PST_DUP1",
                "address1", "77 Twin Street", "postalCode", "77777");
        // The check runs on the serialized list, so PST_DUP2 only has to appear somewhere in it.
        assertTrue(found.path("postalAddressList").toString().contains("PST_DUP2"), found.toString());

        // PST_DUP2 gets the Supplier role that the merge must carry over to PST_DUP1.
        call("create#mantle.party.PartyRole", "partyId", "PST_DUP2", "roleTypeId", "Supplier");
        call("mantle.party.DuplicateServices.merge#Parties", "fromPartyId", "PST_DUP2", "toPartyId", "PST_DUP1");
        assertTrue(ids(call("mantle.party.PartyServices.find#Party", "lastName", "Duplicate", "roleTypeId", "Supplier")
                .path("partyIdList")).contains("PST_DUP1"), "the merged-into party takes over the roles");
        // Posted directly because call would fail the test on any non-200 status. asBoolean(true)
        // makes a missing success field count as true, so only an explicit false passes.
        Response self = post("/api/v1/services/mantle.party.DuplicateServices/merge%23Parties",
                Map.of("fromPartyId", "PST_DUP1", "toPartyId", "PST_DUP1"), adminToken());
        assertFalse(self.json().path("success").asBoolean(true), "a party is not merged into itself: " + self.body());
    }

    @Test
    void partySettingFallsBackToTheTypeDefault() {
        person("PST_SET", "Sam", "Settings");
        // Creates the setting type with its default value through the entity API.
        Response type = post("/api/v1/entities/mantle.party.PartySettingType", Map.of("partySettingTypeId",
                "PstTestSetting", "defaultValue", "fallback"), adminToken());
        // status / 100 == 2 accepts any 2xx status; for example, 201 gives 2.
        assertEquals(2, type.status() / 100, type.body());
        assertEquals("fallback", call("mantle.party.PartyServices.get#PartySettingValue", "partyId", "PST_SET",
                "partySettingTypeId", "PstTestSetting").path("settingValue").asText());
        // A value stored for the party itself then wins over the type default.
        call("create#mantle.party.PartySetting", "partyId", "PST_SET", "partySettingTypeId", "PstTestSetting",
                "settingValue", "own");
        assertEquals("own", call("mantle.party.PartyServices.get#PartySettingValue", "partyId", "PST_SET",
                "partySettingTypeId", "PstTestSetting").path("settingValue").asText());
    }

    @Test
    void geocodingAsksTheMapsHostAndNeedsAKey() throws Exception {
        // The program was started with GOOGLE_MAPS_URL pointing at this stand-in.
        OutboundHostsStub maps = RestTestServer.outboundHosts();
        // Registers one US place that the geocode calls below can match.
        maps.addPlace(Map.of("place_id", "place-rose", "name", "Rose Market", "street", "9 Rose Lane",
                "city", "Bloomtown", "postal_code", "55555", "country", "US", "lat", 40.5, "lng", -74.25,
                "types", List.of("street_address")));
        JsonNode geocoded = call("mantle.party.GooglePartyServices.geocode#GoogleParty",
                "address", "9 Rose Lane Bloomtown", "postalCode", "55555", "country", "US",
                "googleCloudKey", "test-key");
        assertEquals(1, geocoded.path("resultList").size(), geocoded.toString());
        assertEquals(40.5, geocoded.path("resultList").get(0).path("geometry").path("location").path("lat").asDouble());
        // The same address with country FR finds nothing, since the only place registered is in
        // the US.
        assertEquals(0, call("mantle.party.GooglePartyServices.geocode#GoogleParty", "address",
                "9 Rose Lane Bloomtown", "country", "FR", "googleCloudKey", "test-key").path("resultList").size());
        // Without googleCloudKey no request is made, so resultList is absent altogether rather
        // than empty.
        assertTrue(call("mantle.party.GooglePartyServices.geocode#GoogleParty", "address",
                "9 Rose Lane Bloomtown").path("resultList").isMissingNode(), "no request without a key");
    }

    /**
     * Collects each element's text in order; a missing or empty node gives an empty list.
     */
    private static List<String> ids(JsonNode list) {
        List<String> ids = new java.util.ArrayList<>();
        list.forEach(id -> ids.add(id.asText()));
        return ids;
    }
}
