/*
 * Decides who is making a request: a Bearer header is checked by JwtUtil and, when valid, the
 * username is looked up in UserAccount; without one, the user already logged in to the thread's
 * ExecutionContext is used. The result records which path applied and why it failed.
 */
package org.cyrono.jwt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/**
 * Authenticates a request by its Bearer JWT, or else by the user already logged in to the
 * thread's ExecutionContext (session login).
 */
public final class UnifiedAuthService {
    /** How a request was (or was tried to be) authenticated. */
    public enum AuthMethod { JWT, SESSION, NONE }

    private UnifiedAuthService() {
    }

    public static AuthResult authenticate(HttpServletRequest request) {
        String authHeader = request == null ? null : request.getHeader("Authorization");
        ExecutionContextFactory ecf = Cyrono.getExecutionContextFactory();
        // The prefix match is case-sensitive and needs the space; any other Authorization header
        // falls through to the session check.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ".
            JwtUtil.ValidationResult result = JwtUtil.validateToken(authHeader.substring(7).trim(),
                    JwtAuthService.clientIp(request));
            // A bad token fails outright and never falls back to the session login.
            if (!result.isValid()) return new AuthResult(false, null, null, AuthMethod.JWT, result.getMessage());
            String username = null;
            if (ecf != null) {
                EntityValue account = ecf.getExecutionContext().getEntity().find("cyrono.security.UserAccount")
                        .condition("userId", result.getUserId()).disableAuthz().one();
                // A valid token whose user has no account, or with no context factory, still
                // authenticates, with a null username.
                username = account == null ? null : account.getString("username");
            }
            return new AuthResult(true, result.getUserId(), username, AuthMethod.JWT, "JWT authentication successful");
        }
        if (ecf != null) {
            ExecutionContext ec = ecf.getExecutionContext();
            // A null user id means nobody is logged in on this thread.
            String userId = ec.getUser().getUserId();
            if (userId != null) {
                return new AuthResult(true, userId, ec.getUser().getUsername(), AuthMethod.SESSION,
                        "Session authentication successful");
            }
        }
        return new AuthResult(false, null, null, AuthMethod.NONE, "No authentication provided");
    }

    /** Ends the session login: logs the thread's user out and invalidates the HTTP session. */
    public static void forceReAuthentication(HttpServletRequest request) {
        ExecutionContextFactory ecf = Cyrono.getExecutionContextFactory();
        if (ecf != null) ecf.getExecutionContext().getUser().logoutUser();
        // getSession(false) avoids creating a session just to invalidate it.
        HttpSession session = request == null ? null : request.getSession(false);
        if (session != null) session.invalidate();
    }

    public static final class AuthResult {
        private final boolean authenticated;
        private final String userId;
        private final String username;
        /**
         * Which AuthMethod was used or tried; NONE when no credentials were found.
         */
        private final AuthMethod result;
        private final String message;

        AuthResult(boolean authenticated, String userId, String username, AuthMethod result, String message) {
            this.authenticated = authenticated;
            this.userId = userId;
            this.username = username;
            this.result = result;
            this.message = message;
        }

        public boolean isAuthenticated() { return authenticated; }
        public String getUserId() { return userId; }
        public String getUsername() { return username; }
        public AuthMethod getResult() { return result; }
        public String getMessage() { return message; }
    }
}
