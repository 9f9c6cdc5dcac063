/*
 * Exposes MRP planning as service calls that return maps: demand maintenance and version approval
 * or activation, planning policies per product and facility, an MRP run that turns demands into
 * MAKE and BUY plan orders plus exception messages, release of plan orders to production runs or
 * purchase orders, a long-term supply and demand simulation, and capacity load with rebalance
 * suggestions. Each public method opens its own ExecutionContext, turns authorization checks off
 * for the call, and in finally turns them back on only if it was the one that turned them off,
 * then destroys the context. Failures come back as errorResult maps with error=true rather than as
 * exceptions; the release helpers throw, and releasePlanOrder's catch converts that into such a
 * map. Demands, plan orders and exception messages are linked by demandId strings: sales demands
 * carry an "S-" prefix, and consolidated plan orders hold comma-joined IDs that splitDemandIds and
 * containsDemandId take apart.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MRP 计划运营服务（REST）。
 */
public class MrpPlanningService {

    private static final Logger logger = LoggerFactory.getLogger(MrpPlanningService.class);

    /**
     * Entities that this class only reads: product and facility for existence checks and names,
     * assets for available-to-promise stock, BOM headers for BOM selection, and sales order
     * demands as an extra demand source.
     */
    private static final String PRODUCT_ENTITY = "mantle.product.Product";
    private static final String FACILITY_ENTITY = "mantle.facility.Facility";
    private static final String ASSET_ENTITY = "mantle.product.asset.Asset";
    private static final String BOM_HEADER_ENTITY = "cyrono.api.BomHeader";
    private static final String SALES_DEMAND_ENTITY = "cyrono.api.SalesOrderDemand";

    /**
     * Entities that this class creates, updates and deletes. A plan order points to its demand
     * through demandId, and an exception message points to its demand, plan order and MRP version.
     */
    private static final String DEMAND_ENTITY = "cyrono.api.MrpDemand";
    private static final String POLICY_ENTITY = "cyrono.api.MrpPolicy";
    private static final String PLAN_ORDER_ENTITY = "cyrono.api.MrpPlanOrder";
    private static final String EXCEPTION_ENTITY = "cyrono.api.MrpExceptionMessage";

    /**
     * updateDemand accepts only these statuses, and a null status is rejected too.
     * rescheduleDemand and the version methods use their own wider rule, which excludes only
     * RELEASED and CANCELLED.
     */
    private static final Set<String> DEMAND_EDITABLE_STATUS = Set.of("NEW", "APPROVED", "ACTIVE", "PLANNED");
    /**
     * Only PLANNED plan orders can be released. releasePlanOrder sets RELEASED afterwards, so a
     * plan order can be released at most once.
     */
    private static final Set<String> PLAN_ORDER_RELEASEABLE_STATUS = Set.of("PLANNED");
    /**
     * normalizeCapacityGroupBy checks against this set and turns any other value, null included,
     * into FACILITY.
     */
    private static final Set<String> CAPACITY_GROUP_BY = Set.of("FACILITY", "WORK_CENTER_GROUP");
    /**
     * normalizeProductionMode checks against this set and turns anything else, null included, into
     * NON_BATCH.
     */
    private static final Set<String> PRODUCTION_MODE_SET = Set.of("BATCH", "NON_BATCH");

    /**
     * Each public call takes a fresh ExecutionContext from this factory and destroys it in its
     * finally block, so no context outlives one call.
     */
    private final ExecutionContextFactory ecf;
    /**
     * Used only by releaseToProductionRun. Its result map counts as failed when error is TRUE, and
     * on success it must carry workEffortId.
     */
    private final ProductionRunService productionRunService;
    /**
     * Used only by releaseToPurchaseOrder, which creates an order header and then adds one item
     * line, checking each result map for error=true.
     */
    private final ProcurementService procurementService;

    public MrpPlanningService(ExecutionContextFactory ecf, ProductionRunService productionRunService,
                              ProcurementService procurementService) {
        this.ecf = ecf;
        this.productionRunService = productionRunService;
        this.procurementService = procurementService;
    }

    // ==================== Demand ====================

