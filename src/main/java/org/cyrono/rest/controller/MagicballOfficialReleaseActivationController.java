/*
 * Records an official-release activation through one public POST route, passing the raw request
 * body to MagicballOfficialReleaseActivationService and writing whatever map it returns.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.MagicballOfficialReleaseActivationService;

public class MagicballOfficialReleaseActivationController {
    private final MagicballOfficialReleaseActivationService service;

    public MagicballOfficialReleaseActivationController(MagicballOfficialReleaseActivationService service) {
        this.service = service;
    }

    public void register(Router router) {
        router.publicRoute("POST", "/api/v1/magicball/official-release/activation", this::recordActivation);
    }

    private void recordActivation(RequestContext ctx) throws Exception {
        writeResult(ctx, service.recordActivation(ctx.bodyAsMap()));
    }

    /**
     * Errors are detected only by Boolean TRUE under "error". The code and trimmed message are
     * sent with a status from the switch, so VALIDATION_ERROR gives 400 and unknown codes give
     * 500. No other fields of the result are forwarded.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result) throws Exception {
        if (result != null && Boolean.TRUE.equals(result.get("error"))) {
            String code = str(result.get("errorCode"));
            int status = switch (code) {
                case "VALIDATION_ERROR" -> 400;
                case "RESOURCE_NOT_FOUND" -> 404;
                case "FORBIDDEN" -> 403;
                case "SERVICE_UNAVAILABLE" -> 503;
                default -> 500;
            };
            ctx.error(status, code, str(result.get("errorMessage")));
            return;
        }
        ctx.success(result == null ? Map.of() : result);
    }

    /**
     * Trims the string form of any value and returns null when it is blank.
     */
    private static String str(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }
}
