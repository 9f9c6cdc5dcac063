/*
 * Starts one factory over the runtime directory against a named in-memory H2 database and seeds it
 * once during class setup. The tests then check the seeded data from four sides: the seed does not
 * repeat, the first administrator is created and given permissions, a user with no group is
 * refused, and the start checks and fixed-id records are in place. All tests share the static
 * factory and the result of the first seeding call. After each test the active execution context
 * is destroyed, so a login made in one test never carries into the next.
 */
package org.cyrono.impl.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.entity.EntityValue;
import org.cyrono.rest.RoutePermissionRegistry;
import org.cyrono.rest.service.CapabilityAuthorizationGovernanceService;
import org.cyrono.rest.service.CyronoReferenceLocaleBootstrap;
import org.cyrono.rest.service.SuiteAccountAuthorization;
import org.cyrono.rest.service.SuiteAccountSetupService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The seed data of runtime/ on a fresh database: the first administrator, permissions and the start checks. */
class SeedDataTest {
    /**
     * Shared by every test in the class and destroyed once in stop, so rows written by one test
     * stay visible to the others.
     */
    static ExecutionContextFactoryImpl ecfi;
    /**
     * Result of the first checkEmptyDb call, captured before any test runs so that
     * emptyDatabaseIsSeededOnce can compare it with a second call.
     */
    static boolean loaded;

