/*
 * Works out, for one order item, how much of it was invoiced and how much was returned, and from
 * these the quantity and amount still open for return. The item, its billing rows and its return
 * rows are taken from the execution context when a caller has put them there. Otherwise they are
 * loaded and stored back into it. Each running total is written into the context as it changes,
 * and output then copies only the listed result keys that are non-null. Example: 3 invoiced at
 * 10.00 and 1 returned at 10.00 leave 2 returnable, worth 20.00.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class OrderItemReturnableJava {
    /**
     * Both constants carry one decimal place, so totals that start from them keep a scale of at
     * least one; ZERO is also the value a billing quantity is compared with to skip a row.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final BigDecimal ONE = new BigDecimal("1.0");
    /**
     * Result keys, in the order output returns them; no other context entry reaches the returned
     * map.
     */
    private static final List<String> OUTPUTS = List.of(
            "isProductItemType", "orderQuantity", "invoiceQuantity", "returnedQuantity",
            "returnableQuantity", "orderTotal", "invoiceTotal", "returnedTotal", "returnableTotal");

    private OrderItemReturnableJava() {}

    public static Map<String, Object> calculate(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Object orderId = c.get("orderId");
        Object itemId = c.get("orderItemSeqId");
        Map<?, ?> item = (Map<?, ?>) c.get("orderItem");
        // A caller-supplied order item is used as is, which saves the lookup.
        if (item == null) {
            item = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", orderId)
                    .condition("orderItemSeqId", itemId).one();
            c.put("orderItem", item);
        }
        // With no item nothing else is computed, so the result holds only those listed keys a
        // caller had already set in the context.
        if (item == null) {
            ec.getMessage().addError(ec.getResource().expand("Could not find Order Item ${orderId}:${orderItemSeqId}", ""));
            return output(c);
        }

        // A missing item quantity counts as one.
        Number orderQuantity = item.get("quantity") != null ? (Number) item.get("quantity") : ONE;
        c.put("orderQuantity", orderQuantity);
        // Quantity times unit price, rounded half up to cents, e.g. 3 × 9.995 = 29.985 gives
        // 29.99; a unit amount for which truth fails counts as zero.
        c.put("orderTotal", decimal(orderQuantity).multiply(decimal(truth(item.get("unitAmount")) ?
                (Number) item.get("unitAmount") : ZERO)).setScale(2, RoundingMode.HALF_UP));

        EntityList members = ec.getEntity().find("cyrono.basic.EnumGroupMember")
                .condition("enumGroupEnumId", "EngItemsProduct").useCache(true).list();
        c.put("productItemTypeEgms", members);
        List<Object> productTypes = new ArrayList<>();
        for (EntityValue member : members) {
            productTypes.add(member.get("enumId"));
        }
        c.put("productItemTypes", productTypes);
        // True when the item's type is one of the enum ids in the product items group.
        c.put("isProductItemType", productTypes.contains(item.get("itemTypeEnumId")));

        // Starts as an Integer and becomes a BigDecimal once the first billing row is added.
        Number invoiceQuantity = 0;
        BigDecimal invoiceTotal = ZERO;
        c.put("invoiceQuantity", invoiceQuantity);
        c.put("invoiceTotal", invoiceTotal);
        List<?> billings = (List<?>) c.get("orderItemBillingList");
        if (billings == null) {
            billings = ec.getEntity().find("mantle.order.OrderItemBilling").condition("orderId", orderId)
                    .condition("orderItemSeqId", itemId).list();
            c.put("orderItemBillingList", billings);
        }
        // Rows for another order or item are skipped, which matters when the list came from the
        // caller rather than from the query above.
        for (Object row : billings) {
            Map<?, ?> billing = (Map<?, ?>) row;
            c.put("oib", billing);
            if (!JavaValueComparison.equal(billing.get("orderId"), orderId)) continue;
            if (!JavaValueComparison.equal(billing.get("orderItemSeqId"), itemId)) continue;
            // Rows whose quantity compares equal to ZERO add nothing; a null quantity counts as
            // one.
            if (JavaValueComparison.equal(billing.get("quantity"), ZERO)) continue;
            Number quantity = billing.get("quantity") != null ? (Number) billing.get("quantity") : ONE;
            c.put("invQuantity", quantity);
            invoiceQuantity = decimal(invoiceQuantity).add(decimal(quantity));
            c.put("invoiceQuantity", invoiceQuantity);
            EntityValue invoiceItem = ec.getEntity().find("mantle.account.invoice.InvoiceItem")
                    .condition("invoiceId", billing.get("invoiceId"))
                    .condition("invoiceItemSeqId", billing.get("invoiceItemSeqId")).one();
            c.put("invoiceItem", invoiceItem);
            // A missing invoice item or amount still counts the quantity but adds nothing to the
            // total.
            Number amount = invoiceItem != null && truth(invoiceItem.get("amount")) ?
                    (Number) invoiceItem.get("amount") : ZERO;
            // Each billing line is rounded to cents before it is added, e.g. 2 × 4.125 adds 8.25.
            invoiceTotal = invoiceTotal.add(decimal(quantity).multiply(decimal(amount)).setScale(2, RoundingMode.HALF_UP));
            c.put("invoiceTotal", invoiceTotal);
        }

        BigDecimal returnedQuantity = ZERO;
        BigDecimal returnedTotal = ZERO;
        c.put("returnedQuantity", returnedQuantity);
        c.put("returnedTotal", returnedTotal);
        List<?> returns = (List<?>) c.get("returnItemList");
        // Only the loaded list leaves out cancelled returns; a list supplied by the caller is used
        // without that status filter.
        if (returns == null) {
            returns = ec.getEntity().find("mantle.order.return.ReturnItem")
                    .condition("orderId", orderId).condition("orderItemSeqId", itemId)
                    .condition("statusId", EntityCondition.NOT_EQUAL, "ReturnCancelled")
                    .orderBy("orderItemSeqId").list();
            c.put("returnItemList", returns);
        }
        for (Object row : returns) {
            Map<?, ?> returned = (Map<?, ?>) row;
            c.put("returnItem", returned);
            if (!JavaValueComparison.equal(returned.get("orderId"), orderId)) continue;
            if (!JavaValueComparison.equal(returned.get("orderItemSeqId"), itemId)) continue;
            // A missing return quantity counts as one.
            Number quantity = returned.get("returnQuantity") != null ? (Number) returned.get("returnQuantity") : ONE;
            c.put("retQuantity", quantity);
            returnedQuantity = returnedQuantity.add(decimal(quantity));
            c.put("returnedQuantity", returnedQuantity);
            // The price comes from the return item, else from the order item's unit amount, else
            // it is zero.
            Number price = truth(returned.get("returnPrice")) ? (Number) returned.get("returnPrice") :
                    (truth(item.get("unitAmount")) ? (Number) item.get("unitAmount") : ZERO);
            // A recorded response amount replaces quantity times price and is added without
            // rounding; e.g. quantity 2 at price 7.50 with no response amount adds 15.00.
            BigDecimal amount = returned.get("responseAmount") != null ? decimal((Number) returned.get("responseAmount")) :
                    decimal(quantity).multiply(decimal(price)).setScale(2, RoundingMode.HALF_UP);
            returnedTotal = returnedTotal.add(amount);
            c.put("returnedTotal", returnedTotal);
        }
        // Plain subtraction with no floor, so returns above the invoiced amounts give a negative
        // result.
        c.put("returnableQuantity", decimal(invoiceQuantity).subtract(returnedQuantity));
        c.put("returnableTotal", invoiceTotal.subtract(returnedTotal));
        return output(c);
    }

    /**
     * Non-BigDecimal numbers go through their string form, so an Integer 0 becomes 0; callers pass
     * only values already defaulted away from null.
     */
    private static BigDecimal decimal(Number value) { return value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString()); }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * Keys follow the order of OUTPUTS, and a key whose context value is null is left out.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : OUTPUTS) if (c.get(key) != null) out.put(key, c.get(key));
        return out;
    }
}
