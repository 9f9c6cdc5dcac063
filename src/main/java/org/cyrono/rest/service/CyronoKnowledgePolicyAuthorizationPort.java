/*
 * Decides whether the authenticated user may read a set of fields under a knowledge policy,
 * returning a Decision that carries a fresh reference string whether access is granted or denied.
 * The checks run in a fixed order and the first failure denies: the principal must match, the
 * requested fields must be allowed, the classification must be paired with a permission, and any
 * organization scope must be paired with a group. Field names and classification are trimmed and
 * lower-cased, while identifiers are only trimmed.
 */
package org.cyrono.rest.service;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.cyrono.context.ExecutionContext;

/** Closed synchronous evaluator for the knowledge policy evidence. */
public class CyronoKnowledgePolicyAuthorizationPort
        implements KnowledgePolicyAuthorizationPort {

    @Override
    public Decision authorize(
            ExecutionContext ec, String principalId, KnowledgeEvidenceService.PolicyMetadata policy,
            Set<String> requestedFields) {
        // The reference is built before any check so that every denial and the grant each get a
        // distinct value.
        String decisionReference = "authz://knowledge-policy/" + UUID.randomUUID();
        if (ec == null || ec.getUser() == null || policy == null) return new Decision(false, decisionReference);
        String authenticatedPrincipalId = text(ec.getUser().getUserId());
        String requestedPrincipalId = text(principalId);
        // Ids are compared exactly after trimming, so "u1" and "U1" differ, and an empty
        // authenticated id denies even when principalId is blank too.
        if (authenticatedPrincipalId.isEmpty() || !authenticatedPrincipalId.equals(requestedPrincipalId)) {
            return new Decision(false, decisionReference);
        }
        Set<String> normalizedRequestedFields = requestedFields == null ? Set.of() : requestedFields.stream()
                .map(CyronoKnowledgePolicyAuthorizationPort::normalized).filter(value -> !value.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
        Set<String> allowedFields = policy.allowedFields() == null ? Set.of() : policy.allowedFields().stream()
                .map(CyronoKnowledgePolicyAuthorizationPort::normalized).filter(value -> !value.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
        // An empty request denies instead of passing vacuously; for example, a request of {" Title
        // "} against allowed {"title","body"} normalizes to {"title"} and passes.
        if (normalizedRequestedFields.isEmpty() || !allowedFields.containsAll(normalizedRequestedFields)) {
            return new Decision(false, decisionReference);
        }
        String classification = normalized(policy.classification());
        String requiredPermissionId = text(policy.requiredPermissionId());
        // Only a "public" classification may omit a permission; any other non-empty classification
        // without one denies.
        if (classification.isEmpty()
                || (!"public".equals(classification) && requiredPermissionId.isEmpty())) {
            return new Decision(false, decisionReference);
        }
        // A public policy that still names a permission requires it.
        if (!requiredPermissionId.isEmpty() && !ec.getUser().hasPermission(requiredPermissionId)) {
            return new Decision(false, decisionReference);
        }
        String requiredUserGroupId = text(policy.requiredUserGroupId());
        // A tenant or organization scope with no group to check denies.
        if (hasOrganizationScope(policy) && requiredUserGroupId.isEmpty()) {
            return new Decision(false, decisionReference);
        }
        if (!requiredUserGroupId.isEmpty() && !ec.getUser().isInGroup(requiredUserGroupId)) {
            return new Decision(false, decisionReference);
        }
        return new Decision(true, decisionReference);
    }

    private static boolean hasOrganizationScope(
            KnowledgeEvidenceService.PolicyMetadata policy) {
        if (policy.scope() == null) return false;
        return !text(policy.scope().get("tenantId")).isEmpty()
                || !text(policy.scope().get("organizationId")).isEmpty();
    }

    /**
     * The root locale keeps lower-casing independent of the default locale, so keys such as
     * "TITLE" normalize the same way everywhere.
     */
    private static String normalized(Object value) {
        return text(value).toLowerCase(Locale.ROOT);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

}
