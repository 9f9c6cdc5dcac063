/*
 * Static helpers that store and read the sales lifecycle records kept alongside an order. These
 * are a single profile row per order holding its type, mode, approval and fulfillment state;
 * demand rows; links tying an order to shipments, invoices and returns; and audit rows. Each
 * entity method goes through the ExecutionContext entity facade and copies rows into
 * insertion-ordered maps. Each one catches every exception, logs a warning and falls back to
 * defaults, an empty map or list, or nothing. Writes run input through the shared string helpers
 * at the end, so stored values use the same vocabulary and defaults the readers fall back to.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state beyond the logger and entity-name constants; every member is static and
 * package-visible or private.
 */
final class SalesLifecycleSupport {
    private static final Logger logger = LoggerFactory.getLogger(SalesLifecycleSupport.class);

    /**
     * Entity names used by the finds and makeValue calls below; each upsert, create and list
     * targets exactly one of these four.
     */
    static final String ORDER_PROFILE_ENTITY = "cyrono.api.SalesOrderProfile";
    static final String ORDER_DEMAND_ENTITY = "cyrono.api.SalesOrderDemand";
    static final String FULFILLMENT_LINK_ENTITY = "cyrono.api.SalesFulfillmentLink";
    static final String AUDIT_LOG_ENTITY = "cyrono.api.SalesLifecycleAuditLog";

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private SalesLifecycleSupport() { }

    /**
     * Always returns a full map with the same fourteen keys in the same order, so callers can read
     * any key without checking for presence.
     */
    static Map<String, Object> loadOrderProfile(ExecutionContext ec, String orderId) {
        // These defaults are what a caller sees for a blank orderId, a missing row or a failed
        // query; they match the fallbacks upsertOrderProfile applies on write.
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("orderType", "STANDARD");
        profile.put("orderMode", "MTP");
        profile.put("approvalRequired", "Y");
        profile.put("approvalStatus", "DRAFT");
        profile.put("approvedByPartyId", null);
        profile.put("approvedDate", null);
        profile.put("rejectedByPartyId", null);
        profile.put("rejectedDate", null);
        profile.put("triggerProcurement", "N");
        profile.put("fulfillmentStatus", "PENDING");
        profile.put("mtoDemandStatus", "NONE");
        profile.put("procurementDemandStatus", "NONE");
        profile.put("latestShipmentId", null);
        profile.put("latestInvoiceId", null);
        if (isBlank(orderId)) return profile;

        try {
            EntityValue row = ec.getEntity().find(ORDER_PROFILE_ENTITY)
                    .condition("orderId", orderId)
                    .one();
            if (row == null) return profile;
            // Blank stored values are replaced by the same defaults as above, so a row whose
            // orderType is an empty string still reports STANDARD. Id and date columns are copied
            // as-is and may be null.
            profile.put("orderType", firstNonBlank(asString(row.getNoCheckSimple("orderType")), "STANDARD"));
            profile.put("orderMode", firstNonBlank(asString(row.getNoCheckSimple("orderMode")), "MTP"));
            profile.put("approvalRequired", firstNonBlank(asString(row.getNoCheckSimple("approvalRequired")), "Y"));
            profile.put("approvalStatus", firstNonBlank(asString(row.getNoCheckSimple("approvalStatus")), "DRAFT"));
            profile.put("approvedByPartyId", row.getNoCheckSimple("approvedByPartyId"));
            profile.put("approvedDate", row.getNoCheckSimple("approvedDate"));
            profile.put("rejectedByPartyId", row.getNoCheckSimple("rejectedByPartyId"));
            profile.put("rejectedDate", row.getNoCheckSimple("rejectedDate"));
            profile.put("triggerProcurement", firstNonBlank(asString(row.getNoCheckSimple("triggerProcurement")), "N"));
            profile.put("fulfillmentStatus", firstNonBlank(asString(row.getNoCheckSimple("fulfillmentStatus")), "PENDING"));
            profile.put("mtoDemandStatus", firstNonBlank(asString(row.getNoCheckSimple("mtoDemandStatus")), "NONE"));
            profile.put("procurementDemandStatus", firstNonBlank(asString(row.getNoCheckSimple("procurementDemandStatus")), "NONE"));
            profile.put("latestShipmentId", row.getNoCheckSimple("latestShipmentId"));
            profile.put("latestInvoiceId", row.getNoCheckSimple("latestInvoiceId"));
            return profile;
        } catch (Exception e) {
            // A query failure is logged and hidden; the caller gets the default profile and cannot
            // tell it apart from an order that has no profile row.
            logger.warn("Failed to load SalesOrderProfile for {}", orderId, e);
            return profile;
        }
    }

