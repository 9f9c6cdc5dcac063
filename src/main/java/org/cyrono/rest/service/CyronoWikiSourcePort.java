/*
 * Reads a published wiki page on behalf of a principal and returns it as knowledge evidence, but
 * only after a chain of checks passes. The public entry point gets an execution context, hands it
 * to the package-private overload and destroys it afterwards. The overload matches the principal
 * to the logged-in user, applies space and page view restrictions, loads the policy binding for
 * the published version, asks the policy authorization port, and only then calls the
 * published-text service. A failed check returns a denied document carrying a decision reference.
 * A page with no published version, empty text or a mismatched version yields an authorized
 * document with no content.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFacade;
import org.cyrono.entity.EntityValue;

public class CyronoWikiSourcePort implements KnowledgeEvidenceService.WikiSourcePort {
    private static final String WIKI_SPACE = "cyrono.resource.wiki.WikiSpace";
    private static final String WIKI_PAGE = "cyrono.resource.wiki.WikiPage";
    private static final String WIKI_SPACE_USER = "cyrono.resource.wiki.WikiSpaceUser";
    private static final String WIKI_PAGE_USER = "cyrono.resource.wiki.WikiPageUser";
    private static final String POLICY_BINDING = "magicball.knowledge.KnowledgePolicyBinding";
    private static final String PUBLISHED_TEXT_SERVICE = "org.cyrono.impl.WikiServices.get#PublishedWikiPageText";
    /**
     * Passed to the policy authorization port as the set of fields this port wants to expose.
     */
    private static final Set<String> EVIDENCE_FIELDS = Set.of("title", "content", "locator", "policyMetadata");

    private final ExecutionContextFactory ecf;
    private final ObjectMapper objectMapper;
    private final KnowledgePolicyAuthorizationPort policyAuthorization;

    /**
     * Production constructor; builds its own ObjectMapper and the Cyrono policy authorization
     * port.
     */
    public CyronoWikiSourcePort(ExecutionContextFactory ecf) {
        this(ecf, new ObjectMapper(), new CyronoKnowledgePolicyAuthorizationPort());
    }

    CyronoWikiSourcePort(ExecutionContextFactory ecf, ObjectMapper objectMapper) {
        this(ecf, objectMapper, new CyronoKnowledgePolicyAuthorizationPort());
    }

    CyronoWikiSourcePort(ExecutionContextFactory ecf, ObjectMapper objectMapper,
            KnowledgePolicyAuthorizationPort policyAuthorization) {
        this.ecf = ecf;
        this.objectMapper = objectMapper;
        this.policyAuthorization = policyAuthorization;
    }

    @Override
    public KnowledgeEvidenceService.WikiDocument authorizeAndReadPublished(String principalId, String wikiSpaceId,
            String pagePath) throws Exception {
        // A null factory is handled like a missing context, so both throw the same
        // IllegalStateException.
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) throw new IllegalStateException("ExecutionContext unavailable");
        try {
            return authorizeAndReadPublished(ec, principalId, wikiSpaceId, pagePath);
        } finally {
            // Runs in finally so the context is released even when the overload throws.
            ec.destroy();
        }
    }

    KnowledgeEvidenceService.WikiDocument authorizeAndReadPublished(ExecutionContext ec, String principalId,
            String wikiSpaceId, String pagePath) throws Exception {
        if (ec == null) throw new IllegalStateException("ExecutionContext unavailable");
        // Fresh per call; returned in every result unless the policy port supplies its own
        // reference on denial.
        String decisionRef = "authz://wiki-read/" + UUID.randomUUID();
        // disableAuthz reports whether authorization was already off, and the finally block uses
        // that to decide whether to restore it.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            String authenticatedPrincipalId = text(ec.getUser().getUserId());
            // Both ids are trimmed before comparing, so " alice " matches "alice". An empty
            // authenticated id always denies, even when principalId is empty too.
            if (authenticatedPrincipalId.isEmpty() || !authenticatedPrincipalId.equals(text(principalId))) {
                return denied(decisionRef);
            }
            EntityFacade entity = ec.getEntity();
            // Entity lookups bypass framework authorization because view rights are checked
            // explicitly below.
            EntityValue space = entity.find(WIKI_SPACE).condition("wikiSpaceId", wikiSpaceId).disableAuthz().one();
            EntityValue page = entity.find(WIKI_PAGE).condition("wikiSpaceId", wikiSpaceId)
                    .condition("pagePath", pagePath).disableAuthz().one();
            // A missing space or page gives the same result as a permission denial.
            if (space == null || page == null) return denied(decisionRef);
            if (!canViewSpace(entity, principalId, space) || !canViewPage(entity, principalId, page)) {
                return denied(decisionRef);
            }
            String wikiPageId = text(page.getNoCheckSimple("wikiPageId"));
            String versionName = text(page.getNoCheckSimple("publishedVersionName"));
            // Without a published version, the policy binding and the text service are never
            // consulted.
            if (versionName.isEmpty()) return authorizedWithoutEvidence(decisionRef, wikiSpaceId, wikiPageId, pagePath);

            KnowledgeEvidenceService.PolicyMetadata metadata = loadPolicyMetadata(entity, wikiPageId, versionName);
            // Metadata may be null when no binding exists; the port receives it as-is. A missing
            // port denies with the local reference.
            KnowledgePolicyAuthorizationPort.Decision policyDecision = policyAuthorization == null
                    ? new KnowledgePolicyAuthorizationPort.Decision(false, decisionRef)
                    : policyAuthorization.authorize(ec, principalId, metadata, EVIDENCE_FIELDS);
            if (policyDecision == null || !policyDecision.authorized()) {
                // Prefers the port's decision reference, falling back to the local one only when
                // the port returned no decision.
                return denied(policyDecision == null ? decisionRef : policyDecision.decisionRef());
            }

            Map<String, Object> published = ec.getService().sync().name(PUBLISHED_TEXT_SERVICE)
                    .parameters(Map.of("wikiSpaceId", wikiSpaceId, "pagePath", pagePath, "getPageText", true))
                    .disableAuthz().call();
            String content = text(published.get("pageText"));
            String returnedVersion = text(published.get("versionName"));
            // no evidence when the text is empty or belongs to a different version than the policy binding
            if (content.isEmpty() || (!returnedVersion.isEmpty() && !versionName.equals(returnedVersion))) {
                return authorizedWithoutEvidence(decisionRef, wikiSpaceId, wikiPageId, pagePath);
            }
            // The evidence id is "wiki-page-" plus the page id. Title and section path come from
            // pagePath, and the version is the one the policy binding was loaded for.
            return new KnowledgeEvidenceService.WikiDocument(true, "wiki-page-" + wikiPageId, wikiSpaceId,
                    wikiPageId, versionName, pageTitle(pagePath), content, sectionPath(pagePath), decisionRef,
                    metadata);
        } finally {
            // Re-enables only if this call turned authorization off, so a caller that had already
            // disabled it keeps that state.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
        }
    }

    private static boolean canViewSpace(EntityFacade entity, String principalId, EntityValue space) {
        // Only a trimmed value of exactly "Y" restricts the space; null or any other value leaves
        // it open to everyone.
        if (!"Y".equals(text(space.getNoCheckSimple("restrictView")))) return true;
        // Access needs at least one WikiSpaceUser row for this user with allowView "Y".
        return entity.find(WIKI_SPACE_USER).condition("wikiSpaceId", text(space.getNoCheckSimple("wikiSpaceId")))
                .condition("userId", principalId).condition("allowView", "Y").disableAuthz().count() > 0;
    }

    /**
     * Same rule at page level, using WikiPageUser; the caller requires both the space check and
     * the page check to pass.
     */
    private static boolean canViewPage(EntityFacade entity, String principalId, EntityValue page) {
        if (!"Y".equals(text(page.getNoCheckSimple("restrictView")))) return true;
        return entity.find(WIKI_PAGE_USER).condition("wikiPageId", text(page.getNoCheckSimple("wikiPageId")))
                .condition("userId", principalId).condition("allowView", "Y").disableAuthz().count() > 0;
    }

    private KnowledgeEvidenceService.PolicyMetadata loadPolicyMetadata(EntityFacade entity, String wikiPageId,
            String versionName) throws Exception {
        EntityValue binding = entity.find(POLICY_BINDING).condition("wikiPageId", wikiPageId)
                .condition("versionName", versionName).disableAuthz().one();
        // With no binding for this page and version, null metadata is returned and the decision is
        // left to the policy port.
        if (binding == null) return null;
        return new KnowledgeEvidenceService.PolicyMetadata(
                text(binding.getNoCheckSimple("policyStatus")),
                instant(binding.getNoCheckSimple("effectiveFrom")),
                instant(binding.getNoCheckSimple("effectiveThru")),
                parseScope(binding.getNoCheckSimple("scopeJson")),
                text(binding.getNoCheckSimple("classificationId")),
                text(binding.getNoCheckSimple("ownerId")),
                text(binding.getNoCheckSimple("requiredPermissionId")),
                text(binding.getNoCheckSimple("requiredUserGroupId")),
                parseFields(binding.getNoCheckSimple("allowedFieldsJson")));
    }

    /**
     * Blank or null JSON gives an empty list. Malformed JSON throws from ObjectMapper and
     * propagates out of authorizeAndReadPublished.
     */
    private List<String> parseFields(Object raw) throws Exception {
        String json = text(raw);
        return json.isEmpty() ? List.of() : objectMapper.readValue(json, new TypeReference<List<String>>() {});
    }

    /**
     * Same handling as parseFields, producing a map: blank gives an empty map and malformed JSON
     * throws.
     */
    private Map<String, Object> parseScope(Object raw) throws Exception {
        String json = text(raw);
        return json.isEmpty() ? Map.of()
                : objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Only the decision reference is meaningful here. Every string is empty, the section path is
     * empty and the metadata is null.
     */
    private static KnowledgeEvidenceService.WikiDocument denied(String decisionRef) {
        return new KnowledgeEvidenceService.WikiDocument(false, "", "", "", "", "", "",
                List.of(), decisionRef, null);
    }

    /**
     * Keeps page identity and location but leaves version and content blank and metadata null, so
     * callers can tell access was granted yet nothing can be cited.
     */
    private static KnowledgeEvidenceService.WikiDocument authorizedWithoutEvidence(String decisionRef,
            String wikiSpaceId, String wikiPageId, String pagePath) {
        return new KnowledgeEvidenceService.WikiDocument(true, "wiki-page-" + wikiPageId, wikiSpaceId,
                wikiPageId, "", pageTitle(pagePath), "", sectionPath(pagePath), decisionRef, null);
    }

    /**
     * Splits on "/", trims each part and drops empty segments; " guides//setup / install " becomes
     * [guides, setup, install].
     */
    private static List<String> sectionPath(String pagePath) {
        return Arrays.stream(text(pagePath).split("/")).map(String::trim)
                .filter(value -> !value.isEmpty()).toList();
    }

    private static String pageTitle(String pagePath) {
        List<String> path = sectionPath(pagePath);
        // Uses the last path segment, or "Wiki page" when the path has no non-empty segments.
        return path.isEmpty() ? "Wiki page" : path.getLast();
    }

    /**
     * A blank or null value yields null, which leaves that end of the effective range open.
     * Strings must be ISO-8601 instants, or Instant.parse throws.
     */
    private static Instant instant(Object value) {
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof Date date) return date.toInstant();
        String normalized = text(value);
        return normalized.isEmpty() ? null : Instant.parse(normalized);
    }

    private static String text(Object value) {
        // Null becomes "" and everything else is trimmed, so throughout this class a missing value
        // and a blank value are treated the same.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
