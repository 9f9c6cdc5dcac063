/*
 * Collects conditions, selected fields, ordering, caching, locking and paging settings for one
 * entity, then runs the find. one returns a single EntityValue, list an EntityList and count a
 * number; updateAll and deleteAll act on every match and return a count.
 */
package org.cyrono.entity;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Fluent query builder on one entity. The builder methods return EntityFind so they chain; one,
 * list, count, updateAll and deleteAll run the query.
 */
public interface EntityFind {
    EntityFind condition(String fieldName, Object value);
    EntityFind condition(String fieldName, EntityCondition.ComparisonOperator operator, Object value);
    /** Operator as a string: "equals", "not-equals", "like", "in", "not-in", "greater-equals", ... */
    EntityFind condition(String fieldName, String operator, Object value);
    /**
     * Each entry of the map adds a condition on the field of that name.
     */
    EntityFind condition(Map<String, Object> fields);
    EntityFind condition(EntityCondition condition);
    /** Records effective at moment (null for now) by their from and thru date fields. */
    EntityFind conditionDate(String fromFieldName, String thruFieldName, Timestamp compareStamp);

    EntityFind selectField(String fieldToSelect);
    EntityFind selectFields(Collection<String> fieldsToSelect);
    /** Comma-separated field names; a leading "-" sorts that field descending. */
    EntityFind orderBy(String orderByFieldName);
    EntityFind orderBy(List<String> orderByFieldNames);

    /**
     * useCache takes a Boolean so it can also be null; shouldCache reports whether this find will
     * use the cache.
     */
    EntityFind useCache(Boolean useCache);
    boolean shouldCache();
    EntityFind useClone(boolean useClone);
    /**
     * forUpdate asks the database to lock the found rows, which matters only inside a transaction.
     */
    EntityFind forUpdate(boolean forUpdate);
    EntityFind distinct(boolean distinct);
    EntityFind disableAuthz();
    EntityFind requireSearchFormParameters(boolean requireSearchFormParameters);

    EntityFind offset(int offset);
    /**
     * Paging is set either by a raw offset or by a page index and size, and getPageIndex and
     * getPageSize read it back.
     */
    EntityFind offset(int pageIndex, int pageSize);
    EntityFind limit(int limit);
    int getPageIndex();
    int getPageSize();
    EntityFind maxRows(int maxRows);
    EntityFind fetchSize(int fetchSize);

    /** The single matching value, or null. */
    EntityValue one();
    EntityList list();
    long count();
    long updateAll(Map<String, Object> fieldsToSet);
    long deleteAll();
}
