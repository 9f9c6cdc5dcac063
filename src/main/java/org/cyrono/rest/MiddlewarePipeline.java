package org.cyrono.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Middleware pipeline for chaining interceptors.
 */
public class MiddlewarePipeline {
    private final List<Middleware> middlewares = new ArrayList<>();
    
    /**
     * Add middleware to the pipeline.
     */
    public MiddlewarePipeline add(Middleware middleware) {
        if (middleware != null) {
            middlewares.add(middleware);
        }
        return this;
    }
    
    /**
     * Execute the pipeline for a request.
     * 
     * @param ctx Request context
     * @param route Matched route
     * @return true if all middleware allowed continuation
     */
    public boolean execute(RequestContext ctx, RouteMatch route) throws Exception {
        // Middleware runs in insertion order. The first false or exception stops the loop, so
        // later middleware never runs. An empty pipeline returns true.
        for (Middleware middleware : middlewares) {
            if (!middleware.handle(ctx, route)) {
                return false;
            }
        }
        return true;
    }
}
