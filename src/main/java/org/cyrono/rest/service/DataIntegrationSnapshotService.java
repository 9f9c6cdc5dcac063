/*
 * Builds the "data-integration" snapshot by passing the stored factory and a fixed map from result
 * key to entity name to SnapshotCounts.snapshot, which does every query. The class keeps no other
 * state, so each call stands on its own.
 */
package org.cyrono.rest.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContextFactory;

/**
 * Read-only counts of the data integration setup: data documents, service jobs and system
 * messages. The factory may be null; the snapshot is then a SERVICE_UNAVAILABLE error.
 */
public class DataIntegrationSnapshotService {
    /**
     * Maps each result key to the entity whose records it counts. LinkedHashMap keeps insertion
     * order, so SnapshotCounts receives the keys in the order listed. Only the static block fills
     * it.
     */
    private static final Map<String, String> COUNTED = new LinkedHashMap<>();
    static {
        COUNTED.put("dataDocumentCount", "cyrono.entity.document.DataDocument");
        COUNTED.put("dataDocumentFieldCount", "cyrono.entity.document.DataDocumentField");
        COUNTED.put("dataDocumentRelAliasCount", "cyrono.entity.document.DataDocumentRelAlias");
        COUNTED.put("dataDocumentConditionCount", "cyrono.entity.document.DataDocumentCondition");
        COUNTED.put("serviceJobCount", "cyrono.service.job.ServiceJob");
        COUNTED.put("serviceJobRunCount", "cyrono.service.job.ServiceJobRun");
        COUNTED.put("systemMessageCount", "cyrono.service.message.SystemMessage");
        COUNTED.put("systemMessageErrorCount", "cyrono.service.message.SystemMessageError");
        COUNTED.put("systemMessageTypeCount", "cyrono.service.message.SystemMessageType");
        COUNTED.put("systemMessageRemoteCount", "cyrono.service.message.SystemMessageRemote");
    }

    private final ExecutionContextFactory ecf;

    public DataIntegrationSnapshotService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    public Map<String, Object> getDataIntegrationSnapshot() {
        // The factory is passed on without a check, so SnapshotCounts decides the null case.
        return SnapshotCounts.snapshot(ecf, "data-integration", COUNTED);
    }
}
