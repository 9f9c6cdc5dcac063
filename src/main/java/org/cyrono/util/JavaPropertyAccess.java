/*
 * Reads a property by capitalising the first letter and looking up a public no-argument getX, then
 * isX, then a public instance field; writes delegate to JavaBeanProperties.setProperty. Both
 * directions unwrap InvocationTargetException, so a runtime exception or error thrown inside the
 * bean reaches the caller unchanged, while checked causes are wrapped in IllegalStateException.
 * getter() picks a Method object from a public, exported type so that invoke can work on beans
 * whose own class is not accessible.
 */
package org.cyrono.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reads and writes bean properties by name: a public getX/isX getter or public field for reads,
 * the {@link JavaBeanProperties} setter/field path for writes.
 */
public final class JavaPropertyAccess {
    private JavaPropertyAccess() {}

    /** The bean has no readable or writable property of that name. */
    public static class MissingProperty extends RuntimeException {
        public MissingProperty(String message) { super(message); }
    }

    /**
     * Reads a property through its public getter (getX, then isX) or a public field.
     *
     * @throws MissingProperty when the bean has neither
     */
    public static Object get(Object bean, String property) {
        if (bean == null) throw new NullPointerException("Cannot read property " + property + " of null");
        if (property == null || property.isEmpty()) throw new MissingProperty("Empty property name");
        // Only the first character changes: "name" looks up getName and isName, and "URL" looks up
        // getURL.
        String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        Method getter = getter(bean.getClass(), "get" + cap);
        if (getter == null) getter = getter(bean.getClass(), "is" + cap);
        if (getter != null) {
            try {
                return getter.invoke(bean);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                if (e.getCause() instanceof Error error) throw error;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            Field field = bean.getClass().getField(property);
            // getField also finds inherited public fields. A static field is skipped and, like a
            // missing field, ends in MissingProperty.
            if (!Modifier.isStatic(field.getModifiers())) return field.get(bean);
        } catch (NoSuchFieldException | IllegalAccessException ignored) { }
        throw new MissingProperty("No property " + property + " on " + bean.getClass().getName());
    }

    /**
     * Writes a property through its setter or field, converting the value as needed.
     *
     * @throws MissingProperty when the bean has neither setter nor field of that name
     */
    public static void set(Object bean, String property, Object value) {
        if (bean == null) throw new NullPointerException("Cannot set property " + property + " of null");
        try {
            // NoSuchFieldException is read as "no setter or field". The two specific catches must
            // stay before ReflectiveOperationException, which is the supertype of both.
            JavaBeanProperties.setProperty(bean, property, value);
        } catch (NoSuchFieldException e) {
            throw new MissingProperty("No property " + property + " on " + bean.getClass().getName());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot set property " + property + ": " + e, e);
        }
    }

    /**
     * A public no-argument instance method, taken from a public class or interface so it can be
     * invoked on instances of non-public classes (e.g. JDK collection views).
     */
    private static Method getter(Class<?> type, String name) {
        Method method;
        try {
            method = type.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
        // getMethod finds public methods only, inherited ones included; a static or void match
        // does not count as a getter.
        if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() == void.class) return null;
        // When the declaring class is public and its package exported, the method is used as
        // found; otherwise invoking it on a non-public class could fail with
        // IllegalAccessException.
        if (Modifier.isPublic(method.getDeclaringClass().getModifiers()) && method.getDeclaringClass().getModule().isExported(method.getDeclaringClass().getPackageName()))
            return method;
        // Otherwise the same method is looked up again on each superclass and on the interfaces it
        // implements, so an instance of a non-public list view class is read through a public
        // interface.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            Method found = publicIn(current, name);
            if (found != null) return found;
            for (Class<?> iface : current.getInterfaces()) {
                found = publicIn(iface, name);
                if (found != null) return found;
            }
        }
        // As a last resort the access check is suppressed; if the module forbids that, null lets
        // get try isX and then a field.
        return method.trySetAccessible() ? method : null;
    }

    private static Method publicIn(Class<?> type, String name) {
        if (!Modifier.isPublic(type.getModifiers()) || !type.getModule().isExported(type.getPackageName())) return null;
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
