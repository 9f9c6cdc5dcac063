/*
 * Issues inventory assets toward a shipment item source's quantity, taken from the origin facility
 * of the shipment's highest-numbered route segment. issueAnyAsset builds one instance per call.
 * run fills the shared fields (facility, owners, pools and the base issue parameters) that assets,
 * issueAvailable and issue read, and sets remaining, which the later passes reduce. Issuing runs
 * in up to three passes: assets with available-to-promise quantity; then, with forceIssueOther,
 * assets with quantity on hand after displacing their reservations; then, if the facility allows
 * issue over quantity on hand, the whole rest. Every exit reports quantityRemaining.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AnyAssetShipmentIssueJava {
    private final ExecutionContext ec;
    private final Map<String, Object> c;
    /**
     * Owner party plus the toPartyId of each current PrtOrgRollup relationship from it; used to
     * restrict which assets may be issued.
     */
    private final Set<Object> owners = new HashSet<>();
    private Collection<?> pools;
    private EntityValue facility;
    private Object facilityId;
    private Object productId;
    /**
     * Quantity still to issue. It starts as the requested quantity and is reported by output even
     * on early exits.
     */
    private BigDecimal remaining;
    /**
     * Link fields copied into every issue#Asset call.
     */
    private Map<String, Object> base;

    private AnyAssetShipmentIssueJava(ExecutionContext ec) {
        this.ec = ec;
        this.c = ec.getContext();
    }

    public static Map<String, Object> issueAnyAsset(ExecutionContext ec) {
        return new AnyAssetShipmentIssueJava(ec).run();
    }

    private Map<String, Object> run() {
        remaining = (BigDecimal) c.get("quantity");

        EntityValue shipmentItemSource = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("shipmentItemSourceId", c.get("shipmentItemSourceId")).one();
        if (shipmentItemSource == null) {
            ec.getMessage().addError(ec.getResource().expand("Could not find ShipmentItemSource with ID ${shipmentItemSourceId}", null));
            return output();
        }
        Object shipmentId = shipmentItemSource.get("shipmentId");
        c.put("shipmentId", shipmentId);

        EntityValue shipment = shipmentItemSource.findRelatedOne("shipment", false, false);

        // Sorted descending, so element 0 is the segment with the highest sequence id.
        EntityList shipmentRouteSegmentList = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment")
                .condition("shipmentId", shipmentId).orderBy("-shipmentRouteSegmentSeqId").list();
        facilityId = shipmentRouteSegmentList.isEmpty() ? null : shipmentRouteSegmentList.get(0).get("originFacilityId");
        // A missing facility gives only a warning, not an error, and the full quantity is reported
        // as remaining.
        if (!truth(facilityId)) {
            ec.getMessage().addMessage(ec.getResource().expand("No origin Facility found for Shipment ${shipmentId}, ShipmentItemSource ${shipmentItemSourceId}, not trying to issue other inventory", null), "warning");
            return output();
        }
        facility = ec.getEntity().find("mantle.facility.Facility").useCache(true).condition("facilityId", facilityId).one();

        productId = shipmentItemSource.get("productId");
        Object productStoreId = shipment.get("productStoreId");
        Object ownerPartyId = shipment.get("fromPartyId");
        Object toPartyId = shipment.get("toPartyId");
        // The store's organization stands in as owner only when the shipment has no fromPartyId.
        if (truth(productStoreId) && !truth(ownerPartyId)) {
            EntityValue productStore = ec.getEntity().find("mantle.product.store.ProductStore")
                    .condition("productStoreId", productStoreId).one();
            ownerPartyId = get(productStore, "organizationPartyId");
        }
        if (truth(ownerPartyId)) {
            owners.add(ownerPartyId);
            EntityList roleRelList = ec.getEntity().find("mantle.party.PartyRelationship").useCache(true).conditionDate("fromDate", "thruDate", null)
                    .condition("relationshipTypeEnumId", "PrtOrgRollup").condition("fromPartyId", ownerPartyId)
                    .condition("toPartyId", EntityCondition.NOT_EQUAL, null).list();
            for (EntityValue roleRel : roleRelList) owners.add(roleRel.get("toPartyId"));
        }

        Map<String, Object> getAssetPoolsResult = call("mantle.product.AssetServices.get#AssetPools", fields(
                "productStoreId", productStoreId, "vendorPartyId", ownerPartyId, "customerPartyId", toPartyId));
        if (ec.getMessage().hasError()) return output();
        pools = (Collection<?>) getAssetPoolsResult.get("assetPoolIdSet");
        // workEffortOnly limits the issue links to workEffortId; otherwise shipment, order item
        // and invoice item ids are linked.
        base = truth(c.get("workEffortOnly")) ? fields("workEffortId", c.get("workEffortId")) :
                fields("shipmentId", shipmentId, "shipmentItemSourceId", c.get("shipmentItemSourceId"), "orderId", shipmentItemSource.get("orderId"),
                        "orderItemSeqId", shipmentItemSource.get("orderItemSeqId"), "invoiceId", shipmentItemSource.get("invoiceId"),
                        "invoiceItemSeqId", shipmentItemSource.get("invoiceItemSeqId"));

        // Pass one uses available-to-promise quantity. It returns false only on a service error,
        // so leftover quantity goes on to the next checks.
        if (!issueAvailable("availableToPromiseTotal", false)) return output();
        // Pass two runs only when something remains and forceIssueOther is set.
        if (truth(remaining) && truth(c.get("forceIssueOther"))) {
            if (!issueAvailable("quantityOnHandTotal", true)) return output();
            // Pass three issues everything still remaining. It uses the most recently received
            // matching asset, or an ad hoc asset when none matches.
            if (truth(remaining) && "Y".equals(get(facility, "assetAllowIssueOverQoh"))) {
                EntityList existingAssetList = assets().orderBy("-receivedDate,-assetId").limit(1).list();
                Object assetId;
                if (!existingAssetList.isEmpty()) {
                    assetId = existingAssetList.get(0).get("assetId");
                } else {
                    Map<String, Object> createResult = call("mantle.product.AssetServices.create#ProductAssetAdHoc", fields(
                            "productId", productId, "facilityId", facilityId, "ownerPartyId", ownerPartyId, "createdDate", c.get("nowTimestamp")));
                    if (ec.getMessage().hasError()) return output();
                    assetId = createResult.get("assetId");
                }
                issue(assetId, remaining);
                if (ec.getMessage().hasError()) return output();
                // The rest was issued in one call, so nothing remains.
                remaining = new BigDecimal("0.0");
            }
        }
        return output();
    }

    /**
     * Matches available assets of this product at this facility. The owner filter is dropped when
     * the facility allows other owners or when no owner was found. With pools, assets in those
     * pools or in no pool match; without pools, only assets with no pool match.
     */
    private EntityFind assets() {
        EntityFind result = ec.getEntity().find("mantle.product.asset.Asset").condition("productId", productId)
                .condition("facilityId", facilityId).condition("statusId", "AstAvailable");
        if (!"Y".equals(get(facility, "assetAllowOtherOwner")) && !owners.isEmpty()) {
            result.condition("ownerPartyId", EntityCondition.IN, owners);
        }
        if (truth(pools)) {
            result.condition(ec.getEntity().getConditionFactory().makeCondition("assetPoolId", EntityCondition.IN, pools, true));
        } else {
            result.condition("assetPoolId", null);
        }
        return result;
    }

    /**
     * Walks the oldest received assets first and caps each issue at remaining. Example: remaining
     * 10 and assets holding 4 and 8 give issues of 4 and then 6, reaching zero and stopping.
     * Returns false only when a service call reports an error; running out of assets still returns
     * true.
     */
    private boolean issueAvailable(String quantityField, boolean displaceReservations) {
        EntityList assetList = assets().condition(quantityField, EntityCondition.GREATER_THAN, new BigDecimal("0.0"))
                .orderBy("receivedDate,assetId").list();
        for (EntityValue asset : assetList) {
            BigDecimal quantity = (BigDecimal) asset.get(quantityField);
            if (quantity.compareTo(remaining) > 0) quantity = remaining;
            if (!truth(quantity)) continue;
            // In the on-hand pass, reservations are displaced first, so the issued quantity is not
            // still held for other requests.
            if (displaceReservations) {
                call("mantle.product.AssetServices.displace#AssetReservations", fields("assetId", asset.get("assetId"), "quantity", quantity));
                if (ec.getMessage().hasError()) return false;
            }
            issue(asset.get("assetId"), quantity);
            if (ec.getMessage().hasError()) return false;
            remaining = remaining.subtract(quantity);
            if (remaining.signum() == 0) break;
        }
        return true;
    }

    /**
     * The base map is copied so that per-issue values never leak into it; quantity, issuedDate and
     * assetId override any base keys of the same name.
     */
    private void issue(Object assetId, BigDecimal quantity) {
        Map<String, Object> parameters = new LinkedHashMap<>(base);
        parameters.putAll(fields("quantity", quantity, "issuedDate", c.get("issuedDate"), "assetId", assetId));
        call("mantle.product.AssetServices.issue#Asset", parameters);
    }

    /**
     * A null service result becomes an empty map so callers can read keys directly. Errors are
     * detected separately through the message facade.
     */
    private Map<String, Object> call(String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    private Map<String, Object> output() { return fields("quantityRemaining", remaining); }

    private static Object get(Map<?, ?> map, String key) { return map == null ? null : map.get(key); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * Takes alternating key and value arguments, so the count must be even; for example, ("a", 1,
     * "b", 2) gives {a=1, b=2} in order.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
