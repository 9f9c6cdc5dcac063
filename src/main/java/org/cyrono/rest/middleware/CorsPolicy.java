/*
 * Turns the CORS settings from RestConfig into sets and header strings once, in the constructor.
 * Origin checks, method checks and response headers are then answered from that fixed state.
 * splitCsv splits and trims each comma-separated setting. An empty origin list becomes the
 * wildcard, and empty method or header lists fall back to the defaults. All fields are final and
 * are only read after construction.
 */
package org.cyrono.rest.middleware;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.cyrono.rest.RestConfig;

public final class CorsPolicy {
    private static final String DEFAULT_METHODS = "GET, POST, PUT, DELETE, OPTIONS";
    private static final String DEFAULT_HEADERS = "Content-Type, Authorization, X-Async";
    private final Set<String> allowedOrigins;
    private final Set<String> allowedMethods;
    private final boolean allowAnyOrigin;
    private final String allowMethodsHeader;
    private final String allowHeadersHeader;
    private final boolean allowCredentials;
    private final int maxAgeSeconds;

    public CorsPolicy(RestConfig config) {
        this.allowedOrigins = parseOrigins(config.getCorsAllowedOrigins());
        // A single "*" anywhere in the list turns on wildcard mode, and the other listed origins
        // then no longer matter.
        this.allowAnyOrigin = allowedOrigins.contains("*");
        this.allowedMethods = parseMethods(config.getCorsAllowedMethods());
        // An empty methods setting yields an empty set, so the defaults are added; for example "
        // PUT , get" gives [PUT, GET] and the header "PUT, GET".
        if (allowedMethods.isEmpty()) allowedMethods.addAll(parseMethods(DEFAULT_METHODS));
        this.allowMethodsHeader = String.join(", ", allowedMethods);
        this.allowHeadersHeader = normalizeCsv(config.getCorsAllowedHeaders(), DEFAULT_HEADERS);
        // Credentials are never advertised together with the wildcard origin, even if configured.
        this.allowCredentials = config.isCorsAllowCredentials() && !allowAnyOrigin;
        // A negative max-age is clamped, so -5 becomes 0.
        this.maxAgeSeconds = Math.max(config.getCorsMaxAgeSeconds(), 0);
    }

    public boolean isOriginAllowed(String origin) {
        // With no Origin, the answer is true only in wildcard mode.
        if (origin == null || origin.isBlank()) return allowAnyOrigin;
        if (allowAnyOrigin) return true;
        // Matching is an exact, case-sensitive string comparison after trimming, so a trailing
        // slash or different letter case prevents a match.
        return allowedOrigins.contains(origin.trim());
    }

    public boolean isMethodAllowed(String method) {
        if (method == null || method.isBlank()) return false;
        // The method is upper-cased first, so "get" matches GET.
        return allowedMethods.contains(method.trim().toUpperCase(Locale.ROOT));
    }

    public void applyHeaders(HttpServletResponse response, String origin) {
        String resolvedOrigin = resolveAllowOrigin(origin);
        if (resolvedOrigin != null) {
            response.setHeader("Access-Control-Allow-Origin", resolvedOrigin);
            // addHeader keeps any Vary values already on the response, where setHeader would
            // replace them.
            response.addHeader("Vary", "Origin");
        }
        // Methods, headers and max-age are set on every response, not only on preflights.
        response.setHeader("Access-Control-Allow-Methods", allowMethodsHeader);
        response.setHeader("Access-Control-Allow-Headers", allowHeadersHeader);
        response.setHeader("Access-Control-Max-Age", String.valueOf(maxAgeSeconds));
        if (allowCredentials) {
            response.setHeader("Access-Control-Allow-Credentials", "true");
        }
    }

    private String resolveAllowOrigin(String origin) {
        // Wildcard mode answers "*" whatever the origin.
        if (allowAnyOrigin) return "*";
        if (origin == null || origin.isBlank()) return null;
        String normalized = origin.trim();
        return allowedOrigins.contains(normalized) ? normalized : null;
    }

    private static Set<String> parseOrigins(String value) {
        LinkedHashSet<String> origins = new LinkedHashSet<>();
        for (String item : splitCsv(value)) origins.add(item);
        // A null or empty setting allows every origin.
        if (origins.isEmpty()) origins.add("*");
        return origins;
    }

    private static Set<String> parseMethods(String value) {
        LinkedHashSet<String> methods = new LinkedHashSet<>();
        for (String item : splitCsv(value)) methods.add(item.toUpperCase(Locale.ROOT));
        return methods;
    }

    private static String normalizeCsv(String value, String fallback) {
        List<String> items = splitCsv(value);
        if (items.isEmpty()) items = splitCsv(fallback);
        return String.join(", ", items);
    }

    private static List<String> splitCsv(String raw) {
        List<String> values = new ArrayList<>();
        if (raw == null) return values;
        for (String part : raw.split(",")) {
            // Blank pieces from doubled or trailing commas are dropped; for example "a,,b," gives
            // [a, b].
            String normalized = part == null ? "" : part.trim();
            if (!normalized.isEmpty()) values.add(normalized);
        }
        return values;
    }
}
