/*
 * Adds the context's security headers to every request and always returns true.
 */
package org.cyrono.rest.middleware;

import org.cyrono.rest.Middleware;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.RouteMatch;

public class SecurityHeadersMiddleware implements Middleware {
    @Override
    public boolean handle(RequestContext ctx, RouteMatch route) throws Exception {
        ctx.addSecurityHeaders();
        return true;
    }
}
