/*
 * Exposes migration template validation, execution, rollback and reports, plus
 * platform-compatibility and upgrade checks, each route calling one DataMigrationValidationService
 * method. Handlers that need an id take it from the path or the body and answer 400 without
 * calling the service when it is blank. The others pass query parameters or the body through
 * unchanged. respond maps an error-flagged result to a status code and otherwise answers with
 * created for new executions and success for everything else.
 */
package org.cyrono.rest.controller;

import java.util.Map;
import java.util.Objects;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.DataMigrationValidationService;

public class DataMigrationValidationController {
    private final DataMigrationValidationService service;

    public DataMigrationValidationController(DataMigrationValidationService service) {
        this.service = service;
    }

    public void register(Router router) {
        router.get("/api/v1/migration/templates", this::listTemplates);
        router.post("/api/v1/migration/templates/{templateId}/validate", this::validateTemplate);
        router.post("/api/v1/migration/executions", this::createExecution);
        router.get("/api/v1/migration/executions/{executionId}", this::getExecution);
        router.post("/api/v1/migration/executions/{executionId}/rollback", this::rollbackExecution);
        router.get("/api/v1/domestic-compat/matrix", this::listDomesticMatrix);
        router.post("/api/v1/domestic-compat/validate", this::runDomesticValidation);
        router.post("/api/v1/upgrade-compat/check", this::checkUpgradeCompatibility);
        router.get("/api/v1/migration/reports/{executionId}", this::generateReport);
    }

    private void listTemplates(RequestContext ctx) throws Exception {
        // Query parameters go to the service raw: untrimmed and possibly null.
        respond(ctx, service.listTemplates(ctx.queryParam("domainTag"), ctx.queryParam("keyword")), false);
    }

    private void validateTemplate(RequestContext ctx) throws Exception {
        String templateId = str(ctx.pathParam("templateId"));
        if (isBlank(templateId)) {
            ctx.error(400, "VALIDATION_ERROR", "templateId is required");
            return;
        }
        respond(ctx, service.validateTemplate(templateId, defaultBody(ctx)), false);
    }

    private void createExecution(RequestContext ctx) throws Exception {
        Map<String, Object> body = defaultBody(ctx);
        // The template id is checked before the service runs, so a body of {"templateId": " "}
        // gets a 400 and no execution is created.
        if (isBlank(str(body.get("templateId")))) {
            ctx.error(400, "VALIDATION_ERROR", "templateId is required");
            return;
        }
        respond(ctx, service.createExecution(body), true);
    }

    private void getExecution(RequestContext ctx) throws Exception {
        String executionId = str(ctx.pathParam("executionId"));
        if (isBlank(executionId)) {
            ctx.error(400, "VALIDATION_ERROR", "executionId is required");
            return;
        }
        respond(ctx, service.getExecution(executionId), false);
    }

    private void rollbackExecution(RequestContext ctx) throws Exception {
        String executionId = str(ctx.pathParam("executionId"));
        if (isBlank(executionId)) {
            ctx.error(400, "VALIDATION_ERROR", "executionId is required");
            return;
        }
        respond(ctx, service.rollbackExecution(executionId, defaultBody(ctx)), false);
    }

    private void listDomesticMatrix(RequestContext ctx) throws Exception {
        respond(ctx,
                service.listDomesticMatrix(ctx.queryParam("os"), ctx.queryParam("db"), ctx.queryParam("cpu"), ctx.queryParam("middleware")),
                false);
    }

    private void runDomesticValidation(RequestContext ctx) throws Exception {
        respond(ctx, service.runDomesticValidation(defaultBody(ctx)), false);
    }

    private void checkUpgradeCompatibility(RequestContext ctx) throws Exception {
        respond(ctx, service.checkUpgradeCompatibility(defaultBody(ctx)), false);
    }

    private void generateReport(RequestContext ctx) throws Exception {
        String executionId = str(ctx.pathParam("executionId"));
        if (isBlank(executionId)) {
            ctx.error(400, "VALIDATION_ERROR", "executionId is required");
            return;
        }
        respond(ctx, service.generateMigrationReport(executionId), false);
    }

    /**
     * result must be non-null, since containsKey is called on it directly, and an "error" key of
     * any value marks a failure. Objects.toString swaps a missing code for "" because switching on
     * a null String throws NullPointerException; "" then falls to 500.
     */
    private static void respond(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result.containsKey("error")) {
            int status = switch (Objects.toString(str(result.get("errorCode")), "")) {
                case "RESOURCE_NOT_FOUND" -> 404;
                case "VALIDATION_ERROR" -> 400;
                case "FORBIDDEN" -> 403;
                case "DUPLICATE_ERROR" -> 409;
                default -> 500;
            };
            ctx.error(status, str(result.get("errorCode")), str(result.get("errorMessage")));
            return;
        }
        if (created) {
            ctx.created(result);
            return;
        }
        ctx.success(result);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> defaultBody(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        return body == null ? Map.of() : body;
    }

    /**
     * Trims the text form of any value and returns null for empty text, so isBlank(str(x)) holds
     * exactly when str returns null.
     */
    private static String str(Object raw) {
        if (raw == null) {
            return null;
        }
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
