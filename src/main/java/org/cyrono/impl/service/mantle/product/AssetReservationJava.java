/*
 * Two services keep AssetReservations matched to asset availability and both return quantityMoved,
 * which is zero when nothing happens. reserveIncreasedAsset takes an available asset's positive
 * available-to-promise total and offers it to reservations on the same product and facility that
 * are still short, going in priority then reserved-date order. For each one it calls the
 * move#AssetReservation service with assetId, assetReservationId and quantity, the same inputs
 * moveAssetReservation reads. moveAssetReservation shifts all or part of one reservation onto the
 * given asset. It writes paired AssetDetail records that take ATP from the new asset and give it
 * back to the old one.
 */
package org.cyrono.impl.service.mantle.product;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class AssetReservationJava {
    private AssetReservationJava() {
    }

    
    /**
     * Locks the asset row, then returns zero moved unless the asset exists, is AstAvailable, has a
     * productId and has a positive availableToPromiseTotal.
     */
    public static Map<String, Object> reserveIncreasedAsset(
            org.cyrono.context.ExecutionContext executionContext) {
        Map<String, Object> _context = executionContext.getContext();
        org.cyrono.entity.EntityValue assetIncreased = executionContext.getEntity().find("mantle.product.asset.Asset")
                .forUpdate(true).condition("assetId", _context.get("assetId")).one();
        java.math.BigDecimal changedAtp;
        if (assetIncreased == null || !("AstAvailable".equals(assetIncreased.get("statusId")))
                || !((dec(assetIncreased.get("availableToPromiseTotal"))).signum() > 0)
                || assetIncreased.get("productId") == null) {
            return Map.of("quantityMoved", java.math.BigDecimal.ZERO);
        } else {
            // changedAtp is the budget left to hand out; each reservation's actual moved quantity
            // is subtracted from it.
            changedAtp = dec(assetIncreased.get("availableToPromiseTotal"));

            // OK now we've got an Asset increased, now take the ATP and reserve it on appropriate AssetReservations
            Map<String, Object> result = new java.util.LinkedHashMap<String, Object>();
            result.put("quantityMoved", java.math.BigDecimal.ZERO);
            // find and populate AssetReservations

            // if the asset's facility set to allowOtherOwner=Y just look for assets with the same productId and facilityId
            org.cyrono.entity.EntityValue assetFacility = assetIncreased.get("facilityId") == null ? null
                    : executionContext.getEntity().find("mantle.facility.Facility").condition("facilityId", assetIncreased.get("facilityId")).one();
            // Only "Y" enables this. An asset with no facility, or a facility that is not found,
            // leaves the owner filter in force.
            boolean allowOtherOwner = "Y".equals(assetFacility == null ? null : assetFacility.get("assetAllowOtherOwner"));
            Set<Object> ownerPartyIdSet = new LinkedHashSet<Object>();
            if (assetIncreased.get("ownerPartyId") != null) ownerPartyIdSet.add(assetIncreased.get("ownerPartyId"));

            // otherwise also accept owners that roll up to this Asset's owner
            if (!allowOtherOwner && !(ownerPartyIdSet.isEmpty())) {
                // Adds the from-parties of date-filtered PrtOrgRollup relationships into this
                // asset's owner. Example: if ORG_B rolls up to owner ORG_A, reservations on assets
                // owned by either party qualify.
                org.cyrono.entity.EntityList prList = executionContext.getEntity().find("mantle.party.PartyRelationship").useCache(true)
                        .condition("relationshipTypeEnumId", "PrtOrgRollup")
                        .condition("toPartyId", assetIncreased.get("ownerPartyId"))
                        .condition("fromPartyId", org.cyrono.entity.EntityCondition.IS_NOT_NULL, null).list()
                        .filterByDate("fromDate", "thruDate", null, false);
                if (prList != null) for (org.cyrono.entity.EntityValue pr : prList)
                    if (pr.get("fromPartyId") != null) ownerPartyIdSet.add(pr.get("fromPartyId"));
            }

            // A quantityNotAvailable above zero selects reservations that are still short of
            // available stock. Results are sorted by ascending priority, then reservedDate.
            org.cyrono.entity.EntityFind arEfp = executionContext.getEntity().find("mantle.product.issuance.AssetAndReservation")
                    .condition("productId", assetIncreased.get("productId"))
                    .condition("facilityId", assetIncreased.get("facilityId"))
                    .condition("quantityNotAvailable", org.cyrono.entity.EntityCondition.GREATER_THAN, java.math.BigDecimal.ZERO)
                    .orderBy("priority,reservedDate");
            // The owner filter is skipped when the facility allows other owners or the asset has
            // no owner; any owner then matches.
            if (!(allowOtherOwner) && !(ownerPartyIdSet.isEmpty()))
                arEfp.condition("ownerPartyId", org.cyrono.entity.EntityCondition.IN, ownerPartyIdSet);
            org.cyrono.entity.EntityList arList = arEfp.list();

            if (arList == null) return result;

            for (org.cyrono.entity.EntityValue assetReservation : arList) {
                if (!((changedAtp.signum() > 0))) break;

                // Each reservation gets the smallest of the remaining ATP, its shortfall and its
                // unissued quantity. Example: with ATP 10, QNA 4 and QNI 3, it reserves 3, and the
                // next reservation can get up to 7.
                java.math.BigDecimal quantityReserving = changedAtp.min(dec(assetReservation.get("quantityNotAvailable")));
                // don't update QNA more than QNI
                quantityReserving = quantityReserving.min(dec(assetReservation.get("quantityNotIssued")));
                // don't reserve 0 or less
                if (!((quantityReserving.signum() > 0))) continue;

                Map<String, Object> resResult = executionContext.getService().sync().name("mantle.product.AssetServices.move#AssetReservation")
                        .parameters(fields("assetId", assetIncreased.get("assetId"), "assetReservationId", assetReservation.get("assetReservationId"), "quantity", quantityReserving)).call();

                // Uses the quantity the service reports as moved, not the amount requested. A move
                // that returns zero, such as a pool mismatch, leaves that ATP for the next
                // reservation; a null result counts as zero.
                java.math.BigDecimal quantityReserved = dec(resResult == null ? null : resResult.get("quantityMoved"));
                changedAtp = changedAtp.subtract(quantityReserved);
                result.put("quantityMoved", dec(result.get("quantityMoved")).add(quantityReserved));
            }

            return result;
        }
    }


    
    /**
     * Locks both the target asset and the reservation before reading their quantities. A missing
     * asset or reservation returns zero moved without a message.
     */
    public static Map<String, Object> moveAssetReservation(
            org.cyrono.context.ExecutionContext executionContext) {
        Map<String, Object> _context = executionContext.getContext();
        org.cyrono.entity.EntityValue asset = executionContext.getEntity().find("mantle.product.asset.Asset")
                .forUpdate(true).condition("assetId", _context.get("assetId")).one();
        org.cyrono.entity.EntityValue oldReservation = executionContext.getEntity().find("mantle.product.issuance.AssetReservation")
                .forUpdate(true).condition("assetReservationId", _context.get("assetReservationId")).one();
        if (asset == null || oldReservation == null) {
            return Map.of("quantityMoved", java.math.BigDecimal.ZERO);
        } else {
            java.math.BigDecimal quantity = dec(_context.get("quantity"));
            // A quantity of zero or less returns zero silently. Asking for more than the unissued
            // quantity adds an error.
            if (quantity.signum() <= 0) return Map.of("quantityMoved", java.math.BigDecimal.ZERO);
            if (quantity.compareTo(dec(oldReservation.get("quantityNotIssued"))) > 0) {
                executionContext.getMessage().addError("Quantity to move is greater than reservation quantity not yet issued");
                return Map.of("quantityMoved", java.math.BigDecimal.ZERO);
            }

            // if assetPoolId specified check for matches
            if (asset.get("assetPoolId") != null) {
                // When the asset is in a pool, the reservation must belong to an order item. The
                // asset's pool must also be in the set that get#AssetPools returns for the order's
                // store, vendor and customer. Otherwise nothing moves and no error is added.
                Object orderId = oldReservation.get("orderId");
                Object orderItemSeqId = oldReservation.get("orderItemSeqId");
                if (orderId == null || orderItemSeqId == null) return Map.of("quantityMoved", java.math.BigDecimal.ZERO);
                org.cyrono.entity.EntityValue rezOrderHeader = executionContext.getEntity().find("mantle.order.OrderHeader").condition("orderId", orderId).one();
                org.cyrono.entity.EntityValue rezOrderItem = executionContext.getEntity().find("mantle.order.OrderItem").condition("orderId", orderId).condition("orderItemSeqId", orderItemSeqId).one();
                org.cyrono.entity.EntityValue rezOrderPart = rezOrderItem == null ? null : executionContext.getEntity().find("mantle.order.OrderPart")
                        .condition("orderId", orderId).condition("orderPartSeqId", rezOrderItem.get("orderPartSeqId")).one();
                Map<String, Object> assetPools = executionContext.getService().sync().name("mantle.product.AssetServices.get#AssetPools")
                        .parameters(fields("productStoreId", rezOrderHeader == null ? null : rezOrderHeader.get("productStoreId"),
                                "vendorPartyId", rezOrderPart == null ? null : rezOrderPart.get("vendorPartyId"),
                                "customerPartyId", rezOrderPart == null ? null : rezOrderPart.get("customerPartyId"))).call();
                Object poolIdSetObj = assetPools == null ? null : assetPools.get("assetPoolIdSet");
                // A result that is not a Collection is treated as no pools, so the move returns
                // zero.
                @SuppressWarnings("unchecked")
                java.util.Collection<Object> poolIdSet = poolIdSetObj instanceof java.util.Collection ? (java.util.Collection) poolIdSetObj : null;
                if (poolIdSet == null || !(poolIdSet.contains(asset.get("assetPoolId")))) return Map.of("quantityMoved", java.math.BigDecimal.ZERO);
            }

            java.math.BigDecimal quantityMoving;
            // Only a Boolean TRUE forces the full quantity. Otherwise the move is capped by the
            // asset's ATP: quantity 5 with ATP 2 moves 2.
            if (Boolean.TRUE.equals(_context.get("forceFullQuantity"))) {
                quantityMoving = quantity;
            } else {
                quantityMoving = quantity.min(dec(asset.get("availableToPromiseTotal")));
            }
            if (quantityMoving.signum() <= 0) return Map.of("quantityMoved", java.math.BigDecimal.ZERO);

            // Kept before the whole-move branch overwrites the reservation's assetId.
            Object oldAssetId = oldReservation.get("assetId");

            // Compared against the reservation's total quantity. Example: for a reservation of 5,
            // moving 5 reassigns it, while moving 3 splits it.
            if (quantityMoving.compareTo(dec(oldReservation.get("quantity"))) == 0) {
                // the whole reservation is moving
                // create an AssetDetail to move all the reserved to the new asset
                detail(executionContext, oldAssetId, oldReservation, quantityMoving);
                // +quantity on the old asset returns ATP and -quantity on the new asset takes it.
                // Both details carry the old reservation's id.
                detail(executionContext, asset.get("assetId"), oldReservation, quantityMoving.negate());

                // now update the reservation directly, it is already locked
                oldReservation.set("assetId", asset.get("assetId"));
                // The new asset now covers the moved amount, so the shortfall drops by that much,
                // floored at zero. With QNA 2 and a move of 5 it becomes 0, not -3.
                oldReservation.set("quantityNotAvailable", dec(oldReservation.get("quantityNotAvailable")).subtract(quantityMoving).max(java.math.BigDecimal.ZERO));
                oldReservation.update();
            } else {
                // only part of the quantity is moving; find an existing reservation for the new asset:
                Object existingReservationId = null;
                // Looks for another reservation for the same order item already on the target
                // asset, taking the lowest id first, to absorb the moved amount. Its
                // quantityNotAvailable is left alone because the target asset's ATP covers the
                // added quantity.
                org.cyrono.entity.EntityValue existingReservation = executionContext.getEntity().find("mantle.product.issuance.AssetReservation")
                        .condition("assetId", asset.get("assetId"))
                        .condition("orderId", oldReservation.get("orderId"))
                        .condition("orderItemSeqId", oldReservation.get("orderItemSeqId"))
                        .condition("assetReservationId", org.cyrono.entity.EntityCondition.NOT_EQUAL, oldReservation.get("assetReservationId"))
                        .orderBy("assetReservationId").one();
                if (existingReservation != null) {
                    existingReservationId = existingReservation.get("assetReservationId");
                    existingReservation.set("quantity", dec(existingReservation.get("quantity")).add(quantityMoving));
                    existingReservation.set("quantityNotIssued", dec(existingReservation.get("quantityNotIssued")).add(quantityMoving));
                    existingReservation.update();
                } else {
                    // Otherwise the old reservation's fields are copied without its id, so the
                    // create assigns a new id. The new reservation starts with nothing short.
                    Map<String, Object> createIn = new java.util.LinkedHashMap<String, Object>(oldReservation.getMap());
                    createIn.remove("assetReservationId");
                    createIn.put("assetId", asset.get("assetId"));
                    createIn.put("quantity", quantityMoving);
                    createIn.put("quantityNotAvailable", java.math.BigDecimal.ZERO);
                    createIn.put("quantityNotIssued", quantityMoving);
                    Map<String, Object> createResult = executionContext.getService().sync().name("create#mantle.product.issuance.AssetReservation").parameters(createIn).call();
                    existingReservationId = (createResult == null ? null : createResult.get("assetReservationId"));
                }

                // reduce the quantity reserved for the old reservation
                oldReservation.set("quantity", dec(oldReservation.get("quantity")).subtract(quantityMoving));
                // Example: with old quantity 5, QNA 4 and QNI 5, moving 3 leaves quantity 2, QNA 1
                // and QNI 2.
                oldReservation.set("quantityNotAvailable", dec(oldReservation.get("quantityNotAvailable")).subtract(quantityMoving).max(java.math.BigDecimal.ZERO));
                oldReservation.set("quantityNotIssued", dec(oldReservation.get("quantityNotIssued")).subtract(quantityMoving));
                oldReservation.update();

                // create two AssetDetail records, one for the existing Asset, the other for the new Asset
                detail(executionContext, oldAssetId, oldReservation, quantityMoving);
                // The new-asset detail is tagged with the receiving reservation's id, while the
                // old-asset detail keeps the old reservation's id.
                detail(executionContext, asset.get("assetId"), oldReservation, quantityMoving.negate(), existingReservationId);
            }

            return Map.of("quantityMoved", quantityMoving);
        }
    }

    private static void detail(org.cyrono.context.ExecutionContext executionContext, Object assetId, org.cyrono.entity.EntityValue reservation, java.math.BigDecimal diff) {
        detail(executionContext, assetId, reservation, diff, null);
    }

    /**
     * Writes one AssetDetail with the ATP change dated now. A non-null reservationId replaces the
     * reservation's own id; product and order ids always come from the given reservation.
     */
    private static void detail(org.cyrono.context.ExecutionContext executionContext, Object assetId, org.cyrono.entity.EntityValue reservation, java.math.BigDecimal diff, Object reservationId) {
        executionContext.getService().sync().name("create#mantle.product.asset.AssetDetail").parameters(fields(
                "assetId", assetId,
                "effectiveDate", executionContext.getUser().getNowTimestamp(),
                "availableToPromiseDiff", diff,
                "assetReservationId", reservationId == null ? reservation.get("assetReservationId") : reservationId,
                "productId", reservation.get("productId"),
                "orderId", reservation.get("orderId"),
                "orderItemSeqId", reservation.get("orderItemSeqId"))).call();
    }

    private static java.math.BigDecimal dec(Object value) {
        return value == null ? java.math.BigDecimal.ZERO
                : value instanceof java.math.BigDecimal decimal ? decimal : new java.math.BigDecimal(value.toString());
    }

    /**
     * Keys are turned into text with String.valueOf, and an unpaired last argument is dropped by
     * the i + 1 guard.
     */
    private static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return m;
    }
}
