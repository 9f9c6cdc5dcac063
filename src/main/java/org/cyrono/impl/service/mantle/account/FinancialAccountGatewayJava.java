/*
 * Runs gateway operations against financial accounts: authorizing an amount against the available
 * balance, expiring an authorization, and authorizing, capturing, refunding or releasing a
 * payment. Every method works on the shared context. invoke stores each service result either in
 * the context itself or under a named map. error expands ${} templates against those same names.
 * Payment operations read the Payment with forUpdate, find the account on the payment or its
 * payment method, call the matching account service, and record a PaymentGatewayResponse.
 * Authorize and capture then write the returned id back to the Payment. Each public method returns
 * only a fixed set of keys whose values are non-null.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

/** Direct Java bridges for FinancialAccount payment gateway services. */
public final class FinancialAccountGatewayJava {
    private static final String SERVICES = "mantle.account.FinancialAccountServices.";
    /**
     * Keys returned by authorizeFinancialAccount; output drops any of them that are still null at
     * the return point.
     */
    private static final List<String> AUTH_OUTPUTS = List.of("preAvailableBalance",
            "postAvailableBalance", "finAccountAuthId", "responseCode", "responseMessage");

    private FinancialAccountGatewayJava() {}

    public static Map<String, Object> authorizeFinancialAccount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The account is read with forUpdate set, and its available balance is captured as
        // preAvailableBalance before anything changes.
        EntityValue fa = ec.getEntity().find("mantle.account.financial.FinancialAccount")
                .condition("finAccountId", c.get("finAccountId")).forUpdate(true).one();
        c.put("financialAccount", fa);
        c.put("preAvailableBalance", fa.get("availableBalance"));
        // Insufficient funds end the call before any auth record exists; for example 50 available
        // and amount 80 gives responseCode nsf and the message "Insufficient funds: 50.00
        // available, authorize amount 80.00".
        if (JavaValueComparison.lessThan(c.get("preAvailableBalance"), c.get("amount"))) {
            c.put("responseCode", "nsf");
            c.put("responseMessage", "Insufficient funds: " + ec.getL10n().format(c.get("preAvailableBalance"), "0.00")
                    + " available, authorize amount " + ec.getL10n().format(c.get("amount"), "0.00"));
            return output(c, AUTH_OUTPUTS);
        }

        Map<?, ?> type = (Map<?, ?>) fa.get("type");
        c.put("financialAccountType", type);
        Object days = type == null ? null : type.get("authValidDays");
        // Seven days is used when the type is missing or its authValidDays is not truthy.
        if (!truth(days)) days = 7;
        c.put("authValidDays", days);
        // The user's calendar only supplies the calendar settings; its time is replaced by
        // authorizationDate, which must be a Timestamp. The expiry is that moment plus the valid
        // days as calendar days.
        Calendar expire = ec.getUser().getNowCalendar();
        expire.setTimeInMillis(((Timestamp) c.get("authorizationDate")).getTime());
        expire.add(Calendar.DAY_OF_MONTH, ((Number) days).intValue());
        c.put("expireDate", new Timestamp(expire.getTimeInMillis()));
        // The auth record is created from the whole context, so amount, finAccountId,
        // authorizationDate and expireDate all come from there.
        if (!invoke(ec, "create#mantle.account.financial.FinancialAccountAuth", c, "context")) {
            return output(c, AUTH_OUTPUTS);
        }

