/*
 * Adds an adjustment item to an invoice that is in an adjustable status. The adjustment total is
 * amount times quantity. A negative total may not exceed what is still unpaid, which is checked by
 * calling get#InvoiceTotal. The item is created through the InvoiceItem create service with
 * isAdjustment Y, and its sequence id is returned. Every refusal adds an error message and returns
 * an empty map.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/** Adds adjustment items to invoices. */
public final class InvoiceAdjustmentJava {
    /**
     * Only these statuses allow an adjustment; any other status, or a missing invoice, is refused.
     */
    private static final Set<String> ADJUSTABLE_STATUSES =
            Set.of("InvoiceFinalized", "InvoiceSent", "InvoiceAcked", "InvoiceApproved");

    private InvoiceAdjustmentJava() {}

    public static Map<String, Object> adjustInvoice(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object invoiceId = context.get("invoiceId");
        EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice")
                .condition("invoiceId", invoiceId).one();
        if (invoice == null || !ADJUSTABLE_STATUSES.contains(String.valueOf(invoice.get("statusId")))) {
            // A missing invoice reports its status as "null".
            String description = statusDescription(ec, invoice == null ? null : invoice.get("statusId"));
            ec.getMessage().addError("Invoices may only be adjusted in the Finalized, Sent, or "
                    + "Acknowledged statuses for receivables, and the Approved status for payables; invoice "
                    + invoiceId + " is in status " + description);
            return Map.of();
        }

        // The item date defaults to the invoice date.
        Object itemDate = context.get("itemDate") != null ? context.get("itemDate") : invoice.get("invoiceDate");
        BigDecimal amount = decimal(context.get("amount"));
        // A missing amount counts as zero and a missing quantity as one.
        BigDecimal quantity = context.get("quantity") == null ? BigDecimal.ONE : decimal(context.get("quantity"));
        BigDecimal adjustmentTotal = amount.multiply(quantity);
        // Only negative totals are limited; for example amount -40 and quantity 2 give -80, which
        // is refused when unpaidTotal is 60 and allowed when it is 100.
        if (adjustmentTotal.signum() < 0) {
            Map<String, Object> totals = service(ec, "mantle.account.InvoiceServices.get#InvoiceTotal",
                    fields("invoiceId", invoiceId));
            BigDecimal unpaidTotal = decimal(totals.get("unpaidTotal"));
            if (adjustmentTotal.negate().compareTo(unpaidTotal) > 0) {
                ec.getMessage().addError("Cannot adjust invoice " + invoiceId + ", adjustment total "
                        + adjustmentTotal + " is greater than unpaid total " + unpaidTotal);
                return Map.of();
            }
        }

        Object parentInvoiceItemSeqId = context.get("parentInvoiceItemSeqId");
        // parentInvoiceId is set to this same invoice only when a parent item sequence id is
        // given.
        Map<String, Object> createParameters = fields(
                "invoiceId", invoiceId,
                "description", context.get("description"),
                "amount", amount,
                "quantity", quantity,
                "parentInvoiceId", parentInvoiceItemSeqId == null ? null : invoiceId,
                "parentInvoiceItemSeqId", parentInvoiceItemSeqId,
                "productId", context.get("productId"),
                "itemDate", itemDate,
                "itemTypeEnumId", context.get("itemTypeEnumId") == null ? "ItemInvAdjust" : context.get("itemTypeEnumId"),
                "overrideGlAccountId", context.get("overrideGlAccountId"),
                "isAdjustment", "Y");

        Map<String, Object> result = service(ec, "create#mantle.account.invoice.InvoiceItem", createParameters);
        // If the create service returns nothing, invoiceItemSeqId is returned with a null value.
        return fields("invoiceItemSeqId", result.get("invoiceItemSeqId"));
    }

    /**
     * The status description is read with the cache, and the raw status id is used when no
     * description is found.
     */
    private static String statusDescription(ExecutionContext ec, Object statusId) {
        if (statusId == null) return "null";
        EntityValue status = ec.getEntity().find("cyrono.basic.StatusItem")
                .condition("statusId", statusId).useCache(true).one();
        return status != null && status.get("description") != null ? status.get("description").toString()
                : statusId.toString();
    }

    /**
     * Values that are not BigDecimal are parsed from their string form, so a non-numeric value
     * throws NumberFormatException.
     */
    private static BigDecimal decimal(Object value) {
        if (value == null) return BigDecimal.ZERO;
        return value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
    }

    /**
     * A null service result becomes an empty map, so callers can call get without a null check.
     */
    private static Map<String, Object> service(ExecutionContext ec, String path, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(path).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        // The loop stops at the last complete pair, so a trailing unpaired key is ignored; keys
        // are converted to strings.
        for (int index = 0; index + 1 < values.length; index += 2) result.put(String.valueOf(values[index]), values[index + 1]);
        return result;
    }
}
