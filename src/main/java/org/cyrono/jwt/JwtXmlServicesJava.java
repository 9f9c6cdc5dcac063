/*
 * Implements JWT service calls. Each public static method reads its inputs from the execution
 * context map, writes its results back into that same map, and returns a snapshot holding only its
 * output keys. The login methods check credentials through the user facade and then mint tokens,
 * either by building and HMAC-SHA256-signing them here or through JwtUtil. The other methods
 * refresh, verify, revoke or report on tokens through JwtUtil, JwtAuthService and
 * UnifiedAuthService. The static JwtUtil.revokedTokens collection is the state shared by the
 * cleanup, configuration and health-check calls.
 */
package org.cyrono.jwt;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.WebFacade;
import org.cyrono.entity.EntityValue;

public final class JwtXmlServicesJava {
    /**
     * Private constructor keeps the class from being instantiated, since every member is static.
     */
    private JwtXmlServicesJava() {}

    /**
     * Authenticates with the context's username and password, then assembles both tokens itself
     * rather than through JwtUtil: one shared header plus access and refresh payloads, each
     * encoded and signed with HMAC-SHA256 under JwtUtil.signingKey(). Every failure, including a
     * thrown exception, is reported through success and message instead of propagating.
     */
    public static Map<String, Object> loginUnifiedAuth(ExecutionContext ec) throws Exception {
        Map<String, Object> ctx = ec.getContext();
        String username = asString(ctx.get("username"));
        String password = asString(ctx.get("password"));
        try {
            if (ec.getUser().loginUser(username, password)) {
                // The id is read only on the success path and becomes the sub claim of both
                // tokens.
                String userId = ec.getUser().getUserId();

                // One Instant is shared so both tokens carry the same iat; for an epoch second of
                // 1000 the access exp is 4600 and the refresh exp is 1000 + 604800 = 605800.
                Instant now = Instant.now();
                Instant accessExpiryTime = now.plusSeconds(3600); // 1小时
                Instant refreshExpiryTime = now.plusSeconds(86400 * 7); // 7天

                // The two payloads differ only in exp and in the type claim, which separates an
                // access token from a refresh token for the same subject.
                String accessPayload = jwtJson(
                        "sub", userId,
                        "iat", now.getEpochSecond(),
                        "exp", accessExpiryTime.getEpochSecond(),
                        "type", "access");
                String refreshPayload = jwtJson(
                        "sub", userId,
                        "iat", now.getEpochSecond(),
                        "exp", refreshExpiryTime.getEpochSecond(),
                        "type", "refresh");
                String header = jwtJson("alg", "HS256", "typ", "JWT");

                // Header and payloads are base64url-encoded without padding, the form a compact
                // JWT uses for its dot-separated segments.
                String encodedHeader = b64(header);
                String encodedAccessPayload = b64(accessPayload);
                String encodedRefreshPayload = b64(refreshPayload);

                // If the algorithm is unavailable or the key is rejected, getInstance or init
                // throws, and the outer catch turns that into a failure message.
                Mac mac = Mac.getInstance("HmacSHA256");
                SecretKeySpec secretKey = new SecretKeySpec(JwtUtil.signingKey(), "HmacSHA256");
                mac.init(secretKey);

                // The signature covers exactly the text header.payload; the token is that text
                // plus a dot and the encoded MAC, giving three segments.
                String accessTokenData = encodedHeader + "." + encodedAccessPayload;
                String accessSignature = b64(mac.doFinal(accessTokenData.getBytes(StandardCharsets.UTF_8)));
                // The same Mac instance signs the second token; it is reset and re-initialised
                // with the same key so no input from the access signature carries into the refresh
                // one.
                mac.reset();
                mac.init(secretKey);
                String refreshTokenData = encodedHeader + "." + encodedRefreshPayload;
                String refreshSignature = b64(mac.doFinal(refreshTokenData.getBytes(StandardCharsets.UTF_8)));

                ctx.put("accessToken", accessTokenData + "." + accessSignature);
                ctx.put("refreshToken", refreshTokenData + "." + refreshSignature);
                // expiresIn is the access lifetime in seconds and matches the 3600 added to now
                // above; keep the two in step if either changes.
                ctx.put("expiresIn", 3600L);
                ctx.put("success", true);
                ctx.put("message", "登录成功");
            } else {
                ctx.put("success", false);
                ctx.put("message", "用户名或密码错误");
            }
        } catch (Exception e) {
            ec.getLogger().error("JWT登录失败", e);
            ctx.put("success", false);
            ctx.put("message", "登录过程中发生错误: " + e.getMessage());
        }
        // Only keys present in the context are copied; on the failure paths the token keys are
        // never written, so the result carries whatever the context already held under them, or
        // omits them.
        return snapshot(ctx, "accessToken", "refreshToken", "expiresIn", "success", "message");
    }

