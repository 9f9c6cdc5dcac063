/*
 * Adds a product quantity to a shipment. An existing item for the same shipment and product has
 * its quantity increased; otherwise a new item is created. A ShipmentItemSource is then created
 * from the whole context, with quantity, quantityNotHandled and statusId filled in. The result of
 * that source creation is returned, or an empty map when it is null.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

@SuppressWarnings("unchecked") public final class ShipmentItemCreationJava {
    private ShipmentItemCreationJava(){}

    public static Map<String,Object> createShipmentItem(ExecutionContext context) {
        var ec = context;
        var c = ec.getContext();

        var sid = c.get("shipmentId");
        var pid = c.get("productId");
        // Lookup by shipment and product with one(), which treats that pair as identifying at most
        // one item.
        var item = ec.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId", sid).condition("productId", pid).one();
        var q = dec(c.get("quantity"));
        if (item != null) {
            // Quantities add up: an existing 4 plus a requested 3 gives 7.
            ec.getService().sync().name("update#mantle.shipment.ShipmentItem").parameters(fields("shipmentId", sid, "shipmentItemSeqId", item.get("shipmentItemSeqId"), "productId", pid, "quantity", dec(item.get("quantity")).add(q))).call();
        } else {
            ec.getService().sync().name("create#mantle.shipment.ShipmentItem").parameters(fields("shipmentId", sid, "productId", pid, "quantity", q)).call();
        }
        // Without an explicit quantityNotHandled, the whole requested quantity counts as not
        // handled.
        var unhandled = c.get("quantityNotHandled"); if (unhandled == null) unhandled = q;
        // A copy, so the overrides below leave the context unchanged; every other context entry is
        // passed through as a service parameter.
        Map<String,Object> in = new LinkedHashMap<>(c);
        in.put("quantity", q);
        in.put("quantityNotHandled", unhandled);
        // The default applies only when the key is absent; an explicit null statusId stays null.
        in.put("statusId", c.getOrDefault("statusId", "SisPending"));
        Map<String,Object> out = ec.getService().sync().name("create#mantle.shipment.ShipmentItemSource").parameters(in).call();
        return out == null ? Map.of() : out;
    }

    /**
     * Null counts as zero; other non-BigDecimal values are parsed from their string form.
     */
    private static BigDecimal dec(Object v){ return v == null ? BigDecimal.ZERO : v instanceof BigDecimal b ? b : new BigDecimal(v.toString()); }
    private static Map<String,Object> fields(Object... v){ Map<String,Object> m=new LinkedHashMap<>(); for(int i=0;i<v.length;i+=2) m.put((String)v[i], v[i+1]); return m; }
}
