/*
 * Decides whether a request may act on customer orders. With no session service, every action is
 * allowed and marked with guardMode "disabled". Otherwise it reads the session id, proof key id
 * and proof thumbprint from headers, accepting two spellings of each. If any of the three is
 * blank, it returns a FORBIDDEN map with audit and writeback evidence and never calls the service.
 * If all three are present, it builds a request with the proof values, fixed app and capability
 * ids, optional routing headers and the action, and returns the service's answer unchanged.
 */
package org.cyrono.rest.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.rest.RequestContext;

public class CustomerOrderPermissionGuard {
    /**
     * Both identifiers are sent in the service request and repeated in every denial and evidence
     * map.
     */
    private static final String CUSTOMER_ORDER_APP_KEY = "customer-order-demo";
    private static final String CUSTOMER_ORDER_STANDARD_REVIEW_CAPABILITY = "customer-order.standard-order-review";

    /**
     * A null service switches the guard to pass-through mode.
     */
    private final MagicballAuthSessionService authSessionService;

    public CustomerOrderPermissionGuard(MagicballAuthSessionService authSessionService) {
        this.authSessionService = authSessionService;
    }

    public Map<String, Object> authorizeCustomerOrder(RequestContext ctx, String action) {
        if (authSessionService == null) {
            return okResult("guardMode", "disabled");
        }
        // Tries the "Magicball" spelling first and then "MagicBall"; yields null when both are
        // blank.
        String sessionId = firstNonBlank(
                header(ctx, "X-Magicball-Session-Id"),
                header(ctx, "X-MagicBall-Session-Id"));
        String sessionProofKeyId = firstNonBlank(
                header(ctx, "X-Magicball-Session-Proof-Key-Id"),
                header(ctx, "X-MagicBall-Session-Proof-Key-Id"));
        String sessionProofThumbprint = firstNonBlank(
                header(ctx, "X-Magicball-Session-Proof-Thumbprint"),
                header(ctx, "X-MagicBall-Session-Proof-Thumbprint"));
        // isBlank also covers the null that firstNonBlank returns, so a missing header and an
        // empty one are treated alike.
        if (isBlank(sessionId) || isBlank(sessionProofKeyId) || isBlank(sessionProofThumbprint)) {
            Map<String, Object> result = errorResult("FORBIDDEN",
                    "MagicBall Session Proof headers are required for customer order " + text(action) + " access");
            result.put("contractVersion", "magicball-internal-application-bridge/v1");
            result.put("contractStatus", "internal-application-session-proof-required");
            result.put("appKey", CUSTOMER_ORDER_APP_KEY);
            result.put("capabilityId", CUSTOMER_ORDER_STANDARD_REVIEW_CAPABILITY);
            result.put("action", text(action));
            // Only the "Magicball" spelling is advertised, although both spellings are accepted.
            result.put("requiredHeaders", List.of("X-Magicball-Session-Id", "X-Magicball-Session-Proof-Key-Id",
                    "X-Magicball-Session-Proof-Thumbprint"));
            result.put("auditEvidence", buildMissingProofAuditEvidence(ctx, text(action)));
            result.put("writebackEvidence", buildMissingProofWritebackEvidence(ctx, text(action)));
            return result;
        }

        Map<String, Object> request = new LinkedHashMap<>();
        request.put("sessionProofKeyId", sessionProofKeyId);
        request.put("sessionProofThumbprint", sessionProofThumbprint);
        request.put("appKey", CUSTOMER_ORDER_APP_KEY);
        request.put("capabilityId", CUSTOMER_ORDER_STANDARD_REVIEW_CAPABILITY);
        // Routing fields go into the request only when non-blank; the project id prefers the
        // Magicball header over the X-Sce one.
        putIfPresent(request, "workTreeProjectId", firstNonBlank(
                header(ctx, "X-Magicball-Work-Tree-Project-Id"),
                header(ctx, "X-Sce-Work-Tree-Project-Id")));
        putIfPresent(request, "route", header(ctx, "X-Magicball-Route"));
        putIfPresent(request, "requestPath", header(ctx, "X-Magicball-Request-Path"));
        putIfPresent(request, "requestMethod", header(ctx, "X-Magicball-Request-Method"));
        // The action is always sent, as "" when the caller passed null.
        request.put("action", text(action));
        return authSessionService.authorizeSessionProofAction(sessionId, request);
    }

