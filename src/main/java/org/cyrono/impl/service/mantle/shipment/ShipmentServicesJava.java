package org.cyrono.impl.service.mantle.shipment;

import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.RestClient;

public final class ShipmentServicesJava {

    private ShipmentServicesJava() {}

    /**
     * Fetches the label and returns it as a labelImage blob with the response content type. Every
     * failure only adds a message and returns an empty map, so the caller carries on.
     */
    public static Map<String, Object> downloadLabel(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        String labelUrl = context.get("labelUrl") == null ? null : context.get("labelUrl").toString();
        if (labelUrl == null || labelUrl.isEmpty()) return Map.of();

        Object packageRouteSeg = context.get("packageRouteSeg");
        // These ids are used only in messages and are blank when packageRouteSeg is not an
        // EntityValue.
        String packageId = field(packageRouteSeg, "shipmentPackageSeqId");
        String routeId = field(packageRouteSeg, "shipmentRouteSegmentSeqId");
        try {
            RestClient.RestResponse response = ec.getService().rest().method("GET").uri(labelUrl).call();
            // Only status exactly 200 is accepted. Any other code, including other 2xx, is
            // reported.
            if (response.getStatusCode() != 200) {
                ec.getMessage().addMessage("Error downloading label for package " + packageId +
                        " route segment " + routeId + ": " + response.getReasonPhrase());
            } else {
                byte[] bytes = response.bytes();
                String contentType = response.getContentType();
                if (bytes == null || bytes.length == 0) {
                    ec.getMessage().addMessage("Got empty response downloading label for package " + packageId +
                            " route segment " + routeId);
                } else if (bytes.length > 0) {
                    return Map.of("labelImage", new SerialBlob(bytes), "contentType", contentType);
                }
            }
        } catch (Exception e) {
            ec.getLogger().log(200, "Error downloading label for package " + packageId +
                    " route segment " + routeId + " at " + labelUrl + ": " + e, e);
            ec.getMessage().addMessage("Error downloading label for package " + packageId +
                    " route segment " + routeId + ": " + e);
        }
        return Map.of();
    }

    private static String field(Object value, String name) {
        if (value instanceof EntityValue entityValue) {
            Object field = entityValue.get(name);
            return field == null ? "" : field.toString();
        }
        return "";
    }
}
