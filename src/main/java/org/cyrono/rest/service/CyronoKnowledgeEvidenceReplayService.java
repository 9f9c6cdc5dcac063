/*
 * Resolves a stored evidence reference back to its live source and reports whether it still
 * matches. replay opens an execution context, and replayInContext then checks the caller's
 * application identity binding, loads the immutable snapshot from the snapshot store and confirms
 * that the snapshot belongs to that binding. Wiki evidence is re-read through the wiki source and
 * compared by version, content hash, locator range and quote. Entity-record evidence goes through
 * the business-record source and is compared by version and projection hash. Each outcome is an
 * ordered map: "resolved" with a navigation target, "denied" for authorization failures,
 * "abstained" when the source has drifted, or an error map for missing input.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;

/**
 * Cyrono-backed resolver for stored knowledge evidence.
 */
public class CyronoKnowledgeEvidenceReplayService implements KnowledgeEvidenceReplayPort {

    /**
     * Application ID passed to binding resolution; the binding's own applicationId, not this
     * constant, is what gets compared with the snapshot.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";

    private final ExecutionContextFactory ecf;
    private final CyronoWikiSourcePort wikiSource;
    private final CyronoKnowledgeEvidenceSnapshotStore snapshotStore;
    private final ApplicationIdentityBindingPort identityBinding;
    private final BusinessRecordEvidenceSourcePort businessRecordSource;
    private final ObjectMapper objectMapper;
    /**
     * Time source for every resolvedAt value.
     */
    private final Clock clock;

    /**
     * Builds the default Cyrono collaborators around the given factory and uses the system clock.
     */
    public CyronoKnowledgeEvidenceReplayService(ExecutionContextFactory ecf) {
        this(ecf, new CyronoWikiSourcePort(ecf), new CyronoKnowledgeEvidenceSnapshotStore(ecf),
                new CyronoApplicationIdentityBindingPort(), new CyronoBusinessRecordEvidenceSourcePort(),
                Instant::now);
    }

    /**
     * Variant without a business-record source; it falls back to the default Cyrono
     * implementation.
     */
    CyronoKnowledgeEvidenceReplayService(ExecutionContextFactory ecf, CyronoWikiSourcePort wikiSource,
                                        CyronoKnowledgeEvidenceSnapshotStore snapshotStore,
                                        ApplicationIdentityBindingPort identityBinding, Clock clock) {
        this(ecf, wikiSource, snapshotStore, identityBinding, new CyronoBusinessRecordEvidenceSourcePort(), clock);
    }

    CyronoKnowledgeEvidenceReplayService(ExecutionContextFactory ecf, CyronoWikiSourcePort wikiSource,
                                        CyronoKnowledgeEvidenceSnapshotStore snapshotStore,
                                        ApplicationIdentityBindingPort identityBinding,
                                        BusinessRecordEvidenceSourcePort businessRecordSource,
                                        Clock clock) {
        this.ecf = ecf;
        this.wikiSource = wikiSource;
        this.snapshotStore = snapshotStore;
        this.identityBinding = identityBinding;
        this.businessRecordSource = businessRecordSource;
        // Map entries are sorted by key when serialized, so the projection JSON hashed during
        // business-record replay does not depend on map iteration order.
        this.objectMapper = new ObjectMapper().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
        this.clock = clock;
    }

