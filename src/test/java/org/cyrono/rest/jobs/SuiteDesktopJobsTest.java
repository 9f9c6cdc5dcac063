/*
 * Tests the passkey and session routes over HTTP against the shared test server: passkey login,
 * proof verification and exchange, messaging, release activation, peer proofs, the suite instance
 * and session, and the desktop routes guarded by a token. Small helpers build insertion-ordered
 * maps, call services by their full name, and send desktop requests that carry the instance token
 * in a header. passkeySession chains five services (person, user account, account, device,
 * passkey) and a passkey login, then returns the session fields that later proof calls must send
 * back. desktopToken resolves the guard token once per JVM; every desktop test calls it first,
 * because it may mount the guarded controllers itself.
 */
package org.cyrono.rest.jobs;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.rest.RestApplication;
import org.cyrono.rest.RestServer;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.cyrono.rest.Router;
import org.cyrono.rest.controller.EmbeddedDesktopSessionController;
import org.cyrono.rest.controller.FlowerDemoSetupController;
import org.cyrono.rest.controller.SuiteAccountSetupController;
import org.cyrono.rest.service.EmbeddedDesktopSessionService;
import org.cyrono.rest.service.FlowerCase04PreparationService;
import org.cyrono.rest.service.FlowerCase06PreparationService;
import org.cyrono.rest.service.FlowerDemoSetupService;
import org.cyrono.rest.service.SuiteAccountSetupService;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 29 and 30: MagicBall auth sessions, communication, official release activation and peer
 * coordination proof; suite instance and session, suite account setup, flower demo setup,
 * embedded desktop session and application delegated sessions.
 */
class SuiteDesktopJobsTest {
    /**
     * The header name is read from the controller, so the test always sends the header the
     * controller checks.
     */
    private static final String TOKEN_HEADER = EmbeddedDesktopSessionController.TOKEN_HEADER;
    /**
     * Static and cached, so the token is resolved, and the controllers mounted, at most once per
     * JVM.
     */
    private static String desktopToken;

    /**
     * The token the desktop routes are guarded by. The program reads it from the environment
     * variable MAGICBALL_DESKTOP_INSTANCE_TOKEN at start; when the test JVM has none, the same
     * token-guarded controllers RestApplication builds are mounted on the started program's router
     * with a token of the test's own, as a start with that variable set would mount them.
     */
    private static synchronized String desktopToken() throws Exception {
        // Returning the cached token prevents the controllers from being registered on the router
        // a second time.
        if (desktopToken != null) return desktopToken;
        String configured = System.getenv("MAGICBALL_DESKTOP_INSTANCE_TOKEN");
        // The result is unused; this call comes before the route probe and the field reads below,
        // which need the started program.
        RestTestServer.port();
        // A set, non-blank variable wins after trimming; nothing is mounted then, because the
        // program already mounted the routes at start.
        if (configured != null && !configured.isBlank()) return desktopToken = configured.trim();
        // Checks that the desktop route is absent before mounting, so the registrations below do
        // not duplicate routes that already exist.
        assertEquals(404, get(EmbeddedDesktopSessionController.PATH, null).status(),
                "without a token the desktop routes are not mounted");
        // The random UUID suffix gives each run a different token.
        String token = "desktop-" + UUID.randomUUID();
        // application is a static field of RestTestServer, so the target is null; ecf and server
        // are instance fields of that application object.
        RestApplication application = (RestApplication) field(RestTestServer.class, null, "application");
        ExecutionContextFactory ecf = (ExecutionContextFactory) field(RestApplication.class, application, "ecf");
        Router router = ((RestServer) field(RestApplication.class, application, "server")).getRouter();
        new SuiteAccountSetupController(new SuiteAccountSetupService(ecf), token).register(router);
        // Each preparation service gets its own FlowerDemoSetupService, and all of them share the
        // program's ecf.
        new FlowerDemoSetupController(new FlowerDemoSetupService(ecf), token,
                new FlowerCase04PreparationService(ecf, new FlowerDemoSetupService(ecf)),
                new FlowerCase06PreparationService(ecf, new FlowerDemoSetupService(ecf))).register(router);
        new EmbeddedDesktopSessionController(new EmbeddedDesktopSessionService(ecf), token).register(router);
        return desktopToken = token;
    }

