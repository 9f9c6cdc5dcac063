/*
 * Serves reporting, audit and operations endpoints as plain nested maps built from entity queries.
 * Report templates are a fixed list, runReport sends a lowercased report id to one of four
 * builders, and each builder queries one log entity, flattens its rows into insertion-ordered maps
 * and wraps them with a summary through reportResult. exportReport reruns the same report and
 * renders it as JSON or CSV. Business audits merge rows from four audit entities, filter and sort
 * them in memory, then page them with paginate. Each method that calls ecf.getExecutionContext()
 * disables authorization, then in finally calls enableAuthz only when disableAuthz returned false,
 * and destroys the context. Helpers receive that context as a parameter, and failures come back as
 * error maps, except that exceptions from the report builders propagate.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance state is only the two final collaborators set in the constructor; all per-call data
 * lives in local maps and lists.
 */
public class ReportingOpsService {

    private static final Logger logger = LoggerFactory.getLogger(ReportingOpsService.class);
    /**
     * Shared by safeJson to parse stored payload text and by csvValue to serialize nested maps and
     * lists into one CSV cell.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Entity names are used both for queries and for entityExists checks, so a report or collector
     * whose entity is not defined returns an error map or contributes nothing instead of failing.
     */
    private static final String SALES_AUDIT_ENTITY = "cyrono.api.SalesLifecycleAuditLog";
    private static final String WORKFLOW_AUDIT_ENTITY = "cyrono.api.WorkflowAuditLog";
    private static final String WORKFLOW_INSTANCE_ENTITY = "cyrono.api.WorkflowInstance";
    private static final String WORKFLOW_TASK_ENTITY = "cyrono.api.WorkflowTask";
    private static final String SERVICE_REPAIR_COST_ENTITY = "cyrono.api.ServiceRepairCost";
    private static final String EQUIPMENT_LOG_ENTITY = "cyrono.api.EquipmentLifecycleLog";
    private static final String TOOL_FIXTURE_TRACE_ENTITY = "cyrono.api.ToolFixtureTraceLog";
    private static final String ARTIFACT_HIT_ENTITY = "cyrono.server.ArtifactHit";
    private static final String ARTIFACT_HIT_REPORT_ENTITY = "cyrono.server.ArtifactHitReport";

    /**
     * Report ids are the switch labels in runReport and also the reportId of templates and
     * results, so renaming one changes both the public id and the dispatch. They are lowercase
     * because runReport lowercases the incoming id before matching.
     */
    private static final String REPORT_SALES_AUDIT = "sales-lifecycle-audit";
    private static final String REPORT_WORKFLOW_TASK = "workflow-task-efficiency";
    private static final String REPORT_SERVICE_REPAIR_COST = "service-repair-cost";
    private static final String REPORT_API_PERFORMANCE = "api-performance";

    private final ExecutionContextFactory ecf;
    /**
     * May be null; getOpsSummary then uses an empty metrics map, so the error-rate alert can never
     * fire.
     */
    private final ApiMetricsService metricsService;

    /**
     * No null checks: ecf must be non-null for any method that queries, while metricsService may
     * be null.
     */
    public ReportingOpsService(ExecutionContextFactory ecf, ApiMetricsService metricsService) {
        this.ecf = ecf;
        this.metricsService = metricsService;
    }

