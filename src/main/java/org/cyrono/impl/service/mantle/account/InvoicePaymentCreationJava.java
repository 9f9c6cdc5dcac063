/*
 * Creates a payment for an invoice. The invoice's payment status is checked first, and then the
 * payment type, the amount (defaulting to the unpaid total) and the currency are filled in. No
 * payment is made when the amount is zero or when existing live payments already cover the invoice
 * total. Otherwise a payment is created with the invoice's parties swapped and then moved to the
 * requested statusId. Service results are merged into the shared context, and the method returns
 * paymentId and the first PaymentApplication id.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFacade;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

/**
 * Mantle compatibility shapes for payment creation from invoices.
 */
public final class InvoicePaymentCreationJava {
    private InvoicePaymentCreationJava() {
    }

    public static Map<String, Object> createInvoicePayment(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        call(ec, "mantle.account.PaymentServices.check#InvoiceStatusForPayment",
                fields("invoiceId", context.get("invoiceId")));
        // Each step checks the message facade for errors, because call hides a null result behind
        // an empty map.
        if (ec.getMessage().hasError()) return Map.of();

        EntityFacade entity = ec.getEntity();
        EntityValue invoice = entity.find("mantle.account.invoice.Invoice")
                .condition("invoiceId", context.get("invoiceId"))
                .one();
        context.put("invoice", invoice);

        // Only a null value triggers the default, unlike the truth checks used for amount and
        // currency below.
        if (context.get("paymentTypeEnumId") == null) {
            EntityValue invoiceTypeEnum = entity.find("cyrono.basic.Enumeration")
                    .condition("enumId", invoice.get("invoiceTypeEnumId"))
                    .one();
            Object relatedEnumId = invoiceTypeEnum == null ? null : invoiceTypeEnum.get("relatedEnumId");
            // The default comes from the relatedEnumId on the invoice type's enumeration, else
            // PtInvoicePayment.
            context.put("paymentTypeEnumId", JavaTemplateExpander.truth(relatedEnumId)
                    ? relatedEnumId : "PtInvoicePayment");
        }

        if (!JavaTemplateExpander.truth(context.get("amount"))) {
            Map<String, Object> totals = call(ec,
                    "mantle.account.InvoiceServices.get#InvoiceTotal",
                    fields("invoiceId", context.get("invoiceId")));
            if (ec.getMessage().hasError()) return Map.of();
            // If the totals lack unpaidTotal, amount becomes null.
            context.put("amount", totals.get("unpaidTotal"));
        }
        if (!JavaTemplateExpander.truth(context.get("amountUomId"))) {
            context.put("amountUomId", invoice.get("currencyUomId"));
        }
        if (JavaValueComparison.compare(context.get("amount"), BigDecimal.ZERO) == 0) {
            ec.getMessage().addMessage(ec.getResource().expand(
                    "Not creating payment for invoice ${invoiceId}, unpaid total is zero", null));
            return Map.of();
        }

        EntityList existingPayments = entity.find("mantle.account.payment.Payment")
                .condition("forInvoiceId", context.get("invoiceId"))
                .condition("statusId", EntityCondition.NOT_IN, List.of("PmntCancelled", "PmntVoid", "PmntDeclined"))
                .list();
        // The sum covers only payments whose status is not cancelled, void or declined. Payments
        // of 40 and 60 give 100, which against an invoiceTotal of 100 compares as 0 and stops
        // creation.
        BigDecimal paid = null;
        for (EntityValue payment : existingPayments) {
            paid = paid == null ? (BigDecimal) payment.get("amount")
                    : paid.add((BigDecimal) payment.get("amount"));
        }
        if (JavaValueComparison.compare(paid, invoice.get("invoiceTotal")) >= 0) {
            context.put("paymentList", existingPayments);
            ec.getMessage().addMessage(ec.getResource().expand(
                    "Not creating payment for invoice ${invoiceId}, found "
                            + "payments ${paymentList*.paymentId} for this invoice", null));
            return Map.of();
        }

        Object targetStatus = context.get("statusId");
        // The context is copied and then overridden, so the caller's keys pass through. The
        // invoice's receiver pays its sender, and the payment is created as PmntProposed only if
        // that was requested, otherwise as PmntPromised.
        Map<String, Object> paymentParameters = new LinkedHashMap<>(context);
        paymentParameters.putAll(fields(
                "fromPartyId", invoice.get("toPartyId"),
                "toPartyId", invoice.get("fromPartyId"),
                "forInvoiceId", context.get("invoiceId"),
                "statusId", "PmntProposed".equals(targetStatus) ? targetStatus : "PmntPromised",
                "overrideGlAccountId", context.get("paymentOverrideGlAccountId")));
        Map<String, Object> created = call(ec, "create#mantle.account.payment.Payment", paymentParameters);
        // Merging the create result puts paymentId into the context for the status updates that
        // follow.
        context.putAll(created);
        if (ec.getMessage().hasError()) return output(context, null);

        // A PmntConfirmed target first passes through PmntDelivered before the final update.
        if ("PmntConfirmed".equals(targetStatus)) {
            call(ec, "update#mantle.account.payment.Payment",
                    fields("paymentId", context.get("paymentId"), "statusId", "PmntDelivered"));
            if (ec.getMessage().hasError()) return output(context, null);
        }
        // The final update always sets the requested status, even when it matches the status the
        // payment was created with.
        call(ec, "update#mantle.account.payment.Payment",
                fields("paymentId", context.get("paymentId"), "statusId", targetStatus));
        if (ec.getMessage().hasError()) return output(context, null);

        // Only the first application found is reported; with none, paymentApplicationId is null.
        EntityList applications = entity.find("mantle.account.payment.PaymentApplication")
                .condition("paymentId", context.get("paymentId"))
                .list();
        return output(context, applications.isEmpty()
                ? null : applications.get(0).get("paymentApplicationId"));
    }

    private static Map<String, Object> output(Map<String, Object> context, Object paymentApplicationId) {
        return fields(
                "paymentId", context.get("paymentId"),
                "paymentApplicationId", paymentApplicationId);
    }

    /**
     * A null service result becomes an empty immutable map, so callers can read it without a null
     * check.
     */
    private static Map<String, Object> call(ExecutionContext ec, String name,
                                            Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name)
                .parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    // builds an ordered map from alternating key/value arguments; null values allowed
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Arguments must alternate String key and value; an odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < values.length; i += 2) {
            result.put((String) values[i], values[i + 1]);
        }
        return result;
    }
}
