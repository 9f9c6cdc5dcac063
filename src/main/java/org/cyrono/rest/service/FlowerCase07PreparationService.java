/*
 * Seeds an isolated demo database with a fixed customer, contact details, warehouse, test payment
 * gateway, store, two products, prices and opening inventory for a concurrent order-reservation
 * case, without creating orders or accounting transactions. prepare first checks that the
 * foundation demo is ready and resolves the finance user's id with authorization off. It then
 * requires the governed capability to be active and runs the seeding as that user through
 * ApprovedApplicationPrincipalRunner. recipe lists the rows in dependency order, ensure creates
 * each missing row or verifies an existing one, and a receipt map describes the result.
 */
package org.cyrono.rest.service;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

public final class FlowerCase07PreparationService {
    /**
     * Fixed ids used as record keys in the recipe and in the organization check, so repeated runs
     * find the same records.
     */
    static final String ORG="MB74_ORG_RETAIL"; static final String CUSTOMER="MB74_CUSTOMER_PERSON";
    static final String STORE="MB74_STORE"; static final String WAREHOUSE="MB74_WAREHOUSE";
    static final String ONE="MB74_STOCK_ONE"; static final String UNIT="MB74_UNIT";
    static final String GATEWAY="MB74_TEST_AUTH"; static final String ADDRESS="MB74_CUSTOMER_SHIP";
    static final String PHONE="MB74_CUSTOMER_PHONE"; static final String METHOD="MB74_CUSTOMER_TEST";
    static final String CAPABILITY="inventory.concurrent-order-reservation-governed";
    static final String PERMISSION="CONCURRENT_ORDER_RESERVE";
    static final String AUTHORIZE="mantle.account.PaymentTestServices.alwaysApprove#PaymentAuthorization";
    private final ExecutionContextFactory ecf; private final FlowerDemoSetupService foundation;
    public FlowerCase07PreparationService(ExecutionContextFactory ecf,FlowerDemoSetupService foundation){this.ecf=ecf;this.foundation=foundation;}
    /**
     * Synchronized so two prepare calls on this instance cannot interleave ensure's
     * look-then-create steps and both try to create the same row.
     */
    public synchronized Map<String,Object> prepare(){
        // Boolean.TRUE.equals means a missing, null or non-Boolean "ready" value also aborts.
        var status=foundation.status(); if(!Boolean.TRUE.equals(status.get("ready")))throw new IllegalStateException("请先连接原城市鲜花演示项目，07不会重建账本。");
        // disableAuthz reports whether authorization was already off, so the finally block
        // re-enables it only if this call turned it off, and then destroys this lookup context.
        var identity=ecf.getExecutionContext(); var authz=identity.getArtifactExecution().disableAuthz(); String actor;
        // The isolation check runs before any read, so a shared database is never touched.
        try{SuiteDemoEnvironment.requireIsolatedDatabase(ecf,identity); var user=identity.getEntity().find("cyrono.security.UserAccount").condition("username","mb74.finance").one();
            // A missing user and a user without the finance relation to ORG both abort, and the
            // same userId text becomes the principal for the seeding below.
            if(user==null||!CommercialLedgerService.authorized(identity,CommercialLedgerService.text(user.get("userId")),ORG,true))throw new IllegalStateException("原演示财务身份或组织关系未就绪。"); actor=CommercialLedgerService.text(user.get("userId"));
        }finally{if(!authz)identity.getArtifactExecution().enableAuthz();identity.destroy();}
        var governance=new CapabilityAuthorizationGovernanceService(ecf);
        // The capability must come back with status "active" before anything is written.
        var capability=governance.ensureCapability(new CapabilityAuthorizationGovernanceService.CapabilityDefinition(CAPABILITY,PERMISSION,
            "Explicitly approved five-worker isolated flower-demo order reservation",".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml","commercial-concurrent-order-reservation-receipt"));
        if(!"active".equals(capability.get("status")))throw new IllegalStateException("07并发预留能力未就绪。");
        // The seeding runs as actor, and authorization is disabled inside that context and
        // restored the same way as above.
        return new ApprovedApplicationPrincipalRunner(ecf).execute(actor,()->{var c=ecf.getExecutionContext();var disabled=c.getArtifactExecution().disableAuthz();try{
        // Isolation is checked again in the principal's own context, and the operator group must
        // already exist, because the code only adds a permission to it and never creates it.
        SuiteDemoEnvironment.requireIsolatedDatabase(ecf,c); if(c.getEntity().find("cyrono.security.UserGroup").condition("userGroupId","MB74_LEDGER_OPERATOR").one()==null)throw new IllegalStateException("原演示经办组缺失，不能推断权限。");
        // The permission is granted only when no row for this group and permission matches the
        // fromDate/thruDate condition, so re-runs add no duplicates.
        if(c.getEntity().find("cyrono.security.UserGroupPermission").condition("userGroupId","MB74_LEDGER_OPERATOR").condition("userPermissionId",PERMISSION).conditionDate("fromDate","thruDate",null).count()==0)c.getEntity().makeValue("cyrono.security.UserGroupPermission").setAll(Map.of("userGroupId","MB74_LEDGER_OPERATOR","userPermissionId",PERMISSION,"fromDate",Timestamp.from(Instant.now()))).create();
        // Order and transaction counts are taken first, and created counts only the rows ensure
        // actually inserted, so a second run on seeded data reports 0.
        long before=c.getEntity().find("mantle.ledger.transaction.AcctgTrans").count(),orders=c.getEntity().find("mantle.order.OrderHeader").count(); int created=0;for(Row row:recipe())if(ensure(c,row))created++;
        // Any change in either count aborts the run, because preparation must not post orders or
        // accounting entries.
        if(before!=c.getEntity().find("mantle.ledger.transaction.AcctgTrans").count()||orders!=c.getEntity().find("mantle.order.OrderHeader").count())throw new IllegalStateException("07准备不能产生订单或账务。");
        // LinkedHashMap keeps the receipt keys in insertion order.
        var receipt=new LinkedHashMap<String,Object>();receipt.put("schemaVersion","magicball.flower-case07-preparation/v1");receipt.put("createdRows",created);
        receipt.put("organizationPartyId",ORG);receipt.put("businessOrdersCreated",false);receipt.put("ledgerMutationPerformed",false);
        // These quantities match the AssetDetail rows in recipe: 100 for ONE and 1000 for UNIT.
        receipt.put("openingInventory",List.of(Map.of("productId",ONE,"quantity","100"),Map.of("productId",UNIT,"quantity","1000"))); return receipt;
        }finally{if(!disabled)c.getArtifactExecution().enableAuthz();}});
    }
    /**
     * Each Row holds an entity name, the key fields used to find the record, and the non-key
     * fields to create or compare. Rows are ordered so referenced records come first: Party before
     * Person, ContactMech before its PartyContactMech links, gateway before payment method, store
     * before prices, Asset before AssetDetail.
     */
    record Row(String entity,Map<String,Object> key,Map<String,Object> fields){} static List<Row> recipe(){var from=Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"));var r=new ArrayList<Row>();
        r.add(row("mantle.party.Party",Map.of("partyId",CUSTOMER),Map.of("partyTypeEnumId","PtyPerson","ownerPartyId",ORG)));r.add(row("mantle.party.Person",Map.of("partyId",CUSTOMER),Map.of("firstName","演示客户","lastName","城市鲜花")));r.add(row("mantle.party.PartyRole",Map.of("partyId",CUSTOMER,"roleTypeId","Customer"),Map.of()));
        r.add(row("mantle.party.contact.ContactMech",Map.of("contactMechId",PHONE),Map.of("contactMechTypeEnumId","CmtTelecomNumber")));r.add(row("mantle.party.contact.TelecomNumber",Map.of("contactMechId",PHONE),Map.of("contactNumber","00000000000","askForName","仅隔离演示，无真实联系号码")));
        r.add(row("mantle.party.contact.ContactMech",Map.of("contactMechId",ADDRESS),Map.of("contactMechTypeEnumId","CmtPostalAddress")));r.add(row("mantle.party.contact.PostalAddress",Map.of("contactMechId",ADDRESS),Map.of("toName","城市鲜花演示客户","address1","演示花街1号（虚构地址）","city","演示城市","telecomContactMechId",PHONE)));
        r.add(row("mantle.party.contact.PartyContactMech",Map.of("partyId",CUSTOMER,"contactMechId",ADDRESS,"contactMechPurposeId","PostalShippingDest","fromDate",from),Map.of()));r.add(row("mantle.party.contact.PartyContactMech",Map.of("partyId",CUSTOMER,"contactMechId",PHONE,"contactMechPurposeId","PhoneShippingDest","fromDate",from),Map.of()));
        r.add(row("mantle.facility.Facility",Map.of("facilityId",WAREHOUSE),Map.of("facilityName","城市鲜花中心仓","facilityTypeEnumId","FcTpWarehouse","ownerPartyId",ORG,"assetAllowIssueOverQoh","N")));
        r.add(row("mantle.facility.FacilityLocation",Map.of("facilityId",WAREHOUSE,"locationSeqId","MB74_PICKING"),Map.of("locationTypeEnumId","FltPick")));r.add(row("mantle.product.asset.Container",Map.of("containerId","MB74_UNIT_CONTAINER"),Map.of("containerTypeEnumId","CtPalletIso1","description","单位商品演示托盘","facilityId",WAREHOUSE,"locationSeqId","MB74_PICKING")));
        r.add(row("mantle.account.method.PaymentGatewayConfig",Map.of("paymentGatewayConfigId",GATEWAY),Map.of("paymentGatewayTypeEnumId","PgtTest","description","城市鲜花本地测试授权（不扣款）","authorizeServiceName",AUTHORIZE)));
        r.add(row("mantle.account.method.PaymentMethod",Map.of("paymentMethodId",METHOD),Map.of("paymentMethodTypeEnumId","PmtCreditCard","ownerPartyId",CUSTOMER,"fromDate",from,"description","无卡号的本地沙箱支付方法","paymentGatewayConfigId",GATEWAY)));
        r.add(row("mantle.product.store.ProductStore",Map.of("productStoreId",STORE),Map.ofEntries(Map.entry("storeName","城市鲜花演示门店"),Map.entry("organizationPartyId",ORG),Map.entry("inventoryFacilityId",WAREHOUSE),Map.entry("reservationOrderEnumId","AsResOrdFifoRec"),Map.entry("reservationAutoEnumId","AsResAutoPlaced"),Map.entry("requireInventory","N"),Map.entry("defaultCurrencyUomId","USD"),Map.entry("defaultDisablePromotions","Y"),Map.entry("defaultDisableShippingCalc","Y"),Map.entry("defaultDisableTaxCalc","Y"))));
        r.add(row("mantle.product.store.ProductStorePaymentGateway",Map.of("productStoreId",STORE,"paymentInstrumentEnumId","PiCreditCard"),Map.of("paymentGatewayConfigId",GATEWAY)));
        // The loop runs for ONE and then UNIT, and the one flag picks each product's values; for
        // example, ONE gets asset id MB74_STOCK_ONE_OPENING, price 16.99 and cost 7.50.
        for(String product:List.of(ONE,UNIT)){boolean one=ONE.equals(product);var asset=product+"_OPENING";r.add(row("mantle.product.Product",Map.of("productId",product),Map.of("productName",one?"节日鲜花标准束":"花艺配材标准件","productTypeEnumId","PtAsset","assetTypeEnumId","AstTpInventory","assetClassEnumId","AsClsInventoryFin","ownerPartyId",ORG,"chargeShipping","Y","returnable","Y")));
            r.add(row("mantle.product.ProductPrice",Map.of("productPriceId",product+"_CURRENT"),Map.of("productId",product,"productStoreId",STORE,"pricePurposeEnumId","PppPurchase","priceTypeEnumId","PptCurrent","fromDate",from,"minQuantity",BigDecimal.ONE,"price",new BigDecimal(one?"16.99":"1.00"),"priceUomId","USD")));
            // Asset fields go in a mutable LinkedHashMap because Map.of already holds its ten-pair
            // limit here and the facility, location and container fields are added afterwards.
            var af=new LinkedHashMap<String,Object>(Map.of("assetTypeEnumId","AstTpInventory","classEnumId","AsClsInventoryFin","productId",product,"ownerPartyId",ORG,"hasQuantity","Y","statusId","AstAvailable","acquireCost",new BigDecimal(one?"7.50":"1.00"),"acquireCostUomId","USD","receivedDate",from));
            // Only UNIT is placed in the pallet container.
            af.put("facilityId",WAREHOUSE);af.put("locationSeqId","MB74_PICKING");if(!one)af.put("containerId","MB74_UNIT_CONTAINER");r.add(row("mantle.product.asset.Asset",Map.of("assetId",asset),af));
            // The AssetDetail shares the asset's id and carries the opening quantity as equal
            // on-hand and available-to-promise differences.
            r.add(row("mantle.product.asset.AssetDetail",Map.of("assetDetailId",asset),Map.of("assetId",asset,"productId",product,"effectiveDate",from,"quantityOnHandDiff",new BigDecimal(one?"100":"1000"),"availableToPromiseDiff",new BigDecimal(one?"100":"1000"))));}return r;}
    private static Row row(String e,Map<String,Object>k,Map<String,Object>f){return new Row(e,k,f);}
    /**
     * The lookup bypasses the cache so the database state is read. An existing row is never
     * overwritten: it is compared only on the recipe's non-key fields, any mismatch throws, and a
     * match returns false so the row is not counted.
     */
    private static boolean ensure(org.cyrono.context.ExecutionContext c,Row row){var existing=c.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();if(existing!=null){for(var field:row.fields().entrySet())if(!equivalent(field.getValue(),existing.get(field.getKey())))throw new IllegalStateException("07现有配置不匹配，不覆盖："+row.entity()+" / "+field.getKey());return false;}
        // A missing opening detail on an asset that already has reservations aborts, so the
        // opening quantity is not seeded beneath existing reservations.
        if(row.entity().endsWith("AssetDetail")&&c.getEntity().find("mantle.product.issuance.AssetReservation").condition("assetId",row.fields().get("assetId")).count()>0)throw new IllegalStateException("07资产已有预留但期初明细缺失，不能重新播种。");
        // Key and non-key fields are merged for the create call, and Asset rows start with zero
        // totals set explicitly, while the opening quantity comes in the AssetDetail row.
        var fields=new LinkedHashMap<String,Object>(row.key());fields.putAll(row.fields());if(row.entity().equals("mantle.product.asset.Asset")){fields.put("quantityOnHandTotal",BigDecimal.ZERO);fields.put("availableToPromiseTotal",BigDecimal.ZERO);}
        // Each entity is created through its create# service, any error message turns into an
        // exception naming the entity, and success returns true.
        c.getService().sync().name("create#"+row.entity()).parameters(fields).call();if(c.getMessage().hasError())throw new IllegalStateException("07准备原生配置失败："+row.entity()+" / "+String.join("; ",c.getMessage().getErrors()));return true;}
    /**
     * BigDecimal values are compared with compareTo after converting the stored value, so 7.50
     * matches 7.5, and a null stored value never matches. All other values, such as Timestamps and
     * strings, must be exactly equal.
     */
    static boolean equivalent(Object a,Object b){if(a instanceof BigDecimal d)return b!=null&&d.compareTo(CommercialLedgerService.decimal(b))==0;return Objects.equals(a,b);}
}
