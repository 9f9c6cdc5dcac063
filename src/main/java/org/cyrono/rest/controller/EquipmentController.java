/*
 * Exposes the equipment domain over HTTP by binding route templates to private handlers that each
 * read path, query or body values, check the fields that are required, call one EquipmentService
 * method and hand the returned map to writeResult. register must be called on a Router before any
 * of these handlers can run, and the injected service is the only state the handlers share. Every
 * service call returns a Map, and a map carrying an "error" key is turned into an error response
 * whose HTTP status is derived from its errorCode. Blank required identifiers or fields are
 * rejected with 400 before the service is reached.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.EquipmentService;

/**
 * EquipmentController ~ Equipment domain REST endpoints:
 * Equipment CRUD, maintenance orders, categories, PM plans, lease contracts.
 */
public class EquipmentController {

    /**
     * Single collaborator for every handler; nothing else is held per controller, so handlers keep
     * no state between requests.
     */
    private final EquipmentService equipmentService;

    public EquipmentController(EquipmentService equipmentService) {
        this.equipmentService = equipmentService;
    }

    /**
     * Binds all routes through method references; the placeholder names in the templates (id,
     * categoryId, planId, contractId) must match the names each handler passes to pathParam, or
     * that handler sees a blank value and answers 400.
     */
    public void register(Router router) {
        // Equipments
        router.get("/api/v1/equipments", this::listEquipments);
        router.get("/api/v1/equipments/{id}", this::getEquipmentDetail);
        router.post("/api/v1/equipments", this::createEquipment);
        router.put("/api/v1/equipments/{id}", this::updateEquipment);
        router.delete("/api/v1/equipments/{id}", this::deleteEquipment);
        router.put("/api/v1/equipments/{id}/status", this::changeEquipmentStatus);
        router.post("/api/v1/equipments/{id}/transfer", this::transferEquipment);
        router.get("/api/v1/equipments/{id}/lifecycle-events", this::listLifecycleEvents);

        // Maintenance orders
        router.get("/api/v1/maintenance-orders", this::listMaintenanceOrders);
        router.get("/api/v1/maintenance-orders/{id}", this::getMaintenanceOrderDetail);
        router.post("/api/v1/maintenance-orders", this::createMaintenanceOrder);
        router.put("/api/v1/maintenance-orders/{id}", this::updateMaintenanceOrder);
        router.delete("/api/v1/maintenance-orders/{id}", this::deleteMaintenanceOrder);
        router.put("/api/v1/maintenance-orders/{id}/status", this::changeMaintenanceOrderStatus);

        // Equipment category
        router.get("/api/v1/equipment-categories", this::listCategories);
        router.post("/api/v1/equipment-categories", this::createCategory);
        router.put("/api/v1/equipment-categories/{categoryId}", this::updateCategory);
        router.delete("/api/v1/equipment-categories/{categoryId}", this::deleteCategory);

        // Equipment PM plan
        router.get("/api/v1/equipment-pm-plans", this::listPmPlans);
        router.get("/api/v1/equipment-pm-plans/{planId}", this::getPmPlanDetail);
        router.post("/api/v1/equipment-pm-plans", this::createPmPlan);
        router.put("/api/v1/equipment-pm-plans/{planId}", this::updatePmPlan);
        router.delete("/api/v1/equipment-pm-plans/{planId}", this::deletePmPlan);
        router.put("/api/v1/equipment-pm-plans/{planId}/status", this::changePmPlanStatus);
        // Only POST is registered on this literal path, and the {planId} template has no POST
        // route, so the two never share a method.
        router.post("/api/v1/equipment-pm-plans/generate-orders", this::generatePmOrders);

        // Equipment lease contract
        router.get("/api/v1/equipment-leases", this::listLeaseContracts);
        router.get("/api/v1/equipment-leases/{contractId}", this::getLeaseContractDetail);
        router.post("/api/v1/equipment-leases", this::createLeaseContract);
        router.put("/api/v1/equipment-leases/{contractId}", this::updateLeaseContract);
        router.delete("/api/v1/equipment-leases/{contractId}", this::deleteLeaseContract);
        router.put("/api/v1/equipment-leases/{contractId}/status", this::changeLeaseContractStatus);
    }

