/*
 * Describes each entity, field and relationship as read from the definitions, and maps a field's
 * type string to three things: a column type for DDL (sqlType), an internal category code
 * (category) and a JDBC type code (sqlTypeCode). The category is worked out once in each
 * FieldInfo, and every later step uses it. convert coerces Java values to the category's Java
 * type, setParameter converts again and then binds to a PreparedStatement, and getResultValue
 * reads a column back with the matching getter. Column names come from field names through
 * camelToUpperSnake and are double-quoted by quote, so generated SQL depends on that exact
 * upper-case form.
 */
package org.cyrono.impl.entity;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper types of the entity engine: the per-entity, per-field and per-relationship information read
 * from the entity definitions, and the conversions between field types, Java values and JDBC.
 */
public class EntityJavaUtil {
    /**
     * Category codes kept in FieldInfo.category. Any type that category does not map to one of the
     * others falls to STRING, so unknown types convert and bind as text.
     */
    static final int STRING = 1, TIMESTAMP = 2, DATE = 3, TIME = 4, LONG = 5, DECIMAL = 6, DOUBLE = 7, BYTES = 8;

    /** Information about a whole entity. */
    public static class EntityInfo {
        /** True when any field of the entity has encrypt="true". */
        public boolean needsEncrypt;
        /** True when the entity has cache="true". */
        public boolean cache;
        /** True for a view entity with an aliased field that has a function (sum, count, ...). */
        public boolean hasFunctionAlias;
    }

    /** Information about one field (or view-entity alias). */
    public static class FieldInfo {
        public final String name;
        public final String type;
        public final String columnName;
        public final boolean isPk;
        public boolean enableLocalization;
        public boolean encrypt;
        /** The allow-html of this field's entity-auto parameter (none when not set). */
        public String allowHtml;
        /** For view-entity aliases: the member entity alias, the member field name and the function. */
        public String entityAlias, memberFieldName, function;
        /** The SQL expression selecting this field (quoted column, or alias-qualified column, or function). */
        public String sqlExpression;
        /**
         * Computed from type once in the constructor; a null or unrecognised type gives STRING.
         */
        final int category;

        /**
         * Derives the column at construction: orderItemSeqId gives columnName ORDER_ITEM_SEQ_ID
         * and sqlExpression "ORDER_ITEM_SEQ_ID" in double quotes. sqlExpression is left writable
         * so an alias-qualified column or a function can replace it, while columnName stays final.
         */
        FieldInfo(String name, String type, boolean isPk) {
            this.name = name;
            this.type = type;
            this.isPk = isPk;
            this.columnName = camelToUpperSnake(name);
            this.category = category(type);
            this.sqlExpression = quote(columnName);
        }
    }

    /** Information about one relationship. */
    public static class RelationshipInfo {
        public final String type;
        public final String title;
        public final String relatedEntityName;
        public final String relationshipName;
        /** Field of this entity to field of the related entity. */
        public final Map<String, String> keyMap;
        /** Optional second name of the relationship (definition attribute short-alias), e.g. "part". */
        public String shortAlias;

        RelationshipInfo(String type, String title, String relatedEntityName, Map<String, String> keyMap) {
            this.type = type;
            // A null title becomes "" so relationshipName is just the short entity name.
            this.title = title == null ? "" : title;
            this.relatedEntityName = relatedEntityName;
            // A null key map becomes an empty one, so a related find built from it adds no
            // conditions.
            this.keyMap = keyMap == null ? new LinkedHashMap<>() : keyMap;
            // Takes the part after the last dot. With no dot, lastIndexOf gives -1 and the
            // substring starts at 0, so the whole name is kept; title "Parent" and related
            // "a.b.Item" give "ParentItem".
            String shortName = relatedEntityName.substring(relatedEntityName.lastIndexOf('.') + 1);
            this.relationshipName = this.title + shortName;
        }

        /**
         * Any type other than exactly "many", null included, counts as type one.
         */
        public boolean isTypeOne() { return !"many".equals(type); }
    }

