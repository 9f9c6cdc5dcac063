/*
 * Sets an invoice's due date from its settlement term. checkSetInvoiceDueDate loads the invoice
 * and stops if a due date exists, unless overrideExisting is set. When the invoice has no
 * settlement term, it takes one from the newest matching agreement, or else from the sender's
 * accounting preference. It then puts invoice, origDueDate, invoiceDate and settlementTerm into
 * the shared context, and calculateDueDate reads all of them from there. A direct call to
 * calculateDueDate therefore needs those keys already set. The invoice is written only when the
 * computed date differs from origDueDate.
 */
package org.cyrono.impl.service.mantle.account;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFacade;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Mantle compatibility shapes for invoice due-date services.
 */
public final class InvoiceDueDateJava {
    private InvoiceDueDateJava() {
    }

    public static Map<String, Object> checkSetInvoiceDueDate(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityFacade entity = ec.getEntity();
        // The whole context map is used as the lookup condition, so its fields select the invoice.
        EntityValue invoice = entity.find("mantle.account.invoice.Invoice").condition(context).one();
        context.put("invoice", invoice);
        // Leaving early returns an empty map and changes nothing.
        if (invoice.get("dueDate") != null && !JavaTemplateExpander.truth(context.get("overrideExisting"))) {
            return Map.of();
        }
        context.put("origDueDate", invoice.get("dueDate"));
        context.put("invoiceDate", invoice.get("invoiceDate"));

        if (!JavaTemplateExpander.truth(invoice.get("settlementTermId"))) {
            long fromInternal = entity.find("mantle.party.PartyRole")
                    .condition("partyId", invoice.get("fromPartyId"))
                    .condition("roleTypeId", "OrgInternal")
                    .count();
            // Here incoming is true when the sender holds OrgInternal, and in that case the sender
            // is treated as the organization.
            boolean incoming = fromInternal > 0;
            context.put("fromOrgInternalCount", fromInternal);
            context.put("isFromPartyOrgInternal", incoming);
            context.put("organizationPartyId", invoice.get(incoming ? "fromPartyId" : "toPartyId"));
            context.put("otherPartyId", invoice.get(incoming ? "toPartyId" : "fromPartyId"));

            // Rows are filtered by the fromDate/thruDate range and must carry a settlementTermId.
            // When incoming, otherRoleTypeId must equal Customer; otherwise it must differ from
            // Customer. Newest fromDate sorts first, so get(0) is the latest-starting match.
            EntityList agreements = entity.find("mantle.party.agreement.AgreementAndTerm")
                    .orderBy("-fromDate")
                    .conditionDate("fromDate", "thruDate", null)
                    .condition("organizationPartyId", context.get("organizationPartyId"))
                    .condition("otherPartyId", context.get("otherPartyId"))
                    .condition("otherRoleTypeId", incoming ? EntityCondition.EQUALS : EntityCondition.NOT_EQUAL, "Customer")
                    .condition("settlementTermId", EntityCondition.IS_NOT_NULL, null)
                    .list();
            context.put("agreementAndTermList", agreements);
            if (!agreements.isEmpty()) {
                EntityValue firstAgreement = agreements.get(0);
                // The term is set only on the in-memory invoice; it is saved only if
                // calculateDueDate later calls update.
                invoice.put("settlementTermId", firstAgreement.get("settlementTermId"));
            }

            // The accounting-preference fallback applies only when the sender is internal.
            if (!JavaTemplateExpander.truth(invoice.get("settlementTermId")) && incoming) {
                Map<String, Object> input = new LinkedHashMap<>();
                input.put("organizationPartyId", invoice.get("fromPartyId"));
                Map<String, Object> result = ec.getService().sync()
                        .name("mantle.ledger.LedgerServices.find#PartyAcctgPreference").parameters(input).call();
                if (result != null) context.putAll(result);
                // On a service error the method returns without computing or saving a due date.
                if (ec.getMessage().hasError()) return Map.of();
                Map<?, ?> preference = (Map<?, ?>) context.get("partyAcctgPreference");
                invoice.put("settlementTermId", preference == null ? null : preference.get("settlementTermId"));
            }
        }

        // Without an invoice date or a resolved term, the invoice is left unchanged.
        if (context.get("invoiceDate") != null && JavaTemplateExpander.truth(invoice.get("settlementTermId"))) {
            EntityValue settlementTerm = entity.find("mantle.account.invoice.SettlementTerm")
                    .condition("settlementTermId", invoice.get("settlementTermId"))
                    .one();
            context.put("settlementTerm", settlementTerm);
            calculateDueDate(ec);
        }
        return Map.of();
    }

    public static Map<String, Object> calculateDueDate(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Date invoiceDate = (Date) context.get("invoiceDate");
        Map<?, ?> settlementTerm = (Map<?, ?>) context.get("settlementTerm");
        // The date is interpreted in the JVM's default time zone, so the calendar day and month
        // length depend on that zone.
        ZonedDateTime dueDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(invoiceDate.getTime()), ZoneId.systemDefault());
        Object termTypeEnumId = settlementTerm.get("termTypeEnumId");
        long termValue = asLong(settlementTerm.get("termValue"));

        // Next-month terms first move one month forward and then pin the day. An invoice on 15
        // January with termValue 31 goes to 15 February, and the day is clamped to 28 or 29.
        if ("TtFinPaymentDayNextMonth".equals(termTypeEnumId)) dueDate = dueDate.plusMonths(1);
        if ("TtFinPaymentDayNextMonth".equals(termTypeEnumId) || "TtFinPaymentDayCurMonth".equals(termTypeEnumId)) {
            // fixed day of month, clamped to the month's length
            int day = (int) (termValue != 0 ? termValue : 1);
            int monthDays = dueDate.toLocalDate().lengthOfMonth();
            if (day > monthDays) day = monthDays;
            dueDate = dueDate.withDayOfMonth(day);
        } else {
            // Any other term type treats termValue as a day offset: 30 added to 15 January gives
            // 14 February.
            dueDate = dueDate.plusDays(termValue);
        }

        Timestamp result = Timestamp.from(dueDate.toInstant());
        context.put("dueDate", result);
        // A current-month day earlier than the invoice date rolls forward: day 5 on a 20 January
        // invoice gives 5 January, which becomes 5 February.
        if (result.compareTo(invoiceDate) < 0) {
            dueDate = dueDate.plusMonths(1);
            result = Timestamp.from(dueDate.toInstant());
            context.put("dueDate", result);
        }
        Object origDueDate = context.get("origDueDate");
        // Equal dates skip the write, so rerunning with the same term does not update the row.
        if (origDueDate == null || !origDueDate.equals(result)) {
            EntityValue invoice = (EntityValue) context.get("invoice");
            invoice.put("dueDate", result);
            invoice.update();
        }
        return Map.of("dueDate", result);
    }

    /**
     * Numbers use longValue, and text is trimmed and parsed, so non-numeric text throws
     * NumberFormatException. A Character gives its char code, and null or any other type throws
     * IllegalArgumentException.
     */
    private static long asLong(Object value) {
        if (value instanceof Number number) return number.longValue();
        if (value instanceof CharSequence text) return Long.parseLong(text.toString().trim());
        if (value instanceof Character character) return character.charValue();
        throw new IllegalArgumentException("Cannot coerce settlement term value to long");
    }
}
