package org.cyrono.rest.jobs;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 24, 26, 27 and 28 on the started program: workflow approval and scene transactions,
 * capability authorizations and knowledge evidence, the general read routes, reporting and ops.
 */
class GovernanceJobsTest {
    private static final String EVIDENCE = "/api/v1/scene-capabilities/knowledge-evidence";

    private static String code(Response response) { return response.json().path("error").path("code").asText(); }

    private static List<Map<String, Object>> twoNodes(String first, String second) {
        return List.of(Map.of("nodeKey", "FIRST", "assigneePartyId", first), Map.of("nodeKey", "SECOND", "assigneePartyId", second));
    }

    /** A published two-node definition bound to moduleType/businessType; returns the definition id. */
    private static String boundDefinition(String moduleType, String businessType) {
        String token = adminToken();
        String definitionId = post("/api/v1/workflows/definitions", Map.of("definitionName", "Jobs " + businessType,
                "moduleType", moduleType), token).data().path("definitionId").asText();
        Response version = post("/api/v1/workflows/definitions/" + definitionId + "/versions",
                Map.of("nodes", twoNodes("WF-ANNA", "WF-BERT")), token);
        assertEquals(201, version.status(), version.body());
        String versionId = version.data().path("versionId").asText();
        assertEquals(200, post("/api/v1/workflows/definitions/" + definitionId + "/versions/" + versionId + "/publish",
                Map.of(), token).status());
        assertEquals(201, post("/api/v1/workflows/bindings", Map.of("moduleType", moduleType,
                "businessType", businessType, "definitionId", definitionId), token).status());
        return definitionId;
    }

    // ---- job 24: workflow approval and scene transactions

    @Test
    void workflowInstanceRunsThroughBothNodesToApprovedWithTasksHistoryAndAudits() {
        String token = adminToken();
        String definitionId = boundDefinition("jobs-wf", "approval");
        JsonNode definition = get("/api/v1/workflows/definitions/" + definitionId, token).data();
        assertEquals("PUBLISHED", definition.path("statusId").asText());
        assertEquals("v1", definition.path("activeVersionNo").asText());
        assertEquals(1, definition.path("bindings").size());

        Response started = post("/api/v1/workflows/instances", Map.of("moduleType", "JOBS-WF", "businessType", "approval",
                "businessId", "DOC-1", "startPartyId", "WF-ZED"), token);
        assertEquals(201, started.status(), started.body());
        String instanceId = started.data().path("instanceId").asText();
        JsonNode todo = get("/api/v1/workflows/tasks/todo?assigneePartyId=WF-ANNA&moduleType=jobs-wf", token).data();
        assertEquals(1, todo.path("totalCount").asInt());
        String firstTask = todo.path("data").path(0).path("taskId").asText();

        JsonNode next = post("/api/v1/workflows/tasks/" + firstTask + "/approve", Map.of("operatorPartyId", "WF-ANNA"), token).data();
        assertEquals("SECOND", next.path("currentNodeKey").asText());
        JsonNode done = post("/api/v1/workflows/tasks/" + next.path("currentTaskId").asText() + "/approve",
                Map.of("operatorPartyId", "WF-BERT", "comment", "fine"), token).data();
        assertEquals("APPROVED", done.path("statusId").asText());

        JsonNode detail = get("/api/v1/workflows/instances/" + instanceId, token).data();
        assertEquals("APPROVED", detail.path("statusId").asText());
        assertEquals(2, detail.path("tasks").size());
        assertEquals(2, get("/api/v1/workflows/tasks/history?moduleType=jobs-wf", token).data().path("totalCount").asInt());
        assertEquals(0, get("/api/v1/workflows/tasks/todo?moduleType=jobs-wf", token).data().path("totalCount").asInt());
        JsonNode audits = get("/api/v1/workflows/audits?instanceId=" + instanceId, token).data();
        assertEquals(5, audits.path("totalCount").asInt(), "start, approve, next, approve, approved");
    }

