/*
 * Prepares case 17's purchase invoice approval and adjustment without changing business data. In a
 * context that is discarded afterwards, with authorization off, it checks the isolated database
 * and that the mb74.finance account has MB74_ORG_RETAIL rights and PURCHASE_SHIPMENT_RECEIVE.
 * Capabilities for INVOICE_APPROVE and MB_PURCHASE_INVOICE_ADJUST must both be active. Then, as
 * that account, it adds an approver group holding both permissions, plus the account's membership,
 * each only when missing.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityValue;

public final class FlowerCase17PreparationService {
    private final ExecutionContextFactory ecf;
    private final FlowerDemoSetupService foundation;
    public FlowerCase17PreparationService(ExecutionContextFactory ecf,FlowerDemoSetupService f){this.ecf=ecf;this.foundation=f;}
    public synchronized Map<String,Object> prepare(){
        if(!Boolean.TRUE.equals(foundation.status().get("ready")))throw new IllegalStateException("请先连接原鲜花演示项目。");
        ExecutionContext ec=ecf.getExecutionContext();boolean disabled=ec.getArtifactExecution().disableAuthz();String actor;
        // Unlike cases 11 and 14, a missing account yields an empty actor rather than an immediate
        // error, and the account lookup bypasses the cache. The empty actor then goes through the
        // same rights and permission checks. No case 08 master-data comparison is made here.
        try{SuiteDemoEnvironment.requireIsolatedDatabase(ecf,ec);EntityValue user=ec.getEntity().find("cyrono.security.UserAccount").condition("username","mb74.finance").useCache(false).one();actor=user==null?"":user.getString("userId");if(!CommercialLedgerService.authorized(ec,actor,"MB74_ORG_RETAIL",true)||!SuiteAccountAuthorization.hasPermission(ec,actor,"PURCHASE_SHIPMENT_RECEIVE",false))throw new IllegalStateException("请使用已完成场景11准备的原财务账户。");}finally{if(!disabled)ec.getArtifactExecution().enableAuthz();ec.destroy();}
        // Each capability result must report status "active". The adjustment capability is
        // registered only after the approval capability passes.
        Map<String,Object> capability=new CapabilityAuthorizationGovernanceService(ecf).ensureCapability(new CapabilityAuthorizationGovernanceService.CapabilityDefinition("procurement.purchase-invoice-approval-governed","INVOICE_APPROVE","Approve one receipt-created purchase invoice",".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml","commercial-purchase-invoice-approval"));
        if(!"active".equals(capability.get("status")))throw new IllegalStateException("采购发票审批能力未就绪。");
        Map<String,Object> adjustment=new CapabilityAuthorizationGovernanceService(ecf).ensureCapability(new CapabilityAuthorizationGovernanceService.CapabilityDefinition("procurement.purchase-invoice-adjustment-governed","MB_PURCHASE_INVOICE_ADJUST","Adjust the original approved purchase invoice",".sce/dsl/runtime-contracts/scene-command-protocol.dsl.yaml","commercial-purchase-invoice-adjustment"));
        if(!"active".equals(adjustment.get("status")))throw new IllegalStateException("采购发票调整能力未就绪。");
        // Both permission rows and the membership count only when they pass the fromDate/thruDate
        // filter. A row outside that window does not count, so a new one is created with the fixed
        // 2020-01-01 UTC fromDate. Permissions are added before the membership. The result carries
        // only the schema version and a false mutation flag.
        return new ApprovedApplicationPrincipalRunner(ecf).execute(actor,()->{ExecutionContext context=ecf.getExecutionContext();boolean off=context.getArtifactExecution().disableAuthz();try{SuiteDemoEnvironment.requireIsolatedDatabase(ecf,context);String group="MB74_PURCHASE_INVOICE_APPROVER";Timestamp from=Timestamp.from(Instant.parse("2020-01-01T00:00:00Z"));if(context.getEntity().find("cyrono.security.UserGroup").condition("userGroupId",group).one()==null)PurchaseOrderService.call(context,"create#cyrono.security.UserGroup",Map.of("userGroupId",group,"description","Isolated flower invoice approval"));if(context.getEntity().find("cyrono.security.UserGroupPermission").condition("userGroupId",group).condition("userPermissionId","INVOICE_APPROVE").conditionDate("fromDate","thruDate",null).count()==0)PurchaseOrderService.call(context,"create#cyrono.security.UserGroupPermission",Map.of("userGroupId",group,"userPermissionId","INVOICE_APPROVE","fromDate",from));if(context.getEntity().find("cyrono.security.UserGroupPermission").condition("userGroupId",group).condition("userPermissionId","MB_PURCHASE_INVOICE_ADJUST").conditionDate("fromDate","thruDate",null).count()==0)PurchaseOrderService.call(context,"create#cyrono.security.UserGroupPermission",Map.of("userGroupId",group,"userPermissionId","MB_PURCHASE_INVOICE_ADJUST","fromDate",from));if(context.getEntity().find("cyrono.security.UserGroupMember").condition("userGroupId",group).condition("userId",actor).conditionDate("fromDate","thruDate",null).count()==0)PurchaseOrderService.call(context,"create#cyrono.security.UserGroupMember",Map.of("userGroupId",group,"userId",actor,"fromDate",from));return Map.<String,Object>of("schemaVersion","magicball.flower-case17-preparation/v1","businessMutationPerformed",false);}finally{if(!off)context.getArtifactExecution().enableAuthz();}});}
}
