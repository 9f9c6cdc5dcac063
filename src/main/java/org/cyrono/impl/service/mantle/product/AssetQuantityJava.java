/*
 * Recomputes an asset's available-to-promise and on-hand totals after an AssetDetail change and
 * saves them under a row lock. The totals come from the AssetDetailSummary row when the
 * transaction cache is off and a summary exists; otherwise the context diffs are added to the
 * stored totals. A negative on-hand result is offset by recording a physical inventory change for
 * the missing quantity.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityListImpl;

public final class AssetQuantityJava {
    /**
     * Returned by quantity() for null or any zero, so every total written has a value.
     */
    private static final BigDecimal EMPTY_QUANTITY = new BigDecimal("0.0");

    private AssetQuantityJava() {
    }

    public static Map<String, Object> updateAssetFromDetail(ExecutionContext executionContext) {
        Map<String, Object> contextMap = executionContext.getContext();
        EntityValue asset = executionContext.getEntity().find("mantle.product.asset.Asset")
                .condition("assetId", contextMap.get("assetId")).forUpdate(true).one();

        // With the transaction cache active, the summary query is skipped and the diffs are
        // applied to the stored totals.
        if (executionContext.getTransaction().isTransactionCacheActive()) {
            increment(asset, contextMap);
        } else {
            EntityList assetDetailSummaryList = executionContext.getEntity().find("mantle.product.asset.AssetDetailSummary")
                    .condition("assetId", contextMap.get("assetId"))
                    .selectFields(List.of("availableToPromiseTotal", "quantityOnHandTotal")).list();
            if (!assetDetailSummaryList.isEmpty()) {
                asset.put("availableToPromiseTotal", quantity(assetDetailSummaryList.get(0).get("availableToPromiseTotal")));
                asset.put("quantityOnHandTotal", quantity(assetDetailSummaryList.get(0).get("quantityOnHandTotal")));
            } else {
                increment(asset, contextMap);
            }
        }
        asset.update();

        // Never null here, since both branches above store a value through quantity().
        BigDecimal quantityOnHand = (BigDecimal) asset.get("quantityOnHandTotal");
        if (quantityOnHand.signum() < 0) {
            Map<String, Object> listInventoryItemInput = new LinkedHashMap<>();
            listInventoryItemInput.put("productId", asset.get("productId"));
            listInventoryItemInput.put("facilityId", asset.get("facilityId"));
            listInventoryItemInput.put("locationSeqId", asset.get("locationSeqId"));
            // Records the deficit as found stock: an on-hand of -2 gives a quantityChange of 2,
            // applied to this asset only.
            listInventoryItemInput.put("quantityChange", quantityOnHand.negate());
            listInventoryItemInput.put("varianceReasonEnumId", "InVrFound");
            EntityList assetList = new EntityListImpl((EntityFacadeImpl) executionContext.getEntity());
            assetList.add(asset);
            listInventoryItemInput.put("assetList", assetList);
            executionContext.getService().sync()
                    .name("mantle.product.AssetServices.record#PhysicalInventoryChange")
                    .parameters(listInventoryItemInput)
                    .call();
        }
        return Map.of();
    }

    /**
     * Adds the context diffs to the stored totals, counting missing values as zero, so an ATP of 5
     * with no availableToPromiseDiff becomes 5.0.
     */
    private static void increment(EntityValue asset, Map<String, Object> contextMap) {
        asset.put("availableToPromiseTotal", quantity(asset.get("availableToPromiseTotal")).add(quantity(contextMap.get("availableToPromiseDiff"))));
        asset.put("quantityOnHandTotal", quantity(asset.get("quantityOnHandTotal")).add(quantity(contextMap.get("quantityOnHandDiff"))));
    }

    /**
     * Maps null and zero of any scale to EMPTY_QUANTITY and passes other values through unchanged.
     */
    private static BigDecimal quantity(Object value) {
        return value == null || ((BigDecimal) value).signum() == 0 ? EMPTY_QUANTITY : (BigDecimal) value;
    }
}
