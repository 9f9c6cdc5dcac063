/*
 * Exposes MRP planning operations over HTTP by binding routes to private handlers that read path,
 * query or body values from the RequestContext, normalize them with the static parsers at the
 * bottom, and delegate to MrpPlanningService. The service answers with a map. When that map holds
 * an "error" key, the handler turns its errorCode into an HTTP status through mapErrorCodeToStatus
 * and replies with ctx.error; otherwise it replies with ctx.success, or ctx.created for demand
 * creation. The only state is the service reference fixed at construction. register must be called
 * on a Router before any endpoint can be reached.
 */
package org.cyrono.rest.controller;

import java.sql.Timestamp;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.MrpPlanningService;

public class MrpPlanningController {
    /**
     * The only collaborator. Every handler delegates to it and reads the "error", "errorCode" and
     * "errorMessage" entries of the map it returns.
     */
    private final MrpPlanningService mrpPlanningService;

    public MrpPlanningController(MrpPlanningService mrpPlanningService) {
        this.mrpPlanningService = mrpPlanningService;
    }

    /**
     * Handlers are passed as method references, so they can stay private while the Router invokes
     * them. Demand routes carry demandId or versionNo in the path. List and capacity routes read
     * query parameters, and mutating routes read a JSON body.
     */
    public void register(Router router) {
        router.get("/api/v1/mrp/demands", this::listDemands);
        router.get("/api/v1/mrp/demands/{demandId}", this::getDemand);
        router.post("/api/v1/mrp/demands", this::createDemand);
        router.put("/api/v1/mrp/demands/{demandId}", this::updateDemand);
        router.post("/api/v1/mrp/demands/{demandId}/reschedule", this::rescheduleDemand);
        router.post("/api/v1/mrp/demands/versions/{versionNo}/approve", this::approveDemandVersion);
        router.post("/api/v1/mrp/demands/versions/{versionNo}/activate", this::activateDemandVersion);

        router.get("/api/v1/mrp/policies", this::listPolicies);
        router.post("/api/v1/mrp/policies", this::upsertPolicy);

        router.post("/api/v1/mrp/run", this::runMrp);

        router.get("/api/v1/mrp/plan-orders", this::listPlanOrders);
        router.post("/api/v1/mrp/plan-orders/{planOrderId}/release", this::releasePlanOrder);

        router.get("/api/v1/mrp/exceptions", this::listExceptions);
        router.post("/api/v1/mrp/exceptions/{exceptionId}/process", this::processException);

        router.post("/api/v1/mrp/simulations/long-term", this::longTermSimulation);
        router.get("/api/v1/mrp/capacity-load", this::capacityLoad);
        router.get("/api/v1/mrp/capacity-load/rebalance", this::capacityRebalance);
        router.get("/api/v1/mrp/traceability", this::demandTraceability);
    }

