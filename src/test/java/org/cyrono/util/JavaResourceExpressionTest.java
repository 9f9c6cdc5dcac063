/*
 * Tests JavaResourceExpression, which evaluates a restricted expression language against a context
 * map. For text outside that language it returns an Attempt marked unsupported instead of
 * guessing. The helpers build a context from pairs, and eval also asserts that the expression was
 * supported. The tests cover arithmetic types, comparisons, logic, collections, property paths,
 * null-safe access, casts, ranges, closures and string templates. They also cover the tryExpand
 * and tryCondition entry points, the extra pattern shapes, and compile, which turns unsupported
 * input into an exception that is raised only when the expression is evaluated.
 */
package org.cyrono.util;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JavaResourceExpressionTest {
    private static Map<String, Object> context(Object... keyValues) {
        Map<String, Object> context = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) context.put((String) keyValues[i], keyValues[i + 1]);
        return context;
    }

    /**
     * Fails the test with the expression text if the expression is unsupported, then returns its
     * value.
     */
    private static Object eval(String text, Object... keyValues) {
        JavaResourceExpression.Attempt attempt = JavaResourceExpression.tryExpression(text, context(keyValues));
        assertTrue(attempt.supported(), text);
        return attempt.value();
    }

    private static boolean unsupported(String text, Object... keyValues) {
        return !JavaResourceExpression.tryExpression(text, context(keyValues)).supported();
    }

    @Test
    void arithmeticKeepsIntegerTypesAndDividesInDecimal() {
        assertEquals(7, eval("1 + 2 * 3"));
        assertEquals(6L, eval("2L * 3L"));
        assertEquals(new BigDecimal("3.5"), eval("1 + 2.5"));
        // Division always gives a decimal, so 7 / 2 is 3.5, not 3.
        assertEquals(new BigDecimal("3.5"), eval("7 / 2"));
        assertEquals(Integer.MIN_VALUE, eval("-2147483648"));
        // Integer overflow throws instead of wrapping to a negative value.
        assertThrows(ArithmeticException.class, () -> JavaResourceExpression.tryExpression("2147483647 + 1", context()));
        // Dividing by zero is reported as unsupported here rather than thrown.
        assertTrue(unsupported("1 / 0.00"));
    }

    @Test
    void comparisonsTakeNumbersByValueAndRejectMixedTypes() {
        // 1 and 1.0 compare as equal by value, despite their different types.
        assertEquals(true, eval("1 == 1.0"));
        assertEquals(true, eval("null == null"));
        assertEquals(true, eval("'a' != 'b'"));
        assertEquals(true, eval("2 >= 1"));
        assertEquals(-1, eval("1 <=> 2"));
        assertTrue(unsupported("'a' == 1"));
        // Strings are not ordered, so comparing them with > is unsupported.
        assertTrue(unsupported("'b' > 'a'"));
    }

    @Test
    void logicalOperatorsShortCircuitAndElvisReturnsTheValue() {
        // x is null, so evaluating x.y would throw
        assertEquals(false, eval("false && x.y", "x", null));
        assertEquals(true, eval("true || x.y", "x", null));
        // The elvis operator falls back on an empty string, not only on null.
        assertEquals("none", eval("name ?: 'none'", "name", ""));
        assertEquals("Ann", eval("name ?: 'none'", "name", "Ann"));
        assertEquals("neg", eval("n > 0 ? 'pos' : 'neg'", "n", -1));
    }

    @Test
    void plusMinusAndMembershipOnCollections() {
        assertEquals("a1", eval("'a' + 1"));
        assertEquals(List.of(1, 2), eval("[1] + [2]"));
        assertEquals(Map.of("a", 1, "b", 2), eval("[a: 1] + [b: 2]"));
        // Subtraction removes every copy of 1, not just the first.
        assertEquals(List.of(2), eval("[1, 1, 2] - [1]"));
        assertEquals(true, eval("2 in [1, 2]"));
        assertEquals(false, eval("'k' not in m", "m", Map.of("k", 1)));
        // A membership test against null is unsupported, not false.
        assertTrue(unsupported("1 in x", "x", null));
    }

    @Test
    void propertyPathsWalkMapsAndIndexes() {
        Map<String, Object> order = Map.of("customer", Map.of("name", "Ann"));
        assertEquals("Ann", eval("order.customer.name", "order", order));
        assertNull(eval("missing"));
        List<Integer> list = List.of(10, 20, 30);
        assertEquals(10, eval("list[0]", "list", list));
        // A negative index counts from the end, so -1 gives the last element, 30.
        assertEquals(30, eval("list[-1]", "list", list));
        // An index past the end gives null instead of throwing.
        assertNull(eval("list[9]", "list", list));
        assertEquals(1, eval("m['k']", "m", Map.of("k", 1)));
        // Reading a property from a number is unsupported.
        assertTrue(unsupported("n.foo", "n", 5));
    }

    @Test
    void nullSafeAccessStopsAtNullWhilePlainAccessThrows() {
        assertNull(eval("order?.customer?.name", "order", null));
        assertNull(eval("name?.toUpperCase()", "name", null));
        assertEquals("AB", eval("name?.toUpperCase()", "name", "ab"));
        // Without ?. a null step throws NullPointerException.
        assertThrows(NullPointerException.class, () -> JavaResourceExpression.tryExpression("order.customer", context("order", null)));
    }

    @Test
    void castsConvertScalarsAndRejectOthers() {
        assertEquals(12, eval("'12' as Integer"));
        // The text is trimmed before it is converted, so ' 7 ' becomes 7L.
        assertEquals(7L, eval("' 7 ' as Long"));
        assertEquals("5", eval("(String) 5"));
        assertEquals(List.of(1, 2), eval("s as List", "s", new LinkedHashSet<>(List.of(1, 2))));
        // An empty list cast to boolean is false.
        assertEquals(false, eval("[] as boolean"));
        // null cannot be cast to a primitive type, so this throws.
        assertThrows(IllegalArgumentException.class, () -> JavaResourceExpression.tryExpression("(int) null", context()));
        assertTrue(unsupported("d as String", "d", 1.5d));
    }

    @Test
    void rangesAreInclusiveCountNegativeEndsFromTheBackAndClamp() {
        List<Integer> list = List.of(10, 20, 30, 40, 50);
        // The end -1 means the last index, so 1..-1 covers indexes 1 to 4.
        assertEquals(List.of(20, 30, 40, 50), eval("list[1..-1]", "list", list));
        // The end 9 is clamped to the last index, 4, which gives indexes 3 and 4.
        assertEquals(List.of(40, 50), eval("list[3..9]", "list", list));
        // A range whose start is after its end gives an empty list, not the elements in reverse.
        assertEquals(List.of(), eval("list[3..1]", "list", list));
        assertEquals("ell", eval("'hello'[1..3]"));
    }

    @Test
    void closuresRunOverCollectionsWithoutLeakingParameters() {
        Map<String, Object> context = context("items", List.of(1, 2, 3));
        assertEquals(List.of(2, 3), JavaResourceExpression.tryExpression("items.findAll { it > 1 }", context).value());
        assertEquals(2, JavaResourceExpression.tryExpression("items.count { it > 1 }", context).value());
        assertEquals(List.of(10, 20, 30), JavaResourceExpression.tryExpression("items.collect({ it * 10 })", context).value());
        assertEquals(List.of(3, 2, 1), JavaResourceExpression.tryExpression("items.sort { a, b -> b <=> a }", context).value());
        // The closure parameter it is bound only while the closure runs and is never written into
        // the caller's context.
        assertFalse(context.containsKey("it"));
        // Counting over null gives 0.
        assertEquals(0, eval("none.count { it }", "none", null));
        // A closure with more than one statement is unsupported.
        assertTrue(unsupported("items.findAll { it > 1; true }", "items", List.of(1)));
    }

    @Test
    void stringTemplatesInterpolateOnlyInDoubleQuotes() {
        assertEquals("Hello Ann!", eval("\"Hello ${name}!\"", "name", "Ann"));
        assertEquals("${name}", eval("'${name}'", "name", "Ann"));
        assertEquals("a 'b' c", eval("'''a 'b' c'''"));
        // A $ in double quotes that is not followed by a name is unsupported.
        assertTrue(unsupported("\"cost $5\""));
    }

    @Test
    void tryExpandRendersPlaceholdersAndRejectsNonScalars() {
        Map<String, Object> context = context("user", Map.of("name", "Ann"), "object", new Object());
        // Both the short $user.name form and the ${...} form are expanded.
        assertEquals("Hi Ann, total 3", JavaResourceExpression.tryExpand("Hi $user.name, total ${1 + 2}", context).value());
        assertEquals("no placeholders", JavaResourceExpression.tryExpand("no placeholders", context).value());
        // A placeholder that resolves to a non-scalar object makes the whole expansion
        // unsupported.
        assertFalse(JavaResourceExpression.tryExpand("value $object", context).supported());
    }

    @Test
    void conditionsUseStrictTruth() {
        // An empty list and the number 0 are both false, and a non-empty string is true.
        assertEquals(false, JavaResourceExpression.tryCondition("list", context("list", new ArrayList<>())).value());
        assertEquals(false, JavaResourceExpression.tryCondition("n", context("n", 0)).value());
        assertEquals(true, JavaResourceExpression.tryCondition("s", context("s", "x")).value());
        // Any other kind of object cannot be judged true or false, so the condition is
        // unsupported.
        assertFalse(JavaResourceExpression.tryCondition("o", context("o", new Object())).supported());
    }

    @Test
    void patternShapesAreSupportedBesideTheParser() {
        // 12.345 gives 35/100, so the fraction is rounded to two places and not truncated to 34.
        assertEquals("Twelve and 35/100", eval("numberToWordsWithDecimal(12.345)"));
        List<Map<String, Object>> orders = List.of(Map.of("amount", 1), Map.of("amount", 2.5));
        // The spread collects 1 and 2.5, and sum() adds them as decimals to give 3.5.
        assertEquals(new BigDecimal("3.5"), eval("orders*.amount.sum()", "orders", orders));
        // supports rejects this shape while supportsExpression accepts it, because the pattern
        // shapes are only checked by supportsExpression.
        assertFalse(JavaResourceExpression.supports("numberToWordsWithDecimal(1)"));
        assertTrue(JavaResourceExpression.supportsExpression("numberToWordsWithDecimal(1)"));
    }

    @Test
    void unsupportedShapesAreReportedNotEvaluated() {
        assertTrue(unsupported("new java.io.File('x')"));
        assertTrue(unsupported("System.exit(0)"));
        assertTrue(unsupported("x.foo()", "x", "a"));
        assertTrue(unsupported("a; b"));
        // A 5000-character text is unsupported even though it is just a long name.
        assertTrue(unsupported("x".repeat(5000)));
        assertFalse(JavaResourceExpression.supportsExpression("new java.io.File('x')"));
        assertFalse(JavaResourceExpression.supportsCondition("a; b"));
    }

    @Test
    void compileAssignsIntoTheContextAndDefersUnsupportedToEvaluation() {
        Map<String, Object> context = context();
        // An assignment stores its value in the context and also returns it.
        assertEquals(3, JavaResourceExpression.compile("total = 1 + 2").evaluate(context));
        assertEquals(3, context.get("total"));
        JavaResourceExpression.Compiled compiled = JavaResourceExpression.compile("x.foo()");
        // compile accepts the unsupported text without complaint, and the IllegalArgumentException
        // is thrown only when evaluate runs.
        assertThrows(IllegalArgumentException.class, () -> compiled.evaluate(context("x", "a")));
    }
}
