/*
 * Recomputes stored general-ledger balance summaries from posted accounting transaction summaries:
 * a posted balance per account on GlAccountOrganization records, and debit, credit and balance
 * figures per account and period on GlAccountOrgTimePeriod records. The one public method reads
 * its options from the shared execution context and selects fiscal periods that have started. It
 * can first delete existing period records, then rebuilds organization balances before visiting
 * the periods in fromDate order. Each period's ending balances are carried into every later period
 * by the carry helper, so a later period's own pass starts from the beginning balance an earlier
 * pass wrote into it. Working lists and counters stay in the context map, which the closing
 * message template reads.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class LedgerSummaryRecalculationJava {
    private static final String ACCOUNT = "mantle.ledger.account.GlAccount";
    private static final String ORGANIZATION = "mantle.ledger.account.GlAccountOrganization";
    private static final String PERIOD = "mantle.ledger.account.GlAccountOrgTimePeriod";
    private static final String SUMMARY = "mantle.ledger.transaction.AcctgTransAndEntrySummary";
    /**
     * The four posted-total fields that initialize and the no-transaction pass set together when
     * building zero-filled period records.
     */
    private static final List<String> TOTALS = List.of("postedDebits", "postedCredits", "postedDebitsNoClosing", "postedCreditsNoClosing");
    /**
     * Fallback in carry and the field value for records created in the no-transaction pass; the
     * transaction pass uses BigDecimal.ZERO instead.
     */
    private static final BigDecimal DECIMAL_ZERO = new BigDecimal("0.0");

    private LedgerSummaryRecalculationJava() {
    }

    /**
     * Reads organizationPartyId, recalculateClosed, deleteExisting and lastRunTime from the
     * context and always returns an empty map. If a time period service reports an error, it
     * returns early and keeps the updates already made.
     */
    public static Map<String, Object> recalculateGlAccountOrgSummaries(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Timestamp nowTimestamp = ec.getUser().getNowTimestamp();
        context.put("nowTimestamp", nowTimestamp);
        context.put("nowDate", new Date(nowTimestamp.getTime()));
        // Read back at the end to put the elapsed milliseconds into the result message.
        context.put("startTime", System.currentTimeMillis());
        context.put("gaoUpdated", 0);
        context.put("gaotpUpdated", 0);

        var periodFind = ec.getEntity().find("mantle.party.time.TimePeriodAndType")
                .condition("fromDate", EntityCondition.LESS_THAN_EQUAL_TO, context.get("nowDate"))
                .condition("periodPurposeEnumId", "Fiscal");
        // A missing or blank organizationPartyId leaves the periods of all organizations selected.
        if (truth(context.get("organizationPartyId"))) periodFind.condition("partyId", context.get("organizationPartyId"));
        // Unless recalculateClosed is set, only open periods are kept, and a null isClosed counts
        // as open.
        if (!truth(context.get("recalculateClosed"))) {
            periodFind.condition(ec.getEntity().getConditionFactory().makeCondition(
                    ec.getEntity().getConditionFactory().makeCondition("isClosed", EntityCondition.EQUALS, "N"), EntityCondition.OR,
                    ec.getEntity().getConditionFactory().makeCondition("isClosed", EntityCondition.EQUALS, null)));
        }
        // The fromDate ordering drives the roll-forward order of the period loop below.
        var timePeriodList = periodFind.orderBy("fromDate").list();
        context.put("timePeriodList", timePeriodList);
        // A set, because one organization usually has many periods.
        Set<Object> organizationPartyIds = new HashSet<>();
        List<Object> timePeriodIds = new ArrayList<>();
        for (var periodValue : timePeriodList) {
            organizationPartyIds.add(periodValue.get("partyId"));
            timePeriodIds.add(periodValue.get("timePeriodId"));
        }
        Set<Object> noTxOrgPartyIds = new HashSet<>();
        context.put("organizationPartyIds", organizationPartyIds);
        context.put("noTxOrgPartyIds", noTxOrgPartyIds);
        // isDebit checks this per-run map before querying GlAccount.
        context.put("glAccountIsDebitMap", new LinkedHashMap<String, String>());

        // With recalculateClosed, every period record of the selected organizations is deleted;
        // otherwise only records of the selected periods are. The before and after counts are only
        // logged.
        if (truth(context.get("deleteExisting"))) {
            context.put("glaotpCount", ec.getEntity().find(PERIOD).condition("organizationPartyId", EntityCondition.IN, organizationPartyIds).count());
            log(ec, "Before delete existing found " + context.get("glaotpCount") + " GlAccountOrgTimePeriod records for organizations " + organizationPartyIds);
            var deleteFind = ec.getEntity().find(PERIOD).condition("organizationPartyId", EntityCondition.IN, organizationPartyIds);
            if (!truth(context.get("recalculateClosed"))) deleteFind.condition("timePeriodId", EntityCondition.IN, timePeriodIds);
            deleteFind.deleteAll();
            context.put("glaotpCount", ec.getEntity().find(PERIOD).condition("organizationPartyId", EntityCondition.IN, organizationPartyIds).count());
            log(ec, "After delete existing found " + context.get("glaotpCount") + " GlAccountOrgTimePeriod records for organizations " + organizationPartyIds);
        }

        log(ec, "[Recalculate GlAccountOrgSummaries] lastRunTime " + context.get("lastRunTime") + ", " + timePeriodList.size() + " time periods, organizations: " + organizationPartyIds);
        for (var organizationPartyId : organizationPartyIds) {
            context.put("organizationPartyId", organizationPartyId);
            // Incremental mode: an organization with no posted transaction at or after lastRunTime
            // goes into noTxOrgPartyIds and is skipped both here and in the period loop. The limit
            // of 1 makes the query a plain existence check.
            if (context.get("lastRunTime") != null) {
                var latestTransList = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").limit(1)
                        .condition("organizationPartyId", organizationPartyId)
                        .condition("isPosted", "Y")
                        .condition("postedDate", EntityCondition.GREATER_THAN_EQUAL_TO, context.get("lastRunTime"))
                        .list();
                context.put("latestTransList", latestTransList);
                if (latestTransList.isEmpty()) {
                    noTxOrgPartyIds.add(organizationPartyId);
                    continue;
                }
                log(ec, "[Recalculate GlAccountOrgSummaries] org " + organizationPartyId + " has tx posted " + latestTransList.get(0).get("postedDate") + " so recalculating summaries");
            }

            // Covers every posted date for the organization. Because "C" sorts before "D", an
            // account's credit row comes ahead of its debit row, which the pairing below depends
            // on.
            var transSummaryList = ec.getEntity().find(SUMMARY)
                    .condition("organizationPartyId", organizationPartyId)
                    .condition("isPosted", "Y")
                    .selectField("glAccountId,debitCreditFlag,amount")
                    .orderBy("glAccountId,debitCreditFlag")
                    .list();
            context.put("transSummaryList", transSummaryList);
            context.put("transSummaryListSize", transSummaryList.size());
            int transIndex = 0;
            while (transIndex < transSummaryList.size()) {
                var summary = (Map<String, Object>) transSummaryList.get(transIndex);
                var glAccountId = (String) summary.get("glAccountId");
                BigDecimal signedAmount;
                // Whether the account is debit-normal decides the sign of each amount.
                var isDebit = "Y".equals(isDebit(ec, glAccountId));
                Map<String, Object> debitSummary = null;
                // rows are ordered by account then flag, so a credit row may be followed by the same account's debit row
                if ("C".equals(summary.get("debitCreditFlag")) && transIndex + 1 < transSummaryList.size()) {
                    var nextSummary = (Map<String, Object>) transSummaryList.get(transIndex + 1);
                    if ("D".equals(nextSummary.get("debitCreditFlag")) && Objects.equals(glAccountId, nextSummary.get("glAccountId"))) {
                        debitSummary = nextSummary;
                        transIndex++;
                    }
                }

                // Locks the organization record for this account, creating it when none exists.
                EntityValue account = locked(ec, ORGANIZATION, glAccountId, organizationPartyId, null);
                if (account == null) {
                    account = ec.getEntity().makeValue(ORGANIZATION);
                    account.put("glAccountId", glAccountId);
                    account.put("organizationPartyId", organizationPartyId);
                    account.create();
                }

                // The first row is added when its side matches the account's normal side and
                // subtracted otherwise. Example for a debit account: credit 30 gives -30, then a
                // paired debit of 100 gives 70. A credit account gets +30 and -100, which is -70.
                signedAmount = (BigDecimal) summary.get("amount");
                var postedBalance = BigDecimal.ZERO;
                var isDebitChange = !"C".equals(summary.get("debitCreditFlag"));
                postedBalance = isDebit == isDebitChange ? postedBalance.add(signedAmount) : postedBalance.subtract(signedAmount);
                if (debitSummary != null) {
                    signedAmount = (BigDecimal) debitSummary.get("amount");
                    // A paired row is always a debit, so it is added only for debit-normal
                    // accounts.
                    postedBalance = isDebit ? postedBalance.add(signedAmount) : postedBalance.subtract(signedAmount);
                }

                // Replaces the stored balance with a total computed from scratch instead of adding
                // to it.
                account.put("postedBalance", postedBalance);
                account.put("balanceLastUpdated", context.get("nowTimestamp"));
                account.update();
                increment(context, "gaoUpdated");
                // When a pair was merged, transIndex has already moved past the credit row, so
                // this step skips the debit row as well.
                transIndex++;
            }
        }

        for (var timePeriodValue : timePeriodList) {
            context.put("timePeriod", timePeriodValue);
            // Skips organizations left out by the lastRunTime check.
            if (noTxOrgPartyIds.contains(timePeriodValue.get("partyId"))) continue;
            var timePeriodId = timePeriodValue.get("timePeriodId");
            var organizationPartyId = timePeriodValue.get("partyId");
            context.put("timePeriodId", timePeriodId);
            context.put("organizationPartyId", organizationPartyId);

            var tpiOutput = ec.getService().sync().name("mantle.party.TimeServices.get#TimePeriodInfo")
                    .parameters(fields("timePeriod", timePeriodValue)).call();
            // Later periods merge their output into the same periodInfo map, and its from and thru
            // timestamps bound the query below.
            var tpInfo = merge(context, "periodInfo", tpiOutput);
            // Stops the whole run at the first service error and returns the empty result.
            if (ec.getMessage().hasError()) return Map.of();
            context.put("fromTimestamp", tpInfo.get("fromTimestamp"));
            context.put("thruTimestamp", tpInfo.get("thruTimestamp"));
            var nextTpOut = ec.getService().sync().name("mantle.party.TimeServices.getOrCreate#NextTimePeriod")
                    .parameters(fields("timePeriodId", timePeriodId)).call();
            // Copies the service output, nextTimePeriodId included, into the context, where the
            // next lines read it.
            if (nextTpOut != null) context.putAll(nextTpOut);
            if (ec.getMessage().hasError()) return Map.of();

            // Collects the chain of later periods that balances are rolled into. Only the
            // immediate next period goes through the getOrCreate service; the walk below stops
            // when get#NextTimePeriod returns no id.
            List<Object> subsequentTimePeriodIds = new ArrayList<>();
            var nextTimePeriodId = context.get("nextTimePeriodId");
            subsequentTimePeriodIds.add(nextTimePeriodId);
            context.put("subsequentPeriodIds", subsequentTimePeriodIds);
            context.put("curSubPeriodId", nextTimePeriodId);
            while (truth(nextTimePeriodId)) {
                var tpOut = ec.getService().sync().name("mantle.party.TimeServices.get#NextTimePeriod")
                        .parameter("timePeriodId", nextTimePeriodId).call();
                nextTimePeriodId = tpOut.get("nextTimePeriodId");
                context.put("curSubPeriodId", nextTimePeriodId);
                if (truth(nextTimePeriodId)) subsequentTimePeriodIds.add(nextTimePeriodId);
            }

            Set<Object> glAccountIdsWithTrans = new HashSet<>();
            context.put("glAccountIdsWithTrans", glAccountIdsWithTrans);
            // Both bounds are inclusive and restrict the rows to transactions dated within this
            // period.
            var transSummaryList = ec.getEntity().find(SUMMARY)
                    .condition("organizationPartyId", organizationPartyId)
                    .condition("transactionDate", EntityCondition.GREATER_THAN_EQUAL_TO, context.get("fromTimestamp"))
                    .condition("transactionDate", EntityCondition.LESS_THAN_EQUAL_TO, context.get("thruTimestamp"))
                    .condition("isPosted", "Y")
                    .selectField("glAccountId,acctgTransTypeEnumId,debitCreditFlag,amount")
                    .orderBy("glAccountId,acctgTransTypeEnumId,debitCreditFlag")
                    .list();
            context.put("transSummaryList", transSummaryList);
            context.put("transSummaryListSize", transSummaryList.size());
            // Groups rows by account and keeps query order, so accounts are handled in glAccountId
            // order.
            Map<String, List<Map<String, Object>>> glAccountTransSummaries = new LinkedHashMap<>();
            for (var summary : transSummaryList) {
                glAccountTransSummaries.computeIfAbsent((String) summary.get("glAccountId"), ignored -> new ArrayList<>()).add((Map<String, Object>) summary);
            }

            for (var entry : glAccountTransSummaries.entrySet()) {
                var glAccountId = entry.getKey();
                glAccountIdsWithTrans.add(glAccountId);
                var isDebit = isDebit(ec, glAccountId);
                var isDebitBool = "Y".equals(isDebit);
                // Locks the account's record for this period. A new record starts with a zero
                // beginning balance before its totals are set.
                var accountPeriod = locked(ec, PERIOD, glAccountId, organizationPartyId, timePeriodId);
                boolean isNew = accountPeriod == null;
                if (isNew) {
                    accountPeriod = makePeriod(ec, glAccountId, organizationPartyId, timePeriodId);
                    accountPeriod.put("beginningBalance", BigDecimal.ZERO);
                    accountPeriod.create();
                }

                var postedDebits = BigDecimal.ZERO;
                var postedCredits = BigDecimal.ZERO;
                var postedDebitsNoClosing = BigDecimal.ZERO;
                var postedCreditsNoClosing = BigDecimal.ZERO;
                for (var summary : entry.getValue()) {
                    var amount = (BigDecimal) summary.get("amount");
                    // Closing transactions count in the plain totals but not in the NoClosing
                    // totals.
                    var isClosing = "AttNetIncomeClosing".equals(summary.get("acctgTransTypeEnumId"));
                    if ("C".equals(summary.get("debitCreditFlag"))) {
                        postedCredits = postedCredits.add(amount);
                        if (!isClosing) postedCreditsNoClosing = postedCreditsNoClosing.add(amount);
                    } else {
                        postedDebits = postedDebits.add(amount);
                        if (!isClosing) postedDebitsNoClosing = postedDebitsNoClosing.add(amount);
                    }
                }

                // Example: beginning 100, debits 50, credits 20 gives 130 for a debit account and
                // 70 for a credit account.
                var beginningBalance = balance(accountPeriod, "beginningBalance", BigDecimal.ZERO);
                var endingBalance = isDebitBool
                        ? beginningBalance.add(postedDebits).subtract(postedCredits)
                        : beginningBalance.subtract(postedDebits).add(postedCredits);
                var oldValues = accountPeriod.getMap();
                accountPeriod.put("postedDebits", postedDebits);
                accountPeriod.put("postedCredits", postedCredits);
                accountPeriod.put("postedDebitsNoClosing", postedDebitsNoClosing);
                accountPeriod.put("postedCreditsNoClosing", postedCreditsNoClosing);
                accountPeriod.put("endingBalance", endingBalance);
                accountPeriod.put("balanceLastUpdated", context.get("nowTimestamp"));
                accountPeriod.update();
                increment(context, "gaotpUpdated");

                // For an existing record whose previous posted totals differ numerically from the
                // recomputed ones, logs every field's old and new value at info level. New records
                // are never logged.
                if (!isNew && (!sameNumber(oldValues.get("postedDebits"), postedDebits) || !sameNumber(oldValues.get("postedCredits"), postedCredits)
                        || !sameNumber(oldValues.get("postedDebitsNoClosing"), postedDebitsNoClosing) || !sameNumber(oldValues.get("postedCreditsNoClosing"), postedCreditsNoClosing))) {
                    var reason = new StringBuilder("In recalculate GLAOS updated account ").append(glAccountId)
                            .append(" period ").append(timePeriodId).append(" debit? ").append(isDebit)
                            .append(" with wrong posted amounts; beginningBalance=").append(accountPeriod.get("beginningBalance"));
                    for (var field : List.of("postedDebits", "postedCredits", "postedDebitsNoClosing", "postedCreditsNoClosing", "endingBalance")) {
                        reason.append(", ").append(field).append(" was ").append(oldValues.get(field))
                                .append(" is ").append(accountPeriod.get(field));
                    }
                    ec.getLogger().info(reason.toString());
                }

                // Rolls this account's ending balance through each later period in chain order,
                // each one based on the one before it.
                var previous = accountPeriod;
                for (var subsequentTimePeriodId : subsequentTimePeriodIds) {
                    var subsequent = locked(ec, PERIOD, glAccountId, organizationPartyId, subsequentTimePeriodId);
                    if (subsequent == null) {
                        subsequent = makePeriod(ec, glAccountId, organizationPartyId, subsequentTimePeriodId);
                        // Zero fields make carry set both balances of a fresh record to the
                        // previous ending balance.
                        initialize(subsequent, BigDecimal.ZERO);
                        subsequent.create();
                    }
                    carry(previous, subsequent);
                    subsequent.put("balanceLastUpdated", context.get("nowTimestamp"));
                    subsequent.update();
                    previous = subsequent;
                }
            }

            // Second pass: accounts with a record for this period but no transactions dated in it
            // still need their balances carried forward.
            var accountPeriods = ec.getEntity().find(PERIOD).forUpdate(true)
                    .condition("organizationPartyId", timePeriodValue.get("partyId"))
                    .condition("timePeriodId", timePeriodId)
                    .list();
            context.put("glAccountOrgTimePeriodList", accountPeriods);
            for (var accountPeriod : accountPeriods) {
                context.put("glAccountOrgTimePeriod", accountPeriod);
                // Accounts already rolled forward in the transaction loop above are skipped.
                if (glAccountIdsWithTrans.contains(accountPeriod.get("glAccountId"))) continue;
                var previous = accountPeriod;
                context.put("lastGlAccountOrgTimePeriod", previous);
                for (var subsequentTimePeriodId : subsequentTimePeriodIds) {
                    context.put("subsequentPeriodId", subsequentTimePeriodId);
                    var subsequent = locked(ec, PERIOD, accountPeriod.get("glAccountId"), timePeriodValue.get("partyId"), subsequentTimePeriodId);
                    context.put("nextGlAccountOrgTimePeriod", subsequent);
                    if (subsequent == null) {
                        // A missing later record is built with zeroed totals and balances but not
                        // yet saved; createOrUpdate below persists it.
                        var values = fields("glAccountId", accountPeriod.get("glAccountId"), "organizationPartyId", timePeriodValue.get("partyId"), "timePeriodId", subsequentTimePeriodId, "beginningBalance", DECIMAL_ZERO);
                        for (var field : TOTALS) values.put(field, DECIMAL_ZERO);
                        values.put("endingBalance", DECIMAL_ZERO);
                        subsequent = ec.getEntity().makeValue(PERIOD).setFields(values, true, null, null);
                        context.put("nextGlAccountOrgTimePeriod", subsequent);
                    }
                    carry(previous, subsequent);
                    // Uses a fresh timestamp, unlike the nowTimestamp taken at the start of the
                    // run.
                    subsequent.put("balanceLastUpdated", ec.getUser().getNowTimestamp());
                    subsequent.createOrUpdate();
                    previous = subsequent;
                    context.put("lastGlAccountOrgTimePeriod", previous);
                }
            }
        }

        // The literal expression text is passed as a key so the template gets the elapsed
        // milliseconds computed here.
        ec.getMessage().addMessage(AccountingPostingJava.localized(ec, "Updated GL Account Org Summaries for orgs ${organizationPartyIds} in ${System.currentTimeMillis() - startTime}ms; updated ${gaoUpdated} Organization and ${gaotpUpdated} Period summary records",
                "organizationPartyIds", organizationPartyIds, "System.currentTimeMillis() - startTime", System.currentTimeMillis() - ((Number) context.get("startTime")).longValue(),
                "gaoUpdated", context.get("gaoUpdated"), "gaotpUpdated", context.get("gaotpUpdated")), "info");
        return Map.of();
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments. An odd count
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }

    /**
     * Merges value into the map already stored under name and returns that map. If none is stored,
     * it stores value itself, null included, and returns it.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> context, String name, Map<String, Object> value) {
        var existing = (Map<String, Object>) context.get(name);
        if (existing != null) {
            if (value != null) existing.putAll(value);
            return existing;
        }
        context.put(name, value);
        return value;
    }

    /**
     * Logs at level 400 with no throwable.
     */
    private static void log(ExecutionContext ec, String message) { ec.getLogger().log(400, message, null); }

    /**
     * Returns the account's isDebit flag, "Y" meaning debit-normal. The per-run map is checked
     * first, and if it holds no truthy value the flag comes from a cached GlAccount query.
     */
    private static String isDebit(ExecutionContext ec, String glAccountId) {
        @SuppressWarnings("unchecked")
        var glAccountIsDebitMap = (Map<String, Object>) ec.getContext().get("glAccountIsDebitMap");
        var value = (String) glAccountIsDebitMap.get(glAccountId);
        if (!truth(value)) {
            value = (String) ec.getEntity().find(ACCOUNT).condition("glAccountId", glAccountId).useCache(true).one().get("isDebit");
        }
        return value;
    }

    /**
     * Looks up one record with a row lock, keyed by account and organization, plus timePeriodId
     * for period records. Callers treat null as "no record yet" and create one.
     */
    private static EntityValue locked(ExecutionContext ec, String entity, Object glAccountId, Object organizationPartyId, Object timePeriodId) {
        var find = ec.getEntity().find(entity).condition("glAccountId", glAccountId).condition("organizationPartyId", organizationPartyId);
        if (entity.equals(PERIOD)) find.condition("timePeriodId", timePeriodId);
        return find.forUpdate(true).one();
    }

    /**
     * Builds an unsaved period record with only its key fields; callers set the rest and then
     * create it.
     */
    private static EntityValue makePeriod(ExecutionContext ec, Object glAccountId, Object organizationPartyId, Object timePeriodId) {
        var value = ec.getEntity().makeValue(PERIOD);
        value.put("glAccountId", glAccountId);
        value.put("organizationPartyId", organizationPartyId);
        value.put("timePeriodId", timePeriodId);
        return value;
    }

    /**
     * Sets both balances and all four posted totals to the given zero.
     */
    private static void initialize(EntityValue value, BigDecimal zero) {
        value.put("beginningBalance", zero);
        for (var field : TOTALS) value.put(field, zero);
        value.put("endingBalance", zero);
    }

    /**
     * Rebases target on source while keeping the target's own net change. Example: target begins
     * at 10 and ends at 25 (net 15), and source ends at 40, so target becomes 40 to 55.
     */
    private static void carry(EntityValue source, EntityValue target) {
        var amount = balance(target, "endingBalance", DECIMAL_ZERO)
                .subtract(balance(target, "beginningBalance", DECIMAL_ZERO))
                .add((BigDecimal) source.get("endingBalance"));
        target.put("endingBalance", amount);
        target.put("beginningBalance", source.get("endingBalance"));
    }

    /**
     * When truth judges the field false, the given default is returned instead of the stored
     * value.
     */
    private static BigDecimal balance(Map<String, Object> value, String field, BigDecimal zero) { return truth(value.get(field)) ? (BigDecimal) value.get(field) : zero; }
    /**
     * The counter is stored in the context as an Integer and is unboxed, incremented and put back.
     */
    private static void increment(Map<String, Object> context, String field) { context.put(field, (int) context.get(field) + 1); }
    /**
     * Compares by numeric value through compareTo, so 5.0 equals 5.00. A null or non-Number old
     * value counts as different.
     */
    private static boolean sameNumber(Object value, BigDecimal expected) { return value instanceof Number number && new BigDecimal(number.toString()).compareTo(expected) == 0; }
    /**
     * Uses the template expander's truth rules for every optional context flag and for blank field
     * checks.
     */
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
}