    /**
     * getDeclaredField finds only fields declared on type itself, not inherited ones, and throws
     * NoSuchFieldException for an unknown name. setAccessible lets a private field be read; target
     * is null for static fields.
     */
    private static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Desktop calls send no bearer token (null) and carry only the instance token in TOKEN_HEADER;
     * passing "wrong" tests the refusal.
     */
    private static Response desktop(String method, String path, Object body, String token) {
        return send(method, path, body, null, Map.of(TOKEN_HEADER, token));
    }

    /**
     * Splits the name at the last dot before #, which separates the class from the verb#noun. For
     * example, mantle.party.PartyServices.create#Person becomes
     * /api/v1/services/mantle.party.PartyServices/create%23Person. The name must contain # with a
     * dot before it; otherwise dot is -1 and substring throws.
     */
    private static Response service(String name, Map<String, Object> parameters) {
        int hash = name.indexOf('#');
        int dot = name.lastIndexOf('.', hash);
        return post("/api/v1/services/" + name.substring(0, dot) + "/" + name.substring(dot + 1).replace("#", "%23"),
                parameters, adminToken());
    }

    /**
     * Arguments alternate key and value, and every key must be a String; an odd count throws on
     * the last key. Unlike Map.of, the LinkedHashMap keeps insertion order and stays mutable,
     * which later tests rely on when they put into returned maps.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    /** A MagicBall account with a trusted device and a passkey, logged in; returns the session body. */
    private static Map<String, Object> passkeySession(String suffix) {
        // The suffix makes the party, account id, username, device, credential and proof key
        // distinct for each caller.
        String partyId = "MBTEST_" + suffix;
        String magicballId = "mbid-test-" + suffix;
        Response person = service("mantle.party.PartyServices.create#Person",
                map("partyId", partyId, "firstName", "Magic", "lastName", suffix));
        assertEquals(200, person.status(), person.body());
        Response user = service("mantle.party.PartyServices.create#PartyUserAccount", map("partyId", partyId,
                "username", "mbtest." + suffix, "emailAddress", "mbtest." + suffix + "@example.com",
                "newPassword", "Magic@Ball1234", "newPasswordVerify", "Magic@Ball1234"));
        assertEquals(200, user.status(), user.body());
        // Reads userId from data; asText with a default falls back to a top-level userId in the
        // raw JSON when data has none.
        String userId = user.data().path("userId").asText(user.json().path("userId").asText());
        assertFalse(userId.isEmpty(), user.body());
        // Names without a package still split at the dot before #, here at
        // MagicballIdentityServices.
        assertEquals(200, service("MagicballIdentityServices.create#MagicballAccount",
                map("magicballId", magicballId, "partyId", partyId, "userId", userId)).status());
        assertEquals(200, service("MagicballIdentityServices.register#MagicballDevice",
                map("deviceId", "dev-" + suffix, "magicballId", magicballId, "partyId", partyId)).status());
        assertEquals(200, service("MagicballIdentityServices.register#Passkey", map("credentialId", "cred-" + suffix,
                "magicballId", magicballId, "publicKey", "pk-" + suffix, "deviceId", "dev-" + suffix)).status());
        // expiresAt is one hour ahead in epoch milliseconds. The same map is returned, so tests
        // reuse its sessionId, key id and thumbprint in proof calls.
        Map<String, Object> session = map("sessionId", "mbsess-" + suffix, "magicballId", magicballId,
                "deviceId", "dev-" + suffix, "credentialId", "cred-" + suffix,
                "sessionProofKeyId", "key-" + suffix, "sessionProofThumbprint", "sha256:" + suffix,
                "expiresAt", Instant.now().plusSeconds(3600).toEpochMilli());
        Response login = service("MagicballIdentityServices.login#WithPasskey", session);
        assertEquals(200, login.status(), login.body());
        return session;
    }

