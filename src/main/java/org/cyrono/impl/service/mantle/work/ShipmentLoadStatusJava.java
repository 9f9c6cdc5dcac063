/*
 * Keeps a shipping picklist (a work effort whose purpose is WepShipmentShip) consistent with the
 * shipments linked to it through shipWorkEffortId. One method validates a move of the picklist
 * into a final status and reports an error on the message facade when a linked shipment's status
 * does not allow it. The other two run from a shipment status change to its picklist and derive a
 * target picklist status from the set of distinct shipment statuses. Status changes go through the
 * WorkEffort update service, and a derived change is applied only when a status flow transition
 * from the current status exists.
 */
package org.cyrono.impl.service.mantle.work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class ShipmentLoadStatusJava {
    private ShipmentLoadStatusJava() {}

    /**
     * The three shipment groups are early, picked or packed, and shipped or later; ShipCancelled
     * is in none of them and is handled separately.
     */
    private static final List<String> FINAL_WORK = List.of("WeComplete", "WeClosed", "WeCancelled");
    private static final List<String> EARLY_SHIPMENT = List.of("ShipInput", "ShipScheduled");
    private static final List<String> PICKED_SHIPMENT = List.of("ShipPicked", "ShipPacked");
    private static final List<String> LATE_SHIPMENT = List.of("ShipShipped", "ShipDelivered", "ShipRejected");

    public static Map<String, Object> checkShipmentLoadStatusChange(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object status = context.get("statusId");
        // Only a move into one of the three final picklist statuses is checked; any other status
        // returns at once.
        if (status == null || !FINAL_WORK.contains(status)) return Map.of();
        EntityValue work = ec.getEntity().find("mantle.work.effort.WorkEffort")
                .condition("workEffortId", context.get("workEffortId")).one();
        if (work == null || !"WepShipmentShip".equals(work.get("purposeEnumId"))) return Map.of();
        Set<Object> shipments = shipmentStatuses(ec, context.get("workEffortId"));
        if (shipments.isEmpty()) return Map.of();
        EntityValue workStatus = ec.getEntity().find("cyrono.basic.StatusItem").condition("statusId", status).one();
        List<String> badStatuses = new ArrayList<>();
        // The bans add up: WeComplete blocks early shipments, WeClosed also blocks picked or
        // packed ones, and WeCancelled blocks every grouped status. Closing with {ShipScheduled,
        // ShipPacked, ShipShipped} reports ShipScheduled and ShipPacked.
        for (String candidate : EARLY_SHIPMENT) if (shipments.contains(candidate)) badStatuses.add(candidate);
        if ("WeClosed".equals(status) || "WeCancelled".equals(status))
            for (String candidate : PICKED_SHIPMENT) if (shipments.contains(candidate)) badStatuses.add(candidate);
        if ("WeCancelled".equals(status))
            for (String candidate : LATE_SHIPMENT) if (shipments.contains(candidate)) badStatuses.add(candidate);
        if (!badStatuses.isEmpty()) {
            StringBuilder labels = new StringBuilder();
            for (String bad : badStatuses) {
                EntityValue item = ec.getEntity().find("cyrono.basic.StatusItem").condition("statusId", bad).one();
                Object description = item == null ? null : item.get("description");
                if (!labels.isEmpty()) labels.append(", ");
                // Each offending status is shown by its StatusItem description, or by its id when
                // there is no description.
                labels.append(JavaTemplateExpander.truth(description) ? description : bad);
            }
            context.put("workEffortStatus", workStatus);
            context.put("statusListSb", labels);
            ec.getMessage().addError(ec.getResource().expand("Status change to ${workEffortStatus?.description ?: statusId} not allowed, picklist ${workEffortId} has Shipments in statuses ${statusListSb.toString()}", ""));
        }
        // The method returns an empty map either way; a change is blocked only through the error
        // on the message facade.
        return Map.of();
    }

    public static Map<String, Object> setShipmentLoadStatusOnShipmentStatus(ExecutionContext ec) {
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                .condition("shipmentId", ec.getContext().get("shipmentId")).one();
        // Shipments not on a picklist need no status update.
        if (shipment == null || !JavaTemplateExpander.truth(shipment.get("shipWorkEffortId"))) return Map.of();
        ec.getService().sync().name("mantle.work.ShipmentWorkServices.set#ShipmentLoadStatusFromShipments")
                .parameters(Map.of("workEffortId", shipment.get("shipWorkEffortId"))).call();
        return Map.of();
    }

    public static Map<String, Object> setShipmentLoadStatusFromShipments(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityValue work = ec.getEntity().find("mantle.work.effort.WorkEffort")
                .condition("workEffortId", context.get("workEffortId")).forUpdate(true).one();
        if (work == null || !"WepShipmentShip".equals(work.get("purposeEnumId"))) return Map.of();
        Object current = work.get("statusId");
        Set<Object> shipments = shipmentStatuses(ec, context.get("workEffortId"));
        if (shipments.isEmpty()) return Map.of();
        // When every linked shipment is cancelled, the picklist is cancelled unless it is already
        // cancelled or closed.
        if (shipments.contains("ShipCancelled") && shipments.size() == 1) {
            if (!"WeCancelled".equals(current) && !"WeClosed".equals(current))
                update(ec, context.get("workEffortId"), "WeCancelled");
            return Map.of();
        }
        String target = null;
        // ShipCancelled counts as late here, so {ShipShipped, ShipCancelled} closes the picklist.
        boolean late = !Collections.disjoint(shipments, LATE_SHIPMENT) || shipments.contains("ShipCancelled");
        boolean picked = !Collections.disjoint(shipments, PICKED_SHIPMENT);
        boolean early = !Collections.disjoint(shipments, EARLY_SHIPMENT);
        // derive the picklist status from the combined shipment statuses
        if (late && !picked && !early) target = "WeClosed";
        else if (!late && !picked || early) {
            if (picked || !Collections.disjoint(shipments, LATE_SHIPMENT)) target = "WeInProgress";
        } else {
            target = "WeComplete";
        }
        if (target != null) {
            if (!target.equals(current)) {
                EntityList transitions = ec.getEntity().find("cyrono.basic.StatusFlowTransition")
                        .condition("statusId", current).condition("toStatusId", target).list();
                // Without a defined transition the status is not changed, and a danger message is
                // added instead of an error.
                if (!transitions.isEmpty()) update(ec, context.get("workEffortId"), target);
                else {
                    context.put("weStatusId", current);
                    context.put("targetStatusId", target);
                    ec.getMessage().addMessage(ec.getResource().expand("Could not change status for picklist ${workEffortId}, transition not valid from ${weStatusId} to ${targetStatusId}",""), "danger");
                }
            }
        } else if (current != null && FINAL_WORK.contains(current)) {
            update(ec, context.get("workEffortId"), "WeInProgress");
        }
        return Map.of();
    }

    /**
     * Returns the distinct statusId values of all shipments linked to the work effort; an empty
     * set means none are linked.
     */
    private static Set<Object> shipmentStatuses(ExecutionContext ec, Object workId) {
        EntityList values = ec.getEntity().find("mantle.shipment.Shipment").distinct(true)
                .condition("shipWorkEffortId", workId).selectField("statusId").list();
        Set<Object> statuses = new HashSet<>();
        for (EntityValue value : values) statuses.add(value.get("statusId"));
        return statuses;
    }

    private static void update(ExecutionContext ec, Object workId, String status) {
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("workEffortId", workId);
        input.put("statusId", status);
        ec.getService().sync().name("update#mantle.work.effort.WorkEffort").parameters(input).call();
    }
}
