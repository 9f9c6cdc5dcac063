/*
 * Turns the order items carried by one shipment into sales invoices, one invoice for each order
 * part that has something left to bill. createSalesShipmentInvoices walks the shipment's item
 * sources in order and item sequence order and bills each item's shippable, not yet billed
 * quantity, first against asset issuances or receipts and then as a plain remainder. It then bills
 * child items and the part's non-product items, optionally sets a status, and finalizes the
 * invoices and applies order payments to them. createPurchaseShipmentInvoices reuses the same
 * service for incoming shipments with receipts instead of issuances. Small static helpers handle
 * number parsing, null fallbacks and the parameter maps passed to services.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class SalesShipmentInvoicesJava {
    /**
     * Payments in these states are never linked to a new invoice by assignOrderPartPayments.
     */
    private static final Set<String> INACTIVE_PAYMENT_STATUSES =
            Set.of("PmntCancelled", "PmntVoid", "PmntDeclined");

    private SalesShipmentInvoicesJava() {
    }

    /**
     * Reads shipmentId, invoiceDate, statusId and the three handle/apply flags from the context
     * and returns the invoice ids keyed by "orderId:orderPartSeqId".
     */
    public static Map<String, Object> createSalesShipmentInvoices(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object shipmentId = context.get("shipmentId");
        // An unknown shipment adds an error message and returns an empty map, so nothing is
        // created or locked.
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                .condition("shipmentId", shipmentId).one();
        if (shipment == null) {
            ec.getMessage().addError("Shipment not found with ID " + shipmentId);
            return Map.of();
        }

        // The invoice date falls back from the parameter to the shipment's packed date to the
        // user's current time.
        Object invoiceDate = firstNonNull(context.get("invoiceDate"),
                shipment.get("packedDate"), ec.getUser().getNowTimestamp());
        boolean handleIssuances = booleanParameter(context, "handleIssuances", true);
        boolean applyPayments = booleanParameter(context, "applyPayments", true);
        boolean handleReceipts = booleanParameter(context, "handleReceipts", false);

        // Item types in this enum group count as products: their child items are not invoiced, and
        // top-level items of these types are left out of the second pass.
        Set<Object> productItemTypes = new LinkedHashSet<>();
        EntityList productTypeMembers = ec.getEntity().find("cyrono.basic.EnumGroupMember")
                .condition("enumGroupEnumId", "EngItemsProduct").useCache(true).list();
        for (EntityValue member : productTypeMembers) {
            productItemTypes.add(member.get("enumId"));
        }

        // Only sources tied to an order are billed, and they are locked for update because their
        // invoice fields and quantities are rewritten below.
        EntityList sources = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                .condition("shipmentId", shipmentId)
                .condition("orderId", EntityCondition.IS_NOT_NULL, null)
                .forUpdate(true).list();
        // Sorting by order then item makes invoice creation order repeatable; string() turns null
        // ids into "" so the comparator never sees null.
        sources.sort(Comparator.comparing((EntityValue value) -> string(value.get("orderId")))
                .thenComparing(value -> string(value.get("orderItemSeqId"))));

        // Keeps insertion order, so the later status, finalize and payment passes handle invoices
        // in the order they were created.
        Map<String, Object> invoiceIds = new LinkedHashMap<>();
        // Caches headers per order; a missing header is not cached and value() yields null for its
        // fields.
        Map<Object, EntityValue> orderHeaders = new LinkedHashMap<>();
        // Quantities of the last billed source item, reused when invoicing children of the other order items.
        BigDecimal lastOrderItemQuantity = BigDecimal.ZERO;
        BigDecimal lastAllShippedQuantity = BigDecimal.ZERO;
        BigDecimal lastQuantityToBill = BigDecimal.ZERO;

        for (EntityValue source : sources) {
            Object orderId = source.get("orderId");
            Object orderItemSeqId = source.get("orderItemSeqId");
            EntityValue orderItem = ec.getEntity().find("mantle.order.OrderItem")
                    .condition("orderId", orderId).condition("orderItemSeqId", orderItemSeqId).one();
            if (orderItem == null) continue;

            BigDecimal orderItemQuantity = quantity(orderItem);
            // Billed and shipped totals span all invoices and all shipments of the item, not only
            // this shipment.
            BigDecimal billedQuantity = sum(ec.getEntity().find("mantle.order.OrderItemBilling")
                    .condition("orderId", orderId).condition("orderItemSeqId", orderItemSeqId).list(), "quantity");
            BigDecimal allShippedQuantity = sum(ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                    .condition("orderId", orderId).condition("orderItemSeqId", orderItemSeqId).list(), "quantity");
            BigDecimal shippedNotBilled = allShippedQuantity.subtract(billedQuantity);
            BigDecimal sourceQuantity = decimal(source.get("quantity"));
            // Bills the smaller of this source's quantity and what is shipped but not yet billed:
            // ordered 10, shipped 10 overall, billed 6 gives 4 left, so a source of 5 bills 4.
            BigDecimal quantityToBill = sourceQuantity.compareTo(shippedNotBilled) > 0 ? shippedNotBilled : sourceQuantity;
            // Only an exact zero skips the source; no invoice is started for it.
            if (quantityToBill.compareTo(BigDecimal.ZERO) == 0) continue;

            lastOrderItemQuantity = orderItemQuantity;
            lastAllShippedQuantity = allShippedQuantity;
            lastQuantityToBill = quantityToBill;

            EntityValue orderHeader = orderHeaders.get(orderId);
            if (orderHeader == null) {
                orderHeader = ec.getEntity().find("mantle.order.OrderHeader")
                        .condition("orderId", orderId).one();
                if (orderHeader != null) orderHeaders.put(orderId, orderHeader);
            }

            Object orderPartSeqId = orderItem.get("orderPartSeqId");
            // The same "orderId:orderPartSeqId" key is split back at the first colon in the later
            // passes.
            String orderPartKey = orderId + ":" + orderPartSeqId;
            Object invoiceId = invoiceIds.get(orderPartKey);
            if (invoiceId == null) {
                EntityValue orderPart = ec.getEntity().find("mantle.order.OrderPart")
                        .condition("orderId", orderId).condition("orderPartSeqId", orderPartSeqId).one();
                if (orderPart != null) {
                    Object toPartyId = orderPart.get("customerPartyId");
                    EntityList billToList = ec.getEntity().find("mantle.order.OrderPartParty")
                            .condition("orderId", orderId).condition("orderPartSeqId", orderPartSeqId)
                            .condition("roleTypeId", "CustomerBillTo").list();
                    // A CustomerBillTo party on the order part replaces the part's customer as the
                    // invoice recipient and as the payer matched in assignOrderPartPayments.
                    if (!billToList.isEmpty()) toPartyId = billToList.get(0).get("partyId");

                    Map<String, Object> invoiceOut = service(ec, "mantle.account.InvoiceServices.create#Invoice",
                            fields("invoiceTypeEnumId", "InvoiceSales",
                                    "fromPartyId", orderPart.get("vendorPartyId"),
                                    "toPartyId", toPartyId, "invoiceDate", invoiceDate,
                                    "currencyUomId", value(orderHeader, "currencyUomId"),
                                    "description", "For Order " + orderId + " part " + orderPartSeqId
                                            + " and Shipment " + shipmentId,
                                    "otherPartyOrderId", orderPart.get("otherPartyOrderId"),
                                    "settlementTermId", orderPart.get("settlementTermId"),
                                    "productStoreId", value(orderHeader, "productStoreId"),
                                    "systemMessageRemoteId", value(orderHeader, "systemMessageRemoteId")));
                    invoiceId = invoiceOut.get("invoiceId");
                    if (invoiceId != null) {
                        invoiceIds.put(orderPartKey, invoiceId);
                        // Runs once per invoice, right after it is created, so the part's open
                        // payments point at this invoice.
                        assignOrderPartPayments(ec, orderId, orderPartSeqId, invoiceId,
                                toPartyId, orderPart.get("vendorPartyId"));
                    }
                }
            }
            // No order part or no invoice id returned means this source is left unbilled.
            if (invoiceId == null) continue;

            // The first invoice item made for this order item becomes the parent of its child
            // items' invoice items.
            Object parentInvoiceItemSeqId = null;
            BigDecimal quantityNotBilled = quantityToBill;
            if (handleIssuances) {
                EntityList issuances = ec.getEntity().find("mantle.product.issuance.AssetIssuance")
                        .condition("orderId", orderId).condition("orderItemSeqId", orderItemSeqId)
                        .condition("shipmentId", shipmentId).orderBy("orderItemSeqId").forUpdate(true).list();
                // Each issuance takes as much of the remaining quantity as it covers: 5 to bill
                // with issuances of 3 and 4 bills 3 then 2, and the third step finds 0 left.
                for (EntityValue issuance : issuances) {
                    BigDecimal issuanceQuantityToBill = min(quantityNotBilled, decimal(issuance.get("quantity")));
                    if (issuanceQuantityToBill.signum() <= 0) continue;
                    Object invoiceItemSeqId = createInvoiceItem(ec, invoiceId, orderItem,
                            valueOr(orderItem, "itemTypeEnumId", "ItemProduct"), issuanceQuantityToBill,
                            issuance.get("assetId"), null, orderItem.get("productId"));
                    if (parentInvoiceItemSeqId == null) parentInvoiceItemSeqId = invoiceItemSeqId;
                    createOrderItemBilling(ec, orderItem, invoiceId, invoiceItemSeqId, shipmentId,
                            issuance.get("assetIssuanceId"), null, orderItem.get("unitAmount"), issuanceQuantityToBill);
                    // Links the issuance to its invoice item before its issued date may be moved
                    // to the invoice date.
                    issuance.set("invoiceId", invoiceId);
                    issuance.set("invoiceItemSeqId", invoiceItemSeqId);
                    issuance.update();
                    alignIssuedDate(ec, invoiceDate, issuance);
                    applyInvoiceItemToSource(source, invoiceId, invoiceItemSeqId, issuanceQuantityToBill);
                    quantityNotBilled = quantityNotBilled.subtract(issuanceQuantityToBill);
                }
            }

            if (handleReceipts) {
                EntityList receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt")
                        .condition("orderId", orderId).condition("orderItemSeqId", orderItemSeqId)
                        .condition("shipmentId", shipmentId).orderBy("orderItemSeqId").forUpdate(true).list();
                for (EntityValue receipt : receipts) {
                    // Receipts are billed by accepted quantity in the same consuming way as
                    // issuances.
                    BigDecimal receiptQuantityToBill = min(quantityNotBilled, decimal(receipt.get("quantityAccepted")));
                    if (receiptQuantityToBill.signum() <= 0) continue;
                    Object invoiceItemSeqId = createInvoiceItem(ec, invoiceId, orderItem,
                            valueOr(orderItem, "itemTypeEnumId", "ItemInventory"), receiptQuantityToBill,
                            receipt.get("assetId"), null, orderItem.get("productId"));
                    if (parentInvoiceItemSeqId == null) parentInvoiceItemSeqId = invoiceItemSeqId;
                    createOrderItemBilling(ec, orderItem, invoiceId, invoiceItemSeqId, shipmentId,
                            null, receipt.get("assetReceiptId"), orderItem.get("unitAmount"), receiptQuantityToBill);
                    receipt.set("invoiceId", invoiceId);
                    receipt.set("invoiceItemSeqId", invoiceItemSeqId);
                    receipt.update();
                    applyInvoiceItemToSource(source, invoiceId, invoiceItemSeqId, receiptQuantityToBill);
                    quantityNotBilled = quantityNotBilled.subtract(receiptQuantityToBill);
                }
            }

            // Whatever issuances and receipts did not cover is billed as one item with no asset.
            if (quantityNotBilled.signum() > 0) {
                Object invoiceItemSeqId = createInvoiceItem(ec, invoiceId, orderItem,
                        valueOr(orderItem, "itemTypeEnumId", "ItemProduct"), quantityNotBilled,
                        null, null, orderItem.get("productId"));
                if (parentInvoiceItemSeqId == null) parentInvoiceItemSeqId = invoiceItemSeqId;
                applyInvoiceItemToSource(source, invoiceId, invoiceItemSeqId, quantityNotBilled);
            }

            // Children of shipped items are billed in proportion to the parent quantity billed
            // now.
            invoiceChildItems(ec, orderItem, invoiceId, shipmentId, parentInvoiceItemSeqId, orderItemQuantity,
                    quantityToBill, allShippedQuantity, productItemTypes, false, BigDecimal.ZERO, BigDecimal.ZERO);
        }

        // Second pass: per invoice, top-level items of the same order part that are not product
        // types, such as charges, are billed.
        for (Map.Entry<String, Object> invoiceEntry : invoiceIds.entrySet()) {
            String orderAndPartId = invoiceEntry.getKey();
            int separator = orderAndPartId.indexOf(':');
            Object orderId = orderAndPartId.substring(0, separator);
            Object orderPartSeqId = orderAndPartId.substring(separator + 1);
            Object invoiceId = invoiceEntry.getValue();

            EntityFind otherItemsFind = ec.getEntity().find("mantle.order.OrderItem")
                    .condition("orderId", orderId).condition("orderPartSeqId", orderPartSeqId)
                    .condition("parentItemSeqId", null);
            // With no product types loaded the NOT IN condition is dropped and every top-level
            // item of the part qualifies.
            if (!productItemTypes.isEmpty()) otherItemsFind.condition("itemTypeEnumId", EntityCondition.NOT_IN, productItemTypes);
            EntityList otherItems = otherItemsFind.list();
            for (EntityValue otherItem : otherItems) {
                Object parentInvoiceItemSeqId = null;
                BigDecimal otherItemQuantity = quantity(otherItem);
                // Rounded half up to cents: 3 × 1.005 = 3.015 becomes 3.02.
                BigDecimal otherItemTotal = otherItemQuantity.multiply(decimal(otherItem.get("unitAmount")))
                        .setScale(2, RoundingMode.HALF_UP);
                BigDecimal otherTotalToBill = otherItemTotal;
                EntityList existingBillings = ec.getEntity().find("mantle.order.OrderItemBilling")
                        .condition("orderId", otherItem.get("orderId"))
                        .condition("orderItemSeqId", otherItem.get("orderItemSeqId"))
                        .condition("quantity", EntityCondition.NOT_EQUAL, BigDecimal.ZERO).list();
                // An item with any non-zero billing is not billed again; only its children are
                // still checked.
                if (existingBillings.isEmpty()) {
                    parentInvoiceItemSeqId = createInvoiceItem(ec, invoiceId, otherItem,
                            valueOr(otherItem, "itemTypeEnumId", "ItemSales"), otherItemQuantity,
                            null, null, otherItem.get("productId"));
                    createOrderItemBilling(ec, otherItem, invoiceId, parentInvoiceItemSeqId, shipmentId,
                            null, null, otherItem.get("unitAmount"), otherItemQuantity);
                }
                // otherTotalToBill and otherItemTotal are equal here, so the child ratio is 1; the
                // last source item's quantities fill the remaining arguments.
                invoiceChildItems(ec, otherItem, invoiceId, shipmentId, parentInvoiceItemSeqId,
                        lastOrderItemQuantity, lastQuantityToBill, lastAllShippedQuantity,
                        productItemTypes, true, otherTotalToBill, otherItemTotal);
            }
        }

        Object statusId = context.get("statusId");
        // A status is set only when one is passed and it differs from InvoiceInProcess.
        if (statusId != null && !"InvoiceInProcess".equals(statusId)) {
            for (Object invoiceId : invoiceIds.values()) {
                service(ec, "update#mantle.account.invoice.Invoice",
                        fields("invoiceId", invoiceId, "statusId", statusId));
            }
        }
        if (applyPayments) {
            for (Map.Entry<String, Object> invoiceEntry : invoiceIds.entrySet()) {
                String orderAndPartId = invoiceEntry.getKey();
                int separator = orderAndPartId.indexOf(':');
                String orderId = orderAndPartId.substring(0, separator);
                String orderPartSeqId = orderAndPartId.substring(separator + 1);
                Object invoiceId = invoiceEntry.getValue();

                EntityValue invoice = ec.getEntity().find("mantle.account.invoice.Invoice")
                        .condition("invoiceId", invoiceId).one();
                // Only invoices still in process are finalized, so one already moved by statusId
                // keeps that status before payments are applied.
                if (invoice != null && "InvoiceInProcess".equals(invoice.get("statusId"))) {
                    service(ec, "update#mantle.account.invoice.Invoice",
                            fields("invoiceId", invoiceId, "statusId", "InvoiceFinalized"));
                }
                service(ec, "mantle.account.PaymentServices.apply#OrderPaymentsToInvoice",
                        fields("orderId", orderId, "orderPartSeqId", orderPartSeqId, "invoiceId", invoiceId));
            }
        }
        // The map is empty when no source produced an invoice.
        return fields("invoiceIdByOrderPartIdMap", invoiceIds);
    }

    /**
     * Returns an empty invoiceIdList unless the shipment type or its parent type is ShpTpIncoming.
     */
    public static Map<String, Object> createPurchaseShipmentInvoices(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object shipmentId = context.get("shipmentId");
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                .condition("shipmentId", shipmentId).one();
        if (shipment == null) {
            ec.getMessage().addError("Shipment not found with ID " + shipmentId);
            return Map.of();
        }
        EntityValue type = ec.getEntity().find("cyrono.basic.Enumeration")
                .condition("enumId", shipment.get("shipmentTypeEnumId")).one();
        if (!isDirection(type, "ShpTpIncoming")) return fields("invoiceIdList", List.of());

        // Copies the caller's context and forces receipts on, issuances and payment application
        // off before calling the sales service by name.
        Map<String, Object> parameters = new LinkedHashMap<>(context);
        parameters.put("handleIssuances", false);
        parameters.put("applyPayments", false);
        parameters.put("handleReceipts", true);
        Map<String, Object> result = service(ec,
                "mantle.account.InvoiceServices.create#SalesShipmentInvoices", parameters);
        Object mapValue = result.get("invoiceIdByOrderPartIdMap");
        // Invoice ids keep the creation order of the returned map; a missing map yields an empty
        // list.
        List<Object> invoiceIdList = mapValue instanceof Map<?, ?> map
                ? new ArrayList<>(map.values()) : List.of();
        return fields("invoiceIdList", invoiceIdList);
    }

    /**
     * Links payments of the order part that have no invoice yet, are not inactive, and go from the
     * billed customer to the vendor.
     */
    private static void assignOrderPartPayments(ExecutionContext ec, Object orderId, Object orderPartSeqId,
            Object invoiceId, Object customerPartyId, Object vendorPartyId) {
        EntityList payments = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("orderId", orderId).condition("orderPartSeqId", orderPartSeqId).list();
        for (EntityValue payment : payments) {
            if (payment.get("forInvoiceId") == null
                    && !INACTIVE_PAYMENT_STATUSES.contains(string(payment.get("statusId")))
                    && Objects.equals(payment.get("fromPartyId"), customerPartyId)
                    && Objects.equals(payment.get("toPartyId"), vendorPartyId)) {
                payment.set("forInvoiceId", invoiceId);
                payment.update();
            }
        }
    }

    /**
     * Bills each non-product child of parentOrderItem once per call, onto invoiceId under
     * parentInvoiceItemSeqId.
     */
    private static void invoiceChildItems(ExecutionContext ec, EntityValue parentOrderItem, Object invoiceId,
            Object shipmentId, Object parentInvoiceItemSeqId, BigDecimal parentOrderItemQuantity,
            BigDecimal parentQuantityToBill, BigDecimal allShippedQuantity, Set<Object> productItemTypes,
            boolean useOtherItemRatio, BigDecimal otherTotalToBill, BigDecimal otherItemTotal) {
        EntityList childItems = ec.getEntity().find("mantle.order.OrderItem")
                .condition("orderId", parentOrderItem.get("orderId"))
                .condition("parentItemSeqId", parentOrderItem.get("orderItemSeqId"))
                .orderBy("orderItemSeqId").list();
        for (EntityValue child : childItems) {
            if (productItemTypes.contains(child.get("itemTypeEnumId"))) {
                ec.getLogger().info("Not invoicing child item " + child.get("orderId") + ":"
                        + child.get("orderItemSeqId") + ", has product item type " + child.get("itemTypeEnumId"));
                continue;
            }
            // Billed totals come from the OrderItemBillingTotal view; a billing with no quantity
            // counts as one unit.
            EntityList childBillings = ec.getEntity().find("mantle.order.OrderItemBillingTotal")
                    .condition("orderId", child.get("orderId"))
                    .condition("orderItemSeqId", child.get("orderItemSeqId"))
                    .selectFields(List.of("quantity", "amount")).list();
            BigDecimal childBilledQuantity = BigDecimal.ZERO;
            BigDecimal childBilledTotal = BigDecimal.ZERO;
            for (EntityValue billing : childBillings) {
                BigDecimal billedItemQuantity = billing.get("quantity") == null
                        ? BigDecimal.ONE : decimal(billing.get("quantity"));
                childBilledQuantity = childBilledQuantity.add(billedItemQuantity);
                childBilledTotal = childBilledTotal.add(billedItemQuantity.multiply(decimal(billing.get("amount")))
                        .setScale(2, RoundingMode.HALF_UP));
            }
            BigDecimal childQuantity = quantity(child);
            BigDecimal childTotal = childQuantity.multiply(decimal(child.get("unitAmount")))
                    .setScale(2, RoundingMode.HALF_UP);
            BigDecimal childTotalNotBilled = childTotal.subtract(childBilledTotal);
            // A child whose full total is already billed is skipped.
            if (childTotalNotBilled.compareTo(BigDecimal.ZERO) == 0) continue;

            BigDecimal childQuantityToBill;
            BigDecimal childAmountToBill;
            // A child with the parent's quantity is billed unit for unit: a parent billing 4 bills
            // the child 4 at its unit amount.
            if (childQuantity.compareTo(parentOrderItemQuantity) == 0) {
                childQuantityToBill = parentQuantityToBill;
                childAmountToBill = decimal(child.get("unitAmount"));
            } else {
                // Otherwise the child is billed as one unit carrying an amount share.
                childQuantityToBill = BigDecimal.ONE;
                // Once the parent is fully shipped the whole unbilled remainder is billed, which
                // absorbs earlier rounding.
                if (allShippedQuantity.compareTo(parentOrderItemQuantity) >= 0) {
                    childAmountToBill = childTotalNotBilled;
                } else {
                    BigDecimal numerator = useOtherItemRatio ? otherTotalToBill : parentQuantityToBill;
                    BigDecimal denominator = useOtherItemRatio ? otherItemTotal : parentOrderItemQuantity;
                    // Partial share: child total 20.00, parent 10 ordered and 4 billed now gives
                    // 0.400000 and an amount of 8.00.
                    BigDecimal ratio = numerator.divide(denominator, 6, RoundingMode.HALF_EVEN);
                    childAmountToBill = childTotal.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
                }
            }
            Object childInvoiceItemSeqId = createInvoiceItem(ec, invoiceId, child,
                    valueOr(child, "itemTypeEnumId", "ItemSales"), childQuantityToBill,
                    null, parentInvoiceItemSeqId,
                    firstNonNull(child.get("productId"), parentOrderItem.get("productId")), childAmountToBill);
            createOrderItemBilling(ec, child, invoiceId, childInvoiceItemSeqId, shipmentId,
                    null, null, childAmountToBill, childQuantityToBill);
        }
    }

    /**
     * Uses the order item's unit amount as the invoice item amount.
     */
    private static Object createInvoiceItem(ExecutionContext ec, Object invoiceId, EntityValue orderItem,
            Object itemTypeEnumId, BigDecimal quantity, Object assetId, Object parentItemSeqId, Object productId) {
        return createInvoiceItem(ec, invoiceId, orderItem, itemTypeEnumId, quantity, assetId,
                parentItemSeqId, productId, orderItem.get("unitAmount"));
    }

    /**
     * Copies description, units, other party product and financial account fields from the order
     * item and returns the new invoice item sequence id, or null if the service returns none.
     */
    private static Object createInvoiceItem(ExecutionContext ec, Object invoiceId, EntityValue orderItem,
            Object itemTypeEnumId, BigDecimal quantity, Object assetId, Object parentItemSeqId,
            Object productId, Object amount) {
        Map<String, Object> result = service(ec, "create#mantle.account.invoice.InvoiceItem",
                fields("invoiceId", invoiceId, "itemTypeEnumId", itemTypeEnumId,
                        "parentItemSeqId", parentItemSeqId, "amount", amount,
                        "description", orderItem.get("itemDescription"),
                        "quantity", quantity, "assetId", assetId,
                        "quantityUomId", orderItem.get("quantityUomId"),
                        "productId", productId,
                        "otherPartyProductId", orderItem.get("otherPartyProductId"),
                        "finAccountId", orderItem.get("finAccountId"),
                        "finAccountTransId", orderItem.get("finAccountTransId")));
        return result.get("invoiceItemSeqId");
    }

    /**
     * Records which invoice item billed how much of an order item, optionally tied to an issuance
     * or receipt and always to the shipment.
     */
    private static void createOrderItemBilling(ExecutionContext ec, EntityValue orderItem, Object invoiceId,
            Object invoiceItemSeqId, Object shipmentId, Object assetIssuanceId, Object assetReceiptId,
            Object amount, BigDecimal quantity) {
        service(ec, "create#mantle.order.OrderItemBilling",
                fields("orderId", orderItem.get("orderId"), "orderItemSeqId", orderItem.get("orderItemSeqId"),
                        "invoiceId", invoiceId, "invoiceItemSeqId", invoiceItemSeqId,
                        "assetIssuanceId", assetIssuanceId, "assetReceiptId", assetReceiptId,
                        "shipmentId", shipmentId, "amount", amount, "quantity", quantity));
    }

    /**
     * The first billed part of a source just stamps the source; each later part splits off a new
     * source row: a source of 5 billed 3 then 2 keeps 3 on item A and gains a new row of 2 on item
     * B.
     */
    private static void applyInvoiceItemToSource(EntityValue source, Object invoiceId,
            Object invoiceItemSeqId, BigDecimal quantity) {
        if (source.get("invoiceItemSeqId") != null) {
            EntityValue split = source.cloneValue();
            split.set("shipmentItemSourceId", null);
            // The cleared id is replaced with a new sequenced primary key so create() inserts a
            // separate row.
            split.setSequencedIdPrimary();
            split.set("invoiceItemSeqId", invoiceItemSeqId);
            split.set("quantity", quantity);
            split.create();
            source.set("quantity", decimal(source.get("quantity")).subtract(quantity));
            source.update();
        } else {
            source.set("invoiceId", invoiceId);
            source.set("invoiceItemSeqId", invoiceItemSeqId);
            source.update();
        }
    }

    /**
     * Moves an issuance's issued date to the invoice date when the two fall on different days.
     */
    private static void alignIssuedDate(ExecutionContext ec, Object invoiceDate, EntityValue issuance) {
        Object issuedDate = issuance.get("issuedDate");
        if (invoiceDate == null || issuedDate == null || sameDay(invoiceDate, issuedDate)) return;
        ec.getLogger().info("AssetIssuance " + issuance.get("assetIssuanceId") + " issuedDate "
                + day(issuedDate) + " on different day from invoiceDate " + day(invoiceDate) + ", updating to invoiceDate");
        service(ec, "mantle.product.AssetServices.update#AssetIssuedDate",
                fields("assetIssuanceId", issuance.get("assetIssuanceId"), "issuedDate", invoiceDate));
    }

    /**
     * False for a missing type; matches the type itself or its direct parent only.
     */
    private static boolean isDirection(EntityValue type, String direction) {
        return type != null && (direction.equals(type.get("enumId")) || direction.equals(type.get("parentEnumId")));
    }

    /**
     * Effective quantity is quantity times selected amount, each defaulting to 1: 2 × 1.5 gives 3.
     */
    private static BigDecimal quantity(EntityValue orderItem) {
        BigDecimal quantity = orderItem.get("quantity") == null ? BigDecimal.ONE : decimal(orderItem.get("quantity"));
        BigDecimal selectedAmount = orderItem.get("selectedAmount") == null
                ? BigDecimal.ONE : decimal(orderItem.get("selectedAmount"));
        return quantity.multiply(selectedAmount);
    }

    private static BigDecimal sum(EntityList values, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (EntityValue value : values) total = total.add(decimal(value.get(field)));
        return total;
    }

    /**
     * On a tie the left value is returned.
     */
    private static BigDecimal min(BigDecimal left, BigDecimal right) {
        return left.compareTo(right) > 0 ? right : left;
    }

    /**
     * Null counts as zero; other values are parsed from their text, and non-numeric text makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    private static BigDecimal decimal(Object value) {
        if (value == null) return BigDecimal.ZERO;
        if (value instanceof BigDecimal decimal) return decimal;
        return new BigDecimal(value.toString());
    }

    /**
     * Absent or null uses the default; true, "Y" or "true" in any case mean true, and anything
     * else, such as "N", means false.
     */
    private static boolean booleanParameter(Map<String, Object> context, String name, boolean defaultValue) {
        if (!context.containsKey(name) || context.get(name) == null) return defaultValue;
        Object value = context.get(name);
        return Boolean.TRUE.equals(value) || "Y".equals(value) || "true".equalsIgnoreCase(value.toString());
    }

    /**
     * Gives "" for null so sort keys are never null.
     */
    private static String string(Object value) {
        return value == null ? "" : value.toString();
    }

    private static Object value(EntityValue value, String field) {
        return value == null ? null : value.get(field);
    }

    private static Object valueOr(EntityValue value, String field, Object fallback) {
        Object fieldValue = value.get(field);
        return fieldValue == null ? fallback : fieldValue;
    }

    /**
     * Returns the first non-null argument, or null when all are null.
     */
    private static Object firstNonNull(Object... values) {
        for (Object value : values) if (value != null) return value;
        return null;
    }

    private static boolean sameDay(Object left, Object right) {
        return day(left).equals(day(right));
    }

    /**
     * Compares the first ten characters, which for a java.sql.Timestamp string are the yyyy-mm-dd
     * date.
     */
    private static String day(Object value) {
        String text = value.toString();
        return text.length() >= 10 ? text.substring(0, 10) : text;
    }

    /**
     * Calls the named service synchronously; a null result becomes an empty immutable map so
     * callers can read keys without a null check.
     */
    private static Map<String, Object> service(ExecutionContext ec, String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    /**
     * Builds an ordered map from key/value pairs, keeping null values; an odd trailing key is
     * dropped.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) result.put(String.valueOf(values[index]), values[index + 1]);
        return result;
    }
}
