/*
 * Decides whether a value is a container it can render, then turns it into display text or a
 * boolean. Arrays of any component type and collections whose class is in java.base count, while
 * collections from other modules are not supported.
 */
package org.cyrono.util;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Renders an array or java.base collection as text ("[a, 1]") or as its truthiness (false when
 * empty).
 */
final class JavaContainerText {
    private JavaContainerText() {}

    /** True for an array or java.base collection going to String, boolean or Boolean. */
    static boolean supports(Object value, Class<?> target) {
        if (target != String.class && target != boolean.class && target != Boolean.class) return false;
        // The module test compares against Object's module, java.base, so ArrayList qualifies but
        // a collection class defined in application code does not.
        return value != null && (value.getClass().isArray() ||
                (value instanceof Collection<?> && value.getClass().getModule() == Object.class.getModule()));
    }

    /** A value that is not a container gives its String.valueOf text, or true when not null. */
    static Object convert(Object value, Class<?> target) {
        if (target == boolean.class || target == Boolean.class) {
            if (value == null) return Boolean.FALSE;
            if (value.getClass().isArray()) return Array.getLength(value) > 0;
            if (value instanceof Collection<?> collection) return !collection.isEmpty();
            return Boolean.TRUE;
        }
        if (target == String.class) return text(value);
        throw new IllegalArgumentException("Unsupported container text target: " + target.getName());
    }

    private static String text(Object value) {
        // Collections and other non-arrays use String.valueOf, while arrays recurse, so new
        // Object[]{"a", new int[]{1, 2}} gives "[a, [1, 2]]".
        if (value == null || !value.getClass().isArray()) return String.valueOf(value);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(value); i++) {
            if (i > 0) sb.append(", ");
            sb.append(text(Array.get(value, i)));
        }
        return sb.append(']').toString();
    }
}
