/*
 * Computes an invoice's totals from its items and from the payment applications that touch it,
 * then stores them on the invoice. getInvoiceTotal only reads and computes, returning
 * invoiceTotal, appliedPaymentsTotal and unpaidTotal. updateInvoiceTotals gets those figures
 * through the get#InvoiceTotal service, saves them on the Invoice, and advances a fully paid
 * Finalized or Approved invoice.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class InvoiceTotalsJava {
    /**
     * Both constants have scale 1, so a sum with nothing to add reports 0.0.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final BigDecimal ONE = new BigDecimal("1.0");

    private InvoiceTotalsJava() {
    }

    /**
     * Each item adds quantity times amount, rounded HALF_UP to two places, with a null quantity
     * counting as 1 and a null amount as zero. For example, quantity 3 at 0.335 gives 1.005, which
     * rounds to 1.01.
     */
    public static Map<String, Object> getInvoiceTotal(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object id = c.get("invoiceId");
        EntityList items = ec.getEntity().find("mantle.account.invoice.InvoiceItem")
                .condition("invoiceId", id).list();
        BigDecimal total = ZERO;
        for (EntityValue item : items) {
            BigDecimal quantity = (BigDecimal) item.get("quantity");
            BigDecimal amount = (BigDecimal) item.get("amount");
            total = total.add((quantity == null ? ONE : quantity).multiply(zeroIfEmpty(amount))
                    .setScale(2, RoundingMode.HALF_UP));
        }
        total = total.setScale(2, RoundingMode.HALF_UP);

        // An application counts whether this invoice is its source (invoiceId) or its target
        // (toInvoiceId), so applying this invoice to another also lowers its own unpaid total.
        EntityConditionFactory conditions = ec.getEntity().getConditionFactory();
        EntityList payments = ec.getEntity().find("mantle.account.payment.PaymentApplication")
                .condition(conditions.makeCondition(List.of(
                        conditions.makeCondition("invoiceId", EntityCondition.EQUALS, id),
                        conditions.makeCondition("toInvoiceId", EntityCondition.EQUALS, id)), EntityCondition.OR))
                .list();
        BigDecimal applied = ZERO;
        for (EntityValue payment : payments) {
            applied = applied.add(zeroIfEmpty((BigDecimal) payment.get("amountApplied")));
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("invoiceTotal", total);
        result.put("appliedPaymentsTotal", applied);
        // unpaidTotal goes negative when more is applied than the total; for example, a 100.00
        // total with 30.0 applied leaves 70.00.
        result.put("unpaidTotal", total.subtract(applied));
        return result;
    }

    /**
     * Totals already held in totalOut are merged with the fresh ones and kept in the context, so a
     * caller sharing the context sees the updated figures.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> updateInvoiceTotals(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice").condition(c).one();
        c.put("invoice", invoice);

        Map<String, Object> input = new LinkedHashMap<>();
        input.put("invoiceId", c.get("invoiceId"));
        Map<String, Object> totals = ec.getService().sync()
                .name("mantle.account.InvoiceServices.get#InvoiceTotal").parameters(input).call();
        Map<String, Object> prior = (Map<String, Object>) c.get("totalOut");
        if (prior != null) {
            if (totals != null) {
                prior.putAll(totals);
            }
            totals = prior;
        } else {
            c.put("totalOut", totals);
        }
        // Stops before saving anything if the totals service raised an error.
        if (ec.getMessage().hasError()) {
            return Map.of();
        }

        for (String key : List.of("invoiceTotal", "appliedPaymentsTotal", "unpaidTotal")) {
            invoice.set(key, totals.get(key));
        }
        invoice.update();
        Object status = invoice.get("statusId");
        BigDecimal unpaid = (BigDecimal) totals.get("unpaidTotal");
        // Only Finalized or Approved invoices move, and only at an unpaid total of exactly zero by
        // signum, so 0.00 and 0.0 both qualify. input already holds invoiceId, so adding statusId
        // turns it into the update parameters.
        if (("InvoiceFinalized".equals(status) || "InvoiceApproved".equals(status)) && unpaid != null
                && unpaid.signum() == 0) {
            input.put("statusId", "InvoiceFinalized".equals(status) ? "InvoicePmtRecvd" : "InvoicePmtSent");
            ec.getService().sync().name("update#mantle.account.invoice.Invoice").parameters(input).call();
        }
        return Map.of();
    }

    /**
     * Maps zero of any scale to ZERO, so 0.00 becomes 0.0.
     */
    private static BigDecimal zeroIfEmpty(BigDecimal value) {
        return value == null || value.signum() == 0 ? ZERO : value;
    }
}
