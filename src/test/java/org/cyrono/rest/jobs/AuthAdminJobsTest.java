/*
 * Exercises the auth and admin REST endpoints of a running server through the static
 * RestTestServer helpers, and checks status codes, response data and error codes. Each test
 * registers its own users under distinct names, so the tests can share one server without
 * colliding, and admin calls use the token from adminToken. expiredTokenPair signs tokens in this
 * JVM after briefly setting the JWT expiry system properties to zero. The admin test saves
 * application.properties before its config write and restores it afterwards, so state outside the
 * server is put back.
 */
package org.cyrono.rest.jobs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.cyrono.jwt.JwtUtil;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.login;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 4 (auth) and 5 (admin), token checks of JwtAuthMiddleware and RBAC by group permission. */
class AuthAdminJobsTest {

    /** Registers a user with the given name and password and returns its userId. */
    private static String register(String username, String password) {
        // Sends a complete registration with no bearer token: username, password, a matching
        // passwordVerify, an email built from the username and a full name.
        Response registered = post("/api/v1/auth/register", Map.of("username", username, "password", password,
                "passwordVerify", password, "email", username + "@example.com", "fullName", "User " + username), null);
        // The status is asserted before userId is read, with the body as the failure message, so a
        // refused registration fails here instead of handing back a meaningless id.
        assertEquals(201, registered.status(), registered.body());
        return registered.data().path("userId").asText();
    }

    /**
     * Uses path rather than get, so a body without an error object gives a code that simply fails
     * the caller's assertEquals instead of throwing.
     */
    private static String errorCode(Response response) {
        return response.json().path("error").path("code").asText();
    }

    /**
     * Walks one account through its life in a fixed order: register, login, me, profile update,
     * avatar, password change, login by email, refresh, logout, then the OAuth endpoints. The
     * order matters: the email login uses the renamed address and the second password, so both
     * earlier updates must have succeeded first.
     */
    @Test
    void authJobRegistersLogsInManagesOwnAccountRefreshesAndLogsOut() {
        String userId = register("auth.jobs.user", "First@Pass123");
        String token = login("auth.jobs.user", "First@Pass123");

        Response me = get("/api/v1/auth/me", token);
        assertEquals(200, me.status(), me.body());
        assertEquals(userId, me.data().path("userId").asText());

        Response updated = send("PUT", "/api/v1/auth/profile",
                Map.of("fullName", "Renamed User", "email", "renamed.auth.jobs@example.com"), token);
        assertEquals(200, updated.status(), updated.body());
        String png = Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The assertion on avatarUrl expects the data URL type to follow the filename me.jpg,
        // giving image/jpeg, with the Base64 payload sent back unchanged.
        Response avatar = post("/api/v1/auth/avatar", Map.of("imageData", png, "filename", "me.jpg"), token);
        assertEquals(200, avatar.status(), avatar.body());
        Response profile = get("/api/v1/auth/profile", token);
        assertEquals("Renamed User", profile.data().path("userFullName").asText());
        assertEquals("renamed.auth.jobs@example.com", profile.data().path("emailAddress").asText());
        assertEquals("data:image/jpeg;base64," + png, profile.data().path("avatarUrl").asText());

        // The request carries the current password plus a new one and its repetition; the refused
        // case in the next test sends the wrong current password without newPasswordVerify.
        Response changed = post("/api/v1/auth/change-password", Map.of("currentPassword", "First@Pass123",
                "newPassword", "Second@Pass123", "newPasswordVerify", "Second@Pass123"), token);
        assertEquals(200, changed.status(), changed.body());
        Response byEmail = post("/api/v1/auth/login",
                Map.of("email", "renamed.auth.jobs@example.com", "password", "Second@Pass123"), null);
        assertEquals(200, byEmail.status(), byEmail.body());
        assertEquals(userId, byEmail.data().path("userId").asText());

        // The refresh call has no bearer token and uses the refresh token from the email login;
        // the access token it returns must then be accepted by /me.
        Response refreshed = post("/api/v1/auth/refresh",
                Map.of("refreshToken", byEmail.data().path("refreshToken").asText()), null);
        assertEquals(200, refreshed.status(), refreshed.body());
        String newAccess = refreshed.data().path("accessToken").asText();
        assertEquals(200, get("/api/v1/auth/me", newAccess).status());

        // Logout must report revoked=true, and the same access token, still within its lifetime,
        // is then refused with 401, so revocation is checked apart from expiry.
        Response logout = post("/api/v1/auth/logout", Map.of(), newAccess);
        assertEquals(200, logout.status());
        assertTrue(logout.data().path("revoked").asBoolean());
        assertEquals(401, get("/api/v1/auth/me", newAccess).status(), "a logged-out token is refused");

        // Both OAuth providers are expected to answer 501 for the URL request and for the code
        // exchange, and the URL reply must name the provider.
        for (String provider : new String[]{"github", "google"}) {
            Response url = get("/api/v1/auth/oauth/" + provider + "/url", null);
            assertEquals(501, url.status());
            assertTrue(url.body().contains(provider));
            assertEquals(501, post("/api/v1/auth/" + provider, Map.of("code", "x"), null).status());
        }
    }

