/*
 * Converts one Number to another numeric type. Primitive and boxed targets use the Number xxxValue
 * methods, so narrowing wraps and fractions truncate. BigDecimal and BigInteger targets go through
 * decimal(), which keeps the value's decimal text. convert throws IllegalArgumentException for any
 * target outside the supported list.
 */
package org.cyrono.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts a Number to another numeric type with Java cast semantics (narrowing truncates).
 */
final class JavaNumericConversion {
    private JavaNumericConversion() {}

    /**
     * True only for a Number value and a numeric target: byte, short, int, long, float, double
     * (primitive or boxed), BigInteger or BigDecimal. char and Character are not numeric here.
     */
    static boolean supports(Object value, Class<?> target) {
        return value instanceof Number && (target == byte.class || target == Byte.class || target == short.class ||
                target == Short.class || target == int.class || target == Integer.class || target == long.class ||
                target == Long.class || target == float.class || target == Float.class || target == double.class ||
                target == Double.class || target == BigInteger.class || target == BigDecimal.class);
    }

    /** Returns the boxed target type; NaN or infinity to BigInteger/BigDecimal throws NumberFormatException. */
    static Object convert(Number value, Class<?> target) {
        // Narrowing follows Java casts: 300 to byte gives 44 (300 - 256), and 3.9 to int gives 3.
        if (target == byte.class || target == Byte.class) return value.byteValue();
        if (target == short.class || target == Short.class) return value.shortValue();
        if (target == int.class || target == Integer.class) return value.intValue();
        if (target == long.class || target == Long.class) return value.longValue();
        if (target == float.class || target == Float.class) return value.floatValue();
        if (target == double.class || target == Double.class) return value.doubleValue();
        if (target == BigDecimal.class) return decimal(value);
        if (target == BigInteger.class) {
            // Integral boxes convert exactly through longValue. Anything else is made a BigDecimal
            // and truncated toward zero, so Double -2.7 gives -2.
            if (value instanceof BigInteger bigInteger) return bigInteger;
            if (isIntegral(value)) return BigInteger.valueOf(value.longValue());
            return decimal(value).toBigInteger();
        }
        throw new IllegalArgumentException("Unsupported numeric target: " + target.getName());
    }

    private static BigDecimal decimal(Number value) {
        if (value instanceof BigDecimal bigDecimal) return bigDecimal;
        if (value instanceof BigInteger bigInteger) return new BigDecimal(bigInteger);
        if (isIntegral(value)) return BigDecimal.valueOf(value.longValue());
        // Float and Double go through their shortest decimal text, so 0.1f gives 0.1.
        if (value instanceof Float || value instanceof Double) {
            double number = value.doubleValue();
            // NaN and the infinities have no BigDecimal form, so they are rejected before the text
            // is parsed.
            if (Double.isNaN(number) || Double.isInfinite(number)) throw new NumberFormatException("Not a finite number: " + value);
            // Using toString instead of new BigDecimal(double) avoids the binary expansion, so 0.1
            // stays 0.1 rather than 0.1000000000000000055511151231257827021181583404541015625.
            return new BigDecimal(value.toString());
        }
        // Other Number types are parsed from their toString text, which must be a plain decimal or
        // a NumberFormatException follows.
        return new BigDecimal(value.toString());
    }

    private static boolean isIntegral(Number value) {
        return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long;
    }
}
