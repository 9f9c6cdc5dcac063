/*
 * Reserves inventory assets for an order item and creates ad hoc product assets, both working on
 * the shared execution context map, where intermediate values are also stored for later steps and
 * services. reserveAssetForOrderItem runs a Reservation, which locks the order item, checks
 * product type, item type and order statuses, and works out the quantity still to reserve. It then
 * locks candidate assets in three passes: explicitly named assets, assets at pick locations and
 * assets at other locations. Next it creates a reservation and a negative availability detail per
 * locked asset, splits pick assemblies into component reservations through a recursive service
 * call, and books any shortfall against an empty or ad hoc asset. Errors are read from the message
 * facade after service calls, and most steps stop at the first one.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Both entry points take the execution context as their only input; callers put parameters into
 * the context and can read intermediate results back from it.
 */
public final class OrderItemAssetReservationJava {
    /**
     * Prefix joined to the short names passed to call to form full service names.
     */
    private static final String SERVICES = "mantle.product.AssetServices.";
    private static final String ASSET = "mantle.product.asset.Asset";
    private static final String RESERVATION = "mantle.product.issuance.AssetReservation";
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final BigDecimal ONE = new BigDecimal("1.0");

    private OrderItemAssetReservationJava() {}

    /**
     * Results are left in the context and the message facade; the returned map is always empty.
     */
    public static Map<String, Object> reserveAssetForOrderItem(ExecutionContext ec) { new Reservation(ec).run(); return Map.of(); }
    /**
     * Creates an asset for the context product with zero quantity totals, filling type, status and
     * cost from defaults or an earlier asset, and returns its assetId, or an empty map if any
     * error has been recorded.
     */
    public static Map<String, Object> createProductAssetAdHoc(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue product = ec.getEntity().find("mantle.product.Product").useCache(true).condition(c).one(); c.put("product",product);
        // A product without an asset type is treated as inventory, which defaults the status to
        // AstAvailable; other types default to AstInStorage unless the caller gave a statusId.
        Object assetType = or(product.get("assetTypeEnumId"),"AstTpInventory"); c.put("assetTypeEnumId",assetType);
        c.put("statusId",or(c.get("statusId"),"AstTpInventory".equals(assetType)?"AstAvailable":"AstInStorage"));
        // Without a caller-supplied cost, cost and its currency are copied from the asset with the
        // highest assetId for the same product and facility, and owner when given; with no such
        // asset the cost stays unset.
        if (!truth(c.get("acquireCost"))) {
            EntityFind f = ec.getEntity().find(ASSET).limit(1).condition("productId",c.get("productId")).condition("facilityId",c.get("facilityId"));
            if (truth(c.get("ownerPartyId"))) f.condition("ownerPartyId",c.get("ownerPartyId"));
            EntityList costs = f.orderBy("-assetId").list(); c.put("costAssetList",costs);
            if (!costs.isEmpty()) { c.put("acquireCost",costs.get(0).get("acquireCost")); c.put("acquireCostUomId",costs.get(0).get("acquireCostUomId")); }
        }
        // The context is copied, so the fixed fields override same-named caller values without
        // changing the context; received and acquired dates both come from createdDate.
        Map<String, Object> input = new LinkedHashMap<>(c); input.putAll(fields("classEnumId",product.get("assetClassEnumId"),"quantityOnHandTotal",0,"availableToPromiseTotal",0,"hasQuantity","Y","receivedDate",c.get("createdDate"),"acquiredDate",c.get("createdDate")));
        Map<String, Object> created = ec.getService().sync().name("create#"+ASSET).parameters(input).call();
        Map<String, Object> output = row(c.get("assetOut"));
        // An assetOut map already in the context is updated in place, so its holder sees the
        // created fields; otherwise the service result itself becomes assetOut.
        if (output != null) { if (created != null) output.putAll(created); } else { output = created; c.put("assetOut", created); }
        if (ec.getMessage().hasError()) return Map.of();
        c.put("assetId",output.get("assetId"));
        return fields("assetId",c.get("assetId"));
    }

