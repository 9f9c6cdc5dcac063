/*
 * Issues a quantity against an asset reservation. It first checks the quantity against the
 * reservation's unissued amount and, unless the asset's facility allows issuing over on-hand,
 * against the asset's on-hand total. It then adds to a matching AssetIssuance or creates one, and
 * records a negative on-hand AssetDetail that carries the issuance id, so the issuance has to
 * exist first. Last, it lowers or deletes the reservation and may mark a single serialized asset
 * delivered. The entry method reads its inputs from the execution context map and writes asset,
 * shipmentItemSource, shipmentId and the create results back into it. The private helpers read a
 * missing entity as null fields and a null quantity as zero.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AssetReservationIssueJava {
    private AssetReservationIssueJava() {
    }

    /**
     * Returns an empty map when a check fails: a zero quantity adds only a warning, and an
     * over-issue adds an error. On success it returns a copy of the whole context.
     */
    public static Map<String, Object> issueAssetReservation(
            org.cyrono.context.ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
    org.cyrono.entity.EntityValue assetReservation = (org.cyrono.entity.EntityValue) context.get("assetReservation");
    // A missing quantity reads as zero through dec, so it takes the zero-quantity warning path.
    java.math.BigDecimal quantity = dec(context.get("quantity"));

    if (quantity.signum() == 0) {
        ec.getMessage().addMessage("Not issuing zero quantity against AssetReservation " + get(assetReservation, "assetReservationId"), "warning");
        return Map.of();
    }

    // Example: with quantityNotIssued 3, a quantity of 5 is rejected. A quantity of 3 passes and
    // later brings the reservation to 0, which deletes it.
    if (quantity.compareTo(dec(get(assetReservation, "quantityNotIssued"))) > 0) {
        ec.getMessage().addError("For reservation " + get(assetReservation, "assetReservationId") + " tried to issue quantity " + quantity + " which is greater than quantity not issued " + get(assetReservation, "quantityNotIssued") + " for the reservation");
        return Map.of();
    }

    // make sure asset quantityOnHandTotal is sufficient
    org.cyrono.entity.EntityValue asset = (org.cyrono.entity.EntityValue) get(assetReservation, "asset");
            context.put("asset", asset);
    // When the reservation has no asset, facility stays null and the on-hand check below applies.
    // The on-hand total then reads as zero, so any positive quantity is rejected.
    org.cyrono.entity.EntityValue facility = asset == null ? null
            : ec.getEntity().find("mantle.facility.Facility").useCache(Boolean.valueOf(true)).condition("facilityId", get(asset, "facilityId")).one();
    // Only the exact value "Y" on the facility lifts the on-hand check.
    if (!("Y".equals(get(facility, "assetAllowIssueOverQoh")))) {
        if (quantity.compareTo(dec(get(asset, "quantityOnHandTotal"))) > 0) {
            ec.getMessage().addError("For reservation " + get(assetReservation, "assetReservationId") + " tried to issue quantity " + quantity + " which is greater than quantity on hand " + get(asset, "quantityOnHandTotal") + " for asset " + get(asset, "assetId"));
            return Map.of();
        }
    }

            org.cyrono.entity.EntityValue shipmentItemSource = null;
    // Without a shipmentItemSourceId, shipmentItemSource stays null, so the invoice fields taken
    // from it below come out null. With one, shipmentId is taken from the source only when the
    // caller gave none.
    if (truth(context.get("shipmentItemSourceId"))) {
        // The condition uses only the whole key (shipmentItemSourceId), so the key alone
        // selects the record.
        shipmentItemSource = ec.getEntity().find("mantle.shipment.ShipmentItemSource").condition("shipmentItemSourceId", context.get("shipmentItemSourceId")).one();
        context.put("shipmentItemSource", shipmentItemSource);
        if (!truth(context.get("shipmentId"))) {
            context.put("shipmentId", get(shipmentItemSource, "shipmentId"));
        }
    }

            // check for existing (just for robustness, no separate service now), adjust quantity if found
    org.cyrono.entity.EntityFind assetIssuanceFind = ec.getEntity().find("mantle.product.issuance.AssetIssuance")
            .condition("assetReservationId", get(assetReservation, "assetReservationId"));
    // Each of these ids narrows the lookup only when the caller supplied it; with none given, any
    // issuance on this reservation matches.
    for (String coName : new String[]{"shipmentId", "shipmentItemSourceId", "workEffortId"}) {
        if (truth(context.get(coName))) {
            assetIssuanceFind.condition(coName, context.get(coName));
        }
    }
    org.cyrono.entity.EntityList assetIssuanceList = assetIssuanceFind.list();

    Object assetIssuanceId;
    // Only the first issuance in list order is updated. Its quantity grows by the issued amount,
    // and its invoice fields are kept when set, otherwise filled from the shipment item source.
    if (!(assetIssuanceList.isEmpty())) {
                org.cyrono.entity.EntityValue assetIssuance = assetIssuanceList.get(0);
        assetIssuanceId = get(assetIssuance, "assetIssuanceId");
        call(ec, "update#mantle.product.issuance.AssetIssuance", fields(
                "assetIssuanceId", assetIssuanceId,
                "quantity", dec(get(assetIssuance, "quantity")).add(quantity),
                "invoiceId", or(get(assetIssuance, "invoiceId"), get(shipmentItemSource, "invoiceId")),
                "invoiceItemSeqId", or(get(assetIssuance, "invoiceItemSeqId"), get(shipmentItemSource, "invoiceItemSeqId"))));
    } else {
        Map<String, Object> aiResult = call(ec, "create#mantle.product.issuance.AssetIssuance", fields(
                "assetId", get(assetReservation, "assetId"),
                "assetReservationId", get(assetReservation, "assetReservationId"),
                "orderId", get(assetReservation, "orderId"),
                "orderItemSeqId", get(assetReservation, "orderItemSeqId"),
                "invoiceId", get(shipmentItemSource, "invoiceId"),
                "invoiceItemSeqId", get(shipmentItemSource, "invoiceItemSeqId"),
                "shipmentId", context.get("shipmentId"),
                "shipmentItemSourceId", context.get("shipmentItemSourceId"),
                "workEffortId", context.get("workEffortId"),
                "productId", get(assetReservation, "productId"),
                "issuedDate", context.get("issuedDate"),
                "issuedByUserId", ec.getUser().getUserId(),
                "quantity", quantity));
        // Copies the create outputs, assetIssuanceId among them, into the context so they appear
        // in the returned map.
        assetIssuanceId = aiResult.get("assetIssuanceId");
        context.putAll(aiResult);
    }

    // The on-hand change is the negated quantity, dated at issuedDate: issuing 2 records -2 for
    // the asset.
    call(ec, "create#mantle.product.asset.AssetDetail", fields(
            "assetId", get(assetReservation, "assetId"),
            "effectiveDate", context.get("issuedDate"),
            "quantityOnHandDiff", quantity.negate(),
            "assetReservationId", get(assetReservation, "assetReservationId"),
            "shipmentId", context.get("shipmentId"),
            "workEffortId", context.get("workEffortId"),
            "productId", get(assetReservation, "productId"),
            "assetIssuanceId", assetIssuanceId,
            "orderId", get(assetReservation, "orderId"),
            "orderItemSeqId", get(assetReservation, "orderItemSeqId")));

    // finally update the AssetReservation
    assetReservation.set("quantityNotIssued", dec(get(assetReservation, "quantityNotIssued")).subtract(quantity));
            // A fully issued reservation is deleted; otherwise update saves the lower amount.
            // Example: 5 not issued, issue 2, and 3 is saved.
            if (dec(get(assetReservation, "quantityNotIssued")).signum() == 0) {
        assetReservation.delete();
    } else {
        assetReservation.update();
    }

    // if serialized, set Asset to AstDelivered
    // NOTE: this is weak logic about determining if serialized, but good enough
    if (truth(get(asset, "serialNumber")) && quantity.compareTo(BigDecimal.ONE) == 0
            && ((dec(get(asset, "quantityOnHandTotal")).compareTo(BigDecimal.ONE) == 0) || "N".equals(get(asset, "hasQuantity")))) {
                // The new owner is the order part's customer when there is one, otherwise the
                // asset's current owner.
                Object changeToCustomerId = get(asset, "ownerPartyId");
        org.cyrono.entity.EntityValue orderItem = (org.cyrono.entity.EntityValue) get(assetReservation, "orderItem");
                org.cyrono.entity.EntityValue orderPart = orderItem == null ? null : orderItem.findRelatedOne("mantle.order.OrderPart", null, null);
        if (truth(get(orderPart, "customerPartyId"))) {
            changeToCustomerId = get(orderPart, "customerPartyId");
        }

        call(ec, "update#mantle.product.asset.Asset", fields(
                "assetId", get(asset, "assetId"),
                "statusId", "AstDelivered",
                "ownerPartyId", changeToCustomerId));
    }

            // A new map, so later changes to the context map do not show in the returned result.
            return new LinkedHashMap<>(context);
        }

    private static Map<String, Object> call(org.cyrono.context.ExecutionContext ec, String serviceName, Map<String, Object> parameters) {
        return ec.getService().sync().name(serviceName).parameters(parameters).call();
    }

    private static boolean truth(Object value) {
        return org.cyrono.util.JavaTemplateExpander.truth(value);
    }

    /**
     * A null becomes zero and a BigDecimal is passed through. Anything else is parsed from its
     * string form, which throws NumberFormatException on non-numeric text.
     */
    private static java.math.BigDecimal dec(Object value) {
        return value == null ? java.math.BigDecimal.ZERO
                : value instanceof java.math.BigDecimal decimal ? decimal : new java.math.BigDecimal(value.toString());
    }

    private static Object get(Map<?, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    private static Object get(org.cyrono.entity.EntityValue entity, String key) {
        return entity == null ? null : entity.get(key);
    }

    /**
     * Returns first when the template truth rules accept it, otherwise second.
     */
    private static Object or(Object first, Object second) {
        return truth(first) ? first : second;
    }

    /**
     * Arguments alternate key and value; the count must be even and each key must be a String.
     */
    private static Map<String, Object> fields(Object... keysAndValues) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