    @Test
    void workflowRejectEndsTheInstanceRecallCancelsAndDecidedOrUnboundWorkIsRefused() {
        String token = adminToken();
        String definitionId = boundDefinition("jobs-wf-r", "approval");
        String rejectedTask = post("/api/v1/workflows/instances", Map.of("moduleType", "jobs-wf-r", "businessType", "approval",
                "businessId", "DOC-R1"), token).data().path("currentTaskId").asText();
        assertEquals("REJECTED", post("/api/v1/workflows/tasks/" + rejectedTask + "/reject",
                Map.of("operatorPartyId", "WF-ANNA"), token).data().path("statusId").asText());
        Response again = post("/api/v1/workflows/tasks/" + rejectedTask + "/approve", Map.of(), token);
        assertEquals(403, again.status());
        assertEquals("FORBIDDEN", code(again));

        String recalled = post("/api/v1/workflows/instances", Map.of("moduleType", "jobs-wf-r", "businessType", "approval",
                "businessId", "DOC-R2"), token).data().path("instanceId").asText();
        assertEquals("CANCELLED", post("/api/v1/workflows/instances/" + recalled + "/recall", Map.of(), token)
                .data().path("statusId").asText());
        assertEquals(403, post("/api/v1/workflows/instances/" + recalled + "/recall", Map.of(), token).status());

        Response unbound = post("/api/v1/workflows/instances", Map.of("moduleType", "jobs-none", "businessType", "x",
                "businessId", "DOC-N"), token);
        assertEquals(404, unbound.status());
        assertEquals(400, post("/api/v1/workflows/instances", Map.of("moduleType", "jobs-wf-r", "businessType", "approval"), token).status());
        Response inUse = send("DELETE", "/api/v1/workflows/definitions/" + definitionId, null, token);
        assertEquals(403, inUse.status(), "a definition with instances is kept");
    }

    @Test
    void sceneTransactionIsCreatedAndReadBackByIdAndIdentity() {
        String token = adminToken();
        Map<String, Object> body = Map.of("applicationId", "jobs-app", "tenantId", "T-GOV", "chainId", "CH", "sceneId", "SC",
                "decisionVersion", 1, "planInput", Map.of("step", "one"));
        Response created = post("/api/v1/scene-transactions", body, token);
        assertEquals(201, created.status(), created.body());
        String id = created.data().path("sceneTransactionId").asText();
        assertEquals("PLAN_PROPOSED", get("/api/v1/scene-transactions/" + id, token).data().path("transactionState").asText());
        assertEquals(id, get("/api/v1/scene-transactions?applicationId=jobs-app&tenantId=T-GOV&chainId=CH&sceneId=SC&decisionVersion=1",
                token).data().path("sceneTransactionId").asText());
    }

    // ---- job 26: capability authorizations and knowledge evidence

    @Test
    void capabilityGrantAuthorizesTheDecisionAndRevokeWithdrawsIt() {
        String token = adminToken();
        String capability = "customer.party-customer-write-governed";
        Map<String, Object> grant = Map.of("tenantId", "T-CAP", "roleId", "clerk", "capabilityId", capability,
                "applicationPrincipalId", RestTestServer.adminUserId());
        Map<String, Object> decision = Map.of("tenantId", "T-CAP", "capabilityId", capability, "applicationPrincipalId", RestTestServer.adminUserId());
        assertEquals(403, post("/api/v1/admin/capability-authorizations/grant", grant, token).status(),
                "a principal without a tenant binding is refused");

        assertEquals(201, post("/api/v1/entities/magicball.identity.ApplicationIdentityBinding", Map.of(
                "identityBindingId", "JOBS-CAP-BIND", "platformPrincipalId", "mb-jobs-cap", "applicationId", "magicball-business-suite",
                "tenantId", "T-CAP", "applicationPrincipalId", RestTestServer.adminUserId(), "bindingStatus", "active"), token).status());
        assertEquals(403, post("/api/v1/capability-authorizations/decision", decision, token).status());
        assertEquals("granted", post("/api/v1/admin/capability-authorizations/grant", grant, token).json().path("status").asText());
        Response authorized = post("/api/v1/capability-authorizations/decision", decision, token);
        assertEquals(200, authorized.status());
        assertEquals("authorized", authorized.json().path("status").asText());

        assertEquals("revoked", post("/api/v1/admin/capability-authorizations/revoke", grant, token).json().path("status").asText());
        assertEquals("denied", post("/api/v1/capability-authorizations/decision", decision, token).json().path("status").asText());
    }

