/*
 * Builds a paged, read-only catalog of REST routes from the router and the route permission
 * registry. discover keeps only routes with a given authentication kind, a fixed required
 * application id, a declared capability and a registered permission, then applies the optional
 * method and keyword filters. The matching rows are sorted by "METHOD pattern" and sliced into one
 * page. An unknown method filter returns an error map instead of a catalog.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyrono.rest.RouteAuthenticationKind;
import org.cyrono.rest.RoutePermissionRegistry;
import org.cyrono.rest.Router;

public class GeneralRestCapabilityDiscoveryService {
    private final Router router;
    private final RoutePermissionRegistry permissionRegistry;

    public GeneralRestCapabilityDiscoveryService(
            Router router, RoutePermissionRegistry permissionRegistry) {
        this.router = router; this.permissionRegistry = permissionRegistry;
    }

    public Map<String, Object> discover(
            String searchKeyword, String method, int pageIndex, int pageSize) {
        String keyword = text(searchKeyword).toLowerCase(Locale.ROOT);
        String methodFilter = text(method).toUpperCase(Locale.ROOT);
        // The method filter is trimmed and uppercased first, so " get " is accepted as GET; a
        // blank filter disables method filtering.
        if (!methodFilter.isEmpty() && !List.of("GET", "POST", "PUT", "DELETE", "PATCH")
                .contains(methodFilter)) {
            return error("INVALID_INPUT", "method is not a registered REST method filter");
        }
        int boundedPageIndex = Math.max(0, pageIndex);
        // A negative page index becomes 0 and the page size is clamped to the range 1 to 100, so 0
        // becomes 1 and 500 becomes 100.
        int boundedPageSize = Math.max(1, Math.min(pageSize, 100));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Router.RouteEntry route : router.getRoutes()) {
            // only application-session routes with a declared capability are listed
            if (route.authenticationKind != RouteAuthenticationKind.JWT_OR_DELEGATED_APPLICATION_SESSION
                    || !"magicball-business-suite".equals(route.requiredApplicationId)
                    || text(route.requiredCapabilityId).isEmpty()) continue;
            // A route that declares a capability but has no permission registered for its method
            // and pattern is left out.
            String permissionId = permissionRegistry.getRequiredPermission(route.method, route.pattern);
            if (text(permissionId).isEmpty()
                    || (!methodFilter.isEmpty() && !methodFilter.equals(route.method))) continue;
            String searchable = (route.requiredCapabilityId + " " + route.method + " "
                    + route.pattern + " " + permissionId).toLowerCase(Locale.ROOT);
            // The keyword is a lowercase substring match over capability, method, pattern and
            // permission id.
            if (!keyword.isEmpty() && !searchable.contains(keyword)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("contractId", route.method + " " + route.pattern);
            row.put("capabilityId", route.requiredCapabilityId);
            row.put("method", route.method); row.put("routeTemplate", route.pattern);
            row.put("permissionId", permissionId);
            row.put("authentication", "jwt-or-delegated-application-session");
            row.put("readiness", "runtime-registered");
            // Only GET routes are labeled read; every other method is labeled a command boundary.
            row.put("effectBoundary", "GET".equals(route.method) ? "read" : "registered-command-boundary");
            rows.add(row);
        }
        // Sorting the contract strings orders rows by method name and then pattern, so DELETE
        // routes come before GET routes.
        rows.sort(Comparator.comparing(item -> String.valueOf(item.get("contractId"))));
        // The start index is clamped to the row count, so a page past the end returns empty data
        // while totalCount still reports every match; for example, with 7 rows and a page size of
        // 5, page 1 spans indices 5 to 7 and page 3 is empty.
        int totalCount = rows.size(), from = Math.min(totalCount, boundedPageIndex * boundedPageSize);
        int to = Math.min(totalCount, from + boundedPageSize);
        Map<String, Object> result = new LinkedHashMap<>();
        // The page is copied out of the subList view so the result holds its own list.
        result.put("data", new ArrayList<>(rows.subList(from, to)));
        result.put("totalCount", totalCount); result.put("pageIndex", boundedPageIndex);
        result.put("pageSize", boundedPageSize); result.put("readOnly", true);
        result.put("executionBoundary", "catalog-registered-adapters-only");
        result.put("runtimeAuthority", "Router+RoutePermissionRegistry");
        result.put("catalogAuthority", ".sce/dsl/adapters/commercial-query-adapters.dsl.yaml");
        return result;
    }
    private static Map<String,Object> error(String code,String message){return Map.of("error",true,"errorCode",code,"errorMessage",message);}
    private static String text(Object value){return value == null ? "" : String.valueOf(value).trim();}
}
