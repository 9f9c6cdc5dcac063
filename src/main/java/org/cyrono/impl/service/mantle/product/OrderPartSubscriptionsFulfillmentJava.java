/*
 * Fulfills subscription resources for the digital products in one order part. Items are read in
 * orderItemSeqId order; for each item whose product type is PtDigital or PtDigitalAsset, every
 * subscription resource of that product goes to the fulfill service with the resource's fromDate.
 * A resource that already has a Subscription for the same order item is skipped, so a second run
 * passes over those pairs.
 */
package org.cyrono.impl.service.mantle.product;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class OrderPartSubscriptionsFulfillmentJava {
    private OrderPartSubscriptionsFulfillmentJava() {}

    public static Map<String, Object> fulfillOrderPartSubscriptions(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityList items = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", c.get("orderId")).condition("orderPartSeqId", c.get("orderPartSeqId")).orderBy("orderItemSeqId").list();
        if (items == null) return Map.of();
        for (EntityValue item : items) {
            EntityValue prod = ec.getEntity().find("mantle.product.Product").useCache(true).condition("productId", item.get("productId")).one(); if (prod == null || prod.get("productTypeEnumId") == null || !Set.of("PtDigital", "PtDigitalAsset").contains(prod.get("productTypeEnumId"))) continue;
            EntityList resources = ec.getEntity().find("mantle.product.subscription.ProductSubscriptionResource").useCache(true).condition("productId", prod.get("productId")).list(); if (resources == null) continue;
            // The existence check matches order id, item sequence and resource, allowing one
            // subscription per resource for each item. The product and resource lookups use the
            // cache; this check does not.
            for (EntityValue res : resources) { if (!ec.getEntity().find("mantle.product.subscription.Subscription").condition("orderId", item.get("orderId")).condition("orderItemSeqId", item.get("orderItemSeqId")).condition("subscriptionResourceId", res.get("subscriptionResourceId")).list().isEmpty()) continue; Map<String, Object> in = new LinkedHashMap<>(); in.put("orderId", item.get("orderId")); in.put("orderItemSeqId", item.get("orderItemSeqId")); in.put("productId", item.get("productId")); in.put("subscriptionResourceId", res.get("subscriptionResourceId")); in.put("fromDate", res.get("fromDate")); ec.getService().sync().name("mantle.product.SubscriptionServices.fulfill#ProductSubscriptionResource").parameters(in).call(); }
        }
        return Map.of();
    }
}
