/*
 * Builds an embedded Jetty server whose single servlet takes every request, looks its method and
 * path up in the shared Router, runs the middleware pipeline built once in the constructor, and
 * then calls the matched handler or writes a 404, 405 or 500 error. start creates the thread pool,
 * connector and session-enabled context. stop waits for Jetty to finish and clears it, so a later
 * start builds a fresh server. After every request, whatever the outcome, the servlet records
 * metrics, telemetry and an artifact hit, then destroys the active execution context.
 */
package org.cyrono.rest;

import java.sql.Timestamp;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.cyrono.api.RateLimiter;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.context.ArtifactExecutionFacadeImpl;
import org.cyrono.rest.middleware.CorsMiddleware;
import org.cyrono.rest.middleware.CorsPolicy;
import org.cyrono.rest.middleware.JwtAuthMiddleware;
import org.cyrono.rest.middleware.MetricsMiddleware;
import org.cyrono.rest.middleware.RateLimitMiddleware;
import org.cyrono.rest.middleware.RbacMiddleware;
import org.cyrono.rest.middleware.SanitizationMiddleware;
import org.cyrono.rest.middleware.SecurityHeadersMiddleware;
import org.cyrono.rest.service.ApiMetricsService;
import org.cyrono.rest.service.SupportTelemetryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raw Jetty REST server.
 * Start with: {@code new RestServer(config, ecf, permissionRegistry).start()}
 *
 * Per-request middleware pipeline:
 *   CORS → Sanitization → RateLimit → Metrics → SecurityHeaders → JwtAuth → RBAC
 */
public class RestServer {

    private static final Logger logger = LoggerFactory.getLogger(RestServer.class);

    private final RestConfig               config;
    private final ExecutionContextFactory  ecf;
    private final RoutePermissionRegistry permissionRegistry;
    private final Router                   router    = new Router();
    private final ApiMetricsService        metricsService = new ApiMetricsService();
    private final MiddlewarePipeline       pipeline;
    /**
     * Null before start and after stop; isRunning, and through it the early return in start,
     * depend on that.
     */
    private       Server                   jetty;

    public RestServer(RestConfig config, ExecutionContextFactory ecf, RoutePermissionRegistry permissionRegistry) {
        if (config == null) throw new IllegalArgumentException("config is required");
        this.config = config;
        this.ecf    = ecf;
        // A null registry becomes an empty one, so RbacMiddleware always receives a registry, and
        // every permission lookup on it returns null.
        this.permissionRegistry = permissionRegistry == null ? new RoutePermissionRegistry() : permissionRegistry;

        CorsPolicy corsPolicy = new CorsPolicy(config);
        // The rate limit is clamped to at least one per minute, so a configured 0 or -5 still
        // builds a RateLimiter with 1; the RBAC step receives the defaulted registry, not the raw
        // argument.
        this.pipeline = new MiddlewarePipeline()
                .add(new CorsMiddleware(corsPolicy))
                .add(new SanitizationMiddleware(config))
                .add(new RateLimitMiddleware(new RateLimiter(Math.max(1, config.getRateLimitPerMinute()))))
                .add(new MetricsMiddleware(metricsService))
                .add(new SecurityHeadersMiddleware())
                .add(new JwtAuthMiddleware())
                .add(new RbacMiddleware(this.permissionRegistry, ecf));
    }

    public Router getRouter() { return router; }
    public ApiMetricsService getMetricsService() { return metricsService; }
    public boolean isRunning() { return jetty != null && jetty.isStarted(); }

