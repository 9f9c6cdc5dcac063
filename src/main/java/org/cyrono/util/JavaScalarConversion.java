/*
 * Tests whether a non-null boxed scalar (a string, character, boolean or standard number) can
 * become a given target type, and performs that conversion. String, boolean and char targets are
 * handled here. Numeric targets go to JavaNumericConversion after characters and one-character
 * strings are turned into their char code.
 */
package org.cyrono.util;

import java.math.BigDecimal;
import java.math.BigInteger;

final class JavaScalarConversion {
    private JavaScalarConversion() {}

    /**
     * The value must be non-null. A Boolean may only become a String or boolean. Numeric targets
     * are checked by asking JavaNumericConversion about the sample Integer 0.
     */
    static boolean supports(Object value, Class<?> target) {
        Class<?> source = value.getClass();
        boolean scalar = source == String.class || source == Character.class || source == Boolean.class ||
                source == Byte.class || source == Short.class || source == Integer.class || source == Long.class ||
                source == Float.class || source == Double.class || source == BigDecimal.class ||
                source == BigInteger.class;
        return scalar && (target == String.class || target == Boolean.class || target == boolean.class ||
                source != Boolean.class && (target == Character.class || target == char.class ||
                JavaNumericConversion.supports(0, target)));
    }

    static Object convert(Object value, Class<?> target) {
        if (target == String.class) return value.toString();
        if (target == Boolean.class || target == boolean.class) {
            if (value instanceof Boolean boolValue) return boolValue;
            // Only an empty string is false, so "0" and "false" both convert to true. Zero and NaN
            // are false.
            if (value instanceof String stringValue) return !stringValue.isEmpty();
            if (value instanceof Character charValue) return charValue != '\0';
            if (value instanceof Float floatValue) return floatValue != 0.0f && !Float.isNaN(floatValue);
            if (value instanceof Double doubleValue) return doubleValue != 0.0d && !Double.isNaN(doubleValue);
            double number = ((Number) value).doubleValue();
            return number != 0.0d;
        }
        if (target == Character.class || target == char.class) {
            if (value instanceof Character ch) return ch;
            // A number is truncated to int and then to 16 bits, so 65, 65.9 and 65601 all give
            // 'A'.
            if (value instanceof Number number) return (char) number.intValue();
            String text = value.toString();
            if (text.length() == 1) return text.charAt(0);
            throw new IllegalArgumentException("Expected a single character");
        }
        Number number;
        // "A" converts as 65. Longer strings and booleans have no numeric form and are rejected.
        if (value instanceof Number n) number = n;
        else if (value instanceof Character ch) number = (int) ch;
        else if (value instanceof String text && text.length() == 1) number = (int) text.charAt(0);
        else throw new IllegalArgumentException("Unsupported scalar numeric conversion");
        return JavaNumericConversion.convert(number, target);
    }
}
