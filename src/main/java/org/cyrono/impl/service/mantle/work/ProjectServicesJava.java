/*
 * Static service methods read their inputs from the execution context and either return result
 * maps or add to collections already held in the context. addMilestoneStats runs once per
 * milestone: it fills that milestone's stats map, derives day and percent figures, appends the map
 * to milestoneStatsList and adds its raw fields to milestoneStatsTotals. addMilestoneTotals then
 * derives figures for the totals and appends them as the last row. workEffortChildStats builds one
 * row per child task, summed over each child's subtree, plus a Total row. The remaining methods
 * turn entities or search documents into id/label options, or build a party search query string.
 */
package org.cyrono.impl.service.mantle.work;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;

public final class ProjectServicesJava {
    private ProjectServicesJava() {
    }

    /**
     * Context must already hold the milestoneStats and milestoneStatsTotals maps and the
     * milestoneStatsList and statsFields lists; if one is absent the cast yields null and the
     * first use throws NullPointerException. An empty or missing msSummaryList gives a zero for
     * every field. Only the raw statsFields are added to the totals, so the totals' derived
     * figures are computed later by addMilestoneTotals.
     */
    public static Map<String, Object> addMilestoneStats(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Map<String, Object> current = map(ctx.get("milestoneStats"));
        Map<String, Object> stats = firstMap(ctx.get("msSummaryList"));
        List<String> fields = stringList(ctx.get("statsFields"));
        // Hours per working day, 8 when absent; a zero here makes the divisions in addDerived
        // throw ArithmeticException.
        BigDecimal timePerDay = decimal(ctx.get("timePerDay"), BigDecimal.valueOf(8));

        for (String field : fields) {
            current.put(field, decimal(stats.get(field), BigDecimal.ZERO));
        }
        addDerived(current, timePerDay);
        list(ctx.get("milestoneStatsList")).add(current);

        Map<String, Object> totals = map(ctx.get("milestoneStatsTotals"));
        for (String field : fields) {
            totals.put(field, decimal(totals.get(field), BigDecimal.ZERO).add(decimal(current.get(field), BigDecimal.ZERO)));
        }
        return Map.of();
    }

    /**
     * A WetProject's children are its top-level tasks (rootWorkEffortId is the project and no
     * parent); any other work effort's children are the records naming it as parent. Cancelled
     * children are excluded, and rows are ordered by priority, then name. An unknown workEffortId
     * returns an empty childStatsList.
     */
    public static Map<String, Object> workEffortChildStats(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        String workEffortId = string(ctx.get("workEffortId"));
        BigDecimal timePerDay = decimal(ctx.get("timePerDay"), BigDecimal.valueOf(8));
        EntityValue workEffort = ec.getEntity().find("mantle.work.effort.WorkEffort")
                .condition("workEffortId", workEffortId).one();
        if (workEffort == null) return Map.of("childStatsList", List.of());
        boolean project = "WetProject".equals(string(workEffort.get("workEffortTypeEnumId")));
        String rootId = project ? workEffortId : string(workEffort.get("rootWorkEffortId"));

        EntityFind childFind = ec.getEntity().find("mantle.work.effort.WorkEffort");
        if (project) childFind.condition("rootWorkEffortId", workEffortId).condition("parentWorkEffortId", null).condition("workEffortTypeEnumId", "WetTask");
        else childFind.condition("parentWorkEffortId", workEffortId);
        List<EntityValue> children = childFind.condition("statusId", "not-equals", "WeCancelled").orderBy("priority,workEffortName").list();

        // Distinct ids of every work effort in the tree that is some record's parent, fetched in
        // one query so that collectChildStats can skip the child query for leaves.
        Set<Object> parentIds = new LinkedHashSet<>();
        for (EntityValue parent : ec.getEntity().find("mantle.work.effort.WorkEffort")
                .condition("rootWorkEffortId", rootId).condition("parentWorkEffortId", "is-not-null", null)
                .selectField("parentWorkEffortId").distinct(true).list()) {
            parentIds.add(parent.getNoCheckSimple("parentWorkEffortId"));
        }

        List<Map<String, Object>> result = new ArrayList<>();
        // The Total row sums only the raw STAT_FIELDS, and its percentages are derived afresh from
        // those sums rather than from the child percentages: children with estimates 8 and 8 and
        // remaining 4 and 8 give totals 16 and 12, so 25 percent complete.
        Map<String, Object> totals = statsRow("Total", "", "");
        for (EntityValue child : children) {
            Map<String, Object> row = statsRow(child.get("workEffortId"), child.get("workEffortName"), child.get("priority"));
            collectChildStats(ec, child, row, parentIds);
            addDerived(row, timePerDay);
            addStats(totals, row);
            result.add(row);
        }
        addDerived(totals, timePerDay);
        result.add(totals);
        return Map.of("childStatsList", result);
    }

