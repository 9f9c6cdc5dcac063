/*
 * Checks each request's Origin against a CorsPolicy, writes the CORS response headers, and answers
 * preflight OPTIONS requests itself. A disallowed origin gets a 403 before any CORS header is set.
 * For OPTIONS, a requested method outside the policy gets a 405; otherwise the status is set to
 * 204 and handle returns false. Every other request passes with true.
 */
package org.cyrono.rest.middleware;

import javax.servlet.http.HttpServletResponse;

import org.cyrono.rest.Middleware;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.RouteMatch;

public class CorsMiddleware implements Middleware {
    private final CorsPolicy policy;

    public CorsMiddleware(CorsPolicy policy) {
        this.policy = policy;
    }

    @Override
    public boolean handle(RequestContext ctx, RouteMatch route) throws Exception {
        String origin = ctx.header("Origin");
        // A missing or blank Origin skips this check, so requests without an Origin header pass
        // even when the policy lists specific origins.
        if (origin != null && !origin.isBlank() && !policy.isOriginAllowed(origin)) {
            ctx.error(403, "CORS_ORIGIN_DENIED", "Origin is not allowed by CORS policy");
            return false;
        }

        HttpServletResponse response = ctx.rawResponse();
        if (response != null) {
            policy.applyHeaders(response, origin);
        }

        if ("OPTIONS".equalsIgnoreCase(ctx.method())) {
            String requestedMethod = ctx.header("Access-Control-Request-Method");
            if (requestedMethod != null && !requestedMethod.isBlank() && !policy.isMethodAllowed(requestedMethod)) {
                ctx.error(405, "CORS_METHOD_DENIED", "CORS method is not allowed");
                return false;
            }
            // Sets 204 only if nothing has been written yet, so an existing response is left
            // alone.
            if (response != null && !ctx.isWritten()) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
            // A preflight returns false even when it succeeds.
            return false;
        }
        return true;
    }
}
