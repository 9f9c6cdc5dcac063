/*
 * Resolves ledger lookups for an organization by walking its internal rollup relationships
 * (PrtOrgRollup between two OrgInternal roles): it lists the org together with its parent or child
 * orgs, and finds a default GL account or asset-type GL account, falling back to the first parent
 * org when the org itself has none. Each method reads its inputs from the shared execution context
 * and writes intermediate values back into it, then builds its output map from chosen context
 * keys. Going up or down the hierarchy is done through named service calls, so each level runs one
 * relationship query and merges what the callee returns.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrganizationAccountingLookupJava {
    private OrganizationAccountingLookupJava() {}

    /**
     * Parents are the toPartyId side of relationships where the org is fromPartyId; children are
     * the fromPartyId side where the org is toPartyId.
     */
    public static Map<String, Object> expandParentOrganizationList(ExecutionContext ec) { return expand(ec, false); }
    public static Map<String, Object> expandChildOrganizationList(ExecutionContext ec) { return expand(ec, true); }

    // Walks the internal org rollup relationships, calling the expand service recursively for each related org
    private static Map<String, Object> expand(ExecutionContext ec, boolean children) {
        Map<String, Object> c = ec.getContext(); List<Object> orgList = new ArrayList<>();
        // The starting org is always first; onlyWithNoAcctgPreference only leaves out children
        // that keep their own books.
        orgList.add(c.get("organizationPartyId"));
        // The list is put into the context before the loop and grown in place, so an early return
        // on error still yields the ids gathered so far.
        c.put("orgPartyIdList", orgList);
        EntityList relList = relationships(ec, children);
        for (int i = 0; i < relList.size(); i++) {
            // These keys expose the current row and whether another follows; with 3 rows, has_next
            // is true, true, false.
            EntityValue pr = relList.get(i); c.put("partyRelationship", pr); c.put("partyRelationship_has_next", i + 1 < relList.size());
            Object orgId = pr.get(children ? "fromPartyId" : "toPartyId");
            if (children && truth(c.get("onlyWithNoAcctgPreference"))) {
                // preference() may merge into an existing plain map under partyAcctgPreference
                // instead of replacing it, so this check reads whatever that key holds after the
                // merge.
                preference(ec, orgId); if (truth(c.get("partyAcctgPreference"))) continue;
            }
            Map<String, Object> input = fields("organizationPartyId", orgId);
            if (children) input.put("onlyWithNoAcctgPreference", c.get("onlyWithNoAcctgPreference"));
            // When the callee returns its own org first, as this method does, ids nest depth
            // first: A with children B and C, where B has child D, gives [A, B, D, C].
            Map<String, Object> out = ec.getService().sync().name("mantle.ledger.LedgerServices.expand#" + (children ? "Child" : "Parent") + "OrganizationList").parameters(input).call();
            // merge keeps the first expandResult map in the context and copies later outputs into
            // it, so same-named keys take the latest call's values; ctx is that stored map.
            Map<String, Object> ctx = merge(c, "expandResult", out);
            if (ec.getMessage().hasError()) return output(c, "orgPartyIdList");
            Object value = ctx.get("orgPartyIdList");
            // Accepts the returned ids as a collection, iterable, iterator, array or single value;
            // a null list throws instead of being skipped.
            if (value instanceof Collection<?> list) orgList.addAll(list);
            else if (value instanceof Iterable<?> list) list.forEach(orgList::add);
            else if (value instanceof Iterator<?> iterator) iterator.forEachRemaining(orgList::add);
            else if (value instanceof Object[] array) orgList.addAll(Arrays.asList(array));
            else if (value != null) orgList.add(value);
            else throw new IllegalArgumentException("Organization expansion returned a null orgPartyIdList");
        }
        return output(c, "orgPartyIdList");
    }

    /**
     * With no cached default for this org and type, asks the first parent org through the service
     * and copies its whole result into the context, so glAccountId then comes from the parent.
     */
    public static Map<String, Object> getDefaultGlAccountByType(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityList defaults = ec.getEntity().find("mantle.ledger.config.GlAccountTypeDefault").useCache(true)
                .condition("organizationPartyId", c.get("organizationPartyId")).condition("glAccountTypeEnumId", c.get("glAccountTypeEnumId")).list();
        // get() yields null when getFirst gives no row; glAccountId is put unconditionally, so the
        // output has that key even when it is null.
        c.put("glAccountTypeDefaultList", defaults); c.put("glAccountId", get(defaults.getFirst(), "glAccountId"));
        if (!truth(c.get("glAccountId"))) {
            EntityList relList = relationships(ec, false);
            if (!relList.isEmpty()) callContext(ec, "mantle.ledger.LedgerServices.get#DefaultGlAccountByType", fields("organizationPartyId", relList.get(0).get("toPartyId"), "glAccountTypeEnumId", c.get("glAccountTypeEnumId")));
        }
        return output(c, "glAccountId");
    }

    /**
     * Tries matches from most to least specific, each step running only while nothing is found
     * yet: by assetId, by asset type plus classEnumId, by asset type with classEnumId null, then
     * the first parent org through the service.
     */
    public static Map<String, Object> getAssetTypeGlAccount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        if (truth(c.get("assetId"))) assetAccounts(ec, fields("organizationPartyId", c.get("organizationPartyId"), "assetId", c.get("assetId")));
        if (truth(c.get("classEnumId")) && !truth(c.get("assetTypeGlAccount"))) assetAccounts(ec, fields("organizationPartyId", c.get("organizationPartyId"), "assetTypeEnumId", c.get("assetTypeEnumId"), "classEnumId", c.get("classEnumId")));
        if (!truth(c.get("assetTypeGlAccount"))) assetAccounts(ec, fields("organizationPartyId", c.get("organizationPartyId"), "assetTypeEnumId", c.get("assetTypeEnumId"), "classEnumId", null));
        if (!truth(c.get("assetTypeGlAccount"))) {
            EntityList relList = relationships(ec, false);
            if (!relList.isEmpty()) callContext(ec, "mantle.ledger.AssetAutoPostServices.get#AssetTypeGlAccount", fields("organizationPartyId", relList.get(0).get("toPartyId"), "assetTypeEnumId", c.get("assetTypeEnumId"), "classEnumId", c.get("classEnumId"), "assetId", c.get("assetId")));
        }
        return output(c, "assetTypeGlAccount");
    }

    /**
     * Conditions are applied in the map's insertion order; the first row, or null when none,
     * becomes assetTypeGlAccount, the value the fallback chain tests.
     */
    private static void assetAccounts(ExecutionContext ec, Map<String, Object> conditions) {
        EntityFind find = ec.getEntity().find("mantle.ledger.config.AssetTypeGlAccount").useCache(true);
        conditions.forEach(find::condition);
        EntityList accounts = find.list();
        ec.getContext().put("assetTypeGlAccountList", accounts); ec.getContext().put("assetTypeGlAccount", accounts.isEmpty() ? null : accounts.get(0));
    }

    /**
     * Rows are read with the cache and then kept by their fromDate/thruDate range; the list is
     * also left in the context as partyRelationshipList.
     */
    private static EntityList relationships(ExecutionContext ec, boolean children) {
        Map<String, Object> c = ec.getContext();
        EntityList result = ec.getEntity().find("mantle.party.PartyRelationship").useCache(true)
                .condition(children ? "toPartyId" : "fromPartyId", c.get("organizationPartyId")).condition("relationshipTypeEnumId", "PrtOrgRollup")
                .condition("fromRoleTypeId", "OrgInternal").condition("toRoleTypeId", "OrgInternal").list().filterByDate("fromDate", "thruDate", null, false);
        c.put("partyRelationshipList", result); return result;
    }

    /**
     * A plain map already in the context gets the found fields copied into it; any other existing
     * value, or none, is replaced by the found row, which may be null.
     */
    private static void preference(ExecutionContext ec, Object organizationPartyId) {
        Map<String, Object> c = ec.getContext();
        EntityValue value = ec.getEntity().find("mantle.ledger.config.PartyAcctgPreference").useCache(true).condition("organizationPartyId", organizationPartyId).one();
        Object existing = c.get("partyAcctgPreference");
        if (existing instanceof Map && !(existing instanceof EntityValue)) { if (value != null && !value.isEmpty()) ((Map) existing).putAll(value); }
        else c.put("partyAcctgPreference", value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> c, String name, Map<String, Object> value) {
        Map<String, Object> existing = (Map<String, Object>) c.get(name);
        // A null or empty value leaves an existing map as is; with no existing map the value
        // itself, even null, is stored and returned.
        if (existing != null) { if (value != null && !value.isEmpty()) existing.putAll(value); return existing; }
        c.put(name, value); return value;
    }

    private static void callContext(ExecutionContext ec, String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        // Every result key overwrites the same-named context key; a null result changes nothing.
        if (result != null) ec.getContext().putAll(result);
    }

    private static Object get(Map<?, ?> row, String field) { return row == null ? null : row.get(field); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    private static Map<String, Object> output(Map<String, Object> c, String... names) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Names missing from the context are left out rather than mapped to null.
        for (String name : names) if (c.containsKey(name)) out.put(name, c.get(name));
        return out;
    }

    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Takes alternating String keys and values, e.g. ("a", 1, "b", null) gives {a=1, b=null};
        // an odd count makes values[i + 1] run past the array end and throw.
        for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]);
        return out;
    }
}
