/*
 * Keeps a database registry of application capabilities and links each one to framework
 * permissions, user groups and artifact authorizations. It also answers whether a principal may
 * use a capability for a tenant. The setup methods create any missing capability and permission
 * rows. Grant and revoke attach a principal to, or detach it from, a tenant role whose user group
 * carries the capability's permissions and native service or entity rights. Decide checks either
 * suite-scope permissions or stored grants and writes an audit row. Every public entry point takes
 * a fresh context, turns authorization checks off and works in one transaction; any exception
 * rolls back and returns a uniform denied map rather than throwing.
 */
package org.cyrono.rest.service;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state besides the factory. Each public method obtains its own ExecutionContext
 * and destroys it in finally, so nothing carries over between calls except database rows.
 */
public class CapabilityAuthorizationGovernanceService {
    private static final Logger logger = LoggerFactory.getLogger(CapabilityAuthorizationGovernanceService.class);
    /**
     * Capability ids are stored as primary keys of the capability entity. The permission each one
     * requires is fixed by the CapabilityDefinition lists below, not by these names. Changing a
     * value makes ensure create a new row rather than rename the old one.
     */
    public static final String KNOWLEDGE_CAPABILITY_ID = "magicball-business-suite.knowledge-evidence.use";
    public static final String KNOWLEDGE_PERMISSION_ID = "KNOWLEDGE_EVIDENCE_USE";
    public static final String REPORTING_READ_CAPABILITY_ID = "reporting.project-report-composition";
    public static final String PROJECT_READ_CAPABILITY_ID = "project.project-wbs-management";
    public static final String ORDER_READ_CAPABILITY_ID = "order.order-lifecycle-management";
    public static final String WORKFLOW_TASK_READ_CAPABILITY_ID = "workflow.approval-task-management";
    public static final String SHIPMENT_READ_CAPABILITY_ID = "shipment.fulfillment-shipment-management";
    public static final String CUSTOMER_READ_CAPABILITY_ID = "customer.party-customer-management";
    public static final String INVENTORY_READ_CAPABILITY_ID = "inventory.stock-availability-management";
    public static final String INVENTORY_RESERVE_CAPABILITY_ID = "inventory.order-item-reservation-governed";
    public static final String INVENTORY_TRANSFER_CAPABILITY_ID = "inventory.asset-transfer-governed";
    public static final String INVENTORY_EXCEPTION_CAPABILITY_ID = "inventory.physical-inventory-exception-governed";
    public static final String CUSTOMER_WRITE_CAPABILITY_ID = "customer.party-customer-write-governed";
    public static final String SHIPMENT_TRANSITION_CAPABILITY_ID = "shipment.lifecycle-transition-governed";
    public static final String ORDER_TRANSITION_CAPABILITY_ID = "order.lifecycle-transition-governed";
    public static final String GENERAL_CONTEXT_READ_CAPABILITY_ID = "general.organization-context";
    public static final String GENERAL_DOCUMENT_SEARCH_CAPABILITY_ID =
            "general.registered-business-document-search";
    public static final String GENERAL_ACCESS_AUDIT_READ_CAPABILITY_ID = "general.access-audit-summary";
    public static final String GENERAL_REST_DISCOVERY_CAPABILITY_ID =
            "general.registered-rest-capability-discovery";
    public static final String COMMERCIAL_MASTER_DATA_READ_CAPABILITY_ID = "commercial.master-data-read";
    public static final String COMMERCIAL_FINANCE_READ_CAPABILITY_ID = "commercial.finance-read";
    public static final String RETURN_TRANSITION_CAPABILITY_ID =
            "return.lifecycle-transition-governed";
    public static final String REFERENCE_LOCALIZATION_CAPABILITY_ID =
            "reference.localization-governed";
    public static final String COMMERCIAL_LEDGER_READ_CAPABILITY_ID = "commercial.ledger-read";
    public static final String COMMERCIAL_LEDGER_GOVERNED_CAPABILITY_ID = "commercial.ledger-governed";
    /**
     * Permission ids become UserPermission keys. nativePermissionsFor also grants several of them
     * directly to role groups.
     */
    public static final String REPORTING_READ_PERMISSION_ID = "REPORTING_READ";
    public static final String PROJECT_READ_PERMISSION_ID = "PROJECT_READ";
    public static final String ORDER_READ_PERMISSION_ID = "ORDER_READ";
    public static final String WORKFLOW_TASK_READ_PERMISSION_ID = "WORKFLOW_TASK_READ";
    public static final String SHIPMENT_READ_PERMISSION_ID = "SHIPMENT_READ";
    public static final String CUSTOMER_READ_PERMISSION_ID = "CUSTOMER_READ";
    public static final String INVENTORY_READ_PERMISSION_ID = "INVENTORY_READ";
    public static final String INVENTORY_RESERVE_PERMISSION_ID =
            "INVENTORY_ORDER_ITEM_RESERVE";
    public static final String INVENTORY_TRANSFER_PERMISSION_ID =
            "INVENTORY_ASSET_TRANSFER";
    public static final String INVENTORY_EXCEPTION_PERMISSION_ID =
            "INVENTORY_EXCEPTION_RECORD";
    public static final String CUSTOMER_WRITE_PERMISSION_ID =
            "CUSTOMER_REGISTER_GOVERNED";
    public static final String SHIPMENT_TRANSITION_PERMISSION_ID =
            "SHIPMENT_TRANSITION_GOVERNED";
    public static final String ORDER_TRANSITION_PERMISSION_ID =
            "ORDER_TRANSITION_GOVERNED";
    public static final String GENERAL_CONTEXT_READ_PERMISSION_ID =
            "GENERAL_ORGANIZATION_CONTEXT_READ";
    public static final String GENERAL_DOCUMENT_SEARCH_PERMISSION_ID =
            "GENERAL_BUSINESS_DOCUMENT_SEARCH";
    public static final String GENERAL_ACCESS_AUDIT_READ_PERMISSION_ID =
            "GENERAL_ACCESS_AUDIT_READ";
    public static final String GENERAL_REST_DISCOVERY_PERMISSION_ID =
            "GENERAL_REST_CAPABILITY_DISCOVERY";
    public static final String COMMERCIAL_MASTER_DATA_READ_PERMISSION_ID =
            "COMMERCIAL_MASTER_DATA_READ";
    public static final String COMMERCIAL_FINANCE_READ_PERMISSION_ID =
            "COMMERCIAL_FINANCE_READ";
    public static final String RETURN_TRANSITION_PERMISSION_ID = "RETURN_TRANSITION_GOVERNED";
    public static final String REFERENCE_LOCALIZATION_PERMISSION_ID =
            "REFERENCE_LOCALIZATION_GOVERNED";
    public static final String COMMERCIAL_LEDGER_READ_PERMISSION_ID =
            "COMMERCIAL_LEDGER_READ";
    public static final String COMMERCIAL_LEDGER_GOVERNED_PERMISSION_ID =
            "COMMERCIAL_LEDGER_GOVERNED";
    /**
     * Every ensureCapability call creates this permission if it is missing and links it to the
     * ADMIN user group.
     */
    public static final String ADMIN_PERMISSION_ID = "CAPABILITY_AUTHORIZATION_ADMIN";
    /**
     * Written into every capability, tenant role, grant lookup and audit row, and hashed into
     * every derived role and group id, so changing it would orphan existing rows.
     */
    public static final String APPLICATION_ID = "magicball-business-suite";
    /**
     * Entity names for the capability registry, tenant roles, role-to-capability links, principal
     * grants and audit rows.
     */
    private static final String CAPABILITY = "magicball.capability.ApplicationCapability";
    private static final String TENANT_ROLE = "magicball.capability.TenantCapabilityRole";
    private static final String ROLE_CAPABILITY = "magicball.capability.TenantRoleCapability";
    private static final String PRINCIPAL_ROLE =
            "magicball.capability.ApplicationPrincipalCapabilityRole";
    private static final String AUDIT = "magicball.capability.CapabilityAuthorizationAudit";
    /**
     * May be null; every public method checks it first and returns a denied map before touching
     * the database.
     */
    private final ExecutionContextFactory ecf;
    public CapabilityAuthorizationGovernanceService (ExecutionContextFactory ecf) { this.ecf = ecf; }

