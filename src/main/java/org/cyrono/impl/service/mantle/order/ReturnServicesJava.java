/*
 * Holds the status services for a return. One method lists a customer's open returns with a
 * vendor, found through an order part. Another pushes a status to every item that is not cancelled
 * and then to the header, stopping at the first item that fails. Four fixed-status wrappers route
 * through that status service by name. The status calls report back only oldStatusId and
 * statusChanged.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class ReturnServicesJava {
    private ReturnServicesJava() {
    }

    public static Map<String, Object> findOrderOpenReturns(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();

        EntityValue orderPart = ec.getEntity().find("mantle.order.OrderPart")
                .condition("orderId", c.get("orderId"))
                .condition("orderPartSeqId", c.get("orderPartSeqId")).one();
        // A missing order part is an error, not an empty list.
        if (orderPart == null) {
            throw new IllegalArgumentException("Order part not found: "
                    + c.get("orderId") + "/" + c.get("orderPartSeqId"));
        }

        // Open means ReturnCreated or ReturnRequested between the same customer and vendor as the
        // order part.
        return Map.of("openReturnList", ec.getEntity().find("mantle.order.return.ReturnHeader")
                .condition("customerPartyId", orderPart.get("customerPartyId"))
                .condition("vendorPartyId", orderPart.get("vendorPartyId"))
                .condition("statusId", EntityCondition.IN, List.of("ReturnCreated", "ReturnRequested"))
                .list());
    }

    public static Map<String, Object> updateReturnStatus(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityList returnItemList = ec.getEntity().find("mantle.order.return.ReturnItem")
                .condition("returnId", c.get("returnId")).list();
        c.put("returnItemList", returnItemList);

        for (EntityValue returnItem : returnItemList) {
            c.put("returnItem", returnItem);
            // Cancelled items keep their status, so even cancelling a return leaves them
            // untouched.
            if ("ReturnCancelled".equals(returnItem.get("statusId"))) continue;

            ec.getService().sync().name("update#mantle.order.return.ReturnItem")
                    .parameters(fields(
                            "returnId", c.get("returnId"),
                            "returnItemSeqId", returnItem.get("returnItemSeqId"),
                            "statusId", c.get("statusId"))).call();
            // On the first item error the header is not updated, and whatever status fields are
            // already in the context are returned.
            if (ec.getMessage().hasError()) {
                return statusOutput(c);
            }
        }

        Map<String, Object> result = ec.getService().sync().name("update#mantle.order.return.ReturnHeader")
                .parameters(fields(
                        "returnId", c.get("returnId"),
                        "statusId", c.get("statusId"))).call();
        // The header's results, such as oldStatusId and statusChanged, are merged into the context
        // so statusOutput can return them.
        if (result != null) c.putAll(result);
        return statusOutput(c);
    }

    public static Map<String, Object> requestReturn(ExecutionContext ec) {
        return withStatus(ec, "ReturnRequested");
    }

    public static Map<String, Object> approveReturn(ExecutionContext ec) {
        return withStatus(ec, "ReturnApproved");
    }

    public static Map<String, Object> cancelReturn(ExecutionContext ec) {
        return withStatus(ec, "ReturnCancelled");
    }

    /** Marks the return and its items received when the goods come back without a shipment. */
    public static Map<String, Object> receiveReturnWithoutShipment(ExecutionContext ec) {
        return withStatus(ec, "ReturnReceived");
    }

    private static Map<String, Object> withStatus(ExecutionContext ec, String statusId) {
        // A copy is passed so the fixed statusId does not overwrite the caller's context, although
        // the service's results are merged back below.
        Map<String, Object> parameters = new LinkedHashMap<>(ec.getContext());
        parameters.put("statusId", statusId);
        Map<String, Object> result = ec.getService().sync()
                .name("mantle.order.ReturnServices.update#ReturnStatus")
                .parameters(parameters).call();
        if (result != null) ec.getContext().putAll(result);
        return statusOutput(ec.getContext());
    }

    /**
     * Only keys with non-null values are copied, so the map is empty when neither is present.
     */
    private static Map<String, Object> statusOutput(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : List.of("oldStatusId", "statusChanged")) {
            if (c.get(key) != null) result.put(key, c.get(key));
        }
        return result;
    }

    /**
     * Builds a map from name-value pairs in order, and a later duplicate name overwrites an
     * earlier one.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
