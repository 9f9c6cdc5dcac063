/*
 * Ways a route admits callers, carried from each Router registration into its RouteMatch.
 */
package org.cyrono.rest;

public enum RouteAuthenticationKind {
    PUBLIC,
    JWT,
    JWT_OR_DELEGATED_APPLICATION_SESSION,
    DELEGATED_APPLICATION_SESSION
}
