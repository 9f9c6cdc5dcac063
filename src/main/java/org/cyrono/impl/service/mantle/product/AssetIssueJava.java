/*
 * Issues a quantity of a product to a shipment from inventory assets. It resolves the product and
 * facility from an order item or a passed asset, then builds a base map of keys shared by every
 * issuance record. It walks the candidate assets, with the passed asset first and the rest in
 * received order, taking available-to-promise capped by quantity on hand unless the facility
 * allows over-issue. Each allocation goes through issue, which extends a matching issuance or
 * creates one and then lowers the asset quantity. When no asset exists and over-issue is allowed,
 * an empty asset is created and issued against. Errors go to the message facade, and every path
 * returns an empty map.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ArtifactExecutionFacadeImpl;
import org.cyrono.util.JavaTemplateExpander;

public final class AssetIssueJava {
    private final ExecutionContext ec;
    private final Map<String, Object> c;
    /**
     * Set by run before any call to issue, which reads it for both filters and inputs.
     */
    private Map<String, Object> base;

    private AssetIssueJava(ExecutionContext ec) {
        this.ec = ec;
        this.c = ec.getContext();
    }

    /**
     * Each call gets a new instance, so ec, the context and base are never shared between runs.
     */
    public static Map<String, Object> issueAsset(ExecutionContext ec) {
        return new AssetIssueJava(ec).run();
    }

    private Map<String, Object> run() {
        EntityValue passed = truth(c.get("assetId")) ? ec.getEntity().find("mantle.product.asset.Asset")
                .condition("assetId", c.get("assetId")).one() : null;
        BigDecimal quantity = (BigDecimal) c.get("quantity");
        // A zero quantity is reported as info and ends the run without error.
        if (quantity.signum() == 0) {
            ec.getMessage().addMessage(ec.getResource().expand("Not issuing zero quantity for shipment ${shipmentId}", ""));
            return Map.of();
        }

        // The origin facility of the first route segment wins over any facilityId in the context.
        EntityList routes = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment")
                .condition("shipmentId", c.get("shipmentId")).orderBy("shipmentRouteSegmentSeqId").limit(1).list();
        Object facilityId = routes.isEmpty() ? c.get("facilityId") : routes.get(0).get("originFacilityId");
        Object productId;
        EntityValue item = null;
        EntityValue store = null;
        EntityValue part = null;
        // With an order item, an unresolved facility falls back first to the order part's
        // facility, then to the product store's inventory facility.
        if (truth(c.get("orderId")) && truth(c.get("orderItemSeqId"))) {
            EntityValue header = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", c.get("orderId")).one();
            item = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", c.get("orderId"))
                    .condition("orderItemSeqId", c.get("orderItemSeqId")).one();
            c.put("orderItem", item);
            productId = item.get("productId");
            if (!truth(facilityId)) {
                // The order part is kept so the owner lookup below can reuse it.
                part = item.findRelatedOne("mantle.order.OrderPart", null, null);
                facilityId = part.get("facilityId");
            }
            if (!truth(facilityId)) {
                store = header.findRelatedOne("mantle.product.store.ProductStore", null, null);
                facilityId = get(store, "inventoryFacilityId");
            }
            if (!truth(facilityId)) {
                String itemName = ec.getResource().expand("OrderItemNameTemplate", "");
                ec.getMessage().addError("Could not find inventory facility for shipment " + c.get("shipmentId")
                        + " and order item " + itemName);
                return Map.of();
            }
        } else if (passed != null) {
            productId = passed.get("productId");
            facilityId = passed.get("facilityId");
        } else {
            return error("Cannot issue asset for Shipment ${shipmentId} without either assetId or orderId and orderItemSeqId");
        }
        c.put("productId", productId);
        c.put("facilityId", facilityId);
        if (!truth(productId)) return error("Could not find product for shipment ${shipmentId} asset ${assetId} order item ${orderId}:${orderItemSeqId}");

        EntityValue facility = ec.getEntity().find("mantle.facility.Facility").condition("facilityId", facilityId)
                .useCache(true).one();
        if (facility == null) return error("Could not find facility to issue asset from for shipment ${shipmentId}");

        // These keys are copied into every issuance, detail and quantity-change input, and issue
        // uses those set among them to find an existing issuance to extend.
        base = fields("productId", productId, "orderId", c.get("orderId"), "orderItemSeqId", c.get("orderItemSeqId"),
                "invoiceId", c.get("invoiceId"), "invoiceItemSeqId", c.get("invoiceItemSeqId"),
                "shipmentId", c.get("shipmentId"), "shipmentItemSourceId", c.get("shipmentItemSourceId"));

        // The store's organization is the owner only when the facility fallback loaded the store.
        // Otherwise an order item supplies the order part's vendor, and with a passed asset alone
        // the owner stays empty, so the search is not filtered by owner.
        Object owner = get(store, "organizationPartyId");
        if (!truth(owner) && item != null) {
            if (part == null) part = item.findRelatedOne("mantle.order.OrderPart", null, null);
            owner = part.get("vendorPartyId");
        }
        c.put("ownerPartyId", owner);

        // Candidates are available assets of the same product and facility, ordered oldest
        // received first.
        EntityFind find = ec.getEntity().find("mantle.product.asset.Asset")
                .condition("productId", productId).condition("facilityId", facilityId)
                .condition("statusId", "AstAvailable");
        if (truth(owner)) find.condition("ownerPartyId", owner);
        EntityList assets = find.orderBy("receivedDate").list();
        if (passed != null) {
            // The passed asset is moved to the front whatever its status, so it is drawn from
            // before the others.
            assets.removeIf(asset -> passed.get("assetId").equals(asset.get("assetId")));
            assets.add(0, passed);
        }
        boolean overQoh = "Y".equals(facility.get("assetAllowIssueOverQoh"));

        if (!assets.isEmpty()) {
            BigDecimal remaining = quantity;
            EntityValue last = null;
            // Example, without over-issue and a request of 10: asset A with ATP 4 and QOH 3 gives
            // 3, leaving 7; asset B with ATP 10 and QOH 10 gives 7, leaving 0. Last is set before
            // the skip, so it ends as the final asset in the list.
            for (EntityValue asset : assets) {
                last = asset;
                if (remaining.signum() <= 0) continue;
                BigDecimal amount = ((BigDecimal) asset.get("availableToPromiseTotal")).min(remaining);
                if (amount.signum() <= 0) continue;
                if (!overQoh) {
                    BigDecimal qoh = (BigDecimal) asset.get("quantityOnHandTotal");
                    if (qoh.signum() <= 0) continue;
                    amount = amount.min(qoh);
                }
                remaining = remaining.subtract(amount);
                issue(asset.get("assetId"), amount);
                if (ec.getMessage().hasError()) return Map.of();
            }

            // A leftover quantity either goes onto the last asset, pushing its on-hand quantity
            // negative when over-issue is allowed, or is logged with the execution stack and
            // reported as an error.
            if (remaining.signum() > 0 && last != null) {
                c.put("quantityRemaining", remaining);
                c.put("lastAsset", last);
                if (overQoh) {
                    issue(last.get("assetId"), remaining);
                } else {
                    ec.getLogger().warn("Unable to issue " + remaining + " of " + quantity + ", insufficient inventory on hand for shipment "
                            + c.get("shipmentId") + " order " + c.get("orderId") + " asset " + c.get("assetId") + " lastAsset " + last.get("assetId")
                            + " " + last.get("availableToPromiseTotal") + "/" + last.get("quantityOnHandTotal")
                            + " stack: " + ((ArtifactExecutionFacadeImpl) ec.getArtifactExecution()).getStackNameString());
                    return error("Unable to issue ${quantityRemaining} out of quantity requested ${quantity}, insufficient inventory on hand for shipment ${shipmentId}");
                }
            }
        } else if (overQoh) {
            // The new asset starts at zero on hand and zero available, and the negative detail
            // below takes both below zero by the issued quantity.
            Map<String, Object> created = call("create#mantle.product.asset.Asset", fields("assetTypeEnumId", "AstTpInventory", "hasQuantity", "Y",
                    "statusId", "AstAvailable", "productId", productId, "facilityId", facilityId,
                    "ownerPartyId", owner, "receivedDate", ec.getUser().getNowTimestamp(),
                    "availableToPromiseTotal", 0, "quantityOnHandTotal", 0));
            if (ec.getMessage().hasError()) return Map.of();
            Object id = created.get("assetId");
            Map<String, Object> input = new LinkedHashMap<>(base);
            input.putAll(fields("assetId", id, "issuedDate", c.get("issuedDate"),
                    "issuedByUserId", ec.getUser().getUserId(), "quantity", quantity));
            Map<String, Object> issuance = call("create#mantle.product.issuance.AssetIssuance", input);
            if (ec.getMessage().hasError()) return Map.of();
            input = new LinkedHashMap<>(base);
            input.putAll(fields("assetId", id, "effectiveDate", c.get("issuedDate"),
                    "quantityOnHandDiff", quantity.negate(), "availableToPromiseDiff", quantity.negate(),
                    "assetIssuanceId", issuance.get("assetIssuanceId")));
            call("create#mantle.product.asset.AssetDetail", input);
        } else {
            return error("No assets found to issue to shipment ${shipmentId} with product ${productId} facility ${facilityId} and owner ${ownerPartyId}");
        }
        return Map.of();
    }

    /**
     * Issuances for the same shipment and asset that also match every set base key are extended;
     * for example, an existing quantity of 2 plus 3 becomes 5. Otherwise a new issuance is
     * created, and in both cases the asset quantity is lowered through the quantity-change
     * service.
     */
    private void issue(Object assetId, BigDecimal quantity) {
        EntityFind find = ec.getEntity().find("mantle.product.issuance.AssetIssuance")
                .condition("shipmentId", c.get("shipmentId")).condition("assetId", assetId);
        for (String key : List.of("shipmentItemSourceId", "orderId", "orderItemSeqId", "invoiceId", "invoiceItemSeqId")) {
            if (truth(base.get(key))) find.condition(key, base.get(key));
        }
        EntityList existing = find.list();
        Object issuanceId;
        if (!existing.isEmpty()) {
            EntityValue issuance = existing.get(0);
            issuanceId = issuance.get("assetIssuanceId");
            call("update#mantle.product.issuance.AssetIssuance", fields("assetIssuanceId", issuanceId,
                    "quantity", ((BigDecimal) issuance.get("quantity")).add(quantity)));
        } else {
            Map<String, Object> input = new LinkedHashMap<>(base);
            input.putAll(fields("assetId", assetId, "issuedDate", c.get("issuedDate"),
                    "issuedByUserId", ec.getUser().getUserId(), "quantity", quantity));
            issuanceId = call("create#mantle.product.issuance.AssetIssuance", input).get("assetIssuanceId");
        }
        // Skips the quantity change if saving the issuance failed, so stock is not reduced without
        // an issuance.
        if (ec.getMessage().hasError()) return;
        Map<String, Object> input = new LinkedHashMap<>(base);
        input.putAll(fields("assetId", assetId, "effectiveDate", c.get("issuedDate"),
                "quantityDiff", quantity.negate(), "assetIssuanceId", issuanceId));
        call("mantle.product.AssetServices.change#AssetQuantity", input);
    }

    private Map<String, Object> error(String key) {
        ec.getMessage().addError(ec.getResource().expand(key, ""));
        return Map.of();
    }

    /**
     * A null service result becomes an empty map, so callers can call get on the result without a
     * null check.
     */
    private Map<String, Object> call(String name, Map<String, Object> input) {
        Map<String, Object> out = ec.getService().sync().name(name).parameters(input).call();
        return out == null ? Map.of() : out;
    }

    /**
     * Accepts a null map, such as a product store that was never loaded, and then returns null.
     */
    private static Object get(Map<?, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Takes alternating name and value arguments, so the count must be even and each name must be
     * a String.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
