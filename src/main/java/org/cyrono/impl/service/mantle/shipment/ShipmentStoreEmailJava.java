/*
 * Looks up the shipment's item sources and then the shipment itself, changes no data, and returns
 * an empty map on every path.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class ShipmentStoreEmailJava {

    private ShipmentStoreEmailJava() {}

    public static Map<String, Object> sendShipmentStoreEmail(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityList src = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("shipmentId", c.get("shipmentId")).list();
        // A shipment with no item sources returns before the shipment record is read.
        if (src == null || src.isEmpty()) return Map.of();
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                .condition("shipmentId", c.get("shipmentId")).one();
        if (shipment == null) return Map.of();
        return Map.of();
    }
}
