/*
 * Issues, validates and revokes short-lived delegated application sessions that are derived from a
 * business backend session. issue asks ApplicationSessionDelegationService for an authorization
 * decision and checks the source session. It then stores a session row that holds only a SHA-256
 * hash of a random handle, and returns the raw handle once; validate and revoke find that row by
 * hashing the handle they are given. Each public method obtains an ExecutionContext, switches off
 * authorization checks and works inside a transaction it may have begun. It writes an audit row
 * for each state change and, in finally, re-enables authz only if it was enabled before, then
 * destroys the context. issue and validate report every failure as an "ACCESS_DENIED" result
 * carrying a fresh decisionRef, and revoke reports failure as false; none of them throws.
 */
package org.cyrono.rest.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationDelegatedSessionService {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationDelegatedSessionService.class);
    private static final String DELEGATED_SESSION = "magicball.identity.ApplicationDelegatedSession";
    private static final String DELEGATED_SESSION_AUDIT = "magicball.identity.ApplicationDelegatedSessionAudit";
    private static final String SOURCE_SESSION = "magicball.identity.BusinessBackendSession";
    /**
     * Upper bound on a delegated session's lifetime; the stored expiry is the earlier of now plus
     * this and the source session's expiry.
     */
    private static final Duration MAX_TTL = Duration.ofMinutes(5);
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final ExecutionContextFactory ecf;
    private final ApplicationSessionDelegationService delegation;
    private final ApplicationIdentityBindingLookupPort bindingLookup;
    /**
     * Source of "now" for every expiry check; the package-private constructor lets it be replaced
     * with a fixed time.
     */
    private final Clock clock;

    public ApplicationDelegatedSessionService(ExecutionContextFactory ecf) {
        this(ecf, new ApplicationSessionDelegationService(ecf),
                new CyronoApplicationIdentityBindingLookupPort(), Instant::now);
    }

    ApplicationDelegatedSessionService(ExecutionContextFactory ecf,
                                       ApplicationSessionDelegationService delegation,
                                       ApplicationIdentityBindingLookupPort bindingLookup,
                                       Clock clock) {
        this.ecf = ecf;
        this.delegation = delegation;
        this.bindingLookup = bindingLookup;
        this.clock = clock;
    }

    public IssueResult issue(ApplicationSessionDelegationService.DelegationRequest request) {
        // Created before any check so that denied results also carry a reference.
        String decisionRef = decisionRef("issue");
        if (ecf == null || delegation == null) return issueDenied(decisionRef);
        ApplicationSessionDelegationService.Decision decision = delegation.authorize(request);
        if (decision == null || !decision.authorized()) return issueDenied(decisionRef);

        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether authz was already off; that value is kept so finally
        // re-enables only what this call turned off.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        try {
            // begin reports whether this call started the transaction; only in that case does this
            // method commit or roll back, leaving any outer transaction to its owner.
            beganTransaction = ec.getTransaction().begin(null);
            Instant now = clock.now();
            EntityValue source = findSourceSession(ec, decision.sourceSessionId());
            Instant sourceExpiry = validSourceExpiry(source, decision.platformPrincipalId(), now);
            if (sourceExpiry == null) {
                rollback(ec, beganTransaction, "Delegated session source validation failed", null);
                return issueDenied(decisionRef);
            }
            // For example, at 10:00 a source that expires at 10:03 gives 10:03, while one that
            // expires at 11:00 gives 10:05.
            Instant expiresAt = min(now.plus(MAX_TTL), sourceExpiry);
            if (!expiresAt.isAfter(now)) {
                rollback(ec, beganTransaction, "Delegated session expiry is not in the future", null);
                return issueDenied(decisionRef);
            }

            // The id uses an "mbds" prefix plus 32 hex characters; the handle is the secret the
            // client presents later.
            String delegatedSessionId = "mbds" + compactUuid();
            String handle = randomHandle();
            // Only the handle's hash is stored, so the raw handle appears nowhere but the returned
            // IssueResult. Map.ofEntries rejects null values, so a null field from the decision or
            // request throws here and is turned into a denial by the catch below.
            create(ec, DELEGATED_SESSION, Map.ofEntries(
                    Map.entry("delegatedSessionId", delegatedSessionId),
                    Map.entry("handleHash", sha256(handle)),
                    Map.entry("platformPrincipalId", decision.platformPrincipalId()),
                    Map.entry("applicationPrincipalId", decision.applicationPrincipalId()),
                    Map.entry("applicationId", decision.applicationId()),
                    Map.entry("capabilityId", request.capabilityId()),
                    Map.entry("tenantId", decision.tenantId()),
                    Map.entry("operationId", text(request.operationId())),
                    Map.entry("projectId", text(request.projectId())),
                    Map.entry("channelId", text(request.channelId())),
                    Map.entry("revisionId", text(request.revisionId())),
                    Map.entry("identityBindingId", decision.identityBindingId()),
                    Map.entry("sourceSessionId", decision.sourceSessionId()),
                    Map.entry("sessionStatus", "active"), Map.entry("issuedAt", Timestamp.from(now)),
                    Map.entry("expiresAt", Timestamp.from(expiresAt))));
            // Written in the same transaction as the session row, so both commit or roll back
            // together.
            audit(ec, delegatedSessionId, "issued", "authorized", decisionRef, now);
            if (beganTransaction) ec.getTransaction().commit();
            return new IssueResult(true, "issued", "", delegatedSessionId, handle,
                    expiresAt, decisionRef, text(request.operationId()), text(request.projectId()),
                    text(request.channelId()), text(request.revisionId()));
        } catch (Exception error) {
            logger.warn("Delegated application session issue failed after source validation", error);
            rollback(ec, beganTransaction, "Delegated session issue failed", error);
            return issueDenied(decisionRef);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Each call rechecks the stored session, its source session and the identity binding. A
     * successful check records lastValidatedAt and an audit row.
     */
    public ValidatedSession validate(String handle) {
        String decisionRef = decisionRef("validate");
        String presentedHandle = text(handle);
        // text trims the handle, so a blank or null handle is refused before any database access.
        if (ecf == null || bindingLookup == null || presentedHandle.isEmpty()) {
            return validationDenied(decisionRef);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        try {
            beganTransaction = ec.getTransaction().begin(null);
            // An unknown handle yields no row, and active then fails on the null.
            EntityValue session = ec.getEntity().find(DELEGATED_SESSION)
                    .condition("handleHash", sha256(presentedHandle)).disableAuthz().one();
            Instant now = clock.now();
            // An expired or already ended session is refused by rolling back, so its row is left
            // unchanged.
            if (!active(session, now)) {
                rollback(ec, beganTransaction, "Delegated session is not active", null);
                return validationDenied(decisionRef);
            }
            String delegatedSessionId = field(session, "delegatedSessionId");
            String platformPrincipal = field(session, "platformPrincipalId");
            String applicationPrincipal = field(session, "applicationPrincipalId");
            String applicationId = field(session, "applicationId");
            String capabilityId = field(session, "capabilityId");
            String tenantId = field(session, "tenantId");
            String operationId = field(session, "operationId");
            String projectId = field(session, "projectId");
            String channelId = field(session, "channelId");
            String revisionId = field(session, "revisionId");
            String identityBindingId = field(session, "identityBindingId");
            String sourceSessionId = field(session, "sourceSessionId");
            EntityValue source = findSourceSession(ec, sourceSessionId);
            ApplicationIdentityBindingLookupPort.BindingCandidate binding =
                    bindingLookup.resolve(ec, platformPrincipal, applicationId, tenantId);
            // If the source session is no longer valid or the binding no longer matches the stored
            // principal or binding id, the session is ended for good. The commit keeps that
            // invalidation even though the caller is denied. field never returns null, so the
            // equals calls cannot throw on a missing stored value.
            if (validSourceExpiry(source, platformPrincipal, now) == null || binding == null
                    || !binding.authorized() || !applicationPrincipal.equals(binding.applicationPrincipalId())
                    || !identityBindingId.equals(binding.identityBindingId())) {
                invalidate(ec, session, delegatedSessionId, decisionRef, now);
                if (beganTransaction) ec.getTransaction().commit();
                return validationDenied(decisionRef);
            }
            session.set("lastValidatedAt", Timestamp.from(now));
            session.update();
            audit(ec, delegatedSessionId, "validated", "authorized", decisionRef, now);
            if (beganTransaction) ec.getTransaction().commit();
            return new ValidatedSession(true, "validated", "", delegatedSessionId, platformPrincipal,
                    applicationPrincipal, applicationId, capabilityId, tenantId, operationId, projectId,
                    channelId, revisionId, identityBindingId, sourceSessionId,
                    instant(session.getNoCheckSimple("expiresAt")), decisionRef);
        } catch (Exception error) {
            rollback(ec, beganTransaction, "Delegated session validation failed", error);
            return validationDenied(decisionRef);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Marks the session revoked whatever its current status or expiry, including one already
     * revoked or invalidated, whose revokedAt is overwritten. An unknown or blank handle gives
     * false.
     */
    public boolean revoke(String handle) {
        String presentedHandle = text(handle);
        if (ecf == null || presentedHandle.isEmpty()) return false;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        try {
            beganTransaction = ec.getTransaction().begin(null);
            EntityValue session = ec.getEntity().find(DELEGATED_SESSION)
                    .condition("handleHash", sha256(presentedHandle)).disableAuthz().one();
            if (session == null) {
                rollback(ec, beganTransaction, "Delegated session not found", null);
                return false;
            }
            Instant now = clock.now();
            session.set("sessionStatus", "revoked");
            session.set("revokedAt", Timestamp.from(now));
            session.update();
            audit(ec, field(session, "delegatedSessionId"), "revoked", "revoked",
                    decisionRef("revoke"), now);
            if (beganTransaction) ec.getTransaction().commit();
            return true;
        } catch (Exception error) {
            rollback(ec, beganTransaction, "Delegated session revoke failed", error);
            return false;
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private static EntityValue findSourceSession(ExecutionContext ec, String sourceSessionId) {
        return ec.getEntity().find(SOURCE_SESSION)
                .condition("sessionId", sourceSessionId).disableAuthz().one();
    }

    /**
     * Returns the source's expiry only when its status is "MbSessionActive", it has no revokedAt,
     * it belongs to the given principal, and issuedAt <= now < expiresAt; otherwise it returns
     * null. A null platformPrincipalId throws, and the callers' catch blocks turn that into a
     * denial.
     */
    private static Instant validSourceExpiry(EntityValue source, String platformPrincipalId, Instant now) {
        if (source == null || !"MbSessionActive".equals(field(source, "statusId"))
                || source.getNoCheckSimple("revokedAt") != null
                || !platformPrincipalId.equals(field(source, "magicballId"))) return null;
        Instant issuedAt = instant(source.getNoCheckSimple("issuedAt"));
        Instant expiresAt = instant(source.getNoCheckSimple("expiresAt"));
        return issuedAt != null && expiresAt != null && !now.isBefore(issuedAt)
                && now.isBefore(expiresAt) ? expiresAt : null;
    }

    /**
     * Uses the same half-open window as validSourceExpiry: valid from issuedAt inclusive up to
     * expiresAt exclusive.
     */
    private static boolean active(EntityValue session, Instant now) {
        if (session == null || !"active".equals(field(session, "sessionStatus"))
                || session.getNoCheckSimple("revokedAt") != null) return false;
        Instant issuedAt = instant(session.getNoCheckSimple("issuedAt"));
        Instant expiresAt = instant(session.getNoCheckSimple("expiresAt"));
        return issuedAt != null && expiresAt != null && !now.isBefore(issuedAt) && now.isBefore(expiresAt);
    }

    /**
     * revokedAt also records when a session was invalidated; only sessionStatus distinguishes
     * invalidation from revocation.
     */
    private static void invalidate(ExecutionContext ec, EntityValue session, String delegatedSessionId,
                                   String decisionRef, Instant now) {
        session.set("sessionStatus", "invalidated");
        session.set("revokedAt", Timestamp.from(now));
        session.update();
        audit(ec, delegatedSessionId, "invalidated", "denied", decisionRef, now);
    }

    private static void audit(ExecutionContext ec, String delegatedSessionId, String eventType,
                              String resultStatus, String decisionRef, Instant eventAt) {
        create(ec, DELEGATED_SESSION_AUDIT, Map.of(
                "delegatedSessionAuditId", "mbdsa" + compactUuid(),
                "delegatedSessionId", delegatedSessionId, "eventType", eventType,
                "resultStatus", resultStatus, "decisionRef", decisionRef,
                "eventAt", Timestamp.from(eventAt)));
    }

    /**
     * Failures from create propagate to the calling method's catch, which rolls back the whole
     * operation.
     */
    private static void create(ExecutionContext ec, String entityName, Map<String, ?> fields) {
        EntityValue value = ec.getEntity().makeValue(entityName);
        fields.forEach(value::set);
        value.create();
    }

    /**
     * Errors from the rollback itself are swallowed so that the caller's denial result is still
     * returned; nothing happens when this call did not begin the transaction.
     */
    private static void rollback(ExecutionContext ec, boolean began, String message, Throwable error) {
        if (!began) return;
        try { ec.getTransaction().rollback(message, error); } catch (Exception ignored) { }
    }

    private IssueResult issueDenied(String decisionRef) {
        return new IssueResult(false, "denied", "ACCESS_DENIED", "", "", null,
                decisionRef, "", "", "", "");
    }

    private ValidatedSession validationDenied(String decisionRef) {
        return new ValidatedSession(false, "denied", "ACCESS_DENIED", "", "", "",
                "", "", "", "", "", "", "", "", "", null, decisionRef);
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding.
     */
    private static String randomHandle() {
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Produces "sha256:" followed by 64 lowercase hex characters; issue, validate and revoke must
     * all hash the same way for lookups to match.
     */
    private static String sha256(String value) {
        try {
            return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) { throw new IllegalStateException("SHA-256 unavailable", error); }
    }

    private static Instant min(Instant left, Instant right) {
        return left.isBefore(right) ? left : right;
    }

    /**
     * Accepts a Timestamp, another Date or ISO-8601 text. Timestamp is tested first because it is
     * a subclass of Date and its own toInstant keeps nanoseconds. Text that cannot be parsed
     * throws, and callers turn that into a denial.
     */
    private static Instant instant(Object value) {
        if (value == null) return null;
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof Date date) return date.toInstant();
        String normalized = text(value);
        return normalized.isEmpty() ? null : Instant.parse(normalized);
    }

    /**
     * A missing entity or field gives "", never null.
     */
    private static String field(EntityValue value, String name) {
        return value == null ? "" : text(value.getNoCheckSimple(name));
    }

    private static String decisionRef(String operation) {
        return "authz://application-delegated-session/" + operation + "/" + UUID.randomUUID();
    }

    private static String compactUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    @FunctionalInterface
    interface Clock { Instant now(); }

    /**
     * The shorter constructor sets operationId, projectId, channelId and revisionId to "".
     */
    public record IssueResult(boolean issued, String status, String publicReasonCode,
                              String delegatedSessionId, String handle, Instant expiresAt,
                              String decisionRef, String operationId, String projectId,
                              String channelId, String revisionId) {
        public IssueResult(boolean issued, String status, String publicReasonCode,
                           String delegatedSessionId, String handle, Instant expiresAt, String decisionRef) {
            this(issued, status, publicReasonCode, delegatedSessionId, handle, expiresAt,
                    decisionRef, "", "", "", "");
        }
    }

    public record ValidatedSession(boolean valid, String status, String publicReasonCode,
                                   String delegatedSessionId, String platformPrincipalId,
                                   String applicationPrincipalId, String applicationId,
                                   String capabilityId, String tenantId, String operationId,
                                   String projectId, String channelId, String revisionId,
                                   String identityBindingId, String sourceSessionId,
                                   Instant expiresAt, String decisionRef) {
        /**
         * Sets capabilityId and the four operation, project, channel and revision fields to "".
         */
        public ValidatedSession(boolean valid, String status, String publicReasonCode,
                                String delegatedSessionId, String platformPrincipalId,
                                String applicationPrincipalId, String applicationId, String tenantId,
                                String identityBindingId, String sourceSessionId, Instant expiresAt,
                                String decisionRef) {
            this(valid, status, publicReasonCode, delegatedSessionId, platformPrincipalId,
                    applicationPrincipalId, applicationId, "", tenantId, "", "", "", "",
                    identityBindingId, sourceSessionId, expiresAt, decisionRef);
        }

        /**
         * Like the constructor above, but keeps capabilityId and blanks only the four operation,
         * project, channel and revision fields.
         */
        public ValidatedSession(boolean valid, String status, String publicReasonCode,
                                String delegatedSessionId, String platformPrincipalId,
                                String applicationPrincipalId, String applicationId, String capabilityId,
                                String tenantId, String identityBindingId, String sourceSessionId,
                                Instant expiresAt, String decisionRef) {
            this(valid, status, publicReasonCode, delegatedSessionId, platformPrincipalId,
                    applicationPrincipalId, applicationId, capabilityId, tenantId, "", "", "", "",
                    identityBindingId, sourceSessionId, expiresAt, decisionRef);
        }
    }

}