    /**
     * Holds the state of one reservation run; run fills the fields in order and the helper methods
     * read them, so the helpers rely on productId, part, owners, pools and baseCondition having
     * been set first.
     */
    private static final class Reservation {
        /**
         * lockedAssets collects row-locked assets in the order they will be reserved; explicitIds
         * keeps the caller's order; ownerIds holds the organization and its rollup parents.
         */
        final ExecutionContext ec; final Map<String, Object> c; final List<EntityValue> lockedAssets = new ArrayList<>(); final List<Object> explicitIds = new ArrayList<>(); final Set<Object> ownerIds = new HashSet<>();
        /**
         * remaining is the quantity still to reserve and drops as reservations are created, while
         * checking is how much more stock the locking passes must find and drops as assets are
         * locked.
         */
        EntityValue item,product,header,part; Map<String, Object> store; Object productId,facilityId,organizationId,policy,allowOtherOwner; Collection<?> poolIds; String assetOrder; Timestamp now; BigDecimal remaining,checking; Map<String, Object> baseCondition,baseFields;
        Reservation(ExecutionContext ec) { this.ec = ec; this.c = ec.getContext(); }

        void run() {
            now = ec.getUser().getNowTimestamp(); c.put("nowTimestamp",now);
            // The item row is selected for update using the context, with its orderId and
            // orderItemSeqId, as condition, so concurrent runs for the same item wait here.
            item = ec.getEntity().find("mantle.order.OrderItem").forUpdate(true).condition(c).one(); c.put("orderItem",item);
            if (item == null) { error("Order Item ${orderId}:${orderItemSeqId} not found"); return; }
            if (truth(c.get("componentProductId"))) log("warn","Component Product "+c.get("componentProductId")+" reserve "+c.get("componentQuantity")+" for OrderItem "+c.get("orderId")+":"+c.get("orderItemSeqId")+" product "+item.get("productId"));
            // A component product overrides the item's product; the pick assembly recursion below
            // passes one.
            productId = or(c.get("componentProductId"),item.get("productId")); c.put("productId",productId);
            if (!truth(productId)) return;
            product = ec.getEntity().find("mantle.product.Product").useCache(true).condition(c).one(); c.put("product",product);
            // Only these four asset-backed product types are reserved; any other type returns with
            // no message.
            if (!Arrays.asList("PtAsset","PtDigitalAsset","PtAssetUse","PtPickAssembly").contains(product.get("productTypeEnumId"))) return;
            EntityList members = ec.getEntity().find("cyrono.basic.EnumGroupMember").useCache(true).condition("enumGroupEnumId","EngItemsProduct").list();
            List<Object> itemTypes = new ArrayList<>(); for (EntityValue member : members) itemTypes.add(member.get("enumId"));
            c.put("productItemTypeEgms",members); c.put("productItemTypes",itemTypes);
            // The item type must be a member of the EngItemsProduct enum group; otherwise nothing
            // is reserved.
            if (!itemTypes.contains(item.get("itemTypeEnumId"))) return;
            header = ec.getEntity().find("mantle.order.OrderHeader").condition(c).one(); c.put("orderHeader",header);
            part = item.findRelatedOne("mantle.order.OrderPart",null,null); c.put("orderPart",part);
            List<String> statuses = Arrays.asList("OrderOpen","OrderRequested","OrderProposed","OrderPlaced","OrderProcessing","OrderApproved","OrderSent","OrderHold"); c.put("resStatusList",statuses);
            // Header and order part must both be in a listed status; the skip is reported as an
            // info message, not an error.
            if (!statuses.contains(header.get("statusId")) || !statuses.contains(part.get("statusId"))) { ec.getMessage().addMessage(ec.getResource().expand("Not reserving, order or part not in status that allows reservation",""),"info"); return; }
            // Removing reservations first means the existing-reservation query below only sees
            // what remains after removal.
            if (truth(c.get("resetReservations"))) { call("remove#OrderItemReservations",c); if (error()) return; }

            // Requested quantity minus issued quantity (item runs only) minus existing
            // reservations. Example: quantity 10, issued 3, reserved 4 leaves 3 to reserve.
            remaining = number(c.get("componentQuantity")!=null?c.get("componentQuantity"):item.get("quantity"));
            if (!truth(c.get("componentProductId"))) {
                EntityList issuances = ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("orderId",c.get("orderId")).condition("orderItemSeqId",c.get("orderItemSeqId")).list(); c.put("assetIssuanceList",issuances);
                for (EntityValue issuance : issuances) remaining = remaining.subtract(number(issuance.get("quantity")));
            }
            EntityFind existingFind = ec.getEntity().find(RESERVATION).condition("orderId",c.get("orderId")).condition("orderItemSeqId",c.get("orderItemSeqId"));
            // For component runs and pick assemblies only reservations of this product count,
            // because the recursion stores component reservations under the same order item with
            // their own productId.
            if (truth(c.get("componentProductId")) || "PtPickAssembly".equals(product.get("productTypeEnumId"))) existingFind.condition("productId",product.get("productId"));
            EntityList existing = existingFind.orderBy("-reservedDate").list(); c.put("existingResList",existing);
            for (EntityValue reservation : existing) remaining = remaining.subtract(number(reservation.get("quantity")));
            c.put("quantityRemaining",remaining);
            // Zero or over-reserved quantity ends the run.
            if (compare(remaining,ZERO) <= 0) return;
            // A store already in the context, as the recursion passes it, is reused; otherwise it
            // comes from the order header.
            store = row(c.get("productStore")); if (store == null) { store = header.findRelatedOne("mantle.product.store.ProductStore",true,null); c.put("productStore",store); }
            if ("AsResOrdNoRes".equals(get(store,"reservationOrderEnumId"))) return;
            // AsResOrdNoRes disables reservation for the store; a store without a policy uses
            // AsResOrdFifoRec, whose enumCode names the asset field that orders candidates,
            // receivedDate when empty.
            policy = or(get(store,"reservationOrderEnumId"),"AsResOrdFifoRec"); c.put("reservationOrderEnumId",policy);
            EntityValue orderEnum = ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId",policy).one(); c.put("resOrderEnum",orderEnum);
            assetOrder = (String) or(get(orderEnum,"enumCode"),"receivedDate"); c.put("assetOrderBy",assetOrder);
            // The order part's facility and vendor take precedence over the store's inventory
            // facility and organization.
            facilityId = or(get(part,"facilityId"),get(store,"inventoryFacilityId")); c.put("inventoryFacilityId",facilityId);
            EntityValue facility = ec.getEntity().find("mantle.facility.Facility").useCache(true).condition("facilityId",facilityId).one(); c.put("inventoryFacility",facility);
            allowOtherOwner = get(facility,"assetAllowOtherOwner"); c.put("assetAllowOtherOwner",allowOtherOwner);
            organizationId = or(get(part,"vendorPartyId"),get(store,"organizationPartyId")); c.put("organizationPartyId",organizationId);
            EntityValue role = ec.getEntity().find("mantle.party.PartyRole").useCache(true).condition("partyId",organizationId).condition("roleTypeId","OrgInternal").one(); c.put("orgPartyRole",role);
            // With neither a store nor a vendor in the OrgInternal role, reservation only proceeds
            // when forceReserve is set.
            if (store == null && role == null) {
                if (!truth(c.get("forceReserve"))) return;
                log("info","Reserving inventory for order "+c.get("orderId")+" item "+c.get("orderItemSeqId")+" with no productStoreId and vendor is not OrgInternal (forceReserve is true)");
            }
            c.put("ownerPartyIdSet",ownerIds);
            if (truth(organizationId)) ownerIds.add(organizationId);
            // Unless the facility allows other owners, current rollup parents join the owner set,
            // so assets owned by a parent organization also qualify in eligible.
            if (truth(organizationId) && !"Y".equals(allowOtherOwner)) {
                EntityList parents = ec.getEntity().find("mantle.party.PartyRelationship").useCache(true).condition("relationshipTypeEnumId","PrtOrgRollup").condition("fromPartyId",organizationId).condition("toPartyId",EntityCondition.IS_NOT_NULL,c.get("toPartyId")).list().filterByDate("fromDate","thruDate",null,false); c.put("parentRelList",parents);
                for (EntityValue parent : parents) ownerIds.add(parent.get("toPartyId"));
            }
            // Pools open to this store, vendor and customer; an empty or missing set later limits
            // candidates to assets without a pool.
            Map<String, Object> pools = merge("poolsOut",call("get#AssetPools",fields("productStoreId",header.get("productStoreId"),"vendorPartyId",get(part,"vendorPartyId"),"customerPartyId",get(part,"customerPartyId"))));
            if (error()) return; poolIds = (Collection<?>) pools.get("assetPoolIdSet"); c.put("assetPoolIdSet",poolIds);
            checking = remaining; c.put("lockedAssetList",lockedAssets); c.put("checkQuantityRemaining",checking);
            // A single assetId and an assetIdList may both be given; their combined order is the
            // order explicit assets are locked in.
            if (truth(c.get("assetId"))) explicitIds.add(c.get("assetId")); if (truth(c.get("assetIdList"))) explicitIds.addAll((Collection<?>) c.get("assetIdList")); c.put("explicitAssetIdList",explicitIds);
            // Explicit assets are locked first and reduce checking, so the later searches only
            // look for what they leave uncovered; a failed displacement ends the run.
            if (!lockExplicit()) return;
            if (compare(checking,ZERO) > 0) {
                baseCondition = fields("productId",productId,"statusId","AstAvailable"); if (truth(facilityId)) baseCondition.put("facilityId",facilityId); c.put("baseAssetCond",baseCondition);
                if (!truth(baseCondition.get("facilityId"))) log("warn","Reserving inventory for order "+c.get("orderId")+" item "+c.get("orderItemSeqId")+" with no facilityId");
                // Lots are chosen first, null meaning any lot, then pick-location assets are
                // locked before assets elsewhere, so pick stock is used first.
                Collection<?> lots = selectLots(); lockAvailable(lots,true); lockAvailable(lots,false);
            }
            baseFields = fields("orderId",c.get("orderId"),"orderItemSeqId",c.get("orderItemSeqId"),"productId",productId); c.put("baseMap",baseFields);
            // Reservations follow lock order: explicit, pick, other; the loop index becomes
            // sequenceNum, so skipped zero-quantity assets still use up a number.
            for (int i = 0; i < lockedAssets.size(); i++) {
                if (compare(remaining,ZERO) <= 0) break;
                EntityValue asset = lockedAssets.get(i); c.put("asset",asset);
                // Each asset gets at most its available-to-promise total. Example: ATP 4 with 6
                // remaining reserves 4 and leaves 2 for the next asset.
                BigDecimal quantity = lesser(number(asset.get("availableToPromiseTotal")),remaining); c.put("quantityToReserve",quantity);
                if (compare(quantity,ZERO) == 0) continue;
                remaining = remaining.subtract(quantity); c.put("quantityRemaining",remaining);
                if (compare(quantity,ZERO) < 0) { error("In reserve#AssetForOrderItem (with assets found) got negative quantityToReserve ${quantityToReserve}"); return; }
                if (!createReservation(asset.get("assetId"),quantity,ZERO,i)) return;
            }
            // Stock still missing for a pick assembly is reserved as its components instead, one
            // recursive service call per current manufacturing BOM association, after which the
            // assembly shortfall is cleared.
            if (compare(remaining,ZERO) > 0 && "PtPickAssembly".equals(product.get("productTypeEnumId"))) {
                EntityList associations = ec.getEntity().find("mantle.product.ProductAssoc").conditionDate("fromDate","thruDate",null).condition("productId",product.get("productId")).condition("productAssocTypeEnumId","PatMfgBom").list(); c.put("assocList",associations);
                for (EntityValue association : associations) {
                    c.put("assoc",association);
                    if (Objects.equals(association.get("productId"),association.get("toProductId"))) { error("Pick Assembly Product ${assoc.productId} has itself for a component product, remove the Manufacturing BOM Association"); return; }
                    // Component quantity is the association quantity, 1 when unset, times the
                    // shortfall. Example: 2 per assembly with 3 short asks for 6; store and
                    // forceReserve are passed on so the recursion follows the same rules.
                    call("reserve#AssetForOrderItem",fields("orderId",c.get("orderId"),"orderItemSeqId",c.get("orderItemSeqId"),"productStore",store,"forceReserve",c.get("forceReserve"),"componentProductId",association.get("toProductId"),"componentQuantity",number(or(association.get("quantity"),ONE)).multiply(remaining)));
                    if (error()) return;
                }
                remaining = ZERO; c.put("quantityRemaining",remaining);
            }
            // Whatever is still unreserved is booked as a shortage.
            if (compare(remaining,ZERO) > 0) createShortage();
        }

