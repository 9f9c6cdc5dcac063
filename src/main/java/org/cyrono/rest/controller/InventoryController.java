/*
 * Exposes inventory reads and stock changes over REST by registering handlers on a Router that
 * read query, path and body values from a RequestContext, check them, and hand them to
 * InventoryService. Each handler follows the same path: normalize inputs, answer 400 with
 * VALIDATION_ERROR on a missing required value, call the service, then look for an "error" key in
 * the returned map. When that key is present, the service's errorCode is turned into a status by
 * mapErrorCodeToStatus and sent with its message; otherwise the map is sent as a success, or as
 * created for a recorded serial trace.
 */
package org.cyrono.rest.controller;

import java.math.BigDecimal;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.InventoryService;

public class InventoryController {
    /**
     * Application id passed to the capability-gated listing route in register; the other routes
     * here are registered without it.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";

    private final InventoryService inventoryService;

    public InventoryController(InventoryService inventoryService) {
        this.inventoryService = inventoryService;
    }

    /**
     * The listing route goes through applicationCapabilityRoute with an application id and
     * capability name, while every other route uses the plain get or post methods.
     */
    public void register(Router router) {
        router.applicationCapabilityRoute("GET", "/api/v1/inventory", APPLICATION_ID,
                "inventory.stock-availability-management", this::listAssets);
        // The literal batch path is listed before the {assetId} pattern, so a matcher that takes
        // the first registered hit resolves /inventory/batch here rather than as an asset id.
        router.get("/api/v1/inventory/batch", this::listBatches);
        router.get("/api/v1/inventory/lot/{lotId}/trace", this::getLotTrace);
        router.get("/api/v1/inventory/serial/{serialNo}/trace", this::getSerialTrace);
        router.post("/api/v1/inventory/serial/trace", this::recordSerialTrace);
        router.get("/api/v1/inventory/{assetId}", this::getAssetDetail);
        router.post("/api/v1/inventory/{assetId}/move", this::moveAsset);
        router.post("/api/v1/inventory/{assetId}/adjust", this::adjustAsset);
    }

