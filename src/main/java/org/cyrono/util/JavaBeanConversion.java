/*
 * Turns a JDK map into an instance of a public application class, and writes map entries onto an
 * existing object as properties. convert hands the map to JavaConstructorConversion.fromMap. That
 * method either finds a constructor taking the map, or builds the object with its no-argument
 * constructor and calls assign. assign resolves each key first to a public one-argument setter,
 * then to a field anywhere up the class chain, and converts the value through coerce. coerce tries
 * a fixed chain of converters, including this class, so nested maps become nested objects.
 */
package org.cyrono.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class JavaBeanConversion {
    private JavaBeanConversion() {}
    /**
     * Accepts only maps whose class lives in the same module as Object, such as HashMap. The
     * target must pass JavaConstructorConversion.supportsTarget: public, concrete, outside that
     * module, with every declared constructor public.
     */
    static boolean supports(Object value, Class<?> target) {
        return value instanceof Map<?,?> && value.getClass().getModule() == Object.class.getModule() && JavaConstructorConversion.supportsTarget(target);
    }
    static Object convert(Object value, Class<?> target) throws ReflectiveOperationException { return JavaConstructorConversion.fromMap((Map<?,?>) value, target); }
    /**
     * Entries are applied in the map's iteration order, and each is written before the next is
     * resolved, so an exception leaves earlier properties already set on the bean.
     */
    static void assign(Object bean, Map<?,?> values) throws ReflectiveOperationException {
        for (Map.Entry<?,?> entry : values.entrySet()) {
            // Keys must be non-empty strings; any other key, a null key included, fails the whole
            // call.
            if (!(entry.getKey() instanceof String name) || name.isEmpty()) throw new IllegalArgumentException("Expected property name");
            // Only the first character is capitalized: key "count" looks for setCount, key "URL"
            // for setURL.
            String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method method = null;
            Object convertedArgument = null;
            // getMethods yields public methods, inherited ones included. Bridge methods are
            // dropped so a generic override does not count twice, and static methods are excluded.
            List<Method> candidates = Arrays.stream(bean.getClass().getMethods())
                    .filter(candidate -> candidate.getName().equals(setterName) && candidate.getParameterCount() == 1 && !candidate.isBridge() && !Modifier.isStatic(candidate.getModifiers())).toList();
            long best = Long.MAX_VALUE; boolean ambiguous = false;
            for (Method candidate : candidates) {
                Class<?> type = candidate.getParameterTypes()[0];
                Object converted;
                // With one candidate the broad coerce is used; with overloads only the stricter
                // JavaConstructorConversion.match applies. A candidate whose conversion throws
                // IllegalArgumentException is skipped rather than failing the entry.
                try { if (candidates.size() > 1) { Object[] match = JavaConstructorConversion.match(new Object[]{entry.getValue()}, new Class<?>[]{type}); if (match == null) continue; converted = match[0]; } else converted = coerce(entry.getValue(), type); } catch (IllegalArgumentException ignored) { continue; }
                // Lowest distance wins. For example, Integer 5 against setX(long) and
                // setX(Integer) scores 2000 and 0, so setX(Integer) is invoked.
                long candidateDistance = JavaConstructorConversion.distance(new Object[]{entry.getValue()}, new Class<?>[]{type}, false);
                // A strictly better candidate clears an earlier tie, so ambiguity is reported only
                // for a tie at the lowest distance.
                if (candidateDistance < best) { method = candidate; convertedArgument = converted; best = candidateDistance; ambiguous = false; }
                else if (candidateDistance == best) ambiguous = true;
            }
            if (ambiguous) throw new IllegalArgumentException("Ambiguous setter: " + name);
            if (method != null) { method.invoke(bean, convertedArgument); continue; }
            // When setters exist by that name but none accepts the value, no field fallback is
            // tried.
            if (!candidates.isEmpty()) throw new IllegalArgumentException("No matching setter: " + name);
            // Fields are looked up by the raw key, not the setter name, and may be private or
            // declared in a superclass.
            Field field = findField(bean.getClass(), name);
            if (Modifier.isFinal(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) throw new IllegalArgumentException("Property is not writable: " + name);
            // trySetAccessible can be refused, for example by module encapsulation; that refusal
            // becomes IllegalAccessException.
            if (!field.canAccess(bean) && !field.trySetAccessible()) throw new IllegalAccessException("Property is inaccessible: " + name);
            field.set(bean, coerce(entry.getValue(), field.getType()));
        }
    }
    /**
     * Walks from the class up to Object and returns the first declared field with the name, so a
     * subclass field hides a same-named superclass field. NoSuchFieldException reaches assign's
     * caller when no class declares it.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) try { return current.getDeclaredField(name); } catch (NoSuchFieldException ignored) { }
        throw new NoSuchFieldException(name);
    }
    private static Object coerce(Object value, Class<?> target) throws ReflectiveOperationException {
        // Null passes through for reference types but cannot fill a primitive.
        if (value == null) { if (target.isPrimitive()) throw new IllegalArgumentException("Null primitive property"); return null; }
        if (target.isInstance(value)) return value;
        // The first converter whose supports accepts the pair does the work, so this order decides
        // which converter handles a value that several could accept.
        if (JavaNumericConversion.supports(value, target)) return JavaNumericConversion.convert((Number) value, target);
        if (JavaScalarConversion.supports(value, target)) return JavaScalarConversion.convert(value, target);
        if (JavaContainerText.supports(value, target)) return JavaContainerText.convert(value, target);
        if (JavaArrayConversion.supports(value, target)) return JavaArrayConversion.convert(value, target);
        if (JavaCollectionConversion.supports(value, target)) return JavaCollectionConversion.convert(value, target);
        if (JavaTypeConversion.supports(value, target)) return JavaTypeConversion.convert(value, target);
        if (JavaDateConversion.supports(value, target)) return JavaDateConversion.convert(value, target);
        // Recurses through fromMap and assign, so a map value for a property of application type
        // becomes a nested object built the same way.
        if (JavaBeanConversion.supports(value, target)) return JavaBeanConversion.convert(value, target);
        if (JavaConstructorConversion.supports(value, target)) return JavaConstructorConversion.convert(value, target);
        throw new IllegalArgumentException("Unsupported property conversion: " + target.getName());
    }
}
