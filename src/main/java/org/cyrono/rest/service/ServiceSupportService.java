/*
 * Keeps service-support notices, the repair orders raised against them, and the repair costs
 * booked to those orders, all in an entity store reached through a per-call execution context.
 * Once its argument checks pass, each public method opens its own context, calls disableAuthz for
 * the call, and returns a plain map: either a record view or an error map built by errorResult.
 * Notices and repairs each move along a fixed status graph, and creating or updating a repair
 * pushes the linked notice along its own graph through createRepairOrderInternal and
 * syncNoticeStatusAfterRepairUpdate. Collecting a cost writes a repair-cost row and an actual-cost
 * entry side by side, and getCostSummary later compares the two totals. getAnalytics rolls up
 * counts, quantities and repair durations over a date window.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
 * Its only instance state is the context factory. Each public method that passes its argument
 * checks takes a fresh context from it and destroys that context in its finally block, so no
 * entity value outlives a single call.
 */
public class ServiceSupportService {
    private static final Logger logger = LoggerFactory.getLogger(ServiceSupportService.class);

    /**
     * Entities owned by the service-support flow. Notices and repair orders carry statusId values
     * from the lists below, and repair costs and actual cost entries hold the money booked against
     * a repair.
     */
    private static final String NOTICE_ENTITY = "cyrono.api.ServiceSupportNotice";
    private static final String REPAIR_ENTITY = "cyrono.api.ServiceSupportRepairOrder";
    private static final String REPAIR_COST_ENTITY = "cyrono.api.ServiceRepairCost";
    private static final String COST_ACTUAL_ENTITY = "cyrono.api.CostActualEntry";

    /**
     * Entities outside this flow. The return, asset and product entities are only read to check
     * that a referenced id exists, and the party group and person entities are only read to build
     * a customer name.
     */
    private static final String RETURN_ENTITY = "mantle.order.return.ReturnHeader";
    private static final String EQUIPMENT_ENTITY = "mantle.product.asset.Asset";
    private static final String PRODUCT_ENTITY = "mantle.product.Product";
    private static final String PARTY_GROUP_ENTITY = "mantle.party.PartyGroup";
    private static final String PERSON_ENTITY = "mantle.party.Person";

    /**
     * Stored notice status ids. Caller input such as "open" or "CLOSED" is mapped onto these by
     * normalizeNoticeStatus before it is compared or saved.
     */
    private static final String NOTICE_NEW = "SsnNew";
    private static final String NOTICE_OPEN = "SsnOpen";
    private static final String NOTICE_REPAIRING = "SsnRepairing";
    private static final String NOTICE_RESOLVED = "SsnResolved";
    private static final String NOTICE_CLOSED = "SsnClosed";
    private static final String NOTICE_CANCELLED = "SsnCancelled";

    /**
     * Stored repair status ids, reached from caller input through normalizeRepairStatus.
     */
    private static final String REPAIR_NEW = "SroNew";
    private static final String REPAIR_ASSIGNED = "SroAssigned";
    private static final String REPAIR_IN_PROGRESS = "SroInProgress";
    private static final String REPAIR_COMPLETED = "SroCompleted";
    private static final String REPAIR_CLOSED = "SroClosed";
    private static final String REPAIR_CANCELLED = "SroCancelled";

    /**
     * Accepted notice statuses. Any normalized value outside this list is rejected with
     * VALIDATION_ERROR, because the normalizer hands unknown text back unchanged.
     */
    private static final List<String> NOTICE_STATUSES = List.of(
            NOTICE_NEW, NOTICE_OPEN, NOTICE_REPAIRING, NOTICE_RESOLVED, NOTICE_CLOSED, NOTICE_CANCELLED);

    private static final List<String> REPAIR_STATUSES = List.of(
            REPAIR_NEW, REPAIR_ASSIGNED, REPAIR_IN_PROGRESS, REPAIR_COMPLETED, REPAIR_CLOSED, REPAIR_CANCELLED);

    /**
     * Allowed next statuses for a notice. Closed and Cancelled are terminal, and Resolved can only
     * go to Closed. New may skip Open and go straight to Repairing. Staying in the current status
     * is allowed by isValidTransition without being listed here.
     */
    private static final Map<String, List<String>> NOTICE_TRANSITIONS = Map.of(
            NOTICE_NEW, List.of(NOTICE_OPEN, NOTICE_REPAIRING, NOTICE_CANCELLED),
            NOTICE_OPEN, List.of(NOTICE_REPAIRING, NOTICE_RESOLVED, NOTICE_CANCELLED),
            NOTICE_REPAIRING, List.of(NOTICE_RESOLVED, NOTICE_CANCELLED),
            NOTICE_RESOLVED, List.of(NOTICE_CLOSED),
            NOTICE_CLOSED, List.of(),
            NOTICE_CANCELLED, List.of());

    /**
     * Allowed next statuses for a repair order. Completed leads only to Closed, and Closed and
     * Cancelled have no exits, so a finished or cancelled repair cannot be reopened through this
     * service.
     */
    private static final Map<String, List<String>> REPAIR_TRANSITIONS = Map.of(
            REPAIR_NEW, List.of(REPAIR_ASSIGNED, REPAIR_IN_PROGRESS, REPAIR_CANCELLED),
            REPAIR_ASSIGNED, List.of(REPAIR_IN_PROGRESS, REPAIR_CANCELLED),
            REPAIR_IN_PROGRESS, List.of(REPAIR_COMPLETED, REPAIR_CANCELLED),
            REPAIR_COMPLETED, List.of(REPAIR_CLOSED),
            REPAIR_CLOSED, List.of(),
            REPAIR_CANCELLED, List.of());

    private final ExecutionContextFactory ecf;

