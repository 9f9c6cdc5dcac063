/*
 * A list of entity records with helpers that filter and sort in memory instead of running a new
 * query.
 */
package org.cyrono.entity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * A List of EntityValue with in-memory filtering and ordering.
 */
public interface EntityList extends List<EntityValue> {
    /** Keeps the values effective at moment (null for now) by their from and thru date fields. */
    EntityList filterByDate(String fromDateName, String thruDateName, Timestamp moment);
    EntityList filterByDate(String fromDateName, String thruDateName, Timestamp moment, boolean ignoreIfEmpty);
    /**
     * filterByAnd keeps the values whose fields equal every entry of the map.
     */
    EntityList filterByAnd(Map<String, Object> fields);
    /** Sorts in place by field names; a leading "-" sorts that field descending. */
    EntityList orderByFields(List<String> fieldNames);
    /**
     * cloneList returns a copy to filter or sort without touching this list.
     */
    EntityList cloneList();
}
