/*
 * Exposes a generic REST surface over named entities. Catalog routes list entity types,
 * definitions and relationships; CRUD routes handle records, related records and batch operations.
 * Catalog handlers need the optional EntityCatalogService and answer 503 without it, turning an
 * IllegalArgumentException from it into 400 and a null result into 404. Record handlers read path
 * parameters through requiredPath, which writes the 400 itself, then delegate to
 * EntityCrudService. writeResult turns a returned map with an "error" key into an HTTP status.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.EntityCatalogService;
import org.cyrono.rest.service.EntityCrudService;

public class EntityController {

    private final EntityCrudService crudService;
    private final EntityCatalogService catalogService;

    /**
     * Builds a controller without a catalog service, so every catalog route answers 503 while the
     * record routes still work.
     */
    public EntityController(EntityCrudService crudService) {
        this(crudService, null);
    }

    public EntityController(EntityCrudService crudService, EntityCatalogService catalogService) {
        this.crudService = crudService;
        this.catalogService = catalogService;
    }

    /**
     * Fixed-name routes such as definition, relationships and batch are registered ahead of the
     * {entityName}/{entityId} templates that share their shape.
     */
    public void register(Router router) {
        router.get("/api/v1/entities", this::listCatalog);
        router.get("/api/v1/entities/{entityName}/definition", this::getDefinition);
        router.get("/api/v1/entities/{entityName}/relationships", this::listRelationships);
        router.get("/api/v1/entities/{entityName}", this::listRecords);
        router.post("/api/v1/entities/{entityName}", this::createRecord);
        router.post("/api/v1/entities/{entityName}/batch", this::batchRecords);
        router.get("/api/v1/entities/{entityName}/{entityId}", this::getRecord);
        router.put("/api/v1/entities/{entityName}/{entityId}", this::updateRecord);
        router.delete("/api/v1/entities/{entityName}/{entityId}", this::deleteRecord);
        router.get("/api/v1/entities/{entityName}/{entityId}/related/{relationshipName}", this::listRelated);
    }

    private void listCatalog(RequestContext ctx) {
        if (catalogService == null) {
            ctx.error(503, "SERVICE_UNAVAILABLE", "Entity catalog is not available");
            return;
        }
        try {
            // keyword wins over q; blank or non-numeric paging values are passed as null rather
            // than rejected.
            ctx.success(catalogService.listEntities(
                ctx.queryParam("component"),
                ctx.queryParam("packagePrefix"),
                firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("q")),
                parseIntObject(ctx.queryParam("pageIndex")),
                parseIntObject(ctx.queryParam("pageSize"))));
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException from the service is translated; other runtime
            // exceptions propagate out of the handler.
            ctx.error(400, "VALIDATION_ERROR", e.getMessage());
        }
    }

    private void getDefinition(RequestContext ctx) {
        if (catalogService == null) {
            ctx.error(503, "SERVICE_UNAVAILABLE", "Entity catalog is not available");
            return;
        }
        String entityName = ctx.pathParam("entityName");
        if (isBlank(entityName)) {
            ctx.error(400, "VALIDATION_ERROR", "entityName is required");
            return;
        }
        try {
            Map<String, Object> definition = catalogService.getEntityDefinition(entityName, true, true);
            // A null definition is treated as an unknown entity and yields 404 with the name
            // echoed back.
            if (definition == null) {
                ctx.error(404, "RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
                return;
            }
            ctx.success(definition);
        } catch (IllegalArgumentException e) {
            ctx.error(400, "VALIDATION_ERROR", e.getMessage());
        }
    }

    private void listRelationships(RequestContext ctx) {
        if (catalogService == null) {
            ctx.error(503, "SERVICE_UNAVAILABLE", "Entity catalog is not available");
            return;
        }
        String entityName = ctx.pathParam("entityName");
        if (isBlank(entityName)) {
            ctx.error(400, "VALIDATION_ERROR", "entityName is required");
            return;
        }
        try {
            Map<String, Object> relationships = catalogService.listRelationships(entityName);
            if (relationships == null) {
                ctx.error(404, "RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
                return;
            }
            ctx.success(relationships);
        } catch (IllegalArgumentException e) {
            ctx.error(400, "VALIDATION_ERROR", e.getMessage());
        }
    }

    private void listRecords(RequestContext ctx) {
        String entityName = requiredPath(ctx, "entityName");
        if (entityName == null) {
            return;
        }
        // Copies the query parameters into a new mutable LinkedHashMap, keeping their order,
        // before handing them to the service.
        java.util.LinkedHashMap<String, Object> params = new java.util.LinkedHashMap<>(ctx.queryParams());
        writeResult(ctx, crudService.list(entityName, params), false);
    }

    private void createRecord(RequestContext ctx) {
        String entityName = requiredPath(ctx, "entityName");
        if (entityName == null) {
            return;
        }
        writeResult(ctx, crudService.create(entityName, ctx.bodyAsMap()), true);
    }

    private void batchRecords(RequestContext ctx) {
        String entityName = requiredPath(ctx, "entityName");
        if (entityName == null) {
            return;
        }
        // Batch results are written with success, not created, even though the route is a POST.
        writeResult(ctx, crudService.batch(entityName, ctx.bodyAsMap()), false);
    }

    private void getRecord(RequestContext ctx) {
        String entityName = requiredPath(ctx, "entityName");
        String entityId = requiredPath(ctx, "entityId");
        if (entityName == null || entityId == null) {
            return;
        }
        writeResult(ctx, crudService.get(entityName, entityId, new java.util.LinkedHashMap<>(ctx.queryParams())), false);
    }

    private void updateRecord(RequestContext ctx) {
        String entityName = requiredPath(ctx, "entityName");
        String entityId = requiredPath(ctx, "entityId");
        if (entityName == null || entityId == null) {
            return;
        }
        writeResult(ctx, crudService.update(entityName, entityId, ctx.bodyAsMap()), false);
    }

    private void deleteRecord(RequestContext ctx) {
        String entityName = requiredPath(ctx, "entityName");
        String entityId = requiredPath(ctx, "entityId");
        if (entityName == null || entityId == null) {
            return;
        }
        // Success replies 204 with an empty JSON map, even when the service returns null; only a
        // result carrying "error" goes through writeResult.
        Map<String, Object> result = crudService.delete(entityName, entityId);
        if (result != null && result.containsKey("error")) {
            writeResult(ctx, result, false);
            return;
        }
        ctx.json(204, Map.of());
    }

    private void listRelated(RequestContext ctx) {
        String entityName = requiredPath(ctx, "entityName");
        String entityId = requiredPath(ctx, "entityId");
        String relationshipName = requiredPath(ctx, "relationshipName");
        if (entityName == null || entityId == null || relationshipName == null) {
            return;
        }
        writeResult(ctx, crudService.related(entityName, entityId, relationshipName, new java.util.LinkedHashMap<>(ctx.queryParams())), false);
    }

    /**
     * Returns null after writing the 400 response, so callers only need to return when they get
     * null.
     */
    private String requiredPath(RequestContext ctx, String name) {
        String value = ctx.pathParam(name);
        if (isBlank(value)) {
            ctx.error(400, "VALIDATION_ERROR", name + " is required");
            return null;
        }
        return value;
    }

    /**
     * asString turns any non-String errorCode or errorMessage into text instead of casting, so a
     * numeric code still reaches mapErrorCodeToStatus and falls to 500.
     */
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) {
        if (result != null && result.containsKey("error")) {
            String errorCode = asString(result.get("errorCode"));
            int status = mapErrorCodeToStatus(errorCode);
            ctx.error(status, errorCode, asString(result.get("errorMessage")));
            return;
        }
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    /**
     * AUTHENTICATION_REQUIRED maps to 401; any other unrecognised or null code gives 500.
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
            case "AUTHENTICATION_REQUIRED" -> 401;
            default -> 500;
        };
    }

    /**
     * Trims before parsing, so " 7" gives 7, while "7.5" or a value outside int range gives null.
     */
    private static Integer parseIntObject(String value) {
        if (isBlank(value)) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The chosen value is returned untrimmed, or null when every candidate is blank.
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

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
