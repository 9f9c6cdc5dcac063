/*
 * Manages production runs stored as WorkEffort rows of type WetProductionRun; reports,
 * reservations, material transactions, goods receipts, mode settings and repair stages live in
 * separate entities keyed by the run's workEffortId. Each public method validates its arguments,
 * takes an ExecutionContext from the factory, turns authorization off for the call, does its finds
 * and writes, then re-enables authorization and destroys the context in finally. Exceptions are
 * caught and logged, never thrown: results are plain maps, built by toRunSummary or a to*Map
 * helper on success and by errorResult on failure. Status changes are checked by
 * availableTransitions, which uses the active status profile's transition rows when one exists and
 * DEFAULT_TRANSITIONS otherwise. Reservations, issues, returns and receipts change an Asset's
 * availableToPromiseTotal in the same call that writes their own row.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state beyond the factory, so one instance can serve any number of calls; each public
 * method opens and destroys its own context. Callers tell outcomes apart by the "error" key from
 * errorResult, and by "success" on write results.
 */
public class ProductionRunService {
    private static final Logger logger = LoggerFactory.getLogger(ProductionRunService.class);

    /**
     * Entity names from the mantle data model; runs are WorkEffort rows and stock is read and
     * adjusted through the Asset availableToPromiseTotal field.
     */
    private static final String WORK_EFFORT = "mantle.work.effort.WorkEffort";
    private static final String ASSET = "mantle.product.asset.Asset";

    /**
     * Entity names for the production-run side tables; every one except the status profile tables
     * is filtered by workEffortId.
     */
    private static final String PLAN_ORDER = "cyrono.api.MrpPlanOrder";
    private static final String BOM_ITEM = "cyrono.api.BomItem";
    private static final String MODE_CONFIG = "cyrono.api.ProductionRunModeConfig";
    private static final String REPAIR_LIFECYCLE = "cyrono.api.ProductionRunRepairLifecycle";
    private static final String STATUS_PROFILE = "cyrono.api.ProductionRunStatusProfile";
    private static final String STATUS_STATE = "cyrono.api.ProductionRunStatusState";
    private static final String STATUS_TRANSITION = "cyrono.api.ProductionRunStatusTransition";
    private static final String REPORT_LOG = "cyrono.api.ProductionRunReportLog";
    private static final String RESERVATION = "cyrono.api.ProductionRunInventoryReservation";
    private static final String MATERIAL_TXN = "cyrono.api.ProductionRunMaterialTxn";
    private static final String GOODS_RECEIPT = "cyrono.api.ProductionRunGoodsReceipt";

    /**
     * Every run lookup and the list query filter on this type, so a WorkEffort of another type
     * with the same id is reported as not found.
     */
    private static final String RUN_TYPE = "WetProductionRun";
    /**
     * Status ids written to WorkEffort.statusId; DEFAULT_TRANSITIONS and closeProductionRun are
     * built on these values.
     */
    private static final String STATUS_CREATED = "WeCreated";
    private static final String STATUS_SCHEDULED = "WeScheduled";
    private static final String STATUS_FROZEN = "WeFrozen";
    private static final String STATUS_RUNNING = "WeRunning";
    private static final String STATUS_COMPLETED = "WeCompleted";
    private static final String STATUS_CANCELLED = "WeCancelled";
    private static final String STATUS_CLOSED = "WeClosed";

    /**
     * Order matters: advanceRepairLifecycle expects stage number n (counting from zero) once n
     * rows are COMPLETED, and getRepairLifecycle reports the list size, 6, as the total stage
     * count.
     */
    private static final List<String> REPAIR_STAGES = List.of(
            "RECEIPT",
            "DISASSEMBLY",
            "INSPECTION",
            "REPAIR",
            "TEST",
            "COMPLETE"
    );

    /**
     * Allowed values for request filters and types; a value outside its set is rejected with
     * VALIDATION_ERROR before any context is opened.
     */
    private static final Set<String> REPORT_LEVELS = Set.of("OPERATION", "ORDER");
    private static final Set<String> RESERVATION_STATUSES = Set.of("ACTIVE", "RELEASED");
    private static final Set<String> TXN_TYPES = Set.of("ISSUE", "RETURN");
    private static final Set<String> RECEIPT_TYPES = Set.of("CO_PRODUCT", "BY_PRODUCT");
    /**
     * ON_HAND counts Asset availableToPromiseTotal only; IN_TRANSIT adds planned BUY supply from
     * MRP plan orders.
     */
    private static final Set<String> AVAIL_MODES = Set.of("ON_HAND", "IN_TRANSIT");
    private static final Set<String> PRODUCTION_MODES = Set.of("BATCH", "NON_BATCH");

    /**
     * Fallback state machine used only while no status profile is active. WeClosed has no entry,
     * so it is terminal, and an unknown status gets an empty list. For example, from WeScheduled a
     * run may go to WeFrozen, WeRunning or WeCancelled.
     */
    private static final Map<String, List<String>> DEFAULT_TRANSITIONS = Map.of(
            STATUS_CREATED, List.of(STATUS_SCHEDULED, STATUS_CANCELLED),
            STATUS_SCHEDULED, List.of(STATUS_FROZEN, STATUS_RUNNING, STATUS_CANCELLED),
            STATUS_FROZEN, List.of(STATUS_RUNNING, STATUS_CANCELLED),
            STATUS_RUNNING, List.of(STATUS_COMPLETED, STATUS_CANCELLED),
            STATUS_COMPLETED, List.of(STATUS_CLOSED),
            STATUS_CANCELLED, List.of(STATUS_CLOSED)
    );

    /**
     * Source of a new ExecutionContext for every public call; the service never holds a context
     * between calls.
     */
    private final ExecutionContextFactory ecf;

