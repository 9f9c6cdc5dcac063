/*
 * Resolves which shipping gateway applies to one order part and runs that gateway's order-rate
 * service, using the execution context map as shared state. Header and part are loaded first, then
 * the carrier and shipment method are defaulted from the part, and the store's gateway is found if
 * the caller gave none. Each record found is written back into the context, so later condition(c)
 * lookups and called services see it. An optional auto-package service runs before the rate
 * service, and its output feeds the rate call.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderPartShippingJava {
    private OrderPartShippingJava() {}

    public static Map<String, Object> calculateOrderPartShipping(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Both lookups use the whole context as the condition map: its key fields when it holds the
        // entity's whole key, otherwise any context entry whose name matches a field of that entity.
        var h = ec.getEntity().find("mantle.order.OrderHeader").condition(c).one();
        var p = ec.getEntity().find("mantle.order.OrderPart").condition(c).one();
        c.put("orderHeader", h); c.put("orderPart", p);
        // A missing header or part returns an empty map and adds no error message.
        if (h == null || p == null) return Map.of();
        c.put("productStoreId", h.get("productStoreId"));
        // A carrier passed in by the caller wins, and the part's value is used only when the
        // context value is absent or not truthy.
        if (!truth(c.get("carrierPartyId"))) c.put("carrierPartyId", p.get("carrierPartyId"));
        if (!truth(c.get("shipmentMethodEnumId"))) c.put("shipmentMethodEnumId", p.get("shipmentMethodEnumId"));
        var store = ec.getEntity().find("mantle.product.store.ProductStore").useCache(true).condition(c).one();
        c.put("productStore", store);
        if (!truth(c.get("shippingGatewayConfigId"))) {
            // Without a carrier and a store id the gateway cannot be picked, so this returns empty
            // without an error, unlike the missing rate service below.
            if (!truth(c.get("carrierPartyId")) || !truth(c.get("productStoreId"))) return Map.of();
            var sg = ec.getEntity().find("mantle.product.store.ProductStoreShippingGateway").condition(c).one();
            // The null is stored explicitly, so the key exists in the context even when no store
            // gateway matched.
            c.put("productStoreShippingGateway", sg); c.put("shippingGatewayConfigId", sg == null ? null : sg.get("shippingGatewayConfigId"));
        }
        var gateway = ec.getEntity().find("mantle.shipment.carrier.ShippingGatewayConfig").useCache(true).condition(c).one();
        c.put("shippingGatewayConfig", gateway);
        if (gateway == null) return Map.of();
        String rate = (String) gateway.get("getOrderRateServiceName");
        if (!truth(rate)) { ec.getMessage().addError("Could not get order shipping rate, no order rate service on gateway " + gateway.get("shippingGatewayConfigId")); return Map.of(); }
        // Existing ItemShipping items matching the context are removed before rating, and only
        // when createOrderItem is truthy.
        if (truth(c.get("createOrderItem"))) ec.getEntity().find("mantle.order.OrderItem").condition(c).condition("itemTypeEnumId", "ItemShipping").deleteAll();
        String pkg = (String) gateway.get("getAutoPackageInfoName");
        if (truth(pkg)) {
            // This list is built after that delete, so removed shipping items are not passed to
            // the packaging service.
            c.put("itemInfoList", ec.getEntity().find("mantle.order.OrderItem").condition(c).list());
            Map<String, Object> r = ec.getService().sync().name(pkg).parameters(c).call();
            if (r != null) c.putAll(r);
            // Any error message present stops the flow, including one added before the packaging
            // call.
            if (ec.getMessage().hasError()) return Map.of();
        }
        Map<String, Object> result = ec.getService().sync().name(rate).parameters(c).call();
        if (result != null) c.putAll(result);
        // The rate result is both merged into the context and returned, and a null result gives an
        // empty map.
        return result == null ? Map.of() : result;
    }

    private static boolean truth(Object v) { return JavaTemplateExpander.truth(v); }
}
