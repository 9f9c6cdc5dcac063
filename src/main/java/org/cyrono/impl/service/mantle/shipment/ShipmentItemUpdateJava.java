/*
 * Sets the quantity of one product on a shipment and spreads the change across that product's
 * shipment item sources. The new quantity is first checked against zero, the issued summary
 * quantity and the received (accepted plus rejected) quantity, and then the ShipmentItem is
 * updated from the context. The change then goes either to the one named source, or, by comparing
 * against the sum of all sources, to several sources. Increases go to ordered sources up to each
 * order item's unshipped quantity, then to a source without an order or a new pending source.
 * Decreases come out of unhandled quantity, with order-less sources first. Every return gives
 * shipmentItemSourceId from the context.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * One instance serves one call; instances are built only through updateShipmentItem.
 */
public final class ShipmentItemUpdateJava {

    private final ExecutionContext ec;
    private final Map<String, Object> context;

    private ShipmentItemUpdateJava(final ExecutionContext ec) {
        this.ec = ec;
        this.context = ec.getContext();
    }

    /**
     * Service entry point; its output map only ever holds shipmentItemSourceId, and errors go to
     * ec.getMessage().
     */
    public static Map<String, Object> updateShipmentItem(final ExecutionContext ec) {
        return new ShipmentItemUpdateJava(ec).run();
    }

    private Map<String, Object> run() {
        Object shipmentId = context.get("shipmentId");
        Object productId = context.get("productId");
        BigDecimal quantity = (BigDecimal) context.get("quantity");
        // Zero is allowed; only negative quantities are rejected.
        if (quantity.signum() < 0)
            return error("Quantity cannot be less than zero for shipment ${shipmentId} product ${productId} (${quantity})");

        EntityList issuanceSummaryList = ec.getEntity().find("mantle.product.issuance.AssetIssuanceSummary")
                .condition("shipmentId", shipmentId).condition("productId", productId).selectField("quantity").list();
        context.put("issuanceSummaryList", issuanceSummaryList);
        // Only the first summary row is checked. With 4 already issued, a new quantity of 3 is
        // rejected.
        if (!issuanceSummaryList.isEmpty() && decimal(issuanceSummaryList.get(0).get("quantity")).compareTo(quantity) > 0)
            return error("Quantity cannot be reduced below packed/issued quantity ${issuanceSummaryList[0].quantity}");

        EntityList receiptList = ec.getEntity().find("mantle.product.receipt.AssetReceiptSummary")
                .condition("shipmentId", shipmentId).condition("productId", productId)
                .selectField("quantityAccepted").selectField("quantityRejected").list();
        if (!receiptList.isEmpty()) {
            // Accepted and rejected quantities both count as received, with null read as 0.0.
            // Accepted 2 and rejected 1 give 3, so a new quantity of 2 is rejected.
            BigDecimal receiptTotal = decimal(receiptList.get(0).get("quantityAccepted"))
                    .add(decimal(receiptList.get(0).get("quantityRejected")));
            context.put("receiptTotal", receiptTotal);
            if (receiptTotal.compareTo(quantity) > 0)
                return error("Quantity cannot be reduced below received quantity ${receiptTotal}");
        }

        EntityValue shipment = find("mantle.shipment.Shipment", "shipmentId", shipmentId);
        Map<String, Object> outgoingOutput = call("org.cyrono.impl.BasicServices.find#EnumerationByParent",
                fields("parentEnumId", "ShpTpOutgoing"));
        if (ec.getMessage().hasError()) return output();
        Collection<?> outgoingTypes = (Collection<?>) outgoingOutput.get("enumIdSet");
        // The shipment counts as outgoing when its type is among the child enumerations of
        // ShpTpOutgoing; a null set means not outgoing.
        boolean outgoing = outgoingTypes != null && outgoingTypes.contains(shipment.get("shipmentTypeEnumId"));

        EntityValue shipmentItem = find("mantle.shipment.ShipmentItem", "shipmentId", shipmentId, "productId", productId);
        // The difference is taken from the item's stored quantity before the setFields call below
        // replaces it, so these two lines cannot be swapped.
        BigDecimal change = quantity.subtract(decimal(shipmentItem.get("quantity")));
        shipmentItem.setFields(context, false, null, null).update();

        if (truth(context.get("shipmentItemSourceId"))) {
            EntityValue source = find("mantle.shipment.ShipmentItemSource", "shipmentItemSourceId", context.get("shipmentItemSourceId"));
            // The quantity is removed from the copied fields so the source keeps its own quantity;
            // the item's change is added instead. For example, item 10 to 12 moves a source from 4
            // to 6.
            Map<String, Object> sourceFields = new LinkedHashMap<>(context);
            sourceFields.remove("quantity");
            source.setFields(sourceFields, false, null, null);
            increase(source, change);
        } else {
            EntityList sources = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                    .condition("shipmentId", shipmentId).condition("productId", productId).list();
            List<EntityValue> nullOrderSources = new ArrayList<>();
            List<EntityValue> orderedSources = new ArrayList<>();
            BigDecimal sourceTotal = new BigDecimal("0.0");
            for (EntityValue source : sources) {
                // A source goes into nullOrderSources only when orderId is null and into
                // orderedSources only when truth holds for orderId, while every source counts
                // toward the total.
                if (source.get("orderId") == null) nullOrderSources.add(source);
                if (truth(source.get("orderId"))) orderedSources.add(source);
                sourceTotal = sourceTotal.add(decimal(source.get("quantity")));
            }

            // The change is measured against the sum of the sources, not the item's old quantity.
            // Sources of 3 and 4 with a new quantity of 10 give a change of 3.
            change = quantity.subtract(sourceTotal);
            if (change.signum() > 0) {
                BigDecimal remaining = change;
                for (EntityValue source : orderedSources) {
                    // Each source gets at most its order item's quantity minus the quantity on all
                    // item sources for that order item. With order item 8, 6 already on sources
                    // and 3 remaining, it gets 2 and 1 is left.
                    EntityList itemSources = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                            .condition("orderId", source.get("orderId"))
                            .condition("orderItemSeqId", source.get("orderItemSeqId"))
                            .selectField("quantity").list();
                    BigDecimal shipped = new BigDecimal("0.0");
                    for (EntityValue itemSource : itemSources) shipped = shipped.add((BigDecimal) itemSource.get("quantity"));
                    EntityValue orderItem = find("mantle.order.OrderItem", "orderId", source.get("orderId"),
                            "orderItemSeqId", source.get("orderItemSeqId"));
                    BigDecimal available = ((BigDecimal) orderItem.get("quantity")).subtract(shipped);
                    BigDecimal current = remaining.compareTo(available) > 0 ? available : remaining;
                    if (current.signum() == 0) continue;
                    increase(source, current);
                    remaining = remaining.subtract(current);
                    if (remaining.signum() == 0) break;
                }
                // On outgoing shipments with ordered sources, a quantity beyond what the order
                // items allow is an error, returned after the earlier sources were already
                // increased.
                if (!orderedSources.isEmpty() && remaining.signum() != 0 && outgoing) {
                    context.put("increaseRemaining", remaining);
                    return error("For outgoing shipments cannot increase quantity above what is on related order items (${increaseRemaining} too many)");
                }
                // A leftover goes to the first order-less source; otherwise a new pending source
                // is created from the context fields with the leftover as its quantity and
                // unhandled quantity.
                if (remaining.signum() != 0 && !nullOrderSources.isEmpty()) {
                    increase(nullOrderSources.get(0), remaining);
                } else if (remaining.signum() != 0) {
                    Map<String, Object> input = new LinkedHashMap<>(context);
                    input.putAll(fields("quantity", remaining, "quantityNotHandled", remaining, "statusId", "SisPending"));
                    call("create#mantle.shipment.ShipmentItemSource", input);
                    if (ec.getMessage().hasError()) return output();
                }
            }

            if (change.signum() < 0) {
                // Order-less sources are reduced first, and ordered sources take only what those
                // could not absorb.
                BigDecimal reduction = reduce(nullOrderSources, change.negate(), outgoing);
                reduce(orderedSources, reduction, outgoing);
            }
        }

        // For assembly shipments of a PtPickAssembly product, the work effort's estimated produced
        // quantity follows the new item quantity.
        if (truth(shipment.get("assemblyWorkEffortId"))) {
            EntityValue product = ec.getEntity().find("mantle.product.Product").condition("productId", productId).useCache(true).one();
            if ("PtPickAssembly".equals(product.get("productTypeEnumId"))) {
                call("mantle.work.ManufacturingServices.set#ProducedProductQuantity", fields(
                        "workEffortId", shipment.get("assemblyWorkEffortId"), "productId", productId,
                        "estimatedQuantity", quantity));
            }
        }

        return output();
    }

