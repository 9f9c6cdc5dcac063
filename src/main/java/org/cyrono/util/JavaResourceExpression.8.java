package org.cyrono.util;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.cyrono.service.ServiceCallSync;
import org.cyrono.service.ServiceFacade;

public final class JavaResourceExpression {

    private interface Node {
        Object value(Map<String, Object> context);
    }

    private record Literal(Object constant) implements Node {
        @Override public Object value(Map<String, Object> context) { return constant; }
    }

    private record InterpolatedStringNode(List<Node> parts) implements Node {
        @Override public Object value(Map<String, Object> context) {
            StringBuilder value = new StringBuilder();
            // String.valueOf turns a null part into the text "null".
            for (Node part : parts) value.append(String.valueOf(part.value(context)));
            return value.toString();
        }
    }

    private record SpreadNode(Node target, String property) implements Node {
        @Override public Object value(Map<String, Object> context) {
            Object value = target.value(context);
            // A null target yields null, not an empty list.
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

    private record SpreadMethodNode(Node target, String method, List<Node> args) implements Node {
        @Override public Object value(Map<String, Object> context) {
            Object value = target.value(context);
            if (value == null) return null;
            List<Object> result = new ArrayList<>();
            List<Object> items = new ArrayList<>();
            if (value instanceof Iterable<?> iterable) iterable.forEach(items::add);
            else if (value.getClass().isArray()) for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
            else throw new Unsupported();
            // Each element is wrapped as a Literal so the ordinary method node handles the call
            // per element, with null-safety off.
            for (Object item : items) result.add(new MethodNode(new Literal(item), method, args, false).value(context));
            return result;
        }
    }

    private record ServiceSyncNode(Node facade, Node name, List<ServiceParam> params) implements Node {
        ServiceSyncNode withName(Node next) { if (name != null) throw new Unsupported(); return new ServiceSyncNode(facade, next, params); }
        ServiceSyncNode withParameter(Node key, Node value) {
            if (name == null) throw new Unsupported();
            List<ServiceParam> next = new ArrayList<>(params); next.add(new ServiceParam(key, value));
            return new ServiceSyncNode(facade, name, List.copyOf(next));
        }
        /**
         * A builder that never reaches call() cannot be evaluated.
         */
        @Override public Object value(Map<String, Object> context) { throw new Unsupported(); }
    }

    private record ServiceCallNode(ServiceSyncNode sync, boolean optional) implements Node {
        @Override public Object value(Map<String, Object> context) {
            Object rawFacade = sync.facade().value(context);
            // The optional flag only covers a null facade. A non-null value that is not a
            // ServiceFacade still fails.
            if (rawFacade == null && optional) return null;
            if (!(rawFacade instanceof ServiceFacade services) || sync.name() == null) throw new Unsupported();
            Object rawName = sync.name().value(context);
            // The service name must evaluate to a non-blank String.
            if (!(rawName instanceof String serviceName) || serviceName.isBlank()) throw new Unsupported();
            ServiceCallSync call = services.sync().name(serviceName);
            for (ServiceParam param : sync.params()) {
                Object key = param.key().value(context);
                // Parameter keys must evaluate to Strings. Parameters are applied in the order
                // they were written.
                if (!(key instanceof String name)) throw new Unsupported();
                call.parameter(name, param.value().value(context));
            }
            return call.call();
        }
    }

    private record PropertyNode(Node target, String property, boolean optional) implements Node {
        @Override public Object value(Map<String, Object> context) {
            // Optional access only short-circuits when the target is null.
            Object value = target.value(context); return value == null && optional ? null : pathProperty(value, property);
        }
    }

    /** Stackless signal that an expression form is not supported. */
    private static final class Unsupported extends RuntimeException {
        /**
         * Suppression and stack trace are disabled, so the parser and nodes can throw this freely
         * as a cheap "not handled" signal.
         */
        private Unsupported() { super(null, null, false, false); }
    }

    private static final class Parser {
        final String text; int index;

        boolean takeWord(String word) {
            space(); int end = index + word.length();
            if (end > text.length() || !text.startsWith(word, index)) return false;
            // The next character must not continue an identifier, so a word only matches whole,
            // never as a prefix of a longer name.
            if (end < text.length() && identifierPart(text.charAt(end))) return false;
            index = end; return true;
        }

        List<Node> argumentList() {
            List<Node> args = new ArrayList<>(); if (take(")")) return args;
            do { args.add(or()); if (take(")")) return args; if (!take(",")) throw new Unsupported(); } while (true);
        }

        Node indexed(Node target) {
            space();
            while (take("[")) {
                Node first = or(); Node result;
                if (take("..")) { Node last = or(); if (!take("]")) throw new Unsupported(); result = new RangeSliceNode(target, first, last); }
                else { if (!take("]")) throw new Unsupported(); result = new IndexNode(target, first); }
                target = result; space();
            }
            // A following ".." belongs to the caller's range handling, so postfix parsing stops
            // here.
            if (text.startsWith("..", index)) return target;
            if (text.startsWith(".", index) || text.startsWith("?.", index) || text.startsWith("*.", index)) return stringPostfix(target);
            return target;
        }

        Node stringPostfix(Node target) {
            space();
            if (text.startsWith("*.", index)) {
                index += 2; String property = propertyName();
                if (take("(")) {
                    // Spread calls are limited to the same INSTANCE_METHODS allow-list as ordinary
                    // calls.
                    if (!INSTANCE_METHODS.contains(property)) throw new Unsupported();
                    List<Node> args = new ArrayList<>(); if (!take(")")) do { args.add(or()); if (take(")")) break; if (!take(",")) throw new Unsupported(); } while (true);
                    return stringPostfix(new SpreadMethodNode(target, property, List.copyOf(args)));
                }
                return stringPostfix(new SpreadNode(target, property));
            }
            boolean optional = take("?."); if (!optional && text.startsWith("..", index)) return indexed(target);
            if (optional || take(".")) {
                String property = propertyName();
                // Closure methods accept both the bare-brace form x.find{...} and the
                // parenthesised form x.find({...}).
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
            // sync() with no arguments starts a service builder. name must come once and before
            // any parameter, and call() ends the chain.
            if ("sync".equals(method) && args.isEmpty()) return stringPostfix(new ServiceSyncNode(target, null, List.of()));
            if (target instanceof ServiceSyncNode sync) {
                if ("name".equals(method) && args.size() == 1) return stringPostfix(sync.withName(args.getFirst()));
                if ("parameter".equals(method) && args.size() == 2) return stringPostfix(sync.withParameter(args.get(0), args.get(1)));
                if ("call".equals(method) && args.isEmpty()) return indexed(new ServiceCallNode(sync, optional));
                throw new Unsupported();
            }
            if (!INSTANCE_METHODS.contains(method)) throw new Unsupported();
            return indexed(new MethodNode(target, method, List.copyOf(args), optional));
        }

        String readClosure() {
            if (!take("{")) throw new Unsupported();
            int start = index, depth = 1;
            // Quoted sections are skipped as a whole, so braces inside string literals do not
            // change the depth count.
            while (index < text.length() && depth > 0) {
                char c = text.charAt(index);
                if (c == '\'' || c == '"') {
                    char quote = c; index++;
                    while (index < text.length()) {
                        char current = text.charAt(index++);
                        if (current == quote) break;
                        // Escapes and line breaks inside a closure's quotes are refused, because
                        // the skip loop above cannot track them.
                        if (current == '\\' || current == '\n' || current == '\r') throw new Unsupported();
                    }
                    continue;
                }
                index++;
                if (c == '{') depth++;
                else if (c == '}') depth--;
            }
            if (depth != 0) throw new Unsupported();
            String body = text.substring(start, index - 1).trim();
            // The body must be a single expression. A statement separator or any nested brace,
            // even a balanced one, rejects the closure.
            if (body.contains(";") || body.contains("{")) throw new Unsupported();
            closureParams(body);
            if (!supportsExpression(closureExpression(body))) throw new Unsupported();
            return body;
        }

        String propertyName() {
            space(); if (index >= text.length()) throw new Unsupported();
            // Quoted property names are allowed, as in x.'a b'.
            if (text.charAt(index) == '\'' || text.charAt(index) == '"') return readString();
            int start = index;
            if (!identifierStart(text.charAt(index))) throw new Unsupported();
            while (index < text.length() && identifierPart(text.charAt(index))) index++;
            String result = text.substring(start, index); if (result.isEmpty()) throw new Unsupported(); return result;
        }

        Node quoted() {
            space(); if (index >= text.length()) throw new Unsupported();
            char quote = text.charAt(index);
            if (quote != '\'' && quote != '"') throw new Unsupported();
            // Plain single-quoted strings never interpolate and go straight through readString.
            boolean triple = index + 2 < text.length() && text.charAt(index + 1) == quote && text.charAt(index + 2) == quote; if (!triple && quote == '\'') return new Literal(readString());
            // A triple single-quoted string is taken verbatim up to the closing triple quote, with
            // no escape processing.
            index += triple ? 3 : 1; if (triple && quote == '\'') return new Literal(readTripleLiteral(quote));
            List<Node> parts = new ArrayList<>(); StringBuilder literal = new StringBuilder();
            while (index < text.length()) {
                char c = text.charAt(index);
                if (c == quote && (!triple || (index + 2 < text.length() && text.charAt(index + 1) == quote && text.charAt(index + 2) == quote))) break;
                if (c == '\\') {
                    if (index + 1 >= text.length()) throw new Unsupported();
                    char escaped = text.charAt(index + 1);
                    // Only \n, \r, \t, \\, \$ and the current quote character are accepted as
                    // escapes, and anything else is refused.
                    Character mapped = switch (escaped) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case '\\', '$' -> escaped; default -> escaped == quote ? escaped : null; };
                    if (mapped == null) throw new Unsupported(); literal.append(mapped); index += 2; continue;
                }
                if (!triple && (c == '\n' || c == '\r')) throw new Unsupported();
                if (c == '$' && index + 1 < text.length() && text.charAt(index + 1) == '{') {
                    // Pending literal text is flushed before the embedded expression, so the parts
                    // keep their source order.
                    if (!literal.isEmpty()) { parts.add(new Literal(literal.toString())); literal.setLength(0); } index += 2; parts.add(or());
                    if (!take("}")) throw new Unsupported(); continue;
                }
                // A bare $ that does not start ${ is refused instead of being kept as text.
                if (c == '$') throw new Unsupported();
                literal.append(c); index++;
            }
            if (index >= text.length()) throw new Unsupported(); index += triple ? 3 : 1;
            // An empty quoted string still yields one part, so "" becomes Literal("") and never an
            // empty InterpolatedStringNode.
            if (!literal.isEmpty() || parts.isEmpty()) parts.add(new Literal(literal.toString()));
            return parts.size() == 1 && parts.getFirst() instanceof Literal value ? value : new InterpolatedStringNode(List.copyOf(parts));
        }

        String readTripleLiteral(char quote) {
            StringBuilder result = new StringBuilder();
            while (index < text.length()) {
                if (text.charAt(index) == quote && index + 2 < text.length() && text.charAt(index + 1) == quote && text.charAt(index + 2) == quote) { index += 3; return result.toString(); }
                result.append(text.charAt(index++));
            }
            throw new Unsupported();
        }

        String readString() {
            space(); if (index >= text.length()) throw new Unsupported();
            char quote = text.charAt(index++); if (quote != '\'' && quote != '"') throw new Unsupported();
            StringBuilder result = new StringBuilder();
            while (index < text.length()) {
                char c = text.charAt(index++);
                if (c == quote) return result.toString();
                // readString never interpolates, so a $ inside double quotes is refused here, for
                // names and keys, instead of being read literally.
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

        String identifier() {
            space(); int start = index;
            if (index >= text.length() || !identifierStart(text.charAt(index))) throw new Unsupported();
            while (index < text.length() && identifierPart(text.charAt(index))) index++;
            // Reserved words cannot be used as identifiers, even as map keys.
            String result = text.substring(start, index); if (RESERVED.contains(result)) throw new Unsupported(); return result;
        }

        Node mapKey() {
            space(); if (index >= text.length()) throw new Unsupported();
            // A parenthesised key is evaluated as an expression, while a bare identifier is used
            // as its own text.
            if (take("(")) { Node result = or(); if (!take(")")) throw new Unsupported(); return result; }
            char c = text.charAt(index); if (c == '\'' || c == '"') return new Literal(readString());
            return new Literal(identifier());
        }

        Node numeric() {
            int start = index; if (text.charAt(index) == '-') index++;
            int digits = index; while (index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9') index++;
            // Digits are required after an optional minus, and multi-digit literals with a leading
            // zero such as "007" are refused.
            if (index == digits) throw new Unsupported(); if (index - digits > 1 && text.charAt(digits) == '0') throw new Unsupported();
            boolean decimal = false;
            // A dot followed by a second dot is not a decimal point, so "1..3" lexes as 1 then a
            // range, not as a malformed decimal.
            if (index < text.length() && text.charAt(index) == '.' && (index + 1 >= text.length() || text.charAt(index + 1) != '.')) {
                decimal = true; index++; int after = index; while (index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9') index++; if (index == after) throw new Unsupported();
            }
            boolean longValue = false; if (!decimal && index < text.length() && (text.charAt(index) == 'L' || text.charAt(index) == 'l')) { longValue = true; index++; }
            String number = text.substring(start, longValue ? index - 1 : index);
            // An L suffix is only accepted on integers, and a value outside long range fails as
            // Unsupported instead of widening to BigInteger.
            if (decimal) return new Literal(new BigDecimal(number)); if (longValue) try { return new Literal(Long.parseLong(number)); } catch (NumberFormatException e) { throw new Unsupported(); }
            BigInteger value = new BigInteger(number);
            // Literals narrow to the smallest fitting type: 2147483647 has bitLength 31 and stays
            // Integer, 2147483648 has bitLength 32 and becomes Long. -2147483648 also has
            // bitLength 31, so it stays Integer.
            if (value.bitLength() < 32) return new Literal(value.intValue());
            if (value.bitLength() < 64) return new Literal(value.longValue());
            return new Literal(value);
        }
    }

    private record RangeSliceNode(Node target, Node start, Node end) implements Node {
        @Override public Object value(Map<String, Object> context) {
            Object source = target.value(context), from = this.start.value(context), to = this.end.value(context);
            if (!(from instanceof Number a) || !(to instanceof Number b)) throw new Unsupported();
            int fromIndex = a.intValue(), toIndex = b.intValue();
            if (source instanceof List<?> list) {
                int length = list.size(); if (fromIndex < 0) fromIndex += length; if (toIndex < 0) toIndex += length;
                // Both ends are inclusive and negative ends count from the back. For a 5-element
                // list, [1..-1] becomes 1..4 and then subList(1, 5). A reversed or out-of-range
                // start yields an empty list, never a reversed one. An end past the size is
                // clamped.
                return fromIndex >= 0 && toIndex >= fromIndex && fromIndex < length ? new ArrayList<>(list.subList(fromIndex, Math.min(toIndex + 1, length))) : new ArrayList<>();
            }
            if (source instanceof CharSequence sequence) {
                int length = sequence.length(); if (fromIndex < 0) fromIndex += length; if (toIndex < 0) toIndex += length;
                // This uses the same rules as the list branch, with an empty string for an empty
                // result.
                return fromIndex >= 0 && toIndex >= fromIndex && fromIndex < length ? sequence.subSequence(fromIndex, Math.min(toIndex + 1, length)).toString() : "";
            }
            throw new Unsupported();
        }
    }

    private record IndexNode(Node target, Node subscript) implements Node {
        @Override public Object value(Map<String, Object> context) {
            Object source = target.value(context), key = this.subscript.value(context);
            // Maps are looked up with the raw subscript before any index conversion, so map keys
            // of any type work and a missing key gives null.
            if (source instanceof Map<?, ?> map) return map.get(key);
            // This is only reached for non-maps, so a non-integral subscript, or a null source,
            // fails here as Unsupported.
            int index = listIndex(key);
            // A string index yields a one-character String, not a char. A negative index counts
            // from the end, and anything still out of range gives null instead of throwing.
            if (source instanceof String text) { if (index < 0) index += text.length(); return index < 0 || index >= text.length() ? null : text.substring(index, index + 1); }
            if (source instanceof List<?> list) { if (index < 0) index += list.size(); return index < 0 || index >= list.size() ? null : list.get(index); }
            if (source != null && source.getClass().isArray()) { int length = Array.getLength(source); if (index < 0) index += length; return index < 0 || index >= length ? null : Array.get(source, index); }
            throw new Unsupported();
        }

        private static int listIndex(Object key) {
            // Long and BigInteger subscripts are narrowed with intValue, so only values within int
            // range keep their meaning.
            return switch (key) { case Integer i -> i; case Long l -> l.intValue(); case BigInteger b -> b.intValue(); default -> throw new Unsupported(); };
        }
    }
}
