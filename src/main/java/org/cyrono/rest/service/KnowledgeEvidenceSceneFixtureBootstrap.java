/*
 * Seeds a fixed, repeatable set of identity, work, order, shipment, inventory, workflow,
 * master-data and optional policy-page records, and grants the suite user the capability roles and
 * entity read access a live scene needs, but only when three environment values all match.
 * bootstrapIfEnabled drives the whole path: one transaction creates users, session and business
 * records; after that context is destroyed, capability grants, an artifact read grant and the
 * optional policy publication and read-back check each run in fresh execution contexts. Rows are
 * written through ensure, ensureComposite and exists, which look a row up first and create it only
 * when absent, and selected fields are then overwritten so that repeated runs start from the same
 * state. Most contexts opened here turn entity authorization off for their writes and turn it back
 * on only if it was on before. Two optional daemon threads change the task record and publish a
 * newer policy version after a bounded delay.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.resource.ResourceReference;

/**
 * Holds only static members behind a private constructor, so callers use bootstrapIfEnabled,
 * isEnabled and the package-visible helpers without creating an instance.
 */
public final class KnowledgeEvidenceSceneFixtureBootstrap {
    /**
     * Fixed identifiers give every run the same primary keys, so the ensure helpers find rows
     * written by earlier runs instead of adding new ones; the session id is the exception, being
     * deleted and re-created on each run.
     */
    public static final String SESSION_ID = "mbsess-sce-2116-live";
    public static final String PROOF_KEY_ID = "mbproof-sce-2116-live";
    public static final String PROOF_THUMBPRINT = "thumb-sce-2116-live";
    /**
     * TENANT_ID goes into the identity binding, every capability grant, the string hashed by
     * capabilityRoleGroupId and the policy scope JSON, so changing it moves all of those to new
     * rows and a different group id at once.
     */
    public static final String TENANT_ID = "sce-2116-live";
    public static final String RECORD_ID = "TASK-SCE-2116-LIVE";
    public static final String PROJECT_WORK_ROOT_ID = "PROJECT-SCE-WORK-LIVE";
    public static final String PROJECT_WORK_MILESTONE_ID = "MILESTONE-SCE-WORK-LIVE";
    public static final String PROJECT_WORKFLOW_INSTANCE_ID = "SCE-WORKFLOW-PROJECT-LIVE";
    public static final String PROJECT_WORKFLOW_TASK_ID = "SCE-WORKFLOW-PROJECT-TASK-LIVE";
    public static final String REPORT_AUDIT_ID = "SCE-REPORT-AUDIT-LIVE";
    public static final String REPORT_ORDER_ID = "SCE-ORDER-REPORT-LIVE";
    public static final String ORDER_LIST_ID = "SCE-ORDER-LIST-LIVE";
    public static final String SHIPMENT_LIST_ID = "SCE-SHIPMENT-LIST-LIVE";
    public static final String INVENTORY_ASSET_ID = "SCE-INVENTORY-ASSET-LIVE";
    public static final String INVENTORY_PRODUCT_ID = "SCE-INVENTORY-PRODUCT-LIVE";
    public static final String INVENTORY_FACILITY_ID = "SCE-INVENTORY-FACILITY-LIVE";
    public static final String INVENTORY_TARGET_FACILITY_ID = "SCE-INVENTORY-TARGET-LIVE";
    public static final String WORKFLOW_INSTANCE_ID = "SCE-WORKFLOW-ORDER-LIVE";
    public static final String WORKFLOW_TASK_ID = "SCE-WORKFLOW-TASK-LIVE";
    public static final String UNRESOLVED_WORKFLOW_INSTANCE_ID = "SCE-WORKFLOW-OTHER-LIVE";
    public static final String UNRESOLVED_WORKFLOW_TASK_ID = "SCE-WORKFLOW-TASK-UNRESOLVED";
    public static final String GENERAL_ORGANIZATION_ID = "SCE-GENERAL-ORG-LIVE";
    public static final String COMMERCIAL_PRODUCT_CATEGORY_ID = "SCE-COMMERCIAL-CATEGORY-LIVE";
    public static final String COMMERCIAL_PRODUCT_FEATURE_ID = "SCE-COMMERCIAL-FEATURE-LIVE";
    public static final String COMMERCIAL_PRODUCT_PRICE_ID = "SCE-COMMERCIAL-PRICE-LIVE";
    public static final String COMMERCIAL_PRODUCT_STORE_ID = "SCE-COMMERCIAL-STORE-LIVE";
    public static final String COMMERCIAL_PARTY_CLASSIFICATION_ID = "SCE-COMMERCIAL-PARTY-CLASS-LIVE";
    public static final String COMMERCIAL_RETURN_ID = "SCE-COMMERCIAL-RETURN-LIVE";
    public static final String COMMERCIAL_INVOICE_ID = "SCE-COMMERCIAL-INVOICE-LIVE";
    public static final String COMMERCIAL_PAYMENT_ID = "SCE-COMMERCIAL-PAYMENT-LIVE";
    public static final String COMMERCIAL_GL_ACCOUNT_ID = "SCE-COMMERCIAL-GL-LIVE";
    /**
     * Space id, page id and page path together address the published policy page;
     * verifyCommercialWikiFixture reads it back through the space id and the path.
     */
    public static final String WIKI_SPACE_ID = "SCECOMMERCIALOPS";
    public static final String WIKI_PAGE_ID = "SCERECEIVINGPOLICY";
    public static final String WIKI_PAGE_PATH = "operations/receiving-exception.md";
    /**
     * Verification requires the published content to contain this exact sentence, and the re-run
     * branch and the delayed newer version build text holding the same sentence from their own
     * literals, so editing it here alone makes verification fail on a store that already has the
     * page.
     */
    public static final String WIKI_EXACT_QUOTE = "到货温度超过合同阈值但货物无破损、污染或腐败时，应先转入隔离待检区，完成复检并记录责任人；仅当复检仍不合格时，方可进入拒收或索赔流程。";

    /**
     * APPLICATION_ID is stored on the identity binding and is the first part of the string hashed
     * by capabilityRoleGroupId.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";
    private static final String PLATFORM_PRINCIPAL_ID = "mbid-sce-2116-live";
    private static final String PLATFORM_PARTY_ID = "MBP-SCE-2116-LIVE";
    private static final String SUITE_PARTY_ID = "MBS-SCE-2116-LIVE";
    private static final String CREDENTIAL_ID = "mbcred-sce-2116-live";
    private static final String DEVICE_ID = "mbdev-sce-2116-live";
    private static final String BINDING_ID = "mbbind-sce-2116-live";
    /**
     * Used as the password when accounts are created and for every later login as the suite user;
     * ensurePartyUser returns existing accounts without touching their password, so changing this
     * value breaks those logins on a store seeded earlier.
     */
    private static final String FIXTURE_PASSWORD = "Sce2116!Fixture";
    private static final String SUITE_USERNAME = "sce-2116-suite";
    /**
     * The knowledge role id is the last part hashed by capabilityRoleGroupId, so the group that
     * receives the policy permission and the artifact read grants follows from this value.
     */
    private static final String KNOWLEDGE_ROLE_ID = "knowledge-evidence-user";
    /**
     * Each of these role ids is passed, paired with one capability name, to grantCapabilityRole
     * after the seed transaction has committed.
     */
    private static final String REPORTING_ROLE_ID = "commercial-report-reader";
    private static final String PROJECT_ROLE_ID = "commercial-project-reader";
    private static final String ORDER_ROLE_ID = "commercial-order-reader";
    private static final String WORKFLOW_TASK_ROLE_ID = "commercial-workflow-task-reader";
    private static final String SHIPMENT_ROLE_ID = "commercial-shipment-reader";
    private static final String CUSTOMER_ROLE_ID = "commercial-customer-reader";
    private static final String INVENTORY_ROLE_ID = "commercial-inventory-reader";
    private static final String GENERAL_CONTEXT_ROLE_ID = "commercial-general-context-reader";
    private static final String GENERAL_DOCUMENT_SEARCH_ROLE_ID = "commercial-general-document-searcher";
    private static final String GENERAL_ACCESS_AUDIT_ROLE_ID = "commercial-general-access-audit-reader";
    private static final String GENERAL_REST_DISCOVERY_ROLE_ID = "commercial-general-rest-discovery-reader";
    private static final String COMMERCIAL_MASTER_DATA_ROLE_ID = "commercial-master-data-reader";
    private static final String COMMERCIAL_FINANCE_ROLE_ID = "commercial-finance-reader";
    private static final String RETURN_TRANSITION_ROLE_ID = "commercial-return-transition-operator";
    private static final String INVENTORY_RESERVATION_ROLE_ID = "commercial-inventory-reserve-operator";
    private static final String INVENTORY_TRANSFER_ROLE_ID = "commercial-inventory-transfer-operator";
    private static final String INVENTORY_EXCEPTION_ROLE_ID = "commercial-inventory-exception-operator";
    private static final String CUSTOMER_WRITE_ROLE_ID = "commercial-customer-register-operator";
    private static final String SHIPMENT_TRANSITION_ROLE_ID = "commercial-shipment-transition-governed";
    private static final String ORDER_TRANSITION_ROLE_ID = "commercial-order-transition-operator";
    /**
     * Artifact group and authorization ids are looked up before creation, so these constant keys
     * keep each read grant to one row across runs.
     */
    private static final String WORK_EFFORT_ARTIFACT_GROUP_ID = "MBAG_SCE_2116_WORK_EFFORT_READ";
    private static final String WORK_EFFORT_ARTIFACT_AUTHZ_ID = "MBAZ_SCE_2116_WORK_EFFORT_READ";
    private static final String ERP_EVIDENCE_ARTIFACT_GROUP_ID = "MBAG_SCE_2116_ERP_EVIDENCE_READ";
    private static final String ERP_EVIDENCE_ARTIFACT_AUTHZ_ID = "MBAZ_SCE_2116_ERP_EVIDENCE_READ";
    /**
     * Package-visible list of entity names; grantFixtureErpEvidenceRead adds each one as a member
     * of the evidence artifact group, so adding a name here widens that grant on its next call.
     */
    static final List<String> ERP_EVIDENCE_ENTITY_NAMES = List.of(
            "mantle.order.OrderHeader",
            "cyrono.api.ProcurementReceiptQc",
            "mantle.account.invoice.Invoice",
            "cyrono.api.ProcurementThreeWayMatch");
    /**
     * Root and content resource ids form the database resource location of the policy file, while
     * the permission and binding ids key the records that state who may read it.
     */
    private static final String WIKI_ROOT_RESOURCE_ID = "SCECOMMERCIALROOT";
    private static final String WIKI_CONTENT_RESOURCE_ID = "SCECOMMERCIALCONTENT";
    private static final String WIKI_PERMISSION_ID = "SCE_COMMERCIAL_POLICY_READ";
    private static final String WIKI_POLICY_BINDING_ID = "SCERECEIVINGPOLICYV3";

    /**
     * Prevents instantiation; all behaviour is static.
     */
    private KnowledgeEvidenceSceneFixtureBootstrap() {}

    public static boolean isEnabled(Map<String, String> environment) {
        // A null environment is treated as empty, so every lookup misses and the method returns
        // false instead of throwing.
        Map<String, String> env = environment == null ? Map.of() : environment;
        return "1".equals(env.get("MAGICBALL_SCENE_TRANSACTION_AUDIT"))
                && "1".equals(env.get("MAGICBALL_KNOWLEDGE_EVIDENCE_SCENE_BOOTSTRAP"))
                && "127.0.0.1".equals(env.get("CYRONO_BACKEND_HOST"));
    }

