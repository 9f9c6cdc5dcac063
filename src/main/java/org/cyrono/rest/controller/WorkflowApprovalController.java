/*
 * Exposes the workflow approval REST API by binding HTTP routes on a Router to handler methods
 * that check request input and delegate to WorkflowApprovalService. Each handler reads path, query
 * or JSON body values from the RequestContext, answers 400 with VALIDATION_ERROR as soon as a
 * required identifier or field is blank, and otherwise passes the values on. The service returns a
 * map that handleResult turns into an error, created or success response. No request state is kept
 * between calls; the only shared field is the service given to the constructor.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.WorkflowApprovalService;

public class WorkflowApprovalController {

    /**
     * Passed with the capability id when the to-do task route is registered; no other route in
     * register uses it.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";
    private static final String WORKFLOW_TASK_READ_CAPABILITY_ID = "workflow.approval-task-management";

    private final WorkflowApprovalService workflowApprovalService;

    public WorkflowApprovalController(WorkflowApprovalService workflowApprovalService) {
        this.workflowApprovalService = workflowApprovalService;
    }

    /**
     * Must run before requests arrive, since routing to any handler depends on these
     * registrations. Several paths are shared by different HTTP methods, such as GET and POST on
     * the definitions collection, and the method alone selects the handler.
     */
    public void register(Router router) {
        router.get("/api/v1/workflows/definitions", this::listDefinitions);
        router.get("/api/v1/workflows/definitions/{definitionId}", this::getDefinitionDetail);
        router.post("/api/v1/workflows/definitions", this::createDefinition);
        router.delete("/api/v1/workflows/definitions/{definitionId}", this::deleteDefinition);
        router.put("/api/v1/workflows/definitions/{definitionId}", this::updateDefinition);
        router.post("/api/v1/workflows/definitions/{definitionId}/versions", this::createVersion);
        router.post("/api/v1/workflows/definitions/{definitionId}/versions/{versionId}/publish", this::publishVersion);

        router.get("/api/v1/workflows/bindings", this::listBindings);
        router.post("/api/v1/workflows/bindings", this::createBinding);
        router.put("/api/v1/workflows/bindings/{bindingId}", this::updateBinding);

        router.post("/api/v1/workflows/instances", this::startInstance);
        router.get("/api/v1/workflows/instances/{instanceId}", this::getInstanceDetail);
        router.post("/api/v1/workflows/instances/{instanceId}/recall", this::recallInstance);

        // Only this route is registered through applicationCapabilityRoute with an application id
        // and capability id; the history, approve and reject task routes use the plain method
        // helpers.
        router.applicationCapabilityRoute(
                "GET",
                "/api/v1/workflows/tasks/todo",
                APPLICATION_ID,
                WORKFLOW_TASK_READ_CAPABILITY_ID,
                this::listTodoTasks);
        router.get("/api/v1/workflows/tasks/history", this::listHistoryTasks);
        router.post("/api/v1/workflows/tasks/{taskId}/approve", this::approveTask);
        router.post("/api/v1/workflows/tasks/{taskId}/reject", this::rejectTask);

        router.get("/api/v1/workflows/audits", this::listAudits);
    }

    /**
     * Missing or unparsable paging values fall back to page 0 and size 20. For example,
     * pageIndex=abc gives 0, and pageSize=" 50 " gives 50 after trimming. Filters that are absent
     * are passed on as whatever queryParam returns for them.
     */
    private void listDefinitions(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(ctx.queryParam("pageIndex"), 0);
        int pageSize = parseInt(ctx.queryParam("pageSize"), 20);
        Map<String, Object> result = workflowApprovalService.listDefinitions(
                pageIndex,
                pageSize,
                ctx.queryParam("moduleType"),
                ctx.queryParam("statusId"),
                ctx.queryParam("keyword"));
        handleResult(ctx, result, false);
    }

    private void getDefinitionDetail(RequestContext ctx) throws Exception {
        String definitionId = ctx.pathParam("definitionId");
        if (isBlank(definitionId)) {
            ctx.error(400, "VALIDATION_ERROR", "definitionId is required");
            return;
        }
        Map<String, Object> result = workflowApprovalService.getDefinitionDetail(definitionId);
        handleResult(ctx, result, false);
    }

    @SuppressWarnings("unchecked")
    private void createDefinition(RequestContext ctx) throws Exception {
        Map<String, Object> body = defaultBody(ctx);
        if (isBlank((String) body.get("definitionName"))) {
            ctx.error(400, "VALIDATION_ERROR", "definitionName is required");
            return;
        }

        Map<String, Object> result = workflowApprovalService.createDefinition(body);
        handleResult(ctx, result, true);
    }

    private void deleteDefinition(RequestContext ctx) throws Exception {
        String definitionId = ctx.pathParam("definitionId");
        if (isBlank(definitionId)) {
            ctx.error(400, "VALIDATION_ERROR", "definitionId is required");
            return;
        }
        Map<String, Object> result = workflowApprovalService.deleteDefinition(definitionId);
        handleResult(ctx, result, false);
    }

    /**
     * Unlike createDefinition, the body is not validated, so an empty or absent body is still sent
     * to the service as an empty map.
     */
    private void updateDefinition(RequestContext ctx) throws Exception {
        String definitionId = ctx.pathParam("definitionId");
        if (isBlank(definitionId)) {
            ctx.error(400, "VALIDATION_ERROR", "definitionId is required");
            return;
        }

        Map<String, Object> result = workflowApprovalService.updateDefinition(definitionId, defaultBody(ctx));
        handleResult(ctx, result, false);
    }

    @SuppressWarnings("unchecked")
    private void createVersion(RequestContext ctx) throws Exception {
        String definitionId = ctx.pathParam("definitionId");
        if (isBlank(definitionId)) {
            ctx.error(400, "VALIDATION_ERROR", "definitionId is required");
            return;
        }

        Map<String, Object> result = workflowApprovalService.createVersion(definitionId, defaultBody(ctx));
        handleResult(ctx, result, true);
    }

    private void publishVersion(RequestContext ctx) throws Exception {
        String definitionId = ctx.pathParam("definitionId");
        String versionId = ctx.pathParam("versionId");
        // Both ids are checked together and share one message, so a request missing either one
        // gets the same 400 response.
        if (isBlank(definitionId) || isBlank(versionId)) {
            ctx.error(400, "VALIDATION_ERROR", "definitionId and versionId are required");
            return;
        }
        Map<String, Object> result = workflowApprovalService.publishVersion(definitionId, versionId);
        handleResult(ctx, result, false);
    }

    private void listBindings(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(ctx.queryParam("pageIndex"), 0);
        int pageSize = parseInt(ctx.queryParam("pageSize"), 20);
        Map<String, Object> result = workflowApprovalService.listBindings(
                pageIndex,
                pageSize,
                ctx.queryParam("moduleType"),
                ctx.queryParam("businessType"),
                ctx.queryParam("statusId"));
        handleResult(ctx, result, false);
    }

    /**
     * The checks run in a fixed order and stop at the first blank field. A body with only
     * definitionId therefore reports moduleType as required. These fields are read by casting to
     * String, so each is expected as a JSON string.
     */
    private void createBinding(RequestContext ctx) throws Exception {
        Map<String, Object> body = defaultBody(ctx);
        if (isBlank((String) body.get("moduleType"))) {
            ctx.error(400, "VALIDATION_ERROR", "moduleType is required");
            return;
        }
        if (isBlank((String) body.get("businessType"))) {
            ctx.error(400, "VALIDATION_ERROR", "businessType is required");
            return;
        }
        if (isBlank((String) body.get("definitionId"))) {
            ctx.error(400, "VALIDATION_ERROR", "definitionId is required");
            return;
        }

        Map<String, Object> result = workflowApprovalService.createBinding(body);
        handleResult(ctx, result, true);
    }

    private void updateBinding(RequestContext ctx) throws Exception {
        String bindingId = ctx.pathParam("bindingId");
        if (isBlank(bindingId)) {
            ctx.error(400, "VALIDATION_ERROR", "bindingId is required");
            return;
        }
        Map<String, Object> result = workflowApprovalService.updateBinding(bindingId, defaultBody(ctx));
        handleResult(ctx, result, false);
    }

    /**
     * Like createBinding, this needs moduleType and businessType, but it requires businessId
     * instead of definitionId.
     */
    private void startInstance(RequestContext ctx) throws Exception {
        Map<String, Object> body = defaultBody(ctx);
        if (isBlank((String) body.get("moduleType"))) {
            ctx.error(400, "VALIDATION_ERROR", "moduleType is required");
            return;
        }
        if (isBlank((String) body.get("businessType"))) {
            ctx.error(400, "VALIDATION_ERROR", "businessType is required");
            return;
        }
        if (isBlank((String) body.get("businessId"))) {
            ctx.error(400, "VALIDATION_ERROR", "businessId is required");
            return;
        }
        Map<String, Object> result = workflowApprovalService.startInstance(body);
        handleResult(ctx, result, true);
    }

    private void getInstanceDetail(RequestContext ctx) throws Exception {
        String instanceId = ctx.pathParam("instanceId");
        if (isBlank(instanceId)) {
            ctx.error(400, "VALIDATION_ERROR", "instanceId is required");
            return;
        }
        Map<String, Object> result = workflowApprovalService.getInstanceDetail(instanceId);
        handleResult(ctx, result, false);
    }

    /**
     * The instance id is required, but operatorPartyId and comment are optional here and are
     * passed as null when absent.
     */
    private void recallInstance(RequestContext ctx) throws Exception {
        String instanceId = ctx.pathParam("instanceId");
        if (isBlank(instanceId)) {
            ctx.error(400, "VALIDATION_ERROR", "instanceId is required");
            return;
        }
        Map<String, Object> body = defaultBody(ctx);
        Map<String, Object> result = workflowApprovalService.recallInstance(
                instanceId,
                (String) body.get("operatorPartyId"),
                (String) body.get("comment"));
        handleResult(ctx, result, false);
    }

    /**
     * The filter parameters are the same as in listHistoryTasks; the two handlers differ only in
     * the service call and the route registration.
     */
    private void listTodoTasks(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(ctx.queryParam("pageIndex"), 0);
        int pageSize = parseInt(ctx.queryParam("pageSize"), 20);
        Map<String, Object> result = workflowApprovalService.listTodoTasks(
                pageIndex,
                pageSize,
                ctx.queryParam("assigneePartyId"),
                ctx.queryParam("moduleType"),
                ctx.queryParam("businessType"));
        handleResult(ctx, result, false);
    }

    private void listHistoryTasks(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(ctx.queryParam("pageIndex"), 0);
        int pageSize = parseInt(ctx.queryParam("pageSize"), 20);
        Map<String, Object> result = workflowApprovalService.listHistoryTasks(
                pageIndex,
                pageSize,
                ctx.queryParam("assigneePartyId"),
                ctx.queryParam("moduleType"),
                ctx.queryParam("businessType"));
        handleResult(ctx, result, false);
    }

    @SuppressWarnings("unchecked")
    private void approveTask(RequestContext ctx) throws Exception {
        String taskId = ctx.pathParam("taskId");
        if (isBlank(taskId)) {
            ctx.error(400, "VALIDATION_ERROR", "taskId is required");
            return;
        }
        Map<String, Object> body = defaultBody(ctx);
        Map<String, Object> payload = body.get("payload") instanceof Map<?, ?>
                ? (Map<String, Object>) body.get("payload")
                : Map.of();
        Map<String, Object> result = workflowApprovalService.approveTask(
                taskId,
                (String) body.get("operatorPartyId"),
                (String) body.get("comment"),
                payload);
        handleResult(ctx, result, false);
    }

    @SuppressWarnings("unchecked")
    private void rejectTask(RequestContext ctx) throws Exception {
        String taskId = ctx.pathParam("taskId");
        if (isBlank(taskId)) {
            ctx.error(400, "VALIDATION_ERROR", "taskId is required");
            return;
        }
        Map<String, Object> body = defaultBody(ctx);
        Map<String, Object> payload = body.get("payload") instanceof Map<?, ?>
                ? (Map<String, Object>) body.get("payload")
                : Map.of();
        Map<String, Object> result = workflowApprovalService.rejectTask(
                taskId,
                (String) body.get("operatorPartyId"),
                (String) body.get("comment"),
                payload);
        handleResult(ctx, result, false);
    }

    /**
     * The instanceId query filter is optional; when it is absent, null is passed to the service.
     */
    private void listAudits(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(ctx.queryParam("pageIndex"), 0);
        int pageSize = parseInt(ctx.queryParam("pageSize"), 20);
        Map<String, Object> result = workflowApprovalService.listAudits(
                pageIndex,
                pageSize,
                ctx.queryParam("instanceId"));
        handleResult(ctx, result, false);
    }

    /**
     * The outcome depends on whether an "error" key is present, not on its value; the HTTP status
     * comes from errorCode instead. For example, a result with error and errorCode
     * RESOURCE_NOT_FOUND is sent as 404 with that code and errorMessage. A result with error but
     * no errorCode is sent as 500. When created is true, a result without an error goes to
     * ctx.created; otherwise it goes to ctx.success.
     */
    private static void handleResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> defaultBody(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        return body == null ? Map.of() : body;
    }

    /**
     * Blank text, including whitespace only, returns the fallback before parsing is tried. Other
     * input is trimmed, and anything Integer.parseInt rejects, such as "1.5" or a number beyond
     * int range, also returns the fallback. Negative numbers parse normally, so pageSize=-1 is
     * passed on as -1.
     */
    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Whitespace-only strings count as blank, so "  " fails every required-field check in the same
     * way as null or "".
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Both VALIDATION_ERROR and INVALID_STATUS_TRANSITION map to 400. DUPLICATE_ERROR maps to 409
     * and FORBIDDEN to 403. Any code not listed, such as a misspelled one, gives 500, the same as
     * INTERNAL_ERROR or a null code.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "VALIDATION_ERROR", "INVALID_STATUS_TRANSITION" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "DUPLICATE_ERROR" -> 409;
            case "FORBIDDEN" -> 403;
            case "INTERNAL_ERROR" -> 500;
            default -> 500;
        };
    }
}