    /**
     * Identity fields come first, then every STAT_FIELDS entry at zero in list order, since
     * LinkedHashMap keeps insertion order.
     */
    private static Map<String, Object> statsRow(Object taskId, Object name, Object priority) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("workEffortId", taskId);
        row.put("workEffortName", name);
        row.put("priority", priority);
        for (String field : STAT_FIELDS) row.put(field, BigDecimal.ZERO);
        return row;
    }

    /**
     * Raw fields summed over subtrees and into totals; addDerived reads estimatedWorkTime,
     * remainingWorkTime, actualWorkTime and totalTimeAllowed from them.
     */
    private static final List<String> STAT_FIELDS = List.of("estimatedWorkTime", "estimatedSetupTime", "remainingWorkTime",
            "actualWorkTime", "actualSetupTime", "totalTimeAllowed", "actualCost", "actualClientCost", "totalClientCostAllowed");

    /**
     * Depth-first: adds the current record's own values into stats, then recurses into its
     * children. A cancelled record returns before recursing, so its whole subtree is left out,
     * even though the child query itself does not filter on status. Null fields count as zero.
     */
    private static void collectChildStats(ExecutionContext ec, EntityValue current, Map<String, Object> stats, Set<Object> parentIds) {
        if (current == null || "WeCancelled".equals(string(current.get("statusId")))) return;
        for (String field : STAT_FIELDS) {
            stats.put(field, decimal(stats.get(field), BigDecimal.ZERO).add(decimal(current.get(field), BigDecimal.ZERO)));
        }
        Object currentId = current.get("workEffortId");
        // only query for children of work efforts known to have some
        if (!parentIds.contains(currentId)) return;
        for (EntityValue child : ec.getEntity().find("mantle.work.effort.WorkEffort").condition("parentWorkEffortId", currentId).list()) {
            collectChildStats(ec, child, stats, parentIds);
        }
    }

    /**
     * Adds each STAT_FIELDS value of source into target; fields missing on either side count as
     * zero.
     */
    private static void addStats(Map<String, Object> target, Map<String, Object> source) {
        for (String field : STAT_FIELDS) {
            target.put(field, decimal(target.get(field), BigDecimal.ZERO).add(decimal(source.get(field), BigDecimal.ZERO)));
        }
    }

    /**
     * Must run after every addMilestoneStats call, so that the totals row, with its derived
     * figures, is appended last.
     */
    public static Map<String, Object> addMilestoneTotals(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Map<String, Object> totals = map(ctx.get("milestoneStatsTotals"));
        addDerived(totals, decimal(ctx.get("timePerDay"), BigDecimal.valueOf(8)));
        list(ctx.get("milestoneStatsList")).add(totals);
        return Map.of();
    }

    /**
     * Options from the context's taskList, labelled with WorkEffortNameTemplate under taskLabel.
     */
    public static Map<String, Object> projectTasks(ExecutionContext ec) {
        return optionList(ec, "taskList", "taskLabel");
    }

    public static Map<String, Object> projectMilestones(ExecutionContext ec) {
        return optionList(ec, "milestoneList", "milestoneLabel");
    }

    /**
     * Always starts with a "None" option that has an empty partyId. Items that are not EntityValue
     * are skipped, and a missing weapdList leaves only that option.
     */
    public static Map<String, Object> projectTeams(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Map<String, Object>> result = new ArrayList<>();
        result.add(Map.of("partyId", "", "name", "None"));
        Object source = ctx.get("weapdList");
        if (source instanceof Iterable<?> values) {
            for (Object value : values) {
                if (value instanceof EntityValue party) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("partyId", party.get("partyId"));
                    item.put("name", ec.getResource().expand("PartyNameTemplate", "", party));
                    result.add(item);
                }
            }
        }
        return Map.of("resultList", result);
    }

    public static Map<String, Object> projectParties(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Map<String, Object>> result = new ArrayList<>();
        // The "None" option is added only for a Boolean TRUE value; the string "true" does not
        // match.
        if (Boolean.TRUE.equals(ctx.get("addOptional"))) result.add(Map.of("partyId", "", "name", "None"));
        Object source = ctx.get("partyList");
        if (source instanceof Iterable<?> values) {
            for (Object value : values) {
                if (value instanceof EntityValue party) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("partyId", party.get("partyId"));
                    item.put("name", ec.getResource().expand("PartyNameTemplate", "", party));
                    result.add(item);
                }
            }
        }
        return Map.of("resultList", result);
    }

    /**
     * Search documents carry the party id under "_id". JSON is sent only when a web request is
     * present, and the returned map is empty either way.
     */
    public static Map<String, Object> sendProjectPartySearchResults(ExecutionContext ec) {
        List<Map<String, Object>> result = new ArrayList<>();
        Object source = ec.getContext().get("documentList");
        if (source instanceof Iterable<?> values) {
            for (Object value : values) {
                if (value instanceof Map<?, ?> doc) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("partyId", doc.get("_id"));
                    item.put("name", ec.getResource().expand("PartyNameTemplate", "", doc));
                    result.add(item);
                }
            }
        }
        if (ec.getWeb() != null) ec.getWeb().sendJsonResponse(result);
        return Map.of();
    }

    /**
     * Sends a one-element list; nothing is sent when partyDetail is not an EntityValue or there is
     * no web request.
     */
    public static Map<String, Object> sendDirectPartyResult(ExecutionContext ec) {
        Object value = ec.getContext().get("partyDetail");
        if (value instanceof EntityValue party && ec.getWeb() != null) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("partyId", party.get("partyId"));
            item.put("name", ec.getResource().expand("PartyNameTemplate", "", party));
            ec.getWeb().sendJsonResponse(List.of(item));
        }
        return Map.of();
    }

    /**
     * Example: term "jo sm", roleTypeId "A,B", MANTLE_USER_ORG with filterOrgIds [O1, O2] gives
     * "(jo* sm* ) AND roles.roleTypeId:(A OR B) AND (NOT disabled:Y) AND ownerPartyId:(O1 OR O2 OR
     * _NA_)".
     */
    public static Map<String, Object> buildPartySearchQuery(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        String term = string(ctx.get("term"));
        StringBuilder query = new StringBuilder("(");
        // A term with * keeps its * and ? wildcards as typed. Otherwise each space-separated word gets a trailing
        // wildcard, so "jo sm" becomes "(jo* sm* )". A null term leaves "()".
        if (term != null && term.contains("*")) query.append(escapeQueryText(term, true));
        else if (term != null) {
            // Consecutive spaces give empty words, and each of them adds a bare "* ".
            for (String word : term.split(" ")) query.append(escapeQueryText(word, false)).append("* ");
        }
        query.append(")");

        String roleTypeId = string(ctx.get("roleTypeId"));
        // Commas in roleTypeId become OR alternatives; a null or empty value adds no role clause.
        if (roleTypeId != null && !roleTypeId.isEmpty())
            query.append(" AND roles.roleTypeId:(").append(roleTypeId.replace(",", " OR ")).append(")");
        query.append(" AND (NOT disabled:Y)");

        String entityFilterSetId = string(ctx.get("entityFilterSetId"));
        // _NA_ is always the last alternative, so an empty or absent filterOrgIds gives
        // "ownerPartyId:(_NA_)". The " OR " before it is added only when at least one org was
        // written.
        if ("MANTLE_USER_ORG".equals(entityFilterSetId)) {
            query.append(" AND ownerPartyId:(");
            Object filterOrgs = ctx.get("filterOrgIds");
            boolean first = true;
            if (filterOrgs instanceof Iterable<?> values) {
                for (Object value : values) {
                    if (!first) query.append(" OR ");
                    query.append(value);
                    first = false;
                }
                if (!first) query.append(" OR ");
            }
            query.append("_NA_)");
        } else if ("MANTLE_ACTIVE_ORG".equals(entityFilterSetId)) {
            // The owner clause is added only when activeOrgId is non-empty.
            String activeOrgId = string(ctx.get("activeOrgId"));
            if (activeOrgId != null && !activeOrgId.isEmpty())
                query.append(" AND ownerPartyId:(").append(activeOrgId).append(" OR _NA_)");
        }
        return Map.of("queryString", query.toString());
    }

    /**
     * Puts a backslash before each listed special character. With keepStar true, * and ? stay bare
     * as wildcards, so "a:b*" becomes "a\:b*", and with false it becomes "a\:b\*".
     */
    private static String escapeQueryText(String text, boolean keepStar) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ("+-=&|><!(){}[]^\"~*?:\\/".indexOf(c) >= 0 && !(keepStar && (c == '*' || c == '?'))) out.append('\\');
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Reads inputName from the context, skips non-EntityValue items, and returns workEffortId plus
     * a label stored under outputName.
     */
    private static Map<String, Object> optionList(ExecutionContext ec, String inputName, String outputName) {
        List<Map<String, Object>> result = new ArrayList<>();
        Object source = ec.getContext().get(inputName);
        if (source instanceof Iterable<?> values) {
            for (Object value : values) {
                if (value instanceof EntityValue entity) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("workEffortId", entity.get("workEffortId"));
                    item.put(outputName, ec.getResource().expand("WorkEffortNameTemplate", "", entity));
                    result.add(item);
                }
            }
        }
        return Map.of("resultList", result);
    }

    /**
     * Day figures are hours divided by timePerDay to 8 places, HALF_UP: an estimate of 20 with 8
     * gives 2.50000000. Work percentages are measured against the estimate and budget percentages
     * against totalTimeAllowed. With estimate 20, remaining 5 and actual 18: complete 75,
     * remaining 25, actual 90, actual plus remaining 115.
     */
    private static void addDerived(Map<String, Object> stats, BigDecimal timePerDay) {
        stats.put("estimatedWorkDays", decimal(stats.get("estimatedWorkTime"), BigDecimal.ZERO).divide(timePerDay, 8, java.math.RoundingMode.HALF_UP));
        stats.put("remainingWorkDays", decimal(stats.get("remainingWorkTime"), BigDecimal.ZERO).divide(timePerDay, 8, java.math.RoundingMode.HALF_UP));
        stats.put("actualWorkDays", decimal(stats.get("actualWorkTime"), BigDecimal.ZERO).divide(timePerDay, 8, java.math.RoundingMode.HALF_UP));
        stats.put("totalTimeAllowedDays", decimal(stats.get("totalTimeAllowed"), BigDecimal.ZERO).divide(timePerDay, 8, java.math.RoundingMode.HALF_UP));

        BigDecimal estimated = decimal(stats.get("estimatedWorkTime"), BigDecimal.ZERO);
        BigDecimal remaining = decimal(stats.get("remainingWorkTime"), BigDecimal.ZERO);
        BigDecimal actual = decimal(stats.get("actualWorkTime"), BigDecimal.ZERO);
        stats.put("workTimePercentComplete", percent(estimated.subtract(remaining), estimated));
        stats.put("workRemainingPercent", percent(remaining, estimated));
        stats.put("workActualPercent", percent(actual, estimated));
        stats.put("workActRemPercent", percent(actual.add(remaining), estimated));

        BigDecimal allowed = decimal(stats.get("totalTimeAllowed"), BigDecimal.ZERO);
        stats.put("budgetTimePercentComplete", percent(allowed.subtract(remaining), allowed));
        stats.put("budgetRemainingPercent", percent(remaining, allowed));
        stats.put("budgetActualPercent", percent(actual, allowed));
        stats.put("budgetActRemPercent", percent(actual.add(remaining), allowed));
    }

    private static BigDecimal percent(BigDecimal numerator, BigDecimal denominator) {
        // A zero denominator yields 0 instead of throwing. The quotient is rounded to 8 places
        // before the multiplication, so 1/3 gives 0.33333333 × 100 = 33.33333300.
        return denominator.signum() == 0 ? BigDecimal.ZERO : numerator.divide(denominator, 8, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // Unchecked cast: null stays null, and a non-Map value throws ClassCastException here.
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<String> stringList(Object value) {
        return (List<String>) value;
    }

    /**
     * An EntityValue row is returned as it is. A missing, non-list or empty value gives an empty
     * immutable map, so every field reads as zero.
     */
    private static Map<String, Object> firstMap(Object value) {
        if (value instanceof List<?> values && !values.isEmpty()) {
            Object first = values.get(0);
            if (first instanceof EntityValue entity) return entity;
            return map(first);
        }
        return Map.of();
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Values that are not BigDecimal are parsed from their text, so a non-numeric string throws
     * NumberFormatException.
     */
    private static BigDecimal decimal(Object value, BigDecimal defaultValue) {
        if (value == null) return defaultValue;
        return value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
    }
}