    /**
     * Delegates refresh to JwtAuthService with the raw request taken from the context; a null pair
     * is the only failure it handles, and there is no catch, so exceptions from the delegate reach
     * the caller.
     */
    public static Map<String, Object> refreshAuthToken(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        // The cast expects the context entry to be an HttpServletRequest or null; any other type
        // throws ClassCastException.
        HttpServletRequest request = (HttpServletRequest) ctx.get("httpServletRequest");
        JwtUtil.TokenPair tokenPair = JwtAuthService.refreshToken(asString(ctx.get("refreshToken")), request);
        if (tokenPair != null) {
            ctx.put("accessToken", tokenPair.getAccessToken());
            ctx.put("refreshToken", tokenPair.getRefreshToken());
            ctx.put("expiresIn", tokenPair.getExpiresIn());
            ctx.put("success", true);
            ctx.put("message", "Token刷新成功");
        } else {
            ctx.put("success", false);
            ctx.put("message", "刷新令牌无效或已过期");
        }
        return snapshot(ctx, "accessToken", "refreshToken", "expiresIn", "success", "message");
    }

    /**
     * Copies the fields of UnifiedAuthService's result into the context, with authMethod set to
     * the name() of its result enum constant; no exception is caught here.
     */
    public static Map<String, Object> verifyUnifiedAuth(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        HttpServletRequest request = (HttpServletRequest) ctx.get("httpServletRequest");
        UnifiedAuthService.AuthResult authResult = UnifiedAuthService.authenticate(request);
        ctx.put("authenticated", authResult.isAuthenticated());
        ctx.put("userId", authResult.getUserId());
        ctx.put("username", authResult.getUsername());
        ctx.put("authMethod", authResult.getResult().name());
        ctx.put("message", authResult.getMessage());
        return snapshot(ctx, "authenticated", "userId", "username", "authMethod", "message");
    }

