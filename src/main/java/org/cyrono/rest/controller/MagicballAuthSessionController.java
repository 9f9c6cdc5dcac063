/*
 * Exposes the passkey, session-proof, recovery and migration endpoints as public POST routes. Each
 * handler forwards the request body to MagicballAuthSessionService, adding the sessionId path
 * value where the route has one. Every handler sends the service's result map through writeResult.
 * That method turns an error-flagged map into an error response with a mapped HTTP status, and
 * otherwise returns the map as success data.
 */
package org.cyrono.rest.controller;

import java.util.Map;
import java.util.Set;

import org.cyrono.api.ApiResponse;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.MagicballAuthSessionService;

public class MagicballAuthSessionController {
    /**
     * Keys that writeResult never copies into the error object, because they already drive the
     * status, code and message; every other non-null key of a failed result is passed through.
     */
    private static final Set<String> ERROR_RESERVED_FIELDS = Set.of("error", "errorCode", "errorMessage");

    private final MagicballAuthSessionService service;

    public MagicballAuthSessionController(MagicballAuthSessionService service) {
        this.service = service;
    }

    /**
     * Must run once while the router is being built; all routes go through publicRoute, and five
     * share the {sessionId} template whose value the handlers read by that exact name.
     */
    public void register(Router router) {
        router.publicRoute("POST", "/api/v1/magicball/auth/passkeys/registration/options", this::issuePasskeyRegistrationOptions);
        router.publicRoute("POST", "/api/v1/magicball/auth/passkeys/registration/complete", this::confirmPasskeyRegistration);
        router.publicRoute("POST", "/api/v1/magicball/auth/passkeys/authentication/options", this::issuePasskeyAuthenticationOptions);
        router.publicRoute("POST", "/api/v1/magicball/auth/passkeys/authentication/complete", this::confirmPasskeyAuthentication);
        router.publicRoute("POST", "/api/v1/magicball/sessions/{sessionId}/proof/verify", this::verifySessionProof);
        router.publicRoute("POST", "/api/v1/magicball/sessions/{sessionId}/proof/exchange", this::exchangeSessionProof);
        router.publicRoute("POST", "/api/v1/magicball/sessions/{sessionId}/proof/authorize", this::authorizeSessionProofAction);
        router.publicRoute("POST", "/api/v1/magicball/sessions/{sessionId}/revoke", this::revokeSession);
        router.publicRoute("POST", "/api/v1/magicball/sessions/{sessionId}/step-up", this::startSessionStepUp);
        router.publicRoute("POST", "/api/v1/magicball/auth/recovery", this::startRecovery);
        router.publicRoute("POST", "/api/v1/magicball/auth/migration", this::startMigration);
    }

    private void issuePasskeyRegistrationOptions(RequestContext ctx) throws Exception {
        writeResult(ctx, service.issuePasskeyRegistrationOptions(ctx.bodyAsMap()));
    }

    private void confirmPasskeyRegistration(RequestContext ctx) throws Exception {
        writeResult(ctx, service.confirmPasskeyRegistration(ctx.bodyAsMap()));
    }

    private void issuePasskeyAuthenticationOptions(RequestContext ctx) throws Exception {
        writeResult(ctx, service.issuePasskeyAuthenticationOptions(ctx.bodyAsMap()));
    }

    private void confirmPasskeyAuthentication(RequestContext ctx) throws Exception {
        writeResult(ctx, service.confirmPasskeyAuthentication(ctx.bodyAsMap()));
    }

    private void verifySessionProof(RequestContext ctx) throws Exception {
        // asText trims the path value and treats blank as missing, so a sessionId of only spaces
        // is rejected here with 400 before the service is called; the same guard repeats in the
        // other session handlers.
        String sessionId = asText(ctx.pathParam("sessionId"));
        if (sessionId == null) {
            ctx.error(400, "VALIDATION_ERROR", "sessionId is required");
            return;
        }
        writeResult(ctx, service.verifySessionProof(sessionId, ctx.bodyAsMap()));
    }

    private void exchangeSessionProof(RequestContext ctx) throws Exception {
        String sessionId = asText(ctx.pathParam("sessionId"));
        if (sessionId == null) {
            ctx.error(400, "VALIDATION_ERROR", "sessionId is required");
            return;
        }
        writeResult(ctx, service.exchangeSessionProof(sessionId, ctx.bodyAsMap()));
    }

    private void authorizeSessionProofAction(RequestContext ctx) throws Exception {
        String sessionId = asText(ctx.pathParam("sessionId"));
        if (sessionId == null) {
            ctx.error(400, "VALIDATION_ERROR", "sessionId is required");
            return;
        }
        writeResult(ctx, service.authorizeSessionProofAction(sessionId, ctx.bodyAsMap()));
    }

    private void revokeSession(RequestContext ctx) throws Exception {
        String sessionId = asText(ctx.pathParam("sessionId"));
        if (sessionId == null) {
            ctx.error(400, "VALIDATION_ERROR", "sessionId is required");
            return;
        }
        writeResult(ctx, service.revokeSession(sessionId, ctx.bodyAsMap()));
    }

    private void startSessionStepUp(RequestContext ctx) throws Exception {
        String sessionId = asText(ctx.pathParam("sessionId"));
        if (sessionId == null) {
            ctx.error(400, "VALIDATION_ERROR", "sessionId is required");
            return;
        }
        writeResult(ctx, service.startSessionStepUp(sessionId, ctx.bodyAsMap()));
    }

    private void startRecovery(RequestContext ctx) throws Exception {
        writeResult(ctx, service.startRecovery(ctx.bodyAsMap()));
    }

    private void startMigration(RequestContext ctx) throws Exception {
        writeResult(ctx, service.startMigration(ctx.bodyAsMap()));
    }

    /**
     * Failed results are recognised only by a Boolean TRUE under "error"; a string "true" or any
     * other value goes out as success. A null result becomes an empty success object.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result) throws Exception {
        if (result != null && Boolean.TRUE.equals(result.get("error"))) {
            String code = asText(result.get("errorCode"));
            int status = mapErrorCodeToStatus(code);
            Map<String, Object> response = ApiResponse.error(status, code, asText(result.get("errorMessage")));
            @SuppressWarnings("unchecked")
            Map<String, Object> error = (Map<String, Object>) response.get("error");
            // Example: {error:true, errorCode:"FORBIDDEN", errorMessage:"denied", retryAfter:30,
            // hint:null} yields status 403 and an error object that gains retryAfter=30, while
            // hint is dropped for being null and the three reserved keys are not copied again.
            result.forEach((key, value) -> {
                if (ERROR_RESERVED_FIELDS.contains(key) || value == null) return;
                error.put(key, value);
            });
            ctx.json(status, response);
            return;
        }
        ctx.success(result == null ? Map.of() : result);
    }

    /**
     * A missing code gives 500. The _PENDING suffix test runs before the switch, so for example
     * "RECOVERY_PENDING" yields 501; any code not listed also falls to 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        if (errorCode.endsWith("_PENDING")) return 501;
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "FORBIDDEN" -> 403;
            case "SERVICE_UNAVAILABLE" -> 503;
            default -> 500;
        };
    }

    /**
     * Converts any value with String.valueOf and trims it; null or an all-whitespace result comes
     * back as null, which callers treat as absent.
     */
    private static String asText(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }
}
