/*
 * Resolves a payment gateway for a store payment and passes the payment to the single-payment
 * authorization service. The gateway comes from the payment, then its payment method, then the
 * store's gateway for the payment's instrument type. The service's result is returned, or an empty
 * map if it returns none.
 */
package org.cyrono.impl.service.mantle.account;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class StorePaymentAuthorizationJava {
    private StorePaymentAuthorizationJava() {
    }

    public static Map<String, Object> authorizeStorePayment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();

        // get the payment or abort if payment isn't found
        EntityValue payment = (EntityValue) c.get("payment");
        if (payment == null) {
            payment = ec.getEntity().find("mantle.account.payment.Payment").condition("paymentId", c.get("paymentId")).one();
        }
        if (payment == null) {
            // A missing payment is reported as an error here, not as the info message the other
            // classes use.
            ec.getMessage().addError("Payment " + c.get("paymentId") + " not found");
            return Map.of();
        }

        // find gatewayId, from Payment, PaymentMethod, ProductStorePaymentGateway
        Object gateway = payment.get("paymentGatewayConfigId");
        // Each fallback here tests for null only, whereas the other classes test with truth().
        if (gateway == null && payment.get("paymentMethodId") != null) {
            EntityValue method = payment.findRelatedOne("mantle.account.method.PaymentMethod", true, null);
            if (method != null) {
                gateway = method.get("paymentGatewayConfigId");
            }
        }
        if (gateway == null) {
            EntityValue storeGateway = ec.getEntity().find("mantle.product.store.ProductStorePaymentGateway").useCache(true)
                    .condition("productStoreId", c.get("productStoreId")).condition("paymentInstrumentEnumId", payment.get("paymentInstrumentEnumId")).one();
            if (storeGateway != null) {
                gateway = storeGateway.get("paymentGatewayConfigId");
            }
        }

        Map<String, Object> input = new LinkedHashMap<>();
        input.put("paymentId", payment.get("paymentId"));
        input.put("payment", payment);
        // May still be null; in authorizeSinglePayment a gateway set on the payment method takes
        // precedence over this parameter.
        input.put("paymentGatewayConfigId", gateway);
        input.put("cardSecurityCode", c.get("cardSecurityCode"));
        Map<String, Object> result = ec.getService().sync().name("mantle.account.PaymentServices.authorize#SinglePayment").parameters(input).call();
        return result == null ? Map.of() : result;
    }
}
