/*
 * Computes order totals from the bottom up. getOrderItemTotal prices one item and, when asked,
 * sums its child items by calling itself as a service. updateOrderPartTotal sums item totals for a
 * part, rounds the sum in the header currency and stores it as partTotal. It then moves a single
 * open payment, or failing that a single declined one, to the new amount and calls
 * update#OrderHeaderTotal, which sums partTotal over the order's parts into grandTotal. Values
 * pass through the shared service context, and loop positions are written under *_has_next keys.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderTotalsJava {
    private OrderTotalsJava() {}
    /**
     * These constants have scale 1 and serve as defaults for missing amounts.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final BigDecimal ONE = new BigDecimal("1.0");
    private static final String ORDER = "mantle.order.OrderServices.";
    public static Map<String, Object> getOrderItemTotal(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Map<?, ?> item = (Map<?, ?>) context.get("orderItem");
        // A value the template truth test rejects, such as null, falls back, so the unit amount
        // defaults to zero and the selected amount to one.
        BigDecimal unit = numberOr(item.get("unitAmount"), ZERO), selected = numberOr(item.get("selectedAmount"), ONE);
        // Quantity is checked only for null before it defaults to one.
        BigDecimal quantity = item.get("quantity") == null ? ONE : (BigDecimal) item.get("quantity");
        context.put("combinedAmount", unit.multiply(selected));
        context.put("combinedQuantity", quantity.multiply(selected));
        // For example, unit 2.50, selected 1 and quantity 3 give combinedQuantity 3 and itemTotal
        // 7.50; rounding is half-up at two decimals, so 1.005 becomes 1.01.
        context.put("itemTotal", ((BigDecimal) context.get("combinedQuantity")).multiply(unit).setScale(2, RoundingMode.HALF_UP));
        if (truth(context.get("getChildrenTotals"))) {
            // Children are the items of the same order whose parentItemSeqId is this item's
            // sequence id.
            EntityList children = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", item.get("orderId")).condition("parentItemSeqId", item.get("orderItemSeqId")).list();
            context.put("childOrderItemList", children); context.put("childrenTotal", ZERO); context.put("hasPromo", false); context.put("promoQuantityUsed", ZERO);
            for (int i = 0; i < children.size(); i++) {
                EntityValue child = children.get(i); context.put("childOrderItem", child); context.put("childOrderItem_has_next", i + 1 < children.size());
                // Passing getChildrenTotals true makes each child include its own subtree, so the
                // child's itemPlusChildrenTotal already holds the grandchildren.
                Map<String, Object> result = ec.getService().sync().name(ORDER + "get#OrderItemTotal").parameters(fields("orderItem", child, "getChildrenTotals", true)).call();
                context.put("getOitResult", result);
                // On an error, the output collected so far is returned and the remaining children
                // are skipped.
                if (ec.getMessage().hasError()) return itemOutput(context);
                context.put("childrenTotal", ((BigDecimal) context.get("childrenTotal")).add((BigDecimal) result.get("itemPlusChildrenTotal")));
                // hasPromo becomes true if any child is flagged as a promo or any deeper
                // descendant reported one.
                if ("Y".equals(child.get("isPromo")) || truth(result.get("hasPromo"))) context.put("hasPromo", true);
                // Adds the child's own promoQuantity, or zero, plus what its subtree reported.
                context.put("promoQuantityUsed", ((BigDecimal) context.get("promoQuantityUsed")).add(numberOr(child.get("promoQuantity"), ZERO)).add((BigDecimal) result.get("promoQuantityUsed")));
            }
            context.put("itemPlusChildrenTotal", ((BigDecimal) context.get("itemTotal")).add((BigDecimal) context.get("childrenTotal")));
            context.put("childItemCount", children.size());
        }
        // itemOutput copies only keys present, so without getChildrenTotals the children keys are
        // absent from the result.
        return itemOutput(context);
    }
    public static Map<String, Object> updateOrderPartTotal(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext(); context.put("totalSum", ZERO);
        // condition(context) matches on the context key fields. one() fills a plain map the caller
        // already holds instead of replacing it.
        one(context, "orderHeader", ec.getEntity().find("mantle.order.OrderHeader").condition(context).one());
        // Lists every item of the part, child items included.
        EntityList items = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", context.get("orderId")).condition("orderPartSeqId", context.get("orderPartSeqId")).list();
        context.put("orderItemList", items);
        for (int i = 0; i < items.size(); i++) {
            EntityValue item = items.get(i); context.put("orderItem", item); context.put("orderItem_has_next", i + 1 < items.size());
            // Each item is priced without getChildrenTotals, so a child is counted once, as its
            // own row, and not again under its parent.
            Map<String, Object> result = ec.getService().sync().name(ORDER + "get#OrderItemTotal").parameters(fields("orderItem", item)).call();
            Map<String, Object> merged = merge(context, "itemTotalOut", result);
            // An error stops the work before the part, payments or header are written.
            if (ec.getMessage().hasError()) return Map.of();
            context.put("totalSum", ((BigDecimal) context.get("totalSum")).add((BigDecimal) merged.get("itemTotal")));
        }
        // Rounds in the header's currency, or USD when no header was found.
        Map<?, ?> header = (Map<?, ?>) context.get("orderHeader"); context.put("totalSum", ec.getL10n().roundCurrency((BigDecimal) context.get("totalSum"), truth(header) ? (String) header.get("currencyUomId") : "USD"));
        // The part row is locked for update before partTotal is written.
        one(context, "orderPart", ec.getEntity().find("mantle.order.OrderPart").forUpdate(true).condition(context).one());
        Map<String, Object> part = (Map<String, Object>) context.get("orderPart"); part.put("partTotal", context.get("totalSum")); ((EntityValue) part).update();
        // Only proposed or promised payments are considered first.
        EntityList payments = payments(ec, "PmntProposed,PmntPromised"); context.put("paymentList", payments);
        // Only exactly one open payment is adjusted, so with two or more none change; a failed
        // update returns before the header total is refreshed.
        if (payments.size() == 1 && !updatePayment(ec, payments.get(0))) return Map.of();
        // Declined payments are consulted only when no open payment exists, and again only a
        // single one is adjusted.
        if (payments.isEmpty()) { EntityList declined = payments(ec, "PmntDeclined"); context.put("declinedPaymentList", declined); if (declined.size() == 1 && !updatePayment(ec, declined.get(0))) return Map.of(); }
        ec.getService().sync().name(ORDER + "update#OrderHeaderTotal").parameters(fields("orderId", context.get("orderId"))).call();
        return Map.of();
    }
    public static Map<String, Object> updateOrderHeaderTotal(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // The header row is locked because grandTotal is rewritten below.
        one(context, "orderHeader", ec.getEntity().find("mantle.order.OrderHeader").forUpdate(true).condition(context).one());
        context.put("totalSum", ZERO);
        EntityList parts = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", context.get("orderId")).list();
        context.put("orderPartList", parts);
        // A missing partTotal counts as zero; for example, parts of 10.00 and 5.50 give a
        // grandTotal of 15.50.
        for (int i = 0; i < parts.size(); i++) { EntityValue part = parts.get(i); context.put("orderPart", part); context.put("orderPart_has_next", i + 1 < parts.size()); context.put("totalSum", ((BigDecimal) context.get("totalSum")).add(numberOr(part.get("partTotal"), BigDecimal.ZERO))); }
        Map<String, Object> header = (Map<String, Object>) context.get("orderHeader"); header.put("grandTotal", context.get("totalSum")); ((EntityValue) header).update();
        return Map.of();
    }
    /**
     * The comma-separated status string is the value for an IN condition, and only paymentId is
     * selected.
     */
    private static EntityList payments(ExecutionContext ec, String statuses) { Map<String, Object> context = ec.getContext(); return ec.getEntity().find("mantle.account.payment.Payment").selectField("paymentId").condition("orderId", context.get("orderId")).condition("orderPartSeqId", context.get("orderPartSeqId")).condition("statusId", EntityCondition.IN, statuses).list(); }
    /**
     * Sets the payment amount to the current totalSum and reports failure if any error message is
     * present, including ones added earlier.
     */
    private static boolean updatePayment(ExecutionContext ec, EntityValue payment) { ec.getService().sync().name("update#mantle.account.payment.Payment").parameters(fields("paymentId", payment.get("paymentId"), "amount", ec.getContext().get("totalSum"))).call(); return !ec.getMessage().hasError(); }
    private static BigDecimal numberOr(Object value, BigDecimal fallback) { return truth(value) ? (BigDecimal) value : fallback; }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * A plain map already in the context is filled in place so the caller's reference stays valid;
     * otherwise the field is replaced, possibly with null.
     */
    private static void one(Map<String, Object> context, String field, EntityValue value) { Object old = context.get(field); if (old instanceof Map<?, ?> && !(old instanceof EntityValue)) { if (value != null && !value.isEmpty()) { ((Map<Object, Object>) old).putAll(value); } } else { context.put(field, value); } }
    /**
     * A result is merged into an existing map under the key, or stored as the new value, and the
     * map in use is returned.
     */
    private static Map<String, Object> merge(Map<String, Object> context, String key, Map<String, Object> result) { Map<String, Object> old = (Map<String, Object>) context.get(key); if (old != null) { if (result != null && !result.isEmpty()) old.putAll(result); return old; } context.put(key, result); return result; }
    private static Map<String, Object> itemOutput(Map<String, Object> context) { Map<String, Object> result = new LinkedHashMap<>(); for (String key : List.of("combinedAmount", "combinedQuantity", "itemTotal", "childrenTotal", "itemPlusChildrenTotal", "childItemCount", "hasPromo", "promoQuantityUsed", "childOrderItemList")) if (context.containsKey(key)) result.put(key, context.get(key)); return result; }
    private static Map<String, Object> fields(Object... pairs) { Map<String, Object> result = new LinkedHashMap<>(); for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]); return result; }
}
