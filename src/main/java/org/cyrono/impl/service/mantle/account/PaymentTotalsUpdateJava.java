/*
 * Computes a payment's total amount, applied total and unapplied total, and can store the last two
 * on the Payment row. getPaymentTotals only reads. updatePaymentTotals calls it with the same
 * context, so both use the same paymentId, then writes appliedTotal and unappliedTotal back.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/** Calculate and persist payment totals from Payment's amount and PaymentApplication rows. */
public final class PaymentTotalsUpdateJava {
    private PaymentTotalsUpdateJava() { }

    public static Map<String, Object> getPaymentTotals(ExecutionContext ec) {
        Object paymentId = ec.getContext().get("paymentId");
        EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", paymentId).one();
        // A missing payment or a non-numeric amount gives a total of zero. Converting through
        // toString keeps the stored decimal digits.
        BigDecimal total = payment != null && payment.get("amount") instanceof Number number ? new BigDecimal(number.toString()) : BigDecimal.ZERO;
        BigDecimal applied = BigDecimal.ZERO;
        EntityConditionFactory cf = ec.getEntity().getConditionFactory();
        // Applications are counted whether this payment is the source or the target, so both kinds
        // reduce the unapplied total.
        EntityList applications = ec.getEntity().find("mantle.account.payment.PaymentApplication")
                .condition(cf.makeCondition(List.of(
                        cf.makeCondition("paymentId", EntityCondition.EQUALS, paymentId),
                        cf.makeCondition("toPaymentId", EntityCondition.EQUALS, paymentId)), EntityCondition.OR)).list();
        if (applications != null) for (EntityValue application : applications)
            if (application.get("amountApplied") instanceof Number number) applied = applied.add(new BigDecimal(number.toString()));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("paymentTotal", total); result.put("appliedTotal", applied);
        // The unapplied total is not clamped and becomes negative if the applications add up to
        // more than the amount.
        result.put("unappliedTotal", total.subtract(applied));
        return result;
    }

    public static Map<String, Object> updatePaymentTotals(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object paymentId = context.get("paymentId");
        EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", paymentId).one();
        // A missing payment returns an empty map and writes nothing.
        if (payment == null) return Map.of();
        // getPaymentTotals looks the payment up again by the same id, so the row read here is used
        // only for writing.
        Map<String, Object> totals = getPaymentTotals(ec);
        payment.set("appliedTotal", totals.get("appliedTotal"));
        payment.set("unappliedTotal", totals.get("unappliedTotal"));
        payment.update();
        return totals;
    }
}
