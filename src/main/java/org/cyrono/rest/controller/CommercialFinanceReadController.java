/*
 * Four read-only finance list routes, each registered through applicationCapabilityRoute with the
 * same application id and the "commercial.finance-read" capability. Every handler reads pageIndex
 * and pageSize (defaults 0 and 20) plus its own filter parameters and passes them straight to the
 * service. Any result carrying an "error" key is answered with status 500 whatever its code;
 * otherwise the map is sent as a success.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.CommercialFinanceReadService;

public class CommercialFinanceReadController {
    private static final String APPLICATION_ID = "magicball-business-suite";
    private final CommercialFinanceReadService service;
    public CommercialFinanceReadController(CommercialFinanceReadService service) { this.service = service; }
    public void register(Router router) {
        // All four routes share one application id and one capability id, so a caller allowed one
        // list is allowed all of them.
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/returns", APPLICATION_ID, "commercial.finance-read", this::returns);
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/invoices", APPLICATION_ID, "commercial.finance-read", this::invoices);
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/payments", APPLICATION_ID, "commercial.finance-read", this::payments);
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/gl-accounts", APPLICATION_ID, "commercial.finance-read", this::accounts);
    }
    /**
     * Filters go to the service exactly as queryParam returns them, with no trimming or blank
     * handling here.
     */
    private void returns(RequestContext ctx) throws Exception { write(ctx, service.listReturns(index(ctx), size(ctx), ctx.queryParam("statusId"), ctx.queryParam("searchKeyword"))); }
    private void invoices(RequestContext ctx) throws Exception { write(ctx, service.listInvoices(index(ctx), size(ctx), ctx.queryParam("statusId"), ctx.queryParam("invoiceTypeEnumId"), ctx.queryParam("fromPartyId"), ctx.queryParam("toPartyId"), ctx.queryParam("searchKeyword"))); }
    private void payments(RequestContext ctx) throws Exception { write(ctx, service.listPayments(index(ctx), size(ctx), ctx.queryParam("statusId"), ctx.queryParam("paymentTypeEnumId"), ctx.queryParam("fromPartyId"), ctx.queryParam("toPartyId"), ctx.queryParam("searchKeyword"))); }
    private void accounts(RequestContext ctx) throws Exception { write(ctx, service.listGlAccounts(index(ctx), size(ctx), ctx.queryParam("glAccountTypeEnumId"), ctx.queryParam("searchKeyword"))); }
    private static int index(RequestContext ctx) { return integer(ctx.queryParam("pageIndex"), 0); }
    private static int size(RequestContext ctx) { return integer(ctx.queryParam("pageSize"), 20); }
    /**
     * Only null falls back directly; an empty or non-numeric value such as "abc" throws inside
     * parseInt and is caught, giving 0 for the index or 20 for the size.
     */
    private static int integer(String value, int fallback) { try { return value == null ? fallback : Integer.parseInt(value); } catch (NumberFormatException ignored) { return fallback; } }
    private static void write(RequestContext ctx, Map<String, Object> result) throws Exception {
        // Every error maps to 500, and String.valueOf turns a missing code or message into the
        // text "null".
        if (result.containsKey("error")) ctx.error(500, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage")));
        else ctx.success(result);
    }
}
