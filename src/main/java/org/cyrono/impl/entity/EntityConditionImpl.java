/*
 * Condition tree of the entity engine, rendered to parameterized SQL. Each node's makeSql appends
 * its fragment to a shared StringBuilder and adds its values to a shared Param list in the same
 * order as its ? placeholders, so the list must be bound to the statement in that order. Field
 * names are resolved against the EntityDefinition passed at rendering, so a condition can be built
 * before the entity is known and fails only when rendered against one that lacks the field.
 * ListCondition nests the others, and collectFields walks the same tree to report the fields read.
 */
package org.cyrono.impl.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityCondition;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;

/**
 * The conditions of the entity engine. Each renders itself as SQL with {@code ?} placeholders and adds
 * the matching values, in order, to a parameter list.
 */
public abstract class EntityConditionImpl implements EntityCondition {
    /** A value bound to a placeholder, with the field whose type it takes (null for no conversion). */
    record Param(Object value, FieldInfo fieldInfo) { }

    /**
     * Appends this condition's SQL and adds exactly one Param per placeholder it writes, in order.
     */
    abstract void makeSql(StringBuilder sb, List<Param> params, EntityDefinition ed);

    /** Adds the names of the fields this condition reads. */
    abstract void collectFields(Set<String> fields);

    /**
     * The default leaves the condition unchanged, so date and where conditions stay
     * case-sensitive.
     */
    @Override
    public EntityCondition ignoreCase() { return this; }

    /**
     * Resolves a name to the entity's field info; an unknown name throws, naming the entity.
     */
    static FieldInfo field(EntityDefinition ed, String fieldName) {
        FieldInfo fi = ed.getFieldInfo(fieldName);
        if (fi == null) throw new BaseArtifactException("Field " + fieldName + " not found in entity " + ed.fullEntityName);
        return fi;
    }

    /**
     * The enum mapping offers no BETWEEN, NOT BETWEEN or NOT LIKE; those come only from operator
     * names.
     */
    static String sqlOperator(ComparisonOperator op) {
        switch (op) {
            case EQUALS: return "=";
            case NOT_EQUAL: return "<>";
            case LESS_THAN: return "<";
            case GREATER_THAN: return ">";
            case LESS_THAN_EQUAL_TO: return "<=";
            case GREATER_THAN_EQUAL_TO: return ">=";
            case IN: return "IN";
            case NOT_IN: return "NOT IN";
            case LIKE: return "LIKE";
            case IS_NULL: return "IS NULL";
            case IS_NOT_NULL: return "IS NOT NULL";
            default: throw new IllegalArgumentException(String.valueOf(op));
        }
    }

    /** Operator names used by XML actions and {@code EntityFind.condition(String, String, Object)}. */
    static String sqlOperator(String operator) {
        // A null name means equals; names are trimmed but matched case-sensitively, so "Equals"
        // throws.
        switch (operator == null ? "equals" : operator.trim()) {
            case "equals": case "=": return "=";
            case "not-equals": case "not-equal": case "!=": case "<>": return "<>";
            case "less": case "less-than": case "<": return "<";
            case "greater": case "greater-than": case ">": return ">";
            case "less-equals": case "less-than-equal-to": case "<=": return "<=";
            case "greater-equals": case "greater-than-equal-to": case ">=": return ">=";
            case "in": return "IN";
            case "not-in": return "NOT IN";
            case "between": return "BETWEEN";
            case "not-between": return "NOT BETWEEN";
            case "like": return "LIKE";
            case "not-like": return "NOT LIKE";
            case "is-null": return "IS NULL";
            case "is-not-null": return "IS NOT NULL";
            default: throw new BaseArtifactException("Unknown entity condition operator " + operator);
        }
    }

    /** field operator value. */
    static class FieldValueCondition extends EntityConditionImpl {
        final String fieldName;
        final String operator;
        final Object value;
        final boolean orNull;
        boolean ignoreCase;

        FieldValueCondition(String fieldName, String operator, Object value, boolean orNull) {
            String op = operator;
            // An equality against a collection is a membership test.
            if (value instanceof Collection || (value != null && value.getClass().isArray() && !(value instanceof byte[]))) {
                if ("=".equals(op)) op = "IN";
                else if ("<>".equals(op)) op = "NOT IN";
            }
            this.fieldName = fieldName;
            this.operator = op;
            this.value = value;
            this.orNull = orNull;
        }

        @Override
        public EntityCondition ignoreCase() { ignoreCase = true; return this; }

        @Override
        void collectFields(Set<String> fields) { fields.add(fieldName); }

