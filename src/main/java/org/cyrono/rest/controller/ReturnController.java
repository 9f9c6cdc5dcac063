/*
 * Maps REST routes for returns and their line items onto ReturnService, registering the same set
 * twice under two base paths. Each handler checks required path and body values, calls one service
 * method and passes the result map to writeResult. writeResult relays the map through success or
 * created, or turns an error key and errorCode into an HTTP status.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ReturnService;

public class ReturnController {

    private final ReturnService returnService;

    public ReturnController(ReturnService returnService) {
        this.returnService = returnService;
    }

    /**
     * Both the plural and singular base paths get identical handlers, so a request to
     * /api/v1/return/R1 behaves exactly like one to /api/v1/returns/R1.
     */
    public void register(Router router) {
        registerReturnRoutes(router, "/api/v1/returns");
        registerReturnRoutes(router, "/api/v1/return");
    }

    /**
     * Nine routes per base: create, read, update and delete on the return, a status change, and
     * listing, adding and deleting items identified by itemSeqId within the return.
     */
    private void registerReturnRoutes(Router router, String base) {
        router.get(base, this::listReturns);
        router.post(base, this::createReturn);
        router.get(base + "/{returnId}", this::getReturnDetail);
        router.put(base + "/{returnId}", this::updateReturn);
        router.delete(base + "/{returnId}", this::deleteReturn);
        router.put(base + "/{returnId}/status", this::changeReturnStatus);
        router.get(base + "/{returnId}/items", this::listReturnItems);
        router.post(base + "/{returnId}/items", this::addReturnItem);
        router.delete(base + "/{returnId}/items/{itemSeqId}", this::deleteReturnItem);
    }

    private void listReturns(RequestContext ctx) throws Exception {
        // page wins over pageIndex, and size over pageSize, when both are non-blank. A value that
        // fails to parse, such as size=ten, falls back to 20 rather than trying pageSize.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"));
        Map<String, Object> result = returnService.getReturns(pageIndex, pageSize, status, keyword);
        writeResult(ctx, result, false);
    }

    private void getReturnDetail(RequestContext ctx) throws Exception {
        String returnId = ctx.pathParam("returnId");
        if (isBlank(returnId)) {
            ctx.error(400, "VALIDATION_ERROR", "returnId is required");
            return;
        }
        Map<String, Object> result = returnService.getReturnById(returnId);
        writeResult(ctx, result, false);
    }

    private void createReturn(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = returnService.createReturn(body);
        writeResult(ctx, result, true);
    }

    private void updateReturn(RequestContext ctx) throws Exception {
        String returnId = ctx.pathParam("returnId");
        if (isBlank(returnId)) {
            ctx.error(400, "VALIDATION_ERROR", "returnId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = returnService.updateReturn(returnId, body);
        writeResult(ctx, result, false);
    }

    private void deleteReturn(RequestContext ctx) throws Exception {
        String returnId = ctx.pathParam("returnId");
        if (isBlank(returnId)) {
            ctx.error(400, "VALIDATION_ERROR", "returnId is required");
            return;
        }
        Map<String, Object> result = returnService.deleteReturn(returnId);
        writeResult(ctx, result, false);
    }

    private void changeReturnStatus(RequestContext ctx) throws Exception {
        String returnId = ctx.pathParam("returnId");
        if (isBlank(returnId)) {
            ctx.error(400, "VALIDATION_ERROR", "returnId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        // Status may be sent as status or statusId. asString converts non-string JSON values, so
        // statusId 5 becomes "5" and passes the blank check.
        String status = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        if (isBlank(status)) {
            ctx.error(400, "VALIDATION_ERROR", "status is required");
            return;
        }

        Map<String, Object> result = returnService.changeStatus(returnId, status);
        writeResult(ctx, result, false);
    }

    private void listReturnItems(RequestContext ctx) throws Exception {
        String returnId = ctx.pathParam("returnId");
        if (isBlank(returnId)) {
            ctx.error(400, "VALIDATION_ERROR", "returnId is required");
            return;
        }
        Map<String, Object> result = returnService.getReturnItems(returnId);
        writeResult(ctx, result, false);
    }

    private void addReturnItem(RequestContext ctx) throws Exception {
        String returnId = ctx.pathParam("returnId");
        if (isBlank(returnId)) {
            ctx.error(400, "VALIDATION_ERROR", "returnId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = returnService.addReturnItem(returnId, body);
        // Adding an item reports through created, like creating a return.
        writeResult(ctx, result, true);
    }

    private void deleteReturnItem(RequestContext ctx) throws Exception {
        String returnId = ctx.pathParam("returnId");
        String itemSeqId = ctx.pathParam("itemSeqId");
        // returnId is checked before itemSeqId, so a request missing both reports only the
        // returnId error.
        if (isBlank(returnId)) {
            ctx.error(400, "VALIDATION_ERROR", "returnId is required");
            return;
        }
        if (isBlank(itemSeqId)) {
            ctx.error(400, "VALIDATION_ERROR", "itemSeqId is required");
            return;
        }
        Map<String, Object> result = returnService.deleteReturnItem(returnId, itemSeqId);
        writeResult(ctx, result, false);
    }

    /**
     * Only a non-null map with an error key is an error; null and normal maps both reach created
     * or success.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result != null && result.containsKey("error")) {
            // errorCode and errorMessage are cast to String, so the service must store them as
            // strings.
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
     * RESOURCE_NOT_FOUND, VALIDATION_ERROR, FORBIDDEN and DUPLICATE_ERROR map to 404, 400, 403 and
     * 409. Null or any other code maps to 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "VALIDATION_ERROR" -> 400;
            case "FORBIDDEN" -> 403;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }

    /**
     * Input is not trimmed. Blank text returns fallback, and " 5" passes the blank check but then
     * fails to parse, so it also returns fallback.
     */
    private static int parseInt(String value, int fallback) {
        if (isBlank(value)) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Keeps null as null instead of the text "null" that String.valueOf would give, so absent body
     * fields stay blank.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Scans in argument order and returns the first value with non-whitespace content, untrimmed,
     * or null if there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
