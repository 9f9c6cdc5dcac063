/*
 * Authorizes one payment through its payment gateway and records the outcome on the Payment
 * record, and also supplies the helpers that the capture and store classes reuse.
 * authorizeSinglePayment loads the payment and skips delivered, cancelled or void ones. It marks a
 * zero-amount payment authorized and delivered without a gateway; otherwise it resolves a gateway
 * config, calls that gateway's authorize service and reads the resulting gateway response through
 * response(). State passes through the ExecutionContext map and entity records, and a failed
 * service call shows up only afterwards through ec.getMessage().hasError(), so each call is
 * followed by that check.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class SinglePaymentAuthorizationJava {
    /**
     * Entity and service name prefixes; the update# calls are built by prefixing PAYMENT, and the
     * capture class reuses SERVICES and PAYMENT.
     */
    static final String SERVICES = "mantle.account.PaymentServices.";
    static final String PAYMENT = "mantle.account.payment.Payment";
    static final String RESPONSE = "mantle.account.method.PaymentGatewayResponse";
    static final String CONFIG = "mantle.account.method.PaymentGatewayConfig";

    private SinglePaymentAuthorizationJava() {
    }

    /**
     * Early exits return an empty map; otherwise the result is the map from response(). A payment
     * already in the context is used as is, so a caller that has just changed the record should
     * pass only the id.
     */
    public static Map<String, Object> authorizeSinglePayment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object paymentId = c.get("paymentId");
        EntityValue payment = (EntityValue) c.get("payment");
        if (payment == null) {
            payment = payment(ec, paymentId);
        }
        // Puts the loaded payment, or null, into the context, where message templates such as
        // ${payment.statusId} read it.
        c.put("payment", payment);
        if (payment == null) {
            message(ec, "Payment ${paymentId} not found");
            return Map.of();
        }
        Object id = payment.get("paymentId");
        Object status = payment.get("statusId");
        if ("PmntDelivered".equals(status)) {
            return Map.of();
        }
        if ("PmntCancelled".equals(status) || "PmntVoid".equals(status)) {
            message(ec, "Not authorizing cancelled or void Payment ${paymentId} [${payment.statusId}]");
            return Map.of();
        }
        // A missing or zero amount skips the gateway: amount 0.00 gives signum 0, so the payment
        // goes to PmntAuthorized and then PmntDelivered, and the second update is skipped if the
        // first reported an error.
        if (payment.get("amount") == null || new BigDecimal(payment.get("amount").toString()).signum() == 0) {
            call(ec, "update#" + PAYMENT, fields("paymentId", id, "statusId", "PmntAuthorized"));
            if (ec.getMessage().hasError()) {
                return Map.of();
            }
            call(ec, "update#" + PAYMENT, fields("paymentId", id, "statusId", "PmntDelivered", "effectiveDate", effectiveDate(ec, payment)));
            return Map.of();
        }
        // the payment method's gateway overrides the parameter; fall back to the payment's own gateway
        Object gatewayId = c.get("paymentGatewayConfigId");
        if (truth(payment.get("paymentMethodId"))) {
            EntityValue method = payment.findRelatedOne("method", null, null);
            if (method != null && truth(method.get("paymentGatewayConfigId"))) {
                gatewayId = method.get("paymentGatewayConfigId");
            }
        }
        // After the payment's own gateway, financial-account payments fall back to
        // FinancialAccountLocal.
        if (!truth(gatewayId)) {
            gatewayId = payment.get("paymentGatewayConfigId");
        }
        if (!truth(gatewayId) && "PiFinancialAccount".equals(payment.get("paymentInstrumentEnumId"))) {
            gatewayId = "FinancialAccountLocal";
        }
        EntityValue gateway = ec.getEntity().find(CONFIG).useCache(true).condition("paymentGatewayConfigId", gatewayId).one();
        if (gateway == null) {
            message(ec, "Not authorizing Payment ${paymentId}, could not find Payment Gateway Config");
            return Map.of();
        }
        if (!truth(gateway.get("authorizeServiceName"))) {
            return Map.of(); // might be manual in which case just skip this step
        }
        // Stores the resolved gateway only when the payment has none; the success update below
        // writes gatewayId again.
        if (!truth(payment.get("paymentGatewayConfigId"))) {
            payment.set("paymentGatewayConfigId", gatewayId).update();
        }
        // The authorize service gets only the id, the card security code from the context and the
        // gateway id; its paymentGatewayResponseId output, if any, is handed to response().
        Map<String, Object> authorized = call(ec, gateway.getString("authorizeServiceName"),
                fields("paymentId", id, "cardSecurityCode", c.get("cardSecurityCode"), "paymentGatewayConfigId", gateway.get("paymentGatewayConfigId")));
        if (ec.getMessage().hasError()) {
            return Map.of();
        }
        Map<String, Object> output = response(ec, payment, authorized.get("paymentGatewayResponseId"));
        EntityValue response = (EntityValue) output.get("paymentGatewayResponse");
        // Success copies the approval code and reference number onto the payment; a declined
        // result sets PmntDeclined; a missing response, or one with neither flag, leaves the
        // status unchanged but still returns the output.
        if (response != null && "Y".equals(response.get("resultSuccess"))) {
            call(ec, "update#" + PAYMENT, fields("paymentId", id, "statusId", "PmntAuthorized",
                    "paymentGatewayConfigId", gatewayId, "paymentAuthCode", response.get("approvalCode"),
                    "paymentRefNum", response.get("referenceNum")));
            if (ec.getMessage().hasError()) {
                return output;
            }
            // if just auth and capture set that right away too
            if ("PgoAuthAndCapture".equals(response.get("paymentOperationEnumId"))) {
                call(ec, "update#" + PAYMENT, fields("paymentId", id, "statusId", "PmntDelivered", "effectiveDate", effectiveDate(ec, payment)));
                if (ec.getMessage().hasError()) {
                    return output;
                }
            }
            // for security reasons remove cardSecurityCode
            EntityValue card = payment.findRelatedOne("mantle.account.method.CreditCard", null, null);
            if (card != null && truth(card.get("cardSecurityCode"))) {
                card.set("cardSecurityCode", null).update();
            }
        } else if (response != null && "Y".equals(response.get("resultDeclined"))) {
            call(ec, "update#" + PAYMENT, fields("paymentId", id, "statusId", "PmntDeclined", "paymentGatewayConfigId", gatewayId));
        }
        return output;
    }

    public static Map<String, Object> getAuthorizePaymentGatewayResponse(ExecutionContext ec) {
        // latest successful authorize (or auth and capture) PaymentGatewayResponse for the payment
        EntityList responses = ec.getEntity().find(RESPONSE)
                .condition("paymentId", ec.getContext().get("paymentId")).condition("resultSuccess", "Y")
                .condition("paymentOperationEnumId", EntityCondition.IN, List.of("PgoAuthorize", "PgoAuthAndCapture"))
                .orderBy("-transactionDate").list();
        // Element 0 is the newest because of the descending sort; with no match the key is still
        // present with a null value, which the LinkedHashMap from fields() permits.
        return fields("paymentGatewayResponse", responses.isEmpty() ? null : responses.get(0));
    }

    /* Use the given PaymentGatewayResponse, otherwise the latest one for the payment method if it is from within the
     * last minute. */
    static Map<String, Object> response(ExecutionContext ec, EntityValue payment, Object responseId) {
        EntityValue response = null;
        if (!truth(responseId)) {
            EntityList responses = ec.getEntity().find(RESPONSE)
                    .condition("paymentMethodId", payment.get("paymentMethodId")).orderBy("-transactionDate").list();
            // The newest response for the payment method is used only if under 60000 ms old: with
            // transactionDate T and now T+45000, T+60000 > T+45000 so it is used; at now T+60000
            // or later both returned values stay null.
            if (!responses.isEmpty() && ((Date) responses.get(0).get("transactionDate")).getTime() + 60000L > ec.getUser().getNowTimestamp().getTime()) {
                response = responses.get(0);
                responseId = response.get("paymentGatewayResponseId");
            }
        } else {
            // An explicit id is looked up directly with no age check; if no record exists the id
            // is still returned with a null response.
            response = ec.getEntity().find(RESPONSE).condition("paymentGatewayResponseId", responseId).one();
        }
        return fields("paymentGatewayResponseId", responseId, "paymentGatewayResponse", response);
    }

    static EntityValue payment(ExecutionContext ec, Object paymentId) {
        return ec.getEntity().find(PAYMENT).condition("paymentId", paymentId).one();
    }

    /**
     * Keeps an existing effective date and stamps the current time only when the payment has none.
     */
    static Object effectiveDate(ExecutionContext ec, EntityValue payment) {
        return truth(payment.get("effectiveDate")) ? payment.get("effectiveDate") : ec.getUser().getNowTimestamp();
    }

    static void message(ExecutionContext ec, String text) {
        // Adds an info message, not an error, so the early returns that follow it do not trip the
        // hasError() checks made by callers.
        ec.getMessage().addMessage(ec.getResource().expand(text, ""), "info");
    }

    static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * A null map, such as a related record that does not exist, yields null instead of an
     * exception.
     */
    static Object get(Map<?, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    /**
     * A null service result becomes an empty map so callers can read output keys directly; errors
     * must be read from the message facade after the call.
     */
    static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values; an odd count makes kv[i +
     * 1] throw ArrayIndexOutOfBoundsException, a repeated key keeps the later value, and unlike
     * Map.of null values are accepted.
     */
    static Map<String, Object> fields(Object... kv) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            result.put((String) kv[i], kv[i + 1]);
        }
        return result;
    }
}
