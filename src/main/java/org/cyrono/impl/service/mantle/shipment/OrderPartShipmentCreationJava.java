/*
 * Creates a shipment for an order part, adds the part's shippable items to a shipment, chooses the
 * shipping gateway for a route segment, and replaces a shipment's packages with ones computed by a
 * service named in the gateway config. Each public method reads its inputs from the execution
 * context map and writes intermediate values back into it, so message templates and nested service
 * calls can see them. Creation calls services by name to build the shipment, optional route
 * segment and package, then to add the order part and to auto-package. After each call, failures
 * are detected through the message facade's error flag, and the method returns early. Shared
 * helpers decide shippability and remaining quantity the same way for creation and for adding.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderPartShipmentCreationJava {
    private OrderPartShipmentCreationJava() {}
    private static final String SERVICES = "mantle.shipment.ShipmentServices.";
    /**
     * Product types counted as shippable; items whose product has any other type are ignored, both
     * in the quick check and in the quantity sums.
     */
    private static final Set<String> SHIPPABLE = Set.of("PtAsset", "PtDigitalAsset", "PtAssetUse", "PtPickAssembly");
    /**
     * Factor used when an item has no quantity or no selected amount.
     */
    private static final BigDecimal ONE = new BigDecimal("1.0");

    /**
     * Needs orderId and orderPartSeqId in the context, and both the header and the part must exist
     * because their statusId is read at once. The result holds only shipmentId and
     * shipmentPackageSeqId, or is empty when the part is refused.
     */
    public static Map<String, Object> createOrderPartShipment(ExecutionContext ec) {
        Map<String, Object> output = ec.getContext();
        EntityValue orderHeader = ec.getEntity().find("mantle.order.OrderHeader").condition("orderId", output.get("orderId")).one();
        EntityValue orderPart = part(ec, output);
        output.put("orderHeader", orderHeader);
        output.put("orderPart", orderPart);

        // The part is refused only when neither its own status nor the header's is OrderApproved
        // or OrderSent.
        if (!approved(orderPart.get("statusId")) && !approved(orderHeader.get("statusId"))) {
            message(ec, "Cannot create Shipment for Order Part in status ${orderPart.statusId}", "danger");
            return Map.of();
        }

        // Items are sorted by orderItemSeqId, and this list is reused for the signature fallback,
        // so the first matching item wins there.
        EntityList items = orderPart.findRelated("mantle.order.OrderItem", null, List.of("orderItemSeqId"), null, null);
        boolean hasShippableProduct = false;
        // This check looks only at product type; the quantity pass below also requires the item
        // type to be in the product item group.
        for (EntityValue item : items) {
            EntityValue product = item.findRelatedOne("product", null, null);
            if (product != null && SHIPPABLE.contains(String.valueOf(product.get("productTypeEnumId")))) {
                hasShippableProduct = true;
                break;
            }
        }
        if (!hasShippableProduct) {
            message(ec, "Order ${orderId} part ${orderPartSeqId} has no shippable product items (type asset or asset use)", "warning");
            return Map.of();
        }

        // Example: an item with quantity 5 and no selectedAmount has existing sources of 2 and 3,
        // so nothing is added and both shipments are recorded. An over-shipped item, with sources
        // totalling 7, goes to -2 and is skipped, so it does not reduce the other items' totals.
        BigDecimal quantityToShip = new BigDecimal("0.0");
        // The TreeSet keeps shipment ids unique and sorted for the message.
        Set<Object> activeShipmentIds = new TreeSet<>();
        Set<Object> itemTypes = productItemTypes(ec);
        for (EntityValue item : items) {
            if (!shippable(ec, item, itemTypes)) continue;
            BigDecimal unshipped = quantity(item);
            EntityList receipts = existingSources(ec, item);
            for (EntityValue receipt : receipts) {
                unshipped = unshipped.subtract(decimal(receipt.get("quantity")));
                // Only sources with a set, nonzero quantity count as active shipments.
                if (truth(receipt.get("quantity"))) activeShipmentIds.add(receipt.get("shipmentId"));
            }
            if (unshipped.signum() > 0) quantityToShip = quantityToShip.add(unshipped);
        }
        // Zero means every shippable item is already covered by existing sources.
        if (quantityToShip.signum() == 0) {
            // Stored in the context before the message, because the template refers to
            // activeShipmentIds by name.
            output.put("activeShipmentIds", activeShipmentIds);
            message(ec, "Order ${orderId} part ${orderPartSeqId} is already on shipments ${activeShipmentIds}", "warning");
            return Map.of();
        }

        // If the customer party has the OrgInternal role, the order is a purchase. This sets the
        // shipment type and the facility default, and it turns off auto-packaging.
        EntityValue ourRole = ec.getEntity().find("mantle.party.PartyRole").condition("partyId", orderPart.get("customerPartyId")).condition("roleTypeId", "OrgInternal").one();
        boolean isPurchase = truth(ourRole);
        Object originId = output.get("originFacilityId");
        Object destinationId = output.get("destinationFacilityId");
        // Example: for a purchase with no destinationFacilityId passed, the part's facility
        // becomes the destination; for a sale it becomes the origin. Facility ids passed in are
        // never replaced.
        if (truth(orderPart.get("facilityId"))) {
            if (isPurchase && !truth(destinationId)) destinationId = orderPart.get("facilityId");
            else if (!isPurchase && !truth(originId)) originId = orderPart.get("facilityId");
        }
        // Gateway precedence is the passed-in id, then the store gateway for the part's carrier,
        // then the vendor's party setting, then the user preference; each step runs only while no
        // value has been found.
        Object gatewayId = output.get("shippingGatewayConfigId");
        if (!truth(gatewayId) && truth(orderHeader.get("productStoreId")) && truth(orderPart.get("carrierPartyId"))) {
            EntityValue storeGateway = ec.getEntity().find("mantle.product.store.ProductStoreShippingGateway").condition("productStoreId", orderHeader.get("productStoreId")).condition("carrierPartyId", orderPart.get("carrierPartyId")).one();
            if (storeGateway != null && truth(storeGateway.get("shippingGatewayConfigId"))) gatewayId = storeGateway.get("shippingGatewayConfigId");
        }
        if (!truth(gatewayId) && truth(orderPart.get("vendorPartyId"))) {
            gatewayId = call(ec, "mantle.party.PartyServices.get#PartySettingValue", fields("partyId", orderPart.get("vendorPartyId"), "partySettingTypeId", "DefaultShipmentGatewayConfigId")).get("settingValue");
            // A failed settings lookup stops before any shipment is created.
            if (ec.getMessage().hasError()) return Map.of();
        }
        if (!truth(gatewayId)) gatewayId = ec.getUser().getPreference("DefaultShipmentGatewayConfigId");

        // signature requirement falls back from the order part to the products, then to the store products
        Object signatureRequired = orderPart.get("signatureRequiredEnumId");
        // The part's own value is used whenever it is set, even PsrNone; only the product
        // fallbacks skip PsrNone.
        if (!truth(signatureRequired)) for (EntityValue item : items) { EntityValue product = item.findRelatedOne("product", null, null); if (product != null && requiredSignature(product.get("signatureRequiredEnumId"))) { signatureRequired = product.get("signatureRequiredEnumId"); break; } }
        if (!truth(signatureRequired) && truth(orderHeader.get("productStoreId"))) for (EntityValue item : items) { EntityValue storeProduct = ec.getEntity().find("mantle.product.store.ProductStoreProduct").condition("productStoreId", orderHeader.get("productStoreId")).condition("productId", item.get("productId")).one(); if (storeProduct != null && requiredSignature(storeProduct.get("signatureRequiredEnumId"))) { signatureRequired = storeProduct.get("signatureRequiredEnumId"); break; } }

        // The shipment starts in ShipInput, one of the statuses addOrderPartToShipment accepts,
        // and goes from the vendor party to the customer party.
        Map<String, Object> shipment = call(ec, "create#mantle.shipment.Shipment", fields(
                "shipmentTypeEnumId", isPurchase ? "ShpTpPurchase" : "ShpTpSales", "statusId", "ShipInput", "entryDate", output.get("entryDate"), "priority", orderPart.get("priority"),
                "fromPartyId", orderPart.get("vendorPartyId"), "toPartyId", orderPart.get("customerPartyId"), "productStoreId", orderHeader.get("productStoreId"), "costUomId", orderHeader.get("currencyUomId"),
                "systemMessageRemoteId", orderHeader.get("systemMessageRemoteId"), "handlingInstructions", orderPart.get("shippingInstructions"), "signatureRequiredEnumId", signatureRequired,
                "otherPartyOrderId", orderPart.get("otherPartyOrderId"), "shipAfterDate", orderPart.get("shipAfterDate"), "shipBeforeDate", orderPart.get("shipBeforeDate"), "estimatedShipDate", orderPart.get("estimatedShipDate"), "estimatedArrivalDate", orderPart.get("estimatedDeliveryDate")));
        // Merging the result puts shipmentId into the context, where every later call reads it.
        output.putAll(shipment);
        // From here on, an error returns whatever ids were already created.
        if (ec.getMessage().hasError()) return output(output);

        if (truth(output.get("createRouteSegment"))) { Map<String, Object> routeSegment = call(ec, "create#mantle.shipment.ShipmentRouteSegment", fields("shipmentId", output.get("shipmentId"), "carrierPartyId", orderPart.get("carrierPartyId"), "shipmentMethodEnumId", orderPart.get("shipmentMethodEnumId"), "shippingGatewayConfigId", gatewayId, "destPostalContactMechId", orderPart.get("postalContactMechId"), "destTelecomContactMechId", orderPart.get("telecomContactMechId"), "originFacilityId", originId, "destinationFacilityId", destinationId)); output.putAll(routeSegment); if (ec.getMessage().hasError()) return output(output); }
        // The package service gets the whole context, including shipmentId and any package fields
        // the caller passed.
        if (truth(output.get("createPackage"))) { output.putAll(call(ec, "create#mantle.shipment.ShipmentPackage", output)); if (ec.getMessage().hasError()) return output(output); }
        // The package is linked to the segment only when both sequence ids are in the context,
        // whether they were just created or passed in.
        if (truth(output.get("shipmentPackageSeqId")) && truth(output.get("shipmentRouteSegmentSeqId"))) { call(ec, "create#mantle.shipment.ShipmentPackageRouteSeg", fields("shipmentId", output.get("shipmentId"), "shipmentPackageSeqId", output.get("shipmentPackageSeqId"), "shipmentRouteSegmentSeqId", output.get("shipmentRouteSegmentSeqId"))); if (ec.getMessage().hasError()) return output(output); }

        call(ec, SERVICES + "add#OrderPartToShipment", fields("shipmentId", output.get("shipmentId"), "orderId", output.get("orderId"), "orderPartSeqId", output.get("orderPartSeqId")));
        if (ec.getMessage().hasError()) return output(output);
        // Auto-packaging runs only for sales shipments that have a gateway and are flagged
        // tryAutoPackage.
        if (truth(gatewayId) && truth(output.get("tryAutoPackage")) && !isPurchase) call(ec, SERVICES + "create#ShipmentAutoPackages", fields("shipmentId", output.get("shipmentId"), "shipmentRouteSegmentSeqId", output.get("shipmentRouteSegmentSeqId")));
        return output(output);
    }

    /**
     * Adds the still-unshipped quantity of each shippable item to an existing shipment, records a
     * pending source for it, and links billings that have no shipment. It returns an empty map on
     * every path, so callers must check the message errors.
     */
    public static Map<String, Object> addOrderPartToShipment(ExecutionContext ec) {
        Map<String, Object> output = ec.getContext();
        Object shipmentId = output.get("shipmentId");
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", shipmentId).one();
        output.put("shipment", shipment);
        if (!Set.of("ShipInput", "ShipScheduled", "ShipPicked").contains(String.valueOf(shipment.get("statusId")))) {
            ec.getMessage().addError(ec.getResource().expand("Cannot add Order Part to Shipment in status ${shipment.statusId}", ""));
            return Map.of();
        }
        EntityValue orderPart = part(ec, output);
        output.put("orderPart", orderPart);
        // Unlike creation, only the part's own status is checked here.
        if (!approved(orderPart.get("statusId"))) {
            ec.getMessage().addError(ec.getResource().expand("Cannot add Order Part in status ${orderPart.statusId} to Shipment", ""));
            return Map.of();
        }
        Set<Object> itemTypes = productItemTypes(ec);
        EntityList orderItems = orderPart.findRelated("mantle.order.OrderItem", null, List.of("orderItemSeqId"), null, null);
        for (EntityValue orderItem : orderItems) {
            if (!shippable(ec, orderItem, itemTypes)) continue;
            BigDecimal quantity = quantity(orderItem);
            EntityList receipts = existingSources(ec, orderItem);
            for (EntityValue receipt : receipts) quantity = quantity.subtract(decimal(receipt.get("quantity")));
            // Items already fully covered are skipped, so calling this again adds nothing twice.
            if (quantity.signum() <= 0) continue;
            // There is one ShipmentItem per product: two order items for the same product, 2 and
            // 3, end up as a single quantity of 5.
            EntityValue shipmentItem = ec.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId", shipmentId).condition("productId", orderItem.get("productId")).one();
            if (truth(shipmentItem)) shipmentItem.set("quantity", decimal(shipmentItem.get("quantity")).add(quantity)).update();
            else { call(ec, "create#mantle.shipment.ShipmentItem", fields("shipmentId", shipmentId, "productId", orderItem.get("productId"), "quantity", quantity)); if (ec.getMessage().hasError()) return Map.of(); }
            EntityList billings = ec.getEntity().find("mantle.order.OrderItemBilling").condition("orderId", output.get("orderId")).condition("orderItemSeqId", orderItem.get("orderItemSeqId")).list();
            // leftToBill starts from the full item quantity, not from the remaining quantity
            // computed above.
            BigDecimal leftToBill = quantity(orderItem);
            // Example with item quantity 10: billings 4 and 6 are both linked, leaving 0. With
            // billings 8 and 6, the 8 is linked and 2 remain, so the 6 is not linked and
            // leftToBill ends at -4; it drops by every billing, linked or not.
            for (EntityValue billing : billings) { if (!truth(billing.get("shipmentId")) && leftToBill.compareTo(decimal(billing.get("quantity"))) >= 0) billing.set("shipmentId", shipmentId).update(); leftToBill = leftToBill.subtract(decimal(billing.get("quantity"))); }
            // The invoice goes on the source only when a single billing covers exactly the item
            // quantity.
            EntityValue billing = billings.size() == 1 && leftToBill.signum() == 0 ? billings.get(0) : null;
            // The source starts as SisPending, with all of its quantity not yet handled.
            call(ec, "create#mantle.shipment.ShipmentItemSource", fields("shipmentId", shipmentId, "productId", orderItem.get("productId"), "statusId", "SisPending", "quantity", quantity, "quantityNotHandled", quantity, "orderId", orderItem.get("orderId"), "orderItemSeqId", orderItem.get("orderItemSeqId"), "invoiceId", billing == null ? null : billing.get("invoiceId"), "invoiceItemSeqId", billing == null ? null : billing.get("invoiceItemSeqId")));
            if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    /**
     * Finds the route segment and gateway config for a shipment. The result holds the segment's
     * sequence id, the segment, the gateway id and the config, and failures are reported as
     * message errors.
     */
    public static Map<String, Object> getShipmentGatewayDetails(ExecutionContext ec) {
        Map<String, Object> output = ec.getContext();
        Object shipmentId = output.get("shipmentId");
        Object segmentSeqId = output.get("shipmentRouteSegmentSeqId");
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", shipmentId).one();
        EntityValue routeSegment;
        if (truth(segmentSeqId)) routeSegment = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment").condition("shipmentId", shipmentId).condition("shipmentRouteSegmentSeqId", segmentSeqId).one();
        else { EntityList segments = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment").condition("shipmentId", shipmentId).orderBy("shipmentRouteSegmentSeqId").list(); routeSegment = segments.isEmpty() ? null : segments.get(0); segmentSeqId = routeSegment == null ? null : routeSegment.get("shipmentRouteSegmentSeqId"); }
        Map<String, Object> result = fields("shipmentRouteSegmentSeqId", segmentSeqId, "routeSegment", routeSegment);
        if (routeSegment == null) { ec.getMessage().addError(ec.getResource().expand("No route segment found for shipment ${shipmentId}", "")); return result; }
        Object gatewayId = output.get("shippingGatewayConfigId");
        // When the store and carrier are both set, the store gateway replaces any passed-in id,
        // and becomes null if no store row matches.
        if (truth(shipment.get("productStoreId")) && truth(routeSegment.get("carrierPartyId"))) { EntityValue storeGateway = ec.getEntity().find("mantle.product.store.ProductStoreShippingGateway").condition("productStoreId", shipment.get("productStoreId")).condition("carrierPartyId", routeSegment.get("carrierPartyId")).one(); gatewayId = storeGateway == null ? null : storeGateway.get("shippingGatewayConfigId"); }
        if (!truth(gatewayId)) gatewayId = routeSegment.get("shippingGatewayConfigId");
        // The shipment is read again here, and the sending party's DefaultShipmentGatewayConfigId
        // setting is tried.
        if (!truth(gatewayId)) { shipment = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", shipmentId).one(); if (shipment != null && truth(shipment.get("fromPartyId"))) { gatewayId = call(ec, "mantle.party.PartyServices.get#PartySettingValue", fields("partyId", shipment.get("fromPartyId"), "partySettingTypeId", "DefaultShipmentGatewayConfigId")).get("settingValue"); if (ec.getMessage().hasError()) return result; } }
        if (!truth(gatewayId)) gatewayId = ec.getUser().getPreference("DefaultShipmentGatewayConfigId");
        result.put("shippingGatewayConfigId", gatewayId);
        if (!truth(gatewayId)) { ec.getMessage().addError(ec.getResource().expand("No shipping gateway set on shipment and no default preference set", "")); return result; }
        EntityValue gatewayConfig = ec.getEntity().find("mantle.shipment.carrier.ShippingGatewayConfig").condition("shippingGatewayConfigId", gatewayId).one();
        result.put("shippingGatewayConfig", gatewayConfig);
        // The chosen id is saved on the segment only if its config row exists and differs from the
        // saved value.
        if (gatewayConfig != null && !Objects.equals(routeSegment.get("shippingGatewayConfigId"), gatewayId)) routeSegment.set("shippingGatewayConfigId", gatewayId).update();
        return result;
    }

    /**
     * Gets the gateway details, runs the auto-package service named in the config over the
     * shipment's items, then replaces the existing packages with its result. It returns without
     * changes when no service is configured.
     */
    public static Map<String, Object> createShipmentAutoPackages(ExecutionContext ec) {
        Map<String, Object> output = ec.getContext();
        Map<String, Object> gateway = call(ec, "mantle.shipment.CarrierServices.get#ShipmentGatewayDetails", output);
        output.putAll(gateway);
        if (ec.getMessage().hasError()) return Map.of();
        Map<?, ?> gatewayConfig = (Map<?, ?>) output.get("shippingGatewayConfig");
        Object autoPackageInfoName = gatewayConfig == null ? null : gatewayConfig.get("getAutoPackageInfoName");
        if (!truth(autoPackageInfoName)) return Map.of();
        Object shipmentId = output.get("shipmentId");
        Object segmentSeqId = output.get("shipmentRouteSegmentSeqId");
        // The service receives the shipment items as itemInfoList in the context.
        output.put("itemInfoList", ec.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId", shipmentId).list());
        Map<String, Object> packaging = call(ec, autoPackageInfoName.toString(), output);
        output.putAll(packaging);
        // A missing or empty packageInfoList leaves the existing packages as they are.
        if (ec.getMessage().hasError() || !truth(output.get("packageInfoList"))) return Map.of();
        if (!truth(output.get("resetExisting")) && !ec.getEntity().find("mantle.shipment.ShipmentPackageContent").condition("shipmentId", shipmentId).list().isEmpty()) { message(ec, "Packages already have content (product quantities) assigned, not creating auto packages", "info"); return Map.of(); }
        EntityList packageRouteSegments = ec.getEntity().find("mantle.shipment.ShipmentPackageRouteSeg").condition("shipmentId", shipmentId).condition("shipmentRouteSegmentSeqId", segmentSeqId).list();
        // A package on this segment with a tracking code or label blocks the replacement, even
        // when resetExisting is set.
        for (EntityValue packageRouteSegment : packageRouteSegments) if (truth(packageRouteSegment.get("trackingCode")) || truth(packageRouteSegment.get("labelDate")) || truth(packageRouteSegment.get("labelUrl"))) { output.put("packageRouteSeg", packageRouteSegment); message(ec, "Package ${packageRouteSeg.shipmentPackageSeqId} already has a tracking code or label, not creating auto packages", "info"); return Map.of(); }
        // Only the links for this segment are removed, but contents and packages are deleted for
        // the whole shipment. Links and contents go before the packages they refer to.
        for (EntityValue packageRouteSegment : packageRouteSegments) packageRouteSegment.delete();
        ec.getEntity().find("mantle.shipment.ShipmentPackageContent").condition("shipmentId", shipmentId).deleteAll();
        ec.getEntity().find("mantle.shipment.ShipmentPackage").condition("shipmentId", shipmentId).deleteAll();
        // Each entry is a map with shipmentBoxTypeId, weight and weightUomId, plus an optional
        // quantityByProductId map from product to quantity.
        for (Object rawInfo : (Iterable<?>) output.get("packageInfoList")) {
            Map<?, ?> info = (Map<?, ?>) rawInfo;
            Map<String, Object> createPackage = call(ec, "create#mantle.shipment.ShipmentPackage", fields("shipmentId", shipmentId, "shipmentBoxTypeId", info.get("shipmentBoxTypeId"), "weight", info.get("weight"), "weightUomId", info.get("weightUomId")));
            Object packageSeqId = createPackage.get("shipmentPackageSeqId");
            if (ec.getMessage().hasError()) return Map.of();
            call(ec, "create#mantle.shipment.ShipmentPackageRouteSeg", fields("shipmentId", shipmentId, "shipmentPackageSeqId", packageSeqId, "shipmentRouteSegmentSeqId", segmentSeqId));
            if (ec.getMessage().hasError()) return Map.of();
            Map<?, ?> quantities = (Map<?, ?>) info.get("quantityByProductId");
            // A package without quantities is still created and linked to the segment.
            if (quantities == null) continue;
            for (Map.Entry<?, ?> quantity : quantities.entrySet()) {
                call(ec, "create#mantle.shipment.ShipmentPackageContent", fields("shipmentId", shipmentId, "shipmentPackageSeqId", packageSeqId, "productId", quantity.getKey(), "quantity", quantity.getValue()));
                if (ec.getMessage().hasError()) return Map.of();
            }
        }
        return Map.of();
    }

    private static EntityValue part(ExecutionContext ec, Map<String, Object> output) { return ec.getEntity().find("mantle.order.OrderPart").condition("orderId", output.get("orderId")).condition("orderPartSeqId", output.get("orderPartSeqId")).one(); }
    /**
     * Enum ids in the EngItemsProduct group, read through the cache; an item type must be among
     * them for the item to count.
     */
    private static Set<Object> productItemTypes(ExecutionContext ec) { Set<Object> result = new HashSet<>(); for (EntityValue row : ec.getEntity().find("cyrono.basic.EnumGroupMember").useCache(true).condition("enumGroupEnumId", "EngItemsProduct").list()) result.add(row.get("enumId")); return result; }
    /**
     * An item counts only if it has a productId, its item type is in the group and its product's
     * type is in SHIPPABLE.
     */
    private static boolean shippable(ExecutionContext ec, EntityValue orderItem, Set<Object> itemTypes) { if (!truth(orderItem.get("productId")) || !itemTypes.contains(orderItem.get("itemTypeEnumId"))) return false; EntityValue product = ec.getEntity().find("mantle.product.Product").useCache(true).condition("productId", orderItem.get("productId")).one(); return SHIPPABLE.contains(String.valueOf(product.get("productTypeEnumId"))); }
    /**
     * Existing sources exclude rejected or cancelled shipments and cancelled sources, so those
     * quantities become shippable again.
     */
    private static EntityList existingSources(ExecutionContext ec, EntityValue orderItem) { return ec.getEntity().find("mantle.shipment.ShipmentAndItemSource").condition("orderId", orderItem.get("orderId")).condition("orderItemSeqId", orderItem.get("orderItemSeqId")).condition("shipmentStatusId", EntityCondition.NOT_IN, List.of("ShipRejected", "ShipCancelled")).condition("statusId", EntityCondition.NOT_EQUAL, "SisCancelled").list(); }
    /**
     * Example: quantity 3 and selectedAmount 2.5 give 7.5; a null quantity with no amount gives
     * 1.0.
     */
    private static BigDecimal quantity(EntityValue orderItem) { return (orderItem.get("quantity") != null ? decimal(orderItem.get("quantity")) : ONE).multiply(truth(orderItem.get("selectedAmount")) ? decimal(orderItem.get("selectedAmount")) : ONE); }
    private static boolean approved(Object status) { return "OrderApproved".equals(status) || "OrderSent".equals(status); }
    private static boolean requiredSignature(Object value) { return truth(value) && !"PsrNone".equals(value); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * A BigDecimal is returned as is, and anything else is parsed from its text, so null or
     * non-numeric input throws.
     */
    private static BigDecimal decimal(Object value) { return value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString()); }
    private static void message(ExecutionContext ec, String template, String level) { ec.getMessage().addMessage(ec.getResource().expand(template, ""), level); }
    /**
     * A null service result becomes an empty map, so callers can use get on it directly.
     */
    private static Map<String, Object> call(ExecutionContext ec, String service, Map<String, Object> params) { Map<String, Object> result = ec.getService().sync().name(service).parameters(params).call(); return result == null ? Map.of() : result; }
    /**
     * Takes alternating keys and values and keeps their order; keys must be Strings and the count
     * must be even.
     */
    private static Map<String, Object> fields(Object... values) { Map<String, Object> map = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) map.put((String) values[i], values[i + 1]); return map; }
    /**
     * Copies only shipmentId and shipmentPackageSeqId, and only when those keys exist; a key that
     * exists is copied even if its value is null.
     */
    private static Map<String, Object> output(Map<String, Object> source) { Map<String, Object> result = new LinkedHashMap<>(); for (String key : List.of("shipmentId", "shipmentPackageSeqId")) if (source.containsKey(key)) result.put(key, source.get(key)); return result; }
}
