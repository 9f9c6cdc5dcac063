package org.cyrono.rest;

/**
 * Middleware interface for request processing.
 * 
 * Middleware can inspect/modify requests before they reach handlers
 * and can short-circuit by returning false.
 */
public interface Middleware {
    /**
     * Process a request.
     * 
     * @param ctx Request context
     * @param route Matched route
     * @return true to continue to next middleware/handler, false to short-circuit
     * @throws Exception If processing fails
     */
    boolean handle(RequestContext ctx, RouteMatch route) throws Exception;
}
