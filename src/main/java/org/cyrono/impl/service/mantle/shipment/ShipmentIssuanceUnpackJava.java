/*
 * Reverses a packed asset issuance on a shipment. The quantity goes back into its shipment item
 * source as not handled, the issuance is cancelled, and for pick-assembly products the assembled
 * asset is broken down. Each loaded record is put into the context map, both for later steps and
 * so the ${...} messages expanded through the resource facade can reference it. Failures add an
 * error message and return at once. The output only ever holds assetReservationId, when the
 * context has one.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

@SuppressWarnings("unchecked") public final class ShipmentIssuanceUnpackJava {
    private ShipmentIssuanceUnpackJava(){}

    public static Map<String,Object> unpack(ExecutionContext context) {
        var ec = context;
        var c = ec.getContext();

        // Stored as assetIssuance so message templates such as ${assetIssuance.assetId} resolve.
        var issuance = ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("assetIssuanceId", c.get("assetIssuanceId")).one(); c.put("assetIssuance", issuance);
        var shipmentId = issuance.get("shipmentId"); c.put("shipmentId", shipmentId);
        if (!truth(shipmentId)) return error(ec,"Cannot unpack issuance ${assetIssuanceId}, not on a shipment");
        BigDecimal quantity = (BigDecimal) issuance.get("quantity"); c.put("originalQuantity", quantity);
        // A missing or zero quantity only logs an info message; the source and the issuance stay
        // unchanged.
        if (!truth(quantity)) {
            ec.getMessage().addMessage(ec.getResource().expand("No quantity to unpack for issuance ${assetIssuanceId} of asset ${assetIssuance.assetId} in shipment ${shipmentId}",""),"info");
            return output(c);
        }
        if (!truth(issuance.get("shipmentItemSourceId"))) return error(ec,"Cannot unpack issuance ${assetIssuanceId}, has no shipment item source");
        // The row is read for update so the quantityNotHandled increment below works on a locked
        // record.
        var source = ec.getEntity().find("mantle.shipment.ShipmentItemSource").condition("shipmentItemSourceId", issuance.get("shipmentItemSourceId")).forUpdate(true).one(); c.put("shipmentItemSource", source);
        // A source already on an invoice cannot be unpacked.
        if (truth(source.get("invoiceId"))) return error(ec,"Cannot unpack issuance ${assetIssuanceId}, item source ${assetIssuance.shipmentItemSourceId} already on invoice ${shipmentItemSource.invoiceId}");

        // Returns the issued quantity to the unhandled count: 2 not handled plus 3 unpacked gives
        // 5.
        source.set("quantityNotHandled", ((BigDecimal)source.get("quantityNotHandled")).add(quantity));
        // A packed source becomes pending again because it now has unhandled quantity; other
        // statuses are kept.
        if ("SisPacked".equals(source.get("statusId"))) source.set("statusId", "SisPending");
        source.update();

        // unpackDate is passed as the cancel date, unchanged even when null.
        Map<String,Object> out = ec.getService().sync().name("mantle.product.AssetServices.cancel#AssetIssuance").parameters(fields("assetIssuanceId", c.get("assetIssuanceId"), "cancelDate", c.get("unpackDate"))).call();
        // Merging the cancel result into the context is how assetReservationId can reach the
        // output.
        if (out != null) c.putAll(out);
        // Stops before any assembly breakdown when the message facade reports an error after
        // cancelling.
        if (ec.getMessage().hasError()) return output(c);

        var product = ec.getEntity().find("mantle.product.Product").condition("productId", issuance.get("productId")).useCache(true).one(); c.put("product", product);
        if ("PtPickAssembly".equals(product.get("productTypeEnumId"))) {
            var asset = ec.getEntity().find("mantle.product.asset.Asset").condition("assetId", issuance.get("assetId")).one(); c.put("asset", asset);
            var shipment = ec.getEntity().find("mantle.shipment.Shipment").condition("shipmentId", c.get("shipmentId")).one(); c.put("shipment", shipment);
            // The breakdown runs only when this shipment's assembly work effort is the one that
            // acquired the asset.
            if (JavaValueComparison.equal(shipment.get("assemblyWorkEffortId"), asset.get("acquireWorkEffortId")))
                ec.getService().sync().name("mantle.work.ManufacturingServices.breakDown#Assembly").parameters(fields("assetId", asset.get("assetId"), "asset", asset, "workEffortId", shipment.get("assemblyWorkEffortId"), "quantityToBreakDown", quantity, "unissueAssemblyComponents", c.get("unpackAssemblyComponents"), "breakDownDate", c.get("unpackDate"))).call();
        }
        return output(c);
    }

    private static boolean truth(Object value){ return JavaTemplateExpander.truth(value); }
    private static Map<String,Object> error(ExecutionContext ec, String text){ ec.getMessage().addError(ec.getResource().expand(text,"")); return output(ec.getContext()); }
    /**
     * Copies only assetReservationId and leaves out every other context entry.
     */
    private static Map<String,Object> output(Map<String,Object> c){ Map<String,Object> r = new LinkedHashMap<>(); if (c.get("assetReservationId")!=null) r.put("assetReservationId", c.get("assetReservationId")); return r; }
    /**
     * Expects an even number of arguments with String keys at even positions.
     */
    private static Map<String,Object> fields(Object... pairs){ Map<String,Object> r=new LinkedHashMap<>(); for(int i=0;i<pairs.length;i+=2) r.put((String)pairs[i], pairs[i+1]); return r; }
}
