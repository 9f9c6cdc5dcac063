/*
 * Holds entity values in an ArrayList whose filters and sort change the list in place and return
 * it, so calls chain and the caller's own list is altered. cloneList gives a separate list to
 * filter or sort without touching the original, though the values in both are the same objects.
 * filterByDate takes its default moment from efi.nowTimestamp() and turns non-Timestamp date
 * values into Timestamps through EntityJavaUtil.convert, as for a date-time field.
 */
package org.cyrono.impl.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/** A list of entity values with in-memory filters and ordering. */
public class EntityListImpl extends ArrayList<EntityValue> implements EntityList {
    final EntityFacadeImpl efi;

    public EntityListImpl(EntityFacadeImpl efi) { this.efi = efi; }

    /** The first value, or null when the list is empty (callers read it null-safe). */
    @Override
    public EntityValue getFirst() { return isEmpty() ? null : get(0); }

    @Override
    public EntityList filterByDate(String fromDateName, String thruDateName, Timestamp moment) {
        // With ignoreIfEmpty false a null moment is not skipped; it means now.
        return filterByDate(fromDateName, thruDateName, moment, false);
    }

    /**
     * Keeps, in place, the values valid at the moment (now when null): from is empty or not after it and
     * thru is empty or after it. With ignoreIfEmpty and a null moment the list is left as it is.
     */
    @Override
    public EntityList filterByDate(String fromDateName, String thruDateName, Timestamp moment, boolean ignoreIfEmpty) {
        // Field names default to fromDate and thruDate. With moment 12:00, a from of 12:00 is kept
        // (not after) but a thru of 12:00 is dropped (not after), so from is inclusive and thru
        // exclusive. Empty dates never exclude a value.
        if (ignoreIfEmpty && moment == null) return this;
        Timestamp at = moment != null ? moment : efi.nowTimestamp();
        String from = fromDateName == null ? "fromDate" : fromDateName;
        String thru = thruDateName == null ? "thruDate" : thruDateName;
        removeIf(value -> {
            Timestamp fromValue = asTimestamp(value.get(from)), thruValue = asTimestamp(value.get(thru));
            return (fromValue != null && fromValue.after(at)) || (thruValue != null && !thruValue.after(at));
        });
        return this;
    }

    private static Timestamp asTimestamp(Object value) {
        // Timestamp is tested before java.util.Date because it is a subclass.
        if (value == null || value instanceof Timestamp) return (Timestamp) value;
        if (value instanceof java.util.Date d) return new Timestamp(d.getTime());
        // The throwaway FieldInfo is there only for its date-time category. A value convert cannot
        // parse comes back unchanged, and the cast then throws ClassCastException.
        return (Timestamp) EntityJavaUtil.convert(new EntityJavaUtil.FieldInfo("x", "date-time", false), value);
    }

    /** Keeps, in place, the values whose fields equal every entry of the map. */
    @Override
    public EntityList filterByAnd(Map<String, Object> fields) {
        if (fields == null || fields.isEmpty()) return this;
        removeIf(value -> {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                Object actual = value.get(e.getKey());
                Object wanted = e.getValue();
                // A null wanted matches only a null actual.
                if (Objects.equals(actual, wanted)) continue;
                // Falls back to text equality, so a Long 10 matches "10"; a BigDecimal 1.50
                // matches "1.50" but not "1.5".
                if (actual != null && wanted != null && actual.toString().equals(wanted.toString())) continue;
                return true;
            }
            return false;
        });
        return this;
    }

    /** Sorts in place by the fields; "-name" descending, "^name" ignoring case, nulls first. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EntityList orderByFields(List<String> fieldNames) {
        if (fieldNames == null || fieldNames.isEmpty()) return this;
        Comparator<EntityValue> comparator = null;
        for (String spec : fieldNames) {
            // One entry may hold several comma-separated names, each added as the next
            // tie-breaking key.
            for (String part : spec.split(",")) {
                String name = part.trim();
                if (name.isEmpty()) continue;
                boolean descending = false, ignoreCase = false;
                // Any mix of leading prefixes is stripped: "-^name" and "^-name" are both
                // descending and ignoring case, and '+' is simply removed.
                while (!name.isEmpty() && "-+^".indexOf(name.charAt(0)) >= 0) {
                    if (name.charAt(0) == '-') descending = true;
                    if (name.charAt(0) == '^') ignoreCase = true;
                    name = name.substring(1);
                }
                // SQL-style suffixes work too: "amount desc" sorts amount descending, and " ASC"
                // is just dropped.
                if (name.toUpperCase().endsWith(" DESC")) { descending = true; name = name.substring(0, name.length() - 5).trim(); }
                else if (name.toUpperCase().endsWith(" ASC")) name = name.substring(0, name.length() - 4).trim();
                final String field = name;
                final boolean ic = ignoreCase;
                Comparator<EntityValue> c = (a, b) -> {
                    Object x = a.get(field), y = b.get(field);
                    // Nulls come first ascending. reversed() flips the whole comparison, so in a
                    // descending key nulls come last.
                    if (x == null) return y == null ? 0 : -1;
                    if (y == null) return 1;
                    // Compares as strings when ignoring case, when the values are not Comparable,
                    // or when their classes differ. A Long 9 against an Integer 10 compares "9"
                    // with "10", so 10 sorts first.
                    if (ic || !(x instanceof Comparable) || x.getClass() != y.getClass())
                        return ic ? x.toString().compareToIgnoreCase(y.toString()) : x.toString().compareTo(y.toString());
                    return ((Comparable) x).compareTo(y);
                };
                if (descending) c = c.reversed();
                comparator = comparator == null ? c : comparator.thenComparing(c);
            }
        }
        // List sort is stable, so values equal on every key keep their current order.
        if (comparator != null) sort(comparator);
        return this;
    }

    @Override
    public EntityList cloneList() {
        EntityListImpl copy = new EntityListImpl(efi);
        // Shallow copy: both lists hold the same EntityValue objects, so setting a field through
        // one is seen through the other.
        copy.addAll(this);
        return copy;
    }
}
