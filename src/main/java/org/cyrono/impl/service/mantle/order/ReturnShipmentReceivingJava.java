/*
 * Totals the accepted quantity of each return item from the receipts of a sales-return shipment,
 * then receives each item through receive#ReturnItem. Receipts are grouped under a key made of
 * returnId and returnItemSeqId. The service is called once per key, in the order the keys were
 * first seen, and the loop stops at the first reported error.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/**
 * Receives the return items of a sales return shipment, using the accepted quantities from its
 * {@code AssetReceipt} records totalled per return item.
 */
public final class ReturnShipmentReceivingJava {
    private ReturnShipmentReceivingJava() {}

    @SuppressWarnings("unchecked")
    public static Map<String, Object> receiveReturnShipmentItems(ExecutionContext ec) {
        Object shipmentId = ec.getContext().get("shipmentId");
        EntityValue shipment = ec.getEntity().find("mantle.shipment.Shipment")
                .condition("shipmentId", shipmentId).one();
        ec.getContext().put("shipment", shipment);
        // For any other shipment type the method returns an empty map and receives nothing.
        if (!"ShpTpSalesReturn".equals(shipment.get("shipmentTypeEnumId"))) return Map.of();

        EntityList receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt")
                .condition("shipmentId", shipmentId)
                .selectFields(List.of("returnId", "returnItemSeqId", "quantityAccepted")).list();
        // A LinkedHashMap keeps the order in which keys first appeared, so the service calls
        // follow the order of the receipts.
        Map<ReturnItemKey, BigDecimal> quantityByReturnItem = new LinkedHashMap<>();
        for (EntityValue receipt : receipts) {
            BigDecimal accepted = decimal(receipt.get("quantityAccepted"));
            // Receipts with zero, negative or missing accepted quantity add nothing. Example:
            // receipts of 2, 0 and 3 for one item give a single call with 5.
            if (accepted.signum() <= 0) continue;
            ReturnItemKey key = new ReturnItemKey(receipt.get("returnId"), receipt.get("returnItemSeqId"));
            quantityByReturnItem.merge(key, accepted, BigDecimal::add);
        }

        for (Map.Entry<ReturnItemKey, BigDecimal> entry : quantityByReturnItem.entrySet()) {
            ec.getService().sync().name("mantle.order.ReturnServices.receive#ReturnItem")
                    .parameters(fields("returnId", entry.getKey().returnId,
                            "returnItemSeqId", entry.getKey().returnItemSeqId,
                            "receivedQuantity", entry.getValue()))
                    .call();
            // Stops at the first error. Items received before it are not undone.
            if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    /**
     * Returns zero for null, so such receipts fail the signum check. Values that are not
     * BigDecimal are parsed from their string form.
     */
    private static BigDecimal decimal(Object value) {
        if (value == null) return BigDecimal.ZERO;
        if (value instanceof BigDecimal) return (BigDecimal) value;
        return new BigDecimal(value.toString());
    }

    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        // The index + 1 bound drops a trailing value with no pair, and String.valueOf allows keys
        // that are not strings.
        for (int index = 0; index + 1 < values.length; index += 2)
            result.put(String.valueOf(values[index]), values[index + 1]);
        return result;
    }

    /**
     * Compares both fields with Objects.equals, so receipts with equal ids, including null ids,
     * merge into one total.
     */
    private static final class ReturnItemKey {
        private final Object returnId;
        private final Object returnItemSeqId;

        private ReturnItemKey(Object returnId, Object returnItemSeqId) {
            this.returnId = returnId;
            this.returnItemSeqId = returnItemSeqId;
        }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ReturnItemKey)) return false;
            ReturnItemKey key = (ReturnItemKey) other;
            return Objects.equals(returnId, key.returnId)
                    && Objects.equals(returnItemSeqId, key.returnItemSeqId);
        }

        @Override public int hashCode() {
            return Objects.hash(returnId, returnItemSeqId);
        }
    }
}