    /**
     * Applies only the keys present in patch, leaving other columns untouched, and creates the row
     * if none exists for orderId. A blank orderId or a null or empty patch writes nothing. Errors
     * are logged, not thrown.
     */
    static void upsertOrderProfile(ExecutionContext ec, String orderId, Map<String, Object> patch) {
        if (isBlank(orderId) || patch == null || patch.isEmpty()) return;
        try {
            EntityValue row = ec.getEntity().find(ORDER_PROFILE_ENTITY)
                    .condition("orderId", orderId)
                    .one();
            // Remembered so the same prepared row ends in create() for a new record and update()
            // for an existing one.
            boolean creating = row == null;
            if (creating) {
                row = ec.getEntity().makeValue(ORDER_PROFILE_ENTITY);
                row.set("orderId", orderId);
            }
            // A key that is present but maps to null still counts. Normalized fields then store
            // their default (orderType becomes STANDARD), while id fields store null and date
            // fields store null via toTimestamp.
            if (patch.containsKey("orderType")) {
                row.set("orderType", normalizeOrderType(patch.get("orderType")));
            }
            if (patch.containsKey("orderMode")) {
                row.set("orderMode", normalizeOrderMode(patch.get("orderMode")));
            }
            if (patch.containsKey("approvalRequired")) {
                // Unrecognised text such as "maybe" falls back to Y here and to N for
                // triggerProcurement, because normalizeYesNo returns the given fallback.
                row.set("approvalRequired", normalizeYesNo(patch.get("approvalRequired"), "Y"));
            }
            if (patch.containsKey("approvalStatus")) {
                row.set("approvalStatus", firstNonBlank(asString(patch.get("approvalStatus")), "DRAFT"));
            }
            if (patch.containsKey("approvedByPartyId")) {
                row.set("approvedByPartyId", patch.get("approvedByPartyId"));
            }
            if (patch.containsKey("approvedDate")) {
                // Accepts a Timestamp or a date string. A string toTimestamp cannot parse is
                // stored as null, which clears any earlier approval date instead of failing.
                row.set("approvedDate", toTimestamp(patch.get("approvedDate")));
            }
            if (patch.containsKey("rejectedByPartyId")) {
                row.set("rejectedByPartyId", patch.get("rejectedByPartyId"));
            }
            if (patch.containsKey("rejectedDate")) {
                row.set("rejectedDate", toTimestamp(patch.get("rejectedDate")));
            }
            if (patch.containsKey("triggerProcurement")) {
                row.set("triggerProcurement", normalizeYesNo(patch.get("triggerProcurement"), "N"));
            }
            if (patch.containsKey("fulfillmentStatus")) {
                row.set("fulfillmentStatus", firstNonBlank(asString(patch.get("fulfillmentStatus")), "PENDING"));
            }
            if (patch.containsKey("mtoDemandStatus")) {
                row.set("mtoDemandStatus", firstNonBlank(asString(patch.get("mtoDemandStatus")), "NONE"));
            }
            if (patch.containsKey("procurementDemandStatus")) {
                row.set("procurementDemandStatus", firstNonBlank(asString(patch.get("procurementDemandStatus")), "NONE"));
            }
            if (patch.containsKey("latestShipmentId")) {
                row.set("latestShipmentId", patch.get("latestShipmentId"));
            }
            if (patch.containsKey("latestInvoiceId")) {
                row.set("latestInvoiceId", patch.get("latestInvoiceId"));
            }
            // Stamped on every write, including when only one patched key changed.
            row.set("updatedStamp", new Timestamp(System.currentTimeMillis()));
            if (creating) row.create();
            else row.update();
        } catch (Exception e) {
            logger.warn("Failed to upsert SalesOrderProfile for {}", orderId, e);
        }
    }

