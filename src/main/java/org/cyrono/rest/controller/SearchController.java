/*
 * Serves keyword search over several record types. It reads the keyword, types and paging from the
 * query, with alias names for each, calls the search service, and maps an error result to an HTTP
 * status before writing the envelope.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.SearchService;

/**
 * Cross-record keyword search: GET /api/v1/search?q=...&types=products,orders&pageIndex=0&pageSize=20.
 * The keyword may also be given as {@code keyword} or {@code searchKeyword}.
 */
public class SearchController {

    private final SearchService searchService;

    public SearchController(SearchService searchService) {
        this.searchService = searchService;
    }

    public void register(Router router) {
        router.get("/api/v1/search", this::search);
    }

    private void search(RequestContext ctx) throws Exception {
        // If all three aliases are blank, the keyword is passed as null and the service decides
        // how to respond.
        String keyword = firstNonBlank(ctx.queryParam("q"), ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"));
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        // Paging defaults to page 0 with 20 entries, which is smaller than the catalog endpoints'
        // 100.
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        writeResult(ctx, searchService.search(keyword, ctx.queryParam("types"), pageIndex, pageSize));
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result) {
        // A null result is passed to success unchanged rather than treated as an error.
        if (result != null && result.containsKey("error")) {
            // The cast expects a String. A missing errorCode stays null, which maps to 500.
            String errorCode = (String) result.get("errorCode");
            ctx.error(mapErrorCodeToStatus(errorCode), errorCode, (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    private static int mapErrorCodeToStatus(String errorCode) {
        // null is checked first because a switch on a null String throws NullPointerException.
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "FORBIDDEN" -> 403;
            default -> 500;
        };
    }

    private static int parseInt(String value, int defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return null;
    }
}
