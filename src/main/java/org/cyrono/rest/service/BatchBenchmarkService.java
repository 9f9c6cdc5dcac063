/*
 * Measures how fast a fixed thread pool runs a batch of small synthetic tasks and reports the
 * outcome as an ordered map. runBatchBenchmark clamps its settings from the payload, builds one
 * callable per task and runs them all under a single overall timeout. Each future is then classed
 * as completed, failed or timed out. Those counts, with elapsed time, give throughput and a pass
 * or fail against the SLA settings. Every call creates and shuts down its own pool, so calls share
 * no state.
 */
package org.cyrono.rest.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class BatchBenchmarkService {

    public Map<String, Object> runBatchBenchmark(Map<String, Object> payloadRaw) {
        var payload = payloadRaw == null ? Map.<String, Object>of() : payloadRaw;
        var taskCount = clampInt(payload.get("taskCount"), 500, 1, 5000);
        // At least 2 even on one core; the default maxParallel is twice this capped at 64, so 8
        // cores give 16 and 40 cores give 64.
        var defaultParallel = Math.max(Runtime.getRuntime().availableProcessors(), 2);
        var maxParallel = clampInt(payload.get("maxParallel"), Math.min(defaultParallel * 2, 64), 1, 256);
        var simulatedWorkMs = clampInt(payload.get("simulatedWorkMs"), 2, 0, 2000);
        var timeoutSeconds = clampInt(payload.get("timeoutSeconds"), 60, 1, 600);
        var slaTaskCount = clampInt(payload.get("slaTaskCount"), 500, 1, 5000);
        var slaDurationSeconds = clampInt(payload.get("slaDurationSeconds"), 60, 1, 600);

        var executor = Executors.newFixedThreadPool(maxParallel, new ThreadFactory() {
            private final ThreadFactory delegate = Executors.defaultThreadFactory();
            @Override
            public Thread newThread(Runnable runnable) {
                var thread = delegate.newThread(runnable);
                thread.setName("batch-benchmark-" + thread.getId());
                // Daemon workers do not keep the JVM alive if a task is still running after
                // shutdownNow.
                thread.setDaemon(true);
                return thread;
            }
        });

        var completed = 0;
        var failed = 0;
        var timedOutCount = 0;
        var errors = new ArrayList<String>();
        var startNs = System.nanoTime();
        try {
            var callables = new ArrayList<Callable<Void>>(taskCount);
            for (var taskId = 0; taskId < taskCount; taskId++) {
                final var seedValue = taskId;
                callables.add(() -> {
                    runSingleTask(seedValue, simulatedWorkMs);
                    return null;
                });
            }
            // Tasks not finished when the timeout expires are cancelled, and the futures come back
            // in submission order.
            var futures = executor.invokeAll(callables, timeoutSeconds, TimeUnit.SECONDS);
            for (var future : futures) {
                if (future.isCancelled()) {
                    timedOutCount++;
                    continue;
                }
                try {
                    future.get();
                    completed++;
                } catch (ExecutionException ex) {
                    failed++;
                    // Only the first five root-cause messages are kept; later failures still
                    // count.
                    if (errors.size() < 5) errors.add(rootMessage(ex));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    failed++;
                    if (errors.size() < 5) errors.add("benchmark interrupted while collecting future");
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // invokeAll threw before any future was counted, so both counters are still zero and
            // every task is reported failed, e.g. 500 of 500.
            failed = taskCount - completed - timedOutCount;
            if (errors.size() < 5) errors.add("benchmark interrupted before completion");
        } finally {
            // Interrupts any workers still sleeping so they end.
            executor.shutdownNow();
        }

        var elapsedNs = System.nanoTime() - startNs;
        var elapsedMs = TimeUnit.NANOSECONDS.toMillis(elapsedNs);
        var timedOut = timedOutCount > 0;
        // Meets the SLA only with no failures or timeouts and enough completions within the limit,
        // e.g. 60 seconds allows up to 60000 ms.
        var slaMeets = completed >= slaTaskCount && failed == 0 && !timedOut
                && elapsedMs <= slaDurationSeconds * 1000L;
        // Guards a zero elapsed time; otherwise 500 completed in 1250 ms gives 400.0 tasks per
        // second.
        double tps = elapsedMs <= 0 ? completed : round2((completed * 1000.0) / elapsedMs);

        var result = new LinkedHashMap<String, Object>();
        result.put("taskCount", taskCount);
        result.put("completedCount", completed);
        result.put("failedCount", failed);
        result.put("timeoutCount", timedOutCount);
        result.put("timedOut", timedOut);
        result.put("elapsedMs", elapsedMs);
        result.put("elapsedSeconds", round2(elapsedMs / 1000.0));
        result.put("throughputTasksPerSecond", tps);
        result.put("meetsSla", slaMeets);
        result.put("sla", Map.of("taskCount", slaTaskCount, "durationSeconds", slaDurationSeconds));
        result.put("profile", Map.of(
                "maxParallel", maxParallel,
                "simulatedWorkMs", simulatedWorkMs,
                "timeoutSeconds", timeoutSeconds
        ));
        result.put("generatedAt", Instant.now().toString());
        result.put("errors", errors);
        return result;
    }

    private static void runSingleTask(int taskId, int simulatedWorkMs) throws InterruptedException {
        // The sleep is interruptible, so cancellation or shutdownNow ends a task with
        // InterruptedException.
        if (simulatedWorkMs > 0) Thread.sleep(simulatedWorkMs);
        var value = Math.sqrt(taskId + 1.0) * Math.log(taskId + 2.0);
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalStateException("invalid benchmark value");
        }
    }

    /**
     * Numbers are truncated by intValue (3.9 becomes 3), text is trimmed and parsed, unparsable
     * text uses the fallback, then the result is clamped, so taskCount "9000" gives 5000 and "-3"
     * gives 1.
     */
    private static int clampInt(Object value, int fallback, int min, int max) {
        var parsed = fallback;
        if (value instanceof Number) parsed = ((Number) value).intValue();
        else if (value != null) {
            try { parsed = Integer.parseInt(String.valueOf(value).trim()); }
            catch (NumberFormatException ignored) { parsed = fallback; }
        }
        if (parsed < min) return min;
        return Math.min(parsed, max);
    }

    private static String rootMessage(Throwable ex) {
        // An ExecutionException wrapping IllegalStateException("invalid benchmark value") yields
        // that message; a cause with a blank message yields its class name instead.
        Throwable root = ex;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        var message = root.getMessage();
        if (message == null || message.isBlank()) return root.getClass().getSimpleName();
        return message;
    }

    private static double round2(double value) {
        // Rounds half up to two decimals, e.g. 333.3333 becomes 333.33.
        return Math.round(value * 100.0) / 100.0;
    }
}
