/*
 * Registers the admin REST routes and binds each one to a handler. Each handler reads query, path
 * or body values from the RequestContext, calls one of the injected services, and writes back the
 * map the service returns. A service reports failure by putting an "error" key in its map. The
 * handler then turns "errorCode" into an HTTP status through mapErrorCodeToStatus and sends
 * errorCode and errorMessage via ctx.error; otherwise the whole map goes to ctx.success. Shorter
 * constructors fill in any snapshot service not supplied, and no route is reachable until register
 * has been called.
 */
package org.cyrono.rest.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.DataIntegrationSnapshotService;
import org.cyrono.rest.service.RuntimeUsageSnapshotService;
import org.cyrono.rest.service.SecuritySnapshotService;
import org.cyrono.rest.service.SystemConfigService;
import org.cyrono.rest.service.UserManagementService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin controller for user, system-configuration and snapshot endpoints.
 */
public class AdminController {
    /**
     * Used only by parseInt, to note a query value that could not be parsed.
     */
    private static final Logger logger = LoggerFactory.getLogger(AdminController.class);

    /**
     * Serves the user list, status toggle, password reset and locale update routes.
     */
    private final UserManagementService userService;
    private final SystemConfigService configService;
    private final SecuritySnapshotService securitySnapshotService;
    private final RuntimeUsageSnapshotService runtimeUsageSnapshotService;
    private final DataIntegrationSnapshotService dataIntegrationSnapshotService;

    public AdminController(UserManagementService userService, SystemConfigService configService) {
        // Delegates to the full constructor and builds each snapshot service from a null argument,
        // so the snapshot fields are set on this path too.
        this(userService, configService, new SecuritySnapshotService(null), new RuntimeUsageSnapshotService(null),
                new DataIntegrationSnapshotService(null));
    }

    public AdminController(UserManagementService userService, SystemConfigService configService,
                           SecuritySnapshotService securitySnapshotService) {
        // Takes the caller's security snapshot service and fills only the runtime-usage and
        // data-integration services with null-argument instances.
        this(userService, configService, securitySnapshotService, new RuntimeUsageSnapshotService(null),
                new DataIntegrationSnapshotService(null));
    }

    public AdminController(UserManagementService userService, SystemConfigService configService,
                           SecuritySnapshotService securitySnapshotService,
                           RuntimeUsageSnapshotService runtimeUsageSnapshotService) {
        // Only the data-integration snapshot service is created here; the other four come from the
        // caller.
        this(userService, configService, securitySnapshotService, runtimeUsageSnapshotService,
                new DataIntegrationSnapshotService(null));
    }

    /**
     * Stores every reference exactly as given, with no null check. A null service here makes the
     * handler that uses it throw a NullPointerException when the route is called.
     */
    public AdminController(UserManagementService userService, SystemConfigService configService,
                           SecuritySnapshotService securitySnapshotService,
                           RuntimeUsageSnapshotService runtimeUsageSnapshotService,
                           DataIntegrationSnapshotService dataIntegrationSnapshotService) {
        this.userService = userService;
        this.configService = configService;
        this.securitySnapshotService = securitySnapshotService;
        this.runtimeUsageSnapshotService = runtimeUsageSnapshotService;
        this.dataIntegrationSnapshotService = dataIntegrationSnapshotService;
    }

    /**
     * Each path is bound to a method reference on this instance. The {userId} segment in the two
     * POST paths is read back in the handlers with ctx.pathParam("userId").
     */
    public void register(Router router) {
        // GET   /api/v1/admin/users
        router.get("/api/v1/admin/users", this::listUsers);
        // GET   /api/v1/admin/security
        router.get("/api/v1/admin/security", this::getSecuritySnapshot);
        // GET   /api/v1/admin/runtime-usage
        router.get("/api/v1/admin/runtime-usage", this::getRuntimeUsageSnapshot);
        // GET   /api/v1/admin/data-integration
        router.get("/api/v1/admin/data-integration", this::getDataIntegrationSnapshot);
        // POST  /api/v1/admin/users/{userId}/toggle-status
        router.post("/api/v1/admin/users/{userId}/toggle-status", this::toggleUserStatus);
        // POST  /api/v1/admin/users/{userId}/reset-password
        router.post("/api/v1/admin/users/{userId}/reset-password", this::resetPassword);
        // PUT   /api/v1/admin/current-user/locale
        router.put("/api/v1/admin/current-user/locale", this::updateCurrentUserLocale);
        // GET   /api/v1/admin/config
        router.get("/api/v1/admin/config", this::getConfig);
        // PUT   /api/v1/admin/config
        router.put("/api/v1/admin/config", this::updateConfig);
    }

