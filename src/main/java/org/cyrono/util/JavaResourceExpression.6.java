package org.cyrono.util;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.UserFacade;
import org.cyrono.context.WebFacade;
import org.cyrono.entity.EntityList;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.entity.EntityDefinition;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityJavaUtil;
import org.cyrono.resource.ResourceReference;

/**
 * Evaluates parsed expression nodes against a context map. Only the property names, static members
 * and operators listed here are handled, and anything else throws Unsupported.
 */
public final class JavaResourceExpression {

    /**
     * A node reads variables only from the map it is given, so one tree can be evaluated against
     * many contexts.
     */
    private interface Node { Object value(Map<String, Object> c); }
    private static final class Unsupported extends RuntimeException {
        /**
         * No message and no suppression, and the stack trace is never filled, so this throw is
         * cheap enough to use as an ordinary "can't evaluate" signal.
         */
        private Unsupported() { super(null, null, false, false); }
    }
    private record Literal(Object constant) implements Node {
        public Object value(Map<String, Object> c) { return constant; } }
    /**
     * optional.get(i) marks a null-safe step into path.get(i), and optional.get(0) is never read.
     * A missing root key gives null, and a null met before a step that is not optional throws
     * NullPointerException.
     */
    private record PathNode(List<String> path, List<Boolean> optional) implements Node {
        public Object value(Map<String, Object> c) {
            Object value = c.get(path.getFirst());
            for (int i = 1; i < path.size(); i++) {
                if (value == null && optional.get(i)) return null;
                value = pathProperty(value, path.get(i));
            }
            return value;
        }
    }
    /**
     * The optional flag only covers a null target. A non-null target with an unknown property
     * still throws Unsupported.
     */
    private record PropertyNode(Node target, String property, boolean optional) implements Node {
        public Object value(Map<String, Object> c) { Object object = target.value(c); return object == null && optional ? null : pathProperty(object, property); }
    }
    /**
     * Order matters. EntityList comes before List, and entity values come before Map.Entry and
     * Map. "class" is answered only after every typed branch has passed.
     */
    private static Object pathProperty(Object object, String property) {
        if (object == null) throw new NullPointerException();
        // tenantId always yields null.
        if (object instanceof ExecutionContext context) return switch (property) { case "user" -> context.getUser(); case "l10n" -> context.getL10n(); case "resource" -> context.getResource(); case "web" -> context.getWeb(); case "factory", "ecfi" -> context.getFactory(); case "entity" -> context.getEntity(); case "service" -> context.getService(); case "screen" -> context.getScreen(); case "message" -> context.getMessage(); case "context" -> context.getContext(); case "artifactExecution" -> context.getArtifactExecution(); case "transaction" -> context.getTransaction(); case "tenantId" -> null; default -> throw new Unsupported(); };
        if (object instanceof EntityDefinition definition) return switch (property) { case "isViewEntity" -> definition.isViewEntity; case "entityInfo" -> definition.entityInfo; default -> throw new Unsupported(); };
        if (object instanceof EntityJavaUtil.EntityInfo info) return switch (property) { case "needsEncrypt" -> info.needsEncrypt; default -> throw new Unsupported(); };
        if (object instanceof EntityFacadeImpl entities) return switch (property) { case "databaseTimeZone" -> entities.getDatabaseTimeZone(); default -> throw new Unsupported(); };
        if (object instanceof WebFacade web) return switch (property) { case "parameters" -> web.getParameters(); case "requestParameters" -> web.getRequestParameters(); case "sessionAttributes" -> web.getSessionAttributes(); case "errorParameters" -> web.getErrorParameters(); case "request" -> web.getRequest(); case "session" -> web.getSession(); default -> throw new Unsupported(); };
        if (object instanceof UserFacade user) return switch (property) { case "userAccount" -> user.getUserAccount(); case "userId" -> user.getUserId(); case "username" -> user.getUsername(); case "visitId" -> user.getVisitId(); case "nowTimestamp" -> user.getNowTimestamp(); case "nowCalendar" -> user.getNowCalendar(); case "clientIp" -> user.getClientIp(); case "context" -> user.getContext(); default -> throw new Unsupported(); };
        if (object instanceof ExecutionContextFactoryImpl factory) return switch (property) { case "confXmlRoot" -> factory.getConfXmlRoot(); case "randomSalt" -> ExecutionContextFactoryImpl.getRandomSalt(); case "passwordHashType" -> factory.getPasswordHashType(); default -> throw new Unsupported(); };
        if (object instanceof ExecutionContextFactoryImpl.WebappInfo info) return switch (property) { case "httpsHost" -> info.getHttpsHost(); case "httpHost" -> info.getHttpHost(); default -> throw new Unsupported(); };
        if (object instanceof ResourceReference reference) return switch (property) { case "exists" -> reference.getExists(); case "location" -> reference.getLocation(); case "text" -> reference.getText(); case "fileName" -> reference.getFileName(); case "contentType" -> reference.getContentType(); case "lastModified" -> reference.getLastModified(); default -> throw new Unsupported(); };
        if (object instanceof FileItem item) return switch (property) { case "size" -> item.getSize(); case "name" -> item.getName(); default -> throw new Unsupported(); };
        if (object instanceof Date date && "time".equals(property)) return date.getTime();
        if (object instanceof EntityList list && property.equals("first")) return list.getFirst();
        // An empty List yields null for "first".
        if (object instanceof List<?> list && "first".equals(property)) return list.isEmpty() ? null : list.getFirst();
        if (object instanceof Collection<?> collection && "size".equals(property)) return collection.size();
        // Any property name on an entity value is read as a field through map lookup.
        if (isEntityValue(object)) return ((Map<?, ?>) object).get(property);
        // Only entries whose class is in java.base expose key and value. Other entries fall
        // through to the Map check, then to "class" or Unsupported.
        if (object instanceof Map.Entry<?, ?> entry && jdk(object)) return switch (property) { case "key" -> entry.getKey(); case "value" -> entry.getValue(); default -> throw new Unsupported(); };
        if (object instanceof Map<?, ?> map) return map.get(property);
        if ("class".equals(property)) return object.getClass();
        if ("name".equals(property) && object instanceof Class<?> type) return type.getName();
        throw new Unsupported();
    }