    /**
     * Inserts one demand row and returns a map of its key fields, including the generated
     * demandId. A blank orderId or demandType, or any failure, yields an empty immutable map, so
     * callers should check isEmpty before reading demandId.
     */
    static Map<String, Object> createOrderDemand(ExecutionContext ec, String orderId, String demandType,
                                                 String sourceOrderItemSeqId, String productId, Object quantity,
                                                 String statusId, String referenceId, String message) {
        if (isBlank(orderId) || isBlank(demandType)) return Map.of();
        try {
            EntityValue row = ec.getEntity().makeValue(ORDER_DEMAND_ENTITY);
            row.set("orderId", orderId);
            row.set("demandType", demandType);
            // Optional fields are set only when non-blank, leaving the column unset instead of
            // storing empty strings.
            if (!isBlank(sourceOrderItemSeqId)) row.set("sourceOrderItemSeqId", sourceOrderItemSeqId);
            if (!isBlank(productId)) row.set("productId", productId);
            if (quantity != null) row.set("quantity", quantity);
            row.set("statusId", firstNonBlank(statusId, "CREATED"));
            if (!isBlank(referenceId)) row.set("referenceId", referenceId);
            if (!isBlank(message)) row.set("message", message);
            // Two separate clock reads, so createdDate and updatedDate can differ by a
            // millisecond.
            row.set("createdDate", new Timestamp(System.currentTimeMillis()));
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            // Must run before create() so the row has its sequenced primary key; the result map
            // below reads demandId back from the row after the insert.
            row.setSequencedIdPrimary();
            row.create();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("demandId", row.getNoCheckSimple("demandId"));
            result.put("orderId", row.getNoCheckSimple("orderId"));
            result.put("demandType", row.getNoCheckSimple("demandType"));
            result.put("statusId", row.getNoCheckSimple("statusId"));
            result.put("referenceId", row.getNoCheckSimple("referenceId"));
            result.put("productId", row.getNoCheckSimple("productId"));
            result.put("quantity", row.getNoCheckSimple("quantity"));
            return result;
        } catch (Exception e) {
            logger.warn("Failed to create demand {} for order {}", demandType, orderId, e);
            return Map.of();
        }
    }

