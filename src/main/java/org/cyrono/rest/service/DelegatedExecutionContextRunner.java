/*
 * Runs caller-supplied work inside an execution context logged in as the application user behind a
 * validated delegated-session handle, then tears that login down. execute validates the handle,
 * writes a short-lived hashed login key, logs in with the raw key, and deletes the key at once. It
 * then runs the work only if the logged-in user and the resolved identity binding both match the
 * session. Any failed check or exception becomes the same denied Result. The finally block logs
 * out and destroys the context on every path.
 */
package org.cyrono.rest.service;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;

public class DelegatedExecutionContextRunner {
    /**
     * Entity name of the login-key records written and removed around each login.
     */
    private static final String USER_LOGIN_KEY = "cyrono.security.UserLoginKey";
    /**
     * Upper bound on how long a persisted login key stays valid; the real expiry can be shorter
     * when the session ends sooner.
     */
    private static final Duration MAX_LOGIN_KEY_TTL = Duration.ofSeconds(30);
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final ExecutionContextFactory ecf;
    private final ApplicationDelegatedSessionService sessions;
    private final ApplicationIdentityBindingPort postSessionBinding;
    private final Clock clock;

    public DelegatedExecutionContextRunner(ExecutionContextFactory ecf) {
        this(ecf, new ApplicationDelegatedSessionService(ecf),
                new CyronoApplicationIdentityBindingPort(), Instant::now);
    }

    /**
     * Package-private constructor that takes every collaborator, including the clock; the public
     * constructor supplies default ones.
     */
    DelegatedExecutionContextRunner(ExecutionContextFactory ecf,
                                    ApplicationDelegatedSessionService sessions,
                                    ApplicationIdentityBindingPort postSessionBinding,
                                    Clock clock) {
        this.ecf = ecf;
        this.sessions = sessions;
        this.postSessionBinding = postSessionBinding;
        this.clock = clock;
    }

    /**
     * Returns the work's value with executed true only after every check below passes. Each
     * refusal returns the same denied Result, so a caller cannot tell which check failed.
     */
    public <T> Result<T> execute(String handle, Work<T> work) {
        // clock is not among these null checks.
        if (ecf == null || sessions == null || postSessionBinding == null || work == null) {
            return denied();
        }
        ApplicationDelegatedSessionService.ValidatedSession session = sessions.validate(handle);
        if (session == null || !session.valid()) {
            return denied();
        }
        ExecutionContext ec = ecf.getExecutionContext();
        // Only the hash is stored; the raw key exists only in memory and is handed straight to
        // loginUserKey.
        String rawLoginKey = randomKey();
        // Starts empty so the finally block skips deletion when hashing itself throws.
        String loginKeyHash = "";
        try {
            loginKeyHash = hashLoginKey(rawLoginKey);
            Instant now = clock.now();
            // The key expires at the earlier of now plus 30 s and session expiry. Example: a
            // session ending in 10 s gives now+10 s; one ending in 2 min gives now+30 s. A null
            // session expiry makes min return now+30 s, and the next check then denies.
            Instant loginKeyExpiry = min(now.plus(MAX_LOGIN_KEY_TTL),
                    session.expiresAt());
            // Also denies when the session has already expired, because the key's expiry would not
            // be after now.
            if (session.expiresAt() == null || !loginKeyExpiry.isAfter(now)) {
                return denied();
            }
            persistLoginKey(ec, loginKeyHash, session, now, loginKeyExpiry);
            if (!ec.getUser().loginUserKey(rawLoginKey)) {
                return denied();
            }
            // The key is single-use, so it is removed as soon as the login succeeds.
            deleteLoginKey(ec, loginKeyHash);
            // Clearing the hash stops the finally block from deleting the key a second time.
            loginKeyHash = "";
            // The login must land on the exact user the session names; otherwise the work is
            // refused.
            if (!session.applicationPrincipalId().equals(
                    ec.getUser().getUserId())) {
                return denied();
            }
            ApplicationIdentityBindingPort.Binding binding = postSessionBinding
                    .resolve(ec, session.platformPrincipalId(),
                            session.applicationId());
            // The freshly resolved binding must be authorized and must match the session's
            // principal, tenant and binding id. A binding changed or revoked since the session was
            // issued therefore stops the work.
            if (binding == null || !binding.authorized()
                    || !session.applicationPrincipalId()
                    .equals(binding.applicationPrincipalId())
                    || !session.tenantId().equals(binding.tenantId())
                    || !session.identityBindingId()
                    .equals(binding.identityBindingId())) {
                return denied();
            }
            return new Result<>(true, "executed", "",
                    work.run(ec, session));
        } catch (Exception ignored) {
            return denied();
        } finally {
            // Reached when a failure came after the key was written but before the normal delete;
            // errors here are swallowed so cleanup continues.
            if (!loginKeyHash.isEmpty()) deleteLoginKeyQuietly(ec, loginKeyHash);
            try { ec.getUser().logoutUser(); } catch (Exception ignored) { }
            // Runs on every path, after the logout attempt.
            ec.destroy();
        }
    }

