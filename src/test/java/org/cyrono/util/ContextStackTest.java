/*
 * Tests ContextStack, a map made of levels. Reads look through the levels from the top down, while
 * writes, removes and clear affect only the top level. push adds a level and pop removes it, but
 * the bottom shared level can never be popped.
 */
package org.cyrono.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ContextStackTest {
    @Test
    void pushedLevelShadowsLowerValuesUntilPopped() {
        ContextStack stack = new ContextStack();
        stack.put("a", 1);
        stack.put("b", 2);
        stack.push();
        stack.put("a", 10);
        // Storing null in the top level still hides the lower value 2. It does not fall through to
        // it.
        stack.put("b", null);
        stack.put("c", 3);
        assertEquals(10, stack.get("a"));
        assertNull(stack.getByString("b"), "a null in the top level shadows the lower value");
        // Map.of cannot hold a null value, so b is removed from the copy before comparing.
        assertEquals(Map.of("a", 10, "c", 3), without(stack, "b"));
        // The size counts the distinct keys across the levels, a, b and c, including b, whose top
        // value is null.
        assertEquals(3, stack.size());
        stack.pop();
        assertEquals(1, stack.get("a"));
        assertEquals(2, stack.get("b"));
        assertTrue(!stack.containsKey("c"));
    }

    @Test
    void writesRemovesAndClearTouchOnlyTheTopLevel() {
        ContextStack stack = new ContextStack();
        stack.put("a", 1);
        stack.push();
        stack.put("a", 2);
        // Removing the key from the top level uncovers the lower value, so a reads 1 again.
        stack.remove("a");
        assertEquals(1, stack.get("a"));
        stack.put("x", 5);
        stack.clear();
        assertNull(stack.get("x"));
        // clear emptied only the top level, and the bottom level still holds a=1.
        assertEquals(1, stack.getSharedMap().get("a"));
    }

    @Test
    void theSharedLevelCannotBePopped() {
        ContextStack stack = new ContextStack();
        stack.push();
        stack.pop();
        // After the single push has been popped, only the shared level is left, so popping again
        // throws.
        assertThrows(IllegalStateException.class, stack::pop);
    }

    private static Map<String, Object> without(Map<String, Object> map, String key) {
        Map<String, Object> copy = new HashMap<>(map);
        copy.remove(key);
        return copy;
    }
}
