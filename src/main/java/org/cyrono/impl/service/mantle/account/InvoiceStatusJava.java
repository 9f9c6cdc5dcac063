/*
 * Runs checks on an invoice's totals. Each public method fetches totals through get#InvoiceTotal,
 * merges them into a totalOut map kept in the context and shared between calls, and returns that
 * entry. checkNonnegativeTotal rejects a missing or negative invoice total and, when nothing is
 * left unpaid, moves the invoice to a paid status. checkFullyPaid adds an error while any amount
 * is still unpaid.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;

public final class InvoiceStatusJava {
    private InvoiceStatusJava() {}

    public static Map<String, Object> checkNonnegativeTotal(ExecutionContext ec) {
        Map<String, Object> totals = totals(ec);
        if (ec.getMessage().hasError()) return output(ec);
        Object invoiceTotal = Objects.requireNonNull(totals).get("invoiceTotal");
        // A missing invoice total is reported with the same error as a negative one.
        if (invoiceTotal == null || decimal(invoiceTotal).signum() < 0) {
            error(ec, "Invoice total cannot be negative (less than zero)");
            return output(ec);
        }
        Object unpaid = totals.get("unpaidTotal");
        Object old = ec.getContext().get("oldStatusId");
        // The update is skipped when the old status is already InvoicePmtRecvd or InvoicePmtSent,
        // so an invoice already in a paid status is not moved again. A new status of
        // InvoiceFinalized leads to InvoicePmtRecvd; any other new status leads to InvoicePmtSent.
        if (unpaid != null && decimal(unpaid).signum() == 0 &&
                !"InvoicePmtRecvd".equals(old) && !"InvoicePmtSent".equals(old)) {
            Map<String, Object> in = new LinkedHashMap<>();
            in.put("invoiceId", ec.getContext().get("invoiceId"));
            in.put("statusId", "InvoiceFinalized".equals(ec.getContext().get("statusId"))
                    ? "InvoicePmtRecvd" : "InvoicePmtSent");
            ec.getService().sync().name("update#mantle.account.invoice.Invoice").parameters(in).call();
        }
        return output(ec);
    }

    public static Map<String, Object> checkFullyPaid(ExecutionContext ec) {
        Map<String, Object> totals = totals(ec);
        if (ec.getMessage().hasError()) return output(ec);
        // requireNonNull throws when the service returned null and the context held no totalOut. A
        // null unpaidTotal passes without an error.
        Object unpaid = Objects.requireNonNull(totals).get("unpaidTotal");
        if (unpaid != null && decimal(unpaid).signum() > 0) error(ec, "Invoice not fully paid");
        return output(ec);
    }

    /**
     * An existing totalOut map is updated in place, so any holder of that map sees the new values.
     * An empty or null result leaves it unchanged. Without an existing map, the service output
     * itself is stored.
     */
    private static Map<String, Object> totals(ExecutionContext ec) {
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("invoiceId", ec.getContext().get("invoiceId"));
        Map<String, Object> out = ec.getService().sync().name("mantle.account.InvoiceServices.get#InvoiceTotal")
                .parameters(in).call();
        @SuppressWarnings("unchecked") Map<String, Object> totalOut =
                (Map<String, Object>) ec.getContext().get("totalOut");
        if (totalOut != null) {
            if (out != null && !out.isEmpty()) totalOut.putAll(out);
        } else {
            totalOut = out;
            ec.getContext().put("totalOut", out);
        }
        return totalOut;
    }

    private static BigDecimal decimal(Object value) {
        // Values that are not BigDecimal are parsed from toString, so non-numeric text throws
        // NumberFormatException.
        return value instanceof BigDecimal bd ? bd : new BigDecimal(value.toString());
    }

    private static void error(ExecutionContext ec, String message) {
        ec.getMessage().addError(ec.getResource().expand(message, ""));
    }

    /**
     * The result holds only totalOut, whose value may be null.
     */
    private static Map<String, Object> output(ExecutionContext ec) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("totalOut", ec.getContext().get("totalOut"));
        return out;
    }
}
