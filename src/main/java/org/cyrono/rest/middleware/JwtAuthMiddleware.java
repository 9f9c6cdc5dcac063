/*
 * Authenticates non-public routes by a Bearer JWT in the Authorization header and stores the
 * token's user id on the context. Routes that are missing, public or marked as delegated-session
 * routes pass untouched. So do delegated-capable routes whose Authorization parses to a delegated
 * value. A missing, empty, expired or invalid token gets a 401, with a code that separates expiry
 * from other failures.
 */
package org.cyrono.rest.middleware;

import org.cyrono.jwt.JwtUtil;
import org.cyrono.rest.DelegatedAuthorizationScheme;
import org.cyrono.rest.Middleware;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.RouteMatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtAuthMiddleware implements Middleware {
    private static final Logger logger = LoggerFactory.getLogger(JwtAuthMiddleware.class);

    @Override
    public boolean handle(RequestContext ctx, RouteMatch route) throws Exception {
        if (route == null || route.isPublic() || route.isDelegatedApplicationSession()) return true;
        String authHeader = ctx.header("Authorization");
        if (route != null && route.acceptsDelegatedApplicationSession()
                && !DelegatedAuthorizationScheme.parse(authHeader).isEmpty()) {
            return true;
        }
        // The prefix check is case-sensitive and needs exactly one space, so "bearer x" is
        // refused.
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            logger.debug("Missing or invalid Authorization header for {} {}", ctx.method(), ctx.path());
            ctx.error(401, "AUTHENTICATION_REQUIRED", "Authentication required");
            return false;
        }

        // Drops the seven characters of "Bearer ".
        String token = authHeader.substring(7).trim();
        if (token.isEmpty()) {
            ctx.error(401, "AUTHENTICATION_REQUIRED", "Authentication required");
            return false;
        }

        // Checking expiry first gives an expired token TOKEN_EXPIRED without running full
        // validation.
        if (JwtUtil.isTokenExpired(token)) {
            ctx.error(401, "TOKEN_EXPIRED", "Token has expired");
            return false;
        }

        // Validation also receives the client IP.
        JwtUtil.ValidationResult result = JwtUtil.validateToken(token, ctx.clientIp());
        if (!result.isValid()) {
            // If the validation message mentions "expired", the code is still TOKEN_EXPIRED, and
            // the message itself is sent back.
            String code = result.getMessage() != null && result.getMessage().contains("expired")
                    ? "TOKEN_EXPIRED" : "AUTHENTICATION_REQUIRED";
            ctx.error(401, code, result.getMessage());
            return false;
        }

        ctx.setUserId(result.getUserId());
        return true;
    }
}
