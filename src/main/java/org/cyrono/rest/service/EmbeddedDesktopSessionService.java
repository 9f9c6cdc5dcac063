/*
 * Sets up the local desktop's backend session. In one transaction with authorization disabled,
 * establish makes sure the platform and suite user accounts, the platform account record, the
 * device and the application identity binding exist. It then replaces any existing backend session
 * for the platform principal with a new one. After commit and context teardown, it grants each
 * listed capability role to the suite user; grants need the suite user id found in the
 * transaction. Any failure returns a denied SessionContext with empty fields.
 */
package org.cyrono.rest.service;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/** Creates or renews the local session used by the bundled Desktop. */
public final class EmbeddedDesktopSessionService {
    /**
     * Public tenant under which the binding, the session and every capability grant are recorded.
     */
    public static final String TENANT_ID = "magicball-local-desktop";
    private static final String APPLICATION_ID = "magicball-business-suite";
    private static final String PLATFORM_PRINCIPAL_ID = "mbid-local-desktop";
    private static final String PLATFORM_PARTY_ID = "MBP-LOCAL-DESKTOP";
    private static final String SUITE_PARTY_ID = "MBS-LOCAL-DESKTOP";
    private static final String SUITE_USERNAME = "magicball-local-suite";
    private static final String DEVICE_ID = "mbdev-local-desktop";
    private static final String BINDING_ID = "mbbind-local-desktop";
    /**
     * Sessions last 8 hours from the moment establish runs.
     */
    private static final Duration SESSION_TTL = Duration.ofHours(8);
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Fourteen role-to-capability pairs, granted in this order after the session is opened; the
     * first grant that fails stops the loop.
     */
    private static final List<CapabilityGrant> DESKTOP_SESSION_GRANTS = List.of(
            new CapabilityGrant("local-knowledge-reader",
                    "magicball-business-suite.knowledge-evidence.use"),
            new CapabilityGrant("local-reporting-reader",
                    "reporting.project-report-composition"),
            new CapabilityGrant("local-project-reader",
                    "project.project-wbs-management"),
            new CapabilityGrant("local-order-reader",
                    "order.order-lifecycle-management"),
            new CapabilityGrant("local-workflow-reader",
                    "workflow.approval-task-management"),
            new CapabilityGrant("local-shipment-reader",
                    "shipment.fulfillment-shipment-management"),
            new CapabilityGrant("local-customer-reader",
                    "customer.party-customer-management"),
            new CapabilityGrant("local-inventory-reader",
                    "inventory.stock-availability-management"),
                    new CapabilityGrant("local-general-context-reader", "general.organization-context"),
                    new CapabilityGrant("local-general-document-searcher", "general.registered-business-document-search"),
                    new CapabilityGrant("local-general-access-audit-reader", "general.access-audit-summary"),
                    new CapabilityGrant("local-general-rest-discovery-reader", "general.registered-rest-capability-discovery"),
            new CapabilityGrant("local-shipment-transition-governed",
                    "shipment.lifecycle-transition-governed"),
            new CapabilityGrant("local-order-transition-governed",
                    "order.lifecycle-transition-governed"));

    private final ExecutionContextFactory ecf;

    public EmbeddedDesktopSessionService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /** Capability ids granted to the local Desktop session. */
    static List<String> desktopCapabilityIds() {
        return DESKTOP_SESSION_GRANTS.stream()
                .map(CapabilityGrant::capabilityId)
                .toList();
    }

