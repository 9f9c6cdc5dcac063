/*
 * Prepares case 14, moving received inventory within one warehouse, by checking existing data and
 * then adding setup. A first context, with authorization off, checks the isolated database, the
 * mb74.finance account's organization rights and its PURCHASE_ORDER_APPROVE and
 * PURCHASE_SHIPMENT_RECEIVE permissions. It also checks that case 08's master data is unchanged.
 * Once the RECEIVED_INVENTORY_MOVE capability is confirmed active, a second context running as
 * that account adds what is missing: the mover group, its membership and permission, and the
 * recipe's pick location and pick location type.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

public final class FlowerCase14PreparationService {
    private final ExecutionContextFactory ecf;
    private final FlowerDemoSetupService foundation;
    public FlowerCase14PreparationService(ExecutionContextFactory ecf, FlowerDemoSetupService f){this.ecf=ecf;foundation=f;}
    /**
     * Fails before this method opens any context when the base demo setup does not report ready.
     */
    public synchronized Map<String,Object> prepare() { if(!Boolean.TRUE.equals(foundation.status().get("ready"))) throw new IllegalStateException("请先连接原演示项目，14不会重建环境。");
    ExecutionContext ec=ecf.getExecutionContext();boolean disabled=ec.getArtifactExecution().disableAuthz();String actor;
    try { SuiteDemoEnvironment.requireIsolatedDatabase(ecf,ec); EntityValue user=ec.getEntity().find("cyrono.security.UserAccount").condition("username","mb74.finance").one();
    // PURCHASE_SHIPMENT_RECEIVE is the permission that case 11's preparation grants through its
    // receiving group, so running case 11 first satisfies this check.
    if(user==null||!CommercialLedgerService.authorized(ec,CommercialLedgerService.text(user.get("userId")),"MB74_ORG_RETAIL",true)||!SuiteAccountAuthorization.hasPermission(ec,CommercialLedgerService.text(user.get("userId")),"PURCHASE_ORDER_APPROVE",false)||!SuiteAccountAuthorization.hasPermission(ec,CommercialLedgerService.text(user.get("userId")),"PURCHASE_SHIPMENT_RECEIVE",false)) throw new IllegalStateException("请先完成08采购准备并保留原财务身份。");
    actor=CommercialLedgerService.text(user.get("userId"));
    // Each case 08 row is reread without the cache, and only its recorded fields are compared. A
    // missing row and a changed field fail with different messages; the second names the entity
    // and the field.
    for(FlowerCase08PreparationService.Row row:FlowerCase08PreparationService.recipe()){EntityValue actual=ec.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();if(actual==null)throw new IllegalStateException("原08主数据缺失，14不会覆盖或补造。");for(Map.Entry<String,Object> f:row.fields().entrySet())if(!FlowerCase07PreparationService.equivalent(f.getValue(),actual.get(f.getKey())))throw new IllegalStateException("原08主数据发生变化，请先核对："+row.entity()+" / "+f.getKey());}
    }finally{if(!disabled)ec.getArtifactExecution().enableAuthz();ec.destroy();}
    // Runs only after the checks pass and the check context is destroyed; a status other than
    // "active" stops the call before any write.
    Map<String,Object> definition=new CapabilityAuthorizationGovernanceService(ecf).ensureCapability(new CapabilityAuthorizationGovernanceService.CapabilityDefinition("inventory.received-inventory-move-governed","RECEIVED_INVENTORY_MOVE","Move one original received inventory asset within the same warehouse",".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml","commercial-received-inventory-move"));
    if(!"active".equals(definition.get("status")))throw new IllegalStateException("14同仓移库治理能力未就绪。");
    // The group, membership and permission are created in that order, each only when missing. The
    // fixed 2020-01-01 UTC fromDate keeps new rows effective at any later time. Only the
    // permission lookup applies the fromDate/thruDate filter.
    return new ApprovedApplicationPrincipalRunner(ecf).execute(actor,()->{ExecutionContext context=ecf.getExecutionContext();boolean off=context.getArtifactExecution().disableAuthz();try{SuiteDemoEnvironment.requireIsolatedDatabase(ecf,context);String group="MB74_RECEIVED_MOVE_OPERATOR";Timestamp from=Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"));if(context.getEntity().find("cyrono.security.UserGroup").condition("userGroupId",group).one()==null)PurchaseOrderService.call(context,"create#cyrono.security.UserGroup",Map.of("userGroupId",group,"description","Isolated demo received inventory movement only"));if(context.getEntity().find("cyrono.security.UserGroupMember").condition("userGroupId",group).condition("userId",actor).count()==0)PurchaseOrderService.call(context,"create#cyrono.security.UserGroupMember",Map.of("userGroupId",group,"userId",actor,"fromDate",from));if(context.getEntity().find("cyrono.security.UserGroupPermission").condition("userGroupId",group).condition("userPermissionId","RECEIVED_INVENTORY_MOVE").conditionDate("fromDate","thruDate",null).count()==0)PurchaseOrderService.call(context,"create#cyrono.security.UserGroupPermission",Map.of("userGroupId",group,"userPermissionId","RECEIVED_INVENTORY_MOVE","fromDate",from));
    // When a new row is built, key fields are copied before recipe fields. An existing row with
    // any differing recipe field is left unchanged and the call fails.
    for(Row r:recipe()){EntityValue old=context.getEntity().find(r.entity()).condition(r.key()).useCache(false).one();if(old==null){LinkedHashMap<String,Object> v=new LinkedHashMap<>(r.key());v.putAll(r.fields());PurchaseOrderService.call(context,"create#"+r.entity(),v);}else for(Map.Entry<String,Object> f:r.fields().entrySet())if(!FlowerCase07PreparationService.equivalent(f.getValue(),old.get(f.getKey())))throw new IllegalStateException("14配置不符，不覆盖现有库位。");}
    // The result holds fixed flags only, so it does not show whether anything was created.
    return Map.<String,Object>of("schemaVersion","magicball.flower-case14-preparation/v1","businessMutationPerformed",false,"shipmentDispatched",false,"inventoryReset",false,"originalPurchaseRetained",true);}finally{if(!off)context.getArtifactExecution().enableAuthz();}});}
    record Row(String entity,Map<String,Object> key,Map<String,Object> fields){}
    // Locations and location types this case needs; existing rows must already match.
    static List<Row> recipe(){return List.of(new Row("mantle.facility.FacilityLocation",Map.<String,Object>of("facilityId","MB74_WAREHOUSE","locationSeqId","01020101"),Map.<String,Object>of("locationTypeEnumId","FltPick")),new Row("mantle.facility.FacilityLocationType",Map.<String,Object>of("facilityId","MB74_WAREHOUSE","locationTypeEnumId","FltPick"),Map.<String,Object>of("autoStatusId","AstAvailable")));} }