    /**
     * Returns one map per demand of the order, newest createdDate first, with every stored column.
     * Blank input or a failed query gives an empty immutable list.
     */
    static List<Map<String, Object>> listOrderDemands(ExecutionContext ec, String orderId) {
        if (isBlank(orderId)) return List.of();
        try {
            EntityList list = ec.getEntity().find(ORDER_DEMAND_ENTITY)
                    .condition("orderId", orderId)
                    .orderBy("-createdDate")
                    .list();
            List<Map<String, Object>> result = new ArrayList<>();
            for (EntityValue row : list) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("demandId", row.getNoCheckSimple("demandId"));
                map.put("orderId", row.getNoCheckSimple("orderId"));
                map.put("demandType", row.getNoCheckSimple("demandType"));
                map.put("sourceOrderItemSeqId", row.getNoCheckSimple("sourceOrderItemSeqId"));
                map.put("productId", row.getNoCheckSimple("productId"));
                map.put("quantity", row.getNoCheckSimple("quantity"));
                map.put("statusId", row.getNoCheckSimple("statusId"));
                map.put("referenceId", row.getNoCheckSimple("referenceId"));
                map.put("message", row.getNoCheckSimple("message"));
                map.put("createdDate", row.getNoCheckSimple("createdDate"));
                result.add(map);
            }
            return result;
        } catch (Exception e) {
            logger.warn("Failed to list demands for order {}", orderId, e);
            return List.of();
        }
    }

    /**
     * Writes one audit row describing a lifecycle step; none of the identifier arguments is
     * required, and blank ones are left unset.
     */
    static void appendAudit(ExecutionContext ec, String nodeType, String actionType,
                            String statusBefore, String statusAfter,
                            String orderId, String shipmentId, String invoiceId, String returnId,
                            Map<String, Object> payload) {
        try {
            EntityValue row = ec.getEntity().makeValue(AUDIT_LOG_ENTITY);
            // Blank node or action types are recorded as UNKNOWN so those columns are never empty.
            row.set("nodeType", firstNonBlank(nodeType, "UNKNOWN"));
            row.set("actionType", firstNonBlank(actionType, "UNKNOWN"));
            if (!isBlank(statusBefore)) row.set("statusBefore", statusBefore);
            if (!isBlank(statusAfter)) row.set("statusAfter", statusAfter);
            if (!isBlank(orderId)) row.set("orderId", orderId);
            if (!isBlank(shipmentId)) row.set("shipmentId", shipmentId);
            if (!isBlank(invoiceId)) row.set("invoiceId", invoiceId);
            if (!isBlank(returnId)) row.set("returnId", returnId);
            // The payload is stored as the map's toString text, such as {a=1, b=2}, not as
            // structured data, so readers get back a plain string.
            if (payload != null && !payload.isEmpty()) row.set("payload", payload.toString());
            row.set("eventTime", new Timestamp(System.currentTimeMillis()));
            row.setSequencedIdPrimary();
            // Failures are logged and swallowed, so a failed audit write never interrupts the
            // caller's main operation.
            row.create();
        } catch (Exception e) {
            logger.warn("Failed to append lifecycle audit node={} action={}", nodeType, actionType, e);
        }
    }

    /**
     * The four public list methods share listAudits, each filtering on a different id column and
     * returning an empty list for a blank id without querying.
     */
    static List<Map<String, Object>> listOrderAudits(ExecutionContext ec, String orderId, int limit) {
        if (isBlank(orderId)) return List.of();
        return listAudits(ec, "orderId", orderId, limit);
    }

    static List<Map<String, Object>> listInvoiceAudits(ExecutionContext ec, String invoiceId, int limit) {
        if (isBlank(invoiceId)) return List.of();
        return listAudits(ec, "invoiceId", invoiceId, limit);
    }

    static List<Map<String, Object>> listShipmentAudits(ExecutionContext ec, String shipmentId, int limit) {
        if (isBlank(shipmentId)) return List.of();
        return listAudits(ec, "shipmentId", shipmentId, limit);
    }

    static List<Map<String, Object>> listReturnAudits(ExecutionContext ec, String returnId, int limit) {
        if (isBlank(returnId)) return List.of();
        return listAudits(ec, "returnId", returnId, limit);
    }

    /**
     * Returns up to limit audit rows for fieldName equal to fieldValue, newest eventTime first.
     */
    private static List<Map<String, Object>> listAudits(ExecutionContext ec, String fieldName, String fieldValue, int limit) {
        try {
            // Zero or negative limits mean the default of 50; for example limit 0 gives 50, and
            // limit 3 against ten matching rows returns the three newest.
            int max = limit > 0 ? limit : 50;
            // The full matching set is fetched and sorted here; the limit is applied only while
            // copying rows in the loop below.
            EntityList rows = ec.getEntity().find(AUDIT_LOG_ENTITY)
                    .condition(fieldName, fieldValue)
                    .orderBy("-eventTime")
                    .list();
            List<Map<String, Object>> result = new ArrayList<>();
            int count = 0;
            for (EntityValue row : rows) {
                if (count >= max) break;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("auditId", row.getNoCheckSimple("auditId"));
                item.put("nodeType", row.getNoCheckSimple("nodeType"));
                item.put("actionType", row.getNoCheckSimple("actionType"));
                item.put("statusBefore", row.getNoCheckSimple("statusBefore"));
                item.put("statusAfter", row.getNoCheckSimple("statusAfter"));
                item.put("payload", row.getNoCheckSimple("payload"));
                item.put("eventTime", row.getNoCheckSimple("eventTime"));
                item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
                item.put("invoiceId", row.getNoCheckSimple("invoiceId"));
                item.put("returnId", row.getNoCheckSimple("returnId"));
                result.add(item);
                count++;
            }
            return result;
        } catch (Exception e) {
            logger.warn("Failed to list lifecycle audits for {}={}", fieldName, fieldValue, e);
            return List.of();
        }
    }

    /**
     * Updates the link row found by findFulfillmentLinkEntity, or creates one with a new sequenced
     * id, then returns its fields. On any failure it returns an empty immutable map.
     */
    static Map<String, Object> upsertFulfillmentLink(ExecutionContext ec, String orderId, String shipmentId,
                                                     String invoiceId, String returnId, String linkType, String statusId) {
        try {
            EntityValue row = findFulfillmentLinkEntity(ec, orderId, shipmentId, invoiceId, returnId, linkType);
            boolean creating = row == null;
            if (creating) {
                row = ec.getEntity().makeValue(FULFILLMENT_LINK_ENTITY);
                row.setSequencedIdPrimary();
            }
            // Blank ids are skipped, so an update never clears an id already stored on the matched
            // row; passing only an invoiceId to a row found by shipment keeps its shipmentId.
            if (!isBlank(orderId)) row.set("orderId", orderId);
            if (!isBlank(shipmentId)) row.set("shipmentId", shipmentId);
            if (!isBlank(invoiceId)) row.set("invoiceId", invoiceId);
            if (!isBlank(returnId)) row.set("returnId", returnId);
            // linkType and statusId are always overwritten, with GENERAL and ACTIVE when the
            // argument is blank, even when updating an existing row.
            row.set("linkType", firstNonBlank(linkType, "GENERAL"));
            row.set("statusId", firstNonBlank(statusId, "ACTIVE"));
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            if (creating) {
                row.set("createdDate", new Timestamp(System.currentTimeMillis()));
                row.create();
            } else {
                row.update();
            }
            // The returned map omits createdDate, unlike the maps built by rowToLinkMap.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("linkId", row.getNoCheckSimple("linkId"));
            result.put("orderId", row.getNoCheckSimple("orderId"));
            result.put("shipmentId", row.getNoCheckSimple("shipmentId"));
            result.put("invoiceId", row.getNoCheckSimple("invoiceId"));
            result.put("returnId", row.getNoCheckSimple("returnId"));
            result.put("linkType", row.getNoCheckSimple("linkType"));
            result.put("statusId", row.getNoCheckSimple("statusId"));
            result.put("updatedDate", row.getNoCheckSimple("updatedDate"));
            return result;
        } catch (Exception e) {
            logger.warn("Failed to upsert fulfillment link order={} shipment={} invoice={} return={}",
                    orderId, shipmentId, invoiceId, returnId, e);
            return Map.of();
        }
    }

    /**
     * Looks up a link by shipment, sorted newest updatedDate first before fetching a single row.
     * No match, blank input and errors all give an empty map.
     */
    static Map<String, Object> findFulfillmentByShipment(ExecutionContext ec, String shipmentId) {
        if (isBlank(shipmentId)) return Map.of();
        try {
            EntityValue row = ec.getEntity().find(FULFILLMENT_LINK_ENTITY)
                    .condition("shipmentId", shipmentId)
                    .orderBy("-updatedDate")
                    .one();
            return rowToLinkMap(row);
        } catch (Exception e) {
            logger.warn("Failed to find fulfillment link by shipment {}", shipmentId, e);
            return Map.of();
        }
    }

    /**
     * Same lookup as findFulfillmentByShipment but keyed on invoiceId.
     */
    static Map<String, Object> findFulfillmentByInvoice(ExecutionContext ec, String invoiceId) {
        if (isBlank(invoiceId)) return Map.of();
        try {
            EntityValue row = ec.getEntity().find(FULFILLMENT_LINK_ENTITY)
                    .condition("invoiceId", invoiceId)
                    .orderBy("-updatedDate")
                    .one();
            return rowToLinkMap(row);
        } catch (Exception e) {
            logger.warn("Failed to find fulfillment link by invoice {}", invoiceId, e);
            return Map.of();
        }
    }

    /**
     * Same lookup as findFulfillmentByShipment but keyed on returnId.
     */
    static Map<String, Object> findFulfillmentByReturn(ExecutionContext ec, String returnId) {
        if (isBlank(returnId)) return Map.of();
        try {
            EntityValue row = ec.getEntity().find(FULFILLMENT_LINK_ENTITY)
                    .condition("returnId", returnId)
                    .orderBy("-updatedDate")
                    .one();
            return rowToLinkMap(row);
        } catch (Exception e) {
            logger.warn("Failed to find fulfillment link by return {}", returnId, e);
            return Map.of();
        }
    }

    /**
     * All links of an order, newest updatedDate first, each shaped by rowToLinkMap.
     */
    static List<Map<String, Object>> listOrderFulfillmentLinks(ExecutionContext ec, String orderId) {
        if (isBlank(orderId)) return List.of();
        try {
            EntityList rows = ec.getEntity().find(FULFILLMENT_LINK_ENTITY)
                    .condition("orderId", orderId)
                    .orderBy("-updatedDate")
                    .list();
            List<Map<String, Object>> links = new ArrayList<>();
            for (EntityValue row : rows) {
                links.add(rowToLinkMap(row));
            }
            return links;
        } catch (Exception e) {
            logger.warn("Failed to list fulfillment links for order {}", orderId, e);
            return List.of();
        }
    }

    /**
     * Tries each key in a fixed order and stops at the first hit: shipmentId, then invoiceId, then
     * returnId, then orderId together with linkType. For example, a shipment id with no link plus
     * an invoice id that has one returns the invoice's row.
     */
    private static EntityValue findFulfillmentLinkEntity(ExecutionContext ec, String orderId, String shipmentId,
                                                         String invoiceId, String returnId, String linkType) {
        EntityValue row = null;
        if (!isBlank(shipmentId)) {
            row = ec.getEntity().find(FULFILLMENT_LINK_ENTITY).condition("shipmentId", shipmentId).one();
        }
        if (row == null && !isBlank(invoiceId)) {
            row = ec.getEntity().find(FULFILLMENT_LINK_ENTITY).condition("invoiceId", invoiceId).one();
        }
        if (row == null && !isBlank(returnId)) {
            row = ec.getEntity().find(FULFILLMENT_LINK_ENTITY).condition("returnId", returnId).one();
        }
        // Matches on the raw linkType argument, before any GENERAL default. A call with only an
        // orderId and a blank linkType finds nothing here, so upsertFulfillmentLink creates a new
        // row.
        if (row == null && !isBlank(orderId) && !isBlank(linkType)) {
            row = ec.getEntity().find(FULFILLMENT_LINK_ENTITY)
                    .condition("orderId", orderId)
                    .condition("linkType", linkType)
                    .one();
        }
        return row;
    }

    /**
     * Returns an empty map for null so the single-row finders can pass a missing row straight
     * through.
     */
    private static Map<String, Object> rowToLinkMap(EntityValue row) {
        if (row == null) return Map.of();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("linkId", row.getNoCheckSimple("linkId"));
        map.put("orderId", row.getNoCheckSimple("orderId"));
        map.put("shipmentId", row.getNoCheckSimple("shipmentId"));
        map.put("invoiceId", row.getNoCheckSimple("invoiceId"));
        map.put("returnId", row.getNoCheckSimple("returnId"));
        map.put("linkType", row.getNoCheckSimple("linkType"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("createdDate", row.getNoCheckSimple("createdDate"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    /**
     * Converts a Timestamp or a date-time string into a Timestamp, returning null for null, blank
     * or unparseable input.
     */
    static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp) return (Timestamp) raw;
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        // Every T is replaced, turning an ISO form like yyyy-mm-ddThh:mm into the space-separated
        // form Timestamp.valueOf expects.
        String normalized = value.replace("T", " ");
        // A 10-character date-only value gets midnight appended, and a 16-character value with
        // minutes but no seconds gets :00. Other lengths go to valueOf unchanged.
        if (normalized.length() == 10) normalized = normalized + " 00:00:00";
        if (normalized.length() == 16) normalized = normalized + ":00";
        try {
            return Timestamp.valueOf(normalized);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Case-insensitive: "mto" becomes MTO, and every other value, including blank, becomes MTP.
     */
    static String normalizeOrderMode(Object raw) {
        // firstNonBlank is given a non-null fallback, so toUpperCase never sees null.
        String mode = firstNonBlank(asString(raw), "MTP").toUpperCase();
        if ("MTO".equals(mode)) return "MTO";
        return "MTP";
    }

    /**
     * Maps FREE, FREE_OF_CHARGE or FREE-OF-CHARGE to FREE_OF_CHARGE, and RETURN or RET to RETURN,
     * ignoring case. Anything else, such as "credit", becomes STANDARD.
     */
    static String normalizeOrderType(Object raw) {
        String value = firstNonBlank(asString(raw), "STANDARD").toUpperCase();
        if ("FREE".equals(value) || "FREE_OF_CHARGE".equals(value) || "FREE-OF-CHARGE".equals(value)) return "FREE_OF_CHARGE";
        if ("RETURN".equals(value) || "RET".equals(value)) return "RETURN";
        return "STANDARD";
    }

    /**
     * Accepts Y/YES/TRUE and N/NO/FALSE in any case after trimming; for example " true " gives Y.
     * Blank or any other text returns the fallback unchanged, which may itself be null.
     */
    static String normalizeYesNo(Object raw, String fallback) {
        String value = asString(raw);
        if (isBlank(value)) return fallback;
        if ("Y".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value)) return "Y";
        if ("N".equalsIgnoreCase(value) || "NO".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) return "N";
        return fallback;
    }

    /**
     * Trims the value's string form and turns an empty result into null, so "  x " gives "x" and "
     * " gives null.
     */
    static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first argument that is neither null nor whitespace-only, unchanged and
     * untrimmed, or null if none qualifies or the array itself is null.
     */
    static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    /**
     * Whitespace-only strings count as blank, matching the emptiness rule used by asString.
     */
    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
