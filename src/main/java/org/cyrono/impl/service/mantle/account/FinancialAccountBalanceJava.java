/*
 * Maintains financial account balances. calculateFinancialAccountTotals recomputes the actual,
 * authorized and available balances from the account's transactions and unexpired authorizations,
 * and stores them on the account row selected for update. depositFinancialAccount and
 * withdrawFinancialAccount share transact. It validates the amount, computes pre and post
 * balances, creates a FinancialAccountTrans through a service, then calls
 * calculate#FinancialAccountTotals and checks that the recomputed balance moved by exactly the
 * signed amount. All steps read and write the shared service context map: invoke merges service
 * results back into it and reports failure through the message error state, and outputs copy only
 * non-null context keys.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

/** Financial account balance and transaction services. */
public final class FinancialAccountBalanceJava {
    /**
     * Scale-1 zero used as the starting sum and default limit; BigDecimal.add keeps the larger
     * scale, so sums of scale-2 amounts stay at scale 2.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final String SERVICES = "mantle.account.FinancialAccountServices.";
    private FinancialAccountBalanceJava() {}

    public static Map<String, Object> calculateFinancialAccountTotals(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // When only a transaction or authorization id is given, the account id is read from that
        // record; a missing record leaves finAccountId null and leads to the error below.
        if (!truth(c.get("finAccountId")) && truth(c.get("finAccountTransId"))) {
            EntityValue transaction = ec.getEntity().find("mantle.account.financial.FinancialAccountTrans")
                .condition("finAccountTransId", c.get("finAccountTransId")).one();
            c.put("fat", transaction);
            c.put("finAccountId", transaction == null ? null : transaction.get("finAccountId"));
        }
        if (!truth(c.get("finAccountId")) && truth(c.get("finAccountAuthId"))) {
            EntityValue authorization = ec.getEntity().find("mantle.account.financial.FinancialAccountAuth")
                .condition("finAccountAuthId", c.get("finAccountAuthId")).one();
            c.put("faa", authorization);
            c.put("finAccountId", authorization == null ? null : authorization.get("finAccountId"));
        }
        if (!truth(c.get("finAccountId"))) {
            error(ec, "Cannot calculate Financial Account totals, no finAccountId passed");
            return totalsOutput(c);
        }

        // forUpdate selects the account row for update while its balances are recomputed and
        // written back.
        EntityValue account = ec.getEntity().find("mantle.account.financial.FinancialAccount")
            .condition("finAccountId", c.get("finAccountId")).forUpdate(true).one();
        c.put("financialAccount", account);
        c.put("currencyUomId", account.get("currencyUomId"));
        BigDecimal actual = ZERO;
        c.put("actualBalance", actual);
        EntityList transactions = ec.getEntity().find("mantle.account.financial.FinancialAccountTrans")
            .condition("finAccountId", c.get("finAccountId")).selectField("amount").list();
        c.put("fatList", transactions);
        // Each amount adds to a running total kept in the context; a null amount throws rather
        // than counting as zero.
        for (EntityValue transaction : transactions) {
            c.put("fat", transaction);
            actual = actual.add(requiredAmount(transaction.get("amount")));
            c.put("actualBalance", actual);
        }
        BigDecimal authorized = ZERO;
        c.put("authBalance", authorized);
        EntityConditionFactory cf = ec.getEntity().getConditionFactory();
        // An authorization counts while its expireDate is in the future or unset.
        EntityCondition active = cf.makeCondition(
            cf.makeCondition("expireDate", EntityCondition.GREATER_THAN, ec.getUser().getNowTimestamp()),
            EntityCondition.OR,
            cf.makeCondition("expireDate", EntityCondition.EQUALS, null));
        EntityList authorizations = ec.getEntity().find("mantle.account.financial.FinancialAccountAuth")
            .condition("finAccountId", c.get("finAccountId")).condition(active)
            .selectField("amount").list();
        c.put("faaList", authorizations);
        for (EntityValue authorization : authorizations) {
            c.put("faa", authorization);
            authorized = authorized.add(requiredAmount(authorization.get("amount")));
            c.put("authBalance", authorized);
        }
        // available = actual − authorized + negativeBalanceLimit, e.g. actual 100.00, authorized
        // 30.00 and limit 50 give 120.00.
        BigDecimal available = actual.subtract(authorized).add(decimal(
            truth(account.get("negativeBalanceLimit")) ? account.get("negativeBalanceLimit") : ZERO));
        c.put("availableBalance", available);
        account.set("actualBalance", actual);
        account.set("availableBalance", available);
        account.update();
        return totalsOutput(c);
    }

    public static Map<String, Object> depositFinancialAccount(ExecutionContext ec) {
        return transact(ec, false);
    }

    public static Map<String, Object> withdrawFinancialAccount(ExecutionContext ec) {
        return transact(ec, true);
    }

    private static Map<String, Object> transact(ExecutionContext ec, boolean withdraw) {
        Map<String, Object> c = ec.getContext();
        BigDecimal amount = (BigDecimal) c.get("amount");
        // Negative amounts are rejected with an error; zero passes.
        if (JavaValueComparison.lessThan(amount, ZERO)) {
            error(ec, withdraw
                ? "Cannot withdraw negative amount ${amount}, do a deposit instead"
                : "Cannot deposit negative amount ${amount}, do a withdraw instead");
            return transactionOutput(c, withdraw);
        }
        // Rounds to cents, e.g. 10.005 becomes 10.01, before any balance comparison or record
        // creation.
        amount = amount.setScale(2, RoundingMode.HALF_UP);
        c.put("amount", amount);
        c.put("performedByUserId", ec.getUser().getUserId());

        EntityValue account = ec.getEntity().find("mantle.account.financial.FinancialAccount")
            .condition("finAccountId", c.get("finAccountId")).forUpdate(true).one();
        c.put("financialAccount", account);
        // A missing balance defaults to zero (Integer 0 for deposits); decimal converts either
        // form.
        Object previous = truth(account.get("actualBalance")) ? account.get("actualBalance")
            : (withdraw ? ZERO : 0);
        c.put("preBalance", previous);
        BigDecimal preBalance = decimal(previous);
        if (withdraw) {
            // The withdrawal ceiling is balance plus negative balance limit, e.g. balance 20.00
            // and limit 50 allow up to 70.00; a larger amount returns responseCode nsf before any
            // transaction is created.
            BigDecimal credit = preBalance.add(decimal(truth(account.get("negativeBalanceLimit"))
                ? account.get("negativeBalanceLimit") : 0));
            c.put("balancePlusCredit", credit);
            if (credit.compareTo(amount) < 0) {
                c.put("responseCode", "nsf");
                c.put("responseMessage", "Insufficient funds: "
                    + ec.getL10n().format(credit, "0.00") + " can be withdrawn, withdraw amount "
                    + ec.getL10n().format(amount, "0.00"));
                return transactionOutput(c, true);
            }
        }
        // Parties default by direction: a withdrawal moves from owner to organization, a deposit
        // from organization to owner.
        if (!truth(c.get("fromPartyId"))) {
            c.put("fromPartyId", account.get(withdraw ? "ownerPartyId" : "organizationPartyId"));
        }
        if (!truth(c.get("toPartyId"))) {
            c.put("toPartyId", account.get(withdraw ? "organizationPartyId" : "ownerPartyId"));
        }
        // Withdrawals are stored as negative amounts, so postBalance is preBalance plus the signed
        // amount, e.g. 70.00 + (−25.00) = 45.00.
        if (withdraw) {
            amount = amount.negate();
            c.put("amount", amount);
        }
        c.put("postBalance", preBalance.add(amount));
        c.put("finAccountTransTypeEnumId", withdraw ? "FattWithdraw" : "FattDeposit");

        // Merging the service result into the context is how finAccountTransId reaches the output.
        if (!invoke(ec, "create#mantle.account.financial.FinancialAccountTrans", c, "context")) {
            return transactionOutput(c, withdraw);
        }
        if (withdraw) {
            // Withdrawals also write the expected balance directly and expire the named
            // authorization, if any.
            if (!invoke(ec, "update#mantle.account.financial.FinancialAccount",
                    fields("finAccountId", c.get("finAccountId"), "actualBalance", c.get("postBalance")), null)) {
                return transactionOutput(c, true);
            }
            if (truth(c.get("finAccountAuthId")) && !invoke(ec,
                    "update#mantle.account.financial.FinancialAccountAuth",
                    fields("finAccountAuthId", c.get("finAccountAuthId"), "expireDate", ec.getUser().getNowTimestamp()), null)) {
                return transactionOutput(c, true);
            }
        }
        // Results go under totalsOut; if a map is already there, the new values are merged into
        // it.
        if (!invoke(ec, SERVICES + "calculate#FinancialAccountTotals",
                fields("finAccountId", c.get("finAccountId")), "totalsOut")) {
            return transactionOutput(c, withdraw);
        }
        Map<?, ?> totals = (Map<?, ?>) c.get("totalsOut");
        BigDecimal after = (BigDecimal) totals.get("actualBalance");
        c.put("postBalance", after);
        BigDecimal difference = after.subtract(decimal(c.get("preBalance")));
        c.put("differAmount", difference);
        // The recomputed balance must differ from preBalance by exactly the signed amount, e.g.
        // pre 70.00, amount −25.00, recomputed 45.00; any other difference adds an error.
        if (!JavaValueComparison.equal(difference, c.get("amount"))) {
            error(ec, withdraw
                ? "Error withdrawing from financial account ${ec.resource.expand('FinancialAccountNameTemplate','',financialAccount)}, pre balance ${preBalance} and post balance ${postBalance} differ by ${differAmount} and not by transaction amount ${amount}"
                : "Error adjusting financial account ${ec.resource.expand('FinancialAccountNameTemplate','',financialAccount)}, pre balance ${preBalance} and post balance ${postBalance} differ by ${differAmount} and not by transaction amount ${amount}");
            return transactionOutput(c, withdraw);
        }
        if (withdraw) {
            c.put("responseCode", "success");
            c.put("responseMessage", "Withdrew " + ec.getL10n().format(c.get("amount"), "0.00")
                + " from account " + ec.getResource().expand("FinancialAccountNameTemplate", "", account));
        }
        return transactionOutput(c, withdraw);
    }

    /**
     * outName "context" merges results into the context, another name merges into or creates the
     * map under that key, and null discards them. Success means no error is present in the message
     * state, including errors raised before this call.
     */
    private static boolean invoke(ExecutionContext ec, String name, Map<String, Object> input, String outName) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(input).call();
        Map<String, Object> c = ec.getContext();
        if ("context".equals(outName)) {
            if (result != null) c.putAll(result);
        } else if (outName != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> current = (Map<String, Object>) c.get(outName);
            if (current == null) c.put(outName, result); else if (result != null) current.putAll(result);
        }
        return !ec.getMessage().hasError();
    }

    private static BigDecimal requiredAmount(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Financial account transaction or authorization amount must not be null");
        }
        return (BigDecimal) value;
    }

    private static BigDecimal decimal(Object value) {
        // Other types are parsed from their string form, e.g. Integer 0 becomes 0; a null value
        // throws NullPointerException.
        return value instanceof BigDecimal bd ? bd : new BigDecimal(value.toString());
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static void error(ExecutionContext ec, String text) {
        // Messages carry ${...} placeholders such as ${amount} that this expansion fills in before
        // the error is added.
        ec.getMessage().addError(ec.getResource().expand(text, ""));
    }
    private static Map<String, Object> totalsOutput(Map<String, Object> c) {
        return output(c, List.of("currencyUomId", "actualBalance", "authBalance", "availableBalance"));
    }
    private static Map<String, Object> transactionOutput(Map<String, Object> c, boolean withdraw) {
        return output(c, withdraw ? List.of("amount", "preBalance", "postBalance", "finAccountTransId",
            "responseCode", "responseMessage") : List.of("amount", "preBalance", "postBalance", "finAccountTransId"));
    }
    private static Map<String, Object> output(Map<String, Object> c, List<String> keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Null values are left out, so early returns omit keys never set, e.g. finAccountTransId
        // after an nsf result.
        for (String key : keys) if (c.get(key) != null) out.put(key, c.get(key));
        return out;
    }
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Arguments must alternate key then value, with an even count.
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }
}