    /**
     * map already drops null values, such as a missing project id; the removeIf below also drops
     * "" values. For example, an unrecognised action gives a requiredPermission of "", which is
     * then left out.
     */
    private static Map<String, Object> buildMissingProofAuditEvidence(RequestContext ctx, String action) {
        Map<String, Object> result = map(
                "contractVersion", "magicball-internal-application-audit-evidence/v1",
                "schemaVersion", "magicball.internal-application-audit-evidence/v1",
                "workTreeProjectId", firstNonBlank(
                        header(ctx, "X-Magicball-Work-Tree-Project-Id"),
                        header(ctx, "X-Sce-Work-Tree-Project-Id")),
                "appKey", CUSTOMER_ORDER_APP_KEY,
                "capabilityId", CUSTOMER_ORDER_STANDARD_REVIEW_CAPABILITY,
                "route", header(ctx, "X-Magicball-Route"),
                "requestPath", header(ctx, "X-Magicball-Request-Path"),
                "requestMethod", header(ctx, "X-Magicball-Request-Method"),
                "action", action,
                "requiredPermission", resolveCustomerOrderPermissionId(action),
                "permissionDecision", missingProofPermissionDecision(),
                "resultStatus", "session-proof-required",
                "actionAllowed", false
        );
        result.entrySet().removeIf(entry -> entry.getValue() == null || "".equals(entry.getValue()));
        return result;
    }

    /**
     * Unlike the audit evidence, "" values are kept here because only map's null filter applies,
     * so an unknown action appears with requiredPermission "".
     */
    private static Map<String, Object> buildMissingProofWritebackEvidence(RequestContext ctx, String action) {
        return map(
                "contractVersion", "magicball-internal-application-writeback-evidence/v1",
                "resultStatus", "session-proof-required",
                "writebackMode", "guarded-denied",
                "workTreeProjectId", firstNonBlank(
                        header(ctx, "X-Magicball-Work-Tree-Project-Id"),
                        header(ctx, "X-Sce-Work-Tree-Project-Id")),
                "appKey", CUSTOMER_ORDER_APP_KEY,
                "capabilityId", CUSTOMER_ORDER_STANDARD_REVIEW_CAPABILITY,
                "action", action,
                "requiredPermission", resolveCustomerOrderPermissionId(action),
                "permissionDecision", missingProofPermissionDecision(),
                "actionAllowed", false
        );
    }

    /**
     * Built fresh on each call, so the two evidence maps never share an instance.
     */
    private static Map<String, Object> missingProofPermissionDecision() {
        return map("status", "not-evaluated", "reason", "session-proof-required");
    }

    /**
     * Exact, case-sensitive match on the trimmed action; "preview-writeback" accepts three
     * spellings, and anything else, including "Read", maps to "".
     */
    private static String resolveCustomerOrderPermissionId(String action) {
        return switch (text(action)) {
            case "read" -> "customer-order.read";
            case "preview-writeback", "preview_writeback", "previewWriteback" -> "customer-order.preview-writeback";
            case "write" -> "customer-order.write";
            case "approve" -> "customer-order.approve";
            case "admin" -> "customer-order.admin";
            default -> "";
        };
    }

    /**
     * A null context or blank name gives "" without reading a header; values are trimmed by text.
     */
    private static String header(RequestContext ctx, String name) {
        if (ctx == null || isBlank(name)) {
            return "";
        }
        return text(ctx.header(name));
    }

    /**
     * Returns a mutable ordered map so authorizeCustomerOrder can append contract fields after the
     * error keys.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Reads the arguments as key/value pairs and appends success last; for example, ("guardMode",
     * "disabled") gives {guardMode=disabled, success=true}.
     */
    private static Map<String, Object> okResult(Object... keyValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            result.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        result.put("success", true);
        return result;
    }

    /**
     * Pairs whose value is null are skipped, but empty strings are kept.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value != null) {
                result.put(String.valueOf(keyValues[i]), value);
            }
        }
        return result;
    }

    private static void putIfPresent(Map<String, Object> target, String key, String value) {
        if (!isBlank(value)) {
            target.put(key, value);
        }
    }

    /**
     * Returns the first non-blank value untrimmed, or null when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Null becomes ""; the isEmpty check returns "" in either branch, so the result is simply the
     * trimmed string.
     */
    private static String text(Object raw) {
        if (raw == null) {
            return "";
        }
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? "" : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