    /**
     * Returns at once when isEnabled is false; since isEnabled is false for a null map,
     * environment is non-null for every later get call in this method.
     */
    public static void bootstrapIfEnabled(ExecutionContextFactory ecf, Map<String, String> environment) {
        if (!isEnabled(environment)) return;
        // The factory is checked only after the enable check, so a disabled run accepts a null
        // factory without error.
        if (ecf == null) throw new IllegalArgumentException("ExecutionContextFactory is required");
        // parseTtl clamps the session lifetime to 15 through 3600 seconds and falls back to 3600
        // when the variable is absent or not an integer.
        int ttlSeconds = parseTtl(environment.get("MAGICBALL_KNOWLEDGE_EVIDENCE_FIXTURE_TTL_SECONDS"));
        ExecutionContext ec = ecf.getExecutionContext();
        // Gives the context some user before work starts; the real login as the suite user happens
        // later inside seedGeneralOrganizationContext.
        ec.getUser().loginAnonymousIfNoUser();
        // disableAuthz reports whether authorization was already off; the finally block re-enables
        // it only when this call was the one that turned it off, leaving a caller's own setting as
        // it was.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        // Declared outside the try so the capability grants after the finally block can use the id
        // resolved inside the transaction.
        String suiteUserId = "";
        try {
            // began is true only when this call started the transaction; commit and rollback below
            // run only in that case, so a transaction owned by an outer caller is left for that
            // caller to finish.
            began = ec.getTransaction().begin(null);
            // Both users are resolved by username, so a second run returns the stored user ids
            // instead of creating new parties.
            String platformUserId = ensurePartyUser(ec, PLATFORM_PARTY_ID, "sce-2116-platform");
            suiteUserId = ensurePartyUser(ec, SUITE_PARTY_ID, SUITE_USERNAME);
            // This call logs the bootstrap context in as the suite user, so every step that
            // follows in the transaction runs under that user.
            seedGeneralOrganizationContext(ec, suiteUserId);
            // Checked once both users exist: if both usernames resolved to the same account, the
            // binding and grants would point at one principal, so the bootstrap stops and the
            // transaction is rolled back.
            if (platformUserId.equals(suiteUserId)) {
                throw new IllegalStateException("Platform and suite users must remain distinct");
            }
            // Reads the platform party created or found by ensurePartyUser and marks it enabled on
            // every run, so a party disabled between runs is usable again.
            EntityValue customerParty = ec.getEntity().find("mantle.party.Party")
                    .condition("partyId", PLATFORM_PARTY_ID).disableAuthz().one();
            customerParty.set("disabled", "N");
            customerParty.update();
            ensureComposite(ec, "mantle.party.PartyRole",
                    Map.of("partyId", PLATFORM_PARTY_ID, "roleTypeId", "Customer"),
                    Map.of("partyId", PLATFORM_PARTY_ID, "roleTypeId", "Customer"));

            // Account, passkey and device are each created only when absent, and through the
            // identity services rather than direct inserts, so whatever those services do on
            // creation is applied too.
            if (!exists(ec, "magicball.identity.MagicballAccount", "magicballId", PLATFORM_PRINCIPAL_ID)) {
                call(ec, "MagicballIdentityServices", "create", "MagicballAccount",
                        Map.of("magicballId", PLATFORM_PRINCIPAL_ID, "partyId", PLATFORM_PARTY_ID,
                                "userId", platformUserId, "displayName", "SCE 2116 platform principal"));
            }
            if (!exists(ec, "magicball.identity.MagicballAuthCredential", "credentialId", CREDENTIAL_ID)) {
                call(ec, "MagicballIdentityServices", "register", "Passkey", Map.of(
                        "credentialId", CREDENTIAL_ID, "magicballId", PLATFORM_PRINCIPAL_ID,
                        "partyId", PLATFORM_PARTY_ID, "syncClass", "device-bound",
                        "publicKey", "sce-2116-public-key"));
            }
            if (!exists(ec, "magicball.identity.MagicballDevice", "deviceId", DEVICE_ID)) {
                call(ec, "MagicballIdentityServices", "register", "MagicballDevice", Map.of(
                        "deviceId", DEVICE_ID, "magicballId", PLATFORM_PRINCIPAL_ID,
                        "partyId", PLATFORM_PARTY_ID, "deviceName", "SCE 2116 isolated desktop",
                        "deviceType", "desktop", "publicKey", "sce-2116-device-key"));
            }
            // now is the base for every relative timestamp in this run, so the seeded dates shift
            // with the time the bootstrap runs.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // Worked example: with a TTL of 900 seconds the session expires at now plus 900000
            // milliseconds.
            Timestamp expiresAt = sessionExpiry(now, ttlSeconds);
            // The fixed session id is removed first, so the login call below starts with no
            // session under that id and the freshly computed expiry is the one stored.
            ec.getEntity().find("magicball.identity.BusinessBackendSession")
                    .condition("sessionId", SESSION_ID).disableAuthz().deleteAll();
            // The session is created with its proof binding pending and then moved to bound by the
            // verify call, so these two calls must stay in this order.
            call(ec, "MagicballIdentityServices", "login", "WithPasskey", Map.ofEntries(
                    Map.entry("sessionId", SESSION_ID), Map.entry("magicballId", PLATFORM_PRINCIPAL_ID),
                    Map.entry("partyId", PLATFORM_PARTY_ID), Map.entry("deviceId", DEVICE_ID),
                    Map.entry("credentialId", CREDENTIAL_ID), Map.entry("sessionProofKeyId", PROOF_KEY_ID),
                    Map.entry("sessionProofThumbprint", PROOF_THUMBPRINT),
                    Map.entry("proofBindingStatusId", "MbSessionProofPending"),
                    Map.entry("expiresAt", expiresAt)));
            call(ec, "MagicballIdentityServices", "verify", "SessionProof", Map.of(
                    "sessionId", SESSION_ID, "sessionProofKeyId", PROOF_KEY_ID,
                    "sessionProofThumbprint", PROOF_THUMBPRINT,
                    "proofBindingStatusId", "MbSessionProofBound"));
            // effectiveFrom is one minute (60_000 ms) before now, so the binding is already in
            // effect at the moment it is created.
            ensure(ec, "magicball.identity.ApplicationIdentityBinding", "identityBindingId", BINDING_ID, Map.ofEntries(
                    Map.entry("identityBindingId", BINDING_ID), Map.entry("platformPrincipalId", PLATFORM_PRINCIPAL_ID),
                    Map.entry("applicationId", APPLICATION_ID), Map.entry("tenantId", TENANT_ID),
                    Map.entry("applicationPrincipalId", suiteUserId), Map.entry("bindingStatus", "active"),
                    Map.entry("effectiveFrom", new Timestamp(now.getTime() - 60_000L)),
                    Map.entry("createdAt", now), Map.entry("updatedAt", now)));
            // ensure never changes an existing row, so the binding is read back and forced to
            // active with no end date and a fresh updatedAt; a binding ended or deactivated after
            // an earlier run is revived here.
            EntityValue identityBinding = ec.getEntity().find("magicball.identity.ApplicationIdentityBinding")
                    .condition("identityBindingId", BINDING_ID).disableAuthz().one();
            identityBinding.set("bindingStatus", "active");
            identityBinding.set("effectiveThru", null);
            identityBinding.set("updatedAt", now);
            identityBinding.update();
            // The task is created at 60 percent and revision 1, the same values the reset below
            // writes back after the delayed mutation thread raises them to 70 and 2.
            ensure(ec, "mantle.work.effort.WorkEffort", "workEffortId", RECORD_ID, Map.ofEntries(
                    Map.entry("workEffortId", RECORD_ID),
                    Map.entry("workEffortName", "SCE governed evidence live task"),
                    Map.entry("workEffortTypeEnumId", "WetTask"), Map.entry("purposeEnumId", "WepFeatureTest"),
                    Map.entry("statusId", "WeInProgress"), Map.entry("ownerPartyId", SUITE_PARTY_ID),
                    Map.entry("priority", 7L), Map.entry("percentComplete", 60L), Map.entry("revisionNumber", 1L),
                    Map.entry("description", "Isolated real WorkEffort used by the SCE live read-only page transaction.")));
            // Project root and milestone must exist before the task is pointed at the root and
            // linked to the milestone; the milestone's estimated completion is twelve hours
            // (43_200_000 ms) before now.
            ensure(ec, "mantle.work.effort.WorkEffort", "workEffortId", PROJECT_WORK_ROOT_ID, Map.ofEntries(
                    Map.entry("workEffortId", PROJECT_WORK_ROOT_ID),
                    Map.entry("workEffortName", "SCE strategic delivery project"),
                    Map.entry("workEffortTypeEnumId", "WetProject"), Map.entry("purposeEnumId", "WepPrProdFulfill"),
                    Map.entry("statusId", "WeInProgress"), Map.entry("ownerPartyId", SUITE_PARTY_ID),
                    Map.entry("percentComplete", 55L)));
            ensure(ec, "mantle.work.effort.WorkEffort", "workEffortId", PROJECT_WORK_MILESTONE_ID, Map.ofEntries(
                    Map.entry("workEffortId", PROJECT_WORK_MILESTONE_ID),
                    Map.entry("workEffortName", "SCE customer delivery milestone"),
                    Map.entry("workEffortTypeEnumId", "WetMilestone"), Map.entry("statusId", "WeInProgress"),
                    Map.entry("rootWorkEffortId", PROJECT_WORK_ROOT_ID), Map.entry("ownerPartyId", SUITE_PARTY_ID),
                    Map.entry("estimatedCompletionDate", new Timestamp(now.getTime() - 43_200_000L))));
            // Reloads the task and resets what the mutation thread or an earlier run may have
            // changed: 60 percent, revision 1, the project root, a start three days before now
            // (259_200_000 ms) and a completion one day before now (86_400_000 ms).
            EntityValue task = ec.getEntity().find("mantle.work.effort.WorkEffort")
                    .condition("workEffortId", RECORD_ID).disableAuthz().one();
            task.set("percentComplete", 60L); task.set("revisionNumber", 1L);
            task.set("rootWorkEffortId", PROJECT_WORK_ROOT_ID);
            task.set("estimatedStartDate", new Timestamp(now.getTime() - 259_200_000L));
            task.set("estimatedCompletionDate", new Timestamp(now.getTime() - 86_400_000L));
            task.update();
            // The lookup leaves out fromDate while the created row sets it from now, so later runs
            // match the stored association instead of adding one with a newer date.
            ensureComposite(ec, "mantle.work.effort.WorkEffortAssoc",
                    Map.of("workEffortId", PROJECT_WORK_MILESTONE_ID, "toWorkEffortId", RECORD_ID,
                            "workEffortAssocTypeEnumId", "WeatMilestone"),
                    Map.of("workEffortId", PROJECT_WORK_MILESTONE_ID, "toWorkEffortId", RECORD_ID,
                            "workEffortAssocTypeEnumId", "WeatMilestone",
                            "fromDate", new Timestamp(now.getTime() - 259_200_000L)));
            // Here fromDate is a fixed timestamp used both in the lookup and in the row, so the
            // same key is matched on every run.
            ensureComposite(ec, "mantle.work.effort.WorkEffortParty",
                    Map.of("workEffortId", RECORD_ID, "partyId", SUITE_PARTY_ID, "roleTypeId", "Assignee",
                            "fromDate", Timestamp.valueOf("2026-08-20 00:00:00")),
                    Map.ofEntries(Map.entry("workEffortId", RECORD_ID), Map.entry("partyId", SUITE_PARTY_ID),
                            Map.entry("roleTypeId", "Assignee"),
                            Map.entry("fromDate", Timestamp.valueOf("2026-08-20 00:00:00")),
                            Map.entry("statusId", "WeptAssigned"), Map.entry("availabilityEnumId", "WeptaAvailable"),
                            Map.entry("expectationEnumId", "WepeInvRequired")));
            // The order list fixture is created once as placed with a grand total of 1250.00 USD;
            // its status and lifecycle dates are reset just below.
            ensure(ec, "mantle.order.OrderHeader", "orderId", ORDER_LIST_ID, Map.ofEntries(
                    Map.entry("orderId", ORDER_LIST_ID), Map.entry("orderName", "SCE real Java order list fixture"),
                    Map.entry("entryDate", now), Map.entry("placedDate", now),
                    Map.entry("statusId", "OrderPlaced"), Map.entry("currencyUomId", "USD"),
                    Map.entry("grandTotal", new BigDecimal("1250.00"))));
            // Puts the order back to placed and clears the approval and completion dates, undoing
            // any lifecycle transitions exercised since the last run.
            EntityValue lifecycleOrder = ec.getEntity().find("mantle.order.OrderHeader")
                    .condition("orderId", ORDER_LIST_ID).disableAuthz().one();
            lifecycleOrder.set("statusId", "OrderPlaced"); lifecycleOrder.set("approvedDate", null);
            lifecycleOrder.set("completedDate", null); lifecycleOrder.update();
            // The order profile is written through SalesLifecycleSupport with fixed type, mode,
            // approval and fulfillment values.
            SalesLifecycleSupport.upsertOrderProfile(ec, ORDER_LIST_ID, Map.of(
                    "orderType", "STANDARD", "orderMode", "MTP", "approvalStatus", "APPROVED",
                    "fulfillmentStatus", "SHIPMENT_READY"));
            // A single order part 00001 names the platform party as customer and the suite party
            // as vendor; its status is reset to placed on every run just after.
            ensureComposite(ec, "mantle.order.OrderPart",
                    Map.of("orderId", ORDER_LIST_ID, "orderPartSeqId", "00001"),
                    Map.ofEntries(Map.entry("orderId", ORDER_LIST_ID), Map.entry("orderPartSeqId", "00001"),
                            Map.entry("partName", "SCE strategic customer delivery"),
                            Map.entry("statusId", "OrderPlaced"), Map.entry("customerPartyId", PLATFORM_PARTY_ID),
                            Map.entry("vendorPartyId", SUITE_PARTY_ID)));
            EntityValue lifecycleOrderPart = ec.getEntity().find("mantle.order.OrderPart")
                    .condition("orderId", ORDER_LIST_ID).condition("orderPartSeqId", "00001").disableAuthz().one();
            lifecycleOrderPart.set("statusId", "OrderPlaced"); lifecycleOrderPart.update();
            // Gives the suite party an internal organization role next to the employee role added
            // in seedGeneralOrganizationContext.
            ensureComposite(ec, "mantle.party.PartyRole",
                    Map.of("partyId", SUITE_PARTY_ID, "roleTypeId", "OrgInternal"),
                    Map.of("partyId", SUITE_PARTY_ID, "roleTypeId", "OrgInternal"));
            // The inventory product is ensured here; seedCommercialMasterData later sets its owner
            // and inventory flags.
            ensure(ec, "mantle.product.Product", "productId", INVENTORY_PRODUCT_ID,
                    Map.of("productId", INVENTORY_PRODUCT_ID, "pseudoId", INVENTORY_PRODUCT_ID,
                            "productTypeEnumId", "PtAsset", "productName", "SCE governed inventory product"));
            // Writes the asset product type onto the product by its primary key, keeping the type
            // fixed even when the row came from an earlier run.
            EntityValue reservationProduct = ec.getEntity().makeValue("mantle.product.Product");
            reservationProduct.set("productId", INVENTORY_PRODUCT_ID);
            reservationProduct.set("productTypeEnumId", "PtAsset"); reservationProduct.update();
            // One order item 00001 of quantity 1 at 1250.00 matches the order grand total and
            // points at the inventory product.
            ensureComposite(ec, "mantle.order.OrderItem",
                    Map.of("orderId", ORDER_LIST_ID, "orderItemSeqId", "00001"),
                    Map.ofEntries(Map.entry("orderId", ORDER_LIST_ID), Map.entry("orderItemSeqId", "00001"),
                            Map.entry("orderPartSeqId", "00001"), Map.entry("itemTypeEnumId", "ItemProduct"),
                            Map.entry("productId", INVENTORY_PRODUCT_ID),
                            Map.entry("itemDescription", "SCE strategic delayed delivery item"),
                            Map.entry("quantity", BigDecimal.ONE), Map.entry("unitAmount", new BigDecimal("1250.00"))));
            // The item's product, type and quantity are written again by primary key, so an item
            // altered since the last run returns to the fixture values.
            EntityValue reservationOrderItem = ec.getEntity().makeValue("mantle.order.OrderItem");
            reservationOrderItem.set("orderId", ORDER_LIST_ID);
            reservationOrderItem.set("orderItemSeqId", "00001");
            reservationOrderItem.set("productId", INVENTORY_PRODUCT_ID);
            reservationOrderItem.set("itemTypeEnumId", "ItemProduct");
            reservationOrderItem.set("quantity", BigDecimal.ONE);
            reservationOrderItem.update();
            // Links order item 00001 to the task work effort as required work.
            ensureComposite(ec, "mantle.order.OrderItemWorkEffort",
                    Map.ofEntries(Map.entry("orderId", ORDER_LIST_ID), Map.entry("orderItemSeqId", "00001"),
                            Map.entry("workEffortId", RECORD_ID)),
                    Map.ofEntries(Map.entry("orderId", ORDER_LIST_ID), Map.entry("orderItemSeqId", "00001"),
                            Map.entry("workEffortId", RECORD_ID), Map.entry("requiredWork", "Y")));
            // The shipment is estimated to ship one hour (3_600_000 ms) before now and to arrive
            // one day (86_400_000 ms) after now.
            ensure(ec, "mantle.shipment.Shipment", "shipmentId", SHIPMENT_LIST_ID, Map.ofEntries(
                    Map.entry("shipmentId", SHIPMENT_LIST_ID), Map.entry("shipmentTypeEnumId", "ShpTpSales"),
                    Map.entry("statusId", "ShipShipped"), Map.entry("fromPartyId", SUITE_PARTY_ID),
                    Map.entry("toPartyId", PLATFORM_PARTY_ID), Map.entry("entryDate", now),
                    Map.entry("estimatedShipDate", new Timestamp(now.getTime() - 3_600_000L)),
                    Map.entry("estimatedArrivalDate", new Timestamp(now.getTime() + 86_400_000L)),
                    Map.entry("handlingInstructions", "SCE governed shipment tracking fixture")));
            // Resets the shipment to shipped and clears its packed date on every run.
            EntityValue governedShipment = ec.getEntity().makeValue("mantle.shipment.Shipment");
            governedShipment.set("shipmentId", SHIPMENT_LIST_ID);
            governedShipment.set("statusId", "ShipShipped");
            governedShipment.set("packedDate", null); governedShipment.update();
            // The tracking row records 4.00 picked, packed and shipped for the shipment; its
            // status and updated date are rewritten just below so the values hold on re-runs.
            ensure(ec, "cyrono.api.SalesShipmentTracking", "shipmentId", SHIPMENT_LIST_ID, Map.ofEntries(
                    Map.entry("shipmentId", SHIPMENT_LIST_ID), Map.entry("orderId", ORDER_LIST_ID),
                    Map.entry("currentStatus", "ShipShipped"), Map.entry("pickingStatus", "PICKED"),
                    Map.entry("pickedQty", new BigDecimal("4.00")), Map.entry("packedQty", new BigDecimal("4.00")),
                    Map.entry("shippedQty", new BigDecimal("4.00")), Map.entry("issuePosted", "Y"),
                    Map.entry("lastEventTime", now), Map.entry("updatedDate", now)));
            EntityValue governedShipmentTracking = ec.getEntity().makeValue("cyrono.api.SalesShipmentTracking");
            governedShipmentTracking.set("shipmentId", SHIPMENT_LIST_ID);
            governedShipmentTracking.set("currentStatus", "ShipShipped");
            governedShipmentTracking.set("updatedDate", now); governedShipmentTracking.update();
            // Connects the order to the shipment through SalesLifecycleSupport as an active
            // shipment link; the two null arguments are passed as they stand.
            SalesLifecycleSupport.upsertFulfillmentLink(ec, ORDER_LIST_ID, SHIPMENT_LIST_ID,
                    null, null, "SHIPMENT", "ACTIVE");
            // Both facilities must exist before seedCommercialMasterData, which updates the source
            // facility only when it is found and names it as the store's inventory facility.
            ensure(ec, "mantle.facility.Facility", "facilityId", INVENTORY_FACILITY_ID,
                    Map.of("facilityId", INVENTORY_FACILITY_ID, "pseudoId", INVENTORY_FACILITY_ID,
                            "facilityName", "SCE governed inventory warehouse"));
            ensure(ec, "mantle.facility.Facility", "facilityId", INVENTORY_TARGET_FACILITY_ID,
                    Map.of("facilityId", INVENTORY_TARGET_FACILITY_ID, "pseudoId", INVENTORY_TARGET_FACILITY_ID,
                            "facilityName", "SCE governed inventory target warehouse"));
            seedCommercialMasterData(ec);
            // The lot must exist before the asset that refers to it.
            ensure(ec, "mantle.product.asset.Lot", "lotId", "SCE-INVENTORY-LOT-LIVE",
                    Map.of("lotId", "SCE-INVENTORY-LOT-LIVE", "lotNumber", "SCE-INVENTORY-LOT-LIVE"));
            // On first creation the asset gets 37.50 on hand and 29.25 available; the block below
            // then aligns these totals with the detail records on every run.
            ensure(ec, "mantle.product.asset.Asset", "assetId", INVENTORY_ASSET_ID, Map.ofEntries(
                    Map.entry("assetId", INVENTORY_ASSET_ID), Map.entry("productId", INVENTORY_PRODUCT_ID),
                    Map.entry("facilityId", INVENTORY_FACILITY_ID), Map.entry("statusId", "AstAvailable"),
                    Map.entry("lotId", "SCE-INVENTORY-LOT-LIVE"), Map.entry("quantityOnHandTotal", new BigDecimal("37.50")),
                    Map.entry("availableToPromiseTotal", new BigDecimal("29.25")), Map.entry("receivedDate", now)));
            // Removes every reservation held for order item 00001, so each run starts with that
            // item unreserved before the totals are aligned.
            ec.getEntity().find("mantle.product.issuance.AssetReservation")
                    .condition("orderId", ORDER_LIST_ID).condition("orderItemSeqId", "00001").disableAuthz().deleteAll();
            // Align the asset totals with its recorded details, then add one
            // calibration detail for any difference from the fixture quantities.
            EntityValue reservationAsset = ec.getEntity().makeValue("mantle.product.asset.Asset");
            reservationAsset.set("assetId", INVENTORY_ASSET_ID);
            reservationAsset.set("productId", INVENTORY_PRODUCT_ID);
            reservationAsset.set("facilityId", INVENTORY_FACILITY_ID);
            reservationAsset.set("statusId", "AstAvailable");
            reservationAsset.set("ownerPartyId", SUITE_PARTY_ID);
            // When the asset has no summary row, both recorded totals below count as zero.
            EntityValue inventoryDetailSummary = ec.getEntity().find("mantle.product.asset.AssetDetailSummary")
                    .condition("assetId", INVENTORY_ASSET_ID)
                    .selectField("quantityOnHandTotal").selectField("availableToPromiseTotal")
                    .disableAuthz().one();
            BigDecimal recordedQoh = inventoryDetailSummary == null ? BigDecimal.ZERO
                    : decimalValue(inventoryDetailSummary.get("quantityOnHandTotal"));
            BigDecimal recordedAtp = inventoryDetailSummary == null ? BigDecimal.ZERO
                    : decimalValue(inventoryDetailSummary.get("availableToPromiseTotal"));
            // The asset header totals are first set to what the details already record, so header
            // and details agree before any correction is added.
            reservationAsset.set("quantityOnHandTotal", recordedQoh);
            reservationAsset.set("availableToPromiseTotal", recordedAtp);
            reservationAsset.update();
            // Worked example: recorded on hand 30.00 and available 20.00 give corrections 7.50 and
            // 9.25, and one new detail with those differences brings the detail sums to 37.50 and
            // 29.25; when both corrections are zero no detail is written.
            BigDecimal qohCorrection = new BigDecimal("37.50").subtract(recordedQoh);
            BigDecimal atpCorrection = new BigDecimal("29.25").subtract(recordedAtp);
            if (qohCorrection.signum() != 0 || atpCorrection.signum() != 0) {
                // Each calibration detail gets a new random id, so runs that find drift add
                // further rows rather than colliding with earlier ones.
                create(ec, "mantle.product.asset.AssetDetail", Map.ofEntries(
                        Map.entry("assetDetailId", inventoryCalibrationDetailId()),
                        Map.entry("assetId", INVENTORY_ASSET_ID),
                        Map.entry("productId", INVENTORY_PRODUCT_ID),
                        Map.entry("effectiveDate", now),
                        Map.entry("quantityOnHandDiff", qohCorrection),
                        Map.entry("availableToPromiseDiff", atpCorrection),
                        Map.entry("description", "Deterministic SCE inventory transaction fixture calibration")));
            }
            // Marketing demo records are seeded, inside the same transaction, only when that
            // environment flag is exactly "1".
            if ("1".equals(environment.get("MAGICBALL_MARKETING_DEMO_FIXTURE"))) {
                seedMarketingDemoRecords(ec, now);
            }
            // Three workflow instances each carry one pending task at node 1 assigned to the suite
            // party: one for the order list fixture, one for the task work effort, and one whose
            // business id no record in this class creates.
            ensure(ec, "cyrono.api.WorkflowInstance", "instanceId", WORKFLOW_INSTANCE_ID, Map.ofEntries(
                    Map.entry("instanceId", WORKFLOW_INSTANCE_ID), Map.entry("instanceNo", "WF-SCE-ORDER-LIVE"),
                    Map.entry("moduleType", "order"), Map.entry("businessType", "sales_order"),
                    Map.entry("businessId", ORDER_LIST_ID), Map.entry("businessNo", ORDER_LIST_ID),
                    Map.entry("statusId", "RUNNING"), Map.entry("currentNodeSeq", 1L),
                    Map.entry("currentNodeKey", "manager-review"), Map.entry("currentAssigneePartyId", SUITE_PARTY_ID),
                    Map.entry("startPartyId", SUITE_PARTY_ID), Map.entry("startDate", now),
                    Map.entry("updatedDate", now)));
            ensure(ec, "cyrono.api.WorkflowTask", "taskId", WORKFLOW_TASK_ID, Map.ofEntries(
                    Map.entry("taskId", WORKFLOW_TASK_ID), Map.entry("instanceId", WORKFLOW_INSTANCE_ID),
                    Map.entry("nodeSeq", 1L), Map.entry("nodeKey", "manager-review"),
                    Map.entry("nodeName", "订单经理审批"), Map.entry("assigneePartyId", SUITE_PARTY_ID),
                    Map.entry("statusId", "PENDING"), Map.entry("createdDate", now),
                    Map.entry("updatedDate", now)));
            ensure(ec, "cyrono.api.WorkflowInstance", "instanceId", PROJECT_WORKFLOW_INSTANCE_ID, Map.ofEntries(
                    Map.entry("instanceId", PROJECT_WORKFLOW_INSTANCE_ID),
                    Map.entry("instanceNo", "WF-SCE-PROJECT-LIVE"), Map.entry("moduleType", "project"),
                    Map.entry("businessType", "project_task"), Map.entry("businessId", RECORD_ID),
                    Map.entry("businessNo", RECORD_ID), Map.entry("statusId", "RUNNING"),
                    Map.entry("currentNodeSeq", 1L), Map.entry("currentNodeKey", "project-manager-review"),
                    Map.entry("currentAssigneePartyId", SUITE_PARTY_ID),
                    Map.entry("startPartyId", SUITE_PARTY_ID), Map.entry("startDate", now),
                    Map.entry("updatedDate", now)));
            ensure(ec, "cyrono.api.WorkflowTask", "taskId", PROJECT_WORKFLOW_TASK_ID, Map.ofEntries(
                    Map.entry("taskId", PROJECT_WORKFLOW_TASK_ID),
                    Map.entry("instanceId", PROJECT_WORKFLOW_INSTANCE_ID), Map.entry("nodeSeq", 1L),
                    Map.entry("nodeKey", "project-manager-review"),
                    Map.entry("nodeName", "项目经理审批"), Map.entry("assigneePartyId", SUITE_PARTY_ID),
                    Map.entry("statusId", "PENDING"), Map.entry("createdDate", now),
                    Map.entry("updatedDate", now)));
            ensure(ec, "cyrono.api.WorkflowInstance", "instanceId", UNRESOLVED_WORKFLOW_INSTANCE_ID, Map.ofEntries(
                    Map.entry("instanceId", UNRESOLVED_WORKFLOW_INSTANCE_ID),
                    Map.entry("instanceNo", "WF-SCE-OTHER-LIVE"), Map.entry("moduleType", "service"),
                    Map.entry("businessType", "repair_request"),
                    Map.entry("businessId", "SCE-REPAIR-UNRESOLVED"),
                    Map.entry("businessNo", "SCE-REPAIR-UNRESOLVED"), Map.entry("statusId", "RUNNING"),
                    Map.entry("currentNodeSeq", 1L), Map.entry("currentNodeKey", "service-review"),
                    Map.entry("currentAssigneePartyId", SUITE_PARTY_ID),
                    Map.entry("startPartyId", SUITE_PARTY_ID), Map.entry("startDate", now),
                    Map.entry("updatedDate", now)));
            ensure(ec, "cyrono.api.WorkflowTask", "taskId", UNRESOLVED_WORKFLOW_TASK_ID, Map.ofEntries(
                    Map.entry("taskId", UNRESOLVED_WORKFLOW_TASK_ID),
                    Map.entry("instanceId", UNRESOLVED_WORKFLOW_INSTANCE_ID), Map.entry("nodeSeq", 1L),
                    Map.entry("nodeKey", "service-review"),
                    Map.entry("nodeName", "服务请求审批"), Map.entry("assigneePartyId", SUITE_PARTY_ID),
                    Map.entry("statusId", "PENDING"), Map.entry("createdDate", now),
                    Map.entry("updatedDate", now)));
            // The audit entry records a shipment-ready transition for REPORT_ORDER_ID, an id this
            // class also uses as the return header's origin but never creates a record for.
            ensure(ec, "cyrono.api.SalesLifecycleAuditLog", "auditId", REPORT_AUDIT_ID, Map.ofEntries(
                    Map.entry("auditId", REPORT_AUDIT_ID), Map.entry("nodeType", "Order"),
                    Map.entry("actionType", "SHIPMENT_READY"), Map.entry("statusBefore", "OrderApproved"),
                    Map.entry("statusAfter", "OrderShipped"),
                    Map.entry("orderId", REPORT_ORDER_ID), Map.entry("operatorId", SUITE_PARTY_ID),
                    Map.entry("payload", "{\"source\":\"sce-commercial-report-electron-fixture\"}"),
                    Map.entry("eventTime", now), Map.entry("createdDate", now)));
            // Commits only a transaction this method began.
            if (began) ec.getTransaction().commit();
        } catch (Exception error) {
            // A failure inside rollback is dropped so that the original error is the one wrapped
            // and thrown.
            if (began) try { ec.getTransaction().rollback("Knowledge evidence scene fixture bootstrap failed", error); } catch (Exception ignored) {}
            throw new IllegalStateException("Knowledge evidence scene fixture bootstrap failed", error);
        } finally {
            // Runs on success and failure alike: authorization is restored only if this method
            // turned it off, and the context is destroyed before any grant below opens its own.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
        // Grants start only after the seed transaction has committed and its context is gone; the
        // knowledge role is granted first and checked on its own, and any status other than
        // "granted" stops the bootstrap.
        Map<String, Object> granted = new CapabilityAuthorizationGovernanceService(ecf).grantKnowledgeRole(
                TENANT_ID, KNOWLEDGE_ROLE_ID, suiteUserId, PLATFORM_PRINCIPAL_ID);
        if (!"granted".equals(granted.get("status"))) {
            throw new IllegalStateException("Knowledge evidence scene capability grant failed");
        }
        // One governance instance issues the remaining grants, each pairing a role id with one
        // capability name for the suite user under the tenant and platform principal.
        CapabilityAuthorizationGovernanceService governance =
                new CapabilityAuthorizationGovernanceService(ecf);
        Map<String, Object> reportingGrant = governance.grantCapabilityRole(TENANT_ID,
                REPORTING_ROLE_ID, "reporting.project-report-composition", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> projectGrant = governance.grantCapabilityRole(TENANT_ID,
                PROJECT_ROLE_ID, "project.project-wbs-management", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> orderGrant = governance.grantCapabilityRole(TENANT_ID,
                ORDER_ROLE_ID, "order.order-lifecycle-management", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> workflowTaskGrant = governance.grantCapabilityRole(TENANT_ID,
                WORKFLOW_TASK_ROLE_ID, "workflow.approval-task-management", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> shipmentGrant = governance.grantCapabilityRole(TENANT_ID,
                SHIPMENT_ROLE_ID, "shipment.fulfillment-shipment-management", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> customerGrant = governance.grantCapabilityRole(TENANT_ID,
                CUSTOMER_ROLE_ID, "customer.party-customer-management", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> inventoryGrant = governance.grantCapabilityRole(TENANT_ID,
                INVENTORY_ROLE_ID, "inventory.stock-availability-management", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> generalContextGrant = governance.grantCapabilityRole(TENANT_ID,
                GENERAL_CONTEXT_ROLE_ID, "general.organization-context", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> generalDocumentSearchGrant = governance.grantCapabilityRole(TENANT_ID,
                GENERAL_DOCUMENT_SEARCH_ROLE_ID, "general.registered-business-document-search", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> generalAccessAuditGrant = governance.grantCapabilityRole(TENANT_ID,
                GENERAL_ACCESS_AUDIT_ROLE_ID, "general.access-audit-summary", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> generalRestDiscoveryGrant = governance.grantCapabilityRole(TENANT_ID,
                GENERAL_REST_DISCOVERY_ROLE_ID, "general.registered-rest-capability-discovery", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> commercialMasterDataGrant = governance.grantCapabilityRole(TENANT_ID,
                COMMERCIAL_MASTER_DATA_ROLE_ID, "commercial.master-data-read", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> commercialFinanceGrant = governance.grantCapabilityRole(TENANT_ID,
                COMMERCIAL_FINANCE_ROLE_ID, "commercial.finance-read", suiteUserId, PLATFORM_PRINCIPAL_ID);
        Map<String, Object> returnTransitionGrant = governance.grantCapabilityRole(TENANT_ID,
                RETURN_TRANSITION_ROLE_ID, "return.lifecycle-transition-governed", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> inventoryReservationGrant = governance.grantCapabilityRole(TENANT_ID,
                INVENTORY_RESERVATION_ROLE_ID, "inventory.order-item-reservation-governed", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> inventoryTransferGrant = governance.grantCapabilityRole(TENANT_ID,
                INVENTORY_TRANSFER_ROLE_ID, "inventory.asset-transfer-governed", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> inventoryExceptionGrant = governance.grantCapabilityRole(TENANT_ID,
                INVENTORY_EXCEPTION_ROLE_ID, "inventory.physical-inventory-exception-governed", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> customerWriteGrant = governance.grantCapabilityRole(TENANT_ID,
                CUSTOMER_WRITE_ROLE_ID, "customer.party-customer-write-governed", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> shipmentTransitionGrant = governance.grantCapabilityRole(TENANT_ID,
                SHIPMENT_TRANSITION_ROLE_ID, "shipment.lifecycle-transition-governed", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        Map<String, Object> orderTransitionGrant = governance.grantCapabilityRole(TENANT_ID,
                ORDER_TRANSITION_ROLE_ID, "order.lifecycle-transition-governed", suiteUserId,
                PLATFORM_PRINCIPAL_ID);
        // All grants are requested before any result is checked, so an early failure does not
        // prevent later grants from being attempted; a single status other than "granted" fails
        // the whole bootstrap.
        if (!"granted".equals(reportingGrant.get("status")) || !"granted".equals(projectGrant.get("status"))
                || !"granted".equals(orderGrant.get("status"))
                || !"granted".equals(workflowTaskGrant.get("status"))
                || !"granted".equals(shipmentGrant.get("status"))
                || !"granted".equals(customerGrant.get("status"))
                || !"granted".equals(inventoryGrant.get("status"))
                || !"granted".equals(generalContextGrant.get("status"))
                || !"granted".equals(generalDocumentSearchGrant.get("status"))
                || !"granted".equals(generalRestDiscoveryGrant.get("status"))
                || !"granted".equals(generalAccessAuditGrant.get("status"))
                || !"granted".equals(commercialMasterDataGrant.get("status"))
                || !"granted".equals(commercialFinanceGrant.get("status"))
                || !"granted".equals(returnTransitionGrant.get("status"))
                || !"granted".equals(inventoryReservationGrant.get("status"))
                || !"granted".equals(inventoryTransferGrant.get("status"))
                || !"granted".equals(inventoryExceptionGrant.get("status"))
                || !"granted".equals(customerWriteGrant.get("status"))
                || !"granted".equals(shipmentTransitionGrant.get("status"))
                || !"granted".equals(orderTransitionGrant.get("status"))) {
            throw new IllegalStateException("Commercial read scene capability grant failed");
        }
        // Grants the role group view access to the work effort entity in its own transaction.
        grantFixtureWorkEffortRead(ecf);

        // The policy page is published and then read back as the suite user only when the wiki
        // demo flag is "1"; a failed read-back throws.
        if ("1".equals(environment.get("MAGICBALL_KNOWLEDGE_EVIDENCE_WIKI_DEMO"))) {
            seedCommercialWikiDemo(ecf);
            verifyCommercialWikiFixture(ecf, suiteUserId);
        }
        // Each mutation starts a daemon thread only for a delay from 5 to 300 seconds; otherwise
        // nothing is scheduled.
        scheduleRecordMutation(ecf, environment.get("MAGICBALL_KNOWLEDGE_EVIDENCE_MUTATE_AFTER_SECONDS"));
        if ("1".equals(environment.get("MAGICBALL_KNOWLEDGE_EVIDENCE_WIKI_DEMO"))) {
            scheduleWikiVersionMutation(ecf,
                    environment.get("MAGICBALL_KNOWLEDGE_EVIDENCE_WIKI_MUTATE_AFTER_SECONDS"));
        }
    }

    private static void seedCommercialWikiDemo(ExecutionContextFactory ecf) {
        ExecutionContext ec = ecf.getExecutionContext();
        // Policy records are written while logged in as the suite user; on a failed login the
        // context is destroyed here because the try block that would destroy it has not started
        // yet.
        if (!ec.getUser().loginUser(SUITE_USERNAME, FIXTURE_PASSWORD)) {
            ec.destroy();
            throw new IllegalStateException("Commercial Wiki fixture login failed");
        }
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            // Same ownership rule as the main bootstrap: commit and rollback apply only to a
            // transaction begun here.
            began = ec.getTransaction().begin(null);
            seedCommercialWikiDemo(ec, new Timestamp(System.currentTimeMillis()));
            if (began) ec.getTransaction().commit();
        } catch (Exception error) {
            if (began) try { ec.getTransaction().rollback("Commercial Wiki fixture publication failed", error); }
            catch (Exception ignored) {}
            throw new IllegalStateException("Commercial Wiki fixture publication failed", error);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private static void seedCommercialWikiDemo(ExecutionContext ec, Timestamp now) {
        // The same derived group receives the work effort and evidence read grants, so one group
        // carries both the policy permission and the entity access.
        String roleGroupId = capabilityRoleGroupId();
        // The permission row is created once; the group permission starts one minute before now.
        ensure(ec, "cyrono.security.UserPermission", "userPermissionId", WIKI_PERMISSION_ID,
                Map.of("userPermissionId", WIKI_PERMISSION_ID, "description",
                        "Read the SCE 2116 commercial flower operations policy"));
        ensureComposite(ec, "cyrono.security.UserGroupPermission",
                Map.of("userGroupId", roleGroupId, "userPermissionId", WIKI_PERMISSION_ID,
                        "fromDate", new Timestamp(now.getTime() - 60_000L)),
                Map.of("userGroupId", roleGroupId, "userPermissionId", WIKI_PERMISSION_ID,
                        "fromDate", new Timestamp(now.getTime() - 60_000L)));

        // On a re-run, republish v3 and point the page and binding at the new version.
        EntityValue existingPage = ec.getEntity().find("cyrono.resource.wiki.WikiPage")
                .condition("wikiPageId", WIKI_PAGE_ID).disableAuthz().one();
        // An existing page means an earlier run already published; the binding must then exist
        // too, otherwise the method throws.
        if (existingPage != null) {
            EntityValue binding = ec.getEntity().find("magicball.knowledge.KnowledgePolicyBinding")
                    .condition("policyBindingId", WIKI_POLICY_BINDING_ID).disableAuthz().one();
            if (binding == null) throw new IllegalStateException("Commercial Wiki policy binding is missing");
            // Writing text to this location adds a new version, and the version name is then read
            // back from the resource's current version rather than assumed.
            ResourceReference policy = ec.getResource().getLocationReference(
                    "dbresource://" + WIKI_ROOT_RESOURCE_ID + "/content/" + WIKI_PAGE_PATH);
            // The two literal parts join to the same sentence as WIKI_EXACT_QUOTE, which
            // verifyCommercialWikiFixture looks for in the content.
            policy.putText(commercialPolicyText("v3", "到货温度超过合同阈值但货物无破损、污染或腐败时，"
                    + "应先转入隔离待检区，完成复检并记录责任人；仅当复检仍不合格时，方可进入拒收或索赔流程。"));
            String publishedVersion = policy.getCurrentVersion().getVersionName();
            existingPage.set("publishedVersionName", publishedVersion); existingPage.update();
            binding.set("versionName", publishedVersion); binding.set("policyStatus", "active");
            binding.set("updatedAt", now); binding.update();
            // Returns early so the create calls below, which expect no existing rows, run only on
            // a store without the page.
            return;
        }

        // Fresh path: the root resource has an empty parent id and holds content.md, the space's
        // root page; the content folder sits under it and holds the policy file.
        create(ec, "cyrono.resource.DbResource", Map.of("resourceId", WIKI_ROOT_RESOURCE_ID,
                "parentResourceId", "", "filename", WIKI_ROOT_RESOURCE_ID, "isFile", "N"));
        ec.getResource().getLocationReference(
                "dbresource://" + WIKI_ROOT_RESOURCE_ID + "/content.md").putText("# 商业运营知识库");
        create(ec, "cyrono.resource.DbResource", Map.of("resourceId", WIKI_CONTENT_RESOURCE_ID,
                "parentResourceId", WIKI_ROOT_RESOURCE_ID, "filename", "content", "isFile", "N"));
        ResourceReference policy = ec.getResource().getLocationReference(
                "dbresource://" + WIKI_ROOT_RESOURCE_ID + "/content/" + WIKI_PAGE_PATH);
        // Three successive writes leave three versions; only the last, carrying WIKI_EXACT_QUOTE,
        // becomes the version the page and binding publish.
        policy.putText(commercialPolicyText("v1", "到货后由值班主管根据经验决定是否拒收。"));
        policy.putText(commercialPolicyText("v2", "到货箱温超过 8 C 时转入待判区，并通知质量主管。"));
        policy.putText(commercialPolicyText("v3", WIKI_EXACT_QUOTE));
        String publishedVersion = policy.getCurrentVersion().getVersionName();
        // Space and page leave viewing open and restrict updating; the binding below records the
        // permission and group needed to read the policy.
        create(ec, "cyrono.resource.wiki.WikiSpace", Map.of("wikiSpaceId", WIKI_SPACE_ID,
                "description", "商业运营知识库", "rootPageLocation",
                "dbresource://" + WIKI_ROOT_RESOURCE_ID + "/content.md", "restrictView", "N",
                "restrictUpdate", "Y", "allowAnyHtml", "N"));
        create(ec, "cyrono.resource.wiki.WikiPage", Map.of("wikiPageId", WIKI_PAGE_ID,
                "wikiSpaceId", WIKI_SPACE_ID, "pagePath", WIKI_PAGE_PATH,
                "publishedVersionName", publishedVersion, "restrictView", "N", "restrictUpdate", "Y"));
        // A single history row with sequence "03" records the published version.
        create(ec, "cyrono.resource.wiki.WikiPageHistory", Map.of("wikiPageId", WIKI_PAGE_ID,
                "historySeqId", "03", "changeDateTime", now, "versionName", publishedVersion));
        // The binding names the page, its published version, the required permission and role
        // group, a scope JSON embedding TENANT_ID, and the fields that may be returned.
        create(ec, "magicball.knowledge.KnowledgePolicyBinding", Map.ofEntries(
                Map.entry("policyBindingId", WIKI_POLICY_BINDING_ID), Map.entry("wikiPageId", WIKI_PAGE_ID),
                Map.entry("versionName", publishedVersion), Map.entry("policyStatus", "active"),
                Map.entry("effectiveFrom", Timestamp.from(Instant.parse("2026-07-01T00:00:00Z"))),
                Map.entry("scopeJson", "{\"facilityType\":\"receiving-warehouse\","
                        + "\"process\":\"receiving-exception\",\"tenantId\":\"" + TENANT_ID + "\"}"),
                Map.entry("classificationId", "internal"), Map.entry("requiredPermissionId", WIKI_PERMISSION_ID),
                Map.entry("requiredUserGroupId", roleGroupId),
                Map.entry("allowedFieldsJson", "[\"title\",\"content\",\"locator\",\"policyMetadata\"]"),
                Map.entry("ownerId", "commercial-receiving-operations"),
                Map.entry("createdAt", now), Map.entry("updatedAt", now)));
    }

    private static String commercialPolicyText(String version, String decisionRule) {
        // Builds the markdown body: a title, a version label, scope and owner lines, the given
        // decision rule under its own heading, and a fixed records section; the label is text
        // only, since the stored version name comes from the resource store.
        return "# 商业到货异常验收与复检规范\n\n"
                + "- 制度版本：" + version + "\n"
                + "- 适用范围：收货仓 / 商业采购订单\n"
                + "- 责任部门：质量与仓配运营\n\n"
                + "## 到货异常处置\n\n" + decisionRule + "\n\n"
                + "## 记录要求\n\n复检温度、质量结论与处置责任人必须记录在到货批次中。\n";
    }

    /** Logs in as the suite user and checks that the published policy is readable through the Wiki source. */
    private static void verifyCommercialWikiFixture(ExecutionContextFactory ecf, String suiteUserId) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            // Login happens inside the try, so a failed login is also wrapped as a verification
            // failure and the context is still destroyed.
            if (!ec.getUser().loginUser(SUITE_USERNAME, FIXTURE_PASSWORD)) {
                throw new IllegalStateException("Commercial Wiki suite user login failed");
            }
            // Permission and group membership are checked for the logged-in suite user against the
            // same derived group id that seedCommercialWikiDemo used.
            String groupId = capabilityRoleGroupId();
            boolean permission = ec.getUser().hasPermission(WIKI_PERMISSION_ID);
            boolean group = ec.getUser().isInGroup(groupId);
            // Reads the published page through CyronoWikiSourcePort as the logged-in suite user.
            KnowledgeEvidenceService.WikiDocument document = new CyronoWikiSourcePort(ecf)
                    .authorizeAndReadPublished(ec, suiteUserId, WIKI_SPACE_ID, WIKI_PAGE_PATH);
            // Passing needs all five: the permission, group membership, a document marked
            // authorized, non-null policy metadata, and content containing WIKI_EXACT_QUOTE; the
            // message reports each flag and the version read so the failing condition shows.
            if (!permission || !group || document == null || !document.authorized()
                    || document.policyMetadata() == null
                    || !document.content().contains(WIKI_EXACT_QUOTE)) {
                throw new IllegalStateException("Commercial Wiki fixture authorization failed: "
                        + "permission=" + permission + ", group=" + group
                        + ", documentAuthorized=" + (document != null && document.authorized())
                        + ", version=" + (document == null ? "" : document.version()));
            }
        } catch (Exception error) {
            // Every error, including the one thrown just above, is wrapped once more, so the
            // detailed message sits in the cause chain.
            throw new IllegalStateException("Commercial Wiki fixture verification failed", error);
        } finally { ec.destroy(); }
    }

    private static void grantFixtureWorkEffortRead(ExecutionContextFactory ecf) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            began = ec.getTransaction().begin(null);
            // The group comes from capabilityRoleGroupId, so it matches the group that holds the
            // policy permission.
            String roleGroupId = capabilityRoleGroupId();
            // Creates an artifact group with the work effort entity as member and inheritAuthz Y,
            // then an allow-view authorization tying that group to the role group; each row is
            // created only when absent.
            ensure(ec, "cyrono.security.ArtifactGroup", "artifactGroupId",
                    WORK_EFFORT_ARTIFACT_GROUP_ID,
                    Map.of("artifactGroupId", WORK_EFFORT_ARTIFACT_GROUP_ID, "description",
                            "SCE 2116 live fixture WorkEffort read"));
            ensureComposite(ec, "cyrono.security.ArtifactGroupMember",
                    Map.of("artifactGroupId", WORK_EFFORT_ARTIFACT_GROUP_ID,
                            "artifactTypeEnumId", "AT_ENTITY",
                            "artifactName", "mantle.work.effort.WorkEffort"),
                    Map.of("artifactGroupId", WORK_EFFORT_ARTIFACT_GROUP_ID,
                            "artifactTypeEnumId", "AT_ENTITY",
                            "artifactName", "mantle.work.effort.WorkEffort",
                            "inheritAuthz", "Y"));
            ensure(ec, "cyrono.security.ArtifactAuthz", "artifactAuthzId",
                    WORK_EFFORT_ARTIFACT_AUTHZ_ID, Map.of(
                            "artifactAuthzId", WORK_EFFORT_ARTIFACT_AUTHZ_ID,
                            "artifactGroupId", WORK_EFFORT_ARTIFACT_GROUP_ID,
                            "userGroupId", roleGroupId,
                            "authzTypeEnumId", "AUTHZT_ALLOW",
                            "authzActionEnumId", "AUTHZA_VIEW"));
            if (began) ec.getTransaction().commit();
        } catch (Exception error) {
            if (began) ec.getTransaction().rollback("Fixture WorkEffort read grant failed", error);
            throw new IllegalStateException("Fixture WorkEffort read grant failed", error);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    static void grantFixtureErpEvidenceRead(ExecutionContextFactory ecf) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            began = ec.getTransaction().begin(null);
            String roleGroupId = capabilityRoleGroupId();
            // Repeats the work effort grant pattern for a separate evidence group and
            // authorization id, in its own transaction and context.
            ensure(ec, "cyrono.security.ArtifactGroup", "artifactGroupId",
                    ERP_EVIDENCE_ARTIFACT_GROUP_ID,
                    Map.of("artifactGroupId", ERP_EVIDENCE_ARTIFACT_GROUP_ID, "description",
                            "SCE 2116 ERP evidence entity read"));
            // One member row per listed entity, each created only when absent, so repeated calls
            // add only names new to the list.
            for (String entityName : ERP_EVIDENCE_ENTITY_NAMES) {
                ensureComposite(ec, "cyrono.security.ArtifactGroupMember",
                        Map.of("artifactGroupId", ERP_EVIDENCE_ARTIFACT_GROUP_ID,
                                "artifactTypeEnumId", "AT_ENTITY", "artifactName", entityName),
                        Map.of("artifactGroupId", ERP_EVIDENCE_ARTIFACT_GROUP_ID,
                                "artifactTypeEnumId", "AT_ENTITY", "artifactName", entityName,
                                "inheritAuthz", "Y"));
            }
            ensure(ec, "cyrono.security.ArtifactAuthz", "artifactAuthzId",
                    ERP_EVIDENCE_ARTIFACT_AUTHZ_ID, Map.of(
                            "artifactAuthzId", ERP_EVIDENCE_ARTIFACT_AUTHZ_ID,
                            "artifactGroupId", ERP_EVIDENCE_ARTIFACT_GROUP_ID,
                            "userGroupId", roleGroupId,
                            "authzTypeEnumId", "AUTHZT_ALLOW",
                            "authzActionEnumId", "AUTHZA_VIEW"));
            if (began) ec.getTransaction().commit();
        } catch (Exception error) {
            if (began) ec.getTransaction().rollback("Fixture ERP evidence read grant failed", error);
            throw new IllegalStateException("Fixture ERP evidence read grant failed", error);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private static String capabilityRoleGroupId() {
        // Derives a stable id: the string APPLICATION_ID|TENANT_ID|KNOWLEDGE_ROLE_ID is turned
        // into a name-based UUID, hyphens are stripped leaving 32 hex digits, and the first 24
        // follow the prefix MBCR, giving a 28-character id identical on every run and in every
        // process for the same constants.
        String value = APPLICATION_ID + "|" + TENANT_ID + "|" + KNOWLEDGE_ROLE_ID;
        return "MBCR"
                + UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 24);
    }

    private static void seedMarketingDemoRecords(ExecutionContext ec, Timestamp now) {
        List<Map<String, String>> customers = List.of(
                Map.of("partyId", "CUST-YZ-001", "name", "扬中花礼直营店"),
                Map.of("partyId", "CUST-ZJ-002", "name", "镇江春日婚礼馆"),
                Map.of("partyId", "CUST-NJ-003", "name", "南京云裳酒店"),
                Map.of("partyId", "CUST-CZ-004", "name", "常州花间会展"),
                Map.of("partyId", "CUST-WX-005", "name", "无锡湖畔婚庆"),
                Map.of("partyId", "CUST-SZ-006", "name", "苏州雅集花艺"),
                Map.of("partyId", "CUST-NT-007", "name", "南通四季酒店"),
                Map.of("partyId", "CUST-TZ-008", "name", "泰州花语商贸"),
                Map.of("partyId", "CUST-YC-009", "name", "盐城悦庭宴会中心"),
                Map.of("partyId", "CUST-HA-010", "name", "淮安清禾花店"),
                Map.of("partyId", "CUST-XZ-011", "name", "徐州云锦会展"),
                Map.of("partyId", "CUST-LYG-012", "name", "连云港海州花礼"));
        // Each of the twelve customer organizations is created through the party service only when
        // its id is missing, then given the customer role.
        for (Map<String, String> customer : customers) {
            String partyId = customer.get("partyId");
            if (!exists(ec, "mantle.party.Party", "partyId", partyId)) {
                call(ec, "mantle.party.PartyServices", "create", "Organization",
                        Map.of("partyId", partyId, "organizationName", customer.get("name")));
            }
            ensureComposite(ec, "mantle.party.PartyRole",
                    Map.of("partyId", partyId, "roleTypeId", "Customer"),
                    Map.of("partyId", partyId, "roleTypeId", "Customer"));
        }
        // Four assets across two warehouse ids; product, facility and lot are ensured first
        // because each asset refers to them, and product and facility names reuse their ids.
        List<Map<String, Object>> inventory = List.of(
                Map.of("assetId", "FLR-ROSE-001", "productId", "ROSE-RED-A", "facilityId", "WH-YZ-COLD", "lotId", "LOT-0903-A", "quantity", new BigDecimal("1280")),
                Map.of("assetId", "FLR-LILY-002", "productId", "LILY-WHITE-A", "facilityId", "WH-YZ-COLD", "lotId", "LOT-0903-B", "quantity", new BigDecimal("860")),
                Map.of("assetId", "FLR-TULIP-003", "productId", "TULIP-YELLOW-A", "facilityId", "WH-ZJ-HUB", "lotId", "LOT-0902-C", "quantity", new BigDecimal("540")),
                Map.of("assetId", "FLR-EUCA-004", "productId", "EUCALYPTUS-A", "facilityId", "WH-ZJ-HUB", "lotId", "LOT-0901-D", "quantity", new BigDecimal("320")));
        for (Map<String, Object> row : inventory) {
            String productId = String.valueOf(row.get("productId"));
            String facilityId = String.valueOf(row.get("facilityId"));
            String lotId = String.valueOf(row.get("lotId"));
            ensure(ec, "mantle.product.Product", "productId", productId,
                    Map.of("productId", productId, "pseudoId", productId,
                            "productTypeEnumId", "PtAsset", "productName", productId));
            ensure(ec, "mantle.facility.Facility", "facilityId", facilityId,
                    Map.of("facilityId", facilityId, "pseudoId", facilityId, "facilityName", facilityId));
            ensure(ec, "mantle.product.asset.Lot", "lotId", lotId,
                    Map.of("lotId", lotId, "lotNumber", lotId));
            // Available equals on hand for every row; since ensure skips existing assets,
            // quantities changed after the first run are kept.
            ensure(ec, "mantle.product.asset.Asset", "assetId", String.valueOf(row.get("assetId")),
                    Map.ofEntries(Map.entry("assetId", row.get("assetId")), Map.entry("productId", productId),
                            Map.entry("facilityId", facilityId), Map.entry("statusId", "AstAvailable"),
                            Map.entry("lotId", lotId), Map.entry("quantityOnHandTotal", row.get("quantity")),
                            Map.entry("availableToPromiseTotal", row.get("quantity")), Map.entry("receivedDate", now)));
        }
    }

    private static String ensurePartyUser(ExecutionContext ec, String partyId, String username) {
        // Lookup is by username only; an existing account returns its userId without checking that
        // it belongs to partyId.
        EntityValue existingUser = ec.getEntity().find("cyrono.security.UserAccount")
                .condition("username", username).disableAuthz().one();
        if (existingUser != null) return String.valueOf(existingUser.getNoCheckSimple("userId"));
        // A new person is created under the requested partyId; the returned id must equal it,
        // otherwise the method throws.
        Map<String, Object> person = call(ec, "mantle.party.PartyServices", "create", "Person",
                Map.of("partyId", partyId, "firstName", "SCE", "lastName", username));
        if (!partyId.equals(String.valueOf(person.get("partyId")))) throw new IllegalStateException("Party fixture creation failed: " + partyId);
        // The account uses the username, an email address built from it, and the fixture password.
        Map<String, Object> account = call(ec, "mantle.party.PartyServices", "create", "PartyUserAccount",
                Map.of("partyId", partyId, "emailAddress", username + "@example.com", "username", username,
                        "newPassword", FIXTURE_PASSWORD, "newPasswordVerify", FIXTURE_PASSWORD));
        String userId = String.valueOf(account.get("userId"));
        // String.valueOf turns a missing userId into the text "null", which is treated like a
        // blank id and fails.
        if (userId.isBlank() || "null".equals(userId)) throw new IllegalStateException("User fixture creation failed: " + username);
        return userId;
    }

    private static void seedGeneralOrganizationContext(ExecutionContext ec, String suiteUserId) {
        // The general organization is created once and given the internal organization role; the
        // suite party becomes its employee through a relationship keyed by a fixed id, so the
        // relationship's from date is set only on first creation.
        if (!exists(ec, "mantle.party.Party", "partyId", GENERAL_ORGANIZATION_ID)) {
            call(ec, "mantle.party.PartyServices", "create", "Organization", Map.of(
                    "partyId", GENERAL_ORGANIZATION_ID, "pseudoId", "SCE-GENERAL",
                    "organizationName", "SCE General Organization"));
        }
        ensureComposite(ec, "mantle.party.PartyRole", Map.of(
                "partyId", GENERAL_ORGANIZATION_ID, "roleTypeId", "OrgInternal"),
                Map.of("partyId", GENERAL_ORGANIZATION_ID, "roleTypeId", "OrgInternal"));
        ensureComposite(ec, "mantle.party.PartyRole", Map.of(
                "partyId", SUITE_PARTY_ID, "roleTypeId", "Employee"),
                Map.of("partyId", SUITE_PARTY_ID, "roleTypeId", "Employee"));
        ensureComposite(ec, "mantle.party.PartyRelationship", Map.of(
                "partyRelationshipId", "SCE-GENERAL-ORG-REL"), Map.ofEntries(
                Map.entry("partyRelationshipId", "SCE-GENERAL-ORG-REL"),
                Map.entry("relationshipTypeEnumId", "PrtEmployee"),
                Map.entry("fromPartyId", SUITE_PARTY_ID), Map.entry("fromRoleTypeId", "Employee"),
                Map.entry("toPartyId", GENERAL_ORGANIZATION_ID), Map.entry("toRoleTypeId", "OrgInternal"),
                Map.entry("fromDate", new Timestamp(System.currentTimeMillis()))));
        // Logs the bootstrap context in as the suite user and confirms it is the expected account;
        // the preferences below are stored for that logged-in user, so login must come first.
        if (!ec.getUser().loginUser(SUITE_USERNAME, FIXTURE_PASSWORD)
                || !suiteUserId.equals(ec.getUser().getUserId())) {
            throw new IllegalStateException("General context fixture login failed");
        }
        // Makes the general organization the active organization and USD the default currency for
        // the suite user.
        ec.getUser().setPreference("ACTIVE_ORGANIZATION", GENERAL_ORGANIZATION_ID);
        ec.getUser().setPreference("CurrencyDefault", "USD");
    }

    private static void seedCommercialMasterData(ExecutionContext ec) {
        // One fixed effective date is used throughout, so composite lookups that include fromDate
        // match the same rows on every run.
        Timestamp effectiveFrom = Timestamp.valueOf("2026-01-01 00:00:00");
        ensureComposite(ec, "mantle.party.PartyRole", Map.of(
                "partyId", GENERAL_ORGANIZATION_ID, "roleTypeId", "Supplier"),
                Map.of("partyId", GENERAL_ORGANIZATION_ID, "roleTypeId", "Supplier"));
        // Classification, its application to the general organization, and a supplier relationship
        // toward the suite party are each created once.
        ensureComposite(ec, "mantle.party.PartyClassification", Map.of(
                "partyClassificationId", COMMERCIAL_PARTY_CLASSIFICATION_ID),
                Map.of("partyClassificationId", COMMERCIAL_PARTY_CLASSIFICATION_ID,
                        "classificationTypeEnumId", "PcltIndustry",
                        "description", "Commercial flower supply partner"));
        ensureComposite(ec, "mantle.party.PartyClassificationAppl", Map.of(
                "partyId", GENERAL_ORGANIZATION_ID,
                "partyClassificationId", COMMERCIAL_PARTY_CLASSIFICATION_ID, "fromDate", effectiveFrom),
                Map.of("partyId", GENERAL_ORGANIZATION_ID,
                        "partyClassificationId", COMMERCIAL_PARTY_CLASSIFICATION_ID,
                        "fromDate", effectiveFrom));
        ensureComposite(ec, "mantle.party.PartyRelationship", Map.of(
                "partyRelationshipId", "SCE-COMMERCIAL-SUPPLIER-REL"), Map.ofEntries(
                Map.entry("partyRelationshipId", "SCE-COMMERCIAL-SUPPLIER-REL"),
                Map.entry("relationshipTypeEnumId", "PrtSupplier"),
                Map.entry("fromPartyId", GENERAL_ORGANIZATION_ID), Map.entry("fromRoleTypeId", "Supplier"),
                Map.entry("toPartyId", SUITE_PARTY_ID), Map.entry("toRoleTypeId", "OrgInternal"),
                Map.entry("fromDate", effectiveFrom), Map.entry("relationshipName", "Primary commercial supplier")));

        // The product normally exists already from the bootstrap; the ensure covers the case where
        // it does not, so the update below has a row to write to.
        EntityValue existingProduct = ec.getEntity().find("mantle.product.Product")
                .condition("productId", INVENTORY_PRODUCT_ID).disableAuthz().one();
        if (existingProduct == null) {
            ensure(ec, "mantle.product.Product", "productId", INVENTORY_PRODUCT_ID, Map.of(
                    "productId", INVENTORY_PRODUCT_ID, "pseudoId", INVENTORY_PRODUCT_ID,
                    "productTypeEnumId", "PtAsset", "productName", "SCE governed inventory product"));
        }
        // Writes owner, inventory requirement and returnable flag onto the product by primary key
        // on every run.
        EntityValue product = ec.getEntity().makeValue("mantle.product.Product");
        product.set("productId", INVENTORY_PRODUCT_ID); product.set("productTypeEnumId", "PtAsset");
        product.set("ownerPartyId", GENERAL_ORGANIZATION_ID);
        product.set("requireInventory", "Y"); product.set("returnable", "Y"); product.update();
        // Catalog category with the product as member, a premium-quality feature applied to it,
        // and a current purchase price of 38.80 USD from the general organization; each row is
        // created only once.
        ensure(ec, "mantle.product.category.ProductCategory", "productCategoryId",
                COMMERCIAL_PRODUCT_CATEGORY_ID, Map.of("productCategoryId", COMMERCIAL_PRODUCT_CATEGORY_ID,
                        "pseudoId", "SCE-COMMERCIAL-CATALOG", "productCategoryTypeEnumId", "PctCatalog",
                        "categoryName", "Commercial flower catalog", "ownerPartyId", GENERAL_ORGANIZATION_ID));
        ensureComposite(ec, "mantle.product.category.ProductCategoryMember", Map.of(
                "productCategoryId", COMMERCIAL_PRODUCT_CATEGORY_ID,
                "productId", INVENTORY_PRODUCT_ID, "fromDate", effectiveFrom),
                Map.of("productCategoryId", COMMERCIAL_PRODUCT_CATEGORY_ID,
                        "productId", INVENTORY_PRODUCT_ID, "fromDate", effectiveFrom,
                        "sequenceNum", 10L));
        ensure(ec, "mantle.product.feature.ProductFeature", "productFeatureId",
                COMMERCIAL_PRODUCT_FEATURE_ID, Map.of("productFeatureId", COMMERCIAL_PRODUCT_FEATURE_ID,
                        "productFeatureTypeEnumId", "PftProdQuality",
                        "description", "Fresh-cut premium grade", "ownerPartyId", GENERAL_ORGANIZATION_ID));
        ensureComposite(ec, "mantle.product.feature.ProductFeatureAppl", Map.of(
                "productId", INVENTORY_PRODUCT_ID, "productFeatureId", COMMERCIAL_PRODUCT_FEATURE_ID,
                "fromDate", effectiveFrom),
                Map.of("productId", INVENTORY_PRODUCT_ID, "productFeatureId", COMMERCIAL_PRODUCT_FEATURE_ID,
                        "fromDate", effectiveFrom, "applTypeEnumId", "PfatStandard"));
        ensure(ec, "mantle.product.ProductPrice", "productPriceId", COMMERCIAL_PRODUCT_PRICE_ID,
                Map.ofEntries(Map.entry("productPriceId", COMMERCIAL_PRODUCT_PRICE_ID),
                        Map.entry("productId", INVENTORY_PRODUCT_ID),
                        Map.entry("vendorPartyId", GENERAL_ORGANIZATION_ID),
                        Map.entry("priceTypeEnumId", "PptCurrent"), Map.entry("pricePurposeEnumId", "PppPurchase"),
                        Map.entry("fromDate", effectiveFrom), Map.entry("price", new BigDecimal("38.80")),
                        Map.entry("priceUomId", "USD")));

        // The warehouse update runs only when the facility exists, setting its type, owner and a
        // default of 1 day to ship.
        EntityValue existingFacility = ec.getEntity().find("mantle.facility.Facility")
                .condition("facilityId", INVENTORY_FACILITY_ID).disableAuthz().one();
        if (existingFacility != null) {
            EntityValue facility = ec.getEntity().makeValue("mantle.facility.Facility");
            facility.set("facilityId", INVENTORY_FACILITY_ID);
            facility.set("facilityTypeEnumId", "FcTpWarehouse");
            facility.set("ownerPartyId", GENERAL_ORGANIZATION_ID);
            facility.set("defaultDaysToShip", 1L); facility.update();
        }

        // The store ties the general organization to the source facility with ordered and
        // auto-approved reservations; its fields apply only when the store is first created.
        ensure(ec, "mantle.product.store.ProductStore", "productStoreId", COMMERCIAL_PRODUCT_STORE_ID,
                Map.ofEntries(Map.entry("productStoreId", COMMERCIAL_PRODUCT_STORE_ID),
                        Map.entry("storeName", "SCE Commercial Flower Store"),
                        Map.entry("organizationPartyId", GENERAL_ORGANIZATION_ID),
                        Map.entry("inventoryFacilityId", INVENTORY_FACILITY_ID),
                        Map.entry("reservationOrderEnumId", "AsResOrdFifoRec"),
                        Map.entry("reservationAutoEnumId", "AsResAutoApproved"),
                        Map.entry("requireInventory", "Y"), Map.entry("defaultLocale", "zh_CN"),
                        Map.entry("defaultCurrencyUomId", "USD"),
                        Map.entry("defaultSalesChannelEnumId", "ScWeb"),
                        Map.entry("storeDomain", "sce-commercial.local"),
                        Map.entry("requireCustomerRole", "Y")));

        // Return header in created status with the suite party as customer, the general
        // organization as vendor and REPORT_ORDER_ID as origin.
        ensure(ec, "mantle.order.return.ReturnHeader", "returnId", COMMERCIAL_RETURN_ID,
                Map.ofEntries(Map.entry("returnId", COMMERCIAL_RETURN_ID),
                        Map.entry("displayId", "RET-SCE-LIVE"), Map.entry("statusId", "ReturnCreated"),
                        Map.entry("customerPartyId", SUITE_PARTY_ID),
                        Map.entry("vendorPartyId", GENERAL_ORGANIZATION_ID),
                        Map.entry("originId", REPORT_ORDER_ID), Map.entry("entryDate", effectiveFrom),
                        Map.entry("currencyUomId", "USD")));

        // Invoice and payment both carry 388.00 USD between the same two parties in opposite
        // directions: invoice from organization to suite party, payment from suite party to
        // organization.
        ensure(ec, "mantle.account.invoice.Invoice", "invoiceId", COMMERCIAL_INVOICE_ID,
                Map.ofEntries(Map.entry("invoiceId", COMMERCIAL_INVOICE_ID),
                        Map.entry("invoiceTypeEnumId", "InvoiceSales"),
                        Map.entry("fromPartyId", GENERAL_ORGANIZATION_ID),
                        Map.entry("toPartyId", SUITE_PARTY_ID), Map.entry("statusId", "InvoiceFinalized"),
                        Map.entry("invoiceDate", effectiveFrom),
                        Map.entry("description", "SCE commercial flower invoice"),
                        Map.entry("currencyUomId", "USD"), Map.entry("invoiceTotal", new BigDecimal("388.00"))));
        ensure(ec, "mantle.account.payment.Payment", "paymentId", COMMERCIAL_PAYMENT_ID,
                Map.ofEntries(Map.entry("paymentId", COMMERCIAL_PAYMENT_ID),
                        Map.entry("paymentTypeEnumId", "PtInvoicePayment"),
                        Map.entry("fromPartyId", SUITE_PARTY_ID),
                        Map.entry("toPartyId", GENERAL_ORGANIZATION_ID),
                        Map.entry("statusId", "PmntDelivered"), Map.entry("effectiveDate", effectiveFrom),
                        Map.entry("paymentRefNum", "PMT-SCE-LIVE"),
                        Map.entry("amount", new BigDecimal("388.00")), Map.entry("amountUomId", "USD")));
        // A receivable GL account with a fixed account code, created once.
        ensure(ec, "mantle.ledger.account.GlAccount", "glAccountId", COMMERCIAL_GL_ACCOUNT_ID,
                Map.of("glAccountId", COMMERCIAL_GL_ACCOUNT_ID,
                        "glAccountTypeEnumId", "GatAccountsReceivable",
                        "glAccountClassEnumId", "ACCOUNTS_RECEIVABLE", "accountCode", "1122-SCE",
                        "accountName", "SCE flower accounts receivable"));
    }

    private static Map<String, Object> call(
            ExecutionContext ec, String path, String verb, String noun, Map<String, Object> parameters) {
        // Runs the named service synchronously with authorization off for that call.
        Map<String, Object> result = ec.getService().sync().name(path, verb, noun)
                .disableAuthz().parameters(parameters).call();
        // A null result or one with an "error" or "errors" key counts as failure; the exception
        // names path, verb and noun, and inside a bootstrap transaction it leads to rollback.
        if (result == null || result.containsKey("error") || result.containsKey("errors")) throw new IllegalStateException("Fixture service failed: " + path + "." + verb + "#" + noun);
        return result;
    }

    private static void create(ExecutionContext ec, String entityName, Map<String, ?> fields) {
        // Sets every map entry on a new value and creates it with no lookup; callers decide
        // whether the row may already exist.
        EntityValue value = ec.getEntity().makeValue(entityName); fields.forEach(value::set); value.create();
    }

    private static BigDecimal decimalValue(Object value) {
        // A BigDecimal passes through; null or blank text gives zero; anything else is parsed from
        // its string form, so a Double 37.5 becomes 37.5 and non-numeric text throws
        // NumberFormatException, which the bootstrap wraps.
        if (value instanceof BigDecimal decimal) return decimal;
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /** Random id for the inventory calibration AssetDetail. */
    static String inventoryCalibrationDetailId() {
        // Prefix plus 24 hex digits from a random UUID; unlike capabilityRoleGroupId, each call
        // yields a different id.
        return "SCE-ICAL-" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static void ensure(ExecutionContext ec, String entityName, String key, String value, Map<String, ?> fields) {
        // Looks the row up by a single key and creates it from fields only when nothing is found;
        // an existing row is never changed, which is why the bootstrap follows several ensure
        // calls with explicit updates.
        if (ec.getEntity().find(entityName).condition(key, value).disableAuthz().one() == null) {
            create(ec, entityName, fields);
        }
    }

    private static boolean exists(ExecutionContext ec, String entityName, String key, String value) {
        // True when any row matches the single key condition, read with authorization off.
        return ec.getEntity().find(entityName).condition(key, value).disableAuthz().one() != null;
    }

    private static void ensureComposite(ExecutionContext ec, String entityName,
                                        Map<String, ?> conditions, Map<String, ?> fields) {
        // Applies every entry of conditions as an equality condition and creates from fields only
        // if no row matches; fields may hold more than the conditions, such as dates from now left
        // out of the lookup.
        EntityFind find = ec.getEntity().find(entityName).disableAuthz();
        for (Map.Entry<String, ?> condition : conditions.entrySet()) find.condition(condition.getKey(), condition.getValue());
        if (find.one() == null) create(ec, entityName, fields);
    }

    private static int parseTtl(String raw) {
        // Worked example: "90" gives 90, "5" is raised to 15, "7200" is lowered to 3600, and null
        // or "abc" fail to parse (String.valueOf(null) is "null") and give 3600.
        try { return Math.max(15, Math.min(3600, Integer.parseInt(String.valueOf(raw).trim()))); }
        catch (Exception ignored) { return 3600; }
    }

    static Timestamp sessionExpiry(Timestamp now, int ttlSeconds) {
        // Package-visible; a negative TTL is clamped to zero so the expiry equals now, and
        // multiplying by 1000L keeps the arithmetic in long.
        if (now == null) throw new IllegalArgumentException("now is required");
        return new Timestamp(now.getTime() + Math.max(0, ttlSeconds) * 1000L);
    }

    private static void scheduleRecordMutation(ExecutionContextFactory ecf, String rawDelay) {
        // An unparsable delay, including an absent one, schedules nothing.
        int delaySeconds; try { delaySeconds = Integer.parseInt(String.valueOf(rawDelay).trim()); }
        catch (Exception ignored) { return; }
        // Worked example: "30" sleeps 30 seconds before the change; "4" or "301" schedule nothing.
        if (delaySeconds < 5 || delaySeconds > 300) return;
        // After the delay the thread logs in as the suite user and raises the task to 70 percent
        // and revision 2, the values the bootstrap's task reset puts back to 60 and 1 on its next
        // run.
        Thread mutation = new Thread(() -> {
            try {
                Thread.sleep(delaySeconds * 1000L);
                ExecutionContext ec = ecf.getExecutionContext();
                // A failed login throws inside the thread and is dropped by the outer catch,
                // leaving the task unchanged.
                if (!ec.getUser().loginUser(SUITE_USERNAME, FIXTURE_PASSWORD)) throw new IllegalStateException("Unable to authenticate controlled mutation fixture");
                boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
                try {
                    EntityValue task = ec.getEntity().find("mantle.work.effort.WorkEffort")
                            .condition("workEffortId", RECORD_ID).disableAuthz().one();
                    // A missing task is skipped without error.
                    if (task != null) { task.set("percentComplete", 70L); task.set("revisionNumber", 2L); task.update(); }
                } finally {
                    if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
                    ec.destroy();
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the thread ends with its interrupted state
                // visible.
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {}
        }, "sce-2116-knowledge-evidence-mutation");
        // As a daemon the thread does not keep the JVM running; if the JVM exits first the change
        // never happens.
        mutation.setDaemon(true);
        mutation.start();
    }

    /** Publishes a v4 policy version after the given delay and points the page and binding at it. */
    private static void scheduleWikiVersionMutation(ExecutionContextFactory ecf, String rawDelay) {
        // Same delay parsing and 5 to 300 second range as the record mutation; anything else
        // schedules nothing.
        int delaySeconds; try { delaySeconds = Integer.parseInt(String.valueOf(rawDelay).trim()); }
        catch (Exception ignored) { return; }
        if (delaySeconds < 5 || delaySeconds > 300) return;
        Thread mutation = new Thread(() -> {
            try {
                Thread.sleep(delaySeconds * 1000L);
                ExecutionContext ec = ecf.getExecutionContext();
                if (!ec.getUser().loginUser(SUITE_USERNAME, FIXTURE_PASSWORD)) {
                    throw new IllegalStateException("Unable to authenticate controlled Wiki mutation fixture");
                }
                boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
                boolean began = false;
                try {
                    // Publishing runs in a transaction this thread owns, so commit and rollback
                    // apply only when it began one.
                    began = ec.getTransaction().begin(null);
                    ResourceReference policy = ec.getResource().getLocationReference(
                            "dbresource://" + WIKI_ROOT_RESOURCE_ID + "/content/" + WIKI_PAGE_PATH);
                    // The newer text keeps the same sentence as WIKI_EXACT_QUOTE and appends an
                    // added requirement, so content read after this change still contains the
                    // quote.
                    policy.putText(commercialPolicyText("v4", "到货温度超过合同阈值但货物无破损、"
                            + "污染或腐败时，应先转入隔离待检区，完成复检并记录责任人；仅当复检仍"
                            + "不合格时，方可进入拒收或索赔流程。 新版本要求同时记录承运航班与到仓批次。"));
                    String publishedVersion = policy.getCurrentVersion().getVersionName();
                    EntityValue page = ec.getEntity().find("cyrono.resource.wiki.WikiPage")
                            .condition("wikiPageId", WIKI_PAGE_ID).disableAuthz().one();
                    EntityValue binding = ec.getEntity().find("magicball.knowledge.KnowledgePolicyBinding")
                            .condition("policyBindingId", WIKI_POLICY_BINDING_ID).disableAuthz().one();
                    // Both page and binding must exist; otherwise the thread throws, which rolls
                    // back the transaction it began.
                    if (page == null || binding == null) {
                        throw new IllegalStateException("Commercial Wiki publication records are missing");
                    }
                    // Page and binding are pointed at the version name read back from the
                    // resource, so both always name the same version.
                    page.set("publishedVersionName", publishedVersion); page.update();
                    binding.set("versionName", publishedVersion);
                    binding.set("updatedAt", new Timestamp(System.currentTimeMillis()));
                    binding.update();
                    if (began) ec.getTransaction().commit();
                } catch (Exception error) {
                    if (began) try {
                        ec.getTransaction().rollback("Controlled Wiki publication mutation failed", error);
                    } catch (Exception ignored) { /* Preserve the source failure. */ }
                    // The rethrown error reaches the outer catch and is dropped, so failures leave
                    // no trace outside the thread.
                    throw error;
                } finally {
                    if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
                    ec.destroy();
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {}
        }, "sce-2116-commercial-wiki-version-mutation");
        // Daemon thread, so it never holds the JVM open; the publication is lost if the JVM exits
        // before the delay ends.
        mutation.setDaemon(true); mutation.start();
    }
}
