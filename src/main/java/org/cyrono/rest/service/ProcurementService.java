/*
 * Exposes purchase orders, their items, supplier sourcing policies and quotas, receipt quality
 * checks and supplier reconciliations as plain maps for a REST layer to return. Every public
 * method follows the same shape: validate arguments, open an ExecutionContext, suspend
 * authorization checks, read or write entities, convert them to LinkedHashMap rows, and turn any
 * exception into an error map instead of throwing. Purchase orders are stored as an OrderHeader
 * plus a primary OrderPart that carries the supplier as vendorPartyId, so order-level reads and
 * writes always touch both. Filtering, sorting by priority, pagination and reconciliation totals
 * are mostly computed in memory over full entity lists. The private helpers at the end coerce
 * loosely typed request values (strings, numbers, dates) into the types the entities need.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state besides the factory; each public call gets and destroys its own
 * ExecutionContext, so calls do not share entity state or authorization settings.
 */
public class ProcurementService {
    private static final Logger logger = LoggerFactory.getLogger(ProcurementService.class);

    /**
     * Entity names passed to find and makeValue; ORDER_HEADER_AND_PART is only read, by the
     * reconciliation, to get each order's vendorPartyId together with its placedDate and
     * grandTotal.
     */
    private static final String ORDER_HEADER = "mantle.order.OrderHeader";
    private static final String ORDER_ITEM = "mantle.order.OrderItem";
    private static final String ORDER_PART = "mantle.order.OrderPart";
    private static final String ORDER_HEADER_AND_PART = "mantle.order.OrderHeaderAndPart";
    private static final String INVOICE_ENTITY = "mantle.account.invoice.Invoice";

    /**
     * Entities under the cyrono.api namespace that this service both creates and lists, keyed by
     * generated ids with the prefixes POL, QTA, QC and SRC.
     */
    private static final String SOURCE_POLICY = "cyrono.api.ProcurementSourcePolicy";
    private static final String SOURCE_QUOTA = "cyrono.api.ProcurementSourceQuota";
    private static final String RECEIPT_QC = "cyrono.api.ProcurementReceiptQc";
    private static final String RECONCILIATION = "cyrono.api.SupplierReconciliation";

    /**
     * Marker written to originId on orders created here; listPurchaseOrders uses it, or a blank
     * originId, to decide which headers count as purchase orders.
     */
    private static final String ORIGIN_PROCUREMENT = "PROCUREMENT";

    /**
     * Source of a fresh ExecutionContext for every public call; the context is destroyed in each
     * method's finally block.
     */
    private final ExecutionContextFactory ecf;

    public ProcurementService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Only statusId is pushed into the query; the procurement, supplier and keyword filters run in
     * memory after each header is converted, so totalCount and totalPages describe the filtered
     * rows, not the database count.
     */
    public Map<String, Object> listPurchaseOrders(int pageIndex, int pageSize, String statusId, String supplierId, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether checks were already off; the finally block re-enables them
        // only when this call turned them off, leaving a caller's disabled state untouched.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Newest orders come first because of the leading minus, and the in-memory filtering
            // below keeps that order intact for pagination.
            EntityFind finder = ec.getEntity().find(ORDER_HEADER).orderBy("-placedDate");
            if (!isBlank(statusId)) {
                finder.condition("statusId", statusId);
            }
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            // Lowercased once so the match below is case-insensitive; a null keyword becomes an
            // empty string, which switches keyword filtering off.
            String keyword = text(searchKeyword).toLowerCase();
            for (EntityValue header : list) {
                if (!isProcurementOrder(header)) continue;
                // The supplier lives on the order part, so the row must be built (one extra part
                // lookup per header) before the supplier filter can be applied.
                Map<String, Object> row = toOrderMap(ec, header);
                // Supplier match is exact and case-sensitive against the primary part's
                // vendorPartyId; orders without a part never match a non-blank supplierId.
                if (!isBlank(supplierId) && !supplierId.equals(asString(row.get("supplierId")))) continue;
                if (!keyword.isEmpty()) {
                    // The keyword is a substring match across order id, description and supplier,
                    // joined by spaces; for example keyword "po-1" matches order id "PO-1A2B".
                    String searchText = String.join(" ",
                            text(row.get("orderId")),
                            text(row.get("description")),
                            text(row.get("supplierId")));
                    if (!searchText.toLowerCase().contains(keyword)) continue;
                }
                rows.add(row);
            }
            // Pagination slices the already filtered and sorted rows, see paginate for how
            // out-of-range pages are handled.
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing purchase orders", e);
            return errorResult("INTERNAL_ERROR", "Failed to list purchase orders: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // Destroying the context here runs on every path, including early returns and caught
            // exceptions.
            ec.destroy();
        }
    }

