/*
 * Updates an asset and its receipt after a receiving change, keeping the linked shipment source,
 * lot, stock totals and ledger postings consistent with it. The context map is the shared state:
 * pre-update asset values, looked-up records and derived diffs are stored in it, and it is passed
 * whole to the receipt and asset update services, whose results are merged back. The steps run in
 * a fixed order: receipt lookup, quantity diffs, shipment remaining check, lot resolution, receipt
 * update, shipment source, asset update, ATP catch-up, quantity change and repost. Each return
 * goes through output() as soon as an error is recorded.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class AssetReceiptUpdateJava {
    private static final BigDecimal ZERO = new BigDecimal("0.0");

    private AssetReceiptUpdateJava() {
    }

    public static Map<String, Object> updateAssetAndReceipt(ExecutionContext executionContext) {
        Map<String, Object> contextMap = executionContext.getContext();
        // quantityRejected is checked only when supplied, while quantityAccepted is always
        // compared.
        if (JavaValueComparison.lessThan(contextMap.get("quantityAccepted"), ZERO))
            return error(executionContext, "Quantity Accepted may not be negative");
        if (contextMap.get("quantityRejected") != null && JavaValueComparison.lessThan(contextMap.get("quantityRejected"), ZERO))
            return error(executionContext, "Quantity Rejected may not be negative");

        // The asset is matched using the whole context as the condition; the old values saved next
        // feed the ATP catch-up and repost checks at the end.
        EntityValue asset = executionContext.getEntity().find("mantle.product.asset.Asset").condition(contextMap).one();
        contextMap.put("asset", asset);
        contextMap.put("oldStatusId", asset.get("statusId"));
        contextMap.put("oldAtp", asset.get("availableToPromiseTotal"));
        contextMap.put("oldQoh", asset.get("quantityOnHandTotal"));
        contextMap.put("oldAcquireCost", asset.get("acquireCost"));
        contextMap.put("oldReceivedDate", asset.get("receivedDate"));

        EntityValue originalAssetReceipt;
        // Without an assetReceiptId, the receipt is found by asset and shipment, taking the lowest
        // assetReceiptId as the original and copying its id into the context.
        if (!truth(contextMap.get("assetReceiptId")) && truth(contextMap.get("shipmentId"))) {
            EntityList assetReceiptList = executionContext.getEntity().find("mantle.product.receipt.AssetReceipt")
                    .condition("assetId", contextMap.get("assetId"))
                    .condition("shipmentId", contextMap.get("shipmentId"))
                    .orderBy("assetReceiptId").list();
            contextMap.put("assetReceiptList", assetReceiptList);
            originalAssetReceipt = assetReceiptList.getFirst();
            contextMap.put("originalAssetReceipt", originalAssetReceipt);
            contextMap.put("assetReceiptId", originalAssetReceipt == null ? null : originalAssetReceipt.get("assetReceiptId"));
        } else {
            originalAssetReceipt = executionContext.getEntity().find("mantle.product.receipt.AssetReceipt").condition(contextMap).one();
            contextMap.put("originalAssetReceipt", originalAssetReceipt);
        }

        // Stops when neither the caller nor the shipment lookup produced a receipt id.
        if (!truth(contextMap.get("assetReceiptId")))
            return error(executionContext, "Cannot update Asset and Receipt, could not find AssetReceipt record for assetId [${assetId}], shipmentId [${shipmentId}]");

        BigDecimal oldQuantityAccepted = quantity(originalAssetReceipt.get("quantityAccepted"));
        BigDecimal oldQuantityRejected = quantity(originalAssetReceipt.get("quantityRejected"));
        // An omitted quantity keeps the receipt's old value, so its diff is zero: old accepted 10
        // and new 7 gives quantityDiff -3.
        BigDecimal quantityDiff = (contextMap.get("quantityAccepted") == null ? oldQuantityAccepted : (BigDecimal) contextMap.get("quantityAccepted")).subtract(oldQuantityAccepted);
        BigDecimal quantityRejectedDiff = (contextMap.get("quantityRejected") == null ? oldQuantityRejected : (BigDecimal) contextMap.get("quantityRejected")).subtract(oldQuantityRejected);
        contextMap.put("quantityDiff", quantityDiff);
        contextMap.put("quantityRejectedDiff", quantityRejectedDiff);

        Number newQuantityRemaining;
        // Both diffs zero gives an Integer 0; otherwise the result is their sum, so accepted -3
        // and rejected +1 gives -2.
        if (quantityDiff.signum() == 0 && quantityRejectedDiff.signum() == 0) newQuantityRemaining = 0;
        else newQuantityRemaining = (quantityDiff.signum() == 0 ? BigDecimal.ZERO : quantityDiff)
                .add(quantityRejectedDiff.signum() == 0 ? BigDecimal.ZERO : quantityRejectedDiff);
        contextMap.put("newQuantityRemaining", newQuantityRemaining);

        // The shipment item check runs only for a non-zero remaining change on a shipment, and its
        // result is not merged.
        if (truth(newQuantityRemaining) && truth(contextMap.get("shipmentId")) && !call(executionContext,
                "mantle.shipment.ShipmentServices.ensure#ShipmentItemQuantityRemaining",
                fields("shipmentId", contextMap.get("shipmentId"), "productId", asset.get("productId"), "newQuantityRemaining", newQuantityRemaining), false))
            return output(contextMap);

        // expectedEndOfLife falls back to expirationDate, then to the lot's expiration;
        // caller-supplied dates are never overwritten.
        if (contextMap.get("expectedEndOfLife") == null) contextMap.put("expectedEndOfLife", contextMap.get("expirationDate"));
        if (truth(contextMap.get("lotId"))) {
            EntityValue lot = executionContext.getEntity().find("mantle.product.asset.Lot").condition("lotId", contextMap.get("lotId")).one();
            contextMap.put("lot", lot);
            if (contextMap.get("manufacturedDate") == null) contextMap.put("manufacturedDate", lot.get("manufacturedDate"));
            if (contextMap.get("expectedEndOfLife") == null) contextMap.put("expectedEndOfLife", lot.get("expirationDate"));
        } else if (truth(contextMap.get("lotNumber"))) {
            EntityList existingLots = executionContext.getEntity().find("mantle.product.asset.Lot")
                    .condition("lotNumber", contextMap.get("lotNumber")).condition("mfgPartyId", contextMap.get("mfgPartyId")).list();
            contextMap.put("existingLots", existingLots);
            if (!existingLots.isEmpty()) {
                contextMap.put("lotId", existingLots.get(0).get("lotId"));
                if (contextMap.get("expectedEndOfLife") == null) contextMap.put("expectedEndOfLife", existingLots.get(0).get("expirationDate"));
            } else {
                if (!truth(contextMap.get("mfgPartyId")) && truth(contextMap.get("shipmentId"))) {
                    EntityValue shipment = executionContext.getEntity().find("mantle.shipment.Shipment").condition(contextMap).one();
                    contextMap.put("shipment", shipment);
                    contextMap.put("mfgPartyId", shipment.get("fromPartyId"));
                }
                if (contextMap.get("expirationDate") == null) contextMap.put("expirationDate", contextMap.get("expectedEndOfLife"));
                // The create result is merged into the context, which the receipt and asset
                // updates below receive.
                if (!call(executionContext, "create#mantle.product.asset.Lot",
                        fields("lotNumber", contextMap.get("lotNumber"), "mfgPartyId", contextMap.get("mfgPartyId"),
                                "manufacturedDate", contextMap.get("manufacturedDate"), "expirationDate", contextMap.get("expirationDate")), true))
                    return output(contextMap);
            }
        }
        // A receivedDate of now is filled in only for a status other than AstIncoming.
        if (!truth(contextMap.get("receivedDate")) && truth(contextMap.get("statusId")) && !"AstIncoming".equals(contextMap.get("statusId")))
            contextMap.put("receivedDate", executionContext.getUser().getNowTimestamp());

        if (!call(executionContext, "update#mantle.product.receipt.AssetReceipt", contextMap, true)) return output(contextMap);

        // The source row is locked before its unhandled quantity is reduced by both diffs.
        EntityValue shipmentItemSource = executionContext.getEntity().find("mantle.shipment.ShipmentItemSource").forUpdate(true)
                .condition("shipmentItemSourceId", originalAssetReceipt.get("shipmentItemSourceId")).one();
        contextMap.put("shipmentItemSource", shipmentItemSource);
        if (shipmentItemSource != null) {
            // Accepted -3 with unhandled 0 leaves 3 unhandled and moves SisReceived back to
            // SisPending; reaching a value truth() rejects moves SisPending to SisReceived.
            shipmentItemSource.set("quantityNotHandled", ((BigDecimal) shipmentItemSource.get("quantityNotHandled")).subtract(quantityDiff).subtract(quantityRejectedDiff));
            if (truth(shipmentItemSource.get("quantityNotHandled")) && "SisReceived".equals(shipmentItemSource.get("statusId")))
                shipmentItemSource.set("statusId", "SisPending");
            if (!truth(shipmentItemSource.get("quantityNotHandled")) && "SisPending".equals(shipmentItemSource.get("statusId")))
                shipmentItemSource.set("statusId", "SisReceived");
            shipmentItemSource.update();
        }

        // The asset update receives the same context, which now includes the merged receipt and
        // lot results.
        if (!call(executionContext, "update#mantle.product.asset.Asset", contextMap, true)) return output(contextMap);

        // An asset becoming AstAvailable with an old ATP at or below zero gets a detail that
        // raises ATP by the old on-hand and leaves on-hand unchanged, so an old on-hand of 5 adds
        // 5 to ATP; the merged result can supply assetDetailId for output().
        if (JavaValueComparison.lessThanOrEqual(contextMap.get("oldAtp"), 0) && "AstAvailable".equals(contextMap.get("statusId")) &&
                !"AstAvailable".equals(contextMap.get("oldStatusId"))) {
            if (!call(executionContext, "create#mantle.product.asset.AssetDetail", fields("assetId", contextMap.get("assetId"),
                    "effectiveDate", contextMap.get("receivedDate"), "quantityOnHandDiff", 0, "availableToPromiseDiff", contextMap.get("oldQoh"),
                    "shipmentId", contextMap.get("shipmentId"), "productId", asset.get("productId"), "assetReceiptId", contextMap.get("assetReceiptId")), true))
                return output(contextMap);
            if (!call(executionContext, "mantle.product.AssetServices.reserve#IncreasedAsset", fields("assetId", contextMap.get("assetId")), false))
                return output(contextMap);
        }

        // The quantity change receives the whole context, which carries quantityDiff and assetId.
        if (!JavaValueComparison.equal(quantityDiff, 0) && !call(executionContext, "mantle.product.AssetServices.change#AssetQuantity", contextMap, false))
            return output(contextMap);
        // A repost happens when acquireCost, quantityAccepted or receivedDate was given and
        // differs from its earlier value.
        if ((changed(contextMap.get("acquireCost"), contextMap.get("oldAcquireCost")) ||
                changed(contextMap.get("quantityAccepted"), originalAssetReceipt.get("quantityAccepted")) ||
                changed(contextMap.get("receivedDate"), contextMap.get("oldReceivedDate"))) &&
                !call(executionContext, "mantle.ledger.AssetAutoPostServices.repost#Asset", fields("assetId", contextMap.get("assetId")), false))
            return output(contextMap);
        return output(contextMap);
    }

    /**
     * Falls back to 0.0 whenever truth() rejects the value.
     */
    private static BigDecimal quantity(Object value) {
        return truth(value) ? (BigDecimal) value : ZERO;
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * An omitted new value never counts as a change.
     */
    private static boolean changed(Object newValue, Object oldValue) {
        return newValue != null && !JavaValueComparison.equal(newValue, oldValue);
    }

    /**
     * Adds the expanded message as an error and returns the usual output map.
     */
    private static Map<String, Object> error(ExecutionContext executionContext, String message) {
        executionContext.getMessage().addError(executionContext.getResource().expand(message, ""));
        return output(executionContext.getContext());
    }

    /**
     * The only output is assetDetailId, present when a merged service result or the caller put it
     * in the context.
     */
    private static Map<String, Object> output(Map<String, Object> contextMap) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (contextMap.get("assetDetailId") != null) result.put("assetDetailId", contextMap.get("assetDetailId"));
        return result;
    }

    /**
     * Returns false when the message facade holds any error after the call, including one recorded
     * earlier.
     */
    private static boolean call(ExecutionContext executionContext, String serviceName, Map<String, Object> parameters, boolean mergeResult) {
        Map<String, Object> result = executionContext.getService().sync().name(serviceName).parameters(parameters).call();
        if (mergeResult && result != null) executionContext.getContext().putAll(result);
        return !executionContext.getMessage().hasError();
    }

    private static Map<String, Object> fields(Object... entries) {
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        for (int i = 0; i < entries.length; i += 2) parameters.put((String) entries[i], entries[i + 1]);
        return parameters;
    }
}
