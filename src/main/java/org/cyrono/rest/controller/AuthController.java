/*
 * Serves the authentication, profile, avatar and user-settings HTTP endpoints by binding handlers
 * to a Router. Login, register, token refresh and the OAuth/WeChat paths are registered as public
 * routes, and the rest go through the router's get, post and put. Each handler reads fields from
 * the body or headers, often accepting several alternative key names through firstNonBlank, and
 * then calls AuthService. Token-issuing calls return an AuthResult that writeAuthResult renders.
 * The other calls return a map that writeApi renders, and both renderers turn error codes into
 * HTTP statuses with mapErrorCodeToStatus. Handlers that need a signed-in user call requireUser
 * first and stop if it has already answered 401.
 */
package org.cyrono.rest.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.api.ApiResponse;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.AuthService;

/**
 * Auth module REST endpoints.
 */
public class AuthController {

    private final AuthService authService;

    public AuthController(AuthService authService) {
        this.authService = authService;
    }

    /**
     * Alternate spellings such as refresh and refresh-token, or oauth/github and github, are bound
     * to the same handler, so either path behaves identically.
     */
    public void register(Router router) {
        router.publicRoute("POST", "/api/v1/auth/login", this::login);
        router.publicRoute("POST", "/api/v1/auth/register", this::registerUser);
        router.publicRoute("POST", "/api/v1/auth/refresh", this::refresh);
        router.publicRoute("POST", "/api/v1/auth/refresh-token", this::refresh);
        router.post("/api/v1/auth/logout", this::logout);
        router.get("/api/v1/auth/me", this::me);
        router.get("/api/v1/auth/profile", this::getProfile);
        router.put("/api/v1/auth/profile", this::updateProfile);
        router.post("/api/v1/auth/change-password", this::changePassword);
        router.post("/api/v1/auth/avatar", this::saveAvatar);

        router.publicRoute("GET", "/api/v1/auth/oauth/github/url", this::oauthGithubUrl);
        router.publicRoute("POST", "/api/v1/auth/oauth/github", this::oauthGithub);
        router.publicRoute("GET", "/api/v1/auth/github/url", this::oauthGithubUrl);
        router.publicRoute("POST", "/api/v1/auth/github", this::oauthGithub);

        router.publicRoute("GET", "/api/v1/auth/oauth/google/url", this::oauthGoogleUrl);
        router.publicRoute("POST", "/api/v1/auth/oauth/google", this::oauthGoogle);
        router.publicRoute("GET", "/api/v1/auth/google/url", this::oauthGoogleUrl);
        router.publicRoute("POST", "/api/v1/auth/google", this::oauthGoogle);

        router.publicRoute("GET", "/api/v1/auth/wechat/qrcode", this::wechatQrcode);
        router.publicRoute("GET", "/api/v1/auth/wechat/status", this::wechatStatus);

        router.get("/api/v1/user-settings", this::getUserSettings);
        router.put("/api/v1/user-settings", this::updateUserSettings);
    }

    /**
     * Either username or email is accepted as the login name, and username wins when both are
     * non-blank. A value that is whitespace after trimming counts as missing and yields 400 before
     * AuthService is called.
     */
    private void login(RequestContext ctx) {
        Map<String, Object> body = ctx.bodyAsMap();
        String username = firstNonBlank(asString(body.get("username")), asString(body.get("email")));
        String password = asString(body.get("password"));

        if (isBlank(username) || isBlank(password)) {
            ctx.error(400, "VALIDATION_ERROR", "username and password are required");
            return;
        }

        AuthService.AuthResult result = authService.login(username, password, ctx.clientIp());
        writeAuthResult(ctx, result);
    }

    /**
     * No local validation is done here. writeApi answers 201 unless the service map carries
     * success=false.
     */
    private void registerUser(RequestContext ctx) {
        Map<String, Object> body = ctx.bodyAsMap();
        String username = asString(body.get("username"));
        String password = asString(body.get("password"));
        // When neither passwordVerify nor passwordConfirm is sent, password itself becomes the
        // verify value, so both arguments are equal.
        String passwordVerify = firstNonBlank(
                asString(body.get("passwordVerify")),
                asString(body.get("passwordConfirm")),
                password
        );
        String email = firstNonBlank(asString(body.get("emailAddress")), asString(body.get("email")));
        String fullName = firstNonBlank(asString(body.get("userFullName")), asString(body.get("fullName")));

        writeApi(ctx, authService.register(username, password, passwordVerify, email, fullName, ctx.clientIp()), 201);
    }

