/*
 * Takes a REST-style request body describing a peer coordination proof, flattens it into a
 * parameter map and hands it to a synchronous service call. The body may nest fields under
 * authorityScope and coordinationProof or place them at the top level; readNestedOrFlat merges
 * both, with the nested value winning. The service result is reshaped into a fixed response with a
 * remoteReachability section. Authorization is suspended for the call and restored afterward, and
 * the execution context is destroyed on every path that obtained one.
 */
package org.cyrono.rest.service;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;

public class MagicballCoordinationService {
    private static final String SERVICE_NAME = "MagicballCoordinationServices";
    private static final String SERVICE_VERB = "record";
    private static final String SERVICE_NOUN = "PeerCoordinationProof";

    /**
     * May be null; recordPeerCoordinationProof then reports SERVICE_UNAVAILABLE rather than
     * throwing.
     */
    private final ExecutionContextFactory ecf;

    public MagicballCoordinationService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public Map<String, Object> recordPeerCoordinationProof(Map<String, Object> body) {
        // Validated before any context is acquired, so a missing action costs no context setup or
        // teardown.
        String action = normalizeText(readMapValue(body, "action"));
        if (action.isEmpty()) {
            return errorResult("VALIDATION_ERROR", "action is required");
        }

        // A missing or non-map section becomes an empty map, so lookups fall through to the
        // top-level body.
        Map<String, Object> authorityScope = readMap(readMapValue(body, "authorityScope"));
        Map<String, Object> coordinationProof = readMap(readMapValue(body, "coordinationProof"));
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) {
            return errorResult("SERVICE_UNAVAILABLE", "ExecutionContext is unavailable");
        }

        // Records whether authorization was already off, so the finally block re-enables it only
        // if this method turned it off.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Ensures an anonymous user exists when nobody is logged in, so the service call has a
            // user context.
            if (ec.getUser() != null) {
                ec.getUser().loginAnonymousIfNoUser();
            }
            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("action", action);
            // Scope fields are resolved through authorityScope and proof fields through
            // coordinationProof; text fields are trimmed to empty strings when absent.
            parameters.put("rootDir", normalizeText(readNestedOrFlat(body, authorityScope, "rootDir")));
            parameters.put("workspacePath", normalizeText(readNestedOrFlat(body, authorityScope, "workspacePath")));
            parameters.put("projectId", normalizeText(readNestedOrFlat(body, authorityScope, "projectId")));
            parameters.put("projectAgentId", normalizeText(readNestedOrFlat(body, authorityScope, "projectAgentId")));
            parameters.put("sceneId", normalizeText(readNestedOrFlat(body, authorityScope, "sceneId")));
            parameters.put("sessionId", normalizeText(readNestedOrFlat(body, authorityScope, "sessionId")));
            parameters.put("activeSpecId", normalizeText(readNestedOrFlat(body, authorityScope, "activeSpecId")));
            parameters.put("conversationId", normalizeText(readNestedOrFlat(body, coordinationProof, "conversationId")));
            parameters.put("proofId", normalizeText(readNestedOrFlat(body, coordinationProof, "proofId")));
            parameters.put("routeHintId", normalizeText(readNestedOrFlat(body, coordinationProof, "routeHintId")));
            parameters.put("signalRequestId", normalizeText(readNestedOrFlat(body, coordinationProof, "signalRequestId")));
            parameters.put("envelopeId", normalizeText(readNestedOrFlat(body, coordinationProof, "envelopeId")));
            parameters.put("recipientSelector", normalizeText(readNestedOrFlat(body, coordinationProof, "recipientSelector")));
            parameters.put("payloadDigest", normalizeText(readNestedOrFlat(body, coordinationProof, "payloadDigest")));
            parameters.put("transport", normalizeText(readNestedOrFlat(body, coordinationProof, "transport")));
            // The four time fields pass through untouched, whatever type the caller sent, so the
            // called service handles their parsing.
            parameters.put("observedAt", readNestedOrFlat(body, coordinationProof, "observedAt"));
            parameters.put("ackedAt", readNestedOrFlat(body, coordinationProof, "ackedAt"));
            parameters.put("bidirectionalAt", readNestedOrFlat(body, coordinationProof, "bidirectionalAt"));
            parameters.put("expiresAt", readNestedOrFlat(body, coordinationProof, "expiresAt"));
            parameters.put("detail", normalizeText(readNestedOrFlat(body, coordinationProof, "detail")));

