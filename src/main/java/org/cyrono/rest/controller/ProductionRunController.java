/*
 * Maps production-run REST paths to private handlers. Each handler pulls path, query and body
 * values from the RequestContext, calls one ProductionRunService method, and passes the returned
 * map to writeResult. A result holding an "error" key becomes an error response, with its HTTP
 * status from mapErrorCodeToStatus. Any other result goes to ctx.created or ctx.success, depending
 * on the flag the handler passes. Most query filters accept two parameter names, and firstNonBlank
 * makes the first name win. Paging falls back to 0 and 20 when a value is absent or not an
 * integer.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ProductionRunService;

/**
 * 生产执行控制器。
 */
public class ProductionRunController {

    /**
     * Service that every handler delegates to; it is set once in the constructor and is the
     * controller's only state.
     */
    private final ProductionRunService productionRunService;

    public ProductionRunController(ProductionRunService productionRunService) {
        this.productionRunService = productionRunService;
    }

    /**
     * The literal status-profiles paths come before the {runId} paths, because a GET of
     * /api/v1/production-runs/status-profiles also fits the /{runId} pattern; keep this in mind
     * when reordering.
     */
    public void register(Router router) {
        router.get("/api/v1/production-runs", this::listProductionRuns);
        router.post("/api/v1/production-runs", this::createProductionRun);
        router.get("/api/v1/production-runs/status-profiles", this::listStatusProfiles);
        // PUT and POST both reach upsertStatusProfile, so clients may use either verb for the same
        // insert-or-update.
        router.put("/api/v1/production-runs/status-profiles/{profileCode}", this::upsertStatusProfile);
        router.post("/api/v1/production-runs/status-profiles/{profileCode}", this::upsertStatusProfile);
        router.get("/api/v1/production-runs/status-profiles/{profileCode}", this::getStatusProfile);
        // The activate action is likewise exposed under both POST and PUT.
        router.post("/api/v1/production-runs/status-profiles/{profileCode}/activate", this::activateStatusProfile);
        router.put("/api/v1/production-runs/status-profiles/{profileCode}/activate", this::activateStatusProfile);

        router.get("/api/v1/production-runs/{runId}", this::getProductionRun);
        router.put("/api/v1/production-runs/{runId}", this::updateProductionRun);
        router.put("/api/v1/production-runs/{runId}/status", this::updateStatus);
        router.get("/api/v1/production-runs/{runId}/status-options", this::getStatusOptions);
        router.post("/api/v1/production-runs/{runId}/release", this::releaseProductionRun);
        router.post("/api/v1/production-runs/{runId}/freeze", this::freezeProductionRun);
        router.post("/api/v1/production-runs/{runId}/close", this::closeProductionRun);
        router.get("/api/v1/production-runs/{runId}/material-availability", this::checkMaterialAvailability);

        router.get("/api/v1/production-runs/{runId}/reports", this::listReports);
        router.post("/api/v1/production-runs/{runId}/reports/operation", this::reportOperation);
        router.post("/api/v1/production-runs/{runId}/reports/completion", this::reportCompletion);

        router.get("/api/v1/production-runs/{runId}/reservations", this::listReservations);
        router.post("/api/v1/production-runs/{runId}/reservations", this::reserveInventory);
        router.post("/api/v1/production-runs/{runId}/reservations/{reservationId}/release", this::releaseReservation);

        router.get("/api/v1/production-runs/{runId}/materials", this::listMaterials);
        router.post("/api/v1/production-runs/{runId}/materials/issue", this::issueMaterial);
        // A return can name the issue transaction in the path, as here, or in the body through the
        // material-transactions/return route below; both end in returnIssuedMaterial.
        router.post("/api/v1/production-runs/{runId}/materials/{txnId}/return", this::returnMaterial);
        // This path reuses listMaterials, so it takes the same paging and txnType/type filters as
        // /materials.
        router.get("/api/v1/production-runs/{runId}/material-transactions", this::listMaterials);
        router.post("/api/v1/production-runs/{runId}/material-transactions/return", this::returnMaterialByBody);

        router.get("/api/v1/production-runs/{runId}/goods-receipts", this::listGoodsReceipts);
        router.post("/api/v1/production-runs/{runId}/goods-receipts", this::receiveGoodsReceipt);

        router.get("/api/v1/production-runs/{runId}/production-mode", this::getProductionMode);
        router.put("/api/v1/production-runs/{runId}/production-mode", this::updateProductionMode);
        router.get("/api/v1/production-runs/{runId}/repair-lifecycle", this::getRepairLifecycle);
        router.post("/api/v1/production-runs/{runId}/repair-lifecycle/advance", this::advanceRepairLifecycle);
    }

