/*
 * Static wrappers that pass the request's remote address to JwtUtil as the client IP, and log in
 * through the thread's ExecutionContext before issuing tokens.
 */
package org.cyrono.jwt;

import javax.servlet.http.HttpServletRequest;

import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;

/** JWT login, refresh, check and logout for callers holding only the servlet request. */
public final class JwtAuthService {
    private JwtAuthService() {
    }

    /**
     * Checks the credentials through the thread's ExecutionContext (the user stays logged in
     * there) and issues a token pair, or returns null when they are wrong.
     */
    public static JwtUtil.TokenPair login(String username, String password, HttpServletRequest request) {
        ExecutionContextFactory ecf = Cyrono.getExecutionContextFactory();
        // A missing context factory or credential gives null, the same as wrong credentials.
        if (ecf == null || username == null || password == null) return null;
        ExecutionContext ec = ecf.getExecutionContext();
        if (!ec.getUser().loginUser(username, password)) return null;
        return JwtUtil.generateTokenPair(ec.getUser().getUserId(), clientIp(request));
    }

    public static JwtUtil.TokenPair refreshToken(String refreshToken, HttpServletRequest request) {
        return JwtUtil.refreshAccessToken(refreshToken, clientIp(request));
    }

    public static JwtUtil.ValidationResult verifyToken(String token, HttpServletRequest request) {
        return JwtUtil.validateToken(token, clientIp(request));
    }

    public static boolean logout(String token) {
        // A null token is never revoked; surrounding whitespace is stripped so the revoked string
        // matches the trimmed token later checked.
        return token != null && JwtUtil.revokeToken(token.trim());
    }

    static String clientIp(HttpServletRequest request) {
        // Only the socket's remote address is used; with no request the IP is null, and a token
        // bound to an IP then fails the check.
        return request == null ? null : request.getRemoteAddr();
    }
}
