/*
 * Maps shipment, shipment item and shipment package operations onto REST routes that call the
 * shipment service. The list and detail routes are registered with an application id and a read
 * capability; the rest use plain post, put and delete. Each handler reads its ids from the path
 * and rejects a null or empty id with a 400 validation error. It then passes query values or the
 * raw body to the service and inspects the returned map. An error key yields an error reply whose
 * HTTP status comes from mapErrorCodeToStatus; otherwise the reply is success, or created for the
 * create and add routes. Create is the only handler that checks body fields itself.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ShipmentService;

/**
 * Shipment REST API Controller.
 * 
 * Routes:
 * - GET    /api/v1/shipment                                       - List shipments
 * - GET    /api/v1/shipment/{shipmentId}                          - Get shipment detail
 * - POST   /api/v1/shipment                                       - Create shipment
 * - PUT    /api/v1/shipment/{shipmentId}                          - Update shipment
 * - POST   /api/v1/shipment/{shipmentId}/items                    - Add shipment item
 * - PUT    /api/v1/shipment/{shipmentId}/items/{shipmentItemSeqId} - Update shipment item
 * - DELETE /api/v1/shipment/{shipmentId}/items/{shipmentItemSeqId} - Delete shipment item
 * - GET    /api/v1/shipment?shipmentTypeEnumId=&statusId=&searchKeyword= - Filtered list
 */
public class ShipmentController {

    /**
     * Both ids are used by the list and detail route registrations below.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";
    private static final String SHIPMENT_READ_CAPABILITY_ID = "shipment.fulfillment-shipment-management";

    private final ShipmentService shipmentService;

    public ShipmentController(ShipmentService shipmentService) {
        this.shipmentService = shipmentService;
    }

    /**
     * Register routes on the Router.
     */
    public void register(Router router) {
        // The list and detail routes are bound to the read capability. The write routes below are
        // registered with plain post, put and delete; the route permissions guard all of them.
        router.applicationCapabilityRoute("GET", "/api/v1/shipment", APPLICATION_ID,
                SHIPMENT_READ_CAPABILITY_ID, this::listShipments);

        router.applicationCapabilityRoute("GET", "/api/v1/shipment/{shipmentId}", APPLICATION_ID,
                SHIPMENT_READ_CAPABILITY_ID, this::getShipmentDetail);

        router.post("/api/v1/shipment", this::createShipment);

        router.put("/api/v1/shipment/{shipmentId}", this::updateShipment);

        router.post("/api/v1/shipment/{shipmentId}/items", this::addItem);

        router.put("/api/v1/shipment/{shipmentId}/items/{shipmentItemSeqId}", this::updateItem);

        router.delete("/api/v1/shipment/{shipmentId}/items/{shipmentItemSeqId}", this::deleteItem);

        // Package routes mirror the item routes: add answers with created, update and delete with
        // success, and both path ids are checked before the service call.
        router.post("/api/v1/shipment/{shipmentId}/packages", this::addPackage);

        router.put("/api/v1/shipment/{shipmentId}/packages/{shipmentPackageSeqId}", this::updatePackage);

        router.delete("/api/v1/shipment/{shipmentId}/packages/{shipmentPackageSeqId}", this::deletePackage);
    }

    // ==================== Handlers ====================

