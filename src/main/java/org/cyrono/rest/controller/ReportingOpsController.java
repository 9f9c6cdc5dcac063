/*
 * Maps reporting, audit and ops REST routes onto ReportingOpsService. Handlers normalize path,
 * query and body input with str, parseInt and defaultBody, then call one service method. They pass
 * the returned map to respond, which either relays it or turns its errorCode into an HTTP status.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ReportingOpsService;

/**
 * Only the run and export routes are bound to an application capability. The list, audit and ops routes
 * are registered as plain routes.
 */
public class ReportingOpsController {
    /**
     * Application and capability ids handed to the router for the run and export routes.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";
    private static final String REPORTING_CAPABILITY_ID = "reporting.project-report-composition";
    private final ReportingOpsService service;

    public ReportingOpsController(ReportingOpsService service) {
        this.service = service;
    }

    public void register(Router router) {
        router.get("/api/v1/reporting/reports", this::listReports);
        // Running a report requires APPLICATION_ID and REPORTING_CAPABILITY_ID at the router.
        // Export of the same report is registered with them as well.
        router.applicationCapabilityRoute("POST", "/api/v1/reporting/reports/{reportId}/run", APPLICATION_ID, REPORTING_CAPABILITY_ID, this::runReport);
        router.applicationCapabilityRoute("POST", "/api/v1/reporting/reports/{reportId}/export", APPLICATION_ID, REPORTING_CAPABILITY_ID, this::exportReport);

        // Audit listings accept pageIndex and pageSize only, not the page and size aliases used by
        // other controllers.
        router.get("/api/v1/audit/business", this::listBusinessAudits);
        router.get("/api/v1/audit/api-invocations", this::listApiInvocations);

        router.get("/api/v1/ops/summary", this::opsSummary);
        router.get("/api/v1/ops/alerts", this::opsAlerts);
        router.get("/api/v1/ops/diagnostics", this::opsDiagnostics);
    }

    private void listReports(RequestContext ctx) throws Exception {
        // Filters go to the service untrimmed and may be null when absent.
        Map<String, Object> result = service.listReportTemplates(
                ctx.queryParam("categoryTag"),
                ctx.queryParam("moduleType"),
                ctx.queryParam("keyword")
        );
        respond(ctx, result, false);
    }

    private void runReport(RequestContext ctx) throws Exception {
        // str trims the id and turns a whitespace-only value into null, so the blank check below
        // rejects it with 400.
        String reportId = str(ctx.pathParam("reportId"));
        if (isBlank(reportId)) {
            ctx.error(400, "VALIDATION_ERROR", "reportId is required");
            return;
        }
        // A missing body becomes an empty map, so the service receives an empty map rather than
        // null.
        Map<String, Object> body = defaultBody(ctx);
        Map<String, Object> result = service.runReport(reportId, body);
        respond(ctx, result, false);
    }

    private void exportReport(RequestContext ctx) throws Exception {
        String reportId = str(ctx.pathParam("reportId"));
        if (isBlank(reportId)) {
            ctx.error(400, "VALIDATION_ERROR", "reportId is required");
            return;
        }
        Map<String, Object> body = defaultBody(ctx);
        // The format in the body wins, and the format query parameter is used only when the body's
        // value is missing or blank. For example, body format "" with ?format=csv gives csv, and
        // format may still end up null.
        String format = str(body.get("format"));
        if (isBlank(format)) {
            format = ctx.queryParam("format");
        }
        Map<String, Object> result = service.exportReport(reportId, format, body);
        respond(ctx, result, false);
    }

    private void listBusinessAudits(RequestContext ctx) throws Exception {
        // Paging defaults to page 0 of 20. The filters, including the date range, are passed as
        // raw strings for the service to interpret.
        Map<String, Object> result = service.listBusinessAudits(
                parseInt(ctx.queryParam("pageIndex"), 0),
                parseInt(ctx.queryParam("pageSize"), 20),
                ctx.queryParam("moduleType"),
                ctx.queryParam("businessId"),
                ctx.queryParam("actionType"),
                ctx.queryParam("fromDate"),
                ctx.queryParam("thruDate")
        );
        respond(ctx, result, false);
    }

    private void listApiInvocations(RequestContext ctx) throws Exception {
        // wasError stays a string here; any conversion to a boolean is left to the service.
        Map<String, Object> result = service.listApiInvocations(
                parseInt(ctx.queryParam("pageIndex"), 0),
                parseInt(ctx.queryParam("pageSize"), 20),
                ctx.queryParam("method"),
                ctx.queryParam("keyword"),
                ctx.queryParam("wasError"),
                ctx.queryParam("fromDate"),
                ctx.queryParam("thruDate")
        );
        respond(ctx, result, false);
    }

    private void opsSummary(RequestContext ctx) throws Exception {
        Map<String, Object> result = service.getOpsSummary();
        respond(ctx, result, false);
    }

    private void opsAlerts(RequestContext ctx) throws Exception {
        Map<String, Object> result = service.listOpsAlerts();
        respond(ctx, result, false);
    }

    private void opsDiagnostics(RequestContext ctx) throws Exception {
        Map<String, Object> result = service.getDiagnostics();
        respond(ctx, result, false);
    }

    private static void respond(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result.containsKey("error")) {
            // Same mapping as the other controllers: four known codes get 404, 400, 403 and 409,
            // and all others get 500. errorCode is read through str, so it is trimmed first.
            int status = switch (str(result.get("errorCode"))) {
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
        } else {
            ctx.success(result);
        }
    }

    /**
     * Map.of() is immutable, so callers must only read from the body this returns.
     */
    private static Map<String, Object> defaultBody(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        return body == null ? Map.of() : body;
    }

    /**
     * Trims before parsing, so " 7 " gives 7; blank or non-numeric text gives fallback.
     */
    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Converts any value with String.valueOf and trims it, so 42 becomes "42". Null and
     * whitespace-only input both give null, so "  " becomes null.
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
