/*
 * Exposes notice, repair order, repair cost, analytics and cost summary operations as REST routes
 * that delegate to the service support service. Each handler pulls path, query or body values from
 * the request context. It rejects a blank required id or status with a 400 validation error before
 * calling the service, then hands the returned map to respond. respond turns a map carrying an
 * error key into an error reply whose HTTP status comes from its error code. Otherwise it answers
 * with success, or with created for the create and cost routes. asString trims values and maps
 * empty ones to null, and firstNonBlank picks the first usable value of two alias parameters.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ServiceSupportService;

/**
 * Service support REST endpoints.
 */
public class ServiceSupportController {

    private final ServiceSupportService serviceSupportService;

    public ServiceSupportController(ServiceSupportService serviceSupportService) {
        this.serviceSupportService = serviceSupportService;
    }

    /**
     * Binds each route to its handler. The {noticeId} and {repairId} segments are read back by
     * name with pathParam, so renaming a placeholder here needs the same change in the handler.
     */
    public void register(Router router) {
        router.get("/api/v1/service-support/notices", this::listNotices);
        router.get("/api/v1/service-support/notices/{noticeId}", this::getNoticeDetail);
        router.post("/api/v1/service-support/notices", this::createNotice);
        router.put("/api/v1/service-support/notices/{noticeId}", this::updateNotice);
        // The status route is a separate PUT that reads only statusId or status from the body,
        // unlike the full update above.
        router.put("/api/v1/service-support/notices/{noticeId}/status", this::changeNoticeStatus);

        router.get("/api/v1/service-support/repairs", this::listRepairs);
        router.get("/api/v1/service-support/repairs/{repairId}", this::getRepairDetail);
        router.post("/api/v1/service-support/repairs", this::createRepairOrder);
        router.put("/api/v1/service-support/repairs/{repairId}", this::updateRepairOrder);
        router.put("/api/v1/service-support/repairs/{repairId}/status", this::changeRepairStatus);
        // Cost collection is a POST under one repair and answers with created on success.
        router.post("/api/v1/service-support/repairs/{repairId}/costs", this::collectRepairCost);

        router.get("/api/v1/service-support/analytics", this::getAnalytics);
        router.get("/api/v1/service-support/cost-summary", this::getCostSummary);
    }

    // ==================== Notices ====================

