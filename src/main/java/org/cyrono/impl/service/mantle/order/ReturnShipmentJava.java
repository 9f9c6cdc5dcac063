/*
 * Creates a shipment for a return and attaches the return's shippable items to it.
 * createReturnShipment loads the ReturnHeader and uses it to fill the ExecutionContext with
 * direction, facility, contact, method and carrier values. It then calls create#Shipment and
 * merges the result back into that context, which is where the shipmentId used by every later step
 * comes from. addReturnToShipment reads the shipmentId and returnId from the same context. For
 * each item it adds the return quantity not yet covered by a ShipmentItemSource, records a new
 * source, and attaches unassigned billings. The call helper reports failure whenever the message
 * facade holds an error, and that stops the flow early.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class ReturnShipmentJava {
    /**
     * Zero with scale 1, used in place of a missing return or source quantity in the subtraction
     * below. BigDecimal subtraction keeps the larger scale, so 5 minus this value gives 5.0.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");

    private ReturnShipmentJava() {}

    @SuppressWarnings("unchecked")
    public static Map<String, Object> createReturnShipment(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityValue returnHeader = ec.getEntity().find("mantle.order.return.ReturnHeader")
                .condition("returnId", context.get("returnId")).one();
        context.put("returnHeader", returnHeader);
        EntityValue customerOrgInternal = ec.getEntity().find("mantle.party.PartyRole")
                .condition("partyId", returnHeader.get("customerPartyId"))
                .condition("roleTypeId", "OrgInternal").one();
        context.put("customerOrgInternal", customerOrgInternal);
        // If the customer party holds the OrgInternal role, this is a purchase return: goods leave
        // the return's facility for the header's contact mechs. Otherwise it is a sales return:
        // goods come from those contact mechs into the facility.
        context.put("shipmentTypeEnumId", truth(customerOrgInternal) ? "ShpTpPurchaseReturn" : "ShpTpSalesReturn");
        if (truth(customerOrgInternal)) {
            context.put("originFacilityId", returnHeader.get("facilityId"));
            context.put("destPostalContactMechId", returnHeader.get("postalContactMechId"));
            context.put("destTelecomContactMechId", returnHeader.get("telecomContactMechId"));
        } else {
            context.put("destinationFacilityId", returnHeader.get("facilityId"));
            context.put("originPostalContactMechId", returnHeader.get("postalContactMechId"));
            context.put("originTelecomContactMechId", returnHeader.get("telecomContactMechId"));
        }
        context.put("shipmentMethodEnumId", returnHeader.get("shipmentMethodEnumId"));
        context.put("carrierPartyId", returnHeader.get("carrierPartyId"));

        // The copy carries every key set above, plus any caller input, into create#Shipment, so
        // new direction or carrier keys only need to go into the context.
        Map<String, Object> createInput = new LinkedHashMap<>(context);
        createInput.put("shipmentTypeEnumId", context.get("shipmentTypeEnumId"));
        createInput.put("fromPartyId", returnHeader.get("customerPartyId"));
        createInput.put("toPartyId", returnHeader.get("vendorPartyId"));
        // Merging is required here: the merged result supplies the shipmentId read by all the
        // later steps. On error the output holds whichever of the three keys is already present.
        if (!call(ec, "mantle.shipment.ShipmentServices.create#Shipment", createInput, true))
            return output(context);

        // The package service receives the whole context, and its merged result can supply the
        // shipmentPackageSeqId checked in the next step.
        if (truth(context.get("createPackage")) && !call(ec, "create#mantle.shipment.ShipmentPackage", context, true))
            return output(context);
        // Links the package to the route segment only when both sequence ids are in the context. A
        // failure here also skips attaching the return.
        if (truth(context.get("shipmentPackageSeqId")) && truth(context.get("shipmentRouteSegmentSeqId"))
                && !call(ec, "create#mantle.shipment.ShipmentPackageRouteSeg", fields(
                "shipmentId", context.get("shipmentId"), "shipmentPackageSeqId", context.get("shipmentPackageSeqId"),
                "shipmentRouteSegmentSeqId", context.get("shipmentRouteSegmentSeqId")), false))
            return output(context);

        // The outcome of this call is not checked, so the output map is the same whether or not it
        // reports an error.
        call(ec, "mantle.order.ReturnServices.add#ReturnToShipment", fields(
                "shipmentId", context.get("shipmentId"), "returnId", context.get("returnId")), false);
        return output(context);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> addReturnToShipment(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityList returnItemList = ec.getEntity().find("mantle.order.return.ReturnItem")
                .condition("returnId", context.get("returnId")).list();
        context.put("returnItemList", returnItemList);
        EntityList allItemSisList = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("returnId", context.get("returnId")).list();
        context.put("allItemSisList", allItemSisList);
        // Item types counted as product items, read from the cached EngItemsProduct enum group.
        // Only items of these types can be shipped.
        EntityList productItemTypeEgms = ec.getEntity().find("cyrono.basic.EnumGroupMember")
                .condition("enumGroupEnumId", "EngItemsProduct").useCache(true).list();
        context.put("productItemTypeEgms", productItemTypeEgms);
        List<Object> productItemTypes = new ArrayList<>();
        for (EntityValue egm : productItemTypeEgms) productItemTypes.add(egm.get("enumId"));
        context.put("productItemTypes", productItemTypes);

        for (EntityValue returnItem : returnItemList) {
            context.put("returnItem", returnItem);
            if (!truth(returnItem.get("productId"))) continue;
            EntityValue product = ec.getEntity().find("mantle.product.Product")
                    .condition("productId", returnItem.get("productId")).useCache(true).one();
            context.put("product", product);
            boolean isProductItemType = productItemTypes.contains(returnItem.get("itemTypeEnumId"));
            context.put("isProductItemType", isProductItemType);
            // An item is shippable only if its type is in the product group and its product exists
            // with one of the four listed product types. Items without a productId were skipped
            // earlier.
            boolean isShippable = isProductItemType && product != null && Arrays.asList(
                    "PtAsset", "PtDigitalAsset", "PtAssetUse", "PtPickAssembly").contains(product.get("productTypeEnumId"));
            context.put("isShippable", isShippable);
            if (!isShippable) continue;

            BigDecimal itemSisQuantity = null;
            boolean firstMatch = true;
            // Adds up the source quantities for this item across every shipment of this return.
            // The list is already limited to this returnId, so matching the seq id is enough. With
            // no match the sum stays null.
            for (EntityValue itemSis : allItemSisList) {
                if (JavaValueComparison.equal(itemSis.get("returnItemSeqId"), returnItem.get("returnItemSeqId"))) {
                    BigDecimal quantity = (BigDecimal) itemSis.get("quantity");
                    itemSisQuantity = firstMatch ? quantity : itemSisQuantity.add(quantity);
                    firstMatch = false;
                }
            }
            context.put("itemSisQuantity", itemSisQuantity);
            // The quantity still to receive is the return quantity minus what is already sourced.
            // Example: return quantity 5 with sources of 2 and 1 gives 5 − 3 = 2.
            BigDecimal quantity = (truth(returnItem.get("returnQuantity")) ? (BigDecimal) returnItem.get("returnQuantity") : ZERO)
                    .subtract(truth(itemSisQuantity) ? itemSisQuantity : ZERO);
            context.put("quantityToReceive", quantity);
            // Only an exact zero is skipped.
            if (quantity.signum() == 0) continue;

            // Looks up the item by shipment and product, so two return items with the same product
            // add to one ShipmentItem instead of creating a second one.
            EntityValue shipmentItem = ec.getEntity().find("mantle.shipment.ShipmentItem")
                    .condition("shipmentId", context.get("shipmentId"))
                    .condition("productId", returnItem.get("productId")).one();
            context.put("shipmentItem", shipmentItem);
            if (truth(shipmentItem)) {
                shipmentItem.set("quantity", ((BigDecimal) shipmentItem.get("quantity")).add(quantity));
                shipmentItem.update();
            } else if (!call(ec, "create#mantle.shipment.ShipmentItem", fields(
                    "shipmentId", context.get("shipmentId"), "productId", returnItem.get("productId"),
                    "quantity", quantity), false)) {
                // A failed create ends the whole loop and returns an empty map. Items already
                // processed keep their changes.
                return Map.of();
            }

            // Records one pending source per return item. The whole quantity starts as not
            // handled.
            if (!call(ec, "create#mantle.shipment.ShipmentItemSource", fields(
                    "shipmentId", context.get("shipmentId"), "productId", returnItem.get("productId"),
                    "statusId", "SisPending", "quantity", quantity, "quantityNotHandled", quantity,
                    "returnId", returnItem.get("returnId"), "returnItemSeqId", returnItem.get("returnItemSeqId")), false))
                return Map.of();

            BigDecimal quantityNotBilled = quantity;
            context.put("quantityNotBilled", quantityNotBilled);
            EntityList returnItemBillingList = ec.getEntity().find("mantle.order.return.ReturnItemBilling")
                    .condition("returnId", context.get("returnId"))
                    .condition("returnItemSeqId", returnItem.get("returnItemSeqId")).list();
            context.put("returnItemBillingList", returnItemBillingList);
            // Attaches each billing that has no shipment yet and whose quantity fits in what is
            // still unbilled, then lowers the unbilled amount. Example: with 3 unbilled and
            // billings of 2 and 2, the first is attached and leaves 1, and the second is skipped
            // because 1 < 2.
            for (EntityValue returnItemBilling : returnItemBillingList) {
                context.put("returnItemBilling", returnItemBilling);
                if (!truth(returnItemBilling.get("shipmentId"))
                        && JavaValueComparison.greaterThanOrEqual(quantityNotBilled, returnItemBilling.get("quantity"))) {
                    returnItemBilling.set("shipmentId", context.get("shipmentId"));
                    returnItemBilling.update();
                    if (returnItemBilling.get("quantity") == null)
                        throw new IllegalArgumentException("Cannot subtract a null return billing quantity");
                    quantityNotBilled = quantityNotBilled.subtract((BigDecimal) returnItemBilling.get("quantity"));
                    context.put("quantityNotBilled", quantityNotBilled);
                }
            }
        }
        return Map.of();
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Runs the named service synchronously and merges its result into the context only when merge
     * is set. The return value is true when the message facade holds no error.
     */
    private static boolean call(ExecutionContext ec, String name, Map<String, Object> in, boolean merge) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(in).call();
        if (merge && result != null) ec.getContext().putAll(result);
        return !ec.getMessage().hasError();
    }

    /**
     * Returns only the shipment, package and route segment ids that are non-null in the context.
     */
    private static Map<String, Object> output(Map<String, Object> context) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : List.of("shipmentId", "shipmentPackageSeqId", "shipmentRouteSegmentSeqId"))
            if (context.get(key) != null) result.put(key, context.get(key));
        return result;
    }

    /**
     * Turns alternating String keys and values into an ordered map. The argument count must be
     * even.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
}
