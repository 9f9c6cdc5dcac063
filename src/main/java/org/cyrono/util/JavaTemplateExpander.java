/*
 * Fills ${name} placeholders from an execution context, falling back to web request parameters,
 * and provides a truthiness test. expand returns null instead of partial text when any "${" is not
 * a well-formed placeholder or a name has no value. isSimple applies the same well-formedness
 * check without lookups.
 */
package org.cyrono.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyrono.context.ExecutionContext;

public final class JavaTemplateExpander {
    /**
     * Group 1 is the name, such as a.b in ${a.b}; ${1x} and ${a-b} do not match.
     */
    private static final Pattern TOKEN = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_.]*)\\}");

    private JavaTemplateExpander() { }

    /**
     * "x ${a}" is true. For "${a} ${" the trailing " ${" makes it false.
     */
    public static boolean isSimple(String template) {
        if (template == null || template.indexOf("${") < 0) return false;
        Matcher matcher = TOKEN.matcher(template);
        int previous = 0, count = 0;
        while (matcher.find()) {
            // Any "${" in the gap before this match belongs to a malformed placeholder.
            if (matcher.start() > previous && template.substring(previous, matcher.start()).contains("${")) return false;
            count++;
            previous = matcher.end();
        }
        return count > 0 && !template.substring(previous).contains("${");
    }

    public static String expand(String template, ExecutionContext executionContext) {
        if (template == null || template.indexOf("${") < 0) return template;
        Matcher matcher = TOKEN.matcher(template);
        StringBuffer result = new StringBuffer();
        int previous = 0;
        while (matcher.find()) {
            if (matcher.start() > previous && template.substring(previous, matcher.start()).contains("${")) return null;
            // The context is asked first, so a context value hides a request parameter with the
            // same name.
            Object value = executionContext.getContext().getByString(matcher.group(1));
            if (value == null && executionContext.getWeb() != null)
                value = executionContext.getWeb().getParameters().get(matcher.group(1));
            if (value == null) return null;
            // quoteReplacement keeps $ and backslashes in values literal instead of reading them
            // as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(value)));
            previous = matcher.end();
        }
        // previous stays 0 only when nothing matched, as in "${1}".
        if (previous == 0 || template.substring(previous).contains("${")) return null;
        matcher.appendTail(result);
        return result.toString();
    }

    public static Object resolvePath(String path, ExecutionContext executionContext) {
        // The same name syntax as placeholders; a name such as "a-b" gives null without a lookup.
        if (path == null || !path.matches("[A-Za-z_][A-Za-z0-9_.]*")) return null;
        Object value = executionContext.getContext().getByString(path);
        if (value == null && executionContext.getWeb() != null)
            value = executionContext.getWeb().getParameters().get(path);
        return value;
    }

    /**
     * False for null, false, '\0', zero, NaN, and empty strings, arrays, collections and maps.
     * Anything else, including the string "false", is true.
     */
    public static boolean truth(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean bool) return bool;
        if (value instanceof Character ch) return ch != '\0';
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            return number != 0.0 && !Double.isNaN(number);
        }
        if (value instanceof Number number) return number.doubleValue() != 0.0;
        if (value instanceof CharSequence text) return text.length() != 0;
        if (value.getClass().isArray()) return Array.getLength(value) != 0;
        if (value instanceof Collection<?> collection) return !collection.isEmpty();
        if (value instanceof Map<?, ?> map) return !map.isEmpty();
        return true;
    }
}