    /**
     * Adds the same change to quantity and quantityNotHandled, with null read as 0.0, and saves
     * the source.
     */
    private void increase(final EntityValue source, final BigDecimal change) {
        source.set("quantity", decimal(source.get("quantity")).add(change));
        source.set("quantityNotHandled", decimal(source.get("quantityNotHandled")).add(change));
        source.update();
    }

    /**
     * Only unhandled quantity is removed. Requesting 5 from a source with quantity 6 and 3 not
     * handled leaves 3 and 0. That source then becomes SisPacked for outgoing shipments or
     * SisReceived otherwise, and 2 is returned as unmet.
     */
    private BigDecimal reduce(final List<EntityValue> sources, final BigDecimal requested, final boolean outgoing) {
        BigDecimal remaining = requested;
        for (EntityValue source : sources) {
            BigDecimal notHandled = decimal(source.get("quantityNotHandled"));
            BigDecimal current = remaining.compareTo(notHandled) > 0 ? notHandled : remaining;
            if (current.signum() == 0) continue;
            BigDecimal newQuantity = decimal(source.get("quantity")).subtract(current);
            BigDecimal newNotHandled = notHandled.subtract(current);
            source.set("quantity", newQuantity);
            source.set("quantityNotHandled", newNotHandled);
            if (newQuantity.signum() > 0 && newNotHandled.signum() == 0) {
                source.set("statusId", outgoing ? "SisPacked" : "SisReceived");
            }
            source.update();
            remaining = remaining.subtract(current);
            if (remaining.signum() == 0) break;
        }
        return remaining;
    }

    private Map<String, Object> error(final String message) {
        ec.getMessage().addError(ec.getResource().expand(message, ""));
        return output();
    }

    private Map<String, Object> output() {
        return fields("shipmentItemSourceId", context.get("shipmentItemSourceId"));
    }

    /**
     * Takes alternating field names and values as equality conditions and returns the single match
     * from one().
     */
    private EntityValue find(final String entityName, final Object... fields) {
        EntityFind find = ec.getEntity().find(entityName);
        for (int i = 0; i < fields.length; i += 2) find.condition((String) fields[i], fields[i + 1]);
        return find.one();
    }

    private Map<String, Object> call(final String serviceName, final Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(serviceName).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    private static boolean truth(final Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Any value that truth rejects, null among them, reads as 0.0.
     */
    private static BigDecimal decimal(final Object value) {
        return truth(value) ? (BigDecimal) value : new BigDecimal("0.0");
    }

    private static Map<String, Object> fields(final Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