    // ---- job 29

    @Test
    void passkeyOptionsAndSessionProofVerifyExchangeAuthorizeAndRevoke() {
        // The passkey option routes are called without a token. Registration options issue a
        // non-empty challenge, authentication options without a magicballId give 400, and the
        // completion route answers 501 with a pending-verifier code.
        Response options = post("/api/v1/magicball/auth/passkeys/registration/options",
                Map.of("magicballId", "mbid-options"), null);
        assertEquals(200, options.status(), options.body());
        assertEquals("challenge-issued", options.data().path("contractStatus").asText());
        assertFalse(options.data().path("publicKeyCredentialCreationOptions").path("challenge").asText().isEmpty());
        assertEquals(400, post("/api/v1/magicball/auth/passkeys/authentication/options", Map.of(), null).status());
        Response complete = post("/api/v1/magicball/auth/passkeys/authentication/complete",
                Map.of("magicballId", "mbid-options"), null);
        assertEquals(501, complete.status());
        assertEquals("WEBAUTHN_ASSERTION_VERIFIER_PENDING", complete.json().path("error").path("code").asText());

        // Runs one session through its whole life: verify the proof, exchange it for an app
        // capability, authorize a read and a write, then revoke.
        Map<String, Object> session = passkeySession("auth");
        String base = "/api/v1/magicball/sessions/" + session.get("sessionId");
        Map<String, Object> proof = map("sessionProofKeyId", session.get("sessionProofKeyId"),
                "sessionProofThumbprint", session.get("sessionProofThumbprint"));
        Response verified = post(base + "/proof/verify", proof, null);
        assertEquals(200, verified.status(), verified.body());
        assertEquals("session-proof-verified", verified.data().path("contractStatus").asText());
        assertEquals("mbid-test-auth", verified.data().path("magicballId").asText());
        assertEquals("cred-auth", verified.data().path("authCredentialId").asText());
        // proofVerifiedAt is epoch milliseconds and must be set, meaning greater than zero.
        assertTrue(verified.data().path("proofVerifiedAt").asLong() > 0);

        // Copies proof into a new map, so proof stays unchanged for the final verify while appKey
        // and capabilityId are added to the copy.
        Map<String, Object> bridge = new LinkedHashMap<>(proof);
        bridge.put("appKey", "customer-order-demo");
        bridge.put("capabilityId", "customer-order.standard-order-review");
        Response exchanged = post(base + "/proof/exchange", bridge, null);
        assertEquals(200, exchanged.status(), exchanged.body());
        assertTrue(exchanged.data().path("canAttemptProtectedData").asBoolean());
        assertFalse(exchanged.data().path("canWrite").asBoolean(), "without a platform grant only read and preview");
        assertEquals("MBTEST_auth", exchanged.data().path("partyId").asText(), "the account's party opens the session");
        // No platform grant exists for this party, so canWrite is false and the permission lookup
        // reports that no grant was found.
        assertEquals("platform-grant-not-found", exchanged.data().path("platformPermissionDecision").path("platformLookupStatus").asText());

        bridge.put("action", "read");
        assertEquals(200, post(base + "/proof/authorize", bridge, null).status());
        // The same bridge map is reused with only action changed: read is allowed with 200, and
        // write is refused with 403 and guarded-denied writeback evidence.
        bridge.put("action", "write");
        Response write = post(base + "/proof/authorize", bridge, null);
        assertEquals(403, write.status(), write.body());
        assertEquals("guarded-denied", write.json().path("error").path("writebackEvidence").path("writebackMode").asText());

        Response revoked = post(base + "/revoke", Map.of(), null);
        assertEquals(200, revoked.status(), revoked.body());
        assertEquals("MbSessionClosed", revoked.data().path("statusId").asText());
        assertTrue(revoked.data().path("revokedAt").asLong() > 0);
        // After revoke, verifying the old session gives 404, the same answer as for an unknown
        // session.
        assertEquals(404, post(base + "/proof/verify", proof, null).status(), "a revoked session no longer verifies");
    }

