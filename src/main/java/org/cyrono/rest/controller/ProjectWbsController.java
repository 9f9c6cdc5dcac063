/*
 * Maps project, WBS node, template, document-link and cost-summary paths to handlers that validate
 * ids locally and then call ProjectWbsService. The listing route is registered through
 * applicationCapabilityRoute with the application and capability ids below; every other route is
 * plain. respond turns a service map with an "error" key into an error response; otherwise it uses
 * created or success. Compared with ProductionRunController, here "pageIndex" wins over "page",
 * asString trims, and "DUPLICATE_ERROR" falls to 500.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ProjectWbsService;

/**
 * 项目与WBS管理模块REST控制器。
 *
 * <p>接口统一挂载在 /api/v1/projects 路径下，其中项目列表接口通过
 * Router.applicationCapabilityRoute() 按 applicationId + capabilityId 注册。</p>
 *
 * <h3>接口列表</h3>
 * <ul>
 *   <li>项目 CRUD -- GET/POST/PUT/DELETE /projects</li>
 *   <li>WBS 节点 CRUD -- GET/POST/PUT/DELETE /projects/wbs</li>
 *   <li>WBS 模板 -- GET/POST /projects/templates，按模板生成 WBS</li>
 *   <li>文档绑定 -- GET/POST /projects/{projectId}/documents</li>
 *   <li>项目成本汇总 -- GET /projects/{projectId}/cost-summary</li>
 * </ul>
 */
public class ProjectWbsController {

