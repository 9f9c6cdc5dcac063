/*
 * Stores and reads immutable evidence snapshots as Cyrono entity rows. persist writes a snapshot
 * once per evidence ID, inside a transaction it begins only when it can start one. It returns the
 * stored row when the same evidence is proposed again and fails when different content reuses an
 * ID. load finds an active snapshot by evidence and principal ID. Both run their entity access
 * with authorization disabled and require the context user to equal the snapshot's application
 * principal.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

/**
 * Cyrono entity-backed immutable Evidence Snapshot store.
 */
public class CyronoKnowledgeEvidenceSnapshotStore implements KnowledgeEvidenceService.EvidenceSnapshotStore {

    /**
     * Entity name for snapshot rows.
     */
    private static final String SNAPSHOT = "magicball.knowledge.KnowledgeEvidenceSnapshot";
    private final ExecutionContextFactory ecf;
    /**
     * Converts claim IDs and locator maps to and from the JSON text columns.
     */
    private final ObjectMapper objectMapper;

    public CyronoKnowledgeEvidenceSnapshotStore(ExecutionContextFactory ecf) {
        this(ecf, new ObjectMapper());
    }

    CyronoKnowledgeEvidenceSnapshotStore(ExecutionContextFactory ecf, ObjectMapper objectMapper) {
        this.ecf = ecf;
        this.objectMapper = objectMapper;
    }