    /**
     * A wrong password and an unknown user both give 401, with AUTHENTICATION_REQUIRED for the
     * wrong password, while a login without a password gives 400.
     */
    @Test
    void wrongPasswordsAndDuplicateOrMismatchedRegistrationsAreRefused() {
        register("auth.jobs.wrong", "Right@Pass123");
        Response wrong = post("/api/v1/auth/login", Map.of("username", "auth.jobs.wrong", "password", "Wrong@Pass123"), null);
        assertEquals(401, wrong.status());
        assertEquals("AUTHENTICATION_REQUIRED", errorCode(wrong));
        assertEquals(401, post("/api/v1/auth/login", Map.of("username", "auth.jobs.nobody", "password", "x"), null).status());
        assertEquals(400, post("/api/v1/auth/login", Map.of("username", "auth.jobs.wrong"), null).status());

        String token = login("auth.jobs.wrong", "Right@Pass123");
        Response badCurrent = post("/api/v1/auth/change-password",
                Map.of("currentPassword", "Wrong@Pass123", "newPassword", "Other@Pass123"), token);
        assertEquals(400, badCurrent.status());
        login("auth.jobs.wrong", "Right@Pass123");

        // This request omits passwordVerify, email and fullName, yet 409 is expected, so the
        // duplicate username must be reported rather than a validation error.
        Response duplicate = post("/api/v1/auth/register", Map.of("username", "auth.jobs.wrong",
                "password", "Right@Pass123"), null);
        assertEquals(409, duplicate.status());
        Response mismatch = post("/api/v1/auth/register", Map.of("username", "auth.jobs.mismatch",
                "password", "Right@Pass123", "passwordVerify", "Other@Pass123"), null);
        assertEquals(400, mismatch.status());
    }

    /** A token pair for the administrator signed by the running program, both tokens already expired. */
    private static JwtUtil.TokenPair expiredTokenPair() {
        // port() is called only for its side effect, and before the expiry properties change; its
        // result is discarded.
        RestTestServer.port();
        String[] names = {"cyrono.jwt.access.expire.minutes", "cyrono.jwt.refresh.expire.days"};
        // The earlier values are kept, null when unset, because System.setProperty rejects a null
        // value; the finally block clears such properties instead.
        String[] previous = {System.getProperty(names[0]), System.getProperty(names[1])};
        try {
            // Both lifetimes are set to "0" while this pair is signed, so the access and refresh
            // tokens are expired from the start.
            for (String name : names) System.setProperty(name, "0");
            return JwtUtil.generateTokenPair(RestTestServer.adminUserId(), null);
        } finally {
            // Restoring in finally, even when generateTokenPair throws, keeps the zero lifetimes
            // from reaching tokens created later in this JVM.
            for (int i = 0; i < names.length; i++) {
                if (previous[i] == null) System.clearProperty(names[i]); else System.setProperty(names[i], previous[i]);
            }
        }
    }

