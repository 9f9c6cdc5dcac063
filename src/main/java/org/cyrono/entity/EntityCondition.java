/*
 * Represents a where clause for entity finds. The constants repeat the enum values, so code can
 * write EntityCondition.EQUALS instead of the nested enum name.
 */
package org.cyrono.entity;

/**
 * A where condition for finds, made with the EntityConditionFactory. The constants name the
 * comparison and join operators.
 */
public interface EntityCondition {
    ComparisonOperator EQUALS = ComparisonOperator.EQUALS;
    ComparisonOperator NOT_EQUAL = ComparisonOperator.NOT_EQUAL;
    ComparisonOperator LESS_THAN = ComparisonOperator.LESS_THAN;
    ComparisonOperator GREATER_THAN = ComparisonOperator.GREATER_THAN;
    ComparisonOperator LESS_THAN_EQUAL_TO = ComparisonOperator.LESS_THAN_EQUAL_TO;
    ComparisonOperator GREATER_THAN_EQUAL_TO = ComparisonOperator.GREATER_THAN_EQUAL_TO;
    ComparisonOperator IN = ComparisonOperator.IN;
    ComparisonOperator NOT_IN = ComparisonOperator.NOT_IN;
    ComparisonOperator LIKE = ComparisonOperator.LIKE;
    ComparisonOperator IS_NULL = ComparisonOperator.IS_NULL;
    ComparisonOperator IS_NOT_NULL = ComparisonOperator.IS_NOT_NULL;

    JoinOperator AND = JoinOperator.AND;
    JoinOperator OR = JoinOperator.OR;

    /**
     * The comparisons used by EntityConditionFactory.makeCondition between a field and a value or
     * another field.
     */
    enum ComparisonOperator {
        EQUALS, NOT_EQUAL, LESS_THAN, GREATER_THAN, LESS_THAN_EQUAL_TO, GREATER_THAN_EQUAL_TO,
        IN, NOT_IN, LIKE, IS_NULL, IS_NOT_NULL
    }

    /**
     * AND and OR join two or more conditions into one.
     */
    enum JoinOperator { AND, OR }

    /** Makes string comparisons of this condition case-insensitive; returns this. */
    EntityCondition ignoreCase();
}
