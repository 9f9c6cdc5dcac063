/*
 * Exercises the scene-command endpoints on the running server. A command is first previewed, which
 * records it without changing commercial data and returns its id. The later steps post to
 * sub-paths under that id: approve-execute, execute, reconcile, compensate and recover. Every call
 * goes through command(), which sends the admin token and four scope headers. The server compares
 * those headers with the scope in the body and with the scope the command was previewed under.
 * Capabilities are granted in the suite tenant derived from the instance id, so a scope on any
 * other tenant is denied at execution.
 */
package org.cyrono.rest.jobs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.baseUrl;
import static org.cyrono.rest.RestTestServer.get;
import static org.junit.jupiter.api.Assertions.*;

/** Job 25: scene commands through SceneCommandController on the started program. */
class SceneCommandJobsTest {
    /**
     * Jackson mapper used to serialize command bodies and parse every answer.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * One JDK client reused for every scene-command request.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /** Every operation the dispatcher holds, as RestApplication hands them over. */
    private static final List<String> OPERATIONS = List.of("inventory.reserve-order-item", "customer.register",
            "shipment.transition", "order.transition", "inventory.transfer-asset", "inventory.record-exception",
            "return.transition", "reference-localization.ensure-description", "accounting.record-capital-investment",
            "accounting.unpost-transaction", "accounting.repost-transaction", "accounting.record-profit-dividends",
            "accounting.pay-dividends", "accounting.post-operating-expense", "inventory.place-concurrent-orders",
            "procurement.approve-purchase-order", "procurement.create-inbound-shipment",
            "procurement.ship-supplier-shipment", "procurement.receive-purchase-shipment",
            "inventory.move-received-inventory", "procurement.approve-purchase-invoice",
            "procurement.adjust-purchase-invoice");

    /**
     * HTTP status plus the parsed body; data() and code() read the response envelope and return a
     * missing node or an empty string when a field is absent.
     */
    private record Answer(int status, JsonNode json) {
        JsonNode data() { return json.path("data"); }
        String code() { return json.path("error").path("code").asText(); }
    }

    /** The execution scope of this suite instance, the tenant a suite account decides capabilities in. */
    private static String suiteTenant() {
        // Asked without a token on every call. Hyphens are removed from the instance id, so an id
        // such as "ab-cd" gives "suite:abcd".
        return "suite:" + get("/api/v1/magicball/suite/instance", null).json().path("instanceId").asText().replace("-", "");
    }

    private static Map<String, Object> scope(String tenant, String revision) {
        // Project and channel are fixed for every test; only the tenant and revision differ
        // between tests and steps.
        return Map.of("tenantId", tenant, "projectId", "PRJ-SC", "channelId", "CH-SC", "revisionId", revision);
    }

    /** POSTs with the four X-MagicBall scope headers taken from the given scope. */
    private static Answer command(String path, Map<String, Object> headerScope, Map<String, Object> body) throws Exception {
        // String.valueOf turns a missing scope key into the text "null" instead of failing before
        // the request is sent.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + "/api/v1/scene-commands/" + path))
                .header("Authorization", "Bearer " + adminToken()).header("Content-Type", "application/json")
                .header("X-MagicBall-Tenant-Id", String.valueOf(headerScope.get("tenantId")))
                .header("X-MagicBall-Project-Id", String.valueOf(headerScope.get("projectId")))
                .header("X-MagicBall-Channel-Id", String.valueOf(headerScope.get("channelId")))
                .header("X-MagicBall-Revision-Id", String.valueOf(headerScope.get("revisionId")))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // The body is parsed without a fallback, so an answer that is not JSON fails the test with
        // an exception.
        return new Answer(response.statusCode(), JSON.readTree(response.body()));
    }

    /**
     * Copies the scope into a mutable map and adds the customer fields, so the body carries the
     * same scope that command() puts in the headers.
     */
    private static Map<String, Object> customer(Map<String, Object> scope, String code, String key) {
        Map<String, Object> body = new HashMap<>(scope);
        body.putAll(Map.of("customerCode", code, "customerType", "organization",
                "organizationName", "Governed " + code, "idempotencyKey", key));
        return body;
    }

