/*
 * Captures a verbatim quote from a published wiki page as persisted evidence for one or more
 * claims, and returns the outcome as a nested response map. Checks run in a fixed order: caller
 * identity, input shape, page access, policy effective date and scope, then a unique quote
 * location. Only after all of them pass does the service hash the content, derive a deterministic
 * evidence id, persist a snapshot through the store port and build the response from it. Malformed
 * or unauthenticated input yields an error map, while source, policy and persistence problems
 * yield a negative outcome with per-claim support entries.
 */
package org.cyrono.rest.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Public application seam for Scene business knowledge/evidence acquisition. */
public class KnowledgeEvidenceService implements KnowledgeEvidenceCapturePort {
    /**
     * MAX_QUOTE_CHARS applies to the quote after canonicalization, and the clock supplies the
     * capturedAt stamp written into each snapshot.
     */
    private static final int MAX_QUOTE_CHARS = 4000; private final WikiSourcePort wikiSource; private final EvidenceSnapshotStore snapshotStore; private final Clock clock;
    /**
     * Uses the system clock, so capturedAt differs on each call.
     */
    public KnowledgeEvidenceService(WikiSourcePort wikiSource, EvidenceSnapshotStore snapshotStore) { this(wikiSource, snapshotStore, Instant::now); }
    /**
     * Either port may be null; captureQuote turns that into a negative outcome instead of failing.
     */
    KnowledgeEvidenceService(WikiSourcePort wikiSource, EvidenceSnapshotStore snapshotStore, Clock clock) { this.wikiSource = wikiSource; this.snapshotStore = snapshotStore; this.clock = clock; }

