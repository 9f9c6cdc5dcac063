/*
 * Exposes routing master data, material bindings and routing operations over REST. Each handler
 * reads path, query or body values, rejects a blank path id with a 400 before calling the service,
 * and hands the rest to RoutingService. Every handler ends in writeResult. It turns a service map
 * holding an "error" key into an error response, with the status taken from its errorCode, and
 * otherwise answers 201 for creates and 200 for the rest. The same thirteen routes are registered
 * under both a singular and a plural base path, so both prefixes reach identical handlers.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.RoutingService;

/**
 * 工艺路线控制器
 *
 * <p>
 * 提供工艺路线 CRUD、工序操作和物料绑定的 REST 入口。
 * 基础路径: {@code /api/v1/routings} 和 {@code /api/v1/routing}（别名）
 * </p>
 *
 * <p><strong>路由表</strong></p>
 * <pre>
 * <strong>工艺路线主数据</strong>
 * GET    /api/v1/routings                                        → 列表查询（分页+关键词搜索）
 * GET    /api/v1/routings/:routingId                              → 工艺路线详情
 * POST   /api/v1/routings                                        → 创建工艺路线
 * PUT    /api/v1/routings/:routingId                              → 更新工艺路线
 * DELETE /api/v1/routings/:routingId                              → 删除工艺路线
 * 
 * <strong>物料绑定管理</strong>
 * GET    /api/v1/routings/:routingId/bindings                     → 查询物料绑定列表
 * POST   /api/v1/routings/:routingId/bindings                     → 新增物料绑定
 * PUT    /api/v1/routings/:routingId/bindings/:bindingId          → 更新物料绑定
 * DELETE /api/v1/routings/:routingId/bindings/:bindingId          → 删除物料绑定
 * 
 * <strong>工序管理</strong>
 * GET    /api/v1/routings/:routingId/operation                    → 查询工序列表
 * POST   /api/v1/routings/:routingId/operation                    → 新增工序
 * PUT    /api/v1/routings/:routingId/operation/:operationSeqId     → 更新工序
 * DELETE /api/v1/routings/:routingId/operation/:operationSeqId     → 删除工序
 * </pre>
 */
public class RoutingController {

    /** 工艺路线服务 */
    private final RoutingService routingService;

    /**
     * 构造工艺路线控制器
     *
     * @param routingService 工艺路线服务实例
     */
    public RoutingController(RoutingService routingService) {
        // The service is kept for the controller's lifetime and shared by every handler registered
        // in register.
        this.routingService = routingService;
    }

    /**
     * 注册工艺路线相关路由
     *
     * <p>
     * 注册 CRUD、物料绑定和工序管理路由。
     * 同时注册 /api/v1/routings 和 /api/v1/routing 两套路径。
     * </p>
     *
     * @param router HTTP 路由器
     */
    public void register(Router router) {
        // Both prefixes go through the same helper, so any route added there appears under each,
        // and dropping one call removes every route under that prefix.
        registerRoutingRoutes(router, "/api/v1/routing");
        registerRoutingRoutes(router, "/api/v1/routings");
    }

    /**
     * 注册工艺路线路由（统一处理）
     *
     * <p>
     * Controller 仅参数绑定 + 调用 Service + 返回响应。
     * </p>
     *
     * @param router Router 实例
     * @param base 基础路径（"/api/v1/routing" 或 "/api/v1/routings"）
     */
    private void registerRoutingRoutes(Router router, String base) {
        // 工艺路线 CRUD
        router.get(base, this::listRoutings);
        // GET and POST share the bare base path, so the list and create handlers differ only by
        // HTTP method.
        router.post(base, this::createRouting);
        // The {routingId} placeholder name must match what handlers read with
        // ctx.pathParam("routingId"), so renaming it here means changing every handler that reads
        // it.
        router.get(base + "/{routingId}", this::getRoutingDetail);
        router.put(base + "/{routingId}", this::updateRouting);
        router.delete(base + "/{routingId}", this::deleteRouting);

        // 物料绑定管理
        router.get(base + "/{routingId}/bindings", this::listBindings);
        router.post(base + "/{routingId}/bindings", this::addBinding);
        // Binding item routes carry two placeholders, and updateBinding and deleteBinding check
        // both for blankness.
        router.put(base + "/{routingId}/bindings/{bindingId}", this::updateBinding);
        router.delete(base + "/{routingId}/bindings/{bindingId}", this::deleteBinding);

        // 工序管理
        router.get(base + "/{routingId}/operation", this::listOperations);
        router.post(base + "/{routingId}/operation", this::addOperation);
        // The operation segment is singular and its id placeholder is operationSeqId, the exact
        // name read back in updateOperation and deleteOperation.
        router.put(base + "/{routingId}/operation/{operationSeqId}", this::updateOperation);
        router.delete(base + "/{routingId}/operation/{operationSeqId}", this::deleteOperation);
    }

