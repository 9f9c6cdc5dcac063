/*
 * Registers one capability-bound GET route that reads a purchase invoice approval command's
 * posting and relays the service's result map as the response.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.Router;
import org.cyrono.rest.service.PurchaseInvoiceApprovalService;

public final class PurchaseInvoicePostingController {
    private final PurchaseInvoiceApprovalService invoices;
    public PurchaseInvoicePostingController(PurchaseInvoiceApprovalService invoices) { this.invoices = invoices; }
    public void register(Router router) {
        // The caller's user id, the path command id and the optional projectId and channelId query
        // values go to the service. An error map becomes 403 for CAPABILITY_DENIED and 409 for any
        // other code.
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/procurement/purchase-invoice-approvals/{commandId}/posting", "magicball-business-suite", "commercial.ledger-read", ctx -> { Map<String,Object> result = invoices.readPosting(String.valueOf(ctx.userId()), ctx.pathParam("commandId"), ctx.queryParam("projectId"), ctx.queryParam("channelId")); if (result.containsKey("error")) ctx.error("CAPABILITY_DENIED".equals(String.valueOf(result.get("errorCode"))) ? 403 : 409, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage"))); else ctx.success(result); });
    }
}
