/*
 * Checks login by password and by login key, failed-login counting and disabling, group-based
 * permissions and the request locale scope. The checks run on a factory whose seed data is loaded
 * once in start. The tests rely on the seeded ADMIN_USER account, its password, its ADMIN group
 * and an ended CLERK membership. All tests share one database, so a test that changes the admin
 * account restores it before it returns. Each test gets a fresh context, which means no user is
 * logged in when a test begins.
 */
package org.cyrono.impl.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Locale;

import org.cyrono.entity.EntityValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserFacadeImplTest {
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() throws Exception {
        ecfi = ContextTestRuntime.newFactory("context_user_test");
        // Loads the seed data, then drops the context that call left active.
        ecfi.checkEmptyDb();
        ecfi.destroyActiveExecutionContext();
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    private static EntityValue admin(ExecutionContextImpl eci) {
        // Read past the cache so the failure counter and disabled flag written by login attempts
        // are seen.
        return eci.getEntity().find("cyrono.security.UserAccount").condition("userId", "ADMIN_USER").useCache(false).one();
    }

    @Test
    void loginWithRightPasswordSetsTheUser() {
        ExecutionContextImpl eci = ecfi.getEci();
        assertTrue(eci.getUser().loginUser("admin", "Cyrono123!"));
        assertFalse(eci.getMessage().hasError());
        assertEquals("ADMIN_USER", eci.getUser().getUserId());
        assertEquals("admin", eci.getUser().getUsername());
        eci.getUser().logoutUser();
        assertNull(eci.getUser().getUserId());
    }

    @Test
    void wrongPasswordsFailCountAndDisableTheAccountPastMaxFailures() {
        ExecutionContextImpl eci = ecfi.getEci();
        // An unknown username also fails and records an error, without touching any account.
        assertFalse(eci.getUser().loginUser("nobody", "x"));
        assertTrue(eci.getMessage().hasError());
        eci.getMessage().clearErrors();

        assertFalse(eci.getUser().loginUser("admin", "wrong"));
        assertTrue(eci.getMessage().hasError());
        assertNull(eci.getUser().getUserId());
        // A single wrong password raises the counter from 0 to 1 and leaves no user logged in.
        assertEquals(1L, ((Number) admin(eci).get("successiveFailedLogins")).longValue());
        // a right password resets the count
        eci.getMessage().clearErrors();
        assertTrue(eci.getUser().loginUser("admin", "Cyrono123!"));
        assertEquals(0L, ((Number) admin(eci).get("successiveFailedLogins")).longValue());
        eci.getUser().logoutUser();

        // max-failures is 3: the fourth failure disables the account, and then even the right password fails
        for (int i = 0; i < 4; i++) assertFalse(eci.getUser().loginUser("admin", "wrong"));
        // The loop asserts that every attempt fails. After it, the account's disabled flag reads
        // Y.
        assertEquals("Y", admin(eci).get("disabled"));
        eci.getMessage().clearErrors();
        assertFalse(eci.getUser().loginUser("admin", "Cyrono123!"));
        assertTrue(eci.getMessage().getErrorsString().contains("disabled"));

        // Restores the account so the other tests, which share this database and may run in any
        // order, can still log in as admin.
        admin(eci).set("disabled", "N").set("successiveFailedLogins", 0L).update();
    }

    @Test
    void loginKeyLogsInWhileUnexpired() {
        ExecutionContextImpl eci = ecfi.getEci();
        long now = System.currentTimeMillis();
        // Only the hash of a raw key is stored, made with the factory's login-key hash type and an
        // empty salt argument. This key is valid from one minute ago until one minute from now.
        // The second key's window ended one minute ago.
        String hash = ecfi.getSimpleHash("raw-key-1", "", ecfi.getLoginKeyHashType(), false);
        eci.getEntity().makeValue("cyrono.security.UserLoginKey").set("loginKey", hash).set("userId", "ADMIN_USER")
                .set("fromDate", new Timestamp(now - 60_000)).set("thruDate", new Timestamp(now + 60_000)).create();
        String expired = ecfi.getSimpleHash("raw-key-2", "", ecfi.getLoginKeyHashType(), false);
        eci.getEntity().makeValue("cyrono.security.UserLoginKey").set("loginKey", expired).set("userId", "ADMIN_USER")
                .set("fromDate", new Timestamp(now - 120_000)).set("thruDate", new Timestamp(now - 60_000)).create();

        // The expired key is refused and records an error.
        assertFalse(eci.getUser().loginUserKey("raw-key-2"));
        assertTrue(eci.getMessage().hasError());
        eci.getMessage().clearErrors();
        // Passing the stored hash itself fails, because the raw key is what gets hashed and looked
        // up.
        assertFalse(eci.getUser().loginUserKey(hash));
        eci.getMessage().clearErrors();
        assertTrue(eci.getUser().loginUserKey("raw-key-1"));
        assertEquals("ADMIN_USER", eci.getUser().getUserId());
    }

    @Test
    void permissionsComeFromCurrentGroupMemberships() {
        ExecutionContextImpl eci = ecfi.getEci();
        assertFalse(eci.getUser().hasPermission("ORDER_APPROVE"));
        // With no user present, the first call logs in the anonymous user and returns true. The
        // second call finds a user already present and returns false.
        assertTrue(eci.getUser().loginAnonymousIfNoUser());
        assertFalse(eci.getUser().loginAnonymousIfNoUser());
        // The anonymous user holds no group that grants this permission.
        assertFalse(eci.getUser().hasPermission("ORDER_APPROVE"));

        // Logs in by username with no password, which replaces the anonymous user.
        assertTrue(((UserFacadeImpl) eci.getUser()).internalLoginUser("admin"));
        assertTrue(eci.getUser().isInGroup("ADMIN"));
        assertTrue(eci.getUser().hasPermission("ORDER_APPROVE"));
        // the CLERK membership has ended
        assertFalse(eci.getUser().isInGroup("CLERK"));
        assertFalse(eci.getUser().hasPermission("ORDER_VIEW"));
        // Returns false because a real user is now logged in.
        assertFalse(eci.getUser().loginAnonymousIfNoUser());
    }

    @Test
    void requestLocaleScopeAppliesOnlyInsideTheScope() {
        ExecutionContextImpl eci = ecfi.getEci();
        Locale before = eci.getUser().getLocale();
        // Closing the scope at the end of the try block puts back the locale that was in effect
        // before it.
        try (RequestLocaleScope ignored = new RequestLocaleScope(eci, Locale.SIMPLIFIED_CHINESE)) {
            assertEquals(Locale.SIMPLIFIED_CHINESE, eci.getUser().getLocale());
        }
        assertEquals(before, eci.getUser().getLocale());
    }
}
