/*
 * Keeps an order part's derived items and the order revision in step with edits to the part.
 * handleOrderPartChange compares the edited part with its original value and either routes to
 * handleOrderMajorChange or only bumps the revision through incrementOrderRevision.
 * handleOrderMajorChange deletes and recalculates the promotion, shipping and tax items through
 * other services. All three methods read and write the same execution context map, which also
 * holds the found rows and loop variables that the warning templates expand against. A per-part
 * flag in the shared map makes a recalculation that starts while one is already running for the
 * same part return at once.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class OrderChangeJava {
    /**
     * Prefix for services in the order service group, joined with a method name such as
     * "increment#OrderRevision".
     */
    private static final String SERVICES = "mantle.order.OrderServices.";
    private OrderChangeJava() { }

    /**
     * Decides between a full recalculation and a plain revision bump for one order part, using the
     * context as both input and scratch space; it always returns an empty result map.
     */
    public static Map<String, Object> handleOrderPartChange(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<?, ?> originalValue = (Map<?, ?>) c.get("originalValue");
        // When an original value is present and its partTotal differs from the current one,
        // nothing is done at all, not even a revision bump.
        if (truth(originalValue))
            if (!JavaValueComparison.equal(c.get("partTotal"), originalValue.get("partTotal"))) {
                return Map.of();
            }
        // The header is locked for update, and the context itself is the condition, so its orderId
        // selects the row.
        Map<String, Object> orderHeader = one(c, "orderHeader",
                ec.getEntity().find("mantle.order.OrderHeader").forUpdate(true).condition(c).one());
        boolean majorChange = false;
        // Only parts of orders with a product store are ever recalculated; a new part, having no
        // original value, always counts as a major change.
        if (truth(orderHeader.get("productStoreId"))) {
            if (!truth(originalValue)) {
                majorChange = true;
            } else {
                for (String field : SIGNIFICANT_FIELDS) {
                    if (!JavaValueComparison.equal(c.get(field), originalValue.get(field))) {
                        majorChange = true;
                        break;
                    }
                }
            }
        }
        if (majorChange) {
            // The recalculation gets only the two key fields, while the revision bump gets the
            // whole context, of which it reads orderId.
            call(ec, SERVICES + "handle#OrderMajorChange", orderFields(c));
        } else {
            call(ec, SERVICES + "increment#OrderRevision", c);
        }
        return Map.of();
    }

    /**
     * Changes to any of these part fields force promotions, shipping and tax to be recalculated; a
     * change to any other field only bumps the revision.
     */
    private static final List<String> SIGNIFICANT_FIELDS = List.of("postalContactMechId", "carrierPartyId", "shipmentMethodEnumId",
            "customerPartyId", "disablePromotions", "disableShippingCalc", "disableTaxCalc");

    /**
     * Rebuilds a part's promotion, shipping and tax items in that order, so the free-shipping
     * check can see the freshly applied promotion items, and tax is worked out after the other
     * items are replaced. It stops quietly, with a warning, for closed statuses or billed parts,
     * and it stops at the first service that records an error.
     */
    public static Map<String, Object> handleOrderMajorChange(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> shared = ec.getContext().getSharedMap();
        // per order part flag in the shared map, set while the recalculation below runs
        String flagKey = "OrderMajorChange" + c.get("orderId") + c.get("orderPartSeqId");
        // For example, order "100" and part "01" give the key "OrderMajorChange10001".
        c.put("sharedFlagKey", flagKey);
        // A nested call for the same part, such as one set off by the item deletes below, finds
        // the flag and returns here.
        if (truth(shared.get(flagKey))) {
            return Map.of();
        }
        if (c.get("orderHeader") == null) {
            one(c, "orderHeader",
                    ec.getEntity().find("mantle.order.OrderHeader").forUpdate(true).condition(c).one());
        }
        Map<String, Object> orderHeader = row(c, "orderHeader");
        if (!truth(orderHeader.get("productStoreId"))) {
            return Map.of();
        }
        Map<String, Object> orderPart = one(c, "orderPart",
                ec.getEntity().find("mantle.order.OrderPart").forUpdate(true).condition(c).one());
        // The list is also stored in the context, where the warning templates can reach it.
        List<String> nrs = Arrays.asList("OrderApproved", "OrderSent", "OrderCompleted", "OrderRejected", "OrderCancelled");
        c.put("noRecalcStatuses", nrs);
        if (nrs.contains(orderHeader.get("statusId"))) {
            warning(ec, "Not updating promotions, shipping, or tax for order ${orderId} in status ${orderHeader.status?.description}");
            return Map.of();
        }
        if (nrs.contains(orderPart.get("statusId"))) {
            warning(ec, "Not updating promotions, shipping, or tax for order part ${orderId}:${orderPartSeqId} in status ${orderPart.status?.description}");
            return Map.of();
        }
        // Once any item of this part has billing detail, its items are left alone, so invoiced
        // amounts are not rewritten.
        long partBillingCount = ec.getEntity().find("mantle.order.OrderItemBillingDetail")
                .condition("orderId", c.get("orderId"))
                .condition("orderPartSeqId", c.get("orderPartSeqId")).count();
        c.put("partBillingCount", partBillingCount);
        if (partBillingCount != 0) {
            warning(ec, "Not updating promotions, shipping, or tax for order part ${orderId}:${orderPartSeqId} with ${partBillingCount} OrderItemBilling records");
            return Map.of();
        }
        // The flag is set only after all the early-return checks, just before the first service
        // that changes items.
        shared.put(flagKey, true);
        // Old promotion items are removed before promotions are applied again, so each promotion
        // appears once.
        if (!"Y".equals(orderPart.get("disablePromotions"))) {
            EntityList promoItemList = orderItems(ec).condition("isPromo", "Y").list();
            c.put("promoItemList", promoItemList);
            if (!deleteItems(ec, promoItemList, "promoItem")) {
                return Map.of();
            }
            Map<String, Object> parameters = orderFields(c);
            parameters.put("orderHeader", orderHeader);
            if (!call(ec, "mantle.product.PromotionServices.apply#OrderPromotions", parameters)) {
                return Map.of();
            }
        }
        c.put("doShipCalc", true);
        // Ground shipping is skipped when any distinct store promotion on the part's promotion
        // items grants free ground shipping; the first match ends the loop.
        if ("ShMthGround".equals(orderPart.get("shipmentMethodEnumId"))) {
            EntityList shipPromoItemList = ec.getEntity().find("mantle.order.OrderItem")
                    .distinct(true).selectField("storePromotionId")
                    .condition("orderId", c.get("orderId"))
                    .condition("orderPartSeqId", c.get("orderPartSeqId"))
                    .condition("isPromo", "Y")
                    .condition("storePromotionId", EntityCondition.IS_NOT_NULL, c.get("storePromotionId")).list();
            c.put("shipPromoItemList", shipPromoItemList);
            for (int i = 0; i < shipPromoItemList.size(); i++) {
                EntityValue shipPromoItem = shipPromoItemList.get(i);
                iteration(c, "shipPromoItem", shipPromoItem, i, shipPromoItemList.size());
                Map<String, Object> storePromotion = one(c, "storePromotion",
                        ec.getEntity().find("mantle.product.store.ProductStorePromotion")
                                .useCache(true).condition("storePromotionId", shipPromoItem.get("storePromotionId")).one());
                if (storePromotion != null && "Y".equals(storePromotion.get("freeGroundShipping"))) {
                    c.put("doShipCalc", false);
                    break;
                }
            }
        }
        // Shipping items are deleted whenever shipping calculation is enabled, even when free
        // ground shipping stops new ones being calculated.
        if (!"Y".equals(orderPart.get("disableShippingCalc"))) {
            EntityList shippingItemList = orderItems(ec)
                    .condition("itemTypeEnumId", "ItemShipping").list();
            c.put("shippingItemList", shippingItemList);
            if (!deleteItems(ec, shippingItemList, "shippingItem")) {
                return Map.of();
            }
            if (truth(c.get("doShipCalc"))) {
                Map<String, Object> parameters = orderFields(c);
                parameters.put("createOrderItem", true);
                if (!call(ec, "mantle.shipment.CarrierServices.calculate#OrderPartShipping", parameters)) {
                    return Map.of();
                }
            }
        }
        // Both sales and VAT tax items are cleared; the IN condition takes the two type ids as a
        // comma-separated string.
        if (!"Y".equals(orderPart.get("disableTaxCalc"))) {
            EntityList taxItemList = orderItems(ec)
                    .condition("itemTypeEnumId", EntityCondition.IN, "ItemSalesTax,ItemVatTax").list();
            c.put("taxItemList", taxItemList);
            if (!deleteItems(ec, taxItemList, "taxItem")) {
                return Map.of();
            }
            if (!call(ec, "mantle.other.TaxServices.calculate#OrderSalesTax", orderFields(c))) {
                return Map.of();
            }
        }
        // The flag is cleared before the revision bump, so later changes to this part can trigger
        // a recalculation again.
        shared.remove(flagKey);
        call(ec, SERVICES + "increment#OrderRevision", c);
        return Map.of();
    }

    /**
     * Raises the header's orderRevision by one, or sets it to 2 when it is missing or not truthy;
     * without an orderId it does nothing.
     */
    public static Map<String, Object> incrementOrderRevision(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        if (!truth(c.get("orderId"))) {
            return Map.of();
        }
        Map<String, Object> orderHeader = one(c, "orderHeader",
                ec.getEntity().find("mantle.order.OrderHeader").forUpdate(true).condition("orderId", c.get("orderId")).one());
        if (orderHeader != null) {
            Object orderRevision = orderHeader.get("orderRevision");
            // For example, a revision of 3 becomes 4, and a null revision becomes 2.
            orderHeader.put("orderRevision", truth(orderRevision) ?
                    increment((Number) orderRevision) : Integer.valueOf(2));
            ((EntityValue) orderHeader).update();
        }
        return Map.of();
    }

    /**
     * Adds one while keeping the numeric kind: 7L gives 8L, a BigDecimal stays a BigDecimal, Float
     * and Double give a Double, and any other Number gives an Integer.
     */
    private static Number increment(Number number) {
        if (number instanceof Long) {
            return number.longValue() + 1;
        }
        if (number instanceof BigInteger) {
            return ((BigInteger) number).add(BigInteger.ONE);
        }
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).add(BigDecimal.ONE);
        }
        if (number instanceof Float || number instanceof Double) {
            return number.doubleValue() + 1;
        }
        return number.intValue() + 1;
    }

    /**
     * Returns an unexecuted find over the current part's items, so callers can add a filter before
     * listing.
     */
    private static EntityFind orderItems(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        return ec.getEntity().find("mantle.order.OrderItem")
                .condition("orderId", c.get("orderId"))
                .condition("orderPartSeqId", c.get("orderPartSeqId"));
    }

    /**
     * Deletes the items one at a time through the delete service and returns false at the first
     * one that leaves an error, leaving the remaining items in place.
     */
    private static boolean deleteItems(ExecutionContext ec, EntityList items, String itemName) {
        for (int i = 0; i < items.size(); i++) {
            EntityValue item = items.get(i);
            iteration(ec.getContext(), itemName, item, i, items.size());
            if (!call(ec, SERVICES + "delete#OrderItem",
                    fields("orderId", item.get("orderId"), "orderItemSeqId", item.get("orderItemSeqId")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Publishes a loop item under name, and under name + "_has_next" whether more items follow;
     * for example, index 2 of 3 gives false.
     */
    private static void iteration(Map<String, Object> c, String name, EntityValue value, int index, int size) {
        c.put(name, value);
        c.put(name + "_has_next", index + 1 < size);
    }

    private static void warning(ExecutionContext ec, String message) {
        // The template is expanded before it is added, so ${...} references resolve against the
        // current context.
        ec.getMessage().addMessage(ec.getResource().expand(message, ""), "warning");
    }

    /**
     * Success means the message facade reports no error after the call, so an error recorded
     * earlier in the same run also reads as a failure.
     */
    private static boolean call(ExecutionContext ec, String name, Map<String, Object> input) {
        ec.getService().sync().name(name).parameters(input).call();
        return !ec.getMessage().hasError();
    }
    private static Map<String, Object> row(Map<String, Object> c, String key) { return (Map<String, Object>) c.get(key); }

    // a plain map already in the context is filled from the found value, anything else is replaced
    private static Map<String, Object> one(Map<String, Object> c, String key, EntityValue value) {
        Object current = c.get(key);
        // With a null or empty found value, the existing plain map is returned unchanged; when no
        // plain map is present, the context entry is replaced, even with null.
        if (current instanceof Map && !(current instanceof EntityValue)) {
            if (value != null && !value.isEmpty()) {
                row(c, key).putAll(value);
            }
            return row(c, key);
        }
        c.put(key, value);
        return value;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static Map<String, Object> orderFields(Map<String, Object> c) {
        return fields("orderId", c.get("orderId"), "orderPartSeqId", c.get("orderPartSeqId"));
    }

    /**
     * Builds an ordered map from alternating key and value arguments; an odd number of arguments
     * makes items[i + 1] run past the array.
     */
    private static Map<String, Object> fields(Object... items) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < items.length; i += 2) { result.put((String) items[i], items[i + 1]); }
        return result;
    }
}
