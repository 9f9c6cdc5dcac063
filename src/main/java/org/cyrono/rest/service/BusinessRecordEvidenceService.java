/*
 * Captures an authorized business record as immutable claim evidence and reports the outcome as a
 * response map. capture checks the request and asks the source port to authorize and read the
 * record. It then serializes the record's projection to key-sorted JSON, hashes it, derives a
 * deterministic evidence id, persists a snapshot through the store and builds a success payload.
 * Each early exit returns either an error map for an unauthenticated or malformed request, or a
 * negative result whose claimSupport marks every claim unauthorized or insufficient.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cyrono.context.ExecutionContext;

final class BusinessRecordEvidenceService {

    private final BusinessRecordEvidenceSourcePort source;
    private final KnowledgeEvidenceService.EvidenceSnapshotStore snapshotStore;
    /**
     * Must give identical JSON for equal projections, because contentHash and the evidence id are
     * computed from its output.
     */
    private final ObjectMapper objectMapper;
    private final Clock clock;

    BusinessRecordEvidenceService(BusinessRecordEvidenceSourcePort source,
                                  KnowledgeEvidenceService.EvidenceSnapshotStore snapshotStore) {
        // Default wiring uses Jackson with ORDER_MAP_ENTRIES_BY_KEYS, so nested maps also
        // serialize in key order, and Instant::now as the clock.
        this(source, snapshotStore, new ObjectMapper().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS), Instant::now);
    }

    BusinessRecordEvidenceService(BusinessRecordEvidenceSourcePort source,
                                  KnowledgeEvidenceService.EvidenceSnapshotStore snapshotStore,
                                  ObjectMapper objectMapper,
                                  Clock clock) {
        this.source = source;
        this.snapshotStore = snapshotStore;
        this.objectMapper = objectMapper;
        this.clock = clock;
    }

    Map<String, Object> capture(ExecutionContext ec,
                                KnowledgeEvidenceService.PrincipalBinding binding,
                                Map<String, Object> body) {
        // A null body is treated as empty, which ends in an error map rather than an exception.
        Map<String, Object> input = body == null ? Map.of() : body;
        // The caller's identity comes only from the binding; identity keys sent in the body are
        // rejected below.
        String principalId = text(binding.platformPrincipalId());
        String recordType = text(input.get("recordType"));
        String recordId = text(input.get("recordId"));
        List<String> claimIds = stringList(input.get("claimIds"));
        // Checks run in a fixed order, so an unauthenticated request always reports
        // AUTHENTICATION_REQUIRED, and forbidden keys are rejected before required fields are
        // examined.
        if (principalId.isEmpty()) return error("AUTHENTICATION_REQUIRED", "Authentication required");
        if (containsClientAuthority(input)) return error("VALIDATION_ERROR", "Client principal or role authority is forbidden");
        if (recordType.isEmpty() || recordId.isEmpty() || claimIds.isEmpty()) {
            return error("VALIDATION_ERROR", "recordType, recordId and claimIds are required");
        }
        if (!CyronoBusinessRecordEvidenceSourcePort.supports(recordType)) {
            return error("VALIDATION_ERROR", "recordType is not supported");
        }
        // With no source the answer is unsupported, not an error, and each claim is marked
        // insufficient.
        if (source == null) {
            return negative("unsupported", "SCENE_ADAPTER_UNAVAILABLE", claimIds, List.of());
        }
        BusinessRecordEvidenceSourcePort.BusinessRecord record;
        // Any exception from the port is reported as ACCESS_DENIED with no decision refs, so a
        // read failure looks the same as a refusal.
        try {
            record = source.authorizeAndRead(ec, binding.applicationPrincipalId(), recordType, recordId);
        } catch (Exception ignored) {
            return negative("denied", "ACCESS_DENIED", claimIds, List.of());
        }
        // A null record gives no decision ref; an unauthorized record passes its own ref, which
        // negative() drops if blank.
        if (record == null || !record.authorized()) {
            List<String> refs = record == null ? List.of() : List.of(record.authorizationDecisionRef());
            return negative("denied", "ACCESS_DENIED", claimIds, refs);
        }
        try {
            // Copying into a TreeMap sorts the top-level keys; with the mapper's key ordering this
            // makes projectionJson, and so contentHash, the same for equal projections whatever
            // the source map's order.
            Map<String, Object> projection = new TreeMap<>(record.projection());
            String projectionJson = objectMapper.writeValueAsString(projection);
            String contentHash = sha256(projectionJson);
            Instant capturedAt = clock.now();
            // The id is ev-record- plus the first 30 hex chars of a SHA-256 over
            // sourceId|version|contentHash|principalId|claimIds, with the claims comma-joined in
            // request order. The same record version, principal and claims therefore always give
            // the same id. String.join writes a null part as the text null.
            String evidenceId = "ev-record-" + sha256Raw(String.join("|", record.sourceId(), record.version(), contentHash,
                    principalId, String.join(",", claimIds))).substring(0, 30);
            Map<String, Object> locator = mapOf("scheme", "entity-record", "recordType", record.recordType(),
                    "recordId", record.recordId(), "projectionFields", List.copyOf(projection.keySet()),
                    "viewer", record.viewer(), "routeTarget", record.routeTarget());
            // The snapshot stores the projection JSON and uses contentHash for both hash fields,
            // with the source id shortened by snapshotSourceId.
            KnowledgeEvidenceService.EvidenceSnapshot snapshot = snapshotStore.persist(new KnowledgeEvidenceService.EvidenceSnapshot(
                    evidenceId, principalId, binding.applicationPrincipalId(), binding.applicationId(), binding.tenantId(),
                    binding.identityBindingId(), snapshotSourceId(record.sourceId()), "", record.recordId(), record.recordType(),
                    record.version(), claimIds, locator, projectionJson, contentHash, contentHash,
                    record.authorizationDecisionRef(), capturedAt));
            // A null from the store counts as a persistence failure and is reported with the
            // record's decision ref.
            if (snapshot == null) return negative("failed", "EVIDENCE_PERSISTENCE_FAILED", claimIds, List.of(record.authorizationDecisionRef()));
            // Ids, version and capture time are read back from the persisted snapshot, while
            // title, viewer and route come from the record.
            Map<String, Object> evidence = mapOf("evidenceId", snapshot.evidenceId(), "evidenceType", "business-record",
                    "claimIds", snapshot.claimIds(), "source", mapOf("sourceId", snapshot.sourceId(),
                    "authorityRef", "entity://" + record.recordType() + "/" + record.recordId(),
                    "version", snapshot.version(), "capturedAt", snapshot.capturedAt().toString()),
                    "authorization", mapOf("principalId", snapshot.principalId(), "decisionRef", snapshot.authorizationDecisionRef()),
                    "locator", mapOf("scheme", "entity-record", "schemeVersion", "1", "value", locator),
                    "display", mapOf("title", record.title(), "viewer", record.viewer(), "routeTarget", record.routeTarget()),
                    "integrity", mapOf("contentHash", contentHash, "projectionHash", contentHash));
            // On success every requested claim is marked supported by this single evidence id.
            return mapOf("status", "succeeded", "reasonCode", "SCENE_OPERATION_SUCCEEDED",
                    "observableSignals", List.of("principal-verified", "business-record-authorized", "immutable-record-captured", "claim-supported"),
                    "evidenceRefs", List.of(evidenceId), "evidence", List.of(evidence),
                    "recordEvidence", List.of(mapOf("evidenceId", evidenceId, "recordType", record.recordType(),
                            "recordId", record.recordId(), "version", record.version(), "projection", projection,
                            "contentHash", contentHash, "capturedAt", capturedAt.toString())),
                    "claimSupport", claimIds.stream().map(claimId -> mapOf("claimId", claimId, "supportStatus", "supported",
                            "evidenceIds", List.of(evidenceId), "reasonCode", "AUTHORIZED_RECORD_SUPPORTS_CLAIM")).toList(),
                    "authorizationDecisionRefs", List.of(snapshot.authorizationDecisionRef()));
        } catch (Exception ignored) {
            // A serialization, hashing or persistence failure after authorization succeeded is
            // reported as failed, not denied.
            return negative("failed", "EVIDENCE_PERSISTENCE_FAILED", claimIds, List.of(record.authorizationDecisionRef()));
        }
    }

    static String canonicalProjection(ObjectMapper objectMapper, Map<String, Object> projection) throws Exception {
        return objectMapper.writeValueAsString(new TreeMap<>(projection));
    }

    /**
     * Trimmed ids of at most 40 chars are kept. Longer ones become entity-record- (14 chars) plus
     * 26 hex chars of their SHA-256, 40 chars in all; for example, a 41-char id becomes a 40-char
     * hashed form.
     */
    static String snapshotSourceId(String sourceId) {
        String normalized = text(sourceId);
        if (normalized.length() <= 40) return normalized;
        return "entity-record-" + sha256Raw(normalized).substring(0, 26);
    }

    /**
     * The result is sha256: followed by 64 lowercase hex chars.
     */
    static String sha256(String value) { return "sha256:" + sha256Raw(value); }

    /**
     * Hashes the UTF-8 bytes and turns a missing SHA-256 provider into an unchecked
     * IllegalStateException.
     */
    private static String sha256Raw(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * The mere presence of a key rejects the request, even when its value is null or blank.
     */
    private static boolean containsClientAuthority(Map<String, Object> input) {
        return input.containsKey("principalId") || input.containsKey("userId") || input.containsKey("role")
                || input.containsKey("roles") || input.containsKey("plaintextCredential");
    }

    /**
     * The access-denied signal appears only for ACCESS_DENIED. Claims are unauthorized when status
     * is denied and insufficient otherwise. Decision refs are trimmed, with blanks and duplicates
     * removed.
     */
    private static Map<String, Object> negative(String status, String reasonCode, List<String> claimIds,
                                               List<String> decisionRefs) {
        return mapOf("status", status, "reasonCode", reasonCode,
                "observableSignals", "ACCESS_DENIED".equals(reasonCode) ? List.of("access-denied-without-leakage") : List.of(),
                "evidenceRefs", List.of(), "evidence", List.of(),
                "claimSupport", claimIds.stream().map(claimId -> mapOf("claimId", claimId,
                        "supportStatus", "denied".equals(status) ? "unauthorized" : "insufficient",
                        "evidenceIds", List.of(), "reasonCode", reasonCode)).toList(),
                "authorizationDecisionRefs", decisionRefs.stream().map(BusinessRecordEvidenceService::text)
                        .filter(value -> !value.isEmpty()).distinct().toList());
    }

    /**
     * Error maps have no status or claimSupport keys, unlike negative results.
     */
    private static Map<String, Object> error(String code, String message) {
        return mapOf("error", true, "errorCode", code, "errorMessage", message);
    }
    /**
     * Non-collections give an empty list, and items are trimmed with nulls, blanks and repeats
     * dropped in first-seen order; for example, [" a", "a", null, "b"] becomes [a, b].
     */
    private static List<String> stringList(Object value) {
        if (!(value instanceof Collection<?> collection)) return List.of();
        List<String> result = new ArrayList<>();
        for (Object item : collection) {
            String normalized = text(item);
            if (!normalized.isEmpty() && !result.contains(normalized)) result.add(normalized);
        }
        return result;
    }
    /**
     * Pairs alternating key and value arguments into an insertion-ordered map that accepts null
     * values; an odd argument count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> mapOf(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put(String.valueOf(values[i]), values[i + 1]);
        return result;
    }

    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }

    /**
     * Time source for capturedAt, injectable in place of Instant::now.
     */
    @FunctionalInterface
    interface Clock { Instant now(); }
}
