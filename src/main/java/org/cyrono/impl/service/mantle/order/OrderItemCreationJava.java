/*
 * Creates an order item from context values after checking the product. With a productId, it loads
 * the product (stopping with an error if it is missing or virtual) and marks the item as a product
 * item when its itemTypeEnumId is in the product item type group. Product items with a quantity
 * then go through the available-inventory check. Product items need a selectedAmount when the
 * product requires one, and take their description and quantity unit from the product when those
 * are unset. Non-product child items inherit productId from their parent. The whole context goes
 * to the create service, its results are merged back, and only orderItemSeqId is returned.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderItemCreationJava {
    private OrderItemCreationJava() { }

    public static Map<String, Object> createOrderItem(final ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        boolean isProductItem = false;
        // Written even when there is no productId, so later readers of the context see false.
        c.put("isProductItem", false);
        Map<?, ?> product = (Map<?, ?>) c.get("product");
        if (truth(c.get("productId"))) {
            product = assign(c, "product", ec.getEntity().find("mantle.product.Product").useCache(true)
                    .condition(c).one());
            if (product == null) {
                error(ec, "Product ${productId} not found");
                return output(c);
            }
            if ("PtVirtual".equals(product.get("productTypeEnumId"))) {
                error(ec, "Product ${productId} is a Virtual product and may not be used on an Order");
                return output(c);
            }
            EntityList itemsProductEnumList = ec.getEntity().find("cyrono.basic.EnumGroupMember")
                    .useCache(true).condition("enumGroupEnumId", "EngItemsProduct").list();
            c.put("productItemTypeEgms", itemsProductEnumList);
            List<Object> productItemTypes = new ArrayList<>();
            for (EntityValue item : itemsProductEnumList) productItemTypes.add(item.get("enumId"));
            c.put("productItemTypes", productItemTypes);
            isProductItem = productItemTypes.contains(c.get("itemTypeEnumId"));
            c.put("isProductItem", isProductItem);
        }
        // A null or zero quantity skips the inventory check.
        if (isProductItem && truth(c.get("quantity"))) {
            Map<String, Object> aca = new LinkedHashMap<>();
            for (String key : new String[]{"productId", "quantity", "orderId", "orderPartSeqId", "requireInventory"})
                aca.put(key, c.get(key));
            ec.getService().sync().name("mantle.order.OrderServices.check#AvailableInventory").parameters(aca).call();
            // An inventory shortfall reported as an error stops creation.
            if (ec.getMessage().hasError()) return output(c);
        }

        if (isProductItem) {
            // When isProductItem is true, a product was loaded and checked above, so the product
            // is set here.
            if ("Y".equals(product.get("amountRequire")) && !truth(c.get("selectedAmount"))) {
                error(ec, "Product ${productId} requires a selected amount");
                return output(c);
            }
            if (!truth(c.get("itemDescription"))) c.put("itemDescription", product.get("productName"));
            if (!truth(c.get("quantityUomId"))) c.put("quantityUomId", product.get("amountUomId"));
        } else if (truth(c.get("parentItemSeqId")) && !truth(c.get("productId"))) {
            Map<?, ?> parentItem = assign(c, "parentItem", ec.getEntity().find("mantle.order.OrderItem").condition(
                    "orderId", c.get("orderId")).condition("orderItemSeqId", c.get("parentItemSeqId")).one());
            c.put("productId", parentItem == null ? null : parentItem.get("productId"));
        }

        Map<String, Object> createdItem = ec.getService().sync().name("create#mantle.order.OrderItem").parameters(c).call();
        if (createdItem != null) c.putAll(createdItem);
        return output(c);
    }

    /**
     * If the context already holds a plain (non-entity) map under this field, the loaded values
     * are copied into it and that map is returned, so other references to it see the update.
     * Otherwise the entity, possibly null, replaces the entry.
     */
    private static Map<?, ?> assign(Map<String, Object> c, String field, EntityValue value) {
        Object existing = c.get(field);
        if (existing instanceof Map && !(existing instanceof EntityValue)) {
            Map<String, Object> target = (Map<String, Object>) existing;
            if (value != null && !value.isEmpty()) target.putAll(value);
            return target;
        }
        c.put(field, value);
        return value;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static void error(ExecutionContext ec, String message) { ec.getMessage().addError(ec.getResource().expand(message, "")); }
    /**
     * Returns orderItemSeqId only when the context has that key; otherwise returns an empty map.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> r = new LinkedHashMap<>();
        if (c.containsKey("orderItemSeqId")) r.put("orderItemSeqId", c.get("orderItemSeqId"));
        return r;
    }
}