    /**
     * Expired tokens must give TOKEN_EXPIRED and forged or misused ones AUTHENTICATION_REQUIRED:
     * an expired access token, a token with an altered payload, an access token sent as a refresh
     * token, and an expired refresh token.
     */
    @Test
    void expiredTamperedAndWrongTypeTokensAreRejected() {
        String adminToken = adminToken();
        JwtUtil.TokenPair expired = expiredTokenPair();
        Response expiredAnswer = get("/api/v1/auth/me", expired.getAccessToken());
        assertEquals(401, expiredAnswer.status());
        assertEquals("TOKEN_EXPIRED", errorCode(expiredAnswer));

        // The token is split into its three dot-separated parts. The payload is URL-decoded, the
        // quoted admin id is replaced with "OTHER", and the payload is re-encoded without padding
        // while the original signature is kept. If the quoted id were absent, replace would change
        // nothing and the token would stay valid, so the 401 depends on the id appearing as a JSON
        // string.
        String[] parts = adminToken.split("\\.");
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)
                .replace("\"" + RestTestServer.adminUserId() + "\"", "\"OTHER\"");
        String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        Response tamperedAnswer = get("/api/v1/auth/me", tampered);
        assertEquals(401, tamperedAnswer.status());
        assertEquals("AUTHENTICATION_REQUIRED", errorCode(tamperedAnswer));

