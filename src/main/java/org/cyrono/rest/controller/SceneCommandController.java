/*
 * Maps scene commands onto POST endpoints under BASE_PATH, registering each route with one
 * application id and a per-operation capability id through applicationCapabilityRoute. Every
 * operation gets preview, approve-execute, execute and reconcile routes. Two operations also get
 * compensate, and fourteen others get an extra recover route. Each handler first runs scopedBody,
 * which requires the body's tenant, project, channel and revision fields to equal the matching
 * request headers, or answers 403. It then passes the operation id, the path's commandId, usually
 * the caller's user id, and the body to SceneCommandDispatcherService, and write maps the result
 * to 200 or an error status.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.SceneCommandDispatcherService;

public class SceneCommandController {
    /**
     * Every command path is this prefix, then the operation id, then either preview or {commandId}
     * followed by an action segment.
     */
    public static final String BASE_PATH = "/api/v1/scene-commands";
    /**
     * The same application id goes with every route, so only the capability id differs between
     * operations.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";

    /**
     * One dispatcher serves all operations, because each call receives the operation id that its
     * route was registered with.
     */
    private final SceneCommandDispatcherService dispatcher;

    public SceneCommandController(SceneCommandDispatcherService dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void register(Router router) {
        // Operations registered this way have no compensate endpoint. The recover route registered
        // right after uses the same capability id.
        registerOperationWithoutCompensation(router, "procurement.adjust-purchase-invoice",
                "procurement.purchase-invoice-adjustment-governed");
        // The operation id appears both in the path and in the lambda, and the two must agree, or
        // recover would dispatch a different operation from the one the URL names.
        router.applicationCapabilityRoute("POST", BASE_PATH + "/procurement.adjust-purchase-invoice/{commandId}/recover",
                APPLICATION_ID, "procurement.purchase-invoice-adjustment-governed",
                context -> recover(context, "procurement.adjust-purchase-invoice"));

        registerOperationWithoutCompensation(router, "procurement.approve-purchase-invoice",
                "procurement.purchase-invoice-approval-governed");
        router.applicationCapabilityRoute("POST", BASE_PATH + "/procurement.approve-purchase-invoice/{commandId}/recover",
                APPLICATION_ID, "procurement.purchase-invoice-approval-governed",
                context -> recover(context, "procurement.approve-purchase-invoice"));

        registerOperationWithoutCompensation(router, "inventory.move-received-inventory",
                "inventory.received-inventory-move-governed");
        router.applicationCapabilityRoute("POST", BASE_PATH + "/inventory.move-received-inventory/{commandId}/recover",
                APPLICATION_ID, "inventory.received-inventory-move-governed",
                context -> recover(context, "inventory.move-received-inventory"));

        registerOperationWithoutCompensation(router, "procurement.receive-purchase-shipment",
                "procurement.purchase-receipt-governed");
        router.applicationCapabilityRoute("POST", BASE_PATH + "/procurement.receive-purchase-shipment/{commandId}/recover",
                APPLICATION_ID, "procurement.purchase-receipt-governed",
                context -> recover(context, "procurement.receive-purchase-shipment"));

        registerOperationWithoutCompensation(router, "procurement.ship-supplier-shipment",
                "procurement.supplier-shipment-governed");
        router.applicationCapabilityRoute("POST", BASE_PATH + "/procurement.ship-supplier-shipment/{commandId}/recover",
                APPLICATION_ID, "procurement.supplier-shipment-governed",
                context -> recover(context, "procurement.ship-supplier-shipment"));

        registerOperationWithoutCompensation(router, "procurement.create-inbound-shipment",
                "procurement.inbound-shipment-governed");
        router.applicationCapabilityRoute("POST", BASE_PATH + "/procurement.create-inbound-shipment/{commandId}/recover",
                APPLICATION_ID, "procurement.inbound-shipment-governed",
                context -> recover(context, "procurement.create-inbound-shipment"));

        registerOperationWithoutCompensation(router, "procurement.approve-purchase-order",
                "procurement.purchase-order-governed");
        router.applicationCapabilityRoute("POST", BASE_PATH + "/procurement.approve-purchase-order/{commandId}/recover",
                APPLICATION_ID, "procurement.purchase-order-governed",
                context -> recover(context, "procurement.approve-purchase-order"));

        registerOperationWithoutCompensation(router, "inventory.place-concurrent-orders",
                "inventory.concurrent-order-reservation-governed");
        router.applicationCapabilityRoute("POST", BASE_PATH + "/inventory.place-concurrent-orders/{commandId}/recover",
                APPLICATION_ID, "inventory.concurrent-order-reservation-governed",
                context -> recover(context, "inventory.place-concurrent-orders"));

        // Only this operation and customer.register use registerOperation, so only they expose a
        // compensate route, and neither has a recover route.
        registerOperation(router, "inventory.reserve-order-item",
                "inventory.order-item-reservation-governed");
        registerOperation(router, "customer.register", "customer.party-customer-write-governed");
        // These lifecycle, inventory and localization operations get the four standard routes and
        // no recover route.
        registerOperationWithoutCompensation(router, "shipment.transition", "shipment.lifecycle-transition-governed");
        registerOperationWithoutCompensation(router, "order.transition", "order.lifecycle-transition-governed");
        registerOperationWithoutCompensation(router, "inventory.transfer-asset", "inventory.asset-transfer-governed");
        registerOperationWithoutCompensation(router, "inventory.record-exception",
                "inventory.physical-inventory-exception-governed");
        registerOperationWithoutCompensation(router, "return.transition", "return.lifecycle-transition-governed");
        registerOperationWithoutCompensation(router, "reference-localization.ensure-description",
                "reference.localization-governed");
        // Several accounting operations share this capability id, so they are told apart only by
        // path and operation id.
        registerOperationWithoutCompensation(router, "accounting.record-capital-investment",
                "commercial.ledger-governed");
        router.applicationCapabilityRoute("POST",
                BASE_PATH + "/accounting.record-capital-investment/{commandId}/recover",
                APPLICATION_ID, "commercial.ledger-governed",
                context -> recover(context, "accounting.record-capital-investment"));
        registerOperationWithoutCompensation(router, "accounting.unpost-transaction", "commercial.ledger-governed");
        router.applicationCapabilityRoute("POST",
                BASE_PATH + "/accounting.unpost-transaction/{commandId}/recover",
                APPLICATION_ID, "commercial.ledger-governed",
                context -> recover(context, "accounting.unpost-transaction"));
        registerOperationWithoutCompensation(router, "accounting.repost-transaction", "commercial.ledger-governed");
        router.applicationCapabilityRoute("POST",
                BASE_PATH + "/accounting.repost-transaction/{commandId}/recover",
                APPLICATION_ID, "commercial.ledger-governed",
                context -> recover(context, "accounting.repost-transaction"));
        registerOperationWithoutCompensation(router, "accounting.record-profit-dividends", "commercial.ledger-governed");
        router.applicationCapabilityRoute("POST",
                BASE_PATH + "/accounting.record-profit-dividends/{commandId}/recover",
                APPLICATION_ID, "commercial.ledger-governed",
                context -> recover(context, "accounting.record-profit-dividends"));
        registerOperationWithoutCompensation(router, "accounting.pay-dividends", "commercial.ledger-governed");
        router.applicationCapabilityRoute("POST",
                BASE_PATH + "/accounting.pay-dividends/{commandId}/recover",
                APPLICATION_ID, "commercial.ledger-governed",
                context -> recover(context, "accounting.pay-dividends"));
        registerOperationWithoutCompensation(router, "accounting.post-operating-expense", "commercial.ledger-governed");
        router.applicationCapabilityRoute("POST",
                BASE_PATH + "/accounting.post-operating-expense/{commandId}/recover",
                APPLICATION_ID, "commercial.ledger-governed",
                context -> recover(context, "accounting.post-operating-expense"));
    }

    private void registerPreviewOperation(Router router, String operationId, String capabilityId) {
        router.applicationCapabilityRoute("POST", BASE_PATH + "/" + operationId + "/preview",
                APPLICATION_ID, capabilityId, context -> preview(context, operationId));
    }

    /**
     * Registers five routes. Preview has no {commandId} segment, while the other four act on the
     * command id taken from the path.
     */
    private void registerOperation(Router router, String operationId, String capabilityId) {
        String basePath = BASE_PATH + "/" + operationId;
        router.applicationCapabilityRoute("POST", basePath + "/preview",
                APPLICATION_ID, capabilityId, context -> preview(context, operationId));
        router.applicationCapabilityRoute("POST", basePath + "/{commandId}/approve-execute",
                APPLICATION_ID, capabilityId, context -> approveExecute(context, operationId));
        router.applicationCapabilityRoute("POST", basePath + "/{commandId}/execute",
                APPLICATION_ID, capabilityId, context -> execute(context, operationId));
        router.applicationCapabilityRoute("POST", basePath + "/{commandId}/compensate",
                APPLICATION_ID, capabilityId, context -> compensate(context, operationId));
        router.applicationCapabilityRoute("POST", basePath + "/{commandId}/reconcile",
                APPLICATION_ID, capabilityId, context -> reconcile(context, operationId));
    }

    /**
     * Matches registerOperation except for the compensate route, so the two must be kept in step
     * when an action is added or changed.
     */
    private void registerOperationWithoutCompensation(Router router, String operationId, String capabilityId) {
        String basePath = BASE_PATH + "/" + operationId;
        router.applicationCapabilityRoute("POST", basePath + "/preview",
                APPLICATION_ID, capabilityId, context -> preview(context, operationId));
        router.applicationCapabilityRoute("POST", basePath + "/{commandId}/approve-execute",
                APPLICATION_ID, capabilityId, context -> approveExecute(context, operationId));
        router.applicationCapabilityRoute("POST", basePath + "/{commandId}/execute",
                APPLICATION_ID, capabilityId, context -> execute(context, operationId));
        router.applicationCapabilityRoute("POST", basePath + "/{commandId}/reconcile",
                APPLICATION_ID, capabilityId, context -> reconcile(context, operationId));
    }

    /**
     * A null body means scopedBody has already written the 403, so returning here avoids writing a
     * second response.
     */
    private void preview(RequestContext context, String operationId) throws Exception {
        Map<String, Object> body = scopedBody(context);
        if (body == null) return;
        // text turns a null user id into an empty string, so the dispatcher receives a non-null,
        // trimmed user id.
        write(context, dispatcher.preview(operationId, body, text(context.userId())));
    }

    private void approveExecute(RequestContext context, String operationId) throws Exception {
        Map<String, Object> body = scopedBody(context);
        if (body == null) return;
        // commandId is read straight from the path and passed on as is.
        write(context, dispatcher.approveExecute(operationId, context.pathParam("commandId"), text(context.userId()), body));
    }

    private void execute(RequestContext context, String operationId) throws Exception {
        Map<String, Object> body = scopedBody(context);
        if (body == null) return;
        write(context, dispatcher.execute(operationId, context.pathParam("commandId"), text(context.userId()), body));
    }

    private void recover(RequestContext context, String operationId) throws Exception {
        Map<String, Object> body = scopedBody(context);
        if (body == null) return;
        write(context, dispatcher.recover(operationId, context.pathParam("commandId"), text(context.userId()), body));
    }

    private void compensate(RequestContext context, String operationId) throws Exception {
        Map<String, Object> body = scopedBody(context);
        if (body == null) return;
        // Unlike the other actions, compensation is dispatched without the user id.
        write(context, dispatcher.compensate(operationId, context.pathParam("commandId"), body));
    }

    private void reconcile(RequestContext context, String operationId) throws Exception {
        Map<String, Object> body = scopedBody(context);
        if (body == null) return;
        // Operations in this list use the reconcile overload that also takes the user id. Every
        // other operation, for example order.transition, uses the overload without it. An
        // operation that needs the user id on reconcile must be listed here as well as registered
        // in register.
        write(context, "reference-localization.ensure-description".equals(operationId)
                || "accounting.record-capital-investment".equals(operationId)
                || "accounting.record-profit-dividends".equals(operationId)
                || "accounting.pay-dividends".equals(operationId)
                || "accounting.post-operating-expense".equals(operationId)
                || "accounting.unpost-transaction".equals(operationId)
                || "accounting.repost-transaction".equals(operationId)
                || "inventory.place-concurrent-orders".equals(operationId)
                || "procurement.approve-purchase-order".equals(operationId)
                || "procurement.create-inbound-shipment".equals(operationId)
                || "procurement.ship-supplier-shipment".equals(operationId)
                || "procurement.receive-purchase-shipment".equals(operationId)
                || "inventory.move-received-inventory".equals(operationId)
                || "procurement.adjust-purchase-invoice".equals(operationId)
                || "procurement.approve-purchase-invoice".equals(operationId)
                ? dispatcher.reconcile(operationId, context.pathParam("commandId"), text(context.userId()), body)
                : dispatcher.reconcile(operationId, context.pathParam("commandId"), body));
    }

    private static Map<String, Object> scopedBody(RequestContext context) throws Exception {
        // The body is parsed once here, and this same map is what the handlers later hand to the
        // dispatcher.
        Map<String, Object> body = context.bodyAsMap();
        // All four scope fields must match, and && stops at the first mismatch. A wrong value, a
        // missing field and a missing header all produce the same 403.
        if (matchesRequired(body, "tenantId", context.header("X-MagicBall-Tenant-Id"))
                && matchesRequired(body, "projectId", context.header("X-MagicBall-Project-Id"))
                && matchesRequired(body, "channelId", context.header("X-MagicBall-Channel-Id"))
                && matchesRequired(body, "revisionId", context.header("X-MagicBall-Revision-Id"))) {
            return body;
        }
        context.error(403, "ACCESS_DENIED", "Scene command scope does not match the authorized project revision");
        return null;
    }

    private static boolean matchesRequired(Map<String, Object> body, String field, String expected) {
        // Values are compared as trimmed text, so a numeric 42 in the body matches a header of
        // "42", and so does " 42 ". An empty or absent header never matches, even when the body
        // field is also empty.
        return body != null && body.containsKey(field) && !text(expected).isEmpty() && text(expected).equals(text(body.get(field)));
    }

    private static void write(RequestContext context, Map<String, Object> result) throws Exception {
        // Any map without an "error" key is written through context.success, and this method has
        // no separate created case.
        if (!result.containsKey("error")) {
            context.success(result);
            return;
        }
        // A missing errorCode becomes an empty string through text, which the switch sends to 500.
        // Switching on a null String would throw instead.
        String code = text(result.get("errorCode"));
        int status = switch (code) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "CAPABILITY_DENIED" -> 403;
            // Scope, command-state and input problems map to 400, while idempotency, duplicate and
            // localization conflicts map to 409.
            case "VALIDATION_ERROR", "STALE_OR_MISMATCHED_SCOPE", "COMMAND_NOT_ALLOWED", "COMMAND_INPUT_INVALID", "INVALID_COMMAND_STATE" -> 400;
            case "IDEMPOTENCY_CONFLICT", "DUPLICATE_ERROR", "REFERENCE_LOCALIZATION_CONFLICT" -> 409;
            // Ledger and posting state errors share the 400 status even though they are listed
            // apart from the other 400 codes.
            case "TRANSACTION_NOT_POSTED", "COMPENSATION_RECEIPT_INVALID",
                    "LEDGER_CONFIGURATION_REQUIRED", "FISCAL_PERIOD_CLOSED" -> 400;
            default -> 500;
        };
        // The message is trimmed and never null, and it is empty when the dispatcher supplied
        // none.
        context.error(status, code, text(result.get("errorMessage")));
    }

    private static String text(Object value) {
        // Trimming happens after conversion, so a value of only spaces becomes "", which
        // matchesRequired treats the same as missing.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
