/*
 * Copies the named context entries into a new insertion-ordered output map for work services.
 */
package org.cyrono.impl.service.mantle.work;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a work service's output map from its context.
 */
final class WorkServiceResults {
    private WorkServiceResults() {}

    /** The named context entries, in argument order; names absent from the context are left out. */
    static Map<String, Object> from(Map<String, Object> context, String... names) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Uses containsKey rather than a null check, so a name that is present with a null value
        // is still copied.
        for (String name : names) if (context.containsKey(name)) result.put(name, context.get(name));
        return result;
    }
}
