/*
 * Serves a read-only support knowledge base as JSON-style maps. Context help, parameter templates,
 * error codes, optimization cases and manuals live in static in-memory catalogs that the list
 * methods filter with optional case-insensitive substring matches. Other methods read files under
 * a project root, delegate to the entity catalog and metrics services, or query the static
 * SupportTelemetryService. Successful lists share one shape built by listResult (rows, totalCount,
 * generatedAt). Failures come back as an error map built by error rather than as thrown
 * exceptions, so callers must check the "error" key. Catalog entries are copied into a new
 * LinkedHashMap before they are returned, so callers never receive the stored top-level maps.
 */
package org.cyrono.rest.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only final references set at construction; all catalog data is static, so instances can
 * share it without coordination.
 */
public class SupportKnowledgeService {

    /**
     * Help entries built by contextHelp. listContextHelp filters them on module, screen, title and
     * description, and getContextHelp looks them up by helpId ignoring case.
     */
    private static final List<Map<String, Object>> CONTEXT_HELP_ITEMS = List.of(
            contextHelp("help-workflow-start", "workflow", "workflow-approval-center", "审批实例发起指引", "F1",
                    "在审批中心发起实例时，优先补齐 moduleType/businessType/businessId，避免流程绑定缺失。",
                    List.of("/workflow-approval"),
                    List.of("/api/v1/workflows/instances", "/api/v1/workflows/definitions", "/api/v1/workflows/bindings")),
            contextHelp("help-reporting-filters", "reporting", "reporting-ops-center", "报表过滤配置指引", "F1",
                    "可按模块、关键字、日期范围组合过滤，支持执行后导出 JSON/CSV。",
                    List.of("/reporting-ops"),
                    List.of("/api/v1/reporting/reports", "/api/v1/reporting/reports/{reportId}/run", "/api/v1/reporting/reports/{reportId}/export")),
            contextHelp("help-admin-config", "admin", "system-config-view", "SPRO 风格参数配置指引", "F1",
                    "系统参数按安全白名单更新，先在模板中确认影响，再通过系统设置页面保存。",
                    List.of("/admin/config"),
                    List.of("/api/v1/admin/config", "/api/v1/config/parameter-templates")),
            contextHelp("help-audit-query", "audit", "audit-log-view", "变更审计查询指引", "F1",
                    "审计支持实体、用户、时间范围组合查询，建议先缩小时间窗口再按实体定位。",
                    List.of("/admin/audit", "/reporting-ops"),
                    List.of("/api/v1/audit/business", "/api/v1/audit/api-invocations", "/api/v1/help/error-incidents")),
            contextHelp("help-migration-rollback", "ops", "data-migration-validation-center", "高频回滚场景处理指引", "F1",
                    "发生批量异常时，优先执行回滚接口并保留审计证据，再进行数据修复。",
                    List.of("/data-migration-validation"),
                    List.of("/api/v1/migration/executions/{executionId}/rollback", "/api/v1/support/reverse-transaction-runbook"))
    );

    /**
     * Each template carries a list of field maps whose defaultValue is always a string, whatever
     * the declared type; for example the "number" field approvalLevels holds "3".
     */
    private static final List<Map<String, Object>> PARAMETER_TEMPLATES = List.of(
            parameterTemplate("tpl-workflow-approval", "workflow", "审批策略模板",
                    "适用于多级审批场景，覆盖审批人规则、超时升级、驳回回退策略。",
                    List.of(
                            field("approvalLevels", "number", "3", "审批层级数"),
                            field("assigneePolicy", "enum", "ROLE_CHAIN", "审批人分配策略"),
                            field("escalationHours", "number", "24", "超时升级小时数"),
                            field("allowRecall", "boolean", "true", "是否允许发起人撤回")
                    )),
            parameterTemplate("tpl-reporting-ops", "reporting", "报表筛选模板",
                    "适用于多筛选报表执行，支持模块/日期/动作类型组合。",
                    List.of(
                            field("moduleType", "string", "sales", "业务模块"),
                            field("fromDate", "date", "2026-01-01", "开始日期"),
                            field("thruDate", "date", "2026-12-31", "结束日期"),
                            field("actionType", "string", "APPROVE", "动作类型")
                    )),
            parameterTemplate("tpl-security-audit", "security", "安全审计模板",
                    "适用于三员管理和分级审计，覆盖权限审计和错误告警阈值。",
                    List.of(
                            field("auditRetentionDays", "number", "180", "审计保留天数"),
                            field("errorRateAlertThreshold", "number", "0.05", "错误率告警阈值"),
                            field("slowHitThresholdMs", "number", "1500", "慢调用阈值毫秒"),
                            field("classificationDefault", "enum", "INTERNAL", "默认分级标识")
                    ))
    );

