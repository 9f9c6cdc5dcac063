/*
 * Scans the given rows for the largest whole number that follows a fixed prefix and returns one
 * past it; the class holds no state and cannot be instantiated.
 */
package org.cyrono.rest.service;

import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

/** Next numbers for generated codes such as "EQ-20260101-0003": one past the highest in use, so a delete never re-issues one. */
final class GeneratedNumberSupport {
    private GeneratedNumberSupport() {
    }

    /** One more than the highest number after prefix in field of rows; values without a numeric suffix are skipped. */
    static int nextNumber(EntityList rows, String field, String prefix) {
        int max = 0;
        for (EntityValue row : rows) {
            Object value = row.getNoCheckSimple(field);
            String text = value == null ? null : value.toString();
            if (text == null || !text.startsWith(prefix)) continue;
            try {
                // Example: with prefix "EQ-20260101-" and values ending "-0003" and "-0007", max
                // becomes 7 and 8 is returned; an empty list returns 1.
                max = Math.max(max, Integer.parseInt(text.substring(prefix.length())));
            } catch (NumberFormatException ignored) {
                // not a generated number
            }
        }
        return max + 1;
    }
}
