/*
 * Marks a shipment as packed and then checks whether the order parts it serves are complete.
 * Shipments that are not incoming first give back any components issued to an assembly work effort
 * but still available, and then reduce quantities to what was handled. The shipment then gets
 * ShipPacked status and a packedDate, which is the given date or, if none is given, the user's
 * current timestamp. Each distinct order item on its sources then triggers an order part
 * completion check. The first reported error stops the work and returns whatever output the status
 * update has produced so far.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class ShipmentPackingJava {

    private ShipmentPackingJava() {}

    public static Map<String, Object> packShipment(final ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Map<String, Object> output = new LinkedHashMap<>();

        Object shipmentId = context.get("shipmentId");
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                .condition("shipmentId", shipmentId).one();
        if (shipment == null) {
            ec.getMessage().addError(ec.getResource().expand("Shipment not found with ID ${shipmentId}", ""));
            return output;
        }

        // A shipment counts as incoming if its type enumeration, or that enumeration's parent, is
        // ShpTpIncoming; a missing type counts as not incoming.
        EntityValue shipmentType = (EntityValue) shipment.get("ShipmentType#cyrono.basic.Enumeration");
        boolean incoming = shipmentType != null
                && ("ShpTpIncoming".equals(shipmentType.get("enumId"))
                || "ShpTpIncoming".equals(shipmentType.get("parentEnumId")));
        if (!incoming) {
            Object assemblyWorkEffortId = shipment.get("assemblyWorkEffortId");
            if (truth(assemblyWorkEffortId)) {
                Map<String, Object> remaining = call(ec,
                        "mantle.work.ManufacturingServices.get#ConsumedAssetRemaining",
                        fields("workEffortId", assemblyWorkEffortId));
                if (ec.getMessage().hasError()) return output;
                // Each entry is unissued with the key passed as the component product and the
                // value as its quantity.
                Map<?, ?> issuedAvailable = (Map<?, ?>) remaining.get("componentIssuedAvailable");
                if (truth(issuedAvailable)) {
                    for (Map.Entry<?, ?> entry : issuedAvailable.entrySet()) {
                        call(ec, "mantle.work.ManufacturingServices.unissue#Component", fields(
                                "workEffortId", assemblyWorkEffortId,
                                "componentProductId", entry.getKey(),
                                "componentQuantity", entry.getValue(),
                                "unissueDate", context.get("packedDate")));
                        if (ec.getMessage().hasError()) return output;
                    }
                }
            }

            call(ec, "mantle.shipment.ShipmentServices.reduce#QuantitiesToHandled",
                    fields("shipmentId", shipmentId));
            if (ec.getMessage().hasError()) return output;
        }

        Object packedDate = truth(context.get("packedDate"))
                ? context.get("packedDate") : ec.getUser().getNowTimestamp();
        // The returned output holds only the results of this update call.
        output.putAll(call(ec, "update#mantle.shipment.Shipment", fields(
                "shipmentId", shipmentId, "statusId", "ShipPacked", "packedDate", packedDate)));
        if (ec.getMessage().hasError()) return output;

        // Distinct order and item pairs are selected, and sources missing either value are
        // skipped, so an order part can still be checked more than once when it has several items.
        EntityList itemSources = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("shipmentId", shipmentId).distinct(true)
                .selectField("orderId").selectField("orderItemSeqId").list();
        for (EntityValue itemSource : itemSources) {
            if (truth(itemSource.get("orderId")) && truth(itemSource.get("orderItemSeqId"))) {
                EntityValue orderItem = ec.getEntity().find("mantle.order.OrderItem")
                        .condition("orderId", itemSource.get("orderId"))
                        .condition("orderItemSeqId", itemSource.get("orderItemSeqId")).one();
                call(ec, "mantle.order.OrderServices.checkComplete#OrderPart", fields(
                        "orderId", orderItem.get("orderId"),
                        "orderPartSeqId", orderItem.get("orderPartSeqId")));
                if (ec.getMessage().hasError()) return output;
            }
        }

        return output;
    }

    private static boolean truth(final Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * A null service result becomes an empty map so callers can putAll or get from it directly.
     */
    private static Map<String, Object> call(final ExecutionContext ec, final String serviceName,
                                            final Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(serviceName).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    /**
     * Alternating name and value arguments become an insertion-ordered parameter map.
     */
    private static Map<String, Object> fields(final Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
