/*
 * Records a payment for one order part, paid to the part's vendor. It is paid from the part's
 * customer or, when the part has bill-to parties, from the first of them. A missing amount,
 * payment type or status gets a default, and the payment service's results are merged back into
 * the context.
 */
package org.cyrono.impl.service.mantle.order;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderPartPaymentJava {
    private OrderPartPaymentJava() {}

    public static Map<String, Object> addOrderPartPayment(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Both lookups use the whole context as field conditions; with no matching part nothing is
        // created.
        EntityValue header = ec.getEntity().find("mantle.order.OrderHeader").condition(c).one();
        EntityValue part = ec.getEntity().find("mantle.order.OrderPart").condition(c).one();
        if (part == null) return Map.of();
        Object fromParty = part.get("customerPartyId");
        EntityList billTo = ec.getEntity().find("mantle.order.OrderPartParty")
                .condition("orderId", c.get("orderId"))
                .condition("orderPartSeqId", c.get("orderPartSeqId"))
                .condition("roleTypeId", "CustomerBillTo").list();
        if (billTo != null && !billTo.isEmpty()) fromParty = billTo.get(0).get("partyId");
        Map<String, Object> input = new LinkedHashMap<>(c);
        // The part total is used only when no amount was passed.
        input.put("amount", c.get("amount") != null ? c.get("amount") : part.get("partTotal"));
        input.put("amountUomId", header == null ? null : header.get("currencyUomId"));
        input.put("fromPartyId", fromParty);
        input.put("toPartyId", part.get("vendorPartyId"));
        if (!JavaTemplateExpander.truth(input.get("paymentTypeEnumId"))) input.put("paymentTypeEnumId", "PtInvoicePayment");
        if (!JavaTemplateExpander.truth(input.get("statusId"))) input.put("statusId", "PmntPromised");
        Map<String, Object> result = ec.getService().sync().name("mantle.account.PaymentServices.create#Payment")
                .parameters(input).call();
        if (result != null) ec.getContext().putAll(result);
        return result == null ? Map.of() : result;
    }
}
