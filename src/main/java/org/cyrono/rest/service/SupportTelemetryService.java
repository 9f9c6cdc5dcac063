/*
 * Keeps a process-wide, in-memory log of error incidents and matched feature accesses in static
 * fields, and keeps per-key counters beside it. Each record call builds an ordered map and pushes
 * it onto the head of a concurrent deque, so iteration runs newest first. It then trims the oldest
 * entries beyond the cap and bumps a counter. Counters are never trimmed, so they count every
 * event since startup or the last clearForTests, while the deques keep only the latest 2000 errors
 * and 5000 accesses. Readers filter, page or sample the deques and get shallow copies of each
 * event map.
 */
package org.cyrono.rest.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public final class SupportTelemetryService {

    /**
     * Caps on the deques; the oldest events beyond these counts are dropped by trim after each
     * insert.
     */
    private static final int MAX_ERROR_EVENTS = 2000;
    private static final int MAX_USAGE_EVENTS = 5000;

    /**
     * Deques are filled with addFirst, so the head is always the newest event and readers walk
     * from newest to oldest without sorting.
     */
    private static final Deque<Map<String, Object>> ERROR_EVENTS = new ConcurrentLinkedDeque<>();
    private static final Deque<Map<String, Object>> USAGE_EVENTS = new ConcurrentLinkedDeque<>();
    /**
     * Counters keyed by normalized error code; these are never evicted, so they keep counting
     * events the deque has already dropped.
     */
    private static final ConcurrentHashMap<String, LongAdder> ERROR_BY_CODE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, LongAdder> USAGE_BY_FEATURE = new ConcurrentHashMap<>();
    /**
     * Keyed by the caller's user id trimmed but with its case kept, so "Bob" and "bob" are counted
     * apart.
     */
    private static final ConcurrentHashMap<String, LongAdder> USAGE_BY_USER = new ConcurrentHashMap<>();

    /**
     * Both sequences start at zero, so the first ids issued are ERR-00000001 and ACC-00000001.
     */
    private static final AtomicLong ERROR_SEQUENCE = new AtomicLong(0L);
    private static final AtomicLong USAGE_SEQUENCE = new AtomicLong(0L);

    private SupportTelemetryService() {
    }

    public static void recordErrorIncident(int status,
                                           String errorCode,
                                           String errorMessage,
                                           String userId,
                                           String clientIp,
                                           String method,
                                           String requestPath,
                                           Map<String, Object> context) {
        String normalizedCode = normalizeErrorCode(errorCode);
        Map<String, Object> event = new LinkedHashMap<>();
        // %08d pads to at least eight digits; a larger value just grows, so sequence 123456789
        // gives ERR-123456789.
        event.put("incidentId", "ERR-" + String.format(Locale.ROOT, "%08d", ERROR_SEQUENCE.incrementAndGet()));
        event.put("status", status);
        event.put("errorCode", normalizedCode);
        event.put("errorMessage", safeString(errorMessage));
        event.put("userId", safeString(userId));
        event.put("clientIp", safeString(clientIp));
        event.put("method", safeString(method));
        event.put("requestPath", safeString(requestPath));
        event.put("recordedAt", Instant.now().toString());
        // The context is copied into a new map, so later changes to the caller's map do not show
        // in the stored event; null becomes an immutable empty map.
        event.put("context", context == null ? Map.of() : new LinkedHashMap<>(context));
        ERROR_EVENTS.addFirst(event);
        trim(ERROR_EVENTS, MAX_ERROR_EVENTS);
        // Counting happens after trimming, so the per-code total includes incidents no longer in
        // the deque.
        ERROR_BY_CODE.computeIfAbsent(normalizedCode, ignored -> new LongAdder()).increment();
    }

    public static void recordFeatureAccess(String method,
                                           String requestPath,
                                           String routePattern,
                                           int status,
                                           String userId,
                                           String clientIp,
                                           String queryString,
                                           boolean matched,
                                           boolean isPublic) {
        // Unmatched requests leave no trace: no event, no counter change and no sequence number
        // used.
        if (!matched) {
            return;
        }
        String normalizedMethod = normalizeMethod(method);
        // The route pattern groups requests, so /items/1 and /items/2 under "/items/{id}" share
        // one key; without a pattern each raw path counts separately.
        String normalizedPattern = !isBlank(routePattern) ? routePattern : requestPath;
        // When both pattern and path are blank, safeString yields null and the key becomes "GET
        // null" through string concatenation.
        String featureKey = normalizedMethod + " " + safeString(normalizedPattern);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("accessId", "ACC-" + String.format(Locale.ROOT, "%08d", USAGE_SEQUENCE.incrementAndGet()));
        event.put("featureKey", featureKey);
        event.put("method", normalizedMethod);
        event.put("requestPath", safeString(requestPath));
        event.put("routePattern", safeString(normalizedPattern));
        event.put("status", status);
        // Any status of 400 or more counts as an error, e.g. 404 is true and 399 is false.
        event.put("isError", status >= 400);
        event.put("isPublic", isPublic);
        event.put("userId", safeString(userId));
        event.put("clientIp", safeString(clientIp));
        event.put("queryString", safeString(queryString));
        event.put("accessedAt", Instant.now().toString());
        USAGE_EVENTS.addFirst(event);
        trim(USAGE_EVENTS, MAX_USAGE_EVENTS);
        USAGE_BY_FEATURE.computeIfAbsent(featureKey, ignored -> new LongAdder()).increment();
        // Blank user ids are left out of the per-user counters, but the event is still stored with
        // a null userId.
        if (!isBlank(userId)) {
            USAGE_BY_USER.computeIfAbsent(userId.trim(), ignored -> new LongAdder()).increment();
        }
    }

    public static Map<String, Object> queryErrorIncidents(int pageIndex,
                                                          int pageSize,
                                                          String errorCode,
                                                          String userId,
                                                          String clientIp) {
        int safePageIndex = Math.max(0, pageIndex);
        // A negative index becomes 0; a size of zero or less falls back to 20, and larger sizes
        // are capped, so 500 becomes 200.
        int safePageSize = pageSize > 0 ? Math.min(pageSize, 200) : 20;
        // Filters are trimmed, and a blank filter becomes null, which turns that filter off.
        String codeFilter = normalizeOptional(errorCode);
        String userFilter = normalizeOptional(userId);
        String ipFilter = normalizeOptional(clientIp);

        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> item : ERROR_EVENTS) {
            String code = normalizeOptional(item.get("errorCode"));
            String user = normalizeOptional(item.get("userId"));
            String ip = normalizeOptional(item.get("clientIp"));
            // A filter matches case-insensitively on the whole value; an event whose field is null
            // never passes an active filter.
            if (!isBlank(codeFilter) && !equalsIgnoreCase(code, codeFilter)) continue;
            if (!isBlank(userFilter) && !equalsIgnoreCase(user, userFilter)) continue;
            if (!isBlank(ipFilter) && !equalsIgnoreCase(ip, ipFilter)) continue;
            all.add(new LinkedHashMap<>(item));
        }

        int total = all.size();
        // Example: 45 matches with size 20 and index 2 give offset 40, to 45, five items and
        // totalPages 3; index 3 gives offset 60, past total, so the page is empty.
        int offset = safePageIndex * safePageSize;
        int to = Math.min(offset + safePageSize, total);
        List<Map<String, Object>> page = offset >= total ? List.of() : new ArrayList<>(all.subList(offset, to));
        int totalPages = total == 0 ? 0 : (int) Math.ceil((double) total / (double) safePageSize);

        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("total", total);
        // The per-code summary comes from the counters, so it ignores the filters and covers
        // evicted incidents; it may not add up to total.
        summary.put("byErrorCode", topCounters(ERROR_BY_CODE, 20));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", page);
        result.put("pageIndex", safePageIndex);
        result.put("pageSize", safePageSize);
        result.put("totalCount", total);
        result.put("totalPages", totalPages);
        result.put("summary", summary);
        return result;
    }

    public static Map<String, Object> usageSnapshot() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("generatedAt", Instant.now().toString());
        // These are current deque sizes, capped at 2000 and 5000, not lifetime counts.
        result.put("totalAccessEvents", USAGE_EVENTS.size());
        result.put("totalErrorEvents", ERROR_EVENTS.size());
        result.put("topFeatures", topCounters(USAGE_BY_FEATURE, 20));
        result.put("topUsers", topCounters(USAGE_BY_USER, 20));

        List<Map<String, Object>> recentAccesses = new ArrayList<>();
        int accessLimit = 50;
        // The deque head holds the newest event, so this takes the 50 newest; the loop stops right
        // after the fiftieth copy.
        for (Map<String, Object> event : USAGE_EVENTS) {
            recentAccesses.add(new LinkedHashMap<>(event));
            if (--accessLimit <= 0) break;
        }
        result.put("recentAccesses", recentAccesses);

        List<Map<String, Object>> recentErrors = new ArrayList<>();
        int errorLimit = 50;
        for (Map<String, Object> event : ERROR_EVENTS) {
            recentErrors.add(new LinkedHashMap<>(event));
            if (--errorLimit <= 0) break;
        }
        result.put("recentErrorIncidents", recentErrors);
        return result;
    }

    /**
     * Resets the sequences as well, so ids restart at 00000001 after a reset.
     */
    static void clearForTests() {
        ERROR_EVENTS.clear();
        USAGE_EVENTS.clear();
        ERROR_BY_CODE.clear();
        USAGE_BY_FEATURE.clear();
        USAGE_BY_USER.clear();
        ERROR_SEQUENCE.set(0L);
        USAGE_SEQUENCE.set(0L);
    }

    private static List<Map<String, Object>> topCounters(ConcurrentHashMap<String, LongAdder> counters, int limit) {
        List<Map.Entry<String, LongAdder>> sorted = new ArrayList<>(counters.entrySet());
        // Sorts by current count, highest first; equal counts fall back to ascending key order so
        // output is stable.
        sorted.sort(Comparator
                .comparingLong((Map.Entry<String, LongAdder> e) -> e.getValue().sum())
                .reversed()
                .thenComparing(Map.Entry::getKey));
        List<Map<String, Object>> rows = new ArrayList<>();
        // A limit below 1 is treated as 1; an empty counter map still yields an empty list.
        int remaining = Math.max(1, limit);
        for (Map.Entry<String, LongAdder> entry : sorted) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("key", entry.getKey());
            row.put("count", entry.getValue().sum());
            rows.add(row);
            if (--remaining <= 0) break;
        }
        return rows;
    }

    /**
     * Removes from the tail, which holds the oldest events because inserts go to the head.
     */
    private static void trim(Deque<Map<String, Object>> deque, int maxSize) {
        while (deque.size() > maxSize) {
            deque.pollLast();
        }
    }

    private static String normalizeMethod(String method) {
        // Example: " post " becomes "POST"; null or blank becomes "UNKNOWN".
        return method == null || method.isBlank() ? "UNKNOWN" : method.trim().toUpperCase(Locale.ROOT);
    }

    private static String normalizeErrorCode(String code) {
        // A missing or blank code is filed as "INTERNAL_ERROR", so such incidents share one
        // counter.
        return code == null || code.isBlank() ? "INTERNAL_ERROR" : code.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Takes Object because it reads raw values from event maps; blank text maps to null, like an
     * absent value.
     */
    private static String normalizeOptional(Object value) {
        if (value == null) return null;
        String normalized = String.valueOf(value).trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Blank input is stored as null rather than as an empty string, which is what the filters
     * later treat as "no value".
     */
    private static String safeString(String value) {
        if (value == null) return null;
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    private static boolean equalsIgnoreCase(String left, String right) {
        // Null never matches, not even another null, so filters only match events that have a
        // value.
        return left != null && right != null && left.equalsIgnoreCase(right);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
