/*
 * Serves engineering change notices over REST as plain maps. Each public method opens its own
 * execution context with authorization off, works through the entity layer and returns a result
 * map; failures come back as an error/errorCode/errorMessage map rather than as exceptions. A
 * notice's change list is stored as JSON in changeItemsJson: create and update check it with
 * validateChanges, toEcnMap and readChanges parse it back, and executeEcn replays it through
 * applyChange. Statuses gate the calls: edits need DRAFT or REJECTED, execution needs APPROVED,
 * and analysis runs on any status except CANCELLED.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.rest.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.cyrono.rest.service.SalesLifecycleSupport.asString;
import static org.cyrono.rest.service.SalesLifecycleSupport.firstNonBlank;
import static org.cyrono.rest.service.SalesLifecycleSupport.isBlank;

/**
 * Engineering change notice (ECN) REST service. An ECN (cyrono.api.EngineeringChangeNotice) names
 * the BOM (cyrono.api.BomHeader/BomItem) and/or routing (cyrono.api.RoutingOperationStandard) it
 * changes and carries a list of changes. Impact analysis records the affected BOMs, production runs,
 * MRP plan orders, sales order BOM configurations and routing bindings
 * (cyrono.api.EngineeringChangeImpact); execution applies the changes of an APPROVED notice in one
 * transaction and logs each of them (cyrono.api.EngineeringChangeExecLog).
 *
 * Statuses: DRAFT → SUBMITTED → APPROVED → EXECUTED (by executeEcn only); SUBMITTED → REJECTED →
 * DRAFT; DRAFT, SUBMITTED, REJECTED and APPROVED → CANCELLED.
 */
public class EngineeringChangeService {
    private static final Logger logger = LoggerFactory.getLogger(EngineeringChangeService.class);
    /**
     * One shared mapper both writes and reads changeItemsJson, so the stored JSON always has the
     * shape readChanges expects.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String ECN_ENTITY = "cyrono.api.EngineeringChangeNotice";
    private static final String IMPACT_ENTITY = "cyrono.api.EngineeringChangeImpact";
    private static final String LOG_ENTITY = "cyrono.api.EngineeringChangeExecLog";
    private static final String BOM_HEADER_ENTITY = "cyrono.api.BomHeader";
    private static final String BOM_ITEM_ENTITY = "cyrono.api.BomItem";
    private static final String OPERATION_ENTITY = "cyrono.api.RoutingOperationStandard";
    private static final String BINDING_ENTITY = "cyrono.api.RoutingProductBinding";
    private static final String MRP_PLAN_ORDER_ENTITY = "cyrono.api.MrpPlanOrder";
    private static final String ORDER_BOM_CONFIG_ENTITY = "cyrono.api.SalesOrderBomConfig";
    private static final String WORK_EFFORT_ENTITY = "mantle.work.effort.WorkEffort";
    private static final String PRODUCT_ENTITY = "mantle.product.Product";
    /**
     * Work effort type that checkReferences requires of a routingId, so a routing is a WorkEffort
     * of this type.
     */
    private static final String ROUTING_TYPE = "WetRouting";
    /**
     * Work effort type of the production runs that analyzeImpact reports for a BOM.
     */
    private static final String RUN_TYPE = "WetProductionRun";

    /**
     * Allowed targets for each stored status. EXECUTED and CANCELLED have no targets, so they are
     * final. EXECUTED is a key only so that changeStatus knows the name; changeStatus refuses it
     * as a target.
     */
    private static final Map<String, Set<String>> TRANSITIONS = Map.of(
            "DRAFT", Set.of("SUBMITTED", "CANCELLED"),
            "SUBMITTED", Set.of("APPROVED", "REJECTED", "CANCELLED"),
            "REJECTED", Set.of("DRAFT", "CANCELLED"),
            "APPROVED", Set.of("CANCELLED"),
            "EXECUTED", Set.of(),
            "CANCELLED", Set.of());
    /**
     * validateChanges uses these sets to sort each change into the BOM or routing group and to
     * require the matching bomId or routingId on the notice.
     */
    private static final Set<String> BOM_ACTIONS = Set.of("BOM_ADD_ITEM", "BOM_UPDATE_ITEM", "BOM_REMOVE_ITEM");
    private static final Set<String> ROUTING_ACTIONS = Set.of("ROUTING_ADD_OPERATION", "ROUTING_UPDATE_OPERATION", "ROUTING_REMOVE_OPERATION");
    /**
     * Copyable RoutingOperationStandard columns. Adding an operation sets all of them, and missing
     * ones become null. Updating one touches only the keys present in the change.
     */
    private static final List<String> OPERATION_FIELDS = List.of("capabilityCode", "costCenterId", "standardProcessTime",
            "standardTimeUomId", "skillLevelCode");

    private final ExecutionContextFactory ecf;

