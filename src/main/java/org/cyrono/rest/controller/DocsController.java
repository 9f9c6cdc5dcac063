/*
 * Serves public API documentation: an HTML page that loads Swagger UI from a public CDN and points
 * it at /openapi.json, and that JSON document itself. The spec is rebuilt on every request from
 * fixed entries for auth, entities, services and screens. It is then extended with each /api/
 * route the stored Router holds, so registered routes appear only after register has run; before
 * that only the fixed entries are listed.
 */
package org.cyrono.rest.controller;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;

public class DocsController {
    /**
     * The page fetches its stylesheet and script from the CDN when opened, so the browser needs
     * network access to it; the relative spec URL matches the public route registered below.
     */
    private static final String DOCS_HTML = "<!DOCTYPE html>\n"
            + "<html lang=\"en\">\n"
            + "<head>\n"
            + "  <meta charset=\"UTF-8\"/>\n"
            + "  <title>Cyrono REST API</title>\n"
            + "  <link rel=\"stylesheet\" href=\"https://unpkg.com/swagger-ui-dist@5/swagger-ui.css\"/>\n"
            + "</head>\n"
            + "<body>\n"
            + "  <div id=\"swagger-ui\"></div>\n"
            + "  <script src=\"https://unpkg.com/swagger-ui-dist@5/swagger-ui-bundle.js\"></script>\n"
            + "  <script>\n"
            + "    window.onload = function () {\n"
            + "      SwaggerUIBundle({ url: '/openapi.json', dom_id: '#swagger-ui' });\n"
            + "    };\n"
            + "  </script>\n"
            + "</body>\n"
            + "</html>\n";

    /**
     * Set by register and read on each spec request; null until then.
     */
    private Router router;

    public void register(Router router) {
        this.router = router;
        router.publicRoute("GET", "/docs", this::docs);
        router.publicRoute("GET", "/openapi.json", this::openapi);
    }

    private void docs(RequestContext ctx) throws Exception {
        HttpServletResponse response = ctx.rawResponse();
        // Without a raw servlet response the handler still answers, with a small JSON marker
        // instead of the page.
        if (response == null) {
            ctx.json(200, Map.of("docs", true));
            return;
        }
        response.setStatus(200);
        response.setContentType("text/html; charset=UTF-8");
        // The encoding is set before getWriter because the servlet writer fixes its charset when
        // obtained.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(DOCS_HTML);
    }

    private void openapi(RequestContext ctx) {
        ctx.json(200, generateOpenApiSpec());
    }

    private Map<String, Object> generateOpenApiSpec() {
        LinkedHashMap<String, Object> spec = new LinkedHashMap<>();
        spec.put("openapi", "3.0.3");
        spec.put("info", Map.of(
                "title", "Cyrono REST API",
                "version", "v1",
                "description", "Recovered REST surface for auth, entities, services and screens"
        ));

        LinkedHashMap<String, Object> paths = new LinkedHashMap<>();
        paths.put("/api/v1/auth/login", pathItem("post", "Login", Map.of(
                "200", response("Authenticated"),
                "401", response("Authentication required")
        )));
        paths.put("/api/v1/auth/register", pathItem("post", "Register", Map.of(
                "201", response("Registered"),
                "400", response("Validation error"),
                "409", response("Duplicate username")
        )));
        paths.put("/api/v1/auth/avatar", pathItem("post", "Save avatar", Map.of(
                "200", response("Avatar saved"),
                "401", response("Authentication required")
        )));
        paths.put("/api/v1/auth/profile", Map.of(
                "get", operation("Get profile", Map.of(
                        "200", response("Profile")
                )),
                "put", operation("Update profile", Map.of(
                        "200", response("Updated")
                ))
        ));
        paths.put("/api/v1/entities/{entityName}", Map.of(
                "get", operation("List entity records", Map.of(
                        "200", response("Records")
                )),
                "post", operation("Create entity record", Map.of(
                        "201", response("Created")
                ))
        ));
        paths.put("/api/v1/entities/{entityName}/{entityId}", Map.of(
                "get", operation("Get entity record", Map.of(
                        "200", response("Record")
                )),
                "put", operation("Update entity record", Map.of(
                        "200", response("Updated")
                )),
                "delete", operation("Delete entity record", Map.of(
                        "204", response("Deleted")
                ))
        ));
        paths.put("/api/v1/services/{serviceName}", pathItem("post", "Invoke service", Map.of(
                "200", response("Invoked")
        )));
        paths.put("/api/v1/screens/render", pathItem("get", "Render screen", Map.of(
                "200", response("Rendered")
        )));

        // Each existing path item is copied first, because the fixed ones built with Map.of are
        // immutable; putIfAbsent keeps a fixed operation over a generated one. A registered PUT
        // /api/v1/cost/standards/{standardCostId} adds "put" with that method and pattern as
        // summary and a single "200" response.
        if (router != null) {
            for (Router.RouteEntry route : router.getRoutes()) {
                if (!route.pattern.startsWith("/api/")) {
                    continue;
                }
                Map<String, Object> existingPath = (Map<String, Object>) paths.get(route.pattern);
                Map<String, Object> path = existingPath == null ? new LinkedHashMap<>() : new LinkedHashMap<>(existingPath);
                path.putIfAbsent(route.method.toLowerCase(), operation(route.method + " " + route.pattern, Map.of(
                        defaultSuccessStatus(route.method), response("Successful response")
                )));
                // Re-putting a known pattern keeps its original LinkedHashMap position, so fixed
                // paths stay first and new patterns follow in route order.
                paths.put(route.pattern, path);
            }
        }

        spec.put("paths", paths);
        spec.put("tags", List.of(
                Map.of("name", "auth"),
                Map.of("name", "entities"),
                Map.of("name", "services"),
                Map.of("name", "screens")
        ));
        return spec;
    }

    /**
     * Returns "204" only for DELETE; POST and every other method get "200".
     */
    private static String defaultSuccessStatus(String method) {
        return "POST".equals(method) ? "200" : "DELETE".equals(method) ? "204" : "200";
    }

    /**
     * Uses a mutable LinkedHashMap, unlike the Map.of items, so the generator can add methods to
     * it.
     */
    private static Map<String, Object> pathItem(String method, String summary, Map<String, Object> responses) {
        LinkedHashMap<String, Object> item = new LinkedHashMap<>();
        item.put(method, operation(summary, responses));
        return item;
    }

    private static Map<String, Object> operation(String summary, Map<String, Object> responses) {
        LinkedHashMap<String, Object> operation = new LinkedHashMap<>();
        operation.put("summary", summary);
        operation.put("responses", responses);
        return operation;
    }

    private static Map<String, Object> response(String description) {
        return Map.of("description", description);
    }
}