    public ServiceSupportService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public Map<String, Object> listNotices(int pageIndex, int pageSize, String statusId, String keyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // The flag returned here decides whether enableAuthz runs in finally. The context is
        // destroyed on every path out of the try block, early error returns included.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A pageSize of zero or less falls back to 20 and a negative pageIndex to 0, so a call
            // with (-3, 0) returns the first page of 20 rows.
            int safeSize = pageSize > 0 ? pageSize : 20;
            int safeIndex = Math.max(pageIndex, 0);
            String normalizedStatus = normalizeNoticeStatus(statusId);
            // A blank statusId means no status filter. A non-blank value must normalize into
            // NOTICE_STATUSES: "open" becomes SsnOpen and passes, while "foo" stays "foo" and is
            // rejected.
            if (!isBlank(statusId) && !NOTICE_STATUSES.contains(normalizedStatus)) {
                return errorResult("VALIDATION_ERROR", "Unsupported notice status: " + statusId);
            }

            // Newest updates come first, with reportedDate breaking ties. The status filter runs
            // in the query, while the keyword filter and paging run in memory afterwards.
            EntityFind finder = ec.getEntity().find(NOTICE_ENTITY).orderBy("-updatedDate,-reportedDate");
            if (!isBlank(normalizedStatus)) {
                finder.condition("statusId", normalizedStatus);
            }

            EntityList rows = finder.list();
            List<Map<String, Object>> all = new ArrayList<>();
            for (EntityValue row : rows) {
                Map<String, Object> map = toNoticeMap(ec, row);
                // The keyword is tested against the converted map, so every row, including its
                // customer-name lookup and repair-count query, is built before it can be dropped
                // or paged out.
                if (!matchesNoticeKeyword(map, keyword)) continue;
                all.add(map);
            }
            return paginate(all, safeIndex, safeSize);
        } catch (Exception e) {
            logger.error("Error listing service notices", e);
            return errorResult("INTERNAL_ERROR", "Failed to list service notices: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getNoticeDetail(String noticeId) {
        // A blank id is rejected before any context is opened, so no finally block runs for that
        // case.
        if (isBlank(noticeId)) return errorResult("VALIDATION_ERROR", "noticeId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue notice = ec.getEntity().find(NOTICE_ENTITY).condition("noticeId", noticeId).one();
            if (notice == null) return errorResult("RESOURCE_NOT_FOUND", "Service notice not found: " + noticeId);
            Map<String, Object> result = toNoticeMap(ec, notice);

            // Related repairs are listed newest first and each is expanded through toRepairMap,
            // which adds the notice number and cost total.
            EntityList repairRows = ec.getEntity().find(REPAIR_ENTITY)
                    .condition("noticeId", noticeId)
                    .orderBy("-updatedDate,-startDate")
                    .list();
            List<Map<String, Object>> repairs = new ArrayList<>();
            for (EntityValue row : repairRows) repairs.add(toRepairMap(ec, row));
            result.put("repairs", repairs);
            // Replaces the repairCount that toNoticeMap computed with the size of the list just
            // loaded; both come from the same noticeId condition.
            result.put("repairCount", repairs.size());
            return result;
        } catch (Exception e) {
            logger.error("Error getting service notice {}", noticeId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get service notice: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> createNotice(Map<String, Object> data) {
        // A null body is treated as empty, so the faultCategory check below returns
        // VALIDATION_ERROR instead of throwing.
        Map<String, Object> payload = data == null ? Map.of() : data;
        String faultCategory = asString(payload.get("faultCategory"));
        if (isBlank(faultCategory)) return errorResult("VALIDATION_ERROR", "faultCategory is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            String returnId = asString(payload.get("returnId"));
            String equipmentId = asString(payload.get("equipmentId"));
            String productId = asString(payload.get("productId"));
            String customerPartyId = asString(payload.get("customerPartyId"));

            // Each reference id is checked only when given. A blank id passes through asString as
            // null and is stored as null, while a non-blank id must match an existing row or the
            // call stops with RESOURCE_NOT_FOUND before anything is written.
            if (!isBlank(returnId)
                    && ec.getEntity().find(RETURN_ENTITY).condition("returnId", returnId).one() == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
            }
            if (!isBlank(equipmentId)
                    && ec.getEntity().find(EQUIPMENT_ENTITY).condition("assetId", equipmentId).one() == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
            }
            if (!isBlank(productId)
                    && ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one() == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            // A missing status defaults to New. Unknown text survives normalization unchanged and
            // is then rejected, and the error message shows the trimmed value.
            String statusId = normalizeNoticeStatus(payload.get("statusId"));
            if (isBlank(statusId)) statusId = NOTICE_NEW;
            if (!NOTICE_STATUSES.contains(statusId)) {
                return errorResult("VALIDATION_ERROR", "Unsupported notice status: " + statusId);
            }

            EntityValue notice = ec.getEntity().makeValue(NOTICE_ENTITY);
            notice.setSequencedIdPrimary();
            // A caller-supplied noticeNo wins. generateNoticeNo is still evaluated, and runs its
            // count query, because Java evaluates both arguments before firstNonBlank picks one.
            notice.set("noticeNo", firstNonBlank(asString(payload.get("noticeNo")), generateNoticeNo(ec)));
            notice.set("returnId", returnId);
            notice.set("equipmentId", equipmentId);
            notice.set("productId", productId);
            notice.set("customerPartyId", customerPartyId);
            notice.set("faultCategory", faultCategory.trim());
            notice.set("faultCode", asString(payload.get("faultCode")));
            // A missing or blank severity defaults to MEDIUM; no other value is checked.
            notice.set("severityLevel", firstNonBlank(asString(payload.get("severityLevel")), "MEDIUM"));
            notice.set("symptomDesc", asString(payload.get("symptomDesc")));
            notice.set("failureDate", toTimestamp(payload.get("failureDate")));
            // reportedDate falls back to the current time when it is absent or cannot be parsed by
            // toTimestamp.
            notice.set("reportedDate", firstNonNullTimestamp(toTimestamp(payload.get("reportedDate")), now()));
            // A missing or unrecognized warrantyFlag becomes N.
            notice.set("warrantyFlag", normalizeYesNo(payload.get("warrantyFlag"), "N"));
            notice.set("statusId", statusId);
            // autoRepairFlag defaults to Y, so a missing or unrecognized value turns on automatic
            // creation of a repair order below.
            notice.set("autoRepairFlag", normalizeYesNo(payload.get("autoRepairFlag"), "Y"));
            notice.set("note", asString(payload.get("note")));
            notice.set("updatedDate", now());
            notice.create();

            // The notice view is built first so that it is returned as is when auto-repair fails
            // or is off.
            Map<String, Object> result = toNoticeMap(ec, notice);
            if ("Y".equals(notice.getNoCheckSimple("autoRepairFlag"))) {
                // Works on a copy with statusId removed, so the notice's own status is not read as
                // a repair status. createRepairOrderInternal then applies its auto default of
                // Assigned.
                Map<String, Object> repairPayload = new HashMap<>(payload);
                repairPayload.remove("statusId");
                Map<String, Object> createRepairResult = createRepairOrderInternal(ec, repairPayload, notice, true);
                // A failed auto-repair does not undo the notice. The caller gets the notice view
                // with autoRepairError holding the repair's errorMessage.
                if (Boolean.TRUE.equals(createRepairResult.get("error"))) {
                    result.put("autoRepairError", createRepairResult.get("errorMessage"));
                } else {
                    // Reloads the notice because createRepairOrderInternal may have moved it to
                    // Open or Repairing, so the returned view shows the status after the repair
                    // was created.
                    EntityValue refreshed = ec.getEntity().find(NOTICE_ENTITY)
                            .condition("noticeId", notice.getNoCheckSimple("noticeId"))
                            .one();
                    if (refreshed != null) result = toNoticeMap(ec, refreshed);
                    result.put("autoRepairOrder", createRepairResult);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("Error creating service notice", e);
            return errorResult("INTERNAL_ERROR", "Failed to create service notice: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Partial update: only keys present in the body are touched. A key that is present with a
     * blank value clears that field, because asString turns blank text into null. faultCategory is
     * the exception and must stay non-blank. An early error return leaves the earlier set calls
     * unsaved, since update runs only at the end.
     */
    public Map<String, Object> updateNotice(String noticeId, Map<String, Object> data) {
        if (isBlank(noticeId)) return errorResult("VALIDATION_ERROR", "noticeId is required");
        Map<String, Object> payload = data == null ? Map.of() : data;

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue notice = ec.getEntity().find(NOTICE_ENTITY).condition("noticeId", noticeId).one();
            if (notice == null) return errorResult("RESOURCE_NOT_FOUND", "Service notice not found: " + noticeId);

            if (payload.containsKey("returnId")) {
                String returnId = asString(payload.get("returnId"));
                if (!isBlank(returnId)
                        && ec.getEntity().find(RETURN_ENTITY).condition("returnId", returnId).one() == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
                }
                notice.set("returnId", returnId);
            }
            if (payload.containsKey("equipmentId")) {
                String equipmentId = asString(payload.get("equipmentId"));
                if (!isBlank(equipmentId)
                        && ec.getEntity().find(EQUIPMENT_ENTITY).condition("assetId", equipmentId).one() == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
                }
                notice.set("equipmentId", equipmentId);
            }
            if (payload.containsKey("productId")) {
                String productId = asString(payload.get("productId"));
                if (!isBlank(productId)
                        && ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one() == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
                }
                notice.set("productId", productId);
            }
            // customerPartyId and noticeNo are taken as given, without an existence or uniqueness
            // check.
            if (payload.containsKey("customerPartyId")) notice.set("customerPartyId", asString(payload.get("customerPartyId")));
            if (payload.containsKey("noticeNo")) notice.set("noticeNo", asString(payload.get("noticeNo")));
            if (payload.containsKey("faultCategory")) {
                String category = asString(payload.get("faultCategory"));
                // Unlike most fields, faultCategory cannot be cleared.
                if (isBlank(category)) return errorResult("VALIDATION_ERROR", "faultCategory cannot be empty");
                notice.set("faultCategory", category);
            }
            if (payload.containsKey("faultCode")) notice.set("faultCode", asString(payload.get("faultCode")));
            // Unlike createNotice, no MEDIUM default is applied here, so a blank severityLevel
            // clears the field.
            if (payload.containsKey("severityLevel")) notice.set("severityLevel", asString(payload.get("severityLevel")));
            if (payload.containsKey("symptomDesc")) notice.set("symptomDesc", asString(payload.get("symptomDesc")));
            if (payload.containsKey("failureDate")) notice.set("failureDate", toTimestamp(payload.get("failureDate")));
            if (payload.containsKey("reportedDate")) notice.set("reportedDate", toTimestamp(payload.get("reportedDate")));
            // A present but blank or unrecognized flag resolves to the same defaults used on
            // create: N for warranty, Y for auto-repair. Changing autoRepairFlag here does not
            // create a repair order.
            if (payload.containsKey("warrantyFlag")) notice.set("warrantyFlag", normalizeYesNo(payload.get("warrantyFlag"), "N"));
            if (payload.containsKey("autoRepairFlag")) notice.set("autoRepairFlag", normalizeYesNo(payload.get("autoRepairFlag"), "Y"));
            if (payload.containsKey("note")) notice.set("note", asString(payload.get("note")));

            // The stored status is normalized too, so a row holding an alias such as "OPEN" is
            // compared as SsnOpen. A blank target becomes null and is rejected as "Unsupported
            // notice status: null".
            if (payload.containsKey("statusId")) {
                String source = normalizeNoticeStatus(notice.getNoCheckSimple("statusId"));
                String target = normalizeNoticeStatus(payload.get("statusId"));
                if (target == null || !NOTICE_STATUSES.contains(target)) {
                    return errorResult("VALIDATION_ERROR", "Unsupported notice status: " + target);
                }
                if (!isValidTransition(NOTICE_TRANSITIONS, source, target)) {
                    return errorResult("FORBIDDEN", "Invalid notice status transition: " + source + " -> " + target);
                }
                notice.set("statusId", target);
            }

            // updatedDate is refreshed on every successful call, even when the body changes
            // nothing else.
            notice.set("updatedDate", now());
            notice.update();
            return toNoticeMap(ec, notice);
        } catch (Exception e) {
            logger.error("Error updating service notice {}", noticeId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update service notice: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> changeNoticeStatus(String noticeId, String newStatus) {
        if (isBlank(noticeId)) return errorResult("VALIDATION_ERROR", "noticeId is required");
        // The target is validated before a context is opened. Unlike the repair status methods,
        // changing a notice's status never touches its repair orders.
        String target = normalizeNoticeStatus(newStatus);
        if (target == null || !NOTICE_STATUSES.contains(target)) {
            return errorResult("VALIDATION_ERROR", "Unsupported notice status: " + newStatus);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue notice = ec.getEntity().find(NOTICE_ENTITY).condition("noticeId", noticeId).one();
            if (notice == null) return errorResult("RESOURCE_NOT_FOUND", "Service notice not found: " + noticeId);
            String source = normalizeNoticeStatus(notice.getNoCheckSimple("statusId"));
            if (!isValidTransition(NOTICE_TRANSITIONS, source, target)) {
                return errorResult("FORBIDDEN", "Invalid notice status transition: " + source + " -> " + target);
            }
            notice.set("statusId", target);
            notice.set("updatedDate", now());
            notice.update();
            // Returns only the id and new status instead of the full notice view.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("noticeId", noticeId);
            result.put("statusId", target);
            return result;
        } catch (Exception e) {
            logger.error("Error changing service notice status {}", noticeId, e);
            return errorResult("INTERNAL_ERROR", "Failed to change service notice status: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> listRepairs(int pageIndex, int pageSize, String statusId, String noticeId, String keyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safeSize = pageSize > 0 ? pageSize : 20;
            int safeIndex = Math.max(pageIndex, 0);
            String normalizedStatus = normalizeRepairStatus(statusId);
            if (!isBlank(statusId) && !REPAIR_STATUSES.contains(normalizedStatus)) {
                return errorResult("VALIDATION_ERROR", "Unsupported repair status: " + statusId);
            }

            // Same flow as listNotices. The noticeId filter is optional and runs in the query, and
            // the keyword filter runs on the converted repair maps.
            EntityFind finder = ec.getEntity().find(REPAIR_ENTITY).orderBy("-updatedDate,-startDate");
            if (!isBlank(normalizedStatus)) finder.condition("statusId", normalizedStatus);
            if (!isBlank(noticeId)) finder.condition("noticeId", noticeId);

            EntityList rows = finder.list();
            List<Map<String, Object>> all = new ArrayList<>();
            for (EntityValue row : rows) {
                Map<String, Object> map = toRepairMap(ec, row);
                if (!matchesRepairKeyword(map, keyword)) continue;
                all.add(map);
            }
            return paginate(all, safeIndex, safeSize);
        } catch (Exception e) {
            logger.error("Error listing service repairs", e);
            return errorResult("INTERNAL_ERROR", "Failed to list service repairs: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getRepairDetail(String repairId) {
        if (isBlank(repairId)) return errorResult("VALIDATION_ERROR", "repairId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue repair = ec.getEntity().find(REPAIR_ENTITY).condition("repairId", repairId).one();
            if (repair == null) return errorResult("RESOURCE_NOT_FOUND", "Service repair order not found: " + repairId);
            Map<String, Object> result = toRepairMap(ec, repair);

            // Cost rows come newest first. The total adds each amount through
            // toNonNegativeDecimal, so a stored negative or missing amount counts as zero.
            EntityList costRows = ec.getEntity().find(REPAIR_COST_ENTITY)
                    .condition("repairId", repairId)
                    .orderBy("-costDate")
                    .list();
            List<Map<String, Object>> costs = new ArrayList<>();
            BigDecimal totalCost = BigDecimal.ZERO;
            for (EntityValue row : costRows) {
                costs.add(toRepairCostMap(row));
                totalCost = totalCost.add(toNonNegativeDecimal(row.getNoCheckSimple("amount"), BigDecimal.ZERO));
            }
            result.put("costs", costs);
            result.put("costCount", costs.size());
            // Overwrites the totalCostAmount from toRepairMap with the same sum at 4 decimals. For
            // example, amounts 10.5 and 2.25 give 12.7500.
            result.put("totalCostAmount", scale4(totalCost));
            return result;
        } catch (Exception e) {
            logger.error("Error getting service repair {}", repairId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get service repair order: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> createRepairOrder(Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A given noticeId must exist. Without a notice, at least one of returnId, equipmentId
            // or productId must be non-blank, otherwise the order would be linked to nothing.
            EntityValue notice = null;
            String noticeId = asString(payload.get("noticeId"));
            if (!isBlank(noticeId)) {
                notice = ec.getEntity().find(NOTICE_ENTITY).condition("noticeId", noticeId).one();
                if (notice == null) return errorResult("RESOURCE_NOT_FOUND", "Service notice not found: " + noticeId);
            }
            if (notice == null
                    && isBlank(asString(payload.get("returnId")))
                    && isBlank(asString(payload.get("equipmentId")))
                    && isBlank(asString(payload.get("productId")))) {
                return errorResult("VALIDATION_ERROR", "noticeId is required when return/equipment/product are all empty");
            }
            return createRepairOrderInternal(ec, payload, notice, false);
        } catch (Exception e) {
            logger.error("Error creating service repair order", e);
            return errorResult("INTERNAL_ERROR", "Failed to create service repair order: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> updateRepairOrder(String repairId, Map<String, Object> data) {
        if (isBlank(repairId)) return errorResult("VALIDATION_ERROR", "repairId is required");
        Map<String, Object> payload = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue repair = ec.getEntity().find(REPAIR_ENTITY).condition("repairId", repairId).one();
            if (repair == null) return errorResult("RESOURCE_NOT_FOUND", "Service repair order not found: " + repairId);

            // Relinking follows the same rule as on create: a blank id clears the link, and a
            // non-blank id must exist. Moving a repair to another notice does not re-sync the old
            // notice.
            if (payload.containsKey("noticeId")) {
                String noticeId = asString(payload.get("noticeId"));
                if (!isBlank(noticeId)
                        && ec.getEntity().find(NOTICE_ENTITY).condition("noticeId", noticeId).one() == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Service notice not found: " + noticeId);
                }
                repair.set("noticeId", noticeId);
            }
            if (payload.containsKey("returnId")) {
                String returnId = asString(payload.get("returnId"));
                if (!isBlank(returnId)
                        && ec.getEntity().find(RETURN_ENTITY).condition("returnId", returnId).one() == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
                }
                repair.set("returnId", returnId);
            }
            if (payload.containsKey("equipmentId")) {
                String equipmentId = asString(payload.get("equipmentId"));
                if (!isBlank(equipmentId)
                        && ec.getEntity().find(EQUIPMENT_ENTITY).condition("assetId", equipmentId).one() == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
                }
                repair.set("equipmentId", equipmentId);
            }
            if (payload.containsKey("productId")) {
                String productId = asString(payload.get("productId"));
                if (!isBlank(productId)
                        && ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one() == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
                }
                repair.set("productId", productId);
            }
            if (payload.containsKey("assignedPartyId")) repair.set("assignedPartyId", asString(payload.get("assignedPartyId")));
            if (payload.containsKey("repairType")) repair.set("repairType", asString(payload.get("repairType")));
            if (payload.containsKey("priority")) repair.set("priority", asString(payload.get("priority")));
            if (payload.containsKey("rootCause")) repair.set("rootCause", asString(payload.get("rootCause")));
            if (payload.containsKey("actionTaken")) repair.set("actionTaken", asString(payload.get("actionTaken")));
            if (payload.containsKey("startDate")) repair.set("startDate", toTimestamp(payload.get("startDate")));
            if (payload.containsKey("endDate")) repair.set("endDate", toTimestamp(payload.get("endDate")));
            // Quantities present in the body are clamped to zero or more, and unparseable text
            // also becomes zero. For example, "-2" and "abc" both store 0.
            if (payload.containsKey("repairedQty")) repair.set("repairedQty", toNonNegativeDecimal(payload.get("repairedQty"), BigDecimal.ZERO));
            if (payload.containsKey("replacedQty")) repair.set("replacedQty", toNonNegativeDecimal(payload.get("replacedQty"), BigDecimal.ZERO));
            if (payload.containsKey("scrapQty")) repair.set("scrapQty", toNonNegativeDecimal(payload.get("scrapQty"), BigDecimal.ZERO));
            if (payload.containsKey("note")) repair.set("note", asString(payload.get("note")));

            // The transition is checked against the stored status, not against any field changed
            // earlier in this call.
            if (payload.containsKey("statusId")) {
                String source = normalizeRepairStatus(repair.getNoCheckSimple("statusId"));
                String target = normalizeRepairStatus(payload.get("statusId"));
                if (target == null || !REPAIR_STATUSES.contains(target)) {
                    return errorResult("VALIDATION_ERROR", "Unsupported repair status: " + target);
                }
                if (!isValidTransition(REPAIR_TRANSITIONS, source, target)) {
                    return errorResult("FORBIDDEN", "Invalid repair status transition: " + source + " -> " + target);
                }
                repair.set("statusId", target);
                // Entering InProgress stamps startDate only when none is set, and Completed or
                // Closed stamps endDate the same way. A startDate or endDate sent in the same body
                // is applied first and therefore wins.
                if (REPAIR_IN_PROGRESS.equals(target) && repair.getNoCheckSimple("startDate") == null) {
                    repair.set("startDate", now());
                }
                if ((REPAIR_COMPLETED.equals(target) || REPAIR_CLOSED.equals(target))
                        && repair.getNoCheckSimple("endDate") == null) {
                    repair.set("endDate", now());
                }
            }

            repair.set("updatedDate", now());
            repair.update();
            // Runs after repair.update so that the sync, which may list sibling repairs, sees this
            // repair's saved status. It runs on every update, so with a repair already InProgress
            // and its notice still Open, even a note-only edit moves the notice to Repairing.
            syncNoticeStatusAfterRepairUpdate(ec, repair);
            return toRepairMap(ec, repair);
        } catch (Exception e) {
            logger.error("Error updating service repair {}", repairId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update service repair order: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> changeRepairStatus(String repairId, String newStatus) {
        if (isBlank(repairId)) return errorResult("VALIDATION_ERROR", "repairId is required");
        // Same status rules and date stamping as the statusId branch of updateRepairOrder, without
        // touching any other field.
        String target = normalizeRepairStatus(newStatus);
        if (target == null || !REPAIR_STATUSES.contains(target)) {
            return errorResult("VALIDATION_ERROR", "Unsupported repair status: " + newStatus);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue repair = ec.getEntity().find(REPAIR_ENTITY).condition("repairId", repairId).one();
            if (repair == null) return errorResult("RESOURCE_NOT_FOUND", "Service repair order not found: " + repairId);
            String source = normalizeRepairStatus(repair.getNoCheckSimple("statusId"));
            if (!isValidTransition(REPAIR_TRANSITIONS, source, target)) {
                return errorResult("FORBIDDEN", "Invalid repair status transition: " + source + " -> " + target);
            }
            repair.set("statusId", target);
            if (REPAIR_IN_PROGRESS.equals(target) && repair.getNoCheckSimple("startDate") == null) {
                repair.set("startDate", now());
            }
            if ((REPAIR_COMPLETED.equals(target) || REPAIR_CLOSED.equals(target))
                    && repair.getNoCheckSimple("endDate") == null) {
                repair.set("endDate", now());
            }
            repair.set("updatedDate", now());
            repair.update();
            // Keeps the notice in step exactly as updateRepairOrder does.
            syncNoticeStatusAfterRepairUpdate(ec, repair);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("repairId", repairId);
            result.put("statusId", target);
            return result;
        } catch (Exception e) {
            logger.error("Error changing service repair status {}", repairId, e);
            return errorResult("INTERNAL_ERROR", "Failed to change service repair status: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> collectRepairCost(String repairId, Map<String, Object> data) {
        if (isBlank(repairId)) return errorResult("VALIDATION_ERROR", "repairId is required");
        Map<String, Object> payload = data == null ? Map.of() : data;
        // amount must parse to a value above zero. "0", "-5", blank or non-numeric text all fail
        // here before a context is opened.
        BigDecimal amount = toPositiveDecimal(payload.get("amount"));
        if (amount == null) return errorResult("VALIDATION_ERROR", "amount is required and must be > 0");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue repair = ec.getEntity().find(REPAIR_ENTITY).condition("repairId", repairId).one();
            if (repair == null) return errorResult("RESOURCE_NOT_FOUND", "Service repair order not found: " + repairId);

            // The product comes from the body, falling back to the repair's productId, and it must
            // exist because the actual cost entry is keyed by product.
            String productId = firstNonBlank(asString(payload.get("productId")), asString(repair.getNoCheckSimple("productId")));
            if (isBlank(productId)) {
                return errorResult("VALIDATION_ERROR", "productId is required on repair or request body");
            }
            if (ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one() == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            // costDate defaults to now when it is missing or unparseable, and it also drives the
            // derived periodKey below.
            Timestamp costDate = firstNonNullTimestamp(toTimestamp(payload.get("costDate")), now());
            // Defaults are CNY currency, REPAIR element type, SERVICE_REPAIR source type, and the
            // repair id as source id. getCostSummary only counts actual entries whose sourceType
            // is SERVICE_REPAIR, so a caller-supplied sourceType keeps the entry out of that
            // summary.
            String currency = firstNonBlank(asString(payload.get("currencyUomId")), "CNY");
            String costElementType = firstNonBlank(asString(payload.get("costElementType")), "REPAIR");
            String sourceType = firstNonBlank(asString(payload.get("sourceType")), "SERVICE_REPAIR");
            String sourceId = firstNonBlank(asString(payload.get("sourceId")), repairId);

            // A missing or non-positive quantity becomes 1, so unitCost equals amount. With amount
            // 100 and quantity 3, unitCost is 100 / 3 = 33.3333 after HALF_UP rounding to 4
            // places.
            BigDecimal quantity = toPositiveDecimal(payload.get("quantity"));
            if (quantity == null) quantity = BigDecimal.ONE;
            BigDecimal unitCost = quantity.compareTo(BigDecimal.ZERO) > 0
                    ? amount.divide(quantity, 4, RoundingMode.HALF_UP)
                    : amount;

            // The repair-cost row is created before the actual entry, and each is created with its
            // own create call.
            EntityValue repairCost = ec.getEntity().makeValue(REPAIR_COST_ENTITY);
            repairCost.setSequencedIdPrimary();
            repairCost.set("repairId", repairId);
            repairCost.set("costElementType", costElementType);
            repairCost.set("amount", scale4(amount));
            repairCost.set("currencyUomId", currency);
            repairCost.set("sourceType", sourceType);
            repairCost.set("sourceId", sourceId);
            repairCost.set("costDate", costDate);
            repairCost.set("note", asString(payload.get("note")));
            repairCost.create();

            EntityValue actualCost = ec.getEntity().makeValue(COST_ACTUAL_ENTITY);
            actualCost.setSequencedIdPrimary();
            actualCost.set("productId", productId);
            actualCost.set("projectId", asString(payload.get("projectId")));
            // orderId falls back to the repair's returnId when the body gives none.
            actualCost.set("orderId", firstNonBlank(asString(payload.get("orderId")), asString(repair.getNoCheckSimple("returnId"))));
            actualCost.set("sourceType", sourceType);
            actualCost.set("sourceId", sourceId);
            actualCost.set("costElementType", costElementType);
            actualCost.set("quantity", scale4(quantity));
            actualCost.set("unitCost", scale4(unitCost));
            actualCost.set("amount", scale4(amount));
            actualCost.set("currencyUomId", currency);
            // A caller periodKey is stored as given, for example as yyyyMM. getCostSummary
            // normalizes stored keys when filtering, so yyyyMM and yyyy-MM match the same period.
            actualCost.set("periodKey", firstNonBlank(asString(payload.get("periodKey")), periodFromDate(costDate)));
            actualCost.set("entryDate", costDate);
            actualCost.set("note", asString(payload.get("note")));
            actualCost.create();

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("repairId", repairId);
            result.put("repairCost", toRepairCostMap(repairCost));
            result.put("actualEntryId", actualCost.getNoCheckSimple("actualEntryId"));
            return result;
        } catch (Exception e) {
            logger.error("Error collecting service repair cost {}", repairId, e);
            return errorResult("INTERNAL_ERROR", "Failed to collect service repair cost: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getAnalytics(String fromDate, String thruDate) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // An unparseable or blank bound becomes null, which leaves that side of the window
            // open.
            Timestamp fromTs = toTimestamp(fromDate);
            Timestamp thruTs = toTimestamp(thruDate);
            // A date-only thru value of 10 characters is moved to the last nanosecond of that day,
            // so rows from anywhere in that day are included.
            if (thruTs != null && thruDate.trim().length() == 10) {
                thruTs = Timestamp.valueOf(thruTs.toLocalDateTime().plusDays(1).minusNanos(1));
            }

            // All notices are loaded and filtered in memory by reportedDate. Rows without a
            // reportedDate are skipped whenever either bound is set.
            EntityList noticeRows = ec.getEntity().find(NOTICE_ENTITY).list();
            int totalNotices = 0;
            int openNotices = 0;
            int resolvedNotices = 0;
            Map<String, Integer> faultCategoryCounter = new LinkedHashMap<>();

            for (EntityValue notice : noticeRows) {
                Timestamp reportedDate = toTimestamp(notice.getNoCheckSimple("reportedDate"));
                if (!isInRange(reportedDate, fromTs, thruTs)) continue;
                totalNotices++;
                String status = normalizeNoticeStatus(notice.getNoCheckSimple("statusId"));
                // Open counts New, Open and Repairing, and resolved counts Resolved and Closed.
                // Cancelled notices, and any status outside the list, count only toward
                // totalNotices.
                if (NOTICE_NEW.equals(status) || NOTICE_OPEN.equals(status) || NOTICE_REPAIRING.equals(status)) {
                    openNotices++;
                }
                if (NOTICE_RESOLVED.equals(status) || NOTICE_CLOSED.equals(status)) {
                    resolvedNotices++;
                }
                // Blank categories are grouped under UNKNOWN.
                String category = firstNonBlank(asString(notice.getNoCheckSimple("faultCategory")), "UNKNOWN");
                faultCategoryCounter.put(category, faultCategoryCounter.getOrDefault(category, 0) + 1);
            }

            EntityList repairRows = ec.getEntity().find(REPAIR_ENTITY).list();
            int totalRepairs = 0;
            int completedRepairs = 0;
            BigDecimal totalRepairedQty = BigDecimal.ZERO;
            BigDecimal totalReplacedQty = BigDecimal.ZERO;
            BigDecimal totalDurationHours = BigDecimal.ZERO;
            int durationCount = 0;

            for (EntityValue repair : repairRows) {
                // A repair falls in the window by its updatedDate, or by its startDate when
                // updatedDate is missing.
                Timestamp refDate = firstNonNullTimestamp(
                        toTimestamp(repair.getNoCheckSimple("updatedDate")),
                        toTimestamp(repair.getNoCheckSimple("startDate")));
                if (!isInRange(refDate, fromTs, thruTs)) continue;
                totalRepairs++;
                String status = normalizeRepairStatus(repair.getNoCheckSimple("statusId"));
                if (REPAIR_COMPLETED.equals(status) || REPAIR_CLOSED.equals(status)) {
                    completedRepairs++;
                }

                totalRepairedQty = totalRepairedQty.add(toNonNegativeDecimal(repair.getNoCheckSimple("repairedQty"), BigDecimal.ZERO));
                totalReplacedQty = totalReplacedQty.add(toNonNegativeDecimal(repair.getNoCheckSimple("replacedQty"), BigDecimal.ZERO));

                Timestamp start = toTimestamp(repair.getNoCheckSimple("startDate"));
                Timestamp end = toTimestamp(repair.getNoCheckSimple("endDate"));
                // Only repairs with both dates and an end not before the start add a duration. For
                // example, 5,400,000 ms divided by 3,600,000 gives 1.5000 hours.
                if (start != null && end != null && !end.before(start)) {
                    long millis = end.getTime() - start.getTime();
                    BigDecimal hours = BigDecimal.valueOf(millis).divide(BigDecimal.valueOf(3600000L), 4, RoundingMode.HALF_UP);
                    totalDurationHours = totalDurationHours.add(hours);
                    durationCount++;
                }
            }

            // Replacement rate is a percentage of replaced over repaired quantity. Replaced 3 and
            // repaired 12 give 3 × 100 / 12 = 25.0000, and zero repaired gives 0 instead of
            // dividing by zero.
            BigDecimal replacementRate = totalRepairedQty.compareTo(BigDecimal.ZERO) <= 0
                    ? BigDecimal.ZERO
                    : totalReplacedQty.multiply(BigDecimal.valueOf(100))
                    .divide(totalRepairedQty, 4, RoundingMode.HALF_UP);
            // The average uses only the repairs that contributed a duration, not totalRepairs.
            BigDecimal avgRepairHours = durationCount <= 0
                    ? BigDecimal.ZERO
                    : totalDurationHours.divide(BigDecimal.valueOf(durationCount), 4, RoundingMode.HALF_UP);

            // At most 10 categories are returned, by count descending. The sort is stable on the
            // insertion-ordered map, so equal counts keep the order in which the categories were
            // first seen.
            List<Map<String, Object>> topFaultCategories = faultCategoryCounter.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                    .limit(10)
                    .map(entry -> {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("faultCategory", entry.getKey());
                        row.put("count", entry.getValue());
                        return row;
                    })
                    .toList();

            Map<String, Object> result = new LinkedHashMap<>();
            // Echoes the parsed bounds, with thruDate after any end-of-day extension, so callers
            // can see the window actually applied.
            result.put("fromDate", fromTs);
            result.put("thruDate", thruTs);
            result.put("totalNotices", totalNotices);
            result.put("openNotices", openNotices);
            result.put("resolvedNotices", resolvedNotices);
            result.put("totalRepairs", totalRepairs);
            result.put("completedRepairs", completedRepairs);
            result.put("totalRepairedQty", scale4(totalRepairedQty));
            result.put("totalReplacedQty", scale4(totalReplacedQty));
            result.put("replacementRate", scale4(replacementRate));
            result.put("avgRepairHours", scale4(avgRepairHours));
            result.put("faultCategoryStats", topFaultCategories);
            return result;
        } catch (Exception e) {
            logger.error("Error getting service support analytics", e);
            return errorResult("INTERNAL_ERROR", "Failed to get service support analytics: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getCostSummary(String periodKey) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A blank period means all periods. A six-digit yyyyMM key is turned into yyyy-MM,
            // which is the format periodFromDate produces.
            String normalizedPeriod = normalizePeriodKey(periodKey);

            BigDecimal repairCostTotal = BigDecimal.ZERO;
            Map<String, BigDecimal> byElement = new LinkedHashMap<>();
            int repairCostCount = 0;
            // The period of a repair-cost row comes from its costDate, not from a stored key.
            EntityList repairCosts = ec.getEntity().find(REPAIR_COST_ENTITY).list();
            for (EntityValue row : repairCosts) {
                Timestamp costDate = toTimestamp(row.getNoCheckSimple("costDate"));
                String rowPeriod = periodFromDate(costDate);
                // A row with no costDate gets the current month from periodFromDate, so it counts
                // toward the current period's summary.
                if (!isBlank(normalizedPeriod) && !Objects.equals(normalizedPeriod, rowPeriod)) continue;
                repairCostCount++;
                BigDecimal amount = toNonNegativeDecimal(row.getNoCheckSimple("amount"), BigDecimal.ZERO);
                repairCostTotal = repairCostTotal.add(amount);
                String element = firstNonBlank(asString(row.getNoCheckSimple("costElementType")), "REPAIR");
                byElement.put(element, byElement.getOrDefault(element, BigDecimal.ZERO).add(amount));
            }

            BigDecimal actualCostTotal = BigDecimal.ZERO;
            int actualCount = 0;
            // Only actual entries with sourceType SERVICE_REPAIR are summed, matching the default
            // set in collectRepairCost.
            EntityList actualRows = ec.getEntity().find(COST_ACTUAL_ENTITY)
                    .condition("sourceType", "SERVICE_REPAIR")
                    .list();
            for (EntityValue row : actualRows) {
                String rowPeriod = asString(row.getNoCheckSimple("periodKey"));
                // Stored keys are normalized before comparing. An entry with no periodKey
                // normalizes to null and never matches a non-blank filter, though it is counted
                // when no filter is given.
                if (!isBlank(normalizedPeriod) && !Objects.equals(normalizedPeriod, normalizePeriodKey(rowPeriod))) continue;
                actualCount++;
                actualCostTotal = actualCostTotal.add(toNonNegativeDecimal(row.getNoCheckSimple("amount"), BigDecimal.ZERO));
            }

            // Each element total is rescaled to 4 decimals for output; the running sums above keep
            // their full scale.
            Map<String, Object> elementMap = new LinkedHashMap<>();
            for (Map.Entry<String, BigDecimal> entry : byElement.entrySet()) {
                elementMap.put(entry.getKey(), scale4(entry.getValue()));
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("periodKey", normalizedPeriod);
            result.put("repairCostTotal", scale4(repairCostTotal));
            result.put("actualCollectedTotal", scale4(actualCostTotal));
            // Variance is actual minus repair cost. Actual 120 and repair 100 give 20.0000, and a
            // negative value means fewer actual entries were booked than repair costs.
            result.put("varianceAmount", scale4(actualCostTotal.subtract(repairCostTotal)));
            result.put("repairCostByElement", elementMap);
            result.put("repairCostCount", repairCostCount);
            result.put("actualCostEntryCount", actualCount);
            return result;
        } catch (Exception e) {
            logger.error("Error getting service support cost summary", e);
            return errorResult("INTERNAL_ERROR", "Failed to get service support cost summary: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Shared by createRepairOrder and by the auto-repair path of createNotice; the context is
     * owned and destroyed by the caller. With a notice, its id is always used and its return,
     * equipment and product ids fill any gaps left in the payload, while payload ids win. All
     * resolved ids are checked again before the row is written.
     */
    private Map<String, Object> createRepairOrderInternal(ExecutionContext ec, Map<String, Object> payload, EntityValue notice, boolean autoGenerated) {
        String noticeId = notice == null ? asString(payload.get("noticeId")) : asString(notice.getNoCheckSimple("noticeId"));
        String returnId = firstNonBlank(asString(payload.get("returnId")),
                notice == null ? null : asString(notice.getNoCheckSimple("returnId")));
        String equipmentId = firstNonBlank(asString(payload.get("equipmentId")),
                notice == null ? null : asString(notice.getNoCheckSimple("equipmentId")));
        String productId = firstNonBlank(asString(payload.get("productId")),
                notice == null ? null : asString(notice.getNoCheckSimple("productId")));
        String assignedPartyId = asString(payload.get("assignedPartyId"));

        if (!isBlank(returnId)
                && ec.getEntity().find(RETURN_ENTITY).condition("returnId", returnId).one() == null) {
            return errorResult("RESOURCE_NOT_FOUND", "Return not found: " + returnId);
        }
        if (!isBlank(equipmentId)
                && ec.getEntity().find(EQUIPMENT_ENTITY).condition("assetId", equipmentId).one() == null) {
            return errorResult("RESOURCE_NOT_FOUND", "Equipment not found: " + equipmentId);
        }
        if (!isBlank(productId)
                && ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one() == null) {
            return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
        }

        String statusId = normalizeRepairStatus(payload.get("statusId"));
        if (isBlank(statusId)) statusId = autoGenerated ? REPAIR_ASSIGNED : REPAIR_NEW;
        if (!REPAIR_STATUSES.contains(statusId)) {
            return errorResult("VALIDATION_ERROR", "Unsupported repair status: " + statusId);
        }

        EntityValue repair = ec.getEntity().makeValue(REPAIR_ENTITY);
        repair.setSequencedIdPrimary();
        // As with notices, the generated number is computed even when repairNo is supplied.
        repair.set("repairNo", firstNonBlank(asString(payload.get("repairNo")), generateRepairNo(ec)));
        repair.set("noticeId", noticeId);
        repair.set("returnId", returnId);
        repair.set("equipmentId", equipmentId);
        repair.set("productId", productId);
        repair.set("assignedPartyId", assignedPartyId);
        repair.set("repairType", firstNonBlank(asString(payload.get("repairType")), "STANDARD"));
        repair.set("priority", firstNonBlank(asString(payload.get("priority")), "MEDIUM"));
        repair.set("statusId", statusId);
        repair.set("rootCause", asString(payload.get("rootCause")));
        repair.set("actionTaken", asString(payload.get("actionTaken")));
        repair.set("startDate", toTimestamp(payload.get("startDate")));
        repair.set("endDate", toTimestamp(payload.get("endDate")));
        // repairedQty defaults to 1, while replacedQty and scrapQty default to 0. Negative inputs
        // clamp to 0 and unparseable ones take the default.
        repair.set("repairedQty", toNonNegativeDecimal(payload.get("repairedQty"), BigDecimal.ONE));
        repair.set("replacedQty", toNonNegativeDecimal(payload.get("replacedQty"), BigDecimal.ZERO));
        repair.set("scrapQty", toNonNegativeDecimal(payload.get("scrapQty"), BigDecimal.ZERO));
        repair.set("note", asString(payload.get("note")));
        repair.set("updatedDate", now());
        // Creating directly in InProgress, Completed or Closed stamps a missing startDate. The
        // update path stamps startDate only when moving to InProgress.
        if ((REPAIR_IN_PROGRESS.equals(statusId) || REPAIR_COMPLETED.equals(statusId) || REPAIR_CLOSED.equals(statusId))
                && repair.getNoCheckSimple("startDate") == null) {
            repair.set("startDate", now());
        }
        if ((REPAIR_COMPLETED.equals(statusId) || REPAIR_CLOSED.equals(statusId))
                && repair.getNoCheckSimple("endDate") == null) {
            repair.set("endDate", now());
        }
        repair.create();

        // After the repair exists, the notice moves to Repairing if the new repair is InProgress
        // and to Open otherwise, but only when its graph allows it. An auto repair defaulting to
        // Assigned takes a New notice to Open, while a notice already in Repairing stays there
        // because Repairing cannot go back to Open.
        if (notice != null) {
            String noticeTarget = REPAIR_IN_PROGRESS.equals(statusId) ? NOTICE_REPAIRING : NOTICE_OPEN;
            if (isValidTransition(NOTICE_TRANSITIONS, normalizeNoticeStatus(notice.getNoCheckSimple("statusId")), noticeTarget)) {
                notice.set("statusId", noticeTarget);
                notice.set("updatedDate", now());
                notice.update();
            }
        }

        return toRepairMap(ec, repair);
    }

    private void syncNoticeStatusAfterRepairUpdate(ExecutionContext ec, EntityValue repair) {
        // Does nothing for an unlinked repair or a missing notice.
        String noticeId = asString(repair.getNoCheckSimple("noticeId"));
        if (isBlank(noticeId)) return;
        EntityValue notice = ec.getEntity().find(NOTICE_ENTITY).condition("noticeId", noticeId).one();
        if (notice == null) return;

        String repairStatus = normalizeRepairStatus(repair.getNoCheckSimple("statusId"));
        String noticeStatus = normalizeNoticeStatus(notice.getNoCheckSimple("statusId"));

        // New and Assigned repairs leave the target null, so they never change the notice.
        String targetNoticeStatus = null;
        if (REPAIR_IN_PROGRESS.equals(repairStatus)) {
            targetNoticeStatus = NOTICE_REPAIRING;
        } else if (REPAIR_COMPLETED.equals(repairStatus)) {
            targetNoticeStatus = NOTICE_RESOLVED;
        } else if (REPAIR_CLOSED.equals(repairStatus)) {
            targetNoticeStatus = NOTICE_CLOSED;
        } else if (REPAIR_CANCELLED.equals(repairStatus)) {
            // The list includes the repair just cancelled; because it was saved before this call,
            // it is not counted as active. Any sibling in New, Assigned or InProgress keeps the
            // notice in Repairing, otherwise the notice goes to Resolved.
            boolean hasActive = false;
            EntityList allRepairs = ec.getEntity().find(REPAIR_ENTITY).condition("noticeId", noticeId).list();
            for (EntityValue row : allRepairs) {
                String status = normalizeRepairStatus(row.getNoCheckSimple("statusId"));
                if (!REPAIR_COMPLETED.equals(status) && !REPAIR_CLOSED.equals(status) && !REPAIR_CANCELLED.equals(status)) {
                    hasActive = true;
                    break;
                }
            }
            targetNoticeStatus = hasActive ? NOTICE_REPAIRING : NOTICE_RESOLVED;
        }

        // The move is skipped when it is not allowed. For example, a notice in Open whose repair
        // is Closed stays Open, because Open cannot go to Closed, while a Resolved notice does
        // move to Closed.
        if (!isBlank(targetNoticeStatus)
                && !Objects.equals(targetNoticeStatus, noticeStatus)
                && isValidTransition(NOTICE_TRANSITIONS, noticeStatus, targetNoticeStatus)) {
            notice.set("statusId", targetNoticeStatus);
            notice.set("updatedDate", now());
            notice.update();
        }
    }

    /**
     * Builds the flat notice view. Each call performs a party-name lookup and a repair-count
     * query, so list endpoints run both for every row they load.
     */
    private Map<String, Object> toNoticeMap(ExecutionContext ec, EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        String noticeId = asString(row.getNoCheckSimple("noticeId"));
        String customerPartyId = asString(row.getNoCheckSimple("customerPartyId"));
        map.put("noticeId", noticeId);
        map.put("noticeNo", row.getNoCheckSimple("noticeNo"));
        map.put("returnId", row.getNoCheckSimple("returnId"));
        map.put("equipmentId", row.getNoCheckSimple("equipmentId"));
        map.put("productId", row.getNoCheckSimple("productId"));
        map.put("customerPartyId", customerPartyId);
        map.put("customerName", lookupPartyName(ec, customerPartyId));
        map.put("faultCategory", row.getNoCheckSimple("faultCategory"));
        map.put("faultCode", row.getNoCheckSimple("faultCode"));
        map.put("severityLevel", row.getNoCheckSimple("severityLevel"));
        map.put("symptomDesc", row.getNoCheckSimple("symptomDesc"));
        map.put("failureDate", row.getNoCheckSimple("failureDate"));
        map.put("reportedDate", row.getNoCheckSimple("reportedDate"));
        map.put("warrantyFlag", row.getNoCheckSimple("warrantyFlag"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("autoRepairFlag", row.getNoCheckSimple("autoRepairFlag"));
        map.put("note", row.getNoCheckSimple("note"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        map.put("repairCount", ec.getEntity().find(REPAIR_ENTITY).condition("noticeId", noticeId).list().size());
        return map;
    }

    /**
     * Builds the flat repair view and adds the linked notice's number and the sum of the repair's
     * cost amounts, again with two extra queries per row. Negative or missing amounts count as
     * zero in the sum.
     */
    private Map<String, Object> toRepairMap(ExecutionContext ec, EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        String noticeId = asString(row.getNoCheckSimple("noticeId"));
        String noticeNo = null;
        if (!isBlank(noticeId)) {
            EntityValue notice = ec.getEntity().find(NOTICE_ENTITY).condition("noticeId", noticeId).one();
            if (notice != null) noticeNo = asString(notice.getNoCheckSimple("noticeNo"));
        }

        String repairId = asString(row.getNoCheckSimple("repairId"));
        BigDecimal totalCost = BigDecimal.ZERO;
        EntityList repairCostRows = ec.getEntity().find(REPAIR_COST_ENTITY).condition("repairId", repairId).list();
        for (EntityValue repairCostRow : repairCostRows) {
            totalCost = totalCost.add(toNonNegativeDecimal(repairCostRow.getNoCheckSimple("amount"), BigDecimal.ZERO));
        }

        map.put("repairId", repairId);
        map.put("repairNo", row.getNoCheckSimple("repairNo"));
        map.put("noticeId", noticeId);
        map.put("noticeNo", noticeNo);
        map.put("returnId", row.getNoCheckSimple("returnId"));
        map.put("equipmentId", row.getNoCheckSimple("equipmentId"));
        map.put("productId", row.getNoCheckSimple("productId"));
        map.put("assignedPartyId", row.getNoCheckSimple("assignedPartyId"));
        map.put("repairType", row.getNoCheckSimple("repairType"));
        map.put("priority", row.getNoCheckSimple("priority"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("rootCause", row.getNoCheckSimple("rootCause"));
        map.put("actionTaken", row.getNoCheckSimple("actionTaken"));
        map.put("startDate", row.getNoCheckSimple("startDate"));
        map.put("endDate", row.getNoCheckSimple("endDate"));
        map.put("repairedQty", row.getNoCheckSimple("repairedQty"));
        map.put("replacedQty", row.getNoCheckSimple("replacedQty"));
        map.put("scrapQty", row.getNoCheckSimple("scrapQty"));
        map.put("note", row.getNoCheckSimple("note"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        map.put("totalCostAmount", scale4(totalCost));
        return map;
    }

    /**
     * Copies the cost row field by field without rescaling or enrichment, so amount appears as
     * stored.
     */
    private static Map<String, Object> toRepairCostMap(EntityValue row) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("repairCostId", row.getNoCheckSimple("repairCostId"));
        map.put("repairId", row.getNoCheckSimple("repairId"));
        map.put("costElementType", row.getNoCheckSimple("costElementType"));
        map.put("amount", row.getNoCheckSimple("amount"));
        map.put("currencyUomId", row.getNoCheckSimple("currencyUomId"));
        map.put("sourceType", row.getNoCheckSimple("sourceType"));
        map.put("sourceId", row.getNoCheckSimple("sourceId"));
        map.put("costDate", row.getNoCheckSimple("costDate"));
        map.put("note", row.getNoCheckSimple("note"));
        return map;
    }

    /**
     * Resolves a display name for a party. A non-blank group name wins, otherwise the person's
     * first and last names are joined with a space. Any lookup error is logged and yields null, so
     * a failed lookup does not fail the surrounding view.
     */
    private String lookupPartyName(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) return null;
        try {
            EntityValue partyGroup = ec.getEntity().find(PARTY_GROUP_ENTITY).condition("partyId", partyId).one();
            if (partyGroup != null) {
                String name = asString(partyGroup.getNoCheckSimple("groupName"));
                if (!isBlank(name)) return name;
            }
            EntityValue person = ec.getEntity().find(PERSON_ENTITY).condition("partyId", partyId).one();
            if (person == null) return null;
            String firstName = asString(person.getNoCheckSimple("firstName"));
            String lastName = asString(person.getNoCheckSimple("lastName"));
            // First name A and last name B give "A B", and a blank last name gives just the first
            // name. When both are blank the joined text is blank, so the later arguments, also
            // null, make the result null.
            return firstNonBlank((firstName == null ? "" : firstName) + (isBlank(lastName) ? "" : " " + lastName), firstName, lastName);
        } catch (Exception e) {
            logger.warn("Failed to lookup party name for {}", partyId, e);
            return null;
        }
    }

    /**
     * Case-insensitive substring match. A blank keyword matches every row, otherwise the row
     * matches when any listed field contains the lower-cased keyword.
     */
    private static boolean matchesNoticeKeyword(Map<String, Object> map, String keyword) {
        if (isBlank(keyword)) return true;
        String text = keyword.trim().toLowerCase(Locale.ROOT);
        return contains(map.get("noticeId"), text)
                || contains(map.get("noticeNo"), text)
                || contains(map.get("returnId"), text)
                || contains(map.get("equipmentId"), text)
                || contains(map.get("faultCategory"), text)
                || contains(map.get("faultCode"), text)
                || contains(map.get("symptomDesc"), text);
    }

    /**
     * Same rule as matchesNoticeKeyword over repair fields, which include the looked-up noticeNo
     * and productId but no fault text.
     */
    private static boolean matchesRepairKeyword(Map<String, Object> map, String keyword) {
        if (isBlank(keyword)) return true;
        String text = keyword.trim().toLowerCase(Locale.ROOT);
        return contains(map.get("repairId"), text)
                || contains(map.get("repairNo"), text)
                || contains(map.get("noticeId"), text)
                || contains(map.get("noticeNo"), text)
                || contains(map.get("returnId"), text)
                || contains(map.get("equipmentId"), text)
                || contains(map.get("productId"), text);
    }

    /**
     * A null field never matches. Other values, such as timestamps or numbers, are compared
     * through String.valueOf.
     */
    private static boolean contains(Object value, String keyword) {
        return value != null && String.valueOf(value).toLowerCase(Locale.ROOT).contains(keyword);
    }

    /**
     * Numbers follow the pattern SSN-yyyyMMdd-NNNN, with the sequence equal to the count of
     * notices already carrying today's prefix plus one. With 3 existing numbers today the next
     * ends in 0004. %04d only pads, so a count past 9999 yields five digits.
     */
    private static String generateNoticeNo(ExecutionContext ec) {
        String prefix = "SSN-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = ec.getEntity().find(NOTICE_ENTITY).condition("noticeNo", "like", prefix + "%").list().size() + 1;
        return prefix + String.format("%04d", sequence);
    }

    /**
     * Same scheme as generateNoticeNo with the SRO- prefix over repair orders.
     */
    private static String generateRepairNo(ExecutionContext ec) {
        String prefix = "SRO-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = ec.getEntity().find(REPAIR_ENTITY).condition("repairNo", "like", prefix + "%").list().size() + 1;
        return prefix + String.format("%04d", sequence);
    }

    /**
     * Shared by both status graphs.
     */
    private static boolean isValidTransition(Map<String, List<String>> transitions, String source, String target) {
        if (isBlank(target)) return false;
        // Re-setting the current status is always accepted, which is why terminal statuses can
        // still be written again.
        if (Objects.equals(source, target)) return true;
        // A row with no stored status may move to any target.
        if (isBlank(source)) return true;
        // An unknown source status has no listed exits, so only the unchanged status passes.
        return transitions.getOrDefault(source, List.of()).contains(target);
    }

    /**
     * Both bounds are inclusive. A missing value is in range only when the window is fully open.
     */
    private static boolean isInRange(Timestamp value, Timestamp fromTs, Timestamp thruTs) {
        if (value == null) return fromTs == null && thruTs == null;
        if (fromTs != null && value.before(fromTs)) return false;
        return thruTs == null || !value.after(thruTs);
    }

    /**
     * Maps caller input onto a stored notice status id. English words are matched
     * case-insensitively after trimming, and each status also accepts a fixed localized label
     * compared exactly. Stored ids such as SsnOpen fall through unchanged, and blank input gives
     * null.
     */
    private static String normalizeNoticeStatus(Object raw) {
        String value = asString(raw);
        if (isBlank(value)) return null;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if ("NEW".equals(normalized) || "待受理".equals(value)) return NOTICE_NEW;
        if ("OPEN".equals(normalized) || "处理中".equals(value)) return NOTICE_OPEN;
        if ("REPAIRING".equals(normalized) || "IN_REPAIR".equals(normalized) || "维修中".equals(value)) return NOTICE_REPAIRING;
        if ("RESOLVED".equals(normalized) || "已解决".equals(value)) return NOTICE_RESOLVED;
        if ("CLOSED".equals(normalized) || "已关闭".equals(value)) return NOTICE_CLOSED;
        if ("CANCELLED".equals(normalized) || "已取消".equals(value)) return NOTICE_CANCELLED;
        // Unknown text is returned unchanged instead of null, so callers must check the result
        // against NOTICE_STATUSES.
        return value;
    }

    /**
     * Same approach for repair statuses, also accepting IN-PROGRESS with a hyphen. Unknown text is
     * returned unchanged for the caller's REPAIR_STATUSES check.
     */
    private static String normalizeRepairStatus(Object raw) {
        String value = asString(raw);
        if (isBlank(value)) return null;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if ("NEW".equals(normalized) || "待派工".equals(value)) return REPAIR_NEW;
        if ("ASSIGNED".equals(normalized) || "已派工".equals(value)) return REPAIR_ASSIGNED;
        if ("IN_PROGRESS".equals(normalized) || "IN-PROGRESS".equals(normalized) || "维修中".equals(value)) return REPAIR_IN_PROGRESS;
        if ("COMPLETED".equals(normalized) || "已完工".equals(value)) return REPAIR_COMPLETED;
        if ("CLOSED".equals(normalized) || "已关闭".equals(value)) return REPAIR_CLOSED;
        if ("CANCELLED".equals(normalized) || "已取消".equals(value)) return REPAIR_CANCELLED;
        return value;
    }

    /**
     * Reads a flag leniently: y, yes, true or 1 in any case give Y, and n, no, false or 0 give N.
     * Blank or anything else, such as "maybe", gives the default.
     */
    private static String normalizeYesNo(Object raw, String defaultValue) {
        String value = asString(raw);
        if (isBlank(value)) return defaultValue;
        String lower = value.toLowerCase(Locale.ROOT);
        if ("y".equals(lower) || "yes".equals(lower) || "true".equals(lower) || "1".equals(lower)) return "Y";
        if ("n".equals(lower) || "no".equals(lower) || "false".equals(lower) || "0".equals(lower)) return "N";
        return defaultValue;
    }

    /**
     * Trims the key and turns six digits yyyyMM into yyyy-MM. Any other non-blank text is returned
     * trimmed but otherwise as is, and blank input returns null.
     */
    private static String normalizePeriodKey(String periodKey) {
        String value = asString(periodKey);
        if (isBlank(value)) return null;
        String normalized = value.trim();
        if (normalized.matches("\\d{6}")) {
            normalized = normalized.substring(0, 4) + "-" + normalized.substring(4);
        }
        if (normalized.matches("\\d{4}-\\d{2}")) return normalized;
        return normalized;
    }

    /**
     * Formats the date's local calendar month as yyyy-MM, and uses the current month when the date
     * is null.
     */
    private static String periodFromDate(Timestamp date) {
        Timestamp safe = date == null ? now() : date;
        LocalDate localDate = safe.toLocalDateTime().toLocalDate();
        return localDate.format(DateTimeFormatter.ofPattern("yyyy-MM"));
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Cuts one page from the fully built list; callers pass a pageSize above zero. With 45 rows
     * and size 20, index 2 gives offset 40 and rows 40 to 44, and totalPages is ceil(45 / 20) = 3.
     * Index 3 gives offset 60, which is past the end, so the page is empty.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int totalCount = all.size();
        int totalPages = totalCount == 0 ? 0 : (int) Math.ceil((double) totalCount / pageSize);
        int offset = pageIndex * pageSize;
        int end = Math.min(offset + pageSize, totalCount);
        // subList returns a view backed by the full list, not a copy.
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<>() : all.subList(offset, end);

        // Unlike the other result maps this is a HashMap, so key order in the output is not fixed.
        Map<String, Object> result = new HashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Common error shape. createNotice tests the error key with Boolean.TRUE to detect a failed
     * auto-repair.
     */
    private static Map<String, Object> errorResult(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }

    /**
     * Accepts Timestamp, LocalDateTime, Date and strings, and any other type gives null. Strings
     * are trimmed, and every T is replaced by a space, so ISO-style yyyy-MM-ddTHH:mm becomes 16
     * characters and gets ":00" added. A date alone is 10 characters and gets midnight added. Text
     * that Timestamp.valueOf cannot parse gives null instead of an error.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        if (raw instanceof LocalDateTime localDateTime) return Timestamp.valueOf(localDateTime);
        if (raw instanceof Date date) return new Timestamp(date.getTime());
        if (raw instanceof String value) {
            String text = value.trim();
            if (text.isEmpty()) return null;
            text = text.replace("T", " ");
            if (text.length() == 10) text = text + " 00:00:00";
            if (text.length() == 16) text = text + ":00";
            try {
                return Timestamp.valueOf(text);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first non-null argument, or null when all are null.
     */
    private static Timestamp firstNonNullTimestamp(Timestamp... values) {
        if (values == null) return null;
        for (Timestamp value : values) if (value != null) return value;
        return null;
    }

    /**
     * BigDecimal values are returned as is, and other Number types are converted through their
     * double value. Strings are parsed after trimming. Null, blank, unparseable text and any other
     * type give the default.
     */
    private static BigDecimal toDecimal(Object raw, BigDecimal defaultValue) {
        if (raw == null) return defaultValue;
        if (raw instanceof BigDecimal decimal) return decimal;
        if (raw instanceof Number number) return BigDecimal.valueOf(number.doubleValue());
        if (raw instanceof String text) {
            String value = text.trim();
            if (value.isEmpty()) return defaultValue;
            try {
                return new BigDecimal(value);
            } catch (Exception ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Negative results clamp to zero, so -5 becomes 0. Callers must pass a non-null default, since
     * the result is compared directly.
     */
    private static BigDecimal toNonNegativeDecimal(Object raw, BigDecimal defaultValue) {
        BigDecimal value = toDecimal(raw, defaultValue);
        return value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
    }

    /**
     * Returns null for zero, negative, blank or unparseable input, so "0" gives null while "2.5"
     * gives 2.5.
     */
    private static BigDecimal toPositiveDecimal(Object raw) {
        BigDecimal value = toDecimal(raw, BigDecimal.ZERO);
        return value.compareTo(BigDecimal.ZERO) > 0 ? value : null;
    }

    /**
     * Rounds to 4 decimals with HALF_UP and treats null as zero, so 33.33335 becomes 33.3334 and
     * null becomes 0.0000.
     */
    private static BigDecimal scale4(BigDecimal value) {
        BigDecimal safe = value == null ? BigDecimal.ZERO : value;
        return safe.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Converts any value to trimmed text, and blank text becomes null. Most blank checks in this
     * class therefore run on values that are already null or non-blank.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first argument that is not blank, or null when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) if (!isBlank(value)) return value;
        return null;
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
