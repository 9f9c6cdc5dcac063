package org.cyrono.util;

import dev.samstevens.totp.secret.SecretGenerator;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.apache.commons.fileupload.FileItem;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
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
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.screen.ScreenFacadeImpl;
import org.cyrono.impl.util.SimpleSgmlReader;
import org.cyrono.resource.ResourceReference;

/**
 * Evaluates method-call nodes against a context map by dispatching on method name and receiver
 * type to a fixed set of calls. Any other call throws Unsupported.
 */
public final class JavaResourceExpression {

    /**
     * Every node computes its value from the same context map.
     */
    private interface Node { Object value(Map<String, Object> name); }
    // Signals an expression this evaluator cannot handle; carries no stack trace.
    private static final class Unsupported extends RuntimeException {
        /**
         * It has no message and no cause, and stack trace writing and suppression are both off, so
         * throwing it to reject a call is cheap.
         */
        private Unsupported() { super(null, null, false, false); }
    }
    /**
     * optional marks a null-safe call, where a null target value short-circuits to null.
     */
    private record MethodNode(Node target, String name, List<Node> args, boolean optional) implements Node {
        // Rejects method names and argument counts that value() does not handle.
        MethodNode {
            // This arity table and the branches in value() are checked separately. A name not
            // listed here defaults to zero arguments, so a branch that takes arguments must also
            // be listed here, or its nodes are refused when they are built.
            int count = args.size();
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
            // Only the null-safe form returns null for a null receiver. Otherwise a null base
            // continues into the branches, where most refuse it and a few, such as isEmpty, size,
            // get and toString, still give a result.
            if ((optional && base == null)) return null;
            // Branches are tried in order, and the first whose name, arity and receiver type all
            // match wins. A receiver of the wrong type falls through to later branches and, if
            // none match, to the final throw. Arguments are evaluated only inside the matched
            // branch, left to right, so a branch may evaluate some arguments and then reject the
            // call.
            if ("expand".equals(name) && base instanceof ResourceFacade resourceFacade) {
                Object location = args.get(0).value(context);
                Object encode = args.get(1).value(context);
                // Null location and encoding are passed through as null. Only a non-null value of
                // another type is refused.
                if ((location != null && !(location instanceof String)) || (encode != null && !(encode instanceof String))) throw new Unsupported();
                if (args.size() == 2) return resourceFacade.expand((String) location, (String) encode);
                Object map = args.get(2).value(context);
                if (map != null && !(map instanceof Map)) throw new Unsupported();
                if (args.size() == 3) return resourceFacade.expand((String) location, (String) encode, (Map<String, Object>) map);
                Object expr = args.get(3).value(context);
                // Unlike the string arguments, the fourth argument must be a non-null Boolean.
                if (!(expr instanceof Boolean)) throw new Unsupported();
                return resourceFacade.expand((String) location, (String) encode, (Map<String, Object>) map, (Boolean) expr);
            }
            // A null preference name is passed through.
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
            // The end defaults to the string length, and both indexes must be Integer exactly, so
            // a Long index is refused. Out-of-range indexes are not caught: String.substring
            // throws IndexOutOfBoundsException straight to the caller.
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
            // Any reflective failure, including an exception thrown by cloneValue itself, is
            // reported as Unsupported.
            if ("cloneValue".equals(name) && args.isEmpty()) {
                if (!isEntityValue(base)) throw new Unsupported();
                try {
                    return base.getClass().getMethod("cloneValue").invoke(base);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new Unsupported();
                }
            }
            // A null receiver counts as empty. With arguments, this branch throws at once instead
            // of falling through.
            if ("isEmpty".equals(name)) {
                if (!args.isEmpty()) throw new Unsupported();
                if (base == null) return true;
                if (base instanceof CharSequence s) return s.length() == 0;
                if (base instanceof Collection<?> c) return c.isEmpty();
                if (base instanceof Map<?, ?> m) return m.isEmpty();
                if (base.getClass().isArray()) return java.lang.reflect.Array.getLength(base) == 0;
                throw new Unsupported();
            }
            // A null receiver gives null here, not zero.
            if ("size".equals(name) && args.isEmpty()) {
                if (base == null) return null;
                if (base instanceof CharSequence s) return s.length();
                if (base instanceof Collection<?> c) return c.size();
                if (base instanceof Map<?, ?> m) return m.size();
                if (base.getClass().isArray()) return java.lang.reflect.Array.getLength(base);
                throw new Unsupported();
            }
            // The key is evaluated before the null check, so its side effects happen even on a
            // null receiver. List and array indexes go through intValue, and out-of-range ones
            // yield null instead of throwing. For a 3-element list, get(3) and get(-1) are both
            // null, and get(1.9) reads index 1.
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
            // These are the map's live views, not copies. Changes to the map show through them,
            // and removals through them change the map.
            if (("values".equals(name) || "keySet".equals(name) || "entrySet".equals(name)) && args.isEmpty()) {
                if (!(base instanceof Map<?, ?> m)) throw new Unsupported();
                return "values".equals(name) ? m.values() : "keySet".equals(name) ? m.keySet() : m.entrySet();
            }
            // Items are rendered with String.valueOf, so a null element appears as "null". An
            // empty source gives an empty string.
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
            if ("sum".equals(name) && args.isEmpty()) {
                if (!(base instanceof Iterable<?> iterable)) throw new Unsupported();
                return sumNumbers(iterable);
            }
            if ("reverse".equals(name) && args.isEmpty()) {
                if (!(base instanceof List<?> list)) throw new Unsupported();
                var result = new ArrayList<>((List<Object>) list);
                java.util.Collections.reverse(result);
                return result;
            }
            // Sorting works on a copy, so the source is untouched. Nulls sort first. Elements that
            // are Comparable but not comparable with each other make compareTo throw, which is
            // turned into Unsupported.
            if ("sort".equals(name) && args.isEmpty()) {
                var result = new ArrayList<>();
                if (base instanceof Iterable<?> iterable) iterable.forEach(result::add);
                else if (base != null && base.getClass().isArray()) {
                    for (int i = 0; i < java.lang.reflect.Array.getLength(base); i++) result.add(java.lang.reflect.Array.get(base, i));
                } else throw new Unsupported();
                // Every non-null element must be Comparable before sorting starts, so the cast in
                // the comparator cannot fail for that reason.
                for (Object item : result) if (item != null && !(item instanceof Comparable)) throw new Unsupported();
                try {
                    result.sort((left, right) -> left == right ? 0 : left == null ? -1 : right == null ? 1 : ((Comparable<Object>) left).compareTo(right));
                    return result;
                } catch (RuntimeException e) {
                    throw new Unsupported();
                }
            }
            // A negative count is refused, and a count past the end is clamped, so "abc".take(5)
            // gives "abc". Lists are copied, so later changes to the source do not show in the
            // result. Only strings and lists are accepted.
            if ("take".equals(name) && args.size() == 1) {
                Object countValue = args.getFirst().value(context);
                if (!(countValue instanceof Number number) || number.intValue() < 0) throw new Unsupported();
                int count = number.intValue();
                if (base instanceof CharSequence s) return s.subSequence(0, Math.min(count, s.length())).toString();
                if (base instanceof List<?> list) return new ArrayList<>(list.subList(0, Math.min(count, list.size())));
                throw new Unsupported();
            }
            // The fill string is repeated and then cut to the exact gap. For example,
            // "7".padLeft(4, "ab") needs 3 characters, builds "abab", trims it to "aba" and
            // returns "aba7". A value already at or over the size is returned unchanged, never
            // truncated.
            if (("padLeft".equals(name) || "padRight".equals(name)) && (args.size() == 1 || args.size() == 2)) {
                if (!(base instanceof CharSequence source)) throw new Unsupported();
                Object sizeValue = args.getFirst().value(context);
                if (!(sizeValue instanceof Number size) || size.intValue() < 0) throw new Unsupported();
                String padding = " ";
                if (args.size() == 2) {
                    Object paddingValue = args.get(1).value(context);
                    // An empty fill string is refused because the loop below would never grow the
                    // filler and would not end.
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
            // Pattern and replacement are each capped at 256 characters. The replacement is a
            // regex replacement string, so $ and \ have meaning. A bad pattern or group reference
            // throws, and that is reported as Unsupported.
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
            // Unlike replaceAll, this replaces literal text, with the same 256-character caps on
            // both arguments.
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
            // The separator is a regex capped at 128 characters. String.split drops trailing empty
            // strings, so "a,b,," split on "," gives two elements. The result is a String array.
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
            // toString of null returns null rather than the text "null". Case changes use
            // Locale.ROOT, so results do not depend on the server's default locale.
            if (("trim".equals(name) || "toLowerCase".equals(name) || "toUpperCase".equals(name) || "toString".equals(name))
                    && args.isEmpty()) {
                if (base == null) return null;
                if ("toString".equals(name)) return String.valueOf(base);
                if (!(base instanceof CharSequence s)) throw new Unsupported();
                return "trim".equals(name) ? s.toString().trim() : "toLowerCase".equals(name)
                        ? s.toString().toLowerCase(Locale.ROOT) : s.toString().toUpperCase(Locale.ROOT);
            }
            // A null receiver counts as empty and blank. isBlank is only accepted on character
            // sequences.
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
            // Only CharSequence receivers are accepted. The text is trimmed and must then be valid
            // BigDecimal syntax, so " 1e3 " and "+5" count as numbers while "1,000" does not.
            if ("isNumber".equals(name) && args.isEmpty()) {
                if (!(base instanceof CharSequence s)) throw new Unsupported();
                try {
                    new BigDecimal(s.toString().trim());
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            // FileItem and Blob lengths are longs. Any exception from the Blob's JDBC call becomes
            // Unsupported.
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
            // The zero-argument form needs a Matcher and requires its whole input to match. The
            // one-argument string form is handled further down.
            if ("matches".equals(name) && args.isEmpty() && base instanceof Matcher matcher) return matcher.matches();
            if ("matcher".equals(name) && args.size() == 1 && base instanceof Pattern pattern) {
                Object input = args.getFirst().value(context);
                if (input instanceof CharSequence sequence) return pattern.matcher(sequence);
                throw new Unsupported();
            }
            // Pattern.matches compiles the pattern on every call and requires the whole string to
            // match, so "abc".matches("b") is false. The pattern is capped at 256 characters.
            if ("matches".equals(name) && args.size() == 1) {
                Object regex = args.getFirst().value(context);
                if (!(base instanceof CharSequence source) || !(regex instanceof CharSequence pattern) || pattern.length() > 256) throw new Unsupported();
                try {
                    return Pattern.matches(pattern.toString(), source);
                } catch (RuntimeException e) {
                    throw new Unsupported();
                }
            }
            // The argument is compared by its string form, so "5".equals(5) is true. A null
            // argument is always false.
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
            // Both forms pass null source and salt through. The four-argument form needs a
            // non-null Boolean as its last argument.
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
            // Only the Set itself is type-checked; its elements are handed on as Strings
            // unchecked.
            if ("deleteWithRelated".equals(name) && args.size() == 1 && isEntityValue(base)) {
                Object types = args.getFirst().value(context);
                if (!(types instanceof Set<?>)) throw new Unsupported();
                return ((EntityValue) base).deleteWithRelated((Set<String>) types);
            }
            // A ParseException from the formatter is reported as Unsupported.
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
            // Once either name matches, an unmatched receiver throws here rather than falling
            // through to later branches. A SystemException from the manager also becomes
            // Unsupported.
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
            // The one-argument first and children calls apply only to MNode receivers; the
            // zero-argument first is handled later.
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
            // EntityList is tested before the generic List so that its own getFirst is used. An
            // empty list or iterable gives null.
            if (("first".equals(name) || "find".equals(name)) && args.isEmpty()) {
                if (base instanceof EntityList list) return list.getFirst();
                if (base instanceof List<?> list) return list.isEmpty() ? null : list.getFirst();
                if (base instanceof Iterable<?> iterable) { var it = iterable.iterator(); return it.hasNext() ? it.next() : null; }
                throw new Unsupported();
            }
            // Every element is copied into a new list without filtering.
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
                // As with deleteWithRelated, only the Set is checked, not its elements.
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
            // The fourth argument may be a RoundingMode or a number, and a number goes through
            // intValue to the int overload. A null third or fourth argument is refused, while a
            // null amount or currency is passed on.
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
            if ("sequencedIdPrimary".equals(name) && args.size() == 3
                    && base instanceof EntityFacade entityFacade) {
                Object seqName = args.get(0).value(context);
                Object staggerObj = args.get(1).value(context);
                Object bankSizeObj = args.get(2).value(context);
                if (!(seqName instanceof String)) throw new Unsupported();
                if ((staggerObj != null && !(staggerObj instanceof Number))
                        || (bankSizeObj != null && !(bankSizeObj instanceof Number))) throw new Unsupported();
                // Stagger and bank size are widened to Long, and nulls are passed through.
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
            // An unknown encoding and any runtime failure from getString are reported as
            // Unsupported.
            if ("getString".equals(name) && base instanceof FileItem fileItem && args.size() == 1) {
                Object encoding = args.getFirst().value(context);
                if (!(encoding instanceof String characterEncoding)) throw new Unsupported();
                try {
                    return fileItem.getString(characterEncoding);
                } catch (RuntimeException | java.io.UnsupportedEncodingException e) {
                    throw new Unsupported();
                }
            }
            if ("clone".equals(name) && args.isEmpty()) {
                // Calendar and Date use their own clone, and entity values use cloneValue.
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
                // Only the argument's Map type is checked; its keys are handed on as Strings
                // unchecked.
                if (!(byAndFields instanceof Map<?, ?> fields)) throw new Unsupported();
                return list.filterByAnd((Map<String, Object>) fields);
            }
            if ("getMap".equals(name) && args.isEmpty() && isEntityValue(base)) {
                return ((EntityValue) base).getMap();
            }
            // An empty list makes getLast throw NoSuchElementException, which is not converted to
            // Unsupported.
            if ("last".equals(name) && args.isEmpty()) {
                if (!(base instanceof List<?> list)) throw new Unsupported();
                return list.getLast();
            }
            if ("getBytes".equals(name) && args.size() == 2 && base instanceof Blob blob) {
                Object start = args.get(0).value(context);
                Object length = args.get(1).value(context);
                if (!(start instanceof Number) || !(length instanceof Number)) throw new Unsupported();
                try {
                    // JDBC Blob positions start at 1, and the length is narrowed to int. Any
                    // failure, including SQLException, becomes Unsupported.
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
            // Unlike substring, an out-of-range index here is reported as Unsupported rather than
            // thrown by charAt.
            if ("charAt".equals(name) && args.size() == 1 && base instanceof CharSequence value) {
                Object index = args.getFirst().value(context);
                if (!(index instanceof Number number)) throw new Unsupported();
                int i = number.intValue();
                if (i < 0 || i >= value.length()) throw new Unsupported();
                return value.charAt(i);
            }
            // Without a rounding mode, setScale only succeeds when no digits are dropped. 1.25 at
            // scale 1 throws ArithmeticException, which is not turned into Unsupported, while 1.25
            // at scale 3 gives 1.250.
            if ("setScale".equals(name) && base instanceof Number
                    && (args.size() == 1 || args.size() == 2)) {
                Object scale = args.getFirst().value(context);
                if (!(scale instanceof Number number) || number.intValue() < 0) throw new Unsupported();
                if (args.size() == 1) return decimal(base).setScale(number.intValue());
                Object mode = args.get(1).value(context);
                return decimal(base).setScale(number.intValue(), roundingMode(mode));
            }
            // minus behaves the same as subtract. Both operands go through decimal(), so the
            // result is a BigDecimal even for two integers.
            if (("multiply".equals(name) || "add".equals(name) || "subtract".equals(name) || "minus".equals(name))
                    && base instanceof Number && args.size() == 1) {
                Object argument = args.getFirst().value(context);
                if (!(argument instanceof Number)) throw new Unsupported();
                var left = decimal(base); var right = decimal(argument);
                return switch (name) { case "multiply" -> left.multiply(right); case "add" -> left.add(right); default -> left.subtract(right); };
            }
            // A zero divisor is refused up front. It is compared by value, so 0.00 counts as zero
            // too. With one argument the quotient uses MathContext.DECIMAL128 (34 significant
            // digits, HALF_EVEN), so 1 / 3 gives 0.333… with 34 threes.
            if ("divide".equals(name) && base instanceof Number && args.size() >= 1 && args.size() <= 3) {
                Object argument = args.getFirst().value(context);
                if (!(argument instanceof Number)) throw new Unsupported();
                var left = decimal(base); var right = decimal(argument);
                if (right.compareTo(BigDecimal.ZERO) == 0) throw new Unsupported();
                if (args.size() == 1) return left.divide(right, MathContext.DECIMAL128);
                if (args.size() == 2) {
                    Object second = args.get(1).value(context);
                    // With only a RoundingMode the quotient keeps the dividend's scale. A
                    // BigDecimal 10 divided by 4 with HALF_UP gives 3, while 10.0 divided by 4
                    // gives 2.5.
                    if (second instanceof RoundingMode mode) return left.divide(right, mode);
                    // A bare number is taken as the scale and rounds HALF_UP. For example, 1 / 3
                    // at scale 2 gives 0.33 and 2 / 3 gives 0.67.
                    if (second instanceof Number number) return left.divide(right, number.intValue(), RoundingMode.HALF_UP);
                    throw new Unsupported();
                }
                Object scale = args.get(1).value(context);
                if (!(scale instanceof Number number)) throw new Unsupported();
                return left.divide(right, number.intValue(), roundingMode(args.get(2).value(context)));
            }
            if ("toPlainString".equals(name) && args.isEmpty() && base instanceof Number) {
                return decimal(base).toPlainString();
            }
            // This removes by index from the receiver list itself, even when the number equals an
            // element. An index outside the list throws IndexOutOfBoundsException from
            // List.remove.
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
            // The bound must be positive because nextInt throws otherwise. Results lie between 0
            // and the bound minus one.
            if ("nextInt".equals(name) && args.size() == 1 && base instanceof SecureRandom random) {
                Object bound = args.getFirst().value(context);
                if (!(bound instanceof Number number) || number.intValue() <= 0) throw new Unsupported();
                return random.nextInt(number.intValue());
            }
            if ("scale".equals(name) && args.isEmpty() && base instanceof BigDecimal decimal) {
                return decimal.scale();
            }
            // This never throws, and a null receiver gives false.
            if ("isBigDecimal".equals(name) && args.isEmpty()) {
                return base instanceof BigDecimal;
            }
            if (("getName".equals(name) && args.isEmpty())) {
                if (base instanceof Class<?> type) return type.getName();
                if (base instanceof Enum<?> e) return e.name();
                if (base instanceof File f) return f.getName();
                if (base instanceof FileItem item) return item.getName();
                throw new Unsupported();
            }
            // On a Calendar, getTime returns a Date. On a Date, both names return epoch
            // milliseconds as a long.
            if (("getTime".equals(name) || "getTimeInMillis".equals(name)) && args.isEmpty()) {
                if (base instanceof Calendar c) return "getTime".equals(name) ? c.getTime() : c.getTimeInMillis();
                if (base instanceof Date d && "getTimeInMillis".equals(name)) return d.getTime();
                if (base instanceof Date d && "getTime".equals(name)) return d.getTime();
                throw new Unsupported();
            }
            // A missing match gives -1. The start index may lie outside the string without error,
            // as String.indexOf and lastIndexOf allow. Receivers other than character sequences
            // fall through to the final throw.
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
            // Short and Byte are widened, so their result is an Integer. Math.abs of
            // Integer.MIN_VALUE or Long.MIN_VALUE overflows and returns the same negative value.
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
            // These conversions truncate or wrap as the Number methods do, so 2.9 gives 2 for
            // intValue.
            if (("intValue".equals(name) || "longValue".equals(name) || "doubleValue".equals(name))
                    && args.isEmpty() && base instanceof Number number) {
                return switch (name) {
                    case "intValue" -> number.intValue();
                    case "longValue" -> number.longValue();
                    default -> number.doubleValue();
                };
            }
            // The day count is truncated to a long, so 1.5 subtracts one day.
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
            // On a map, contains tests keys. On an array it compares with Objects.equals, so a
            // null element matches a null argument. A null or other receiver falls through to the
            // final throw.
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
            // Every combination of name, arity and receiver type not matched above ends here.
            throw new Unsupported();
        }
    }
}
