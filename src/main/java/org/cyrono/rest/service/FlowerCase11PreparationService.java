/*
 * Prepares the database for purchase-receipt case 11 in two phases and changes no purchase data.
 * First, in a short-lived context with authorization off, it checks the isolated database, the
 * mb74.finance account's MB74_ORG_RETAIL rights and two purchase permissions, and that case 08's
 * master-data rows are unchanged. Then the governed receipt capability must be active. Last,
 * running as that account, it adds the receiving group, membership, permission and recipe()
 * locations. It creates only what is missing and fails on any existing row that differs.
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

public final class FlowerCase11PreparationService {
    private final ExecutionContextFactory ecf;
    private final FlowerDemoSetupService foundation;
    public FlowerCase11PreparationService(ExecutionContextFactory ecf, FlowerDemoSetupService foundation){this.ecf=ecf;this.foundation=foundation;}
    /**
     * Synchronized so two calls on the same instance cannot both find a row missing and both
     * create it; the lock does not cover other instances.
     */
    public synchronized Map<String,Object> prepare() {
        if(!Boolean.TRUE.equals(foundation.status().get("ready"))) throw new IllegalStateException("请先连接原演示项目，11不会重建环境。");
        // The flag returned by disableAuthz is kept so the finally block calls enableAuthz only
        // when that flag was false.
        ExecutionContext ec=ecf.getExecutionContext();boolean disabled=ec.getArtifactExecution().disableAuthz();String actor;
        try {
            SuiteDemoEnvironment.requireIsolatedDatabase(ecf,ec);
            EntityValue user=ec.getEntity().find("cyrono.security.UserAccount").condition("username","mb74.finance").one();
            if(user==null || !CommercialLedgerService.authorized(ec,CommercialLedgerService.text(user.get("userId")),"MB74_ORG_RETAIL",true))
                throw new IllegalStateException("请先完成08采购准备并保留原财务身份。");
            if(!SuiteAccountAuthorization.hasPermission(ec,CommercialLedgerService.text(user.get("userId")),"PURCHASE_ORDER_APPROVE",false)
                    || !SuiteAccountAuthorization.hasPermission(ec,CommercialLedgerService.text(user.get("userId")),"INBOUND_SHIPMENT_CREATE",false))
                throw new IllegalStateException("请先完成08采购准备并保留原财务身份。");
            // actor is set inside the try but used after this context is destroyed, as the
            // principal for the write phase.
            actor=CommercialLedgerService.text(user.get("userId"));
            // This pass only reads and never repairs. Each case 08 row is fetched without the
            // cache, so the comparison sees current database values. A changed field fails with a
            // message naming the entity and the field.
            for(FlowerCase08PreparationService.Row row:FlowerCase08PreparationService.recipe()) {
                EntityValue actual=ec.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();
                if(actual==null) throw new IllegalStateException("原08主数据缺失，11不会覆盖或补造。");
                for(Map.Entry<String,Object> field:row.fields().entrySet())
                    if(!FlowerCase07PreparationService.equivalent(field.getValue(),actual.get(field.getKey())))
                        throw new IllegalStateException("原08主数据发生变化，请先核对："+row.entity()+" / "+field.getKey());
            }
        } finally { if(!disabled) ec.getArtifactExecution().enableAuthz(); ec.destroy(); }
        // Runs only after every check has passed; unless the result reports status "active",
        // nothing below is written.
        Map<String,Object> definition=new CapabilityAuthorizationGovernanceService(ecf).ensureCapability(
                new CapabilityAuthorizationGovernanceService.CapabilityDefinition("procurement.purchase-receipt-governed",
                        "PURCHASE_SHIPMENT_RECEIVE","Receive four original purchase lines atomically through native services",
                        ".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml","commercial-purchase-receipt"));
        if(!"active".equals(definition.get("status"))) throw new IllegalStateException("11收货治理能力未就绪。");
        return new ApprovedApplicationPrincipalRunner(ecf).execute(actor,()->{
            ExecutionContext context=ecf.getExecutionContext();boolean off=context.getArtifactExecution().disableAuthz();
            try {
                // The isolated-database check is repeated in the new context. The fixed 2020-01-01
                // UTC fromDate makes new rows effective at any later run.
                SuiteDemoEnvironment.requireIsolatedDatabase(ecf,context);String group="MB74_PURCHASE_RECEIVE_OPERATOR";Timestamp from=Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"));
                if(context.getEntity().find("cyrono.security.UserGroup").condition("userGroupId",group).one()==null)
                    PurchaseOrderService.call(context,"create#cyrono.security.UserGroup",Map.of("userGroupId",group,"description","Isolated demo purchase receiving only"));
                // The membership lookup has no date filter, so any existing membership row counts.
                // The permission lookup below counts only rows that pass the fromDate/thruDate
                // filter.
                if(context.getEntity().find("cyrono.security.UserGroupMember").condition("userGroupId",group).condition("userId",actor).count()==0)
                    PurchaseOrderService.call(context,"create#cyrono.security.UserGroupMember",Map.of("userGroupId",group,"userId",actor,"fromDate",from));
                if(context.getEntity().find("cyrono.security.UserGroupPermission").condition("userGroupId",group).condition("userPermissionId","PURCHASE_SHIPMENT_RECEIVE").conditionDate("fromDate","thruDate",null).count()==0)
                    PurchaseOrderService.call(context,"create#cyrono.security.UserGroupPermission",Map.of("userGroupId",group,"userPermissionId","PURCHASE_SHIPMENT_RECEIVE","fromDate",from));
                for(Row row:recipe()) {
                    EntityValue old=context.getEntity().find(row.entity()).condition(row.key()).useCache(false).one();
                    // A new row is built from the key fields first and the recipe fields after.
                    // For the FacilityLocationType row this gives facilityId, locationTypeEnumId
                    // and autoStatusId. Existing rows are never updated.
                    if(old==null){LinkedHashMap<String,Object> values=new LinkedHashMap<>(row.key());values.putAll(row.fields());PurchaseOrderService.call(context,"create#"+row.entity(),values);}
                    else for(Map.Entry<String,Object> field:row.fields().entrySet()) if(!FlowerCase07PreparationService.equivalent(field.getValue(),old.get(field.getKey())))
                        throw new IllegalStateException("11配置不符，不覆盖现有库位。");
                }
                // The flags are fixed and are the same whether rows were created or already
                // existed.
                return Map.<String,Object>of("schemaVersion","magicball.flower-case11-preparation/v1","businessMutationPerformed",false,"shipmentDispatched",false,"inventoryReset",false,"originalPurchaseRetained",true);
            } finally { if(!off) context.getArtifactExecution().enableAuthz(); }
        });
    }
    record Row(String entity,Map<String,Object> key,Map<String,Object> fields) {}
    // Locations and location types this case needs; existing rows must already match.
    static List<Row> recipe(){return List.of(
        new Row("mantle.facility.FacilityLocation",Map.<String,Object>of("facilityId","MB74_WAREHOUSE","locationSeqId","01010101"),Map.<String,Object>of("locationTypeEnumId","FltPick")),
        new Row("mantle.facility.FacilityLocation",Map.<String,Object>of("facilityId","MB74_WAREHOUSE","locationSeqId","0801"),Map.<String,Object>of("locationTypeEnumId","FltReceiving")),
        new Row("mantle.facility.FacilityLocationType",Map.<String,Object>of("facilityId","MB74_WAREHOUSE","locationTypeEnumId","FltReceiving"),Map.<String,Object>of("autoStatusId","AstOnHold")));}
}
