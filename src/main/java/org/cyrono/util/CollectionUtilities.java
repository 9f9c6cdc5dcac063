/*
 * Supplies static helpers over lists of maps used as data rows and over maps holding collections.
 * It covers date and field filters, multi-field sorting, paging into a context map, grouping
 * accumulators, flattening and searching nested maps, best-match lookup, and a mean-plus-deviation
 * bound. The filters remove through the list's iterator and the sort reorders the given list, so
 * those lists must be mutable. Field equality goes through JavaValueComparison.equal and emptiness
 * through ObjectUtilities.isEmpty, not plain equals.
 */
package org.cyrono.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Static helpers for lists of maps and maps of collections. The list methods change the list
 * they are given in place.
 */
public final class CollectionUtilities {
    private CollectionUtilities() {}

    /**
     * Keeps the maps effective at the moment (from empty or not after it, thru empty or after
     * it) and returns the same list. A null moment means now.
     */
    @SuppressWarnings("rawtypes")
    public static <T extends Map> List<T> filterMapListByDate(List<T> list, String fromField, String thruField, Timestamp moment) {
        // Delegates with ignoreIfEmpty false, so a null moment becomes the current time. The
        // returned list is the same instance that was filtered.
        filterMapListByDate(list, fromField, thruField, moment, false);
        return list;
    }

    /**
     * Keeps, in place, the maps effective at the moment. Field names default to fromDate and
     * thruDate. With ignoreIfEmpty a null moment leaves the list unchanged; otherwise a null
     * moment means now. Null elements are kept.
     */
    @SuppressWarnings("rawtypes")
    public static void filterMapListByDate(List<? extends Map> list, String fromField, String thruField, Timestamp moment,
            boolean ignoreIfEmpty) {
        if (list == null) return;
        // With ignoreIfEmpty, a null moment returns before any row is looked at. Otherwise the
        // current system time is used.
        if (moment == null) {
            if (ignoreIfEmpty) return;
            moment = new Timestamp(System.currentTimeMillis());
        }
        String from = fromField == null || fromField.isEmpty() ? "fromDate" : fromField;
        String thru = thruField == null || thruField.isEmpty() ? "thruDate" : thruField;
        // Everything is compared as epoch milliseconds, so Date, Timestamp, number and text bounds
        // can be mixed.
        long now = moment.getTime();
        Iterator<? extends Map> iterator = list.iterator();
        while (iterator.hasNext()) {
            Map map = iterator.next();
            if (map == null) continue;
            Long fromTime = millis(map.get(from));
            Long thruTime = millis(map.get(thru));
            // The from bound is inclusive and the thru bound exclusive. With now = 1000, a row
            // with from 1000 stays, and a row with thru 1000 is removed.
            if ((fromTime != null && fromTime > now) || (thruTime != null && thruTime <= now)) iterator.remove();
        }
    }

    /**
     * Date also covers Timestamp. A Number is taken as epoch milliseconds. Ten-character text is
     * read as a yyyy-mm-dd date at midnight, and other text must be in Timestamp.valueOf form, or
     * the IllegalArgumentException leaves the filter.
     */
    private static Long millis(Object value) {
        if (value == null) return null;
        if (value instanceof Date date) return date.getTime();
        if (value instanceof Number number) return number.longValue();
        String text = value.toString().trim();
        // Blank text is an open bound, just like null.
        if (text.isEmpty()) return null;
        if (text.length() == 10) return java.sql.Date.valueOf(text).getTime();
        return Timestamp.valueOf(text).getTime();
    }

    /** Keeps, in place, the maps whose every listed field equals the given value. */
    @SuppressWarnings("rawtypes")
    public static void filterMapList(List<? extends Map> list, Map<String, Object> fieldValues) {
        // Delegates with exclude false, so matching rows are kept.
        filterMapList(list, fieldValues, false);
    }

