/*
 * Holds the single ExecutionContextFactory of the process in a static field that code without an
 * execution context at hand can still reach.
 */
package org.cyrono;

import org.cyrono.context.ExecutionContextFactory;

/**
 * Static holder of the process-wide ExecutionContextFactory. dynamicInit sets it once it has
 * been built; getExecutionContextFactory returns it, or null before that.
 */
public final class Cyrono {
    /**
     * Volatile, so a factory set by dynamicInit on one thread is seen by
     * getExecutionContextFactory on every other thread without locking.
     */
    private static volatile ExecutionContextFactory activeExecutionContextFactory = null;

    private Cyrono() { }

    public static ExecutionContextFactory getExecutionContextFactory() {
        return activeExecutionContextFactory;
    }

    public static void dynamicInit(ExecutionContextFactory ecf) {
        activeExecutionContextFactory = ecf;
    }
}