    @Test
    void sessionProofRefusesAWrongThumbprintAnUnknownSessionAndAnUnsupportedCapability() {
        // The refusals checked are a wrong thumbprint (400, session_proof_invalid), an unknown
        // session (404), a missing thumbprint (400), and a capability the app does not offer
        // (403).
        Map<String, Object> session = passkeySession("proof");
        String base = "/api/v1/magicball/sessions/" + session.get("sessionId");
        Response wrong = post(base + "/proof/verify", map("sessionProofKeyId", session.get("sessionProofKeyId"),
                "sessionProofThumbprint", "sha256:other"), null);
        assertEquals(400, wrong.status(), wrong.body());
        assertEquals("session_proof_invalid", wrong.json().path("error").path("failureCode").asText());
        assertEquals(404, post("/api/v1/magicball/sessions/mbsess-none/proof/verify",
                map("sessionProofKeyId", "k", "sessionProofThumbprint", "t"), null).status());
        assertEquals(400, post(base + "/proof/verify", map("sessionProofKeyId", "k"), null).status());
        Response unsupported = post(base + "/proof/exchange", map("sessionProofKeyId", session.get("sessionProofKeyId"),
                "sessionProofThumbprint", session.get("sessionProofThumbprint"),
                "appKey", "customer-order-demo", "capabilityId", "customer-order.other"), null);
        assertEquals(403, unsupported.status());
    }

    @Test
    void communicationSendsOnceAndListsTheInboxAndTheConversation() {
        // Both accounts come from passkeySession, so usernames mbtest.alice and mbtest.bob, and
        // account ids mbid-test-alice and mbid-test-bob, exist; their tokens then come from an
        // ordinary password login.
        passkeySession("alice");
        passkeySession("bob");
        String alice = RestTestServer.login("mbtest.alice", "Magic@Ball1234");
        String bob = RestTestServer.login("mbtest.bob", "Magic@Ball1234");
        // message is mutable, so its recipients can be changed for the refusal at the end.
        Map<String, Object> message = map("conversationId", "conv-jobs", "senderMagicballId", "mbid-test-alice",
                "recipientMagicballIds", List.of("mbid-test-bob"), "content", "Hello Bob", "clientMessageId", "client-1");
        Response sent = post("/api/v1/magicball/communication/messages", message, alice);
        assertEquals(200, sent.status(), sent.body());
        assertTrue(sent.data().path("createdThread").asBoolean());
        String messageId = sent.data().path("messageId").asText();
        // Resending with the same clientMessageId returns the original messageId and reports
        // createdThread false, so the message is stored once.
        Response again = post("/api/v1/magicball/communication/messages", message, alice);
        assertEquals(messageId, again.data().path("messageId").asText(), "the same clientMessageId is stored once");
        assertFalse(again.data().path("createdThread").asBoolean());

        Response inbox = get("/api/v1/magicball/communication/inbox?magicballId=mbid-test-bob", bob);
        assertEquals(200, inbox.status(), inbox.body());
        assertEquals(1, inbox.data().path("messages").size());
        assertEquals("Hello Bob", inbox.data().path("messages").get(0).path("content").asText());
        // The conversation's participants are the sender and the single recipient, which makes
        // two.
        assertEquals(2, inbox.data().path("conversations").get(0).path("participants").size());
        Response conversation = get("/api/v1/magicball/communication/conversations/conv-jobs/messages?magicballId=mbid-test-alice", alice);
        assertEquals(messageId, conversation.data().path("messages").get(0).path("messageId").asText());
        // An unknown conversation id gives an empty message list, not an error.
        assertEquals(0, get("/api/v1/magicball/communication/conversations/conv-other/messages?magicballId=mbid-test-alice", alice)
                .data().path("messages").size());
        // Each token may act only for its own account: alice reading bob's inbox and bob sending
        // as alice both give 403.
        assertEquals(403, get("/api/v1/magicball/communication/inbox?magicballId=mbid-test-bob", alice).status(),
                "only the account's own user reads its inbox");
        assertEquals(403, post("/api/v1/magicball/communication/messages", message, bob).status(),
                "only the account's own user sends as it");

        // A recipient list that holds only the sender is refused with 400, as is an inbox request
        // without magicballId.
        message.put("recipientMagicballIds", List.of("mbid-test-alice"));
        assertEquals(400, post("/api/v1/magicball/communication/messages", message, alice).status(),
                "the sender alone is no recipient");
        assertEquals(400, get("/api/v1/magicball/communication/inbox", alice).status());
    }

