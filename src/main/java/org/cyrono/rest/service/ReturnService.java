/*
 * Serves return records to a REST layer as plain maps. Each public method gets a fresh execution
 * context from the factory, turns authorization checks off for the call, and reads or writes
 * return header and item entities. In a finally block it restores the earlier authorization state
 * and destroys the context. Results are HashMaps flagged either with success plus a key, or with
 * error, errorCode and errorMessage, and caught exceptions are logged and turned into
 * INTERNAL_ERROR maps instead of being thrown. This class never writes a status other than
 * ReturnCreated, and any status field is refused with COMMAND_REQUIRES_GOVERNED_SCENE. Read paths
 * add party, order, product, status and fulfillment lookups to the raw header and item columns.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Holds only the factory, so one instance can serve many calls without sharing per-call state.
 */
public class ReturnService {
    private static final Logger logger = LoggerFactory.getLogger(ReturnService.class);

    /**
     * Entity names passed to find and makeValue.
     */
    private static final String RETURN_HEADER = "mantle.order.return.ReturnHeader";
    private static final String RETURN_ITEM = "mantle.order.return.ReturnItem";
    private static final String PARTY = "mantle.party.Party";
    private static final String PERSON = "mantle.party.Person";
    private static final String ORDER_HEADER = "mantle.order.OrderHeader";
    private static final String PRODUCT = "mantle.product.Product";
    /**
     * ReturnCreated is the only status written here. Completed and Cancelled are only compared, in
     * isNonEditableStatus, to lock a return against edits.
     */
    private static final String RETURN_CREATED = "ReturnCreated";
    private static final String RETURN_COMPLETED = "ReturnCompleted";
    private static final String RETURN_CANCELLED = "ReturnCancelled";

    /**
     * Source of one ExecutionContext per public call. Each call destroys the context it obtained.
     */
    private final ExecutionContextFactory ecf;

    public ReturnService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Delegates with an empty keyword, so every header that passes the status filter is kept.
     */
    public Map<String, Object> getReturns(int pageIndex, int pageSize, String status) {
        return getReturns(pageIndex, pageSize, status, "");
    }

    /**
     * Loads every matching header, builds a full summary for each one and filters by keyword in
     * memory, and only then slices out the page. As a result, totalCount and totalPages count the
     * keyword-filtered rows, not the stored rows.
     */
    public Map<String, Object> getReturns(int pageIndex, int pageSize, String status, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether authorization was already off. The finally block re-enables
        // it only when this call was the one that turned it off, so an enclosing caller keeps its
        // own setting.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A non-positive page size falls back to 20 and a negative index is raised to 0. For
            // example, pageIndex -3 with pageSize 0 becomes index 0, size 20. This keeps the
            // division in paginate away from zero.
            int size = pageSize > 0 ? pageSize : 20;
            int index = Math.max(pageIndex, 0);
            // A blank status means no status filter. Otherwise the trimmed value is used both for
            // the check and for the query.
            String statusId = isBlank(status) ? null : status.trim();
            CyronoReferenceDataSupport.ReferenceData returnStatuses = CyronoReferenceDataSupport.loadStatusItems(ec, "Return");
            // The status must be a key of the Return status descriptions from reference data. An
            // unknown id returns VALIDATION_ERROR before any header is queried, and the error
            // message echoes the untrimmed input.
            if (!isBlank(statusId) && !returnStatuses.descriptions().containsKey(statusId)) {
                return error("VALIDATION_ERROR", "Unsupported return status: " + status);
            }

            // The finder's ordering is carried through unchanged, because the loop below appends
            // rows in list order and paginate slices without re-sorting.
            EntityFind finder = ec.getEntity().find(RETURN_HEADER).orderBy("-entryDate");
            if (!isBlank(statusId)) {
                finder.condition("statusId", statusId);
            }
            EntityList list = finder.list();

            List<Map<String, Object>> rows = new ArrayList<>();
            // A null or blank keyword becomes the empty string, which switches filtering off.
            // Otherwise the keyword is trimmed and lowercased once, outside the loop.
            String keyword = text(searchKeyword).toLowerCase();
            for (EntityValue item : list) {
                Map<String, Object> row = toReturnSummary(ec, item);
                if (keyword.isEmpty()) {
                    rows.add(row);
                } else {
                    // Matching is a lowercase substring test over id, number, customer id,
                    // customer name and order id joined by single spaces, and null fields
                    // contribute empty strings. For example, keyword "acme" matches a row whose
                    // customerName is "Acme Ltd". A keyword containing a space can also match
                    // across two adjacent fields.
                    String keywordSource = String.join(" ",
                            text(row.get("returnId")),
                            text(row.get("returnNumber")),
                            text(row.get("customerId")),
                            text(row.get("customerName")),
                            text(row.get("orderId")));
                    if (keywordSource.toLowerCase().contains(keyword)) {
                        rows.add(row);
                    }
                }
            }
            // The page sizes used here are already clamped above, so paginate always receives a
            // positive page size.
            return paginate(rows, index, size);
        } catch (Exception e) {
            logger.error("Error listing returns", e);
            return error("INTERNAL_ERROR", "Failed to list returns: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // Runs on every path, including the unsupported-status return, because that return
            // sits inside the try.
            ec.destroy();
        }
    }