    /**
     * Registers the single knowledge capability and returns ensureCapability's map unchanged,
     * which is either active or denied.
     */
    public Map<String, Object> ensureKnowledgeCapability () {
        return ensureCapability(new CapabilityDefinition(KNOWLEDGE_CAPABILITY_ID,
                KNOWLEDGE_PERMISSION_ID, "Use governed MagicBall knowledge evidence capability",
                ".sce/dsl/scenes/magicball-suite-interaction-scenes.dsl.yaml#scenes.business-suite-knowledge-evidence",
                "knowledge-evidence"));
    }
    /**
     * Ensures fourteen read capabilities. Each one goes through a separate ensureCapability call,
     * and therefore a separate context and transaction.
     */
    public Map<String, Object> ensureCommercialReadCapabilities () {
        List<CapabilityDefinition> definitions = List.of(
                new CapabilityDefinition(REPORTING_READ_CAPABILITY_ID, REPORTING_READ_PERMISSION_ID,
                        "Read governed ReportingOps results for committed project projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-report-result"),
                new CapabilityDefinition(PROJECT_READ_CAPABILITY_ID, PROJECT_READ_PERMISSION_ID,
                        "Read governed Project WBS results for committed project projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-project-list"),
                new CapabilityDefinition(ORDER_READ_CAPABILITY_ID, ORDER_READ_PERMISSION_ID,
                        "Read governed order results for committed project projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-order-list"),
                new CapabilityDefinition(WORKFLOW_TASK_READ_CAPABILITY_ID,
                        WORKFLOW_TASK_READ_PERMISSION_ID,
                        "Read governed workflow todo results for committed project projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-workflow-task-list"),
                new CapabilityDefinition(SHIPMENT_READ_CAPABILITY_ID, SHIPMENT_READ_PERMISSION_ID,
                        "Read governed shipment results for committed project projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-shipment-list"),
                new CapabilityDefinition(CUSTOMER_READ_CAPABILITY_ID, CUSTOMER_READ_PERMISSION_ID,
                        "Read governed customer Party results for committed project projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-customer-list"),
                new CapabilityDefinition(INVENTORY_READ_CAPABILITY_ID, INVENTORY_READ_PERMISSION_ID,
                        "Read governed inventory availability for committed project projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-inventory-list"),
                new CapabilityDefinition(GENERAL_CONTEXT_READ_CAPABILITY_ID,
                        GENERAL_CONTEXT_READ_PERMISSION_ID,
                        "Read authorized Mantle organization, locale, and currency context",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-general-organization-context"),
                new CapabilityDefinition(GENERAL_DOCUMENT_SEARCH_CAPABILITY_ID,
                        GENERAL_DOCUMENT_SEARCH_PERMISSION_ID,
                        "Search an allowlisted registered Mantle DataDocument profile",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-general-business-document-search"),
                new CapabilityDefinition(GENERAL_ACCESS_AUDIT_READ_CAPABILITY_ID,
                        GENERAL_ACCESS_AUDIT_READ_PERMISSION_ID,
                        "Read sanitized aggregate access, audit, authorization, and velocity metrics",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-general-access-audit-summary"),
                new CapabilityDefinition(GENERAL_REST_DISCOVERY_CAPABILITY_ID,
                        GENERAL_REST_DISCOVERY_PERMISSION_ID,
                        "Discover governed REST contracts registered for bounded commercial adapters",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-general-rest-capability-discovery"),
                new CapabilityDefinition(COMMERCIAL_MASTER_DATA_READ_CAPABILITY_ID,
                        COMMERCIAL_MASTER_DATA_READ_PERMISSION_ID,
                        "Read bounded Mantle party, product, facility, and store master-data projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-master-data-read"),
                new CapabilityDefinition(COMMERCIAL_FINANCE_READ_CAPABILITY_ID,
                        COMMERCIAL_FINANCE_READ_PERMISSION_ID,
                        "Read bounded Mantle return, invoice, payment, and accounting projections",
                        ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                        "commercial-finance-read"));
        // List.of returns an immutable list, so it is copied before the ledger definition is
        // appended; add on the original would throw UnsupportedOperationException.
        definitions = new ArrayList<>(definitions);
        definitions.add(new CapabilityDefinition(COMMERCIAL_LEDGER_READ_CAPABILITY_ID,
                COMMERCIAL_LEDGER_READ_PERMISSION_ID,
                "Read exact-organization accounting transactions, entries and fiscal balances",
                ".sce/dsl/packs/domain/business-suite.commercial-capabilities/pack.dsl.yaml",
                "commercial-ledger-read"));
        // Stops at the first capability that does not come back active and returns that denied
        // map. Capabilities ensured before it stay committed, because each call commits on its
        // own, so a rerun finds them present and creates nothing for them.
        for (CapabilityDefinition definition : definitions) {
            Map<String, Object> result = ensureCapability(definition);
            if (!"active".equals(result.get("status"))) return result;
        }
        // On success the ids are listed in definition order, with ledger read as the fourteenth
        // and last.
        return Map.of("status", "active", "applicationId", APPLICATION_ID,
                "capabilityIds", definitions.stream().map(CapabilityDefinition::capabilityId).toList());
    }


    /**
     * Ensures the nine mutation capabilities in the same way as the read set: one transaction per
     * definition, stopping at the first failure.
     */
    public Map<String, Object> ensureGovernedCommercialMutationCapabilities () {
        List<CapabilityDefinition> definitions = List.of(
                new CapabilityDefinition(INVENTORY_RESERVE_CAPABILITY_ID,
                        INVENTORY_RESERVE_PERMISSION_ID,
                        "Execute and compensate an explicitly approved order-item inventory reservation",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                        "commercial-inventory-reservation-receipt"),
                new CapabilityDefinition(INVENTORY_TRANSFER_CAPABILITY_ID,
                        INVENTORY_TRANSFER_PERMISSION_ID,
                        "Transfer inventory through the retained Mantle move service after explicit approval",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                        "commercial-inventory-transfer-receipt"),
                new CapabilityDefinition(INVENTORY_EXCEPTION_CAPABILITY_ID,
                        INVENTORY_EXCEPTION_PERMISSION_ID,
                        "Record an approved inventory variance through Mantle physical inventory authority",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                        "commercial-inventory-exception-receipt"),
                new CapabilityDefinition(CUSTOMER_WRITE_CAPABILITY_ID,
                        CUSTOMER_WRITE_PERMISSION_ID,
                        "Register and deactivate an explicitly approved customer through retained Party services",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                        "commercial-customer-registration-receipt"),
                new CapabilityDefinition(SHIPMENT_TRANSITION_CAPABILITY_ID,
                        SHIPMENT_TRANSITION_PERMISSION_ID,
                        "Execute an explicitly approved shipment lifecycle transition through retained Mantle services",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                        "commercial-shipment-transition-governed"),
                new CapabilityDefinition(ORDER_TRANSITION_CAPABILITY_ID,
                        ORDER_TRANSITION_PERMISSION_ID,
                        "Execute an explicitly approved order lifecycle transition through retained Mantle services",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                        "commercial-order-transition-receipt"),
                new CapabilityDefinition(RETURN_TRANSITION_CAPABILITY_ID,
                        RETURN_TRANSITION_PERMISSION_ID,
                        "Execute an explicitly approved return lifecycle transition through retained Mantle services",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                        "commercial-return-transition-receipt"),
                new CapabilityDefinition(REFERENCE_LOCALIZATION_CAPABILITY_ID,
                        REFERENCE_LOCALIZATION_PERMISSION_ID,
                        "Add an explicitly approved native reference translation as an environment administrator",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                        "commercial-reference-localization-receipt"));
        // Copied for the same reason as in the read set: the List.of result cannot take the
        // appended ledger definition.
        definitions = new ArrayList<>(definitions);
        definitions.add(new CapabilityDefinition(COMMERCIAL_LEDGER_GOVERNED_CAPABILITY_ID,
                COMMERCIAL_LEDGER_GOVERNED_PERMISSION_ID,
                "Record an explicitly approved organization capital investment through native ledger authority",
                ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml",
                "commercial-capital-investment-receipt"));
        // A failure partway leaves the earlier mutation capabilities committed and returns the
        // failing definition's denied map.
        for (CapabilityDefinition definition : definitions) {
            Map<String, Object> result = ensureCapability(definition);
            if (!"active".equals(result.get("status"))) return result;
        }
        return Map.of("status", "active", "applicationId", APPLICATION_ID,
                "capabilityIds", definitions.stream().map(CapabilityDefinition::capabilityId).toList());
    }
    /**
     * Creates, when absent, the definition's permission, the admin permission, the ADMIN group,
     * its link to the admin permission and finally the capability row, all in one transaction. A
     * null definition, or an id that is blank after trimming, is denied before any context is
     * opened.
     */
    public Map<String, Object> ensureCapability (CapabilityDefinition definition) {
        if (ecf == null || definition == null || text(definition.capabilityId()).isEmpty()
                || text(definition.permissionId()).isEmpty()) return denied();
        ExecutionContext ec = ecf.getExecutionContext();
        // Authorization is switched off so the security tables can be written whatever the
        // caller's rights. The finally block calls enableAuthz only when disableAuthz returned
        // false.
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            // Commit and rollback happen only when begin reports that this call started the
            // transaction, so a transaction opened by an enclosing caller is left for that caller
            // to finish.
            began = ec.getTransaction().begin(null);
            Timestamp now = Timestamp.from(Instant.now());
            // Map.of rejects null values. A definition with a null description, scene reference or
            // evidence kind therefore throws here or below and ends in the catch with a denied
            // result.
            ensure(ec, "cyrono.security.UserPermission", "userPermissionId",
                    definition.permissionId(), Map.of("userPermissionId", definition.permissionId(),
                            "description", definition.permissionDescription()));
            ensure(ec, "cyrono.security.UserPermission", "userPermissionId", ADMIN_PERMISSION_ID,
                    Map.of("userPermissionId", ADMIN_PERMISSION_ID,
                            "description", "Administer MagicBall capability authorizations"));
            ensure(ec, "cyrono.security.UserGroup", "userGroupId", "ADMIN",
                    Map.of("userGroupId", "ADMIN", "description", "Administrators"));
            ensureComposite(ec, "cyrono.security.UserGroupPermission",
                    Map.of("userGroupId", "ADMIN", "userPermissionId", ADMIN_PERMISSION_ID),
                    Map.of("userGroupId", "ADMIN", "userPermissionId", ADMIN_PERMISSION_ID, "fromDate", now));
            // Only a missing row is created. An existing capability row keeps its stored status,
            // required permission and references even if the definition differs. On creation,
            // createdAt and updatedAt share one instant.
            ensure(ec, CAPABILITY, "capabilityId", definition.capabilityId(), Map.ofEntries(
                    Map.entry("capabilityId", definition.capabilityId()),
                    Map.entry("applicationId", APPLICATION_ID),
                    Map.entry("requiredPermissionId", definition.permissionId()),
                    Map.entry("capabilityStatus", "active"),
                    Map.entry("sceneContractRef", definition.sceneContractRef()),
                    Map.entry("evidenceKind", definition.evidenceKind()),
                    Map.entry("createdAt", now), Map.entry("updatedAt", now)));
            if (began) ec.getTransaction().commit();
            // The status and permission reported here come from the definition passed in, not from
            // a reread of the stored row.
            return Map.of("status", "active", "capabilityId", definition.capabilityId(),
                    "applicationId", APPLICATION_ID, "requiredPermissionId", definition.permissionId());
        } catch (Exception error) {
            // Unlike grant, revoke and decide, this path logs the failure before returning a
            // denied map with a fresh reference.
            rollback(ec, began, error); logger.error("Unable to initialize capability {}", definition.capabilityId(), error); return denied();
        } finally {
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            // Runs on every path, so each call's context is released even after a rollback.
            ec.destroy();
        }
    }

    /**
     * Fixes the capability to the knowledge capability; every other rule is that of
     * grantCapabilityRole.
     */
    public Map<String, Object> grantKnowledgeRole (String tenantId, String roleId, String applicationPrincipalId, String actorPrincipalId) {
        return grantCapabilityRole(tenantId, roleId, KNOWLEDGE_CAPABILITY_ID, applicationPrincipalId, actorPrincipalId);
    }

    /**
     * All five inputs are trimmed, and any blank one is denied before a context is opened. The
     * grant builds a chain of rows: group, tenant role, role-to-capability link, group
     * permissions, artifact rights, group membership and finally the principal grant.
     */
    public Map<String, Object> grantCapabilityRole (String tenantId, String roleId, String capabilityId,
            String applicationPrincipalId, String actorPrincipalId) {
        String tenant = text(tenantId); String role = text(roleId); String capability = text(capabilityId);
        String principal = text(applicationPrincipalId); String actor = text(actorPrincipalId);
        if (ecf == null || tenant.isEmpty() || role.isEmpty() || capability.isEmpty()
                || principal.isEmpty() || actor.isEmpty()) return denied();
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz(); boolean began = false;
        // This reference appears in the audit row and in the success result. The catch calls
        // denied() without it, so a failure response carries a new, unrelated reference.
        String decisionRef = decisionRef();
        try {
            began = ec.getTransaction().begin(null);
            Timestamp now = Timestamp.from(Instant.now());
            // Checks run in this order: the capability must exist and be active, the principal's
            // account must exist and not be disabled, and exactly one tenant binding must be
            // effective. Any failure throws, and the rollback discards everything created so far.
            EntityValue capabilityRecord = requireActiveCapability(ec, capability);
            // The group receives the permission stored on the capability row, which may differ
            // from the constant if the row predates a definition change.
            String permissionId = text(capabilityRecord.getNoCheckSimple("requiredPermissionId"));
            requireActiveUser(ec, principal); requireTenantBinding(ec, tenant, principal, now);
            // Both ids hash only the application, tenant and role, so a tenant and role always
            // reuse one tenant role and one user group whatever the capability. Granting
            // capability A and then B to role r1 leaves one group holding both permissions.
            // "mbtcr" plus 24 hex digits gives a 29-character id.
            String tenantRoleId = stableId("mbtcr", APPLICATION_ID + "|" + tenant + "|" + role);
            String groupId = stableId("MBCR", APPLICATION_ID + "|" + tenant + "|" + role);
            ensure(ec, "cyrono.security.UserGroup", "userGroupId", groupId,
                    Map.of("userGroupId", groupId, "description", "MagicBall capability role " + role));
            // Created only once, and its group id equals the hashed value computed above, so the
            // role and its group stay paired.
            ensure(ec, TENANT_ROLE, "tenantCapabilityRoleId", tenantRoleId, Map.ofEntries(
                    Map.entry("tenantCapabilityRoleId", tenantRoleId), Map.entry("applicationId", APPLICATION_ID),
                    Map.entry("tenantId", tenant), Map.entry("roleId", role),
                    Map.entry("cyronoUserGroupId", groupId), Map.entry("roleStatus", "active"),
                    Map.entry("createdAt", now), Map.entry("updatedAt", now)));
            // effectiveFrom is set to now with no end, so hasEffectiveGrant counts the link from
            // this instant onward.
            ensureComposite(ec, ROLE_CAPABILITY,
                    Map.of("tenantCapabilityRoleId", tenantRoleId, "capabilityId", capability),
                    Map.of("tenantCapabilityRoleId", tenantRoleId, "capabilityId", capability,
                            "effectiveFrom", now));
            ensureComposite(ec, "cyrono.security.UserGroupPermission",
                    Map.of("userGroupId", groupId, "userPermissionId", permissionId),
                    Map.of("userGroupId", groupId, "userPermissionId", permissionId, "fromDate", now));
            // Adds permissions beyond the required one. Where the list repeats the required
            // permission, the lookup finds the link just made and creates nothing. For the order
            // transition capability, ORDER_APPROVE is added as well.
            for (String nativePermissionId : nativePermissionsFor(capability)) {
                ensure(ec, "cyrono.security.UserPermission", "userPermissionId", nativePermissionId,
                        Map.of("userPermissionId", nativePermissionId,
                                "description", "Native permission required by " + capability));
                ensureComposite(ec, "cyrono.security.UserGroupPermission",
                        Map.of("userGroupId", groupId, "userPermissionId", nativePermissionId),
                        Map.of("userGroupId", groupId, "userPermissionId", nativePermissionId,
                                "fromDate", now));
            }
            // Service artifacts are granted all actions and entity artifacts view only. Each call
            // does nothing for capabilities that have no artifact list.
            grantNativeServiceArtifacts(ec, capability, groupId);
            grantNativeEntityViewArtifacts(ec, capability, groupId);
            // Membership is what gives the principal every permission and artifact right attached
            // to the group above.
            ensureComposite(ec, "cyrono.security.UserGroupMember",
                    Map.of("userGroupId", groupId, "userId", principal),
                    Map.of("userGroupId", groupId, "userId", principal, "fromDate", now));
            // The grant id hashes the tenant role and principal but not the capability, so one
            // grant row covers every capability attached to that role.
            String principalRoleId = stableId("mbpcr", tenantRoleId + "|" + principal);
            ensure(ec, PRINCIPAL_ROLE, "principalCapabilityRoleId", principalRoleId, Map.ofEntries(
                    Map.entry("principalCapabilityRoleId", principalRoleId),
                    Map.entry("tenantCapabilityRoleId", tenantRoleId),
                    Map.entry("applicationPrincipalId", principal), Map.entry("grantStatus", "active"),
                    Map.entry("effectiveFrom", now), Map.entry("grantedBy", actor), Map.entry("createdAt", now)));
            // reactivate a grant that may exist from an earlier revocation
            EntityValue principalRole = ec.getEntity().find(PRINCIPAL_ROLE)
                    .condition("principalCapabilityRoleId", principalRoleId).disableAuthz().one();
            // ensure never updates an existing row, so the grant is rewritten unconditionally.
            // Status, start and actor are refreshed and the end date is cleared, which turns a
            // revoked grant back into an effective one.
            principalRole.set("grantStatus", "active"); principalRole.set("effectiveFrom", now);
            principalRole.set("effectiveThru", null); principalRole.set("grantedBy", actor); principalRole.update();
            // The audit row shares the transaction, so a failure before commit discards it
            // together with the grant.
            audit(ec, tenant, capability, principal, actor, "granted", "authorized", decisionRef, now);
            if (began) ec.getTransaction().commit();
            return result("granted", tenant, role, capability, principal, decisionRef);
        } catch (Exception error) { rollback(ec, began, error); return denied(); }
        finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }

    /**
     * Fixes the capability to the knowledge capability; the behaviour is that of
     * revokeCapabilityRole.
     */
    public Map<String, Object> revokeKnowledgeRole (String tenantId, String roleId, String applicationPrincipalId, String actorPrincipalId) {
        return revokeCapabilityRole(tenantId, roleId, KNOWLEDGE_CAPABILITY_ID, applicationPrincipalId, actorPrincipalId);
    }

    /**
     * Finds the tenant role by its hashed id, removes the principal from the role's group and
     * marks the principal grant revoked. The tenant role, its capability links, the group
     * permissions and the artifact rights all remain.
     */
    public Map<String, Object> revokeCapabilityRole (String tenantId, String roleId,
            String capabilityId, String applicationPrincipalId, String actorPrincipalId) {
        // The capability is not checked against the registry here; it is used only in the audit
        // row and the result.
        String tenant = text(tenantId); String role = text(roleId); String capability = text(capabilityId);
        String principal = text(applicationPrincipalId); String actor = text(actorPrincipalId);
        if (ecf == null || tenant.isEmpty() || role.isEmpty() || capability.isEmpty()
                || principal.isEmpty() || actor.isEmpty()) return denied();
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz(); boolean began = false;
        String decisionRef = decisionRef();
        try {
            began = ec.getTransaction().begin(null);
            Timestamp now = Timestamp.from(Instant.now());
            String tenantRoleId = stableId("mbtcr", APPLICATION_ID + "|" + tenant + "|" + role);
            EntityValue tenantRole = ec.getEntity().find(TENANT_ROLE)
                    .condition("tenantCapabilityRoleId", tenantRoleId).disableAuthz().one();
            // A tenant and role that were never granted end in a denied result with nothing
            // written.
            if (tenantRole == null) throw new IllegalStateException("Role not found");
            String groupId = text(tenantRole.getNoCheckSimple("cyronoUserGroupId"));
            // Deleting the membership removes the principal from every permission the group holds,
            // including those of other capabilities attached to the same role.
            ec.getEntity().find("cyrono.security.UserGroupMember")
                    .condition("userGroupId", groupId).condition("userId", principal).disableAuthz().deleteAll();
            EntityValue grant = ec.getEntity().find(PRINCIPAL_ROLE)
                    .condition("tenantCapabilityRoleId", tenantRoleId)
                    .condition("applicationPrincipalId", principal).disableAuthz().one();
            // A missing grant row is not an error: the call still audits and reports revoked.
            // Because effectiveThru is exclusive in effective(), setting it to now ends the grant
            // from this instant.
            if (grant != null) { grant.set("grantStatus", "revoked"); grant.set("effectiveThru", now); grant.update(); }
            audit(ec, tenant, capability, principal, actor, "revoked", "authorized", decisionRef, now);
            if (began) ec.getTransaction().commit();
            return result("revoked", tenant, role, capability, principal, decisionRef);
        } catch (Exception error) { rollback(ec, began, error); return denied(); }
        finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }

    /**
     * Returns authorized or denied for one tenant, capability and principal, and records the
     * outcome in the audit table. The actor is needed to be nonblank on both paths, but its
     * permission is checked only for suite-scoped tenants.
     */
    public Map<String, Object> decide (String tenantId, String capabilityId, String applicationPrincipalId, String actorPrincipalId) {
        String tenant = text(tenantId); String capability = text(capabilityId);
        String principal = text(applicationPrincipalId); String actor = text(actorPrincipalId);
        if (ecf == null || tenant.isEmpty() || capability.isEmpty() || principal.isEmpty() || actor.isEmpty()) return denied();
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz(); boolean began = false;
        String decisionRef = decisionRef();
        try {
            began = ec.getTransaction().begin(null); Timestamp now = Timestamp.from(Instant.now());
            // Both paths need an active capability and an enabled principal account. Failing
            // either throws, so no audit row is committed and a denied map is returned.
            EntityValue definition = requireActiveCapability(ec, capability); requireActiveUser(ec, principal);
            boolean authorized;
            // For suite tenants, the tenant must equal the scope string derived from the runtime
            // path. Both the principal and the actor must pass hasPermission for the capability's
            // stored permission. Tenant bindings and stored grants are not consulted on this path.
            if (tenant.startsWith("suite:")) {
                // suite-scoped tenants must match this instance and both accounts need the permission
                String ownScope = SuiteInstanceIdentity.executionScope(SuiteInstanceIdentity
                        .loadOrCreate(Path.of(ecf.getRuntimePath())));
                String permission = text(definition.getNoCheckSimple("requiredPermissionId"));
                authorized = tenant.equals(ownScope) && SuiteAccountAuthorization.hasPermission(
                        ec, principal, permission, true) && SuiteAccountAuthorization.hasPermission(
                                ec, actor, permission, true);
            } else {
                // Ordinary tenants need exactly one effective binding first; none or two throw and
                // end in a denied result.
                requireTenantBinding(ec, tenant, principal, now);
                authorized = hasEffectiveGrant(ec, tenant, capability, principal, now);
            }
            // Denials are audited and committed as well, so every completed decision leaves
            // exactly one audit row whose decisionRef matches the response.
            audit(ec, tenant, capability, principal, actor, "decided", authorized ? "authorized" : "denied", decisionRef, now);
            if (began) ec.getTransaction().commit();
            // Passing decisionRef ties the denied response to its audit row. The exception path
            // reuses the same reference, though the rollback discards any audit row written.
            if (!authorized) return denied(decisionRef);
            // decidedAt is the same instant stored as the audit row's eventAt.
            return Map.ofEntries(Map.entry("status", "authorized"), Map.entry("applicationId", APPLICATION_ID),
                    Map.entry("tenantId", tenant), Map.entry("capabilityId", capability),
                    Map.entry("applicationPrincipalId", principal), Map.entry("decisionRef", decisionRef),
                    Map.entry("decidedAt", now.toInstant().toString()));
        } catch (Exception error) { rollback(ec, began, error); return denied(decisionRef); }
        finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
    }

    /**
     * Throws for a missing account or a disabled flag of exactly "Y" after trimming. Any other
     * value, including null or "N", counts as active.
     */
    private static void requireActiveUser (ExecutionContext ec, String userId) {
        EntityValue user = ec.getEntity().find("cyrono.security.UserAccount")
                .condition("userId", userId).disableAuthz().one();
        if (user == null || isYes(user.getNoCheckSimple("disabled"))) throw new IllegalStateException("Active application principal required");
    }

    /**
     * The status must be exactly the lowercase string "active" after trimming. "Active" or a null
     * status fails with the same exception as a missing row.
     */
    private static EntityValue requireActiveCapability (ExecutionContext ec, String capabilityId) {
        EntityValue capability = ec.getEntity().find(CAPABILITY).condition("capabilityId", capabilityId)
                .disableAuthz().one();
        if (capability == null || !"active".equals(text(capability.getNoCheckSimple("capabilityStatus")))) {
            throw new IllegalStateException("Active capability required");
        }
        return capability;
    }

    /**
     * Walks every active tenant role of this application and tenant. It returns true at the first
     * role that has an effective link to the capability and an active, effective grant for the
     * principal. Role ids come from the rows, not from the hash, so any matching role qualifies.
     */
    private static boolean hasEffectiveGrant (ExecutionContext ec, String tenantId,
            String capabilityId, String applicationPrincipalId, Timestamp now) {
        EntityList tenantRoles = ec.getEntity().find(TENANT_ROLE)
                .condition("applicationId", APPLICATION_ID).condition("tenantId", tenantId)
                .condition("roleStatus", "active").disableAuthz().list();
        for (EntityValue tenantRole : tenantRoles) {
            String tenantRoleId = text(tenantRole.getNoCheckSimple("tenantCapabilityRoleId"));
            EntityValue roleCapability = ec.getEntity().find(ROLE_CAPABILITY)
                    .condition("tenantCapabilityRoleId", tenantRoleId)
                    .condition("capabilityId", capabilityId).disableAuthz().one();
            // Only the link's effective window is checked; the link has no status condition.
            if (roleCapability == null || !effective(roleCapability, now)) continue;
            EntityValue principalRole = ec.getEntity().find(PRINCIPAL_ROLE)
                    .condition("tenantCapabilityRoleId", tenantRoleId)
                    .condition("applicationPrincipalId", applicationPrincipalId)
                    .condition("grantStatus", "active").disableAuthz().one();
            if (principalRole != null && effective(principalRole, now)) return true;
        }
        return false;
    }

    /**
     * A null start or end leaves that side open; the start is inclusive and the end exclusive.
     * With a start of 10:00 and an end of 12:00, a time of 10:00 or 11:59 is effective and 12:00
     * is not.
     */
    private static boolean effective (EntityValue value, Timestamp now) {
        Timestamp from = (Timestamp) value.getNoCheckSimple("effectiveFrom");
        Timestamp thru = (Timestamp) value.getNoCheckSimple("effectiveThru");
        return (from == null || !now.before(from)) && (thru == null || now.before(thru));
    }

    /**
     * Applies the same window rule as effective() to the active bindings of this application,
     * tenant and principal, and counts the ones in effect now.
     */
    private static void requireTenantBinding (ExecutionContext ec, String tenantId, String applicationPrincipalId, Timestamp now) {
        EntityList bindings = ec.getEntity().find("magicball.identity.ApplicationIdentityBinding")
                .condition("applicationId", APPLICATION_ID).condition("tenantId", tenantId)
                .condition("applicationPrincipalId", applicationPrincipalId).condition("bindingStatus", "active").disableAuthz().list();
        long effective = bindings.stream().filter(b -> {
            Timestamp from = (Timestamp) b.getNoCheckSimple("effectiveFrom");
            Timestamp thru = (Timestamp) b.getNoCheckSimple("effectiveThru");
            return (from == null || !now.before(from)) && (thru == null || now.before(thru));
        }).count();
        // Two overlapping effective bindings are rejected just like none, so a duplicate binding
        // blocks both grants and decisions until one of them ends.
        if (effective != 1) throw new IllegalStateException("Exactly one effective tenant binding required");
    }

    /**
     * Looks up by a single key and creates the row only if nothing is found. An existing row is
     * never updated, so changed field values are not applied. Callers put the key value inside
     * fields too, so the created row matches later lookups.
     */
    private static void ensure (ExecutionContext ec, String entity, String key, String value, Map<String, ?> fields) {
        if (ec.getEntity().find(entity).condition(key, value).disableAuthz().one() != null) return;
        create(ec, entity, fields);
    }

    /**
     * All conditions are combined in one lookup, while fields may add columns such as fromDate. A
     * matching row is left as it is, whatever its other columns hold.
     */
    private static void ensureComposite (ExecutionContext ec, String entity, Map<String, ?> conditions, Map<String, ?> fields) {
        EntityFind find = ec.getEntity().find(entity).disableAuthz();
        for (Map.Entry<String, ?> condition : conditions.entrySet()) find.condition(condition.getKey(), condition.getValue());
        if (find.one() == null) create(ec, entity, fields);
    }

    /**
     * Makes a new value, copies every map entry onto it and inserts it. Any error reaches the
     * calling method's catch, which rolls back and denies.
     */
    private static void create (ExecutionContext ec, String entity, Map<String, ?> fields) {
        EntityValue value = ec.getEntity().makeValue(entity); fields.forEach(value::set); value.create();
    }

    /**
     * Always inserts a new row and never updates one. The id is "mbcaa" followed by 32 hex digits
     * of a random UUID, 37 characters in all.
     */
    private static void audit (ExecutionContext ec, String tenant, String capability, String principal, String actor, String event, String resultStatus, String decisionRef, Timestamp now) {
        create(ec, AUDIT, Map.ofEntries(Map.entry("capabilityAuthorizationAuditId", "mbcaa" + compactUuid()),
                Map.entry("applicationId", APPLICATION_ID), Map.entry("tenantId", tenant),
                Map.entry("capabilityId", capability), Map.entry("applicationPrincipalId", principal),
                Map.entry("eventType", event), Map.entry("resultStatus", resultStatus),
                Map.entry("decisionRef", decisionRef), Map.entry("actorPrincipalId", actor), Map.entry("eventAt", now)));
    }

    /**
     * LinkedHashMap keeps keys in insertion order: status, capabilityId, applicationId, tenantId,
     * roleId, applicationPrincipalId, decisionRef. Unlike the Map.of results elsewhere, this map
     * is mutable.
     */
    private static Map<String, Object> result (String status, String tenant,String role,String capability, String principal, String decisionRef) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status); result.put("capabilityId",capability);
        result.put("applicationId", APPLICATION_ID);
        result.put("tenantId", tenant); result.put("roleId", role);
        result.put("applicationPrincipalId", principal); result.put("decisionRef", decisionRef); return result;
    }
    /**
     * Each call produces a fresh reference, so denials created this way cannot be matched to an
     * audit row.
     */
    private static Map<String, Object> denied () { return denied(decisionRef()); }
    /**
     * Every failure shares the single public reason code, so callers cannot tell a missing role
     * from a database error. The map is immutable.
     */
    private static Map<String, Object> denied (String decisionRef) {
        return Map.of("status", "denied", "publicReasonCode", "ACCESS_DENIED",
                "decisionRef", decisionRef, "decidedAt", Instant.now().toString());
    }
    /**
     * Builds a name-based UUID from the UTF-8 bytes, removes the dashes to get 32 hex digits and
     * keeps the first 24. Equal inputs always give equal ids; with prefix "MBCR" the id has 28
     * characters.
     */
    private static String stableId (String prefix, String value) {
        return prefix + UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 24);
    }
    /**
     * A random UUID without dashes, always 32 hex characters.
     */
    private static String compactUuid () { return UUID.randomUUID().toString().replace("-", ""); }
    /**
     * A fixed prefix followed by a random UUID with its dashes, generated fresh on every call.
     */
    private static String decisionRef () { return "authz://capability-governance/" + UUID.randomUUID(); }
    /**
     * Rolls back only a transaction this call began. An exception thrown by the rollback itself is
     * swallowed, so the caller still returns its denied map.
     */
    private static void rollback (ExecutionContext ec, boolean began, Throwable error) {
        if (began) try { ec.getTransaction().rollback("Capability governance failed", error); } catch (Exception ignored) {}
    }
    /**
     * Null becomes an empty string and anything else is converted and trimmed. A whitespace-only
     * id therefore counts as missing in every public method.
     */
    private static String text (Object value) { return value == null ? "" : String.valueOf(value).trim(); }

