/*
 * Moves a placed order to approved when its authorized, delivered or confirmed payments cover the
 * grand total. It also requires that the pre-approve check reports no warnings and that the audit
 * log has no earlier change of the order's status to OrderApproved. Every path returns an empty
 * map; failures show up only through the message facade.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class OrderAutoApprovalJava {
    private OrderAutoApprovalJava() {}

    public static Map<String,Object> autoApproveOrder(ExecutionContext ec) {
        Map<String,Object> context = ec.getContext();
        EntityValue header = ec.getEntity().find("mantle.order.OrderHeader")
                .condition("orderId", context.get("orderId")).one();
        // An unknown order is an error. An order in any status other than OrderPlaced is silently
        // left alone.
        if (header == null) { ec.getMessage().addError("Order " + context.get("orderId") + " not found"); return Map.of(); }
        if (!"OrderPlaced".equals(header.get("statusId"))) return Map.of();

        // approve only when authorized or received payments cover the grand total
        EntityList payments = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("orderId", context.get("orderId"))
                .condition("statusId", EntityCondition.IN, List.of("PmntAuthorized", "PmntDelivered", "PmntConfirmed"))
                .list();
        // Worked example: payments of 60 and 40.50 against a grand total of 100 sum to 100.50, so
        // the check passes. Payments with a null amount are skipped, and a null grandTotal counts
        // as zero, so such an order always passes this step.
        BigDecimal amount = BigDecimal.ZERO;
        if (payments != null) {
            for (EntityValue payment : payments) if (payment.get("amount") != null) amount = amount.add(new BigDecimal(payment.get("amount").toString()));
        }
        BigDecimal grandTotal = header.get("grandTotal") == null ? BigDecimal.ZERO : new BigDecimal(header.get("grandTotal").toString());
        if (amount.compareTo(grandTotal) < 0) return Map.of();

        Map<String,Object> checkResult = ec.getService().sync().name("mantle.order.OrderInfoServices.check#OrderPreApprove")
                .parameters(Map.of("orderId", context.get("orderId"))).call();
        // Stops if the pre-approve check added errors. Its approveWarnings value is checked below
        // instead.
        if (ec.getMessage().hasError()) return Map.of();
        // skip orders that were approved before
        EntityList orderApprovedHistory = ec.getEntity().find("cyrono.entity.EntityAuditLog")
                .condition("changedEntityName", "mantle.order.OrderHeader").condition("changedFieldName", "statusId")
                .condition("pkPrimaryValue", context.get("orderId")).condition("newValueText", "OrderApproved")
                .selectField("auditHistorySeqId").list();
        // Approval needs both an empty or untruthy approveWarnings and no audit entry showing a
        // prior approval. approvedDate is the user's current timestamp.
        if ((checkResult == null || !JavaTemplateExpander.truth(checkResult.get("approveWarnings")))
                && (orderApprovedHistory == null || orderApprovedHistory.isEmpty())) {
            Map<String,Object> updateParameters = new LinkedHashMap<>();
            updateParameters.put("orderId", context.get("orderId"));
            updateParameters.put("statusId", "OrderApproved");
            updateParameters.put("approvedDate", ec.getUser().getNowTimestamp());
            ec.getService().sync().name("mantle.order.OrderServices.update#OrderStatus").parameters(updateParameters).call();
        }
        return Map.of();
    }
}
