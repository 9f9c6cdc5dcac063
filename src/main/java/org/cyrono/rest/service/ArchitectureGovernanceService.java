/*
 * Serves architecture and security governance views built from static catalogs of modules,
 * contracts, roles and classification levels. Each reply is a new LinkedHashMap, so changes to a
 * reply's top-level entries do not reach the catalog rows. Live data joins at three points: entity
 * counts per package prefix from the entity catalog, suite capabilities scanned from the router's
 * routes, and workflow definition and audit totals. The payload encryption methods share one
 * per-alias key cache, filled on first use from the environment or from random bytes. Failures
 * come back as maps with error, errorCode and errorMessage instead of exceptions.
 */
package org.cyrono.rest.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.cyrono.rest.Router;

/**
 * Architecture and security governance views served from fixed in-memory catalogs, in the style of
 * SupportKnowledgeService: microservice modules and their topology, suite hub overviews (the
 * capabilities the router's routes check), the REST integration contracts the program serves (a
 * WSDL only for a SOAP contract, of which it serves none), the three-role (system, security, audit
 * administrator) model, the classification policy, audit controls and payload encryption.
 * Entity counts per module come from EntityCatalogService; the three-role and audit views read the
 * workflow definitions and audits from WorkflowApprovalService. Failures are error maps.
 */
public class ArchitectureGovernanceService {
    /**
     * Routes count toward the suite's capabilities only when they require this application id, and
     * capabilityDomain strips it as a prefix.
     */
    private static final String SUITE_APPLICATION_ID = "magicball-business-suite";
    /**
     * Only reported in responses; the cipher actually used comes from the AES/GCM/NoPadding
     * transformation string.
     */
    private static final String ALGORITHM = "AES-256-GCM";
    /**
     * GCM appends a 16-byte tag to the ciphertext, and decryption must use the same tag size or it
     * fails.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * unprotectPayload rejects any IV of another length before it touches the cipher.
     */
    private static final int IV_BYTES = 12;
    /**
     * The first alias is the default when keyAlias is null. Aliases are lowercase, and upper-cased
     * they form the environment variable suffix.
     */
    private static final List<String> KEY_ALIASES = List.of("default", "pii", "finance");

    /**
     * dependsOn entries name other moduleIds here, which is what the dependents list and topology
     * edges rely on. packagePrefixes drive entityCount, so project and workflow-governance, with
     * empty lists, always count 0.
     */
    private static final List<Map<String, Object>> MODULES = List.of(
            module("platform-core", "平台核心", "platform", "执行上下文、实体引擎、服务引擎、实体/服务/界面 API",
                    List.of("cyrono"), List.of("cyrono.security.UserAccount", "cyrono.basic.Enumeration"),
                    List.of("/api/v1/entities", "/api/v1/services", "/api/v1/screens", "/api/v1/admin", "/api/v1/auth"),
                    List.of()),
            module("party-master", "主体主数据", "master-data", "客户、供应商、员工与组织",
                    List.of("mantle.party"), List.of("mantle.party.Party", "mantle.party.Person", "mantle.party.Organization"),
                    List.of("/api/v1/party", "/api/v1/suppliers", "/api/v1/employees", "/api/v1/departments"),
                    List.of("platform-core")),
            module("product-master", "产品主数据", "master-data", "产品、分类、价格与标识",
                    List.of("mantle.product"), List.of("mantle.product.Product"),
                    List.of("/api/v1/product", "/api/v1/commercial"),
                    List.of("platform-core")),
            module("sales-order", "销售与订单", "sales", "订单、退货与发票",
                    List.of("mantle.order"), List.of("mantle.order.OrderHeader", "mantle.order.OrderItem"),
                    List.of("/api/v1/order", "/api/v1/returns", "/api/v1/invoices"),
                    List.of("party-master", "product-master", "inventory-warehouse")),
            module("procurement", "采购与供应", "procurement", "采购策略、收货质检与对账",
                    List.of("mantle.order"), List.of("mantle.order.OrderHeader"),
                    List.of("/api/v1/procurement", "/api/v1/purchase-order"),
                    List.of("party-master", "product-master", "inventory-warehouse")),
            module("shipment-logistics", "发运与物流", "logistics", "发运、包装与收货",
                    List.of("mantle.shipment"), List.of("mantle.shipment.Shipment"),
                    List.of("/api/v1/shipment"),
                    List.of("sales-order", "inventory-warehouse")),
            module("inventory-warehouse", "库存与仓储", "inventory", "库存资产、批次/序列号追溯、移库与盘点",
                    List.of("mantle.product.asset", "mantle.facility"), List.of("mantle.product.asset.Asset", "mantle.facility.Facility"),
                    List.of("/api/v1/inventory", "/api/v1/facilities"),
                    List.of("product-master")),
            module("manufacturing", "生产制造", "manufacturing", "BOM、工艺路线、生产订单、MRP、质检与工程变更",
                    List.of("mantle.work"), List.of("cyrono.api.BomHeader", "cyrono.api.BomItem", "mantle.work.effort.WorkEffort"),
                    List.of("/api/v1/bom", "/api/v1/routings", "/api/v1/production-runs", "/api/v1/mrp",
                            "/api/v1/quality-inspections", "/api/v1/engineering-changes"),
                    List.of("product-master", "inventory-warehouse")),
            module("cost-finance", "成本与财务", "finance", "成本核算、总账与应收应付",
                    List.of("mantle.account", "mantle.ledger"), List.of("cyrono.api.CostActualEntry", "mantle.ledger.transaction.AcctgTrans"),
                    List.of("/api/v1/cost", "/api/v1/cost-records", "/api/v1/invoices"),
                    List.of("manufacturing", "sales-order", "procurement")),
            module("project", "项目管理", "project", "项目 WBS、模板、文档与成本汇总",
                    List.of(), List.of("cyrono.api.ProjectWbsNode"),
                    List.of("/api/v1/projects"),
                    List.of("party-master", "cost-finance")),
            module("workflow-governance", "流程与治理", "governance", "审批流程、场景事务、报表与运维",
                    List.of(), List.of("cyrono.api.WorkflowAuditLog"),
                    List.of("/api/v1/workflows", "/api/v1/scene-transactions", "/api/v1/scene-commands", "/api/v1/reporting", "/api/v1/ops"),
                    List.of("platform-core"))
    );