        /**
         * Returns false only when displacing other reservations fails; ids not found, assets
         * without on-hand quantity and assets in pools closed to the order are skipped.
         */
        boolean lockExplicit() {
            if (explicitIds.isEmpty()) return true;
            EntityList assets = ec.getEntity().find(ASSET).condition("assetId",EntityCondition.IN,explicitIds).condition("productId",productId).condition("quantityOnHandTotal",EntityCondition.GREATER_THAN,ZERO).list(); c.put("explicitAssetList",assets);
            // The IN query returns rows in no set order, so they are rearranged to follow
            // explicitIds; ids with no matching row drop out.
            List<EntityValue> sorted = new ArrayList<>(); for (Object id : explicitIds) for (EntityValue asset : assets) if (Objects.equals(id,asset.get("assetId"))) { sorted.add(asset); break; } c.put("sortedExplicitAssetList",sorted);
            for (EntityValue candidate : sorted) {
                if (compare(checking,ZERO) <= 0) break; c.put("checkAsset",candidate);
                // A pool outside the order's pools skips the asset with a danger message rather
                // than an error, so the run continues with the next one.
                if (truth(candidate.get("assetPoolId")) && !poolIds.contains(candidate.get("assetPoolId"))) { ec.getMessage().addMessage(ec.getResource().expand("Not reserving specified asset ${checkAsset.assetId} in pool ${checkAsset.assetPoolId} which is not available to this order",""),"danger"); continue; }
                EntityValue asset = lock(candidate.get("assetId")); BigDecimal quantity = lesser(number(asset.get("quantityOnHandTotal")),checking); c.put("quantityToReserve",quantity);
                // Explicit assets are measured by on-hand quantity, not ATP: when more is wanted
                // than is available, displace#AssetReservations is called with the full wanted
                // quantity and the asset is locked again so its totals are reread.
                if (compare(quantity,number(asset.get("availableToPromiseTotal"))) > 0) { call("displace#AssetReservations",fields("assetId",asset.get("assetId"),"orderId",c.get("orderId"),"orderItemSeqId",c.get("orderItemSeqId"),"quantity",quantity)); if (error()) return false; asset = lock(asset.get("assetId")); }
                if (compare(quantity,ZERO) > 0) { checking = checking.subtract(quantity); c.put("checkQuantityRemaining",checking); lockedAssets.add(asset); }
            }
            return true;
        }

