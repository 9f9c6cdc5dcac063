/*
 * Exposes one public POST route that exchanges a request body for a delegated session bound to a
 * fixed application id. The body's capabilityId must be in a fixed allow-list. If it is not, or if
 * the session service is absent or does not issue a session, the route answers 403 with a denial
 * that carries a fresh decision reference. On success it returns the issued handle, expiry and
 * decision reference. The operation, project, channel and revision ids are added only when the
 * issue result has an operation id.
 */
package org.cyrono.rest.controller;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.ApplicationDelegatedSessionService;
import org.cyrono.rest.service.ApplicationSessionDelegationService;

public class ApplicationDelegatedSessionController {
    public static final String PATH = "/api/v1/magicball/applications/magicball-business-suite/delegated-sessions";
    private static final String APPLICATION_ID = "magicball-business-suite";
    /**
     * Set.of throws at class initialisation if an id is listed twice. Lookups are exact and
     * case-sensitive against the trimmed capabilityId.
     */
    private static final java.util.Set<String> CAPABILITY_IDS = java.util.Set.of(
            "magicball-business-suite.knowledge-evidence.use",
            "reporting.project-report-composition",
            "project.project-wbs-management",
            "order.order-lifecycle-management",
            "workflow.approval-task-management",
            "shipment.fulfillment-shipment-management",
            "customer.party-customer-management",
            "inventory.stock-availability-management",
            "inventory.order-item-reservation-governed",
            "inventory.asset-transfer-governed",
            "inventory.physical-inventory-exception-governed",
            "customer.party-customer-write-governed",
            "shipment.lifecycle-transition-governed",
            "order.lifecycle-transition-governed",
            "general.organization-context",
            "general.registered-business-document-search",
            "general.access-audit-summary",
            "general.registered-rest-capability-discovery",
            "commercial.master-data-read", "commercial.finance-read", "return.lifecycle-transition-governed",
            "reference.localization-governed");

    private final ApplicationDelegatedSessionService sessions;

    public ApplicationDelegatedSessionController(ApplicationDelegatedSessionService sessions) {
        this.sessions = sessions;
    }

    public void register(Router router) {
        router.publicRoute("POST", PATH, this::exchange);
    }

    private void exchange(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        String capabilityId = text(body.get("capabilityId"));
        // A missing capabilityId becomes "", which is not in the set, so it is denied before the
        // service is called.
        if (!CAPABILITY_IDS.contains(capabilityId)) {
            ctx.json(403, denied());
            return;
        }
        // Every field from the body is trimmed, and missing fields become "" rather than null. The
        // application id always comes from the constant, never from the body.
        ApplicationSessionDelegationService.DelegationRequest request =
                new ApplicationSessionDelegationService.DelegationRequest(text(body.get("sessionId")),
                        text(body.get("sessionProofKeyId")), text(body.get("sessionProofThumbprint")),
                        APPLICATION_ID, capabilityId,
                        text(body.get("tenantId")), text(body.get("operationId")), text(body.get("projectId")),
                        text(body.get("channelId")), text(body.get("revisionId")));
        // A null service is treated the same as a refused issue.
        ApplicationDelegatedSessionService.IssueResult issued = sessions == null ? null : sessions.issue(request);
        if (issued == null || !issued.issued()) {
            ctx.json(403, denied());
            return;
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "issued");
        response.put("credentialKind", "opaque-delegated-application-session");
        response.put("handle", issued.handle());
        // expiresAt must be non-null on an issued result, because toString is called on it
        // directly.
        response.put("expiresAt", issued.expiresAt().toString());
        response.put("applicationId", APPLICATION_ID);
        response.put("capabilityId", capabilityId);
        // text() maps null to "", so the operation context fields appear only when operationId is
        // non-blank.
        if (!text(issued.operationId()).isEmpty()) {
            response.put("operationId", issued.operationId());
            response.put("projectId", issued.projectId());
            response.put("channelId", issued.channelId());
            response.put("revisionId", issued.revisionId());
        }
        response.put("decisionRef", issued.decisionRef());
        ctx.json(200, response);
    }

    /**
     * Both denial paths build this same body, so a caller cannot tell whether the allow-list or
     * the service refused. The decisionRef is a new random UUID on each call.
     */
    private static Map<String, Object> denied() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "denied");
        result.put("publicReasonCode", "ACCESS_DENIED");
        result.put("decisionRef", "authz://application-delegated-session-http/" + UUID.randomUUID());
        result.put("decidedAt", Instant.now().toString());
        return result;
    }

    private static String text(Object value) {
        // Null becomes "", and any other value is turned into text and trimmed.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
