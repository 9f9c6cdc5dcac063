/*
 * Cancels all or part of an order item's not-yet-issued quantity and carries the reduction through
 * to related records. One instance per call holds the execution context, its map c, and an output
 * map that collects hasIssuedQuantity, quantityCancelled and any order part update result. The
 * steps run in a fixed order: resolve the item, sum issued quantity, choose the cancel quantity,
 * update the item, adjust child items, reduce shipment item sources and shipment items, and, on a
 * full cancel, remove reservations and optionally settle the order part. Each service call is
 * followed by an error check that returns the output built so far.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;

public final class OrderItemCancellationJava {
    private final ExecutionContext ec;
    private final Map<String, Object> c;
    /**
     * Filled incrementally, so an early return still carries whatever was computed before it.
     */
    private final Map<String, Object> output = new LinkedHashMap<>();

    private OrderItemCancellationJava(final ExecutionContext ec) {
        this.ec = ec;
        this.c = ec.getContext();
    }

    /**
     * Builds a fresh instance for each call, so per-call state never lives in static fields.
     */
    public static Map<String, Object> cancelOrderItem(final ExecutionContext ec) {
        return new OrderItemCancellationJava(ec).run();
    }

    private Map<String, Object> run() {
        Object orderId = c.get("orderId");
        Object orderItemSeqId = c.get("orderItemSeqId");
        // A caller-supplied orderItem avoids the lookup.
        EntityValue orderItem = (EntityValue) c.get("orderItem");
        if (orderItem == null)
            orderItem = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", orderId)
                    .condition("orderItemSeqId", orderItemSeqId).one();
        if (orderItem == null) {
            ec.getMessage().addError(ec.getResource().expand("Order Item ${orderId}:${orderItemSeqId} not found", ""));
            return output;
        }

        // Items without a productId return an empty output without any message.
        if (!OrderFulfillmentJava.truth(orderItem.get("productId"))) return output;
        List<Object> productItemTypes = OrderFulfillmentJava.productTypes(ec);
        if (!productItemTypes.contains(orderItem.get("itemTypeEnumId"))) {
            message("Item ${orderItemSeqId} is not a product type item, not closing");
            return output;
        }

        // A preloaded fullAssetIssuanceList from the caller is filtered in memory by item and
        // product instead of running a query.
        List<EntityValue> aiList = OrderFulfillmentJava.truth(c.get("fullAssetIssuanceList"))
                ? OrderFulfillmentJava.filter(OrderFulfillmentJava.rows(c.get("fullAssetIssuanceList")),
                "orderItemSeqId", orderItemSeqId, "productId", orderItem.get("productId"))
                : ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("orderId", orderId)
                .condition("orderItemSeqId", orderItemSeqId).condition("productId", orderItem.get("productId")).list();

        // Sum of issued quantities; for example, issuances of 2 and 1 give 3.0.
        BigDecimal alreadyIssuedQuantityTotal = new BigDecimal("0.0");
        for (EntityValue assetIssuance : aiList)
            alreadyIssuedQuantityTotal = alreadyIssuedQuantityTotal.add((BigDecimal) assetIssuance.get("quantity"));

        output.put("hasIssuedQuantity", alreadyIssuedQuantityTotal.signum() > 0);

        // find quantities to see if less than all should be cancelled
        BigDecimal quantity = orderItem.get("quantity") == null ? new BigDecimal("1.0") : (BigDecimal) orderItem.get("quantity");
        BigDecimal notIssuedQuantity = quantity.subtract(alreadyIssuedQuantityTotal);
        // Over-issued items clamp to zero. For example, a quantity of 5 with 6 issued gives -1,
        // which is logged and then replaced with 0.0, so nothing is cancelled.
        if (notIssuedQuantity.signum() < 0) {
            ec.getLogger().warn("In cancel#OrderItem itemQuantityIssued " + alreadyIssuedQuantityTotal + " is greater than itemQuantity " + quantity + ", using 0.0 for notIssuedQuantity instead of " + notIssuedQuantity);
            notIssuedQuantity = new BigDecimal("0.0");
        }

        BigDecimal cancelQty;
        // A requested cancelQuantity is capped at the unissued amount; for example, a request for
        // 4 with 3 unissued cancels 3 and adds a warning. With no request, all of the unissued
        // quantity is cancelled.
        if (OrderFulfillmentJava.truth(c.get("cancelQuantity"))) {
            BigDecimal cancelQuantity = (BigDecimal) c.get("cancelQuantity");
            cancelQty = cancelQuantity.compareTo(notIssuedQuantity) > 0 ? notIssuedQuantity : cancelQuantity;
            if (cancelQuantity.compareTo(notIssuedQuantity) > 0) {
                c.put("notIssuedQuantity", notIssuedQuantity);
                message("Cannot cancel quantity ${cancelQuantity}, only ${notIssuedQuantity} not yet shipped for Order Item ${orderId}:${orderItemSeqId}");
            }
        } else {
            cancelQty = notIssuedQuantity;
        }
        output.put("quantityCancelled", cancelQty);
        // When there is nothing to cancel, processing ends here with quantityCancelled recorded as
        // zero.
        if (cancelQty.signum() == 0) return output;

        // Adds to the existing quantityCancelled and lowers quantity. For example, quantity 5 with
        // 2 already cancelled, cancelling 2, becomes quantity 3 and quantityCancelled 4.
        OrderFulfillmentJava.call(ec, "update#mantle.order.OrderItem", OrderFulfillmentJava.fields("orderId", orderId,
                "orderItemSeqId", orderItem.get("orderItemSeqId"),
                "quantityCancelled", cancelQty.add(decimal(orderItem.get("quantityCancelled"))),
                "quantity", quantity.subtract(cancelQty)));
        if (ec.getMessage().hasError()) return output;

        // Fraction of the item cancelled, kept to six decimals; for example, 1 of 3 gives
        // 0.333333. A full cancel uses exactly 1.0.
        BigDecimal cancelPercentage = quantity.compareTo(cancelQty) == 0 ? new BigDecimal("1.0")
                : cancelQty.divide(quantity, 6, RoundingMode.HALF_EVEN);
        // Children are sorted by seq id so their updates happen in a stable order.
        List<EntityValue> childOrderItems = new ArrayList<>(OrderFulfillmentJava.rows(orderItem.get("Child#mantle.order.OrderItem")));
        childOrderItems.sort(Comparator.comparing(oi -> (String) oi.get("orderItemSeqId")));
        for (EntityValue coi : childOrderItems) {
            BigDecimal coiQuantity = (BigDecimal) coi.get("quantity");
            BigDecimal coiUnitAmount = (BigDecimal) coi.get("unitAmount");
            // Children with a zero quantity or a zero unit amount need no change.
            if ((coiQuantity != null && coiQuantity.signum() == 0) || (coiUnitAmount != null && coiUnitAmount.signum() == 0))
                continue;
            // A child whose quantity equals the parent's original quantity is cancelled by
            // quantity, like the parent. Any other child keeps its quantity and has its unit
            // amount reduced by the cancelled fraction.
            if (coiQuantity != null && coiQuantity.compareTo(quantity) == 0) {
                OrderFulfillmentJava.call(ec, "update#mantle.order.OrderItem", OrderFulfillmentJava.fields("orderId", orderId,
                        "orderItemSeqId", coi.get("orderItemSeqId"),
                        "quantityCancelled", cancelQty.add(decimal(coi.get("quantityCancelled"))),
                        "quantity", quantity.subtract(cancelQty)));
            } else {
                // For example, fraction 0.333333 of 9.00 is 2.999997, which rounds half-up to 3.00
                // off and leaves 6.00.
                BigDecimal childCancelledAmount = cancelPercentage.multiply(coiUnitAmount).setScale(2, RoundingMode.HALF_UP);
                BigDecimal newAmount = coiUnitAmount.subtract(childCancelledAmount);
                OrderFulfillmentJava.call(ec, "update#mantle.order.OrderItem", OrderFulfillmentJava.fields("orderId", orderId,
                        "orderItemSeqId", coi.get("orderItemSeqId"), "unitAmount", newAmount));
            }
            if (ec.getMessage().hasError()) return output;
        }

        // Same preload-or-query choice as for issuances, but filtered only by item seq id.
        List<EntityValue> sisList = OrderFulfillmentJava.truth(c.get("fullShipmentItemSourceList"))
                ? OrderFulfillmentJava.filter(OrderFulfillmentJava.rows(c.get("fullShipmentItemSourceList")),
                "orderItemSeqId", orderItemSeqId)
                : ec.getEntity().find("mantle.shipment.ShipmentItemSource").condition("orderId", orderId)
                .condition("orderItemSeqId", orderItemSeqId).list();
        Map<Object, BigDecimal> cancelledBySid = new LinkedHashMap<>();
        // The remaining amount is consumed across sources in list order; for example, cancelling 3
        // across sources with 2 and 5 not handled reduces them by 2 and then by 1.
        BigDecimal reduceQuantity = cancelQty;
        for (EntityValue sis : sisList) {
            BigDecimal quantityNotHandled = (BigDecimal) sis.get("quantityNotHandled");
            BigDecimal reduceNow = reduceQuantity.compareTo(quantityNotHandled) > 0 ? quantityNotHandled : reduceQuantity;
            // Skips sources with nothing unhandled, and every source after the total is used up.
            if (reduceNow.signum() == 0) continue;
            Object shipmentId = sis.get("shipmentId");
            // Totals the reduction per shipment so that each shipment item is adjusted only once
            // below.
            cancelledBySid.merge(shipmentId, reduceNow, BigDecimal::add);
            OrderFulfillmentJava.call(ec, "update#mantle.shipment.ShipmentItemSource", OrderFulfillmentJava.fields("shipmentItemSourceId",
                    sis.get("shipmentItemSourceId"), "quantityNotHandled", quantityNotHandled.subtract(reduceNow),
                    "quantity", ((BigDecimal) sis.get("quantity")).subtract(reduceNow)));
            if (ec.getMessage().hasError()) return output;
            reduceQuantity = reduceQuantity.subtract(reduceNow);
        }

        for (Map.Entry<Object, BigDecimal> entry : cancelledBySid.entrySet()) {
            Object shipmentId = entry.getKey();
            BigDecimal cancelledQuantity = entry.getValue();
            // Shipments with no line for this product are skipped.
            EntityValue shipmentItem = ec.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId", shipmentId)
                    .condition("productId", orderItem.get("productId")).one();
            if (shipmentItem == null) continue;
            BigDecimal origQuantity = (BigDecimal) shipmentItem.get("quantity");
            // The shipment item quantity is floored at zero rather than going negative.
            BigDecimal newQuantity = origQuantity.compareTo(cancelledQuantity) > 0 ? origQuantity.subtract(cancelledQuantity) : new BigDecimal("0.0");
            OrderFulfillmentJava.call(ec, "update#mantle.shipment.ShipmentItem", OrderFulfillmentJava.fields("shipmentId", shipmentId,
                    "shipmentItemSeqId", shipmentItem.get("shipmentItemSeqId"), "productId", orderItem.get("productId"), "quantity", newQuantity));
            if (ec.getMessage().hasError()) return output;
            // When this line reaches zero and no line in the shipment still has a positive
            // quantity, the whole shipment is cancelled.
            if (newQuantity.signum() == 0) {
                long shipmentHasItems = ec.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId", shipmentId)
                        .condition("quantity", EntityCondition.GREATER_THAN, new BigDecimal("0.0")).count();
                if (shipmentHasItems == 0L) {
                    OrderFulfillmentJava.call(ec, "mantle.shipment.ShipmentServices.cancel#Shipment", OrderFulfillmentJava.fields("shipmentId", shipmentId));
                    if (ec.getMessage().hasError()) return output;
                }
            }
        }

        // Reservations and part status are touched only when the whole unissued quantity was
        // cancelled; a partial cancel leaves them alone.
        if (cancelQty.compareTo(notIssuedQuantity) == 0) {
            OrderFulfillmentJava.call(ec, "mantle.product.AssetServices.remove#OrderItemReservations", OrderFulfillmentJava.fields("orderId", orderId,
                    "orderItemSeqId", orderItem.get("orderItemSeqId")));
            if (ec.getMessage().hasError()) return output;
            // Part checks run only when the caller sets checkCancelPart.
            if (OrderFulfillmentJava.truth(c.get("checkCancelPart"))) {
                long hasActiveItems = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", orderId)
                        .condition("orderPartSeqId", orderItem.get("orderPartSeqId"))
                        .condition("itemTypeEnumId", EntityCondition.IN, productItemTypes)
                        .condition("quantity", EntityCondition.GREATER_THAN, new BigDecimal("0.0")).count();
                // If no product-type item in the part has a positive quantity, the part is
                // cancelled and the order is checked for cancel completion. Otherwise the part is
                // checked for completion, and the order is re-checked only if the part's status
                // changed.
                if (hasActiveItems == 0L) {
                    output.putAll(OrderFulfillmentJava.call(ec, "update#mantle.order.OrderPart", OrderFulfillmentJava.fields("orderId", orderId,
                            "orderPartSeqId", orderItem.get("orderPartSeqId"), "statusId", "OrderCancelled")));
                    if (ec.getMessage().hasError()) return output;
                    OrderFulfillmentJava.call(ec, "mantle.order.OrderServices.checkCancelComplete#Order", OrderFulfillmentJava.fields("orderId", orderId));
                } else {
                    Map<String, Object> orderPartOut = OrderFulfillmentJava.call(ec, "mantle.order.OrderServices.checkComplete#OrderPart", OrderFulfillmentJava.fields("orderId", orderId,
                            "orderPartSeqId", orderItem.get("orderPartSeqId")));
                    if (ec.getMessage().hasError()) return output;
                    boolean statusChanged = OrderFulfillmentJava.truth(orderPartOut.get("statusChanged"));
                    if (statusChanged)
                        OrderFulfillmentJava.call(ec, "mantle.order.OrderServices.checkCancelComplete#Order", OrderFulfillmentJava.fields("orderId", orderId));
                }
            }
        }
        return output;
    }

    private void message(String message) {
        // Adds a warning after expanding the ${...} placeholders in the message.
        ec.getMessage().addMessage(ec.getResource().expand(message, ""), "warning");
    }

    private static BigDecimal decimal(Object value) {
        // Null, and any value that truth() rejects, count as zero.
        return OrderFulfillmentJava.truth(value) ? (BigDecimal) value : BigDecimal.ZERO;
    }
}