    /** OrderHeader gives ORDER_HEADER; orderItemSeqId gives ORDER_ITEM_SEQ_ID. */
    public static String camelToUpperSnake(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An underscore goes in only before an uppercase letter that follows a lowercase
            // letter or digit, so runs of capitals stay joined: URLPath gives URLPATH, and item2Id
            // gives ITEM2_ID.
            if (Character.isUpperCase(c) && i > 0 && (Character.isLowerCase(name.charAt(i - 1))
                    || Character.isDigit(name.charAt(i - 1)))) sb.append('_');
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /**
     * Double quotes make a delimited identifier, which standard SQL matches case-sensitively, so
     * table and column names must exist in exactly this upper-snake form.
     */
    static String quote(String identifier) { return '"' + identifier + '"'; }

    /**
     * Gives the column type used when creating tables. Unlike category, a null or unknown type
     * throws here instead of falling back to text.
     */
    static String sqlType(String type) {
        switch (type == null ? "" : type) {
            case "id": return "VARCHAR(40)";
            case "id-long": return "VARCHAR(255)";
            case "text-indicator": return "CHAR(1)";
            case "text-short": return "VARCHAR(63)";
            case "text-medium": return "VARCHAR(255)";
            case "text-long": return "VARCHAR(4000)";
            case "text-very-long": return "CLOB";
            case "date": return "DATE";
            case "time": return "TIME";
            case "date-time": return "TIMESTAMP";
            case "number-integer": return "BIGINT";
            case "number-decimal": return "DECIMAL(26,6)";
            case "number-float": return "DOUBLE";
            case "currency-amount": return "DECIMAL(24,4)";
            case "currency-precise": return "DECIMAL(25,5)";
            case "binary-very-long": return "BLOB";
            default: throw new IllegalArgumentException("Unknown field type " + type);
        }
    }

    static int category(String type) {
        switch (type == null ? "" : type) {
            case "date": return DATE;
            case "time": return TIME;
            case "date-time": return TIMESTAMP;
            case "number-integer": return LONG;
            // The three decimal types share one category and differ only in column scale.
            // getResultValue checks fi.type to treat number-decimal apart from the currency types.
            case "number-decimal": case "currency-amount": case "currency-precise": return DECIMAL;
            case "number-float": return DOUBLE;
            case "binary-very-long": return BYTES;
            default: return STRING;
        }
    }

    /**
     * Used for setNull so a null is bound with the column's JDBC type; STRING and unknown codes
     * give VARCHAR.
     */
    static int sqlTypeCode(int category) {
        switch (category) {
            case TIMESTAMP: return Types.TIMESTAMP;
            case DATE: return Types.DATE;
            case TIME: return Types.TIME;
            case LONG: return Types.BIGINT;
            case DECIMAL: return Types.DECIMAL;
            case DOUBLE: return Types.DOUBLE;
            case BYTES: return Types.BLOB;
            default: return Types.VARCHAR;
        }
    }

    /**
     * Converts a value to the Java type of the field (String, Timestamp, java.sql.Date, Time, Long,
     * BigDecimal, Double, byte[]). An empty string for a non-text field gives null. A value that does
     * not convert is returned unchanged.
     */
    static Object convert(FieldInfo fi, Object value) {
        // A null value is returned as null, and a null FieldInfo returns the value unchanged.
        // Every other case runs inside the try, so a failing parse yields the original object:
        // "abc" for a number-integer field stays the String "abc".
        if (value == null || fi == null) return value;
        try {
            switch (fi.category) {
                case STRING:
                    if (value instanceof String) return value;
                    // Booleans become Y/N only for text-indicator; for other text types they fall
                    // to the toString below and become "true" or "false".
                    if (value instanceof Boolean b && "text-indicator".equals(fi.type)) return b ? "Y" : "N";
                    // toPlainString avoids exponent notation: a BigDecimal of 1E+3 is stored as
                    // "1000", not "1E+3".
                    if (value instanceof BigDecimal bd) return bd.toPlainString();
                    if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                            || value instanceof java.util.Date || value instanceof Character || value instanceof Enum)
                        return value.toString();
                    // Other objects, such as a Map or List, are returned as they are.
                    return value;
                case TIMESTAMP: {
                    if (value instanceof Timestamp) return value;
                    // Comes after the Timestamp check because Timestamp is a java.util.Date;
                    // java.sql.Date and Time land here and become Timestamps at the same epoch
                    // millis.
                    if (value instanceof java.util.Date d) return new Timestamp(d.getTime());
                    // A number is taken as epoch milliseconds.
                    if (value instanceof Number n) return new Timestamp(n.longValue());
                    if (value instanceof LocalDateTime ldt) return Timestamp.valueOf(ldt);
                    // Timestamp.valueOf reads the LocalDateTime in the JVM default time zone, so a
                    // LocalDate becomes local midnight.
                    if (value instanceof LocalDate ld) return Timestamp.valueOf(ld.atStartOfDay());
                    if (value instanceof OffsetDateTime odt) return Timestamp.from(odt.toInstant());
                    if (value instanceof ZonedDateTime zdt) return Timestamp.from(zdt.toInstant());
                    if (value instanceof CharSequence cs) return parseTimestamp(cs.toString().trim(), value);
                    return value;
                }
                case DATE: {
                    if (value instanceof Date) return value;
                    // Checked before java.util.Date so that only the calendar date is kept. The
                    // broader branch below would carry the time-of-day millis into the Date.
                    if (value instanceof Timestamp ts) return Date.valueOf(ts.toLocalDateTime().toLocalDate());
                    if (value instanceof java.util.Date d) return new Date(d.getTime());
                    if (value instanceof LocalDate ld) return Date.valueOf(ld);
                    if (value instanceof LocalDateTime ldt) return Date.valueOf(ldt.toLocalDate());
                    if (value instanceof Number n) return new Date(n.longValue());
                    if (value instanceof CharSequence cs) {
                        String s = cs.toString().trim();
                        if (s.isEmpty()) return null;
                        // Nine or more digits are epoch millis. A shorter digit string such as
                        // "12345678" goes to Date.valueOf, which throws, so the string is returned
                        // unchanged.
                        if (s.matches("-?\\d{9,}")) return new Date(Long.parseLong(s));
                        // Text longer than ten characters is cut to its first ten, so a
                        // date-and-time string keeps only its yyyy-mm-dd part.
                        return Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
                    }
                    return value;
                }
                case TIME: {
                    if (value instanceof Time) return value;
                    if (value instanceof java.util.Date d) return new Time(d.getTime());
                    if (value instanceof LocalTime lt) return Time.valueOf(lt);
                    if (value instanceof CharSequence cs) {
                        String s = cs.toString().trim();
                        if (s.isEmpty()) return null;
                        // A five-character "hh:mm" gets ":00" added because Time.valueOf needs
                        // hh:mm:ss.
                        return Time.valueOf(s.length() == 5 ? s + ":00" : s);
                    }
                    return value;
                }
                case LONG: {
                    if (value instanceof Long) return value;
                    if (value instanceof Number n) return n.longValue();
                    if (value instanceof CharSequence cs) {
                        String s = cs.toString().trim();
                        if (s.isEmpty()) return null;
                        // Parsed through BigDecimal so decimals and exponents are accepted: "12.9"
                        // gives 12 (truncated toward zero) and "1e3" gives 1000.
                        return new BigDecimal(s).longValue();
                    }
                    return value;
                }
                case DECIMAL: {
                    if (value instanceof BigDecimal) return value;
                    // BigDecimal.valueOf goes through the double's shortest decimal string, so
                    // 0.1d gives 0.1. A Float is widened first, so 0.1f gives 0.10000000149011612.
                    if (value instanceof Double || value instanceof Float) return BigDecimal.valueOf(((Number) value).doubleValue());
                    // Other numbers go through toString, which is exact for Integer, Long and
                    // BigInteger.
                    if (value instanceof Number n) return new BigDecimal(n.toString());
                    if (value instanceof CharSequence cs) {
                        String s = cs.toString().trim();
                        if (s.isEmpty()) return null;
                        return new BigDecimal(s);
                    }
                    return value;
                }
                case DOUBLE: {
                    if (value instanceof Double) return value;
                    if (value instanceof Number n) return n.doubleValue();
                    if (value instanceof CharSequence cs) {
                        String s = cs.toString().trim();
                        if (s.isEmpty()) return null;
                        return Double.valueOf(s);
                    }
                    return value;
                }
                case BYTES: {
                    if (value instanceof byte[]) return value;
                    // Blob positions are 1-based, and the length is cast to int.
                    if (value instanceof Blob blob) return blob.getBytes(1, (int) blob.length());
                    if (value instanceof CharSequence cs) {
                        String s = cs.toString();
                        // Text is tried as Base64 first and, if that fails, the untrimmed text's
                        // UTF-8 bytes are used. Text that happens to be valid Base64, such as
                        // "abcd", is decoded to three bytes rather than kept as characters.
                        try { return Base64.getDecoder().decode(s.trim()); }
                        catch (IllegalArgumentException e) { return s.getBytes(StandardCharsets.UTF_8); }
                    }
                    return value;
                }
                default: return value;
            }
        } catch (RuntimeException | SQLException e) {
            return value;
        }
    }

