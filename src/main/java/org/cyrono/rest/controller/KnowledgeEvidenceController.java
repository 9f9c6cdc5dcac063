/*
 * Exposes knowledge-evidence capture and replay under one base path, delegating capture to a
 * capture port and replay to an optional replay port. Both capture routes are always registered;
 * the replay route and the open-authorization route are added only when a replay port was
 * supplied. Open authorization validates a strict two-field body and then performs the same replay
 * as the GET route. writeResult treats only error=true as failure and maps its code to a status.
 */
package org.cyrono.rest.controller;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Set;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.KnowledgeEvidenceCapturePort;
import org.cyrono.rest.service.KnowledgeEvidenceReplayPort;

public class KnowledgeEvidenceController {
    static final String BASE_PATH = "/api/v1/scene-capabilities/knowledge-evidence";

    private final KnowledgeEvidenceCapturePort service;
    private final KnowledgeEvidenceReplayPort replayService;

    /**
     * With this constructor replayService is null, so register adds only the two capture routes.
     */
    public KnowledgeEvidenceController(KnowledgeEvidenceCapturePort service) {
        this(service, null);
    }

    public KnowledgeEvidenceController(KnowledgeEvidenceCapturePort service,
                                       KnowledgeEvidenceReplayPort replayService) {
        this.service = service;
        this.replayService = replayService;
    }

    public void register(Router router) {
        router.post(BASE_PATH + "/quotes/capture", this::captureQuote);
        router.post(BASE_PATH + "/records/capture", this::captureRecord);
        // Registering replay routes only when a replay port exists keeps handlers that call
        // replayService from being reachable while it is null.
        if (replayService != null) {
            router.applicationCapabilityRoute("GET", BASE_PATH + "/evidence/{evidenceId}/replay",
                    "magicball-business-suite", "magicball-business-suite.knowledge-evidence.use", this::replayEvidence);
            registerOpenAuthorization(router);
        }
    }

    /** Registers only the open-authorization route, beside an adapter that holds the capture and replay routes. */
    public void registerOpenAuthorization(Router router) {
        router.post(BASE_PATH + "/evidence/{evidenceId}/open-authorization", this::authorizeEvidenceOpen);
    }

    private void captureRecord(RequestContext ctx) throws Exception {
        writeResult(ctx, service.captureRecord(ctx.userId(), ctx.bodyAsMap()));
    }

    private void captureQuote(RequestContext ctx) throws Exception {
        writeResult(ctx, service.captureQuote(ctx.userId(), ctx.bodyAsMap()));
    }

    private void replayEvidence(RequestContext ctx) throws Exception {
        writeResult(ctx, replayService.replay(ctx.userId(), ctx.pathParam("evidenceId")));
    }

    private void authorizeEvidenceOpen(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // The body may hold no keys besides requestedViewer and requestedAt, requestedViewer must
        // be "knowledge-page" after trimming, and requestedAt must parse as an ISO-8601 instant;
        // any failure gives one combined 400.
        if (!Set.of("requestedViewer", "requestedAt").containsAll(body.keySet())
                || !"knowledge-page".equals(text(body.get("requestedViewer")))
                || !validInstant(body.get("requestedAt"))) {
            ctx.error(400, "VALIDATION_ERROR", "requestedViewer and requestedAt are required");
            return;
        }
        // After the body passes its checks, this performs the same replay as the GET route, for
        // the path's evidenceId and the caller's userId.
        writeResult(ctx, replayService.replay(ctx.userId(), ctx.pathParam("evidenceId")));
    }

    private static boolean validInstant(Object value) {
        try {
            // text turns a missing value into an empty string, which Instant.parse rejects, so an
            // absent requestedAt counts as invalid.
            Instant.parse(text(value));
            return true;
        } catch (DateTimeParseException ignored) {
            return false;
        }
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result) throws Exception {
        // Only a Boolean true counts as failure, so a result holding error=false or error="true"
        // is sent as success.
        if (result != null && Boolean.TRUE.equals(result.get("error"))) {
            String code = text(result.get("errorCode"));
            // text never returns null, so a missing errorCode becomes empty text, matches no case
            // and maps to 500.
            int status = switch (code) {
                case "VALIDATION_ERROR" -> 400;
                case "PERMISSION_DENIED", "FORBIDDEN" -> 403;
                case "AUTHENTICATION_REQUIRED" -> 401;
                case "SERVICE_UNAVAILABLE" -> 503;
                default -> 500;
            };
            ctx.error(status, code, text(result.get("errorMessage")));
            return;
        }
        // A null result is answered with an empty map rather than null.
        ctx.success(result == null ? Map.of() : result);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
