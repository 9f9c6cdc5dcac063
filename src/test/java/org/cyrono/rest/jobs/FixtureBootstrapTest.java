/*
 * Runs two scene fixture bootstraps directly against one factory on a named in-memory H2 database
 * and checks the rows they leave behind. The start method builds the factory with a temporary
 * entity_ds_url property and then ensures the capability catalog. Each test calls
 * bootstrapIfEnabled with its own environment map and reads rows back through one, which opens and
 * destroys a context for every lookup. The knowledge test depends on the order of its own calls:
 * the run without the host switch seeds nothing, the next run publishes version 03, and the last
 * run publishes 04.
 */
package org.cyrono.rest.jobs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.rest.service.CapabilityAuthorizationGovernanceService;
import org.cyrono.rest.service.ErpProcurementExceptionSceneFixtureBootstrap;
import org.cyrono.rest.service.KnowledgeEvidenceSceneFixtureBootstrap;
import org.cyrono.rest.service.OrderService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The fixture bootstraps RestApplication.start() runs when their environment switches are set,
 * each against a factory on its own in-memory database with the seed data and the capability
 * catalog the program ensures before them.
 */
class FixtureBootstrapTest {
    /**
     * The bootstraps read this map instead of the process environment; because Map.of is
     * immutable, the tests copy it into a HashMap before they remove or add keys.
     */
    private static final Map<String, String> SWITCHES = Map.of("MAGICBALL_SCENE_TRANSACTION_AUDIT", "1",
            "MAGICBALL_KNOWLEDGE_EVIDENCE_SCENE_BOOTSTRAP", "1", "CYRONO_BACKEND_HOST", "127.0.0.1");
    /**
     * Shared by every test in the class; it is built once in start and destroyed once in stop.
     */
    private static ExecutionContextFactoryImpl ecf;

    @BeforeAll
    static void start() {
        // The old value is saved so the finally block can put it back for other tests in the same
        // JVM; DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the short-lived
        // contexts that one opens.
        String previous = System.getProperty("entity_ds_url");
        System.setProperty("entity_ds_url", "jdbc:h2:mem:fixture-bootstrap-test;DB_CLOSE_DELAY=-1");
        try {
            String runtime = new File("runtime").getAbsolutePath();
            ecf = new ExecutionContextFactoryImpl(runtime, null);
            // When checkEmptyDb returns true, the factory is destroyed and built again on the same
            // URL; this still runs inside the try, so the property is still set.
            if (ecf.checkEmptyDb()) {
                ecf.destroy();
                ecf = new ExecutionContextFactoryImpl(runtime, null);
            }
        } finally {
            // clearProperty is needed when no value existed before, because System.setProperty
            // rejects a null value.
            if (previous == null) System.clearProperty("entity_ds_url"); else System.setProperty("entity_ds_url", previous);
        }
        // All three ensure calls must report status active before any test runs; a failed
        // assertion here fails the whole class.
        CapabilityAuthorizationGovernanceService governance = new CapabilityAuthorizationGovernanceService(ecf);
        assertEquals("active", governance.ensureKnowledgeCapability().get("status"));
        assertEquals("active", governance.ensureCommercialReadCapabilities().get("status"));
        assertEquals("active", governance.ensureGovernedCommercialMutationCapabilities().get("status"));
    }

    @AfterAll
    static void stop() { ecf.destroy(); }

    /**
     * Returns the single matching row with authorization disabled, or null when no row matches,
     * which the assertNull below relies on; the context is destroyed even when the lookup throws.
     */
    private static EntityValue one(String entityName, String field, String value) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            return ec.getEntity().find(entityName).condition(field, value).disableAuthz().one();
        } finally {
            ec.destroy();
        }
    }

    @Test
    void knowledgeEvidenceSceneIsSeededOnlyWhenSwitchedOnAndPublishesItsWikiPolicyInDbResources() {
        // This copy drops CYRONO_BACKEND_HOST, and with it the bootstrap must create no record.
        Map<String, String> withoutHost = new HashMap<>(SWITCHES);
        withoutHost.remove("CYRONO_BACKEND_HOST");
        KnowledgeEvidenceSceneFixtureBootstrap.bootstrapIfEnabled(ecf, withoutHost);
        assertNull(one("mantle.work.effort.WorkEffort", "workEffortId", KnowledgeEvidenceSceneFixtureBootstrap.RECORD_ID));

        // The wiki and marketing switches are added on top of the full switch set; with them the
        // record, the organization CUST-YZ-001 and the wiki page all exist afterwards.
        Map<String, String> environment = new HashMap<>(SWITCHES);
        environment.put("MAGICBALL_KNOWLEDGE_EVIDENCE_WIKI_DEMO", "1");
        environment.put("MAGICBALL_MARKETING_DEMO_FIXTURE", "1");
        KnowledgeEvidenceSceneFixtureBootstrap.bootstrapIfEnabled(ecf, environment);
        assertNotNull(one("mantle.work.effort.WorkEffort", "workEffortId", KnowledgeEvidenceSceneFixtureBootstrap.RECORD_ID));
        assertNotNull(one("mantle.party.Organization", "partyId", "CUST-YZ-001"));
        // Three writes of the policy: the page is published at the third version, whose text the
        // database resource holds.
        assertEquals("03", one("cyrono.resource.wiki.WikiPage", "wikiPageId",
                KnowledgeEvidenceSceneFixtureBootstrap.WIKI_PAGE_ID).get("publishedVersionName"));
        // A separate context reads the page text through its dbresource location, and finally
        // destroys it even when the assertion fails.
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            String text = ec.getResource().getLocationText("dbresource://SCECOMMERCIALROOT/content/"
                    + KnowledgeEvidenceSceneFixtureBootstrap.WIKI_PAGE_PATH, false);
            assertTrue(text.contains(KnowledgeEvidenceSceneFixtureBootstrap.WIKI_EXACT_QUOTE), text);
        } finally {
            ec.destroy();
        }

        // A second run republishes the policy as the next version.
        KnowledgeEvidenceSceneFixtureBootstrap.bootstrapIfEnabled(ecf, environment);
        // Version names compare as zero-padded strings, so the value goes from 03 to 04.
        assertEquals("04", one("cyrono.resource.wiki.WikiPage", "wikiPageId",
                KnowledgeEvidenceSceneFixtureBootstrap.WIKI_PAGE_ID).get("publishedVersionName"));
    }

    @Test
    void erpProcurementExceptionChainsAreSeededWhenSwitchedOn() {
        // The unchanged switch set is used here, host included, with an OrderService built on the
        // same factory.
        ErpProcurementExceptionSceneFixtureBootstrap.bootstrapIfEnabled(ecf, new OrderService(ecf), SWITCHES);
        EntityValue match = one("cyrono.api.ProcurementThreeWayMatch", "matchId", ErpProcurementExceptionSceneFixtureBootstrap.MATCH_ID);
        assertEquals("MISMATCH", match.get("matchStatus"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // -5.00 would not equal -5; compareTo returns 0 for any scale.
        assertEquals(0, match.getBigDecimal("differenceAmount").compareTo(java.math.BigDecimal.valueOf(-5)));
    }
}
