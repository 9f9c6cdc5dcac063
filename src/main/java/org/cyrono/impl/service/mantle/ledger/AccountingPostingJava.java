/*
 * Totals the debit and credit entries of one accounting transaction, and posts or un-posts that
 * transaction after checking it. postAcctgTrans collects problems in an issues flag rather than
 * stopping at the first one: a scheduled date still ahead, unequal totals, accounts that disallow
 * posting, missing or closed fiscal periods, and entries without an account or amount. With issues
 * it moves the transaction to the organization's error journal, or in verifyOnly mode only
 * reports. unpostAcctgTrans turns the same period problems into errors. Both set isPosted on the
 * row read with forUpdate, and both update the GL summaries when the preference asks for real-time
 * summaries. Message text is localized and its placeholders are filled by localized.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AccountingPostingJava {
    /**
     * Prefix joined to each ledger service name called from this class.
     */
    private static final String LEDGER = "mantle.ledger.LedgerServices.";

    private AccountingPostingJava() {
    }

    /**
     * An amount for which truth is false is counted as 0.0, and any flag other than "D", including
     * null, is counted as a credit. For example, entries D 100, C 60 and one with no flag for 40
     * give debitTotal 100, creditTotal 100 and a difference of 0.
     */
    public static Map<String, Object> calculateAcctgTransTrialBalance(ExecutionContext ec) {
        BigDecimal debit = new BigDecimal("0.0");
        BigDecimal credit = new BigDecimal("0.0");
        for (EntityValue entry : entries(ec)) {
            BigDecimal amount = truth(entry.get("amount")) ? (BigDecimal) entry.get("amount") : new BigDecimal("0.0");
            if ("D".equals(entry.get("debitCreditFlag"))) {
                debit = debit.add(amount);
            } else {
                credit = credit.add(amount);
            }
        }
        // Both totals start at 0.0 and are never null, so Map.of, which rejects null values,
        // always accepts them.
        return Map.of("debitTotal", debit, "creditTotal", credit, "debitCreditDifference", debit.subtract(credit));
    }

    public static Map<String, Object> postAcctgTrans(ExecutionContext ec) {
        EntityValue tx = transaction(ec);
        EntityList entries = entries(ec);
        Object id = ec.getContext().get("acctgTransId");
        // An already posted transaction only gets an info message, so the caller does not see an
        // error.
        if ("Y".equals(tx.get("isPosted"))) {
            message(ec, "Transaction ${acctgTransId} already posted, not posting", "info");
            return Map.of();
        }

        boolean issues = false;
        Timestamp scheduled = (Timestamp) tx.get("scheduledPostingDate");
        // A future scheduled date marks an issue but does not stop the remaining checks.
        if (scheduled != null && ec.getUser().getNowTimestamp().before(scheduled)) {
            message(ec, "Not posting transaction ${acctgTransId}, before scheduled posting date.", "danger");
            issues = true;
        }
        Map<String, Object> balance = call(ec, LEDGER + "calculate#AcctgTransTrialBalance",
                map("acctgTransId", id));
        // An error from the trial balance service, or one already present, ends the call before
        // anything is written.
        if (ec.getMessage().hasError()) return Map.of();
        // sameNumber compares by numeric value, so totals of 100.0 and 100.00 count as equal.
        if (!sameNumber(balance.get("debitTotal"), balance.get("creditTotal"))) {
            message(ec, "Not posting transaction ${acctgTransId}, credit total ${creditTotal} and debit total ${debitTotal} not equal.", "danger", "creditTotal", balance.get("creditTotal"), "debitTotal", balance.get("debitTotal"));
            issues = true;
        }
        // The TreeSet removes duplicate account ids and allows a null id, so each account is
        // looked up once, in sorted order.
        Set<String> ids = new TreeSet<>(Comparator.nullsFirst(Comparator.naturalOrder()));
        for (EntityValue entry : entries) ids.add((String) entry.get("glAccountId"));
        for (String accountId : ids) {
            EntityValue account = ec.getEntity().find("mantle.ledger.account.GlAccount")
                    .condition("glAccountId", accountId).useCache(true).one();
            // An account id with no GlAccount row is not treated as an issue at this point.
            if (account != null && "Y".equals(account.get("disallowPosting"))) {
                message(ec, "GL Account ${glAccount.glAccountId} does not allow posting", "danger",
                        "glAccount.glAccountId", account.get("glAccountId"));
                ec.getLogger().info("In AcctgTrans " + id + " GL Account " + account.get("glAccountId") + " does not allow posting");
                issues = true;
            }
        }
        Map<String, Object> preferenceResult = preference(ec, tx);
        if (ec.getMessage().hasError()) return Map.of();
        Map<?, ?> preference = (Map<?, ?>) preferenceResult.get("partyAcctgPreference");
        // The real-time summary flag is read here but is used only after the row has been marked
        // posted.
        boolean realtime = preference != null && "Y".equals(preference.get("realTimeGlSummary"));

        // The transaction is not posted here. Unless verifyOnly is set, it goes to the
        // organization's error journal if one is set; otherwise an error is returned.
        if (issues && !truth(ec.getContext().get("verifyOnly"))) {
            if (preference != null && truth(preference.get("errorGlJournalId"))) errorJournal(ec, id, preference.get("errorGlJournalId"));
            else ec.getMessage().addError(localized(ec, "No error journal, returning error instead"));
            // This return comes before the period and entry checks, so those checks are not
            // reported when an earlier issue was found.
            return Map.of();
        }
        // The fiscal periods are looked up for the transaction's organization at its
        // transactionDate.
        Map<String, Object> periodResult = periods(ec, tx);
        if (ec.getMessage().hasError()) return Map.of();
        List<? extends Map<String, Object>> periods = periodList(periodResult);
        // A null or empty period list is an issue, reported at info level.
        if (!truth(periods)) { ec.getMessage().addMessage(noPeriods(ec, tx, "posting"), "info"); issues = true; }
        // Closed periods are ignored for closing transaction types. A closed period passes only
        // when forcePost is set and the user holds GL_POST_CLOSED, and break stops at the first
        // period that fails, so only one such message appears.
        if (periods != null) for (Map<String, Object> period : periods) if (closedFor(tx, period)) {
            if (!truth(ec.getContext().get("forcePost"))) { ec.getMessage().addMessage(closed(ec, id, period, "posting"), "danger"); issues = true; break; }
            if (!ec.getUser().hasPermission("GL_POST_CLOSED")) {
                ec.getMessage().addMessage(closed(ec, id, period, "posting"), "danger");
                message(ec, "Ignoring force post because user does not have permission.", "danger"); issues = true; break;
            }
        }
        for (EntityValue entry : entries) {
            // Entries are checked after the account lookup; an entry with no glAccountId or a null
            // amount adds a warning and marks an issue.
            if (!truth(entry.get("glAccountId"))) { message(ec, "Accounting transaction entry ${acctgTransId}:${acctgTransEntry.acctgTransEntrySeqId} has no glAccountId.", "warning", "acctgTransEntry.acctgTransEntrySeqId", entry.get("acctgTransEntrySeqId")); issues = true; }
            if (entry.get("amount") == null) { message(ec, "Accounting transaction entry ${acctgTransId}:${acctgTransEntry.acctgTransEntrySeqId} has no amount.", "warning", "acctgTransEntry.acctgTransEntrySeqId", entry.get("acctgTransEntrySeqId")); issues = true; }
        }
        // In verifyOnly mode the transaction is never written; the result is reported as a success
        // or danger message.
        if (truth(ec.getContext().get("verifyOnly"))) {
            if (!issues && !ec.getMessage().hasError()) message(ec, "Accounting transaction ${acctgTransId} is verified for posting.", "success");
            else message(ec, "Accounting transaction ${acctgTransId} has issues and may not be posted.", "danger");
            return Map.of();
        }
        // Issues found after the first error-journal check (periods, entries) or errors added
        // since then land here. The preference is fetched again before the transaction is sent to
        // the error journal; without a journal, nothing further happens.
        if (issues || ec.getMessage().hasError()) {
            preferenceResult = preference(ec, tx);
            if (ec.getMessage().hasError()) return Map.of();
            preference = (Map<?, ?>) preferenceResult.get("partyAcctgPreference");
            if (preference != null && truth(preference.get("errorGlJournalId"))) errorJournal(ec, id, preference.get("errorGlJournalId"));
            return Map.of();
        }
        if (!ec.getMessage().getErrors().isEmpty()) return Map.of();
        // The posted flag and date are written to the row locked by transaction.
        tx.put("isPosted", "Y");
        tx.put("postedDate", ec.getUser().getNowTimestamp());
        tx.update();
        // The summaries are updated after the row is stored, using the same period list that
        // passed the checks.
        if (realtime) call(ec, LEDGER + "update#GlAccountOrgSummariesForTx",
                map("acctgTransId", id, "timePeriodList", periods, "isUnpost", false));
        return Map.of();
    }

    /**
     * Unlike posting, every problem here is added as an error, and there is no error journal or
     * verify mode.
     */
    public static Map<String, Object> unpostAcctgTrans(ExecutionContext ec) {
        EntityValue tx = transaction(ec);
        Object id = ec.getContext().get("acctgTransId");
        if (!"Y".equals(tx.get("isPosted"))) {
            message(ec, "Transaction ${acctgTransId} not posted, not un-posting", "info");
            return Map.of();
        }
        Map<String, Object> preferenceResult = preference(ec, tx);
        if (ec.getMessage().hasError()) return Map.of();
        Map<?, ?> preference = (Map<?, ?>) preferenceResult.get("partyAcctgPreference");
        boolean realtime = preference != null && "Y".equals(preference.get("realTimeGlSummary"));
        Map<String, Object> periodResult = periods(ec, tx);
        if (ec.getMessage().hasError()) return Map.of();
        List<? extends Map<String, Object>> periods = periodList(periodResult);
        if (!truth(periods)) ec.getMessage().addError(noPeriods(ec, tx, "un-posting"));
        // A closed period blocks un-posting outright; forcePost has no effect here.
        if (periods != null) for (Map<String, Object> period : periods) if (closedFor(tx, period))
            ec.getMessage().addError(closed(ec, id, period, "un-posting"));
        // Summaries are reversed before the row changes, so a failure in the summary service
        // leaves the transaction posted.
        if (realtime) {
            call(ec, LEDGER + "update#GlAccountOrgSummariesForTx",
                    map("acctgTransId", id, "timePeriodList", periods, "isUnpost", true));
            if (ec.getMessage().hasError()) return Map.of();
        }
        if (!ec.getMessage().getErrors().isEmpty()) return Map.of();
        tx.put("isPosted", "N");
        // postedDate is cleared together with the flag.
        tx.put("postedDate", null);
        tx.update();
        return Map.of();
    }

    /**
     * Uses the whole context map as the find condition and reads the row for update, so later
     * changes go to a locked row.
     */
    private static EntityValue transaction(ExecutionContext ec) {
        return ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition(ec.getContext()).forUpdate(true).one();
    }

    /**
     * Entries are returned in acctgTransEntrySeqId order.
     */
    private static EntityList entries(ExecutionContext ec) {
        return ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                .condition("acctgTransId", ec.getContext().get("acctgTransId"))
                .orderBy("acctgTransEntrySeqId").list();
    }

    private static Map<String, Object> preference(ExecutionContext ec, EntityValue tx) {
        return call(ec, LEDGER + "find#PartyAcctgPreference", map("organizationPartyId", tx.get("organizationPartyId")));
    }

    private static Map<String, Object> periods(ExecutionContext ec, EntityValue tx) {
        return call(ec, LEDGER + "get#OrganizationFiscalTimePeriods", map("organizationPartyId",
                tx.get("organizationPartyId"), "filterDate", tx.get("transactionDate")));
    }

    /**
     * Runs a service synchronously and returns its output map; errors are found through
     * ec.getMessage() rather than the return value.
     */
    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> input) {
        return ec.getService().sync().name(name).parameters(input).call();
    }

    /**
     * Assigns the transaction to the given journal; the warning is added only when the update
     * raised no error.
     */
    private static void errorJournal(ExecutionContext ec, Object id, Object journal) {
        ec.getService().sync().name("update#mantle.ledger.transaction.AcctgTrans")
                .parameters(map("acctgTransId", id, "glJournalId", journal)).call();
        if (!ec.getMessage().hasError()) message(ec, "Accounting transaction ${acctgTransId} has been saved in Error Journal ${partyAcctgPreference.errorGlJournalId}.", "warning", "partyAcctgPreference.errorGlJournalId", journal);
    }

    private static List<? extends Map<String, Object>> periodList(Map<String, Object> result) {
        // Returns null when the result has no timePeriodList; callers check for null before
        // looping.
        return (List<? extends Map<String, Object>>) result.get("timePeriodList");
    }

    /**
     * For example, a period with isClosed "Y" blocks an AttSalesInvoice transaction but not an
     * AttPeriodClosing one.
     */
    private static boolean closedFor(EntityValue tx, Map<String, Object> period) {
        Object type = tx.get("acctgTransTypeEnumId");
        return "Y".equals(period.get("isClosed")) && !"AttPeriodClosing".equals(type)
                && !"AttNetIncomeClosing".equals(type);
    }

    private static String noPeriods(ExecutionContext ec, EntityValue tx, String action) {
        return localized(ec, "Not " + action + " transaction ${acctgTransId}, could not find time period for organization ${acctgTrans.organizationPartyId} at ${ec.l10n.format(acctgTrans.transactionDate, null)}.", "acctgTrans.organizationPartyId", tx.get("organizationPartyId"), "ec.l10n.format(acctgTrans.transactionDate, null)", ec.getL10n().format(tx.get("transactionDate"), null));
    }

    private static String closed(ExecutionContext ec, Object id, Map<String, Object> period, String action) {
        return localized(ec, "Not " + action + " transaction ${acctgTransId}, time period closed ${ec.resource.expand('TimePeriodNameTemplate','',timePeriod)}.", "ec.resource.expand('TimePeriodNameTemplate','',timePeriod)", ec.getResource().expand("TimePeriodNameTemplate", "", period));
    }

    /**
     * Two nulls are equal and one null is unequal. Otherwise both values are parsed from their
     * strings, so 100 and "100.00" compare equal.
     */
    private static boolean sameNumber(Object left, Object right) {
        if (left == null || right == null) return left == right;
        return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    private static void message(ExecutionContext ec, String text, String type, Object... fields) {
        ec.getMessage().addMessage(localized(ec, text, fields), type);
    }

    static String localized(ExecutionContext ec, String template, Object... fields) {
        // Templates of 256 characters or more are used as they are, without localizing.
        String text = template.length() < 256 ? ec.getL10n().localize(template) : template;
        // acctgTransId is always taken from the context and overrides a pair with the same key.
        Map<String, Object> values = map(fields); values.put("acctgTransId", ec.getContext().get("acctgTransId"));
        // Each ${key} found in values is replaced; unknown keys stay as written, and null values
        // print as "null". quoteReplacement keeps any $ or \ in a value literal. For example, "Tx
        // ${acctgTransId} ${x}" with id 55 gives "Tx 55 ${x}".
        Matcher matcher = Pattern.compile("\\$\\{([^}]+)}").matcher(text); StringBuilder result = new StringBuilder();
        while (matcher.find()) matcher.appendReplacement(result, Matcher.quoteReplacement(values.containsKey(matcher.group(1)) ? String.valueOf(values.get(matcher.group(1))) : matcher.group()));
        matcher.appendTail(result); return result.toString();
    }

    /**
     * Takes alternating key and value arguments; a later duplicate key replaces the earlier one,
     * and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>(); for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]); return map;
    }
}
