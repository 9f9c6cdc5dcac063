/*
 * Marks a shipment shipped by setting its status to ShipShipped through update#Shipment. It then
 * stamps actualStartDate on the shipment's route segment with the lowest sequence id, using the
 * given date or else the user's current time. The segment is updated whatever the status update
 * returned, and a shipment with no segments gets only the status change. The result of the status
 * update is returned, or an empty map when that result is null.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class ShipmentShippingJava {

    private ShipmentShippingJava() {}

    public static Map<String, Object> shipShipment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("shipmentId", c.get("shipmentId"));
        in.put("statusId", "ShipShipped");
        Map<String, Object> out = ec.getService().sync().name("update#mantle.shipment.Shipment").parameters(in).call();
        EntityList segs = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment")
                .condition("shipmentId", c.get("shipmentId")).orderBy("shipmentRouteSegmentSeqId").list();
        if (segs != null && !segs.isEmpty()) {
            EntityValue seg = segs.get(0);
            Map<String, Object> si = new LinkedHashMap<>();
            si.put("shipmentId", c.get("shipmentId"));
            si.put("shipmentRouteSegmentSeqId", seg.get("shipmentRouteSegmentSeqId"));
            si.put("actualStartDate", c.get("actualStartDate") != null ? c.get("actualStartDate") : ec.getUser().getNowTimestamp());
            ec.getService().sync().name("update#mantle.shipment.ShipmentRouteSegment").parameters(si).call();
        }
        return out == null ? Map.of() : out;
    }
}
