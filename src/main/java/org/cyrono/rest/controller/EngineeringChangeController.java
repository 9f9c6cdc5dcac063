/*
 * Maps the engineering change REST routes onto EngineeringChangeService. Each handler reads path,
 * query or body values, rejects a blank ecnId or status with 400 VALIDATION_ERROR, and passes the
 * rest to a single service call. Every service result goes through writeResult. A map carrying an
 * "error" key becomes an HTTP error via mapErrorCodeToStatus; any other result is written as
 * success, or as created when a new change is posted. Paging and filter parameters each accept two
 * spellings, resolved by firstNonBlank.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.EngineeringChangeService;

public class EngineeringChangeController {

    private final EngineeringChangeService engineeringChangeService;

    public EngineeringChangeController(EngineeringChangeService engineeringChangeService) {
        this.engineeringChangeService = engineeringChangeService;
    }

    public void register(Router router) {
        router.get("/api/v1/engineering-changes", this::listEcns);
        router.post("/api/v1/engineering-changes", this::createEcn);
        // The literal execution-logs path is registered before the {ecnId} GET; it lists logs
        // across changes, optionally filtered by an ecnId query parameter.
        router.get("/api/v1/engineering-changes/execution-logs", this::listExecutionLogs);
        router.get("/api/v1/engineering-changes/{ecnId}", this::getEcnDetail);
        router.put("/api/v1/engineering-changes/{ecnId}", this::updateEcn);
        router.delete("/api/v1/engineering-changes/{ecnId}", this::deleteEcn);
        router.put("/api/v1/engineering-changes/{ecnId}/status", this::changeEcnStatus);
        router.post("/api/v1/engineering-changes/{ecnId}/impact-analysis", this::analyzeImpact);
        router.get("/api/v1/engineering-changes/{ecnId}/impacts", this::listImpacts);
        router.post("/api/v1/engineering-changes/{ecnId}/execute", this::executeEcn);
        router.get("/api/v1/engineering-changes/{ecnId}/execution-logs", this::listEcnExecutionLogs);
    }

    private void listEcns(RequestContext ctx) throws Exception {
        // page wins over pageIndex and size over pageSize, and the first non-blank text is chosen
        // before parsing, so ?page=x&pageIndex=2 yields the fallback 0, not 2.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        // keyword is an alias for changeNo, used only when changeNo is blank.
        String changeNo = firstNonBlank(ctx.queryParam("changeNo"), ctx.queryParam("keyword"));
        writeResult(ctx, engineeringChangeService.getEcns(pageIndex, pageSize, status, changeNo), false);
    }

    private void getEcnDetail(RequestContext ctx) throws Exception {
        String ecnId = ctx.pathParam("ecnId");
        if (isBlank(ecnId)) {
            ctx.error(400, "VALIDATION_ERROR", "ecnId is required");
            return;
        }
        writeResult(ctx, engineeringChangeService.getEcnById(ecnId), false);
    }

    private void createEcn(RequestContext ctx) throws Exception {
        // Passes created=true so a successful result is written with ctx.created rather than
        // ctx.success.
        writeResult(ctx, engineeringChangeService.createEcn(ctx.bodyAsMap()), true);
    }

    private void updateEcn(RequestContext ctx) throws Exception {
        String ecnId = ctx.pathParam("ecnId");
        if (isBlank(ecnId)) {
            ctx.error(400, "VALIDATION_ERROR", "ecnId is required");
            return;
        }
        writeResult(ctx, engineeringChangeService.updateEcn(ecnId, ctx.bodyAsMap()), false);
    }

    private void deleteEcn(RequestContext ctx) throws Exception {
        String ecnId = ctx.pathParam("ecnId");
        if (isBlank(ecnId)) {
            ctx.error(400, "VALIDATION_ERROR", "ecnId is required");
            return;
        }
        writeResult(ctx, engineeringChangeService.deleteEcn(ecnId), false);
    }

    private void changeEcnStatus(RequestContext ctx) throws Exception {
        String ecnId = ctx.pathParam("ecnId");
        if (isBlank(ecnId)) {
            ctx.error(400, "VALIDATION_ERROR", "ecnId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // The body value may be any JSON type and is stringified, so a numeric statusId of 3
        // becomes "3"; status takes precedence over statusId.
        String status = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        if (isBlank(status)) {
            ctx.error(400, "VALIDATION_ERROR", "status is required");
            return;
        }
        writeResult(ctx, engineeringChangeService.changeStatus(ecnId, status), false);
    }

    private void analyzeImpact(RequestContext ctx) throws Exception {
        String ecnId = ctx.pathParam("ecnId");
        if (isBlank(ecnId)) {
            ctx.error(400, "VALIDATION_ERROR", "ecnId is required");
            return;
        }
        writeResult(ctx, engineeringChangeService.analyzeImpact(ecnId, ctx.bodyAsMap()), false);
    }

    private void listImpacts(RequestContext ctx) throws Exception {
        String ecnId = ctx.pathParam("ecnId");
        if (isBlank(ecnId)) {
            ctx.error(400, "VALIDATION_ERROR", "ecnId is required");
            return;
        }
        // domainType is optional and is passed through as null when absent.
        writeResult(ctx, engineeringChangeService.getImpactRecords(ecnId, ctx.queryParam("domainType")), false);
    }

    private void executeEcn(RequestContext ctx) throws Exception {
        String ecnId = ctx.pathParam("ecnId");
        if (isBlank(ecnId)) {
            ctx.error(400, "VALIDATION_ERROR", "ecnId is required");
            return;
        }
        writeResult(ctx, engineeringChangeService.executeEcn(ecnId, ctx.bodyAsMap()), false);
    }

    private void listExecutionLogs(RequestContext ctx) throws Exception {
        // Here ecnId is an optional query filter and is not validated, unlike the path form below.
        writeExecutionLogs(ctx, ctx.queryParam("ecnId"));
    }

    private void listEcnExecutionLogs(RequestContext ctx) throws Exception {
        writeExecutionLogs(ctx, ctx.pathParam("ecnId"));
    }

    /**
     * Shared by both log routes; the changeNo, bomId and routingId filters come from the query
     * string unchanged, and paging follows the same rules as listEcns.
     */
    private void writeExecutionLogs(RequestContext ctx, String ecnId) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        writeResult(ctx, engineeringChangeService.getExecutionLogs(
            ecnId,
            ctx.queryParam("changeNo"),
            ctx.queryParam("bomId"),
            ctx.queryParam("routingId"),
            pageIndex,
            pageSize), false);
    }

    /**
     * A null result is not an error and goes to success or created as is; only the presence of an
     * "error" key, whatever its value, selects the error branch, with errorCode and errorMessage
     * read as strings.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    /**
     * Unknown or null codes map to 500: DUPLICATE_ERROR gives 409, but CONFLICT gives 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        return switch (errorCode) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "VALIDATION_ERROR" -> 400;
            case "FORBIDDEN" -> 403;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }

    /**
     * The value is not trimmed, so " 5" is not blank yet fails Integer.parseInt and returns the
     * fallback.
     */
    private static int parseInt(String value, int fallback) {
        if (isBlank(value)) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first non-blank value untrimmed, or null when every value is blank.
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

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
