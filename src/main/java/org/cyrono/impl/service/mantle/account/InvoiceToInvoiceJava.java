/*
 * Applies one invoice's amount against another invoice by creating a PaymentApplication between
 * them. applyInvoiceToInvoice loads both invoices and gets their totals through get#InvoiceTotal.
 * It caps the amount at both unpaid totals and checks currency, parties and statuses. It then
 * creates the application and re-totals each side so that a fully paid invoice moves to a paid
 * status. All steps share the context map c, keeping lookups and service results under fixed keys
 * (invoice, toInvoice, totalOut, toTotalOut, afterOut, toAfterOut). output then picks the service
 * result from c.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ArtifactExecutionFacadeImpl;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class InvoiceToInvoiceJava {
    /**
     * Statuses in which either invoice may take part; receivable and payable statuses share one
     * set, and a status outside it makes the apply return without creating anything.
     */
    private static final Set<String> APPLICABLE_STATUSES = Set.of("InvoiceFinalized", "InvoiceSent", "InvoiceAcked",
            "InvoicePmtRecvd", "InvoiceApproved", "InvoicePmtSent", "InvoiceWriteOff");

    private InvoiceToInvoiceJava() {
    }

    /**
     * Returns paymentApplicationId and amountApplied where set. amountApplied stays 0.0 on every
     * return before the capped amount is committed. Currency and party mismatches are added as
     * errors, while ineligible statuses are only info messages.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> applyInvoiceToInvoice(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The from invoice is found using the whole context as conditions and the to invoice by
        // toInvoiceId; findOne merges into a map already held under that key instead of replacing
        // it.
        findOne(c, "invoice", ec.getEntity().find("mantle.account.invoice.Invoice").condition(c).one());
        findOne(c, "toInvoice", ec.getEntity().find("mantle.account.invoice.Invoice")
                .condition("invoiceId", c.get("toInvoiceId")).one());
        c.put("amountApplied", new BigDecimal("0.0"));
        if (!total(ec, c, "invoiceId", "totalOut")) {
            return output(c);
        }
        if (!total(ec, c, "toInvoiceId", "toTotalOut")) {
            return output(c);
        }

        // The amount is capped twice. A missing or larger amount becomes the from invoice's unpaid
        // total, and anything above the to invoice's unpaid total is then cut. For example, amount
        // 150 with unpaid totals 100 and 80 becomes 100, then 80.
        Object amount = c.get("amount");
        Object unpaid = get(c.get("totalOut"), "unpaidTotal");
        if (!truth(amount) || JavaValueComparison.greaterThan(amount, unpaid)) {
            amount = unpaid;
        }
        Object toUnpaid = get(c.get("toTotalOut"), "unpaidTotal");
        if (JavaValueComparison.greaterThan(amount, toUnpaid)) {
            amount = toUnpaid;
        }
        c.put("amount", amount);

        // A zero amount means nothing is left to apply; instead the existing applications between
        // the two invoices are listed, and a lone one is reported as paymentApplicationId.
        if (JavaValueComparison.equal(amount, new BigDecimal("0.0"))) {
            EntityList existing = ec.getEntity().find("mantle.account.payment.PaymentApplication")
                    .condition("invoiceId", c.get("invoiceId")).condition("toInvoiceId", c.get("toInvoiceId")).list();
            c.put("paymentApplicationList", existing);
            if (existing != null && existing.size() == 1) {
                c.put("paymentApplicationId", existing.get(0).get("paymentApplicationId"));
            }
            return output(c);
        }

        Map<?, ?> invoice = (Map<?, ?>) c.get("invoice");
        Map<?, ?> toInvoice = (Map<?, ?>) c.get("toInvoice");
        // All three checks run before returning, so every mismatch is reported at once; the from
        // invoice's two parties must be the to invoice's parties swapped.
        if (!JavaValueComparison.equal(invoice.get("currencyUomId"), toInvoice.get("currencyUomId"))) {
            ec.getMessage().addError(ec.getResource().expand(
                    "Cannot apply invoice ${invoiceId} to invoice ${toInvoiceId}, from invoice has a different currency (${invoice.currencyUomId}) than to invoice (${toInvoice.currencyUomId})",
                    ""));
        }
        if (!JavaValueComparison.equal(invoice.get("fromPartyId"), toInvoice.get("toPartyId"))) {
            ec.getMessage().addError(ec.getResource().expand(
                    "Cannot apply invoice ${invoiceId} to invoice ${toInvoiceId}, from invoice is from a different party (${invoice.fromPartyId}) than to invoice is to (${toInvoice.toPartyId})",
                    ""));
        }
        if (!JavaValueComparison.equal(invoice.get("toPartyId"), toInvoice.get("fromPartyId"))) {
            ec.getMessage().addError(ec.getResource().expand(
                    "Cannot apply invoice ${invoiceId} to invoice ${toInvoiceId}, from invoice is to a different party (${invoice.toPartyId}) than to invoice is from (${toInvoice.fromPartyId})",
                    ""));
        }
        // Tests every error in the message facade, so an error raised earlier in the same run also
        // stops the apply here.
        if (!ec.getMessage().getErrors().isEmpty()) {
            return output(c);
        }
        // An ineligible status is logged with the artifact stack and reported as info rather than
        // as an error, so hasError stays false for the caller.
        if (!applicable(invoice.get("statusId"))) {
            ec.getLogger().log(300, "Not applying invoice " + c.get("invoiceId") + " in status "
                    + invoice.get("statusId") + " to invoice " + c.get("toInvoiceId") + " stack: "
                    + ((ArtifactExecutionFacadeImpl) ec.getArtifactExecution()).getStackNameString(), null);
            ec.getMessage().addMessage(ec.getResource().expand(
                    "Not applying invoice ${invoiceId} in status ${invoice.statusId} to invoice ${toInvoiceId}, from invoice must be Finalized, Sent, Acknowledged, or Payment Received for Receivable OR Approved or Payment Sent for Payable",
                    ""), "info");
            return output(c);
        }
        if (!applicable(toInvoice.get("statusId"))) {
            ec.getLogger().log(300,
                    "Not applying invoice " + c.get("invoiceId") + " to invoice " + c.get("toInvoiceId") + " in status "
                            + toInvoice.get("statusId") + " stack: "
                            + ((ArtifactExecutionFacadeImpl) ec.getArtifactExecution()).getStackNameString(),
                    null);
            ec.getMessage().addMessage(ec.getResource().expand(
                    "Not applying invoice ${invoiceId} to invoice ${toInvoiceId} in status ${toInvoice.statusId}, to invoice must be Finalized, Sent, Acknowledged, or Payment Received for Receivable OR Approved or Payment Sent for Payable",
                    ""), "info");
            return output(c);
        }
        // Each invoice goes through the payment status check; any error it adds ends the apply
        // before anything is created.
        if (!call(ec, c, "mantle.account.PaymentServices.check#InvoiceStatusForPayment",
                fields("invoiceId", c.get("invoiceId")), null)) {
            return output(c);
        }
        if (!call(ec, c, "mantle.account.PaymentServices.check#InvoiceStatusForPayment",
                fields("invoiceId", c.get("toInvoiceId")), null)) {
            return output(c);
        }

        c.put("amountApplied", c.get("amount"));
        // The applied date is the later of the two invoice dates. When one date is missing the
        // other is used, and with neither the user's current timestamp is used.
        Object date = invoice.get("invoiceDate");
        Object toDate = toInvoice.get("invoiceDate");
        if (date != null && toDate != null) {
            date = JavaValueComparison.greaterThan(date, toDate) ? date : toDate;
        } else {
            date = truth(date) ? date : truth(toDate) ? toDate : ec.getUser().getNowTimestamp();
        }
        c.put("appliedDate", date);
        // The "context" output merges the create result into c, which is where output later looks
        // for paymentApplicationId.
        if (!call(ec, c, "create#mantle.account.payment.PaymentApplication",
                fields("invoiceId", c.get("invoiceId"), "toInvoiceId", c.get("toInvoiceId"), "billingAccountId",
                        c.get("billingAccountId"), "overrideGlAccountId", c.get("overrideGlAccountId"), "amountApplied",
                        c.get("amountApplied"), "appliedDate", date),
                "context")) {
            return output(c);
        }
        // The from invoice is updated first, then the target; an error on the first skips the
        // second.
        if (!updatePaidStatus(ec, c, false)) {
            return output(c);
        }
        if (!updatePaidStatus(ec, c, true)) {
            return output(c);
        }
        return output(c);
    }

    /**
     * Re-totals one side after the application and, if its unpaid total is now zero, moves it to a
     * paid status. InvoiceFinalized, InvoiceSent and InvoiceAcked go to InvoicePmtRecvd,
     * InvoiceApproved goes to InvoicePmtSent, and any other status is left unchanged. Returns
     * false only when a service call left an error.
     */
    private static boolean updatePaidStatus(ExecutionContext ec, Map<String, Object> c, boolean target) {
        String id = target ? "toInvoiceId" : "invoiceId";
        String record = target ? "toInvoice" : "invoice";
        String out = target ? "toAfterOut" : "afterOut";
        if (!total(ec, c, id, out)) {
            return false;
        }
        // The invoice is re-read so the status test sees its current record; the from side again
        // uses the context as conditions.
        EntityValue current = target ? ec.getEntity().find("mantle.account.invoice.Invoice")
                .condition("invoiceId", c.get(id)).one() : ec.getEntity().find("mantle.account.invoice.Invoice")
                        .condition(c).one();
        findOne(c, record, current);
        Object unpaid = get(c.get(out), "unpaidTotal");
        if (JavaValueComparison.equal(unpaid, new BigDecimal("0.0"))) {
            Object status = get(c.get(record), "statusId");
            if ("InvoiceFinalized".equals(status) || "InvoiceSent".equals(status) || "InvoiceAcked".equals(status)) {
                return call(ec, c, "update#mantle.account.invoice.Invoice",
                        fields("invoiceId", c.get(id), "statusId", "InvoicePmtRecvd"), null);
            }
            if ("InvoiceApproved".equals(status)) {
                return call(ec, c, "update#mantle.account.invoice.Invoice",
                        fields("invoiceId", c.get(id), "statusId", "InvoicePmtSent"), null);
            }
        } else {
            // Any non-zero unpaid total, positive or negative, only logs and leaves the status.
            ec.getLogger().log(400, "After apply invoice " + c.get("invoiceId") + " to invoice "
                    + c.get("toInvoiceId") + " not setting to Payment Sent/Received because "
                    + (target ? "to" : "from") + " invoice unpaidTotal is " + unpaid, null);
        }
        return true;
    }

    /**
     * Stores the get#InvoiceTotal output under the given key, merging into a map already there,
     * and reports whether no error followed.
     */
    private static boolean total(ExecutionContext ec, Map<String, Object> c, String id, String output) {
        return call(ec, c, "mantle.account.InvoiceServices.get#InvoiceTotal", fields("invoiceId", c.get(id)), output);
    }

    /**
     * A null or non-String status is never applicable.
     */
    private static boolean applicable(Object status) {
        return status instanceof String s && APPLICABLE_STATUSES.contains(s);
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * record must be a Map; a null record throws.
     */
    @SuppressWarnings("unchecked")
    private static Object get(Object record, String key) {
        return ((Map<String, Object>) record).get(key);
    }

    /**
     * Builds an insertion-ordered map from alternating key/value arguments. Keys must be Strings,
     * and an odd argument count throws on the missing value.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            result.put((String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    // out: "context" merges the result into c, another name stores or merges it under that key, null drops it
    @SuppressWarnings("unchecked")
    private static boolean call(ExecutionContext ec, Map<String, Object> c, String service, Map<String, Object> in,
            String out) {
        // The returned flag counts any error in the message facade, including errors raised before
        // this call; under a key not yet in c, the result is stored even when null.
        Map<String, Object> result = ec.getService().sync().name(service).parameters(in).call();
        if ("context".equals(out)) {
            if (truth(result)) {
                c.putAll(result);
            }
        } else if (out != null) {
            if (c.get(out) != null) {
                if (truth(result)) {
                    ((Map<String, Object>) c.get(out)).putAll(result);
                }
            } else {
                c.put(out, result);
            }
        }
        return !ec.getMessage().hasError();
    }

    /**
     * A plain Map already in the context that is not an EntityValue is updated in place with the
     * found fields, and left as is when truth rejects found. Any other slot, including null or an
     * EntityValue, is replaced by found.
     */
    @SuppressWarnings("unchecked")
    private static void findOne(Map<String, Object> c, String name, EntityValue found) {
        if (c.get(name) instanceof Map<?, ?> && !(c.get(name) instanceof EntityValue)) {
            if (truth(found)) {
                ((Map<String, Object>) c.get(name)).putAll(found);
            }
        } else {
            c.put(name, found);
        }
    }

    /**
     * Copies only paymentApplicationId and amountApplied into a new map and omits nulls, so the
     * scratch keys in c stay out of the service result.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : List.of("paymentApplicationId", "amountApplied")) {
            if (c.get(name) != null) {
                result.put(name, c.get(name));
            }
        }
        return result;
    }
}
