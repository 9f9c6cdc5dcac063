/*
 * Registers one capability-bound GET route that reads the native source record of a received
 * inventory move command through its service.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.Router;
import org.cyrono.rest.service.ReceivedInventoryMoveService;

public final class ReceivedInventoryMoveSourceController {
    private final ReceivedInventoryMoveService source;
    public ReceivedInventoryMoveSourceController(ReceivedInventoryMoveService source) { this.source = source; }
    public void register(Router router) {
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/inventory/received-moves/{commandId}", "magicball-business-suite", "inventory.received-inventory-move-governed", ctx -> {
            Map<String, Object> result = source.readNativeSource(String.valueOf(ctx.userId()), ctx.pathParam("commandId"));
            // An error map yields 403 when errorCode is CAPABILITY_DENIED and 409 for any other
            // code. Otherwise the map becomes the success body.
            if (result.containsKey("error")) ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage")));
            else ctx.success(result);
        });
    }
}