    /**
     * Each call issues new session and proof ids. Existing accounts, device and binding are
     * reused, while any earlier backend session for the platform principal is deleted.
     */
    public SessionContext establish() {
        if (ecf == null) return denied();
        String suiteUserId = "";
        // 18 random bytes encode to exactly 24 Base64 characters, so each id is the prefix plus 24
        // characters.
        String sessionId = "mbsess-local-" + randomId(18);
        String proofKeyId = "mbproof-local-" + randomId(18);
        // 32 random bytes give 43 characters after the "sha256:" prefix.
        String proofThumbprint = "sha256:" + randomId(32);
        // The same millisecond-truncated instant is stored on the session and returned to the
        // caller.
        Instant expiresAt = Instant.now().plus(SESSION_TTL)
                .truncatedTo(ChronoUnit.MILLIS);
        var ec = ecf.getExecutionContext();
        // disableAuthz reports whether checks were already off; the finally block re-enables them
        // only if this call turned them off.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            ec.getUser().loginAnonymousIfNoUser();
            began = ec.getTransaction().begin(null);
            String platformUserId = ensurePartyUser(ec, PLATFORM_PARTY_ID,
                    SUITE_USERNAME.replace("suite", "platform"));
            suiteUserId = ensurePartyUser(ec, SUITE_PARTY_ID,
                    SUITE_USERNAME);
            ensureMagicballAccount(ec, platformUserId);
            ensureDevice(ec);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            upsertBinding(ec, suiteUserId, now);
            // Deleting earlier backend sessions for this principal leaves only the one opened
            // next.
            ec.getEntity().find("magicball.identity.BusinessBackendSession")
                    .condition("magicballId", PLATFORM_PRINCIPAL_ID).disableAuthz()
                    .deleteAll();
            call(ec, "MagicballIdentityServices", "open",
                    "BusinessBackendSession", Map.ofEntries(
                            Map.entry("sessionId", sessionId),
                            Map.entry("magicballId", PLATFORM_PRINCIPAL_ID),
                            Map.entry("partyId", PLATFORM_PARTY_ID),
                            Map.entry("deviceId", DEVICE_ID),
                            Map.entry("authMethod", "desktop-instance"),
                            Map.entry("sessionProofKeyId", proofKeyId),
                            Map.entry("sessionProofThumbprint", proofThumbprint),
                            Map.entry("proofBindingStatusId", "MbSessionProofBound"),
                            Map.entry("expiresAt", Timestamp.from(expiresAt))));
            // Commit happens only when begin reported starting a transaction here.
            if (began) ec.getTransaction().commit();
        } catch (Exception error) {
            // Any thrown step, including a failed service call, rolls back everything above and
            // denies; rollback errors are ignored so the denial is still returned.
            if (began) try {
                ec.getTransaction().rollback(
                        "Embedded desktop session establishment failed", error);
            } catch (Exception ignored) { }
            return denied();
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // The context is destroyed on every path before grants are made.
            ec.destroy();
        }
        CapabilityAuthorizationGovernanceService governance =
                new CapabilityAuthorizationGovernanceService(ecf);
        for (CapabilityGrant grant : DESKTOP_SESSION_GRANTS) {
            Map<String, Object> grantResult = governance.grantCapabilityRole(
                    TENANT_ID, grant.roleId(), grant.capabilityId(),
                    suiteUserId, PLATFORM_PRINCIPAL_ID);
            // Only the status "granted" counts. Any other status denies, although the session
            // committed above stays in place.
            if (!"granted".equals(grantResult.get("status"))) {
                return denied();
            }
        }
        return new SessionContext(true, "established", sessionId, proofKeyId,
                proofThumbprint, TENANT_ID, expiresAt,
                "desktop-session://" + sessionId);
    }

    /**
     * Looks up the account by username and returns its userId when found, without checking the
     * party. Otherwise it creates the party if missing and checks that the returned party id
     * matches. It then creates the user account, throwing if no userId comes back.
     */
    private static String ensurePartyUser(ExecutionContext ec, String partyId,
                                          String username) {
        EntityValue existing = ec.getEntity().find("cyrono.security.UserAccount")
                .condition("username", username).disableAuthz().one();
        if (existing != null) return text(existing.getNoCheckSimple("userId"));
        EntityValue party = ec.getEntity().find("mantle.party.Party")
                .condition("partyId", partyId).disableAuthz().one();
        if (party == null) {
            Map<String, Object> created = call(ec,
                    "mantle.party.PartyServices", "create", "Person",
                    Map.of("partyId", partyId, "firstName", "MagicBall",
                            "lastName", username));
            if (!partyId.equals(text(created.get("partyId")))) {
                throw new IllegalStateException("Party create failed");
            }
        }
        // A 43-character random part plus a fixed suffix, so the password contains a symbol,
        // lowercase, uppercase and digit whatever the random part holds. It is not returned or
        // kept.
        String password = randomId(32) + "!aA1";
        Map<String, Object> user = call(ec, "mantle.party.PartyServices",
                "create", "PartyUserAccount", Map.of("partyId", partyId,
                        "emailAddress", username + "@example.com",
                        "username", username, "newPassword", password,
                        "newPasswordVerify", password));
        String userId = text(user.get("userId"));
        if (userId.isEmpty()) throw new IllegalStateException("User create failed");
        return userId;
    }

    /**
     * Creates the platform account record only when none exists for the platform principal; an
     * existing record is left as is.
     */
    private static void ensureMagicballAccount(ExecutionContext ec,
                                               String platformUserId) {
        if (ec.getEntity().find("magicball.identity.MagicballAccount")
                .condition("magicballId", PLATFORM_PRINCIPAL_ID).disableAuthz()
                .one() == null) {
            call(ec, "MagicballIdentityServices", "create", "MagicballAccount",
                    Map.of("magicballId", PLATFORM_PRINCIPAL_ID,
                            "partyId", PLATFORM_PARTY_ID,
                            "userId", platformUserId,
                            "displayName", "MagicBall local desktop"));
        }
    }

    /**
     * Registers the device only if its id is unknown, so repeated calls do not duplicate it.
     */
    private static void ensureDevice(ExecutionContext ec) {
        if (ec.getEntity().find("magicball.identity.MagicballDevice")
                .condition("deviceId", DEVICE_ID).disableAuthz().one() == null) {
            call(ec, "MagicballIdentityServices", "register", "MagicballDevice",
                    Map.of("deviceId", DEVICE_ID,
                            "magicballId", PLATFORM_PRINCIPAL_ID,
                            "partyId", PLATFORM_PARTY_ID,
                            "deviceName", "Bundled MagicBall desktop",
                            "deviceType", "desktop",
                            "publicKey", "desktop-instance-bound"));
        }
    }

    /**
     * Creates the binding when missing. Otherwise it reactivates the existing one: it points it at
     * the current suite user, sets status active and clears effectiveThru.
     */
    private static void upsertBinding(ExecutionContext ec, String suiteUserId,
                                      Timestamp now) {
        EntityValue binding = ec.getEntity().find(
                        "magicball.identity.ApplicationIdentityBinding")
                .condition("identityBindingId", BINDING_ID).disableAuthz().one();
        if (binding == null) {
            binding = ec.getEntity().makeValue(
                    "magicball.identity.ApplicationIdentityBinding");
            binding.setAll(new LinkedHashMap<>(Map.ofEntries(
                    Map.entry("identityBindingId", BINDING_ID),
                    Map.entry("platformPrincipalId", PLATFORM_PRINCIPAL_ID),
                    Map.entry("applicationId", APPLICATION_ID),
                    Map.entry("tenantId", TENANT_ID),
                    Map.entry("applicationPrincipalId", suiteUserId),
                    Map.entry("bindingStatus", "active"),
                    Map.entry("effectiveFrom",
                            new Timestamp(now.getTime() - 60_000L)),
                    Map.entry("createdAt", now),
                    Map.entry("updatedAt", now))));
            binding.create();
        } else {
            binding.set("applicationPrincipalId", suiteUserId);
            binding.set("bindingStatus", "active");
            binding.set("effectiveThru", null);
            binding.set("updatedAt", now);
            binding.update();
        }
    }

    /**
     * Calls the named service synchronously with authz disabled. It throws on a null result, an
     * "error" or "errors" key, or a pending error message, so establish's catch rolls back and
     * denies.
     */
    private static Map<String, Object> call(ExecutionContext ec, String path,
                                             String verb, String noun,
                                             Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync()
                .name(path, verb, noun).disableAuthz()
                .parameters(parameters).call();
        if (result == null || result.containsKey("error")
                || result.containsKey("errors") || ec.getMessage().hasError()) {
            throw new IllegalStateException("Service failed: "
                    + path + "." + verb + "#" + noun);
        }
        return result;
    }

    /**
     * Encoded length is the bytes times 4/3, rounded up, with no padding: 18 gives 24 and 32 gives
     * 43.
     */
    private static String randomId(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * A denial has established false, status "denied", empty strings and a null expiry.
     */
    private static SessionContext denied() {
        return new SessionContext(false, "denied", "", "", "", "", null, "");
    }

    private record CapabilityGrant(String roleId, String capabilityId) {}

    public record SessionContext(boolean established,
                                 String status,
                                 String sessionId,
                                 String sessionProofKeyId,
                                 String sessionProofThumbprint,
                                 String tenantId,
                                 Instant expiresAt,
                                 String decisionRef) {
    }
}
