/*
 * Grants the supplier-shipment dispatch permission to the finance user once the purchase and
 * inbound preparations of 08 and 09 are both in place. prepare reads in a short-lived context,
 * checking the user, both earlier permissions and every 08 recipe row, and never adds or changes
 * that data. It then registers the supplier-shipment capability. Running as the finance user, it
 * ensures a dedicated group, the membership and the group permission, and reports that no business
 * data changed.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

public final class FlowerCase10PreparationService {
    private final ExecutionContextFactory ecf;
    private final FlowerDemoSetupService foundation;

    public FlowerCase10PreparationService(ExecutionContextFactory ecf, FlowerDemoSetupService foundation) {
        this.ecf = ecf;
        this.foundation = foundation;
    }

    /**
     * Synchronized so concurrent calls on one instance do not both create the group rows.
     */
    public synchronized Map<String, Object> prepare() {
        if (!Boolean.TRUE.equals(foundation.status().get("ready")))
            throw new IllegalStateException("请先连接原演示项目，10不会重建环境。");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean disabled = ec.getArtifactExecution().disableAuthz();
        String actor;
        try {
            SuiteDemoEnvironment.requireIsolatedDatabase(ecf, ec);
            EntityValue user = ec.getEntity().find("cyrono.security.UserAccount").condition("username", "mb74.finance").one();
            // Needs PURCHASE_ORDER_APPROVE from 08 and INBOUND_SHIPMENT_CREATE from 09 together
            // with the retail authorization, so this step succeeds only after both earlier
            // preparations have run.
            if (user == null || !CommercialLedgerService.authorized(ec, CommercialLedgerService.text(user.get("userId")), "MB74_ORG_RETAIL", true)
                    || !SuiteAccountAuthorization.hasPermission(ec, CommercialLedgerService.text(user.get("userId")), "PURCHASE_ORDER_APPROVE", false)
                    || !SuiteAccountAuthorization.hasPermission(ec, CommercialLedgerService.text(user.get("userId")), "INBOUND_SHIPMENT_CREATE", false))
                throw new IllegalStateException("请先完成08采购准备并保留原财务身份。");
            actor = CommercialLedgerService.text(user.get("userId"));
            // Each 08 recipe row must still exist with every listed field equivalent; a missing or
            // altered row throws before any capability or permission work.
            for (FlowerCase08PreparationService.Row row : FlowerCase08PreparationService.recipe()) {
                EntityValue actual = ec.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();
                if (actual == null) throw new IllegalStateException("原08主数据缺失，10不会覆盖或补造。");
                for (Map.Entry<String, Object> field : row.fields().entrySet())
                    if (!FlowerCase07PreparationService.equivalent(field.getValue(), actual.get(field.getKey())))
                        throw new IllegalStateException("原08主数据发生变化，请先核对：" + row.entity() + " / " + field.getKey());
            }
        } finally {
            // enableAuthz runs only if disableAuthz returned false at the start, and the context
            // is destroyed either way before the capability call.
            if (!disabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }

        Map<String, Object> definition = new CapabilityAuthorizationGovernanceService(ecf).ensureCapability(
                new CapabilityAuthorizationGovernanceService.CapabilityDefinition(
                        "procurement.supplier-shipment-governed", "SUPPLIER_SHIPMENT_SHIP",
                        "Ship the original verified supplier purchase shipment once through the retained native service",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml", "commercial-supplier-shipment-receipt"));
        // Only an "active" status lets the permission writes below proceed.
        if (!"active".equals(definition.get("status")))
            throw new IllegalStateException("10发货治理能力未就绪。");

        // The group rows are written as the finance user via the runner, and prepare returns what
        // execute yields.
        return new ApprovedApplicationPrincipalRunner(ecf).execute(actor, () -> {
            ExecutionContext context = ecf.getExecutionContext();
            boolean off = context.getArtifactExecution().disableAuthz();
            try {
                SuiteDemoEnvironment.requireIsolatedDatabase(ecf, context);
                String group = "MB74_SUPPLIER_SHIP_OPERATOR";
                Timestamp from = Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"));
                if (context.getEntity().find("cyrono.security.UserGroup").condition("userGroupId", group).one() == null)
                    PurchaseOrderService.call(context, "create#cyrono.security.UserGroup", Map.of("userGroupId", group, "description", "Isolated demo supplier dispatch only"));
                if (context.getEntity().find("cyrono.security.UserGroupMember").condition("userGroupId", group).condition("userId", actor).count() == 0)
                    PurchaseOrderService.call(context, "create#cyrono.security.UserGroupMember", Map.of("userGroupId", group, "userId", actor, "fromDate", from));
                // Only grants that pass the fromDate/thruDate filter count as present; with none,
                // a grant starting at the fixed past fromDate is created.
                if (context.getEntity().find("cyrono.security.UserGroupPermission").condition("userGroupId", group)
                        .condition("userPermissionId", "SUPPLIER_SHIPMENT_SHIP").conditionDate("fromDate", "thruDate", null).count() == 0)
                    PurchaseOrderService.call(context, "create#cyrono.security.UserGroupPermission",
                            Map.of("userGroupId", group, "userPermissionId", "SUPPLIER_SHIPMENT_SHIP", "fromDate", from));
                // Constant result: this step grants a permission but dispatches no shipment and
                // resets no inventory.
                return Map.of("schemaVersion", "magicball.flower-case10-preparation/v1", "businessMutationPerformed", false,
                        "shipmentDispatched", false, "inventoryReset", false, "originalPurchaseRetained", true);
            } finally {
                if (!off) context.getArtifactExecution().enableAuthz();
            }
        });
    }
}
