/*
 * Applies shipping and payment choices from the context to one order part: the part named by
 * orderPartSeqId, or else the lowest-numbered part of the order. Shipping values go to the latest
 * route segment of each shipment holding that part's items and to the order part itself, but only
 * while none of those shipments is packed, shipped or delivered. Payment values update the part's
 * existing payment, or a new payment is created through a service. The context map is read and
 * written throughout, so ids resolved early, such as the part seq id, telecom id, carrier and
 * method, feed the later steps and the returned paymentId.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderBillingShippingInfoJava {
    private OrderBillingShippingInfoJava() {}

    public static Map<String,Object> setOrderBillingShippingInfo(ExecutionContext ec) {
        Map<String,Object> context = ec.getContext();
        // The lookup takes its conditions from the whole context map. The header is locked and
        // stored in the context but not changed here.
        EntityValue orderHeader = ec.getEntity().find("mantle.order.OrderHeader").forUpdate(true)
                .condition(context).one();
        context.put("orderHeader", orderHeader);

        EntityValue orderPart;
        // When no part is named, the first part by seq id is used, and its id is written back so
        // later queries and add#OrderPartPayment use the same part.
        if (truth(context.get("orderPartSeqId"))) {
            orderPart = ec.getEntity().find("mantle.order.OrderPart").forUpdate(true).condition(context).one();
        } else {
            EntityList parts = ec.getEntity().find("mantle.order.OrderPart")
                    .condition("orderId", context.get("orderId")).orderBy("orderPartSeqId").list();
            orderPart = parts == null || parts.isEmpty() ? null : parts.get(0);
            if (orderPart != null) context.put("orderPartSeqId", orderPart.get("orderPartSeqId"));
        }
        context.put("orderPart", orderPart);
        // With no part there is nothing to update. The output carries paymentId only if the caller
        // supplied it.
        if (orderPart == null) return output(context);

        // When only a shipping postal address is given, its linked telecom contact becomes the
        // shipping phone.
        if (truth(context.get("shippingPostalContactMechId")) && !truth(context.get("shippingTelecomContactMechId"))) {
            EntityValue postalAddress = ec.getEntity().find("mantle.party.contact.PostalAddress")
                    .condition("contactMechId", context.get("shippingPostalContactMechId")).one();
            context.put("shippingPostalAddress", postalAddress);
            if (postalAddress != null) context.put("shippingTelecomContactMechId", postalAddress.get("telecomContactMechId"));
        }

        // shipping info can't change once a shipment for this part is packed, shipped or delivered
        boolean canUpdateShipmentSegments = true;
        EntityList shipmentItemSources = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("orderId", context.get("orderId")).list();
        Set<Object> partOrderItemSeqSet = new HashSet<>();
        EntityList orderItemList = null;
        // Shipments are examined only when the order has shipment item sources. Otherwise the
        // shipment check is skipped and the flag stays true.
        if (shipmentItemSources != null && !shipmentItemSources.isEmpty()) {
            orderItemList = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", context.get("orderId"))
                    .condition("orderPartSeqId", context.get("orderPartSeqId")).list();
            if (orderItemList != null) for (EntityValue orderItem : orderItemList)
                partOrderItemSeqSet.add(orderItem.get("orderItemSeqId"));
            // Ordering by String.valueOf removes duplicate shipment ids and visits them in string
            // order. Only shipments holding items of this part are kept.
            Set<Object> partShipmentIdSet = new TreeSet<>(Comparator.comparing(String::valueOf));
            for (EntityValue itemSource : shipmentItemSources)
                if (partOrderItemSeqSet.contains(itemSource.get("orderItemSeqId")))
                    partShipmentIdSet.add(itemSource.get("shipmentId"));
            context.put("partShipmentIdSet", partShipmentIdSet);
            for (Object shipmentId : partShipmentIdSet) {
                EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", shipmentId).one();
                String statusId = shipment == null || shipment.get("statusId") == null ? null : shipment.get("statusId").toString();
                // Rejected or cancelled shipments are ignored. A missing shipment yields a null
                // status, which blocks nothing.
                if ("ShipRejected".equals(statusId) || "ShipCancelled".equals(statusId)) continue;
                // The loop keeps going after a block, so each blocking shipment adds its own error
                // message.
                if (Set.of("ShipPacked", "ShipShipped", "ShipDelivered").contains(statusId)) {
                    ec.getMessage().addError("Not updating shipping info, Shipment " + shipmentId + " is " + statusId);
                    canUpdateShipmentSegments = false;
                }
            }
            if (canUpdateShipmentSegments) for (Object shipmentId : partShipmentIdSet) {
                EntityList shipmentRouteSegments = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment")
                        .condition("shipmentId", shipmentId).orderBy("-shipmentRouteSegmentSeqId").list();
                if (shipmentRouteSegments == null || shipmentRouteSegments.isEmpty()) continue;
                EntityValue segment = shipmentRouteSegments.get(0);
                setIfPresent(segment, "shipmentMethodEnumId", context.get("shipmentMethodEnumId"));
                setIfPresent(segment, "destPostalContactMechId", context.get("shippingPostalContactMechId"));
                setIfPresent(segment, "destTelecomContactMechId", context.get("shippingTelecomContactMechId"));
                segment.update();
            }
        }

        // A blocking shipment also stops the order part update, but payment handling below still
        // runs.
        if (canUpdateShipmentSegments) {
            if (truth(context.get("shippingFacilityId"))) orderPart.set("facilityId", context.get("shippingFacilityId"));
            if (truth(context.get("shippingPostalContactMechId"))) orderPart.set("postalContactMechId", context.get("shippingPostalContactMechId"));
            if (truth(context.get("shippingTelecomContactMechId"))) orderPart.set("telecomContactMechId", context.get("shippingTelecomContactMechId"));
            // value has the form carrierPartyId:shipmentMethodEnumId
            String carrierAndShipmentMethod = string(context.get("carrierAndShipmentMethod"));
            if (truth(carrierAndShipmentMethod)) {
                // The limit of 2 splits only at the first colon. Example: CAR:GROUND:X gives
                // carrierPartyId CAR and shipmentMethodEnumId GROUND:X, and a value with no colon
                // becomes carrierPartyId alone. This runs after the route segments were updated,
                // so values split out here reach only the order part.
                String[] parts = carrierAndShipmentMethod.split(":", 2);
                if (parts.length > 0) context.put("carrierPartyId", parts[0]);
                if (parts.length > 1) context.put("shipmentMethodEnumId", parts[1]);
            }
            if (truth(context.get("carrierPartyId"))) orderPart.set("carrierPartyId", context.get("carrierPartyId"));
            if (truth(context.get("shipmentMethodEnumId"))) orderPart.set("shipmentMethodEnumId", context.get("shipmentMethodEnumId"));
            orderPart.update();
        }

        EntityValue orderPartPayment = null;
        if (truth(context.get("paymentId"))) {
            // A supplied paymentId is used only if that payment belongs to this order and this
            // part; otherwise the part's payments are searched.
            orderPartPayment = ec.getEntity().find("mantle.account.payment.Payment").condition(context).one();
            if (orderPartPayment != null && (!Objects.equals(orderPartPayment.get("orderId"), context.get("orderId"))
                    || !Objects.equals(orderPartPayment.get("orderPartSeqId"), context.get("orderPartSeqId")))) {
                orderPartPayment = null;
            }
        }
        if (orderPartPayment == null) {
            EntityList orderPartPaymentList = ec.getEntity().find("mantle.account.payment.Payment")
                    .condition("orderId", context.get("orderId")).condition("orderPartSeqId", context.get("orderPartSeqId"))
                    .orderBy("paymentId").list();
            if (orderPartPaymentList != null && !orderPartPaymentList.isEmpty()) orderPartPayment = orderPartPaymentList.get(0);
        }
        if (orderPartPayment != null) {
            if (truth(context.get("paymentMethodId"))) orderPartPayment.set("paymentMethodId", context.get("paymentMethodId"));
            if (truth(context.get("toPaymentMethodId"))) orderPartPayment.set("toPaymentMethodId", context.get("toPaymentMethodId"));
            if (truth(context.get("finAccountId"))) orderPartPayment.set("finAccountId", context.get("finAccountId"));
            orderPartPayment.update();
            context.put("paymentId", orderPartPayment.get("paymentId"));
        } else if (truth(context.get("paymentMethodId")) || truth(context.get("paymentInstrumentEnumId")) || truth(context.get("finAccountId"))) {
            Map<String,Object> addParameters = new LinkedHashMap<>();
            for (String field : List.of("orderId", "orderPartSeqId", "paymentInstrumentEnumId", "paymentMethodId", "toPaymentMethodId", "finAccountId"))
                addParameters.put(field, context.get(field));
            Map<String,Object> result = ec.getService().sync().name("mantle.order.OrderServices.add#OrderPartPayment").parameters(addParameters).call();
            if (result != null) context.putAll(result);
        }
        return output(context);
    }

    private static void setIfPresent(EntityValue value, String field, Object data) { if (data != null) value.set(field, data); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static String string(Object value) { return value == null ? null : value.toString(); }
    private static Map<String,Object> output(Map<String,Object> context) {
        Map<String,Object> result = new LinkedHashMap<>();
        // Only paymentId is returned, and only when the context holds that key.
        if (context.containsKey("paymentId")) result.put("paymentId", context.get("paymentId"));
        return result;
    }
}
