/*
 * Creates an invoice after deciding which party is the owning organization: each party is checked
 * for the OrgInternal role, and that check picks the organization, the other party and the
 * starting status. A missing currency is then filled from the organization's accounting
 * preference, falling back to USD. The whole shared context is passed to the generic create
 * service, and its results are merged back into the context. Only invoiceId, when present, is
 * returned.
 */
package org.cyrono.impl.service.mantle.account;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFacade;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Mantle compatibility shapes for invoice creation services.
 */
public final class InvoiceCreationJava {
    private InvoiceCreationJava() {
    }

    public static Map<String, Object> createInvoice(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityFacade entity = ec.getEntity();
        long fromInternal = entity.find("mantle.party.PartyRole")
                .condition("partyId", context.get("fromPartyId"))
                .condition("roleTypeId", "OrgInternal")
                .count();
        // Both counts and flags stay in the context, so the create call at the end receives them
        // along with its other parameters.
        context.put("fromOrgInternalCount", fromInternal);
        context.put("isFromPartyOrgInternal", fromInternal > 0);
        long toInternal = entity.find("mantle.party.PartyRole")
                .condition("partyId", context.get("toPartyId"))
                .condition("roleTypeId", "OrgInternal")
                .count();
        context.put("toOrgInternalCount", toInternal);
        context.put("isToPartyOrgInternal", toInternal > 0);

        // incoming (payable) only when the receiving party is internal and the sender is not
        boolean incoming = toInternal > 0 && fromInternal == 0;
        // Worked case: with both parties internal, incoming is false, so fromPartyId becomes
        // organizationPartyId and the status is InvoiceInProcess; only an external sender to an
        // internal receiver reverses the roles.
        context.put("organizationPartyId", context.get(incoming ? "toPartyId" : "fromPartyId"));
        context.put("otherPartyId", context.get(incoming ? "fromPartyId" : "toPartyId"));
        context.put("statusId", incoming ? "InvoiceIncoming" : "InvoiceInProcess");

        if (!JavaTemplateExpander.truth(context.get("currencyUomId"))) {
            Map<String, Object> input = new LinkedHashMap<>();
            input.put("organizationPartyId", context.get("organizationPartyId"));
            Map<String, Object> result = ec.getService().sync()
                    .name("mantle.ledger.LedgerServices.find#PartyAcctgPreference").parameters(input).call();
            // Merging the service result into the context is what makes partyAcctgPreference
            // readable on the following lines.
            if (result != null) context.putAll(result);
            if (ec.getMessage().hasError()) return output(context);
            Map<?, ?> preference = (Map<?, ?>) context.get("partyAcctgPreference");
            // With no preference, or no base currency on it, currencyUomId is set to null and the
            // next check falls back to USD.
            Object baseCurrency = preference == null ? null : preference.get("baseCurrencyUomId");
            context.put("currencyUomId", baseCurrency);
        }
        if (!JavaTemplateExpander.truth(context.get("currencyUomId"))) {
            context.put("currencyUomId", "USD");
        }

        // The entire context is offered as parameters, so every key put above, plus anything the
        // caller placed there, reaches the create service.
        Map<String, Object> result = ec.getService().sync().name("create#mantle.account.invoice.Invoice")
                .parameters(context).call();
        if (result != null) context.putAll(result);
        return output(context);
    }

    /**
     * Returns an empty map when invoiceId never made it into the context, for example after an
     * early error return.
     */
    private static Map<String, Object> output(Map<String, Object> context) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (context.containsKey("invoiceId")) {
            result.put("invoiceId", context.get("invoiceId"));
        }
        return result;
    }
}
