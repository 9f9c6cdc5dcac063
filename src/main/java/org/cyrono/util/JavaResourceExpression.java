package org.cyrono.util;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a restricted expression language against a context map. A fixed set of recognised
 * shapes is tried by pattern first, then the general parser. Any other text is reported as
 * unsupported and is not evaluated.
 */
public final class JavaResourceExpression {
    @FunctionalInterface
    public interface Compiled { Object evaluate(Map<String, Object> context); }
    /**
     * supported=false means the text's shape is not handled. When supported is true, a null value
     * is a real result.
     */
    public record Attempt(boolean supported, Object value) {}
    private interface Node { Object value(Map<String, Object> context); }
    private static final Attempt UNSUPPORTED = new Attempt(false, null);
    private static final int MAX_LENGTH = 4096;
    private static final int MAX_DEPTH = 64;
    private static final Set<String> RESERVED = Set.of("new", "class", "return", "throw", "def", "this",
            "super", "if", "else", "while", "for", "try", "catch", "finally", "switch", "case", "break", "continue",
            "import", "package", "instanceof", "in", "as", "void", "int", "long", "float", "double", "boolean",
            "abstract", "assert", "byte", "char", "const", "do", "enum", "extends", "final", "goto", "implements",
            "interface", "native", "private", "protected", "public", "short", "static", "strictfp", "synchronized",
            "throws", "transient", "volatile", "var", "trait");
    private static final Set<String> INSTANCE_METHODS = Set.of("expand", "getPreference", "format",
            "substring", "contains", "isEmpty", "isNotEmpty", "isBlank", "isNumber", "length", "size", "get", "getAt",
            "values", "keySet", "entrySet", "join", "sum", "reverse", "sort", "take", "padLeft", "padRight", "replace",
            "replaceAll", "startsWith", "endsWith", "equalsIgnoreCase", "equals", "matches", "trim", "toLowerCase",
            "toUpperCase", "toString", "cloneValue", "split", "getYear", "hasPermission", "getSimpleHash",
            "getCredentialsMatcher", "doCredentialsMatch", "first", "attribute", "setScale", "getLocationReference",
            "findRelatedFk", "multiply", "divide", "add", "subtract", "minus", "remove", "containsKey", "toPlainString",
            "hasError", "getSharedMap", "getWebappInfo", "nextInt", "scale", "isBigDecimal", "getName", "getTime",
            "getTimeInMillis", "getLocale", "parseDateTime", "parseTimestamp", "intValue", "longValue", "doubleValue",
            "minusDays", "toInstant", "getFindFiltersForUser", "indexOf", "lastIndexOf", "abs", "find", "findAll",
            "isEntityDefined", "getEntityDataFeed", "getFeedDocuments", "getFeedLatestDocuments", "getErrorsString",
            "getString", "findChildFile", "findMatchingDirectory", "getChildren", "getText", "getExists",
            "getActualChildPath", "getLocationText", "roundCurrency", "parseNumber", "parseDate", "getPeriodRange",
            "getHostName", "getFormNode", "sequencedIdPrimary", "getAllNonViewEntityNames", "getStackNameString",
            "clone", "cloneList", "filterByAnd", "getMap", "last", "getBytes", "getSerialBlob", "before", "unhash",
            "getLocation", "charAt", "getChild", "getFileName", "getContentType", "getLastModified",
            "getDirectoryEntries", "isFile", "isText", "openStream", "getHeader", "getRoot", "isModified", "count",
            "children", "matcher", "deleteWithRelated", "getConditionFactory", "makeConditionWhere", "valueToString",
            "generate", "getTransactionManager", "isTransactionCacheActive", "getTransaction", "getEntityDefinition",
            "getAllEntityNames");
    private static final Set<String> FREE_FUNCTIONS = Set.of("countChars", "getRandomString", "prettyJson", "masker",
            "removeNonAlphaNumeric", "findFirstNumber", "stdDevMaxFromMapField", "elasticQueryAutoWildcard",
            "prettyToCamelCase");

    private JavaResourceExpression() {}

