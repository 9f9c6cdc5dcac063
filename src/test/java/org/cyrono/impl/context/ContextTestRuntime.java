/*
 * Sets the data source URL to a named in-memory H2 database and clears cyrono.components before
 * the factory is built, so each caller's dbName gives it a database of its own.
 */
package org.cyrono.impl.context;

import java.io.File;

/** Builds a factory over src/test/resources/context-test-runtime on a fresh in-memory H2 database. */
final class ContextTestRuntime {
    private ContextTestRuntime() { }

    static ExecutionContextFactoryImpl newFactory(String dbName) throws Exception {
        String runtime = new File(ContextTestRuntime.class.getResource("/context-test-runtime").toURI()).getAbsolutePath();
        System.setProperty("entity_ds_url", "jdbc:h2:mem:" + dbName);
        System.clearProperty("cyrono.components");
        return new ExecutionContextFactoryImpl(runtime, null);
    }
}
