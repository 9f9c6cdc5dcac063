/*
 * Builds a paged, keyword-filtered list of six aggregate count metrics from a security snapshot
 * and a runtime-usage snapshot. readAccessAuditSummary checks the category first. It then reads
 * the security snapshot and the runtime snapshot, in that order, and stops at the first one that
 * reports an error. sanitize checks that both snapshots are marked read-only and turns their
 * summary counters into fixed rows. It then filters and pages those rows and adds response
 * metadata. Every failure is returned as an immutable map with an error flag, a code and a
 * message, and nothing is thrown.
 */
package org.cyrono.rest.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContextFactory;

public class GeneralAccessAuditSummaryService {
    /**
     * These are the only category filter values accepted. An empty category means no filter. Any
     * other value is rejected before either snapshot is read.
     */
    private static final Set<String> ALLOWED_CATEGORIES = Set.of(
        "authorization", "velocity", "access", "audit");

    private final SecuritySnapshotService securitySnapshotService;
    private final RuntimeUsageSnapshotService runtimeUsageSnapshotService;

    /**
     * Both snapshot services are built from the same factory. The package-private constructor
     * below lets code in the same package pass in its own instances.
     */
    public GeneralAccessAuditSummaryService(ExecutionContextFactory ecf) {
        this(new SecuritySnapshotService(ecf), new RuntimeUsageSnapshotService(ecf));
    }

    GeneralAccessAuditSummaryService(SecuritySnapshotService securitySnapshotService,
                                     RuntimeUsageSnapshotService runtimeUsageSnapshotService) {
        this.securitySnapshotService = securitySnapshotService;
        this.runtimeUsageSnapshotService = runtimeUsageSnapshotService;
    }

    public Map<String, Object> readAccessAuditSummary(String category, String searchKeyword,
                                                       int pageIndex, int pageSize) {
        // Trimming and lower-casing with the ROOT locale makes " Audit " match "audit". A null
        // category becomes empty, which means all categories.
        String normalizedCategory = text(category).toLowerCase(Locale.ROOT);
        if (!normalizedCategory.isEmpty() && !ALLOWED_CATEGORIES.contains(normalizedCategory)) {
            return errorResult("INVALID_INPUT", "Access and audit category is not registered");
        }
        Map<String, Object> security = securitySnapshotService.getSecuritySnapshot();
        // If the security snapshot reports an error, the runtime snapshot is never requested. The
        // returned message names the failing source and the upstream errorCode.
        if (security.containsKey("error")) return upstreamFailure("security-snapshot", security);
        Map<String, Object> runtime = runtimeUsageSnapshotService.getRuntimeUsageSnapshot();
        if (runtime.containsKey("error")) return upstreamFailure("runtime-usage-snapshot", runtime);
        return sanitize(security, runtime, normalizedCategory, searchKeyword, pageIndex, pageSize);
    }

