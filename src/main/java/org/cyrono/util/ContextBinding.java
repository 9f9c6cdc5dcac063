/*
 * A JavaContextBinding over a ContextStack, with no behaviour of its own.
 */
package org.cyrono.util;

public class ContextBinding extends JavaContextBinding {
    public ContextBinding(ContextStack context) { super(context); }
}