    // ============================================================
    // 工艺路线主数据 CRUD
    // ============================================================

    /** 列表搜索 — 分页 + 状态筛选 + 关键词搜索 */
    private void listRoutings(RequestContext ctx) throws Exception {
        // Each paging value accepts two query names, and the first one wins when it is non-blank.
        // For example, ?page=abc&pageIndex=3 selects "abc", which parseInt rejects, so the page
        // falls back to 0 rather than 3.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        // Page size defaults to 20 when both size and pageSize are absent, blank or non-numeric.
        // No bound is applied here, so 0 or negative values reach the service unchanged.
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // Status and keyword are passed as null when neither of their two query names has a
        // non-blank value.
        String statusId = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String searchKeyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"));

        Map<String, Object> result = routingService.listRoutings(pageIndex, pageSize, statusId, searchKeyword);
        writeResult(ctx, result, false);
    }

    /** 详情查询 — 按 routingId 查询 */
    private void getRoutingDetail(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        // A blank id answers 400 and the service is never called. Whitespace-only ids count as
        // blank because isBlank trims first.
        if (isBlank(routingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId is required");
            return;
        }
        Map<String, Object> result = routingService.getRoutingById(routingId);
        writeResult(ctx, result, false);
    }

    /** 创建工艺路线 */
    private void createRouting(RequestContext ctx) throws Exception {
        // The whole body map goes to the service as parsed. Any failure the service reports
        // through the map's error keys is turned into a status by writeResult.
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = routingService.createRouting(body);
        // Passing true makes a successful create answer 201 instead of 200, as addBinding and
        // addOperation also do.
        writeResult(ctx, result, true);
    }

    /** 更新工艺路线 */
    private void updateRouting(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        if (isBlank(routingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId is required");
            return;
        }
        // The body is read only after the id check passes, so a blank id gets its 400 without the
        // request body being parsed.
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = routingService.updateRouting(routingId, body);
        writeResult(ctx, result, false);
    }

    /** 删除工艺路线 */
    private void deleteRouting(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        if (isBlank(routingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId is required");
            return;
        }
        Map<String, Object> result = routingService.deleteRouting(routingId);
        writeResult(ctx, result, false);
    }

    // ============================================================
    // 物料绑定管理
    // ============================================================

    /** 查询某工艺路线的所有物料绑定列表 */
    private void listBindings(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        if (isBlank(routingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId is required");
            return;
        }
        Map<String, Object> result = routingService.listBindings(routingId);
        writeResult(ctx, result, false);
    }

    /** 新增物料绑定 — 将物料绑定到指定工艺路线 */
    private void addBinding(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        if (isBlank(routingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = routingService.addBinding(routingId, body);
        writeResult(ctx, result, true);
    }

    /** 更新物料绑定 */
    private void updateBinding(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        String bindingId = ctx.pathParam("bindingId");
        // A blank value in either id fails the request with one combined message, and both are
        // checked before the body is read.
        if (isBlank(routingId) || isBlank(bindingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId and bindingId are required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = routingService.updateBinding(routingId, bindingId, body);
        writeResult(ctx, result, false);
    }

    /** 删除物料绑定 */
    private void deleteBinding(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        String bindingId = ctx.pathParam("bindingId");
        if (isBlank(routingId) || isBlank(bindingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId and bindingId are required");
            return;
        }
        Map<String, Object> result = routingService.deleteBinding(routingId, bindingId);
        writeResult(ctx, result, false);
    }

    // ============================================================
    // 工序管理
    // ============================================================

    /** 查询某工艺路线的所有工序列表 */
    private void listOperations(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        if (isBlank(routingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId is required");
            return;
        }
        Map<String, Object> result = routingService.listOperations(routingId);
        writeResult(ctx, result, false);
    }

    /** 新增工序 — 为指定工艺路线添加新工序 */
    private void addOperation(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        if (isBlank(routingId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = routingService.addOperation(routingId, body);
        writeResult(ctx, result, true);
    }

    /** 更新工序 */
    private void updateOperation(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        String operationSeqId = ctx.pathParam("operationSeqId");
        // Both ids are required. operationSeqId is forwarded as text, so the controller itself
        // never interprets it as a number.
        if (isBlank(routingId) || isBlank(operationSeqId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId and operationSeqId are required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = routingService.updateOperation(routingId, operationSeqId, body);
        writeResult(ctx, result, false);
    }

    /** 删除工序 */
    private void deleteOperation(RequestContext ctx) throws Exception {
        String routingId = ctx.pathParam("routingId");
        String operationSeqId = ctx.pathParam("operationSeqId");
        if (isBlank(routingId) || isBlank(operationSeqId)) {
            ctx.error(400, "VALIDATION_ERROR", "routingId and operationSeqId are required");
            return;
        }
        Map<String, Object> result = routingService.deleteOperation(routingId, operationSeqId);
        writeResult(ctx, result, false);
    }

    // ============================================================
    // 内部辅助方法
    // ============================================================

    /**
     * 写入 Service 结果到 RequestContext
     *
     * <p>
     * 检查 Service 返回的 Map 中是否包含 "error" 键，
     * 如有则根据 errorCode 映射到对应的 HTTP 状态码。
     * 否则根据 forCreate 写入 201 或 200。
     * </p>
     *
     * @param ctx RequestContext
     * @param result Service 返回结果
     * @param forCreate 是否为创建操作（true 返回 201，false 返回 200）
     * @throws Exception 写入过程异常
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean forCreate) throws Exception {
        // Only the presence of the "error" key marks a failure, whatever its value, and the code
        // and message come from the separate errorCode and errorMessage entries. A null result
        // skips this branch and is written as a success.
        if (result != null && result.containsKey("error")) {
            // The cast throws if errorCode holds a non-String. A missing code yields null, which
            // maps to 500 and is also passed on as the error code.
            String code = (String) result.get("errorCode");
            int status = mapErrorCodeToStatus(code);
            ctx.error(status, code, (String) result.get("errorMessage"));
        } else {
            if (forCreate) {
                ctx.created(result);
            } else {
                ctx.success(result);
            }
        }
    }

    /**
     * 将错误码映射到 HTTP 状态码
     *
     * @param errorCode 错误码字符串
     * @return HTTP 状态码
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        // Matching is exact and case-sensitive, and null or unrecognised codes fall to 500. For
        // example, "DUPLICATE_ERROR" gives 409 while "duplicate_error" gives 500.
        if (errorCode == null) return 500;
        switch (errorCode) {
            case "VALIDATION_ERROR": return 400;
            case "FORBIDDEN": return 403;
            case "RESOURCE_NOT_FOUND": return 404;
            case "DUPLICATE_ERROR": return 409;
            default: return 500;
        }
    }

    /** 安全解析整数，失败返回默认值 */
    private static int parseInt(String value, int defaultValue) {
        // Null, empty and whitespace-only input return the default before any parsing, so they
        // never reach Integer.parseInt.
        if (isBlank(value)) {
            return defaultValue;
        }
        try {
            // Integer.parseInt does not trim, so " 5" passes the blank check, throws, and yields
            // the default. Values outside the int range also throw and fall back.
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /** 返回第一个非空字符串 */
    private static String firstNonBlank(String... values) {
        // A null array only arrives when a caller passes an explicit null, and it is treated like
        // an empty candidate list.
        if (values == null) {
            return null;
        }
        // Candidates are scanned in argument order, so the first argument is the preferred alias.
        // A blank first value lets the second win, for example ("", "7") returns "7".
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /** 判断字符串是否为空白 */
    private static boolean isBlank(String value) {
        // Whitespace-only strings count as blank because of trim, but callers keep using the
        // original untrimmed value.
        return value == null || value.trim().isEmpty();
    }
}
