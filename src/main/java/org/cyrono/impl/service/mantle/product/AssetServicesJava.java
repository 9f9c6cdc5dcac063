package org.cyrono.impl.service.mantle.product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AssetServicesJava {
    private AssetServicesJava() {
    }

    /**
     * Walks lotSummaryList from last to first, adding lot ids until the summed ATP covers
     * checkQuantityRemaining. For example, need 10 with ATP 4, 5, 3 from the end takes three lots.
     * If the total never covers the need, every lot is returned. An empty list returns no lots.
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

    private static Object value(Object source, String fieldName) {
        if (source instanceof Map) {
            return ((Map<?, ?>) source).get(fieldName);
        }
        if (source instanceof org.cyrono.entity.EntityValue) {
            return ((org.cyrono.entity.EntityValue) source).get(fieldName);
        }
        return null;
    }
}
