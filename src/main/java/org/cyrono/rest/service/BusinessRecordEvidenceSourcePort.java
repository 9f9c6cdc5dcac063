/*
 * Reads a business record for evidence capture in one call that both decides access for the
 * application principal and returns the record with its authorized flag, projection and decision
 * reference.
 */
package org.cyrono.rest.service;

import java.util.Map;

import org.cyrono.context.ExecutionContext;

@FunctionalInterface
public interface BusinessRecordEvidenceSourcePort {
    BusinessRecord authorizeAndRead(ExecutionContext ec, String applicationPrincipalId,
                                    String recordType, String recordId) throws Exception;

    record BusinessRecord(boolean authorized, String sourceId, String recordType, String recordId,
                          String version, String title, Map<String, Object> projection,
                          String viewer, String routeTarget, String authorizationDecisionRef) {}
}
