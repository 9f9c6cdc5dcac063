/*
 * Decides whether a recorded workflow approval still fits a scene transaction and returns a
 * Decision carrying the first failed check's code. Checks run in a fixed order: workflow present
 * and not an error, status APPROVED, payloadJson parses, then each bound key compared as trimmed
 * text.
 */
package org.cyrono.rest.service;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Checks that a workflow approval still covers the plan of a scene transaction. The approval
 * payload every governed service records is exactly the transaction's tenantId,
 * applicationPrincipalId, chainId, sceneId, decisionVersion and planHash, so each of them must
 * match the transaction as trimmed text and the workflow instance must be APPROVED.
 */
final class ScenePlanApprovalContract {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final List<String> BOUND_KEYS = List.of("tenantId", "applicationPrincipalId", "chainId",
        "sceneId", "decisionVersion", "planHash");

    private ScenePlanApprovalContract() {
    }

    /** The outcome; reasonCode is null when approved and otherwise the errorCode to report. */
    record Decision(boolean approved, String reasonCode) {
    }

    /**
     * A missing or error workflow gives APPROVAL_NOT_FOUND, a status other than APPROVED gives
     * APPROVAL_NOT_APPROVED, and a payload that does not parse or differs in any bound key gives
     * APPROVAL_PLAN_MISMATCH.
     */
    static Decision verify(Map<String, Object> transaction, Map<String, Object> workflow) {
        if (transaction == null || workflow == null || workflow.containsKey("error")) {
            return new Decision(false, "APPROVAL_NOT_FOUND");
        }
        // Status is trimmed but compared case-sensitively, so " APPROVED " passes while "approved"
        // does not.
        if (!"APPROVED".equals(text(workflow.get("statusId")))) {
            return new Decision(false, "APPROVAL_NOT_APPROVED");
        }
        Map<?, ?> payload;
        try {
            // A null payloadJson becomes an empty string, which Jackson refuses to parse, so it is
            // reported as a plan mismatch rather than not found.
            payload = OBJECT_MAPPER.readValue(text(workflow.get("payloadJson")), Map.class);
        } catch (Exception e) {
            return new Decision(false, "APPROVAL_PLAN_MISMATCH");
        }
        for (String key : BOUND_KEYS) {
            // Comparing as text lets types differ: a decisionVersion of Integer 3 on the
            // transaction and "3" in the payload both become "3" and match.
            String expected = text(transaction.get(key));
            // Every bound key must be present on the transaction; an empty value binds nothing.
            if (expected.isEmpty() || !expected.equals(text(payload.get(key)))) {
                return new Decision(false, "APPROVAL_PLAN_MISMATCH");
            }
        }
        return new Decision(true, null);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