    /**
     * A capability domain missing from this map gives a null moduleId in the overview and leaves
     * its capabilities out of every module's parity row.
     */
    private static final Map<String, String> CAPABILITY_DOMAIN_MODULE = Map.ofEntries(
            Map.entry("commercial", "sales-order"), Map.entry("customer", "party-master"), Map.entry("inventory", "inventory-warehouse"),
            Map.entry("procurement", "procurement"), Map.entry("project", "project"), Map.entry("knowledge-evidence", "workflow-governance"),
            Map.entry("order", "sales-order"), Map.entry("return", "sales-order"), Map.entry("shipment", "shipment-logistics"),
            Map.entry("workflow", "workflow-governance"), Map.entry("reporting", "workflow-governance"));

    /**
     * Each operation lists input and output field names, which element renders as optional
     * xsd:string elements.
     */
    private static final List<Map<String, Object>> CONTRACTS = List.of(
            contract("rest-order-create", "订单创建", "REST", "sales", "POST /api/v1/order", "v1",
                    List.of(operation("createOrder", List.of("customerPartyId", "productId", "quantity"), List.of("orderId", "statusId")))),
            contract("rest-inventory-query", "库存查询", "REST", "inventory", "GET /api/v1/inventory", "v1",
                    List.of(operation("listAssets", List.of("facilityId", "statusId", "searchKeyword"), List.of("data", "totalCount")))),
            contract("rest-bom-explode", "BOM 展开", "REST", "manufacturing", "GET /api/v1/bom/{bomId}/explode", "v1",
                    List.of(operation("explodeBom", List.of("bomId", "quantity"), List.of("lines", "leafSummary"))))
    );

    private static final List<Map<String, Object>> THREE_ROLES = List.of(
            role("SYSTEM_ADMIN", "系统管理员", List.of("用户与组织维护", "系统参数配置", "部署与运维"),
                    List.of("权限分配", "审计日志删除或修改")),
            role("SECURITY_ADMIN", "安全管理员", List.of("角色与权限分配", "密级标识维护", "密钥与加密策略管理"),
                    List.of("业务数据操作", "审计日志删除或修改")),
            role("AUDIT_ADMIN", "审计管理员", List.of("审计日志查询与导出", "系统/安全管理员操作审计", "审计保留策略"),
                    List.of("用户维护", "权限分配", "系统参数配置"))
    );

