/*
 * Packs one shipment item source by issuing the requested quantity out of inventory and then
 * marking it handled. It loads the source and its shipment and rejects shipments that are already
 * packed or closed. Input or scheduled shipments move to picked, and the quantity is then issued
 * in this order: matching reservations, the named asset's on-hand stock, and finally the any-asset
 * issue service. Inputs are read from the execution context map and found entities are written
 * back into it, because the ${...} names in the error templates refer to those keys. After each
 * service call a hasError check returns an empty map, so the first failure stops every later step.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * One instance serves one call and holds the execution context; instances are only built through
 * packShipmentItemSource.
 */
public final class ShipmentItemSourcePackingJava {

    private final ExecutionContext ec;
    /**
     * Inputs such as quantity and assetId are read from this map, and loaded entities are put back
     * into it for the message templates.
     */
    private final Map<String, Object> context;

    private ShipmentItemSourcePackingJava(final ExecutionContext ec) {
        this.ec = ec;
        this.context = ec.getContext();
    }

    /**
     * Service entry point; the result is always an empty map, and failures are reported only
     * through ec.getMessage().
     */
    public static Map<String, Object> packShipmentItemSource(final ExecutionContext ec) {
        return new ShipmentItemSourcePackingJava(ec).run();
    }

    private Map<String, Object> run() {
        Object shipmentItemSourceId = context.get("shipmentItemSourceId");
        EntityValue shipmentItemSource = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("shipmentItemSourceId", shipmentItemSourceId).one();
        context.put("shipmentItemSource", shipmentItemSource);
        // A missing source adds an error and returns at once, before any status change or
        // issuance.
        if (shipmentItemSource == null)
            return error("Could not find ShipmentItemSource with ID ${shipmentItemSourceId}");

        Object shipmentId = shipmentItemSource.get("shipmentId");
        context.put("shipmentId", shipmentId);

        EntityValue shipment = shipmentItemSource.findRelatedOne("shipment", null, null);
        context.put("shipment", shipment);
        // Packed, shipped, delivered, rejected and cancelled shipments cannot be packed again.
        if (Set.of("ShipPacked", "ShipShipped", "ShipDelivered", "ShipRejected", "ShipCancelled")
                .contains(String.valueOf(shipment.get("statusId")))) {
            return error("Cannot pack Shipment ${shipmentId} in status ${shipment.status?.description ?: shipment.statusId}");
        }

        // Only input and scheduled shipments are advanced to ShipPicked; a shipment already picked
        // keeps its status.
        if (Set.of("ShipInput", "ShipScheduled").contains(String.valueOf(shipment.get("statusId")))) {
            call("update#mantle.shipment.Shipment", fields("shipmentId", shipmentId, "statusId", "ShipPicked"));
            if (ec.getMessage().hasError()) return Map.of();
        }

        // The quantity is compared and subtracted below without a null check, so the caller must
        // pass a non-null BigDecimal.
        BigDecimal quantity = (BigDecimal) context.get("quantity");
        EntityValue assetReservation = (EntityValue) context.get("assetReservation");
        EntityValue asset = (EntityValue) context.get("asset");

        // An explicit reservation must belong to the same order item and must not be asked for
        // more than it has left to issue; for example, quantity 5 against quantityNotIssued 3 is
        // rejected.
        if (truth(context.get("assetReservationId"))) {
            assetReservation = ec.getEntity().find("mantle.product.issuance.AssetReservation")
                    .condition("assetReservationId", context.get("assetReservationId")).one();
            context.put("assetReservation", assetReservation);
            if (assetReservation == null)
                return error("Reservation [${assetReservationId}] not found, not packing");
            if (!Objects.equals(shipmentItemSource.get("orderId"), assetReservation.get("orderId"))
                    || !Objects.equals(shipmentItemSource.get("orderItemSeqId"), assetReservation.get("orderItemSeqId")))
                return error("Reservation order item [${assetReservation.orderId}:${assetReservation.orderItemSeqId}] does not match shipment item source order item [${shipmentItemSource.orderId}:${shipmentItemSource.orderItemSeqId}], not packing");
            if (quantity.compareTo(decimal(assetReservation.get("quantityNotIssued"))) > 0)
                return error("Quantity specified (${quantity}) is greater than quantity not issued (${assetReservation.quantityNotIssued}) on reservation [${assetReservationId}], not packing");
            // Clearing assetId skips the asset branch, the assetId filter on the reservation
            // query, and the assetId passed to issue#Asset, so only the given reservation is drawn
            // on.
            context.put("assetId", null);
        }

        if (truth(context.get("assetId"))) {
            // The asset row is read for update so its on-hand total is held while it is checked
            // and issued.
            asset = ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", context.get("assetId")).forUpdate(true).one();
            context.put("asset", asset);
            if (asset == null) return error("Asset ${assetId} not found, not packing");
            if (!Objects.equals(shipmentItemSource.get("productId"), asset.get("productId")))
                return error("Asset product ${asset.productId} is not the same as shipment item product ${shipmentItemSource.productId}, not packing");
            // The requested quantity may not exceed the asset's quantityOnHandTotal.
            if (quantity.compareTo(decimal(asset.get("quantityOnHandTotal"))) > 0)
                return error("Quantity specified (${quantity}) is greater than asset [${assetId}] quantity on hand (${asset.quantityOnHandTotal}), not packing");
            // This runs before the reservation lookup below, so that lookup sees whatever
            // reservations the displace service leaves for this asset and order item.
            call("mantle.product.AssetServices.displace#AssetReservations", fields(
                    "assetId", context.get("assetId"), "orderId", shipmentItemSource.get("orderId"),
                    "orderItemSeqId", shipmentItemSource.get("orderItemSeqId"), "quantity", quantity));
            if (ec.getMessage().hasError()) return Map.of();
        }

        // remaining counts down from the requested quantity as each issuance is made.
        BigDecimal remaining = quantity;
        List<EntityValue> reservations = (List<EntityValue>) context.get("assetReservationList");
        // Reservations come from one of three places, in order: the single validated reservation,
        // a non-empty assetReservationList from the caller, or a query for this order item and
        // product.
        if (assetReservation != null) {
            reservations = List.of(assetReservation);
        } else if (reservations == null || reservations.isEmpty()) {
            // Only reservations with quantity still not issued are selected.
            EntityFind find = ec.getEntity().find("mantle.product.issuance.AssetReservation")
                    .condition("orderId", shipmentItemSource.get("orderId"))
                    .condition("orderItemSeqId", shipmentItemSource.get("orderItemSeqId"))
                    .condition("productId", shipmentItemSource.get("productId"))
                    .condition("quantityNotIssued", EntityCondition.NOT_EQUAL, new BigDecimal("0.0"));
            if (truth(context.get("assetId"))) find.condition("assetId", context.get("assetId"));
            // Ordering by assetId gives a stable order for the locks taken below and for the
            // issuances.
            reservations = find.orderBy("assetId").list();
        }

        // lock each reserved asset once, before any issuance
        Map<Object, EntityValue> locked = new HashMap<>();
        // The map is keyed by assetId, so an asset shared by several reservations is read for
        // update only once; a missing asset is stored as null and is not looked up again.
        for (EntityValue reservation : reservations) {
            if (!locked.containsKey(reservation.get("assetId"))) {
                locked.put(reservation.get("assetId"),
                        ec.getEntity().find("mantle.product.asset.Asset")
                                .condition("assetId", reservation.get("assetId")).forUpdate(true).one());
            }
        }

        for (EntityValue reservation : reservations) {
            context.put("assetReservation", reservation);
            EntityValue curAsset = locked.get(reservation.get("assetId"));
            context.put("curAsset", curAsset);
            // The facility of the asset is read from cache; its assetAllowIssueOverQoh flag
            // decides whether the on-hand check below applies.
            EntityValue facility = ec.getEntity().find("mantle.facility.Facility")
                    .condition("facilityId", curAsset == null ? null : curAsset.get("facilityId")).useCache(true).one();
            // Unless the facility allows it, a reservation whose quantity exceeds the asset's
            // on-hand total is skipped with a warning. For example, reservation 10 against on hand
            // 4 is skipped, and its amount stays in remaining for the later steps.
            if (!"Y".equals(facility == null ? null : facility.get("assetAllowIssueOverQoh"))
                    && decimal(reservation.get("quantity")).compareTo(decimal(curAsset.get("quantityOnHandTotal"))) > 0) {
                ec.getMessage().addMessage(ec.getResource().expand(
                        "For reservation ${assetReservation.assetReservationId} tried to issue quantity ${assetReservation.quantity} which is greater than quantity on hand ${curAsset.quantityOnHandTotal} for asset ${curAsset.assetId}, skipping",
                        ""), "warning");
                continue;
            }

            BigDecimal notIssued = decimal(reservation.get("quantityNotIssued"));
            // A negative quantityNotIssued aborts the whole pack rather than being skipped.
            if (notIssued.signum() < 0)
                return error("In pack ShipmentItemSource found AssetReservation ${assetReservation.assetReservationId} with invalid (negative) quantityNotIssued ${assetReservation.quantityNotIssued}");
            // Each reservation issues min(notIssued, remaining). With remaining 5 and reservations
            // not issued 3 then 4, the first issues 3, the second issues 2, and later reservations
            // issue 0 and are skipped.
            BigDecimal issue = notIssued.compareTo(remaining) > 0 ? remaining : notIssued;
            if (issue.signum() <= 0) continue;
            // Subtracting notIssued and clamping at zero gives the same result as remaining minus
            // issue.
            remaining = remaining.compareTo(notIssued) > 0 ? remaining.subtract(notIssued) : new BigDecimal("0.0");

            call("mantle.product.AssetServices.issue#AssetReservation", fields(
                    "assetReservation", reservation, "shipmentId", shipmentId,
                    "shipmentItemSourceId", shipmentItemSourceId, "issuedDate", context.get("packDate"), "quantity", issue));
            if (ec.getMessage().hasError()) return Map.of();

            // An asset with a box type gets a new shipment package for each reservation issued
            // from it, and the create output is merged into the context.
            if (truth(curAsset.get("shipmentBoxTypeId"))) {
                context.putAll(call("create#mantle.shipment.ShipmentPackage", fields(
                        "shipmentId", shipmentId, "shipmentBoxTypeId", curAsset.get("shipmentBoxTypeId"))));
                if (ec.getMessage().hasError()) return Map.of();
            }
        }

        // Stock left over goes to the named asset, capped at its on-hand total as read when it was
        // loaded. For example, remaining 2 with on hand 1 issues 1 and leaves 1.
        if (truth(remaining) && truth(asset)) {
            BigDecimal qoh = decimal(asset.get("quantityOnHandTotal"));
            BigDecimal issue = qoh.compareTo(remaining) > 0 ? remaining : qoh;
            remaining = remaining.compareTo(issue) > 0 ? remaining.subtract(issue) : new BigDecimal("0.0");
            call("mantle.product.AssetServices.issue#Asset", fields(
                    "shipmentId", shipmentId, "shipmentItemSourceId", shipmentItemSourceId, "quantity", issue,
                    "issuedDate", context.get("packDate"), "assetId", context.get("assetId"),
                    "orderId", shipmentItemSource.get("orderId"), "orderItemSeqId", shipmentItemSource.get("orderItemSeqId"),
                    "invoiceId", shipmentItemSource.get("invoiceId"), "invoiceItemSeqId", shipmentItemSource.get("invoiceItemSeqId")));
            if (ec.getMessage().hasError()) return Map.of();
        }

        // Anything still left goes to the any-asset service, and its quantityRemaining output
        // becomes the new remaining.
        if (truth(remaining)) {
            Map<String, Object> output = call("mantle.product.AssetServices.issue#AnyAssetForShipmentItemSource",
                    fields("shipmentItemSourceId", shipmentItemSourceId, "quantity", remaining,
                            "issuedDate", context.get("packDate"), "forceIssueOther", context.get("forceIssueOther")));
            if (ec.getMessage().hasError()) return Map.of();
            remaining = (BigDecimal) output.get("quantityRemaining");
        }

        // If any quantity is still unissued, an error is added and the source's quantityNotHandled
        // and status are left unchanged.
        if (truth(remaining)) {
            context.put("quantityRemaining", remaining);
            return error("Unable to issue ${ec.l10n.format(quantityRemaining, '0.00')} out of quantity specified (${ec.l10n.format(quantity, '0.00')}) for Shipment Item Source ${shipmentItemSourceId}, not packing");
        }

        // The item is added to a package only when forced or when a package sequence ID is given.
        if (truth(context.get("forceAddToPackage")) || truth(context.get("shipmentPackageSeqId"))) {
            call("mantle.shipment.ShipmentServices.add#ItemToPackage", fields(
                    "shipmentId", shipmentId, "productId", shipmentItemSource.get("productId"),
                    "shipmentPackageSeqId", context.get("shipmentPackageSeqId"), "quantity", quantity));
            if (ec.getMessage().hasError()) return Map.of();
        }

        // Packing 3 of 5 not handled leaves 2 and the status unchanged; packing all 5 leaves 0 and
        // sets SisPacked.
        BigDecimal notHandled = decimal(shipmentItemSource.get("quantityNotHandled")).subtract(quantity);
        shipmentItemSource.set("quantityNotHandled", notHandled);
        if (notHandled.signum() <= 0) shipmentItemSource.set("statusId", "SisPacked");
        shipmentItemSource.update();
        return Map.of();
    }

    /**
     * Adds the expanded message as an error and returns an empty map, so callers can return its
     * result directly.
     */
    private Map<String, Object> error(final String message) {
        ec.getMessage().addError(ec.getResource().expand(message, ""));
        return Map.of();
    }

    /**
     * A null service result becomes an empty map so callers can call putAll or get without a null
     * check.
     */
    private Map<String, Object> call(final String serviceName, final Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(serviceName).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    /**
     * A plain cast: null stays null, and any non-BigDecimal value throws ClassCastException.
     */
    private static BigDecimal decimal(final Object value) {
        return (BigDecimal) value;
    }

    private static boolean truth(final Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Takes alternating name and value arguments and keeps them in the given order; an odd number
     * of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> fields(final Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
