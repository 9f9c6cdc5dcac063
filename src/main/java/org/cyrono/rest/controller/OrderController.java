/*
 * Exposes order endpoints over HTTP by registering handlers on a Router. Each handler pulls path,
 * query and body values from the RequestContext, calls one OrderService method and turns the map
 * it returns into a response. Handlers validate required path parameters first, then call
 * authorizeCustomerOrder with "read" or "write", and only then reach the service, so a missing id
 * answers 400 before any permission lookup. Service and guard results share one convention: a map
 * whose "error" entry is Boolean.TRUE, carrying errorCode and errorMessage, which writeResult maps
 * to an HTTP status.
 */
package org.cyrono.rest.controller;

import java.util.Map;
import java.util.Set;

import org.cyrono.api.ApiResponse;
import org.cyrono.rest.DelegatedAuthorizationScheme;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.CustomerOrderPermissionGuard;
import org.cyrono.rest.service.OrderService;

public class OrderController {
    private static final String APPLICATION_ID = "magicball-business-suite";
    private static final String ORDER_CAPABILITY_ID = "order.order-lifecycle-management";
    /**
     * Keys that writeResult already turns into the envelope's status, code and message, so they
     * are not copied a second time as extra detail fields.
     */
    private static final Set<String> ERROR_RESERVED_FIELDS = Set.of("error", "errorCode", "errorMessage");

    private final OrderService orderService;
    /**
     * May be null when the one-argument constructor is used, in which case authorizeCustomerOrder
     * lets every request continue.
     */
    private final CustomerOrderPermissionGuard permissionGuard;

    public OrderController(OrderService orderService) {
        this(orderService, null);
    }

    public OrderController(OrderService orderService, CustomerOrderPermissionGuard permissionGuard) {
        this.orderService = orderService;
        this.permissionGuard = permissionGuard;
    }

    /**
     * The braces in each path template name the path parameters that requiredPath reads. Only the
     * list route passes the application and capability ids to the router.
     */
    public void register(Router router) {
        router.applicationCapabilityRoute("GET", "/api/v1/order", APPLICATION_ID, ORDER_CAPABILITY_ID, this::listOrders);
        router.publicRoute("GET", "/api/v1/order/{orderId}", this::getOrderDetail);
        router.get("/api/v1/purchase-order/{orderId}", this::getPurchaseOrderDetail);
        router.publicRoute("POST", "/api/v1/order", this::createOrder);
        router.publicRoute("PUT", "/api/v1/order/{orderId}", this::updateOrder);
        router.publicRoute("POST", "/api/v1/order/{orderId}/copy", this::copyOrder);
        router.publicRoute("POST", "/api/v1/order/{orderId}/cross-company-transfer", this::createCrossCompanyTransfer);
        router.publicRoute("DELETE", "/api/v1/order/{orderId}", this::deleteOrder);
        router.publicRoute("GET", "/api/v1/order/{orderId}/bom-configs", this::listBomConfigs);
        router.publicRoute("POST", "/api/v1/order/{orderId}/bom-configs", this::upsertBomConfig);
        router.publicRoute("DELETE", "/api/v1/order/{orderId}/bom-configs/{configId}", this::deleteBomConfig);
        router.publicRoute("POST", "/api/v1/order/{orderId}/items", this::addItem);
        router.publicRoute("PUT", "/api/v1/order/{orderId}/items/{orderItemSeqId}", this::updateItem);
        router.publicRoute("DELETE", "/api/v1/order/{orderId}/items/{orderItemSeqId}", this::deleteItem);
        router.publicRoute("POST", "/api/v1/order/{orderId}/parties", this::addParty);
        router.publicRoute("DELETE", "/api/v1/order/{orderId}/parties/{partyId}/{roleTypeId}", this::removeParty);
    }

    private void listOrders(RequestContext ctx) throws Exception {
        if (!authorizeCustomerOrder(ctx, "read")) {
            return;
        }
        // Each paging value accepts two parameter spellings, and the first non-blank one wins: for
        // ?page=2&pageIndex= the blank pageIndex is skipped, giving 2, and unparsable text such as
        // size=ten falls back to 20.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String statusId = firstNonBlank(ctx.queryParam("statusId"), ctx.queryParam("status"));
        // The keyword has three spellings, and q is used only when searchKeyword and keyword are
        // both blank. Status and keyword reach the service as null when absent.
        String searchKeyword = firstNonBlank(ctx.queryParam("searchKeyword"), ctx.queryParam("keyword"),
            ctx.queryParam("q"));
        writeResult(ctx, orderService.listOrders(pageIndex, pageSize, statusId, searchKeyword), false);
    }

