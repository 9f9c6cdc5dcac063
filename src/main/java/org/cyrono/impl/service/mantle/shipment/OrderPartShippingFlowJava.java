/*
 * Ships an order part in one pass: it creates the part's shipment through a service, packs each
 * product item into the created package, then marks the shipment packed and shipped.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class OrderPartShippingFlowJava {
    private OrderPartShippingFlowJava() {}

    public static Map<String, Object> shipOrderPart(ExecutionContext ec) {
        Map<String, Object> output = ec.getContext();
        Map<String, Object> createOut = ec.getService().sync().name("mantle.shipment.ShipmentServices.create#OrderPartShipment").parameters(output).call();
        if (createOut != null) output.putAll(createOut);
        // No shipmentId means creation was refused or failed, so nothing is packed. The check also
        // keeps the final Map.of valid, since it rejects null values.
        if (output.get("shipmentId") == null) return Map.of();

        EntityList orderItemList = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", output.get("orderId")).condition("orderPartSeqId", output.get("orderPartSeqId")).list();
        if (orderItemList != null) for (EntityValue orderItem : orderItemList) {
            if (orderItem.get("productId") == null) continue;
            Map<String, Object> packParms = new LinkedHashMap<>();
            packParms.put("productId", orderItem.get("productId"));
            // The raw ordered quantity is packed, without the selectedAmount factor that creation
            // applies.
            packParms.put("quantity", orderItem.get("quantity"));
            packParms.put("shipmentId", output.get("shipmentId"));
            packParms.put("shipmentPackageSeqId", output.get("shipmentPackageSeqId"));
            ec.getService().sync().name("mantle.shipment.ShipmentServices.pack#ShipmentProduct").parameters(packParms).call();
        }

        // The packed date comes from the caller's shipDate.
        ec.getService().sync().name("mantle.shipment.ShipmentServices.pack#Shipment").parameters(Map.of("shipmentId", output.get("shipmentId"))).parameter("packedDate", output.get("shipDate")).call();
        ec.getService().sync().name("mantle.shipment.ShipmentServices.ship#Shipment").parameters(Map.of("shipmentId", output.get("shipmentId"))).call();
        return Map.of("shipmentId", output.get("shipmentId"));
    }
}
