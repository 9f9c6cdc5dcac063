/*
 * Serves inventory reads and writes as plain maps for a REST layer. Each public method takes its
 * own execution context, turns authorization checks off for the call, queries entities or calls
 * entity services, and shapes rows through the to*Map helpers. Authorization is switched back on
 * only if this method switched it off, and the context is destroyed in every exit path. Failures
 * never propagate; they come back as errorResult maps with error, errorCode and errorMessage. List
 * methods filter in memory and then page with paginate, while the trace methods gather receipt,
 * issuance and log events into one list ordered by sortEvents.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.rest.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.cyrono.rest.service.SalesLifecycleSupport.asString;
import static org.cyrono.rest.service.SalesLifecycleSupport.firstNonBlank;
import static org.cyrono.rest.service.SalesLifecycleSupport.isBlank;

/**
 * Inventory REST service over mantle.product.asset.Asset: stock and batch (lot) lists, lot and
 * serial traces from receipts, issuances and the serial trace log (cyrono.api.InventorySerialTraceLog),
 * and the move and adjust actions, which call the same services as the governed inventory transfer
 * and exception services (move#Asset, record#PhysicalInventoryChange).
 */
public class InventoryService {
    private static final Logger logger = LoggerFactory.getLogger(InventoryService.class);
    /**
     * Entity and service names shared by every find and sync call below; changing one changes all
     * queries that use it.
     */
    private static final String ASSET_ENTITY = "mantle.product.asset.Asset";
    private static final String ASSET_DETAIL_ENTITY = "mantle.product.asset.AssetDetail";
    private static final String LOT_ENTITY = "mantle.product.asset.Lot";
    private static final String FACILITY_ENTITY = "mantle.facility.Facility";
    private static final String RECEIPT_ENTITY = "mantle.product.receipt.AssetReceipt";
    private static final String ISSUANCE_ENTITY = "mantle.product.issuance.AssetIssuance";
    private static final String SERIAL_TRACE_ENTITY = "cyrono.api.InventorySerialTraceLog";
    private static final String MOVE_SERVICE = "mantle.product.AssetServices.move#Asset";
    private static final String RECORD_CHANGE_SERVICE = "mantle.product.AssetServices.record#PhysicalInventoryChange";

    /**
     * Source of a fresh ExecutionContext per public call; the method that takes a context is
     * always the one that destroys it.
     */
    private final ExecutionContextFactory ecf;

