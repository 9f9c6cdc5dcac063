/*
 * Builds conditions for finds. A condition compares a field to a value or to another field, joins
 * other conditions with AND or OR, or wraps a raw SQL where clause.
 */
package org.cyrono.entity;

import java.util.List;

import org.cyrono.entity.EntityCondition.ComparisonOperator;
import org.cyrono.entity.EntityCondition.JoinOperator;

/**
 * Makes EntityCondition objects: field comparisons and joins of conditions.
 */
public interface EntityConditionFactory {
    EntityCondition makeCondition(String fieldName, ComparisonOperator operator, Object value);
    /** orNull true also matches records where the field is null. */
    EntityCondition makeCondition(String fieldName, ComparisonOperator operator, Object value, boolean orNull);
    /**
     * Joins two conditions; for example (statusId EQUALS "A") OR (statusId IS_NULL).
     */
    EntityCondition makeCondition(EntityCondition lhs, JoinOperator operator, EntityCondition rhs);
    EntityCondition makeCondition(List<EntityCondition> conditionList, JoinOperator operator);
    /**
     * Compares two fields of the same record instead of comparing a field to a literal value.
     */
    EntityCondition makeConditionToField(String fieldName, ComparisonOperator operator, String toFieldName);
    /** A condition from a raw SQL where clause. */
    EntityCondition makeConditionWhere(String sqlWhereClause);
}
