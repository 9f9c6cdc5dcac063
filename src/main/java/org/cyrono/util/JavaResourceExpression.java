/*
 * Compiles and evaluates a restricted expression language against a context map supplied by the
 * caller. compile splits off assignments and otherwise tries the recursive-descent Parser, whose
 * Node tree evaluates by record type. If parsing refuses, compile falls back to tryExpression,
 * which tests a row of regex shapes (spread sums, find, findAll, collect and others) before
 * parsing. Method calls, static calls, constructors and property reads pass fixed allow-lists in
 * MethodNode, StaticMethodNode, the constructor nodes and pathProperty. Every refusal throws the
 * stackless Unsupported, which the public entry points turn into an unsupported Attempt or an
 * IllegalArgumentException.
 */
package org.cyrono.util;

import dev.samstevens.totp.secret.SecretGenerator;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.L10nFacade;
import org.cyrono.context.MessageFacade;
import org.cyrono.context.ResourceFacade;
import org.cyrono.context.TransactionFacade;
import org.cyrono.context.UserFacade;
import org.cyrono.context.WebFacade;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFacade;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ArtifactExecutionFacadeImpl;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.entity.EntityDefinition;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityJavaUtil;
import org.cyrono.impl.entity.EntityListImpl;
import org.cyrono.impl.screen.ScreenFacadeImpl;
import org.cyrono.impl.service.ScheduledJobRunner;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.cyrono.impl.util.ElFinderConnector;
import org.cyrono.impl.util.SimpleSgmlReader;
import org.cyrono.resource.ResourceReference;
import org.cyrono.service.ServiceCallSync;
import org.cyrono.service.ServiceFacade;

/**
 * Evaluates a restricted expression language against a context map. A fixed set of recognised
 * shapes is tried by pattern first, then the general parser. Any other text is reported as
 * unsupported and is not evaluated.
 * <p>
 * Evaluates a fixed set of expression forms in Java. Any form or operand type outside that set
 * throws Unsupported instead of guessing a result.
 * <p>
 * Parses a restricted expression syntax into a tree of Node objects. Anything outside the
 * supported subset throws Unsupported during parsing or evaluation rather than falling back.
 * <p>
 * Evaluates parsed expression nodes against a context map. Only the property names, static members
 * and operators listed here are handled, and anything else throws Unsupported.
 * <p>
 * Evaluates method-call nodes against a context map by dispatching on method name and receiver
 * type to a fixed set of calls. Any other call throws Unsupported.
 */
