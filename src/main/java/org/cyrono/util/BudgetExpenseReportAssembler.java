/*
 * Turns flat budget and actual rows into report rows: one per GL account in assemble, plus, in
 * assembleDetails, one per asset or facility under each account. Each input is first grouped by
 * key into 13 slots. A row lands at its period's position in the period id list, or in slot 0 when
 * it has no period. Slot 0 feeds the main columns, and slots 1 to n feed the sub-period columns
 * and their totals. A missing budget reads as zero wherever an actual exists.
 */
package org.cyrono.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Shapes budget-expense report rows.
 */
public final class BudgetExpenseReportAssembler {
    private BudgetExpenseReportAssembler() {}

    /** Builds one result row per GL account from optional budget and actual slot lists. */
    public static List<Map<String, Object>> assemble(List<? extends Map<String, Object>> accounts,
            List<? extends Map<String, Object>> budgetItems, List<? extends Map<String, Object>> actuals,
            List<String> allPeriodIds, int subPeriodSize) {
        // Budget rows are placed by subTimePeriodId and actuals by timePeriodId.
        Map<String, List<Map<String, Object>>> budget = slotById(budgetItems, "glAccountId", "subTimePeriodId",
                allPeriodIds, true);
        Map<String, List<Map<String, Object>>> actual = slotById(actuals, "glAccountId", "timePeriodId",
                allPeriodIds, false);
        // Every account gets a row, in input order, even when it has no budget and no actual.
        List<Map<String, Object>> rows = new ArrayList<>(accounts.size());
        for (Map<String, Object> account : accounts) {
            String id = text(account.get("glAccountId"));
            List<Map<String, Object>> budgetSlots = budget.get(id);
            List<Map<String, Object>> actualSlots = actual.get(id);
            Map<String, Object> result = new HashMap<>();
            result.put("glAccountId", id); result.put("accountCode", account.get("accountCode"));
            result.put("accountName", account.get("accountName"));
            // decimal reads postedDebits when present and amount otherwise, whichever list the row
            // came from.
            BigDecimal actualMain = decimal(slot(actualSlots, 0, "postedDebits"));
            BigDecimal budgetMain = decimal(slot(budgetSlots, 0, "amount"));
            // Zero is filled in only when an actual exists, so an account with neither keeps both
            // main values null; e.g. an actual of 40 with no budget gives amountMain 0.
            if (budgetMain == null && actualMain != null) budgetMain = BigDecimal.ZERO;
            result.put("actualMain", actualMain); result.put("amountMain", budgetMain);
            BigDecimal actualTotal = BigDecimal.ZERO, budgetTotal = BigDecimal.ZERO;
            // A subPeriodSize above 12 reaches past the 13 slots, and slot() returns null there.
            for (int i = 1; i <= subPeriodSize; i++) {
                BigDecimal actualValue = decimal(slot(actualSlots, i, "postedDebits"));
                BigDecimal budgetValue = decimal(slot(budgetSlots, i, "amount"));
                if (budgetValue == null && actualValue != null) budgetValue = BigDecimal.ZERO;
                // Only present values get an actualPerN or amountPerN key, while both totals start
                // at zero; e.g. actuals of 10 and 5 in sub-periods 1 and 2 give subPerActualTotal
                // 15.
                if (actualValue != null) { result.put("actualPer" + i, actualValue); actualTotal = actualTotal.add(actualValue); }
                if (budgetValue != null) { result.put("amountPer" + i, budgetValue); budgetTotal = budgetTotal.add(budgetValue); }
            }
            result.put("subPerActualTotal", actualTotal); result.put("subPerTotal", budgetTotal);
            rows.add(result);
        }
        return rows;
    }

