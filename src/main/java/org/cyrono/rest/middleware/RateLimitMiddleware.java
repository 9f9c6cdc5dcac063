/*
 * Counts each request against a RateLimiter and answers 429 when the limiter refuses it.
 */
package org.cyrono.rest.middleware;

import javax.servlet.http.HttpServletResponse;

import org.cyrono.api.RateLimiter;
import org.cyrono.rest.Middleware;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.RouteMatch;

/** Enforces the configured API rate limit per user, or per client IP when no user is known. */
public class RateLimitMiddleware implements Middleware {
    private final RateLimiter limiter;

    public RateLimitMiddleware(RateLimiter limiter) {
        this.limiter = limiter;
    }

    @Override
    public boolean handle(RequestContext ctx, RouteMatch route) throws Exception {
        // Without a limiter, every request passes.
        if (limiter == null) return true;
        String identity = ctx.userId();
        // Requests without a user id fall back to the client IP, so they share one budget per
        // address; a per-user limit needs the user id set before this runs.
        if (identity == null || identity.isBlank()) identity = ctx.clientIp();
        if (limiter.checkAndRecord(identity)) return true;
        HttpServletResponse response = ctx.rawResponse();
        // Retry-After is a fixed 60 seconds and is not taken from the limiter.
        if (response != null) response.setHeader("Retry-After", "60");
        ctx.error(429, "RATE_LIMIT_EXCEEDED", "Too many requests");
        return false;
    }
}
