/*
 * Marks a shipment delivered. It loads the shipment named by the context's shipmentId and, for
 * incoming shipments, first reduces quantities to handled. It then sets the status to
 * ShipDelivered and stamps an arrival date on the shipment's last route segment. The result map of
 * the status update is what the method returns. The private helpers wrap synchronous service calls
 * and build ordered parameter maps.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

@SuppressWarnings("unchecked") public final class ShipmentDeliveryJava {
    private ShipmentDeliveryJava(){}

    public static Map<String,Object> deliverShipment(ExecutionContext context) {
        var ec = context;
        var c = ec.getContext();
        var plan = c.get("shipmentId");
        var wrap = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", plan).one();
        // A missing shipment adds an error and returns an empty map, so no service is called.
        if (wrap == null) {
            ec.getMessage().addError("Shipment not found with ID " + plan);
            return Map.of();
        }

        var type = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", wrap.get("shipmentTypeEnumId")).one();
        // The reduce step runs only when the type enumeration is ShpTpIncoming itself or a direct
        // child of it; with no type enumeration found, it is skipped.
        if (isDirection(type, "ShpTpIncoming"))
            service(ec, "mantle.shipment.ShipmentServices.reduce#QuantitiesToHandled", fields("shipmentId", plan));

        Map<String,Object> out = service(ec, "update#mantle.shipment.Shipment", fields("shipmentId", plan, "statusId", "ShipDelivered"));

        var routes = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment").condition("shipmentId", plan).orderBy("shipmentRouteSegmentSeqId").list();
        if (!routes.isEmpty()) {
            // Segments are sorted ascending by sequence id, so the last element is the final leg
            // of the route.
            var route = routes.get(routes.size() - 1);
            // The arrival date comes from the caller's actualArrivalDate first, then any date
            // already on the segment, then the user's current timestamp.
            var at = c.get("actualArrivalDate");
            if (at == null) at = route.get("actualArrivalDate");
            if (at == null) at = ec.getUser().getNowTimestamp();
            service(ec, "update#mantle.shipment.ShipmentRouteSegment", fields("shipmentId", plan, "shipmentRouteSegmentSeqId", route.get("shipmentRouteSegmentSeqId"), "actualArrivalDate", at));
        } else {
            // With no segments, only a warning is logged; the status update above still stands.
            ec.getLogger().warn("No ShipmentRouteSegment found for Shipment " + plan + ", not setting actualStartDate");
        }
        return out;
    }

    private static boolean isDirection(EntityValue ev, String parent) {
        // Matches one level of parent only, so a grandchild enumeration of the given id returns
        // false.
        return ev != null && (parent.equals(ev.get("enumId")) || parent.equals(ev.get("parentEnumId")));
    }

    private static Map<String,Object> service(ExecutionContext ec, String name, Map<String,Object> input) {
        Map<String,Object> out = ec.getService().sync().name(name).parameters(input).call();
        // A null service result becomes an empty immutable map, so callers never get null.
        return out == null ? Map.of() : out;
    }

    private static Map<String,Object> fields(Object... data) {
        Map<String,Object> out = new LinkedHashMap<>();
        // Arguments are read as key/value pairs with keys stringified; the loop bound drops an
        // unpaired trailing argument, and a repeated key keeps its last value.
        for (var index = 0; index + 1 < data.length; index += 2) out.put(String.valueOf(data[index]), data[index + 1]);
        return out;
    }
}