    /**
     * Paging accepts two spellings per value, with the first name winning when both are present;
     * "?pageIndex=3&size=abc" yields pageIndex 3 and pageSize 20, because an unparsable size falls
     * back to its default. Any parsed integer, including zero or a negative number, is passed to
     * the service as it is.
     */
    private void listEquipments(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        // A request filtering by equipmentType is treated the same as one filtering by categoryId,
        // but only when categoryId itself is absent or blank.
        String categoryId = firstNonBlank(ctx.queryParam("categoryId"), ctx.queryParam("equipmentType"));
        String keyword = ctx.queryParam("keyword");
        Map<String, Object> result = equipmentService.getEquipments(pageIndex, pageSize, status, categoryId, keyword);
        writeResult(ctx, result, false);
    }

    /**
     * The blank check covers both a missing placeholder and one made only of whitespace, so the
     * service is never asked to look up an empty id.
     */
    private void getEquipmentDetail(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> result = equipmentService.getEquipmentById(id);
        writeResult(ctx, result, false);
    }

    /**
     * No field is checked here: the whole body goes to the service, and a successful result is
     * written through the created path instead of the plain success path.
     */
    private void createEquipment(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = equipmentService.createEquipment(body);
        writeResult(ctx, result, true);
    }

    private void updateEquipment(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = equipmentService.updateEquipment(id, body);
        writeResult(ctx, result, false);
    }

    private void deleteEquipment(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> result = equipmentService.deleteEquipment(id);
        writeResult(ctx, result, false);
    }

    private void changeEquipmentStatus(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // Either key is accepted, and non-string JSON values are stringified first, so
        // {"statusId": 3} reaches the service as "3".
        String status = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        if (isBlank(status)) {
            ctx.error(400, "VALIDATION_ERROR", "status is required");
            return;
        }
        Map<String, Object> result = equipmentService.changeStatus(id, status);
        writeResult(ctx, result, false);
    }

    private void transferEquipment(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // facilityId is consulted only when targetFacilityId is blank, and whichever is chosen is
        // passed on untrimmed.
        String targetFacilityId = firstNonBlank(asString(body.get("targetFacilityId")), asString(body.get("facilityId")));
        if (isBlank(targetFacilityId)) {
            ctx.error(400, "VALIDATION_ERROR", "targetFacilityId is required");
            return;
        }
        // note may be null when absent, and transferDate is forwarded as the raw parsed JSON
        // value, leaving its format and any default to the service.
        Map<String, Object> result = equipmentService.transferEquipment(
                id,
                targetFacilityId,
                asString(body.get("note")),
                body.get("transferDate")
        );
        writeResult(ctx, result, false);
    }

    private void listLifecycleEvents(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        // Lifecycle events use the same paging aliases and defaults as the top-level lists;
        // eventType is optional and passed through as null when missing.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String eventType = ctx.queryParam("eventType");
        Map<String, Object> result = equipmentService.getLifecycleEvents(id, pageIndex, pageSize, eventType);
        writeResult(ctx, result, false);
    }

    private void listMaintenanceOrders(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        // assetId is an alias for equipmentId in the filter, consulted only when equipmentId is
        // blank.
        String equipmentId = firstNonBlank(ctx.queryParam("equipmentId"), ctx.queryParam("assetId"));
        Map<String, Object> result = equipmentService.getMaintenanceOrders(pageIndex, pageSize, status, equipmentId);
        writeResult(ctx, result, false);
    }

    private void getMaintenanceOrderDetail(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> result = equipmentService.getMaintenanceOrderById(id);
        writeResult(ctx, result, false);
    }

    private void createMaintenanceOrder(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // The alias check only guards the request; the body is passed unchanged, so the service
        // receives whichever of equipmentId or assetId the client actually sent.
        String equipmentId = firstNonBlank(asString(body.get("equipmentId")), asString(body.get("assetId")));
        if (isBlank(equipmentId)) {
            ctx.error(400, "VALIDATION_ERROR", "equipmentId is required");
            return;
        }
        Map<String, Object> result = equipmentService.createMaintenanceOrder(body);
        writeResult(ctx, result, true);
    }

    private void updateMaintenanceOrder(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = equipmentService.updateMaintenanceOrder(id, body);
        writeResult(ctx, result, false);
    }

    private void deleteMaintenanceOrder(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> result = equipmentService.deleteMaintenanceOrder(id);
        writeResult(ctx, result, false);
    }