    /**
     * Paging defaults to index 0 and size 20; facilityId, statusId and searchKeyword go through as
     * given, so absent filters reach the service as null.
     */
    private void listAssets(RequestContext ctx) throws Exception {
        String pageIndexStr = ctx.queryParam("pageIndex");
        String pageSizeStr = ctx.queryParam("pageSize");
        int pageIndex = 0;
        int pageSize = 20;
        // An unparsable value such as pageIndex=abc is swallowed and keeps the default 0; negative
        // or very large numbers pass through unchecked.
        try {
            if (pageIndexStr != null) pageIndex = Integer.parseInt(pageIndexStr);
        } catch (NumberFormatException ignored) {
        }
        try {
            if (pageSizeStr != null) pageSize = Integer.parseInt(pageSizeStr);
        } catch (NumberFormatException ignored) {
        }
        String facilityId = ctx.queryParam("facilityId");
        String statusId = ctx.queryParam("statusId");
        String searchKeyword = ctx.queryParam("searchKeyword");
        Map<String, Object> result = inventoryService.listAssets(pageIndex, pageSize,
                facilityId, statusId, searchKeyword);
        // The map's "error" key, not its value, decides failure, so a result holding error=false
        // is still reported as an error.
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void listBatches(RequestContext ctx) throws Exception {
        String pageIndexStr = ctx.queryParam("pageIndex");
        String pageSizeStr = ctx.queryParam("pageSize");
        int pageIndex = 0;
        int pageSize = 20;
        try {
            if (pageIndexStr != null) pageIndex = Integer.parseInt(pageIndexStr);
        } catch (NumberFormatException ignored) {
        }
        try {
            if (pageSizeStr != null) pageSize = Integer.parseInt(pageSizeStr);
        } catch (NumberFormatException ignored) {
        }
        String searchKeyword = ctx.queryParam("searchKeyword");
        Map<String, Object> result = inventoryService.listBatches(pageIndex, pageSize, searchKeyword);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void getLotTrace(RequestContext ctx) throws Exception {
        String lotId = asString(ctx.pathParam("lotId"));
        // Trimming first means a path value of only spaces counts as missing and gets the 400
        // below.
        lotId = lotId == null ? null : lotId.trim();
        if (lotId == null || lotId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "lotId is required");
            return;
        }
        Map<String, Object> result = inventoryService.getLotTrace(lotId);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void getSerialTrace(RequestContext ctx) throws Exception {
        String serialNo = asString(ctx.pathParam("serialNo"));
        serialNo = serialNo == null ? null : serialNo.trim();
        if (serialNo == null || serialNo.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "serialNo is required");
            return;
        }
        Map<String, Object> result = inventoryService.getSerialTrace(serialNo);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void recordSerialTrace(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // A missing body becomes an empty immutable map, so the service always receives a non-null
        // map and does its own field checks.
        Map<String, Object> result = inventoryService.recordSerialTrace(body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            // Success here answers with created rather than success, unlike the read and update
            // handlers.
            ctx.created(result);
        }
    }

    private void getAssetDetail(RequestContext ctx) throws Exception {
        String assetId = asString(ctx.pathParam("assetId"));
        assetId = assetId == null ? null : assetId.trim();
        if (assetId == null || assetId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "assetId is required");
            return;
        }
        Map<String, Object> result = inventoryService.getAssetDetail(assetId);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Needs assetId in the path plus toFacilityId and quantity in the body; reason is optional and
     * the quantity's sign or size is left to the service.
     */
    private void moveAsset(RequestContext ctx) throws Exception {
        String assetId = asString(ctx.pathParam("assetId"));
        assetId = assetId == null ? null : assetId.trim();
        if (assetId == null || assetId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "assetId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // Every body lookup is guarded, so a missing body reads as all fields absent and ends in
        // the toFacilityId error rather than an exception.
        String toFacilityId = asString(body == null ? null : body.get("toFacilityId"));
        toFacilityId = toFacilityId == null ? null : toFacilityId.trim();
        BigDecimal quantity = parseDecimal(body == null ? null : body.get("quantity"));
        String reason = asString(body == null ? null : body.get("reason"));
        // A reason made only of spaces becomes null, so the service sees either real text or
        // nothing.
        if (reason != null) {
            reason = reason.trim();
            if (reason.isEmpty()) {
                reason = null;
            }
        }
        // Checks run in a fixed order, assetId, then toFacilityId, then quantity, so only the
        // first missing value is reported.
        if (toFacilityId == null || toFacilityId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "toFacilityId is required");
            return;
        }
        if (quantity == null) {
            ctx.error(400, "VALIDATION_ERROR", "quantity is required");
            return;
        }
        Map<String, Object> result = inventoryService.moveAsset(assetId, toFacilityId, quantity, reason);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Unlike moveAsset, reason is required here; adjustQuantity is checked before it, so a body
     * lacking both reports only adjustQuantity.
     */
    private void adjustAsset(RequestContext ctx) throws Exception {
        String assetId = asString(ctx.pathParam("assetId"));
        assetId = assetId == null ? null : assetId.trim();
        if (assetId == null || assetId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "assetId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        BigDecimal adjustQuantity = parseDecimal(body == null ? null : body.get("adjustQuantity"));
        String reason = asString(body == null ? null : body.get("reason"));
        reason = reason == null ? null : reason.trim();
        if (adjustQuantity == null) {
            ctx.error(400, "VALIDATION_ERROR", "adjustQuantity is required");
            return;
        }
        // An all-space reason trims to empty and is rejected the same as an absent one.
        if (reason == null || reason.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "reason is required");
            return;
        }
        Map<String, Object> result = inventoryService.adjustAsset(assetId, adjustQuantity, reason);
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Turns a JSON value into BigDecimal or null; callers treat null as "required", so any
     * unparsable value surfaces as a missing field.
     */
    private static BigDecimal parseDecimal(Object value) {
        if (value == null) return null;
        if (value instanceof BigDecimal bd) return bd;
        // Other numbers go through their double value, so an Integer 5 becomes 5.0.
        if (value instanceof Number num) return BigDecimal.valueOf(num.doubleValue());
        try {
            // Text is parsed as written: "12.5" yields 12.5, while " 12" or "abc" throw, are
            // caught, and give null.
            return new BigDecimal(String.valueOf(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A null code and any code not listed both fall to 500; INSUFFICIENT_QUANTITY is treated as a
     * client error with 400.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "INSUFFICIENT_QUANTITY" -> 400;
            case "INTERNAL_ERROR" -> 500;
            default -> 500;
        };
    }
}
