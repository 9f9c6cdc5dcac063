/*
 * Read-only result of a route lookup that the servlet and middleware consult: the handler,
 * captured path parameters, authentication kind, route pattern, and required application and
 * capability ids. The shorter constructors fill defaults: the boolean maps to PUBLIC or JWT, and
 * missing ids become empty strings.
 */
package org.cyrono.rest;

import java.util.Collections;
import java.util.Map;

/** Result of a route match: handler + extracted path parameters. */
public class RouteMatch {

    private final RouteHandler           handler;
    private final Map<String, String>    pathParams;
    private final RouteAuthenticationKind authenticationKind;
    private final String                 routePattern;
    private final String                 requiredApplicationId;
    private final String                 requiredCapabilityId;

    public RouteMatch(RouteHandler handler, Map<String, String> pathParams, boolean isPublic, String routePattern) {
        this(handler, pathParams, isPublic ? RouteAuthenticationKind.PUBLIC : RouteAuthenticationKind.JWT, routePattern, "", "");
    }

    public RouteMatch(RouteHandler handler, Map<String, String> pathParams,
                      RouteAuthenticationKind authenticationKind, String routePattern, String requiredApplicationId) {
        this(handler, pathParams, authenticationKind, routePattern, requiredApplicationId, "");
    }

    public RouteMatch(RouteHandler handler, Map<String, String> pathParams,
                      RouteAuthenticationKind authenticationKind, String routePattern, String requiredApplicationId,
                      String requiredCapabilityId) {
        // Every handler is wrapped by RequestLocaleRuntime.wrap here, so the servlet calls the
        // wrapper rather than the registered handler; Router builds a new RouteMatch, and so a new
        // wrapper, on each successful lookup.
        this.handler      = RequestLocaleRuntime.wrap(handler);
        // Null parameters become an empty map; otherwise callers get a read-only view.
        this.pathParams   = pathParams == null ? Collections.emptyMap() : Collections.unmodifiableMap(pathParams);
        // A null kind falls back to JWT, so isPublic is false unless PUBLIC is given.
        this.authenticationKind   = authenticationKind == null ? RouteAuthenticationKind.JWT : authenticationKind;
        this.routePattern = routePattern;
        this.requiredApplicationId = text(requiredApplicationId);
        this.requiredCapabilityId = text(requiredCapabilityId);
    }

    public RouteHandler getHandler()    { return handler; }
    public Map<String, String> getPathParams() { return pathParams; }
    public boolean isPublic()           { return authenticationKind == RouteAuthenticationKind.PUBLIC; }
    public boolean isDelegatedApplicationSession() { return authenticationKind == RouteAuthenticationKind.DELEGATED_APPLICATION_SESSION; }
    /**
     * True for both delegated kinds, whereas isDelegatedApplicationSession is true only for the
     * delegated-only kind.
     */
    public boolean acceptsDelegatedApplicationSession() {
        return isDelegatedApplicationSession()
                || authenticationKind == RouteAuthenticationKind.JWT_OR_DELEGATED_APPLICATION_SESSION;
    }
    public RouteAuthenticationKind getAuthenticationKind() { return authenticationKind; }
    public String getRoutePattern()     { return routePattern; }
    public String getRequiredApplicationId() { return requiredApplicationId; }
    public String getRequiredCapabilityId() { return requiredCapabilityId; }

    /**
     * Null becomes "" and other values are trimmed, so " app " is stored as "app".
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
