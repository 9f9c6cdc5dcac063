/*
 * Walks BAI2 records in order while tracking the current originator, account and pending
 * transaction. A 02 sets the originator, an 03 sets the account and its statuses, and a 16 opens a
 * transaction that the 88 records after it extend with memo text. A 49 checks the account's
 * amounts against its control value. Errors end the loop at the next error check.
 */
package org.cyrono.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Semantically validates BAI2 transactions without coupling to storage or workflow state. */
public final class Bai2TransactionParser {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Type names by BAI2 code; transaction() falls back to the raw code for any code not listed.
     */
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("108","PMTT_CREDIT"),Map.entry("409","PMTT_DEBIT"),Map.entry("475","PMTT_CHECK"),
            Map.entry("354","PMTT_INT"),Map.entry("654","PMTT_INT"),Map.entry("295","PMTT_ATM"),
            Map.entry("595","PMTT_ATM"),Map.entry("142","PMTT_PAYMENT"),Map.entry("451","PMTT_PAYMENT"),
            Map.entry("174","PMTT_OTHER"),Map.entry("277","PMTT_ZBA_CRTR"),Map.entry("577","PMTT_ZBA_DBTR"));
    private Bai2TransactionParser() {}

    public static Result parse(String content, String originatorRoutingNumber, String accountRoutingNumber) {
        String originator = null, account = null, previous = null;
        BigDecimal transactionTotal = BigDecimal.ZERO, accountTotal = BigDecimal.ZERO;
        Map<String, BigDecimal> statuses = new LinkedHashMap<>(), accountStatuses = new LinkedHashMap<>();
        List<Transaction> transactions = new ArrayList<>();
        List<String> errors = new ArrayList<>(); Transaction active = null;
        for (Bai2Parser.Record record : Bai2Parser.parse(content)) {
            // previous holds the last code other than 88, so a run of 88 continuation lines
            // attaches to the 16 or 03 that came before it.
            String code = record.code(); if (!"88".equals(code)) previous = code;
            if ("02".equals(code)) {
                originator = record.field(2);
                if (originatorRoutingNumber != null && !originatorRoutingNumber.equals(originator)) {
                    originator = null;
                    errors.add("originator routing number mismatch");
                }
                if (!"1".equals(record.field(3))) errors.add("only update groups are supported");
            } else if ("03".equals(code) && originator != null) {
                account = record.field(1);
                if (accountRoutingNumber != null && !accountRoutingNumber.equals(account)) {
                    account = null;
                    errors.add("account number mismatch");
                }
                // Status groups start at field 3, and Math.min keeps subList legal on short
                // records. Each 03 replaces accountStatuses, while statuses accumulates across
                // accounts, with a later code overwriting an earlier one.
                accountStatuses = statusCodes(record.fields().subList(Math.min(3, record.fields().size()), record.fields().size()));
                statuses.putAll(accountStatuses);
            }
            // A header error stops the loop before this record is used further. An error added by
            // a 49 stops the loop at the next record, after that record's 02 or 03 handling.
            if (!errors.isEmpty()) break;
            // A new 16 or a 49 first files the pending transaction, adding its absolute amount to
            // both totals; e.g. -2.50 and 10.00 add 12.50.
            if (("16".equals(code) || "49".equals(code)) && active != null) {
                transactions.add(active);
                transactionTotal = transactionTotal.add(active.amount().abs());
                accountTotal = accountTotal.add(active.amount().abs());
                active = null;
            }
            if (originator != null && account != null && "16".equals(code))
                active = transaction(record);
            else if (originator != null && account != null && "88".equals(code) && "16".equals(previous) && active != null) {
                // Fields after the code are appended with single spaces; e.g. memo "ABC" plus an
                // 88 carrying "DEF" gives "ABC DEF".
                StringBuilder memo = new StringBuilder(active.memo() == null ? "" : active.memo());
                for (int i = 1; i < record.fields().size(); i++) { if (memo.length() > 0) memo.append(' '); memo.append(record.field(i)); }
                active = active.withMemo(memo.toString());
            } else if (originator != null && account != null && "88".equals(code) && "03".equals(previous))
            { accountStatuses.putAll(statusCodes(record.fields().subList(Math.min(1, record.fields().size()), record.fields().size()))); statuses.putAll(accountStatuses); }
            // A 49 closes the account and checks only that account's transactions and statuses;
            // the reported statuses and transactionTotal still cover the whole file. Example:
            // transactions 10.00 and -2.50 plus a status of 5.00 must match a control of 1750
            // (17.50).
            if ("49".equals(code)) {
                // With the account cleared, later 16 records are dropped until the next matching
                // 03.
                account = null;
                // A missing or non-numeric control value counts as zero.
                BigDecimal control = amount(record.field(1)); if (control == null) control = BigDecimal.ZERO;
                if (accountTotal.add(accountStatuses.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add)).compareTo(control) != 0)
                    errors.add("control sum mismatch");
                accountTotal = BigDecimal.ZERO;
                accountStatuses = new LinkedHashMap<>();
            }
            if ("98".equals(code)) originator = null;
        }
        // A transaction still pending at the end is kept and added to transactionTotal, but no
        // control check covers it.
        if (active != null) { transactions.add(active); transactionTotal = transactionTotal.add(active.amount().abs()); }
        return new Result(List.copyOf(transactions), Map.copyOf(statuses), transactionTotal, List.copyOf(errors));
    }

    private static Transaction transaction(Bai2Parser.Record r) {
        String code = r.field(1); BigDecimal amount = amount(r.field(2));
        if (amount == null) amount = BigDecimal.ZERO;
        amount = amount.setScale(2, RoundingMode.HALF_UP);
        // Codes starting with 4, 5 or 6 are stored as negative amounts; e.g. code 409 with amount
        // 250 gives -2.50.
        if (code.startsWith("4") || code.startsWith("5") || code.startsWith("6")) amount = amount.negate();
        String funds = r.field(3);
        int availability = "D".equals(funds) ? integer(r.field(4)) : 0;
        // position is the index of the customer reference, shifted past the funds fields. From a
        // base of 4, S adds 3, V adds 2, and D adds 1 plus two per availability entry; e.g. D with
        // 2 entries gives 9.
        int position = "S".equals(funds) ? 7
                : "V".equals(funds) ? 6
                : "D".equals(funds) ? 5 + availability * 2 : 4;
        String reference = r.field(position);
        // The memo follows the customer reference, and a lone slash means no memo.
        String memo = r.field(position + 2); if ("/".equals(memo)) memo = null;
        String check = "474".equals(code) || "475".equals(code) || "395".equals(code) ? r.field(position + 1) : null;
        return new Transaction(code, TYPES.getOrDefault(code, code), amount, reference.isEmpty() ? null : reference, check, memo);
    }

    /**
     * Reads a code and an amount from the first two of every four fields and skips blank or
     * non-numeric amounts; e.g. [c1, 500, x, y, c2, z] gives {c1=5.00}.
     */
    private static Map<String, BigDecimal> statusCodes(List<String> fields) {
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fields.size(); i += 4) {
            BigDecimal value = amount(fields.get(i + 1)); if (value != null) result.put(fields.get(i), value);
        }
        return result;
    }

    /**
     * Converts cents to two decimals rounded half up, e.g. "1750" gives 17.50 and "5" gives 0.05.
     * Null, blank or non-numeric input gives null.
     */
    private static BigDecimal amount(String value) {
        try { return value == null || value.isBlank() ? null : new BigDecimal(value).divide(HUNDRED, 2, RoundingMode.HALF_UP); }
        catch (NumberFormatException e) { return null; }
    }

    private static int integer(String value) {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException e) { return 0; }
    }

    public record Transaction(String code, String type, BigDecimal amount, String reference, String checkNumber, String memo) {
        Transaction withMemo(String value) { return new Transaction(code, type, amount, reference, checkNumber, value); }
    }
    public record Result(List<Transaction> transactions, Map<String, BigDecimal> statusCodes, BigDecimal transactionTotal, List<String> errors) {
        public boolean valid() { return errors.isEmpty(); }
    }
}