    /**
     * Rank orders the levels from 0 to 3. encryptionRequired starts at CONFIDENTIAL, matching
     * requiredFrom in getEncryptionPolicies.
     */
    private static final List<Map<String, Object>> CLASSIFICATION_LEVELS = List.of(
            classification("PUBLIC", 0, "公开", false, true),
            classification("INTERNAL", 1, "内部", false, true),
            classification("CONFIDENTIAL", 2, "秘密", true, false),
            classification("SECRET", 3, "机密", true, false)
    );

    private final EntityCatalogService entityCatalog;
    private final WorkflowApprovalService workflows;
    private final Router router;
    /**
     * Shared across threads. Once an alias's key is built it stays fixed for this instance, so a
     * later change to the environment variable is not picked up by key().
     */
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
    /**
     * One generator supplies both the per-call IVs and any generated keys.
     */
    private final SecureRandom random = new SecureRandom();

    public ArchitectureGovernanceService(EntityCatalogService entityCatalog, WorkflowApprovalService workflows, Router router) {
        this.entityCatalog = entityCatalog;
        this.workflows = workflows;
        this.router = router;
    }

    // ---- microservice modules

    public Map<String, Object> listMicroserviceModules(String domain) {
        // A null or blank domain means no filter; otherwise matching ignores case, so MASTER-DATA
        // gives party-master and product-master.
        String filter = str(domain);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> module : MODULES) {
            if (filter != null && !filter.equalsIgnoreCase(str(module.get("domain")))) continue;
            // Each row is a copy with entityCount added, leaving the catalog row unchanged.
            rows.add(withEntityCount(module));
        }
        return listResult("modules", rows);
    }

    public Map<String, Object> getMicroserviceModule(String moduleId) {
        if (str(moduleId) == null) return error("VALIDATION_ERROR", "moduleId is required");
        // The trimmed id is compared ignoring case, so " Project " finds project.
        Map<String, Object> module = findById(MODULES, "moduleId", moduleId.trim());
        if (module == null) return error("RESOURCE_NOT_FOUND", "Microservice module not found: " + moduleId);
        Map<String, Object> result = withEntityCount(module);
        List<String> dependents = new ArrayList<>();
        // Reverses dependsOn: for inventory-warehouse this collects sales-order, procurement,
        // shipment-logistics and manufacturing, in catalog order.
        for (Map<String, Object> other : MODULES) {
            if (((List<?>) other.get("dependsOn")).contains(module.get("moduleId"))) dependents.add(str(other.get("moduleId")));
        }
        result.put("dependents", dependents);
        return result;
    }

    public Map<String, Object> getMicroserviceTopology() {
        List<Map<String, Object>> nodes = new ArrayList<>();
        List<Map<String, Object>> edges = new ArrayList<>();
        for (Map<String, Object> module : MODULES) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("moduleId", module.get("moduleId"));
            node.put("moduleName", module.get("moduleName"));
            node.put("domain", module.get("domain"));
            nodes.add(node);
            // One edge per dependsOn entry, pointing from the dependent module to the module it
            // uses.
            for (Object target : (List<?>) module.get("dependsOn")) {
                Map<String, Object> edge = new LinkedHashMap<>();
                edge.put("from", module.get("moduleId"));
                edge.put("to", target);
                edge.put("type", "DEPENDS_ON");
                edges.add(edge);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("nodes", nodes);
        result.put("edges", edges);
        // With the current catalog this is 11 nodes and 19 edges, the sum of the dependsOn list
        // sizes 0+1+1+3+3+2+1+2+3+2+1.
        result.put("nodeCount", nodes.size());
        result.put("edgeCount", edges.size());
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    // ---- suite hub

    /** The suite's capabilities grouped by domain (capabilityDomain). */
    public Map<String, Object> listSuiteCapabilityOverview() {
        Map<String, List<String>> byDomain = new LinkedHashMap<>();
        // Sorted, so each domain row appears in the order of its alphabetically first capability.
        List<String> suiteCapabilities = suiteCapabilities();
        for (String capability : suiteCapabilities) {
            // Both order.create and the suite-prefixed form order.list fall under domain order.
            byDomain.computeIfAbsent(capabilityDomain(capability), k -> new ArrayList<>()).add(capability);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : byDomain.entrySet()) {
            // A capability counts as governed only when its id ends with -governed.
            long governed = entry.getValue().stream().filter(c -> c.endsWith("-governed")).count();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("applicationId", SUITE_APPLICATION_ID);
            row.put("domain", entry.getKey());
            // Null for a domain the map doesn't list.
            row.put("moduleId", CAPABILITY_DOMAIN_MODULE.get(entry.getKey()));
            row.put("capabilities", entry.getValue());
            row.put("capabilityCount", entry.getValue().size());
            row.put("governedCount", governed);
            rows.add(row);
        }
        Map<String, Object> result = listResult("capabilityDomains", rows);
        result.put("applicationId", SUITE_APPLICATION_ID);
        // totalCapabilities counts capabilities, while listResult's totalCount counts domain rows.
        result.put("totalCapabilities", suiteCapabilities.size());
        return result;
    }

    /** Per module, the core entities its business objects rest on and the entity count of its packages. */
    public Map<String, Object> listSuiteHubWorldModelBaselines() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> module : MODULES) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Derived from the module id, e.g. wm-project.
            row.put("baselineId", "wm-" + module.get("moduleId"));
            row.put("moduleId", module.get("moduleId"));
            row.put("domain", module.get("domain"));
            row.put("coreEntities", module.get("coreEntities"));
            // Queries the entity catalog once per package prefix of the module.
            row.put("entityCount", entityCount(module));
            rows.add(row);
        }
        return listResult("baselines", rows);
    }

    /** Per module, whether suite capabilities cover its REST APIs ("ALIGNED") or not ("API_ONLY"). */
    public Map<String, Object> listSuiteUiParityAudit() {
        List<Map<String, Object>> rows = new ArrayList<>();
        int aligned = 0;
        List<String> suiteCapabilities = suiteCapabilities();
        for (Map<String, Object> module : MODULES) {
            List<String> capabilities = new ArrayList<>();
            for (String capability : suiteCapabilities) {
                // A capability reaches a module only through its domain. product-master,
                // manufacturing, cost-finance and platform-core are no value in
                // CAPABILITY_DOMAIN_MODULE, so they are always API_ONLY.
                if (module.get("moduleId").equals(CAPABILITY_DOMAIN_MODULE.get(capabilityDomain(capability)))) capabilities.add(capability);
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("moduleId", module.get("moduleId"));
            row.put("apiBasePaths", module.get("apiBasePaths"));
            row.put("suiteCapabilities", capabilities);
            row.put("parityStatus", capabilities.isEmpty() ? "API_ONLY" : "ALIGNED");
            if (!capabilities.isEmpty()) aligned++;
            rows.add(row);
        }
        Map<String, Object> result = listResult("modules", rows);
        result.put("alignedCount", aligned);
        // The remainder of all module rows, currently 11 minus alignedCount.
        result.put("apiOnlyCount", rows.size() - aligned);
        return result;
    }

    // ---- integration contracts

    public Map<String, Object> listIntegrationContracts(String protocol, String domain) {
        String protocolFilter = str(protocol);
        String domainFilter = str(domain);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> contract : CONTRACTS) {
            // Both filters are optional, ignore case and must both hold: protocol rest and domain
            // inventory give only rest-inventory-query.
            if (protocolFilter != null && !protocolFilter.equalsIgnoreCase(str(contract.get("protocol")))) continue;
            if (domainFilter != null && !domainFilter.equalsIgnoreCase(str(contract.get("domain")))) continue;
            // A copy of the row, so changes to the reply's entries don't reach the catalog.
            rows.add(new LinkedHashMap<>(contract));
        }
        return listResult("contracts", rows);
    }

    public Map<String, Object> getIntegrationContract(String interfaceId) {
        if (str(interfaceId) == null) return error("VALIDATION_ERROR", "interfaceId is required");
        Map<String, Object> contract = findById(CONTRACTS, "interfaceId", interfaceId.trim());
        if (contract == null) return error("RESOURCE_NOT_FOUND", "Integration contract not found: " + interfaceId);
        Map<String, Object> result = new LinkedHashMap<>(contract);
        // The path repeats the requested id as trimmed, in the caller's letter case rather than
        // the catalog's.
        if ("SOAP".equals(contract.get("protocol"))) result.put("wsdlPath", "/api/v1/integration/contracts/" + interfaceId.trim() + "/wsdl");
        return result;
    }

    /** WSDL 1.1 (document/literal, SOAP 1.1) of a SOAP contract; null for an unknown or REST contract. */
    public String getWebServiceContractXml(String interfaceId) {
        // Blank ids, unknown ids and non-SOAP contracts all give null, with no error map.
        if (str(interfaceId) == null) return null;
        Map<String, Object> contract = findById(CONTRACTS, "interfaceId", interfaceId.trim());
        if (contract == null || !"SOAP".equals(contract.get("protocol"))) return null;
        String id = str(contract.get("interfaceId"));
        // The namespace is per contract and also prefixes each soapAction, e.g. the namespace, a
        // colon and createOrder.
        String ns = "urn:cyrono:integration:" + id;
        String service = serviceName(id);
        StringBuilder types = new StringBuilder();
        StringBuilder messages = new StringBuilder();
        StringBuilder portOps = new StringBuilder();
        StringBuilder bindingOps = new StringBuilder();
        // Each operation adds to four builders at once: request and response schema elements, two
        // messages, a portType operation and a binding operation.
        for (Object raw : (List<?>) contract.get("operations")) {
            Map<?, ?> op = (Map<?, ?>) raw;
            String name = str(op.get("name"));
            // The elements are named name and nameResponse; the messages below, nameRequest and
            // nameResponse, refer to them as parts.
            types.append(element(name, (List<?>) op.get("input"))).append(element(name + "Response", (List<?>) op.get("output")));
            messages.append("  <wsdl:message name=\"").append(name).append("Request\"><wsdl:part name=\"parameters\" element=\"tns:")
                    .append(name).append("\"/></wsdl:message>\n")
                    .append("  <wsdl:message name=\"").append(name).append("Response\"><wsdl:part name=\"parameters\" element=\"tns:")
                    .append(name).append("Response\"/></wsdl:message>\n");
            portOps.append("    <wsdl:operation name=\"").append(name).append("\">\n")
                    .append("      <wsdl:input message=\"tns:").append(name).append("Request\"/>\n")
                    .append("      <wsdl:output message=\"tns:").append(name).append("Response\"/>\n")
                    .append("    </wsdl:operation>\n");
            bindingOps.append("    <wsdl:operation name=\"").append(name).append("\">\n")
                    .append("      <soap:operation soapAction=\"").append(ns).append(':').append(name).append("\"/>\n")
                    .append("      <wsdl:input><soap:body use=\"literal\"/></wsdl:input>\n")
                    .append("      <wsdl:output><soap:body use=\"literal\"/></wsdl:output>\n")
                    .append("    </wsdl:operation>\n");
        }
        // Assembled in WSDL order: types, messages, portType, binding, then the service, whose
        // address is the contract's endpoint.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<wsdl:definitions name=\"" + service + "\" targetNamespace=\"" + ns + "\"\n"
                + "    xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"\n"
                + "    xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + ns + "\">\n"
                + "  <wsdl:types>\n    <xsd:schema targetNamespace=\"" + ns + "\" elementFormDefault=\"qualified\">\n"
                + types + "    </xsd:schema>\n  </wsdl:types>\n"
                + messages
                + "  <wsdl:portType name=\"" + service + "PortType\">\n" + portOps + "  </wsdl:portType>\n"
                + "  <wsdl:binding name=\"" + service + "Binding\" type=\"tns:" + service + "PortType\">\n"
                + "    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
                + bindingOps + "  </wsdl:binding>\n"
                + "  <wsdl:service name=\"" + service + "\">\n"
                + "    <wsdl:port name=\"" + service + "Port\" binding=\"tns:" + service + "Binding\">\n"
                + "      <soap:address location=\"" + contract.get("endpoint") + "\"/>\n"
                + "    </wsdl:port>\n  </wsdl:service>\n</wsdl:definitions>\n";
    }

    // ---- security governance

    public Map<String, Object> getThreeRoleGovernanceModel() {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> roles = new ArrayList<>();
        for (Map<String, Object> role : THREE_ROLES) roles.add(new LinkedHashMap<>(role));
        result.put("roles", roles);
        result.put("separationRules", List.of(
                "同一账号不得同时担任两种管理员角色",
                "系统管理员与安全管理员的操作均由审计管理员审计",
                "审计管理员不得修改或删除审计记录"));
        result.put("manualId", "manual-three-role-admin");
        // Only totalCount is read from this result; a null result or a missing count gives 0.
        result.put("approvalWorkflowDefinitionCount", totalCount(workflows.listDefinitions(0, 1, null, null, null)));
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    public Map<String, Object> getClassificationPolicy() {
        List<Map<String, Object>> levels = new ArrayList<>();
        for (Map<String, Object> level : CLASSIFICATION_LEVELS) levels.add(new LinkedHashMap<>(level));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("levels", levels);
        // Both the default and the handling of an unknown level resolve to INTERNAL.
        result.put("defaultLevel", "INTERNAL");
        result.put("unknownLevelHandling", "INTERNAL");
        result.put("manualId", "manual-security-encryption");
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    public Map<String, Object> getAuditControlOverview() {
        // This single result feeds both the recent audit list and the audit count below.
        Map<String, Object> audits = workflows.listAudits(0, 10, null);
        List<Map<String, Object>> controls = List.of(
                control("audit-retention", "审计保留", "auditRetentionDays", 180),
                control("api-invocation-audit", "接口调用审计", "source", "/api/v1/audit/api-invocations"),
                control("business-audit", "业务变更审计", "source", "/api/v1/audit/business"),
                control("workflow-audit", "审批流程审计", "source", "/api/v1/workflows"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("controls", controls);
        result.put("auditAdminRole", "AUDIT_ADMIN");
        result.put("workflowAuditCount", totalCount(audits));
        // Falls back to an empty list when the result is null or its data is not a List.
        result.put("recentWorkflowAudits", audits != null && audits.get("data") instanceof List<?> data ? data : List.of());
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    public Map<String, Object> getEncryptionPolicies() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("transport", Map.of("protocol", "TLS", "minimumVersion", "1.2"));
        result.put("storage", Map.of("algorithm", ALGORITHM, "ivBytes", IV_BYTES, "tagBits", GCM_TAG_BITS,
                "requiredFrom", "CONFIDENTIAL"));
        List<Map<String, Object>> aliases = new ArrayList<>();
        for (String alias : KEY_ALIASES) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("keyAlias", alias);
            // Reads the environment again rather than the key cache, reporting CONFIGURED only
            // when the variable decodes to exactly 32 bytes.
            row.put("keySource", configuredKey(alias) != null ? "CONFIGURED" : "EPHEMERAL");
            aliases.add(row);
        }
        result.put("keyAliases", aliases);
        result.put("defaultKeyAlias", KEY_ALIASES.getFirst());
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    /** AES-256-GCM with a random 12-byte IV; the key alias is bound as associated data. */
    public Map<String, Object> protectPayload(String plainText, String keyAlias, String purpose) {
        if (plainText == null) return error("VALIDATION_ERROR", "plainText is required");
        // Null means default. Other aliases are lowercased but not trimmed, so PII becomes pii
        // while " pii" is rejected.
        String alias = keyAlias == null ? KEY_ALIASES.getFirst() : keyAlias.toLowerCase(Locale.ROOT);
        if (!KEY_ALIASES.contains(alias)) return error("VALIDATION_ERROR", "Unknown keyAlias: " + keyAlias);
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh random IV on every call, since GCM requires an IV never reused under the
            // same key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(alias), new GCMParameterSpec(GCM_TAG_BITS, iv));
            // Binding the alias as associated data means decryption under a different alias fails
            // the tag check.
            cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
            // The output is the ciphertext followed by the 16-byte tag: 5 plaintext bytes give 21
            // bytes, or 28 Base64 characters.
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("cipherText", Base64.getEncoder().encodeToString(encrypted));
            result.put("iv", Base64.getEncoder().encodeToString(iv));
            result.put("keyAlias", alias);
            result.put("algorithm", ALGORITHM);
            // Echoed back only; purpose is not bound into the ciphertext.
            result.put("purpose", purpose);
            return result;
        } catch (GeneralSecurityException e) {
            // Failures from getInstance, init or doFinal become INTERNAL_ERROR.
            return error("INTERNAL_ERROR", "Encryption failed: " + e.getMessage());
        }
    }

    public Map<String, Object> unprotectPayload(String cipherText, String iv, String keyAlias) {
        if (cipherText == null) return error("VALIDATION_ERROR", "cipherText is required");
        if (iv == null) return error("VALIDATION_ERROR", "iv is required");
        // Normalized the same way as in protectPayload, so the alias must match the one used to
        // encrypt.
        String alias = keyAlias == null ? KEY_ALIASES.getFirst() : keyAlias.toLowerCase(Locale.ROOT);
        if (!KEY_ALIASES.contains(alias)) return error("VALIDATION_ERROR", "Unknown keyAlias: " + keyAlias);
        byte[] encrypted;
        byte[] ivBytes;
        try {
            // Strict basic Base64; URL-safe or malformed input throws and becomes
            // VALIDATION_ERROR.
            encrypted = Base64.getDecoder().decode(cipherText);
            ivBytes = Base64.getDecoder().decode(iv);
        } catch (IllegalArgumentException e) {
            return error("VALIDATION_ERROR", "cipherText and iv must be Base64");
        }
        if (ivBytes.length != IV_BYTES) return error("VALIDATION_ERROR", "iv must be " + IV_BYTES + " bytes");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(alias), new GCMParameterSpec(GCM_TAG_BITS, ivBytes));
            cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
            // doFinal checks the tag before returning plaintext, so altered bytes, the wrong IV or
            // the wrong alias throw AEADBadTagException.
            String plainText = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("plainText", plainText);
            result.put("keyAlias", alias);
            result.put("algorithm", ALGORITHM);
            return result;
        } catch (javax.crypto.AEADBadTagException e) {
            return error("VALIDATION_ERROR", "The payload cannot be decrypted with key alias " + alias);
        } catch (GeneralSecurityException e) {
            return error("INTERNAL_ERROR", "Decryption failed: " + e.getMessage());
        }
    }

    // ---- helpers

    /**
     * The alias's key: from the environment variable CYRONO_ENCRYPTION_KEY_<ALIAS> (Base64 of 32
     * bytes) when set, else a random key kept for the life of this service.
     */
    private SecretKey key(String alias) {
        // The first use of an alias fixes its key. A randomly generated key is not kept anywhere
        // else, so only this instance can decrypt what it encrypted with it.
        return keys.computeIfAbsent(alias, a -> {
            byte[] bytes = configuredKey(a);
            if (bytes == null) {
                bytes = new byte[32];
                random.nextBytes(bytes);
            }
            return new SecretKeySpec(bytes, "AES");
        });
    }

    private static byte[] configuredKey(String alias) {
        // Alias pii reads CYRONO_ENCRYPTION_KEY_PII; a blank value counts as unset.
        String value = str(System.getenv("CYRONO_ENCRYPTION_KEY_" + alias.toUpperCase(Locale.ROOT)));
        if (value == null) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            // Exactly 32 bytes are needed for AES-256. Any other length, like invalid Base64,
            // counts as unset and the caller falls back to a random key.
            return bytes.length == 32 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Map<String, Object> withEntityCount(Map<String, Object> module) {
        // A copy, so adding entityCount leaves the catalog row unchanged.
        Map<String, Object> row = new LinkedHashMap<>(module);
        row.put("entityCount", entityCount(module));
        return row;
    }

    /** Entities under the module's packages, as ApiCatalogController.countEntities counts them. */
    private int entityCount(Map<String, Object> module) {
        int total = 0;
        // inventory-warehouse sums two queries, one for each of its prefixes. Only totalCount is
        // used, so one row is requested.
        for (Object prefix : (List<?>) module.get("packagePrefixes")) {
            try {
                total += totalCount(entityCatalog.listEntities(null, str(prefix), null, 0, 1));
            } catch (Exception ignored) {
                // An unavailable catalog counts as 0, as in ApiCatalogController.
            }
        }
        return total;
    }

    private static int totalCount(Map<String, Object> result) {
        // A missing or non-numeric totalCount, or a null result, counts as 0.
        return result != null && result.get("totalCount") instanceof Number n ? n.intValue() : 0;
    }

    /** The capabilities the router's routes check for the suite application, sorted. */
    private List<String> suiteCapabilities() {
        // The TreeSet drops capabilities that several routes require and sorts the rest.
        TreeSet<String> capabilities = new TreeSet<>();
        for (Router.RouteEntry route : router.getRoutes()) {
            // Only routes that require the suite application and name a non-blank capability
            // count.
            if (SUITE_APPLICATION_ID.equals(route.requiredApplicationId) && str(route.requiredCapabilityId) != null) {
                capabilities.add(route.requiredCapabilityId);
            }
        }
        return new ArrayList<>(capabilities);
    }

    /** The part before the first dot, after the suite application id: "a.b.c" and "magicball-business-suite.a.b" give "a". */
    private static String capabilityDomain(String capability) {
        if (capability.startsWith(SUITE_APPLICATION_ID + ".")) capability = capability.substring(SUITE_APPLICATION_ID.length() + 1);
        int dot = capability.indexOf('.');
        // A capability without a dot is its own domain.
        return dot < 0 ? capability : capability.substring(0, dot);
    }

    private static String serviceName(String interfaceId) {
        StringBuilder sb = new StringBuilder();
        // Splits on hyphens, skips empty parts and ws, and capitalizes each part: rest-bom-explode
        // gives RestBomExplodeService.
        for (String part : interfaceId.split("-")) {
            if (part.isEmpty() || "ws".equals(part)) continue;
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.append("Service").toString();
    }

    private static String element(String name, List<?> fields) {
        StringBuilder sb = new StringBuilder("      <xsd:element name=\"" + name + "\">\n        <xsd:complexType><xsd:sequence>\n");
        for (Object field : fields) {
            // Every field becomes an optional string element, whatever its data.
            sb.append("          <xsd:element name=\"").append(field).append("\" type=\"xsd:string\" minOccurs=\"0\"/>\n");
        }
        return sb.append("        </xsd:sequence></xsd:complexType>\n      </xsd:element>\n").toString();
    }

    private static Map<String, Object> findById(List<Map<String, Object>> rows, String key, String id) {
        // Returns the first row whose key matches ignoring case. The row is the shared catalog
        // map, so callers copy it before changing it.
        for (Map<String, Object> row : rows) if (id.equalsIgnoreCase(str(row.get(key)))) return row;
        return null;
    }

    private static Map<String, Object> module(String moduleId, String moduleName, String domain, String description,
                                              List<String> packagePrefixes, List<String> coreEntities,
                                              List<String> apiBasePaths, List<String> dependsOn) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("moduleId", moduleId);
        row.put("moduleName", moduleName);
        row.put("domain", domain);
        row.put("description", description);
        // Derived from the module id, e.g. cyrono-project.
        row.put("deploymentUnit", "cyrono-" + moduleId);
        row.put("packagePrefixes", packagePrefixes);
        row.put("coreEntities", coreEntities);
        row.put("apiBasePaths", apiBasePaths);
        row.put("dependsOn", dependsOn);
        row.put("manualId", "manual-microservice-deployment");
        return row;
    }

    private static Map<String, Object> contract(String interfaceId, String name, String protocol, String domain,
                                                String endpoint, String version, List<Map<String, Object>> operations) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("interfaceId", interfaceId);
        row.put("name", name);
        row.put("protocol", protocol);
        row.put("domain", domain);
        row.put("endpoint", endpoint);
        row.put("version", version);
        row.put("operations", operations);
        row.put("manualId", "manual-api-integration");
        return row;
    }

    private static Map<String, Object> operation(String name, List<String> input, List<String> output) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("input", input);
        row.put("output", output);
        return row;
    }

    private static Map<String, Object> role(String roleId, String roleName, List<String> duties, List<String> prohibited) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("roleId", roleId);
        row.put("roleName", roleName);
        row.put("duties", duties);
        row.put("prohibited", prohibited);
        return row;
    }

    private static Map<String, Object> classification(String level, int rank, String label, boolean encryptionRequired,
                                                      boolean exportAllowed) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("level", level);
        row.put("rank", rank);
        row.put("label", label);
        row.put("encryptionRequired", encryptionRequired);
        row.put("exportAllowed", exportAllowed);
        return row;
    }

    private static Map<String, Object> control(String controlId, String name, String key, Object value) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("controlId", controlId);
        row.put("name", name);
        // Each control carries one extra key, named per control, such as auditRetentionDays or
        // source.
        row.put(key, value);
        return row;
    }

    private static Map<String, Object> listResult(String key, List<Map<String, Object>> rows) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, rows);
        // Counts the rows returned, which is after any filtering.
        result.put("totalCount", rows.size());
        result.put("generatedAt", Instant.now().toString());
        return result;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Successful replies have no error key, so its presence marks a failure.
        result.put("error", true);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }

    private static String str(Object raw) {
        if (raw == null) return null;
        // Any object goes through String.valueOf and trim, and a result that is empty or only
        // whitespace becomes null.
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }
}
