/*
 * Applies part of one payment's unapplied amount to another payment by creating a
 * PaymentApplication row. The amount is capped by both payments' unapplied totals, which come from
 * the get#PaymentTotals service. The two payments must then share a currency and mirror each
 * other's parties, and both must be delivered or confirmed. The output always holds amountApplied:
 * zero when nothing is created, otherwise the applied amount together with the create service's
 * result.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaValueComparison;

/** Apply one payment to another payment. */
public final class PaymentToPaymentJava {
    private PaymentToPaymentJava() { }

    public static Map<String, Object> applyPaymentToPayment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object paymentId = c.get("paymentId");
        Object toPaymentId = c.get("toPaymentId");
        EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment").condition("paymentId", paymentId).one();
        EntityValue toPayment = ec.getEntity().find("mantle.account.payment.Payment").condition("paymentId", toPaymentId).one();
        c.put("payment", payment); c.put("toPayment", toPayment);

        Map<String, Object> output = new LinkedHashMap<>();
        output.put("amountApplied", new BigDecimal("0.0"));
        // Both unapplied totals are fetched before any checks. An error from either call ends the
        // method with amountApplied zero.
        BigDecimal amount = total(ec, paymentId);
        if (ec.getMessage().hasError()) return output;
        BigDecimal targetAmount = total(ec, toPaymentId);
        if (ec.getMessage().hasError()) return output;

        BigDecimal applied = (BigDecimal) c.get("amount");
        // A missing or zero requested amount means apply everything possible. The context amount
        // must be a BigDecimal or the cast fails. Example: a request of 500, from-payment
        // unapplied 300 and to-payment unapplied 200 becomes 300 here, then 200 on the next line.
        if (applied == null || applied.signum() == 0 || applied.compareTo(amount) > 0) applied = amount;
        if (applied.compareTo(targetAmount) > 0) applied = targetAmount;
        // Nothing left to apply. If exactly one application already links this pair, its id is
        // returned so the caller still gets one, and no row is created.
        if (applied.signum() == 0) {
            EntityList existing = ec.getEntity().find("mantle.account.payment.PaymentApplication")
                    .condition("paymentId", paymentId).condition("toPaymentId", toPaymentId).list();
            if (existing.size() == 1) output.put("paymentApplicationId", existing.get(0).get("paymentApplicationId"));
            return output;
        }

        // All three checks run before returning, so every mismatch is reported together. The
        // parties must mirror each other: the from-payment's payer is the to-payment's payee, and
        // the reverse.
        if (!Objects.equals(payment.get("amountUomId"), toPayment.get("amountUomId")))
            ec.getMessage().addError(ec.getResource().expand("Cannot apply payment ${paymentId} to payment ${toPaymentId}, from payment has a different currency (${payment.amountUomId}) than to payment (${toPayment.amountUomId})", ""));
        if (!Objects.equals(payment.get("fromPartyId"), toPayment.get("toPartyId")))
            ec.getMessage().addError(ec.getResource().expand("Cannot apply payment ${paymentId} to payment ${toPaymentId}, from payment is from a different party (${payment.fromPartyId}) than to payment is to (${toPayment.toPartyId})", ""));
        if (!Objects.equals(payment.get("toPartyId"), toPayment.get("fromPartyId")))
            ec.getMessage().addError(ec.getResource().expand("Cannot apply payment ${paymentId} to payment ${toPaymentId}, from payment is to a different party (${payment.toPartyId}) than to payment is from (${toPayment.fromPartyId})", ""));
        if (ec.getMessage().hasError()) return output;
        // A payment not yet delivered or confirmed gives an info message, not an error. The call
        // returns with amountApplied zero and does not fail.
        if (!delivered(payment.get("statusId"))) {
            ec.getMessage().addMessage(ec.getResource().expand("Not applying payment ${paymentId} in status ${payment.statusId} to payment ${toPaymentId}, from payment must be in Delivered or Confirmed status", ""), "info");
            return output; }
        if (!delivered(toPayment.get("statusId"))) {
            ec.getMessage().addMessage(ec.getResource().expand("Not applying payment ${toPaymentId} in status ${toPayment.statusId} from payment ${paymentId}, to payment must be in Delivered or Confirmed status", ""), "info");
            return output; }

        // applied date is the later of the two effective dates
        Object applicationDate = payment.get("effectiveDate");
        Object effectiveDate = toPayment.get("effectiveDate");
        // The to-payment's date wins when the from-payment has no date or its date is not later.
        // If only the from-payment has a date, that date is kept.
        if (applicationDate == null || (effectiveDate != null && JavaValueComparison.compare(applicationDate, effectiveDate) <= 0))
            applicationDate = effectiveDate;
        // Falls back to the user's current time when neither payment has an effective date.
        if (applicationDate == null) applicationDate = ec.getUser().getNowTimestamp();
        // amountApplied is set only here, so every earlier return reports zero.
        output.put("amountApplied", applied);

        Map<String, Object> create = new LinkedHashMap<>();
        create.put("paymentId", paymentId); create.put("toPaymentId", toPaymentId);
        create.put("billingAccountId", c.get("billingAccountId"));
        create.put("overrideGlAccountId", c.get("overrideGlAccountId"));
        create.put("amountApplied", applied); create.put("appliedDate", applicationDate);
        Map<String, Object> created = ec.getService().sync().name("create#mantle.account.payment.PaymentApplication").parameters(create).call();
        // The create result is merged over the output, and any key it shares with the output
        // replaces that value.
        if (created != null) output.putAll(created);
        return output;
    }

    /**
     * Uses the unappliedTotal from the service result. A null result gives null.
     */
    private static BigDecimal total(ExecutionContext ec, Object paymentId) {
        Map<String, Object> result = ec.getService().sync().name("mantle.account.PaymentServices.get#PaymentTotals")
                .parameter("paymentId", paymentId).call();
        return result == null ? null : (BigDecimal) result.get("unappliedTotal");
    }

    /**
     * Only PmntDelivered and PmntConfirmed count as delivered.
     */
    private static boolean delivered(Object status) { return "PmntDelivered".equals(status) || "PmntConfirmed".equals(status); }
}
