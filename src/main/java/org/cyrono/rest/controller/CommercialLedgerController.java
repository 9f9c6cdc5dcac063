/*
 * Three read-only accounting routes for transactions, entries and balances, each registered
 * through applicationCapabilityRoute under the "commercial.ledger-read" capability. The handlers
 * are inline lambdas that pass the caller's user id, the organization party id, their filters and
 * the page values to the service. write turns the service's errorCode into a status, so denied,
 * not-found and configuration errors get distinct responses.
 */
package org.cyrono.rest.controller;

import java.util.Map;
import java.util.Set;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.CommercialLedgerService;

public class CommercialLedgerController {
    private final CommercialLedgerService service;
    public CommercialLedgerController(CommercialLedgerService service) { this.service = service; }
    public void register(Router router) {
        // Unlike the finance and master-data reads, each call passes ctx.userId() to the service
        // as its first argument.
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/accounting/transactions", "magicball-business-suite", "commercial.ledger-read",
                ctx -> write(ctx, service.listTransactions(ctx.userId(), ctx.queryParam("organizationPartyId"), index(ctx), size(ctx))));
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/accounting/entries", "magicball-business-suite", "commercial.ledger-read",
                ctx -> write(ctx, service.listEntries(ctx.userId(), ctx.queryParam("organizationPartyId"), ctx.queryParam("acctgTransId"), index(ctx), size(ctx))));
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/accounting/balances", "magicball-business-suite", "commercial.ledger-read",
                ctx -> write(ctx, service.listBalances(ctx.userId(), ctx.queryParam("organizationPartyId"), ctx.queryParam("timePeriodId"), ctx.queryParam("glAccountId"), index(ctx), size(ctx))));
    }
    private static int index(RequestContext ctx) { return integer(ctx.queryParam("pageIndex"), 0); }
    private static int size(RequestContext ctx) { return integer(ctx.queryParam("pageSize"), 20); }
    /**
     * Any exception is caught, not only NumberFormatException, but only the parse can throw here,
     * so the effect matches the other controllers: "x" gives 0 or 20.
     */
    private static int integer(String value, int fallback) { try { return value == null ? fallback : Integer.parseInt(value); } catch (Exception invalid) { return fallback; } }
    private static void write(RequestContext ctx, Map<String, Object> result) throws Exception {
        if (!result.containsKey("error")) { ctx.success(result); return; }
        // A missing errorCode becomes "null", which matches none of the cases below and so yields
        // 500.
        String code = String.valueOf(result.get("errorCode"));
        // "CAPABILITY_DENIED" gives 403 and "RESOURCE_NOT_FOUND" 404; "FISCAL_PERIOD_CLOSED", like
        // the other two codes in the set, gives 400; any other code gives 500.
        int status = "CAPABILITY_DENIED".equals(code) ? 403
                : "RESOURCE_NOT_FOUND".equals(code) ? 404
                : Set.of("VALIDATION_ERROR", "LEDGER_CONFIGURATION_REQUIRED", "FISCAL_PERIOD_CLOSED").contains(code) ? 400 : 500;
        ctx.error(status, code, String.valueOf(result.get("errorMessage")));
    }
}
