/*
 * Runs a product store's promotion services against one order part. applyOrderPromotions loads the
 * order header, part, items and store promotions, maps item promo codes to their promotions, and
 * packs it all into a rule context for apply#SelectedPromotions. applySelectedPromotions calls
 * each promotion's registered service in list order with the shared context plus that promotion's
 * own parameters. It feeds each successful call's outputs into the context for the next promotion
 * and returns all outputs merged.
 */
package org.cyrono.impl.service.mantle.product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class PromotionServicesJava {
    private PromotionServicesJava() {}

    public static Map<String, Object> applySelectedPromotions(ExecutionContext ec) {
        // A shallow copy, so outputs merged below do not change the caller's map at the top level.
        Map<String, Object> ruleContext = new HashMap<>((Map<String, Object>) ec.getContext().get("ruleContext"));
        Map<String, Object> allOut = new HashMap<>(), out;

        Object applicablePromoListObj = ruleContext.get("applicablePromoList");
        // Without an iterable promotion list nothing runs and an empty map is returned.
        if (!(applicablePromoListObj instanceof Iterable<?>)) return Map.of();
        for (Object spObj : (Iterable<?>) applicablePromoListObj) {
            // Entries may be maps or EntityValues; value reads either and gives null for anything
            // else.
            String promoId = string(value(spObj, "storePromotionId"));
            try {
                Map<String, Object> parms = new HashMap<>(ruleContext);
                parms.put("itemDescription", value(spObj, "itemDescription"));
                Object parmsObj = value(spObj, "parameters");
                // Promotion parameters override same-named context keys and itemDescription, but
                // storePromotionId, promoCodeId and useLimit are put after them and win.
                if (parmsObj instanceof Iterable<?>) for (Object pnvObj : (Iterable<?>) parmsObj) parms.put(string(value(pnvObj, "parameterName")), value(pnvObj, "parameterValue"));
                parms.put("storePromotionId", promoId);
                parms.put("promoCodeId", map(ruleContext.get("promoCodesByPromo"), promoId));
                parms.put("useLimit", map(ruleContext.get("useLimitByPromo"), promoId));
                String serviceName = string(value(value(spObj, "serviceRegister"), "serviceName"));
                // Counting errors before the call lets the check below detect only errors this
                // call added, not earlier ones.
                int errorCount = ec.getMessage().getErrors().size() + ec.getMessage().getValidationErrors().size();
                out = ec.getService().sync().name(serviceName).parameters(parms).softValidate(true).disableAuthz().call();
                // A null result or any new error skips the merge, so a failing promotion leaves
                // the context unchanged for the promotions after it.
                if (out == null || ec.getMessage().getErrors().size() + ec.getMessage().getValidationErrors().size() > errorCount) continue;
                // outputs of one promotion are visible to the following ones
                ruleContext.putAll(out);
                // Later promotions overwrite same-named outputs of earlier ones.
                allOut.putAll(out);
            } catch (Throwable t) {
                // Any exception is logged and the loop moves on to the next promotion.
                ec.getLogger().log(300, "Error calling store promotion service " + promoId, t);
            }
        }

        return allOut;
    }

    private static Object value(Object value, String key) {
        if (value instanceof Map<?, ?> map) return map.get(key);
        return value instanceof EntityValue ev ? ev.get(key) : null;
    }
    private static Object map(Object value, String key) { return value instanceof Map<?, ?> map ? map.get(key) : null; }
    /**
     * null stays null rather than becoming the string null.
     */
    private static String string(Object value) { return value == null ? null : value.toString(); }

    /**
     * Applies the store promotions of the order's product store to one order part, through
     * apply#SelectedPromotions. A part with disablePromotions "Y", or an order with no store,
     * gets none. Promo codes entered on the order's items select the code of each promotion.
     */
    public static Map<String, Object> applyOrderPromotions(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object orderHeader = c.get("orderHeader");
        // A header passed in the context is used without reloading it.
        if (orderHeader == null) orderHeader = ec.getEntity().find("mantle.order.OrderHeader")
                .condition("orderId", c.get("orderId")).one();
        if (orderHeader == null) {
            ec.getMessage().addError(ec.getResource().expand("Order ${orderId} not found", ""));
            return Map.of();
        }
        EntityValue orderPart = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", c.get("orderId"))
                .condition("orderPartSeqId", c.get("orderPartSeqId")).one();
        // A missing part exits without an error, unlike a missing header.
        if (orderPart == null || "Y".equals(orderPart.get("disablePromotions"))) return Map.of();
        Object productStoreId = value(orderHeader, "productStoreId");
        if (productStoreId == null) return Map.of();

        EntityList promotions = ec.getEntity().find("mantle.product.store.ProductStorePromotion")
                .condition("productStoreId", productStoreId).list();
        if (promotions.isEmpty()) return Map.of();
        EntityList orderItemList = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", c.get("orderId"))
                .condition("orderPartSeqId", c.get("orderPartSeqId")).list();
        Map<String, Object> promoCodesByPromo = new HashMap<>();
        for (EntityValue item : orderItemList) {
            if (item.get("promoCodeId") == null) continue;
            EntityValue code = ec.getEntity().find("mantle.product.store.ProductStorePromoCode")
                    .condition("promoCodeId", item.get("promoCodeId")).one();
            // Codes without a promotion are ignored. When several items carry codes for the same
            // promotion, the last item read wins. Keys are stringified to match the string
            // promotion id that applySelectedPromotions looks up.
            if (code != null && code.get("storePromotionId") != null)
                promoCodesByPromo.put(string(code.get("storePromotionId")), code.get("promoCodeId"));
        }
        // Every promotion of the store is applicable here, in the order the query returned them.
        List<Object> applicablePromoList = new ArrayList<>(promotions);
        Map<String, Object> ruleContext = new HashMap<>();
        ruleContext.put("orderId", c.get("orderId"));
        ruleContext.put("orderPartSeqId", c.get("orderPartSeqId"));
        ruleContext.put("orderHeader", orderHeader);
        ruleContext.put("orderPart", orderPart);
        ruleContext.put("orderItemList", orderItemList);
        ruleContext.put("productStoreId", productStoreId);
        ruleContext.put("applicablePromoList", applicablePromoList);
        ruleContext.put("promoCodesByPromo", promoCodesByPromo);
        // Left empty, so each promotion receives a null useLimit.
        ruleContext.put("useLimitByPromo", new HashMap<>());
        Map<String, Object> out = ec.getService().sync().name("mantle.product.PromotionServices.apply#SelectedPromotions")
                .parameter("ruleContext", ruleContext).call();
        // Returns the merged promotion outputs, with a null result turned into an empty map.
        return out == null ? Map.of() : out;
    }
}
