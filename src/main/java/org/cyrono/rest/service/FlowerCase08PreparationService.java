/*
 * Adds the purchase-side master data and approval permissions on top of a demo environment that
 * must already exist and is never rebuilt. prepare first checks, in a short-lived context, the
 * readiness flag, the finance user and its retail authorization, two existing products and the
 * warehouse. It then registers an active governance capability. Finally, running as that user, it
 * grants group permissions and inserts recipe rows only where they are absent. Existing rows are
 * compared field by field and never overwritten, and the order, ledger transaction and payment
 * counts must stay unchanged.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

public final class FlowerCase08PreparationService {
  private final ExecutionContextFactory ecf;
  private final FlowerDemoSetupService foundation;

  public FlowerCase08PreparationService(ExecutionContextFactory ecf, FlowerDemoSetupService foundation) {
    this.ecf = ecf; this.foundation = foundation;
  }
  /**
   * Synchronized so two concurrent calls on one instance cannot both see a row as absent and both
   * try to create it.
   */
  public synchronized Map<String, Object> prepare() {
    // Only a ready entry equal to Boolean.TRUE passes; a missing entry, null or the string "true"
    // all count as not ready.
    if (!Boolean.TRUE.equals(foundation.status().get("ready"))) throw new IllegalStateException("请先连接原演示项目，08不会重建环境。");
    ExecutionContext ec = ecf.getExecutionContext();
    // The returned flag drives the finally block, where enableAuthz runs only if this returned
    // false; the context is destroyed there even when a check throws.
    boolean disabled = ec.getArtifactExecution().disableAuthz(); String actor;
    try {
      SuiteDemoEnvironment.requireIsolatedDatabase(ecf, ec);
      EntityValue user = ec.getEntity().find("cyrono.security.UserAccount").condition("username", "mb74.finance").one();
      // Both a missing account and one lacking authorization for the retail organization stop
      // preparation here, before anything is written.
      if (user == null || !CommercialLedgerService.authorized(ec, CommercialLedgerService.text(user.get("userId")), "MB74_ORG_RETAIL", true)) throw new IllegalStateException("原财务身份或组织关系未就绪。");
      actor = CommercialLedgerService.text(user.get("userId"));
      // The earlier products are only read here; if either is absent the method throws rather than
      // seeding them again.
      for (String product : List.of("MB74_STOCK_ONE", "MB74_UNIT"))
        if (ec.getEntity().find("mantle.product.Product").condition("productId", product).one() == null) throw new IllegalStateException("请保留07双商品，不能重新播种库存。");
      // Requires a count of exactly one warehouse with this id owned by the retail organization,
      // so a missing warehouse and a wrong owner both fail.
      if (ec.getEntity().find("mantle.facility.Facility").condition("facilityId", "MB74_WAREHOUSE").condition("ownerPartyId", "MB74_ORG_RETAIL").count() != 1)
        throw new IllegalStateException("原城市鲜花仓库缺失或主体不符。");
    } finally { if (!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }

    // Runs only after the read-only context is gone and before any write; any status other than
    // "active", null included, aborts.
    Map<String, Object> definition = new CapabilityAuthorizationGovernanceService(ecf).ensureCapability(new CapabilityAuthorizationGovernanceService.CapabilityDefinition(
      "procurement.purchase-order-governed", "PURCHASE_ORDER_APPROVE", "Explicitly approved native isolated purchase order and promised payment",
      ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml", "commercial-purchase-order-receipt"));
    if (!"active".equals(definition.get("status"))) throw new IllegalStateException("采购治理能力未就绪。");

    // Every write happens inside this lambda, executed for the finance user's id; prepare returns
    // whatever execute yields.
    return new ApprovedApplicationPrincipalRunner(ecf).execute(actor, () -> {
      ExecutionContext context = ecf.getExecutionContext(); boolean off = context.getArtifactExecution().disableAuthz();
      try {
        SuiteDemoEnvironment.requireIsolatedDatabase(ecf, context);
        // The earlier ledger operator group is only checked, never created, and its absence aborts
        // before any grant.
        if (context.getEntity().find("cyrono.security.UserGroup").condition("userGroupId", "MB74_LEDGER_OPERATOR").one() == null)
          throw new IllegalStateException("原经办组缺失。");
        // The group, the membership and each permission are created only when absent, so a repeat
        // run adds nothing; new grants share one fixed past fromDate.
        String group = "MB74_PURCHASE_OPERATOR"; Timestamp permissionFrom = Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"));
        if (context.getEntity().find("cyrono.security.UserGroup").condition("userGroupId", group).one() == null)
          PurchaseOrderService.call(context, "create#cyrono.security.UserGroup", Map.of("userGroupId", group, "description", "Isolated demo purchase approval only"));
        if (context.getEntity().find("cyrono.security.UserGroupMember").condition("userGroupId", group).condition("userId", actor).count() == 0)
          PurchaseOrderService.call(context, "create#cyrono.security.UserGroupMember", Map.of("userGroupId", group, "userId", actor, "fromDate", permissionFrom));
        for (String permission : List.of("PURCHASE_ORDER_APPROVE", "ORDER_APPROVE")) {
          if (context.getEntity().find("cyrono.security.UserPermission").condition("userPermissionId", permission).one() == null)
            PurchaseOrderService.call(context, "create#cyrono.security.UserPermission", Map.of("userPermissionId", permission, "description", "Local demo native purchase approval"));
          // Only grants passing the fromDate/thruDate filter count, so a grant filtered out there
          // does not stop a new one from being created.
          if (context.getEntity().find("cyrono.security.UserGroupPermission").condition("userGroupId", group).condition("userPermissionId", permission).conditionDate("fromDate", "thruDate", null).count() == 0)
            PurchaseOrderService.call(context, "create#cyrono.security.UserGroupPermission", Map.of("userGroupId", group, "userPermissionId", permission, "fromDate", permissionFrom));
        }

        // Baseline counts taken before any recipe row is written and compared again after the
        // loop.
        long orders = context.getEntity().find("mantle.order.OrderHeader").count();
        long books = context.getEntity().find("mantle.ledger.transaction.AcctgTrans").count();
        long payments = context.getEntity().find("mantle.account.payment.Payment").count();
        int created = 0;
        for (Row row : recipe()) {
          EntityValue old = context.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();
          if (old != null) {
            // An existing row must match every listed field under the shared equivalent check, and
            // the first mismatch throws with the entity and field named. Rows with an empty field
            // map, such as PartyRole and the relationship links, pass on existence alone.
            for (Map.Entry<String, Object> field : row.fields().entrySet())
              if (!FlowerCase07PreparationService.equivalent(field.getValue(), old.get(field.getKey())))
                throw new IllegalStateException("08现有配置不匹配，不覆盖：" + row.entity() + " / " + field.getKey());
          } else {
            // Key values go in first and field values after, forming the map passed to the generic
            // create call named after the entity.
            LinkedHashMap<String, Object> fields = new LinkedHashMap<>(row.key()); fields.putAll(row.fields());
            PurchaseOrderService.call(context, "create#" + row.entity(), fields); created++;
          }
        }
        // Enforces that preparation writes only master data and permissions: any change in these
        // three counts throws.
        if (orders != context.getEntity().find("mantle.order.OrderHeader").count()
          || books != context.getEntity().find("mantle.ledger.transaction.AcctgTrans").count()
          || payments != context.getEntity().find("mantle.account.payment.Payment").count())
          throw new IllegalStateException("08准备不得创建订单、付款或凭证。");
        // createdRows counts the rows inserted in this run, from sixteen on an empty start down to
        // zero on a repeat where everything matched.
        return Map.of("schemaVersion", "magicball.flower-case08-preparation/v1", "createdRows", created,
          "businessOrdersCreated", false, "paymentsCreated", false, "ledgerMutationPerformed", false, "inventoryReset", false);
      } finally { if (!off) context.getArtifactExecution().enableAuthz(); }
    });
  }

  /**
   * One row to ensure: the entity, the key values used for both lookup and creation, and the
   * non-key values an existing row must already hold.
   */
  record Row(String entity, Map<String, Object> key, Map<String, Object> fields) {}

  /**
   * Builds a fresh list on each call, and the 09 and 10 services reuse it as a read-only check.
   * Rows are created in list order: the Party comes before its Organization and role, and each
   * ContactMech before its TelecomNumber or PostalAddress.
   */
  static List<Row> recipe() {
    ArrayList<Row> rows = new ArrayList<>();
    Timestamp from = Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"));
    String org1 = "MB74_ORG_RETAIL"; String supplier = "MB74_SUPPLIER";
    rows.add(row("mantle.party.Party", Map.of("partyId", supplier), Map.of("partyTypeEnumId", "PtyOrganization")));
    rows.add(row("mantle.party.Organization", Map.of("partyId", supplier), Map.of("organizationName", "城市花材与设备供应商（演示）")));
    rows.add(row("mantle.party.PartyRole", Map.of("partyId", supplier, "roleTypeId", "Supplier"), Map.of()));
    rows.add(row("mantle.party.PartyRelationship", Map.of("fromPartyId", supplier, "fromRoleTypeId", "Supplier", "toPartyId", org1,
      "toRoleTypeId", "OrgInternal", "relationshipTypeEnumId", "PrtSupplier", "fromDate", from), Map.of()));
    rows.add(row("mantle.product.Product", Map.of("productId", "MB74_EQUIP_ONE"), Map.of("productName", "花艺保鲜设备（演示）", "productTypeEnumId", "PtAsset", "assetTypeEnumId", "AstTpEquipment", "ownerPartyId", org1)));
    // Each triple is product, minimum quantity and price, and the id joins product and quantity.
    // For example, the second triple yields MB74_PO_MB74_STOCK_ONE_100 with minQuantity 100 and
    // price 8.00, beside the quantity-1 tier at 9.00.
    for (String[] price : List.of(new String[]{"MB74_STOCK_ONE", "1", "9.00"}, new String[]{"MB74_STOCK_ONE", "100", "8.00"}, new String[]{"MB74_UNIT", "1", "4.50"}))
      rows.add(row("mantle.product.ProductPrice", Map.of("productPriceId", "MB74_PO_" + price[0] + "_" + price[1]), Map.of("productId", price[0], "vendorPartyId", supplier, "customerPartyId", org1, "priceTypeEnumId", "PptCurrent", "pricePurposeEnumId", "PppPurchase", "fromDate", from, "minQuantity", new BigDecimal(price[1]), "price", new BigDecimal(price[2]), "priceUomId", "USD")));
    rows.add(row("mantle.party.contact.ContactMech", Map.of("contactMechId", "MB74_PO_PHONE"), Map.of("contactMechTypeEnumId", "CmtTelecomNumber")));
    rows.add(row("mantle.party.contact.TelecomNumber", Map.of("contactMechId", "MB74_PO_PHONE"), Map.of("contactNumber", "00000000000", "askForName", "仅演示仓库，无真实号码")));
    rows.add(row("mantle.party.contact.ContactMech", Map.of("contactMechId", "MB74_PO_SHIP"), Map.of("contactMechTypeEnumId", "CmtPostalAddress")));
    rows.add(row("mantle.party.contact.PostalAddress", Map.of("contactMechId", "MB74_PO_SHIP"), Map.of("toName", "城市鲜花中心仓（演示）", "address1", "演示花街8号（虚构地址）", "city", "演示城市", "telecomContactMechId", "MB74_PO_PHONE")));
    // The purpose is part of the key, so the address and the phone each become a separate link to
    // the retail organization.
    for (String[] contact : List.of(new String[]{"MB74_PO_SHIP", "PostalShippingDest"}, new String[]{"MB74_PO_PHONE", "PhoneShippingDest"}))
      rows.add(row("mantle.party.contact.PartyContactMech", Map.of("partyId", org1, "contactMechId", contact[0], "contactMechPurposeId", contact[1], "fromDate", from), Map.of()));
    for (String[] method : List.of(new String[]{"MB74_PO_BUYER_BA", org1}, new String[]{"MB74_PO_SUPPLIER_BA", supplier}))
      rows.add(row("mantle.account.method.PaymentMethod", Map.of("paymentMethodId", method[0]), Map.of("paymentMethodTypeEnumId", "PmtBankAccount", "ownerPartyId", method[1], "fromDate", from, "description", "仅付款承诺，无银行接入或真实账号")));
    return rows;
  }
  private static Row row(String entity, Map<String, Object> key, Map<String, Object> fields) { return new Row(entity, key, fields); }
}