public final class JavaResourceExpression {
    /**
     * Evaluator returned by compile. The same instance can be called again with different maps.
     * Assignment forms write into the map passed in, so that map must be mutable.
     */
    @FunctionalInterface
    public interface Compiled { Object evaluate(Map<String, Object> context); }
    /**
     * supported=false means the text's shape is not handled. When supported is true, a null value
     * is a real result.
     * supported is false when the expression leaves the handled subset; a supported Attempt may
     * still carry a null value. The try* helpers return a Java null instead when their pattern
     * does not match, so the caller can try the next form.
     */
    public record Attempt(boolean supported, Object value) {}
    /**
     * Evaluates one expression node against the caller's variable map.
     * A node is evaluated again on every call against the given context map, so the same tree can
     * be reused with different contexts.
     */
    private interface Node { Object value(Map<String, Object> context); }
    /**
     * Shared refusal result. Callers test supported() rather than identity, and a record cannot
     * change, so one instance serves every refusal.
     */
    private static final Attempt UNSUPPORTED = new Attempt(false, null);
    /**
     * Upper bound on text length, checked by tryExpression, tryExpand, supportsCondition and
     * parse. A 5000-character text is refused before any regular expression or parsing runs.
     */
    private static final int MAX_LENGTH = 4096;
    /**
     * Limit on Parser.unary nesting. Each prefix '!' or '-' and each opening parenthesis enters
     * unary once, so an expression nested 65 levels deep is refused. This bounds the recursion of
     * the descent.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * Words that identifier() will not return, so none of them can begin a path, be a segment of a
     * constructed class name or be a bare map key. Keywords the grammar does use, such as new, in,
     * as and instanceof, are matched by takeWord before identifier is tried. Property names after
     * a dot come from propertyName, which does not consult this set, so 'x.class' still reaches
     * pathProperty.
     */
    private static final Set<String> RESERVED = Set.of("new", "class", "return", "throw", "def", "this",
            "super", "if", "else", "while", "for", "try", "catch", "finally", "switch", "case", "break", "continue",
            "import", "package", "instanceof", "in", "as", "void", "int", "long", "float", "double", "boolean",
            "abstract", "assert", "byte", "char", "const", "do", "enum", "extends", "final", "goto", "implements",
            "interface", "native", "private", "protected", "public", "short", "static", "strictfp", "synchronized",
            "throws", "transient", "volatile", "var", "trait");
    /**
     * Method names accepted after a dot or a spread operator; callOn and stringPostfix refuse any
     * other name while parsing. MethodNode's constructor then checks argument counts. The receiver
     * type is checked only at evaluation, where a listed name on an unhandled receiver throws
     * Unsupported.
     */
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
            "dumpAllThreads",
            "clone", "cloneList", "filterByAnd", "getMap", "last", "getBytes", "getSerialBlob", "before", "unhash",
            "getLocation", "charAt", "getChild", "getFileName", "getContentType", "getLastModified",
            "getDirectoryEntries", "isFile", "isText", "openStream", "getHeader", "getRoot", "isModified", "count",
            "children", "matcher", "deleteWithRelated", "getConditionFactory", "makeConditionWhere", "valueToString",
            "generate", "getTransactionManager", "isTransactionCacheActive", "getTransaction", "getEntityDefinition",
            "getAllEntityNames");
    /**
     * Names callable without a receiver, such as 'countChars(s, true, true, false)'. atom accepts
     * them only as a single path segment and checks each one's argument count before building a
     * FunctionNode.
     */
    private static final Set<String> FREE_FUNCTIONS = Set.of("countChars", "getRandomString", "prettyJson", "masker",
            "removeNonAlphaNumeric", "findFirstNumber", "stdDevMaxFromMapField", "elasticQueryAutoWildcard",
            "prettyToCamelCase");

    private JavaResourceExpression() {}

    /**
     * Builds a reusable evaluator. The assignment regex is tried first. The lookahead after '='
     * keeps 'a == b' from being read as an assignment, and '!=', '<=' and '>=' never match because
     * the name must be followed directly by optional spaces and '='. Otherwise the text is parsed
     * once and the Node tree is reused. If parsing refuses, tryExpression runs on every call
     * instead.
     */
    public static Compiled compile(String text) {
        Matcher assignment = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_.]*)\\s*=(?!=)(.*)$", Pattern.DOTALL).matcher(text);
        if (assignment.matches()) {
            String field = assignment.group(1);
            // The right-hand side is compiled recursively, so in 'a = b = 1' the text ' b = 1' is
            // compiled as another assignment. Both names end up holding 1, because each assignment
            // returns the value it stored.
            Compiled valueExpression = compile(assignment.group(2));
            int dot = field.lastIndexOf('.');
            // For 'order.total = 5', 'order' is compiled as the target and 'total' becomes the
            // property. With no dot, dot is -1, target stays null and substring(0) keeps the whole
            // name.
            Compiled target = dot < 0 ? null : compile(field.substring(0, dot));
            String property = field.substring(dot + 1);
            return context -> {
                Object value = valueExpression.evaluate(context);
                // A plain name is put straight into the context map. A dotted name evaluates its
                // target on each call and hands the write to JavaPropertyAccess.set.
                if (target == null) context.put(property, value);
                else JavaPropertyAccess.set(target.evaluate(context), property, value);
                return value;
            };
        }
        try {
            // Parsing covers only the grammar. Forms known only to tryExpression's pattern
            // helpers, such as 'numberToWordsWithDecimal(x)', throw Unsupported here, because that
            // name is neither a free function nor a dotted call.
            Node expression = parse(text);
            return expression::value;
        } catch (Unsupported ignored) {
            // The fallback re-runs the pattern helpers and the parser on every evaluation, because
            // their outcome depends on the context values. An expression that is still refused
            // fails with IllegalArgumentException rather than returning null.
            return context -> {
                Attempt attempt = tryExpression(text, context);
                if (!attempt.supported()) throw new IllegalArgumentException("Unsupported Java resource expression: " + text);
                return attempt.value();
            };
        }
    }

    /**
     * Reports only whether the Parser grammar accepts the text. Pattern-only shapes such as spread
     * sums report false here, even though supportsExpression accepts them.
     */
    public static boolean supports(String text) {
        try { parse(text); return true; } catch (Unsupported ignored) { return false; }
    }

    /**
     * Evaluates immediately against the given map. A false supported flag means the shape or the
     * runtime types left the handled subset. A true flag with a null value is a real null result.
     */
    public static Attempt tryExpression(String text, Map<String, Object> context) {
        return tryExpression(text, context, false);
    }

    /**
     * Checks syntax without a context. Every pattern helper returns before reading the map when
     * syntaxOnly is set, and the final parse is not evaluated, so passing null as the context is
     * fine.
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

    /**
     * Shared driver for evaluation and syntax checks. Each pattern helper returns null when its
     * regex does not match, which passes the text on to the next helper. Once a pattern matches,
     * its answer is final: a matched shape that cannot be evaluated returns UNSUPPORTED and the
     * general parser is never tried. Helpers run in the order written and the parser runs last, so
     * a text matching two patterns is handled by the earlier one.
     */
    private static Attempt tryExpression(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null || text.length() > MAX_LENGTH) return UNSUPPORTED;
        if (text != null) {
            // Only the integral part is spelled out; the cents come from rounding to two places.
            // For 1200.5 the result is 'One thousand two hundred and 50/100'. A null or
            // unsupported amount is refused.
            Matcher words = Pattern.compile("^numberToWordsWithDecimal\\((.+)\\)$").matcher(text.trim());
            if (words.matches()) {
                if (syntaxOnly) return syntax(words.group(1));
                Attempt amount = tryExpression(words.group(1), context);
                if (!amount.supported() || amount.value() == null) return UNSUPPORTED;
                // Conversion failures, such as an amount whose text is not a number, are caught
                // and reported as unsupported instead of escaping.
                try { return new Attempt(true, decimalToWords(decimal(amount.value()))); }
                catch (RuntimeException ignored) { return UNSUPPORTED; }
            }
        }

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

        // Reached only when no pattern matched. In syntax-only mode the tree is built but not
        // evaluated, so the null context is never touched.
        try {
            Node expression = parse(text);
            return new Attempt(true, syntaxOnly ? null : expression.value(context));
        } catch (Unsupported ignored) { return UNSUPPORTED; }
    }

    /**
     * Joins integerToWords for the truncated integral part with a two-digit fraction. For -3.25,
     * longValue gives -3, spelled 'Negative three', and setScale(2) gives '-3.25', whose digits
     * after the point are '25'. The result is 'Negative three and 25/100'.
     */
    private static String decimalToWords(BigDecimal value) {
        long integer = value.longValue(); String text = integerToWords(integer);
        String plain = value.setScale(2, RoundingMode.HALF_UP).toPlainString();
        return text + " and " + plain.substring(plain.indexOf('.') + 1) + "/100";
    }
    /**
     * Spells a whole number by peeling off billions, millions and thousands, each spelled by a
     * recursive call and lower-cased, then hundreds and the remainder. Zero returns 'Zero', and
     * the first letter of the result is capitalised, so 20 becomes 'Twenty' and 15 becomes
     * 'Fifteen'.
     */
    private static String integerToWords(long value) {
        String[] small = {"zero","one","two","three","four","five","six","seven","eight","nine","ten","eleven","twelve","thirteen","fourteen","fifteen","sixteen","seventeen","eighteen","nineteen"};
        String[] tens = {"","","twenty","thirty","forty","fifty","sixty","seventy","eighty","ninety"};
        if (value == 0) return "Zero"; boolean negative = value < 0; long n = Math.abs(value); StringBuilder out = new StringBuilder();
        // For large longs the count of billions can itself exceed a thousand; the recursive call
        // spells it with the same rules.
        if (negative) out.append("Negative "); if (n >= 1000000000L) { out.append(integerToWords(n / 1000000000L).toLowerCase()).append(" billion "); n %= 1000000000L; }
        if (n >= 1000000L) { out.append(integerToWords(n / 1000000L).toLowerCase()).append(" million "); n %= 1000000L; }
        if (n >= 1000L) { out.append(integerToWords(n / 1000L).toLowerCase()).append(" thousand "); n %= 1000L; }
        // For 1200, the thousands step leaves 200, which becomes 'two hundred', and the remainder
        // 0 adds nothing more.
        if (n >= 100L) { out.append(small[(int) (n / 100)]).append(" hundred "); n %= 100L; }
        if (n >= 20L) out.append(tens[(int) (n / 10)]).append(n % 10 == 0 ? "" : " ");
        if (n > 0 && n < 20) out.append(small[(int) n]);
        String result = out.toString().trim(); return result.substring(0, 1).toUpperCase() + result.substring(1);
    }

    /**
     * Handles 'm.keySet().iterator().next()' and 'm.values().iterator().next()' by taking the
     * first key or value in the map's own iteration order. A source that is not a map, and an
     * empty map, are both reported as unsupported rather than raising NoSuchElementException.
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

    /**
     * Handles 'x.iterator().next()' for any Iterable and for arrays, including primitive arrays,
     * whose element is boxed by reflective access. An empty source is reported as unsupported
     * instead of throwing.
     */
    private static Attempt tryFirstIterable(String text, Map<String, Object> context, boolean syntaxOnly) {
        if (text == null) return null;
        Matcher m = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.iterator\\(\\)\\.next\\(\\)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1));
        Attempt source = tryExpression(m.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        if (source.value() instanceof Iterable<?> iterable) { Iterator<?> it = iterable.iterator(); return it.hasNext() ? new Attempt(true, it.next()) : UNSUPPORTED; }
        if (source.value() == null || !source.value().getClass().isArray()) return UNSUPPORTED;
        if (Array.getLength(source.value()) == 0) return UNSUPPORTED; return new Attempt(true, Array.get(source.value(), 0));
    }

    /**
     * Handles 'rows.collect({ (it.a ?: d1) * (it.b ?: d2) }).sum()' with literal defaults. Each
     * element must be a map or entity value, a null field takes its default, and every product is
     * added as a BigDecimal. For rows [qty 2, price 3.5] and [qty null, price 4] with defaults 1
     * and 0, the total is 7.0 + 4 = 11.0. An empty source gives BigDecimal zero.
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
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal leftDefault = new BigDecimal(m.group(3)), rightDefault = new BigDecimal(m.group(5));
        for (Object item : items) {
            Object left, right;
            try { left = readProperty(item, m.group(2)); right = readProperty(item, m.group(4)); }
            catch (Unsupported ignored) { return UNSUPPORTED; }
            if (left == null) left = leftDefault;
            if (right == null) right = rightDefault;
            // Both operands are converted through their text, so a Double such as 3.5 contributes
            // exactly 3.5. A field that is not a number, such as a String, refuses the whole sum.
            if (left instanceof Number && right instanceof Number) total = total.add(new BigDecimal(left.toString()).multiply(new BigDecimal(right.toString())));
            else return UNSUPPORTED;
        }
        return new Attempt(true, total);
    }

    // ----- Spread projection helpers -----

    private static Attempt trySpreadSum(String text, Map<String, Object> context, boolean syntaxOnly) {
        // Handles 'items*.amount.sum()' and '(items*.amount).sum()'. The property is read from
        // every element with readProperty, so a null or non-map element refuses the expression, as
        // does a null or non-numeric value. Amounts 1 and 2.50 total 3.50 as a BigDecimal, and an
        // empty source gives zero.
        if (text == null) return null;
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
            if (value instanceof Number number) try { total = total.add(new BigDecimal(number.toString())); } catch (NumberFormatException ignored) { return UNSUPPORTED; }
            else return UNSUPPORTED;
        }
        return new Attempt(true, total);
    }

    private static Attempt trySpreadSumTernary(String text, Map<String, Object> context, boolean syntaxOnly) {
        // Handles 'flag ? items*.amount.sum() : 0'. A falsy condition returns the literal as a
        // BigDecimal without touching the collection. Otherwise the second group, which has
        // exactly trySpreadSum's shape, is handed to trySpreadSum, so it always matches there.
        if (text == null) return null;
        Matcher m = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\s*\\?\\s*((?:\\()?([A-Za-z_][A-Za-z0-9_.?]*)\\*\\.([A-Za-z_][A-Za-z0-9_]*)\\)?\\.sum\\(\\s*\\))\\s*:\\s*(-?(?:\\d+)(?:\\.\\d+)?)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1), m.group(2));
        Attempt condition = tryExpression(m.group(1), context);
        if (!condition.supported()) return UNSUPPORTED;
        if (!truth(condition.value())) return new Attempt(true, new BigDecimal(m.group(5)));
        return trySpreadSum(m.group(2), context, false);
    }

    private static Attempt trySpreadSumDivision(String text, Map<String, Object> context, boolean syntaxOnly) {
        // Handles a spread sum divided by a path or numeric literal, such as 'items*.amount.sum()
        // / count'. The greedy left part is re-checked by trySpreadSum, which returns null unless
        // it has exactly that shape. A zero divisor is refused. The quotient uses DECIMAL128, so
        // 10 / 3 gives 3.333... to 34 significant digits.
        if (text == null) return null;
        Matcher m = Pattern.compile("^(.+\\*\\.[A-Za-z_][A-Za-z0-9_]*\\.sum\\(\\s*\\))\\s*/\\s*([A-Za-z_][A-Za-z0-9_.?]*|-?(?:\\d+)(?:\\.\\d+)?)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) return syntax(m.group(1), m.group(2));
        Attempt sum = trySpreadSum(m.group(1), context, false), divisor;
        if (sum == null || !sum.supported() || !(divisor = tryExpression(m.group(2), context)).supported()
            || !(sum.value() instanceof Number) || !(divisor.value() instanceof Number)) return UNSUPPORTED;
        BigDecimal denominator = new BigDecimal(divisor.value().toString());
        if (denominator.compareTo(BigDecimal.ZERO) == 0) return UNSUPPORTED;
        return new Attempt(true, new BigDecimal(sum.value().toString()).divide(denominator, MathContext.DECIMAL128));
    }

    private static Attempt trySpreadConcat(String text, Map<String, Object> context, boolean syntaxOnly) {
        // Concatenates spread projections into one new list. The first form joins two projections,
        // 'a*.x + b*.y', with the left values first. The second form prepends a literal list of
        // single-quoted strings, so "['none'] + types*.name" with names A and B gives [none, A,
        // B].
        if (text == null) return null;
        Matcher dual = Pattern.compile("^(.+\\*\\.[A-Za-z_][A-Za-z0-9_]*)\\s*\\+\\s*(.+\\*\\.[A-Za-z_][A-Za-z0-9_]*)$").matcher(text.trim());
        if (dual.matches()) {
            if (syntaxOnly) return new Attempt(trySpreadProjection(dual.group(1), null, true).supported() && trySpreadProjection(dual.group(2), null, true).supported(), null);
            List<Object> result = new ArrayList<>();
            Attempt left = trySpreadProjection(dual.group(1), context, false), right = trySpreadProjection(dual.group(2), context, false);
            // trySpreadProjection always builds an ArrayList for a supported result, which the
            // casts rely on.
            if (!left.supported() || !right.supported()) return UNSUPPORTED; result.addAll((List<Object>) left.value()); result.addAll((List<Object>) right.value()); return new Attempt(true, result);
        }
        Matcher m = Pattern.compile("^\\[([^]]*)\\]\\s*\\+\\s*(.+\\*\\.[A-Za-z_][A-Za-z0-9_]*)$").matcher(text.trim());
        if (!m.matches()) return null;
        if (syntaxOnly) {
            String literal = m.group(1).trim();
            // Items are split on commas before the quote check. A quoted item that itself holds a
            // comma splits into pieces that fail the check, so the whole form is refused. An empty
            // literal '[]' adds nothing.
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
            result.add(value.substring(1, value.length()-1));
        }
        result.addAll((List<Object>) right.value());
        return new Attempt(true, result);
    }

    private static Attempt trySpreadProjection(String text, Map<String, Object> context, boolean syntaxOnly) {
        // Evaluates a bare 'source*.property' for trySpreadConcat. It returns UNSUPPORTED rather
        // than null on a mismatch, because its callers have already committed to a concatenation
        // shape. Unlike SpreadNode, a null element is refused here, because readProperty accepts
        // only maps.
        Matcher m = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\*\\.([A-Za-z_][A-Za-z0-9_]*)$").matcher(text.trim());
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

    // Thrown when an expression leaves the supported subset; stackless because it is used for control flow.
    private static final class Unsupported extends RuntimeException {
        /**
         * Message and cause are null, and both suppression and stack capture are off. A throw
         * therefore costs little and carries no information beyond its type.
         */
        private Unsupported() { super(null, null, false, false); }
    }

    /**
     * Returns the same constant object on every evaluation. tryExpand also wraps values it has
     * already evaluated in Literal parts.
     */
    private record Literal(Object constant) implements Node { public Object value(Map<String, Object> c) { return constant; } }
    /**
     * Reads the first segment from the context map, where a missing key gives null, and each later
     * segment through pathProperty. optional holds one flag per segment, true when that segment
     * was reached with '?.'. 'a?.b.c' with a null a stops at once and returns null, while 'a.b'
     * with a null a reaches pathProperty and throws NullPointerException.
     */
    private record PathNode(List<String> path, List<Boolean> optional) implements Node {
        public Object value(Map<String, Object> context) {
            Object result = context.get(path.getFirst());
            for (int i = 1; i < path.size(); i++) {
                if (result == null && optional.get(i)) return null;
                result = pathProperty(result, path.get(i));
            }
            return result;
        }
    }
    /**
     * Concatenates literal text and the values of '${...}' parts in order. String.valueOf renders
     * a null part as the text 'null'.
     */
    private record InterpolatedStringNode(List<Node> parts) implements Node {
        public Object value(Map<String, Object> context) {
            StringBuilder out = new StringBuilder();
            for (Node part : parts) out.append(String.valueOf(part.value(context)));
            return out.toString();
        }
    }
    /**
     * Evaluates only the branch chosen by truth(), so the other branch cannot fail or have
     * effects. A condition that truth refuses, such as a non-JDK object that is not an entity,
     * throws Unsupported.
     */
    private record ConditionalNode(Node condition, Node whenTrue, Node whenFalse) implements Node {
        public Object value(Map<String, Object> context) {
            return (truth(condition.value(context)) ? whenTrue : whenFalse).value(context);
        }
    }
    private record StringCastNode(Node source) implements Node {
        public Object value(Map<String, Object> context) {
            Object value = source.value(context);
            // A null source stays null instead of becoming the text 'null'.
            if (value == null) return null;
            // Only scalar values may be cast; any other type aborts evaluation.
            // Only exact integer and big-number types pass number(), so a Double or Float operand
            // throws here instead of being stringified.
            if (!(value instanceof String || value instanceof Character || value instanceof Boolean || number(value))) throw new Unsupported();
            return String.valueOf(value);
        }
    }
    /**
     * Builds a fresh ArrayList on every evaluation, so a caller that changes the result cannot
     * affect later evaluations of the same tree.
     */
    private record ListNode(List<Node> items) implements Node {
        public Object value(Map<String, Object> context) {
            List<Object> result = new ArrayList<>(items.size());
            for (Node item : items) result.add(item.value(context));
            return result;
        }
    }
    private record MapEntryNode(Node key, Node value) {}
    /**
     * Evaluates keys and values in literal order into a LinkedHashMap. A repeated key keeps its
     * first position but takes the last value, so [a: 1, b: 2, a: 3] gives {a=3, b=2}.
     */
    private record MapNode(List<MapEntryNode> entries) implements Node {
        public Object value(Map<String, Object> context) {
            Map<Object, Object> result = new LinkedHashMap<>(entries.size());
            for (MapEntryNode entry : entries) result.put(entry.key().value(context), entry.value().value(context));
            return result;
        }
    }
    /**
     * An existing List is returned as the same instance, not copied. Other collections are copied
     * into an ArrayList, and arrays, primitive ones included, are boxed element by element. A
     * String, Map or other scalar is refused, and null stays null.
     */
    private record ListCastNode(Node source) implements Node {
        public Object value(Map<String, Object> context) {
            Object input = source.value(context);
            if (input == null || input instanceof List<?>) return input;
            if (input instanceof Collection<?> values) return new ArrayList<>(values);
            if (input instanceof Object[] values) return new ArrayList<>(Arrays.asList(values));
            if (input.getClass().isArray()) {
                List<Object> result = new ArrayList<>();
                for (int i = 0; i < Array.getLength(input); i++) result.add(Array.get(input, i));
                return result;
            }
            throw new Unsupported();
        }
    }

    private static Attempt trySortedUniqueProjection(String expression, Map<String, Object> context, boolean syntaxOnly) {
        // Handles 'new LinkedList(new HashSet(rows*.field)).sort()'. The field values are
        // de-duplicated keeping first-seen order, then sorted with nulls first, so values b, a, b,
        // null give [null, a, b]. Elements must be maps or entity values.
        if (expression == null) return null;
        Matcher matcher = Pattern.compile("^new\\s+LinkedList\\(\\s*new\\s+HashSet\\(\\s*([A-Za-z_][A-Za-z0-9_.?]*)\\*\\.([A-Za-z_][A-Za-z0-9_]*)\\s*\\)\\s*\\)\\s*\\.sort\\(\\s*\\)$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        if (syntaxOnly) return syntax(matcher.group(1));
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        List<Object> values = new ArrayList<>();
        try {
            if (source.value() instanceof Iterable<?> iterable) iterable.forEach(item -> values.add(readProperty(item, matcher.group(2))));
            else if (source.value() != null && source.value().getClass().isArray()) for (int i = 0; i < Array.getLength(source.value()); i++) values.add(readProperty(Array.get(source.value(), i), matcher.group(2)));
            else return UNSUPPORTED;
        } catch (Unsupported e) { return UNSUPPORTED; }
        // De-duplication uses equals, so Integer 1 and Long 1 both survive. Comparing them then
        // raises ClassCastException, which the catch below turns into UNSUPPORTED.
        List<Object> result = new ArrayList<>(new LinkedHashSet<>(values));
        // Values that are not Comparable are refused up front, so the comparator below can cast
        // every non-null value.
        for (Object value : result) if (value != null && !(value instanceof Comparable<?>)) return UNSUPPORTED;
        try {
            // nulls sort first
            result.sort((left, right) -> {
                if (left == right) return 0;
                if (left == null) return -1;
                if (right == null) return 1;
                @SuppressWarnings("unchecked")
                java.lang.Comparable<Object> comparable = (java.lang.Comparable<Object>) left;
                return comparable.compareTo(right);
            });
        } catch (RuntimeException e) { return UNSUPPORTED; }
        return new Attempt(true, result);
    }

    /**
     * Reads a key from a map element for the pattern helpers. An element of any other type, null
     * included, is refused, which stops the whole matched shape.
     */
    private static Object readProperty(Object item, String property) {
        if (item instanceof Map<?, ?> map) return map.get(property);
        if (isEntityValue(item)) return ((Map<?, ?>) item).get(property);
        throw new Unsupported();
    }

    private static Attempt tryFind(String expression, Map<String, Object> context, boolean syntaxOnly) {
        // Handles 'src.find()' and 'src.find({ predicate })'. The bare form returns the first
        // element of an Iterable or array. An empty source is reported as unsupported, whereas
        // MethodNode's find() returns null for it.
        if (expression == null) return null;
        Matcher noPredicate = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.find\\(\\)$").matcher(expression.trim());
        if (noPredicate.matches()) {
            if (syntaxOnly) return syntax(noPredicate.group(1));
            Attempt source = tryExpression(noPredicate.group(1), context);
            if (!source.supported()) return UNSUPPORTED;
            if (source.value() instanceof Iterable<?> values) { Iterator<?> iterator = values.iterator(); return iterator.hasNext() ? new Attempt(true, iterator.next()) : UNSUPPORTED; }
            if (source.value() != null && source.value().getClass().isArray()) return Array.getLength(source.value()) == 0 ? UNSUPPORTED : new Attempt(true, Array.get(source.value(), 0));
            return UNSUPPORTED;
        }
        Matcher matcher = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.find\\(\\{\\s*(.*?)\\s*\\}\\)$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        String condition = matcher.group(2);
        // The predicate must mention 'it.' and must not declare parameters with '->', contain ';'
        // or '{', or exceed 512 characters. Anything else is refused here rather than passed to
        // the general closure handling.
        if (condition.length() > 512 || !condition.contains("it.") || condition.contains("->") || condition.contains(";") || condition.contains("{")) return UNSUPPORTED;
        if (syntaxOnly) return syntax(matcher.group(1), condition);
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        Iterable<?> values;
        if (source.value() instanceof Iterable<?> iterable) values = iterable;
        else if (source.value() != null && source.value().getClass().isArray()) {
            List<Object> copied = new ArrayList<>();
            for (int i = 0; i < Array.getLength(source.value()); i++) copied.add(Array.get(source.value(), i));
            values = copied;
        } else return UNSUPPORTED;
        for (Object value : values) {
            // Each element gets its own copy of the context with 'it' bound. The binding never
            // leaks into the caller's map, and one element cannot shadow the next. No matching
            // element gives a supported null.
            Map<String, Object> elementContext = new HashMap<>(context);
            elementContext.put("it", value);
            // tryCondition reduces the predicate's value with truth(), so a predicate of just
            // 'it.qty' selects elements whose qty is a non-zero number.
            Attempt predicate = tryCondition(condition, elementContext);
            if (!predicate.supported()) return UNSUPPORTED;
            if (Boolean.TRUE.equals(predicate.value())) return new Attempt(true, value);
        }
        return new Attempt(true, null);
    }

    private static Attempt tryLastGet(String expression, Map<String, Object> context, boolean syntaxOnly) {
        // Handles 'list?.get(list.size() - 1)'. The backreference requires the same path text on
        // both sides, so 'a?.get(b.size() - 1)' does not match and falls through. A null receiver,
        // an empty list or an empty array gives null instead of an index error.
        if (expression == null) return null;
        Matcher matcher = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.]*)\\?\\.get\\(\\s*\\1\\.size\\(\\)\\s*-\\s*1\\s*\\)$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        if (syntaxOnly) return syntax(matcher.group(1));
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        Object value = source.value();
        if (value == null) return new Attempt(true, null);
        if (value instanceof List<?> values) return new Attempt(true, values.isEmpty() ? null : values.get(values.size() - 1));
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            return new Attempt(true, length == 0 ? null : Array.get(value, length - 1));
        }
        return UNSUPPORTED;
    }

    private static Attempt tryGetAt(String expression, Map<String, Object> context, boolean syntaxOnly) {
        // Handles 'src?.getAt(n)' with an optional trailing '?.a.b' path. The index is a digit
        // literal, and an index past the end gives null. Each trailing segment must be read from a
        // map or entity value, so in 'rows?.getAt(0)?.a.b' a missing a gives null at that step and
        // the following b step is refused.
        if (expression == null) return null;
        Matcher matcher = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.]*)\\?\\.getAt\\(\\s*(\\d+)\\s*\\)(?:\\?\\.([A-Za-z_][A-Za-z0-9_.]*))?$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        if (syntaxOnly) return syntax(matcher.group(1));
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        Object value = source.value();
        int index = Integer.parseInt(matcher.group(2));
        if (value == null) return new Attempt(true, null);
        if (value instanceof List<?> values) value = index < values.size() ? values.get(index) : null;
        else if (value.getClass().isArray()) value = index < Array.getLength(value) ? Array.get(value, index) : null;
        else return UNSUPPORTED;
        String property = matcher.group(3);
        if (property != null && value != null) for (String part : property.split("\\.")) {
            if (value instanceof Map<?, ?> map) value = map.get(part);
            else if (isEntityValue(value)) value = ((Map<?, ?>) value).get(part);
            else return UNSUPPORTED;
        }
        return new Attempt(true, value);
    }

    private static Attempt trySubstring(String expression, Map<String, Object> context, boolean syntaxOnly) {
        // Handles 'expr.substring(n)' and 'expr.substring(n, m)' with digit literals only; the
        // greedy '(.+)' splits at the last '.substring('. Out-of-range bounds are refused rather
        // than thrown, so 'code.substring(0, 3)' gives ABC for ABCDEF and is unsupported for AB.
        // Arguments that are expressions do not match and fall through to MethodNode.
        if (expression == null) return null;
        Matcher matcher = Pattern.compile("^(.+)\\.substring\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        if (syntaxOnly) return syntax(matcher.group(1));
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        if (!(source.value() instanceof CharSequence characters)) return UNSUPPORTED;
        int start = Integer.parseInt(matcher.group(2));
        int end = matcher.group(3) == null ? characters.length() : Integer.parseInt(matcher.group(3));
        if (start < 0 || end < start || end > characters.length()) return UNSUPPORTED;
        return new Attempt(true, characters.subSequence(start, end).toString());
    }

    private static Attempt tryCollect(String expression, Map<String, Object> context, boolean syntaxOnly) {
        if (expression == null) return null;
        // Three closure shapes are tried in turn: 'src.collect({ it.a.b }).sum()', then
        // 'src.collect({ it.a.b })', then 'src.collect({ it.trim() })'. Only the first sets
        // summed. The first two keep the property path as the extractor, and the third uses the
        // fixed text 'it.trim()'.
        boolean summed = false; Matcher matcher = Pattern.compile("^(.+)\\.collect\\(\\{\\s*(it(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)\\s*\\}\\)\\.sum\\(\\)$").matcher(expression.trim()); String sourceExpression = null; String extractor = null;
        if (matcher.matches()) { sourceExpression = matcher.group(1); extractor = matcher.group(2); summed = true; }
        else matcher = Pattern.compile("^(.+)\\.collect\\(\\{\\s*(it(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)\\s*\\}\\)$").matcher(expression.trim());
        if (sourceExpression == null && matcher.matches()) { sourceExpression = matcher.group(1); extractor = matcher.group(2); }
        else if (sourceExpression == null) {
            matcher = Pattern.compile("^(.+)\\.collect\\(\\{\\s*it\\.trim\\(\\)\\s*\\}\\)$").matcher(expression.trim());
            if (matcher.matches()) { sourceExpression = matcher.group(1); extractor = "it.trim()"; }
        }
        if (sourceExpression == null) return null;
        // The extractor text is itself checked as an expression, so 'it.a.b' and 'it.trim()' must
        // both parse.
        if (syntaxOnly) return syntax(sourceExpression, extractor);
        Attempt source = tryExpression(sourceExpression, context);
        if (!source.supported()) return UNSUPPORTED;
        Iterable<?> values;
        if (source.value() instanceof Iterable<?> iterable) values = iterable;
        else if (source.value() != null && source.value().getClass().isArray()) {
            List<Object> copied = new ArrayList<>();
            for (int i = 0; i < Array.getLength(source.value()); i++) copied.add(Array.get(source.value(), i));
            values = copied;
        } else return UNSUPPORTED;
        List<Object> projected = new ArrayList<>();
        for (Object value : values) {
            if ("it.trim()".equals(extractor)) {
                if (!(value instanceof CharSequence sequence)) return UNSUPPORTED;
                projected.add(sequence.toString().trim());
                continue;
            }
            // a bare "it" projects the element itself
            Object extracted = value; String[] parts = extractor.length() > 3 ? extractor.substring(3).split("\\.") : new String[0];
            for (String part : parts) {
                if (extracted instanceof Map<?, ?> map) extracted = map.get(part);
                else if (isEntityValue(extracted)) extracted = ((Map<?, ?>) extracted).get(part);
                else return UNSUPPORTED;
            }
            projected.add(extracted);
        }
        // An unsummed result is a new list of the projected values. A summed result follows
        // sumNumbers' type rules, so an empty source sums to Integer 0.
        if (!summed) return new Attempt(true, projected);
        try { return new Attempt(true, sumNumbers(projected)); } catch (Unsupported e) { return UNSUPPORTED; }
    }

    private static Attempt tryFindAll(String expression, Map<String, Object> context, boolean syntaxOnly) {
        // Handles 'src.findAll()', which copies an Iterable or array into a new list, and
        // 'src.findAll({ predicate })', which has the same predicate limits as tryFind. The
        // predicate form accepts only Iterable sources and refuses arrays. Elements whose
        // predicate is truthy are kept in source order.
        if (expression == null) return null;
        Matcher noPredicate = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.findAll\\(\\)$").matcher(expression.trim());
        if (noPredicate.matches()) {
            if (syntaxOnly) return syntax(noPredicate.group(1));
            Attempt source = tryExpression(noPredicate.group(1), context);
            if (!source.supported()) return UNSUPPORTED;
            if (source.value() instanceof Iterable<?> values) { List<Object> copied = new ArrayList<>(); values.forEach(copied::add); return new Attempt(true, copied); }
            if (source.value() != null && source.value().getClass().isArray()) {
                List<Object> copied = new ArrayList<>();
                for (int i = 0; i < Array.getLength(source.value()); i++) copied.add(Array.get(source.value(), i));
                return new Attempt(true, copied);
            }
            return UNSUPPORTED;
        }
        Matcher matcher = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.findAll\\(\\{\\s*(.*?)\\s*\\}\\)$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        String condition = matcher.group(2);
        if (condition.length() > 512 || !condition.contains("it.") || condition.contains("->") || condition.contains(";") || condition.contains("{")) return UNSUPPORTED;
        if (syntaxOnly) return syntax(matcher.group(1), condition);
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported() || !(source.value() instanceof Iterable<?> values)) return UNSUPPORTED;
        List<Object> result = new ArrayList<>();
        for (Object value : values) {
            Map<String, Object> elementContext = new HashMap<>(context);
            elementContext.put("it", value);
            Attempt predicate = tryCondition(condition, elementContext);
            if (!predicate.supported()) return UNSUPPORTED;
            if (Boolean.TRUE.equals(predicate.value())) result.add(value);
        }
        return new Attempt(true, result);
    }

    public static boolean supportsCondition(String expression) {
        // Syntax counterpart of tryCondition. The same five collection shapes are checked in the
        // same order with a null context, which the syntax-only paths never read, and any other
        // text must pass the general parser. Pattern-only shapes such as spread sums are therefore
        // not accepted as conditions.
        if (expression == null || expression.length() > MAX_LENGTH) return false;
        Attempt dynamic = tryFindAll(expression, null, true);
        if (dynamic == null) dynamic = tryFind(expression, null, true);
        if (dynamic == null) dynamic = tryCollect(expression, null, true);
        if (dynamic == null) dynamic = tryGetAt(expression, null, true);
        if (dynamic == null) dynamic = tryLastGet(expression, null, true);
        return dynamic == null ? supports(expression) : dynamic.supported();
    }
    public static Attempt tryCondition(String expression, Map<String, Object> context) {
        // Evaluates a condition to a Boolean. The collection shapes are tried first and their
        // results reduced by truth(), so a findAll with no matches gives an empty list and false,
        // and a find with no match gives null and false. If truth refuses a value, the result is
        // UNSUPPORTED. Any other text is parsed again on each call; a null or blank condition
        // parses to a null literal, which is false.
        Attempt dynamicCollection = tryFindAll(expression, context, false);
        if (dynamicCollection != null) try { return dynamicCollection.supported() ? new Attempt(true, truth(dynamicCollection.value())) : UNSUPPORTED; } catch (Unsupported e) { return UNSUPPORTED; }
        Attempt dynamic = tryFind(expression, context, false);
        if (dynamic != null) try { return dynamic.supported() ? new Attempt(true, truth(dynamic.value())) : UNSUPPORTED; } catch (Unsupported e) { return UNSUPPORTED; }
        Attempt dynamicProjection = tryCollect(expression, context, false);
        if (dynamicProjection != null) try { return dynamicProjection.supported() ? new Attempt(true, truth(dynamicProjection.value())) : UNSUPPORTED; } catch (Unsupported e) { return UNSUPPORTED; }
        Attempt dynamicElement = tryGetAt(expression, context, false);
        if (dynamicElement != null) try { return dynamicElement.supported() ? new Attempt(true, truth(dynamicElement.value())) : UNSUPPORTED; } catch (Unsupported e) { return UNSUPPORTED; }
        Attempt lastElement = tryLastGet(expression, context, false);
        if (lastElement != null) try { return lastElement.supported() ? new Attempt(true, truth(lastElement.value())) : UNSUPPORTED; } catch (Unsupported e) { return UNSUPPORTED; }
        try { return new Attempt(true, truth(parse(expression).value(context))); } catch (Unsupported e) { return UNSUPPORTED; }
    }

    // Expands "${expr}" and "$path" placeholders; only simple values and JDK collections of them are rendered.
    public static Attempt tryExpand(String template, Map<String, Object> context) {
        // A null template renders as the empty string. A template with no '$', or whose last '$'
        // is its final character, is returned unchanged without any parsing.
        if (template == null) return new Attempt(true, "");
        if (template.lastIndexOf('$') < 0 || template.lastIndexOf('$') == template.length() - 1) return new Attempt(true, template);
        // Backslashes and triple quotes are refused outright, and so is a template longer than
        // MAX_LENGTH.
        if (template.length() > MAX_LENGTH || template.indexOf('\\') >= 0 || template.contains("\"\"\"")) return UNSUPPORTED;
        try {
            // The scan collects Literal parts for plain text and one part per placeholder; any
            // Unsupported thrown while scanning or rendering makes the whole template unsupported.
            // For 'Hello $user.name, ${count + 1} items', with user {name: Ann} and count 2, the
            // result is 'Hello Ann, 3 items'.
            List<Node> parts = new ArrayList<>(); int start = 0;
            for (int i = 0; i < template.length();) {
                if (template.charAt(i) != '$') { i++; continue; }
                parts.add(new Literal(template.substring(start, i)));
                if (i + 1 >= template.length()) { parts.add(new Literal("$")); i++; start = i; continue; }
                if (template.charAt(i + 1) == '{') {
                    // '${' runs to the first '}', so an expression containing its own closing
                    // brace is cut short there. The text between is evaluated by tryExpression,
                    // pattern shapes included, during the scan rather than in the render loop.
                    int end = template.indexOf('}', i + 2);
                    if (end < 0 || template.substring(i + 2, end).isBlank()) throw new Unsupported();
                    String expression = template.substring(i + 2, end);
                    Attempt value = tryExpression(expression, context);
                    if (!value.supported()) throw new Unsupported();
                    parts.add(new Literal(value.value())); i = end + 1; start = i; continue;
                }
                // A bare '$' takes the following run of letters, digits, underscores and dots,
                // which must parse to a path. 'Price $5' takes '5', which parses to a number, so
                // the template is refused. In '$user.' the trailing dot fails in propertyName.
                int end = i + 1;
                while (end < template.length() && (identifierPart(template.charAt(end)) || template.charAt(end) == '.')) end++;
                if (end == i + 1) throw new Unsupported();
                Node node = parse(template.substring(i + 1, end));
                if (!(node instanceof PathNode)) throw new Unsupported();
                parts.add(node); i = end; start = i;
            }
            parts.add(new Literal(template.substring(start)));
            StringBuilder out = new StringBuilder();
            for (Node part : parts) {
                Object value = part.value(context);
                // Only collections whose class is in java.base are joined as '[a, b]', and only
                // when every element is a string, boolean, character, exact number or null. An
                // entity list or any other non-JDK collection falls to the scalar check and is
                // refused.
                if (value instanceof Collection<?> jdkValues && jdk(value)) {
                    StringJoiner joiner = new StringJoiner(", ", "[", "]");
                    for (Object item : jdkValues) {
                        if (item != null && !(item instanceof String || item instanceof Boolean || item instanceof Character || number(item))) throw new Unsupported();
                        joiner.add(String.valueOf(item));
                    }
                    out.append(joiner);
                    continue;
                }
                // Scalars must be strings, booleans, characters or exact numbers, and null renders
                // as 'null'. A Double, a Date or a map makes the template unsupported.
                if (value != null && !(value instanceof String || value instanceof Boolean || value instanceof Character || number(value))) throw new Unsupported();
                out.append(String.valueOf(value));
            }
            return new Attempt(true, out.toString());
        } catch (Unsupported e) { return UNSUPPORTED; }
    }

    /**
     * Entry to the grammar. A null or blank text becomes a null literal. Otherwise parsing starts
     * at or(), the lowest precedence, and any text left after the last token is refused, so 'a b'
     * fails rather than yielding a.
     */
    private static Node parse(String expression) {
        if (expression == null || expression.isBlank()) return new Literal(null);
        if (expression.length() > MAX_LENGTH) throw new Unsupported();
        Parser parser = new Parser(expression);
        Node result = parser.or();
        parser.space();
        if (parser.index != expression.length()) throw new Unsupported();
        return result;
    }

    /** Evaluates a call to an allow-listed static method, matched by class and method name and argument count. */
    private record StaticMethodNode(String className, String name, List<Node> args) implements Node {
        /**
         * Reached only for the class, method and argument-count combinations that
         * staticMethodSupported approved while parsing, so each branch below mirrors one of its
         * cases. Arguments are evaluated inside the matching branch, and their types are checked
         * before any call.
         */
        @Override public Object value(Map<String, Object> ctx) {
            // The StringUtilities calls reuse FunctionNode, so the qualified call and the bare
            // call run the same argument checks.
            if (("org.cyrono.util.StringUtilities".equals(className) || "StringUtilities".equals(className)) &&
                    ("elasticQueryAutoWildcard".equals(name) || "prettyToCamelCase".equals(name))) return new FunctionNode(name, args).value(ctx);
            if (("org.cyrono.util.CollectionUtilities".equals(className) || "CollectionUtilities".equals(className)) &&
                    "filterMapListByDate".equals(name) && (args.size() == 4 || args.size() == 5)) {
                Object list = args.get(0).value(ctx);
                Object fc = args.get(1).value(ctx);
                Object tc = args.get(2).value(ctx);
                Object cd = args.get(3).value(ctx);
                // A null list returns null before the types of the other arguments are checked.
                if (list == null) return null;
                // only call when the first arg is a List of Map; otherwise refuse to interpret
                if (!(list instanceof List<?> fList)) throw new Unsupported();
                if (!((fc == null || fc instanceof String) && (tc == null || tc instanceof String))) throw new Unsupported();
                if (!(cd == null || cd instanceof Date)) throw new Unsupported();
                java.util.List<Map> mapList = new ArrayList<>();
                for (Object o : fList) {
                    // Null rows are kept as null entries. Any other row that is not a map refuses
                    // the call.
                    if (o == null) { mapList.add((Map) null); continue; }
                    if (!(o instanceof Map<?, ?> m)) throw new Unsupported();
                    mapList.add((Map) m);
                }
                // A plain Date is converted to a Timestamp with the same milliseconds; a Timestamp
                // is passed as it is.
                Timestamp compare = cd == null ? null : (cd instanceof Timestamp t ? t : new Timestamp(((Date) cd).getTime()));
                // The five-argument form passes the trailing Boolean and returns mapList itself
                // rather than the call's result. The four-argument form returns whatever the call
                // returns.
                if (args.size() == 5) {
                    Object lastArg = args.get(4).value(ctx);
                    if (!(lastArg instanceof Boolean)) throw new Unsupported();
                    CollectionUtilities.filterMapListByDate(mapList, (String) fc, (String) tc, compare, ((Boolean) lastArg).booleanValue());
                    return mapList;
                }
                return CollectionUtilities.filterMapListByDate(mapList, (String) fc, (String) tc, compare);
            }
            if (("org.cyrono.impl.service.ScheduledJobRunner".equals(className)) &&
                    "isLastRunBeforeLastSchedule".equals(name) && args.size() == 4) {
                Object cron = args.get(0).value(ctx);
                Object lastRun = args.get(1).value(ctx);
                Object desc = args.get(2).value(ctx);
                Object now = args.get(3).value(ctx);
                // Each argument may be null; only a non-null value of the wrong type is refused.
                if (cron != null && !(cron instanceof String)) throw new Unsupported();
                if (lastRun != null && !(lastRun instanceof Timestamp)) throw new Unsupported();
                if (desc != null && !(desc instanceof String)) throw new Unsupported();
                if (now != null && !(now instanceof Timestamp)) throw new Unsupported();
                return ScheduledJobRunner.isLastRunBeforeLastSchedule((String) cron, (Timestamp) lastRun, (String) desc, (Timestamp) now);
            }
            if (("org.cyrono.impl.service.ScheduledJobRunner".equals(className)) &&
                    "getCronDescription".equals(name) && args.size() == 3) {
                Object cron = args.get(0).value(ctx);
                Object locale = args.get(1).value(ctx);
                Object zone = args.get(2).value(ctx);
                if (cron != null && !(cron instanceof String)) throw new Unsupported();
                if (locale != null && !(locale instanceof Locale)) throw new Unsupported();
                // The third argument must be a Boolean. Null is refused here, unlike the first two
                // arguments.
                if (!(zone instanceof Boolean)) throw new Unsupported();
                return ScheduledJobRunner.getCronDescription((String) cron, (Locale) locale, (Boolean) zone);
            }
            // current time
            if (("java.lang.System".equals(className) || "System".equals(className)) &&
                    "currentTimeMillis".equals(name) && args.isEmpty())
                return System.currentTimeMillis();
            // environment variables — read-only
            if (("java.lang.System".equals(className) || "System".equals(className)) &&
                    "getenv".equals(name) && args.size() <= 1) {
                // With no argument the whole environment map is returned. With one argument, a
                // String or null name is passed on, and any other type is refused.
                if (args.isEmpty()) return System.getenv();
                Object key = args.get(0).value(ctx);
                if (!(key == null || key instanceof String)) throw new Unsupported();
                return System.getenv((String) key);
            }
            // date/time helpers — pure value transforms with no side effects
            if ("java.time.ZonedDateTime".equals(className) && "ofInstant".equals(name) && args.size() == 2) {
                Object instant = args.get(0).value(ctx);
                Object zone = args.get(1).value(ctx);
                if (instant instanceof Instant i && zone instanceof ZoneId z) return ZonedDateTime.ofInstant(i, z);
                throw new Unsupported();
            }
            if ("java.time.Instant".equals(className) && "ofEpochMilli".equals(name) && args.size() == 1) {
                Object ms = args.getFirst().value(ctx);
                if (ms instanceof Number n) return Instant.ofEpochMilli(n.longValue());
                throw new Unsupported();
            }
            if ("java.time.Instant".equals(className) && "now".equals(name) && args.isEmpty()) return Instant.now();
            if ("java.time.ZoneId".equals(className) && "systemDefault".equals(name) && args.isEmpty()) return ZoneId.systemDefault();
            if ("java.lang.management.ManagementFactory".equals(className) && "getThreadMXBean".equals(name) && args.isEmpty())
                return java.lang.management.ManagementFactory.getThreadMXBean();
            if (("java.sql.Timestamp".equals(className) || "Timestamp".equals(className)) && "from".equals(name) && args.size() == 1) {
                Object instant = args.getFirst().value(ctx);
                if (instant instanceof Instant i) return Timestamp.from(i);
                throw new Unsupported();
            }
            // read-only helper — classifies a filename, no side effects
            if ("org.cyrono.resource.ResourceReference".equals(className) && "isTextFilename".equals(name) && args.size() == 1) {
                Object fn = args.getFirst().value(ctx);
                if (!(fn == null || fn instanceof String)) throw new Unsupported();
                return ResourceReference.isTextFilename((String) fn);
            }
            // java.time date parsing — only the one-arg form; a parse failure refuses to interpret
            if ("java.time.LocalDate".equals(className) && "parse".equals(name) && args.size() == 1) {
                Object s = args.getFirst().value(ctx);
                if (!(s instanceof String str)) throw new Unsupported();
                try { return LocalDate.parse(str); } catch (RuntimeException e) { throw new Unsupported(); }
            }
            // immutable list of identical elements, with a bounded count
            if (("java.util.Collections".equals(className) || "Collections".equals(className)) &&
                    "nCopies".equals(name) && args.size() == 2) {
                Object n = args.get(0).value(ctx);
                Object o = args.get(1).value(ctx);
                // The count must be a Number whose intValue lies in 0..4096. So 4096.9 truncates
                // to 4096 and passes, while 5000 or -1 is refused. The repeated element may be
                // null.
                if (n instanceof Number num && num.intValue() >= 0 && num.intValue() <= 4096)
                    return Collections.nCopies(num.intValue(), o);
                throw new Unsupported();
            }
            // regex pattern compile — pure object creation with no side effects. RuntimeException on bad input
            // (PatternSyntaxException) surfaces as Unsupported.
            if (("java.util.regex.Pattern".equals(className) || "Pattern".equals(className)) && "compile".equals(name) && (args.size() == 1 || args.size() == 2)) {
                Object pat = args.get(0).value(ctx);
                if (!(pat instanceof String)) throw new Unsupported();
                String patternStr = (String) pat;
                // Patterns longer than 256 characters are refused. Flags are taken as intValue, so
                // Pattern.CASE_INSENSITIVE, which the parser resolves through staticField, can be
                // passed directly. An invalid pattern or flag value surfaces as Unsupported.
                if (patternStr.length() > 256) throw new Unsupported();
                try {
                    if (args.size() == 1) return Pattern.compile(patternStr);
                    Object flags = args.get(1).value(ctx);
                    if (!(flags instanceof Number)) throw new Unsupported();
                    return Pattern.compile(patternStr, ((Number) flags).intValue());
                } catch (RuntimeException e) { throw new Unsupported(); }
            }
            // object -> plain string. Pure function, no state mutation.
            if ("org.cyrono.util.ObjectUtilities".equals(className) && "toPlainString".equals(name) && args.size() == 1) {
                return ObjectUtilities.toPlainString(args.getFirst().value(ctx));
            }
            // read stream to byte array; an IOException from the call surfaces as Unsupported.
            if ("org.apache.commons.io.IOUtils".equals(className) && "toByteArray".equals(name) && args.size() == 1) {
                Object stream = args.getFirst().value(ctx);
                if (!(stream instanceof InputStream)) throw new Unsupported();
                try { return IOUtils.toByteArray((InputStream) stream); } catch (IOException e) { throw new Unsupported(); }
            }
            // anything not allow-listed above refuses to interpret
            throw new Unsupported();
        }
    }

    /**
     * Instance call on a target node. Parsing fixes the name and the argument nodes. Evaluation
     * reads the receiver once, then walks an ordered chain of branches keyed on name, argument
     * count and receiver type; the first branch that matches decides the result. A name with no
     * branch for the receiver's type ends in Unsupported. optional marks a '?.' call, which yields
     * null for a null receiver without evaluating the arguments.
     */
    private record MethodNode(Node target, String name, List<Node> args, boolean optional) implements Node {
        // Rejects method names and argument counts that value() does not handle.
        MethodNode {
            int count = args.size();
            // Arity table checked while parsing. Names not listed take no arguments, so
            // 'name.trim(1)' or 's.substring(1, 2, 3)' is refused during parsing and supports()
            // reports false. 'matches' allows zero arguments for a Matcher receiver and one for a
            // regex applied to text.
            boolean supported = switch (name) {
                case "expand" -> count >= 2 && count <= 4;
                case "getSimpleHash" -> count == 2 || count == 4;
                case "setScale" -> count == 1 || count == 2;
                case "substring", "padLeft", "padRight", "indexOf", "lastIndexOf" -> count == 1 || count == 2;
                case "format" -> count == 2 || count == 4;
                case "replace", "replaceAll", "getCredentialsMatcher", "doCredentialsMatch", "parseDateTime",
                        "parseTimestamp", "getLocationText", "parseNumber", "parseDate", "getPeriodRange",
                        "getBytes" -> count == 2;
                case "roundCurrency" -> count >= 2 && count <= 4;
                case "first", "getText", "find", "getLocation", "openStream" -> count == 0 || count == 1;
                case "matches" -> count == 0 || count == 1;
                case "divide" -> count >= 1 && count <= 3;
                case "getFeedDocuments", "sequencedIdPrimary" -> count == 3;
                case "dumpAllThreads" -> count == 2;
                case "getPreference", "get", "getAt", "join", "take", "startsWith", "endsWith", "equalsIgnoreCase",
                        "equals", "split", "contains", "hasPermission", "attribute", "getLocationReference",
                        "findRelatedFk", "multiply", "add", "subtract", "minus", "remove", "containsKey",
                        "getWebappInfo", "nextInt", "minusDays", "getFindFiltersForUser", "isEntityDefined",
                        "getFeedLatestDocuments", "getString", "findChildFile", "getHostName", "getFormNode",
                        "filterByAnd", "getSerialBlob", "before", "unhash", "getChild", "charAt", "children",
                        "matcher", "deleteWithRelated", "makeConditionWhere", "valueToString",
                        "getEntityDefinition" -> count == 1;
                default -> count == 0;
            };
            if (!supported) throw new Unsupported();
        }

        @Override public Object value(Map<String, Object> context) {
            Object base = target.value(context);
            if ((optional && base == null)) return null;
            // Resource expansion takes two to four arguments: location and encoding strings or
            // nulls, then an optional map or null, then a required Boolean. Each argument is
            // evaluated only when the call has that many.
            if ("expand".equals(name) && base instanceof ResourceFacade resourceFacade) {
                Object location = args.get(0).value(context);
                Object encode = args.get(1).value(context);
                if ((location != null && !(location instanceof String)) || (encode != null && !(encode instanceof String))) throw new Unsupported();
                if (args.size() == 2) return resourceFacade.expand((String) location, (String) encode);
                Object map = args.get(2).value(context);
                if (map != null && !(map instanceof Map)) throw new Unsupported();
                if (args.size() == 3) return resourceFacade.expand((String) location, (String) encode, (Map<String, Object>) map);
                Object expr = args.get(3).value(context);
                if (!(expr instanceof Boolean)) throw new Unsupported();
                return resourceFacade.expand((String) location, (String) encode, (Map<String, Object>) map, (Boolean) expr);
            }
            if ("getPreference".equals(name) && base instanceof UserFacade user && args.size() == 1) {
                Object preference = args.getFirst().value(context);
                if (preference != null && !(preference instanceof String)) throw new Unsupported();
                return user.getPreference((String) preference);
            }
            if ("format".equals(name) && base instanceof L10nFacade l10n && (args.size() == 2 || args.size() == 4)) {
                Object value = args.get(0).value(context);
                Object format = args.get(1).value(context);
                if (format != null && !(format instanceof String)) throw new Unsupported();
                if (args.size() == 2) return l10n.format(value, (String) format);
                Object locale = args.get(2).value(context);
                Object tz = args.get(3).value(context);
                if ((locale != null && !(locale instanceof Locale)) || (tz != null && !(tz instanceof TimeZone))) throw new Unsupported();
                return l10n.format(value, (String) format, (Locale) locale, (TimeZone) tz);
            }
            // Both bounds must be Integer values exactly, so a Long such as 3L is refused. The
            // one-argument form runs to the end of the string.
            if ("substring".equals(name)) {
                if (!(base instanceof String value) || args.isEmpty() || args.size() > 2) throw new Unsupported();
                Object start = args.getFirst().value(context);
                Object end = args.size() == 1 ? value.length() : args.get(1).value(context);
                if (!(start instanceof Integer s) || !(end instanceof Integer e)) throw new Unsupported();
                return value.substring(s, e);
            }
            if ("getYear".equals(name) && args.isEmpty()) {
                if (!(base instanceof LocalDate value)) throw new Unsupported();
                return value.getYear();
            }
            // Entity values are copied by reflectively calling their public cloneValue method. A
            // failed lookup, or a failure inside the call, becomes Unsupported.
            if ("cloneValue".equals(name) && args.isEmpty()) {
                if (!isEntityValue(base)) throw new Unsupported();
                try {
                    return base.getClass().getMethod("cloneValue").invoke(base);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new Unsupported();
                }
            }
            // A null receiver counts as empty and returns true. Text, collections, maps and arrays
            // are tested by length, and any other type is refused.
            if ("isEmpty".equals(name)) {
                if (!args.isEmpty()) throw new Unsupported();
                if (base == null) return true;
                if (base instanceof CharSequence s) return s.length() == 0;
                if (base instanceof Collection<?> c) return c.isEmpty();
                if (base instanceof Map<?, ?> m) return m.isEmpty();
                if (base.getClass().isArray()) return java.lang.reflect.Array.getLength(base) == 0;
                throw new Unsupported();
            }
            // A null receiver yields null rather than failing. Text, collections, maps and arrays
            // report their length.
            if ("size".equals(name) && args.isEmpty()) {
                if (base == null) return null;
                if (base instanceof CharSequence s) return s.length();
                if (base instanceof Collection<?> c) return c.size();
                if (base instanceof Map<?, ?> m) return m.size();
                if (base.getClass().isArray()) return java.lang.reflect.Array.getLength(base);
                throw new Unsupported();
            }
            // Maps look the key up as given, while lists and arrays need a Number index.
            // Out-of-range and negative indexes give null, so 'list.get(-1)' is null whereas the
            // subscript 'list[-1]' counts from the end. The key is evaluated before a null
            // receiver returns null.
            if (("get".equals(name) || "getAt".equals(name)) && args.size() == 1) {
                var key = args.getFirst().value(context);
                if (base == null) return null;
                if (base instanceof Map<?, ?> map) return map.get(key);
                if (base instanceof List<?> list && key instanceof Number n) {
                    int index = n.intValue();
                    return index >= 0 && index < list.size() ? list.get(index) : null;
                }
                if (base.getClass().isArray() && key instanceof Number n) {
                    int index = n.intValue();
                    return index >= 0 && index < java.lang.reflect.Array.getLength(base) ? java.lang.reflect.Array.get(base, index) : null;
                }
                throw new Unsupported();
            }
            if (("values".equals(name) || "keySet".equals(name) || "entrySet".equals(name)) && args.isEmpty()) {
                if (!(base instanceof Map<?, ?> m)) throw new Unsupported();
                return "values".equals(name) ? m.values() : "keySet".equals(name) ? m.keySet() : m.entrySet();
            }
            // Joins an Iterable or array with a CharSequence separator. String.valueOf renders
            // null items as 'null', and an empty source gives the empty string.
            if ("join".equals(name) && args.size() == 1) {
                Object separator = args.getFirst().value(context);
                if (!(separator instanceof CharSequence sep)) throw new Unsupported();
                StringBuilder result = new StringBuilder();
                boolean first = true;
                if (base instanceof Iterable<?> iterable) {
                    for (Object item : iterable) { if (!first) result.append(sep); first = false; result.append(String.valueOf(item)); }
                } else if (base != null && base.getClass().isArray()) {
                    for (int i = 0; i < java.lang.reflect.Array.getLength(base); i++) { if (!first) result.append(sep); first = false; result.append(String.valueOf(java.lang.reflect.Array.get(base, i))); }
                } else throw new Unsupported();
                return result.toString();
            }
            // Summation follows sumNumbers, so any element that is not a number, null included,
            // refuses the call.
            if ("sum".equals(name) && args.isEmpty()) {
                if (!(base instanceof Iterable<?> iterable)) throw new Unsupported();
                return sumNumbers(iterable);
            }
            // Returns a reversed copy; the receiver list keeps its original order.
            if ("reverse".equals(name) && args.isEmpty()) {
                if (!(base instanceof List<?> list)) throw new Unsupported();
                var result = new ArrayList<>((List<Object>) list);
                java.util.Collections.reverse(result);
                return result;
            }
            // Copies the Iterable or array into a new list and sorts it with nulls first. An
            // element that is not Comparable, or a comparison that throws, such as String against
            // Integer, is refused. The receiver is not reordered.
            if ("sort".equals(name) && args.isEmpty()) {
                var result = new ArrayList<>();
                if (base instanceof Iterable<?> iterable) iterable.forEach(result::add);
                else if (base != null && base.getClass().isArray()) {
                    for (int i = 0; i < java.lang.reflect.Array.getLength(base); i++) result.add(java.lang.reflect.Array.get(base, i));
                } else throw new Unsupported();
                for (Object item : result) if (item != null && !(item instanceof Comparable)) throw new Unsupported();
                try {
                    result.sort((left, right) -> left == right ? 0 : left == null ? -1 : right == null ? 1 : ((Comparable<Object>) left).compareTo(right));
                    return result;
                } catch (RuntimeException e) {
                    throw new Unsupported();
                }
            }
            // Takes the first n characters or list elements, stopping early at the end; the list
            // result is a new copy. A negative count, or a map or array receiver, is refused.
            if ("take".equals(name) && args.size() == 1) {
                Object countValue = args.getFirst().value(context);
                if (!(countValue instanceof Number number) || number.intValue() < 0) throw new Unsupported();
                int count = number.intValue();
                if (base instanceof CharSequence s) return s.subSequence(0, Math.min(count, s.length())).toString();
                if (base instanceof List<?> list) return new ArrayList<>(list.subList(0, Math.min(count, list.size())));
                throw new Unsupported();
            }
            // The pad text is repeated and then cut to the exact shortfall. For '7'.padLeft(4,
            // 'ab') the shortfall is 3, so the filler grows to 'abab', is cut to 'aba', and the
            // result is 'aba7'. Text already at least the requested size is returned unchanged.
            if (("padLeft".equals(name) || "padRight".equals(name)) && (args.size() == 1 || args.size() == 2)) {
                if (!(base instanceof CharSequence source)) throw new Unsupported();
                Object sizeValue = args.getFirst().value(context);
                if (!(sizeValue instanceof Number size) || size.intValue() < 0) throw new Unsupported();
                String padding = " ";
                if (args.size() == 2) {
                    Object paddingValue = args.get(1).value(context);
                    if (!(paddingValue instanceof CharSequence sequence) || sequence.isEmpty()) throw new Unsupported();
                    padding = sequence.toString();
                }
                String value = source.toString();
                if (value.length() >= size.intValue()) return value;
                StringBuilder filler = new StringBuilder(size.intValue() - value.length());
                while (filler.length() < size.intValue() - value.length()) filler.append(padding);
                if (filler.length() > size.intValue() - value.length()) filler.setLength(size.intValue() - value.length());
                return "padLeft".equals(name) ? filler + value : value + filler;
            }
            // Pattern and replacement are limited to 256 characters each. An invalid regex, or a
            // bad group reference in the replacement, is caught and reported as Unsupported.
            if ("replaceAll".equals(name) && args.size() == 2) {
                if (!(base instanceof CharSequence source)) throw new Unsupported();
                Object patternValue = args.getFirst().value(context);
                Object replacement = args.get(1).value(context);
                if (!(patternValue instanceof CharSequence pattern) || !(replacement instanceof CharSequence value)
                        || pattern.length() > 256 || value.length() > 256) throw new Unsupported();
                try {
                    return source.toString().replaceAll(pattern.toString(), value.toString());
                } catch (RuntimeException e) {
                    throw new Unsupported();
                }
            }
            // Literal replacement of every occurrence, without regex, with the same 256-character
            // limits on both arguments.
            if ("replace".equals(name) && args.size() == 2) {
                if (!(base instanceof CharSequence source)) throw new Unsupported();
                Object needle = args.getFirst().value(context);
                Object replacement = args.get(1).value(context);
                if (!(needle instanceof CharSequence value) || !(replacement instanceof CharSequence result)
                        || value.length() > 256 || result.length() > 256) throw new Unsupported();
                return source.toString().replace(value, result);
            }
            if (("startsWith".equals(name) || "endsWith".equals(name)) && args.size() == 1) {
                if (!(base instanceof CharSequence source) || !(args.getFirst().value(context) instanceof CharSequence value)) throw new Unsupported();
                return "startsWith".equals(name) ? source.toString().startsWith(value.toString()) : source.toString().endsWith(value.toString());
            }
            if ("equalsIgnoreCase".equals(name) && args.size() == 1) {
                if (!(base instanceof CharSequence source) || !(args.getFirst().value(context) instanceof CharSequence value)) throw new Unsupported();
                return source.toString().equalsIgnoreCase(value.toString());
            }
            // Returns the String array from String.split, not a List, so later calls on the result
            // take their array branches. Patterns are limited to 128 characters, and an invalid
            // one is refused.
            if ("split".equals(name) && args.size() == 1) {
                if (!(base instanceof CharSequence source)) throw new Unsupported();
                Object patternValue = args.getFirst().value(context);
                if (!(patternValue instanceof CharSequence pattern) || pattern.length() > 128) throw new Unsupported();
                try {
                    return source.toString().split(pattern.toString());
                } catch (RuntimeException e) {
                    throw new Unsupported();
                }
            }
            // toString renders any non-null receiver, while trim and the case conversions need
            // text. Case mapping uses Locale.ROOT, so the result does not depend on the JVM's
            // default locale. A null receiver returns null for all four names.
            if (("trim".equals(name) || "toLowerCase".equals(name) || "toUpperCase".equals(name) || "toString".equals(name))
                    && args.isEmpty()) {
                if (base == null) return null;
                if ("toString".equals(name)) return String.valueOf(base);
                if (!(base instanceof CharSequence s)) throw new Unsupported();
                return "trim".equals(name) ? s.toString().trim() : "toLowerCase".equals(name)
                        ? s.toString().toLowerCase(Locale.ROOT) : s.toString().toUpperCase(Locale.ROOT);
            }
            // With a null receiver, isNotEmpty gives false and isBlank gives true. isBlank accepts
            // only text; whitespace-only text is blank but not empty.
            if (("isEmpty".equals(name) || "isNotEmpty".equals(name) || "isBlank".equals(name)) && args.isEmpty()) {
                if (base == null) return !"isNotEmpty".equals(name);
                boolean empty;
                if (base instanceof CharSequence s) empty = "isBlank".equals(name) ? s.toString().isBlank() : s.length() == 0;
                else if ("isBlank".equals(name)) throw new Unsupported();
                else if (base instanceof Collection<?> c) empty = c.isEmpty();
                else if (base instanceof Map<?, ?> m) empty = m.isEmpty();
                else if (base.getClass().isArray()) empty = java.lang.reflect.Array.getLength(base) == 0;
                else throw new Unsupported();
                return "isNotEmpty".equals(name) ? !empty : empty;
            }
            // Trims the text and tries BigDecimal parsing, so ' 1e3 ' is a number and '1,000' is
            // not. A receiver that is not text is refused rather than answered with false.
            if ("isNumber".equals(name) && args.isEmpty()) {
                if (!(base instanceof CharSequence s)) throw new Unsupported();
                try {
                    new BigDecimal(s.toString().trim());
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            if (("size".equals(name) || "length".equals(name)) && args.isEmpty()) {
                if (base instanceof CharSequence s) return s.length();
                if (base instanceof Collection<?> c) return c.size();
                if (base instanceof Map<?, ?> m) return m.size();
                if (base instanceof FileItem i) return i.getSize();
                if (base instanceof Blob b) {
                    try {
                        return b.length();
                    } catch (Exception e) {
                        throw new Unsupported();
                    }
                }
                if (base != null && base.getClass().isArray()) return java.lang.reflect.Array.getLength(base);
                throw new Unsupported();
            }
            // A Matcher receiver with no argument reports whether its whole input matches the
            // pattern.
            if ("matches".equals(name) && args.isEmpty() && base instanceof Matcher matcher) return matcher.matches();
            if ("matcher".equals(name) && args.size() == 1 && base instanceof Pattern pattern) {
                Object input = args.getFirst().value(context);
                if (input instanceof CharSequence sequence) return pattern.matcher(sequence);
                throw new Unsupported();
            }
            // With a regex argument of at most 256 characters, the whole receiver text must match,
            // so 'abc'.matches('b') is false. An invalid regex is refused.
            if ("matches".equals(name) && args.size() == 1) {
                Object regex = args.getFirst().value(context);
                if (!(base instanceof CharSequence source) || !(regex instanceof CharSequence pattern) || pattern.length() > 256) throw new Unsupported();
                try {
                    return Pattern.matches(pattern.toString(), source);
                } catch (RuntimeException e) {
                    throw new Unsupported();
                }
            }
            // Compares the receiver text with the argument's String.valueOf form, so '5'.equals(5)
            // is true. A null argument gives false, and a receiver that is not text is refused.
            if ("equals".equals(name) && args.size() == 1) {
                Object value = args.getFirst().value(context);
                if (!(base instanceof CharSequence s)) throw new Unsupported();
                return value != null && s.toString().equals(String.valueOf(value));
            }
            if ("hasPermission".equals(name) && args.size() == 1 && base instanceof UserFacade user) {
                Object permission = args.getFirst().value(context);
                if (!(permission instanceof String value)) throw new Unsupported();
                return user.hasPermission(value);
            }
            if ("hasError".equals(name) && args.isEmpty() && base instanceof MessageFacade messageFacade) {
                return messageFacade.hasError();
            }
            // Both flags must be Booleans. The dump reflects the threads at the moment of
            // evaluation.
            if ("dumpAllThreads".equals(name) && args.size() == 2 && base instanceof java.lang.management.ThreadMXBean threads) {
                if (!(args.get(0).value(context) instanceof Boolean monitors) || !(args.get(1).value(context) instanceof Boolean synchronizers)) throw new Unsupported();
                return threads.dumpAllThreads(monitors, synchronizers);
            }
            // Hashing takes a source and a salt, plus a hash type and a Boolean flag in the
            // four-argument form. The strings may be null; the flag may not.
            if ("getSimpleHash".equals(name) && base instanceof ExecutionContextFactoryImpl ecf
                    && (args.size() == 2 || args.size() == 4)) {
                Object source = args.get(0).value(context);
                Object salt = args.get(1).value(context);
                if ((source != null && !(source instanceof String))
                        || (salt != null && !(salt instanceof String))) throw new Unsupported();
                if (args.size() == 2) return ecf.getSimpleHash((String) source, (String) salt);
                Object type = args.get(2).value(context);
                Object base64 = args.get(3).value(context);
                if ((type != null && !(type instanceof String)) || !(base64 instanceof Boolean)) throw new Unsupported();
                return ecf.getSimpleHash((String) source, (String) salt, (String) type, (Boolean) base64);
            }
            if ("getCredentialsMatcher".equals(name) && args.size() == 2
                    && base instanceof ExecutionContextFactoryImpl ecf) {
                Object type = args.get(0).value(context);
                Object base64 = args.get(1).value(context);
                if ((type != null && !(type instanceof String)) || !(base64 instanceof Boolean)) throw new Unsupported();
                return ecf.getCredentialsMatcher((String) type, (Boolean) base64);
            }
            if ("doCredentialsMatch".equals(name) && args.size() == 2
                    && base instanceof CredentialsMatcher matcher) {
                Object token = args.get(0).value(context);
                Object info = args.get(1).value(context);
                if (!(token instanceof AuthenticationToken providedToken)
                        || !(info instanceof AuthenticationInfo accountInfo)) throw new Unsupported();
                return matcher.doCredentialsMatch(providedToken, accountInfo);
            }
            // With an entity name argument, this returns the facade's find result. The
            // zero-argument find further down applies to lists and other Iterables instead.
            if ("find".equals(name) && args.size() == 1 && base instanceof EntityFacade entityFacade) {
                Object entityName = args.getFirst().value(context);
                if (!(entityName instanceof String value)) throw new Unsupported();
                return entityFacade.find(value);
            }
            if ("count".equals(name) && args.isEmpty() && base instanceof EntityFind find) {
                return find.count();
            }
            if ("getAllEntityNames".equals(name) && args.isEmpty()
                    && base instanceof EntityFacadeImpl entityFacade) {
                return entityFacade.getAllEntityNames();
            }
            if ("getEntityDefinition".equals(name) && args.size() == 1
                    && base instanceof EntityFacadeImpl entityFacade) {
                Object entityName = args.getFirst().value(context);
                if (!(entityName instanceof String value)) throw new Unsupported();
                return entityFacade.getEntityDefinition(value);
            }
            if ("getConditionFactory".equals(name) && args.isEmpty() && base instanceof EntityFacade f) {
                return f.getConditionFactory();
            }
            if ("makeConditionWhere".equals(name) && args.size() == 1
                    && base instanceof EntityConditionFactory c) {
                Object value = args.getFirst().value(context);
                if (value != null && !(value instanceof String)) throw new Unsupported();
                return c.makeConditionWhere((String) value);
            }
            // The argument must be a Set, which is passed on as a Set of strings.
            if ("deleteWithRelated".equals(name) && args.size() == 1 && isEntityValue(base)) {
                Object types = args.getFirst().value(context);
                if (!(types instanceof Set<?>)) throw new Unsupported();
                return ((EntityValue) base).deleteWithRelated((Set<String>) types);
            }
            if ("valueToString".equals(name) && args.size() == 1
                    && base instanceof MaskFormatter formatter) {
                try {
                    return formatter.valueToString(args.getFirst().value(context));
                } catch (ParseException e) {
                    throw new Unsupported();
                }
            }
            if ("generate".equals(name) && args.isEmpty() && base instanceof SecretGenerator generator) {
                return generator.generate();
            }
            // getTransaction works on an ExecutionContext or a TransactionManager, and a
            // SystemException from the latter becomes Unsupported. getTransactionManager needs a
            // TransactionFacade. Any other receiver is refused.
            if (("getTransaction".equals(name) || "getTransactionManager".equals(name)) && args.isEmpty()) {
                if ("getTransaction".equals(name) && base instanceof ExecutionContext ec) return ec.getTransaction();
                if ("getTransaction".equals(name) && base instanceof TransactionManager tm) {
                    try {
                        return tm.getTransaction();
                    } catch (SystemException e) {
                        throw new Unsupported();
                    }
                }
                if ("getTransactionManager".equals(name) && base instanceof TransactionFacade txf) {
                    return txf.getTransactionManager();
                }
                throw new Unsupported();
            }
            if ("isTransactionCacheActive".equals(name) && args.isEmpty()
                    && base instanceof TransactionFacade txf) {
                return txf.isTransactionCacheActive();
            }
            if ("first".equals(name) && args.size() == 1 && base instanceof MNode node) {
                Object child = args.getFirst().value(context);
                if (!(child instanceof String value)) throw new Unsupported();
                return node.first(value);
            }
            if ("children".equals(name) && args.size() == 1 && base instanceof MNode node) {
                Object child = args.getFirst().value(context);
                if (!(child instanceof String value)) throw new Unsupported();
                return node.children(value);
            }
            // Zero-argument first or find returns the first element, or null for an empty List or
            // Iterable. An EntityList is asked through its own getFirst.
            if (("first".equals(name) || "find".equals(name)) && args.isEmpty()) {
                if (base instanceof EntityList list) return list.getFirst();
                if (base instanceof List<?> list) return list.isEmpty() ? null : list.getFirst();
                if (base instanceof Iterable<?> iterable) { var it = iterable.iterator(); return it.hasNext() ? it.next() : null; }
                throw new Unsupported();
            }
            // Copies an Iterable or array into a new list without filtering.
            if ("findAll".equals(name) && args.isEmpty()) {
                var result = new ArrayList<>();
                if (base instanceof Iterable<?> iterable) iterable.forEach(result::add);
                else if (base != null && base.getClass().isArray()) {
                    for (int i = 0; i < java.lang.reflect.Array.getLength(base); i++) {
                        result.add(java.lang.reflect.Array.get(base, i));
                    }
                } else throw new Unsupported();
                return result;
            }
            if ("attribute".equals(name) && args.size() == 1 && base instanceof MNode node) {
                Object attrName = args.getFirst().value(context);
                if (!(attrName instanceof String value)) throw new Unsupported();
                return node.attribute(value);
            }
            if ("getLocationReference".equals(name) && args.size() == 1
                    && base instanceof ResourceFacade resourceFacade) {
                Object location = args.getFirst().value(context);
                if (location != null && !(location instanceof String)) throw new Unsupported();
                return resourceFacade.getLocationReference((String) location);
            }
            if ("findRelatedFk".equals(name) && args.size() == 1 && base instanceof EntityValue entityValue) {
                Object skip = args.getFirst().value(context);
                if (!(skip instanceof Set<?>)) throw new Unsupported();
                return entityValue.findRelatedFk((Set<String>) skip);
            }
            if ("isEntityDefined".equals(name) && args.size() == 1
                    && base instanceof EntityFacadeImpl entityFacade) {
                Object entityName = args.getFirst().value(context);
                if (entityName != null && !(entityName instanceof String)) throw new Unsupported();
                return entityFacade.isEntityDefined((String) entityName);
            }
            if ("getEntityDataFeed".equals(name) && args.isEmpty()
                    && base instanceof EntityFacadeImpl entityFacade) {
                return entityFacade.getEntityDataFeed();
            }
            if ("getFeedDocuments".equals(name) && args.size() == 3
                    && base instanceof org.cyrono.impl.entity.EntityDataFeed feed) {
                Object feedId = args.get(0).value(context);
                Object fromDateObj = args.get(1).value(context);
                Object thruDateObj = args.get(2).value(context);
                if (!(feedId instanceof String)) throw new Unsupported();
                if ((fromDateObj != null && !(fromDateObj instanceof Timestamp))
                        || (thruDateObj != null && !(thruDateObj instanceof Timestamp))) throw new Unsupported();
                return feed.getFeedDocuments((String) feedId, (Timestamp) fromDateObj, (Timestamp) thruDateObj);
            }
            if ("getFeedLatestDocuments".equals(name) && args.size() == 1
                    && base instanceof org.cyrono.impl.entity.EntityDataFeed feed) {
                Object feedId = args.getFirst().value(context);
                if (!(feedId instanceof String)) throw new Unsupported();
                return feed.getFeedLatestDocuments((String) feedId);
            }
            if ("getErrorsString".equals(name) && args.isEmpty()
                    && base instanceof MessageFacade messageFacade) {
                return messageFacade.getErrorsString();
            }
            if ("getLocationText".equals(name) && args.size() == 2
                    && base instanceof ResourceFacade resourceFacade) {
                Object location = args.get(0).value(context);
                Object cache = args.get(1).value(context);
                if ((location != null && !(location instanceof String))
                        || !(cache instanceof Boolean)) throw new Unsupported();
                return resourceFacade.getLocationText((String) location, (Boolean) cache);
            }
            // The amount must be a Number or null and is converted to BigDecimal through its text.
            // The optional third argument must be a Boolean. The fourth may be a RoundingMode, or
            // a Number passed as its intValue; anything else is refused.
            if ("roundCurrency".equals(name) && base instanceof L10nFacade l10n
                    && args.size() >= 2 && args.size() <= 4) {
                Object amount = args.get(0).value(context);
                Object uom = args.get(1).value(context);
                if ((amount != null && !(amount instanceof Number))
                        || (uom != null && !(uom instanceof String))) throw new Unsupported();
                BigDecimal decimal = amount == null ? null : decimal(amount);
                if (args.size() == 2) return l10n.roundCurrency(decimal, (String) uom);
                Object finalValue = args.get(2).value(context);
                if (!(finalValue instanceof Boolean)) throw new Unsupported();
                if (args.size() == 3) return l10n.roundCurrency(decimal, (String) uom, (Boolean) finalValue);
                Object mode = args.get(3).value(context);
                if (mode instanceof RoundingMode roundingMode) {
                    return l10n.roundCurrency(decimal, (String) uom, (Boolean) finalValue, roundingMode);
                }
                if (mode instanceof Number number) {
                    return l10n.roundCurrency(decimal, (String) uom, (Boolean) finalValue, number.intValue());
                }
                throw new Unsupported();
            }
            if ("parseNumber".equals(name) && args.size() == 2
                    && base instanceof L10nFacade l10n) {
                Object input = args.get(0).value(context);
                Object format = args.get(1).value(context);
                if ((input != null && !(input instanceof String))
                        || (format != null && !(format instanceof String))) throw new Unsupported();
                return l10n.parseNumber((String) input, (String) format);
            }
            if ("parseDate".equals(name) && args.size() == 2
                    && base instanceof L10nFacade l10n) {
                Object input = args.get(0).value(context);
                Object format = args.get(1).value(context);
                if ((input != null && !(input instanceof String))
                        || (format != null && !(format instanceof String))) throw new Unsupported();
                return l10n.parseDate((String) input, (String) format);
            }
            if ("getPeriodRange".equals(name) && args.size() == 2
                    && base instanceof UserFacade user) {
                Object periodType = args.get(0).value(context);
                Object offsetString = args.get(1).value(context);
                if ((periodType != null && !(periodType instanceof String))
                        || (offsetString != null && !(offsetString instanceof String))) throw new Unsupported();
                return user.getPeriodRange((String) periodType, (String) offsetString);
            }
            if ("getHostName".equals(name) && args.size() == 1
                    && base instanceof WebFacade webFacade) {
                Object withPort = args.getFirst().value(context);
                if (!(withPort instanceof Boolean)) throw new Unsupported();
                return webFacade.getHostName((Boolean) withPort);
            }
            if ("getFormNode".equals(name) && args.size() == 1
                    && base instanceof ScreenFacadeImpl screenFacade) {
                Object formLocation = args.getFirst().value(context);
                if (formLocation != null && !(formLocation instanceof String)) throw new Unsupported();
                return screenFacade.getFormNode((String) formLocation);
            }
            // Stagger and bank size may be null or any Number, and are passed as longs, so 10.7
            // becomes 10. The sequence name must be a String.
            if ("sequencedIdPrimary".equals(name) && args.size() == 3
                    && base instanceof EntityFacade entityFacade) {
                Object seqName = args.get(0).value(context);
                Object staggerObj = args.get(1).value(context);
                Object bankSizeObj = args.get(2).value(context);
                if (!(seqName instanceof String)) throw new Unsupported();
                if ((staggerObj != null && !(staggerObj instanceof Number))
                        || (bankSizeObj != null && !(bankSizeObj instanceof Number))) throw new Unsupported();
                return entityFacade.sequencedIdPrimary((String) seqName,
                        staggerObj == null ? null : ((Number) staggerObj).longValue(),
                        bankSizeObj == null ? null : ((Number) bankSizeObj).longValue());
            }
            if ("getAllNonViewEntityNames".equals(name) && args.isEmpty()
                    && base instanceof EntityFacadeImpl entityFacade) {
                return entityFacade.getAllNonViewEntityNames();
            }
            if ("getStackNameString".equals(name) && args.isEmpty()
                    && base instanceof ArtifactExecutionFacadeImpl executionFacade) {
                return executionFacade.getStackNameString();
            }
            if ("findChildFile".equals(name) && args.size() == 1
                    && base instanceof ResourceReference resourceReference) {
                Object childLocation = args.getFirst().value(context);
                if (childLocation != null && !(childLocation instanceof String)) throw new Unsupported();
                return resourceReference.findChildFile((String) childLocation);
            }
            if ("findMatchingDirectory".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.findMatchingDirectory();
            }
            if ("getChildren".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.getChildren();
            }
            if ("getText".equals(name) && base instanceof ResourceReference resourceReference
                    && (args.isEmpty() || args.size() == 1)) {
                if (args.isEmpty()) return resourceReference.getText();
                Object outputCharacterEncoding = args.getFirst().value(context);
                if (outputCharacterEncoding != null && !(outputCharacterEncoding instanceof String)) throw new Unsupported();
                return resourceReference.getText((String) outputCharacterEncoding);
            }
            if ("getLocation".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.getLocation();
            }
            if ("getChild".equals(name) && args.size() == 1
                    && base instanceof ResourceReference resourceReference) {
                Object childName = args.getFirst().value(context);
                if (childName != null && !(childName instanceof String)) throw new Unsupported();
                return resourceReference.getChild((String) childName);
            }
            if ("getFileName".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.getFileName();
            }
            if ("getContentType".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.getContentType();
            }
            if ("getLastModified".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.getLastModified();
            }
            if ("getDirectoryEntries".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.getDirectoryEntries();
            }
            if ("isFile".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.isFile();
            }
            if ("isText".equals(name) && args.isEmpty()
                    && base instanceof ResourceReference resourceReference) {
                return resourceReference.isText();
            }
            if ("openStream".equals(name) && base instanceof ResourceReference resourceReference
                    && (args.isEmpty() || args.size() == 1)) {
                if (args.isEmpty()) return resourceReference.openStream();
                Object outputCharacterEncoding = args.getFirst().value(context);
                if (outputCharacterEncoding != null && !(outputCharacterEncoding instanceof String)) throw new Unsupported();
                return resourceReference.openStream((String) outputCharacterEncoding);
            }
            if ("getHeader".equals(name) && args.isEmpty()
                    && base instanceof SimpleSgmlReader reader) {
                return reader.getHeader();
            }
            if ("getRoot".equals(name) && args.isEmpty()
                    && base instanceof SimpleSgmlReader reader) {
                return reader.getRoot();
            }
            if ("isModified".equals(name) && args.isEmpty() && isEntityValue(base)) {
                return ((EntityValue) base).isModified();
            }
            if ("getText".equals(name) && args.isEmpty() && base instanceof MNode node) {
                return node.getText();
            }
            if ("getExists".equals(name) && args.isEmpty() && base instanceof ResourceReference resourceReference) {
                return resourceReference.getExists();
            }
            if ("getActualChildPath".equals(name) && args.isEmpty() && base instanceof ResourceReference resourceReference) {
                return resourceReference.getActualChildPath();
            }
            // The encoding argument is required. An unknown encoding, or any runtime failure,
            // becomes Unsupported.
            if ("getString".equals(name) && base instanceof FileItem fileItem && args.size() == 1) {
                Object encoding = args.getFirst().value(context);
                if (!(encoding instanceof String characterEncoding)) throw new Unsupported();
                try {
                    return fileItem.getString(characterEncoding);
                } catch (RuntimeException | java.io.UnsupportedEncodingException e) {
                    throw new Unsupported();
                }
            }
            // Calendars and Dates are copied with their own clone method, and entity values with
            // cloneValue. Anything else is refused.
            if ("clone".equals(name) && args.isEmpty()) {
                if (base instanceof Calendar calendar) return calendar.clone();
                if (base instanceof Date date) return date.clone();
                if (isEntityValue(base)) return ((EntityValue) base).cloneValue();
                throw new Unsupported();
            }
            if ("cloneList".equals(name) && args.isEmpty() && base instanceof EntityList list) {
                return list.cloneList();
            }
            if ("filterByAnd".equals(name) && args.size() == 1 && base instanceof EntityList list) {
                Object byAndFields = args.getFirst().value(context);
                if (!(byAndFields instanceof Map<?, ?> fields)) throw new Unsupported();
                return list.filterByAnd((Map<String, Object>) fields);
            }
            if ("getMap".equals(name) && args.isEmpty() && isEntityValue(base)) {
                return ((EntityValue) base).getMap();
            }
            // Only a List receiver is accepted; an empty list makes List.getLast throw
            // NoSuchElementException.
            if ("last".equals(name) && args.isEmpty()) {
                if (!(base instanceof List<?> list)) throw new Unsupported();
                return list.getLast();
            }
            // JDBC Blob positions start at 1, so 'blob.getBytes(1, 10)' reads the first ten bytes.
            // The position is taken as a long and the length as an int, and any failure becomes
            // Unsupported.
            if ("getBytes".equals(name) && args.size() == 2 && base instanceof Blob blob) {
                Object start = args.get(0).value(context);
                Object length = args.get(1).value(context);
                if (!(start instanceof Number) || !(length instanceof Number)) throw new Unsupported();
                try {
                    return blob.getBytes(((Number) start).longValue(), ((Number) length).intValue());
                } catch (Exception e) {
                    throw new Unsupported();
                }
            }
            if ("getSerialBlob".equals(name) && args.size() == 1 && isEntityValue(base)) {
                Object field = args.getFirst().value(context);
                if (!(field instanceof String value)) throw new Unsupported();
                return ((EntityValue) base).getSerialBlob(value);
            }
            if ("before".equals(name) && args.size() == 1 && base instanceof Date date) {
                Object other = args.getFirst().value(context);
                if (!(other instanceof Date value)) throw new Unsupported();
                return date.before(value);
            }
            if ("unhash".equals(name) && args.size() == 1
                    && base instanceof org.cyrono.impl.util.ElFinderConnector) {
                Object hash = args.getFirst().value(context);
                if (hash != null && !(hash instanceof String)) throw new Unsupported();
                return org.cyrono.impl.util.ElFinderConnector.unhash((String) hash);
            }
            if ("getLocation".equals(name) && args.size() == 1
                    && base instanceof org.cyrono.impl.util.ElFinderConnector connector) {
                Object hash = args.getFirst().value(context);
                if (hash != null && !(hash instanceof String)) throw new Unsupported();
                return connector.getLocation((String) hash);
            }
            // The index must be a Number inside the text, and the result is a Character.
            // Out-of-range indexes are refused instead of throwing.
            if ("charAt".equals(name) && args.size() == 1 && base instanceof CharSequence value) {
                Object index = args.getFirst().value(context);
                if (!(index instanceof Number number)) throw new Unsupported();
                int i = number.intValue();
                if (i < 0 || i >= value.length()) throw new Unsupported();
                return value.charAt(i);
            }
            // The receiver is converted to BigDecimal through its text. The one-argument form
            // allows no rounding, so 1.25.setScale(1) raises ArithmeticException. With a mode such
            // as 4 or RoundingMode.HALF_UP, the same call gives 1.3. A negative scale is refused.
            if ("setScale".equals(name) && base instanceof Number
                    && (args.size() == 1 || args.size() == 2)) {
                Object scale = args.getFirst().value(context);
                if (!(scale instanceof Number number) || number.intValue() < 0) throw new Unsupported();
                if (args.size() == 1) return decimal(base).setScale(number.intValue());
                Object mode = args.get(1).value(context);
                return decimal(base).setScale(number.intValue(), roundingMode(mode));
            }
            // All four operations return BigDecimal whatever the operand types, so 2.multiply(3)
            // is BigDecimal 6. minus is handled as subtract.
            if (("multiply".equals(name) || "add".equals(name) || "subtract".equals(name) || "minus".equals(name))
                    && base instanceof Number && args.size() == 1) {
                Object argument = args.getFirst().value(context);
                if (!(argument instanceof Number)) throw new Unsupported();
                var left = decimal(base); var right = decimal(argument);
                return switch (name) { case "multiply" -> left.multiply(right); case "add" -> left.add(right); default -> left.subtract(right); };
            }
            // Division by zero is refused. One argument divides to DECIMAL128 precision. Two
            // arguments give a rounding mode, three give a scale and then a mode. So 10.divide(4,
            // 2, 4) is 2.50, and 10.divide(4, 4) keeps scale 0 and gives 3.
            if ("divide".equals(name) && base instanceof Number && args.size() >= 1 && args.size() <= 3) {
                Object argument = args.getFirst().value(context);
                if (!(argument instanceof Number)) throw new Unsupported();
                var left = decimal(base); var right = decimal(argument);
                if (right.compareTo(BigDecimal.ZERO) == 0) throw new Unsupported();
                if (args.size() == 1) return left.divide(right, MathContext.DECIMAL128);
                if (args.size() == 2) {
                    Object second = args.get(1).value(context);
                    if (second instanceof RoundingMode mode) return left.divide(right, mode);
                    // A bare number is read as a legacy rounding code, such as the Integer a
                    // rounding constant parses to, and the quotient keeps the dividend's scale.
                    if (second instanceof Number number) return left.divide(right, roundingMode(number));
                    throw new Unsupported();
                }
                Object scale = args.get(1).value(context);
                if (!(scale instanceof Number number)) throw new Unsupported();
                return left.divide(right, number.intValue(), roundingMode(args.get(2).value(context)));
            }
            if ("toPlainString".equals(name) && args.isEmpty() && base instanceof Number) {
                return decimal(base).toPlainString();
            }
            // Removes by position from the receiver list in place and returns the removed element.
            // The argument is always read as an index through intValue.
            if ("remove".equals(name) && args.size() == 1 && base instanceof List<?> list) {
                Object index = args.getFirst().value(context);
                if (!(index instanceof Number number)) throw new Unsupported();
                return list.remove(number.intValue());
            }
            if ("containsKey".equals(name) && args.size() == 1 && base instanceof Map<?, ?> map) {
                return map.containsKey(args.getFirst().value(context));
            }
            if ("getSharedMap".equals(name) && args.isEmpty() && base instanceof ContextStack stack) {
                return stack.getSharedMap();
            }
            if ("getWebappInfo".equals(name) && args.size() == 1
                    && base instanceof ExecutionContextFactoryImpl ecf) {
                Object webappId = args.getFirst().value(context);
                if (webappId != null && !(webappId instanceof String)) throw new Unsupported();
                return ecf.getWebappInfo((String) webappId);
            }
            // The bound must be a positive Number; the result lies between 0 and the bound minus
            // one.
            if ("nextInt".equals(name) && args.size() == 1 && base instanceof SecureRandom random) {
                Object bound = args.getFirst().value(context);
                if (!(bound instanceof Number number) || number.intValue() <= 0) throw new Unsupported();
                return random.nextInt(number.intValue());
            }
            if ("scale".equals(name) && args.isEmpty() && base instanceof BigDecimal decimal) {
                return decimal.scale();
            }
            if ("isBigDecimal".equals(name) && args.isEmpty()) {
                return base instanceof BigDecimal;
            }
            // Classes give their binary name, enums their constant name, and files and uploaded
            // items their file names. Other receivers are refused.
            if (("getName".equals(name) && args.isEmpty())) {
                if (base instanceof Class<?> type) return type.getName();
                if (base instanceof Enum<?> e) return e.name();
                if (base instanceof File f) return f.getName();
                if (base instanceof FileItem item) return item.getName();
                throw new Unsupported();
            }
            // On a Calendar, getTime gives a Date and getTimeInMillis a long. On a Date, both
            // names give the epoch milliseconds.
            if (("getTime".equals(name) || "getTimeInMillis".equals(name)) && args.isEmpty()) {
                if (base instanceof Calendar c) return "getTime".equals(name) ? c.getTime() : c.getTimeInMillis();
                if (base instanceof Date d && "getTimeInMillis".equals(name)) return d.getTime();
                if (base instanceof Date d && "getTime".equals(name)) return d.getTime();
                throw new Unsupported();
            }
            // Searches text for a text needle, optionally from a start position, and returns -1
            // when not found, as String.indexOf does. A receiver that is not text skips this
            // branch.
            if (("indexOf".equals(name) || "lastIndexOf".equals(name)) && base instanceof CharSequence source) {
                Object search = args.getFirst().value(context);
                if (!(search instanceof CharSequence needle)) throw new Unsupported();
                String text = source.toString();
                String query = needle.toString();
                if (args.size() == 1) return "indexOf".equals(name) ? text.indexOf(query) : text.lastIndexOf(query);
                Object from = args.get(1).value(context);
                if (!(from instanceof Number number)) throw new Unsupported();
                return "indexOf".equals(name) ? text.indexOf(query, number.intValue()) : text.lastIndexOf(query, number.intValue());
            }
            // Each numeric type keeps its own type, except Short and Byte, which are widened to
            // int.
            if ("abs".equals(name) && args.isEmpty()) {
                if (base instanceof BigDecimal number) return number.abs();
                if (base instanceof BigInteger number) return number.abs();
                if (base instanceof Integer number) return Math.abs(number);
                if (base instanceof Long number) return Math.abs(number);
                if (base instanceof Double number) return Math.abs(number);
                if (base instanceof Float number) return Math.abs(number);
                if (base instanceof Short || base instanceof Byte) return Math.abs(((Number) base).intValue());
                throw new Unsupported();
            }
            if ("getLocale".equals(name) && args.isEmpty() && base instanceof UserFacade user) {
                return user.getLocale();
            }
            if (("parseDateTime".equals(name) || "parseTimestamp".equals(name)) && args.size() == 2
                    && base instanceof L10nFacade l10n) {
                Object date = args.get(0).value(context);
                Object format = args.get(1).value(context);
                if ((date != null && !(date instanceof String)) || (format != null && !(format instanceof String))) throw new Unsupported();
                return "parseTimestamp".equals(name)
                        ? l10n.parseTimestamp((String) date, (String) format)
                        : l10n.parseDateTime((String) date, (String) format);
            }
            if (("intValue".equals(name) || "longValue".equals(name) || "doubleValue".equals(name))
                    && args.isEmpty() && base instanceof Number number) {
                return switch (name) {
                    case "intValue" -> number.intValue();
                    case "longValue" -> number.longValue();
                    default -> number.doubleValue();
                };
            }
            // The day count is read as a long. ZonedDateTime, LocalDate and LocalDateTime
            // receivers keep their type, and other receivers are refused.
            if ("minusDays".equals(name) && args.size() == 1) {
                Object days = args.getFirst().value(context);
                if (!(days instanceof Number number)) throw new Unsupported();
                if (base instanceof ZonedDateTime value) return value.minusDays(number.longValue());
                if (base instanceof LocalDate value) return value.minusDays(number.longValue());
                if (base instanceof LocalDateTime value) return value.minusDays(number.longValue());
                throw new Unsupported();
            }
            if ("toInstant".equals(name) && args.isEmpty() && base instanceof ZonedDateTime value) {
                return value.toInstant();
            }
            if ("getFindFiltersForUser".equals(name) && args.size() == 1
                    && base instanceof ArtifactExecutionFacadeImpl aeii) {
                Object entityName = args.getFirst().value(context);
                if (!(entityName instanceof String)) throw new Unsupported();
                return aeii.getFindFiltersForUser((String) entityName);
            }
            // Text needs a text argument. Collections test membership, maps test keys, and arrays
            // compare each element with Objects.equals. Any other receiver, null included, falls
            // through to the final refusal.
            if ("contains".equals(name) && args.size() == 1) {
                Object searched = args.getFirst().value(context);
                if (base instanceof CharSequence value) {
                    if (!(searched instanceof CharSequence needle)) throw new Unsupported();
                    return value.toString().contains(needle);
                }
                if (base instanceof Collection<?> collection) return collection.contains(searched);
                if (base instanceof Map<?, ?> map) return map.containsKey(searched);
                if (base != null && base.getClass().isArray()) {
                    for (int i = 0; i < java.lang.reflect.Array.getLength(base); i++) if (Objects.equals(searched, java.lang.reflect.Array.get(base, i))) return true;
                    return false;
                }
            }
            throw new Unsupported();
        }
    }

    /**
     * Property read built for a postfix '.' or '?.'. With optional set, a null target gives null;
     * otherwise pathProperty decides, and it throws NullPointerException for a null target.
     */
    private record PropertyNode(Node target, String property, boolean optional) implements Node {
        public Object value(Map<String, Object> c) { Object object = target.value(c); return object == null && optional ? null : pathProperty(object, property); }
    }
    /**
     * Resolves one property step through ordered receiver-type checks; the first type that matches
     * decides. An unknown property on a recognised facade or reference type is refused rather than
     * looked up as a map key. A Map reads the named key, so 'm.size' looks up the key 'size',
     * while on a List or Set 'size' gives the element count. Other objects answer only 'class',
     * and a Class answers 'name', so 'x.class.name' gives the runtime class name.
     */
    private static Object pathProperty(Object object, String property) {
        if (object == null) throw new NullPointerException();
        // On an ExecutionContext, 'tenantId' always reads as null, and 'factory' and 'ecfi' use
        // the same getter.
        if (object instanceof ExecutionContext context) return switch (property) { case "user" -> context.getUser(); case "l10n" -> context.getL10n(); case "resource" -> context.getResource(); case "web" -> context.getWeb(); case "factory", "ecfi" -> context.getFactory(); case "entity" -> context.getEntity(); case "service" -> context.getService(); case "screen" -> context.getScreen(); case "message" -> context.getMessage(); case "context" -> context.getContext(); case "artifactExecution" -> context.getArtifactExecution(); case "transaction" -> context.getTransaction(); case "tenantId" -> null; default -> throw new Unsupported(); };
        if (object instanceof EntityDefinition definition) return switch (property) { case "isViewEntity" -> definition.isViewEntity; case "entityInfo" -> definition.entityInfo; default -> throw new Unsupported(); };
        if (object instanceof EntityJavaUtil.EntityInfo info) return switch (property) { case "needsEncrypt" -> info.needsEncrypt; default -> throw new Unsupported(); };
        if (object instanceof EntityFacadeImpl entities) return switch (property) { case "databaseTimeZone" -> entities.getDatabaseTimeZone(); default -> throw new Unsupported(); };
        if (object instanceof ServiceFacadeImpl services) return switch (property) { case "knownServiceNames" -> services.getKnownServiceNames(); default -> throw new Unsupported(); };
        if (object instanceof WebFacade web) return switch (property) { case "parameters" -> web.getParameters(); case "requestParameters" -> web.getRequestParameters(); case "sessionAttributes" -> web.getSessionAttributes(); case "errorParameters" -> web.getErrorParameters(); case "request" -> web.getRequest(); case "session" -> web.getSession(); default -> throw new Unsupported(); };
        if (object instanceof UserFacade user) return switch (property) { case "userAccount" -> user.getUserAccount(); case "userId" -> user.getUserId(); case "username" -> user.getUsername(); case "visitId" -> user.getVisitId(); case "nowTimestamp" -> user.getNowTimestamp(); case "nowCalendar" -> user.getNowCalendar(); case "clientIp" -> user.getClientIp(); case "context" -> user.getContext(); default -> throw new Unsupported(); };
        if (object instanceof ExecutionContextFactoryImpl factory) return switch (property) { case "confXmlRoot" -> factory.getConfXmlRoot(); case "randomSalt" -> ExecutionContextFactoryImpl.getRandomSalt(); case "passwordHashType" -> factory.getPasswordHashType(); default -> throw new Unsupported(); };
        if (object instanceof ExecutionContextFactoryImpl.WebappInfo info) return switch (property) { case "httpsHost" -> info.getHttpsHost(); case "httpHost" -> info.getHttpHost(); default -> throw new Unsupported(); };
        if (object instanceof ResourceReference reference) return switch (property) { case "exists" -> reference.getExists(); case "location" -> reference.getLocation(); case "text" -> reference.getText(); case "fileName" -> reference.getFileName(); case "contentType" -> reference.getContentType(); case "lastModified" -> reference.getLastModified(); default -> throw new Unsupported(); };
        if (object instanceof FileItem item) return switch (property) { case "size" -> item.getSize(); case "name" -> item.getName(); default -> throw new Unsupported(); };
        if (object instanceof Date date && "time".equals(property)) return date.getTime();
        if (object instanceof EntityList list && property.equals("first")) return list.getFirst();
        if (object instanceof List<?> list && "first".equals(property)) return list.isEmpty() ? null : list.getFirst();
        if (object instanceof Collection<?> collection && "size".equals(property)) return collection.size();
        if (isEntityValue(object)) return ((Map<?, ?>) object).get(property);
        // Entries are read as key and value only when their class is in java.base.
        if (object instanceof Map.Entry<?, ?> entry && jdk(object)) return switch (property) { case "key" -> entry.getKey(); case "value" -> entry.getValue(); default -> throw new Unsupported(); };
        if (object instanceof Map<?, ?> map) return map.get(property);
        if ("class".equals(property)) return object.getClass();
        if ("name".equals(property) && object instanceof Class<?> type) return type.getName();
        throw new Unsupported();
    }

    /**
     * Maps the legacy BigDecimal.ROUND_ names and the RoundingMode names to the same integers. The
     * legacy constants are 0 to 7, in the same order as RoundingMode's ordinals, so
     * 'RoundingMode.HALF_UP' and 'BigDecimal.ROUND_HALF_UP' both parse to 4, which roundingMode()
     * maps back to HALF_UP. Unknown names give null, and atom refuses them.
     */
    private static Integer roundingConstant(String className, String name) {
        if ("BigDecimal".equals(className)) return switch (name) { case "ROUND_UP" -> java.math.BigDecimal.ROUND_UP; case "ROUND_DOWN" -> java.math.BigDecimal.ROUND_DOWN; case "ROUND_CEILING" -> java.math.BigDecimal.ROUND_CEILING; case "ROUND_FLOOR" -> java.math.BigDecimal.ROUND_FLOOR; case "ROUND_HALF_UP" -> java.math.BigDecimal.ROUND_HALF_UP; case "ROUND_HALF_DOWN" -> java.math.BigDecimal.ROUND_HALF_DOWN; case "ROUND_HALF_EVEN" -> java.math.BigDecimal.ROUND_HALF_EVEN; case "ROUND_UNNECESSARY" -> java.math.BigDecimal.ROUND_UNNECESSARY; default -> null; };
        if ("RoundingMode".equals(className)) return switch (name) { case "UP" -> java.math.RoundingMode.UP.ordinal(); case "DOWN" -> java.math.RoundingMode.DOWN.ordinal(); case "CEILING" -> java.math.RoundingMode.CEILING.ordinal(); case "FLOOR" -> java.math.RoundingMode.FLOOR.ordinal(); case "HALF_UP" -> java.math.RoundingMode.HALF_UP.ordinal(); case "HALF_DOWN" -> java.math.RoundingMode.HALF_DOWN.ordinal(); case "HALF_EVEN" -> java.math.RoundingMode.HALF_EVEN.ordinal(); case "UNNECESSARY" -> java.math.RoundingMode.UNNECESSARY.ordinal(); default -> null; };
        return null;
    }

    /**
     * Resolves Calendar field names for 'Calendar.X' literals. DATE and DAY_OF_MONTH share one
     * value. Unknown names give null, which atom refuses.
     */
    private static Integer calendarConstant(String name) {
        return switch (name) { case "ERA" -> Calendar.ERA; case "YEAR" -> Calendar.YEAR; case "MONTH" -> Calendar.MONTH; case "WEEK_OF_YEAR" -> Calendar.WEEK_OF_YEAR; case "WEEK_OF_MONTH" -> Calendar.WEEK_OF_MONTH; case "DATE", "DAY_OF_MONTH" -> Calendar.DATE; case "DAY_OF_YEAR" -> Calendar.DAY_OF_YEAR; case "DAY_OF_WEEK" -> Calendar.DAY_OF_WEEK; case "HOUR" -> Calendar.HOUR; case "HOUR_OF_DAY" -> Calendar.HOUR_OF_DAY; case "MINUTE" -> Calendar.MINUTE; case "SECOND" -> Calendar.SECOND; case "MILLISECOND" -> Calendar.MILLISECOND; default -> null; };
    }

    /**
     * Allow-list for static calls, checked while parsing and keyed on 'class#method' as written in
     * the text. Some classes are accepted both short and fully qualified, but the java.time ones
     * only fully qualified, so 'Instant.now()' is not a static call and is then refused by callOn.
     * Entries must stay in step with StaticMethodNode's branches.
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
            case "java.lang.management.ManagementFactory#getThreadMXBean" -> argumentCount == 0;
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
     * Only the Pattern flag constants are resolved. A null return tells atom that the dotted name
     * is an ordinary path, not a constant.
     */
    private static Object staticField(String className, String field) {
        if ("java.util.regex.Pattern".equals(className) || "Pattern".equals(className)) return switch (field) { case "CASE_INSENSITIVE" -> Pattern.CASE_INSENSITIVE; case "DOTALL" -> Pattern.DOTALL; default -> null; };
        return null;
    }

    /**
     * Logical not of truth(), so '!list' is true for an empty list and '!0' is true.
     */
    private record Unary(Node operand) implements Node {
        public Object value(Map<String, Object> c) { return !truth(operand.value(c)); }
    }
    private record NumericNegate(Node operand) implements Node {
        /**
         * Negation keeps integral types where it can: Integer, Short and Byte stay in their type
         * and Long stays long. Any other number, Double or BigDecimal included, becomes a negated
         * BigDecimal. Null stays null, and values that are not numbers are refused.
         */
        public Object value(Map<String, Object> c) {
            Object v = operand.value(c);
            if (v == null) return null;
            if (!(v instanceof Number)) throw new Unsupported();
            if (v instanceof Integer i) return -i;
            // a negated literal at the edge of the smaller type keeps that type (e.g. -2147483648 is an int)
            if (v instanceof Long l) {
                // unary consumes the '-' before numeric runs, so the literal 2147483648 arrives
                // here as a Long, being too large for an int. The BigInteger check below does the
                // same for 2^63, giving Long.MIN_VALUE.
                if (operand instanceof Literal && l == 2147483648L) return Integer.MIN_VALUE;
                return -l;
            }
            if (v instanceof BigInteger b && operand instanceof Literal && b.equals(BigInteger.ONE.shiftLeft(63))) return Long.MIN_VALUE;
            if (v instanceof Short shortValue) return (short) -shortValue;
            if (v instanceof Byte byteValue) return (byte) -byteValue;
            return new BigDecimal(v.toString()).negate();
        }
    }
    private record Binary(String op, Node left, Node right) implements Node {
        /**
         * '||', '&&' and '?:' evaluate the right side only when needed. '?:' returns the left
         * value itself when it is truthy, so 'name ?: "n/a"' keeps a non-empty name. Every other
         * operator evaluates both sides, left first.
         */
        public Object value(Map<String, Object> c) {
            Object a = left.value(c);
            if (op.equals("||")) return truth(a) || truth(right.value(c));
            if (op.equals("&&")) return truth(a) && truth(right.value(c));
            if (op.equals("?:")) return truth(a) ? a : right.value(c);
            Object b = right.value(c);
            // A single '|' does not short-circuit. Booleans give a boolean or, and numbers are
            // or-ed as ints after intValue, so 3 | 4 is 7.
            if (op.equals("|")) { if (a instanceof Boolean x && b instanceof Boolean y) return x | y; if (a instanceof Number x && b instanceof Number y) return x.intValue() | y.intValue(); throw new Unsupported(); }
            // Membership tests a collection's contains, a map's keys, or an array's elements with
            // Objects.equals. Any other right operand, null included, is refused.
            if (op.equals("in") || op.equals("not in")) {
                boolean result;
                if (b instanceof Collection<?> collection) result = collection.contains(a);
                else if (b instanceof Map<?, ?> map) result = map.containsKey(a);
                else if (b != null && b.getClass().isArray()) { result = false; for (int i = 0; i < Array.getLength(b); i++) if (Objects.equals(a, Array.get(b, i))) { result = true; break; } }
                else throw new Unsupported();
                return op.equals("in") ? result : !result;
            }
            // Equality is null-safe. Exact numbers compare by value across types, so 1 == 1L and 2
            // == 2.00 are true; strings and booleans use equals. A Character compares as text, so
            // the char a equals the String "a". Other pairs, such as two Dates, two lists or a
            // Double, are refused.
            if (op.equals("==") || op.equals("!=")) {
                boolean result;
                if (a == null || b == null) result = a == b;
                else if (number(a) && number(b)) result = decimal(a).compareTo(decimal(b)) == 0;
                else if ((a instanceof String && b instanceof String) || (a instanceof Boolean && b instanceof Boolean)) result = a.equals(b);
                else if (a instanceof Character || b instanceof Character) result = String.valueOf(a).equals(String.valueOf(b));
                else throw new Unsupported();
                return op.equals("==") ? result : !result;
            }
            // '+' merges maps with the right-hand keys winning and concatenates lists. It unions a
            // set with any collection, keeping the set's kind, and appends any collection to a
            // list. When either side is a String it joins the text, rendering null as 'null'.
            if (op.equals("+")) {
                if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) { Map<Object, Object> result = new LinkedHashMap<>(x.size() + y.size()); result.putAll(x); result.putAll(y); return result; }
                if (a instanceof List<?> x && b instanceof List<?> y) { List<Object> result = new ArrayList<>(x.size() + y.size()); result.addAll(x); result.addAll(y); return result; }
                // The copy keeps TreeSet, LinkedHashSet or HashSet behaviour, and uses a
                // LinkedHashSet for other sets. If a TreeSet rejects an element that cannot be
                // compared, the expression is refused.
                if (a instanceof Set<?> x && b instanceof Collection<?> y) { Set<Object> result = x instanceof TreeSet ? new TreeSet<>(x) : x instanceof LinkedHashSet ? new LinkedHashSet<>(x) : x instanceof HashSet ? new HashSet<>(x) : new LinkedHashSet<>(x); try { result.addAll(y); return result; } catch (RuntimeException e) { throw new Unsupported(); } }
                if (a instanceof List<?> x && b instanceof Collection<?> y) { List<Object> result = new ArrayList<>(x.size() + y.size()); result.addAll(x); result.addAll(y); return result; }
                if (a instanceof String || b instanceof String) { String x = a == null ? "null" : a.toString(); String y = b == null ? "null" : b.toString(); return x + y; }
                // Numeric addition goes through BigDecimal. Two Integers give an Integer and two
                // Longs a Long through the exact conversions, so overflow raises
                // ArithmeticException. Mixed types such as 1 + 2L give BigDecimal 3.
                if (!number(a) || !number(b)) throw new Unsupported();
                BigDecimal x = decimal(a), y = decimal(b);
                BigDecimal result = x.add(y);
                return a instanceof Integer && b instanceof Integer ? result.intValueExact() : a instanceof Long && b instanceof Long ? result.longValueExact() : result;
            }
            // Comparison gives -1, 0 or 1. Null sorts below everything, exact numbers compare by
            // value, and other Comparables use their own order; a comparison that fails is
            // refused.
            if (op.equals("<=>")) { if (a == null && b == null) return 0; if (a == null) return -1; if (b == null) return 1; if (number(a) && number(b)) return Integer.signum(decimal(a).compareTo(decimal(b))); if (a instanceof Comparable && b instanceof Comparable) try { return Integer.signum(((Comparable)a).compareTo(b)); } catch (RuntimeException e) { throw new Unsupported(); } throw new Unsupported(); }
            // Subtracting two Dates gives the difference in milliseconds as a long.
            if (op.equals("-") && a instanceof Date x && b instanceof Date y) return x.getTime() - y.getTime();
            // Collection difference removes every occurrence of each right-hand element from a
            // copy of the left. A List stays a list and a TreeSet stays a TreeSet; other
            // collections become a LinkedHashSet.
            if (op.equals("-") && a instanceof Collection<?> x && b instanceof Collection<?> y) { Collection<Object> result = x instanceof List ? new ArrayList<>(x) : x instanceof TreeSet ? new TreeSet<>(x) : new LinkedHashSet<>(x); try { result.removeAll(y); return result; } catch (RuntimeException e) { throw new Unsupported(); } }
            if (op.equals("-") || op.equals("*") || op.equals("/")) {
                if (!number(a) || !number(b)) throw new Unsupported();
                BigDecimal x = decimal(a), y = decimal(b);
                if (op.equals("/") && y.compareTo(BigDecimal.ZERO) == 0) throw new Unsupported();
                // Division always yields a BigDecimal at DECIMAL128 precision, so 7 / 2 is 3.5.
                // Subtraction and multiplication keep Integer or Long when both operands share
                // that type, using the same exact conversions as '+'.
                BigDecimal result = switch (op) { case "-" -> x.subtract(y); case "*" -> x.multiply(y); default -> x.divide(y, MathContext.DECIMAL128); };
                return !op.equals("/") && a instanceof Integer && b instanceof Integer ? result.intValueExact() : !op.equals("/") && a instanceof Long && b instanceof Long ? result.longValueExact() : result;
            }
            // Ordering operators need two exact numbers, so 'a' < 'b' is refused.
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
     * Searches an interface and its super-interfaces recursively for the EntityValue interface by
     * name. isEntityValue applies this to every interface of every class in the receiver's
     * hierarchy.
     */
    private static boolean hasEntityValueName(Class<?> type) { if ("org.cyrono.entity.EntityValue".equals(type.getName())) return true; for (Class<?> iface : type.getInterfaces()) if (hasEntityValueName(iface)) return true; return false; }
    /**
     * Same search as isEntityValue, for the EntityList name and limited to List instances. truth
     * uses it to test such lists by emptiness.
     */
    private static boolean isEntityList(Object value) { if (!(value instanceof List)) return false; for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) for (Class<?> iface : type.getInterfaces()) if (hasEntityListName(iface)) return true; return false; }
    private static boolean hasEntityListName(Class<?> type) { if ("org.cyrono.entity.EntityList".equals(type.getName())) return true; for (Class<?> iface : type.getInterfaces()) if (hasEntityListName(iface)) return true; return false; }

    /**
     * Exact numbers only: Byte, Short, Integer, Long, and exactly BigInteger or BigDecimal.
     * Double, Float and subclasses of the big types fail this test, so '==', '+' and the ordering
     * operators refuse them.
     */
    private static boolean number(Object value) {
        return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value != null && (value.getClass() == BigInteger.class || value.getClass() == BigDecimal.class);
    }
    /**
     * Adds Numbers through their text and picks the result type from the widest kind seen:
     * BigDecimal, then BigInteger, Double, Float and Long, otherwise Integer. So [1, 2L] gives 3L,
     * [1.5d, 2] gives 3.5 as a double, and an empty input gives Integer 0. A null element, or one
     * that is not a number, is refused.
     */
    private static Object sumNumbers(Iterable<?> values) {
        BigDecimal total = BigDecimal.ZERO; boolean any = false; boolean bd=false,bi=false,db=false,fl=false,ln=false;
        for (Object value : values) {
            if (!(value instanceof Number number)) throw new Unsupported();
            any = true;
            bd |= number instanceof BigDecimal; bi |= number instanceof BigInteger;
            db |= number instanceof Double; fl |= number instanceof Float; ln |= number instanceof Long;
            try { total = total.add(new BigDecimal(number.toString())); } catch (NumberFormatException ex) { throw new Unsupported(); }
        }
        if (!any) return 0;
        if (bd) return total;
        if (bi) return total.toBigIntegerExact();
        if (db) return total.doubleValue();
        if (fl) return total.floatValue();
        if (ln) return total.longValueExact();
        return total.intValueExact();
    }
    /**
     * Conversion goes through toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
     * expansion. The caller must pass a non-null value whose text is a number.
     */
    private static BigDecimal decimal(Object value) {
        return new BigDecimal(value.toString());
    }
    /**
     * Accepts a RoundingMode, or a legacy integer code 0 to 7 mapped in RoundingMode's declaration
     * order, so 4 is HALF_UP. Other codes and types are refused.
     */
    private static RoundingMode roundingMode(Object rounding) {
        if (rounding instanceof RoundingMode mode) return mode;
        if (rounding instanceof Number roundingNumber) return switch (roundingNumber.intValue()) {
            case 0 -> RoundingMode.UP; case 1 -> RoundingMode.DOWN; case 2 -> RoundingMode.CEILING; case 3 -> RoundingMode.FLOOR;
            case 4 -> RoundingMode.HALF_UP; case 5 -> RoundingMode.HALF_DOWN; case 6 -> RoundingMode.HALF_EVEN; case 7 -> RoundingMode.UNNECESSARY;
            default -> throw new Unsupported(); };
        throw new Unsupported(); }
    /**
     * Null is false, and booleans are themselves. Characters and numbers are false only at zero,
     * and NaN is false. Arrays, entity lists and entity values are tested by emptiness; Dates and
     * Calendars are always true. Of the remaining types, only JDK text, collections and maps are
     * accepted, by emptiness, so the text '0' is true. Other values, such as an Instant or a
     * non-JDK object, are refused.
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
    /**
     * ASCII letters and underscore only, so '$' and non-ASCII letters cannot start or continue an
     * identifier.
     */
    private static boolean identifierStart(char c) { return c == '_' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'; }
    private static boolean identifierPart(char c) { return identifierStart(c) || c >= '0' && c <= '9'; }

    /**
     * Recursive-descent parser over one text, producing Node trees. Precedence rises from or()
     * through and(), bitwiseOr(), compare(), additive(), multiplicative() and cast() to unary()
     * and atom(), with postfix chains handled by indexed() and stringPostfix(). index is the
     * shared cursor that every method advances. depth bounds unary recursion, and nodes caps
     * binary, ternary and cast nodes at 128 per parse.
     */
    private static final class Parser {
        final String text; int index; int depth; int nodes;
        Parser(String text) { this.text = text; }
        void space() { while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++; }
        /**
         * Matches a literal token after whitespace with no word-boundary check, so it serves
         * punctuation. Keywords go through takeWord instead, because take("in") would also match
         * the start of 'index'.
         */
        boolean take(String token) {
            space(); if (!text.startsWith(token, index)) return false; index += token.length(); return true; }
        /**
         * Accepts a single '|' and leaves '||' for the logical-or level.
         */
        boolean takeBitOr() {
            space(); if (index >= text.length()) return false;
            if (text.charAt(index) != '|') return false; if (index + 1 < text.length() && text.charAt(index + 1) == '|') return false;
            index++; return true;
        }
        /**
         * Lowest level: a chain of '||', then at most one '?:' or ternary, each parsing its right
         * side with or() again, so 'a ? b : c ? d : e' groups as a ? b : (c ? d : e). '?:' is
         * tried before '?', so an Elvis operator is not mistaken for a ternary with an empty
         * branch.
         */
        Node or() { Node a = and(); while (take("||")) a = binary("||", a, and());
            if (take("?:")) a = binary("?:", a, or()); else if (take("?")) { if (++nodes > 128) throw new Unsupported();
                Node whenTrue = or(); if (!take(":")) throw new Unsupported(); a = new ConditionalNode(a, whenTrue, or()); } return a; }
        Node and() { Node a = bitwiseOr(); while (take("&&")) a = binary("&&", a, bitwiseOr()); return a; }
        Node bitwiseOr() { Node a = compare(); while (takeBitOr()) a = binary("|", a, compare()); return a; }
        Node binary(String op, Node a, Node b) { if (++nodes > 128) throw new Unsupported(); return new Binary(op, a, b); }
        /**
         * One comparison per level: 'a < b < c' parses 'a < b' and leaves '< c', which parse()
         * refuses. Operators are tried longest first, so '<=>' is not read as '<='. instanceof
         * reads a dotted type name, checked only at evaluation. The right side of 'in' is parsed
         * at cast level, so 'x in a + b' is refused unless written 'x in (a + b)'.
         */
        Node compare() {
            Node a = additive(); if (takeWord("instanceof")) { space(); int start = index;
                if (index >= text.length() || !identifierStart(text.charAt(index))) throw new Unsupported();
                while (index < text.length() && (identifierPart(text.charAt(index)) || text.charAt(index) == '.')) index++;
                String type = text.substring(start, index);
                if (type.isEmpty() || type.endsWith(".")) throw new Unsupported(); return new InstanceOfNode(a, type); }
            for (String op : new String[] { "<=>", "==", "!=", ">=", "<=", ">", "<" }) if (take(op)) return binary(op, a, additive());
            if (takeWord("not") && takeWord("in")) return binary("not in", a, cast());
            if (takeWord("in")) return binary("in", a, cast());
            return a;
        }
        /**
         * Left-associative, so '10 - 3 - 2' is (10 - 3) - 2 = 5.
         */
        Node additive() { Node a = multiplicative(); while (true) { if (take("+")) a = binary("+", a, multiplicative()); else if (take("-")) a = binary("-", a, multiplicative()); else return a; } }
        Node multiplicative() { Node a = cast(); while (true) { if (take("*")) a = binary("*", a, cast()); else if (take("/")) a = binary("/", a, cast()); else return a; } }
        /**
         * Postfix 'as' casts chain left to right, so "'42' as int as String" gives the text 42.
         * Each cast counts toward the 128-node limit, and an unknown target type is refused.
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
         * Prefix operators and parentheses. After '(' the parser first tries a cast such as
         * '(String) x' or '(int) x', which applies only to the following unary, so '(int) a + b'
         * is ((int) a) + b. Otherwise it rewinds to saved and parses a grouped expression, which
         * may be followed by subscripts and postfix calls. depth is restored in finally even when
         * a refusal unwinds.
         */
        Node unary() { if (++depth > MAX_DEPTH) throw new Unsupported(); try {
            if (take("!")) return new Unary(unary()); if (take("-")) return new NumericNegate(unary());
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
        /**
         * Primary expressions: allow-listed constructors after 'new', quoted strings, numbers,
         * list and map literals, true, false and null, BigDecimal, RoundingMode and Calendar
         * constants, and dotted paths with optional '?.' segments that may end in a call.
         */
        Node atom() {
            space(); if (index >= text.length()) throw new Unsupported();
            if (takeWord("new")) {
                int saved = index; String name = identifier();
                // JDK collection constructors take no argument, or one argument that is copied.
                // Otherwise the parser rewinds and reads a dotted class name, which must be one of
                // the few listed below.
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
                // A bare key is the literal identifier text, so [a: 1] has the key 'a', not the
                // value of a; '[(k): 1]' uses the value of k. If no key followed by ':' is found,
                // the cursor rewinds here and the content is read as a list.
                int mapStart = index;
                // try a map literal first, fall back to a list literal
                try { Node key = mapKey(); if (take(":")) { List<MapEntryNode> entries = new ArrayList<>();
                    entries.add(new MapEntryNode(key, or()));
                    while (!take("]")) { if (!take(",")) throw new Unsupported();
                        // A trailing comma is allowed in map literals, so [a: 1,] parses, while
                        // the list loop below refuses '[1,]'.
                        if (take("]")) return indexed(new MapNode(List.copyOf(entries)));
                        Node nextKey = mapKey(); if (!take(":")) throw new Unsupported();
                        entries.add(new MapEntryNode(nextKey, or())); }
                    return indexed(new MapNode(List.copyOf(entries))); } }
                catch (Unsupported ignore) { }
                // '[:]' is the empty map; '[]' was already handled as the empty list.
                index = mapStart; if (take(":")) { if (!take("]")) throw new Unsupported();
                    return indexed(new MapNode(List.of())); }
                do { items.add(or()); space(); if (take("]")) return indexed(new ListNode(List.copyOf(items))); } while (take(",")); throw new Unsupported();
            }
            String identifier = identifier();
            if (identifier.equals("true")) return new Literal(true);
            if (identifier.equals("false")) return new Literal(false);
            if (identifier.equals("null")) return new Literal(null);
            // BigDecimal.ONE, ZERO and TEN become BigDecimal literals that can take postfix calls.
            // Other names under BigDecimal or RoundingMode must be rounding constants and become
            // Integer literals.
            if (identifier.equals("BigDecimal") || identifier.equals("RoundingMode")) {
                if (!take(".")) throw new Unsupported(); String constant = identifier();
                if ("BigDecimal".equals(identifier)) { BigDecimal decimal = switch (constant) { case "ONE" -> BigDecimal.ONE; case "ZERO" -> BigDecimal.ZERO; case "TEN" -> BigDecimal.TEN; default -> null; };
                    if (decimal != null) return stringPostfix(new Literal(decimal)); }
                Integer mode = roundingConstant(identifier, constant); if (mode == null) throw new Unsupported();
                return new Literal(mode);
            }
            if (identifier.equals("Calendar")) { if (!take(".")) throw new Unsupported(); Integer field = calendarConstant(identifier()); if (field == null) throw new Unsupported(); return new Literal(field); }
            List<String> parts = new ArrayList<>(); parts.add(identifier); List<Boolean> optional = new ArrayList<>(); optional.add(false);
            while (true) {
                // Each segment records whether it was reached with '?.', which PathNode uses to
                // stop at a null.
                boolean isOptional = take("?."); if (!(isOptional || take("."))) break;
                parts.add(propertyName()); optional.add(isOptional);
            }
            Node path = new PathNode(List.copyOf(parts), List.copyOf(optional));
            // A call ends the path. A closure method called with a brace, as in 'items.findAll({
            // it.ok })', builds a CollectionClosureNode. A single-segment name must be a free
            // function. Otherwise the leading segments are tried as a static class name and,
            // failing that, as the receiver path of an instance call.
            if (take("(")) { space(); String method = parts.getLast();
                if (parts.size() >= 2 && closureMethod(method) && index < text.length() && text.charAt(index) == '{') {
                    Node target = new PathNode(List.copyOf(parts.subList(0, parts.size() - 1)), List.copyOf(optional.subList(0, optional.size() - 1)));
                    String body = readClosure(); if (!take(")")) throw new Unsupported();
                    return indexed(new CollectionClosureNode(target, body, optional.getLast(), method));
                }
                List<Node> args = argumentList();
                if (FREE_FUNCTIONS.contains(method) && parts.size() == 1) {
                    // Each free function has a fixed argument count, checked here while parsing,
                    // so 'masker(x)' is refused before evaluation.
                    if (("countChars".equals(method) && args.size() != 4) || ("getRandomString".equals(method) && args.size() != 1)
                            || ("prettyJson".equals(method) && args.size() != 1) || ("masker".equals(method) && args.size() != 2)
                            || (("removeNonAlphaNumeric".equals(method) || "findFirstNumber".equals(method)) && args.size() != 1)
                            || (("elasticQueryAutoWildcard".equals(method) || "prettyToCamelCase".equals(method)) && args.size() != 2)
                            || ("stdDevMaxFromMapField".equals(method) && args.size() != 3)) throw new Unsupported();
                    return indexed(new FunctionNode(method, List.copyOf(args)));
                }
                if (parts.size() >= 2) {
                    String className = String.join(".", parts.subList(0, parts.size() - 1));
                    if (staticMethodSupported(className, method, args.size()))
                        return indexed(new StaticMethodNode(className, method, List.copyOf(args)));
                    Node target = new PathNode(List.copyOf(parts.subList(0, parts.size() - 1)), List.copyOf(optional.subList(0, optional.size() - 1)));
                    return callOn(target, method, args, optional.getLast());
                }
                throw new Unsupported();
            }
            // A dotted name that is not a call may be a static constant such as 'Pattern.DOTALL'.
            if (parts.size() >= 2) { Object constant = staticField(String.join(".", parts.subList(0, parts.size() - 1)), parts.getLast());
                if (constant != null) return indexed(new Literal(constant)); }
            // A brace after a closure method, as in 'items.findAll { it.ok }', starts a closure
            // without parentheses.
            if (parts.size() >= 2 && closureMethod(parts.getLast()) && index < text.length() && text.charAt(index) == '{') {
                Node target = new PathNode(List.copyOf(parts.subList(0, parts.size() - 1)), List.copyOf(optional.subList(0, optional.size() - 1)));
                return indexed(new CollectionClosureNode(target, readClosure(), optional.getLast(), parts.getLast()));
            }
            return indexed(path);
        }

        /**
         * Matches a keyword only when the next character cannot continue an identifier, so
         * takeWord("in") accepts 'in x' but not 'index'.
         */
        boolean takeWord(String word) {
            space(); int end = index + word.length();
            if (end > text.length() || !text.startsWith(word, index)) return false;
            if (end < text.length() && identifierPart(text.charAt(end))) return false;
            index = end; return true;
        }

        /**
         * Called after '(' has been consumed. Reads comma-separated arguments up to ')', and
         * refuses a trailing comma or a missing ')'.
         */
        List<Node> argumentList() {
            List<Node> args = new ArrayList<>(); if (take(")")) return args;
            do { args.add(or()); if (take(")")) return args; if (!take(",")) throw new Unsupported(); } while (true);
        }

        /**
         * Applies any number of subscripts, such as 'x[0]' or the inclusive range 'x[1..3]', then
         * hands a following '.', '?.' or '*.' to stringPostfix. A '..' directly after the target
         * is left for the enclosing range subscript.
         */
        Node indexed(Node target) {
            space();
            while (take("[")) {
                Node first = or(); Node result;
                if (take("..")) { Node last = or(); if (!take("]")) throw new Unsupported(); result = new RangeSliceNode(target, first, last); }
                else { if (!take("]")) throw new Unsupported(); result = new IndexNode(target, first); }
                target = result; space();
            }
            if (text.startsWith("..", index)) return target;
            if (text.startsWith(".", index) || text.startsWith("?.", index) || text.startsWith("*.", index)) return stringPostfix(target);
            return target;
        }

        /**
         * Postfix chain after a value. '*.name' spreads a property read and '*.name(args)' spreads
         * an allow-listed method call over every element. '.' and '?.' lead to closure calls,
         * instance calls or property reads. Each result is fed back through indexed or
         * stringPostfix, so chains such as 'a.b(1)[0].c' continue.
         */
        Node stringPostfix(Node target) {
            space();
            if (text.startsWith("*.", index)) {
                index += 2; String property = propertyName();
                if (take("(")) {
                    if (!INSTANCE_METHODS.contains(property)) throw new Unsupported();
                    List<Node> args = new ArrayList<>(); if (!take(")")) do { args.add(or()); if (take(")")) break; if (!take(",")) throw new Unsupported(); } while (true);
                    return stringPostfix(new SpreadMethodNode(target, property, List.copyOf(args)));
                }
                return stringPostfix(new SpreadNode(target, property));
            }
            boolean optional = take("?."); if (!optional && text.startsWith("..", index)) return indexed(target);
            if (optional || take(".")) {
                String property = propertyName();
                // A closure method followed directly by a brace takes the brace form without
                // parentheses.
                if (closureMethod(property) && index < text.length() && text.charAt(index) == '{') return indexed(new CollectionClosureNode(target, readClosure(), optional, property));
                if (take("(")) {
                    space();
                    if (closureMethod(property) && index < text.length() && text.charAt(index) == '{') {
                        String closure = readClosure(); if (!take(")")) throw new Unsupported();
                        return indexed(new CollectionClosureNode(target, closure, optional, property));
                    }
                    return callOn(target, property, argumentList(), optional);
                }
                return indexed(new PropertyNode(target, property, optional));
            }
            return indexed(target);
        }

        boolean closureMethod(String method) {
            return "find".equals(method) || "findAll".equals(method) || "count".equals(method)
                    || "collect".equals(method) || "sum".equals(method) || "sort".equals(method);
        }

        Node callOn(Node target, String method, List<Node> args, boolean optional) {
            // Service calls are built step by step: 'facade.sync().name(n).parameter(k,
            // v)...call()'. Each step returns a new ServiceSyncNode, and only call() yields a node
            // that can be evaluated. Any other method on a sync builder is refused.
            if ("sync".equals(method) && args.isEmpty()) return stringPostfix(new ServiceSyncNode(target, null, List.of()));
            if (target instanceof ServiceSyncNode sync) {
                if ("name".equals(method) && args.size() == 1) return stringPostfix(sync.withName(args.getFirst()));
                if ("parameter".equals(method) && args.size() == 2) return stringPostfix(sync.withParameter(args.get(0), args.get(1)));
                if ("call".equals(method) && args.isEmpty()) return indexed(new ServiceCallNode(sync, optional));
                throw new Unsupported();
            }
            // Method names outside INSTANCE_METHODS are refused here. MethodNode's constructor
            // then refuses wrong argument counts.
            if (!INSTANCE_METHODS.contains(method)) throw new Unsupported();
            return indexed(new MethodNode(target, method, List.copyOf(args), optional));
        }

        /**
         * Reads a brace-delimited closure body, tracking nested braces and skipping quoted text so
         * that a quoted '}' does not close it; quoted text may not hold backslashes or line
         * breaks. The body must be one expression without ';' or '{', with valid parameters, and
         * must pass supportsExpression, so closure errors surface while the outer text is parsed.
         */
        String readClosure() {
            if (!take("{")) throw new Unsupported();
            int start = index, depth = 1;
            while (index < text.length() && depth > 0) {
                char c = text.charAt(index);
                if (c == '\'' || c == '"') {
                    char quote = c; index++;
                    while (index < text.length()) {
                        char current = text.charAt(index++);
                        if (current == quote) break;
                        if (current == '\\' || current == '\n' || current == '\r') throw new Unsupported();
                    }
                    continue;
                }
                index++;
                if (c == '{') depth++;
                else if (c == '}') depth--;
            }
            if (depth != 0) throw new Unsupported();
            // index has moved past the closing brace, so index - 1 excludes it.
            String body = text.substring(start, index - 1).trim();
            if (body.contains(";") || body.contains("{")) throw new Unsupported();
            closureParams(body);
            if (!supportsExpression(closureExpression(body))) throw new Unsupported();
            return body;
        }

        /**
         * Property names may be quoted, as in "m.'odd key'", and are not checked against RESERVED.
         */
        String propertyName() {
            space(); if (index >= text.length()) throw new Unsupported();
            if (text.charAt(index) == '\'' || text.charAt(index) == '"') return readString();
            int start = index;
            if (!identifierStart(text.charAt(index))) throw new Unsupported();
            while (index < text.length() && identifierPart(text.charAt(index))) index++;
            String result = text.substring(start, index); if (result.isEmpty()) throw new Unsupported(); return result;
        }

        /**
         * Single-quoted strings are plain text without interpolation, and triple single quotes
         * read raw text. Double-quoted and triple double-quoted strings interpolate '${expr}',
         * parsing each expression with or() and requiring the closing '}'. A '$' not followed by
         * '{' is refused, and so are line breaks outside triple quotes.
         */
        Node quoted() {
            space(); if (index >= text.length()) throw new Unsupported();
            char quote = text.charAt(index);
            if (quote != '\'' && quote != '"') throw new Unsupported();
            boolean triple = index + 2 < text.length() && text.charAt(index + 1) == quote && text.charAt(index + 2) == quote; if (!triple && quote == '\'') return new Literal(readString());
            index += triple ? 3 : 1; if (triple && quote == '\'') return new Literal(readTripleLiteral(quote));
            List<Node> parts = new ArrayList<>(); StringBuilder literal = new StringBuilder();
            while (index < text.length()) {
                char c = text.charAt(index);
                if (c == quote && (!triple || (index + 2 < text.length() && text.charAt(index + 1) == quote && text.charAt(index + 2) == quote))) break;
                if (c == '\\') {
                    if (index + 1 >= text.length()) throw new Unsupported();
                    char escaped = text.charAt(index + 1);
                    // The accepted escapes are a backslash followed by n, r, t, a backslash, a
                    // dollar sign or the string's own quote. Any other escape refuses the literal.
                    Character mapped = switch (escaped) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case '\\', '$' -> escaped; default -> escaped == quote ? escaped : null; };
                    if (mapped == null) throw new Unsupported(); literal.append(mapped); index += 2; continue;
                }
                if (!triple && (c == '\n' || c == '\r')) throw new Unsupported();
                if (c == '$' && index + 1 < text.length() && text.charAt(index + 1) == '{') {
                    if (!literal.isEmpty()) { parts.add(new Literal(literal.toString())); literal.setLength(0); } index += 2; parts.add(or());
                    if (!take("}")) throw new Unsupported(); continue;
                }
                if (c == '$') throw new Unsupported();
                literal.append(c); index++;
            }
            if (index >= text.length()) throw new Unsupported(); index += triple ? 3 : 1;
            // An empty or purely literal string becomes one Literal. 'Total: ${a + b}' becomes an
            // InterpolatedStringNode holding a literal and a Binary node.
            if (!literal.isEmpty() || parts.isEmpty()) parts.add(new Literal(literal.toString()));
            return parts.size() == 1 && parts.getFirst() instanceof Literal value ? value : new InterpolatedStringNode(List.copyOf(parts));
        }

        /**
         * Raw triple-quoted text: no escapes are processed, and line breaks are kept up to the
         * closing three quotes.
         */
        String readTripleLiteral(char quote) {
            StringBuilder result = new StringBuilder();
            while (index < text.length()) {
                if (text.charAt(index) == quote && index + 2 < text.length() && text.charAt(index + 1) == quote && text.charAt(index + 2) == quote) { index += 3; return result.toString(); }
                result.append(text.charAt(index++));
            }
            throw new Unsupported();
        }

        /**
         * Plain quoted text for single-quoted literals, property names and map keys. Escapes are
         * limited to n, r, t, backslash and the quote, and line breaks are refused. A '$' inside
         * double quotes is refused, because no interpolation happens on this path.
         */
        String readString() {
            space(); if (index >= text.length()) throw new Unsupported();
            char quote = text.charAt(index++); if (quote != '\'' && quote != '"') throw new Unsupported();
            StringBuilder result = new StringBuilder();
            while (index < text.length()) {
                char c = text.charAt(index++);
                if (c == quote) return result.toString();
                if (c == '\n' || c == '\r' || quote == '"' && c == '$') throw new Unsupported();
                if (c == '\\') {
                    if (index >= text.length()) throw new Unsupported();
                    char escaped = text.charAt(index++);
                    result.append(switch (escaped) {
                        case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t';
                        default -> {
                            if (escaped != quote && escaped != '\\') throw new Unsupported();
                            yield escaped;
                        }
                    });
                } else result.append(c);
            }
            throw new Unsupported();
        }

        /**
         * Reads an ASCII identifier and refuses reserved words, so a path such as 'class.x' is
         * refused.
         */
        String identifier() {
            space(); int start = index;
            if (index >= text.length() || !identifierStart(text.charAt(index))) throw new Unsupported();
            while (index < text.length() && identifierPart(text.charAt(index))) index++;
            String result = text.substring(start, index); if (RESERVED.contains(result)) throw new Unsupported(); return result;
        }

        /**
         * A map key is a parenthesised expression, a quoted string, or a bare identifier taken as
         * its own text.
         */
        Node mapKey() {
            space(); if (index >= text.length()) throw new Unsupported();
            if (take("(")) { Node result = or(); if (!take(")")) throw new Unsupported(); return result; }
            char c = text.charAt(index); if (c == '\'' || c == '"') return new Literal(readString());
            return new Literal(identifier());
        }

        /**
         * Integer literals take the smallest fitting type: 2147483647 is an Integer, 2147483648 a
         * Long and 9223372036854775808 a BigInteger. An L suffix forces Long. A decimal point
         * gives a BigDecimal that keeps its written scale, so 1.50 has scale 2. Leading zeros such
         * as 007 and a trailing '1.' are refused, while in '1..3' the dots are left for a range.
         */
        Node numeric() {
            int start = index; if (text.charAt(index) == '-') index++;
            int digits = index; while (index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9') index++;
            if (index == digits) throw new Unsupported(); if (index - digits > 1 && text.charAt(digits) == '0') throw new Unsupported();
            boolean decimal = false;
            if (index < text.length() && text.charAt(index) == '.' && (index + 1 >= text.length() || text.charAt(index + 1) != '.')) {
                decimal = true; index++; int after = index; while (index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9') index++; if (index == after) throw new Unsupported();
            }
            boolean longValue = false; if (!decimal && index < text.length() && (text.charAt(index) == 'L' || text.charAt(index) == 'l')) { longValue = true; index++; }
            String number = text.substring(start, longValue ? index - 1 : index);
            if (decimal) return new Literal(new BigDecimal(number)); if (longValue) try { return new Literal(Long.parseLong(number)); } catch (NumberFormatException e) { throw new Unsupported(); }
            BigInteger value = new BigInteger(number);
            if (value.bitLength() < 32) return new Literal(value.intValue());
            if (value.bitLength() < 64) return new Literal(value.longValue());
            return new Literal(value);
        }
    }

    /**
     * Spread property read. Each element goes through pathProperty, so maps give their keys and
     * lists give their 'size'. Null elements give null entries, and a null receiver gives null
     * rather than a list.
     */
    private record SpreadNode(Node target, String property) implements Node {
        @Override public Object value(Map<String, Object> context) {
            Object value = target.value(context);
            if (value == null) return null;
            List<Object> result = new ArrayList<>();
            if (value instanceof Iterable<?> items) for (Object item : items)
                result.add(item == null ? null : pathProperty(item, property));
            else if (value.getClass().isArray()) for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i); result.add(item == null ? null : pathProperty(item, property));
            } else throw new Unsupported();
            return result;
        }
    }

    /**
     * Inclusive range slice on a list or on text. Negative bounds count from the end, and the
     * upper bound is clamped, so for [a, b, c, d] the slice [1..-1] gives [b, c, d], and
     * "hello"[0..1] gives 'he'. An empty or inverted range gives an empty list or empty text.
     */
    private record RangeSliceNode(Node target, Node start, Node end) implements Node {
        @Override public Object value(Map<String, Object> context) {
            Object source = target.value(context), from = this.start.value(context), to = this.end.value(context);
            if (!(from instanceof Number a) || !(to instanceof Number b)) throw new Unsupported();
            int fromIndex = a.intValue(), toIndex = b.intValue();
            if (source instanceof List<?> list) {
                int length = list.size(); if (fromIndex < 0) fromIndex += length; if (toIndex < 0) toIndex += length;
                return fromIndex >= 0 && toIndex >= fromIndex && fromIndex < length ? new ArrayList<>(list.subList(fromIndex, Math.min(toIndex + 1, length))) : new ArrayList<>();
            }
            if (source instanceof CharSequence sequence) {
                int length = sequence.length(); if (fromIndex < 0) fromIndex += length; if (toIndex < 0) toIndex += length;
                return fromIndex >= 0 && toIndex >= fromIndex && fromIndex < length ? sequence.subSequence(fromIndex, Math.min(toIndex + 1, length)).toString() : "";
            }
            throw new Unsupported();
        }
    }

    /**
     * Subscript read. Maps take any key. Text, lists and arrays take an integral index, with
     * negative values counting from the end, so 'list[-1]' is the last element, and indexing text
     * gives a one-character String. Out-of-range indexes give null, while a null or other receiver
     * is refused.
     */
    private record IndexNode(Node target, Node subscript) implements Node {
        @Override public Object value(Map<String, Object> context) {
            Object source = target.value(context), key = this.subscript.value(context);
            if (source instanceof Map<?, ?> map) return map.get(key);
            int index = listIndex(key);
            if (source instanceof String text) { if (index < 0) index += text.length(); return index < 0 || index >= text.length() ? null : text.substring(index, index + 1); }
            if (source instanceof List<?> list) { if (index < 0) index += list.size(); return index < 0 || index >= list.size() ? null : list.get(index); }
            if (source != null && source.getClass().isArray()) { int length = Array.getLength(source); if (index < 0) index += length; return index < 0 || index >= length ? null : Array.get(source, index); }
            throw new Unsupported();
        }

        /**
         * Integer, Long and BigInteger keys are accepted, the larger ones truncated by intValue. A
         * null key makes the pattern switch throw NullPointerException.
         */
        private static int listIndex(Object key) {
            return switch (key) { case Integer i -> i; case Long l -> l.intValue(); case BigInteger b -> b.intValue(); default -> throw new Unsupported(); };
        }
    }

	/**
	 * Null stays null for boxed targets but raises IllegalArgumentException for primitives. Text
	 * is trimmed and parsed by the target's valueOf, so "' 42 ' as int" is 42 and "'12.5' as int"
	 * throws NumberFormatException. A Character becomes its char value as an int, and Numbers are
	 * handed to JavaNumericConversion.convert. These failures are not Unsupported, so they
	 * propagate past the Attempt wrappers.
	 */
	private record NumericCastNode(Node source, Class<?> type) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object input = source.value(context);
			if (input == null) {
				if (type.isPrimitive()) throw new IllegalArgumentException("Cannot coerce null to " + type.getName());
				return null;
			}
			if (input instanceof String text) {
				text = text.trim();
				if (type == int.class || type == Integer.class) return Integer.valueOf(text);
				if (type == long.class || type == Long.class) return Long.valueOf(text);
				if (type == BigDecimal.class) return new BigDecimal(text);
				if (type == BigInteger.class) return new BigInteger(text);
				if (type == double.class || type == Double.class) return Double.valueOf(text);
				if (type == float.class || type == Float.class) return Float.valueOf(text);
				if (type == short.class || type == Short.class) return Short.valueOf(text);
				if (type == byte.class || type == Byte.class) return Byte.valueOf(text);
			}
			if (input instanceof Character character) input = (int) character.charValue();
			if (input instanceof Number number) return JavaNumericConversion.convert(number, type);
			throw new IllegalArgumentException("Cannot coerce " + input.getClass().getName() + " to " + type.getName());
		}
	}
	/**
	 * Boolean cast applies truth(), so 'x as boolean' is false for null, zero, empty text and
	 * empty collections.
	 */
	private record BooleanCastNode(Node source) implements Node { @Override public Object value(Map<String, Object> context) { return truth(source.value(context)); } }
	/**
	 * Allow-listed one-argument constructors. BigDecimal takes a BigDecimal unchanged, or a Number
	 * or text through its string form. Timestamp takes a Timestamp unchanged, a Date or Number as
	 * epoch milliseconds, or text in Timestamp.valueOf's 'yyyy-mm-dd hh:mm:ss' form. java.sql.Date
	 * takes epoch milliseconds or a Date.
	 */
	private record ScalarConstructorNode(String name, Node argument) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object input = argument.value(context);
			if ("BigDecimal".equals(name)) {
				if (input instanceof BigDecimal decimal) return decimal;
				if (input instanceof Number number) return new BigDecimal(number.toString());
				if (input instanceof CharSequence text) return new BigDecimal(text.toString());
				throw new Unsupported();
			}
			if ("Timestamp".equals(name)) {
				if (input instanceof Timestamp timestamp) return timestamp;
				if (input instanceof Date date) return new Timestamp(date.getTime());
				if (input instanceof Number number) return new Timestamp(number.longValue());
				if (input instanceof CharSequence text) return Timestamp.valueOf(text.toString());
				throw new Unsupported();
			}
			if ("Date".equals(name)) {
				if (input instanceof Number number) return new java.sql.Date(number.longValue());
				if (input instanceof Date date) return new java.sql.Date(date.getTime());
				throw new Unsupported();
			}
			throw new Unsupported();
		}
	}
	/**
	 * The parser accepts any argument count for these two classes; count and types are checked
	 * only here, at evaluation.
	 */
	private record KnownConstructorNode(String className, List<Node> args) implements Node {
		@Override public Object value(Map<String, Object> context) {
			if ("org.cyrono.impl.util.ElFinderConnector".equals(className) && args.size() == 3) {
				Object ec = args.get(0).value(context), root = args.get(1).value(context), volume = args.get(2).value(context);
				if (!(ec instanceof ExecutionContext)) throw new Unsupported();
				if ((root != null && !(root instanceof String)) || (volume != null && !(volume instanceof String))) throw new Unsupported();
				return new ElFinderConnector((ExecutionContext) ec, (String) root, (String) volume);
			}
			if ("org.cyrono.impl.util.SimpleSgmlReader".equals(className) && args.size() == 1) {
				Object sgml = args.getFirst().value(context);
				if (sgml != null && !(sgml instanceof String)) throw new Unsupported();
				return new SimpleSgmlReader((String) sgml);
			}
			throw new Unsupported();
		}
	}
	/**
	 * Applies one method to every element by wrapping each element in a Literal and running the
	 * normal MethodNode dispatch, giving a list of per-element results. The argument count is
	 * checked only when a MethodNode is built here, so a wrong count on an empty source still
	 * yields an empty list. A null source gives null.
	 */
	private record SpreadMethodNode(Node target, String method, List<Node> args) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object source = target.value(context);
			if (source == null) return null;
			List<Object> result = new ArrayList<>();
			List<Object> items = new ArrayList<>();
			if (source instanceof Iterable<?> iterable) iterable.forEach(items::add);
			else if (source.getClass().isArray()) { for (int i = 0; i < Array.getLength(source); i++) items.add(Array.get(source, i)); }
			else throw new Unsupported();
			for (Object item : items) result.add(new MethodNode(new Literal(item), method, args, false).value(context));
			return result;
		}
	}
	/**
	 * Type test against a fixed list of short or qualified names. Null is never an instance, and
	 * an unlisted type name is refused only when evaluated.
	 */
	private record InstanceOfNode(Node source, String type) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object value = source.value(context);
			return switch (type) {
				case "String", "java.lang.String" -> value instanceof String;
				case "Collection", "java.util.Collection" -> value instanceof Collection;
				case "List", "java.util.List" -> value instanceof List;
				case "Set", "java.util.Set" -> value instanceof Set;
				case "Map", "java.util.Map" -> value instanceof Map;
				case "Number", "java.lang.Number" -> value instanceof Number;
				case "Boolean", "java.lang.Boolean" -> value instanceof Boolean;
				case "Integer", "java.lang.Integer" -> value instanceof Integer;
				case "Long", "java.lang.Long" -> value instanceof Long;
				case "BigDecimal", "java.math.BigDecimal" -> value instanceof BigDecimal;
				case "Timestamp", "java.sql.Timestamp" -> value instanceof Timestamp;
				case "Calendar", "java.util.Calendar" -> value instanceof Calendar;
				case "File", "java.io.File" -> value instanceof File;
				default -> throw new Unsupported();
			};
		}
	}
	/**
	 * Map constructors build an empty map or copy a Map argument. List and set constructors copy a
	 * Collection argument, and no argument counts as an empty list. Every evaluation returns a
	 * new, mutable collection.
	 */
	private record CollectionConstructorNode(String name, Node argument) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object input = argument == null ? null : argument.value(context);
			if ("LinkedHashMap".equals(name) || "HashMap".equals(name) || "TreeMap".equals(name)) {
				if (input == null) {
					AbstractMap map = switch (name) {
						case "LinkedHashMap" -> new LinkedHashMap<String, Object>();
						case "HashMap" -> new HashMap<String, Object>();
						default -> new TreeMap<String, Object>();
					};
					return map;
				}
				if (input instanceof Map<?, ?> map) {
					AbstractMap copy = switch (name) {
						case "LinkedHashMap" -> new LinkedHashMap<Object, Object>(map);
						case "HashMap" -> new HashMap<Object, Object>(map);
						default -> new TreeMap<Object, Object>(map);
					};
					return copy;
				}
				throw new Unsupported();
			}
			if (input == null) input = List.of();
			if (!(input instanceof Collection<?> values)) throw new Unsupported();
			AbstractCollection collection = switch (name) {
				case "ArrayList" -> new ArrayList<Object>(values);
				case "LinkedList" -> new LinkedList<Object>(values);
				case "HashSet" -> new HashSet<Object>(values);
				case "LinkedHashSet" -> new LinkedHashSet<Object>(values);
				case "TreeSet" -> new TreeSet<Object>(values);
				default -> throw new Unsupported();
			};
			return collection;
		}
	}
	/**
	 * A new generator is created on every evaluation.
	 */
	private record SecureRandomConstructorNode() implements Node { @Override public Object value(Map<String, Object> context) { return new SecureRandom(); } }
	/**
	 * Needs an EntityFacadeImpl argument; anything else is refused.
	 */
	private record EntityListConstructorNode(Node argument) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object entity = argument.value(context);
			if (entity instanceof EntityFacadeImpl efi) return new EntityListImpl(efi);
			throw new Unsupported();
		}
	}
	/**
	 * A null source gives 0 for count, an empty list for collect, findAll and sort, and null for
	 * find and sum. The body is split into parameters and expression on each evaluation, and each
	 * element goes through evalClosure. find, findAll and count test results with truth, and sum
	 * uses sumNumbers. sort needs two parameters and orders by the sign of the closure's numeric
	 * result, as in 'items.sort { a, b -> a.n <=> b.n }'.
	 */
	private record CollectionClosureNode(Node target, String body, boolean optional, String method) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object source = target.value(context);
			if (source == null) return "count".equals(method) ? Integer.valueOf(0) : ("collect".equals(method) || "findAll".equals(method) || "sort".equals(method) ? List.of() : null);
			Iterable<?> values;
			if (source instanceof Iterable<?> iterable) values = iterable;
			else if (source.getClass().isArray()) {
				List<Object> items = new ArrayList<>();
				for (int i = 0; i < Array.getLength(source); i++) items.add(Array.get(source, i));
				values = items;
			} else throw new Unsupported();
			List<String> params = closureParams(body);
			String expression = closureExpression(body);
			if ("find".equals(method)) { for (Object item : values) if (truth(evalClosure(expression, context, params, item, null))) return item; return null; }
			else if ("findAll".equals(method)) { List<Object> matched = new ArrayList<>(); for (Object item : values) if (truth(evalClosure(expression, context, params, item, null))) matched.add(item); return matched; }
			else if ("count".equals(method)) { int count = 0; for (Object item : values) if (truth(evalClosure(expression, context, params, item, null))) count++; return count; }
			else if ("collect".equals(method)) { List<Object> collected = new ArrayList<>(); for (Object item : values) collected.add(evalClosure(expression, context, params, item, null)); return collected; }
			else if ("sum".equals(method)) { List<Object> numbers = new ArrayList<>(); for (Object item : values) numbers.add(evalClosure(expression, context, params, item, null)); return sumNumbers(numbers); }
			else if ("sort".equals(method)) { if (params.size() != 2) throw new Unsupported(); List<Object> sorted = new ArrayList<>(); for (Object item : values) sorted.add(item); sorted.sort((left, right) -> { Object result = evalClosure(expression, context, params, left, right); if (result instanceof Number number) return Integer.compare(number.intValue(), 0); throw new Unsupported(); }); return sorted; }
			throw new Unsupported();
		}
	}
	// Index of the first "->" outside quotes, or -1 when the closure has no explicit parameters.
	private static int closureArrow(String body) { boolean quote = false; char q = 0; for (int i = 0; i < body.length() - 1; i++) { char ch = body.charAt(i); if (quote) { if (ch == q) quote = false; continue; } if (ch == '\'' || ch == '"') { quote = true; q = ch; continue; } if (ch == '-' && body.charAt(i + 1) == '>') return i; } return -1; }
	/**
	 * Parameters before the arrow: at most two valid identifiers. Without an arrow the single
	 * parameter is 'it'. An arrow with nothing before it is refused.
	 */
	private static List<String> closureParams(String body){ int arrow=closureArrow(body); if(arrow<0) return List.of("it"); String params=body.substring(0,arrow).trim(); if(params.isEmpty()) throw new Unsupported(); List<String> names=new ArrayList<>(); for(String part:params.split(",")){String name=part.trim(); if(!name.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new Unsupported(); names.add(name);} if(names.isEmpty()||names.size()>2) throw new Unsupported(); return names; }
	/**
	 * The expression after the arrow, or the whole body when there is no arrow. An empty
	 * expression is refused.
	 */
	private static String closureExpression(String body){ int arrow=closureArrow(body); if(arrow<0) return body; String expression=body.substring(arrow + 2).trim(); if(expression.isEmpty()) throw new Unsupported(); return expression; }
	/**
	 * Evaluates a closure in a copy of the context with the parameters bound, so bindings do not
	 * leak outward. With explicit parameters, 'it' also refers to the first element unless the
	 * surrounding context already holds an 'it'. Evaluation goes through tryExpression, so pattern
	 * shapes work inside closures, and the text is parsed again for every element.
	 */
	private static Object evalClosure(String expression, Map<String, Object> context, List<String> params, Object first, Object second) { Map<String,Object> scoped=new HashMap<>(context); scoped.put(params.get(0),first); if(params.size()>1) scoped.put(params.get(1),second); scoped.putIfAbsent("it",first); Attempt attempt=tryExpression(expression,scoped); if(!attempt.supported()) throw new Unsupported(); return attempt.value(); }
	/**
	 * One '.parameter(key, value)' step. Both parts stay unevaluated until the call runs.
	 */
	private record ServiceParam(Node key, Node value) {}
	/**
	 * Immutable builder for a synchronous service call. The name can be set only once, and
	 * parameters only after it. The node itself cannot be evaluated, so 'x.sync()' on its own is
	 * refused at evaluation.
	 */
	private record ServiceSyncNode(Node facade, Node name, List<ServiceParam> params) implements Node {
		ServiceSyncNode withName(Node next) { if (name != null) throw new Unsupported(); return new ServiceSyncNode(facade, next, params); }
		ServiceSyncNode withParameter(Node key, Node value) { if (name == null) throw new Unsupported(); List<ServiceParam> next = new ArrayList<>(params); next.add(new ServiceParam(key, value)); return new ServiceSyncNode(facade, name, List.copyOf(next)); }
		@Override public Object value(Map<String, Object> context) { throw new Unsupported(); }
	}
	/**
	 * Runs the built service call. The facade may be null only for an optional '?.call()'. The
	 * name must be a non-blank String and each parameter key a String. Parameters are applied in
	 * written order, and the call's result is returned.
	 */
	private record ServiceCallNode(ServiceSyncNode sync, boolean optional) implements Node {
		@Override public Object value(Map<String, Object> context) {
			Object facade = sync.facade().value(context);
			if (facade == null && optional) return null;
			if (!(facade instanceof ServiceFacade services) || sync.name() == null) throw new Unsupported();
			Object name = sync.name().value(context);
			if (!(name instanceof String serviceName) || serviceName.isBlank()) throw new Unsupported();
			ServiceCallSync call = services.sync().name(serviceName);
			for (ServiceParam param : sync.params()) {
				Object key = param.key().value(context);
				if (!(key instanceof String parameter)) throw new Unsupported();
				call.parameter(parameter, param.value().value(context));
			}
			return call.call();
		}
	}
	/**
	 * Free functions, each checking argument types before delegating. countChars needs text and
	 * three Booleans; getRandomString needs a non-negative length; masker takes strings or nulls,
	 * and any failure is refused. removeNonAlphaNumeric and findFirstNumber take text or null.
	 * stdDevMaxFromMapField needs a list of maps or nulls, and its numeric multiplier is converted
	 * to BigDecimal.
	 */
	private record FunctionNode(String name, List<Node> args) implements Node {
		@Override public Object value(Map<String, Object> context) {
			if ("countChars".equals(name) && args.size() == 4) {
				Object text = args.get(0).value(context), digits = args.get(1).value(context), letters = args.get(2).value(context), others = args.get(3).value(context);
				if (!(text instanceof String) || !(digits instanceof Boolean) || !(letters instanceof Boolean) || !(others instanceof Boolean)) throw new Unsupported();
				return ObjectUtilities.countChars((String) text, ((Boolean) digits).booleanValue(), ((Boolean) letters).booleanValue(), ((Boolean) others).booleanValue());
			}
			if ("getRandomString".equals(name) && args.size() == 1) {
				Object length = args.getFirst().value(context);
				if (!(length instanceof Number number) || number.intValue() < 0) throw new Unsupported();
				return StringUtilities.getRandomString(number.intValue());
			}
			if ("prettyJson".equals(name) && args.size() == 1) return JavaRestJson.prettyWrite(args.get(0).value(context));
			if ("masker".equals(name) && args.size() == 2) {
				Object mask = args.get(0).value(context), placeholder = args.get(1).value(context);
				if ((mask != null && !(mask instanceof String)) || (placeholder != null && !(placeholder instanceof String))) throw new Unsupported();
				try { return StringUtilities.masker((String) mask, (String) placeholder); }
				catch (Exception e) { throw new Unsupported(); }
			}
			if (("removeNonAlphaNumeric".equals(name) || "findFirstNumber".equals(name)) && args.size() == 1) {
				Object text = args.getFirst().value(context);
				if (!(text == null || text instanceof CharSequence)) throw new Unsupported();
				String value = text == null ? null : text.toString();
				return "findFirstNumber".equals(name) ? StringUtilities.findFirstNumber(value) : StringUtilities.removeNonAlphaNumeric(value);
			}
			if (("elasticQueryAutoWildcard".equals(name) || "prettyToCamelCase".equals(name)) && args.size() == 2) {
				Object text = args.get(0).value(context), flag = args.get(1).value(context);
				if ((text != null && !(text instanceof CharSequence)) || !(flag instanceof Boolean)) throw new Unsupported();
				return "elasticQueryAutoWildcard".equals(name) ? StringUtilities.elasticQueryAutoWildcard((CharSequence) text, ((Boolean) flag).booleanValue()) : StringUtilities.prettyToCamelCase(text == null ? null : text.toString(), ((Boolean) flag).booleanValue());
			}
			if ("stdDevMaxFromMapField".equals(name) && args.size() == 3) {
				Object list = args.get(0).value(context), field = args.get(1).value(context), multiplier = args.get(2).value(context);
				if (!(list instanceof List<?> rows)) throw new Unsupported();
				if ((field != null && !(field instanceof CharSequence)) || (multiplier != null && !(multiplier instanceof Number))) throw new Unsupported();
				List<Map<String, Object>> data = new ArrayList<>();
				for (Object item : rows) {
					if (item == null) data.add(null);
					else if (item instanceof Map<?, ?> map) {@SuppressWarnings({"unchecked", "rawtypes"}) Map<String, Object> row = (Map<String, Object>) (Map) map; data.add(row);}
					else throw new Unsupported();
				}
				return CollectionUtilities.stdDevMaxFromMapField(data, field == null ? null : field.toString(), multiplier == null ? null : decimal(multiplier));
			}
			throw new Unsupported();
		}
	}}