    private void getOrderDetail(RequestContext ctx) throws Exception {
        // When requiredPath returns null it has already written a 400 response, so the handler
        // only has to stop.
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "read")) {
            return;
        }
        writeResult(ctx, orderService.getOrderDetail(orderId), false);
    }

    private void getPurchaseOrderDetail(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        writeResult(ctx, orderService.getPurchaseOrderDetail(orderId), false);
    }

    private void createOrder(RequestContext ctx) throws Exception {
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        // Creation-style handlers pass true so that success is answered through ctx.created
        // instead of ctx.success. The body is never null here because body() substitutes an empty
        // map.
        writeResult(ctx, orderService.createOrder(body(ctx)), true);
    }

    private void updateOrder(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.updateOrder(orderId, body(ctx)), false);
    }

    private void copyOrder(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.copyOrder(orderId, body(ctx)), true);
    }

    private void createCrossCompanyTransfer(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.createCrossCompanyTransfer(orderId, body(ctx)), true);
    }

    private void deleteOrder(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.deleteOrder(orderId), false);
    }

    private void listBomConfigs(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "read")) {
            return;
        }
        // orderItemSeqId is an optional query filter passed through unchanged, so it is null when
        // absent.
        writeResult(ctx, orderService.listBomConfigs(orderId, ctx.queryParam("orderItemSeqId")), false);
    }

    private void upsertBomConfig(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.upsertBomConfig(orderId, body(ctx)), false);
    }

    private void deleteBomConfig(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        // Both ids are read before the null test, and requiredPath writes a 400 for each blank
        // one, so the test only decides whether to continue.
        String configId = requiredPath(ctx, "configId");
        if (orderId == null || configId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.deleteBomConfig(orderId, configId), false);
    }

    private void addItem(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.addItem(orderId, body(ctx)), true);
    }

    private void updateItem(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        String orderItemSeqId = requiredPath(ctx, "orderItemSeqId");
        if (orderId == null || orderItemSeqId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.updateItem(orderId, orderItemSeqId, body(ctx)), false);
    }

    private void deleteItem(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        String orderItemSeqId = requiredPath(ctx, "orderItemSeqId");
        if (orderId == null || orderItemSeqId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.deleteItem(orderId, orderItemSeqId), false);
    }

    private void addParty(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        if (orderId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.addParty(orderId, body(ctx)), true);
    }

    private void removeParty(RequestContext ctx) throws Exception {
        String orderId = requiredPath(ctx, "orderId");
        String partyId = requiredPath(ctx, "partyId");
        String roleTypeId = requiredPath(ctx, "roleTypeId");
        if (orderId == null || partyId == null || roleTypeId == null) {
            return;
        }
        if (!authorizeCustomerOrder(ctx, "write")) {
            return;
        }
        writeResult(ctx, orderService.removeParty(orderId, partyId, roleTypeId), false);
    }

    /**
     * Returns true to let the handler continue and false once a response has already been written.
     * If the Authorization header parses to a non-empty result, this returns true before the guard
     * is consulted, and a null guard also allows the request. A guard result whose "error" is
     * Boolean.TRUE is written through writeResult, so errorCode FORBIDDEN becomes a 403. A null
     * result, or any other "error" value, counts as allowed.
     */
    private boolean authorizeCustomerOrder(RequestContext ctx, String action) throws Exception {
        if (!DelegatedAuthorizationScheme.parse(ctx.header("Authorization")).isEmpty()) {
            return true;
        }
        if (permissionGuard == null) {
            return true;
        }
        Map<String, Object> result = permissionGuard.authorizeCustomerOrder(ctx, action);
        if (result != null && Boolean.TRUE.equals(result.get("error"))) {
            writeResult(ctx, result, false);
            return false;
        }
        return true;
    }

    /**
     * A result counts as an error only when "error" is Boolean.TRUE. For example, {error: true,
     * errorCode: "RESOURCE_NOT_FOUND", errorMessage: "no order", orderId: "A1"} becomes a 404
     * envelope from ApiResponse.error, with orderId copied into its nested error map and
     * null-valued entries dropped. Anything else is a success, and a null result is sent as an
     * empty map.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result != null && Boolean.TRUE.equals(result.get("error"))) {
            int status = mapErrorCodeToStatus(asString(result.get("errorCode")));
            Map<String, Object> response = ApiResponse.error(
                    status, asString(result.get("errorCode")), asString(result.get("errorMessage")));
            @SuppressWarnings("unchecked")
            Map<String, Object> error = (Map<String, Object>) response.get("error");
            result.forEach((key, value) -> {
                if (!ERROR_RESERVED_FIELDS.contains(key) && value != null) {
                    error.put(key, value);
                }
            });
            ctx.json(status, response);
            return;
        }
        if (created) {
            ctx.created(result == null ? Map.of() : result);
        } else {
            ctx.success(result == null ? Map.of() : result);
        }
    }

    /**
     * The raw value is trimmed through asString, so "  " counts as missing. On a miss this writes
     * 400 VALIDATION_ERROR naming the parameter and returns null, leaving the caller to return.
     */
    private static String requiredPath(RequestContext ctx, String name) throws Exception {
        String value = asString(ctx.pathParam(name));
        if (!isBlank(value)) {
            return value;
        }
        ctx.error(400, "VALIDATION_ERROR", name + " is required");
        return null;
    }

    private static Map<String, Object> body(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        return body == null ? Map.of() : body;
    }

    /**
     * An unknown or missing code gives 500; for example, DUPLICATE_ERROR gives 409.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "FORBIDDEN" -> 403;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }

    /**
     * Never throws: blank or non-numeric text returns the default, so "abc" with default 20 gives
     * 20. Surrounding spaces, as in " 5", also fail to parse and give the default, while "-1"
     * passes through unchanged.
     */
    private static int parseInt(String raw, int defaultValue) {
        if (isBlank(raw)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns the first argument that is neither null nor whitespace, untrimmed, or null when
     * every argument is blank.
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
     * Converts any value with String.valueOf and trims it, mapping null and whitespace-only text
     * to null; the number 42 becomes "42".
     */
    private static String asString(Object raw) {
        if (raw == null) {
            return null;
        }
        String text = String.valueOf(raw).trim();
        return text.isEmpty() ? null : text;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
