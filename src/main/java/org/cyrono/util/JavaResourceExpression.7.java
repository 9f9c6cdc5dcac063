package org.cyrono.util;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityListImpl;

/**
 * Parses a restricted expression syntax into a tree of Node objects. Anything outside the
 * supported subset throws Unsupported during parsing or evaluation rather than falling back.
 */
public final class JavaResourceExpression {

    private interface Node { Object value(Map<String, Object> context); }

    /**
     * These names are callable only bare, with no target (parts.size() == 1). Their argument
     * counts are checked at parse time in atom().
     */
    private static final Set<String> FREE_FUNCTIONS = Set.of("countChars","getRandomString","prettyJson","masker",
            "removeNonAlphaNumeric","findFirstNumber","stdDevMaxFromMapField","elasticQueryAutoWildcard","prettyToCamelCase");

    private record Literal(Object constant) implements Node {
        public Object value(Map<String, Object> context) { return constant; }
    }
    /**
     * Only the chosen branch is evaluated, so the other branch's errors or side effects never
     * happen.
     */
    private record ConditionalNode(Node condition, Node whenTrue, Node whenFalse) implements Node {
        public Object value(Map<String, Object> context) {
            return (truth(condition.value(context)) ? whenTrue : whenFalse).value(context);
        }
    }
    private record StringCastNode(Node source) implements Node {
        public Object value(Map<String, Object> context) {
            Object value = source.value(context);
            if (value == null) return null;
            // Only exact integer and big-number types pass number(), so a Double or Float operand
            // throws here instead of being stringified.
            if (value instanceof String || value instanceof Character || value instanceof Boolean || number(value))
                return String.valueOf(value);
            throw new Unsupported();
        }
    }
    private record ListNode(List<Node> items) implements Node {
        public Object value(Map<String, Object> context) {
            List<Object> result = new ArrayList<>(items.size());
            for (Node item : items) result.add(item.value(context));
            return result;
        }
    }
    private record MapEntryNode(Node key, Node value) { }
    private record MapNode(List<MapEntryNode> entries) implements Node {
        public Object value(Map<String, Object> context) {
            // LinkedHashMap keeps literal order. A repeated key keeps its first position but takes
            // the last value.
            Map<Object, Object> result = new LinkedHashMap<>(entries.size());
            for (MapEntryNode entry : entries) result.put(entry.key().value(context), entry.value().value(context));
            return result;
        }
    }
    private record ListCastNode(Node source) implements Node {
        public Object value(Map<String, Object> context) {
            Object input = source.value(context);
            // An existing List is returned as the same instance, not copied. Other collections and
            // arrays always produce a new ArrayList.
            if (input == null || input instanceof List) return input;
            if (input instanceof Collection<?> collection) return new ArrayList<>(collection);
            if (input instanceof Object[] array) return new ArrayList<>(Arrays.asList(array));
            // Primitive arrays are not Object[], so they are read element by element through
            // reflection, which boxes each value.
            if (input.getClass().isArray()) {
                List<Object> result = new ArrayList<>();
                for (int i = 0; i < Array.getLength(input); i++) result.add(Array.get(input, i));
                return result;
            }
            throw new Unsupported();
        }
    }
    private record BooleanCastNode(Node source) implements Node {
        public Object value(Map<String, Object> context) { return truth(source.value(context)); }
    }
    private record SecureRandomConstructorNode() implements Node {
        public Object value(Map<String, Object> context) { return new SecureRandom(); }
    }
    private record EntityListConstructorNode(Node argument) implements Node {
        public Object value(Map<String, Object> context) {
            Object entity = argument.value(context);
            if (!(entity instanceof EntityFacadeImpl efi)) throw new Unsupported();
            return new EntityListImpl(efi);
        }
    }
    private record PathNode(List<String> path, List<Boolean> optional) implements Node {
        public Object value(Map<String, Object> context) {
            Object result = context.get(path.getFirst());
            for (int i = 1; i < path.size(); i++) {
                // The first segment is never optional. A null stops the walk only when the segment
                // after it was written with "?."; otherwise the null is handed to pathProperty.
                if (result == null && optional.get(i)) return null;
                result = pathProperty(result, path.get(i));
            }
            return result;
        }
    }
    private record Unary(Node operand) implements Node {
        public Object value(Map<String, Object> context) { return !truth(operand.value(context)); }
    }
    private record NumericNegate(Node operand) implements Node {
        public Object value(Map<String, Object> context) {
            Object value = operand.value(context);
            if (value == null) return null;
            if (!(value instanceof Number)) throw new Unsupported();
            if (value instanceof Integer i) return -i;
            if (value instanceof Long l) {
                // -2147483648 is parsed as the negation of the long literal 2147483648; the result fits an int
                if (operand instanceof Literal && l.longValue() == 2_147_483_648L) return Integer.MIN_VALUE;
                return -l;
            }
            if (value instanceof BigInteger bi) {
                // likewise the negated literal 2^63 fits a long
                if (operand instanceof Literal && bi.equals(BigInteger.ONE.shiftLeft(63))) return Long.MIN_VALUE;
            }
            // Unary minus promotes to int, so the cast restores the original width.
            if (value instanceof Short s) return (short) -s;
            if (value instanceof Byte b) return (byte) -b;
            // Double, Float and other Number types are negated as BigDecimal, so the result type
            // changes.
            return decimal(value).negate();
        }
    }
    private static boolean number(Object value) {
        // Exact class checks on BigInteger and BigDecimal leave their subclasses out.
        return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value != null && (value.getClass() == BigInteger.class || value.getClass() == BigDecimal.class);
    }
    /**
     * The sum is exact in BigDecimal. The result takes the widest type seen, in the order
     * BigDecimal, BigInteger, Double, Float, Long, then Integer. For example, [1, 2L] gives 3L and
     * [1, 2.5d] gives 3.5d. An empty input gives Integer 0, and Short or Byte inputs alone give an
     * Integer.
     */
    private static Object sumNumbers(Iterable<?> values) {
        BigDecimal total = BigDecimal.ZERO; boolean any = false; boolean bd=false,bi=false,db=false,fl=false,ln=false;
        for (Object value : values) {
            if (!(value instanceof Number number)) throw new Unsupported();
            any = true;
            bd |= number instanceof BigDecimal; bi |= number instanceof BigInteger;
            db |= number instanceof Double; fl |= number instanceof Float; ln |= number instanceof Long;
            // NaN and infinities have no BigDecimal form, so they end up as Unsupported.
            try { total = total.add(new BigDecimal(number.toString())); } catch (NumberFormatException ex) { throw new Unsupported(); }
        }
        if (!any) return 0;
        if (bd) return total;
        if (bi) return total.toBigIntegerExact();
        if (db) return total.doubleValue();
        if (fl) return total.floatValue();
        if (ln) return total.longValueExact();
        // intValueExact and longValueExact throw ArithmeticException when the total leaves the
        // range, e.g. Integer.MAX_VALUE + 1.
        return total.intValueExact();
    }
    private static BigDecimal decimal(Object value) {
        return new BigDecimal(value.toString());
    }
    private static RoundingMode roundingMode(Object rounding) {
        if (rounding instanceof RoundingMode mode) return mode;
        // Numbers follow the order of the legacy BigDecimal.ROUND_* codes, 0 = UP through 7 =
        // UNNECESSARY. Any other number is rejected.
        if (rounding instanceof Number roundingNumber) return switch (roundingNumber.intValue()) {
            case 0 -> RoundingMode.UP; case 1 -> RoundingMode.DOWN; case 2 -> RoundingMode.CEILING; case 3 -> RoundingMode.FLOOR;
            case 4 -> RoundingMode.HALF_UP; case 5 -> RoundingMode.HALF_DOWN; case 6 -> RoundingMode.HALF_EVEN; case 7 -> RoundingMode.UNNECESSARY;
            default -> throw new Unsupported(); };
        throw new Unsupported(); }
    /**
     * Truthiness: null, false, '\0', 0, NaN and empty strings, collections, maps or arrays are
     * false. Entity lists and values are tested before the jdk() check because it would otherwise
     * reject them. Dates and Calendars are always true.
     */
    private static boolean truth(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean b) return b;
        if (value instanceof Character c) return c != 0;
        if (value instanceof Number number) { double n = number.doubleValue(); return n != 0 && !Double.isNaN(n); }
        if (value.getClass().isArray()) return Array.getLength(value) != 0;
        if (isEntityList(value)) return !((List) value).isEmpty();
        if (isEntityValue(value)) return !((Map) value).isEmpty();
        if (value instanceof Date || value instanceof Calendar) return true;
        if (!jdk(value)) throw new Unsupported();
        if (value instanceof CharSequence s) return !s.isEmpty();
        if (value instanceof Collection<?> c) return !c.isEmpty();
        if (value instanceof Map<?, ?> m) return !m.isEmpty();
        throw new Unsupported();
    }
    private static boolean identifierStart(char c) { return c == '_' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'; }
    private static boolean identifierPart(char c) { return identifierStart(c) || c >= '0' && c <= '9'; }
    /**
     * No message, cause, suppression or stack trace keeps throwing cheap. The parser throws and
     * catches this to backtrack.
     */
    private static final class Unsupported extends RuntimeException {
        private Unsupported() { super(null, null, false, false); }
    }

    private static final class Parser {
        /**
         * nodes caps the total number of binary, ternary and cast nodes at 128. depth caps
         * unary/parenthesis nesting at 64. Both bound tree size and recursion.
         */
        final String text; int index; int depth; int nodes;
        Parser(String text) { this.text = text; }
        void space() { while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++; }
        boolean take(String token) {
            space(); if (!text.startsWith(token, index)) return false; index += token.length(); return true; }
        /**
         * Matches a single '|' only, so "||" is left for or().
         */
        boolean takeBitOr() {
            space(); if (index >= text.length()) return false;
            if (text.charAt(index) != '|') return false; if (index + 1 < text.length() && text.charAt(index + 1) == '|') return false;
            index++; return true;
        }
        Node or() { Node a = and(); while (take("||")) a = binary("||", a, and());
            // "?:" must be tried before "?" or the elvis form would be read as a ternary missing
            // its true branch.
            if (take("?:")) a = binary("?:", a, or()); else if (take("?")) { if (++nodes > 128) throw new Unsupported();
                Node whenTrue = or(); if (!take(":")) throw new Unsupported(); a = new ConditionalNode(a, whenTrue, or()); } return a; }
        Node and() { Node a = bitwiseOr(); while (take("&&")) a = binary("&&", a, bitwiseOr()); return a; }
        Node bitwiseOr() { Node a = compare(); while (takeBitOr()) a = binary("|", a, compare()); return a; }
        Node binary(String op, Node a, Node b) { if (++nodes > 128) throw new Unsupported(); return new Binary(op, a, b); }
        Node compare() {
            Node a = additive(); if (takeWord("instanceof")) { space(); int start = index;
                if (index >= text.length() || !identifierStart(text.charAt(index))) throw new Unsupported();
                while (index < text.length() && (identifierPart(text.charAt(index)) || text.charAt(index) == '.')) index++;
                String type = text.substring(start, index);
                if (type.isEmpty() || type.endsWith(".")) throw new Unsupported(); return new InstanceOfNode(a, type); }
            // Longer operators come first so "<=>" and "<=" are not consumed as "<".
            for (String op : new String[] { "<=>", "==", "!=", ">=", "<=", ">", "<" }) if (take(op)) return binary(op, a, additive());
            // The right-hand side of in / not in is parsed at cast level, so "a in b + c" takes
            // only b.
            if (takeWord("not") && takeWord("in")) return binary("not in", a, cast());
            if (takeWord("in")) return binary("in", a, cast());
            return a;
        }
        Node additive() { Node a = multiplicative(); while (true) { if (take("+")) a = binary("+", a, multiplicative()); else if (take("-")) a = binary("-", a, multiplicative()); else return a; } }
        Node multiplicative() { Node a = cast(); while (true) { if (take("*")) a = binary("*", a, cast()); else if (take("/")) a = binary("/", a, cast()); else return a; } }
        /**
         * Casts may chain, e.g. "x as String as List". Each one counts toward the node limit.
         */
        Node cast() { Node result = unary();
            while (takeWord("as")) {
                if (++nodes > 128) throw new Unsupported();
                if (takeWord("List")) result = new ListCastNode(result);
                else if (takeWord("String")) result = new StringCastNode(result);
                else if (takeWord("boolean") || takeWord("Boolean")) result = new BooleanCastNode(result);
                else {
                    Class<?> type = null; String[] names = {"int","Integer","long","Long","BigDecimal","BigInteger","double","Double","float","Float","short","Short","byte","Byte"};
                    Class<?>[] types = {int.class,Integer.class,long.class,Long.class,BigDecimal.class,BigInteger.class,double.class,Double.class,float.class,Float.class,short.class,Short.class,byte.class,Byte.class};
                    for (int i = 0; i < names.length; i++) if (takeWord(names[i])) { type = types[i]; break; }
                    if (type == null) throw new Unsupported();
                    result = new NumericCastNode(result, type);
                }
            }
            return result; }
        /**
         * depth is restored in finally so a thrown Unsupported leaves the counter consistent for a
         * backtracking caller.
         */
        Node unary() { if (++depth > 64) throw new Unsupported(); try {
            if (take("!")) return new Unary(unary()); if (take("-")) return new NumericNegate(unary());
            // "(" may open a String cast, a numeric cast or a grouped expression. Each attempt
            // rewinds to saved before the next.
            if (take("(")) { int saved = index;
                if ((takeWord("String") || takeWord("java.lang.String")) && take(")")) return new StringCastNode(unary());
                index = saved; Class<?> type = null;
                String[] names = {"int","Integer","long","Long","BigDecimal","BigInteger","double","Double","float","Float","short","Short","byte","Byte"};
                Class<?>[] types = {int.class,Integer.class,long.class,Long.class,BigDecimal.class,BigInteger.class,double.class,Double.class,float.class,Float.class,short.class,Short.class,byte.class,Byte.class};
                for (int i = 0; i < names.length; i++) if (takeWord(names[i])) { type = types[i]; break; }
                if (type != null && take(")")) return new NumericCastNode(unary(), type);
                index = saved; Node n = or(); if (!take(")")) throw new Unsupported(); return indexed(n);
            }
            return atom(); } finally { depth--; } }
        Node atom() {
            space(); if (index >= text.length()) throw new Unsupported();
            if (takeWord("new")) {
                int saved = index; String name = identifier();
                // Simple collection names are tried first. Other class names must be fully
                // qualified, except BigDecimal and Timestamp.
                if (Set.of("ArrayList","LinkedList","HashSet","LinkedHashSet","TreeSet","LinkedHashMap","HashMap","TreeMap").contains(name) && take("(")) {
                    Node argument = null; if (!take(")")) { argument = or(); if (!take(")")) throw new Unsupported(); }
                    return indexed(new CollectionConstructorNode(name, argument));
                }
                index = saved;
                List<String> classParts = new ArrayList<>(); classParts.add(identifier());
                while (take(".")) classParts.add(identifier()); String className = String.join(".", classParts);
                if ("java.security.SecureRandom".equals(className) && take("(") && take(")"))
                    return indexed(new SecureRandomConstructorNode());
                if (("BigDecimal".equals(className) || "java.math.BigDecimal".equals(className)
                        || "Timestamp".equals(className) || "java.sql.Timestamp".equals(className)) && take("(")) {
                    Node argument = or(); if (!take(")")) throw new Unsupported();
                    // Qualified and simple spellings normalize to one kind name.
                    return indexed(new ScalarConstructorNode(className.endsWith("Timestamp") ? "Timestamp" : "BigDecimal", argument));
                }
                if ("org.cyrono.impl.entity.EntityListImpl".equals(className) && take("(")) {
                    Node argument = or(); if (!take(")")) throw new Unsupported();
                    return indexed(new EntityListConstructorNode(argument));
                }
                if ("java.sql.Date".equals(className) && take("(")) {
                    Node argument = or(); if (!take(")")) throw new Unsupported();
                    return indexed(new ScalarConstructorNode("Date", argument));
                }
                if (("org.cyrono.impl.util.ElFinderConnector".equals(className) || "org.cyrono.impl.util.SimpleSgmlReader".equals(className)) && take("(")) {
                    return indexed(new KnownConstructorNode(className, List.copyOf(argumentList())));
                }
                throw new Unsupported();
            }
            char c = text.charAt(index);
            if (c == '\'' || c == '"') return stringPostfix(quoted());
            if (c == '-' || c >= '0' && c <= '9') return indexed(numeric());
            if (c == '[') {
                index++; space(); List<Node> items = new ArrayList<>();
                if (take("]")) return indexed(new ListNode(List.of()));
                int mapStart = index;
                // try a map literal first, fall back to a list literal
                try { Node key = mapKey(); if (take(":")) { List<MapEntryNode> entries = new ArrayList<>();
                    entries.add(new MapEntryNode(key, or()));
                    while (!take("]")) { if (!take(",")) throw new Unsupported();
                        // A trailing comma is accepted in a map literal. The list branch below
                        // requires an item after every comma.
                        if (take("]")) return indexed(new MapNode(List.copyOf(entries)));
                        Node nextKey = mapKey(); if (!take(":")) throw new Unsupported();
                        entries.add(new MapEntryNode(nextKey, or())); }
                    return indexed(new MapNode(List.copyOf(entries))); } }
                catch (Unsupported ignore) { }
                index = mapStart; if (take(":")) { if (!take("]")) throw new Unsupported();
                    return indexed(new MapNode(List.of())); }
                do { items.add(or()); space(); if (take("]")) return indexed(new ListNode(List.copyOf(items))); } while (take(",")); throw new Unsupported();
            }
            String identifier = identifier();
            if (identifier.equals("true")) return new Literal(true);
            if (identifier.equals("false")) return new Literal(false);
            if (identifier.equals("null")) return new Literal(null);
            if (identifier.equals("BigDecimal") || identifier.equals("RoundingMode")) {
                if (!take(".")) throw new Unsupported(); String constant = identifier();
                // ONE, ZERO and TEN become BigDecimal literals. Any other BigDecimal.X, and every
                // RoundingMode.X, becomes an Integer code that roundingMode() accepts.
                if ("BigDecimal".equals(identifier)) { BigDecimal decimal = switch (constant) { case "ONE" -> BigDecimal.ONE; case "ZERO" -> BigDecimal.ZERO; case "TEN" -> BigDecimal.TEN; default -> null; };
                    if (decimal != null) return stringPostfix(new Literal(decimal)); }
                Integer mode = roundingConstant(identifier, constant); if (mode == null) throw new Unsupported();
                return new Literal(mode);
            }
            if (identifier.equals("Calendar")) { if (!take(".")) throw new Unsupported(); Integer field = calendarConstant(identifier()); if (field == null) throw new Unsupported(); return new Literal(field); }
            List<String> parts = new ArrayList<>(); parts.add(identifier); List<Boolean> optional = new ArrayList<>(); optional.add(false);
            while (true) {
                boolean isOptional = take("?."); if (!(isOptional || take("."))) break;
                parts.add(propertyName()); optional.add(isOptional);
            }
            Node path = new PathNode(List.copyOf(parts), List.copyOf(optional));
            // "x.method({ ... })" is a closure call. Otherwise the arguments are parsed normally.
            if (take("(")) { space(); String method = parts.getLast();
                if (parts.size() >= 2 && closureMethod(method) && index < text.length() && text.charAt(index) == '{') {
                    Node target = new PathNode(List.copyOf(parts.subList(0, parts.size() - 1)), List.copyOf(optional.subList(0, optional.size() - 1)));
                    String body = readClosure(); if (!take(")")) throw new Unsupported();
                    return indexed(new CollectionClosureNode(target, body, optional.getLast(), method));
                }
                List<Node> args = argumentList();
                // Free functions are only recognized without a target, so "a.masker(b, c)" is
                // treated as a method call on a.
                if (FREE_FUNCTIONS.contains(method) && parts.size() == 1) {
                    if (("countChars".equals(method) && args.size() != 4) || ("getRandomString".equals(method) && args.size() != 1)
                            || ("prettyJson".equals(method) && args.size() != 1) || ("masker".equals(method) && args.size() != 2)
                            || (("removeNonAlphaNumeric".equals(method) || "findFirstNumber".equals(method)) && args.size() != 1)
                            || (("elasticQueryAutoWildcard".equals(method) || "prettyToCamelCase".equals(method)) && args.size() != 2)
                            || ("stdDevMaxFromMapField".equals(method) && args.size() != 3)) throw new Unsupported();
                    return indexed(new FunctionNode(method, List.copyOf(args)));
                }
                if (parts.size() >= 2) {
                    String className = String.join(".", parts.subList(0, parts.size() - 1));
                    // A dotted prefix is first matched as a supported static call; only if that
                    // fails is it treated as a property path target.
                    if (staticMethodSupported(className, method, args.size()))
                        return indexed(new StaticMethodNode(className, method, List.copyOf(args)));
                    Node target = new PathNode(List.copyOf(parts.subList(0, parts.size() - 1)), List.copyOf(optional.subList(0, optional.size() - 1)));
                    return callOn(target, method, args, optional.getLast());
                }
                throw new Unsupported();
            }
            // A dotted name that resolves to a known static field becomes a constant. Otherwise it
            // stays a context path.
            if (parts.size() >= 2) { Object constant = staticField(String.join(".", parts.subList(0, parts.size() - 1)), parts.getLast());
                if (constant != null) return indexed(new Literal(constant)); }
            // Closure methods may also be written without parentheses, e.g. "list.findAll{ ... }".
            if (parts.size() >= 2 && closureMethod(parts.getLast()) && index < text.length() && text.charAt(index) == '{') {
                Node target = new PathNode(List.copyOf(parts.subList(0, parts.size() - 1)), List.copyOf(optional.subList(0, optional.size() - 1)));
                return indexed(new CollectionClosureNode(target, readClosure(), optional.getLast(), parts.getLast()));
            }
            return indexed(path);
        }
    }
}
