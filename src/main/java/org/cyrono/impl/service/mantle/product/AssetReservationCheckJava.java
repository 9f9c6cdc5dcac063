/*
 * Decides whether one order item may be reserved now and, if so, hands off to the reserve service.
 * It loads the order item and header, storing every lookup in the context. When the item already
 * has reservations it reserves straight away; otherwise an auto-reservation mode is chosen (order
 * part, then product store, then "AsResAutoPlaced"), and both the order and the part status must
 * be in that mode's list. It always returns an empty map, so outcomes show only through messages
 * and the called service.
 */
package org.cyrono.impl.service.mantle.product;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AssetReservationCheckJava {
    private AssetReservationCheckJava() {}

    public static Map<String, Object> checkReserveAssetForOrderItem(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // The whole context map is passed as the find condition; a missing item adds an error and
        // stops.
        EntityValue orderItem = ec.getEntity().find("mantle.order.OrderItem").condition(context).one();
        context.put("orderItem", orderItem);
        if (orderItem == null) {
            ec.getMessage().addError(ec.getResource().expand(
                    "Order Item ${orderId}:${orderItemSeqId} not found", ""));
            return Map.of();
        }

        EntityValue orderHeader = ec.getEntity().find("mantle.order.OrderHeader").condition(context).one();
        context.put("orderHeader", orderHeader);
        if (orderHeader == null) {
            ec.getMessage().addError(ec.getResource().expand("Order ${orderId} not found", ""));
            return Map.of();
        }

        // The order part is dereferenced below without a null check whenever no reservations exist
        // yet.
        EntityValue orderPart = orderItem.findRelatedOne("mantle.order.OrderPart", null, null);
        context.put("orderPart", orderPart);
        EntityList existing = ec.getEntity().find("mantle.product.issuance.AssetReservation")
                .condition("orderId", context.get("orderId"))
                .condition("orderItemSeqId", context.get("orderItemSeqId")).list();
        context.put("existingResList", existing);
        // Without existing reservations, only reserve when the auto-reservation setting and statuses allow it
        if (!truth(existing)) {
            Object automation = orderPart.get("reservationAutoEnumId");
            if (!truth(automation) && context.get("productStore") instanceof Map<?, ?> productStore) {
                automation = productStore.get("reservationAutoEnumId");
            }
            if (!truth(automation)) automation = "AsResAutoPlaced";
            context.put("reservationAutoEnumId", automation);
            // "AsResAutoNone" ends without reserving and without any message.
            if ("AsResAutoNone".equals(automation)) return Map.of();

            // Approved mode allows only approved or sent orders; every other mode also allows
            // placed, processing and held orders.
            List<String> statuses = "AsResAutoApproved".equals(automation)
                    ? Arrays.asList("OrderApproved", "OrderSent")
                    : Arrays.asList("OrderPlaced", "OrderProcessing", "OrderApproved", "OrderSent", "OrderHold");
            context.put("resStatusList", statuses);
            if (!statuses.contains(orderHeader.get("statusId")) || !statuses.contains(orderPart.get("statusId"))) {
                return Map.of();
            }
        }

        // The whole context, including the records stored above, is passed as the reserve
        // parameters.
        ec.getService().sync().name("mantle.product.AssetServices.reserve#AssetForOrderItem")
                .parameters(context).call();
        return Map.of();
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }
}
