/*
 * Lists REST capabilities over GET, filtered by keyword and HTTP method and paged by index and
 * size. Delegated callers, identified by a non-empty handle parsed from the Authorization header,
 * must get past the dispatcher before the listing runs. Other callers reach the service directly.
 * Any error result is reported as 400.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.DelegatedAuthorizationScheme;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.DelegatedApplicationRouteDispatcher;
import org.cyrono.rest.service.GeneralRestCapabilityDiscoveryService;

public class GeneralRestCapabilityDiscoveryController {
    private final GeneralRestCapabilityDiscoveryService service;
    /**
     * Set only through the single constructor; if a null is passed in, delegated requests are
     * denied with 403.
     */
    private final DelegatedApplicationRouteDispatcher delegatedDispatcher;

    public GeneralRestCapabilityDiscoveryController(
            GeneralRestCapabilityDiscoveryService service,
            DelegatedApplicationRouteDispatcher delegatedDispatcher
    ) {
        this.service = service;
        this.delegatedDispatcher = delegatedDispatcher;
    }

    public void register(Router router) {
        router.applicationCapabilityRoute(
                "GET",
                "/api/v1/general/rest-capabilities",
                "magicball-business-suite",
                "general.registered-rest-capability-discovery",
                this::discover
        );
    }

    private void discover(RequestContext ctx) throws Exception {
        String searchKeyword = ctx.queryParam("searchKeyword");
        String method = ctx.queryParam("method");
        // Absent or malformed paging values become index 0 and size 20.
        int pageIndex = integer(ctx.queryParam("pageIndex"), 0);
        int pageSize = integer(ctx.queryParam("pageSize"), 20);
        String delegatedHandle = DelegatedAuthorizationScheme.parse(ctx.header("Authorization"));
        Map<String, Object> result;
        if (!delegatedHandle.isEmpty()) {
            // The lambda ignores the context and session and makes exactly the call the direct
            // path makes, so the dispatcher here only decides whether the listing runs.
            DelegatedApplicationRouteDispatcher.Result<Map<String, Object>> dispatched =
                    delegatedDispatcher == null ? null : delegatedDispatcher.dispatch(
                            delegatedHandle, "magicball-business-suite",
                            "GENERAL_REST_CAPABILITY_DISCOVERY",
                            (ec, session) -> service.discover(searchKeyword, method, pageIndex, pageSize));
            // No dispatcher, or a refused dispatch, yields the generic denial body.
            if (dispatched == null || !dispatched.executed()) {
                ctx.json(403, Map.of("status", "denied", "publicReasonCode", "ACCESS_DENIED"));
                return;
            }
            result = dispatched.value();
        } else {
            result = service.discover(searchKeyword, method, pageIndex, pageSize);
        }
        if (result.containsKey("error")) {
            // Every error code maps to 400 regardless of its value; a missing code or message is
            // rendered as "null".
            ctx.error(400, String.valueOf(result.get("errorCode")), String.valueOf(result.get("errorMessage")));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Catching Exception also covers Integer.parseInt(null), so an absent parameter takes the
     * fallback.
     */
    private static int integer(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
