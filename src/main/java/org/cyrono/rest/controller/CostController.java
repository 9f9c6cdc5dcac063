/*
 * Exposes the cost module over HTTP: cost records, standard costs, actual costs, variance and
 * settlements, each route backed by one CostService method. Handlers read paging and filters from
 * the query string and ids from the path or the JSON body, then call the service. They pass the
 * returned map to writeResult, which turns an error-flagged map into an error response and
 * anything else into a success or created response. Handlers are reachable only after register has
 * been called on a Router.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.CostService;

public class CostController {
    /**
     * Every handler delegates its work to this service; the controller itself only parses input
     * and maps results to responses.
     */
    private final CostService costService;

    public CostController(CostService costService) {
        this.costService = costService;
    }

    /**
     * Four POST routes (create, calculate, collect actuals, run settlement) answer through the
     * created path; every other route, including the publish and analyze POSTs, answers through
     * the plain success path.
     */
    public void register(Router router) {
        router.get("/api/v1/cost-records", this::listCostRecords);
        router.get("/api/v1/cost-records/{costRecordId}", this::getCostRecord);
        router.get("/api/v1/cost/standards", this::listStandardCosts);
        router.post("/api/v1/cost/standards", this::createStandardCost);
        router.post("/api/v1/cost/standards/calculate", this::calculateStandardCost);
        router.get("/api/v1/cost/standards/{standardCostId}", this::getStandardCost);
        router.put("/api/v1/cost/standards/{standardCostId}", this::updateStandardCost);
        router.post("/api/v1/cost/standards/{standardCostId}/publish", this::publishStandardCost);
        router.get("/api/v1/cost/actuals", this::listActualCosts);
        router.post("/api/v1/cost/actuals", this::collectActualCost);
        router.post("/api/v1/cost/variance/analyze", this::analyzeVariance);
        router.get("/api/v1/cost/variance", this::listVariance);
        router.post("/api/v1/cost/settlements/run", this::runSettlement);
        router.get("/api/v1/cost/settlements", this::listSettlements);
        router.get("/api/v1/cost/settlements/{settlementId}/report", this::getSettlementReport);
    }

    private void listCostRecords(RequestContext ctx) throws Exception {
        // Either parameter name works and the first non-blank one wins: pageIndex "" with page "3"
        // gives 3. Missing or non-numeric values fall back to page 0 and size 20, and nothing is
        // range-checked here, so "-1" reaches the service as -1.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        // Looked up as keyword, then searchKeyword, then q, and passed on untrimmed, unlike the
        // asString filters of the other list handlers.
        String keyword = firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("searchKeyword"), ctx.queryParam("q"));
        writeResult(ctx, costService.listCostRecords(pageIndex, pageSize, keyword), false);
    }

    private void getCostRecord(RequestContext ctx) throws Exception {
        String costRecordId = requiredPath(ctx, "costRecordId");
        // Null means requiredPath has already written a 400 response, so the handler must stop
        // without writing a second one.
        if (costRecordId == null) {
            return;
        }
        writeResult(ctx, costService.getCostRecord(costRecordId), false);
    }

    private void listStandardCosts(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        // asString trims the filter and turns a blank one into null, so "  " means no filter
        // rather than a filter on an empty id.
        String productId = asString(ctx.queryParam("productId"));
        String statusId = asString(ctx.queryParam("statusId"));
        writeResult(ctx, costService.listStandardCosts(pageIndex, pageSize, productId, statusId), false);
    }

    private void createStandardCost(RequestContext ctx) throws Exception {
        writeResult(ctx, costService.createStandardCost(body(ctx)), true);
    }

    private void calculateStandardCost(RequestContext ctx) throws Exception {
        writeResult(ctx, costService.calculateStandardCost(body(ctx)), true);
    }

    private void getStandardCost(RequestContext ctx) throws Exception {
        String standardCostId = requiredPath(ctx, "standardCostId");
        if (standardCostId == null) {
            return;
        }
        writeResult(ctx, costService.getStandardCost(standardCostId), false);
    }

    private void updateStandardCost(RequestContext ctx) throws Exception {
        String standardCostId = requiredPath(ctx, "standardCostId");
        if (standardCostId == null) {
            return;
        }
        writeResult(ctx, costService.updateStandardCost(standardCostId, body(ctx)), false);
    }

    private void publishStandardCost(RequestContext ctx) throws Exception {
        String standardCostId = requiredPath(ctx, "standardCostId");
        if (standardCostId == null) {
            return;
        }
        writeResult(ctx, costService.publishStandardCost(standardCostId), false);
    }

    private void listActualCosts(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String productId = asString(ctx.queryParam("productId"));
        writeResult(ctx, costService.listActualCosts(pageIndex, pageSize, productId), false);
    }

    private void collectActualCost(RequestContext ctx) throws Exception {
        writeResult(ctx, costService.collectActualCost(body(ctx)), true);
    }

    private void analyzeVariance(RequestContext ctx) throws Exception {
        writeResult(ctx, costService.analyzeVariance(body(ctx)), false);
    }

    private void listVariance(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        String productId = asString(ctx.queryParam("productId"));
        writeResult(ctx, costService.listVariance(pageIndex, pageSize, productId), false);
    }

    private void runSettlement(RequestContext ctx) throws Exception {
        writeResult(ctx, costService.runSettlement(body(ctx)), true);
    }

    private void listSettlements(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        writeResult(ctx, costService.listSettlements(pageIndex, pageSize), false);
    }

    private void getSettlementReport(RequestContext ctx) throws Exception {
        String settlementId = requiredPath(ctx, "settlementId");
        if (settlementId == null) {
            return;
        }
        writeResult(ctx, costService.getSettlementReport(settlementId), false);
    }

    /**
     * The mere presence of the "error" key marks a failure, whatever its value. errorCode and
     * errorMessage are then cast to String, so a non-string value there would throw
     * ClassCastException. A null result is not treated as an error and goes to success or created
     * as is.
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
     * Returns the trimmed path value, or writes a 400 VALIDATION_ERROR naming the parameter and
     * returns null; an id of "  " yields "costRecordId is required".
     */
    private static String requiredPath(RequestContext ctx, String name) throws Exception {
        String value = asString(ctx.pathParam(name));
        if (!isBlank(value)) {
            return value;
        }
        ctx.error(400, "VALIDATION_ERROR", name + " is required");
        return null;
    }

    private static Map<String, Object> body(RequestContext ctx) {
        Map<String, Object> body = ctx.bodyAsMap();
        // Map.of() is immutable, so a service that writes into an absent body gets
        // UnsupportedOperationException.
        return body == null ? Map.of() : body;
    }

    /**
     * A null or unrecognised code such as "INTERNAL" ends at 500. The null check comes first
     * because switching on a null String throws NullPointerException.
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
     * Integer.parseInt does not trim, so " 5" yields the fallback, as do "abc" and out-of-range
     * text such as "3000000000".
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
     * Returns the original, untrimmed first argument that is neither null nor whitespace, or null
     * when all are blank.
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
