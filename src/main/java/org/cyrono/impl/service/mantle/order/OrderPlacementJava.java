/*
 * Places an order: the status is first set to placed through the order status service, and any
 * error there stops the call. When inventory is required, each item whose type is in the product
 * items group and whose product is of an asset type is checked against what is available for the
 * order. A single short item ends the call with errors. Then the order parts are read for update,
 * and when the first part's customer has no other order in an active status, every part is flagged
 * as a new customer's; only oldStatusId and statusChanged are returned.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderPlacementJava {
    private OrderPlacementJava() {}

    public static Map<String, Object> placeOrder(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> status = new LinkedHashMap<>(c);
        status.put("statusId", "OrderPlaced");
        if (c.get("placedDate") != null) status.put("placedDate", c.get("placedDate"));
        Map<String, Object> result = ec.getService().sync()
                .name("mantle.order.OrderServices.update#OrderStatus").parameters(status).call();
        // Status service results are merged into the context so that outputs can return them.
        if (result != null) c.putAll(result);
        if (ec.getMessage().hasError()) return Map.of();

        Object req = c.get("requireInventory");
        // When not passed in, the requirement comes from the order's product store flag, and the
        // header loaded here is kept in the context for the availability calls.
        if (req == null) {
            EntityValue h = (EntityValue) c.get("orderHeader");
            if (h == null) h = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", c.get("orderId")).one();
            c.put("orderHeader", h);
            EntityValue store = h == null ? null : ec.getEntity().find("mantle.product.store.ProductStore")
                    .useCache(true).condition("productStoreId", h.get("productStoreId")).one();
            req = store != null && "Y".equals(store.get("requireInventory"));
            c.put("requireInventory", req);
        }

        // Accepts either a Boolean true or the flag "Y".
        if (Boolean.TRUE.equals(req) || "Y".equals(req)) {
            EntityFind itemFind = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", c.get("orderId"));
            // With a part id given, only that part's items are checked.
            if (JavaTemplateExpander.truth(c.get("orderPartSeqId"))) itemFind.condition("orderPartSeqId", c.get("orderPartSeqId"));
            EntityList items = itemFind.condition("productId", EntityCondition.IS_NOT_NULL, null).orderBy("productId").list();
            EntityList members = ec.getEntity().find("cyrono.basic.EnumGroupMember")
                    .useCache(true).condition("enumGroupEnumId", "EngItemsProduct").list();
            Set<Object> types = new HashSet<>();
            if (members != null) for (EntityValue m : members) types.add(m.get("enumId"));
            boolean all = true;
            if (items != null) for (EntityValue item : items) {
                if (!types.contains(item.get("itemTypeEnumId"))) continue;
                EntityValue product = ec.getEntity().find("mantle.product.Product")
                        .useCache(true).condition("productId", item.get("productId")).one();
                // Products that are not found or not of these types are not checked.
                if (product == null || !Set.of("PtAsset", "PtDigitalAsset", "PtAssetUse", "PtPickAssembly")
                        .contains(product.get("productTypeEnumId"))) continue;
                Map<String, Object> input = new LinkedHashMap<>();
                input.put("productId", item.get("productId")); input.put("orderId", c.get("orderId"));
                input.put("orderPartSeqId", item.get("orderPartSeqId")); input.put("orderItemSeqId", item.get("orderItemSeqId"));
                input.put("orderHeader", c.get("orderHeader"));
                Map<String, Object> avail = ec.getService().sync().name("mantle.product.AssetServices.get#AvailableForOrder")
                        .parameters(input).call();
                BigDecimal available = avail != null && avail.get("availableToPromiseTotal") != null
                        ? new BigDecimal(avail.get("availableToPromiseTotal").toString()) : BigDecimal.ZERO;
                BigDecimal quantity = item.get("quantity") == null ? BigDecimal.ZERO : new BigDecimal(item.get("quantity").toString());
                // Each short item adds its own error and the loop goes on, so every shortage is
                // reported; the status change above was already requested by then. Example: 2
                // available against a quantity of 3 fails, and a missing total counts as zero.
                if (available.compareTo(quantity) < 0) {
                    all = false; ec.getMessage().addError("Inventory required but not all available, not placing order " + c.get("orderId"));
                }
            }
            if (!all) return Map.of();
        }

        EntityFind partFind = ec.getEntity().find("mantle.order.OrderPart").forUpdate(true).condition("orderId", c.get("orderId"));
        if (JavaTemplateExpander.truth(c.get("orderPartSeqId"))) partFind.condition("orderPartSeqId", c.get("orderPartSeqId"));
        EntityList parts = partFind.list();
        // No parts, or no customer on the first part, skips the new-customer check.
        if (parts == null || parts.isEmpty()) return outputs(c);
        EntityValue first = parts.get(0);
        Object customer = first.get("customerPartyId");
        if (!JavaTemplateExpander.truth(customer)) return outputs(c);
        // Counts this customer's other orders in any of these statuses; the order being placed is
        // excluded.
        long count = ec.getEntity().find("mantle.order.OrderHeaderAndPart").condition("customerPartyId", customer)
                .condition("orderId", EntityCondition.NOT_EQUAL, c.get("orderId"))
                .condition("statusId", EntityCondition.IN, List.of("OrderPlaced", "OrderProcessing", "OrderApproved",
                        "OrderSent", "OrderCompleted", "OrderHold")).count();
        if (count == 0) for (EntityValue part : parts) { part.set("isNewCustomer", "Y"); part.update(); }
        return outputs(c);
    }

    /**
     * Uses containsKey, so a key present with a null value is still returned.
     */
    private static Map<String, Object> outputs(Map<String, Object> c) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String name : List.of("oldStatusId", "statusChanged")) if (c.containsKey(name)) out.put(name, c.get(name));
        return out;
    }
}
