/*
 * Registers one capability-bound GET route that reads the native source record of a purchase order
 * command through the purchase order service.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.Router;
import org.cyrono.rest.service.PurchaseOrderService;

public final class PurchaseOrderSourceController {
    private final PurchaseOrderService source;
    public PurchaseOrderSourceController(PurchaseOrderService source) { this.source = source; }
    public void register(Router router) {
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/procurement/purchase-orders/{commandId}", "magicball-business-suite", "procurement.purchase-order-governed", ctx -> {
            Map<String, Object> result = source.readNativeSource(String.valueOf(ctx.userId()), ctx.pathParam("commandId"));
            // Any result holding an error key fails: CAPABILITY_DENIED gives 403, and every other
            // code gives 409.
            if (result.containsKey("error")) ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage")));
            else ctx.success(result);
        });
    }
}
