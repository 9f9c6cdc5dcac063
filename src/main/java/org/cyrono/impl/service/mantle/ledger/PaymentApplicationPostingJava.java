/*
 * Posts a payment application to the ledger. It locks the application row, rejects invalid
 * combinations of payment and invoice references, refuses to post twice, then creates one
 * accounting transaction for each party side that has an accounting preference. Each transaction
 * gets two entries with opposite debit/credit flags, taken from payment types or invoice types
 * depending on whether the application links a payment to an invoice, a payment to a payment, or
 * an invoice to an invoice. Errors collect in the context's message facade and end processing with
 * an empty map, while useErrorJournal is threaded through every entry call into finish.
 */
package org.cyrono.impl.service.mantle.ledger;

import static org.cyrono.impl.service.mantle.ledger.PaymentAutoPostingJava.truth;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class PaymentApplicationPostingJava {
    private static final String APPLICATION = "mantle.account.payment.PaymentApplication";
    private static final String INVOICE_SERVICES = "mantle.ledger.InvoiceAutoPostServices.";
    /**
     * Transaction types checked when deciding whether this application is already posted; it
     * includes all four types this class assigns to new transactions.
     */
    private static final List<String> APPLICATION_TYPES = List.of("AttPayment", "AttDisbursement", "AttReceipt",
            "AttPaymentAdjust", "AttIncomingPayment", "AttOutgoingPayment", "AttOutgoingPaymentAp",
            "AttIncomingPaymentAp", "AttPaymentInOutAppl", "AttInvoiceInOutAppl", "AttPaymentApplied");

    private PaymentApplicationPostingJava() {}

    /**
     * Returns the acctgTransId of the last transaction created, or an empty map when nothing is
     * posted, including every error and skip path.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> postPaymentApplication(ExecutionContext ec) {
        Object id = ec.getContext().get("paymentApplicationId");
        // forUpdate locks the row, so concurrent postings of the same application wait here before
        // the already-posted check runs.
        EntityValue application = ec.getEntity().find(APPLICATION).forUpdate(true)
                .condition("paymentApplicationId", id).one();
        BigDecimal amount = application.getBigDecimal("amountApplied");
        // A zero amount is skipped quietly, but a null amount continues.
        if (amount != null && amount.signum() == 0) return Map.of();
        Object paymentId = application.get("paymentId");
        Object toPaymentId = application.get("toPaymentId");
        Object invoiceId = application.get("invoiceId");
        Object toInvoiceId = application.get("toInvoiceId");
        // Example: a row with toPaymentId set but an empty paymentId fails this first check, and
        // only its message is reported.
        if (truth(toPaymentId) && !truth(paymentId)) return invalid(ec, id, "has toPaymentId but no paymentId");
        if (truth(toInvoiceId) && !truth(invoiceId)) return invalid(ec, id, "has toInvoiceId but no invoiceId");
        if (!truth(paymentId) && !truth(invoiceId)) return invalid(ec, id, "has no paymentId and no invoiceId");
        if (truth(paymentId) && !truth(invoiceId) && !truth(toPaymentId)) return invalid(ec, id, "has paymentId but no invoiceId and no toPaymentId");
        // Any transaction returned by the unreversed query with one of the application types
        // blocks reposting, and the existing IDs are listed in the message.
        EntityList existing = PaymentAutoPostingJava.unreversed(ec).condition("paymentApplicationId", id)
                .condition("acctgTransTypeEnumId", EntityCondition.IN, APPLICATION_TYPES).list();
        if (!existing.isEmpty()) {
            ec.getMessage().addMessage("Payment Application " + id + " has already been posted in accounting transaction "
                    + existing.stream().map(x -> x.get("acctgTransId")).toList());
            return Map.of();
        }
        // load returns null without an error for an empty ID, so only references that are set but
        // missing stop processing, checked in this order.
        EntityValue payment = load(ec, "payment.Payment", "paymentId", paymentId, "from Payment");
        if (ec.getMessage().hasError()) return Map.of();
        EntityValue toPayment = load(ec, "payment.Payment", "paymentId", toPaymentId, "to Payment");
        if (ec.getMessage().hasError()) return Map.of();
        EntityValue invoice = load(ec, "invoice.Invoice", "invoiceId", invoiceId, "Invoice");
        if (ec.getMessage().hasError()) return Map.of();
        EntityValue toInvoice = load(ec, "invoice.Invoice", "invoiceId", toInvoiceId, "to Invoice");
        if (ec.getMessage().hasError()) return Map.of();
        if (truth(paymentId)) {
            // the payment must already be posted to an unearned revenue or prepaid expense account
            boolean foundUnappliedEntry = false;
            // One matching transaction with an entry in an UNEARNED_REVENUE or PREPAID_EXPENSE
            // class account is enough; otherwise the application is marked AtrPaymentNotPosted and
            // nothing is written.
            for (EntityValue tx : PaymentAutoPostingJava.unreversed(ec).condition("paymentId", paymentId)
                    .condition("acctgTransTypeEnumId", EntityCondition.IN, PaymentAutoPostingJava.PAYMENT_TYPES).list()) {
                long count = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntryGlAccount")
                        .condition("acctgTransId", tx.get("acctgTransId"))
                        .condition("glAccountClassEnumId", EntityCondition.IN, List.of("UNEARNED_REVENUE", "PREPAID_EXPENSE"))
                        .count();
                if (count > 0) foundUnappliedEntry = true;
            }
            if (!foundUnappliedEntry) {
                PaymentAutoPostingJava.result(application, "AtrPaymentNotPosted");
                return Map.of();
            }
        }
        // Parties and currency come from the payment when there is one, otherwise from the
        // invoice; the currency field is amountUomId on a payment and currencyUomId on an invoice.
        EntityValue base = truth(paymentId) ? payment : invoice;
        Map<String, Object> preferences = PaymentAutoPostingJava.call(ec, truth(paymentId)
                        ? "mantle.ledger.PaymentAutoPostServices.get#PaymentPartyAcctgPreferences"
                        : "mantle.ledger.InvoiceAutoPostServices.get#InvoicePartyAcctgPreferences",
                truth(paymentId) ? PaymentAutoPostingJava.fields("payment", payment) : PaymentAutoPostingJava.fields("invoice", invoice));
        if (ec.getMessage().hasError()) return Map.of();
        // If neither party has a preference, the result AtrNoAcctgPreference is recorded instead
        // of an error.
        if (preferences.get("fromPartyAcctgPreference") == null && preferences.get("toPartyAcctgPreference") == null) {
            PaymentAutoPostingJava.result(application, "AtrNoAcctgPreference");
            return Map.of();
        }
        // When appliedDate is empty, the transaction date falls back to the payment's
        // effectiveDate.
        Object date = truth(application.get("appliedDate")) ? application.get("appliedDate") : PaymentAutoPostingJava.get(payment, "effectiveDate");
        List<PaymentAutoPostingJava.Side> sides = new ArrayList<>();
        // The from side (outgoing) comes first, with fromPartyId as organization; the to side
        // swaps the parties. A side without a preference gets no transaction.
        for (Boolean b : List.of(true, false)) {
            boolean outgoing = b;
            Map<?, ?> preference = (Map<?, ?>) preferences.get((outgoing ? "from" : "to") + "PartyAcctgPreference");
            if (preference == null) continue;
            // Payment plus invoice gives AttOutgoingPaymentAp or AttIncomingPaymentAp by side,
            // payment plus toPayment gives AttPaymentInOutAppl, and an invoice without a payment
            // gives AttInvoiceInOutAppl.
            String type = truth(paymentId)
                    ? (truth(invoiceId) ? (outgoing ? "AttOutgoingPaymentAp" : "AttIncomingPaymentAp") : "AttPaymentInOutAppl")
                    : "AttInvoiceInOutAppl";
            EntityValue tx = PaymentAutoPostingJava.createTransaction(ec, PaymentAutoPostingJava.fields(
                    "acctgTransTypeEnumId", type,
                    "organizationPartyId", base.get(outgoing ? "fromPartyId" : "toPartyId"),
                    "otherPartyId", base.get(outgoing ? "toPartyId" : "fromPartyId"),
                    "amountUomId", base.get(truth(paymentId) ? "amountUomId" : "currencyUomId"),
                    "paymentId", paymentId, "toPaymentId", toPaymentId, "invoiceId", invoiceId,
                    "toInvoiceId", toInvoiceId, "paymentApplicationId", id, "transactionDate", date));
            if (ec.getMessage().hasError()) return Map.of();
            sides.add(new PaymentAutoPostingJava.Side(outgoing, preference, tx));
        }
        // Example: on the from side payable is Y, the payment entry is credited and the invoice
        // entry debited; on the to side payable is N and the flags swap, each entry for the full
        // amount.
        boolean useErrorJournal = false;
        for (PaymentAutoPostingJava.Side side : sides) {
            String payable = side.outgoing ? "Y" : "N";
            String oppositePayable = side.outgoing ? "N" : "Y";
            String flag = side.outgoing ? "C" : "D";
            String oppositeFlag = side.outgoing ? "D" : "C";
            if (truth(paymentId)) {
                useErrorJournal = PaymentAutoPostingJava.typeEntry(ec, side, payment.get("paymentTypeEnumId"), amount, "N", payable, flag, useErrorJournal);
                if (ec.getMessage().hasError()) return Map.of();
                if (truth(invoiceId)) {
                    useErrorJournal = invoiceEntry(ec, side, invoice, amount, payable, oppositeFlag, useErrorJournal);
                } else {
                    useErrorJournal = PaymentAutoPostingJava.typeEntry(ec, side, toPayment.get("paymentTypeEnumId"), amount, "N", oppositePayable, oppositeFlag, useErrorJournal);
                }
            } else {
                // For invoice to invoice, the source invoice takes the opposite payable flag with
                // this side's flag, and the target invoice takes the reverse of both.
                useErrorJournal = invoiceEntry(ec, side, invoice, amount, oppositePayable, flag, useErrorJournal);
                if (ec.getMessage().hasError()) return Map.of();
                useErrorJournal = invoiceEntry(ec, side, toInvoice, amount, payable, oppositeFlag, useErrorJournal);
            }
            if (ec.getMessage().hasError()) return Map.of();
        }
        // finish runs only after every side has both entries and receives the flag accumulated
        // across all of them.
        PaymentAutoPostingJava.finish(ec, sides, useErrorJournal);
        // AtrSuccess is recorded only if finish added no error.
        if (!ec.getMessage().hasError()) PaymentAutoPostingJava.result(application, "AtrSuccess");
        // With both sides posted, this is the to side's transaction.
        return sides.isEmpty() ? Map.of() : PaymentAutoPostingJava.fields("acctgTransId", sides.get(sides.size() - 1).tx.get("acctgTransId"));
    }

    /**
     * Looks up the account for the invoice type, the organization of the side's transaction and
     * the payable flag, then writes one entry. A missing glAccountId does not stop the entry; it
     * turns useErrorJournal on, and |= keeps it on once set.
     */
    @SuppressWarnings("unchecked")
    private static boolean invoiceEntry(ExecutionContext ec, PaymentAutoPostingJava.Side side, EntityValue invoice, Object amount,
            String payable, String flag, boolean useErrorJournal) {
        Map<String, Object> account = PaymentAutoPostingJava.call(ec, INVOICE_SERVICES + "get#InvoiceTypeTransType",
                PaymentAutoPostingJava.fields("invoiceTypeEnumId", invoice.get("invoiceTypeEnumId"),
                        "organizationPartyId", side.tx.get("organizationPartyId"), "isPayable", payable));
        if (ec.getMessage().hasError()) return useErrorJournal;
        useErrorJournal |= !truth(account.get("glAccountId"));
        PaymentAutoPostingJava.entry(ec, side.tx, amount, flag, account);
        return useErrorJournal;
    }

    /**
     * Entity names are resolved under mantle.account., so callers pass names such as
     * payment.Payment.
     */
    private static EntityValue load(ExecutionContext ec, String entity, String field, Object id, String label) {
        if (!truth(id)) return null;
        EntityValue value = ec.getEntity().find("mantle.account." + entity).condition(field, id).one();
        if (value == null) ec.getMessage().addError("Could not find " + label + " with ID " + id);
        return value;
    }

    /**
     * Adds the error and returns an empty map, so callers can return its result directly.
     */
    private static Map<String, Object> invalid(ExecutionContext ec, Object id, String detail) {
        ec.getMessage().addError("PaymentApplication " + id + " not valid, " + detail);
        return Map.of();
    }
}
