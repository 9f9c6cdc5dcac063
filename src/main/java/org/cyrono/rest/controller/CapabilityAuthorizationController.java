/*
 * Admin routes that grant or revoke a knowledge-evidence role or a capability role, plus a route
 * that asks for a capability decision. Every handler reads tenant, role, capability and
 * application-principal fields from the JSON body through text, takes the acting user from
 * ctx.userId, and passes them to the governance service. The service's map is written as JSON:
 * status "denied" becomes 403 and anything else 200. Missing fields reach the service as empty
 * strings, so any rejection of them comes from the service.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.CapabilityAuthorizationGovernanceService;

public class CapabilityAuthorizationController {
    /**
     * The decision route registered below sits outside this base path.
     */
    public static final String BASE_PATH = "/api/v1/admin/capability-authorizations";
    private final CapabilityAuthorizationGovernanceService governance;

    public CapabilityAuthorizationController(CapabilityAuthorizationGovernanceService governance) {
        this.governance = governance;
    }

    public void register(Router router) {
        router.post(BASE_PATH + "/knowledge-evidence/grant", this::grant);
        router.post(BASE_PATH + "/knowledge-evidence/revoke", this::revoke);
        router.post(BASE_PATH + "/grant", this::grantCapability);
        router.post(BASE_PATH + "/revoke", this::revokeCapability);
        router.post("/api/v1/capability-authorizations/decision", this::decide);
    }

    private void grant(RequestContext ctx) throws Exception {
        write(ctx, true);
    }

    private void revoke(RequestContext ctx) throws Exception {
        write(ctx, false);
    }

    /**
     * The grant flag only selects which governance method runs; both directions read the same
     * three body fields and the same actor.
     */
    private void write(RequestContext ctx, boolean grant) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        String tenantId = text(body.get("tenantId"));
        String roleId = text(body.get("roleId"));
        String applicationPrincipalId = text(body.get("applicationPrincipalId"));
        // The actor comes from the request's user id rather than from the body, and a null id
        // becomes an empty string.
        String actor = text(ctx.userId());
        Map<String, Object> result = grant
                ? governance.grantKnowledgeRole(tenantId, roleId, applicationPrincipalId, actor)
                : governance.revokeKnowledgeRole(tenantId, roleId, applicationPrincipalId, actor);
        // Only the exact status "denied" produces 403; a missing status or any other value,
        // including an error status, is answered with 200.
        if ("denied".equals(result.get("status"))) {
            ctx.json(403, result);
        } else {
            ctx.json(200, result);
        }
    }

    private void grantCapability(RequestContext ctx) throws Exception {
        writeCapability(ctx, true);
    }

    private void revokeCapability(RequestContext ctx) throws Exception {
        writeCapability(ctx, false);
    }

    private void writeCapability(RequestContext ctx, boolean grant) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        String tenantId = text(body.get("tenantId"));
        String roleId = text(body.get("roleId"));
        String capabilityId = text(body.get("capabilityId"));
        String applicationPrincipalId = text(body.get("applicationPrincipalId"));
        String actor = text(ctx.userId());
        Map<String, Object> result = grant
                ? governance.grantCapabilityRole(tenantId, roleId, capabilityId, applicationPrincipalId, actor)
                : governance.revokeCapabilityRole(tenantId, roleId, capabilityId, applicationPrincipalId, actor);
        // Uses the same denied-to-403 mapping that write applies inline.
        writeResult(ctx, result);
    }

    private void decide(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = governance.decide(
                text(body.get("tenantId")), text(body.get("capabilityId")), text(body.get("applicationPrincipalId")), text(ctx.userId()));
        writeResult(ctx, result);
    }

    private static void writeResult(RequestContext ctx, Map<String, Object> result) throws Exception {
        if ("denied".equals(result.get("status"))) {
            ctx.json(403, result);
        } else {
            ctx.json(200, result);
        }
    }

    /**
     * Non-string values are converted with String.valueOf and trimmed, so a numeric 42 becomes
     * "42" and " r1 " becomes "r1"; null becomes "".
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
