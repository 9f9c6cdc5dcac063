/*
 * Frees one asset for a requested quantity on an order item. It locks the asset, loads its open
 * reservations newest first, and splits them into this item's own and everyone else's. If
 * available-to-promise plus this item's reservations fall short, the newest other reservations
 * covering the shortfall are reduced oldest first and re-reserved on other assets. It then reduces
 * this item's reservations of the same product on other assets by the part not yet reserved here.
 * The result is always an empty map.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AssetReservationDisplaceJava {
    private static final String SERVICES = "mantle.product.AssetServices.";
    private static final String RESERVATION = "mantle.product.issuance.AssetReservation";
    /**
     * Scale-one zero used as the open-quantity threshold and as the starting sum.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");

    private AssetReservationDisplaceJava() {}

    public static Map<String, Object> displace(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object assetId = context.get("assetId");
        Object orderId = context.get("orderId");
        Object itemId = context.get("orderItemSeqId");
        // Without both order ids, every reservation counts as another's and the clearing step is
        // skipped.
        boolean hasOrderItem = JavaTemplateExpander.truth(orderId) && JavaTemplateExpander.truth(itemId);
        BigDecimal requested = (BigDecimal) context.get("quantity");

        // The asset row is locked for update so its availableToPromiseTotal cannot change while
        // reservations are moved.
        EntityValue asset = ec.getEntity().find("mantle.product.asset.Asset")
                .forUpdate(true).condition("assetId", assetId).one();
        BigDecimal available = asset.getBigDecimal("availableToPromiseTotal");

        // Ordering by "-reservedDate" puts the newest first, and the split below keeps that order.
        EntityList reservations = ec.getEntity().find(RESERVATION)
                .condition("quantityNotIssued", EntityCondition.GREATER_THAN, ZERO)
                .condition("assetId", assetId).orderBy("-reservedDate").list();
        BigDecimal alreadyReserved = ZERO;
        List<EntityValue> otherReservations = new ArrayList<>();
        for (EntityValue reservation : reservations) {
            if (hasOrderItem && Objects.equals(orderId, reservation.get("orderId"))
                    && Objects.equals(itemId, reservation.get("orderItemSeqId"))) {
                alreadyReserved = alreadyReserved.add(reservation.getBigDecimal("quantityNotIssued"));
            } else {
                otherReservations.add(reservation);
            }
        }

        // E.g. requested 10, already reserved 3, available 4 gives 3 to move; zero or less moves
        // nothing.
        BigDecimal toMove = requested.subtract(alreadyReserved).subtract(available);
        if (toMove.signum() > 0) {
            // Pick the newest reservations that cover the shortfall, then displace them oldest first
            BigDecimal remaining = toMove;
            List<EntityValue> selected = new ArrayList<>();
            for (EntityValue reservation : otherReservations) {
                if (remaining.signum() == 0) break;
                selected.add(reservation);
                // E.g. 3 to move: the newest holds 2, leaving 1; the next holds 5, leaving 0, so
                // two are selected.
                remaining = remaining.subtract(lesser(remaining,
                        reservation.getBigDecimal("quantityNotIssued")));
            }

            // Reversing makes the selected reservations displaced oldest first.
            Collections.reverse(selected);
            remaining = toMove;
            for (EntityValue reservation : selected) {
                if (remaining.signum() == 0) break;
                BigDecimal amount = lesser(remaining, reservation.getBigDecimal("quantityNotIssued"));
                // reserveIncreasedAsset is false, and the item is then reserved again with this
                // asset skipped, so the freed quantity stays here.
                Map<String, Object> reduced = reduce(ec, reservation, amount);
                if (ec.getMessage().hasError()) return Map.of();
                ec.getService().sync().name(SERVICES + "reserve#AssetForOrderItem").parameters(fields(
                        "orderId", reservation.get("orderId"),
                        "orderItemSeqId", reservation.get("orderItemSeqId"),
                        "skipAssetIds", Collections.singletonList(assetId))).call();
                if (ec.getMessage().hasError()) return Map.of();
                // The service's quantityDeducted, not the requested amount, is subtracted.
                remaining = remaining.subtract((BigDecimal) reduced.get("quantityDeducted"));
            }
        }

        // E.g. requested 10 with 3 already here leaves 7 to clear from this item's reservations on
        // other assets.
        BigDecimal toClear = requested.subtract(alreadyReserved);
        if (toClear.signum() > 0 && hasOrderItem) {
            EntityList elsewhere = ec.getEntity().find(RESERVATION)
                    .condition("assetId", EntityCondition.NOT_EQUAL, assetId)
                    .condition("orderId", orderId).condition("orderItemSeqId", itemId)
                    .condition("productId", asset.get("productId"))
                    .condition("quantityNotIssued", EntityCondition.GREATER_THAN, ZERO).list();
            Map<String, Object> reduced = new LinkedHashMap<>();
            for (EntityValue reservation : elsewhere) {
                if (toClear.signum() == 0) break;
                BigDecimal amount = lesser(toClear, reservation.getBigDecimal("quantityNotIssued"));
                Map<String, Object> thisReduce = reduce(ec, reservation, amount);
                if (thisReduce != null) reduced.putAll(thisReduce);
                if (ec.getMessage().hasError()) return Map.of();
                // quantityDeducted is read from the merged map, which holds the latest reduce
                // result.
                toClear = toClear.subtract((BigDecimal) reduced.get("quantityDeducted"));
            }
        }
        return Map.of();
    }

    private static Map<String, Object> reduce(ExecutionContext ec, EntityValue reservation, BigDecimal amount) {
        return ec.getService().sync().name(SERVICES + "reduce#AssetReservation").parameters(fields(
                "assetReservationId", reservation.get("assetReservationId"),
                "quantityToDeduct", amount,
                "reserveIncreasedAsset", false)).call();
    }

    private static BigDecimal lesser(BigDecimal a, BigDecimal b) {
        // Returns the smaller value, or a on a tie.
        return a.compareTo(b) > 0 ? b : a;
    }

    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            result.put((String) values[i], values[i + 1]);
        }
        return result;
    }
}
