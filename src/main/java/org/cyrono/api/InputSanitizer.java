/*
 * Validates a service name taken from a request: it trims the name and rejects anything outside a
 * narrow character set before the name is used to look up a service.
 */
package org.cyrono.api;

import java.util.regex.Pattern;

/** Checks caller-supplied names before they reach the service engine. */
public final class InputSanitizer {
    private static final int MAX_SERVICE_NAME_LENGTH = 255;
    /** {@code path.verb#Noun} or an entity-auto {@code verb#entity.Name}. */
    private static final Pattern SERVICE_NAME = Pattern.compile("^[A-Za-z0-9_.\\-]+(#[A-Za-z0-9_.\\-]+)?$");

    private InputSanitizer() {
    }

    /**
     * Returns the trimmed service name.
     *
     * @throws IllegalArgumentException when the name is null, blank, too long or holds characters
     *         other than letters, digits, '_', '.', '-' and one '#'
     */
    public static String sanitizeServiceName(String serviceName) {
        if (serviceName == null || serviceName.isBlank()) {
            throw new IllegalArgumentException("Service name is required");
        }
        // Length and pattern are checked on the trimmed text, so surrounding spaces neither count
        // toward the 255 limit nor fail the match.
        String name = serviceName.trim();
        if (name.length() > MAX_SERVICE_NAME_LENGTH || !SERVICE_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid service name: " + name);
        }
        return name;
    }
}
