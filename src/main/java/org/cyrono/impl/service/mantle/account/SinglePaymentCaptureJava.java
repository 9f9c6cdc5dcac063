/*
 * Captures one payment through its gateway, first making sure it is authorized and has a gateway
 * transaction reference. The gateway config comes from the payment, the latest successful
 * authorization response, the payment method or, for financial-account payments,
 * FinancialAccountLocal; without one, or without a capture service, it returns silently. Promised
 * payments are authorized first through the single-payment authorization service, and payments
 * already authorized are checked against the gateway's details service, whose reported status can
 * end the flow by syncing the payment. The capture result is read through the shared response()
 * helper and moves the payment to PmntDelivered or PmntDeclined, and every service call is
 * followed by an error check that returns an empty map.
 */
package org.cyrono.impl.service.mantle.account;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class SinglePaymentCaptureJava {
    private SinglePaymentCaptureJava() {
    }

    public static Map<String, Object> captureSinglePayment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object paymentId = c.get("paymentId");
        EntityValue payment = (EntityValue) c.get("payment");
        if (payment == null) {
            payment = SinglePaymentAuthorizationJava.payment(ec, paymentId);
        }
        c.put("payment", payment);
        if (payment == null) {
            SinglePaymentAuthorizationJava.message(ec, "Payment ${paymentId} not found");
            return Map.of();
        }
        // A given amount parameter overrides the payment's amount for the capture call only; this
        // method does not write it to the payment.
        Object amount = c.get("amount") == null ? payment.get("amount") : c.get("amount");
        // Set after any authorization made in this call, so that payment goes straight to capture
        // without the gateway details check.
        boolean justAuthorized = false;

        // find gatewayId, get from payment, from PaymentGatewayResponse, PaymentMethod, or Payment PaymentInstrument
        Object gatewayId = payment.get("paymentGatewayConfigId");
        // Kept so the reference-number step can reuse this lookup instead of calling the service
        // again; it stays null when the payment already had a gateway.
        Map<?, ?> authResponse = null;
        if (!SinglePaymentAuthorizationJava.truth(gatewayId)) {
            authResponse = (Map<?, ?>) SinglePaymentAuthorizationJava.call(ec,
                    SERVICES + "get#AuthorizePaymentGatewayResponse", SinglePaymentAuthorizationJava.fields("paymentId", paymentId)).get("paymentGatewayResponse");
            if (ec.getMessage().hasError()) {
                return Map.of();
            }
            if (authResponse != null) {
                gatewayId = authResponse.get("paymentGatewayConfigId");
            }
        }
        if (!SinglePaymentAuthorizationJava.truth(gatewayId) && SinglePaymentAuthorizationJava.truth(payment.get("paymentMethodId"))) {
            // get() tolerates a missing related method, leaving gatewayId null.
            gatewayId = SinglePaymentAuthorizationJava.get(payment.findRelatedOne("method", null, null), "paymentGatewayConfigId");
        }
        if (!SinglePaymentAuthorizationJava.truth(gatewayId) && "PiFinancialAccount".equals(payment.get("paymentInstrumentEnumId"))) {
            gatewayId = "FinancialAccountLocal";
        }
        // With no gateway at all, the method returns an empty map with neither message nor error.
        if (!SinglePaymentAuthorizationJava.truth(gatewayId)) {
            return Map.of();
        }
        c.put("paymentGatewayConfigId", gatewayId);

        EntityValue gateway = ec.getEntity().find("mantle.account.method.PaymentGatewayConfig").useCache(true)
                .condition("paymentGatewayConfigId", gatewayId).one();
        if (gateway == null) {
            // A missing config is an error here, whereas authorization only adds an info message
            // for the same case.
            ec.getMessage().addError(ec.getResource().expand("Not capturing Payment ${paymentId}, could not find PaymentGatewayConfig", ""));
            return Map.of();
        }
        if (!SinglePaymentAuthorizationJava.truth(gateway.get("captureServiceName"))) {
            return Map.of(); // might be manual in which case just skip this step
        }
        if (!SinglePaymentAuthorizationJava.truth(payment.get("paymentGatewayConfigId"))) {
            payment.set("paymentGatewayConfigId", gatewayId).update();
        }

        // if needed authorize
        if ("PmntPromised".equals(payment.get("statusId"))) {
            // The current record is passed so the authorizer skips its own lookup; afterwards the
            // payment is reloaded because the authorizer changes status through separate update#
            // calls, not on this object.
            SinglePaymentAuthorizationJava.call(ec, AUTH_SINGLE, SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "payment", payment, "paymentGatewayConfigId", gatewayId));
            if (ec.getMessage().hasError()) {
                return Map.of();
            }
            justAuthorized = true;
            payment = SinglePaymentAuthorizationJava.payment(ec, paymentId);
            c.put("payment", payment);
        }
        // Everything past this point needs PmntAuthorized; a Promised payment whose authorization
        // was declined now reads PmntDeclined and stops here with an info message.
        if (!"PmntAuthorized".equals(payment.get("statusId"))) {
            SinglePaymentAuthorizationJava.message(ec, "Not capturing Payment ${paymentId}, is in ${payment.statusId} and not the Authorized status");
            return Map.of();
        }

        // A missing reference number is taken from the latest successful authorization's
        // referenceNum; if that has none, the payment is authorized again and reloaded, and the
        // check after this block stops the capture if the reference is still missing.
        if (!SinglePaymentAuthorizationJava.truth(payment.get("paymentRefNum"))) {
            if (authResponse == null) {
                authResponse = (Map<?, ?>) SinglePaymentAuthorizationJava.call(ec,
                        SERVICES + "get#AuthorizePaymentGatewayResponse", SinglePaymentAuthorizationJava.fields("paymentId", paymentId)).get("paymentGatewayResponse");
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
            }
            if (SinglePaymentAuthorizationJava.truth(SinglePaymentAuthorizationJava.get(authResponse, "referenceNum"))) {
                payment.set("paymentRefNum", authResponse.get("referenceNum")).update();
            } else {
                // re-authorize
                SinglePaymentAuthorizationJava.call(ec, AUTH_SINGLE, SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "payment", payment, "paymentGatewayConfigId", gatewayId));
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
                justAuthorized = true;
                payment = SinglePaymentAuthorizationJava.payment(ec, paymentId);
                c.put("payment", payment);
            }
        }
        if (!SinglePaymentAuthorizationJava.truth(payment.get("paymentRefNum"))) {
            SinglePaymentAuthorizationJava.message(ec, "Not capturing Payment ${paymentId}, has no transaction ID (reference number)");
            return Map.of();
        }

        // check status
        if (!justAuthorized && SinglePaymentAuthorizationJava.truth(gateway.get("detailsServiceName"))) {
            Map<String, Object> details = SinglePaymentAuthorizationJava.call(ec, gateway.getString("detailsServiceName"),
                    SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "payment", payment, "paymentGatewayConfigId", gatewayId));
            if (ec.getMessage().hasError()) {
                return Map.of();
            }
            Object status = details.get("gatewayStatusId");
            if ("PmntPromised".equals(status)) {
                // The gateway still shows the payment as promised, so it is reset to Promised and
                // authorized again. Processing then continues to the capture below with the
                // reloaded payment only when it is now Authorized.
                SinglePaymentAuthorizationJava.call(ec, "update#" + PAYMENT, SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "statusId", "PmntPromised"));
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
                // try auth
                SinglePaymentAuthorizationJava.call(ec, AUTH_SINGLE, SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "paymentGatewayConfigId", gatewayId));
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
                payment = SinglePaymentAuthorizationJava.payment(ec, paymentId);
                c.put("payment", payment);
                if (!"PmntAuthorized".equals(payment.get("statusId"))) {
                    SinglePaymentAuthorizationJava.message(ec, "Not capturing Payment ${paymentId}, is in ${payment.statusId} and not the Authorized status");
                    return Map.of();
                }
            } else if ("PmntDelivered".equals(status)) {
                SinglePaymentAuthorizationJava.call(ec, "update#" + PAYMENT,
                        SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "effectiveDate", SinglePaymentAuthorizationJava.effectiveDate(ec, payment), "statusId", "PmntDelivered"));
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
                SinglePaymentAuthorizationJava.message(ec, "Gateway reports Payment ${paymentId} was already captured");
                return Map.of();
            } else if ("PmntConfirmed".equals(status)) {
                // Date fallback: the payment's effectiveDate, then the details' effectiveDate,
                // then its settlementDate, then now; with no payment date and details giving only
                // settlementDate S, effectiveDate becomes S.
                Object date = payment.get("effectiveDate");
                if (!SinglePaymentAuthorizationJava.truth(date)) {
                    date = details.get("effectiveDate");
                }
                if (!SinglePaymentAuthorizationJava.truth(date)) {
                    date = details.get("settlementDate");
                }
                if (!SinglePaymentAuthorizationJava.truth(date)) {
                    date = ec.getUser().getNowTimestamp();
                }
                SinglePaymentAuthorizationJava.call(ec, "update#" + PAYMENT,
                        SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "statusId", "PmntDelivered", "effectiveDate", date));
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
                // Second update moves the delivered payment on to PmntConfirmed and sets
                // settlementDate from the details, or else keeps the payment's existing one.
                SinglePaymentAuthorizationJava.call(ec, "update#" + PAYMENT,
                        SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "statusId", "PmntConfirmed",
                                "settlementDate", SinglePaymentAuthorizationJava.truth(details.get("settlementDate")) ? details.get("settlementDate") : payment.get("settlementDate")));
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
                SinglePaymentAuthorizationJava.message(ec, "Gateway reports Payment ${paymentId} was already settled");
                return Map.of();
            } else if ("PmntDeclined".equals(status) || "PmntVoid".equals(status)) {
                // The gateway's status value is written into statusId as is, and the message
                // wording follows which of the two it was.
                SinglePaymentAuthorizationJava.call(ec, "update#" + PAYMENT, SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "statusId", status));
                if (ec.getMessage().hasError()) {
                    return Map.of();
                }
                SinglePaymentAuthorizationJava.message(ec, "PmntDeclined".equals(status) ?
                        "Gateway reports Payment ${paymentId} was declined" : "Gateway reports Payment ${paymentId} has been voided");
                return Map.of();
            }
        }

        // capture
        Map<String, Object> captured = SinglePaymentAuthorizationJava.call(ec, gateway.getString("captureServiceName"),
                SinglePaymentAuthorizationJava.fields("paymentId", payment.get("paymentId"), "amount", amount, "paymentGatewayConfigId", gateway.get("paymentGatewayConfigId")));
        if (ec.getMessage().hasError()) {
            return Map.of();
        }

        // handle response
        Map<String, Object> output = SinglePaymentAuthorizationJava.response(ec, payment, captured.get("paymentGatewayResponseId"));
        EntityValue response = (EntityValue) output.get("paymentGatewayResponse");
        // Success marks the payment delivered, keeping its effective date if set; a declined
        // response sets PmntDeclined; otherwise this method leaves the status as it is and returns
        // the output.
        if (response != null && "Y".equals(response.get("resultSuccess"))) {
            SinglePaymentAuthorizationJava.call(ec, "update#" + PAYMENT, SinglePaymentAuthorizationJava.fields("paymentId", paymentId,
                    "effectiveDate", SinglePaymentAuthorizationJava.effectiveDate(ec, payment), "statusId", "PmntDelivered"));
        } else if (response != null && "Y".equals(response.get("resultDeclined"))) {
            SinglePaymentAuthorizationJava.call(ec, "update#" + PAYMENT, SinglePaymentAuthorizationJava.fields("paymentId", paymentId, "statusId", "PmntDeclined"));
        }
        return output;
    }

    /**
     * These are compile-time constants copied from the authorization class, so declaring them
     * after the method that uses them does not change their values.
     */
    private static final String SERVICES = SinglePaymentAuthorizationJava.SERVICES;
    private static final String PAYMENT = SinglePaymentAuthorizationJava.PAYMENT;
    /**
     * The single-payment authorization service, called on the Promised, missing-reference and
     * gateway-Promised paths.
     */
    private static final String AUTH_SINGLE = SERVICES + "authorize#SinglePayment";
}
