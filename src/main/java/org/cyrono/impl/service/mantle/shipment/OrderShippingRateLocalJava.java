/*
 * Computes a local shipping charge for one order part from its chargeable product items. The steps
 * are: read the product item types, load header, part and items, default carrier, method and
 * address from the part, and resolve the address's geo ids. Quantity, amount and weight are then
 * totalled for asset-type items. If a KIE tool is present, a rules session sets shippingTotal from
 * the context. A positive total can then be stored as a shipping order item, and the total plus
 * any item sequence id is returned.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderShippingRateLocalJava {
    private OrderShippingRateLocalJava() {}

    public static Map<String, Object> getOrderShippingRateLocal(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The enum ids in this group define which item types count as product items in the query
        // below.
        var members = ec.getEntity().find("cyrono.basic.EnumGroupMember").useCache(true).condition("enumGroupEnumId", "EngItemsProduct").list();
        List<Object> productTypes = new ArrayList<>();
        // A null list leaves productTypes empty, so the IN condition gets an empty list.
        if (members != null) for (var m : members) productTypes.add(m.get("enumId"));
        c.put("productItemTypes", productTypes);

        var header = ec.getEntity().find("mantle.order.OrderHeader").condition(c).one();
        var part = ec.getEntity().find("mantle.order.OrderPart").condition(c).one();
        c.put("orderHeader", header); c.put("orderPart", part);
        if (header == null || part == null) return Map.of();

        var items = ec.getEntity().find("mantle.order.OrderItem")
            .condition("orderId", c.get("orderId")).condition("orderPartSeqId", c.get("orderPartSeqId"))
            .condition("itemTypeEnumId", EntityCondition.IN, productTypes)
            .orderBy("orderItemSeqId").list();
        c.put("orderItemList", items);

        // The gateway is looked up before the part defaults are applied, so it matches only on
        // values already in the context.
        var gateway = ec.getEntity().find("mantle.shipment.carrier.ShippingGatewayConfig").useCache(true).condition(c).one();
        c.put("shippingGatewayConfig", gateway);
        if (!truth(c.get("carrierPartyId"))) c.put("carrierPartyId", part.get("carrierPartyId"));
        if (!truth(c.get("shipmentMethodEnumId"))) c.put("shipmentMethodEnumId", part.get("shipmentMethodEnumId"));
        if (!truth(c.get("postalContactMechId"))) c.put("postalContactMechId", part.get("postalContactMechId"));

        Map<String, Object> geoInput = new LinkedHashMap<>(); geoInput.put("contactMechId", c.get("postalContactMechId"));
        Map<String, Object> geo = ec.getService().sync().name("mantle.party.ContactServices.get#PostalAddressGeoIdSet").parameters(geoInput).call();
        if (geo != null) c.putAll(geo);

        BigDecimal count = BigDecimal.ZERO, quantity = BigDecimal.ZERO, weight = BigDecimal.ZERO, amount = BigDecimal.ZERO;
        if (items != null) for (var item : items) {
            // The related product is read per item, and items without one are skipped.
            var product = (EntityValue) item.get("mantle.product.Product");
            if (product == null) continue;
            String charge = string(product.get("chargeShipping")), type = string(product.get("productTypeEnumId"));
            // A null chargeShipping counts as chargeable, and only the four asset product types
            // are totalled.
            if ("N".equals(charge) || !Set.of("PtAsset", "PtDigitalAsset", "PtAssetUse", "PtPickAssembly").contains(type)) continue;
            // A missing quantity counts as 1.
            BigDecimal q = decimal(item.get("quantity"), BigDecimal.ONE);
            count = count.add(BigDecimal.ONE); quantity = quantity.add(q);
            amount = amount.add(q.multiply(decimal(item.get("unitAmount"), BigDecimal.ZERO)));
            var dim = ec.getEntity().find("mantle.product.ProductDimension").condition("productId", item.get("productId")).condition("dimensionTypeId", "ShippingWeight").one();
            // A missing ShippingWeight dimension counts as 1 per unit. For example, quantity 3
            // with no dimension adds 3, and quantity 3 with value 2.5 adds 7.5.
            weight = weight.add(decimal(dim == null ? null : dim.get("value"), BigDecimal.ONE).multiply(q));
        }
        c.put("itemCount", count); c.put("totalQuantity", quantity); c.put("totalWeight", weight); c.put("totalAmount", amount);
        // With no chargeable items this returns empty, though the zero totals stay in the context.
        if (count.signum() == 0) return Map.of();
        // Seeded with zero, so without the KIE tool, or if the session sets nothing, the total is
        // 0.
        c.put("shippingTotal", BigDecimal.ZERO);
        if (ec.getFactory().getToolFactory("KIE") != null) {
            c.put("kieSessionName", "OrderShippingRateKS");
            Map<String, Object> kie = ec.getService().sync().name("mantle.shipment.CarrierServices.internal#ExecuteKieSession").parameters(c).call();
            if (kie != null) c.putAll(kie);
        }
        BigDecimal total = decimal(c.get("shippingTotal"), BigDecimal.ZERO);
        // An order item is created only for a strictly positive total.
        if (truth(c.get("createOrderItem")) && total.signum() > 0) {
            Map<String, Object> input = new LinkedHashMap<>();
            input.put("orderId", c.get("orderId")); input.put("orderPartSeqId", c.get("orderPartSeqId")); input.put("itemTypeEnumId", "ItemShipping");
            input.put("quantity", BigDecimal.ONE); input.put("unitAmount", total);
            input.put("itemDescription", string(c.get("shipmentMethodEnumId")) == null ? "Shipping" : string(c.get("shipmentMethodEnumId")));
            Map<String, Object> created = ec.getService().sync().name("create#mantle.order.OrderItem").parameters(input).call();
            if (created != null) c.putAll(created);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("shippingTotal", total);
        // The key may come from the create call or may already have been in the caller's context.
        if (c.containsKey("orderItemSeqId")) out.put("orderItemSeqId", c.get("orderItemSeqId"));
        return out;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static String string(Object value) { return value == null ? null : value.toString(); }
    private static BigDecimal decimal(Object value, BigDecimal fallback) {
        if (value == null) return fallback;
        if (value instanceof BigDecimal b) return b;
        // Other numbers go through double, so Integer 2 becomes 2.0.
        if (value instanceof Number n) return BigDecimal.valueOf(n.doubleValue());
        // An unparsable string yields the fallback instead of throwing.
        try { return new BigDecimal(value.toString()); } catch (Exception e) { return fallback; }
    }
}