    /**
     * Uses the authenticated id as both platform and application principal, leaving the
     * application, tenant and binding ids empty.
     */
    @Override public Map<String, Object> captureQuote(String authenticatedPrincipalId, Map<String, Object> body) { return captureQuote(PrincipalBinding.sameIdentity(authenticatedPrincipalId), body); }
    /**
     * Returns SERVICE_UNAVAILABLE for every call without reading its arguments.
     */
    @Override public Map<String, Object> captureRecord(String authenticatedPrincipalId, Map<String, Object> body) { return error("SERVICE_UNAVAILABLE", "Business record evidence source unavailable"); }
    Map<String, Object> captureQuote(PrincipalBinding principalBinding, Map<String, Object> body) {
        // A null body becomes an empty map, so it later fails the required-field check instead of
        // throwing.
        Map<String, Object> input = body == null ? Map.of() : body;
        // A null binding yields an empty principal id, so the call stops at
        // AUTHENTICATION_REQUIRED.
        PrincipalBinding binding = principalBinding == null ? PrincipalBinding.sameIdentity("") : principalBinding;
        // The quote gets the same line-ending and NFC canonicalization as the page content, so the
        // later indexOf compares like with like.
        String principalId = text(binding.platformPrincipalId()), applicationPrincipalId = text(binding.applicationPrincipalId()), wikiSpaceId = text(input.get("wikiSpaceId")), pagePath = text(input.get("pagePath")), exactQuote = canonicalText(input.get("exactQuote"));
        // claimIds are trimmed and deduplicated, an unparseable asOf becomes null, and a non-map
        // scope becomes empty, so each of these fails validation the same way as a missing one.
        List<String> claimIds = stringList(input.get("claimIds")); Instant asOf = instant(input.get("asOf")); Map<String, Object> requestedScope = map(input.get("scope"));
        // Authentication is checked first, so an anonymous caller gets this error even when the
        // body is also invalid.
        if (principalId.isEmpty()) return error("AUTHENTICATION_REQUIRED", "Authentication required");
        // Rejects a request in which any of the listed keys is present, even with a null value.
        if (containsClientAuthority(input)) return error("VALIDATION_ERROR", "Client principal or role authority is forbidden");
        if (wikiSpaceId.isEmpty() || pagePath.isEmpty() || exactQuote.isEmpty() || claimIds.isEmpty() || asOf == null || requestedScope.isEmpty()) return error("VALIDATION_ERROR", "wikiSpaceId, pagePath, exactQuote, claimIds, asOf and scope are required");
        // A quote of 4001 canonical characters is rejected and one of 4000 passes.
        if (exactQuote.length() > MAX_QUOTE_CHARS) return error("VALIDATION_ERROR", "exactQuote exceeds the maximum length");
        if (wikiSource == null) return negative("unsupported", "SCENE_ADAPTER_UNAVAILABLE", claimIds, List.of());
        // Any exception from the source becomes a "failed" outcome with no decision refs, and the
        // exception is discarded.
        WikiDocument document; try { document = wikiSource.authorizeAndReadPublished(applicationPrincipalId, wikiSpaceId, pagePath); } catch (Exception ignored) { return negative("failed", "EVIDENCE_CAPTURE_FAILED", claimIds, List.of()); }
        // A denial still reports the document's decision ref, and negative drops that ref if it is
        // blank.
        if (document == null || !document.authorized()) return negative("denied", "ACCESS_DENIED", claimIds, document == null ? List.of() : Collections.singletonList(document.authorizationDecisionRef()));
        // The page is only usable when its policy is in effect at asOf and covers every requested
        // scope entry.
        PolicyMetadata metadata = document.policyMetadata(); if (metadata == null || !metadata.supports(asOf, requestedScope)) return negative("abstained", "EFFECTIVE_VERSION_NOT_FOUND", claimIds, Collections.singletonList(document.authorizationDecisionRef()));
        // the quote must occur exactly once in the canonical content to give a stable location
        String content = canonicalText(document.content()); int start = content.indexOf(exactQuote); if (start < 0 || content.indexOf(exactQuote, start + 1) >= 0) return negative("abstained", "STABLE_LOCATION_UNAVAILABLE", claimIds, List.of(document.authorizationDecisionRef()));
        // end is exclusive: a quote of length 5 found at 10 gives the range 10 to 15 in the
        // canonical text.
        int end = start + exactQuote.length(); String contentHash = sha256(content), excerptHash = sha256(exactQuote); Instant capturedAt = clock.now();
        // Identical source, version, range, content, principal and claim order always produce the
        // same id, which is the first 32 of the 64 hex digits. Reordering claimIds changes it.
        String evidenceId = "ev-wiki-" + sha256Raw(String.join("|", document.sourceId(), document.version(), String.valueOf(start), String.valueOf(end), contentHash, principalId, String.join(",", claimIds))).substring(0, 32);
        // Offsets refer to the canonical content, so they can differ from raw offsets once CRLF
        // pairs have been collapsed.
        Map<String, Object> locatorValue = mapOf("spaceId", document.spaceId(), "pageId", document.pageId(), "version", document.version(), "sectionPath", document.sectionPath() == null ? List.of() : document.sectionPath(), "canonicalStart", start, "canonicalEnd", end);
        // The store is checked only after access and location succeed, so a missing store still
        // reports the page's decision ref.
        if (snapshotStore == null) return negative("failed", "EVIDENCE_PERSISTENCE_FAILED", claimIds, List.of(document.authorizationDecisionRef()));
        EvidenceSnapshot snapshot;
        // The store's returned snapshot, not the one passed in, supplies most response fields.
        try { snapshot = snapshotStore.persist(new EvidenceSnapshot(
                evidenceId, principalId, applicationPrincipalId, binding.applicationId(), binding.tenantId(), binding.identityBindingId(),
                document.sourceId(), document.spaceId(), document.pageId(), pagePath, document.version(), claimIds, locatorValue,
                exactQuote, excerptHash, contentHash, document.authorizationDecisionRef(), capturedAt)); }
        catch (Exception ignored) { return negative("failed", "EVIDENCE_PERSISTENCE_FAILED", claimIds, List.of(document.authorizationDecisionRef())); }
        // A null result from the store counts as a persistence failure, like a thrown exception.
        if (snapshot == null) return negative("failed", "EVIDENCE_PERSISTENCE_FAILED", claimIds, List.of(document.authorizationDecisionRef()));
        // Most fields come from the stored snapshot, but the title comes from the document just
        // read, since the snapshot holds no title.
        Map<String, Object> evidence = mapOf("evidenceId", snapshot.evidenceId(), "evidenceType", "wiki", "claimIds", snapshot.claimIds(),
                "source", mapOf("sourceId", snapshot.sourceId(), "authorityRef", "wiki://space/" + snapshot.spaceId() + "/page/" + snapshot.pageId(), "version", snapshot.version(), "capturedAt", snapshot.capturedAt().toString()),
                "authorization", mapOf("principalId", snapshot.principalId(), "decisionRef", snapshot.authorizationDecisionRef()), "locator", mapOf("scheme", "wiki-page-range", "schemeVersion", "1", "value", snapshot.locator()),
                "display", mapOf("title", document.title(), "viewer", "knowledge-page", "routeTarget", "magicball://business-suite/knowledge"), "integrity", mapOf("contentHash", snapshot.contentHash(), "excerptHash", snapshot.quoteHash()));
        // Scope comes from the page's policy metadata, not from the request, while effectiveAt
        // echoes the requested asOf.
        Map<String, Object> documentEvidence = mapOf("evidenceId", snapshot.evidenceId(), "principalId", snapshot.principalId(), "sourceId", snapshot.sourceId(), "pageId", snapshot.pageId(), "version", snapshot.version(), "scope", metadata.scope(), "effectiveAt", asOf.toString(), "locator", snapshot.locator(), "quote", snapshot.quote(), "quoteHash", snapshot.quoteHash(), "contentHash", snapshot.contentHash(), "capturedAt", snapshot.capturedAt().toString(), "policyMetadata", metadata.toMap());
        // Each deduplicated claim is marked supported and points at the evidenceId computed in
        // this method.
        List<Map<String, Object>> claimSupport = claimIds.stream().map(id -> mapOf("claimId", id, "supportStatus", "supported", "evidenceIds", List.of(evidenceId), "reasonCode", "AUTHORIZED_EFFECTIVE_VERSION_SUPPORTS_CLAIM")).toList();
        return mapOf("status", "succeeded", "reasonCode", "SCENE_OPERATION_SUCCEEDED", "observableSignals", List.of("principal-verified", "effective-version-selected", "stable-quote-captured", "claim-supported"), "evidenceRefs", List.of(evidenceId), "evidence", List.of(evidence), "documentEvidence", List.of(documentEvidence), "claimSupport", claimSupport, "authorizationDecisionRefs", List.of(snapshot.authorizationDecisionRef()));
    }