    /**
     * Tried in this order: empty gives null; nine or more digits give epoch millis; a bare
     * yyyy-mm-dd gives midnight; yyyy-mm-dd hh:mm (T or space) gets ":00"; a T form ending in Z or
     * an offset is parsed as OffsetDateTime; anything else has T replaced by a space for
     * Timestamp.valueOf. A parse failure throws to convert, which then returns the original value.
     */
    private static Object parseTimestamp(String s, Object original) {
        if (s.isEmpty()) return null;
        if (s.matches("-?\\d{9,}")) return new Timestamp(Long.parseLong(s));
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) return Timestamp.valueOf(s + " 00:00:00");
        if (s.matches("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}")) s = s + ":00";
        if (s.matches(".*(Z|[+-]\\d{2}:?\\d{2})$") && s.contains("T")) return Timestamp.from(OffsetDateTime.parse(s).toInstant());
        return Timestamp.valueOf(s.replace('T', ' '));
    }

    static Object getResultValue(ResultSet rs, int index, FieldInfo fi) throws SQLException {
        switch (fi.category) {
            case TIMESTAMP: return rs.getTimestamp(index);
            case DATE: return rs.getDate(index);
            case TIME: return rs.getTime(index);
            // getLong returns 0 for SQL NULL, so wasNull is checked to give null instead; the same
            // applies to getDouble below.
            case LONG: { long v = rs.getLong(index); return rs.wasNull() ? null : v; }
            case DECIMAL: {
                // number-decimal is stored at scale 6: read without the padding zeros, so 2 stays 2 and 1.5 stays 1.5
                BigDecimal v = rs.getBigDecimal(index);
                // Only number-decimal is trimmed; the currency types keep the column scale, so 5
                // stored as currency-amount reads back as 5.0000.
                if (v == null || !"number-decimal".equals(fi.type)) return v;
                v = v.stripTrailingZeros();
                // stripTrailingZeros turns 100.000000 into 1E+2 (scale -2); setScale(0) brings it
                // back to 100.
                return v.scale() < 0 ? v.setScale(0) : v;
            }
            case DOUBLE: { double v = rs.getDouble(index); return rs.wasNull() ? null : v; }
            case BYTES: return rs.getBytes(index);
            default: return rs.getString(index);
        }
    }

    static void setParameter(PreparedStatement ps, int index, Object value, FieldInfo fi) throws SQLException {
        // Converting first means text or java.time values bind with the field's Java type. Without
        // a FieldInfo the value is bound as given, and a null is bound as VARCHAR.
        if (fi != null) value = convert(fi, value);
        if (value == null) {
            ps.setNull(index, fi == null ? Types.VARCHAR : sqlTypeCode(fi.category));
        } else if (value instanceof java.util.Date && !(value instanceof Timestamp) && !(value instanceof Date)
                && !(value instanceof Time)) {
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else if (value instanceof Boolean b && fi != null && fi.category == STRING) {
            ps.setString(index, b ? "Y" : "N");
        } else {
            // Everything else is bound by setObject, which leaves the SQL mapping to the driver.
            ps.setObject(index, value);
        }
    }
}