    @Test
    void officialReleaseActivationRegistersUpdatesAndGrantsNoEntitlementFromTheRequest() {
        // The request claims an active enterprise entitlement and an unknown account. The response
        // must ignore the claim, reporting trial and community, and must mark the account
        // unverified.
        Map<String, Object> activation = map("installationId", "inst-1", "deviceId", "dev-1", "releaseId", "rel-1",
                "appVersion", "1.0.0", "releaseChannel", "stable", "isPackaged", true,
                "entitlementStatus", "active", "entitlementPlan", "enterprise",
                "accountContext", Map.of("magicballId", "mbid-unknown", "userId", "u1"));
        Response registered = post("/api/v1/magicball/official-release/activation", activation, null);
        assertEquals(200, registered.status(), registered.body());
        assertEquals("registered", registered.data().path("status").asText());
        assertEquals("unverified", registered.data().path("account").path("status").asText());
        assertEquals("trial", registered.data().path("entitlement").path("status").asText(),
                "the request cannot claim an entitlement");
        assertEquals("community", registered.data().path("entitlement").path("plan").asText());
        // Sending the same activation again reports updated instead of registered.
        assertEquals("updated", post("/api/v1/magicball/official-release/activation", activation, null)
                .data().path("status").asText());

        // Removes each of the five required fields in turn from a fresh copy of the request; each
        // copy must give 400 with VALIDATION_ERROR, and the field name becomes the failure
        // message.
        for (String required : List.of("installationId", "deviceId", "releaseId", "appVersion", "releaseChannel")) {
            Map<String, Object> missing = new LinkedHashMap<>(activation);
            missing.remove(required);
            Response refused = post("/api/v1/magicball/official-release/activation", missing, null);
            assertEquals(400, refused.status(), required);
            assertEquals("VALIDATION_ERROR", refused.json().path("error").path("code").asText());
        }
    }

    @Test
    void peerCoordinationProofIsRecordedAndAnExpiredOrAnonymousProofRejected() {
        // A recorded proof carries an authorityScope and a coordinationProof with a proofId and
        // ackedAt. An expired proof or one with no proofId still answers 200, with ok false and a
        // providerReason, while a request with no action gives 400.
        String path = "/api/v1/engineering/communication/peer-coordination-proof";
        Response recorded = post(path, map("action", "peer-ack",
                "authorityScope", Map.of("projectId", "proj-1", "sessionId", "s-1"),
                "coordinationProof", map("proofId", "proof-1", "transport", "relay",
                        "ackedAt", Instant.now().toEpochMilli())), null);
        assertEquals(200, recorded.status(), recorded.body());
        assertTrue(recorded.data().path("ok").asBoolean());
        assertFalse(recorded.data().path("proofEventId").asText().isEmpty());
        assertEquals("acked", recorded.data().path("remoteReachability").path("state").asText());

        // Here proofId and expiresAt sit at the top level, and expiresAt lies 60 seconds in the
        // past.
        Response expired = post(path, map("action", "peer-ack", "proofId", "proof-2",
                "expiresAt", Instant.now().minusSeconds(60).toEpochMilli()), null);
        assertEquals(200, expired.status(), expired.body());
        assertFalse(expired.data().path("ok").asBoolean());
        assertEquals("proof_expired", expired.data().path("providerReason").asText());
        assertEquals("proof_id_missing", post(path, map("action", "peer-ack"), null).data().path("providerReason").asText());
        assertEquals(400, post(path, map("proofId", "proof-3"), null).status());
    }

    // ---- job 30