    private void listNotices(RequestContext ctx) throws Exception {
        // pageIndex is preferred over its alias page, and a missing or unparsable value falls back
        // to 0. For example, page=3 alone gives 3, but pageIndex=x&page=3 gives 0, because the
        // non-blank pageIndex is chosen before parsing.
        int pageIndex = parseIntOrDefault(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        // Page size follows the same rule with a default of 20. The number is passed on unchecked,
        // so 0 or a negative value reaches the service as is.
        int pageSize = parseIntOrDefault(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String statusId = asString(ctx.queryParam("statusId"));
        // keyword is preferred over q. Unlike statusId it is not trimmed, because firstNonBlank
        // returns the chosen value as given.
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("q"));

        Map<String, Object> result = serviceSupportService.listNotices(pageIndex, pageSize, statusId, keyword);
        respond(ctx, result, false);
    }

    private void getNoticeDetail(RequestContext ctx) throws Exception {
        String noticeId = asString(ctx.pathParam("noticeId"));
        // asString already turns an all-space id into null, so this check rejects both the missing
        // and the blank case before the service is called.
        if (isBlank(noticeId)) {
            ctx.error(400, "VALIDATION_ERROR", "noticeId is required");
            return;
        }
        Map<String, Object> result = serviceSupportService.getNoticeDetail(noticeId);
        respond(ctx, result, false);
    }

    private void createNotice(RequestContext ctx) throws Exception {
        // No fields are checked here; whatever the service reports in its result map is translated
        // by respond.
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = serviceSupportService.createNotice(body);
        respond(ctx, result, true);
    }

    private void updateNotice(RequestContext ctx) throws Exception {
        String noticeId = asString(ctx.pathParam("noticeId"));
        if (isBlank(noticeId)) {
            ctx.error(400, "VALIDATION_ERROR", "noticeId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = serviceSupportService.updateNotice(noticeId, body);
        respond(ctx, result, false);
    }

    private void changeNoticeStatus(RequestContext ctx) throws Exception {
        String noticeId = asString(ctx.pathParam("noticeId"));
        if (isBlank(noticeId)) {
            ctx.error(400, "VALIDATION_ERROR", "noticeId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        // A null body yields null here and so the 400 below. statusId is preferred over status,
        // and both are trimmed first, so {statusId: " ", status: "CLOSED"} gives CLOSED.
        String statusId = body == null
                ? null
                : firstNonBlank(asString(body.get("statusId")), asString(body.get("status")));
        if (isBlank(statusId)) {
            ctx.error(400, "VALIDATION_ERROR", "statusId is required");
            return;
        }

        Map<String, Object> result = serviceSupportService.changeNoticeStatus(noticeId, statusId);
        respond(ctx, result, false);
    }

    // ==================== Repair Orders ====================

    private void listRepairs(RequestContext ctx) throws Exception {
        int pageIndex = parseIntOrDefault(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseIntOrDefault(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String statusId = asString(ctx.queryParam("statusId"));
        // Optional filter that narrows the repair list to one notice; it is null when absent or
        // blank.
        String noticeId = asString(ctx.queryParam("noticeId"));
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("q"));

        Map<String, Object> result = serviceSupportService.listRepairs(pageIndex, pageSize, statusId, noticeId, keyword);
        respond(ctx, result, false);
    }

    private void getRepairDetail(RequestContext ctx) throws Exception {
        String repairId = asString(ctx.pathParam("repairId"));
        if (isBlank(repairId)) {
            ctx.error(400, "VALIDATION_ERROR", "repairId is required");
            return;
        }
        Map<String, Object> result = serviceSupportService.getRepairDetail(repairId);
        respond(ctx, result, false);
    }

    private void createRepairOrder(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = serviceSupportService.createRepairOrder(body);
        respond(ctx, result, true);
    }

    private void updateRepairOrder(RequestContext ctx) throws Exception {
        String repairId = asString(ctx.pathParam("repairId"));
        if (isBlank(repairId)) {
            ctx.error(400, "VALIDATION_ERROR", "repairId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = serviceSupportService.updateRepairOrder(repairId, body);
        respond(ctx, result, false);
    }

    // ==================== Status Changes ====================

    private void changeRepairStatus(RequestContext ctx) throws Exception {
        String repairId = asString(ctx.pathParam("repairId"));
        if (isBlank(repairId)) {
            ctx.error(400, "VALIDATION_ERROR", "repairId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        // This uses the same statusId/status fallback and null-body rule as the notice status
        // change.
        String statusId = body == null
                ? null
                : firstNonBlank(asString(body.get("statusId")), asString(body.get("status")));
        if (isBlank(statusId)) {
            ctx.error(400, "VALIDATION_ERROR", "statusId is required");
            return;
        }

        Map<String, Object> result = serviceSupportService.changeRepairStatus(repairId, statusId);
        respond(ctx, result, false);
    }

    // ==================== Costs ====================

    private void collectRepairCost(RequestContext ctx) throws Exception {
        String repairId = asString(ctx.pathParam("repairId"));
        if (isBlank(repairId)) {
            ctx.error(400, "VALIDATION_ERROR", "repairId is required");
            return;
        }
        // The cost body goes to the service unchecked, and success answers with created.
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = serviceSupportService.collectRepairCost(repairId, body);
        respond(ctx, result, true);
    }

    // ==================== Analytics ====================

    private void getAnalytics(RequestContext ctx) throws Exception {
        // Dates are passed as trimmed strings or null; no format is checked here.
        String fromDate = asString(ctx.queryParam("fromDate"));
        String thruDate = asString(ctx.queryParam("thruDate"));
        Map<String, Object> result = serviceSupportService.getAnalytics(fromDate, thruDate);
        respond(ctx, result, false);
    }

    private void getCostSummary(RequestContext ctx) throws Exception {
        // periodKey is trimmed, or null when absent; its format is not checked here.
        String periodKey = asString(ctx.queryParam("periodKey"));
        Map<String, Object> result = serviceSupportService.getCostSummary(periodKey);
        respond(ctx, result, false);
    }

    // ==================== Helpers ====================

    private static void respond(RequestContext ctx, Map<String, Object> result, boolean createdWhenSuccess) throws Exception {
        // Any map holding the key error, whatever its value, counts as a failure, and result must
        // not be null. The HTTP status comes from errorCode, so RESOURCE_NOT_FOUND gives 404.
        // errorCode and errorMessage are cast to String.
        if (result.containsKey("error")) {
            int code = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(code, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        // createdWhenSuccess is true only for createNotice, createRepairOrder and
        // collectRepairCost.
        if (createdWhenSuccess) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    private static int mapErrorCodeToStatus(String errorCode) {
        // The null check comes first because a switch on a null String throws
        // NullPointerException. Unknown codes, like a missing one, give 500.
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "DUPLICATE_ERROR" -> 409;
            case "FORBIDDEN" -> 403;
            default -> 500;
        };
    }

    private static int parseIntOrDefault(String raw, int defaultValue) {
        // Blank and unparsable input both give the default. Overflow such as 99999999999 throws
        // NumberFormatException and so also falls back, while negative numbers pass through.
        if (raw == null || raw.isBlank()) return defaultValue;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private static String firstNonBlank(String... values) {
        // Returns the first argument that is neither null nor all whitespace, untrimmed. It
        // returns null when every argument is blank.
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    private static String asString(Object raw) {
        if (raw == null) return null;
        // Non-string values are rendered with String.valueOf, so the number 5 becomes "5". A
        // result that trims to empty becomes null.
        String s = String.valueOf(raw).trim();
        return s.isEmpty() ? null : s;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
