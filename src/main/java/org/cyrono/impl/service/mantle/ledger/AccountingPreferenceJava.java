/*
 * Returns an organization's accounting preference from the cache. When the organization has none,
 * it takes the first current internal rollup parent and calls the same service for that parent, so
 * the search climbs the rollup chain until a preference is found or no parent remains.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AccountingPreferenceJava {
    private AccountingPreferenceJava() {
    }

    public static Map<String, Object> findPartyAcctgPreference(ExecutionContext ec) {
        Object id = ec.getContext().get("organizationPartyId");
        EntityValue preference = ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference")
                .condition("organizationPartyId", id).useCache(true).one();
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("partyAcctgPreference", preference);
        // A preference stored for this organization is returned as it is.
        if (JavaTemplateExpander.truth(preference)) return output;
        EntityList parents = ec.getEntity().find("mantle.party.PartyRelationship").useCache(true)
                .condition("fromPartyId", id).condition("relationshipTypeEnumId", "PrtOrgRollup")
                .condition("fromRoleTypeId", "OrgInternal").condition("toRoleTypeId", "OrgInternal")
                .list().filterByDate("fromDate", "thruDate", null);
        // Without a current parent the output still holds the empty lookup result.
        if (parents.isEmpty()) return output;
        Map<String, Object> fields = new LinkedHashMap<>();
        // Only the first parent relationship is followed when several are current.
        fields.put("organizationPartyId", parents.get(0).get("toPartyId"));
        Map<String, Object> inherited = ec.getService().sync()
                .name("mantle.ledger.LedgerServices.find#PartyAcctgPreference").parameters(fields).call();
        // If the parent's result lacks the key, the organization's own lookup value is kept.
        if (inherited != null && inherited.containsKey("partyAcctgPreference")) {
            output.put("partyAcctgPreference", inherited.get("partyAcctgPreference"));
        }
        return output;
    }
}
