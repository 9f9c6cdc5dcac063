/*
 * Provides CRUD endpoints for employees and departments and hands each request to the HR service.
 * Handlers read path, query or body input and reject a blank path id with 400 before the service
 * is called. They then pass the service's map to one shared writer. That writer turns an "error"
 * entry into a status chosen from its error code, and otherwise sends 201 for creates and 200 for
 * everything else. Paging accepts two parameter spellings, and malformed numbers fall back to
 * defaults.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.HrService;

public class HrController {
    private final HrService service;

    public HrController(HrService service) {
        this.service = service;
    }

    /**
     * Routes are registered directly, with no application capability binding and no delegated
     * authorization branch.
     */
    public void register(Router router) {
        router.get("/api/v1/employees", this::listEmployees);
        router.get("/api/v1/employees/{employeeId}", this::getEmployeeDetail);
        router.post("/api/v1/employees", this::createEmployee);
        router.put("/api/v1/employees/{employeeId}", this::updateEmployee);
        router.delete("/api/v1/employees/{employeeId}", this::deleteEmployee);
        router.get("/api/v1/departments", this::listDepartments);
        router.get("/api/v1/departments/{departmentId}", this::getDepartmentDetail);
        router.post("/api/v1/departments", this::createDepartment);
        router.put("/api/v1/departments/{departmentId}", this::updateDepartment);
        router.delete("/api/v1/departments/{departmentId}", this::deleteDepartment);
    }

    private void listEmployees(RequestContext ctx) throws Exception {
        // "page" wins over "pageIndex" and "size" over "pageSize" when non-blank; page=" " with
        // pageIndex=3 gives 3, and neither present gives 0.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // "status" takes precedence over "statusId"; if both are blank the service receives null.
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String departmentId = ctx.queryParam("departmentId");
        Map<String, Object> result = service.getEmployees(pageIndex, pageSize, status, departmentId);
        writeResult(ctx, result, false);
    }

    private void getEmployeeDetail(RequestContext ctx) throws Exception {
        String employeeId = ctx.pathParam("employeeId");
        // A whitespace-only id counts as blank, so it never reaches the service.
        if (isBlank(employeeId)) {
            ctx.error(400, "VALIDATION_ERROR", "employeeId is required");
            return;
        }
        Map<String, Object> result = service.getEmployeeById(employeeId);
        writeResult(ctx, result, false);
    }

    private void createEmployee(RequestContext ctx) throws Exception {
        // The body map is passed unvalidated; field checks are left to the service.
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.createEmployee(body);
        // Passing true makes a successful create answer with ctx.created instead of ctx.success.
        writeResult(ctx, result, true);
    }

    private void updateEmployee(RequestContext ctx) throws Exception {
        String employeeId = ctx.pathParam("employeeId");
        if (isBlank(employeeId)) {
            ctx.error(400, "VALIDATION_ERROR", "employeeId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.updateEmployee(employeeId, body);
        writeResult(ctx, result, false);
    }

    private void deleteEmployee(RequestContext ctx) throws Exception {
        String employeeId = ctx.pathParam("employeeId");
        if (isBlank(employeeId)) {
            ctx.error(400, "VALIDATION_ERROR", "employeeId is required");
            return;
        }
        Map<String, Object> result = service.deleteEmployee(employeeId);
        writeResult(ctx, result, false);
    }

    private void listDepartments(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        Map<String, Object> result = service.getDepartments(pageIndex, pageSize);
        writeResult(ctx, result, false);
    }

    private void getDepartmentDetail(RequestContext ctx) throws Exception {
        String departmentId = ctx.pathParam("departmentId");
        if (isBlank(departmentId)) {
            ctx.error(400, "VALIDATION_ERROR", "departmentId is required");
            return;
        }
        Map<String, Object> result = service.getDepartmentById(departmentId);
        writeResult(ctx, result, false);
    }

    private void createDepartment(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.createDepartment(body);
        writeResult(ctx, result, true);
    }

    private void updateDepartment(RequestContext ctx) throws Exception {
        String departmentId = ctx.pathParam("departmentId");
        if (isBlank(departmentId)) {
            ctx.error(400, "VALIDATION_ERROR", "departmentId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.updateDepartment(departmentId, body);
        writeResult(ctx, result, false);
    }

    private void deleteDepartment(RequestContext ctx) throws Exception {
        String departmentId = ctx.pathParam("departmentId");
        if (isBlank(departmentId)) {
            ctx.error(400, "VALIDATION_ERROR", "departmentId is required");
            return;
        }
        Map<String, Object> result = service.deleteDepartment(departmentId);
        writeResult(ctx, result, false);
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        // A null result skips the error branch and is passed as the payload to created or success.
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            // The casts expect String values; errorCode is read twice, once to choose the status
            // and once as the code sent.
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    /**
     * A null or unknown code maps to 500, so the service must return exactly these strings to get
     * a 4xx.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "VALIDATION_ERROR" -> 400;
            case "FORBIDDEN" -> 403;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }

    /**
     * Blank input returns the fallback before parsing; "12" gives 12, while "12a" and " 12" throw
     * NumberFormatException and give the fallback.
     */
    private static int parseInt(String value, int fallback) {
        if (isBlank(value)) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first value that is not blank, untrimmed, so " 5" is returned as is and then
     * fails parsing; null comes back when all are blank or no array is given.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (!isBlank(v)) return v;
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
