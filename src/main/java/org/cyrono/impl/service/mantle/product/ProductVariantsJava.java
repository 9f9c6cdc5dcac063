/*
 * Builds product variants from a parent product's selectable features. createVariantProducts
 * gathers those features through find#ProductFeatures, groups them by feature type into
 * dimensions, and combinations walks every pick of one feature per dimension, calling
 * create#VariantProduct for each. createVariantProduct derives the variant id and name from the
 * parent and its distinguishing features, and returns an existing variant when one matches.
 * Otherwise it clones the parent and records the variant association, feature applications and
 * category memberships. createVariantCombinations enters the same walk with dimensions already
 * supplied in the context.
 */
package org.cyrono.impl.service.mantle.product;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class ProductVariantsJava {
    private ProductVariantsJava() {}

    /**
     * Collects feature applications reached two ways: applied directly to the product, and through
     * feature groups attached to each category the product belongs to. Every query is filtered by
     * dated, and a feature reached along several paths appears once per path.
     */
    public static Map<String, Object> findProductFeatures(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext(); List<EntityValue> list = new ArrayList<>();
        var find = dated(ec, "mantle.product.feature.ProductFeatureAndAppl").condition("productId", c.get("productId"));
        // The type filter is added only when truth accepts the value, so without applTypeEnumId
        // applications of every type are returned.
        if (truth(c.get("applTypeEnumId"))) find.condition("applTypeEnumId", c.get("applTypeEnumId"));
        list.addAll(find.list());
        for (EntityValue cm : dated(ec, "mantle.product.category.ProductCategoryMember").condition("productId", c.get("productId")).list()) {
            var gAppls = dated(ec, "mantle.product.feature.ProductCategoryFeatGrpAppl").condition("productCategoryId", cm.get("productCategoryId"));
            // The group-set restriction only narrows this category's group applications; without
            // it every group attached to the category contributes its features.
            if (truth(c.get("productFeatureGroupIdSet"))) gAppls.condition("productFeatureGroupId", EntityCondition.IN, c.get("productFeatureGroupIdSet"));
            if (truth(c.get("applTypeEnumId"))) gAppls.condition("applTypeEnumId", c.get("applTypeEnumId"));
            for (EntityValue gAppl : gAppls.list()) list.addAll(dated(ec, "mantle.product.feature.ProductFeatureAndGroupAppl").condition("productFeatureGroupId", gAppl.get("productFeatureGroupId")).list());
        }
        return Map.of("productFeatureList", list);
    }

    public static Map<String, Object> createVariantProducts(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext(); EntityValue product = ec.getEntity().find("mantle.product.Product").condition(c).one();
        Map<String, Object> p = new LinkedHashMap<>(); p.put("productId", c.get("productId")); p.put("applTypeEnumId", "PfatSelectable"); p.put("productFeatureGroupIdSet", c.get("productFeatureGroupIdSet"));
        // Only selectable features become dimensions, and if the lookup left an error message no
        // variants are made.
        Map<String, Object> out = ec.getService().sync().name("mantle.product.ProductServices.find#ProductFeatures").parameters(p).call(); if (ec.getMessage().hasError()) return Map.of();
        // one feature list per feature type, each list is one dimension of the variant combinations
        Map<String, List<EntityValue>> grouped = new TreeMap<>(); for (EntityValue f : (List<EntityValue>) out.get("productFeatureList")) grouped.computeIfAbsent((String) f.get("productFeatureTypeEnumId"), k -> new ArrayList<>()).add(f);
        // TreeMap orders dimensions by feature type id. Example: Color {Red, Blue} and Size {S, M,
        // L} give six variants, with Color changing slowest. With no selectable features the
        // dimension list is empty and combinations fails its requireNonNull check.
        combinations(ec, product, new ArrayList<>(grouped.values()), new ArrayList<>(), 0);
        return Map.of();
    }

    public static Map<String, Object> createVariantCombinations(ExecutionContext ec) {
        // featureListList must be a list of dimension lists, and its order fixes the order of
        // features in each variant id.
        combinations(ec, (EntityValue) ec.getContext().get("product"), (List<List<EntityValue>>) ec.getContext().get("featureListList"), new ArrayList<>(), 0);
        return Map.of();
    }

    // picks one feature per dimension recursively and creates a variant for each complete selection
    private static void combinations(ExecutionContext ec, EntityValue product, List<List<EntityValue>> lists, List<EntityValue> selected, int index) {
        // index only reaches lists.size() when lists is empty, since recursion stops at the last
        // dimension; that case, or a null dimension, throws with this message. An empty dimension
        // list yields no variants on its branch.
        for (EntityValue f : Objects.requireNonNull(index < lists.size() ? lists.get(index) : null, "Missing variant feature dimension")) {
            // selected is one list reused across the whole walk, with slot index overwritten for
            // each pick, so the called service sees the current combination but must not keep the
            // list.
            if (selected.size() <= index) selected.add(f); else selected.set(index, f);
            if (index == lists.size() - 1) {
                Map<String, Object> p = new LinkedHashMap<>(); p.put("product", product);
                // Besides product and featureList, only these context keys reach each variant
                // call.
                for (String k : List.of("productTypeEnumId", "assetTypeEnumId", "assetClassEnumId", "copyCategoryMembers")) p.put(k, ec.getContext().get(k));
                p.put("featureList", selected);
                ec.getService().sync().name("mantle.product.ProductServices.create#VariantProduct").parameters(p).call();
            } else combinations(ec, product, lists, selected, index + 1);
        }
    }

    /**
     * Returns the id of the variant for one feature combination. It creates the variant only when
     * no product has the derived id and no existing variant carries all the features.
     */
    public static Map<String, Object> createVariantProduct(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext(); EntityValue product = (EntityValue) c.get("product");
        List<EntityValue> features = (List<EntityValue>) c.get("standardFeatureList"), cats = (List<EntityValue>) c.get("pcmList");
        // When set, the copy flags replace any supplied list with the parent's current standard
        // feature applications or category memberships.
        if (truth(c.get("copyStandardFeatures"))) features = dated(ec, "mantle.product.feature.ProductFeatureAppl").condition("productId", product.get("productId")).condition("applTypeEnumId", "PfatStandard").list();
        if (truth(c.get("copyCategoryMembers"))) cats = dated(ec, "mantle.product.category.ProductCategoryMember").condition("productId", product.get("productId")).list();
        String id = String.valueOf(truth(product.get("pseudoId")) ? product.get("pseudoId") : product.get("productId")), name = (String) product.get("productName");
        List<EntityValue> dist = (List<EntityValue>) c.get("featureList");
        // Example: pseudoId SHIRT, productName Shirt, Red (abbrev R) and Large (no abbrev, id LRG)
        // give id SHIRT_R_LRG and name Shirt Red Large.
        for (EntityValue f : values(dist)) { ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", f.get("productFeatureTypeEnumId")).useCache(true).one(); id += "_" + (truth(f.get("abbrev")) ? f.get("abbrev") : f.get("productFeatureId")); name += " " + f.get("description"); }
        // A product already stored under the derived id is returned as is, without checking its
        // features or association.
        if (ec.getEntity().find("mantle.product.Product").condition("productId", id).one() != null) return Map.of("productId", id);
        Map<String, Object> assocCond = new LinkedHashMap<>(); assocCond.put("productId", product.get("productId")); assocCond.put("productAssocTypeEnumId", "PatVariant");
        EntityList assocs = ec.getEntity().find("mantle.product.ProductAssoc").condition(assocCond).conditionDate(null, null, null).list();
        // narrow existing variants down to one that already has all of the distinguishing features
        Set<Object> ids = new HashSet<>(); for (EntityValue a : assocs) ids.add(a.get("toProductId"));
        // Each pass replaces ids with the candidates that have an application of the current
        // feature, of any type and date. Once the set is empty, the remaining features are not
        // queried.
        for (EntityValue f : values(dist)) { if (ids.isEmpty()) break; EntityList fl = ec.getEntity().find("mantle.product.feature.ProductFeatureAppl").condition("productId", EntityCondition.IN, ids).condition("productFeatureId", f.get("productFeatureId")).list(); ids = new HashSet<>(); for (EntityValue x : fl) ids.add(x.get("productId")); }
        // When several variants match, HashSet iteration order decides which id is returned.
        if (!ids.isEmpty()) return Map.of("productId", ids.iterator().next());
        EntityValue v = product.cloneValue(); v.put("productName", name); v.put("productId", id);
        for (String k : List.of("productTypeEnumId", "assetTypeEnumId", "assetClassEnumId")) if (truth(c.get(k))) v.put(k, c.get(k));
        // The clone keeps every other parent field, but its pseudoId is cleared so it does not
        // take the parent's.
        v.put("pseudoId", null); v.create();
        // The association, feature applications and memberships all start at the user's current
        // timestamp.
        Map<String, Object> assoc = new LinkedHashMap<>(); assoc.put("productId", product.get("productId")); assoc.put("toProductId", v.get("productId")); assoc.put("productAssocTypeEnumId", "PatVariant"); assoc.put("fromDate", ec.getUser().getNowTimestamp());
        create(ec, "mantle.product.ProductAssoc", assoc);
        for (EntityValue f : values(dist)) apply(ec, v, f, "PfatDistinguishing"); for (EntityValue f : values(features)) apply(ec, v, f, "PfatStandard");
        for (EntityValue cm : values(cats)) { Map<String, Object> p = new LinkedHashMap<>(); p.put("productId", v.get("productId")); p.put("productCategoryId", cm.get("productCategoryId")); p.put("fromDate", ec.getUser().getNowTimestamp()); create(ec, "mantle.product.category.ProductCategoryMember", p); }
        ec.getLogger().info("Created variant of " + product.get("productId") + ": " + v.get("productId") + ":" + v.get("productName")); return Map.of("productId", id);
    }

    /**
     * Adds conditionDate on fromDate and thruDate with no explicit moment.
     */
    private static EntityFind dated(ExecutionContext ec, String entity) { return ec.getEntity().find(entity).conditionDate("fromDate", "thruDate", null); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Turns null lists into empty ones so the loops can skip missing context values.
     */
    private static List<EntityValue> values(List<EntityValue> value) { return value == null ? List.of() : value; }
    /**
     * Calls the create service for the named entity with the given field map.
     */
    private static void create(ExecutionContext ec, String entity, Map<String, Object> values) { ec.getService().sync().name("create", entity).parameters(values).call(); }
    /**
     * Creates a feature application of the given type for the product, starting now.
     */
    private static void apply(ExecutionContext ec, EntityValue product, EntityValue feature, String applType) {
        Map<String, Object> p = new LinkedHashMap<>(); p.put("productId", product.get("productId")); p.put("productFeatureId", feature.get("productFeatureId")); p.put("fromDate", ec.getUser().getNowTimestamp()); p.put("applTypeEnumId", applType);
        create(ec, "mantle.product.feature.ProductFeatureAppl", p);
    }
}
