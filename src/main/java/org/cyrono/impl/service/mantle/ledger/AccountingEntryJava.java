/*
 * Creates, updates and deletes AcctgTransEntry records through the entity services, but first
 * loads the parent AcctgTrans and refuses with an error if it is posted. Each operation passes a
 * copy of the context plus the transaction to the service. Create also turns a negative amount
 * into a positive one with the opposite debit or credit flag.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/** Create, update and delete of accounting transaction entries, refused once the transaction is posted. */
public final class AccountingEntryJava {
    private AccountingEntryJava() {
    }

    public static Map<String, Object> createAcctgTransEntry(ExecutionContext ec) {
        // The context is copied so that changes to the amount and flag stay out of the shared
        // context.
        Map<String, Object> input = new LinkedHashMap<>(ec.getContext());
        EntityValue transaction = (EntityValue) input.get("acctgTrans");
        // A transaction passed in as "acctgTrans" is used as is; otherwise it is queried and
        // locked.
        if (!JavaTemplateExpander.truth(transaction)) transaction = findTransaction(ec);
        if (posted(ec, transaction, "create entry for")) return Map.of();
        input.put("acctgTrans", transaction);
        BigDecimal amount = (BigDecimal) input.get("amount");
        // A negative amount is stored as its absolute value with the flag flipped: -50 with "D"
        // becomes 50 with "C", and any flag other than "D", including null, becomes "D".
        if (amount.signum() < 0) {
            input.put("amount", amount.abs());
            input.put("debitCreditFlag", "D".equals(input.get("debitCreditFlag")) ? "C" : "D");
        }
        Map<String, Object> result = ec.getService().sync()
                .name("create#mantle.ledger.transaction.AcctgTransEntry").parameters(input).call();
        Map<String, Object> output = new LinkedHashMap<>();
        // Only the new entry's sequence id is returned, and only when the create service supplied
        // one.
        if (result != null && result.containsKey("acctgTransEntrySeqId"))
            output.put("acctgTransEntrySeqId", result.get("acctgTransEntrySeqId"));
        return output;
    }

    public static Map<String, Object> updateAcctgTransEntry(ExecutionContext ec) { return change(ec, "update"); }
    public static Map<String, Object> deleteAcctgTransEntry(ExecutionContext ec) { return change(ec, "delete"); }

    private static Map<String, Object> change(ExecutionContext ec, String operation) {
        // Update and delete always re-read the transaction, ignoring any acctgTrans already in the
        // context.
        EntityValue transaction = findTransaction(ec);
        if (posted(ec, transaction, operation + " entry for")) return Map.of();
        Map<String, Object> input = new LinkedHashMap<>(ec.getContext());
        input.put("acctgTrans", transaction);
        ec.getService().sync().name(operation + "#mantle.ledger.transaction.AcctgTransEntry")
                .parameters(input).call();
        return Map.of();
    }

    private static EntityValue findTransaction(ExecutionContext ec) {
        // The whole context serves as the condition map, and forUpdate keeps the row locked for
        // the surrounding transaction while the entry changes.
        return ec.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition(ec.getContext()).forUpdate(true).one();
    }

    private static boolean posted(ExecutionContext ec, EntityValue transaction, String operation) {
        // Only an exact "Y" counts as posted; for an update the message reads "Cannot update entry
        // for transaction [id], already posted."
        if (!"Y".equals(transaction.get("isPosted"))) return false;
        ec.getMessage().addError("Cannot " + operation + " transaction ["
                + ec.getContext().get("acctgTransId") + "], already posted.");
        return true;
    }
}
