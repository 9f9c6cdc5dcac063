/*
 * Converts JDK collections and arrays into standard collection types. supports limits which source
 * and target pairs are handled. convert then does one of three things: it wraps an object array in
 * a read-only navigable view, passes a collection to fromCollection, or copies array elements into
 * a new list or set. fromCollection copies a collection, except that a single element is first
 * treated like the one argument of an ArrayList, LinkedList or TreeSet constructor.
 */
package org.cyrono.util;

import java.lang.reflect.Array;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

final class JavaCollectionConversion {
    private JavaCollectionConversion() {}
    /**
     * Collections must have a class in Object's module and can reach only concrete list types or
     * sets. Arrays, primitive ones included, can also reach the Collection, List, SortedSet and
     * NavigableSet interfaces.
     */
    static boolean supports(Object value, Class<?> target) {
        if (value instanceof Collection<?> && value.getClass().getModule() == Object.class.getModule())
            return target == ArrayList.class || target == LinkedList.class || target == Set.class || target == HashSet.class
                    || target == LinkedHashSet.class || target == TreeSet.class;
        return value.getClass().isArray() && (target == Collection.class || target == List.class || target == ArrayList.class || target == LinkedList.class
                || target == Set.class || target == HashSet.class || target == LinkedHashSet.class || target == TreeSet.class
                || target == SortedSet.class || target == NavigableSet.class);
    }
    static Object convert(Object value, Class<?> target) {
        if (value.getClass().isArray() && (target == SortedSet.class || target == NavigableSet.class)) {
            // Primitive arrays are refused here, although the copying branches below accept them.
            if (value.getClass().getComponentType().isPrimitive()) throw new IllegalArgumentException("Primitive array has no sorted-set adapter");
            // The view keeps array order instead of sorting, so String[]{"b","a"} gives first()
            // equal to "b".
            return new ArrayBackedNavigableSet(value);
        }
        if (value instanceof Collection<?> source) return fromCollection(source, target);
        Collection<Object> result;
        // Set and LinkedHashSet keep array order and drop duplicates, TreeSet sorts by natural
        // order, and lists keep every element. For example, int[]{3,1,3} becomes [3,1], [1,3] or
        // [3,1,3] respectively.
        if (target == Set.class || target == LinkedHashSet.class) result = new LinkedHashSet<>();
        else if (target == HashSet.class) result = new HashSet<>();
        else if (target == TreeSet.class) result = new TreeSet<>();
        else if (target == LinkedList.class) result = new LinkedList<>();
        else if (target == List.class || target == Collection.class || target == ArrayList.class) result = new ArrayList<>();
        else throw new IllegalArgumentException("Collection target has no default constructor: " + target.getName());
        // Array.get boxes primitive elements, so an int array fills the collection with Integer
        // values.
        for (int index = 0; index < Array.getLength(value); index++) result.add(Array.get(value, index));
        return result;
    }
    // Read-only view that keeps the array's element order instead of sorting.
    private static final class ArrayBackedNavigableSet extends AbstractSet implements NavigableSet {
        private final List<Object> values;
        /**
         * Copies the elements once, in array order with duplicates included, so later changes to
         * the array are not seen.
         */
        private ArrayBackedNavigableSet(Object array) { int size = Array.getLength(array); values = new ArrayList<>(size); for (int index = 0; index < size; index++) values.add(Array.get(array, index)); }
        /**
         * Iterating over an unmodifiable list makes Iterator.remove throw as well.
         */
        @Override public Iterator iterator() { return Collections.unmodifiableList(values).iterator(); }
        @Override public int size() { return values.size(); }
        @Override public boolean contains(Object value) { return values.contains(value); }
        @Override public Object[] toArray() { return values.toArray(); }
        @Override public Object[] toArray(Object[] array) { return values.toArray(array); }
        /**
         * No comparator is reported, and first and last are positional rather than ordered.
         */
        @Override public Comparator comparator() { return null; }
        @Override public Object first() { if (values.isEmpty()) throw new NoSuchElementException(); return values.get(0); }
        @Override public Object last() { if (values.isEmpty()) throw new NoSuchElementException(); return values.get(values.size() - 1); }
        /**
         * Descending views and iterators give the same ascending array order.
         */
        @Override public NavigableSet descendingSet() { return this; }
        @Override public Iterator descendingIterator() { return iterator(); }
        /**
         * lower and higher always return null, while floor and ceiling return the probe only when
         * it is present.
         */
        @Override public Object lower(Object value) { return null; }
        @Override public Object floor(Object value) { return values.contains(value) ? value : null; }
        @Override public Object ceiling(Object value) { return values.contains(value) ? value : null; }
        @Override public Object higher(Object value) { return null; }
        @Override public Object pollFirst() { throw new UnsupportedOperationException(); }
        @Override public Object pollLast() { throw new UnsupportedOperationException(); }
        /**
         * Range views ignore their bounds and return the whole set.
         */
        @Override public NavigableSet headSet(Object toElement, boolean inclusive) { return this; }
        @Override public NavigableSet subSet(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive) { return this; }
        @Override public NavigableSet tailSet(Object fromElement, boolean inclusive) { return this; }
        @Override public SortedSet headSet(Object toElement) { return this; }
        @Override public SortedSet subSet(Object fromElement, Object toElement) { return this; }
        @Override public SortedSet tailSet(Object fromElement) { return this; }
        /**
         * All mutators, including pollFirst and pollLast above, throw
         * UnsupportedOperationException.
         */
        @Override public boolean add(Object value) { throw new UnsupportedOperationException(); }
        @Override public boolean remove(Object value) { throw new UnsupportedOperationException(); }
        @Override public void clear() { throw new UnsupportedOperationException(); }
    }
    private static Object fromCollection(Collection<?> source, Class<?> target) {
        // Every Set target, HashSet included, gets an insertion-ordered LinkedHashSet.
        if (target == Set.class || target == HashSet.class || target == LinkedHashSet.class) return new LinkedHashSet<>(source);
        // An empty source yields an empty instance, and any target other than the two list types
        // gets a TreeSet.
        if (source.isEmpty()) { if (target == ArrayList.class) return new ArrayList<>(); if (target == LinkedList.class) return new LinkedList<>(); return new TreeSet<>(); }
        // A single element is treated as a constructor argument when its type fits one.
        if (source.size() == 1) {
            Object value = source.iterator().next();
            // A lone Collection element is unwrapped: List.of(List.of("a","b")) gives ArrayList
            // [a, b], not a list holding a list.
            if (target == ArrayList.class && (value == null || value instanceof Collection<?>)) return value == null ? new ArrayList<>((Collection<?>) null) : new ArrayList<>((Collection<?>) value);
            // A lone Byte, Short or Integer is taken as an initial capacity, so List.of(10) gives
            // an empty ArrayList.
            if (target == ArrayList.class && (value instanceof Byte || value instanceof Short || value instanceof Integer)) return new ArrayList<>(((Number) value).intValue());
            if (target == LinkedList.class && (value == null || value instanceof Collection<?>)) return new LinkedList<>((Collection<?>) value);
            // A SortedSet element keeps its comparator, another Collection is copied, and a
            // Comparator becomes the new set's ordering. A single element of any other type falls
            // through to a plain copy.
            if (target == TreeSet.class) { if (value == null) throw new IllegalArgumentException("Ambiguous TreeSet constructor for null"); if (value instanceof SortedSet<?>) return new TreeSet<>((SortedSet<Object>) value); if (value instanceof Collection<?>) return new TreeSet<Object>((Collection<?>) value); if (value instanceof Comparator<?>) return new TreeSet<Object>((Comparator<? super Object>) value); }
        }
        // All other sources are copied element by element into the target type.
        if (target == ArrayList.class) return new ArrayList<>(source);
        if (target == LinkedList.class) return new LinkedList<>(source);
        if (target == TreeSet.class) return new TreeSet<Object>(source);
        throw new IllegalArgumentException("Unsupported collection target: " + target.getName());
    }
}
