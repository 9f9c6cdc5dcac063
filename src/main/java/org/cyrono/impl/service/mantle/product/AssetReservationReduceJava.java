/*
 * Lowers or removes one reservation and gives the deducted quantity back to asset ATP through a
 * positive AssetDetail. When the caller sets reserveIncreasedAsset, it then calls
 * reserve#IncreasedAsset so the freed ATP can go to other reservations. The output holds only
 * quantityDeducted.
 */
package org.cyrono.impl.service.mantle.product;

import java.util.Map;

public final class AssetReservationReduceJava {
    /**
     * Scale-one zero used as the floor for quantityNotAvailable.
     */
    private static final java.math.BigDecimal ZERO = new java.math.BigDecimal("0.0");

    private AssetReservationReduceJava() {
    }

    public static Map<String, Object> reduce(
            org.cyrono.context.ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
            // The reservation must exist, because the lines below read its quantities without a
            // null check.
            org.cyrono.entity.EntityValue assetReservation =
                    ec.getEntity().find("mantle.product.issuance.AssetReservation")
                    .condition("assetReservationId", context.get("assetReservationId"))
                    .one();
            java.math.BigDecimal quantityToDeduct =
                    (java.math.BigDecimal) context.get("quantityToDeduct");
            java.math.BigDecimal quantity = assetReservation.getBigDecimal("quantity");
            java.math.BigDecimal quantityNotIssued =
                    assetReservation.getBigDecimal("quantityNotIssued");

            // A missing quantityToDeduct means deduct everything not yet issued.
            if (!org.cyrono.util.JavaTemplateExpander.truth(quantityToDeduct)) {
                quantityToDeduct = quantityNotIssued;
            }
            // The whole reservation is removed only when the request covers its full quantity and
            // none of it has been issued. The deducted amount is then the full quantity.
            if (compare(quantityToDeduct, quantity) >= 0 &&
                    compare(quantity, quantityNotIssued) == 0) {
                createDetail(ec, assetReservation, quantity, true);
                // If creating the detail raised an error, the method stops and the reservation is
                // left in place.
                if (ec.getMessage().hasError()) {
                    return output(context);
                }
                context.put("quantityDeducted", quantity);
                assetReservation.delete();
            } else {
                // Deducts the smaller of the unissued quantity and the request. Example: with
                // quantity 5, QNI 3 and a request of 4, it deducts 3, leaving quantity 2 and QNI
                // 0, so the reservation is deleted.
                java.math.BigDecimal quantityDeducted =
                        compare(quantityNotIssued, quantityToDeduct) > 0
                                ? quantityToDeduct : quantityNotIssued;
                if (org.cyrono.util.JavaTemplateExpander.truth(quantityDeducted)) {
                    createDetail(ec, assetReservation, quantityDeducted, true);
                    if (ec.getMessage().hasError()) {
                        return output(context);
                    }
                }
                quantity = quantity.subtract(quantityDeducted);
                java.math.BigDecimal quantityNotAvailable =
                        assetReservation.getBigDecimal("quantityNotAvailable");
                assetReservation.set("quantity", quantity);
                // The shortfall drops by the deducted amount but never below zero.
                assetReservation.set("quantityNotAvailable",
                        compare(quantityNotAvailable, quantityDeducted) > 0
                                ? quantityNotAvailable.subtract(quantityDeducted) : ZERO);
                quantityNotIssued = quantityNotIssued.subtract(quantityDeducted);
                assetReservation.set("quantityNotIssued", quantityNotIssued);
                // The values are put into the context so the ${} placeholders in the message can
                // read them. The reservation is not saved on this path.
                if (quantity.signum() < 0) {
                    context.put("existingRes", assetReservation);
                    context.put("curQuantityToDeduct", quantityDeducted);
                    ec.getMessage().addError(ec.getResource().expand(
                            "In reduce#AssetReservation got negative quantity " +
                            "${existingRes.quantity}, quantity deducted " +
                            "${curQuantityToDeduct}", ""));
                    return output(context);
                }
                // The reservation is deleted as soon as either its quantity or its unissued
                // quantity reaches zero.
                if (quantity.signum() == 0 || quantityNotIssued.signum() == 0) {
                    assetReservation.delete();
                } else {
                    assetReservation.update();
                }
                context.put("quantityDeducted", quantityDeducted);
            }
        // Runs after either branch, even after a delete, because the in-memory reservation still
        // holds its assetId.
        if (org.cyrono.util.JavaTemplateExpander.truth(context.get("reserveIncreasedAsset"))) {
            ec.getService().sync()
                    .name("mantle.product.AssetServices.reserve#IncreasedAsset")
                    .parameter("assetId", assetReservation.get("assetId"))
                    .call();
        }
        return output(context);
    }

    /**
     * Copies the reservation's ids into the detail; orderItemSeqId is added only when orderCausal
     * is set, and both callers here pass true.
     */
    private static void createDetail(org.cyrono.context.ExecutionContext ec,
                                     org.cyrono.entity.EntityValue reservation,
                                     java.math.BigDecimal quantityDeducted,
                                     boolean orderCausal) {
        Map<String, Object> detail = new java.util.LinkedHashMap<String, Object>();
        for (String fieldName : new String[]{"assetId", "assetReservationId",
                "productId", "orderId"}) {
            detail.put(fieldName, reservation.get(fieldName));
        }
        // orderItemSeqId is set only when orderCausal is true.
        if (orderCausal) {
            detail.put("orderItemSeqId", reservation.get("orderItemSeqId"));
        }
        detail.put("effectiveDate", ec.getUser().getNowTimestamp());
        detail.put("availableToPromiseDiff", quantityDeducted);
        ec.getService().sync()
                .name("create#mantle.product.asset.AssetDetail")
                .parameters(detail).call();
    }

    /**
     * Returns only quantityDeducted, and only when an earlier step put it into the context.
     */
    private static Map<String, Object> output(Map<String, Object> context) {
        java.util.Map<String, Object> outMap =
                new java.util.LinkedHashMap<String, Object>();
        if (context.containsKey("quantityDeducted")) {
            outMap.put("quantityDeducted", context.get("quantityDeducted"));
        }
        return outMap;
    }

    /**
     * Treats null as smaller than any value, and two nulls as equal.
     */
    private static int compare(java.math.BigDecimal left, java.math.BigDecimal right) {
        if (left == null) {
            return right == null ? 0 : -1;
        }
        return right == null ? 1 : left.compareTo(right);
    }
}
