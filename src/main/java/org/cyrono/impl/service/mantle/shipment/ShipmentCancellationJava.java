/*
 * Cancels a shipment after reversing what can be reversed and checking that nothing handled
 * remains. For outgoing shipments the linked invoices are cancelled first. Order ids are collected
 * before any change so each order can be rechecked at the end. When undoIssueReceive is set,
 * issuances are unpacked and receipts zeroed, and any assembly work effort is cancelled. Handled
 * quantity, receipts and issuances are then checked before quantities are reduced and the status
 * set to ShipCancelled; each step stops at the first error.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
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

public final class ShipmentCancellationJava {
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private ShipmentCancellationJava() {
    }

    public static Map<String, Object> cancelShipment(final ExecutionContext executionContext) {
        Map<String, Object> c = executionContext.getContext();
        Object shipmentId = c.get("shipmentId");
        // The whole context is the lookup condition, so shipmentId in context selects the
        // shipment.
        EntityValue shipment = executionContext.getEntity().find("mantle.shipment.Shipment").condition(c).one();
        c.put("shipment", shipment);
        if (shipment == null) return error(executionContext, "Shipment not found with ID ${shipmentId}");

        // A type counts as incoming, outgoing or transfer when its own id or its parent id
        // matches, so a subtype of incoming is treated as incoming; a missing type matches none.
        Map<?, ?> shipmentType = (Map) shipment.get("ShipmentType#cyrono.basic.Enumeration");
        c.put("shipmentTypeEnum", shipmentType);
        boolean incoming = type(shipmentType, "ShpTpIncoming");
        boolean outgoing = type(shipmentType, "ShpTpOutgoing");
        boolean transfer = type(shipmentType, "ShpTpTransfer");
        c.put("isIncoming", incoming);
        c.put("isOutgoing", outgoing);
        c.put("isTransfer", transfer);

        if (outgoing) {
            // Distinct invoices billed against this shipment's item sources.
            EntityList list = executionContext.getEntity().find("mantle.shipment.ShipmentItemSource").distinct(true).selectField("invoiceId").condition("shipmentId", shipmentId).condition("invoiceId", EntityCondition.ComparisonOperator.IS_NOT_NULL, null).list();
            c.put("sisInvoiceList", list);
            List<Object> ids = values(list, "invoiceId");
            c.put("invoiceIdList", ids);
            for (Object id : ids) {
                c.put("invoiceId", id);
                EntityValue invoice = executionContext.getEntity().find("mantle.account.invoice.Invoice").condition(c).one();
                c.put("invoice", invoice);
                // An invoice that is already cancelled gets an info message and is skipped rather
                // than failing the cancel.
                if ("InvoiceCancelled".equals(invoice.get("statusId"))) {
                    executionContext.getMessage().addMessage(executionContext.getResource().expand("Invoice ${invoiceId} already cancelled", ""), "info"); continue;
                }
                if (!call(executionContext, "update#mantle.account.invoice.Invoice", fields("invoiceId", id, "statusId", "InvoiceCancelled"), false)) return output(c);
            }
        }

        // Order ids are gathered before any reversal, so the recheck at the end still knows which
        // orders the shipment served.
        EntityList orderList = executionContext.getEntity().find("mantle.shipment.ShipmentItemSource").distinct(true).selectField("orderId").condition("shipmentId", shipmentId).condition("orderId", EntityCondition.ComparisonOperator.IS_NOT_NULL, null).list();
        c.put("sisOrderList", orderList);
        List<Object> orderIds = values(orderList, "orderId");
        c.put("orderIdList", orderIds);

        // The optional undo unpacks each issuance with positive quantity and resets each accepted
        // receipt to zero accepted and rejected. It runs before the checks below, which count only
        // positive quantities.
        if (truth(c.get("undoIssueReceive"))) {
            EntityList issuanceList = executionContext.getEntity().find("mantle.product.issuance.AssetIssuance").condition("shipmentId", shipmentId).condition("quantity", EntityCondition.GREATER_THAN, ZERO).list();
            c.put("assetIssuanceList", issuanceList);
            for (EntityValue issuance : issuanceList) {
                c.put("assetIssuance", issuance);
                if (!call(executionContext, "mantle.shipment.ShipmentServices.unpack#ShipmentItemIssuance", fields("assetIssuanceId", issuance.get("assetIssuanceId")), false)) return output(c);
            }
            EntityList receiptList = executionContext.getEntity().find("mantle.product.receipt.AssetReceipt").condition("shipmentId", shipmentId).condition("quantityAccepted", EntityCondition.GREATER_THAN, ZERO).list();
            c.put("assetReceiptList", receiptList);
            for (EntityValue receipt : receiptList) {
                c.put("assetReceipt", receipt);
                if (!call(executionContext, "mantle.product.AssetServices.update#AssetAndReceipt", fields("assetId", receipt.get("assetId"), "assetReceiptId", receipt.get("assetReceiptId"), "shipmentId", shipmentId, "quantityAccepted", ZERO, "quantityRejected", ZERO), false)) return output(c);
            }
        }

        if (truth(shipment.get("assemblyWorkEffortId"))) {
            if (!call(executionContext, "mantle.work.ManufacturingServices.cancel#AssemblyWorkEffort", fields("workEffortId", shipment.get("assemblyWorkEffortId")), false)) return output(c);
        }

        // The summary view is read as a single row. When its quantity exceeds quantityNotHandled,
        // part of the shipment was handled and cancelling is refused: quantity 10 with 7 not
        // handled means 3 handled. With no row the check is skipped.
        EntityList sisList = executionContext.getEntity().find("mantle.shipment.ShipmentItemSourceSummary").selectField("quantity,quantityNotHandled").condition("shipmentId", shipmentId).list();
        c.put("sisAfterList", sisList);
        EntityValue sisSum = sisList.isEmpty() ? null : sisList.iterator().next();
        c.put("sisAfterSum", sisSum);
        if (sisSum != null && JavaValueComparison.greaterThan(sisSum.get("quantity"), sisSum.get("quantityNotHandled"))) return error(executionContext, "Shipment ${shipmentId} has items already handled, cannot cancel.");
        // Transfers are checked both as incoming and as outgoing shipments.
        if (incoming || transfer) {
            long count = executionContext.getEntity().find("mantle.product.receipt.AssetReceipt").condition("shipmentId", shipmentId).condition("quantityAccepted", EntityCondition.GREATER_THAN, ZERO).count();
            c.put("assetReceiptCount", count); if (count != 0) return error(executionContext, "Incoming shipment ${shipmentId} has items already received, cannot cancel.");
        }
        if (outgoing || transfer) {
            long count = executionContext.getEntity().find("mantle.product.issuance.AssetIssuance").condition("shipmentId", shipmentId).condition("quantity", EntityCondition.GREATER_THAN, ZERO).count();
            c.put("assetIssuanceCount", count); if (count != 0) return error(executionContext, "Outgoing shipment ${shipmentId} has items already issued/packed, cannot cancel.");
        }

        if (!call(executionContext, "mantle.shipment.ShipmentServices.reduce#QuantitiesToHandled", fields("shipmentId", shipmentId), false)) return output(c);
        // Only this call merges its output into the context, which is where output finds
        // oldStatusId and statusChanged.
        if (!call(executionContext, "update#mantle.shipment.Shipment", fields("shipmentId", shipmentId, "statusId", "ShipCancelled"), true)) return output(c);
        // Each order is rechecked only after the status change, so the check sees the shipment as
        // cancelled.
        for (Object orderId : orderIds) {
            c.put("orderId", orderId);
            if (!call(executionContext, "mantle.order.OrderServices.checkStillComplete#Order", fields("orderId", orderId), false)) return output(c);
        }
        return output(c);
    }

    private static boolean type(Map<?, ?> type, String expected){return type != null && (expected.equals(type.get("enumId")) || expected.equals(type.get("parentEnumId")));}
    private static Map<String, Object> error(ExecutionContext executionContext, String message){executionContext.getMessage().addError(executionContext.getResource().expand(message, "")); return output(executionContext.getContext());}
    /**
     * The result carries only oldStatusId and statusChanged, and only when they are set.
     */
    private static Map<String, Object> output(Map<String, Object> c){Map<String, Object> out = new LinkedHashMap<>(); for (String field : List.of("oldStatusId", "statusChanged")) { if (c.get(field) != null) out.put(field, c.get(field)); } return out;}
    /**
     * Failure means any error message exists, so an error added earlier also stops the flow;
     * replaceContext copies the service output into the context.
     */
    private static boolean call(ExecutionContext executionContext, String name, Map<String, Object> input, boolean replaceContext){Map<String, Object> out = executionContext.getService().sync().name(name).parameters(input).call(); if (replaceContext && out != null) executionContext.getContext().putAll(out); return !executionContext.getMessage().hasError();}
    private static Map<String, Object> fields(Object... values){Map<String, Object> map = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) map.put((String) values[i], values[i + 1]); return map;}
    private static List<Object> values(EntityList list, String field){List<Object> result = new ArrayList<>(); for (EntityValue value : list) result.add(value.get(field)); return result;}
    private static boolean truth(Object value){return JavaTemplateExpander.truth(value);}
}