    private void changeMaintenanceOrderStatus(RequestContext ctx) throws Exception {
        String id = ctx.pathParam("id");
        if (isBlank(id)) {
            ctx.error(400, "VALIDATION_ERROR", "id is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        String status = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        if (isBlank(status)) {
            ctx.error(400, "VALIDATION_ERROR", "status is required");
            return;
        }
        Map<String, Object> result = equipmentService.changeOrderStatus(id, status);
        writeResult(ctx, result, false);
    }

    /**
     * Takes no query parameters, so the category list is neither paged nor filtered at this layer.
     */
    private void listCategories(RequestContext ctx) throws Exception {
        Map<String, Object> result = equipmentService.listCategories();
        writeResult(ctx, result, false);
    }

    private void createCategory(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // categoryName is the only required field and has no alternative key; a number is accepted
        // because asString converts it.
        if (isBlank(asString(body.get("categoryName")))) {
            ctx.error(400, "VALIDATION_ERROR", "categoryName is required");
            return;
        }
        Map<String, Object> result = equipmentService.createCategory(body);
        writeResult(ctx, result, true);
    }

    private void updateCategory(RequestContext ctx) throws Exception {
        String categoryId = ctx.pathParam("categoryId");
        if (isBlank(categoryId)) {
            ctx.error(400, "VALIDATION_ERROR", "categoryId is required");
            return;
        }
        // Updates pass the body without any field checks, leaving partial-update rules to the
        // service.
        Map<String, Object> result = equipmentService.updateCategory(categoryId, ctx.bodyAsMap());
        writeResult(ctx, result, false);
    }

    private void deleteCategory(RequestContext ctx) throws Exception {
        String categoryId = ctx.pathParam("categoryId");
        if (isBlank(categoryId)) {
            ctx.error(400, "VALIDATION_ERROR", "categoryId is required");
            return;
        }
        Map<String, Object> result = equipmentService.deleteCategory(categoryId);
        writeResult(ctx, result, false);
    }

    private void listPmPlans(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String equipmentId = ctx.queryParam("equipmentId");
        // dueOnly is tri-state: a missing or unrecognised value becomes null rather than false,
        // letting the service tell "not filtered" apart from an explicit false.
        Boolean dueOnly = parseBoolean(ctx.queryParam("dueOnly"));
        Map<String, Object> result = equipmentService.listPmPlans(pageIndex, pageSize, status, equipmentId, dueOnly);
        writeResult(ctx, result, false);
    }

    private void getPmPlanDetail(RequestContext ctx) throws Exception {
        String planId = ctx.pathParam("planId");
        if (isBlank(planId)) {
            ctx.error(400, "VALIDATION_ERROR", "planId is required");
            return;
        }
        Map<String, Object> result = equipmentService.getPmPlanById(planId);
        writeResult(ctx, result, false);
    }

    private void createPmPlan(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // Unlike maintenance orders, PM plan creation accepts only the equipmentId key; a body
        // using assetId is rejected here.
        if (isBlank(asString(body.get("equipmentId")))) {
            ctx.error(400, "VALIDATION_ERROR", "equipmentId is required");
            return;
        }
        Map<String, Object> result = equipmentService.createPmPlan(body);
        writeResult(ctx, result, true);
    }

    private void updatePmPlan(RequestContext ctx) throws Exception {
        String planId = ctx.pathParam("planId");
        if (isBlank(planId)) {
            ctx.error(400, "VALIDATION_ERROR", "planId is required");
            return;
        }
        Map<String, Object> result = equipmentService.updatePmPlan(planId, ctx.bodyAsMap());
        writeResult(ctx, result, false);
    }

    private void deletePmPlan(RequestContext ctx) throws Exception {
        String planId = ctx.pathParam("planId");
        if (isBlank(planId)) {
            ctx.error(400, "VALIDATION_ERROR", "planId is required");
            return;
        }
        Map<String, Object> result = equipmentService.deletePmPlan(planId);
        writeResult(ctx, result, false);
    }

    private void changePmPlanStatus(RequestContext ctx) throws Exception {
        String planId = ctx.pathParam("planId");
        if (isBlank(planId)) {
            ctx.error(400, "VALIDATION_ERROR", "planId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        // Both "status" and "statusId" are accepted even though the error message names only
        // statusId.
        String statusId = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        if (isBlank(statusId)) {
            ctx.error(400, "VALIDATION_ERROR", "statusId is required");
            return;
        }
        Map<String, Object> result = equipmentService.changePmPlanStatus(planId, statusId);
        writeResult(ctx, result, false);
    }

    private void generatePmOrders(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // limit may arrive as a JSON number or a numeric string; anything else, including "10.5",
        // becomes null. runDate is forwarded untouched, so parsing and defaulting of the date
        // happen in the service.
        Integer limit = parseIntObject(body.get("limit"));
        Map<String, Object> result = equipmentService.generatePmOrders(body.get("runDate"), limit);
        writeResult(ctx, result, false);
    }

    private void listLeaseContracts(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        String status = firstNonBlank(ctx.queryParam("status"), ctx.queryParam("statusId"));
        String equipmentId = ctx.queryParam("equipmentId");
        String leaseType = ctx.queryParam("leaseType");
        Map<String, Object> result = equipmentService.listLeaseContracts(pageIndex, pageSize, status, equipmentId, leaseType);
        writeResult(ctx, result, false);
    }

    private void getLeaseContractDetail(RequestContext ctx) throws Exception {
        String contractId = ctx.pathParam("contractId");
        if (isBlank(contractId)) {
            ctx.error(400, "VALIDATION_ERROR", "contractId is required");
            return;
        }
        Map<String, Object> result = equipmentService.getLeaseContractById(contractId);
        writeResult(ctx, result, false);
    }

    private void createLeaseContract(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        // The checks run in order, so a body missing both fields is reported only for equipmentId.
        if (isBlank(asString(body.get("equipmentId")))) {
            ctx.error(400, "VALIDATION_ERROR", "equipmentId is required");
            return;
        }
        if (isBlank(asString(body.get("leaseType")))) {
            ctx.error(400, "VALIDATION_ERROR", "leaseType is required");
            return;
        }
        Map<String, Object> result = equipmentService.createLeaseContract(body);
        writeResult(ctx, result, true);
    }

    private void updateLeaseContract(RequestContext ctx) throws Exception {
        String contractId = ctx.pathParam("contractId");
        if (isBlank(contractId)) {
            ctx.error(400, "VALIDATION_ERROR", "contractId is required");
            return;
        }
        Map<String, Object> result = equipmentService.updateLeaseContract(contractId, ctx.bodyAsMap());
        writeResult(ctx, result, false);
    }

    private void deleteLeaseContract(RequestContext ctx) throws Exception {
        String contractId = ctx.pathParam("contractId");
        if (isBlank(contractId)) {
            ctx.error(400, "VALIDATION_ERROR", "contractId is required");
            return;
        }
        Map<String, Object> result = equipmentService.deleteLeaseContract(contractId);
        writeResult(ctx, result, false);
    }

    private void changeLeaseContractStatus(RequestContext ctx) throws Exception {
        String contractId = ctx.pathParam("contractId");
        if (isBlank(contractId)) {
            ctx.error(400, "VALIDATION_ERROR", "contractId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        String statusId = firstNonBlank(asString(body.get("status")), asString(body.get("statusId")));
        if (isBlank(statusId)) {
            ctx.error(400, "VALIDATION_ERROR", "statusId is required");
            return;
        }
        Map<String, Object> result = equipmentService.changeLeaseContractStatus(contractId, statusId);
        writeResult(ctx, result, false);
    }

    /**
     * Failure is detected by the presence of the "error" key, whatever its value, while the status
     * and code come from errorCode and the text from errorMessage, both cast to String. A null
     * result is not treated as an error and is written through created or success like any other
     * map.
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
     * Matching is exact and case-sensitive: "DUPLICATE_ERROR" gives 409, while "duplicate_error",
     * an unknown code or a missing code all fall to 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "DUPLICATE_ERROR" -> 409;
            case "FORBIDDEN" -> 403;
            default -> 500;
        };
    }

    /**
     * The blank check trims, but Integer.parseInt does not, so "?size= 5" throws inside the try
     * and returns the fallback 20; "99999999999" overflows int and also returns the fallback.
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
     * Numbers are narrowed with intValue, so 2.9 becomes 2; other values are stringified and
     * trimmed before parsing, so " 7 " becomes 7. Null, blank and unparsable input all yield null
     * rather than a default.
     */
    private static Integer parseIntObject(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.intValue();
        }
        try {
            String text = String.valueOf(value).trim();
            if (text.isEmpty()) {
                return null;
            }
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Case and surrounding whitespace are ignored, so " YES " is true and "N" is false; any other
     * text, such as "maybe", returns null just like a missing parameter.
     */
    private static Boolean parseBoolean(String value) {
        if (isBlank(value)) {
            return null;
        }
        String text = value.trim().toLowerCase();
        if ("true".equals(text) || "1".equals(text) || "yes".equals(text) || "y".equals(text)) {
            return true;
        }
        if ("false".equals(text) || "0".equals(text) || "no".equals(text) || "n".equals(text)) {
            return false;
        }
        return null;
    }

    /**
     * Keeps null as null instead of producing the text "null", so the blank checks that follow
     * still treat a missing key as absent.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the first candidate that is not blank, as it was given and untrimmed; ("  ", "x")
     * yields "x", and all-blank input yields null.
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
     * Whitespace-only strings count as blank, so a required field sent as "   " is rejected the
     * same way as a missing one.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
