/*
 * Adds a product quantity to a customer's order, or sets or removes it, in a single service run.
 * addOrderProductQuantity makes calls for the same customer and store key wait for each other
 * through a shared map of lock objects. The locked body works through the ExecutionContext's
 * context map: it resolves the order and part (reusing the newest open order or creating one),
 * prices the product unless a unitAmount was given, and looks up the other party's product id. It
 * then updates the first matching product item or creates a new one. findOne and callOut store
 * their results in the context under a given name, where later steps and the called services read
 * them. The only outputs are orderId, orderPartSeqId and orderItemSeqId.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.ObjectUtilities;

public final class OrderProductQuantityJava {
    private OrderProductQuantityJava() {}

    /**
     * One lock object per customer and store key; this class only adds entries and never removes
     * any.
     */
    private static final ConcurrentMap<String, Object> CART_LOCKS = new ConcurrentHashMap<>();

    public static Map<String, Object> addOrderProductQuantity(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // The key uses the customerPartyId and productStoreId passed in, before any lookup fills
        // them; a missing value is rendered as the text null, so all calls without a customer for
        // one store share a lock, e.g. "null|S1".
        String key = String.valueOf(context.get("customerPartyId")) + '|' + context.get("productStoreId");
        // computeIfAbsent hands every caller with the same key the same object, so within this
        // process the find-then-create steps of two adds for one cart do not interleave.
        Object lock = CART_LOCKS.computeIfAbsent(key, (unused) -> new Object());
        synchronized (lock) {
            return addOrderProductQuantityLocked(ec);
        }
    }

    private static Map<String, Object> addOrderProductQuantityLocked(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();

        // Only an absent key defaults to true; a key that is present is judged by truth, whatever
        // its value.
        boolean addToQuantity = truth(c.containsKey("addToQuantity") ? c.get("addToQuantity") : true);
        boolean updateExisting = truth(c.containsKey("updateExisting") ? c.get("updateExisting") : true);

        BigDecimal quantity = (BigDecimal) c.get("quantity");
        if (quantity == null) {
            // A missing quantity becomes 1.0 when adding or when a new item is to be created; with
            // addToQuantity false and updateExisting true it stays null and leads to the removal
            // branch below. It is written back because the create and update services read it from
            // the context.
            if (addToQuantity || !updateExisting) {
                quantity = new BigDecimal("1.0");
                c.put("quantity", quantity);
            }
        }
        // Example: updateExisting true, addToQuantity false and quantity 0 deletes the matching
        // item; addToQuantity true with quantity -1 returns without changing anything.
        if (updateExisting && (quantity == null || quantity.signum() <= 0)) {
            // no positive quantity to set: when not adding to it, remove the existing item
            if (!addToQuantity && truth(c.get("orderId"))) {
                // The null entries are matched too, so only items without a saved config, asset or
                // selected amount are candidates. Without an orderPartSeqId, items of any part are.
                Map<String, Object> deletion = truth(c.get("orderPartSeqId"))
                        ? fields(c, "orderId", "orderPartSeqId", "productId") : fields(c, "orderId", "productId");
                deletion.put("productConfigSavedId", null);
                deletion.put("forAssetId", null);
                deletion.put("selectedAmount", null);
                // The list is kept in the context as orderItemList, and only its first row is
                // deleted even when several match.
                EntityList items = ec.getEntity().find("mantle.order.OrderItem").condition(deletion).list();
                c.put("orderItemList", items);
                if (!items.isEmpty()) call(ec, "mantle.order.OrderServices.delete#OrderItem",
                        map("orderId", c.get("orderId"), "orderItemSeqId", items.get(0).get("orderItemSeqId")));
            }
            return output(c);
        }

        // When an order is given without a part, the part with the lowest orderPartSeqId is used;
        // an order with no parts leaves orderPartSeqId null.
        if (!truth(c.get("orderPartSeqId")) && truth(c.get("orderId"))) {
            EntityList parts = ec.getEntity().find("mantle.order.OrderPart").selectField("orderPartSeqId")
                    .orderBy("orderPartSeqId").condition("orderId", c.get("orderId")).list();
            c.put("orderPartList", parts);
            c.put("orderPartSeqId", parts.isEmpty() ? null : parts.get(0).get("orderPartSeqId"));
        }

        // findOne conditions on the whole context map, so these lookups depend on the ids already
        // resolved above; header and part are requested for update here.
        Map<?, ?> orderHeader = findOne(ec, "mantle.order.OrderHeader", "orderHeader", true);
        Map<?, ?> orderPart = findOne(ec, "mantle.order.OrderPart", "orderPart", true);
        // A productStoreId passed in wins; otherwise the order header's store is used.
        c.put("productStoreId", or(c.get("productStoreId"), get(orderHeader, "productStoreId")));
        Map<?, ?> productStore = findOne(ec, "mantle.product.store.ProductStore", "productStore", null);
        // The vendor comes from the order part first, then from the store's organization party;
        // any vendorPartyId passed in is replaced unless both of these are missing.
        c.put("vendorPartyId", or(get(orderPart, "vendorPartyId"), get(productStore, "organizationPartyId")));
        c.put("currencyUomId", or(c.get("currencyUomId"), get(productStore, "defaultCurrencyUomId")));
        c.put("salesChannelEnumId", or(c.get("salesChannelEnumId"), get(productStore, "defaultSalesChannelEnumId")));
        // Customer precedence: order part, then the input, then the party of the current user's
        // account.
        Object customerPartyId = or(get(orderPart, "customerPartyId"), c.get("customerPartyId"));
        if (!truth(customerPartyId)) customerPartyId = get(ec.getUser().getUserAccount(), "partyId");
        c.put("customerPartyId", customerPartyId);

        if (!truth(c.get("orderId"))) {
            if (truth(customerPartyId)) {
                // Without an order id, the newest open order (by entryDate) for this customer is
                // reused, narrowed by vendor and store only when those are known.
                EntityFind find = ec.getEntity().find("mantle.order.OrderHeaderAndPart").selectField("orderId")
                        .selectField("orderPartSeqId").orderBy("-entryDate").condition("statusId", "OrderOpen")
                        .condition("customerPartyId", customerPartyId);
                for (String field : new String[] {"vendorPartyId", "productStoreId"}) {
                    if (!ObjectUtilities.isEmpty(c.get(field))) find.condition(field, c.get(field));
                }
                EntityList orders = find.list();
                c.put("existingOrderList", orders);
                if (!orders.isEmpty()) {
                    c.put("orderId", orders.get(0).get("orderId"));
                    c.put("orderPartSeqId", orders.get(0).get("orderPartSeqId"));
                    // Header and part are read again for the reused ids, this time without
                    // for-update.
                    orderHeader = findOne(ec, "mantle.order.OrderHeader", "orderHeader", null);
                    orderPart = findOne(ec, "mantle.order.OrderPart", "orderPart", null);
                }
            }
            if (!truth(c.get("orderId"))) {
                // The create result is stored in the context as createOrderOut, or merged into a
                // map already held there.
                Map<String, Object> order = callOut(ec, "createOrderOut", "mantle.order.OrderServices.create#Order",
                        fields(c, "currencyUomId", "productStoreId", "salesChannelEnumId", "vendorPartyId",
                                "customerPartyId", "carrierPartyId", "shipmentMethodEnumId"));
                // On a service error the run stops, returning whatever ids the context holds so
                // far.
                if (ec.getMessage().hasError()) return output(c);
                c.put("orderId", order.get("orderId"));
                c.put("orderPartSeqId", order.get("orderPartSeqId"));
                orderHeader = findOne(ec, "mantle.order.OrderHeader", "orderHeader", null);
                orderPart = findOne(ec, "mantle.order.OrderPart", "orderPart", null);
            }
        }

        // With no unitAmount passed in, the price service supplies the price and isModifiedPrice
        // is N; a unitAmount given by the caller is kept and marked Y.
        if (c.get("unitAmount") == null) {
            Map<String, Object> priceMap = callOut(ec, "priceMap", "mantle.product.PriceServices.get#OrderProductPrice",
                    fields(c, "productId", "quantity", "orderId", "orderPartSeqId"));
            if (ec.getMessage().hasError()) return output(c);
            c.put("unitAmount", priceMap.get("price"));
            c.put("unitListPrice", priceMap.get("listPrice"));
            c.put("productPriceId", priceMap.get("productPriceId"));
            c.put("isModifiedPrice", "N");
            ec.getLogger().info("OrderProductQuantity Calculated Order " + c.get("orderId") + ":" +
                    c.get("orderPartSeqId") + " Product " + c.get("productId") + " calculated unitAmount " +
                    c.get("unitAmount") + " unitListPrice " + c.get("unitListPrice") + " productStoreId " +
                    c.get("productStoreId") + " customerPartyId " + c.get("customerPartyId") +
                    " vendorPartyId " + c.get("vendorPartyId"));
        } else {
            ec.getLogger().info("OrderProductQuantity Modified Order " + c.get("orderId") + ":" +
                    c.get("orderPartSeqId") + " Product " + c.get("productId") + " manual unitAmount " +
                    c.get("unitAmount"));
            c.put("isModifiedPrice", "Y");
        }

        if (!truth(c.get("otherPartyProductId")) && truth(c.get("productId"))) {
            // The vendor party is looked up in the OrgInternal role: for an internal vendor the
            // customer's own product ids are searched (role Customer), otherwise the vendor's
            // (role Supplier).
            EntityValue vendorOrgRole = ec.getEntity().find("mantle.party.PartyRole")
                    .condition("partyId", get(orderPart, "vendorPartyId"))
                    .condition("roleTypeId", "OrgInternal").one();
            c.put("vendorOrgRole", vendorOrgRole);
            if (vendorOrgRole != null && truth(get(orderPart, "customerPartyId"))) {
                lookupOtherProductId(ec, get(orderPart, "customerPartyId"), "Customer", "customerPartyId");
            } else if (vendorOrgRole == null && truth(get(orderPart, "vendorPartyId"))) {
                lookupOtherProductId(ec, get(orderPart, "vendorPartyId"), "Supplier", "vendorPartyId");
            }
        }

        // An item matches on order, part, product and the ItemProduct type, with no fromAssetId
        // and no selectedAmount; the lowest orderItemSeqId comes first.
        EntityList orderItemList = ec.getEntity().find("mantle.order.OrderItem").orderBy("orderItemSeqId")
                .condition("orderId", c.get("orderId")).condition("orderPartSeqId", c.get("orderPartSeqId"))
                .condition("productId", c.get("productId")).condition("itemTypeEnumId", "ItemProduct")
                .condition("fromAssetId", EntityCondition.IS_NULL, null)
                .condition("selectedAmount", EntityCondition.IS_NULL, null).list();
        c.put("orderItemList", orderItemList);
        // With updateExisting false a new item is always created, even when a matching one exists.
        if (!orderItemList.isEmpty() && updateExisting) {
            EntityValue item = orderItemList.get(0);
            c.put("orderItem", item);
            c.put("orderItemSeqId", item.get("orderItemSeqId"));
            if (!ObjectUtilities.isEmpty(item.get("orderPartSeqId"))) c.put("orderPartSeqId", item.get("orderPartSeqId"));
            // Values still missing are taken from the existing item, so the update does not blank
            // them.
            if (c.get("unitAmount") == null) c.put("unitAmount", item.get("unitAmount"));
            if (c.get("standardCost") == null) c.put("standardCost", item.get("standardCost"));
            // quantity is non-null here, because a null quantity either became 1.0 above or
            // returned early. Example: existing 2, requested 3, adding gives 5; without adding the
            // item is set to 3.
            if (addToQuantity) c.put("quantity", quantity.add((BigDecimal) item.get("quantity")));
            Timestamp oldDate = (Timestamp) item.get("requiredByDate");
            Timestamp newDate = (Timestamp) c.get("requiredByDate");
            // The earlier of the two requiredByDate values is kept, e.g. an existing date of the
            // 5th beats a requested date of the 9th.
            if (oldDate != null && newDate != null && oldDate.before(newDate)) c.put("requiredByDate", oldDate);
            // The whole context is passed as the update parameters.
            call(ec, "mantle.order.OrderServices.update#OrderItem", c);
        } else {
            Map<String, Object> item = callOut(ec, "createOrderItemOut", "mantle.order.OrderServices.create#OrderItem", c);
            if (ec.getMessage().hasError()) return output(c);
            c.put("orderItemSeqId", item.get("orderItemSeqId"));
        }
        return output(c);
    }

    /**
     * Fills otherPartyProductId from the first ProductParty row that has an otherPartyItemId for
     * this product, party and role. When there is none, ProductPrice rows matched on the given
     * party field are tried instead. When both lists are empty the context value is left
     * unchanged, and the list that was searched last is kept as otherPartyItemIdList.
     */
    private static void lookupOtherProductId(ExecutionContext ec, Object partyId, String roleTypeId, String partyIdField) {
        Map<String, Object> c = ec.getContext();
        EntityList list = ec.getEntity().find("mantle.product.ProductParty").useCache(false)
                .conditionDate("fromDate", "thruDate", null).condition("productId", c.get("productId"))
                .condition("partyId", partyId).condition("roleTypeId", roleTypeId)
                .condition("otherPartyItemId", EntityCondition.IS_NOT_NULL, null).list();
        c.put("otherPartyItemIdList", list);
        if (list.isEmpty()) {
            list = ec.getEntity().find("mantle.product.ProductPrice").useCache(false)
                    .conditionDate("fromDate", "thruDate", null).condition("productId", c.get("productId"))
                    .condition(partyIdField, partyId).condition("otherPartyItemId", EntityCondition.IS_NOT_NULL, null).list();
            c.put("otherPartyItemIdList", list);
        }
        if (!list.isEmpty()) c.put("otherPartyProductId", list.get(0).get("otherPartyItemId"));
    }

    /**
     * Finds one row of the entity, conditioned on the whole context map; a null forUpdate leaves
     * the find's default. When the context already holds a plain map under the field, the row is
     * merged into that map and the map is returned. Otherwise the row, or null, replaces the
     * context entry.
     */
    private static Map<?, ?> findOne(ExecutionContext ec, String entity, String field, Boolean forUpdate) {
        Map<String, Object> c = ec.getContext();
        EntityFind find = ec.getEntity().find(entity);
        if (forUpdate != null) find.forUpdate(forUpdate);
        EntityValue value = find.condition(c).one();
        Object existing = c.get(field);
        if (existing instanceof Map<?, ?> map && !(existing instanceof EntityValue)) {
            if (truth(value)) ((Map<Object, Object>) map).putAll(value);
            return map;
        }
        c.put(field, value);
        return value;
    }

    private static Map<String, Object> call(ExecutionContext ec, String service, Map<String, Object> input) {
        return ec.getService().sync().name(service).parameters(input).call();
    }

    /**
     * Calls the service and stores its result in the context under the field; when a map is
     * already there, the result is merged into that map and the map is returned instead.
     */
    private static Map<String, Object> callOut(ExecutionContext ec, String field, String service, Map<String, Object> input) {
        Map<String, Object> result = call(ec, service, input);
        Map<String, Object> existing = (Map<String, Object>) ec.getContext().get(field);
        if (existing != null) {
            if (truth(result)) existing.putAll(result);
            return existing;
        }
        ec.getContext().put(field, result);
        return result;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * The test is truth, not a null check, so any first value that truth rejects falls through to
     * the second.
     */
    private static Object or(Object first, Object second) { return truth(first) ? first : second; }
    private static Object get(Map<?, ?> map, String field) { return map == null ? null : map.get(field); }

    private static Map<String, Object> fields(Map<String, Object> c, String... fields) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String field : fields) result.put(field, c.get(field));
        return result;
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    /**
     * Only keys present in the context are copied, so an early return can omit orderItemSeqId or
     * more.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String field : new String[] {"orderId", "orderPartSeqId", "orderItemSeqId"}) {
            if (c.containsKey(field)) result.put(field, c.get(field));
        }
        return result;
    }
}
