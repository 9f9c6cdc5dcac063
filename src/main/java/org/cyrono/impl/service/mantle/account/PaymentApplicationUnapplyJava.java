/*
 * Reverses a payment application by setting its applied amount to zero while keeping the former
 * amount in amountOriginallyApplied, then moves each linked invoice back out of its paid status.
 * The application row is read with forUpdate, so it stays locked between the check and the update.
 * Invoices are changed only when the update service reports no error. Each invoice that is
 * examined is put in the context under invoice or toInvoice.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

/** Unapply a payment application from invoice(s) and adjust invoice status. */
public final class PaymentApplicationUnapplyJava {
    private PaymentApplicationUnapplyJava() { }

    public static Map<String, Object> unapplyPaymentApplication(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityValue paymentApplication = ec.getEntity().find("mantle.account.payment.PaymentApplication")
                .condition("paymentApplicationId", context.get("paymentApplicationId")).forUpdate(true).one();
        context.put("paymentApplication", paymentApplication);
        // An application whose applied amount already equals zero is left untouched, so calling
        // this again on the same application changes nothing.
        if (!JavaValueComparison.equal(paymentApplication.get("amountApplied"), new BigDecimal("0.0"))) {
            Map<String, Object> updated = new LinkedHashMap<>();
            updated.put("paymentApplicationId", context.get("paymentApplicationId"));
            updated.put("amountApplied", new BigDecimal("0.0"));
            // The old applied amount is kept so the reversal can still be traced after
            // amountApplied becomes zero.
            updated.put("amountOriginallyApplied", paymentApplication.get("amountApplied"));
            ec.getService().sync().name("update#mantle.account.payment.PaymentApplication").parameters(updated).call();
            // Stops before touching any invoice if the update failed, so invoice statuses never
            // change without the application change.
            if (ec.getMessage().hasError()) return Map.of();
            if (JavaTemplateExpander.truth(paymentApplication.get("invoiceId")))
                restoreInvoiceStatus(ec, paymentApplication.get("invoiceId"), "invoice");
            if (JavaTemplateExpander.truth(paymentApplication.get("toInvoiceId")))
                restoreInvoiceStatus(ec, paymentApplication.get("toInvoiceId"), "toInvoice");
        }
        return Map.of();
    }

    /**
     * The invoice is read without forUpdate and updated directly on the entity, not through an
     * update service.
     */
    private static void restoreInvoiceStatus(ExecutionContext ec, Object invoiceId, String key) {
        EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice").condition("invoiceId", invoiceId).one();
        ec.getContext().put(key, invoice);
        String newStatus = null;
        // InvoicePmtRecvd goes back to InvoiceFinalized and InvoicePmtSent goes back to
        // InvoiceApproved. Any other status is left as it is and nothing is written.
        if ("InvoicePmtRecvd".equals(invoice.get("statusId"))) newStatus = "InvoiceFinalized";
        else if ("InvoicePmtSent".equals(invoice.get("statusId"))) newStatus = "InvoiceApproved";
        if (newStatus != null) {
            invoice.set("statusId", newStatus);
            invoice.update();
        }
    }
}
