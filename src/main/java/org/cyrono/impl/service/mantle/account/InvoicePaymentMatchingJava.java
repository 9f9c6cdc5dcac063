/*
 * Matches payments to invoices as static service methods that read their inputs from the execution
 * context and return result maps. applyOrderPaymentsToInvoice goes through an order's
 * invoice-payment records in paymentId order and captures promised or authorized ones. It sends
 * each delivered or confirmed one to the apply#InvoicePayment service until the invoice's unpaid
 * total reaches zero. applyPaymentForInvoice and applyInvoiceForPayments call that same service,
 * starting from one payment or from one invoice. applyInvoicePayment limits the amount, checks
 * currency, parties and statuses, creates the PaymentApplication record and can move the invoice
 * to a paid status. Several methods stop at the first error recorded in the message facade.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class InvoicePaymentMatchingJava {
    private InvoicePaymentMatchingJava() {}

    /**
     * Fills a paymentId to paymentApplicationId map in the order payments are applied. The map is
     * returned even when a service call fails part way, so a caller sees the applications made
     * before the failure.
     */
    public static Map<String, Object> applyOrderPaymentsToInvoice(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<Object, Object> applications = new LinkedHashMap<>();
        Map<String, Object> out = new LinkedHashMap<>();
        // The map goes into the output before any work, so each early return still carries it,
        // possibly empty.
        out.put("paymentApplicationIdByPaymentId", applications);

        Map<String, Object> total = call(ec, "mantle.account.InvoiceServices.get#InvoiceTotal",
                Map.of("invoiceId", c.get("invoiceId")));
        if (ec.getMessage().hasError()) return out;

        EntityConditionFactory cf = ec.getEntity().getConditionFactory();
        // Sorting by paymentId makes the order of applications repeatable when several payments
        // could cover the same invoice.
        EntityList payments = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("orderId", c.get("orderId"))
                .condition(cf.makeCondition("orderPartSeqId", EntityCondition.EQUALS, c.get("orderPartSeqId"), true))
                .condition("paymentTypeEnumId", "PtInvoicePayment")
                .orderBy("paymentId").list();

        // A missing unpaidTotal becomes zero through decimal, so the loop then ends on its first
        // check without applying anything.
        BigDecimal remaining = decimal(total.get("unpaidTotal"));
        for (EntityValue payment : payments) {
            if (remaining.signum() == 0) break;
            Map<String, Object> totals = call(ec, "mantle.account.PaymentServices.get#PaymentTotals",
                    Map.of("paymentId", payment.get("paymentId")));
            if (ec.getMessage().hasError()) return out;
            BigDecimal unapplied = decimal(totals.get("unappliedTotal"));
            if (unapplied.signum() <= 0) continue;

            // The smaller of the payment's unapplied total and the invoice's remaining amount is
            // used. With 80 unapplied and 50 remaining the amount is 50; with 30 unapplied it is
            // 30 and leaves 20 for the next payment.
            BigDecimal amount = unapplied.compareTo(remaining) > 0 ? remaining : unapplied;
            // The capture is passed the payment's own amount field, not the computed amount.
            if ("PmntPromised".equals(payment.get("statusId")) || "PmntAuthorized".equals(payment.get("statusId"))) {
                call(ec, "mantle.account.PaymentServices.capture#SinglePayment",
                        Map.of("paymentId", payment.get("paymentId"), "amount", payment.get("amount")));
                if (ec.getMessage().hasError()) return out;
                // The payment is read again after the capture because the capture service may
                // change its status. Without the fresh record, the status check below would see
                // the old promised or authorized status and skip the payment.
                payment = ec.getEntity().find("mantle.account.payment.Payment")
                        .condition("paymentId", payment.get("paymentId")).one();
            }
            // Payments still not delivered or confirmed after any capture are passed over, not
            // treated as errors.
            if (!"PmntDelivered".equals(payment.get("statusId")) && !"PmntConfirmed".equals(payment.get("statusId")))
                continue;
            Map<String, Object> applied = call(ec, "mantle.account.PaymentServices.apply#InvoicePayment",
                    Map.of("paymentId", payment.get("paymentId"), "invoiceId", c.get("invoiceId"), "amount", amount));
            if (ec.getMessage().hasError()) return out;
            // The value stored is whatever paymentApplicationId the service returned, which may be
            // null.
            applications.put(payment.get("paymentId"), applied.get("paymentApplicationId"));
            // The remaining amount is reduced by the amount the service reports as applied, not by
            // the amount requested. A smaller application leaves more for later payments, and a
            // missing amountApplied counts as zero.
            remaining = remaining.subtract(decimal(applied.get("amountApplied")));
        }
        return out;
    }

    /**
     * Always returns an empty map. Its effect is either an error in the message facade or a status
     * update on the invoice named by invoiceId in the context.
     */
    public static Map<String, Object> checkInvoiceStatusForPayment(ExecutionContext ec) {
        Object invoiceId = ec.getContext().get("invoiceId");
        EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice")
                .condition("invoiceId", invoiceId).one();
        if (invoice == null) {
            ec.getMessage().addError("Invoice not found with ID " + invoiceId);
            return Map.of();
        }
        Object status = invoice.get("statusId");
        Set<String> valid = Set.of("InvoiceInProcess", "InvoiceFinalized", "InvoiceSent", "InvoiceAcked",
                "InvoiceWriteOff", "InvoiceReceived", "InvoiceApproved");
        // String.valueOf turns a null status into the text "null", so an invoice without a status
        // fails this check.
        if (!valid.contains(String.valueOf(status))) {
            // The StatusItem description is used in the message when one exists; otherwise the raw
            // status id is shown.
            EntityValue item = ec.getEntity().find("cyrono.basic.StatusItem").condition("statusId", status).one();
            ec.getMessage().addError("Invoice is in " + (item == null ? status : item.get("description"))
                    + " status, payment not allowed.");
            return Map.of();
        }
        // Only these two statuses move on: InvoiceInProcess becomes InvoiceFinalized and
        // InvoiceReceived becomes InvoiceApproved. The other allowed statuses are left as they
        // are.
        if ("InvoiceInProcess".equals(status) || "InvoiceReceived".equals(status)) {
            ec.getService().sync().name("update#mantle.account.invoice.Invoice")
                    .parameters(Map.of("invoiceId", invoiceId, "statusId",
                            "InvoiceInProcess".equals(status) ? "InvoiceFinalized" : "InvoiceApproved"))
                    .call();
        }
        return Map.of();
    }

    /**
     * Acts only for payments that name a forInvoiceId, and returns an empty map in every case
     * where it does nothing. No amount is passed, so the apply service chooses the amount.
     */
    public static Map<String, Object> applyPaymentForInvoice(ExecutionContext ec) {
        Object paymentId = ec.getContext().get("paymentId");
        EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", paymentId).one();
        if (payment == null || payment.get("forInvoiceId") == null) return Map.of();
        Object status = payment.get("statusId");
        Object unapplied = payment.get("unappliedTotal");
        if (!"PmntDelivered".equals(status) && !"PmntConfirmed".equals(status)) return Map.of();
        // A null unappliedTotal does not stop the call; only a known total of zero or less does.
        if (unapplied != null && decimal(unapplied).signum() <= 0) return Map.of();
        Map<String, Object> result = ec.getService().sync()
                .name("mantle.account.PaymentServices.apply#InvoicePayment")
                .parameters(Map.of("paymentId", paymentId, "invoiceId", payment.get("forInvoiceId"))).call();
        return result == null ? Map.of() : result;
    }

    /**
     * Applies one payment to one invoice. A mismatch returns amountApplied zero with a "danger" or
     * "warning" message instead of an error; a missing record or a failed status check adds an
     * error.
     */
    public static Map<String, Object> applyInvoicePayment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object paymentId = c.get("paymentId");
        Object invoiceId = c.get("invoiceId");
        EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", paymentId).one();
        EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice")
                .condition("invoiceId", invoiceId).one();
        // When both records are missing, only the payment message is reported.
        if (payment == null || invoice == null) {
            ec.getMessage().addError(payment == null ? "Payment not found with ID " + paymentId
                    : "Invoice not found with ID " + invoiceId);
            return Map.of();
        }
        Map<String, Object> invoiceTotal = call(ec, "mantle.account.InvoiceServices.get#InvoiceTotal",
                Map.of("invoiceId", invoiceId));
        // Errors from these two total lookups are not checked here; missing totals become zero and
        // lead to the zero-amount return below.
        Map<String, Object> paymentTotals = call(ec, "mantle.account.PaymentServices.get#PaymentTotals",
                Map.of("paymentId", paymentId));
        BigDecimal invoiceRemaining = decimal(invoiceTotal.get("unpaidTotal"));
        BigDecimal paymentRemaining = decimal(paymentTotals.get("unappliedTotal"));
        // Only a numeric amount input is used; anything else defaults to the invoice's unpaid
        // total.
        BigDecimal amountApplied = c.get("amount") instanceof Number ? decimal(c.get("amount")) : invoiceRemaining;
        // The amount is limited by the invoice first and then by the payment. With an invoice
        // unpaid total of 100 and a payment unapplied total of 60: amount 150 or 0 becomes 100 and
        // then 60, while amount 30 stays 30.
        if (amountApplied.signum() == 0 || amountApplied.compareTo(invoiceRemaining) > 0) amountApplied = invoiceRemaining;
        if (amountApplied.compareTo(paymentRemaining) > 0) amountApplied = paymentRemaining;
        // When nothing can be applied, no record is created. The id of an existing application for
        // this pair is returned only when exactly one exists.
        if (amountApplied.signum() == 0) {
            EntityList existing = ec.getEntity().find("mantle.account.payment.PaymentApplication")
                    .condition("paymentId", paymentId).condition("invoiceId", invoiceId).list();
            Map<String, Object> zero = new LinkedHashMap<>();
            zero.put("amountApplied", BigDecimal.ZERO);
            if (existing.size() == 1) zero.put("paymentApplicationId", existing.get(0).get("paymentApplicationId"));
            return zero;
        }
        // messages built from record values are added as plain text, not expanded as templates
        if (!Objects.equals(payment.get("amountUomId"), invoice.get("currencyUomId"))) {
            ec.getMessage().addMessage("Cannot apply payment " + paymentId + " to invoice " + invoiceId
                    + ", payment has a different currency (" + payment.get("amountUomId")
                    + ") than invoice (" + invoice.get("currencyUomId") + ")", "danger");
            // A currency mismatch adds a message but no error, so the caller's error checks do not
            // stop on it.
            return Map.of("amountApplied", BigDecimal.ZERO);
        }
        // The payer must be the party the invoice is addressed to, and the payee must be the party
        // that issued it.
        if (!Objects.equals(payment.get("fromPartyId"), invoice.get("toPartyId"))) {
            ec.getMessage().addMessage("Cannot apply payment " + paymentId + " to invoice " + invoiceId
                    + ", payment is from a different party (" + payment.get("fromPartyId")
                    + ") than invoice is to (" + invoice.get("toPartyId") + ")", "danger");
            return Map.of("amountApplied", BigDecimal.ZERO);
        }
        if (!Objects.equals(payment.get("toPartyId"), invoice.get("fromPartyId"))) {
            ec.getMessage().addMessage("Cannot apply payment " + paymentId + " to invoice " + invoiceId
                    + ", payment is to a different party (" + payment.get("toPartyId")
                    + ") than invoice is from (" + invoice.get("fromPartyId") + ")", "danger");
            return Map.of("amountApplied", BigDecimal.ZERO);
        }
        if (!Set.of("PmntDelivered", "PmntConfirmed").contains(String.valueOf(payment.get("statusId")))) {
            ec.getMessage().addMessage("Not applying payment " + paymentId + " in status " + payment.get("statusId")
                    + " to invoice " + invoiceId + ", payment must be Delivered or Confirmed to be applied", "warning");
            return Map.of("amountApplied", BigDecimal.ZERO);
        }
        // InvoiceInProcess and InvoiceReceived are not in this set, so the status moves in
        // checkInvoiceStatusForPayment never happen from this path.
        if (!Set.of("InvoiceFinalized", "InvoiceSent", "InvoiceAcked", "InvoicePmtRecvd",
                "InvoiceApproved", "InvoicePmtSent").contains(String.valueOf(invoice.get("statusId")))) {
            ec.getMessage().addMessage("Not applying payment " + paymentId + " to invoice " + invoiceId
                    + " in status " + invoice.get("statusId"), "warning");
            return Map.of("amountApplied", BigDecimal.ZERO);
        }
        // Re-reads the same invoice through the context's invoiceId. Invoices in InvoicePmtRecvd
        // or InvoicePmtSent pass the set above but fail this check, which adds an error, so the
        // method then returns an empty map.
        checkInvoiceStatusForPayment(ec);
        if (ec.getMessage().hasError()) return Map.of();

        // The applied date is the later of the payment's effective date and the invoice date. If
        // both are null it is the user's current time; if only one is set, that one is used.
        Timestamp appliedDate = later(payment.getTimestamp("effectiveDate"), invoice.getTimestamp("invoiceDate"),
                ec.getUser().getNowTimestamp());
        Map<String, Object> createParams = new LinkedHashMap<>();
        createParams.put("paymentId", paymentId);
        createParams.put("invoiceId", invoiceId);
        // The billing account and GL override are passed through from the input as given,
        // including null.
        createParams.put("billingAccountId", c.get("billingAccountId"));
        createParams.put("overrideGlAccountId", c.get("overrideGlAccountId"));
        createParams.put("amountApplied", amountApplied);
        createParams.put("appliedDate", appliedDate);
        Map<String, Object> created = call(ec, "create#mantle.account.payment.PaymentApplication", createParams);
        if (ec.getMessage().hasError()) return Map.of();

        Map<String, Object> updatedTotal = call(ec, "mantle.account.InvoiceServices.get#InvoiceTotal",
                Map.of("invoiceId", invoiceId));
        // The total is fetched again after the new application, so this sees the invoice's updated
        // unpaid amount.
        if (decimal(updatedTotal.get("unpaidTotal")).signum() == 0) {
            EntityValue current = ec.getEntity().find("mantle.account.invoice.Invoice")
                    .condition("invoiceId", invoiceId).one();
            // The invoice is read again so the status used is the current one, not the one loaded
            // at the start.
            Object status = current == null ? null : current.get("statusId");
            // A fully paid invoice in InvoiceFinalized, InvoiceSent or InvoiceAcked becomes
            // InvoicePmtRecvd, and one in InvoiceApproved becomes InvoicePmtSent. Other statuses
            // are left unchanged.
            if (Set.of("InvoiceFinalized", "InvoiceSent", "InvoiceAcked").contains(String.valueOf(status))) {
                call(ec, "update#mantle.account.invoice.Invoice",
                        Map.of("invoiceId", invoiceId, "statusId", "InvoicePmtRecvd"));
            } else if ("InvoiceApproved".equals(status)) {
                call(ec, "update#mantle.account.invoice.Invoice",
                        Map.of("invoiceId", invoiceId, "statusId", "InvoicePmtSent"));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("amountApplied", amountApplied);
        if (created != null && created.get("paymentApplicationId") != null)
            out.put("paymentApplicationId", created.get("paymentApplicationId"));
        return out;
    }

    /**
     * Applies every eligible payment whose forInvoiceId is this invoice. Party mismatches only
     * produce warnings and the loop moves on; an error from the apply service ends the loop.
     */
    public static Map<String, Object> applyInvoiceForPayments(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The lookup is given the whole context map as its condition.
        EntityValue invoiceValue = ec.getEntity().find("mantle.account.invoice.Invoice").condition(c).one();
        Object invoiceObject = c.get("invoice");
        Map<?, ?> invoice;
        // A plain map passed in as invoice gets the looked-up fields copied into it in place, so
        // the caller's map changes. Otherwise the context's invoice entry is replaced by the
        // looked-up record, which may be null.
        if (invoiceObject instanceof Map<?, ?> m && !(invoiceObject instanceof EntityValue)) {
            Map<String, Object> mutable = (Map<String, Object>) m;
            if (invoiceValue != null && !invoiceValue.isEmpty()) mutable.putAll(invoiceValue);
            invoice = mutable;
        } else {
            invoice = invoiceValue;
            c.put("invoice", invoiceValue);
        }
        if (invoice == null) {
            message(ec, "Invoice ${invoiceId} not found, not applying payments", "info");
            return Map.of();
        }
        EntityList payments = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("forInvoiceId", c.get("invoiceId")).list();
        // The list, the current payment and payment_has_next are kept in the context, which gives
        // the ${payment...} placeholders in the messages below something to refer to.
        c.put("paymentList", payments);
        for (int i = 0; i < payments.size(); i++) {
            EntityValue payment = payments.get(i);
            c.put("payment", payment);
            c.put("payment_has_next", i + 1 < payments.size());
            Object status = payment.get("statusId");
            Object unapplied = payment.get("unappliedTotal");
            // A null unappliedTotal does not skip the payment; a non-null one is cast straight to
            // BigDecimal.
            if (!("PmntDelivered".equals(status) || "PmntConfirmed".equals(status))
                    || (unapplied != null && ((BigDecimal) unapplied).signum() <= 0)) continue;
            if (!Objects.equals(payment.get("fromPartyId"), invoice.get("toPartyId"))) {
                message(ec, "Cannot apply payment ${paymentId} to invoice ${invoiceId}, payment is from a different party (${payment.fromPartyId}) than invoice is to (${invoice.toPartyId})", "warning");
            } else if (!Objects.equals(payment.get("toPartyId"), invoice.get("fromPartyId"))) {
                message(ec, "Cannot apply payment ${paymentId} to invoice ${invoiceId}, payment is to a different party (${payment.toPartyId}) than invoice is from (${invoice.fromPartyId})", "warning");
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("paymentId", payment.get("paymentId"));
                params.put("invoiceId", c.get("invoiceId"));
                Map<String, Object> result = ec.getService().sync()
                        .name("mantle.account.PaymentServices.apply#InvoicePayment").parameters(params).call();
                // Each result is merged into the context, so keys from a later payment overwrite
                // those from an earlier one.
                if (result != null) c.putAll(result);
                if (ec.getMessage().hasError()) return Map.of();
            }
        }
        return Map.of();
    }

    /**
     * A null service result becomes an empty map, so callers can read keys without null checks.
     */
    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> in) {
        Map<String, Object> out = ec.getService().sync().name(name).parameters(in).call();
        return out == null ? Map.of() : out;
    }
    private static BigDecimal decimal(Object value) {
        // Any non-number, including null, becomes zero. Other Number types go through toString, so
        // a Double 0.1 becomes 0.1 instead of its exact binary value.
        return value instanceof BigDecimal bd ? bd : value instanceof Number n ? new BigDecimal(n.toString()) : BigDecimal.ZERO;
    }
    /**
     * after is strict, so equal timestamps return second. For example, a payment dated the 5th and
     * an invoice dated the 3rd give the 5th.
     */
    private static Timestamp later(Timestamp first, Timestamp second, Timestamp def) {
        if (first == null) return second == null ? def : second;
        if (second == null) return first;
        return first.after(second) ? first : second;
    }
    private static void message(ExecutionContext ec, String text, String type) {
        // The text goes through the resource facade's expand before being added, which fills the
        // ${...} placeholders.
        ec.getMessage().addMessage(ec.getResource().expand(text, ""), type);
    }
}
