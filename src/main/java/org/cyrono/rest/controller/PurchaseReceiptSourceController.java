/*
 * Registers four capability-bound GET routes for one purchase receipt command, all under the same
 * application and capability. Each calls a different read on the receipt service with the caller's
 * user id and the path command id. Every handler relays a success map as is and turns an error map
 * into 403 for CAPABILITY_DENIED or 409 otherwise.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.Router;
import org.cyrono.rest.service.PurchaseReceiptService;

public final class PurchaseReceiptSourceController {
    private final PurchaseReceiptService source;
    public PurchaseReceiptSourceController(PurchaseReceiptService source) { this.source = source; }
    public void register(Router router) {
        // Reads the purchase invoice linked to the receipt command.
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/procurement/purchase-receipts/{commandId}/invoice", "magicball-business-suite", "procurement.purchase-receipt-governed", ctx -> { Map<String,Object> result = source.readPurchaseInvoice(String.valueOf(ctx.userId()), ctx.pathParam("commandId")); if (result.containsKey("error")) ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage"))); else ctx.success(result); });
        // Reads the accounting for the receipt command.
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/procurement/purchase-receipts/{commandId}/accounting", "magicball-business-suite", "procurement.purchase-receipt-governed", ctx -> { Map<String,Object> result = source.readReceiptAccounting(String.valueOf(ctx.userId()), ctx.pathParam("commandId")); if (result.containsKey("error")) ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage"))); else ctx.success(result); });
        // Reads the assets received under the receipt command.
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/procurement/purchase-receipts/{commandId}/assets", "magicball-business-suite", "procurement.purchase-receipt-governed", ctx -> { Map<String,Object> result = source.readReceivedAssets(String.valueOf(ctx.userId()), ctx.pathParam("commandId")); if (result.containsKey("error")) ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage"))); else ctx.success(result); });
        // Reads the receipt's own source record. This path has no suffix, so it carries only the
        // command id.
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/procurement/purchase-receipts/{commandId}", "magicball-business-suite", "procurement.purchase-receipt-governed", ctx -> { Map<String,Object> result = source.readNativeSource(String.valueOf(ctx.userId()), ctx.pathParam("commandId")); if (result.containsKey("error")) ctx.error("CAPABILITY_DENIED".equals(result.get("errorCode")) ? 403 : 409, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage"))); else ctx.success(result); });
    }
}
