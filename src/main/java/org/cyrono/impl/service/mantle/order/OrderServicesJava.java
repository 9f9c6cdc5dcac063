/*
 * Order lifecycle services: status changes, follow-up status checks, cron validation and item
 * deletion. proposeOrder, rejectOrder and completeOrder all pass through withStatus to the
 * update#OrderStatus service. checkCancelCompleteOrder and checkStillCompleteOrder derive header
 * and part statuses from the current part rows and shipment fulfilment. deleteOrderItem gathers an
 * item and its descendants through collectItems, checks all of them for issued inventory first,
 * and only then removes reservations and rows.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.service.ScheduledJobRunner;

public final class OrderServicesJava {
    private OrderServicesJava() {}

    public static Map<String, Object> validateRecurringCron(ExecutionContext ecfi) {
        // A missing expression is passed on as the text null.
        String cronExpr = String.valueOf(ecfi.getContext().get("recurCronExpression"));
        try {
            // Only checks that the expression parses; the result is discarded and any exception
            // becomes a message error instead of being thrown.
            ScheduledJobRunner.getExecutionTime(cronExpr);
        } catch (Exception e) {
            ecfi.getMessage().addError("Invalid Cron expression '" + cronExpr + "': " + e.getMessage());
        }
        return Map.of();
    }

    public static Map<String, Object> proposeOrder(ExecutionContext ec) {
        return withStatus(ec, "OrderProposed", null);
    }

    public static Map<String, Object> rejectOrder(ExecutionContext ec) {
        return withStatus(ec, "OrderRejected", null);
    }

    /** Completes every part and the header, with completedDate now unless given. */
    public static Map<String, Object> completeOrder(ExecutionContext ec) {
        Object completedDate = ec.getContext().get("completedDate");
        return withStatus(ec, "OrderCompleted", completedDate != null ? completedDate : ec.getUser().getNowTimestamp());
    }

    /**
     * After a part was cancelled: an order whose parts are all cancelled is cancelled, and one
     * whose parts are all cancelled or completed (at least one completed) is completed.
     */
    public static Map<String, Object> checkCancelCompleteOrder(ExecutionContext ec) {
        Object orderId = ec.getContext().get("orderId");
        EntityValue header = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", orderId).one();
        if (header == null) {
            ec.getMessage().addError(ec.getResource().expand("Order ${orderId} not found", ""));
            return Map.of();
        }
        // Example: parts Cancelled and Completed give allCancelled false and allDone true, so the
        // header becomes OrderCompleted. An order with no parts leaves both flags true and counts
        // as cancelled.
        boolean allCancelled = true;
        boolean allDone = true;
        for (EntityValue part : ec.getEntity().find("mantle.order.OrderPart").condition("orderId", orderId).list()) {
            Object statusId = part.get("statusId");
            if (!"OrderCancelled".equals(statusId)) allCancelled = false;
            if (!"OrderCancelled".equals(statusId) && !"OrderCompleted".equals(statusId)) allDone = false;
        }
        String statusId = allCancelled ? "OrderCancelled" : allDone ? "OrderCompleted" : null;
        // Nothing is written when the parts are mixed or the header already has the target status.
        if (statusId == null || statusId.equals(header.get("statusId"))) return Map.of();
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("orderId", orderId);
        in.put("statusId", statusId);
        if ("OrderCompleted".equals(statusId)) in.put("completedDate", ec.getUser().getNowTimestamp());
        Map<String, Object> out = ec.getService().sync().name("update#mantle.order.OrderHeader").parameters(in).call();
        return out == null ? Map.of() : out;
    }

    /**
     * After a shipment was cancelled: a completed part that is no longer fulfilled goes back to
     * approved, and so does the header when it was completed.
     */
    public static Map<String, Object> checkStillCompleteOrder(ExecutionContext ec) {
        Object orderId = ec.getContext().get("orderId");
        EntityValue header = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", orderId).one();
        if (header == null) {
            ec.getMessage().addError(ec.getResource().expand("Order ${orderId} not found", ""));
            return Map.of();
        }
        boolean reopened = false;
        // Only completed parts are checked, each asked whether it is still fulfilled.
        for (EntityValue part : ec.getEntity().find("mantle.order.OrderPart").condition("orderId", orderId)
                .condition("statusId", "OrderCompleted").list()) {
            Map<String, Object> in = new LinkedHashMap<>();
            in.put("orderId", orderId);
            in.put("orderPartSeqId", part.get("orderPartSeqId"));
            Map<String, Object> fulfilled = ec.getService().sync().name("mantle.order.OrderServices.isFulfilled#OrderPart")
                    .parameters(in).call();
            if (ec.getMessage().hasError()) return Map.of();
            // A null result counts as not fulfilled, so such a part is reopened.
            if (fulfilled != null && OrderFulfillmentJava.truth(fulfilled.get("isFulfilled"))) continue;
            in.put("statusId", "OrderApproved");
            ec.getService().sync().name("update#mantle.order.OrderPart").parameters(in).call();
            if (ec.getMessage().hasError()) return Map.of();
            reopened = true;
        }
        // The header goes back to approved only when at least one part was reopened and the header
        // itself was completed.
        if (reopened && "OrderCompleted".equals(header.get("statusId"))) {
            Map<String, Object> in = new LinkedHashMap<>();
            in.put("orderId", orderId);
            in.put("statusId", "OrderApproved");
            ec.getService().sync().name("update#mantle.order.OrderHeader").parameters(in).call();
        }
        return Map.of();
    }

    /**
     * Deletes an item with its child items, after removing their reservations. An item with
     * issued quantity is an error.
     */
    public static Map<String, Object> deleteOrderItem(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue item = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", c.get("orderId"))
                .condition("orderItemSeqId", c.get("orderItemSeqId")).one();
        if (item == null) {
            ec.getMessage().addError(ec.getResource().expand("Order item ${orderId}:${orderItemSeqId} not found", ""));
            return Map.of();
        }
        List<EntityValue> items = new ArrayList<>();
        collectItems(ec, item, items);
        for (EntityValue toDelete : items) {
            // Every item in the tree is checked before anything is deleted, so a single issued
            // child blocks the whole delete.
            long issued = ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("orderId", toDelete.get("orderId"))
                    .condition("orderItemSeqId", toDelete.get("orderItemSeqId")).count();
            if (issued > 0) {
                ec.getMessage().addError("Cannot delete order item " + toDelete.get("orderId") + ":"
                        + toDelete.get("orderItemSeqId") + ", it has issued inventory");
                return Map.of();
            }
        }
        // Children are deleted before their parent.
        for (int i = items.size() - 1; i >= 0; i--) {
            EntityValue toDelete = items.get(i);
            Map<String, Object> key = new LinkedHashMap<>();
            key.put("orderId", toDelete.get("orderId"));
            key.put("orderItemSeqId", toDelete.get("orderItemSeqId"));
            // Reservations are removed before the item row, and any error stops the loop, leaving
            // the remaining items in place.
            ec.getService().sync().name("mantle.product.AssetServices.remove#OrderItemReservations").parameters(key).call();
            if (ec.getMessage().hasError()) return Map.of();
            ec.getService().sync().name("delete#mantle.order.OrderItem").parameters(key).call();
            if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    /**
     * Adds the item and then each child's subtree, so a parent always comes before its descendants
     * in the list.
     */
    private static void collectItems(ExecutionContext ec, EntityValue item, List<EntityValue> items) {
        items.add(item);
        EntityList children = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", item.get("orderId"))
                .condition("parentItemSeqId", item.get("orderItemSeqId")).list();
        for (EntityValue child : children) collectItems(ec, child, items);
    }

    /**
     * The completedDate is sent only when given, so propose and reject leave it untouched.
     */
    private static Map<String, Object> withStatus(ExecutionContext ec, String statusId, Object completedDate) {
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("orderId", ec.getContext().get("orderId"));
        in.put("statusId", statusId);
        if (completedDate != null) in.put("completedDate", completedDate);
        Map<String, Object> out = ec.getService().sync().name("mantle.order.OrderServices.update#OrderStatus")
                .parameters(in).call();
        return out == null ? Map.of() : out;
    }
}
