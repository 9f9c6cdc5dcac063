/*
 * Responds to an order item change (eecaOperation) by keeping order part totals and the order
 * revision current. A delete only recalculates the part total. Any other operation is a major
 * change when there is no originalValue or when quantity, unitAmount, selectedAmount or
 * orderPartSeqId differ. A major change locks the order header, recomputes totals for the current
 * part (and for the previous part if the item moved), then runs major-change handling for store
 * orders, skipping promo, shipping and tax items. A minor change only increments the order
 * revision.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class OrderItemChangeJava {
    private OrderItemChangeJava() { }

    public static Map<String, Object> handleOrderItemChange(final ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String operation = String.valueOf(c.get("eecaOperation"));
        if ("delete".equals(operation)) {
            call(ec, "mantle.order.OrderServices.update#OrderPartTotal", c);
            return Map.of();
        }

        Map<?, ?> original = (Map<?, ?>) c.get("originalValue");
        boolean majorChange = original == null
                || !eq(c.get("quantity"), original.get("quantity"))
                || !eq(c.get("unitAmount"), original.get("unitAmount"))
                || !eq(c.get("selectedAmount"), original.get("selectedAmount"))
                || !eq(c.get("orderPartSeqId"), original.get("orderPartSeqId"));

        if (majorChange) {
            // Reads the header with forUpdate to lock it before totals change; the row itself is
            // discarded.
            ec.getEntity().find("mantle.order.OrderHeader").condition(c).forUpdate(true).one();
            call(ec, "mantle.order.OrderServices.update#OrderPartTotal", c);
            if (original != null && !eq(c.get("orderPartSeqId"), original.get("orderPartSeqId"))) {
                call(ec, "mantle.order.OrderServices.update#OrderPartTotal", fields(
                        "orderId", c.get("orderId"), "orderPartSeqId", original.get("orderPartSeqId")));
            }

            EntityValue orderHeader = ec.getEntity().find("mantle.order.OrderHeader").condition(c).one();
            // For example, an ItemSalesTax item gets its part totals updated here but skips
            // major-change handling.
            if (orderHeader != null && JavaTemplateExpander.truth(orderHeader.get("productStoreId"))
                    && !"Y".equals(c.get("isPromo")) && !Set.of("ItemShipping", "ItemSalesTax", "ItemVatTax").contains(String.valueOf(c.get("itemTypeEnumId")))) {
                call(ec, "mantle.order.OrderServices.handle#OrderMajorChange", fields(
                        "orderId", c.get("orderId"), "orderPartSeqId", c.get("orderPartSeqId")));
                if (original != null && !eq(c.get("orderPartSeqId"), original.get("orderPartSeqId"))) {
                    call(ec, "mantle.order.OrderServices.handle#OrderMajorChange", fields(
                            "orderId", c.get("orderId"), "orderPartSeqId", original.get("orderPartSeqId")));
                }
            }
        } else {
            call(ec, "mantle.order.OrderServices.increment#OrderRevision", c);
        }
        return Map.of();
    }

    private static boolean eq(Object a, Object b) { return JavaValueComparison.equal(a, b); }
    private static void call(ExecutionContext ec, String n, Map<String, Object> m) { ec.getService().sync().name(n).parameters(m).call(); }
    /**
     * Builds an ordered map from alternating key/value arguments; an odd argument count fails on
     * the last index.
     */
    private static Map<String, Object> fields(Object... p) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < p.length; i += 2) m.put((String) p[i], p[i + 1]); return m; }
}
