/*
 * Checks that RoutePermissionRegistry keeps the first permission registered for a route and
 * matches patterns only exactly.
 */
package org.cyrono.rest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RoutePermissionRegistryTest {
    @Test
    void crudRegistrationMapsReadsAndWritesAndMatchesExactPatternsOnly() {
        RoutePermissionRegistry registry = new RoutePermissionRegistry()
                .requireCrud("/api/v1/orders/{orderId}", "ORDER_READ", "ORDER_ADMIN")
                .require("get", "/api/v1/orders/{orderId}", "SHADOWED");
        assertEquals("ORDER_READ", registry.getRequiredPermission("get", "/api/v1/orders/{orderId}"), "first entry wins");
        assertEquals("ORDER_ADMIN", registry.getRequiredPermission("DELETE", "/api/v1/orders/{orderId}"));
        // requireCrud does not cover PATCH, so that verb gets null, not the write permission.
        assertNull(registry.getRequiredPermission("PATCH", "/api/v1/orders/{orderId}"));
        // A trailing slash makes a different pattern string.
        assertNull(registry.getRequiredPermission("GET", "/api/v1/orders/{orderId}/"));
        assertNull(registry.getRequiredPermission("GET", "/api/v1/orders/100"), "no placeholder matching");
    }
}
