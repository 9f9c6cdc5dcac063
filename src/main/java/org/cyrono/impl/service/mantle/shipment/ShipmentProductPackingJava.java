/*
 * Packs a requested quantity of one product on a shipment by spreading it across that product's
 * shipment item sources that still have unhandled quantity. It calls the pack#ShipmentItemSource
 * service once for each source it uses, passing the portion taken from that source. Sources are
 * filled in list order until the quantity runs out. Products that are not found, or whose type is
 * not one of the four listed, are not packed and give an empty result. Whatever could not be
 * placed is returned as quantityRemaining.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class ShipmentProductPackingJava {

    private ShipmentProductPackingJava() {}

    public static Map<String, Object> packShipmentProduct(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The product is read through the entity cache.
        EntityValue product = ec.getEntity().find("mantle.product.Product").useCache(true)
                .condition("productId", c.get("productId")).one();
        if (product == null || !Set.of("PtAsset", "PtDigitalAsset", "PtAssetUse", "PtPickAssembly")
                .contains(product.get("productTypeEnumId"))) {
            return Map.of();
        }

        EntityList sources = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("shipmentId", c.get("shipmentId"))
                .condition("productId", c.get("productId"))
                .condition("quantityNotHandled", EntityCondition.NOT_EQUAL, BigDecimal.ZERO)
                .list();

        BigDecimal remaining = decimal(c.get("quantity"));
        if (sources != null) {
            for (EntityValue source : sources) {
                if (remaining.signum() <= 0) break;
                BigDecimal available = decimal(source.get("quantityNotHandled"));
                // Each source takes the smaller of its open quantity and what is still to pack.
                // With quantity 5 and sources open 3 and 4, the first gets 3, the second gets 2,
                // and the loop stops with 0 remaining.
                BigDecimal take = available.compareTo(remaining) > 0 ? remaining : available;
                remaining = remaining.subtract(take);
                Map<String, Object> in = new LinkedHashMap<>();
                in.put("shipmentItemSourceId", source.get("shipmentItemSourceId"));
                in.put("assetId", c.get("assetId"));
                in.put("shipmentPackageSeqId", c.get("shipmentPackageSeqId"));
                in.put("packDate", c.get("packDate"));
                in.put("quantity", take);
                ec.getService().sync().name("mantle.shipment.ShipmentServices.pack#ShipmentItemSource")
                        .parameters(in).call();
            }
        }
        return Map.of("quantityRemaining", remaining);
    }

    /**
     * Null becomes zero, and other values are parsed from their string form, so a non-numeric
     * value throws NumberFormatException.
     */
    private static BigDecimal decimal(Object v) { return v == null ? BigDecimal.ZERO : (v instanceof BigDecimal b ? b : new BigDecimal(v.toString())); }
}
