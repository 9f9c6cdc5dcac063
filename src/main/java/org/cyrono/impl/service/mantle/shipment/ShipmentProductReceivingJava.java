/*
 * Receives accepted and rejected quantities of one product on a shipment into a facility, creating
 * assets through the receive#Asset service. The quantities are spread over the product's shipment
 * item sources in list order, and each source takes up to its still-open quantity. Each source is
 * written back, and its order item is then checked so that its order part, and then the order
 * header, can be marked completed. Any quantity beyond the sources is received once more without a
 * source. The asset ids created are returned as assetIdList.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class ShipmentProductReceivingJava {

    private ShipmentProductReceivingJava() {}

    public static Map<String, Object> receiveShipmentProduct(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Missing quantities count as zero. Negative ones stop the receive with an error before
        // anything is written.
        BigDecimal accepted = decimal(c.get("quantityAccepted"));
        BigDecimal rejected = c.get("quantityRejected") == null ? BigDecimal.ZERO : decimal(c.get("quantityRejected"));
        if (accepted.signum() < 0 || rejected.signum() < 0) {
            ec.getMessage().addError("Quantity Accepted and Quantity Rejected may not be negative");
            return Map.of();
        }

        String shipmentId = Objects.toString(c.get("shipmentId"), null);
        String productId = Objects.toString(c.get("productId"), null);
        String facilityId = Objects.toString(c.get("facilityId"), null);
        // Without a facilityId, the destination of the route segment with the highest sequence id
        // is used, since the list is sorted in descending order and its first entry is taken.
        if (facilityId == null) {
            EntityValue route = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment")
                    .condition("shipmentId", shipmentId).orderBy("-shipmentRouteSegmentSeqId").list().stream().findFirst().orElse(null);
            if (route != null) facilityId = Objects.toString(route.get("destinationFacilityId"), null);
        }
        if (facilityId == null) {
            ec.getMessage().addError("Cannot receive Product " + productId + " on Shipment " + shipmentId + ", no facilityId specified.");
            return Map.of();
        }

        List<String> assetIds = new ArrayList<>();
        BigDecimal acceptedRemaining = accepted;
        BigDecimal rejectedRemaining = rejected;
        // Sources are matched by shipment and product only, whatever their status, and are used in
        // list order.
        EntityList sources = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("shipmentId", shipmentId).condition("productId", productId).list();
        if (sources != null) {
            for (EntityValue source : sources) {
                // A source's open quantity is its quantity minus every accepted and rejected
                // quantity already recorded on its asset receipts, floored at zero.
                BigDecimal notHandled = decimal(source.get("quantity"));
                EntityList receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt")
                        .condition("shipmentItemSourceId", source.get("shipmentItemSourceId")).list();
                if (receipts != null) {
                    for (EntityValue receipt : receipts) {
                        notHandled = notHandled.subtract(decimal(receipt.get("quantityAccepted")))
                                .subtract(decimal(receipt.get("quantityRejected")));
                    }
                }
                if (notHandled.signum() < 0) notHandled = BigDecimal.ZERO;
                // Accepted quantity is placed before rejected. Take a source of quantity 10 whose
                // receipts show 4 accepted and 1 rejected, which leaves 5 open. Receiving 3
                // accepted and 4 rejected then takes 3 accepted and 2 rejected here, which closes
                // the source and carries 2 rejected on to the next source.
                BigDecimal takeAccepted = acceptedRemaining.min(notHandled);
                acceptedRemaining = acceptedRemaining.subtract(takeAccepted);
                notHandled = notHandled.subtract(takeAccepted);
                BigDecimal takeRejected = rejectedRemaining.min(notHandled);
                rejectedRemaining = rejectedRemaining.subtract(takeRejected);
                notHandled = notHandled.subtract(takeRejected);

                Map<String, Object> in = new LinkedHashMap<>();
                // The whole input context is copied first, so the per-source values set below
                // override any caller values of the same name.
                in.putAll(c);
                in.put("productId", productId);
                in.put("facilityId", facilityId);
                in.put("shipmentItemSourceId", source.get("shipmentItemSourceId"));
                in.put("orderId", source.get("orderId"));
                in.put("orderItemSeqId", source.get("orderItemSeqId"));
                in.put("returnId", source.get("returnId"));
                in.put("returnItemSeqId", source.get("returnItemSeqId"));
                in.put("quantity", takeAccepted);
                in.put("quantityRejected", takeRejected);
                Map<String, Object> out = ec.getService().sync().name("mantle.product.AssetServices.receive#Asset").parameters(in).call();
                if (out != null && out.get("assetId") != null) assetIds.add(Objects.toString(out.get("assetId")));

                // Both the accepted and rejected takes are subtracted from notHandled, so the
                // received status depends on both quantities.
                if (notHandled.signum() <= 0) {
                    source.set("statusId", "SisReceived");
                }
                // Overwritten only when the stored value was positive, and then with the open
                // quantity after the accepted and rejected takes.
                if (decimal(source.get("quantityNotHandled")).signum() > 0) source.set("quantityNotHandled", notHandled);
                source.update();

                // When the source belongs to an order item, that item's order part is completed
                // once no source for the item has a status other than SisReceived. The order
                // header is completed once every part of the order is.
                if (source.get("orderId") != null && source.get("orderItemSeqId") != null) {
                    EntityValue oi = ec.getEntity().find("mantle.order.OrderItem")
                            .condition("orderId", source.get("orderId"))
                            .condition("orderItemSeqId", source.get("orderItemSeqId")).one();
                    if (oi != null) {
                        EntityValue part = ec.getEntity().find("mantle.order.OrderPart")
                                .condition("orderId", oi.get("orderId"))
                                .condition("orderPartSeqId", oi.get("orderPartSeqId")).one();
                        if (part != null) {
                            EntityList remain = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                                    .condition("orderId", oi.get("orderId")).condition("orderItemSeqId", oi.get("orderItemSeqId"))
                                    .condition("statusId", EntityCondition.NOT_EQUAL, "SisReceived").list();
                            if (remain == null || remain.isEmpty()) {
                                part.set("statusId", "OrderCompleted");
                                part.update();
                                EntityList parts = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", oi.get("orderId")).list();
                                // An order with no parts listed never has its header completed.
                                boolean all = parts != null && !parts.isEmpty();
                                if (all) for (EntityValue p : parts) if (!"OrderCompleted".equals(p.get("statusId"))) { all = false; break; }
                                if (all) {
                                    EntityValue h = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", oi.get("orderId")).one();
                                    if (h != null) { h.set("statusId", "OrderCompleted"); h.update(); }
                                }
                            }
                        }
                    }
                }
                // The check runs after a source is handled, and the walk stops once both
                // quantities are used up.
                if (acceptedRemaining.signum() <= 0 && rejectedRemaining.signum() <= 0) break;
            }
        }
        // Quantity left after all sources is received in one call without a shipmentItemSourceId,
        // taking productId and other values from the copied context.
        if (acceptedRemaining.signum() > 0 || rejectedRemaining.signum() > 0) {
            Map<String, Object> in = new LinkedHashMap<>();
            in.putAll(c);
            in.put("facilityId", facilityId);
            in.put("quantity", acceptedRemaining);
            in.put("quantityRejected", rejectedRemaining);
            Map<String, Object> out = ec.getService().sync().name("mantle.product.AssetServices.receive#Asset").parameters(in).call();
            if (out != null && out.get("assetId") != null) assetIds.add(Objects.toString(out.get("assetId")));
        }
        // Holds the asset id from each receive call that returned one, in call order.
        return Map.of("assetIdList", assetIds);
    }

    private static BigDecimal decimal(Object v) { return v == null ? BigDecimal.ZERO : (v instanceof BigDecimal b ? b : new BigDecimal(v.toString())); }
}
