/*
 * Maps read-only help, parameter-template, manual and support-record endpoints onto
 * SupportKnowledgeService. Each handler only pulls path or query parameters, parses paging where
 * needed, and passes the service map to writeResult. Routes are plain router.get registrations
 * with no capability gate in this class. writeResult is the single place where the service's error
 * convention becomes HTTP status codes, so every handler shares the same error and empty-result
 * behaviour.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.SupportKnowledgeService;

public class SupportKnowledgeController {
    private final SupportKnowledgeService service;

    public SupportKnowledgeController(SupportKnowledgeService service) {
        this.service = service;
    }

    public void register(Router router) {
        router.get("/api/v1/help/context", this::listContextHelp);
        router.get("/api/v1/help/context/{helpId}", this::getContextHelp);
        router.get("/api/v1/help/error-codes", this::listErrorCodes);
        router.get("/api/v1/help/error-codes/{errorCode}", this::getErrorCode);
        router.get("/api/v1/help/error-incidents", this::listErrorIncidents);
        router.get("/api/v1/help/optimization-cases", this::listOptimizationCases);
        router.get("/api/v1/config/parameter-templates", this::listParameterTemplates);
        router.get("/api/v1/config/parameter-templates/{templateId}", this::getParameterTemplate);
        router.get("/api/v1/support/manuals", this::listManuals);
        router.get("/api/v1/support/manuals/{manualId}", this::getManual);
        router.get("/api/v1/support/deployment-records", this::getDeploymentRecords);
        router.get("/api/v1/support/data-dictionary/modules", this::listDataDictionaryModules);
        router.get("/api/v1/support/data-dictionary/modules/{moduleName}", this::getDataDictionaryByModule);
        router.get("/api/v1/support/interface-usage", this::getInterfaceUsage);
        router.get("/api/v1/support/query-governance", this::getQueryGovernance);
        router.get("/api/v1/support/reverse-transaction-runbook", this::getReverseTransactionRunbook);
    }

    private void listContextHelp(RequestContext ctx) throws Exception {
        // module, screen and keyword are forwarded as raw query values, without trimming or
        // blank-to-null conversion.
        writeResult(ctx, service.listContextHelp(ctx.queryParam("module"), ctx.queryParam("screen"), ctx.queryParam("keyword")));
    }

    private void getContextHelp(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getContextHelp(ctx.pathParam("helpId")));
    }

    private void listParameterTemplates(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listParameterTemplates(ctx.queryParam("module"), ctx.queryParam("keyword")));
    }

    private void getParameterTemplate(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getParameterTemplate(ctx.pathParam("templateId")));
    }

    private void listErrorCodes(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listErrorCodes(ctx.queryParam("module"), ctx.queryParam("keyword")));
    }

    private void getErrorCode(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getErrorCode(ctx.pathParam("errorCode")));
    }

    /**
     * Only pageIndex and pageSize are read, without the page/size aliases other controllers
     * accept; the defaults are 0 and 20.
     */
    private void listErrorIncidents(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(ctx.queryParam("pageIndex"), 0);
        int pageSize = parseInt(ctx.queryParam("pageSize"), 20);
        // userId here is a caller-supplied query filter, not the identity of the requester.
        writeResult(ctx, service.listErrorIncidents(pageIndex, pageSize, ctx.queryParam("errorCode"), ctx.queryParam("userId"), ctx.queryParam("clientIp")));
    }

    private void listOptimizationCases(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listOptimizationCases());
    }

    private void listManuals(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listManuals(ctx.queryParam("roleType"), ctx.queryParam("keyword")));
    }

    private void getManual(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getManual(ctx.pathParam("manualId")));
    }

    private void getDeploymentRecords(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getDeploymentRecords());
    }

    private void listDataDictionaryModules(RequestContext ctx) throws Exception {
        writeResult(ctx, service.listDataDictionaryModules());
    }

    private void getDataDictionaryByModule(RequestContext ctx) throws Exception {
        // Same paging defaults as listErrorIncidents; the module name comes from the path segment.
        int pageIndex = parseInt(ctx.queryParam("pageIndex"), 0);
        int pageSize = parseInt(ctx.queryParam("pageSize"), 20);
        writeResult(ctx, service.getDataDictionaryByModule(ctx.pathParam("moduleName"), pageIndex, pageSize));
    }

    private void getInterfaceUsage(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getInterfaceUsage());
    }

    private void getQueryGovernance(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getQueryGovernance());
    }

    private void getReverseTransactionRunbook(RequestContext ctx) throws Exception {
        writeResult(ctx, service.getReverseTransactionRunbook());
    }

    /**
     * Trims before parsing, so " 15 " yields 15. Null, blank or non-numeric input such as "1.5",
     * or a value beyond int range, returns fallback.
     */
    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result) throws Exception {
        // Only a Boolean TRUE under "error" counts as a failure; error=false or the string "true"
        // falls through to success.
        if (result != null && Boolean.TRUE.equals(result.get("error"))) {
            String code = str(result.get("errorCode"));
            // Recognised codes map to 400, 404, 403 and 503; any other code becomes 500.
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
        // A null result is sent as an empty map, so the success payload is never null.
        ctx.success(result == null ? Map.of() : result);
    }

    /**
     * Normalises any value to trimmed text and treats whitespace-only as null; e.g. "  X  "
     * becomes "X" and "  " becomes null.
     */
    private static String str(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }
}
