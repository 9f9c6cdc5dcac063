/*
 * Packs a quantity of one component product into a shipment's assembly work effort by issuing
 * inventory against the shipment's assembly items. The public method locks the shipment and checks
 * its status. It checks that the component is in the bill of materials of each candidate assembly
 * and makes sure an assembly work effort exists. For each assembly it then issues inventory in
 * three tiers: existing reservations, then a named asset, then any available asset. All state
 * passes through the shared context map, which the private helpers read and write; errors go to
 * the message facade while an empty map is returned.
 */
package org.cyrono.impl.service.mantle.shipment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class ShipmentAssemblyPackingJava {
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final BigDecimal ONE = new BigDecimal("1.0");
    /**
     * Statuses in which packing is refused; a shipment in any other status proceeds.
     */
    private static final Set<String> CLOSED = Set.of("ShipPacked", "ShipShipped", "ShipDelivered", "ShipRejected", "ShipCancelled");

    private ShipmentAssemblyPackingJava() {
    }

    /**
     * Reads its inputs from the context: shipmentId, productId and quantity, and optionally
     * assemblyProductId, assetId, packDate and forceIssueOther. The outcome is only side effects
     * and messages, since every path returns an empty map.
     */
    public static Map<String, Object> packShipmentAssemblyComponent(final ExecutionContext executionContext) {
        Map<String, Object> c = executionContext.getContext();
        // The whole context is the lookup condition, so shipmentId in context selects the row. The
        // row lock makes concurrent packs of the same shipment wait on each other. findOne merges
        // the row into a map the caller already put under shipment, or stores it there.
        EntityValue shipment = executionContext.getEntity().find("mantle.shipment.Shipment").forUpdate(true).condition(c).one(); findOne(c, "shipment", shipment);
        Object status = get(c.get("shipment"), "statusId"); if (status instanceof String s && CLOSED.contains(s)) return error(executionContext, "Cannot pack Shipment ${shipmentId} in status ${shipment.status?.description ?: shipment.statusId}");
        // a shipment not yet picked moves to ShipPicked before packing starts
        if (("ShipInput".equals(status) || "ShipScheduled".equals(status))) if (!call(executionContext,c,"update#mantle.shipment.Shipment",fields("shipmentId",c.get("shipmentId"),"statusId","ShipPicked"),null)) return Map.of();
        // Component lines are shipment items of the pick-assembly type whose current manufacturing
        // bill of materials includes the requested component. Each row carries the assembly
        // productId, the item quantity and the componentQuantity per assembly, ordered by assembly
        // product.
        EntityList components = executionContext.getEntity().find("mantle.shipment.ShipmentItemAssocView").orderBy("productId").conditionDate("fromDate","thruDate",null).condition("shipmentId",c.get("shipmentId")).condition("toProductId",c.get("productId")).condition("itemProductTypeEnumId","PtPickAssembly").condition("productAssocTypeEnumId","PatMfgBom").list(); c.put("componentItemList",components); findOne(c,"componentProduct",executionContext.getEntity().find("mantle.product.Product").useCache(true).condition("productId",c.get("productId")).one());
        Collection<Object> assemblyIds;
        // Without an explicit assembly, every assembly using this component is a candidate. The
        // TreeSet drops duplicate assembly ids and sorts them, so issuing visits assemblies in
        // product id order.
        if (!truth(c.get("assemblyProductId"))) { if (components.isEmpty()) return error(executionContext,"No assembly product found for component ${ec.resource.expand('ProductNameTemplate', null, componentProduct)} on Shipment ${shipmentId}"); assemblyIds=new TreeSet<>(); for (EntityValue component:components) assemblyIds.add(component.get("productId")); }
        else { findOne(c,"assemblyProduct",executionContext.getEntity().find("mantle.product.Product").useCache(true).condition("productId",c.get("assemblyProductId")).one()); findOne(c,"shipmentItem",executionContext.getEntity().find("mantle.shipment.ShipmentItem").condition("shipmentId",c.get("shipmentId")).condition("productId",c.get("assemblyProductId")).one()); if (c.get("shipmentItem")==null) return error(executionContext,"Assembly product ${ec.resource.expand('ProductNameTemplate', null, assemblyProduct)} not found on Shipment ${shipmentId}"); List<Map<String,Object>> verified=matching(components,c.get("assemblyProductId")); c.put("verifyItemList",verified); if(verified.isEmpty()) return error(executionContext,"Product ${ec.resource.expand('ProductNameTemplate', null, componentProduct)} is not a component of assembly product ${ec.resource.expand('ProductNameTemplate', null, assemblyProduct)}"); assemblyIds=new ArrayList<>(); assemblyIds.add(c.get("assemblyProductId")); }
        // Kept in context for the final shortfall message.
        c.put("allAssemblyProductIds",assemblyIds);
        // A named asset is locked and loaded into context. It must hold the same product with at
        // least the requested quantity on hand, because the second issuing tier draws from it.
        if (truth(c.get("assetId"))) { refreshAsset(executionContext,c); if(c.get("asset")==null) return error(executionContext,"Asset ${assetId} not found, not packing"); if(!JavaValueComparison.equal(c.get("productId"),get(c.get("asset"),"productId"))) return error(executionContext,"Asset product ${asset.productId} is not the same as shipment assembly component ${ec.resource.expand('ProductNameTemplate', null, componentProduct)}, not packing"); if(gt(c.get("quantity"),get(c.get("asset"),"quantityOnHandTotal"))) return error(executionContext,"Quantity specified ${ec.l10n.format(quantity, null)} is greater than asset ${assetId} quantity on hand ${ec.l10n.format(asset.quantityOnHandTotal, null)}, not packing"); }
        // Reuses the shipment's assembly work effort or creates one; every issuance below is
        // recorded against this id.
        c.put("assemblyWorkEffortId",get(c.get("shipment"),"assemblyWorkEffortId")); if(!truth(c.get("assemblyWorkEffortId"))){ if(!call(executionContext,c,"mantle.work.ManufacturingServices.create#ShipmentAssemblyWorkEffort",fields("shipmentId",c.get("shipmentId")),"createWeOut"))return Map.of(); c.put("assemblyWorkEffortId",get(c.get("createWeOut"),"assemblyWorkEffortId")); }
        // The component total the shipment needs is the sum of item quantity times
        // componentQuantity, with quantity defaulting to zero and componentQuantity to one. For
        // example, items of 3 and 2 with componentQuantity 4 and 1 need 3*4 + 2*1 = 14. The total
        // stays null when there are no component lines.
        BigDecimal required=null; for(EntityValue component:components){BigDecimal quantity=decimalOr(component.get("quantity"),ZERO).multiply(decimalOr(component.get("componentQuantity"),ONE)); required=required==null?quantity:required.add(quantity);} c.put("shipmentTotalQuantity",required);
        // Sums what has already been issued of this component to the work effort; the sum stays
        // null when nothing has been issued.
        EntityList issued=executionContext.getEntity().find("mantle.product.issuance.AssetIssuance").condition("workEffortId",c.get("assemblyWorkEffortId")).condition("productId",c.get("productId")).list(); c.put("assemblyIssuanceList",issued); BigDecimal issuedQuantity=null; for(EntityValue issuance:issued){BigDecimal quantity=(BigDecimal)issuance.get("quantity"); issuedQuantity=issuedQuantity==null?quantity:issuedQuantity.add(quantity);} c.put("assemblyQuantity",issuedQuantity);
        // Refuses a repeat pack once the issued quantity meets the requirement, for example 14
        // issued of 14 needed.
        if(JavaValueComparison.greaterThanOrEqual(issuedQuantity,required)) return error(executionContext,"Already packed, assembly has ${ec.l10n.format(assemblyQuantity, null)} out of ${ec.l10n.format(shipmentTotalQuantity, null)} of component ${ec.resource.expand('ProductNameTemplate', null, componentProduct)}");
        // quantityRemaining is the running balance that every issuing tier draws down; reduce
        // keeps it from going below zero.
        c.put("quantityRemaining",c.get("quantity"));
        // For each assembly and each of its order item sources, the cap is the source quantity
        // times the componentQuantity of the first matching bill-of-materials line. A source of 2
        // assemblies needing 4 each allows up to 8 components. curSisQtyRemaining is the smaller
        // of that cap and the overall balance, and both loops stop once the balance reaches zero.
        for(Object assemblyId:assemblyIds){ c.put("assemblyProductId",assemblyId); if(zero(c.get("quantityRemaining"))) break; EntityList sources=executionContext.getEntity().find("mantle.shipment.ShipmentItemSource").orderBy("orderId,orderItemSeqId").condition("shipmentId",c.get("shipmentId")).condition("productId",assemblyId).list(); c.put("sisList",sources); for(EntityValue source:sources){ c.put("shipmentItemSource",source); if(zero(c.get("quantityRemaining"))) break; List<Map<String,Object>> associations=matching(components,assemblyId); c.put("curComponentAssocList",associations); Object max=source.get("quantity"); if(!associations.isEmpty()){max=((BigDecimal)max).multiply(decimalOr(associations.get(0).get("componentQuantity"),ONE)); c.put("sisMaxQty",max);} c.put("curSisQtyRemaining",gt(c.get("quantityRemaining"),max)?max:c.get("quantityRemaining"));
            // First tier: reservations on the source's order item for this component that still
            // have unissued quantity, limited to the named asset when one is given.
            EntityFind query=executionContext.getEntity().find("mantle.product.issuance.AssetReservation").orderBy("assetId").condition("orderId",source.get("orderId")).condition("orderItemSeqId",source.get("orderItemSeqId")).condition("quantityNotIssued",EntityCondition.NOT_EQUAL,ZERO).condition("productId",c.get("productId")); if(truth(c.get("assetId"))) query.condition("assetId",c.get("assetId")); EntityList reservations=query.list(); c.put("assetReservationList",reservations);
            // Each reservation issues the smaller of its unissued quantity and the source's
            // remaining cap. With 5 unissued against a cap of 8 it issues 5, leaving 3 for the
            // next reservation. Both balances are reduced before the service call, and
            // non-positive amounts are skipped.
            for(EntityValue reservation:reservations){c.put("assetReservation",reservation); Object quantity=gt(reservation.get("quantityNotIssued"),c.get("curSisQtyRemaining"))?c.get("curSisQtyRemaining"):reservation.get("quantityNotIssued"); c.put("quantityToIssue",quantity); if(JavaValueComparison.lessThanOrEqual(quantity,ZERO)) continue; reduce(c,"curSisQtyRemaining",quantity); reduce(c,"quantityRemaining",quantity); if(!call(executionContext,c,"mantle.product.AssetServices.issue#AssetReservation",fields("assetReservation",reservation,"workEffortId",c.get("assemblyWorkEffortId"),"issuedDate",c.get("packDate"),"quantity",quantity),null))return Map.of();}
        }
        // Second tier, only when an asset is loaded: the remaining balance, capped by the asset's
        // on-hand total, is issued per source. Each source first displaces other reservations on
        // that asset for its order item, then issues the asset straight to the work effort. The
        // asset is reloaded after each source so the next call sees its updated quantities.
        if(truth(c.get("quantityRemaining")) && c.get("asset")!=null){ Object onHand=get(c.get("asset"),"quantityOnHandTotal"); c.put("assetQuantityRemaining",gt(onHand,c.get("quantityRemaining"))?c.get("quantityRemaining"):onHand); for(EntityValue source:sources){c.put("shipmentItemSource",source); Object quantity=gt(source.get("quantity"),c.get("assetQuantityRemaining"))?c.get("assetQuantityRemaining"):source.get("quantity"); c.put("quantityToIssue",quantity); reduce(c,"assetQuantityRemaining",quantity); reduce(c,"quantityRemaining",quantity); if(!call(executionContext,c,"mantle.product.AssetServices.displace#AssetReservations",fields("assetId",c.get("assetId"),"orderId",source.get("orderId"),"orderItemSeqId",source.get("orderItemSeqId"),"quantity",quantity),null))return Map.of(); if(!call(executionContext,c,"mantle.product.AssetServices.issue#AssetToWorkEffort",fields("assetId",get(c.get("asset"),"assetId"),"asset",c.get("asset"),"workEffortId",c.get("assemblyWorkEffortId"),"quantity",quantity,"issuedDate",c.get("packDate"),"noOriginFacility","ignore"),null))return Map.of(); refreshAsset(executionContext,c);} }
        // Last tier: each source asks the issuing service to cover the whole remaining balance
        // from any asset, and the quantityRemaining the service reports becomes the new balance.
        if(truth(c.get("quantityRemaining"))){ for(EntityValue source:sources){c.put("shipmentItemSource",source); if(zero(c.get("quantityRemaining"))) break; if(!call(executionContext,c,"mantle.product.AssetServices.issue#AnyAssetForShipmentItemSource",fields("shipmentItemSourceId",source.get("shipmentItemSourceId"),"quantity",c.get("quantityRemaining"),"issuedDate",c.get("packDate"),"workEffortId",c.get("assemblyWorkEffortId"),"workEffortOnly",true,"forceIssueOther",c.get("forceIssueOther")),"issueAnyOut"))return Map.of(); c.put("quantityRemaining",get(c.get("issueAnyOut"),"quantityRemaining"));}}
        }
        // A balance left after every assembly means inventory could not cover the request, so
        // nothing is produced.
        if(truth(c.get("quantityRemaining"))) return error(executionContext,"Could not pack and issue ${quantityRemaining} of ${quantity}, inventory not available, not packing (component ${productId} assemblies ${allAssemblyProductIds})");
        // With the issuances in place, assemblies whose components are all issued can be received
        // as produced.
        if(!call(executionContext,c,"mantle.work.ManufacturingServices.produce#AvailableAssemblies",fields("workEffortId",c.get("assemblyWorkEffortId"),"shipmentId",c.get("shipmentId"),"receivedDate",c.get("packDate")),null))return Map.of();
        // The work effort is marked complete only when every estimated output has been produced;
        // the result of this last update is not checked.
        if(!call(executionContext,c,"mantle.work.ManufacturingServices.get#ProducedProductComplete",fields("workEffortId",c.get("assemblyWorkEffortId")),"producedCompleteOut"))return Map.of(); if(truth(get(c.get("producedCompleteOut"),"allEstimatedProduced"))){ call(executionContext,c,"update#mantle.work.effort.WorkEffort",fields("workEffortId",c.get("assemblyWorkEffortId"),"statusId","WeComplete","actualCompletionDate",executionContext.getUser().getNowTimestamp()),null); }
        return Map.of();
    }

    /**
     * refreshAsset reloads the asset under a row lock using the whole context as the condition, so
     * the assetId in context selects it. reduce subtracts a quantity from a context balance but
     * never goes below zero: 8 minus 5 gives 3, while 3 minus 5 gives zero.
     */
    private static void refreshAsset(ExecutionContext executionContext, Map<String,Object> c){EntityValue value=executionContext.getEntity().find("mantle.product.asset.Asset").forUpdate(true).condition(c).one(); findOne(c,"asset",value);}    private static void reduce(Map<String,Object> c,String field,Object quantity){Object current=c.get(field); c.put(field, gt(current,quantity)?((BigDecimal)current).subtract((BigDecimal)quantity):ZERO);}
    /**
     * decimalOr uses the fallback whenever the value is not truthy. error adds the expanded
     * message to the message facade and returns an empty map for the caller to return. matching
     * copies the component list and keeps only the lines of one assembly product. fields builds an
     * ordered map from alternating key and value arguments. call runs a service synchronously and
     * stores or merges its output under outputToken. It reports failure when any error message
     * exists, including one added before the call. findOne merges into a plain map already under
     * the token, otherwise replaces the entry.
     */
    private static BigDecimal decimalOr(Object value,BigDecimal fallback){return truth(value)?(BigDecimal)value:fallback;} private static Object get(Object map,String field){return ((Map)map).get(field);} private static boolean truth(Object value){return JavaTemplateExpander.truth(value);} private static boolean zero(Object value){return JavaValueComparison.equal(value,ZERO);} private static boolean gt(Object left,Object right){return JavaValueComparison.greaterThan(left,right);} private static Map<String,Object> error(ExecutionContext executionContext,String message){executionContext.getMessage().addError(executionContext.getResource().expand(message,"")); return Map.of();} private static List<Map<String,Object>> matching(EntityList components,Object assemblyId){List<Map<String,Object>> list=new ArrayList<>(components); CollectionUtilities.filterMapList((List)list,fields("productId",assemblyId)); return list;} private static Map<String,Object> fields(Object... values){Map<String,Object> map=new LinkedHashMap<>(); for(int i=0;i<values.length;i+=2)map.put((String)values[i],values[i+1]); return map;} private static boolean call(ExecutionContext executionContext,Map<String,Object> c,String name,Map<String,Object> input,String outputToken){Map<String,Object> out=executionContext.getService().sync().name(name).parameters(input).call(); if(outputToken!=null){if(c.get(outputToken)!=null){if(truth(out))((Map)c.get(outputToken)).putAll(out);}else c.put(outputToken,out);} return !executionContext.getMessage().hasError();} private static void findOne(Map<String,Object> c,String token,EntityValue value){if(c.get(token) instanceof Map&&!(c.get(token) instanceof EntityValue)){if(truth(value))((Map)c.get(token)).putAll(value);} else c.put(token,value);} 
}