    /**
     * Filters in place by the field values (all must match). With exclude true the matching maps
     * are removed instead of kept.
     */
    @SuppressWarnings("rawtypes")
    public static void filterMapList(List<? extends Map> list, Map<String, Object> fieldValues, boolean exclude) {
        if (list == null || fieldValues == null) return;
        Iterator<? extends Map> iterator = list.iterator();
        while (iterator.hasNext()) {
            Map map = iterator.next();
            // A null row never matches. It is removed when keeping and kept when excluding.
            boolean matches = map != null;
            if (matches) {
                for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
                    // With an empty fieldValues map, every non-null row matches.
                    if (!JavaValueComparison.equal(map.get(entry.getKey()), entry.getValue())) {
                        matches = false;
                        break;
                    }
                }
            }
            // Keep mode (exclude false) removes rows where matches is false, and exclude mode
            // removes rows where it is true.
            if (matches == exclude) iterator.remove();
        }
    }

    /**
     * Sorts in place by the fields in order; a leading "-" sorts that field descending. Null
     * values sort first, values that are not mutually comparable by their text. A null list or
     * null field names are ignored.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void orderMapList(List<? extends Map> list, List<String> fieldNames) {
        if (list == null || fieldNames == null) return;
        // The comparator starts at "always equal", and each field is chained with thenComparing,
        // so earlier fields decide first. List.sort is stable, so rows equal on every field keep
        // their order.
        Comparator<Map> comparator = (left, right) -> 0;
        for (String fieldName : fieldNames) {
            if (fieldName == null || fieldName.isBlank()) continue;
            String name = fieldName.trim();
            boolean descending = name.startsWith("-");
            // A leading "+" is accepted and dropped. For example, "-price" sorts descending and
            // "+price" ascending.
            if (descending || name.startsWith("+")) name = name.substring(1);
            String field = name;
            Comparator<Map> byField = (left, right) ->
                    compareValues(left == null ? null : left.get(field), right == null ? null : right.get(field));
            // reversed() flips the null rule too, so in a descending field the nulls come last.
            comparator = comparator.thenComparing(descending ? byField.reversed() : byField);
        }
        ((List<Map>) list).sort(comparator);
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object left, Object right) {
        // Equal values, including two nulls, compare as 0 before any type check.
        if (Objects.equals(left, right)) return 0;
        if (left == null) return -1;
        if (right == null) return 1;
        // Only the left value's compareTo is tried. Integer 10 against Long 9 throws
        // ClassCastException and falls back to text, where "10" sorts before "9".
        if (left instanceof Comparable) {
            try {
                return ((Comparable<Object>) left).compareTo(right);
            } catch (ClassCastException ignored) {
                // Not mutually comparable: compared by text below.
            }
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    /**
     * Replaces context[listName] (or writes context[pageListName]) with the current page and sets
     * listName + Count, PageIndex, PageSize, PageMaxIndex, PageRangeLow and PageRangeHigh. The
     * page comes from context pageIndex (default 0) and pageSize (default 20); with pageNoLimit
     * true the whole list is one page.
     */
    public static void paginateList(String listName, String pageListName, Map<String, Object> context) {
        if (listName == null || context == null) return;
        Object value = context.get(listName);
        // A List is used directly and any other Collection is copied. A missing or non-collection
        // value counts as an empty list.
        List<?> list = value instanceof List<?> l ? l : value instanceof Collection<?> c ? new ArrayList<>(c) : List.of();
        int count = list.size();
        // The comparison is done on text, so both Boolean true and the string "true" turn paging
        // off.
        boolean noLimit = "true".equals(String.valueOf(context.get("pageNoLimit")));
        int pageIndex = noLimit ? 0 : intValue(context.get("pageIndex"), 0);
        // With no limit the page size is the list size, but at least 1 so that an empty list does
        // not give size 0.
        int pageSize = noLimit ? Math.max(count, 1) : intValue(context.get("pageSize"), 20);
        if (pageIndex < 0) pageIndex = 0;
        if (pageSize <= 0) pageSize = 20;
        // For example, 45 items at size 20 gives max index 2. An empty list gives 0.
        int maxIndex = count == 0 ? 0 : (count - 1) / pageSize;
        // rangeLow and rangeHigh are 1-based and inclusive. For page 2 of 45 items at size 20, low
        // is 41 and high is min(60, 45) = 45, so the page holds 5 items. For page 3, low is 61,
        // which is past the count, and the page is empty.
        int rangeLow = pageIndex * pageSize + 1;
        int rangeHigh = Math.min(pageIndex * pageSize + pageSize, count);
        // The page is copied out of the subList view, so it does not depend on the source list
        // afterwards.
        List<?> page = rangeLow > count ? new ArrayList<>() : new ArrayList<>(list.subList(rangeLow - 1, rangeHigh));
        // Without a pageListName, the full list under listName is replaced by the page.
        context.put(pageListName != null ? pageListName : listName, page);
        context.put(listName + "Count", count);
        context.put(listName + "PageIndex", pageIndex);
        context.put(listName + "PageSize", pageSize);
        context.put(listName + "PageMaxIndex", maxIndex);
        context.put(listName + "PageRangeLow", rangeLow);
        context.put(listName + "PageRangeHigh", rangeHigh);
    }

    /**
     * A Number is truncated by intValue. Blank or unparsable text such as "2.5" gives the
     * fallback.
     */
    private static int intValue(Object value, int fallback) {
        if (value instanceof Number number) return number.intValue();
        if (value == null || value.toString().isBlank()) return fallback;
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Appends the value to the list at map[key], creating the list when missing. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void addToListInMap(Object key, Object value, Map map) {
        // An existing value must be a Collection, so a set stored there also works. Any other type
        // throws ClassCastException.
        Collection list = (Collection) map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }

    /** Adds the value to the set at map[key], creating the set when missing. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void addToSetInMap(Object key, Object value, Map map) {
        Collection set = (Collection) map.get(key);
        if (set == null) {
            // A LinkedHashSet keeps insertion order and holds a repeated value only once.
            set = new LinkedHashSet<>();
            map.put(key, set);
        }
        set.add(value);
    }

    /** Puts innerKey = value into the map at map[outerKey], creating it when missing. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void addToMapInMap(Object outerKey, Object innerKey, Object value, Map map) {
        Map inner = (Map) map.get(outerKey);
        if (inner == null) {
            // A new inner map is a LinkedHashMap. An existing innerKey has its value replaced.
            inner = new LinkedHashMap<>();
            map.put(outerKey, inner);
        }
        inner.put(innerKey, value);
    }

    /** Adds the value to the amount at map[key] (missing counts as zero); a null value adds nothing. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void addToBigDecimalInMap(Object key, BigDecimal value, Map map) {
        Object existing = map.get(key);
        // A stored value that is not a BigDecimal is parsed from its text, so Integer 5 becomes 5.
        // With a null value a missing key is still written, as zero.
        BigDecimal total = existing == null ? BigDecimal.ZERO
                : existing instanceof BigDecimal decimal ? decimal : new BigDecimal(existing.toString());
        map.put(key, value == null ? total : total.add(value));
    }

    /**
     * Flattens nested maps into one map keyed by the leaf key names (not dotted paths); a later
     * leaf with the same name replaces an earlier one. Null gives an empty map.
     */
    public static Map<String, Object> flattenNestedMap(Map<?, ?> map) {
        // For example, {a:{b:1}, b:2} flattens to {b:2}: the later leaf replaces the earlier one
        // but keeps the first one's position.
        Map<String, Object> flat = new LinkedHashMap<>();
        if (map != null) flattenInto(map, flat);
        return flat;
    }

    private static void flattenInto(Map<?, ?> map, Map<String, Object> flat) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A nested map is expanded in place, and its own key does not appear in the result.
            if (entry.getValue() instanceof Map<?, ?> nested) flattenInto(nested, flat);
            else flat.put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** Collects every non-null value stored under fieldName anywhere in nested maps and collections. */
    public static void findAllFieldsNestedMap(String fieldName, Map<?, ?> map, Set<Object> found) {
        if (map == null) return;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            // A value found under fieldName is both collected and searched further, so a map
            // stored under that name is also searched inside. found must be non-null and mutable,
            // and as a Set it keeps equal values once.
            if (Objects.equals(fieldName, entry.getKey()) && value != null) found.add(value);
            findInValue(fieldName, value, found);
        }
    }

    private static void findInValue(String fieldName, Object value, Set<Object> found) {
        // Collections are searched element by element, including collections nested in
        // collections, but a plain collection is never itself collected.
        if (value instanceof Map<?, ?> nested) findAllFieldsNestedMap(fieldName, nested, found);
        else if (value instanceof Collection<?> collection) for (Object item : collection) findInValue(fieldName, item, found);
    }

    /**
     * The row that best matches the fields. A row whose field holds another non-empty value is
     * not a candidate; among candidates, each field matched scores more than all later fields
     * together (insertion order is priority), and ties keep list order. Null when no row fits.
     */
    public static Map<String, Object> findMaximalMatch(List<Map<String, Object>> list, LinkedHashMap<String, Object> fields) {
        if (list == null || list.isEmpty()) return null;
        // With null or empty fields every row scores 0, so the first non-null row is returned.
        List<Map.Entry<String, Object>> entries = new ArrayList<>(fields == null ? Set.of() : fields.entrySet());
        Map<String, Object> best = null;
        long bestScore = -1;
        for (Map<String, Object> row : list) {
            if (row == null) continue;
            long score = 0;
            boolean candidate = true;
            for (int i = 0; i < entries.size(); i++) {
                Object rowValue = row.get(entries.get(i).getKey());
                // An empty row value acts as a wildcard: it neither disqualifies the row nor adds
                // to its score.
                if (ObjectUtilities.isEmpty(rowValue)) continue;
                if (!JavaValueComparison.equal(rowValue, entries.get(i).getValue())) {
                    candidate = false;
                    break;
                }
                // Field i weighs 2^(n-1-i). With three fields the weights are 4, 2 and 1, so a row
                // matching only the first field (4) beats one matching the other two (3).
                score += 1L << (entries.size() - 1 - i);
            }
            // The strict greater-than keeps the first row among equal scores.
            if (candidate && score > bestScore) {
                best = row;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The mean of the numeric field over the rows plus multiplier (default 1) sample standard
     * deviations (0 for a single value). Null rows and values are skipped; null when there is no
     * value.
     */
    public static BigDecimal stdDevMaxFromMapField(List<Map<String, Object>> list, String field, BigDecimal multiplier) {
        if (list == null || field == null) return null;
        List<BigDecimal> values = new ArrayList<>();
        for (Map<String, Object> row : list) {
            Object value = row == null ? null : row.get(field);
            // Non-numeric values such as strings are skipped. Other Numbers are converted through
            // their text, so Double 0.1 becomes exactly 0.1.
            if (value instanceof BigDecimal decimal) values.add(decimal);
            else if (value instanceof Number number) values.add(new BigDecimal(number.toString()));
        }
        if (values.isEmpty()) return null;
        // DECIMAL64 limits every division, square root and product to 16 significant digits.
        MathContext mc = MathContext.DECIMAL64;
        BigDecimal count = BigDecimal.valueOf(values.size());
        BigDecimal mean = values.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(count, mc);
        // This is the sample variance, dividing by n - 1. For the values 2, 4 and 6: the mean is
        // 4, the squared deviations add up to 8, 8/2 = 4, the deviation is 2, and with a null
        // multiplier the result is 6.
        BigDecimal variance = values.size() < 2 ? BigDecimal.ZERO : values.stream().map(v -> v.subtract(mean).pow(2))
                .reduce(BigDecimal.ZERO, BigDecimal::add).divide(count.subtract(BigDecimal.ONE), mc);
        // BigDecimal.sqrt of a zero variance is zero, so a single value returns its own value.
        BigDecimal stdDev = variance.sqrt(mc);
        return mean.add(stdDev.multiply(multiplier == null ? BigDecimal.ONE : multiplier, mc), mc);
    }
}
