/*
 * Grants the inbound-shipment creation permission to the finance user after confirming that the
 * purchase preparation from the 08 service is still intact, without creating or repairing that
 * data. prepare checks everything in a short-lived context, then registers the inbound-shipment
 * capability. Running as the finance user, it ensures a dedicated group, the user's membership and
 * the group permission. Only security rows are ever written.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

public final class FlowerCase09PreparationService {
  private final ExecutionContextFactory ecf;
  private final FlowerDemoSetupService foundation;

  public FlowerCase09PreparationService(ExecutionContextFactory ecf, FlowerDemoSetupService foundation) {
    this.ecf = ecf; this.foundation = foundation;
  }

  /**
   * Synchronized so concurrent calls on one instance cannot both create the same group rows.
   */
  public synchronized Map<String, Object> prepare() {
    if (!Boolean.TRUE.equals(foundation.status().get("ready"))) throw new IllegalStateException("请先连接原演示项目，09不会重建环境。");
    ExecutionContext ec = ecf.getExecutionContext(); boolean disabled = ec.getArtifactExecution().disableAuthz(); String actor;
    try {
      SuiteDemoEnvironment.requireIsolatedDatabase(ecf, ec);
      EntityValue user = ec.getEntity().find("cyrono.security.UserAccount").condition("username", "mb74.finance").one();
      // Besides the retail authorization, the user must already hold PURCHASE_ORDER_APPROVE, which
      // the 08 preparation grants, so this step can only follow 08.
      if (user == null || !CommercialLedgerService.authorized(ec, CommercialLedgerService.text(user.get("userId")), "MB74_ORG_RETAIL", true)
          || !SuiteAccountAuthorization.hasPermission(ec, CommercialLedgerService.text(user.get("userId")), "PURCHASE_ORDER_APPROVE", false))
        throw new IllegalStateException("请先完成08采购准备并保留原财务身份。");
      actor = CommercialLedgerService.text(user.get("userId"));
      // Re-reads every 08 recipe row with caching off; a missing row or any changed field throws,
      // so nothing is added or overwritten here.
      for (FlowerCase08PreparationService.Row row : FlowerCase08PreparationService.recipe()) {
        EntityValue actual = ec.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();
        if (actual == null) throw new IllegalStateException("原08主数据缺失，09不会覆盖或补造。");
        for (Map.Entry<String, Object> field : row.fields().entrySet())
          if (!FlowerCase07PreparationService.equivalent(field.getValue(), actual.get(field.getKey())))
            throw new IllegalStateException("原08主数据发生变化，请先核对：" + row.entity() + " / " + field.getKey());
      }
    } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }

    Map<String, Object> definition = new CapabilityAuthorizationGovernanceService(ecf).ensureCapability(new CapabilityAuthorizationGovernanceService.CapabilityDefinition(
      "procurement.inbound-shipment-governed", "INBOUND_SHIPMENT_CREATE",
      "Create one explicitly approved native inbound shipment from the original purchase part",
      ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml", "commercial-inbound-shipment-receipt"));
    // Any status other than "active" stops preparation before a single write.
    if (!"active".equals(definition.get("status"))) throw new IllegalStateException("09运单治理能力未就绪。");

    return new ApprovedApplicationPrincipalRunner(ecf).execute(actor, () -> {
      ExecutionContext context = ecf.getExecutionContext(); boolean off = context.getArtifactExecution().disableAuthz();
      try {
        SuiteDemoEnvironment.requireIsolatedDatabase(ecf, context); String group = "MB74_INBOUND_OPERATOR";
        Timestamp from = Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"));
        // Each of the three security rows is created only when absent, so a repeat run writes
        // nothing. The permission check counts only grants that pass the fromDate/thruDate filter.
        if (context.getEntity().find("cyrono.security.UserGroup").condition("userGroupId", group).one() == null)
          PurchaseOrderService.call(context, "create#cyrono.security.UserGroup", Map.of("userGroupId", group, "description", "Isolated demo inbound creation only"));
        if (context.getEntity().find("cyrono.security.UserGroupMember").condition("userGroupId", group).condition("userId", actor).count() == 0)
          PurchaseOrderService.call(context, "create#cyrono.security.UserGroupMember", Map.of("userGroupId", group, "userId", actor, "fromDate", from));
        if (context.getEntity().find("cyrono.security.UserGroupPermission").condition("userGroupId", group).condition("userPermissionId", "INBOUND_SHIPMENT_CREATE").conditionDate("fromDate", "thruDate", null).count() == 0)
          PurchaseOrderService.call(context, "create#cyrono.security.UserGroupPermission", Map.of("userGroupId", group, "userPermissionId", "INBOUND_SHIPMENT_CREATE", "fromDate", from));
        // A constant map, because the only writes are the security rows above; unlike 08 it
        // reports no created-row count.
        return Map.of("schemaVersion", "magicball.flower-case09-preparation/v1", "businessMutationPerformed", false, "shipmentsCreated", false,
          "inventoryReset", false, "originalPurchaseRetained", true);
      } finally { if (!off) context.getArtifactExecution().enableAuthz(); }
    });
  }
}
