/*
 * Provides four assembly work effort services. Each reads its inputs from the execution context,
 * changes data only through entity queries and synchronous service calls, and returns an empty
 * map. breakDownAssembly lowers the earliest matching AssetReceipt and, when asked, calls the
 * unissue#Component service once per bill-of-materials line. unissueComponent gives components
 * back by cancelling AssetIssuance rows. Each service checks the message facade after every
 * service call and stops at the first error. Error texts are expanded against the context, so any
 * value a text names, such as quantityNotUnissued or assetId, is put into the context first.
 */
package org.cyrono.impl.service.mantle.work;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Assembly work effort services beside ShipmentAssemblyManufacturingJava: changing the quantity to
 * produce, giving components back, breaking produced assemblies down and cancelling the work.
 */
public final class ManufacturingServicesJava {
    /**
     * The entity name used to build the create# and update# service names.
     */
    private static final String WORK_PRODUCT = "mantle.work.effort.WorkEffortProduct";

    private ManufacturingServicesJava() {}

    /**
     * Sets the estimated quantity of the work effort's Produce record for a product, creating the
     * record when there is none.
     */
    public static Map<String, Object> setProducedProductQuantity(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Only Produce records for this work effort and product that pass the fromDate/thruDate
        // filter are considered. When several match, only the first one is updated.
        EntityList produce = ec.getEntity().find(WORK_PRODUCT).conditionDate("fromDate", "thruDate", null)
                .condition("workEffortId", c.get("workEffortId")).condition("productId", c.get("productId"))
                .condition("typeEnumId", "WeptProduce").list();
        if (produce.isEmpty()) {
            // A new record gets fromDate at epoch zero, so it counts as started from any date.
            call(ec, "create#" + WORK_PRODUCT, fields("workEffortId", c.get("workEffortId"), "productId", c.get("productId"),
                    "fromDate", new Timestamp(0), "typeEnumId", "WeptProduce", "statusId", "WepdCreated",
                    "estimatedQuantity", c.get("estimatedQuantity")));
        } else {
            EntityValue record = produce.get(0);
            // The record is identified by the primary key fields copied from the found row, and
            // only estimatedQuantity is sent as a new value.
            call(ec, "update#" + WORK_PRODUCT, fields("workEffortId", record.get("workEffortId"), "productId", record.get("productId"),
                    "fromDate", record.get("fromDate"), "estimatedQuantity", c.get("estimatedQuantity")));
        }
        return Map.of();
    }

    /**
     * Gives back componentQuantity of a component issued to the work effort, cancelling its
     * issuances from the latest one back.
     */
    public static Map<String, Object> unissueComponent(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // A missing componentQuantity reads as zero, so the loop exits at once and no error is
        // added.
        BigDecimal remaining = decimal(c.get("componentQuantity"));
        EntityList issuances = ec.getEntity().find("mantle.product.issuance.AssetIssuance")
                .condition("workEffortId", c.get("workEffortId")).condition("productId", c.get("componentProductId"))
                .condition("quantity", EntityCondition.GREATER_THAN, BigDecimal.ZERO).orderBy("-assetIssuanceId").list();
        for (EntityValue issuance : issuances) {
            if (remaining.signum() <= 0) break;
            // Takes the smaller of what this issuance holds and what is still to give back. For
            // example, remaining 5 against issuances of 3 and then 4 cancels 3 and then 2, leaving
            // 0.
            BigDecimal quantity = decimal(issuance.get("quantity")).min(remaining);
            call(ec, "mantle.product.AssetServices.cancel#AssetIssuance", fields("assetIssuanceId", issuance.get("assetIssuanceId"),
                    "quantityToCancel", quantity));
            if (ec.getMessage().hasError()) return Map.of();
            remaining = remaining.subtract(quantity);
        }
        // Any quantity still left is more than was issued. The cancellations already made stay in
        // place.
        if (remaining.signum() > 0) {
            // Stored in the context so that the message text below can expand it.
            c.put("quantityNotUnissued", remaining);
            ec.getMessage().addError(ec.getResource().expand("Could not unissue ${quantityNotUnissued} of component ${componentProductId} from work effort ${workEffortId}, not issued", ""));
        }
        return Map.of();
    }

