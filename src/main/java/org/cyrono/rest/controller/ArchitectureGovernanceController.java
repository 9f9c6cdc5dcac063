/*
 * Binds architecture, integration-contract, security-governance and encryption routes to a single
 * service and writes each result through writeResult. Most handlers pass query or path parameters
 * straight through. The two encryption POSTs read string fields from the JSON body, turning blank
 * values into null with str. The WSDL route is the exception: it writes XML text directly to the
 * raw response instead of going through the JSON helpers.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ArchitectureGovernanceService;

public class ArchitectureGovernanceController {
    private final ArchitectureGovernanceService service;

    public ArchitectureGovernanceController(ArchitectureGovernanceService service) {
        this.service = service;
    }

    public void register(Router router) {
        router.get("/api/v1/architecture/microservices/modules", this::listMicroserviceModules);
        router.get("/api/v1/architecture/microservices/modules/{moduleId}", this::getMicroserviceModule);
        router.get("/api/v1/architecture/microservices/topology", this::getMicroserviceTopology);

        router.get("/api/v1/architecture/suite-hub/capability-overview", this::getSuiteCapabilityOverview);
        router.get("/api/v1/architecture/suite-hub/world-model-baselines", this::getSuiteHubWorldModelBaselines);
        router.get("/api/v1/architecture/suite-hub/parity-audit", this::getSuiteUiParityAudit);

        router.get("/api/v1/integration/contracts", this::listIntegrationContracts);
        router.get("/api/v1/integration/contracts/{interfaceId}", this::getIntegrationContract);
        router.get("/api/v1/integration/contracts/{interfaceId}/wsdl", this::getWsdlContract);

        router.get("/api/v1/security/governance/three-role-model", this::getThreeRoleModel);
        router.get("/api/v1/security/governance/classification-policy", this::getClassificationPolicy);
        router.get("/api/v1/security/governance/audit-controls", this::getAuditControls);

        router.get("/api/v1/security/encryption/policies", this::getEncryptionPolicies);
        router.post("/api/v1/security/encryption/protect", this::protectPayload);
        router.post("/api/v1/security/encryption/unprotect", this::unprotectPayload);
    }

    private void listMicroserviceModules(RequestContext ctx) throws Exception {
        // When the query has no domain, null is passed and the service decides whether that means
        // no filter.
        writeResult(ctx, service.listMicroserviceModules(ctx.queryParam("domain")));
    }

    private void getMicroserviceModule(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getMicroserviceModule(ctx.pathParam("moduleId")));
    }

    private void getMicroserviceTopology(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getMicroserviceTopology());
    }

    private void getSuiteCapabilityOverview(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listSuiteCapabilityOverview());
    }

    private void getSuiteHubWorldModelBaselines(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listSuiteHubWorldModelBaselines());
    }

    private void getSuiteUiParityAudit(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listSuiteUiParityAudit());
    }

    private void listIntegrationContracts(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listIntegrationContracts(
                ctx.queryParam("protocol"),
                ctx.queryParam("domain")));
    }

    private void getIntegrationContract(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getIntegrationContract(ctx.pathParam("interfaceId")));
    }

    private void getWsdlContract(RequestContext ctx) throws Exception {
        // The path value is passed as it is; a null result from the service is reported as 404.
        String interfaceId = ctx.pathParam("interfaceId");
        String wsdl = service.getWebServiceContractXml(interfaceId);
        if (wsdl == null) {
            ctx.error(404, "RESOURCE_NOT_FOUND", "Web service contract not found: " + interfaceId);
            return;
        }
        // Status and content type are set before getWriter, because the servlet API uses the
        // charset already set when the writer is created.
        ctx.rawResponse().setStatus(200);
        ctx.rawResponse().setContentType("text/xml; charset=utf-8");
        ctx.rawResponse().getWriter().write(wsdl);
    }

    private void getThreeRoleModel(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getThreeRoleGovernanceModel());
    }

    private void getClassificationPolicy(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getClassificationPolicy());
    }

    private void getAuditControls(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getAuditControlOverview());
    }

    private void getEncryptionPolicies(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getEncryptionPolicies());
    }

    private void protectPayload(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // A null body passes three nulls instead of failing, and blank fields also reach the
        // service as null.
        writeResult(ctx, service.protectPayload(
                str(body == null ? null : body.get("plainText")),
                str(body == null ? null : body.get("keyAlias")),
                str(body == null ? null : body.get("purpose"))));
    }

    private void unprotectPayload(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // Same null and blank handling as protectPayload, for the cipherText, iv and keyAlias
        // fields.
        writeResult(ctx, service.unprotectPayload(
                str(body == null ? null : body.get("cipherText")),
                str(body == null ? null : body.get("iv")),
                str(body == null ? null : body.get("keyAlias"))));
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result) throws Exception {
        // Only a Boolean TRUE under "error" counts as a failure; a string "true" or any other
        // value takes the success path.
        if (result != null && Boolean.TRUE.equals(result.get("error"))) {
            String code = str(result.get("errorCode"));
            // Codes not listed, including DUPLICATE_ERROR, give 500.
            int status = switch (code) {
                case "VALIDATION_ERROR" -> 400;
                case "RESOURCE_NOT_FOUND" -> 404;
                case "FORBIDDEN" -> 403;
                case "SERVICE_UNAVAILABLE" -> 503;
                default -> 500;
            };
            ctx.error(status, code, str(result.get("errorMessage")));
            return;
        }
        // A null result is sent as an empty map, so the client always receives a JSON object.
        ctx.success(result == null ? Map.of() : result);
    }

    private static String str(Object raw) {
        if (raw == null) return null;
        // Values are trimmed, and an empty result becomes null; for example "  " gives null and
        // the number 42 gives "42".
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }
}
