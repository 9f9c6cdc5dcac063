/*
 * Counts rows per entity for the admin snapshot services. snapshot opens one execution context
 * with authorization disabled and counts each entity that entityExists confirms. It wraps the
 * counts with the snapshot name, the entity table and a timestamp. Any exception while counting
 * turns the whole snapshot into an INTERNAL_ERROR map, and the context is released in finally.
 */
package org.cyrono.rest.service;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the read-only count snapshots of the admin API:
 * {@code {snapshot, safetyClass:"read-only", summary:{key:count}, entities:{key:entityName}, generatedAt}}.
 * An entity that is not defined counts 0. Without a factory the result is a SERVICE_UNAVAILABLE
 * error map.
 */
final class SnapshotCounts {
    private static final Logger logger = LoggerFactory.getLogger(SnapshotCounts.class);

    private SnapshotCounts() {
    }

    /** @param countedEntities summary key to entity name, in output order */
    static Map<String, Object> snapshot(ExecutionContextFactory ecf, String snapshotName,
                                        Map<String, String> countedEntities) {
        // A null factory returns before any context is opened. For the "security" snapshot the
        // message reads "security snapshot is unavailable".
        if (ecf == null) return error("SERVICE_UNAVAILABLE", snapshotName + " snapshot is unavailable");
        ExecutionContext ec = ecf.getExecutionContext();
        // Authorization is re-enabled in finally only when this call was the one that disabled it.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Map<String, Object> summary = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : countedEntities.entrySet()) {
                // useCache(false) makes each count a fresh query rather than a cached one. An
                // undefined entity puts 0L, so every summary value is a Long.
                summary.put(entry.getKey(), entityExists(ec, entry.getValue())
                        ? ec.getEntity().find(entry.getValue()).useCache(false).count() : 0L);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("snapshot", snapshotName);
            result.put("safetyClass", "read-only");
            result.put("summary", summary);
            // The caller's table is copied, so the returned map does not share the static map of
            // the calling service.
            result.put("entities", new LinkedHashMap<>(countedEntities));
            // Instant.toString gives ISO-8601 text in UTC.
            result.put("generatedAt", Instant.now().toString());
            return result;
        } catch (Exception e) {
            logger.error("Failed to build {} snapshot", snapshotName, e);
            return error("INTERNAL_ERROR", "Failed to build " + snapshotName + " snapshot: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * A null definition, or any exception from the lookup or the cast, counts as not defined. An
     * unknown name therefore yields 0 instead of failing the snapshot.
     */
    private static boolean entityExists(ExecutionContext ec, String entityName) {
        try {
            return ((EntityFacadeImpl) ec.getEntity()).getEntityDefinition(entityName) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", Boolean.TRUE);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }
}