    private void listProductionRuns(RequestContext ctx) throws Exception {
        // "page" takes priority over "pageIndex" even when it is not numeric:
        // ?page=abc&pageIndex=3 picks "abc", parseInt fails, and the index becomes 0 rather than
        // 3.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        // The size is not range-checked here, so a value such as -5 or 100000 reaches the service
        // unchanged.
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // Null when both status parameters are missing or blank, which the service receives as "no
        // status filter".
        String statusId = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String productId = ctx.queryParam("productId");
        writeResult(ctx, productionRunService.listProductionRuns(pageIndex, pageSize, statusId, productId), false);
    }

    private void createProductionRun(RequestContext ctx) throws Exception {
        // Creation responses go through ctx.created, while reads and updates use ctx.success.
        writeResult(ctx, productionRunService.createProductionRun(ctx.bodyAsMap()), true);
    }

    private void getProductionRun(RequestContext ctx) throws Exception {
        String runId = ctx.pathParam("runId");
        // A blank id such as "  " is rejected with 400 before the service is called.
        if (isBlank(runId)) {
            ctx.error(400, "VALIDATION_ERROR", "runId is required");
            return;
        }
        writeResult(ctx, productionRunService.getProductionRunById(runId), false);
    }

    private void updateProductionRun(RequestContext ctx) throws Exception {
        String runId = ctx.pathParam("runId");
        if (isBlank(runId)) {
            ctx.error(400, "VALIDATION_ERROR", "runId is required");
            return;
        }
        writeResult(ctx, productionRunService.updateProductionRun(runId, ctx.bodyAsMap()), false);
    }

    private void updateStatus(RequestContext ctx) throws Exception {
        String runId = ctx.pathParam("runId");
        if (isBlank(runId)) {
            ctx.error(400, "VALIDATION_ERROR", "runId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // Body values are stringified, so a numeric statusId of 5 becomes "5". When both keys are
        // absent, null is passed to the service.
        String status = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        writeResult(ctx, productionRunService.updateStatus(runId, status), false);
    }

    private void getStatusOptions(RequestContext ctx) throws Exception {
        String runId = ctx.pathParam("runId");
        if (isBlank(runId)) {
            ctx.error(400, "VALIDATION_ERROR", "runId is required");
            return;
        }
        writeResult(ctx, productionRunService.getRunStatusOptions(runId), false);
    }

    private void releaseProductionRun(RequestContext ctx) throws Exception {
        // Unlike the handlers above, release, freeze and close do no blank check; the service's
        // error map decides the response for a bad runId.
        writeResult(ctx, productionRunService.releaseProductionRun(ctx.pathParam("runId")), false);
    }

    private void freezeProductionRun(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.freezeProductionRun(ctx.pathParam("runId")), false);
    }

    private void closeProductionRun(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.closeProductionRun(ctx.pathParam("runId")), false);
    }

    private void checkMaterialAvailability(RequestContext ctx) throws Exception {
        String runId = ctx.pathParam("runId");
        // Null when neither mode name is supplied; the service then chooses its own behaviour.
        String mode = firstNonBlank(ctx.queryParam("mode"), ctx.queryParam("availabilityMode"));
        writeResult(ctx, productionRunService.checkMaterialAvailability(runId, mode), false);
    }

    private void listReports(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // The report filter accepts "reportLevel" first, then "level".
        writeResult(ctx, productionRunService.listProductionReports(
                ctx.pathParam("runId"),
                pageIndex,
                pageSize,
                firstNonBlank(ctx.queryParam("reportLevel"), ctx.queryParam("level"))), false);
    }

