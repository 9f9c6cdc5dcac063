/*
 * Builds the default table of permissions that REST routes require, and checks a router for write
 * routes that the table leaves without one. createDefaultPermissionRegistry maps each method and
 * path pattern to a permission name through chained RoutePermissionRegistry calls.
 * findMissingCriticalWritePermissions then walks every route the router holds, skips public ones,
 * keeps those that isCriticalWriteRoute marks as writes to entity or service paths, and reports
 * each one the registry gives no permission for. The registry is queried with the route's pattern
 * string, not with a concrete request path.
 */
package org.cyrono.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class RestApplicationPermissionRuntime {
    private RestApplicationPermissionRuntime() {
    }

    /**
     * Builds a fresh registry on each call, so a caller that adds entries to the result does not
     * change what later calls return. requireCrud registers a view permission and an admin
     * permission for one pattern in a single call; how methods are split between the two is
     * decided inside RoutePermissionRegistry.
     */
    static RoutePermissionRegistry createDefaultPermissionRegistry() {
        // Shipment and party reads need their own read permissions, while their POST, PUT and
        // DELETE routes all need ENTITY_ADMIN. Every scene-command group uses one permission for
        // all of its steps, from preview through approve-execute, execute, compensate and
        // reconcile. The job status GET under /api/v1/services shares SERVICE_INVOKE with the
        // service invocations. Shipment, party, scene-command and admin writes fall outside the
        // prefixes that isCriticalWriteRoute checks, so dropping them from this table would not be
        // reported by findMissingCriticalWritePermissions.
        return new RoutePermissionRegistry()
                // Entity REST routes
                .requireCrud("/api/v1/entities/{entityName}", "ENTITY_VIEW", "ENTITY_ADMIN")
                .require("POST", "/api/v1/entities/{entityName}/batch", "ENTITY_ADMIN")
                .requireCrud("/api/v1/entities/{entityName}/{entityId}", "ENTITY_VIEW", "ENTITY_ADMIN")
                .require("GET", "/api/v1/entities/{entityName}/{entityId}/related/{relationshipName}", "ENTITY_VIEW")

                // Service invocation routes
                .require("POST", "/api/v1/services/{serviceName}", "SERVICE_INVOKE")
                .require("POST", "/api/v1/services/{servicePath}/{serviceVerbNoun}", "SERVICE_INVOKE")
                .require("POST", "/api/v1/components/{componentName}/services/{serviceName}", "SERVICE_INVOKE")
                .require("POST", "/api/v1/components/{componentName}/services/{servicePath}/{serviceVerbNoun}", "SERVICE_INVOKE")
                .require("POST", "/api/v1/framework/services/{servicePath}/{serviceVerbNoun}", "SERVICE_INVOKE")
                .require("POST", "/api/v1/mantle-usl/services/{servicePath}/{serviceVerbNoun}", "SERVICE_INVOKE")
                .require("POST", "/api/v1/mantle-udm/services/{servicePath}/{serviceVerbNoun}", "SERVICE_INVOKE")
                .require("GET", "/api/v1/services/jobs/{jobId}", "SERVICE_INVOKE")
                .require("POST", "/api/v1/reporting/reports/{reportId}/run", "REPORTING_READ")
                .require("POST", "/api/v1/reporting/reports/{reportId}/export", "REPORTING_READ")
                .require("GET", "/api/v1/projects", "PROJECT_READ")
                .require("GET", "/api/v1/projects/work-items", "PROJECT_READ")
                .require("GET", "/api/v1/order", "ORDER_READ")
                .require("GET", "/api/v1/workflows/tasks/todo", "WORKFLOW_TASK_READ")
                .require("GET", "/api/v1/shipment", "SHIPMENT_READ")
                .require("GET", "/api/v1/shipment/{shipmentId}", "SHIPMENT_READ")
                .require("POST", "/api/v1/shipment", "ENTITY_ADMIN")
                .require("PUT", "/api/v1/shipment/{shipmentId}", "ENTITY_ADMIN")
                .require("POST", "/api/v1/shipment/{shipmentId}/items", "ENTITY_ADMIN")
                .require("PUT", "/api/v1/shipment/{shipmentId}/items/{shipmentItemSeqId}", "ENTITY_ADMIN")
                .require("DELETE", "/api/v1/shipment/{shipmentId}/items/{shipmentItemSeqId}", "ENTITY_ADMIN")
                .require("POST", "/api/v1/shipment/{shipmentId}/packages", "ENTITY_ADMIN")
                .require("PUT", "/api/v1/shipment/{shipmentId}/packages/{shipmentPackageSeqId}", "ENTITY_ADMIN")
                .require("DELETE", "/api/v1/shipment/{shipmentId}/packages/{shipmentPackageSeqId}", "ENTITY_ADMIN")
                .require("GET", "/api/v1/party/customers", "CUSTOMER_READ")
                .require("GET", "/api/v1/inventory", "INVENTORY_READ")
                .require("GET", "/api/v1/general/organization-context", "GENERAL_ORGANIZATION_CONTEXT_READ")
                .require("GET", "/api/v1/general/business-documents", "GENERAL_BUSINESS_DOCUMENT_SEARCH")
                .require("GET", "/api/v1/general/access-audit-summary", "GENERAL_ACCESS_AUDIT_READ")
                .require("GET", "/api/v1/general/rest-capabilities", "GENERAL_REST_CAPABILITY_DISCOVERY")
                .require("GET", "/api/v1/party", "COMMERCIAL_MASTER_DATA_READ")
                .require("GET", "/api/v1/party/{partyId}", "COMMERCIAL_MASTER_DATA_READ")
                .require("POST", "/api/v1/party", "ENTITY_ADMIN")
                .require("PUT", "/api/v1/party/{partyId}", "ENTITY_ADMIN")
                .require("POST", "/api/v1/party/{partyId}/toggle-status", "ENTITY_ADMIN")
                .require("POST", "/api/v1/party/{partyId}/contact-mechs", "ENTITY_ADMIN")
                .require("PUT", "/api/v1/party/{partyId}/contact-mechs/{contactMechId}", "ENTITY_ADMIN")
                .require("DELETE", "/api/v1/party/{partyId}/contact-mechs/{contactMechId}", "ENTITY_ADMIN")
                .require("POST", "/api/v1/party/{partyId}/roles", "ENTITY_ADMIN")
                .require("DELETE", "/api/v1/party/{partyId}/roles/{roleTypeId}", "ENTITY_ADMIN")
                .require("POST", "/api/v1/party/{partyId}/relationships", "ENTITY_ADMIN")
                .require("DELETE", "/api/v1/party/relationships/{partyRelationshipId}", "ENTITY_ADMIN")
                .require("GET", "/api/v1/suppliers", "COMMERCIAL_MASTER_DATA_READ")
                .require("GET", "/api/v1/commercial/products", "COMMERCIAL_MASTER_DATA_READ")
                .require("GET", "/api/v1/commercial/facilities", "COMMERCIAL_MASTER_DATA_READ")
                .require("GET", "/api/v1/commercial/product-stores", "COMMERCIAL_MASTER_DATA_READ")
                .require("GET", "/api/v1/commercial/returns", "COMMERCIAL_FINANCE_READ")
                .require("GET", "/api/v1/commercial/invoices", "COMMERCIAL_FINANCE_READ")
                .require("GET", "/api/v1/commercial/payments", "COMMERCIAL_FINANCE_READ")
                .require("GET", "/api/v1/commercial/gl-accounts", "COMMERCIAL_FINANCE_READ")
                .require("POST", "/api/v1/scene-commands/inventory.reserve-order-item/preview", "INVENTORY_ORDER_ITEM_RESERVE")
                .require("POST", "/api/v1/scene-commands/inventory.reserve-order-item/{commandId}/approve-execute", "INVENTORY_ORDER_ITEM_RESERVE")
                .require("POST", "/api/v1/scene-commands/inventory.reserve-order-item/{commandId}/execute", "INVENTORY_ORDER_ITEM_RESERVE")
                .require("POST", "/api/v1/scene-commands/inventory.reserve-order-item/{commandId}/compensate", "INVENTORY_ORDER_ITEM_RESERVE")
                .require("POST", "/api/v1/scene-commands/inventory.reserve-order-item/{commandId}/reconcile", "INVENTORY_ORDER_ITEM_RESERVE")
                .require("POST", "/api/v1/scene-commands/inventory.transfer-asset/preview", "INVENTORY_ASSET_TRANSFER")
                .require("POST", "/api/v1/scene-commands/inventory.transfer-asset/{commandId}/approve-execute", "INVENTORY_ASSET_TRANSFER")
                .require("POST", "/api/v1/scene-commands/inventory.transfer-asset/{commandId}/execute", "INVENTORY_ASSET_TRANSFER")
                .require("POST", "/api/v1/scene-commands/inventory.transfer-asset/{commandId}/reconcile", "INVENTORY_ASSET_TRANSFER")
                .require("POST", "/api/v1/scene-commands/inventory.record-exception/preview", "INVENTORY_EXCEPTION_RECORD")
                .require("POST", "/api/v1/scene-commands/inventory.record-exception/{commandId}/approve-execute", "INVENTORY_EXCEPTION_RECORD")
                .require("POST", "/api/v1/scene-commands/inventory.record-exception/{commandId}/execute", "INVENTORY_EXCEPTION_RECORD")
                .require("POST", "/api/v1/scene-commands/inventory.record-exception/{commandId}/reconcile", "INVENTORY_EXCEPTION_RECORD")
                .require("POST", "/api/v1/scene-commands/customer.register/preview", "CUSTOMER_REGISTER_GOVERNED")
                .require("POST", "/api/v1/scene-commands/customer.register/{commandId}/approve-execute", "CUSTOMER_REGISTER_GOVERNED")
                .require("POST", "/api/v1/scene-commands/customer.register/{commandId}/execute", "CUSTOMER_REGISTER_GOVERNED")
                .require("POST", "/api/v1/scene-commands/customer.register/{commandId}/compensate", "CUSTOMER_REGISTER_GOVERNED")
                .require("POST", "/api/v1/scene-commands/customer.register/{commandId}/reconcile", "CUSTOMER_REGISTER_GOVERNED")
                .require("POST", "/api/v1/scene-commands/shipment.transition/preview", "SHIPMENT_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/shipment.transition/{commandId}/approve-execute", "SHIPMENT_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/shipment.transition/{commandId}/execute", "SHIPMENT_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/shipment.transition/{commandId}/reconcile", "SHIPMENT_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/order.transition/preview", "ORDER_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/order.transition/{commandId}/approve-execute", "ORDER_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/order.transition/{commandId}/execute", "ORDER_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/order.transition/{commandId}/reconcile", "ORDER_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/return.transition/preview", "RETURN_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/return.transition/{commandId}/approve-execute", "RETURN_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/return.transition/{commandId}/execute", "RETURN_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/return.transition/{commandId}/reconcile", "RETURN_TRANSITION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/reference-localization.ensure-description/preview", "REFERENCE_LOCALIZATION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/reference-localization.ensure-description/{commandId}/approve-execute", "REFERENCE_LOCALIZATION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/reference-localization.ensure-description/{commandId}/execute", "REFERENCE_LOCALIZATION_GOVERNED")
                .require("POST", "/api/v1/scene-commands/reference-localization.ensure-description/{commandId}/reconcile", "REFERENCE_LOCALIZATION_GOVERNED")
                .require("POST", "/api/v1/scene-capabilities/knowledge-evidence/quotes/capture", "KNOWLEDGE_EVIDENCE_USE")
                .require("POST", "/api/v1/scene-capabilities/knowledge-evidence/records/capture", "KNOWLEDGE_EVIDENCE_USE")
                .require("GET", "/api/v1/scene-capabilities/knowledge-evidence/evidence/{evidenceId}/replay", "KNOWLEDGE_EVIDENCE_USE")
                .require("POST", "/api/v1/admin/capability-authorizations/knowledge-evidence/grant", "CAPABILITY_AUTHORIZATION_ADMIN")
                .require("POST", "/api/v1/admin/capability-authorizations/knowledge-evidence/revoke", "CAPABILITY_AUTHORIZATION_ADMIN")
                .require("POST", "/api/v1/admin/capability-authorizations/grant", "CAPABILITY_AUTHORIZATION_ADMIN")
                .require("POST", "/api/v1/admin/capability-authorizations/revoke", "CAPABILITY_AUTHORIZATION_ADMIN")
                .require("POST", "/api/v1/scene-transactions", "SERVICE_INVOKE")
                .require("GET", "/api/v1/scene-transactions", "SERVICE_INVOKE")
                .require("GET", "/api/v1/scene-transactions/{transactionId}", "SERVICE_INVOKE");
    }

    /**
     * Returns one "METHOD pattern" string per uncovered route, in the order router.getRoutes()
     * yields them. For example, a registered POST /api/v1/entities/{entityName}/import with no
     * registry entry would appear as "POST /api/v1/entities/{entityName}/import". An empty list
     * means every non-public critical write route has a permission.
     */
    static List<String> findMissingCriticalWritePermissions(RoutePermissionRegistry registry, Router router) {
        List<String> missing = new ArrayList<>();
        for (Router.RouteEntry route : router.getRoutes()) {
            // Public routes are skipped before the write test, so a public write route is never
            // reported, even one under /api/v1/entities/.
            if (route.isPublic) {
                continue;
            }
            // Reads and writes outside the entity and service paths are not checked here, whatever
            // the registry holds for them.
            if (!isCriticalWriteRoute(route.method, route.pattern)) {
                continue;
            }
            // The route's own method and pattern are passed as they stand, so the lookup sees the
            // placeholder text the router was given.
            String permission = registry.getRequiredPermission(route.method, route.pattern);
            // A blank permission name counts the same as no entry at all.
            if (permission == null || permission.isBlank()) {
                missing.add(route.method + " " + route.pattern);
            }
        }
        return missing;
    }

    /**
     * Treats POST, PUT, DELETE and PATCH in any letter case as writes, and a write is critical
     * only under the entity or service prefixes below. For example, ("post",
     * "/api/v1/components/c/services/s") gives true, while ("GET", "/api/v1/entities/x") and
     * ("POST", "/api/v1/shipment") both give false.
     */
    static boolean isCriticalWriteRoute(String method, String pathPattern) {
        // A null method becomes empty and so fails the write test. Locale.ROOT keeps upper-casing
        // independent of the default locale; under a Turkish locale, "delete" would otherwise turn
        // into a string that is not "DELETE".
        String normalizedMethod = method == null ? "" : method.toUpperCase(Locale.ROOT);
        if (!"POST".equals(normalizedMethod) && !"PUT".equals(normalizedMethod)
                && !"DELETE".equals(normalizedMethod) && !"PATCH".equals(normalizedMethod)) {
            return false;
        }
        // A null or blank pattern is never critical, even with a write method.
        if (pathPattern == null || pathPattern.isBlank()) {
            return false;
        }
        // Each prefix includes its trailing slash, so a write to the bare collection path
        // /api/v1/entities is not matched, while any deeper pattern such as
        // /api/v1/entities/{entityName}/batch is.
        if (pathPattern.startsWith("/api/v1/entities/")) {
            return true;
        }
        // Any write nested under /api/v1/services/ counts, including paths below a service name,
        // such as /api/v1/services/{servicePath}/{serviceVerbNoun}.
        if (pathPattern.startsWith("/api/v1/services/")) {
            return true;
        }
        if (pathPattern.startsWith("/api/v1/framework/services/")) {
            return true;
        }
        if (pathPattern.startsWith("/api/v1/mantle-usl/services/")) {
            return true;
        }
        if (pathPattern.startsWith("/api/v1/mantle-udm/services/")) {
            return true;
        }
        // Component routes need both the prefix and a /services/ segment somewhere in the pattern.
        // For example, /api/v1/components/{componentName}/services/{serviceName} is critical,
        // while a write to /api/v1/components/{componentName}/settings is not.
        return pathPattern.startsWith("/api/v1/components/")
                && pathPattern.contains("/services/");
    }
}