    @Override
    public KnowledgeEvidenceService.EvidenceSnapshot persist(KnowledgeEvidenceService.EvidenceSnapshot proposed)
            throws Exception {
        // Null input is rejected before a context is acquired.
        if (proposed == null) throw new IllegalArgumentException("Evidence snapshot is required");
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) throw new IllegalStateException("ExecutionContext unavailable");
        try {
            return persist(ec, proposed);
        } finally {
            // Destroyed in finally, so the inner persist must not destroy the context.
            ec.destroy();
        }
    }

    KnowledgeEvidenceService.EvidenceSnapshot persist(ExecutionContext ec,
                                                      KnowledgeEvidenceService.EvidenceSnapshot proposed)
            throws Exception {
        if (ec == null) throw new IllegalStateException("ExecutionContext unavailable");
        // The return value is treated as whether authorization was already off. The finally block
        // re-enables it only when this call turned it off, leaving an enclosing caller's setting
        // intact.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        try {
            // Checked before the transaction starts, so an empty or mismatched user throws
            // SecurityException without touching the database.
            String authenticatedPrincipalId = text(ec.getUser().getUserId());
            if (authenticatedPrincipalId.isEmpty() || !authenticatedPrincipalId.equals(proposed.applicationPrincipalId())) {
                throw new SecurityException("Evidence application principal does not match the execution context");
            }
            // begin returns whether a new transaction was started; commit and rollback happen only
            // in that case, leaving an outer transaction to its owner.
            beganTransaction = ec.getTransaction().begin(null);
            // Looks up by evidence ID alone, regardless of principal or status, so any existing
            // row with that ID blocks a second insert.
            EntityValue existing = ec.getEntity().find(SNAPSHOT)
                    .condition("evidenceId", proposed.evidenceId()).disableAuthz().one();
            if (existing != null) {
                KnowledgeEvidenceService.EvidenceSnapshot stored = fromEntity(existing);
                // The comparison ignores authorizationDecisionRef and capturedAt. Re-persisting
                // the same evidence with a newer decision or time therefore returns the stored row
                // with its original values.
                if (!sameImmutableEvidence(stored, proposed)) {
                    throw new IllegalStateException("Evidence ID conflicts with an immutable snapshot");
                }
                if (beganTransaction) ec.getTransaction().commit();
                return stored;
            }
            // Field names map to entity columns; spaceId, pageId and version are stored as
            // wikiSpaceId, wikiPageId and versionName, which fromEntity reads back.
            EntityValue value = ec.getEntity().makeValue(SNAPSHOT);
            value.set("evidenceId", proposed.evidenceId());
            value.set("principalId", proposed.principalId());
            value.set("applicationPrincipalId", proposed.applicationPrincipalId());
            value.set("applicationId", proposed.applicationId());
            value.set("tenantId", proposed.tenantId());
            value.set("identityBindingId", proposed.identityBindingId());
            value.set("sourceId", proposed.sourceId());
            value.set("wikiSpaceId", proposed.spaceId());
            value.set("wikiPageId", proposed.pageId());
            value.set("pagePath", proposed.pagePath());
            value.set("versionName", proposed.version());
            value.set("claimIdsJson", objectMapper.writeValueAsString(proposed.claimIds()));
            value.set("locatorJson", objectMapper.writeValueAsString(proposed.locator()));
            value.set("quoteText", proposed.quote());
            value.set("quoteHash", proposed.quoteHash());
            value.set("contentHash", proposed.contentHash());
            value.set("authorizationDecisionRef", proposed.authorizationDecisionRef());
            // Timestamp.from throws on a null capturedAt, which takes the rollback path below.
            value.set("capturedAt", Timestamp.from(proposed.capturedAt()));
            // New rows are always active, and load returns only active rows.
            value.set("snapshotStatus", "active");
            value.create();
            if (beganTransaction) ec.getTransaction().commit();
            return proposed;
        } catch (Exception error) {
            if (beganTransaction) {
                try { ec.getTransaction().rollback("Knowledge evidence snapshot persistence failed", error); }
                catch (Exception rollbackError) { error.addSuppressed(rollbackError); }
            }
            throw error;
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
        }
    }

    /**
     * Opens its own context for the lookup and destroys it afterwards.
     */
    public KnowledgeEvidenceService.EvidenceSnapshot load(String authenticatedPrincipalId, String evidenceId)
            throws Exception {
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) throw new IllegalStateException("ExecutionContext unavailable");
        try {
            return load(ec, authenticatedPrincipalId, evidenceId);
        } finally {
            ec.destroy();
        }
    }

    KnowledgeEvidenceService.EvidenceSnapshot load(ExecutionContext ec,
                                                   String authenticatedPrincipalId, String evidenceId)
            throws Exception {
        if (ec == null) throw new IllegalStateException("ExecutionContext unavailable");
        // All three identities must be non-blank; otherwise it throws SecurityException before any
        // query.
        String principalId = text(authenticatedPrincipalId);
        String normalizedEvidenceId = text(evidenceId);
        String executionPrincipalId = text(ec.getUser().getUserId());
        if (principalId.isEmpty() || normalizedEvidenceId.isEmpty() || executionPrincipalId.isEmpty()) {
            throw new SecurityException("Evidence identity context is incomplete");
        }
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A row for another principal, or one that is not active, reads as absent and yields
            // null.
            EntityValue value = ec.getEntity().find(SNAPSHOT)
                    .condition("evidenceId", normalizedEvidenceId)
                    .condition("principalId", principalId)
                    .condition("snapshotStatus", "active").disableAuthz().one();
            if (value == null) return null;
            KnowledgeEvidenceService.EvidenceSnapshot snapshot = fromEntity(value);
            // The stored application principal must equal the context user; a mismatch throws
            // rather than returning null.
            if (!executionPrincipalId.equals(snapshot.applicationPrincipalId())) {
                throw new SecurityException("Evidence application principal does not match the execution context");
            }
            return snapshot;
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
        }
    }

    /**
     * Rebuilds a snapshot from the row, trimming text columns and parsing the JSON columns; parse
     * failures propagate to the caller.
     */
    private KnowledgeEvidenceService.EvidenceSnapshot fromEntity(EntityValue value) throws Exception {
        return new KnowledgeEvidenceService.EvidenceSnapshot(
                text(value.getNoCheckSimple("evidenceId")), text(value.getNoCheckSimple("principalId")),
                text(value.getNoCheckSimple("applicationPrincipalId")),
                text(value.getNoCheckSimple("applicationId")), text(value.getNoCheckSimple("tenantId")),
                text(value.getNoCheckSimple("identityBindingId")),
                text(value.getNoCheckSimple("sourceId")), text(value.getNoCheckSimple("wikiSpaceId")),
                text(value.getNoCheckSimple("wikiPageId")),
                text(value.getNoCheckSimple("pagePath")), text(value.getNoCheckSimple("versionName")),
                objectMapper.readValue(text(value.getNoCheckSimple("claimIdsJson")),
                        new TypeReference<List<String>>() {}),
                objectMapper.readValue(text(value.getNoCheckSimple("locatorJson")),
                        new TypeReference<Map<String, Object>>() {}),
                text(value.getNoCheckSimple("quoteText")), text(value.getNoCheckSimple("quoteHash")),
                text(value.getNoCheckSimple("contentHash")),
                text(value.getNoCheckSimple("authorizationDecisionRef")),
                instant(value.getNoCheckSimple("capturedAt")));
    }

    /**
     * Null-tolerant field-by-field equality over the identity, location, claim, quote and hash
     * fields.
     */
    private static boolean sameImmutableEvidence(KnowledgeEvidenceService.EvidenceSnapshot stored,
                                                 KnowledgeEvidenceService.EvidenceSnapshot proposed) {
        return Objects.equals(stored.evidenceId(), proposed.evidenceId())
                && Objects.equals(stored.principalId(), proposed.principalId())
                && Objects.equals(stored.applicationPrincipalId(), proposed.applicationPrincipalId())
                && Objects.equals(stored.applicationId(), proposed.applicationId())
                && Objects.equals(stored.tenantId(), proposed.tenantId())
                && Objects.equals(stored.identityBindingId(), proposed.identityBindingId())
                && Objects.equals(stored.sourceId(), proposed.sourceId())
                && Objects.equals(stored.spaceId(), proposed.spaceId())
                && Objects.equals(stored.pageId(), proposed.pageId())
                && Objects.equals(stored.pagePath(), proposed.pagePath())
                && Objects.equals(stored.version(), proposed.version())
                && Objects.equals(stored.claimIds(), proposed.claimIds())
                && Objects.equals(stored.locator(), proposed.locator())
                && Objects.equals(stored.quote(), proposed.quote())
                && Objects.equals(stored.quoteHash(), proposed.quoteHash())
                && Objects.equals(stored.contentHash(), proposed.contentHash());
    }

    /**
     * Timestamp is checked before Date because it is a Date subclass whose toInstant keeps
     * nanoseconds. Other values are parsed as ISO-8601 instants, so null or blank text throws.
     */
    private static Instant instant(Object value) {
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof Date date) return date.toInstant();
        return Instant.parse(text(value));
    }

    /**
     * Null becomes the empty string; other values are stringified and trimmed.
     */
    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
}
