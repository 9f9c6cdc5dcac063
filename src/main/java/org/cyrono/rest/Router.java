/*
 * Stores route registrations in order and resolves a method and path to the most specific
 * registered pattern. Registration uppercases the method, rejects a missing method or handler, and
 * prepends the router's prefix. group runs a registrar against a child router with a longer
 * prefix, then copies its routes into this one. match scans every route: any pattern that fits the
 * path adds its method to an allowed set, and among same-method fits the highest specificity wins.
 * The result is a matched MatchResult, a method-not-allowed MatchResult, or null when no pattern
 * fits.
 */
package org.cyrono.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Path-based router supporting parameterised segments (/workEffort/{id}).
 * Specificity ordering: more literal segments > parameterised ones.
 */
public class Router {

    private static final Logger logger = LoggerFactory.getLogger(Router.class);

    /**
     * One registration; entries are created only by addRoute, with isPublic derived from the kind
     * and both ids trimmed to non-null strings.
     */
    public static class RouteEntry {
        public final String       method;
        public final String       pattern;
        public final RouteHandler handler;
        public final boolean      isPublic;
        public final RouteAuthenticationKind authenticationKind;
        public final String       requiredApplicationId;
        public final String       requiredCapabilityId;

        RouteEntry(String m, String p, RouteHandler h, RouteAuthenticationKind authenticationKind, String requiredApplicationId, String requiredCapabilityId) {
            this.method  = m;
            this.pattern = p;
            this.handler = h;
            this.authenticationKind = authenticationKind;
            this.isPublic = authenticationKind == RouteAuthenticationKind.PUBLIC;
            this.requiredApplicationId = text(requiredApplicationId);
            this.requiredCapabilityId = text(requiredCapabilityId);
        }
    }

    /**
     * As built by match, exactly one of routeMatch and allowedMethods is non-null.
     */
    public static class MatchResult {
        private final RouteMatch routeMatch;
        private final Set<String> allowedMethods;

        MatchResult(RouteMatch routeMatch, Set<String> allowedMethods) {
            this.routeMatch = routeMatch;
            this.allowedMethods = allowedMethods;
        }

        public boolean isMatched() { return routeMatch != null; }
        public boolean isMethodNotAllowed() { return routeMatch == null && allowedMethods != null; }
        public RouteMatch getRouteMatch() { return routeMatch; }
        public Set<String> getAllowedMethods() { return allowedMethods; }
        public String getAllowHeader() {
            // Each method appears once, in the order its first fitting route was registered, so
            // fitting GET, POST and GET routes give "GET, POST".
            return allowedMethods == null ? "" : String.join(", ", allowedMethods);
        }
    }

    private final List<RouteEntry> routes = new ArrayList<>();
    /**
     * Empty for the root router; a group child carries every enclosing prefix concatenated.
     */
    private final String prefix;

    public Router()                 { this(""); }
    private Router(String prefix)   { this.prefix = prefix; }

    // ── HTTP method helpers ───────────────────────────────────────────────

    public void get(String pattern,     RouteHandler handler) { addRoute("GET",    pattern, handler, RouteAuthenticationKind.JWT, ""); }
    public void post(String pattern,    RouteHandler handler) { addRoute("POST",   pattern, handler, RouteAuthenticationKind.JWT, ""); }
    public void put(String pattern,     RouteHandler handler) { addRoute("PUT",    pattern, handler, RouteAuthenticationKind.JWT, ""); }
    public void delete(String pattern,  RouteHandler handler) { addRoute("DELETE", pattern, handler, RouteAuthenticationKind.JWT, ""); }

    /** Register a public route that skips JWT authentication. */
    public void publicRoute(String method, String pattern, RouteHandler handler) {
        addRoute(method, pattern, handler, RouteAuthenticationKind.PUBLIC, "");
    }

