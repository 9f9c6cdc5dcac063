/*
 * Sets one named property by wrapping the name and value in a single-entry map for
 * JavaBeanConversion.assign.
 */
package org.cyrono.util;

import java.util.LinkedHashMap;

public final class JavaBeanProperties {
    private JavaBeanProperties() {}
    public static void setProperty(Object bean, String name, Object value) throws ReflectiveOperationException {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>(); values.put(name, value);
        JavaBeanConversion.assign(bean, values);
    }
}
