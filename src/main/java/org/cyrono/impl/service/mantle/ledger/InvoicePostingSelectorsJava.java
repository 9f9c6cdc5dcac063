/*
 * Chooses ledger settings for invoice posting: each party's accounting preference, the invoice's
 * transaction type and balancing GL account, and each item's GL account. Every public method reads
 * its inputs from the shared execution context, writes intermediate results back into it under
 * fixed keys, and returns only a small selection of those keys. Service outputs are merged into
 * the context by call(), so later queries can read values such as orgPartyIdList that were set
 * there by an earlier service. Entity lookups go through one(), which keeps an existing plain map
 * under the same key and fills it with the found value's fields.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class InvoicePostingSelectorsJava {
    private InvoicePostingSelectorsJava() { }

    /**
     * Runs once for "from" and once for "to". A party is used only when it has the OrgInternal
     * role, so an external customer or vendor gets no preference entry. The result holds only the
     * preference keys already present in the context.
     */
    public static Map<String, Object> getInvoicePartyAcctgPreferences(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<?, ?> invoice = (Map<?, ?>) c.get("invoice");
        for (String direction : List.of("from", "to")) {
            // A truthy overrideOrgPartyId replaces both the from and the to party, so the same
            // organization is looked up twice.
            Object party = truth(invoice.get("overrideOrgPartyId")) ? invoice.get("overrideOrgPartyId") : invoice.get(direction + "PartyId");
            Map<?, ?> role = one(c, direction + "PartyRole",
                    ec.getEntity().find("mantle.party.PartyRole").condition("partyId", party).condition("roleTypeId", "OrgInternal").one());
            if (truth(role)) {
                Map<String, Object> out = call(ec, direction + "PapOut", "mantle.ledger.LedgerServices.find#PartyAcctgPreference",
                        fields("organizationPartyId", role.get("partyId")));
                // When the service reports an error, the method returns whatever preferences were
                // set before it; if "from" failed, "to" is never tried.
                if (ec.getMessage().hasError()) return preferences(c);
                c.put(direction + "PartyAcctgPreference", out.get("partyAcctgPreference"));
            }
        }
        return preferences(c);
    }

    public static Map<String, Object> getInvoiceTypeTransType(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The service result is merged straight into the context, and the query below reads
        // orgPartyIdList from there.
        call(ec, null, "mantle.ledger.LedgerServices.expand#ParentOrganizationList", fields("organizationPartyId", c.get("organizationPartyId")));
        if (ec.getMessage().hasError()) return typeOutput(c);
        // No ordering is applied, so when several organizations in the list match, the first row
        // returned decides both the transaction type and the account.
        EntityList list = ec.getEntity().find("mantle.ledger.config.InvoiceTypeTransType").useCache(true)
                .condition("organizationPartyId", EntityCondition.IN, c.get("orgPartyIdList"))
                .condition("invoiceTypeEnumId", c.get("invoiceTypeEnumId")).condition("isPayable", c.get("isPayable")).list();
        c.put("invoiceTypeTransTypeList", list);
        // get() returns null for a null row, so a missing configuration leaves both values null
        // and falls through to the default account below.
        c.put("acctgTransTypeEnumId", get(list.getFirst(), "acctgTransTypeEnumId"));
        c.put("glAccountId", get(list.getFirst(), "glAccountId"));
        if (truth(c.get("glAccountId"))) loadAccount(ec);
        // Fallback: isPayable "Y" selects the accounts payable type and any other value selects
        // receivable. The default account for that type is then used, and glAccount is not loaded
        // in this path.
        if (!truth(c.get("glAccountId"))) {
            c.put("glAccountTypeEnumId", "Y".equals(c.get("isPayable")) ? "GatAccountsPayable" : "GatAccountsReceivable");
            Map<String, Object> out = call(ec, "invoiceBalanceGlAccountOut", "mantle.ledger.LedgerServices.get#DefaultGlAccountByType",
                    fields("glAccountTypeEnumId", c.get("glAccountTypeEnumId"), "organizationPartyId", c.get("organizationPartyId")));
            if (ec.getMessage().hasError()) return typeOutput(c);
            c.put("glAccountId", out.get("glAccountId"));
        }
        return typeOutput(c);
    }

    /**
     * Tries sources in order of precedence: product category, product, product asset type, and
     * item type. The first truthy account found stops the search. Product-based lookups run only
     * for item types in the EngItemsProduct enum group. A found account is loaded, and its type is
     * returned with it.
     */
    public static Map<String, Object> getInvoiceItemGlAccount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        call(ec, null, "mantle.ledger.LedgerServices.expand#ParentOrganizationList", fields("organizationPartyId", c.get("organizationPartyId")));
        if (ec.getMessage().hasError()) return itemOutput(c);
        EntityList groups = ec.getEntity().find("cyrono.basic.EnumGroupMember").useCache(true).condition("enumGroupEnumId", "EngItemsProduct").list();
        c.put("productItemTypeEgms", groups);
        List<Object> types = project(groups, "enumId");
        c.put("productItemTypes", types);
        // Example: if productId is set but itemTypeEnumId is not a member of EngItemsProduct, the
        // search goes straight to the item type lookup.
        if (truth(c.get("productId")) && types.contains(c.get("itemTypeEnumId"))) {
            EntityList categories = ec.getEntity().find("mantle.product.category.ProductCategoryMember")
                    .conditionDate("fromDate", "thruDate", null).condition("productId", c.get("productId")).list();
            c.put("productCategoryMemberList", categories);
            EntityList cga = ec.getEntity().find("mantle.ledger.config.ProductCategoryGlAccount")
                    .condition("productCategoryId", EntityCondition.IN, project(categories, "productCategoryId"))
                    .condition("organizationPartyId", EntityCondition.IN, c.get("orgPartyIdList")).list();
            c.put("productCategoryGlAccountList", cga);
            // Only the first category row is used; directionAccount takes glAccountId for
            // direction "O" and contraGlAccountId for any other direction.
            c.put("glAccountId", cga.isEmpty() ? null : directionAccount(c, (Map<?, ?>) cga.get(0)));
            if (!truth(c.get("glAccountId"))) {
                EntityList pga = ec.getEntity().find("mantle.ledger.config.ProductGlAccount").condition("productId", c.get("productId"))
                        .condition("organizationPartyId", EntityCondition.IN, c.get("orgPartyIdList")).list();
                c.put("productGlAccountList", pga);
                c.put("glAccountId", pga.isEmpty() ? null : directionAccount(c, (Map<?, ?>) pga.get(0)));
            }
            if (!truth(c.get("glAccountId"))) {
                Map<?, ?> product = one(c, "product", ec.getEntity().find("mantle.product.Product").condition("productId", c.get("productId")).one());
                if (truth(get(product, "assetTypeEnumId"))) {
                    // Cleared first so that a value left from an earlier call cannot be read if
                    // this service does not return assetTypeGlAccount.
                    c.put("assetTypeGlAccount", null);
                    call(ec, null, "mantle.ledger.AssetAutoPostServices.get#AssetTypeGlAccount", fields("organizationPartyId", c.get("organizationPartyId"), "assetTypeEnumId", product.get("assetTypeEnumId"), "classEnumId", product.get("assetClassEnumId")));
                    if (ec.getMessage().hasError()) return itemOutput(c);
                    // Direction "O" uses the asset type's profit account and any other direction
                    // uses its receipt account.
                    c.put("glAccountId", get((Map<?, ?>) c.get("assetTypeGlAccount"), "O".equals(c.get("direction")) ? "profitGlAccountId" : "receiptGlAccountId"));
                }
            }
        }
        if (!truth(c.get("glAccountId"))) {
            EntityConditionFactory ecf = ec.getEntity().getConditionFactory();
            // Rows with direction "E" match either direction, along with rows whose direction
            // equals the item's own.
            EntityList tga = ec.getEntity().find("mantle.ledger.config.ItemTypeGlAccount").useCache(true)
                    .condition("organizationPartyId", EntityCondition.IN, c.get("orgPartyIdList"))
                    .condition("itemTypeEnumId", c.get("itemTypeEnumId"))
                    .condition(ecf.makeCondition(ecf.makeCondition("direction", EntityCondition.EQUALS, c.get("direction")),
                            EntityCondition.OR, ecf.makeCondition("direction", EntityCondition.EQUALS, "E"))).list();
            c.put("itemTypeGlAccountList", tga);
            c.put("glAccountId", get(tga.getFirst(), "glAccountId"));
        }
        // Runs for an account found by any of the sources, so glAccountTypeEnumId always reflects
        // the chosen account.
        if (truth(c.get("glAccountId"))) loadAccount(ec);
        return itemOutput(c);
    }
    private static Object directionAccount(Map<String, Object> c, Map<?, ?> value) { return value.get("O".equals(c.get("direction")) ? "glAccountId" : "contraGlAccountId"); }
    /**
     * Sets glAccount in the context through one() and copies its type; an unknown account id
     * leaves the type null.
     */
    private static void loadAccount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<?, ?> account = one(c, "glAccount", ec.getEntity().find("mantle.ledger.account.GlAccount").useCache(true).condition("glAccountId", c.get("glAccountId")).one());
        c.put("glAccountTypeEnumId", get(account, "glAccountTypeEnumId"));
    }
    /**
     * Keeps the source order and gives a null entry for each null row.
     */
    private static List<Object> project(EntityList source, String field) { List<Object> out = new ArrayList<>(); for (var value : source) out.add(value == null ? null : value.get(field)); return out; }
    private static Object get(Map<?, ?> source, String field) { return source == null ? null : source.get(field); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * If the context already holds a plain map under the key, the found value's fields are copied
     * into that map and the same map is returned, so callers holding it see the update; a null or
     * empty result leaves it unchanged. Otherwise the context entry is replaced, with null when
     * nothing was found.
     */
    private static Map<?, ?> one(Map<String, Object> c, String key, EntityValue value) { Object existing = c.get(key); if (existing instanceof Map<?, ?> map && !(existing instanceof EntityValue)) { @SuppressWarnings("unchecked") Map<String, Object> m=(Map<String,Object>)map; if (value != null && !value.isEmpty()) m.putAll(value); return m; } c.put(key, value); return value; }
    /**
     * With a null output name, the service results are merged into the context itself. Otherwise
     * they are stored under that name, or merged into the map already stored there; an existing
     * entry must be a map.
     */
    private static Map<String, Object> call(ExecutionContext ec, String out, String service, Map<String, Object> in) { Map<String, Object> rs=ec.getService().sync().name(service).parameters(in).call(); Map<String, Object> c=ec.getContext(); if (out == null) { if (rs != null) c.putAll(rs); return rs; } Object existing=c.get(out); if (existing != null){ @SuppressWarnings("unchecked") Map<String,Object> m=(Map<String,Object>)existing; if(rs != null && !rs.isEmpty()) m.putAll(rs); return m;} c.put(out,rs); return rs; }
    /**
     * Takes alternating name and value arguments, so the argument count must be even.
     */
    private static Map<String, Object> fields(Object... pairs) { Map<String,Object> m=new LinkedHashMap<>(); for(int i=0;i<pairs.length;i+=2) m.put((String)pairs[i],pairs[i+1]); return m; }
    /**
     * A key mapped to null is returned with a null value, while a key missing from the context is
     * left out.
     */
    private static Map<String, Object> select(Map<String, Object> c, String... keys) { Map<String,Object> out=new LinkedHashMap<>(); for(String key:keys) if(c.containsKey(key)) out.put(key,c.get(key)); return out; }
    private static Map<String, Object> preferences(Map<String, Object> c) { return select(c,"fromPartyAcctgPreference","toPartyAcctgPreference"); }
    private static Map<String, Object> typeOutput(Map<String, Object> c) { return select(c,"acctgTransTypeEnumId","glAccountId","glAccountTypeEnumId"); }
    private static Map<String, Object> itemOutput(Map<String, Object> c) { return select(c,"glAccountId","glAccountTypeEnumId","glAccount"); }
}