    /**
     * Returns the order fields from toOrderMap plus an "items" list sorted by orderItemSeqId; a
     * blank id is rejected before any context is opened.
     */
    public Map<String, Object> getPurchaseOrderById(String orderId) {
        if (isBlank(orderId)) return errorResult("VALIDATION_ERROR", "orderId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findOrder(ec, orderId);
            // Missing orders yield a RESOURCE_NOT_FOUND error map rather than null, so callers
            // always check the "error" key.
            if (header == null) return errorResult("RESOURCE_NOT_FOUND", "Purchase order not found: " + orderId);
            Map<String, Object> result = toOrderMap(ec, header);
            result.put("items", loadItems(ec, orderId));
            return result;
        } catch (Exception e) {
            logger.error("Error getting purchase order {}", orderId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get purchase order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates the header first, then a single part with seq 00001 that holds the supplier; if the
     * part create fails, the exception is caught and an error map returned, with the header
     * already created.
     */
    public Map<String, Object> createPurchaseOrder(Map<String, Object> data) {
        // A null body is treated as empty, so every field falls back to its default.
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = ec.getEntity().makeValue(ORDER_HEADER);
            header.set("originId", ORIGIN_PROCUREMENT);
            // Missing or blank statusId defaults to OrderCreated; the same status is copied onto
            // the part below.
            header.set("statusId", firstNonBlank(asString(request.get("statusId")), "OrderCreated"));
            // placedDate takes the request's placedDate, then orderDate, then the current time;
            // the value is passed through as given, not converted to a Timestamp.
            header.set("placedDate", firstNonNull(
                    request.get("placedDate"),
                    request.get("orderDate"),
                    new Timestamp(System.currentTimeMillis())));
            header.set("entryDate", new Timestamp(System.currentTimeMillis()));
            header.set("currencyUomId", firstNonBlank(asString(request.get("currencyUomId")), "CNY"));
            // orderName prefers "orderName" and falls back to "description", matching how
            // toOrderMap reports orderName back as "description".
            header.set("orderName", firstNonBlank(asString(request.get("orderName")), asString(request.get("description"))));
            // After the sequenced primary id is applied, a blank orderId still gets a random PO-
            // id so the create below never runs without a key.
            header.setSequencedIdPrimary();
            if (isBlank(asString(header.getNoCheckSimple("orderId")))) header.set("orderId", nextId("PO"));
            header.create();

            String orderId = asString(header.getNoCheckSimple("orderId"));
            // supplierId and supplierPartyId are accepted interchangeably; when both are blank the
            // part is created with a null vendorPartyId.
            String supplierId = firstNonBlank(asString(request.get("supplierId")), asString(request.get("supplierPartyId")));
            EntityValue part = ec.getEntity().makeValue(ORDER_PART);
            part.set("orderId", orderId);
            // Fixed seq 00001 is what findPrimaryPart looks up first, so the supplier written here
            // is the one every later read reports.
            part.set("orderPartSeqId", "00001");
            part.set("vendorPartyId", supplierId);
            part.set("statusId", header.getNoCheckSimple("statusId"));
            part.create();

            // Built after both creates so the returned supplierId comes from the stored part.
            Map<String, Object> result = toOrderMap(ec, header);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating purchase order", e);
            return errorResult("INTERNAL_ERROR", "Failed to create purchase order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Partial update driven by containsKey: a key that is present but null writes null, while an
     * absent key leaves the field unchanged.
     */
    public Map<String, Object> updatePurchaseOrder(String orderId, Map<String, Object> data) {
        if (isBlank(orderId)) return errorResult("VALIDATION_ERROR", "orderId is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findOrder(ec, orderId);
            if (header == null) return errorResult("RESOURCE_NOT_FOUND", "Purchase order not found: " + orderId);

            if (request.containsKey("statusId")) header.set("statusId", request.get("statusId"));
            // Either key triggers the rewrite; if both values are blank, orderName becomes null.
            if (request.containsKey("description") || request.containsKey("orderName")) {
                header.set("orderName", firstNonBlank(asString(request.get("orderName")), asString(request.get("description"))));
            }
            if (request.containsKey("currencyUomId")) header.set("currencyUomId", request.get("currencyUomId"));
            // The header is saved before the supplier change, so a failure on the part leaves the
            // header change already written.
            header.update();

            // Supplier changes go to the primary part; when the order has no part at all, the
            // supplier change is skipped without error.
            if (request.containsKey("supplierId") || request.containsKey("supplierPartyId")) {
                EntityValue part = findPrimaryPart(ec, orderId);
                if (part != null) {
                    String supplierId = firstNonBlank(asString(request.get("supplierId")), asString(request.get("supplierPartyId")));
                    part.set("vendorPartyId", supplierId);
                    part.update();
                }
            }

            Map<String, Object> result = toOrderMap(ec, header);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating purchase order {}", orderId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update purchase order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Deletes items, then parts, then the header, so no item or part row outlives the order it
     * belongs to.
     */
    public Map<String, Object> deletePurchaseOrder(String orderId) {
        if (isBlank(orderId)) return errorResult("VALIDATION_ERROR", "orderId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findOrder(ec, orderId);
            if (header == null) return errorResult("RESOURCE_NOT_FOUND", "Purchase order not found: " + orderId);
            // Every item and part with this orderId is loaded and deleted one by one.
            EntityList items = ec.getEntity().find(ORDER_ITEM).condition("orderId", orderId).list();
            for (EntityValue item : items) item.delete();
            EntityList parts = ec.getEntity().find(ORDER_PART).condition("orderId", orderId).list();
            for (EntityValue part : parts) part.delete();
            header.delete();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("orderId", orderId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting purchase order {}", orderId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete purchase order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Thin wrapper that validates statusId and reuses updatePurchaseOrder, so orderId validation,
     * not-found handling and the returned map are the same.
     */
    public Map<String, Object> updatePurchaseOrderStatus(String orderId, String statusId) {
        if (isBlank(statusId)) return errorResult("VALIDATION_ERROR", "statusId is required");
        Map<String, Object> payload = new HashMap<>();
        payload.put("statusId", statusId);
        return updatePurchaseOrder(orderId, payload);
    }

    /**
     * Both orderId and productId are checked before a context is opened; the order must exist
     * before the item is added.
     */
    public Map<String, Object> addPurchaseOrderItem(String orderId, Map<String, Object> data) {
        if (isBlank(orderId)) return errorResult("VALIDATION_ERROR", "orderId is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String productId = asString(request.get("productId"));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findOrder(ec, orderId);
            if (header == null) return errorResult("RESOURCE_NOT_FOUND", "Purchase order not found: " + orderId);

            // All current items are loaded so the next sequence number can be derived from their
            // orderItemSeqId values.
            EntityList existing = ec.getEntity().find(ORDER_ITEM).condition("orderId", orderId).list();
            // An explicit orderItemSeqId wins; otherwise the number from
            // GeneratedNumberSupport.nextNumber is zero-padded to five digits, so 3 becomes 00003,
            // matching the 00001 style used for parts.
            String seqId = firstNonBlank(asString(request.get("orderItemSeqId")),
                    String.format("%05d", GeneratedNumberSupport.nextNumber(existing, "orderItemSeqId", "")));
            EntityValue item = ec.getEntity().makeValue(ORDER_ITEM);
            item.set("orderId", orderId);
            item.set("orderItemSeqId", seqId);
            // The item is linked to the primary part when one exists; orders without a part get
            // items with no orderPartSeqId.
            EntityValue part = findPrimaryPart(ec, orderId);
            if (part != null) item.set("orderPartSeqId", part.getNoCheckSimple("orderPartSeqId"));
            item.set("productId", productId);
            // Quantity defaults to 1 and unitAmount to 0; unitAmount also accepts "unitPrice", and
            // values are stored as given, not converted to BigDecimal.
            item.set("quantity", firstNonNull(request.get("quantity"), java.math.BigDecimal.ONE));
            item.set("unitAmount", firstNonNull(request.get("unitAmount"), request.get("unitPrice"), java.math.BigDecimal.ZERO));
            item.set("itemDescription", firstNonBlank(asString(request.get("itemDescription")), asString(request.get("description"))));
            item.set("itemTypeEnumId", request.get("itemTypeEnumId"));
            item.create();

            Map<String, Object> result = toItemMap(item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error adding purchase order item {}", orderId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add purchase order item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Same containsKey rules as updatePurchaseOrder; orderItemSeqId is the key and cannot be
     * changed here, and itemTypeEnumId is never updated.
     */
    public Map<String, Object> updatePurchaseOrderItem(String orderId, String itemSeqId, Map<String, Object> data) {
        if (isBlank(orderId) || isBlank(itemSeqId)) return errorResult("VALIDATION_ERROR", "orderId and itemSeqId are required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findOrderItem(ec, orderId, itemSeqId);
            if (item == null) return errorResult("RESOURCE_NOT_FOUND", "Purchase order item not found: " + itemSeqId);

            if (request.containsKey("productId")) item.set("productId", request.get("productId"));
            if (request.containsKey("quantity")) item.set("quantity", request.get("quantity"));
            // Either price key triggers the write; if both are present but null, unitAmount is set
            // to null.
            if (request.containsKey("unitAmount") || request.containsKey("unitPrice")) {
                item.set("unitAmount", firstNonNull(request.get("unitAmount"), request.get("unitPrice")));
            }
            if (request.containsKey("itemDescription") || request.containsKey("description")) {
                item.set("itemDescription", firstNonBlank(asString(request.get("itemDescription")), asString(request.get("description"))));
            }
            item.update();

            Map<String, Object> result = toItemMap(item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating purchase order item {}", itemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update purchase order item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Deletes a single item by its composite key and echoes the seq id back; the header and parts
     * are left as they are.
     */
    public Map<String, Object> deletePurchaseOrderItem(String orderId, String itemSeqId) {
        if (isBlank(orderId) || isBlank(itemSeqId)) return errorResult("VALIDATION_ERROR", "orderId and itemSeqId are required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findOrderItem(ec, orderId, itemSeqId);
            if (item == null) return errorResult("RESOURCE_NOT_FOUND", "Purchase order item not found: " + itemSeqId);
            item.delete();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("orderItemSeqId", itemSeqId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting purchase order item {}", itemSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete purchase order item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * One policy per product and supplier pair: an existing row is updated in place, otherwise a
     * new one is created.
     */
    public Map<String, Object> upsertSourcingPolicy(Map<String, Object> data) {
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String productId = asString(request.get("productId"));
        // supplierPartyId takes precedence over supplierId, the reverse of the order methods,
        // which read supplierId first.
        String supplierPartyId = firstNonBlank(asString(request.get("supplierPartyId")), asString(request.get("supplierId")));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        if (isBlank(supplierPartyId)) return errorResult("VALIDATION_ERROR", "supplierPartyId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue existing = ec.getEntity().find(SOURCE_POLICY)
                    .condition("productId", productId)
                    .condition("supplierPartyId", supplierPartyId)
                    .one();
            // existing decides both whether a new id is assigned and whether create or update runs
            // at the end.
            EntityValue item = existing != null ? existing : ec.getEntity().makeValue(SOURCE_POLICY);
            if (existing == null) {
                // A random POL- id is set first, then the sequenced primary id is applied, and a
                // fresh POL- id is used again only if the key came out blank.
                item.set("policyId", nextId("POL"));
                item.setSequencedIdPrimary();
                if (isBlank(asString(item.getNoCheckSimple("policyId")))) item.set("policyId", nextId("POL"));
            }
            item.set("productId", productId);
            item.set("supplierPartyId", supplierPartyId);
            // facilityId, quotaPercent, prioritySeq and alertThresholdQty are copied as given, so
            // omitting them on an update clears them to null.
            item.set("facilityId", request.get("facilityId"));
            item.set("quotaPercent", request.get("quotaPercent"));
            item.set("prioritySeq", request.get("prioritySeq"));
            item.set("alertThresholdQty", request.get("alertThresholdQty"));
            // Status defaults to ACTIVE, which is one of the two states allocateSourcing treats as
            // usable.
            item.set("statusId", firstNonBlank(asString(request.get("statusId")), "ACTIVE"));
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            if (existing == null) item.create(); else item.update();

            Map<String, Object> result = toPolicyMap(item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error upserting sourcing policy", e);
            return errorResult("INTERNAL_ERROR", "Failed to upsert sourcing policy: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists all policies, or only those of one product, sorted by prioritySeq in the query;
     * totalCount equals the number of rows returned, with no pagination.
     */
    public Map<String, Object> listSourcingPolicies(String productId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(SOURCE_POLICY).orderBy("prioritySeq");
            if (!isBlank(productId)) finder.condition("productId", productId);
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) rows.add(toPolicyMap(item));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", rows);
            result.put("totalCount", rows.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing sourcing policies", e);
            return errorResult("INTERNAL_ERROR", "Failed to list sourcing policies: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Picks the single active policy with the lowest priority and returns requiredQty scaled by
     * that policy's quotaPercent, optionally recording the result as a new quota row.
     */
    public Map<String, Object> allocateSourcing(Map<String, Object> data) {
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String productId = asString(request.get("productId"));
        // Missing, blank or unparseable requiredQty becomes 0 through toDecimal and is then
        // rejected by the check below.
        java.math.BigDecimal requiredQty = toDecimal(request.get("requiredQty"));
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        if (requiredQty.compareTo(java.math.BigDecimal.ZERO) <= 0) return errorResult("VALIDATION_ERROR", "requiredQty must be greater than 0");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityList policies = ec.getEntity().find(SOURCE_POLICY).condition("productId", productId).list();
            List<EntityValue> active = new ArrayList<>();
            // A policy counts as active when its statusId is blank or equals ACTIVE ignoring case;
            // any other status is skipped.
            for (EntityValue policy : policies) {
                String status = asString(policy.getNoCheckSimple("statusId"));
                if (isBlank(status) || "ACTIVE".equalsIgnoreCase(status)) active.add(policy);
            }
            // Sorted in memory by toInt of prioritySeq, so a null or non-numeric priority counts
            // as 0 and sorts ahead of positive numbers; the sort is stable, keeping query order
            // for ties.
            active.sort(Comparator.comparingInt(policy -> toInt(policy.getNoCheckSimple("prioritySeq"))));
            if (active.isEmpty()) return errorResult("RESOURCE_NOT_FOUND", "No sourcing policy for product: " + productId);

            // Only the first policy is used; quotas of lower-priority suppliers are not combined
            // into the result.
            EntityValue policy = active.getFirst();
            java.math.BigDecimal quotaPercent = toDecimal(policy.getNoCheckSimple("quotaPercent"));
            // allocatedQty = requiredQty × quotaPercent / 100 at scale 4, half up: 250 at 40
            // percent gives 100.0000, 7 at 33 percent gives 2.3100; a missing quotaPercent yields
            // 0.
            java.math.BigDecimal allocatedQty = requiredQty.multiply(quotaPercent)
                    .divide(java.math.BigDecimal.valueOf(100), 4, java.math.RoundingMode.HALF_UP);

            String supplierId = asString(policy.getNoCheckSimple("supplierPartyId"));
            // Accepts either a Boolean true or the string "true" in any case; anything else,
            // including absence, skips the quota write.
            boolean reserveQuota = Boolean.TRUE.equals(request.get("reserveQuota"))
                    || "true".equalsIgnoreCase(asString(request.get("reserveQuota")));
            // The quota starts with consumedQty 0, so its remaining quantity equals allocatedQty
            // until consumption is recorded elsewhere.
            if (reserveQuota) {
                EntityValue quota = ec.getEntity().makeValue(SOURCE_QUOTA);
                quota.set("quotaId", nextId("QTA"));
                quota.set("policyId", policy.getNoCheckSimple("policyId"));
                quota.set("supplierPartyId", supplierId);
                quota.set("productId", productId);
                quota.set("allocatedQty", allocatedQty);
                quota.set("consumedQty", java.math.BigDecimal.ZERO);
                quota.set("updatedDate", new Timestamp(System.currentTimeMillis()));
                // Same id pattern as the policy: a random QTA- id, then the sequenced primary id,
                // with a fresh QTA- id only if the key is blank.
                quota.setSequencedIdPrimary();
                if (isBlank(asString(quota.getNoCheckSimple("quotaId")))) quota.set("quotaId", nextId("QTA"));
                quota.create();
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("productId", productId);
            result.put("supplierId", supplierId);
            // The supplier is returned under both key names so callers using either convention
            // find it.
            result.put("supplierPartyId", supplierId);
            result.put("allocatedQty", allocatedQty);
            result.put("requiredQty", requiredQty);
            result.put("quotaPercent", quotaPercent);
            result.put("policyId", policy.getNoCheckSimple("policyId"));
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error allocating sourcing", e);
            return errorResult("INTERNAL_ERROR", "Failed to allocate sourcing: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Loads every quota and filters by product and supplier in memory; a quota is reported when
     * its remaining quantity is at or below its policy's alertThresholdQty.
     */
    public Map<String, Object> listSourcingAlerts(String productId, String supplierPartyId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityList quotas = ec.getEntity().find(SOURCE_QUOTA).list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue quota : quotas) {
                if (!isBlank(productId) && !productId.equals(asString(quota.getNoCheckSimple("productId")))) continue;
                if (!isBlank(supplierPartyId) && !supplierPartyId.equals(asString(quota.getNoCheckSimple("supplierPartyId")))) continue;
                java.math.BigDecimal allocated = toDecimal(quota.getNoCheckSimple("allocatedQty"));
                java.math.BigDecimal consumed = toDecimal(quota.getNoCheckSimple("consumedQty"));
                // remaining = allocatedQty − consumedQty, with missing values read as 0, so it can
                // go negative when consumption exceeds allocation.
                java.math.BigDecimal remaining = allocated.subtract(consumed);

                EntityValue policy = null;
                String policyId = asString(quota.getNoCheckSimple("policyId"));
                if (!isBlank(policyId)) {
                    // One extra query per quota that carries a policyId; quotas without one skip
                    // the lookup.
                    policy = ec.getEntity().find(SOURCE_POLICY).condition("policyId", policyId).one();
                }
                // Without a policy, or with no threshold set, the threshold is 0, so only quotas
                // with nothing or less than nothing left are reported.
                java.math.BigDecimal threshold = policy == null ? java.math.BigDecimal.ZERO
                        : toDecimal(policy.getNoCheckSimple("alertThresholdQty"));
                // Example: allocated 100, consumed 85, threshold 20 gives remaining 15, which is
                // not above 20, so the row is kept.
                if (remaining.compareTo(threshold) > 0) continue;

                Map<String, Object> row = new LinkedHashMap<>();
                row.put("quotaId", quota.getNoCheckSimple("quotaId"));
                row.put("policyId", policyId);
                row.put("productId", quota.getNoCheckSimple("productId"));
                row.put("supplierPartyId", quota.getNoCheckSimple("supplierPartyId"));
                row.put("allocatedQty", allocated);
                row.put("consumedQty", consumed);
                row.put("remainingQty", remaining);
                row.put("alertThresholdQty", threshold);
                // Positive remaining is WARNING; 0 or negative is CRITICAL, so allocated 100 and
                // consumed 100 gives CRITICAL.
                row.put("alertLevel", remaining.compareTo(java.math.BigDecimal.ZERO) > 0 ? "WARNING" : "CRITICAL");
                rows.add(row);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", rows);
            result.put("totalCount", rows.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing sourcing alerts", e);
            return errorResult("INTERNAL_ERROR", "Failed to list sourcing alerts: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Records one quality-check result for a received order line; only orderId is required, and
     * the order's existence is not checked.
     */
    public Map<String, Object> createReceiptQc(Map<String, Object> data) {
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String orderId = asString(request.get("orderId"));
        if (isBlank(orderId)) return errorResult("VALIDATION_ERROR", "orderId is required");
        String qcStatusId = firstNonBlank(asString(request.get("qcStatusId")), "PENDING");
        // Only a PASS status (any case) clears the hold; the default PENDING and any other status
        // set holdFlag to Y.
        String holdFlag = "PASS".equalsIgnoreCase(qcStatusId) ? "N" : "Y";

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = ec.getEntity().makeValue(RECEIPT_QC);
            // Same id pattern as the other created rows: a random QC- id, then the sequenced
            // primary id, with a fallback QC- id if the key is blank.
            item.set("receiptQcId", nextId("QC"));
            item.set("orderId", orderId);
            item.set("orderItemSeqId", request.get("orderItemSeqId"));
            item.set("productId", request.get("productId"));
            item.set("supplierPartyId", request.get("supplierPartyId"));
            item.set("receivedQty", request.get("receivedQty"));
            item.set("qcStatusId", qcStatusId);
            item.set("holdFlag", holdFlag);
            item.set("inspectionResult", request.get("inspectionResult"));
            item.set("note", request.get("note"));
            item.set("inspectorPartyId", request.get("inspectorPartyId"));
            // receivedDate is taken from the request as given, else the current time; it drives
            // the newest-first order in listReceiptQc.
            item.set("receivedDate", firstNonNull(request.get("receivedDate"), new Timestamp(System.currentTimeMillis())));
            item.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            item.setSequencedIdPrimary();
            if (isBlank(asString(item.getNoCheckSimple("receiptQcId")))) item.set("receiptQcId", nextId("QC"));
            item.create();
            // toQcMap leaves out supplierPartyId, inspectionResult, note and inspectorPartyId, so
            // those stored fields are not echoed back.
            Map<String, Object> result = toQcMap(item);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating receipt QC", e);
            return errorResult("INTERNAL_ERROR", "Failed to create receipt QC: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists QC records newest first by receivedDate, optionally for one order, without pagination.
     */
    public Map<String, Object> listReceiptQc(String orderId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(RECEIPT_QC).orderBy("-receivedDate");
            if (!isBlank(orderId)) finder.condition("orderId", orderId);
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) rows.add(toQcMap(item));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", rows);
            result.put("totalCount", rows.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing receipt QC", e);
            return errorResult("INTERNAL_ERROR", "Failed to list receipt QC: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Sums order grandTotal and invoice invoiceTotal for one supplier over a period, stores the
     * difference with a MATCHED or EXCEPTION status, and returns the stored record.
     */
    public Map<String, Object> runSupplierReconciliation(Map<String, Object> data) {
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String supplierPartyId = firstNonBlank(asString(request.get("supplierPartyId")), asString(request.get("supplierId")));
        if (isBlank(supplierPartyId)) return errorResult("VALIDATION_ERROR", "supplierPartyId is required");

        // A yyyy-MM-dd start becomes the start of that day, and an end in the same form becomes
        // the last nanosecond of that day, so the whole end day is included; a missing bound
        // leaves that side open.
        Timestamp periodStart = toTimestamp(request.get("periodStartDate"));
        Timestamp periodEnd = toTimestampEnd(request.get("periodEndDate"));
        // A missing tolerance is 0, which makes any nonzero difference an EXCEPTION.
        java.math.BigDecimal tolerance = toDecimal(request.get("toleranceAmount"));

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            java.math.BigDecimal orderTotal = java.math.BigDecimal.ZERO;
            // Every order-with-part row is loaded and filtered in memory by vendorPartyId and
            // placedDate; rows with a null placedDate always pass the date filter because inRange
            // accepts null.
            EntityList orders = ec.getEntity().find(ORDER_HEADER_AND_PART).list();
            for (EntityValue order : orders) {
                if (!supplierPartyId.equals(asString(order.getNoCheckSimple("vendorPartyId")))) continue;
                if (!inRange(toTimestamp(order.getNoCheckSimple("placedDate")), periodStart, periodEnd)) continue;
                orderTotal = orderTotal.add(toDecimal(order.getNoCheckSimple("grandTotal")));
            }

            java.math.BigDecimal invoiceTotal = java.math.BigDecimal.ZERO;
            EntityList invoices = ec.getEntity().find(INVOICE_ENTITY).list();
            // Invoices are matched on fromPartyId, the supplier as sender, and filtered by
            // invoiceDate in the same way.
            for (EntityValue invoice : invoices) {
                if (!supplierPartyId.equals(asString(invoice.getNoCheckSimple("fromPartyId")))) continue;
                if (!inRange(toTimestamp(invoice.getNoCheckSimple("invoiceDate")), periodStart, periodEnd)) continue;
                invoiceTotal = invoiceTotal.add(toDecimal(invoice.getNoCheckSimple("invoiceTotal")));
            }

            // Positive when invoices exceed orders: orders 1000 and invoices 1000.50 give 0.5000.
            java.math.BigDecimal differenceAmount = invoiceTotal.subtract(orderTotal).setScale(4, java.math.RoundingMode.HALF_UP);
            // With tolerance 1 that 0.5000 is MATCHED; a difference equal to the tolerance is also
            // MATCHED, since only strictly larger ones become EXCEPTION.
            String statusId = differenceAmount.abs().compareTo(tolerance) > 0 ? "EXCEPTION" : "MATCHED";
            EntityValue rec = ec.getEntity().makeValue(RECONCILIATION);
            rec.set("reconciliationId", nextId("SRC"));
            rec.set("supplierPartyId", supplierPartyId);
            rec.set("periodStartDate", periodStart);
            rec.set("periodEndDate", periodEnd);
            rec.set("orderTotal", orderTotal);
            rec.set("invoiceTotal", invoiceTotal);
            rec.set("differenceAmount", differenceAmount);
            rec.set("statusId", statusId);
            rec.set("note", request.get("note"));
            rec.set("reconciledDate", new Timestamp(System.currentTimeMillis()));
            // Same id pattern as the other creates: a random SRC- id, then the sequenced primary
            // id, with a fallback SRC- id if the key is blank.
            rec.setSequencedIdPrimary();
            if (isBlank(asString(rec.getNoCheckSimple("reconciliationId")))) rec.set("reconciliationId", nextId("SRC"));
            rec.create();

            Map<String, Object> result = toReconMap(rec);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error running supplier reconciliation", e);
            return errorResult("INTERNAL_ERROR", "Failed to run supplier reconciliation: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists stored reconciliations newest first by reconciledDate, optionally for one supplier,
     * without pagination.
     */
    public Map<String, Object> listSupplierReconciliations(String supplierPartyId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(RECONCILIATION).orderBy("-reconciledDate");
            if (!isBlank(supplierPartyId)) finder.condition("supplierPartyId", supplierPartyId);
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) rows.add(toReconMap(item));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", rows);
            result.put("totalCount", rows.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing supplier reconciliations", e);
            return errorResult("INTERNAL_ERROR", "Failed to list supplier reconciliations: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Orders created here carry PROCUREMENT; headers with no originId are also accepted, so orders
     * with an unset origin appear in the purchase order list.
     */
    private static boolean isProcurementOrder(EntityValue header) {
        String originId = asString(header.getNoCheckSimple("originId"));
        return ORIGIN_PROCUREMENT.equals(originId) || isBlank(originId);
    }

    private static EntityValue findOrder(ExecutionContext ec, String orderId) {
        return ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
    }

    /**
     * Prefers part 00001, the one createPurchaseOrder writes, and otherwise falls back to the
     * first part the query returns; null only when the order has no parts.
     */
    private static EntityValue findPrimaryPart(ExecutionContext ec, String orderId) {
        EntityValue part = ec.getEntity().find(ORDER_PART)
                .condition("orderId", orderId)
                .condition("orderPartSeqId", "00001")
                .one();
        if (part != null) return part;
        // This fallback list has no orderBy, so which part is first is up to the query.
        EntityList parts = ec.getEntity().find(ORDER_PART).condition("orderId", orderId).list();
        return parts.isEmpty() ? null : parts.get(0);
    }

    private static EntityValue findOrderItem(ExecutionContext ec, String orderId, String itemSeqId) {
        return ec.getEntity().find(ORDER_ITEM)
                .condition("orderId", orderId)
                .condition("orderItemSeqId", itemSeqId)
                .one();
    }

    /**
     * Items are ordered by orderItemSeqId as strings, which matches numeric order because
     * generated ids are zero-padded to five digits.
     */
    private static List<Map<String, Object>> loadItems(ExecutionContext ec, String orderId) {
        EntityList list = ec.getEntity().find(ORDER_ITEM).condition("orderId", orderId).orderBy("orderItemSeqId").list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue item : list) rows.add(toItemMap(item));
        return rows;
    }

    /**
     * Issues a part query for every header it converts, which is why listPurchaseOrders costs one
     * extra lookup per order.
     */
    private static Map<String, Object> toOrderMap(ExecutionContext ec, EntityValue header) {
        Map<String, Object> row = new LinkedHashMap<>();
        String orderId = asString(header.getNoCheckSimple("orderId"));
        row.put("orderId", orderId);
        row.put("statusId", header.getNoCheckSimple("statusId"));
        row.put("placedDate", header.getNoCheckSimple("placedDate"));
        row.put("currencyUomId", header.getNoCheckSimple("currencyUomId"));
        // orderName is reported under the key "description", the name the create and update
        // methods also accept.
        row.put("description", header.getNoCheckSimple("orderName"));
        EntityValue part = findPrimaryPart(ec, orderId);
        // supplierId and supplierPartyId both carry the primary part's vendorPartyId, or null when
        // the order has no part.
        row.put("supplierId", part == null ? null : part.getNoCheckSimple("vendorPartyId"));
        row.put("supplierPartyId", part == null ? null : part.getNoCheckSimple("vendorPartyId"));
        return row;
    }

    /**
     * Plain field copy of an order item; key order is fixed because the map is a LinkedHashMap.
     */
    private static Map<String, Object> toItemMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("orderId", item.getNoCheckSimple("orderId"));
        row.put("orderItemSeqId", item.getNoCheckSimple("orderItemSeqId"));
        row.put("productId", item.getNoCheckSimple("productId"));
        row.put("quantity", item.getNoCheckSimple("quantity"));
        row.put("unitAmount", item.getNoCheckSimple("unitAmount"));
        row.put("itemDescription", item.getNoCheckSimple("itemDescription"));
        row.put("itemTypeEnumId", item.getNoCheckSimple("itemTypeEnumId"));
        return row;
    }

    /**
     * Plain field copy of a sourcing policy; updatedDate is stored but not returned.
     */
    private static Map<String, Object> toPolicyMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("policyId", item.getNoCheckSimple("policyId"));
        row.put("productId", item.getNoCheckSimple("productId"));
        row.put("supplierPartyId", item.getNoCheckSimple("supplierPartyId"));
        row.put("quotaPercent", item.getNoCheckSimple("quotaPercent"));
        row.put("prioritySeq", item.getNoCheckSimple("prioritySeq"));
        row.put("alertThresholdQty", item.getNoCheckSimple("alertThresholdQty"));
        row.put("statusId", item.getNoCheckSimple("statusId"));
        return row;
    }

    /**
     * Plain field copy of a receipt QC row, limited to the fields listed here.
     */
    private static Map<String, Object> toQcMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("receiptQcId", item.getNoCheckSimple("receiptQcId"));
        row.put("orderId", item.getNoCheckSimple("orderId"));
        row.put("orderItemSeqId", item.getNoCheckSimple("orderItemSeqId"));
        row.put("productId", item.getNoCheckSimple("productId"));
        row.put("receivedQty", item.getNoCheckSimple("receivedQty"));
        row.put("qcStatusId", item.getNoCheckSimple("qcStatusId"));
        row.put("holdFlag", item.getNoCheckSimple("holdFlag"));
        row.put("receivedDate", item.getNoCheckSimple("receivedDate"));
        return row;
    }

    /**
     * Plain field copy of a stored reconciliation, including the period bounds as stored.
     */
    private static Map<String, Object> toReconMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("reconciliationId", item.getNoCheckSimple("reconciliationId"));
        row.put("supplierPartyId", item.getNoCheckSimple("supplierPartyId"));
        row.put("periodStartDate", item.getNoCheckSimple("periodStartDate"));
        row.put("periodEndDate", item.getNoCheckSimple("periodEndDate"));
        row.put("orderTotal", item.getNoCheckSimple("orderTotal"));
        row.put("invoiceTotal", item.getNoCheckSimple("invoiceTotal"));
        row.put("differenceAmount", item.getNoCheckSimple("differenceAmount"));
        row.put("statusId", item.getNoCheckSimple("statusId"));
        row.put("reconciledDate", item.getNoCheckSimple("reconciledDate"));
        return row;
    }

    /**
     * Both bounds are inclusive and each is optional; a null value is treated as inside the range
     * rather than excluded.
     */
    private static boolean inRange(Timestamp value, Timestamp start, Timestamp end) {
        if (value == null) return true;
        if (start != null && value.before(start)) return false;
        if (end != null && value.after(end)) return false;
        return true;
    }

    /**
     * Pages are zero-based: 45 rows with pageSize 20 give totalPages 3, page 2 returns rows 40 to
     * 44, and page 3 returns an empty list.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        // pageSize 0 or negative falls back to 20, and a negative pageIndex is treated as 0.
        int size = pageSize > 0 ? pageSize : 20;
        int index = Math.max(pageIndex, 0);
        int totalCount = all.size();
        int totalPages = size <= 0 ? 0 : (int) Math.ceil((double) totalCount / size);
        // A very large pageIndex can overflow index × size to a negative int; the offset < 0 test
        // below then returns an empty page instead of throwing.
        int offset = index * size;
        int end = Math.min(offset + size, totalCount);
        // subList is a view over the filtered list, not a copy.
        List<Map<String, Object>> pageData = offset >= totalCount || offset < 0 ? new ArrayList<>() : all.subList(offset, end);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", index);
        result.put("pageSize", size);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Every failure returns error true with a code such as VALIDATION_ERROR, RESOURCE_NOT_FOUND or
     * INTERNAL_ERROR, never an exception.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Builds ids like "QC-" followed by the first 12 hex digits of a random UUID in upper case,
     * with the dashes removed first.
     */
    private static String nextId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /**
     * Never returns null: null, blank or unparseable input becomes 0, so callers can do arithmetic
     * without checks.
     */
    private static java.math.BigDecimal toDecimal(Object raw) {
        if (raw == null) return java.math.BigDecimal.ZERO;
        if (raw instanceof java.math.BigDecimal) return (java.math.BigDecimal) raw;
        // Non-BigDecimal numbers go through their double value, so an Integer 40 becomes 40.0.
        if (raw instanceof Number) return java.math.BigDecimal.valueOf(((Number) raw).doubleValue());
        try {
            String text = String.valueOf(raw).trim();
            if (text.isEmpty()) return java.math.BigDecimal.ZERO;
            return new java.math.BigDecimal(text);
        } catch (Exception ignored) {
            return java.math.BigDecimal.ZERO;
        }
    }

    /**
     * Numbers are truncated, so 2.9 becomes 2; null or non-numeric text such as "abc" gives 0.
     */
    private static int toInt(Object raw) {
        if (raw instanceof Number) return ((Number) raw).intValue();
        try {
            return Integer.parseInt(String.valueOf(raw));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Accepts Timestamp, any Date, or text; blank or unparseable text returns null rather than
     * throwing.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp) return (Timestamp) raw;
        if (raw instanceof Date) return new Timestamp(((Date) raw).getTime());
        String text = String.valueOf(raw).trim();
        if (text.isEmpty()) return null;
        try {
            // Exactly ten characters is read as a yyyy-MM-dd date at midnight.
            if (text.length() == 10) return Timestamp.valueOf(java.time.LocalDate.parse(text).atStartOfDay());
            // Longer text has T replaced by a space so ISO-style values with seconds parse as
            // yyyy-MM-dd HH:mm:ss.
            return Timestamp.valueOf(text.replace("T", " "));
        } catch (Exception ignored) {
            try {
                // Falls back to ISO LocalDateTime on the unmodified text, which also takes values
                // without seconds, such as yyyy-MM-ddTHH:mm.
                return Timestamp.valueOf(java.time.LocalDateTime.parse(text));
            } catch (Exception ignored2) {
                return null;
            }
        }
    }

    /**
     * For a ten-character date, returns one nanosecond before the next midnight so an inclusive
     * end bound covers the whole day; other inputs return the parsed moment unchanged.
     */
    private static Timestamp toTimestampEnd(Object raw) {
        Timestamp start = toTimestamp(raw);
        if (start == null) return null;
        String text = raw == null ? "" : String.valueOf(raw).trim();
        if (text.length() == 10) {
            return Timestamp.valueOf(java.time.LocalDate.parse(text).plusDays(1).atStartOfDay().minusNanos(1));
        }
        return start;
    }

    /**
     * Returns the first argument that is not null; empty strings count as values here, unlike
     * firstNonBlank.
     */
    private static Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object value : values) if (value != null) return value;
        return null;
    }

    /**
     * Trims, and turns empty or whitespace-only text into null, so " " and null behave the same in
     * the checks that follow.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Null becomes an empty string and other values are not trimmed, which suits joining text for
     * the keyword search.
     */
    private static String text(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }

    /**
     * Returns the first argument that is not null and not whitespace-only, or null when all are
     * blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) if (!isBlank(value)) return value;
        return null;
    }

    /**
     * Whitespace-only strings count as blank, the same rule asString uses.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