    // ─── Handlers ─────────────────────────────────────────────────────────────

    private void listUsers(RequestContext ctx) throws Exception {
        // page/size take precedence; pageIndex/pageSize are accepted as aliases.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        // Missing, blank or non-numeric values fall back to page 0 and size 20; for example
        // size=abc becomes 20. Negative numbers are passed to the service unchanged.
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // The keyword and status stay null when both of their parameter names are absent or blank,
        // so the service receives null rather than an empty string.
        String keyword = firstNonBlank(ctx.queryParam("q"), ctx.queryParam("keyword"));
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));

        Map<String, Object> result = userService.listUsers(pageIndex, pageSize, keyword, status);
        // Only the presence of the "error" key is tested, not its value, so any map that contains
        // the key takes the error path.
        if (result.containsKey("error")) {
            // The errorCode picks the status; for example "RESOURCE_NOT_FOUND" gives 404, and a
            // missing code gives 500.
            int statusCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(statusCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    private void getSecuritySnapshot(RequestContext ctx) throws Exception {
        Map<String, Object> result = securitySnapshotService.getSecuritySnapshot();
        if (result.containsKey("error")) {
            int statusCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(statusCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    private void getRuntimeUsageSnapshot(RequestContext ctx) throws Exception {
        Map<String, Object> result = runtimeUsageSnapshotService.getRuntimeUsageSnapshot();
        if (result.containsKey("error")) {
            int statusCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(statusCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    private void getDataIntegrationSnapshot(RequestContext ctx) throws Exception {
        Map<String, Object> result = dataIntegrationSnapshotService.getDataIntegrationSnapshot();
        if (result.containsKey("error")) {
            int statusCode = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(statusCode, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    private void toggleUserStatus(RequestContext ctx) throws Exception {
        String userId = ctx.pathParam("userId");
        // Only null and the empty string are rejected here; a whitespace-only id is passed on to
        // the service.
        if (userId == null || userId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "userId is required");
            return;
        }
        Map<String, Object> result = userService.toggleUserStatus(userId);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void resetPassword(RequestContext ctx) throws Exception {
        String userId = ctx.pathParam("userId");
        if (userId == null || userId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "userId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        // A missing "newPassword" field reaches the service as null, so the service decides
        // whether an empty request is allowed.
        String newPassword = (String) body.get("newPassword");

        Map<String, Object> result = userService.resetPassword(userId, newPassword);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void updateCurrentUserLocale(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // String.valueOf lets non-string JSON values through as text, so 5 becomes "5". A missing
        // or null field is passed as null.
        String locale = body.get("locale") != null ? String.valueOf(body.get("locale")) : null;

        Map<String, Object> result = userService.updateCurrentUserLocale(locale);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void getConfig(RequestContext ctx) throws Exception {
        Map<String, Object> result = configService.getConfig();
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void updateConfig(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // LinkedHashMap keeps the body's key order. Null values become "", and other values go
        // through toString, so a JSON number 30 is sent as "30".
        Map<String, String> configUpdates = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            configUpdates.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
        }

        Map<String, Object> result = configService.updateConfig(configUpdates);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private static int mapErrorCodeToStatus(String errorCode) {
        // A null code must be handled before the switch, because switching on a null String throws
        // a NullPointerException.
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "FORBIDDEN" -> 403;
            case "SERVICE_UNAVAILABLE" -> 503;
            case "DUPLICATE_ERROR" -> 409;
            // Codes not listed above, and any new code added by a service, are reported as 500
            // until a case is added here.
            default -> 500;
        };
    }

    private static int parseInt(String raw, int fallback) {
        // The value is trimmed both for the blank check and for parsing, so " 5 " parses to 5.
        if (raw == null || raw.trim().isEmpty()) return fallback;
        try {
            // Values outside the int range, such as "99999999999", also throw
            // NumberFormatException and take the fallback.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            logger.debug("Failed to parse int '{}', use fallback {}", raw, fallback);
            return fallback;
        }
    }

    private static String firstNonBlank(String... values) {
        // A null varargs array gives null, the same result as having no usable value.
        if (values == null) return null;
        for (String value : values) {
            // Whitespace-only values are skipped, but the value returned is the original untrimmed
            // one; for example (" ", "2") returns "2".
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return null;
    }
}
