/*
 * Exposes the tool and fixture API: fixture create, update, delete and status changes, borrow and
 * return, calibration plans and alerts, repairs, barcode tracking and analytics. Each handler
 * delegates to ToolFixtureService. Handlers check required path ids and, for status changes, a
 * statusId from the body, and answer 400 VALIDATION_ERROR themselves before the service is called.
 * Every service map passes through writeResult, which turns error maps into statuses via
 * mapErrorCodeToStatus and otherwise sends a creation or plain success response. List handlers
 * share one paging convention with alias parameters and defaults of 0 and 20.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ToolFixtureService;

public class ToolFixtureController {
    private final ToolFixtureService toolFixtureService;

    public ToolFixtureController(ToolFixtureService toolFixtureService) {
        this.toolFixtureService = toolFixtureService;
    }

    public void register(Router router) {
        router.get("/api/v1/tool-fixtures", this::listFixtures);
        router.post("/api/v1/tool-fixtures", this::createFixture);
        router.delete("/api/v1/tool-fixtures/{fixtureId}", this::deleteFixture);
        router.put("/api/v1/tool-fixtures/{fixtureId}", this::updateFixture);
        router.put("/api/v1/tool-fixtures/{fixtureId}/status", this::changeFixtureStatus);

        router.get("/api/v1/tool-fixtures/borrows", this::listBorrows);
        // The borrow is created under a fixture path, but it is returned through its own borrowId
        // path, not the fixture's.
        router.post("/api/v1/tool-fixtures/{fixtureId}/borrows", this::borrowFixture);
        router.put("/api/v1/tool-fixtures/borrows/{borrowId}/return", this::returnBorrow);

        router.get("/api/v1/tool-fixtures/calibrations", this::listCalibrations);
        router.post("/api/v1/tool-fixtures/calibrations", this::createCalibration);
        router.put("/api/v1/tool-fixtures/calibrations/{planId}/complete", this::completeCalibration);
        router.get("/api/v1/tool-fixtures/calibration-alerts", this::getCalibrationAlerts);

        router.get("/api/v1/tool-fixtures/repairs", this::listRepairs);
        router.post("/api/v1/tool-fixtures/repairs", this::createRepair);
        router.put("/api/v1/tool-fixtures/repairs/{repairId}/status", this::changeRepairStatus);

        router.get("/api/v1/tool-fixtures/barcode/{barcode2d}", this::trackByBarcode);

        router.get("/api/v1/tool-fixtures/analytics", this::getAnalytics);
        // The {fixtureId} detail GET is registered after every literal GET path under
        // /api/v1/tool-fixtures. If the router matches in registration order, moving it earlier
        // would send requests like /analytics to getFixtureDetail with fixtureId "analytics".
        router.get("/api/v1/tool-fixtures/{fixtureId}", this::getFixtureDetail);
    }

    private void listFixtures(RequestContext ctx) throws Exception {
        // pageIndex wins over page and pageSize over size. A chosen but non-numeric value does not
        // fall through to the alias; e.g. pageIndex=x&page=2 yields 0.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        // asString trims and turns blank into null, so an empty ?statusId= reaches the service as
        // null rather than "".
        String statusId = asString(ctx.queryParam("statusId"));
        // keyword takes precedence over q, and the chosen value is passed untrimmed.
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("q"));
        String deptPartyId = asString(ctx.queryParam("deptPartyId"));
        writeResult(ctx, toolFixtureService.listFixtures(pageIndex, pageSize, statusId, keyword, deptPartyId), false);
    }

    private void getFixtureDetail(RequestContext ctx) throws Exception {
        String fixtureId = asString(ctx.pathParam("fixtureId"));
        // A blank or whitespace-only path id is rejected here with 400 before the service is
        // called; the same check repeats in every id-based handler.
        if (isBlank(fixtureId)) {
            ctx.error(400, "VALIDATION_ERROR", "fixtureId is required");
            return;
        }
        writeResult(ctx, toolFixtureService.getFixtureDetail(fixtureId), false);
    }

    private void createFixture(RequestContext ctx) throws Exception {
        // The body map goes to the service without checks here; on success the reply uses the
        // creation response instead of plain success.
        writeResult(ctx, toolFixtureService.createFixture(ctx.bodyAsMap()), true);
    }

    private void deleteFixture(RequestContext ctx) throws Exception {
        String fixtureId = asString(ctx.pathParam("fixtureId"));
        if (isBlank(fixtureId)) {
            ctx.error(400, "VALIDATION_ERROR", "fixtureId is required");
            return;
        }
        writeResult(ctx, toolFixtureService.deleteFixture(fixtureId), false);
    }

    private void updateFixture(RequestContext ctx) throws Exception {
        String fixtureId = asString(ctx.pathParam("fixtureId"));
        if (isBlank(fixtureId)) {
            ctx.error(400, "VALIDATION_ERROR", "fixtureId is required");
            return;
        }
        writeResult(ctx, toolFixtureService.updateFixture(fixtureId, ctx.bodyAsMap()), false);
    }

    private void changeFixtureStatus(RequestContext ctx) throws Exception {
        String fixtureId = asString(ctx.pathParam("fixtureId"));
        if (isBlank(fixtureId)) {
            ctx.error(400, "VALIDATION_ERROR", "fixtureId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // Body statusId is preferred over status, and both are trimmed; e.g. {"status":" A "}
        // yields "A". A null body or both fields blank ends in 400.
        String statusId = body == null ? null : firstNonBlank(asString(body.get("statusId")), asString(body.get("status")));
        if (isBlank(statusId)) {
            ctx.error(400, "VALIDATION_ERROR", "statusId is required");
            return;
        }
        writeResult(ctx, toolFixtureService.changeFixtureStatus(fixtureId, statusId), false);
    }

    private void listBorrows(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String fixtureId = asString(ctx.queryParam("fixtureId"));
        String statusId = asString(ctx.queryParam("statusId"));
        writeResult(ctx, toolFixtureService.listBorrows(pageIndex, pageSize, fixtureId, statusId), false);
    }

    private void borrowFixture(RequestContext ctx) throws Exception {
        String fixtureId = asString(ctx.pathParam("fixtureId"));
        if (isBlank(fixtureId)) {
            ctx.error(400, "VALIDATION_ERROR", "fixtureId is required");
            return;
        }
        // Borrowing counts as a creation, so a successful borrow is answered with the creation
        // response.
        writeResult(ctx, toolFixtureService.borrow(fixtureId, ctx.bodyAsMap()), true);
    }

    private void returnBorrow(RequestContext ctx) throws Exception {
        String borrowId = asString(ctx.pathParam("borrowId"));
        if (isBlank(borrowId)) {
            ctx.error(400, "VALIDATION_ERROR", "borrowId is required");
            return;
        }
        // The body is passed as-is and may be null; any validation of return details happens in
        // the service.
        writeResult(ctx, toolFixtureService.returnBorrow(borrowId, ctx.bodyAsMap()), false);
    }

    private void listCalibrations(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String fixtureId = asString(ctx.queryParam("fixtureId"));
        String statusId = asString(ctx.queryParam("statusId"));
        writeResult(ctx, toolFixtureService.listCalibrations(pageIndex, pageSize, fixtureId, statusId), false);
    }

    private void createCalibration(RequestContext ctx) throws Exception {
        writeResult(ctx, toolFixtureService.createCalibration(ctx.bodyAsMap()), true);
    }

    private void completeCalibration(RequestContext ctx) throws Exception {
        String planId = asString(ctx.pathParam("planId"));
        if (isBlank(planId)) {
            ctx.error(400, "VALIDATION_ERROR", "planId is required");
            return;
        }
        writeResult(ctx, toolFixtureService.completeCalibration(planId, ctx.bodyAsMap()), false);
    }

    private void getCalibrationAlerts(RequestContext ctx) throws Exception {
        // alertDays defaults to 7 when missing or non-numeric; zero or negative values are passed
        // through unchanged.
        int alertDays = parseInt(ctx.queryParam("alertDays"), 7);
        writeResult(ctx, toolFixtureService.getCalibrationAlerts(alertDays), false);
    }

    private void listRepairs(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String fixtureId = asString(ctx.queryParam("fixtureId"));
        String statusId = asString(ctx.queryParam("statusId"));
        writeResult(ctx, toolFixtureService.listRepairs(pageIndex, pageSize, fixtureId, statusId), false);
    }

    private void createRepair(RequestContext ctx) throws Exception {
        writeResult(ctx, toolFixtureService.createRepair(ctx.bodyAsMap()), true);
    }

    private void changeRepairStatus(RequestContext ctx) throws Exception {
        String repairId = asString(ctx.pathParam("repairId"));
        if (isBlank(repairId)) {
            ctx.error(400, "VALIDATION_ERROR", "repairId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // Same statusId/status body rule as changeFixtureStatus, applied to repairs.
        String statusId = body == null ? null : firstNonBlank(asString(body.get("statusId")), asString(body.get("status")));
        if (isBlank(statusId)) {
            ctx.error(400, "VALIDATION_ERROR", "statusId is required");
            return;
        }
        writeResult(ctx, toolFixtureService.changeRepairStatus(repairId, statusId), false);
    }

    private void trackByBarcode(RequestContext ctx) throws Exception {
        String barcode2d = asString(ctx.pathParam("barcode2d"));
        if (isBlank(barcode2d)) {
            ctx.error(400, "VALIDATION_ERROR", "barcode2d is required");
            return;
        }
        // Optional; a blank operatorPartyId is sent to the service as null.
        String operatorPartyId = asString(ctx.queryParam("operatorPartyId"));
        writeResult(ctx, toolFixtureService.trackByBarcode(barcode2d, operatorPartyId), false);
    }

    private void getAnalytics(RequestContext ctx) throws Exception {
        writeResult(ctx, toolFixtureService.getAnalytics(), false);
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        // Failure is signalled by the presence of the "error" key regardless of its value;
        // errorCode and errorMessage are cast to String.
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        // true is passed only by createFixture, borrowFixture, createCalibration and createRepair;
        // all other handlers pass false.
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        // Besides 404 and 400, this controller maps FORBIDDEN to 403 and DUPLICATE_ERROR to 409;
        // other codes give 500.
        return switch (errorCode) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "VALIDATION_ERROR" -> 400;
            case "FORBIDDEN" -> 403;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }

    /**
     * Does not trim, so " 5" fails Integer.parseInt and returns defaultValue, as does any blank or
     * non-numeric input.
     */
    private static int parseInt(String raw, int defaultValue) {
        if (isBlank(raw)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns the first non-blank argument in order, untrimmed, or null when every argument is
     * blank.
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

    /**
     * Converts any value with String.valueOf, trims it, and returns null for empty text, so path
     * and query ids reach the service trimmed.
     */
    private static String asString(Object raw) {
        if (raw == null) {
            return null;
        }
        String text = String.valueOf(raw).trim();
        return text.isEmpty() ? null : text;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
