/*
 * Exposes a ContextStack as named variables: getVariable uses getByString, so a null-valued key in
 * a higher level hides lower values, and setVariable writes only to the top level.
 */
package org.cyrono.util;

/**
 * Variable binding over a ContextStack: reads search the stack from the top level down, writes go
 * to the top level.
 */
public class JavaContextBinding {
    protected final ContextStack context;

    public JavaContextBinding(ContextStack context) {
        this.context = context;
    }

    public ContextStack getContext() { return context; }

    public Object getVariable(String name) { return context.getByString(name); }

    public void setVariable(String name, Object value) { context.put(name, value); }
}
