/*
 * Builds receivable aging data. addAgingInvoice runs once per invoice, using lists and running
 * totals kept in the context: it appends the invoice, returns updated invoiceTotal and unpaidTotal
 * sums, and adds the invoice's unpaid amount to one bucket in two aging lists. One list is
 * bucketed by invoice date and the other by due date. assembleAgingSummary then turns the two
 * lists into two summary rows, and calculateDueDate passes its call on to InvoiceDueDateJava.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class InvoiceServicesJava {
    private InvoiceServicesJava() {}

    /**
     * The output always has two rows, due-date first. A missing or non-list input gives a row with
     * null buckets and a null total.
     */
    public static Map<String, Object> assembleAgingSummary(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        List<?> dueAging = list(c.get("receivableDueAgingList"));
        List<?> invoiceAging = list(c.get("receivableAgingList"));
        List<Map<String, Object>> rows = new ArrayList<>(2);
        rows.add(summary("By Due Date", dueAging));
        rows.add(summary("By Invoice Date", invoiceAging));
        return Map.of("agingSummaryList", rows);
    }

    private static Map<String, Object> summary(String description, List<?> aging) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("description", description);
        String[] keys = {"current", "period0", "period1", "period2", "period3", "periodRemaining"};
        // List positions 0 to 5 fill the named columns. A shorter list leaves the rest null;
        // entries past the sixth get no column but are still counted in the total.
        for (int i = 0; i < keys.length; i++) row.put(keys[i], i < aging.size() ? aging.get(i) : null);
        BigDecimal total = null;
        // The total stays null for an empty list, and each element is cast to BigDecimal.
        for (Object value : aging) total = total == null ? (BigDecimal) value : total.add((BigDecimal) value);
        row.put("total", total);
        return row;
    }

    private static List<?> list(Object value) {
        return value instanceof List<?> l ? l : List.of();
    }

    /**
     * Expects invoiceList and both aging lists in the context. The aging lists need at least six
     * entries, because set is called with indexes up to 5. Returns the new running totals; a null
     * invoice returns an empty map and changes nothing.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> addAgingInvoice(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object invoice = c.get("invoice");
        if (invoice == null) return Map.of();
        ((List<Object>) c.get("invoiceList")).add(invoice);
        // Each running sum is the prior context value plus the invoice's field, with missing
        // values counted as zero.
        BigDecimal invoiceTotal = decimal(c.get("invoiceTotal")).add(decimal(value(invoice, "invoiceTotal")));
        BigDecimal unpaidTotal = decimal(c.get("unpaidTotal")).add(decimal(value(invoice, "unpaidTotal")));
        Object asOf = c.get("asOfTimestamp");
        Object days = c.get("periodDaysBd");
        List<Object> agingList = (List<Object>) c.get("receivableAgingList");
        List<Object> dueAgingList = (List<Object>) c.get("receivableDueAgingList");
        // The same unpaid amount goes into both lists, each in the bucket for its own date; an
        // index of -1, from a missing date, skips that list.
        int entryIndex = agingIndex(value(invoice, "invoiceDate"), asOf, days);
        int dueEntryIndex = agingIndex(value(invoice, "dueDate"), asOf, days);
        BigDecimal unpaid = decimal(value(invoice, "unpaidTotal"));
        if (entryIndex >= 0) agingList.set(entryIndex, decimal(agingList.get(entryIndex)).add(unpaid));
        if (dueEntryIndex >= 0) dueAgingList.set(dueEntryIndex, decimal(dueAgingList.get(dueEntryIndex)).add(unpaid));
        return Map.of("invoiceTotal", invoiceTotal, "unpaidTotal", unpaidTotal);
    }

    /**
     * With 30-day periods, an invoice 45 days old gives 1.5 periods, rounded down to 1, plus 1,
     * which is index 2 (period1). An age under one period gives 1, a future date or zero period
     * days gives 0 (current), and the result is capped at 5 (periodRemaining).
     */
    private static int agingIndex(Object invoiceDate, Object asOf, Object eachPeriodDays) {
        // Both values must be java.util.Date instances, which includes Timestamp; otherwise -1 is
        // returned.
        if (!(invoiceDate instanceof java.util.Date date) || !(asOf instanceof java.util.Date nowDate)) return -1;
        BigDecimal period = BigDecimal.valueOf(nowDate.getTime() - date.getTime());
        if (period.signum() < 0) return 0;
        BigDecimal days = decimal(eachPeriodDays).multiply(BigDecimal.valueOf(86400000L));
        if (days.signum() == 0) return 0;
        return Math.min(5, period.divide(days, 0, java.math.RoundingMode.DOWN).intValue() + 1);
    }

    private static BigDecimal decimal(Object value) {
        // Numbers are converted through toString; null and non-numbers become zero.
        return value instanceof Number n ? new BigDecimal(n.toString()) : BigDecimal.ZERO;
    }

    public static Map<String, Object> calculateDueDate(ExecutionContext ec) {
        return InvoiceDueDateJava.calculateDueDate(ec);
    }

    /**
     * Reads a field from a plain map or an entity record; any other object yields null.
     */
    private static Object value(Object record, String field) {
        if (record instanceof Map<?, ?> m) return m.get(field);
        if (record instanceof EntityValue ev) return ev.get(field);
        return null;
    }
}
