/*
 * Loads the Payment named by the context's paymentId, copies matching context values onto it, and
 * runs the auto-info service on its fields. It then runs the generic entity update service with
 * the context, merging each service's result map into the same shared context. It stops early when
 * the payment is missing or an error message exists after the auto-info call. Every path returns
 * only oldStatusId and statusChanged, and each only when non-null.
 */
package org.cyrono.impl.service.mantle.account;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class PaymentUpdateJava {
    private PaymentUpdateJava() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> updatePayment(final ExecutionContext ec) {
        final Map<String, Object> context = ec.getContext();
        final EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", context.get("paymentId")).one();
        context.put("payment", payment);
        if (payment == null) {
            ec.getMessage().addError("Payment " + context.get("paymentId") + " not found");
            return output(context);
        }
        payment.setFields(context, true, null, null);
        merge(context, ec.getService().sync()
                .name("mantle.account.PaymentServices.set#PaymentAutoInfo")
                .parameters(payment.getMap()).call());
        // Checked before the update, so an error raised by the auto-info service means the update
        // service is never called.
        if (ec.getMessage().hasError()) {
            return output(context);
        }
        // The whole context is passed, not the payment map, so values merged from the auto-info
        // result reach the update.
        merge(context, ec.getService().sync().name("update#mantle.account.payment.Payment")
                .parameters(context).call());
        return output(context);
    }

    private static void merge(final Map<String, Object> context, final Map<String, Object> result) {
        if (result != null) {
            context.putAll(result);
        }
    }

    private static Map<String, Object> output(final Map<String, Object> context) {
        final Map<String, Object> result = new LinkedHashMap<>();
        for (final String name : new String[]{"oldStatusId", "statusChanged"}) {
            if (context.get(name) != null) {
                result.put(name, context.get(name));
            }
        }
        return result;
    }
}
