package org.cyrono.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry that maps (HTTP method, route pattern) pairs to a required permission string.
 * Used by RbacMiddleware to enforce role-based access control.
 */
public final class RoutePermissionRegistry {

    /**
     * pathPattern must equal the pattern Router stores, including any group prefix.
     */
    public record PermissionEntry(String method, String pathPattern, String permission) {}

    /**
     * Entries are kept in insertion order. The first matching entry wins on lookup.
     */
    private final List<PermissionEntry> entries = new ArrayList<>();

    /**
     * Register a permission requirement for a method + path pattern.
     * Path pattern may contain `{param}` placeholders.
     */
    public RoutePermissionRegistry require(String method, String pathPattern, String permission) {
        // Only the method is normalized. A null method throws, and the pattern is stored as given,
        // so "/orders/" never matches Router's "/orders".
        entries.add(new PermissionEntry(method.toUpperCase(), pathPattern, permission));
        return this;
    }

    /**
     * Convenience: register standard CRUD permissions for an entity endpoint.
     * Adds GET → viewPermission, POST/PUT/DELETE → adminPermission.
     */
    public RoutePermissionRegistry requireCrud(String pathPattern, String viewPermission, String adminPermission) {
        // Other methods, such as PATCH, get no requirement from this.
        return require("GET",    pathPattern, viewPermission)
                .require("POST",   pathPattern, adminPermission)
                .require("PUT",    pathPattern, adminPermission)
                .require("DELETE", pathPattern, adminPermission);
    }

    /**
     * Look up the required permission for the given method + matched route pattern.
     * Returns null if no requirement registered.
     */
    public String getRequiredPermission(String method, String routePattern) {
        // The method is compared case-insensitively. The pattern is compared as an exact string,
        // with no placeholder matching.
        String upperMethod = method.toUpperCase();
        for (PermissionEntry entry : entries) {
            // Later duplicates for the same method and pattern are never reached.
            if (entry.method().equals(upperMethod) && entry.pathPattern().equals(routePattern)) {
                return entry.permission();
            }
        }
        return null;
    }

    public List<PermissionEntry> getEntries() { return List.copyOf(entries); }
}
