/*
 * Publishes fixed service metadata on two public GET routes; only /api/v1/meta adds a per-request
 * timestamp.
 */
package org.cyrono.rest.controller;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;

public class MetaController {
    public void register(Router router) {
        router.publicRoute("GET", "/api/v1/meta", this::meta);
        router.publicRoute("GET", "/api/v1/meta/version", this::version);
    }

    private void meta(RequestContext ctx) {
        // LinkedHashMap keeps the keys in insertion order. generatedAt is Instant.toString, an
        // ISO-8601 UTC time. The version literal is repeated in version(), so both must change
        // together.
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("name", "cyrono-rest");
        data.put("apiVersion", "v1");
        data.put("version", "1.0.0");
        data.put("generatedAt", Instant.now().toString());
        ctx.success(data);
    }

    private void version(RequestContext ctx) {
        ctx.success(Map.of("apiVersion", "v1", "version", "1.0.0"));
    }
}
