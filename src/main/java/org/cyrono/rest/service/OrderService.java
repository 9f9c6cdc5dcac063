/*
 * Exposes order operations as map-in, map-out methods: paged listing, a full detail view,
 * creating, updating, copying and deleting order headers, maintaining items, parties and BOM
 * configs, and a cross-company transfer that spawns a shipment plus a linked order. Each public
 * method opens its own ExecutionContext from ecf and turns authorization checks off unless they
 * were already off. A finally block then restores them and destroys the context, so helpers
 * receive that ec and must not keep it. Failures come back as maps built by error rather than as
 * exceptions. Lifecycle fields such as order type, mode, approval and demand statuses live in a
 * profile kept through SalesLifecycleSupport, while the header, part 00001, items and parties hold
 * the core data.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Order Service
 * Integrates with Mantle order entities
 */
public class OrderService {
    private static final Logger logger = LoggerFactory.getLogger(OrderService.class);

    /**
     * Entity names passed to find and makeValue; the BOM config and MRP demand entities sit under
     * cyrono.api and the rest under mantle or cyrono.basic.
     */
    private static final String ORDER_HEADER = "mantle.order.OrderHeader";
    private static final String ORDER_ITEM = "mantle.order.OrderItem";
    private static final String ORDER_PART = "mantle.order.OrderPart";
    private static final String ORDER_PARTY = "mantle.order.OrderPartParty";
    private static final String ORDER_ITEM_WORK_EFFORT = "mantle.order.OrderItemWorkEffort";
    private static final String ORDER_CONTENT = "mantle.order.OrderContent";
    private static final String ORDER_NOTE = "mantle.order.OrderNote";
    private static final String ORDER_EMAIL_MESSAGE = "mantle.order.OrderEmailMessage";
    private static final String ORDER_BOM_CONFIG = "cyrono.api.SalesOrderBomConfig";
    private static final String MRP_DEMAND_ENTITY = "cyrono.api.MrpDemand";

    private static final String PAYMENT = "mantle.account.payment.Payment";
    private static final String SHIPMENT = "mantle.shipment.Shipment";
    private static final String SHIPMENT_ITEM = "mantle.shipment.ShipmentItem";
    private static final String FACILITY = "mantle.facility.Facility";
    private static final String POSTAL_ADDRESS = "mantle.party.contact.PostalAddress";
    private static final String TELECOM_NUMBER = "mantle.party.contact.TelecomNumber";
    private static final String ENUMERATION = "cyrono.basic.Enumeration";

    /**
     * Source of a fresh ExecutionContext for every public call; no context-bound object is kept in
     * fields between calls.
     */
    private final ExecutionContextFactory ecf;
    /**
     * Null when the one-argument constructor is used; createAutoProcurementOrder then returns an
     * INTERNAL_ERROR map instead of creating a purchase order.
     */
    private final ProcurementService procurementService;

    /**
     * Builds a service without procurement support, so automatic purchase orders can never be
     * created by this instance.
     */
    public OrderService(ExecutionContextFactory ecf) {
        this(ecf, null);
    }

    public OrderService(ExecutionContextFactory ecf, ProcurementService procurementService) {
        this.ecf = ecf;
        this.procurementService = procurementService;
    }

