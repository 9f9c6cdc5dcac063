/*
 * Serves bill-of-materials endpoints, their items, and item substitutes, nested under
 * /api/v1/bom/{bomId}, with each handler delegating to BomService. Handlers read path parameters
 * through requiredPath, which answers 400 and returns null when one is blank. They read the body
 * through body(), which substitutes an empty map for a missing one. Every service result passes
 * through writeResult. A map holding an "error" key becomes an error response whose status comes
 * from errorCode, and otherwise creating routes answer with created and the rest with success.
 */
package org.cyrono.rest.controller;

import java.math.BigDecimal;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.BomService;

public class BomController {

    private final BomService bomService;

    public BomController(BomService bomService) {
        this.bomService = bomService;
    }

    public void register(Router router) {
        router.get("/api/v1/bom", this::listBoms);
        router.post("/api/v1/bom", this::createBom);
        router.get("/api/v1/bom/{bomId}/explode", this::explodeBom);
        router.get("/api/v1/bom/{bomId}", this::getBom);
        router.put("/api/v1/bom/{bomId}", this::updateBom);
        router.delete("/api/v1/bom/{bomId}", this::deleteBom);

        router.get("/api/v1/bom/{bomId}/item", this::listItems);
        router.post("/api/v1/bom/{bomId}/item", this::addItem);
        router.get("/api/v1/bom/{bomId}/item/{itemSeqId}", this::getItem);
        router.put("/api/v1/bom/{bomId}/item/{itemSeqId}", this::updateItem);
        router.delete("/api/v1/bom/{bomId}/item/{itemSeqId}", this::deleteItem);

        router.get("/api/v1/bom/{bomId}/item/{itemSeqId}/substitute", this::listSubstitutes);
        router.post("/api/v1/bom/{bomId}/item/{itemSeqId}/substitute", this::addSubstitute);
        router.delete("/api/v1/bom/{bomId}/item/{itemSeqId}/substitute/{substituteId}", this::deleteSubstitute);
    }

    /**
     * A page index comes from pageIndex or page, defaulting to 0, and a page size from pageSize or
     * size, defaulting to 20. An unparsable value falls back to the default, so page=abc gives 0,
     * and negative numbers pass through unchanged. The keyword is the first non-blank of keyword,
     * searchKeyword and q.
     */
    private void listBoms(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String productId = asString(ctx.queryParam("productId"));
        String statusId = firstNonBlank(ctx.queryParam("statusId"), ctx.queryParam("status"));
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"), ctx.queryParam("q"));
        writeResult(ctx, bomService.listBoms(pageIndex, pageSize, productId, statusId, keyword), false);
    }

    private void createBom(RequestContext ctx) throws Exception {
        writeResult(ctx, bomService.createBom(body(ctx)), true);
    }

    private void getBom(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        if (bomId == null) return;
        writeResult(ctx, bomService.getBom(bomId), false);
    }

    private void updateBom(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        if (bomId == null) return;
        writeResult(ctx, bomService.updateBom(bomId, body(ctx)), false);
    }

    private void deleteBom(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        if (bomId == null) return;
        writeResult(ctx, bomService.deleteBom(bomId), false);
    }

    /**
     * The quantity query parameter wins over a body field. An absent or unparsable quantity is
     * passed to the service as null, and body() keeps a missing body from failing the lookup.
     */
    private void explodeBom(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        if (bomId == null) return;
        BigDecimal quantity = toBigDecimal(firstNonBlank(ctx.queryParam("quantity"), asString(body(ctx).get("quantity"))));
        writeResult(ctx, bomService.explodeBom(bomId, quantity), false);
    }

    private void listItems(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        if (bomId == null) return;
        writeResult(ctx, bomService.listItems(bomId), false);
    }

    private void addItem(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        if (bomId == null) return;
        writeResult(ctx, bomService.addItem(bomId, body(ctx)), true);
    }

    private void getItem(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        String itemSeqId = requiredPath(ctx, "itemSeqId");
        if (bomId == null || itemSeqId == null) return;
        writeResult(ctx, bomService.getItem(bomId, itemSeqId), false);
    }

    private void updateItem(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        String itemSeqId = requiredPath(ctx, "itemSeqId");
        if (bomId == null || itemSeqId == null) return;
        writeResult(ctx, bomService.updateItem(bomId, itemSeqId, body(ctx)), false);
    }

    private void deleteItem(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        String itemSeqId = requiredPath(ctx, "itemSeqId");
        if (bomId == null || itemSeqId == null) return;
        writeResult(ctx, bomService.deleteItem(bomId, itemSeqId), false);
    }

    private void listSubstitutes(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        String itemSeqId = requiredPath(ctx, "itemSeqId");
        if (bomId == null || itemSeqId == null) return;
        writeResult(ctx, bomService.listSubstitutes(bomId, itemSeqId), false);
    }

    private void addSubstitute(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        String itemSeqId = requiredPath(ctx, "itemSeqId");
        if (bomId == null || itemSeqId == null) return;
        writeResult(ctx, bomService.addSubstitute(bomId, itemSeqId, body(ctx)), true);
    }

    private void deleteSubstitute(RequestContext ctx) throws Exception {
        String bomId = requiredPath(ctx, "bomId");
        String itemSeqId = requiredPath(ctx, "itemSeqId");
        String substituteId = requiredPath(ctx, "substituteId");
        if (bomId == null || itemSeqId == null || substituteId == null) return;
        writeResult(ctx, bomService.deleteSubstitute(bomId, itemSeqId, substituteId), false);
    }

    /**
     * Failure is detected by the presence of an "error" key, not a success flag. errorCode and
     * errorMessage must be Strings, or the casts throw ClassCastException. A null result goes to
     * success or created unchanged.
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
     * Because asString trims, the returned value is trimmed. A blank or missing parameter yields
     * 400 with "<name> is required".
     */
    private static String requiredPath(RequestContext ctx, String name) throws Exception {
        String value = asString(ctx.pathParam(name));
        if (!isBlank(value)) {
            return value;
        }
        ctx.error(400, "VALIDATION_ERROR", name + " is required");
        return null;
    }

    /**
     * A missing body becomes an immutable empty map, so handlers can call get without a null
     * check.
     */
    private static Map<String, Object> body(RequestContext ctx) {
        Map<String, Object> body = ctx.bodyAsMap();
        return body == null ? java.util.Map.of() : body;
    }

    /**
     * This mapping has no 401 case, so a code such as AUTHENTICATION_REQUIRED falls to 500 here.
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

    /**
     * The value is not trimmed before parsing, so " 5" throws NumberFormatException and returns
     * the fallback.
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
     * The input is trimmed before parsing, so " 2.5" gives 2.5. Any parse failure, such as "abc",
     * gives null.
     */
    private static BigDecimal toBigDecimal(String value) {
        if (isBlank(value)) return null;
        try {
            return new BigDecimal(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    /**
     * Unlike a plain String.valueOf, this trims and turns an empty result into null, so a path
     * value of "  " reads as missing.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String text = String.valueOf(raw).trim();
        return text.isEmpty() ? null : text;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