    /**
     * Only key presence is checked, so these names are forbidden in the body whatever their
     * values.
     */
    private static boolean containsClientAuthority(Map<String, Object> input) { return input.containsKey("principalId") || input.containsKey("userId") || input.containsKey("role") || input.containsKey("roles") || input.containsKey("plaintextCredential"); }

    /**
     * Builds the shared failure shape with empty evidence, so callers can read claimSupport the
     * same way as on success.
     */
    private static Map<String, Object> negative(String status, String reason, List<String> claimIds, List<String> decisions) {
        // Only a "denied" status makes claims unauthorized; unsupported, failed and abstained all
        // mark them insufficient.
        String support = "denied".equals(status) ? "unauthorized" : "insufficient";
        List<Map<String, Object>> claims = claimIds.stream().map(id -> mapOf("claimId", id, "supportStatus", support, "evidenceIds", List.of(), "reasonCode", reason)).toList();
        // Adapter-missing and failure reasons fall to the default case and emit no signals.
        List<String> signals = switch (reason) {
            case "ACCESS_DENIED" -> List.of("access-denied-without-leakage");
            case "STABLE_LOCATION_UNAVAILABLE", "EFFECTIVE_VERSION_NOT_FOUND" -> List.of("evidence-insufficient");
            default -> List.of();
        };
        // Decision refs are trimmed, blanks dropped and duplicates removed, keeping first-seen
        // order.
        return mapOf("status", status, "reasonCode", reason, "observableSignals", signals, "evidenceRefs", List.of(), "evidence", List.of(), "claimSupport", claims, "authorizationDecisionRefs", decisions == null ? List.of() : decisions.stream().map(KnowledgeEvidenceService::text).filter(value -> !value.isEmpty()).distinct().toList());
    }
    /**
     * Unlike negative outcomes, this shape has no status or claimSupport.
     */
    private static Map<String, Object> error(String code, String message) { return mapOf("error", true, "errorCode", code, "errorMessage", message); }
    /**
     * CRLF is replaced before lone CR, so "a\r\nb" becomes "a\nb" rather than "a\n\nb".
     */
    private static String canonicalText(Object value) { return Normalizer.normalize(text(value).replace("\r\n", "\n").replace('\r', '\n'), Normalizer.Form.NFC); }
    /**
     * Content and excerpt hashes carry the "sha256:" prefix, while the evidence id uses the raw
     * hex.
     */
    private static String sha256(String value) { return "sha256:" + sha256Raw(value); }
    /**
     * Missing SHA-256 support surfaces as an unchecked IllegalStateException, not as a negative
     * outcome.
     */
    private static String sha256Raw(String value) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); } catch (Exception e) { throw new IllegalStateException("SHA-256 unavailable", e); } }
    /**
     * Accepts only ISO-8601 instants in UTC with a trailing Z; empty or offset-bearing text
     * returns null.
     */
    private static Instant instant(Object value) { try { return Instant.parse(text(value)); } catch (DateTimeParseException ignored) { return null; } }
    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }
    /**
     * Keeps first-seen order, so [" a", "a", "", null] yields ["a"]; anything not a Collection
     * gives an empty list.
     */
    private static List<String> stringList(Object value) { if (!(value instanceof Collection<?> collection)) return List.of(); List<String> result = new ArrayList<>(); for (Object item : collection) { String normalized = text(item); if (!normalized.isEmpty() && !result.contains(normalized)) result.add(normalized); } return result; }
    /**
     * Copies the entries into a mutable map under an unchecked cast, without checking key types.
     */
    private static Map<String, Object> map(Object value) { return value instanceof Map<?, ?> raw ? new LinkedHashMap<>((Map<String, ?>) raw) : Map.of(); }
    /**
     * Arguments alternate key then value; the LinkedHashMap keeps argument order, and a repeated
     * key keeps its last value.
     */
    private static Map<String, Object> mapOf(Object... values) { Map<String, Object> result = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) result.put(String.valueOf(values[i]), values[i + 1]); return result; }

    /**
     * Implementations decide authorization for the application principal and may throw, which
     * captureQuote reports as "failed".
     */
    @FunctionalInterface public interface WikiSourcePort { WikiDocument authorizeAndReadPublished(String applicationPrincipalId, String wikiSpaceId, String pagePath) throws Exception; }
    /**
     * May return a different snapshot than it was given, and the response then reflects the
     * returned one.
     */
    @FunctionalInterface public interface EvidenceSnapshotStore { EvidenceSnapshot persist(EvidenceSnapshot snapshot) throws Exception; }
    @FunctionalInterface interface Clock { Instant now(); }
    /**
     * content is canonicalized before searching, so raw line endings in it do not matter to the
     * caller.
     */
    public record WikiDocument(boolean authorized, String sourceId, String spaceId, String pageId, String version, String title, String content, List<String> sectionPath, String authorizationDecisionRef, PolicyMetadata policyMetadata) {}
    public record PolicyMetadata(
            String status, Instant effectiveFrom, Instant effectiveTo, Map<String, Object> scope,
            String classification, String owner, String requiredPermissionId,
            String requiredUserGroupId, List<String> allowedFields) {
        /**
         * Fills the permission and user-group ids with empty strings and allowedFields with an
         * empty list.
         */
        public PolicyMetadata(String status, Instant effectiveFrom, Instant effectiveTo, Map<String, Object> scope, String classification, String owner) {
            this(status, effectiveFrom, effectiveTo, scope, classification, owner, "", "", List.of());
        }

        /**
         * The window is half-open: asOf equal to effectiveFrom passes and asOf equal to
         * effectiveTo fails. A null effectiveTo means no end.
         */
        boolean supports(Instant asOf, Map<String, Object> requestedScope) {
            if (!"active".equals(status) || effectiveFrom == null || asOf.isBefore(effectiveFrom) || effectiveTo != null && !asOf.isBefore(effectiveTo)) return false;
            // A page whose scope is empty never matches, even a request with no scope.
            if (scope == null || scope.isEmpty()) return false;
            // Each requested entry must equal the page's entry for that key; extra keys in the
            // page's scope are ignored.
            return requestedScope.entrySet().stream().allMatch(part -> part.getValue() != null && part.getValue().equals(scope.get(part.getKey())));
        }
        /**
         * Null dates become empty strings and null scope or allowedFields become empty
         * collections, so serialized output has no nulls.
         */
        Map<String, Object> toMap() { return mapOf("status", status, "effectiveFrom", effectiveFrom == null ? "" : effectiveFrom.toString(), "effectiveTo", effectiveTo == null ? "" : effectiveTo.toString(), "scope", scope == null ? Map.of() : scope, "classification", classification, "owner", owner, "allowedFields", allowedFields == null ? List.of() : allowedFields); }
    }
    public record EvidenceSnapshot(
            String evidenceId, String principalId, String applicationPrincipalId, String applicationId,
            String tenantId, String identityBindingId, String sourceId, String spaceId, String pageId,
            String pagePath, String version, List<String> claimIds, Map<String, Object> locator,
            String quote, String quoteHash, String contentHash, String authorizationDecisionRef,
            Instant capturedAt) {
        /**
         * Treats the principal as its own application principal and leaves the application, tenant
         * and binding ids empty.
         */
        public EvidenceSnapshot(String evidenceId, String principalId, String sourceId, String spaceId, String pageId, String pagePath, String version, List<String> claimIds, Map<String, Object> locator, String quote, String quoteHash, String contentHash, String authorizationDecisionRef, Instant capturedAt) {
            this(evidenceId, principalId, principalId, "", "", "", sourceId, spaceId, pageId, pagePath, version, claimIds, locator, quote, quoteHash, contentHash, authorizationDecisionRef, capturedAt);
        }
    }

    record PrincipalBinding(String platformPrincipalId, String applicationPrincipalId, String applicationId, String tenantId, String identityBindingId) {
        /**
         * Trims the id, so a blank or null input gives an empty principal that captureQuote
         * rejects.
         */
        static PrincipalBinding sameIdentity(String principalId) { String normalized = text(principalId); return new PrincipalBinding(normalized, normalized, "", "", ""); }
    }
}
