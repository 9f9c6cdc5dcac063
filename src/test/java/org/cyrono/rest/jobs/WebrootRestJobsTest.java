/*
 * Exercises the /rest endpoints of a running server through RestTestServer.send. The tests cover
 * entity reads and writes under e1, service calls under s1, the Swagger documents, system messages
 * received under sm, and login and logout. Each request logs in with either a Basic Authorization
 * header built by basic or the adminToken, and the tests assert on status codes and JSON fields.
 * Later steps in a test use records made by earlier ones, such as the partyId returned from a
 * create, so the steps within a test must keep their order.
 */
package org.cyrono.rest.jobs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.ADMIN_PASSWORD;
import static org.cyrono.rest.RestTestServer.ADMIN_USERNAME;
import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/** Job 41 on the started program: the webroot's REST screen under /rest. */
class WebrootRestJobsTest {
    /**
     * Built once when the class loads from the shared admin credentials, and reused wherever a
     * test needs a Basic login instead of a token.
     */
    private static final Map<String, String> ADMIN_BASIC = basic(ADMIN_USERNAME, ADMIN_PASSWORD);

    private static Map<String, String> basic(String username, String password) {
        // Encodes username:password as UTF-8 and then Base64, per the HTTP Basic scheme; for
        // example, user a with password b gives the header value Basic YTpi.
        return Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void entitiesAreWrittenAndReadUnderE1WithALogin() {
        // The fifth argument carries extra headers, here the Basic login, and the token slot is
        // null, so this create relies on Basic authentication alone. The generated partyId must be
        // non-empty for the read that follows.
        Response created = send("POST", "/rest/e1/mantle.party.Party", Map.of("partyTypeEnumId", "PtyOrganization"), null, ADMIN_BASIC);
        assertEquals(200, created.status(), created.body());
        String partyId = created.json().path("partyId").asText();
        assertFalse(partyId.isEmpty(), created.body());

        // Reading back with a token instead of Basic shows that both kinds of login reach the same
        // record.
        Response read = send("GET", "/rest/e1/mantle.party.Party/" + partyId, null, adminToken());
        assertEquals(200, read.status(), read.body());
        assertEquals("PtyOrganization", read.json().path("partyTypeEnumId").asText(), read.body());

        // A missing login and unknown Basic credentials must both get 401 rather than an empty
        // result.
        assertEquals(401, send("GET", "/rest/e1/mantle.party.Party/" + partyId, null, null).status());
        assertEquals(401, send("GET", "/rest/e1/mantle.party.Party/" + partyId, null, null, basic("nobody", "wrong")).status());
    }

    @Test
    void remotelyCallableServicesAreCalledUnderS1AndOthersRefused() {
        // The # in the service name is sent as %23 so that it is not taken as a URL fragment and
        // dropped before the request leaves.
        Response called = send("POST", "/rest/s1/mantle.party.PartyServices.create%23Organization",
                Map.of("organizationName", "REST Organization"), adminToken());
        assertEquals(200, called.status(), called.body());
        String partyId = called.json().path("partyId").asText();
        // The organization is checked through e1 with the partyId the service returned, which
        // proves the call wrote data and did not only answer 200.
        Response organization = send("GET", "/rest/e1/mantle.party.Organization/" + partyId, null, adminToken());
        assertEquals("REST Organization", organization.json().path("organizationName").asText(), organization.body());

        // 403 and 404 differ: an existing service that may not be called remotely is refused,
        // while an unknown service name is not found.
        assertEquals(403, send("POST", "/rest/s1/mantle.order.OrderServices.create%23Order", Map.of(), adminToken()).status());
        assertEquals(404, send("POST", "/rest/s1/mantle.NoSuchServices.do%23Nothing", Map.of(), adminToken()).status());
    }

    @Test
    void entityAndServiceSwaggerDocumentTheRestPaths() {
        Response entity = send("GET", "/rest/entity.swagger/mantle.party.Party", null, adminToken());
        assertEquals(200, entity.status(), entity.body());
        // Entity Swagger sets basePath to /rest/e1 and keys its paths by entity name with a
        // leading slash.
        assertEquals("/rest/e1", entity.json().path("basePath").asText());
        assertTrue(entity.json().path("paths").has("/mantle.party.Party"), entity.body());

        Response service = send("GET", "/rest/service.swagger/mantle.party", null, adminToken());
        assertEquals("/rest/s1", service.json().path("basePath").asText(), service.body());
        // Service paths use the raw # form, unlike the %23 in request URLs. create#Organization
        // must be listed while create#Account must not, so the document does not list every
        // service of the package.
        assertTrue(service.json().path("paths").has("/mantle.party.PartyServices.create#Organization"), service.body());
        assertFalse(service.json().path("paths").has("/mantle.party.PartyServices.create#Account"), service.body());
    }

    /** The program sends a produced message to its own /rest/sm, as a second instance would, with the remote's Basic login. */
    @Test
    void systemMessagesSentByARemoteAreReceivedUnderSm() {
        // The remote's send URL points back at this same server, so the message goes out through
        // REST and comes in again under /rest/sm.
        String base = RestTestServer.baseUrl();
        // Set-up through e1 creates a message type with a REST send service, a remote whose URL
        // template holds ${systemMessageTypeId}, and a produced message tied to both. The set-up
        // results are not checked, so a failed set-up shows only in the later assertions.
        send("POST", "/rest/e1/cyrono.service.message.SystemMessageType", Map.of("systemMessageTypeId", "RestOrder",
                "sendServiceName", "org.cyrono.impl.SystemMessageServices.send#SystemMessageRest", "contentType", "application/json"), adminToken());
        // The remote carries the admin credentials for the Basic login on the receiving side, and
        // the last URL segment, RestPeer, is the remote id that the later query expects on the
        // received copy.
        send("POST", "/rest/e1/cyrono.service.message.SystemMessageRemote", Map.of("systemMessageRemoteId", "RestSelf",
                "sendUrl", base + "/rest/sm/${systemMessageTypeId}/RestPeer", "username", ADMIN_USERNAME, "password", ADMIN_PASSWORD), adminToken());
        send("POST", "/rest/e1/cyrono.service.message.SystemMessage", Map.of("systemMessageId", "REST_SM1", "systemMessageTypeId", "RestOrder",
                "systemMessageRemoteId", "RestSelf", "statusId", "SmsgProduced", "messageText", "{\"orderId\":\"O1\"}"), adminToken());

        // Sending goes through the /api/v1 services route, not /rest, and must move the original
        // message to SmsgSent.
        Response sent = send("POST", "/api/v1/services/org.cyrono.impl.SystemMessageLifecycleServices.send%23ProducedSystemMessage",
                Map.of("systemMessageId", "REST_SM1"), adminToken());
        assertEquals(200, sent.status(), sent.body());
        assertEquals("SmsgSent", send("GET", "/rest/e1/cyrono.service.message.SystemMessage/REST_SM1", null, adminToken())
                .json().path("statusId").asText());
        Response received = send("GET", "/rest/e1/cyrono.service.message.SystemMessage?systemMessageRemoteId=RestPeer", null, adminToken());
        // Exactly one received message must exist for RestPeer, carrying the same text that was
        // sent; a second one would mean a duplicate receipt.
        assertEquals(1, received.json().size(), received.body());
        assertEquals("SmsgReceived", received.json().path(0).path("statusId").asText());
        assertEquals("{\"orderId\":\"O1\"}", received.json().path(0).path("messageText").asText());

        // An unknown message type in the sm path is rejected with 400 even with a valid Basic
        // login.
        assertEquals(400, send("POST", "/rest/sm/NoSuchType", Map.of("orderId", "O2"), null, ADMIN_BASIC).status());
    }

    @Test
    void restLoginChecksTheCredentialsAndLogoutEndsTheCallersLogin() {
        // The credentials go in the query string, and the call carries no login of its own.
        Response login = send("POST", "/rest/login?username=" + ADMIN_USERNAME + "&password=" + ADMIN_PASSWORD, null, null);
        assertEquals(200, login.status(), login.body());
        assertTrue(login.json().path("loggedIn").asBoolean(), login.body());
        // asBoolean(true) defaults to true when loggedIn is absent, so this passes only if the
        // field is present and false.
        assertFalse(send("POST", "/rest/login?username=nobody&password=wrong", null, null).json().path("loggedIn").asBoolean(true));

        // Logout answers plain text: no_user when the caller has no login, and successful when a
        // token identifies one.
        assertEquals("no_user", send("POST", "/rest/logout", null, null).body());
        assertEquals("successful", send("POST", "/rest/logout", null, adminToken()).body());
    }

    @Test
    void aRestLoginHoldsForItsSessionUntilLogout() {
        Response login = send("POST", "/rest/login?username=" + ADMIN_USERNAME + "&password=" + ADMIN_PASSWORD, null, null);
        // Only the name=value part before the first semicolon of Set-Cookie is sent back, which
        // drops attributes such as Path. orElseThrow fails the test if the login set no cookie.
        Map<String, String> session = Map.of("Cookie", login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0]);
        String path = "/rest/e1/cyrono.security.UserAccount/" + RestTestServer.adminUserId();
        // No token is passed, so only the session cookie can authorize this read.
        Response read = send("GET", path, null, null, session);
        assertEquals(200, read.status(), read.body());
        assertEquals("successful", send("POST", "/rest/logout", null, null, session).body());
        // After logout the same cookie must get 401, which shows that logout ended the session and
        // did not merely answer successful.
        assertEquals(401, send("GET", path, null, null, session).status());
    }
}
