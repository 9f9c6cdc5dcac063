/*
 * Creates return headers. createReturnFromOrder loads the order header and part, using the context
 * as the lookup condition, and rejects parts that are not approved, sent or completed. It then
 * fills missing fields from the part, chooses a payment method from the part's payments, defaults
 * the status and hands the context to createReturn. createReturn adds the visit id, calls the
 * ReturnHeader create service, copies its results into the context and returns only returnId.
 * Failures add an error message and return early.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class ReturnCreationJava {
    private ReturnCreationJava() {}
    /**
     * The whole context is passed as parameters, and the created values are merged back so output
     * can read returnId.
     */
    public static Map<String, Object> createReturn(ExecutionContext ec) { Map<String, Object> context = ec.getContext(); context.put("visitId", ec.getUser().getVisitId()); Map<String, Object> created = ec.getService().sync().name("create#mantle.order.return.ReturnHeader").parameters(context).call(); if (created != null) context.putAll(created); return output(context); }
    public static Map<String, Object> createReturnFromOrder(ExecutionContext ec) {
        // Placeholders in the message are filled through the resource expander before the error is
        // added.
        Map<String, Object> context = ec.getContext(); Map<?, ?> header = findOne(ec, "mantle.order.OrderHeader", "orderHeader"); Map<?, ?> part = findOne(ec, "mantle.order.OrderPart", "orderPart"); if (!truth(part)) { error(ec, "Could not find Order Part [${orderId}:${orderPartSeqId}]"); return output(context); }
        // Only these three part statuses may be returned.
        Object status = part.get("statusId"); if (!"OrderApproved".equals(status) && !"OrderSent".equals(status) && !"OrderCompleted".equals(status)) { error(ec, "Order in status ${orderPart.statusId} cannot be returned"); return output(context); }
        // Customer, vendor and currency are always taken from the order, while facility is copied
        // only when the context has none.
        context.put("customerPartyId", part.get("customerPartyId")); context.put("vendorPartyId", part.get("vendorPartyId")); context.put("currencyUomId", header.get("currencyUomId")); defaultField(context, part, "facilityId");
        EntityList vendorRoles = ec.getEntity().find("mantle.party.PartyRole").condition("partyId", context.get("vendorPartyId")).condition("roleTypeId", "OrgInternal").list(); context.put("vendorOrgInternalList", vendorRoles);
        // Contact mechanisms are copied from the part only when the vendor has the OrgInternal
        // role.
        if (!vendorRoles.isEmpty()) { defaultField(context, part, "postalContactMechId"); defaultField(context, part, "telecomContactMechId"); }
        defaultField(context, part, "shipmentMethodEnumId"); defaultField(context, part, "carrierPartyId");
        // When several payments carry a method, the last one in the list wins.
        if (!truth(context.get("paymentMethodId"))) { EntityList payments = ec.getEntity().find("mantle.account.payment.Payment").condition("orderId", context.get("orderId")).condition("orderPartSeqId", context.get("orderPartSeqId")).list(); context.put("paymentList", payments); for (int i = 0; i < payments.size(); i++) { EntityValue payment = payments.get(i); context.put("payment", payment); context.put("payment_has_next", i + 1 < payments.size()); if (truth(payment.get("paymentMethodId"))) context.put("paymentMethodId", payment.get("paymentMethodId")); } }
        // The header lookups above take the context as their condition, so the status default comes only now.
        if (!truth(context.get("statusId"))) context.put("statusId", "ReturnCreated");
        return createReturn(ec);
    }
    /**
     * Same fill-in-place rule as in the totals code: a plain map in the context is filled,
     * anything else is replaced by the found value.
     */
    private static Map<?, ?> findOne(ExecutionContext ec, String entity, String field) { EntityValue found = ec.getEntity().find(entity).condition(ec.getContext()).one(); Object existing = ec.getContext().get(field); if (existing instanceof Map<?, ?> && !(existing instanceof EntityValue)) { Map<String, Object> destination = (Map<String, Object>) existing; if (found != null && !found.isEmpty()) destination.putAll(found); return destination; } ec.getContext().put(field, found); return found; }
    /**
     * Copies from the part only when the context value fails the template truth test.
     */
    private static void defaultField(Map<String, Object> context, Map<?, ?> part, String field) { if (!truth(context.get(field))) context.put(field, part.get(field)); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static void error(ExecutionContext ec, String message) { ec.getMessage().addError(ec.getResource().expand(message, "")); }
    /**
     * Only returnId is exposed, taken from the context as it stands.
     */
    private static Map<String, Object> output(Map<String, Object> context) { Map<String, Object> out = new LinkedHashMap<>(); if (context.containsKey("returnId")) out.put("returnId", context.get("returnId")); return out; }
}
