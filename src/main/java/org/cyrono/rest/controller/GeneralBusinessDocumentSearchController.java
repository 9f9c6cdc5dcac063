/*
 * Exposes a paged search of registered business documents over GET, with filters taken from query
 * parameters. Delegated callers, picked out by a non-empty handle parsed from the Authorization
 * header, go through the dispatcher. There the search runs with the dispatcher's execution context
 * and a scope key built from the session. Other callers use the plain search. Error maps from
 * either path become 400, 503 or 502 responses.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.DelegatedAuthorizationScheme;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.DelegatedApplicationRouteDispatcher;
import org.cyrono.rest.service.GeneralBusinessDocumentSearchService;

public class GeneralBusinessDocumentSearchController {
    private final GeneralBusinessDocumentSearchService service;
    /**
     * Left null by the one-argument constructor, which makes every delegated request fail with
     * 403.
     */
    private final DelegatedApplicationRouteDispatcher delegatedDispatcher;

    public GeneralBusinessDocumentSearchController(GeneralBusinessDocumentSearchService service) {
        this(service, null);
    }

    public GeneralBusinessDocumentSearchController(
            GeneralBusinessDocumentSearchService service,
            DelegatedApplicationRouteDispatcher delegatedDispatcher
    ) {
        this.service = service;
        this.delegatedDispatcher = delegatedDispatcher;
    }

    public void register(Router router) {
        router.applicationCapabilityRoute(
                "GET",
                "/api/v1/general/business-documents",
                "magicball-business-suite",
                "general.registered-business-document-search",
                this::search
        );
    }

    private void search(RequestContext ctx) throws Exception {
        String profileId = ctx.queryParam("profileId");
        String searchKeyword = ctx.queryParam("searchKeyword");
        String partyTypeEnumId = ctx.queryParam("partyTypeEnumId");
        String disabled = ctx.queryParam("disabled");
        String roleTypeId = ctx.queryParam("roleTypeId");
        // Unparseable or absent values fall back to page 0 and size 20; "pageIndex=2" gives 2,
        // "pageIndex=two" gives 0.
        int pageIndex = integer(ctx.queryParam("pageIndex"), 0);
        int pageSize = integer(ctx.queryParam("pageSize"), 20);
        String delegatedHandle = DelegatedAuthorizationScheme.parse(ctx.header("Authorization"));
        Map<String, Object> result;
        if (!delegatedHandle.isEmpty()) {
            DelegatedApplicationRouteDispatcher.Result<Map<String, Object>> dispatched =
                    delegatedDispatcher == null ? null : delegatedDispatcher.dispatch(
                            delegatedHandle, "magicball-business-suite",
                            "GENERAL_BUSINESS_DOCUMENT_SEARCH",
                            (ec, session) -> service.searchInContext(ec, profileId, searchKeyword, partyTypeEnumId,
                                    disabled, roleTypeId, pageIndex, pageSize,
                                    "tenant:" + session.tenantId()
                                            + "|principal:" + session.applicationPrincipalId()));
            // Covers both an absent dispatcher and a refused dispatch with one generic denial
            // body.
            if (dispatched == null || !dispatched.executed()) {
                ctx.json(403, Map.of("status", "denied", "publicReasonCode", "ACCESS_DENIED"));
                return;
            }
            result = dispatched.value();
        } else {
            result = service.search(profileId, searchKeyword, partyTypeEnumId, disabled, roleTypeId, pageIndex, pageSize);
        }
        if (result.containsKey("error")) {
            String code = String.valueOf(result.get("errorCode"));
            // PROFILE_NOT_REGISTERED gives 400 and SEARCH_RUNTIME_REQUIRED gives 503; every other
            // code, or none, gives 502.
            int status = "PROFILE_NOT_REGISTERED".equals(code) ? 400
                    : "SEARCH_RUNTIME_REQUIRED".equals(code) ? 503 : 502;
            ctx.error(status, code, String.valueOf(result.get("errorMessage")));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Catches every exception, so a null parameter as well as a malformed number yields the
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
