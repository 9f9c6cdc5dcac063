/*
 * Exposes product service entry points. It turns feature entities in the context into id and label
 * rows, and hands both variant-creation calls to ProductVariantsJava.
 */
package org.cyrono.impl.service.mantle.product;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class ProductServicesJava {
    private ProductServicesJava() {}

    public static Map<String, Object> productCategoryFeatureList(final ExecutionContext ec) {
        List<Map<String, Object>> result = new ArrayList<>();
        Object source = ec.getContext().get("productFeatureList");
        // A missing or non-iterable productFeatureList yields an empty list, and elements that are
        // not EntityValue are skipped.
        if (source instanceof Iterable<?> values) for (Object value : values) {
            if (value instanceof EntityValue feature) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("productFeatureId", feature.get("productFeatureId"));
                // The label comes from expanding the ProductFeatureNameTemplate resource against
                // the feature's fields.
                row.put("label", ec.getResource().expand("ProductFeatureNameTemplate", "", feature));
                result.add(row);
            }
        }
        // Map.of returns an immutable map.
        return Map.of("resultList", result);
    }

    public static Map<String, Object> createVariant(final ExecutionContext ec) { return ProductVariantsJava.createVariantProduct(ec); }

    public static Map<String, Object> createVariantCombinations(final ExecutionContext ec) { return ProductVariantsJava.createVariantCombinations(ec); }
}
