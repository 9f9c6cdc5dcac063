/*
 * Runs a simulated, memory-only data-migration workflow: it checks a request against one of a
 * fixed set of migration templates, turns planned record counts into a recorded execution, and can
 * later roll that execution back. It also filters a fixed environment-compatibility matrix,
 * compares a target environment's latency and error rate with a baseline from the metrics service,
 * and classifies API contracts before and after an upgrade. Executions, environment runs and
 * upgrade checks each go into their own concurrent map under ids from one shared counter.
 * generateMigrationReport needs an execution created first and adds the newest stored environment
 * run and upgrade check, if any exist. Failures come back as maps carrying an "error" key instead
 * of exceptions.
 */
package org.cyrono.rest.service;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.cyrono.context.ExecutionContextFactory;

public class DataMigrationValidationService {

    /**
     * Fixed catalog of three templates. Each template's "validationRules" list names the request
     * flags that validateTemplateInternal reads. listTemplates hands out copies of these maps,
     * while findTemplate returns the catalog map itself.
     */
    private static final List<Map<String, Object>> TEMPLATE_CATALOG = List.of(
            template("master-data-cutover", "主数据迁移模板", "master-data", "主数据主档、编码规则和多版本结构迁移", "优先按批次回滚并恢复主数据索引",
                    List.of("sourceConnected", "targetReady", "mappingComplete", "rollbackScriptReady")),
            template("transaction-history-cutover", "业务流水迁移模板", "transaction", "订单、采购、库存、成本业务流水迁移", "按业务对象范围回滚并重放事件",
                    List.of("sourceConnected", "targetReady", "mappingComplete", "checkpointSnapshot")),
            template("api-contract-alignment", "接口契约迁移模板", "integration", "升级前后 API 契约基线对齐与兼容校验", "回切旧版本网关并恢复契约快照",
                    List.of("apiContractSnapshot", "consumerImpactReviewed", "rollbackScriptReady"))
    );

    private final ExecutionContextFactory ecf;
    private final ApiMetricsService metricsService;

    /**
     * One counter feeds every id prefix (MIG, RBK, DVC, UCC), so the trailing number is unique
     * across all record kinds within one instance, even when two ids share the same second.
     */
    private final AtomicLong sequence = new AtomicLong(1);
    /**
     * Keyed by executionId. rollbackExecution replaces an entry with a new map instead of changing
     * the stored one in place.
     */
    private final ConcurrentHashMap<String, Map<String, Object>> executionStore = new ConcurrentHashMap<>();
    /**
     * These two stores keep every run. generateMigrationReport reads only the entry whose
     * generatedAt text sorts highest in each.
     */
    private final ConcurrentHashMap<String, Map<String, Object>> domesticValidationStore = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Map<String, Object>> upgradeCheckStore = new ConcurrentHashMap<>();

    public DataMigrationValidationService(ExecutionContextFactory ecf, ApiMetricsService metricsService) {
        this.ecf = ecf;
        this.metricsService = metricsService;
    }

