/*
 * Records the responses to the items of one return and builds the invoices, payments and orders
 * that those responses need. Each unanswered item with a qualifying status is sorted by response
 * type. Credit and refund items are first billed onto one return invoice, and their amounts are
 * collected by item sequence id. After the loop, one credit payment, one refund payment and up to
 * two replacement orders are made in that order. Replacement orders that existed before this run
 * are then approved once all their items have arrived, and the return invoice is approved. The
 * steps share state through the execution context map, so later steps read keys such as returnId,
 * responseDate, returnInvoiceId and finAccountId that earlier steps wrote.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class ReturnItemResponsesJava {
    /**
     * Has scale 1. It is the fallback for missing quantities and prices, and it is the marker
     * stored in remainingAmountBySeqId for items with no amount, which credit and refund compare
     * against to skip those items.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");

    private ReturnItemResponsesJava() {
    }

    /**
     * Reads returnId, and optionally returnItemSeqId, from the context. It returns an empty map
     * whether it finishes or stops early, so callers learn of a failure only through the message
     * errors that invoke checks.
     */
    public static Map<String, Object> processReturnItemResponses(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();

        EntityValue returnHeader = ec.getEntity().find("mantle.order.return.ReturnHeader")
                .condition("returnId", c.get("returnId")).one();
        c.put("returnHeader", returnHeader);
        c.put("responseDate", ec.getUser().getNowTimestamp());

        EntityValue customerOrgInternal = ec.getEntity().find("mantle.party.PartyRole")
                .condition("partyId", returnHeader.get("customerPartyId"))
                .condition("roleTypeId", "OrgInternal").one();
        c.put("customerOrgInternal", customerOrgInternal);

        // A customer holding the OrgInternal role makes this a purchase return to a supplier. Only
        // an info message is added before the method returns, so nothing is changed.
        if (truth(customerOrgInternal)) {
            message(ec, "Cannot process return responses for supplier purchase return");
            return Map.of();
        }

        EntityFind returnItemEf = ec.getEntity().find("mantle.order.return.ReturnItem")
                .condition("returnId", c.get("returnId"));
        if (truth(c.get("returnItemSeqId")))
            returnItemEf.condition("returnItemSeqId", c.get("returnItemSeqId"));
        // Rows are locked for update so the responses and links written below apply to a stable
        // set of items, and the sequence order keeps invoice lines in item order.
        EntityList returnItemList = returnItemEf.orderBy("returnItemSeqId").forUpdate(true).list();
        c.put("returnItemList", returnItemList);

        // The set is built before replace() assigns new replacement orders, so the approval pass
        // at the end covers only orders that were linked before this run.
        Set<Object> originalReplacementOrderIdSet = new HashSet<>();
        for (EntityValue returnItem : returnItemList)
            originalReplacementOrderIdSet.add(returnItem.get("replacementOrderId"));
        // Items without a replacement order add null, which is removed here so the approval loop
        // never looks up a null orderId.
        originalReplacementOrderIdSet.remove(null);
        c.put("originalReplacementOrderIdSet", originalReplacementOrderIdSet);

        List<EntityValue> creditItemList = new ArrayList<>();
        List<EntityValue> refundItemList = new ArrayList<>();
        List<EntityValue> replaceItemList = new ArrayList<>();
        c.put("creditItemList", creditItemList);
        c.put("refundItemList", refundItemList);
        c.put("replaceItemList", replaceItemList);

        Map<Object, BigDecimal> remainingAmountBySeqId = new LinkedHashMap<>();
        c.put("remainingAmountBySeqId", remainingAmountBySeqId);
        // Reset so that a returnInvoiceId left in the context by an earlier call is not reused.
        // The first billed item creates the invoice.
        c.put("returnInvoiceId", null);

        for (EntityValue returnItem : returnItemList) {
            c.put("returnItem", returnItem);
            // Items that already have a responseDate were answered in an earlier run and are not
            // billed or paid again.
            if (returnItem.get("responseDate") != null) continue;

            // ReturnReceived and ReturnCompleted always qualify. ReturnApproved and ReturnShipped
            // qualify only for immediate responses or replacements, so goods still on their way
            // can be replaced before they arrive but are credited or refunded only when flagged
            // immediate.
            boolean validStatus = in(returnItem.get("statusId"), "ReturnReceived", "ReturnCompleted") ||
                    (("Y".equals(returnItem.get("responseImmediate")) || "RrspReplace".equals(returnItem.get("returnResponseEnumId"))) &&
                     in(returnItem.get("statusId"), "ReturnApproved", "ReturnShipped"));
            c.put("validStatus", validStatus);
            if (!validStatus) continue;

            if (in(returnItem.get("returnResponseEnumId"), "RrspCredit", "RrspRefund")) {
                EntityValue orderItem = returnItem.findRelatedOne("orderItem", null, null);
                c.put("orderItem", orderItem);

                // Falls back from receivedQuantity to returnQuantity and then to ZERO. first()
                // returns its last argument when none is truthy, so the result is never null.
                BigDecimal itemQuantity = amount(first(returnItem.get("receivedQuantity"), returnItem.get("returnQuantity"), ZERO));
                c.put("itemQuantity", itemQuantity);

                // The return price wins over the order item's unit amount, which is read only when
                // the related order item exists.
                BigDecimal itemAmount = amount(first(returnItem.get("returnPrice"),
                        orderItem == null ? null : orderItem.get("unitAmount"), ZERO));
                c.put("itemAmount", itemAmount);

                // A stored responseAmount overrides quantity times price. For example, 3 × 4.995 =
                // 14.985, which HALF_UP rounding at scale 2 makes 14.99.
                BigDecimal amountRemaining = amount(first(returnItem.get("responseAmount"), itemQuantity.multiply(itemAmount)))
                        .setScale(2, RoundingMode.HALF_UP);
                c.put("amountRemaining", amountRemaining);

                // Such an item is recorded with ZERO so that credit and refund skip it. The
                // continue also keeps it off every response list.
                if (!truth(amountRemaining)) {
                    message(ec, "Return Item ${returnId}:${returnItem.returnItemSeqId} has no amount, not processing credit response");
                    remainingAmountBySeqId.put(returnItem.get("returnItemSeqId"), ZERO);
                    continue;
                }
                remainingAmountBySeqId.put(returnItem.get("returnItemSeqId"), amountRemaining);

                if (!truth(c.get("returnInvoiceId"))) {
                    // The invoice runs from customer to vendor, the reverse of a sale, and
                    // replace=true overwrites any returnInvoiceOut map left in the context.
                    if (!invoke(ec, RETURN_INVOICE_CREATE, fields(
                            "fromPartyId", returnHeader.get("customerPartyId"),
                            "toPartyId", returnHeader.get("vendorPartyId"),
                            "invoiceTypeEnumId", "InvoiceReturn",
                            "invoiceDate", c.get("responseDate"),
                            "currencyUomId", returnHeader.get("currencyUomId")), "returnInvoiceOut", true)) {
                        return Map.of();
                    }
                    c.put("returnInvoiceId", result(c, "returnInvoiceOut").get("invoiceId"));
                }

                // The invoice line carries the unit price and quantity, so a responseAmount
                // override changes only the payment totals and not this line.
                if (!invoke(ec, RETURN_INVOICE_CREATE_ITEM, fields(
                        "invoiceId", c.get("returnInvoiceId"),
                        "itemTypeEnumId", returnItem.get("itemTypeEnumId"),
                        "description", returnItem.get("description"),
                        "quantity", itemQuantity,
                        "amount", itemAmount,
                        "productId", returnItem.get("productId")), "retInvItemOut", true)) {
                    return Map.of();
                }

                // Links the return item to the invoice line just created. The result is not kept,
                // so outputKey is null.
                if (!invoke(ec, "create#mantle.order.return.ReturnItemBilling", fields(
                        "returnId", c.get("returnId"),
                        "returnItemSeqId", returnItem.get("returnItemSeqId"),
                        "invoiceId", c.get("returnInvoiceId"),
                        "invoiceItemSeqId", result(c, "retInvItemOut").get("invoiceItemSeqId"),
                        "quantity", itemQuantity,
                        "amount", itemAmount), null, false)) {
                    return Map.of();
                }
            }

            // Replacement items skip the billing block above and are only collected here.
            if ("RrspCredit".equals(returnItem.get("returnResponseEnumId"))) creditItemList.add(returnItem);
            else if ("RrspRefund".equals(returnItem.get("returnResponseEnumId"))) refundItemList.add(returnItem);
            else if ("RrspReplace".equals(returnItem.get("returnResponseEnumId"))) replaceItemList.add(returnItem);
        }

        // Credit, refund and replace run in this order, and a failure in any of them stops the
        // rest, including the final approvals.
        if (!creditItemList.isEmpty() && !credit(ec, returnHeader, creditItemList, remainingAmountBySeqId)) return Map.of();
        if (!refundItemList.isEmpty() && !refund(ec, returnHeader, refundItemList, remainingAmountBySeqId)) return Map.of();
        if (!replaceItemList.isEmpty() && !replace(ec, returnHeader, replaceItemList)) return Map.of();

        for (Object replacementOrderId : originalReplacementOrderIdSet) {
            c.put("originalReplacementOrderId", replacementOrderId);
            EntityValue replaceOrderHeader = ec.getEntity().find("mantle.order.OrderHeader")
                    .condition("orderId", replacementOrderId).one();
            c.put("replaceOrderHeader", replaceOrderHeader);
            // A missing order is logged as a warning and skipped rather than treated as a failure.
            if (replaceOrderHeader == null) {
                ec.getLogger().log(WARN_LEVEL, "In process responses for return " + c.get("returnId") +
                        " could not find replacement OrderHeader " + replacementOrderId, null);
                continue;
            }
            // Only orders still in OrderPlaced are waiting for approval.
            if (!"OrderPlaced".equals(replaceOrderHeader.get("statusId"))) continue;

            List<EntityValue> curOrderReturnItemList = new ArrayList<>();
            for (EntityValue returnItem : returnItemList) {
                if (JavaValueComparison.equal(returnItem.get("replacementOrderId"), replacementOrderId))
                    curOrderReturnItemList.add(returnItem);
            }
            c.put("curOrderReturnItemList", curOrderReturnItemList);

            // The flag stays true only if every return item tied to this order is received or
            // completed. The first item that is not clears it and ends the scan.
            c.put("approveOrder", true);
            for (EntityValue curOrderReturnItem : curOrderReturnItemList) {
                c.put("curOrderReturnItem", curOrderReturnItem);
                if (!in(curOrderReturnItem.get("statusId"), "ReturnReceived", "ReturnCompleted")) {
                    c.put("approveOrder", false);
                    break;
                }
            }
            if (truth(c.get("approveOrder"))) {
                if (!invoke(ec, ORDER + "approve#Order", fields("orderId", replacementOrderId), null, false)) return Map.of();
            }
        }

        // Approving the invoice is the last step, so its outcome is not checked.
        if (truth(c.get("returnInvoiceId"))) {
            invoke(ec, "update#mantle.account.invoice.Invoice", fields(
                    "invoiceId", c.get("returnInvoiceId"),
                    "statusId", "InvoiceApproved"), null, false);
        }

        return Map.of();
    }

    /**
     * Totals the remaining amounts of the credit items into one authorized payment to a customer
     * credit financial account and one transaction for it. It then stamps each credited item with
     * both ids and completes the items that were only received. It returns false as soon as a
     * service reports an error.
     */
    private static boolean credit(ExecutionContext ec, EntityValue returnHeader, List<EntityValue> items,
                                  Map<Object, BigDecimal> remainingAmountBySeqId) {
        Map<String, Object> c = ec.getContext();
        BigDecimal creditTotal = ZERO;
        List<EntityValue> faItemList = new ArrayList<>();
        c.put("creditTotal", creditTotal);
        c.put("faItemList", faItemList);

        for (EntityValue returnItem : items) {
            c.put("returnItem", returnItem);
            BigDecimal itemTotal = remainingAmountBySeqId.get(returnItem.get("returnItemSeqId"));
            c.put("itemTotal", itemTotal);
            // Items recorded with ZERO get no responseAmount or responseDate and are not saved
            // here.
            if (JavaValueComparison.equal(itemTotal, ZERO)) continue;
            creditTotal = creditTotal.add(itemTotal);
            c.put("creditTotal", creditTotal);
            faItemList.add(returnItem);
            // These values stay in memory until update() below, which runs only after the payment
            // and transaction exist.
            returnItem.set("responseAmount", itemTotal);
            returnItem.set("responseDate", c.get("responseDate"));
        }
        // Nothing to credit when every item was skipped.
        if (!truth(creditTotal)) return true;

        c.put("finAccountId", returnHeader.get("finAccountId"));
        // With no account on the header, getOrCreate is called with the "context" key, which
        // merges its outputs into the context. The payment below then reads finAccountId from
        // those outputs.
        if (!truth(c.get("finAccountId"))) {
            if (!invoke(ec, FINANCIAL + "getOrCreate#FinancialAccount", fields(
                    "finAccountTypeId", "CustomerCredit",
                    "ownerPartyId", returnHeader.get("customerPartyId"),
                    "organizationPartyId", returnHeader.get("vendorPartyId")), "context", false)) return false;
        }

        // Money flows from vendor to customer, and forInvoiceId ties the payment to the return
        // invoice built in the main loop.
        if (!invoke(ec, PAYMENT + "create#Payment", fields(
                "paymentTypeEnumId", "PtInvoicePayment",
                "statusId", "PmntAuthorized",
                "paymentInstrumentEnumId", "PiFinancialAccount",
                "finAccountId", c.get("finAccountId"),
                "effectiveDate", c.get("responseDate"),
                "fromPartyId", returnHeader.get("vendorPartyId"),
                "toPartyId", returnHeader.get("customerPartyId"),
                "amount", creditTotal,
                "amountUomId", returnHeader.get("currencyUomId"),
                "forInvoiceId", c.get("returnInvoiceId")), "faPaymentOut", true)) return false;

        if (!invoke(ec, FINANCIAL + "checkCreate#PaymentTrans", fields(
                "paymentId", result(c, "faPaymentOut").get("paymentId"),
                "reasonEnumId", "FatrCsCredit"), "faTxOut", true)) return false;

        for (EntityValue returnItem : faItemList) {
            c.put("returnItem", returnItem);
            returnItem.set("finAccountTransId", result(c, "faTxOut").get("finAccountTransId"));
            returnItem.set("refundPaymentId", result(c, "faPaymentOut").get("paymentId"));
            returnItem.update();
            // Items already completed are not completed again. Only items in ReturnReceived move
            // on.
            if ("ReturnReceived".equals(returnItem.get("statusId")) && !complete(ec, returnItem)) return false;
        }
        return true;
    }

    /**
     * Totals the refund items into one promised refund payment from the vendor to the header's
     * payment method. It then stamps each refunded item with the payment id and completes the
     * items that were only received.
     */
    private static boolean refund(ExecutionContext ec, EntityValue returnHeader, List<EntityValue> items,
                                  Map<Object, BigDecimal> remainingAmountBySeqId) {
        Map<String, Object> c = ec.getContext();
        Timestamp nowTimestamp = ec.getUser().getNowTimestamp();
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowTimestamp);
        // For example, a now of March 20 gives ccEarliestDate of November 25 of the previous year.
        cal.add(Calendar.DAY_OF_MONTH, -115);
        Timestamp ccEarliestDate = new Timestamp(cal.getTimeInMillis());
        // Calendar works in milliseconds, so the nanoseconds of now are copied back in.
        ccEarliestDate.setNanos(nowTimestamp.getNanos());
        c.put("ccEarliestDate", ccEarliestDate);

        BigDecimal paymentTotal = ZERO;
        List<EntityValue> paymentItemList = new ArrayList<>();
        c.put("paymentTotal", paymentTotal);
        c.put("paymentItemList", paymentItemList);
        c.put("returnItemByOrderPartId", new LinkedHashMap<>());

        for (EntityValue returnItem : items) {
            c.put("returnItem", returnItem);
            BigDecimal itemTotal = remainingAmountBySeqId.get(returnItem.get("returnItemSeqId"));
            c.put("itemTotal", itemTotal);
            if (JavaValueComparison.equal(itemTotal, ZERO)) continue;
            paymentTotal = paymentTotal.add(itemTotal);
            c.put("paymentTotal", paymentTotal);
            paymentItemList.add(returnItem);
            returnItem.set("responseAmount", itemTotal);
            returnItem.set("responseDate", c.get("responseDate"));
        }
        if (!truth(paymentTotal)) return true;

        EntityList paymentMethodList = paymentMethods(ec, returnHeader, "PmpReturnRefund");
        c.put("paymentMethodList", paymentMethodList);
        // The vendor's methods marked for return refunds are preferred, and its general-purpose
        // methods are the fallback.
        if (paymentMethodList.isEmpty()) {
            paymentMethodList = paymentMethods(ec, returnHeader, "PmpGeneral");
            c.put("paymentMethodList", paymentMethodList);
        }
        // The lists are newest first, so the most recent method is used. If both lists are empty,
        // the payment reads whatever paymentMethodId the context already holds.
        if (!paymentMethodList.isEmpty()) c.put("paymentMethodId", paymentMethodList.get(0).get("paymentMethodId"));

        if (!invoke(ec, PAYMENT + "create#Payment", fields(
                "paymentTypeEnumId", "PtRefund",
                "statusId", "PmntPromised",
                "fromPartyId", returnHeader.get("vendorPartyId"),
                "toPartyId", returnHeader.get("customerPartyId"),
                "paymentMethodId", c.get("paymentMethodId"),
                "toPaymentMethodId", returnHeader.get("paymentMethodId"),
                "amount", paymentTotal,
                "amountUomId", returnHeader.get("currencyUomId"),
                "forInvoiceId", c.get("returnInvoiceId")), "refundPmntOut", true)) return false;

        for (EntityValue returnItem : paymentItemList) {
            c.put("returnItem", returnItem);
            returnItem.set("refundPaymentId", result(c, "refundPmntOut").get("paymentId"));
            returnItem.update();
            if ("ReturnReceived".equals(returnItem.get("statusId")) && !complete(ec, returnItem)) return false;
        }
        return true;
    }

    /**
     * Lists the vendor's payment methods for one purpose that fall within their fromDate and
     * thruDate range, newest fromDate first.
     */
    private static EntityList paymentMethods(ExecutionContext ec, EntityValue returnHeader, String purposeEnumId) {
        return ec.getEntity().find("mantle.account.method.PaymentMethod")
                .conditionDate("fromDate", "thruDate", null)
                .condition("ownerPartyId", returnHeader.get("vendorPartyId"))
                .condition("purposeEnumId", purposeEnumId)
                .orderBy("-fromDate")
                .list();
    }

    /**
     * Splits the replacement items into those to approve at once (immediate or already received or
     * completed) and those only placed, and creates at most one order for each group. It adds each
     * item's product at zero price, links the item to its order, and completes the items that were
     * only received. Finally it fills in shipping, places each order and approves the first one.
     */
    private static boolean replace(ExecutionContext ec, EntityValue returnHeader, List<EntityValue> items) {
        Map<String, Object> c = ec.getContext();
        Set<Object> approvedItemSet = new HashSet<>();
        Set<Object> placedItemSet = new HashSet<>();
        c.put("approvedItemSet", approvedItemSet);
        c.put("placedItemSet", placedItemSet);

        for (EntityValue returnItem : items) {
            c.put("replaceItem", returnItem);
            if ("Y".equals(returnItem.get("responseImmediate")) || in(returnItem.get("statusId"), "ReturnReceived", "ReturnCompleted")) {
                approvedItemSet.add(returnItem.get("returnItemSeqId"));
            } else {
                placedItemSet.add(returnItem.get("returnItemSeqId"));
            }
        }

        Map<String, Object> orderParmMap = fields(
                "vendorPartyId", returnHeader.get("vendorPartyId"),
                "customerPartyId", returnHeader.get("customerPartyId"));
        // replace=false means an approvedOrderOut or placedOrderOut map already in the context is
        // merged with the new result rather than replaced.
        if (!approvedItemSet.isEmpty() && !invoke(ec, ORDER + "create#Order", orderParmMap, "approvedOrderOut", false)) return false;
        if (!placedItemSet.isEmpty() && !invoke(ec, ORDER + "create#Order", orderParmMap, "placedOrderOut", false)) return false;

        for (EntityValue returnItem : items) {
            c.put("returnItem", returnItem);
            // Membership in approvedItemSet picks the order, so each item goes to exactly one of
            // the two orders.
            Object replacementOrderId = result(c, approvedItemSet.contains(returnItem.get("returnItemSeqId"))
                    ? "approvedOrderOut" : "placedOrderOut").get("orderId");
            c.put("replaceOrderId", replacementOrderId);
            // With only two arguments, returnQuantity is used whenever receivedQuantity is not
            // truthy.
            Object itemQuantity = first(returnItem.get("receivedQuantity"), returnItem.get("returnQuantity"));
            c.put("itemQuantity", itemQuantity);

            if (!invoke(ec, ORDER + "add#OrderProductQuantity", fields(
                    "orderId", replacementOrderId,
                    "productId", first(returnItem.get("replacementProductId"), returnItem.get("productId")),
                    "quantity", itemQuantity,
                    "unitAmount", ZERO), null, false)) return false;

            returnItem.set("replacementOrderId", replacementOrderId);
            returnItem.set("responseDate", c.get("responseDate"));
            returnItem.update();
            if ("ReturnReceived".equals(returnItem.get("statusId")) && !complete(ec, returnItem)) return false;
        }

        // The context entry is tested, not the item set, so a map left from an earlier call would
        // also be prepared.
        if (truth(c.get("approvedOrderOut")) && !prepareOrder(ec, returnHeader, result(c, "approvedOrderOut").get("orderId"), true)) return false;
        if (truth(c.get("placedOrderOut")) && !prepareOrder(ec, returnHeader, result(c, "placedOrderOut").get("orderId"), false)) return false;
        return true;
    }

    /**
     * Copies shipping details from the return header onto the order and places it. The order is
     * approved only when approve is true, and the short-circuit in the return skips approval
     * otherwise.
     */
    private static boolean prepareOrder(ExecutionContext ec, EntityValue returnHeader, Object orderId, boolean approve) {
        if (!invoke(ec, ORDER + "set#OrderBillingShippingInfo", fields(
                "orderId", orderId,
                "shippingPostalContactMechId", returnHeader.get("postalContactMechId"),
                "shippingTelecomContactMechId", returnHeader.get("telecomContactMechId"),
                "shippingFacilityId", returnHeader.get("facilityId"),
                "carrierPartyId", returnHeader.get("carrierPartyId"),
                "shipmentMethodEnumId", returnHeader.get("shipmentMethodEnumId")), null, false)) return false;
        if (!invoke(ec, ORDER + "place#Order", fields("orderId", orderId), null, false)) return false;
        return !approve || invoke(ec, ORDER + "approve#Order", fields("orderId", orderId), null, false);
    }

    /**
     * Takes returnId from the context rather than from the item.
     */
    private static boolean complete(ExecutionContext ec, EntityValue returnItem) {
        return invoke(ec, RETURN + "complete#ReturnItem", fields(
                "returnId", ec.getContext().get("returnId"),
                "returnItemSeqId", returnItem.get("returnItemSeqId")), null, false);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> c, String key) {
        return (Map<String, Object>) c.get(key);
    }

    @SuppressWarnings("unchecked")
    private static boolean invoke(ExecutionContext ec, String serviceName, Map<String, Object> parameters, String outputKey, boolean replace) {
        Map<String, Object> result = ec.getService().sync().name(serviceName).parameters(parameters).call();
        Map<String, Object> c = ec.getContext();
        if ("context".equals(outputKey)) {
            if (result != null) c.putAll(result);
        } else if (outputKey != null) {
            Map<String, Object> existing = (Map<String, Object>) c.get(outputKey);
            if (replace || existing == null) c.put(outputKey, result);
            else if (result != null) existing.putAll(result);
        }
        return !ec.getMessage().hasError();
    }

    /**
     * Returns the first truthy value, or else the last value even if it is not truthy. For
     * example, first(null, null, ZERO) gives ZERO.
     */
    private static Object first(Object... values) {
        for (Object value : values) if (truth(value)) return value;
        return values.length == 0 ? null : values[values.length - 1];
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Uses List.contains, which compares with equals, so null never matches any option.
     */
    private static boolean in(Object value, String... options) {
        return Arrays.asList(options).contains(value);
    }

    /**
     * Throws ClassCastException when the value is not a BigDecimal.
     */
    private static BigDecimal amount(Object value) {
        return (BigDecimal) value;
    }

    private static void message(ExecutionContext ec, String message) {
        // ${...} placeholders are expanded against the context before the message is added at info
        // level.
        ec.getMessage().addMessage(ec.getResource().expand(message, ""), "info");
    }

    /**
     * Reads name-value pairs. An odd argument count throws ArrayIndexOutOfBoundsException, and a
     * repeated name keeps its last value.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }

    /**
     * The level passed to the logger for a replacement order that cannot be found.
     */
    private static final int WARN_LEVEL = 200;
    /**
     * Prefixes joined with a service verb and noun to form full service names.
     */
    private static final String RETURN = "mantle.order.ReturnServices.";
    private static final String ORDER = "mantle.order.OrderServices.";
    private static final String PAYMENT = "mantle.account.PaymentServices.";
    private static final String FINANCIAL = "mantle.account.FinancialAccountServices.";
    private static final String RETURN_INVOICE_CREATE = "mantle.account.InvoiceServices.create#Invoice";
    private static final String RETURN_INVOICE_CREATE_ITEM = "mantle.account.InvoiceServices.create#InvoiceItem";
}
