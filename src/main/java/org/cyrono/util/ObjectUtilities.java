/*
 * Static helpers for values whose type is known only at run time: plain number text, character
 * counts, emptiness checks, mapping time-frequency ids to ChronoUnit, adding two numbers through
 * WorkTimeNumbers, and turning maps, records or beans into ordered maps with string keys. Each
 * method stands alone and keeps no state between calls.
 */
package org.cyrono.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.impl.service.mantle.work.WorkTimeNumbers;

/**
 * Static helpers for loosely typed values.
 */
public final class ObjectUtilities {
    private ObjectUtilities() {}

    /** Numbers in plain (non-scientific) decimal form, other values by toString; null stays null. */
    public static String toPlainString(Object value) {
        if (value == null) return null;
        // BigDecimal is handled first, so its own toPlainString is used without parsing it again.
        if (value instanceof BigDecimal decimal) return decimal.toPlainString();
        if (value instanceof Number) {
            // Other numbers go through their toString text: a Double 1.0E10 gives "1.0E10", which
            // BigDecimal turns into "10000000000", while an Integer 42 stays "42".
            String text = value.toString();
            try {
                return new BigDecimal(text).toPlainString();
            } catch (NumberFormatException e) {
                // NaN and infinity have no decimal form.
                return text;
            }
        }
        return value.toString();
    }

    /** Counts the characters of the selected classes: digits, letters and all others. */
    public static int countChars(String text, boolean digits, boolean letters, boolean others) {
        if (text == null) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each character falls in exactly one class, checked as digit first, then letter, else
            // other; with only digits selected, "a1!" counts 1.
            if (Character.isDigit(c) ? digits : Character.isLetter(c) ? letters : others) count++;
        }
        return count;
    }

    /** Null, an empty string, collection or map, and an empty array are empty. */
    public static boolean isEmpty(Object value) {
        if (value == null) return true;
        // Only the length counts, so a string of spaces is not empty.
        if (value instanceof CharSequence text) return text.isEmpty();
        if (value instanceof Collection<?> collection) return collection.isEmpty();
        if (value instanceof Map<?, ?> map) return map.isEmpty();
        if (value.getClass().isArray()) return Array.getLength(value) == 0;
        // Any other non-null value, including a zero number or false, is not empty.
        return false;
    }

    /** The time unit of a time-frequency UOM id (TF_ms ... TF_yr), or null for another id. */
    public static TemporalUnit getTemporalUnitFromUomId(String uomId) {
        if (uomId == null) return null;
        // Ids are matched exactly and case-sensitively, so "tf_ms" or an id with a trailing space
        // gives null.
        return switch (uomId) {
            case "TF_ms" -> ChronoUnit.MILLIS;
            case "TF_s" -> ChronoUnit.SECONDS;
            case "TF_min" -> ChronoUnit.MINUTES;
            case "TF_hr" -> ChronoUnit.HOURS;
            case "TF_day" -> ChronoUnit.DAYS;
            case "TF_wk" -> ChronoUnit.WEEKS;
            case "TF_mon" -> ChronoUnit.MONTHS;
            case "TF_yr" -> ChronoUnit.YEARS;
            default -> null;
        };
    }

    /** The sum in the wider type of the two operands (see WorkTimeNumbers). */
    public static Number addNumbers(Number left, Number right) {
        return WorkTimeNumbers.calculate(left, right, '+');
    }

    /**
     * The properties of a bean (public getX/isX getters) or record components as a map; a map is
     * copied. Null gives null.
     */
    public static Map<String, Object> objectToMap(Object value) {
        if (value == null) return null;
        // LinkedHashMap keeps keys in the order they are first put.
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            // Keys become text through String.valueOf, so a null key becomes "null", and two keys
            // with the same text keep the later value.
            for (Map.Entry<?, ?> entry : map.entrySet()) result.put(String.valueOf(entry.getKey()), entry.getValue());
            return result;
        }
        if (value.getClass().isRecord()) {
            for (RecordComponent component : value.getClass().getRecordComponents()) {
                Method accessor = component.getAccessor();
                // A component whose accessor cannot be made accessible is left out of the map
                // instead of failing the whole call.
                if (!accessor.trySetAccessible()) continue;
                try {
                    result.put(component.getName(), accessor.invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot read " + component.getName(), e);
                }
            }
            return result;
        }
        // getMethods lists public methods, inherited ones included; methods declared by Object,
        // such as getClass, are skipped by the check below.
        for (Method method : value.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers()) ||
                    method.getDeclaringClass() == Object.class) continue;
            String name = method.getName();
            String property;
            // getX needs at least one letter after "get"; isX counts only with a primitive boolean
            // return, so an isX that returns Boolean is ignored.
            if (name.startsWith("get") && name.length() > 3) property = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) property = name.substring(2);
            else continue;
            // Only the first letter is lowered: getName gives "name" and getURL gives "uRL".
            property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            // A property already present, from a getX and isX pair or a method listed twice, keeps
            // its first value; the value is read through JavaPropertyAccess by property name, not
            // by invoking this method.
            if (!result.containsKey(property)) result.put(property, JavaPropertyAccess.get(value, property));
        }
        return result;
    }
}
