/*
 * Drives identity, party, contact, time, user-account and wiki services through the synchronous
 * service facade, against the runtime folder and a named in-memory H2 database. The database and
 * the factory last across all tests of the class, so each test uses its own distinct ids; the
 * per-test teardown only drops the active execution context. Every call goes through the call
 * helper, which turns alternating name and value arguments into an ordered parameter map. Failures
 * are read from the message facade, and after an expected error some tests clear it by hand so
 * later checks start clean.
 */
package org.cyrono.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Identity, party, contact and framework service bodies through the service facade on runtime/ and in-memory H2. */
class IdentityPartyServicesTest {
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database open while no connection is held, so rows
        // written by one test are still there for the next until the JVM ends.
        System.setProperty("entity_ds_url", "jdbc:h2:mem:identity_party_services_test;DB_CLOSE_DELAY=-1");
        // Both the component and conf properties are cleared so values set elsewhere in the same
        // JVM do not reach this factory.
        System.clearProperty("cyrono.components");
        System.clearProperty("cyrono.conf");
        ecfi = new ExecutionContextFactoryImpl(new File("runtime").getAbsolutePath(), null);
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    /**
     * Drops the active execution context after each test, so a login or leftover messages from one
     * test are not seen by the next through getEci.
     */
    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    private static Map<String, Object> call(String name, Object... pairs) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        // Arguments are read two at a time, name then value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException. For example call(n, "a", 1, "b", 2) sends {a=1, b=2} in that order.
        for (int i = 0; i < pairs.length; i += 2) parameters.put((String) pairs[i], pairs[i + 1]);
        // The output map is returned as is; the tests below read service errors from the message
        // facade or from returned fields rather than catching exceptions.
        return ecfi.getEci().getService().sync().name(name).parameters(parameters).call();
    }

    private static void assertNoError() {
        // The errors string is used as the assertion message, so a failure shows which service
        // errors were recorded.
        assertFalse(ecfi.getEci().getMessage().hasError(), ecfi.getEci().getMessage().getErrorsString());
    }

    /**
     * Creates a person whose last name is the username, then a user account with a matching
     * password and verification, and returns the new userId. The organization test logs in with
     * this same password, so the two must change together.
     */
    private static String personWithUser(String partyId, String username) {
        call("mantle.party.PartyServices.create#Person", "partyId", partyId, "firstName", "Ann", "lastName", username);
        Map<String, Object> user = call("mantle.party.PartyServices.create#PartyUserAccount", "partyId", partyId,
                "username", username, "emailAddress", username + "@example.com",
                "newPassword", "Secret-pass-1!", "newPasswordVerify", "Secret-pass-1!");
        // This check runs before userId is read, so a failed create reports its errors rather than
        // surfacing later as a null id.
        assertNoError();
        return (String) user.get("userId");
    }

    /**
     * Sets the expiry 3,600,000 ms (one hour) ahead, so the sessions opened by the tests are still
     * live when they are verified.
     */
    private static Timestamp inOneHour() { return new Timestamp(System.currentTimeMillis() + 3_600_000L); }

    @Test
    void sessionProofIsBoundToTheOpenedSessionKey() {
        String userId = personWithUser("MB-P1", "mb-user-1");
        call("MagicballIdentityServices.create#MagicballAccount", "magicballId", "MB1", "partyId", "MB-P1", "userId", userId);
        call("MagicballIdentityServices.register#MagicballDevice", "deviceId", "DEV1", "magicballId", "MB1",
                "partyId", "MB-P1", "deviceType", "desktop", "publicKey", "k");
        // The session is opened with proof key KEY1 and thumbprint sha256:abc; later verify calls
        // must send this same pair to pass.
        call("MagicballIdentityServices.open#BusinessBackendSession", "sessionId", "S1", "magicballId", "MB1",
                "partyId", "MB-P1", "deviceId", "DEV1", "authMethod", "desktop-instance", "sessionProofKeyId", "KEY1",
                "sessionProofThumbprint", "sha256:abc", "expiresAt", inOneHour());
        assertNoError();

        // A matching key and thumbprint moves the binding to MbSessionProofBound and sets
        // proofVerifiedAt.
        Map<String, Object> verified = call("MagicballIdentityServices.verify#SessionProof", "sessionId", "S1",
                "sessionProofKeyId", "KEY1", "sessionProofThumbprint", "sha256:abc");
        assertNoError();
        assertEquals("MB1", verified.get("magicballId"));
        assertEquals("MbSessionProofBound", verified.get("proofBindingStatusId"));
        assertNotNull(verified.get("proofVerifiedAt"));

        // Same key but a different thumbprint: the service reports error=true and failureCode
        // session_proof_invalid in its output map.
        Map<String, Object> wrong = call("MagicballIdentityServices.verify#SessionProof", "sessionId", "S1",
                "sessionProofKeyId", "KEY1", "sessionProofThumbprint", "sha256:other");
        assertEquals(true, wrong.get("error"));
        assertEquals("session_proof_invalid", wrong.get("failureCode"));
        // The failed verify leaves an error in the message facade; clearing it lets the
        // assertNoError after the revoke check only that call.
        ecfi.getEci().getMessage().clearErrors();

        call("MagicballIdentityServices.revoke#Session", "sessionId", "S1", "statusId", "MbSessionClosed");
        assertNoError();
        // After a revoke with status MbSessionClosed, the correct proof no longer passes, and the
        // failure is reported as session_expired rather than as an invalid proof.
        Map<String, Object> revoked = call("MagicballIdentityServices.verify#SessionProof", "sessionId", "S1",
                "sessionProofKeyId", "KEY1", "sessionProofThumbprint", "sha256:abc");
        assertEquals("session_expired", revoked.get("failureCode"));
    }

    @Test
    void passkeyLoginNeedsACredentialOfTheAccount() {
        String userId = personWithUser("MB-P2", "mb-user-2");
        call("MagicballIdentityServices.create#MagicballAccount", "magicballId", "MB2", "partyId", "MB-P2", "userId", userId);
        call("MagicballIdentityServices.register#MagicballDevice", "deviceId", "DEV2", "magicballId", "MB2", "publicKey", "k");
        call("MagicballIdentityServices.register#Passkey", "credentialId", "CRED2", "magicballId", "MB2",
                "partyId", "MB-P2", "publicKey", "pk", "syncClass", "device-bound");
        assertNoError();
        // Login records the passkey as authCredentialId and leaves the proof binding at
        // MbSessionProofPending, because no verify#SessionProof has run for this session.
        Map<String, Object> session = call("MagicballIdentityServices.login#WithPasskey", "sessionId", "S2",
                "magicballId", "MB2", "partyId", "MB-P2", "deviceId", "DEV2", "credentialId", "CRED2",
                "sessionProofKeyId", "K2", "sessionProofThumbprint", "T2", "expiresAt", inOneHour());
        assertNoError();
        assertEquals("CRED2", session.get("authCredentialId"));
        assertEquals("MbSessionProofPending", session.get("proofBindingStatusId"));

        // An unknown credentialId on the same account and device yields failureCode
        // credential_not_registered.
        Map<String, Object> unknown = call("MagicballIdentityServices.login#WithPasskey", "sessionId", "S2b",
                "magicballId", "MB2", "deviceId", "DEV2", "credentialId", "NOPE",
                "sessionProofKeyId", "K2", "sessionProofThumbprint", "T2", "expiresAt", inOneHour());
        assertEquals("credential_not_registered", unknown.get("failureCode"));
    }

    @Test
    void coordinationProofAndReleaseActivationAreRecorded() {
        // An ack-encrypted-envelope proof returns ok=true, the reachability state acked, and a
        // proofEventId that keys the stored PeerCoordinationProofEvent row.
        Map<String, Object> proof = call("MagicballCoordinationServices.record#PeerCoordinationProof",
                "action", "ack-encrypted-envelope", "projectId", "P1", "sessionId", "S9", "proofId", "PR1",
                "envelopeId", "E1", "payloadDigest", "d", "ackedAt", new Timestamp(System.currentTimeMillis()));
        assertNoError();
        assertEquals(true, proof.get("ok"));
        assertEquals("acked", proof.get("remoteReachabilityState"));
        EntityValue event = ecfi.getEci().getEntity().find("magicball.identity.PeerCoordinationProofEvent")
                .condition("proofEventId", proof.get("proofEventId")).one();
        assertEquals("PR1", event.get("remoteProofId"));
        // Only the sha256: prefix of the scope key is checked, not the digest value.
        assertTrue(String.valueOf(event.get("authorityScopeStoreKey")).startsWith("sha256:"));

        // With only an action and none of the proof fields, the service returns ok=false.
        Map<String, Object> noProof = call("MagicballCoordinationServices.record#PeerCoordinationProof", "action", "x");
        assertEquals(false, noProof.get("ok"));

        // The first activation for installation I1 is registered; an account id that matches no
        // account leaves the binding unverified.
        Map<String, Object> first = call("MagicballIdentityServices.record#OfficialReleaseActivation",
                "installationId", "I1", "deviceId", "D1", "releaseId", "R1", "appVersion", "1.0", "releaseChannel", "stable",
                "accountMagicballId", "UNKNOWN");
        assertNoError();
        assertEquals("registered", first.get("status"));
        assertEquals("unverified", first.get("accountBindingStatus"));
        // A second call for the same installation and device updates the record instead of
        // registering a new one, and with no account id the binding becomes anonymous.
        Map<String, Object> again = call("MagicballIdentityServices.record#OfficialReleaseActivation",
                "installationId", "I1", "deviceId", "D1", "releaseId", "R2", "appVersion", "1.1", "releaseChannel", "stable");
        assertEquals("updated", again.get("status"));
        assertEquals("anonymous", again.get("accountBindingStatus"));
    }

    @Test
    void customerIsCreatedDisabledAndClassified() {
        // With createUserAccount false, the customer is created without a login; the Customer
        // PartyRole row checked below is what marks the party as a customer.
        Map<String, Object> created = call("mantle.party.PartyServices.create#PersonCustomer", "partyId", "CUST1",
                "firstName", "Bo", "lastName", "Lee", "createUserAccount", false);
        assertNoError();
        assertEquals("CUST1", created.get("partyId"));
        assertNotNull(ecfi.getEci().getEntity().find("mantle.party.PartyRole").condition("partyId", "CUST1")
                .condition("roleTypeId", "Customer").one());

        call("mantle.party.PartyServices.update#PartyDetail", "partyId", "CUST1", "disabled", "Y");
        assertNoError();
        // Reads the Party row directly to confirm the disabled flag was stored.
        assertEquals("Y", ecfi.getEci().getEntity().find("mantle.party.Party").condition("partyId", "CUST1").one().get("disabled"));
        // An unknown partyId records an error instead of creating a party; the error is cleared so
        // the classification steps start clean.
        call("mantle.party.PartyServices.update#PartyDetail", "partyId", "NO-SUCH-PARTY", "disabled", "Y");
        assertTrue(ecfi.getEci().getMessage().hasError());
        ecfi.getEci().getMessage().clearErrors();

        // Two classifications of the same type, PcltSize, are created as plain entity rows so the
        // service has two values to switch between.
        for (String id : List.of("SIZE_S", "SIZE_L")) {
            EntityValue classification = ecfi.getEci().getEntity().makeValue("mantle.party.PartyClassification");
            classification.set("partyClassificationId", id);
            classification.set("classificationTypeEnumId", "PcltSize");
            classification.create();
        }
        // Setting SIZE_S and then SIZE_L for the same party and type must end the first
        // application rather than keep both.
        call("mantle.party.PartyServices.set#PartyClassification", "partyId", "CUST1", "partyClassificationId", "SIZE_S");
        call("mantle.party.PartyServices.set#PartyClassification", "partyId", "CUST1", "partyClassificationId", "SIZE_L");
        assertNoError();
        // The date condition on fromDate and thruDate keeps only the live application; exactly one
        // SIZE_L row shows that SIZE_S was closed.
        List<EntityValue> current = ecfi.getEci().getEntity().find("mantle.party.PartyClassificationAppl")
                .condition("partyId", "CUST1").conditionDate("fromDate", "thruDate", null).list();
        assertEquals(1, current.size());
        assertEquals("SIZE_L", current.get(0).get("partyClassificationId"));
    }

    @Test
    void contactInfoFallsBackToPrimaryAndUpdatesReplaceTheContact() {
        call("mantle.party.PartyServices.create#Person", "partyId", "CT1", "firstName", "Cy", "lastName", "Ng");
        Map<String, Object> email = call("mantle.party.ContactServices.create#EmailAddress", "partyId", "CT1",
                "emailAddress", "cy@example.com", "contactMechPurposeId", "EmailPrimary");
        assertNoError();
        // EmailOrder has no address, so with defaultToPrimaryPurpose true the primary address is
        // returned; the next call, without the flag, gets null.
        Map<String, Object> info = call("mantle.party.ContactServices.get#PartyContactInfo", "partyId", "CT1",
                "emailContactMechPurposeId", "EmailOrder", "defaultToPrimaryPurpose", true);
        assertEquals("cy@example.com", info.get("emailAddress"));
        assertNull(call("mantle.party.ContactServices.get#PartyContactInfo", "partyId", "CT1",
                "emailContactMechPurposeId", "EmailOrder").get("emailAddress"));

        // Updating the info string replaces the contact: the returned contactMechId differs from
        // the one passed in.
        Map<String, Object> updated = call("mantle.party.ContactServices.update#PartyContactOther", "partyId", "CT1",
                "contactMechId", email.get("contactMechId"), "contactMechPurposeId", "EmailPrimary", "infoString", "cy2@example.com");
        assertNoError();
        assertNotEquals(email.get("contactMechId"), updated.get("contactMechId"));
        // EmailBilling has no address, so the single listed entry comes from
        // alsoIncludePrimaryPurpose and carries the new address, meaning the old one is no longer
        // current under the primary purpose.
        Map<String, Object> list = call("mantle.party.ContactServices.get#PartyContactInfoList", "partyId", "CT1",
                "emailContactMechPurposeId", "EmailBilling", "alsoIncludePrimaryPurpose", true);
        List<?> addresses = (List<?>) list.get("emailAddressList");
        assertEquals(1, addresses.size());
        assertEquals("cy2@example.com", ((Map<?, ?>) addresses.get(0)).get("emailAddress"));

        // An unknown contactMechId records an error, which the per-test teardown then discards.
        call("mantle.party.ContactServices.update#PartyContactOther", "partyId", "CT1", "contactMechId", "NO-SUCH", "infoString", "x");
        assertTrue(ecfi.getEci().getMessage().hasError());
    }

    @Test
    void nextTimePeriodFollowsThePreviousLink() {
        // TP2 names TP1 as its previous period and nothing names TP2, so the lookup from TP1 finds
        // TP2 and the lookup from TP2 finds nothing.
        for (String[] period : new String[][] {{"TP1", null}, {"TP2", "TP1"}}) {
            EntityValue value = ecfi.getEci().getEntity().makeValue("mantle.party.time.TimePeriod");
            value.set("timePeriodId", period[0]);
            value.set("previousPeriodId", period[1]);
            value.create();
        }
        assertEquals("TP2", call("mantle.party.TimeServices.get#NextTimePeriod", "timePeriodId", "TP1").get("nextTimePeriodId"));
        assertNull(call("mantle.party.TimeServices.get#NextTimePeriod", "timePeriodId", "TP2").get("nextTimePeriodId"));
        assertNoError();
    }

    @Test
    void userAccountUpdateAndWikiPages() throws Exception {
        String userId = personWithUser("UA1", "ua-user-1");
        call("org.cyrono.impl.UserServices.update#UserAccount", "userId", userId, "userFullName", "Ann Demo");
        assertNoError();
        // The read skips the entity cache, so it sees the stored row rather than a copy cached
        // when the account was created.
        assertEquals("Ann Demo", ecfi.getEci().getEntity().find("cyrono.security.UserAccount")
                .condition("userId", userId).useCache(false).one().get("userFullName"));
        call("org.cyrono.impl.UserServices.update#UserAccount", "userId", "NO-SUCH-USER", "userFullName", "x");
        assertTrue(ecfi.getEci().getMessage().hasError());
        ecfi.getEci().getMessage().clearErrors();

        // Builds a temporary tree with one page at content/ops/page.md. The root page location is
        // content.md beside the content folder, and the test expects the page path ops/page.md to
        // read that file.
        Path root = Files.createTempDirectory("wiki");
        Files.createDirectories(root.resolve("content/ops"));
        Files.writeString(root.resolve("content/ops/page.md"), "Published text");
        EntityValue space = ecfi.getEci().getEntity().makeValue("cyrono.resource.wiki.WikiSpace");
        space.set("wikiSpaceId", "WS1");
        space.set("rootPageLocation", "file:" + root.resolve("content.md"));
        space.create();
        // Without createIfMissing, no page row exists yet and the id is null; with it, a row is
        // made, and a later plain lookup returns the same id.
        assertNull(call("org.cyrono.impl.WikiServices.get#WikiPageId", "wikiSpaceId", "WS1", "pagePath", "ops/page.md")
                .get("wikiPageId"));
        Object pageId = call("org.cyrono.impl.WikiServices.get#WikiPageId", "wikiSpaceId", "WS1", "pagePath", "ops/page.md",
                "createIfMissing", true).get("wikiPageId");
        assertNotNull(pageId);
        assertEquals(pageId, call("org.cyrono.impl.WikiServices.get#WikiPageId", "wikiSpaceId", "WS1",
                "pagePath", "ops/page.md").get("wikiPageId"));
        // getPageText true asks for the published text, which must equal the file contents written
        // above.
        Map<String, Object> text = call("org.cyrono.impl.WikiServices.get#PublishedWikiPageText", "wikiSpaceId", "WS1",
                "pagePath", "ops/page.md", "getPageText", true);
        assertNoError();
        assertEquals("Published text", text.get("pageText"));
    }

    @Test
    void userOrganizationInfoListsTheInternalOrganizations() {
        String userId = personWithUser("ORGU1", "org-user-1");
        call("mantle.party.PartyServices.create#Organization", "partyId", "ORG1", "organizationName", "Org One");
        // The employee relationship from ORGU1 to the OrgInternal ORG1 starts 60,000 ms (one
        // minute) back, so it is already in force when the setup service runs.
        call("create#mantle.party.PartyRelationship", "partyRelationshipId", "REL1", "fromPartyId", "ORGU1",
                "fromRoleTypeId", "Employee", "toPartyId", "ORG1", "toRoleTypeId", "OrgInternal",
                "relationshipTypeEnumId", "PrtEmployee", "fromDate", new Timestamp(System.currentTimeMillis() - 60_000L));
        assertNoError();
        ExecutionContextImpl eci = ecfi.getEci();
        // setup#UserOrganizationInfo works from the logged-in user, so the login with
        // personWithUser's password must come first.
        assertTrue(eci.getUser().loginUser("org-user-1", "Secret-pass-1!"));
        assertEquals(userId, eci.getUser().getUserId());
        Map<String, Object> info = call("mantle.party.PartyServices.setup#UserOrganizationInfo");
        assertNoError();
        // The single internal organization fills the list and becomes the active org, which is
        // also written into the user context.
        assertEquals(List.of("ORG1"), info.get("userOrgIds"));
        assertEquals("ORG1", info.get("activeOrgId"));
        assertEquals("ORG1", eci.getUser().getContext().get("activeOrgId"));
    }
}
