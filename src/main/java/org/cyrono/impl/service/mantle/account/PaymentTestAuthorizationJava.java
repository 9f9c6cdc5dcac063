/*
 * Gateway operations for testing that reach no outside processor. Each public method records one
 * PaymentGatewayResponse row for the payment named in the context, with a fixed operation and a
 * fixed outcome. This gives flows that use them predictable approvals or a chosen kind of decline.
 * The nine public methods all delegate to one builder. They differ only in the operation enum they
 * pass and in which result flag, if any, is set to Y.
 */
package org.cyrono.impl.service.mantle.account;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/** Test payment gateway operations that record fixed gateway responses. */
public final class PaymentTestAuthorizationJava {
    private PaymentTestAuthorizationJava() { }

    /**
     * A null failure type means success. Otherwise the argument is the name of the one result flag
     * that becomes Y.
     */
    public static Map<String, Object> alwaysApprovePaymentAuthorization(ExecutionContext ec) { return response(ec, "PgoAuthorize", null); }
    public static Map<String, Object> alwaysDeclinePaymentAuthorization(ExecutionContext ec) { return response(ec, "PgoAuthorize", "resultDeclined"); }
    public static Map<String, Object> alwaysBadCardNumberPaymentAuthorization(ExecutionContext ec) { return response(ec, "PgoAuthorize", "resultBadCardNumber"); }
    public static Map<String, Object> alwaysBadExpirePaymentAuthorization(ExecutionContext ec) { return response(ec, "PgoAuthorize", "resultBadExpire"); }
    public static Map<String, Object> alwaysNsfPaymentAuthorization(ExecutionContext ec) { return response(ec, "PgoAuthorize", "resultNsf"); }
    public static Map<String, Object> alwaysApprovePaymentCapture(ExecutionContext ec) { return response(ec, "PgoCapture", null); }
    public static Map<String, Object> alwaysDeclinePaymentCapture(ExecutionContext ec) { return response(ec, "PgoCapture", "resultDeclined"); }
    public static Map<String, Object> alwaysApprovePaymentRelease(ExecutionContext ec) { return response(ec, "PgoRelease", null); }
    public static Map<String, Object> alwaysApprovePaymentRefund(ExecutionContext ec) { return response(ec, "PgoRefund", null); }

    /**
     * The payment must exist, because its fields are read without a null check.
     */
    private static Map<String, Object> response(ExecutionContext ec, String operation, String failureType) {
        Map<String, Object> context = ec.getContext();
        EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", context.get("paymentId")).one();
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("paymentGatewayConfigId", context.get("paymentGatewayConfigId"));
        input.put("paymentOperationEnumId", operation);
        input.put("paymentId", payment.get("paymentId"));
        input.put("paymentMethodId", payment.get("paymentMethodId"));
        // Only a capture may use a different amount from the context, for example 40 against a
        // payment of 100. Every other operation, and a capture with no amount, records the full
        // payment amount.
        input.put("amount", "PgoCapture".equals(operation) && JavaTemplateExpander.truth(context.get("amount")) ? context.get("amount") : payment.get("amount"));
        input.put("amountUomId", payment.get("amountUomId"));
        // The reference number is always the fixed text TEST, and the transaction time is the
        // user's current time.
        input.put("referenceNum", "TEST");
        input.put("transactionDate", ec.getUser().getNowTimestamp());
        // For resultNsf the row gets resultSuccess N, resultNsf Y and the other three flags N. For
        // a null failure type it gets resultSuccess Y and all four flags N.
        input.put("resultSuccess", failureType == null ? "Y" : "N");
        for (String field : List.of("resultDeclined", "resultNsf", "resultBadExpire", "resultBadCardNumber"))
            input.put(field, field.equals(failureType) ? "Y" : "N");
        Map<String, Object> result = ec.getService().sync()
                .name("create#mantle.account.method.PaymentGatewayResponse").parameters(input).call();
        // Returns a copy of whatever the create service returned, or an empty map if it returned
        // nothing.
        return result == null ? Map.of() : new LinkedHashMap<>(result);
    }
}
