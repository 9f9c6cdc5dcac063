/*
 * Checks a session proof in two stages and grants only if both agree. First the auth session
 * service must accept the key id and thumbprint. Then the stored session row is reloaded and must
 * be active and proof-bound, must match the key and thumbprint, must not be revoked, and must be
 * inside its validity window. Its magicball id must also equal the one the service returned. Each
 * call opens its own execution context, runs the lookup with authz disabled, and restores and
 * destroys the context in a finally block.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/** Runtime implementation of the session-proof adapter boundary. */
public class CyronoMagicballSessionProofVerificationPort
        implements MagicballSessionProofVerificationPort {

    /**
     * Entity holding the stored session rows that the second stage reads.
     */
    private static final String SESSION = "magicball.identity.BusinessBackendSession";
    private final ExecutionContextFactory ecf;
    private final MagicballAuthSessionService authSessionService;

    /**
     * Builds the auth session service from the same factory; the package-private constructor lets
     * a caller supply one instead.
     */
    public CyronoMagicballSessionProofVerificationPort(ExecutionContextFactory ecf) {
        this(ecf, new MagicballAuthSessionService(ecf));
    }

    CyronoMagicballSessionProofVerificationPort(
            ExecutionContextFactory ecf, MagicballAuthSessionService authSessionService) {
        this.ecf = ecf;
        this.authSessionService = authSessionService;
    }

    @Override
    public Proof verify(String sessionId, String proofKeyId, String proofThumbprint) {
        String decisionReference = "authn://magicball-session-proof/" + UUID.randomUUID();
        String requestedSessionId = text(sessionId);
        String requestedKeyId = text(proofKeyId);
        String requestedThumbprint = text(proofThumbprint);
        // Missing dependencies or any blank argument deny before the service is called.
        if (ecf == null || authSessionService == null || requestedSessionId.isEmpty()
                || requestedKeyId.isEmpty() || requestedThumbprint.isEmpty()) {
            return denied(decisionReference);
        }

        Map<String, Object> verified = authSessionService.verifySessionProof(requestedSessionId,
                Map.of("sessionProofKeyId", requestedKeyId,
                        "sessionProofThumbprint", requestedThumbprint));
        // Only a Boolean TRUE under "error" counts as a service failure; a null result also
        // denies.
        if (verified == null || Boolean.TRUE.equals(verified.get("error"))) return denied(decisionReference);

        ExecutionContext ec = ecf.getExecutionContext();
        // Authz is re-enabled in the finally block only when this call returned false.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue session = ec.getEntity().find(SESSION)
                    .condition("sessionId", requestedSessionId).disableAuthz().one();
            // A null row fails validSession, so session is non-null in the lines below.
            if (!validSession(session, ec.getUser().getNowTimestamp(), requestedKeyId,
                    requestedThumbprint)) return denied(decisionReference);
            String platformPrincipal = text(session.getNoCheckSimple("magicballId"));
            String deviceId = text(session.getNoCheckSimple("deviceId"));
            // The principal must be present and must equal the id the service verified, so the two
            // stages cannot disagree on who the user is.
            if (platformPrincipal.isEmpty() || !platformPrincipal.equals(text(verified.get("magicballId")))) {
                return denied(decisionReference);
            }
            return new Proof(true, platformPrincipal, requestedSessionId, deviceId, decisionReference);
        } catch (Exception ignored) {
            return denied(decisionReference);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // The context is destroyed on every path, including early denials inside the try.
            ec.destroy();
        }
    }

    private static boolean validSession(
            EntityValue session, Timestamp now, String proofKeyId, String proofThumbprint) {
        if (session == null
                || !"MbSessionActive".equals(text(session.getNoCheckSimple("statusId")))
                || !"MbSessionProofBound".equals(text(session.getNoCheckSimple("proofBindingStatusId")))
                || !proofKeyId.equals(text(session.getNoCheckSimple("sessionProofKeyId")))
                || !proofThumbprint.equals(text(session.getNoCheckSimple("sessionProofThumbprint")))
                || session.getNoCheckSimple("revokedAt") != null) return false;
        // When the user has no current timestamp, the system clock is used.
        Instant current = now == null ? Instant.now() : now.toInstant();
        Instant issuedAt = instant(session.getNoCheckSimple("issuedAt"));
        Instant expiresAt = instant(session.getNoCheckSimple("expiresAt"));
        // The window is half-open: a session is valid from issuedAt inclusive up to expiresAt
        // exclusive, so current equal to expiresAt denies.
        return issuedAt != null && expiresAt != null
                && !current.isBefore(issuedAt) && current.isBefore(expiresAt);
    }

    private static Instant instant(Object value) {
        if (value == null) return null;
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof Date date) return date.toInstant();
        // Non-date values must be ISO-8601 instants such as "2020-01-01T00:00:00Z"; Instant.parse
        // throws on anything else, and verify catches that.
        String normalized = text(value);
        return normalized.isEmpty() ? null : Instant.parse(normalized);
    }

    /**
     * A denial carries only the reference; principal, session and device are empty strings.
     */
    private static Proof denied(String decisionReference) {
        return new Proof(false, "", "", "", decisionReference);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

}
