/*
 * Serves the dashboard summary and statistics as two GET routes, passing each DashboardService
 * result through the same error-to-status mapping that CostController uses.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.DashboardService;

public class DashboardController {
    private final DashboardService dashboardService;

    public DashboardController(DashboardService dashboardService) {
        this.dashboardService = dashboardService;
    }

    public void register(Router router) {
        router.get("/api/v1/dashboard", this::getSummary);
        router.get("/api/v1/dashboard/stats", this::getStats);
    }

    private void getSummary(RequestContext ctx) throws Exception {
        writeResult(ctx, dashboardService.getSummary(), false);
    }

    private void getStats(RequestContext ctx) throws Exception {
        writeResult(ctx, dashboardService.getStats(), false);
    }

    /**
     * A result carrying an "error" key becomes an error response; both routes pass created as
     * false, so ctx.created is not reached from this class.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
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
     * "RESOURCE_NOT_FOUND" gives 404 and "DUPLICATE_ERROR" 409; a null or unknown code gives 500,
     * with the null check guarding the String switch.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        return switch (errorCode) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "VALIDATION_ERROR" -> 400;
            case "FORBIDDEN" -> 403;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }
}