    /**
     * sanitize takes snapshots that have already been read and can be called directly. For that
     * reason it normalizes the category and keyword itself.
     */
    static Map<String, Object> sanitize(Map<String, Object> security, Map<String, Object> runtime,
                                         String category, String searchKeyword,
                                         int pageIndex, int pageSize) {
        // Only aggregate counts from read-only snapshots may be exposed
        if (!"read-only".equals(text(security.get("safetyClass"))) ||
                !"read-only".equals(text(runtime.get("safetyClass")))) {
            return errorResult("UPSTREAM_FAILURE", "Platform read model safety boundary is unavailable");
        }
        // A missing or non-map summary becomes an empty map, so each count falls back to 0 instead
        // of failing.
        Map<?, ?> securitySummary = map(security.get("summary"));
        Map<?, ?> runtimeSummary = map(runtime.get("summary"));
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows are added in a fixed order, and that order is kept in data. The first three rows
        // come from the security summary and the last three from the runtime summary.
        add(rows, "authorization-rules", "authorization", "授权规则",
            number(securitySummary.get("artifactAuthzRuleCount")), "ArtifactAuthz");
        add(rows, "velocity-rules", "velocity", "限流规则",
            number(securitySummary.get("artifactTarpitRuleCount")), "ArtifactTarpit");
        add(rows, "velocity-locks", "velocity", "限流锁记录",
            number(securitySummary.get("tarpitLockCount")), "ArtifactTarpitLock");
        add(rows, "recent-access-events", "access", "近期访问记录",
            number(runtimeSummary.get("artifactHitCount")), "ArtifactHit");
        add(rows, "access-summary-buckets", "access", "访问汇总项",
            number(runtimeSummary.get("artifactHitSummaryCount")), "ArtifactHitReport");
        add(rows, "entity-audit-events", "audit", "数据审计记录",
            number(runtimeSummary.get("auditLogCount")), "EntityAuditLog");

        String normalizedCategory = text(category).toLowerCase(Locale.ROOT);
        String normalizedKeyword = text(searchKeyword).toLowerCase(Locale.ROOT);
        // The keyword is matched case-insensitively as a substring of metricName, category and
        // authority joined by spaces; metricId is not searched. For example, "tarpit" matches both
        // rows whose authority starts with ArtifactTarpit.
        List<Map<String, Object>> filtered = rows.stream()
            .filter(row -> normalizedCategory.isEmpty() || normalizedCategory.equals(row.get("category")))
            .filter(row -> normalizedKeyword.isEmpty() ||
                (text(row.get("metricName")) + " " + text(row.get("category")) + " " +
                text(row.get("authority"))).toLowerCase(Locale.ROOT).contains(normalizedKeyword))
            .toList();
        // Page index is raised to at least 0 and page size is held to 1..100. For example, with 6
        // rows, page 1 of size 4 gives from 4 and to 6, so two rows. Page 5 gives from 6 and to 6,
        // an empty page.
        int boundedPageIndex = Math.max(0, pageIndex);
        int boundedPageSize = Math.max(1, Math.min(100, pageSize));
        int from = Math.min(filtered.size(), boundedPageIndex * boundedPageSize);
        int to = Math.min(filtered.size(), from + boundedPageSize);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        // The subList view is copied, so the returned data does not stay tied to the filtered
        // list.
        result.put("data", new ArrayList<>(filtered.subList(from, to)));
        result.put("totalCount", filtered.size());
        result.put("pageIndex", boundedPageIndex);
        result.put("pageSize", boundedPageSize);
        // The runtime timestamp is used first, then the security one, then the current time. Blank
        // values are skipped.
        result.put("generatedAt", firstNonBlank(runtime.get("generatedAt"), security.get("generatedAt"), Instant.now().toString()));
        result.put("readOnly", true);
        result.put("sanitized", true);
        result.put("sourceModels", List.of("SecuritySnapshotService", "RuntimeUsageSnapshotService"));
        result.put("redactedFields", List.of("userId", "username", "ipAddress", "userAgent", "requestParameters", "rawAuditPayload"));
        return result;
    }

    /**
     * Every row gets the same six keys, and detailBoundary is always aggregate-only.
     */
    private static void add(List<Map<String, Object>> rows, String metricId, String category,
                            String metricName, long count, String authority) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("metricId", metricId);
        row.put("category", category);
        row.put("metricName", metricName);
        row.put("count", count);
        row.put("authority", authority);
        row.put("detailBoundary", "aggregate-only");
        rows.add(row);
    }

    private static Map<String, Object> upstreamFailure(String source, Map<String, Object> result) {
        return errorResult("UPSTREAM_FAILURE", source + " is unavailable: " + text(result.get("errorCode")));
    }

    private static Map<?, ?> map(Object value) { return value instanceof Map<?, ?> candidate ? candidate : Map.of(); }
    /**
     * Non-numeric values become 0 and negative counts are raised to 0. longValue drops any
     * fractional part.
     */
    private static long number(Object value) { return value instanceof Number number ? Math.max(0, number.longValue()) : 0; }
    private static String firstNonBlank(Object... values) { for (Object value : values) { String normalized = text(value); if (!normalized.isEmpty()) return normalized; } return ""; }
    /**
     * Map.of gives an immutable map that rejects nulls. Every caller here passes a non-null code
     * and message.
     */
    private static Map<String, Object> errorResult(String code, String message) { return Map.of("error", true, "errorCode", code, "errorMessage", message); }
    /**
     * Null becomes the empty string; any other value is turned into a string and trimmed.
     */
    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
}
