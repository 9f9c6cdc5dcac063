/*
 * Picks a locale from the Accept-Language header and wraps a route handler so it runs inside a
 * RequestLocaleScope for that locale, or runs unchanged when none is found.
 */
package org.cyrono.rest;

import java.util.Locale;

import org.cyrono.impl.context.RequestLocaleScope;

final class RequestLocaleRuntime {
    private RequestLocaleRuntime() {}

    static Locale parse(String header) {
        if (header == null || header.isBlank() || header.length() > 512) return null;
        try {
            // Ranges come back ordered by weight, so findFirst keeps the heaviest one that is not
            // a wildcard, weighs above zero and names a language; a malformed header yields null.
            return Locale.LanguageRange.parse(header).stream()
                    .filter(range -> range.getWeight() > 0.0 && !range.getRange().contains("*"))
                    .map(range -> Locale.forLanguageTag(range.getRange()))
                    .filter(locale -> !locale.getLanguage().isEmpty())
                    .findFirst()
                    .orElse(null);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static RouteHandler wrap(RouteHandler handler) {
        return ctx -> {
            Locale locale = parse(ctx.header("Accept-Language"));
            if (locale == null) {
                handler.handle(ctx);
                return;
            }
            try (RequestLocaleScope ignored = new RequestLocaleScope(ctx.ec(), locale)) {
                handler.handle(ctx);
            }
        };
    }
}
