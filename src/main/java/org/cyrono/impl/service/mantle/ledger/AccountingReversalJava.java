/*
 * Reverses accounting transactions. revertInvoicePost finds an invoice's transactions of invoice
 * types that neither were reversed nor are reversals, and calls post#ReverseAcctgTrans for each
 * with deleteIfNotPosted. postReverseAcctgTrans deletes or refuses an unposted transaction and
 * refuses one already reversed. Otherwise it copies the header and entries with debit and credit
 * swapped, then sends the copy to the error journal, posts it, or leaves it unposted when
 * createOnly is set. Working values go into the shared context, where the message templates and
 * the output read them.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AccountingReversalJava {
    private static final String LEDGER = "mantle.ledger.LedgerServices.";
    /**
     * Transaction types treated as invoice postings; the same list is also placed in the context
     * as allInvoiceTxTypes.
     */
    private static final List<String> INVOICE_TYPES = List.of("AttSalesInvoice", "AttVendRtnInvoice",
            "AttPurchaseInvoice", "AttCustRtnInvoice", "AttCreditMemo", "AttVendCreditMemo",
            "AttPayrollInvoice", "AttTaxInvoice", "AttGarnishmentInvoice", "AttCommissionInvoice",
            "AttInvoiceAdjust");

    private AccountingReversalJava() {
    }

    public static Map<String, Object> revertInvoicePost(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        c.put("allInvoiceTxTypes", INVOICE_TYPES);
        // The null conditions keep only transactions that are not yet reversed and are not
        // reversals themselves.
        EntityList transactions = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition("invoiceId", c.get("invoiceId")).condition("reversedByAcctgTransId", null)
                .condition("reverseOfAcctgTransId", null)
                .condition("acctgTransTypeEnumId", EntityCondition.IN, INVOICE_TYPES).list();
        c.put("acctgTransList", transactions);
        if (transactions.isEmpty()) {
            ec.getLogger().log(400, "No accounting transaction found for Invoice " + c.get("invoiceId")
                    + ", not posting reverse transaction", null);
            return Map.of();
        }
        // The loop stops at the first error, and reversals already made for earlier transactions
        // remain.
        for (EntityValue transaction : transactions) {
            c.put("acctgTrans", transaction);
            Map<String, Object> result = ec.getService().sync().name(LEDGER + "post#ReverseAcctgTrans")
                    .parameters(fields("acctgTransId", transaction.get("acctgTransId"), "deleteIfNotPosted", true)).call();
            c.put("revOut", result);
            if (ec.getMessage().hasError()) return Map.of();
            // The message is added only when the service output carries an acctgTransId.
            if (truth(result.get("acctgTransId"))) message(ec, "Created reverse transaction ${revOut.acctgTransId} from tx ${acctgTrans.acctgTransId} for invoice ${invoiceId}", false);
        }
        return Map.of();
    }

    public static Map<String, Object> postReverseAcctgTrans(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The context map serves as the find condition, and the row is read for update before it
        // is changed.
        EntityValue transaction = ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .forUpdate(true).condition(c).one();
        c.put("acctgTrans", transaction);
        if (!"Y".equals(transaction.get("isPosted"))) {
            // With deleteIfNotPosted an unposted transaction is deleted instead of reversed;
            // without it, the result is an error.
            if (truth(c.get("deleteIfNotPosted"))) {
                if (!call(ec, LEDGER + "delete#AcctgTrans", fields("acctgTransId", c.get("acctgTransId")), false)) return output(c);
                message(ec, "Deleted unposted transaction ${acctgTransId} instead of creating new reverse transaction", false);
            } else message(ec, "Not reversing transaction ${acctgTransId}, transaction is not posted", true);
            return output(c);
        }
        // A transaction already linked to a reversal is refused with an error.
        if (truth(transaction.get("reversedByAcctgTransId"))) {
            message(ec, "Not reversing transaction ${acctgTransId}, already reversed by transaction ${acctgTrans.reversedByAcctgTransId}", true);
            return output(c);
        }
        EntityList entries = ec.getEntity().find("mantle.ledger.transaction.AcctgTransEntry")
                .orderBy("acctgTransEntrySeqId").condition("acctgTransId", c.get("acctgTransId")).list();
        c.put("acctgTransEntryList", entries);
        EntityValue reverse = transaction.cloneValue();
        c.put("reverseAcctgTrans", reverse);
        // The copied id is cleared so setSequencedIdPrimary assigns a new one before create.
        reverse.set("acctgTransId", null);
        reverse.setSequencedIdPrimary();
        reverse.set("reverseOfAcctgTransId", c.get("acctgTransId"));
        reverse.set("isPosted", "N");
        reverse.create();
        Object reverseId = reverse.get("acctgTransId");
        c.put("reverseAcctgTransId", reverseId);
        c.put("useErrorJournal", false);
        for (EntityValue entry : entries) {
            c.put("acctgTransEntry", entry);
            EntityValue reverseEntry = entry.cloneValue();
            c.put("reverseAcctgTransEntry", reverseEntry);
            reverseEntry.set("acctgTransId", reverseId);
            // Each copied entry starts unreconciled.
            reverseEntry.set("reconcileStatusId", "AterNot");
            // "C" becomes "D" and every other value, including "D" or null, becomes "C"; for
            // example, a D 100 entry is copied as C 100.
            reverseEntry.set("debitCreditFlag", "C".equals(reverseEntry.get("debitCreditFlag")) ? "D" : "C");
            reverseEntry.create();
            // Any entry without an account sends the whole reversal to the error journal instead
            // of posting it.
            if (!truth(reverseEntry.get("glAccountId"))) c.put("useErrorJournal", true);
        }
        message(ec, "Created GL transaction ${reverseAcctgTransId} to reverse transaction ${acctgTransId}", false);
        if (truth(c.get("useErrorJournal"))) {
            // With merge true, the preference output is copied into the context, which is where
            // the next line reads it.
            if (!call(ec, LEDGER + "find#PartyAcctgPreference", fields("organizationPartyId",
                    transaction.get("organizationPartyId")), true)) return output(c);
            Map<?, ?> preference = (Map<?, ?>) c.get("partyAcctgPreference");
            if (preference != null && truth(preference.get("errorGlJournalId"))) {
                if (!call(ec, "update#mantle.ledger.transaction.AcctgTrans", fields(
                        "acctgTransId", reverse.get("acctgTransId"), "glJournalId", preference.get("errorGlJournalId")), false)) return output(c);
            }
        } else if (!truth(c.get("createOnly"))) {
            // Posting goes through post#AcctgTrans, so all of its checks apply to the reversal
            // too.
            if (!call(ec, LEDGER + "post#AcctgTrans", fields("acctgTransId", reverseId), false)) return output(c);
            message(ec, "Posted transaction ${reverseAcctgTransId}", false);
        }
        // The original is linked to the reversal on all three paths once no error is present.
        transaction.set("reversedByAcctgTransId", reverseId);
        transaction.update();
        // acctgTransId in the context is replaced by the reversal's id, so output returns the new
        // transaction.
        c.put("acctgTransId", reverseId);
        return output(c);
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Expands the text through the resource facade and adds it as an error or as an info message.
     */
    private static void message(ExecutionContext ec, String text, boolean error) {
        String expanded = ec.getResource().expand(text, "");
        if (error) ec.getMessage().addError(expanded);
        else ec.getMessage().addMessage(expanded, "info");
    }

    /**
     * Copies only acctgTransId, and leaves it out when it is null.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (c.get("acctgTransId") != null) out.put("acctgTransId", c.get("acctgTransId"));
        return out;
    }

    /**
     * merge copies every output value into the context, overwriting same-named keys. The result is
     * false when any error is present, including one added before this call.
     */
    private static boolean call(ExecutionContext ec, String name, Map<String, Object> in, boolean merge) {
        Map<String, Object> out = ec.getService().sync().name(name).parameters(in).call();
        if (merge && out != null) ec.getContext().putAll(out);
        return !ec.getMessage().hasError();
    }

    /**
     * Builds a map from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }
}