    /**
     * Hashes with the concrete factory's configured login-key hash type. Any other factory type
     * throws, and execute turns that into a denial.
     */
    private String hashLoginKey(String rawLoginKey) {
        if (ecf instanceof ExecutionContextFactoryImpl implementation) {
            return implementation.getSimpleHash(rawLoginKey, "",
                    implementation.getLoginKeyHashType(), false);
        }
        /* Never accept a plaintext fallback when live runtime hash configuration
           is unavailable. */
        throw new IllegalStateException("Cyrono login-key hashing is unavailable");
    }

    /**
     * Authorization checks are off only for this write. disableAuthz reports whether they were
     * already off, and the finally block re-enables them only if this call switched them off.
     */
    private static void persistLoginKey(ExecutionContext ec,
                                        String loginKeyHash,
                                        ApplicationDelegatedSessionService
                                                .ValidatedSession session,
                                        Instant issuedAt,
                                        Instant expiresAt) throws Exception {
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        try {
            // Commit or rollback happens only when begin reports that a transaction started here;
            // otherwise the enclosing transaction decides.
            beganTransaction = ec.getTransaction().begin(null);
            EntityValue value = ec.getEntity().makeValue(USER_LOGIN_KEY);
            value.set("loginKey", loginKeyHash);
            value.set("userId", session.applicationPrincipalId());
            value.set("fromDate", Timestamp.from(issuedAt));
            value.set("thruDate", Timestamp.from(expiresAt));
            value.set("description", "MagicBall delegated session "
                    + session.delegatedSessionId());
            value.create();
            if (beganTransaction) ec.getTransaction().commit();
        } catch (Exception error) {
            if (beganTransaction) ec.getTransaction().rollback(
                    "Delegated login key create failed", error);
            // Rethrown after rollback so execute sees the failure and denies.
            throw error;
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
        }
    }

    /**
     * Removes every login-key row with this hash, using the same authz and transaction handling as
     * persistLoginKey.
     */
    private static void deleteLoginKey(ExecutionContext ec, String loginKeyHash)
            throws Exception {
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        try {
            beganTransaction = ec.getTransaction().begin(null);
            ec.getEntity().find(USER_LOGIN_KEY)
                    .condition("loginKey", loginKeyHash).disableAuthz()
                    .deleteAll();
            if (beganTransaction) ec.getTransaction().commit();
        } catch (Exception error) {
            if (beganTransaction) ec.getTransaction().rollback(
                    "Delegated login key delete failed", error);
            throw error;
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
        }
    }

    /**
     * Used only from cleanup, where a delete failure must not replace the result already chosen.
     */
    private static void deleteLoginKeyQuietly(ExecutionContext ec,
                                              String loginKeyHash) {
        try { deleteLoginKey(ec, loginKeyHash); }
        catch (Exception ignored) { }
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding.
     */
    private static String randomKey() {
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * A null right side yields left, so a missing session expiry falls back to the 30 s cap.
     */
    private static Instant min(Instant left, Instant right) {
        if (right == null) return left;
        return left.isBefore(right) ? left : right;
    }

    /**
     * The single refusal shape used for every failed check.
     */
    private static <T> Result<T> denied() {
        return new Result<>(false, "denied", "ACCESS_DENIED", null);
    }

    /**
     * Time source; the package-private constructor can take a fixed clock.
     */
    @FunctionalInterface interface Clock { Instant now(); }

    @FunctionalInterface
    public interface Work<T> {
        T run(ExecutionContext ec,
              ApplicationDelegatedSessionService.ValidatedSession session)
                throws Exception;
    }

    /**
     * Value is null whenever executed is false.
     */
    public record Result<T>(boolean executed,
                            String status,
                            String publicReasonCode,
                            T value) {
    }
}
