/*
 * Exposes the procurement HTTP API by binding sourcing, receipt-QC, reconciliation and
 * purchase-order routes on a Router to private handlers. Each handler reads path, query or body
 * values from the RequestContext, rejects blank required ids with a 400 before any service call,
 * and then delegates to ProcurementService. Every service reply is a map that goes through
 * writeResult. A map carrying an "error" key becomes an error response whose HTTP status comes
 * from its errorCode. Any other map becomes a success or created response.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ProcurementService;

public class ProcurementController {

    /**
     * The only collaborator; every handler passes its returned map unchanged to writeResult.
     */
    private final ProcurementService procurementService;

    public ProcurementController(ProcurementService procurementService) {
        this.procurementService = procurementService;
    }

    /**
     * Sourcing, QC and reconciliation routes exist only under the singular prefix. Order routes
     * are registered under both "/api/v1/procurement" and "/api/v1/procurements", so either
     * spelling reaches the same handlers.
     */
    public void register(Router router) {
        router.get("/api/v1/procurement/sourcing/policies", this::listSourcingPolicies);
        router.post("/api/v1/procurement/sourcing/policies", this::upsertSourcingPolicy);
        router.post("/api/v1/procurement/sourcing/allocate", this::allocateSourcing);
        router.get("/api/v1/procurement/sourcing/alerts", this::listSourcingAlerts);

        router.get("/api/v1/procurement/receipts/qc", this::listReceiptQc);
        router.post("/api/v1/procurement/receipts/qc", this::createReceiptQc);

        router.get("/api/v1/procurement/reconciliation", this::listReconciliations);
        router.post("/api/v1/procurement/reconciliation/run", this::runReconciliation);

        registerOrderRoutes(router, "/api/v1/procurement");
        registerOrderRoutes(router, "/api/v1/procurements");
    }

    /**
     * Registers ten order routes under the given base. GET on "{orderId}/item" reuses
     * getPurchaseOrder, so items are read through the whole order rather than through an
     * item-specific call.
     */
    private void registerOrderRoutes(Router router, String base) {
        router.get(base, this::listPurchaseOrders);
        router.post(base, this::createPurchaseOrder);

        router.get(base + "/{orderId}", this::getPurchaseOrder);
        router.put(base + "/{orderId}", this::updatePurchaseOrder);
        router.delete(base + "/{orderId}", this::deletePurchaseOrder);

        router.put(base + "/{orderId}/status", this::changePurchaseOrderStatus);

        router.get(base + "/{orderId}/item", this::getPurchaseOrder);
        router.post(base + "/{orderId}/item", this::addPurchaseOrderItem);
        router.put(base + "/{orderId}/item/{itemSeqId}", this::updatePurchaseOrderItem);
        router.delete(base + "/{orderId}/item/{itemSeqId}", this::deletePurchaseOrderItem);
    }

    private void listSourcingPolicies(RequestContext ctx) throws Exception {
        // The productId query value is passed to the service without any blank check.
        Map<String, Object> result = procurementService.listSourcingPolicies(ctx.queryParam("productId"));
        writeResult(ctx, result, false);
    }

    private void upsertSourcingPolicy(RequestContext ctx) throws Exception {
        Map<String, Object> result = procurementService.upsertSourcingPolicy(ctx.bodyAsMap());
        // The upsert always answers through the created path, whether the service inserted a
        // policy or updated one.
        writeResult(ctx, result, true);
    }

    private void allocateSourcing(RequestContext ctx) throws Exception {
        Map<String, Object> result = procurementService.allocateSourcing(ctx.bodyAsMap());
        // Allocation is a POST but is not treated as a creation, so it answers through the plain
        // success path.
        writeResult(ctx, result, false);
    }

    private void listSourcingAlerts(RequestContext ctx) throws Exception {
        // The supplier filter prefers "supplierPartyId" over "supplierId". When both are blank,
        // the service receives null.
        Map<String, Object> result = procurementService.listSourcingAlerts(
                ctx.queryParam("productId"),
                firstNonBlank(ctx.queryParam("supplierPartyId"), ctx.queryParam("supplierId"))
        );
        writeResult(ctx, result, false);
    }

    private void listReceiptQc(RequestContext ctx) throws Exception {
        Map<String, Object> result = procurementService.listReceiptQc(ctx.queryParam("orderId"));
        writeResult(ctx, result, false);
    }

    private void createReceiptQc(RequestContext ctx) throws Exception {
        Map<String, Object> result = procurementService.createReceiptQc(ctx.bodyAsMap());
        writeResult(ctx, result, true);
    }

    private void listReconciliations(RequestContext ctx) throws Exception {
        Map<String, Object> result = procurementService.listSupplierReconciliations(
                firstNonBlank(ctx.queryParam("supplierPartyId"), ctx.queryParam("supplierId"))
        );
        writeResult(ctx, result, false);
    }

    private void runReconciliation(RequestContext ctx) throws Exception {
        // Running a reconciliation answers through the plain success path, not the created one.
        Map<String, Object> result = procurementService.runSupplierReconciliation(ctx.bodyAsMap());
        writeResult(ctx, result, false);
    }

    private void listPurchaseOrders(RequestContext ctx) throws Exception {
        // "page" and "size" take precedence over "pageIndex" and "pageSize". Defaults are 0 and
        // 20. Unparsable text falls back, so page=abc gives 0. Negative numbers pass through
        // unchanged.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String statusId = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        // Here "supplierId" wins over "supplierPartyId", the reverse of the alerts and
        // reconciliation handlers.
        String supplierId = firstNonBlank(ctx.queryParam("supplierId"), ctx.queryParam("supplierPartyId"));
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"));

        Map<String, Object> result = procurementService.listPurchaseOrders(pageIndex, pageSize, statusId, supplierId, keyword);
        writeResult(ctx, result, false);
    }

    private void getPurchaseOrder(RequestContext ctx) throws Exception {
        String orderId = ctx.pathParam("orderId");
        // A blank id stops the handler with a 400 before the service is called. The other order
        // handlers repeat this guard.
        if (isBlank(orderId)) {
            ctx.error(400, "VALIDATION_ERROR", "orderId is required");
            return;
        }
        Map<String, Object> result = procurementService.getPurchaseOrderById(orderId);
        writeResult(ctx, result, false);
    }

    private void createPurchaseOrder(RequestContext ctx) throws Exception {
        Map<String, Object> result = procurementService.createPurchaseOrder(ctx.bodyAsMap());
        writeResult(ctx, result, true);
    }

    private void updatePurchaseOrder(RequestContext ctx) throws Exception {
        String orderId = ctx.pathParam("orderId");
        if (isBlank(orderId)) {
            ctx.error(400, "VALIDATION_ERROR", "orderId is required");
            return;
        }
        Map<String, Object> result = procurementService.updatePurchaseOrder(orderId, ctx.bodyAsMap());
        writeResult(ctx, result, false);
    }

    private void deletePurchaseOrder(RequestContext ctx) throws Exception {
        String orderId = ctx.pathParam("orderId");
        if (isBlank(orderId)) {
            ctx.error(400, "VALIDATION_ERROR", "orderId is required");
            return;
        }
        Map<String, Object> result = procurementService.deletePurchaseOrder(orderId);
        writeResult(ctx, result, false);
    }

    private void changePurchaseOrderStatus(RequestContext ctx) throws Exception {
        String orderId = ctx.pathParam("orderId");
        if (isBlank(orderId)) {
            ctx.error(400, "VALIDATION_ERROR", "orderId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // The new status may arrive as "status" or "statusId", with "status" preferred. asString
        // turns a non-string JSON value such as 3 into "3".
        String status = firstNonBlank(
                asString(body.get("status")),
                asString(body.get("statusId"))
        );
        if (isBlank(status)) {
            ctx.error(400, "VALIDATION_ERROR", "status is required");
            return;
        }
        Map<String, Object> result = procurementService.updatePurchaseOrderStatus(orderId, status);
        writeResult(ctx, result, false);
    }

    private void addPurchaseOrderItem(RequestContext ctx) throws Exception {
        String orderId = ctx.pathParam("orderId");
        if (isBlank(orderId)) {
            ctx.error(400, "VALIDATION_ERROR", "orderId is required");
            return;
        }
        Map<String, Object> result = procurementService.addPurchaseOrderItem(orderId, ctx.bodyAsMap());
        writeResult(ctx, result, true);
    }

    private void updatePurchaseOrderItem(RequestContext ctx) throws Exception {
        String orderId = ctx.pathParam("orderId");
        String itemSeqId = ctx.pathParam("itemSeqId");
        // Both ids are checked together, and either one missing yields the single combined
        // message.
        if (isBlank(orderId) || isBlank(itemSeqId)) {
            ctx.error(400, "VALIDATION_ERROR", "orderId and itemSeqId are required");
            return;
        }
        Map<String, Object> result = procurementService.updatePurchaseOrderItem(orderId, itemSeqId, ctx.bodyAsMap());
        writeResult(ctx, result, false);
    }

    private void deletePurchaseOrderItem(RequestContext ctx) throws Exception {
        String orderId = ctx.pathParam("orderId");
        String itemSeqId = ctx.pathParam("itemSeqId");
        if (isBlank(orderId) || isBlank(itemSeqId)) {
            ctx.error(400, "VALIDATION_ERROR", "orderId and itemSeqId are required");
            return;
        }
        Map<String, Object> result = procurementService.deletePurchaseOrderItem(orderId, itemSeqId);
        writeResult(ctx, result, false);
    }

    /**
     * Any map containing an "error" key counts as a failure, whatever that key's value is. Its
     * "errorCode" picks the HTTP status, and the code and "errorMessage" are echoed to the client.
     * Otherwise a null or normal result is sent through created (for created=true) or success.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status,
                    (String) result.get("errorCode"),
                    (String) result.get("errorMessage"));
            return;
        }
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    /**
     * Known codes map to client-error statuses. For example, "DUPLICATE_ERROR" gives 409, while
     * null or any unlisted code gives 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "FORBIDDEN" -> 403;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }

    /**
     * Returns the fallback for blank or unparsable input. Integer.parseInt does not trim, so " 5"
     * is not blank but throws and yields the fallback rather than 5.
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
     * Does not trim, so "  " is returned as is and is only treated as blank later by firstNonBlank
     * or isBlank.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first argument with non-whitespace content, untrimmed. For example, ("  ",
     * "OPEN") gives "OPEN", and all-blank input gives null.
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
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
