/*
 * Converts strings, collections, arrays and String-convertible scalars into arrays, and hands
 * boolean, Boolean and String targets to JavaContainerText. Sources are flattened by elements(),
 * and each element goes through an ordered chain: kept as is when already of the component type,
 * then JavaContainerText, then recursive container conversion, then JavaNumericConversion, and
 * finally JavaScalarConversion. supports() applies a similar chain without converting anything.
 */
package org.cyrono.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class JavaArrayConversion {
    private JavaArrayConversion() {}

    static boolean supports(Object source, Class<?> targetClass) {
        if (JavaContainerText.supports(source, targetClass)) return true;
        if (!targetClass.isArray()) return false;
        if (targetClass.isInstance(source)) return true;
        // A source that is not a String, Collection or array must be String-convertible through
        // JavaScalarConversion, or it is rejected before any element is checked.
        if (!(source instanceof String) && !(source instanceof Collection<?>)
                && !source.getClass().isArray() && !JavaScalarConversion.supports(source, String.class)) return false;
        Class<?> component = targetClass.getComponentType();
        for (Object element : elements(source)) {
            // Null elements always pass. A nested array or JDK collection also passes when
            // JavaNumericConversion accepts an Integer 0 for the component, or when the component
            // is char or Character.
            if (element != null && !component.isInstance(element)
                    && !JavaContainerText.supports(element, component)
                    && (!(component.isArray() || element.getClass().isArray() || jdkCollection(element))
                        || !supports(element, component))
                    && !((element.getClass().isArray() || jdkCollection(element))
                        && (JavaNumericConversion.supports(0, component) || component == char.class
                        || component == Character.class))
                    && !JavaNumericConversion.supports(element, component)
                    && !JavaScalarConversion.supports(element, component)) return false;
        }
        return true;
    }

    static Object convert(Object source, Class<?> targetClass) {
        if (targetClass == boolean.class || targetClass == Boolean.class || targetClass == String.class)
            return JavaContainerText.convert(source, targetClass);
        if (!targetClass.isArray()) throw new IllegalArgumentException("Container cannot be converted to scalar target: "
                + targetClass.getName());
        // An array already of the target type is returned itself, not copied.
        if (targetClass.isInstance(source)) return source;
        List<?> elements = elements(source); Class<?> component = targetClass.getComponentType();
        // For a primitive component, Array.newInstance builds a primitive array, e.g. int[] for
        // int.
        Object result = Array.newInstance(component, elements.size());
        for (int i = 0; i < elements.size(); i++) {
            Object element = elements.get(i), converted;
            // A null element becomes false for a boolean component, keeps the default zero for other
            // primitive components and stays null otherwise.
            if (element == null) converted = component == boolean.class ? Boolean.FALSE : null;
            else if (component.isInstance(element)) converted = element;
            else if (JavaContainerText.supports(element, component)) converted = JavaContainerText.convert(element, component);
            else if (component.isArray() || element.getClass().isArray() || jdkCollection(element)) converted = convert(element, component);
            else if (JavaNumericConversion.supports(element, component))
                converted = JavaNumericConversion.convert((Number) element, component);
            else converted = JavaScalarConversion.convert(element, component);
            // Array.set throws on null for a primitive array, so the slot keeps its default
            // instead.
            if (converted != null || !component.isPrimitive()) Array.set(result, i, converted);
        }
        return result;
    }

    private static boolean jdkCollection(Object source) {
        // Only collection classes from the java.base module count as nested containers. Other
        // Collection types are recursed into only when the component is itself an array, and
        // otherwise fall through to numeric or scalar conversion.
        return source instanceof Collection<?> && source.getClass().getModule() == Object.class.getModule();
    }

    private static List<?> elements(Object source) {
        if (source instanceof Collection<?>) return new ArrayList<Object>((Collection<?>) source);
        if (source instanceof String) {
            String text = (String) source;
            List<String> result = new ArrayList<>(text.length());
            // Each char becomes a one-character String, e.g. "ab" gives ["a", "b"].
            for (int i = 0; i < text.length(); i++) result.add(text.substring(i, i + 1));
            return result;
        }
        if (source.getClass().isArray()) {
            int length = Array.getLength(source); List<Object> result = new ArrayList<>(length);
            for (int i = 0; i < length; i++) result.add(Array.get(source, i));
            return result;
        }
        // Any other object becomes a single element.
        return Collections.singletonList(source);
    }
}