    /**
     * Returns one page of order summaries filtered by exact statusId and by a keyword matched
     * against orderId or orderName. Paging and totals come from CommercialListQuerySupport and are
     * echoed back. Each row is enriched with profile fields, the customer of part 00001 and the
     * first linked work effort, so every row costs several extra queries on top of the page query.
     */
    public Map<String, Object> listOrders(int pageIndex, int pageSize, String statusId, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether authz was already off; the finally block re-enables it only
        // when this call turned it off, so an outer caller that disabled authz keeps that state.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind find = ec.getEntity().find(ORDER_HEADER);
            
            // A null or blank statusId applies no status filter.
            if (!isBlank(statusId)) {
                find.condition("statusId", statusId);
            }
            CommercialListQuerySupport.addContainsAny(ec, find, searchKeyword, "orderId", "orderName");
            
            // Sorts by entryDate descending, then orderId ascending, so rows with equal entry
            // dates keep a stable order across pages.
            CommercialListQuerySupport.Page resultPage = CommercialListQuerySupport.execute(
                    find.orderBy("-entryDate,orderId"), pageIndex, pageSize);
            // Status descriptions are loaded once per call and reused for every row and for the
            // referenceData block.
            CyronoReferenceDataSupport.ReferenceData orderStatuses =
                    CyronoReferenceDataSupport.loadStatusItems(ec, "OrderHeader");
            
            List<Map<String, Object>> orders = new ArrayList<>();
            for (EntityValue order : resultPage.rows()) {
                    String orderId = asString(order.getNoCheckSimple("orderId"));
                    String orderName = asString(order.getNoCheckSimple("orderName"));

                    // Lifecycle fields such as mode, type and demand statuses come from the order
                    // profile, not from the header row.
                    Map<String, Object> profile = SalesLifecycleSupport.loadOrderProfile(ec, orderId);
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("orderId", orderId);
                    item.put("orderName", orderName);
                    String orderStatusId = asString(order.getNoCheckSimple("statusId"));
                    item.put("statusId", orderStatusId);
                    item.put("statusDescription", orderStatuses.descriptions().get(orderStatusId));
                    item.put("currencyUomId", order.getNoCheckSimple("currencyUomId"));
                    item.put("grandTotal", order.getNoCheckSimple("grandTotal"));
                    item.put("placedDate", order.getNoCheckSimple("placedDate"));
                    item.put("entryDate", order.getNoCheckSimple("entryDate"));
                    item.put("orderMode", profile.get("orderMode"));
                    item.put("orderType", profile.get("orderType"));
                    item.put("approvalStatus", profile.get("approvalStatus"));
                    item.put("fulfillmentStatus", profile.get("fulfillmentStatus"));
                    item.put("mtoDemandStatus", profile.get("mtoDemandStatus"));
                    item.put("procurementDemandStatus", profile.get("procurementDemandStatus"));

                    // The customer is read from the primary part 00001; an order without that part
                    // reports a null customerPartyId.
                    EntityValue primaryPart = findPrimaryOrderPart(ec, orderId);
                    item.put("customerPartyId", primaryPart == null ? null : primaryPart.getNoCheckSimple("customerPartyId"));
                    // At most one work effort id is shown per order, taken from the first item
                    // link found by findFirstOrderWorkEffortId.
                    item.put("workEffortId", findFirstOrderWorkEffortId(ec, orderId));

                    orders.add(item);
                }

            // A HashMap, so the key order of the page envelope is not fixed, unlike the
            // LinkedHashMap rows inside it.
            Map<String, Object> result = new HashMap<>();
            result.put("data", orders);
            result.put("pageIndex", resultPage.pageIndex());
            result.put("pageSize", resultPage.pageSize());
            result.put("totalCount", resultPage.totalCount());
            result.put("totalPages", resultPage.totalPages());
            // referenceData carries the status reference data as shaped by responseField, so
            // clients can label statusId values without a second request.
            result.put("referenceData", Map.of("statusId", CyronoReferenceDataSupport.responseField(orderStatuses)));
            return result;
        } catch (Exception e) {
            logger.error("Error listing orders", e);
            return error("INTERNAL_ERROR", "Failed to list orders: " + e.getMessage());
        } finally {
            // Every public method ends with this pair: restore authz only if this call disabled
            // it, then destroy the context opened at the start.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Assembles the full order view: header fields, profile lifecycle fields, shipping info,
     * items, parts with nested items and parties, a flat party list, BOM configs, demands,
     * fulfillment links, payments, notes, contents, email messages and audit entries. A missing
     * header yields RESOURCE_NOT_FOUND. The result is a LinkedHashMap, so keys appear in the order
     * they are put.
     */
    public Map<String, Object> getOrderDetail(String orderId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
                    CyronoReferenceDataSupport.ReferenceData orderStatuses =
                            CyronoReferenceDataSupport.loadStatusItems(ec, "OrderHeader");
                    // Order lookup by primary key; one() gives null when no header has this
                    // orderId.
                    EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
                    if (order == null) {
                        return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
                    }

                    Map<String, Object> profile = SalesLifecycleSupport.loadOrderProfile(ec, orderId);
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("orderId", orderId);
                    result.put("orderName", order.getNoCheckSimple("orderName"));
                    String orderStatusId = asString(order.getNoCheckSimple("statusId"));
                    result.put("statusId", orderStatusId);
                    result.put("statusDescription", orderStatuses.descriptions().get(orderStatusId));
                    result.put("currencyUomId", order.getNoCheckSimple("currencyUomId"));
                    result.put("grandTotal", order.getNoCheckSimple("grandTotal"));
                    result.put("placedDate", order.getNoCheckSimple("placedDate"));
                    result.put("entryDate", order.getNoCheckSimple("entryDate"));

                    // Profile keys absent from the stored profile simply come through as null
                    // values in the response.
                    result.put("orderType", profile.get("orderType"));
                    result.put("orderMode", profile.get("orderMode"));
                    result.put("approvalRequired", profile.get("approvalRequired"));
                    result.put("approvalStatus", profile.get("approvalStatus"));
                    result.put("approvedByPartyId", profile.get("approvedByPartyId"));
                    result.put("approvedDate", profile.get("approvedDate"));
                    result.put("rejectedByPartyId", profile.get("rejectedByPartyId"));
                    result.put("rejectedDate", profile.get("rejectedDate"));
                    result.put("triggerProcurement", profile.get("triggerProcurement"));
                    result.put("fulfillmentStatus", profile.get("fulfillmentStatus"));
                    result.put("mtoDemandStatus", profile.get("mtoDemandStatus"));
                    result.put("procurementDemandStatus", profile.get("procurementDemandStatus"));
                    result.put("latestShipmentId", profile.get("latestShipmentId"));
                    result.put("latestInvoiceId", profile.get("latestInvoiceId"));

                    // shippingInfo is null when the order has no part rows at all.
                    result.put("shippingInfo", getOrderShippingInfo(ec, orderId));
                    result.put("items", getOrderItems(ec, orderId));
                    result.put("parts", getOrderParts(ec, orderId));
                    result.put("parties", getOrderParties(ec, orderId));
                    result.put("bomConfigs", getOrderBomConfigs(ec, orderId));
                    // Demands and fulfillment links are read through SalesLifecycleSupport, the
                    // same sources deleteOrder checks before allowing deletion.
                    result.put("demands", SalesLifecycleSupport.listOrderDemands(ec, orderId));
                    result.put("links", SalesLifecycleSupport.listOrderFulfillmentLinks(ec, orderId));
                    result.put("payments", getOrderPayments(ec, orderId));
                    result.put("notes", getOrderNotes(ec, orderId));
                    result.put("contents", getOrderContents(ec, orderId));
                    result.put("emailMessages", getOrderEmailMessages(ec, orderId));
                    result.put("auditLogs", SalesLifecycleSupport.listOrderAudits(ec, orderId, 80));
                    return result;
        } catch (Exception e) {
            logger.error("Error getting order detail {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to get order detail: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Treats an order as a purchase order only when at least one of its parts has a non-blank
     * vendorPartyId; otherwise the loaded detail is dropped and RESOURCE_NOT_FOUND is returned.
     * Error maps from getOrderDetail, such as a missing order, pass through with their original
     * code. Example: an order whose only part has vendorPartyId null yields "Purchase order not
     * found".
     */
    public Map<String, Object> getPurchaseOrderDetail(String orderId) {
        Map<String, Object> detail = getOrderDetail(orderId);
        // Failure maps carry error=true; returning them unchanged keeps the original errorCode for
        // the caller.
        if (detail == null || Boolean.TRUE.equals(detail.get("error"))) {
            return detail;
        }
        Object rawParts = detail.get("parts");
        // parts is the list built by getOrderParts; any entry that is not a map is ignored.
        if (rawParts instanceof List<?> parts) {
            for (Object rawPart : parts) {
                if (rawPart instanceof Map<?, ?> part && !isBlank(asString(part.get("vendorPartyId")))) {
                    return detail;
                }
            }
        }
        return error("RESOURCE_NOT_FOUND", "Purchase order not found: " + orderId);
    }

    /**
     * Validates the whole payload before writing anything, then creates the header in OrderOpen,
     * the primary part 00001, the customer and optional vendor party rows, the items, the
     * lifecycle profile and, for MTO orders, planning demands, and finally appends a CREATE audit.
     * On success only the new orderId is returned. Checks run in a fixed order and the first
     * failure wins: name, currency, order type, customer, vendor, dates, totals, then items.
     */
    public Map<String, Object> createOrder(Map<String, Object> data) {
        // Name and currency are checked before an ExecutionContext is obtained, so these failures
        // need no cleanup.
        String orderName = asString(data != null ? data.get("orderName") : null);
        if (isBlank(orderName)) {
            return error("VALIDATION_ERROR", "orderName is required");
        }
        String currencyUomId = asString(data != null ? data.get("currencyUomId") : null);
        if (isBlank(currencyUomId)) {
            return error("VALIDATION_ERROR", "currencyUomId is required");
        }
        
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Makes sure the context has a user id before any entity is written.
            ensureUserContext(ec);
            Map<String, Object> payload = data == null ? Map.of() : data;
            // normalizeOrderTypeInput gives null both for an absent key and for an unrecognized
            // value, so containsKey separates not-sent (defaults to STANDARD) from
            // sent-but-invalid (error). An explicit null or blank value counts as sent and is
            // rejected.
            String orderType = normalizeOrderTypeInput(payload.get("orderType"));
            if (payload.containsKey("orderType") && orderType == null) {
                return error("VALIDATION_ERROR", "orderType must be STANDARD, FREE_OF_CHARGE, or RETURN");
            }
            if (isBlank(orderType)) {
                orderType = "STANDARD";
            }

            // The customer may be given directly or taken from the first parties[] entry whose
            // roleTypeId contains "customer".
            String customerPartyId = resolveCustomerPartyId(payload);
            if (isBlank(customerPartyId)) {
                return error("VALIDATION_ERROR", "customerPartyId is required");
            }
            // partyExists accepts a matching Party row or a matching Person row.
            if (!partyExists(ec, customerPartyId)) {
                return error("RESOURCE_NOT_FOUND", "Customer party not found: " + customerPartyId);
            }

            String vendorPartyId = asString(payload.get("vendorPartyId"));
            // The vendor is optional; only a supplied id has to resolve to an existing party.
            if (!isBlank(vendorPartyId) && !partyExists(ec, vendorPartyId)) {
                return error("RESOURCE_NOT_FOUND", "Vendor party not found: " + vendorPartyId);
            }

            // Same present-but-invalid rule as orderType: a key sent with a null or unparseable
            // value fails, while an absent key leaves the date unset.
            Timestamp placedDate = toTimestamp(payload.get("placedDate"));
            if (payload.containsKey("placedDate") && placedDate == null) {
                return error("VALIDATION_ERROR", "placedDate is invalid");
            }
            Timestamp requestedDeliveryDate = toTimestamp(payload.get("requestedDeliveryDate"));
            if (payload.containsKey("requestedDeliveryDate") && requestedDeliveryDate == null) {
                return error("VALIDATION_ERROR", "requestedDeliveryDate is invalid");
            }
            // Only a strictly earlier delivery date is rejected, so equal dates pass.
            if (placedDate != null && requestedDeliveryDate != null && requestedDeliveryDate.before(placedDate)) {
                return error("VALIDATION_ERROR", "requestedDeliveryDate must be on or after placedDate");
            }

            // null means no explicit total; it may later be filled from the items.
            BigDecimal grandTotal = null;
            if (payload.containsKey("grandTotal")) {
                // Zero is accepted; negative or unparseable values both become null and fail.
                grandTotal = toNonNegativeDecimal(payload.get("grandTotal"));
                if (grandTotal == null) {
                    return error("VALIDATION_ERROR", "grandTotal must be a non-negative number");
                }
            }

            // null means items was present but not a list, or contained a non-map element; an
            // absent items key gives an empty list and the order is created without items.
            List<Map<String, Object>> requestedItems = extractOrderItems(payload.get("items"));
            if (requestedItems == null) {
                return error("VALIDATION_ERROR", "items must be an array of objects");
            }
            if (!requestedItems.isEmpty()) {
                // Every item is checked before any row is written, so one bad item rejects the
                // request with nothing created.
                for (Map<String, Object> item : requestedItems) {
                    String productId = asString(item.get("productId"));
                    BigDecimal quantity = toPositiveDecimal(item.get("quantity"));
                    BigDecimal unitAmount = toNonNegativeDecimal(item.get("unitAmount"));
                    if (isBlank(productId)) {
                        return error("VALIDATION_ERROR", "items[].productId is required");
                    }
                    if (quantity == null) {
                        return error("VALIDATION_ERROR", "items[].quantity must be a positive number");
                    }
                    if (unitAmount == null) {
                        return error("VALIDATION_ERROR", "items[].unitAmount must be a non-negative number");
                    }
                }
                // Total is the sum of quantity × unitAmount. Example: items 2 × 10.00 and 1 × 5.50
                // give 25.50; an explicit grandTotal of 20 is rejected, 30 is kept as given, and
                // an absent grandTotal becomes 25.50.
                BigDecimal computedTotal = calculateItemsTotal(requestedItems);
                if (grandTotal != null && grandTotal.compareTo(computedTotal) < 0) {
                    return error("VALIDATION_ERROR", "grandTotal must be greater than or equal to items total");
                }
                if (grandTotal == null) {
                    grandTotal = computedTotal;
                }
            }

            // FREE_OF_CHARGE rejects any positive explicit total or positive item price; an order
            // whose items all cost 0 passes because its computed total is 0.
            if ("FREE_OF_CHARGE".equals(orderType)) {
                if (grandTotal != null && grandTotal.compareTo(BigDecimal.ZERO) > 0) {
                    return error("VALIDATION_ERROR", "FREE_OF_CHARGE order requires grandTotal = 0");
                }
                for (Map<String, Object> item : requestedItems) {
                    BigDecimal unitAmount = toNonNegativeDecimal(item.get("unitAmount"));
                    if (unitAmount != null && unitAmount.compareTo(BigDecimal.ZERO) > 0) {
                        return error("VALIDATION_ERROR", "FREE_OF_CHARGE order items require unitAmount = 0");
                    }
                }
                // Also sets 0 when neither a total nor items were supplied, so a free order never
                // has a null total.
                grandTotal = BigDecimal.ZERO;
            }

            // The header is created first so its sequenced orderId exists before the part, party
            // and item rows that reference it.
            EntityValue order = ec.getEntity().makeValue(ORDER_HEADER);
            order.set("orderName", orderName);
            order.set("currencyUomId", currencyUomId);
            order.set("statusId", "OrderOpen");
            // entryDate is the server time of creation; placedDate is stored only when the caller
            // supplied one.
            order.set("entryDate", new Timestamp(System.currentTimeMillis()));
            if (grandTotal != null) order.set("grandTotal", grandTotal);
            if (placedDate != null) order.set("placedDate", placedDate);
            // Assigns the next orderId from the entity sequence; the id is read back after create.
            order.setSequencedIdPrimary();
            order.create();
            String orderId = asString(order.getNoCheckSimple("orderId"));

            // The primary part takes the order name as partName and OrderOpen as status; a null
            // vendor leaves that field unset.
            ensurePrimaryOrderPart(ec, orderId, vendorPartyId, customerPartyId, "OrderOpen", orderName);
            // Roles are stored as the literal role ids Customer and Vendor on part 00001;
            // ensureOrderPartParty skips a combination that already exists.
            ensureOrderPartParty(ec, orderId, "00001", customerPartyId, "Customer");
            if (!isBlank(vendorPartyId)) {
                ensureOrderPartParty(ec, orderId, "00001", vendorPartyId, "Vendor");
            }

            // Items are attached to part 00001 in payload order; nextOrderItemSeqId re-queries
            // existing items each time, so ids run 00001, 00002 and so on.
            for (Map<String, Object> itemPayload : requestedItems) {
                EntityValue item = ec.getEntity().makeValue(ORDER_ITEM);
                item.set("orderId", orderId);
                item.set("orderItemSeqId", nextOrderItemSeqId(ec, orderId));
                item.set("orderPartSeqId", "00001");
                item.set("productId", itemPayload.get("productId"));
                item.set("itemDescription", itemPayload.get("itemDescription"));
                // Values are re-parsed from the payload; the validation above guarantees quantity
                // and unitAmount are non-null here.
                item.set("quantity", toPositiveDecimal(itemPayload.get("quantity")));
                item.set("unitAmount", toNonNegativeDecimal(itemPayload.get("unitAmount")));
                item.set("itemTypeEnumId", itemPayload.get("itemTypeEnumId"));
                item.create();
            }

            // Defaults: orderMode MTP, approvalRequired Y and triggerProcurement N; approval
            // starts at DRAFT, fulfillment at PENDING and both demand statuses at NONE. Caller
            // values pass through as trimmed strings without normalization at this point.
            Map<String, Object> profilePatch = new LinkedHashMap<>();
            profilePatch.put("orderType", orderType);
            profilePatch.put("orderMode", firstNonBlank(asString(payload.get("orderMode")), "MTP"));
            profilePatch.put("approvalRequired", firstNonBlank(asString(payload.get("approvalRequired")), "Y"));
            profilePatch.put("approvalStatus", "DRAFT");
            profilePatch.put("triggerProcurement", firstNonBlank(asString(payload.get("triggerProcurement")), "N"));
            profilePatch.put("fulfillmentStatus", "PENDING");
            profilePatch.put("mtoDemandStatus", "NONE");
            profilePatch.put("procurementDemandStatus", "NONE");
            SalesLifecycleSupport.upsertOrderProfile(ec, orderId, profilePatch);

            int createdPlanningDemands = 0;
            // The mode is normalized by SalesLifecycleSupport before the MTO comparison, so the
            // raw caller string is not compared directly.
            if ("MTO".equals(SalesLifecycleSupport.normalizeOrderMode(profilePatch.get("orderMode")))) {
                // The due date prefers requestedDeliveryDate and falls back to placedDate; when
                // both are null the planning demands carry no dueDate.
                Timestamp planningDueDate = requestedDeliveryDate != null ? requestedDeliveryDate : placedDate;
                createdPlanningDemands = createPlanningDemandsForMtoOrder(ec, orderId, requestedItems, planningDueDate);
            }

            // Records a transition from no status to OrderOpen with summary counts; Map.of rejects
            // null values, and each value here has been validated or defaulted to non-null.
            SalesLifecycleSupport.appendAudit(
                    ec,
                    "ORDER",
                    "CREATE",
                    null,
                    "OrderOpen",
                    orderId,
                    null,
                    null,
                    null,
                    Map.of(
                            "orderName", orderName,
                            "orderType", orderType,
                            "customerPartyId", customerPartyId,
                            "itemCount", requestedItems.size(),
                            "planningDemandCount", createdPlanningDemands));
            // Only the id is returned; callers read the rest through getOrderDetail.
            return Map.of("orderId", orderId);
        } catch (Exception e) {
            logger.error("Error creating order", e);
            return error("INTERNAL_ERROR", "Failed to create order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Partially updates the header from whichever of orderName, currencyUomId, grandTotal and
     * placedDate are present, then patches the profile fields orderType, orderMode,
     * approvalRequired and triggerProcurement. Completed and cancelled orders are rejected with
     * FORBIDDEN; every other status may be edited. Header values are stored as received, without
     * the parsing and range checks createOrder applies, and the whole payload is written to the
     * audit.
     */
    public Map<String, Object> updateOrder(String orderId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
            String currentStatus = asString(order.getNoCheckSimple("statusId"));
            if ("OrderCompleted".equals(currentStatus) || "OrderCancelled".equals(currentStatus)) {
                return error("FORBIDDEN", "Order cannot be edited in status: " + currentStatus);
            }
            
            Map<String, Object> payload = data == null ? Map.of() : data;
            // containsKey is used, so a key sent with a null value clears that header field.
            if (payload.containsKey("orderName")) order.set("orderName", payload.get("orderName"));
            if (payload.containsKey("currencyUomId")) order.set("currencyUomId", payload.get("currencyUomId"));
            if (payload.containsKey("grandTotal")) order.set("grandTotal", payload.get("grandTotal"));
            if (payload.containsKey("placedDate")) order.set("placedDate", payload.get("placedDate"));
            order.update();

            Map<String, Object> patch = new LinkedHashMap<>();
            // orderType is the only profile field normalized here; aliases such as STD, FOC or RET
            // map to the canonical names.
            if (payload.containsKey("orderType")) {
                String normalizedOrderType = normalizeOrderTypeInput(payload.get("orderType"));
                if (normalizedOrderType == null) {
                    return error("VALIDATION_ERROR", "orderType must be STANDARD, FREE_OF_CHARGE, or RETURN");
                }
                patch.put("orderType", normalizedOrderType);
            }
            if (payload.containsKey("orderMode")) patch.put("orderMode", payload.get("orderMode"));
            if (payload.containsKey("approvalRequired")) patch.put("approvalRequired", payload.get("approvalRequired"));
            if (payload.containsKey("triggerProcurement")) patch.put("triggerProcurement", payload.get("triggerProcurement"));
            // The profile is touched only when at least one profile key was sent.
            if (!patch.isEmpty()) {
                SalesLifecycleSupport.upsertOrderProfile(ec, orderId, patch);
            }

            // The unchanged status is recorded as both old and new value because only data fields
            // change here.
            SalesLifecycleSupport.appendAudit(
                    ec, "ORDER", "UPDATE", currentStatus, currentStatus, orderId,
                    null, null, null, payload);
            return Map.of("orderId", orderId, "success", true);
        } catch (Exception e) {
            logger.error("Error updating order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to update order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Clones an order into a new OrderOpen header linked by parentOrderId, copying currency,
     * total, the primary part's vendor and customer, every item and every party row. The clone
     * gets a fresh profile that keeps the source's type, mode, approval flag and procurement flag
     * but resets all statuses and references. Items and parties from any source part land on part
     * 00001 of the copy. Returns the new id and the counts of copied items and parties.
     */
    public Map<String, Object> copyOrder(String sourceOrderId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue sourceOrder = ec.getEntity().find(ORDER_HEADER).condition("orderId", sourceOrderId).one();
            if (sourceOrder == null) {
                return error("RESOURCE_NOT_FOUND", "Order not found: " + sourceOrderId);
            }

            Map<String, Object> payload = data == null ? Map.of() : data;
            String sourceOrderName = asString(sourceOrder.getNoCheckSimple("orderName"));
            // Name precedence: payload orderName, then the source name plus " - COPY", then
            // "Copied Order". Example: a source named "Pumps" gives "Pumps - COPY".
            String copiedOrderName = firstNonBlank(
                    asString(payload.get("orderName")),
                    sourceOrderName == null ? null : sourceOrderName + " - COPY",
                    "Copied Order");

            EntityValue copiedOrder = ec.getEntity().makeValue(ORDER_HEADER);
            copiedOrder.set("orderName", copiedOrderName);
            copiedOrder.set("currencyUomId", sourceOrder.getNoCheckSimple("currencyUomId"));
            copiedOrder.set("statusId", "OrderOpen");
            // placedDate is not copied, so the copy starts without a placed date.
            copiedOrder.set("entryDate", new Timestamp(System.currentTimeMillis()));
            copiedOrder.set("parentOrderId", sourceOrderId);
            copiedOrder.set("grandTotal", sourceOrder.getNoCheckSimple("grandTotal"));
            copiedOrder.setSequencedIdPrimary();
            copiedOrder.create();
            String copiedOrderId = asString(copiedOrder.getNoCheckSimple("orderId"));

            // Vendor and customer come from the source's part 00001; when that part is missing,
            // ensurePrimaryOrderPart receives nulls and leaves both fields unset.
            EntityValue sourcePrimaryPart = findPrimaryOrderPart(ec, sourceOrderId);
            ensurePrimaryOrderPart(
                    ec,
                    copiedOrderId,
                    sourcePrimaryPart == null ? null : asString(sourcePrimaryPart.getNoCheckSimple("vendorPartyId")),
                    sourcePrimaryPart == null ? null : asString(sourcePrimaryPart.getNoCheckSimple("customerPartyId")),
                    "OrderOpen",
                    copiedOrderName);

            int copiedItemCount = 0;
            EntityList sourceItems = ec.getEntity().find(ORDER_ITEM).condition("orderId", sourceOrderId).list();
            // Item ids are renumbered in the copy by nextOrderItemSeqId rather than kept from the
            // source, so gaps in the source numbering close up.
            for (EntityValue sourceItem : sourceItems) {
                String copiedItemSeqId = nextOrderItemSeqId(ec, copiedOrderId);
                EntityValue copiedItem = ec.getEntity().makeValue(ORDER_ITEM);
                copiedItem.set("orderId", copiedOrderId);
                copiedItem.set("orderItemSeqId", copiedItemSeqId);
                copiedItem.set("orderPartSeqId", "00001");
                copiedItem.set("productId", sourceItem.getNoCheckSimple("productId"));
                copiedItem.set("itemDescription", sourceItem.getNoCheckSimple("itemDescription"));
                copiedItem.set("quantity", sourceItem.getNoCheckSimple("quantity"));
                copiedItem.set("unitAmount", sourceItem.getNoCheckSimple("unitAmount"));
                copiedItem.set("itemTypeEnumId", sourceItem.getNoCheckSimple("itemTypeEnumId"));
                copiedItem.create();
                copiedItemCount++;
            }

            int copiedPartyCount = 0;
            EntityList sourceParties = ec.getEntity().find(ORDER_PARTY).condition("orderId", sourceOrderId).list();
            // sequenceNum is kept from the source row, while the part is always set to 00001.
            for (EntityValue sourceParty : sourceParties) {
                EntityValue copiedParty = ec.getEntity().makeValue(ORDER_PARTY);
                copiedParty.set("orderId", copiedOrderId);
                copiedParty.set("orderPartSeqId", "00001");
                copiedParty.set("partyId", sourceParty.getNoCheckSimple("partyId"));
                copiedParty.set("roleTypeId", sourceParty.getNoCheckSimple("roleTypeId"));
                copiedParty.set("sequenceNum", sourceParty.getNoCheckSimple("sequenceNum"));
                copiedParty.create();
                copiedPartyCount++;
            }

            // Approval, rejection, shipment and invoice references are written explicitly as null
            // so the copy inherits none of the source's progress.
            Map<String, Object> sourceProfile = SalesLifecycleSupport.loadOrderProfile(ec, sourceOrderId);
            Map<String, Object> copiedProfile = new LinkedHashMap<>();
            copiedProfile.put("orderType", sourceProfile.get("orderType"));
            copiedProfile.put("orderMode", sourceProfile.get("orderMode"));
            copiedProfile.put("approvalRequired", sourceProfile.get("approvalRequired"));
            copiedProfile.put("approvalStatus", "DRAFT");
            copiedProfile.put("triggerProcurement", sourceProfile.get("triggerProcurement"));
            copiedProfile.put("fulfillmentStatus", "PENDING");
            copiedProfile.put("mtoDemandStatus", "NONE");
            copiedProfile.put("procurementDemandStatus", "NONE");
            copiedProfile.put("approvedByPartyId", null);
            copiedProfile.put("approvedDate", null);
            copiedProfile.put("rejectedByPartyId", null);
            copiedProfile.put("rejectedDate", null);
            copiedProfile.put("latestShipmentId", null);
            copiedProfile.put("latestInvoiceId", null);
            SalesLifecycleSupport.upsertOrderProfile(ec, copiedOrderId, copiedProfile);

            // The audit is written against the new order with the source id in the details.
            SalesLifecycleSupport.appendAudit(
                    ec,
                    "ORDER",
                    "COPY",
                    null,
                    "OrderOpen",
                    copiedOrderId,
                    null,
                    null,
                    null,
                    Map.of("sourceOrderId", sourceOrderId));

            return Map.of(
                    "orderId", copiedOrderId,
                    "sourceOrderId", sourceOrderId,
                    "copiedItemCount", copiedItemCount,
                    "copiedPartyCount", copiedPartyCount);
        } catch (Exception e) {
            logger.error("Error copying order {}", sourceOrderId, e);
            return error("INTERNAL_ERROR", "Failed to copy order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Hard-deletes an order only while isStructureEditable holds (OrderOpen or OrderRejected) and
     * only when it has no demands and no fulfillment links. Children go first, parties, then
     * items, then parts, then the profile, and the header last, so no deleted header is still
     * referenced by rows removed here. Other order-linked rows such as notes, contents, payments
     * or BOM configs are not deleted by this method.
     */
    public Map<String, Object> deleteOrder(String orderId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
            String currentStatus = asString(order.getNoCheckSimple("statusId"));
            if (!isStructureEditable(currentStatus)) {
                return error("FORBIDDEN", "Order cannot be deleted in status: " + currentStatus);
            }
            // Demands and fulfillment links mark downstream work; either one blocks deletion with
            // INVALID_OPERATION.
            if (!SalesLifecycleSupport.listOrderDemands(ec, orderId).isEmpty()) {
                return error("INVALID_OPERATION", "Order has planning demands and cannot be deleted");
            }
            if (!SalesLifecycleSupport.listOrderFulfillmentLinks(ec, orderId).isEmpty()) {
                return error("INVALID_OPERATION", "Order has fulfillment links and cannot be deleted");
            }

            EntityList partyList = ec.getEntity().find(ORDER_PARTY).condition("orderId", orderId).list();
            for (EntityValue row : partyList) row.delete();
            EntityList itemList = ec.getEntity().find(ORDER_ITEM).condition("orderId", orderId).list();
            for (EntityValue row : itemList) row.delete();
            EntityList partList = ec.getEntity().find(ORDER_PART).condition("orderId", orderId).list();
            for (EntityValue row : partList) row.delete();

            EntityValue profile = ec.getEntity().find("cyrono.api.SalesOrderProfile")
                    .condition("orderId", orderId).one();
            if (profile != null) {
                profile.delete();
            }
            order.delete();
            return Map.of("success", true, "orderId", orderId, "deleted", true);
        } catch (Exception e) {
            logger.error("Error deleting order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to delete order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * For an approved or placed order, creates a transfer shipment from a source company to a
     * target company with one shipment item per order item. It then creates a second order in
     * OrderCreated that mirrors the items, with the source company as vendor and the target as
     * customer, linked back by parentOrderId. A TRANSFER demand pointing at the new order, an
     * ACTIVE link to the shipment and a profile update follow before the audit. The source order's
     * own status is left unchanged.
     */
    public Map<String, Object> createCrossCompanyTransfer(String orderId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Map<String, Object> payload = data == null ? Map.of() : data;
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) {
                return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
            }

            String currentStatus = asString(order.getNoCheckSimple("statusId"));
            if (!("OrderApproved".equals(currentStatus) || "OrderPlaced".equals(currentStatus))) {
                return error("FORBIDDEN", "Cross-company transfer requires OrderApproved or OrderPlaced status");
            }

            // targetCompanyPartyId falls back to toPartyId; neither value is checked for
            // existence.
            String targetCompanyPartyId = firstNonBlank(
                    asString(payload.get("targetCompanyPartyId")),
                    asString(payload.get("toPartyId")));
            if (isBlank(targetCompanyPartyId)) {
                return error("VALIDATION_ERROR", "targetCompanyPartyId is required");
            }

            // Items are read once and reused for both the shipment items and the new order's
            // items, so both mirror the same snapshot.
            List<Map<String, Object>> items = getOrderItems(ec, orderId);
            if (items.isEmpty()) {
                return error("INVALID_OPERATION", "Order has no items for transfer");
            }

            EntityValue sourcePrimaryPart = findPrimaryOrderPart(ec, orderId);
            // Source company precedence: payload sourceCompanyPartyId, then the vendor of part
            // 00001, then the literal "Company".
            String sourceCompanyPartyId = firstNonBlank(
                    asString(payload.get("sourceCompanyPartyId")),
                    sourcePrimaryPart == null ? null : asString(sourcePrimaryPart.getNoCheckSimple("vendorPartyId")),
                    "Company");

            EntityValue shipment = ec.getEntity().makeValue(SHIPMENT);
            shipment.setSequencedIdPrimary();
            // shipmentTypeEnumId defaults to ShTransfer, and the shipment always starts at
            // ShipInput.
            shipment.set("shipmentTypeEnumId", firstNonBlank(asString(payload.get("shipmentTypeEnumId")), "ShTransfer"));
            shipment.set("statusId", "ShipInput");
            shipment.set("fromPartyId", sourceCompanyPartyId);
            shipment.set("toPartyId", targetCompanyPartyId);
            // Estimated dates are stored as received, without toTimestamp parsing.
            shipment.set("estimatedShipDate", payload.get("estimatedShipDate"));
            shipment.set("estimatedArrivalDate", payload.get("estimatedArrivalDate"));
            shipment.create();
            String shipmentId = asString(shipment.getNoCheckSimple("shipmentId"));

            int itemCount = 0;
            for (Map<String, Object> item : items) {
                // nextShipmentItemSeqId counts existing rows, so for the new shipment this loop
                // yields 00001, 00002 and so on.
                String shipmentItemSeqId = nextShipmentItemSeqId(ec, shipmentId);
                EntityValue shipmentItem = ec.getEntity().makeValue(SHIPMENT_ITEM);
                shipmentItem.set("shipmentId", shipmentId);
                shipmentItem.set("shipmentItemSeqId", shipmentItemSeqId);
                shipmentItem.set("productId", item.get("productId"));
                shipmentItem.set("quantity", item.get("quantity"));
                shipmentItem.create();
                itemCount++;
            }

            EntityValue purchaseOrder = ec.getEntity().makeValue(ORDER_HEADER);
            // The name defaults to "Transfer PO - " plus the source id, so order 100050 gives
            // "Transfer PO - 100050".
            purchaseOrder.set("orderName", firstNonBlank(
                    asString(payload.get("purchaseOrderName")),
                    "Transfer PO - " + orderId));
            purchaseOrder.set("currencyUomId", order.getNoCheckSimple("currencyUomId"));
            purchaseOrder.set("statusId", "OrderCreated");
            purchaseOrder.set("entryDate", new Timestamp(System.currentTimeMillis()));
            purchaseOrder.set("placedDate", new Timestamp(System.currentTimeMillis()));
            // grandTotal is copied from the source rather than recomputed from the items.
            purchaseOrder.set("grandTotal", order.getNoCheckSimple("grandTotal"));
            purchaseOrder.set("parentOrderId", orderId);
            purchaseOrder.setSequencedIdPrimary();
            purchaseOrder.create();
            String purchaseOrderId = asString(purchaseOrder.getNoCheckSimple("orderId"));

            // On the new order's part 00001 the source company is vendor and the target company is
            // customer.
            ensurePrimaryOrderPart(
                    ec,
                    purchaseOrderId,
                    sourceCompanyPartyId,
                    targetCompanyPartyId,
                    "OrderCreated",
                    firstNonBlank(asString(purchaseOrder.getNoCheckSimple("orderName")), "Transfer PO"));

            for (Map<String, Object> item : items) {
                String orderItemSeqId = nextOrderItemSeqId(ec, purchaseOrderId);
                EntityValue purchaseItem = ec.getEntity().makeValue(ORDER_ITEM);
                purchaseItem.set("orderId", purchaseOrderId);
                purchaseItem.set("orderItemSeqId", orderItemSeqId);
                purchaseItem.set("orderPartSeqId", "00001");
                purchaseItem.set("productId", item.get("productId"));
                purchaseItem.set("itemDescription", item.get("itemDescription"));
                purchaseItem.set("quantity", item.get("quantity"));
                purchaseItem.set("unitAmount", item.get("unitAmount"));
                purchaseItem.set("itemTypeEnumId", item.get("itemTypeEnumId"));
                purchaseItem.create();
            }

            // Passes no item and no product, the item count in the quantity position and the new
            // order id as reference.
            Map<String, Object> demand = SalesLifecycleSupport.createOrderDemand(
                    ec,
                    orderId,
                    "TRANSFER",
                    null,
                    null,
                    itemCount,
                    "CREATED",
                    purchaseOrderId,
                    "Cross-company transfer generated shipment and purchase order");

            SalesLifecycleSupport.upsertFulfillmentLink(
                    ec,
                    orderId,
                    shipmentId,
                    null,
                    null,
                    "ORDER_TRANSFER_SHIPMENT",
                    "ACTIVE");
            // latestShipmentId now points at the transfer shipment, and procurementDemandStatus
            // records that a transfer was created.
            SalesLifecycleSupport.upsertOrderProfile(
                    ec,
                    orderId,
                    Map.of(
                            "procurementDemandStatus", "TRANSFER_CREATED",
                            "latestShipmentId", shipmentId));

            SalesLifecycleSupport.appendAudit(
                    ec,
                    "ORDER_TRANSFER",
                    "CREATE",
                    currentStatus,
                    currentStatus,
                    orderId,
                    shipmentId,
                    null,
                    null,
                    Map.of(
                            "purchaseOrderId", purchaseOrderId,
                            "targetCompanyPartyId", targetCompanyPartyId,
                            "itemCount", itemCount));

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("orderId", orderId);
            result.put("shipmentId", shipmentId);
            result.put("purchaseOrderId", purchaseOrderId);
            // transferDemandId is read from the map createOrderDemand returns and is null when
            // that map has no demandId.
            result.put("transferDemandId", demand.get("demandId"));
            result.put("itemCount", itemCount);
            return result;
        } catch (Exception e) {
            logger.error("Error creating cross-company transfer for {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to create cross-company transfer: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Appends one item to part 00001 of an editable order. Presence of productId, quantity and
     * unitAmount is checked before a context is opened, but the values are stored without numeric
     * parsing or sign checks, and the header's grandTotal is not recalculated.
     */
    public Map<String, Object> addItem(String orderId, Map<String, Object> data) {
        if (data == null || data.get("productId") == null) {
            return error("VALIDATION_ERROR", "productId is required");
        }
        if (data.get("quantity") == null) {
            return error("VALIDATION_ERROR", "quantity is required");
        }
        if (data.get("unitAmount") == null) {
            return error("VALIDATION_ERROR", "unitAmount is required");
        }
        
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
            // Only OrderOpen and OrderRejected orders accept item changes.
            if (!isStructureEditable(asString(order.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Order items cannot be changed in current status");
            }

            // The next id is the larger of the highest numeric seq id and the item count, plus
            // one, padded to five digits.
            String orderItemSeqId = nextOrderItemSeqId(ec, orderId);
            
            EntityValue item = ec.getEntity().makeValue(ORDER_ITEM);
            item.set("orderId", orderId);
            item.set("orderItemSeqId", orderItemSeqId);
            item.set("orderPartSeqId", "00001");
            item.set("productId", data.get("productId"));
            item.set("quantity", data.get("quantity"));
            item.set("unitAmount", data.get("unitAmount"));
            if (data.containsKey("itemDescription")) item.set("itemDescription", data.get("itemDescription"));
            if (data.containsKey("itemTypeEnumId")) item.set("itemTypeEnumId", data.get("itemTypeEnumId"));
            item.create();
            
            return Map.of("orderId", orderId, "orderItemSeqId", orderItemSeqId);
        } catch (Exception e) {
            logger.error("Error adding item to order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to add order item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Changes only the item fields present in data; the item must exist, then the header status is
     * checked. When the header row is missing the status check is skipped. A null data map throws
     * inside the try and comes back as INTERNAL_ERROR.
     */
    public Map<String, Object> updateItem(String orderId, String orderItemSeqId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = ec.getEntity().find(ORDER_ITEM).condition("orderId", orderId)
                    .condition("orderItemSeqId", orderItemSeqId).one();
            if (item == null) return error("RESOURCE_NOT_FOUND", "Order item not found: " + orderItemSeqId);
            
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order != null && !isStructureEditable(asString(order.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Order items cannot be changed in current status");
            }
            if (data.containsKey("productId")) item.set("productId", data.get("productId"));
            if (data.containsKey("itemDescription")) item.set("itemDescription", data.get("itemDescription"));
            if (data.containsKey("quantity")) item.set("quantity", data.get("quantity"));
            if (data.containsKey("unitAmount")) item.set("unitAmount", data.get("unitAmount"));
            if (data.containsKey("itemTypeEnumId")) item.set("itemTypeEnumId", data.get("itemTypeEnumId"));
            item.update();
            
            return Map.of("orderId", orderId, "orderItemSeqId", orderItemSeqId, "success", true);
        } catch (Exception e) {
            logger.error("Error updating item {} in order {}", orderItemSeqId, orderId, e);
            return error("INTERNAL_ERROR", "Failed to update order item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Deletes one item under the same editability rule as updateItem; demands or BOM configs that
     * name the item are not checked here.
     */
    public Map<String, Object> deleteItem(String orderId, String orderItemSeqId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = ec.getEntity().find(ORDER_ITEM).condition("orderId", orderId)
                    .condition("orderItemSeqId", orderItemSeqId).one();
            if (item == null) return error("RESOURCE_NOT_FOUND", "Order item not found: " + orderItemSeqId);
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order != null && !isStructureEditable(asString(order.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Order items cannot be changed in current status");
            }
            item.delete();
            return Map.of("success", true);
        } catch (Exception e) {
            logger.error("Error deleting item {} from order {}", orderItemSeqId, orderId, e);
            return error("INTERNAL_ERROR", "Failed to delete order item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Adds a party-role row on part 00001, first making sure that part exists using the header's
     * status and name. Unlike ensureOrderPartParty no duplicate check is made, and the order
     * status is not checked.
     */
    public Map<String, Object> addParty(String orderId, Map<String, Object> data) {
        if (data == null || data.get("partyId") == null) {
            return error("VALIDATION_ERROR", "partyId is required");
        }
        if (data.get("roleTypeId") == null) {
            return error("VALIDATION_ERROR", "roleTypeId is required");
        }
        
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
            // Null vendor and customer leave any existing values on the part untouched; only
            // status and part name are refreshed from the header.
            ensurePrimaryOrderPart(ec, orderId, null, null, asString(order.getNoCheckSimple("statusId")),
                    asString(order.getNoCheckSimple("orderName")));

            EntityValue party = ec.getEntity().makeValue(ORDER_PARTY);
            party.set("orderId", orderId);
            party.set("orderPartSeqId", "00001");
            party.set("partyId", data.get("partyId"));
            party.set("roleTypeId", data.get("roleTypeId"));
            party.create();
            
            return Map.of("orderId", orderId, "partyId", data.get("partyId"), "roleTypeId", data.get("roleTypeId"));
        } catch (Exception e) {
            logger.error("Error adding party to order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to add order party: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Removes one party role from part 00001 only; the order status is not checked.
     */
    public Map<String, Object> removeParty(String orderId, String partyId, String roleTypeId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue party = ec.getEntity().find(ORDER_PARTY).condition("orderId", orderId)
                    .condition("orderPartSeqId", "00001")
                    .condition("partyId", partyId).condition("roleTypeId", roleTypeId).one();
            if (party == null) return error("RESOURCE_NOT_FOUND", "Order party not found");
            party.delete();
            return Map.of("success", true);
        } catch (Exception e) {
            logger.error("Error removing party from order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to remove order party: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists BOM configs of an existing order sorted by engineUnitNo, optionally limited to one
     * order item; without an item id all configs are returned, order-level ones included.
     */
    public Map<String, Object> listBomConfigs(String orderId, String orderItemSeqId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) {
                return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
            }

            // asString trims and turns blank into null, which listOrderBomConfigs treats as no
            // filter.
            String normalizedOrderItemSeqId = asString(orderItemSeqId);
            List<Map<String, Object>> rows = listOrderBomConfigs(ec, orderId, normalizedOrderItemSeqId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("orderId", orderId);
            result.put("data", rows);
            return result;
        } catch (Exception e) {
            logger.error("Error listing BOM configs for order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to list order BOM configs: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates or updates a BOM config identified by order, engineUnitNo and orderItemSeqId, where
     * a null orderItemSeqId marks an order-level config. Only fields present in the payload are
     * written, and a new config without a status gets ACTIVE. Allowed in every order status except
     * OrderCompleted and OrderCancelled, which is looser than the rule for items.
     */
    public Map<String, Object> upsertBomConfig(String orderId, Map<String, Object> data) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) {
                return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
            }
            String currentStatus = asString(order.getNoCheckSimple("statusId"));
            if (!isBomConfigEditable(currentStatus)) {
                return error("FORBIDDEN", "Order BOM config cannot be changed in status: " + currentStatus);
            }

            Map<String, Object> payload = data == null ? Map.of() : data;
            String engineUnitNo = asString(payload.get("engineUnitNo"));
            if (isBlank(engineUnitNo)) {
                return error("VALIDATION_ERROR", "engineUnitNo is required");
            }

            // A supplied item id must belong to this order; a blank one means an order-level
            // config.
            String normalizedOrderItemSeqId = asString(payload.get("orderItemSeqId"));
            if (!isBlank(normalizedOrderItemSeqId)) {
                EntityValue item = ec.getEntity().find(ORDER_ITEM)
                        .condition("orderId", orderId)
                        .condition("orderItemSeqId", normalizedOrderItemSeqId)
                        .one();
                if (item == null) {
                    return error("RESOURCE_NOT_FOUND", "Order item not found: " + normalizedOrderItemSeqId);
                }
            }

            // The query narrows to order and engine unit, and the loop matches orderItemSeqId with
            // Objects.equals so null matches null. Example: engine unit E1 has one config for item
            // 00001 and one with no item; a payload naming 00001 updates the first, one without an
            // item updates the second.
            EntityList existingConfigs = ec.getEntity().find(ORDER_BOM_CONFIG)
                    .condition("orderId", orderId)
                    .condition("engineUnitNo", engineUnitNo)
                    .list();
            EntityValue config = null;
            for (EntityValue row : existingConfigs) {
                if (Objects.equals(asString(row.getNoCheckSimple("orderItemSeqId")), normalizedOrderItemSeqId)) {
                    config = row;
                    break;
                }
            }

            // Key fields are set only on creation, so an update can never move a config to another
            // engine unit or item.
            boolean creating = config == null;
            if (creating) {
                config = ec.getEntity().makeValue(ORDER_BOM_CONFIG);
                config.set("orderId", orderId);
                config.set("orderItemSeqId", normalizedOrderItemSeqId);
                config.set("engineUnitNo", engineUnitNo);
                config.setSequencedIdPrimary();
            }

            if (payload.containsKey("productId")) config.set("productId", payload.get("productId"));
            if (payload.containsKey("bomId")) config.set("bomId", payload.get("bomId"));
            if (payload.containsKey("routingId")) config.set("routingId", payload.get("routingId"));
            if (payload.containsKey("effectiveFromDate")) config.set("effectiveFromDate", payload.get("effectiveFromDate"));
            if (payload.containsKey("effectiveThruDate")) config.set("effectiveThruDate", payload.get("effectiveThruDate"));
            if (payload.containsKey("statusId")) config.set("statusId", payload.get("statusId"));
            if (payload.containsKey("configJson")) config.set("configJson", payload.get("configJson"));
            // Applies only on creation; an update that omits statusId keeps the stored status.
            if (creating && isBlank(asString(config.getNoCheckSimple("statusId")))) {
                config.set("statusId", "ACTIVE");
            }
            // updatedDate is stamped on every create and every update.
            config.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            if (creating) {
                config.create();
            } else {
                config.update();
            }

            // configId is read after create so the sequenced id is available for the audit and the
            // response.
            String configId = asString(config.getNoCheckSimple("configId"));
            SalesLifecycleSupport.appendAudit(
                    ec,
                    "ORDER_BOM_CONFIG",
                    creating ? "CREATE" : "UPDATE",
                    null,
                    asString(config.getNoCheckSimple("statusId")),
                    orderId,
                    null,
                    null,
                    null,
                    Map.of("configId", firstNonBlank(configId, ""), "engineUnitNo", engineUnitNo));

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("orderId", orderId);
            result.put("config", toOrderBomConfig(config));
            result.put("created", creating);
            return result;
        } catch (Exception e) {
            logger.error("Error upserting BOM config for order {}", orderId, e);
            return error("INTERNAL_ERROR", "Failed to upsert order BOM config: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Deletes one config by id, scoped to this order so an id belonging to another order is
     * reported as not found; the status rule matches upsertBomConfig. configId is checked before a
     * context is opened.
     */
    public Map<String, Object> deleteBomConfig(String orderId, String configId) {
        if (isBlank(configId)) {
            return error("VALIDATION_ERROR", "configId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) {
                return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
            }
            String currentStatus = asString(order.getNoCheckSimple("statusId"));
            if (!isBomConfigEditable(currentStatus)) {
                return error("FORBIDDEN", "Order BOM config cannot be changed in status: " + currentStatus);
            }

            EntityValue config = ec.getEntity().find(ORDER_BOM_CONFIG)
                    .condition("orderId", orderId)
                    .condition("configId", configId)
                    .one();
            if (config == null) {
                return error("RESOURCE_NOT_FOUND", "Order BOM config not found: " + configId);
            }
            config.delete();

            // The deleted value object still holds its fields in memory, so its old statusId can
            // be recorded as the from-status.
            SalesLifecycleSupport.appendAudit(
                    ec,
                    "ORDER_BOM_CONFIG",
                    "DELETE",
                    asString(config.getNoCheckSimple("statusId")),
                    "DELETED",
                    orderId,
                    null,
                    null,
                    null,
                    Map.of("configId", configId));
            return Map.of("orderId", orderId, "configId", configId, "success", true);
        } catch (Exception e) {
            logger.error("Error deleting BOM config {} from order {}", configId, orderId, e);
            return error("INTERNAL_ERROR", "Failed to delete order BOM config: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates demand rows for the order's items from its profile: MTO mode gives one PRODUCTION
     * demand per item, and MTP mode or triggerProcurement Y gives one PROCUREMENT demand per item
     * followed by an attempt to build a purchase order through createAutoProcurementOrder. Each
     * kind is created only when the order has no demand of that type yet, so a repeated call does
     * not duplicate rows. Profile demand statuses and audits are updated along the way.
     */
    private void triggerDemands(ExecutionContext ec, String orderId, Map<String, Object> profile) {
        String orderMode = SalesLifecycleSupport.normalizeOrderMode(profile.get("orderMode"));
        String triggerProcurement = SalesLifecycleSupport.normalizeYesNo(profile.get("triggerProcurement"), "N");
        List<Map<String, Object>> items = getOrderItems(ec, orderId);
        List<Map<String, Object>> existingDemands = SalesLifecycleSupport.listOrderDemands(ec, orderId);
        // Both existence checks use the demand list read before any creation, so each branch sees
        // the state from before this call.
        boolean hasProduction = existingDemands.stream()
                .anyMatch(d -> "PRODUCTION".equals(asString(d.get("demandType"))));
        boolean hasProcurement = existingDemands.stream()
                .anyMatch(d -> "PROCUREMENT".equals(asString(d.get("demandType"))));

        // An order without items still gets mtoDemandStatus CREATED and an audit with itemCount 0.
        if ("MTO".equals(orderMode) && !hasProduction) {
            for (Map<String, Object> item : items) {
                SalesLifecycleSupport.createOrderDemand(
                        ec,
                        orderId,
                        "PRODUCTION",
                        asString(item.get("orderItemSeqId")),
                        asString(item.get("productId")),
                        item.get("quantity"),
                        "CREATED",
                        null,
                        "MTO approval triggered production demand");
            }
            SalesLifecycleSupport.upsertOrderProfile(ec, orderId, Map.of("mtoDemandStatus", "CREATED"));
            SalesLifecycleSupport.appendAudit(
                    ec,
                    "ORDER_DEMAND",
                    "TRIGGER_PRODUCTION",
                    "NONE",
                    "CREATED",
                    orderId,
                    null,
                    null,
                    null,
                    Map.of("itemCount", items.size()));
        }

        // Both branches can run for one order: an MTO order with triggerProcurement Y gets
        // production and procurement demands.
        if (("MTP".equals(orderMode) || "Y".equals(triggerProcurement)) && !hasProcurement) {
            List<String> createdDemandIds = new ArrayList<>();
            for (Map<String, Object> item : items) {
                Map<String, Object> demand = SalesLifecycleSupport.createOrderDemand(
                        ec,
                        orderId,
                        "PROCUREMENT",
                        asString(item.get("orderItemSeqId")),
                        asString(item.get("productId")),
                        item.get("quantity"),
                        "CREATED",
                        null,
                        "MTP/procurement trigger generated purchase demand");
                // Only returned ids are kept, so the later status update skips any demand whose
                // creation gave no id.
                String demandId = asString(demand.get("demandId"));
                if (!isBlank(demandId)) {
                    createdDemandIds.add(demandId);
                }
            }
            SalesLifecycleSupport.upsertOrderProfile(ec, orderId, Map.of("procurementDemandStatus", "CREATED"));
            SalesLifecycleSupport.appendAudit(
                    ec,
                    "ORDER_DEMAND",
                    "TRIGGER_PROCUREMENT",
                    "NONE",
                    "CREATED",
                    orderId,
                    null,
                    null,
                    null,
                    Map.of("itemCount", items.size()));

            // A failure here is not fatal: the demands stay CREATED and a PENDING audit records
            // the error message.
            Map<String, Object> procurement = createAutoProcurementOrder(ec, orderId, items);
            if (procurement.containsKey("error")) {
                SalesLifecycleSupport.appendAudit(
                        ec,
                        "ORDER_DEMAND",
                        "TRIGGER_PROCUREMENT_PENDING",
                        "CREATED",
                        "CREATED",
                        orderId,
                        null,
                        null,
                        null,
                        Map.of("reason", procurement.get("errorMessage")));
            } else {
                String procurementOrderId = asString(procurement.get("orderId"));
                for (String demandId : createdDemandIds) {
                    // Each collected demand is moved to ORDER_CREATED and points at the purchase
                    // order through referenceId.
                    EntityValue demandRow = ec.getEntity().find("cyrono.api.SalesOrderDemand")
                            .condition("demandId", demandId).one();
                    if (demandRow != null) {
                        demandRow.set("statusId", "ORDER_CREATED");
                        demandRow.set("referenceId", procurementOrderId);
                        demandRow.set("updatedDate", new Timestamp(System.currentTimeMillis()));
                        demandRow.update();
                    }
                }
                SalesLifecycleSupport.upsertOrderProfile(ec, orderId, Map.of("procurementDemandStatus", "ORDER_CREATED"));
                SalesLifecycleSupport.appendAudit(
                        ec,
                        "ORDER_DEMAND",
                        "TRIGGER_PROCUREMENT_ORDER",
                        "CREATED",
                        "ORDER_CREATED",
                        orderId,
                        null,
                        null,
                        null,
                        Map.of("procurementOrderId", procurementOrderId, "itemCount", items.size()));
            }
        }
    }

    /**
     * Builds one purchase order for all given items through ProcurementService: the header's
     * strategy product is the first non-blank productId and its strategy quantity the sum of
     * positive quantities, then one line is added per item that has a productId. Returns the
     * service's create result extended with sourceOrderId and appendedItemCount, or an error map.
     * A line that fails to add is left out of the count but does not stop the loop.
     */
    private Map<String, Object> createAutoProcurementOrder(ExecutionContext ec, String orderId, List<Map<String, Object>> items) {
        if (procurementService == null) {
            return error("INTERNAL_ERROR", "Procurement service is unavailable");
        }
        if (items == null || items.isEmpty()) {
            return error("VALIDATION_ERROR", "No order items for procurement");
        }
        EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
        if (order == null) {
            return error("RESOURCE_NOT_FOUND", "Order not found: " + orderId);
        }

        // Example: items (blank, 3), (P1, 2) and (P2, -1) give strategyProductId P1 and
        // strategyQty 5, since -1 is not positive; if no quantity is positive the sum stays 0 and
        // is raised to 1.
        String strategyProductId = null;
        BigDecimal strategyQty = BigDecimal.ZERO;
        for (Map<String, Object> item : items) {
            String productId = asString(item.get("productId"));
            if (isBlank(strategyProductId) && !isBlank(productId)) {
                strategyProductId = productId;
            }
            BigDecimal qty = toPositiveDecimal(item.get("quantity"));
            if (qty != null) {
                strategyQty = strategyQty.add(qty);
            }
        }
        if (isBlank(strategyProductId)) {
            return error("VALIDATION_ERROR", "No valid productId found for procurement");
        }
        if (strategyQty.compareTo(BigDecimal.ZERO) <= 0) {
            strategyQty = BigDecimal.ONE;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("description", "Auto PO for " + orderId);
        payload.put("currencyUomId", asString(order.getNoCheckSimple("currencyUomId")));
        payload.put("statusId", "OrderCreated");
        payload.put("placedDate", new Timestamp(System.currentTimeMillis()));
        payload.put("strategyProductId", strategyProductId);
        payload.put("strategyQuantity", strategyQty);
        // supplierId is omitted from the payload when no party could be resolved.
        String supplierId = resolveProcurementSupplierPartyId(ec, orderId);
        if (!isBlank(supplierId)) {
            payload.put("supplierId", supplierId);
        }

        Map<String, Object> created = procurementService.createPurchaseOrder(payload);
        // The service reports failure with the same error-map convention, so its map is passed up
        // unchanged.
        if (created.containsKey("error")) {
            return created;
        }
        String procurementOrderId = asString(created.get("orderId"));
        if (isBlank(procurementOrderId)) {
            return error("INTERNAL_ERROR", "Failed to create procurement order");
        }

        int appendedItems = 0;
        for (Map<String, Object> item : items) {
            if (isBlank(asString(item.get("productId")))) continue;
            Map<String, Object> itemPayload = new LinkedHashMap<>();
            itemPayload.put("productId", item.get("productId"));
            // A missing quantity becomes 1 and a missing unitAmount becomes 0; other values pass
            // through unparsed.
            itemPayload.put("quantity", firstNonNull(item.get("quantity"), BigDecimal.ONE));
            itemPayload.put("itemDescription", item.get("itemDescription"));
            itemPayload.put("unitAmount", firstNonNull(item.get("unitAmount"), BigDecimal.ZERO));
            itemPayload.put("itemTypeEnumId", item.get("itemTypeEnumId"));
            Map<String, Object> itemResult = procurementService.addPurchaseOrderItem(procurementOrderId, itemPayload);
            if (!itemResult.containsKey("error")) {
                appendedItems++;
            }
        }

        Map<String, Object> result = new LinkedHashMap<>(created);
        result.put("sourceOrderId", orderId);
        result.put("appendedItemCount", appendedItems);
        return result;
    }

    /**
     * Writes one MRP demand per item that has a product and a positive quantity, tagged with
     * sourceType SALES_ORDER, sourceId set to the order, status CREATED and the given due date.
     * Returns the number of rows created, and 0 when there are no items or when demands for this
     * order already exist, so a repeated call writes nothing. Only when at least one row is
     * created does it set mtoDemandStatus and append an audit.
     */
    private int createPlanningDemandsForMtoOrder(
            ExecutionContext ec,
            String orderId,
            List<Map<String, Object>> items,
            Timestamp dueDate) {
        if (isBlank(orderId) || items == null || items.isEmpty()) {
            return 0;
        }
        EntityList existing = ec.getEntity().find(MRP_DEMAND_ENTITY)
                .condition("sourceType", "SALES_ORDER")
                .condition("sourceId", orderId)
                .list();
        if (existing != null && !existing.isEmpty()) {
            return 0;
        }

        int created = 0;
        // All rows of one call share a single timestamp for createdDate and updatedDate.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (Map<String, Object> item : items) {
            String productId = asString(item.get("productId"));
            BigDecimal quantity = toPositiveDecimal(item.get("quantity"));
            // Items without a product or a positive quantity are skipped rather than reported.
            if (isBlank(productId) || quantity == null) {
                continue;
            }
            EntityValue demand = ec.getEntity().makeValue(MRP_DEMAND_ENTITY);
            demand.setSequencedIdPrimary();
            demand.set("productId", productId);
            demand.set("demandQty", quantity);
            demand.set("orderMode", "MTO");
            demand.set("sourceType", "SALES_ORDER");
            demand.set("sourceId", orderId);
            demand.set("statusId", "CREATED");
            if (dueDate != null) {
                demand.set("dueDate", dueDate);
            }
            demand.set("createdDate", now);
            demand.set("updatedDate", now);
            demand.create();
            created++;
        }
        if (created > 0) {
            SalesLifecycleSupport.upsertOrderProfile(ec, orderId, Map.of("mtoDemandStatus", "CREATED"));
            SalesLifecycleSupport.appendAudit(
                    ec,
                    "MRP_DEMAND",
                    "CREATE",
                    "NONE",
                    "CREATED",
                    orderId,
                    null,
                    null,
                    null,
                    Map.of("createdCount", created));
        }
        return created;
    }

    /**
     * Picks a supplier for automatic procurement: the first party row of the order, on any part,
     * whose roleTypeId contains "supplier" or "vendor" in any case, otherwise the vendorPartyId of
     * part 00001, otherwise null. Example: the Vendor role row that createOrder writes matches
     * before the part is consulted.
     */
    private String resolveProcurementSupplierPartyId(ExecutionContext ec, String orderId) {
        EntityList parties = ec.getEntity().find(ORDER_PARTY)
                .condition("orderId", orderId)
                .list();
        for (EntityValue party : parties) {
            String roleTypeId = asString(party.getNoCheckSimple("roleTypeId"));
            if (isBlank(roleTypeId)) continue;
            String normalized = roleTypeId.toLowerCase();
            if (normalized.contains("supplier") || normalized.contains("vendor")) {
                return asString(party.getNoCheckSimple("partyId"));
            }
        }
        EntityValue part = findPrimaryOrderPart(ec, orderId);
        if (part == null) return null;
        return asString(part.getNoCheckSimple("vendorPartyId"));
    }

    /**
     * Reads every item of the order, across all parts, into plain maps in the order the query
     * returns them; used by the detail view, transfers and demand triggers.
     */
    private List<Map<String, Object>> getOrderItems(ExecutionContext ec, String orderId) {
        List<Map<String, Object>> items = new ArrayList<>();
        EntityList itemList = ec.getEntity().find(ORDER_ITEM).condition("orderId", orderId).list();
        for (EntityValue item : itemList) {
            Map<String, Object> itemMap = new LinkedHashMap<>();
            itemMap.put("orderItemSeqId", item.getNoCheckSimple("orderItemSeqId"));
            itemMap.put("orderPartSeqId", item.getNoCheckSimple("orderPartSeqId"));
            itemMap.put("productId", item.getNoCheckSimple("productId"));
            itemMap.put("itemDescription", item.getNoCheckSimple("itemDescription"));
            itemMap.put("quantity", item.getNoCheckSimple("quantity"));
            itemMap.put("unitAmount", item.getNoCheckSimple("unitAmount"));
            itemMap.put("itemTypeEnumId", item.getNoCheckSimple("itemTypeEnumId"));
            items.add(itemMap);
        }
        return items;
    }

    /**
     * Builds one map per part with its own items and parties nested; each part costs two more
     * queries plus a name lookup per party.
     */
    private List<Map<String, Object>> getOrderParts(ExecutionContext ec, String orderId) {
        List<Map<String, Object>> parts = new ArrayList<>();
        EntityList partList = ec.getEntity().find(ORDER_PART).condition("orderId", orderId).list();
        for (EntityValue part : partList) {
            String orderPartSeqId = asString(part.getNoCheckSimple("orderPartSeqId"));

            Map<String, Object> partMap = new LinkedHashMap<>();
            partMap.put("orderPartSeqId", orderPartSeqId);
            partMap.put("statusId", part.getNoCheckSimple("statusId"));
            partMap.put("partName", part.getNoCheckSimple("partName"));
            partMap.put("vendorPartyId", part.getNoCheckSimple("vendorPartyId"));
            partMap.put("customerPartyId", part.getNoCheckSimple("customerPartyId"));

            List<Map<String, Object>> partItems = new ArrayList<>();
            EntityList itemList = ec.getEntity().find(ORDER_ITEM)
                    .condition("orderId", orderId)
                    .condition("orderPartSeqId", orderPartSeqId)
                    .list();
            for (EntityValue item : itemList) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("orderItemSeqId", item.getNoCheckSimple("orderItemSeqId"));
                row.put("productId", item.getNoCheckSimple("productId"));
                row.put("quantity", item.getNoCheckSimple("quantity"));
                row.put("unitAmount", item.getNoCheckSimple("unitAmount"));
                row.put("itemDescription", item.getNoCheckSimple("itemDescription"));
                partItems.add(row);
            }

            List<Map<String, Object>> partParties = new ArrayList<>();
            EntityList partyList = ec.getEntity().find(ORDER_PARTY)
                    .condition("orderId", orderId)
                    .condition("orderPartSeqId", orderPartSeqId)
                    .list();
            for (EntityValue party : partyList) {
                Map<String, Object> row = new LinkedHashMap<>();
                String partyId = asString(party.getNoCheckSimple("partyId"));
                row.put("partyId", partyId);
                row.put("roleTypeId", party.getNoCheckSimple("roleTypeId"));
                row.put("displayName", lookupPartyName(ec, partyId));
                partParties.add(row);
            }

            partMap.put("items", partItems);
            partMap.put("parties", partParties);
            parts.add(partMap);
        }
        return parts;
    }

    /**
     * Flattens party rows by walking the parts first, so a party row whose orderPartSeqId has no
     * part row is not listed; rows use HashMap, so key order differs from the other views.
     */
    private List<Map<String, Object>> getOrderParties(ExecutionContext ec, String orderId) {
        List<Map<String, Object>> parties = new ArrayList<>();
        EntityList partList = ec.getEntity().find(ORDER_PART).condition("orderId", orderId).list();
        for (EntityValue part : partList) {
            String orderPartSeqId = asString(part.getNoCheckSimple("orderPartSeqId"));
            EntityList partyList = ec.getEntity().find(ORDER_PARTY)
                    .condition("orderId", orderId)
                    .condition("orderPartSeqId", orderPartSeqId)
                    .list();
            for (EntityValue party : partyList) {
                String partyId = asString(party.getNoCheckSimple("partyId"));
                Map<String, Object> map = new HashMap<>();
                map.put("partyId", partyId);
                map.put("roleTypeId", party.getNoCheckSimple("roleTypeId"));
                map.put("displayName", lookupPartyName(ec, partyId));
                parties.add(map);
            }
        }
        return parties;
    }

    /**
     * Takes shipping data from part 00001, or from the lowest orderPartSeqId when that part is
     * missing, and returns null for an order with no parts. Ids are resolved to readable names for
     * facility, carrier, shipment method and signature setting, and to structured maps for address
     * and phone. The address and phone maps and their display texts are added only when the
     * contact mech row exists.
     */
    private Map<String, Object> getOrderShippingInfo(ExecutionContext ec, String orderId) {
        EntityValue part = findPrimaryOrderPart(ec, orderId);
        if (part == null) {
            EntityList partList = ec.getEntity().find(ORDER_PART)
                    .condition("orderId", orderId)
                    .orderBy("orderPartSeqId")
                    .list();
            if (!partList.isEmpty()) {
                part = partList.get(0);
            }
        }
        if (part == null) return null;

        String facilityId = asString(part.getNoCheckSimple("facilityId"));
        String carrierPartyId = asString(part.getNoCheckSimple("carrierPartyId"));
        String shipmentMethodEnumId = asString(part.getNoCheckSimple("shipmentMethodEnumId"));
        String postalContactMechId = asString(part.getNoCheckSimple("postalContactMechId"));
        String telecomContactMechId = asString(part.getNoCheckSimple("telecomContactMechId"));
        String signatureRequiredEnumId = asString(part.getNoCheckSimple("signatureRequiredEnumId"));

        Map<String, Object> shippingInfo = new LinkedHashMap<>();
        shippingInfo.put("orderPartSeqId", part.getNoCheckSimple("orderPartSeqId"));
        shippingInfo.put("facilityId", facilityId);
        shippingInfo.put("facilityName", lookupFacilityName(ec, facilityId));
        shippingInfo.put("carrierPartyId", carrierPartyId);
        shippingInfo.put("carrierName", lookupPartyName(ec, carrierPartyId));
        shippingInfo.put("shipmentMethodEnumId", shipmentMethodEnumId);
        shippingInfo.put("shipmentMethodDescription", lookupEnumDescription(ec, shipmentMethodEnumId));
        shippingInfo.put("postalContactMechId", postalContactMechId);
        Map<String, Object> postalAddress = getPostalAddressInfo(ec, postalContactMechId);
        if (postalAddress != null) {
            shippingInfo.put("postalAddress", postalAddress);
            shippingInfo.put("postalAddressText", postalAddress.get("displayAddress"));
        }
        shippingInfo.put("telecomContactMechId", telecomContactMechId);
        Map<String, Object> telecomNumber = getTelecomNumberInfo(ec, telecomContactMechId);
        if (telecomNumber != null) {
            shippingInfo.put("telecomNumber", telecomNumber);
            shippingInfo.put("telecomNumberText", telecomNumber.get("displayPhone"));
        }
        shippingInfo.put("trackingNumber", part.getNoCheckSimple("trackingNumber"));
        shippingInfo.put("shippingInstructions", part.getNoCheckSimple("shippingInstructions"));
        shippingInfo.put("maySplit", part.getNoCheckSimple("maySplit"));
        shippingInfo.put("signatureRequiredEnumId", signatureRequiredEnumId);
        shippingInfo.put("signatureRequiredDescription", lookupEnumDescription(ec, signatureRequiredEnumId));
        shippingInfo.put("shipAfterDate", part.getNoCheckSimple("shipAfterDate"));
        shippingInfo.put("shipBeforeDate", part.getNoCheckSimple("shipBeforeDate"));
        shippingInfo.put("estimatedShipDate", part.getNoCheckSimple("estimatedShipDate"));
        shippingInfo.put("estimatedDeliveryDate", part.getNoCheckSimple("estimatedDeliveryDate"));
        shippingInfo.put("estimatedPickUpDate", part.getNoCheckSimple("estimatedPickUpDate"));
        return shippingInfo;
    }

    /**
     * Returns null for a blank id or a missing row; otherwise the address fields plus
     * displayAddress built by formatPostalAddress.
     */
    private Map<String, Object> getPostalAddressInfo(ExecutionContext ec, String contactMechId) {
        if (isBlank(contactMechId)) return null;
        EntityValue address = ec.getEntity().find(POSTAL_ADDRESS)
                .condition("contactMechId", contactMechId)
                .one();
        if (address == null) return null;

        Map<String, Object> row = new LinkedHashMap<>();
        row.put("contactMechId", address.getNoCheckSimple("contactMechId"));
        row.put("toName", address.getNoCheckSimple("toName"));
        row.put("attnName", address.getNoCheckSimple("attnName"));
        row.put("address1", address.getNoCheckSimple("address1"));
        row.put("address2", address.getNoCheckSimple("address2"));
        row.put("city", address.getNoCheckSimple("city"));
        row.put("stateProvinceGeoId", address.getNoCheckSimple("stateProvinceGeoId"));
        row.put("postalCode", address.getNoCheckSimple("postalCode"));
        row.put("countryGeoId", address.getNoCheckSimple("countryGeoId"));
        row.put("displayAddress", formatPostalAddress(row));
        return row;
    }

    /**
     * Returns null for a blank id or a missing row; otherwise the phone fields plus displayPhone
     * built by formatTelecomNumber.
     */
    private Map<String, Object> getTelecomNumberInfo(ExecutionContext ec, String contactMechId) {
        if (isBlank(contactMechId)) return null;
        EntityValue telecom = ec.getEntity().find(TELECOM_NUMBER)
                .condition("contactMechId", contactMechId)
                .one();
        if (telecom == null) return null;

        Map<String, Object> row = new LinkedHashMap<>();
        row.put("contactMechId", telecom.getNoCheckSimple("contactMechId"));
        row.put("countryCode", telecom.getNoCheckSimple("countryCode"));
        row.put("areaCode", telecom.getNoCheckSimple("areaCode"));
        row.put("contactNumber", telecom.getNoCheckSimple("contactNumber"));
        row.put("askForName", telecom.getNoCheckSimple("askForName"));
        row.put("displayPhone", formatTelecomNumber(row));
        return row;
    }

    /**
     * The detail view shows all configs, since a null item id disables the item filter.
     */
    private List<Map<String, Object>> getOrderBomConfigs(ExecutionContext ec, String orderId) {
        return listOrderBomConfigs(ec, orderId, null);
    }

    /**
     * Payments linked to the order directly by orderId; paymentTypeEnumId is exposed under the key
     * paymentMethodTypeId.
     */
    private List<Map<String, Object>> getOrderPayments(ExecutionContext ec, String orderId) {
        List<Map<String, Object>> payments = new ArrayList<>();
        EntityList rows = ec.getEntity().find(PAYMENT).condition("orderId", orderId).list();
        for (EntityValue row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("paymentId", row.getNoCheckSimple("paymentId"));
            map.put("paymentMethodTypeId", row.getNoCheckSimple("paymentTypeEnumId"));
            map.put("statusId", row.getNoCheckSimple("statusId"));
            map.put("amount", row.getNoCheckSimple("amount"));
            map.put("currencyUomId", row.getNoCheckSimple("currencyUomId"));
            payments.add(map);
        }
        return payments;
    }

    /**
     * Notes come newest first; the note date in string form serves as noteId and is null when the
     * date is missing.
     */
    private List<Map<String, Object>> getOrderNotes(ExecutionContext ec, String orderId) {
        List<Map<String, Object>> notes = new ArrayList<>();
        EntityList rows = ec.getEntity().find(ORDER_NOTE).condition("orderId", orderId)
                .orderBy("-noteDate").list();
        for (EntityValue row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            Object noteDate = row.getNoCheckSimple("noteDate");
            map.put("noteId", noteDate == null ? null : String.valueOf(noteDate));
            map.put("noteDate", noteDate);
            map.put("userId", row.getNoCheckSimple("userId"));
            map.put("noteText", row.getNoCheckSimple("noteText"));
            notes.add(map);
        }
        return notes;
    }

    /**
     * Contents come newest first; description falls back to contentLocation when blank.
     */
    private List<Map<String, Object>> getOrderContents(ExecutionContext ec, String orderId) {
        List<Map<String, Object>> contents = new ArrayList<>();
        EntityList rows = ec.getEntity().find(ORDER_CONTENT).condition("orderId", orderId)
                .orderBy("-contentDate").list();
        for (EntityValue row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("contentId", row.getNoCheckSimple("orderContentId"));
            map.put("contentTypeId", row.getNoCheckSimple("orderContentTypeEnumId"));
            map.put("description", firstNonBlank(
                    asString(row.getNoCheckSimple("description")),
                    asString(row.getNoCheckSimple("contentLocation"))));
            map.put("createdDate", row.getNoCheckSimple("contentDate"));
            map.put("userId", row.getNoCheckSimple("userId"));
            contents.add(map);
        }
        return contents;
    }

    private List<Map<String, Object>> getOrderEmailMessages(ExecutionContext ec, String orderId) {
        List<Map<String, Object>> messages = new ArrayList<>();
        EntityList rows = ec.getEntity().find(ORDER_EMAIL_MESSAGE).condition("orderId", orderId).list();
        for (EntityValue row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("messageId", row.getNoCheckSimple("emailMessageId"));
            map.put("toAddress", row.getNoCheckSimple("partyId"));
            map.put("statusId", row.getNoCheckSimple("roleTypeId"));
            messages.add(map);
        }
        return messages;
    }

    /**
     * Loads every config of the order sorted by engineUnitNo and filters by item in Java; a blank
     * orderItemSeqId disables the filter, while a given one also drops order-level configs whose
     * item id is null.
     */
    private List<Map<String, Object>> listOrderBomConfigs(ExecutionContext ec, String orderId, String orderItemSeqId) {
        List<Map<String, Object>> configs = new ArrayList<>();
        EntityList rows = ec.getEntity().find(ORDER_BOM_CONFIG)
                .condition("orderId", orderId)
                .orderBy("engineUnitNo")
                .list();

        String normalizedOrderItemSeqId = asString(orderItemSeqId);
        for (EntityValue row : rows) {
            String rowItemSeqId = asString(row.getNoCheckSimple("orderItemSeqId"));
            if (!isBlank(normalizedOrderItemSeqId) && !Objects.equals(rowItemSeqId, normalizedOrderItemSeqId)) {
                continue;
            }
            configs.add(toOrderBomConfig(row));
        }
        return configs;
    }

    /**
     * Shared row shape for listing and upsert responses, so both return the same keys.
     */
    private Map<String, Object> toOrderBomConfig(EntityValue config) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("configId", config.getNoCheckSimple("configId"));
        row.put("orderId", config.getNoCheckSimple("orderId"));
        row.put("orderItemSeqId", config.getNoCheckSimple("orderItemSeqId"));
        row.put("engineUnitNo", config.getNoCheckSimple("engineUnitNo"));
        row.put("productId", config.getNoCheckSimple("productId"));
        row.put("bomId", config.getNoCheckSimple("bomId"));
        row.put("routingId", config.getNoCheckSimple("routingId"));
        row.put("statusId", config.getNoCheckSimple("statusId"));
        row.put("effectiveFromDate", config.getNoCheckSimple("effectiveFromDate"));
        row.put("effectiveThruDate", config.getNoCheckSimple("effectiveThruDate"));
        row.put("configJson", config.getNoCheckSimple("configJson"));
        row.put("updatedDate", config.getNoCheckSimple("updatedDate"));
        return row;
    }

    /**
     * Resolves a display name in three steps: a non-blank Party.partyName, then the Person first
     * and last names joined by a space or whichever of the two exists, then
     * Organization.organizationName. Example: a person with only a first name yields that first
     * name. Returns null for a blank id or when nothing matches.
     */
    private String lookupPartyName(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) return null;
        EntityValue party = ec.getEntity().find("mantle.party.Party").condition("partyId", partyId).one();
        if (party != null && !isBlank(asString(party.getNoCheckSimple("partyName")))) {
            return asString(party.getNoCheckSimple("partyName"));
        }

        EntityValue person = ec.getEntity().find("mantle.party.Person").condition("partyId", partyId).one();
        if (person != null) {
            String firstName = asString(person.getNoCheckSimple("firstName"));
            String lastName = asString(person.getNoCheckSimple("lastName"));
            if (!isBlank(firstName) && !isBlank(lastName)) {
                return firstName + " " + lastName;
            }
            String personName = SalesLifecycleSupport.firstNonBlank(
                    firstName,
                    lastName);
            if (!isBlank(personName)) {
                return personName;
            }
        }

        EntityValue organization = ec.getEntity().find("mantle.party.Organization")
                .condition("partyId", partyId).one();
        if (organization == null) return null;
        return asString(organization.getNoCheckSimple("organizationName"));
    }

    /**
     * Null for a blank id or an unknown facility; otherwise its facilityName.
     */
    private String lookupFacilityName(ExecutionContext ec, String facilityId) {
        if (isBlank(facilityId)) return null;
        EntityValue facility = ec.getEntity().find(FACILITY)
                .condition("facilityId", facilityId)
                .one();
        if (facility == null) return null;
        return asString(facility.getNoCheckSimple("facilityName"));
    }

    /**
     * Null for a blank id or an unknown enum; otherwise its description from the Enumeration
     * entity.
     */
    private String lookupEnumDescription(ExecutionContext ec, String enumId) {
        if (isBlank(enumId)) return null;
        EntityValue enumeration = ec.getEntity().find(ENUMERATION)
                .condition("enumId", enumId)
                .one();
        if (enumeration == null) return null;
        return asString(enumeration.getNoCheckSimple("description"));
    }

    /**
     * Joins the non-blank parts in fixed order from recipient to country with " / ", and returns
     * null when all are blank. Example: address1 A, city B and countryGeoId C give "A / B / C".
     */
    private static String formatPostalAddress(Map<String, Object> address) {
        List<String> parts = new ArrayList<>();
        addNonBlank(parts, address.get("toName"));
        addNonBlank(parts, address.get("attnName"));
        addNonBlank(parts, address.get("address1"));
        addNonBlank(parts, address.get("address2"));
        addNonBlank(parts, address.get("city"));
        addNonBlank(parts, address.get("stateProvinceGeoId"));
        addNonBlank(parts, address.get("postalCode"));
        addNonBlank(parts, address.get("countryGeoId"));
        return parts.isEmpty() ? null : String.join(" / ", parts);
    }

    /**
     * Joins country code, area code and number with spaces; when all three are blank, askForName
     * is used instead, and null when that is blank too.
     */
    private static String formatTelecomNumber(Map<String, Object> telecom) {
        List<String> parts = new ArrayList<>();
        addNonBlank(parts, telecom.get("countryCode"));
        addNonBlank(parts, telecom.get("areaCode"));
        addNonBlank(parts, telecom.get("contactNumber"));
        String number = parts.isEmpty() ? null : String.join(" ", parts);
        return firstNonBlank(number, asString(telecom.get("askForName")));
    }

    /**
     * Values are trimmed by asString before being added, so whitespace-only fields are dropped.
     */
    private static void addNonBlank(List<String> parts, Object value) {
        String text = asString(value);
        if (!isBlank(text)) {
            parts.add(text);
        }
    }

    /**
     * Part 00001 serves as the primary part throughout: new orders, copies, added items and added
     * parties all use it.
     */
    private EntityValue findPrimaryOrderPart(ExecutionContext ec, String orderId) {
        return ec.getEntity().find(ORDER_PART)
                .condition("orderId", orderId)
                .condition("orderPartSeqId", "00001")
                .one();
    }

    /**
     * Orders links by item and then work effort id and reads one row; null when the order has no
     * work effort link.
     */
    private String findFirstOrderWorkEffortId(ExecutionContext ec, String orderId) {
        EntityValue relation = ec.getEntity().find(ORDER_ITEM_WORK_EFFORT)
                .condition("orderId", orderId)
                .orderBy(List.of("orderItemSeqId", "workEffortId"))
                .one();
        return relation == null ? null : asString(relation.getNoCheckSimple("workEffortId"));
    }

    /**
     * Creates or updates part 00001. Null vendor or customer arguments leave stored values
     * untouched, while status and name are always overwritten, defaulting to OrderOpen and
     * "Primary Part" when blank. The part is queried again to choose between create and update,
     * since the local value may have been freshly made.
     */
    private void ensurePrimaryOrderPart(
            ExecutionContext ec,
            String orderId,
            String vendorPartyId,
            String customerPartyId,
            String statusId,
            String partName) {
        EntityValue primaryPart = findPrimaryOrderPart(ec, orderId);
        if (primaryPart == null) {
            primaryPart = ec.getEntity().makeValue(ORDER_PART);
            primaryPart.set("orderId", orderId);
            primaryPart.set("orderPartSeqId", "00001");
        }
        if (vendorPartyId != null) primaryPart.set("vendorPartyId", vendorPartyId);
        if (customerPartyId != null) primaryPart.set("customerPartyId", customerPartyId);
        primaryPart.set("statusId", firstNonBlank(statusId, "OrderOpen"));
        primaryPart.set("partName", firstNonBlank(partName, "Primary Part"));

        if (findPrimaryOrderPart(ec, orderId) == null) {
            primaryPart.create();
        } else {
            primaryPart.update();
        }
    }

    /**
     * Adds a party-role row only when that exact order, part, party and role combination is
     * absent, so repeated calls are harmless; a blank party or role is ignored.
     */
    private void ensureOrderPartParty(ExecutionContext ec, String orderId, String orderPartSeqId,
            String partyId, String roleTypeId) {
        if (isBlank(partyId) || isBlank(roleTypeId)) {
            return;
        }
        ensureUserContext(ec);
        EntityValue existing = ec.getEntity().find(ORDER_PARTY)
                .condition("orderId", orderId)
                .condition("orderPartSeqId", orderPartSeqId)
                .condition("partyId", partyId)
                .condition("roleTypeId", roleTypeId)
                .one();
        if (existing != null) {
            return;
        }
        EntityValue party = ec.getEntity().makeValue(ORDER_PARTY);
        party.set("orderId", orderId);
        party.set("orderPartSeqId", orderPartSeqId);
        party.set("partyId", partyId);
        party.set("roleTypeId", roleTypeId);
        party.create();
    }

    /**
     * Example: parties [{partyId A, roleTypeId Vendor}, {partyId B, roleTypeId CustomerBillTo}]
     * give B because that role contains "customer". A non-list parties value or no matching role
     * gives null.
     */
    private static String resolveCustomerPartyId(Map<String, Object> payload) {
        String customerPartyId = asString(payload.get("customerPartyId"));
        if (!isBlank(customerPartyId)) {
            return customerPartyId;
        }
        Object partiesRaw = payload.get("parties");
        if (!(partiesRaw instanceof List<?> parties)) {
            return null;
        }
        for (Object partyRaw : parties) {
            if (!(partyRaw instanceof Map<?, ?> partyMap)) continue;
            String roleTypeId = asString(partyMap.get("roleTypeId"));
            if (isBlank(roleTypeId)) continue;
            if ("customer".equalsIgnoreCase(roleTypeId) || roleTypeId.toLowerCase().contains("customer")) {
                return asString(partyMap.get("partyId"));
            }
        }
        return null;
    }

    /**
     * Maps aliases case-insensitively after trimming to STANDARD, FREE_OF_CHARGE or RETURN;
     * unknown, null or blank input gives null, which callers combine with containsKey to tell
     * absent from invalid. Example: " foc " becomes FREE_OF_CHARGE and "promo" becomes null.
     */
    private static String normalizeOrderTypeInput(Object raw) {
        if (raw == null) return null;
        String value = asString(raw);
        if (isBlank(value)) return null;
        String normalized = value.toUpperCase();
        if ("STANDARD".equals(normalized) || "STD".equals(normalized)) return "STANDARD";
        if ("FREE".equals(normalized) || "FREE_OF_CHARGE".equals(normalized)
                || "FREE-OF-CHARGE".equals(normalized) || "FOC".equals(normalized)) {
            return "FREE_OF_CHARGE";
        }
        if ("RETURN".equals(normalized) || "RET".equals(normalized)) return "RETURN";
        return null;
    }

    /**
     * Copies only the five known item keys from each map. Null input gives an empty list; a
     * non-list or any non-map element gives null so the whole request is rejected.
     */
    private static List<Map<String, Object>> extractOrderItems(Object itemsRaw) {
        if (itemsRaw == null) return new ArrayList<>();
        if (!(itemsRaw instanceof List<?> rawList)) return null;
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object raw : rawList) {
            if (!(raw instanceof Map<?, ?> map)) {
                return null;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("productId", map.get("productId"));
            item.put("itemDescription", map.get("itemDescription"));
            item.put("quantity", map.get("quantity"));
            item.put("unitAmount", map.get("unitAmount"));
            item.put("itemTypeEnumId", map.get("itemTypeEnumId"));
            items.add(item);
        }
        return items;
    }

    /**
     * Skips items with an unusable quantity or amount instead of failing; scale follows BigDecimal
     * multiply, so 2 × 10.00 gives 20.00.
     */
    private static BigDecimal calculateItemsTotal(List<Map<String, Object>> items) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> item : items) {
            BigDecimal quantity = toPositiveDecimal(item.get("quantity"));
            BigDecimal unitAmount = toNonNegativeDecimal(item.get("unitAmount"));
            if (quantity == null || unitAmount == null) continue;
            total = total.add(quantity.multiply(unitAmount));
        }
        return total;
    }

    /**
     * Accepts Timestamp, Date or text. Text is tried first as a JDBC timestamp with T replaced by
     * a space, then as an ISO date at start of day, then as an ISO local date-time; anything else,
     * or blank text, gives null. A date-only string therefore becomes midnight of that day.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp timestamp) return timestamp;
        if (raw instanceof Date date) return new Timestamp(date.getTime());
        String text = String.valueOf(raw).trim();
        if (text.isEmpty()) return null;
        try {
            return Timestamp.valueOf(text.replace("T", " "));
        } catch (Exception ignored) {
        }
        try {
            LocalDate localDate = LocalDate.parse(text);
            return Timestamp.valueOf(localDate.atStartOfDay());
        } catch (Exception ignored) {
        }
        try {
            LocalDateTime localDateTime = LocalDateTime.parse(text);
            return Timestamp.valueOf(localDateTime);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Strings are parsed exactly after trimming; other Number types go through doubleValue, so a
     * float 0.1f becomes 0.10000000149011612. Zero is accepted, and negative or unparseable input
     * gives null.
     */
    private static BigDecimal toNonNegativeDecimal(Object raw) {
        if (raw == null) return null;
        BigDecimal value;
        if (raw instanceof BigDecimal decimal) {
            value = decimal;
        } else if (raw instanceof Number number) {
            value = BigDecimal.valueOf(number.doubleValue());
        } else {
            try {
                value = new BigDecimal(String.valueOf(raw).trim());
            } catch (Exception ignored) {
                return null;
            }
        }
        return value.compareTo(BigDecimal.ZERO) >= 0 ? value : null;
    }

    /**
     * A blank id is false; otherwise a Party row or, failing that, a Person row must exist.
     */
    private static boolean partyExists(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) return false;
        EntityValue party = ec.getEntity().find("mantle.party.Party")
                .condition("partyId", partyId)
                .one();
        if (party != null) return true;
        EntityValue person = ec.getEntity().find("mantle.party.Person")
                .condition("partyId", partyId)
                .one();
        return person != null;
    }

    /**
     * Counts existing items and adds one, padded to five digits: two items give 00003.
     */
    private String nextShipmentItemSeqId(ExecutionContext ec, String shipmentId) {
        EntityList existingItems = ec.getEntity().find(SHIPMENT_ITEM)
                .condition("shipmentId", shipmentId)
                .list();
        return String.format("%05d", existingItems.size() + 1);
    }

    /**
     * Uses the larger of the highest numeric seq id and the row count, plus one. Example: items
     * 00001 and 00005 give max 5 and count 2, so 00006; two items with non-numeric ids give max 0
     * and count 2, so 00003.
     */
    private String nextOrderItemSeqId(ExecutionContext ec, String orderId) {
        EntityList existingItems = ec.getEntity().find(ORDER_ITEM)
                .condition("orderId", orderId)
                .list();
        int maxSeq = 0;
        for (EntityValue existing : existingItems) {
            try {
                maxSeq = Math.max(maxSeq, Integer.parseInt(asString(existing.getNoCheckSimple("orderItemSeqId"))));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.format("%05d", Math.max(maxSeq, existingItems.size()) + 1);
    }

    /**
     * Items, deletion and other structural changes are allowed only while the order is OrderOpen
     * or OrderRejected.
     */
    private static boolean isStructureEditable(String statusId) {
        return "OrderOpen".equals(statusId) || "OrderRejected".equals(statusId);
    }

    /**
     * BOM configs may change in any status, null included, except OrderCompleted and
     * OrderCancelled.
     */
    private static boolean isBomConfigEditable(String statusId) {
        return !"OrderCompleted".equals(statusId)
                && !"OrderCancelled".equals(statusId);
    }

    /**
     * Only the raw text is lower-cased, so the keyword must already be lower case to match.
     */
    private static boolean contains(String raw, String keyword) {
        return raw != null && raw.toLowerCase().contains(keyword);
    }

    /**
     * Trims and maps blank to null, so callers treat missing and whitespace-only values alike.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first non-blank argument as given, untrimmed, or null when every argument is
     * null or blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    private static Object firstNonNull(Object value, Object fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Same parsing as toNonNegativeDecimal but zero is also rejected: "0" gives null and "0.5"
     * gives 0.5.
     */
    private static BigDecimal toPositiveDecimal(Object raw) {
        if (raw == null) return null;
        BigDecimal value;
        if (raw instanceof BigDecimal decimal) {
            value = decimal;
        } else if (raw instanceof Number number) {
            value = BigDecimal.valueOf(number.doubleValue());
        } else {
            try {
                value = new BigDecimal(String.valueOf(raw).trim());
            } catch (Exception ignored) {
                return null;
            }
        }
        return value.compareTo(BigDecimal.ZERO) > 0 ? value : null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Does nothing without a context or user facade; when the user id is blank it calls
     * loginAnonymousIfNoUser.
     */
    private static void ensureUserContext(ExecutionContext ec) {
        if (ec == null || ec.getUser() == null) {
            return;
        }
        if (isBlank(ec.getUser().getUserId())) {
            ec.getUser().loginAnonymousIfNoUser();
        }
    }

    /**
     * Failure shape shared by every public method: error=true with errorCode and errorMessage;
     * callers detect failure through the error key.
     */
    private static Map<String, Object> error(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }
}
