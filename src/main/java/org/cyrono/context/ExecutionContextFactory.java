/*
 * Owns what all threads share and hands each thread its own ExecutionContext; Cyrono holds the
 * active instance.
 */
package org.cyrono.context;

import java.util.Map;

/**
 * Process-wide factory of the per-thread ExecutionContext, holding the runtime location, the
 * component list and the shared facades.
 */
public interface ExecutionContextFactory {
    /** The ExecutionContext of the current thread, created on demand. */
    ExecutionContext getExecutionContext();
    /**
     * Destroys the current thread's context, so the next getExecutionContext call makes a fresh
     * one.
     */
    void destroyActiveExecutionContext();

    String getRuntimePath();
    /** Component name to absolute base directory, in load order. */
    Map<String, String> getComponentBaseLocations();

    ElasticFacade getElastic();
    Object getToolFactory(String toolName);

    boolean isDestroyed();
    void destroy();
}
