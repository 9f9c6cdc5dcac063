/*
 * Exposes one capability-gated GET that reads a supplier shipment source by command id for the
 * calling user and relays the service map. An error with code CAPABILITY_DENIED becomes 403, any
 * other error becomes 409, and otherwise the map is returned as success.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.Router;
import org.cyrono.rest.service.SupplierShipmentService;

public final class SupplierShipmentSourceController {
    private final SupplierShipmentService source;

    public SupplierShipmentSourceController(SupplierShipmentService source) { this.source = source; }

    public void register(Router router) {
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/procurement/supplier-shipments/{commandId}",
                "magicball-business-suite", "procurement.supplier-shipment-governed", ctx -> {
                    Map<String, Object> result = source.readNativeSource(String.valueOf(ctx.userId()), ctx.pathParam("commandId"));
                    // String.valueOf turns a missing errorCode or errorMessage into the text
                    // "null".
                    if (result.containsKey("error"))
                        ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409,
                                String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage")));
                    else ctx.success(result);
                });
    }
}