    /** Register a route that requires a delegated application session for the given applicationId. */
    public void delegatedRoute(String method, String pattern, String requiredApplicationId, RouteHandler handler) {
        // text trims first, so a blank or whitespace-only id is rejected as missing.
        if (text(requiredApplicationId).isEmpty()) {
            throw new IllegalArgumentException("requiredApplicationId is required for delegated routes");
        }
        addRoute(method, pattern, handler, RouteAuthenticationKind.DELEGATED_APPLICATION_SESSION, requiredApplicationId);
    }

    /** Register a route that requires a delegated application session for the given
     *  application and capability. */
    public void delegatedCapabilityRoute(String method, String pattern, String requiredApplicationId,
                                         String requiredCapabilityId, RouteHandler handler) {
        if (text(requiredApplicationId).isEmpty() || text(requiredCapabilityId).isEmpty()) {
            throw new IllegalArgumentException("applicationId and capabilityId are required for delegated capability routes");
        }
        addRoute(method, pattern, handler, RouteAuthenticationKind.DELEGATED_APPLICATION_SESSION,
                requiredApplicationId, requiredCapabilityId);
    }

    /** Register a route that accepts both JWT and delegated application sessions
     *  for the given application and capability. */
    public void applicationCapabilityRoute(String method, String pattern, String requiredApplicationId,
                                           String requiredCapabilityId, RouteHandler handler) {
        if (text(requiredApplicationId).isEmpty() || text(requiredCapabilityId).isEmpty()) {
            throw new IllegalArgumentException("applicationId and capabilityId are required for application capability routes");
        }
        addRoute(method, pattern, handler, RouteAuthenticationKind.JWT_OR_DELEGATED_APPLICATION_SESSION,
                requiredApplicationId, requiredCapabilityId);
    }

    /** Nest all routes defined in registrar under {@code groupPrefix}. */
    public void group(String groupPrefix, Consumer<Router> registrar) {
        // The child's prefix is this prefix plus the normalised group prefix: group("api/") on the
        // root gives "/api", and a nested group("v1") gives "/api/v1". Routes are copied once,
        // after the registrar returns, so routes added to the child later are not seen here.
        Router sub = new Router(prefix + normalizePath(groupPrefix));
        registrar.accept(sub);
        routes.addAll(sub.routes);
    }

    private void addRoute(String method, String pattern, RouteHandler handler, RouteAuthenticationKind authenticationKind, String requiredApplicationId) {
        addRoute(method, pattern, handler, authenticationKind, requiredApplicationId, "");
    }

    private void addRoute(String method, String pattern, RouteHandler handler, RouteAuthenticationKind authenticationKind, String requiredApplicationId, String requiredCapabilityId) {
        // A null method becomes an empty string and fails the check below, while " get " becomes
        // GET.
        String normalizedMethod = text(method).toUpperCase();
        if (normalizedMethod.isEmpty()) throw new IllegalArgumentException("method is required");
        if (handler == null) throw new IllegalArgumentException("handler is required");
        // The pattern is normalised then prefixed: inside group "/api", "users/" is stored as
        // "/api/users".
        routes.add(new RouteEntry(normalizedMethod, prefix + normalizePath(pattern), handler, authenticationKind, requiredApplicationId, requiredCapabilityId));
    }

    // ── Lookup ────────────────────────────────────────────────────────────

    public MatchResult match(String method, String path) {
        // Both inputs are normalised the same way as registered patterns, so "users/" and "/users"
        // match alike.
        String normalizedPath   = normalizePath(path);
        String normalizedMethod = text(method).toUpperCase();
        RouteMatch bestMatch = null;
        int bestScore = -1;
        Set<String> allowedMethods = new LinkedHashSet<>();

        for (RouteEntry entry : routes) {
            Map<String, String> params = matchPattern(entry.pattern, normalizedPath);
            if (params == null) continue;

            // A fit is recorded as an allowed method whatever the requested method; this set feeds
            // the 405 Allow list.
            allowedMethods.add(entry.method);
            int score = specificity(entry.pattern);
            // Only a strictly higher score replaces the best, so among equal scores the first
            // registered route wins. For GET /workEffort/new, /workEffort/{id} scores 25 and
            // /workEffort/new scores 30, so the literal route is chosen.
            if (entry.method.equals(normalizedMethod) && score > bestScore) {
                bestScore = score;
                bestMatch = new RouteMatch(entry.handler, params, entry.authenticationKind, entry.pattern, entry.requiredApplicationId, entry.requiredCapabilityId);
            }
        }

        if (bestMatch != null) {
            return new MatchResult(bestMatch, null);
        }
        // Patterns fit the path but none for this method: a result with no match and the allowed
        // set.
        if (!allowedMethods.isEmpty()) {
            return new MatchResult(null, allowedMethods);
        }
        // No pattern fits at all; the servlet answers 404 for this.
        return null;
    }