    public void start() throws Exception {
        if (isRunning()) return;

        // The pool maximum is the larger of the two settings so it never falls below the minimum:
        // maxThreads 8 with minThreads 20 gives 20, and the minimum is raised to at least 1.
        QueuedThreadPool pool = new QueuedThreadPool(Math.max(config.getMaxThreads(), config.getMinThreads()));
        pool.setMinThreads(Math.max(1, config.getMinThreads()));
        pool.setName("rest-api");
        jetty = new Server(pool);

        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost(config.getHost());
        connector.setPort(config.getPort());
        jetty.addConnector(connector);

        // Sessions for the web facade of screen renders (the session attributes their actions keep).
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new RestServlet()), "/*");
        jetty.setHandler(context);
        jetty.start();
        logger.info("REST server listening on {}:{}", config.getHost(), config.getPort());
    }

    public void stop() throws Exception {
        if (jetty == null) return;
        jetty.setStopTimeout(Math.max(0, config.getShutdownTimeoutMs()));
        jetty.stop();
        // join blocks until Jetty's threads have finished, and clearing the field afterwards lets
        // a later start build a new server.
        jetty.join();
        jetty = null;
    }

    private final class RestServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) {
            RequestContext ctx = new RequestContext(req, resp, ecf);
            // match returns null when no pattern fits the path, and a result without a RouteMatch
            // when patterns fit but none for this method; path parameters are set only for a real
            // match.
            Router.MatchResult matchResult = router.match(ctx.method(), ctx.path());
            RouteMatch match = matchResult == null ? null : matchResult.getRouteMatch();
            if (match != null) ctx.setPathParams(match.getPathParams());

            long startNs = System.nanoTime();
            // These are captured before the try so the finally block can record metrics even when
            // a handler throws. Unmatched requests pass the raw path as their pattern.
            boolean matched = match != null;
            boolean isPublic = match != null && match.isPublic();
            String routePattern = match == null ? ctx.path() : match.getRoutePattern();

            try {
                // The pipeline also runs for unmatched requests, with a null match; if it stops
                // the chain or writes a response the handler is skipped, and the return still
                // passes through finally so metrics and cleanup run.
                boolean continuePipeline = pipeline.execute(ctx, match);
                if (!continuePipeline || ctx.isWritten()) return;
                if (matchResult == null) {
                    ctx.error(HttpServletResponse.SC_NOT_FOUND, "RESOURCE_NOT_FOUND", "Resource not found");
                } else if (matchResult.isMethodNotAllowed()) {
                    String allow = matchResult.getAllowHeader();
                    if (allow != null && !allow.isBlank()) resp.setHeader("Allow", allow);
                    ctx.error(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "METHOD_NOT_ALLOWED", "Method not allowed");
                } else {
                    match.getHandler().handle(ctx);
                }
            } catch (Exception e) {
                logger.error("REST handler failed for {} {}", ctx.method(), ctx.path(), e);
                // A 500 is written only if nothing has been written yet, so a response the handler
                // already started is left as it is.
                if (!ctx.isWritten()) {
                    ctx.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "INTERNAL_ERROR",
                            "Internal server error");
                }
            } finally {
                long durationMs = Math.max(0L, (System.nanoTime() - startNs) / 1_000_000L);
                // If the request carries a Long attribute api.metrics.startNs, the duration is
                // measured from it instead; nanoseconds are truncated to milliseconds, so
                // 2,700,000 ns gives 2 ms, and negative results become 0.
                Object startAttr = req.getAttribute("api.metrics.startNs");
                if (startAttr instanceof Long startValue) {
                    durationMs = Math.max(0L, (System.nanoTime() - startValue) / 1_000_000L);
                }
                metricsService.finishRequest(ctx.method(), ctx.path(), routePattern, resp.getStatus(), durationMs, matched, isPublic);
                SupportTelemetryService.recordFeatureAccess(ctx.method(), ctx.path(), routePattern, resp.getStatus(),
                        ctx.userId(), ctx.clientIp(), req.getQueryString(), matched, isPublic);
                recordArtifactHit(ctx, req, routePattern, resp.getStatus(), durationMs);
                // Destroying the execution context comes last because recordArtifactHit still
                // reads it; a failure here is ignored so it cannot replace the response.
                if (ecf != null) {
                    try {
                        ecf.destroyActiveExecutionContext();
                    } catch (Exception ignored) {
                        // swallow cleanup failures
                    }
                }
            }
        }

        /** One artifact hit a request, of type AT_REST_PATH; an answer of 400 or more is an error hit. */
        private void recordArtifactHit(RequestContext ctx, HttpServletRequest req, String routePattern, int status, long durationMs) {
            if (ecf == null) return;
            // The start time passed is now minus the duration, and a 503 status becomes the text
            // "HTTP 503"; any failure, including a facade that is not an
            // ArtifactExecutionFacadeImpl, is only logged as a warning and never changes the
            // response.
            try {
                ((ArtifactExecutionFacadeImpl) ecf.getExecutionContext().getArtifactExecution()).recordHit("AT_REST_PATH",
                        ctx.method(), routePattern, req.getRequestURL().toString(), ctx.userId(),
                        new Timestamp(System.currentTimeMillis() - durationMs), durationMs, status >= 400 ? "HTTP " + status : null);
            } catch (Exception e) {
                logger.warn("Artifact hit of {} {} not recorded", ctx.method(), ctx.path(), e);
            }
        }
    }
}