    public Map<String, Object> getReturnById(String returnId) {
        // A blank id is rejected before any context is opened, so this path needs no cleanup.
        if (isBlank(returnId)) {
            return error("VALIDATION_ERROR", "returnId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findReturnHeader(ec, returnId);
            if (header == null) {
                return error("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
            }

            // The header detail is built first. Its items and its audit entries from
            // SalesLifecycleSupport are then added as the items and auditLogs keys, and only the
            // detail view carries them.
            Map<String, Object> result = toReturnDetail(ec, header);
            result.put("items", getReturnItemsInternal(ec, returnId));
            result.put("auditLogs", SalesLifecycleSupport.listReturnAudits(ec, returnId, 80));
            return result;
        } catch (Exception e) {
            logger.error("Error getting return {}", returnId, e);
            return error("INTERNAL_ERROR", "Failed to get return detail: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * customerId is required. Any status key is refused, even one mapped to null, because
     * containsKey is what gets checked.
     */
    public Map<String, Object> createReturn(Map<String, Object> data) {
        String customerId = asString(data.get("customerId"));
        if (isBlank(customerId)) {
            return error("VALIDATION_ERROR", "customerId is required");
        }
        if (data.containsKey("status")) {
            return error("COMMAND_REQUIRES_GOVERNED_SCENE", "Return status selection requires the governed return.transition scene command");
        }
        String status = RETURN_CREATED;

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = ec.getEntity().makeValue(RETURN_HEADER);
            header.set("statusId", status);
            header.set("customerPartyId", customerId);
            // The display number comes from generateReturnNumber and is computed from today's
            // existing numbers before this header is inserted.
            header.set("displayId", generateReturnNumber(ec));

            // Request keys map onto differently named header columns: orderId to originId,
            // returnReason to supplierRmaId and description to externalId. toReturnDetail reads
            // them back through the same mapping.
            if (data.containsKey("orderId")) {
                header.set("originId", asString(data.get("orderId")));
            }
            if (data.containsKey("returnReason")) {
                header.set("supplierRmaId", asString(data.get("returnReason")));
            }
            if (data.containsKey("description")) {
                header.set("externalId", asString(data.get("description")));
            }
            // An absent, blank or unparseable requestDate falls back to the current time here.
            // updateReturn instead rejects unparseable dates.
            Timestamp requestDate = toTimestamp(data.get("requestDate"));
            header.set("entryDate", requestDate != null ? requestDate : new Timestamp(System.currentTimeMillis()));
            // The entity layer assigns the primary key before create, and returnId is read back
            // from the header afterwards.
            header.setSequencedIdPrimary();
            header.create();
            String returnId = asString(header.getNoCheckSimple("returnId"));
            // Records the creation with entity type RETURN and action CREATE. The call passes the
            // new status, the stored originId, the new returnId and the customer party id as extra
            // data.
            SalesLifecycleSupport.appendAudit(
                    ec,
                    "RETURN",
                    "CREATE",
                    null,
                    status,
                    asString(header.getNoCheckSimple("originId")),
                    null,
                    null,
                    returnId,
                    Map.of("customerPartyId", customerId));

            Map<String, Object> result = ok("returnId", returnId);
            result.put("returnNumber", asString(header.getNoCheckSimple("displayId")));
            result.put("status", status);
            return result;
        } catch (Exception e) {
            logger.error("Error creating return", e);
            return error("INTERNAL_ERROR", "Failed to create return: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Partial update: only keys present in data are applied, and a present key with a blank value
     * stores null. The exception is customerId, which must stay non-blank.
     */
    public Map<String, Object> updateReturn(String returnId, Map<String, Object> data) {
        if (isBlank(returnId)) {
            return error("VALIDATION_ERROR", "returnId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findReturnHeader(ec, returnId);
            if (header == null) {
                return error("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
            }

            // Only cancelled and completed returns are locked. Every other status, including
            // ReturnCreated, may be edited.
            if (isNonEditableStatus(asString(header.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Rejected or completed return cannot be edited");
            }

            if (data.containsKey("customerId")) {
                String customerId = asString(data.get("customerId"));
                if (isBlank(customerId)) {
                    return error("VALIDATION_ERROR", "customerId cannot be empty");
                }
                header.set("customerPartyId", customerId);
            }
            if (data.containsKey("orderId")) {
                header.set("originId", asString(data.get("orderId")));
            }
            if (data.containsKey("returnReason")) {
                header.set("supplierRmaId", asString(data.get("returnReason")));
            }
            if (data.containsKey("description")) {
                header.set("externalId", asString(data.get("description")));
            }
            // A present but blank requestDate clears entryDate. A non-blank value that toTimestamp
            // cannot parse, such as "tomorrow", returns VALIDATION_ERROR before anything is
            // written.
            if (data.containsKey("requestDate")) {
                Timestamp ts = toTimestamp(data.get("requestDate"));
                if (ts == null && !isBlank(asString(data.get("requestDate")))) {
                    return error("VALIDATION_ERROR", "Invalid requestDate: " + data.get("requestDate"));
                }
                header.set("entryDate", ts);
            }
            // This check runs after the other fields are set on the in-memory header but before
            // update. A request carrying status therefore writes nothing, even if its other fields
            // are valid.
            if (data.containsKey("status")) {
                return error("COMMAND_REQUIRES_GOVERNED_SCENE", "Return status changes require the governed return.transition scene command");
            }

            header.update();

            Map<String, Object> result = ok("returnId", returnId);
            // lastUpdatedStamp is read from the header after update, so it reflects whatever the
            // update left on the value.
            result.put("lastUpdatedDate", header.getNoCheckSimple("lastUpdatedStamp"));
            return result;
        } catch (Exception e) {
            logger.error("Error updating return {}", returnId, e);
            return error("INTERNAL_ERROR", "Failed to update return: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Deletes every item of the return first and then the header, so no item row is left pointing
     * at a removed header.
     */
    public Map<String, Object> deleteReturn(String returnId) {
        if (isBlank(returnId)) {
            return error("VALIDATION_ERROR", "returnId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findReturnHeader(ec, returnId);
            if (header == null) {
                return error("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
            }

            EntityList items = ec.getEntity().find(RETURN_ITEM)
                    .condition("returnId", returnId)
                    .list();
            for (EntityValue item : items) {
                item.delete();
            }
            header.delete();
            return ok("returnId", returnId);
        } catch (Exception e) {
            logger.error("Error deleting return {}", returnId, e);
            return error("INTERNAL_ERROR", "Failed to delete return: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Always returns COMMAND_REQUIRES_GOVERNED_SCENE without opening a context or reading either
     * argument.
     */
    public Map<String, Object> changeStatus(String returnId, String newStatus) {
        return error("COMMAND_REQUIRES_GOVERNED_SCENE", "Return status changes require the governed return.transition scene command");
    }

    public Map<String, Object> getReturnItems(String returnId) {
        if (isBlank(returnId)) {
            return error("VALIDATION_ERROR", "returnId is required");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The header lookup makes an unknown return give RESOURCE_NOT_FOUND instead of an
            // empty item list.
            EntityValue header = findReturnHeader(ec, returnId);
            if (header == null) {
                return error("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("returnId", returnId);
            result.put("items", getReturnItemsInternal(ec, returnId));
            return result;
        } catch (Exception e) {
            logger.error("Error getting return items {}", returnId, e);
            return error("INTERNAL_ERROR", "Failed to get return items: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Input is checked before a context is opened. productId must be non-blank, and quantity must
     * parse to a value above zero, so "0", "-1", "abc" and a missing quantity are all rejected.
     */
    public Map<String, Object> addReturnItem(String returnId, Map<String, Object> data) {
        if (isBlank(returnId)) {
            return error("VALIDATION_ERROR", "returnId is required");
        }
        if (isBlank(asString(data.get("productId")))) {
            return error("VALIDATION_ERROR", "productId is required");
        }
        BigDecimal quantity = toBigDecimal(data.get("quantity"));
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) {
            return error("VALIDATION_ERROR", "quantity must be greater than 0");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findReturnHeader(ec, returnId);
            if (header == null) {
                return error("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
            }
            // Uses the same lock as updateReturn, so items cannot be added to cancelled or
            // completed returns.
            if (isNonEditableStatus(asString(header.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Rejected or completed return cannot be edited");
            }

            // The sequence id is derived from the items already stored for this return, just
            // before the new item is created.
            String itemSeqId = nextReturnItemSeqId(ec, returnId);
            EntityValue item = ec.getEntity().makeValue(RETURN_ITEM);
            item.set("returnId", returnId);
            item.set("returnItemSeqId", itemSeqId);
            item.set("productId", asString(data.get("productId")));
            item.set("returnQuantity", quantity);
            // A new item copies the header's current status at the time it is added.
            item.set("statusId", asString(header.getNoCheckSimple("statusId")));
            if (data.containsKey("orderId")) {
                item.set("orderId", asString(data.get("orderId")));
            }
            // A present refundAmount that does not parse stores null as returnPrice instead of
            // failing the request.
            if (data.containsKey("refundAmount")) {
                item.set("returnPrice", toBigDecimal(data.get("refundAmount")));
            }
            // A non-blank reason becomes the item description, and a reason starting with "Rrsn"
            // is also stored as returnReasonEnumId. An explicit returnReasonEnumId key is applied
            // afterwards and overrides it, even when blank, in which case it stores null.
            String returnReason = asString(data.get("returnReason"));
            if (!isBlank(returnReason)) {
                item.set("description", returnReason);
                if (returnReason.startsWith("Rrsn")) {
                    item.set("returnReasonEnumId", returnReason);
                }
            }
            if (data.containsKey("returnReasonEnumId")) {
                item.set("returnReasonEnumId", asString(data.get("returnReasonEnumId")));
            }
            item.create();
            Map<String, Object> result = ok("returnId", returnId);
            result.put("returnItemSeqId", itemSeqId);
            return result;
        } catch (Exception e) {
            logger.error("Error adding return item for {}", returnId, e);
            return error("INTERNAL_ERROR", "Failed to add return item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Deletes one item by returnId plus returnItemSeqId after the same lock check as the edits.
     * The sequence id must match the stored text exactly, for example "01" and not "1".
     */
    public Map<String, Object> deleteReturnItem(String returnId, String itemSeqId) {
        if (isBlank(returnId)) {
            return error("VALIDATION_ERROR", "returnId is required");
        }
        if (isBlank(itemSeqId)) {
            return error("VALIDATION_ERROR", "itemSeqId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue header = findReturnHeader(ec, returnId);
            if (header == null) {
                return error("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
            }
            if (isNonEditableStatus(asString(header.getNoCheckSimple("statusId")))) {
                return error("FORBIDDEN", "Rejected or completed return cannot be edited");
            }

            // A composite-key lookup via one(), so at most one row is expected for the pair.
            EntityValue item = ec.getEntity().find(RETURN_ITEM)
                    .condition("returnId", returnId)
                    .condition("returnItemSeqId", itemSeqId)
                    .one();
            if (item == null) {
                return error("RESOURCE_NOT_FOUND",
                        "Return item not found: returnId=" + returnId + ", itemSeqId=" + itemSeqId);
            }

            item.delete();
            return ok("returnId", returnId);
        } catch (Exception e) {
            logger.error("Error deleting return item {} for {}", itemSeqId, returnId, e);
            return error("INTERNAL_ERROR", "Failed to delete return item: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Builds the prefix "RMA-" plus today's local date in yyyyMMdd form plus "-".
     * GeneratedNumberSupport picks the sequence from headers whose displayId starts with that
     * prefix. %04d pads to at least four digits, so sequence 7 gives "...-0007", while 12345 keeps
     * all five digits.
     */
    public String generateReturnNumber(ExecutionContext ec) {
        String prefix = "RMA-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = GeneratedNumberSupport.nextNumber(ec.getEntity().find(RETURN_HEADER)
                .condition("displayId", "like", prefix + "%")
                .list(), "displayId", prefix);
        return prefix + String.format("%04d", sequence);
    }

    /**
     * Returns null for a blank id without querying. Otherwise it returns the single header with
     * that returnId, or null when none exists.
     */
    private EntityValue findReturnHeader(ExecutionContext ec, String returnId) {
        if (isBlank(returnId)) {
            return null;
        }
        return ec.getEntity().find(RETURN_HEADER).condition("returnId", returnId).one();
    }

    /**
     * List rows reuse the detail mapping, so every per-row lookup also runs once for each listed
     * return.
     */
    private Map<String, Object> toReturnSummary(ExecutionContext ec, EntityValue header) {
        Map<String, Object> result = toReturnDetail(ec, header);
        result.remove("items");
        return result;
    }

    /**
     * Reads header columns under their API names and joins in fulfillment, order, party and status
     * data. When the header has no originId, the order id is taken from the fulfillment link
     * instead.
     */
    private Map<String, Object> toReturnDetail(ExecutionContext ec, EntityValue header) {
        String returnId = asString(header.getNoCheckSimple("returnId"));
        String customerId = asString(header.getNoCheckSimple("customerPartyId"));
        String orderId = asString(header.getNoCheckSimple("originId"));
        String status = asString(header.getNoCheckSimple("statusId"));
        // The map returned here is read with get directly, so this method relies on it being
        // non-null even when no fulfillment exists.
        Map<String, Object> fulfillmentLink = SalesLifecycleSupport.findFulfillmentByReturn(ec, returnId);
        String shipmentId = asString(fulfillmentLink.get("shipmentId"));
        String invoiceId = asString(fulfillmentLink.get("invoiceId"));
        if (isBlank(orderId)) {
            orderId = asString(fulfillmentLink.get("orderId"));
        }

        Map<String, Object> result = new HashMap<>();
        result.put("returnId", returnId);
        result.put("returnNumber", asString(header.getNoCheckSimple("displayId")));
        result.put("orderId", orderId);
        result.put("shipmentId", shipmentId);
        result.put("invoiceId", invoiceId);
        result.put("orderName", lookupOrderName(ec, orderId));
        result.put("customerId", customerId);
        result.put("customerName", lookupPartyName(ec, customerId));
        result.put("returnReason", asString(header.getNoCheckSimple("supplierRmaId")));
        // status and statusId carry the same value under both keys.
        result.put("status", status);
        result.put("statusId", status);
        result.put("statusDescription", lookupStatusDescription(ec, status));
        result.put("requestDate", header.getNoCheckSimple("entryDate"));
        result.put("description", asString(header.getNoCheckSimple("externalId")));
        result.put("createdDate", header.getNoCheckSimple("createdStamp"));
        result.put("lastUpdatedDate", header.getNoCheckSimple("lastUpdatedStamp"));
        return result;
    }

    /**
     * Builds item rows in returnItemSeqId order. Each row triggers its own order, product and
     * status lookups.
     */
    private List<Map<String, Object>> getReturnItemsInternal(ExecutionContext ec, String returnId) {
        EntityList list = ec.getEntity().find(RETURN_ITEM)
                .condition("returnId", returnId)
                .orderBy("returnItemSeqId")
                .list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue item : list) {
            String productId = asString(item.getNoCheckSimple("productId"));
            String orderId = asString(item.getNoCheckSimple("orderId"));
            String reasonText = asString(item.getNoCheckSimple("description"));
            // The reason shown is the free-text description, falling back to returnReasonEnumId
            // when the description is blank.
            if (isBlank(reasonText)) {
                reasonText = asString(item.getNoCheckSimple("returnReasonEnumId"));
            }

            Map<String, Object> map = new HashMap<>();
            map.put("returnItemSeqId", asString(item.getNoCheckSimple("returnItemSeqId")));
            map.put("orderId", orderId);
            map.put("orderName", lookupOrderName(ec, orderId));
            map.put("productId", productId);
            map.put("productName", lookupProductName(ec, productId));
            map.put("quantity", item.getNoCheckSimple("returnQuantity"));
            map.put("returnReason", reasonText);
            map.put("refundAmount", item.getNoCheckSimple("returnPrice"));
            map.put("status", asString(item.getNoCheckSimple("statusId")));
            map.put("statusDescription", lookupStatusDescription(ec, asString(item.getNoCheckSimple("statusId"))));
            rows.add(map);
        }
        return rows;
    }

    /**
     * Scans every item of the return and skips blank or non-numeric ids. For example, ids "01",
     * "03" and "X1" give "04", and a return with no items gets "01". %02d pads only to two digits,
     * so the id after "99" is "100".
     */
    private String nextReturnItemSeqId(ExecutionContext ec, String returnId) {
        EntityList list = ec.getEntity().find(RETURN_ITEM)
                .condition("returnId", returnId)
                .list();
        int max = 0;
        for (EntityValue item : list) {
            String raw = asString(item.getNoCheckSimple("returnItemSeqId"));
            if (isBlank(raw)) {
                continue;
            }
            try {
                int seq = Integer.parseInt(raw);
                if (seq > max) {
                    max = seq;
                }
            } catch (NumberFormatException ignored) {
                // Non-numeric sequence ids are skipped.
            }
        }
        return String.format("%02d", max + 1);
    }

    /**
     * Prefers a non-blank Party groupName, then a Person's first and last name joined by a space,
     * then whichever of the two exists. Failures are logged at warn level and yield null, so one
     * bad party does not fail a whole list.
     */
    private String lookupPartyName(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) {
            return null;
        }
        try {
            EntityValue party = ec.getEntity().find(PARTY).condition("partyId", partyId).one();
            if (party != null) {
                String groupName = asString(party.getNoCheckSimple("groupName"));
                if (!isBlank(groupName)) {
                    return groupName;
                }
            }

            EntityValue person = ec.getEntity().find(PERSON).condition("partyId", partyId).one();
            if (person == null) {
                return null;
            }
            String firstName = asString(person.getNoCheckSimple("firstName"));
            String lastName = asString(person.getNoCheckSimple("lastName"));
            if (!isBlank(firstName) && !isBlank(lastName)) {
                return firstName + " " + lastName;
            }
            if (!isBlank(firstName)) {
                return firstName;
            }
            return isBlank(lastName) ? null : lastName;
        } catch (Exception e) {
            logger.warn("Error looking up party {}", partyId, e);
            return null;
        }
    }

    /**
     * Returns null for a blank id, a missing order or a lookup error. Errors are logged at warn
     * level and not rethrown.
     */
    private String lookupOrderName(ExecutionContext ec, String orderId) {
        if (isBlank(orderId)) {
            return null;
        }
        try {
            EntityValue order = ec.getEntity().find(ORDER_HEADER).condition("orderId", orderId).one();
            if (order == null) {
                return null;
            }
            return asString(order.getNoCheckSimple("orderName"));
        } catch (Exception e) {
            logger.warn("Error looking up order {}", orderId, e);
            return null;
        }
    }

    /**
     * Same contract as lookupOrderName, reading productName from the product entity.
     */
    private String lookupProductName(ExecutionContext ec, String productId) {
        if (isBlank(productId)) {
            return null;
        }
        try {
            EntityValue product = ec.getEntity().find(PRODUCT).condition("productId", productId).one();
            if (product == null) {
                return null;
            }
            return asString(product.getNoCheckSimple("productName"));
        } catch (Exception e) {
            logger.warn("Error looking up product {}", productId, e);
            return null;
        }
    }

    /**
     * Unlike the other lookups, exceptions are not caught here and reach the caller's
     * INTERNAL_ERROR handling. A status id with no StatusItem row is returned as its own
     * description.
     */
    private String lookupStatusDescription(ExecutionContext ec, String statusId) {
        if (isBlank(statusId)) {
            return null;
        }
        EntityValue status = ec.getEntity()
                .find("cyrono.basic.StatusItem")
                .condition("statusId", statusId)
                .one();
        return status == null ? statusId : asString(status.getNoCheckSimple("description"));
    }

    /**
     * totalPages is the ceiling of count divided by size. For example, 45 rows with size 20 give 3
     * pages, and index 2 returns rows 40 to 44. An offset at or past the end yields an empty page.
     * The page returned is a subList view backed by rows.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> rows, int pageIndex, int pageSize) {
        int totalCount = rows.size();
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        int offset = pageIndex * pageSize;
        int end = Math.min(offset + pageSize, totalCount);
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<>() : rows.subList(offset, end);

        Map<String, Object> result = new HashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Success shape: the success flag plus one caller-chosen key. Callers add further keys to the
     * returned mutable map.
     */
    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put(key, value);
        return result;
    }

    /**
     * Error shape shared by every method. It carries no success key, so callers can tell the two
     * shapes apart by which flag is present.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }

    /**
     * A null or unknown status counts as editable.
     */
    private static boolean isNonEditableStatus(String status) {
        return RETURN_CANCELLED.equals(status) || RETURN_COMPLETED.equals(status);
    }

    /**
     * Accepts a Timestamp as is, or text normalized for Timestamp.valueOf. Every "T" becomes a
     * space, a 10-character date gets " 00:00:00", and a 16-character value gets ":00". So
     * "2000-01-02T03:04" becomes "2000-01-02 03:04:00". Anything valueOf rejects yields null.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp) return (Timestamp) raw;
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        value = value.replace("T", " ");
        if (value.length() == 10) {
            value = value + " 00:00:00";
        }
        if (value.length() == 16) {
            value = value + ":00";
        }
        try {
            return Timestamp.valueOf(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Non-BigDecimal numbers pass through doubleValue, so Integer 3 becomes 3.0 and very large
     * longs can lose digits. Strings are trimmed and parsed directly. Blank or unparseable input
     * yields null.
     */
    private static BigDecimal toBigDecimal(Object raw) {
        if (raw == null) return null;
        if (raw instanceof BigDecimal) return (BigDecimal) raw;
        if (raw instanceof Number) return BigDecimal.valueOf(((Number) raw).doubleValue());
        try {
            String value = String.valueOf(raw).trim();
            if (value.isEmpty()) {
                return null;
            }
            return new BigDecimal(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims the value's string form and maps empty results to null, so whitespace-only values read
     * from entities or requests count as absent everywhere in this class.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Null-to-empty variant used to build keyword text without null checks.
     */
    private static String text(Object raw) {
        String value = asString(raw);
        return value == null ? "" : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