    /**
     * The same application and capability strings are passed by ProjectWorkItemController for its
     * work-item list route.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";
    private static final String PROJECT_CAPABILITY_ID = "project.project-wbs-management";

    private final ProjectWbsService projectWbsService;

    public ProjectWbsController(ProjectWbsService projectWbsService) {
        this.projectWbsService = projectWbsService;
    }

    public void register(Router router) {
        // Only this listing route carries the application and capability ids; the routes that
        // follow use the plain verb methods.
        router.applicationCapabilityRoute("GET", "/api/v1/projects", APPLICATION_ID,
                PROJECT_CAPABILITY_ID, this::listProjects);
        router.get("/api/v1/projects/{projectId}", this::getProjectDetail);
        router.post("/api/v1/projects", this::createProject);
        router.put("/api/v1/projects/{projectId}", this::updateProject);
        router.delete("/api/v1/projects/{projectId}", this::deleteProject);

        router.get("/api/v1/projects/{projectId}/wbs", this::listWbsNodes);
        router.post("/api/v1/projects/{projectId}/wbs", this::createWbsNode);
        // Node update and delete are keyed by wbsId alone, without the owning project in the path.
        router.put("/api/v1/projects/wbs/{wbsId}", this::updateWbsNode);
        router.delete("/api/v1/projects/wbs/{wbsId}", this::deleteWbsNode);

        // This literal path is registered after /api/v1/projects/{projectId}, which the same GET
        // also fits; which handler receives it depends on how Router chooses between the two.
        router.get("/api/v1/projects/templates", this::listTemplates);
        router.post("/api/v1/projects/templates", this::createTemplate);
        router.post("/api/v1/projects/{projectId}/wbs/generate", this::generateWbsFromTemplate);

        router.get("/api/v1/projects/{projectId}/documents", this::listDocumentLinks);
        router.post("/api/v1/projects/{projectId}/documents", this::bindDocument);
        router.get("/api/v1/projects/{projectId}/cost-summary", this::getCostSummary);
    }

    private void listProjects(RequestContext ctx) throws Exception {
        // "pageIndex" is preferred over "page": ?pageIndex=2&page=5 gives 2.
        int pageIndex = parseIntOrDefault(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseIntOrDefault(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        // The status filter is trimmed, so " OPEN " becomes "OPEN". A missing value stays null.
        String statusId = asString(ctx.queryParam("statusId"));
        // The keyword comes from firstNonBlank, so it keeps any surrounding spaces, unlike
        // statusId.
        String searchKeyword = firstNonBlank(ctx.queryParam("searchKeyword"), ctx.queryParam("q"));
        respond(ctx, projectWbsService.listProjects(pageIndex, pageSize, statusId, searchKeyword), false);
    }

    private void getProjectDetail(RequestContext ctx) throws Exception {
        // The id is trimmed before the blank check, so " " is rejected with 400.
        String projectId = asString(ctx.pathParam("projectId"));
        if (isBlank(projectId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId is required");
            return;
        }
        respond(ctx, projectWbsService.getProjectDetail(projectId), false);
    }

    private void createProject(RequestContext ctx) throws Exception {
        respond(ctx, projectWbsService.createProject(ctx.bodyAsMap()), true);
    }

    private void updateProject(RequestContext ctx) throws Exception {
        String projectId = asString(ctx.pathParam("projectId"));
        if (isBlank(projectId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId is required");
            return;
        }
        respond(ctx, projectWbsService.updateProject(projectId, ctx.bodyAsMap()), false);
    }

    private void deleteProject(RequestContext ctx) throws Exception {
        String projectId = asString(ctx.pathParam("projectId"));
        if (isBlank(projectId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId is required");
            return;
        }
        respond(ctx, projectWbsService.deleteProject(projectId), false);
    }

    private void listWbsNodes(RequestContext ctx) throws Exception {
        String projectId = asString(ctx.pathParam("projectId"));
        if (isBlank(projectId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId is required");
            return;
        }
        respond(ctx, projectWbsService.listWbsNodes(projectId), false);
    }

    private void createWbsNode(RequestContext ctx) throws Exception {
        String projectId = asString(ctx.pathParam("projectId"));
        if (isBlank(projectId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId is required");
            return;
        }
        respond(ctx, projectWbsService.createWbsNode(projectId, ctx.bodyAsMap()), true);
    }

    private void updateWbsNode(RequestContext ctx) throws Exception {
        String wbsId = asString(ctx.pathParam("wbsId"));
        if (isBlank(wbsId)) {
            ctx.error(400, "VALIDATION_ERROR", "wbsId is required");
            return;
        }
        respond(ctx, projectWbsService.updateWbsNode(wbsId, ctx.bodyAsMap()), false);
    }

    private void deleteWbsNode(RequestContext ctx) throws Exception {
        String wbsId = asString(ctx.pathParam("wbsId"));
        if (isBlank(wbsId)) {
            ctx.error(400, "VALIDATION_ERROR", "wbsId is required");
            return;
        }
        respond(ctx, projectWbsService.deleteWbsNode(wbsId), false);
    }

    private void listTemplates(RequestContext ctx) throws Exception {
        int pageIndex = parseIntOrDefault(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseIntOrDefault(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String statusId = asString(ctx.queryParam("statusId"));
        respond(ctx, projectWbsService.listTemplates(pageIndex, pageSize, statusId), false);
    }

    private void createTemplate(RequestContext ctx) throws Exception {
        respond(ctx, projectWbsService.createTemplate(ctx.bodyAsMap()), true);
    }

    private void generateWbsFromTemplate(RequestContext ctx) throws Exception {
        String projectId = asString(ctx.pathParam("projectId"));
        // A non-blank query templateId wins; otherwise the body's "templateId" is used. For
        // example, ?templateId= with body {"templateId":"T1"} gives "T1". The full body is
        // forwarded either way.
        String templateId = asString(ctx.queryParam("templateId"));
        Map<String, Object> body = ctx.bodyAsMap();
        if (isBlank(templateId) && body != null) {
            templateId = asString(body.get("templateId"));
        }
        // Both ids are checked together, so one 400 message covers either being missing.
        if (isBlank(projectId) || isBlank(templateId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId and templateId are required");
            return;
        }
        respond(ctx, projectWbsService.generateWbsFromTemplate(projectId, templateId, body), true);
    }

    private void listDocumentLinks(RequestContext ctx) throws Exception {
        String projectId = asString(ctx.pathParam("projectId"));
        if (isBlank(projectId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId is required");
            return;
        }
        String docType = asString(ctx.queryParam("docType"));
        respond(ctx, projectWbsService.listDocumentLinks(projectId, docType), false);
    }

    private void bindDocument(RequestContext ctx) throws Exception {
        String projectId = asString(ctx.pathParam("projectId"));
        if (isBlank(projectId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId is required");
            return;
        }
        respond(ctx, projectWbsService.bindDocument(projectId, ctx.bodyAsMap()), true);
    }

    private void getCostSummary(RequestContext ctx) throws Exception {
        String projectId = asString(ctx.pathParam("projectId"));
        if (isBlank(projectId)) {
            ctx.error(400, "VALIDATION_ERROR", "projectId is required");
            return;
        }
        respond(ctx, projectWbsService.getCostSummary(projectId), false);
    }

    /**
     * Unlike writeResult in ProductionRunController, the result must be non-null, since
     * containsKey is called on it directly.
     */
    private static void respond(RequestContext ctx, Map<String, Object> result, boolean createdWhenSuccess)
            throws Exception {
        if (result.containsKey("error")) {
            int code = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(code, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        if (createdWhenSuccess) {
            ctx.created(result);
            return;
        }
        ctx.success(result);
    }

    /**
     * Only three codes are mapped here; everything else, including null and "DUPLICATE_ERROR",
     * becomes 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "FORBIDDEN" -> 403;
            default -> 500;
        };
    }

    /**
     * Trims after String.valueOf, so path and query values reach the service without outer spaces.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value).trim();
    }

    /**
     * String.isBlank already treats whitespace-only input as blank, so no trim is needed.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * The chosen value is returned untrimmed, and null is returned when all values are blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Integer.parseInt does not trim, so " 3" fails and returns the default.
     */
    private static int parseIntOrDefault(String raw, int defaultValue) {
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }
}
