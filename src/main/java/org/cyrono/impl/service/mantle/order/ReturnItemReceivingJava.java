/*
 * Records receipt of return items and rolls their status up to the return header.
 * receiveReturnItem adds the newly received quantity to what the item already had and updates the
 * item. It then scales each child item's received quantity by the same ratio and asks
 * checkUpdateReturnHeaderStatus to move the header to ReturnReceived. Afterwards a manual-response
 * item is marked ReturnManResp, and an item whose response was already recorded is passed to the
 * complete#ReturnItem service. The header only moves when every item is in an allowed status, the
 * target does not sort earlier, and a flow transition exists. Every service call stops the flow on
 * any reported error, and outputs carry only oldStatusId and statusChanged.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class ReturnItemReceivingJava {
    private static final BigDecimal ONE = new BigDecimal("1.0");
    private static final String RETURN = "mantle.order.ReturnServices.";

    private ReturnItemReceivingJava() {
    }

    public static Map<String, Object> receiveReturnItem(ExecutionContext ec) {
        var c = ec.getContext();
        BigDecimal received = (BigDecimal) c.get("receivedQuantity");
        // Receiving zero changes nothing.
        if (JavaValueComparison.equal(received, BigDecimal.ZERO)) return statusOutput(c);

        // The item row is read with forUpdate so concurrent receipts of the same item are
        // serialized on it.
        EntityValue item = ec.getEntity().find("mantle.order.return.ReturnItem")
                .condition("returnId", c.get("returnId")).condition("returnItemSeqId", c.get("returnItemSeqId"))
                .forUpdate(true).one();
        c.put("returnItem", item);
        // Receipts accumulate: 2 already received plus 3 now stores 5.
        if (truth(item.get("receivedQuantity"))) {
            received = received.add((BigDecimal) item.get("receivedQuantity"));
            c.put("receivedQuantity", received);
        }
        BigDecimal quantity = (BigDecimal) item.get("returnQuantity");
        // share of the return quantity received so far, applied to child items
        BigDecimal ratio = truth(quantity) && !JavaValueComparison.equal(quantity, received)
                ? received.divide(quantity, 6, RoundingMode.HALF_UP) : ONE;
        boolean allReceived = JavaValueComparison.equal(quantity, received);
        boolean hasResponse = item.get("responseDate") != null;
        c.put("curReceivedRatio", ratio);
        c.put("allReceived", allReceived);
        c.put("hasResponse", hasResponse);

        // Without a recorded response, returnQuantity shrinks to what actually arrived. The old
        // status is kept only for a partial receipt that already has a response; otherwise it
        // becomes ReturnReceived. Merged outputs feed statusOutput.
        if (!call(ec, "update#mantle.order.return.ReturnItem", fields("returnId", c.get("returnId"),
                "returnItemSeqId", c.get("returnItemSeqId"), "receivedQuantity", received,
                "returnQuantity", hasResponse ? quantity : received,
                "statusId", !allReceived && hasResponse ? item.get("statusId") : "ReturnReceived"), true))
            return statusOutput(c);

        EntityList children = ec.getEntity().find("mantle.order.return.ReturnItem")
                .condition("returnId", c.get("returnId")).condition("parentItemSeqId", c.get("returnItemSeqId")).list();
        c.put("childItemList", children);
        for (EntityValue child : children) {
            c.put("childItem", child);
            // Child quantity is the ratio times the child's returnQuantity, or one if it is unset;
            // e.g. 0.5 × 2 gives 1, and the product is not rounded.
            BigDecimal childQuantity = ratio.multiply(truth(child.get("returnQuantity")) ? (BigDecimal) child.get("returnQuantity") : ONE);
            boolean childHasResponse = child.get("responseDate") != null;
            c.put("childReceivedQty", childQuantity);
            c.put("childHasResponse", childHasResponse);
            // Children follow the same keep-or-reset rules as the parent; a failed update stops
            // the loop.
            if (!call(ec, "update#mantle.order.return.ReturnItem", fields("returnId", c.get("returnId"),
                    "returnItemSeqId", child.get("returnItemSeqId"),
                    "receivedQuantity", childQuantity,
                    "returnQuantity", childHasResponse ? child.get("returnQuantity") : childQuantity,
                    "statusId", !allReceived && childHasResponse ? child.get("statusId") : "ReturnReceived"), true))
                return statusOutput(c);
        }

        // The header becomes ReturnReceived only if every item is in one of the listed statuses.
        if (!checkHeader(ec, "ReturnReceived", List.of("ReturnReceived", "ReturnManResp", "ReturnCompleted", "ReturnCancelled")))
            return statusOutput(c);
        // Uses the item row as read before the updates above; a manual response with no date moves
        // the item, and possibly the header, to ReturnManResp.
        if ("RrspManual".equals(item.get("returnResponseEnumId")) && !truth(item.get("responseDate"))) {
            if (!call(ec, "update#mantle.order.return.ReturnItem", fields("returnId", c.get("returnId"),
                    "returnItemSeqId", c.get("returnItemSeqId"), "statusId", "ReturnManResp"), false))
                return statusOutput(c);
            if (!checkHeader(ec, "ReturnManResp", List.of("ReturnReceived", "ReturnManResp", "ReturnCancelled")))
                return statusOutput(c);
        }
        // An item that already had a response is completed; the result is not checked because the
        // method returns next anyway.
        if (hasResponse) call(ec, RETURN + "complete#ReturnItem", fields("returnId", c.get("returnId"),
                "returnItemSeqId", c.get("returnItemSeqId")), false);
        return statusOutput(c);
    }

    public static Map<String, Object> checkUpdateReturnHeaderStatus(ExecutionContext ec) {
        var c = ec.getContext();
        boolean allMatch = true;
        // The match flag is mirrored into the context alongside the local variable.
        c.put("allMatch", true);
        EntityList items = ec.getEntity().find("mantle.order.return.ReturnItem").condition("returnId", c.get("returnId")).list();
        c.put("returnItemList", items);
        Collection<?> allowed = (Collection<?>) c.get("itemStatusIds");
        for (EntityValue item : items) {
            c.put("otherItem", item);
            // Without itemStatusIds, only items whose status is null count as matching.
            if (allowed == null ? item.get("statusId") != null : !allowed.contains(item.get("statusId"))) {
                allMatch = false;
                c.put("allMatch", false);
            }
        }
        if (!allMatch) return statusOutput(c);

        EntityValue header = ec.getEntity().find("mantle.order.return.ReturnHeader")
                .condition("returnId", c.get("returnId")).one();
        c.put("returnHeader", header);
        // Asking for the header's current status is a no-op.
        if (JavaValueComparison.equal(header.get("statusId"), c.get("statusId"))) return statusOutput(c);

        EntityValue previous = ec.getEntity().find("cyrono.basic.StatusItem").condition("statusId", header.get("statusId")).one();
        c.put("curStatusItem", previous);
        EntityValue status = ec.getEntity().find("cyrono.basic.StatusItem").condition("statusId", c.get("statusId")).one();
        c.put("statusItem", status);
        // never move the header back to an earlier status
        if (JavaValueComparison.lessThan(status.get("sequenceNum"), previous.get("sequenceNum"))) return statusOutput(c);

        EntityList transitions = ec.getEntity().find("cyrono.basic.StatusFlowTransition")
                .condition("statusId", header.get("statusId")).condition("toStatusId", c.get("statusId")).list();
        c.put("transitionList", transitions);
        // Without a defined transition, only a level-300 warning is logged.
        if (transitions.isEmpty()) {
            ec.getLogger().log(300, "In checkUpdate#ReturnHeaderStatus return " + c.get("returnId") + " tried to change from status " + header.get("statusId") + " to " + c.get("statusId") + " which has no transition, not updating ReturnHeader.statusId", null);
            return statusOutput(c);
        }
        // Merging lets the update's oldStatusId and statusChanged reach the output.
        call(ec, "update#mantle.order.return.ReturnHeader", fields("returnId", c.get("returnId"), "statusId", c.get("statusId")), true);
        return statusOutput(c);
    }

    public static Map<String, Object> completeReturnItem(ExecutionContext ec) {
        var c = ec.getContext();
        if (!call(ec, "update#mantle.order.return.ReturnItem", fields("returnId", c.get("returnId"),
                "returnItemSeqId", c.get("returnItemSeqId"), "statusId", "ReturnCompleted"), false))
            return statusOutput(c);
        // The header check's outcome is ignored, since nothing follows it.
        checkHeader(ec, "ReturnCompleted", List.of("ReturnCompleted", "ReturnCancelled"));
        return statusOutput(c);
    }

    private static boolean checkHeader(ExecutionContext ec, String status, List<String> allowed) {
        // Passes the allowed item statuses as itemStatusIds for the all-items check.
        return call(ec, RETURN + "checkUpdate#ReturnHeaderStatus", fields("returnId", ec.getContext().get("returnId"),
                "statusId", status, "itemStatusIds", allowed), false);
    }

    /**
     * Returns false whenever any error is on the message facade, including one raised before this
     * call.
     */
    private static boolean call(ExecutionContext ec, String name, Map<String, Object> in, boolean merge) {
        var result = ec.getService().sync().name(name).parameters(in).call();
        if (merge && result != null) ec.getContext().putAll(result);
        return !ec.getMessage().hasError();
    }

    /**
     * Copies only oldStatusId and statusChanged, and only when they are non-null.
     */
    private static Map<String, Object> statusOutput(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (var key : List.of("oldStatusId", "statusChanged"))
            if (c.get(key) != null) result.put(key, c.get(key));
        return result;
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Builds an ordered map from alternating keys and values; an odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
}
