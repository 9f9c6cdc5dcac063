/*
 * Updates one order item after checking and adjusting the requested values. The item row is read
 * for update, and product, quantity and part fall back to the stored values when not given. The
 * merged values are written back into the execution context, which is then passed whole to the
 * entity update. A changed product must exist and must not be virtual. For items whose type is in
 * the product items group, inventory is checked, the quantity is kept no lower than what was
 * already issued, a price is looked up when none was given, and open shipment item sources follow
 * a quantity change; any error returns an empty map before the update.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderItemUpdateJava {
    private OrderItemUpdateJava() {}

    public static Map<String, Object> updateOrderItem(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object oid = c.get("orderId"), iid = c.get("orderItemSeqId");
        EntityValue item = ec.getEntity().find("mantle.order.OrderItem").forUpdate(true)
                .condition("orderId", oid).condition("orderItemSeqId", iid).one();
        if (item == null) { ec.getMessage().addError("Order Item not found"); return Map.of(); }
        Object pid = truth(c.get("productId")) ? c.get("productId") : item.get("productId");
        // containsKey lets a caller pass an explicit null quantity, which dec turns into zero
        // instead of keeping the stored quantity.
        BigDecimal qty = dec(c.containsKey("quantity") ? c.get("quantity") : item.get("quantity"));
        Object partId = truth(c.get("orderPartSeqId")) ? c.get("orderPartSeqId") : item.get("orderPartSeqId");
        c.put("productId", pid); c.put("quantity", qty); c.put("orderPartSeqId", partId);
        boolean productItem = false;
        if (truth(pid)) {
            // The product checks run only when the product differs from the stored one.
            if (!same(pid, item.get("productId"))) {
                EntityValue product = ec.getEntity().find("mantle.product.Product").useCache(true).condition("productId", pid).one();
                c.put("product", product);
                if (product == null) {
                    error(ec, "Product ${productId} not found"); return Map.of();
                }
                if ("PtVirtual".equals(product.get("productTypeEnumId"))) {
                    error(ec, "Product ${productId} is a Virtual product and may not be used on an Order");
                    return Map.of();
                }
            }
            // The test uses the item's stored type, not any type passed in; with no product,
            // productItem stays false.
            EntityList members = ec.getEntity().find("cyrono.basic.EnumGroupMember").useCache(true)
                    .condition("enumGroupEnumId", "EngItemsProduct").list();
            c.put("productItemTypeEgms", members);
            if (members != null) for (EntityValue m : members)
                if (same(m.get("enumId"), item.get("itemTypeEnumId"))) { productItem = true; break; }
            c.put("isProductItem", productItem);
        }
        if (productItem) {
            // The inventory check is skipped when truth fails for the quantity, and any error it
            // adds, seen through hasError, stops the update.
            if (truth(qty)) {
                call(ec, "mantle.order.OrderServices.check#AvailableInventory", fields("productId", pid, "quantity", qty,
                        "orderId", oid, "orderPartSeqId", partId, "orderItemSeqId", iid, "requireInventory", c.get("requireInventory")));
                if (ec.getMessage().hasError()) return Map.of();
            }
            EntityList iss = ec.getEntity().find("mantle.product.issuance.AssetIssuance")
                    .condition("orderId", oid).condition("orderItemSeqId", iid).list();
            BigDecimal issued = BigDecimal.ZERO;
            if (iss != null) for (EntityValue x : iss) issued = issued.add(dec(x.get("quantity")));
            c.put("itemQuantityIssued", issued);
            // Example: a request for 2 when 5 were already issued sets the quantity to 5 and adds
            // a warning.
            if (qty.compareTo(issued) < 0) {
                ec.getMessage().addPublic("Quantity requested " + qty + " is less than quantity already shipped " + issued
                        + ", setting to quantity shipped", "warning");
                qty = issued; c.put("quantity", qty);
            }
            // A price is looked up only when no unit amount was passed, and isModifiedPrice
            // records which case applied.
            if (c.get("unitAmount") == null) {
                EntityValue header = ec.getEntity().find("mantle.order.OrderHeader").forUpdate(true).condition("orderId", oid).one();
                EntityValue part = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", oid).condition("orderPartSeqId", partId).one();
                c.put("orderHeader", header); c.put("orderPart", part);
                Map<String, Object> price = call(ec, "mantle.product.PriceServices.get#OrderProductPrice",
                        fields("productId", pid, "quantity", qty, "orderId", oid, "orderPartSeqId", partId));
                c.put("priceMap", price);
                if (price != null) {
                    c.put("unitAmount", price.get("price")); c.put("unitListPrice", price.get("listPrice"));
                }
                c.put("isModifiedPrice", "N");
            } else c.put("isModifiedPrice", "Y");
            // Shipments are adjusted only when the final quantity, after the issued clamp, differs
            // from the stored one.
            if (dec(item.get("quantity")).compareTo(qty) != 0) adjustShipments(ec, c, item, qty);
        } else if (truth(c.get("parentItemSeqId")) && !truth(pid)) {
            EntityValue parent = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", oid)
                    .condition("orderItemSeqId", c.get("parentItemSeqId")).one();
            c.put("parentItem", parent);
            c.put("productId", parent == null ? null : parent.get("productId"));
        }
        // Every context entry, including the ones added above, goes to the update as a parameter.
        Map<String, Object> out = call(ec, "update#mantle.order.OrderItem", c);
        return out == null ? Map.of() : out;
    }

    /**
     * Brings sources on shipments still in input or scheduled status, in shipmentId order, in line
     * with the new quantity. A decrease comes out of the sources in turn, each by at most its
     * unhandled quantity: sources of 4 and 3 with 4 and 1 unhandled and a new quantity of 5 give
     * an excess of 2, which cuts the first source to 2. An increase goes whole to the first
     * source.
     */
    private static void adjustShipments(ExecutionContext ec, Map<String, Object> c, EntityValue item, BigDecimal qty) {
        EntityList list = ec.getEntity().find("mantle.shipment.ShipmentAndItemSource")
                .condition("orderId", c.get("orderId")).condition("orderItemSeqId", c.get("orderItemSeqId"))
                .condition("shipmentStatusId", EntityCondition.IN, List.of("ShipInput", "ShipScheduled"))
                .orderBy("shipmentId").list();
        c.put("shipmentItemSourceList", list);
        if (list == null || list.isEmpty()) return;
        BigDecimal total = BigDecimal.ZERO; for (EntityValue s : list) total = total.add(dec(s.get("quantity")));
        c.put("sourceQuantityTotal", total);
        if (qty.compareTo(total) <= 0) {
            BigDecimal rem = total.subtract(qty); c.put("quantityReduceRemaining", rem);
            for (EntityValue s : list) {
                // A zero reduction ends the loop, both when the excess is used up and when a
                // source has nothing unhandled, so later sources are then left untouched.
                BigDecimal reduce = rem.min(dec(s.get("quantityNotHandled"))); if (reduce.signum() == 0) break;
                updateSource(ec, s, dec(s.get("quantity")).subtract(reduce), dec(s.get("quantityNotHandled")).subtract(reduce));
                updateShipmentItem(ec, s, item, reduce, false); rem = rem.subtract(reduce); c.put("quantityReduceRemaining", rem);
            }
        } else {
            // Example: sources totalling 7 and a new quantity of 9 add 2 to the first source and
            // to its shipment item.
            EntityValue s = list.get(0); BigDecimal inc = qty.subtract(total);
            updateSource(ec, s, dec(s.get("quantity")).add(inc), dec(s.get("quantityNotHandled")).add(inc));
            updateShipmentItem(ec, s, item, inc, true);
        }
    }

    private static void updateSource(ExecutionContext ec, EntityValue s, BigDecimal q, BigDecimal nh) {
        call(ec, "update#mantle.shipment.ShipmentItemSource", fields("shipmentItemSourceId", s.get("shipmentItemSourceId"), "quantity", q,
                "quantityNotHandled", nh));
    }
    /**
     * The shipment item is matched by shipment and the item's stored product, and with no match
     * only the source changes; a decrease never takes its quantity below zero.
     */
    private static void updateShipmentItem(ExecutionContext ec, EntityValue s, EntityValue item, BigDecimal n, boolean inc) {
        EntityValue si = ec.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId", s.get("shipmentId"))
                .condition("productId", item.get("productId")).one(); if (si == null) return;
        BigDecimal q = dec(si.get("quantity"));
        call(ec, "update#mantle.shipment.ShipmentItem", fields("shipmentId", si.get("shipmentId"), "shipmentItemSeqId", si.get("shipmentItemSeqId"), "productId", si.get("productId"),
                "quantity", inc ? q.add(n) : q.subtract(n).max(BigDecimal.ZERO)));
    }
    private static Map<String, Object> call(ExecutionContext ec, String n, Map<String, Object> m) {
        return ec.getService().sync().name(n).parameters(m).call();
    }
    /**
     * Pairs arguments as key then value; a trailing unpaired argument is dropped.
     */
    private static Map<String, Object> fields(Object... v) {
        Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i + 1 < v.length; i += 2) m.put(String.valueOf(v[i]), v[i + 1]); return m;
    }
    /**
     * Null counts as zero; other non-BigDecimal values are parsed from their string form.
     */
    private static BigDecimal dec(Object v) { return v == null ? BigDecimal.ZERO : v instanceof BigDecimal b ? b : new BigDecimal(v.toString()); }
    private static boolean truth(Object v) { return JavaTemplateExpander.truth(v); }
    private static boolean same(Object a, Object b) { return a == null ? b == null : a.equals(b); }
    private static void error(ExecutionContext ec, String s) { ec.getMessage().addError(ec.getResource().expand(s, "")); }
}
