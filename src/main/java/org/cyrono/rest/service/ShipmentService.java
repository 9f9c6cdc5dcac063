/*
 * Serves shipment REST operations over the entity layer: listing and reading shipments, creating
 * them after checks against an order and available inventory, and editing their header, items and
 * packages. Every public method takes a fresh ExecutionContext from the factory and turns
 * authorization checks off while it runs. In a finally block it restores them and destroys the
 * context, so no state carries over between calls. Failures never throw to the caller; they come
 * back as a map with error, errorCode and errorMessage. Creation also writes a tracking row and,
 * when an order is given, a fulfillment link, order profile update and audit entry through
 * SalesLifecycleSupport.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state; the only field is the factory set in the constructor, and every call
 * works on its own context.
 */
public class ShipmentService {
    private static final Logger logger = LoggerFactory.getLogger(ShipmentService.class);
    /**
     * Entity names for the order, inventory, tracking and accounting lookups; the mantle.shipment
     * entities are named inline in each query instead.
     */
    private static final String INVENTORY_ASSET_ENTITY = "mantle.product.asset.Asset";
    private static final String ORDER_HEADER_ENTITY = "mantle.order.OrderHeader";
    private static final String ORDER_ITEM_ENTITY = "mantle.order.OrderItem";
    private static final String ORDER_PART_ENTITY = "mantle.order.OrderPart";
    /**
     * Side table keyed by shipmentId holding picking and quantity progress, read by
     * loadShipmentTracking and written by updateShipmentTrackingForStatus.
     */
    private static final String SHIPMENT_TRACKING_ENTITY = "cyrono.api.SalesShipmentTracking";
    private static final String GOODS_ISSUE_ACCOUNTING_ENTITY = "cyrono.api.SalesIssueAccountingDoc";

    /**
     * Source of a new ExecutionContext for each public call; each method destroys the context it
     * obtained before returning.
     */
    private final ExecutionContextFactory ecf;

    public ShipmentService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Returns one page of shipments, filtered by type and status when those arguments are
     * non-empty and by a keyword over shipmentId and handlingInstructions. Each row gets type and
     * status descriptions, allowed status transitions, the linked orderId and tracking figures.
     * The response also carries paging totals and the reference lists for the two filter fields.
     */
    public Map<String, Object> listShipments(int pageIndex, int pageSize, String shipmentTypeEnumId,
                                             String statusId, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // Authorization is off for the whole method; the returned flag decides in the finally
        // block whether it must be turned back on, so a context that already had it off is left as
        // it was.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Reference data is loaded once per request and then looked up per row; a status or
            // type with no entry yields a null description rather than an error.
            CyronoReferenceDataSupport.ReferenceData shipmentStatuses =
                    CyronoReferenceDataSupport.loadStatusItems(ec, "Shipment");
            CyronoReferenceDataSupport.ReferenceData shipmentTypes =
                    CyronoReferenceDataSupport.loadEnumerations(ec, "ShipmentType");
            // Maps each shipment status to the transitions allowed out of it under the Default
            // flow, built from the status list just loaded.
            Map<String, List<Map<String, String>>> shipmentTransitions =
                    CyronoReferenceDataSupport.loadStatusTransitions(ec, "Default", shipmentStatuses);

            EntityFind finder = ec.getEntity().find("mantle.shipment.Shipment");
            if (shipmentTypeEnumId != null && !shipmentTypeEnumId.isEmpty()) {
                finder.condition("shipmentTypeEnumId", shipmentTypeEnumId);
            }
            if (statusId != null && !statusId.isEmpty()) {
                finder.condition("statusId", statusId);
            }
            // Adds the keyword condition across shipmentId and handlingInstructions through
            // CommercialListQuerySupport.
            CommercialListQuerySupport.addContainsAny(
                    ec,
                    finder,
                    searchKeyword,
                    "shipmentId",
                    "handlingInstructions"
            );

            // The leading minus sorts estimatedShipDate descending, and shipmentId ascending
            // breaks ties so rows with equal dates keep a fixed order across pages. The helper
            // returns the rows of the requested page plus the index, size and totals echoed in the
            // response.
            CommercialListQuerySupport.Page page = CommercialListQuerySupport.execute(
                    finder.orderBy("-estimatedShipDate,shipmentId"), pageIndex, pageSize);
            ArrayList<Map<String, Object>> pageData = new ArrayList<>();
            for (EntityValue shipment : page.rows()) {
                String shipmentId = asString(shipment.getNoCheckSimple("shipmentId"));
                HashMap<String, Object> row = new HashMap<>();
                row.put("shipmentId", shipmentId);
                String shipmentTypeId = asString(shipment.getNoCheckSimple("shipmentTypeEnumId"));
                String shipmentStatusId = asString(shipment.getNoCheckSimple("statusId"));
                row.put("shipmentTypeEnumId", shipmentTypeId);
                row.put("shipmentTypeDescription", shipmentTypes.descriptions().get(shipmentTypeId));
                row.put("statusId", shipmentStatusId);
                row.put("statusDescription", shipmentStatuses.descriptions().get(shipmentStatusId));
                // Statuses without a transition entry get an empty list, so clients always receive
                // an array here.
                row.put("allowedTransitions", shipmentTransitions.getOrDefault(shipmentStatusId, List.of()));
                row.put("fromPartyId", shipment.getNoCheckSimple("fromPartyId"));
                row.put("toPartyId", shipment.getNoCheckSimple("toPartyId"));
                row.put("estimatedShipDate", shipment.getNoCheckSimple("estimatedShipDate"));
                row.put("estimatedArrivalDate", shipment.getNoCheckSimple("estimatedArrivalDate"));

                // Each row triggers its own fulfillment lookup and tracking query, so the cost of
                // a call grows with the page size.
                Map<String, Object> link = SalesLifecycleSupport.findFulfillmentByShipment(ec, shipmentId);
                row.put("orderId", link.get("orderId"));
                // A shipment without a tracking row yields an empty map here, so pickingStatus,
                // pickedQty and issuePosted come back null.
                Map<String, Object> tracking = loadShipmentTracking(ec, shipmentId);
                row.put("pickingStatus", tracking.get("pickingStatus"));
                row.put("pickedQty", tracking.get("pickedQty"));
                row.put("issuePosted", tracking.get("issuePosted"));
                pageData.add(row);
            }

            HashMap<String, Object> result = new HashMap<>();
            result.put("data", pageData);
            result.put("pageIndex", page.pageIndex());
            result.put("pageSize", page.pageSize());
            result.put("totalCount", page.totalCount());
            result.put("totalPages", page.totalPages());
            // Map.of rejects null values, so responseField must return non-null for both reference
            // sets or the whole call falls into the error branch.
            result.put("referenceData", Map.of(
                    "shipmentTypeEnumId", CyronoReferenceDataSupport.responseField(shipmentTypes),
                    "statusId", CyronoReferenceDataSupport.responseField(shipmentStatuses)
            ));
            return result;
        } catch (Exception e) {
            logger.error("Error listing shipments", e);
            return errorResult("INTERNAL_ERROR", "Failed to list shipments: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // Runs on every path, including early error returns, and only after the authorization
            // flag has been restored.
            ec.destroy();
        }
    }

