/*
 * Adds a percentage discount item under each product item of an order part whose customer
 * qualifies as new. applyNewCustomerDiscount checks qualification step by step, returning an empty
 * map at the first failure, then walks the part's product items, spending one shared use limit
 * across them and creating one ItemDiscount child per item. Each lookup result and intermediate
 * value is also written back into the context map.
 */
package org.cyrono.impl.service.mantle.product;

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

public final class NewCustomerDiscountJava {
    /**
     * Statuses that make another order count against the customer; both its header and part status
     * must be in this list.
     */
    private static final List<String> OPEN = List.of("OrderPlaced", "OrderProcessing", "OrderApproved", "OrderSent", "OrderCompleted", "OrderHold");

    private NewCustomerDiscountJava() {}

    public static Map<String, Object> applyNewCustomerDiscount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue header = one(ec, "mantle.order.OrderHeader", c); c.put("orderHeader", header);
        EntityValue part = one(ec, "mantle.order.OrderPart", c); c.put("orderPart", part);
        // A missing part leaves the customer null, which ends the method at the next check, so
        // later uses of part never see null.
        Object customer = part == null ? null : part.get("customerPartyId"); c.put("customerPartyId", customer);
        if (!truth(customer)) return Map.of();
        if (truth(c.get("requireAccountForWeb")) && header != null && "ScWeb".equals(header.get("salesChannelEnumId"))) {
            EntityList users = ec.getEntity().find("cyrono.security.UserAccount").condition("partyId", customer).selectField("userId").list();
            c.put("userAccounts", users); if (users == null || users.isEmpty()) return Map.of();
        }
        // Any customer classification other than CustConsumer disqualifies unless
        // includeNonConsumer is set; a customer with no classifications passes.
        if (!truth(c.get("includeNonConsumer"))) {
            EntityList classes = ec.getEntity().find("mantle.party.PartyClassificationAndAppl").condition("partyId", customer).condition("classificationTypeEnumId", "PcltCustomer").list(); c.put("classApplList", classes);
            if (classes != null) for (EntityValue pc : classes) if (!"CustConsumer".equals(pc.get("partyClassificationId"))) return Map.of();
        }
        // Unless the part is already marked new, any other order of this customer in an open
        // status disqualifies it.
        if (!"Y".equals(part.get("isNewCustomer"))) {
            c.put("includeStatuses", new ArrayList<>(OPEN));
            long count = ec.getEntity().find("mantle.order.OrderHeaderAndPart").condition("customerPartyId", customer).condition("orderId", EntityCondition.NOT_EQUAL, c.get("orderId")).condition("statusId", EntityCondition.IN, OPEN).condition("partStatusId", EntityCondition.IN, OPEN).count(); c.put("ordersCount", count);
            if (count != 0) return Map.of();
        }
        EntityValue promoCode = one(ec, "mantle.product.store.ProductStorePromoCode", c); c.put("storePromoCode", promoCode);
        BigDecimal remaining = number(c.get("useLimit"), new BigDecimal("1000.0")); c.put("useLimitRemaining", remaining);
        EntityList items = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", c.get("orderId")).condition("orderPartSeqId", c.get("orderPartSeqId")).condition("itemTypeEnumId", "ItemProduct").list(); c.put("prodItemList", items);
        if (items == null) return Map.of();
        for (EntityValue item : items) {
            c.put("orderItem", item);
            Map<String, Object> total = ec.getService().sync().name("mantle.order.OrderServices.get#OrderItemTotal").parameters(fields("orderItem", item, "getChildrenTotals", true)).call(); c.put("orderItemTotalOut", total);
            if (ec.getMessage().hasError()) return Map.of();
            if (total == null || !truth(total.get("combinedAmount"))) continue;
            BigDecimal qty = number(item.get("quantity"), BigDecimal.ZERO);
            // Quantity already covered by other promotions is excluded unless itemsWithPromo is
            // set, then capped by the remaining limit, default 1000. With useLimit 3 and item
            // quantities 2 and 5, the first takes 2, the second is capped to 1, and later items
            // are skipped.
            if (!truth(c.get("itemsWithPromo"))) qty = qty.subtract(number(total.get("promoQuantityUsed"), BigDecimal.ZERO));
            if (qty.compareTo(remaining) > 0) qty = remaining;
            if (qty.signum() <= 0) continue;
            remaining = remaining.subtract(qty); c.put("promoQuantity", qty); c.put("useLimitRemaining", remaining);
            // The percent becomes a fraction to 12 places, is applied to the combined amount,
            // negated and rounded to cents: 45.00 at 10 percent gives -4.50.
            BigDecimal percent = number(c.get("discountPercent"), BigDecimal.ZERO), amount = number(total.get("combinedAmount"), BigDecimal.ZERO).multiply(percent.divide(new BigDecimal("100.0"), 12, RoundingMode.HALF_UP)).negate().setScale(2, RoundingMode.HALF_UP); c.put("discountAmount", amount);
            Map<String, Object> in = fields("orderId", c.get("orderId"), "orderPartSeqId", c.get("orderPartSeqId"), "parentItemSeqId", item.get("orderItemSeqId"), "itemTypeEnumId", "ItemDiscount", "quantity", qty, "unitAmount", amount, "productId", item.get("productId"), "sourcePercentage", percent, "storePromotionId", c.get("storePromotionId"), "promoCodeId", c.get("promoCodeId"), "promoCodeText", promoCode == null ? null : promoCode.get("promoCode"), "isPromo", "Y", "promoQuantity", qty, "promoTimesUsed", qty);
            Object description = c.get("itemDescription");
            Object expanded = description == null ? null : ec.getResource().expand(description.toString(), "");
            // Falls back to the fixed label when no itemDescription is given or it expands to a
            // non-truthy value.
            in.put("itemDescription", truth(expanded) ? expanded : "New Customer Discount");
            // An error stops the loop, so items after this one get no discount.
            Map<String, Object> result = ec.getService().sync().name("create#mantle.order.OrderItem").parameters(in).call(); c.put("createItemOut", result); if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    /**
     * Uses the whole context map as the find condition, so the result depends on which keys the
     * context holds at the moment of the call.
     */
    private static EntityValue one(ExecutionContext ec, String entity, Map<String, Object> c) {
        return ec.getEntity().find(entity).condition(c).one();
    }
    private static BigDecimal number(Object value, BigDecimal defaultValue) {
        if (!truth(value)) return defaultValue;
        // Other values are parsed from their string form, which throws for non-numeric text.
        return value instanceof BigDecimal n ? n : new BigDecimal(value.toString());
    }
    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }
    // builds an ordered map from alternating keys and values; null values are allowed
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }
}
