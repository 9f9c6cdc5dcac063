/*
 * Reports record counts for four runtime usage entities by handing a fixed map from result key to
 * entity name to SnapshotCounts.snapshot under the label runtime-usage.
 */
package org.cyrono.rest.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContextFactory;

/**
 * Read-only counts of runtime usage records: artifact hits, hit summaries and entity audit log.
 * The factory may be null; the snapshot is then a SERVICE_UNAVAILABLE error.
 */
public class RuntimeUsageSnapshotService {
    /**
     * Maps each result key to the entity whose records it counts; LinkedHashMap keeps the
     * insertion order shown here as the order SnapshotCounts iterates.
     */
    private static final Map<String, String> COUNTED = new LinkedHashMap<>();
    static {
        COUNTED.put("artifactHitCount", "cyrono.server.ArtifactHit");
        COUNTED.put("artifactHitSummaryCount", "cyrono.server.ArtifactHitReport");
        COUNTED.put("artifactHitBinCount", "cyrono.server.ArtifactHitBin");
        COUNTED.put("auditLogCount", "cyrono.entity.EntityAuditLog");
    }

    private final ExecutionContextFactory ecf;

    public RuntimeUsageSnapshotService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public Map<String, Object> getRuntimeUsageSnapshot() {
        return SnapshotCounts.snapshot(ecf, "runtime-usage", COUNTED);
    }
}
