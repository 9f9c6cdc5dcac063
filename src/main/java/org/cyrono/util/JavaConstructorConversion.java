/*
 * Builds instances of public application classes from positional arguments or from a map, choosing
 * a constructor through scored overload resolution. convert turns an object array or JDK
 * collection into an argument list. fromMap first offers the whole map as one argument, and
 * otherwise fills a no-argument instance through JavaBeanConversion.assign. select runs every
 * constructor through match or matchVarargs, scores the survivors with distance and keeps the
 * single lowest score. match allows identity, boxing and numeric widening plus bounded BigInteger
 * and BigDecimal narrowing; JavaBeanConversion also uses distance to rank setters.
 */
package org.cyrono.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

final class JavaConstructorConversion {
    private JavaConstructorConversion() {}
    /**
     * Any array, or a Collection whose class lives in Object's module, can serve as an argument
     * list.
     */
    static boolean supports(Object value, Class<?> target) { return supportsTarget(target) && (value.getClass().isArray() || value instanceof Collection<?> && value.getClass().getModule() == Object.class.getModule()); }
    /**
     * Rejects classes in Object's own module, interfaces, enums, arrays, and abstract or
     * non-public classes. Also rejects any class with even one non-public declared constructor.
     */
    static boolean supportsTarget(Class<?> target) { return !target.isInterface() && !target.isEnum() && !target.isArray() && !Modifier.isAbstract(target.getModifiers()) && Modifier.isPublic(target.getModifiers()) && target.getModule() != Object.class.getModule() && target.getDeclaredConstructors().length != 0 && !Arrays.stream(target.getDeclaredConstructors()).anyMatch(constructor -> !Modifier.isPublic(constructor.getModifiers())); }
    static Object fromMap(Map<?,?> values, Class<?> target) throws ReflectiveOperationException {
        // A constructor taking the map itself, such as one with a Map parameter, wins before
        // property assignment is tried.
        Candidate exact = select(target.getDeclaredConstructors(), new Object[]{values});
        // A candidate that fit but failed conversion surfaces its own error instead of falling
        // back to setters.
        if (exact != null) { if (exact.failure != null) throw exact.failure; return exact.constructor.newInstance(exact.arguments); }
        // getConstructor needs a public no-argument constructor and throws NoSuchMethodException
        // otherwise.
        Object bean = target.getConstructor().newInstance();
        JavaBeanConversion.assign(bean, values); return bean;
    }
    static Object convert(Object value, Class<?> target) throws ReflectiveOperationException {
        // Primitive arrays are refused as argument lists; elements of other arrays and of
        // collections become arguments in order.
        if (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()) throw new IllegalArgumentException("Primitive source arrays are not constructor argument lists");
        Constructor<?>[] constructors = target.getDeclaredConstructors(); Object[] arguments;
        if (value instanceof Collection<?> source) arguments = source.toArray(); else { arguments = new Object[Array.getLength(value)]; for (int index = 0; index < arguments.length; index++) arguments[index] = Array.get(value, index); }
        // An empty list for a class whose only constructor takes one reference parameter becomes a
        // single null: an empty list for Foo(String) calls new Foo(null).
        if (constructors.length == 1 && !constructors[0].isVarArgs() && arguments.length == 0 && constructors[0].getParameterCount() == 1 && !constructors[0].getParameterTypes()[0].isPrimitive()) arguments = new Object[]{null};
        Candidate match = select(constructors, arguments);
        // With several constructors, an empty list is not turned into null when any of them takes
        // a single reference argument.
        if (match == null && arguments.length == 0 && constructors.length > 1 && Arrays.stream(constructors).anyMatch(constructor -> constructor.getParameterCount() == 1 && !constructor.getParameterTypes()[0].isPrimitive())) throw new IllegalArgumentException("Ambiguous empty constructor arguments: " + target.getName());
        // Retries with the collection as the only argument. For example, List.of("a","b") fails
        // against a lone Foo(List) by arity, then matches as one List.
        if (match == null && value instanceof Collection<?>) match = select(constructors, new Object[]{value});
        if (match == null) throw new IllegalArgumentException("No matching Java constructor: " + target.getName());
        if (match.failure != null) throw match.failure; return match.constructor.newInstance(match.arguments);
    }
    /**
     * failure keeps a conversion error so that a constructor fitting by shape still competes; its
     * error is thrown only if it ends up chosen.
     */
    private record Candidate(Constructor<?> constructor, Object[] arguments, long distance, RuntimeException failure) {}
    private static Candidate select(Constructor<?>[] constructors, Object[] arguments) {
        Candidate best = null; boolean ambiguous = false;
        for (Constructor<?> constructor : constructors) {
            Class<?>[] types = constructor.getParameterTypes(); Object[] converted = null; RuntimeException failure = null;
            try { converted = constructor.isVarArgs() ? matchVarargs(arguments, types) : match(arguments, types); }
            catch (IllegalArgumentException error) { failure = error; }
            // Null with no failure means the constructor does not fit at all.
            if (converted == null && failure == null) continue;
            long distance = distance(arguments, types, constructor.isVarArgs());
            // A strictly lower distance replaces the best and clears any earlier tie, so only a
            // tie at the final lowest distance raises ambiguity.
            if (best == null || distance < best.distance) { best = new Candidate(constructor, converted, distance, failure); ambiguous = false; }
            else if (distance == best.distance) ambiguous = true;
        }
        if (ambiguous) throw new IllegalArgumentException("Ambiguous Java constructor arguments");
        return best;
    }
    // Lower totals mean closer matches; packed varargs, unrelated types and subclass hops cost the most.
    static long distance(Object[] arguments, Class<?>[] types, boolean varargs) {
        int fixed = varargs ? types.length - 1 : types.length;
        // Arguments count as packed when they will be spread into a new varargs array rather than
        // passed as a ready array in the last slot.
        boolean packed = varargs && (arguments.length != types.length || (arguments[fixed] != null && !types[fixed].isInstance(arguments[fixed])));
        long distance = packed ? 1_000_000L : 0L;
        for (int argument = 0; argument < arguments.length; argument++) {
            // Packed trailing arguments are scored against the array's component type, unpacked
            // ones against the array type itself.
            Class<?> parameter = varargs && argument >= fixed ? packed ? types[fixed].getComponentType() : types[fixed] : types[argument];
            Object actual = arguments[argument];
            // A null costs the length of the parameter's class chain, plus one for interfaces, so
            // a null prefers Object (1) over String (2) or any interface (2).
            if (actual == null) {
                int depth = parameter.isInterface() ? 1 : 0;
                for (Class<?> current = parameter; current != null; current = current.getSuperclass()) depth++;
                distance += depth;
                continue;
            }
            Class<?> actualType = actual.getClass();
            if (actualType == parameter) continue;
            int actualRank = rank(actualType), parameterRank = rank(parameter);
            // Numeric widening costs 1000 per rank step plus 1000, and one more for a boxed
            // target. For example, Integer to long is 2000, Integer to Long is 2001 and Integer to
            // int is 1000.
            if (actualRank >= 0 && parameterRank >= actualRank) {
                distance += 1_000L * (1 + parameterRank - actualRank) + (parameter.isPrimitive() ? 0 : 1);
            } else {
                // Reached for values that match converted outside widening, such as BigInteger to
                // int.
                if (!parameter.isAssignableFrom(actualType)) {
                    distance += 500_000L + (parameter.isPrimitive() ? 0 : 1);
                } else if (parameter.isInterface()) {
                    // Interface targets cost their hop count, so ArrayList to List costs 1.
                    distance += interfaceDistance(actualType, parameter);
                } else {
                    int depth = 0;
                    for (Class<?> current = actualType; current != null && !current.equals(parameter); current = current.getSuperclass()) depth++;
                    // Superclass targets cost 100,000 plus hops, so String to Object is 100,001
                    // and interface targets are preferred.
                    distance += 100_000L + depth;
                }
            }
        }
        return distance;
    }
    /**
     * Returns the fewest inheritance hops from actualType to parameter across both interfaces and
     * superclasses. The starting value 100 is a ceiling that any path found replaces.
     */
    private static int interfaceDistance(Class<?> actualType, Class<?> parameter) {
        if (actualType == parameter) return 0;
        int result = 100;
        for (Class<?> inherited : actualType.getInterfaces()) if (parameter.isAssignableFrom(inherited)) result = Math.min(result, 1 + interfaceDistance(inherited, parameter));
        if (actualType.getSuperclass() != null && parameter.isAssignableFrom(actualType.getSuperclass())) result = Math.min(result, 1 + interfaceDistance(actualType.getSuperclass(), parameter));
        return result;
    }
    private static Object[] matchVarargs(Object[] arguments, Class<?>[] types) {
        int fixed = types.length - 1;
        // Fewer arguments than fixed parameters cannot fit.
        if (arguments.length < fixed) return null;
        // A primitive array passed where Object... is expected is boxed so it travels as the whole
        // varargs array: int[]{1,2} becomes Integer[]{1,2}.
        if (arguments.length == types.length && arguments[fixed] != null && arguments[fixed].getClass().isArray() && arguments[fixed].getClass().getComponentType().isPrimitive() && types[fixed] == Object[].class) {
            Object source = arguments[fixed]; Class<?> component = source.getClass().getComponentType();
            // Boolean is the only primitive component left after the seven checks.
            Class<?> boxed = component == int.class ? Integer.class : component == long.class ? Long.class : component == double.class ? Double.class : component == float.class ? Float.class : component == short.class ? Short.class : component == byte.class ? Byte.class : component == char.class ? Character.class : Boolean.class;
            Object boxedSource = Array.newInstance(boxed, Array.getLength(source));
            for (int item = 0; item < Array.getLength(source); item++) Array.set(boxedSource, item, Array.get(source, item));
            // Clones before replacing, so the caller's argument array is not modified.
            arguments = arguments.clone(); arguments[fixed] = boxedSource;
        }
        // A last argument that is null or already of the array type is passed directly.
        if (arguments.length == types.length && (arguments[fixed] == null || types[fixed].isInstance(arguments[fixed]))) return match(arguments, types);
        // Otherwise the fixed prefix is matched and the rest packed: Foo(String, int...) with
        // ["a", 1, 2] gives ["a", int[]{1, 2}].
        Object[] prefix = match(Arrays.copyOf(arguments, fixed), Arrays.copyOf(types, fixed)); if (prefix == null) return null;
        Class<?> component = types[fixed].getComponentType(); Object varargs = Array.newInstance(component, arguments.length - fixed);
        for (int index = fixed; index < arguments.length; index++) {
            // A null for a primitive component leaves that slot at its default zero or false.
            if (arguments[index] == null && component.isPrimitive()) continue;
            Object[] converted = match(new Object[]{arguments[index]}, new Class<?>[]{component}); if (converted == null) return null;
            // For double components, any Number, even one match already converted, goes through
            // JavaNumericConversion.convert before storing.
            if ((component == double.class || component == Double.class) && arguments[index] instanceof Number number) converted[0] = JavaNumericConversion.convert(number, component);
            Array.set(varargs, index - fixed, converted[0]);
        }
        Object[] result = Arrays.copyOf(prefix, types.length); result[fixed] = varargs; return result;
    }
    static Object[] match(Object[] arguments, Class<?>[] types) {
        // Works on a clone so that only the returned array holds converted values; an arity
        // mismatch returns null.
        if (arguments.length != types.length) return null; Object[] result = arguments.clone();
        for (int index = 0; index < types.length; index++) {
            Object value = arguments[index]; Class<?> type = types[index];
            if (value == null) { if (type.isPrimitive()) return null; continue; }
            if (type.isInstance(value) || (type == boolean.class && value instanceof Boolean) || (type == char.class && value instanceof Character)) continue;
            // BigInteger narrows to int only within 31 bits. Out of range, it throws instead of
            // returning null, so select records the constructor as a failed candidate.
            if (value instanceof BigInteger && (type == int.class || type == Integer.class)) { if (((BigInteger) value).bitLength() > 31) throw new IllegalArgumentException("Constructor numeric argument exceeds int range"); result[index] = ((Number) value).intValue(); continue; }
            if ((value instanceof BigDecimal || value instanceof BigInteger) && (type == float.class || type == Float.class || type == double.class || type == Double.class)) {
                // Values too large for double become infinite and are refused.
                double number = ((Number) value).doubleValue(); if (Double.isInfinite(number)) throw new IllegalArgumentException("Constructor numeric argument exceeds floating range");
                result[index] = type == float.class || type == Float.class ? (Object) Float.valueOf((float) number) : Double.valueOf(number); continue;
            }
            int source = rank(value.getClass()), destination = rank(type);
            // Only widening is allowed, so Long to int (rank 3 to 2) returns null. Non-numeric
            // values not of the parameter type rank -1 and are rejected too.
            if (source < 0 || destination < source) return null;
            // Double targets take doubleValue directly; other numeric targets go through
            // JavaNumericConversion.convert.
            result[index] = type == double.class || type == Double.class ? ((Number) value).doubleValue() : JavaNumericConversion.convert((Number) value, type);
        }
        return result;
    }
    /**
     * Byte through Double rank 0 to 5, boxed and primitive alike; every other type, including
     * BigInteger and Character, ranks -1.
     */
    private static int rank(Class<?> type) { if (type == Byte.class || type == byte.class) return 0; if (type == Short.class || type == short.class) return 1; if (type == Integer.class || type == int.class) return 2; if (type == Long.class || type == long.class) return 3; if (type == Float.class || type == float.class) return 4; if (type == Double.class || type == double.class) return 5; return -1; }
}