    /**
     * Returns the shipment header with its linked orderId and invoiceId, its tracking map, its
     * goods-issue accounting documents and its item and package rows. When no shipment has that id
     * it returns a RESOURCE_NOT_FOUND map.
     */
    public Map<String, Object> getShipmentDetail(String shipmentId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                    .condition("shipmentId", shipmentId)
                    .one();
            if (shipment == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Shipment not found: " + shipmentId);
            }

            HashMap<String, Object> result = new HashMap<>();
            result.put("shipmentId", shipment.getNoCheckSimple("shipmentId"));
            result.put("shipmentTypeEnumId", shipment.getNoCheckSimple("shipmentTypeEnumId"));
            result.put("statusId", shipment.getNoCheckSimple("statusId"));
            result.put("fromPartyId", shipment.getNoCheckSimple("fromPartyId"));
            result.put("toPartyId", shipment.getNoCheckSimple("toPartyId"));
            result.put("estimatedShipDate", shipment.getNoCheckSimple("estimatedShipDate"));
            result.put("estimatedArrivalDate", shipment.getNoCheckSimple("estimatedArrivalDate"));
            result.put("handlingInstructions", shipment.getNoCheckSimple("handlingInstructions"));
            // The fulfillment link supplies both the order id and the invoice id shown in the
            // detail.
            Map<String, Object> link = SalesLifecycleSupport.findFulfillmentByShipment(ec, shipmentId);
            result.put("orderId", link.get("orderId"));
            result.put("invoiceId", link.get("invoiceId"));
            // An empty map when no tracking row exists, so detail callers see tracking as an empty
            // object rather than null.
            result.put("tracking", loadShipmentTracking(ec, shipmentId));
            result.put("accountingDocs", listAccountingDocsByShipment(ec, shipmentId));

            // Items and packages are read in whatever order the entity find returns, since no
            // orderBy is applied.
            ArrayList<Map<String, Object>> items = new ArrayList<>();
            EntityList itemList = ec.getEntity().find("mantle.shipment.ShipmentItem")
                    .condition("shipmentId", shipmentId)
                    .list();
            for (EntityValue item : itemList) {
                HashMap<String, Object> itemMap = new HashMap<>();
                itemMap.put("shipmentId", item.getNoCheckSimple("shipmentId"));
                itemMap.put("shipmentItemSeqId", item.getNoCheckSimple("shipmentItemSeqId"));
                itemMap.put("productId", item.getNoCheckSimple("productId"));
                itemMap.put("quantity", item.getNoCheckSimple("quantity"));
                items.add(itemMap);
            }

            ArrayList<Map<String, Object>> packages = new ArrayList<>();
            EntityList packageList = ec.getEntity().find("mantle.shipment.ShipmentPackage")
                    .condition("shipmentId", shipmentId)
                    .list();
            for (EntityValue pkg : packageList) {
                HashMap<String, Object> pkgMap = new HashMap<>();
                pkgMap.put("shipmentId", pkg.getNoCheckSimple("shipmentId"));
                pkgMap.put("shipmentPackageSeqId", pkg.getNoCheckSimple("shipmentPackageSeqId"));
                pkgMap.put("weight", pkg.getNoCheckSimple("weight"));
                pkgMap.put("weightUomId", pkg.getNoCheckSimple("weightUomId"));
                pkgMap.put("trackingCode", pkg.getNoCheckSimple("trackingCode"));
                packages.add(pkgMap);
            }

            result.put("items", items);
            result.put("packages", packages);
            return result;
        } catch (Exception e) {
            logger.error("Error loading shipment detail {}", shipmentId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get shipment detail: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Validates the request, optionally against an order, checks available inventory, then creates
     * the shipment in ShipInput with its items and a tracking row. For an order it also writes the
     * fulfillment link, order profile and audit entry. All validation happens before the first
     * write, so a rejected request creates no rows. Items come from the request or, when it lists
     * none and an order is given, from the order's items.
     */
    public Map<String, Object> createShipment(Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A null body is treated as empty, so the required-field checks below report the
            // missing field rather than throwing.
            Map<String, Object> request = data == null ? new HashMap<>() : data;
            String shipmentTypeEnumId = asString(request.get("shipmentTypeEnumId"));
            String fromPartyId = asString(request.get("fromPartyId"));
            String toPartyId = asString(request.get("toPartyId"));
            String orderId = asString(request.get("orderId"));

            if (shipmentTypeEnumId == null || shipmentTypeEnumId.isEmpty()) {
                return errorResult("VALIDATION_ERROR", "shipmentTypeEnumId is required");
            }
            if (fromPartyId == null || fromPartyId.isEmpty()) {
                return errorResult("VALIDATION_ERROR", "fromPartyId is required");
            }
            if (toPartyId == null || toPartyId.isEmpty()) {
                return errorResult("VALIDATION_ERROR", "toPartyId is required");
            }
            // Absent items give an empty list; a non-array value, or an element that is not an
            // object, gives null, which is rejected here.
            List<Map<String, Object>> requestedItems = extractShipmentItems(request.get("items"));
            if (requestedItems == null) {
                return errorResult("VALIDATION_ERROR", "items must be an array of objects");
            }
            // Every requested item must name a product and carry a quantity above zero; a quantity
            // of 0, -1 or "abc" converts to null through toPositiveDecimal and fails the whole
            // request.
            if (!requestedItems.isEmpty()) {
                for (Map<String, Object> item : requestedItems) {
                    String productId = asString(item.get("productId"));
                    BigDecimal quantity = toPositiveDecimal(item.get("quantity"));
                    if (SalesLifecycleSupport.isBlank(productId) || quantity == null) {
                        return errorResult("VALIDATION_ERROR", "items[].productId and positive quantity are required");
                    }
                }
            }

            // Starts as the request's items and is replaced by the order's items only when an
            // order is given and the request listed none; this same list later drives item
            // creation.
            List<Map<String, Object>> inventoryValidationItems = requestedItems;
            if (!SalesLifecycleSupport.isBlank(orderId)) {
                EntityValue order = ec.getEntity().find(ORDER_HEADER_ENTITY).condition("orderId", orderId).one();
                if (order == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
                }
                String orderStatus = asString(order.getNoCheckSimple("statusId"));
                // Only OrderApproved and OrderPlaced orders accept a shipment; any other status,
                // null included, is rejected with that status in the message.
                if (!"OrderApproved".equals(orderStatus) && !"OrderPlaced".equals(orderStatus)) {
                    return errorResult("VALIDATION_ERROR", "Order status does not allow shipment creation: " + orderStatus);
                }

                // Only the part with seq id 00001 is checked; parties on other parts of the order
                // are not compared.
                EntityValue primaryPart = ec.getEntity().find(ORDER_PART_ENTITY)
                        .condition("orderId", orderId)
                        .condition("orderPartSeqId", "00001")
                        .one();
                // A missing part, or a blank vendor or customer on it, skips the match for that
                // side, so the request's parties are accepted as given.
                if (primaryPart != null) {
                    String vendorPartyId = asString(primaryPart.getNoCheckSimple("vendorPartyId"));
                    String customerPartyId = asString(primaryPart.getNoCheckSimple("customerPartyId"));
                    if (!SalesLifecycleSupport.isBlank(vendorPartyId) && !vendorPartyId.equals(fromPartyId)) {
                        return errorResult("VALIDATION_ERROR", "fromPartyId does not match order vendor party");
                    }
                    if (!SalesLifecycleSupport.isBlank(customerPartyId) && !customerPartyId.equals(toPartyId)) {
                        return errorResult("VALIDATION_ERROR", "toPartyId does not match order customer party");
                    }
                }

                // With an order and no request items, order items with a product and positive
                // quantity become the shipment's items; if there are none, the shipment is created
                // with no items.
                if (inventoryValidationItems.isEmpty()) {
                    inventoryValidationItems = loadOrderItemsForShipment(ec, orderId);
                }
            }

            // An inventory error map is returned unchanged, so the caller sees
            // INSUFFICIENT_QUANTITY naming the product that fell short.
            Map<String, Object> inventoryCheck = validateInventoryForItems(ec, inventoryValidationItems);
            if (inventoryCheck.containsKey("error")) {
                return inventoryCheck;
            }

            EntityValue shipment = ec.getEntity().makeValue("mantle.shipment.Shipment");
            // Assigns the next primary id from the entity sequence; it is read back after create
            // for the result, the items and the tracking row.
            shipment.setSequencedIdPrimary();
            shipment.set("shipmentTypeEnumId", shipmentTypeEnumId);
            // New shipments always start in ShipInput, whatever status the request carries.
            shipment.set("statusId", "ShipInput");
            shipment.set("fromPartyId", fromPartyId);
            shipment.set("toPartyId", toPartyId);
            // Optional fields are set only when their key is present; a present key with a null
            // value sets the field to null.
            if (request.containsKey("estimatedShipDate")) {
                shipment.set("estimatedShipDate", request.get("estimatedShipDate"));
            }
            if (request.containsKey("estimatedArrivalDate")) {
                shipment.set("estimatedArrivalDate", request.get("estimatedArrivalDate"));
            }
            if (request.containsKey("handlingInstructions")) {
                shipment.set("handlingInstructions", request.get("handlingInstructions"));
            }
            // The shipment row is created before its items because each item row carries its
            // shipmentId.
            shipment.create();

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("shipmentId", shipment.getNoCheckSimple("shipmentId"));
            String shipmentId = asString(shipment.getNoCheckSimple("shipmentId"));
            int createdItemCount = 0;
            // Iterates the same list that passed inventory validation, so the quantities created
            // are the ones that were checked.
            for (Map<String, Object> itemPayload : inventoryValidationItems) {
                String productId = asString(itemPayload.get("productId"));
                BigDecimal quantity = toPositiveDecimal(itemPayload.get("quantity"));
                // Rows from both sources have already passed this same test, so this skip only
                // matters if the list is built some other way.
                if (SalesLifecycleSupport.isBlank(productId) || quantity == null) {
                    continue;
                }
                EntityValue item = ec.getEntity().makeValue("mantle.shipment.ShipmentItem");
                item.set("shipmentId", shipmentId);
                // The seq id is computed from the rows already stored for this shipment, so each
                // item is created before the next iteration asks for an id.
                item.set("shipmentItemSeqId", nextSeqId(ec, "mantle.shipment.ShipmentItem", "shipmentItemSeqId", shipmentId));
                item.set("productId", itemPayload.get("productId"));
                // The converted BigDecimal is stored rather than the raw request value, while
                // productId is stored as sent.
                item.set("quantity", quantity);
                item.create();
                createdItemCount++;
            }
            result.put("createdItemCount", createdItemCount);
            // Creates the tracking row with pickingStatus PENDING and issuePosted N; for ShipInput
            // the item total is computed but not written.
            updateShipmentTrackingForStatus(ec, shipmentId, orderId, "ShipInput");
            // The link, order profile and audit entry are written only for order-backed shipments;
            // a shipment without an orderId gets only its tracking row.
            if (!SalesLifecycleSupport.isBlank(orderId)) {
                SalesLifecycleSupport.upsertFulfillmentLink(ec, orderId, shipmentId, null, null, "ORDER_SHIPMENT", "ACTIVE");
                SalesLifecycleSupport.upsertOrderProfile(ec, orderId, Map.of("latestShipmentId", shipmentId));
                SalesLifecycleSupport.appendAudit(ec, "SHIPMENT", "CREATE", null, "ShipInput", orderId, shipmentId,
                        null, null, Map.of("shipmentTypeEnumId", shipmentTypeEnumId, "createdItemCount", createdItemCount));
            }
            return result;
        } catch (Exception e) {
            logger.error("Error creating shipment", e);
            return errorResult("INTERNAL_ERROR", "Failed to create shipment: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Partially updates the shipment header: each of six fields changes only when its key is in
     * the body, and a key with a null value clears that field. Status is not among them, so this
     * method does not move a shipment through its lifecycle or touch tracking. Parties are not
     * checked against any order.
     */
    public Map<String, Object> updateShipment(String shipmentId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Map<String, Object> request = data == null ? new HashMap<>() : data;
            EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                    .condition("shipmentId", shipmentId)
                    .one();
            if (shipment == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Shipment not found: " + shipmentId);
            }

            if (request.containsKey("shipmentTypeEnumId")) {
                shipment.set("shipmentTypeEnumId", request.get("shipmentTypeEnumId"));
            }
            if (request.containsKey("fromPartyId")) {
                shipment.set("fromPartyId", request.get("fromPartyId"));
            }
            if (request.containsKey("toPartyId")) {
                shipment.set("toPartyId", request.get("toPartyId"));
            }
            if (request.containsKey("estimatedShipDate")) {
                shipment.set("estimatedShipDate", request.get("estimatedShipDate"));
            }
            if (request.containsKey("estimatedArrivalDate")) {
                shipment.set("estimatedArrivalDate", request.get("estimatedArrivalDate"));
            }
            if (request.containsKey("handlingInstructions")) {
                shipment.set("handlingInstructions", request.get("handlingInstructions"));
            }
            // update is still called when the body is empty; the result is success either way.
            shipment.update();

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating shipment {}", shipmentId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update shipment: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Appends one item to an existing shipment under the next seq id and returns that id. Only the
     * presence of productId and quantity is checked; the quantity is stored as sent, and no
     * inventory, order or tracking work is done here.
     */
    public Map<String, Object> addItem(String shipmentId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Map<String, Object> request = data == null ? new HashMap<>() : data;
            String productId = asString(request.get("productId"));
            Object quantity = request.get("quantity");
            if (productId == null || productId.isEmpty()) {
                return errorResult("VALIDATION_ERROR", "productId is required");
            }
            if (quantity == null) {
                return errorResult("VALIDATION_ERROR", "quantity is required");
            }

            EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                    .condition("shipmentId", shipmentId)
                    .one();
            if (shipment == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Shipment not found: " + shipmentId);
            }

            // Computed from rows already stored for this shipment, e.g. items 00001 and 00002
            // yield 00003.
            String seqId = nextSeqId(ec, "mantle.shipment.ShipmentItem", "shipmentItemSeqId", shipmentId);
            EntityValue item = ec.getEntity().makeValue("mantle.shipment.ShipmentItem");
            item.set("shipmentId", shipmentId);
            item.set("shipmentItemSeqId", seqId);
            item.set("productId", productId);
            item.set("quantity", quantity);
            item.create();

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("shipmentId", shipmentId);
            result.put("shipmentItemSeqId", seqId);
            return result;
        } catch (Exception e) {
            logger.error("Error adding shipment item for {}", shipmentId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add shipment item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Changes productId and/or quantity of one item found by shipment id and seq id together; keys
     * absent from the body keep their stored values, and present values are stored as sent.
     */
    public Map<String, Object> updateItem(String shipmentId, String shipmentItemSeqId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Map<String, Object> request = data == null ? new HashMap<>() : data;
            EntityValue item = ec.getEntity().find("mantle.shipment.ShipmentItem")
                    .condition("shipmentId", shipmentId)
                    .condition("shipmentItemSeqId", shipmentItemSeqId)
                    .one();
            if (item == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Shipment item not found: " + shipmentItemSeqId);
            }

            if (request.containsKey("productId")) {
                item.set("productId", request.get("productId"));
            }
            if (request.containsKey("quantity")) {
                item.set("quantity", request.get("quantity"));
            }
            item.update();

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating shipment item {} for {}", shipmentItemSeqId, shipmentId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update shipment item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Deletes one item by shipmentId and seq id; the tracking row is not recalculated here.
     */
    public Map<String, Object> deleteItem(String shipmentId, String shipmentItemSeqId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = ec.getEntity().find("mantle.shipment.ShipmentItem")
                    .condition("shipmentId", shipmentId)
                    .condition("shipmentItemSeqId", shipmentItemSeqId)
                    .one();
            if (item == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Shipment item not found: " + shipmentItemSeqId);
            }
            item.delete();

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting shipment item {} for {}", shipmentItemSeqId, shipmentId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete shipment item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Adds a package to an existing shipment under the next seq id, setting weight, weightUomId
     * and trackingCode only when their keys are present. The returned seq id identifies the
     * package for later update or delete.
     */
    public Map<String, Object> addPackage(String shipmentId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Map<String, Object> request = data == null ? new HashMap<>() : data;
            EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                    .condition("shipmentId", shipmentId)
                    .one();
            if (shipment == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Shipment not found: " + shipmentId);
            }

            // Package ids are numbered apart from item ids, since nextSeqId counts ShipmentPackage
            // rows only.
            String seqId = nextSeqId(ec, "mantle.shipment.ShipmentPackage", "shipmentPackageSeqId", shipmentId);
            EntityValue pkg = ec.getEntity().makeValue("mantle.shipment.ShipmentPackage");
            pkg.set("shipmentId", shipmentId);
            pkg.set("shipmentPackageSeqId", seqId);
            if (request.containsKey("weight")) {
                pkg.set("weight", request.get("weight"));
            }
            if (request.containsKey("weightUomId")) {
                pkg.set("weightUomId", request.get("weightUomId"));
            }
            if (request.containsKey("trackingCode")) {
                pkg.set("trackingCode", request.get("trackingCode"));
            }
            pkg.create();

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("shipmentId", shipmentId);
            result.put("shipmentPackageSeqId", seqId);
            return result;
        } catch (Exception e) {
            logger.error("Error adding shipment package for {}", shipmentId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add shipment package: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Partially updates one package found by shipment id and seq id; only those of the three keys
     * present in the body are changed.
     */
    public Map<String, Object> updatePackage(String shipmentId, String shipmentPackageSeqId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Map<String, Object> request = data == null ? new HashMap<>() : data;
            EntityValue pkg = ec.getEntity().find("mantle.shipment.ShipmentPackage")
                    .condition("shipmentId", shipmentId)
                    .condition("shipmentPackageSeqId", shipmentPackageSeqId)
                    .one();
            if (pkg == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Shipment package not found: " + shipmentPackageSeqId);
            }

            if (request.containsKey("weight")) {
                pkg.set("weight", request.get("weight"));
            }
            if (request.containsKey("weightUomId")) {
                pkg.set("weightUomId", request.get("weightUomId"));
            }
            if (request.containsKey("trackingCode")) {
                pkg.set("trackingCode", request.get("trackingCode"));
            }
            pkg.update();

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating shipment package {} for {}", shipmentPackageSeqId, shipmentId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update shipment package: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Deletes one package by shipmentId and seq id, or reports RESOURCE_NOT_FOUND when that pair
     * does not exist.
     */
    public Map<String, Object> deletePackage(String shipmentId, String shipmentPackageSeqId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue pkg = ec.getEntity().find("mantle.shipment.ShipmentPackage")
                    .condition("shipmentId", shipmentId)
                    .condition("shipmentPackageSeqId", shipmentPackageSeqId)
                    .one();
            if (pkg == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Shipment package not found: " + shipmentPackageSeqId);
            }
            pkg.delete();

            HashMap<String, Object> result = new HashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting shipment package {} for {}", shipmentPackageSeqId, shipmentId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete shipment package: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * True when either the id or the handling instructions contains the keyword, as judged by
     * containsIgnoreCase.
     */
    private static boolean matchesKeyword(String shipmentId, String handlingInstructions, String keyword) {
        return containsIgnoreCase(shipmentId, keyword) || containsIgnoreCase(handlingInstructions, keyword);
    }

    /**
     * Turns the order's items into productId and quantity rows, the same shape
     * extractShipmentItems produces, so createShipment treats both sources alike.
     */
    private List<Map<String, Object>> loadOrderItemsForShipment(ExecutionContext ec, String orderId) {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        EntityList items = ec.getEntity().find(ORDER_ITEM_ENTITY).condition("orderId", orderId).list();
        for (EntityValue item : items) {
            String productId = asString(item.getNoCheckSimple("productId"));
            // Items with no product or with a quantity of zero or less are dropped; a missing
            // quantity also converts to null here.
            BigDecimal quantity = toPositiveDecimal(item.getNoCheckSimple("quantity"));
            if (SalesLifecycleSupport.isBlank(productId) || quantity == null) {
                continue;
            }
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("productId", productId);
            row.put("quantity", quantity);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Converts the raw items value into productId and quantity rows, ignoring any other keys the
     * elements carry. Null input means the field was absent and gives an empty list. A null result
     * means the value had the wrong shape and makes createShipment reject the request.
     */
    private static List<Map<String, Object>> extractShipmentItems(Object rawItems) {
        if (rawItems == null) {
            return new ArrayList<>();
        }
        if (!(rawItems instanceof List<?> list)) {
            return null;
        }
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        for (Object rowRaw : list) {
            // One non-object element invalidates the whole list, not just that element.
            if (!(rowRaw instanceof Map<?, ?> mapRaw)) {
                return null;
            }
            // Values are copied as they are; the caller checks them through toPositiveDecimal.
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("productId", mapRaw.get("productId"));
            row.put("quantity", mapRaw.get("quantity"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Lowercases only the value, then tests whether it contains the keyword exactly as passed; a
     * null value never matches.
     */
    private static boolean containsIgnoreCase(String value, String keyword) {
        return value != null && value.toLowerCase().contains(keyword);
    }

    /**
     * Returns the next seq id for a shipment's child rows of the given entity as a zero-padded
     * string.
     */
    private static String nextSeqId(ExecutionContext ec, String entityName, String seqFieldName, String shipmentId) {
        EntityList existing = ec.getEntity().find(entityName)
                .condition("shipmentId", shipmentId)
                .list();
        // next number after the highest existing one, so ids freed by deletes are not reused
        int maxSeq = existing.size();
        // maxSeq is seeded with the row count and raised to the largest numeric seq id, e.g.
        // stored ids 00001 and 00004 give size 2, maximum 4 and a next id of 00005; leading zeros
        // are dropped by parseInt.
        for (EntityValue row : existing) {
            try {
                maxSeq = Math.max(maxSeq, Integer.parseInt(String.valueOf(row.getNoCheckSimple(seqFieldName))));
            } catch (NumberFormatException e) {
                // non-numeric seq ids do not affect numbering
            }
        }
        int nextSeq = maxSeq + 1;
        // Pads to five digits, e.g. 5 becomes 00005; numbers above 99999 come out wider than five
        // digits.
        return String.format("%05d", nextSeq);
    }

    /**
     * Keeps null as null rather than the text "null", so blank checks can tell an absent value
     * from a present one.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Every failure in this class uses this shape, and createShipment detects it in the inventory
     * check by the error key.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Returns the tracking row as a map, or an immutable empty map when the id is blank or no row
     * exists; callers read its fields with get, which then returns null.
     */
    private Map<String, Object> loadShipmentTracking(ExecutionContext ec, String shipmentId) {
        if (SalesLifecycleSupport.isBlank(shipmentId)) {
            return Map.of();
        }
        EntityValue tracking = ec.getEntity().find(SHIPMENT_TRACKING_ENTITY)
                .condition("shipmentId", shipmentId)
                .one();
        if (tracking == null) {
            return Map.of();
        }
        return toTrackingMap(tracking);
    }

    /**
     * Creates or updates the tracking row for a shipment to reflect the given status and returns
     * it as a map. For the statuses that reach them, quantity fields are set to the current sum of
     * the shipment's item quantities, so they follow the items as stored at the time of the call.
     */
    private Map<String, Object> updateShipmentTrackingForStatus(ExecutionContext ec, String shipmentId, String orderId, String statusId) {
        EntityValue tracking = ec.getEntity().find(SHIPMENT_TRACKING_ENTITY)
                .condition("shipmentId", shipmentId)
                .one();
        // Remembers whether the row is new, so the end of the method calls create or update to
        // match.
        boolean creating;
        if (tracking == null) {
            tracking = ec.getEntity().makeValue(SHIPMENT_TRACKING_ENTITY);
            tracking.set("shipmentId", shipmentId);
            creating = true;
        } else {
            creating = false;
        }

        // A blank orderId leaves any stored orderId in place rather than clearing it.
        if (!SalesLifecycleSupport.isBlank(orderId)) {
            tracking.set("orderId", orderId);
        }
        // Items with a null or unparseable quantity add zero, e.g. quantities 2, null and 3.5
        // total 5.5.
        BigDecimal totalQty = BigDecimal.ZERO;
        EntityList itemList = ec.getEntity().find("mantle.shipment.ShipmentItem")
                .condition("shipmentId", shipmentId)
                .list();
        for (EntityValue item : itemList) {
            totalQty = totalQty.add(toBigDecimal(item.getNoCheckSimple("quantity")));
        }

        // Entry statuses fill pickingStatus and issuePosted only when blank, so applying ShipInput
        // again to an existing row keeps its progress.
        if ("ShipInput".equals(statusId) || "ShipScheduled".equals(statusId)) {
            if (SalesLifecycleSupport.isBlank(asString(tracking.getNoCheckSimple("pickingStatus")))) {
                tracking.set("pickingStatus", "PENDING");
            }
            if (SalesLifecycleSupport.isBlank(asString(tracking.getNoCheckSimple("issuePosted")))) {
                tracking.set("issuePosted", "N");
            }
        }
        // Later statuses overwrite the picking status and copy the total into each quantity field
        // up to their stage; e.g. ShipPacked with items of 2 and 3 sets pickedQty and packedQty to
        // 5 and leaves shippedQty and deliveredQty as stored.
        if ("ShipPicked".equals(statusId)) {
            tracking.set("pickingStatus", "PICKED");
            tracking.set("pickedQty", totalQty);
        }
        if ("ShipPacked".equals(statusId)) {
            tracking.set("pickingStatus", "PICKED");
            tracking.set("pickedQty", totalQty);
            tracking.set("packedQty", totalQty);
        }
        // Shipping always sets issuePosted to Y, while delivery below sets it only when blank, so
        // a value already on the row survives delivery.
        if ("ShipShipped".equals(statusId)) {
            tracking.set("pickingStatus", "PICKED");
            tracking.set("pickedQty", totalQty);
            tracking.set("packedQty", totalQty);
            tracking.set("shippedQty", totalQty);
            tracking.set("issuePosted", "Y");
        }
        if ("ShipDelivered".equals(statusId)) {
            tracking.set("pickingStatus", "PICKED");
            tracking.set("pickedQty", totalQty);
            tracking.set("packedQty", totalQty);
            tracking.set("shippedQty", totalQty);
            tracking.set("deliveredQty", totalQty);
            if (SalesLifecycleSupport.isBlank(asString(tracking.getNoCheckSimple("issuePosted")))) {
                tracking.set("issuePosted", "Y");
            }
        }
        // Cancellation marks picking CANCELLED and leaves the quantity fields as they were;
        // issuePosted becomes N only when blank, so a posted issue stays Y.
        if ("ShipCancelled".equals(statusId)) {
            tracking.set("pickingStatus", "CANCELLED");
            if (SalesLifecycleSupport.isBlank(asString(tracking.getNoCheckSimple("issuePosted")))) {
                tracking.set("issuePosted", "N");
            }
        }

        // Written on every call whatever the status, so currentStatus can hold a status none of
        // the branches above handles.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        tracking.set("currentStatus", statusId);
        tracking.set("lastEventTime", now);
        tracking.set("updatedDate", now);
        if (creating) {
            tracking.create();
        } else {
            tracking.update();
        }
        // Built from the in-memory value just written, so the caller gets the state as saved by
        // this call.
        return toTrackingMap(tracking);
    }

    /**
     * Copies the tracking fields into an insertion-ordered map so responses list them in a fixed
     * order; null fields stay as null entries.
     */
    private Map<String, Object> toTrackingMap(EntityValue row) {
        if (row == null) {
            return Map.of();
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("shipmentId", row.getNoCheckSimple("shipmentId"));
        map.put("orderId", row.getNoCheckSimple("orderId"));
        map.put("currentStatus", row.getNoCheckSimple("currentStatus"));
        map.put("pickingStatus", row.getNoCheckSimple("pickingStatus"));
        map.put("pickedQty", row.getNoCheckSimple("pickedQty"));
        map.put("packedQty", row.getNoCheckSimple("packedQty"));
        map.put("shippedQty", row.getNoCheckSimple("shippedQty"));
        map.put("deliveredQty", row.getNoCheckSimple("deliveredQty"));
        map.put("issuePosted", row.getNoCheckSimple("issuePosted"));
        map.put("lastEventTime", row.getNoCheckSimple("lastEventTime"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    /**
     * Lists the shipment's goods-issue accounting documents as ordered maps, newest posted first,
     * or an immutable empty list for a blank id.
     */
    private List<Map<String, Object>> listAccountingDocsByShipment(ExecutionContext ec, String shipmentId) {
        if (SalesLifecycleSupport.isBlank(shipmentId)) {
            return List.of();
        }
        EntityList rows = ec.getEntity().find(GOODS_ISSUE_ACCOUNTING_ENTITY)
                .condition("shipmentId", shipmentId)
                .orderBy("-postedDate")
                .list();
        ArrayList<Map<String, Object>> docs = new ArrayList<>();
        for (EntityValue row : rows) {
            LinkedHashMap<String, Object> doc = new LinkedHashMap<>();
            doc.put("docId", row.getNoCheckSimple("docId"));
            doc.put("orderId", row.getNoCheckSimple("orderId"));
            doc.put("shipmentId", row.getNoCheckSimple("shipmentId"));
            doc.put("docType", row.getNoCheckSimple("docType"));
            doc.put("amount", row.getNoCheckSimple("amount"));
            doc.put("currencyUomId", row.getNoCheckSimple("currencyUomId"));
            doc.put("statusId", row.getNoCheckSimple("statusId"));
            doc.put("postedDate", row.getNoCheckSimple("postedDate"));
            docs.add(doc);
        }
        return docs;
    }

    /**
     * Checks that, per product, the summed requested quantity does not exceed the
     * available-to-promise total across all of that product's asset rows. Returns a success map,
     * or an INSUFFICIENT_QUANTITY error map for the first short product found. A null or empty
     * list always succeeds.
     */
    private Map<String, Object> validateInventoryForItems(ExecutionContext ec, List<Map<String, Object>> items) {
        if (items == null || items.isEmpty()) {
            return Map.of("success", true);
        }

        // Lines for the same product are summed before the check, e.g. two lines of one product
        // with 2 and 3 require 5, so assets totalling 4 fail although each line alone would pass.
        HashMap<String, BigDecimal> requiredByProduct = new HashMap<>();
        for (Map<String, Object> map : items) {
            String productId = asString(map.get("productId"));
            BigDecimal quantity = toPositiveDecimal(map.get("quantity"));
            if (SalesLifecycleSupport.isBlank(productId) || quantity == null) {
                continue;
            }
            requiredByProduct.put(productId, requiredByProduct.getOrDefault(productId, BigDecimal.ZERO).add(quantity));
        }
        // Iteration follows HashMap order, so which product is reported when several are short is
        // not fixed.
        for (Map.Entry<String, BigDecimal> entry : requiredByProduct.entrySet()) {
            EntityList assets = ec.getEntity().find(INVENTORY_ASSET_ENTITY)
                    .condition("productId", entry.getKey())
                    .list();
            // Asset rows with a null or unparseable availableToPromiseTotal count as zero, and
            // negative totals lower the sum.
            BigDecimal available = BigDecimal.ZERO;
            for (EntityValue asset : assets) {
                available = available.add(toBigDecimal(asset.getNoCheckSimple("availableToPromiseTotal")));
            }
            // Equal amounts pass, e.g. 5 available for 5 required.
            if (available.compareTo(entry.getValue()) < 0) {
                return errorResult("INSUFFICIENT_QUANTITY",
                        "Insufficient available inventory for product " + entry.getKey());
            }
        }
        return Map.of("success", true);
    }

    /**
     * Converts any value to BigDecimal without throwing: null and unparseable text give zero, a
     * BigDecimal is returned as is, and other numbers go through their double value.
     */
    private static BigDecimal toBigDecimal(Object raw) {
        if (raw == null) {
            return BigDecimal.ZERO;
        }
        if (raw instanceof BigDecimal value) {
            return value;
        }
        // Going through doubleValue turns an Integer 3 into 3.0, and a long beyond double
        // precision loses its low digits.
        if (raw instanceof Number number) {
            return BigDecimal.valueOf(number.doubleValue());
        }
        // Other input goes through its string form, so "2.50" parses exactly while "abc" falls
        // back to zero.
        try {
            return new BigDecimal(String.valueOf(raw));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Returns the value only when strictly above zero, otherwise null, so zero, negatives, null
     * and unparseable input all read as missing to the callers.
     */
    private static BigDecimal toPositiveDecimal(Object raw) {
        BigDecimal value = toBigDecimal(raw);
        return value.compareTo(BigDecimal.ZERO) > 0 ? value : null;
    }
}
