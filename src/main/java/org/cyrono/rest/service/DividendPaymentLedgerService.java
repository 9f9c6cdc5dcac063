/*
 * Records a cash payment against an approved dividend payable in the native ledger. preview, apply
 * and reconcile share one validation core. preview runs preflight without row locks and returns
 * the approved recipe, balance baselines and a configuration fingerprint. apply re-runs preflight
 * under locks, requires the caller to echo that fingerprint and recipe, then creates, posts and
 * reads back a two-entry payment. reconcile only reads back a payment already recorded for a
 * command. The voucher reference built from the command id is the idempotency key, and source
 * re-derives the dividend's paid and remaining amounts from existing linked payments on every
 * call. Each of preview, apply and reconcile checks finance write permission before it reads or
 * writes ledger records.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityCondition;

/**
 * Holds only the execution context factory and a runner built from it, so every call gets its own
 * execution context and no per-call state lives in fields.
 */
public class DividendPaymentLedgerService
        implements GovernedDividendPaymentService.LedgerGateway {
    /**
     * Payment accounts in posting order: preflight debits index 0 and credits index 1. The order
     * also fixes the order of balance rows that verifyDeltas compares by index. source matches the
     * same identifiers literally when it checks existing payments.
     */
    static final List<String> ACCOUNT_IDS =
            List.of("333100000", "111100000");
    /**
     * Native account class required for the account at the same index in ACCOUNT_IDS; preflight
     * rejects a mismatch.
     */
    private static final List<String> ACCOUNT_CLASSES =
            List.of("DIVIDEND", "CASH_EQUIVALENT");
    private final ExecutionContextFactory ecf;
    /**
     * Used only by apply, so the write runs through the approved-principal runner for the actor;
     * preview and reconcile go through context instead.
     */
    private final ApprovedApplicationPrincipalRunner runner;

    public DividendPaymentLedgerService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
        runner = new ApprovedApplicationPrincipalRunner(ecf);
    }

    @Override
    public boolean authorized(String actor, String organizationPartyId, boolean write) {
        // The boolean is wrapped in a map because context returns maps. If the check throws,
        // context returns an error map with no "authorized" key, and the result is false.
        return Boolean.TRUE.equals(context(ec -> Map.of("authorized", CommercialLedgerService.authorized(
                ec, actor, organizationPartyId, write))).get("authorized"));
    }

    @Override
    public Map<String, Object> preview(String actor, Map<String, Object> input) {
        // preflight runs with lock false, so nothing is row-locked. A denied actor gets the shared
        // denied map, and any exception inside becomes an error map through context.
        return context(ec -> CommercialLedgerService.authorized(ec, actor,
                CommercialLedgerService.text(input.get("organizationPartyId")), true)
                ? preflight(ec, input, false) : CommercialLedgerService.denied());
    }

    @Override
    public Map<String, Object> apply(String actor, String commandId, Map<String, Object> input) {
        // Unlike context, this block does not catch failures: every KnownFailure thrown below
        // propagates out of runner.execute to the caller.
        return runner.execute(actor, () -> {
            var ec = ecf.getExecutionContext();
            // disabled keeps what disableAuthz returned. The finally block re-enables only when
            // that value is false, so a caller that had already disabled authorization keeps it
            // disabled.
            boolean disabled = ec.getArtifactExecution().disableAuthz();
            try {
                String organizationPartyId =
                        CommercialLedgerService.text(input.get("organizationPartyId"));
                // Permission is checked again here rather than carried over from preview, because
                // membership or permission may have changed between the two calls.
                if (!CommercialLedgerService.authorized(
                        ec, actor, organizationPartyId, true)) {
                    throw new CommercialLedgerService.KnownFailure(
                            "CAPABILITY_DENIED", "Finance membership or permission changed");
                }
                // Row lock on the organization's accounting preference before checking for a prior payment
                ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                        .condition("organizationPartyId", organizationPartyId)
                        .forUpdate(true).one();
                // The lookup runs after the preference row lock above, so the search for a prior
                // payment and the creation below happen under the same lock.
                String prior = findPayment(ec, organizationPartyId, commandId);
                if (!prior.isEmpty()) {
                    // An existing payment for this command is returned as a reused receipt. The
                    // empty before map makes receipt skip verifyDeltas, because there is no
                    // baseline from before that payment.
                    return receipt(ec, input, commandId, prior, Map.of(), true);
                }
                // Re-runs preflight with lock true, so the preference, time-zone setting, covering
                // periods and accounts are read under row locks. An error map from preflight
                // becomes a KnownFailure with the same code and message.
                var before = preflight(ec, input, true);
                if (before.containsKey("error")) {
                    throw new CommercialLedgerService.KnownFailure(
                            CommercialLedgerService.text(before.get("errorCode")),
                            CommercialLedgerService.text(before.get("errorMessage")));
                }
                // The fingerprint covers the source's paid and remaining amounts. If preview saw
                // remaining 500 and another payment of 200 has been recorded since, the
                // fingerprint differs and the caller must preview again.
                if (!CommercialLedgerService.text(input.get("configurationFingerprint"))
                        .equals(before.get("configurationFingerprint"))
                        || !child(input, "approvedRecipe")
                                .equals(child(before, "approvedRecipe"))) {
                    throw new CommercialLedgerService.KnownFailure(
                            "STALE_OR_MISMATCHED_SCOPE",
                            "Source capacity or approved accounting configuration changed; re-preview required");
                }
                // The voucherRef is the identity findPayment searches for, and the description is
                // the link source uses to total earlier payments. Changing either format breaks
                // idempotency or the remaining-amount calculation.
                var created = CommercialLedgerService.nativeCall(
                        ec, "create#AcctgTrans",
                        Map.of("organizationPartyId", organizationPartyId,
                                "acctgTransTypeEnumId", "AttDisbursement",
                                "amountUomId", input.get("currencyUomId"),
                                "transactionDate", CommercialLedgerService.timestamp(
                                        input.get("transactionDate")),
                                "voucherRef", commandId + ":dividends-payment",
                                "description", sourceDescription(input)));
                String acctgTransId = CommercialLedgerService.text(created.get("acctgTransId"));
                if (acctgTransId.isEmpty()) {
                    throw new CommercialLedgerService.KnownFailure(
                            "NATIVE_TRANSACTION_FAILED", "Payment identity is missing");
                }
                // Entries come from the locked preflight result, not from the caller's input;
                // their equality with the approved recipe was established through the recipe check
                // above.
                for (var line : CommercialLedgerService.maps(before.get("entries"))) {
                    CommercialLedgerService.nativeCall(ec, "create#AcctgTransEntry",
                            Map.of("acctgTransId", acctgTransId,
                                    "glAccountId", line.get("glAccountId"),
                                    "debitCreditFlag", line.get("debitCreditFlag"),
                                    "amount", CommercialLedgerService.decimal(line.get("amount"))));
                }
                // Posting has to happen before receipt, which rejects a transaction whose isPosted
                // is not "Y" and which reads the period summaries the posting is expected to move.
                postPaymentTransaction(ec, acctgTransId);
                return receipt(ec, input, commandId, acctgTransId, before, false);
            } finally {
                if (!disabled) {
                    ec.getArtifactExecution().enableAuthz();
                }
            }
        });
    }

    /**
     * Protected so a subclass can replace the posting step. It receives only the new transaction
     * id after both entries exist.
     */
    protected void postPaymentTransaction(
            org.cyrono.context.ExecutionContext ec, String acctgTransId) {
        CommercialLedgerService.nativeCall(ec, "post#AcctgTrans",
                Map.of("acctgTransId", acctgTransId));
    }

    @Override
    public Map<String, Object> reconcile(String actor, String commandId,
            Map<String, Object> input) {
        // Read-only counterpart of apply's replay branch. It never creates anything, and it
        // reports noEffect when no payment carries this command's voucher reference.
        return context(ec -> {
            String organizationPartyId =
                    CommercialLedgerService.text(input.get("organizationPartyId"));
            if (!CommercialLedgerService.authorized(ec, actor, organizationPartyId, true)) {
                return CommercialLedgerService.denied();
            }
            var acctgTransId = findPayment(ec, organizationPartyId, commandId);
            // A found payment goes through the full receipt read-back with an empty before map, so
            // balances are checked for presence but not for deltas.
            return acctgTransId.isEmpty() ? Map.of("noEffect", true)
                    : receipt(ec, input, commandId, acctgTransId, Map.of(), true);
        });
    }

    /**
     * Returns "" when no payment exists for the command, or the single transaction id. More than
     * one match means the idempotency key was broken, so it fails instead of choosing one.
     */
    private String findPayment(org.cyrono.context.ExecutionContext ec,
            String organizationPartyId, String commandId) {
        var rows = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition("organizationPartyId", organizationPartyId)
                .condition("voucherRef", commandId + ":dividends-payment").list();
        if (rows.size() > 1) {
            throw new CommercialLedgerService.KnownFailure(
                    "LEDGER_READ_BACK_MISMATCH", "Duplicate payment identity; do not retry");
        }
        return rows.isEmpty() ? "" : CommercialLedgerService.text(rows.get(0).get("acctgTransId"));
    }

    /**
     * This exact text is written on each payment and searched for in source. Earlier payments are
     * linked to their dividend only through it.
     */
    private static String sourceDescription(Map<String, Object> input) {
        return "Approved dividend payment from "
                + CommercialLedgerService.text(input.get("dividendsAcctgTransId"));
    }

    /**
     * Validates that dividendsAcctgTransId names a governed dividend recognition for this
     * organization and currency, then totals the payments already linked to it. The returned
     * recognized, paid and remaining amounts feed the amount limit, the fingerprint and receipt's
     * inclusion check.
     */
    private Map<String, Object> source(org.cyrono.context.ExecutionContext ec,
            Map<String, Object> input) {
        String organizationPartyId =
                CommercialLedgerService.text(input.get("organizationPartyId"));
        String sourceTransactionId =
                CommercialLedgerService.text(input.get("dividendsAcctgTransId"));
        String currencyUomId = CommercialLedgerService.text(input.get("currencyUomId"));
        var original = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition("acctgTransId", sourceTransactionId)
                .condition("organizationPartyId", organizationPartyId).one();
        // The source must be a posted actual period-closing voucher of this organization in the
        // payment's currency; a missing row fails the same way.
        if (original == null || !"Y".equals(original.get("isPosted"))
                || !"AttPeriodClosing".equals(original.get("acctgTransTypeEnumId"))
                || !"GLFT_ACTUAL".equals(original.get("glFiscalTypeEnumId"))
                || !currencyUomId.equals(original.get("amountUomId"))) {
            throw new CommercialLedgerService.KnownFailure(
                    "DIVIDEND_SOURCE_INVALID",
                    "Select a posted same-organization dividend closing voucher in the same currency");
        }
        String voucherRef = CommercialLedgerService.text(original.get("voucherRef"));
        if (!voucherRef.endsWith(":dividends-payable")) {
            throw new CommercialLedgerService.KnownFailure(
                    "DIVIDEND_SOURCE_INVALID", "Source is not a governed dividend voucher");
        }
        // Strips the suffix to recover the closing command id: for example,
        // "abc:dividends-payable" yields "abc".
        String commandId = voucherRef.substring(0,
                voucherRef.length() - ":dividends-payable".length());
        var closingCommand = ec.getEntity().find("magicball.scene.SceneCommand")
                .condition("sceneCommandId", commandId).one();
        // The closing command that produced the voucher must be a verified profit-dividends
        // command of the expected application.
        if (closingCommand == null
                || !"accounting.record-profit-dividends".equals(closingCommand.get("commandType"))
                || !"VERIFIED".equals(closingCommand.get("commandState"))
                || !"magicball-business-suite".equals(closingCommand.get("nativeApplicationId"))) {
            throw new CommercialLedgerService.KnownFailure(
                    "DIVIDEND_SOURCE_INVALID", "Original closing command must be verified");
        }
        // The catch also takes the IllegalArgumentException thrown just below, so a receipt that
        // cannot be parsed and one that names another voucher or organization end in the same
        // failure.
        try {
            var closingReceipt = new ObjectMapper().readValue(
                    CommercialLedgerService.text(closingCommand.get("receiptJson")), Map.class);
            if (!sourceTransactionId.equals(closingReceipt.get("dividendsAcctgTransId"))
                    || !organizationPartyId.equals(closingReceipt.get("organizationPartyId"))
                    || !Boolean.TRUE.equals(closingReceipt.get("readBackVerified"))) {
                throw new IllegalArgumentException("Closing receipt does not identify this source");
            }
        } catch (Exception invalid) {
            throw new CommercialLedgerService.KnownFailure(
                    "DIVIDEND_SOURCE_INVALID",
                    "Original verified receipt must identify the selected dividend voucher");
        }
        var originalEntries = ec.getEntity()
                .find("mantle.ledger.transaction.AcctgTransEntry")
                .condition("acctgTransId", sourceTransactionId)
                .orderBy("acctgTransEntrySeqId").list();
        // Recognition must be exactly two entries in sequence order: a debit to 335000000, then a
        // credit to the payable account 333100000 that payments later debit.
        if (originalEntries.size() != 2
                || !"335000000".equals(originalEntries.get(0).get("glAccountId"))
                || !"D".equals(originalEntries.get(0).get("debitCreditFlag"))
                || !"333100000".equals(originalEntries.get(1).get("glAccountId"))
                || !"C".equals(originalEntries.get(1).get("debitCreditFlag"))) {
            throw new CommercialLedgerService.KnownFailure(
                    "DIVIDEND_SOURCE_INVALID",
                    "Original source entries do not match dividend recognition");
        }
        BigDecimal recognized = CommercialLedgerService.decimal(originalEntries.get(0).get("amount"));
        // Both amounts must be equal and positive, and no entry may be a summary entry (isSummary
        // must be exactly "N").
        if (recognized.signum() <= 0
                || recognized.compareTo(CommercialLedgerService.decimal(originalEntries.get(1).get("amount"))) != 0
                || originalEntries.stream().anyMatch(entry -> !"N".equals(entry.get("isSummary")))) {
            throw new CommercialLedgerService.KnownFailure(
                    "DIVIDEND_SOURCE_INVALID",
                    "Original source amounts are not equal positive actual entries");
        }
        // Only a payment strictly earlier than the recognition fails; the same instant is
        // accepted.
        if (CommercialLedgerService.timestamp(input.get("transactionDate")).before(
                (java.sql.Timestamp) original.get("transactionDate"))) {
            throw new CommercialLedgerService.KnownFailure(
                    "DIVIDEND_SOURCE_INVALID",
                    "Payment date precedes original dividend recognition");
        }
        BigDecimal paid = BigDecimal.ZERO;
        List<String> paymentTransactionIds = new java.util.ArrayList<>();
        // Earlier payments are found by description. Ordering by id keeps paymentTransactionIds
        // stable, and that list is part of the fingerprint.
        for (var payment : ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition("organizationPartyId", organizationPartyId)
                .condition("description", sourceDescription(input))
                .orderBy("acctgTransId").list()) {
            var paymentEntries = ec.getEntity()
                    .find("mantle.ledger.transaction.AcctgTransEntry")
                    .condition("acctgTransId", payment.get("acctgTransId"))
                    .orderBy("acctgTransEntrySeqId").list();
            // Any linked transaction that is not a posted, well-formed payment of equal positive
            // debit and credit aborts the whole calculation instead of being skipped, so a stray
            // record cannot quietly change the remaining amount.
            if (!"Y".equals(payment.get("isPosted"))
                    || !"AttDisbursement".equals(payment.get("acctgTransTypeEnumId"))
                    || !"GLFT_ACTUAL".equals(payment.get("glFiscalTypeEnumId"))
                    || !currencyUomId.equals(payment.get("amountUomId"))
                    || !CommercialLedgerService.text(payment.get("voucherRef"))
                            .endsWith(":dividends-payment")
                    || paymentEntries.size() != 2
                    || !"333100000".equals(paymentEntries.get(0).get("glAccountId"))
                    || !"D".equals(paymentEntries.get(0).get("debitCreditFlag"))
                    || !"111100000".equals(paymentEntries.get(1).get("glAccountId"))
                    || !"C".equals(paymentEntries.get(1).get("debitCreditFlag"))
                    || CommercialLedgerService.decimal(paymentEntries.get(0).get("amount")).signum() <= 0
                    || CommercialLedgerService.decimal(paymentEntries.get(0).get("amount")).compareTo(
                            CommercialLedgerService.decimal(paymentEntries.get(1).get("amount"))) != 0
                    || paymentEntries.stream().anyMatch(entry -> !"N".equals(entry.get("isSummary")))) {
                throw new CommercialLedgerService.KnownFailure(
                        "DIVIDEND_SOURCE_UNCERTAIN",
                        "Existing source-linked payment needs investigation; do not retry");
            }
            paid = paid.add(CommercialLedgerService.decimal(paymentEntries.get(0).get("amount")));
            paymentTransactionIds.add(CommercialLedgerService.text(payment.get("acctgTransId")));
        }
        // With recognized 1000 and linked payments of 300 and 200, paid is 500 and remaining 500.
        // Payments totalling 1200 would fail here.
        if (paid.compareTo(recognized) > 0) {
            throw new CommercialLedgerService.KnownFailure(
                    "DIVIDEND_SOURCE_UNCERTAIN", "Existing payments exceed source amount");
        }
        // Amounts are plain strings so they compare and hash the same way on every call.
        return Map.of("acctgTransId", sourceTransactionId,
                "commandId", commandId,
                "recognizedAmount", recognized.toPlainString(),
                "paidAmount", paid.toPlainString(),
                "remainingAmount", recognized.subtract(paid).toPlainString(),
                "paymentTransactionIds", paymentTransactionIds);
    }

    /**
     * Reads back a payment and builds the receipt. It checks the transaction header against the
     * approved recipe, the two entries in order, the approved periods and their summaries, and
     * that source now counts this payment. If before is non-empty, it also checks that each
     * balance moved by exactly the payment.
     */
    private Map<String, Object> receipt(org.cyrono.context.ExecutionContext ec,
            Map<String, Object> input, String commandId, String acctgTransId,
            Map<String, Object> before, boolean reused) {
        var recipe = child(input, "approvedRecipe");
        String organizationPartyId =
                CommercialLedgerService.text(input.get("organizationPartyId"));
        // The input's transactionDate text must equal the recipe's instant string. Callers
        // therefore pass the normalized input whose date preflight rewrote as an instant, not a
        // bare date.
        if (!organizationPartyId.equals(recipe.get("organizationPartyId"))
                || !CommercialLedgerService.text(input.get("currencyUomId"))
                        .equals(recipe.get("currencyUomId"))
                || !CommercialLedgerService.text(input.get("transactionDate"))
                        .equals(recipe.get("transactionDate"))
                || CommercialLedgerService.maps(recipe.get("periods")).isEmpty()
                || !input.get("dividendsAcctgTransId").equals(
                        child(recipe, "sourceDividend").get("acctgTransId"))) {
            throw new CommercialLedgerService.KnownFailure(
                    "LEDGER_READ_BACK_MISMATCH", "Approved payment source or recipe is missing");
        }
        var transaction = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition("acctgTransId", acctgTransId)
                .condition("organizationPartyId", organizationPartyId).one();
        // The header must match the approval field by field; the date is compared as a timestamp
        // rather than as text.
        if (transaction == null || !"Y".equals(transaction.get("isPosted"))
                || !"AttDisbursement".equals(transaction.get("acctgTransTypeEnumId"))
                || !"GLFT_ACTUAL".equals(transaction.get("glFiscalTypeEnumId"))
                || !(commandId + ":dividends-payment").equals(transaction.get("voucherRef"))
                || !sourceDescription(input).equals(transaction.get("description"))
                || !input.get("currencyUomId").equals(transaction.get("amountUomId"))
                || CommercialLedgerService.timestamp(input.get("transactionDate"))
                        .compareTo((java.sql.Timestamp) transaction.get("transactionDate")) != 0) {
            throw new CommercialLedgerService.KnownFailure(
                    "LEDGER_READ_BACK_MISMATCH", "Payment transaction differs from approval");
        }
        var actualEntries = ec.getEntity()
                .find("mantle.ledger.transaction.AcctgTransEntry")
                .condition("acctgTransId", acctgTransId)
                .orderBy("acctgTransEntrySeqId").list();
        var expectedEntries = CommercialLedgerService.maps(recipe.get("entries"));
        // The recipe must also hold exactly two entries; otherwise the index loop below could not
        // pair them.
        if (actualEntries.size() != 2 || expectedEntries.size() != 2) {
            throw new CommercialLedgerService.KnownFailure(
                    "LEDGER_READ_BACK_MISMATCH", "Payment must contain two entries");
        }
        List<Map<String, Object>> entries = new java.util.ArrayList<>();
        List<Map<String, Object>> balances = new java.util.ArrayList<>();
        // Entries are paired by position: sequence order on the ledger side and debit-then-credit
        // order in the recipe.
        for (int i = 0; i < 2; i += 1) {
            var actual = CommercialLedgerService.entry(ec, actualEntries.get(i),
                    organizationPartyId, CommercialLedgerService.text(input.get("currencyUomId")));
            var expected = expectedEntries.get(i);
            if (!expected.get("glAccountId").equals(actual.get("glAccountId"))
                    || !expected.get("debitCreditFlag").equals(actual.get("debitCreditFlag"))
                    || CommercialLedgerService.decimal(expected.get("amount")).compareTo(
                            CommercialLedgerService.decimal(actual.get("amount"))) != 0
                    || !"N".equals(actual.get("isSummary"))) {
                throw new CommercialLedgerService.KnownFailure(
                        "LEDGER_READ_BACK_MISMATCH", "Payment entries differ from approval");
            }
            entries.add(actual);
        }
        // Each approved period must still exist with the same from and thru dates. A changed
        // period definition fails the read-back instead of being reported against new bounds.
        for (var period : CommercialLedgerService.maps(recipe.get("periods"))) {
            var actual = ec.getEntity().find("mantle.party.time.TimePeriod")
                    .condition("partyId", organizationPartyId)
                    .condition("timePeriodId", period.get("timePeriodId")).one();
            if (actual == null || !CommercialLedgerService.text(period.get("fromDate"))
                    .equals(CommercialLedgerService.text(CommercialLedgerService.fields(
                            actual, "fromDate").get("fromDate")))
                    || !CommercialLedgerService.text(period.get("thruDate"))
                    .equals(CommercialLedgerService.text(CommercialLedgerService.fields(
                            actual, "thruDate").get("thruDate")))) {
                throw new CommercialLedgerService.KnownFailure(
                        "LEDGER_READ_BACK_MISMATCH", "Approved period is unavailable");
            }
            // Rows are added period by period, then by account in ACCOUNT_IDS order. This matches
            // preflight's row order, so verifyDeltas can compare rows by index.
            for (String accountId : ACCOUNT_IDS) {
                var summary = CommercialLedgerService.balance(ec, organizationPartyId,
                        CommercialLedgerService.text(period.get("timePeriodId")),
                        accountId, CommercialLedgerService.text(input.get("currencyUomId")));
                if (!Boolean.TRUE.equals(summary.get("summaryPresent"))) {
                    throw new CommercialLedgerService.KnownFailure(
                            "LEDGER_READ_BACK_MISMATCH", "Payment summary missing");
                }
                balances.add(summary);
            }
        }
        // source is recomputed after the payment, which checks again that linked payments do not
        // exceed the recognized amount. The new id must be among the linked payments.
        var sourceAfter = source(ec, input);
        if (!((List<?>) sourceAfter.get("paymentTransactionIds")).contains(acctgTransId)) {
            throw new CommercialLedgerService.KnownFailure(
                    "LEDGER_READ_BACK_MISMATCH", "Payment not present in source-linked totals");
        }
        Map<String, Object> after = Map.of("transaction", CommercialLedgerService.transaction(transaction),
                "entries", entries, "balances", balances, "sourceDividend", sourceAfter);
        // Deltas are checked only for a fresh apply; replays and reconcile pass an empty before
        // map.
        if (!before.isEmpty()) {
            verifyDeltas(before, after);
        }
        return Map.of("schemaVersion", "magicball.dividend-payment-receipt/v1",
                "operationId", "accounting.pay-dividends",
                "acctgTransId", acctgTransId,
                "dividendsAcctgTransId", input.get("dividendsAcctgTransId"),
                "organizationPartyId", organizationPartyId,
                "before", before,
                "after", after,
                "readBackVerified", true,
                "reused", reused);
    }

    private Map<String, Object> preflight(org.cyrono.context.ExecutionContext ec,
            Map<String, Object> input, boolean lock) {
        String organizationPartyId =
                CommercialLedgerService.text(input.get("organizationPartyId"));
        // lock is false for preview and true inside apply. Each lookup below passes the same flag,
        // so apply locks every configuration row it relies on.
        var preference = ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                .condition("organizationPartyId", organizationPartyId).forUpdate(lock).one();
        // Requires real-time GL summaries and a payment currency equal to the organization's base
        // currency.
        if (preference == null || !"Y".equals(preference.get("realTimeGlSummary"))
                || !CommercialLedgerService.text(input.get("currencyUomId"))
                        .equals(preference.get("baseCurrencyUomId"))) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "Explicit matching currency and real-time organization summaries are required");
        }
        var accountingTimeZone = ec.getEntity().find("mantle.party.PartySetting")
                .condition("partyId", organizationPartyId)
                .condition("partySettingTypeId", "OrgAccountingTimeZone")
                .forUpdate(lock).one();
        if (accountingTimeZone == null
                || CommercialLedgerService.text(accountingTimeZone.get("settingValue")).isEmpty()) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "An explicit organization accounting time zone is required");
        }
        // An unrecognized zone id makes ZoneId.of throw. That becomes a configuration error here
        // instead of a read failure.
        ZoneId accountingZone;
        try {
            accountingZone = ZoneId.of(
                    CommercialLedgerService.text(accountingTimeZone.get("settingValue")));
        } catch (Exception invalidZone) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "Organization accounting time zone is invalid");
        }
        String transactionDateText = CommercialLedgerService.text(input.get("transactionDate"));
        // A bare yyyy-MM-dd date is fixed at noon in the accounting zone. Anything else is parsed
        // as a full timestamp, and its business date can then differ from the caller's calendar
        // day.
        java.time.Instant instant = transactionDateText.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? LocalDate.parse(transactionDateText).atTime(12, 0).atZone(accountingZone).toInstant()
                : CommercialLedgerService.timestamp(transactionDateText).toInstant();
        // Converting back in the same zone gives the calendar day used to select covering fiscal
        // periods; for a bare date it is that same day.
        LocalDate businessDate = instant.atZone(accountingZone).toLocalDate();
        // approvedInput carries the normalized instant. It is what source sees, and preview
        // returns it as normalizedInput for the later apply.
        Map<String, Object> approvedInput = new java.util.LinkedHashMap<>(
                GovernedDividendPaymentService.normalizedInput(input));
        approvedInput.put("transactionDate", instant.toString());
        // Periods whose inclusive from and thru dates contain the business date, ordered by id.
        // That order sets the order of approvedPeriods, the balance rows and the fingerprint.
        var periods = ec.getEntity().find("mantle.party.time.TimePeriod")
                .condition("partyId", organizationPartyId)
                .condition("fromDate", EntityCondition.LESS_THAN_EQUAL_TO,
                        java.sql.Date.valueOf(businessDate))
                .condition("thruDate", EntityCondition.GREATER_THAN_EQUAL_TO,
                        java.sql.Date.valueOf(businessDate))
                .orderBy("timePeriodId").forUpdate(lock).list();
        List<Map<String, Object>> approvedPeriods = new java.util.ArrayList<>();
        var types = new java.util.HashSet<String>();
        for (var period : periods) {
            String type = CommercialLedgerService.text(period.get("timePeriodTypeId"));
            // Covering periods of other types are ignored and do not block the payment.
            if (!Set.of("FiscalYear", "FiscalQuarter", "FiscalMonth", "FiscalWeek",
                    "FiscalBiWeek").contains(type)) {
                continue;
            }
            // isClosed must be exactly "N"; a missing flag counts as closed.
            if (!"N".equals(period.get("isClosed"))) {
                return CommercialLedgerService.error("FISCAL_PERIOD_CLOSED",
                        "All covering fiscal periods must be explicitly open");
            }
            // Two covering periods of the same fiscal type are ambiguous, because both summaries
            // would need updating.
            if (!types.add(type)) {
                return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                        "Ambiguous covering fiscal periods");
            }
            approvedPeriods.add(CommercialLedgerService.fields(period, "timePeriodId",
                    "timePeriodTypeId", "partyId", "fromDate", "thruDate", "isClosed"));
        }
        // Week and bi-week periods are optional; year, quarter and month are required.
        if (!types.containsAll(List.of("FiscalYear", "FiscalQuarter", "FiscalMonth"))) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "Existing year, quarter and month periods must cover the transaction date");
        }
        List<Map<String, Object>> approvedAccounts = new java.util.ArrayList<>();
        for (int i = 0; i < ACCOUNT_IDS.size(); i += 1) {
            String accountId = ACCOUNT_IDS.get(i);
            var account = ec.getEntity().find("mantle.ledger.account.GlAccount")
                    .condition("glAccountId", accountId).forUpdate(lock).one();
            var association = ec.getEntity().find("mantle.ledger.account.GlAccountOrganization")
                    .condition("organizationPartyId", organizationPartyId)
                    .condition("glAccountId", accountId).forUpdate(lock).one();
            // Each account must exist, be associated with the organization, allow posting, carry
            // its expected class and a monetary resource type, and have isDebit set to "Y" or "N".
            if (account == null || association == null || "Y".equals(account.get("disallowPosting"))
                    || !ACCOUNT_CLASSES.get(i).equals(account.get("glAccountClassEnumId"))
                    || !Set.of("Y", "N").contains(CommercialLedgerService.text(account.get("isDebit")))
                    || !"GlrtMoney".equals(account.get("glResourceTypeEnumId"))) {
                return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                        "Case05 accounts must have their explicit native classes, organization associations and posting configuration");
            }
            approvedAccounts.add(CommercialLedgerService.fields(account, "glAccountId",
                    "accountCode", "accountName", "isDebit", "isTemporary", "glResourceTypeEnumId",
                    "disallowPosting", "glAccountClassEnumId"));
        }
        // source sees the normalized instant, so its date check uses the same instant that apply
        // will record.
        var source = source(ec, approvedInput);
        BigDecimal amount =
                CommercialLedgerService.decimal(input.get("dividendPaymentAmount"));
        // With remaining 500, an amount of 500 passes and leaves 0; 600 fails.
        if (amount.compareTo(
                CommercialLedgerService.decimal(source.get("remainingAmount"))) > 0) {
            return CommercialLedgerService.error("DIVIDEND_AMOUNT_EXCEEDED",
                    "Payment exceeds the source voucher remaining amount");
        }
        // Debit the payable account and credit the bank account for the same amount, so the
        // difference is always zero.
        List<Map<String, Object>> entries = List.of(
                plannedEntry(approvedAccounts.get(0), "D", amount, "dividends-payment"),
                plannedEntry(approvedAccounts.get(1), "C", amount, "dividends-payment"));
        // Baseline rows are period-major with accounts inner, the same order receipt later builds.
        var balances = new java.util.ArrayList<Map<String, Object>>();
        for (var period : approvedPeriods) {
            for (var account : approvedAccounts) {
                balances.add(CommercialLedgerService.balance(ec, organizationPartyId,
                        CommercialLedgerService.text(period.get("timePeriodId")),
                        CommercialLedgerService.text(account.get("glAccountId")),
                        CommercialLedgerService.text(input.get("currencyUomId"))));
            }
        }
        // A summary row that is absent, or any of the five balance fields that is null, stops the
        // preview instead of being read as zero.
        if (balances.stream().anyMatch(row -> !Boolean.TRUE.equals(row.get("summaryPresent"))
                || List.of("postedBalance", "beginningBalance", "endingBalance",
                        "postedDebits", "postedCredits").stream().anyMatch(
                        key -> row.get(key) == null))) {
            return CommercialLedgerService.error("LEDGER_CONFIGURATION_REQUIRED",
                    "Explicit organization and fiscal-period balance baselines are required; missing summary rows are not treated as zero");
        }
        // Takes the first bank row, which belongs to the first covering period by id. Only that
        // period's posted balance is tested against the amount.
        var bank = balances.stream()
                .filter(row -> "111100000".equals(row.get("glAccountId"))).findFirst().orElseThrow();
        if (CommercialLedgerService.decimal(bank.get("postedBalance")).compareTo(amount) < 0) {
            return CommercialLedgerService.error("INSUFFICIENT_BANK_BALANCE",
                    "Bank ledger balance is insufficient");
        }
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("entries", entries);
        result.put("periods", approvedPeriods);
        result.put("balances", balances);
        result.put("sourceDividend", source);
        result.put("remainingAfterPayment", CommercialLedgerService
                .decimal(source.get("remainingAmount")).subtract(amount).toPlainString());
        result.put("debitTotal", amount.toPlainString());
        result.put("creditTotal", amount.toPlainString());
        result.put("debitCreditDifference", "0.00");
        // Hashes the organization, currency, zone, account and period fields, and the source
        // amounts. Rows are wrapped in TreeMaps, so key order cannot change the hash between
        // preview and apply.
        result.put("configurationFingerprint", fingerprint(organizationPartyId + "|"
                + input.get("currencyUomId") + "|" + accountingZone + "|"
                + approvedAccounts.stream().map(row -> new java.util.TreeMap<>(row)).toList() + "|"
                + approvedPeriods.stream().map(row -> new java.util.TreeMap<>(row)).toList() + "|"
                + new java.util.TreeMap<>(source)));
        result.put("normalizedInput", approvedInput);
        // The recipe apply compares with its own locked preflight, and receipt later checks the
        // read-back against it.
        result.put("approvedRecipe", Map.of("organizationPartyId", organizationPartyId,
                "currencyUomId", input.get("currencyUomId"),
                "transactionDate", instant.toString(), "timeZone", accountingZone.getId(),
                "businessDate", businessDate.toString(),
                "entries", entries, "periods", approvedPeriods,
                "accounts", approvedAccounts, "sourceDividend", source));
        // Predicted post-payment balances, derived from the baselines and planned entries by the
        // same calculation verifyDeltas uses.
        result.put("expectedBalances", expectedBalances(balances, entries));
        result.put("readOnly", true);
        result.put("commercialMutationPerformed", false);
        return result;
    }

    /**
     * Applies planned entries to each baseline row. Entries on the row's account are summed into
     * debit and credit. Posted and ending balances move by the net in the row's normal direction,
     * beginning balance stays as it was, and posted debits and credits grow by the raw sums.
     */
    private static List<Map<String, Object>> expectedBalances(
            List<Map<String, Object>> before, List<Map<String, Object>> entries) {
        var result = new java.util.ArrayList<Map<String, Object>>();
        for (var row : before) {
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            for (var entry : entries) {
                if (entry.get("glAccountId").equals(row.get("glAccountId"))) {
                    if ("D".equals(entry.get("debitCreditFlag"))) {
                        debit = debit.add(CommercialLedgerService.decimal(entry.get("amount")));
                    } else {
                        credit = credit.add(CommercialLedgerService.decimal(entry.get("amount")));
                    }
                }
            }
            // A row whose isDebit is "Y" nets debit minus credit; anything else nets credit minus
            // debit. A credit-normal row debited 500 therefore shows posted and ending balances
            // 500 lower and postedDebits 500 higher.
            BigDecimal net = "Y".equals(row.get("isDebit")) ? debit.subtract(credit)
                    : credit.subtract(debit);
            var next = new java.util.LinkedHashMap<>(row);
            for (String key : List.of("postedBalance", "endingBalance")) {
                next.put(key, CommercialLedgerService.decimal(row.get(key)).add(net).toPlainString());
            }
            next.put("postedDebits", CommercialLedgerService.decimal(row.get("postedDebits"))
                    .add(debit).toPlainString());
            next.put("postedCredits", CommercialLedgerService.decimal(row.get("postedCredits"))
                    .add(credit).toPlainString());
            result.add(next);
        }
        return result;
    }

    /**
     * Recomputes the expectation from the before baseline and entries, then compares it with the
     * read-back row by row. It relies on preflight and receipt producing rows in the same order.
     */
    private static void verifyDeltas(Map<String, Object> before, Map<String, Object> after) {
        var expected = expectedBalances(CommercialLedgerService.maps(before.get("balances")),
                CommercialLedgerService.maps(before.get("entries")));
        var actual = CommercialLedgerService.maps(after.get("balances"));
        if (expected.size() != actual.size()) {
            throw new CommercialLedgerService.KnownFailure(
                    "LEDGER_BALANCE_DELTA_MISMATCH", "Payment summary count differs");
        }
        for (int i = 0; i < expected.size(); i += 1) {
            // Organization, period and account must line up at each index before any amount is
            // compared.
            for (String key : List.of("organizationPartyId", "timePeriodId", "glAccountId")) {
                if (!expected.get(i).get(key).equals(actual.get(i).get(key))) {
                    throw new CommercialLedgerService.KnownFailure(
                            "LEDGER_BALANCE_DELTA_MISMATCH", "Payment summary identity differs");
                }
            }
            // Amounts are compared with compareTo, so 500 and 500.00 count as equal. A null actual
            // value fails.
            for (String key : List.of("postedBalance", "beginningBalance", "endingBalance",
                    "postedDebits", "postedCredits")) {
                if (actual.get(i).get(key) == null || CommercialLedgerService.decimal(expected.get(i).get(key))
                        .compareTo(CommercialLedgerService.decimal(actual.get(i).get(key))) != 0) {
                    throw new CommercialLedgerService.KnownFailure(
                            "LEDGER_BALANCE_DELTA_MISMATCH",
                            "Payment balances did not move by the approved payment");
                }
            }
        }
    }

    /**
     * Shared wrapper for preview, reconcile and authorized. It runs work with authorization
     * disabled and turns a KnownFailure into an error map with its code. Any other exception
     * becomes a generic read failure, so callers receive a map and never an exception.
     */
    private Map<String, Object> context(Work work) {
        var ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            return work.run(ec);
        } catch (CommercialLedgerService.KnownFailure failure) {
            return CommercialLedgerService.error(failure.code, failure.getMessage());
        } catch (Exception failure) {
            return CommercialLedgerService.error("LEDGER_READ_FAILED",
                    "Native payment records cannot be read");
        } finally {
            if (!disabled) {
                ec.getArtifactExecution().enableAuthz();
            }
            // The context is destroyed after every call, including failures, so work must not keep
            // ec beyond run.
            ec.destroy();
        }
    }

    /**
     * Copies the account's code and name into the planned line for display. amount is a plain
     * string, so the line can be compared with receipt read-back values through
     * CommercialLedgerService.decimal.
     */
    private static Map<String, Object> plannedEntry(Map<String, Object> account,
            String debitCreditFlag, BigDecimal amount, String paymentStep) {
        return Map.of("glAccountId", account.get("glAccountId"),
                "accountCode", account.get("accountCode"),
                "accountName", account.get("accountName"),
                "debitCreditFlag", debitCreditFlag,
                "amount", amount.toPlainString(),
                "paymentStep", paymentStep);
    }

    /**
     * Returns an empty map when the value is absent or not a map, so a missing approvedRecipe
     * fails the comparisons instead of throwing.
     */
    private static Map<String, Object> child(Map<String, Object> source, String key) {
        return source.get(key) instanceof Map<?, ?> value
                ? (Map<String, Object>) value : Map.of();
    }

    /**
     * Returns "sha256:" plus the lowercase hex digest of the UTF-8 bytes.
     */
    private static String fingerprint(String value) {
        try {
            return "sha256:" + java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Callback type that lets context supply the execution context and handle failures for each
     * read-only operation.
     */
    @FunctionalInterface
    private interface Work {
        Map<String, Object> run(org.cyrono.context.ExecutionContext executionContext);
    }
}
