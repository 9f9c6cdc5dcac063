/*
 * Collects in-memory request metrics for an API and reports them either as a nested map or as
 * Prometheus text. A caller calls beginRequest when a request starts, which raises the in-flight
 * gauge and returns a nanoTime mark. It then calls finishRequest once with a duration already
 * converted to milliseconds, because the service never reads that mark back. finishRequest updates
 * the global totals, counters per method and per status class, and one EndpointMetric per "METHOD
 * endpoint" key. snapshot and prometheusText read these counters while other threads may still be
 * updating them, without locking, so one report can mix values taken at slightly different
 * moments.
 */
package org.cyrono.rest.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public class ApiMetricsService {

    /**
     * Captured once at construction; snapshot derives both startedAt and uptimeSeconds from it.
     */
    private final long startedAtEpochMs = System.currentTimeMillis();
    /**
     * An AtomicLong rather than a LongAdder, because this gauge is incremented, decremented with a
     * clamp and read as a current value.
     */
    private final AtomicLong inFlightRequests = new AtomicLong(0L);
    private final LongAdder totalRequests = new LongAdder();
    private final LongAdder totalErrorRequests = new LongAdder();
    private final LongAdder totalDurationMs = new LongAdder();
    /**
     * Largest single duration seen; accumulateAndGet with Math::max means a slower concurrent
     * finisher can never be overwritten by a faster one.
     */
    private final AtomicLong maxDurationMs = new AtomicLong(0L);

    private final ConcurrentHashMap<String, LongAdder> requestsByMethod = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> requestsByStatusClass = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, EndpointMetric> endpointMetrics = new ConcurrentHashMap<>();

    public long beginRequest() {
        inFlightRequests.incrementAndGet();
        return System.nanoTime();
    }

    /**
     * Durations below zero are clamped to 0 before they reach the totals, the max and the endpoint
     * entry. Any status of 400 or above counts as an error, so both 404 and 503 raise the error
     * totals.
     */
    public void finishRequest(String method, String path, String routePattern, int status, long durationMs, boolean matched, boolean isPublic) {
        // Clamped at zero, so a finishRequest without a matching beginRequest cannot push the
        // gauge negative.
        inFlightRequests.updateAndGet(value -> Math.max(0L, value - 1L));

        totalRequests.increment();
        if (status >= 400) totalErrorRequests.increment();
        totalDurationMs.add(Math.max(0L, durationMs));
        maxDurationMs.accumulateAndGet(Math.max(0L, durationMs), Math::max);

        String normalizedMethod = normalizeMethod(method);
        requestsByMethod.computeIfAbsent(normalizedMethod, ignored -> new LongAdder()).increment();

        String statusClass = toStatusClass(status);
        requestsByStatusClass.computeIfAbsent(statusClass, ignored -> new LongAdder()).increment();

        // All unmatched requests share one entry, whatever pattern the caller passes for them. A
        // blank route pattern falls back to the raw path. Entries are never removed.
        String endpoint = !matched ? "(unmatched)" : routePattern == null || routePattern.isBlank() ? path : routePattern;
        String endpointKey = normalizedMethod + " " + endpoint;
        // computeIfAbsent makes concurrent first requests to the same key share a single
        // EndpointMetric instead of losing counts to a replaced entry.
        EndpointMetric endpointMetric = endpointMetrics.computeIfAbsent(endpointKey, ignored -> new EndpointMetric(normalizedMethod, endpoint));
        endpointMetric.record(statusClass, status, Math.max(0L, durationMs), matched, isPublic);
    }

    public Map<String, Object> snapshot() {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("startedAt", Instant.ofEpochMilli(startedAtEpochMs).toString());
        // Integer division truncates, so 2999 ms of uptime reports as 2 seconds.
        data.put("uptimeSeconds", Math.max(0L, (System.currentTimeMillis() - startedAtEpochMs) / 1000L));
        data.put("inFlightRequests", inFlightRequests.get());

        long requestCount = totalRequests.sum();
        long errorCount = totalErrorRequests.sum();
        long durationSum = totalDurationMs.sum();

        LinkedHashMap<String, Number> totals = new LinkedHashMap<>();
        totals.put("requests", requestCount);
        totals.put("errors", errorCount);
        // Both averages guard against zero requests; for example, 3 errors over 12 requests gives
        // an errorRate of 0.25.
        totals.put("errorRate", requestCount > 0 ? (double) errorCount / (double) requestCount : 0d);
        totals.put("avgDurationMs", requestCount > 0 ? (double) durationSum / (double) requestCount : 0d);
        totals.put("maxDurationMs", maxDurationMs.get());
        data.put("totals", totals);

        data.put("byMethod", copyCounterMap(requestsByMethod));
        data.put("byStatusClass", copyCounterMap(requestsByStatusClass));

        // Raw Map elements let the comparator read values by key; the cast to long works because
        // toMap stores "requests" as a Long.
        ArrayList<Map> endpoints = new ArrayList<>();
        for (EndpointMetric metric : endpointMetrics.values()) endpoints.add(metric.toMap());
        // Busiest endpoints come first; ties are ordered by method text, then by endpoint text.
        endpoints.sort(Comparator
                .comparing((Map item) -> (long) item.get("requests"))
                .reversed()
                .thenComparing(item -> String.valueOf(item.get("method")))
                .thenComparing(item -> String.valueOf(item.get("endpoint"))));
        data.put("endpoints", endpoints);

        return data;
    }

    public String prometheusText() {
        StringBuilder out = new StringBuilder(2048);
        out.append("# HELP api_requests_total Total number of API requests\n");
        out.append("# TYPE api_requests_total counter\n");
        out.append("api_requests_total ").append(totalRequests.sum()).append('\n');

        out.append("# HELP api_requests_errors_total Total number of API error requests\n");
        out.append("# TYPE api_requests_errors_total counter\n");
        out.append("api_requests_errors_total ").append(totalErrorRequests.sum()).append('\n');

        out.append("# HELP api_requests_in_flight Current in-flight requests\n");
        out.append("# TYPE api_requests_in_flight gauge\n");
        out.append("api_requests_in_flight ").append(inFlightRequests.get()).append('\n');

        out.append("# HELP api_request_duration_ms_sum Sum of request duration in ms\n");
        out.append("# TYPE api_request_duration_ms_sum counter\n");
        out.append("api_request_duration_ms_sum ").append(totalDurationMs.sum()).append('\n');

        out.append("# HELP api_request_duration_ms_max Max request duration in ms\n");
        out.append("# TYPE api_request_duration_ms_max gauge\n");
        out.append("api_request_duration_ms_max ").append(maxDurationMs.get()).append('\n');

        // ConcurrentHashMap iteration order is unspecified, so these labelled series can appear in
        // a different order on each call, and they carry no HELP or TYPE lines.
        for (Map.Entry<String, LongAdder> entry : requestsByMethod.entrySet()) {
            out.append("api_requests_by_method_total{method=\"").append(escapeLabel(entry.getKey())).append("\"} ")
                    .append(entry.getValue().sum()).append('\n');
        }
        for (Map.Entry<String, LongAdder> entry : requestsByStatusClass.entrySet()) {
            out.append("api_requests_by_status_class_total{status_class=\"").append(escapeLabel(entry.getKey())).append("\"} ")
                    .append(entry.getValue().sum()).append('\n');
        }
        for (EndpointMetric metric : endpointMetrics.values()) {
            out.append("api_requests_by_endpoint_total{method=\"").append(escapeLabel(metric.method))
                    .append("\",endpoint=\"").append(escapeLabel(metric.endpoint)).append("\"} ")
                    .append(metric.requests.sum()).append('\n');
        }
        return out.toString();
    }

    /**
     * Sorting by key gives stable output order; each LongAdder is summed at the moment it is
     * copied.
     */
    private static Map<String, Long> copyCounterMap(Map<String, LongAdder> source) {
        LinkedHashMap<String, Long> copy = new LinkedHashMap<>();
        source.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> copy.put(entry.getKey(), entry.getValue().sum()));
        return copy;
    }

    /**
     * For example, " get " becomes "GET", while null or blank input becomes "UNKNOWN" so every
     * request lands in some method bucket.
     */
    private static String normalizeMethod(String method) {
        if (method == null || method.isBlank()) return "UNKNOWN";
        return method.trim().toUpperCase();
    }

    /**
     * Traced: 404 / 100 = 4, giving "4xx"; 99 gives "unknown"; 600 gives "other".
     */
    private static String toStatusClass(int status) {
        if (status < 100) return "unknown";
        int hundreds = status / 100;
        if (hundreds < 1 || hundreds > 5) return "other";
        return hundreds + "xx";
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
     * a"b becomes a\"b.
     */
    private static String escapeLabel(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Per-endpoint counterpart of the global counters. matched and isPublic are not aggregated:
     * they hold whatever the most recent record call passed.
     */
    private static final class EndpointMetric {
        final String method;
        final String endpoint;
        final LongAdder requests = new LongAdder();
        final LongAdder errors = new LongAdder();
        final LongAdder durationMs = new LongAdder();
        final AtomicLong maxDurationMs = new AtomicLong(0L);
        final ConcurrentHashMap<String, LongAdder> byStatusClass = new ConcurrentHashMap<>();
        volatile boolean matched;
        volatile boolean isPublic;

        EndpointMetric(String method, String endpoint) {
            this.method = method;
            this.endpoint = endpoint;
        }

        /**
         * The caller passes a status class it has already computed and a duration it has already
         * clamped, so neither is recomputed here.
         */
        void record(String statusClass, int status, long requestDurationMs, boolean matched, boolean isPublic) {
            requests.increment();
            if (status >= 400) errors.increment();
            durationMs.add(requestDurationMs);
            maxDurationMs.accumulateAndGet(requestDurationMs, Math::max);
            byStatusClass.computeIfAbsent(statusClass, ignored -> new LongAdder()).increment();
            this.matched = matched;
            this.isPublic = isPublic;
        }

        Map<String, Object> toMap() {
            LinkedHashMap<String, Object> item = new LinkedHashMap<>();
            long requestCount = requests.sum();
            item.put("method", method);
            item.put("endpoint", endpoint);
            item.put("matched", matched);
            item.put("isPublic", isPublic);
            item.put("requests", requestCount);
            item.put("errors", errors.sum());
            item.put("avgDurationMs", requestCount > 0 ? (double) durationMs.sum() / (double) requestCount : 0d);
            item.put("maxDurationMs", maxDurationMs.get());
            item.put("byStatusClass", copyCounterMap(byStatusClass));
            return item;
        }
    }
}