    @Test
    void recordEvidenceIsCapturedReplayedAndOpenedForTheCapturingUser() {
        String token = adminToken();
        assertEquals(201, post("/api/v1/entities/mantle.order.OrderHeader",
                Map.of("orderId", "JOBS-EV-PO", "orderName", "Evidence order", "statusId", "OrderPlaced"), token).status());
        Response captured = post(EVIDENCE + "/records/capture",
                Map.of("recordType", "purchase-order", "recordId", "JOBS-EV-PO", "claimIds", List.of("claim-1")), token);
        assertEquals(200, captured.status(), captured.body());
        assertEquals("succeeded", captured.json().path("status").asText());
        String evidenceId = captured.json().path("evidenceRefs").path(0).asText();

        Response replayed = get(EVIDENCE + "/evidence/" + evidenceId + "/replay", token);
        assertEquals("resolved", replayed.json().path("status").asText(), replayed.body());
        assertEquals("Evidence order", replayed.json().path("target").path("record").path("projection").path("orderName").asText());

        Response opened = post(EVIDENCE + "/evidence/" + evidenceId + "/open-authorization",
                Map.of("requestedViewer", "knowledge-page", "requestedAt", "2026-01-01T00:00:00Z"), token);
        assertEquals(200, opened.status(), opened.body());
        assertEquals("resolved", opened.data().path("status").asText(), opened.body());
        assertEquals(400, post(EVIDENCE + "/evidence/" + evidenceId + "/open-authorization",
                Map.of("requestedViewer", "other", "requestedAt", "2026-01-01T00:00:00Z"), token).status());
        assertEquals(400, post(EVIDENCE + "/evidence/" + evidenceId + "/open-authorization", Map.of("requestedViewer",
                "knowledge-page", "requestedAt", "2026-01-01T00:00:00Z", "principalId", "ADMIN"), token).status());

        assertEquals("denied", get(EVIDENCE + "/evidence/ev-record-unknown/replay", token).json().path("status").asText());
        assertEquals(400, post(EVIDENCE + "/records/capture", Map.of("recordType", "purchase-order", "recordId", "JOBS-EV-PO",
                "claimIds", List.of("c"), "userId", "ADMIN"), token).status(), "client authority keys are refused");
    }