    /**
     * The module of each code is not written here: errorCode derives it through inferModuleByCode
     * when the class loads. TOKEN_EXPIRED becomes "security", DUPLICATE_ERROR becomes "business"
     * and FORBIDDEN becomes "platform". Entries are not in alphabetical order; listErrorCodes
     * sorts them.
     */
    private static final List<Map<String, Object>> ERROR_CODE_CATALOG = List.of(
            errorCode("VALIDATION_ERROR", "medium", "参数校验失败",
                    "接口入参不满足业务规则或缺失必填项",
                    List.of("核对请求体字段是否完整", "检查字段类型和枚举值", "参考 /api/v1/config/parameter-templates 模板")),
            errorCode("RESOURCE_NOT_FOUND", "medium", "资源不存在",
                    "查询目标不存在或 ID 无效",
                    List.of("确认业务 ID/主键是否正确", "通过列表接口确认资源是否已删除", "检查环境数据初始化情况")),
            errorCode("AUTHENTICATION_REQUIRED", "high", "认证失败",
                    "缺少或无效认证信息",
                    List.of("检查 Authorization 头是否带 Bearer Token", "确认 access token 未过期", "必要时执行刷新登录")),
            errorCode("TOKEN_EXPIRED", "high", "令牌过期",
                    "访问令牌超过有效期",
                    List.of("先调用刷新令牌接口", "失败时重新登录获取新 token", "检查服务端时钟同步")),
            errorCode("PERMISSION_DENIED", "high", "权限不足",
                    "用户已认证但无目标接口权限",
                    List.of("校验用户角色/权限映射", "检查 RBAC 路由策略", "使用权限手册完成角色配置")),
            errorCode("FORBIDDEN", "high", "业务状态禁止",
                    "当前状态不允许执行目标操作",
                    List.of("检查状态机允许的流转", "核对资源当前状态", "按回滚手册处理不一致状态")),
            errorCode("DUPLICATE_ERROR", "medium", "重复数据",
                    "唯一约束或业务唯一键冲突",
                    List.of("核查业务编号是否重复", "按审计日志定位重复创建来源", "必要时执行冲销/回滚后重试")),
            errorCode("INTERNAL_ERROR", "critical", "系统内部错误",
                    "运行时异常或依赖失败",
                    List.of("先查询错误实例与接口日志", "按故障手册定位链路节点", "必要时执行回滚并保留审计证据"))
    );

    /**
     * Fixed cases that listOptimizationCases always returns first. It may then append up to two
     * cases built from live metrics.
     */
    private static final List<Map<String, Object>> OPTIMIZATION_CASES = List.of(
            optimizationCase("opt-case-workflow-throughput", "审批流程效率优化示例", "workflow",
                    "基于待办积压和节点耗时推荐并行审批策略，减少审批周期。",
                    List.of("提高审批人命中率", "开启超时升级策略", "按模块划分审批池")),
            optimizationCase("opt-case-reporting-cache", "报表执行性能优化示例", "reporting",
                    "基于慢调用比例与访问频次推荐报表缓存窗口与预聚合策略。",
                    List.of("高频报表建立缓存", "按时间窗口预聚合", "限制高成本导出频率")),
            optimizationCase("opt-case-error-reduction", "错误率收敛优化示例", "ops",
                    "基于错误分布与接口调用参数模式推荐治理优先级。",
                    List.of("优先治理高频错误码", "模板化易错参数", "增强关键链路前置校验"))
    );

