/*
 * Posts a financial account transaction to the ledger. It reads the transaction for update and
 * resolves its financial account and the owning organization's accounting preference. It then
 * finds two GL accounts, one from the account type and one from the transaction reason, and
 * creates an accounting transaction with a balanced debit and credit pair. Finally it either posts
 * that transaction or, when a GL account is missing, moves it to the preference's error journal.
 * All steps share state through the execution context map, and each service call goes through
 * invoke, which merges results into that map. The first failed step returns early, and every exit
 * returns only the non-null named outputs.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class FinancialAccountPostingJava {
    private FinancialAccountPostingJava() {}

    /**
     * Service-name prefixes; each call appends the verb and noun, e.g. LEDGER +
     * "create#AcctgTrans".
     */
    private static final String LEDGER = "mantle.ledger.LedgerServices.";
    private static final String OTHER = "mantle.ledger.OtherAutoPostServices.";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> postFinancialAccountTrans(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        // The row is read with forUpdate because the method writes acctgTransResultEnumId back to
        // this same record at the end.
        EntityValue trans = ec.getEntity().find("mantle.account.financial.FinancialAccountTrans")
                .condition("finAccountTransId", ctx.get("finAccountTransId")).forUpdate(true).one();
        ctx.put("financialAccountTrans", trans);
        // A missing transaction leaves acct null, so the next check reports the error with an
        // empty ID in the message text.
        EntityValue acct = trans == null ? null : trans.findRelatedOne("mantle.account.financial.FinancialAccount", null, null);
        ctx.put("financialAccount", acct);

        if (!truth(acct)) {
            ec.getMessage().addError(ec.getResource().expand("Not posting, could not find Financial Account with ID [${financialAccountTrans.finAccountId}] for financial account transaction with ID [${finAccountTransId}]", ""));
            return output(ctx, List.of("acctgTransId"));
        }
        // A missing organization is logged rather than raised as an error, and the transaction is
        // marked AtrNoAcctgPreference, so the caller sees no failure and no acctgTransId.
        if (!truth(acct.get("organizationPartyId"))) {
            ec.getLogger().log(600, "Not posting, Financial Account " + ec.getResource().expand("FinancialAccountNameTemplate", "", acct)
                    + " has no organization Party; for financial account transaction with ID [" + ctx.get("finAccountTransId") + "]", null);
            trans.set("acctgTransResultEnumId", "AtrNoAcctgPreference");
            trans.update();
            return output(ctx, List.of("acctgTransId"));
        }
        // Merged straight into the context; the error-journal step at the end reads
        // partyAcctgPreference from there.
        if (!invoke(ec, LEDGER + "find#PartyAcctgPreference", fields("organizationPartyId", acct.get("organizationPartyId")), "context"))
            return output(ctx, List.of("acctgTransId"));
        if (!truth(trans.get("reasonEnumId"))) {
            // Pairs are key, value: FattDeposit to FatrReplenish, FattWithdraw to
            // FatrDisbursement, FattAdjustment to FatrErrorAdjust; any other type yields a null
            // reason. The value is set in memory and is written only by the final update.
            Map<String, Object> reason = fields("FattDeposit", "FatrReplenish", "FattWithdraw", "FatrDisbursement", "FattAdjustment", "FatrErrorAdjust");
            ctx.put("defaultReasonByType", reason);
            trans.set("reasonEnumId", reason.get(trans.get("finAccountTransTypeEnumId")));
        }

        // Types outside these three map to null, and that null is passed on as the accounting
        // transaction type.
        Map<String, Object> transTypeMap = fields("FattDeposit", "AttFinancialDeposit", "FattWithdraw", "AttFinancialWithdrawal",
                "FattAdjustment", "AttFinancialAdjustment");
        ctx.put("transTypeMap", transTypeMap);
        Object transType = transTypeMap.get(trans.get("finAccountTransTypeEnumId"));
        ctx.put("acctgTransTypeEnumId", transType);
        ctx.put("useErrorJournal", false);

        // Results land under "accountOut"; if that entry already holds a map, invoke merges into
        // it instead of replacing it.
        if (!invoke(ec, OTHER + "get#FinancialAccountGlAccount", fields("acctgTransTypeEnumId", transType,
                "organizationPartyId", acct.get("organizationPartyId"), "finAccountTypeId", acct.get("finAccountTypeId")), "accountOut"))
            return output(ctx, List.of("acctgTransId"));
        Map<String, Object> accountOut = (Map<String, Object>) ctx.get("accountOut");
        // A missing GL account does not stop posting; it only routes the finished transaction to
        // the error journal.
        if (!truth(accountOut.get("glAccountId"))) ctx.put("useErrorJournal", true);

        if (!invoke(ec, OTHER + "get#FinancialAccountTransGlAccount", fields("acctgTransTypeEnumId", transType,
                "organizationPartyId", acct.get("organizationPartyId"), "reasonEnumId", trans.get("reasonEnumId"),
                "finAccountTransTypeEnumId", trans.get("finAccountTransTypeEnumId")), "transOut"))
            return output(ctx, List.of("acctgTransId"));
        Map<String, Object> transOut = (Map<String, Object>) ctx.get("transOut");
        if (!truth(transOut.get("glAccountId"))) ctx.put("useErrorJournal", true);

        // Merged into the context, which is where the acctgTransId used by the following lookup
        // comes from.
        if (!invoke(ec, LEDGER + "create#AcctgTrans", fields("acctgTransTypeEnumId", transType,
                "organizationPartyId", acct.get("organizationPartyId"), "otherPartyId", acct.get("ownerPartyId"),
                "amountUomId", acct.get("currencyUomId"), "transactionDate", trans.get("transactionDate")), "context"))
            return output(ctx, List.of("acctgTransId"));
        EntityValue acctgTrans = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition("acctgTransId", ctx.get("acctgTransId")).one();
        ctx.put("acctgTrans", acctgTrans);

        // Both entries carry the absolute amount and only the flags swap. With -25.00 the reason
        // GL account is credited 25.00 and the account-type GL account is debited 25.00; a deposit
        // of 25.00 reverses the flags.
        boolean isWithdraw = JavaValueComparison.lessThan(trans.get("amount"), 0);
        ctx.put("isWithdraw", isWithdraw);
        // The cast assumes the amount is stored as a BigDecimal; a null amount would fail at the
        // negate or comparison step.
        BigDecimal amount = (BigDecimal) trans.get("amount");
        if (isWithdraw) amount = amount.negate();
        ctx.put("amount", amount);
        Map<String, Object> transMap = fields("acctgTransId", acctgTrans.get("acctgTransId"), "acctgTrans", acctgTrans,
                "glAccountTypeEnumId", transOut.get("glAccountTypeEnumId"), "glAccountId", transOut.get("glAccountId"), "amount", amount);
        ctx.put("transMap", transMap);
        Map<String, Object> accountMap = fields("acctgTransId", acctgTrans.get("acctgTransId"), "acctgTrans", acctgTrans,
                "glAccountTypeEnumId", accountOut.get("glAccountTypeEnumId"), "glAccountId", accountOut.get("glAccountId"), "amount", amount);
        ctx.put("accountMap", accountMap);

        // Copies are made so the maps stored in the context are not changed by adding
        // debitCreditFlag.
        Map<String, Object> entry = new LinkedHashMap<>(transMap);
        entry.put("debitCreditFlag", isWithdraw ? "C" : "D");
        if (!invoke(ec, LEDGER + "create#AcctgTransEntry", entry, null)) return output(ctx, List.of("acctgTransId"));
        entry = new LinkedHashMap<>(accountMap);
        entry.put("debitCreditFlag", isWithdraw ? "D" : "C");
        if (!invoke(ec, LEDGER + "create#AcctgTransEntry", entry, null)) return output(ctx, List.of("acctgTransId"));

        // In error-journal mode the transaction is never posted. Without an errorGlJournalId on
        // the preference it is left unposted and unchanged, yet the financial transaction is still
        // marked AtrSuccess below.
        if (truth(ctx.get("useErrorJournal"))) {
            Map<?, ?> pref = (Map<?, ?>) ctx.get("partyAcctgPreference");
            if (pref != null && truth(pref.get("errorGlJournalId")) && !invoke(ec, "update#mantle.ledger.transaction.AcctgTrans",
                    fields("acctgTransId", acctgTrans.get("acctgTransId"), "glJournalId", pref.get("errorGlJournalId")), null))
                return output(ctx, List.of("acctgTransId"));
        } else if (!invoke(ec, LEDGER + "post#AcctgTrans", fields("acctgTransId", acctgTrans.get("acctgTransId")), null)) {
            return output(ctx, List.of("acctgTransId"));
        }
        trans.set("acctgTransResultEnumId", "AtrSuccess");
        trans.update();
        return output(ctx, List.of("acctgTransId"));
    }

    /**
     * Both entry points share findAccount; the flag picks the reason-based or the type-based
     * mapping entity.
     */
    public static Map<String, Object> getFinancialAccountGlAccount(ExecutionContext ec) { return findAccount(ec, false); }
    public static Map<String, Object> getFinancialAccountTransGlAccount(ExecutionContext ec) { return findAccount(ec, true); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findAccount(ExecutionContext ec, boolean transLevel) {
        Map<String, Object> ctx = ec.getContext();
        List<String> outs = List.of("glAccountId", "glAccountTypeEnumId");
        if (!invoke(ec, LEDGER + "expand#ParentOrganizationList", fields("organizationPartyId", ctx.get("organizationPartyId")), "context"))
            return output(ctx, outs);
        EntityList list = ec.getEntity().find("mantle.ledger.config." + (transLevel ? "FinancialAccountReasonGlAccount" : "FinancialAccountTypeGlAccount"))
                .condition("organizationPartyId", EntityCondition.IN, ctx.get("orgPartyIdList"))
                .condition(transLevel ? "reasonEnumId" : "finAccountTypeId", ctx.get(transLevel ? "reasonEnumId" : "finAccountTypeId"))
                .useCache(true).list();
        ctx.put(transLevel ? "accountReasonGlAccountList" : "accountTypeGlAccountList", list);
        // With several matches across the organization tree, only the first row is used.
        EntityValue first = list == null ? null : list.getFirst();
        ctx.put("glAccountId", first == null ? null : first.get("glAccountId"));
        // glAccountTypeEnumId is set only when an account was found; otherwise the context is left
        // as it was.
        if (truth(ctx.get("glAccountId"))) {
            EntityValue acct = ec.getEntity().find("mantle.ledger.account.GlAccount").condition("glAccountId", ctx.get("glAccountId")).useCache(true).one();
            ctx.put("glAccount", acct);
            ctx.put("glAccountTypeEnumId", acct == null ? null : acct.get("glAccountTypeEnumId"));
        }
        return output(ctx, outs);
    }

    // Calls a service; "context" merges the result into the context, another name merges it into that context entry
    @SuppressWarnings("unchecked")
    private static boolean invoke(ExecutionContext ec, String name, Map<String, Object> input, String outAs) {
        // Success means ec.getMessage() holds no error after the call, so an error raised by any
        // earlier step also makes this return false.
        Map<String, Object> out = ec.getService().sync().name(name).parameters(input).call();
        Map<String, Object> ctx = ec.getContext();
        if ("context".equals(outAs)) {
            if (out != null) ctx.putAll(out);
        } else if (outAs != null) {
            Map<String, Object> existing = (Map<String, Object>) ctx.get(outAs);
            // When no entry exists, the returned map itself is stored, so later calls with the
            // same outAs merge into it.
            if (existing == null) ctx.put(outAs, out);
            else if (out != null) existing.putAll(out);
        }
        return !ec.getMessage().hasError();
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Null values are left out, so callers see a missing key rather than a null value.
     */
    private static Map<String, Object> output(Map<String, Object> ctx, List<String> names) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String name : names) if (ctx.get(name) != null) out.put(name, ctx.get(name));
        return out;
    }
    /**
     * Reads the arguments as alternating key and value, keeping insertion order: fields("a", 1,
     * "b", 2) gives {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
        return out;
    }
}
