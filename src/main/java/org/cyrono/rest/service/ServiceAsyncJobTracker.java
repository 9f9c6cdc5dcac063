/*
 * Keeps a bounded in-memory table of asynchronous job records keyed by random UUID strings. A job
 * starts PENDING, and the mark methods move it to RUNNING, SUCCEEDED or FAILED through update,
 * which swaps in a modified copy. Readers get their own copy of a record. Once the table outgrows
 * its limit, the oldest ids are evicted first.
 */
package org.cyrono.rest.service;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public final class ServiceAsyncJobTracker {
    private final ConcurrentHashMap<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<String> order = new ConcurrentLinkedQueue<>();
    private final int maxJobs;

    public ServiceAsyncJobTracker() { this(2000); }
    /**
     * The limit is floored at 100, so new ServiceAsyncJobTracker(10) keeps up to 100 jobs.
     */
    public ServiceAsyncJobTracker(int maxJobs) { this.maxJobs = Math.max(100, maxJobs); }

    public String createPendingJob(String serviceName, String userId) {
        String id = UUID.randomUUID().toString();
        String now = Instant.now().toString();
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("jobId", id); record.put("serviceName", serviceName);
        record.put("statusId", "PENDING"); record.put("status", "PENDING");
        record.put("submitUserId", userId); record.put("submittedAt", now); record.put("updatedAt", now);
        jobs.put(id, record);
        order.add(id);
        compact();
        return id;
    }

    /**
     * Marking an unknown or evicted id does nothing, because update uses computeIfPresent. A
     * second markRunning keeps the first startedAt.
     */
    public void markRunning(String id) {
        update(id, r -> { r.put("statusId", "RUNNING"); r.put("status", "RUNNING"); r.putIfAbsent("startedAt", Instant.now().toString()); });
    }
    public void markSucceeded(String id, Map<String, Object> result) {
        update(id, r -> { r.put("statusId", "SUCCEEDED"); r.put("status", "SUCCEEDED"); r.put("completedAt", Instant.now().toString()); r.put("result", result); });
    }
    public void markFailed(String id, Map<String, Object> error) {
        update(id, r -> { r.put("statusId", "FAILED"); r.put("status", "FAILED"); r.put("completedAt", Instant.now().toString()); r.put("error", error); });
    }
    public Map<String, Object> getJob(String id) { Map<String, Object> r = jobs.get(id); return r == null ? null : new LinkedHashMap<>(r); }

    private void update(String id, Consumer<Map<String, Object>> updater) {
        // The copy-change-stamp runs inside computeIfPresent, so each id is replaced atomically
        // and a stored map is never mutated in place.
        jobs.computeIfPresent(id, (k, v) -> { Map<String, Object> n = new LinkedHashMap<>(v); updater.accept(n); n.put("updatedAt", Instant.now().toString()); return n; });
    }
    /**
     * Evicts in creation order until size is back at maxJobs, whatever each job's status. With
     * limit 100, creating the 101st job drops the first one.
     */
    private void compact() {
        String id;
        while (jobs.size() > maxJobs && (id = order.poll()) != null) jobs.remove(id);
    }
}
