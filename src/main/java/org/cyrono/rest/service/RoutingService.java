/*
 * Serves create, read, update, delete and list calls for routings, their product bindings and
 * their standard operations, and returns each outcome as a response map rather than throwing. A
 * routing is a work effort row stamped with a fixed type, while bindings and operations are rows
 * in two other entities keyed by that routing's id. Every public method checks its arguments
 * first, then takes an execution context from the factory and turns authorization checks off for
 * the entity work. A finally block then restores authorization and destroys the context.
 * Exceptions become error maps, and successful writes echo the stored row with a success flag.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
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
 * 路由(Routing)REST 服务
 *
 * 使用 EntityFacade 访问数据库。
 */
public class RoutingService {
    /**
     * Each error is logged with its full exception, so the stack trace is kept even though the
     * response carries only the message.
     */
    private static final Logger logger = LoggerFactory.getLogger(RoutingService.class);
    /**
     * Routings share this generic entity with other rows, so lookups and lists also filter on
     * ROUTING_TYPE.
     */
    private static final String WORK_EFFORT_ENTITY = "mantle.work.effort.WorkEffort";
    /**
     * Binding rows point to their routing through routingId, and deleteRouting clears them before
     * it removes the header row.
     */
    private static final String BINDING_ENTITY = "cyrono.api.RoutingProductBinding";
    /**
     * Operation rows are keyed by routingId plus operationSeqId, which is how findOperation
     * locates one.
     */
    private static final String OPERATION_ENTITY = "cyrono.api.RoutingOperationStandard";
    /**
     * createRouting writes this type and every routing lookup requires it, so changing the value
     * hides routings already stored under the old one.
     */
    private static final String ROUTING_TYPE = "WetRouting";

    /**
     * Each public call takes a fresh context from this factory, and no context is held between
     * calls.
     */
    private final ExecutionContextFactory ecf;

