/*
 * Exposes one public POST route that gives out an embedded desktop session when the caller sends
 * the configured instance token in a header. register adds the route only if a token is
 * configured. establish checks the header with matches, then asks the session service for a
 * session and returns its fields as JSON. It answers 403 on a bad token and 503 when the service
 * reports no session.
 */
package org.cyrono.rest.controller;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.EmbeddedDesktopSessionService;

public final class EmbeddedDesktopSessionController {
    public static final String PATH = "/api/v1/magicball/desktop/session";
    public static final String TOKEN_HEADER = "X-Magicball-Desktop-Instance-Token";

    private final EmbeddedDesktopSessionService sessions;
    private final String instanceToken;

    public EmbeddedDesktopSessionController(EmbeddedDesktopSessionService sessions, String instanceToken) {
        this.sessions = sessions;
        // The token is trimmed and null becomes empty, so a missing token disables the endpoint in
        // register.
        this.instanceToken = text(instanceToken);
    }

    public void register(Router router) {
        if (instanceToken.isEmpty()) return;
        router.publicRoute("POST", PATH, this::establish);
    }

    private void establish(RequestContext ctx) throws Exception {
        // A wrong token and an absent service get the same 403 body.
        if (!matches(ctx.header(TOKEN_HEADER), instanceToken) || sessions == null) {
            ctx.json(403, Map.of("status", "denied", "publicReasonCode", "ACCESS_DENIED"));
            return;
        }
        EmbeddedDesktopSessionService.SessionContext session = sessions.establish();
        if (!session.established()) {
            ctx.json(503, Map.of("status", "denied", "publicReasonCode", "SESSION_ESTABLISHMENT_FAILED"));
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", session.status());
        result.put("sessionId", session.sessionId());
        result.put("sessionProofKeyId", session.sessionProofKeyId());
        result.put("sessionProofThumbprint", session.sessionProofThumbprint());
        result.put("tenantId", session.tenantId());
        result.put("expiresAt", session.expiresAt().toString());
        result.put("decisionRef", session.decisionRef());
        ctx.json(200, result);
    }

    /**
     * Both sides are trimmed and null becomes empty, so " abc " matches "abc"; the length test
     * short-circuits before MessageDigest.isEqual compares the bytes.
     */
    static boolean matches(String presented, String expected) {
        byte[] left = text(presented).getBytes(StandardCharsets.UTF_8);
        byte[] right = text(expected).getBytes(StandardCharsets.UTF_8);
        return left.length == right.length && MessageDigest.isEqual(left, right);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