        /**
         * Returns the lot ids the search is limited to, or null for no limit; lot rules only apply
         * when the order part has a customer whose CustomerSingleLot or CustomerNewerInventory
         * setting is on.
         */
        Collection<?> selectLots() {
            c.put("lotsToUse",null); c.put("singleLot",false); c.put("newerInventory",false); boolean single=false,newer=false;
            if (truth(part.get("customerPartyId"))) { single = setting("CustomerSingleLot"); c.put("singleLot",single); newer = setting("CustomerNewerInventory"); c.put("newerInventory",newer); }
            if (!single && !newer) return null; Object newerThan=null;
            if (newer) {
                // For newer inventory, the most recently issued lot to this customer sets a floor:
                // its expiration date, or expected end of life when that is empty.
                EntityList issuedLots = ec.getEntity().find("mantle.product.issuance.AssetIssuanceLotSummary").limit(1).condition("toPartyId",part.get("customerPartyId")).condition("productId",productId).selectField("expirationDate,expectedEndOfLife").orderBy("-issuedDate").list(); c.put("issuanceLotList",issuedLots);
                if (!issuedLots.isEmpty()) newerThan=or(issuedLots.get(0).get("expirationDate"),issuedLots.get(0).get("expectedEndOfLife"));
            }
            c.put("newerThanExpireDate",newerThan); EntityFind lotFind = eligible("mantle.product.asset.AssetLotSummary");
            if (truth(newerThan)) lotFind.condition("expirationDate",EntityCondition.GREATER_THAN_EQUAL_TO,newerThan);
            // Ascending ATP order lets the single-lot scan find the smallest lot that covers the
            // whole quantity.
            EntityList lots = lotFind.selectField("lotId,availableToPromiseTotal,manufacturedDate,expirationDate").orderBy("availableToPromiseTotal").list(); BigDecimal available=ZERO;
            for (EntityValue lot : lots) available=available.add(number(lot.get("availableToPromiseTotal"))); c.put("availableFoundByLot",available);
            // If lots at or past the floor cannot cover the quantity, the floor is dropped and all
            // eligible lots are reread, by ATP for single-lot customers or by expiration date
            // otherwise, so the pick from the end takes the latest-expiring lots first.
            if (compare(available,checking) < 0 && newerThan != null) { String retryOrder = single?"availableToPromiseTotal":"expirationDate"; c.put("lotRetryOrderBy",retryOrder); lots=eligible("mantle.product.asset.AssetLotSummary").selectField("lotId,availableToPromiseTotal,manufacturedDate,expirationDate").orderBy(retryOrder).list(); }
            c.put("lotSummaryList",lots); if (lots.isEmpty()) return null; Object singleId=null;
            // Example: needing 6 from lots with ATP 2, 7 and 9 picks the 7 lot; when no lot is
            // large enough, several lots are taken below.
            if (single) for (EntityValue lot : lots) if (compare(number(lot.get("availableToPromiseTotal")),checking) >= 0) { singleId=lot.get("lotId"); break; }
            // Example for several lots: needing 10 from lots with ATP 2, 5, 8 takes 8, then 5, and
            // stops at -3; if all lots together fall short, every lot is taken.
            c.put("singleLotId",singleId); List<Object> selected=new ArrayList<>();
            // without a single lot, take lots from the end of the list until the quantity is covered
            if (!truth(singleId)) { BigDecimal quantity=checking; for (int i=lots.size()-1;i>=0;i--) { EntityValue lot=lots.get(i); quantity=quantity.subtract(number(lot.get("availableToPromiseTotal"))); selected.add(lot.get("lotId")); if (compare(quantity,ZERO) <= 0) break; } } else selected.add(singleId);
            c.put("lotsToUse",selected); log("warn","Order "+c.get("orderId")+" Lots to use: "+selected); return selected;
        }

