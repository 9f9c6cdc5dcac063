/*
 * Tests ScenePlanApprovalContract.verify, which compares a scene transaction map with a workflow
 * map and returns a Decision holding an approved flag and a reason code. The transaction and
 * workflow builders produce fresh mutable maps, so each test can change one field without
 * affecting the others. The outcomes are ranked: a missing or failed workflow gives
 * APPROVAL_NOT_FOUND, a status other than APPROVED gives APPROVAL_NOT_APPROVED, and a payload that
 * cannot be parsed or does not match the transaction fields gives APPROVAL_PLAN_MISMATCH.
 */
package org.cyrono.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScenePlanApprovalContractTest {

    /**
     * A LinkedHashMap is used rather than Map.of so that tests can overwrite a field with put.
     */
    private static Map<String, Object> transaction() {
        Map<String, Object> tx = new LinkedHashMap<>();
        tx.put("sceneTransactionId", "mbst1");
        tx.put("tenantId", "T1");
        tx.put("applicationPrincipalId", "app-user");
        tx.put("chainId", "C1");
        tx.put("sceneId", "S1");
        tx.put("decisionVersion", 3);
        tx.put("planHash", "sha256:abc");
        return tx;
    }

    private static Map<String, Object> workflow(String statusId, String payloadJson) {
        Map<String, Object> wf = new LinkedHashMap<>();
        wf.put("instanceId", "wfga1");
        wf.put("statusId", statusId);
        wf.put("payloadJson", payloadJson);
        return wf;
    }

    /**
     * Holds the same six fields as transaction(), so it matches the unmodified transaction
     * exactly.
     */
    private static final String PAYLOAD = "{\"tenantId\":\"T1\",\"applicationPrincipalId\":\"app-user\",\"chainId\":\"C1\","
        + "\"sceneId\":\"S1\",\"decisionVersion\":3,\"planHash\":\"sha256:abc\"}";

    @Test
    void approvedMatchingPayloadPassesAndNumbersCompareAsText() {
        ScenePlanApprovalContract.Decision decision = ScenePlanApprovalContract.verify(transaction(), workflow("APPROVED", PAYLOAD));
        assertTrue(decision.approved());
        // An approved decision carries no reason code.
        assertNull(decision.reasonCode());
        Map<String, Object> tx = transaction();
        // Swapping the Integer 3 for the Long 3L still verifies, because numbers are compared
        // through their text form and both become "3".
        tx.put("decisionVersion", 3L);
        assertTrue(ScenePlanApprovalContract.verify(tx, workflow("APPROVED", PAYLOAD)).approved());
    }

    @Test
    void missingOrFailedWorkflowIsNotFound() {
        assertEquals("APPROVAL_NOT_FOUND", ScenePlanApprovalContract.verify(transaction(), null).reasonCode());
        // A workflow result that is itself an error map counts as no workflow at all, just as null
        // does.
        assertEquals("APPROVAL_NOT_FOUND", ScenePlanApprovalContract.verify(transaction(),
            Map.of("error", true, "errorCode", "RESOURCE_NOT_FOUND", "errorMessage", "x")).reasonCode());
    }

    @Test
    void statusOtherThanApprovedIsRejected() {
        // The payload matches here, so only the PENDING status causes the rejection.
        assertEquals("APPROVAL_NOT_APPROVED", ScenePlanApprovalContract.verify(transaction(), workflow("PENDING", PAYLOAD)).reasonCode());
    }

    @Test
    void changedPlanOrBadPayloadIsAMismatch() {
        Map<String, Object> tx = transaction();
        tx.put("planHash", "sha256:other");
        assertEquals("APPROVAL_PLAN_MISMATCH", ScenePlanApprovalContract.verify(tx, workflow("APPROVED", PAYLOAD)).reasonCode());
        // JSON that cannot be parsed is reported as a mismatch, not as an exception.
        assertEquals("APPROVAL_PLAN_MISMATCH", ScenePlanApprovalContract.verify(transaction(), workflow("APPROVED", "{bad")).reasonCode());
        // A payload holding only tenantId lacks the other five fields, which is enough for a
        // mismatch.
        assertEquals("APPROVAL_PLAN_MISMATCH", ScenePlanApprovalContract.verify(transaction(),
            workflow("APPROVED", "{\"tenantId\":\"T1\"}")).reasonCode());
    }
}
