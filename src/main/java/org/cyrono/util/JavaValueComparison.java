/*
 * Loose equality and ordering for values of mixed types. Numbers, characters and one-character
 * strings compare by numeric value, and other Comparables use compareTo. Arrays, lists, map
 * entries, maps and sets compare element by element, recursing into equal. equal treats an
 * uncomparable pair as unequal, while compare and the ordering methods throw
 * IllegalArgumentException.
 */
package org.cyrono.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class JavaValueComparison {
    private JavaValueComparison() { }

    /**
     * A Comparable on the left is decided by compare alone, so Integer 1 equals Long 1L and Double
     * 1.0, and 'A' equals both 65 and "A".
     */
    public static boolean equal(Object left, Object right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (left instanceof Comparable) return compare(left, right, true) == 0;
        // Arrays compare element-wise on boxed elements, so int[]{1} equals long[]{1L}.
        if (left.getClass().isArray() && right.getClass().isArray()) {
            int length = Array.getLength(left);
            if (length != Array.getLength(right)) return false;
            for (int index = 0; index < length; index++)
                if (!equal(Array.get(left, index), Array.get(right, index))) return false;
            return true;
        }
        // A primitive array facing a non-array becomes a list, so int[]{1,2} equals List.of(1L,
        // 2L).
        if (left.getClass().isArray() && left.getClass().getComponentType().isPrimitive())
            left = arrayList(left);
        if (right.getClass().isArray() && right.getClass().getComponentType().isPrimitive())
            right = arrayList(right);
        if (left instanceof List<?> leftList && right instanceof Object[] rightArray)
            return sequenceEqual(Arrays.asList(rightArray), leftList);
        if (left instanceof Object[] leftArray && right instanceof List<?> rightList)
            return sequenceEqual(Arrays.asList(leftArray), rightList);
        if (left instanceof List<?> leftList && right instanceof List<?> rightList)
            return sequenceEqual(leftList, rightList);
        // Keys use plain equals, so Integer 1 and Long 1L keys differ; values use the loose rule.
        if (left instanceof Map.Entry<?, ?> leftEntry && right instanceof Map.Entry<?, ?> rightEntry)
            return Objects.equals(leftEntry.getKey(), rightEntry.getKey()) &&
                    equal(leftEntry.getValue(), rightEntry.getValue());
        if (left instanceof Map<?, ?> leftMap && right instanceof Map<?, ?> rightMap) {
            // Key sets must match by plain equals before values are compared loosely.
            if (leftMap.size() != rightMap.size() || !leftMap.keySet().equals(rightMap.keySet())) return false;
            for (Map.Entry<?, ?> entry : leftMap.entrySet())
                if (!coercedEqual(entry.getValue(), rightMap.get(entry.getKey()))) return false;
            return true;
        }
        // Each left element claims the first unclaimed right element it loosely equals and removes
        // it so it cannot match twice; {1, 2} equals {2L, 1L}.
        if (left instanceof Set<?> leftSet && right instanceof Set<?> rightSet) {
            if (leftSet.size() != rightSet.size()) return false;
            Set<Object> remaining = new HashSet<>(rightSet);
            for (Object leftValue : leftSet) {
                Object match = null;
                boolean found = false;
                for (Object rightValue : remaining) {
                    if (coercedEqual(leftValue, rightValue)) { match = rightValue; found = true; break; }
                }
                if (!found) return false;
                remaining.remove(match);
            }
            return remaining.isEmpty();
        }
        return left.equals(right);
    }

    private static List<Object> arrayList(Object array) {
        int length = Array.getLength(array);
        List<Object> result = new ArrayList<>(length);
        for (int index = 0; index < length; index++) result.add(Array.get(array, index));
        return result;
    }

    private static boolean sequenceEqual(List<?> left, List<?> right) {
        if (left.size() != right.size()) return false;
        Iterator<?> rightIterator = right.iterator();
        for (Object leftValue : left)
            if (!coercedEqual(leftValue, rightIterator.next())) return false;
        return true;
    }

    /**
     * Inside containers, a Comparable against a non-Comparable is unequal without consulting
     * compare.
     */
    private static boolean coercedEqual(Object left, Object right) {
        if (left instanceof Comparable && !(right instanceof Comparable)) return false;
        return equal(left, right);
    }

    /**
     * Two Doubles use primitive operators, so any test involving NaN is false and -0.0 < 0.0 is
     * false. compare uses Double.compare, which ranks NaN above everything and -0.0 below 0.0.
     */
    public static boolean lessThan(Object left, Object right) {
        return left instanceof Double a && right instanceof Double b ? a < b : compare(left, right) < 0;
    }
    public static boolean lessThanOrEqual(Object left, Object right) {
        return left instanceof Double a && right instanceof Double b ? a <= b : compare(left, right) <= 0;
    }
    public static boolean greaterThan(Object left, Object right) {
        return left instanceof Double a && right instanceof Double b ? a > b : compare(left, right) > 0;
    }
    public static boolean greaterThanOrEqual(Object left, Object right) {
        return left instanceof Double a && right instanceof Double b ? a >= b : compare(left, right) >= 0;
    }
    public static int compare(Object left, Object right) { return compare(left, right, false); }
    /**
     * In equality mode an uncomparable pair returns -1 instead of throwing; equal only checks for
     * 0.
     */
    private static int compare(Object left, Object right, boolean equality) {
        if (left == right) return 0;
        // null sorts before any non-null value.
        if (left == null) return -1;
        if (right == null) return 1;
        // Numbers meet characters and one-character strings by char code, so 66 is greater than
        // "A". A Character against a String compares text, so 'a' sorts before "ab".
        if (left instanceof Number leftNumber) {
            if (right instanceof Number rightNumber) return numbers(leftNumber, rightNumber);
            if (right instanceof Character rightCharacter) return numbers(leftNumber, (int) rightCharacter);
            if (singleCharacter(right)) return numbers(leftNumber, (int) ((String) right).charAt(0));
        } else if (left instanceof Character leftCharacter) {
            if (right instanceof Number rightNumber) return numbers((int) leftCharacter, rightNumber);
            if (right instanceof String rightString) return leftCharacter.toString().compareTo(rightString);
        } else if (right instanceof Number rightNumber && singleCharacter(left)) {
            return numbers((int) ((String) left).charAt(0), rightNumber);
        } else if (left instanceof String leftString && (right instanceof String || right instanceof Character)) {
            return leftString.compareTo(right.toString());
        }

        ClassCastException failure = null;
        // Ordering mode always tries compareTo. Equality mode tries it only when one class is
        // assignable to the other or right is Comparable.
        if (left instanceof Comparable comparable && (!equality ||
                left.getClass().isAssignableFrom(right.getClass()) ||
                right.getClass() != Object.class && right.getClass().isAssignableFrom(left.getClass()) ||
                right instanceof Comparable)) {
            // The ClassCastException is kept as the cause of the error below.
            try { return comparable.compareTo(right); } catch (ClassCastException error) { failure = error; }
        }
        if (equality) return -1;
        throw new IllegalArgumentException("Cannot compare " + left.getClass().getName() + " with value '" + left +
                "' and " + right.getClass().getName() + " with value '" + right + "'", failure);
    }

    private static boolean singleCharacter(Object value) {
        return value instanceof String text && text.length() == 1;
    }

    /**
     * Float or Double on either side gives a double comparison. Otherwise any non-integral type
     * gives BigDecimal, then BigInteger, then long, then int. Integer 2 against BigDecimal 2.00
     * gives 0, because BigDecimal.compareTo ignores scale.
     */
    private static int numbers(Number left, Number right) {
        if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float)
            return Double.compare(left.doubleValue(), right.doubleValue());
        if (decimalMath(left) || decimalMath(right)) return decimal(left).compareTo(decimal(right));
        if (left instanceof BigInteger || right instanceof BigInteger) return integer(left).compareTo(integer(right));
        if (left instanceof Long || right instanceof Long) return Long.compare(left.longValue(), right.longValue());
        return Integer.compare(left.intValue(), right.intValue());
    }
    private static boolean decimalMath(Number value) {
        return !(value instanceof Byte || value instanceof Short || value instanceof Integer ||
                value instanceof Long || value instanceof BigInteger);
    }
    private static BigDecimal decimal(Number value) {
        if (value instanceof BigDecimal decimal) return decimal;
        if (value instanceof BigInteger integer) return new BigDecimal(integer);
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)
            return BigDecimal.valueOf(value.longValue());
        // Other Number types are parsed from toString, falling back to doubleValue when that text
        // is not a decimal.
        try { return new BigDecimal(value.toString()); }
        catch (NumberFormatException ignored) { return BigDecimal.valueOf(value.doubleValue()); }
    }
    private static BigInteger integer(Number value) {
        return value instanceof BigInteger integer ? integer : BigInteger.valueOf(value.longValue());
    }
}
