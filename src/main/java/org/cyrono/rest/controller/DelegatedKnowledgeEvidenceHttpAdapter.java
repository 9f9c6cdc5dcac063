/*
 * Handles three capability-guarded routes, two that pass the request body on for capture and one
 * that replays evidence by id. Each handler parses the Authorization header into a delegated
 * handle. A non-empty handle goes to the transport's delegated method, an empty one runs the
 * transport's native path as the session user, and a missing transport yields a denial. write then
 * sends the outcome as 403, 400, 503 or 200 JSON.
 */
package org.cyrono.rest.controller;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.cyrono.rest.DelegatedAuthorizationScheme;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.DelegatedKnowledgeEvidenceTransport;

public class DelegatedKnowledgeEvidenceHttpAdapter {
    public static final String AUTHORIZATION_SCHEME = "MagicBall-Delegated";
    public static final String BASE_PATH = "/api/v1/scene-capabilities/knowledge-evidence";
    public static final String APPLICATION_ID = "magicball-business-suite";
    private final DelegatedKnowledgeEvidenceTransport transport;

    public DelegatedKnowledgeEvidenceHttpAdapter(DelegatedKnowledgeEvidenceTransport transport) {
        this.transport = transport;
    }

    public void register(Router router) {
        // All three routes share the same application id and capability string.
        String capability = APPLICATION_ID + ".knowledge-evidence.use";
        router.applicationCapabilityRoute("POST", BASE_PATH + "/quotes/capture", APPLICATION_ID, capability, this::captureQuote);
        router.applicationCapabilityRoute("POST", BASE_PATH + "/records/capture", APPLICATION_ID, capability, this::captureRecord);
        router.applicationCapabilityRoute("GET", BASE_PATH + "/evidence/{evidenceId}/replay", APPLICATION_ID, capability, this::replayEvidence);
    }

    public void captureRecord(RequestContext ctx) throws Exception {
        // A delegated handle goes through the transport; without one, the session user runs the native path.
        String handle = delegatedHandle(ctx == null ? null : ctx.header("Authorization"));
        Map<String, Object> result = transport == null ? denied() :
                handle.isEmpty() && ctx != null ? executeNative(ctx, "record", ctx.bodyAsMap(), "") :
                transport.captureRecord(handle, ctx == null ? Map.of() : ctx.bodyAsMap());
        write(ctx, result);
    }

    public void captureQuote(RequestContext ctx) throws Exception {
        String handle = delegatedHandle(ctx == null ? null : ctx.header("Authorization"));
        Map<String, Object> result = transport == null ? denied() :
                handle.isEmpty() && ctx != null ? executeNative(ctx, "quote", ctx.bodyAsMap(), "") :
                transport.captureQuote(handle, ctx == null ? Map.of() : ctx.bodyAsMap());
        write(ctx, result);
    }

    public void replayEvidence(RequestContext ctx) throws Exception {
        String handle = delegatedHandle(ctx == null ? null : ctx.header("Authorization"));
        // Replay sends an empty body and the path's evidenceId on the native path, while the
        // capture handlers send the request body and an empty id; with a null ctx the transport
        // gets an empty id.
        Map<String, Object> result = transport == null ? denied() :
                handle.isEmpty() && ctx != null ? executeNative(ctx, "replay", Map.of(), ctx.pathParam("evidenceId")) :
                transport.replayEvidence(handle, ctx == null ? "" : ctx.pathParam("evidenceId"));
        write(ctx, result);
    }

    static String delegatedHandle(String authorizationHeader) {
        return DelegatedAuthorizationScheme.parse(authorizationHeader);
    }

    private Map<String, Object> executeNative(RequestContext ctx, String operation, Map<String, Object> body, String id) {
        if (ctx.userId() != null && !ctx.userId().isBlank()) return transport.executeNative(ctx.userId(), operation, body, id);
        // Unauthenticated native callers are denied without invoking the transport.
        return denied();
    }

    private static void write(RequestContext ctx, Map<String, Object> result) throws Exception {
        if (ctx == null) return;
        // A denial is checked before errors, so a denied result that also carries an error still
        // gets 403, and a null result is replaced by a fresh denial body.
        if (result == null || "denied".equals(result.get("status"))) { ctx.json(403, result == null ? denied() : result); return; }
        // Only Boolean TRUE counts, so an "error" of the string "true" falls through to 200; a
        // VALIDATION_ERROR code gives 400 and any other error 503.
        if (Boolean.TRUE.equals(result.get("error"))) {
            ctx.json("VALIDATION_ERROR".equals(result.get("errorCode")) ? 400 : 503, result);
            return;
        }
        ctx.json(200, result);
    }

    private static Map<String, Object> denied() {
        // Built fresh per call with a random decision reference and the current instant, so each
        // denial carries its own reference; LinkedHashMap keeps the key order in the JSON.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "denied");
        result.put("publicReasonCode", "ACCESS_DENIED");
        result.put("decisionRef", "authz://delegated-knowledge-http/" + UUID.randomUUID());
        result.put("decidedAt", Instant.now().toString());
        return result;
    }
}
