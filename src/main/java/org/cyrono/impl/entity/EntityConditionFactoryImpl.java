/*
 * Builds the entity engine's condition objects, either from direct calls (field against value,
 * field against field, nested AND/OR lists, raw where clauses, field maps and date ranges) or from
 * XML find elements whose attributes are evaluated against the current execution context. Operator
 * enums and operator names are both reduced to SQL operator strings by
 * EntityConditionImpl.sqlOperator before they reach the condition classes. makeActionCondition
 * recurses through econditions groups and returns null for an ignored condition, and the group
 * case leaves such nulls out. Expressions go through JavaResourceExpression, and one it cannot
 * evaluate raises a BaseArtifactException instead of yielding a value.
 */
package org.cyrono.impl.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityCondition.ComparisonOperator;
import org.cyrono.entity.EntityCondition.JoinOperator;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.util.JavaResourceExpression;
import org.cyrono.util.MNode;

/**
 * Makes entity conditions, including the conditions of XML-action finds ({@code econdition},
 * {@code econditions}, {@code econdition-object}, {@code date-filter}) evaluated against the current
 * context.
 */
public class EntityConditionFactoryImpl implements EntityConditionFactory {
    /**
     * The entity facade; action conditions reach the execution context and resource expansion
     * through it, and date conditions are given it so they can read the current time when
     * rendered.
     */
    final EntityFacadeImpl efi;

    EntityConditionFactoryImpl(EntityFacadeImpl efi) { this.efi = efi; }

    @Override
    public EntityCondition makeCondition(String fieldName, ComparisonOperator operator, Object value) {
        // Delegates with orNull false, so rows whose field is null match only when the operator
        // itself selects them.
        return makeCondition(fieldName, operator, value, false);
    }

    @Override
    public EntityCondition makeCondition(String fieldName, ComparisonOperator operator, Object value, boolean orNull) {
        // A null operator means EQUALS; when the value is a collection or non-byte array the
        // FieldValueCondition constructor turns "=" into IN.
        return new EntityConditionImpl.FieldValueCondition(fieldName,
                EntityConditionImpl.sqlOperator(operator == null ? ComparisonOperator.EQUALS : operator), value, orNull);
    }

    @Override
    public EntityCondition makeCondition(EntityCondition lhs, JoinOperator operator, EntityCondition rhs) {
        // The casts assume both sides were made by this factory; a null side is dropped, so one
        // null side gives a one-element list and two give an empty list, which renders as 1=1.
        List<EntityConditionImpl> list = new ArrayList<>();
        if (lhs != null) list.add((EntityConditionImpl) lhs);
        if (rhs != null) list.add((EntityConditionImpl) rhs);
        return new EntityConditionImpl.ListCondition(list, operator);
    }

    @Override
    public EntityCondition makeCondition(List<EntityCondition> conditionList, JoinOperator operator) {
        List<EntityConditionImpl> list = new ArrayList<>();
        // A null list and null entries are skipped; an empty result renders as 1=1.
        if (conditionList != null) for (EntityCondition c : conditionList) if (c != null) list.add((EntityConditionImpl) c);
        return new EntityConditionImpl.ListCondition(list, operator);
    }

    @Override
    public EntityCondition makeConditionToField(String fieldName, ComparisonOperator operator, String toFieldName) {
        return new EntityConditionImpl.FieldToFieldCondition(fieldName,
                EntityConditionImpl.sqlOperator(operator == null ? ComparisonOperator.EQUALS : operator), toFieldName);
    }

    @Override
    public EntityCondition makeConditionWhere(String sqlWhereClause) {
        // The clause goes into the SQL verbatim inside parentheses and binds no parameters.
        return new EntityConditionImpl.WhereCondition(sqlWhereClause);
    }

