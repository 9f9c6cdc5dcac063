/*
 * Maps every HTTP method on /rest paths of one to eight segments to one handler. The handler
 * resolves the caller, renders the screen under rest/ and writes the returned envelope as JSON. It
 * looks for the caller in the Authorization header first: a Bearer token checked against the
 * client IP and an active account, or Basic credentials logged in through a fresh execution
 * context. It falls back to the session user only when no header is sent at all. Each helper that
 * needs an execution context gets its own and destroys it in finally.
 */
package org.cyrono.rest.controller;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.jwt.JwtUtil;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ScreenService;
import org.cyrono.rest.service.SuiteAccountAuthorization;

/**
 * The webroot's REST screen under /rest: a request to /rest/... renders the screen path rest/... with the web facade
 * of the request and its request parameters. The caller logs in with a bearer token of the program or with Basic
 * auth (the scheme the REST Swagger documents, and what a remote sending system messages uses), or with the HTTP
 * session of a web login (login, verifyOtp); every route but login, logout and verifyOtp needs a logged-in caller.
 */
public class WebrootRestController {
    /** Path elements a /rest route takes after /rest: route, entity name, master name and key fields. */
    private static final int MAX_DEPTH = 8;
    /**
     * Matched against the first path segment after /rest only, so /rest/login/extra is anonymous
     * too.
     */
    private static final Set<String> ANONYMOUS_ROUTES = Set.of("login", "logout", "verifyOtp");

    private final ScreenService screenService;
    private final ExecutionContextFactory ecf;

    public WebrootRestController(ScreenService screenService, ExecutionContextFactory ecf) {
        this.screenService = screenService;
        this.ecf = ecf;
    }

    /** Public routes: the login is checked by {@link #render}, as the routes take other schemes than the bearer token. */
    public void register(Router router) {
        for (String method : List.of("GET", "POST", "PUT", "PATCH", "DELETE")) {
            String pattern = "/rest";
            // The pattern grows on each pass, so depth 1 registers /rest/{p1} and depth 2
            // registers /rest/{p1}/{p2}. Five methods times eight depths gives 40 routes, and a
            // path of nine or more segments matches none of them.
            for (int depth = 1; depth <= MAX_DEPTH; depth++) router.publicRoute(method, pattern += "/{p" + depth + "}", this::render);
        }
    }

    private void render(RequestContext ctx) throws Exception {
        // Every registered pattern starts with /rest/, so the cut is always in range:
        // /rest/order/list gives order/list.
        String path = ctx.path().substring("/rest/".length());
        String userId = null;
        String authorization = ctx.header("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            JwtUtil.ValidationResult token = JwtUtil.validateToken(authorization.substring(7).trim(), ctx.clientIp());
            // A valid token whose account is not active leaves userId null, which the check below
            // turns into a 401.
            if (token.isValid() && active(token.getUserId())) userId = token.getUserId();
        } else if (authorization != null && authorization.startsWith("Basic ")) {
            userId = basicLogin(authorization.substring(6).trim());
        } else if (authorization == null && ctx.rawRequest().getSession(false) instanceof HttpSession session
                && session.getAttribute(UserFacadeImpl.SESSION_USER_ID) instanceof String sessionUserId && active(sessionUserId)) {
            // Reached only without any Authorization header. A header with another scheme skips
            // this branch and leaves userId null.
            userId = sessionUserId;
        }
        // A header that was sent but logged no one in is rejected even on anonymous routes; it
        // never falls back to the session.
        if (authorization != null && userId == null) {
            ctx.error(401, "AUTHENTICATION_REQUIRED", "Invalid credentials");
            return;
        }
        if (userId == null && !ANONYMOUS_ROUTES.contains(path.split("/")[0])) {
            ctx.error(401, "AUTHENTICATION_REQUIRED", "Authentication required");
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // Only the first value of a repeated parameter is kept, and the LinkedHashMap keeps the
        // request's order.
        ctx.rawRequest().getParameterMap().forEach((name, values) -> params.put(name, values[0]));
        Map<String, Object> envelope = screenService.render("rest/" + path, null, params, userId, ctx.rawRequest(), ctx.rawResponse());
        // A null envelope makes this method write nothing more to the response.
        if (envelope == null) return;
        // With {success:false} the status is 500; adding error.httpStatus 404 makes it 404. A
        // non-numeric httpStatus is ignored.
        int status = Boolean.FALSE.equals(envelope.get("success")) ? 500 : 200;
        if (envelope.get("error") instanceof Map<?, ?> error && error.get("httpStatus") instanceof Number n) status = n.intValue();
        ctx.json(status, envelope);
    }

    private boolean active(String userId) {
        ExecutionContext ec = ecf.getExecutionContext();
        try { return SuiteAccountAuthorization.isActive(ec, userId); } finally { ec.destroy(); }
    }

    /** The userId of the account the Basic credentials log in, or null when they don't. */
    private String basicLogin(String credentials) {
        String decoded;
        try { decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return null; }
        // The split is at the first colon, so "u:p:q" logs in user u with password p:q.
        // Credentials without a colon fail.
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            // The userId is read from the same context that did the login, before finally destroys
            // it.
            return ec.getUser().loginUser(decoded.substring(0, colon), decoded.substring(colon + 1)) ? ec.getUser().getUserId() : null;
        } finally { ec.destroy(); }
    }
}
