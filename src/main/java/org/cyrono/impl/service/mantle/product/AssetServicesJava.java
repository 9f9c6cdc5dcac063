/*
 * Asset services that work on the execution context map: picking fallback lots, re-reserving after
 * a facility change, issuing to a work effort, moving product between locations, recording
 * physical inventory changes, releasing order item reservations and changing an issuance's date.
 * Each reads its inputs from the context and calls other services by name. Most steps check the
 * message facade after a call and return an empty map on error. The error helper expands ${}
 * placeholders in the message before adding it as an error.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AssetServicesJava {
    private AssetServicesJava() {
    }

    /**
     * Walks lotSummaryList from its end, collecting lotIds until their ATP covers
     * checkQuantityRemaining. Example: with 10 needed and the last two lots at 4 and 7, 10-4 gives
     * 6 and 6-7 gives -1, so both are taken. Each summary must carry a BigDecimal
     * availableToPromiseTotal.
     */
    public static Map<String, Object> selectFallbackLots(
            org.cyrono.context.ExecutionContext ec) {
        List<?> lotSummaries = (List<?>) ec.getContext().get("lotSummaryList");
        java.math.BigDecimal remainingQuantity =
                (java.math.BigDecimal) ec.getContext().get("checkQuantityRemaining");
        List<Object> lotIds = new ArrayList<Object>();

        for (int index = lotSummaries.size() - 1; index >= 0; index--) {
            Object lotSummary = lotSummaries.get(index);
            Object availableObject =
                    value(lotSummary, "availableToPromiseTotal");
            java.math.BigDecimal available = (java.math.BigDecimal) availableObject;
            remainingQuantity = remainingQuantity.subtract(available);
            lotIds.add(value(lotSummary, "lotId"));
            if (remainingQuantity.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                break;
            }
        }
        return Map.of("lotsToUse", lotIds);
    }

    /**
     * Reads a field from a Map or an EntityValue; anything else, null included, gives null.
     */
    private static Object value(Object source, String fieldName) {
        if (source instanceof Map) {
            return ((Map<?, ?>) source).get(fieldName);
        }
        if (source instanceof org.cyrono.entity.EntityValue) {
            return ((org.cyrono.entity.EntityValue) source).get(fieldName);
        }
        return null;
    }

    /**
     * Rechecks the open reservations on an asset after it moved to another facility: a
     * reservation whose order part ships from a different facility is released and the order item
     * is reserved again.
     */
    public static Map<String, Object> checkAssetReservations(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue asset = ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", c.get("assetId")).one();
        if (asset == null) return error(ec, "Asset ${assetId} not found");
        // Only reservations with quantity still unissued are rechecked.
        EntityList reservations = ec.getEntity().find("mantle.product.issuance.AssetReservation")
                .condition("assetId", asset.get("assetId"))
                .condition("quantityNotIssued", EntityCondition.GREATER_THAN, BigDecimal.ZERO).list();
        for (EntityValue reservation : reservations) {
            // Reservations not tied to an order are skipped.
            if (!truth(reservation.get("orderId"))) continue;
            EntityValue item = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", reservation.get("orderId"))
                    .condition("orderItemSeqId", reservation.get("orderItemSeqId")).one();
            EntityValue part = item == null ? null : ec.getEntity().find("mantle.order.OrderPart")
                    .condition("orderId", item.get("orderId")).condition("orderPartSeqId", item.get("orderPartSeqId")).one();
            Object partFacilityId = part == null ? null : part.get("facilityId");
            // Skipped when the order part has no facility or already uses the asset's facility.
            if (!truth(partFacilityId) || Objects.equals(partFacilityId, asset.get("facilityId"))) continue;
            // Only the reservation id is passed, so no quantityToDeduct is given. The order item
            // is then reserved again through reserve#AssetForOrderItem.
            call(ec, "mantle.product.AssetServices.reduce#AssetReservation",
                    fields("assetReservationId", reservation.get("assetReservationId")));
            if (ec.getMessage().hasError()) return Map.of();
            call(ec, "mantle.product.AssetServices.reserve#AssetForOrderItem",
                    fields("orderId", reservation.get("orderId"), "orderItemSeqId", reservation.get("orderItemSeqId")));
            if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    /**
     * Issues a quantity of one asset to a work effort (e.g. an assembly consuming a component).
     * The asset must be in the work effort's facility; noOriginFacility "ignore" skips that check.
     */
    public static Map<String, Object> issueAssetToWorkEffort(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The assetId can come directly or from an asset object in the context; the resolved id is
        // stored back in the context.
        Object assetId = truth(c.get("assetId")) ? c.get("assetId") : value(c.get("asset"), "assetId");
        c.put("assetId", assetId);
        EntityValue asset = ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", assetId).one();
        if (asset == null) return error(ec, "Asset ${assetId} not found");
        EntityValue workEffort = ec.getEntity().find("mantle.work.effort.WorkEffort").condition("workEffortId", c.get("workEffortId")).one();
        if (workEffort == null) return error(ec, "Work effort ${workEffortId} not found");
        BigDecimal quantity = decimal(c.get("quantity"));
        if (quantity.signum() <= 0) return error(ec, "Quantity to issue to work effort ${workEffortId} must be greater than zero");
        // Any noOriginFacility value other than "ignore" requires the asset to sit in the work
        // effort's facility.
        if (!"ignore".equals(c.get("noOriginFacility"))) {
            if (!truth(workEffort.get("facilityId"))) return error(ec, "Work effort ${workEffortId} has no facility, not issuing asset ${assetId}");
            if (!Objects.equals(workEffort.get("facilityId"), asset.get("facilityId")))
                return error(ec, "Asset ${assetId} is not in the facility of work effort ${workEffortId}");
        }
        // Defaults to now; the same date goes on both the issuance and the quantity change.
        Object issuedDate = truth(c.get("issuedDate")) ? c.get("issuedDate") : ec.getUser().getNowTimestamp();
        Map<String, Object> issuance = call(ec, "create#mantle.product.issuance.AssetIssuance", fields("assetId", assetId,
                "productId", asset.get("productId"), "workEffortId", c.get("workEffortId"), "issuedDate", issuedDate,
                "issuedByUserId", ec.getUser().getUserId(), "quantity", quantity));
        if (ec.getMessage().hasError()) return Map.of();
        // Posts the negated quantity linked to the new issuance: issuing 3 posts -3.
        call(ec, "mantle.product.AssetServices.change#AssetQuantity", fields("assetId", assetId,
                "productId", asset.get("productId"), "workEffortId", c.get("workEffortId"), "effectiveDate", issuedDate,
                "quantityDiff", quantity.negate(), "assetIssuanceId", issuance.get("assetIssuanceId")));
        return fields("assetIssuanceId", issuance.get("assetIssuanceId"));
    }

    /**
     * Moves a quantity of a product from one location of a facility to another, taking it from
     * the oldest received assets at the source location first. Too little on hand is an error and
     * nothing moves.
     */
    public static Map<String, Object> moveProduct(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        BigDecimal quantity = decimal(c.get("quantity"));
        if (quantity.signum() <= 0) return error(ec, "Quantity to move must be greater than zero");
        // Only assets at the source location with positive on-hand are used, oldest receivedDate
        // first.
        EntityList assets = ec.getEntity().find("mantle.product.asset.Asset").condition("productId", c.get("productId"))
                .condition("facilityId", c.get("facilityId")).condition("locationSeqId", c.get("locationSeqId"))
                .condition("quantityOnHandTotal", EntityCondition.GREATER_THAN, BigDecimal.ZERO).orderBy("receivedDate").list();
        BigDecimal onHand = BigDecimal.ZERO;
        for (EntityValue asset : assets) onHand = onHand.add(decimal(asset.get("quantityOnHandTotal")));
        // The total is checked before any move, so too little on hand moves nothing.
        if (onHand.compareTo(quantity) < 0)
            return error(ec, "Only " + onHand.toPlainString() + " of product ${productId} on hand at location ${locationSeqId}, cannot move ${quantity}");
        BigDecimal remaining = quantity;
        for (EntityValue asset : assets) {
            if (remaining.signum() <= 0) break;
            // Example: moving 8 from assets holding 5 and 6 takes 5, then 3.
            BigDecimal moveQuantity = decimal(asset.get("quantityOnHandTotal")).min(remaining);
            // The facility stays the same; only the location changes to toLocationSeqId.
            call(ec, "mantle.product.AssetServices.move#Asset", fields("assetId", asset.get("assetId"),
                    "facilityId", c.get("facilityId"), "locationSeqId", c.get("toLocationSeqId"), "quantity", moveQuantity));
            if (ec.getMessage().hasError()) return Map.of();
            remaining = remaining.subtract(moveQuantity);
        }
        return Map.of();
    }

    /**
     * Records a counted difference (quantityChange, positive or negative) under a new physical
     * inventory: a decrease is taken from the assets in assetList (or those matching the given
     * product, facility, location, lot, owner, pool and status) up to their on-hand quantity, with
     * any rest on the last one; an increase goes to the first asset, or to a new one when none
     * match. Each change is posted as an inventory variance.
     */
    public static Map<String, Object> recordPhysicalInventoryChange(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        BigDecimal change = decimal(c.get("quantityChange"));
        if (change.signum() == 0) return error(ec, "Quantity change for product ${productId} must not be zero");
        List<EntityValue> assets = new ArrayList<>();
        // Rows may be maps or entities; ids that find no asset are dropped.
        if (c.get("assetList") instanceof List<?> list) {
            for (Object row : list) {
                EntityValue asset = ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", value(row, "assetId")).one();
                if (asset != null) assets.add(asset);
            }
        } else {
            EntityFind find = ec.getEntity().find("mantle.product.asset.Asset").orderBy("receivedDate");
            // Only criteria with a value narrow the search.
            for (String field : List.of("productId", "facilityId", "locationSeqId", "lotId", "ownerPartyId", "assetPoolId", "statusId"))
                if (truth(c.get(field))) find.condition(field, c.get(field));
            assets.addAll(find.list());
        }
        // An increase with no matching asset goes on and creates a new asset below.
        if (assets.isEmpty() && change.signum() < 0) return error(ec, "No inventory found for product ${productId} in facility ${facilityId} to reduce");

        Object now = ec.getUser().getNowTimestamp();
        // One PhysicalInventory per call; every quantity change below is tagged with its id.
        Map<String, Object> inventory = call(ec, "create#mantle.product.asset.PhysicalInventory", fields("physicalInventoryDate", now));
        if (ec.getMessage().hasError()) return Map.of();
        Object physicalInventoryId = inventory.get("physicalInventoryId");

        if (assets.isEmpty()) {
            // The new asset starts with zero totals, so the posted change alone sets its
            // quantities.
            Map<String, Object> created = call(ec, "create#mantle.product.asset.Asset", fields("assetTypeEnumId", "AstTpInventory",
                    "hasQuantity", "Y", "statusId", truth(c.get("statusId")) ? c.get("statusId") : "AstAvailable",
                    "productId", c.get("productId"), "facilityId", c.get("facilityId"), "locationSeqId", c.get("locationSeqId"),
                    "lotId", c.get("lotId"), "ownerPartyId", c.get("ownerPartyId"), "assetPoolId", c.get("assetPoolId"),
                    "receivedDate", now, "availableToPromiseTotal", BigDecimal.ZERO, "quantityOnHandTotal", BigDecimal.ZERO));
            if (ec.getMessage().hasError()) return Map.of();
            assets.add(ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", created.get("assetId")).one());
        }

        BigDecimal remaining = change;
        for (int i = 0; i < assets.size() && remaining.signum() != 0; i++) {
            EntityValue asset = assets.get(i);
            BigDecimal diff = remaining;
            // A decrease takes at most the asset's on-hand quantity, except on the last asset.
            if (remaining.signum() < 0 && i < assets.size() - 1) {
                BigDecimal onHand = decimal(asset.get("quantityOnHandTotal")).max(BigDecimal.ZERO);
                // Example: change -7 over assets holding 3, 0 and 2 (last) takes -3 from the
                // first, skips the second, and puts -4 on the last. An increase goes whole to the
                // first asset and ends the loop.
                diff = remaining.negate().min(onHand).negate();
                if (diff.signum() == 0) continue;
            }
            call(ec, "mantle.product.AssetServices.change#AssetQuantity", fields("assetId", asset.get("assetId"),
                    "productId", asset.get("productId"), "quantityDiff", diff, "physicalInventoryId", physicalInventoryId,
                    "effectiveDate", now, "description", c.get("comments")));
            if (ec.getMessage().hasError()) return Map.of();
            if (truth(c.get("varianceReasonEnumId"))) call(ec, "update#mantle.product.asset.Asset",
                    fields("assetId", asset.get("assetId"), "varianceReasonEnumId", c.get("varianceReasonEnumId")));
            if (ec.getMessage().hasError()) return Map.of();
            remaining = remaining.subtract(diff);
        }
        // Posts a variance for every AssetDetail with this inventory id.
        for (EntityValue detail : ec.getEntity().find("mantle.product.asset.AssetDetail")
                .condition("physicalInventoryId", physicalInventoryId).list()) {
            call(ec, "mantle.ledger.PhysicalInventoryPostingServices.post#PhysicalInventoryVariance",
                    fields("assetDetailId", detail.get("assetDetailId")));
            if (ec.getMessage().hasError()) return Map.of();
        }
        return fields("physicalInventoryId", physicalInventoryId);
    }

    /** Releases every reservation of an order item, giving its unissued quantity back to the assets. */
    public static Map<String, Object> removeOrderItemReservations(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityList reservations = ec.getEntity().find("mantle.product.issuance.AssetReservation")
                .condition("orderId", c.get("orderId")).condition("orderItemSeqId", c.get("orderItemSeqId")).list();
        // Each reduce gets only the reservation id, with no quantityToDeduct.
        for (EntityValue reservation : reservations) {
            call(ec, "mantle.product.AssetServices.reduce#AssetReservation",
                    fields("assetReservationId", reservation.get("assetReservationId")));
            if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    /** Moves an issuance, and the asset details it made, to another issued date. */
    public static Map<String, Object> updateAssetIssuedDate(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Locks the issuance before its date is changed.
        EntityValue issuance = ec.getEntity().find("mantle.product.issuance.AssetIssuance")
                .condition("assetIssuanceId", c.get("assetIssuanceId")).forUpdate(true).one();
        if (issuance == null) return error(ec, "Asset issuance ${assetIssuanceId} not found");
        issuance.set("issuedDate", c.get("issuedDate"));
        issuance.update();
        for (EntityValue detail : ec.getEntity().find("mantle.product.asset.AssetDetail")
                .condition("assetIssuanceId", c.get("assetIssuanceId")).list()) {
            detail.set("effectiveDate", c.get("issuedDate"));
            // A detail's issuedDate is replaced only when it already has one.
            if (detail.get("issuedDate") != null) detail.set("issuedDate", c.get("issuedDate"));
            detail.update();
        }
        return Map.of();
    }

    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        // A null service result becomes an empty map, so callers can read fields from it without a
        // null check.
        return result == null ? Map.of() : result;
    }

    private static Map<String, Object> error(ExecutionContext ec, String message) {
        ec.getMessage().addError(ec.getResource().expand(message, ""));
        return Map.of();
    }

    private static BigDecimal decimal(Object value) {
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal d ? d : new BigDecimal(value.toString());
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Arguments alternate key and value; the count must be even and each key must be a String.
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
