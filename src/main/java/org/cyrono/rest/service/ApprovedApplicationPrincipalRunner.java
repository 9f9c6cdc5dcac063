/*
 * Runs a unit of work as a given application principal by logging that principal in through a
 * one-time login key. execute generates a random key and stores its hash as a short-lived login
 * key record. It then logs in with the raw key, checks the resulting user id and deletes the
 * record. The work runs in a fresh transaction, with any transaction already in place suspended
 * first and resumed afterwards. Every exit from the main try block removes any leftover key
 * record, logs the user out and destroys the context.
 */
package org.cyrono.rest.service;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Base64;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;

/**
 * Cyrono principal activation for approved scene commands. The raw login key
 * remains in memory only; its server-side hash is stored briefly and deleted
 * immediately after login.
 */
public class ApprovedApplicationPrincipalRunner {
    private static final String USER_LOGIN_KEY = "cyrono.security.UserLoginKey";
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private final ExecutionContextFactory ecf;

    public ApprovedApplicationPrincipalRunner(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public <T> T execute(String applicationPrincipalId, Work<T> work) {
        var principal = text(applicationPrincipalId);
        if (ecf == null || principal.isEmpty() || work == null) {
            throw new IllegalArgumentException("Approved application principal and native work are required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        // 32 random bytes become a 43-character URL-safe Base64 string without padding.
        var rawLoginKey = randomKey();
        var loginKeyHash = hashLoginKey(rawLoginKey);
        var suspended = false;
        var began = false;
        try {
            persistLoginKey(ec, loginKeyHash, principal);
            if (!ec.getUser().loginUserKey(rawLoginKey)
                    || !principal.equals(text(ec.getUser().getUserId()))) {
                throw new IllegalStateException("Approved application principal login failed");
            }
            deleteLoginKey(ec, loginKeyHash);
            // Clearing the hash tells the finally block the record is already gone; if anything
            // before this throws, the finally deletes it quietly.
            loginKeyHash = "";

            if (ec.getTransaction().isTransactionInPlace()) {
                // suspended records whether a transaction was actually parked, so resume in
                // finally runs only for one this method suspended.
                suspended = ec.getTransaction().suspend();
            }
            began = ec.getTransaction().begin(null);
            if (!began) {
                throw new IllegalStateException("Approved application transaction could not be isolated");
            }
            T result = work.run();
            if (ec.getTransaction().isTransactionInPlace()) ec.getTransaction().commit();
            // Reset only after commit returns, so a failing commit still reaches rollback in the
            // catch.
            began = false;
            return result;
        } catch (RuntimeException e) {
            rollback(ec, began, e);
            throw e;
        } catch (Exception e) {
            rollback(ec, began, e);
            // Checked exceptions from the work or the key record steps are rethrown unchecked,
            // keeping message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            if (!loginKeyHash.isEmpty()) deleteLoginKeyQuietly(ec, loginKeyHash);
            if (suspended) {
                try { ec.getTransaction().resume(); } catch (Exception ignored) {}
            }
            try { ec.getUser().logoutUser(); } catch (Exception ignored) {}
            ec.destroy();
        }
    }

    private String hashLoginKey(String rawLoginKey) {
        if (ecf instanceof ExecutionContextFactoryImpl implementation) {
            // Uses Cyrono's login-key hash type with an empty salt, so the stored value matches
            // what loginUserKey checks.
            return implementation.getSimpleHash(rawLoginKey, "", implementation.getLoginKeyHashType(), false);
        }
        // Any other factory type fails here, before a key record is stored.
        throw new IllegalStateException("Cyrono login-key hashing is unavailable");
    }

    private static void persistLoginKey(
            ExecutionContext ec,
            String loginKeyHash,
            String principal
    ) throws Exception {
        // enableAuthz in finally runs only when disableAuthz returned false, leaving an outer
        // disabled state as it was found.
        var disabled = ec.getArtifactExecution().disableAuthz();
        var began = false;
        try {
            began = ec.getTransaction().begin(null);
            var now = Timestamp.from(Instant.now());
            EntityValue value = ec.getEntity().makeValue(USER_LOGIN_KEY);
            value.set("loginKey", loginKeyHash);
            value.set("userId", principal);
            value.set("fromDate", now);
            // fromDate and thruDate limit the record to a 30-second window.
            value.set("thruDate", Timestamp.from(now.toInstant().plusSeconds(30)));
            value.set("description", "Approved MagicBall scene command");
            value.create();
            if (began) ec.getTransaction().commit();
        } catch (Exception e) {
            rollback(ec, began, e);
            throw e;
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
        }
    }

    private static void deleteLoginKey(ExecutionContext ec, String loginKeyHash) throws Exception {
        var disabled = ec.getArtifactExecution().disableAuthz();
        var began = false;
        try {
            began = ec.getTransaction().begin(null);
            // Deletes every row with this hash, with authorization also disabled on the find
            // itself.
            ec.getEntity().find(USER_LOGIN_KEY)
                    .condition("loginKey", loginKeyHash)
                    .disableAuthz()
                    .deleteAll();
            if (began) ec.getTransaction().commit();
        } catch (Exception e) {
            rollback(ec, began, e);
            throw e;
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
        }
    }

    private static void deleteLoginKeyQuietly(ExecutionContext ec, String loginKeyHash) {
        try { deleteLoginKey(ec, loginKeyHash); } catch (Exception ignored) {}
    }

    private static void rollback(ExecutionContext ec, boolean began, Throwable error) {
        // Only a transaction this code began is rolled back, and only if it is still in place.
        if (began && ec.getTransaction().isTransactionInPlace()) {
            ec.getTransaction().rollback("Approved scene native transaction failed", error);
        }
    }

    private static String randomKey() {
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    @FunctionalInterface
    public interface Work<T> {
        T run() throws Exception;
    }
}
