/*
 * Serves two read-only catalog routes. /api/v1/catalog collects component listings from up to
 * three catalog services, each switched by a query flag. A catalog that is turned off, or whose
 * service is null, is replaced by an empty placeholder. The component names from all three are
 * then merged into one sorted list without duplicates and returned alongside the per-catalog maps.
 * /api/v1/catalog/business-stats counts entities under fixed package prefixes through the entity
 * catalog, using 0 for any prefix whose lookup fails.
 */
package org.cyrono.rest.controller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.EntityCatalogService;
import org.cyrono.rest.service.ScreenCatalogService;
import org.cyrono.rest.service.ServiceCatalogService;

public class ApiCatalogController {
    private final ServiceCatalogService serviceCatalog;
    private final EntityCatalogService entityCatalog;
    private final ScreenCatalogService screenCatalog;

    public ApiCatalogController(ServiceCatalogService serviceCatalog,
                                EntityCatalogService entityCatalog,
                                ScreenCatalogService screenCatalog) {
        this.serviceCatalog = serviceCatalog;
        this.entityCatalog = entityCatalog;
        this.screenCatalog = screenCatalog;
    }

    public void register(Router router) {
        router.get("/api/v1/catalog", this::catalog);
        router.get("/api/v1/catalog/business-stats", this::businessStats);
    }

    private void catalog(RequestContext ctx) {
        boolean includeEntities = parseBoolean(ctx.queryParam("includeEntityCatalog"), true);
        boolean includeServices = parseBoolean(ctx.queryParam("includeServiceCatalog"), true);
        boolean includeScreens = parseBoolean(ctx.queryParam("includeScreenCatalog"), true);

        // Each flag defaults to true, so a catalog is included unless its parameter is false, 0,
        // no or n.
        Map<String, Object> entityData = includeEntities && entityCatalog != null
                ? entityCatalog.listComponents()
                : emptyComponentCatalog("entityCount", "totalEntities");
        Map<String, Object> serviceData = includeServices && serviceCatalog != null
                ? serviceCatalog.listComponents()
                : emptyComponentCatalog("serviceCount", "totalServices");
        Map<String, Object> screenData = includeScreens && screenCatalog != null
                ? screenCatalog.listComponents()
                : emptyComponentCatalog("screenCount", "totalScreens");

        // The set removes names that appear in more than one catalog, and the sort makes insertion
        // order irrelevant. For example, entity names [b, a] and service names [a] give [a, b]
        // with totalComponents 2.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        addComponentNames(names, entityData);
        addComponentNames(names, serviceData);
        addComponentNames(names, screenData);
        ArrayList<String> components = new ArrayList<>(names);
        components.sort(String::compareTo);

        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("components", components);
        payload.put("totalComponents", components.size());
        payload.put("entityCatalog", entityData);
        payload.put("serviceCatalog", serviceData);
        payload.put("screenCatalog", screenData);
        ctx.success(payload);
    }

    private void businessStats(RequestContext ctx) {
        LinkedHashMap<String, Object> stats = new LinkedHashMap<>();
        stats.put("products", countEntities("mantle.product"));
        stats.put("orders", countEntities("mantle.order"));
        stats.put("parties", countEntities("mantle.party"));
        stats.put("invoices", countEntities("mantle.account.invoice"));
        stats.put("procurements", countEntities("mantle.order.purchase"));
        stats.put("inventory", countEntities("mantle.product.asset"));
        stats.put("boms", countEntities("mantle.product.bom"));
        stats.put("routings", countEntities("mantle.manufacturing"));
        stats.put("facilities", countEntities("mantle.facility"));
        stats.put("shipments", countEntities("mantle.shipment"));
        ctx.success(stats);
    }

    private int countEntities(String packagePrefix) {
        if (entityCatalog == null) return 0;
        try {
            // Only the totalCount entry of the returned page is used; its rows are ignored.
            Map<String, Object> page = entityCatalog.listEntities(null, packagePrefix, null, 0, 1);
            Object total = page.get("totalCount");
            // A missing or non-numeric totalCount counts as 0, and a larger number is narrowed
            // with intValue.
            return total instanceof Number n ? n.intValue() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The placeholder has an empty components list, totalComponents 0, and the given total key set
     * to 0.
     */
    private static Map<String, Object> emptyComponentCatalog(String countKey, String totalKey) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("components", List.of());
        data.put("totalComponents", 0);
        data.put(totalKey, 0);
        return data;
    }

    private static void addComponentNames(LinkedHashSet<String> names, Map<String, Object> catalog) {
        Object components = catalog.get("components");
        // If "components" is absent or not a List, the catalog adds no names.
        if (!(components instanceof List<?> list)) return;
        for (Object item : list) {
            // Map items add their "name" value as text, and plain strings are added as they are.
            // Maps without a name and items of any other type are skipped.
            if (item instanceof Map<?, ?> map && map.get("name") != null) {
                names.add(String.valueOf(map.get("name")));
            } else if (item instanceof String name) {
                names.add(name);
            }
        }
    }

    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.isBlank()) return fallback;
        String text = value.trim().toLowerCase();
        // Matching is trimmed and case-insensitive, so " YES " is true. Anything unrecognised,
        // such as "maybe", returns the fallback.
        if ("true".equals(text) || "1".equals(text) || "yes".equals(text) || "y".equals(text)) return true;
        if ("false".equals(text) || "0".equals(text) || "no".equals(text) || "n".equals(text)) return false;
        return fallback;
    }
}
