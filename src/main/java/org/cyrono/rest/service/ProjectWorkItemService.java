/*
 * Lists project tasks one page at a time and adds to each a derived delay state, its current
 * milestone, its purpose text, its active party assignments and its project approval workflows.
 * listWorkItems first checks delayState and reads one observation instant. It then builds a
 * filtered find, pages it, runs four batched lookups keyed by workEffortId over that page's rows,
 * and merges them row by row in toRow. The same observedAt is used by the SQL delay filter,
 * classifyDelay and both date-range activity checks, so a row's filter and its label always agree.
 * Authorization is turned off for the call, and the execution context is destroyed in finally
 * whatever the outcome.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectWorkItemService {
    private static final Logger logger = LoggerFactory.getLogger(ProjectWorkItemService.class);
    private static final String PROJECT_WORK_ITEM_DETAIL = "mantle.work.effort.ProjectWorkItemDetail";
    private static final String WORK_EFFORT_ASSOC_AND_FROM = "mantle.work.effort.WorkEffortAssocAndFrom";
    private static final String WORK_EFFORT_PARTY = "mantle.work.effort.WorkEffortParty";
    private static final String ENUMERATION = "cyrono.basic.Enumeration";
    private static final String WORKFLOW_INSTANCE = "cyrono.api.WorkflowInstance";
    private static final String TASK_TYPE = "WetTask";
    private static final String MILESTONE_ASSOC_TYPE = "WeatMilestone";
    /**
     * moduleType is lower-cased before it is checked against this set, so entries must stay
     * lowercase or they will never match.
     */
    private static final Set<String> PROJECT_APPROVAL_MODULES = Set.of("project", "work", "work_effort");
    /**
     * Used both as an IN/NOT IN list in addDelayCondition and in classifyDelay, so the SQL filter
     * and the per-row label change together when this set changes.
     */
    private static final Set<String> TERMINAL_STATUSES = Set.of("WeComplete", "WeClosed", "WeCancelled");
    /**
     * Each value needs a matching case in the switch in addDelayCondition. A value added here
     * without a case passes validation, then throws there and comes back as INTERNAL_ERROR.
     */
    private static final Set<String> DELAY_STATES = Set.of("delayed", "on-track", "completed", "unscheduled");

    private final ExecutionContextFactory ecf;
    /**
     * Source of the observation instant. It is read once per listing so that every time comparison
     * in that call uses the same moment.
     */
    private final Supplier<Instant> clock;

    public ProjectWorkItemService(ExecutionContextFactory ecf) {
        this(ecf, Instant::now);
    }

    /**
     * Package-private so that a fixed clock can be injected, which makes delay states and
     * assignment activity reproducible.
     */
    ProjectWorkItemService(ExecutionContextFactory ecf, Supplier<Instant> clock) {
        this.ecf = ecf;
        this.clock = clock;
    }

    public Map<String, Object> listWorkItems(int pageIndex, int pageSize, String rootWorkEffortId, String ownerPartyId,
                                             String statusId, String searchKeyword, String delayState) {
        // A null or blank delayState means no delay filter. The value is trimmed but
        // case-sensitive, so "Delayed" is rejected with VALIDATION_ERROR.
        String normalizedDelayState = text(delayState);
        if (!normalizedDelayState.isEmpty() && !DELAY_STATES.contains(normalizedDelayState)) {
            return error("VALIDATION_ERROR", "delayState is not supported: " + normalizedDelayState);
        }
        Instant observedAt = clock.get();
        ExecutionContext ec = ecf.getExecutionContext();
        // Keeps what disableAuthz returned, so that finally calls enableAuthz only when this
        // returned false.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Ordering by due date and then workEffortId gives a total order, so rows with the
            // same or null due date do not move between pages.
            EntityFind find = ec.getEntity().find(PROJECT_WORK_ITEM_DETAIL)
                    .condition("workEffortTypeEnumId", TASK_TYPE)
                    .orderBy("estimatedCompletionDate,workEffortId");
            // Each optional filter applies only when the argument is non-blank after trimming, and
            // the trimmed value is the one compared.
            if (!text(rootWorkEffortId).isEmpty()) find.condition("rootWorkEffortId", text(rootWorkEffortId));
            if (!text(ownerPartyId).isEmpty()) find.condition("ownerPartyId", text(ownerPartyId));
            if (!text(statusId).isEmpty()) find.condition("statusId", text(statusId));
            // The search keyword is handed to CommercialListQuerySupport along with the ID, task
            // name and root name fields it may match.
            CommercialListQuerySupport.addContainsAny(ec, find, searchKeyword,
                    "workEffortId", "workEffortName", "rootWorkEffortName");
            addDelayCondition(ec, find, normalizedDelayState, observedAt);

            CommercialListQuerySupport.Page page = CommercialListQuerySupport.execute(find, pageIndex, pageSize);
            // Each enrichment is one query over the whole page's IDs rather than one per row. Rows
            // with no match get empty defaults in toRow.
            Map<String, Map<String, String>> milestones = loadMilestones(ec, page.rows(), observedAt);
            Map<String, String> purposeDescriptions = loadPurposeDescriptions(ec, page.rows());
            Map<String, List<Map<String, Object>>> assignments = loadAssignments(ec, page.rows(), observedAt);
            Map<String, List<Map<String, Object>>> approvalContexts = loadApprovalContexts(ec, page.rows());
            List<Map<String, Object>> data = new ArrayList<>();
            for (EntityValue task : page.rows()) {
                data.add(toRow(task, milestones, purposeDescriptions, assignments, approvalContexts, observedAt));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("data", data);
            result.put("totalCount", page.totalCount());
            result.put("pageIndex", page.pageIndex());
            result.put("pageSize", page.pageSize());
            result.put("totalPages", page.totalPages());
            result.put("observedAt", observedAt.toString());
            result.put("delayRuleVersion", "project-work-item-delay/v1");
            return result;
        } catch (Exception error) {
            logger.error("Error listing Mantle project work items", error);
            return error("INTERNAL_ERROR", "Failed to list project work items: " + error.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Terminal status wins over dates, so an overdue WeClosed task is "completed". Otherwise a
     * missing or unparseable due date gives "unscheduled". For example, a due date one hour before
     * observedAt gives "delayed", while a due date exactly equal to observedAt gives "on-track"
     * because isBefore is strict.
     */
    static String classifyDelay(String statusId, Object estimatedCompletionDate, Instant observedAt) {
        if (TERMINAL_STATUSES.contains(text(statusId))) return "completed";
        Instant dueAt = instant(estimatedCompletionDate);
        if (dueAt == null) return "unscheduled";
        return dueAt.isBefore(observedAt) ? "delayed" : "on-track";
    }

    /**
     * Expresses the classifyDelay rules as a database condition: terminal statuses for
     * "completed", and otherwise a non-terminal status combined with a null, earlier, or
     * same-or-later due date. LESS_THAN and GREATER_THAN_EQUAL_TO split at observedAt the same way
     * isBefore does.
     */
    private static void addDelayCondition(ExecutionContext ec, EntityFind find, String delayState, Instant observedAt) {
        if (delayState.isEmpty()) return;
        EntityConditionFactory factory = ec.getEntity().getConditionFactory();
        EntityCondition terminal = factory.makeCondition("statusId", EntityCondition.IN, TERMINAL_STATUSES);
        EntityCondition dueMissing = factory.makeCondition("estimatedCompletionDate", EntityCondition.EQUALS, null);
        EntityCondition dueBefore = factory.makeCondition("estimatedCompletionDate", EntityCondition.LESS_THAN,
                Timestamp.from(observedAt));
        EntityCondition dueOnOrAfter = factory.makeCondition("estimatedCompletionDate",
                EntityCondition.GREATER_THAN_EQUAL_TO, Timestamp.from(observedAt));
        EntityCondition nonTerminal = factory.makeCondition("statusId", EntityCondition.NOT_IN, TERMINAL_STATUSES);
        EntityCondition condition = switch (delayState) {
            case "completed" -> terminal;
            case "unscheduled" -> factory.makeCondition(List.of(nonTerminal, dueMissing), EntityCondition.AND);
            case "delayed" -> factory.makeCondition(List.of(nonTerminal, dueBefore), EntityCondition.AND);
            case "on-track" -> factory.makeCondition(List.of(nonTerminal, dueOnOrAfter), EntityCondition.AND);
            // Not reached from listWorkItems, because DELAY_STATES is checked first and covers
            // exactly these four cases.
            default -> throw new IllegalArgumentException("Unsupported delay state: " + delayState);
        };
        find.condition(condition);
    }

    /**
     * Every row gets the same keys in the same order. Lookups that found nothing yield "", 0 or an
     * empty list rather than a missing key.
     */
    private Map<String, Object> toRow(EntityValue task, Map<String, Map<String, String>> milestones,
                                      Map<String, String> purposeDescriptions,
                                      Map<String, List<Map<String, Object>>> assignments,
                                      Map<String, List<Map<String, Object>>> approvalContexts, Instant observedAt) {
        String workEffortId = text(task.getNoCheckSimple("workEffortId"));
        String rootWorkEffortId = text(task.getNoCheckSimple("rootWorkEffortId"));
        String purposeEnumId = text(task.getNoCheckSimple("purposeEnumId"));
        Map<String, String> milestone = milestones.getOrDefault(workEffortId, Map.of());
        List<Map<String, Object>> taskAssignments = assignments.getOrDefault(workEffortId, List.of());
        List<Map<String, Object>> taskApprovalContexts = approvalContexts.getOrDefault(workEffortId, List.of());
        Object estimatedCompletionDate = task.getNoCheckSimple("estimatedCompletionDate");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("workEffortId", workEffortId);
        row.put("workEffortName", text(task.getNoCheckSimple("workEffortName")));
        row.put("statusId", text(task.getNoCheckSimple("statusId")));
        row.put("ownerPartyId", text(task.getNoCheckSimple("ownerPartyId")));
        row.put("purposeEnumId", purposeEnumId);
        row.put("purposeDescription", purposeDescriptions.getOrDefault(purposeEnumId, ""));
        row.put("assignments", taskAssignments);
        row.put("assignmentCount", taskAssignments.size());
        row.put("primaryAssigneePartyId", primaryAssigneePartyId(taskAssignments));
        row.put("approvalContexts", taskApprovalContexts);
        // The approval lists come newest first from loadApprovalContexts, so these two fields
        // describe the most recently updated workflow instance.
        row.put("approvalStatusId", firstValue(taskApprovalContexts, "statusId"));
        row.put("currentApproverPartyId", firstValue(taskApprovalContexts, "currentAssigneePartyId"));
        row.put("rootWorkEffortId", rootWorkEffortId);
        row.put("rootWorkEffortName", text(task.getNoCheckSimple("rootWorkEffortName")));
        row.put("milestoneWorkEffortId", milestone.getOrDefault("id", ""));
        row.put("milestoneWorkEffortName", milestone.getOrDefault("name", ""));
        row.put("estimatedStartDate", stableDate(task.getNoCheckSimple("estimatedStartDate")));
        row.put("estimatedCompletionDate", stableDate(estimatedCompletionDate));
        row.put("percentComplete", number(task.getNoCheckSimple("percentComplete")));
        row.put("priority", number(task.getNoCheckSimple("priority")));
        // Recomputed per row, even when a delay filter was applied, so the label is always present
        // and matches that filter.
        row.put("delayState", classifyDelay(text(task.getNoCheckSimple("statusId")), estimatedCompletionDate, observedAt));
        row.put("observedAt", observedAt.toString());
        return row;
    }

    /**
     * Duplicate purpose IDs are collapsed before the query. Only WorkEffortPurpose enumerations
     * are read, so an ID that belongs to another type ends up with an empty description.
     */
    private Map<String, String> loadPurposeDescriptions(ExecutionContext ec, EntityList tasks) {
        Set<String> purposeIds = new LinkedHashSet<>();
        for (EntityValue task : tasks) {
            String purposeId = text(task.getNoCheckSimple("purposeEnumId"));
            if (!purposeId.isEmpty()) purposeIds.add(purposeId);
        }
        if (purposeIds.isEmpty()) return Map.of();
        EntityList rows = ec.getEntity().find(ENUMERATION).condition("enumId", "in", purposeIds)
                .condition("enumTypeId", "WorkEffortPurpose").list();
        Map<String, String> descriptions = new LinkedHashMap<>();
        for (EntityValue row : rows) {
            descriptions.put(text(row.getNoCheckSimple("enumId")), text(row.getNoCheckSimple("description")));
        }
        return descriptions;
    }

    /**
     * All party rows for the page are fetched, and the date-range activity test is applied in Java
     * against observedAt. Within a task the list keeps the query order: role, then party, then
     * newest fromDate. A party with overlapping active rows therefore appears more than once.
     */
    private Map<String, List<Map<String, Object>>> loadAssignments(ExecutionContext ec, EntityList tasks, Instant observedAt) {
        List<String> taskIds = workEffortIds(tasks);
        if (taskIds.isEmpty()) return Map.of();
        EntityList rows = ec.getEntity().find(WORK_EFFORT_PARTY)
                .condition("workEffortId", "in", taskIds)
                .orderBy("workEffortId,roleTypeId,partyId,-fromDate").list();
        Map<String, List<Map<String, Object>>> byTask = new LinkedHashMap<>();
        for (EntityValue row : rows) {
            if (!activeAt(row.getNoCheckSimple("fromDate"), row.getNoCheckSimple("thruDate"), observedAt)) continue;
            String taskId = text(row.getNoCheckSimple("workEffortId"));
            Map<String, Object> assignment = new LinkedHashMap<>();
            assignment.put("partyId", text(row.getNoCheckSimple("partyId")));
            assignment.put("roleTypeId", text(row.getNoCheckSimple("roleTypeId")));
            assignment.put("statusId", text(row.getNoCheckSimple("statusId")));
            assignment.put("availabilityEnumId", text(row.getNoCheckSimple("availabilityEnumId")));
            assignment.put("expectationEnumId", text(row.getNoCheckSimple("expectationEnumId")));
            assignment.put("fromDate", stableDate(row.getNoCheckSimple("fromDate")));
            assignment.put("thruDate", stableDate(row.getNoCheckSimple("thruDate")));
            byTask.computeIfAbsent(taskId, ignored -> new ArrayList<>()).add(assignment);
        }
        return byTask;
    }

    private Map<String, List<Map<String, Object>>> loadApprovalContexts(ExecutionContext ec, EntityList tasks) {
        List<String> taskIds = workEffortIds(tasks);
        if (taskIds.isEmpty()) return Map.of();
        // Sorting by businessId and then newest updatedDate and startDate puts the latest instance
        // first in each task's list.
        EntityList rows = ec.getEntity().find(WORKFLOW_INSTANCE)
                .condition("businessId", "in", taskIds)
                .orderBy("businessId,-updatedDate,-startDate").list();
        Map<String, List<Map<String, Object>>> byTask = new LinkedHashMap<>();
        for (EntityValue row : rows) {
            // The lower-casing makes the module match case-insensitive, so "Project" and "WORK"
            // are both accepted. Instances from other modules that share a task ID are skipped.
            String moduleType = text(row.getNoCheckSimple("moduleType")).toLowerCase();
            if (!PROJECT_APPROVAL_MODULES.contains(moduleType)) continue;
            String taskId = text(row.getNoCheckSimple("businessId"));
            Map<String, Object> approval = new LinkedHashMap<>();
            approval.put("instanceId", text(row.getNoCheckSimple("instanceId")));
            approval.put("businessType", text(row.getNoCheckSimple("businessType")));
            approval.put("statusId", text(row.getNoCheckSimple("statusId")));
            approval.put("currentNodeKey", text(row.getNoCheckSimple("currentNodeKey")));
            approval.put("currentAssigneePartyId", text(row.getNoCheckSimple("currentAssigneePartyId")));
            approval.put("updatedDate", stableDate(row.getNoCheckSimple("updatedDate")));
            byTask.computeIfAbsent(taskId, ignored -> new ArrayList<>()).add(approval);
        }
        return byTask;
    }

    /**
     * Blank IDs are dropped so the IN lists never contain empty strings. Duplicates are kept.
     */
    private static List<String> workEffortIds(EntityList tasks) {
        List<String> taskIds = new ArrayList<>();
        for (EntityValue task : tasks) {
            String taskId = text(task.getNoCheckSimple("workEffortId"));
            if (!taskId.isEmpty()) taskIds.add(taskId);
        }
        return taskIds;
    }

    /**
     * fromDate is inclusive and thruDate is exclusive, and a null on either side leaves that side
     * open. For example, fromDate equal to observedAt is active, thruDate equal to observedAt is
     * not, and both null is always active.
     */
    static boolean activeAt(Object fromDate, Object thruDate, Instant observedAt) {
        Instant from = instant(fromDate);
        Instant thru = instant(thruDate);
        return (from == null || !from.isAfter(observedAt)) && (thru == null || thru.isAfter(observedAt));
    }

    /**
     * Prefers the first party with role "Assignee" in list order. Failing that it takes the first
     * assignment of any role, and with no assignments it returns "".
     */
    private static String primaryAssigneePartyId(List<Map<String, Object>> assignments) {
        for (Map<String, Object> assignment : assignments) {
            if ("Assignee".equals(text(assignment.get("roleTypeId")))) return text(assignment.get("partyId"));
        }
        return assignments.isEmpty() ? "" : text(assignments.getFirst().get("partyId"));
    }

    private static String firstValue(List<Map<String, Object>> values, String field) {
        return values.isEmpty() ? "" : text(values.getFirst().get(field));
    }

    /**
     * Collects the same task IDs as workEffortIds and returns, per task, at most one milestone
     * association active at observedAt.
     */
    private Map<String, Map<String, String>> loadMilestones(ExecutionContext ec, EntityList tasks, Instant observedAt) {
        List<String> taskIds = new ArrayList<>();
        for (EntityValue task : tasks) {
            String taskId = text(task.getNoCheckSimple("workEffortId"));
            if (!taskId.isEmpty()) taskIds.add(taskId);
        }
        if (taskIds.isEmpty()) return Map.of();
        EntityList associations = ec.getEntity().find(WORK_EFFORT_ASSOC_AND_FROM)
                .condition("toWorkEffortId", "in", taskIds)
                .condition("workEffortAssocTypeEnumId", MILESTONE_ASSOC_TYPE)
                .orderBy("toWorkEffortId,-fromDate").list();
        Map<String, Map<String, String>> byTask = new LinkedHashMap<>();
        for (EntityValue association : associations) {
            Instant from = instant(association.getNoCheckSimple("fromDate"));
            Instant thru = instant(association.getNoCheckSimple("thruDate"));
            // The same inclusive-from, exclusive-thru rule as activeAt, written inline.
            if ((from != null && from.isAfter(observedAt)) || (thru != null && !thru.isAfter(observedAt))) continue;
            String taskId = text(association.getNoCheckSimple("toWorkEffortId"));
            // Keeps only the first active association per task, so older overlapping milestones
            // are ignored.
            if (byTask.containsKey(taskId)) continue;
            String milestoneId = text(association.getNoCheckSimple("workEffortId"));
            byTask.put(taskId, Map.of(
                    "id", milestoneId,
                    "name", text(association.getNoCheckSimple("workEffortName"))));
        }
        return byTask;
    }

    /**
     * Timestamp is tested before Date because it is a Date subclass and its own toInstant keeps
     * nanoseconds. Other values are parsed from their trimmed text as an ISO-8601 instant, and
     * blank or unparseable input gives null.
     */
    private static Instant instant(Object value) {
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof Date date) return date.toInstant();
        if (value instanceof Instant instant) return instant;
        if (value == null || text(value).isEmpty()) return null;
        try {
            return Instant.parse(text(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Produces an ISO-8601 UTC string, or "" when the value is absent or unparseable, so date
     * fields in the output are always strings.
     */
    private static String stableDate(Object value) {
        Instant instant = instant(value);
        return instant == null ? "" : instant.toString();
    }

    private static Number number(Object value) {
        // Anything that is not a Number, including null, becomes the Integer 0.
        return value instanceof Number number ? number : 0;
    }

    private static String text(Object value) {
        // Null becomes "" and other values are trimmed, so callers can test isEmpty() without null
        // checks.
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Both validation and internal failures share this shape, with "error" set to true and no
     * paging keys.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }
}
