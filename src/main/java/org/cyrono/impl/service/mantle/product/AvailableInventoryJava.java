/*
 * Computes a product's available-to-promise quantity across facilities, owner parties and asset
 * pools, and adjusts it for what one order item already holds. getAvailableInventory resolves
 * facilities and owners, gets pool ids by calling get#AssetPools through the service layer, and
 * then sums available quantity summaries for each facility. For pick assemblies it adds the number
 * of units buildable from bill-of-material components, calling itself recursively.
 * getAvailableForOrder calls get#AvailableInventory for an order part and adds back the item's
 * reservations. All of them read and write the shared context map and return at most one output
 * key.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AvailableInventoryJava {
    private AvailableInventoryJava() {}
    /**
     * Both constants have scale one, so a sum that starts from ZERO keeps at least one decimal
     * place; for example, 0.0 plus 5 gives 5.0.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final BigDecimal ONE = new BigDecimal("1.0");
    private static final String SERVICES = "mantle.product.AssetServices.";

    public static Map<String, Object> getAssetPools(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The set is placed in the context before it is filled, so the context sees every id
        // added; the TreeSet also drops duplicate ids.
        Set<Object> pools = new TreeSet<>(); c.put("assetPoolIdSet", pools);
        if (truth(c.get("productStoreId"))) {
            var rows = ec.getEntity().find("mantle.product.asset.AssetPoolStore").useCache(true).condition("productStoreId", c.get("productStoreId")).list();
            c.put("assetPoolStoreList", rows); for (EntityValue row : rows) pools.add(row.get("assetPoolId"));
        }
        // Reads vendorPartyId, then customerPartyId, and stores the matching rows as
        // vendorPoolPartyList or customerPoolPartyList.
        for (String role : List.of("Vendor", "Customer")) {
            String lower = role.toLowerCase(Locale.ROOT);
            if (truth(c.get(lower + "PartyId"))) {
                var rows = ec.getEntity().find("mantle.product.asset.AssetPoolParty").useCache(true).condition("partyId", c.get(lower + "PartyId")).list();
                List<EntityValue> matching = new ArrayList<>();
                // A row with no roleTypeId applies to either role.
                for (EntityValue row : rows) { if (row.get("roleTypeId") == null || role.equals(row.get("roleTypeId"))) matching.add(row); }
                c.put(lower + "PoolPartyList", matching); for (EntityValue row : matching) pools.add(row.get("assetPoolId"));
            }
        }
        return output(c, "assetPoolIdSet");
    }

    public static Map<String, Object> getAvailableInventory(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // one() keeps a plain map already in the context and merges the found fields into it,
        // instead of replacing it.
        Map<String, Object> product = one(c, "product", ec.getEntity().find("mantle.product.Product").useCache(true).condition(c).one());
        Object type = get(product, "productTypeEnumId");
        // Other product types only log a warning, and the calculation still runs.
        if (!Arrays.asList("PtAsset", "PtDigitalAsset", "PtAssetUse", "PtPickAssembly").contains(type)) warn(ec, "AssetServices.get#AvailableInventory called for Product " + c.get("productId") + " with type " + type + ", only applicable for PtAsset, PtDigitalAsset, PtAssetUse, PtPickAssembly");
        Set<Object> facilities = new HashSet<>(); c.put("facilityIdSet", facilities);
        if (truth(c.get("facilityId"))) facilities.add(c.get("facilityId"));
        if (truth(c.get("productStoreId"))) {
            Map<String, Object> store = one(c, "productStore", ec.getEntity().find("mantle.product.store.ProductStore").condition(c).one());
            if (!truth(c.get("vendorPartyId"))) c.put("vendorPartyId", get(store, "organizationPartyId"));
            // Store facilities are used only when no facilityId was given: the store's
            // inventoryFacilityId plus its currently active ProductStoreFacility rows.
            if (facilities.isEmpty()) {
                if (truth(store.get("inventoryFacilityId"))) facilities.add(store.get("inventoryFacilityId"));
                var storeFacilities = ec.getEntity().find("mantle.product.store.ProductStoreFacility").conditionDate("fromDate", "thruDate", null).condition("productStoreId", c.get("productStoreId")).list();
                c.put("productStoreFacilityList", storeFacilities); for (EntityValue row : storeFacilities) facilities.add(row.get("facilityId"));
            }
        }
        Set<Object> owners = new HashSet<>(); c.put("ownerPartyIdSet", owners);
        if (truth(c.get("vendorPartyId"))) {
            owners.add(c.get("vendorPartyId"));
            // Owners are the vendor plus every party it rolls up to through an active PrtOrgRollup
            // relationship.
            var parents = ec.getEntity().find("mantle.party.PartyRelationship").useCache(true).condition("relationshipTypeEnumId", "PrtOrgRollup").condition("fromPartyId", c.get("vendorPartyId")).condition("toPartyId", EntityCondition.IS_NOT_NULL, c.get("toPartyId")).list().filterByDate("fromDate", "thruDate", null, false);
            c.put("parentRelList", parents); for (EntityValue row : parents) owners.add(row.get("toPartyId"));
        }
        Map<String, Object> poolResult = call(ec, "get#AssetPools", fields("productStoreId", c.get("productStoreId"), "vendorPartyId", c.get("vendorPartyId"), "customerPartyId", c.get("customerPartyId")));
        Map<String, Object> poolsOut = merge(c, "poolsOut", poolResult);
        // This early return happens before the total is reset, so the output carries only a total
        // that was already in the context.
        if (ec.getMessage().hasError()) return output(c, "availableToPromiseTotal");
        Object pools = poolsOut.get("assetPoolIdSet"); c.put("assetPoolIdSet", pools);
        // The total starts at zero, and each facility pass adds to it.
        c.put("availableToPromiseTotal", ZERO);
        Iterator<Object> facilityIterator = facilities.iterator();
        while (facilityIterator.hasNext()) {
            // facilityId in the context is overwritten on every pass, so the Facility lookup and
            // the recursive component calls see the current facility.
            Object facilityId = facilityIterator.next(); c.put("facilityId", facilityId); c.put("facilityId_has_next", facilityIterator.hasNext());
            Map<String, Object> facility = one(c, "facility", ec.getEntity().find("mantle.facility.Facility").useCache(true).condition(c).one());
            var query = ec.getEntity().find("mantle.product.asset.AssetQuantitySummary").selectField("availableToPromiseTotal").condition("productId", c.get("productId")).condition("facilityId", c.get("facilityId"));
            // The owner filter is skipped when the facility allows other owners
            // (assetAllowOtherOwner "Y") or when no owner is known.
            if (!"Y".equals(get(facility, "assetAllowOtherOwner")) && !owners.isEmpty()) query.condition("ownerPartyId", EntityCondition.IN, owners);
            // With pools, assets in those pools and assets with no pool both count; without pools,
            // only assets with no pool count.
            if (truth(pools)) {
                var cf = ec.getEntity().getConditionFactory();
                query.condition(cf.makeCondition(cf.makeCondition("assetPoolId", EntityCondition.IN, pools), EntityCondition.OR, cf.makeCondition("assetPoolId", EntityCondition.EQUALS, null)));
            } else query.condition("assetPoolId", EntityCondition.IS_NULL, c.get("assetPoolId"));
            var quantities = query.condition("statusId", "AstAvailable").list(); c.put("quantSumList", quantities);
            // Only the first summary row is read, and a zero or missing total adds nothing.
            if (!quantities.isEmpty() && truth(quantities.get(0).get("availableToPromiseTotal"))) c.put("availableToPromiseTotal", decimal(c.get("availableToPromiseTotal")).add(decimal(quantities.get(0).get("availableToPromiseTotal"))));
            if ("PtPickAssembly".equals(product.get("productTypeEnumId"))) {
                var associations = ec.getEntity().find("mantle.product.ProductAssoc").conditionDate("fromDate", "thruDate", null).condition("productId", product.get("productId")).condition("productAssocTypeEnumId", "PatMfgBom").list(); c.put("assocList", associations);
                c.put("availableFromComponents", ZERO);
                for (int i = 0; i < associations.size(); i++) {
                    EntityValue association = associations.get(i); iteration(c, "assoc", association, i, associations.size());
                    // Each component's availability is computed at the same facility for the same
                    // store and parties.
                    Map<String, Object> result = call(ec, "get#AvailableInventory", fields("productId", association.get("toProductId"), "facilityId", c.get("facilityId"), "productStoreId", c.get("productStoreId"), "vendorPartyId", c.get("vendorPartyId"), "customerPartyId", c.get("customerPartyId")));
                    c.put("compAvailOut", result); if (ec.getMessage().hasError()) return output(c, "availableToPromiseTotal");
                    int scale = scale(association); c.put("compScale", scale);
                    // Converts component stock into assembly units at the bill quantity's scale,
                    // rounding down: 7 available with a quantity of 2 gives 3, and with 0.5 it
                    // gives 14.0. A missing quantity divides by one.
                    BigDecimal available = orZero(result.get("availableToPromiseTotal")).divide(orOne(association.get("quantity")), scale, RoundingMode.FLOOR); c.put("componentAvailable", available);
                    // Keeps the smallest result across components, with the first one seeding it;
                    // components yielding 3 and 5 give 3. With no components it stays zero.
                    BigDecimal previous = decimal(c.get("availableFromComponents")); if (i == 0 || previous.compareTo(available) > 0) c.put("availableFromComponents", available);
                }
                c.put("availableToPromiseTotal", decimal(c.get("availableToPromiseTotal")).add(decimal(c.get("availableFromComponents"))));
            }
        }
        return output(c, "availableToPromiseTotal");
    }

    public static Map<String, Object> getAvailableForOrder(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        if (c.get("orderHeader") == null) one(c, "orderHeader", ec.getEntity().find("mantle.order.OrderHeader").condition(c).one());
        if (c.get("orderPart") == null) one(c, "orderPart", ec.getEntity().find("mantle.order.OrderPart").condition(c).one());
        Map<String, Object> header = row(c, "orderHeader"); Map<String, Object> part = row(c, "orderPart");
        // Needs either a facility on the part or a store on the header; otherwise a warning is
        // added and only a total already present in the context is returned.
        if (!truth(part.get("facilityId")) && !truth(header.get("productStoreId"))) { ec.getMessage().addMessage(ec.getResource().expand("Cannot get available inventory for order ${orderId} part ${orderPartSeqId}, no facility on order part and no store on header", ""), "warning"); return output(c, "availableToPromiseTotal"); }
        Map<String, Object> result = call(ec, "get#AvailableInventory", fields("productId", c.get("productId"), "facilityId", part.get("facilityId"), "productStoreId", header.get("productStoreId"), "vendorPartyId", part.get("vendorPartyId"), "customerPartyId", part.get("customerPartyId")));
        // Copying the result into the context makes its availableToPromiseTotal the base for the
        // adjustments below.
        if (result != null) c.putAll(result);
        if (ec.getMessage().hasError()) return output(c, "availableToPromiseTotal");
        if (truth(c.get("orderItemSeqId"))) {
            var reservations = ec.getEntity().find("mantle.product.issuance.AssetReservationSummary").selectField("quantity,quantityNotAvailable").condition("orderId", c.get("orderId")).condition("orderItemSeqId", c.get("orderItemSeqId")).condition("productId", c.get("productId")).list(); c.put("resSumList", reservations);
            // Stock already reserved for this item is added back, less what is reserved but not
            // available: 10 available, 4 reserved and 1 unavailable give 13.
            if (!reservations.isEmpty()) { c.put("resQuantity", reservations.get(0).get("quantity")); c.put("resQuantityNotAvailable", reservations.get(0).get("quantityNotAvailable")); c.put("availableToPromiseTotal", orZero(c.get("availableToPromiseTotal")).add(orZero(c.get("resQuantity"))).subtract(orZero(c.get("resQuantityNotAvailable")))); }
            Map<String, Object> product = one(c, "product", ec.getEntity().find("mantle.product.Product").useCache(true).condition(c).one());
            if ("PtPickAssembly".equals(product.get("productTypeEnumId"))) {
                var allReservations = ec.getEntity().find("mantle.product.issuance.AssetReservationSummary").selectField("productId,quantity,quantityNotAvailable").condition("orderId", c.get("orderId")).condition("orderItemSeqId", c.get("orderItemSeqId")).list(); c.put("allResSumList", allReservations);
                var associations = ec.getEntity().find("mantle.product.ProductAssoc").useCache(true).condition("productId", product.get("productId")).condition("productAssocTypeEnumId", "PatMfgBom").list().filterByDate("fromDate", "thruDate", null, false); c.put("assocList", associations);
                c.put("reservedFromComponents", ZERO); c.put("reservedNotAvailFromComponents", ZERO);
                for (int i = 0; i < associations.size(); i++) {
                    EntityValue association = associations.get(i); iteration(c, "assoc", association, i, associations.size());
                    // Takes the first reservation summary for the component's product; with none,
                    // the reserved and unavailable counts come out as zero.
                    EntityValue reservation = null; for (EntityValue candidate : allReservations) if (Objects.equals(candidate.get("productId"), association.get("toProductId"))) { reservation = candidate; break; } c.put("curResSum", reservation);
                    int scale = scale(association); c.put("compScale", scale);
                    // a component without a reservation counts as zero reserved
                    BigDecimal quantity = orZero(get(reservation, "quantity")).divide(orOne(association.get("quantity")), scale, RoundingMode.FLOOR); BigDecimal unavailable = orZero(get(reservation, "quantityNotAvailable")).divide(orOne(association.get("quantity")), scale, RoundingMode.FLOOR); c.put("resQuantity", quantity); c.put("resQuantityNotAvailable", unavailable);
                    warn(ec, "order item " + c.get("orderId") + ":" + c.get("orderItemSeqId") + " comp prod " + association.get("toProductId") + " res qty " + get(reservation, "quantity") + " not avail " + get(reservation, "quantityNotAvailable") + " comp qty " + association.get("quantity") + " (scale " + scale + ") resQuantity " + quantity + " resQuantityNotAvailable " + unavailable);
                    BigDecimal minimum = decimal(c.get("reservedFromComponents")); if (i == 0 || minimum.compareTo(quantity) > 0) c.put("reservedFromComponents", quantity);
                    // Keeps the largest not-available count across components, starting from zero.
                    if (decimal(c.get("reservedNotAvailFromComponents")).compareTo(unavailable) < 0) c.put("reservedNotAvailFromComponents", unavailable);
                }
                // Example: components with 6 reserved on a quantity of 2 and 4 reserved on a
                // quantity of 1 give a minimum of 3; unavailable counts of 0 and 1 give 1; so 10
                // becomes 12.
                c.put("availableToPromiseTotal", orZero(c.get("availableToPromiseTotal")).add(decimal(c.get("reservedFromComponents"))).subtract(decimal(c.get("reservedNotAvailFromComponents"))));
            }
        }
        return output(c, "availableToPromiseTotal");
    }

    /**
     * A missing bill quantity uses scale zero, which matches the default divisor of one.
     */
    private static int scale(Map<?, ?> association) { return association.get("quantity") == null ? 0 : decimal(association.get("quantity")).scale(); }

    /**
     * Mirrors a template loop by putting the current row and a has_next flag into the context.
     */
    private static void iteration(Map<String, Object> c, String name, EntityValue value, int i, int size) { c.put(name, value); c.put(name + "_has_next", i + 1 < size); }

    private static void warn(ExecutionContext ec, String text) { ec.getLogger().log(300, text, null); }

    private static Map<String, Object> call(ExecutionContext ec, String name, Map<String, Object> input) { return ec.getService().sync().name(SERVICES + name).parameters(input).call(); }

    private static Map<String, Object> row(Map<String, Object> c, String key) { return (Map<String, Object>) c.get(key); }

    /**
     * When the key holds a plain map rather than an entity, a non-empty result is merged into that
     * map and the map is returned; otherwise the result, even if null, replaces the key.
     */
    private static Map<String, Object> one(Map<String, Object> c, String key, EntityValue found) {
        Object existing = c.get(key);
        if (existing instanceof Map && !(existing instanceof EntityValue)) { if (found != null && !found.isEmpty()) row(c, key).putAll(found); return row(c, key); }
        c.put(key, found); return found;
    }

    /**
     * Same rule for a service result: an existing map under the key absorbs a non-empty result,
     * otherwise the result is stored as is.
     */
    private static Map<String, Object> merge(Map<String, Object> c, String key, Map<String, Object> result) {
        Map<String, Object> old = row(c, key);
        if (old != null) { if (result != null && !result.isEmpty()) old.putAll(result); return old; }
        c.put(key, result); return result;
    }

    private static Object get(Map<?, ?> row, String key) { return row == null ? null : row.get(key); }

    /**
     * Values are expected to be BigDecimal already, and any other type fails the cast.
     */
    private static BigDecimal decimal(Object value) { return (BigDecimal) value; }

    /**
     * Anything the template truth test treats as false, such as null or zero, becomes ZERO; orOne
     * does the same with ONE.
     */
    private static BigDecimal orZero(Object value) { return truth(value) ? decimal(value) : ZERO; }

    private static BigDecimal orOne(Object value) { return truth(value) ? decimal(value) : ONE; }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * An absent key yields an empty map rather than a null value.
     */
    private static Map<String, Object> output(Map<String, Object> c, String key) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (c.containsKey(key)) result.put(key, c.get(key));
        return result;
    }

    /**
     * Arguments alternate between key and value, and an odd count fails on the missing value.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
}