    public static Compiled compile(String text) {
        // The (?!=) lookahead keeps "a == b" from being read as an assignment. Only a plain or
        // dotted identifier may stand on the left.
        Matcher assignment = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_.]*)\\s*=(?!=)(.*)$", Pattern.DOTALL).matcher(text);
        if (assignment.matches()) {
            String field = assignment.group(1);
            Compiled valueExpression = compile(assignment.group(2));
            int dot = field.lastIndexOf('.');
            // "a.b.c = x" evaluates "a.b" as the target and sets property "c" on it. A bare name
            // is stored straight into the context map.
            Compiled target = dot < 0 ? null : compile(field.substring(0, dot));
            String property = field.substring(dot + 1);
            return context -> {
                Object value = valueExpression.evaluate(context);
                if (target == null) context.put(property, value);
                else JavaPropertyAccess.set(target.evaluate(context), property, value);
                // The assigned value is returned, as an assignment expression would.
                return value;
            };
        }
        // If the parser rejects the text, support is only decided at each evaluation. So an
        // unsupported expression still compiles and fails later with IllegalArgumentException.
        try {
            Node expression = parse(text);
            return expression::value;
        } catch (Unsupported ignored) {
            return context -> {
                Attempt attempt = tryExpression(text, context);
                if (!attempt.supported()) throw new IllegalArgumentException("Unsupported Java resource expression: " + text);
                return attempt.value();
            };
        }
    }

    /**
     * This checks only the general parser. Pattern shapes such as "list*.x.sum()" need
     * supportsExpression.
     */
    public static boolean supports(String text) {
        try { parse(text); return true; } catch (Unsupported ignored) { return false; }
    }

    public static Attempt tryExpression(String text, Map<String, Object> context) {
        return tryExpression(text, context, false);
    }

    /**
     * Syntax-only mode passes a null context, so no helper may evaluate anything in this mode.
     */
    public static boolean supportsExpression(String text) {
        return tryExpression(text, null, true).supported();
    }

    // Supported only when every given sub-expression is syntactically supported
    private static Attempt syntax(String... expressions) {
        for (String expression : expressions) {
            if (!supportsExpression(expression)) return UNSUPPORTED;
        }
        return new Attempt(true, null);
    }

    private static Attempt tryExpression(String text, Map<String, Object> context, boolean syntaxOnly) {
        // Text longer than MAX_LENGTH is rejected before any regex runs on it.
        if (text == null || text.length() > MAX_LENGTH) return UNSUPPORTED;
        if (text != null) {
            Matcher words = Pattern.compile("^numberToWordsWithDecimal\\((.+)\\)$").matcher(text.trim());
            if (words.matches()) {
                if (syntaxOnly) return syntax(words.group(1));
                Attempt amount = tryExpression(words.group(1), context);
                // A null amount cannot be worded and counts as unsupported. So does any runtime
                // failure converting it.
                if (!amount.supported() || amount.value() == null) return UNSUPPORTED;
                try { return new Attempt(true, decimalToWords(decimal(amount.value()))); }
                catch (RuntimeException ignored) { return UNSUPPORTED; }
            }
        }

        // Each helper returns null when its shape does not match, and the next one is tried. A
        // non-null result ends the chain, so a matched shape that fails at evaluation never falls
        // through to the parser.
        Attempt sortedUnique = trySortedUniqueProjection(text, context, syntaxOnly);
        if (sortedUnique != null) return sortedUnique;

        Attempt spreadTernary = trySpreadSumTernary(text, context, syntaxOnly); if (spreadTernary != null) return spreadTernary;
        Attempt spreadSum = trySpreadSum(text, context, syntaxOnly); if (spreadSum != null) return spreadSum;
        Attempt spreadDivision = trySpreadSumDivision(text, context, syntaxOnly); if (spreadDivision != null) return spreadDivision;
        Attempt spreadConcat = trySpreadConcat(text, context, syntaxOnly); if (spreadConcat != null) return spreadConcat;

        Attempt firstMapMember = tryFirstMapMember(text, context, syntaxOnly); if (firstMapMember != null) return firstMapMember;
        Attempt firstIterable = tryFirstIterable(text, context, syntaxOnly); if (firstIterable != null) return firstIterable;
        Attempt productSum = tryProductProjectionSum(text, context, syntaxOnly); if (productSum != null) return productSum;
        Attempt findAll = tryFindAll(text, context, syntaxOnly); if (findAll != null) return findAll;
        Attempt find = tryFind(text, context, syntaxOnly); if (find != null) return find;
        Attempt collect = tryCollect(text, context, syntaxOnly); if (collect != null) return collect;
        Attempt substring = trySubstring(text, context, syntaxOnly); if (substring != null) return substring;
        Attempt getAt = tryGetAt(text, context, syntaxOnly); if (getAt != null) return getAt;
        Attempt lastGet = tryLastGet(text, context, syntaxOnly); if (lastGet != null) return lastGet;

        try {
            Node expression = parse(text);
            return new Attempt(true, syntaxOnly ? null : expression.value(context));
        } catch (Unsupported ignored) { return UNSUPPORTED; }
    }

    /**
     * The whole part comes from longValue, which truncates. The cents come from HALF_UP at scale
     * 2, e.g. 12.345 gives "Twelve and 35/100".
     */
    private static String decimalToWords(BigDecimal value) {
        long integer = value.longValue(); String text = integerToWords(integer);
        String plain = value.setScale(2, RoundingMode.HALF_UP).toPlainString();
        return text + " and " + plain.substring(plain.indexOf('.') + 1) + "/100";
    }
    /**
     * Produces words without hyphens, e.g. 1234 gives "One thousand two hundred thirty four".
     */
    private static String integerToWords(long value) {
        String[] small = {"zero","one","two","three","four","five","six","seven","eight","nine","ten","eleven","twelve","thirteen","fourteen","fifteen","sixteen","seventeen","eighteen","nineteen"};
        String[] tens = {"","","twenty","thirty","forty","fifty","sixty","seventy","eighty","ninety"};
        if (value == 0) return "Zero"; boolean negative = value < 0; long n = Math.abs(value); StringBuilder out = new StringBuilder();
        // Each recursive call capitalises its result, so group words are lower-cased before being
        // joined into the sentence.
        if (negative) out.append("Negative "); if (n >= 1000000000L) { out.append(integerToWords(n / 1000000000L).toLowerCase()).append(" billion "); n %= 1000000000L; }
        if (n >= 1000000L) { out.append(integerToWords(n / 1000000L).toLowerCase()).append(" million "); n %= 1000000L; }
        if (n >= 1000L) { out.append(integerToWords(n / 1000L).toLowerCase()).append(" thousand "); n %= 1000L; }
        if (n >= 100L) { out.append(small[(int) (n / 100)]).append(" hundred "); n %= 100L; }
        // The trailing space is added only when a ones word follows. Any leftover spaces are
        // trimmed below.
        if (n >= 20L) out.append(tens[(int) (n / 10)]).append(n % 10 == 0 ? "" : " ");
        if (n > 0 && n < 20) out.append(small[(int) n]);
        String result = out.toString().trim(); return result.substring(0, 1).toUpperCase() + result.substring(1);
    }

    /**
     * Returns the first key or value in the map's own iteration order. An empty map, or a source
     * that is not a map, is unsupported rather than null.
     */
    private static Attempt tryFirstMapMember(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null) return null;
        Matcher m = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.(keySet|values)\\(\\)\\.iterator\\(\\)\\.next\\(\\)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1));
        Attempt source = tryExpression(m.group(1), context);
        if (source.supported() && source.value() instanceof Map<?,?> map) {
            Iterator<?> it = "keySet".equals(m.group(2)) ? map.keySet().iterator() : map.values().iterator();
            return it.hasNext() ? new Attempt(true, it.next()) : UNSUPPORTED;
        }
        return UNSUPPORTED;
    }

    private static Attempt tryFirstIterable(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null) return null;
        Matcher m = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.iterator\\(\\)\\.next\\(\\)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1));
        Attempt source = tryExpression(m.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        // Iterables and arrays both give their first element. An empty or null source is
        // unsupported.
        if (source.value() instanceof Iterable<?> iterable) { Iterator<?> it = iterable.iterator(); return it.hasNext() ? new Attempt(true, it.next()) : UNSUPPORTED; }
        if (source.value() == null || !source.value().getClass().isArray()) return UNSUPPORTED;
        if (Array.getLength(source.value()) == 0) return UNSUPPORTED; return new Attempt(true, Array.get(source.value(), 0));
    }

    /**
     * Handles "src.collect({ (it.a ?: d1) * (it.b ?: d2) }).sum()". Null properties take the
     * literal defaults, e.g. {a:2,b:1.5} and {a:null,b:3} with d1=1 give 2*1.5 + 1*3 = 6.0.
     */
    private static Attempt tryProductProjectionSum(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null) return null;
        Matcher m = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.collect\\(\\{\\s*\\(it\\.([A-Za-z_][A-Za-z0-9_]*)\\s*\\?:\\s*(-?(?:\\d+)(?:\\.\\d+)?)\\)\\s*\\*\\s*\\(it\\.([A-Za-z_][A-Za-z0-9_]*)\\s*\\?:\\s*(-?(?:\\d+)(?:\\.\\d+)?)\\)\\s*\\}\\)\\.sum\\(\\s*\\)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1));
        Attempt source = tryExpression(m.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        List<Object> items = new ArrayList<>();
        if (source.value() instanceof Iterable<?> iterable) iterable.forEach(items::add);
        else if (source.value() != null && source.value().getClass().isArray()) for (int i = 0; i < Array.getLength(source.value()); i++) items.add(Array.get(source.value(), i));
        else return UNSUPPORTED;
        // Summation uses BigDecimal built from toString, so decimals add without binary rounding.
        // An empty source gives 0.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal leftDefault = new BigDecimal(m.group(3)), rightDefault = new BigDecimal(m.group(5));
        for (Object item : items) {
            Object left, right;
            try { left = readProperty(item, m.group(2)); right = readProperty(item, m.group(4)); }
            catch (Unsupported ignored) { return UNSUPPORTED; }
            if (left == null) left = leftDefault;
            if (right == null) right = rightDefault;
            // One non-numeric product makes the whole expression unsupported instead of skipping
            // that item.
            if (left instanceof Number && right instanceof Number) total = total.add(new BigDecimal(left.toString()).multiply(new BigDecimal(right.toString())));
            else return UNSUPPORTED;
        }
        return new Attempt(true, total);
    }

    // ----- Spread projection helpers -----

    private static Attempt trySpreadSum(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null) return null;
        // Each surrounding parenthesis is optional on its own, so "(a*.x).sum()" and "a*.x.sum()"
        // both match.
        Matcher m = Pattern.compile("^\\(?([A-Za-z_][A-Za-z0-9_.?]*)\\*\\.([A-Za-z_][A-Za-z0-9_]*)\\)?\\.sum\\(\\s*\\)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1));
        Attempt source = tryExpression(m.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        List<Object> values = new ArrayList<>();
        try {
            if (source.value() instanceof Iterable<?> it) it.forEach(item -> values.add(readProperty(item, m.group(2))));
            else if (source.value() != null && source.value().getClass().isArray()) for (int i=0;i<Array.getLength(source.value());i++) values.add(readProperty(Array.get(source.value(), i), m.group(2)));
            else return UNSUPPORTED;
        } catch (Unsupported ignored) { return UNSUPPORTED; }
        BigDecimal total = BigDecimal.ZERO;
        for (Object value : values) {
            // A null or non-numeric property value makes the sum unsupported. An empty collection
            // sums to 0.
            if (value instanceof Number number) try { total = total.add(new BigDecimal(number.toString())); } catch (NumberFormatException ignored) { return UNSUPPORTED; }
            else return UNSUPPORTED;
        }
        return new Attempt(true, total);
    }

    private static Attempt trySpreadSumTernary(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null) return null;
        Matcher m = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\s*\\?\\s*((?:\\()?([A-Za-z_][A-Za-z0-9_.?]*)\\*\\.([A-Za-z_][A-Za-z0-9_]*)\\)?\\.sum\\(\\s*\\))\\s*:\\s*(-?(?:\\d+)(?:\\.\\d+)?)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1), m.group(2));
        Attempt condition = tryExpression(m.group(1), context);
        if (!condition.supported()) return UNSUPPORTED;
        // When the condition is false, the literal default is returned as a BigDecimal and the sum
        // is never evaluated.
        if (!truth(condition.value())) return new Attempt(true, new BigDecimal(m.group(5)));
        return trySpreadSum(m.group(2), context, false);
    }

    private static Attempt trySpreadSumDivision(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null) return null;
        Matcher m = Pattern.compile("^(.+\\*\\.[A-Za-z_][A-Za-z0-9_]*\\.sum\\(\\s*\\))\\s*/\\s*([A-Za-z_][A-Za-z0-9_.?]*|-?(?:\\d+)(?:\\.\\d+)?)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1), m.group(2));
        // trySpreadSum returns null when the greedy left side is not exactly a spread sum, which
        // is why null is checked.
        Attempt sum = trySpreadSum(m.group(1), context, false), divisor;
        if (sum == null || !sum.supported() || !(divisor = tryExpression(m.group(2), context)).supported()
            || !(sum.value() instanceof Number) || !(divisor.value() instanceof Number)) return UNSUPPORTED;
        BigDecimal denominator = new BigDecimal(divisor.value().toString());
        // A zero divisor is reported unsupported instead of throwing.
        if (denominator.compareTo(BigDecimal.ZERO) == 0) return UNSUPPORTED;
        // DECIMAL128 limits the quotient to 34 significant digits, so 10/3 does not throw for a
        // non-terminating expansion.
        return new Attempt(true, new BigDecimal(sum.value().toString()).divide(denominator, MathContext.DECIMAL128));
    }

    private static Attempt trySpreadConcat(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null) return null;
        // Two spread projections joined by "+" concatenate their lists, left items first.
        Matcher dual = Pattern.compile("^(.+\\*\\.[A-Za-z_][A-Za-z0-9_]*)\\s*\\+\\s*(.+\\*\\.[A-Za-z_][A-Za-z0-9_]*)$").matcher(text.trim());
        if (dual.matches()) {
            if (syntaxOnly) return new Attempt(trySpreadProjection(dual.group(1), null, true).supported() && trySpreadProjection(dual.group(2), null, true).supported(), null);
            List<Object> result = new ArrayList<>();
            Attempt left = trySpreadProjection(dual.group(1), context, false), right = trySpreadProjection(dual.group(2), context, false);
            if (!left.supported() || !right.supported()) return UNSUPPORTED; result.addAll((List<Object>) left.value()); result.addAll((List<Object>) right.value()); return new Attempt(true, result);
        }
        // The literal list must not contain "]". Its items must be single-quoted strings.
        Matcher m = Pattern.compile("^\\[([^]]*)\\]\\s*\\+\\s*(.+\\*\\.[A-Za-z_][A-Za-z0-9_]*)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) {
            String literal = m.group(1).trim();
            // Items are split on every comma, so a quoted string holding a comma breaks into
            // pieces that fail the quote check.
            if (!literal.isEmpty()) for (String item : literal.split(",")) {
                String value = item.trim();
                if (value.length() < 2 || value.charAt(0) != '\'' || value.charAt(value.length() - 1) != '\'') return UNSUPPORTED;
            }
            return trySpreadProjection(m.group(2), null, true);
        }
        Attempt right = trySpreadProjection(m.group(2), context, false);
        if (!right.supported()) return UNSUPPORTED;
        List<Object> result = new ArrayList<>(); String literal = m.group(1).trim();
        if (!literal.isEmpty()) for (String part : literal.split(",")) {
            String value = part.trim();
            if (value.length() < 2 || value.charAt(0) != '\'' || value.charAt(value.length()-1) != '\'') return UNSUPPORTED;
            // Quotes are stripped with no escape handling. An empty "[]" contributes nothing ahead
            // of the projected items.
            result.add(value.substring(1, value.length()-1));
        }
        result.addAll((List<Object>) right.value());
        return new Attempt(true, result);
    }

    /**
     * On success this always yields a List, which the casts in trySpreadConcat rely on.
     */
    private static Attempt trySpreadProjection(String text, Map<String, Object> context, boolean syntaxOnly) {
        Matcher m = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\*\\.([A-Za-z_][A-Za-z0-9_]*)$").matcher(text.trim());
        // Returns UNSUPPORTED instead of null because callers have already matched the outer
        // shape.
        if (!m.matches()) return UNSUPPORTED;
        if (syntaxOnly) return syntax(m.group(1));
        Attempt source = tryExpression(m.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        List<Object> result = new ArrayList<>();
        try {
            if (source.value() instanceof Iterable<?> iterable) iterable.forEach(item -> result.add(readProperty(item, m.group(2))));
            else if (source.value() != null && source.value().getClass().isArray()) for (int i=0;i<Array.getLength(source.value());i++) result.add(readProperty(Array.get(source.value(), i), m.group(2)));
            else return UNSUPPORTED;
        } catch (Unsupported ignored) { return UNSUPPORTED; }
        return new Attempt(true, result);
    }

    private static final class Unsupported extends RuntimeException {
        /**
         * It has no message, cause, suppression or stack trace, which keeps it cheap to throw as a
         * control-flow signal during parsing.
         */
        private Unsupported() { super(null, null, false, false); }
    }
}