    public ProductionRunService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Returns one page of run summaries, newest createdStamp first. statusId is pushed into the
     * query, but productId is matched in memory against sourceReferenceId, so every run of the
     * status is loaded and summarized before paging.
     */
    public Map<String, Object> listProductionRuns(int pageIndex, int pageSize, String statusId, String productId) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz returns whether authorization was already off; the same flag decides in
        // finally whether to turn it back on, so a caller that had disabled it keeps that state.
        // Every public method that opens a context repeats this pattern.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(WORK_EFFORT)
                    .condition("workEffortTypeEnumId", RUN_TYPE)
                    .orderBy("-createdStamp");
            if (!isBlank(statusId)) {
                finder.condition("statusId", statusId);
            }
            EntityList list = finder.list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) {
                // Runs store their product in sourceReferenceId, so the product filter compares
                // against that field.
                if (!isBlank(productId) && !productId.equals(asString(item.getNoCheckSimple("sourceReferenceId")))) {
                    continue;
                }
                // toRunSummary runs one report query per run to total quantityProduced, so this
                // loop costs one extra find per matching run.
                rows.add(toRunSummary(ec, item));
            }
            // Paging happens after filtering, so totalCount and totalPages reflect only runs that
            // passed both filters.
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing production runs", e);
            return errorResult("INTERNAL_ERROR", "Failed to list production runs: " + e.getMessage());
        } finally {
            // Runs on every path, including early returns and caught exceptions, so authorization
            // state and the context are restored even when the method fails.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns the run summary plus the active profile code when there is one, the statuses
     * reachable from the current status, and totals over the run's goods receipts.
     */
    public Map<String, Object> getProductionRunById(String runId) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);
            Map<String, Object> result = toRunSummary(ec, run);

            EntityValue activeProfile = findActiveProfile(ec);
            if (activeProfile != null) {
                result.put("statusProfileCode", activeProfile.getNoCheckSimple("profileCode"));
            }
            // availableTransitions is computed with the same profile lookup that transitionRun
            // uses, so the list shown here matches what a status change would accept.
            result.put("availableTransitions", availableTransitions(ec, asString(run.getNoCheckSimple("statusId"))));

            List<EntityValue> receipts = loadReceipts(ec, runId);
            result.put("goodsReceiptSummary", goodsReceiptSummary(ec, runId, receipts));
            return result;
        } catch (Exception e) {
            logger.error("Error getting production run {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get production run: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates a run in WeCreated. Request keys map onto WorkEffort fields: productId to
     * sourceReferenceId, bomId to location, quantity to both estimatedWorkTime and
     * remainingWorkTime, variantCode to universalId, and planned dates to the estimated dates.
     */
    public Map<String, Object> createProductionRun(Map<String, Object> data) {
        // A null request becomes an empty map, so the checks below return VALIDATION_ERROR instead
        // of throwing.
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String productId = asString(request.get("productId"));
        BigDecimal quantity = toDecimal(request.get("quantity"));

        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        // toDecimal turns null, blank and unparsable text into zero, so such a quantity fails this
        // check; for example "abc" gives 0 and is rejected.
        if (quantity.compareTo(BigDecimal.ZERO) <= 0) return errorResult("VALIDATION_ERROR", "quantity must be greater than 0");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = ec.getEntity().makeValue(WORK_EFFORT);
            run.set("workEffortTypeEnumId", RUN_TYPE);
            run.set("statusId", STATUS_CREATED);
            run.set("sourceReferenceId", productId);
            run.set("location", request.get("bomId"));
            // The run's planned quantity is kept in estimatedWorkTime; toRunSummary and
            // checkMaterialAvailability read it back from there.
            run.set("estimatedWorkTime", quantity);
            run.set("remainingWorkTime", quantity);
            run.set("universalId", request.get("variantCode"));
            run.set("facilityId", request.get("facilityId"));
            run.set("description", request.get("description"));
            // The name falls back to the description and then to "PR-" plus the product id, so a
            // request with only productId "P1" gets the name "PR-P1".
            run.set("workEffortName", firstNonBlank(
                    asString(request.get("workEffortName")),
                    asString(request.get("description")),
                    "PR-" + productId));
            run.set("estimatedStartDate", request.get("plannedStartDate"));
            run.set("estimatedCompletionDate", request.get("plannedEndDate"));
            // The entity layer's sequenced id is preferred; nextId fills workEffortId only when
            // that left it blank, so create always has a primary key.
            run.setSequencedIdPrimary();
            if (isBlank(asString(run.getNoCheckSimple("workEffortId")))) {
                run.set("workEffortId", nextId("PR"));
            }
            run.create();

            String runId = asString(run.getNoCheckSimple("workEffortId"));
            // A mode config row is written only when the request carries a productionMode or a
            // batchSize; otherwise getProductionMode reports NON_BATCH by default.
            String productionMode = normalizeMode(request.get("productionMode"));
            if (!isBlank(productionMode) || request.get("batchSize") != null) {
                saveModeConfig(ec, runId, productionMode, request.get("batchSize"));
            }

            Map<String, Object> result = toRunSummary(ec, run);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating production run", e);
            return errorResult("INTERNAL_ERROR", "Failed to create production run: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Patches only keys present in the request, so a key sent with a null value clears that field
     * while an absent key leaves it unchanged. The run's status is neither read nor checked.
     */
    public Map<String, Object> updateProductionRun(String runId, Map<String, Object> data) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            if (request.containsKey("description")) run.set("description", request.get("description"));
            // quantity resets remainingWorkTime along with estimatedWorkTime, mirroring how
            // createProductionRun sets both.
            if (request.containsKey("quantity")) {
                run.set("estimatedWorkTime", request.get("quantity"));
                run.set("remainingWorkTime", request.get("quantity"));
            }
            if (request.containsKey("bomId")) run.set("location", request.get("bomId"));
            if (request.containsKey("facilityId")) run.set("facilityId", request.get("facilityId"));
            if (request.containsKey("variantCode")) run.set("universalId", request.get("variantCode"));
            if (request.containsKey("plannedStartDate")) run.set("estimatedStartDate", request.get("plannedStartDate"));
            if (request.containsKey("plannedEndDate")) run.set("estimatedCompletionDate", request.get("plannedEndDate"));
            run.update();

            Map<String, Object> result = toRunSummary(ec, run);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating production run {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update production run: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Moves the run to WeScheduled; "release" appears only in the error message when the
     * transition is not allowed.
     */
    public Map<String, Object> releaseProductionRun(String runId) {
        return transitionRun(runId, STATUS_SCHEDULED, "release");
    }

    /**
     * Moves the run to WeFrozen under the same transition rules as release.
     */
    public Map<String, Object> freezeProductionRun(String runId) {
        return transitionRun(runId, STATUS_FROZEN, "freeze");
    }

    /**
     * Closes a completed or cancelled run and stamps actualCompletionDate.
     */
    public Map<String, Object> closeProductionRun(String runId) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);
            String current = asString(run.getNoCheckSimple("statusId"));
            // The allowed source statuses are tested directly here rather than through
            // availableTransitions, so an active status profile does not change which runs this
            // method can close.
            if (!STATUS_COMPLETED.equals(current) && !STATUS_CANCELLED.equals(current)) {
                return errorResult("VALIDATION_ERROR", "Close requires completed or cancelled status");
            }
            run.set("statusId", STATUS_CLOSED);
            run.set("actualCompletionDate", new Timestamp(System.currentTimeMillis()));
            run.update();
            Map<String, Object> result = toRunSummary(ec, run);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error closing production run {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to close production run: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Sets any status the current status may move to; transitionRun stamps actualCompletionDate
     * when the target is WeClosed.
     */
    public Map<String, Object> updateStatus(String runId, String newStatus) {
        return transitionRun(runId, newStatus, "updateStatus");
    }

    /**
     * Read-only view of the run's current status and the statuses it may move to; no write
     * happens.
     */
    public Map<String, Object> getRunStatusOptions(String runId) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("workEffortId", runId);
            result.put("statusId", run.getNoCheckSimple("statusId"));
            result.put("availableTransitions", availableTransitions(ec, asString(run.getNoCheckSimple("statusId"))));

            EntityValue active = findActiveProfile(ec);
            if (active != null) {
                result.put("statusProfileCode", active.getNoCheckSimple("profileCode"));
            }
            return result;
        } catch (Exception e) {
            logger.error("Error getting status options {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get status options: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Compares what the run needs with what stock covers, summed over every required product. The
     * mode is checked before a context is opened, and only its exact uppercase names are accepted.
     */
    public Map<String, Object> checkMaterialAvailability(String runId, String mode) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        String normalized = asString(mode);
        if (isBlank(normalized) || !AVAIL_MODES.contains(normalized)) {
            return errorResult("VALIDATION_ERROR", "Unsupported availability mode: " + mode);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            // The run's own product is used as the requirement only when the BOM yields no
            // components.
            String productId = asString(run.getNoCheckSimple("sourceReferenceId"));
            BigDecimal runQty = toDecimal(run.getNoCheckSimple("estimatedWorkTime"));
            // The run needs the component inputs of its BOM, run quantity times quantity per unit;
            // a run without a BOM or components is checked against its own product.
            Map<String, BigDecimal> required = new LinkedHashMap<>();
            for (EntityValue item : ec.getEntity().find(BOM_ITEM).condition("bomId", run.getNoCheckSimple("location")).list()) {
                // Co-product and by-product BOM lines are outputs of the run, not inputs, so they
                // add no requirement.
                if (RECEIPT_TYPES.contains(asString(item.getNoCheckSimple("bomItemType")))) continue;
                // Lines with the same product add up. With run quantity 10, lines A×2 and A×1 need
                // 30 of A, and a line B×0.5 needs 5 of B.
                required.merge(asString(item.getNoCheckSimple("productId")),
                        runQty.multiply(toDecimal(item.getNoCheckSimple("quantity"))), BigDecimal::add);
            }
            if (required.isEmpty()) required.put(productId, runQty);

            BigDecimal needed = BigDecimal.ZERO, available = BigDecimal.ZERO, shortage = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> need : required.entrySet()) {
                BigDecimal onHand = BigDecimal.ZERO;
                // On-hand stock is the sum of availableToPromiseTotal over every Asset of the
                // product, across all facilities.
                EntityList assets = ec.getEntity().find(ASSET)
                        .condition("productId", need.getKey())
                        .list();
                for (EntityValue asset : assets) {
                    onHand = onHand.add(toDecimal(asset.getNoCheckSimple("availableToPromiseTotal")));
                }

                BigDecimal have = onHand;
                // In IN_TRANSIT mode, the planned quantity of each BUY plan order for the product
                // counts as available; other supply types are skipped.
                if ("IN_TRANSIT".equals(normalized)) {
                    EntityList plans = ec.getEntity().find(PLAN_ORDER)
                            .condition("productId", need.getKey())
                            .list();
                    for (EntityValue plan : plans) {
                        if (!"BUY".equals(asString(plan.getNoCheckSimple("supplyType")))) continue;
                        have = have.add(toDecimal(plan.getNoCheckSimple("plannedQty")));
                    }
                }

                needed = needed.add(need.getValue());
                available = available.add(have);
                // Shortage is clamped at zero per product, so a surplus of one product does not
                // cover another. Needing 30 A with 40 held and 5 B with 2 held gives requiredQty
                // 35, availableQty 42 and shortageQty 3.
                shortage = shortage.add(need.getValue().subtract(have).max(BigDecimal.ZERO));
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("workEffortId", runId);
            result.put("productId", productId);
            result.put("mode", normalized);
            result.put("requiredQty", needed);
            result.put("availableQty", available);
            result.put("shortageQty", shortage);
            // Sufficient only when no product is short, even though availableQty may exceed
            // requiredQty in total.
            result.put("isSufficient", shortage.compareTo(BigDecimal.ZERO) == 0);
            return result;
        } catch (Exception e) {
            logger.error("Error checking material availability {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to check material availability: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Operation-level report: operationSeqId and a positive reportQty are checked here, before
     * createReport checks runId, so a blank runId with a bad body reports the body error first.
     */
    public Map<String, Object> reportOperationProgress(String runId, Map<String, Object> data) {
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        if (isBlank(asString(request.get("operationSeqId")))) {
            return errorResult("VALIDATION_ERROR", "operationSeqId is required");
        }
        BigDecimal reportQty = toDecimal(request.get("reportQty"));
        if (reportQty.compareTo(BigDecimal.ZERO) <= 0) {
            return errorResult("VALIDATION_ERROR", "reportQty must be greater than 0");
        }
        return createReport(runId, "OPERATION", request);
    }

    /**
     * Order-level report with no body checks; a final report sets the run to WeCompleted inside
     * createReport.
     */
    public Map<String, Object> reportOrderCompletion(String runId, Map<String, Object> data) {
        return createReport(runId, "ORDER", data == null ? new HashMap<>() : data);
    }

    /**
     * Lists the run's reports in reportTime order, optionally limited to one level. The summary
     * covers the filtered rows only.
     */
    public Map<String, Object> listProductionReports(String runId, int pageIndex, int pageSize, String reportLevel) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        if (!isBlank(reportLevel) && !REPORT_LEVELS.contains(reportLevel)) {
            return errorResult("VALIDATION_ERROR", "Unsupported report level: " + reportLevel);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            List<EntityValue> reports = loadReports(ec, runId);
            List<Map<String, Object>> rows = new ArrayList<>();
            BigDecimal completedQty = BigDecimal.ZERO;
            for (EntityValue report : reports) {
                // With reportLevel OPERATION, no ORDER rows pass the filter, so
                // summary.completedQty comes out zero.
                if (!isBlank(reportLevel) && !reportLevel.equals(asString(report.getNoCheckSimple("reportLevel")))) continue;
                rows.add(toReportMap(report));
                // Only order-level reports count toward completedQty, the same rule toRunSummary
                // uses for quantityProduced.
                if ("ORDER".equals(asString(report.getNoCheckSimple("reportLevel")))) {
                    completedQty = completedQty.add(toDecimal(report.getNoCheckSimple("completedQty")));
                }
            }

            Map<String, Object> result = paginate(rows, pageIndex, pageSize);
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("completedQty", completedQty);
            // reportCount is the number of filtered rows, not the size of the returned page.
            summary.put("reportCount", rows.size());
            result.put("summary", summary);
            return result;
        } catch (Exception e) {
            logger.error("Error listing production reports {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list production reports: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Reserves stock on one Asset for the run by lowering its availableToPromiseTotal and
     * recording an ACTIVE reservation.
     */
    public Map<String, Object> reserveInventory(String runId, Map<String, Object> data) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String assetId = asString(request.get("assetId"));
        BigDecimal reserveQty = toDecimal(request.get("reserveQty"));

        if (isBlank(assetId)) return errorResult("VALIDATION_ERROR", "assetId is required");
        if (reserveQty.compareTo(BigDecimal.ZERO) <= 0) {
            return errorResult("VALIDATION_ERROR", "reserveQty must be greater than 0");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            EntityValue asset = ec.getEntity().find(ASSET).condition("assetId", assetId).one();
            if (asset == null) return errorResult("RESOURCE_NOT_FOUND", "Asset not found: " + assetId);

            BigDecimal atp = toDecimal(asset.getNoCheckSimple("availableToPromiseTotal"));
            // A reservation may not take ATP below zero; with ATP 15 a request for 20 returns
            // INSUFFICIENT_QUANTITY and changes nothing.
            if (atp.compareTo(reserveQty) < 0) {
                return errorResult("INSUFFICIENT_QUANTITY", "Insufficient ATP for reservation");
            }
            // ATP drops by the reserved amount, for example from 50 to 30 for a reservation of 20;
            // releaseInventoryReservation adds it back.
            asset.set("availableToPromiseTotal", atp.subtract(reserveQty));
            asset.update();

            EntityValue reservation = ec.getEntity().makeValue(RESERVATION);
            String reservationId = nextId("RSV");
            reservation.set("reservationId", reservationId);
            reservation.set("workEffortId", runId);
            reservation.set("assetId", assetId);
            reservation.set("productId", asset.getNoCheckSimple("productId"));
            reservation.set("facilityId", asset.getNoCheckSimple("facilityId"));
            reservation.set("reserveQty", reserveQty);
            // reserveQty and reservedQty hold the same amount; release and list use reserveQty
            // minus releasedQty as the open amount.
            reservation.set("reservedQty", reserveQty);
            reservation.set("releasedQty", BigDecimal.ZERO);
            reservation.set("statusId", "ACTIVE");
            reservation.set("lotNumber", request.get("lotNumber"));
            reservation.set("serialNumber", request.get("serialNumber"));
            reservation.set("reason", request.get("reason"));
            reservation.set("reservationDate", new Timestamp(System.currentTimeMillis()));
            reservation.create();

            Map<String, Object> result = toReservationMap(reservation);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error reserving inventory {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to reserve inventory: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Releases all or part of a reservation's open amount back to the Asset. The reservation must
     * belong to the given run.
     */
    public Map<String, Object> releaseInventoryReservation(String runId, String reservationId, Map<String, Object> data) {
        if (isBlank(runId) || isBlank(reservationId)) {
            return errorResult("VALIDATION_ERROR", "runId and reservationId are required");
        }
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue reservation = ec.getEntity().find(RESERVATION)
                    .condition("workEffortId", runId)
                    .condition("reservationId", reservationId)
                    .one();
            if (reservation == null) return errorResult("RESOURCE_NOT_FOUND", "Reservation not found: " + reservationId);

            BigDecimal reserved = toDecimal(reservation.getNoCheckSimple("reserveQty"));
            BigDecimal released = toDecimal(reservation.getNoCheckSimple("releasedQty"));
            BigDecimal remaining = reserved.subtract(released);
            // With no releaseQty, the whole open amount is released: reserveQty 20 with
            // releasedQty 5 releases 15.
            BigDecimal releaseQty = request.get("releaseQty") == null ? remaining : toDecimal(request.get("releaseQty"));

            // The release must be positive and no larger than the open amount, so a reservation
            // already fully released rejects any further release.
            if (releaseQty.compareTo(BigDecimal.ZERO) <= 0 || releaseQty.compareTo(remaining) > 0) {
                return errorResult("VALIDATION_ERROR", "releaseQty exceeds remaining reserved quantity");
            }

            EntityValue asset = ec.getEntity().find(ASSET)
                    .condition("assetId", reservation.getNoCheckSimple("assetId"))
                    .one();
            // ATP is restored only when the Asset still exists; the reservation is updated either
            // way.
            if (asset != null) {
                asset.set("availableToPromiseTotal", toDecimal(asset.getNoCheckSimple("availableToPromiseTotal")).add(releaseQty));
                asset.update();
            }

            BigDecimal newReleased = released.add(releaseQty);
            reservation.set("releasedQty", newReleased);
            // The reservation becomes RELEASED once releasedQty reaches reserveQty. Releasing 10
            // of an open 15 leaves it ACTIVE with releasedQty 15 of 20, and only the final release
            // stamps releaseDate.
            String status = newReleased.compareTo(reserved) >= 0 ? "RELEASED" : "ACTIVE";
            reservation.set("statusId", status);
            if ("RELEASED".equals(status)) {
                reservation.set("releaseDate", new Timestamp(System.currentTimeMillis()));
            }
            reservation.update();

            Map<String, Object> result = toReservationMap(reservation);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error releasing reservation {}", reservationId, e);
            return errorResult("INTERNAL_ERROR", "Failed to release reservation: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists the run's reservations, newest reservationDate first, optionally by status; the
     * summary covers only the filtered rows.
     */
    public Map<String, Object> listInventoryReservations(String runId, int pageIndex, int pageSize, String statusId) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        if (!isBlank(statusId) && !RESERVATION_STATUSES.contains(statusId)) {
            return errorResult("VALIDATION_ERROR", "Unsupported reservation status: " + statusId);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            EntityList list = ec.getEntity().find(RESERVATION)
                    .condition("workEffortId", runId)
                    .orderBy("-reservationDate")
                    .list();
            List<Map<String, Object>> rows = new ArrayList<>();
            BigDecimal activeReserved = BigDecimal.ZERO;
            int releasedCount = 0;
            for (EntityValue item : list) {
                if (!isBlank(statusId) && !statusId.equals(asString(item.getNoCheckSimple("statusId")))) continue;
                rows.add(toReservationMap(item));
                // The open amount of each row is reserveQty minus releasedQty; only ACTIVE rows
                // add to activeReservedQty, so filtering on RELEASED yields zero there.
                BigDecimal remaining = toDecimal(item.getNoCheckSimple("reserveQty"))
                        .subtract(toDecimal(item.getNoCheckSimple("releasedQty")));
                if ("ACTIVE".equals(asString(item.getNoCheckSimple("statusId")))) activeReserved = activeReserved.add(remaining);
                if ("RELEASED".equals(asString(item.getNoCheckSimple("statusId")))) releasedCount++;
            }

            Map<String, Object> result = paginate(rows, pageIndex, pageSize);
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("activeReservedQty", activeReserved);
            summary.put("releasedCount", releasedCount);
            result.put("summary", summary);
            return result;
        } catch (Exception e) {
            logger.error("Error listing reservations {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list reservations: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Issues stock from one Asset to the run: ATP is lowered and an ISSUE transaction records the
     * quantity, the lot and the serial.
     */
    public Map<String, Object> issueMaterial(String runId, Map<String, Object> data) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String assetId = asString(request.get("assetId"));
        BigDecimal issueQty = toDecimal(request.get("issueQty"));

        if (isBlank(assetId)) return errorResult("VALIDATION_ERROR", "assetId is required");
        if (issueQty.compareTo(BigDecimal.ZERO) <= 0) return errorResult("VALIDATION_ERROR", "issueQty must be greater than 0");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);
            EntityValue asset = ec.getEntity().find(ASSET).condition("assetId", assetId).one();
            if (asset == null) return errorResult("RESOURCE_NOT_FOUND", "Asset not found: " + assetId);

            BigDecimal atp = toDecimal(asset.getNoCheckSimple("availableToPromiseTotal"));
            // As with reservations, an issue may not take ATP below zero.
            if (atp.compareTo(issueQty) < 0) {
                return errorResult("INSUFFICIENT_QUANTITY", "Insufficient ATP for issue");
            }
            asset.set("availableToPromiseTotal", atp.subtract(issueQty));
            asset.update();

            EntityValue txn = ec.getEntity().makeValue(MATERIAL_TXN);
            String txnId = nextId("TXN");
            txn.set("txnId", txnId);
            txn.set("workEffortId", runId);
            txn.set("assetId", assetId);
            txn.set("productId", asset.getNoCheckSimple("productId"));
            txn.set("facilityId", asset.getNoCheckSimple("facilityId"));
            txn.set("txnType", "ISSUE");
            // issueQty, quantity and remainingQty start equal and returnQty at zero;
            // returnIssuedMaterial lowers remainingQty as stock comes back.
            txn.set("issueQty", issueQty);
            txn.set("quantity", issueQty);
            txn.set("remainingQty", issueQty);
            txn.set("returnQty", BigDecimal.ZERO);
            txn.set("statusId", "ISSUED");
            txn.set("lotNumber", request.get("lotNumber"));
            txn.set("serialNumber", request.get("serialNumber"));
            txn.set("reason", request.get("reason"));
            txn.set("txnDate", new Timestamp(System.currentTimeMillis()));
            txn.create();

            Map<String, Object> result = toTxnMap(txn);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error issuing material {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to issue material: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns some or all of an ISSUE transaction's remaining quantity: ATP goes back up, the
     * issue row is updated, and a linked RETURN transaction is written.
     */
    public Map<String, Object> returnIssuedMaterial(String runId, String txnId, Map<String, Object> data) {
        if (isBlank(runId) || isBlank(txnId)) return errorResult("VALIDATION_ERROR", "runId and txnId are required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue issue = ec.getEntity().find(MATERIAL_TXN)
                    .condition("workEffortId", runId)
                    .condition("txnId", txnId)
                    .one();
            if (issue == null) return errorResult("RESOURCE_NOT_FOUND", "Material transaction not found: " + txnId);
            // Returning a RETURN row is refused, so a return cannot itself be reversed through
            // this method.
            if (!"ISSUE".equals(asString(issue.getNoCheckSimple("txnType")))) {
                return errorResult("FORBIDDEN", "Only ISSUE transactions can be returned");
            }

            BigDecimal remaining = toDecimal(issue.getNoCheckSimple("remainingQty"));
            // With no returnQty, everything still outstanding on the issue is returned.
            BigDecimal returnQty = request.get("returnQty") == null ? remaining : toDecimal(request.get("returnQty"));
            if (returnQty.compareTo(BigDecimal.ZERO) <= 0 || returnQty.compareTo(remaining) > 0) {
                return errorResult("VALIDATION_ERROR", "returnQty exceeds remaining issued quantity");
            }

            EntityValue asset = ec.getEntity().find(ASSET)
                    .condition("assetId", issue.getNoCheckSimple("assetId"))
                    .one();
            if (asset != null) {
                asset.set("availableToPromiseTotal", toDecimal(asset.getNoCheckSimple("availableToPromiseTotal")).add(returnQty));
                asset.update();
            }

            // Issuing 10 and returning 4 leaves remainingQty 6 and status PARTIAL_RETURNED; a
            // second call with no returnQty then returns 6 and leaves 0 and RETURNED.
            BigDecimal newRemaining = remaining.subtract(returnQty);
            issue.set("remainingQty", newRemaining);
            issue.set("returnQty", toDecimal(issue.getNoCheckSimple("returnQty")).add(returnQty));
            issue.set("statusId", newRemaining.compareTo(BigDecimal.ZERO) == 0 ? "RETURNED" : "PARTIAL_RETURNED");

            // The return row copies the issue's asset, product, facility, lot and serial, and
            // points back to the issue through sourceTxnId.
            EntityValue ret = ec.getEntity().makeValue(MATERIAL_TXN);
            String returnTxnId = nextId("RTN");
            ret.set("txnId", returnTxnId);
            ret.set("workEffortId", runId);
            ret.set("assetId", issue.getNoCheckSimple("assetId"));
            ret.set("productId", issue.getNoCheckSimple("productId"));
            ret.set("facilityId", issue.getNoCheckSimple("facilityId"));
            ret.set("txnType", "RETURN");
            ret.set("returnQty", returnQty);
            ret.set("quantity", returnQty);
            ret.set("remainingQty", BigDecimal.ZERO);
            ret.set("statusId", "RETURNED");
            ret.set("sourceTxnId", txnId);
            ret.set("lotNumber", issue.getNoCheckSimple("lotNumber"));
            ret.set("serialNumber", issue.getNoCheckSimple("serialNumber"));
            ret.set("reason", request.get("reason"));
            ret.set("txnDate", new Timestamp(System.currentTimeMillis()));
            ret.create();

            // The issue is saved after the return row is built so that returnTxnId and the
            // quantity changes go out in one update; after several partial returns it holds only
            // the latest return's id.
            issue.set("returnTxnId", returnTxnId);
            issue.update();

            Map<String, Object> result = toTxnMap(issue);
            result.put("returnTxnId", returnTxnId);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error returning material {}", txnId, e);
            return errorResult("INTERNAL_ERROR", "Failed to return material: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists the run's material transactions, newest txnDate first, optionally of one type. The
     * totals always cover every transaction of the run.
     */
    public Map<String, Object> listMaterialTransactions(String runId, int pageIndex, int pageSize, String txnType) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        if (!isBlank(txnType) && !TXN_TYPES.contains(txnType)) {
            return errorResult("VALIDATION_ERROR", "Unsupported transaction type: " + txnType);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            EntityList list = ec.getEntity().find(MATERIAL_TXN)
                    .condition("workEffortId", runId)
                    .orderBy("-txnDate")
                    .list();
            List<Map<String, Object>> rows = new ArrayList<>();
            BigDecimal totalIssued = BigDecimal.ZERO;
            BigDecimal totalReturned = BigDecimal.ZERO;
            int issueCount = 0;
            int returnCount = 0;
            int batchCount = 0;
            int serialCount = 0;
            // Totals are accumulated before the type filter is applied, so the summary stays the
            // same whichever txnType is requested.
            for (EntityValue item : list) {
                String type = asString(item.getNoCheckSimple("txnType"));
                if ("ISSUE".equals(type)) {
                    totalIssued = totalIssued.add(toDecimal(item.getNoCheckSimple("issueQty")));
                    issueCount++;
                    // Lot and serial counts come from ISSUE rows only; a RETURN row copies the
                    // issue's lot and serial and would otherwise count twice.
                    if (!isBlank(asString(item.getNoCheckSimple("lotNumber")))) batchCount++;
                    if (!isBlank(asString(item.getNoCheckSimple("serialNumber")))) serialCount++;
                } else if ("RETURN".equals(type)) {
                    totalReturned = totalReturned.add(toDecimal(item.getNoCheckSimple("returnQty")));
                    returnCount++;
                }

                if (!isBlank(txnType) && !txnType.equals(type)) continue;
                rows.add(toTxnMap(item));
            }

            Map<String, Object> result = paginate(rows, pageIndex, pageSize);
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("totalIssuedQty", totalIssued);
            summary.put("totalReturnedQty", totalReturned);
            // Issues of 10 and 5 with a return of 4 give totalIssuedQty 15, totalReturnedQty 4 and
            // outstandingQty 11.
            summary.put("outstandingQty", totalIssued.subtract(totalReturned));
            summary.put("issueTxnCount", issueCount);
            summary.put("returnTxnCount", returnCount);
            summary.put("batchManagedCount", batchCount);
            summary.put("serialManagedCount", serialCount);
            result.put("summary", summary);
            return result;
        } catch (Exception e) {
            logger.error("Error listing material transactions {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list material transactions: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Records a co-product or by-product output of the run. The product must appear in the run's
     * BOM with a bomItemType equal to the receipt type.
     */
    public Map<String, Object> receiveGoodsReceipt(String runId, Map<String, Object> data) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String receiptType = asString(request.get("receiptType"));
        String productId = asString(request.get("productId"));
        BigDecimal receiptQty = toDecimal(request.get("receiptQty"));

        // The receipt type is checked against RECEIPT_TYPES before a context is opened; a blank
        // type is reported as unsupported.
        if (isBlank(receiptType) || !RECEIPT_TYPES.contains(receiptType)) {
            return errorResult("VALIDATION_ERROR", "Unsupported receipt type: " + receiptType);
        }
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        if (receiptQty.compareTo(BigDecimal.ZERO) <= 0) {
            return errorResult("VALIDATION_ERROR", "receiptQty must be greater than 0");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            // The run's BOM id is kept in the WorkEffort location field.
            String bomId = asString(run.getNoCheckSimple("location"));
            EntityList bomItems = ec.getEntity().find(BOM_ITEM).condition("bomId", bomId).list();
            boolean matched = false;
            String itemSeqId = null;
            for (EntityValue bomItem : bomItems) {
                if (!productId.equals(asString(bomItem.getNoCheckSimple("productId")))) continue;
                if (!receiptType.equals(asString(bomItem.getNoCheckSimple("bomItemType")))) continue;
                matched = true;
                itemSeqId = asString(bomItem.getNoCheckSimple("itemSeqId"));
                // The first BOM line that matches supplies the itemSeqId stored on the receipt.
                break;
            }
            if (!matched) {
                return errorResult("VALIDATION_ERROR", "Product is not a " + receiptType + " output of BOM " + bomId);
            }

            String assetId = asString(request.get("assetId"));
            // The asset is optional. When assetId resolves, both ATP and quantityOnHandTotal rise
            // by the receipt quantity; an assetId that finds nothing is still stored on the
            // receipt, with no stock change.
            EntityValue asset = isBlank(assetId) ? null : ec.getEntity().find(ASSET).condition("assetId", assetId).one();
            if (asset != null) {
                asset.set("availableToPromiseTotal", toDecimal(asset.getNoCheckSimple("availableToPromiseTotal")).add(receiptQty));
                asset.set("quantityOnHandTotal", toDecimal(asset.getNoCheckSimple("quantityOnHandTotal")).add(receiptQty));
                asset.update();
            }

            EntityValue receipt = ec.getEntity().makeValue(GOODS_RECEIPT);
            receipt.set("receiptId", nextId("GR"));
            receipt.set("workEffortId", runId);
            receipt.set("productId", productId);
            receipt.set("assetId", assetId);
            // The receipt takes its facility from the run, not from the request or the asset.
            receipt.set("facilityId", run.getNoCheckSimple("facilityId"));
            receipt.set("receiptType", receiptType);
            receipt.set("sourceBomItemSeqId", itemSeqId);
            receipt.set("receiptQty", receiptQty);
            receipt.set("statusId", "RECEIVED");
            receipt.set("lotNumber", request.get("lotNumber"));
            receipt.set("serialNumber", request.get("serialNumber"));
            receipt.set("reason", request.get("reason"));
            receipt.set("receiptDate", new Timestamp(System.currentTimeMillis()));
            receipt.create();

            Map<String, Object> result = toReceiptMap(receipt);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error receiving goods {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to receive goods: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists the run's receipts, newest receiptDate first. Rows are filtered by receiptType, but
     * the summary covers every receipt of the run.
     */
    public Map<String, Object> listGoodsReceipts(String runId, int pageIndex, int pageSize, String receiptType) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        if (!isBlank(receiptType) && !RECEIPT_TYPES.contains(receiptType)) {
            return errorResult("VALIDATION_ERROR", "Unsupported receipt type: " + receiptType);
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            List<EntityValue> receipts = loadReceipts(ec, runId);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : receipts) {
                if (!isBlank(receiptType) && !receiptType.equals(asString(item.getNoCheckSimple("receiptType")))) continue;
                rows.add(toReceiptMap(item));
            }

            Map<String, Object> result = paginate(rows, pageIndex, pageSize);
            result.put("summary", goodsReceiptSummary(ec, runId, receipts));
            return result;
        } catch (Exception e) {
            logger.error("Error listing goods receipts {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list goods receipts: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates or replaces a status profile by code, with its states and transitions, and
     * optionally makes it the active one. Input is fully validated before any context is opened.
     */
    public Map<String, Object> upsertStatusProfile(String profileCode, Map<String, Object> data) {
        String code = normalizeProfileCode(profileCode);
        if (isBlank(code)) return errorResult("VALIDATION_ERROR", "profileCode is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        List<Map<String, Object>> states = asMapList(request.get("states"));
        List<Map<String, Object>> transitions = asMapList(request.get("transitions"));
        // At least one state is required; transitions may be empty, in which case an active
        // profile gives every status an empty list of targets.
        if (states.isEmpty()) return errorResult("VALIDATION_ERROR", "states are required");

        Set<String> statusIds = new HashSet<>();
        for (Map<String, Object> s : states) {
            String statusId = asString(s.get("statusId"));
            if (isBlank(statusId)) return errorResult("VALIDATION_ERROR", "state statusId is required");
            statusIds.add(statusId);
        }

        // Both ends of each transition must name a submitted state; a blank end becomes null and
        // fails this check.
        for (Map<String, Object> tr : transitions) {
            String from = asString(tr.get("fromStatusId"));
            String to = asString(tr.get("toStatusId"));
            if (!statusIds.contains(from) || !statusIds.contains(to)) {
                return errorResult("VALIDATION_ERROR", "Transition references unknown status");
            }
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue profile = ec.getEntity().find(STATUS_PROFILE)
                    .condition("profileCode", code)
                    .one();
            // Profiles are matched by their normalized code, so "std" and " STD " update the same
            // row.
            boolean creating = profile == null;
            if (creating) {
                profile = ec.getEntity().makeValue(STATUS_PROFILE);
                profile.set("profileId", nextId("PRF"));
                profile.set("profileCode", code);
            }
            profile.set("profileName", firstNonBlank(asString(request.get("profileName")), code));
            profile.set("description", request.get("description"));
            profile.set("updatedDate", new Timestamp(System.currentTimeMillis()));

            // activate is accepted as Boolean true or as the text "true" in any case.
            boolean activate = Boolean.TRUE.equals(request.get("activate")) || "true".equalsIgnoreCase(asString(request.get("activate")));
            if (activate) deactivateProfiles(ec);
            // A profile that is not being activated keeps its current flag on update and starts as
            // "N" on create.
            if (activate) profile.set("isActive", "Y");
            else if (creating) profile.set("isActive", "N");

            if (creating) profile.create();
            else profile.update();

            String profileId = asString(profile.getNoCheckSimple("profileId"));
            EntityList oldStates = ec.getEntity().find(STATUS_STATE).condition("profileId", profileId).list();
            // Existing states and transitions are deleted and rebuilt from the request, so an
            // upsert replaces them entirely rather than merging.
            for (EntityValue old : oldStates) old.delete();
            EntityList oldTrans = ec.getEntity().find(STATUS_TRANSITION).condition("profileId", profileId).list();
            for (EntityValue old : oldTrans) old.delete();

            // Each state row gets a fresh id; isInitial and isTerminal are stored as "Y" or "N"
            // through truthFlag.
            for (Map<String, Object> state : states) {
                EntityValue row = ec.getEntity().makeValue(STATUS_STATE);
                row.set("stateId", nextId("ST"));
                row.set("profileId", profileId);
                row.set("statusId", state.get("statusId"));
                row.set("statusName", state.get("statusName"));
                row.set("sequenceNum", state.get("sequenceNum"));
                row.set("isInitial", truthFlag(state.get("isInitial")));
                row.set("isTerminal", truthFlag(state.get("isTerminal")));
                row.create();
            }

            for (Map<String, Object> transition : transitions) {
                EntityValue row = ec.getEntity().makeValue(STATUS_TRANSITION);
                row.set("transitionId", nextId("TR"));
                row.set("profileId", profileId);
                row.set("fromStatusId", transition.get("fromStatusId"));
                row.set("toStatusId", transition.get("toStatusId"));
                row.set("description", transition.get("description"));
                row.create();
            }

            Map<String, Object> result = toProfileMap(profile);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error upserting status profile {}", code, e);
            return errorResult("INTERNAL_ERROR", "Failed to upsert status profile: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Makes the named profile the active one after clearing the flag on every other profile.
     */
    public Map<String, Object> activateStatusProfile(String profileCode) {
        String code = normalizeProfileCode(profileCode);
        if (isBlank(code)) return errorResult("VALIDATION_ERROR", "profileCode is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue profile = ec.getEntity().find(STATUS_PROFILE).condition("profileCode", code).one();
            if (profile == null) return errorResult("RESOURCE_NOT_FOUND", "Status profile not found: " + code);
            // Clearing first leaves this profile as the only "Y" row that this method sets; it is
            // then flagged "Y" itself.
            deactivateProfiles(ec);
            profile.set("isActive", "Y");
            profile.update();
            Map<String, Object> result = toProfileMap(profile);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error activating status profile {}", code, e);
            return errorResult("INTERNAL_ERROR", "Failed to activate status profile: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns every profile ordered by code, without paging.
     */
    public Map<String, Object> listStatusProfiles() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityList list = ec.getEntity().find(STATUS_PROFILE).orderBy("profileCode").list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) rows.add(toProfileMap(item));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", rows);
            result.put("totalCount", rows.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing status profiles", e);
            return errorResult("INTERNAL_ERROR", "Failed to list status profiles: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns one profile's header fields by normalized code; states and transitions are not
     * included.
     */
    public Map<String, Object> getStatusProfile(String profileCode) {
        String code = normalizeProfileCode(profileCode);
        if (isBlank(code)) return errorResult("VALIDATION_ERROR", "profileCode is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue profile = ec.getEntity().find(STATUS_PROFILE).condition("profileCode", code).one();
            if (profile == null) return errorResult("RESOURCE_NOT_FOUND", "Status profile not found: " + code);
            return toProfileMap(profile);
        } catch (Exception e) {
            logger.error("Error getting status profile {}", code, e);
            return errorResult("INTERNAL_ERROR", "Failed to get status profile: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Reports the run's production mode, NON_BATCH when no config row exists.
     */
    public Map<String, Object> getProductionMode(String runId) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);
            EntityValue config = findModeConfig(ec, runId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("workEffortId", runId);
            // productionMode is read first and mode second, since saveModeConfig writes both;
            // NON_BATCH is the last fallback when both are blank.
            result.put("productionMode", config == null ? "NON_BATCH" : firstNonBlank(
                    asString(config.getNoCheckSimple("productionMode")),
                    asString(config.getNoCheckSimple("mode")),
                    "NON_BATCH"));
            result.put("batchSize", config == null ? null : config.getNoCheckSimple("batchSize"));
            return result;
        } catch (Exception e) {
            logger.error("Error getting production mode {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get production mode: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Sets the run's production mode and optional batch size. Input such as "batch" or "non-batch"
     * is normalized before it is checked against PRODUCTION_MODES.
     */
    public Map<String, Object> updateProductionMode(String runId, Map<String, Object> data) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String mode = normalizeMode(request.get("productionMode"));
        if (isBlank(mode) || !PRODUCTION_MODES.contains(mode)) {
            return errorResult("VALIDATION_ERROR", "Unsupported production mode: " + request.get("productionMode"));
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);
            // saveModeConfig creates the config row on first use and updates it afterwards.
            saveModeConfig(ec, runId, mode, request.get("batchSize"));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("workEffortId", runId);
            result.put("productionMode", mode);
            // The result echoes request values rather than re-reading the stored config row.
            result.put("batchSize", request.get("batchSize"));
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating production mode {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update production mode: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns the run's repair stage rows in sequenceNum order, with the count of COMPLETED rows
     * beside the fixed total from REPAIR_STAGES.
     */
    public Map<String, Object> getRepairLifecycle(String runId) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            EntityList stages = ec.getEntity().find(REPAIR_LIFECYCLE)
                    .condition("workEffortId", runId)
                    .orderBy("sequenceNum")
                    .list();

            List<Map<String, Object>> rows = new ArrayList<>();
            int completed = 0;
            for (EntityValue stage : stages) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("lifecycleId", stage.getNoCheckSimple("lifecycleId"));
                row.put("stageCode", stage.getNoCheckSimple("stageCode"));
                row.put("stageStatus", stage.getNoCheckSimple("stageStatus"));
                row.put("sequenceNum", stage.getNoCheckSimple("sequenceNum"));
                rows.add(row);
                if ("COMPLETED".equals(asString(stage.getNoCheckSimple("stageStatus")))) completed++;
            }

            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("completedStageCount", completed);
            summary.put("totalStageCount", REPAIR_STAGES.size());

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("workEffortId", runId);
            result.put("data", rows);
            result.put("summary", summary);
            return result;
        } catch (Exception e) {
            logger.error("Error getting repair lifecycle {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get repair lifecycle: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Records the next repair stage; stages must come in REPAIR_STAGES order, one per call.
     */
    public Map<String, Object> advanceRepairLifecycle(String runId, Map<String, Object> data) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        Map<String, Object> request = data == null ? new HashMap<>() : data;
        String stageCode = asString(request.get("stageCode"));
        if (isBlank(stageCode) || !REPAIR_STAGES.contains(stageCode)) {
            return errorResult("VALIDATION_ERROR", "Unsupported repair stage: " + stageCode);
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            EntityList stages = ec.getEntity().find(REPAIR_LIFECYCLE)
                    .condition("workEffortId", runId)
                    .list();
            // Only rows with status COMPLETED advance the sequence; a row saved with any other
            // stageStatus leaves the same stage expected on the next call.
            int completedCount = 0;
            for (EntityValue stage : stages) {
                if ("COMPLETED".equals(asString(stage.getNoCheckSimple("stageStatus")))) {
                    completedCount++;
                }
            }

            // With 2 completed rows the expected stage is INSPECTION. Once all 6 are completed,
            // expected is null and every further stage code is refused.
            String expected = completedCount >= REPAIR_STAGES.size() ? null : REPAIR_STAGES.get(completedCount);
            if (!stageCode.equals(expected)) {
                return errorResult("FORBIDDEN", "Repair stage must advance sequentially; expected " + expected);
            }

            EntityValue row = ec.getEntity().makeValue(REPAIR_LIFECYCLE);
            row.set("lifecycleId", nextId("RPR"));
            row.set("workEffortId", runId);
            row.set("stageCode", stageCode);
            // stageStatus defaults to COMPLETED; a caller that passes another status records the
            // stage without moving the sequence on.
            row.set("stageStatus", firstNonBlank(asString(request.get("stageStatus")), "COMPLETED"));
            // sequenceNum is the completed count plus one, so INSPECTION after two completed
            // stages gets 3.
            row.set("sequenceNum", completedCount + 1);
            row.set("note", request.get("note"));
            row.set("completedDate", new Timestamp(System.currentTimeMillis()));
            row.create();

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("workEffortId", runId);
            result.put("stageCode", stageCode);
            result.put("stageStatus", row.getNoCheckSimple("stageStatus"));
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error advancing repair lifecycle {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to advance repair lifecycle: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Shared by release, freeze and updateStatus: the target must be in availableTransitions for
     * the run's current status; action only labels the error message.
     */
    private Map<String, Object> transitionRun(String runId, String newStatus, String action) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        if (isBlank(newStatus)) return errorResult("VALIDATION_ERROR", "statusId is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            String current = asString(run.getNoCheckSimple("statusId"));
            // Transition rules come from the active profile when there is one, so a profile that
            // omits a move blocks it even when DEFAULT_TRANSITIONS would allow it.
            List<String> allowed = availableTransitions(ec, current);
            if (!allowed.contains(newStatus)) {
                return errorResult("VALIDATION_ERROR", "Invalid " + action + " transition from " + current + " to " + newStatus);
            }

            run.set("statusId", newStatus);
            // Closing through a transition stamps actualCompletionDate, just as closeProductionRun
            // does.
            if (STATUS_CLOSED.equals(newStatus)) {
                run.set("actualCompletionDate", new Timestamp(System.currentTimeMillis()));
            }
            run.update();

            Map<String, Object> result = toRunSummary(ec, run);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error transitioning production run {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update production run status: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Writes a report log row for the run at the given level and returns it with the run's status
     * after the call.
     */
    private Map<String, Object> createReport(String runId, String reportLevel, Map<String, Object> request) {
        if (isBlank(runId)) return errorResult("VALIDATION_ERROR", "runId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue run = findRun(ec, runId);
            if (run == null) return errorResult("RESOURCE_NOT_FOUND", "Production run not found: " + runId);

            EntityValue report = ec.getEntity().makeValue(REPORT_LOG);
            report.set("reportId", nextId("RPT"));
            report.set("workEffortId", runId);
            report.set("operationSeqId", request.get("operationSeqId"));
            report.set("reportLevel", reportLevel);
            report.set("reportQty", request.get("reportQty"));
            // completedQty falls back to reportQty and then to zero, so a report carrying only
            // reportQty 5 records completedQty 5.
            report.set("completedQty", firstNonNull(request.get("completedQty"), request.get("reportQty"), BigDecimal.ZERO));
            report.set("rejectedQty", firstNonNull(request.get("rejectedQty"), BigDecimal.ZERO));
            // finalReport is accepted as Boolean true or as the text "true" in any case, and
            // stored as "Y" or "N".
            boolean finalReport = Boolean.TRUE.equals(request.get("finalReport")) || "true".equalsIgnoreCase(asString(request.get("finalReport")));
            report.set("isFinalReport", finalReport ? "Y" : "N");
            report.set("reportTime", new Timestamp(System.currentTimeMillis()));
            report.set("note", request.get("note"));
            report.create();

            // Only a final order-level report changes the run: its status is set to WeCompleted in
            // the same call.
            if (finalReport && "ORDER".equals(reportLevel)) {
                run.set("statusId", STATUS_COMPLETED);
                run.update();
            }

            Map<String, Object> result = toReportMap(report);
            // The status comes from the in-memory run, so it shows WeCompleted right after a final
            // order report.
            result.put("statusId", run.getNoCheckSimple("statusId"));
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error reporting production progress {}", runId, e);
            return errorResult("INTERNAL_ERROR", "Failed to report production progress: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Matches on both id and run type, so a WorkEffort that is not a production run returns null
     * and callers answer RESOURCE_NOT_FOUND.
     */
    private static EntityValue findRun(ExecutionContext ec, String runId) {
        return ec.getEntity().find(WORK_EFFORT)
                .condition("workEffortId", runId)
                .condition("workEffortTypeEnumId", RUN_TYPE)
                .one();
    }

    /**
     * Returns the first profile flagged "Y", or null. The find has no order, so if several
     * profiles carry the flag, which one wins is not defined here.
     */
    private static EntityValue findActiveProfile(ExecutionContext ec) {
        EntityList list = ec.getEntity().find(STATUS_PROFILE)
                .condition("isActive", "Y")
                .list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * With an active profile, returns the non-blank toStatusId of each of its transitions from the
     * current status; without one, uses DEFAULT_TRANSITIONS.
     */
    private static List<String> availableTransitions(ExecutionContext ec, String current) {
        EntityValue active = findActiveProfile(ec);
        if (active != null) {
            EntityList transitions = ec.getEntity().find(STATUS_TRANSITION)
                    .condition("profileId", active.getNoCheckSimple("profileId"))
                    .condition("fromStatusId", current)
                    .list();
            List<String> targets = new ArrayList<>();
            for (EntityValue item : transitions) {
                String to = asString(item.getNoCheckSimple("toStatusId"));
                if (!isBlank(to)) targets.add(to);
            }
            return targets;
        }
        // A status missing from the default map, such as WeClosed, gets an empty list, so no
        // transition out of it is allowed.
        return DEFAULT_TRANSITIONS.getOrDefault(current, List.of());
    }

    /**
     * Flips every profile flagged "Y" to "N", one update each; callers then set the flag on the
     * profile they want active.
     */
    private static void deactivateProfiles(ExecutionContext ec) {
        EntityList list = ec.getEntity().find(STATUS_PROFILE).list();
        for (EntityValue item : list) {
            if ("Y".equals(asString(item.getNoCheckSimple("isActive")))) {
                item.set("isActive", "N");
                item.update();
            }
        }
    }

    /**
     * Expects at most one config row per run, since the find uses one().
     */
    private static EntityValue findModeConfig(ExecutionContext ec, String runId) {
        return ec.getEntity().find(MODE_CONFIG).condition("workEffortId", runId).one();
    }

    /**
     * Creates or updates the run's mode config. A blank mode keeps the stored mode and a null
     * batchSize keeps the stored size, so each can change alone; updatedDate is set on every call.
     */
    private static void saveModeConfig(ExecutionContext ec, String runId, String mode, Object batchSize) {
        EntityValue config = findModeConfig(ec, runId);
        boolean creating = config == null;
        if (creating) {
            config = ec.getEntity().makeValue(MODE_CONFIG);
            config.set("modeId", nextId("MODE"));
            config.set("workEffortId", runId);
        }
        // Both productionMode and mode get the same value, so either field reads the same when
        // getProductionMode falls back from one to the other.
        if (!isBlank(mode)) {
            config.set("productionMode", mode);
            config.set("mode", mode);
        }
        if (batchSize != null) {
            config.set("batchSize", batchSize);
        }
        config.set("updatedDate", new Timestamp(System.currentTimeMillis()));
        if (creating) config.create();
        else config.update();
    }

    /**
     * Loads the run's reports oldest first into a plain list that callers can loop over.
     */
    private static List<EntityValue> loadReports(ExecutionContext ec, String runId) {
        EntityList list = ec.getEntity().find(REPORT_LOG)
                .condition("workEffortId", runId)
                .orderBy("reportTime")
                .list();
        List<EntityValue> rows = new ArrayList<>();
        for (EntityValue item : list) rows.add(item);
        return rows;
    }

    /**
     * Loads the run's receipts newest first; the same list feeds both the rows and the summary.
     */
    private static List<EntityValue> loadReceipts(ExecutionContext ec, String runId) {
        EntityList list = ec.getEntity().find(GOODS_RECEIPT)
                .condition("workEffortId", runId)
                .orderBy("-receiptDate")
                .list();
        List<EntityValue> rows = new ArrayList<>();
        for (EntityValue item : list) rows.add(item);
        return rows;
    }

    /**
     * Totals the given receipts: quantity and count per receipt type, and how many carry a lot or
     * a serial number. The overall total counts every row, whatever its type.
     */
    private static Map<String, Object> goodsReceiptSummary(ExecutionContext ec, String runId, List<EntityValue> receipts) {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal coQty = BigDecimal.ZERO;
        BigDecimal byQty = BigDecimal.ZERO;
        int coCount = 0;
        int byCount = 0;
        int batchCount = 0;
        int serialCount = 0;

        for (EntityValue item : receipts) {
            BigDecimal qty = toDecimal(item.getNoCheckSimple("receiptQty"));
            total = total.add(qty);

            String type = asString(item.getNoCheckSimple("receiptType"));
            if ("CO_PRODUCT".equals(type)) {
                coQty = coQty.add(qty);
                coCount++;
            } else if ("BY_PRODUCT".equals(type)) {
                byQty = byQty.add(qty);
                byCount++;
            }

            if (!isBlank(asString(item.getNoCheckSimple("lotNumber")))) batchCount++;
            if (!isBlank(asString(item.getNoCheckSimple("serialNumber")))) serialCount++;
        }

        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("totalReceiptQty", total);
        summary.put("coProductQty", coQty);
        summary.put("byProductQty", byQty);
        summary.put("coProductCount", coCount);
        summary.put("byProductCount", byCount);
        summary.put("batchManagedCount", batchCount);
        summary.put("serialManagedCount", serialCount);
        return summary;
    }

    /**
     * Builds the outward view of a run, renaming stored fields back to request names;
     * quantityProduced sums completedQty over the run's ORDER-level reports.
     */
    private Map<String, Object> toRunSummary(ExecutionContext ec, EntityValue run) {
        String runId = asString(run.getNoCheckSimple("workEffortId"));
        BigDecimal produced = BigDecimal.ZERO;
        for (EntityValue report : loadReports(ec, runId)) {
            if ("ORDER".equals(asString(report.getNoCheckSimple("reportLevel")))) {
                produced = produced.add(toDecimal(report.getNoCheckSimple("completedQty")));
            }
        }

        Map<String, Object> row = new LinkedHashMap<>();
        row.put("workEffortId", runId);
        // The id appears under both workEffortId and runId in the result.
        row.put("runId", runId);
        row.put("productId", run.getNoCheckSimple("sourceReferenceId"));
        row.put("bomId", run.getNoCheckSimple("location"));
        row.put("quantity", run.getNoCheckSimple("estimatedWorkTime"));
        row.put("quantityProduced", produced);
        row.put("variantCode", run.getNoCheckSimple("universalId"));
        row.put("facilityId", run.getNoCheckSimple("facilityId"));
        row.put("statusId", run.getNoCheckSimple("statusId"));
        row.put("description", run.getNoCheckSimple("description"));
        row.put("plannedStartDate", run.getNoCheckSimple("estimatedStartDate"));
        row.put("plannedEndDate", run.getNoCheckSimple("estimatedCompletionDate"));
        row.put("actualCompletionDate", run.getNoCheckSimple("actualCompletionDate"));
        return row;
    }

    /**
     * Copies a report row's outward fields; note is written by createReport but left out here.
     */
    private static Map<String, Object> toReportMap(EntityValue report) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("reportId", report.getNoCheckSimple("reportId"));
        row.put("workEffortId", report.getNoCheckSimple("workEffortId"));
        row.put("operationSeqId", report.getNoCheckSimple("operationSeqId"));
        row.put("reportLevel", report.getNoCheckSimple("reportLevel"));
        row.put("reportQty", report.getNoCheckSimple("reportQty"));
        row.put("completedQty", report.getNoCheckSimple("completedQty"));
        row.put("rejectedQty", report.getNoCheckSimple("rejectedQty"));
        row.put("isFinalReport", report.getNoCheckSimple("isFinalReport"));
        row.put("reportTime", report.getNoCheckSimple("reportTime"));
        return row;
    }

    /**
     * Copies a reservation's outward fields; reservedQty, lot, serial and dates are stored but not
     * returned.
     */
    private static Map<String, Object> toReservationMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("reservationId", item.getNoCheckSimple("reservationId"));
        row.put("workEffortId", item.getNoCheckSimple("workEffortId"));
        row.put("assetId", item.getNoCheckSimple("assetId"));
        row.put("productId", item.getNoCheckSimple("productId"));
        row.put("reserveQty", item.getNoCheckSimple("reserveQty"));
        row.put("releasedQty", item.getNoCheckSimple("releasedQty"));
        row.put("statusId", item.getNoCheckSimple("statusId"));
        return row;
    }

    /**
     * Copies a material transaction's outward fields, including the links between issue and return
     * rows.
     */
    private static Map<String, Object> toTxnMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("txnId", item.getNoCheckSimple("txnId"));
        row.put("workEffortId", item.getNoCheckSimple("workEffortId"));
        row.put("assetId", item.getNoCheckSimple("assetId"));
        row.put("productId", item.getNoCheckSimple("productId"));
        row.put("txnType", item.getNoCheckSimple("txnType"));
        row.put("issueQty", item.getNoCheckSimple("issueQty"));
        row.put("returnQty", item.getNoCheckSimple("returnQty"));
        row.put("remainingQty", item.getNoCheckSimple("remainingQty"));
        row.put("statusId", item.getNoCheckSimple("statusId"));
        row.put("lotNumber", item.getNoCheckSimple("lotNumber"));
        row.put("serialNumber", item.getNoCheckSimple("serialNumber"));
        row.put("sourceTxnId", item.getNoCheckSimple("sourceTxnId"));
        row.put("returnTxnId", item.getNoCheckSimple("returnTxnId"));
        return row;
    }

    /**
     * Copies a goods receipt's outward fields; sourceBomItemSeqId, reason and dates are stored but
     * not returned.
     */
    private static Map<String, Object> toReceiptMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("receiptId", item.getNoCheckSimple("receiptId"));
        row.put("workEffortId", item.getNoCheckSimple("workEffortId"));
        row.put("productId", item.getNoCheckSimple("productId"));
        row.put("assetId", item.getNoCheckSimple("assetId"));
        row.put("receiptType", item.getNoCheckSimple("receiptType"));
        row.put("receiptQty", item.getNoCheckSimple("receiptQty"));
        row.put("lotNumber", item.getNoCheckSimple("lotNumber"));
        row.put("serialNumber", item.getNoCheckSimple("serialNumber"));
        row.put("statusId", item.getNoCheckSimple("statusId"));
        return row;
    }

    /**
     * Copies a status profile's header fields.
     */
    private static Map<String, Object> toProfileMap(EntityValue item) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("profileId", item.getNoCheckSimple("profileId"));
        row.put("profileCode", item.getNoCheckSimple("profileCode"));
        row.put("profileName", item.getNoCheckSimple("profileName"));
        row.put("isActive", item.getNoCheckSimple("isActive"));
        row.put("description", item.getNoCheckSimple("description"));
        return row;
    }

    /**
     * Anything that is not a List gives an empty list, and elements that are not Maps are dropped,
     * so a malformed states value ends in "states are required".
     */
    private static List<Map<String, Object>> asMapList(Object raw) {
        if (!(raw instanceof List<?> list)) return List.of();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> map) {
                // The cast is unchecked: map keys are assumed to be strings because callers look
                // values up only by string keys.
                rows.add((Map<String, Object>) map);
            }
        }
        return rows;
    }

    /**
     * Boolean true, "true" in any case, or "Y"/"y" give "Y"; anything else, null included, gives
     * "N".
     */
    private static String truthFlag(Object raw) {
        if (Boolean.TRUE.equals(raw) || "true".equalsIgnoreCase(asString(raw)) || "Y".equalsIgnoreCase(asString(raw))) {
            return "Y";
        }
        return "N";
    }

    /**
     * Trims and uppercases the code, so " std " becomes "STD"; blank input becomes null and
     * callers reject it.
     */
    private static String normalizeProfileCode(String raw) {
        String value = asString(raw);
        return value == null ? null : value.toUpperCase();
    }

    /**
     * Uppercases and swaps hyphens for underscores, so "non-batch" becomes "NON_BATCH"; "nonbatch"
     * is mapped to the same value, and other text is returned uppercased.
     */
    private static String normalizeMode(Object raw) {
        String value = asString(raw);
        if (value == null) return null;
        value = value.toUpperCase().replace('-', '_');
        if ("NONBATCH".equals(value)) return "NON_BATCH";
        return value;
    }

    /**
     * Slices an already filtered list into one page. A pageSize of zero or less becomes 20 and a
     * negative pageIndex becomes 0.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int size = pageSize > 0 ? pageSize : 20;
        int index = Math.max(pageIndex, 0);
        int totalCount = all.size();
        // 45 rows at size 20 give 3 pages.
        int totalPages = size <= 0 ? 0 : (int) Math.ceil((double) totalCount / size);

        // Page 2 of those 45 rows starts at offset 40 and ends at 45, giving 5 rows; page 3 starts
        // at 60 and returns an empty list.
        int offset = index * size;
        int end = Math.min(offset + size, totalCount);
        // offset < 0 catches an index times size product that overflowed int. The returned page is
        // a subList view of the given list.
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
     * Failure shape shared by every public method: error=true plus a code (VALIDATION_ERROR,
     * RESOURCE_NOT_FOUND, INSUFFICIENT_QUANTITY, FORBIDDEN or INTERNAL_ERROR) and a message.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Builds ids such as "RSV-" followed by the first 12 hex digits of a random UUID in uppercase;
     * uniqueness rests on that randomness alone, since no lookup is made.
     */
    private static String nextId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /**
     * Lenient conversion used for every quantity: null, blank and unparsable text become zero
     * rather than failing.
     */
    private static BigDecimal toDecimal(Object raw) {
        if (raw == null) return BigDecimal.ZERO;
        if (raw instanceof BigDecimal value) return value;
        // Other Number types go through double, so Integer 3 becomes 3.0 and a Double keeps the
        // digits of its shortest decimal form.
        if (raw instanceof Number number) return BigDecimal.valueOf(number.doubleValue());
        try {
            String text = String.valueOf(raw).trim();
            if (text.isEmpty()) return BigDecimal.ZERO;
            return new BigDecimal(text);
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Returns the first argument that is not null, or null when there is none.
     */
    private static Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Trims the text form of any value and maps blank to null, so every "is it set" check in this
     * class treats whitespace as missing.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first argument with text after trimming, or null when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    /**
     * Treats null, empty and whitespace-only strings as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
