/*
 * Exposes the product HTTP API by binding product, price, category and identification routes under
 * "/api/v1/product" to private handlers. Each handler resolves path ids through requiredPath,
 * which writes the 400 itself and returns null so the handler only has to return. The request body
 * is read through body(), which never yields null. Work is delegated to ProductService, and its
 * result map goes through writeResult. There, an "error" key becomes an HTTP error whose status is
 * derived from errorCode, and anything else becomes a success or created response.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ProductService;

public class ProductController {

    /**
     * Every handler delegates to this service and forwards its map to writeResult.
     */
    private final ProductService productService;

    public ProductController(ProductService productService) {
        this.productService = productService;
    }

    /**
     * All routes share the "/api/v1/product" prefix. Status toggling is a POST with no body, and
     * price, category and identification routes are nested under a product id.
     */
    public void register(Router router) {
        router.get("/api/v1/product", this::listProducts);
        router.get("/api/v1/product/categories", this::listCategories);
        router.get("/api/v1/product/{productId}", this::getProductDetail);

        router.post("/api/v1/product", this::createProduct);
        router.put("/api/v1/product/{productId}", this::updateProduct);
        router.post("/api/v1/product/{productId}/toggle-status", this::toggleStatus);

        router.post("/api/v1/product/{productId}/prices", this::addPrice);
        router.put("/api/v1/product/{productId}/prices/{productPriceId}", this::updatePrice);
        router.delete("/api/v1/product/{productId}/prices/{productPriceId}", this::deletePrice);

        router.post("/api/v1/product/{productId}/categories", this::addCategory);
        router.delete("/api/v1/product/{productId}/categories/{productCategoryId}", this::removeCategory);

        router.post("/api/v1/product/{productId}/identifications", this::addIdentification);
        router.put("/api/v1/product/{productId}/identifications/{productIdTypeEnumId}", this::updateIdentification);
        router.delete("/api/v1/product/{productId}/identifications/{productIdTypeEnumId}", this::deleteIdentification);
    }

    private void listProducts(RequestContext ctx) throws Exception {
        // Unlike ProcurementController, the long names "pageIndex" and "pageSize" win over "page"
        // and "size". Defaults are 0 and 20.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String productType = firstNonBlank(ctx.queryParam("productType"), ctx.queryParam("productTypeEnumId"));
        String statusId = firstNonBlank(ctx.queryParam("statusId"), ctx.queryParam("status"));
        // Three aliases are accepted for the search text and checked in order: "searchKeyword",
        // "keyword", then "q".
        String searchKeyword = firstNonBlank(ctx.queryParam("searchKeyword"), ctx.queryParam("keyword"), ctx.queryParam("q"));

        Map<String, Object> result = productService.listProducts(pageIndex, pageSize, productType, statusId, searchKeyword);
        writeResult(ctx, result, false);
    }

    private void listCategories(RequestContext ctx) throws Exception {
        Map<String, Object> result = productService.listCategories();
        writeResult(ctx, result, false);
    }

    private void getProductDetail(RequestContext ctx) throws Exception {
        // A null return means the 400 response has already been written.
        String productId = requiredPath(ctx, "productId");
        if (productId == null) {
            return;
        }
        Map<String, Object> result = productService.getProductDetail(productId);
        writeResult(ctx, result, false);
    }

    private void createProduct(RequestContext ctx) throws Exception {
        Map<String, Object> body = body(ctx);
        // productName is the one field checked here. asString trims, so "  " is rejected the same
        // as a missing name.
        if (isBlank(asString(body.get("productName")))) {
            ctx.error(400, "VALIDATION_ERROR", "productName is required");
            return;
        }
        Map<String, Object> result = productService.createProduct(body);
        writeResult(ctx, result, true);
    }

    private void updateProduct(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        if (productId == null) {
            return;
        }
        Map<String, Object> result = productService.updateProduct(productId, body(ctx));
        writeResult(ctx, result, false);
    }

    private void toggleStatus(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        if (productId == null) {
            return;
        }
        // Toggling takes no body, so the new status depends only on the service.
        Map<String, Object> result = productService.toggleStatus(productId);
        writeResult(ctx, result, false);
    }

    private void addPrice(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        if (productId == null) {
            return;
        }
        Map<String, Object> result = productService.addPrice(productId, body(ctx));
        writeResult(ctx, result, true);
    }

    private void updatePrice(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        String productPriceId = requiredPath(ctx, "productPriceId");
        // Either missing id stops the handler before the service is called.
        if (productId == null || productPriceId == null) {
            return;
        }
        Map<String, Object> result = productService.updatePrice(productId, productPriceId, body(ctx));
        writeResult(ctx, result, false);
    }

    private void deletePrice(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        String productPriceId = requiredPath(ctx, "productPriceId");
        if (productId == null || productPriceId == null) {
            return;
        }
        Map<String, Object> result = productService.deletePrice(productId, productPriceId);
        writeResult(ctx, result, false);
    }

    private void addCategory(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        if (productId == null) {
            return;
        }
        // The category id comes from the body rather than the path and is trimmed by asString.
        String productCategoryId = asString(body(ctx).get("productCategoryId"));
        if (isBlank(productCategoryId)) {
            ctx.error(400, "VALIDATION_ERROR", "productCategoryId is required");
            return;
        }
        Map<String, Object> result = productService.addCategory(productId, productCategoryId);
        writeResult(ctx, result, true);
    }

    private void removeCategory(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        String productCategoryId = requiredPath(ctx, "productCategoryId");
        if (productId == null || productCategoryId == null) {
            return;
        }
        Map<String, Object> result = productService.removeCategory(productId, productCategoryId);
        writeResult(ctx, result, false);
    }

    private void addIdentification(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        if (productId == null) {
            return;
        }
        Map<String, Object> result = productService.addIdentification(productId, body(ctx));
        writeResult(ctx, result, true);
    }

    private void updateIdentification(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        String productIdTypeEnumId = requiredPath(ctx, "productIdTypeEnumId");
        if (productId == null || productIdTypeEnumId == null) {
            return;
        }
        Map<String, Object> result = productService.updateIdentification(productId, productIdTypeEnumId, body(ctx));
        writeResult(ctx, result, false);
    }

    private void deleteIdentification(RequestContext ctx) throws Exception {
        String productId = requiredPath(ctx, "productId");
        String productIdTypeEnumId = requiredPath(ctx, "productIdTypeEnumId");
        if (productId == null || productIdTypeEnumId == null) {
            return;
        }
        Map<String, Object> result = productService.deleteIdentification(productId, productIdTypeEnumId);
        writeResult(ctx, result, false);
    }

    /**
     * Behaves the same as ProcurementController's writeResult: an "error" key selects the error
     * response, and otherwise created or success is chosen by the flag.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result != null && result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status,
                    (String) result.get("errorCode"),
                    (String) result.get("errorMessage"));
            return;
        }
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    /**
     * Returns the trimmed path value. When it is blank, writes a 400 such as "productId is
     * required" and returns null, so callers must stop on null.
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
     * A missing body becomes an immutable empty Map.of(). Lookups then return null, which lets the
     * validations fire, but a service that tries to modify that map would get
     * UnsupportedOperationException.
     */
    private static Map<String, Object> body(RequestContext ctx) {
        Map<String, Object> body = ctx.bodyAsMap();
        return body == null ? Map.of() : body;
    }

    /**
     * For example, "RESOURCE_NOT_FOUND" gives 404, while null or any unlisted code gives 500.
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
     * Blank or unparsable text gives the fallback. There is no trimming, so " 5" falls back.
     */
    private static int parseInt(String value, int fallback) {
        if (isBlank(value)) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first argument with non-whitespace content, untrimmed, or null if there is none.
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
     * Converts any value with String.valueOf, trims it, and collapses empty text to null. For
     * example, 42 gives "42" and " A1 " gives "A1".
     */
    private static String asString(Object raw) {
        if (raw == null) {
            return null;
        }
        String text = String.valueOf(raw).trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Treats null and whitespace-only strings as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