    /**
     * Builds the four fixed templates on every call and keeps those that pass all supplied
     * filters. Each filter is lowercased and matched as a substring, and a null or blank filter is
     * skipped. For example, categoryTag "fin" keeps only service-repair-cost through its finance
     * tag, and keyword "cost" matches that same template by its reportId.
     */
    public Map<String, Object> listReportTemplates(String categoryTag, String moduleType, String keyword) {
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(template(REPORT_SALES_AUDIT, "销售生命周期审计报表", "sales", List.of("sales", "audit"),
                "按订单追踪发运/开票/退货变更", List.of("json", "csv")));
        items.add(template(REPORT_WORKFLOW_TASK, "工作流任务效率报表", "asset", List.of("workflow", "audit"),
                "统计审批任务效率与积压情况", List.of("json", "csv")));
        items.add(template(REPORT_SERVICE_REPAIR_COST, "服务返修成本报表", "finance", List.of("service-support", "finance"),
                "按成本要素统计返修成本", List.of("json", "csv")));
        items.add(template(REPORT_API_PERFORMANCE, "API 性能报表", "ops", List.of("ops", "monitoring"),
                "统计接口性能、错误率与慢调用", List.of("json", "csv")));

        // lower() trims and returns null for blank input, which is what turns an empty filter into
        // no filter.
        String tag = lower(categoryTag);
        String module = lower(moduleType);
        String q = lower(keyword);

        List<Map<String, Object>> filtered = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (tag != null) {
                Object raw = item.get("categoryTags");
                // A template without a list of tags is dropped whenever a tag filter is given.
                if (!(raw instanceof List<?>)) {
                    continue;
                }
                List<?> tags = (List<?>) raw;
                // A template matches when any one of its tags contains the filter text.
                boolean matchTag = tags.stream().anyMatch(t -> contains(lower(t), tag));
                if (!matchTag) {
                    continue;
                }
            }
            // moduleType is also matched as a substring, so "s" matches sales, asset and ops but
            // not finance.
            if (module != null && !contains(lower(item.get("moduleType")), module)) {
                continue;
            }
            if (q != null) {
                // The keyword is also compared with the lowercased title and description, so text
                // in those fields can match as well.
                boolean matchQ = contains(lower(item.get("reportId")), q)
                        || contains(lower(item.get("title")), q)
                        || contains(lower(item.get("description")), q);
                if (!matchQ) {
                    continue;
                }
            }
            filtered.add(item);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("reports", filtered);
        // totalCount is the filtered count, not the number of templates.
        result.put("totalCount", filtered.size());
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /**
     * Dispatches on the trimmed, lowercased id, so "API-Performance" reaches the api-performance
     * builder. A blank id returns a validation error map and an unknown id returns a not-found
     * error map, while exceptions from a builder are not caught here.
     */
    public Map<String, Object> runReport(String reportId, Map<String, Object> params) {
        String report = lower(reportId);
        if (isBlank(report)) {
            return error("VALIDATION_ERROR", "reportId is required");
        }
        // A null params becomes an immutable empty map, so the builders can call get without null
        // checks; that empty map is also what their result echoes as parameters.
        Map<String, Object> p = params == null ? Map.of() : params;
        return switch (report) {
            case REPORT_SALES_AUDIT -> runSalesAuditReport(p);
            case REPORT_WORKFLOW_TASK -> runWorkflowTaskReport(p);
            case REPORT_SERVICE_REPAIR_COST -> runServiceCostReport(p);
            case REPORT_API_PERFORMANCE -> runApiPerformanceReport(p);
            default -> error("RESOURCE_NOT_FOUND", "Unsupported reportId: " + reportId);
        };
    }

    /**
     * Runs the report again instead of taking a prior result, so the exported rows reflect the
     * data at export time. A report error map is returned unchanged, without any export fields.
     */
    public Map<String, Object> exportReport(String reportId, String format, Map<String, Object> params) {
        Map<String, Object> report = runReport(reportId, params);
        if (isError(report)) {
            return report;
        }

        // Any format other than csv, including null, falls back to json.
        String normalized = "csv".equalsIgnoreCase(str(format)) ? "csv" : "json";
        // classificationMark wins over classificationLevel when both are present, and the chosen
        // value is normalized to one of four levels, with INTERNAL as the default.
        String classificationMark = normalizeClassification(
                firstNonBlank(
                        str(params == null ? null : params.get("classificationMark")),
                        str(params == null ? null : params.get("classificationLevel"))));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("reportId", lower(reportId));
        result.put("format", normalized);
        // reportId is known to be non-blank here because runReport rejects blank ids. The file
        // name uses the local date in basic ISO form, so api-performance exported as CSV yields
        // api-performance-<yyyyMMdd>.csv.
        result.put("fileName", lower(reportId) + "-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "." + normalized);
        result.put("generatedAt", Instant.now().toString());
        result.put("classificationMark", classificationMark);
        // Derived from the same normalized mark, for example CLASSIFICATION-SECRET.
        result.put("watermark", "CLASSIFICATION-" + classificationMark);

        if ("csv".equals(normalized)) {
            result.put("mimeType", "text/csv; charset=utf-8");
            // The CSV body starts with a comment line carrying the mark, followed by the header
            // and the rows taken from the report's rows list; the summary is not written into the
            // CSV.
            result.put("content", "# classificationMark=" + classificationMark + "\n" + toCsv(rows(report)));
        } else {
            result.put("mimeType", "application/json");
            // Map.of rejects null values; both entries are non-null because
            // normalizeClassification never returns null and report is the non-error result.
            result.put("content", Map.of(
                    "classificationMark", classificationMark,
                    "report", report
            ));
        }
        return result;
    }

    /**
     * Returns one page of audit rows merged from the sales, workflow, equipment and tool-fixture
     * logs. moduleType selects a single source by exact lowercase name, and an unknown name
     * selects none, giving an empty page. businessId must match exactly, actionType is a
     * case-insensitive substring, and both dates bound eventTime inclusively.
     */
    public Map<String, Object> listBusinessAudits(int pageIndex, int pageSize, String moduleType, String businessId,
                                                  String actionType, String fromDate, String thruDate) {
        ExecutionContext ec = ecf.getExecutionContext();
        // enableAuthz runs in finally only when this call returned false, and the context is
        // destroyed on every exit path, including early returns inside try.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            String module = lower(moduleType);
            // A date-only thruDate is widened to 23:59:59 of that day so the whole day is
            // included, while a date-only fromDate starts at midnight.
            Timestamp fromTs = toTimestamp(fromDate, false);
            Timestamp thruTs = toTimestamp(thruDate, true);
            String bid = str(businessId);
            String act = lower(actionType);

            List<Map<String, Object>> all = new ArrayList<>();
            // Each collector loads every row of its entity and filters in memory through
            // matchAudit, appending the rows that pass to the shared list.
            if (module == null || "sales".equals(module)) collectSalesAudits(ec, all, bid, act, fromTs, thruTs);
            if (module == null || "workflow".equals(module)) collectWorkflowAudits(ec, all, bid, act, fromTs, thruTs);
            if (module == null || "equipment".equals(module)) collectEquipmentAudits(ec, all, bid, act, fromTs, thruTs);
            if (module == null || "tool-fixture".equals(module)) collectToolFixtureAudits(ec, all, bid, act, fromTs, thruTs);

            // Rows from up to four entities are merged into one list, then ordered newest first by
            // eventTime across all modules, rows without a readable eventTime last. This must happen
            // before paginate, or each page would follow the collectors' order instead of time order.
            all.sort(Comparator.comparing(ReportingOpsService::eventTime, Comparator.nullsLast(Comparator.reverseOrder())));
            // Paging happens after the full merge and sort, so totalCount and totalPages count all
            // matching rows from every selected module.
            Map<String, Object> result = paginate(all, pageIndex, pageSize);
            result.put("moduleType", module);
            // The parsed bounds are echoed back, so a caller can see how a loose date string was
            // read; an unparseable value shows up as null and imposes no bound.
            result.put("fromDate", fromTs);
            result.put("thruDate", thruTs);
            result.put("availableModules", List.of("sales", "workflow", "equipment", "tool-fixture"));
            return result;
        } catch (Exception e) {
            logger.error("Error listing business audits", e);
            // Any exception from a collector becomes an INTERNAL_ERROR map carrying the exception
            // message, and the finally block still runs.
            return error("INTERNAL_ERROR", "Failed to list business audits: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Lists artifact-hit rows as one page with a summary. Database conditions cover the time
     * window, the HTTP method and the error flag. The keyword is applied afterwards in memory
     * against artifactName, requestUrl and errorMessage, and the summary figures describe all
     * matching rows, not just the returned page.
     */
    public Map<String, Object> listApiInvocations(int pageIndex, int pageSize, String method, String keyword,
                                                  String wasError, String fromDate, String thruDate) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Without the hit entity the call returns a not-found error map instead of querying.
            if (!entityExists(ec, ARTIFACT_HIT_ENTITY)) {
                return error("RESOURCE_NOT_FOUND", "Artifact hit logging entity is not available");
            }

            Timestamp fromTs = toTimestamp(fromDate, false);
            if (fromTs == null) {
                // With no usable fromDate the window defaults to the last seven days, 7*24*3600 =
                // 604800 seconds, so the query always has a lower bound.
                fromTs = Timestamp.from(Instant.now().minusSeconds(7L * 24 * 3600));
            }
            Timestamp thruTs = toTimestamp(thruDate, true);
            String m = str(method);
            String q = lower(keyword);
            // wasError accepts y/yes/true/1 and n/no/false/0 in any case; anything else yields
            // null and applies no error filter.
            String err = yesNo(wasError);

            EntityFind finder = ec.getEntity().find(ARTIFACT_HIT_ENTITY).orderBy("-startDateTime");
            finder.condition("startDateTime", ">=", fromTs);
            if (thruTs != null) finder.condition("startDateTime", "<=", thruTs);
            // The method is upper-cased before matching artifactSubType, so get and GET select the
            // same rows; this is an exact match, unlike the keyword.
            if (!isBlank(m)) finder.condition("artifactSubType", m.toUpperCase(Locale.ROOT));
            if (!isBlank(err)) finder.condition("wasError", err);

            EntityList hits = finder.list();
            List<Map<String, Object>> data = new ArrayList<>();
            long errorCount = 0;
            long slowCount = 0;
            BigDecimal totalMs = BigDecimal.ZERO;
            BigDecimal maxMs = BigDecimal.ZERO;

            for (EntityValue row : hits) {
                Map<String, Object> item = apiHitRow(row);
                if (q != null) {
                    boolean matchQ = contains(lower(item.get("artifactName")), q)
                            || contains(lower(item.get("requestUrl")), q)
                            || contains(lower(item.get("errorMessage")), q);
                    if (!matchQ) continue;
                }
                data.add(item);
                // Only the exact value Y counts; N, null or any other value counts as not an error
                // or not slow.
                if ("Y".equals(str(item.get("wasError")))) errorCount++;
                if ("Y".equals(str(item.get("isSlowHit")))) slowCount++;
                // A missing or unparseable running time counts as zero, and that row still adds to
                // the average's denominator.
                BigDecimal ms = decimal(item.get("runningTimeMillis"));
                totalMs = totalMs.add(ms);
                if (ms.compareTo(maxMs) > 0) {
                    maxMs = ms;
                }
            }

            Map<String, Object> summary = new LinkedHashMap<>();
            int total = data.size();
            summary.put("totalHits", total);
            summary.put("errorHits", errorCount);
            summary.put("slowHits", slowCount);
            summary.put("errorRate", ratio(errorCount, total));
            summary.put("slowRate", ratio(slowCount, total));
            // The average is rounded half up to four decimals: running times of 100, 50 and 100 ms
            // give a total of 250, which over 3 rows is 83.3333. No division is attempted when
            // there are no rows.
            summary.put("avgDurationMs", total == 0 ? BigDecimal.ZERO : totalMs.divide(BigDecimal.valueOf(total), 4, RoundingMode.HALF_UP));
            // maxDurationMs starts at zero, so with no rows, or only zero or negative times, it
            // reports zero.
            summary.put("maxDurationMs", maxMs);

            Map<String, Object> result = paginate(data, pageIndex, pageSize);
            result.put("summary", summary);
            return result;
        } catch (Exception e) {
            logger.error("Error listing api invocations", e);
            return error("INTERNAL_ERROR", "Failed to list API invocations: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Builds a last-24-hours operations snapshot: process metrics from metricsService, a
     * pending-task count, business audit counts across four logs, hit statistics, and alerts
     * derived from these.
     */
    public Map<String, Object> getOpsSummary() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            Timestamp fromTs = Timestamp.from(Instant.now().minusSeconds(24 * 3600));
            // The window runs from now minus 86400 seconds up to now, and both bounds are
            // inclusive in every count below.
            Timestamp thruTs = new Timestamp(System.currentTimeMillis());

            Map<String, Object> metrics = metricsService == null ? Map.of() : metricsService.snapshot();
            // Counts tasks whose statusId is exactly PENDING; a missing task entity counts as zero
            // instead of failing.
            long pendingWorkflowTasks = entityExists(ec, WORKFLOW_TASK_ENTITY)
                    ? ec.getEntity().find(WORKFLOW_TASK_ENTITY).condition("statusId", "PENDING").count()
                    : 0L;

            // Each log keeps its time in a different field, so the field name is passed per
            // entity; an undefined entity contributes zero.
            long auditCount24h = countByDate(ec, SALES_AUDIT_ENTITY, "eventTime", fromTs, thruTs)
                    + countByDate(ec, WORKFLOW_AUDIT_ENTITY, "actionDate", fromTs, thruTs)
                    + countByDate(ec, EQUIPMENT_LOG_ENTITY, "eventDate", fromTs, thruTs)
                    + countByDate(ec, TOOL_FIXTURE_TRACE_ENTITY, "eventDate", fromTs, thruTs);

            // The same window used for the audit counts bounds the hit summary and its hotspots.
            Map<String, Object> inv24h = summarizeApiInvocations(ec, fromTs, thruTs);
            Map<String, Object> audits = new LinkedHashMap<>();
            audits.put("businessAuditLast24h", auditCount24h);
            audits.put("pendingWorkflowTasks", pendingWorkflowTasks);

            // Alerts read both the metrics snapshot and the 24h hit summary, so they must be built
            // after both have been gathered.
            List<Map<String, Object>> alerts = buildAlerts(metrics, inv24h, pendingWorkflowTasks);
            Map<String, Object> diagnostics = diagnosticsLinks();

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("generatedAt", Instant.now().toString());
            result.put("metrics", metrics);
            result.put("invocations", inv24h);
            result.put("audits", audits);
            result.put("alerts", alerts);
            result.put("diagnostics", diagnostics);
            return result;
        } catch (Exception e) {
            logger.error("Error building ops summary", e);
            return error("INTERNAL_ERROR", "Failed to build ops summary: " + e.getMessage());
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Reuses the full ops summary and keeps only its timestamp, alerts and diagnostics, so it runs
     * the same queries; an error summary is passed through unchanged.
     */
    public Map<String, Object> listOpsAlerts() {
        Map<String, Object> summary = getOpsSummary();
        if (isError(summary)) {
            return summary;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("generatedAt", summary.get("generatedAt"));
        result.put("alerts", summary.get("alerts"));
        result.put("diagnostics", summary.get("diagnostics"));
        return result;
    }

    /**
     * Needs no execution context; it only returns the fixed route map with a timestamp.
     */
    public Map<String, Object> getDiagnostics() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("generatedAt", Instant.now().toString());
        result.put("links", diagnosticsLinks());
        return result;
    }

    /**
     * Builds the sales lifecycle audit report, filtering in the database on exact orderId and
     * actionType and on an inclusive eventTime range, newest first.
     */
    private Map<String, Object> runSalesAuditReport(Map<String, Object> params) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (!entityExists(ec, SALES_AUDIT_ENTITY)) {
                return error("RESOURCE_NOT_FOUND", "Sales lifecycle audit entity is not available");
            }
            String orderId = str(params.get("orderId"));
            // Unlike in the business audit list, actionType here is an exact database condition
            // and is not lowercased.
            String action = str(params.get("actionType"));
            Timestamp fromTs = toTimestamp(params.get("fromDate"), false);
            Timestamp thruTs = toTimestamp(params.get("thruDate"), true);

            EntityFind finder = ec.getEntity().find(SALES_AUDIT_ENTITY).orderBy("-eventTime");
            if (!isBlank(orderId)) finder.condition("orderId", orderId);
            if (!isBlank(action)) finder.condition("actionType", action);
            if (fromTs != null) finder.condition("eventTime", ">=", fromTs);
            if (thruTs != null) finder.condition("eventTime", "<=", thruTs);

            EntityList rows = finder.list();
            List<Map<String, Object>> data = new ArrayList<>();
            Map<String, Integer> actionStats = new LinkedHashMap<>();

            for (EntityValue row : rows) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("auditId", row.getNoCheckSimple("auditId"));
                item.put("orderId", row.getNoCheckSimple("orderId"));
                item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
                item.put("invoiceId", row.getNoCheckSimple("invoiceId"));
                item.put("returnId", row.getNoCheckSimple("returnId"));
                item.put("nodeType", row.getNoCheckSimple("nodeType"));
                item.put("actionType", row.getNoCheckSimple("actionType"));
                item.put("statusBefore", row.getNoCheckSimple("statusBefore"));
                item.put("statusAfter", row.getNoCheckSimple("statusAfter"));
                item.put("operatorId", row.getNoCheckSimple("operatorId"));
                item.put("eventTime", row.getNoCheckSimple("eventTime"));
                // The stored payload text is parsed into JSON structures when it parses; otherwise
                // it is kept as the string.
                item.put("payload", safeJson(row.getNoCheckSimple("payload")));
                data.add(item);

                // Rows with a blank actionType are counted under UNKNOWN. LinkedHashMap keeps the
                // action keys in first-seen order, which follows the newest-first query order.
                String key = firstNonBlank(str(row.getNoCheckSimple("actionType")), "UNKNOWN");
                actionStats.put(key, actionStats.getOrDefault(key, 0) + 1);
            }
            // Map.of rejects null values; both summary entries are always non-null, since the size
            // and the stats map always exist.
            return reportResult(REPORT_SALES_AUDIT, "销售生命周期审计报表", List.of("sales", "audit"), data,
                    Map.of("totalRows", data.size(), "actionStats", actionStats), params);
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Builds the workflow task efficiency report from tasks created inside the date range. Each
     * task is joined to its workflow instance for module and business fields, and its cycle time
     * is measured in hours.
     */
    private Map<String, Object> runWorkflowTaskReport(Map<String, Object> params) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (!entityExists(ec, WORKFLOW_TASK_ENTITY)) {
                return error("RESOURCE_NOT_FOUND", "Workflow task entity is not available");
            }
            String moduleType = str(params.get("moduleType"));
            Timestamp fromTs = toTimestamp(params.get("fromDate"), false);
            Timestamp thruTs = toTimestamp(params.get("thruDate"), true);

            // Caches instance lookups for this call, so tasks that share an instanceId query it
            // only once.
            Map<String, EntityValue> instanceCache = new LinkedHashMap<>();
            EntityFind finder = ec.getEntity().find(WORKFLOW_TASK_ENTITY).orderBy("-createdDate");
            if (fromTs != null) finder.condition("createdDate", ">=", fromTs);
            if (thruTs != null) finder.condition("createdDate", "<=", thruTs);
            EntityList rows = finder.list();

            List<Map<String, Object>> data = new ArrayList<>();
            long completed = 0;
            long pending = 0;
            BigDecimal totalHours = BigDecimal.ZERO;

            for (EntityValue row : rows) {
                String instanceId = str(row.getNoCheckSimple("instanceId"));
                // computeIfAbsent stores nothing when the function returns null, so an instanceId
                // with no instance row is looked up again for each of its tasks.
                EntityValue instance = instanceId == null ? null : instanceCache.computeIfAbsent(instanceId, id -> {
                    if (!entityExists(ec, WORKFLOW_INSTANCE_ENTITY)) return null;
                    return ec.getEntity().find(WORKFLOW_INSTANCE_ENTITY).condition("instanceId", id).one();
                });
                // The moduleType filter is exact and only drops tasks whose instance was found
                // with another module; a task without an instance is kept even when a moduleType
                // is requested.
                if (!isBlank(moduleType) && instance != null && !Objects.equals(moduleType, str(instance.getNoCheckSimple("moduleType")))) {
                    continue;
                }

                Timestamp created = castTs(row.getNoCheckSimple("createdDate"));
                Timestamp completedTs = castTs(row.getNoCheckSimple("completedDate"));
                BigDecimal cycle = BigDecimal.ZERO;
                // A task counts as completed only when both dates exist and completion is not
                // before creation. Otherwise it is counted as pending with a cycle of zero,
                // whatever its statusId.
                if (created != null && completedTs != null && !completedTs.before(created)) {
                    // Milliseconds become seconds, then hours at four decimals: creation and
                    // completion 90 minutes apart give 5400 seconds and 1.5000 hours.
                    cycle = BigDecimal.valueOf((completedTs.getTime() - created.getTime()) / 1000.0)
                            .divide(BigDecimal.valueOf(3600), 4, RoundingMode.HALF_UP);
                    completed++;
                    totalHours = totalHours.add(cycle);
                } else {
                    pending++;
                }

                Map<String, Object> item = new LinkedHashMap<>();
                item.put("taskId", row.getNoCheckSimple("taskId"));
                item.put("instanceId", instanceId);
                item.put("moduleType", instance == null ? null : instance.getNoCheckSimple("moduleType"));
                item.put("businessType", instance == null ? null : instance.getNoCheckSimple("businessType"));
                item.put("businessId", instance == null ? null : instance.getNoCheckSimple("businessId"));
                item.put("statusId", row.getNoCheckSimple("statusId"));
                item.put("assigneePartyId", row.getNoCheckSimple("assigneePartyId"));
                item.put("createdDate", created);
                item.put("completedDate", completedTs);
                item.put("cycleHours", cycle);
                data.add(item);
            }

            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("totalRows", data.size());
            summary.put("completedCount", completed);
            summary.put("pendingCount", pending);
            // The average covers completed tasks only, so pending rows with a zero cycle do not
            // pull it down.
            summary.put("avgCycleHours", completed == 0 ? BigDecimal.ZERO
                    : totalHours.divide(BigDecimal.valueOf(completed), 4, RoundingMode.HALF_UP));
            return reportResult(REPORT_WORKFLOW_TASK, "工作流任务效率报表", List.of("workflow", "audit"), data, summary, params);
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Builds the repair cost report with an optional exact repairId and an inclusive costDate
     * range, totalling amounts overall and per cost element.
     */
    private Map<String, Object> runServiceCostReport(Map<String, Object> params) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (!entityExists(ec, SERVICE_REPAIR_COST_ENTITY)) {
                return error("RESOURCE_NOT_FOUND", "Service repair cost entity is not available");
            }

            EntityFind finder = ec.getEntity().find(SERVICE_REPAIR_COST_ENTITY).orderBy("-costDate");
            String repairId = str(params.get("repairId"));
            if (!isBlank(repairId)) finder.condition("repairId", repairId);
            Timestamp fromTs = toTimestamp(params.get("fromDate"), false);
            Timestamp thruTs = toTimestamp(params.get("thruDate"), true);
            if (fromTs != null) finder.condition("costDate", ">=", fromTs);
            if (thruTs != null) finder.condition("costDate", "<=", thruTs);

            EntityList rows = finder.list();
            List<Map<String, Object>> data = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            Map<String, BigDecimal> byElement = new LinkedHashMap<>();

            for (EntityValue row : rows) {
                // A null or unparseable amount becomes zero, so the totals never fail on bad data.
                BigDecimal amount = decimal(row.getNoCheckSimple("amount"));
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("repairCostId", row.getNoCheckSimple("repairCostId"));
                item.put("repairId", row.getNoCheckSimple("repairId"));
                item.put("costElementType", row.getNoCheckSimple("costElementType"));
                item.put("amount", amount);
                item.put("currencyUomId", row.getNoCheckSimple("currencyUomId"));
                item.put("sourceType", row.getNoCheckSimple("sourceType"));
                item.put("sourceId", row.getNoCheckSimple("sourceId"));
                item.put("costDate", row.getNoCheckSimple("costDate"));
                data.add(item);

                total = total.add(amount);
                String key = firstNonBlank(str(row.getNoCheckSimple("costElementType")), "UNKNOWN");
                // Per-element sums keep their natural scale while totalAmount is set to four
                // decimals, so 10.5 plus 2.25 in one element shows 12.75 there and 12.7500 as the
                // total.
                byElement.put(key, byElement.getOrDefault(key, BigDecimal.ZERO).add(amount));
            }
            return reportResult(REPORT_SERVICE_REPAIR_COST, "服务返修成本报表", List.of("service-support", "finance"), data,
                    Map.of("totalRows", data.size(),
                            "totalAmount", total.setScale(4, RoundingMode.HALF_UP),
                            "amountByElement", byElement), params);
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Builds the API performance report over artifact hits, starting the window 24 hours ago when
     * no fromDate is given. Rates are fractions between 0 and 1, and the top endpoints come from
     * the aggregated hit report entity when it exists.
     */
    private Map<String, Object> runApiPerformanceReport(Map<String, Object> params) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        try {
            if (!entityExists(ec, ARTIFACT_HIT_ENTITY)) {
                return error("RESOURCE_NOT_FOUND", "Artifact hit logging entity is not available");
            }

            Timestamp fromTs = toTimestamp(params.get("fromDate"), false);
            if (fromTs == null) {
                fromTs = Timestamp.from(Instant.now().minusSeconds(24 * 3600));
            }
            Timestamp thruTs = toTimestamp(params.get("thruDate"), true);

            EntityFind finder = ec.getEntity().find(ARTIFACT_HIT_ENTITY).orderBy("-startDateTime");
            finder.condition("startDateTime", ">=", fromTs);
            if (thruTs != null) finder.condition("startDateTime", "<=", thruTs);
            EntityList rows = finder.list();

            List<Map<String, Object>> data = new ArrayList<>();
            long errorCount = 0;
            long slowCount = 0;
            BigDecimal totalMs = BigDecimal.ZERO;
            BigDecimal maxMs = BigDecimal.ZERO;

            for (EntityValue row : rows) {
                Map<String, Object> item = apiHitRow(row);
                data.add(item);
                if ("Y".equals(str(item.get("wasError")))) errorCount++;
                if ("Y".equals(str(item.get("isSlowHit")))) slowCount++;
                BigDecimal ms = decimal(item.get("runningTimeMillis"));
                totalMs = totalMs.add(ms);
                if (ms.compareTo(maxMs) > 0) maxMs = ms;
            }

            Map<String, Object> summary = new LinkedHashMap<>();
            int total = data.size();
            summary.put("totalRows", total);
            summary.put("errorCount", errorCount);
            summary.put("slowCount", slowCount);
            summary.put("errorRate", ratio(errorCount, total));
            summary.put("slowRate", ratio(slowCount, total));
            summary.put("avgDurationMs", total == 0 ? BigDecimal.ZERO : totalMs.divide(BigDecimal.valueOf(total), 4, RoundingMode.HALF_UP));
            summary.put("maxDurationMs", maxMs);
            // topEndpoints is added only when the aggregate entity is defined, so consumers must
            // treat the key as optional.
            if (entityExists(ec, ARTIFACT_HIT_REPORT_ENTITY)) {
                summary.put("topEndpoints", topHitBins(ec, 5, fromTs, thruTs));
            }
            return reportResult(REPORT_API_PERFORMANCE, "API 性能报表", List.of("ops", "monitoring"), data, summary, params);
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Maps sales audit rows onto the common audit shape, using the order as the business id, with
     * businessType always set to order.
     */
    private void collectSalesAudits(ExecutionContext ec, List<Map<String, Object>> out, String businessId, String actionType,
                                    Timestamp fromTs, Timestamp thruTs) {
        if (!entityExists(ec, SALES_AUDIT_ENTITY)) return;
        // No database conditions are applied; all filtering is left to matchAudit, and the
        // caller's sort replaces this query's ordering.
        EntityList rows = ec.getEntity().find(SALES_AUDIT_ENTITY).orderBy("-eventTime").list();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("auditId", row.getNoCheckSimple("auditId"));
            item.put("moduleType", "sales");
            item.put("businessType", "order");
            item.put("businessId", row.getNoCheckSimple("orderId"));
            item.put("actionType", row.getNoCheckSimple("actionType"));
            item.put("statusBefore", row.getNoCheckSimple("statusBefore"));
            item.put("statusAfter", row.getNoCheckSimple("statusAfter"));
            item.put("operatorId", row.getNoCheckSimple("operatorId"));
            item.put("eventTime", row.getNoCheckSimple("eventTime"));
            item.put("payload", safeJson(row.getNoCheckSimple("payload")));
            if (matchAudit(item, businessId, actionType, fromTs, thruTs)) out.add(item);
        }
    }

    /**
     * Maps workflow audit rows onto the common shape, taking businessType and businessId from the
     * linked workflow instance, so a businessId filter only matches rows whose instance was found.
     */
    private void collectWorkflowAudits(ExecutionContext ec, List<Map<String, Object>> out, String businessId, String actionType,
                                       Timestamp fromTs, Timestamp thruTs) {
        if (!entityExists(ec, WORKFLOW_AUDIT_ENTITY)) return;
        Map<String, EntityValue> instanceCache = new LinkedHashMap<>();
        EntityList rows = ec.getEntity().find(WORKFLOW_AUDIT_ENTITY).orderBy("-actionDate").list();
        for (EntityValue row : rows) {
            String instanceId = str(row.getNoCheckSimple("instanceId"));
            EntityValue instance = instanceId == null ? null : instanceCache.computeIfAbsent(instanceId, id -> {
                if (!entityExists(ec, WORKFLOW_INSTANCE_ENTITY)) return null;
                return ec.getEntity().find(WORKFLOW_INSTANCE_ENTITY).condition("instanceId", id).one();
            });
            Map<String, Object> item = new LinkedHashMap<>();
            // Field names differ per source: auditLogId, operatorPartyId, actionDate and
            // payloadJson are renamed here to the shared keys.
            item.put("auditId", row.getNoCheckSimple("auditLogId"));
            item.put("moduleType", "workflow");
            item.put("businessType", instance == null ? null : instance.getNoCheckSimple("businessType"));
            item.put("businessId", instance == null ? null : instance.getNoCheckSimple("businessId"));
            item.put("instanceId", instanceId);
            item.put("taskId", row.getNoCheckSimple("taskId"));
            item.put("actionType", row.getNoCheckSimple("actionType"));
            item.put("operatorId", row.getNoCheckSimple("operatorPartyId"));
            item.put("eventTime", row.getNoCheckSimple("actionDate"));
            item.put("payload", safeJson(row.getNoCheckSimple("payloadJson")));
            if (matchAudit(item, businessId, actionType, fromTs, thruTs)) out.add(item);
        }
    }

    /**
     * Maps equipment lifecycle events onto the common shape, with eventType as actionType and a
     * payload map built from the title, detail and source fields.
     */
    private void collectEquipmentAudits(ExecutionContext ec, List<Map<String, Object>> out, String businessId, String actionType,
                                        Timestamp fromTs, Timestamp thruTs) {
        if (!entityExists(ec, EQUIPMENT_LOG_ENTITY)) return;
        EntityList rows = ec.getEntity().find(EQUIPMENT_LOG_ENTITY).orderBy("-eventDate").list();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("auditId", row.getNoCheckSimple("eventId"));
            item.put("moduleType", "equipment");
            item.put("businessType", "equipment");
            item.put("businessId", row.getNoCheckSimple("equipmentId"));
            item.put("actionType", row.getNoCheckSimple("eventType"));
            item.put("operatorId", row.getNoCheckSimple("operatorPartyId"));
            item.put("eventTime", row.getNoCheckSimple("eventDate"));
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("eventTitle", row.getNoCheckSimple("eventTitle"));
            payload.put("eventDetail", row.getNoCheckSimple("eventDetail"));
            payload.put("sourceType", row.getNoCheckSimple("sourceType"));
            payload.put("sourceId", row.getNoCheckSimple("sourceId"));
            item.put("payload", payload);
            if (matchAudit(item, businessId, actionType, fromTs, thruTs)) out.add(item);
        }
    }

    /**
     * Maps tool fixture trace rows onto the common shape, keyed by fixtureId, with the barcode and
     * note kept as payload.
     */
    private void collectToolFixtureAudits(ExecutionContext ec, List<Map<String, Object>> out, String businessId, String actionType,
                                          Timestamp fromTs, Timestamp thruTs) {
        if (!entityExists(ec, TOOL_FIXTURE_TRACE_ENTITY)) return;
        EntityList rows = ec.getEntity().find(TOOL_FIXTURE_TRACE_ENTITY).orderBy("-eventDate").list();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("auditId", row.getNoCheckSimple("traceId"));
            item.put("moduleType", "tool-fixture");
            item.put("businessType", "fixture");
            item.put("businessId", row.getNoCheckSimple("fixtureId"));
            item.put("actionType", row.getNoCheckSimple("eventType"));
            item.put("operatorId", row.getNoCheckSimple("operatorPartyId"));
            item.put("eventTime", row.getNoCheckSimple("eventDate"));
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("barcode2d", row.getNoCheckSimple("barcode2d"));
            payload.put("note", row.getNoCheckSimple("note"));
            item.put("payload", payload);
            if (matchAudit(item, businessId, actionType, fromTs, thruTs)) out.add(item);
        }
    }

    /**
     * Aggregates artifact hits inside the window into totals, rates and an average duration. When
     * the hit entity is missing, it returns zero counts flagged available=false and omits the rate
     * keys, which buildAlerts then reads as zero.
     */
    private Map<String, Object> summarizeApiInvocations(ExecutionContext ec, Timestamp fromTs, Timestamp thruTs) {
        Map<String, Object> summary = new LinkedHashMap<>();
        if (!entityExists(ec, ARTIFACT_HIT_ENTITY)) {
            summary.put("available", false);
            summary.put("totalHitsLast24h", 0);
            summary.put("errorHitsLast24h", 0);
            summary.put("slowHitsLast24h", 0);
            summary.put("avgDurationMsLast24h", BigDecimal.ZERO);
            return summary;
        }
        EntityFind finder = ec.getEntity().find(ARTIFACT_HIT_ENTITY);
        finder.condition("startDateTime", ">=", fromTs);
        finder.condition("startDateTime", "<=", thruTs);
        EntityList rows = finder.list();
        long total = 0;
        long error = 0;
        long slow = 0;
        BigDecimal duration = BigDecimal.ZERO;
        for (EntityValue row : rows) {
            total++;
            if ("Y".equals(str(row.getNoCheckSimple("wasError")))) error++;
            if ("Y".equals(str(row.getNoCheckSimple("isSlowHit")))) slow++;
            duration = duration.add(decimal(row.getNoCheckSimple("runningTimeMillis")));
        }
        summary.put("available", true);
        summary.put("totalHitsLast24h", total);
        summary.put("errorHitsLast24h", error);
        summary.put("slowHitsLast24h", slow);
        summary.put("errorRateLast24h", ratio(error, total));
        summary.put("slowRateLast24h", ratio(slow, total));
        summary.put("avgDurationMsLast24h", total == 0 ? BigDecimal.ZERO : duration.divide(BigDecimal.valueOf(total), 4, RoundingMode.HALF_UP));
        if (entityExists(ec, ARTIFACT_HIT_REPORT_ENTITY)) {
            summary.put("hotspots", topHitBins(ec, 5, fromTs, thruTs));
        }
        return summary;
    }

    /**
     * Returns at most limit aggregate bins, ordered by total time and then hit count, both
     * descending. A bin is included when its span from first to last hit overlaps the window:
     * lastHitDateTime at or after fromTs, and firstHitDateTime at or before thruTs.
     */
    private List<Map<String, Object>> topHitBins(ExecutionContext ec, int limit, Timestamp fromTs, Timestamp thruTs) {
        List<Map<String, Object>> list = new ArrayList<>();
        EntityFind finder = ec.getEntity().find(ARTIFACT_HIT_REPORT_ENTITY).orderBy("-totalTimeMillis,-hitCount");
        finder.condition("lastHitDateTime", ">=", fromTs);
        finder.condition("firstHitDateTime", "<=", thruTs);
        EntityList rows = finder.list();
        int i = 0;
        for (EntityValue row : rows) {
            // The post-increment compares before counting: with limit 5, rows at positions 0 to 4
            // are kept and the sixth stops the loop, and a limit of 0 or less still yields one
            // row.
            if (i++ >= Math.max(1, limit)) break;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("artifactType", row.getNoCheckSimple("artifactType"));
            item.put("artifactSubType", row.getNoCheckSimple("artifactSubType"));
            item.put("artifactName", row.getNoCheckSimple("artifactName"));
            item.put("hitCount", row.getNoCheckSimple("hitCount"));
            item.put("totalTimeMillis", row.getNoCheckSimple("totalTimeMillis"));
            item.put("maxTimeMillis", row.getNoCheckSimple("maxTimeMillis"));
            item.put("slowHitCount", row.getNoCheckSimple("slowHitCount"));
            list.add(item);
        }
        return list;
    }

    /**
     * Counts rows whose field falls inside the window, both ends inclusive; an undefined entity
     * counts as zero.
     */
    private long countByDate(ExecutionContext ec, String entity, String field, Timestamp fromTs, Timestamp thruTs) {
        if (!entityExists(ec, entity)) return 0;
        return ec.getEntity().find(entity).condition(field, ">=", fromTs).condition(field, "<=", thruTs).count();
    }

    /**
     * Checks three fixed thresholds: a metrics error rate of at least 5%, a 24h slow-call share of
     * at least 10%, and 50 or more pending tasks. Rates are fractions, so 0.0731 appears as 7.31%
     * in the message. When none fires, a single info alert is returned, so the list is never
     * empty.
     */
    private List<Map<String, Object>> buildAlerts(Map<String, Object> metrics, Map<String, Object> inv24h, long pendingWorkflowTasks) {
        List<Map<String, Object>> alerts = new ArrayList<>();
        // errorRate comes from the totals map of the metrics snapshot; a missing map or value
        // reads as 0 and raises no alert.
        double errorRate = toDouble(nested(metrics, "totals", "errorRate"));
        if (errorRate >= 0.05) {
            alerts.add(alert("api-error-rate", "high", "API 错误率偏高", String.format(Locale.ROOT, "当前错误率 %.2f%%", errorRate * 100), "优先排查错误热点端点"));
        }
        double slowRate = toDouble(inv24h.get("slowRateLast24h"));
        if (slowRate >= 0.10) {
            alerts.add(alert("api-slow-rate", "medium", "慢调用比例偏高", String.format(Locale.ROOT, "近24小时慢调用比例 %.2f%%", slowRate * 100), "优先优化慢调用接口"));
        }
        if (pendingWorkflowTasks >= 50) {
            alerts.add(alert("workflow-pending", "medium", "审批待办积压", "当前待办任务数 " + pendingWorkflowTasks, "建议分配处理人并清理积压"));
        }
        if (alerts.isEmpty()) {
            alerts.add(alert("ops-stable", "info", "系统运行平稳", "当前未检测到高风险告警", "继续保持监控"));
        }
        return alerts;
    }

    /**
     * Fixed relative paths. Map.of gives an immutable map whose iteration order is unspecified,
     * unlike the LinkedHashMaps used elsewhere.
     */
    private static Map<String, Object> diagnosticsLinks() {
        return Map.of(
                "docs", "/docs",
                "redoc", "/redoc",
                "openapi", "/openapi.json",
                "metrics", "/api/v1/metrics",
                "ready", "/api/v1/ready",
                "reporting", "/api/v1/reporting/reports",
                "audit", "/api/v1/audit/business",
                "apiInvocation", "/api/v1/audit/api-invocations",
                "opsSummary", "/api/v1/ops/summary");
    }

    /**
     * Creates one template entry; categoryTags holds the given list, which listReportTemplates
     * searches.
     */
    private static Map<String, Object> template(String reportId, String title, String moduleType, List<String> tags, String description, List<String> formats) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("reportId", reportId);
        item.put("title", title);
        item.put("moduleType", moduleType);
        item.put("categoryTags", tags);
        item.put("description", description);
        item.put("exportFormats", formats);
        return item;
    }

    /**
     * Wraps report rows in the common result shape, with columns derived from the rows' keys, so
     * an empty report has no columns. No error key is ever set, so isError treats any result built
     * here as success.
     */
    private static Map<String, Object> reportResult(String reportId, String title, List<String> categoryTags,
                                                    List<Map<String, Object>> rows, Map<String, Object> summary,
                                                    Map<String, Object> params) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("reportId", reportId);
        result.put("title", title);
        result.put("categoryTags", categoryTags);
        result.put("generatedAt", Instant.now().toString());
        result.put("parameters", params == null ? Map.of() : params);
        result.put("rows", rows);
        result.put("summary", summary == null ? Map.of() : summary);
        result.put("columns", columns(rows));
        return result;
    }

