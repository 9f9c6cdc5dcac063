/*
 * Starts one execution context factory over the screen-test-runtime resource folder and an
 * in-memory H2 database, then renders the Report/Summary path in html and text modes to check how
 * parent and child screens combine. The factory is shared by every test in the class and destroyed
 * after the last one.
 */
package org.cyrono.impl.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScreenRenderImplTest {
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() throws Exception {
        // The runtime folder is found on the test classpath; if the resource is missing,
        // getResource returns null and the call to toURI fails before any test runs.
        String runtime = new File(ScreenRenderImplTest.class.getResource("/screen-test-runtime").toURI()).getAbsolutePath();
        System.setProperty("entity_ds_url", "jdbc:h2:mem:screen_render_test");
        // Clearing cyrono.components keeps a value left in the JVM by another test class from
        // adding components to this runtime.
        System.clearProperty("cyrono.components");
        ecfi = new ExecutionContextFactoryImpl(runtime, null);
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        System.clearProperty("entity_ds_url");
    }

    /**
     * Builds a new render for each call; the tests pass null for lastStandalone to get the full
     * path written.
     */
    private static String render(String path, String mode, String lastStandalone) {
        return ecfi.getEci().getScreen().makeRender().screenPath(path).renderMode(mode).lastStandalone(lastStandalone).render();
    }

    /** Actions of every screen of the path run parents first; the parent's widgets write the child at subscreens-active. */
    @Test
    void rendersThePathThroughSubscreensActive() {
        assertEquals("<h1>Report Sales</h1><span>Summary of Sales</span>", render("Report/Summary", "html", null).strip());
        assertEquals("Report Sales\nSummary of Sales", render("Report/Summary", "text", null).strip());
        // a path ending at a screen with subscreens goes on to the default (first) subscreen
        assertEquals("Report Sales\nSummary of Sales", render("/Report", "text", null).strip());
        // lastStandalone writes only the last screen, its parents' actions still run
        assertEquals("<span>Summary of Sales</span>", render("Report/Summary", "html", "true").strip());
    }
}
