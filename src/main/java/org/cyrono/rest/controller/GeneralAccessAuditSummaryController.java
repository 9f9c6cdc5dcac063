/*
 * Serves a read-only summary of access-audit data over an HTTP GET route and turns the service's
 * result map into a success or error response. A request whose Authorization header yields a
 * non-empty delegated handle is run through the dispatcher, which decides whether the service call
 * runs at all. Any other request calls the service directly. Both paths end in the same error
 * mapping.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.DelegatedAuthorizationScheme;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.DelegatedApplicationRouteDispatcher;
import org.cyrono.rest.service.GeneralAccessAuditSummaryService;

public class GeneralAccessAuditSummaryController {
    /**
     * Builds the summary for both paths; an error is signalled by an "error" key in the returned
     * map, not by an exception.
     */
    private final GeneralAccessAuditSummaryService service;
    /**
     * Is null when the one-argument constructor is used, so every delegated request then gets a
     * 403.
     */
    private final DelegatedApplicationRouteDispatcher delegatedDispatcher;

    public GeneralAccessAuditSummaryController(GeneralAccessAuditSummaryService service) {
        this(service, null);
    }

    public GeneralAccessAuditSummaryController(
            GeneralAccessAuditSummaryService service,
            DelegatedApplicationRouteDispatcher delegatedDispatcher
    ) {
        this.service = service;
        this.delegatedDispatcher = delegatedDispatcher;
    }

    public void register(Router router) {
        // Binds the route to an application id and capability id; the handler runs only for
        // requests the router lets through.
        router.applicationCapabilityRoute(
                "GET",
                "/api/v1/general/access-audit-summary",
                "magicball-business-suite",
                "general.access-audit-summary",
                this::read
        );
    }

    private void read(RequestContext ctx) throws Exception {
        String category = ctx.queryParam("category");
        String searchKeyword = ctx.queryParam("searchKeyword");
        // A missing or non-numeric pageIndex becomes 0, and pageSize likewise becomes 20, so
        // "?pageSize=abc" pages by 20.
        int pageIndex = integer(ctx.queryParam("pageIndex"), 0);
        int pageSize = integer(ctx.queryParam("pageSize"), 20);
        String delegatedHandle = DelegatedAuthorizationScheme.parse(ctx.header("Authorization"));
        Map<String, Object> result;
        // A non-empty handle marks a delegated caller; the lambda ignores the execution context
        // and session and makes the same service call as the direct path.
        if (!delegatedHandle.isEmpty()) {
            DelegatedApplicationRouteDispatcher.Result<Map<String, Object>> dispatched =
                    delegatedDispatcher == null ? null : delegatedDispatcher.dispatch(
                            delegatedHandle, "magicball-business-suite",
                            "GENERAL_ACCESS_AUDIT_READ",
                            (ec, session) -> service.readAccessAuditSummary(category, searchKeyword, pageIndex, pageSize));
            // A missing dispatcher and a dispatch that did not run get the same generic 403, so
            // the caller cannot tell the two apart.
            if (dispatched == null || !dispatched.executed()) {
                ctx.json(403, Map.of("status", "denied", "publicReasonCode", "ACCESS_DENIED"));
                return;
            }
            result = dispatched.value();
        } else {
            result = service.readAccessAuditSummary(category, searchKeyword, pageIndex, pageSize);
        }
        if (result.containsKey("error")) {
            String code = String.valueOf(result.get("errorCode"));
            // Only INVALID_INPUT maps to 400; any other code, including a missing one (which
            // String.valueOf renders as "null"), gives 502.
            ctx.error("INVALID_INPUT".equals(code) ? 400 : 502, code, String.valueOf(result.get("errorMessage")));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Integer.parseInt throws on null as well as on bad text, so catching Exception covers an
     * absent parameter too.
     */
    private static int integer(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