    /**
     * Reads the rows list back out of a report map for CSV export, skipping entries that are not
     * maps; a missing or non-list value gives an empty list.
     */
    private static List<Map<String, Object>> rows(Map<String, Object> report) {
        Object raw = report.get("rows");
        if (raw instanceof List<?>) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : (List<?>) raw) {
                if (item instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> typed = (Map<String, Object>) item;
                    out.add(typed);
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * Unions the row keys in first-seen order, so a key present only in later rows is appended at
     * the end and earlier rows get empty cells for it in the CSV.
     */
    private static List<String> columns(List<Map<String, Object>> rows) {
        List<String> cols = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            for (String key : row.keySet()) {
                if (!cols.contains(key)) cols.add(key);
            }
        }
        return cols;
    }

    /**
     * Copies the artifact-hit fields shared by the invocation list and the performance report, so
     * both expose the same row shape.
     */
    private static Map<String, Object> apiHitRow(EntityValue row) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("hitId", row.getNoCheckSimple("hitId"));
        item.put("visitId", row.getNoCheckSimple("visitId"));
        item.put("userId", row.getNoCheckSimple("userId"));
        item.put("artifactType", row.getNoCheckSimple("artifactType"));
        item.put("artifactSubType", row.getNoCheckSimple("artifactSubType"));
        item.put("artifactName", row.getNoCheckSimple("artifactName"));
        item.put("startDateTime", row.getNoCheckSimple("startDateTime"));
        item.put("runningTimeMillis", row.getNoCheckSimple("runningTimeMillis"));
        item.put("isSlowHit", row.getNoCheckSimple("isSlowHit"));
        item.put("wasError", row.getNoCheckSimple("wasError"));
        item.put("requestUrl", row.getNoCheckSimple("requestUrl"));
        item.put("errorMessage", row.getNoCheckSimple("errorMessage"));
        return item;
    }

