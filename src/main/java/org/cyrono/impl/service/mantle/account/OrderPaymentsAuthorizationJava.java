/*
 * Authorizes each payment of one order that is still open by calling the store payment
 * authorization service for it, then sums the authorized amounts and auto-approves a placed order
 * whose grand total they cover. Payments already authorized, delivered or confirmed count toward
 * the total without a call. Cancelled or void payments are skipped, and so are payments with
 * neither a payment method nor a financial account. After each call the payment is read again, and
 * its stored status decides the outcome. authFailed and totalAuthorized are written to the shared
 * context and also returned.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/** Authorizes order payments and auto-approves a placed order when the authorized total covers its grand total. */
public final class OrderPaymentsAuthorizationJava {
    private OrderPaymentsAuthorizationJava() { }

    public static Map<String, Object> authorizeOrderPayments(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityValue order = ec.getEntity().find("mantle.order.OrderHeader")
                .condition("orderId", context.get("orderId")).one();
        // A missing order adds an error and returns an empty map before the context is touched.
        if (order == null) { ec.getMessage().addError("Order " + context.get("orderId") + " not found"); return Map.of(); }
        if (order.get("productStoreId") == null) return Map.of(); // orders without a product store are not authorized

        boolean authFailed = false;
        BigDecimal totalAuthorized = BigDecimal.ZERO;
        EntityList payments = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("orderId", context.get("orderId")).list();
        // A null list counts as no payments, so authFailed stays false and totalAuthorized stays
        // zero.
        if (payments != null) for (EntityValue payment : payments) {
            // String.valueOf turns a null status into the text "null", which is in neither set
            // below, so such a payment goes on to authorization.
            String status = String.valueOf(payment.get("statusId"));
            if (Set.of("PmntCancelled", "PmntVoid").contains(status)) continue;
            if (Set.of("PmntAuthorized", "PmntDelivered", "PmntConfirmed").contains(status)) {
                totalAuthorized = totalAuthorized.add(decimal(payment.get("amount"))); continue;
            }
            // Without a payment method or a financial account there is nothing to authorize
            // against, so the payment is neither counted nor marked as failed.
            if (payment.get("paymentMethodId") == null && payment.get("finAccountId") == null) continue;

            Map<String, Object> input = new LinkedHashMap<>();
            input.put("paymentId", payment.get("paymentId"));
            input.put("payment", payment);
            input.put("productStoreId", order.get("productStoreId"));
            // The optional map is keyed by paymentId. A payment with no entry gets a null
            // cardSecurityCode, and without the map no code is sent.
            if (context.get("cardSecurityCodeByPaymentId") instanceof Map<?, ?> cvv)
                input.put("cardSecurityCode", cvv.get(payment.get("paymentId")));
            ec.getService().sync().name("mantle.account.PaymentServices.authorize#StorePayment").parameters(input).call();

            // The result is read from the stored payment, not from the service output, so the
            // status the service left behind is what counts.
            EntityValue refreshed = ec.getEntity().find("mantle.account.payment.Payment")
                    .condition("paymentId", payment.get("paymentId")).one();
            String refreshedStatus = refreshed == null ? null : String.valueOf(refreshed.get("statusId"));
            // A status outside the three authorized ones, for example a decline, sets authFailed
            // but the loop goes on to the remaining payments.
            if (!Set.of("PmntAuthorized", "PmntDelivered", "PmntConfirmed").contains(refreshedStatus)) {
                authFailed = true;
            } else {
                totalAuthorized = totalAuthorized.add(decimal(refreshed.get("amount")));
            }
        }
        context.put("authFailed", authFailed);
        context.put("totalAuthorized", totalAuthorized);

        Object grandTotal = order.get("grandTotal");
        // compareTo ignores scale. With grandTotal 100.00 and payments of 60 and 40, the total 100
        // compares equal and the order is approved. A total of 99.99 leaves it alone.
        if ("OrderPlaced".equals(order.get("statusId")) && grandTotal != null && totalAuthorized.compareTo(decimal(grandTotal)) >= 0)
            ec.getService().sync().name("mantle.order.OrderServices.autoApprove#Order")
                    .parameters(Map.of("orderId", context.get("orderId"))).call();
        return Map.of("authFailed", authFailed, "totalAuthorized", totalAuthorized);
    }

    /**
     * Null becomes zero and a BigDecimal is returned as it is. Any other value is parsed from its
     * toString, so non-numeric text throws NumberFormatException.
     */
    private static BigDecimal decimal(Object value) {
        if (value == null) return BigDecimal.ZERO;
        return value instanceof BigDecimal bigDecimal ? bigDecimal : new BigDecimal(value.toString());
    }
}
