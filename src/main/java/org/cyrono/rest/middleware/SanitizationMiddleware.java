/*
 * Compares the request's declared content length with the configured maximum and refuses larger
 * requests with 413.
 */
package org.cyrono.rest.middleware;

import javax.servlet.http.HttpServletRequest;

import org.cyrono.rest.Middleware;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.RestConfig;
import org.cyrono.rest.RouteMatch;

/** Rejects requests whose declared content length exceeds the configured payload limit. */
public class SanitizationMiddleware implements Middleware {
    private final RestConfig config;

    public SanitizationMiddleware(RestConfig config) {
        this.config = config;
    }

    @Override
    public boolean handle(RequestContext ctx, RouteMatch route) throws Exception {
        // A null config, or a limit of zero or less, disables the check.
        long max = config == null ? 0 : config.getMaxPayloadBytes();
        if (max <= 0) return true;
        HttpServletRequest request = ctx.rawRequest();
        if (request == null) return true;
        // getContentLengthLong returns -1 when the length is unknown, for example for chunked
        // bodies, so such requests always pass a positive limit.
        long length = request.getContentLengthLong();
        if (length > max) {
            ctx.error(413, "PAYLOAD_TOO_LARGE", "Request payload exceeds the configured limit");
            return false;
        }
        return true;
    }
}
