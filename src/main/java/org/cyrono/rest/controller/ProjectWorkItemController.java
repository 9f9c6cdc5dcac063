/*
 * Exposes one paged work-item listing, under the same application and capability ids as the
 * project list. Query values pass through text, so a missing value becomes "" rather than null.
 * Errors map "VALIDATION_ERROR" to 400 and every other code to 500.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ProjectWorkItemService;

/** 项目级子任务分页接口控制器。 */
public class ProjectWorkItemController {
    private static final String APPLICATION_ID = "magicball-business-suite";
    private final ProjectWorkItemService service;

    public ProjectWorkItemController(ProjectWorkItemService service) { this.service = service; }

    public void register(Router router) {
        router.applicationCapabilityRoute("GET", "/api/v1/projects/work-items", APPLICATION_ID,
                "project.project-wbs-management", this::listWorkItems);
    }

    private void listWorkItems(RequestContext ctx) throws Exception {
        Map<String, Object> result = service.listWorkItems(integer(ctx.queryParam("pageIndex"), 0),
                integer(ctx.queryParam("pageSize"), 20), text(ctx.queryParam("rootWorkEffortId")),
                text(ctx.queryParam("ownerPartyId")), text(ctx.queryParam("statusId")),
                text(ctx.queryParam("searchKeyword")), text(ctx.queryParam("delayState")));
        if (result.containsKey("error")) {
            String code = text(result.get("errorCode"));
            // Unlike the other controllers, a missing "errorCode" reaches ctx.error as "" instead
            // of null, and a missing message likewise arrives as "".
            ctx.error("VALIDATION_ERROR".equals(code) ? 400 : 500, code, text(result.get("errorMessage")));
            return;
        }
        ctx.success(result);
    }

    private static int integer(String value, int fallback) {
        // Because text trims first, " 3" parses to 3 here. A missing value becomes "", which fails
        // to parse and gives the fallback.
        try { return Integer.parseInt(text(value)); } catch (Exception ignored) { return fallback; }
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