    private void reportOperation(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.reportOperationProgress(ctx.pathParam("runId"), ctx.bodyAsMap()), true);
    }

    private void reportCompletion(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.reportOrderCompletion(ctx.pathParam("runId"), ctx.bodyAsMap()), true);
    }

    private void listReservations(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // Reservations are filtered by "status" first, falling back to "statusId".
        writeResult(ctx, productionRunService.listInventoryReservations(
                ctx.pathParam("runId"),
                pageIndex,
                pageSize,
                firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"))), false);
    }

    private void reserveInventory(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.reserveInventory(ctx.pathParam("runId"), ctx.bodyAsMap()), true);
    }

    private void releaseReservation(RequestContext ctx) throws Exception {
        // Releasing a reservation answers through success rather than created, because it changes
        // an existing record.
        writeResult(ctx, productionRunService.releaseInventoryReservation(
                ctx.pathParam("runId"),
                ctx.pathParam("reservationId"),
                ctx.bodyAsMap()), false);
    }

    private void listMaterials(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // The transaction type filter reads "txnType" first, then "type".
        writeResult(ctx, productionRunService.listMaterialTransactions(
                ctx.pathParam("runId"),
                pageIndex,
                pageSize,
                firstNonBlank(ctx.queryParam("txnType"), ctx.queryParam("type"))), false);
    }

    private void issueMaterial(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.issueMaterial(ctx.pathParam("runId"), ctx.bodyAsMap()), true);
    }

    private void returnMaterial(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.returnIssuedMaterial(
                ctx.pathParam("runId"),
                ctx.pathParam("txnId"),
                ctx.bodyAsMap()), false);
    }

    private void returnMaterialByBody(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // The transaction id comes from "txnId" or else "sourceTxnId". The whole body is still
        // forwarded, so the service sees the same keys again.
        String txnId = firstNonBlank(asString(body.get("txnId")), asString(body.get("sourceTxnId")));
        writeResult(ctx, productionRunService.returnIssuedMaterial(ctx.pathParam("runId"), txnId, body), false);
    }

    private void listGoodsReceipts(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // Receipt type has a single parameter name, with no alias.
        writeResult(ctx, productionRunService.listGoodsReceipts(
                ctx.pathParam("runId"),
                pageIndex,
                pageSize,
                ctx.queryParam("receiptType")), false);
    }

    private void receiveGoodsReceipt(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.receiveGoodsReceipt(ctx.pathParam("runId"), ctx.bodyAsMap()), true);
    }

    private void getProductionMode(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.getProductionMode(ctx.pathParam("runId")), false);
    }

    private void updateProductionMode(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.updateProductionMode(ctx.pathParam("runId"), ctx.bodyAsMap()), false);
    }

    private void getRepairLifecycle(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.getRepairLifecycle(ctx.pathParam("runId")), false);
    }

    private void advanceRepairLifecycle(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.advanceRepairLifecycle(ctx.pathParam("runId"), ctx.bodyAsMap()), false);
    }

    private void listStatusProfiles(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.listStatusProfiles(), false);
    }

    private void upsertStatusProfile(RequestContext ctx) throws Exception {
        // Upserts answer through success, whether the service inserted or updated.
        writeResult(ctx, productionRunService.upsertStatusProfile(ctx.pathParam("profileCode"), ctx.bodyAsMap()), false);
    }

    private void getStatusProfile(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.getStatusProfile(ctx.pathParam("profileCode")), false);
    }

    private void activateStatusProfile(RequestContext ctx) throws Exception {
        writeResult(ctx, productionRunService.activateStatusProfile(ctx.pathParam("profileCode")), false);
    }

    /**
     * A null result skips the error check and is handed to created or success as is. The
     * "errorCode" and "errorMessage" entries must hold strings for the casts to succeed.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created)
            throws Exception {
        // Only the presence of the "error" key counts, not its value.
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
     * Translates service error codes to HTTP statuses. For example, "DUPLICATE_ERROR" gives 409,
     * while null or any unlisted code gives 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        switch (errorCode) {
            case "VALIDATION_ERROR":
                return 400;
            case "RESOURCE_NOT_FOUND":
                return 404;
            case "DUPLICATE_ERROR":
                return 409;
            case "FORBIDDEN":
                return 403;
            default:
                return 500;
        }
    }

    /**
     * Integer.parseInt does not trim, so " 12" fails and yields the fallback. Overflowing input
     * such as "99999999999" also yields the fallback.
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

    /**
     * Converts with String.valueOf and keeps surrounding spaces. Only null maps to null.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first value that is non-blank once trimmed, but returns it untrimmed: (" ", " a
     * ") gives " a ". Returns null when every value is blank.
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
     * Whitespace-only strings count as blank because the check trims first.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
