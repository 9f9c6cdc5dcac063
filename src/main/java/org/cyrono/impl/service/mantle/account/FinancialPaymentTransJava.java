/*
 * Creates, at most once, the deposit or withdrawal on a payment's financial account and links it
 * back to the payment. A chain of guards returns early with whatever finAccountTransId is already
 * known: no account, no truthy amount, an existing link, an excluded status, a party mismatch, or
 * an unsuitable payment type. The direction comes from which side of the payment the account's
 * organization is on, and a negative amount reverses it. The new transaction id is then saved on
 * the payment, and an Authorized payment moves to Delivered. Intermediate values are stored in the
 * context so ${} message templates can resolve them.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

/** Creates the financial account transaction for a payment. */
public final class FinancialPaymentTransJava {
    private FinancialPaymentTransJava() {}

    public static Map<String, Object> checkCreatePaymentTrans(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The payment is read with forUpdate set, and it is the value updated with the transaction
        // id at the end.
        EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", c.get("paymentId")).forUpdate(true).one();
        c.put("payment", payment);
        Object accountId = payment.get("finAccountId");
        c.put("finAccountId", accountId);
        if (!truth(accountId)) return output(c);

        BigDecimal amount = (BigDecimal) payment.get("amount");
        c.put("amount", amount);
        if (!truth(amount)) return output(c);
        // A payment that already has a transaction returns that id unchanged, so repeated calls
        // create only one transaction.
        if (truth(payment.get("finAccountTransId"))) {
            c.put("finAccountTransId", payment.get("finAccountTransId"));
            return output(c);
        }
        // Payments in these statuses are skipped with an info message rather than an error.
        if (List.of("PmntProposed", "PmntPromised", "PmntCancelled", "PmntVoid", "PmntDeclined")
                .stream().anyMatch(s -> s.equals(payment.get("statusId")))) {
            message(ec, "Not creating Financial Account transaction for Payment ${paymentId} in status "
                    + "${payment.status?.description}, must be Authorized or Delivered", false);
            return output(c);
        }

        EntityValue fa = ec.getEntity().find("mantle.account.financial.FinancialAccount")
                .condition("finAccountId", accountId).one();
        c.put("financialAccount", fa);
        Object organizationPartyId = fa.get("organizationPartyId"), ownerPartyId = fa.get("ownerPartyId");
        Object fromPartyId = payment.get("fromPartyId"), toPartyId = payment.get("toPartyId");
        c.put("organizationPartyId", organizationPartyId);
        c.put("ownerPartyId", ownerPartyId);
        c.put("fromPartyId", fromPartyId);
        c.put("toPartyId", toPartyId);
        // The organization and the owner must each be the from or to party; both checks run before
        // returning, so every mismatch is reported.
        if (!JavaValueComparison.equal(organizationPartyId, fromPartyId)
                && !JavaValueComparison.equal(organizationPartyId, toPartyId)) {
            message(ec, "Financial Account organization ${organizationPartyId} is not a party to payment ${paymentId}", true);
        }
        if (!JavaValueComparison.equal(ownerPartyId, fromPartyId) && !JavaValueComparison.equal(ownerPartyId, toPartyId)) {
            message(ec, "Financial Account owner ${ownerPartyId} is not a party to payment ${paymentId}", true);
        }
        if (ec.getMessage().hasError()) return output(c);

        boolean deposit;
        // For a PtFinancialAccount payment, the organization being the receiver means deposit. For
        // a PiFinancialAccount instrument, the organization being the payer means deposit.
        if ("PtFinancialAccount".equals(payment.get("paymentTypeEnumId"))) {
            deposit = JavaValueComparison.equal(organizationPartyId, toPartyId);
        } else if ("PiFinancialAccount".equals(payment.get("paymentInstrumentEnumId"))) {
            deposit = JavaValueComparison.equal(organizationPartyId, fromPartyId);
        } else {
            message(ec, "Payment has a Financial Account ID but is not a Financial Account type payment "
                    + "OR some other type of payment with a Financial Account payment instrument, so not creating "
                    + "financial account transaction", false);
            return output(c);
        }

        // A negative amount reverses the direction and is made positive; for example a deposit of
        // -25 becomes a withdrawal of 25.
        if (amount.signum() < 0) {
            deposit = !deposit;
            amount = amount.negate();
            c.put("amount", amount);
        }
        c.put("isDeposit", deposit);
        // A reasonEnumId from the context wins; otherwise deposits use FatrReplenish and
        // withdrawals FatrDisbursement.
        Map<String, Object> in = fields("finAccountId", accountId, "amount", amount,
                "transactionDate", payment.get("effectiveDate"), "paymentId", c.get("paymentId"),
                "reasonEnumId", truth(c.get("reasonEnumId")) ? c.get("reasonEnumId")
                        : deposit ? "FatrReplenish" : "FatrDisbursement");
        Map<String, Object> out = ec.getService().sync().name("mantle.account.FinancialAccountServices."
                + (deposit ? "deposit" : "withdraw") + "#FinancialAccount").parameters(in).call();
        // The result is stored in txOut, or merged into a txOut map already in the context.
        @SuppressWarnings("unchecked") Map<String, Object> txOut = (Map<String, Object>) c.get("txOut");
        if (txOut == null) {
            c.put("txOut", out);
            txOut = out;
        } else if (out != null) txOut.putAll(out);
        if (ec.getMessage().hasError()) return output(c);

        c.put("finAccountTransId", txOut.get("finAccountTransId"));
        // The transaction id is saved on the locked payment before the separate status update
        // service runs.
        payment.set("finAccountTransId", c.get("finAccountTransId"));
        payment.update();
        // The check uses the status read at the start, so only a payment that was Authorized moves
        // to Delivered.
        if ("PmntAuthorized".equals(payment.get("statusId"))) {
            ec.getService().sync().name("update#mantle.account.payment.Payment")
                    .parameters(fields("paymentId", c.get("paymentId"), "statusId", "PmntDelivered")).call();
        }
        return output(c);
    }

    /**
     * Info messages only inform, while error messages make the hasError checks return early.
     */
    private static void message(ExecutionContext ec, String message, boolean error) {
        message = ec.getResource().expand(message, "");
        if (error) ec.getMessage().addError(message);
        else ec.getMessage().addMessage(message, "info");
    }

    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (c.get("finAccountTransId") != null) result.put("finAccountTransId", c.get("finAccountTransId"));
        return result;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * Arguments are alternating String keys and values, so the count must be even.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
