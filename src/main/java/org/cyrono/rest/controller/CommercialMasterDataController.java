/*
 * Exposes products, facilities and product stores as paged GET lists, each registered through
 * applicationCapabilityRoute with the "commercial.master-data-read" capability. Every handler
 * passes pageIndex and pageSize (defaults 0 and 20) and its filter parameters unchanged to the
 * service. A result with an "error" key always becomes a 500 response; any other result is sent as
 * a success.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.CommercialMasterDataService;

/**
 * Capability-governed business-suite master data reads.
 */
public class CommercialMasterDataController {
    private static final String APPLICATION_ID = "magicball-business-suite";
    private final CommercialMasterDataService service;

    public CommercialMasterDataController(CommercialMasterDataService service) {
        this.service = service;
    }

    public void register(Router router) {
        // One capability id covers all three lists.
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/products", APPLICATION_ID, "commercial.master-data-read", this::listProducts);
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/facilities", APPLICATION_ID, "commercial.master-data-read", this::listFacilities);
        router.applicationCapabilityRoute("GET", "/api/v1/commercial/product-stores", APPLICATION_ID, "commercial.master-data-read", this::listProductStores);
    }

    private void listProducts(RequestContext ctx) throws Exception {
        write(ctx, service.listProducts(pageIndex(ctx), pageSize(ctx), ctx.queryParam("productTypeEnumId"),
                ctx.queryParam("statusId"), ctx.queryParam("searchKeyword")));
    }

    private void listFacilities(RequestContext ctx) throws Exception {
        write(ctx, service.listFacilities(pageIndex(ctx), pageSize(ctx), ctx.queryParam("facilityTypeEnumId"),
                ctx.queryParam("statusId"), ctx.queryParam("searchKeyword")));
    }

    private void listProductStores(RequestContext ctx) throws Exception {
        // requireInventory is passed as the raw query string, not parsed to a boolean here, so how
        // values such as "true" or "1" are read is up to the service.
        write(ctx, service.listProductStores(pageIndex(ctx), pageSize(ctx), ctx.queryParam("organizationPartyId"),
                ctx.queryParam("inventoryFacilityId"), ctx.queryParam("requireInventory"), ctx.queryParam("searchKeyword")));
    }

    private static int pageIndex(RequestContext ctx) { return integer(ctx.queryParam("pageIndex"), 0); }
    private static int pageSize(RequestContext ctx) { return integer(ctx.queryParam("pageSize"), 20); }
    /**
     * A null value returns the fallback directly. Empty or non-numeric text fails in parseInt and
     * is caught, so "" gives 0 for the index and 20 for the size.
     */
    private static int integer(String raw, int fallback) { try { return raw == null ? fallback : Integer.parseInt(raw); } catch (NumberFormatException ignored) { return fallback; } }
    private static void write(RequestContext ctx, Map<String, Object> result) throws Exception {
        // The status is fixed at 500 for every error code; String.valueOf writes "null" for a
        // missing code or message.
        if (result.containsKey("error")) ctx.error(500, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage")));
        else ctx.success(result);
    }
}