        /**
         * Locks available assets at pick locations, or at any other location when pick is false,
         * ordered by the policy field with assetId breaking ties, until checking reaches zero;
         * explicit assets and skipAssetIds are excluded and given lots limit the search.
         */
        void lockAvailable(Collection<?> lots, boolean pick) {
            if (compare(checking,ZERO) <= 0) return; EntityFind find=eligible("mantle.product.asset.AssetLocationDetail").condition("availableToPromiseTotal",EntityCondition.GREATER_THAN,ZERO);
            if (!explicitIds.isEmpty()) find.condition("assetId",EntityCondition.NOT_IN,explicitIds); if (truth(c.get("skipAssetIds"))) find.condition("assetId",EntityCondition.NOT_IN,c.get("skipAssetIds")); if (truth(lots)) find.condition("lotId",EntityCondition.IN,lots);
            find.condition("statusId","AstAvailable");
            if (pick) find.condition("locationTypeEnumId","FltPick"); else find.condition(ec.getEntity().getConditionFactory().makeCondition("locationTypeEnumId",EntityCondition.NOT_EQUAL,"FltPick",true));
            EntityList candidates=find.selectField(assetOrder+",assetId").orderBy(assetOrder+",assetId").list(); c.put("checkAssetList",candidates);
            for (EntityValue candidate : candidates) {
                if (compare(checking,ZERO) <= 0) break; EntityValue asset=lock(candidate.get("assetId"));
                // A facility mismatch is only logged and the asset is still used; it can occur
                // when the base condition has no facilityId.
                if (!Objects.equals(facilityId,asset.get("facilityId"))) log("warn","Inventory Facility "+facilityId+" did not match asset "+asset.get("assetId")+" facility "+asset.get("facilityId")+" reserving for order "+c.get("orderId")+" item "+c.get("orderItemSeqId"));
                BigDecimal quantity=lesser(number(asset.get("availableToPromiseTotal")),checking); c.put("quantityToReserve",quantity);
                if (compare(quantity,ZERO) > 0) { checking=checking.subtract(quantity); c.put("checkQuantityRemaining",checking); lockedAssets.add(asset); }
            }
        }

