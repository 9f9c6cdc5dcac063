package org.cyrono.rest;

import java.io.File;

import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight initialization for cyrono-rest.
 * 
 * This initializes only ExecutionContextFactoryImpl without the Cyrono webapp framework.
 */
public class LightweightBootstrap {
    private static final Logger logger = LoggerFactory.getLogger(LightweightBootstrap.class);
    
    /**
     * Initialize ExecutionContextFactory from runtime path.
     * Does NOT start the Cyrono webapp or create a servlet context.
     */
    public ExecutionContextFactory initialize(RestConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is required");
        }

        // Relative runtime paths resolve against the working directory. The absolute form is what
        // goes into cyrono.runtime and the factory.
        String runtime = new File(config.getCyronoRuntime()).getAbsolutePath();
        String conf = config.getCyronoConf();
        
        // Set system properties required by Cyrono
        System.setProperty("cyrono.runtime", runtime);
        // cyrono.conf, cyrono.components and entity_ds_url are only ever set, never cleared, so
        // values from an earlier call in this JVM persist when this config leaves them blank.
        if (conf != null && !conf.isBlank()) {
            System.setProperty("cyrono.conf", conf);
        }
        System.setProperty("cyrono.rest.only", Boolean.toString(config.isCyronoRestOnly()));

        if (config.getCyronoComponents() != null && !config.getCyronoComponents().isBlank()) {
            System.setProperty("cyrono.components", config.getCyronoComponents());
        }

        String dbUrl = config.getDbUrl();
        // Only in-memory H2 URLs override the datasource URL. Any other dbUrl is not applied here.
        if (dbUrl != null && dbUrl.contains("jdbc:h2:mem:")) {
            System.setProperty("entity_ds_url", dbUrl);
        }

        // The outside hosts' urls reach the clients that call them as the system properties they
        // read (ElasticFacadeImpl, GooglePartyServicesJava); likewise only set, never cleared.
        if (!config.getElasticUrl().isBlank()) System.setProperty("elastic_url", config.getElasticUrl());
        if (!config.getGoogleMapsUrl().isBlank()) System.setProperty("google_maps_url", config.getGoogleMapsUrl());

        // Ensure runtime directories exist
        new File(runtime, "txlog").mkdirs();
        new File(runtime, "log").mkdirs();
        new File(runtime, "db/h2").mkdirs();

        // Cyrono keeps one static factory, so a live one is destroyed before dynamicInit installs
        // the new one.
        ExecutionContextFactory existing = Cyrono.getExecutionContextFactory();
        if (existing != null && !existing.isDestroyed()) {
            logger.info("Replacing existing ExecutionContextFactory before lightweight bootstrap");
            existing.destroy();
        }

        logger.info("Initializing ExecutionContextFactory runtime={} conf={}", runtime, conf);

        ExecutionContextFactoryImpl ecf = new ExecutionContextFactoryImpl(runtime, conf);
        Cyrono.dynamicInit(ecf);

        // Re-initialize when data was loaded into an empty DB.
        if (ecf.checkEmptyDb()) {
            logger.warn("Data loaded into empty DB, re-initializing ExecutionContextFactory");
            ecf.destroy();
            ecf = new ExecutionContextFactoryImpl(runtime, conf);
            Cyrono.dynamicInit(ecf);
        }

        return ecf;
    }

    public void shutdown(ExecutionContextFactory ecf) {
        // Exceptions from destroy are logged, not rethrown.
        if (ecf == null || ecf.isDestroyed()) return;
        try {
            ecf.destroy();
        } catch (Exception e) {
            logger.warn("Error shutting down ExecutionContextFactory: {}", e.toString());
        }
    }
}
