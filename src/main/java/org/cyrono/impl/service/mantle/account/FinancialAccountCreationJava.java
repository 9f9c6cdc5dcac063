/*
 * Finds or creates a financial account for an owner party and account type, and creates new
 * accounts with defaulted refundability, currency and balances. Both public methods read and write
 * the shared execution context, so entities and service results stored by one step stay visible to
 * later service calls. merge copies every service result back into that context. output then
 * returns only finAccountId. When no account matches, getOrCreateFinancialAccount builds a name
 * and calls the create#FinancialAccount service, so the new id reaches the context before output
 * reads it.
 */
package org.cyrono.impl.service.mantle.account;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/** Direct Java bridges for FinancialAccountServices. */
public final class FinancialAccountCreationJava {
    private FinancialAccountCreationJava() {}

    /**
     * Any matching account is reused by taking the first row of the list; the type and owner are
     * looked up only when the list is empty.
     */
    public static Map<String, Object> getOrCreateFinancialAccount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityList list = ec.getEntity().find("mantle.account.financial.FinancialAccount")
                .condition("ownerPartyId", c.get("ownerPartyId"))
                .condition("finAccountTypeId", c.get("finAccountTypeId"))
                .list();
        c.put("finAccountList", list);
        if (!list.isEmpty()) {
            c.put("finAccountId", list.get(0).get("finAccountId"));
        } else {
            EntityValue type = ec.getEntity().find("mantle.account.financial.FinancialAccountType")
                    .condition("finAccountTypeId", c.get("finAccountTypeId")).one();
            c.put("financialAccountType", type);
            EntityValue owner = ec.getEntity().find("mantle.party.PartyDetail")
                    .condition("partyId", c.get("ownerPartyId")).one();
            c.put("owner", owner);
            // The name joins organizationName, firstName, an optional space-prefixed lastName and
            // the type description; for example firstName "Ann", lastName "Lee" and description
            // "Gift Card" give "Ann Lee Gift Card".
            c.put("finAccountName", text(owner.get("organizationName")) + text(owner.get("firstName"))
                    + (truth(owner.get("lastName")) ? " " + owner.get("lastName") : "") + " " + type.get("description"));
            // The whole context is passed as parameters, and the service result is merged back,
            // which is how finAccountId becomes available to output.
            merge(ec, "mantle.account.FinancialAccountServices.create#FinancialAccount", c);
        }
        return output(c);
    }

    public static Map<String, Object> createFinancialAccount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The type is only looked up when the caller gave no truthy isRefundable, so a supplied
        // value wins; a missing type leaves isRefundable null.
        if (!truth(c.get("isRefundable"))) {
            EntityValue type = ec.getEntity().find("mantle.account.financial.FinancialAccountType")
                    .condition("finAccountTypeId", c.get("finAccountTypeId")).one();
            c.put("financialAccountType", type);
            c.put("isRefundable", type == null ? null : type.get("isRefundable"));
        }
        if (!truth(c.get("currencyUomId"))) {
            // The preference lookup gets only organizationPartyId; its result is merged into the
            // context and read back under partyAcctgPreference.
            Map<String, Object> in = new LinkedHashMap<>();
            in.put("organizationPartyId", c.get("organizationPartyId"));
            merge(ec, "mantle.ledger.LedgerServices.find#PartyAcctgPreference", in);
            // If the lookup reported an error, no account is created and output usually returns
            // nothing.
            if (ec.getMessage().hasError()) return output(c);
            Map<?, ?> prefs = (Map<?, ?>) c.get("partyAcctgPreference");
            c.put("currencyUomId", prefs == null ? null : prefs.get("baseCurrencyUomId"));
        }
        // USD is the final fallback when neither the caller nor the accounting preference gives a
        // currency.
        if (!truth(c.get("currencyUomId"))) c.put("currencyUomId", "USD");
        c.put("actualBalance", 0);
        // The actual balance starts at zero and the available balance starts at the negative
        // balance limit, so a limit of 100 gives 100 available with nothing deposited.
        c.put("availableBalance", c.get("negativeBalanceLimit"));
        merge(ec, "create#mantle.account.financial.FinancialAccount", c);
        return output(c);
    }

    /**
     * Result keys overwrite same-named context keys; a null result leaves the context unchanged.
     */
    private static void merge(ExecutionContext ec, String path, Map<String, Object> in) {
        Map<String, Object> out = ec.getService().sync().name(path).parameters(in).call();
        if (out != null) ec.getContext().putAll(out);
    }

    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (c.get("finAccountId") != null) result.put("finAccountId", c.get("finAccountId"));
        return result;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Non-truthy values become an empty string, so absent name parts add nothing to the account
     * name.
     */
    private static String text(Object value) { return truth(value) ? value.toString() : ""; }
}
