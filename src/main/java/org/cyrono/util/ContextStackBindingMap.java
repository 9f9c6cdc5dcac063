package org.cyrono.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Map adapter exposing a ContextStack as a binding map.
 */
public final class ContextStackBindingMap extends AbstractMap<String, Object> {
    private final ContextStack contextStack;

    public ContextStackBindingMap(ContextStack contextStack) {
        // A null stack fails at construction with NullPointerException.
        this.contextStack = Objects.requireNonNull(contextStack, "contextStack");
    }

    /**
     * A null key reaches getByString as null. Any other key is passed as its toString.
     */
    @Override public Object get(Object key) { return contextStack.getByString(key == null ? null : key.toString()); }
    /** Reports every key as present; missing values resolve to null through get. */
    @Override public boolean containsKey(Object key) { return true; }
    /**
     * Writes, removals, size and entries all go straight to the stack. This map keeps no state of
     * its own.
     */
    @Override public Object put(String key, Object value) { return contextStack.put(key, value); }
    @Override public Object remove(Object key) { return contextStack.remove(key); }
    @Override public void clear() { contextStack.clear(); }
    @Override public int size() { return contextStack.size(); }
    @Override public Set<Map.Entry<String, Object>> entrySet() { return contextStack.entrySet(); }
}
