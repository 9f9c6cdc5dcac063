/*
 * Applies the entries of one accounting transaction to the ledger summary rows: each account's
 * posted balance per organization, and its debit, credit and balance totals per period. It reads
 * the transaction and its entries, loads the distinct accounts, and resolves the fiscal periods
 * covering the transaction date and the chain of periods after each. It then locks or creates the
 * summary rows before adding amounts. When isUnpost is set, every amount is reversed, so unposting
 * the same transaction undoes what posting added. Balances of later periods are rolled forward so
 * that each begins where the one before it ends.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AccountingTransactionSummaryJava {
    /**
     * Entity names of the account row, its per-organization summary and its per-organization,
     * per-period summary.
     */
    private static final String ACCOUNT = "mantle.ledger.account.GlAccount";
    private static final String ORGANIZATION = "mantle.ledger.account.GlAccountOrganization";
    private static final String PERIOD = "mantle.ledger.account.GlAccountOrgTimePeriod";

    /**
     * Holds only static methods; no instances are made.
     */
    private AccountingTransactionSummaryJava() {
    }

    /**
     * Uses acctgTransId, an optional timePeriodList and isUnpost from the context. Every path
     * returns an empty map, so the effect lies in the rows written and any message added.
     */
    public static Map<String, Object> updateGlAccountOrgSummariesForTx(ExecutionContext ec) {
        var id = ec.getContext().get("acctgTransId");
        // Matches the transaction using the whole context map as field conditions.
        var tx = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans").condition(ec.getContext()).one();
        var entries = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                .condition("acctgTransId", id).orderBy("acctgTransEntrySeqId").list();

        // Distinct account ids in ascending order with null first, so the summary rows below are
        // locked in the same key order on every call.
        Set<String> ids = new TreeSet<>(Comparator.nullsFirst(Comparator.naturalOrder()));
        for (var entry : entries) ids.add((String) entry.get("glAccountId"));
        Map<String, EntityValue> accounts = new LinkedHashMap<>();
        for (var accountId : ids) {
            // Account rows come from the cache and are only read, for isDebit.
            accounts.put(accountId, ec.getEntity().find(ACCOUNT).condition("glAccountId", accountId)
                    .useCache(true).one());
        }

        var periods = (List<? extends Map<String, Object>>) ec.getContext().get("timePeriodList");
        // A period list supplied by the caller skips the lookup by organization and transaction
        // date.
        if (!truth(periods)) {
            var result = ec.getService().sync().name("mantle.ledger.LedgerServices.get#OrganizationFiscalTimePeriods")
                    .parameters(map("organizationPartyId", tx.get("organizationPartyId"), "filterDate", tx.get("transactionDate"))).call();
            // On a service error this method has written nothing yet, so returning leaves the
            // summaries unchanged.
            if (ec.getMessage().hasError()) return Map.of();
            periods = (List<Map<String, Object>>) result.get("timePeriodList");
            if (!truth(periods)) {
                ec.getMessage().addMessage(AccountingPostingJava.localized(ec, "Not un-posting transaction ${acctgTransId}, could not find time period for organization ${acctgTrans.organizationPartyId} at ${ec.l10n.format(acctgTrans.transactionDate, null)}",
                        "acctgTrans.organizationPartyId", tx.get("organizationPartyId"), "ec.l10n.format(acctgTrans.transactionDate, null)", ec.getL10n().format(tx.get("transactionDate"), null)), "info");
                return Map.of();
            }
        }
        // Holds, at the same index as each period, the ids of all periods after it, found by
        // calling get#NextTimePeriod until no next id comes back; for periods A, B, C in sequence,
        // A gets [B, C].
        List<List<Object>> subsequent = new ArrayList<>();
        for (var period : periods) {
            List<Object> nextIds = new ArrayList<>();
            Object nextId = period.get("timePeriodId");
            while (truth(nextId)) {
                var next = ec.getService().sync().name("mantle.party.TimeServices.get#NextTimePeriod")
                        .parameters(map("timePeriodId", nextId)).call();
                nextId = next.get("nextTimePeriodId");
                if (truth(nextId)) nextIds.add(nextId);
            }
            subsequent.add(nextIds);
        }

        Object organization = tx.get("organizationPartyId");
        Map<String, EntityValue> organizations = new LinkedHashMap<>();
        for (var accountId : ids) {
            var keys = map("glAccountId", accountId, "organizationPartyId", organization);
            var accountOrg = locked(ec, ORGANIZATION, keys);
            // When the row is missing, the parent account row is locked first and the lookup is
            // repeated before a new row is created.
            if (accountOrg == null) {
                locked(ec, ACCOUNT, map("glAccountId", accountId));
                accountOrg = locked(ec, ORGANIZATION, keys);
                if (accountOrg == null) {
                    accountOrg = ec.getEntity().makeValue(ORGANIZATION).setFields(keys, true, null, null);
                    accountOrg.create();
                }
            }
            organizations.put(accountId, accountOrg);
        }

        boolean closing = "AttNetIncomeClosing".equals(tx.get("acctgTransTypeEnumId"));
        boolean unpost = truth(ec.getContext().get("isUnpost"));
        for (var entry : entries) {
            Object accountId = entry.get("glAccountId");
            EntityValue accountOrg = organizations.get(accountId);
            EntityValue account = accounts.get(accountId);
            boolean debitAccount = "Y".equals(account.get("isDebit"));
            boolean debitEntry = "D".equals(entry.get("debitCreditFlag"));
            BigDecimal amount = (BigDecimal) entry.get("amount");
            // The amount is signed toward the account's normal side: a 100 debit entry on an
            // account whose isDebit is not Y gives -100, and unposting turns it into +100.
            BigDecimal posting = debitAccount == debitEntry ? amount : amount.negate();
            if (unpost) posting = posting.negate();

            accountOrg.put("postedBalance", balance(accountOrg, "postedBalance").add(posting));
            accountOrg.put("balanceLastUpdated", ec.getUser().getNowTimestamp());
            // The organization row is updated once per entry, so an account with several entries
            // adds each of them to the same held value.
            accountOrg.update();

            for (int index = 0; index < periods.size(); index++) {
                var period = periods.get(index);
                var keys = map("glAccountId", accountId, "organizationPartyId", organization,
                        "timePeriodId", period.get("timePeriodId"));
                var accountPeriod = locked(ec, PERIOD, keys);
                if (accountPeriod == null) {
                    locked(ec, ORGANIZATION, map("glAccountId", accountId, "organizationPartyId", organization));
                    accountPeriod = locked(ec, PERIOD, keys);
                    // New rows start from zero and are stored by createOrUpdate below.
                    if (accountPeriod == null) accountPeriod = newPeriod(ec, keys);
                }
                // The debit and credit totals take the raw amount, reversed only when unposting,
                // while endingBalance takes the signed posting.
                BigDecimal debitCreditAmount = unpost ? amount.negate() : amount;
                String totalField = debitEntry ? "postedDebits" : "postedCredits";
                accountPeriod.put(totalField, balance(accountPeriod, totalField).add(debitCreditAmount));
                // Net-income closing transactions are kept out of the NoClosing totals.
                if (!closing) {
                    accountPeriod.put(totalField + "NoClosing",
                            balance(accountPeriod, totalField + "NoClosing").add(debitCreditAmount));
                }
                accountPeriod.put("endingBalance", balance(accountPeriod, "endingBalance").add(posting));
                accountPeriod.put("balanceLastUpdated", ec.getUser().getNowTimestamp());
                accountPeriod.createOrUpdate();

                EntityValue last = accountPeriod;
                for (var nextId : subsequent.get(index)) {
                    var nextKeys = map("glAccountId", accountId, "organizationPartyId", organization,
                            "timePeriodId", nextId);
                    var next = locked(ec, PERIOD, nextKeys);
                    if (next == null) {
                        // Relies on map returning a mutable map.
                        nextKeys.put("glAccountId", accountPeriod.get("glAccountId"));
                        next = newPeriod(ec, nextKeys);
                    }
                    // Keeps the later period's own activity and shifts its start: beginning 50 and
                    // ending 80, after a prior ending of 120, become beginning 120 and ending 150.
                    next.put("endingBalance", balance(next, "endingBalance")
                            .subtract(balance(next, "beginningBalance"))
                            .add((BigDecimal) last.get("endingBalance")));
                    next.put("beginningBalance", last.get("endingBalance"));
                    next.put("balanceLastUpdated", ec.getUser().getNowTimestamp());
                    next.createOrUpdate();
                    // Each following period then begins from the one just rolled forward.
                    last = next;
                }
            }
        }
        return Map.of();
    }

    /**
     * Reads one row matching all the given keys, locked for update; null when no row matches.
     */
    private static EntityValue locked(ExecutionContext ec, String name, Map<String, Object> keys) {
        var find = ec.getEntity().find(name);
        keys.forEach(find::condition);
        return find.forUpdate(true).one();
    }

    private static EntityValue newPeriod(ExecutionContext ec, Map<String, Object> keys) {
        // Copies the keys and zeroes the six totals; the value is not stored here.
        Map<String, Object> fields = new LinkedHashMap<>(keys);
        for (String name : List.of("beginningBalance", "postedDebits", "postedCredits",
                "postedDebitsNoClosing", "postedCreditsNoClosing", "endingBalance")) {
            fields.put(name, new BigDecimal("0.0"));
        }
        return ec.getEntity().makeValue(PERIOD).setFields(fields, true, null, null);
    }

    /**
     * Falls back to 0.0 whenever truth rejects the stored value, so an unset total is added to as
     * zero.
     */
    private static BigDecimal balance(EntityValue row, String field) {
        Object value = row.get(field);
        return truth(value) ? (BigDecimal) value : new BigDecimal("0.0");
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Builds an insertion-ordered, mutable map from alternating String keys and values; the number
     * of arguments must be even.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
