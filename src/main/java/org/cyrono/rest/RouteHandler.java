package org.cyrono.rest;

/** Handler called by the server for a matched route. */
@FunctionalInterface
public interface RouteHandler {
    /**
     * If this throws, the server logs it and sends 500 unless a response was already written.
     */
    void handle(RequestContext ctx) throws Exception;
}