    @Test
    void suiteInstanceIsPublicAndTheSuiteSessionNeedsAnAccount() {
        // The instance route answers without a token, and instanceId must be a canonical UUID:
        // parsing it and printing it back must give the same string, which also rules out
        // uppercase.
        Response instance = get("/api/v1/magicball/suite/instance", null);
        assertEquals(200, instance.status());
        assertEquals("magicball.suite-instance/v1", instance.json().path("protocol").asText());
        String instanceId = instance.json().path("instanceId").asText();
        assertEquals(instanceId, UUID.fromString(instanceId).toString());
        assertFalse(instance.json().path("version").asText().isEmpty());

        // The suite session needs an account: no token gives 401, and the admin token gives the
        // admin's session.
        assertEquals(401, get("/api/v1/magicball/suite/session", null).status());
        Response session = get("/api/v1/magicball/suite/session", adminToken());
        assertEquals(200, session.status(), session.body());
        assertEquals("admin", session.data().path("username").asText());
        // tenantId is "suite:" followed by the instance UUID with its four hyphens removed.
        assertEquals("suite:" + instanceId.replace("-", ""), session.data().path("tenantId").asText());
    }

    @Test
    void suiteAccountSetupNeedsTheDesktopTokenAndRefusesASecondAdministrator() throws Exception {
        // A wrong token gives 403. With the admin created at start, setup is not required; a short
        // password gives SETUP_INVALID, and a valid second administrator is refused with 409
        // SETUP_UNAVAILABLE.
        String token = desktopToken();
        String path = SuiteAccountSetupController.PATH;
        assertEquals(403, desktop("GET", path, null, "wrong").status());
        Response status = desktop("GET", path, null, token);
        assertEquals(200, status.status(), status.body());
        assertFalse(status.data().path("required").asBoolean(), "the administrator created at start configures the suite");
        assertEquals("SETUP_INVALID", desktop("POST", path, Map.of("username", "suite.admin",
                "password", "short", "passwordVerify", "short"), token).json().path("error").path("code").asText());
        Response second = desktop("POST", path, Map.of("username", "suite.admin",
                "password", "Suite@Admin12345", "passwordVerify", "Suite@Admin12345"), token);
        assertEquals(409, second.status(), second.body());
        assertEquals("SETUP_UNAVAILABLE", second.json().path("error").path("code").asText());
    }

    @Test
    void flowerDemoSetupRefusesAnEnvironmentThatIsNotTheIsolatedDemoAndForeignInput() throws Exception {
        // This program is not the isolated demo, so the status route and a valid setup both answer
        // 409 DEMO_SETUP_UNAVAILABLE. Foreign input, such as the extra field or a balance sent to
        // case-04, gives 400, while empty bodies for case-04 and case-06 give 409.
        String token = desktopToken();
        String path = FlowerDemoSetupController.PATH;
        assertEquals(403, desktop("GET", path, null, "wrong").status());
        Response status = desktop("GET", path, null, token);
        assertEquals(409, status.status(), status.body());
        assertEquals("DEMO_SETUP_UNAVAILABLE", status.json().path("error").path("code").asText());
        assertEquals(400, desktop("POST", path, Map.of("password", "x", "extra", 1), token).status());
        assertEquals(409, desktop("POST", path, Map.of("password", "Demo@Finance123",
                "passwordVerify", "Demo@Finance123"), token).status());
        assertEquals(400, desktop("POST", path + "/case-04", Map.of("balance", 1), token).status());
        assertEquals(409, desktop("POST", path + "/case-04", Map.of(), token).status());
        assertEquals(409, desktop("POST", path + "/case-06", Map.of(), token).status());
    }

