/*
 * Cancels all or part of an asset issuance by locking the issuance and its asset, checking the
 * quantity to cancel, then lowering the issuance quantity and adding to its cancelled total. It
 * then records an AssetDetail that puts the quantity back on hand. If the issuance came from a
 * reservation, that reservation gets the quantity back; otherwise, when reserveAsset and an order
 * are given, a new reservation is requested. For a serialized asset cancelled one unit at a time,
 * owner and status are rolled back from the audit log. Intermediate values go into the shared
 * context map, and each service step stops the run once an error message exists.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class AssetIssuanceCancelJava {
    /**
     * Used as the default wherever a quantity field is empty, so later add calls never receive
     * null.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");

    private AssetIssuanceCancelJava() {
    }

    /**
     * Reads assetIssuanceId, optional quantityToCancel, reserveAsset, orderId and orderItemSeqId
     * from the context, and writes derived values back into it so the message templates can refer
     * to them.
     */
    public static Map<String, Object> cancel(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Both rows are selected for update so concurrent issue or cancel runs cannot change the
        // quantities between this read and the updates below.
        EntityValue issuance = ec.getEntity().find("mantle.product.issuance.AssetIssuance")
                .condition("assetIssuanceId", c.get("assetIssuanceId")).forUpdate(true).one();
        c.put("assetIssuance", issuance);
        EntityValue asset = ec.getEntity().find("mantle.product.asset.Asset")
                .condition("assetId", issuance.get("assetId")).forUpdate(true).one();
        c.put("asset", asset);
        // When no quantity is given, the whole remaining issuance is cancelled; for example an
        // issuance of 5 cancels 5.
        if (c.get("quantityToCancel") == null) c.put("quantityToCancel", issuance.get("quantity"));
        BigDecimal quantity = (BigDecimal) c.get("quantityToCancel");
        // A missing or zero quantity is reported as info rather than as an error and nothing
        // changes.
        if (!truth(quantity)) {
            message(ec, "No quantity to cancel for issuance ${assetIssuanceId} of asset ${assetIssuance.assetId}", false);
            return output(c);
        }
        // Cancelling more than was issued is an error; for example 7 against an issuance of 5
        // stops here.
        if (JavaValueComparison.greaterThan(quantity, issuance.get("quantity"))) {
            message(ec, "Quantity to cancel ${quantityToCancel} is greater than quantity ${assetIssuance.quantity} for asset issuance ${assetIssuanceId}", true);
            return output(c);
        }
        // Issuances already on an invoice are never changed here.
        if (truth(issuance.get("invoiceId"))) {
            message(ec, "Cannot cancel issuance ${assetIssuanceId}, already on invoice ${assetIssuance.invoiceId}", true);
            return output(c);
        }

        // Example: quantity 5 with 1 already cancelled, cancelling 2, gives quantityCancelled 3
        // and quantityRemaining 3.
        BigDecimal cancelled = (truth(issuance.get("quantityCancelled")) ? (BigDecimal) issuance.get("quantityCancelled") : ZERO).add(quantity);
        BigDecimal remaining = ((BigDecimal) issuance.get("quantity")).subtract(quantity);
        c.put("quantityCancelled", cancelled);
        c.put("quantityRemaining", remaining);
        if (!call(ec, "update#mantle.product.issuance.AssetIssuance", fields("assetIssuanceId", c.get("assetIssuanceId"), "quantity", remaining, "quantityCancelled", cancelled))) return output(c);
        c.put("cancelDate", ec.getUser().getNowTimestamp());

        // The reservation is read back from the context at the next step, so oldReservation is
        // only loaded when the issuance references one.
        if (truth(issuance.get("assetReservationId")))
            c.put("oldReservation", ec.getEntity().find("mantle.product.issuance.AssetReservation").condition("assetReservationId", issuance.get("assetReservationId")).one());
        EntityValue reservation = (EntityValue) c.get("oldReservation");
        // The positive on-hand diff returns stock. Available-to-promise only rises when there is
        // no reservation, because a reserved quantity stays promised to that reservation.
        if (!call(ec, "create#mantle.product.asset.AssetDetail", fields("assetId", issuance.get("assetId"), "effectiveDate", c.get("cancelDate"), "quantityOnHandDiff", quantity, "availableToPromiseDiff", reservation != null ? ZERO : quantity, "productId", issuance.get("productId"), "assetIssuanceId", c.get("assetIssuanceId"), "shipmentId", issuance.get("shipmentId"), "workEffortId", issuance.get("workEffortId"), "assetMaintenanceId", issuance.get("assetMaintenanceId")))) return output(c);

        // Example: a reservation with quantityNotIssued 1 and a cancel of 2 ends at 3; the row is
        // updated directly, not through a service.
        if (reservation != null) {
            BigDecimal notIssued = truth(reservation.get("quantityNotIssued")) ? (BigDecimal) reservation.get("quantityNotIssued") : ZERO;
            reservation.set("quantityNotIssued", notIssued.add(quantity));
            reservation.update();
        } else if (truth(c.get("reserveAsset")) && (truth(c.get("orderId")) || truth(issuance.get("orderId"))) && !call(ec, "mantle.product.AssetServices.reserve#AssetForOrderItem", fields("orderId", truth(c.get("orderId")) ? c.get("orderId") : issuance.get("orderId"), "orderItemSeqId", truth(c.get("orderItemSeqId")) ? c.get("orderItemSeqId") : issuance.get("orderItemSeqId"), "assetId", issuance.get("assetId")))) return output(c);

        // Owner and status rollback applies only to a serialized asset when exactly one unit is
        // cancelled.
        if (truth(asset.get("serialNumber")) && JavaValueComparison.equal(quantity, new BigDecimal("1.0"))) {
            // The current values are the defaults, so a field with no audit history is written
            // back unchanged.
            c.put("oldOwnerPartyId", asset.get("ownerPartyId"));
            EntityList owners = priorValues(ec, asset, "ownerPartyId");
            c.put("ownerAuditLogList", owners);
            if (!owners.isEmpty()) c.put("oldOwnerPartyId", owners.get(0).get("oldValueText"));
            else ec.getMessage().addMessage(ec.getResource().expand("No prior Owner Party for Asset ${asset.assetId} while canceling issuance ${assetIssuanceId}, leaving current owner", ""), "warning");
            c.put("oldStatusId", asset.get("statusId"));
            EntityList statuses = priorValues(ec, asset, "statusId");
            c.put("statusAuditLogList", statuses);
            if (!statuses.isEmpty()) c.put("oldStatusId", statuses.get(0).get("oldValueText"));
            else ec.getMessage().addMessage(ec.getResource().expand("No prior Status for Asset ${asset.assetId} while canceling issuance ${assetIssuanceId}, leaving current status", ""), "warning");
            // The asset is updated only when at least one prior value was found.
            if ((!owners.isEmpty() || !statuses.isEmpty()) && !call(ec, "update#mantle.product.asset.Asset", fields("assetId", asset.get("assetId"), "statusId", c.get("oldStatusId"), "ownerPartyId", c.get("oldOwnerPartyId")))) return output(c);
        }
        return output(c);
    }

    /**
     * Finds the latest audit entry in which the field was changed to its current value and had a
     * non-null old value. That entry's oldValueText is the value to restore.
     */
    private static EntityList priorValues(ExecutionContext ec, EntityValue asset, String field) {
        return ec.getEntity().find("cyrono.entity.EntityAuditLog").condition("changedEntityName", "mantle.product.asset.Asset")
                .condition("changedFieldName", field).condition("pkPrimaryValue", asset.get("assetId"))
                .condition("newValueText", asset.get(field))
                .condition("oldValueText", EntityCondition.ComparisonOperator.IS_NOT_NULL, null)
                .orderBy("-changedDate").limit(1).list();
    }

    /**
     * All presence checks in this class go through the template truth rules rather than plain null
     * checks.
     */
    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * Service outputs are ignored. Success means the message facade holds no errors, which also
     * counts errors added before this call.
     */
    private static boolean call(ExecutionContext ec, String name, Map<String, Object> in) {
        ec.getService().sync().name(name).parameters(in).call();
        return !ec.getMessage().hasError();
    }

    /**
     * Placeholders such as ${assetIssuanceId} are expanded against the current context before the
     * text is queued as an error or an info message.
     */
    private static void message(ExecutionContext ec, String text, boolean error) {
        String expanded = ec.getResource().expand(text, "");
        if (error) ec.getMessage().addError(expanded);
        else ec.getMessage().addMessage(expanded, "info");
    }

    /**
     * Every return path builds its result here, which holds at most assetReservationId copied from
     * the context.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (c.get("assetReservationId") != null) result.put("assetReservationId", c.get("assetReservationId"));
        return result;
    }

    /**
     * Takes alternating name and value arguments, so the argument count must be even and each name
     * must be a String.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
}