    /**
     * Both spellings map to the same int because RoundingMode is declared in the same order as the
     * legacy constants. For example, HALF_UP is ordinal 4 and ROUND_HALF_UP is 4. Returns null for
     * an unknown name or class.
     */
    private static Integer roundingConstant(String className, String name) {
        if ("BigDecimal".equals(className)) return switch (name) { case "ROUND_UP" -> java.math.BigDecimal.ROUND_UP; case "ROUND_DOWN" -> java.math.BigDecimal.ROUND_DOWN; case "ROUND_CEILING" -> java.math.BigDecimal.ROUND_CEILING; case "ROUND_FLOOR" -> java.math.BigDecimal.ROUND_FLOOR; case "ROUND_HALF_UP" -> java.math.BigDecimal.ROUND_HALF_UP; case "ROUND_HALF_DOWN" -> java.math.BigDecimal.ROUND_HALF_DOWN; case "ROUND_HALF_EVEN" -> java.math.BigDecimal.ROUND_HALF_EVEN; case "ROUND_UNNECESSARY" -> java.math.BigDecimal.ROUND_UNNECESSARY; default -> null; };
        if ("RoundingMode".equals(className)) return switch (name) { case "UP" -> java.math.RoundingMode.UP.ordinal(); case "DOWN" -> java.math.RoundingMode.DOWN.ordinal(); case "CEILING" -> java.math.RoundingMode.CEILING.ordinal(); case "FLOOR" -> java.math.RoundingMode.FLOOR.ordinal(); case "HALF_UP" -> java.math.RoundingMode.HALF_UP.ordinal(); case "HALF_DOWN" -> java.math.RoundingMode.HALF_DOWN.ordinal(); case "HALF_EVEN" -> java.math.RoundingMode.HALF_EVEN.ordinal(); case "UNNECESSARY" -> java.math.RoundingMode.UNNECESSARY.ordinal(); default -> null; };
        return null;
    }

