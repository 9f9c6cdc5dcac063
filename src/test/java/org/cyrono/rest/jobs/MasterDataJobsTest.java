/*
 * Exercises the party, commercial-read, supplier, product, facility, calendar and HR endpoints
 * over REST as the administrator. Tests cover the success paths as well as the exact status and
 * error code of each rejected request. The helpers wrap the shared send, post and get calls:
 * created insists on 201 and returns the whole Response, assertError reads error.code from the
 * full JSON body, and byField picks a row out of a list by one field's text. Names and ids carry
 * an MDJ prefix so that keyword searches and counts match only rows made here, although every test
 * shares one server. Many tests remove or end records and then read again to confirm they are
 * gone.
 */
package org.cyrono.rest.jobs;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 10-13: parties; commercial master data reads and suppliers; products; facilities, calendars and HR. */
class MasterDataJobsTest {

    /**
     * PUT with the admin token.
     */
    private static Response put(String path, Object body) { return send("PUT", path, body, adminToken()); }

    /**
     * DELETE with the admin token and no body.
     */
    private static Response delete(String path) { return send("DELETE", path, null, adminToken()); }

    /**
     * Posts with the admin token and fails the test unless the status is 201, showing the body on
     * failure. Callers read .data() themselves.
     */
    private static Response created(String path, Object body) {
        Response response = post(path, body, adminToken());
        assertEquals(201, response.status(), response.body());
        return response;
    }

    /**
     * Checks the status and the code under error.code in the full JSON body, which sits outside
     * the data payload.
     */
    private static void assertError(int status, String code, Response response) {
        assertEquals(status, response.status(), response.body());
        assertEquals(code, response.json().path("error").path("code").asText());
    }

    /**
     * Returns the first row whose field text equals value, or null when none does. A null result
     * is how tests show that a removed or filtered-out row is absent. value must not be null.
     */
    private static JsonNode byField(JsonNode list, String field, String value) {
        for (JsonNode row : list) if (value.equals(row.path(field).asText())) return row;
        return null;
    }

