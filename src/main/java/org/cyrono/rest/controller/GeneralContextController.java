/*
 * Returns organization context, filtered by an optional keyword and an "active" flag, over GET. A
 * non-empty delegated handle from the Authorization header sends the request through the
 * dispatcher, which runs the context-aware service method with its execution context. Other
 * requests use the plain service method. Errors in the result map become 403 or 500.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.DelegatedAuthorizationScheme;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.DelegatedApplicationRouteDispatcher;
import org.cyrono.rest.service.GeneralContextService;

public class GeneralContextController {
    private final GeneralContextService service;
    /**
     * Null when built with the one-argument constructor; delegated requests are then always
     * denied.
     */
    private final DelegatedApplicationRouteDispatcher delegatedDispatcher;

    public GeneralContextController(GeneralContextService service) {
        this(service, null);
    }

    public GeneralContextController(
            GeneralContextService service,
            DelegatedApplicationRouteDispatcher delegatedDispatcher
    ) {
        this.service = service;
        this.delegatedDispatcher = delegatedDispatcher;
    }

    public void register(Router router) {
        router.applicationCapabilityRoute(
                "GET",
                "/api/v1/general/organization-context",
                "magicball-business-suite",
                "general.organization-context",
                this::readOrganizationContext
        );
    }

    private void readOrganizationContext(RequestContext ctx) throws Exception {
        String searchKeyword = ctx.queryParam("searchKeyword");
        // Passed through as raw text, or null when absent; no parsing happens here.
        String active = ctx.queryParam("active");
        String delegatedHandle = DelegatedAuthorizationScheme.parse(ctx.header("Authorization"));
        Map<String, Object> result;
        // Only the delegated branch hands the dispatcher's execution context to the service; the
        // session argument is not used.
        if (!delegatedHandle.isEmpty()) {
            DelegatedApplicationRouteDispatcher.Result<Map<String, Object>> dispatched =
                    delegatedDispatcher == null ? null : delegatedDispatcher.dispatch(
                            delegatedHandle, "magicball-business-suite",
                            "GENERAL_ORGANIZATION_CONTEXT_READ",
                            (ec, session) -> service.readOrganizationContextInContext(
                                    ec, searchKeyword, active));
            // A null dispatcher and a dispatch that did not execute both produce the same 403
            // body.
            if (dispatched == null || !dispatched.executed()) {
                ctx.json(403, Map.of("status", "denied", "publicReasonCode", "ACCESS_DENIED"));
                return;
            }
            result = dispatched.value();
        } else {
            result = service.readOrganizationContext(searchKeyword, active);
        }
        if (result.containsKey("error")) {
            String code = String.valueOf(result.get("errorCode"));
            // Only FORBIDDEN maps to 403; any other code, or a missing one, is reported as 500.
            ctx.error("FORBIDDEN".equals(code) ? 403 : 500, code, String.valueOf(result.get("errorMessage")));
        } else {
            ctx.success(result);
        }
    }
}
