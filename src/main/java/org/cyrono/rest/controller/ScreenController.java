/*
 * Routes screen rendering and the screen catalog to their services. Render splits the query into
 * render controls and screen parameters, then hands both, together with the raw servlet request
 * and response, to the screen service. Its envelope's success flag and error.httpStatus decide the
 * status. The catalog routes accept alias parameter names and fall back to default paging.
 */
package org.cyrono.rest.controller;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ScreenCatalogService;
import org.cyrono.rest.service.ScreenService;

/**
 * Screen utility endpoints: render one screen and list the screens of the components. No permission
 * entry, so any authenticated active account may use them.
 */
public class ScreenController {
    /** Query parameters that steer the render itself; all others are screen parameters. */
    private static final Set<String> RENDER_KEYS = Set.of("screenPath", "path", "renderMode");

    private final ScreenService screenService;
    private final ScreenCatalogService screenCatalog;

    public ScreenController(ScreenService screenService, ScreenCatalogService screenCatalog) {
        this.screenService = screenService;
        this.screenCatalog = screenCatalog;
    }

    public void register(Router router) {
        router.get("/api/v1/screens/render", this::render);
        // a body carries the secure parameters (e.g. the sql of tools/SqlRunner)
        router.post("/api/v1/screens/render", this::render);
        router.get("/api/v1/screens/components", this::listComponents);
        router.get("/api/v1/screens", this::listScreens);
    }

    /**
     * GET or POST /api/v1/screens/render?screenPath=...&renderMode=... plus screen parameters; the render runs
     * with the web facade of this request. Nothing more is written when a screen action answered the request.
     */
    private void render(RequestContext ctx) throws Exception {
        // screenPath takes precedence over path, and the value is trimmed. Both blank or both
        // missing gives a 400.
        String screenPath = firstNonBlank(ctx.queryParam("screenPath"), ctx.queryParam("path"));
        if (screenPath == null) {
            ctx.error(400, "VALIDATION_ERROR", "screenPath is required");
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // Every remaining query parameter is forwarded with its first value only. The POST body is
        // not read here; the raw request goes to the service unchanged.
        for (Map.Entry<String, String> entry : ctx.queryParams().entrySet()) {
            if (!RENDER_KEYS.contains(entry.getKey())) params.put(entry.getKey(), entry.getValue());
        }
        // The user id may be null, because these routes have no permission entry.
        Map<String, Object> envelope = screenService.render(screenPath, ctx.queryParam("renderMode"), params, ctx.userId(),
            ctx.rawRequest(), ctx.rawResponse());
        if (envelope == null) return;
        // Only an explicit success:false counts as failure, so an envelope without the key answers
        // 200.
        if (!Boolean.FALSE.equals(envelope.get("success"))) {
            ctx.json(200, envelope);
            return;
        }
        int status = 500;
        // The status is taken only from a numeric error.httpStatus. For example,
        // {"error":{"httpStatus":404}} gives 404, while the string "404" leaves 500.
        if (envelope.get("error") instanceof Map<?, ?> error && error.get("httpStatus") instanceof Number n) {
            status = n.intValue();
        }
        ctx.json(status, envelope);
    }

    private void listComponents(RequestContext ctx) throws Exception {
        ctx.success(screenCatalog.listComponents());
    }

    private void listScreens(RequestContext ctx) throws Exception {
        // Missing or non-numeric paging values fall back to page 0 with 100 entries. Values arrive
        // already trimmed from firstNonBlank.
        ctx.success(screenCatalog.listScreens(ctx.queryParam("component"),
            firstNonBlank(ctx.queryParam("keyword"), ctx.queryParam("q")),
            parseInt(firstNonBlank(ctx.queryParam("pageIndex"), ctx.queryParam("page")), 0),
            parseInt(firstNonBlank(ctx.queryParam("pageSize"), ctx.queryParam("size")), 100)));
    }

    private static int parseInt(String value, int defaultValue) {
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the first value that is not blank, trimmed, or null when every value is blank or
     * missing.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return null;
    }
}