    /**
     * Each filter is trimmed, lowercased and matched as a substring, and a null or blank filter is
     * skipped. For example, domainTag " TRANS " becomes "trans", which is contained only in
     * "transaction", so one template is returned. A keyword matches if it appears in the id, title
     * or description.
     */
    public Map<String, Object> listTemplates(String domainTag, String keyword) {
        String domain = lower(domainTag);
        String q = lower(keyword);
        List<Map<String, Object>> templates = new ArrayList<>();
        for (Map<String, Object> row : TEMPLATE_CATALOG) {
            if (!isBlank(domain) && !contains(lower(row.get("domainTag")), domain)) continue;
            if (!isBlank(q)
                    && !contains(lower(row.get("templateId")), q)
                    && !contains(lower(row.get("title")), q)
                    && !contains(lower(row.get("description")), q)) {
                continue;
            }
            templates.add(new LinkedHashMap<>(row));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("templates", templates);
        result.put("totalCount", templates.size());
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /**
     * The id is matched case-insensitively through findTemplate. Null params become an empty map,
     * so every rule falls back to passing.
     */
    public Map<String, Object> validateTemplate(String templateId, Map<String, Object> params) {
        Map<String, Object> template = findTemplate(templateId);
        if (template == null) return error("RESOURCE_NOT_FOUND", "Unsupported templateId: " + templateId);
        Map<String, Object> input = params == null ? Map.of() : params;
        return validateTemplateInternal(template, input);
    }

    /**
     * The steps run in order: templateId is required, the template must exist, and validation must
     * not block unless allowWarnings is truthy. Only after that are the record counts derived and
     * the execution stored.
     */
    public Map<String, Object> createExecution(Map<String, Object> params) {
        Map<String, Object> input = params == null ? Map.of() : params;
        String templateId = str(input.get("templateId"));
        if (isBlank(templateId)) return error("VALIDATION_ERROR", "templateId is required");

        Map<String, Object> template = findTemplate(templateId);
        if (template == null) return error("RESOURCE_NOT_FOUND", "Unsupported templateId: " + templateId);

        Map<String, Object> validation = validateTemplateInternal(template, input);
        if (isError(validation)) return validation;
        boolean passed = Boolean.TRUE.equals(validation.get("passed"));
        // "passed" is false only when a BLOCK-level rule fails. WARN-level failures never reach
        // this gate.
        if (!passed && !toBoolean(input.get("allowWarnings"), false)) {
            return error("VALIDATION_ERROR", "Template validation has blocking failures");
        }

        // The defaults trace as 500 planned × 0.985 = 492.5, which Math.round makes 493 migrated,
        // so 7 records fail and the status is COMPLETED_WITH_WARNINGS. A supplied rate of 0.2 is
        // clamped up to 0.5, which gives 250 migrated out of 500.
        long plannedRecords = toLong(input.get("plannedRecords"), 500);
        double successRate = toDouble(input.get("successRate"), 0.985);
        successRate = Math.min(1.0d, Math.max(0.5d, successRate));
        long migratedRecords = Math.round(plannedRecords * successRate);
        // Floored at zero so rounding can never report negative failures. A successRate of 1.0
        // gives 0 failed and a plain COMPLETED status.
        long failedRecords = Math.max(0, plannedRecords - migratedRecords);
        String status = failedRecords > 0 ? "COMPLETED_WITH_WARNINGS" : "COMPLETED";

        String executionId = nextId("MIG");
        Instant now = Instant.now();
        List<Map<String, Object>> auditTrail = new ArrayList<>();
        // The PRECHECK entry is always PASS, because reaching this point means validation passed
        // or warnings were allowed.
        auditTrail.add(audit("PRECHECK", "PASS", "模板校验完成"));
        auditTrail.add(audit("MIGRATION", failedRecords > 0 ? "WARN" : "PASS", "批量执行完成，迁移 " + migratedRecords + " 条，失败 " + failedRecords + " 条"));
        auditTrail.add(audit("AUDIT", "PASS", "结果审计入库（内存审计轨迹）"));

        Map<String, Object> execution = new LinkedHashMap<>();
        execution.put("executionId", executionId);
        execution.put("templateId", template.get("templateId"));
        execution.put("templateTitle", template.get("title"));
        execution.put("status", status);
        // startedAt is fixed at 30 seconds before finishedAt rather than measured.
        execution.put("startedAt", now.minusSeconds(30L).toString());
        execution.put("finishedAt", now.toString());
        execution.put("plannedRecords", plannedRecords);
        execution.put("migratedRecords", migratedRecords);
        execution.put("failedRecords", failedRecords);
        execution.put("rollbackAvailable", true);
        execution.put("validationResult", validation);
        execution.put("auditTrail", auditTrail);
        // The full request is kept as a copy, including control keys such as templateId and
        // allowWarnings.
        execution.put("parameters", new LinkedHashMap<>(input));
        executionStore.put(executionId, execution);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("executionId", executionId);
        result.put("status", status);
        result.put("summary", executionSummary(execution));
        result.put("execution", execution);
        return result;
    }

    /**
     * Returns a top-level copy of the stored map. Nested lists and maps such as auditTrail are
     * still the stored objects.
     */
    public Map<String, Object> getExecution(String executionId) {
        String id = str(executionId);
        if (isBlank(id)) return error("VALIDATION_ERROR", "executionId is required");
        Map<String, Object> execution = executionStore.get(id);
        if (execution == null) return error("RESOURCE_NOT_FOUND", "Execution not found: " + executionId);
        return new LinkedHashMap<>(execution);
    }

    /**
     * Rollback is idempotent. An execution already ROLLED_BACK is returned as a copy, with no new
     * audit entry, and the new reason and operator are ignored.
     */
    public Map<String, Object> rollbackExecution(String executionId, Map<String, Object> params) {
        String id = str(executionId);
        if (isBlank(id)) return error("VALIDATION_ERROR", "executionId is required");
        Map<String, Object> existing = executionStore.get(id);
        if (existing == null) return error("RESOURCE_NOT_FOUND", "Execution not found: " + executionId);

        if ("ROLLED_BACK".equals(existing.get("status"))) {
            return new LinkedHashMap<>(existing);
        }

        Map<String, Object> input = params == null ? Map.of() : params;
        String reason = firstNonBlank(str(input.get("reason")), "manual-rollback");
        String operator = firstNonBlank(str(input.get("operator")), "system");
        // The whole migrated count is reported as rolled back. For the default execution above,
        // that is 493 records.
        long rollbackRecords = toLong(existing.get("migratedRecords"), 0L);

        Map<String, Object> rollback = new LinkedHashMap<>();
        rollback.put("rollbackId", nextId("RBK"));
        rollback.put("reason", reason);
        rollback.put("operator", operator);
        rollback.put("rolledBackRecords", rollbackRecords);
        rollback.put("rolledBackAt", Instant.now().toString());

        // Works on a copy and a rebuilt audit list, then swaps the stored entry. The previous map
        // and its audit list stay unchanged for anyone still holding them.
        Map<String, Object> updated = new LinkedHashMap<>(existing);
        updated.put("status", "ROLLED_BACK");
        updated.put("rollback", rollback);
        List<Map<String, Object>> audits = toAuditTrail(updated.get("auditTrail"));
        audits.add(audit("ROLLBACK", "PASS", "执行回滚完成，回滚 " + rollbackRecords + " 条记录"));
        updated.put("auditTrail", audits);
        executionStore.put(id, updated);
        return updated;
    }

    /**
     * Every non-blank filter must match as a case-insensitive substring of its column, so the
     * filters combine with AND. The counts cover only the rows that survive. A filter that matches
     * nothing yields an empty matrix, totalCount 0 and all three counts 0.
     */
    public Map<String, Object> listDomesticMatrix(String os, String db, String cpu, String middleware) {
        String osFilter = lower(os);
        String dbFilter = lower(db);
        String cpuFilter = lower(cpu);
        String middlewareFilter = lower(middleware);

        List<Map<String, Object>> rows = new ArrayList<>();
        // domesticMatrixRows builds new maps on each call, so the rows returned here are not
        // shared between requests.
        for (Map<String, Object> row : domesticMatrixRows()) {
            if (!isBlank(osFilter) && !contains(lower(row.get("os")), osFilter)) continue;
            if (!isBlank(dbFilter) && !contains(lower(row.get("db")), dbFilter)) continue;
            if (!isBlank(cpuFilter) && !contains(lower(row.get("cpu")), cpuFilter)) continue;
            if (!isBlank(middlewareFilter) && !contains(lower(row.get("middleware")), middlewareFilter)) continue;
            rows.add(row);
        }
        long pass = rows.stream().filter(item -> Objects.equals("PASS", item.get("status"))).count();
        long limited = rows.stream().filter(item -> Objects.equals("LIMITED", item.get("status"))).count();
        long unsupported = rows.stream().filter(item -> Objects.equals("UNSUPPORTED", item.get("status"))).count();
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("passCount", pass);
        summary.put("limitedCount", limited);
        summary.put("unsupportedCount", unsupported);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("matrix", rows);
        result.put("totalCount", rows.size());
        result.put("summary", summary);
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /**
     * With no environment given, the defaults equal the first matrix row, so a bare call finds a
     * PASS row.
     */
    public Map<String, Object> runDomesticValidation(Map<String, Object> params) {
        Map<String, Object> input = params == null ? Map.of() : params;
        String os = firstNonBlank(str(input.get("os")), "openEuler 22.03");
        String db = firstNonBlank(str(input.get("db")), "openGauss 5.0");
        String cpu = firstNonBlank(str(input.get("cpu")), "Kunpeng 920");
        String middleware = firstNonBlank(str(input.get("middleware")), "TongWeb 7");

        Map<String, Object> baseline = baselinePerformance();
        double baselineAvg = toDouble(baseline.get("avgDurationMs"), 1.0);
        double baselineErrorRate = toDouble(baseline.get("errorRate"), 0.01);
        // The default target latency is the baseline plus 8%: a 100 ms baseline gives 108 ms and a
        // ratio of 0.08, under the 0.20 limit. The default target error rate is at least 0.01.
        // With a baseline of 0.005, that gives (0.01 − 0.005) / 0.005 = 1.0, above the 0.30 limit,
        // so stability is reported as WARN.
        double targetAvg = toDouble(input.get("targetAvgDurationMs"), baselineAvg * 1.08d);
        double targetErrorRate = toDouble(input.get("targetErrorRate"), Math.max(0.01d, baselineErrorRate));

        // The denominators are floored at 1 ms and 0.001 so that a zero baseline cannot divide by
        // zero. A 0.5 ms baseline is therefore divided by 1.
        double latencyDeltaRatio = (targetAvg - baselineAvg) / Math.max(1.0d, baselineAvg);
        double errorDeltaRatio = (targetErrorRate - baselineErrorRate) / Math.max(0.001d, baselineErrorRate);

        // Unlike the listing filter, this needs all four fields equal, ignoring case. A partial
        // name gives no match, which becomes UNSUPPORTED.
        Map<String, Object> matrixHit = matchMatrix(os, db, cpu, middleware);
        String matrixStatus = matrixHit == null ? "UNSUPPORTED" : str(matrixHit.get("status"));

        boolean latencyPass = latencyDeltaRatio <= 0.20d;
        boolean errorPass = errorDeltaRatio <= 0.30d;
        boolean matrixPass = "PASS".equals(matrixStatus) || "LIMITED".equals(matrixStatus);
        // An environment missing from the matrix always gives FAIL. A supported one only drops to
        // WARN when latency or error rate exceeds its limit.
        String overallStatus = latencyPass && errorPass && matrixPass ? "PASS" : (matrixPass ? "WARN" : "FAIL");

        List<Map<String, Object>> checks = new ArrayList<>();
        checks.add(check("matrix-compatibility", matrixPass ? "PASS" : "FAIL", "环境矩阵状态：" + firstNonBlank(matrixStatus, "UNSUPPORTED")));
        checks.add(check("performance-latency", latencyPass ? "PASS" : "WARN", "平均响应时间变化 " + pct(latencyDeltaRatio)));
        checks.add(check("stability-error-rate", errorPass ? "PASS" : "WARN", "错误率变化 " + pct(errorDeltaRatio)));

        Map<String, Object> comparison = new LinkedHashMap<>();
        comparison.put("baselineAvgDurationMs", baselineAvg);
        comparison.put("targetAvgDurationMs", targetAvg);
        comparison.put("latencyDeltaRatio", latencyDeltaRatio);
        comparison.put("baselineErrorRate", baselineErrorRate);
        comparison.put("targetErrorRate", targetErrorRate);
        comparison.put("errorRateDeltaRatio", errorDeltaRatio);

        String runId = nextId("DVC");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("runId", runId);
        result.put("targetEnvironment", Map.of("os", os, "db", db, "cpu", cpu, "middleware", middleware));
        result.put("matrixMatch", matrixHit);
        result.put("comparison", comparison);
        result.put("checks", checks);
        result.put("overallStatus", overallStatus);
        result.put("generatedAt", Instant.now().toString());

        domesticValidationStore.put(runId, result);
        return result;
    }

    /**
     * Each contract is FAIL if breaking, even when it is also deprecated, then WARN if deprecated,
     * else PASS. The overall result takes the worst status present. With no apiContracts, the
     * three built-in contracts include one deprecated entry, giving WARN with total 3, pass 2,
     * warn 1, fail 0.
     */
    public Map<String, Object> checkUpgradeCompatibility(Map<String, Object> params) {
        Map<String, Object> input = params == null ? Map.of() : params;
        String beforeVersion = firstNonBlank(str(input.get("beforeVersion")), "cyrono-legacy");
        String afterVersion = firstNonBlank(str(input.get("afterVersion")), "331-poc-rest");

        List<Map<String, Object>> contracts = normalizeContracts(input.get("apiContracts"));
        int pass = 0;
        int warn = 0;
        int fail = 0;
        List<Map<String, Object>> checks = new ArrayList<>();
        for (Map<String, Object> contract : contracts) {
            String name = firstNonBlank(str(contract.get("name")), "unknown-contract");
            boolean breaking = toBoolean(contract.get("breaking"), false);
            boolean deprecated = toBoolean(contract.get("deprecated"), false);
            String status = breaking ? "FAIL" : (deprecated ? "WARN" : "PASS");
            if ("PASS".equals(status)) pass++;
            else if ("WARN".equals(status)) warn++;
            else fail++;

            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", name);
            item.put("before", contract.get("before"));
            item.put("after", contract.get("after"));
            item.put("status", status);
            item.put("message", breaking ? "存在破坏性变更，需升级适配"
                    : deprecated ? "存在废弃字段，建议提前整改"
                    : "接口契约兼容");
            checks.add(item);
        }

        String overall = fail > 0 ? "FAIL" : (warn > 0 ? "WARN" : "PASS");
        String checkId = nextId("UCC");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("checkId", checkId);
        result.put("beforeVersion", beforeVersion);
        result.put("afterVersion", afterVersion);
        result.put("overallStatus", overall);
        result.put("summary", Map.of(
                "total", checks.size(),
                "pass", pass,
                "warn", warn,
                "fail", fail));
        result.put("contracts", checks);
        result.put("generatedAt", Instant.now().toString());
        upgradeCheckStore.put(checkId, result);
        return result;
    }

    /**
     * Uses getExecution, so a blank or unknown id returns the same error maps. The environment run
     * and upgrade check are the newest ones stored overall, not ones tied to this execution, and
     * either can be null if none was ever run.
     */
    public Map<String, Object> generateMigrationReport(String executionId) {
        Map<String, Object> execution = getExecution(executionId);
        if (isError(execution)) return execution;
        Map<String, Object> domestic = latest(domesticValidationStore);
        Map<String, Object> upgrade = latest(upgradeCheckStore);

        List<String> recommendations = new ArrayList<>();
        if (toLong(execution.get("failedRecords"), 0L) > 0) {
            recommendations.add("复核失败数据并执行补偿迁移后再切换主流量");
        }
        // Any environment status other than PASS, including WARN, adds a recommendation. For
        // upgrades, only FAIL does.
        if (domestic != null && !"PASS".equals(domestic.get("overallStatus"))) {
            recommendations.add("补充国产环境性能压测与稳定性长稳测试");
        }
        if (upgrade != null && "FAIL".equals(upgrade.get("overallStatus"))) {
            recommendations.add("先完成接口破坏性变更整改，再安排升级窗口");
        }
        // The go-ahead recommendation appears only when no earlier condition added anything.
        if (recommendations.isEmpty()) recommendations.add("可进入灰度切换阶段，并保持迁移审计持续观察");

        Map<String, Object> report = new LinkedHashMap<>();
        // Built from the raw argument, not the trimmed id that was used for the lookup.
        report.put("reportId", "RPT-" + executionId);
        report.put("execution", execution);
        report.put("domesticValidation", domestic);
        report.put("upgradeCompatibility", upgrade);
        report.put("recommendations", recommendations);
        report.put("generatedAt", Instant.now().toString());
        return report;
    }

    /**
     * Each rule id is read from params under the same key. A missing value or unrecognised text
     * counts as passing. checkpointSnapshot and consumerImpactReviewed are WARN-level, and every
     * other rule blocks. For example, mappingComplete "no" makes that check FAIL and sets passed
     * to false, while checkpointSnapshot false only gives a WARN check and passed stays true.
     */
    private Map<String, Object> validateTemplateInternal(Map<String, Object> template, Map<String, Object> params) {
        List<Map<String, Object>> checks = new ArrayList<>();
        boolean blockingFailed = false;
        Object rulesRaw = template.get("validationRules");
        // A missing or non-list rules value leaves no checks, and the result is passed.
        List<?> rules = rulesRaw instanceof List<?> list ? list : List.of();

        for (Object rule : rules) {
            String ruleId = str(rule);
            if (isBlank(ruleId)) continue;
            boolean pass = switch (ruleId) {
                case "sourceConnected" -> toBoolean(params.get("sourceConnected"), true);
                case "targetReady" -> toBoolean(params.get("targetReady"), true);
                case "mappingComplete" -> toBoolean(params.get("mappingComplete"), true);
                case "rollbackScriptReady" -> toBoolean(params.get("rollbackScriptReady"), true);
                case "checkpointSnapshot" -> toBoolean(params.get("checkpointSnapshot"), true);
                case "apiContractSnapshot" -> toBoolean(params.get("apiContractSnapshot"), true);
                case "consumerImpactReviewed" -> toBoolean(params.get("consumerImpactReviewed"), true);
                default -> true;
            };
            String level = ("checkpointSnapshot".equals(ruleId) || "consumerImpactReviewed".equals(ruleId)) ? "WARN" : "BLOCK";
            if (!pass && "BLOCK".equals(level)) blockingFailed = true;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("ruleId", ruleId);
            item.put("level", level);
            item.put("status", pass ? "PASS" : ("BLOCK".equals(level) ? "FAIL" : "WARN"));
            item.put("message", pass ? "校验通过" : "校验未通过");
            checks.add(item);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("templateId", template.get("templateId"));
        result.put("checks", checks);
        result.put("passed", !blockingFailed);
        result.put("blockingFailed", blockingFailed);
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    private Map<String, Object> executionSummary(Map<String, Object> execution) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("plannedRecords", execution.get("plannedRecords"));
        summary.put("migratedRecords", execution.get("migratedRecords"));
        summary.put("failedRecords", execution.get("failedRecords"));
        summary.put("status", execution.get("status"));
        return summary;
    }

    /**
     * Falls back to 100 ms and a 0.01 error rate when there is no metrics service or the snapshot
     * has no "totals" map. Each missing total falls back to its own default.
     */
    private Map<String, Object> baselinePerformance() {
        if (metricsService == null) return Map.of("avgDurationMs", 100.0d, "errorRate", 0.01d);
        Map<String, Object> snapshot = metricsService.snapshot();
        Object totalsRaw = snapshot.get("totals");
        if (totalsRaw instanceof Map<?, ?> totals) {
            return Map.of(
                    "avgDurationMs", toDouble(totals.get("avgDurationMs"), 100.0d),
                    "errorRate", toDouble(totals.get("errorRate"), 0.01d));
        }
        return Map.of("avgDurationMs", 100.0d, "errorRate", 0.01d);
    }

    private static Map<String, Object> template(String templateId, String title, String domainTag, String description,
                                                String rollbackStrategy, List<String> validationRules) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("templateId", templateId);
        item.put("title", title);
        item.put("domainTag", domainTag);
        item.put("description", description);
        item.put("rollbackStrategy", rollbackStrategy);
        item.put("validationRules", validationRules);
        return item;
    }

    /**
     * Four fixed rows, each either PASS or LIMITED. An environment absent from them is what yields
     * UNSUPPORTED in runDomesticValidation.
     */
    private static List<Map<String, Object>> domesticMatrixRows() {
        return List.of(
                matrix("M-001", "openEuler 22.03", "openGauss 5.0", "Kunpeng 920", "TongWeb 7", "PASS", "核心链路验证通过"),
                matrix("M-002", "Kylin V10", "Dameng 8", "Hygon C86", "Tomcat 9", "PASS", "迁移模板与回滚脚本可用"),
                matrix("M-003", "UOS 20", "MySQL 8.0", "Loongson 3A5000", "TongWeb 7", "LIMITED", "需补充高并发压测"),
                matrix("M-004", "openEuler 22.03", "openGauss 5.0", "Feiteng S2500", "TongWeb 7", "PASS", "升级兼容检查通过")
        );
    }

    private static Map<String, Object> matrix(String matrixId, String os, String db, String cpu, String middleware,
                                              String status, String notes) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("matrixId", matrixId);
        item.put("os", os);
        item.put("db", db);
        item.put("cpu", cpu);
        item.put("middleware", middleware);
        item.put("status", status);
        item.put("notes", notes);
        item.put("lastVerifiedAt", "2026-02-15T00:00:00Z");
        return item;
    }

    private static Map<String, Object> check(String id, String status, String message) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("checkId", id);
        item.put("status", status);
        item.put("message", message);
        return item;
    }

    private static Map<String, Object> audit(String stage, String status, String message) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("stage", stage);
        item.put("status", status);
        item.put("message", message);
        item.put("eventTime", Instant.now().toString());
        return item;
    }

