/*
 * Handles a caller's own account: password login and token refresh go through the JWT services,
 * while registration, profile, password, avatar and settings changes read and write the user
 * account and preference entities directly. Every database path obtains a fresh ExecutionContext
 * and turns authorization off unless it already was. In finally it restores that state and
 * destroys the context. The account operations share withAccount, which opens a transaction, loads
 * the account by userId and commits or rolls back according to the envelope the work returns.
 * Login and refresh return AuthResult, and a null factory yields a service-unavailable result
 * instead of a database call.
 */
package org.cyrono.rest.service;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.cyrono.api.ApiResponse;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;
import org.cyrono.jwt.JwtAuthService;
import org.cyrono.jwt.JwtUtil;
import org.cyrono.jwt.JwtXmlServicesJava;
import org.cyrono.util.ContextStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Account self-service behind AuthController: login, registration, token refresh and logout
 * (through JwtXmlServicesJava and JwtUtil), and the caller's own profile, password, avatar and
 * settings. Map results are ApiResponse envelopes.
 */
public class AuthService {
    private static final Logger logger = LoggerFactory.getLogger(AuthService.class);
    /**
     * Entity names used for every account and preference lookup; preference rows are keyed by
     * userId together with preferenceKey.
     */
    private static final String USER_ACCOUNT = "cyrono.security.UserAccount";
    private static final String USER_PREFERENCE = "cyrono.security.UserPreference";

    /**
     * May be null; login, refresh, register and every withAccount operation check it and answer
     * SERVICE_UNAVAILABLE instead of touching the database, while logout never uses it.
     */
    private final ExecutionContextFactory ecf;

    public AuthService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    // ─── Tokens ───────────────────────────────────────────────────────────────