    /**
     * filePath values are relative to projectRoot and are resolved on each request. Entries whose
     * roleType is "all" pass every role filter in listManuals.
     */
    private static final List<Map<String, Object>> MANUAL_CATALOG = List.of(
            manual("manual-data-dictionary", "数据字典与关系手册", "all", "docs/support/data-dictionary-by-module.md", "按业务模块查询实体与关系"),
            manual("manual-deployment-records", "部署记录与配置手册", "all", "docs/support/deployment-records-and-config.md", "记录部署路径、配置文件与变更策略"),
            manual("manual-three-role-admin", "三员管理员操作手册", "admin", "docs/support/three-role-admin-manual.md", "系统管理员/安全管理员/审计管理员职责分离"),
            manual("manual-permission-management", "权限管理手册", "security-admin", "docs/support/permission-management-manual.md", "角色权限配置与校验流程"),
            manual("manual-system-config", "系统参数配置手册", "system-admin", "docs/support/system-configuration-manual.md", "参数模板、变更流程与回滚策略"),
            manual("manual-error-catalog", "错误码目录手册", "support", "docs/support/error-code-catalog.md", "统一错误码与分级定义"),
            manual("manual-troubleshooting", "故障排查手册", "support", "docs/support/error-troubleshooting-runbook.md", "核心链路故障排查步骤"),
            manual("manual-microservice-deployment", "微服务独立部署手册", "system-admin", "docs/support/microservice-module-deployment-manual.md", "按模块独立发布与扩缩容策略"),
            manual("manual-api-integration", "REST/WebService 集成手册", "integration-admin", "docs/support/api-integration-rest-webservice-manual.md", "统一管理 REST 与 Web Service 契约"),
            manual("manual-security-encryption", "密级与加密治理手册", "security-admin", "docs/support/security-classification-and-encryption-manual.md", "三员治理、密级标识与传输/存储加密规范"),
            manual("manual-query-governance", "查询与变更治理手册", "db-admin", "docs/support/query-and-change-governance.md", "数据库/业务表操作边界与审计要求"),
            manual("manual-reverse-transaction", "高频冲销与回滚手册", "ops-admin", "docs/support/reverse-transaction-runbook.md", "高频场景冲销/撤回/回滚流程"),
            manual("manual-audit-observability", "审计与接口观测手册", "audit-admin", "docs/support/audit-and-interface-observability-manual.md", "审计报表、接口日志与使用统计")
    );

    /**
     * May be null; the two data dictionary methods then return a SERVICE_UNAVAILABLE error instead
     * of calling it.
     */
    private final EntityCatalogService entityCatalogService;
    /**
     * May be null; listOptimizationCases then adds no dynamic cases, and getInterfaceUsage reports
     * an empty metrics map.
     */
    private final ApiMetricsService metricsService;
    /**
     * Base directory for every manual and deployment file lookup, always absolute and normalized.
     */
    private final Path projectRoot;

    /**
     * Uses the process working directory, made absolute and normalized, as the project root.
     */
    public SupportKnowledgeService(EntityCatalogService entityCatalogService, ApiMetricsService metricsService) {
        this(entityCatalogService, metricsService, Paths.get(".").toAbsolutePath().normalize());
    }

    /**
     * Lets the caller choose the root directory; a null root falls back to the working directory,
     * so projectRoot is never null.
     */
    SupportKnowledgeService(EntityCatalogService entityCatalogService, ApiMetricsService metricsService, Path projectRoot) {
        this.entityCatalogService = entityCatalogService;
        this.metricsService = metricsService;
        this.projectRoot = projectRoot == null ? Paths.get(".").toAbsolutePath().normalize() : projectRoot;
    }

