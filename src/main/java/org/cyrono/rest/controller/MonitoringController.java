/*
 * Exposes metrics in Prometheus text and JSON form, a readiness probe on two paths, and a batch
 * benchmark run. The readiness handler always reports true without consulting any service.
 */
package org.cyrono.rest.controller;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ApiMetricsService;
import org.cyrono.rest.service.BatchBenchmarkService;

public class MonitoringController {
    private final ApiMetricsService metricsService;
    private final BatchBenchmarkService benchmarkService;

    public MonitoringController(ApiMetricsService metricsService, BatchBenchmarkService benchmarkService) {
        this.metricsService = metricsService;
        this.benchmarkService = benchmarkService;
    }

    public void register(Router router) {
        router.publicRoute("GET", "/metrics", this::prometheusMetrics);
        router.publicRoute("GET", "/api/v1/metrics", this::jsonMetrics);

        router.publicRoute("GET", "/ready", this::ready);
        router.publicRoute("GET", "/api/v1/ready", this::ready);

        // Registered with router.post instead of publicRoute, unlike every other route here.
        router.post("/api/v1/performance/batch-benchmark", this::batchBenchmark);
    }

    private void prometheusMetrics(RequestContext ctx) throws Exception {
        String text = metricsService.prometheusText();
        HttpServletResponse response = ctx.rawResponse();
        // Without a raw servlet response, the text is wrapped in a JSON object under "metrics" so
        // the call still succeeds.
        if (response == null) {
            ctx.json(200, Map.of("metrics", text));
            return;
        }
        // Otherwise the bytes are written straight to the servlet stream with the Prometheus text
        // exposition content type, bypassing ctx's JSON handling.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        response.setStatus(200);
        response.setContentType("text/plain; version=0.0.4; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.getOutputStream().write(bytes);
    }

    private void jsonMetrics(RequestContext ctx) {
        ctx.success(metricsService.snapshot());
    }

    private void ready(RequestContext ctx) {
        ctx.success(Map.of("ready", true));
    }

    private void batchBenchmark(RequestContext ctx) {
        // The body map goes to the service unchanged and its result is returned as success data.
        ctx.success(benchmarkService.runBatchBenchmark(ctx.bodyAsMap()));
    }
}