    @Override
    public Map<String, Object> replay(String authenticatedPrincipalId, String evidenceId) {
        // Inputs are trimmed first, so whitespace-only IDs count as missing.
        String principalId = text(authenticatedPrincipalId);
        String requestedEvidenceId = text(evidenceId);
        if (principalId.isEmpty()) return error("AUTHENTICATION_REQUIRED", "Authentication required");
        if (requestedEvidenceId.isEmpty()) return error("VALIDATION_ERROR", "evidenceId is required");
        // A null factory or a null context is reported as SERVICE_UNAVAILABLE rather than thrown.
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) return error("SERVICE_UNAVAILABLE", "Knowledge execution context unavailable");
        // The context is destroyed in finally whatever the result or exception, so this method
        // owns it and replayInContext must not destroy it.
        try {
            return replayInContext(ec, principalId, requestedEvidenceId);
        } finally {
            ec.destroy();
        }
    }

    /**
     * Does the full resolution on a caller-owned context. The input checks are repeated so that
     * direct callers get the same error maps as replay.
     */
    Map<String, Object> replayInContext(ExecutionContext ec, String authenticatedPrincipalId, String evidenceId) {
        String principalId = text(authenticatedPrincipalId);
        String requestedEvidenceId = text(evidenceId);
        if (principalId.isEmpty()) return error("AUTHENTICATION_REQUIRED", "Authentication required");
        if (requestedEvidenceId.isEmpty()) return error("VALIDATION_ERROR", "evidenceId is required");
        if (ec == null) return error("SERVICE_UNAVAILABLE", "Knowledge execution context unavailable");

        // A missing binding port, a null binding or an unauthorized binding each yields denied
        // with a freshly generated decision reference, before any snapshot is read.
        ApplicationIdentityBindingPort.Binding binding = identityBinding == null ? null
                : identityBinding.resolve(ec, principalId, APPLICATION_ID);
        if (binding == null || !binding.authorized()) {
            return denied(requestedEvidenceId, decisionRef(), "ACCESS_DENIED", clock.now());
        }

        KnowledgeEvidenceService.EvidenceSnapshot snapshot;
        // Any load failure is reported as denied rather than surfaced. This includes the store's
        // SecurityException when the snapshot's application principal differs from the context
        // user.
        try {
            snapshot = snapshotStore.load(ec, principalId, requestedEvidenceId);
        } catch (Exception ignored) {
            return denied(requestedEvidenceId, decisionRef(), "ACCESS_DENIED", clock.now());
        }
        // A missing snapshot is denied the same way as one captured under another application
        // principal, application, tenant or binding; all four identity fields must match the
        // current binding.
        if (snapshot == null || !binding.applicationPrincipalId().equals(snapshot.applicationPrincipalId())
                || !binding.applicationId().equals(snapshot.applicationId())
                || !binding.tenantId().equals(snapshot.tenantId())
                || !binding.identityBindingId().equals(snapshot.identityBindingId())) {
            return denied(requestedEvidenceId, decisionRef(), "ACCESS_DENIED", clock.now());
        }
        // Evidence whose locator scheme is entity-record is replayed against the business-record
        // source; any other scheme, including a missing one, takes the wiki path.
        if ("entity-record".equals(text(snapshot.locator().get("scheme")))) {
            return replayBusinessRecord(ec, binding, snapshot, requestedEvidenceId);
        }

        KnowledgeEvidenceService.WikiDocument current;
        try {
            // The read is authorized as the binding's application principal, not as the raw
            // principal ID.
            current = wikiSource.authorizeAndReadPublished(
                    ec, binding.applicationPrincipalId(), snapshot.spaceId(), snapshot.pagePath());
        } catch (Exception ignored) {
            return denied(requestedEvidenceId, decisionRef(), "ACCESS_DENIED", clock.now());
        }
        if (current == null || !current.authorized()) {
            // Uses the source's own decision reference when the source answered; terminal replaces
            // a blank one with a fresh reference.
            return denied(requestedEvidenceId, current == null ? decisionRef() : current.authorizationDecisionRef(),
                    "ACCESS_DENIED", clock.now());
        }
        String currentDecisionRef = text(current.authorizationDecisionRef());
        // Drift in identity or version abstains instead of denying: access was granted, but the
        // evidence no longer points at the same page version.
        if (!snapshot.sourceId().equals(current.sourceId()) || !snapshot.spaceId().equals(current.spaceId())
                || !snapshot.pageId().equals(current.pageId())
                || !snapshot.version().equals(current.version())) {
            return abstained(requestedEvidenceId, currentDecisionRef, "EVIDENCE_VERSION_CHANGED", clock.now());
        }
        // Content is canonicalized before hashing and slicing, so both the hash and the offsets
        // refer to the trimmed, LF-only, NFC form.
        String content = canonicalText(current.content());
        if (!snapshot.contentHash().equals(sha256(content))) {
            return abstained(requestedEvidenceId, currentDecisionRef, "EVIDENCE_CONTENT_CHANGED", clock.now());
        }
        // Offsets are half-open [start, end) in canonical content, and unparseable values become
        // -1 and fail the range check. For example, start 5 and end 12 on 40 characters yield a
        // 7-character quote, while end 45 abstains as EVIDENCE_LOCATOR_INVALID.
        int start = integer(snapshot.locator().get("canonicalStart"));
        int end = integer(snapshot.locator().get("canonicalEnd"));
        if (start < 0 || end <= start || end > content.length()) {
            return abstained(requestedEvidenceId, currentDecisionRef, "EVIDENCE_LOCATOR_INVALID", clock.now());
        }
        String replayedQuote = content.substring(start, end);
        // The replayed slice must equal both the canonicalized stored quote and the stored quote
        // hash; either mismatch abstains.
        if (!replayedQuote.equals(canonicalText(snapshot.quote()))
                || !snapshot.quoteHash().equals(sha256(replayedQuote))) {
            return abstained(requestedEvidenceId, currentDecisionRef, "EVIDENCE_QUOTE_CHANGED", clock.now());
        }
        // The resolved map carries the decision reference from this read, not the one captured
        // with the snapshot, along with the current page content for display.
        return mapOf("evidenceId", requestedEvidenceId, "status", "resolved",
                "claimIds", snapshot.claimIds(), "authorizationDecisionRef", currentDecisionRef,
                "resolvedAt", clock.now().toString(), "target",
                mapOf("viewer", "knowledge-page",
                        "routeTarget", "magicball://business-suite/knowledge",
                        "document", mapOf("title", current.title(), "content", content,
                                "version", current.version(),
                                "policyMetadata", current.policyMetadata() == null ? Map.of() : current.policyMetadata().toMap()),
                        "routeState", mapOf("spaceId", snapshot.spaceId(), "pageId", snapshot.pageId(),
                                "pagePath", snapshot.pagePath(), "version", snapshot.version(),
                                "canonicalStart", start, "canonicalEnd", end, "exactQuote", replayedQuote)));
    }

    /**
     * Replays entity-record evidence by reading the record named by the locator's recordType and
     * recordId, checking it against the snapshot and hashing its canonical projection.
     */
    private Map<String, Object> replayBusinessRecord(ExecutionContext ec,
                                                     ApplicationIdentityBindingPort.Binding binding,
                                                     KnowledgeEvidenceService.EvidenceSnapshot snapshot,
                                                     String evidenceId) {
        String recordType = text(snapshot.locator().get("recordType"));
        String recordId = text(snapshot.locator().get("recordId"));
        BusinessRecordEvidenceSourcePort.BusinessRecord current;
        // A missing source port and a read failure both become null, and so a denied result.
        try {
            current = businessRecordSource == null ? null : businessRecordSource.authorizeAndRead(
                    ec, binding.applicationPrincipalId(), recordType, recordId);
        } catch (Exception ignored) {
            current = null;
        }
        if (current == null || !current.authorized()) {
            return denied(evidenceId, current == null ? decisionRef() : current.authorizationDecisionRef(),
                    "ACCESS_DENIED", clock.now());
        }
        String decision = text(current.authorizationDecisionRef());
        // The stored sourceId is compared with the source ID mapped through snapshotSourceId. The
        // locator's record type and ID must also equal what the source returned.
        if (!snapshot.sourceId().equals(BusinessRecordEvidenceService.snapshotSourceId(current.sourceId()))
                || !snapshot.version().equals(current.version())
                || !recordType.equals(current.recordType()) || !recordId.equals(current.recordId())) {
            return abstained(evidenceId, decision, "EVIDENCE_VERSION_CHANGED", clock.now());
        }
        // Failures in serialization or hashing abstain with EVIDENCE_CONTENT_CHANGED instead of
        // propagating.
        try {
            String projectionJson = BusinessRecordEvidenceService.canonicalProjection(
                    objectMapper, current.projection());
            if (!snapshot.contentHash().equals(BusinessRecordEvidenceService.sha256(projectionJson))) {
                return abstained(evidenceId, decision, "EVIDENCE_CONTENT_CHANGED", clock.now());
            }
            // The projection is copied into a TreeMap so the returned record lists its fields in
            // key order.
            return mapOf("evidenceId", evidenceId, "status", "resolved", "claimIds", snapshot.claimIds(),
                    "authorizationDecisionRef", decision, "resolvedAt", clock.now().toString(), "target",
                    mapOf("viewer", current.viewer(), "routeTarget", current.routeTarget(),
                            "record", mapOf("recordType", current.recordType(), "recordId", current.recordId(),
                                    "version", current.version(),
                                    "projection", new TreeMap<>(current.projection())),
                            "routeState", mapOf("recordType", current.recordType(),
                                    "recordId", current.recordId(), "version", current.version())));
        } catch (Exception ignored) {
            return abstained(evidenceId, decision, "EVIDENCE_CONTENT_CHANGED", clock.now());
        }
    }

    /**
     * Lets callers supply the time source; it is injectable through the package-private
     * constructors.
     */
    @FunctionalInterface
    interface Clock { Instant now(); }

    private static Map<String, Object> denied(String evidenceId, String authorizationDecisionRef,
                                              String reasonCode, Instant resolvedAt) {
        return terminal(evidenceId, "denied", authorizationDecisionRef, reasonCode, resolvedAt);
    }

    private static Map<String, Object> abstained(String evidenceId, String authorizationDecisionRef,
                                                 String reasonCode, Instant resolvedAt) {
        return terminal(evidenceId, "abstained", authorizationDecisionRef, reasonCode, resolvedAt);
    }

    /**
     * Builds denied and abstained results, which have no claimIds or target. A blank decision
     * reference is replaced with a fresh one, so every terminal result carries one.
     */
    private static Map<String, Object> terminal(String evidenceId, String status, String authorizationDecisionRef,
                                                String reasonCode, Instant resolvedAt) {
        return mapOf("evidenceId", evidenceId, "status", status,
                "authorizationDecisionRef", text(authorizationDecisionRef).isEmpty()
                        ? decisionRef() : authorizationDecisionRef,
                "publicReasonCode", reasonCode, "resolvedAt", resolvedAt.toString());
    }

    /**
     * Error maps have no status field, which separates input and infrastructure failures from
     * replay outcomes.
     */
    private static Map<String, Object> error(String code, String message) {
        return mapOf("error", true, "errorCode", code, "errorMessage", message);
    }

    /**
     * Trims, turns CRLF and lone CR into LF, then applies NFC. For example, "a\r\nb\rc" becomes
     * "a\nb\nc"; leading and trailing whitespace, CR included, is removed before the replacement.
     */
    private static String canonicalText(Object value) {
        return Normalizer.normalize(text(value).replace("\r\n", "\n").replace('\r', '\n'), Normalizer.Form.NFC);
    }

    /**
     * Returns "sha256:" followed by the lowercase hex of the UTF-8 digest, the form compared with
     * stored hashes.
     */
    private static String sha256(String value) {
        try {
            return "sha256:" + HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * Accepts numbers (truncated by intValue) or numeric text. Anything else, including null,
     * returns -1 so the locator range check rejects it.
     */
    private static int integer(Object value) {
        if (value instanceof Number number) return number.intValue();
        try { return Integer.parseInt(text(value)); } catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * Random reference used when no source supplied a decision, so each such result is
     * individually identifiable.
     */
    private static String decisionRef() {
        return "authz://evidence-replay/" + UUID.randomUUID();
    }

    /**
     * Null becomes the empty string; other values are stringified and trimmed.
     */
    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }

    /**
     * Arguments alternate key and value; keys are stringified, null values are kept and insertion
     * order is preserved. An odd count would index past the end of the array.
     */
    private static Map<String, Object> mapOf(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) result.put(String.valueOf(values[i]), values[i + 1]);
        return result;
    }
}