    /**
     * businessId must equal the row's trimmed value exactly, while actionType, already lowercased
     * by the caller, must be a substring of the lowercased row value. A row without a readable
     * eventTime is dropped whenever either date bound is set, and both bounds are inclusive.
     */
    private static boolean matchAudit(Map<String, Object> row, String businessId, String actionType, Timestamp fromTs, Timestamp thruTs) {
        if (!isBlank(businessId) && !Objects.equals(str(row.get("businessId")), businessId)) return false;
        if (!isBlank(actionType) && !contains(lower(row.get("actionType")), actionType)) return false;
        Timestamp event = eventTime(row);
        if (fromTs != null && (event == null || event.before(fromTs))) return false;
        if (thruTs != null && (event == null || event.after(thruTs))) return false;
        return true;
    }

    /**
     * Null on either side means no match, so a filter never matches a missing field.
     */
    private static boolean contains(String source, String target) {
        return source != null && target != null && source.contains(target);
    }

    /**
     * Accepts the several time types the sources may store and returns null for anything
     * unreadable, which matchAudit and the sort both rely on.
     */
    private static Timestamp eventTime(Map<String, Object> row) {
        return castTs(row.get("eventTime"));
    }

    /**
     * Page numbers start at 0; a negative index becomes 0 and a non-positive size becomes 20. With
     * 45 rows, index 2 and size 20, the offset is 40, the page holds rows 40 to 44, and totalPages
     * is ceil(45/20) = 3. An index past the end returns an empty page with the same totals.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> source, int pageIndex, int pageSize) {
        int index = Math.max(0, pageIndex);
        int size = pageSize > 0 ? pageSize : 20;
        int total = source.size();
        int offset = index * size;
        int to = Math.min(offset + size, total);
        // The sublist is copied so the page does not stay a view over the full list.
        List<Map<String, Object>> page = offset >= total ? List.of() : new ArrayList<>(source.subList(offset, to));
        int pages = total == 0 ? 0 : (int) Math.ceil((double) total / (double) size);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", page);
        result.put("pageIndex", index);
        result.put("pageSize", size);
        result.put("totalCount", total);
        result.put("totalPages", pages);
        return result;
    }

    /**
     * Writes one header line from the column union and one line per row, each ending in a newline;
     * with no rows the result is empty.
     */
    private static String toCsv(List<Map<String, Object>> rows) {
        List<String> columns = columns(rows);
        StringBuilder sb = new StringBuilder();
        if (!columns.isEmpty()) {
            sb.append(String.join(",", columns)).append('\n');
        }
        for (Map<String, Object> row : rows) {
            List<String> vals = new ArrayList<>();
            for (String col : columns) {
                vals.add(csvValue(row.get(col)));
            }
            sb.append(String.join(",", vals)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Null becomes an empty cell, and maps or lists are serialized to JSON text. Quotes are
     * doubled, and the cell is wrapped in quotes when it holds a comma, quote, CR or LF, so a"b,c
     * becomes "a""b,c".
     */
    private static String csvValue(Object raw) {
        String value;
        if (raw == null) {
            value = "";
        } else if (raw instanceof Map<?, ?> || raw instanceof List<?>) {
            try {
                value = objectMapper.writeValueAsString(raw);
            } catch (Exception ignored) {
                value = String.valueOf(raw);
            }
        } else {
            value = String.valueOf(raw);
        }
        boolean quote = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
        value = value.replace("\"", "\"\"");
        return quote ? "\"" + value + "\"" : value;
    }

    /**
     * Each alert gets its own timestamp at creation time.
     */
    private static Map<String, Object> alert(String id, String level, String title, String message, String suggestion) {
        Map<String, Object> alert = new LinkedHashMap<>();
        alert.put("alertId", id);
        alert.put("level", level);
        alert.put("title", title);
        alert.put("message", message);
        alert.put("suggestion", suggestion);
        alert.put("generatedAt", Instant.now().toString());
        return alert;
    }

    /**
     * Returns null when the source is null, the first key is missing, or its value is not a map.
     */
    private static Object nested(Map<String, Object> source, String key1, String key2) {
        Object level1 = source == null ? null : source.get(key1);
        if (level1 instanceof Map<?, ?>) {
            return ((Map<?, ?>) level1).get(key2);
        }
        return null;
    }

    /**
     * Parses the trimmed text as JSON into maps, lists or scalars, so stored text 42 becomes the
     * number 42. Text that is not JSON is returned as the string, and blank text gives null.
     */
    private static Object safeJson(Object raw) {
        String value = str(raw);
        if (value == null) return null;
        try {
            return objectMapper.readValue(value, Object.class);
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Looks up the definition through the implementation facade; any exception, including a facade
     * of another type, is treated as the entity not existing.
     */
    private static boolean entityExists(ExecutionContext ec, String entityName) {
        try {
            return ((EntityFacadeImpl) ec.getEntity()).getEntityDefinition(entityName) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Works like toTimestamp, but without the end-of-day widening and without LocalDate support,
     * so a date-only string stored in a row reads as midnight.
     */
    private static Timestamp castTs(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp) return (Timestamp) raw;
        if (raw instanceof Date) return new Timestamp(((Date) raw).getTime());
        if (raw instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) raw);
        if (raw instanceof String) return toTimestamp((String) raw, false);
        return null;
    }

    /**
     * Accepts timestamp objects directly and parses strings in three forms: yyyy-MM-dd, or a date
     * and time joined by T or a space, with or without seconds. A 16-character value such as
     * yyyy-MM-ddTHH:mm gets :00 appended. Any length other than 19 after that, such as a value
     * with fractional seconds or a zone, yields null rather than an error.
     */
    private static Timestamp toTimestamp(Object raw, boolean endOfDay) {
        if (raw == null) return null;
        if (raw instanceof Timestamp) return (Timestamp) raw;
        if (raw instanceof Date) return new Timestamp(((Date) raw).getTime());
        if (raw instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) raw);
        if (raw instanceof LocalDate) {
            LocalDate d = (LocalDate) raw;
            // endOfDay turns a bare date into 23:59:59 of that day for upper bounds, while lower
            // bounds use midnight.
            return Timestamp.valueOf(endOfDay ? d.atTime(23, 59, 59) : d.atStartOfDay());
        }
        if (raw instanceof String) {
            String v = ((String) raw).trim();
            if (v.isEmpty()) return null;
            try {
                if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    LocalDate d = LocalDate.parse(v, DateTimeFormatter.ISO_LOCAL_DATE);
                    return Timestamp.valueOf(endOfDay ? d.atTime(23, 59, 59) : d.atStartOfDay());
                }
                String normalized = v.replace("T", " ");
                if (normalized.length() == 16) normalized = normalized + ":00";
                if (normalized.length() != 19) return null;
                // Timestamp.valueOf reads the value in the JVM's default time zone and throws on a
                // malformed value, which the catch turns into null.
                return Timestamp.valueOf(normalized);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a fraction, or 0 when the denominator is zero or negative: 3 errors out of 40 hits
     * gives 0.075.
     */
    private static double ratio(long a, long b) {
        return b <= 0 ? 0D : (double) a / (double) b;
    }

    /**
     * Numbers other than BigDecimal go through doubleValue, so a long running time of 3 becomes
     * 3.0; null, unparseable strings and other types become zero.
     */
    private static BigDecimal decimal(Object raw) {
        if (raw == null) return BigDecimal.ZERO;
        if (raw instanceof BigDecimal) return (BigDecimal) raw;
        if (raw instanceof Number) return BigDecimal.valueOf(((Number) raw).doubleValue());
        if (raw instanceof String) {
            try {
                return new BigDecimal(((String) raw).trim());
            } catch (Exception ignored) {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Missing or unparseable values read as 0, which keeps the threshold checks from firing.
     */
    private static double toDouble(Object raw) {
        if (raw == null) return 0D;
        if (raw instanceof Number) return ((Number) raw).doubleValue();
        if (raw instanceof String) {
            try {
                return Double.parseDouble(((String) raw).trim());
            } catch (Exception ignored) {
                return 0D;
            }
        }
        return 0D;
    }

    /**
     * Case-insensitive after trimming: "Yes" gives Y, "0" gives N, and "maybe" or blank gives
     * null.
     */
    private static String yesNo(String raw) {
        String value = lower(raw);
        if (value == null) return null;
        if (List.of("y", "yes", "true", "1").contains(value)) return "Y";
        if (List.of("n", "no", "false", "0").contains(value)) return "N";
        return null;
    }

    /**
     * Only PUBLIC, INTERNAL, CONFIDENTIAL and SECRET are kept, matched case-insensitively after
     * trimming; blank or unknown values such as TOP become INTERNAL.
     */
    private static String normalizeClassification(String value) {
        if (isBlank(value)) return "INTERNAL";
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "PUBLIC", "INTERNAL", "CONFIDENTIAL", "SECRET" -> normalized;
            default -> "INTERNAL";
        };
    }

    /**
     * Lowercases with the root locale so the result does not depend on the server's default
     * locale.
     */
    private static String lower(Object raw) {
        String value = str(raw);
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Trims the value and maps blank to null, so every caller treats an empty string like a
     * missing value; non-strings are converted with String.valueOf.
     */
    private static String str(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first value that is not null or whitespace, or null if there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    /**
     * Only the key's presence counts, not its value; error() always sets it.
     */
    private static boolean isError(Map<String, Object> result) {
        return result != null && result.containsKey("error");
    }

    /**
     * Error responses share this shape: error set to true, a code such as VALIDATION_ERROR or
     * RESOURCE_NOT_FOUND, and a message.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("error", true);
        err.put("errorCode", code);
        err.put("errorMessage", message);
        return err;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
