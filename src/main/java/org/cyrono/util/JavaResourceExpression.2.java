package org.cyrono.util;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JavaResourceExpression {
    /**
     * supported is false when the expression leaves the handled subset; a supported Attempt may
     * still carry a null value. The try* helpers return a Java null instead when their pattern
     * does not match, so the caller can try the next form.
     */
    public record Attempt(boolean supported, Object value) {}
    private interface Node { Object value(Map<String, Object> context); }
    private static final Attempt UNSUPPORTED = new Attempt(false, null);
    // Thrown when an expression leaves the supported subset; stackless because it is used for control flow.
    private static final class Unsupported extends RuntimeException {
        private Unsupported() {
            super(null, null, false, false);
        }
    }
    private record Literal(Object constant) implements Node { public Object value(Map<String, Object> c) { return constant; } }
    private record PathNode(List<String> path, List<Boolean> optional) implements Node {
        public Object value(Map<String, Object> context) {
            Object result = context.get(path.getFirst());
            for (int i = 1; i < path.size(); i++) {
                // optional.get(i) marks segment i as null-safe. A null reached before such a
                // segment ends the walk with null. Before any other segment, null is passed on to
                // pathProperty.
                if (result == null && optional.get(i)) return null;
                result = pathProperty(result, path.get(i));
            }
            return result;
        }
    }
    private record InterpolatedStringNode(List<Node> parts) implements Node {
        public Object value(Map<String, Object> context) {
            StringBuilder out = new StringBuilder();
            // String.valueOf writes a null part as "null"; parts are evaluated in order.
            for (Node part : parts) out.append(String.valueOf(part.value(context)));
            return out.toString();
        }
    }
    private record ConditionalNode(Node condition, Node whenTrue, Node whenFalse) implements Node {
        public Object value(Map<String, Object> context) {
            // Only the chosen branch is evaluated, so the other branch cannot abort the whole
            // expression.
            return (truth(condition.value(context)) ? whenTrue : whenFalse).value(context);
        }
    }
    private record StringCastNode(Node source) implements Node {
        public Object value(Map<String, Object> context) {
            Object value = source.value(context);
            // Null stays null here and is not turned into "null".
            if (value == null) return null;
            // Only scalar values may be cast; any other type aborts evaluation.
            if (!(value instanceof String || value instanceof Character || value instanceof Boolean || number(value))) throw new Unsupported();
            return String.valueOf(value);
        }
    }
    private record ListNode(List<Node> items) implements Node {
        public Object value(Map<String, Object> context) {
            List<Object> result = new ArrayList<>(items.size());
            for (Node item : items) result.add(item.value(context));
            return result;
        }
    }
    private record MapEntryNode(Node key, Node value) {}
    private record MapNode(List<MapEntryNode> entries) implements Node {
        public Object value(Map<String, Object> context) {
            // LinkedHashMap keeps source order. A duplicate key keeps its first position but takes
            // the last value.
            Map<Object, Object> result = new LinkedHashMap<>(entries.size());
            for (MapEntryNode entry : entries) result.put(entry.key().value(context), entry.value().value(context));
            return result;
        }
    }
    private record ListCastNode(Node source) implements Node {
        public Object value(Map<String, Object> context) {
            Object input = source.value(context);
            // A List is returned as is. Other collections and Object[] are copied into a new
            // ArrayList.
            if (input == null || input instanceof List<?>) return input;
            if (input instanceof Collection<?> values) return new ArrayList<>(values);
            if (input instanceof Object[] values) return new ArrayList<>(Arrays.asList(values));
            // Primitive arrays are boxed element by element through Array.get, e.g. int[]{1,2}
            // becomes [1, 2].
            if (input.getClass().isArray()) {
                List<Object> result = new ArrayList<>();
                for (int i = 0; i < Array.getLength(input); i++) result.add(Array.get(input, i));
                return result;
            }
            throw new Unsupported();
        }
    }

    private static Attempt trySortedUniqueProjection(String expression, Map<String, Object> context, boolean syntaxOnly) {
        if (expression == null) return null;
        // Matches e.g. "new LinkedList(new HashSet(orders*.statusId)).sort()". Group 1 is the
        // source path, group 2 the property read from each element.
        Matcher matcher = Pattern.compile("^new\\s+LinkedList\\(\\s*new\\s+HashSet\\(\\s*([A-Za-z_][A-Za-z0-9_.?]*)\\*\\.([A-Za-z_][A-Za-z0-9_]*)\\s*\\)\\s*\\)\\s*\\.sort\\(\\s*\\)$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        // In syntax-only mode only the source path is checked; no values are read.
        if (syntaxOnly) return syntax(matcher.group(1));
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        List<Object> values = new ArrayList<>();
        try {
            if (source.value() instanceof Iterable<?> iterable) iterable.forEach(item -> values.add(readProperty(item, matcher.group(2))));
            else if (source.value() != null && source.value().getClass().isArray()) for (int i = 0; i < Array.getLength(source.value()); i++) values.add(readProperty(Array.get(source.value(), i), matcher.group(2)));
            else return UNSUPPORTED;
        } catch (Unsupported e) { return UNSUPPORTED; }
        // LinkedHashSet removes duplicates by equals and keeps first-seen order before sorting.
        // For example [b, null, a, b] becomes [b, null, a], then sorts to [null, a, b].
        List<Object> result = new ArrayList<>(new LinkedHashSet<>(values));
        // Every non-null value must be Comparable, or the projection is unsupported.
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
     * Properties are read only from Maps or entity values; any other element aborts the whole
     * projection.
     */
    private static Object readProperty(Object item, String property) {
        if (item instanceof Map<?, ?> map) return map.get(property);
        if (isEntityValue(item)) return ((Map<?, ?>) item).get(property);
        throw new Unsupported();
    }

    private static Attempt tryFind(String expression, Map<String, Object> context, boolean syntaxOnly) {
        if (expression == null) return null;
        Matcher noPredicate = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.find\\(\\)$").matcher(expression.trim());
        if (noPredicate.matches()) {
            if (syntaxOnly) return syntax(noPredicate.group(1));
            Attempt source = tryExpression(noPredicate.group(1), context);
            if (!source.supported()) return UNSUPPORTED;
            // With no predicate, find() returns the first element. An empty source is unsupported
            // rather than null.
            if (source.value() instanceof Iterable<?> values) { Iterator<?> iterator = values.iterator(); return iterator.hasNext() ? new Attempt(true, iterator.next()) : UNSUPPORTED; }
            if (source.value() != null && source.value().getClass().isArray()) return Array.getLength(source.value()) == 0 ? UNSUPPORTED : new Attempt(true, Array.get(source.value(), 0));
            return UNSUPPORTED;
        }
        Matcher matcher = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.find\\(\\{\\s*(.*?)\\s*\\}\\)$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        String condition = matcher.group(2);
        // Predicates must reference "it.", stay within 512 characters and contain no "->", ";" or
        // "{", so nested closures and statements are refused.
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
            // Each element gets a copy of the context with "it" bound. The caller's map is never
            // modified, and any outer "it" is shadowed.
            Map<String, Object> elementContext = new HashMap<>(context);
            elementContext.put("it", value);
            Attempt predicate = tryCondition(condition, elementContext);
            if (!predicate.supported()) return UNSUPPORTED;
            if (Boolean.TRUE.equals(predicate.value())) return new Attempt(true, value);
        }
        // No matching element gives a supported null.
        return new Attempt(true, null);
    }

    private static Attempt tryLastGet(String expression, Map<String, Object> context, boolean syntaxOnly) {
        if (expression == null) return null;
        // The back-reference \1 requires the same path on both sides, e.g.
        // "items?.get(items.size() - 1)". A null source or an empty source gives null.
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
        if (expression == null) return null;
        // Example: "rows?.getAt(0)?.name.first". The index is digits only, so it can never be
        // negative.
        Matcher matcher = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.]*)\\?\\.getAt\\(\\s*(\\d+)\\s*\\)(?:\\?\\.([A-Za-z_][A-Za-z0-9_.]*))?$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        if (syntaxOnly) return syntax(matcher.group(1));
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        Object value = source.value();
        int index = Integer.parseInt(matcher.group(2));
        if (value == null) return new Attempt(true, null);
        // An index past the end gives null instead of throwing.
        if (value instanceof List<?> values) value = index < values.size() ? values.get(index) : null;
        else if (value.getClass().isArray()) value = index < Array.getLength(value) ? Array.get(value, index) : null;
        else return UNSUPPORTED;
        String property = matcher.group(3);
        // The optional property path is followed only through Maps or entity values. A null
        // element skips it and yields null.
        if (property != null && value != null) for (String part : property.split("\\.")) {
            if (value instanceof Map<?, ?> map) value = map.get(part);
            else if (isEntityValue(value)) value = ((Map<?, ?>) value).get(part);
            else return UNSUPPORTED;
        }
        return new Attempt(true, value);
    }

    private static Attempt trySubstring(String expression, Map<String, Object> context, boolean syntaxOnly) {
        if (expression == null) return null;
        // The greedy (.+) binds the last ".substring(" call, so "a.substring(1).substring(2)"
        // takes "a.substring(1)" as its source.
        Matcher matcher = Pattern.compile("^(.+)\\.substring\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)$").matcher(expression.trim());
        if (!matcher.matches()) return null;
        if (syntaxOnly) return syntax(matcher.group(1));
        Attempt source = tryExpression(matcher.group(1), context);
        if (!source.supported()) return UNSUPPORTED;
        if (!(source.value() instanceof CharSequence characters)) return UNSUPPORTED;
        int start = Integer.parseInt(matcher.group(2));
        int end = matcher.group(3) == null ? characters.length() : Integer.parseInt(matcher.group(3));
        // Out-of-range bounds are unsupported instead of throwing. For example, "abcdef" with (2,
        // 4) gives "cd", and (4, 2) is refused.
        if (start < 0 || end < start || end > characters.length()) return UNSUPPORTED;
        return new Attempt(true, characters.subSequence(start, end).toString());
    }

    private static Attempt tryCollect(String expression, Map<String, Object> context, boolean syntaxOnly) {
        if (expression == null) return null;
        // The ".sum()" form is tried first. The plain extractor pattern cannot match the text
        // ending in ".sum()".
        boolean summed = false; Matcher matcher = Pattern.compile("^(.+)\\.collect\\(\\{\\s*(it(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)\\s*\\}\\)\\.sum\\(\\)$").matcher(expression.trim()); String sourceExpression = null; String extractor = null;
        if (matcher.matches()) { sourceExpression = matcher.group(1); extractor = matcher.group(2); summed = true; }
        else matcher = Pattern.compile("^(.+)\\.collect\\(\\{\\s*(it(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)\\s*\\}\\)$").matcher(expression.trim());
        if (sourceExpression == null && matcher.matches()) { sourceExpression = matcher.group(1); extractor = matcher.group(2); }
        else if (sourceExpression == null) {
            // "it.trim()" does not fit the property-path pattern because of its parentheses, so it
            // is matched separately.
            matcher = Pattern.compile("^(.+)\\.collect\\(\\{\\s*it\\.trim\\(\\)\\s*\\}\\)$").matcher(expression.trim());
            if (matcher.matches()) { sourceExpression = matcher.group(1); extractor = "it.trim()"; }
        }
        if (sourceExpression == null) return null;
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
        if (!summed) return new Attempt(true, projected);
        // sumNumbers signals non-numeric items with Unsupported, which is reported as unsupported.
        try { return new Attempt(true, sumNumbers(projected)); } catch (Unsupported e) { return UNSUPPORTED; }
    }

    private static Attempt tryFindAll(String expression, Map<String, Object> context, boolean syntaxOnly) {
        if (expression == null) return null;
        Matcher noPredicate = Pattern.compile("^([A-Za-z_][A-Za-z0-9_.?]*)\\.findAll\\(\\)$").matcher(expression.trim());
        if (noPredicate.matches()) {
            if (syntaxOnly) return syntax(noPredicate.group(1));
            Attempt source = tryExpression(noPredicate.group(1), context);
            if (!source.supported()) return UNSUPPORTED;
            // The result is always a new list, even when the source is already a List.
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
        // Only Iterable sources are accepted here; an array source is unsupported.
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
        // Expressions over 4096 characters are refused outright. The checks below run in the same
        // order as in tryCondition, and the first pattern that matches decides.
        if (expression == null || expression.length() > 4096) return false;
        Attempt dynamic = tryFindAll(expression, null, true);
        if (dynamic == null) dynamic = tryFind(expression, null, true);
        if (dynamic == null) dynamic = tryCollect(expression, null, true);
        if (dynamic == null) dynamic = tryGetAt(expression, null, true);
        if (dynamic == null) dynamic = tryLastGet(expression, null, true);
        return dynamic == null ? supports(expression) : dynamic.supported();
    }
    /**
     * The first form whose pattern matches decides the result; later forms are not tried after a
     * match. truth may throw Unsupported, which is reported as unsupported.
     */
    public static Attempt tryCondition(String expression, Map<String, Object> context) {
        Attempt dynamicCollection = tryFindAll(expression, context, false);
        if (dynamicCollection != null) try { return new Attempt(true, truth(dynamicCollection.value())); } catch (Unsupported e) { return UNSUPPORTED; }
        Attempt dynamic = tryFind(expression, context, false);
        if (dynamic != null) try { return new Attempt(true, truth(dynamic.value())); } catch (Unsupported e) { return UNSUPPORTED; }
        Attempt dynamicProjection = tryCollect(expression, context, false);
        if (dynamicProjection != null) try { return new Attempt(true, truth(dynamicProjection.value())); } catch (Unsupported e) { return UNSUPPORTED; }
        Attempt dynamicElement = tryGetAt(expression, context, false);
        if (dynamicElement != null) try { return new Attempt(true, truth(dynamicElement.value())); } catch (Unsupported e) { return UNSUPPORTED; }
        Attempt lastElement = tryLastGet(expression, context, false);
        if (lastElement != null) try { return new Attempt(true, truth(lastElement.value())); } catch (Unsupported e) { return UNSUPPORTED; }
        try { return new Attempt(true, truth(parse(expression).value(context))); } catch (Unsupported e) { return UNSUPPORTED; }
    }

    // Expands "${expr}" and "$path" placeholders; only simple values and JDK collections of them are rendered.
    public static Attempt tryExpand(String template, Map<String, Object> context) {
        // A null template expands to the empty string.
        if (template == null) return new Attempt(true, "");
        // A template with no '$', or whose last '$' is its final character, is returned unchanged
        // without parsing.
        if (template.lastIndexOf('$') < 0 || template.lastIndexOf('$') == template.length() - 1) return new Attempt(true, template);
        // Templates that are too long, or contain backslash escapes or triple quotes, are refused
        // as a whole.
        if (template.length() > 4096 || template.indexOf('\\') >= 0 || template.contains("\"\"\"")) return UNSUPPORTED;
        try {
            List<Node> parts = new ArrayList<>(); int start = 0;
            for (int i = 0; i < template.length();) {
                if (template.charAt(i) != '$') { i++; continue; }
                parts.add(new Literal(template.substring(start, i)));
                if (i + 1 >= template.length()) { parts.add(new Literal("$")); i++; start = i; continue; }
                if (template.charAt(i + 1) == '{') {
                    // "${" ends at the first '}', so braces inside the expression are not
                    // supported. A missing or blank body is unsupported.
                    int end = template.indexOf('}', i + 2);
                    if (end < 0 || template.substring(i + 2, end).isBlank()) throw new Unsupported();
                    String expression = template.substring(i + 2, end);
                    Attempt value = tryExpression(expression, context);
                    if (!value.supported()) throw new Unsupported();
                    // A "${...}" value is computed while scanning and stored as a Literal, so it
                    // is evaluated only once.
                    parts.add(new Literal(value.value())); i = end + 1; start = i; continue;
                }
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
                // JDK collections render as "[a, 1]" when every item is a scalar or null. Any
                // other item rejects the whole template.
                if (value instanceof Collection<?> jdkValues && jdk(value)) {
                    StringJoiner joiner = new StringJoiner(", ", "[", "]");
                    for (Object item : jdkValues) {
                        if (item != null && !(item instanceof String || item instanceof Boolean || item instanceof Character || number(item))) throw new Unsupported();
                        joiner.add(String.valueOf(item));
                    }
                    out.append(joiner);
                    continue;
                }
                // Apart from such collections, only scalars and null may be rendered; null renders
                // as "null".
                if (value != null && !(value instanceof String || value instanceof Boolean || value instanceof Character || number(value))) throw new Unsupported();
                out.append(String.valueOf(value));
            }
            return new Attempt(true, out.toString());
        } catch (Unsupported e) { return UNSUPPORTED; }
    }

    private static Node parse(String expression) {
        // A null or blank expression evaluates to null.
        if (expression == null || expression.isBlank()) return new Literal(null);
        if (expression.length() > 4096) throw new Unsupported();
        Parser parser = new Parser(expression);
        Node result = parser.or();
        parser.space();
        // Any input left unconsumed after the top-level or() makes the expression unsupported.
        if (parser.index != expression.length()) throw new Unsupported();
        return result;
    }

}