        // Totals are recalculated after the auth exists, and the result is kept in totalsOut.
        if (!invoke(ec, SERVICES + "calculate#FinancialAccountTotals",
                fields("finAccountId", c.get("finAccountId")), "totalsOut")) return output(c, AUTH_OUTPUTS);
        Map<?, ?> totals = (Map<?, ?>) c.get("totalsOut");
        c.put("postAvailableBalance", totals.get("availableBalance"));
        BigDecimal pre = (BigDecimal) c.get("preAvailableBalance");
        BigDecimal post = (BigDecimal) c.get("postAvailableBalance");
        if (post == null) throw new IllegalArgumentException("Financial account post-authorization balance must not be null");
        // The auth is only accepted when the available balance fell by exactly the amount; for
        // example pre 100, amount 30 and post 70 give differ 30 and success, while post 75 gives
        // differ 25 and an error.
        BigDecimal differ = pre.subtract(post);
        c.put("differAmount", differ);
        if (!JavaValueComparison.equal(differ, c.get("amount"))) {
            // The template is expanded by error against the context, which already holds
            // financialAccount, both balances and differAmount.
            error(ec, "Error in authorization for financial account " + "${ec.resource.expand('FinancialAccountNameTemplate','',financialAccount)}"
                    + ", pre balance ${preAvailableBalance} and post balance ${postAvailableBalance} differ by [${differAmount}] and not by auth amount ${amount}");
            return output(c, AUTH_OUTPUTS);
        }
        c.put("responseCode", "success");
        c.put("responseMessage", "Authorized " + ec.getL10n().format(c.get("amount"), "0.00") + " for account "
                + ec.getResource().expand("FinancialAccountNameTemplate", "", fa));
        return output(c, AUTH_OUTPUTS);
    }

    /**
     * The whole context is passed as update parameters and nothing is returned.
     */
    public static Map<String, Object> expireFinancialAccountAuth(ExecutionContext ec) {
        invoke(ec, "update#mantle.account.financial.FinancialAccountAuth", ec.getContext(), null);
        return Map.of();
    }

    public static Map<String, Object> authorizeFinancialAccountPayment(ExecutionContext ec) {
        return payment(ec, "authorize");
    }

    public static Map<String, Object> captureFinancialAccountPayment(ExecutionContext ec) {
        return payment(ec, "capture");
    }

    public static Map<String, Object> refundFinancialAccountPayment(ExecutionContext ec) {
        return payment(ec, "refund");
    }

    /**
     * The action is compared only with "authorize" and "capture"; any other value follows the
     * refund path.
     */
    private static Map<String, Object> payment(ExecutionContext ec, String action) {
        Map<String, Object> c = ec.getContext();
        EntityValue pmnt = payment(ec);
        Object accountId = pmnt.get("finAccountId");
        c.put("finAccountId", accountId);
        // When the payment has no account of its own, the account is taken from its payment
        // method.
        if (!truth(accountId) && truth(pmnt.get("paymentMethodId"))) {
            Map<?, ?> method = (Map<?, ?>) pmnt.get("method");
            c.put("paymentMethod", method);
            accountId = method.get("finAccountId");
            c.put("finAccountId", accountId);
        }
        if (!truth(accountId)) {
            error(ec, "No Financial Account associated with Payment ${payment.paymentId}");
            return gatewayOutput(c);
        }
        // A caller-supplied amount takes precedence over the payment's amount.
        if (!truth(c.get("amount"))) c.put("amount", pmnt.get("amount"));

        boolean authorize = action.equals("authorize"), capture = action.equals("capture");
        // Authorize calls authorize#FinancialAccount into authOut, capture calls
        // withdraw#FinancialAccount into wdOut, and refund calls deposit#FinancialAccount into
        // dpOut with reason FatrRefund.
        String resultName = authorize ? "authOut" : capture ? "wdOut" : "dpOut";
        Map<String, Object> in = fields("finAccountId", accountId, "amount", c.get("amount"));
        if (authorize || capture) in.put("paymentId", c.get("paymentId"));
        // Capture passes the payment's existing authorization id to the withdrawal.
        if (capture) in.put("finAccountAuthId", pmnt.get("finAccountAuthId"));
        if (!(authorize || capture)) in.put("reasonEnumId", "FatrRefund");
        if (!invoke(ec, SERVICES + (authorize ? "authorize" : capture ? "withdraw" : "deposit") + "#FinancialAccount",
                in, resultName)) return gatewayOutput(c);

        Map<?, ?> out = (Map<?, ?>) c.get(resultName);
        // Authorize returns finAccountAuthId and the others return finAccountTransId; that same id
        // fills both referenceNum and approvalCode.
        String transKey = authorize ? "finAccountAuthId" : "finAccountTransId";
        Map<String, Object> resp = response(ec, pmnt, authorize ? "PgoAuthorize"
                : capture ? "PgoCapture" : "PgoRefund", c.get("amount"));
        resp.put("referenceNum", out.get(transKey));
        resp.put("approvalCode", out.get(transKey));
        // Refunds keep the success flags from response, while authorize and capture derive them
        // from responseCode; for example "nsf" gives resultSuccess N, resultDeclined Y and
        // resultNsf Y.
        if (authorize || capture) {
            resp.put("responseCode", out.get("responseCode"));
            resp.put("reasonCode", null);
            resp.put("reasonMessage", out.get("responseMessage"));
            boolean success = "success".equals(out.get("responseCode"));
            resp.put("resultSuccess", success ? "Y" : "N");
            resp.put("resultDeclined", success ? "N" : "Y");
            resp.put("resultNsf", "nsf".equals(out.get("responseCode")) ? "Y" : "N");
        }
        if (!invoke(ec, "create#mantle.account.method.PaymentGatewayResponse", resp, "context")) {
            return gatewayOutput(c);
        }
        // Only authorize and capture store the returned id on the payment, and only when it is
        // truthy; refunds leave the payment unchanged.
        if ((authorize || capture) && truth(out.get(transKey))) {
            pmnt.set(transKey, out.get(transKey));
            pmnt.update();
        }
        return gatewayOutput(c);
    }

    /**
     * Releasing expires the payment's authorization, records a PgoRelease response for the
     * payment's full amount, then clears finAccountAuthId on the payment.
     */
    public static Map<String, Object> releaseFinancialAccountPayment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue pmnt = payment(ec);
        if (!truth(pmnt.get("finAccountAuthId"))) {
            error(ec, "No authorization associated with Payment ${payment.paymentId}");
            return gatewayOutput(c);
        }
        if (!invoke(ec, SERVICES + "expire#FinancialAccountAuth",
                fields("finAccountAuthId", pmnt.get("finAccountAuthId")), "wdOut")) return gatewayOutput(c);
        if (!invoke(ec, "create#mantle.account.method.PaymentGatewayResponse",
                response(ec, pmnt, "PgoRelease", pmnt.get("amount")), "context")) return gatewayOutput(c);
        pmnt.set("finAccountAuthId", null);
        pmnt.update();
        return gatewayOutput(c);
    }

    /**
     * Storing the payment as "payment" in the context lets message templates such as
     * ${payment.paymentId} resolve.
     */
    private static EntityValue payment(ExecutionContext ec) {
        EntityValue pmnt = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", ec.getContext().get("paymentId")).forUpdate(true).one();
        ec.getContext().put("payment", pmnt);
        return pmnt;
    }

    /**
     * The response defaults to a successful, non-declined result; the payment path overwrites
     * these flags for authorize and capture.
     */
    private static Map<String, Object> response(ExecutionContext ec, EntityValue pmnt,
            String operation, Object amount) {
        Map<String, Object> c = ec.getContext();
        return fields("paymentGatewayConfigId", c.get("paymentGatewayConfigId"),
                "paymentOperationEnumId", operation, "paymentId", c.get("paymentId"),
                "paymentMethodId", pmnt.get("paymentMethodId"), "finAccountId", c.get("finAccountId"),
                "amount", amount, "amountUomId", pmnt.get("amountUomId"),
                "transactionDate", ec.getUser().getNowTimestamp(),
                "resultSuccess", "Y", "resultDeclined", "N", "resultError", "N", "resultNsf", "N");
    }

    /**
     * With outPath "context" the result merges into the context. Any other name stores the result,
     * or merges it into an existing map there. A null outPath discards the result.
     */
    private static boolean invoke(ExecutionContext ec, String path,
            Map<String, Object> in, String outPath) {
        Map<String, Object> out = ec.getService().sync().name(path).parameters(in).call();
        Map<String, Object> c = ec.getContext();
        if ("context".equals(outPath)) {
            if (out != null) c.putAll(out);
        } else if (outPath != null) {
            @SuppressWarnings("unchecked") Map<String, Object> target = (Map<String, Object>) c.get(outPath);
            if (target == null) c.put(outPath, out);
            else if (out != null) target.putAll(out);
        }
        // This is false whenever the message facade holds an error after the call, so an error
        // recorded earlier also stops the caller.
        return !ec.getMessage().hasError();
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * The message is expanded as a template against the context before being added as an error.
     */
    private static void error(ExecutionContext ec, String message) {
        ec.getMessage().addError(ec.getResource().expand(message, ""));
    }

    private static Map<String, Object> gatewayOutput(Map<String, Object> c) {
        return output(c, List.of("paymentGatewayResponseId"));
    }

    private static Map<String, Object> output(Map<String, Object> c, List<String> names) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : names) if (c.get(name) != null) result.put(name, c.get(name));
        return result;
    }

    /**
     * Arguments are alternating String keys and values, so the count must be even.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
