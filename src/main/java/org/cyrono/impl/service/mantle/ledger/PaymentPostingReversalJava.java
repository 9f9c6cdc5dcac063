/*
 * Reverses the ledger postings of a payment or of a single payment application. revertPaymentPost
 * reverses every unreversed incoming or outgoing payment transaction. revertPaymentApplicationPost
 * reverses the application's own transaction when exactly one exists. When there is none, it finds
 * the payment transaction that holds an accounts payable or receivable entry, unposts and deletes
 * it, and reposts the payment. Values are put into the context as they are found because message
 * texts contain ${...} placeholders that are expanded from it.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class PaymentPostingReversalJava {

    private static final String LEDGER = "mantle.ledger.LedgerServices.";
    /**
     * Passed to the IN condition as one comma-separated string.
     */
    private static final String PAYMENT_TYPES = "AttOutgoingPayment,AttIncomingPayment";

    private PaymentPostingReversalJava() { }

    public static Map<String, Object> revertPaymentPost(ExecutionContext eci) {
        Map<String, Object> context = eci.getContext();
        EntityList transactions = transactions(eci, "paymentId", context.get("paymentId"), PAYMENT_TYPES).list();
        // Both the list and each transaction go into the context so the message placeholders can
        // resolve them.
        context.put("acctgTransList", transactions);
        if (transactions.isEmpty()) {
            // Finding nothing is reported as information, not as an error.
            message(eci, "No accounting transaction found for Payment ${paymentId}, not posting reverse transaction.", false);
            return Map.of();
        }
        for (EntityValue transaction : transactions) {
            context.put("acctgTrans", transaction);
            // deleteIfNotPosted is passed as true for each transaction; stopping on an error
            // leaves any remaining transactions unreversed.
            Map<String, Object> result = call(eci, LEDGER + "post#ReverseAcctgTrans", fields(
                    "acctgTransId", transaction.get("acctgTransId"), "deleteIfNotPosted", true));
            context.put("revOut", result);
            if (eci.getMessage().hasError()) return Map.of();
            // The message is added only when the service returns a reverse transaction ID.
            if (JavaTemplateExpander.truth(result.get("acctgTransId"))) {
                message(eci, "Created reverse transaction ${revOut.acctgTransId} from tx ${acctgTrans.acctgTransId} for payment ${paymentId}", false);
            }
        }
        return Map.of();
    }

    public static Map<String, Object> revertPaymentApplicationPost(ExecutionContext eci) {
        Map<String, Object> context = eci.getContext();
        // The application row is locked for the rest of the transaction.
        EntityValue application = eci.getEntity().find("mantle.account.payment.PaymentApplication")
                .condition("paymentApplicationId", context.get("paymentApplicationId"))
                .forUpdate(true)
                .one();
        context.put("paymentApplication", application);

        EntityList transactions = transactions(eci, "paymentApplicationId", context.get("paymentApplicationId"),
                "AttOutgoingPaymentAp,AttIncomingPaymentAp,AttPaymentInOutAppl,AttInvoiceInOutAppl,AttPaymentApplied").list();
        context.put("acctgTransList", transactions);
        if (!transactions.isEmpty()) {
            // More than one open application transaction is treated as an error and nothing is
            // reversed.
            if (transactions.size() != 1) {
                message(eci, "Found more than one accounting transaction for Payment Application ${paymentApplicationId}, may already be reversed, not posting reverse transaction.", true);
                return Map.of();
            }
            Map<String, Object> result = call(eci, LEDGER + "post#ReverseAcctgTrans", fields(
                    "acctgTransId", transactions.get(0).get("acctgTransId"), "deleteIfNotPosted", true));
            // A revOut already in the context is updated with the new result rather than replaced,
            // so the placeholder in the message reads the latest acctgTransId; a null result
            // leaves it as it was.
            Map<String, Object> reverse = (Map<String, Object>) context.get("revOut");
            if (reverse == null) {
                reverse = result;
                context.put("revOut", reverse);
            } else if (result != null) {
                reverse.putAll(result);
            }
            if (eci.getMessage().hasError()) return Map.of();
            if (JavaTemplateExpander.truth(reverse.get("acctgTransId"))) {
                message(eci, "Created reverse transaction ${revOut.acctgTransId} from tx ${acctgTransList[0].acctgTransId} for payment application ${paymentApplicationId}", false);
            }
            return Map.of();
        }

        // no application transaction: the application was posted with the payment, so repost the payment without it
        EntityList payments = transactions(eci, "paymentId", application.get("paymentId"),
                "AttOutgoingPayment,AttIncomingPayment").list();
        context.put("paymentTransList", payments);
        EntityValue arAp = null;
        context.put("arApTrans", null);
        for (EntityValue payment : payments) {
            context.put("paymentTrans", payment);
            // Only the first payment transaction with an accounts payable or receivable entry is
            // chosen; later ones are not examined.
            EntityList entries = eci.getEntity().find("mantle.ledger.transaction.AcctgTransEntryGlAccount")
                    .condition("acctgTransId", payment.get("acctgTransId"))
                    .condition("glAccountClassEnumId", EntityCondition.IN, "ACCOUNTS_PAYABLE,ACCOUNTS_RECEIVABLE")
                    .list();
            context.put("arApEntryList", entries);
            if (!entries.isEmpty()) {
                arAp = payment;
                context.put("arApTrans", arAp);
                break;
            }
        }
        if (arAp == null) {
            message(eci, "No accounting transaction found for Payment Application ${paymentApplicationId}, not posting reverse transaction.", false);
            return Map.of();
        }
        // The steps run in order: unpost, then delete, then repost; each stops on an error before
        // the next one runs.
        call(eci, LEDGER + "unpost#AcctgTrans", fields("acctgTransId", arAp.get("acctgTransId")));
        if (eci.getMessage().hasError()) return Map.of();
        call(eci, LEDGER + "delete#AcctgTrans", fields("acctgTransId", arAp.get("acctgTransId")));
        if (eci.getMessage().hasError()) return Map.of();
        // The repost's result and any error it adds are left to the caller.
        call(eci, "mantle.ledger.PaymentAutoPostServices.post#Payment", fields("paymentId", application.get("paymentId")));
        return Map.of();
    }

    private static EntityFind transactions(ExecutionContext eci, String key, Object id, String types) {
        return eci.getEntity().find("mantle.ledger.transaction.AcctgTrans")
                .condition(key, id)
                .condition("reversedByAcctgTransId", null)
                .condition("reverseOfAcctgTransId", null)
                .condition("acctgTransTypeEnumId", EntityCondition.IN, types);
    }

    /**
     * May return null, which revertPaymentApplicationPost tolerates when merging into revOut.
     */
    private static Map<String, Object> call(ExecutionContext eci, String name, Map<String, Object> in) {
        return eci.getService().sync().name(name).parameters(in).call();
    }

    private static void message(ExecutionContext eci, String text, boolean error) {
        // Expands the ${...} placeholders in the text before it is added as an error or as an info
        // message.
        String expanded = eci.getResource().expand(text, "");
        if (error) eci.getMessage().addError(expanded);
        else eci.getMessage().addMessage(expanded, "info");
    }

    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Later duplicate keys overwrite earlier ones; an odd argument count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
}