    @Test
    void quoteEvidenceIsCapturedFromAPublishedWikiPageReplayedAndAbstainsOnAnUnstableQuote() throws Exception {
        String token = adminToken();
        java.nio.file.Path root = java.nio.file.Files.createTempDirectory("jobs-wiki");
        java.nio.file.Path page = root.resolve("content/Receiving/Policy");
        java.nio.file.Files.createDirectories(page.getParent());
        java.nio.file.Files.writeString(page, "# Policy\n\nWarm arrivals go to quarantine first.\nRecord the inspector.\nRecord the inspector.\n");
        assertEquals(201, post("/api/v1/entities/cyrono.resource.wiki.WikiSpace", Map.of("wikiSpaceId", "JOBS-WIKI",
                "rootPageLocation", "file:" + root.resolve("content.md"), "restrictView", "N"), token).status());
        assertEquals(201, post("/api/v1/entities/cyrono.resource.wiki.WikiPage", Map.of("wikiPageId", "JOBS-WIKI-P1",
                "wikiSpaceId", "JOBS-WIKI", "pagePath", "Receiving/Policy", "publishedVersionName", "v1", "restrictView", "N"), token).status());
        assertEquals(201, post("/api/v1/entities/magicball.knowledge.KnowledgePolicyBinding", Map.of("policyBindingId", "JOBS-POLICY",
                "wikiPageId", "JOBS-WIKI-P1", "versionName", "v1", "policyStatus", "active", "effectiveFrom", "2020-01-01 00:00:00",
                "scopeJson", "{\"process\":\"receiving\"}", "classificationId", "public",
                "allowedFieldsJson", "[\"title\",\"content\",\"locator\",\"policyMetadata\"]"), token).status());
        Map<String, Object> quote = Map.of("wikiSpaceId", "JOBS-WIKI", "pagePath", "Receiving/Policy",
                "exactQuote", "Warm arrivals go to quarantine first.", "claimIds", List.of("claim-q"),
                "asOf", "2026-01-01T00:00:00Z", "scope", Map.of("process", "receiving"));

        Response captured = post(EVIDENCE + "/quotes/capture", quote, token);
        assertEquals("succeeded", captured.json().path("status").asText(), captured.body());
        String evidenceId = captured.json().path("evidenceRefs").path(0).asText();
        Response replayed = get(EVIDENCE + "/evidence/" + evidenceId + "/replay", token);
        assertEquals("resolved", replayed.json().path("status").asText(), replayed.body());
        assertEquals("Warm arrivals go to quarantine first.",
                replayed.json().path("target").path("routeState").path("exactQuote").asText());

        Map<String, Object> repeated = new java.util.HashMap<>(quote);
        repeated.put("exactQuote", "Record the inspector.");
        assertEquals("STABLE_LOCATION_UNAVAILABLE", post(EVIDENCE + "/quotes/capture", repeated, token).json().path("reasonCode").asText());
        Map<String, Object> otherScope = new java.util.HashMap<>(quote);
        otherScope.put("scope", Map.of("process", "shipping"));
        assertEquals("EFFECTIVE_VERSION_NOT_FOUND", post(EVIDENCE + "/quotes/capture", otherScope, token).json().path("reasonCode").asText());
    }

    // ---- job 27: general

    @Test
    void generalRoutesAnswerOrganizationContextAuditSummaryDocumentsAndCapabilities() {
        String token = adminToken();
        JsonNode context = get("/api/v1/general/organization-context", token).data();
        assertTrue(context.path("readOnly").asBoolean());
        JsonNode audit = get("/api/v1/general/access-audit-summary?category=authorization", token).data();
        assertTrue(audit.path("data").size() > 0);
        for (JsonNode metric : audit.path("data")) assertEquals("authorization", metric.path("category").asText());

        Response unknownProfile = get("/api/v1/general/business-documents?profileId=nope", token);
        assertEquals(400, unknownProfile.status());
        assertEquals("PROFILE_NOT_REGISTERED", code(unknownProfile));

        JsonNode capabilities = get("/api/v1/general/rest-capabilities?searchKeyword=workflow&pageSize=100", token).data();
        assertTrue(capabilities.path("data").size() > 0);
        for (JsonNode row : capabilities.path("data")) assertTrue(row.toString().toLowerCase().contains("workflow"), row.toString());
        assertTrue(capabilities.toString().contains("/api/v1/workflows/tasks/todo"));
    }

    // ---- job 28: reporting and ops, migration, support knowledge, architecture

    @Test
    void reportsAreListedRunAndExportedAndOpsAndAuditsAnswer() {
        String token = adminToken();
        JsonNode reports = get("/api/v1/reporting/reports", token).data();
        assertTrue(reports.path("totalCount").asInt() > 0);
        Response run = post("/api/v1/reporting/reports/api-performance/run", Map.of(), token);
        assertEquals(200, run.status(), run.body());
        assertEquals("api-performance", run.data().path("reportId").asText());
        JsonNode export = post("/api/v1/reporting/reports/workflow-task-efficiency/export?format=csv", Map.of(), token).data();
        assertEquals("csv", export.path("format").asText());
        assertTrue(export.path("content").asText().startsWith("# classificationMark="));
        assertEquals(404, post("/api/v1/reporting/reports/no-such-report/run", Map.of(), token).status());

        assertEquals(200, get("/api/v1/audit/business", token).status());
        assertTrue(get("/api/v1/audit/api-invocations", token).data().has("summary"));
        assertTrue(get("/api/v1/ops/summary", token).data().path("metrics").path("totals").path("requests").asLong() > 0);
        assertTrue(get("/api/v1/ops/alerts", token).data().has("alerts"));
        assertEquals("/api/v1/ops/summary", get("/api/v1/ops/diagnostics", token).data().path("links").path("opsSummary").asText());
    }