        Response accessAsRefresh = post("/api/v1/auth/refresh", Map.of("refreshToken", adminToken), null);
        assertEquals(401, accessAsRefresh.status());
        assertEquals("AUTHENTICATION_REQUIRED", errorCode(accessAsRefresh));
        Response expiredRefresh = post("/api/v1/auth/refresh", Map.of("refreshToken", expired.getRefreshToken()), null);
        assertEquals(401, expiredRefresh.status());
        assertEquals("TOKEN_EXPIRED", errorCode(expiredRefresh));
    }

    /**
     * Covers the admin jobs in order: user search, disabling and re-enabling, password reset,
     * security and snapshot reads, a config write, and the user's own locale. The reset must come
     * after re-enabling, because the new password is proven by a login.
     */
    @Test
    void adminJobListsTogglesResetsSnapshotsConfigAndLocale() throws Exception {
        String admin = adminToken();
        String userId = register("admin.jobs.user", "First@Pass123");

        // The first row must be this user, so no other active user matching "admin.jobs" may sort
        // ahead of it.
        Response users = get("/api/v1/admin/users?q=admin.jobs&status=active", admin);
        assertEquals(200, users.status(), users.body());
        assertEquals("admin.jobs.user", users.data().path("data").path(0).path("username").asText());

        Response disabled = post("/api/v1/admin/users/" + userId + "/toggle-status", Map.of(), admin);
        assertEquals(200, disabled.status(), disabled.body());
        assertEquals("DISABLED", disabled.data().path("status").asText());
        // While disabled, a login with the correct password is expected to give ACCOUNT_LOCKED;
        // the last test expects ACCOUNT_INACTIVE for a token already held.
        Response locked = post("/api/v1/auth/login", Map.of("username", "admin.jobs.user", "password", "First@Pass123"), null);
        assertEquals(401, locked.status());
        assertEquals("ACCOUNT_LOCKED", errorCode(locked));
        // toggle-status flips the state, so the second call must return ACTIVE before the login
        // with the reset password can work.
        assertEquals("ACTIVE", post("/api/v1/admin/users/" + userId + "/toggle-status", Map.of(), admin)
                .data().path("status").asText());

        assertEquals(200, post("/api/v1/admin/users/" + userId + "/reset-password",
                Map.of("newPassword", "Reset@Pass123"), admin).status());
        String userToken = login("admin.jobs.user", "Reset@Pass123");

        Response security = get("/api/v1/admin/security", admin);
        assertEquals(200, security.status(), security.body());
        // At least the administrator and the user registered here exist; other tests add accounts
        // too, so only a lower bound is checked.
        assertTrue(security.data().path("summary").path("userAccountCount").asLong() >= 2);
        assertEquals("runtime-usage", get("/api/v1/admin/runtime-usage", admin).data().path("snapshot").asText());
        assertEquals("data-integration", get("/api/v1/admin/data-integration", admin).data().path("snapshot").asText());

        // The config write is expected to reach application.properties in the working directory.
        // Its bytes are saved first and written back in finally, or the file is deleted if it did
        // not exist before.
        Path file = Path.of("application.properties");
        boolean existed = Files.exists(file);
        byte[] before = existed ? Files.readAllBytes(file) : null;
        try {
            assertEquals(200, send("PUT", "/api/v1/admin/config", Map.of("log.level", "DEBUG"), admin).status());
            Response config = get("/api/v1/admin/config", admin);
            // The match is on the exact JSON text, so it depends on key coming before value and on
            // there being no spaces.
            assertTrue(config.body().contains("\"key\":\"log.level\",\"value\":\"DEBUG\""), config.body());
        } finally {
            if (existed) Files.write(file, before); else Files.deleteIfExists(file);
        }

        // The locale is set with the user's own token, not the admin's, and is read back through
        // that user's profile.
        Response locale = send("PUT", "/api/v1/admin/current-user/locale", Map.of("locale", "de_DE"), userToken);
        assertEquals(200, locale.status(), locale.body());
        assertEquals("de_DE", get("/api/v1/auth/profile", userToken).data().path("locale").asText());
    }

    /**
     * The administrator may not disable itself (403). A reset for an unknown user gives 404; a
     * reset without newPassword, an unknown status filter and a malformed locale each give 400.
     */
    @Test
    void adminRefusesDisablingAdministratorsUnknownUsersAndKeysOutsideTheWhitelist() {
        String admin = adminToken();
        Response self = post("/api/v1/admin/users/" + RestTestServer.adminUserId() + "/toggle-status", Map.of(), admin);
        assertEquals(403, self.status());
        assertEquals(404, post("/api/v1/admin/users/NO_SUCH_USER/reset-password",
                Map.of("newPassword", "Reset@Pass123"), admin).status());
        assertEquals(400, post("/api/v1/admin/users/" + RestTestServer.adminUserId() + "/reset-password", Map.of(), admin).status());
        assertEquals(400, get("/api/v1/admin/users?status=bogus", admin).status());
        assertEquals(400, send("PUT", "/api/v1/admin/current-user/locale", Map.of("locale", "!!"), admin).status());

        // configs is captured before an update that mixes an allowed key with a key outside the
        // whitelist. The 403 and the identical configs afterwards show the whole update is
        // refused, and log.level is not written either.
        String before = get("/api/v1/admin/config", admin).data().path("configs").toString();
        Response notAllowed = send("PUT", "/api/v1/admin/config", Map.of("log.level", "TRACE", "db.url", "x"), admin);
        assertEquals(403, notAllowed.status());
        assertEquals(before, get("/api/v1/admin/config", admin).data().path("configs").toString(),
                "a refused update writes nothing");
    }

    /**
     * The group is granted ENTITY_VIEW and the user made a member, both from 2000, so both are in
     * force now. The user may read UserGroup but gets PERMISSION_DENIED on a write. Disabling the
     * account then makes the token the user already holds fail with ACCOUNT_INACTIVE.
     */
    @Test
    void disabledAccountsLoseAccessAndGroupPermissionsGrantOnlyWhatTheyName() {
        String admin = adminToken();
        String userId = register("rbac.jobs.viewer", "Viewer@Pass123");
        String token = login("rbac.jobs.viewer", "Viewer@Pass123");

        assertEquals(201, post("/api/v1/entities/cyrono.security.UserGroup",
                Map.of("userGroupId", "RBAC_JOBS_VIEW", "description", "Entity viewers"), admin).status());
        assertEquals(201, post("/api/v1/entities/cyrono.security.UserGroupPermission", Map.of("userGroupId", "RBAC_JOBS_VIEW",
                "userPermissionId", "ENTITY_VIEW", "fromDate", "2000-01-01 00:00:00"), admin).status());
        assertEquals(201, post("/api/v1/entities/cyrono.security.UserGroupMember", Map.of("userGroupId", "RBAC_JOBS_VIEW",
                "userId", userId, "fromDate", "2000-01-01 00:00:00"), admin).status());

        assertEquals(200, get("/api/v1/entities/cyrono.security.UserGroup", token).status());
        Response write = post("/api/v1/entities/cyrono.security.UserGroup", Map.of("userGroupId", "RBAC_JOBS_X"), token);
        assertEquals(403, write.status());
        assertEquals("PERMISSION_DENIED", errorCode(write));

        // The result is not checked; the call flips the newly registered, active user to disabled.
        post("/api/v1/admin/users/" + userId + "/toggle-status", Map.of(), admin);
        Response inactive = get("/api/v1/auth/me", token);
        assertEquals(401, inactive.status());
        assertEquals("ACCOUNT_INACTIVE", errorCode(inactive));
    }
}
