/*
 * Exposes magicball messaging over HTTP by binding routes on a Router to handlers that read
 * request data, call the service and turn its result map into a success or error response. Both
 * listing routes call the same service listInbox, differing only in whether the conversation id
 * comes from the query string or the path. Paging defaults to page 0 with 50 items.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.MagicballCommunicationService;

public class MagicballCommunicationController {
    private final MagicballCommunicationService service;

    public MagicballCommunicationController(MagicballCommunicationService service) {
        this.service = service;
    }

    /**
     * Routes exist only after this is called with the application's Router.
     */
    public void register(Router router) {
        router.post("/api/v1/magicball/communication/messages", this::sendMessage);
        router.get("/api/v1/magicball/communication/inbox", this::listInbox);
        router.get("/api/v1/magicball/communication/conversations/{conversationId}/messages", this::listConversationMessages);
    }

    private void sendMessage(RequestContext ctx) throws Exception {
        writeResult(ctx, service.sendMessage(ctx.bodyAsMap()));
    }

    private void listInbox(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listInbox(
                firstNonBlank(ctx.queryParam("magicballId"), ctx.queryParam("userMagicballId")),
                ctx.queryParam("conversationId"),
                parseInt(ctx.queryParam("pageIndex"), 0),
                parseInt(ctx.queryParam("pageSize"), 50)));
    }

    private void listConversationMessages(RequestContext ctx) throws Exception {
        // Same as listInbox, but the conversation id is taken from the path segment rather than
        // the query string.
        writeResult(ctx, service.listInbox(
                firstNonBlank(ctx.queryParam("magicballId"), ctx.queryParam("userMagicballId")),
                ctx.pathParam("conversationId"),
                parseInt(ctx.queryParam("pageIndex"), 0),
                parseInt(ctx.queryParam("pageSize"), 50)));
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result) throws Exception {
        // A failure is recognised only when "error" is Boolean TRUE; any other value, including
        // the string "true", is sent as success. Unlisted codes such as "CONFLICT" fall to 500.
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
     * Blank, whitespace-only or non-numeric input yields the fallback: " 7 " gives 7, "abc" gives
     * the fallback, and negative numbers pass through unchanged.
     */
    private static int parseInt(String raw, int fallback) {
        String value = str(raw);
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first value that is non-blank after trimming, so magicballId wins over
     * userMagicballId; if both are blank, the result is an empty string rather than null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            String normalized = str(value);
            if (normalized != null) return normalized;
        }
        return "";
    }

    /**
     * Trims the text and maps an empty result to null, so callers can treat null as "absent".
     */
    private static String str(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }
}
