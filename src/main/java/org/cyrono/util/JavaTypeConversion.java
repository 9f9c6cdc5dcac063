/*
 * Converts a value to a Class by name through Class.forName, or to an enum type by constant name.
 */
package org.cyrono.util;

final class JavaTypeConversion {
    private JavaTypeConversion() {}

    static boolean supports(Object value, Class<?> target) {
        return target == Class.class || (target.isEnum() && (JavaScalarConversion.supports(value, String.class) ||
                value instanceof Enum || value instanceof Class));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object convert(Object value, Class<?> target) throws ClassNotFoundException {
        // Any value is named by toString; an unknown name throws ClassNotFoundException.
        if (target == Class.class) return Class.forName(value.toString());
        // The name must match a constant exactly, or Enum.valueOf throws.
        if (target.isEnum() && value instanceof String name) return Enum.valueOf((Class<Enum>) target,
                name);
        throw new IllegalArgumentException("Enum conversion requires a name string");
    }
}
