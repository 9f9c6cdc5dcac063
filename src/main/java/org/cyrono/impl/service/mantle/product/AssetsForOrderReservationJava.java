/*
 * Reserves inventory for the items of one order that carry a product, part by part, by calling
 * reserve#AssetForOrderItem once per item. The order header and its store are loaded first.
 * Nothing is reserved when the store's reservationOrderEnumId is AsResOrdNoRes, or when there is
 * no store and some part's vendor lacks the OrgInternal role, unless forceReserve is set. Each
 * part's auto-reservation mode decides which header and part statuses qualify. Every exit returns
 * an empty map.
 */
package org.cyrono.impl.service.mantle.product;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;

public final class AssetsForOrderReservationJava {
    private AssetsForOrderReservationJava() {}

    public static Map<String, Object> reserveAssetsForOrder(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The flag counts as set only for Boolean TRUE or the string "true"; null or anything else
        // means not forced.
        boolean force = Boolean.TRUE.equals(c.get("forceReserve")) || "true".equals(c.get("forceReserve"));
        EntityValue header = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", c.get("orderId")).one();
        if (header == null) return Map.of();
        // The store related to the header is used when the header returns it as an entity;
        // otherwise it is looked up from cache by productStoreId.
        EntityValue store = header.get("mantle.product.store.ProductStore") instanceof EntityValue e ? e : null;
        if (store == null && header.get("productStoreId") != null) {
            store = ec.getEntity().find("mantle.product.store.ProductStore").condition("productStoreId", header.get("productStoreId")).useCache(true).one();
        }
        if (!force && store != null && "AsResOrdNoRes".equals(store.get("reservationOrderEnumId"))) return Map.of();
        var parts = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", c.get("orderId")).orderBy("orderPartSeqId").list();
        if (parts == null) return Map.of();
        // Without a store, one part whose vendor lacks the OrgInternal role stops the whole order
        // before anything is reserved.
        if (!force && store == null) {
            for (EntityValue part : parts) {
                EntityValue role = ec.getEntity().find("mantle.party.PartyRole").condition("partyId", part.get("vendorPartyId")).condition("roleTypeId", "OrgInternal").useCache(true).one();
                if (role == null) return Map.of();
            }
        }
        for (EntityValue part : parts) {
            Object auto = part.get("reservationAutoEnumId");
            // An empty mode counts as absent, so it falls back first to the store's mode and then
            // to AsResAutoPlaced.
            if (auto == null || auto.toString().isEmpty()) auto = store == null ? null : store.get("reservationAutoEnumId");
            if (auto == null || auto.toString().isEmpty()) auto = "AsResAutoPlaced";
            if (!force && "AsResAutoNone".equals(auto)) continue;
            // In approved mode only OrderApproved and OrderSent qualify; forcing widens the set to
            // include placed, processing and hold. Both the header and the part status must be in
            // the set.
            Set<String> statuses = new HashSet<>(!force && "AsResAutoApproved".equals(auto) ? List.of("OrderApproved", "OrderSent") : List.of("OrderPlaced", "OrderProcessing", "OrderApproved", "OrderSent", "OrderHold"));
            if (!statuses.contains(String.valueOf(header.get("statusId"))) || !statuses.contains(String.valueOf(part.get("statusId")))) continue;
            var items = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", c.get("orderId")).condition("orderPartSeqId", part.get("orderPartSeqId")).condition("productId", EntityCondition.IS_NOT_NULL, null).orderBy("productId").list();
            if (items == null) continue;
            for (EntityValue item : items) {
                Map<String, Object> in = new LinkedHashMap<>();
                in.put("orderId", c.get("orderId")); in.put("orderItemSeqId", item.get("orderItemSeqId")); in.put("productStore", store); in.put("forceReserve", force);
                ec.getService().sync().name("mantle.product.AssetServices.reserve#AssetForOrderItem").parameters(in).call();
                // The first error ends the run, so the remaining items and parts stay unreserved.
                if (ec.getMessage().hasError()) return Map.of();
            }
        }
        return Map.of();
    }
}
