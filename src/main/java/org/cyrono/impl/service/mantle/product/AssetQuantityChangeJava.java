/*
 * Applies a signed quantityDiff from the context to an asset by recording an AssetDetail, then
 * handles what follows from it. A serialized single unit going out is marked delivered, with an
 * owner taken from the order or shipment. An increase reserves the added quantity. A decrease that
 * leaves available-to-promise negative takes the shortfall back from the newest reservations and
 * re-reserves their order items on other assets. Every step is a synchronous service call, the
 * method stops at the first recorded error, and every return is an empty map.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AssetQuantityChangeJava {
    private AssetQuantityChangeJava() {
    }

    /**
     * Expects a non-null BigDecimal quantityDiff and an assetId in the context; the asset row is
     * read with a lock before any change is recorded.
     */
    public static Map<String, Object> changeAssetQuantity(ExecutionContext executionContext) {
        Map<String, Object> contextMap = executionContext.getContext();
        BigDecimal quantityDiff = (BigDecimal) contextMap.get("quantityDiff");
        // A zero difference only adds a warning and changes nothing.
        if (quantityDiff.signum() == 0) {
            executionContext.getMessage()
                    .addMessage(executionContext.getResource().expand("Not changing quantity for Asset ${assetId}, quantityDiff is zero", ""), "warning");
            return Map.of();
        }

        Object assetId = contextMap.get("assetId");
        EntityValue asset = executionContext.getEntity().find("mantle.product.asset.Asset").condition("assetId", assetId).forUpdate(true).one();
        // The detail input copies the whole context, so fields such as orderId or shipmentId reach
        // the AssetDetail along with both diffs, which are set to the same quantityDiff.
        Map<String, Object> detailInput = new LinkedHashMap<String, Object>(contextMap);
        detailInput.put("quantityOnHandDiff", quantityDiff);
        detailInput.put("availableToPromiseDiff", quantityDiff);
        call(executionContext, "create#mantle.product.asset.AssetDetail", detailInput);
        if (executionContext.getMessage().hasError()) return Map.of();

        // compareTo ignores scale, so -1 and -1.00 both match; the on-hand check reads the asset
        // fetched before the detail was created, so a stored total of 1 with a diff of -1 matches.
        if (truth(asset.get("serialNumber")) && quantityDiff.compareTo(new BigDecimal("-1.0")) == 0 &&
                (new BigDecimal("1.0").compareTo((BigDecimal) asset.get("quantityOnHandTotal")) == 0 || "N".equals(asset.get("hasQuantity")))) {
            // The owner comes from the order part's customer when orderId and orderItemSeqId are
            // both given, otherwise from the shipment's recipient; if neither yields a value the
            // asset keeps its current owner.
            Object ownerPartyId = null;
            if (truth(contextMap.get("orderId")) && truth(contextMap.get("orderItemSeqId"))) {
                EntityValue orderItem = executionContext.getEntity().find("mantle.order.OrderItem")
                        .condition("orderId", contextMap.get("orderId")).condition("orderItemSeqId", contextMap.get("orderItemSeqId")).one();
                EntityValue orderPart = orderItem == null ? null : orderItem.findRelatedOne("part", null, null);
                ownerPartyId = orderPart == null ? null : orderPart.get("customerPartyId");
            }
            if (!truth(ownerPartyId) && truth(contextMap.get("shipmentId"))) {
                EntityValue shipment = executionContext.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", contextMap.get("shipmentId")).one();
                ownerPartyId = shipment == null ? null : shipment.get("toPartyId");
            }
            call(executionContext, "update#mantle.product.asset.Asset", fields("assetId", assetId, "statusId", "AstDelivered",
                    "ownerPartyId", truth(ownerPartyId) ? ownerPartyId : asset.get("ownerPartyId")));
            if (executionContext.getMessage().hasError()) return Map.of();
        }

        if (quantityDiff.signum() > 0 && truth(asset.get("productId"))) {
            call(executionContext, "mantle.product.AssetServices.reserve#IncreasedAsset", fields("assetId", assetId));
            if (executionContext.getMessage().hasError()) return Map.of();
        }

        if (quantityDiff.signum() < 0 && truth(asset.get("productId"))) {
            // Re-reads and locks the asset instead of using the copy fetched before the
            // AssetDetail was recorded.
            asset = executionContext.getEntity().find("mantle.product.asset.Asset").condition("assetId", assetId).forUpdate(true).one();
            BigDecimal atp = (BigDecimal) asset.get("availableToPromiseTotal");
            if (atp.signum() < 0) {
                // Only the shortfall is taken back, capped by the decrease: diff -5 with ATP -3
                // gives 3, and diff -2 with ATP -3 gives 2.
                BigDecimal quantityLeft = quantityDiff.negate().min(atp.negate());
                EntityList assetReservationList = executionContext.getEntity().find("mantle.product.issuance.AssetReservation")
                        .condition("assetId", assetId).orderBy("-reservedDate").list();
                for (EntityValue assetReservation : assetReservationList) {
                    if (quantityLeft.signum() == 0) break;
                    // Reservations are walked newest reservedDate first, and each gives up at most
                    // its unissued quantity; its order item is then reserved again with this asset
                    // skipped, and the loop ends once the deducted amounts cover quantityLeft.
                    BigDecimal quantityToDeduct = quantityLeft.min((BigDecimal) assetReservation.get("quantityNotIssued"));
                    Map<String, Object> reduceResult = call(executionContext, "mantle.product.AssetServices.reduce#AssetReservation",
                            fields("assetReservationId", assetReservation.get("assetReservationId"), "quantityToDeduct", quantityToDeduct,
                                    "reserveIncreasedAsset", false));
                    if (executionContext.getMessage().hasError()) return Map.of();
                    call(executionContext, "mantle.product.AssetServices.reserve#AssetForOrderItem",
                            fields("orderId", assetReservation.get("orderId"), "orderItemSeqId", assetReservation.get("orderItemSeqId"), "skipAssetIds", List.of(assetId)));
                    if (executionContext.getMessage().hasError()) return Map.of();
                    quantityLeft = quantityLeft.subtract((BigDecimal) reduceResult.get("quantityDeducted"));
                }
            }
        }
        return Map.of();
    }

    /**
     * Turns a null service result into an empty map so callers can read from it directly.
     */
    private static Map<String, Object> call(ExecutionContext executionContext, String serviceName, Map<String, Object> parameters) {
        Map<String, Object> result = executionContext.getService().sync().name(serviceName).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Builds an insertion-ordered map from alternating String keys and values; the arguments must
     * come in pairs.
     */
    private static Map<String, Object> fields(Object... entries) {
        Map<String, Object> value = new LinkedHashMap<String, Object>();
        for (int i = 0; i < entries.length; i += 2) value.put((String) entries[i], entries[i + 1]);
        return value;
    }
}
