/*
 * Creates a Subscription for one order item whose product grants a subscription resource. It looks
 * up the resource grant and the order item, and takes the subscriber from the order part's
 * customer. The start is an explicit fromDate, else the latest existing thruDate for that
 * subscriber and resource, else now. The end adds availableTime times quantity, in days, years or
 * months. The create service's output is merged into the context and returned.
 */
package org.cyrono.impl.service.mantle.product;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class ProductSubscriptionFulfillmentJava {
    private ProductSubscriptionFulfillmentJava() {}

    public static Map<String, Object> fulfillProductSubscriptionResource(final ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue psr = ec.getEntity().find("mantle.product.subscription.ProductSubscriptionResource")
                .condition("productId", c.get("productId"))
                .condition("subscriptionResourceId", c.get("subscriptionResourceId")).one();
        EntityValue item = ec.getEntity().find("mantle.order.OrderItem")
                .condition("orderId", c.get("orderId"))
                .condition("orderItemSeqId", c.get("orderItemSeqId")).one();
        // If either record is missing, no subscription is created and an empty map is returned.
        if (psr == null || item == null) return Map.of();
        EntityValue part = item.findRelatedOne("mantle.order.OrderPart", true, null);
        Object party = part == null ? null : part.get("customerPartyId");
        EntityList existing = ec.getEntity().find("mantle.product.subscription.Subscription")
                .condition("subscriptionResourceId", c.get("subscriptionResourceId"))
                .condition("subscriberPartyId", party).orderBy("-thruDate").list();
        Calendar cal = ec.getUser().getNowCalendar();
        // existing is sorted by descending thruDate, so the first row's end is used and a renewal
        // continues where the previous one stops.
        Timestamp from = c.get("fromDate") instanceof Timestamp t ? t :
                existing != null && !existing.isEmpty() && existing.get(0).get("thruDate") instanceof Timestamp t1 ? t1 :
                        new Timestamp(cal.getTimeInMillis());
        // A null quantity or availableTime counts as 1. Fractional values are truncated by
        // intValue.
        int qty = item.get("quantity") == null ? 1 : ((Number) item.get("quantity")).intValue();
        int amount = psr.get("availableTime") == null ? 1 : ((Number) psr.get("availableTime")).intValue();
        String uom = psr.get("availableTimeUomId") == null ? "TF_mon" : String.valueOf(psr.get("availableTimeUomId"));
        cal.setTimeInMillis(from.getTime());
        // The unit is chosen by substring: containing day adds days, containing yr adds years, and
        // anything else, including the TF_mon default, adds months. Example: availableTime 3 with
        // quantity 2 in months gives a thruDate six months after from.
        if (uom.contains("day")) cal.add(Calendar.DAY_OF_MONTH, amount * qty);
        else if (uom.contains("yr")) cal.add(Calendar.YEAR, amount * qty);
        else cal.add(Calendar.MONTH, amount * qty);
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("subscriptionTypeEnumId", "StProduct");
        in.put("subscriptionResourceId", c.get("subscriptionResourceId"));
        in.put("subscriberPartyId", party);
        in.put("orderId", c.get("orderId"));
        in.put("orderItemSeqId", c.get("orderItemSeqId"));
        in.put("productId", c.get("productId"));
        in.put("fromDate", from);
        in.put("thruDate", new Timestamp(cal.getTimeInMillis()));
        for (String k : List.of("availableTime", "availableTimeUomId", "useTime", "useTimeUomId", "useCountLimit")) in.put(k, psr.get(k));
        Map<String, Object> out = ec.getService().sync().name("create#mantle.product.subscription.Subscription").parameters(in).call();
        // A null service result returns an empty map and leaves the context untouched.
        if (out == null) return Map.of();
        c.putAll(out);
        return out;
    }
}
