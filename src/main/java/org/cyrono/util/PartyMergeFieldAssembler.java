/*
 * Returns a copy of the target map in which externalId, dataSourceId and comments are taken from
 * the source wherever the target lacks them. A target entry holding null counts as missing, and
 * null source values are never copied.
 */
package org.cyrono.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PartyMergeFieldAssembler {
    private static final String[] FIELDS = { "externalId", "dataSourceId", "comments" };
    private PartyMergeFieldAssembler() { }

    public static Map<String, Object> mergeMissingFields(Map<String, ?> from, Map<String, ?> to) {
        Map<String, Object> result = new LinkedHashMap<>(to);
        for (String field : FIELDS) {
            Object source = from.get(field);
            if (source != null && result.get(field) == null) result.put(field, source);
        }
        return result;
    }
}
