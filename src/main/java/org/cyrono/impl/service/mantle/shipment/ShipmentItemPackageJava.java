/*
 * Packs a product from a shipment into a package. It computes how much of the shipment item is
 * still unpacked and clamps the requested quantity to that. It then creates a package when none is
 * given and adds to or creates the matching package content row. The package id used is returned.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.util.JavaTemplateExpander;

@SuppressWarnings("unchecked") public final class ShipmentItemPackageJava {
    private ShipmentItemPackageJava(){}

    public static Map<String,Object> addItemToPackage(ExecutionContext context) {
        var ec = context;
        var c = ec.getContext();
        var item = ec.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId", c.get("shipmentId")).condition("productId", c.get("productId")).one();
        // Content rows for the product across every package of the shipment, summed below as the
        // packed quantity.
        var rows = ec.getEntity().find("mantle.shipment.ShipmentPackageContent").condition("shipmentId", c.get("shipmentId")).condition("productId", c.get("productId")).list();
        var packed = BigDecimal.ZERO;
        for (var row : rows) packed = packed.add(dec(row.get("quantity")));
        // With item quantity 10 and rows of 4 and 3, remaining is 3; a missing item counts as 0.
        var remaining = dec(item == null ? null : item.get("quantity")).subtract(packed);
        var q = c.get("quantity") == null ? remaining : dec(c.get("quantity"));
        // A null, non-positive or too-large request is replaced by the remainder: asking for 5 or
        // for -1 with 3 left both pack 3.
        if (q.signum() <= 0 || q.compareTo(remaining) > 0) q = remaining;
        // Reached when nothing is left to pack or there is no item; returns an empty map without
        // creating a package.
        if (q.signum() <= 0) { ec.getMessage().addMessage("No quantity to add to package, not adding", "info"); return Map.of(); }
        var pkg = c.get("shipmentPackageSeqId");
        var update = truth(pkg);
        if (!update) {
            var pack = ec.getService().sync().name("mantle.shipment.ShipmentServices.create#ShipmentPackage").parameters(fields("shipmentId", c.get("shipmentId"))).call();
            // The new id is put back into the context so the context copy used for creating
            // content carries it.
            pkg = pack.get("shipmentPackageSeqId"); c.put("shipmentPackageSeqId", pkg);
        }
        var content = ec.getEntity().find("mantle.shipment.ShipmentPackageContent").condition("shipmentId", c.get("shipmentId")).condition("productId", c.get("productId")).condition("shipmentPackageSeqId", pkg).one();
        // An existing content row for this package and product is increased rather than
        // duplicated.
        if (content != null) {
            ec.getService().sync().name("update#mantle.shipment.ShipmentPackageContent").parameters(fields("shipmentId", c.get("shipmentId"), "shipmentPackageSeqId", pkg, "productId", c.get("productId"), "quantity", dec(content.get("quantity")).add(q))).call();
        } else {
            Map<String,Object> in = new LinkedHashMap<>(c);
            in.put("quantity", q);
            ec.getService().sync().name("create#mantle.shipment.ShipmentPackageContent").parameters(in).call();
        }
        // For a package that existed before this call, a stored weight is cleared because its
        // contents just changed.
        if (update) {
            var pack = ec.getEntity().find("mantle.shipment.ShipmentPackage").condition("shipmentId", c.get("shipmentId")).condition("shipmentPackageSeqId", pkg).one();
            if (pack != null && truth(pack.get("weight"))) { pack.set("weight", null); pack.update(); }
        }
        return fields("shipmentPackageSeqId", pkg);
    }

    private static boolean truth(Object v){ return JavaTemplateExpander.truth(v); }
    private static BigDecimal dec(Object v){ return v == null ? BigDecimal.ZERO : v instanceof BigDecimal b ? b : new BigDecimal(v.toString()); }
    private static Map<String,Object> fields(Object... v){ Map<String,Object> m=new LinkedHashMap<>(); for(int i=0;i<v.length;i+=2) m.put((String)v[i], v[i+1]); return m; }
}
