/*
 * Cancels an order by cancelling each of its items through a service, then setting every order
 * part and the header to one status. That status is OrderCompleted when any quantity was issued
 * and OrderCancelled otherwise. A completed order is refused with an error, an already cancelled
 * or rejected order returns with an info message, and the first service error stops the run.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class OrderCancellationJava {
    private OrderCancellationJava() {}

    public static Map<String,Object> cancelOrder(ExecutionContext ec) {
        Object orderId = ec.getContext().get("orderId");
        Map<String,Object> result = new LinkedHashMap<>();
        // The header is locked so its status cannot change between these checks and the final
        // update.
        EntityValue orderHeader = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", orderId).forUpdate(true).one();
        if (orderHeader == null) {
            ec.getMessage().addError(ec.getResource().expand("Order ${orderId} not found", ""));
            return result;
        }
        if ("OrderCompleted".equals(orderHeader.get("statusId"))) {
            ec.getMessage().addError(ec.getResource().expand("Cannot cancel order ${orderId}, already Completed", ""));
            return result;
        }
        if ("OrderCancelled".equals(orderHeader.get("statusId")) || "OrderRejected".equals(orderHeader.get("statusId"))) {
            ec.getMessage().addMessage(ec.getResource().expand("Order ${orderId} already Cancelled", ""), "info");
            return result;
        }
        // Issuances and shipment sources are loaded once and handed to every cancel#OrderItem
        // call, so each item does not have to query them again.
        EntityList issuanceList = ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("orderId", orderId).list();
        EntityList shipmentItemSourceList = ec.getEntity().find("mantle.shipment.ShipmentItemSource").condition("orderId", orderId).list();
        BigDecimal quantityIssued = new BigDecimal("0.0");
        // Issuance quantities are summed before any item is cancelled. Example: issuances of 2 and
        // 0 give 2, so the order ends OrderCompleted.
        for (EntityValue issuance : issuanceList) quantityIssued = quantityIssued.add((BigDecimal) issuance.get("quantity"));

        EntityList orderItemList = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", orderId).list();
        for (EntityValue orderItem : orderItemList) {
            call(ec, "mantle.order.OrderServices.cancel#OrderItem", fields("orderId", orderId,
                    "orderItemSeqId", orderItem.get("orderItemSeqId"), "orderItem", orderItem,
                    "checkCancelPart", false, "fullAssetIssuanceList", issuanceList,
                    "fullShipmentItemSourceList", shipmentItemSourceList));
            if (ec.getMessage().hasError()) return result;
        }
        // an order with issued items is completed instead of cancelled
        String statusId = quantityIssued.signum() > 0 ? "OrderCompleted" : "OrderCancelled";
        EntityList orderPartList = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", orderId).list();
        for (EntityValue orderPart : orderPartList) {
            // The outputs of the part and header updates are merged into the returned map, and
            // later keys overwrite earlier ones.
            result.putAll(call(ec, "update#mantle.order.OrderPart", fields("orderId", orderId,
                    "orderPartSeqId", orderPart.get("orderPartSeqId"), "statusId", statusId)));
            if (ec.getMessage().hasError()) return result;
        }
        result.putAll(call(ec, "update#mantle.order.OrderHeader", fields("orderId", orderId, "statusId", statusId)));
        return result;
    }

    private static Map<String,Object> call(ExecutionContext ec, String name, Map<String,Object> parameters) {
        Map<String,Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        // A null service result becomes an empty map, so putAll never receives null.
        return result == null ? Map.of() : result;
    }

    private static Map<String,Object> fields(Object... values) {
        Map<String,Object> result = new LinkedHashMap<>();
        // Takes alternating key and value arguments. An odd argument count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