    /**
     * Lists extra permissions granted directly to a role group. Read capabilities, the shipment
     * transition and the ledger-governed capability get none. Matching is exact string equality,
     * so an untrimmed id also gets none.
     */
    static List<String> nativePermissionsFor (String capabilityId) {
        if (REFERENCE_LOCALIZATION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of(REFERENCE_LOCALIZATION_PERMISSION_ID);
        }
        if (INVENTORY_RESERVE_CAPABILITY_ID.equals(capabilityId)) {
            return List.of(INVENTORY_RESERVE_PERMISSION_ID);
        }
        if (INVENTORY_TRANSFER_CAPABILITY_ID.equals(capabilityId)) {
            return List.of(INVENTORY_TRANSFER_PERMISSION_ID);
        }
        if (INVENTORY_EXCEPTION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of(INVENTORY_EXCEPTION_PERMISSION_ID);
        }
        if (CUSTOMER_WRITE_CAPABILITY_ID.equals(capabilityId)) {
            return List.of(CUSTOMER_WRITE_PERMISSION_ID);
        }
        if (ORDER_TRANSITION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of(ORDER_TRANSITION_PERMISSION_ID, "ORDER_APPROVE");
        }
        if (RETURN_TRANSITION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of(RETURN_TRANSITION_PERMISSION_ID);
        }
        return List.of();
    }