    @BeforeAll
    static void start() {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while no connection is open, so
        // the seeded rows survive between connections. The database name keeps this class apart
        // from the databases of other test classes.
        System.setProperty("entity_ds_url", "jdbc:h2:mem:seed_data_test;DB_CLOSE_DELAY=-1");
        // Both properties are cleared so that a value left in the JVM by another test class cannot
        // change which components or configuration this factory loads.
        System.clearProperty("cyrono.components");
        System.clearProperty("cyrono.conf");
        // The configuration argument is null, so the factory is built from the runtime directory
        // alone.
        ecfi = new ExecutionContextFactoryImpl(new File("runtime").getAbsolutePath(), null);
        // On the fresh database this call is expected to return true and load the seed.
        loaded = ecfi.checkEmptyDb();
        // Drops the context that the setup call left active, so the first test does not inherit
        // it.
        ecfi.destroyActiveExecutionContext();
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    /**
     * Destroys the context after each test, which also ends any user logged in during it.
     */
    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    /** Every permission the default route registry requires, read from RestApplicationPermissionRuntime. */
    private static Set<String> routePermissions() throws Exception {
        // getDeclaredMethod also finds non-public methods, and setAccessible lets invoke reach
        // such a method. Calling invoke with null means the method is static. The TreeSet removes
        // permissions that several routes share, so each one is checked once, and its sorted order
        // keeps the failure output stable.
        Method create = Class.forName("org.cyrono.rest.RestApplicationPermissionRuntime")
                .getDeclaredMethod("createDefaultPermissionRegistry");
        create.setAccessible(true);
        Set<String> permissions = new TreeSet<>();
        for (RoutePermissionRegistry.PermissionEntry entry : ((RoutePermissionRegistry) create.invoke(null)).getEntries()) {
            permissions.add(entry.permission());
        }
        return permissions;
    }

    @Test
    void emptyDatabaseIsSeededOnce() {
        assertTrue(loaded);
        // The second call sees a database that is no longer empty, so it returns false and does
        // not seed again.
        assertFalse(ecfi.checkEmptyDb());
    }

    @Test
    void administratorCreatedBySuiteSetupLogsInAndHoldsEveryRoutePermission() throws Exception {
        SuiteAccountSetupService setup = new SuiteAccountSetupService(ecfi);
        // The seed alone holds no administrator, so setup reports that an administrator is still
        // required until initialize runs.
        assertEquals(true, setup.status().get("required"), "the seed has no administrator");
        setup.initialize("admin", "cyrono@Admin1", "cyrono@Admin1");
        assertEquals(false, setup.status().get("required"));
        ExecutionContextImpl eci = ecfi.getEci();
        // The cache is bypassed so the account created just above is read from the database. Its
        // userId is needed for the SuiteAccountAuthorization check below, which works by user id
        // rather than by session.
        String adminUserId = eci.getEntity().find("cyrono.security.UserAccount").condition("username", "admin")
                .useCache(false).one().getString("userId");
        assertFalse(eci.getUser().loginUser("admin", "wrong-password"));
        // The failed attempt leaves errors behind. Clearing them means the message supplier on the
        // next line reports only errors from the real login.
        eci.getMessage().clearErrors();
        assertTrue(eci.getUser().loginUser("admin", "cyrono@Admin1"), () -> eci.getMessage().getErrorsString());
        assertTrue(eci.getUser().isInGroup("ADMIN"));
        Set<String> permissions = routePermissions();
        assertFalse(permissions.isEmpty());
        // Each permission is checked twice, once through the logged-in user facade and once by
        // user id through SuiteAccountAuthorization. The permission name is used as the failure
        // message.
        for (String permission : permissions) {
            assertTrue(eci.getUser().hasPermission(permission), permission);
            assertTrue(SuiteAccountAuthorization.hasPermission(eci, adminUserId, permission, false), permission);
        }
    }

    @Test
    void userWithoutGroupIsRefused() {
        ExecutionContextImpl eci = ecfi.getEci();
        // disableAuthz returns whether authorization was already disabled. Authorization is
        // re-enabled only if this call turned it off, which restores the earlier state even if
        // create throws.
        boolean disabled = eci.getArtifactExecution().disableAuthz();
        try {
            // The account gets no UserGroupMember row, so it belongs to no group.
            eci.getEntity().makeValue("cyrono.security.UserAccount")
                    .set("userId", "SEED_PLAIN").set("username", "plain").set("disabled", "N").create();
        } finally {
            if (!disabled) eci.getArtifactExecution().enableAuthz();
        }
        // internalLoginUser logs in by username with no password check.
        assertTrue(((UserFacadeImpl) eci.getUser()).internalLoginUser("plain"));
        assertFalse(eci.getUser().hasPermission("ENTITY_VIEW"));
        assertFalse(eci.getUser().hasPermission("CAPABILITY_AUTHORIZATION_ADMIN"));
        assertFalse(SuiteAccountAuthorization.hasPermission(eci, "SEED_PLAIN", "ENTITY_VIEW", true));
    }

    @Test
    void startChecksPassOnTheSeededDatabase() throws Exception {
        // Runs first so that the zh_CN translation checked at the end of this test is present.
        CyronoReferenceLocaleBootstrap.initialize(ecfi);
        CapabilityAuthorizationGovernanceService governance = new CapabilityAuthorizationGovernanceService(ecfi);
        // Each ensure call returns a map, and its status entry must read active on the seeded
        // data.
        assertEquals("active", governance.ensureKnowledgeCapability().get("status"));
        assertEquals("active", governance.ensureCommercialReadCapabilities().get("status"));
        assertEquals("active", governance.ensureGovernedCommercialMutationCapabilities().get("status"));
        // The translation is found by its full key of entity, field, primary-key value and locale.
        EntityValue translation = ecfi.getEci().getEntity().find("cyrono.basic.LocalizedEntityField")
                .condition("entityName", "cyrono.basic.StatusItem").condition("fieldName", "description")
                .condition("pkValue", "OrderPlaced").condition("locale", "zh_CN").useCache(false).one();
        assertNotNull(translation);
    }

    @Test
    void recordsTheFlowsLookUpByFixedIdAreThere() {
        ExecutionContextImpl eci = ecfi.getEci();
        // Each count checks a record that flows look up by fixed id; a missing or duplicated seed
        // row changes the count.
        assertEquals(3, eci.getEntity().find("cyrono.basic.EnumGroupMember")
                .condition("enumGroupEnumId", "EngItemsProduct").useCache(false).count());
        assertEquals(1, eci.getEntity().find("cyrono.basic.StatusFlowTransition").condition("statusFlowId", "Default")
                .condition("statusId", "OrderPlaced").condition("toStatusId", "OrderApproved").useCache(false).count());
        EntityValue sales = eci.getEntity().find("cyrono.basic.Enumeration").condition("enumId", "ShpTpSales").useCache(false).one();
        assertEquals("ShpTpOutgoing", sales.get("parentEnumId"));
    }
}