    /**
     * A refreshToken in the body takes precedence over the X-Refresh-Token header.
     */
    private void refresh(RequestContext ctx) {
        Map<String, Object> body = ctx.bodyAsMap();
        String refreshToken = firstNonBlank(
                asString(body.get("refreshToken")),
                ctx.header("X-Refresh-Token")
        );

        if (isBlank(refreshToken)) {
            ctx.error(400, "VALIDATION_ERROR", "refreshToken is required");
            return;
        }

        writeAuthResult(ctx, authService.refresh(refreshToken, ctx.clientIp()));
    }

    private void logout(RequestContext ctx) {
        Map<String, Object> body = ctx.bodyAsMap();
        String authorization = ctx.header("Authorization");

        String accessToken = null;
        // The "Bearer " prefix is matched case-insensitively over its seven characters, so "bearer
        // abc " yields "abc". Without such a header, accessToken stays null and is still passed to
        // logout.
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            accessToken = authorization.substring(7).trim();
        }

        String refreshToken = asString(body.get("refreshToken"));
        // Whatever the service returns, the reply is 200 with loggedOut true. revoked carries the
        // service's boolean.
        boolean revoked = authService.logout(accessToken, refreshToken);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("loggedOut", true);
        data.put("revoked", revoked);
        ctx.json(200, ApiResponse.success(data));
    }

    /**
     * The same 401 check as requireUser applies here. Unlike getProfile, the service map is sent
     * with 200 as-is, because writeApi is not used to inspect it.
     */
    private void me(RequestContext ctx) {
        String userId = ctx.userId();
        if (userId == null || userId.isBlank()) {
            ctx.json(401, ApiResponse.error(401, "AUTHENTICATION_REQUIRED", "Authentication required"));
            return;
        }

        ctx.json(200, authService.getProfile(userId));
    }

    private void getProfile(RequestContext ctx) {
        String userId = requireUser(ctx);
        if (userId == null) {
            return;
        }
        writeApi(ctx, authService.getProfile(userId), 200);
    }

    private void updateProfile(RequestContext ctx) {
        String userId = requireUser(ctx);
        if (userId == null) {
            return;
        }
        writeApi(ctx, authService.updateProfile(userId, ctx.bodyAsMap()), 200);
    }

    /**
     * newPasswordVerify is preferred over newPasswordConfirm. Unlike registration, there is no
     * fallback to newPassword, so the confirmation may be null.
     */
    private void changePassword(RequestContext ctx) {
        String userId = requireUser(ctx);
        if (userId == null) {
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        writeApi(ctx,
                authService.changePassword(
                        userId,
                        asString(body.get("currentPassword")),
                        asString(body.get("newPassword")),
                        firstNonBlank(asString(body.get("newPasswordVerify")), asString(body.get("newPasswordConfirm")))
                ),
                200);
    }

    /**
     * Image data and a URL (avatarUrl, else url) are both forwarded and either may be null. The
     * service gets all three values.
     */
    private void saveAvatar(RequestContext ctx) {
        String userId = requireUser(ctx);
        if (userId == null) {
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        writeApi(ctx,
                authService.saveAvatar(
                        userId,
                        asString(body.get("imageData")),
                        firstNonBlank(asString(body.get("avatarUrl")), asString(body.get("url"))),
                        asString(body.get("filename"))
                ),
                200);
    }

    private void getUserSettings(RequestContext ctx) {
        String userId = requireUser(ctx);
        if (userId == null) {
            return;
        }
        writeApi(ctx, authService.getUserSettings(userId), 200);
    }

    private void updateUserSettings(RequestContext ctx) {
        String userId = requireUser(ctx);
        if (userId == null) {
            return;
        }
        writeApi(ctx, authService.updateUserSettings(userId, ctx.bodyAsMap()), 200);
    }

    private void oauthGithubUrl(RequestContext ctx) {
        oauthNotConfigured(ctx, "github");
    }

    private void oauthGithub(RequestContext ctx) {
        oauthNotConfigured(ctx, "github");
    }

    private void oauthGoogleUrl(RequestContext ctx) {
        oauthNotConfigured(ctx, "google");
    }

    private void oauthGoogle(RequestContext ctx) {
        oauthNotConfigured(ctx, "google");
    }

    private void wechatQrcode(RequestContext ctx) {
        oauthNotConfigured(ctx, "wechat");
    }

    private void wechatStatus(RequestContext ctx) {
        oauthNotConfigured(ctx, "wechat");
    }

    /**
     * Every OAuth and WeChat route answers here with 501 and NOT_IMPLEMENTED, naming the provider
     * in the message.
     */
    private void oauthNotConfigured(RequestContext ctx, String provider) {
        ctx.json(501, ApiResponse.error(501, "NOT_IMPLEMENTED", "OAuth provider is not configured: " + provider));
    }

    /**
     * Returns the caller's id, or writes a 401 and returns null. Callers must return on null so
     * that no second response is written.
     */
    private String requireUser(RequestContext ctx) {
        String userId = ctx.userId();
        if (userId == null || userId.isBlank()) {
            ctx.json(401, ApiResponse.error(401, "AUTHENTICATION_REQUIRED", "Authentication required"));
            return null;
        }
        return userId;
    }

    /**
     * A null result becomes 500. A failed result takes its status from its error code, so
     * ACCOUNT_LOCKED gives 401 and an unknown code gives 500. On success the data map keeps
     * insertion order, tokenType is always "Bearer", and userId is added only when present.
     */
    private static void writeAuthResult(RequestContext ctx, AuthService.AuthResult result) {
        if (result == null) {
            ctx.error(500, "INTERNAL_ERROR", "Empty auth response");
            return;
        }

        if (!result.isSuccess()) {
            int status = mapErrorCodeToStatus(result.getErrorCode());
            ctx.json(status, ApiResponse.error(status, result.getErrorCode(), result.getErrorMessage()));
            return;
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("accessToken", result.getAccessToken());
        data.put("refreshToken", result.getRefreshToken());
        data.put("expiresIn", result.getExpiresIn());
        data.put("tokenType", "Bearer");
        if (result.getUserId() != null) {
            data.put("userId", result.getUserId());
        }

        ctx.json(200, ApiResponse.success(data));
    }

    /**
     * Only an explicit Boolean false under "success" counts as failure. A missing key or any other
     * value is sent with successStatus. On failure the status comes from error.httpStatus when it
     * is a number, else from error.code, else from a top-level errorCode string, else 500. For
     * example, {success:false, error:{code:"DUPLICATE_ERROR"}} gives 409. The result map itself is
     * the response body in both cases.
     */
    private static void writeApi(RequestContext ctx, Map<String, Object> result, int successStatus) {
        if (result == null) {
            ctx.error(500, "INTERNAL_ERROR", "Empty response");
            return;
        }

        if (Boolean.FALSE.equals(result.get("success"))) {
            int status = 500;
            Object errorObj = result.get("error");
            if (errorObj instanceof Map<?, ?> error) {
                if (error.get("httpStatus") instanceof Number n) {
                    status = n.intValue();
                } else {
                    status = mapErrorCodeToStatus(asString(error.get("code")));
                }
            } else if (result.get("errorCode") instanceof String code) {
                status = mapErrorCodeToStatus(code);
            }
            ctx.json(status, result);
            return;
        }

        ctx.json(successStatus, result);
    }

    /**
     * Null and unrecognised codes map to 500. ACCOUNT_LOCKED and TOKEN_EXPIRED share 401 with
     * AUTHENTICATION_REQUIRED.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) {
            return 500;
        }
        return switch (errorCode) {
            case "VALIDATION_ERROR" -> 400;
            case "AUTHENTICATION_REQUIRED", "ACCOUNT_LOCKED", "TOKEN_EXPIRED" -> 401;
            case "FORBIDDEN" -> 403;
            case "RESOURCE_NOT_FOUND" -> 404;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }

    /**
     * Returns the first argument that is neither null nor whitespace, untrimmed, or null when none
     * qualifies.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Non-string body values such as numbers become their String.valueOf text. Nothing is trimmed,
     * so blank checks happen in the callers.
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
