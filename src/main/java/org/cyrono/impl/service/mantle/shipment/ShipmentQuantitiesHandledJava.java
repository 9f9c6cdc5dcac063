/*
 * Cuts each item of a shipment down to the quantity actually handled, then trims the shipment's
 * package contents for that product to match. The handled quantity is summed over the product's
 * shipment item sources as quantity minus quantityNotHandled. Items already at that quantity are
 * skipped. Others are updated through update#ShipmentItem, and the first error message ends the
 * run with an empty result.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class ShipmentQuantitiesHandledJava {

    private ShipmentQuantitiesHandledJava() {}

    public static Map<String, Object> reduceQuantitiesToHandled(ExecutionContext ec) {
        Object shipmentId = ec.getContext().get("shipmentId");
        EntityList shipmentItems = ec.getEntity().find("mantle.shipment.ShipmentItem")
                .condition("shipmentId", shipmentId).list();

        for (EntityValue shipmentItem : shipmentItems) {
            Object productId = shipmentItem.get("productId");

            BigDecimal quantityHandled = new BigDecimal("0.0");
            EntityList sources = ec.getEntity().find("mantle.shipment.ShipmentItemSource")
                    .condition("shipmentId", shipmentId).condition("productId", productId).list();
            for (EntityValue source : sources) {
                quantityHandled = quantityHandled.add(decimal(source.get("quantity"))
                        .subtract(decimal(source.get("quantityNotHandled"))));
            }
            // A negative handled total is logged and treated as zero, which then deletes every one
            // of the product's package contents with a positive quantity.
            if (quantityHandled.signum() < 0) {
                ec.getLogger().warn("In reduce#QuantitiesToHandled calculated quantity " + quantityHandled
                        + " less than zero for shipment " + shipmentId + " product " + productId);
                quantityHandled = new BigDecimal("0.0");
            }

            // compareTo ignores scale, so an item quantity of 5 matches a handled total of 5.0 and
            // the item is skipped.
            if (decimal(shipmentItem.get("quantity")).compareTo(quantityHandled) == 0) continue;

            service(ec, "mantle.shipment.ShipmentServices.update#ShipmentItem", fields(
                    "shipmentId", shipmentId, "productId", productId, "quantity", quantityHandled));
            if (ec.getMessage().hasError()) return Map.of();

            EntityList packageContents = ec.getEntity().find("mantle.shipment.ShipmentPackageContent")
                    .condition("shipmentId", shipmentId).condition("productId", productId).list();
            BigDecimal quantityHandledRemaining = quantityHandled;
            // Contents are kept whole, in list order, while the handled quantity covers them. The
            // first one that exceeds it is cut to what remains, and later positive ones are
            // deleted. With 5 handled and contents of 3, 4 and 2, they become 3, 2 and deleted.
            for (EntityValue packageContent : packageContents) {
                BigDecimal packageQuantity = decimal(packageContent.get("quantity"));
                if (quantityHandledRemaining.compareTo(packageQuantity) < 0) {
                    if (quantityHandledRemaining.signum() == 0) {
                        packageContent.delete();
                    } else {
                        packageContent.set("quantity", quantityHandledRemaining);
                        packageContent.update();
                        quantityHandledRemaining = new BigDecimal("0.0");
                    }
                } else {
                    quantityHandledRemaining = quantityHandledRemaining.subtract(packageQuantity);
                }
            }
        }
        return Map.of();
    }

    private static BigDecimal decimal(Object value) {
        if (value == null) return BigDecimal.ZERO;
        if (value instanceof BigDecimal decimal) return decimal;
        return new BigDecimal(value.toString());
    }

    /**
     * A null service result becomes an empty map, so callers can read it without a null check.
     */
    private static Map<String, Object> service(ExecutionContext ec, String name, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(parameters).call();
        return result == null ? Map.of() : result;
    }

    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Reads alternating name and value arguments, and a trailing name without a value is
        // dropped.
        for (int index = 0; index + 1 < values.length; index += 2) result.put(String.valueOf(values[index]), values[index + 1]);
        return result;
    }
}