    public EngineeringChangeService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Loads every notice for the status, newest first, and applies the changeNo keyword in memory
     * before paging. The cost therefore grows with all notices of that status, not with the page
     * size.
     */
    public Map<String, Object> getEcns(int pageIndex, int pageSize, String status, String changeNo) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether authorization was already off. The finally block turns it
        // back on only if this call turned it off, and it always destroys the context. Every
        // public method follows this pattern.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(ECN_ENTITY).orderBy("-createdDate");
            // The status filter is trimmed and upper-cased, so "draft" matches DRAFT.
            if (!isBlank(status)) finder.condition("statusId", status.trim().toUpperCase());
            // A null changeNo becomes "" and lets every row through. Otherwise the keyword is a
            // case-insensitive substring of changeNo and title joined by a space; for example
            // "pump" matches a title containing "Pump".
            String kw = text(changeNo).trim().toLowerCase();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : finder.list()) {
                Map<String, Object> row = toEcnMap(ev, false);
                if (kw.isEmpty() || String.join(" ", text(row.get("changeNo")), text(row.get("title")))
                        .toLowerCase().contains(kw)) {
                    rows.add(row);
                }
            }
            // Paging runs on the filtered rows, so totalCount counts matches and not every stored
            // notice.
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing ECNs", e);
            return errorResult("INTERNAL_ERROR", "Failed to list engineering changes: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getEcnById(String ecnId) {
        if (isBlank(ecnId)) return errorResult("VALIDATION_ERROR", "ecnId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findEcn(ec, ecnId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Engineering change not found: " + ecnId);
            // The detail view includes the parsed change list, which the list view leaves out.
            Map<String, Object> result = toEcnMap(ev, true);
            // Counts the stored impact records, which reflect the most recent analyzeImpact run
            // and not the current data.
            result.put("impactCount", ec.getEntity().find(IMPACT_ENTITY).condition("ecnId", ecnId).count());
            return result;
        } catch (Exception e) {
            logger.error("Error getting ECN {}", ecnId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get engineering change: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> createEcn(Map<String, Object> data) {
        // A null body is treated as empty, so the missing-title check below rejects it.
        Map<String, Object> body = data == null ? Map.of() : data;
        String title = asString(body.get("title"));
        if (isBlank(title)) return errorResult("VALIDATION_ERROR", "title is required");
        String bomId = asString(body.get("bomId"));
        String routingId = asString(body.get("routingId"));
        // A missing "changes" key gives an empty list, so a notice may be created with no changes;
        // executeEcn refuses such a notice later.
        List<Map<String, Object>> changes = changeList(body.get("changes"));
        if (changes == null) return errorResult("VALIDATION_ERROR", "changes must be a list of objects");
        // Validation runs before an execution context is opened, so malformed input never touches
        // the entity layer.
        String invalid = validateChanges(changes, bomId, routingId);
        if (invalid != null) return errorResult("VALIDATION_ERROR", invalid);
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            String changeNo = asString(body.get("changeNo"));
            // Uniqueness is checked only for a caller-supplied changeNo. Generated numbers are not
            // looked up, because their random suffix makes a clash unlikely.
            if (changeNo != null && ec.getEntity().find(ECN_ENTITY).condition("changeNo", changeNo).one() != null) {
                return errorResult("DUPLICATE_ERROR", "Engineering change number already exists: " + changeNo);
            }
            // Checks only the body's productId. A productId taken from the BOM header below
            // already comes from an existing BOM.
            Map<String, Object> refError = checkReferences(ec, bomId, routingId, asString(body.get("productId")));
            if (refError != null) return refError;
            EntityValue ev = ec.getEntity().makeValue(ECN_ENTITY);
            // The engine assigns the ecnId before create; toEcnMap below reads it back for the
            // response.
            ev.setSequencedIdPrimary();
            ev.set("changeNo", changeNo != null ? changeNo
                    : "ECN-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + shortId());
            ev.set("title", title);
            ev.set("description", asString(body.get("description")));
            ev.set("changeType", firstNonBlank(asString(body.get("changeType")), "DESIGN"));
            ev.set("reason", asString(body.get("reason")));
            ev.set("statusId", "DRAFT");
            ev.set("bomId", bomId);
            ev.set("routingId", routingId);
            // An explicit productId wins. Otherwise it is taken from the named BOM header, and
            // stays null when there is no bomId or no such header.
            ev.set("productId", firstNonBlank(asString(body.get("productId")), bomProductId(ec, bomId)));
            // Stores the copied and validated change maps exactly as received, including fields
            // that applyChange never reads.
            ev.set("changeItemsJson", MAPPER.writeValueAsString(changes));
            // An unparseable effectiveDate becomes null instead of an error; see toTimestamp.
            ev.set("effectiveDate", toTimestamp(body.get("effectiveDate")));
            ev.set("createdByUserId", RequestContext.currentUserId());
            ev.set("createdDate", ec.getUser().getNowTimestamp());
            ev.create();
            Map<String, Object> result = toEcnMap(ev, true);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating ECN", e);
            return errorResult("INTERNAL_ERROR", "Failed to create engineering change: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** Only DRAFT and REJECTED notices can change; the status changes through changeStatus only. */
    public Map<String, Object> updateEcn(String ecnId, Map<String, Object> data) {
        // A key that is absent keeps the stored value. A key that is present but null clears it,
        // which applies to bomId, routingId and the plain text fields.
        if (isBlank(ecnId)) return errorResult("VALIDATION_ERROR", "ecnId is required");
        Map<String, Object> body = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findEcn(ec, ecnId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Engineering change not found: " + ecnId);
            // A missing statusId reads as "", which is neither DRAFT nor REJECTED, so the update
            // is refused.
            String statusId = text(ev.getNoCheckSimple("statusId"));
            if (!"DRAFT".equals(statusId) && !"REJECTED".equals(statusId)) {
                return errorResult("FORBIDDEN", "Engineering change in status " + statusId + " cannot be updated");
            }
            if (body.containsKey("title") && isBlank(asString(body.get("title")))) {
                return errorResult("VALIDATION_ERROR", "title cannot be empty");
            }
            // bomId and routingId are settled before validation, because the change list has to be
            // checked against the values the notice will end up with.
            String bomId = body.containsKey("bomId") ? asString(body.get("bomId")) : asString(ev.getNoCheckSimple("bomId"));
            String routingId = body.containsKey("routingId") ? asString(body.get("routingId")) : asString(ev.getNoCheckSimple("routingId"));
            // The stored change list is revalidated even when the body leaves it alone. Clearing
            // bomId therefore fails while any BOM_* change remains.
            List<Map<String, Object>> changes = body.containsKey("changes") ? changeList(body.get("changes"))
                    : readChanges(ev);
            // Also reached when the stored changeItemsJson cannot be parsed, because readChanges
            // returns null then.
            if (changes == null) return errorResult("VALIDATION_ERROR", "changes must be a list of objects");
            String invalid = validateChanges(changes, bomId, routingId);
            if (invalid != null) return errorResult("VALIDATION_ERROR", invalid);
            // Only a productId given in the body is checked. The stored productId is not checked
            // again.
            Map<String, Object> refError = checkReferences(ec, bomId, routingId, asString(body.get("productId")));
            if (refError != null) return refError;
            if (body.containsKey("changeNo")) {
                String changeNo = asString(body.get("changeNo"));
                // An explicit changeNo cannot be blanked, unlike the other text fields.
                if (isBlank(changeNo)) return errorResult("VALIDATION_ERROR", "changeNo cannot be empty");
                EntityValue other = ec.getEntity().find(ECN_ENTITY).condition("changeNo", changeNo).one();
                // A match that is this same notice is allowed, so resending the current changeNo
                // passes.
                if (other != null && !ecnId.equals(text(other.getNoCheckSimple("ecnId")))) {
                    return errorResult("DUPLICATE_ERROR", "Engineering change number already exists: " + changeNo);
                }
                ev.set("changeNo", changeNo);
            }
            for (String field : List.of("title", "description", "changeType", "reason", "productId")) {
                if (body.containsKey(field)) ev.set(field, asString(body.get(field)));
            }
            if (body.containsKey("effectiveDate")) ev.set("effectiveDate", toTimestamp(body.get("effectiveDate")));
            ev.set("bomId", bomId);
            ev.set("routingId", routingId);
            // Rewritten on every update. A body without "changes" therefore saves the stored list
            // again in the mapper's normalized form.
            ev.set("changeItemsJson", MAPPER.writeValueAsString(changes));
            ev.update();
            Map<String, Object> result = toEcnMap(ev, true);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating ECN {}", ecnId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update engineering change: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** An executed notice stays for the record; any other is deleted with its impact records. */
    public Map<String, Object> deleteEcn(String ecnId) {
        // Execution logs are kept. Only the impact records and the notice are removed.
        if (isBlank(ecnId)) return errorResult("VALIDATION_ERROR", "ecnId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityValue ev = findEcn(ec, ecnId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Engineering change not found: " + ecnId);
            if ("EXECUTED".equals(text(ev.getNoCheckSimple("statusId")))) {
                return errorResult("FORBIDDEN", "An executed engineering change cannot be deleted");
            }
            // Commit and rollback run only when began is true, so a transaction that some other
            // caller begun is left to it.
            began = ec.getTransaction().begin(null);
            // Impact records go first so that no record is left pointing at a deleted notice.
            ec.getEntity().find(IMPACT_ENTITY).condition("ecnId", ecnId).deleteAll();
            ev.delete();
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("ecnId", ecnId);
            return result;
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("Failed to delete engineering change " + ecnId, e);
            logger.error("Error deleting ECN {}", ecnId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete engineering change: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> changeStatus(String ecnId, String status) {
        if (isBlank(ecnId)) return errorResult("VALIDATION_ERROR", "ecnId is required");
        if (isBlank(status)) return errorResult("VALIDATION_ERROR", "status is required");
        // Normalized before the lookup, so " approved " is accepted as APPROVED.
        String target = status.trim().toUpperCase();
        if (!TRANSITIONS.containsKey(target)) return errorResult("VALIDATION_ERROR", "Unknown status: " + status);
        // Refused before any lookup, because only executeEcn may set EXECUTED once the changes
        // have been applied.
        if ("EXECUTED".equals(target)) return errorResult("FORBIDDEN", "Use the execute action to execute an engineering change");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findEcn(ec, ecnId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Engineering change not found: " + ecnId);
            String current = text(ev.getNoCheckSimple("statusId"));
            // A stored status not in TRANSITIONS gets an empty set, so every target is refused.
            // Example: SUBMITTED to APPROVED passes, while DRAFT to APPROVED gets FORBIDDEN.
            if (!TRANSITIONS.getOrDefault(current, Set.of()).contains(target)) {
                return errorResult("FORBIDDEN", "Status change from " + current + " to " + target + " is not allowed");
            }
            ev.set("statusId", target);
            ev.update();
            // The response leaves out the change list and adds previousStatusId, so a caller can
            // see which transition took place.
            Map<String, Object> result = toEcnMap(ev, false);
            result.put("previousStatusId", current);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error changing ECN status {}", ecnId, e);
            return errorResult("INTERNAL_ERROR", "Failed to change engineering change status: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** Replaces the notice's impact records with the current ones. */
    public Map<String, Object> analyzeImpact(String ecnId, Map<String, Object> data) {
        // Every lookup runs before the transaction begins; the transaction covers only replacing
        // the stored records.
        if (isBlank(ecnId)) return errorResult("VALIDATION_ERROR", "ecnId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityValue ecn = findEcn(ec, ecnId);
            if (ecn == null) return errorResult("RESOURCE_NOT_FOUND", "Engineering change not found: " + ecnId);
            // Only CANCELLED is refused, so EXECUTED notices can still be analyzed.
            if ("CANCELLED".equals(text(ecn.getNoCheckSimple("statusId")))) {
                return errorResult("FORBIDDEN", "A cancelled engineering change cannot be analyzed");
            }
            String bomId = asString(ecn.getNoCheckSimple("bomId"));
            String routingId = asString(ecn.getNoCheckSimple("routingId"));
            if (bomId == null && routingId == null) {
                return errorResult("VALIDATION_ERROR", "The engineering change names neither a BOM nor a routing");
            }
            List<Map<String, Object>> impacts = new ArrayList<>();
            if (bomId != null) {
                // Finds BOMs that use this BOM's product as a component. Without a BOM header or
                // product, this part is skipped.
                String productId = bomProductId(ec, bomId);
                if (productId != null) {
                    for (EntityValue parent : ec.getEntity().find(BOM_ITEM_ENTITY).condition("productId", productId).list()) {
                        String parentBomId = text(parent.getNoCheckSimple("bomId"));
                        // The BOM under change is skipped. A parent BOM that lists the product on
                        // several items gets one record per item.
                        if (!parentBomId.equals(bomId)) {
                            impacts.add(impact("PARENT_BOM", parentBomId, null, "BOM " + parentBomId + " uses product " + productId));
                        }
                    }
                }
                // Production runs are matched on the work effort's location field holding the
                // bomId.
                for (EntityValue run : ec.getEntity().find(WORK_EFFORT_ENTITY).condition("workEffortTypeEnumId", RUN_TYPE)
                        .condition("location", bomId).list()) {
                    impacts.add(impact("PRODUCTION_RUN", text(run.getNoCheckSimple("workEffortId")),
                            asString(run.getNoCheckSimple("statusId")), "Production run built from BOM " + bomId));
                }
                for (EntityValue order : ec.getEntity().find(MRP_PLAN_ORDER_ENTITY).condition("bomId", bomId).list()) {
                    impacts.add(impact("MRP_PLAN_ORDER", text(order.getNoCheckSimple("planOrderId")),
                            asString(order.getNoCheckSimple("statusId")), "MRP plan order using BOM " + bomId));
                }
                for (EntityValue config : ec.getEntity().find(ORDER_BOM_CONFIG_ENTITY).condition("bomId", bomId).list()) {
                    // The reference id is "orderId:configId", because one record alone does not
                    // identify the configuration.
                    impacts.add(impact("SALES_ORDER_BOM_CONFIG", text(config.getNoCheckSimple("orderId")) + ":" + text(config.getNoCheckSimple("configId")),
                            asString(config.getNoCheckSimple("statusId")), "Sales order configuration using BOM " + bomId));
                }
            }
            if (routingId != null) {
                for (EntityValue binding : ec.getEntity().find(BINDING_ENTITY).condition("routingId", routingId).list()) {
                    impacts.add(impact("ROUTING_PRODUCT", text(binding.getNoCheckSimple("productId")),
                            asString(binding.getNoCheckSimple("statusId")), "Product bound to routing " + routingId));
                }
                // A configuration that names both this BOM and this routing appears twice, once
                // from each search.
                for (EntityValue config : ec.getEntity().find(ORDER_BOM_CONFIG_ENTITY).condition("routingId", routingId).list()) {
                    impacts.add(impact("SALES_ORDER_BOM_CONFIG", text(config.getNoCheckSimple("orderId")) + ":" + text(config.getNoCheckSimple("configId")),
                            asString(config.getNoCheckSimple("statusId")), "Sales order configuration using routing " + routingId));
                }
            }

            Timestamp now = ec.getUser().getNowTimestamp();
            began = ec.getTransaction().begin(null);
            // Earlier records are deleted first, so each run replaces the stored set rather than
            // adding to it.
            ec.getEntity().find(IMPACT_ENTITY).condition("ecnId", ecnId).deleteAll();
            Map<String, Integer> byDomain = new LinkedHashMap<>();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> impact : impacts) {
                EntityValue ev = ec.getEntity().makeValue(IMPACT_ENTITY);
                ev.setSequencedIdPrimary();
                ev.set("ecnId", ecnId);
                // Copies domainType, referenceId, referenceStatusId and description from the map
                // built by impact.
                ev.setAll(impact);
                ev.set("createdDate", now);
                ev.create();
                rows.add(toImpactMap(ev));
                // Counts per domain in first-seen order; for example two PRODUCTION_RUN rows and
                // one MRP_PLAN_ORDER row give {PRODUCTION_RUN=2, MRP_PLAN_ORDER=1}.
                byDomain.merge(text(impact.get("domainType")), 1, Integer::sum);
            }
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ecnId", ecnId);
            result.put("changeNo", ecn.getNoCheckSimple("changeNo"));
            result.put("bomId", bomId);
            result.put("routingId", routingId);
            // An empty analysis still succeeds, with impactCount 0, and removes any earlier
            // records.
            result.put("impactCount", rows.size());
            result.put("impactsByDomain", byDomain);
            result.put("impacts", rows);
            result.put("analyzedDate", now);
            return result;
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("Failed to analyze engineering change impact " + ecnId, e);
            logger.error("Error analyzing ECN impact {}", ecnId, e);
            return errorResult("INTERNAL_ERROR", "Failed to analyze engineering change impact: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> getImpactRecords(String ecnId, String domainType) {
        if (isBlank(ecnId)) return errorResult("VALIDATION_ERROR", "ecnId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findEcn(ec, ecnId) == null) return errorResult("RESOURCE_NOT_FOUND", "Engineering change not found: " + ecnId);
            EntityFind finder = ec.getEntity().find(IMPACT_ENTITY).condition("ecnId", ecnId).orderBy("impactId");
            if (!isBlank(domainType)) finder.condition("domainType", domainType.trim().toUpperCase());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : finder.list()) rows.add(toImpactMap(ev));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ecnId", ecnId);
            result.put("data", rows);
            result.put("totalCount", rows.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing ECN impacts {}", ecnId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list engineering change impacts: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Applies the changes (the body's "changes" when given, else the notice's own) of an APPROVED
     * notice in one transaction. On success each change is logged and the notice becomes EXECUTED;
     * on failure nothing is applied and one FAILED log entry is written.
     */
    public Map<String, Object> executeEcn(String ecnId, Map<String, Object> data) {
        if (isBlank(ecnId)) return errorResult("VALIDATION_ERROR", "ecnId is required");
        Map<String, Object> body = data == null ? Map.of() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityValue ecn = findEcn(ec, ecnId);
            if (ecn == null) return errorResult("RESOURCE_NOT_FOUND", "Engineering change not found: " + ecnId);
            String statusId = text(ecn.getNoCheckSimple("statusId"));
            if (!"APPROVED".equals(statusId)) {
                return errorResult("FORBIDDEN", "Only an APPROVED engineering change can be executed (status " + statusId + ")");
            }
            String bomId = asString(ecn.getNoCheckSimple("bomId"));
            String routingId = asString(ecn.getNoCheckSimple("routingId"));
            // Only a non-null body "changes" replaces the stored list, and the stored
            // changeItemsJson is not rewritten. Changes given here therefore appear only in the
            // log entries.
            List<Map<String, Object>> changes = body.get("changes") != null ? changeList(body.get("changes")) : readChanges(ecn);
            if (changes == null) return errorResult("VALIDATION_ERROR", "changes must be a list of objects");
            if (changes.isEmpty()) return errorResult("VALIDATION_ERROR", "The engineering change has no changes to execute");
            // Checked again because the stored list may predate a later bomId or routingId edit,
            // and body changes have not been checked before.
            String invalid = validateChanges(changes, bomId, routingId);
            if (invalid != null) return errorResult("VALIDATION_ERROR", invalid);

            Timestamp now = ec.getUser().getNowTimestamp();
            List<Map<String, Object>> applied = new ArrayList<>();
            began = ec.getTransaction().begin(null);
            String failure = null;
            // Changes run in list order and stop at the first failure. A later change can
            // therefore depend on an earlier one, such as adding an item and then updating it.
            for (Map<String, Object> change : changes) {
                failure = applyChange(ec, bomId, routingId, change);
                if (failure != null) break;
                applied.add(change);
            }
            if (failure != null) {
                // Rolls back every change already applied. began is cleared so the catch block
                // does not roll back a second time.
                if (began) ec.getTransaction().rollback(failure, null);
                began = false;
                // Written after the rollback with a null target, so the one FAILED entry records
                // the first failure message. The notice stays APPROVED and can be run again.
                writeLog(ec, ecn, "EXECUTE", null, "FAILED", failure, now);
                return errorResult("VALIDATION_ERROR", failure);
            }
            for (Map<String, Object> change : applied) {
                String action = text(change.get("action")).toUpperCase();
                // For an add without itemSeqId this reads the sequence applyChange stored in the
                // copied change map, so the log names the item that was really created.
                String target = firstNonBlank(asString(change.get("itemSeqId")), asString(change.get("operationSeqId")));
                writeLog(ec, ecn, action, target, "SUCCESS", null, now);
            }
            // The status update, the SUCCESS logs and the applied changes share one transaction,
            // so they commit or roll back together.
            ecn.set("statusId", "EXECUTED");
            ecn.set("executedDate", now);
            ecn.update();
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = toEcnMap(ecn, false);
            result.put("appliedCount", applied.size());
            result.put("success", true);
            return result;
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("Failed to execute engineering change " + ecnId, e);
            logger.error("Error executing ECN {}", ecnId, e);
            return errorResult("INTERNAL_ERROR", "Failed to execute engineering change: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Filters are exact matches on trimmed values, and blank ones are ignored. With no filters
     * every log entry is loaded and paged in memory.
     */
    public Map<String, Object> getExecutionLogs(String ecnId, String changeNo, String bomId, String routingId,
                                                int pageIndex, int pageSize) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(LOG_ENTITY).orderBy("-executedDate");
            if (!isBlank(ecnId)) {
                // Only the ecnId filter is checked for existence. Unknown changeNo, bomId or
                // routingId values simply return an empty page.
                if (findEcn(ec, ecnId.trim()) == null) return errorResult("RESOURCE_NOT_FOUND", "Engineering change not found: " + ecnId);
                finder.condition("ecnId", ecnId.trim());
            }
            if (!isBlank(changeNo)) finder.condition("changeNo", changeNo.trim());
            if (!isBlank(bomId)) finder.condition("bomId", bomId.trim());
            if (!isBlank(routingId)) finder.condition("routingId", routingId.trim());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue ev : finder.list()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : List.of("logId", "ecnId", "changeNo", "bomId", "routingId", "actionType", "targetId",
                        "resultStatus", "message", "executedByUserId", "executedDate")) {
                    row.put(field, ev.getNoCheckSimple(field));
                }
                rows.add(row);
            }
            return paginate(rows, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing ECN execution logs", e);
            return errorResult("INTERNAL_ERROR", "Failed to list execution logs: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ---- change handling

    /** Null when every change has a known action with the fields it needs, else the message. */
    private static String validateChanges(List<Map<String, Object>> changes, String bomId, String routingId) {
        // Positions in messages start at 1; for example a third change with quantity "0" gives
        // "Change 3: quantity must be greater than 0".
        int index = 0;
        for (Map<String, Object> change : changes) {
            index++;
            // A missing action reads as "" and falls to the unknown-action branch.
            String action = text(change.get("action")).trim().toUpperCase();
            if (BOM_ACTIONS.contains(action)) {
                if (bomId == null) return "Change " + index + " (" + action + ") needs a bomId on the engineering change";
                if ("BOM_ADD_ITEM".equals(action)) {
                    // An add needs only productId. itemSeqId is optional because applyChange can
                    // generate one.
                    if (isBlank(asString(change.get("productId")))) return "Change " + index + ": productId is required";
                } else if (isBlank(asString(change.get("itemSeqId")))) {
                    return "Change " + index + ": itemSeqId is required";
                }
                // quantity is optional. When given it must parse as a positive decimal, so "abc",
                // "0" and "-1" are all refused.
                if (change.get("quantity") != null) {
                    BigDecimal quantity = toDecimal(change.get("quantity"));
                    if (quantity == null || quantity.signum() <= 0) return "Change " + index + ": quantity must be greater than 0";
                }
            } else if (ROUTING_ACTIONS.contains(action)) {
                if (routingId == null) return "Change " + index + " (" + action + ") needs a routingId on the engineering change";
                // Every routing action needs operationSeqId, because operations are found by
                // routingId plus operationSeqId.
                if (isBlank(asString(change.get("operationSeqId")))) return "Change " + index + ": operationSeqId is required";
            } else {
                return "Change " + index + ": unknown action '" + change.get("action") + "'";
            }
        }
        return null;
    }

    /** Applies one change; returns null on success, else why it cannot be applied. */
    private static String applyChange(ExecutionContext ec, String bomId, String routingId, Map<String, Object> change) {
        // Assumes validateChanges has already passed. Any entity exception thrown here reaches
        // executeEcn's catch, which rolls the whole transaction back.
        String action = text(change.get("action")).trim().toUpperCase();
        switch (action) {
            case "BOM_ADD_ITEM": {
                String productId = asString(change.get("productId"));
                if (ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one() == null) {
                    return "Product not found: " + productId;
                }
                String itemSeqId = asString(change.get("itemSeqId"));
                // The next sequence is the largest digit run across existing items plus 10, padded
                // to two digits. Items "10", "20" and "A30" give 30 and then "40"; an empty BOM
                // gives "10"; 95 gives "105". Items with no digits throw NumberFormatException and
                // are skipped.
                if (itemSeqId == null) {
                    int max = 0;
                    for (EntityValue item : ec.getEntity().find(BOM_ITEM_ENTITY).condition("bomId", bomId).list()) {
                        try {
                            max = Math.max(max, Integer.parseInt(text(item.getNoCheckSimple("itemSeqId")).replaceAll("\\D+", "")));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    itemSeqId = String.format("%02d", max + 10);
                } else if (findBomItem(ec, bomId, itemSeqId) != null) {
                    return "BOM item already exists: " + itemSeqId;
                }
                EntityValue item = ec.getEntity().makeValue(BOM_ITEM_ENTITY);
                item.set("bomId", bomId);
                item.set("itemSeqId", itemSeqId);
                item.set("productId", productId);
                item.set("bomItemType", firstNonBlank(asString(change.get("bomItemType")), "COMPONENT"));
                BigDecimal quantity = toDecimal(change.get("quantity"));
                // A missing quantity defaults to 1 and the type defaults to COMPONENT.
                item.set("quantity", quantity != null ? quantity : BigDecimal.ONE);
                item.create();
                // Writes the final sequence back into the change map for the log. changeList and
                // readChanges supply copies, so the caller's body maps are not changed.
                change.put("itemSeqId", itemSeqId);
                return null;
            }
            case "BOM_UPDATE_ITEM": {
                EntityValue item = findBomItem(ec, bomId, asString(change.get("itemSeqId")));
                if (item == null) return "BOM item not found: " + change.get("itemSeqId");
                // Null checks here mean a null in the change leaves the field as it is, unlike
                // routing updates.
                if (change.get("productId") != null) {
                    String productId = asString(change.get("productId"));
                    if (ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one() == null) {
                        return "Product not found: " + productId;
                    }
                    item.set("productId", productId);
                }
                if (change.get("quantity") != null) item.set("quantity", toDecimal(change.get("quantity")));
                if (change.get("bomItemType") != null) item.set("bomItemType", asString(change.get("bomItemType")));
                item.update();
                return null;
            }
            case "BOM_REMOVE_ITEM": {
                EntityValue item = findBomItem(ec, bomId, asString(change.get("itemSeqId")));
                if (item == null) return "BOM item not found: " + change.get("itemSeqId");
                // Substitutes of the item are deleted before the item itself, matched on bomId and
                // itemSeqId.
                ec.getEntity().find("cyrono.api.BomItemSubstitute").condition("bomId", bomId)
                        .condition("itemSeqId", item.getNoCheckSimple("itemSeqId")).deleteAll();
                item.delete();
                return null;
            }
            case "ROUTING_ADD_OPERATION": {
                String operationSeqId = asString(change.get("operationSeqId"));
                if (findOperation(ec, routingId, operationSeqId) != null) return "Routing operation already exists: " + operationSeqId;
                EntityValue op = ec.getEntity().makeValue(OPERATION_ENTITY);
                op.set("routingId", routingId);
                op.set("operationSeqId", operationSeqId);
                for (String field : OPERATION_FIELDS) op.set(field, asString(change.get(field)));
                op.create();
                return null;
            }
            case "ROUTING_UPDATE_OPERATION": {
                EntityValue op = findOperation(ec, routingId, asString(change.get("operationSeqId")));
                if (op == null) return "Routing operation not found: " + change.get("operationSeqId");
                // containsKey is used, so an explicit null in the change clears that column.
                for (String field : OPERATION_FIELDS) if (change.containsKey(field)) op.set(field, asString(change.get(field)));
                op.update();
                return null;
            }
            case "ROUTING_REMOVE_OPERATION": {
                EntityValue op = findOperation(ec, routingId, asString(change.get("operationSeqId")));
                if (op == null) return "Routing operation not found: " + change.get("operationSeqId");
                op.delete();
                return null;
            }
            default:
                return "Unknown action: " + action;
        }
    }

    /**
     * Copies the notice's identity columns at the time of writing, so later edits to the notice do
     * not change existing log entries.
     */
    private static void writeLog(ExecutionContext ec, EntityValue ecn, String actionType, String targetId,
                                 String resultStatus, String message, Timestamp now) {
        EntityValue log = ec.getEntity().makeValue(LOG_ENTITY);
        log.setSequencedIdPrimary();
        log.set("ecnId", ecn.getNoCheckSimple("ecnId"));
        log.set("changeNo", ecn.getNoCheckSimple("changeNo"));
        log.set("bomId", ecn.getNoCheckSimple("bomId"));
        log.set("routingId", ecn.getNoCheckSimple("routingId"));
        log.set("actionType", actionType);
        log.set("targetId", targetId);
        log.set("resultStatus", resultStatus);
        log.set("message", message);
        log.set("executedByUserId", RequestContext.currentUserId());
        log.set("executedDate", now);
        log.create();
    }

    /** Null when the named BOM, routing and product exist, else the not-found error. */
    private static Map<String, Object> checkReferences(ExecutionContext ec, String bomId, String routingId, String productId) {
        // Checks run in the order BOM, routing, product, and the first missing one is the error
        // returned. Null ids are skipped.
        if (bomId != null && ec.getEntity().find(BOM_HEADER_ENTITY).condition("bomId", bomId).one() == null) {
            return errorResult("RESOURCE_NOT_FOUND", "BOM not found: " + bomId);
        }
        if (routingId != null && ec.getEntity().find(WORK_EFFORT_ENTITY).condition("workEffortId", routingId)
                .condition("workEffortTypeEnumId", ROUTING_TYPE).one() == null) {
            return errorResult("RESOURCE_NOT_FOUND", "Routing not found: " + routingId);
        }
        if (productId != null && ec.getEntity().find(PRODUCT_ENTITY).condition("productId", productId).one() == null) {
            return errorResult("RESOURCE_NOT_FOUND", "Product not found: " + productId);
        }
        return null;
    }

    private static List<Map<String, Object>> readChanges(EntityValue ecn) {
        // No stored JSON means an empty list. JSON that cannot be read gives null, which callers
        // treat as "changes must be a list of objects".
        String json = asString(ecn.getNoCheckSimple("changeItemsJson"));
        if (json == null) return new ArrayList<>();
        try {
            return MAPPER.readValue(json, new TypeReference<List<Map<String, Object>>>() { });
        } catch (Exception e) {
            return null;
        }
    }

    /** A copy of the list of change maps; an absent value is an empty list, anything else null. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> changeList(Object raw) {
        // A null value is an empty list. Any element that is not a map rejects the whole list, and
        // each map is copied so it can be changed later.
        if (raw == null) return new ArrayList<>();
        if (!(raw instanceof List<?> list)) return null;
        List<Map<String, Object>> changes = new ArrayList<>();
        for (Object element : list) {
            if (!(element instanceof Map)) return null;
            changes.add(new LinkedHashMap<>((Map<String, Object>) element));
        }
        return changes;
    }

    private static EntityValue findEcn(ExecutionContext ec, String ecnId) {
        return ec.getEntity().find(ECN_ENTITY).condition("ecnId", ecnId).one();
    }

    private static EntityValue findBomItem(ExecutionContext ec, String bomId, String itemSeqId) {
        return ec.getEntity().find(BOM_ITEM_ENTITY).condition("bomId", bomId).condition("itemSeqId", itemSeqId).one();
    }

    private static EntityValue findOperation(ExecutionContext ec, String routingId, String operationSeqId) {
        return ec.getEntity().find(OPERATION_ENTITY).condition("routingId", routingId).condition("operationSeqId", operationSeqId).one();
    }

    private static String bomProductId(ExecutionContext ec, String bomId) {
        // Null when bomId is null, when no header exists or when the header has no productId.
        if (bomId == null) return null;
        EntityValue bom = ec.getEntity().find(BOM_HEADER_ENTITY).condition("bomId", bomId).one();
        return bom == null ? null : asString(bom.getNoCheckSimple("productId"));
    }

    /**
     * Keys match IMPACT_ENTITY columns so that setAll can copy the map directly.
     */
    private static Map<String, Object> impact(String domainType, String referenceId, String referenceStatusId, String description) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("domainType", domainType);
        row.put("referenceId", referenceId);
        row.put("referenceStatusId", referenceStatusId);
        row.put("description", description);
        return row;
    }

    private static Map<String, Object> toEcnMap(EntityValue ev, boolean withChanges) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : List.of("ecnId", "changeNo", "title", "description", "changeType", "reason", "statusId",
                "productId", "bomId", "routingId", "effectiveDate", "createdByUserId", "createdDate", "executedDate")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        // Parses changeItemsJson only when asked; a corrupt value shows as null "changes".
        if (withChanges) row.put("changes", readChanges(ev));
        return row;
    }

    private static Map<String, Object> toImpactMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : List.of("impactId", "ecnId", "domainType", "referenceId", "referenceStatusId", "description", "createdDate")) {
            row.put(field, ev.getNoCheckSimple(field));
        }
        return row;
    }

    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        // Page size 0 or less becomes 20 and a negative index becomes 0. Example: 45 rows with
        // size 20 give 3 pages, index 2 returns rows 40 to 44, and index 3 returns an empty page.
        // The index is multiplied as a long so that large pages cannot overflow.
        int realSize = pageSize > 0 ? pageSize : 20;
        int realIndex = Math.max(pageIndex, 0);
        int total = all.size();
        int totalPages = (int) Math.ceil((double) total / realSize);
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

    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        // Every failure has this shape, and error is always true. Success maps from other methods
        // add success true instead.
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    private static String shortId() {
        // Takes the first six hex characters of a random UUID with the dashes removed, in upper
        // case.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase();
    }

    private static BigDecimal toDecimal(Object raw) {
        if (raw == null) return null;
        // An existing BigDecimal is returned as is. Anything else goes through its string form,
        // and text that cannot be parsed becomes null.
        if (raw instanceof BigDecimal bd) return bd;
        try {
            return new BigDecimal(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        if (raw instanceof java.util.Date date) return new Timestamp(date.getTime());
        // A number is taken as epoch milliseconds.
        if (raw instanceof Number number) return new Timestamp(number.longValue());
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        try {
            // A 10-character value is taken as a date and gets " 00:00:00" appended. Otherwise a
            // 'T' separator becomes a space for Timestamp.valueOf. Anything that still fails to
            // parse becomes null.
            return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String text(Object raw) {
        // Null becomes "", so string comparisons and contains never see null.
        return raw == null ? "" : String.valueOf(raw);
    }
}
