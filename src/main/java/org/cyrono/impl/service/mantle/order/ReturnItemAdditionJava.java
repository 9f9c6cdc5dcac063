/*
 * Adds one order item to an existing return and, where it has non-product child items, adds child
 * return items for them. The header and order item are loaded by keys in the execution context.
 * The returnable-calculation service then reports billed and already-returned figures, which are
 * merged into that same context, so the context serves as shared working state for every later
 * step. Price, quantity and total are derived and checked against those figures before the return
 * item is created. Non-product children then get a proportional share unless the response is a
 * replacement, and every exit returns only returnItemSeqId, if one was set.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class ReturnItemAdditionJava {
    /**
     * Scale-one defaults: ZERO is the last-resort price and the initial child share, and ONE is
     * the default quantity and the child return quantity.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final BigDecimal ONE = new BigDecimal("1.0");
    private static final String CALCULATE = "mantle.order.ReturnServices.calculate#OrderItemReturnable";
    private static final String CREATE = "create#mantle.order.return.ReturnItem";

    private ReturnItemAdditionJava() {
    }

    public static Map<String, Object> addOrderItemToReturn(ExecutionContext ec) {
        var c = ec.getContext();
        EntityValue header = ec.getEntity().find("mantle.order.return.ReturnHeader")
                .condition("returnId", c.get("returnId")).one();
        c.put("returnHeader", header);
        // Closed returns reject new items; the message template refers to returnHeader, which is
        // why it was put into the context just before.
        if (Arrays.asList("ReturnCancelled", "ReturnCompleted", "ReturnManResp").contains(header.get("statusId")))
            return error(ec, "Cannot add items to return in status ${returnHeader.status?.description}");

        EntityValue item = ec.getEntity().find("mantle.order.OrderItem").condition("orderId", c.get("orderId"))
                .condition("orderItemSeqId", c.get("orderItemSeqId")).one();
        c.put("orderItem", item);
        // The item is stored in the context even when null, and only then checked.
        if (item == null) return error(ec, "Could not find Order Item ${orderId}:${orderItemSeqId}");

        // The calculation service receives the whole context; isProductItemType, invoiceQuantity,
        // returnedQuantity, invoiceTotal and returnedTotal read below come from its merged output,
        // and an error it reports ends the method here.
        var calculated = call(ec, CALCULATE, c);
        if (calculated != null) c.putAll(calculated);
        if (ec.getMessage().hasError()) return output(c);

        // Price precedence: a truthy caller returnPrice, else the item's unitAmount, else zero.
        BigDecimal price = truth(c.get("returnPrice")) ? (BigDecimal) c.get("returnPrice") : truth(item.get("unitAmount")) ? (BigDecimal) item.get("unitAmount") : ZERO;
        c.put("returnPrice", price);
        BigDecimal quantity = c.get("returnQuantity") != null ? (BigDecimal) c.get("returnQuantity") : ONE;
        c.put("returnQuantity", quantity);
        // An explicit responseAmount overrides the computed total; otherwise e.g. 3 × 4.335 =
        // 13.005, which HALF_UP rounds to 13.01.
        BigDecimal total = c.get("responseAmount") != null ? (BigDecimal) c.get("responseAmount") : quantity.multiply(price).setScale(2, RoundingMode.HALF_UP);
        c.put("returnTotal", total);

        if (truth(c.get("isProductItemType"))) {
            // Product items are capped by quantity: with 5 billed and 3 already returned, asking
            // for 3 gives 6 > 5 and is rejected.
            if (JavaValueComparison.greaterThan(((BigDecimal) c.get("returnedQuantity")).add((BigDecimal) c.get("returnQuantity")), c.get("invoiceQuantity")))
                return error(ec, "Tried to return more than is returnable; quantity billed ${invoiceQuantity}, already returned ${returnedQuantity}, tried to return ${returnQuantity}");
        } else {
            // Non-product items are capped by total instead; allowAnyAmount turns the rejection
            // into a level-300 log entry and lets the item through.
            if (JavaValueComparison.greaterThan(((BigDecimal) c.get("returnedTotal")).add(total), c.get("invoiceTotal"))) {
                if (!truth(c.get("allowAnyAmount")))
                    return error(ec, "Tried to return total more than is returnable for non-product item; total billed ${ec.l10n.format(invoiceTotal, '#,##0.00')}, already returned ${ec.l10n.format(returnedTotal, '#,##0.00')} for Order Item ${orderId}:${orderItemSeqId}, tried to return ${ec.l10n.format(returnTotal, '#,##0.00')} on Return ${returnId}");
                ec.getLogger().log(300, "Adding item to return with total more than is returnable for non-product item; total billed " + ec.getL10n().format(c.get("invoiceTotal"), "#,##0.00") + ", already returned " + ec.getL10n().format(c.get("returnedTotal"), "#,##0.00") + " for Order Item " + c.get("orderId") + ":" + c.get("orderItemSeqId") + ", return total " + ec.getL10n().format(total, "#,##0.00") + " on Return " + c.get("returnId"), null);
            }
        }

        // The new item inherits the header status when none is given, but it is never created as
        // shipped or received; those become ReturnApproved.
        if (!truth(c.get("statusId"))) c.put("statusId", header.get("statusId"));
        if ("ReturnShipped".equals(c.get("statusId")) || "ReturnReceived".equals(c.get("statusId")))
            c.put("statusId", "ReturnApproved");
        // Type and product always come from the order item, replacing any caller-supplied values.
        c.put("itemTypeEnumId", item.get("itemTypeEnumId"));
        c.put("productId", item.get("productId"));
        if (!truth(c.get("description"))) c.put("description", item.get("itemDescription"));

        var created = call(ec, CREATE, c);
        if (created != null) c.putAll(created);
        // Replacement responses stop here, so their children get no return items.
        if (ec.getMessage().hasError() || "RrspReplace".equals(c.get("returnResponseEnumId")))
            return output(c);

        // non-product child items get a share of the parent's return amount as child return items
        List<Map<String, Object>> children = (List<Map<String, Object>>) item.get("Child#mantle.order.OrderItem");
        c.put("childOrderItemList", children);
        CollectionUtilities.orderMapList(children, List.of("orderItemSeqId"));
        // Children are sorted in place by orderItemSeqId first; the null check covers an item
        // without children.
        if (children != null) for (var child : children) {
            c.put("childOrderItem", child);
            // Each child calculation gets only the child's keys, not the whole context.
            var childResult = call(ec, CALCULATE, fields("orderId", child.get("orderId"), "orderItemSeqId", child.get("orderItemSeqId"), "orderItem", child));
            // the first result becomes childOut, later results are merged into it
            var childOut = (Map<String, Object>) c.get("childOut");
            // childOut lives in the context across iterations, so keys that a later child's result
            // omits keep the values from an earlier child.
            if (childOut == null) c.put("childOut", childOut = childResult);
            else if (childResult != null) childOut.putAll(childResult);
            if (ec.getMessage().hasError()) return output(c);

            // Product children are skipped; only non-product children receive a share.
            if (truth(childOut.get("isProductItemType"))) continue;

            c.put("childRetAmount", ZERO);
            BigDecimal childAmount;
            if (truth(c.get("isProductItemType"))) {
                // Returning all the remaining quantity gives the child its whole returnableTotal;
                // otherwise the share follows the quantity ratio, e.g. 2 of 8 billed gives
                // 0.250000, and a child invoiceTotal of 12.00 yields 3.00.
                if (JavaValueComparison.greaterThanOrEqual(c.get("returnQuantity"), ((BigDecimal) c.get("invoiceQuantity")).subtract((BigDecimal) c.get("returnedQuantity")))) {
                    childAmount = (BigDecimal) childOut.get("returnableTotal");
                } else {
                    BigDecimal ratio = ((BigDecimal) c.get("returnQuantity")).divide((BigDecimal) c.get("invoiceQuantity"), 6, RoundingMode.HALF_UP);
                    c.put("parentRatio", ratio);
                    childAmount = ((BigDecimal) childOut.get("invoiceTotal")).multiply(ratio).setScale(2, RoundingMode.HALF_UP);
                }
            } else if (total.abs().compareTo(((BigDecimal) c.get("invoiceTotal")).subtract((BigDecimal) c.get("returnedTotal")).abs()) >= 0) {
                childAmount = (BigDecimal) childOut.get("returnableTotal");
            } else {
                BigDecimal ratio = total.divide((BigDecimal) c.get("invoiceTotal"), 6, RoundingMode.HALF_UP).abs();
                c.put("parentRatio", ratio);
                childAmount = ((BigDecimal) childOut.get("invoiceTotal")).multiply(ratio).setScale(2, RoundingMode.HALF_UP);
            }
            c.put("childRetAmount", childAmount);
            // A zero share creates no child item.
            if (!JavaValueComparison.equal(childAmount, ZERO)) {
                // Each child is one unit priced at its share and points at the parent through
                // parentItemSeqId; responseAmount is passed only when the parent had one. The
                // result is not merged, so returnItemSeqId stays the parent's.
                call(ec, CREATE, fields("returnId", c.get("returnId"), "parentItemSeqId", c.get("returnItemSeqId"),
                        "statusId", c.get("statusId"), "returnReasonEnumId", c.get("returnReasonEnumId"),
                        "returnResponseEnumId", c.get("returnResponseEnumId"), "responseImmediate", c.get("responseImmediate"),
                        "orderId", child.get("orderId"), "orderItemSeqId", child.get("orderItemSeqId"),
                        "itemTypeEnumId", child.get("itemTypeEnumId"), "description", child.get("itemDescription"),
                        "returnQuantity", ONE, "returnPrice", childAmount, "responseAmount", c.get("responseAmount") != null ? childAmount : null));
                if (ec.getMessage().hasError()) return output(c);
            }
        }
        return output(c);
    }

    /**
     * Applies the template expander's truth rules rather than a plain null check.
     */
    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Runs the named service synchronously and returns its output map; callers detect failure only
     * through the message facade.
     */
    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> in) {
        return ec.getService().sync().name(name).parameters(in).call();
    }

    /**
     * Expands the message and records it as an error, then returns the normal output, so a
     * returnItemSeqId set earlier is still reported.
     */
    private static Map<String, Object> error(ExecutionContext ec, String text) {
        ec.getMessage().addError(ec.getResource().expand(text, ""));
        return output(ec.getContext());
    }

    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (c.get("returnItemSeqId") != null) result.put("returnItemSeqId", c.get("returnItemSeqId"));
        return result;
    }

    /**
     * Takes alternating key and value arguments in insertion order; an odd count throws
     * ArrayIndexOutOfBoundsException, and null values are kept as entries.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
}