        /**
         * Starts a query on the given entity from the product, status and facility condition;
         * owners are limited only when the facility disallows other owners and the owner set is
         * not empty.
         */
        EntityFind eligible(String entity) {
            EntityFind find=ec.getEntity().find(entity).condition(baseCondition); if (!"Y".equals(allowOtherOwner) && !ownerIds.isEmpty()) find.condition("ownerPartyId",EntityCondition.IN,ownerIds);
            // With no pools open to the order, only assets without a pool qualify.
            if (truth(poolIds)) find.condition(ec.getEntity().getConditionFactory().makeCondition("assetPoolId",EntityCondition.IN,poolIds,true)); else find.condition("assetPoolId",EntityCondition.IS_NULL,c.get("assetPoolId"));
            return find;
        }

        /**
         * Creates the reservation with all of quantity not yet issued, then an asset detail
         * lowering ATP by the same quantity and linked to the new reservation id; returns false if
         * either call recorded an error.
         */
        boolean createReservation(Object assetId, BigDecimal quantity, BigDecimal unavailable, int sequence) {
            // unavailable is zero for stock that was found and equals the quantity for a shortage.
            Map<String, Object> input=new LinkedHashMap<>(baseFields); input.putAll(fields("assetId",assetId,"reservedDate",now,"quantity",quantity,"quantityNotAvailable",unavailable,"quantityNotIssued",quantity,"priority",item.get("priority"),"sequenceNum",sequence,"reservationOrderEnumId",policy));
            Map<String, Object> created=merge("resOut",ec.getService().sync().name("create#"+RESERVATION).parameters(input).call()); if (error()) return false;
            input=new LinkedHashMap<>(baseFields); input.putAll(fields("assetId",assetId,"effectiveDate",now,"availableToPromiseDiff",quantity.negate(),"assetReservationId",created.get("assetReservationId")));
            ec.getService().sync().name("create#mantle.product.asset.AssetDetail").parameters(input).call(); return !error();
        }