    /**
     * The paging index is taken from pageIndex, falling back to page, and the size from pageSize,
     * falling back to size. Defaults are 0 and 20. For example, ?page=3&pageSize=abc yields page 3
     * and size 20, because a malformed size falls back silently. versionNo stays null when it is
     * absent or not numeric.
     */
    private void listDemands(RequestContext ctx) throws Exception {
        int page = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int size = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        Integer versionNo = parseIntNullable(ctx.queryParam("versionNo"));
        String statusId = ctx.queryParam("statusId");
        String productId = ctx.queryParam("productId");
        Map<String, Object> result = mrpPlanningService.listDemands(page, size, versionNo, statusId, productId);
        // The presence of the "error" key decides the branch, whatever its value. A map with
        // "error" but no errorCode reaches mapErrorCodeToStatus with null and is answered with 500
        // and a null code.
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * A missing or whitespace-only demandId is rejected with 400 before the service is called, so
     * the service never sees a blank id.
     */
    private void getDemand(RequestContext ctx) throws Exception {
        String demandId = ctx.pathParam("demandId");
        if (demandId == null || demandId.isBlank()) {
            ctx.error(400, "VALIDATION_ERROR", "demandId is required");
            return;
        }
        Map<String, Object> result = mrpPlanningService.getDemand(demandId);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * A null body is replaced by Map.of(), so the service always gets a map. That map is
     * immutable, and writing into it would throw. Success replies through ctx.created rather than
     * ctx.success.
     */
    private void createDemand(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = mrpPlanningService.createDemand(body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.created(result);
    }

    /**
     * The id is checked before the body is read, so a blank id short-circuits without touching the
     * request body.
     */
    private void updateDemand(RequestContext ctx) throws Exception {
        String demandId = ctx.pathParam("demandId");
        if (demandId == null || demandId.isBlank()) {
            ctx.error(400, "VALIDATION_ERROR", "demandId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = mrpPlanningService.updateDemand(demandId, body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Follows the same order as updateDemand: the path id is validated first, then the body is
     * passed through, defaulting to an empty map.
     */
    private void rescheduleDemand(RequestContext ctx) throws Exception {
        String demandId = ctx.pathParam("demandId");
        if (demandId == null || demandId.isBlank()) {
            ctx.error(400, "VALIDATION_ERROR", "demandId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = mrpPlanningService.rescheduleDemand(demandId, body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * parsePositiveInt yields -1 for a missing or non-numeric segment. The <= 0 test also rejects
     * "0" and negatives such as "-3". For example, "abc" becomes -1, which produces a 400 with
     * VALIDATION_ERROR.
     */
    private void approveDemandVersion(RequestContext ctx) throws Exception {
        int versionNo = parsePositiveInt(ctx.pathParam("versionNo"));
        if (versionNo <= 0) {
            ctx.error(400, "VALIDATION_ERROR", "versionNo must be positive integer");
            return;
        }
        Map<String, Object> result = mrpPlanningService.approveDemandVersion(versionNo);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Uses the same versionNo validation as approveDemandVersion and differs only in the service
     * method it calls.
     */
    private void activateDemandVersion(RequestContext ctx) throws Exception {
        int versionNo = parsePositiveInt(ctx.pathParam("versionNo"));
        if (versionNo <= 0) {
            ctx.error(400, "VALIDATION_ERROR", "versionNo must be positive integer");
            return;
        }
        Map<String, Object> result = mrpPlanningService.activateDemandVersion(versionNo);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Both filters are passed unvalidated and may be null when the query omits them.
     */
    private void listPolicies(RequestContext ctx) throws Exception {
        String productId = ctx.queryParam("productId");
        String facilityId = ctx.queryParam("facilityId");
        Map<String, Object> result = mrpPlanningService.listPolicies(productId, facilityId);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Replies through ctx.success even though the operation may insert, unlike createDemand, which
     * uses ctx.created.
     */
    private void upsertPolicy(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = mrpPlanningService.upsertPolicy(body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * The whole request body, or an empty map, goes to the service unchanged. No run parameters
     * are parsed here.
     */
    private void runMrp(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = mrpPlanningService.runMrp(body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Uses the same paging conventions and defaults as listDemands. supplyType and statusId are
     * forwarded raw.
     */
    private void listPlanOrders(RequestContext ctx) throws Exception {
        int page = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int size = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        Integer versionNo = parseIntNullable(ctx.queryParam("versionNo"));
        String statusId = ctx.queryParam("statusId");
        String supplyType = ctx.queryParam("supplyType");
        Map<String, Object> result = mrpPlanningService.listPlanOrders(page, size, versionNo, statusId, supplyType);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * The plan order id comes from the path and must be non-blank. The body is optional and
     * defaults to an empty map.
     */
    private void releasePlanOrder(RequestContext ctx) throws Exception {
        String planOrderId = ctx.pathParam("planOrderId");
        if (planOrderId == null || planOrderId.isBlank()) {
            ctx.error(400, "VALIDATION_ERROR", "planOrderId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = mrpPlanningService.releasePlanOrder(planOrderId, body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * severity and statusId are forwarded as given, with no normalization of case or allowed
     * values.
     */
    private void listExceptions(RequestContext ctx) throws Exception {
        int page = parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0);
        int size = parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 20);
        Integer versionNo = parseIntNullable(ctx.queryParam("versionNo"));
        String severity = ctx.queryParam("severity");
        String statusId = ctx.queryParam("statusId");
        Map<String, Object> result = mrpPlanningService.listExceptions(page, size, versionNo, severity, statusId);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Validates exceptionId like the other path-id handlers, then forwards the body, defaulting to
     * an empty map.
     */
    private void processException(RequestContext ctx) throws Exception {
        String exceptionId = ctx.pathParam("exceptionId");
        if (exceptionId == null || exceptionId.isBlank()) {
            ctx.error(400, "VALIDATION_ERROR", "exceptionId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = mrpPlanningService.processException(exceptionId, body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * The query parameter toDate feeds the thruDate argument. Dates that cannot be parsed become
     * null rather than producing a 400. includeActualHours defaults to true, so "maybe" also
     * yields true.
     */
    private void capacityLoad(RequestContext ctx) throws Exception {
        String facilityId = ctx.queryParam("facilityId");
        Timestamp fromDate = parseTimestamp(ctx.queryParam("fromDate"));
        Timestamp thruDate = parseTimestamp(ctx.queryParam("toDate"));
        String groupBy = ctx.queryParam("groupBy");
        boolean includeActualHours = parseBoolean(ctx.queryParam("includeActualHours"), true);
        Map<String, Object> result = mrpPlanningService.getCapacityLoad(
            facilityId, fromDate, thruDate, groupBy, includeActualHours);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Parses parameters the same way as capacityLoad and calls getCapacityRebalanceSuggestions
     * with the same five arguments.
     */
    private void capacityRebalance(RequestContext ctx) throws Exception {
        String facilityId = ctx.queryParam("facilityId");
        Timestamp fromDate = parseTimestamp(ctx.queryParam("fromDate"));
        Timestamp thruDate = parseTimestamp(ctx.queryParam("toDate"));
        String groupBy = ctx.queryParam("groupBy");
        boolean includeActualHours = parseBoolean(ctx.queryParam("includeActualHours"), true);
        Map<String, Object> result = mrpPlanningService.getCapacityRebalanceSuggestions(
            facilityId, fromDate, thruDate, groupBy, includeActualHours);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Registered as POST, so the simulation settings arrive in the body and are forwarded whole.
     */
    private void longTermSimulation(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = mrpPlanningService.runLongTermSimulation(body == null ? Map.of() : body);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * The query parameter orderId is passed as the workEffortId argument. All five filters are
     * optional and arrive as null when they are omitted.
     */
    private void demandTraceability(RequestContext ctx) throws Exception {
        Integer versionNo = parseIntNullable(ctx.queryParam("versionNo"));
        String sourceType = ctx.queryParam("sourceType");
        String sourceId = ctx.queryParam("sourceId");
        String workEffortId = ctx.queryParam("orderId");
        String demandId = ctx.queryParam("demandId");
        Map<String, Object> result = mrpPlanningService.getDemandTraceability(
            versionNo, sourceType, sourceId, workEffortId, demandId);
        if (result.containsKey("error")) {
            ctx.error(mapErrorCodeToStatus((String) result.get("errorCode")),
                (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        ctx.success(result);
    }

    /**
     * Whitespace-only values count as absent. The chosen value is returned untrimmed; for example,
     * ("  ", "5") returns "5", and the parsers trim it later.
     */
    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a;
        if (b != null && !b.isBlank()) return b;
        return null;
    }

    /**
     * Trims before parsing. Non-numeric or overflowing text, such as "99999999999", returns the
     * fallback. Negative numbers pass through, so page=-1 yields -1.
     */
    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Like parseInt, but uses null instead of a fallback, so a caller can tell an omitted value
     * apart from any real number.
     */
    private static Integer parseIntNullable(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the parsed value unchanged, including 0 and negatives, and uses -1 only when the
     * text is absent or invalid. The positivity check is left to the callers.
     */
    private static int parsePositiveInt(String raw) {
        Integer value = parseIntNullable(raw);
        return value == null ? -1 : value;
    }

    /**
     * Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form. Every "T" is
     * replaced by a space so that ISO-style input fits that form. Anything still malformed, such
     * as a trailing zone suffix, returns null instead of throwing.
     */
    private static Timestamp parseTimestamp(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.trim().replace("T", " ");
        // A 10-character value is taken as date-only and gets midnight appended.
        if (value.length() == 10) {
            value = value + " 00:00:00";
        }
        // A 16-character value such as yyyy-MM-dd HH:mm gets ":00" appended. A padded date-only
        // value is 19 characters by this point, so this branch does not fire for it.
        if (value.length() == 16) {
            value = value + ":00";
        }
        try {
            return Timestamp.valueOf(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matching is case-insensitive after trimming. Only true/1/yes/y and false/0/no/n are
     * recognized, and any other text returns the fallback.
     */
    private static boolean parseBoolean(String raw, boolean fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        String value = raw.trim().toLowerCase();
        if ("true".equals(value) || "1".equals(value) || "yes".equals(value) || "y".equals(value)) return true;
        if ("false".equals(value) || "0".equals(value) || "no".equals(value) || "n".equals(value)) return false;
        return fallback;
    }

    /**
     * The null check has to come first, because switching on a null String throws
     * NullPointerException. VALIDATION_ERROR and INVALID_STATUS_TRANSITION both map to 400.
     * Unknown codes fall to 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        switch (errorCode) {
            case "VALIDATION_ERROR":
            case "INVALID_STATUS_TRANSITION":
                return 400;
            case "FORBIDDEN":
                return 403;
            case "RESOURCE_NOT_FOUND":
                return 404;
            default:
                return 500;
        }
    }
}
