/*
 * Reshapes budget data from the context for budget expense reports. groupBudgetItemsByGlId sorts
 * budget items into a fixed array of period slots for each GL account. The two assemble methods
 * normalize the account, budget and actual lists, the period id strings and the sub-period size
 * from the context. They then pass these to BudgetExpenseReportAssembler and return its result
 * under one key. The detail variant first flattens the per-period actual rows and tags each row
 * with its period id.
 */
package org.cyrono.impl.service.mantle.other;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.BudgetExpenseReportAssembler;

/** Java implementation for budget report grouping and assembly. */
public final class BudgetServicesJava {
    private BudgetServicesJava() {}

    @SuppressWarnings("unchecked")
    public static Map<String, Object> groupBudgetItemsByGlId(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // Groups items by GL account id. A HashMap allows a null key, so items without an account
        // are grouped under null.
        Map<String, ArrayList<Object>> grouped = new HashMap<>();
        Object items = context.get("budgetItemList");
        Object periods = context.get("subTimePeriodIds");
        List<?> periodIds = (List<?>) periods;
        if (items instanceof Iterable<?>) {
            for (Object item : (Iterable<?>) items) {
                String glAccountId = string(value(item, "glAccountId"));
                ArrayList<Object> slots = grouped.computeIfAbsent(glAccountId, k -> {
                    // Every account gets 13 slots. Slot 0 holds the item with no sub-period, and
                    // slot i + 1 holds the item for subTimePeriodIds[i].
                    ArrayList<Object> list = new ArrayList<>(13);
                    for (int i = 0; i < 13; i++) list.add(null);
                    return list;
                });
                Object subPeriodId = value(item, "subTimePeriodId");
                if (subPeriodId == null) { slots.set(0, item); }
                else {
                    // Example: with subTimePeriodIds [A, B], an item for B goes in slot 2. Items
                    // whose period is not listed are dropped, and a later item for the same slot
                    // replaces the earlier one.
                    int index = periodIds.indexOf(subPeriodId);
                    if (index >= 0) slots.set(index + 1, item);
                }
            }
        }
        return Map.of("budgetItemsByGlId", grouped);
    }

    public static Map<String, Object> assembleBudgetExpenseReport(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        List<Map<String, Object>> accounts = list(c.get("glAccountList"));
        List<Map<String, Object>> budgets = list(c.get("budgetItemList"));
        List<Map<String, Object>> actuals = list(c.get("glaotpList"));
        List<String> monthIds = new ArrayList<>();
        Object raw = c.get("allTimePeriodIds");
        if (raw instanceof Iterable<?>) for (Object o : (Iterable<?>) raw) monthIds.add(string(o));
        // When the size is not a Number it defaults to 0.
        int subSize = c.get("subTimePeriodSize") instanceof Number ? ((Number) c.get("subTimePeriodSize")).intValue() : 0;
        return Map.of("glAccountInfoList", BudgetExpenseReportAssembler.assemble(accounts, budgets, actuals, monthIds, subSize));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> assembleBudgetExpenseDetailReport(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        List<Map<String, Object>> accounts = list(c.get("glAccountList"));
        List<Map<String, Object>> budgets = list(c.get("budgetItemDetailList"));
        List<Map<String, Object>> actuals = new ArrayList<>();
        Object grouped = c.get("iidtListByPeriod");
        int monthIndex = 0;
        // Flattens the list of per-period row lists. monthIndex advances for every period entry,
        // including entries that are not lists, so rows in the third entry are tagged with
        // allTimePeriodIds[2].
        if (grouped instanceof Iterable<?>) for (Object period : (Iterable<?>) grouped) {
            if (period instanceof Iterable<?>) for (Object row : (Iterable<?>) period) {
                if (row instanceof Map<?, ?>) {
                    // Copies the row so that tagging it does not change the caller's row. If
                    // allTimePeriodIds is too short, the copy keeps whatever subTimePeriodId it
                    // had.
                    Map<String, Object> copy = new HashMap<>((Map<String, Object>) row);
                    Object ids = c.get("allTimePeriodIds");
                    if (ids instanceof List<?> && monthIndex < ((List<?>) ids).size()) copy.put("subTimePeriodId", ((List<?>) ids).get(monthIndex));
                    actuals.add(copy);
                }
            }
            monthIndex++;
        }
        List<String> monthIds = new ArrayList<>();
        Object raw = c.get("allTimePeriodIds");
        if (raw instanceof Iterable<?>) for (Object o : (Iterable<?>) raw) monthIds.add(string(o));
        int subSize = c.get("subTimePeriodSize") instanceof Number ? ((Number) c.get("subTimePeriodSize")).intValue() : 0;
        return Map.of("detailInfoList", BudgetExpenseReportAssembler.assembleDetails(accounts, budgets, actuals, monthIds, subSize));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        // Anything that is not a List becomes an empty list. The element type is not checked by
        // this cast.
        return value instanceof List<?> ? (List<Map<String, Object>>) value : List.of();
    }

    /**
     * Reads a field from either a Map or an EntityValue. Any other object gives null.
     */
    private static Object value(Object object, String field) {
        if (object instanceof Map<?, ?>) return ((Map<?, ?>) object).get(field);
        if (object instanceof EntityValue) return ((EntityValue) object).get(field);
        return null;
    }
    private static String string(Object value) { return value == null ? null : value.toString(); }
}
