package org.cyrono.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Blob;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import hosts.OutboundHostsStub;

/** Jobs that call outside HTTP hosts, pointed at the hosts stand-in (stubs/hosts) by their settings. */
class OutboundHostsStandInTest {
    /**
     * Shared by every test. Places and users added to it stay there for the rest of the class.
     */
    static OutboundHostsStub hosts;
    static ExecutionContextFactoryImpl ecfi;
    /**
     * Keeps the google_maps_url value from before the class ran, or null if none was set, so
     * stop() can restore it exactly.
     */
    static String previousUrl;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed here, and every address is taken from hosts.url() afterwards rather
        // than from a fixed number.
        hosts = OutboundHostsStub.start(0);
        previousUrl = System.getProperty("google_maps_url");
        System.setProperty("google_maps_url", hosts.url());
        System.setProperty("entity_ds_url", "jdbc:h2:mem:outbound_hosts_test;DB_CLOSE_DELAY=-1");
        System.clearProperty("cyrono.components");
        System.clearProperty("cyrono.conf");
        ecfi = new ExecutionContextFactoryImpl(new File("runtime").getAbsolutePath(), null);
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        hosts.stop();
        // The started program's own setting (RestTestServer) goes back for its clients.
        if (previousUrl == null) System.clearProperty("google_maps_url"); else System.setProperty("google_maps_url", previousUrl);
        System.clearProperty("entity_ds_url");
    }

    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    private static Map<String, Object> call(String name, Object... pairs) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) parameters.put((String) pairs[i], pairs[i + 1]);
        return ecfi.getEci().getService().sync().name(name).parameters(parameters).call();
    }

    @Test
    @SuppressWarnings("unchecked")
    void geocodeFindsTheAddressWithinTheGivenPostalCodeAndCountry() {
        hosts.addPlace(Map.of("place_id", "PL1", "name", "Depot", "street", "12 Harbour Road", "city", "Leith", "postal_code", "EH6 6QF", "country", "GB", "lat", 55.97, "lng", -3.17, "types", List.of("street_address")));
        // Both places share the same street and differ only in city and postal code, so the postal
        // code alone must pick between them.
        hosts.addPlace(Map.of("place_id", "PL2", "name", "Store", "street", "12 Harbour Road", "city", "Poole", "postal_code", "BH15 1AA", "country", "GB", "lat", 50.71, "lng", -1.98, "types", List.of("street_address")));

        // The address is given in lowercase, so matching on the street must ignore case.
        Map<String, Object> out = call("mantle.party.GooglePartyServices.geocode#GoogleParty", "googleCloudKey", "k1",
                "address", "12 harbour road", "postalCode", "BH15 1AA", "country", "GB");
        List<Map<String, Object>> results = (List<Map<String, Object>>) out.get("resultList");
        assertEquals(1, results.size());
        assertEquals("PL2", results.get(0).get("place_id"));
        // The coordinate is read back from the geometry.location map, not from the flat lat field
        // it was stored under.
        assertEquals(50.71, ((Map<String, Number>) ((Map<String, Object>) results.get(0).get("geometry")).get("location")).get("lat").doubleValue());

        // An address that matches nothing returns an empty result list and raises no error
        // message.
        out = call("mantle.party.GooglePartyServices.geocode#GoogleParty", "googleCloudKey", "k1", "address", "nowhere lane");
        assertEquals(List.of(), out.get("resultList"));
        assertFalse(ecfi.getEci().getMessage().hasError());
    }

    @Test
    void downloadLabelFetchesTheCarrierLabelOfTheTrackingCode() throws Exception {
        Map<String, Object> out = call("mantle.shipment.ShipmentServices.download#Label", "labelUrl", hosts.url() + "/labels/TRK123.png");
        assertEquals("image/png", out.get("contentType"));
        Blob blob = (Blob) out.get("labelImage");
        // Decoding the blob with ImageIO proves that real PNG bytes came back, not just the right
        // content type.
        BufferedImage image = ImageIO.read(blob.getBinaryStream());
        assertEquals(40 + 6 * 8 * 5, image.getWidth());

        out = call("mantle.shipment.ShipmentServices.download#Label", "labelUrl", hosts.url() + "/labels/TRK123.gif");
        // Accepts either a null output or an output without an image, so the test does not depend
        // on which of the two the failing service returns.
        assertTrue(out == null || out.get("labelImage") == null);
        List<String> messages = ecfi.getEci().messageFacade.getMessages();
        // The failure is seen only through the message facade, as a message starting with "Error
        // downloading label".
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("Error downloading label")), messages.toString());
    }

    @Test
    void systemMessagesReachTheRemoteByRestAndJsonRpc() {
        hosts.addUser("remote-user", "remote-pass");
        var entity = ecfi.getEci().getEntity();
        entity.makeValue("cyrono.service.message.SystemMessageType").setAll(Map.of("systemMessageTypeId", "StubOrder", "contentType", "application/json")).create();
        entity.makeValue("cyrono.service.message.SystemMessageRemote").setAll(Map.of("systemMessageRemoteId", "StubRemote",
                "sendUrl", hosts.url() + "/system-messages/${systemMessageTypeId}/${remoteMessageId}", "username", "remote-user", "password", "remote-pass")).create();
        entity.makeValue("cyrono.service.message.SystemMessage").setAll(Map.of("systemMessageId", "SM1", "systemMessageTypeId", "StubOrder",
                "systemMessageRemoteId", "StubRemote", "messageText", "{\"orderId\":\"O1\"}")).create();
        EntityValue message = entity.find("cyrono.service.message.SystemMessage").condition("systemMessageId", "SM1").one();
        EntityValue type = entity.find("cyrono.service.message.SystemMessageType").condition("systemMessageTypeId", "StubOrder").one();
        EntityValue remote = entity.find("cyrono.service.message.SystemMessageRemote").condition("systemMessageRemoteId", "StubRemote").one();

        call("org.cyrono.impl.SystemMessageServices.send#SystemMessageRest", "systemMessage", message, "systemMessageId", "SM1",
                "systemMessageType", type, "systemMessageRemote", remote);
        assertFalse(ecfi.getEci().getMessage().hasError(), ecfi.getEci().getMessage().getErrorsString());
        Map<String, Object> got = hosts.received().get(hosts.received().size() - 1);
        assertEquals("/system-messages/StubOrder/SM1", got.get("path"));
        assertEquals("{\"orderId\":\"O1\"}", got.get("messageText"));

        // A wrong password is written to the row and also set on the in-memory value passed to the
        // call, so the send is made with bad credentials.
        remote.set("password", "wrong").update();
        call("org.cyrono.impl.SystemMessageServices.send#SystemMessageRest", "systemMessage", message, "systemMessageId", "SM1",
                "systemMessageType", type, "systemMessageRemote", remote);
        // The rejected send shows up as an error string containing the HTTP status "(401)".
        assertTrue(ecfi.getEci().getMessage().getErrorsString().contains("(401)"), ecfi.getEci().getMessage().getErrorsString());
        // Destroying the context clears the 401 error. Without this, the no-error assertion after
        // the JSON-RPC call would fail.
        ecfi.destroyActiveExecutionContext();

        // The remote is passed as a plain map holding only sendUrl, which is enough for the
        // JSON-RPC call.
        Map<String, Object> rpc = call("org.cyrono.impl.SystemMessageServices.call#JsonRpcReceive",
                "systemMessageRemote", Map.of("sendUrl", hosts.url() + "/rpc"),
                "serviceName", "org.cyrono.impl.SystemMessageServices.receive#IncomingSystemMessage",
                "inMap", Map.of("systemMessageTypeId", "StubOrder", "remoteMessageId", "SM1", "messageText", "hello"));
        assertFalse(ecfi.getEci().getMessage().hasError(), ecfi.getEci().getMessage().getErrorsString());
        String receivedId = (String) hosts.received().get(hosts.received().size() - 1).get("receivedId");
        assertEquals(Map.of("systemMessageIdList", List.of(receivedId)), rpc.get("receiveOutMap"));
    }
}
