/*
 * Maps REST routes for quality inspections onto QualityInspectionService. Each handler reads path,
 * query or body values, checks that required ones are present, calls one service method and hands
 * its result map to writeResult. The service reports failure by returning a map with an error key
 * and an errorCode, which writeResult turns into an HTTP status. Otherwise the map is sent through
 * success, or through created for the create route.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.QualityInspectionService;

public class QualityInspectionController {

    private final QualityInspectionService qualityInspectionService;

    public QualityInspectionController(QualityInspectionService qualityInspectionService) {
        this.qualityInspectionService = qualityInspectionService;
    }

    /**
     * Seven routes share the base path. Submit and status are extra actions on one inspection,
     * beside the plain create, read, update and delete.
     */
    public void register(Router router) {
        router.get("/api/v1/quality-inspections", this::listInspections);
        router.post("/api/v1/quality-inspections", this::createInspection);
        router.get("/api/v1/quality-inspections/{inspectionId}", this::getInspectionDetail);
        router.put("/api/v1/quality-inspections/{inspectionId}", this::updateInspection);
        router.delete("/api/v1/quality-inspections/{inspectionId}", this::deleteInspection);
        router.post("/api/v1/quality-inspections/{inspectionId}/submit", this::submitInspection);
        router.put("/api/v1/quality-inspections/{inspectionId}/status", this::changeInspectionStatus);
    }

    private void listInspections(RequestContext ctx) throws Exception {
        // Either name is accepted, and the first non-blank one wins even if it does not parse:
        // page=abc with pageIndex=2 gives 0, not 2. Values are not trimmed before parsing, so " 5"
        // also falls back.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        // Page size falls back to 20 when both size and pageSize are missing, blank or not
        // numeric. No upper or lower bound is applied here.
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"));
        Map<String, Object> result = qualityInspectionService.listInspections(pageIndex, pageSize, status, keyword);
        writeResult(ctx, result, false);
    }

    private void getInspectionDetail(RequestContext ctx) throws Exception {
        String inspectionId = ctx.pathParam("inspectionId");
        if (isBlank(inspectionId)) {
            ctx.error(400, "VALIDATION_ERROR", "inspectionId is required");
            return;
        }
        Map<String, Object> result = qualityInspectionService.getInspectionById(inspectionId);
        writeResult(ctx, result, false);
    }

    private void createInspection(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = qualityInspectionService.createInspection(body);
        writeResult(ctx, result, true);
    }

    private void updateInspection(RequestContext ctx) throws Exception {
        String inspectionId = ctx.pathParam("inspectionId");
        if (isBlank(inspectionId)) {
            ctx.error(400, "VALIDATION_ERROR", "inspectionId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = qualityInspectionService.updateInspection(inspectionId, body);
        writeResult(ctx, result, false);
    }

    private void deleteInspection(RequestContext ctx) throws Exception {
        String inspectionId = ctx.pathParam("inspectionId");
        if (isBlank(inspectionId)) {
            ctx.error(400, "VALIDATION_ERROR", "inspectionId is required");
            return;
        }
        Map<String, Object> result = qualityInspectionService.deleteInspection(inspectionId);
        writeResult(ctx, result, false);
    }

    private void submitInspection(RequestContext ctx) throws Exception {
        String inspectionId = ctx.pathParam("inspectionId");
        if (isBlank(inspectionId)) {
            ctx.error(400, "VALIDATION_ERROR", "inspectionId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = qualityInspectionService.submitInspection(inspectionId, body);
        writeResult(ctx, result, false);
    }

    private void changeInspectionStatus(RequestContext ctx) throws Exception {
        String inspectionId = ctx.pathParam("inspectionId");
        if (isBlank(inspectionId)) {
            ctx.error(400, "VALIDATION_ERROR", "inspectionId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        // Status may arrive as status or statusId, in any JSON type. asString turns a number such
        // as 3 into "3" before the blank check.
        String status = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        if (isBlank(status)) {
            ctx.error(400, "VALIDATION_ERROR", "status is required");
            return;
        }

        Map<String, Object> result = qualityInspectionService.changeStatus(inspectionId, status);
        writeResult(ctx, result, false);
    }

    /**
     * A non-null map with an error key becomes an error response. Anything else, including null,
     * goes to created or success.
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
     * Four known codes map to 404, 400, 403 and 409. A null or unknown code, such as
     * CAPABILITY_DENIED, maps to 500.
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
     * Returns fallback for null, blank or unparseable text, so bad paging input never produces a
     * 400.
     */
    private static int parseInt(String value, int fallback) {
        if (isBlank(value)) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first argument that is not null or whitespace, unchanged and untrimmed, or null
     * when there is none.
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

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
