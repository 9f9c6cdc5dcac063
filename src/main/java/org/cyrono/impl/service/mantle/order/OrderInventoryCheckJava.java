/*
 * Checks whether an order line's requested quantity can be met from available inventory, reading
 * and writing everything through the shared execution context map. It first resolves
 * requireInventory, loading the order header and product store only when they are absent. If
 * inventory is required, it calls the available-for-order service and stores the result in
 * availOut and availableToPromiseTotal. When the available total is below the requested quantity,
 * it loads the product into context and adds a public warning and an error message; callers must
 * check the message facade, because every return is an empty map.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderInventoryCheckJava {
    private OrderInventoryCheckJava() { }

    public static Map<String, Object> checkAvailableInventory(final ExecutionContext ec) {
        Map<String,Object> c = ec.getContext();
        // A requireInventory value supplied by the caller wins; only when it is absent is it
        // derived from the store, and the derived Boolean is written back so later reads skip
        // these lookups.
        if (c.get("requireInventory") == null) {
            if (c.get("productStore") == null) {
                if (c.get("orderHeader") == null)
                    c.put("orderHeader", ec.getEntity().find("mantle.order.OrderHeader").condition(c).one());
                Map<?,?> orderHeader = (Map<?,?>) c.get("orderHeader");
                c.put("productStore", ec.getEntity().find("mantle.product.store.ProductStore").useCache(true).condition("productStoreId", orderHeader.get("productStoreId")).one());
            }
            Map<?,?> productStore = (Map<?,?>) c.get("productStore");
            // A missing store, or any value other than "Y", yields false.
            c.put("requireInventory", (productStore != null && "Y".equals(productStore.get("requireInventory"))));
        }

        if (!JavaTemplateExpander.truth(c.get("requireInventory"))) return Map.of();

        Map<String, Object> iaciInMap = new LinkedHashMap<>();
        // Only these keys are passed to the service; absent keys are passed as null.
        for (String key : new String[]{"productId", "orderId", "orderPartSeqId", "orderItemSeqId", "orderHeader", "orderPart"})
            iaciInMap.put(key, c.get(key));
        Map<String, Object> availOutMap = ec.getService().sync().name("mantle.product.AssetServices.get#AvailableForOrder").parameters(iaciInMap).call();
        Map<String, Object> availOut = (Map<String, Object>) c.get("availOut");
        // An availOut map already in context is updated in place so that other holders of it see
        // the new values; otherwise the service result becomes availOut.
        if (availOut != null) {
            if (availOutMap != null && !availOutMap.isEmpty()) availOut.putAll(availOutMap);
        } else {
            availOut = availOutMap;
            c.put("availOut", availOut);
        }
        // Stops before comparing if the availability call reported an error.
        if (ec.getMessage().hasError()) return Map.of();

        Object availableToPromiseTotal = availOut.get("availableToPromiseTotal");
        c.put("availableToPromiseTotal", availableToPromiseTotal);
        // For example, a total of 3 against a quantity of 5 gives -1, so the warning path runs; a
        // total of null with a quantity of null gives 0, so it does not.
        if (compare((BigDecimal) availableToPromiseTotal, (BigDecimal) c.get("quantity")) < 0) {
            EntityValue product = ec.getEntity().find("mantle.product.Product").useCache(true).condition(c).one();
            Object o = c.get("product");
            if (o instanceof Map && !(o instanceof EntityValue)) {
                Map<String, Object> oMap = (Map<String, Object>) o;
                if (product != null && !product.isEmpty()) oMap.putAll(product);
            } else {
                c.put("product", product);
            }
            // A zero or negative total selects the "not available" text, and a positive but short
            // total selects "insufficient".
            boolean zeroInv = compare((BigDecimal) availableToPromiseTotal, BigDecimal.ZERO) <= 0;
            ec.getMessage().addPublic(ec.getResource().expand(zeroInv ? "OrderInventoryNotAvailable" : "OrderInventoryInsufficient", ""), "warning");
            ec.getMessage().addError(ec.getResource().expand(zeroInv ? "Inventory not available, not updating order ${orderId}:${orderPartSeqId} product ${productId} for quantity ${quantity}" : "Inventory insufficient, not updating order ${orderId}:${orderPartSeqId} product ${productId} for quantity ${quantity}", ""));
        }
        return Map.of();
    }

    /**
     * Null-tolerant ordering: null sorts below any value and two nulls are equal.
     */
    private static int compare(BigDecimal left, BigDecimal right) {
        if (left == null) return right == null ? 0 : -1;
        if (right == null) return 1;
        return left.compareTo(right);
    }
}