    @Test
    void governedCommandIsPreviewedApprovedExecutedAndReconciledAndEveryCommandPreviews() throws Exception {
        Map<String, Object> scope = scope(suiteTenant(), "REV-1");
        Answer preview = command("customer.register/preview", scope, customer(scope, "SCCUST1", "sc-job-1"));
        assertEquals(200, preview.status(), preview.json().toString());
        // The default of true means a missing commercialMutationPerformed field fails the
        // assertion instead of passing.
        assertFalse(preview.data().path("commercialMutationPerformed").asBoolean(true));
        String commandId = preview.data().path("sceneCommandId").asText();

        // approve-execute runs in a single call with only the scope as body, and the command ends
        // VERIFIED.
        Answer executed = command("customer.register/" + commandId + "/approve-execute", scope, scope);
        assertEquals(200, executed.status(), executed.json().toString());
        assertEquals("VERIFIED", executed.data().path("commandState").asText(), executed.json().toString());
        // The registered customer exists as an enabled party.
        JsonNode party = get("/api/v1/entities/mantle.party.Party/SCCUST1", adminToken()).data();
        assertEquals("N", party.path("disabled").asText());

        // Reconciling a command that is already verified leaves it VERIFIED.
        Answer reconciled = command("customer.register/" + commandId + "/reconcile", scope, scope);
        assertEquals(200, reconciled.status(), reconciled.json().toString());
        assertEquals("VERIFIED", reconciled.data().path("commandState").asText());

        for (String operation : OPERATIONS) {
            // suiteTenant() is called inside the loop, so each operation costs an extra instance
            // lookup.
            Map<String, Object> loopScope = scope(suiteTenant(), "REV-LOOP");
            Map<String, Object> body = new HashMap<>(loopScope);
            // A separate idempotency key for each operation keeps the previews from colliding with
            // one another.
            body.put("idempotencyKey", "sc-loop-" + operation);
            Answer answer = command(operation + "/preview", loopScope, body);
            // An empty preview input reaches the operation's own validation, never the unknown-command refusal.
            assertEquals(400, answer.status(), operation + " " + answer.json());
            // Either validation code is accepted, because operations report empty input in
            // different ways.
            assertTrue(List.of("VALIDATION_ERROR", "COMMAND_INPUT_INVALID").contains(answer.code()), operation + " " + answer.code());
        }
    }

    /**
     * Walks through the refusals: a header revision that differs from the body, a stale scope,
     * execution before approval, a second compensation, an unknown command id and a tenant without
     * a grant.
     */
    @Test
    void commandIsRefusedOutOfScopeBeforeApprovalAndWithoutCapabilityAndCompensationDeactivates() throws Exception {
        Map<String, Object> scope = scope(suiteTenant(), "REV-2");
        String commandId = command("customer.register/preview", scope, customer(scope, "SCCUST2", "sc-job-2"))
                .data().path("sceneCommandId").asText();

        // The headers name another revision than the body, which is refused as ACCESS_DENIED with
        // 403.
        Answer wrongHeaders = command("customer.register/" + commandId + "/execute", scope(suiteTenant(), "REV-OTHER"), scope);
        assertEquals(403, wrongHeaders.status());
        assertEquals("ACCESS_DENIED", wrongHeaders.code());
        // Headers and body now agree with each other, but they differ from the preview's revision,
        // which gives a stale-scope refusal.
        Answer stale = command("customer.register/" + commandId + "/execute", scope(suiteTenant(), "REV-OTHER"),
                scope(suiteTenant(), "REV-OTHER"));
        assertEquals("STALE_OR_MISMATCHED_SCOPE", stale.code());
        // A plain execute before approval is refused with 400 as an invalid command state.
        Answer unapproved = command("customer.register/" + commandId + "/execute", scope, scope);
        assertEquals(400, unapproved.status());
        assertEquals("INVALID_COMMAND_STATE", unapproved.code());

        assertEquals("VERIFIED", command("customer.register/" + commandId + "/approve-execute", scope, scope)
                .data().path("commandState").asText());
        // Compensating a verified registration disables the party instead of removing it.
        Answer compensated = command("customer.register/" + commandId + "/compensate", scope, scope);
        assertEquals("COMPENSATED", compensated.data().path("commandState").asText(), compensated.json().toString());
        assertEquals("Y", get("/api/v1/entities/mantle.party.Party/SCCUST2", adminToken()).data().path("disabled").asText());
        // A second compensation is rejected with 400.
        assertEquals(400, command("customer.register/" + commandId + "/compensate", scope, scope).status());

        // An unknown command id on the recover path gives 404.
        Answer missing = command("accounting.record-capital-investment/mbsc-none/recover", scope, scope);
        assertEquals(404, missing.status(), missing.json().toString());

        // A tenant other than the suite tenant: its preview is still recorded, but approve-execute
        // is denied and the party is never created.
        Map<String, Object> ungranted = scope("T-NO-GRANT", "REV-3");
        String blocked = command("customer.register/preview", ungranted, customer(ungranted, "SCCUST3", "sc-job-3"))
                .data().path("sceneCommandId").asText();
        Answer denied = command("customer.register/" + blocked + "/approve-execute", ungranted, ungranted);
        assertEquals(403, denied.status());
        assertEquals("CAPABILITY_DENIED", denied.code());
        assertEquals(404, get("/api/v1/entities/mantle.party.Party/SCCUST3", adminToken()).status());
    }
}