    /** Builds main account rows followed by matching asset and facility detail rows. */
    public static List<Map<String, Object>> assembleDetails(List<? extends Map<String, Object>> accounts,
            List<? extends Map<String, Object>> budgets, List<? extends Map<String, Object>> actuals,
            List<String> periods, int subCount) {
        // Keys are glAccountId, glAccountId:A:assetId or glAccountId:F:facilityId, which keeps
        // main and detail amounts apart.
        Map<String,List<Map<String,Object>>> b=keyedSlots(budgets,periods,"amount"), a=keyedSlots(actuals,periods,"totalAmount");
        List<Map<String,Object>> rows=new ArrayList<>();
        for(Map<String,Object>acc:accounts){String g=text(acc.get("glAccountId"));addRow(rows,acc,null,null,b.get(g),a.get(g),subCount,"amount","totalAmount");
            // The TreeSet merges detail keys from both sides, each once, and sorts them, so asset
            // rows come before facility rows and each group is ordered by id as text.
            TreeSet<String> keys=new TreeSet<>();
            b.keySet().stream().filter(k->k.startsWith(g+":A:")||k.startsWith(g+":F:")).forEach(keys::add);
            a.keySet().stream().filter(k->k.startsWith(g+":A:")||k.startsWith(g+":F:")).forEach(keys::add);
            // The split limit of 3 keeps any colons inside an asset or facility id in p[2].
            for(String key:keys){String[]p=key.split(":",3);addRow(rows,acc,"A".equals(p[1])?p[2]:null,"F".equals(p[1])?p[2]:null,b.get(key),a.get(key),subCount,"amount","totalAmount");}
        } return rows;
    }
    /**
     * Builds the same row shape as assemble plus assetId or facilityId, reading budgets from
     * amount and actuals from totalAmount. It adds nothing when both slot lists are null, so
     * detail rows appear only where data exists.
     */
    private static void addRow(List<Map<String,Object>>rows,Map<String,Object>acc,String asset,String facility,List<Map<String,Object>>b,List<Map<String,Object>>a,int sub,String bf,String af){if(b==null&&a==null)return;Map<String,Object>r=new HashMap<>();r.put("glAccountId",acc.get("glAccountId"));r.put("accountCode",acc.get("accountCode"));r.put("accountName",acc.get("accountName"));if(asset!=null)r.put("assetId",asset);if(facility!=null)r.put("facilityId",facility);BigDecimal am=decimalValue(slot(a,0,af),af),bm=decimalValue(slot(b,0,bf),bf);if(bm==null&&am!=null)bm=BigDecimal.ZERO;r.put("actualMain",am);r.put("amountMain",bm);BigDecimal as=BigDecimal.ZERO,bs=BigDecimal.ZERO;for(int i=1;i<=sub;i++){BigDecimal x=decimalValue(slot(a,i,af),af),y=decimalValue(slot(b,i,bf),bf);if(y==null&&x!=null)y=BigDecimal.ZERO;if(x!=null){r.put("actualPer"+i,x);as=as.add(x);}if(y!=null){r.put("amountPer"+i,y);bs=bs.add(y);}}r.put("subPerActualTotal",as);r.put("subPerTotal",bs);rows.add(r);}
    /**
     * An asset id takes precedence over a facility id, and the period always comes from
     * subTimePeriodId. Rows without glAccountId are skipped, and a later row for the same key and
     * slot replaces the earlier one.
     */
    private static Map<String,List<Map<String,Object>>> keyedSlots(List<? extends Map<String,Object>>items,List<String>ids,String field){Map<String,List<Map<String,Object>>>o=new HashMap<>();for(Map<String,Object>i:items){String g=text(i.get("glAccountId"));if(g==null)continue;String k=g+(i.get("assetId")!=null?":A:"+text(i.get("assetId")):i.get("facilityId")!=null?":F:"+text(i.get("facilityId")):"");List<Map<String,Object>>r=o.computeIfAbsent(k,x->new ArrayList<>(Collections.nCopies(13,null)));int ix=i.get("subTimePeriodId")==null?0:ids.indexOf(text(i.get("subTimePeriodId")));if(ix>=0&&ix<r.size())r.set(ix,i);}return o;}
    /**
     * Non-BigDecimal values go through their string form, so a non-numeric value throws
     * NumberFormatException.
     */
    private static BigDecimal decimalValue(Map<String,Object>r,String f){if(r==null||r.get(f)==null)return null;Object v=r.get(f);return v instanceof BigDecimal?(BigDecimal)v:new BigDecimal(String.valueOf(v));}
    private static Map<String, List<Map<String, Object>>> slotById(List<? extends Map<String, Object>> rows,
            String accountField, String periodField, List<String> periods, boolean budget) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Map<String, Object> row : rows) {
            String account = text(row.get(accountField)); if (account == null) continue;
            List<Map<String, Object>> slots = result.computeIfAbsent(account, ignored ->
                    new ArrayList<>(Collections.nCopies(13, null)));
            String period = text(row.get(periodField));
            // A period missing from the list gives -1 and the row is dropped, as is an index of 13
            // or more. A later row for a slot that is already filled replaces the earlier one.
            int index = period == null ? 0 : periods.indexOf(period);
            if (index >= 0 && index < slots.size()) slots.set(index, row);
        }
        return result;
    }
    private static Map<String, Object> slot(List<Map<String, Object>> rows, int index, String amountField) {
        // A null list, an index past the end and an empty slot all give null.
        return rows == null || index >= rows.size() || rows.get(index) == null ? null : rows.get(index);
    }
    private static String text(Object value) { return value == null ? null : String.valueOf(value); }
    private static BigDecimal decimal(Map<String, Object> row) {
        // Returns null only for a null row or for a row with neither field.
        if (row == null || (row.get("postedDebits") == null && row.get("amount") == null)) return null;
        Object value = row.get("postedDebits") != null ? row.get("postedDebits") : row.get("amount");
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }
}
