/*
 * Starts request timing by calling beginRequest on the metrics service and stores the returned
 * start value on the servlet request under "api.metrics.startNs". It always returns true.
 */
package org.cyrono.rest.middleware;

import javax.servlet.http.HttpServletRequest;

import org.cyrono.rest.Middleware;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.RouteMatch;
import org.cyrono.rest.service.ApiMetricsService;

public class MetricsMiddleware implements Middleware {
    private final ApiMetricsService metrics;

    public MetricsMiddleware(ApiMetricsService metrics) {
        this.metrics = metrics;
    }

    @Override
    public boolean handle(RequestContext ctx, RouteMatch route) throws Exception {
        // With no metrics service, the request passes untimed.
        if (metrics == null) return true;
        long startNs = metrics.beginRequest();
        HttpServletRequest request = ctx.rawRequest();
        if (request != null) {
            request.setAttribute("api.metrics.startNs", startNs);
        }
        return true;
    }
}
