/*
 * Holds the one JSON mapper that the context code shares. It accepts beans that have no properties
 * and writes dates as text instead of epoch numbers.
 */
package org.cyrono.impl.context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** Shared helpers of the execution context implementation. */
public final class ContextJavaUtil {
    /**
     * No instances are made. Only the static field is used.
     */
    private ContextJavaUtil() { }

    /** The shared JSON mapper; it indents its output, and callers turn that off per writer. */
    public static final ObjectMapper jacksonMapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
}
