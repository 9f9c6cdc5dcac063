/*
 * Exposes facility listing, type lookup, detail, asset paging, create, update, delete and status
 * change over HTTP, and mounts the same eight handlers under two base paths. Each handler reads
 * its path, query or body values, accepting alias names through firstNonBlank, and rejects a blank
 * facility id with 400 before delegating to FacilityService. The service returns maps. writeResult
 * turns a map that carries an "error" key into an HTTP error status derived from its errorCode,
 * and otherwise sends the map as a success or created response.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.FacilityService;

/**
 * REST controller for facility management (仓库管理).
 * Routes mounted at both /api/v1/facility and /api/v1/facilities.
 */
public class FacilityController {

    /**
     * Does all business work; the controller only parses requests and translates the result maps
     * this service returns.
     */
    private final FacilityService facilityService;

    public FacilityController(FacilityService facilityService) {
        this.facilityService = facilityService;
    }

    /**
     * Both base paths get identical routes, so /api/v1/facility/42 and /api/v1/facilities/42 reach
     * the same handler.
     */
    public void register(Router router) {
        registerFacilityRoutes(router, "/api/v1/facility");
        registerFacilityRoutes(router, "/api/v1/facilities");
    }

    private void registerFacilityRoutes(Router router, String base) {
        router.get(base, this::listFacilities);
        router.post(base, this::createFacility);
        router.get(base + "/types", this::listFacilityTypes);
        router.get(base + "/{facilityId}", this::getFacilityDetail);
        router.get(base + "/{facilityId}/assets", this::listFacilityAssets);
        router.put(base + "/{facilityId}", this::updateFacility);
        router.delete(base + "/{facilityId}", this::deleteFacility);
        router.put(base + "/{facilityId}/status", this::changeFacilityStatus);
    }

    // =========== Facility Handlers ===========

    private void listFacilities(RequestContext ctx) throws Exception {
        // The first non-blank alias wins: "?page=2&pageIndex=5" yields 2, and "?page=abc" falls
        // back to 0 because parseInt swallows the format error.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // Each filter stays null when neither alias has a non-blank value, and the null is passed
        // on to the service unchanged.
        String facilityTypeEnumId = firstNonBlank(ctx.queryParam("facilityTypeEnumId"), ctx.queryParam("type"));
        String statusId = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"));
        writeResult(ctx, facilityService.listFacilities(pageIndex, pageSize, facilityTypeEnumId, statusId, keyword), false);
    }

    private void listFacilityTypes(RequestContext ctx) throws Exception {
        writeResult(ctx, facilityService.listFacilityTypes(), false);
    }

    private void getFacilityDetail(RequestContext ctx) throws Exception {
        String facilityId = ctx.pathParam("facilityId");
        if (isBlank(facilityId)) {
            ctx.error(400, "VALIDATION_ERROR", "facilityId is required");
            return;
        }
        writeResult(ctx, facilityService.getFacilityById(facilityId), false);
    }

    private void listFacilityAssets(RequestContext ctx) throws Exception {
        String facilityId = ctx.pathParam("facilityId");
        if (isBlank(facilityId)) {
            ctx.error(400, "VALIDATION_ERROR", "facilityId is required");
            return;
        }
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        writeResult(ctx, facilityService.getFacilityAssets(facilityId, pageIndex, pageSize), false);
    }

    private void createFacility(RequestContext ctx) throws Exception {
        writeResult(ctx, facilityService.createFacility(ctx.bodyAsMap()), true);
    }

    private void updateFacility(RequestContext ctx) throws Exception {
        String facilityId = ctx.pathParam("facilityId");
        if (isBlank(facilityId)) {
            ctx.error(400, "VALIDATION_ERROR", "facilityId is required");
            return;
        }
        writeResult(ctx, facilityService.updateFacility(facilityId, ctx.bodyAsMap()), false);
    }

    private void deleteFacility(RequestContext ctx) throws Exception {
        String facilityId = ctx.pathParam("facilityId");
        if (isBlank(facilityId)) {
            ctx.error(400, "VALIDATION_ERROR", "facilityId is required");
            return;
        }
        writeResult(ctx, facilityService.deleteFacility(facilityId), false);
    }

    private void changeFacilityStatus(RequestContext ctx) throws Exception {
        String facilityId = ctx.pathParam("facilityId");
        if (isBlank(facilityId)) {
            ctx.error(400, "VALIDATION_ERROR", "facilityId is required");
            return;
        }
        // Accepts either "status" or "statusId" in the body; asString lets a non-string value such
        // as the number 3 arrive as "3".
        Map<String, Object> body = ctx.bodyAsMap();
        String status = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        if (isBlank(status)) {
            ctx.error(400, "VALIDATION_ERROR", "status is required");
            return;
        }
        writeResult(ctx, facilityService.changeStatus(facilityId, status), false);
    }

    // =========== Helpers ===========

    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        // An error map is recognised by the presence of the "error" key alone; errorCode and
        // errorMessage are read from the same map to build the response.
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        // Only createFacility passes true, so only creation answers through ctx.created instead of
        // ctx.success.
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    /**
     * Any unlisted or missing code becomes 500; for example "DUPLICATE_ERROR" gives 409 and
     * "TIMEOUT" gives 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "DUPLICATE_ERROR" -> 409;
            case "FORBIDDEN" -> 403;
            default -> 500;
        };
    }

    /**
     * Blank or unparsable input returns the fallback; numeric text, including negatives such as
     * "-1", is returned as parsed.
     */
    private static int parseInt(String value, int fallback) {
        if (isBlank(value)) return fallback;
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
     * Scans left to right and returns null when every value is null or whitespace-only, so callers
     * treat "   " like an absent parameter.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    /**
     * Trimming makes whitespace-only strings count as blank, which both the id checks and the
     * alias fallback rely on.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