    /**
     * Builds a mutable HashMap from alternating key and value arguments. Unlike Map.of, it accepts
     * null values. Keys must be Strings and the argument count must be even, or the cast or the
     * index fails. A repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    // ---------------------------------------------------------------- job 10: parties

    @Test
    void partiesAreCreatedListedUpdatedToggledAndCarryContactsRolesAndRelationships() throws Exception {
        String t = adminToken();
        // An organization takes organizationName. A person takes a first and last name, and its
        // displayName is built from both.
        String orgId = created("/api/v1/party", Map.of("partyType", "PtyOrganization", "organizationName", "MDJ Acme Org"))
                .data().path("partyId").asText();
        String personId = created("/api/v1/party", Map.of("partyType", "PtyPerson", "firstName", "Ann", "lastName", "MdjLee"))
                .data().path("partyId").asText();

        // The keyword matches regardless of case, so "mdj acme" finds "MDJ Acme Org". The type
        // filter and the MDJ prefix narrow the total to exactly 1.
        Response list = get("/api/v1/party?searchKeyword=mdj%20acme&partyType=PtyOrganization", t);
        assertEquals(200, list.status(), list.body());
        assertEquals(1, list.data().path("totalCount").asInt());
        assertEquals("MDJ Acme Org", list.data().path("data").path(0).path("displayName").asText());

        // The role-type and relationship-type lists must contain the Customer and PrtEmployee ids
        // used further down.
        assertNotNull(byField(get("/api/v1/party/role-types", t).data().path("data"), "roleTypeId", "Customer"));
        assertNotNull(byField(get("/api/v1/party/relationship-types", t).data().path("data"), "enumId", "PrtEmployee"));

        // A partial update of firstName keeps lastName, so displayName becomes "Anna MdjLee".
        assertEquals(200, put("/api/v1/party/" + personId, Map.of("firstName", "Anna")).status());
        assertEquals("Anna MdjLee", get("/api/v1/party/" + personId, t).data().path("displayName").asText());
        // Toggling an enabled party disables it, and the disabled=Y filter then returns it.
        assertEquals("Y", post("/api/v1/party/" + personId + "/toggle-status", null, t).data().path("disabled").asText());
        assertEquals("Y", get("/api/v1/party?searchKeyword=MdjLee&disabled=Y", t).data().path("data").path(0).path("disabled").asText());

        // Email and postal contact mechs carry different fields. The email's id is kept so it can
        // be updated and later removed.
        String emailId = created("/api/v1/party/" + orgId + "/contact-mechs", Map.of("contactMechTypeEnumId", "CmtEmailAddress",
                "infoString", "sales@mdj.example", "contactMechPurposeId", "EmailPrimary")).data().path("contactMechId").asText();
        created("/api/v1/party/" + orgId + "/contact-mechs", Map.of("contactMechTypeEnumId", "CmtPostalAddress",
                "address1", "1 Main St", "city", "Springfield", "contactMechPurposeId", "PostalPrimary"));
        assertEquals(200, put("/api/v1/party/" + orgId + "/contact-mechs/" + emailId, Map.of("infoString", "info@mdj.example")).status());
        created("/api/v1/party/" + orgId + "/roles", Map.of("roleTypeId", "Customer"));
        created("/api/v1/party/" + orgId + "/roles", Map.of("roleTypeId", "Supplier"));
        // The relationship runs from the person to the organization. It still appears in the
        // organization's detail, with the person's name as fromPartyName.
        String relId = created("/api/v1/party/" + personId + "/relationships", Map.of("toPartyId", orgId,
                "relationshipTypeEnumId", "PrtEmployee")).data().path("partyRelationshipId").asText();

        JsonNode detail = get("/api/v1/party/" + orgId, t).data();
        assertEquals("info@mdj.example", byField(detail.path("contactMechs"), "contactMechId", emailId).path("infoString").asText());
        assertEquals("Springfield", byField(detail.path("contactMechs"), "contactMechTypeEnumId", "CmtPostalAddress").path("city").asText());
        // Both roles are present before any removal.
        assertEquals(2, detail.path("roles").size());
        assertEquals("Anna MdjLee", detail.path("relationships").path(0).path("fromPartyName").asText());

        // Holding the Customer role is enough for the organization to appear in the customers
        // list.
        JsonNode customer = byField(get("/api/v1/party/customers?searchKeyword=MDJ", t).data().path("data"), "partyId", orgId);
        assertNotNull(customer, "a party holding the Customer role is listed as customer");
        assertEquals("Customer", customer.path("roleTypeId").asText());

        // Removals: the contact mech and the relationship are ended (thruDate), the role is deleted.
        assertEquals(200, delete("/api/v1/party/" + orgId + "/contact-mechs/" + emailId).status());
        assertEquals(200, delete("/api/v1/party/relationships/" + relId).status());
        assertEquals(200, delete("/api/v1/party/" + orgId + "/roles/Supplier").status());
        // The pause lets the clock move past the thruDate that the removals stamped, so the next
        // read no longer sees the ended rows.
        Thread.sleep(5);
        detail = get("/api/v1/party/" + orgId, t).data();
        // Only the Customer role is left, the email no longer appears and no relationship remains.
        assertNull(byField(detail.path("contactMechs"), "contactMechId", emailId));
        assertEquals(0, detail.path("relationships").size());
        assertEquals(1, detail.path("roles").size());
    }

    @Test
    void partyWritesRejectBadInputUnknownPartiesAndDuplicateRoles() {
        String t = adminToken();
        // A missing partyType, a person without lastName and an unsupported partyType are all
        // validation errors.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/party", Map.of("organizationName", "No type"), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/party", Map.of("partyType", "PtyPerson", "firstName", "Only"), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/party", Map.of("partyType", "PtyGroup", "organizationName", "X"), t));
        // Reading or updating an unknown party returns 404.
        assertError(404, "RESOURCE_NOT_FOUND", get("/api/v1/party/MDJ_NO_SUCH", t));
        assertError(404, "RESOURCE_NOT_FOUND", put("/api/v1/party/MDJ_NO_SUCH", Map.of("firstName", "X")));

        String orgId = created("/api/v1/party", Map.of("partyType", "PtyOrganization", "organizationName", "MDJ Rules Org"))
                .data().path("partyId").asText();
        // An email address with nothing before the @ is rejected.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/party/" + orgId + "/contact-mechs",
                Map.of("contactMechTypeEnumId", "CmtEmailAddress", "infoString", "@nolocal"), t));
        created("/api/v1/party/" + orgId + "/roles", Map.of("roleTypeId", "Customer"));
        // Adding a role the party already holds is a 409 duplicate, and removing a role it never
        // held is 404.
        assertError(409, "DUPLICATE_ERROR", post("/api/v1/party/" + orgId + "/roles", Map.of("roleTypeId", "Customer"), t));
        assertError(404, "RESOURCE_NOT_FOUND", delete("/api/v1/party/" + orgId + "/roles/Supplier"));
        // Creating a relationship to an unknown party and deleting an unknown relationship are
        // both 404.
        assertError(404, "RESOURCE_NOT_FOUND", post("/api/v1/party/" + orgId + "/relationships",
                Map.of("toPartyId", "MDJ_NO_SUCH", "relationshipTypeEnumId", "PrtEmployee"), t));
        assertError(404, "RESOURCE_NOT_FOUND", delete("/api/v1/party/relationships/MDJ_NO_SUCH"));
    }

    // ---------------------------------------------------------------- job 11: commercial reads, suppliers

    @Test
    void commercialMasterDataReadsPageAndFilterProductsFacilitiesStoresAndSuppliers() {
        String t = adminToken();
        // Two products share the "MDJ Read" prefix so that paging can be checked against two
        // matches.
        for (String name : new String[] { "MDJ Read Alpha", "MDJ Read Beta" })
            created("/api/v1/product", Map.of("productName", name, "productTypeEnumId", "PtAsset"));
        created("/api/v1/facilities", Map.of("facilityName", "MDJ Read WH", "facilityTypeEnumId", "FcTpWarehouse"));
        // The store is written through the generic entities endpoint with a fixed id and
        // organization, which the store filters below use.
        assertEquals(201, post("/api/v1/entities/mantle.product.store.ProductStore", Map.of("productStoreId", "MDJ_STORE",
                "storeName", "MDJ Store", "organizationPartyId", "MDJ_ORG", "requireInventory", "Y"), t).status());

        // With pageSize 1 and two matches, totalCount is 2, totalPages is 2 / 1 = 2 and one row
        // comes back. Rows are flagged readOnly and carry their type's description.
        Response products = get("/api/v1/commercial/products?searchKeyword=mdj%20read&pageSize=1&pageIndex=1", t);
        assertEquals(200, products.status(), products.body());
        assertEquals(2, products.data().path("totalCount").asInt());
        assertEquals(2, products.data().path("totalPages").asInt());
        assertEquals(1, products.data().path("data").size());
        assertTrue(products.data().path("readOnly").asBoolean());
        assertEquals("Asset (Good)", products.data().path("data").path(0).path("productTypeDescription").asText());

        JsonNode facilities = get("/api/v1/commercial/facilities?searchKeyword=MDJ%20Read&facilityTypeEnumId=FcTpWarehouse", t).data();
        assertEquals(1, facilities.path("totalCount").asInt());
        assertEquals("Warehouse", facilities.path("data").path(0).path("facilityTypeDescription").asText());

        // The requireInventory filter is exact: Y finds the store and N finds none.
        assertEquals(1, get("/api/v1/commercial/product-stores?organizationPartyId=MDJ_ORG&requireInventory=Y", t).data().path("totalCount").asInt());
        assertEquals(0, get("/api/v1/commercial/product-stores?organizationPartyId=MDJ_ORG&requireInventory=N", t).data().path("totalCount").asInt());
        // A request without a token is refused with 401 AUTHENTICATION_REQUIRED.
        assertError(401, "AUTHENTICATION_REQUIRED", get("/api/v1/commercial/products", null));

        // A supplier is an organization given the Supplier role, and its phone contact mech fills
        // the phone column.
        String supplierId = created("/api/v1/party", Map.of("partyType", "PtyOrganization", "organizationName", "MDJ Supply Co"))
                .data().path("partyId").asText();
        created("/api/v1/party/" + supplierId + "/roles", Map.of("roleTypeId", "Supplier"));
        created("/api/v1/party/" + supplierId + "/contact-mechs", Map.of("contactMechTypeEnumId", "CmtTelecomNumber",
                "areaCode", "801", "contactNumber", "5550100", "contactMechPurposeId", "PhonePrimary"));
        JsonNode suppliers = get("/api/v1/suppliers?keyword=mdj%20supply", t).data();
        assertEquals(1, suppliers.path("totalCount").asInt());
        assertEquals("MDJ Supply Co", suppliers.path("data").path(0).path("displayName").asText());
        // The phone joins area code and number with a space: "801" and "5550100" give "801
        // 5550100".
        assertEquals("801 5550100", suppliers.path("data").path(0).path("phone").asText());
        // The supplier is enabled, so filtering on disabled=Y leaves no match.
        assertEquals(0, get("/api/v1/suppliers?keyword=mdj%20supply&disabled=Y", t).data().path("totalCount").asInt());
    }

    // ---------------------------------------------------------------- job 12: products

    @Test
    void productsAreCreatedUpdatedToggledAndCarryPricesCategoriesAndIdentifications() throws Exception {
        String t = adminToken();
        // The category is created through the entities endpoint so the product can be linked to it
        // and the category list can show it.
        assertEquals(201, post("/api/v1/entities/mantle.product.category.ProductCategory",
                Map.of("productCategoryId", "MDJ_CAT", "categoryName", "MDJ Tools"), t).status());
        String productId = created("/api/v1/product", Map.of("productName", "MDJ Hammer", "productTypeEnumId", "PtAsset"))
                .data().path("productId").asText();

        JsonNode list = get("/api/v1/product?q=mdj%20hammer", t).data();
        assertEquals(1, list.path("totalCount").asInt());
        // A new product starts as ProdActive. Toggling it below yields ProdInactive with
        // lifecycleStatus DISABLED.
        assertEquals("ProdActive", list.path("data").path(0).path("statusId").asText());
        assertNotNull(byField(get("/api/v1/product/categories", t).data().path("data"), "productCategoryId", "MDJ_CAT"));

        assertEquals(200, put("/api/v1/product/" + productId, Map.of("description", "Claw hammer")).status());
        Response toggled = post("/api/v1/product/" + productId + "/toggle-status", null, t);
        assertEquals("ProdInactive", toggled.data().path("statusId").asText());
        assertEquals("DISABLED", toggled.data().path("lifecycleStatus").asText());

        // The price id is kept for the update from 9.5 to 12 and for the later deletion.
        String priceId = created("/api/v1/product/" + productId + "/prices", Map.of("price", 9.5, "priceUomId", "USD",
                "priceTypeEnumId", "PptList")).data().path("productPriceId").asText();
        assertEquals(200, put("/api/v1/product/" + productId + "/prices/" + priceId, Map.of("price", 12)).status());
        created("/api/v1/product/" + productId + "/categories", Map.of("productCategoryId", "MDJ_CAT"));
        created("/api/v1/product/" + productId + "/identifications", Map.of("productIdTypeEnumId", "PidtSku", "idValue", "MDJ-1"));
        // The identification is addressed by its type id, not its value. A second one of the same
        // type is refused as a duplicate.
        assertEquals(200, put("/api/v1/product/" + productId + "/identifications/PidtSku", Map.of("idValue", "MDJ-2")).status());

        JsonNode detail = get("/api/v1/product/" + productId, t).data();
        assertEquals("Claw hammer", detail.path("description").asText());
        // compareTo ignores scale, so a stored 12 or 12.00 both match.
        assertEquals(0, detail.path("prices").path(0).path("price").decimalValue().compareTo(new java.math.BigDecimal("12")));
        assertEquals("MDJ Tools", detail.path("categories").path(0).path("categoryName").asText());
        assertEquals("MDJ-2", detail.path("identifications").path(0).path("idValue").asText());

        assertEquals(200, delete("/api/v1/product/" + productId + "/prices/" + priceId).status());
        assertEquals(200, delete("/api/v1/product/" + productId + "/categories/MDJ_CAT").status());
        assertEquals(200, delete("/api/v1/product/" + productId + "/identifications/PidtSku").status());
        // As with parties, the pause moves the clock past the end stamp, since a deleted price is
        // ended rather than removed.
        Thread.sleep(5);
        detail = get("/api/v1/product/" + productId, t).data();
        assertEquals(0, detail.path("prices").size(), "a deleted price is ended, not shown");
        assertEquals(0, detail.path("categories").size());
        assertEquals(0, detail.path("identifications").size());
        // A second removal of the category link is 404, which shows the first one really took
        // effect.
        assertError(404, "RESOURCE_NOT_FOUND", delete("/api/v1/product/" + productId + "/categories/MDJ_CAT"));
    }

    @Test
    void productWritesRejectMissingFieldsUnknownReferencesAndDuplicateIdentifications() {
        String t = adminToken();
        // A name made only of spaces counts as missing, and a product without a type is rejected
        // too.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/product", Map.of("productName", "  "), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/product", Map.of("productName", "MDJ No Type"), t));
        assertError(404, "RESOURCE_NOT_FOUND", get("/api/v1/product/MDJ_NO_SUCH", t));
        String productId = created("/api/v1/product", Map.of("productName", "MDJ Rules", "productTypeEnumId", "PtAsset"))
                .data().path("productId").asText();
        // A price needs priceUomId, and a price for an unknown product is 404.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/product/" + productId + "/prices", Map.of("price", 1), t));
        assertError(404, "RESOURCE_NOT_FOUND", post("/api/v1/product/MDJ_NO_SUCH/prices", Map.of("price", 1, "priceUomId", "USD"), t));
        // Linking an unknown category is 404, while sending no category id is 400.
        assertError(404, "RESOURCE_NOT_FOUND", post("/api/v1/product/" + productId + "/categories", Map.of("productCategoryId", "MDJ_NO_CAT"), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/product/" + productId + "/categories", Map.of(), t));
        // A second identification of the same type is a duplicate even though its value differs.
        created("/api/v1/product/" + productId + "/identifications", Map.of("productIdTypeEnumId", "PidtUpca", "idValue", "1"));
        assertError(409, "DUPLICATE_ERROR", post("/api/v1/product/" + productId + "/identifications",
                Map.of("productIdTypeEnumId", "PidtUpca", "idValue", "2"), t));
        // Updating an unknown price id is 404.
        assertError(404, "RESOURCE_NOT_FOUND", put("/api/v1/product/" + productId + "/prices/MDJ_NO_PRICE", Map.of("price", 2)));
    }

    // ---------------------------------------------------------------- job 13: facilities, calendars, HR

    @Test
    void facilitiesAreCreatedReadUpdatedRestatusedAndDeletedUnderBothPaths() {
        String t = adminToken();
        // The singular /facility and plural /facilities paths reach the same facility throughout
        // this test. A new facility starts as FacActive.
        Response createdFacility = created("/api/v1/facility", Map.of("facilityName", "MDJ Depot", "facilityTypeEnumId", "FcTpWarehouse"));
        String facilityId = createdFacility.data().path("facilityId").asText();
        assertEquals("FacActive", createdFacility.data().path("statusId").asText());

        assertEquals(1, get("/api/v1/facilities?keyword=mdj%20depot", t).data().path("totalCount").asInt());
        assertNotNull(byField(get("/api/v1/facility/types", t).data().path("data"), "enumId", "FcTpWarehouse"));
        assertEquals("MDJ Depot", get("/api/v1/facilities/" + facilityId, t).data().path("facilityName").asText());
        // The assets view echoes the facility id it was asked for.
        assertEquals(facilityId, get("/api/v1/facility/" + facilityId + "/assets", t).data().path("facilityId").asText());
        assertEquals("Main depot", put("/api/v1/facility/" + facilityId, Map.of("description", "Main depot")).data().path("description").asText());
        assertEquals("FacInactive", put("/api/v1/facilities/" + facilityId + "/status", Map.of("statusId", "FacInactive")).data().path("statusId").asText());
        // After deletion the facility reads as 404.
        assertEquals(200, delete("/api/v1/facility/" + facilityId).status());

        assertError(404, "RESOURCE_NOT_FOUND", get("/api/v1/facility/" + facilityId, t));
        // A facility without a name is rejected.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/facility", Map.of("facilityTypeEnumId", "FcTpWarehouse"), t));
        // The empty status body is rejected with 400 even though the facility was just deleted, so
        // the body check comes before the lookup.
        assertError(400, "VALIDATION_ERROR", put("/api/v1/facility/" + facilityId + "/status", Map.of()));
    }

    @Test
    void calendarsShiftsAndHolidaysAreKeptAndHolidaysAreFilteredByCalendarYearAndType() {
        String t = adminToken();
        // The calendar number starts with CAL- and the year, and a new calendar is CalActive.
        Response calendar = created("/api/v1/calendars", Map.of("calendarName", "MDJ Cal", "year", "2031"));
        String calendarId = calendar.data().path("calendarId").asText();
        assertTrue(calendar.data().path("calendarNumber").asText().startsWith("CAL-2031-"));
        assertEquals("CalActive", calendar.data().path("status").asText());
        assertNotNull(byField(get("/api/v1/calendars?year=2031", t).data().path("data"), "calendarId", calendarId));
        // Lower-case "inactive" is accepted and stored as CalInactive.
        assertEquals("CalInactive", put("/api/v1/calendars/" + calendarId, Map.of("status", "inactive")).data().path("status").asText());

        // This holiday is linked to the calendar. Without a holidayType it comes back as HolLegal.
        String holidayId = created("/api/v1/holidays", Map.of("holidayName", "MDJ New Year", "holidayDate", "2031-01-01",
                "calendarId", calendarId)).data().path("holidayId").asText();
        // The company outing is linked to no calendar, so the calendar filter counts only the
        // first holiday.
        created("/api/v1/holidays", Map.of("holidayName", "MDJ Outing", "holidayDate", "2031-06-01", "holidayType", "company"));
        JsonNode holidays = get("/api/v1/holidays?calendarId=" + calendarId, t).data();
        assertEquals(1, holidays.path("totalCount").asInt(), "only holidays linked to the calendar");
        assertEquals("HolLegal", holidays.path("data").path(0).path("holidayType").asText());
        // Filtering by year and type company finds the outing and leaves out the legal holiday.
        assertNotNull(byField(get("/api/v1/holidays?year=2031&type=company", t).data().path("data"), "holidayName", "MDJ Outing"));
        assertNull(byField(get("/api/v1/holidays?year=2031&type=company", t).data().path("data"), "holidayId", holidayId));

        // startTime is given as a date and a time separated by a space.
        String shiftId = created("/api/v1/shifts", Map.of("shiftName", "MDJ Morning", "startTime", "2031-01-01 08:00")).data().path("shiftId").asText();
        assertNotNull(byField(get("/api/v1/shifts", t).data().path("data"), "shiftId", shiftId));
        assertEquals(3, put("/api/v1/shifts/" + shiftId, Map.of("priority", 3)).data().path("priority").asInt());
        assertEquals("MDJ Morning", get("/api/v1/shifts/" + shiftId, t).data().path("shiftName").asText());
        // The calendar's detail lists its linked holidays.
        assertEquals(holidayId, get("/api/v1/calendars/" + calendarId, t).data().path("holidays").path(0).path("holidayId").asText());

        assertEquals(200, delete("/api/v1/shifts/" + shiftId).status());
        // Deleting the calendar leaves its linked holiday in place, since that holiday is still
        // deleted with 200 afterwards. A second delete then gives 404.
        assertEquals(200, delete("/api/v1/calendars/" + calendarId).status());
        assertError(404, "RESOURCE_NOT_FOUND", get("/api/v1/calendars/" + calendarId, t));
        assertEquals(200, delete("/api/v1/holidays/" + holidayId).status());
        assertError(404, "RESOURCE_NOT_FOUND", delete("/api/v1/holidays/" + holidayId));
    }

    @Test
    void aShiftCreatedAfterADeletionGetsANewNumber() {
        // If shift numbers were the count plus one, deleting the first of two shifts would drop
        // the count to 1, and the next shift would reuse the second's number. The final assertion
        // rules that out.
        String first = created("/api/v1/shifts", Map.of("shiftName", "MDJ Early")).data().path("shiftId").asText();
        String second = created("/api/v1/shifts", Map.of("shiftName", "MDJ Late")).data().path("shiftNumber").asText();
        assertEquals(200, delete("/api/v1/shifts/" + first).status());
        assertNotEquals(second, created("/api/v1/shifts", Map.of("shiftName", "MDJ Night")).data().path("shiftNumber").asText());
    }

    @Test
    void calendarWritesRejectBadYearsDatesStatusesTypesAndUnknownCalendars() {
        String t = adminToken();
        // A two-digit year is rejected, and a calendar cannot be created without a year.
        assertError(400, "VALIDATION_ERROR", get("/api/v1/calendars?year=31", t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/calendars", Map.of("calendarName", "MDJ Bad"), t));
        // An end date before the start date and an unknown status such as Paused are both
        // rejected.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/calendars", Map.of("calendarName", "MDJ Bad", "year", "2031",
                "startDate", "2031-05-01", "endDate", "2031-04-01"), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/calendars", Map.of("calendarName", "MDJ Bad", "year", "2031", "status", "Paused"), t));
        // priority must be numeric, floating is not a known holiday type, and a holiday needs a
        // holidayDate.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/shifts", Map.of("shiftName", "MDJ Bad", "priority", "high"), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/holidays", Map.of("holidayName", "MDJ Bad", "holidayDate", "2031-01-01",
                "holidayType", "floating"), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/holidays", Map.of("holidayName", "MDJ Bad"), t));
        // An unknown calendar is 404 both when a holiday is linked to it and when holidays are
        // filtered by it.
        assertError(404, "RESOURCE_NOT_FOUND", post("/api/v1/holidays", Map.of("holidayName", "MDJ Bad", "holidayDate", "2031-01-01",
                "calendarId", "MDJ_NO_CAL"), t));
        assertError(404, "RESOURCE_NOT_FOUND", get("/api/v1/holidays?calendarId=MDJ_NO_CAL", t));
    }

    @Test
    void employeesAndDepartmentsAreKeptAndADepartmentWithEmployeesCannotBeDeleted() {
        String t = adminToken();
        Response department = created("/api/v1/departments", Map.of("departmentName", "MDJ Sales", "description", "Sales team"));
        String departmentId = department.data().path("departmentId").asText();
        // The second department names the first as its parent, and its detail reports the parent's
        // name.
        String otherId = created("/api/v1/departments", map("departmentName", "MDJ Support", "parentDepartmentId", departmentId))
                .data().path("departmentId").asText();
        // size=100 widens the page before searching for the new department.
        assertNotNull(byField(get("/api/v1/departments?size=100", t).data().path("data"), "departmentId", departmentId));
        assertEquals("MDJ Sales", get("/api/v1/departments/" + otherId, t).data().path("parentDepartmentName").asText());

        // The employee's position and department name appear in the department-filtered list, and
        // the department's employeeCount becomes 1.
        String employeeId = created("/api/v1/employees", Map.of("firstName", "Bob", "lastName", "MdjRay", "departmentId", departmentId,
                "position", "Rep", "hireDate", "2030-02-01")).data().path("employeeId").asText();
        JsonNode employees = get("/api/v1/employees?departmentId=" + departmentId, t).data();
        assertEquals(1, employees.path("totalCount").asInt());
        assertEquals("Rep", employees.path("data").path(0).path("position").asText());
        assertEquals("MDJ Sales", employees.path("data").path(0).path("departmentName").asText());
        assertEquals(1, get("/api/v1/departments/" + departmentId, t).data().path("employeeCount").asInt());

        // A department that still has an employee cannot be deleted: 403 FORBIDDEN.
        assertError(403, "FORBIDDEN", delete("/api/v1/departments/" + departmentId));

        // Moving to another department ends the old employment and starts a new one.
        JsonNode moved = put("/api/v1/employees/" + employeeId, Map.of("departmentId", otherId, "status", "probation")).data();
        // "probation" is stored as EmProbation. The old department now counts 0, while the new one
        // counts 1 under the status filter.
        assertEquals(otherId, moved.path("departmentId").asText());
        assertEquals("EmProbation", moved.path("status").asText());
        assertEquals(0, get("/api/v1/employees?departmentId=" + departmentId, t).data().path("totalCount").asInt());
        assertEquals(1, get("/api/v1/employees?departmentId=" + otherId + "&status=probation", t).data().path("totalCount").asInt());

        // Once renamed and with no employee left, the department deletes with 200, even though the
        // other department still names it as parent.
        assertEquals("MDJ Sales East", put("/api/v1/departments/" + departmentId, Map.of("departmentName", "MDJ Sales East"))
                .data().path("departmentName").asText());
        assertEquals(200, delete("/api/v1/departments/" + departmentId).status());
        // The employee reads as 404 after deletion, and the child department is deleted last.
        assertEquals(200, delete("/api/v1/employees/" + employeeId).status());
        assertError(404, "RESOURCE_NOT_FOUND", get("/api/v1/employees/" + employeeId, t));
        assertEquals(200, delete("/api/v1/departments/" + otherId).status());
    }

    @Test
    void hrWritesRejectMissingNamesUnknownDepartmentsBadStatusesAndSelfParents() {
        String t = adminToken();
        // A missing lastName, an unknown status, an unparseable hireDate and an unknown department
        // are all rejected.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/employees", Map.of("firstName", "Solo"), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/employees", Map.of("firstName", "A", "lastName", "B", "status", "retired"), t));
        assertError(400, "VALIDATION_ERROR", post("/api/v1/employees", Map.of("firstName", "A", "lastName", "B", "hireDate", "someday"), t));
        assertError(404, "RESOURCE_NOT_FOUND", post("/api/v1/employees", Map.of("firstName", "A", "lastName", "B", "departmentId", "MDJ_NO_DEP"), t));
        // The status filter on the employee list is validated too.
        assertError(400, "VALIDATION_ERROR", get("/api/v1/employees?status=retired", t));
        // A department needs a name, and an unknown manager is 404.
        assertError(400, "VALIDATION_ERROR", post("/api/v1/departments", Map.of("description", "nameless"), t));
        assertError(404, "RESOURCE_NOT_FOUND", post("/api/v1/departments", Map.of("departmentName", "MDJ Orphan", "managerId", "MDJ_NO_PARTY"), t));
        String departmentId = created("/api/v1/departments", Map.of("departmentName", "MDJ Self")).data().path("departmentId").asText();
        // A department cannot be its own parent.
        assertError(400, "VALIDATION_ERROR", put("/api/v1/departments/" + departmentId, Map.of("parentDepartmentId", departmentId)));
        // Updating an unknown employee is 404.
        assertError(404, "RESOURCE_NOT_FOUND", put("/api/v1/employees/MDJ_NO_EMP", Map.of("firstName", "X")));
    }
}
