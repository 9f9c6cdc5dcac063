/*
 * Recomputes stored ledger balances from posted accounting entries and deletes unposted
 * transactions. recalculatePostedBalances rebuilds each account's running balance for one
 * organization. recalculatePeriodAccountBalances rebuilds the period totals for one time period
 * and carries the change forward through later periods. Both methods lock each balance record for
 * update, create it when it is missing, and read each account's debit or credit nature from a
 * cache map in the context or from GlAccount. The private helpers at the end convert loosely typed
 * row values into strings and BigDecimal values.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class LedgerServicesJava {
    private LedgerServicesJava() { }

    /**
     * Sets postedBalance to the total computed from the posted entry rows, not to an increment,
     * and returns how many account records were written.
     */
    public static Map<String, Object> recalculatePostedBalances(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String organizationPartyId = string(c.get("organizationPartyId"));
        Timestamp now = c.get("nowTimestamp") instanceof Timestamp t ? t : ec.getUser().getNowTimestamp();
        // A map passed in the context is filled in place, so a caller can reuse it across calls;
        // otherwise a new map is used only for this call.
        Map<String, String> debit = map(c.get("glAccountIsDebitMap"));
        // Ordering by account and then by flag puts an account's "C" row directly before its "D"
        // row, which the pairing below relies on.
        List<?> rows = ec.getEntity().find("mantle.ledger.transaction.AcctgTransAndEntrySummary")
                .condition("organizationPartyId", organizationPartyId).condition("isPosted", "Y")
                .selectFields(List.of("glAccountId", "debitCreditFlag", "amount")).orderBy(List.of("glAccountId", "debitCreditFlag")).list();
        int updated = 0;
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i); String glAccountId = string(value(row, "glAccountId"));
            // An account missing from GlAccount is cached as "N" and treated as a credit account.
            String cached = debit.get(glAccountId); if (cached == null) { EntityValue account = ec.getEntity().find("mantle.ledger.account.GlAccount").condition("glAccountId", glAccountId).useCache(true).one(); cached = account == null ? "N" : string(account.get("isDebit")); debit.put(glAccountId, cached); }
            boolean isDebit = "Y".equals(cached); boolean isCredit = "C".equals(string(value(row, "debitCreditFlag")));
            // A credit row followed by a debit row for the same account is consumed as one pair;
            // the loop skips the debit row, so each account's record is written once.
            Object offset = null; if (isCredit && i + 1 < rows.size()) { Object maybe = rows.get(i + 1); if ("D".equals(string(value(maybe, "debitCreditFlag"))) && glAccountId.equals(string(value(maybe, "glAccountId")))) { offset = maybe; i++; } }
            // Locked for update until the transaction ends; a missing record is created and then
            // filled like an existing one.
            EntityValue gao = ec.getEntity().find("mantle.ledger.account.GlAccountOrganization").condition("glAccountId", glAccountId).condition("organizationPartyId", organizationPartyId).forUpdate(true).one();
            if (gao == null) { gao = ec.getEntity().makeValue("mantle.ledger.account.GlAccountOrganization"); gao.put("glAccountId", glAccountId); gao.put("organizationPartyId", organizationPartyId); gao.create(); }
            BigDecimal balance = BigDecimal.ZERO;
            BigDecimal amount = decimal(value(row, "amount"));
            // Example for a debit-normal account with C 30 and D 100: -30 + 100 = 70. For a
            // credit-normal account the same rows give 30 - 100 = -70.
            if (isCredit) balance = balance.add(isDebit ? amount.negate() : amount); else balance = balance.add(isDebit ? amount : amount.negate());
            if (offset != null) { BigDecimal offsetAmount = decimal(value(offset, "amount")); balance = balance.add(isDebit ? offsetAmount : offsetAmount.negate()); }
            gao.put("postedBalance", balance); gao.put("balanceLastUpdated", now); gao.update(); updated++;
        }
        return Map.of("gaoUpdated", updated);
    }

    /**
     * Expects transSummaryList in the context with rows carrying glAccountId, debitCreditFlag,
     * amount and acctgTransTypeEnumId. The result lists the accounts that have rows and gives the
     * count of period records written.
     */
    public static Map<String, Object> recalculatePeriodAccountBalances(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String organizationPartyId = string(c.get("organizationPartyId"));
        String timePeriodId = string(c.get("timePeriodId"));
        Timestamp now = c.get("nowTimestamp") instanceof Timestamp t ? t : ec.getUser().getNowTimestamp();
        Map<String, String> debit = map(c.get("glAccountIsDebitMap"));
        Set<String> accounts = new LinkedHashSet<>();
        Map<String, List<Object>> byAccount = new LinkedHashMap<>();
        var summaries = (java.util.List<?>) c.get("transSummaryList");
        // Groups the rows by account while keeping first-seen order, so each account is processed
        // once.
        for (Object row : summaries) { String account=string(value(row,"glAccountId")); byAccount.computeIfAbsent(account, k -> new ArrayList<>()).add(row); }
        int updated=0;
        for (Map.Entry<String, List<Object>> entry : byAccount.entrySet()) {
            String account=entry.getKey(); accounts.add(account);
            // Unlike the posted-balance method, a value looked up here is not stored back into the
            // cache map.
            String isDebit=debit.get(account); if (isDebit==null || isDebit.isEmpty()){ EntityValue ga=ec.getEntity().find("mantle.ledger.account.GlAccount").condition("glAccountId",account).useCache(true).one(); isDebit=(String)ga.get("isDebit"); }
            boolean debitAccount="Y".equals(isDebit);
            // A new period record starts with a zero beginning balance.
            EntityValue gaotp=ec.getEntity().find("mantle.ledger.account.GlAccountOrgTimePeriod").condition("glAccountId",account).condition("organizationPartyId",organizationPartyId).condition("timePeriodId",timePeriodId).forUpdate(true).one(); boolean existing=gaotp!=null; if(gaotp==null){gaotp=ec.getEntity().makeValue("mantle.ledger.account.GlAccountOrgTimePeriod"); gaotp.put("glAccountId",account);gaotp.put("organizationPartyId",organizationPartyId);gaotp.put("timePeriodId",timePeriodId);gaotp.put("beginningBalance",BigDecimal.ZERO); gaotp.create();}
            BigDecimal postedDebits=BigDecimal.ZERO,postedCredits=BigDecimal.ZERO,postedDebitsNoClose=BigDecimal.ZERO,postedCreditsNoClose=BigDecimal.ZERO;
            // The NoClosing totals leave out AttNetIncomeClosing rows but otherwise match the full
            // totals.
            for(var obj:entry.getValue()){BigDecimal amount=(BigDecimal)value(obj,"amount");boolean credit="C".equals(string(value(obj,"debitCreditFlag")));boolean closing="AttNetIncomeClosing".equals(string(value(obj,"acctgTransTypeEnumId")));if(credit){postedCredits=postedCredits.add(amount);if(!closing)postedCreditsNoClose=postedCreditsNoClose.add(amount);}else{postedDebits=postedDebits.add(amount);if(!closing)postedDebitsNoClose=postedDebitsNoClose.add(amount);}}
            // Example: beginning 100, debits 50, credits 20 gives 130 for a debit-normal account
            // and 70 for a credit-normal one.
            BigDecimal beginning=periodBalance(gaotp.get("beginningBalance"),BigDecimal.ZERO), ending=debitAccount?beginning.add(postedDebits).subtract(postedCredits):beginning.subtract(postedDebits).add(postedCredits);
            // Taken before the new totals are put, for the comparison below.
            Map<String,Object> oldMap=gaotp.getMap(); gaotp.put("postedDebits",postedDebits);gaotp.put("postedCredits",postedCredits);gaotp.put("postedDebitsNoClosing",postedDebitsNoClose);gaotp.put("postedCreditsNoClosing",postedCreditsNoClose);gaotp.put("endingBalance",ending);gaotp.put("balanceLastUpdated",now);gaotp.update();updated++;
            // Logs only for records that already existed; the comparison is numeric, and a null
            // old total counts as different.
            if(existing&&(!sameAmount(oldMap.get("postedDebits"),postedDebits)||!sameAmount(oldMap.get("postedCredits"),postedCredits)||!sameAmount(oldMap.get("postedDebitsNoClosing"),postedDebitsNoClose)||!sameAmount(oldMap.get("postedCreditsNoClosing"),postedCreditsNoClose)))ec.getLogger().info("In recalculate GLAOS updated account "+account+" period "+timePeriodId+" debit? "+isDebit+" with wrong posted amounts; beginningBalance="+gaotp.get("beginningBalance")+", postedDebits was "+oldMap.get("postedDebits")+" is "+postedDebits+", postedCredits was "+oldMap.get("postedCredits")+" is "+postedCredits+", postedDebitsNoClosing was "+oldMap.get("postedDebitsNoClosing")+" is "+postedDebitsNoClose+", postedCreditsNoClosing was "+oldMap.get("postedCreditsNoClosing")+" is "+postedCreditsNoClose+", endingBalance was "+oldMap.get("endingBalance")+" is "+ending);
            // Each later period, taken in the iteration order of subsequentPeriodIds, gets the
            // previous period's ending as its beginning and keeps its own net movement. Example:
            // beginning 100 and ending 160 with a new previous ending of 130 gives 160 - 100 + 130
            // = 190, with beginning 130.
            EntityValue prev=gaotp; Object moreIds=c.get("subsequentPeriodIds"); if(moreIds instanceof Iterable<?> ids) for(Object idObj:ids){ String nextId=string(idObj); EntityValue next=ec.getEntity().find("mantle.ledger.account.GlAccountOrgTimePeriod").condition("glAccountId",account).condition("organizationPartyId",organizationPartyId).condition("timePeriodId",nextId).forUpdate(true).one(); if(next==null){next=ec.getEntity().makeValue("mantle.ledger.account.GlAccountOrgTimePeriod"); next.put("glAccountId",account);next.put("organizationPartyId",organizationPartyId);next.put("timePeriodId",nextId);next.put("beginningBalance",BigDecimal.ZERO);next.put("postedDebits",BigDecimal.ZERO);next.put("postedCredits",BigDecimal.ZERO);next.put("postedDebitsNoClosing",BigDecimal.ZERO);next.put("postedCreditsNoClosing",BigDecimal.ZERO);next.put("endingBalance",BigDecimal.ZERO);next.create();} BigDecimal nextEnding=periodBalance(next.get("endingBalance"),new BigDecimal("0.0")),nextBeginning=periodBalance(next.get("beginningBalance"),new BigDecimal("0.0")),prevEnding=(BigDecimal)prev.get("endingBalance"); next.put("endingBalance",nextEnding.subtract(nextBeginning).add(prevEnding)); next.put("beginningBalance",prevEnding); next.put("balanceLastUpdated",now); next.update(); prev=next; }
        }
        return Map.of("glAccountIdsWithTrans",accounts,"gaotpUpdated",updated);
    }
    private static Object value(Object row,String field){ return row instanceof Map<?,?> m ? m.get(field) : (row instanceof EntityValue e ? e.get(field) : null); }
    /**
     * Compares by value, so 1.0 and 1.00 are equal.
     */
    private static boolean sameAmount(Object oldValue,BigDecimal newValue){ return oldValue instanceof Number n && new BigDecimal(n.toString()).compareTo(newValue)==0; }
    /**
     * A null or zero value is replaced by the given zero, so the caller chooses the scale used.
     */
    private static BigDecimal periodBalance(Object value,BigDecimal zero){ BigDecimal decimal=(BigDecimal)value; return decimal==null||decimal.signum()==0?zero:decimal; }
    private static String string(Object value){ return value == null ? null : value.toString(); }
    /**
     * Any non-number, including null, counts as zero.
     */
    private static BigDecimal decimal(Object value){ return value instanceof Number n ? new BigDecimal(n.toString()) : BigDecimal.ZERO; }
    private static Map<String, String> map(Object value){ return value instanceof Map ? (Map<String, String>) value : new HashMap<>(); }

    /**
     * Deletes an unposted accounting transaction with its entries. A posted transaction is an
     * error: it is reversed, or unposted first.
     */
    public static Map<String, Object> deleteAcctgTrans(ExecutionContext ec) {
        // The transaction is locked for update so that its posted flag cannot change between this
        // check and the delete.
        Object acctgTransId = ec.getContext().get("acctgTransId");
        EntityValue acctgTrans = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition("acctgTransId", acctgTransId).forUpdate(true).one();
        if (acctgTrans == null) {
            ec.getMessage().addError("Accounting transaction " + acctgTransId + " not found");
            return Map.of();
        }
        if ("Y".equals(acctgTrans.get("isPosted"))) {
            ec.getMessage().addError("Cannot delete accounting transaction " + acctgTransId + ", it is posted");
            return Map.of();
        }
        // Entries are removed before the transaction so that none are left referring to a deleted
        // transaction.
        ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry").condition("acctgTransId", acctgTransId).deleteAll();
        acctgTrans.delete();
        return Map.of();
    }
}