    public RoutingService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Loads every routing of the type, newest createdStamp first, and then filters by keyword and
     * pages in memory. The keyword is lowercased and searched in the id, name and description
     * joined with spaces, so "mix" matches the name "Wet Mixing". Because of that join, a keyword
     * can also match across the end of one field and the start of the next. The keyword is not
     * trimmed.
     */
    public Map<String, Object> listRoutings(int pageIndex, int pageSize, String status, String searchKeyword) {
        ExecutionContext ec = ecf.getExecutionContext();
        // The flag from disableAuthz decides the finally block: enableAuthz runs only when it was
        // false, so the state seen on entry is restored.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityFind finder = ec.getEntity().find(WORK_EFFORT_ENTITY)
                    .condition("workEffortTypeEnumId", ROUTING_TYPE)
                    .orderBy("-createdStamp");
            // A blank status adds no condition, and a non-blank one is passed to the query
            // untrimmed.
            if (!isBlank(status)) finder.condition("statusId", status);

            EntityList list = finder.list();
            List<Map<String, Object>> result = new ArrayList<>();
            // A null or empty keyword becomes "", which keeps every row.
            String keyword = text(searchKeyword).toLowerCase();
            for (EntityValue ev : list) {
                Map<String, Object> row = toRoutingSummary(ev);
                if (keyword.isEmpty() || String.join(" ",
                        text(row.get("routingId")), text(row.get("routingName")), text(row.get("description")))
                        .toLowerCase().contains(keyword)) {
                    result.add(row);
                }
            }
            // totalCount and totalPages count the rows left after keyword filtering, not every
            // routing stored.
            return paginate(result, pageIndex, pageSize);
        } catch (Exception e) {
            logger.error("Error listing routings", e);
            return errorResult("INTERNAL_ERROR", "Failed to list routings: " + e.getMessage());
        } finally {
            // This block also runs for returns made inside try, such as not-found results, so
            // every path that obtained a context gives it back.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Returns the routing summary with its bindings and its ordered operations attached. A blank
     * id is rejected before any context is taken, so that path needs no cleanup.
     */
    public Map<String, Object> getRoutingById(String routingId) {
        if (isBlank(routingId)) return errorResult("VALIDATION_ERROR", "routingId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findRouting(ec, routingId);
            // findRouting also requires the routing type, so a work effort with this id but
            // another type is reported as not found.
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Routing not found: " + routingId);
            Map<String, Object> result = toRoutingSummary(ev);
            result.put("bindings", loadBindings(ec, routingId));
            result.put("operations", loadOperations(ec, routingId));
            return result;
        } catch (Exception e) {
            logger.error("Error getting routing {}", routingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to get routing: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> createRouting(Map<String, Object> data) {
        Map<String, Object> body = data == null ? new HashMap<>() : data;
        // The name comes from routingName, or from workEffortName if that is missing. asString
        // trims both, so whitespace-only counts as missing.
        String routingName = firstNonBlank(asString(body.get("routingName")), asString(body.get("workEffortName")));
        if (isBlank(routingName)) return errorResult("VALIDATION_ERROR", "routingName is required");

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = ec.getEntity().makeValue(WORK_EFFORT_ENTITY);
            ev.set("workEffortTypeEnumId", ROUTING_TYPE);
            ev.set("workEffortName", routingName);
            // The description defaults to the name. For {"routingName":"Line A"}, the row gets
            // description "Line A" and, from the next line, status "WeApproved", because statusId
            // and status are both absent.
            ev.set("description", firstNonBlank(asString(body.get("description")), routingName));
            ev.set("statusId", firstNonBlank(asString(body.get("statusId")), asString(body.get("status")), "WeApproved"));
            // facilityId is stored as given, untrimmed and possibly null.
            ev.set("facilityId", body.get("facilityId"));
            // The entity layer is asked for a sequenced id first. nextId("RT") is used only if
            // workEffortId is still blank afterwards.
            ev.setSequencedIdPrimary();
            if (isBlank(asString(ev.getNoCheckSimple("workEffortId")))) {
                ev.set("workEffortId", nextId("RT"));
            }
            ev.create();

            // The summary is built from the in-memory value after create, so it reports whichever
            // id was assigned above.
            Map<String, Object> result = toRoutingSummary(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error creating routing", e);
            return errorResult("INTERNAL_ERROR", "Failed to create routing: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Partial update: only keys present in the body are touched, and a key present with a null
     * value writes null for description or facilityId.
     */
    public Map<String, Object> updateRouting(String routingId, Map<String, Object> data) {
        if (isBlank(routingId)) return errorResult("VALIDATION_ERROR", "routingId is required");
        Map<String, Object> body = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findRouting(ec, routingId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Routing not found: " + routingId);
            if (body.containsKey("routingName") || body.containsKey("workEffortName")) {
                String n = firstNonBlank(asString(body.get("routingName")), asString(body.get("workEffortName")));
                // If the name keys are present but both blank, the call is rejected before update
                // runs, so nothing is written.
                if (isBlank(n)) return errorResult("VALIDATION_ERROR", "routingName cannot be empty");
                ev.set("workEffortName", n);
            }
            if (body.containsKey("description")) ev.set("description", body.get("description"));
            // If statusId and status are both present but blank, firstNonBlank returns null and
            // statusId is cleared.
            if (body.containsKey("statusId") || body.containsKey("status")) {
                ev.set("statusId", firstNonBlank(asString(body.get("statusId")), asString(body.get("status"))));
            }
            if (body.containsKey("facilityId")) ev.set("facilityId", body.get("facilityId"));
            ev.update();
            Map<String, Object> result = toRoutingSummary(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating routing {}", routingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update routing: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Removes the routing's bindings, then its operations, then the routing row itself, all inside
     * one transaction.
     */
    public Map<String, Object> deleteRouting(String routingId) {
        if (isBlank(routingId)) return errorResult("VALIDATION_ERROR", "routingId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityValue ev = findRouting(ec, routingId);
            // The lookup comes before the transaction begins, so a not-found result needs no
            // commit or rollback.
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Routing not found: " + routingId);
            // began keeps what begin returned, and the commit and rollback below run only when it
            // is true.
            began = ec.getTransaction().begin(null);
            // Child rows go first and the header last, so no binding or operation row is left
            // referring to a removed routing id.
            EntityList al = ec.getEntity().find(BINDING_ENTITY).condition("routingId", routingId).list();
            for (EntityValue x : al) x.delete();
            EntityList bl = ec.getEntity().find(OPERATION_ENTITY).condition("routingId", routingId).list();
            for (EntityValue x : bl) x.delete();
            ev.delete();
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("routingId", routingId);
            return result;
        } catch (Exception e) {
            // The rollback gets the message and the cause before the error map is built.
            if (began) ec.getTransaction().rollback("Failed to delete routing " + routingId, e);
            logger.error("Error deleting routing {}", routingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete routing: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * The routing is checked first, so an unknown id gives RESOURCE_NOT_FOUND rather than an empty
     * list.
     */
    public Map<String, Object> listBindings(String routingId) {
        if (isBlank(routingId)) return errorResult("VALIDATION_ERROR", "routingId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findRouting(ec, routingId) == null) return errorResult("RESOURCE_NOT_FOUND", "Routing not found: " + routingId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("routingId", routingId);
            result.put("data", loadBindings(ec, routingId));
            return result;
        } catch (Exception e) {
            logger.error("Error listing routing bindings {}", routingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list routing bindings: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> addBinding(String routingId, Map<String, Object> data) {
        if (isBlank(routingId)) return errorResult("VALIDATION_ERROR", "routingId is required");
        Map<String, Object> body = data == null ? new HashMap<>() : data;
        String productId = asString(body.get("productId"));
        // productId must be non-blank after trimming, while the other binding fields are optional.
        if (isBlank(productId)) return errorResult("VALIDATION_ERROR", "productId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findRouting(ec, routingId) == null) return errorResult("RESOURCE_NOT_FOUND", "Routing not found: " + routingId);
            EntityValue ev = ec.getEntity().makeValue(BINDING_ENTITY);
            // A caller-supplied bindingId takes precedence. nextId("RB") is still evaluated even
            // then, because Java evaluates arguments before the call.
            String id = firstNonBlank(asString(body.get("bindingId")), nextId("RB"));
            ev.set("bindingId", id);
            ev.set("routingId", routingId);
            ev.set("productId", productId);
            ev.set("productVersion", body.get("productVersion"));
            // isPrimary defaults to "N" and statusId to "ACTIVE". Non-string values pass through
            // String.valueOf, so a Boolean true is stored as "true".
            ev.set("isPrimary", firstNonBlank(asString(body.get("isPrimary")), "N"));
            ev.set("statusId", firstNonBlank(asString(body.get("statusId")), "ACTIVE"));
            // This runs after bindingId was set. If the key is blank afterwards, the id chosen
            // above is put back, and the result map reads the final value.
            ev.setSequencedIdPrimary();
            if (isBlank(asString(ev.getNoCheckSimple("bindingId")))) ev.set("bindingId", id);
            ev.create();
            Map<String, Object> result = toBindingMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error adding routing binding {}", routingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add routing binding: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> updateBinding(String routingId, String bindingId, Map<String, Object> data) {
        if (isBlank(routingId) || isBlank(bindingId)) return errorResult("VALIDATION_ERROR", "routingId and bindingId are required");
        Map<String, Object> body = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // The lookup matches both routingId and bindingId, so a binding under a different
            // routing is reported as not found. No separate routing check is made.
            EntityValue ev = ec.getEntity().find(BINDING_ENTITY)
                    .condition("routingId", routingId).condition("bindingId", bindingId).one();
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Routing binding not found: " + bindingId);
            // Unlike addBinding, values here are written raw, with no trimming or defaults, so a
            // key present with null clears that field.
            if (body.containsKey("productId")) ev.set("productId", body.get("productId"));
            if (body.containsKey("productVersion")) ev.set("productVersion", body.get("productVersion"));
            if (body.containsKey("isPrimary")) ev.set("isPrimary", body.get("isPrimary"));
            if (body.containsKey("statusId")) ev.set("statusId", body.get("statusId"));
            ev.update();
            Map<String, Object> result = toBindingMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating routing binding {}", bindingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update routing binding: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteBinding(String routingId, String bindingId) {
        if (isBlank(routingId) || isBlank(bindingId)) return errorResult("VALIDATION_ERROR", "routingId and bindingId are required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = ec.getEntity().find(BINDING_ENTITY)
                    .condition("routingId", routingId).condition("bindingId", bindingId).one();
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Routing binding not found: " + bindingId);
            // Deletes only this binding row and leaves the routing and its operations untouched.
            ev.delete();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("bindingId", bindingId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting routing binding {}", bindingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete routing binding: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> listOperations(String routingId) {
        if (isBlank(routingId)) return errorResult("VALIDATION_ERROR", "routingId is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Same shape as listBindings, but the operations in data come back sorted by
            // compareSeq.
            if (findRouting(ec, routingId) == null) return errorResult("RESOURCE_NOT_FOUND", "Routing not found: " + routingId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("routingId", routingId);
            result.put("data", loadOperations(ec, routingId));
            return result;
        } catch (Exception e) {
            logger.error("Error listing routing operations {}", routingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to list routing operations: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> addOperation(String routingId, Map<String, Object> data) {
        if (isBlank(routingId)) return errorResult("VALIDATION_ERROR", "routingId is required");
        Map<String, Object> body = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (findRouting(ec, routingId) == null) return errorResult("RESOURCE_NOT_FOUND", "Routing not found: " + routingId);
            // nextOperationSeq always queries this routing's operations, even when the caller
            // supplies operationSeqId. With existing "10" and "20" and no id given, the new
            // operation gets "30".
            String operationSeqId = firstNonBlank(asString(body.get("operationSeqId")), nextOperationSeq(ec, routingId));
            EntityValue ev = ec.getEntity().makeValue(OPERATION_ENTITY);
            ev.set("routingId", routingId);
            ev.set("operationSeqId", operationSeqId);
            // Optional fields are copied raw and are null when absent from the body.
            ev.set("capabilityCode", body.get("capabilityCode"));
            ev.set("costCenterId", body.get("costCenterId"));
            ev.set("standardProcessTime", body.get("standardProcessTime"));
            ev.set("standardTimeUomId", body.get("standardTimeUomId"));
            ev.set("skillLevelCode", body.get("skillLevelCode"));
            ev.create();
            Map<String, Object> result = toOperationMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error adding routing operation {}", routingId, e);
            return errorResult("INTERNAL_ERROR", "Failed to add routing operation: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> updateOperation(String routingId, String operationSeqId, Map<String, Object> data) {
        if (isBlank(routingId) || isBlank(operationSeqId)) return errorResult("VALIDATION_ERROR", "routingId and operationSeqId are required");
        Map<String, Object> body = data == null ? new HashMap<>() : data;
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // operationSeqId is part of the key and is never changed here, so renumbering an
            // operation means deleting it and adding it again.
            EntityValue ev = findOperation(ec, routingId, operationSeqId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Routing operation not found: " + operationSeqId);
            if (body.containsKey("capabilityCode")) ev.set("capabilityCode", body.get("capabilityCode"));
            if (body.containsKey("costCenterId")) ev.set("costCenterId", body.get("costCenterId"));
            if (body.containsKey("standardProcessTime")) ev.set("standardProcessTime", body.get("standardProcessTime"));
            if (body.containsKey("standardTimeUomId")) ev.set("standardTimeUomId", body.get("standardTimeUomId"));
            if (body.containsKey("skillLevelCode")) ev.set("skillLevelCode", body.get("skillLevelCode"));
            ev.update();
            Map<String, Object> result = toOperationMap(ev);
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Error updating routing operation {}", operationSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update routing operation: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> deleteOperation(String routingId, String operationSeqId) {
        if (isBlank(routingId) || isBlank(operationSeqId)) return errorResult("VALIDATION_ERROR", "routingId and operationSeqId are required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue ev = findOperation(ec, routingId, operationSeqId);
            if (ev == null) return errorResult("RESOURCE_NOT_FOUND", "Routing operation not found: " + operationSeqId);
            // The remaining operations are not renumbered, so gaps in the sequence stay.
            ev.delete();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("operationSeqId", operationSeqId);
            return result;
        } catch (Exception e) {
            logger.error("Error deleting routing operation {}", operationSeqId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete routing operation: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Matches on both the id and the routing type and expects at most one row.
     */
    private static EntityValue findRouting(ExecutionContext ec, String routingId) {
        return ec.getEntity().find(WORK_EFFORT_ENTITY)
                .condition("workEffortId", routingId)
                .condition("workEffortTypeEnumId", ROUTING_TYPE)
                .one();
    }

    /**
     * Matches on routing and sequence only, with no check that the routing row exists.
     */
    private static EntityValue findOperation(ExecutionContext ec, String routingId, String operationSeqId) {
        return ec.getEntity().find(OPERATION_ENTITY)
                .condition("routingId", routingId)
                .condition("operationSeqId", operationSeqId)
                .one();
    }

    private static List<Map<String, Object>> loadBindings(ExecutionContext ec, String routingId) {
        // No order is requested, so bindings come back in whatever order the query returns them.
        EntityList list = ec.getEntity().find(BINDING_ENTITY)
                .condition("routingId", routingId)
                .list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue ev : list) rows.add(toBindingMap(ev));
        return rows;
    }

    private static List<Map<String, Object>> loadOperations(ExecutionContext ec, String routingId) {
        EntityList list = ec.getEntity().find(OPERATION_ENTITY)
                .condition("routingId", routingId)
                .orderBy("operationSeqId")
                .list();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue ev : list) rows.add(toOperationMap(ev));
        // The query sorts the ids as text, and this sort reorders numeric ids by value, for
        // example "9", "10", "100" instead of "10", "100", "9". List.sort is stable, so equal
        // ranks keep their query order.
        rows.sort((a, b) -> compareSeq(a.get("operationSeqId"), b.get("operationSeqId")));
        return rows;
    }

    /**
     * All-digit ids sort before every other id, and other ids compare as plain strings. All-digit
     * ids compare by the length of their zero-stripped form, then lexically: "010" versus "9"
     * gives "10" against "9", and the longer one sorts later. "010" and "10" compare equal. Null
     * becomes "", which is not numeric, so it sorts after every numeric id.
     */
    private static int compareSeq(Object a, Object b) {
        String x = text(a), y = text(b);
        boolean nx = x.matches("\\d+"), ny = y.matches("\\d+");
        if (nx != ny) return nx ? -1 : 1;
        if (!nx) return x.compareTo(y);
        // The lookahead keeps at least one character, so "000" becomes "0" rather than "".
        String sx = x.replaceFirst("^0+(?=.)", ""), sy = y.replaceFirst("^0+(?=.)", "");
        if (sx.length() != sy.length()) return sx.length() - sy.length();
        return sx.compareTo(sy);
    }

    /**
     * Returns ten more than the highest numeric sequence among the routing's operations, padded to
     * at least two digits.
     */
    private static String nextOperationSeq(ExecutionContext ec, String routingId) {
        EntityList list = ec.getEntity().find(OPERATION_ENTITY)
                .condition("routingId", routingId)
                .list();
        int max = 0;
        for (EntityValue ev : list) {
            try {
                // Each run of non-digits becomes a single "0" before parsing, so "A5" becomes
                // "05", which is 5, and "1-2" becomes "102". Values that still fail to parse, such
                // as ones too large for an int, are skipped.
                max = Math.max(max, Integer.parseInt(String.valueOf(ev.getNoCheckSimple("operationSeqId")).replaceAll("\\D+", "0")));
            } catch (Exception ignored) {}
        }
        // With no operations the result is "10", a max of 25 gives "35", and a max of 95 gives
        // "105", since %02d only pads.
        return String.format("%02d", max + 10);
    }

    /**
     * routingId and workEffortId carry the same value so clients can use either name, and
     * LinkedHashMap keeps the keys in insertion order in the response.
     */
    private static Map<String, Object> toRoutingSummary(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("routingId", ev.getNoCheckSimple("workEffortId"));
        row.put("workEffortId", ev.getNoCheckSimple("workEffortId"));
        row.put("routingName", ev.getNoCheckSimple("workEffortName"));
        row.put("description", ev.getNoCheckSimple("description"));
        row.put("statusId", ev.getNoCheckSimple("statusId"));
        row.put("facilityId", ev.getNoCheckSimple("facilityId"));
        return row;
    }

    /**
     * The keys match the ones addBinding and updateBinding read, so a returned row can be sent
     * back as an update body.
     */
    private static Map<String, Object> toBindingMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("bindingId", ev.getNoCheckSimple("bindingId"));
        row.put("routingId", ev.getNoCheckSimple("routingId"));
        row.put("productId", ev.getNoCheckSimple("productId"));
        row.put("productVersion", ev.getNoCheckSimple("productVersion"));
        row.put("isPrimary", ev.getNoCheckSimple("isPrimary"));
        row.put("statusId", ev.getNoCheckSimple("statusId"));
        return row;
    }

    /**
     * The keys match the fields addOperation and updateOperation accept, plus the identifying
     * routingId and operationSeqId.
     */
    private static Map<String, Object> toOperationMap(EntityValue ev) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("routingId", ev.getNoCheckSimple("routingId"));
        row.put("operationSeqId", ev.getNoCheckSimple("operationSeqId"));
        row.put("capabilityCode", ev.getNoCheckSimple("capabilityCode"));
        row.put("costCenterId", ev.getNoCheckSimple("costCenterId"));
        row.put("standardProcessTime", ev.getNoCheckSimple("standardProcessTime"));
        row.put("standardTimeUomId", ev.getNoCheckSimple("standardTimeUomId"));
        row.put("skillLevelCode", ev.getNoCheckSimple("skillLevelCode"));
        return row;
    }

    /**
     * A non-positive pageSize becomes 20 and a negative pageIndex becomes 0. For 45 rows at size
     * 20 there are 3 pages, page 2 holds rows 40 to 44, and page 3 is empty. If index times size
     * overflows to a negative number, the result is also an empty page. The returned page is a
     * subList view of the full list.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> all, int pageIndex, int pageSize) {
        int realSize = pageSize > 0 ? pageSize : 20;
        int realIndex = Math.max(pageIndex, 0);
        int total = all.size();
        int totalPages = realSize <= 0 ? 0 : (int)Math.ceil((double)total / realSize);
        int fromIndex = realIndex * realSize;
        int toIndex = Math.min(fromIndex + realSize, total);
        List<Map<String, Object>> pageData = fromIndex < total && fromIndex >= 0
                ? all.subList(fromIndex, toIndex) : new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", realIndex);
        result.put("pageSize", realSize);
        result.put("totalCount", total);
        result.put("totalPages", totalPages);
        return result;
    }

    /**
     * Every error map carries error=true with a code and message. The codes used here are
     * VALIDATION_ERROR, RESOURCE_NOT_FOUND and INTERNAL_ERROR, and HashMap gives the keys no fixed
     * order.
     */
    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);
        return result;
    }

    /**
     * Produces the prefix, a dash, and the first 12 hex characters of a random UUID with dashes
     * removed, uppercased, for example "RT-" plus 12 characters.
     */
    private static String nextId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /**
     * Returns null for null, empty or whitespace-only input, and otherwise the trimmed string
     * form.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Unlike asString, this keeps whitespace and maps null to "", for use where comparison or
     * concatenation needs a non-null value.
     */
    private static String text(Object raw) {
        return raw == null ? "" : String.valueOf(raw);
    }

    /**
     * Returns the first entry that is neither null nor whitespace-only, unchanged, or null when
     * there is none or the array itself is null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) if (!isBlank(value)) return value;
        return null;
    }

    /**
     * trim strips characters up to U+0020, so a string made only of spaces or control characters
     * counts as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
