/*
 * Tests one ExecutionContextFactoryImpl, built once for the class over its own in-memory database.
 * It checks that seed data loads only into an empty database, that password hashes match the Shiro
 * credentials matcher for both hex and Base64 output, and that execution contexts are kept per
 * thread. Each test that takes a context ends by destroying the active context of its thread.
 */
package org.cyrono.impl.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.util.SimpleByteSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExecutionContextFactoryImplTest {
    /**
     * Shared by all tests: created in start and destroyed in stop, which also clears the URL
     * property that ContextTestRuntime set.
     */
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() throws Exception { ecfi = ContextTestRuntime.newFactory("context_factory_test"); }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    @Test
    void checkEmptyDbLoadsSeedDataOnlyIntoAnEmptyDatabase() {
        // The first call finds the database empty and loads the seed data, two UserGroup rows; the
        // second finds data, loads nothing and leaves the count at 2.
        assertTrue(ecfi.checkEmptyDb());
        assertEquals(2L, ecfi.getEci().getEntity().find("cyrono.security.UserGroup").count());
        assertFalse(ecfi.checkEmptyDb());
        assertEquals(2L, ecfi.getEci().getEntity().find("cyrono.security.UserGroup").count());
        ecfi.destroyActiveExecutionContext();
    }

    @Test
    void passwordHashAndCredentialsMatcherAgree() {
        // the hex SHA-1 of salt + password, as in the seed data
        assertEquals("bd2c3e569fa395e67800998669c5ac3eec85ae78", ecfi.getSimpleHash("Cyrono123!", "salt4test"));
        String salt = ExecutionContextFactoryImpl.getRandomSalt();
        // Each round hashes with a random salt and the configured hash type, then checks that the
        // matcher for the same type and encoding accepts the right password and rejects a wrong
        // one.
        for (boolean base64 : new boolean[] { false, true }) {
            String hash = ecfi.getSimpleHash("secret", salt, ecfi.getPasswordHashType(), base64);
            SimpleAuthenticationInfo info = new SimpleAuthenticationInfo("u", hash, new SimpleByteSource(salt), "cyronoRealm");
            assertTrue(ecfi.getCredentialsMatcher(ecfi.getPasswordHashType(), base64)
                    .doCredentialsMatch(new UsernamePasswordToken("u", "secret"), info));
            assertFalse(ecfi.getCredentialsMatcher(ecfi.getPasswordHashType(), base64)
                    .doCredentialsMatch(new UsernamePasswordToken("u", "wrong"), info));
        }
    }

    @Test
    void executionContextIsPerThreadUntilDestroyed() throws Exception {
        ExecutionContextImpl eci = ecfi.getEci();
        // On one thread getEci and getExecutionContext return the same object, while another
        // thread gets a context of its own.
        assertSame(eci, ecfi.getExecutionContext());
        ExecutionContextImpl[] other = new ExecutionContextImpl[1];
        Thread t = new Thread(() -> other[0] = ecfi.getEci());
        t.start();
        t.join();
        assertNotSame(eci, other[0]);
        eci.destroy();
        // Once destroyed, the thread's next getEci call yields a different context.
        assertNotSame(eci, ecfi.getEci());
        ecfi.destroyActiveExecutionContext();
    }
}
