/*
 * Decides whether order items and order parts are fulfilled, and marks parts and then the whole
 * order completed. isFulfilledOrderPart loads the order's subscriptions, required work links,
 * asset issuances and receipts once. It then calls the isFulfilled#OrderItem service for each
 * product item and passes those lists as parameters. isFulfilledOrderItem uses such lists from its
 * context when they are present and otherwise queries for them itself. checkCompleteOrderPart asks
 * the part check and, if it returns true, calls complete#OrderPart, which sets the part status and
 * completes the header once every part is done. All input arrives through the execution context
 * map, and failures are signalled through the message facade's error flag.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderFulfillmentJava {
    private OrderFulfillmentJava() {}

    /**
     * The part counts as fulfilled unless some product item reports otherwise. Items without a
     * productId, or whose item type is not in the product enum group, are skipped, so a part with
     * no such items is fulfilled. The shared lists are loaded for the whole order, not just this
     * part, so the item check must narrow them by orderItemSeqId.
     */
    public static Map<String, Object> isFulfilledOrderPart(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object id = c.get("orderId");
        EntityList subscriptions = ec.getEntity().find("mantle.product.subscription.Subscription")
                .condition("orderId", id).list();
        EntityList work = ec.getEntity().find("mantle.order.OrderItemWorkEffort").condition("orderId", id)
                .condition("requiredWork", "Y").list();
        EntityList issuances = ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("orderId", id).list();
        EntityList receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt").condition("orderId", id).list();
        EntityList items = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", id)
                .condition("orderPartSeqId", c.get("orderPartSeqId")).orderBy("orderItemSeqId").list();
        List<Object> types = productTypes(ec);
        boolean fulfilled = true;
        for (EntityValue item : items) {
            if (truth(item.get("productId")) && types.contains(item.get("itemTypeEnumId"))) {
                Map<String, Object> result = call(ec, "mantle.order.OrderServices.isFulfilled#OrderItem",
                        fields("orderId", id, "orderItemSeqId", item.get("orderItemSeqId"), "orderItem", item,
                                "orderSubscriptionList", subscriptions, "orderWorkEffortList", work, "orderAssetIssuanceList", issuances,
                                "orderAssetReceiptList", receipts));
                // On a service error this returns true, because any earlier false would already
                // have ended the loop; callers must check the message error flag rather than trust
                // the value.
                if (ec.getMessage().hasError()) {
                    return fields("isFulfilled", fulfilled);
                }
                if (!truth(result.get("isFulfilled"))) {
                    fulfilled = false;
                    break;
                }
            }
        }
        return fields("isFulfilled", fulfilled);
    }

    public static Map<String, Object> isFulfilledOrderItem(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object id = c.get("orderId");
        Object seq = c.get("orderItemSeqId");
        EntityValue item = (EntityValue) c.get("orderItem");
        if (item == null) item = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", id)
                .condition("orderItemSeqId", seq).one();
        List<Object> types = productTypes(ec);
        boolean fulfilled = true;
        // Non-product items skip every check below and stay fulfilled.
        if (truth(item.get("productId")) && types.contains(item.get("itemTypeEnumId"))) {
            EntityValue product = ec.getEntity().find("mantle.product.Product").condition("productId", item.get("productId"))
                    .useCache(true).one();
            Object type = product.get("productTypeEnumId");
            // Digital types need a subscription on this item for every subscription resource of
            // the product. For example, with two resources and a subscription for only one of
            // them, fulfilled becomes false.
            if (Arrays.asList("PtDigital", "PtDigitalAsset").contains(type)) {
                List<EntityValue> subscriptions = rows(c.get("orderSubscriptionList"));
                if (subscriptions == null) subscriptions = ec.getEntity()
                        .find("mantle.product.subscription.Subscription").condition("orderId", id)
                        .condition("orderItemSeqId", seq).list();
                EntityList resources = ec.getEntity()
                        .find("mantle.product.subscription.ProductSubscriptionResource")
                        .condition("productId", product.get("productId")).useCache(true).list();
                for (EntityValue resource : resources) {
                    if (filter(subscriptions, "orderItemSeqId", item.get("orderItemSeqId"),
                            "subscriptionResourceId", resource.get("subscriptionResourceId")).isEmpty())
                        fulfilled = false;
                }
            }
            // Asset-based types are checked only if the digital check passed. Issued quantity plus
            // accepted received quantity must reach the item quantity. For example, an item
            // quantity of 5 with issuances of 2 and 1 and a receipt accepting 1 totals 4, which is
            // less than 5, so the item is not fulfilled.
            if (fulfilled && Arrays.asList("PtAsset", "PtDigitalAsset", "PtAssetUse", "PtPickAssembly").contains(type)) {
                List<EntityValue> issuances = c.get("orderAssetIssuanceList") == null
                        ? ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("orderId", id)
                        .condition("orderItemSeqId", seq).list()
                        : filter(rows(c.get("orderAssetIssuanceList")), "orderItemSeqId", seq);
                List<EntityValue> receipts = null;
                if (c.get("orderAssetReceiptList") == null) {
                    receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt").condition("orderId", id)
                            .condition("orderItemSeqId", seq).list();
                } else {
                    receipts = filter(rows(c.get("orderAssetReceiptList")), "orderItemSeqId", seq);
                }
                BigDecimal quantity = BigDecimal.ZERO;
                for (EntityValue issuance : issuances) {
                    quantity = quantity.add((BigDecimal) issuance.get("quantity"));
                }
                if (receipts != null) {
                    for (EntityValue receipt : receipts) {
                        quantity = quantity.add((BigDecimal) receipt.get("quantityAccepted"));
                    }
                }
                if (quantity.compareTo((BigDecimal) item.get("quantity")) < 0) fulfilled = false;
            }
            // Linked required work must all be complete, closed or cancelled. If no work is
            // linked, the item stays fulfilled.
            if (fulfilled) {
                List<EntityValue> itemWork = c.get("orderWorkEffortList") == null
                        ? ec.getEntity().find("mantle.order.OrderItemWorkEffort").condition("orderId", id)
                        .condition("orderItemSeqId", seq).condition("requiredWork", "Y").list()
                        : filter(rows(c.get("orderWorkEffortList")), "orderItemSeqId", seq);
                // This guard keeps the IN condition below from being built with an empty id list.
                if (!itemWork.isEmpty()) {
                    List<Object> ids = new ArrayList<>();
                    for (EntityValue row : itemWork) ids.add(row.get("workEffortId"));
                    EntityList work = ec.getEntity().find("mantle.work.effort.WorkEffort")
                            .condition("workEffortId", EntityCondition.IN, ids).selectField("workEffortId").selectField("statusId").list();
                    for (EntityValue row : work) {
                        if (!Arrays.asList("WeComplete", "WeClosed", "WeCancelled").contains(row.get("statusId"))) {
                            fulfilled = false;
                            break;
                        }
                    }
                }
            }
        }
        return fields("isFulfilled", fulfilled);
    }

    /**
     * Returns an empty map when the part is missing (after adding an error), when it is not
     * approved or sent, when the part check errors, or when the part is not fulfilled. Otherwise
     * it passes a copy of the whole context to complete#OrderPart and returns that service's
     * result.
     */
    public static Map<String, Object> checkCompleteOrderPart(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue part = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", c.get("orderId"))
                .condition("orderPartSeqId", c.get("orderPartSeqId")).one();
        if (part == null) {
            ec.getMessage().addError(ec.getResource().expand("Order Part ${orderId}:${orderPartSeqId} not found", ""));
            return Map.of();
        }
        if (!Arrays.asList("OrderApproved", "OrderSent").contains(part.get("statusId"))) return Map.of();
        Map<String, Object> fulfilled = call(ec, "mantle.order.OrderServices.isFulfilled#OrderPart",
                fields("orderId", c.get("orderId"), "orderPartSeqId", c.get("orderPartSeqId")));
        if (ec.getMessage().hasError()) return Map.of();
        return truth(fulfilled.get("isFulfilled"))
                ? call(ec, "mantle.order.OrderServices.complete#OrderPart", new LinkedHashMap<>(c)) : Map.of();
    }

    /**
     * The part is updated first so that the part query below sees its new status. The header
     * becomes completed only when every part of the order, this one included, has status
     * OrderCompleted. completedDate is passed from the context as given.
     */
    public static Map<String, Object> completeOrderPart(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object id = c.get("orderId");
        // The result is copied into a mutable map because call may return an immutable empty map
        // and putAll follows.
        Map<String, Object> output = new LinkedHashMap<>(call(ec, "update#mantle.order.OrderPart",
                fields("orderId", id, "orderPartSeqId", c.get("orderPartSeqId"), "statusId", "OrderCompleted")));
        if (ec.getMessage().hasError()) return output;
        boolean complete = true;
        EntityList parts = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", id).list();
        for (EntityValue part : parts) if (!"OrderCompleted".equals(part.get("statusId"))) complete = false;
        if (complete) output.putAll(call(ec, "update#mantle.order.OrderHeader",
                fields("orderId", id, "statusId", "OrderCompleted", "completedDate", c.get("completedDate"))));
        return output;
    }

    /**
     * Item type enum ids that count as products, read from cached members of one enum group.
     * Callers use this list only for contains checks.
     */
    static List<Object> productTypes(ExecutionContext ec) {
        EntityList members = ec.getEntity().find("cyrono.basic.EnumGroupMember")
                .condition("enumGroupEnumId", "EngItemsProduct").useCache(true).list();
        List<Object> result = new ArrayList<>();
        for (EntityValue row : members) result.add(row.get("enumId"));
        return result;
    }

    @SuppressWarnings("unchecked")
    static List<EntityValue> rows(Object value) { return (List<EntityValue>) value; }

    /**
     * values alternate field name and expected value, so their count must be even. A row is kept
     * only if every pair matches by Objects.equals, so a null expected value matches a null field.
     * For example, filter(rows, "orderItemSeqId", "01") keeps rows whose orderItemSeqId equals
     * "01".
     */
    static List<EntityValue> filter(List<EntityValue> rows, Object... values) {
        List<EntityValue> result = new ArrayList<>();
        for (EntityValue row : rows) {
            boolean match = true;
            for (int i = 0; i < values.length; i += 2) if (!Objects.equals(row.get(values[i]), values[i + 1])) match = false;
            if (match) result.add(row);
        }
        return result;
    }

    /**
     * Runs the named service synchronously. A null result becomes an empty immutable map, so
     * callers can read keys without null checks.
     */
    static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> input) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(input).call();
        return result == null ? Map.of() : result;
    }

    /**
     * Truthiness follows the template expander's rules rather than a plain Boolean check.
     */
    static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * Keys and values alternate, and insertion order is kept. A repeated key keeps the later
     * value.
     */
    static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
