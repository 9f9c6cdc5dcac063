/*
 * Parses and holds the X-Tx-Policy and X-Tx-Timeout header values for a synchronous call and
 * renders them, with what actually happened, as response metadata. fromHeaders validates both
 * values and throws IllegalArgumentException on bad input, while defaults gives SERVICE mode with
 * no timeout. Instances have only final fields and no setters.
 */
package org.cyrono.rest.service;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Validated transaction policy headers for synchronous service invocation.
 */
public final class ServiceTransactionOptions {

    public enum Mode {
        SERVICE,
        USE_OR_BEGIN,
        REQUIRE_NEW
    }

    /**
     * These strings are both the accepted header values and the policy names written by toMeta.
     */
    private static final String POLICY_SERVICE = "service";
    private static final String POLICY_USE_OR_BEGIN = "use-or-begin";
    private static final String POLICY_REQUIRE_NEW = "require-new";

    private final Mode mode;
    /**
     * Null means no timeout was given; otherwise parseTimeout guarantees a positive value.
     */
    private final Integer timeoutSeconds;

    private ServiceTransactionOptions(Mode mode, Integer timeoutSeconds) {
        this.mode = mode;
        this.timeoutSeconds = timeoutSeconds;
    }

    public static ServiceTransactionOptions defaults() {
        return new ServiceTransactionOptions(Mode.SERVICE, null);
    }

    public static ServiceTransactionOptions fromHeaders(String policyHeader, String timeoutHeader) {
        Mode mode = parsePolicy(policyHeader);
        Integer timeoutSeconds = parseTimeout(timeoutHeader);
        return new ServiceTransactionOptions(mode, timeoutSeconds);
    }

    public Mode mode() {
        return mode;
    }

    public Integer timeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Only USE_OR_BEGIN and REQUIRE_NEW have the API open a transaction.
     */
    public boolean managesTransaction() {
        return mode != Mode.SERVICE;
    }

    /**
     * Example: USE_OR_BEGIN, timeout 30, began true, outcome committed gives policy use-or-begin,
     * managedByApi true, beganNewTransaction true, suspendedExistingTransaction false,
     * timeoutSeconds 30, outcome committed; a null timeout and a blank or null outcome are
     * omitted.
     */
    public Map<String, Object> toMeta(boolean beganNewTransaction, boolean suspendedExistingTransaction, String outcome) {
        LinkedHashMap<String, Object> meta = new LinkedHashMap<>();
        String policyName = switch (mode) {
            case SERVICE -> POLICY_SERVICE;
            case USE_OR_BEGIN -> POLICY_USE_OR_BEGIN;
            case REQUIRE_NEW -> POLICY_REQUIRE_NEW;
        };
        meta.put("policy", policyName);
        meta.put("managedByApi", managesTransaction());
        meta.put("beganNewTransaction", beganNewTransaction);
        meta.put("suspendedExistingTransaction", suspendedExistingTransaction);
        if (timeoutSeconds != null) {
            meta.put("timeoutSeconds", timeoutSeconds);
        }
        if (outcome != null && !outcome.isBlank()) {
            meta.put("outcome", outcome);
        }
        return meta;
    }

    private static Mode parsePolicy(String policyHeader) {
        // A missing or blank header means SERVICE; other values are trimmed and lower-cased, so "
        // Require-New " selects REQUIRE_NEW and anything unlisted is rejected.
        if (policyHeader == null || policyHeader.isBlank()) {
            return Mode.SERVICE;
        }

        String normalized = policyHeader.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case POLICY_SERVICE -> Mode.SERVICE;
            case POLICY_USE_OR_BEGIN -> Mode.USE_OR_BEGIN;
            case POLICY_REQUIRE_NEW -> Mode.REQUIRE_NEW;
            default -> throw new IllegalArgumentException(
                    "Invalid X-Tx-Policy. Supported: " + POLICY_SERVICE + ", " + POLICY_USE_OR_BEGIN + ", " + POLICY_REQUIRE_NEW);
        };
    }

    private static Integer parseTimeout(String timeoutHeader) {
        if (timeoutHeader == null || timeoutHeader.isBlank()) {
            return null;
        }
        try {
            // " 30 " gives 30; "0", "-5", "abc" and a number beyond int range are all rejected,
            // and the NumberFormatException is rewrapped so callers only handle
            // IllegalArgumentException.
            int timeout = Integer.parseInt(timeoutHeader.trim());
            if (timeout <= 0) {
                throw new IllegalArgumentException("X-Tx-Timeout must be a positive integer");
            }
            return timeout;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("X-Tx-Timeout must be a positive integer", e);
        }
    }
}