            // Called synchronously with authorization disabled; a thrown exception or null result
            // lands in the INTERNAL_ERROR branch.
            Map<String, Object> serviceResult = ec.getService()
                    .sync()
                    .name(SERVICE_NAME, SERVICE_VERB, SERVICE_NOUN)
                    .disableAuthz()
                    .parameters(parameters)
                    .call();

            // Renames the service's flat remote-prefixed outputs into a nested object; the
            // timestamps become epoch-millisecond longs, with 0 meaning absent or unparseable.
            Map<String, Object> remoteReachability = new LinkedHashMap<>();
            remoteReachability.put("state", normalizeText(serviceResult.get("remoteReachabilityState")));
            remoteReachability.put("reason", normalizeText(serviceResult.get("remoteReachabilityReason")));
            remoteReachability.put("proofSource", normalizeText(serviceResult.get("remoteReachabilityProofSource")));
            remoteReachability.put("proofKind", normalizeText(serviceResult.get("remoteProofKind")));
            remoteReachability.put("proofId", normalizeText(serviceResult.get("remoteProofId")));
            remoteReachability.put("routeHintId", normalizeText(serviceResult.get("remoteRouteHintId")));
            remoteReachability.put("signalRequestId", normalizeText(serviceResult.get("remoteSignalRequestId")));
            remoteReachability.put("envelopeId", normalizeText(serviceResult.get("remoteEnvelopeId")));
            remoteReachability.put("payloadDigest", normalizeText(serviceResult.get("remotePayloadDigest")));
            remoteReachability.put("transport", normalizeText(serviceResult.get("remoteProofTransport")));
            remoteReachability.put("observedAt", normalizeTimestamp(serviceResult.get("remoteProofObservedAt")));
            remoteReachability.put("ackedAt", normalizeTimestamp(serviceResult.get("remoteAckedAt")));
            remoteReachability.put("bidirectionalAt", normalizeTimestamp(serviceResult.get("remoteBidirectionalAt")));
            remoteReachability.put("detail", normalizeText(serviceResult.get("remoteProofDetail")));

            Map<String, Object> result = new LinkedHashMap<>();
            // Only a Boolean TRUE gives true; missing, null, the string "true" or any other value
            // gives false.
            result.put("ok", Boolean.FALSE.equals(serviceResult.get("ok")) ? Boolean.FALSE.booleanValue() : Boolean.TRUE.equals(serviceResult.get("ok")));
            result.put("proofEventId", normalizeText(serviceResult.get("proofEventId")));
            result.put("providerState", normalizeText(serviceResult.get("providerState")));
            result.put("providerReason", normalizeText(serviceResult.get("providerReason")));
            result.put("detail", normalizeText(serviceResult.get("detail")));
            result.put("remoteReachability", remoteReachability);
            return result;
        } catch (Exception e) {
            // The exception message is appended as-is and is "null" when the exception has none.
            return errorResult("INTERNAL_ERROR", "Failed to record MagicBall coordination proof: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // Runs after authorization is restored, so the context is released on success, error
            // and exception paths alike.
            ec.destroy();
        }
    }

    /**
     * Error responses share this shape: error true plus a code and message, with no ok field.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMap(Object value) {
        // The cast is unchecked; non-string keys would surface only when a caller reads them.
        if (value instanceof Map<?, ?>) {
            return (Map<String, Object>) value;
        }
        return Map.of();
    }

    private static Object readMapValue(Map<String, Object> map, String key) {
        // Null map or key yields null, which readNestedOrFlat treats as missing.
        if (map == null || key == null) return null;
        return map.get(key);
    }

    // Prefers the value from the nested map, falling back to the top-level body.
    private static Object readNestedOrFlat(Map<String, Object> body, Map<String, Object> nested, String key) {
        Object nestedValue = readMapValue(nested, key);
        // Example: nested proofId "p1" and top-level proofId "p2" gives "p1"; a null nested value
        // falls back to "p2", but an empty string does not.
        return nestedValue == null ? readMapValue(body, key) : nestedValue;
    }

    private static String normalizeText(Object value) {
        if (value == null) return "";
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? "" : text;
    }

    private static long normalizeTimestamp(Object value) {
        // Numbers are truncated by longValue, so 1.7E12 becomes 1700000000000; Date values become
        // epoch milliseconds.
        if (value instanceof Number n) return n.longValue();
        if (value instanceof Date d) return d.getTime();
        String text = normalizeText(value);
        if (text.isEmpty()) return 0L;
        try {
            // Only plain integer text parses, so "1700000000000" works while an ISO date string
            // returns 0.
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }
}
