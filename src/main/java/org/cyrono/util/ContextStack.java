/*
 * Keeps the variable scopes as a list of maps whose index 0 is the shared map, so the list is
 * never empty and pop refuses to remove it. Reads walk the visible levels from the last index down
 * to visibleFrom() and then fall back to the shared map, while put, remove and clear touch only
 * the top map. pushContext records the index its map takes in contextStarts, which raises
 * visibleFrom() and hides every level between the shared map and that index until popContext cuts
 * the list back to it. size, isEmpty and entrySet rebuild a merged copy on every call.
 */
package org.cyrono.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The execution context variables: a stack of scope maps. The bottom level is the shared map.
 * {@link #push()} opens a new top level, writes go to the top level, reads search from the top
 * level downwards (so a key in a higher level shadows the same key below, even with a null
 * value), and {@link #pop()} drops the top level. {@link #pushContext(Map)} opens an isolated
 * context: until {@link #popContext()}, reads see only its levels and the shared map.
 */
public class ContextStack extends AbstractMap<String, Object> {
    private final Map<String, Object> sharedMap;
    /** Level 0 is the shared map; the last element is the top level. */
    private final List<Map<String, Object>> levels = new ArrayList<>();
    /** Index of the first level of each isolated context, innermost last. */
    private final List<Integer> contextStarts = new ArrayList<>();

    public ContextStack() {
        this(new HashMap<>());
    }

    public ContextStack(Map<String, Object> sharedMap) {
        this.sharedMap = sharedMap;
        // Registering the shared map as level 0 means put writes straight into it until a level is
        // pushed.
        levels.add(sharedMap);
    }

    /** Opens a new, empty top level. */
    public ContextStack push() {
        return push(new HashMap<>());
    }

    /** Opens a new top level backed by the given map, so writes go into it. */
    public ContextStack push(Map<String, Object> newLevel) {
        // A null map is replaced by a fresh one, so top() never returns null.
        levels.add(newLevel != null ? newLevel : new HashMap<>());
        return this;
    }

    /**
     * Drops the top level and returns it.
     *
     * @throws IllegalStateException when only the shared level is left
     */
    public Map<String, Object> pop() {
        if (levels.size() <= 1) throw new IllegalStateException("Cannot pop the shared level of the context stack");
        return levels.remove(levels.size() - 1);
    }

    /** Opens an isolated context whose first level is the given map; the levels below it are hidden. */
    public ContextStack pushContext(Map<String, Object> newLevel) {
        // Records the index the new map will occupy. For example, with levels [shared, A, B] the
        // start is 3, reads then see only the new map and the shared map, and popContext trims
        // back to size 3, dropping any levels pushed after it as well.
        contextStarts.add(levels.size());
        return push(newLevel);
    }

    /** Drops the innermost isolated context with every level pushed in it. */
    public void popContext() {
        int start = contextStarts.remove(contextStarts.size() - 1);
        while (levels.size() > start) levels.remove(levels.size() - 1);
    }

    /** The lowest level visible above the shared map. */
    private int visibleFrom() { return contextStarts.isEmpty() ? 1 : contextStarts.get(contextStarts.size() - 1); }

    /** The bottom (shared) level. */
    public Map<String, Object> getSharedMap() { return sharedMap; }

    /** The level writes go to. */
    private Map<String, Object> top() { return levels.get(levels.size() - 1); }

    /** Reads the key from the top level downwards; null when no level has it. */
    public Object getByString(String key) {
        // visibleFrom() is at least 1, so the shared map is never read inside the loop; it is read
        // once after it.
        for (int i = levels.size() - 1; i >= visibleFrom(); i--) {
            Map<String, Object> level = levels.get(i);
            Object value = level.get(key);
            // containsKey is checked only when the value is null, so a key stored with null in a
            // higher level stops the search and returns null instead of a lower value.
            if (value != null || level.containsKey(key)) return value;
        }
        return sharedMap.get(key);
    }

    @Override
    public Object get(Object key) {
        // Non-String keys give null without searching.
        return key == null || key instanceof String ? getByString((String) key) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        for (int i = levels.size() - 1; i >= visibleFrom(); i--) if (levels.get(i).containsKey(key)) return true;
        return sharedMap.containsKey(key);
    }

    /** Writes to the top level and returns the value the key had there. */
    @Override
    public Object put(String key, Object value) { return top().put(key, value); }

    /** Removes the key from the top level only; a value in a lower level shows through again. */
    @Override
    public Object remove(Object key) { return top().remove(key); }

    /** Clears the top level only. */
    @Override
    public void clear() { top().clear(); }

    @Override
    public int size() { return combined().size(); }

    @Override
    public boolean isEmpty() {
        return combined().isEmpty();
    }

    /** A read-only snapshot of the visible entries, the top level winning. */
    @Override
    public Set<Map.Entry<String, Object>> entrySet() { return Collections.unmodifiableMap(combined()).entrySet(); }

    private Map<String, Object> combined() {
        Map<String, Object> combined = new LinkedHashMap<>(sharedMap);
        // Starting from the shared map and applying levels bottom to top lets higher levels
        // overwrite lower ones, nulls included; the LinkedHashMap keeps each key at its first
        // position.
        for (int i = visibleFrom(); i < levels.size(); i++) combined.putAll(levels.get(i));
        return combined;
    }
}