    /** Logs in by username, or by email address when no account has that username. */
    public AuthResult login(String username, String password, String clientIp) {
        // Checked before a context is created, so a missing factory never reaches the finally
        // block that destroys one.
        if (ecf == null) return AuthResult.failure("SERVICE_UNAVAILABLE", "Authentication service is unavailable");
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz returns whether authorization was already off; the finally block re-enables
        // it only when this call turned it off, so a caller that had disabled it keeps that state.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue account = findAccount(ec, "username", username);
            // The same input is tried as an email address, so one login field accepts either. An
            // unknown account and a wrong password produce the same code and message, so the reply
            // does not tell them apart.
            if (account == null) account = findAccount(ec, "emailAddress", username);
            if (account == null) return AuthResult.failure("AUTHENTICATION_REQUIRED", "Invalid username or password");
            // A disabled account is refused before the password is checked, so its password is
            // never passed to the JWT service.
            if ("Y".equals(account.getString("disabled"))) {
                return AuthResult.failure("ACCOUNT_LOCKED", "Account is disabled");
            }
            // The account's stored username is passed rather than the typed value, so an email
            // login authenticates as the matching username.
            Map<String, Object> result = callJwtService(ec, clientIp, Map.of(
                    "username", account.getString("username"), "password", password), "login");
            if (!Boolean.TRUE.equals(result.get("success"))) {
                // Errors recorded by the failed login are cleared; only the generic failure below
                // reaches the caller.
                ec.getMessage().clearErrors();
                return AuthResult.failure("AUTHENTICATION_REQUIRED", "Invalid username or password");
            }
            // userId comes from the account found here, not from the token map the JWT service
            // returned.
            return AuthResult.success(result, account.getString("userId"));
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // Runs on every exit path, including the early failure returns above.
            ec.destroy();
        }
    }

    /**
     * Unlike login, refresh leaves authorization as it is and looks up no account; the JWT refresh
     * service alone decides validity.
     */
    public AuthResult refresh(String refreshToken, String clientIp) {
        if (ecf == null) return AuthResult.failure("SERVICE_UNAVAILABLE", "Authentication service is unavailable");
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            Map<String, Object> result = callJwtService(ec, clientIp, Map.of("refreshToken", refreshToken), "refresh");
            if (!Boolean.TRUE.equals(result.get("success"))) {
                // On failure the token itself is examined: an expired token yields TOKEN_EXPIRED,
                // any other failure AUTHENTICATION_REQUIRED.
                return JwtUtil.isTokenExpired(refreshToken)
                        ? AuthResult.failure("TOKEN_EXPIRED", "Refresh token has expired")
                        : AuthResult.failure("AUTHENTICATION_REQUIRED", "Invalid refresh token");
            }
            // The userId is read by validating the freshly issued access token against the same
            // clientIp.
            String userId = JwtUtil.validateToken((String) result.get("accessToken"), clientIp).getUserId();
            return AuthResult.success(result, userId);
        } finally {
            ec.destroy();
        }
    }

    /** Revokes whichever tokens are given; true when at least one was revoked. */
    public boolean logout(String accessToken, String refreshToken) {
        // A null token is skipped. The refresh token is tried even when the access token was
        // already revoked, because it is checked in a separate statement. Example: access revoked
        // and refresh unknown gives true; both unknown gives false.
        boolean revoked = accessToken != null && JwtAuthService.logout(accessToken);
        if (refreshToken != null && JwtAuthService.logout(refreshToken)) revoked = true;
        return revoked;
    }

    /** Runs a JwtXmlServicesJava service with the given parameters in a context level of its own. */
    private static Map<String, Object> callJwtService(ExecutionContext ec, String clientIp,
                                                      Map<String, Object> parameters, String action) {
        // The parameters go on a new context level so they do not mix with variables already on
        // the stack; the pop in finally removes them even when the service throws.
        ContextStack cs = ec.getContext();
        cs.push();
        try {
            cs.putAll(parameters);
            // Put after putAll, so this clientIp always replaces a clientIp key passed in
            // parameters.
            cs.put("clientIp", clientIp);
            // Any action other than "login" runs the refresh service.
            return "login".equals(action) ? JwtXmlServicesJava.authLoginUnifiedAuth(ec)
                    : JwtXmlServicesJava.authRefreshAuthToken(ec);
        } finally {
            cs.pop();
        }
    }

    // ─── Registration ─────────────────────────────────────────────────────────

    public Map<String, Object> register(String username, String password, String passwordVerify, String email,
                                        String fullName, String clientIp) {
        // Input is validated before a context is opened, so rejected requests cost no database
        // work. The username is trimmed below, but the password is compared and stored exactly as
        // given.
        if (isBlank(username)) return ApiResponse.error(400, "VALIDATION_ERROR", "username is required");
        if (isBlank(password)) return ApiResponse.error(400, "VALIDATION_ERROR", "password is required");
        if (!password.equals(passwordVerify)) {
            return ApiResponse.error(400, "VALIDATION_ERROR", "password and passwordVerify do not match");
        }
        if (ecf == null) return ApiResponse.error(503, "SERVICE_UNAVAILABLE", "Authentication service is unavailable");
        String name = username.trim();
        // A blank email is stored as null and also skips the email duplicate check below.
        String emailAddress = isBlank(email) ? null : email.trim();
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            // Duplicate checks run before the transaction starts, so a 409 returns with nothing to
            // roll back.
            if (findAccount(ec, "username", name) != null) {
                return ApiResponse.error(409, "DUPLICATE_ERROR", "Username is already in use");
            }
            if (emailAddress != null && findAccount(ec, "emailAddress", emailAddress) != null) {
                return ApiResponse.error(409, "DUPLICATE_ERROR", "Email address is already in use");
            }
            // began is true only when this call started the transaction, so the commit and
            // rollbacks below act only on a transaction this method owns.
            began = ec.getTransaction().begin(null);
            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("username", name);
            parameters.put("newPassword", password);
            parameters.put("newPasswordVerify", passwordVerify);
            parameters.put("emailAddress", emailAddress);
            parameters.put("userFullName", isBlank(fullName) ? null : fullName.trim());
            Map<String, Object> created = ec.getService().sync()
                    .name("org.cyrono.impl.UserServices.create#UserAccount").parameters(parameters).call();
            // The create service can signal failure through message errors or by returning no
            // userId; either way the errors become the 400 message and are cleared before the
            // rollback.
            if (ec.getMessage().hasError() || created == null || created.get("userId") == null) {
                String message = ec.getMessage().hasError() ? ec.getMessage().getErrorsString() : "Account was not created";
                ec.getMessage().clearErrors();
                if (began) ec.getTransaction().rollback("Registration failed", null);
                began = false;
                return ApiResponse.error(400, "VALIDATION_ERROR", message);
            }
            if (began) ec.getTransaction().commit();
            // Reset after the commit so a failure during token generation reaches the catch
            // without a rollback of the account just committed.
            began = false;

            String userId = created.get("userId").toString();
            // Tokens are issued directly for the new userId rather than through the login service,
            // so the reply logs the user in without a second password check.
            JwtUtil.TokenPair tokens = JwtUtil.generateTokenPair(userId, clientIp);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("userId", userId);
            data.put("username", name);
            data.put("emailAddress", emailAddress);
            // Reads back the trimmed full name, or null, that was placed in parameters above.
            data.put("userFullName", parameters.get("userFullName"));
            data.put("accessToken", tokens.getAccessToken());
            data.put("refreshToken", tokens.getRefreshToken());
            data.put("expiresIn", tokens.getExpiresIn());
            data.put("tokenType", "Bearer");
            return ApiResponse.success(data);
        } catch (RuntimeException e) {
            if (began) ec.getTransaction().rollback("Registration failed", e);
            logger.error("Registration failed for {}", name, e);
            return ApiResponse.error(500, "INTERNAL_ERROR", "Registration failed");
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ─── Own account ──────────────────────────────────────────────────────────

    public Map<String, Object> getProfile(String userId) {
        // Nothing is written here; withAccount only supplies the loaded account for the profile
        // map.
        return withAccount(userId, (ec, account) -> ApiResponse.success(profile(ec, account)));
    }

    /** Updates userFullName and emailAddress; other keys are ignored. */
    public Map<String, Object> updateProfile(String userId, Map<String, Object> body) {
        return withAccount(userId, (ec, account) -> {
            Map<String, Object> input = body == null ? Map.of() : body;
            // userFullName takes precedence over the fullName alias, and a key present with a null
            // value clears the stored name.
            if (input.containsKey("userFullName") || input.containsKey("fullName")) {
                Object fullName = input.containsKey("userFullName") ? input.get("userFullName") : input.get("fullName");
                account.set("userFullName", fullName == null ? null : fullName.toString().trim());
            }
            // emailAddress likewise takes precedence over email; a missing, null or blank address
            // leaves the stored one unchanged.
            Object email = input.containsKey("emailAddress") ? input.get("emailAddress") : input.get("email");
            if (email != null && !email.toString().isBlank()) {
                String emailAddress = email.toString().trim();
                EntityValue other = findAccount(ec, "emailAddress", emailAddress);
                // Finding the caller's own account by the same address is not a conflict. On a
                // conflict the method returns before update, so a name change set above is not
                // stored.
                if (other != null && !userId.equals(other.getString("userId"))) {
                    return ApiResponse.error(409, "DUPLICATE_ERROR", "Email address is already in use");
                }
                account.set("emailAddress", emailAddress);
            }
            // update runs even when the body held no recognised key.
            account.update();
            return ApiResponse.success(profile(ec, account));
        });
    }

    public Map<String, Object> changePassword(String userId, String currentPassword, String newPassword,
                                              String newPasswordVerify) {
        // Checked before any context is opened.
        if (isBlank(currentPassword) || isBlank(newPassword)) {
            return ApiResponse.error(400, "VALIDATION_ERROR", "currentPassword and newPassword are required");
        }
        // A null newPasswordVerify skips the match check, while an empty one always fails it,
        // since newPassword is never blank at this point.
        if (newPasswordVerify != null && !newPassword.equals(newPasswordVerify)) {
            return ApiResponse.error(400, "VALIDATION_ERROR", "newPassword and newPasswordVerify do not match");
        }
        return withAccount(userId, (ec, account) -> {
            // The current password must match before the new one is set; on mismatch nothing is
            // written.
            if (!PasswordSupport.matches(ec, account, currentPassword)) {
                return ApiResponse.error(400, "VALIDATION_ERROR", "Current password is incorrect");
            }
            PasswordSupport.setPassword(ec, account, newPassword);
            account.update();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("userId", userId);
            data.put("passwordChanged", Boolean.TRUE);
            return ApiResponse.success(data);
        });
    }

    /**
     * Stores the avatar as the user's {@code avatarUrl} preference: the given URL, or the image
     * data as a base64 data URL.
     */
    public Map<String, Object> saveAvatar(String userId, String imageData, String avatarUrl, String filename) {
        String url;
        // avatarUrl is used when both it and imageData are given, and is stored trimmed.
        if (!isBlank(avatarUrl)) {
            url = avatarUrl.trim();
        } else if (!isBlank(imageData)) {
            String data = imageData.trim();
            // For a data URL only the part after the first comma is checked; any other input is
            // treated as bare base64.
            String base64 = data.startsWith("data:") && data.contains(",") ? data.substring(data.indexOf(',') + 1) : data;
            try {
                // Decoding only validates; the decoded bytes are discarded and the text itself is
                // stored. The MIME decoder accepts line breaks inside the data.
                Base64.getMimeDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                return ApiResponse.error(400, "VALIDATION_ERROR", "imageData is not valid base64");
            }
            // A data URL is kept exactly as given, while bare base64 gets a prefix whose type
            // comes from the filename. Example: filename "Me.JPG" with data "AAAA" gives
            // "data:image/jpeg;base64,AAAA".
            url = data.startsWith("data:") ? data : "data:" + imageType(filename) + ";base64," + base64;
        } else {
            return ApiResponse.error(400, "VALIDATION_ERROR", "imageData or avatarUrl is required");
        }
        // All input checks above run before withAccount, so invalid image input never opens a
        // context.
        return withAccount(userId, (ec, account) -> {
            storePreference(ec, userId, "avatarUrl", url);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("userId", userId);
            data.put("avatarUrl", url);
            return ApiResponse.success(data);
        });
    }

    /** All of the user's preferences as {@code {settings:{key:value}}}. */
    public Map<String, Object> getUserSettings(String userId) {
        return withAccount(userId, (ec, account) -> ApiResponse.success(settings(ec, userId)));
    }

    /** Stores each body entry as a preference; a null value removes it. */
    public Map<String, Object> updateUserSettings(String userId, Map<String, Object> body) {
        return withAccount(userId, (ec, account) -> {
            if (body != null) {
                for (Map.Entry<String, Object> entry : body.entrySet()) {
                    // Blank keys are skipped silently. Every other key is written as its value's
                    // toString, and a null value deletes that preference.
                    if (isBlank(entry.getKey())) continue;
                    storePreference(ec, userId, entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
            }
            // The reply lists all of the user's preferences after the writes, not only the keys
            // sent in the body.
            return ApiResponse.success(settings(ec, userId));
        });
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private interface AccountWork {
        /**
         * Work that withAccount runs with its open context and the loaded account; the envelope it
         * returns decides commit or rollback.
         */
        Map<String, Object> run(ExecutionContext ec, EntityValue account);
    }

    /** Runs work on the user's account inside a transaction; a failure envelope rolls it back. */
    private Map<String, Object> withAccount(String userId, AccountWork work) {
        // A blank userId is answered with 401 before a context is created.
        if (isBlank(userId)) return ApiResponse.error(401, "AUTHENTICATION_REQUIRED", "Authentication required");
        if (ecf == null) return ApiResponse.error(503, "SERVICE_UNAVAILABLE", "Authentication service is unavailable");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            began = ec.getTransaction().begin(null);
            // The cache is bypassed so the account that may be changed is read fresh from the
            // database.
            EntityValue account = ec.getEntity().find(USER_ACCOUNT).condition("userId", userId)
                    .useCache(false).disableAuthz().one();
            Map<String, Object> result = account == null
                    ? ApiResponse.error(404, "RESOURCE_NOT_FOUND", "User account not found")
                    : work.run(ec, account);
            if (began) {
                // Any envelope whose success is FALSE rolls back, so writes the work made before
                // returning an error are undone.
                if (Boolean.FALSE.equals(result.get("success"))) ec.getTransaction().rollback("Request failed", null);
                else ec.getTransaction().commit();
            }
            // Reset so the catch cannot roll back a transaction that has already ended.
            began = false;
            return result;
        } catch (RuntimeException e) {
            if (began) ec.getTransaction().rollback("Account request failed", e);
            logger.error("Account request failed for user {}", userId, e);
            return ApiResponse.error(500, "INTERNAL_ERROR", "Account request failed");
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private static EntityValue findAccount(ExecutionContext ec, String field, String value) {
        // A blank value returns null without a query, which login and register depend on for blank
        // input; the value is trimmed before matching.
        if (isBlank(value)) return null;
        return ec.getEntity().find(USER_ACCOUNT).condition(field, value.trim()).useCache(false).disableAuthz().one();
    }

    /** The account without any password field, plus its locale and avatar preferences. */
    private static Map<String, Object> profile(ExecutionContext ec, EntityValue account) {
        String userId = account.getString("userId");
        // Only the fields listed below are copied, which keeps password data out of the result.
        // locale and avatarUrl come from preference rows and are null when not set.
        Map<String, Object> prefs = preferences(ec, userId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", userId);
        data.put("username", account.getString("username"));
        data.put("emailAddress", account.getString("emailAddress"));
        data.put("userFullName", account.getString("userFullName"));
        data.put("partyId", account.getString("partyId"));
        data.put("disabled", account.getString("disabled"));
        data.put("locale", prefs.get("locale"));
        data.put("avatarUrl", prefs.get("avatarUrl"));
        return data;
    }

    private static Map<String, Object> settings(ExecutionContext ec, String userId) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", userId);
        data.put("settings", preferences(ec, userId));
        return data;
    }

    private static Map<String, Object> preferences(ExecutionContext ec, String userId) {
        Map<String, Object> prefs = new LinkedHashMap<>();
        // Ordered by preferenceKey, and the LinkedHashMap keeps that order in the reply.
        for (EntityValue pref : ec.getEntity().find(USER_PREFERENCE).condition("userId", userId)
                .orderBy("preferenceKey").useCache(false).disableAuthz().list()) {
            prefs.put(pref.getString("preferenceKey"), pref.getString("preferenceValue"));
        }
        return prefs;
    }

    /**
     * Writes one preference. A null value deletes the row if there is one, and deleting an absent
     * key does nothing. Otherwise the row is created or its value updated.
     */
    static void storePreference(ExecutionContext ec, String userId, String key, String value) {
        EntityValue pref = ec.getEntity().find(USER_PREFERENCE).condition("userId", userId)
                .condition("preferenceKey", key).useCache(false).disableAuthz().one();
        if (value == null) {
            if (pref != null) pref.delete();
        } else if (pref == null) {
            ec.getEntity().makeValue(USER_PREFERENCE)
                    .setAll(Map.of("userId", userId, "preferenceKey", key, "preferenceValue", value)).create();
        } else {
            pref.set("preferenceValue", value).update();
        }
    }

    private static String imageType(String filename) {
        // Matching uses the lowercased extension; a null filename or any other extension gives
        // image/png.
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".svg")) return "image/svg+xml";
        return "image/png";
    }

    private static boolean isBlank(String value) {
        // A whitespace-only string counts as blank.
        return value == null || value.trim().isEmpty();
    }

    /** Outcome of login or refresh: tokens on success, an error code and message otherwise. */
    public static final class AuthResult {
        private final boolean success;
        private final String errorCode;
        private final String errorMessage;
        private final String accessToken;
        private final String refreshToken;
        /**
         * Holds whatever type the JWT service returned for expiresIn.
         */
        private final Object expiresIn;
        private final String userId;

        private AuthResult(boolean success, String errorCode, String errorMessage, String accessToken,
                           String refreshToken, Object expiresIn, String userId) {
            this.success = success;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
            this.userId = userId;
        }

        /**
         * Token fields are copied from the JWT service result map; a missing key becomes null.
         */
        static AuthResult success(Map<String, Object> tokens, String userId) {
            return new AuthResult(true, null, null, (String) tokens.get("accessToken"),
                    (String) tokens.get("refreshToken"), tokens.get("expiresIn"), userId);
        }

        /**
         * Failures carry no tokens and no userId.
         */
        static AuthResult failure(String errorCode, String errorMessage) {
            return new AuthResult(false, errorCode, errorMessage, null, null, null, null);
        }

        public boolean isSuccess() { return success; }
        public String getErrorCode() { return errorCode; }
        public String getErrorMessage() { return errorMessage; }
        public String getAccessToken() { return accessToken; }
        public String getRefreshToken() { return refreshToken; }
        public Object getExpiresIn() { return expiresIn; }
        public String getUserId() { return userId; }
    }
}