    /**
     * Returns the first matching row. Null tells the caller the environment is unsupported.
     */
    private Map<String, Object> matchMatrix(String os, String db, String cpu, String middleware) {
        for (Map<String, Object> row : domesticMatrixRows()) {
            if (equalsIgnoreCase(str(row.get("os")), os)
                    && equalsIgnoreCase(str(row.get("db")), db)
                    && equalsIgnoreCase(str(row.get("cpu")), cpu)
                    && equalsIgnoreCase(str(row.get("middleware")), middleware)) {
                return row;
            }
        }
        return null;
    }

    /**
     * A non-empty list keeps only its Map elements, each normalised through contract(). If none
     * are maps, a single passing default contract is used. A missing, empty or non-list value
     * yields the three built-in contracts.
     */
    private static List<Map<String, Object>> normalizeContracts(Object raw) {
        if (raw instanceof List<?> list && !list.isEmpty()) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    out.add(contract(
                            str(map.get("name")),
                            str(map.get("before")),
                            str(map.get("after")),
                            toBoolean(map.get("breaking"), false),
                            toBoolean(map.get("deprecated"), false)
                    ));
                }
            }
            return out.isEmpty() ? List.of(contract("default-contract", "/legacy/default", "/api/v1/default", false, false)) : out;
        }
        return List.of(
                contract("reporting.reports", "/api/v1/reporting/reports", "/api/v1/reporting/reports", false, false),
                contract("audit.business", "/api/v1/audit/business", "/api/v1/audit/business", false, false),
                contract("migration.execution", "/legacy/migration/run", "/api/v1/migration/executions", false, true)
        );
    }

    /**
     * A blank name becomes "unknown-contract". The flags have already been parsed by the caller,
     * with false as the fallback.
     */
    private static Map<String, Object> contract(String name, String before, String after, boolean breaking, boolean deprecated) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", firstNonBlank(name, "unknown-contract"));
        item.put("before", before);
        item.put("after", after);
        item.put("breaking", breaking);
        item.put("deprecated", deprecated);
        return item;
    }

    /**
     * The id is trimmed and lowercased on both sides, so " Master-Data-Cutover " finds the first
     * template. Blank input returns null without scanning.
     */
    private Map<String, Object> findTemplate(String templateId) {
        String id = lower(templateId);
        if (isBlank(id)) return null;
        for (Map<String, Object> template : TEMPLATE_CATALOG) {
            if (Objects.equals(id, lower(template.get("templateId")))) return template;
        }
        return null;
    }

    /**
     * Copies each map entry into a new map and drops elements that are not maps. Anything other
     * than a list yields an empty, growable list, so the caller can always append.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toAuditTrail(Object raw) {
        if (raw instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) out.add(new LinkedHashMap<>((Map<String, Object>) map));
            }
            return out;
        }
        return new ArrayList<>();
    }

    /**
     * Picks the entry whose generatedAt string compares highest, which is plain text ordering.
     * Returns a top-level copy, or null when the store is empty.
     */
    private static Map<String, Object> latest(ConcurrentHashMap<String, Map<String, Object>> source) {
        return source.values().stream()
                .max(Comparator.comparing(item -> str(item.get("generatedAt")), Comparator.nullsLast(String::compareTo)))
                .map(LinkedHashMap::new)
                .orElse(null);
    }

    /**
     * The id has the form prefix, 14-digit UTC second stamp, then the counter, such as
     * "MIG-<stamp>-7". The counter keeps ids distinct when several are made in the same second.
     */
    private String nextId(String prefix) {
        String stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.now());
        return prefix + "-" + stamp + "-" + sequence.getAndIncrement();
    }

    /**
     * A ratio of 0.08 becomes "8.00%". Locale.ROOT keeps a dot as the decimal separator whatever
     * the server locale.
     */
    private static String pct(double ratio) {
        return String.format(Locale.ROOT, "%.2f%%", ratio * 100.0d);
    }

    private static boolean equalsIgnoreCase(String left, String right) {
        if (left == null || right == null) return false;
        return left.equalsIgnoreCase(right);
    }

    private static boolean contains(String source, String target) {
        return source != null && target != null && source.contains(target);
    }

    /**
     * Blank input becomes null through str, which is why every filter treats blank and absent the
     * same.
     */
    private static String lower(Object raw) {
        String value = str(raw);
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Non-string values go through String.valueOf before trimming. An empty result becomes null.
     */
    private static String str(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Boolean values pass through unchanged. Other values are lowercased and matched against fixed
     * words, so "Yes" and the number 1 are true and "FAIL" is false. Anything else, such as 2 or
     * "maybe", gives the fallback.
     */
    private static boolean toBoolean(Object raw, boolean fallback) {
        if (raw == null) return fallback;
        if (raw instanceof Boolean b) return b;
        String value = lower(raw);
        if (value == null) return fallback;
        if (List.of("y", "yes", "true", "1", "pass").contains(value)) return true;
        if (List.of("n", "no", "false", "0", "fail").contains(value)) return false;
        return fallback;
    }

    /**
     * A Number is truncated by longValue, so 12.9 becomes 12. The string "12.9" fails
     * Long.parseLong and returns the fallback.
     */
    private static long toLong(Object raw, long fallback) {
        if (raw == null) return fallback;
        if (raw instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(String.valueOf(raw).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Numbers convert directly, and text is parsed after trimming. Unparseable text such as "n/a"
     * returns the fallback instead of throwing.
     */
    private static double toDouble(Object raw, double fallback) {
        if (raw == null) return fallback;
        if (raw instanceof Number n) return n.doubleValue();
        try {
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first value that is not null or blank. If all are, or the array itself is null,
     * it returns null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    /**
     * Checks only that the key is present, not its value.
     */
    private static boolean isError(Map<String, Object> result) {
        return result != null && result.containsKey("error");
    }

    /**
     * Every error map has the same three keys. The "error" key alone is what isError looks for.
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