        @Override
        void makeSql(StringBuilder sb, List<Param> params, EntityDefinition ed) {
            FieldInfo fi = field(ed, fieldName);
            // With ignoreCase both the column and the placeholder are wrapped in UPPER, and the
            // Param below gets no field info so the value is bound unconverted.
            String col = ignoreCase ? "UPPER(" + fi.sqlExpression + ")" : fi.sqlExpression;
            String placeholder = ignoreCase ? "UPPER(?)" : "?";
            // orNull wraps the whole test in parentheses and appends an IS NULL alternative, e.g.
            // (STATUS_ID = ? OR STATUS_ID IS NULL).
            if (orNull) sb.append('(');
            switch (operator) {
                case "=": case "<>":
                    // A null value with = or <> becomes IS NULL or IS NOT NULL with no parameter,
                    // since comparing with NULL never matches; the bare column is used even with
                    // ignoreCase.
                    if (value == null) {
                        sb.append(fi.sqlExpression).append("=".equals(operator) ? " IS NULL" : " IS NOT NULL");
                        break;
                    }
                    // fall through
                case "<": case ">": case "<=": case ">=":
                    // Order comparisons bind the value as is, null included.
                    sb.append(col).append(' ').append(operator).append(' ').append(placeholder);
                    params.add(new Param(value, ignoreCase ? null : fi));
                    break;
                case "LIKE": case "NOT LIKE":
                    sb.append(col).append(' ').append(operator).append(' ').append(placeholder);
                    // LIKE patterns are bound as their string form without field conversion;
                    // wildcards must already be in the value.
                    params.add(new Param(value == null ? null : value.toString(), null));
                    break;
                case "IS NULL": case "IS NOT NULL":
                    sb.append(fi.sqlExpression).append(' ').append(operator);
                    break;
                case "IN": case "NOT IN": {
                    // Collections, object arrays and comma-separated strings each give the list of
                    // values.
                    List<Object> values = toList(value);
                    // An empty IN list is not valid SQL, so IN over nothing renders the
                    // always-false 1=0 and NOT IN over nothing the always-true 1=1.
                    if (values.isEmpty()) { sb.append("IN".equals(operator) ? "1=0" : "1=1"); break; }
                    sb.append(col).append(' ').append(operator).append(" (");
                    // One placeholder per value, e.g. three values give col IN (?, ?, ?) and three
                    // Params in the same order.
                    for (int i = 0; i < values.size(); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(placeholder);
                        params.add(new Param(values.get(i), ignoreCase ? null : fi));
                    }
                    sb.append(')');
                    break;
                }
                case "BETWEEN": case "NOT BETWEEN": {
                    List<Object> values = toList(value);
                    // Exactly two values are needed, such as a two-element list or the string
                    // "10,20".
                    if (values.size() != 2) throw new BaseArtifactException("Between condition on " + fieldName + " needs two values");
                    sb.append(col).append(' ').append(operator).append(' ').append(placeholder).append(" AND ").append(placeholder);
                    params.add(new Param(values.get(0), ignoreCase ? null : fi));
                    params.add(new Param(values.get(1), ignoreCase ? null : fi));
                    break;
                }
                default: throw new BaseArtifactException("Unknown operator " + operator);
            }
            if (orNull) sb.append(" OR ").append(fi.sqlExpression).append(" IS NULL)");
        }

        /**
         * Always returns a new list; a string is split on commas, trimmed and cleared of blank
         * parts, so "A, B,,C" gives [A, B, C], and any other non-null value becomes a one-element
         * list.
         */
        static List<Object> toList(Object value) {
            if (value == null) return new ArrayList<>();
            if (value instanceof Collection<?> c) return new ArrayList<>(c);
            if (value instanceof Object[] a) return new ArrayList<>(Arrays.asList(a));
            if (value instanceof CharSequence cs) {
                List<Object> list = new ArrayList<>();
                for (String part : cs.toString().split(",")) if (!part.trim().isEmpty()) list.add(part.trim());
                return list;
            }
            List<Object> list = new ArrayList<>();
            list.add(value);
            return list;
        }
    }

    /** field operator otherField. */
    static class FieldToFieldCondition extends EntityConditionImpl {
        final String fieldName, operator, toFieldName;
        boolean ignoreCase;

        FieldToFieldCondition(String fieldName, String operator, String toFieldName) {
            this.fieldName = fieldName;
            this.operator = operator;
            this.toFieldName = toFieldName;
        }

        @Override
        public EntityCondition ignoreCase() { ignoreCase = true; return this; }

        @Override
        void collectFields(Set<String> fields) { fields.add(fieldName); fields.add(toFieldName); }

