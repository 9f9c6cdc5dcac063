/*
 * Serves one GET route that reads an inbound shipment's source record by command id, bound to a
 * procurement capability. The handler passes the caller's user id and the path's command id to the
 * service. A CAPABILITY_DENIED error becomes 403, any other error 409, and a result without an
 * error is returned as the payload.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.Router;
import org.cyrono.rest.service.InboundShipmentService;

public final class InboundShipmentSourceController {
    private final InboundShipmentService source;

    public InboundShipmentSourceController(InboundShipmentService source) {
        this.source = source;
    }

    public void register(Router router) {
        router.applicationCapabilityRoute(
                "GET",
                "/api/v1/commercial/procurement/inbound-shipments/{commandId}",
                "magicball-business-suite",
                "procurement.inbound-shipment-governed",
                ctx -> {
                    // String.valueOf turns a null user id into the text "null" instead of failing
                    // here.
                    Map<String, Object> result = source.readNativeSource(String.valueOf(ctx.userId()), ctx.pathParam("commandId"));
                    if (result.containsKey("error")) {
                        // Only CAPABILITY_DENIED maps to 403; every other error code, including a
                        // missing one, maps to 409.
                        ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409,
                                String.valueOf(result.get("errorCode")),
                                String.valueOf(result.get("errorMessage")));
                    } else {
                        ctx.success(result);
                    }
                });
    }
}
