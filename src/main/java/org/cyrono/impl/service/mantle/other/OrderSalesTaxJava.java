/*
 * Recalculates an order's sales tax through the tax gateway service configured for its product
 * store. The order, store and gateway config are looked up in a chain, and the method returns
 * quietly if any link or the service name is missing. It then deletes the context-matched sales
 * and VAT tax items, sets saveResults to false, and handles each order part in turn. For each part
 * it builds a priced item list, calls the gateway service with the whole context, and merges the
 * result back in. The loop stops at the first error.
 */
package org.cyrono.impl.service.mantle.other;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/** Java implementation for order sales-tax gateway calculation. */
public final class OrderSalesTaxJava {
    private OrderSalesTaxJava() {}

    @SuppressWarnings("unchecked")
    public static Map<String, Object> calculateOrderSalesTax(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The whole context serves as the condition, so the order is matched on its orderId there
        // (or, without one, on the context keys that are OrderHeader fields).
        EntityValue orderHeader = ec.getEntity().find("mantle.order.OrderHeader").condition(c).one();
        c.put("orderHeader", orderHeader);
        if (orderHeader == null) return Map.of();
        EntityValue store = related(ec, orderHeader, "mantle.product.store.ProductStore");
        c.put("productStore", store);
        EntityValue gatewayConfig = related(ec, store, "mantle.other.tax.TaxGatewayConfig");
        c.put("taxGatewayConfig", gatewayConfig);
        if (gatewayConfig == null) return Map.of();
        String serviceName = (String) gatewayConfig.get("calculateServiceName");
        if (!truth(serviceName)) return Map.of();
        ec.getEntity().find("mantle.order.OrderItem").condition(c).condition("itemTypeEnumId", EntityCondition.IN, "ItemSalesTax,ItemVatTax").deleteAll();
        // saveResults and taxGatewayConfigId are put in the context because the whole context is
        // the parameter map of the gateway call below.
        c.put("saveResults", false);
        c.put("taxGatewayConfigId", gatewayConfig.get("taxGatewayConfigId"));
        EntityList orderPartList = ec.getEntity().find("mantle.order.OrderPart").condition(c).list();
        c.put("orderPartList", orderPartList);
        for (EntityValue orderPart : orderPartList) {
            List<Map<String, Object>> items = new ArrayList<>();
            // Items are queried by orderId and part directly rather than through the context.
            EntityList orderItems = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", orderHeader.get("orderId")).condition("orderPartSeqId", orderPart.get("orderPartSeqId")).list();
            c.put("orderItemList", orderItems);
            for (EntityValue item : orderItems) {
                // The effective quantity is quantity × selectedAmount, and each one counts as 1
                // when it is not truthy. Zero is skipped on the next line because total is divided
                // by it.
                BigDecimal q = number(item.get("quantity"), BigDecimal.ONE).multiply(number(item.get("selectedAmount"), BigDecimal.ONE));
                if (q.signum() == 0) continue;
                // Example: quantity 2 and unitAmount 9.995 give a total of 19.99 (19.990 rounded
                // HALF_UP), and 19.99 / 2 gives 9.995 to three places as unitAmountLessDiscounts.
                BigDecimal total = number(item.get("unitAmount"), BigDecimal.ZERO).multiply(q).setScale(2, RoundingMode.HALF_UP);
                items.add(fields("itemId", item.get("orderItemSeqId"), "itemTypeEnumId", item.get("itemTypeEnumId"),
                        "quantity", item.get("quantity"), "unitAmount", item.get("unitAmount"),
                        "unitAmountLessDiscounts", total.divide(q, 3, RoundingMode.HALF_UP), "itemTotal", total,
                        "discountTotal", BigDecimal.ZERO, "productId", item.get("productId"), "taxCode", null));
            }
            // Replaced for each part. The gateway receives the entire context, and the merged
            // result stays visible to the call for the next part.
            c.put("items", items);
            Map<String, Object> result = ec.getService().sync().name(serviceName).parameters(c).call();
            if (result != null) c.putAll(result);
            if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    private static EntityValue related(ExecutionContext ec, EntityValue value, String entityName) {
        // Looks up the related record with the given value as the condition map: by its key when
        // the value holds the related record's whole key. A null value gives null.
        return value == null ? null : ec.getEntity().find(entityName).condition(value.getMap()).one();
    }
    /**
     * A value that is not truthy gives the default. A non-BigDecimal value is parsed from its
     * string form.
     */
    private static BigDecimal number(Object value, BigDecimal defaultValue) {
        return truth(value) ? (value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString())) : defaultValue;
    }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
}