    @Test
    void businessAuditsListARowWithoutAnEventTimeLast() {
        String token = adminToken();
        assertEquals(201, post("/api/v1/entities/cyrono.api.EquipmentLifecycleLog", Map.of("eventId", "JOBS-AUD-LOG",
                "equipmentId", "JOBS-AUD-EQ", "eventType", "NOTE"), token).status());
        Response audits = get("/api/v1/audit/business?moduleType=equipment&pageSize=1000", token);
        assertEquals(200, audits.status(), audits.body());
        JsonNode rows = audits.data().path("data");
        assertEquals("JOBS-AUD-LOG", rows.path(rows.size() - 1).path("auditId").asText());
    }

    @Test
    void migrationRunsValidatedExecutionsAndRollsThemBackAndCompatibilityIsChecked() {
        String token = adminToken();
        assertTrue(get("/api/v1/migration/templates", token).data().path("templates").size() > 0);
        assertTrue(post("/api/v1/migration/templates/master-data-cutover/validate", Map.of(), token).data().path("passed").asBoolean());
        assertEquals(404, post("/api/v1/migration/templates/nope/validate", Map.of(), token).status());

        Response execution = post("/api/v1/migration/executions", Map.of("templateId", "master-data-cutover"), token);
        assertEquals(201, execution.status(), execution.body());
        String executionId = execution.data().path("executionId").asText();
        assertEquals(executionId, get("/api/v1/migration/executions/" + executionId, token).data().path("executionId").asText());
        assertEquals(200, post("/api/v1/migration/executions/" + executionId + "/rollback", Map.of(), token).status());
        assertEquals(200, get("/api/v1/migration/reports/" + executionId, token).status());
        assertEquals(404, get("/api/v1/migration/executions/MIG-NONE", token).status());

        assertTrue(get("/api/v1/domestic-compat/matrix", token).data().path("matrix").size() > 0);
        assertTrue(post("/api/v1/domestic-compat/validate", Map.of(), token).data().has("checks"));
        assertTrue(post("/api/v1/upgrade-compat/check", Map.of(), token).data().has("overallStatus"));
    }

    @Test
    void supportKnowledgeAndArchitectureGovernanceAnswerAndEncryptionRoundTrips() {
        String token = adminToken();
        assertTrue(get("/api/v1/help/context", token).data().path("helpItems").size() > 0);
        assertEquals("AUTHENTICATION_REQUIRED", get("/api/v1/help/error-codes/AUTHENTICATION_REQUIRED", token).data().path("errorCode").asText());
        assertTrue(get("/api/v1/support/data-dictionary/modules", token).data().path("totalEntities").asInt() > 0);
        assertEquals(200, get("/api/v1/support/interface-usage", token).status());

        JsonNode modules = get("/api/v1/architecture/microservices/modules", token).data().path("modules");
        String moduleId = modules.path(0).path("moduleId").asText();
        assertEquals(moduleId, get("/api/v1/architecture/microservices/modules/" + moduleId, token).data().path("moduleId").asText());
        String overview = get("/api/v1/architecture/suite-hub/capability-overview", token).data().path("capabilityDomains").toString();
        assertTrue(overview.contains("\"magicball-business-suite.knowledge-evidence.use\"") && overview.contains("\"order.order-lifecycle-management\""), overview);
        assertFalse(get("/api/v1/integration/contracts", token).data().toString().contains("/ws/"), "only endpoints the program serves");
        assertTrue(get("/api/v1/security/governance/three-role-model", token).data().path("roles").size() == 3);

        JsonNode protectedText = post("/api/v1/security/encryption/protect", Map.of("plainText", "secret text",
                "keyAlias", "pii"), token).data();
        JsonNode plain = post("/api/v1/security/encryption/unprotect", Map.of("cipherText", protectedText.path("cipherText").asText(),
                "iv", protectedText.path("iv").asText(), "keyAlias", "pii"), token).data();
        assertEquals("secret text", plain.path("plainText").asText(), plain.toString());
    }
}