        void createShortage() {
            // Reuses a plain available asset of this product, facility and owner, with no pool,
            // location, container or lot, whose ATP is already zero or below, lowest ATP first;
            // otherwise an ad hoc asset is created.
            EntityList assets=ec.getEntity().find(ASSET).limit(1).condition("productId",productId).condition("facilityId",facilityId).condition("ownerPartyId",organizationId).condition("assetPoolId",null).condition("locationSeqId",null).condition("containerId",null).condition("lotId",null).condition("statusId","AstAvailable").condition("hasQuantity","Y").condition("availableToPromiseTotal",EntityCondition.LESS_THAN_EQUAL_TO,ZERO).selectField("assetId").orderBy("availableToPromiseTotal").list(); c.put("existingResAssetList",assets);
            Object assetId=assets.isEmpty()?null:assets.get(0).get("assetId"); c.put("newResAssetId",assetId);
            if (!truth(assetId)) { Map<String, Object> result=merge("assetOut",call("create#ProductAssetAdHoc",fields("productId",productId,"facilityId",facilityId,"ownerPartyId",organizationId,"createdDate",now))); if (error()) return; assetId=result.get("assetId"); c.put("newResAssetId",assetId); }
            // The whole shortfall is reserved as not available, pushing that asset's ATP negative
            // by the same amount. Example: 3 short on an asset at ATP 0 leaves ATP -3.
            createReservation(assetId,remaining,remaining,0);
        }