    public List<RouteEntry> getRoutes() { return Collections.unmodifiableList(routes); }

    public void logRoutes() {
        logger.info("Registered {} API routes:", routes.size());
        for (RouteEntry e : routes) {
            // The delegated-only tag shows the application id but not the capability id.
            String suffix = switch (e.authenticationKind) {
                case PUBLIC -> " [public]";
                case DELEGATED_APPLICATION_SESSION -> " [delegated:" + e.requiredApplicationId + "]";
                case JWT_OR_DELEGATED_APPLICATION_SESSION -> " [jwt-or-delegated:" + e.requiredApplicationId
                        + ":" + e.requiredCapabilityId + "]";
                case JWT -> "";
            };
            logger.info("  {} {}{}", e.method, e.pattern, suffix);
        }
    }

    // ── Pattern matching ──────────────────────────────────────────────────

    /**
     * Match {@code pattern} against {@code path}.
     * Returns a map of {@code {param} -> value} on match, or {@code null} on mismatch.
     * A literal segment matches only itself; a {@code {name}} segment captures any value.
     */
    static Map<String, String> matchPattern(String pattern, String path) {
        String[] patternParts = splitPath(pattern);
        String[] pathParts    = splitPath(path);
        // Segment counts must be equal, so a parameter never spans or skips segments: /a/{id}
        // matches neither /a nor /a/1/2.
        if (patternParts.length != pathParts.length) return null;

        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < patternParts.length; i++) {
            String expected = patternParts[i];
            String actual   = pathParts[i];
            // A segment is a parameter only if it both starts with { and ends with }. The braces
            // are stripped for the key, and a repeated name keeps the later value, so /a/{x}/{x}
            // on /a/1/2 gives x=2.
            if (expected.startsWith("{") && expected.endsWith("}")) {
                params.put(expected.substring(1, expected.length() - 1), actual);
            } else if (!expected.equals(actual)) {
                return null;
            }
        }
        return params;
    }

    /**
     * Higher score = more specific route (more literal segments).
     * Base score = totalSegmentCount × 10; each literal segment adds 5.
     */
    static int specificity(String pattern) {
        // matchPattern only accepts paths with the pattern's segment count, so all candidates for
        // one path share the base score and only the literal count decides between them. For
        // example, /users/{id}/roles scores 3×10 + 2×5 = 40.
        String[] parts = splitPath(pattern);
        int score = parts.length * 10;
        for (String part : parts) {
            if (!part.startsWith("{")) score += 5;
        }
        return score;
    }

    /**
     * Trims, adds a leading slash and removes one trailing slash: " users/ " becomes "/users", "/"
     * stays "/", and null or blank becomes "".
     */
    static String normalizePath(String path) {
        String p = text(path);
        if (p.isEmpty()) return "";
        if (!p.startsWith("/")) p = "/" + p;
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static String[] splitPath(String path) {
        String p = normalizePath(path);
        // Empty and root both yield zero segments, so a route registered as "" matches "/" and the
        // reverse; an inner empty segment, as in /a//b, must match an empty segment.
        if (p.isEmpty() || "/".equals(p)) return new String[0];
        return p.substring(1).split("/");
    }

    /**
     * Null becomes "" and anything else its trimmed string form.
     */
    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v).trim();
    }
}