    @Test
    void desktopSessionIsEstablishedForTheTokenAndItsProofVerifies() throws Exception {
        // A wrong token is refused with public reason ACCESS_DENIED. The established session is
        // then verified through the general session proof route, using the proof key and
        // thumbprint the desktop route returned.
        String token = desktopToken();
        Response denied = desktop("POST", EmbeddedDesktopSessionController.PATH, Map.of(), "wrong");
        assertEquals(403, denied.status());
        assertEquals("ACCESS_DENIED", denied.json().path("publicReasonCode").asText());

        Response established = desktop("POST", EmbeddedDesktopSessionController.PATH, Map.of(), token);
        assertEquals(200, established.status(), established.body());
        assertEquals("established", established.json().path("status").asText());
        // A desktop session always carries the local tenant id, and its proof resolves to the
        // local desktop account id.
        assertEquals("magicball-local-desktop", established.json().path("tenantId").asText());
        Response verified = post("/api/v1/magicball/sessions/" + established.json().path("sessionId").asText()
                + "/proof/verify", Map.of("sessionProofKeyId", established.json().path("sessionProofKeyId").asText(),
                "sessionProofThumbprint", established.json().path("sessionProofThumbprint").asText()), null);
        assertEquals(200, verified.status(), verified.body());
        assertEquals("mbid-local-desktop", verified.data().path("magicballId").asText());

        // A second establish with the same token succeeds, after which the first session's proof
        // gives 404, so only the newest desktop session verifies.
        Response renewed = desktop("POST", EmbeddedDesktopSessionController.PATH, Map.of(), token);
        assertEquals(200, renewed.status(), renewed.body());
        assertEquals(404, post("/api/v1/magicball/sessions/" + established.json().path("sessionId").asText()
                + "/proof/verify", Map.of("sessionProofKeyId", established.json().path("sessionProofKeyId").asText(),
                "sessionProofThumbprint", established.json().path("sessionProofThumbprint").asText()), null).status(),
                "a renewed desktop session replaces the earlier one");
    }

    @Test
    void delegatedSessionIsIssuedForABoundDesktopSessionAndDeniedOtherwise() throws Exception {
        // Establishes a fresh desktop session whose id, proof key id and thumbprint, together with
        // the desktop tenant and a capability, form a delegated-session request sent without a
        // token.
        Response desktopSession = desktop("POST", EmbeddedDesktopSessionController.PATH, Map.of(), desktopToken());
        assertEquals(200, desktopSession.status(), desktopSession.body());
        Map<String, Object> request = map("sessionId", desktopSession.json().path("sessionId").asText(),
                "sessionProofKeyId", desktopSession.json().path("sessionProofKeyId").asText(),
                "sessionProofThumbprint", desktopSession.json().path("sessionProofThumbprint").asText(),
                "tenantId", "magicball-local-desktop", "capabilityId", "customer.party-customer-management");
        String path = "/api/v1/magicball/applications/magicball-business-suite/delegated-sessions";
        Response issued = post(path, request, null);
        assertEquals(200, issued.status(), issued.body());
        assertEquals("issued", issued.json().path("status").asText());
        // The issued handle must be exactly 43 characters long.
        assertEquals(43, issued.json().path("handle").asText().length());
        // expiresAt is an ISO-8601 instant; the five extra seconds over five minutes leave slack
        // between issue on the server and this check.
        assertTrue(Instant.parse(issued.json().path("expiresAt").asText())
                .isBefore(Instant.now().plusSeconds(5 * 60 + 5)), "a delegated session lives five minutes at most");

        // Each variant copies the valid request and changes one field. A wrong thumbprint reports
        // status denied, while the other tenant, an operationId without the rest of its scope, and
        // an unknown capability each give 403.
        Map<String, Object> wrongProof = new LinkedHashMap<>(request);
        wrongProof.put("sessionProofThumbprint", "sha256:other");
        assertEquals("denied", post(path, wrongProof, null).json().path("status").asText());
        Map<String, Object> otherTenant = new LinkedHashMap<>(request);
        otherTenant.put("tenantId", "another-tenant");
        assertEquals(403, post(path, otherTenant, null).status(), "no identity binding for that tenant");
        Map<String, Object> partialScope = new LinkedHashMap<>(request);
        partialScope.put("operationId", "op-1");
        assertEquals(403, post(path, partialScope, null).status(), "operation scope is all four fields or none");
        Map<String, Object> unknown = new LinkedHashMap<>(request);
        unknown.put("capabilityId", "no.such-capability");
        assertEquals(403, send("POST", path, unknown, null).status());
    }
}
