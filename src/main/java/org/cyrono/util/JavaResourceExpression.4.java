package org.cyrono.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import org.apache.commons.io.IOUtils;
import org.cyrono.impl.service.ScheduledJobRunner;
import org.cyrono.resource.ResourceReference;

public final class JavaResourceExpression {

    private static final class Unsupported extends RuntimeException {
        /**
         * No message, cause, suppression or stack trace, so throwing this is cheap when used only
         * to signal that an expression cannot be interpreted.
         */
        private Unsupported() { super(null, null, false, false); }
    }

    /**
     * Evaluates one expression node against the caller's variable map.
     */
    private interface Node { Object value(Map<String, Object> context); }

    /** Evaluates a call to an allow-listed static method, matched by class and method name and argument count. */
    private record StaticMethodNode(String className, String name, List<Node> args) implements Node {
        /**
         * Each branch matches class name, method name and argument count, then checks argument
         * types before casting. A mismatch throws Unsupported rather than a ClassCastException.
         */
        @Override public Object value(Map<String, Object> ctx) {
            // Argument count is not checked here; the call is handed to FunctionNode with all
            // arguments.
            if (("org.cyrono.util.StringUtilities".equals(className) || "StringUtilities".equals(className)) &&
                    ("elasticQueryAutoWildcard".equals(name) || "prettyToCamelCase".equals(name))) return new FunctionNode(name, args).value(ctx);
            if (("org.cyrono.util.CollectionUtilities".equals(className) || "CollectionUtilities".equals(className)) &&
                    "filterMapListByDate".equals(name) && (args.size() == 4 || args.size() == 5)) {
                // All four arguments are evaluated before any check, even when the list turns out
                // to be null.
                Object list = args.get(0).value(ctx);
                Object fc = args.get(1).value(ctx);
                Object tc = args.get(2).value(ctx);
                Object cd = args.get(3).value(ctx);
                if (list == null) return null;
                // only call when the first arg is a List of Map; otherwise refuse to interpret
                if (!(list instanceof List<?> fList)) throw new Unsupported();
                if (!((fc == null || fc instanceof String) && (tc == null || tc instanceof String))) throw new Unsupported();
                if (!(cd == null || cd instanceof Date)) throw new Unsupported();
                java.util.List<Map> mapList = new ArrayList<>();
                for (Object o : fList) {
                    // Null elements are kept so the list passed on has the same size and order as
                    // the input.
                    if (o == null) { mapList.add((Map) null); continue; }
                    if (!(o instanceof Map<?, ?> m)) throw new Unsupported();
                    mapList.add((Map) m);
                }
                // A plain Date is converted through its millisecond value, e.g. Date(1500) becomes
                // a Timestamp at 1500 ms.
                Timestamp compare = cd == null ? null : (cd instanceof Timestamp t ? t : new Timestamp(((Date) cd).getTime()));
                // With a fifth argument the call's result is not used; the list built above is
                // returned instead.
                if (args.size() == 5) {
                    Object lastArg = args.get(4).value(ctx);
                    // Null is refused here, so the unboxing below cannot hit a null.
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
                // Unlike the other arguments, a null here is refused.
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
                // The no-argument form returns the whole environment map.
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
                // Any Number is narrowed with longValue(), so 1.9 becomes 1 ms.
                if (ms instanceof Number n) return Instant.ofEpochMilli(n.longValue());
                throw new Unsupported();
            }
            if ("java.time.Instant".equals(className) && "now".equals(name) && args.isEmpty()) return Instant.now();
            if ("java.time.ZoneId".equals(className) && "systemDefault".equals(name) && args.isEmpty()) return ZoneId.systemDefault();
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
                // Only the ISO yyyy-MM-dd form parses; any parse error becomes Unsupported.
                try { return LocalDate.parse(str); } catch (RuntimeException e) { throw new Unsupported(); }
            }
            // immutable list of identical elements, with a bounded count
            if (("java.util.Collections".equals(className) || "Collections".equals(className)) &&
                    "nCopies".equals(name) && args.size() == 2) {
                Object n = args.get(0).value(ctx);
                Object o = args.get(1).value(ctx);
                // The 0 to 4096 bound is checked on intValue(), so a fractional count is truncated
                // first: 12.7 gives 12 copies.
                if (n instanceof Number num && num.intValue() >= 0 && num.intValue() <= 4096)
                    return Collections.nCopies(num.intValue(), o);
                throw new Unsupported();
            }
            // regex pattern compile — pure object creation with no side effects. RuntimeException on bad input
            // (PatternSyntaxException) surfaces as Unsupported.
            if ("java.util.regex.Pattern".equals(className) && "compile".equals(name) && (args.size() == 1 || args.size() == 2)) {
                Object pat = args.get(0).value(ctx);
                if (!(pat instanceof String)) throw new Unsupported();
                String patternStr = (String) pat;
                // The length limit is checked before compiling, so longer patterns are never
                // compiled.
                if (patternStr.length() > 256) throw new Unsupported();
                // An Unsupported thrown inside this block is caught and rethrown as a new
                // Unsupported, with the same effect.
                try {
                    if (args.size() == 1) return Pattern.compile(patternStr);
                    Object flags = args.get(1).value(ctx);
                    if (!(flags instanceof Number)) throw new Unsupported();
                    // Flags are narrowed with intValue(), so a long or double flag value is
                    // truncated.
                    return Pattern.compile(patternStr, ((Number) flags).intValue());
                } catch (RuntimeException e) { throw new Unsupported(); }
            }
            // object -> plain string. Pure function, no state mutation.
            if ("org.cyrono.util.ObjectUtilities".equals(className) && "toPlainString".equals(name) && args.size() == 1) {
                // The argument is passed through with no type check, null included.
                return ObjectUtilities.toPlainString(args.getFirst().value(ctx));
            }
            // read stream to byte array; an IOException from the call surfaces as Unsupported.
            if ("org.apache.commons.io.IOUtils".equals(className) && "toByteArray".equals(name) && args.size() == 1) {
                Object stream = args.getFirst().value(ctx);
                if (!(stream instanceof InputStream)) throw new Unsupported();
                // Only IOException is converted; a runtime exception from the read propagates
                // unchanged.
                try { return IOUtils.toByteArray((InputStream) stream); } catch (IOException e) { throw new Unsupported(); }
            }
            // anything not allow-listed above refuses to interpret
            throw new Unsupported();
        }
    }

}