    /**
     * Breaks quantityToBreakDown of an assembly produced by the work effort back down: the
     * assembly receipt is reduced by that quantity and, with unissueAssemblyComponents, the
     * components it used (by the work effort's bill of materials) are given back.
     */
    public static Map<String, Object> breakDownAssembly(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Accepts either an assetId or an asset map. The resolved id is written back to the
        // context because the error texts below expand ${assetId}.
        Object assetId = truth(c.get("assetId")) ? c.get("assetId") : value(c.get("asset"), "assetId");
        c.put("assetId", assetId);
        BigDecimal quantity = decimal(c.get("quantityToBreakDown"));
        // A missing, zero or negative quantity does nothing and adds no error.
        if (quantity.signum() <= 0) return Map.of();
        EntityList receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt").condition("assetId", assetId)
                .condition("workEffortId", c.get("workEffortId")).orderBy("assetReceiptId").list();
        if (receipts.isEmpty()) {
            ec.getMessage().addError(ec.getResource().expand("Asset ${assetId} was not produced by work effort ${workEffortId}, cannot break down", ""));
            return Map.of();
        }
        // Only the earliest receipt, by assetReceiptId, is checked and reduced.
        EntityValue receipt = receipts.get(0);
        BigDecimal accepted = decimal(receipt.get("quantityAccepted"));
        // For example, with 10 accepted, breaking down 4 leaves quantityAccepted at 6, while a
        // request for 12 is refused.
        if (accepted.compareTo(quantity) < 0) {
            ec.getMessage().addError(ec.getResource().expand("Cannot break down ${quantityToBreakDown} of asset ${assetId}, only " + accepted.toPlainString() + " produced", ""));
            return Map.of();
        }
        call(ec, "mantle.product.AssetServices.update#AssetAndReceipt", fields("assetId", assetId,
                "assetReceiptId", receipt.get("assetReceiptId"), "quantityAccepted", accepted.subtract(quantity),
                "workEffortId", c.get("workEffortId")));
        if (ec.getMessage().hasError()) return Map.of();
        if (truth(c.get("unissueAssemblyComponents"))) {
            // Selects the bill-of-materials lines of this work effort whose assembly is the
            // receipt's product. Both the association dates and the component dates are filtered.
            EntityList bom = ec.getEntity().find("mantle.work.effort.WorkEffortProductAssoc").conditionDate("fromDate", "thruDate", null)
                    .conditionDate("componentFromDate", "componentThruDate", null).condition("workEffortId", c.get("workEffortId"))
                    .condition("typeEnumId", "WeptProduce").condition("productId", receipt.get("productId")).list();
            for (EntityValue component : bom) {
                // A line without componentQuantity counts as one per assembly. For example, 2 per
                // assembly times 4 broken down gives back 8.
                BigDecimal perAssembly = component.get("componentQuantity") == null ? BigDecimal.ONE : decimal(component.get("componentQuantity"));
                call(ec, "mantle.work.ManufacturingServices.unissue#Component", fields("workEffortId", c.get("workEffortId"),
                        "componentProductId", component.get("toProductId"), "componentQuantity", perAssembly.multiply(quantity),
                        "unissueDate", c.get("breakDownDate")));
                if (ec.getMessage().hasError()) return Map.of();
            }
        }
        return Map.of();
    }

    /** Cancels an assembly work effort; one that already produced assemblies is an error. */
    public static Map<String, Object> cancelAssemblyWorkEffort(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue workEffort = ec.getEntity().find("mantle.work.effort.WorkEffort").condition("workEffortId", c.get("workEffortId")).one();
        if (workEffort == null) {
            ec.getMessage().addError(ec.getResource().expand("Work effort ${workEffortId} not found", ""));
            return Map.of();
        }
        // Cancelling a work effort that is already cancelled does nothing and is not an error.
        if ("WeCancelled".equals(workEffort.get("statusId"))) return Map.of();
        // Any receipt with a positive quantityAccepted blocks the cancel. Receipts broken down to
        // zero no longer count.
        long produced = ec.getEntity().find("mantle.product.receipt.AssetReceipt").condition("workEffortId", c.get("workEffortId"))
                .condition("quantityAccepted", EntityCondition.GREATER_THAN, BigDecimal.ZERO).count();
        if (produced > 0) {
            ec.getMessage().addError(ec.getResource().expand("Assembly work effort ${workEffortId} has produced assemblies, cannot cancel", ""));
            return Map.of();
        }
        call(ec, "update#mantle.work.effort.WorkEffort", fields("workEffortId", c.get("workEffortId"), "statusId", "WeCancelled"));
        return Map.of();
    }

    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    /**
     * Reads a field from a map argument. Any other value, including null, gives null.
     */
    private static Object value(Object source, String field) {
        return source instanceof Map<?, ?> map ? map.get(field) : null;
    }

    private static BigDecimal decimal(Object value) {
        // Null reads as zero. Other non-BigDecimal values are parsed from their toString, so a
        // non-numeric value throws NumberFormatException.
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal d ? d : new BigDecimal(value.toString());
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
}
