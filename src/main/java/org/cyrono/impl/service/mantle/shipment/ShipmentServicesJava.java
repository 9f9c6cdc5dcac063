/*
 * Shipment helper services that download a carrier label over HTTP, create a shipment with a route
 * segment, add a package, and top up a shipment item's quantity. Each reads its inputs from the
 * execution context and copies only the non-null fields it recognises into the parameters of
 * create or update entity services. Each returns a small result map. downloadLabel reports
 * download problems as messages and logs exceptions instead of letting them escape.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.RestClient;

public final class ShipmentServicesJava {

    private ShipmentServicesJava() {}

    /**
     * The result holds labelImage, a SerialBlob of the response body, and its contentType, but
     * only for a 200 response with a non-empty body. A missing or empty labelUrl, any other
     * status, an empty body or an exception gives an empty map. The last three of these also add a
     * message naming the package and route segment.
     */
    public static Map<String, Object> downloadLabel(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        String labelUrl = context.get("labelUrl") == null ? null : context.get("labelUrl").toString();
        if (labelUrl == null || labelUrl.isEmpty()) return Map.of();

        Object packageRouteSeg = context.get("packageRouteSeg");
        // The package and route segment ids are used only in messages, and they come out empty
        // when packageRouteSeg is not an EntityValue.
        String packageId = field(packageRouteSeg, "shipmentPackageSeqId");
        String routeId = field(packageRouteSeg, "shipmentRouteSegmentSeqId");
        try {
            RestClient.RestResponse response = ec.getService().rest().method("GET").uri(labelUrl).call();
            if (response.getStatusCode() != 200) {
                ec.getMessage().addMessage("Error downloading label for package " + packageId +
                        " route segment " + routeId + ": " + response.getReasonPhrase());
            } else {
                byte[] bytes = response.bytes();
                String contentType = response.getContentType();
                if (bytes == null || bytes.length == 0) {
                    ec.getMessage().addMessage("Got empty response downloading label for package " + packageId +
                            " route segment " + routeId);
                } else if (bytes.length > 0) {
                    return Map.of("labelImage", new SerialBlob(bytes), "contentType", contentType);
                }
            }
        } catch (Exception e) {
            ec.getLogger().log(200, "Error downloading label for package " + packageId +
                    " route segment " + routeId + " at " + labelUrl + ": " + e, e);
            ec.getMessage().addMessage("Error downloading label for package " + packageId +
                    " route segment " + routeId + ": " + e);
        }
        return Map.of();
    }

    /**
     * Returns an empty string rather than null when the value is not an entity or the field is
     * unset.
     */
    private static String field(Object value, String name) {
        if (value instanceof EntityValue entityValue) {
            Object field = entityValue.get(name);
            return field == null ? "" : field.toString();
        }
        return "";
    }

    /**
     * Creates a shipment (status ShipInput unless given) with one route segment that carries the
     * carrier, method, origin and destination given. Returns shipmentId and
     * shipmentRouteSegmentSeqId.
     */
    public static Map<String, Object> createShipment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> shipmentIn = new LinkedHashMap<>();
        for (String field : List.of("shipmentTypeEnumId", "statusId", "fromPartyId", "toPartyId", "productStoreId",
                "costUomId", "priority", "entryDate", "handlingInstructions", "estimatedShipDate", "estimatedReadyDate",
                "estimatedArrivalDate", "shipAfterDate", "shipBeforeDate", "otherPartyOrderId", "originId",
                "signatureRequiredEnumId", "systemMessageRemoteId")) {
            if (c.get(field) != null) shipmentIn.put(field, c.get(field));
        }
        // The status defaults to ShipInput and entryDate to the user's current timestamp when the
        // caller leaves them out.
        if (shipmentIn.get("statusId") == null) shipmentIn.put("statusId", "ShipInput");
        if (shipmentIn.get("entryDate") == null) shipmentIn.put("entryDate", ec.getUser().getNowTimestamp());
        Map<String, Object> created = ec.getService().sync().name("create#mantle.shipment.Shipment").parameters(shipmentIn).call();
        // When create reports an error or returns nothing, no route segment is created.
        if (ec.getMessage().hasError() || created == null) return Map.of();
        Object shipmentId = created.get("shipmentId");

        Map<String, Object> segmentIn = new LinkedHashMap<>();
        segmentIn.put("shipmentId", shipmentId);
        // estimatedArrivalDate is passed to both the shipment and its route segment.
        for (String field : List.of("carrierPartyId", "shipmentMethodEnumId", "originFacilityId", "originPostalContactMechId",
                "originTelecomContactMechId", "destinationFacilityId", "destPostalContactMechId", "destTelecomContactMechId",
                "estimatedStartDate", "estimatedArrivalDate", "shippingGatewayConfigId")) {
            if (c.get(field) != null) segmentIn.put(field, c.get(field));
        }
        Map<String, Object> segment = ec.getService().sync().name("create#mantle.shipment.ShipmentRouteSegment").parameters(segmentIn).call();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("shipmentId", shipmentId);
        // shipmentRouteSegmentSeqId is null when the segment create returns no result. shipmentId
        // is returned either way.
        result.put("shipmentRouteSegmentSeqId", segment == null ? null : segment.get("shipmentRouteSegmentSeqId"));
        return result;
    }

    /** Adds a package to a shipment with the next package sequence id. */
    public static Map<String, Object> createShipmentPackage(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // An unknown shipment stops the method with an error and an empty result before any
        // package is created.
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", c.get("shipmentId")).one();
        if (shipment == null) {
            ec.getMessage().addError(ec.getResource().expand("Shipment ${shipmentId} not found", ""));
            return Map.of();
        }
        Map<String, Object> in = new LinkedHashMap<>();
        for (String field : List.of("shipmentId", "shipmentBoxTypeId", "weight", "weightUomId", "gatewayPackageId", "trackingCode")) {
            if (c.get(field) != null) in.put(field, c.get(field));
        }
        Map<String, Object> created = ec.getService().sync().name("create#mantle.shipment.ShipmentPackage").parameters(in).call();
        Map<String, Object> result = new LinkedHashMap<>();
        // The sequence id comes from the create service's result and is null when that service
        // returns none.
        result.put("shipmentPackageSeqId", created == null ? null : created.get("shipmentPackageSeqId"));
        return result;
    }

    /**
     * Makes sure a shipment's item for a product has newQuantityRemaining left beyond what its
     * receipts (accepted plus rejected) already cover, raising the item quantity, or creating the
     * item, when it has less.
     */
    public static Map<String, Object> ensureShipmentItemQuantityRemaining(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // A missing or non-positive newQuantityRemaining does nothing, and a non-numeric value
        // throws NumberFormatException.
        BigDecimal needed = c.get("newQuantityRemaining") == null ? BigDecimal.ZERO : new BigDecimal(c.get("newQuantityRemaining").toString());
        if (needed.signum() <= 0) return Map.of();
        EntityList items = ec.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId", c.get("shipmentId"))
                .condition("productId", c.get("productId")).orderBy("shipmentItemSeqId").list();
        // With no item yet, one is created for the whole needed quantity, without looking at
        // receipts.
        if (items.isEmpty()) {
            Map<String, Object> in = new LinkedHashMap<>();
            in.put("shipmentId", c.get("shipmentId"));
            in.put("productId", c.get("productId"));
            in.put("quantity", needed);
            ec.getService().sync().name("create#mantle.shipment.ShipmentItem").parameters(in).call();
            return Map.of();
        }
        // The remaining quantity is the total of all of the product's item quantities less every
        // accepted and rejected receipt quantity. Items of 6 and 4 with receipts of 7 accepted and
        // 1 rejected leave 2 remaining. With 5 needed, the first item goes from 6 to 9, so 5
        // remain.
        BigDecimal itemQuantity = BigDecimal.ZERO;
        for (EntityValue item : items) itemQuantity = itemQuantity.add(number(item.get("quantity")));
        BigDecimal received = BigDecimal.ZERO;
        for (EntityValue receipt : ec.getEntity().find("mantle.product.receipt.AssetReceipt").condition("shipmentId", c.get("shipmentId"))
                .condition("productId", c.get("productId")).list()) {
            received = received.add(number(receipt.get("quantityAccepted"))).add(number(receipt.get("quantityRejected")));
        }
        BigDecimal remaining = itemQuantity.subtract(received);
        if (remaining.compareTo(needed) >= 0) return Map.of();
        // Only the item with the lowest shipmentItemSeqId is raised, and only by the shortfall.
        EntityValue item = items.get(0);
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("shipmentId", item.get("shipmentId"));
        in.put("shipmentItemSeqId", item.get("shipmentItemSeqId"));
        in.put("quantity", number(item.get("quantity")).add(needed.subtract(remaining)));
        ec.getService().sync().name("update#mantle.shipment.ShipmentItem").parameters(in).call();
        return Map.of();
    }

    private static BigDecimal number(Object value) {
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal d ? d : new BigDecimal(value.toString());
    }
}