    public InventoryService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Loads every asset matching the optional facility and status, ordered by assetId, then
     * applies the keyword filter in memory before paging, so totalCount and totalPages count only
     * rows that passed the keyword.
     */
    public Map<String, Object> listAssets(int pageIndex, int pageSize, String facilityId, String statusId, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether authorization was already off; the finally block relies on
        // this so that it only undoes this method's own change and leaves a caller's disabled
        // state alone.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(ASSET_ENTITY).orderBy("assetId");
            if (!isBlank(facilityId)) finder.condition("facilityId", facilityId.trim());
            if (!isBlank(statusId)) finder.condition("statusId", statusId.trim());
            // A null or blank keyword becomes an empty string, which lets every row through the
            // test below.
            String kw = text(searchKeyword).trim().toLowerCase();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : finder.list()) {
                Map<String, Object> row = toAssetMap(ev);
                // The keyword is matched case-insensitively as a substring of id, name, product,
                // serial and lot joined by spaces, with nulls turned into empty strings by text.
                // Because toAssetMap falls back to serialNumber for assetName, a nameless asset's
                // serial is tested twice, and a keyword containing a space can match across two
                // neighbouring fields.
                if (kw.isEmpty() || String.join(" ", text(row.get("assetId")), text(row.get("assetName")),
                        text(row.get("productId")), text(row.get("serialNumber")), text(row.get("lotId")))
                        .toLowerCase().contains(kw)) {
                    rows.add(row);
                }
            }
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            // Any exception, from the find or the mapping, is logged and turned into an
            // INTERNAL_ERROR map carrying the exception message instead of propagating.
            logger.error("Error listing inventory assets", e);
            return errorResult("INTERNAL_ERROR", "Failed to list inventory: " + e.getMessage());
        } finally {
            // Authorization is re-enabled before the context is destroyed, and both run on early
            // returns and errors alike.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** Lots with the on-hand and available totals of their assets. */
    public Map<String, Object> listBatches(int pageIndex, int pageSize, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Only lotId and lotNumber are searched for batches, and the test runs before the
            // asset query so that skipped lots cost no extra find.
            String kw = text(searchKeyword).trim().toLowerCase();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue lot : ec.getEntity().find(LOT_ENTITY).orderBy("lotId").list()) {
                Map<String, Object> row = toLotMap(lot);
                if (!kw.isEmpty() && !String.join(" ", text(row.get("lotId")), text(row.get("lotNumber")))
                        .toLowerCase().contains(kw)) {
                    continue;
                }
                // Totals start at zero, so a lot with no assets still appears with assetCount 0
                // and zero quantities.
                BigDecimal onHand = BigDecimal.ZERO;
                BigDecimal available = BigDecimal.ZERO;
                Set<String> productIds = new LinkedHashSet<>();
                // One asset query per matched lot, keyed on the lot's own lotId value.
                EntityList assets = ec.getEntity().find(ASSET_ENTITY).condition("lotId", lot.getNoCheckSimple("lotId")).list();
                for (EntityValue asset : assets) {
                    // decimal turns null or unparseable totals into zero, so assets with 5 and
                    // null on hand add up to 5.
                    onHand = onHand.add(decimal(asset.getNoCheckSimple("quantityOnHandTotal")));
                    available = available.add(decimal(asset.getNoCheckSimple("availableToPromiseTotal")));
                    // The set keeps each productId once, in the order first seen among the lot's
                    // assets; assets without a product add nothing.
                    if (asset.getNoCheckSimple("productId") != null) productIds.add(text(asset.getNoCheckSimple("productId")));
                }
                row.put("assetCount", assets.size());
                row.put("productIds", new ArrayList<>(productIds));
                row.put("quantityOnHandTotal", onHand);
                row.put("availableToPromiseTotal", available);
                rows.add(row);
            }
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing inventory batches", e);
            return errorResult("INTERNAL_ERROR", "Failed to list batches: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** The lot, its assets, and the receipts and issuances of those assets in date order. */
    public Map<String, Object> getLotTrace(String lotId) {
        // Blank input is rejected before any context is taken, so nothing needs cleanup on this
        // path.
        if (isBlank(lotId)) return errorResult("VALIDATION_ERROR", "lotId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue lot = ec.getEntity().find(LOT_ENTITY).condition("lotId", lotId).one();
            EntityList assets = ec.getEntity().find(ASSET_ENTITY).condition("lotId", lotId).orderBy("assetId").list();
            // The lot counts as missing only when neither a Lot row nor any asset refers to the
            // id; assets pointing at a lotId with no Lot row still give a trace, with lot set to
            // null.
            if (lot == null && assets.isEmpty()) return errorResult("RESOURCE_NOT_FOUND", "Lot not found: " + lotId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("lotId", lotId);
            result.put("lot", lot == null ? null : toLotMap(lot));
            List<Map<String, Object>> assetRows = new ArrayList<>();
            List<Map<String, Object>> events = new ArrayList<>();
            for (EntityValue asset : assets) {
                assetRows.add(toAssetMap(asset));
                // Receipts and issuances of every asset go into one shared list, which is sorted
                // once after all assets are added.
                addMovementEvents(ec, text(asset.getNoCheckSimple("assetId")), events);
            }
            sortEvents(events);
            result.put("assets", assetRows);
            result.put("events", events);
            result.put("eventCount", events.size());
            return result;
        } catch (Exception e) {
            logger.error("Error tracing lot {}", lotId, e);
            return errorResult("INTERNAL_ERROR", "Failed to trace lot: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** The assets with this serial number, their receipts and issuances, and the recorded trace events. */
    public Map<String, Object> getSerialTrace(String serialNo) {
        if (isBlank(serialNo)) return errorResult("VALIDATION_ERROR", "serialNo is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityList assets = ec.getEntity().find(ASSET_ENTITY).condition("serialNumber", serialNo).orderBy("assetId").list();
            // The eventDate order here only matters for ties, because the later sort is stable and
            // keeps equal-date log entries in this order after any movement events with the same
            // date.
            EntityList logs = ec.getEntity().find(SERIAL_TRACE_ENTITY).condition("serialNumber", serialNo).orderBy("eventDate").list();
            // Either assets or trace log entries carrying the serial are enough; a serial seen
            // only in the log still returns a trace with an empty asset list.
            if (assets.isEmpty() && logs.isEmpty()) return errorResult("RESOURCE_NOT_FOUND", "Serial number not found: " + serialNo);
            List<Map<String, Object>> assetRows = new ArrayList<>();
            List<Map<String, Object>> events = new ArrayList<>();
            for (EntityValue asset : assets) {
                assetRows.add(toAssetMap(asset));
                addMovementEvents(ec, text(asset.getNoCheckSimple("assetId")), events);
            }
            for (EntityValue log : logs) {
                Map<String, Object> event = toTraceMap(log);
                // source marks log entries apart from RECEIPT and ISSUANCE events, while eventType
                // keeps the value stored with the log row.
                event.put("source", "TRACE_LOG");
                events.add(event);
            }
            sortEvents(events);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("serialNo", serialNo);
            result.put("assets", assetRows);
            result.put("events", events);
            result.put("eventCount", events.size());
            return result;
        } catch (Exception e) {
            logger.error("Error tracing serial {}", serialNo, e);
            return errorResult("INTERNAL_ERROR", "Failed to trace serial number: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates one serial trace log row from a request body; productId and facilityId fall back to
     * the named asset's values when the body does not give them.
     */
    public Map<String, Object> recordSerialTrace(Map<String, Object> body) {
        // Either key may carry the serial, with serialNo checked first through firstNonBlank.
        String serialNo = firstNonBlank(asString(body.get("serialNo")), asString(body.get("serialNumber")));
        // Both required fields are checked before a context is taken, so a bad body never touches
        // the database.
        if (isBlank(serialNo)) return errorResult("VALIDATION_ERROR", "serialNo is required");
        String eventType = asString(body.get("eventType"));
        if (isBlank(eventType)) return errorResult("VALIDATION_ERROR", "eventType is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            String assetId = asString(body.get("assetId"));
            EntityValue asset = null;
            // An assetId, when given, must name an existing asset; without one the row is stored
            // with no asset and no fallback values.
            if (assetId != null) {
                asset = ec.getEntity().find(ASSET_ENTITY).condition("assetId", assetId).one();
                if (asset == null) return errorResult("RESOURCE_NOT_FOUND", "Asset not found: " + assetId);
            }
            // A facilityId from the body wins over the asset's; whichever is chosen must exist as
            // a Facility, while having no facility at all is accepted.
            String facilityId = firstNonBlank(asString(body.get("facilityId")), asset == null ? null : asString(asset.getNoCheckSimple("facilityId")));
            if (facilityId != null && ec.getEntity().find(FACILITY_ENTITY).condition("facilityId", facilityId).one() == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Facility not found: " + facilityId);
            }
            // toTimestamp gives null for a missing or unparseable date, and the user's current
            // time is then used for eventDate.
            Timestamp eventDate = toTimestamp(body.get("eventDate"));
            EntityValue ev = ec.getEntity().makeValue(SERIAL_TRACE_ENTITY);
            // The generated primary key is assigned before create so that the returned map already
            // carries it.
            ev.setSequencedIdPrimary();
            ev.set("serialNumber", serialNo);
            // Event types are stored upper-cased, so "receipt" and "RECEIPT" become the same type.
            ev.set("eventType", eventType.toUpperCase());
            ev.set("assetId", assetId);
            ev.set("productId", firstNonBlank(asString(body.get("productId")), asset == null ? null : asString(asset.getNoCheckSimple("productId"))));
            ev.set("facilityId", facilityId);
            ev.set("referenceId", asString(body.get("referenceId")));
            // The operator comes from the request's current user, never from the body.
            ev.set("operatorUserId", RequestContext.currentUserId());
            ev.set("eventDate", eventDate != null ? eventDate : ec.getUser().getNowTimestamp());
            ev.set("note", asString(body.get("note")));
            ev.create();
            // The answer is built from the value just created, using the same keys as the stored
            // log rows returned by getSerialTrace.
            Map<String, Object> result = toTraceMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error recording serial trace {}", serialNo, e);
            return errorResult("INTERNAL_ERROR", "Failed to record serial trace: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns the asset map plus its AssetDetail history newest first, each detail cut down to a
     * fixed list of fields.
     */
    public Map<String, Object> getAssetDetail(String assetId) {
        if (isBlank(assetId)) return errorResult("VALIDATION_ERROR", "assetId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue asset = ec.getEntity().find(ASSET_ENTITY).condition("assetId", assetId).one();
            if (asset == null) return errorResult("RESOURCE_NOT_FOUND", "Asset not found: " + assetId);
            Map<String, Object> result = toAssetMap(asset);
            List<Map<String, Object>> details = new ArrayList<>();
            for (EntityValue detail : ec.getEntity().find(ASSET_DETAIL_ENTITY).condition("assetId", assetId)
                    .orderBy("-effectiveDate").list()) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Fields missing from a detail are still present in the row, with a null value.
                for (String field : List.of("assetDetailId", "effectiveDate", "quantityOnHandDiff", "availableToPromiseDiff",
                        "assetReceiptId", "assetIssuanceId", "physicalInventoryId", "orderId", "shipmentId", "workEffortId")) {
                    row.put(field, detail.getNoCheckSimple(field));
                }
                details.add(row);
            }
            result.put("details", details);
            return result;
        } catch (Exception e) {
            logger.error("Error getting asset {}", assetId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get asset: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Moves quantity of the asset to another facility through move#Asset; the quantity must be
     * greater than 0 and not above the asset's on-hand or available quantity.
     */
    public Map<String, Object> moveAsset(String assetId, String toFacilityId, BigDecimal quantity, String reason) {
        if (isBlank(assetId)) return errorResult("VALIDATION_ERROR", "assetId is required");
        if (isBlank(toFacilityId)) return errorResult("VALIDATION_ERROR", "toFacilityId is required");
        // Zero and negative quantities are rejected up front; the direction of a move is always
        // from the asset's current facility to toFacilityId.
        if (quantity == null || quantity.signum() <= 0) return errorResult("VALIDATION_ERROR", "quantity must be greater than 0");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue asset = ec.getEntity().find(ASSET_ENTITY).condition("assetId", assetId).one();
            if (asset == null) return errorResult("RESOURCE_NOT_FOUND", "Asset not found: " + assetId);
            if (ec.getEntity().find(FACILITY_ENTITY).condition("facilityId", toFacilityId).one() == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Facility not found: " + toFacilityId);
            }
            String fromFacilityId = asString(asset.getNoCheckSimple("facilityId"));
            // Moving to the facility the asset is already in is rejected; an asset with no
            // facility compares unequal and passes this check.
            if (toFacilityId.equals(fromFacilityId)) return errorResult("VALIDATION_ERROR", "Asset is already in facility " + toFacilityId);
            BigDecimal onHand = decimal(asset.getNoCheckSimple("quantityOnHandTotal"));
            BigDecimal available = decimal(asset.getNoCheckSimple("availableToPromiseTotal"));
            // Both totals must cover the quantity: with 10 on hand, 4 available and quantity 5,
            // the move fails because 5 is above 4, and the message quotes the available figure.
            if (quantity.compareTo(onHand) > 0 || quantity.compareTo(available) > 0) {
                return errorResult("INSUFFICIENT_QUANTITY", "Quantity " + quantity.toPlainString()
                        + " exceeds available " + available.toPlainString() + " of asset " + assetId);
            }
            // Only assetId, facilityId and quantity reach the service; reason is not passed on and
            // is only echoed in the result.
            ec.getService().sync().name(MOVE_SERVICE)
                    .parameter("assetId", assetId).parameter("facilityId", toFacilityId).parameter("quantity", quantity).call();
            // Service errors surface in the context's message facade rather than as exceptions;
            // they are joined with "; " into the error message and then cleared.
            if (ec.getMessage().hasError()) {
                String message = String.join("; ", ec.getMessage().getErrors());
                ec.getMessage().clearErrors();
                return errorResult("INTERNAL_ERROR", "Failed to move asset: " + message);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("assetId", assetId);
            result.put("fromFacilityId", fromFacilityId);
            result.put("toFacilityId", toFacilityId);
            result.put("quantity", quantity);
            result.put("reason", reason);
            // move#Asset answers nothing: the destination is the other asset of the newest detail it wrote on the source.
            Object newAssetId = null;
            // The loop reads every detail but keeps the first non-null otherAssetId in
            // newest-first order, with assetDetailId breaking ties on the same date; newAssetId
            // stays null if no detail has one.
            for (EntityValue detail : ec.getEntity().find(ASSET_DETAIL_ENTITY).condition("assetId", assetId)
                    .orderBy(List.of("-effectiveDate", "-assetDetailId")).list())
                if (newAssetId == null) newAssetId = detail.getNoCheckSimple("otherAssetId");
            result.put("newAssetId", newAssetId);
            return result;
        } catch (Exception e) {
            logger.error("Error moving asset {}", assetId, e);
            return errorResult("INTERNAL_ERROR", "Failed to move asset: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Records a physical inventory change of adjustQuantity (positive or negative, not 0) through
     * record#PhysicalInventoryChange with the asset's fields, as GovernedInventoryExceptionService
     * does. The reason goes to the comments; it is also the variance reason when it names an
     * InventoryVarianceReason enumeration. A decrease may not exceed the on-hand quantity.
     */
    public Map<String, Object> adjustAsset(String assetId, BigDecimal adjustQuantity, String reason) {
        if (isBlank(assetId)) return errorResult("VALIDATION_ERROR", "assetId is required");
        // The sign of adjustQuantity sets the direction, so only an exact zero is rejected here.
        if (adjustQuantity == null || adjustQuantity.signum() == 0) return errorResult("VALIDATION_ERROR", "adjustQuantity must not be 0");
        if (isBlank(reason)) return errorResult("VALIDATION_ERROR", "reason is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue asset = ec.getEntity().find(ASSET_ENTITY).condition("assetId", assetId).one();
            if (asset == null) return errorResult("RESOURCE_NOT_FOUND", "Asset not found: " + assetId);
            BigDecimal onHand = decimal(asset.getNoCheckSimple("quantityOnHandTotal"));
            // Only decreases are checked, and only against on hand: with 3 on hand, -5 fails
            // because 5 is above 3, while -3 or any increase passes; available is not compared.
            if (adjustQuantity.signum() < 0 && adjustQuantity.negate().compareTo(onHand) > 0) {
                return errorResult("INSUFFICIENT_QUANTITY", "Decrease " + adjustQuantity.negate().toPlainString()
                        + " exceeds on-hand " + onHand.toPlainString() + " of asset " + assetId);
            }
            Map<String, Object> parameters = new LinkedHashMap<>();
            // Copies the asset's own fields into the service call, leaving out values that are
            // null or render as empty text.
            for (String field : List.of("productId", "facilityId", "locationSeqId", "lotId", "ownerPartyId", "assetPoolId", "statusId")) {
                Object value = asset.getNoCheckSimple(field);
                if (value != null && !text(value).isEmpty()) parameters.put(field, value);
            }
            parameters.put("quantityChange", adjustQuantity);
            // The reason is looked up as an enumId of type InventoryVarianceReason; any other text
            // is still accepted but reaches the service only as comments.
            boolean reasonIsEnum = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", reason)
                    .condition("enumTypeId", "InventoryVarianceReason").one() != null;
            if (reasonIsEnum) parameters.put("varianceReasonEnumId", reason);
            parameters.put("comments", reason);
            // assetList is a fresh query result for the single asset rather than the value loaded
            // above.
            parameters.put("assetList", ec.getEntity().find(ASSET_ENTITY).condition("assetId", assetId).list());
            Map<String, Object> out = ec.getService().sync().name(RECORD_CHANGE_SERVICE).parameters(parameters).call();
            if (ec.getMessage().hasError()) {
                String message = String.join("; ", ec.getMessage().getErrors());
                ec.getMessage().clearErrors();
                return errorResult("INTERNAL_ERROR", "Failed to adjust asset: " + message);
            }
            // Re-reads the asset so that the returned totals show the change; if the asset cannot
            // be found, the value from before the change is used.
            EntityValue updated = ec.getEntity().find(ASSET_ENTITY).condition("assetId", assetId).one();
            Map<String, Object> result = toAssetMap(updated != null ? updated : asset);
            result.put("success", true);
            result.put("adjustQuantity", adjustQuantity);
            result.put("reason", reason);
            // physicalInventoryId is taken from the service output, and is null when the service
            // returns no map.
            result.put("physicalInventoryId", out == null ? null : out.get("physicalInventoryId"));
            return result;
        } catch (Exception e) {
            logger.error("Error adjusting asset {}", assetId, e);
            return errorResult("INTERNAL_ERROR", "Failed to adjust asset: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Appends one RECEIPT event per AssetReceipt and one ISSUANCE event per AssetIssuance of the
     * asset, from unordered finds, so callers must sort afterwards. Receipts take receivedDate and
     * quantityAccepted while issuances take issuedDate and quantity, so both kinds share the same
     * event keys.
     */
    private static void addMovementEvents(ExecutionContext ec, String assetId, List<Map<String, Object>> events) {
        for (EntityValue receipt : ec.getEntity().find(RECEIPT_ENTITY).condition("assetId", assetId).list()) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("source", "RECEIPT");
            event.put("eventType", "RECEIPT");
            event.put("eventDate", receipt.getNoCheckSimple("receivedDate"));
            event.put("assetId", assetId);
            event.put("referenceId", receipt.getNoCheckSimple("assetReceiptId"));
            event.put("productId", receipt.getNoCheckSimple("productId"));
            event.put("quantity", receipt.getNoCheckSimple("quantityAccepted"));
            event.put("shipmentId", receipt.getNoCheckSimple("shipmentId"));
            event.put("orderId", receipt.getNoCheckSimple("orderId"));
            events.add(event);
        }
        for (EntityValue issuance : ec.getEntity().find(ISSUANCE_ENTITY).condition("assetId", assetId).list()) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("source", "ISSUANCE");
            event.put("eventType", "ISSUANCE");
            event.put("eventDate", issuance.getNoCheckSimple("issuedDate"));
            event.put("assetId", assetId);
            event.put("referenceId", issuance.getNoCheckSimple("assetIssuanceId"));
            event.put("productId", issuance.getNoCheckSimple("productId"));
            event.put("quantity", issuance.getNoCheckSimple("quantity"));
            event.put("shipmentId", issuance.getNoCheckSimple("shipmentId"));
            event.put("orderId", issuance.getNoCheckSimple("orderId"));
            events.add(event);
        }
    }

    /** Oldest first; events without a date go last. */
    private static void sortEvents(List<Map<String, Object>> events) {
        // The sort key is the epoch milliseconds of a java.util.Date eventDate, Timestamp
        // included, and anything else maps to Long.MAX_VALUE; the sort is stable, so undated
        // events keep their insertion order at the end.
        events.sort(Comparator.comparing((Map<String, Object> e) -> e.get("eventDate") instanceof java.util.Date d ? d.getTime() : Long.MAX_VALUE));
    }

    /**
     * assetName falls back to serialNumber when blank; the order in which keys are put here is the
     * order clients see.
     */
    private static Map<String, Object> toAssetMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("assetId", ev.getNoCheckSimple("assetId"));
        row.put("assetName", firstNonBlank(asString(ev.getNoCheckSimple("assetName")), asString(ev.getNoCheckSimple("serialNumber"))));
        for (String field : List.of("productId", "statusId", "facilityId", "locationSeqId", "lotId", "serialNumber",
                "ownerPartyId", "assetPoolId", "quantityOnHandTotal", "availableToPromiseTotal")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        return row;
    }

    /**
     * Copies the lot fields that listBatches and getLotTrace return, with nulls for any that are
     * unset.
     */
    private static Map<String, Object> toLotMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : List.of("lotId", "lotNumber", "manufacturedDate", "expirationDate", "mfgPartyId")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        return row;
    }

    /**
     * Used for stored log rows and for a row just created, so reads and writes of serial traces
     * answer with the same keys.
     */
    private static Map<String, Object> toTraceMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : List.of("traceId", "serialNumber", "eventType", "eventDate", "assetId", "productId",
                "facilityId", "referenceId", "operatorUserId", "note")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        return row;
    }

    /**
     * A zero or negative pageSize becomes 20 and a negative pageIndex becomes 0. For example, 45
     * rows with size 20 and index 2 give rows 40 to 44 and totalPages 3, while index 3 gives an
     * empty page with the same totals; no rows give totalPages 0.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int realSize = pageSize > 0 ? pageSize : 20;
        int realIndex = Math.max(pageIndex, 0);
        int total = all.size();
        int totalPages = (int) Math.ceil((double) total / realSize);
        // The offset is computed as a long so that a very large pageIndex cannot wrap into a
        // negative position before the compare with total.
        long fromIndex = (long) realIndex * realSize;
        List<Map<String, Object>> pageData = fromIndex < total
                ? new ArrayList<>(all.subList((int) fromIndex, (int) Math.min(fromIndex + realSize, total))) : new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", realIndex);
        result.put("pageSize", realSize);
        result.put("totalCount", total);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Errors use a plain HashMap, so unlike success results their key order is not fixed; callers
     * tell them apart by the error flag.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Null, blank or non-numeric values count as zero; for example " 2.5 " becomes 2.5 and "n/a"
     * becomes 0.
     */
    private static BigDecimal decimal(Object raw) {
        if (raw == null) return BigDecimal.ZERO;
        if (raw instanceof BigDecimal bd) return bd;
        try {
            return new BigDecimal(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Accepts a Timestamp, a Date, a Number as epoch milliseconds, or text; unparseable or empty
     * text gives null rather than an error.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        if (raw instanceof java.util.Date date) return new Timestamp(date.getTime());
        if (raw instanceof Number number) return new Timestamp(number.longValue());
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        try {
            // A 10-character yyyy-mm-dd string gets " 00:00:00" appended, and an ISO-style T
            // separator is replaced by a space before Timestamp.valueOf parses it.
            return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * null becomes an empty string, which keeps the keyword joins and empty checks free of null
     * handling.
     */
    private static String text(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }
}