    public Map<String, Object> listDemands(int pageIndex, int pageSize, Integer versionNo, String statusId, String productId) {
        // Loads every matching demand, ordered by dueDate with the latest first, builds each
        // output row (one product-name lookup per row), and then pages the list in memory. Each
        // filter is added only when its argument is non-null or non-blank.
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether checks were already off. The finally block uses that flag,
        // so a caller that had already disabled checks does not have them re-enabled underneath
        // it.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A negative page index becomes 0 and a page size of zero or less becomes 20. For
            // example, (-3, 0) returns the first 20 rows.
            int safePageIndex = Math.max(pageIndex, 0);
            int safePageSize = pageSize > 0 ? pageSize : 20;
            EntityFind finder = ec.getEntity().find(DEMAND_ENTITY).orderBy("-dueDate");
            if (versionNo != null) {
                finder.condition("versionNo", versionNo);
            }
            if (!isBlank(statusId)) {
                finder.condition("statusId", statusId);
            }
            if (!isBlank(productId)) {
                finder.condition("productId", productId);
            }
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue row : list) {
                rows.add(toDemandMap(ec, row));
            }
            // paginate slices the already-built list, so totalCount reflects every row that
            // matched the filters, not just this page.
            return paginate(rows, safePageIndex, safePageSize);
        } catch (Exception e) {
            logger.error("Error listing MRP demands", e);
            return errorResult("INTERNAL_ERROR", "Failed to list demands: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // Runs on every path, including the early error returns inside try, after the authz
            // flag has been restored.
            ec.destroy();
        }
    }

    public Map<String, Object> getDemand(String demandId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // one() returns null when there is no match, and that case becomes a
            // RESOURCE_NOT_FOUND map rather than an exception.
            EntityValue row = ec.getEntity().find(DEMAND_ENTITY).condition("demandId", demandId).one();
            if (row == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Demand not found: " + demandId);
            }
            Map<String, Object> result = toDemandMap(ec, row);
            // planOrders also finds plan orders whose demandId holds this ID inside a comma-joined
            // consolidated list, because loadPlanOrderTrace matches each part of that list.
            result.put("planOrders", loadPlanOrderTrace(ec, demandId));
            return result;
        } catch (Exception e) {
            logger.error("Error loading MRP demand detail", e);
            return errorResult("INTERNAL_ERROR", "Failed to load demand: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> createDemand(Map<String, Object> data) {
        // A null body is treated as an empty map, so every later get returns null and the defaults
        // apply.
        Map<String, Object> payload = data == null ? Map.of() : data;
        String productId = asString(payload.get("productId"));
        // Parsed before any context is opened. A null, non-numeric, zero or negative value gives
        // null, so a bad quantity is rejected without any database access. productId is still
        // checked first.
        BigDecimal demandQty = toPositiveDecimal(payload.get("demandQty"));
        if (isBlank(productId)) {
            return errorResult("VALIDATION_ERROR", "productId is required");
        }
        if (demandQty == null) {
            return errorResult("VALIDATION_ERROR", "demandQty must be positive");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue product = ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one();
            if (product == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            // The facility is optional and is checked for existence only when one is given. A
            // blank value is stored as null.
            String facilityId = asString(payload.get("facilityId"));
            if (!isBlank(facilityId)) {
                EntityValue facility = ec.getEntity().find(FACILITY_ENTITY).condition("facilityId", facilityId).one();
                if (facility == null) {
                    return errorResult("RESOURCE_NOT_FOUND", "Facility not found: " + facilityId);
                }
            }

            EntityValue row = ec.getEntity().makeValue(DEMAND_ENTITY);
            // Assigns the generated primary key, demandId, which the response reads back after
            // create.
            row.setSequencedIdPrimary();
            // Both arguments are evaluated before firstNonBlank runs, so generateDemandCode runs
            // its count query even when the caller supplies a demandCode.
            row.set("demandCode", firstNonBlank(asString(payload.get("demandCode")), generateDemandCode(ec)));
            // A missing or non-integer versionNo falls back to version 1, the same default that
            // runMrp and the simulation use.
            row.set("versionNo", parseInt(payload.get("versionNo"), 1));
            row.set("productId", productId);
            row.set("demandQty", demandQty);
            // A missing or unparsable dueDate falls back to the current time plus 7 days.
            row.set("dueDate", firstNonNullTimestamp(payload.get("dueDate"), plusDays(7)));
            row.set("facilityId", facilityId);
            // orderMode becomes MTO or MTS, variantCode is upper-cased, and productionMode becomes
            // BATCH or NON_BATCH. This lets the group keys in consolidateDemands compare the
            // values directly.
            row.set("orderMode", normalizeOrderMode(payload.get("orderMode")));
            row.set("variantCode", normalizeVariantCode(payload.get("variantCode")));
            row.set("productionMode", normalizeProductionMode(payload.get("productionMode")));
            row.set("sourceType", firstNonBlank(asString(payload.get("sourceType")), "INDEPENDENT"));
            row.set("sourceId", asString(payload.get("sourceId")));
            // The caller may set any initial status, and it is not checked against
            // DEMAND_EDITABLE_STATUS. Without one, the demand starts as NEW.
            row.set("statusId", firstNonBlank(asString(payload.get("statusId")), "NEW"));
            row.set("message", asString(payload.get("message")));
            row.set("createdDate", new Timestamp(System.currentTimeMillis()));
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            row.create();

            // Map.of builds an immutable map and throws on null values. Both IDs come from the row
            // just created.
            return Map.of(
                    "demandId", row.getNoCheckSimple("demandId"),
                    "demandCode", row.getNoCheckSimple("demandCode"),
                    "success", true
            );
        } catch (Exception e) {
            logger.error("Error creating MRP demand", e);
            return errorResult("INTERNAL_ERROR", "Failed to create demand: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> updateDemand(String demandId, Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Finds the demand row by its demandId.
            EntityValue row = ec.getEntity().find(DEMAND_ENTITY).condition("demandId", demandId).one();
            if (row == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Demand not found: " + demandId);
            }

            // asString turns a null or blank status into null, and the null check rejects it
            // before the set lookup runs.
            String currentStatus = asString(row.getNoCheckSimple("statusId"));
            if (currentStatus == null || !DEMAND_EDITABLE_STATUS.contains(currentStatus)) {
                return errorResult("FORBIDDEN", "Demand cannot be edited in status: " + currentStatus);
            }

            // Only keys that are present are changed. demandQty and dueDate reject unparsable
            // values with VALIDATION_ERROR, and nothing has been written at that point because
            // update() comes last.
            if (payload.containsKey("demandQty")) {
                BigDecimal qty = toPositiveDecimal(payload.get("demandQty"));
                if (qty == null) {
                    return errorResult("VALIDATION_ERROR", "demandQty must be positive");
                }
                row.set("demandQty", qty);
            }
            if (payload.containsKey("dueDate")) {
                Timestamp dueDate = toTimestamp(payload.get("dueDate"));
                if (dueDate == null) {
                    return errorResult("VALIDATION_ERROR", "dueDate format is invalid");
                }
                row.set("dueDate", dueDate);
            }
            // A key that is present but null clears the column, since asString(null) is null. The
            // same holds for statusId and message below.
            if (payload.containsKey("facilityId")) {
                row.set("facilityId", asString(payload.get("facilityId")));
            }
            // The new status is written as given, with no check against any set. This is the only
            // method here that can set an arbitrary status such as CANCELLED.
            if (payload.containsKey("statusId")) {
                row.set("statusId", asString(payload.get("statusId")));
            }
            // A present key with a null or unknown value normalizes to MTS rather than clearing
            // the column.
            if (payload.containsKey("orderMode")) {
                row.set("orderMode", normalizeOrderMode(payload.get("orderMode")));
            }
            if (payload.containsKey("variantCode")) {
                row.set("variantCode", normalizeVariantCode(payload.get("variantCode")));
            }
            if (payload.containsKey("productionMode")) {
                row.set("productionMode", normalizeProductionMode(payload.get("productionMode")));
            }
            if (payload.containsKey("message")) {
                row.set("message", asString(payload.get("message")));
            }
            // A present but unparsable versionNo resets the row to version 1.
            if (payload.containsKey("versionNo")) {
                row.set("versionNo", parseInt(payload.get("versionNo"), 1));
            }
            // updatedDate is refreshed on every successful update, even when the payload had no
            // recognized keys.
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            row.update();

            return Map.of("success", true, "demandId", demandId);
        } catch (Exception e) {
            logger.error("Error updating MRP demand {}", demandId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update demand: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> rescheduleDemand(String demandId, Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue row = ec.getEntity().find(DEMAND_ENTITY).condition("demandId", demandId).one();
            if (row == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Demand not found: " + demandId);
            }

            // A missing status counts as NEW. Every status except RELEASED and CANCELLED can be
            // rescheduled, which is wider than the edit rule.
            String currentStatus = firstNonBlank(asString(row.getNoCheckSimple("statusId")), "NEW");
            if ("RELEASED".equals(currentStatus) || "CANCELLED".equals(currentStatus)) {
                return errorResult("FORBIDDEN", "Demand cannot be rescheduled in status: " + currentStatus);
            }

            if (payload.containsKey("demandQty")) {
                BigDecimal qty = toPositiveDecimal(payload.get("demandQty"));
                if (qty == null) {
                    return errorResult("VALIDATION_ERROR", "demandQty must be positive");
                }
                row.set("demandQty", qty);
            }
            if (payload.containsKey("dueDate")) {
                Timestamp dueDate = toTimestamp(payload.get("dueDate"));
                if (dueDate == null) {
                    return errorResult("VALIDATION_ERROR", "dueDate format is invalid");
                }
                row.set("dueDate", dueDate);
            }
            // The demand is always set back to APPROVED, whatever its previous status.
            // loadPlanningDemands accepts APPROVED, so the next MRP run plans it again.
            row.set("statusId", "APPROVED");
            row.set("message", firstNonBlank(asString(payload.get("message")), "Demand rescheduled"));
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            // The demand row is saved before the plan orders are deleted.
            row.update();

            int removedPlanOrderCount = 0;
            // Finds plan orders whose demandId equals this ID exactly. RELEASED plan orders are
            // kept because they already point to an execution document. The others are deleted so
            // that the next run creates them again with the new quantity and date.
            EntityList planOrders = ec.getEntity().find(PLAN_ORDER_ENTITY).condition("demandId", demandId).list();
            for (EntityValue planOrder : planOrders) {
                String status = firstNonBlank(asString(planOrder.getNoCheckSimple("statusId")), "PLANNED");
                if ("RELEASED".equals(status)) {
                    continue;
                }
                planOrder.delete();
                removedPlanOrderCount++;
            }

            // removedPlanOrderCount tells the caller how many plan orders were deleted. A result
            // of 0 with success=true means nothing was unplanned.
            return Map.of(
                    "success", true,
                    "demandId", demandId,
                    "statusId", "APPROVED",
                    "removedPlanOrderCount", removedPlanOrderCount
            );
        } catch (Exception e) {
            logger.error("Error rescheduling MRP demand {}", demandId, e);
            return errorResult("INTERNAL_ERROR", "Failed to reschedule demand: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    /**
     * Moves every demand of the version to APPROVED except RELEASED and CANCELLED ones, so ACTIVE
     * and PLANNED rows also go back to APPROVED. A version with no rows returns success with
     * approvedCount 0.
     */
    public Map<String, Object> approveDemandVersion(int versionNo) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityList rows = ec.getEntity().find(DEMAND_ENTITY).condition("versionNo", versionNo).list();
            int approvedCount = 0;
            for (EntityValue row : rows) {
                String status = firstNonBlank(asString(row.getNoCheckSimple("statusId")), "NEW");
                if ("RELEASED".equals(status) || "CANCELLED".equals(status)) {
                    continue;
                }
                row.set("statusId", "APPROVED");
                row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
                row.update();
                approvedCount++;
            }
            return Map.of("success", true, "versionNo", versionNo, "approvedCount", approvedCount);
        } catch (Exception e) {
            logger.error("Error approving MRP version {}", versionNo, e);
            return errorResult("INTERNAL_ERROR", "Failed to approve demand version: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> activateDemandVersion(int versionNo) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int deactivatedCount = 0;
            // First pass: every ACTIVE demand outside the target version goes back to APPROVED, so
            // afterwards at most one version holds ACTIVE rows.
            EntityList activeRows = ec.getEntity().find(DEMAND_ENTITY).condition("statusId", "ACTIVE").list();
            for (EntityValue row : activeRows) {
                // A row with no versionNo or an unparsable one gets -1. Version numbers come from
                // parseInt, so -1 never equals the target and such rows are always demoted.
                int rowVersion = parseInt(row.getNoCheckSimple("versionNo"), -1);
                if (rowVersion == versionNo) {
                    continue;
                }
                row.set("statusId", "APPROVED");
                row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
                row.update();
                deactivatedCount++;
            }

            int activatedCount = 0;
            // Second pass: the target version's rows become ACTIVE, except RELEASED and CANCELLED
            // ones. For example, if version 2 has 3 ACTIVE rows and version 3 has 4 rows, one of
            // them CANCELLED, activating 3 gives deactivatedCount 3 and activatedCount 3.
            EntityList targetRows = ec.getEntity().find(DEMAND_ENTITY).condition("versionNo", versionNo).list();
            for (EntityValue row : targetRows) {
                String status = firstNonBlank(asString(row.getNoCheckSimple("statusId")), "NEW");
                if ("RELEASED".equals(status) || "CANCELLED".equals(status)) {
                    continue;
                }
                row.set("statusId", "ACTIVE");
                row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
                row.update();
                activatedCount++;
            }

            return Map.of(
                    "success", true,
                    "versionNo", versionNo,
                    "activatedCount", activatedCount,
                    "deactivatedCount", deactivatedCount
            );
        } catch (Exception e) {
            logger.error("Error activating MRP version {}", versionNo, e);
            return errorResult("INTERNAL_ERROR", "Failed to activate demand version: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // ==================== Policy ====================

    public Map<String, Object> listPolicies(String productId, String facilityId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Returns every matching policy, with the most recently updated first. There is no
            // paging, so totalCount always equals the number of returned rows.
            EntityFind finder = ec.getEntity().find(POLICY_ENTITY).orderBy("-updatedDate");
            if (!isBlank(productId)) {
                finder.condition("productId", productId);
            }
            if (!isBlank(facilityId)) {
                finder.condition("facilityId", facilityId);
            }
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue row : list) {
                rows.add(toPolicyMap(row));
            }
            return Map.of("data", rows, "totalCount", rows.size());
        } catch (Exception e) {
            logger.error("Error listing MRP policies", e);
            return errorResult("INTERNAL_ERROR", "Failed to list policies: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> upsertPolicy(Map<String, Object> data) {
        // A null body is treated as empty, so only productId is required and every other field
        // takes its default.
        Map<String, Object> payload = data == null ? Map.of() : data;
        String productId = asString(payload.get("productId"));
        if (isBlank(productId)) {
            return errorResult("VALIDATION_ERROR", "productId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue product = ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one();
            if (product == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
            }

            String facilityId = asString(payload.get("facilityId"));
            // findPolicyEntity falls back to the product-wide policy, whose facilityId is null. If
            // facility F is given and only a product-wide row exists, that row is updated and no F
            // row is created.
            EntityValue row = findPolicyEntity(ec, productId, facilityId);
            boolean creating = row == null;
            if (creating) {
                row = ec.getEntity().makeValue(POLICY_ENTITY);
                row.setSequencedIdPrimary();
                row.set("productId", productId);
                // productId and facilityId are set only when a row is created, so an update never
                // changes which product or facility the policy belongs to.
                row.set("facilityId", facilityId);
            }

            // Every field is rewritten on each call, and omitted fields get their defaults instead
            // of keeping stored values. For example, a body with only productId resets lotSize to
            // 1 and leadTimeDays to 2. Unknown strategy text becomes "10".
            String planningStrategy = normalizePlanningStrategy(payload.get("planningStrategy"));
            row.set("planningStrategy", planningStrategy);
            // Without an explicit MAKE or BUY, the supply type comes from the strategy: "50" and
            // "40" map to MTO and then MAKE, and everything else maps to BUY.
            row.set("supplyType", normalizeSupplyType(payload.get("supplyType"), planningStrategyToOrderMode(planningStrategy)));
            // Clamped to the range 0 to 1 and kept null when absent. runMrp splits between make
            // and buy only for values strictly between 0 and 1.
            row.set("makeRatio", normalizeMakeRatio(payload.get("makeRatio")));
            row.set("lotSize", toPositiveDecimalOrDefault(payload.get("lotSize"), BigDecimal.ONE));
            row.set("safetyStock", toNonNegative(payload.get("safetyStock"), BigDecimal.ZERO));
            // A missing value defaults to 2 days. A negative value is stored as given, and
            // createPlanOrder treats it as 0 when it works out releaseDate.
            row.set("leadTimeDays", parseInt(payload.get("leadTimeDays"), 2));
            row.set("scrapRate", toNonNegative(payload.get("scrapRate"), BigDecimal.ZERO));
            row.set("variantCode", normalizeVariantCode(payload.get("variantCode")));
            row.set("workCenterGroupId", asString(payload.get("workCenterGroupId")));
            // At least 1, so capacity = dailyCapacityQty × equipmentCount can never be zeroed by
            // this field.
            row.set("equipmentCount", Math.max(1, parseInt(payload.get("equipmentCount"), 1)));
            row.set("actualWorkHours", toPositiveDecimalOrDefault(payload.get("actualWorkHours"), BigDecimal.valueOf(8)));
            row.set("stdWorkHours", toPositiveDecimalOrDefault(payload.get("stdWorkHours"), BigDecimal.valueOf(8)));
            row.set("productionMode", normalizeProductionMode(payload.get("productionMode")));
            row.set("batchSize", toPositiveDecimalOrDefault(payload.get("batchSize"), BigDecimal.ONE));
            row.set("substituteProductId", asString(payload.get("substituteProductId")));
            row.set("preferredSupplierId", asString(payload.get("preferredSupplierId")));
            // A missing or non-positive value defaults to 100. queryCapacity and the simulation's
            // supply base read this field.
            row.set("dailyCapacityQty", toPositiveDecimalOrDefault(payload.get("dailyCapacityQty"), BigDecimal.valueOf(100)));
            row.set("statusId", firstNonBlank(asString(payload.get("statusId")), "ACTIVE"));
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));

            if (creating) {
                row.create();
            } else {
                row.update();
            }

            return Map.of("success", true, "policyId", row.getNoCheckSimple("policyId"));
        } catch (Exception e) {
            logger.error("Error upserting MRP policy", e);
            return errorResult("INTERNAL_ERROR", "Failed to save policy: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // ==================== MRP Core ====================

    public Map<String, Object> runMrp(Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        // Defaults: version 1, clear old outputs, include sales demands, and no consolidation. A
        // consolidationBatchSize of 0 or less means each consolidation group is merged into a
        // single row.
        int versionNo = parseInt(payload.get("versionNo"), 1);
        boolean clearExisting = toBoolean(payload.get("clearExisting"), true);
        boolean includeSalesDemand = toBoolean(payload.get("includeSalesDemand"), true);
        boolean consolidateDemand = toBoolean(payload.get("consolidateDemand"), false);
        String consolidationPeriod = normalizeConsolidationPeriod(payload.get("consolidationPeriod"));
        int consolidationBatchSize = parseInt(payload.get("consolidationBatchSize"), 0);

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Deletes the version's unreleased plan orders and all of its exception messages
            // before planning, so a rerun does not stack duplicates on top of the previous output.
            if (clearExisting) {
                clearVersionOutputs(ec, versionNo);
            }

            // Independent demands come first, ordered by due date, and sales demands follow with
            // the newest created first. With consolidation on, the merged list is re-sorted by
            // earliest due date. This order decides which demand gets the inventory first.
            List<Map<String, Object>> demands = loadPlanningDemands(ec, versionNo, includeSalesDemand, consolidateDemand, consolidationPeriod, consolidationBatchSize);

            int plannedCount = 0;
            int skippedCount = 0;
            int exceptionCount = 0;
            List<String> planOrderIds = new ArrayList<>();
            // Stock still unallocated in this run, per product. The first demand for a product
            // reads asset ATP, and later demands for that product only see what earlier demands
            // left. Nothing is written back to inventory.
            Map<String, BigDecimal> remainingInventory = new HashMap<>();

            for (Map<String, Object> demand : demands) {
                String demandId = asString(demand.get("demandId"));
                String productId = asString(demand.get("productId"));
                String facilityId = asString(demand.get("facilityId"));
                String orderMode = normalizeOrderMode(demand.get("orderMode"));
                BigDecimal demandQty = toPositiveDecimal(demand.get("demandQty"));
                Timestamp dueDate = firstNonNullTimestamp(demand.get("dueDate"), plusDays(7));

                // A demand without a product or a positive quantity gets an ERROR message and no
                // plan order, and its status is left unchanged.
                if (isBlank(productId) || demandQty == null) {
                    exceptionCount += appendException(ec, versionNo, "ERROR", "INVALID_DEMAND", "Demand row is invalid and skipped", productId, demandId, null, null);
                    skippedCount++;
                    continue;
                }

                // Missing policies are not fatal. resolvePolicy returns defaults (lot 1, no safety
                // stock, lead time 2), and the run records a WARN and keeps planning.
                PolicyBundle policy = resolvePolicy(ec, productId, facilityId, orderMode);
                if (policy.source == PolicySource.NONE) {
                    exceptionCount += appendException(ec, versionNo, "WARN", "NO_POLICY", "No MRP policy found, using fallback defaults", productId, demandId, null, null);
                }

                BigDecimal scrapRate = policy.scrapRate.max(BigDecimal.ZERO);
                // Scrap inflates the requirement. For example, demandQty 100 with scrapRate 0.05
                // gives grossQty 105.0000.
                BigDecimal grossQty = demandQty.multiply(BigDecimal.ONE.add(scrapRate)).setScale(4, RoundingMode.HALF_UP);
                BigDecimal availableQty = remainingInventory.computeIfAbsent(productId, id -> queryInventoryAvailable(ec, id));
                BigDecimal safetyStock = policy.safetyStock.max(BigDecimal.ZERO);
                // Safety stock is added to every demand of the product, while only grossQty is
                // taken out of the remaining stock. For example, gross 105, safety 10 and
                // available 40 give netQty 75, and the remaining stock drops to max(40 − 105, 0) =
                // 0.
                BigDecimal netQty = grossQty.add(safetyStock).subtract(availableQty);
                remainingInventory.put(productId, availableQty.subtract(grossQty).max(BigDecimal.ZERO));

                // Fully covered: for example, gross 30, safety 0 and available 50 give net −20.
                // The demand gets an INFO message, is marked planned, counts as skipped, and
                // leaves 20 in stock for the next demand.
                if (netQty.compareTo(BigDecimal.ZERO) <= 0) {
                    exceptionCount += appendException(ec, versionNo, "INFO", "COVERED_BY_INVENTORY", "Demand already covered by available inventory", productId, demandId, null, null);
                    markDemandPlanned(ec, demandId, demand.get("sourceType"));
                    skippedCount++;
                    continue;
                }

                // Rounds up to whole lots. For example, net 75 with lotSize 20 gives ceil(3.75) =
                // 4 lots, so plannedQty is 80.0000.
                BigDecimal plannedQty = alignLot(netQty, policy.lotSize);
                // The policy's supplier takes precedence. The demand map's preferredSupplierId is
                // used only when the policy has none.
                String preferredSupplierPartyId = firstNonBlank(policy.preferredSupplierId, asString(demand.get("preferredSupplierId")));
                // A variant on the demand overrides the policy's variant, and the chosen variant
                // drives BOM selection in resolveVariantBomId.
                String demandVariantCode = firstNonBlank(normalizeVariantCode(demand.get("variantCode")), policy.variantCode);
                String productionMode = firstNonBlank(normalizeProductionMode(demand.get("productionMode")), policy.productionMode);
                BigDecimal batchSize = policy.batchSize;

                // Only adds a WARN message naming the substitute and its stock. Quantities and
                // plan orders are not changed by the substitute.
                if (availableQty.compareTo(netQty) < 0 && !isBlank(policy.substituteProductId)) {
                    BigDecimal substituteAvailable = queryInventoryAvailable(ec, policy.substituteProductId);
                    if (substituteAvailable.compareTo(BigDecimal.ZERO) > 0) {
                        exceptionCount += appendException(ec, versionNo, "WARN", "SUBSTITUTE_AVAILABLE",
                                "Substitute product has available inventory: " + policy.substituteProductId, productId, demandId, null, policy.substituteProductId);
                    }
                }

                BigDecimal makeRatio = policy.makeRatio;
                // Split mode applies only for a ratio strictly between 0 and 1. Ratios of exactly
                // 0 or 1 after clamping, or a missing ratio, use the single supply type below.
                boolean ratioMode = makeRatio != null && makeRatio.compareTo(BigDecimal.ZERO) > 0 && makeRatio.compareTo(BigDecimal.ONE) < 0;
                boolean createdAny = false;

                String defaultNote = firstNonBlank("Generated by MRP version " + versionNo + ", source=" + firstNonBlank(asString(demand.get("sourceType")), "INDEPENDENT"), asString(demand.get("message")));
                if (ratioMode) {
                    // For example, plannedQty 80 with makeRatio 0.25 gives makeQty 20.0000 and
                    // buyQty 60.0000. The buy share is the remainder, so the two shares always add
                    // up to plannedQty.
                    BigDecimal makeQty = plannedQty.multiply(makeRatio).setScale(4, RoundingMode.HALF_UP);
                    BigDecimal buyQty = plannedQty.subtract(makeQty).setScale(4, RoundingMode.HALF_UP);

                    // Each share succeeds or fails on its own. A missing BOM drops only the make
                    // share, and a buy plan order can still be created below.
                    if (makeQty.compareTo(BigDecimal.ZERO) > 0) {
                        String makeBomId = resolveVariantBomId(ec, productId, demandVariantCode, policy.bomId);
                        if (isBlank(makeBomId)) {
                            exceptionCount += appendException(ec, versionNo, "ERROR", "NO_BOM", "No BOM found for make share in make-buy ratio", productId, demandId, null, demandVariantCode);
                        } else {
                            // Both shares record the whole demand's netQty, not their own share,
                            // together with the same due date and lead time.
                            String planOrderId = createPlanOrder(ec, demandId, versionNo, productId, "MAKE", orderMode, makeQty, netQty, dueDate,
                                    policy.leadTimeDays, facilityId, makeBomId, null, demandVariantCode, policy.workCenterGroupId, productionMode, batchSize,
                                    defaultNote + ", makeRatio=" + makeRatio);
                            planOrderIds.add(planOrderId);
                            plannedCount++;
                            createdAny = true;
                        }
                    }

                    if (buyQty.compareTo(BigDecimal.ZERO) > 0) {
                        if (isBlank(preferredSupplierPartyId)) {
                            exceptionCount += appendException(ec, versionNo, "ERROR", "NO_SUPPLIER", "No preferred supplier configured for buy share in make-buy ratio", productId, demandId, null, null);
                        } else {
                            String planOrderId = createPlanOrder(ec, demandId, versionNo, productId, "BUY", orderMode, buyQty, netQty, dueDate,
                                    policy.leadTimeDays, facilityId, null, preferredSupplierPartyId, demandVariantCode, policy.workCenterGroupId, productionMode, batchSize,
                                    defaultNote + ", makeRatio=" + makeRatio);
                            planOrderIds.add(planOrderId);
                            plannedCount++;
                            createdAny = true;
                        }
                    }
                } else {
                    // The policy's supplyType was already normalized in resolvePolicy. The
                    // demand's order mode is only consulted again if that value is somehow neither
                    // MAKE nor BUY.
                    String supplyType = normalizeSupplyType(policy.supplyType, orderMode);
                    String bomId = "MAKE".equals(supplyType) ? resolveVariantBomId(ec, productId, demandVariantCode, policy.bomId) : null;
                    String supplierPartyId = "BUY".equals(supplyType) ? preferredSupplierPartyId : null;

                    // With no BOM or no supplier, the demand is skipped without a plan order and
                    // is not marked PLANNED, so it is picked up again on the next run.
                    if ("MAKE".equals(supplyType) && isBlank(bomId)) {
                        exceptionCount += appendException(ec, versionNo, "ERROR", "NO_BOM", "No BOM found for make plan order", productId, demandId, null, demandVariantCode);
                        skippedCount++;
                        continue;
                    }
                    if ("BUY".equals(supplyType) && isBlank(supplierPartyId)) {
                        exceptionCount += appendException(ec, versionNo, "ERROR", "NO_SUPPLIER", "No preferred supplier configured for buy plan order", productId, demandId, null, null);
                        skippedCount++;
                        continue;
                    }

                    String planOrderId = createPlanOrder(ec, demandId, versionNo, productId, supplyType, orderMode, plannedQty, netQty, dueDate,
                            policy.leadTimeDays, facilityId, bomId, supplierPartyId, demandVariantCode, policy.workCenterGroupId, productionMode, batchSize, defaultNote);
                    planOrderIds.add(planOrderId);
                    plannedCount++;
                    createdAny = true;
                }

                // A demand becomes PLANNED once at least one plan order exists for it. In split
                // mode, if both shares failed, it counts as skipped.
                if (createdAny) {
                    markDemandPlanned(ec, demandId, demand.get("sourceType"));
                } else {
                    skippedCount++;
                }
            }

            // plannedCount counts plan orders, not demands, so a split demand adds 2.
            // sourceDemandCount counts demands after consolidation, and LinkedHashMap keeps the
            // response keys in insertion order.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("versionNo", versionNo);
            result.put("plannedCount", plannedCount);
            result.put("skippedCount", skippedCount);
            result.put("exceptionCount", exceptionCount);
            result.put("planOrderIds", planOrderIds);
            result.put("consolidateDemand", consolidateDemand);
            result.put("consolidationPeriod", consolidationPeriod);
            result.put("consolidationBatchSize", consolidationBatchSize);
            result.put("sourceDemandCount", demands.size());
            return result;
        } catch (Exception e) {
            logger.error("Error running MRP", e);
            return errorResult("INTERNAL_ERROR", "Failed to run MRP: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> listPlanOrders(int pageIndex, int pageSize, Integer versionNo, String statusId, String supplyType) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safePageIndex = Math.max(pageIndex, 0);
            int safePageSize = pageSize > 0 ? pageSize : 20;
            // The supplyType filter is upper-cased to match the stored MAKE or BUY, while statusId
            // is matched exactly as given.
            EntityFind finder = ec.getEntity().find(PLAN_ORDER_ENTITY).orderBy("-createdDate");
            if (versionNo != null) {
                finder.condition("versionNo", versionNo);
            }
            if (!isBlank(statusId)) {
                finder.condition("statusId", statusId);
            }
            if (!isBlank(supplyType)) {
                finder.condition("supplyType", supplyType.toUpperCase());
            }
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue row : list) {
                rows.add(toPlanOrderMap(ec, row));
            }
            return paginate(rows, safePageIndex, safePageSize);
        } catch (Exception e) {
            logger.error("Error listing MRP plan orders", e);
            return errorResult("INTERNAL_ERROR", "Failed to list plan orders: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> releasePlanOrder(String planOrderId, Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Finds the plan order to release by its planOrderId.
            EntityValue row = ec.getEntity().find(PLAN_ORDER_ENTITY).condition("planOrderId", planOrderId).one();
            if (row == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Plan order not found: " + planOrderId);
            }

            String currentStatus = asString(row.getNoCheckSimple("statusId"));
            if (!PLAN_ORDER_RELEASEABLE_STATUS.contains(currentStatus)) {
                return errorResult("FORBIDDEN", "Plan order cannot be released in status: " + currentStatus);
            }

            // Uses the stored supplyType when it is MAKE or BUY, and otherwise falls back to the
            // row's orderMode (MTO gives MAKE).
            String supplyType = normalizeSupplyType(row.getNoCheckSimple("supplyType"), asString(row.getNoCheckSimple("orderMode")));
            // By default MAKE releases to a production run and BUY to a purchase order. The caller
            // can override this with targetType in any letter case; other values are rejected
            // below.
            String targetType = firstNonBlank(asString(payload.get("targetType")), "MAKE".equals(supplyType) ? "PRODUCTION_RUN" : "PURCHASE_ORDER").toUpperCase();

            String executionId;
            if ("PRODUCTION_RUN".equals(targetType)) {
                // Both helpers throw on failure. The catch below returns INTERNAL_ERROR and the
                // plan order keeps its PLANNED status, because the status change comes only after
                // this point.
                executionId = releaseToProductionRun(ec, row, payload);
            } else if ("PURCHASE_ORDER".equals(targetType)) {
                executionId = releaseToPurchaseOrder(row, payload);
            } else {
                return errorResult("VALIDATION_ERROR", "Unsupported targetType: " + targetType);
            }

            // A blank ID from an otherwise successful helper is also a failure, because the plan
            // order must record what it was released to.
            if (isBlank(executionId)) {
                return errorResult("INTERNAL_ERROR", "Release failed without executionId");
            }

            // executionType and executionId link the plan order to the created document.
            // loadPlanOrderTrace and the traceability view read them back.
            row.set("statusId", "RELEASED");
            row.set("executionType", targetType);
            row.set("executionId", executionId);
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            row.update();

            String demandId = asString(row.getNoCheckSimple("demandId"));
            // Every independent demand listed in the plan order's demandId is marked RELEASED.
            // "S-" sales IDs are skipped, and the sales demand itself is not updated.
            markDemandReleased(ec, demandId);
            // Records an INFO PLAN_RELEASED message under the plan order's version. Its return
            // count is ignored, and a failure to write it is only logged by appendException.
            appendException(ec, parseInt(row.getNoCheckSimple("versionNo"), 1), "INFO", "PLAN_RELEASED",
                    "Plan order released to " + targetType + ": " + executionId,
                    asString(row.getNoCheckSimple("productId")), demandId, planOrderId, executionId);

            return Map.of("success", true, "planOrderId", planOrderId, "executionType", targetType, "executionId", executionId, "statusId", "RELEASED");
        } catch (Exception e) {
            logger.error("Error releasing MRP plan order {}", planOrderId, e);
            return errorResult("INTERNAL_ERROR", "Failed to release plan order: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> listExceptions(int pageIndex, int pageSize, Integer versionNo, String severity, String statusId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safePageIndex = Math.max(pageIndex, 0);
            int safePageSize = pageSize > 0 ? pageSize : 20;
            // Severity and status filters are upper-cased to match the stored values, such as
            // ERROR or OPEN.
            EntityFind finder = ec.getEntity().find(EXCEPTION_ENTITY).orderBy("-createdDate");
            if (versionNo != null) {
                finder.condition("versionNo", versionNo);
            }
            if (!isBlank(severity)) {
                finder.condition("severity", severity.toUpperCase());
            }
            if (!isBlank(statusId)) {
                finder.condition("statusId", statusId.toUpperCase());
            }
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue row : list) {
                rows.add(toExceptionMap(ec, row));
            }
            return paginate(rows, safePageIndex, safePageSize);
        } catch (Exception e) {
            logger.error("Error listing MRP exceptions", e);
            return errorResult("INTERNAL_ERROR", "Failed to list exceptions: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> processException(String exceptionId, Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        // Checked before any context is opened, so a blank ID never reaches the database.
        if (isBlank(exceptionId)) {
            return errorResult("VALIDATION_ERROR", "exceptionId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue row = ec.getEntity().find(EXCEPTION_ENTITY).condition("exceptionId", exceptionId).one();
            if (row == null) {
                return errorResult("RESOURCE_NOT_FOUND", "Exception not found: " + exceptionId);
            }

            // Without an action, the default is ACKNOWLEDGE, which normalizeExceptionStatus maps
            // to IN_PROGRESS. Unknown actions return null and are rejected before anything is
            // written.
            String action = firstNonBlank(asString(payload.get("action")), "ACKNOWLEDGE").toUpperCase();
            String targetStatus = normalizeExceptionStatus(action);
            if (targetStatus == null) {
                return errorResult("VALIDATION_ERROR", "Unsupported action: " + action);
            }

            row.set("statusId", targetStatus);
            // referenceId changes only when the key is present. A present null clears it.
            if (payload.containsKey("referenceId")) {
                row.set("referenceId", asString(payload.get("referenceId")));
            }
            row.update();

            String messageType = asString(row.getNoCheckSimple("messageType"));
            // The recommendation is worked out again from the stored messageType and severity
            // instead of being read from a column.
            return Map.of("success", true, "exceptionId", exceptionId, "statusId", targetStatus,
                    "recommendedAction", buildExceptionRecommendation(messageType, asString(row.getNoCheckSimple("severity"))));
        } catch (Exception e) {
            logger.error("Error processing MRP exception {}", exceptionId, e);
            return errorResult("INTERNAL_ERROR", "Failed to process exception: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> runLongTermSimulation(Map<String, Object> data) {
        Map<String, Object> payload = data == null ? Map.of() : data;
        int versionNo = parseInt(payload.get("versionNo"), 1);
        // Clamped to between 1 and 36 periods, with 12 by default. For example, 48 becomes 36 and
        // 0 becomes 1.
        int horizon = Math.max(1, Math.min(36, parseInt(payload.get("horizonPeriods"), 12)));
        String periodUnit = normalizeSimulationPeriodUnit(payload.get("periodUnit"));
        String modelType = normalizeSimulationModel(payload.get("modelType"));
        // Negative rates fall back to their defaults. An unparsable rate becomes 0 through
        // toBigDecimal, not the default.
        BigDecimal demandGrowthRate = toNonNegative(payload.get("demandGrowthRate"), BigDecimal.valueOf(0.03));
        BigDecimal supplyGrowthRate = toNonNegative(payload.get("supplyGrowthRate"), BigDecimal.valueOf(0.02));
        BigDecimal seasonalityFactor = toNonNegative(payload.get("seasonalityFactor"), BigDecimal.valueOf(0.15));
        // stressFactor must be positive, and otherwise becomes 1.25. It applies only when the
        // model type is STRESS.
        BigDecimal stressFactor = toPositiveDecimalOrDefault(payload.get("stressFactor"), BigDecimal.valueOf(1.25));
        Timestamp startDate = firstNonNullTimestamp(payload.get("startDate"), plusDays(0));

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // An explicit positive baseDemandQty wins. Otherwise the base is the sum of the
            // version's non-cancelled demand quantities, with non-positive quantities counted as
            // 0.
            BigDecimal baseDemandQty = toPositiveDecimal(payload.get("baseDemandQty"));
            if (baseDemandQty == null) {
                baseDemandQty = BigDecimal.ZERO;
                EntityList demandList = ec.getEntity().find(DEMAND_ENTITY).condition("versionNo", versionNo).list();
                for (EntityValue demand : demandList) {
                    String status = firstNonBlank(asString(demand.getNoCheckSimple("statusId")), "NEW");
                    if ("CANCELLED".equals(status)) {
                        continue;
                    }
                    baseDemandQty = baseDemandQty.add(toPositiveDecimalOrDefault(demand.getNoCheckSimple("demandQty"), BigDecimal.ZERO));
                }
            }
            // With no usable demand the base becomes 100, so the table always has non-zero demand.
            if (baseDemandQty.compareTo(BigDecimal.ZERO) <= 0) {
                baseDemandQty = BigDecimal.valueOf(100);
            }

            // Without an explicit base, supply is the sum of dailyCapacityQty over every policy,
            // with no product, facility or version filter. If that sum is zero, the base becomes
            // 95.
            BigDecimal baseSupplyQty = toPositiveDecimal(payload.get("baseSupplyQty"));
            if (baseSupplyQty == null) {
                baseSupplyQty = BigDecimal.ZERO;
                EntityList policies = ec.getEntity().find(POLICY_ENTITY).list();
                for (EntityValue policy : policies) {
                    baseSupplyQty = baseSupplyQty.add(toPositiveDecimalOrDefault(policy.getNoCheckSimple("dailyCapacityQty"), BigDecimal.ZERO));
                }
            }
            if (baseSupplyQty.compareTo(BigDecimal.ZERO) <= 0) {
                baseSupplyQty = BigDecimal.valueOf(95);
            }

            List<Map<String, Object>> rows = new ArrayList<>();
            BigDecimal totalDemandQty = BigDecimal.ZERO;
            BigDecimal totalSupplyQty = BigDecimal.ZERO;
            BigDecimal totalShortageQty = BigDecimal.ZERO;
            BigDecimal maxShortageQty = BigDecimal.ZERO;

            // Example for LINEAR: base demand 100 at growth 0.03, period offset 2, gives 106.0900.
            // Supply 95 at growth 0.02 gives 98.8380, so shortageQty is 7.2520, surplusQty is 0,
            // and netGapQty is −7.2520.
            for (int i = 0; i < horizon; i++) {
                BigDecimal periodDemandQty = applySimulationModel(baseDemandQty, demandGrowthRate, seasonalityFactor, stressFactor, modelType, i);
                BigDecimal periodSupplyQty = applyGrowth(baseSupplyQty, supplyGrowthRate, i);
                // netGapQty is supply minus demand with its sign. Shortage and surplus are its
                // negative and positive parts, so at least one of them is zero.
                BigDecimal netGapQty = periodSupplyQty.subtract(periodDemandQty).setScale(4, RoundingMode.HALF_UP);
                BigDecimal shortageQty = periodDemandQty.subtract(periodSupplyQty).max(BigDecimal.ZERO).setScale(4, RoundingMode.HALF_UP);
                BigDecimal surplusQty = periodSupplyQty.subtract(periodDemandQty).max(BigDecimal.ZERO).setScale(4, RoundingMode.HALF_UP);

                totalDemandQty = totalDemandQty.add(periodDemandQty);
                totalSupplyQty = totalSupplyQty.add(periodSupplyQty);
                totalShortageQty = totalShortageQty.add(shortageQty);
                if (shortageQty.compareTo(maxShortageQty) > 0) {
                    maxShortageQty = shortageQty;
                }

                // A period's end is the next period's start, so the periods tile the horizon
                // without gaps.
                Timestamp periodStart = shiftSimulationPeriod(startDate, periodUnit, i);
                Timestamp periodEnd = shiftSimulationPeriod(startDate, periodUnit, i + 1);

                Map<String, Object> row = new LinkedHashMap<>();
                row.put("periodNo", i + 1);
                row.put("periodUnit", periodUnit);
                row.put("periodStartDate", periodStart);
                row.put("periodEndDate", periodEnd);
                row.put("demandQty", periodDemandQty);
                row.put("supplyQty", periodSupplyQty);
                row.put("netGapQty", netGapQty);
                row.put("shortageQty", shortageQty);
                row.put("surplusQty", surplusQty);
                row.put("recommendedAction", suggestSimulationAction(shortageQty, surplusQty));
                rows.add(row);
            }

            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("versionNo", versionNo);
            summary.put("modelType", modelType);
            summary.put("periodUnit", periodUnit);
            summary.put("horizonPeriods", horizon);
            // The totals add up period values that were already rounded to 4 decimals, and are
            // then rounded once more for the output.
            summary.put("totalDemandQty", totalDemandQty.setScale(4, RoundingMode.HALF_UP));
            summary.put("totalSupplyQty", totalSupplyQty.setScale(4, RoundingMode.HALF_UP));
            summary.put("totalShortageQty", totalShortageQty.setScale(4, RoundingMode.HALF_UP));
            summary.put("maxShortageQty", maxShortageQty.setScale(4, RoundingMode.HALF_UP));
            summary.put("baseDemandQty", baseDemandQty.setScale(4, RoundingMode.HALF_UP));
            summary.put("baseSupplyQty", baseSupplyQty.setScale(4, RoundingMode.HALF_UP));
            return Map.of("data", rows, "totalCount", rows.size(), "summary", summary);
        } catch (Exception e) {
            logger.error("Error running long-term simulation", e);
            return errorResult("INTERNAL_ERROR", "Failed to run long-term simulation: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> getCapacityLoad(String facilityId, Timestamp fromDate, Timestamp toDate) {
        // Shortcut with FACILITY grouping and the hours adjustment turned on.
        return getCapacityLoad(facilityId, fromDate, toDate, "FACILITY", true);
    }

    public Map<String, Object> getCapacityLoad(String facilityId, Timestamp fromDate, Timestamp toDate,
                                               String groupByRaw, boolean includeActualHours) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The window defaults to now through now plus 30 days. Both ends are inclusive,
            // because only dates strictly before or after the window are excluded.
            Timestamp from = fromDate != null ? fromDate : plusDays(0);
            Timestamp to = toDate != null ? toDate : plusDays(30);
            String groupBy = normalizeCapacityGroupBy(groupByRaw);

            // Only MAKE plan orders add load, in any status, and both RELEASED and PLANNED count.
            // The date window is applied in memory below.
            EntityFind finder = ec.getEntity().find(PLAN_ORDER_ENTITY).condition("supplyType", "MAKE");
            if (!isBlank(facilityId)) {
                finder.condition("facilityId", facilityId);
            }
            EntityList list = finder.list();

            Map<String, Map<String, Object>> bucket = new LinkedHashMap<>();
            for (EntityValue row : list) {
                Timestamp dueDate = toTimestamp(row.getNoCheckSimple("dueDate"));
                if (dueDate == null || dueDate.before(from) || dueDate.after(to)) {
                    continue;
                }
                String rowFacilityId = asString(row.getNoCheckSimple("facilityId"));
                String productId = asString(row.getNoCheckSimple("productId"));
                // The policy lookup falls back to the product-wide policy, and its
                // workCenterGroupId is the group key in WORK_CENTER_GROUP mode.
                EntityValue policy = findPolicyEntity(ec, productId, rowFacilityId);
                String workCenterGroupId = policy == null ? null : asString(policy.getNoCheckSimple("workCenterGroupId"));
                String day = dueDate.toLocalDateTime().toLocalDate().toString();
                String groupKey = "WORK_CENTER_GROUP".equals(groupBy)
                        ? firstNonBlank(workCenterGroupId, "UNASSIGNED_GROUP")
                        : firstNonBlank(rowFacilityId, "UNASSIGNED");
                // The key always includes the facility and the day. In FACILITY mode the group
                // part repeats the facility, and in WORK_CENTER_GROUP mode each facility, group
                // and day gets its own bucket.
                String key = firstNonBlank(rowFacilityId, "UNASSIGNED") + "|" + groupKey + "|" + day;
                Map<String, Object> one = bucket.computeIfAbsent(key, ignored -> {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("facilityId", firstNonBlank(rowFacilityId, "UNASSIGNED"));
                    map.put("groupBy", groupBy);
                    map.put("workCenterGroupId", workCenterGroupId);
                    map.put("workDate", day);
                    map.put("totalLoadQty", BigDecimal.ZERO);
                    map.put("totalCapacityQty", BigDecimal.ZERO);
                    // Defaults for buckets whose plan orders have no policy. They match the
                    // defaults used in queryCapacity.
                    map.put("equipmentCount", 1);
                    map.put("actualWorkHours", BigDecimal.valueOf(8));
                    map.put("stdWorkHours", BigDecimal.valueOf(8));
                    return map;
                });

                BigDecimal load = toPositiveDecimalOrDefault(row.getNoCheckSimple("plannedQty"), BigDecimal.ZERO);
                // Capacity is worked out per plan order from its product's policy, and
                // includeActualHours scales it by actual over standard hours.
                BigDecimal capacity = queryCapacity(ec, productId, rowFacilityId, includeActualHours);

                one.put("totalLoadQty", toBigDecimal(one.get("totalLoadQty")).add(load));
                // Keeps the largest capacity seen in the bucket instead of a sum. For example,
                // products with capacities 200 and 150 on the same day give totalCapacityQty 200.
                one.put("totalCapacityQty", toBigDecimal(one.get("totalCapacityQty")).max(capacity));
                // The equipment and hours fields show the last plan order in the bucket that had a
                // policy.
                if (policy != null) {
                    one.put("equipmentCount", Math.max(1, parseInt(policy.getNoCheckSimple("equipmentCount"), 1)));
                    one.put("actualWorkHours", toPositiveDecimalOrDefault(policy.getNoCheckSimple("actualWorkHours"), BigDecimal.valueOf(8)));
                    one.put("stdWorkHours", toPositiveDecimalOrDefault(policy.getNoCheckSimple("stdWorkHours"), BigDecimal.valueOf(8)));
                }
            }

            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> one : bucket.values()) {
                BigDecimal load = toBigDecimal(one.get("totalLoadQty"));
                BigDecimal capacity = toBigDecimal(one.get("totalCapacityQty"));
                if (capacity.compareTo(BigDecimal.ZERO) <= 0) {
                    capacity = BigDecimal.valueOf(100);
                }
                // For example, load 250 against capacity 200 gives 1.2500, which is OVERLOAD.
                // Exactly 1.0000 counts as NORMAL.
                BigDecimal utilization = load.divide(capacity, 4, RoundingMode.HALF_UP);
                one.put("utilizationRate", utilization);
                one.put("level", utilization.compareTo(BigDecimal.ONE) > 0 ? "OVERLOAD" : "NORMAL");
                rows.add(one);
            }
            return Map.of("data", rows, "totalCount", rows.size());
        } catch (Exception e) {
            logger.error("Error calculating capacity load", e);
            return errorResult("INTERNAL_ERROR", "Failed to query capacity load: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    public Map<String, Object> getCapacityRebalanceSuggestions(String facilityId, Timestamp fromDate, Timestamp toDate) {
        // Shortcut with FACILITY grouping and the hours adjustment turned on.
        return getCapacityRebalanceSuggestions(facilityId, fromDate, toDate, "FACILITY", true);
    }

    public Map<String, Object> getCapacityRebalanceSuggestions(String facilityId, Timestamp fromDate, Timestamp toDate,
                                                               String groupByRaw, boolean includeActualHours) {
        // Reuses the load calculation. An error map from it is passed back unchanged.
        Map<String, Object> capacity = getCapacityLoad(facilityId, fromDate, toDate, groupByRaw, includeActualHours);
        if (Boolean.TRUE.equals(capacity.get("error"))) {
            return capacity;
        }
        List<Map<String, Object>> rows = (List<Map<String, Object>>) capacity.getOrDefault("data", new ArrayList<>());
        // Work is moved only between rows of the same facility, so the rows are grouped by
        // facility first.
        Map<String, List<Map<String, Object>>> byFacility = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String oneFacility = firstNonBlank(asString(row.get("facilityId")), "UNASSIGNED");
            byFacility.computeIfAbsent(oneFacility, ignored -> new ArrayList<>()).add(row);
        }

        List<Map<String, Object>> suggestions = new ArrayList<>();
        int overloadCount = 0;
        for (Map.Entry<String, List<Map<String, Object>>> entry : byFacility.entrySet()) {
            String oneFacility = entry.getKey();
            List<Map<String, Object>> facilityRows = entry.getValue();
            List<Map<String, Object>> overloadRows = new ArrayList<>();
            List<Map<String, Object>> underloadRows = new ArrayList<>();
            for (Map<String, Object> row : facilityRows) {
                BigDecimal load = toBigDecimal(row.get("totalLoadQty"));
                BigDecimal capacityQty = toBigDecimal(row.get("totalCapacityQty"));
                if (capacityQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // Overloaded means load is above capacity. Underloaded means load is below 80% of
                // capacity. Rows between 80% and 100% neither give nor take work.
                if (load.compareTo(capacityQty) > 0) {
                    overloadRows.add(row);
                } else if (load.compareTo(capacityQty.multiply(BigDecimal.valueOf(0.8))) < 0) {
                    underloadRows.add(row);
                }
            }
            // workDate is the ISO text of LocalDate.toString, so comparing the strings orders the
            // rows by date.
            overloadRows.sort((left, right) -> String.valueOf(left.get("workDate")).compareTo(String.valueOf(right.get("workDate"))));
            underloadRows.sort((left, right) -> String.valueOf(left.get("workDate")).compareTo(String.valueOf(right.get("workDate"))));

            // Greedy fill. Each overloaded day, earliest first, sends its excess to underloaded
            // days in date order, and a receiving day can be earlier or later than the sending
            // day.
            for (Map<String, Object> overload : overloadRows) {
                // For example, load 250 against capacity 200 leaves 50 to shift. A receiver with
                // load 100 and capacity 200 has slack 100, so the suggestion moves 50 and the
                // receiver's load becomes 150.
                BigDecimal overloadQty = toBigDecimal(overload.get("totalLoadQty")).subtract(toBigDecimal(overload.get("totalCapacityQty")));
                if (overloadQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // Counts every overloaded row, including ones for which no receiver had any slack
                // left.
                overloadCount++;
                for (Map<String, Object> underload : underloadRows) {
                    if (overloadQty.compareTo(BigDecimal.ZERO) <= 0) {
                        break;
                    }
                    BigDecimal slack = toBigDecimal(underload.get("totalCapacityQty")).subtract(toBigDecimal(underload.get("totalLoadQty")));
                    if (slack.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    BigDecimal shiftQty = overloadQty.min(slack).setScale(4, RoundingMode.HALF_UP);
                    if (shiftQty.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    Map<String, Object> suggestion = new LinkedHashMap<>();
                    suggestion.put("facilityId", oneFacility);
                    suggestion.put("fromWorkDate", overload.get("workDate"));
                    suggestion.put("toWorkDate", underload.get("workDate"));
                    suggestion.put("shiftQty", shiftQty);
                    suggestion.put("reason", "OVERLOAD_REBALANCE");
                    suggestion.put("priority", "HIGH");
                    suggestions.add(suggestion);
                    overloadQty = overloadQty.subtract(shiftQty);
                    // The receiver's load is raised in place, so later overloaded days see its
                    // reduced slack and the same capacity is not offered twice.
                    underload.put("totalLoadQty", toBigDecimal(underload.get("totalLoadQty")).add(shiftQty));
                }
            }
        }
        return Map.of("data", suggestions, "totalCount", suggestions.size(), "overloadCount", overloadCount);
    }

    public Map<String, Object> getDemandTraceability(Integer versionNo, String sourceType, String sourceId, String orderId, String demandId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // asString trims and turns blank into null, so a whitespace-only filter is ignored.
            String safeSourceType = asString(sourceType);
            String safeSourceId = asString(sourceId);
            String safeOrderId = asString(orderId);
            String safeDemandId = asString(demandId);

            List<Map<String, Object>> rows = new ArrayList<>();
            // The demand-entity query uses versionNo, demandId, sourceType and sourceId. orderId
            // is not applied to it; orderId only adds the sales rows below.
            EntityFind demandFinder = ec.getEntity().find(DEMAND_ENTITY).orderBy("-dueDate");
            if (versionNo != null) {
                demandFinder.condition("versionNo", versionNo);
            }
            if (!isBlank(safeDemandId)) {
                demandFinder.condition("demandId", safeDemandId);
            }
            if (!isBlank(safeSourceType)) {
                demandFinder.condition("sourceType", safeSourceType);
            }
            if (!isBlank(safeSourceId)) {
                demandFinder.condition("sourceId", safeSourceId);
            }
            EntityList demandList = demandFinder.list();
            for (EntityValue row : demandList) {
                rows.add(buildTraceabilityRow(ec, row));
            }

            if (!isBlank(safeOrderId)) {
                EntityList salesDemandList = ec.getEntity().find(SALES_DEMAND_ENTITY)
                        .condition("orderId", safeOrderId)
                        .orderBy("-createdDate")
                        .list();
                for (EntityValue salesDemand : salesDemandList) {
                    // The "S-" prefix matches the IDs runMrp stores on sales-driven plan orders,
                    // so loadPlanOrderTrace can find them.
                    String salesDemandId = "S-" + asString(salesDemand.getNoCheckSimple("demandId"));
                    Map<String, Object> one = new LinkedHashMap<>();
                    one.put("traceId", salesDemandId);
                    one.put("sourceType", "SALES_ORDER");
                    one.put("sourceId", salesDemand.getNoCheckSimple("orderId"));
                    one.put("demandId", salesDemandId);
                    // Echoes the requested version, which may be null, because sales demands have
                    // no version of their own.
                    one.put("versionNo", versionNo);
                    one.put("productId", salesDemand.getNoCheckSimple("productId"));
                    one.put("productName", lookupProductName(ec, asString(salesDemand.getNoCheckSimple("productId"))));
                    one.put("demandQty", salesDemand.getNoCheckSimple("quantity"));
                    // The due date shown is the sales demand's createdDate, the same value
                    // loadPlanningDemands uses for planning.
                    one.put("dueDate", salesDemand.getNoCheckSimple("createdDate"));
                    one.put("statusId", salesDemand.getNoCheckSimple("statusId"));
                    // A PRODUCTION demandType, or none at all, shows as MTO, and any other type
                    // shows as MTS. This matches loadPlanningDemands.
                    one.put("orderMode", "PRODUCTION".equals(firstNonBlank(asString(salesDemand.getNoCheckSimple("demandType")), "PRODUCTION")) ? "MTO" : "MTS");
                    one.put("planOrders", loadPlanOrderTrace(ec, salesDemandId));
                    rows.add(one);
                }
            }
            return Map.of("data", rows, "totalCount", rows.size());
        } catch (Exception e) {
            logger.error("Error querying demand traceability", e);
            return errorResult("INTERNAL_ERROR", "Failed to query demand traceability: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            ec.destroy();
        }
    }

    // ==================== Helpers ====================

    private String releaseToProductionRun(ExecutionContext ec, EntityValue row, Map<String, Object> payload) {
        String productId = asString(row.getNoCheckSimple("productId"));
        // A missing or non-positive plannedQty is released as quantity 1.
        BigDecimal qty = toPositiveDecimalOrDefault(row.getNoCheckSimple("plannedQty"), BigDecimal.ONE);
        // A variantCode in the request body takes precedence over the one stored on the plan
        // order.
        String variantCode = firstNonBlank(normalizeVariantCode(payload.get("variantCode")), normalizeVariantCode(row.getNoCheckSimple("variantCode")));
        // With a non-blank variant, a BOM matching that variant takes precedence even over an
        // explicit bomId. The given or stored bomId is used only when no BOM matches, and the
        // newest BOM only when neither is given.
        String bomId = resolveVariantBomId(ec, productId, variantCode,
                firstNonBlank(asString(payload.get("bomId")), asString(row.getNoCheckSimple("bomId"))));

        if (isBlank(bomId)) {
            // Thrown rather than returned. releasePlanOrder catches it and answers with
            // INTERNAL_ERROR.
            throw new IllegalArgumentException("No BOM available for product " + productId);
        }

        Map<String, Object> createPayload = new HashMap<>();
        createPayload.put("productId", productId);
        createPayload.put("bomId", bomId);
        createPayload.put("quantity", qty);
        createPayload.put("facilityId", firstNonBlank(asString(payload.get("facilityId")), asString(row.getNoCheckSimple("facilityId"))));
        // The dates are passed as trimmed text, Timestamp.toString output for stored values, with
        // request values taking precedence.
        createPayload.put("plannedStartDate", firstNonBlank(asString(payload.get("releaseDate")), asString(row.getNoCheckSimple("releaseDate"))));
        createPayload.put("plannedEndDate", firstNonBlank(asString(payload.get("dueDate")), asString(row.getNoCheckSimple("dueDate"))));
        createPayload.put("variantCode", variantCode);
        createPayload.put("productionMode", firstNonBlank(normalizeProductionMode(payload.get("productionMode")), normalizeProductionMode(row.getNoCheckSimple("productionMode"))));
        // A batchSize key in the request body wins even when its value is null. Otherwise the plan
        // order's stored batchSize is used.
        createPayload.put("batchSize", payload.containsKey("batchSize") ? payload.get("batchSize") : row.getNoCheckSimple("batchSize"));
        createPayload.put("description", firstNonBlank(asString(payload.get("description")),
                "Released from MRP plan order " + asString(row.getNoCheckSimple("planOrderId"))));

        Map<String, Object> result = productionRunService.createProductionRun(createPayload);
        if (Boolean.TRUE.equals(result.get("error"))) {
            throw new IllegalStateException(firstNonBlank(asString(result.get("errorMessage")), "Failed to release to production run"));
        }
        // The production run's workEffortId becomes the plan order's executionId.
        return asString(result.get("workEffortId"));
    }

    private String releaseToPurchaseOrder(EntityValue row, Map<String, Object> payload) {
        // A supplier in the request body overrides the one planned. The order cannot be placed
        // without one.
        String supplierId = firstNonBlank(asString(payload.get("supplierPartyId")), asString(row.getNoCheckSimple("supplierPartyId")));
        if (isBlank(supplierId)) {
            throw new IllegalArgumentException("supplierPartyId is required for BUY plan order release");
        }

        Map<String, Object> createPayload = new HashMap<>();
        createPayload.put("supplierId", supplierId);
        createPayload.put("statusId", "OrderCreated");
        createPayload.put("orderDate", firstNonBlank(asString(payload.get("releaseDate")), asString(row.getNoCheckSimple("releaseDate"))));
        createPayload.put("description", firstNonBlank(asString(payload.get("description")),
                "Released from MRP plan order " + asString(row.getNoCheckSimple("planOrderId"))));
        // Without a currencyUomId in the request body, a fixed currency code is used.
        createPayload.put("currencyUomId", firstNonBlank(asString(payload.get("currencyUomId")), "CNY"));

        // Two calls. The header is created first, and its orderId is then used to add one item for
        // the planned quantity.
        Map<String, Object> orderResult = procurementService.createPurchaseOrder(createPayload);
        if (Boolean.TRUE.equals(orderResult.get("error"))) {
            throw new IllegalStateException(firstNonBlank(asString(orderResult.get("errorMessage")), "Failed to create purchase order"));
        }
        String orderId = asString(orderResult.get("orderId"));

        Map<String, Object> addItemPayload = new HashMap<>();
        addItemPayload.put("productId", asString(row.getNoCheckSimple("productId")));
        addItemPayload.put("quantity", toPositiveDecimalOrDefault(row.getNoCheckSimple("plannedQty"), BigDecimal.ONE));
        // unitPrice defaults to 0, and a negative price also becomes 0.
        addItemPayload.put("unitPrice", toNonNegative(payload.get("unitPrice"), BigDecimal.ZERO));
        addItemPayload.put("description", "MRP released demand");

        Map<String, Object> itemResult = procurementService.addPurchaseOrderItem(orderId, addItemPayload);
        if (Boolean.TRUE.equals(itemResult.get("error"))) {
            throw new IllegalStateException(firstNonBlank(asString(itemResult.get("errorMessage")), "Failed to add purchase item"));
        }

        // The purchase order ID becomes the plan order's executionId.
        return orderId;
    }

    private String createPlanOrder(ExecutionContext ec, String demandId, int versionNo, String productId, String supplyType,
                                   String orderMode, BigDecimal plannedQty, BigDecimal netQty, Timestamp dueDate,
                                   int leadTimeDays, String facilityId, String bomId, String supplierPartyId,
                                   String variantCode, String workCenterGroupId, String productionMode,
                                   BigDecimal batchSize, String note) {
        // Every plan order starts as PLANNED and carries the demandId text as it was passed in,
        // which can be a comma-joined list for consolidated demands.
        EntityValue planOrder = ec.getEntity().makeValue(PLAN_ORDER_ENTITY);
        planOrder.setSequencedIdPrimary();
        planOrder.set("demandId", demandId);
        planOrder.set("versionNo", versionNo);
        planOrder.set("productId", productId);
        planOrder.set("supplyType", supplyType);
        planOrder.set("orderMode", orderMode);
        planOrder.set("variantCode", normalizeVariantCode(variantCode));
        planOrder.set("workCenterGroupId", workCenterGroupId);
        planOrder.set("productionMode", normalizeProductionMode(productionMode));
        // A null or non-positive batchSize is stored as 1.
        planOrder.set("batchSize", toPositiveDecimalOrDefault(batchSize, BigDecimal.ONE));
        planOrder.set("plannedQty", plannedQty);
        planOrder.set("netQty", netQty);
        planOrder.set("dueDate", dueDate);
        // releaseDate is the due date minus the lead time, with a negative lead time counted as 0.
        // For example, with a lead time of 5 the release date is 5 days before the due date.
        planOrder.set("releaseDate", minusDays(dueDate, Math.max(0, leadTimeDays)));
        planOrder.set("facilityId", facilityId);
        planOrder.set("bomId", bomId);
        planOrder.set("supplierPartyId", supplierPartyId);
        planOrder.set("statusId", "PLANNED");
        planOrder.set("note", note);
        planOrder.set("createdDate", new Timestamp(System.currentTimeMillis()));
        planOrder.set("updatedDate", new Timestamp(System.currentTimeMillis()));
        planOrder.create();
        return asString(planOrder.getNoCheckSimple("planOrderId"));
    }

    private BigDecimal applySimulationModel(BigDecimal baseQty, BigDecimal growthRate, BigDecimal seasonalityFactor,
                                            BigDecimal stressFactor, String modelType, int periodOffset) {
        // Growth compounds first. The model type then scales that grown value.
        BigDecimal qty = applyGrowth(baseQty, growthRate, periodOffset);
        if ("SEASONAL".equals(modelType)) {
            // A sine wave with a 4-period cycle. At offsets 0, 1, 2, 3 it gives about 0, 1, 0, −1,
            // so with a factor of 0.15 demand is scaled by 1, 1.15, 1 and 0.85. The rounding to 4
            // decimals removes tiny floating-point remainders.
            double wave = Math.sin((2d * Math.PI * periodOffset) / 4d);
            BigDecimal seasonal = BigDecimal.ONE.add(seasonalityFactor.multiply(BigDecimal.valueOf(wave)));
            // A multiplier of at least 0.1 keeps the seasonal low point from driving demand to
            // zero or below. For example, a factor of 1.5 at offset 3 gives 1 − 1.5 = −0.5, which
            // is raised to 0.1.
            qty = qty.multiply(seasonal.max(BigDecimal.valueOf(0.1)));
        } else if ("STRESS".equals(modelType)) {
            // STRESS scales every period by the same factor, on top of growth.
            qty = qty.multiply(stressFactor);
        }
        return qty.setScale(4, RoundingMode.HALF_UP);
    }

    private BigDecimal applyGrowth(BigDecimal baseQty, BigDecimal growthRate, int periodOffset) {
        // Offset 0 returns the base unchanged apart from rounding, so the first period always
        // shows the base quantity.
        if (periodOffset <= 0) {
            return baseQty.setScale(4, RoundingMode.HALF_UP);
        }
        BigDecimal factor = BigDecimal.ONE;
        // Compound growth by repeated multiplication. For example, 95 at 0.02 over 3 periods gives
        // 95 × 1.061208 = 100.81476, which rounds to 100.8148.
        for (int i = 0; i < periodOffset; i++) {
            factor = factor.multiply(BigDecimal.ONE.add(growthRate));
        }
        return baseQty.multiply(factor).setScale(4, RoundingMode.HALF_UP);
    }

    private Timestamp shiftSimulationPeriod(Timestamp startDate, String periodUnit, int offset) {
        LocalDateTime base = startDate.toLocalDateTime();
        if ("WEEK".equals(periodUnit)) {
            return Timestamp.valueOf(base.plusWeeks(offset));
        }
        // Any unit other than WEEK moves by months. plusMonths clamps to the month's last day, so
        // a start on day 31 lands on day 30 in a 30-day month.
        return Timestamp.valueOf(base.plusMonths(offset));
    }

    private String suggestSimulationAction(BigDecimal shortageQty, BigDecimal surplusQty) {
        // A shortage comes first. Surplus is considered only when there is no shortage, and zero
        // gap means keep the current policy.
        if (shortageQty.compareTo(BigDecimal.ZERO) > 0) {
            return "EXPEDITE_SUPPLY_OR_INCREASE_CAPACITY";
        }
        if (surplusQty.compareTo(BigDecimal.ZERO) > 0) {
            return "CONSIDER_INVENTORY_REDUCTION_OR_PROMOTION";
        }
        return "KEEP_CURRENT_POLICY";
    }

    private Map<String, Object> toDemandMap(ExecutionContext ec, EntityValue row) {
        // Values are passed through as stored. productName costs one product query per row.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("demandId", row.getNoCheckSimple("demandId"));
        map.put("demandCode", row.getNoCheckSimple("demandCode"));
        map.put("versionNo", row.getNoCheckSimple("versionNo"));
        map.put("productId", row.getNoCheckSimple("productId"));
        map.put("productName", lookupProductName(ec, asString(row.getNoCheckSimple("productId"))));
        map.put("demandQty", row.getNoCheckSimple("demandQty"));
        map.put("dueDate", row.getNoCheckSimple("dueDate"));
        map.put("facilityId", row.getNoCheckSimple("facilityId"));
        map.put("orderMode", row.getNoCheckSimple("orderMode"));
        map.put("variantCode", row.getNoCheckSimple("variantCode"));
        map.put("productionMode", row.getNoCheckSimple("productionMode"));
        map.put("sourceType", row.getNoCheckSimple("sourceType"));
        map.put("sourceId", row.getNoCheckSimple("sourceId"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("message", row.getNoCheckSimple("message"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    private Map<String, Object> toPolicyMap(EntityValue row) {
        // Maps the stored policy row as is, with no lookups and no defaults.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("policyId", row.getNoCheckSimple("policyId"));
        map.put("productId", row.getNoCheckSimple("productId"));
        map.put("facilityId", row.getNoCheckSimple("facilityId"));
        map.put("planningStrategy", row.getNoCheckSimple("planningStrategy"));
        map.put("supplyType", row.getNoCheckSimple("supplyType"));
        map.put("makeRatio", row.getNoCheckSimple("makeRatio"));
        map.put("lotSize", row.getNoCheckSimple("lotSize"));
        map.put("safetyStock", row.getNoCheckSimple("safetyStock"));
        map.put("leadTimeDays", row.getNoCheckSimple("leadTimeDays"));
        map.put("scrapRate", row.getNoCheckSimple("scrapRate"));
        map.put("variantCode", row.getNoCheckSimple("variantCode"));
        map.put("workCenterGroupId", row.getNoCheckSimple("workCenterGroupId"));
        map.put("equipmentCount", row.getNoCheckSimple("equipmentCount"));
        map.put("actualWorkHours", row.getNoCheckSimple("actualWorkHours"));
        map.put("stdWorkHours", row.getNoCheckSimple("stdWorkHours"));
        map.put("productionMode", row.getNoCheckSimple("productionMode"));
        map.put("batchSize", row.getNoCheckSimple("batchSize"));
        map.put("substituteProductId", row.getNoCheckSimple("substituteProductId"));
        map.put("preferredSupplierId", row.getNoCheckSimple("preferredSupplierId"));
        map.put("dailyCapacityQty", row.getNoCheckSimple("dailyCapacityQty"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    private Map<String, Object> toPlanOrderMap(ExecutionContext ec, EntityValue row) {
        // Maps a stored plan order row, adding a product-name lookup.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("planOrderId", row.getNoCheckSimple("planOrderId"));
        map.put("demandId", row.getNoCheckSimple("demandId"));
        map.put("versionNo", row.getNoCheckSimple("versionNo"));
        map.put("productId", row.getNoCheckSimple("productId"));
        map.put("productName", lookupProductName(ec, asString(row.getNoCheckSimple("productId"))));
        map.put("supplyType", row.getNoCheckSimple("supplyType"));
        map.put("orderMode", row.getNoCheckSimple("orderMode"));
        map.put("variantCode", row.getNoCheckSimple("variantCode"));
        map.put("workCenterGroupId", row.getNoCheckSimple("workCenterGroupId"));
        map.put("productionMode", row.getNoCheckSimple("productionMode"));
        map.put("batchSize", row.getNoCheckSimple("batchSize"));
        map.put("plannedQty", row.getNoCheckSimple("plannedQty"));
        map.put("netQty", row.getNoCheckSimple("netQty"));
        map.put("dueDate", row.getNoCheckSimple("dueDate"));
        map.put("releaseDate", row.getNoCheckSimple("releaseDate"));
        map.put("facilityId", row.getNoCheckSimple("facilityId"));
        map.put("bomId", row.getNoCheckSimple("bomId"));
        map.put("supplierPartyId", row.getNoCheckSimple("supplierPartyId"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("executionType", row.getNoCheckSimple("executionType"));
        map.put("executionId", row.getNoCheckSimple("executionId"));
        map.put("note", row.getNoCheckSimple("note"));
        map.put("updatedDate", row.getNoCheckSimple("updatedDate"));
        return map;
    }

    private Map<String, Object> toExceptionMap(ExecutionContext ec, EntityValue row) {
        // recommendedAction is worked out on read from type and severity and is not a stored
        // column.
        Map<String, Object> map = new LinkedHashMap<>();
        String messageType = asString(row.getNoCheckSimple("messageType"));
        String severity = asString(row.getNoCheckSimple("severity"));
        map.put("exceptionId", row.getNoCheckSimple("exceptionId"));
        map.put("versionNo", row.getNoCheckSimple("versionNo"));
        map.put("severity", severity);
        map.put("messageType", messageType);
        map.put("messageText", row.getNoCheckSimple("messageText"));
        map.put("productId", row.getNoCheckSimple("productId"));
        map.put("productName", lookupProductName(ec, asString(row.getNoCheckSimple("productId"))));
        map.put("demandId", row.getNoCheckSimple("demandId"));
        map.put("planOrderId", row.getNoCheckSimple("planOrderId"));
        map.put("referenceId", row.getNoCheckSimple("referenceId"));
        map.put("statusId", row.getNoCheckSimple("statusId"));
        map.put("recommendedAction", buildExceptionRecommendation(messageType, severity));
        map.put("createdDate", row.getNoCheckSimple("createdDate"));
        return map;
    }

    private Map<String, Object> buildTraceabilityRow(ExecutionContext ec, EntityValue demandRow) {
        // Builds one trace row for an independent demand, with its plan orders attached under the
        // same ID that loadPlanOrderTrace matches.
        String demandId = asString(demandRow.getNoCheckSimple("demandId"));
        Map<String, Object> one = new LinkedHashMap<>();
        one.put("traceId", demandId);
        one.put("sourceType", demandRow.getNoCheckSimple("sourceType"));
        one.put("sourceId", demandRow.getNoCheckSimple("sourceId"));
        one.put("demandId", demandId);
        one.put("versionNo", demandRow.getNoCheckSimple("versionNo"));
        one.put("productId", demandRow.getNoCheckSimple("productId"));
        one.put("productName", lookupProductName(ec, asString(demandRow.getNoCheckSimple("productId"))));
        one.put("demandQty", demandRow.getNoCheckSimple("demandQty"));
        one.put("dueDate", demandRow.getNoCheckSimple("dueDate"));
        one.put("statusId", demandRow.getNoCheckSimple("statusId"));
        one.put("orderMode", demandRow.getNoCheckSimple("orderMode"));
        one.put("planOrders", loadPlanOrderTrace(ec, demandId));
        return one;
    }

    private List<Map<String, Object>> loadPlanOrderTrace(ExecutionContext ec, String demandId) {
        // A blank ID returns an empty list without querying.
        if (isBlank(demandId)) {
            return new ArrayList<>();
        }
        // Reads every plan order of every version, newest first, and filters in memory. This lets
        // a demand ID be found inside the comma-joined demandId of consolidated plan orders.
        EntityList planOrders = ec.getEntity().find(PLAN_ORDER_ENTITY).orderBy("-createdDate").list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue row : planOrders) {
            String planDemandId = asString(row.getNoCheckSimple("demandId"));
            // Each part of the list is matched exactly, so "D1" does not match a plan order for
            // "D10".
            if (!containsDemandId(planDemandId, demandId)) {
                continue;
            }
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("planOrderId", row.getNoCheckSimple("planOrderId"));
            one.put("demandId", row.getNoCheckSimple("demandId"));
            one.put("productId", row.getNoCheckSimple("productId"));
            one.put("statusId", row.getNoCheckSimple("statusId"));
            one.put("supplyType", row.getNoCheckSimple("supplyType"));
            one.put("plannedQty", row.getNoCheckSimple("plannedQty"));
            one.put("dueDate", row.getNoCheckSimple("dueDate"));
            one.put("releaseDate", row.getNoCheckSimple("releaseDate"));
            one.put("executionType", row.getNoCheckSimple("executionType"));
            one.put("executionId", row.getNoCheckSimple("executionId"));
            rows.add(one);
        }
        return rows;
    }

    private List<Map<String, Object>> loadPlanningDemands(ExecutionContext ec, int versionNo, boolean includeSalesDemand,
                                                           boolean consolidateDemand, String consolidationPeriod,
                                                           int consolidationBatchSize) {
        List<Map<String, Object>> demands = new ArrayList<>();

        // Only the given version's independent demands, earliest due date first. A missing status
        // counts as NEW, and CANCELLED and RELEASED demands are left out.
        EntityList independent = ec.getEntity().find(DEMAND_ENTITY)
                .condition("versionNo", versionNo)
                .orderBy("dueDate")
                .list();
        for (EntityValue row : independent) {
            String status = firstNonBlank(asString(row.getNoCheckSimple("statusId")), "NEW");
            if ("CANCELLED".equals(status) || "RELEASED".equals(status)) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("demandId", row.getNoCheckSimple("demandId"));
            map.put("sourceType", firstNonBlank(asString(row.getNoCheckSimple("sourceType")), "INDEPENDENT"));
            map.put("productId", row.getNoCheckSimple("productId"));
            map.put("demandQty", row.getNoCheckSimple("demandQty"));
            map.put("dueDate", row.getNoCheckSimple("dueDate"));
            map.put("facilityId", row.getNoCheckSimple("facilityId"));
            map.put("orderMode", row.getNoCheckSimple("orderMode"));
            map.put("variantCode", row.getNoCheckSimple("variantCode"));
            map.put("productionMode", row.getNoCheckSimple("productionMode"));
            map.put("message", row.getNoCheckSimple("message"));
            demands.add(map);
        }

        if (includeSalesDemand) {
            // Sales demands are not filtered by version and come newest first. CLOSED and
            // CANCELLED ones are left out, and a missing status counts as CREATED.
            EntityList salesDemands = ec.getEntity().find(SALES_DEMAND_ENTITY).orderBy("-createdDate").list();
            for (EntityValue row : salesDemands) {
                String status = firstNonBlank(asString(row.getNoCheckSimple("statusId")), "CREATED");
                if ("CLOSED".equals(status) || "CANCELLED".equals(status)) {
                    continue;
                }
                // A sales demand that already has a RELEASED plan order is not planned again. Each
                // such check scans all plan orders.
                if (hasReleasedPlanOrder(ec, "S-" + asString(row.getNoCheckSimple("demandId")))) {
                    continue;
                }
                String demandType = firstNonBlank(asString(row.getNoCheckSimple("demandType")), "PRODUCTION");
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("demandId", "S-" + asString(row.getNoCheckSimple("demandId")));
                map.put("sourceType", "SALES");
                map.put("productId", row.getNoCheckSimple("productId"));
                map.put("demandQty", row.getNoCheckSimple("quantity"));
                // Sales demands have no due date of their own, so their createdDate stands in as
                // the due date.
                map.put("dueDate", row.getNoCheckSimple("createdDate"));
                map.put("facilityId", null);
                map.put("orderMode", "PRODUCTION".equals(demandType) ? "MTO" : "MTS");
                map.put("variantCode", null);
                map.put("productionMode", null);
                map.put("message", row.getNoCheckSimple("message"));
                // Facility, variant, production mode and supplier are null for sales demands, so
                // policy defaults and the product-wide policy apply.
                map.put("preferredSupplierId", null);
                demands.add(map);
            }
        }

        // Consolidation needs both the flag and a period other than NONE. A period without the
        // flag is ignored.
        if (consolidateDemand && !"NONE".equals(consolidationPeriod)) {
            return consolidateDemands(demands, consolidationPeriod, consolidationBatchSize);
        }
        return demands;
    }

    private List<Map<String, Object>> consolidateDemands(List<Map<String, Object>> demands, String consolidationPeriod,
                                                         int consolidationBatchSize) {
        if (demands == null || demands.isEmpty()) {
            return new ArrayList<>();
        }
        Map<String, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
        for (Map<String, Object> row : demands) {
            // Group key: source type, product, facility, order mode, variant, production mode and
            // date bucket. Rows are only merged when all of these match, so sales and independent
            // demands are never mixed.
            String sourceType = firstNonBlank(asString(row.get("sourceType")), "INDEPENDENT");
            String productId = asString(row.get("productId"));
            String facilityId = firstNonBlank(asString(row.get("facilityId")), "UNASSIGNED");
            String orderMode = normalizeOrderMode(row.get("orderMode"));
            String variantCode = firstNonBlank(normalizeVariantCode(row.get("variantCode")), "NO_VARIANT");
            String productionMode = firstNonBlank(normalizeProductionMode(row.get("productionMode")), "NON_BATCH");
            Timestamp dueDate = firstNonNullTimestamp(row.get("dueDate"), plusDays(7));
            // For example, with WEEK, due dates on a Tuesday and a Thursday of the same week both
            // map to that week's Monday and fall into one group.
            String bucket = toConsolidationBucket(consolidationPeriod, dueDate);
            String key = String.join("|", sourceType, firstNonBlank(productId, "UNKNOWN"), facilityId, orderMode, variantCode, productionMode, bucket);
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(row);
        }

        List<Map<String, Object>> consolidated = new ArrayList<>();
        for (List<Map<String, Object>> groupRows : grouped.values()) {
            if (groupRows.isEmpty()) {
                continue;
            }
            // Chunks of at most consolidationBatchSize rows, in the group's original order. For
            // example, 5 rows with batch size 2 give chunks of 2, 2 and 1, so three merged
            // demands. Zero or less keeps the group whole.
            int safeBatchSize = consolidationBatchSize > 0 ? consolidationBatchSize : groupRows.size();
            for (int offset = 0; offset < groupRows.size(); offset += safeBatchSize) {
                int end = Math.min(offset + safeBatchSize, groupRows.size());
                List<Map<String, Object>> chunk = groupRows.subList(offset, end);
                Map<String, Object> first = chunk.getFirst();

                BigDecimal sumQty = BigDecimal.ZERO;
                Timestamp earliestDueDate = null;
                List<String> demandIds = new ArrayList<>();
                for (Map<String, Object> one : chunk) {
                    // Quantities are summed with non-positive or unparsable values counted as 0.
                    // The merged due date is the earliest in the chunk.
                    sumQty = sumQty.add(toPositiveDecimalOrDefault(one.get("demandQty"), BigDecimal.ZERO));
                    Timestamp oneDueDate = firstNonNullTimestamp(one.get("dueDate"), plusDays(7));
                    if (earliestDueDate == null || oneDueDate.before(earliestDueDate)) {
                        earliestDueDate = oneDueDate;
                    }
                    String oneDemandId = asString(one.get("demandId"));
                    if (!isBlank(oneDemandId)) {
                        demandIds.add(oneDemandId);
                    }
                }

                Map<String, Object> merged = new LinkedHashMap<>();
                // The merged demand carries its members' IDs joined with commas, which
                // markDemandPlanned and markDemandReleased split apart again. Blank IDs are
                // dropped, and the result is null if no ID remains.
                merged.put("demandId", demandIds.isEmpty() ? null : String.join(",", demandIds));
                // The other fields are copied from the first row. Grouping used normalized values,
                // so rows differing only in letter case are merged and keep the first row's
                // spelling.
                merged.put("sourceType", firstNonBlank(asString(first.get("sourceType")), "INDEPENDENT"));
                merged.put("productId", first.get("productId"));
                merged.put("demandQty", sumQty.setScale(4, RoundingMode.HALF_UP));
                merged.put("dueDate", earliestDueDate);
                merged.put("facilityId", first.get("facilityId"));
                merged.put("orderMode", first.get("orderMode"));
                merged.put("variantCode", first.get("variantCode"));
                merged.put("productionMode", first.get("productionMode"));
                merged.put("preferredSupplierId", first.get("preferredSupplierId"));
                // The members' own messages are replaced with a count and the period.
                merged.put("message", "Consolidated " + chunk.size() + " demands by " + consolidationPeriod);
                consolidated.add(merged);
            }
        }
        // Re-sorts all merged demands by due date, so inventory is used up in due-date order
        // across sources. Missing dates compare as now plus 7 days.
        consolidated.sort((left, right) -> {
            Timestamp leftDue = firstNonNullTimestamp(left.get("dueDate"), plusDays(7));
            Timestamp rightDue = firstNonNullTimestamp(right.get("dueDate"), plusDays(7));
            return leftDue.compareTo(rightDue);
        });
        return consolidated;
    }

    private String toConsolidationBucket(String consolidationPeriod, Timestamp dueDate) {
        // DAY keeps the date, WEEK moves to the Monday of the Monday-to-Sunday week, and MONTH
        // moves to the 1st. Any other period falls back to the date.
        Timestamp safeDueDate = firstNonNullTimestamp(dueDate, plusDays(7));
        LocalDate date = safeDueDate.toLocalDateTime().toLocalDate();
        return switch (normalizeConsolidationPeriod(consolidationPeriod)) {
            case "DAY" -> date.toString();
            case "WEEK" -> date.with(DayOfWeek.MONDAY).toString();
            case "MONTH" -> date.withDayOfMonth(1).toString();
            default -> date.toString();
        };
    }

    private void clearVersionOutputs(ExecutionContext ec, int versionNo) {
        // RELEASED plan orders are kept because they are tied to execution documents.
        EntityList planOrders = ec.getEntity().find(PLAN_ORDER_ENTITY).condition("versionNo", versionNo).list();
        for (EntityValue row : planOrders) {
            if ("RELEASED".equals(asString(row.getNoCheckSimple("statusId")))) {
                continue;
            }
            row.delete();
        }
        // Every exception message of the version is deleted, including PLAN_RELEASED messages from
        // earlier releases.
        EntityList exceptions = ec.getEntity().find(EXCEPTION_ENTITY).condition("versionNo", versionNo).list();
        for (EntityValue row : exceptions) {
            row.delete();
        }
    }

    private boolean hasReleasedPlanOrder(ExecutionContext ec, String demandId) {
        // True as soon as any plan order listing this ID is RELEASED. This uses the same list
        // matching as the trace.
        for (Map<String, Object> trace : loadPlanOrderTrace(ec, demandId)) {
            if ("RELEASED".equals(asString(trace.get("statusId")))) {
                return true;
            }
        }
        return false;
    }

    private void markDemandPlanned(ExecutionContext ec, String demandId, Object sourceTypeRaw) {
        // Only independent demands have a status to update. SALES rows, plain or consolidated,
        // leave their source untouched.
        String sourceType = firstNonBlank(asString(sourceTypeRaw), "INDEPENDENT");
        if (!"INDEPENDENT".equals(sourceType)) {
            return;
        }
        // Splits consolidated IDs so that every member demand is marked. IDs that no longer exist
        // are skipped.
        for (String oneDemandId : splitDemandIds(demandId)) {
            EntityValue row = ec.getEntity().find(DEMAND_ENTITY).condition("demandId", oneDemandId).one();
            if (row == null) {
                continue;
            }
            row.set("statusId", "PLANNED");
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            row.update();
        }
    }

    private void markDemandReleased(ExecutionContext ec, String demandId) {
        // Called with the plan order's demandId. Independent members become RELEASED once any of
        // their plan orders is released.
        if (isBlank(demandId)) {
            return;
        }
        for (String oneDemandId : splitDemandIds(demandId)) {
            // Sales IDs start with "S-" and have no row in the demand entity, so they are skipped
            // instead of looked up.
            if (isBlank(oneDemandId) || oneDemandId.startsWith("S-")) {
                continue;
            }
            EntityValue row = ec.getEntity().find(DEMAND_ENTITY).condition("demandId", oneDemandId).one();
            if (row == null) {
                continue;
            }
            row.set("statusId", "RELEASED");
            row.set("updatedDate", new Timestamp(System.currentTimeMillis()));
            row.update();
        }
    }

    private int appendException(ExecutionContext ec, int versionNo, String severity, String messageType, String messageText,
                                String productId, String demandId, String planOrderId, String referenceId) {
        // Returns 1 when the message is stored and 0 when it is not, so callers can add the
        // results into exceptionCount. A failure here is logged and swallowed, so a run keeps
        // going.
        try {
            EntityValue row = ec.getEntity().makeValue(EXCEPTION_ENTITY);
            row.setSequencedIdPrimary();
            row.set("versionNo", versionNo);
            row.set("severity", firstNonBlank(severity, "INFO"));
            row.set("messageType", firstNonBlank(messageType, "GENERAL"));
            row.set("messageText", firstNonBlank(messageText, "N/A"));
            row.set("productId", productId);
            row.set("demandId", demandId);
            row.set("planOrderId", planOrderId);
            row.set("referenceId", referenceId);
            // New messages always start OPEN. processException moves them to another status.
            row.set("statusId", "OPEN");
            row.set("createdDate", new Timestamp(System.currentTimeMillis()));
            row.create();
            return 1;
        } catch (Exception e) {
            logger.warn("Failed to append MRP exception message", e);
            return 0;
        }
    }

    /**
     * Whether a policy row was found. resolvePolicy returns NONE with built-in defaults, and
     * runMrp then records a NO_POLICY warning.
     */
    private enum PolicySource {
        NONE,
        ENTITY
    }

    /**
     * Policy values with defaults already applied. bomId is null in both of resolvePolicy's paths,
     * so the BOM always comes from resolveVariantBomId's lookup.
     */
    private record PolicyBundle(PolicySource source, String planningStrategy, String supplyType, BigDecimal makeRatio,
                                BigDecimal lotSize, BigDecimal safetyStock, int leadTimeDays, BigDecimal scrapRate,
                                String variantCode, String workCenterGroupId, int equipmentCount,
                                BigDecimal actualWorkHours, BigDecimal stdWorkHours, String productionMode,
                                BigDecimal batchSize, String substituteProductId, String preferredSupplierId,
                                String bomId, BigDecimal dailyCapacityQty) {
    }

    private EntityValue findPolicyEntity(ExecutionContext ec, String productId, String facilityId) {
        // First looks for an exact product and facility match, where a blank facility means a null
        // facilityId. If there is none, it falls back to the product-wide row with a null
        // facility. With a blank facility, both queries look for the same row.
        EntityFind finder = ec.getEntity().find(POLICY_ENTITY).condition("productId", productId);
        if (!isBlank(facilityId)) {
            finder.condition("facilityId", facilityId);
        } else {
            finder.condition("facilityId", null);
        }
        EntityValue exact = finder.one();
        if (exact != null) {
            return exact;
        }
        return ec.getEntity().find(POLICY_ENTITY)
                .condition("productId", productId)
                .condition("facilityId", null)
                .one();
    }

    private PolicyBundle resolvePolicy(ExecutionContext ec, String productId, String facilityId, String orderMode) {
        EntityValue row = findPolicyEntity(ec, productId, facilityId);
        // The fallback strategy comes from the order mode: MTO gives "50" and MTS gives "10". The
        // supply type then follows as MAKE or BUY.
        String fallbackStrategy = normalizePlanningStrategy(orderMode);
        if (row == null) {
            // Defaults for a product with no policy: no make ratio, lot 1, no safety stock, lead
            // time 2, no scrap, one machine, 8 of 8 hours, NON_BATCH, batch 1, capacity 100.
            return new PolicyBundle(PolicySource.NONE, fallbackStrategy, normalizeSupplyType(null, planningStrategyToOrderMode(fallbackStrategy)),
                    null, BigDecimal.ONE, BigDecimal.ZERO, 2, BigDecimal.ZERO, null,
                    null, 1, BigDecimal.valueOf(8), BigDecimal.valueOf(8), "NON_BATCH",
                    BigDecimal.ONE, null, null, null, BigDecimal.valueOf(100));
        }
        // A blank stored strategy falls back to the demand's order mode instead of the fixed
        // default.
        String planningStrategy = normalizePlanningStrategy(firstNonBlank(asString(row.getNoCheckSimple("planningStrategy")), orderMode));
        return new PolicyBundle(
                PolicySource.ENTITY,
                planningStrategy,
                normalizeSupplyType(row.getNoCheckSimple("supplyType"), planningStrategyToOrderMode(planningStrategy)),
                normalizeMakeRatio(row.getNoCheckSimple("makeRatio")),
                toPositiveDecimalOrDefault(row.getNoCheckSimple("lotSize"), BigDecimal.ONE),
                toNonNegative(row.getNoCheckSimple("safetyStock"), BigDecimal.ZERO),
                parseInt(row.getNoCheckSimple("leadTimeDays"), 2),
                toNonNegative(row.getNoCheckSimple("scrapRate"), BigDecimal.ZERO),
                normalizeVariantCode(row.getNoCheckSimple("variantCode")),
                asString(row.getNoCheckSimple("workCenterGroupId")),
                Math.max(1, parseInt(row.getNoCheckSimple("equipmentCount"), 1)),
                toPositiveDecimalOrDefault(row.getNoCheckSimple("actualWorkHours"), BigDecimal.valueOf(8)),
                toPositiveDecimalOrDefault(row.getNoCheckSimple("stdWorkHours"), BigDecimal.valueOf(8)),
                normalizeProductionMode(row.getNoCheckSimple("productionMode")),
                toPositiveDecimalOrDefault(row.getNoCheckSimple("batchSize"), BigDecimal.ONE),
                asString(row.getNoCheckSimple("substituteProductId")),
                asString(row.getNoCheckSimple("preferredSupplierId")),
                null,
                toPositiveDecimalOrDefault(row.getNoCheckSimple("dailyCapacityQty"), BigDecimal.valueOf(100)));
    }

    private BigDecimal queryInventoryAvailable(ExecutionContext ec, String productId) {
        // A blank product has no stock.
        if (isBlank(productId)) {
            return BigDecimal.ZERO;
        }
        // Adds availableToPromiseTotal over every asset of the product, in any facility. Missing
        // values count as 0, and a negative total is raised to 0.
        EntityList assets = ec.getEntity().find(ASSET_ENTITY). condition("productId", productId).list();
        BigDecimal total = BigDecimal.ZERO;
        for (EntityValue row : assets) {
            total = total.add(toBigDecimal(row.getNoCheckSimple("availableToPromiseTotal")));
        }
        return total.max(BigDecimal.ZERO);
    }

    private BigDecimal queryCapacity(ExecutionContext ec, String productId, String facilityId) {
        // Capacity without the hours adjustment.
        return queryCapacity(ec, productId, facilityId, false);
    }

    private BigDecimal queryCapacity(ExecutionContext ec, String productId, String facilityId, boolean includeActualHours) {
        // capacity = dailyCapacityQty × equipmentCount, optionally × actualWorkHours ÷
        // stdWorkHours. For example, 100 × 2 × 6 ÷ 8 = 150.0000. With no policy the result is a
        // flat 100, with no equipment or hours scaling.
        EntityValue policy = findPolicyEntity(ec, productId, facilityId);
        if (policy == null) {
            return BigDecimal.valueOf(100);
        }
        BigDecimal capacity = toPositiveDecimalOrDefault(policy.getNoCheckSimple("dailyCapacityQty"), BigDecimal.valueOf(100));
        int equipmentCount = Math.max(1, parseInt(policy.getNoCheckSimple("equipmentCount"), 1));
        capacity = capacity.multiply(BigDecimal.valueOf(equipmentCount));
        if (includeActualHours) {
            BigDecimal actualWorkHours = toPositiveDecimalOrDefault(policy.getNoCheckSimple("actualWorkHours"), BigDecimal.valueOf(8));
            BigDecimal stdWorkHours = toPositiveDecimalOrDefault(policy.getNoCheckSimple("stdWorkHours"), BigDecimal.valueOf(8));
            if (stdWorkHours.compareTo(BigDecimal.ZERO) > 0) {
                capacity = capacity.multiply(actualWorkHours).divide(stdWorkHours, 4, RoundingMode.HALF_UP);
            }
        }
        return capacity;
    }

    private String latestBomId(ExecutionContext ec, String productId) {
        // A blank product has no BOM.
        if (isBlank(productId)) {
            return null;
        }
        // Newest fromDate first, so one() takes the most recent BOM header for the product.
        EntityValue bom = ec.getEntity().find(BOM_HEADER_ENTITY)
                .condition("productId", productId)
                .orderBy("-fromDate")
                .one();
        return bom == null ? null : asString(bom.getNoCheckSimple("bomId"));
    }

    private String resolveVariantBomId(ExecutionContext ec, String productId, String variantCodeRaw, String fallbackBomId) {
        String variantCode = normalizeVariantCode(variantCodeRaw);
        // A blank product returns the given fallback unchanged, with no query.
        if (isBlank(productId)) {
            return fallbackBomId;
        }
        if (isBlank(variantCode)) {
            // With no variant, an explicit BOM wins and the newest BOM is used otherwise.
            return firstNonBlank(fallbackBomId, latestBomId(ec, productId));
        }
        EntityList bomList = ec.getEntity().find(BOM_HEADER_ENTITY)
                .condition("productId", productId)
                .orderBy("-fromDate")
                .list();
        // The newest header whose ID, name or description contains the variant code, ignoring
        // case, wins. For example, variant "RED" matches a BOM named "Red edition".
        for (EntityValue bom : bomList) {
            String bomId = asString(bom.getNoCheckSimple("bomId"));
            String bomName = asString(bom.getNoCheckSimple("bomName"));
            String description = asString(bom.getNoCheckSimple("description"));
            if (containsIgnoreCase(bomId, variantCode) || containsIgnoreCase(bomName, variantCode) || containsIgnoreCase(description, variantCode)) {
                return bomId;
            }
        }
        return firstNonBlank(fallbackBomId, latestBomId(ec, productId));
    }

    private String lookupProductName(ExecutionContext ec, String productId) {
        // A blank product gives a null name, with no query.
        if (isBlank(productId)) {
            return null;
        }
        EntityValue row = ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one();
        return row == null ? null : asString(row.getNoCheckSimple("productName"));
    }

    private String generateDemandCode(ExecutionContext ec) {
        // Codes look like DMD-<today as yyyyMMdd>-NNNN. The sequence is the number of codes
        // already carrying today's prefix plus 1; for example, 3 existing codes give 0004. %04d
        // pads to at least 4 digits, so a count above 9999 gives 5 digits.
        String prefix = "DMD-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-";
        int sequence = ec.getEntity().find(DEMAND_ENTITY)
                .condition("demandCode", "like", prefix + "%")
                .list()
                .size() + 1;
        return prefix + String.format("%04d", sequence);
    }

    private static Map<String, Object> paginate(List<Map<String, Object>> rows, int pageIndex, int pageSize) {
        int totalCount = rows.size();
        // totalPages rounds up. For example, 45 rows at size 20 give 3 pages, index 2 returns rows
        // 40 to 44, and index 3 returns an empty list.
        int totalPages = totalCount == 0 ? 0 : (int) Math.ceil((double) totalCount / pageSize);
        int offset = pageIndex * pageSize;
        int end = Math.min(offset + pageSize, totalCount);
        // Past the end the page is empty instead of an error. Otherwise it is a subList view of
        // rows.
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<>() : rows.subList(offset, end);
        Map<String, Object> result = new HashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        // Callers recognise failures by Boolean.TRUE.equals(result.get("error")).
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    private static String normalizeOrderMode(Object raw) {
        // Case-insensitive. The planning strategy codes "50" and "40" map to MTO, and everything
        // else, null included, becomes MTS.
        String mode = firstNonBlank(asString(raw), "MTS").toUpperCase();
        if ("50".equals(mode) || "40".equals(mode) || "MTO".equals(mode)) {
            return "MTO";
        }
        if ("10".equals(mode) || "11".equals(mode) || "MTS".equals(mode)) {
            return "MTS";
        }
        return "MTS";
    }

    private static String normalizePlanningStrategy(Object raw) {
        // Maps names and aliases, in any letter case, to the four strategy codes. A missing or
        // unknown value becomes "10".
        String value = firstNonBlank(asString(raw), "10").toUpperCase();
        return switch (value) {
            case "50", "MTO" -> "50";
            case "40", "FINAL_ASSEMBLY", "FA" -> "40";
            case "11", "MTS_NO_INVENTORY", "MTS_NI" -> "11";
            case "10", "MTS", "MTS_WITH_INVENTORY", "MTS_WI" -> "10";
            default -> "10";
        };
    }

    private static String normalizeExceptionStatus(String action) {
        if (isBlank(action)) {
            return null;
        }
        // Maps an action to the status that is stored. An unknown action returns null, which
        // processException turns into VALIDATION_ERROR.
        return switch (action.toUpperCase()) {
            case "ACK", "ACKNOWLEDGE" -> "IN_PROGRESS";
            case "RESOLVE", "RESOLVED", "CLOSE" -> "RESOLVED";
            case "IGNORE" -> "IGNORED";
            case "REOPEN", "OPEN" -> "OPEN";
            default -> null;
        };
    }

    private static String buildExceptionRecommendation(String messageTypeRaw, String severityRaw) {
        String messageType = firstNonBlank(asString(messageTypeRaw), "GENERAL").toUpperCase();
        String severity = firstNonBlank(asString(severityRaw), "INFO").toUpperCase();
        // Severity matters only for message types not listed here. ERROR asks for immediate
        // review, and anything else asks for review and confirmation.
        return switch (messageType) {
            case "NO_POLICY" -> "MAINTAIN_MRP_POLICY";
            case "NO_BOM" -> "MAINTAIN_BOM";
            case "NO_SUPPLIER" -> "MAINTAIN_SUPPLIER_SOURCE";
            case "SUBSTITUTE_AVAILABLE" -> "USE_SUBSTITUTE_MATERIAL";
            case "COVERED_BY_INVENTORY" -> "NO_ACTION_REQUIRED";
            case "INVALID_DEMAND" -> "CHECK_DEMAND_MASTER_DATA";
            case "PLAN_RELEASED" -> "TRACK_EXECUTION_RESULT";
            default -> "ERROR".equals(severity) ? "IMMEDIATE_MANUAL_REVIEW" : "REVIEW_AND_CONFIRM";
        };
    }

    private static String normalizeConsolidationPeriod(Object raw) {
        // Case-insensitive. Only DAY, WEEK and MONTH are kept, and anything else turns
        // consolidation off through NONE.
        String value = firstNonBlank(asString(raw), "NONE").toUpperCase();
        return switch (value) {
            case "DAY", "WEEK", "MONTH" -> value;
            default -> "NONE";
        };
    }

    private static String normalizeSimulationModel(Object raw) {
        // Case-insensitive. Unknown model types run as LINEAR, that is, growth only.
        String value = firstNonBlank(asString(raw), "LINEAR").toUpperCase();
        return switch (value) {
            case "LINEAR", "SEASONAL", "STRESS" -> value;
            default -> "LINEAR";
        };
    }

    private static String normalizeSimulationPeriodUnit(Object raw) {
        // Any value other than WEEK, null included, gives monthly periods.
        String value = firstNonBlank(asString(raw), "MONTH").toUpperCase();
        return "WEEK".equals(value) ? "WEEK" : "MONTH";
    }

    private static String normalizeCapacityGroupBy(Object raw) {
        // Case-insensitive check against CAPACITY_GROUP_BY.
        String value = firstNonBlank(asString(raw), "FACILITY").toUpperCase();
        return CAPACITY_GROUP_BY.contains(value) ? value : "FACILITY";
    }

    private static BigDecimal normalizeMakeRatio(Object raw) {
        // Null stays null, which means no split between make and buy.
        if (raw == null) {
            return null;
        }
        BigDecimal ratio = toBigDecimal(raw);
        if (ratio == null) {
            return null;
        }
        // Clamped to the range 0 to 1. For example, −0.2 becomes 0, 1.5 becomes 1, and 0.33333
        // becomes 0.3333.
        if (ratio.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
        if (ratio.compareTo(BigDecimal.ONE) > 0) {
            return BigDecimal.ONE;
        }
        return ratio.setScale(4, RoundingMode.HALF_UP);
    }

    private static String normalizeVariantCode(Object raw) {
        // Upper-cased so the consolidation group keys match regardless of letter case.
        String value = asString(raw);
        return value == null ? null : value.toUpperCase();
    }

    private static String normalizeProductionMode(Object raw) {
        // Case-insensitive. Values outside PRODUCTION_MODE_SET become NON_BATCH.
        String value = firstNonBlank(asString(raw), "NON_BATCH").toUpperCase();
        return PRODUCTION_MODE_SET.contains(value) ? value : "NON_BATCH";
    }

    private static String planningStrategyToOrderMode(String planningStrategy) {
        // "50" and "40" give MTO, and every other strategy, after normalization, gives MTS.
        String strategy = normalizePlanningStrategy(planningStrategy);
        return ("50".equals(strategy) || "40".equals(strategy)) ? "MTO" : "MTS";
    }

    private static String normalizeSupplyType(Object raw, String orderMode) {
        String value = asString(raw);
        // An explicit MAKE or BUY wins, in any letter case. Otherwise MTO, or "50" or "40" through
        // normalizeOrderMode, gives MAKE, and everything else gives BUY.
        if (!isBlank(value)) {
            String upper = value.toUpperCase();
            if ("MAKE".equals(upper) || "BUY".equals(upper)) {
                return upper;
            }
        }
        return "MTO".equals(normalizeOrderMode(orderMode)) ? "MAKE" : "BUY";
    }

    private static BigDecimal alignLot(BigDecimal quantity, BigDecimal lotSize) {
        // A null or non-positive lot counts as 1, so the quantity is still rounded up to a whole
        // unit. For example, 7.2 becomes 8.0000.
        BigDecimal safeLot = lotSize != null && lotSize.compareTo(BigDecimal.ZERO) > 0 ? lotSize : BigDecimal.ONE;
        BigDecimal multiplier = quantity.divide(safeLot, 0, RoundingMode.CEILING);
        return safeLot.multiply(multiplier).setScale(4, RoundingMode.HALF_UP);
    }

    private static BigDecimal toPositiveDecimal(Object raw) {
        // Null and unparsable input become 0 through toBigDecimal, so they return null just like
        // zero and negative values.
        BigDecimal value = toBigDecimal(raw);
        return value.compareTo(BigDecimal.ZERO) > 0 ? value : null;
    }

    private static BigDecimal toPositiveDecimalOrDefault(Object raw, BigDecimal fallback) {
        BigDecimal value = toPositiveDecimal(raw);
        return value == null ? fallback : value;
    }

    private static BigDecimal toNonNegative(Object raw, BigDecimal fallback) {
        // Null returns the fallback. An unparsable string becomes 0, not the fallback, and only a
        // negative value returns the fallback.
        if (raw == null) {
            return fallback;
        }
        BigDecimal value = toBigDecimal(raw);
        return value.compareTo(BigDecimal.ZERO) < 0 ? fallback : value;
    }

    private static BigDecimal toBigDecimal(Object raw) {
        if (raw == null) {
            return BigDecimal.ZERO;
        }
        // Non-BigDecimal numbers go through doubleValue. For example, an Integer 3 becomes 3.0.
        // Strings are parsed exactly, and anything unparsable becomes 0, never null.
        if (raw instanceof BigDecimal decimal) {
            return decimal;
        }
        if (raw instanceof Number number) {
            return BigDecimal.valueOf(number.doubleValue());
        }
        try {
            return new BigDecimal(String.valueOf(raw));
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    private static int parseInt(Object raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            // Trims first. Text with a fraction, such as "2.5" or "2.0", fails to parse and
            // returns the fallback.
            return Integer.parseInt(String.valueOf(raw).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) {
            return null;
        }
        // Timestamp, LocalDateTime and LocalDate (as midnight) are converted directly. Other
        // objects are read from their text.
        if (raw instanceof Timestamp timestamp) {
            return timestamp;
        }
        if (raw instanceof LocalDateTime dateTime) {
            return Timestamp.valueOf(dateTime);
        }
        if (raw instanceof LocalDate date) {
            return Timestamp.valueOf(date.atStartOfDay());
        }

        String text = String.valueOf(raw).trim();
        if (text.isEmpty()) {
            return null;
        }
        // Accepts "yyyy-MM-dd", and with either a T or a space, "yyyy-MM-dd HH:mm" or with
        // seconds. A 10-character text gets midnight and a 16-character text gets ":00", so a
        // java.sql.Date's text also parses. Anything else returns null.
        String normalized = text.replace("T", " ");
        if (normalized.length() == 10) {
            normalized = normalized + " 00:00:00";
        }
        if (normalized.length() == 16) {
            normalized = normalized + ":00";
        }
        try {
            return Timestamp.valueOf(normalized);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Timestamp firstNonNullTimestamp(Object raw, Timestamp fallback) {
        Timestamp value = toTimestamp(raw);
        return value == null ? fallback : value;
    }

    private static Timestamp plusDays(int days) {
        // Uses the server's local time, so defaults such as "now plus 7 days" move with every
        // call.
        return Timestamp.valueOf(LocalDateTime.now().plusDays(days));
    }

    private static Timestamp minusDays(Timestamp base, int days) {
        // A null base returns the current time. A negative day count is treated as 0, so the
        // result is never after the base.
        if (base == null) {
            return plusDays(0);
        }
        return Timestamp.valueOf(base.toLocalDateTime().minusDays(Math.max(days, 0)));
    }

    private static boolean toBoolean(Object raw, boolean fallback) {
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Boolean b) {
            return b;
        }
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) {
            return fallback;
        }
        // Accepts true, y, yes or 1 and false, n, no or 0, ignoring case for the words. Any other
        // text, or blank text, returns the fallback.
        if ("true".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "n".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return fallback;
    }

    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            // Returns the first value that is not null or whitespace, untrimmed. All arguments are
            // evaluated before the call, even those after the one chosen.
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private static String asString(Object raw) {
        if (raw == null) {
            return null;
        }
        // Trims, and turns blank text into null, so IDs and codes read through here never carry
        // surrounding spaces.
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    private static List<String> splitDemandIds(String demandIdRaw) {
        if (isBlank(demandIdRaw)) {
            return List.of();
        }
        // Splits on commas, trims each part and drops blanks. For example, "D1, ,D2" gives [D1,
        // D2], and a single ID gives a one-element list.
        String[] ids = demandIdRaw.split(",");
        List<String> rows = new ArrayList<>();
        for (String one : ids) {
            String value = asString(one);
            if (!isBlank(value)) {
                rows.add(value);
            }
        }
        return rows;
    }

    private static boolean containsDemandId(String demandIdRaw, String targetDemandId) {
        if (isBlank(demandIdRaw) || isBlank(targetDemandId)) {
            return false;
        }
        // Exact match on each part. For example, "D1,D20" contains "D20" but not "D2".
        for (String one : splitDemandIds(demandIdRaw)) {
            if (targetDemandId.equals(one)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * False when either side is blank. Otherwise both sides are upper-cased and a substring is
     * searched for.
     */
    private static boolean containsIgnoreCase(String text, String token) {
        if (isBlank(text) || isBlank(token)) {
            return false;
        }
        return text.toUpperCase().contains(token.toUpperCase());
    }
}