    private void listShipments(RequestContext ctx) throws Exception {
        // Raw query values are used untrimmed, and only pageIndex and pageSize are read; there are
        // no page or size aliases here.
        String pageIndexStr = ctx.queryParam("pageIndex");
        String pageSizeStr = ctx.queryParam("pageSize");
        // These defaults apply when a parameter is absent or fails to parse.
        int pageIndex = 0;
        int pageSize = 20;

        // A non-numeric, empty or padded value such as " 2" throws NumberFormatException and
        // leaves the default. Each parameter has its own try, so a bad pageIndex does not discard
        // a valid pageSize.
        try {
            if (pageIndexStr != null) pageIndex = Integer.parseInt(pageIndexStr);
        } catch (NumberFormatException ignored) {
        }
        try {
            if (pageSizeStr != null) pageSize = Integer.parseInt(pageSizeStr);
        } catch (NumberFormatException ignored) {
        }

        // Filters are passed through as given, or null when absent; empty strings are not turned
        // into null here.
        String shipmentTypeEnumId = ctx.queryParam("shipmentTypeEnumId");
        String statusId = ctx.queryParam("statusId");
        String searchKeyword = ctx.queryParam("searchKeyword");

        Map<String, Object> result = shipmentService.listShipments(pageIndex, pageSize, shipmentTypeEnumId, statusId, searchKeyword);

        // The same error branch recurs in every handler. The presence of the error key, not its
        // value, decides. errorCode and errorMessage are cast to String, and a null errorCode maps
        // to 500.
        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void getShipmentDetail(RequestContext ctx) throws Exception {
        String shipmentId = ctx.pathParam("shipmentId");

        // Only null and empty ids are rejected; an id made of spaces reaches the service.
        if (shipmentId == null || shipmentId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentId is required");
            return;
        }

        Map<String, Object> result = shipmentService.getShipmentDetail(shipmentId);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void createShipment(RequestContext ctx) throws Exception {
        // A null body is accepted here. Each field read below then yields null, and the first
        // check reports shipmentTypeEnumId as missing.
        Map<String, Object> body = ctx.bodyAsMap();

        // Validate required fields
        String shipmentTypeEnumId = body == null ? null : (String) body.get("shipmentTypeEnumId");
        String fromPartyId = body == null ? null : (String) body.get("fromPartyId");
        String toPartyId = body == null ? null : (String) body.get("toPartyId");

        // Fields are checked in the order type, from party, to party, and only the first missing
        // one is reported. Each read casts to String, so a non-string value such as a number
        // throws ClassCastException.
        if (shipmentTypeEnumId == null || shipmentTypeEnumId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentTypeEnumId is required");
            return;
        }
        if (fromPartyId == null || fromPartyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "fromPartyId is required");
            return;
        }
        if (toPartyId == null || toPartyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "toPartyId is required");
            return;
        }

        // The whole body goes to the service, not just the three checked fields, and success
        // answers with created.
        Map<String, Object> result = shipmentService.createShipment(body);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.created(result);
        }
    }

    private void updateShipment(RequestContext ctx) throws Exception {
        String shipmentId = ctx.pathParam("shipmentId");

        if (shipmentId == null || shipmentId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentId is required");
            return;
        }

        // The body goes to the service unchecked.
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = shipmentService.updateShipment(shipmentId, body);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void addItem(RequestContext ctx) throws Exception {
        String shipmentId = ctx.pathParam("shipmentId");

        if (shipmentId == null || shipmentId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentId is required");
            return;
        }

        // Adding an item answers with created, while updating or deleting one answers with
        // success.
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = shipmentService.addItem(shipmentId, body);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.created(result);
        }
    }

    private void updateItem(RequestContext ctx) throws Exception {
        String shipmentId = ctx.pathParam("shipmentId");
        // Both path ids are read first, but shipmentId is validated before the item id, so it is
        // the one reported when both are empty.
        String shipmentItemSeqId = ctx.pathParam("shipmentItemSeqId");

        if (shipmentId == null || shipmentId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentId is required");
            return;
        }
        if (shipmentItemSeqId == null || shipmentItemSeqId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentItemSeqId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = shipmentService.updateItem(shipmentId, shipmentItemSeqId, body);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void deleteItem(RequestContext ctx) throws Exception {
        String shipmentId = ctx.pathParam("shipmentId");
        String shipmentItemSeqId = ctx.pathParam("shipmentItemSeqId");

        if (shipmentId == null || shipmentId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentId is required");
            return;
        }
        if (shipmentItemSeqId == null || shipmentItemSeqId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentItemSeqId is required");
            return;
        }

        // Delete sends no body; only the two ids reach the service.
        Map<String, Object> result = shipmentService.deleteItem(shipmentId, shipmentItemSeqId);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void addPackage(RequestContext ctx) throws Exception {
        String shipmentId = ctx.pathParam("shipmentId");

        if (shipmentId == null || shipmentId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        // Adding a package answers with created, like adding an item.
        Map<String, Object> result = shipmentService.addPackage(shipmentId, body);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.created(result);
        }
    }

    private void updatePackage(RequestContext ctx) throws Exception {
        String shipmentId = ctx.pathParam("shipmentId");
        String shipmentPackageSeqId = ctx.pathParam("shipmentPackageSeqId");

        if (shipmentId == null || shipmentId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentId is required");
            return;
        }
        if (shipmentPackageSeqId == null || shipmentPackageSeqId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentPackageSeqId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = shipmentService.updatePackage(shipmentId, shipmentPackageSeqId, body);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void deletePackage(RequestContext ctx) throws Exception {
        String shipmentId = ctx.pathParam("shipmentId");
        String shipmentPackageSeqId = ctx.pathParam("shipmentPackageSeqId");

        if (shipmentId == null || shipmentId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentId is required");
            return;
        }
        if (shipmentPackageSeqId == null || shipmentPackageSeqId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "shipmentPackageSeqId is required");
            return;
        }

        Map<String, Object> result = shipmentService.deletePackage(shipmentId, shipmentPackageSeqId);

        if (result.containsKey("error")) {
            int errorCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(errorCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    // ==================== Error Code Mapping ====================

    private static int mapErrorCodeToStatus(String errorCode) {
        // The null check is needed because switching on a null String throws NullPointerException.
        // Compared with the service support mapping, this one adds INSUFFICIENT_QUANTITY as 409
        // and INVALID_STATUS_TRANSITION as 400. INTERNAL_ERROR and any unknown code give 500.
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "INSUFFICIENT_QUANTITY" -> 409;
            case "INVALID_STATUS_TRANSITION" -> 400;
            case "DUPLICATE_ERROR" -> 409;
            case "FORBIDDEN" -> 403;
            case "INTERNAL_ERROR" -> 500;
            default -> 500;
        };
    }
}