    /**
     * Lists the service names bound into a capability's native-services artifact group.
     * Capabilities not listed get an empty list, and grantNativeServiceArtifacts then does
     * nothing.
     */
    static List<String> nativeServiceArtifactsFor (String capabilityId) {
        if (GENERAL_DOCUMENT_SEARCH_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.party.PartyServices.search#Party",
                    "org.cyrono.search.SearchServices.search#DataDocuments");
        }
        if (INVENTORY_RESERVE_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.product.AssetServices.reserve#AssetForOrderItem",
                    "mantle.product.AssetServices.reduce#AssetReservation");
        }
        if (INVENTORY_TRANSFER_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.product.AssetServices.move#Asset");
        }
        if (INVENTORY_EXCEPTION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.product.AssetServices.record#PhysicalInventoryChange");
        }
        if (CUSTOMER_WRITE_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.party.PartyServices.create#PersonCustomer",
                    "mantle.party.PartyServices.create#Organization",
                    "mantle.party.PartyServices.update#PartyDetail");
        }
        if (SHIPMENT_TRANSITION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.shipment.ShipmentServices.pack#Shipment",
                    "mantle.shipment.ShipmentServices.ship#Shipment",
                    "mantle.shipment.ShipmentServices.deliver#Shipment",
                    "mantle.shipment.ShipmentServices.cancel#Shipment");
        }
        if (ORDER_TRANSITION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.order.OrderServices.update#OrderStatus",
                    "mantle.order.OrderServices.propose#Order",
                    "mantle.order.OrderServices.place#Order",
                    "mantle.order.OrderServices.approve#Order",
                    "mantle.order.OrderServices.complete#Order",
                    "mantle.order.OrderServices.cancel#Order",
                    "mantle.order.OrderServices.reject#Order");
        }
        if (RETURN_TRANSITION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.order.ReturnServices.update#ReturnStatus",
                    "mantle.order.ReturnServices.request#Return",
                    "mantle.order.ReturnServices.approve#Return",
                    "mantle.order.ReturnServices.receive#ReturnWithoutShipment",
                    "mantle.order.ReturnServices.cancel#Return");
        }
        return List.of();
    }

    /**
     * Only document search and inventory exception have entity artifacts; every other capability
     * returns an empty list.
     */
    static List<String> nativeEntityViewArtifactsFor (String capabilityId) {
        if (GENERAL_DOCUMENT_SEARCH_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("cyrono.entity.document.DataDocument",
                    "cyrono.entity.document.DataDocumentField",
                    "cyrono.entity.document.DataDocumentRelAlias",
                    "cyrono.entity.document.DataDocumentCondition",
                    "mantle.party.Party", "DataDocument.MantleParty");
        }
        if (INVENTORY_EXCEPTION_CAPABILITY_ID.equals(capabilityId)) {
            return List.of("mantle.product.asset.Asset");
        }
        return List.of();
    }

    /**
     * The artifact group id hashes the application and capability but not the user group. That
     * lets every role granted the capability share one artifact group, while each role group
     * receives its own authz row.
     */
    private static void grantNativeServiceArtifacts
            (ExecutionContext ec, String capabilityId, String userGroupId) {
        List<String> serviceNames = nativeServiceArtifactsFor(capabilityId);
        if (serviceNames.isEmpty()) return;
        String artifactGroupId = stableId("MBAG",
                APPLICATION_ID + "|" + capabilityId + "|native-services");
        ensure(ec, "cyrono.security.ArtifactGroup", "artifactGroupId", artifactGroupId,
                Map.of("artifactGroupId", artifactGroupId,
                        "description", "Native services bounded to MagicBall capability "
                                + capabilityId));
        for (String serviceName : serviceNames) {
            // Each service is a separate member row, matched on group, type and name, with
            // authorization inherited by anything it calls.
            ensureComposite(ec, "cyrono.security.ArtifactGroupMember",
                    Map.of("artifactGroupId", artifactGroupId,
                            "artifactTypeEnumId", "AT_SERVICE",
                            "artifactName", serviceName),
                    Map.of("artifactGroupId", artifactGroupId,
                            "artifactTypeEnumId", "AT_SERVICE",
                            "artifactName", serviceName, "inheritAuthz", "Y"));
        }
        // One allow-all authz row per artifact group and user group. A repeated grant finds it by
        // its hashed id and creates nothing.
        String artifactAuthzId = stableId("MBAZ", artifactGroupId + "|" + userGroupId);
        ensure(ec, "cyrono.security.ArtifactAuthz", "artifactAuthzId", artifactAuthzId,
                Map.of("artifactAuthzId", artifactAuthzId,
                        "artifactGroupId", artifactGroupId,
                        "userGroupId", userGroupId,
                        "authzTypeEnumId", "AUTHZT_ALLOW",
                        "authzActionEnumId", "AUTHZA_ALL"));
    }

    /**
     * Mirrors the service grant but uses a different suffix in the group hash and view-only
     * action. Service rights and entity reads therefore never share an artifact group.
     */
    private static void grantNativeEntityViewArtifacts
            (ExecutionContext ec, String capabilityId, String userGroupId) {
        List<String> entityNames = nativeEntityViewArtifactsFor(capabilityId);
        if (entityNames.isEmpty()) return;
        String artifactGroupId = stableId("MBAG",
                APPLICATION_ID + "|" + capabilityId + "|native-entity-view");
        ensure(ec, "cyrono.security.ArtifactGroup", "artifactGroupId", artifactGroupId,
                Map.of("artifactGroupId", artifactGroupId,
                        "description", "Native entity reads bounded to MagicBall capability "
                                + capabilityId));
        for (String entityName : entityNames) {
            ensureComposite(ec, "cyrono.security.ArtifactGroupMember",
                    Map.of("artifactGroupId", artifactGroupId,
                            "artifactTypeEnumId", "AT_ENTITY",
                            "artifactName", entityName),
                    Map.of("artifactGroupId", artifactGroupId,
                            "artifactTypeEnumId", "AT_ENTITY",
                            "artifactName", entityName, "inheritAuthz", "Y"));
        }
        String artifactAuthzId = stableId("MBAZ", artifactGroupId + "|" + userGroupId);
        ensure(ec, "cyrono.security.ArtifactAuthz", "artifactAuthzId", artifactAuthzId,
                Map.of("artifactAuthzId", artifactAuthzId,
                        "artifactGroupId", artifactGroupId,
                        "userGroupId", userGroupId,
                        "authzTypeEnumId", "AUTHZT_ALLOW",
                        "authzActionEnumId", "AUTHZA_VIEW"));
    }

    /**
     * True only for "Y" after trimming; "y", "yes" and null are all false.
     */
    private static boolean isYes (Object value) { return "Y".equals(text(value)); }
    /**
     * Carries the values ensureCapability writes. permissionDescription is used only when the
     * permission row is first created, and sceneContractRef and evidenceKind only when the
     * capability row is first created.
     */
    public record CapabilityDefinition (String capabilityId, String permissionId,
            String permissionDescription, String sceneContractRef, String evidenceKind) {}
}