        /**
         * A setting counts as on only when its value is BlY; a null result counts as off.
         */
        boolean setting(String type) { Map<String, Object> result=ec.getService().sync().name("mantle.party.PartyServices.get#PartySettingValue").parameter("partySettingTypeId",type).parameter("partyId",part.get("customerPartyId")).call(); return "BlY".equals(result==null?null:result.get("settingValue")); }
        /**
         * Rereads the asset with a row lock so the totals used afterwards are current, and also
         * publishes it as asset in the context.
         */
        EntityValue lock(Object assetId) { EntityValue asset=ec.getEntity().find(ASSET).forUpdate(true).condition("assetId",assetId).one(); c.put("asset",asset); return asset; }
        Map<String, Object> call(String name, Map<String, Object> input) { return ec.getService().sync().name(SERVICES+name).parameters(input).call(); }
        /**
         * A map already stored under key is updated in place and returned, so context and caller
         * share one map; otherwise value is stored and returned as is.
         */
        Map<String, Object> merge(String key, Map<String, Object> value) { Map<String, Object> old=row(c.get(key)); if (old!=null){ if(value!=null) old.putAll(value); return old;} c.put(key,value); return value; }
        boolean error() { return ec.getMessage().hasError(); }
        void error(String message) { ec.getMessage().addError(ec.getResource().expand(message,"")); }
        /**
         * warn maps to level 300 and every other level to 400.
         */
        void log(String level, String message) { ec.getLogger().log("warn".equals(level)?300:400,message,null); }
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Falls back whenever truth rejects the value, not only on null.
     */
    private static Object or(Object value, Object fallback) { return truth(value)?value:fallback; }
    private static Object get(Map<String, Object> value, String key) { return value == null ? null : value.get(key); }
    /**
     * Casts without conversion, so the value must already be a BigDecimal or null.
     */
    private static BigDecimal number(Object value) { return (BigDecimal) value; }
    /**
     * Null sorts before any number and equals only null; otherwise compareTo ignores scale, so 0.0
     * equals 0.
     */
    private static int compare(BigDecimal left, BigDecimal right) { return left == null ? right == null ? 0 : -1 : right == null ? 1 : left.compareTo(right); }
    /**
     * Returns right only when left is strictly greater; ties and a null left return left.
     */
    private static BigDecimal lesser(BigDecimal left, BigDecimal right) { return compare(left,right)>0?right:left; }
    @SuppressWarnings("unchecked") private static Map<String, Object> row(Object value) { return (Map<String, Object>) value; }
    /**
     * Builds an insertion-ordered map from alternating key and value arguments; keys must be
     * strings and the argument count even.
     */
    private static Map<String, Object> fields(Object... values) { Map<String, Object> result=new LinkedHashMap<>(); for(int i=0;i<values.length;i+=2) result.put((String)values[i],values[i+1]); return result; }
}
