/*
 * Serves a single read-only supplier list endpoint. The router admits callers by application and
 * capability. The handler turns loose query parameters into a page request, and writeResult turns
 * the service map into either a success payload or an HTTP error. Paging and search each accept
 * several alias parameter names, and the first non-blank one wins. Numbers that fail to parse fall
 * back to defaults instead of failing the request.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.SupplierService;

public class SupplierController {
    private static final String APPLICATION_ID = "magicball-business-suite";
    private final SupplierService supplierService;

    public SupplierController(SupplierService supplierService) {
        this.supplierService = supplierService;
    }

    public void register(Router router) {
        // The capability check is left to the router; the handler itself performs no access check.
        router.applicationCapabilityRoute("GET", "/api/v1/suppliers", APPLICATION_ID, "commercial.master-data-read",
                this::listSuppliers);
    }

    private void listSuppliers(RequestContext ctx) throws Exception {
        // pageIndex wins over page; e.g. ?page=3 gives 3, but ?pageIndex=abc&page=3 gives 0,
        // because firstNonBlank picks the non-blank "abc" before parseInt rejects it.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        // Priority is searchKeyword, then keyword, then q, and null if all are blank; the disabled
        // filter is passed through unparsed.
        String searchKeyword = firstNonBlank(ctx.queryParam("searchKeyword"), ctx.queryParam("keyword"), ctx.queryParam("q"));
        writeResult(ctx, supplierService.listSuppliers(pageIndex, pageSize, ctx.queryParam("disabled"), searchKeyword));
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result) throws Exception {
        // A failure is detected by the presence of the "error" key alone, whatever its value; the
        // HTTP status comes from errorCode.
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        // Only these two codes map to client errors; any other code becomes 500.
        return switch (errorCode) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "VALIDATION_ERROR" -> 400;
            default -> 500;
        };
    }

    /**
     * Blank or non-numeric input returns defaultValue; input is not trimmed, so " 5" also falls
     * back to the default.
     */
    private static int parseInt(String raw, int defaultValue) {
        if (isBlank(raw)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns the first argument that is not blank, in argument order, without trimming it.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
