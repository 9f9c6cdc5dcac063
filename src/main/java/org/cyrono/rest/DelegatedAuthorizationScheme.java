package org.cyrono.rest;

/**
 * Parser for the delegated authorization scheme. Returns the single-token
 * handle that follows the scheme name, or an empty string.
 */
public final class DelegatedAuthorizationScheme {
    public static final String NAME = "MagicBall-Delegated";

    private DelegatedAuthorizationScheme() {}

    public static String parse(String authorizationHeader) {
        String header = text(authorizationHeader);
        String prefix = NAME + " ";
        // The match is case-sensitive, and the header is trimmed first, so a bare scheme name with
        // no handle returns an empty string.
        if (!header.startsWith(prefix)) return "";
        String handle = header.substring(prefix.length()).trim();
        return !handle.isEmpty() && !handle.contains(" ") ? handle : "";
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