    /**
     * All non-blank filters must match (logical AND). Each one is a case-insensitive substring
     * test, so module "work" matches "workflow". The keyword may hit either the title or the
     * description. Rows keep catalog order, and blank filters are ignored.
     */
    public Map<String, Object> listContextHelp(String module, String screen, String keyword) {
        String moduleFilter = normalizeOptional(module);
        String screenFilter = normalizeOptional(screen);
        String keywordFilter = normalizeOptional(keyword);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> item : CONTEXT_HELP_ITEMS) {
            if (!isBlank(moduleFilter) && !containsIgnoreCase(str(item.get("module")), moduleFilter)) {
                continue;
            }
            if (!isBlank(screenFilter) && !containsIgnoreCase(str(item.get("screen")), screenFilter)) {
                continue;
            }
            if (!isBlank(keywordFilter)) {
                if (!containsIgnoreCase(str(item.get("title")), keywordFilter)
                        && !containsIgnoreCase(str(item.get("description")), keywordFilter)) {
                    continue;
                }
            }
            // Copies the entry so callers cannot change the stored map's keys. The nested route
            // and API lists are immutable List.of values.
            data.add(new LinkedHashMap<>(item));
        }
        return listResult("helpItems", data);
    }

    /**
     * A blank or unknown id yields RESOURCE_NOT_FOUND, because findById returns null for both
     * cases.
     */
    public Map<String, Object> getContextHelp(String helpId) {
        Map<String, Object> item = findById(CONTEXT_HELP_ITEMS, "helpId", helpId);
        if (item == null) {
            return error("RESOURCE_NOT_FOUND", "Help item not found: " + helpId);
        }
        return new LinkedHashMap<>(item);
    }

    /**
     * Works like listContextHelp without the screen filter; rows stay in catalog order.
     */
    public Map<String, Object> listParameterTemplates(String module, String keyword) {
        String moduleFilter = normalizeOptional(module);
        String keywordFilter = normalizeOptional(keyword);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> item : PARAMETER_TEMPLATES) {
            if (!isBlank(moduleFilter) && !containsIgnoreCase(str(item.get("module")), moduleFilter)) {
                continue;
            }
            if (!isBlank(keywordFilter)) {
                if (!containsIgnoreCase(str(item.get("title")), keywordFilter)
                        && !containsIgnoreCase(str(item.get("description")), keywordFilter)) {
                    continue;
                }
            }
            data.add(new LinkedHashMap<>(item));
        }
        return listResult("templates", data);
    }

    public Map<String, Object> getParameterTemplate(String templateId) {
        Map<String, Object> item = findById(PARAMETER_TEMPLATES, "templateId", templateId);
        if (item == null) {
            return error("RESOURCE_NOT_FOUND", "Parameter template not found: " + templateId);
        }
        return new LinkedHashMap<>(item);
    }

    /**
     * The module filter matches the inferred module, so "sec" selects the three security codes.
     * The keyword may also match the code itself: "token" finds TOKEN_EXPIRED by its code.
     */
    public Map<String, Object> listErrorCodes(String module, String keyword) {
        String moduleFilter = normalizeOptional(module);
        String keywordFilter = normalizeOptional(keyword);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> item : ERROR_CODE_CATALOG) {
            if (!isBlank(moduleFilter) && !containsIgnoreCase(str(item.get("module")), moduleFilter)) {
                continue;
            }
            if (!isBlank(keywordFilter)) {
                if (!containsIgnoreCase(str(item.get("errorCode")), keywordFilter)
                        && !containsIgnoreCase(str(item.get("title")), keywordFilter)
                        && !containsIgnoreCase(str(item.get("description")), keywordFilter)) {
                    continue;
                }
            }
            data.add(new LinkedHashMap<>(item));
        }
        // Sorts by code in natural String order. Every catalog code is non-blank, so str never
        // yields a null sort key here.
        data.sort(Comparator.comparing(row -> str(row.get("errorCode"))));
        return listResult("errorCodes", data);
    }

    /**
     * Trims and upper-cases the input before an ignore-case comparison, so " token_expired " finds
     * TOKEN_EXPIRED. The not-found message echoes the raw argument.
     */
    public Map<String, Object> getErrorCode(String errorCode) {
        // Blank input is a validation failure here, whereas the other single-item getters report
        // it as not found.
        if (isBlank(errorCode)) {
            return error("VALIDATION_ERROR", "errorCode is required");
        }
        String normalized = errorCode.trim().toUpperCase(Locale.ROOT);
        for (Map<String, Object> item : ERROR_CODE_CATALOG) {
            if (normalized.equalsIgnoreCase(str(item.get("errorCode")))) {
                return new LinkedHashMap<>(item);
            }
        }
        return error("RESOURCE_NOT_FOUND", "Error code not found: " + errorCode);
    }

    /**
     * Passes all arguments through unchanged; paging and filtering are done by
     * SupportTelemetryService.
     */
    public Map<String, Object> listErrorIncidents(int pageIndex, int pageSize, String errorCode, String userId, String clientIp) {
        return SupportTelemetryService.queryErrorIncidents(pageIndex, pageSize, errorCode, userId, clientIp);
    }

    /**
     * Copies the static cases, then reads totals.errorRate and totals.avgDurationMs from the
     * metrics snapshot. A missing or unparseable value counts as 0.0, so it triggers nothing.
     */
    public Map<String, Object> listOptimizationCases() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : OPTIMIZATION_CASES) {
            items.add(new LinkedHashMap<>(item));
        }
        if (metricsService != null) {
            Map<String, Object> metrics = metricsService.snapshot();
            double errorRate = toDouble(nested(metrics, "totals", "errorRate"));
            double avgDurationMs = toDouble(nested(metrics, "totals", "avgDurationMs"));
            // errorRate is treated as a fraction and shown as a percentage: 0.045 passes the 0.03
            // threshold and prints as "4.50%".
            if (errorRate >= 0.03) {
                items.add(optimizationCase("opt-case-dynamic-error-rate", "动态错误率治理建议", "ops",
                        String.format(Locale.ROOT, "当前 API 错误率 %.2f%%，建议优先治理高频错误码。", errorRate * 100.0),
                        List.of("按错误码分级处置", "为高频错误补齐参数模板", "增加故障演练频次")));
            }
            // The mean duration is in milliseconds; 812.3 passes the 500 threshold and prints as
            // "812.30ms". Both dynamic cases can be appended in the same call.
            if (avgDurationMs >= 500) {
                items.add(optimizationCase("opt-case-dynamic-slow-path", "动态慢调用治理建议", "reporting",
                        String.format(Locale.ROOT, "当前平均耗时 %.2fms，建议优化热点接口与报表执行窗口。", avgDurationMs),
                        List.of("识别热点端点并限流", "开启报表缓存策略", "拆分重计算任务到批处理")));
            }
        }
        return listResult("cases", items);
    }

    /**
     * The role filter matches by substring or through roleType "all". Filter "admin" therefore
     * returns every "*-admin" manual, the "admin" manual and both "all" manuals. Results are
     * sorted by manualId.
     */
    public Map<String, Object> listManuals(String roleType, String keyword) {
        String roleFilter = normalizeOptional(roleType);
        String keywordFilter = normalizeOptional(keyword);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> item : MANUAL_CATALOG) {
            if (!isBlank(roleFilter) && !containsIgnoreCase(str(item.get("roleType")), roleFilter)
                    && !"all".equalsIgnoreCase(str(item.get("roleType")))) {
                continue;
            }
            if (!isBlank(keywordFilter)) {
                if (!containsIgnoreCase(str(item.get("title")), keywordFilter)
                        && !containsIgnoreCase(str(item.get("description")), keywordFilter)) {
                    continue;
                }
            }
            // The added exists flag reflects the file system at call time, so the same manual can
            // flip between calls.
            Map<String, Object> row = new LinkedHashMap<>(item);
            Path file = resolvePath(str(row.get("filePath")));
            row.put("exists", Files.exists(file));
            data.add(row);
        }
        data.sort(Comparator.comparing(row -> str(row.get("manualId"))));
        return listResult("manuals", data);
    }

    /**
     * Reports an unknown id and a missing file as separate RESOURCE_NOT_FOUND messages. The second
     * message includes the resolved absolute path.
     */
    public Map<String, Object> getManual(String manualId) {
        Map<String, Object> item = findById(MANUAL_CATALOG, "manualId", manualId);
        if (item == null) {
            return error("RESOURCE_NOT_FOUND", "Manual not found: " + manualId);
        }
        Path filePath = resolvePath(str(item.get("filePath")));
        if (!Files.exists(filePath)) {
            return error("RESOURCE_NOT_FOUND", "Manual file not found: " + filePath);
        }
        // Reads the whole file into memory as UTF-8. Malformed bytes, or a file removed after the
        // exists check, raise an IOException that becomes INTERNAL_ERROR.
        try {
            String content = Files.readString(filePath, StandardCharsets.UTF_8);
            Map<String, Object> result = new LinkedHashMap<>(item);
            result.put("content", content);
            result.put("path", filePath.toString());
            // FileTime.toString gives an ISO-8601 timestamp; sizeBytes is a long byte count.
            result.put("lastModified", Files.getLastModifiedTime(filePath).toString());
            result.put("sizeBytes", Files.size(filePath));
            return result;
        } catch (IOException e) {
            return error("INTERNAL_ERROR", "Failed to read manual: " + e.getMessage());
        }
    }

    /**
     * Reports the six fixed paths below, each resolved against projectRoot by fileRecord. Missing
     * files are still listed with exists false, so totalCount is always 6.
     */
    public Map<String, Object> getDeploymentRecords() {
        List<Map<String, Object>> records = new ArrayList<>();
        records.add(fileRecord("backend/app/application.properties", "runtime-config"));
        records.add(fileRecord("backend/app/src/main/resources/application.properties", "source-config"));
        records.add(fileRecord("start.bat", "startup-script"));
        records.add(fileRecord("stop.bat", "shutdown-script"));
        records.add(fileRecord("docs/deployment/independent-deployment-validation.md", "deployment-doc"));
        records.add(fileRecord(".sce/specs/03-08-independent-deployment-validation/docs/independent-deployment-runbook.md", "deployment-runbook"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("records", records);
        result.put("totalCount", records.size());
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /**
     * Returns the entity catalog's component listing unchanged.
     */
    public Map<String, Object> listDataDictionaryModules() {
        if (entityCatalogService == null) {
            return error("SERVICE_UNAVAILABLE", "Entity catalog service is unavailable");
        }
        return entityCatalogService.listComponents();
    }

    /**
     * Fetches one page of entities for the module, then calls getEntityDefinition once per entity
     * to attach relationships. A page of N entities costs N+1 catalog calls.
     */
    public Map<String, Object> getDataDictionaryByModule(String moduleName, int pageIndex, int pageSize) {
        if (entityCatalogService == null) {
            return error("SERVICE_UNAVAILABLE", "Entity catalog service is unavailable");
        }
        if (isBlank(moduleName)) {
            return error("VALIDATION_ERROR", "moduleName is required");
        }
        try {
            // The two null arguments are passed as given; only the module and paging narrow the
            // listing.
            Map<String, Object> entitiesResult = entityCatalogService.listEntities(moduleName, null, null, pageIndex, pageSize);
            Object rawEntities = entitiesResult.get("entities");
            List<Map<String, Object>> entities = new ArrayList<>();
            // If "entities" is missing or not a list, the loop is skipped and the result carries
            // an empty list. Items that are not maps are dropped.
            if (rawEntities instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof Map<?, ?> rawMap) {
                        // Copies each raw row through an unchecked cast so that relationship
                        // fields can be added without changing the catalog's own map.
                        Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) rawMap);
                        String entityName = str(row.get("entityName"));
                        if (!isBlank(entityName)) {
                            Map<String, Object> definition = entityCatalogService.getEntityDefinition(entityName, false, true);
                            if (definition != null) {
                                row.put("relationships", definition.getOrDefault("relationships", List.of()));
                                // Keeps the row's existing relationshipCount when the definition
                                // has none.
                                row.put("relationshipCount", definition.getOrDefault("relationshipCount", row.get("relationshipCount")));
                            }
                        }
                        entities.add(row);
                    }
                }
            }
            // Writes back into the catalog's result map. Any exception in this block, including
            // one from put, becomes INTERNAL_ERROR.
            entitiesResult.put("entities", entities);
            entitiesResult.put("dictionaryGeneratedAt", Instant.now().toString());
            return entitiesResult;
        } catch (Exception e) {
            return error("INTERNAL_ERROR", "Failed to build data dictionary: " + e.getMessage());
        }
    }

    /**
     * Combines the telemetry usage snapshot, the metrics snapshot and unfiltered error incidents
     * (pageIndex 0, pageSize 50). structuredFields lists, as fixed strings, the field names the
     * result describes.
     */
    public Map<String, Object> getInterfaceUsage() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("telemetry", SupportTelemetryService.usageSnapshot());
        result.put("metrics", metricsService == null ? Map.of() : metricsService.snapshot());
        result.put("errorIncidents", SupportTelemetryService.queryErrorIncidents(0, 50, null, null, null));
        result.put("structuredFields", List.of(
                "method", "routePattern", "requestPath", "status", "isError", "userId", "clientIp", "queryString", "accessedAt"
        ));
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /**
     * Returns fixed guidance; only generatedAt changes between calls.
     */
    public Map<String, Object> getQueryGovernance() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("databaseTools", List.of(
                Map.of("name", "Entity Query", "endpoint", "/api/v1/entities/{entityName}", "mode", "read"),
                Map.of("name", "Entity Update", "endpoint", "/api/v1/entities/{entityName}/{entityId}", "mode", "write"),
                Map.of("name", "Entity Batch", "endpoint", "/api/v1/entities/{entityName}/batch", "mode", "bulk")
        ));
        result.put("businessScopeControl", List.of(
                "仅允许在白名单实体范围内执行写操作",
                "写操作必须具备 RBAC 权限与审计追踪",
                "高风险批量操作需配套回滚计划"
        ));
        result.put("auditEndpoints", List.of(
                "/api/v1/audit/business",
                "/api/v1/audit/api-invocations",
                "/api/v1/help/error-incidents",
                "/api/v1/support/interface-usage"
        ));
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /**
     * Returns a fixed catalog of three reversal operations; only generatedAt changes between
     * calls.
     */
    public Map<String, Object> getReverseTransactionRunbook() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("operations", List.of(
                Map.of(
                        "operationId", "reverse-workflow-instance",
                        "scenario", "审批误提交流程撤回",
                        "endpoint", "POST /api/v1/workflows/instances/{instanceId}/recall",
                        "prechecks", List.of("实例状态为 RUNNING", "操作者具备流程权限"),
                        "evidence", List.of("/api/v1/workflows/audits", "/api/v1/help/error-incidents")
                ),
                Map.of(
                        "operationId", "rollback-migration-execution",
                        "scenario", "迁移执行失败回滚",
                        "endpoint", "POST /api/v1/migration/executions/{executionId}/rollback",
                        "prechecks", List.of("执行单存在", "已确认回滚窗口"),
                        "evidence", List.of("/api/v1/migration/executions/{executionId}", "/api/v1/audit/business")
                ),
                Map.of(
                        "operationId", "return-production-material",
                        "scenario", "生产领料误操作退料",
                        "endpoint", "POST /api/v1/production-runs/{runId}/material-transactions/return",
                        "prechecks", List.of("工单状态允许退料", "批次/序列号信息完整"),
                        "evidence", List.of("/api/v1/production-runs/{runId}/material-transactions", "/api/v1/audit/business")
                )
        ));
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /**
     * A missing path yields exists false, lastModified null and sizeBytes 0. An IOException while
     * reading metadata falls back to the same two values. Existence is checked separately for each
     * field, so a file that vanishes midway ends up in the fallback.
     */
    private Map<String, Object> fileRecord(String relativePath, String category) {
        Path path = resolvePath(relativePath);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("category", category);
        item.put("path", path.toString());
        item.put("exists", Files.exists(path));
        try {
            item.put("lastModified", Files.exists(path) ? Files.getLastModifiedTime(path).toString() : null);
            item.put("sizeBytes", Files.exists(path) ? Files.size(path) : 0L);
        } catch (IOException ignored) {
            item.put("lastModified", null);
            item.put("sizeBytes", 0L);
        }
        return item;
    }

    /**
     * A blank path returns the root itself. Other paths are resolved against the root and
     * normalized, which collapses "." and ".." segments.
     */
    private Path resolvePath(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            return projectRoot;
        }
        return projectRoot.resolve(relativePath).normalize();
    }

    /**
     * Linear scan with an exact, case-insensitive id match. It returns the stored map itself, not
     * a copy, so each caller copies it before returning.
     */
    private static Map<String, Object> findById(List<Map<String, Object>> source, String idKey, String idValue) {
        if (isBlank(idValue)) {
            return null;
        }
        for (Map<String, Object> item : source) {
            if (idValue.equalsIgnoreCase(str(item.get(idKey)))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Common list shape: the rows under the given key, their count, and an ISO-8601 generation
     * instant.
     */
    private static Map<String, Object> listResult(String key, List<Map<String, Object>> rows) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, rows);
        result.put("totalCount", rows.size());
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /**
     * Error shape shared by all failure paths. The "error" flag is the only marker that separates
     * it from a successful result.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }

    /**
     * LinkedHashMap keeps keys in insertion order, so every help entry exposes its fields in the
     * same order.
     */
    private static Map<String, Object> contextHelp(String helpId, String module, String screen, String title,
            String shortcut, String description, List<String> routes, List<String> relatedApis) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("helpId", helpId);
        item.put("module", module);
        item.put("screen", screen);
        item.put("title", title);
        item.put("shortcut", shortcut);
        item.put("description", description);
        item.put("routes", routes);
        item.put("relatedApis", relatedApis);
        return item;
    }

    private static Map<String, Object> parameterTemplate(String templateId, String module, String title,
            String description, List<Map<String, Object>> fields) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("templateId", templateId);
        item.put("module", module);
        item.put("title", title);
        item.put("description", description);
        item.put("fields", fields);
        return item;
    }

    /**
     * Builds one template field; defaultValue is kept as text even for number, boolean, date and
     * enum types.
     */
    private static Map<String, Object> field(String key, String type, String defaultValue, String description) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("key", key);
        item.put("type", type);
        item.put("defaultValue", defaultValue);
        item.put("description", description);
        return item;
    }

    private static Map<String, Object> errorCode(String code, String severity, String title, String description,
            List<String> troubleshootingSteps) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("errorCode", code);
        item.put("severity", severity);
        item.put("title", title);
        item.put("description", description);
        item.put("module", inferModuleByCode(code));
        item.put("troubleshootingSteps", troubleshootingSteps);
        return item;
    }

    /**
     * Security markers are checked first, so a code containing both AUTH and VALIDATION maps to
     * "security". A null code or one with no marker maps to "platform".
     */
    private static String inferModuleByCode(String code) {
        if (code == null) {
            return "platform";
        }
        String normalized = code.toUpperCase(Locale.ROOT);
        if (normalized.contains("AUTH") || normalized.contains("TOKEN") || normalized.contains("PERMISSION")) {
            return "security";
        }
        if (normalized.contains("VALIDATION") || normalized.contains("DUPLICATE")) {
            return "business";
        }
        return "platform";
    }

    private static Map<String, Object> optimizationCase(String caseId, String title, String module, String description,
            List<String> recommendations) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("caseId", caseId);
        item.put("title", title);
        item.put("module", module);
        item.put("description", description);
        item.put("recommendations", recommendations);
        // Every case, static or dynamic, gets the same fixed category.
        item.put("category", "ai-optimization-demo");
        return item;
    }

    private static Map<String, Object> manual(String manualId, String title, String roleType, String filePath, String description) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("manualId", manualId);
        item.put("title", title);
        item.put("roleType", roleType);
        item.put("filePath", filePath);
        item.put("description", description);
        return item;
    }

    /**
     * Reads data[first][second]. It returns null when data is null, the key is absent, or the
     * first level is not a map.
     */
    private static Object nested(Map<String, Object> data, String first, String second) {
        if (data == null) {
            return null;
        }
        Object level1 = data.get(first);
        if (level1 instanceof Map<?, ?> levelMap) {
            return levelMap.get(second);
        }
        return null;
    }

    /**
     * Numbers convert directly and strings are parsed after trimming, so "0.05" gives 0.05. Null,
     * blank or unparseable input gives 0.0 instead of throwing.
     */
    private static double toDouble(Object raw) {
        if (raw == null) {
            return 0.0;
        }
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        String text = String.valueOf(raw).trim();
        if (text.isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(text);
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Trims the value and turns blank text into null. Empty catalog fields therefore never match a
     * filter in containsIgnoreCase.
     */
    private static String str(Object raw) {
        if (raw == null) {
            return null;
        }
        String text = String.valueOf(raw).trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Turns a blank filter into null so that callers can skip it.
     */
    private static String normalizeOptional(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Lower-cases both sides with Locale.ROOT so that matching does not depend on the default
     * locale. A null on either side means no match.
     */
    private static boolean containsIgnoreCase(String source, String keyword) {
        if (source == null || keyword == null) {
            return false;
        }
        return source.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