    private static Integer calendarConstant(String name) {
        // DATE and DAY_OF_MONTH are the same Calendar field.
        return switch (name) { case "ERA" -> Calendar.ERA; case "YEAR" -> Calendar.YEAR; case "MONTH" -> Calendar.MONTH; case "WEEK_OF_YEAR" -> Calendar.WEEK_OF_YEAR; case "WEEK_OF_MONTH" -> Calendar.WEEK_OF_MONTH; case "DATE", "DAY_OF_MONTH" -> Calendar.DATE; case "DAY_OF_YEAR" -> Calendar.DAY_OF_YEAR; case "DAY_OF_WEEK" -> Calendar.DAY_OF_WEEK; case "HOUR" -> Calendar.HOUR; case "HOUR_OF_DAY" -> Calendar.HOUR_OF_DAY; case "MINUTE" -> Calendar.MINUTE; case "SECOND" -> Calendar.SECOND; case "MILLISECOND" -> Calendar.MILLISECOND; default -> null; };
    }

    /**
     * Allow-list keyed by "class#method" and argument count. A short class name works only where
     * it is listed, and any unlisted pair or arity gives false.
     */
    private static boolean staticMethodSupported(String className, String name, int argumentCount) {
        return switch (className + "#" + name) {
            case "java.lang.System#currentTimeMillis", "System#currentTimeMillis" -> argumentCount == 0;
            case "java.lang.System#getenv", "System#getenv" -> argumentCount == 0 || argumentCount == 1;
            case "java.sql.Timestamp#from", "Timestamp#from" -> argumentCount == 1;
            case "java.util.Collections#nCopies", "Collections#nCopies" -> argumentCount == 2;
            case "java.util.regex.Pattern#compile", "Pattern#compile" -> argumentCount == 1 || argumentCount == 2;
            case "java.time.LocalDate#parse" -> argumentCount == 1;
            case "java.time.Instant#now" -> argumentCount == 0;
            case "java.time.Instant#ofEpochMilli" -> argumentCount == 1;
            case "java.time.ZonedDateTime#ofInstant" -> argumentCount == 2;
            case "java.time.ZoneId#systemDefault" -> argumentCount == 0;
            case "org.apache.commons.io.IOUtils#toByteArray" -> argumentCount == 1;
            case "org.cyrono.util.CollectionUtilities#filterMapListByDate", "CollectionUtilities#filterMapListByDate" -> argumentCount == 4 || argumentCount == 5;
            case "org.cyrono.util.ObjectUtilities#toPlainString" -> argumentCount == 1;
            case "org.cyrono.util.StringUtilities#elasticQueryAutoWildcard", "StringUtilities#elasticQueryAutoWildcard", "org.cyrono.util.StringUtilities#prettyToCamelCase", "StringUtilities#prettyToCamelCase" -> argumentCount == 2;
            case "org.cyrono.resource.ResourceReference#isTextFilename" -> argumentCount == 1;
            case "org.cyrono.impl.service.ScheduledJobRunner#isLastRunBeforeLastSchedule" -> argumentCount == 4;
            case "org.cyrono.impl.service.ScheduledJobRunner#getCronDescription" -> argumentCount == 3;
            default -> false;
        };
    }

    /**
     * Returns null when the class or field is not listed.
     */
    private static Object staticField(String className, String field) {
        if ("java.util.regex.Pattern".equals(className) || "Pattern".equals(className)) return switch (field) { case "CASE_INSENSITIVE" -> Pattern.CASE_INSENSITIVE; case "DOTALL" -> Pattern.DOTALL; default -> null; };
        return null;
    }

