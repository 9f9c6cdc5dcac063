/*
 * One capability-gated GET route that reads a concurrent-order reservation command by its path id
 * for the calling user. A result with an "error" key becomes 403 when its code is
 * "CAPABILITY_DENIED" and 409 for any other code; otherwise the map is sent as a success.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ConcurrentOrderReservationService;

public final class ConcurrentOrderSourceController {
    private final ConcurrentOrderReservationService source;
    public ConcurrentOrderSourceController(ConcurrentOrderReservationService source) { this.source = source; }
    public void register(Router router) {
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/inventory/concurrent-orders/{commandId}",
                "magicball-business-suite", "inventory.concurrent-order-reservation-governed", ctx -> {
            // String.valueOf turns a null user id into the text "null" rather than passing null.
            Map<String, Object> result = source.readNativeSource(String.valueOf(ctx.userId()), ctx.pathParam("commandId"));
            if (result.containsKey("error")) ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409,
                    String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage")));
            else ctx.success(result);
        });
    }
}
