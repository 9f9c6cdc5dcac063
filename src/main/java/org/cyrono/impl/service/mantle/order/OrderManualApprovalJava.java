/*
 * Approves an order by setting its status to approved through the order status service, but only
 * for users holding the approve permission; without it an error is added and nothing is called.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

public final class OrderManualApprovalJava {
    private OrderManualApprovalJava() {}

    public static Map<String, Object> approveOrder(ExecutionContext ec) {
        if (!ec.getUser().hasPermission("ORDER_APPROVE")) {
            ec.getMessage().addError("Order Approve permission required");
            return Map.of();
        }
        // A copy, so the statusId forced here does not replace the one in the context.
        Map<String, Object> in = new LinkedHashMap<>(ec.getContext());
        in.put("statusId", "OrderApproved");
        Map<String, Object> out = ec.getService().sync().name("mantle.order.OrderServices.update#OrderStatus")
                .parameters(in).call();
        return out == null ? Map.of() : out;
    }
}