    private record Unary(Node operand) implements Node {
        public Object value(Map<String, Object> c) { return !truth(operand.value(c)); }
    }
    private record NumericNegate(Node operand) implements Node {
        public Object value(Map<String, Object> c) {
            Object v = operand.value(c);
            if (v == null) return null;
            if (!(v instanceof Number)) throw new Unsupported();
            if (v instanceof Integer i) return -i;
            // a negated literal at the edge of the smaller type keeps that type (e.g. -2147483648 is an int)
            if (v instanceof Long l) {
                if (operand instanceof Literal && l == 2147483648L) return Integer.MIN_VALUE;
                return -l;
            }
            // The same edge rule applies one size up: the literal 9223372036854775808 negates to
            // Long.MIN_VALUE.
            if (v instanceof BigInteger b && operand instanceof Literal && b.equals(BigInteger.ONE.shiftLeft(63))) return Long.MIN_VALUE;
            // Java widens unary minus to int, so the cast keeps the operand's type.
            if (v instanceof Short shortValue) return (short) -shortValue;
            if (v instanceof Byte byteValue) return (byte) -byteValue;
            // Every other number negates through its decimal string, so a Double 1.5 gives the
            // BigDecimal -1.5.
            return new BigDecimal(v.toString()).negate();
        }
    }
    private record Binary(String op, Node left, Node right) implements Node {
        public Object value(Map<String, Object> c) {
            Object a = left.value(c);
            // The right side is evaluated only when the left does not decide the result.
            if (op.equals("||")) return truth(a) || truth(right.value(c));
            if (op.equals("&&")) return truth(a) && truth(right.value(c));
            // When the left value is truthy, it is returned as is rather than as a Boolean.
            if (op.equals("?:")) return truth(a) ? a : right.value(c);
            Object b = right.value(c);
            // Both sides are always evaluated. Numbers are cut to int first, so 3.9 | 1 gives 3.
            if (op.equals("|")) { if (a instanceof Boolean x && b instanceof Boolean y) return x | y; if (a instanceof Number x && b instanceof Number y) return x.intValue() | y.intValue(); throw new Unsupported(); }
            if (op.equals("in") || op.equals("not in")) {
                boolean result;
                if (b instanceof Collection<?> collection) result = collection.contains(a);
                else if (b instanceof Map<?, ?> map) result = map.containsKey(a);
                else if (b != null && b.getClass().isArray()) { result = false; for (int i = 0; i < Array.getLength(b); i++) if (Objects.equals(a, Array.get(b, i))) { result = true; break; } }
                else throw new Unsupported();
                // A null or non-container right side throws before "not in" can negate the result.
                return op.equals("in") ? result : !result;
            }
            if (op.equals("==") || op.equals("!=")) {
                boolean result;
                // null equals only null.
                if (a == null || b == null) result = a == b;
                else if (number(a) && number(b)) result = decimal(a).compareTo(decimal(b)) == 0;
                else if ((a instanceof String && b instanceof String) || (a instanceof Boolean && b instanceof Boolean)) result = a.equals(b);
                else if (a instanceof Character || b instanceof Character) result = String.valueOf(a).equals(String.valueOf(b));
                else throw new Unsupported();
                return op.equals("==") ? result : !result;
            }
            if (op.equals("+")) {
                // On a duplicate key, the right map's value wins.
                if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) { Map<Object, Object> result = new LinkedHashMap<>(x.size() + y.size()); result.putAll(x); result.putAll(y); return result; }
                if (a instanceof List<?> x && b instanceof List<?> y) { List<Object> result = new ArrayList<>(x.size() + y.size()); result.addAll(x); result.addAll(y); return result; }
                // The result keeps the left set's kind. An element a TreeSet cannot compare makes
                // addAll throw, which becomes Unsupported.
                if (a instanceof Set<?> x && b instanceof Collection<?> y) { Set<Object> result = x instanceof TreeSet ? new TreeSet<>(x) : x instanceof LinkedHashSet ? new LinkedHashSet<>(x) : x instanceof HashSet ? new HashSet<>(x) : new LinkedHashSet<>(x); try { result.addAll(y); return result; } catch (RuntimeException e) { throw new Unsupported(); } }
                if (a instanceof List<?> x && b instanceof Collection<?> y) { List<Object> result = new ArrayList<>(x.size() + y.size()); result.addAll(x); result.addAll(y); return result; }
                // A null operand concatenates as "null".
                if (a instanceof String || b instanceof String) { String x = a == null ? "null" : a.toString(); String y = b == null ? "null" : b.toString(); return x + y; }
                if (!number(a) || !number(b)) throw new Unsupported();
                BigDecimal x = decimal(a), y = decimal(b);
                BigDecimal result = x.add(y);
                // Only Integer+Integer stays int and only Long+Long stays long, and overflow
                // throws ArithmeticException (2147483647 + 1). Mixed types give BigDecimal.
                return a instanceof Integer && b instanceof Integer ? result.intValueExact() : a instanceof Long && b instanceof Long ? result.longValueExact() : result;
            }
            // Nulls order first, and the result is always -1, 0 or 1.
            if (op.equals("<=>")) { if (a == null && b == null) return 0; if (a == null) return -1; if (b == null) return 1; if (number(a) && number(b)) return Integer.signum(decimal(a).compareTo(decimal(b))); if (a instanceof Comparable && b instanceof Comparable) try { return Integer.signum(((Comparable)a).compareTo(b)); } catch (RuntimeException e) { throw new Unsupported(); } throw new Unsupported(); }
            // A Date difference is in milliseconds as a long.
            if (op.equals("-") && a instanceof Date x && b instanceof Date y) return x.getTime() - y.getTime();
            // removeAll drops every occurrence, so [1, 1, 2] - [1] gives [2].
            if (op.equals("-") && a instanceof Collection<?> x && b instanceof Collection<?> y) { Collection<Object> result = x instanceof List ? new ArrayList<>(x) : x instanceof TreeSet ? new TreeSet<>(x) : new LinkedHashSet<>(x); try { result.removeAll(y); return result; } catch (RuntimeException e) { throw new Unsupported(); } }
            if (op.equals("-") || op.equals("*") || op.equals("/")) {
                if (!number(a) || !number(b)) throw new Unsupported();
                BigDecimal x = decimal(a), y = decimal(b);
                // A zero divisor is rejected before divide, whatever the scale, such as 0.00.
                if (op.equals("/") && y.compareTo(BigDecimal.ZERO) == 0) throw new Unsupported();
                // DECIMAL128 keeps 34 significant digits, so 1 / 3 gives
                // 0.3333333333333333333333333333333333.
                BigDecimal result = switch (op) { case "-" -> x.subtract(y); case "*" -> x.multiply(y); default -> x.divide(y, MathContext.DECIMAL128); };
                // Division always returns BigDecimal, so 4 / 2 is not an Integer.
                return !op.equals("/") && a instanceof Integer && b instanceof Integer ? result.intValueExact() : !op.equals("/") && a instanceof Long && b instanceof Long ? result.longValueExact() : result;
            }
            // Ordering operators accept numbers only. Strings and dates throw Unsupported.
            if (!number(a) || !number(b)) throw new Unsupported();
            int comparison = decimal(a).compareTo(decimal(b));
            return switch (op) { case ">" -> comparison > 0; case "<" -> comparison < 0; case ">=" -> comparison >= 0; case "<=" -> comparison <= 0; default -> throw new Unsupported(); };
        }
    }

    // true when the value's class belongs to the JDK's java.base module
    private static boolean jdk(Object value) { return value.getClass().getModule() == Object.class.getModule(); }
    // entity values and lists are recognized by interface name, through superclasses and superinterfaces
    private static boolean isEntityValue(Object value) { if (!(value instanceof Map)) return false; for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) for (Class<?> iface : type.getInterfaces()) if (hasEntityValueName(iface)) return true; return false; }
    /**
     * Recurses through superinterfaces because the name may sit on an interface inherited by
     * another interface.
     */
    private static boolean hasEntityValueName(Class<?> type) { if ("org.cyrono.entity.EntityValue".equals(type.getName())) return true; for (Class<?> iface : type.getInterfaces()) if (hasEntityValueName(iface)) return true; return false; }
    private static boolean isEntityList(Object value) { if (!(value instanceof List)) return false; for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) for (Class<?> iface : type.getInterfaces()) if (hasEntityListName(iface)) return true; return false; }
    private static boolean hasEntityListName(Class<?> type) { if ("org.cyrono.entity.EntityList".equals(type.getName())) return true; for (Class<?> iface : type.getInterfaces()) if (hasEntityListName(iface)) return true; return false; }
}
