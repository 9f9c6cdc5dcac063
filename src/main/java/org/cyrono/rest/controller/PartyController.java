/*
 * Binds party endpoints to a Router and forwards each request to one PartyService method, writing
 * the returned map as the HTTP response. Every handler follows the same sequence. It reads path,
 * query or body values, rejects a null or empty required id with 400 VALIDATION_ERROR before
 * calling the service, then treats any result holding an "error" key as a failure whose errorCode
 * picks the status through mapErrorCodeToStatus. Creations answer through ctx.created and other
 * operations through ctx.success. The service is the only state, set once at construction.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.PartyService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartyController {
    private static final Logger logger = LoggerFactory.getLogger(PartyController.class);
    private static final String APPLICATION_ID = "magicball-business-suite";
    private final PartyService partyService;

    public PartyController(PartyService partyService) {
        this.partyService = partyService;
    }

    /**
     * The party list and customer list carry the application id plus a different capability id
     * each. All other routes are registered through the plain verb methods of the router.
     */
    public void register(Router router) {
        router.applicationCapabilityRoute("GET", "/api/v1/party", APPLICATION_ID,
            "commercial.master-data-read", this::listParties);
        router.applicationCapabilityRoute("GET", "/api/v1/party/customers", APPLICATION_ID,
            "customer.party-customer-management", this::listCustomers);
        router.get("/api/v1/party/role-types", this::listRoleTypes);
        router.get("/api/v1/party/relationship-types", this::listRelationshipTypes);
        router.get("/api/v1/party/{partyId}", this::getPartyDetail);
        router.post("/api/v1/party", this::createParty);
        router.put("/api/v1/party/{partyId}", this::updateParty);
        router.post("/api/v1/party/{partyId}/toggle-status", this::toggleStatus);
        router.post("/api/v1/party/{partyId}/contact-mechs", this::addContactMech);
        router.put("/api/v1/party/{partyId}/contact-mechs/{contactMechId}", this::updateContactMech);
        router.delete("/api/v1/party/{partyId}/contact-mechs/{contactMechId}", this::deleteContactMech);
        router.post("/api/v1/party/{partyId}/roles", this::addRole);
        router.delete("/api/v1/party/{partyId}/roles/{roleTypeId}", this::removeRole);
        router.post("/api/v1/party/{partyId}/relationships", this::addRelationship);
        router.delete("/api/v1/party/relationships/{partyRelationshipId}", this::removeRelationship);
    }

    private void listParties(RequestContext ctx) throws Exception {
        listParties(ctx, false);
    }

    private void listCustomers(RequestContext ctx) throws Exception {
        listParties(ctx, true);
    }

    /**
     * Both list endpoints share this body, and the flag picks listCustomers or listParties on the
     * service with the same five arguments. Only the pageIndex and pageSize spellings are
     * recognised, with defaults 0 and 20.
     */
    private void listParties(RequestContext ctx, boolean customersOnly) throws Exception {
        String pageIndexStr = ctx.queryParam("pageIndex");
        String pageSizeStr = ctx.queryParam("pageSize");
        int pageIndex = 0;
        int pageSize = 20;

        // A missing or unparsable value keeps the default. Integer.parseInt does not trim, so
        // pageIndex=" 3" also stays 0, while "-1" is accepted as given.
        try {
            if (pageIndexStr != null) {
                pageIndex = Integer.parseInt(pageIndexStr);
            }
        } catch (NumberFormatException e) {
            // Use default
        }

        try {
            if (pageSizeStr != null) {
                pageSize = Integer.parseInt(pageSizeStr);
            }
        } catch (NumberFormatException e) {
            // Use default
        }

        // Filters pass through untouched, so an absent parameter reaches the service as null, and
        // disabled stays a string for the service to interpret.
        String partyType = ctx.queryParam("partyType");
        String disabled = ctx.queryParam("disabled");
        String searchKeyword = ctx.queryParam("searchKeyword");
        Map<String, Object> result = customersOnly
                ? partyService.listCustomers(pageIndex, pageSize, partyType, disabled, searchKeyword)
                : partyService.listParties(pageIndex, pageSize, partyType, disabled, searchKeyword);

        // The test is key presence, not value: any result holding an "error" entry, even false, is
        // sent as an error, with errorCode and errorMessage cast to String. Only code and message
        // reach the response; other entries of an error result are dropped.
        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void getPartyDetail(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");

        // Only null and the empty string are rejected, so an id of " " is passed to the service.
        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        Map<String, Object> result = partyService.getPartyDetail(partyId);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void createParty(RequestContext ctx) throws Exception {
        // The body supplies both the required partyType and the remaining fields, and the whole
        // map is passed on together with partyType.
        Map<String, Object> body = ctx.bodyAsMap();

        // An empty partyType is rejected with 400 before the service is called; whitespace-only
        // text passes this check.
        String partyType = (String) body.get("partyType");
        if (partyType == null || partyType.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyType is required");
            return;
        }

        // Success answers through ctx.created rather than ctx.success.
        Map<String, Object> result = partyService.createParty(partyType, body);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.created(result);
        }
    }

    private void updateParty(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");

        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = partyService.updateParty(partyId, body);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Only the path id is used, with no body or query value read, so the change of state is left
     * entirely to partyService.toggleStatus.
     */
    private void toggleStatus(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");

        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        Map<String, Object> result = partyService.toggleStatus(partyId);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Only partyId is checked here, and the body is forwarded unchanged, so any field rules are
     * the service's to apply.
     */
    private void addContactMech(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");

        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = partyService.addContactMech(partyId, body);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.created(result);
        }
    }

    private void updateContactMech(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");
        String contactMechId = ctx.pathParam("contactMechId");

        // partyId is checked before contactMechId, so when both are missing the error names
        // partyId.
        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        if (contactMechId == null || contactMechId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "contactMechId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = partyService.updateContactMech(partyId, contactMechId, body);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void deleteContactMech(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");
        String contactMechId = ctx.pathParam("contactMechId");

        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        if (contactMechId == null || contactMechId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "contactMechId is required");
            return;
        }

        Map<String, Object> result = partyService.deleteContactMech(partyId, contactMechId);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void addRole(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");

        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        // Here roleTypeId comes from the body, whereas removeRole takes it from the path. The rest
        // of the body is not passed on, and an empty value gets 400 before the service is called.
        Map<String, Object> body = ctx.bodyAsMap();
        String roleTypeId = (String) body.get("roleTypeId");

        if (roleTypeId == null || roleTypeId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "roleTypeId is required");
            return;
        }

        Map<String, Object> result = partyService.addRole(partyId, roleTypeId);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.created(result);
        }
    }

    private void removeRole(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");
        String roleTypeId = ctx.pathParam("roleTypeId");

        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        if (roleTypeId == null || roleTypeId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "roleTypeId is required");
            return;
        }

        Map<String, Object> result = partyService.removeRole(partyId, roleTypeId);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Only partyId is checked, and the body goes to the service unchanged; success answers through
     * ctx.created.
     */
    private void addRelationship(RequestContext ctx) throws Exception {
        String partyId = ctx.pathParam("partyId");

        if (partyId == null || partyId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyId is required");
            return;
        }

        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = partyService.addRelationship(partyId, body);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.created(result);
        }
    }

    /**
     * The relationship id alone identifies the link to remove, so this route carries no partyId.
     */
    private void removeRelationship(RequestContext ctx) throws Exception {
        String partyRelationshipId = ctx.pathParam("partyRelationshipId");

        if (partyRelationshipId == null || partyRelationshipId.isEmpty()) {
            ctx.error(400, "VALIDATION_ERROR", "partyRelationshipId is required");
            return;
        }

        Map<String, Object> result = partyService.removeRelationship(partyRelationshipId);

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    /**
     * Reference lists take no request input, so the only failure path is an error result from the
     * service.
     */
    private void listRoleTypes(RequestContext ctx) throws Exception {
        // 查询角色类型参考数据
        Map<String, Object> result = partyService.listRoleTypes();

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    private void listRelationshipTypes(RequestContext ctx) throws Exception {
        // 查询关系类型参考数据
        Map<String, Object> result = partyService.listRelationshipTypes();

        if (result.containsKey("error")) {
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
        } else {
            ctx.success(result);
        }
    }

    /**
     * INTERNAL_ERROR, unknown codes and a null code all give 500; for example, RESOURCE_NOT_FOUND
     * gives 404 and DUPLICATE_ERROR gives 409.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        switch (errorCode) {
            case "RESOURCE_NOT_FOUND":
                return 404;
            case "VALIDATION_ERROR":
                return 400;
            case "DUPLICATE_ERROR":
                return 409;
            case "FORBIDDEN":
                return 403;
            case "INTERNAL_ERROR":
                return 500;
            default:
                return 500;
        }
    }
}