        @Override
        void makeSql(StringBuilder sb, List<Param> params, EntityDefinition ed) {
            // Both fields are resolved against the same entity; no parameters are bound.
            String left = field(ed, fieldName).sqlExpression, right = field(ed, toFieldName).sqlExpression;
            if (ignoreCase) { left = "UPPER(" + left + ")"; right = "UPPER(" + right + ")"; }
            sb.append(left).append(' ').append(operator).append(' ').append(right);
        }
    }

    /** Conditions joined by AND or OR; an empty list is no condition. */
    static class ListCondition extends EntityConditionImpl {
        /**
         * The list is kept as given, so later changes to it change what is rendered.
         */
        final List<EntityConditionImpl> conditions;
        final JoinOperator joinOperator;

        ListCondition(List<EntityConditionImpl> conditions, JoinOperator joinOperator) {
            this.conditions = conditions;
            // A null join operator means AND.
            this.joinOperator = joinOperator == null ? JoinOperator.AND : joinOperator;
        }

        boolean isEmpty() {
            // True when every element is itself an empty ListCondition, checked recursively; a
            // list with no elements is empty.
            for (EntityConditionImpl c : conditions) if (!(c instanceof ListCondition lc) || !lc.isEmpty()) return false;
            return true;
        }

        @Override
        public EntityCondition ignoreCase() {
            // Passes ignore-case down to every child, nested lists included.
            for (EntityConditionImpl c : conditions) c.ignoreCase();
            return this;
        }

        @Override
        void collectFields(Set<String> fields) { for (EntityConditionImpl c : conditions) c.collectFields(fields); }

        @Override
        void makeSql(StringBuilder sb, List<Param> params, EntityDefinition ed) {
            // Only an empty list rendered on its own yields 1=1; empty nested lists are skipped
            // below.
            if (isEmpty()) { sb.append("1=1"); return; }
            sb.append('(');
            boolean first = true;
            for (EntityConditionImpl c : conditions) {
                // Skipping rather than rendering 1=1 here matters inside OR, where 1=1 would match
                // every row.
                if (c instanceof ListCondition lc && lc.isEmpty()) continue;
                if (!first) sb.append(joinOperator == JoinOperator.OR ? " OR " : " AND ");
                first = false;
                c.makeSql(sb, params, ed);
            }
            sb.append(')');
        }
    }

    /** Valid at a moment: from is null or not after it, and thru is null or after it. */
    static class DateCondition extends EntityConditionImpl {
        final String fromFieldName, thruFieldName;
        final Timestamp moment;
        final EntityFacadeImpl efi;

        DateCondition(EntityFacadeImpl efi, String fromFieldName, String thruFieldName, Timestamp moment) {
            this.efi = efi;
            // Null or empty names fall back to fromDate and thruDate.
            this.fromFieldName = fromFieldName == null || fromFieldName.isEmpty() ? "fromDate" : fromFieldName;
            this.thruFieldName = thruFieldName == null || thruFieldName.isEmpty() ? "thruDate" : thruFieldName;
            this.moment = moment;
        }

        @Override
        void collectFields(Set<String> fields) { fields.add(fromFieldName); fields.add(thruFieldName); }

        @Override
        void makeSql(StringBuilder sb, List<Param> params, EntityDefinition ed) {
            // A null moment is resolved at each rendering, so a reused condition compares against
            // the time of that query.
            Timestamp at = moment != null ? moment : efi.nowTimestamp();
            FieldInfo from = field(ed, fromFieldName), thru = field(ed, thruFieldName);
            // From is inclusive and thru exclusive: a record whose fromDate equals the moment is
            // valid, one whose thruDate equals it is not.
            sb.append("((").append(from.sqlExpression).append(" IS NULL OR ").append(from.sqlExpression).append(" <= ?) AND (")
                    .append(thru.sqlExpression).append(" IS NULL OR ").append(thru.sqlExpression).append(" > ?))");
            // The same moment is bound twice, each time typed as the field it is compared with, in
            // placeholder order.
            params.add(new Param(at, from));
            params.add(new Param(at, thru));
        }
    }

    /** A given SQL where clause, used as is. */
    static class WhereCondition extends EntityConditionImpl {
        final String sqlWhere;

        WhereCondition(String sqlWhere) { this.sqlWhere = sqlWhere; }

        @Override
        void collectFields(Set<String> fields) { }

        @Override
        void makeSql(StringBuilder sb, List<Param> params, EntityDefinition ed) {
            // A null or blank clause becomes 1=1; the parentheses keep an OR inside the clause
            // from binding with sibling conditions.
            sb.append('(').append(sqlWhere == null || sqlWhere.isBlank() ? "1=1" : sqlWhere).append(')');
        }
    }
}
