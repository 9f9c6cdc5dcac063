/*
 * Sets a status on every part of an order, or on one part, and on the header when that fits. The
 * header and parts are read for update, each part is changed through update#OrderPart, and the
 * results are merged into the context. The header is updated when no part was named, or when every
 * part of the order now has the new status. placedDate, approvedDate and completedDate are copied
 * only when the header has none. The outputs are oldStatusId and statusChanged.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class OrderStatusUpdateJava {
    private OrderStatusUpdateJava() {}

    public static Map<String, Object> updateOrderStatus(ExecutionContext ecfi) {
        Map<String, Object> c = ecfi.getContext();
        EntityValue h = ecfi.getEntity().find("mantle.order.OrderHeader").forUpdate(true)
                .condition("orderId", c.get("orderId")).one();
        c.put("orderHeader", h);
        // With no header found, oldStatusId is null and no date is copied.
        Object oldStatusId = h == null ? null : h.get("statusId");
        c.put("oldStatusId", oldStatusId);

        EntityFind pf = ecfi.getEntity().find("mantle.order.OrderPart").forUpdate(true).condition("orderId", c.get("orderId"));
        if (present(c.get("orderPartSeqId"))) pf.condition("orderPartSeqId", c.get("orderPartSeqId"));
        EntityList parts = pf.list();
        c.put("orderPartList", parts);
        if (parts != null) {
            for (EntityValue p : parts) {
                Map<String, Object> partIn = new LinkedHashMap<>();
                partIn.put("orderId", c.get("orderId"));
                partIn.put("orderPartSeqId", p.get("orderPartSeqId"));
                partIn.put("statusId", c.get("statusId"));
                Map<String, Object> l = ecfi.getService().sync().name("update#mantle.order.OrderPart").parameters(partIn).call();
                if (l != null) c.putAll(l);
                // Stops after the first failing part; statusChanged is not yet set, so only
                // oldStatusId is returned.
                if (ecfi.getMessage().hasError()) return outputs(c);
            }
        }

        Map<String, Object> orderOut = new LinkedHashMap<>();
        orderOut.put("orderId", c.get("orderId"));
        orderOut.put("statusId", c.get("statusId"));
        // Each date is written only once: a header that already has one keeps it.
        if (c.get("placedDate") != null && h != null && h.get("placedDate") == null) orderOut.put("placedDate", c.get("placedDate"));
        if (c.get("approvedDate") != null && h != null && h.get("approvedDate") == null) orderOut.put("approvedDate", c.get("approvedDate"));
        if (c.get("completedDate") != null && h != null && h.get("completedDate") == null) orderOut.put("completedDate", c.get("completedDate"));

        // Example: part 01 set to OrderApproved while part 02 is still OrderPlaced leaves the
        // header unchanged.
        boolean updateHeader = !present(c.get("orderPartSeqId"));
        if (!updateHeader) {
            updateHeader = true;
            // Parts are read again after the updates, so the comparison sees the new statuses.
            for (EntityValue p : ecfi.getEntity().find("mantle.order.OrderPart").condition("orderId", c.get("orderId")).list()) {
                if (!Objects.equals(p.get("statusId"), c.get("statusId"))) { updateHeader = false; break; }
            }
        }
        if (updateHeader) {
            Map<String, Object> l = ecfi.getService().sync().name("update#mantle.order.OrderHeader").parameters(orderOut).call();
            if (l != null) c.putAll(l);
        }
        // Compares the header's earlier status with the requested one, even when the header was
        // not updated.
        c.put("statusChanged", !Objects.equals(oldStatusId, c.get("statusId")));
        return outputs(c);
    }

    private static Map<String, Object> outputs(Map<String, Object> c) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String name : List.of("oldStatusId", "statusChanged")) if (c.containsKey(name)) r.put(name, c.get(name));
        return r;
    }
    private static boolean present(Object value) { return value != null && !value.toString().isEmpty(); }
}
