/*
 * Defines a single-method port deciding whether an authenticated principal may use knowledge under
 * given policy metadata and allowed fields.
 */
package org.cyrono.rest.service;

import java.util.Set;

import org.cyrono.context.ExecutionContext;

@FunctionalInterface
public interface KnowledgePolicyAuthorizationPort {
    Decision authorize(ExecutionContext ec, String authenticatedPrincipalId, KnowledgeEvidenceService.PolicyMetadata metadata, Set<String> allowedFields);
    record Decision(boolean authorized, String decisionRef) {}
}