    /**
     * Revokes the bearer token only when one is present, but forceReAuthentication and the success
     * reply happen either way; getHeader is called directly, so the context must hold a request.
     */
    public static Map<String, Object> logoutUnifiedAuth(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        HttpServletRequest request = (HttpServletRequest) ctx.get("httpServletRequest");
        String authHeader = request.getHeader("Authorization");
        // "Bearer " is seven characters, so substring(7) leaves just the token: "Bearer abc"
        // yields "abc". The prefix check is case-sensitive.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            JwtAuthService.logout(authHeader.substring(7));
        }
        UnifiedAuthService.forceReAuthentication(request);
        ctx.put("success", true);
        ctx.put("message", "退出登录成功");
        return snapshot(ctx, "success", "message");
    }

    /**
     * Returns only the access token, or null when JwtAuthService.login yields no pair; the refresh
     * token in that pair is not returned.
     */
    public static Map<String, Object> loginJwt(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        HttpServletRequest request = (HttpServletRequest) ctx.get("httpServletRequest");
        JwtUtil.TokenPair tokenPair = JwtAuthService.login(asString(ctx.get("username")), asString(ctx.get("password")), request);
        ctx.put("token", tokenPair != null ? tokenPair.getAccessToken() : null);
        return snapshot(ctx, "token");
    }

    public static Map<String, Object> verifyJwtToken(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        HttpServletRequest request = (HttpServletRequest) ctx.get("httpServletRequest");
        JwtUtil.ValidationResult result = JwtAuthService.verifyToken(asString(ctx.get("token")), request);
        // An invalid result forces userId to null, so a value already in the context under that
        // key is overwritten rather than returned.
        ctx.put("userId", result.isValid() ? result.getUserId() : null);
        ctx.put("valid", result.isValid());
        return snapshot(ctx, "userId", "valid");
    }

    /**
     * Same credential check as loginUnifiedAuth, but the tokens come from
     * JwtUtil.generateTokenPair with the caller's address from clientIp, and expiresIn is taken
     * from the pair instead of a constant.
     */
    public static Map<String, Object> authLoginUnifiedAuth(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        String username = asString(ctx.get("username"));
        String password = asString(ctx.get("password"));
        try {
            if (ec.getUser().loginUser(username, password)) {
                String userId = ec.getUser().getUserId();
                JwtUtil.TokenPair tokenPair = JwtUtil.generateTokenPair(userId, clientIp(ec));
                ctx.put("accessToken", tokenPair.getAccessToken());
                ctx.put("refreshToken", tokenPair.getRefreshToken());
                ctx.put("expiresIn", tokenPair.getExpiresIn());
                ctx.put("success", true);
                ctx.put("message", "Login successful");
                ec.getLogger().info("JWT login successful for user: " + username);
            } else {
                ctx.put("success", false);
                ctx.put("message", "Invalid username or password");
            }
        } catch (Exception e) {
            ec.getLogger().error("JWT login failed for user: " + username, e);
            ctx.put("success", false);
            ctx.put("message", "Error during login process: " + e.getMessage());
        }
        return snapshot(ctx, "accessToken", "refreshToken", "expiresIn", "success", "message");
    }

    /**
     * Refreshes through JwtUtil with the caller's address. A null pair is reported as an invalid
     * or expired refresh token, and a thrown exception is logged and reported as a failure
     * message, so neither case escapes.
     */
    public static Map<String, Object> authRefreshAuthToken(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        try {
            JwtUtil.TokenPair newTokenPair =
                    JwtUtil.refreshAccessToken(asString(ctx.get("refreshToken")), clientIp(ec));
            if (newTokenPair != null) {
                ctx.put("accessToken", newTokenPair.getAccessToken());
                ctx.put("refreshToken", newTokenPair.getRefreshToken());
                ctx.put("expiresIn", newTokenPair.getExpiresIn());
                ctx.put("success", true);
                ctx.put("message", "Token refresh successful");
                ec.getLogger().info("JWT token refresh successful");
            } else {
                ctx.put("success", false);
                ctx.put("message", "Invalid or expired refresh token");
                ec.getLogger().warn("JWT token refresh failed: invalid or expired refresh token");
            }
        } catch (Exception e) {
            ec.getLogger().error("JWT token refresh failed", e);
            ctx.put("success", false);
            ctx.put("message", "Token refresh failed: " + e.getMessage());
        }
        return snapshot(ctx, "accessToken", "refreshToken", "expiresIn", "success", "message");
    }

    /**
     * Reads the request from the web facade rather than from the context. When no web request
     * exists, no token is found and the reply is simply unauthenticated.
     */
    public static Map<String, Object> authVerifyUnifiedAuth(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        try {
            String jwtToken = null;
            String clientIp = null;
            WebFacade web = ec.getWeb();
            HttpServletRequest request = web == null ? null : web.getRequest();
            if (request != null) {
                String authHeader = request.getHeader("Authorization");
                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                    jwtToken = authHeader.substring(7);
                }
                // The remote address is passed to validateToken along with the token; outside a
                // web request both stay null.
                clientIp = request.getRemoteAddr();
            }
            if (jwtToken != null) {
                JwtUtil.ValidationResult result = JwtUtil.validateToken(jwtToken, clientIp);
                if (result.isValid()) {
                    ctx.put("authenticated", true);
                    ctx.put("userId", result.getUserId());
                    // The username is looked up in the user account entity with authorization
                    // checks disabled; a missing row leaves username null while authenticated
                    // stays true.
                    EntityValue userAccount = ec.getEntity().find("cyrono.security.UserAccount")
                            .condition("userId", result.getUserId()).disableAuthz().one();
                    ctx.put("username", userAccount == null ? null : userAccount.get("username"));
                    ctx.put("authMethod", "JWT");
                    ctx.put("message", "JWT authentication successful");
                    ec.getLogger().info("JWT verification successful for user: " + ctx.get("username"));
                } else {
                    // On rejection the validator's message is returned as is, and userId and
                    // username are not written, so earlier context values under those keys pass
                    // through the snapshot.
                    ctx.put("authenticated", false);
                    ctx.put("authMethod", "JWT");
                    ctx.put("message", result.getMessage());
                    ec.getLogger().warn("JWT verification failed: " + result.getMessage());
                }
            } else {
                ctx.put("authenticated", false);
                ctx.put("message", "No JWT token provided");
                ec.getLogger().debug("No JWT token found in request");
            }
        } catch (Exception e) {
            ec.getLogger().error("JWT verification failed", e);
            ctx.put("authenticated", false);
            ctx.put("message", "Authentication verification failed: " + e.getMessage());
        }
        return snapshot(ctx, "authenticated", "userId", "username", "authMethod", "message");
    }

    /**
     * Revokes the bearer token if one is present, then logs the user out; revokeToken returning
     * false only skips the log line, and the reply is still success.
     */
    public static Map<String, Object> authLogoutUnifiedAuth(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        try {
            String jwtToken = null;
            WebFacade web = ec.getWeb();
            HttpServletRequest request = web == null ? null : web.getRequest();
            if (request != null) {
                String authHeader = request.getHeader("Authorization");
                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                    jwtToken = authHeader.substring(7);
                }
            }
            if (jwtToken != null) {
                boolean revoked = JwtUtil.revokeToken(jwtToken);
                if (revoked) {
                    ec.getLogger().info("JWT token revoked during logout");
                }
            }
            // logoutUser runs whether or not a token was found or revoked.
            ec.getUser().logoutUser();
            ctx.put("success", true);
            ctx.put("message", "Logout successful");
            ec.getLogger().info("Unified logout successful");
        } catch (Exception e) {
            ec.getLogger().error("Logout failed", e);
            ctx.put("success", false);
            ctx.put("message", "Logout failed: " + e.getMessage());
        }
        return snapshot(ctx, "success", "message");
    }

    /**
     * Mints a token pair for the context's userId without checking credentials. The Class.forName
     * probe lets a missing JwtUtil class be reported as infrastructure not available rather than
     * as a generic failure. Any other exception lands in the outer catch, which logs only at debug
     * level. Both failure paths null out all three token keys.
     */
    public static Map<String, Object> generateAccessToken(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object userId = ctx.get("userId");
        try {
            String clientIp = clientIp(ec);
            try {
                Class.forName("org.cyrono.jwt.JwtUtil");
                JwtUtil.TokenPair tokenPair = JwtUtil.generateTokenPair(asString(userId), clientIp);
                ctx.put("accessToken", tokenPair.getAccessToken());
                ctx.put("refreshToken", tokenPair.getRefreshToken());
                ctx.put("expiresIn", tokenPair.getExpiresIn());
                ctx.put("success", true);
                ctx.put("message", "JWT token generated successfully");
                ec.getLogger().info("JWT token generated for authenticated user: " + userId);
            } catch (ClassNotFoundException cnfe) {
                ec.getLogger().warn("JwtUtil not available, JWT token generation skipped for user: " + userId);
                ctx.put("success", false);
                ctx.put("message", "JWT infrastructure not available");
                ctx.put("accessToken", null);
                ctx.put("refreshToken", null);
                ctx.put("expiresIn", null);
            }
        } catch (Exception e) {
            ec.getLogger().debug("JWT token generation failed for user: " + userId + ", error: " + e.getMessage());
            ctx.put("success", false);
            ctx.put("message", "Token generation failed: " + e.getMessage());
            ctx.put("accessToken", null);
            ctx.put("refreshToken", null);
            ctx.put("expiresIn", null);
        }
        return snapshot(ctx, "accessToken", "refreshToken", "expiresIn", "success", "message");
    }

    public static Map<String, Object> cleanupExpiredTokens(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        try {
            // The count is the difference in revokedTokens size before and after
            // cleanupRevokedTokens: with 120 entries before and 95 after, tokensCleanedUp is 25.
            int initialSize = JwtUtil.revokedTokens.size();
            JwtUtil.cleanupRevokedTokens();
            int finalSize = JwtUtil.revokedTokens.size();
            int tokensCleanedUp = initialSize - finalSize;
            ctx.put("tokensCleanedUp", tokensCleanedUp);
            String message = "Cleaned up " + tokensCleanedUp + " expired tokens. Remaining: " + finalSize;
            ctx.put("message", message);
            ec.getLogger().info("JWT token cleanup completed: " + message);
        } catch (Exception e) {
            ec.getLogger().error("JWT token cleanup failed", e);
            ctx.put("tokensCleanedUp", 0);
            ctx.put("message", "Token cleanup failed: " + e.getMessage());
        }
        return snapshot(ctx, "tokensCleanedUp", "message");
    }

    public static Map<String, Object> getJwtConfiguration(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        try {
            // tokenCounts is a one-entry map holding the size of revokedTokens. On failure only
            // success=false is set, so the snapshot omits the other keys or passes through values
            // already in the context.
            ctx.put("algorithmInfo", JwtUtil.getAlgorithmInfo());
            ctx.put("securityInfo", JwtUtil.getSecurityInfo());
            Map<String, Object> tokenCounts = new LinkedHashMap<>();
            tokenCounts.put("revokedTokens", JwtUtil.revokedTokens.size());
            ctx.put("tokenCounts", tokenCounts);
            ctx.put("success", true);
            ec.getLogger().debug("JWT configuration retrieved successfully");
        } catch (Exception e) {
            ec.getLogger().error("Failed to retrieve JWT configuration", e);
            ctx.put("success", false);
        }
        return snapshot(ctx, "algorithmInfo", "securityInfo", "tokenCounts", "success");
    }

    /**
     * Reports tokensRevoked as 0 along with success, then requests an audit record through an
     * async create call on the audit log entity. An exception thrown while building or issuing
     * that call lands in the catch and turns the reply into a failure.
     */
    public static Map<String, Object> revokeUserTokens(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object userId = ctx.get("userId");
        try {
            ctx.put("tokensRevoked", 0);
            JwtUtil.revokedTokens.size();
            ctx.put("success", true);
            ctx.put("message", "User token revocation initiated for userId: " + userId);
            ec.getLogger().warn("All tokens revoked for user: " + userId);
            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("auditDate", ec.getUser().getNowTimestamp());
            parameters.put("userId", userId);
            parameters.put("artifactName", "JWT.revokeUserTokens");
            parameters.put("artifactType", "AT_SERVICE");
            parameters.put("actionDetail", "All JWT tokens revoked for security reasons");
            parameters.put("wasError", "N");
            ec.getService().async().name("create", "cyrono.entity.EntityAuditLog").parameters(parameters).call();
        } catch (Exception e) {
            ec.getLogger().error("Failed to revoke user tokens for " + userId, e);
            ctx.put("tokensRevoked", 0);
            ctx.put("success", false);
            ctx.put("message", "Token revocation failed: " + e.getMessage());
        }
        return snapshot(ctx, "tokensRevoked", "success", "message");
    }

    /**
     * Runs independent checks, each appending a row of check, status and message. Secret and
     * algorithm failures mark the result UNHEALTHY, while the revoked-token count can only warn.
     * An exception outside those inner catches yields status ERROR, and the checks gathered so far
     * are still returned.
     */
    public static Map<String, Object> checkJwtSecurity(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Map<String, Object>> checks = new ArrayList<>();
        boolean overallHealthy = true;
        try {
            try {
                JwtUtil.getJwtSecret();
                checks.add(check("JWT Secret", "OK", "JWT secret is properly configured"));
            } catch (Exception e) {
                checks.add(check("JWT Secret", "FAIL", "JWT secret not configured: " + e.getMessage()));
                overallHealthy = false;
            }

            try {
                String algoInfo = JwtUtil.getAlgorithmInfo();
                checks.add(check("Algorithm", "OK", algoInfo));
            } catch (Exception e) {
                checks.add(check("Algorithm", "FAIL", "Algorithm configuration error: " + e.getMessage()));
                overallHealthy = false;
            }

            int revokedSize = JwtUtil.revokedTokens.size();
            // Only counts strictly above 10000 warn: 10000 entries report OK and 10001 report
            // WARN. WARN never changes overallHealthy.
            if (revokedSize > 10000) {
                checks.add(check("Revoked Tokens", "WARN",
                        "Large number of revoked tokens (" + revokedSize + "). Consider cleanup."));
            } else {
                checks.add(check("Revoked Tokens", "OK", "Revoked tokens: " + revokedSize));
            }

            ctx.put("overallStatus", overallHealthy ? "HEALTHY" : "UNHEALTHY");
            ctx.put("healthStatus", "JWT security health check completed");
        } catch (Exception e) {
            checks.add(check("Health Check", "FAIL", "Health check failed: " + e.getMessage()));
            ctx.put("overallStatus", "ERROR");
            ctx.put("healthStatus", "Health check encountered errors");
        }
        // checks is written after the try so it is returned on every path, including ERROR.
        ctx.put("checks", checks);
        return snapshot(ctx, "healthStatus", "checks", "overallStatus");
    }

    /**
     * Row keys keep insertion order, so every row lists check, status and message in that order.
     */
    private static Map<String, Object> check(String name, String status, String message) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("check", name);
        row.put("status", status);
        row.put("message", message);
        return row;
    }

    /** The web request's address; without one (REST callers), the context's clientIp. */
    private static String clientIp(ExecutionContext ec) {
        WebFacade web = ec.getWeb();
        HttpServletRequest request = web == null ? null : web.getRequest();
        // A present request wins even when the context also holds clientIp; when neither exists,
        // the result is null.
        return request == null ? asString(ec.getContext().get("clientIp")) : request.getRemoteAddr();
    }

    /**
     * Builds a flat JSON object from alternating key and value arguments, so an odd count throws
     * ArrayIndexOutOfBoundsException at the last key. Numbers and booleans are written bare, null
     * as null, and anything else as a quoted string. Example: ("alg","HS256","exp",4600L) gives
     * {"alg":"HS256","exp":4600}.
     */
    private static String jwtJson(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(pairs[i]).append('"').append(':');
            Object value = pairs[i + 1];
            if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else if (value == null) {
                sb.append("null");
            } else {
                // Backslashes are doubled before quotes are escaped; in the other order, the
                // backslash added for each quote would be doubled too.
                sb.append('"').append(String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return sb.append('}').toString();
    }

    /**
     * Uses the URL-safe alphabet with padding stripped, so 5 input bytes encode to 7 characters
     * instead of 8 with a trailing =.
     */
    private static String b64(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Same encoding for raw bytes such as the MAC output; a 32-byte HMAC-SHA256 result becomes 43
     * characters.
     */
    private static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String asString(Object value) {
        // Null stays null instead of becoming the text "null", so an absent context value reaches
        // callers as null.
        return value == null ? null : value.toString();
    }

    /**
     * Copies only the listed keys that are present in ctx, in the listed order; a key stored with
     * a null value is kept, while an absent key is left out.
     */
    private static Map<String, Object> snapshot(Map<String, Object> ctx, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) if (ctx.containsKey(key)) out.put(key, ctx.get(key));
        return out;
    }
}
