/*
 * Works out product prices by reading and writing one shared execution context.
 * getOrderProductPrice first fills in the store, currency, price purpose, vendor and customer from
 * an order. It then calls the get#ProductPrice service. getProductPrice asks
 * get#ProductPriceByType for a current price and a list price, retries on a virtual product found
 * through a variant association when either is missing, and then runs every price modifier service
 * in sequence order. getProductPriceByType queries ProductPrice rows and picks the best match by
 * party and store. Each public method returns only the five price keys that output copies.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.JavaTemplateExpander;

public final class ProductPricingJava {
    private ProductPricingJava() {}

    /**
     * Rows must be valid at validDate and match the price type, product and currency. For each of
     * the four keys, a row also passes when its own value for that key is null. Rows are ordered
     * by newest fromDate first, then by highest minQuantity.
     */
    public static Map<String, Object> getProductPriceByType(final ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityConditionFactory conditions = ec.getEntity().getConditionFactory();
        EntityFind find = ec.getEntity().find("mantle.product.ProductPrice")
                .orderBy("-fromDate,-minQuantity")
                .conditionDate("fromDate", "thruDate", (Timestamp) c.get("validDate"))
                .condition("priceTypeEnumId", c.get("priceTypeEnumId"))
                .condition("productId", c.get("productId"))
                .condition("priceUomId", c.get("priceUomId"));
        for (String key : List.of("pricePurposeEnumId", "productStoreId", "vendorPartyId", "customerPartyId")) {
            find.condition(conditions.makeCondition(conditions.makeCondition(key, EntityCondition.EQUALS, c.get(key)), EntityCondition.OR,
                    conditions.makeCondition(key, EntityCondition.EQUALS, null)));
        }
        EntityList all = find.condition("price", EntityCondition.IS_NOT_NULL, c.get("price")).list();
        c.put("currentPriceListAll", all);
        // With no rows, nothing is picked, so price and productPriceId keep whatever the caller
        // put in the context.
        if (all.isEmpty()) return output(c);
        BigDecimal quantity = (BigDecimal) c.get("quantity");
        List<Map<String, Object>> eligible = new ArrayList<>();
        for (EntityValue row : all) {
            BigDecimal minimum = (BigDecimal) row.get("minQuantity");
            // A row is dropped when its minQuantity exceeds the requested quantity. With quantity
            // 5, rows with minQuantity 10, 3 and null leave 3 and null. When quantity is null,
            // every row that has a minQuantity is dropped.
            if (minimum != null && (quantity == null || minimum.compareTo(quantity) > 0)) continue;
            eligible.add(row);
        }
        c.put("currentPriceList", eligible);
        // The LinkedHashMap keeps insertion order, so customer comes first, then vendor, then
        // store.
        LinkedHashMap<String, Object> priority = new LinkedHashMap<>();
        for (String key : List.of("customerPartyId", "vendorPartyId", "productStoreId")) priority.put(key, c.get(key));
        Map<String, Object> price = CollectionUtilities.findMaximalMatch(eligible, priority);
        c.put("productPrice", price);
        // get tolerates a null match, leaving productPriceId and price null.
        c.put("productPriceId", get(price, "productPriceId"));
        c.put("price", get(price, "price"));
        return output(c);
    }

    public static Map<String, Object> getProductPrice(final ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // overlay copies the context, so priceTypeEnumId is set only for this call. With replace
        // false, the result is merged into any currentOut map already in the context.
        Map<String, Object> current = callOut(ec, "currentOut", false, "mantle.product.PriceServices.get#ProductPriceByType",
                overlay(c, "priceTypeEnumId", "PptCurrent"));
        // On any error message the lookup stops and returns the context's values as they stand.
        if (ec.getMessage().hasError()) return output(c);
        c.put("productPriceId", current.get("productPriceId"));
        c.put("price", current.get("price"));

        Map<String, Object> list = callOut(ec, "listOut", false, "mantle.product.PriceServices.get#ProductPriceByType",
                overlay(c, "priceTypeEnumId", "PptList"));
        if (ec.getMessage().hasError()) return output(c);
        c.put("listProductPriceId", list.get("productPriceId"));
        c.put("listPrice", list.get("price"));

        // If either price is missing, the product is treated as a variant and an active PatVariant
        // association pointing to it is looked up.
        if (!truth(c.get("price")) || !truth(c.get("listPrice"))) {
            EntityList variants = ec.getEntity().find("mantle.product.ProductAssoc")
                    .conditionDate("fromDate", "thruDate", null)
                    .condition("productAssocTypeEnumId", "PatVariant")
                    .condition("toProductId", c.get("productId")).list();
            c.put("varAssocList", variants);
            if (!variants.isEmpty()) {
                // Only the first association is used as the virtual product.
                c.put("virtualProductId", variants.get(0).get("productId"));
                if (!truth(c.get("price"))) {
                    // replace is true here, so currentOut now holds the virtual product's result
                    // instead of merging into the earlier one.
                    current = callOut(ec, "currentOut", true, "mantle.product.PriceServices.get#ProductPriceByType",
                            overlay(c, "productId", c.get("virtualProductId"), "priceTypeEnumId", "PptCurrent"));
                    if (ec.getMessage().hasError()) return output(c);
                    c.put("productPriceId", current.get("productPriceId"));
                    c.put("price", current.get("price"));
                }
                if (!truth(c.get("listPrice"))) {
                    list = callOut(ec, "listOut", true, "mantle.product.PriceServices.get#ProductPriceByType",
                            overlay(c, "productId", c.get("virtualProductId"), "priceTypeEnumId", "PptList"));
                    if (ec.getMessage().hasError()) return output(c);
                    c.put("listProductPriceId", list.get("productPriceId"));
                    c.put("listPrice", list.get("price"));
                }
            }
        }
        // Example: with no price and a list price of 20, price becomes 20. With neither, price
        // becomes BigDecimal.ZERO.
        if (truth(c.get("defaultToListPrice")) && !truth(c.get("price"))) {
            c.put("price", truth(c.get("listPrice")) ? c.get("listPrice") : BigDecimal.ZERO);
        }
        // Modifiers come from the cache and run in sequenceNum order. Each one sees the context
        // changes made by the modifiers before it.
        EntityList modifiers = ec.getEntity().find("mantle.product.ProductPriceModify")
                .useCache(true).orderBy("sequenceNum").list();
        c.put("priceModifyList", modifiers);
        applyModifications(ec, c, modifiers);
        return output(c);
    }

    /**
     * Builds parameters for each modifier and calls its registered service with authorization
     * disabled. The result is merged into the context only when no error message exists. Any
     * Throwable is logged and the loop moves on to the next modifier.
     */
    static void applyModifications(final ExecutionContext ec, Map<String, Object> context, Iterable<? extends Map<String, Object>> modifiers) {
        for (Map<String, Object> modify : modifiers) {
            try {
                // The copy keeps the modifier's own parameters out of the shared context.
                Map<String, Object> parameters = new HashMap<>(context);
                List<? extends Map<String, Object>> custom = (List<? extends Map<String, Object>>) modify.get("parameters");
                if (custom != null) for (Map<String, Object> parameter : custom) {
                    parameters.put((String) parameter.get("parameterName"), parameter.get("parameterValue"));
                }
                Map<?, ?> registration = (Map<?, ?>) modify.get("serviceRegister");
                Map<String, Object> result = ec.getService().sync().name((String) registration.get("serviceName")).parameters(parameters).disableAuthz().call();
                if (!ec.getMessage().hasError()) {
                    // The exception is caught just below, so a null result is logged rather than
                    // propagated.
                    if (result == null) throw new IllegalArgumentException("Price modifier returned null");
                    context.putAll(result);
                }
            } catch (Throwable failure) {
                ec.getLogger().log(300, "Error calling price modify " + modify.get("priceModifyId"), failure);
            }
        }
    }

    /**
     * Only when an orderId is present is the order header used to fill missing pricing inputs.
     */
    public static Map<String, Object> getOrderProductPrice(final ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        if (truth(c.get("orderId"))) {
            Map<?, ?> header = one(ec, "mantle.order.OrderHeader", "orderHeader", fields(c, "orderId"));
            c.put("productStoreId", or(c.get("productStoreId"), get(header, "productStoreId")));
            Map<?, ?> store = one(ec, "mantle.product.store.ProductStore", "productStore", fields(c, "productStoreId"));
            Object currency = c.get("priceUomId");
            if (!truth(currency)) currency = get(header, "currencyUomId");
            if (!truth(currency)) currency = get(store, "defaultCurrencyUomId");
            if (!truth(currency)) currency = ec.getUser().getPreference("CurrencyDefault");
            // Currency falls back in this order: explicit priceUomId, order currency, store
            // default, the user's CurrencyDefault preference, then USD.
            c.put("priceUomId", truth(currency) ? currency : "USD");
            // An order header with a truthy recurCronExpression defaults the purpose to recurring,
            // otherwise to purchase.
            c.put("pricePurposeEnumId", or(c.get("pricePurposeEnumId"),
                    truth(get(header, "recurCronExpression")) ? "PppRecurring" : "PppPurchase"));
            if (truth(c.get("orderPartSeqId"))) {
                // The whole context serves as the lookup condition for the order part.
                Map<?, ?> part = one(ec, "mantle.order.OrderPart", "orderPart", c);
                // Vendor resolves to the context's value, then the order part's, then the store's
                // organizationPartyId.
                c.put("vendorPartyId", or(or(c.get("vendorPartyId"), get(part, "vendorPartyId")), get(store, "organizationPartyId")));
                Object customer = or(c.get("customerPartyId"), get(part, "customerPartyId"));
                // With no customer on the context or the part, the current user account's partyId
                // is used.
                if (!truth(customer)) customer = get(ec.getUser().getUserAccount(), "partyId");
                c.put("customerPartyId", customer);
            }
            // This runs even without orderPartSeqId, reading any orderPart map already in the
            // context.
            c.put("vendorPartyId", or(or(c.get("vendorPartyId"), get((Map<?, ?>) c.get("orderPart"), "vendorPartyId")), get(store, "organizationPartyId")));
        }
        if (!truth(c.get("pricePurposeEnumId"))) c.put("pricePurposeEnumId", "PppPurchase");
        // Recurring prices do not fall back to list price.
        c.put("defaultToListPrice", !"PppRecurring".equals(c.get("pricePurposeEnumId")));
        callContext(ec, "mantle.product.PriceServices.get#ProductPrice");
        if (ec.getMessage().hasError()) return output(c);
        // A recurring lookup that found no price is retried as a purchase, with list price as the
        // fallback.
        if (!truth(c.get("price")) && "PppRecurring".equals(c.get("pricePurposeEnumId"))) {
            c.put("pricePurposeEnumId", "PppPurchase");
            c.put("defaultToListPrice", true);
            callContext(ec, "mantle.product.PriceServices.get#ProductPrice");
        }
        return output(c);
    }

    private static void callContext(final ExecutionContext ec, String name) {
        // The entire context is passed as parameters. A null result leaves the context unchanged.
        Map<String, Object> result = ec.getService().sync().name(name).parameters(ec.getContext()).call();
        if (result != null) ec.getContext().putAll(result);
    }

    // Stores the service result under field; unless replacing, an existing map there is merged into and returned instead.
    private static Map<String, Object> callOut(final ExecutionContext ec, String field, boolean replace, String name, Map<String, Object> input) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(input).call();
        Map<String, Object> prior = (Map<String, Object>) ec.getContext().get(field);
        if (replace || prior == null) {ec.getContext().put(field, result); return result;}
        // A result that is not truthy leaves the prior map as it was.
        if (truth(result)) prior.putAll(result);
        return prior;
    }

    // Looks up a single entity value; a plain map already in the context under field is filled from it rather than replaced.
    private static Map<?, ?> one(final ExecutionContext ec, String name, String field, Map<String, Object> input) {
        EntityValue value = ec.getEntity().find(name).condition(input).one();
        Object old = ec.getContext().get(field);
        // An EntityValue already stored under field is replaced, not merged into.
        if (old instanceof Map<?, ?> map && !(old instanceof EntityValue)) {
            if (truth(value)) ((Map<String, Object>) map).putAll(value);
            return map;
        }
        ec.getContext().put(field, value);
        return value;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * Returns second whenever first is not truthy by JavaTemplateExpander.truth.
     */
    private static Object or(Object first, Object second) { return truth(first) ? first : second; }

    private static Object get(Map<?, ?> map, String key) { return map == null ? null : map.get(key); }

    /**
     * Keys absent from c are still added, with null values, so they take part in the lookup
     * condition.
     */
    private static Map<String, Object> fields(Map<String, Object> c, String... keys) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) result.put(key, c.get(key)); return result;}

    /**
     * entries are read as alternating key and value, so they must come in pairs.
     */
    private static Map<String, Object> overlay(Map<String, Object> c, Object... entries) {
        Map<String, Object> result = new LinkedHashMap<>(c);
        for (int i = 0; i < entries.length; i += 2) result.put((String) entries[i], entries[i + 1]); return result;}

    /**
     * Keys missing from the context are left out of the result rather than mapped to null.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : List.of("price", "productPriceId", "listPrice", "listProductPriceId", "priceUomId")) {
            if (c.containsKey(key)) result.put(key, c.get(key));
        }
        return result;
    }
}