    /** A field equals value condition for each entry, joined by AND. */
    EntityConditionImpl makeConditionMap(Map<String, Object> fields) {
        // Conditions follow the map's iteration order; an empty map gives an empty list, which
        // renders as 1=1 and so matches every row, and a null value renders as IS NULL.
        List<EntityConditionImpl> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : fields.entrySet())
            list.add(new EntityConditionImpl.FieldValueCondition(entry.getKey(), "=", entry.getValue(), false));
        return new EntityConditionImpl.ListCondition(list, JoinOperator.AND);
    }

    EntityConditionImpl makeConditionDate(String fromFieldName, String thruFieldName, Timestamp moment) {
        // A null moment leaves the date to be read from the facade each time the condition is
        // rendered.
        return new EntityConditionImpl.DateCondition(efi, fromFieldName, thruFieldName, moment);
    }

    /**
     * The condition of an XML-action find child: {@code econdition} (field-name, operator, from or
     * value or to-field-name, ignore, ignore-if-empty, or-null, ignore-case), {@code econditions}
     * (combine="and|or" over its children), {@code econdition-object} (field: an expression yielding a
     * condition or a field map) or {@code date-filter}. Returns null when the condition is ignored.
     */
    public EntityCondition makeActionCondition(MNode node) {
        // The context against which field, valid-date, from and ignore expressions are evaluated;
        // nested calls read it again.
        Map<String, Object> context = efi.ecfi.getEci().getContext();
        switch (node.getName()) {
            // Ignored children come back as null and are left out; if all are ignored the empty
            // list renders as 1=1. Any combine value other than exactly "or", including none,
            // joins with AND.
            case "econditions": case "having-econditions": {
                List<EntityConditionImpl> list = new ArrayList<>();
                for (MNode child : node.getChildren()) {
                    EntityCondition c = makeActionCondition(child);
                    if (c != null) list.add((EntityConditionImpl) c);
                }
                return new EntityConditionImpl.ListCondition(list,
                        "or".equals(node.attribute("combine")) ? JoinOperator.OR : JoinOperator.AND);
            }
            case "econdition-object": {
                // A null result means no condition rather than an error.
                Object value = evaluate(node.attribute("field"), context);
                if (value == null) return null;
                if (value instanceof EntityCondition c) return c;
                // A map becomes one equals condition per entry, ANDed; for example {statusId: "A",
                // typeId: "B"} gives statusId = ? AND typeId = ?.
                if (value instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked") Map<String, Object> fields = (Map<String, Object>) m;
                    return makeConditionMap(fields);
                }
                throw new BaseArtifactException("econdition-object field " + node.attribute("field") + " is not a condition or map");
            }
            case "date-filter": {
                if (ignored(node, context)) return null;
                // Without valid-date, or when it yields something that is neither Timestamp nor
                // java.util.Date, at stays null and the condition uses the time at rendering; a
                // Date is converted through its millisecond value.
                Object moment = node.attribute("valid-date") == null ? null : evaluate(node.attribute("valid-date"), context);
                Timestamp at = moment instanceof Timestamp ts ? ts
                        : moment instanceof java.util.Date d ? new Timestamp(d.getTime()) : null;
                // Null field names fall back to fromDate and thruDate in the DateCondition
                // constructor.
                return makeConditionDate(node.attribute("from-field-name"), node.attribute("thru-field-name"), at);
            }
            case "econdition": {
                // The ignore test runs before any value expression, so the from expression of an
                // ignored condition is never evaluated.
                if (ignored(node, context)) return null;
                String fieldName = node.attribute("field-name");
                String operator = EntityConditionImpl.sqlOperator(node.attribute("operator"));
                String toField = node.attribute("to-field-name");
                // to-field-name wins over value and from, and or-null, ignore-if-empty and
                // ignore-case are not applied to a field-to-field comparison.
                if (toField != null) return new EntityConditionImpl.FieldToFieldCondition(fieldName, operator, toField);
                Object value;
                // A literal value stays a String and is expanded through the resource facade, with
                // an empty default, only when it contains ${.
                if (node.attribute("value") != null) {
                    value = node.attribute("value");
                    if (((String) value).contains("${")) value = efi.ecfi.getEci().getResource().expand((String) value, "");
                } else {
                    String from = node.attribute("from");
                    // Without from, the field name itself is the expression, so
                    // field-name="statusId" takes statusId from the context.
                    value = evaluate(from == null ? fieldName : from, context);
                }
                // Empty means null, a zero-length string, or an empty collection or map, per
                // isEmpty.
                if ("true".equals(node.attribute("ignore-if-empty")) && isEmpty(value)) return null;
                EntityConditionImpl condition = new EntityConditionImpl.FieldValueCondition(fieldName, operator,
                        value, "true".equals(node.attribute("or-null")));
                // ignoreCase changes this same object, so the returned value need not be kept.
                if ("true".equals(node.attribute("ignore-case"))) condition.ignoreCase();
                return condition;
            }
            default: throw new BaseArtifactException("Unknown entity find condition element " + node.getName());
        }
    }

    /** The {@code <entity-condition>} of a view entity: literal econditions and date-filters, ANDed. */
    EntityConditionImpl makeViewCondition(MNode node) {
        // Attributes are used literally here, with no context evaluation or ignore test; children
        // other than date-filter and econdition are passed over, and date filters get a null
        // moment so they compare against the time of rendering.
        List<EntityConditionImpl> list = new ArrayList<>();
        for (MNode child : node.getChildren()) {
            if ("date-filter".equals(child.getName())) {
                list.add(makeConditionDate(child.attribute("from-field-name"), child.attribute("thru-field-name"), null));
            } else if ("econdition".equals(child.getName())) {
                String operator = EntityConditionImpl.sqlOperator(child.attribute("operator"));
                if (child.attribute("to-field-name") != null)
                    list.add(new EntityConditionImpl.FieldToFieldCondition(child.attribute("field-name"), operator, child.attribute("to-field-name")));
                else list.add(new EntityConditionImpl.FieldValueCondition(child.attribute("field-name"), operator,
                        child.attribute("value"), "true".equals(child.attribute("or-null"))));
            }
        }
        return new EntityConditionImpl.ListCondition(list, JoinOperator.AND);
    }

    /**
     * An unsupported expression throws, so a null return means the expression itself evaluated to
     * null.
     */
    static Object evaluate(String expression, Map<String, Object> context) {
        JavaResourceExpression.Attempt attempt = JavaResourceExpression.tryExpression(expression, context);
        if (!attempt.supported()) throw new BaseArtifactException("Unsupported expression in entity find: " + expression);
        return attempt.value();
    }

    /**
     * A condition is ignored only when its ignore expression evaluates to Boolean.TRUE; false,
     * null or any other value keeps it.
     */
    private static boolean ignored(MNode node, Map<String, Object> context) {
        String ignore = node.attribute("ignore");
        if (ignore == null) return false;
        JavaResourceExpression.Attempt attempt = JavaResourceExpression.tryCondition(ignore, context);
        if (!attempt.supported()) throw new BaseArtifactException("Unsupported condition in entity find: " + ignore);
        return Boolean.TRUE.equals(attempt.value());
    }

    /**
     * Only null, a zero-length CharSequence and an empty Collection or Map count as empty; a
     * string of spaces does not.
     */
    static boolean isEmpty(Object value) {
        return value == null || (value instanceof CharSequence cs && cs.length() == 0)
                || (value instanceof Collection<?> c && c.isEmpty()) || (value instanceof Map<?, ?> m && m.isEmpty());
    }
}
