/*
 * Creates and tracks a manufacturing task that assembles a shipment's pick-assembly products.
 * Every step reads from and writes to the shared execution context map, so expanded message
 * templates and the called services see the same values. Creating the task adds one produce row
 * per assembly product and one consume row per BOM component, with component quantities summed.
 * The read methods turn receipts, issuances and BOM rows into per-product totals: produced against
 * estimated, and components still available against assemblies still producible.
 * produceAvailableAssemblies keeps receiving the first producible assembly and recomputing those
 * totals until none is left. After each service call the code checks the message facade, and a
 * reported error stops the method that made the call.
 */
package org.cyrono.impl.service.mantle.work;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.CollectionUtilities;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class ShipmentAssemblyManufacturingJava {
    /**
     * ZERO is the default for missing quantities and the starting produce quantity; ONE is the
     * default number of a component needed per assembly.
     */
    private static final BigDecimal ZERO = new BigDecimal("0.0");
    private static final BigDecimal ONE = new BigDecimal("1.0");

    private ShipmentAssemblyManufacturingJava() {}

    @SuppressWarnings("unchecked")
    public static Map<String, Object> createShipmentAssemblyWorkEffort(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // The context map itself is the query condition, and the row is locked for update because
        // its assemblyWorkEffortId is written further down; findOne stores the result under
        // "shipment" or merges it into a map already there.
        findOne(context, "shipment", ec.getEntity().find("mantle.shipment.Shipment").forUpdate(true).condition(context).one());
        Map<String, Object> shipment = (Map<String, Object>) context.get("shipment");
        // A shipment already linked to an assembly task does not get a second one: the existing id
        // becomes the output, with a warning rather than an error.
        if (truth(shipment.get("assemblyWorkEffortId"))) {
            context.put("assemblyWorkEffortId", shipment.get("assemblyWorkEffortId"));
            ec.getMessage().addMessage(ec.getResource().expand("Assembly Task ${shipment.assemblyWorkEffortId} already exists for Shipment ${shipmentId}",""), "warning");
            return workOutput(context);
        }

        // The view gives one row per effective manufacturing-BOM link of each pick-assembly item,
        // so an assembly with three components appears three times; sorting by product keeps those
        // rows together.
        EntityList assemblies = ec.getEntity().find("mantle.shipment.ShipmentItemAssocView").orderBy("productId,productIdTo")
                .conditionDate("fromDate", "thruDate", null).condition("shipmentId", context.get("shipmentId"))
                .condition("itemProductTypeEnumId", "PtPickAssembly").condition("productAssocTypeEnumId", "PatMfgBom").list();
        context.put("assemblyItemList", assemblies);
        if (assemblies.isEmpty()) {
            ec.getMessage().addMessage(ec.getResource().expand("Not creating Assembly Task for Shipment ${shipmentId} with no Pick Assembly products",""), "warning");
            return workOutput(context);
        }

        // The task's facility is the origin facility of the first route segment by sequence id;
        // with no segments, any facilityId already in the context is used unchanged.
        EntityList routes = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment")
                .orderBy("shipmentRouteSegmentSeqId").condition("shipmentId", context.get("shipmentId")).list();
        context.put("srsList", routes);
        if (!routes.isEmpty()) context.put("facilityId", routes.get(0).get("originFacilityId"));

        context.put("workEffortName", "Shipment " + context.get("shipmentId") + " Assembly");
        // If the create reports an error, the method returns before the shipment is linked or any
        // product rows are added.
        if (!call(ec, context, "create#mantle.work.effort.WorkEffort", fields("workEffortTypeEnumId", "WetTask",
                "purposeEnumId", "WepPickAssembly", "statusId", "WeInProgress", "ownerPartyId", shipment.get("fromPartyId"),
                "productStoreId", shipment.get("productStoreId"), "facilityId", context.get("facilityId"),
                "workEffortName", context.get("workEffortName"), "actualStartDate", context.get("actualStartDate")),
                "createWeOut", false)) return workOutput(context);

        context.put("assemblyWorkEffortId", get(context.get("createWeOut"), "workEffortId"));
        // Writing the new id back to the locked shipment makes later calls for this shipment take
        // the early return above.
        shipment.put("assemblyWorkEffortId", context.get("assemblyWorkEffortId"));
        ((EntityValue) shipment).update();

        // Because the view repeats an assembly product once per component, this set ensures only
        // one produce row per assembly product.
        Set<Object> handled = new HashSet<>();
        context.put("assemblyIdsHandled", handled);
        // Insertion order is kept, so consume rows are created in the order components are first
        // seen.
        Map<Object, Object> components = new LinkedHashMap<>();
        context.put("componentQtyById", components);

        for (EntityValue assembly : assemblies) {
            context.put("assemblyItem", assembly);
            if (!handled.contains(assembly.get("productId"))) {
                if (!call(ec, context, "create#mantle.work.effort.WorkEffortProduct", fields("workEffortId", context.get("assemblyWorkEffortId"),
                        "productId", assembly.get("productId"), "fromDate", new Timestamp(0), "typeEnumId", "WeptProduce",
                        "statusId", "WepdCreated", "estimatedQuantity", assembly.get("quantity")), null, false)) return workOutput(context);
                handled.add(assembly.get("productId"));
            }
            // Component need is assembly quantity times per-assembly component quantity, summed
            // per component: assemblies A (qty 2, needs 3 of B) and C (qty 1, needs 2 of B) give B
            // = 6 + 2 = 8.
            Number quantity = calculate(or(assembly.get("quantity"), ZERO), or(assembly.get("componentQuantity"), ONE), '*');
            context.put("curCompQty", quantity);
            components.put(assembly.get("toProductId"), calculate(or(components.get(assembly.get("toProductId")), ZERO), quantity, '+'));
        }
        // Each distinct component gets one consume row whose estimate is the summed quantity; the
        // first failed create ends the method.
        for (Map.Entry<Object, Object> component : components.entrySet()) {
            context.put("componentProductId", component.getKey());
            context.put("componentQty", component.getValue());
            if (!call(ec, context, "create#mantle.work.effort.WorkEffortProduct", fields("workEffortId", context.get("assemblyWorkEffortId"),
                    "productId", component.getKey(), "fromDate", new Timestamp(0), "typeEnumId", "WeptConsume",
                    "statusId", "WepdCreated", "estimatedQuantity", component.getValue()), null, false)) return workOutput(context);
        }
        return workOutput(context);
    }

    /**
     * Sums accepted receipt quantities per product for the work effort and compares them with the
     * summed estimates of its effective produce rows.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getProducedProductComplete(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Map<Object, Object> produced = new LinkedHashMap<>();
        context.put("producedQtyByProduct", produced);
        EntityList receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt").condition("workEffortId", context.get("workEffortId")).list();
        context.put("receiptList", receipts);
        for (EntityValue receipt : receipts) {
            context.put("receipt", receipt);
            add(produced, receipt.get("productId"), receipt.get("quantityAccepted"));
        }

        Map<Object, Object> estimated = new LinkedHashMap<>();
        context.put("estimatedQtyByProduct", estimated);
        EntityList products = ec.getEntity().find("mantle.work.effort.WorkEffortProduct").conditionDate("fromDate", "thruDate", null)
                .condition("workEffortId", context.get("workEffortId")).condition("typeEnumId", "WeptProduce").list();
        context.put("produceProductList", products);
        for (EntityValue product : products) {
            context.put("produceProduct", product);
            add(estimated, product.get("productId"), product.get("estimatedQuantity"));
        }
        // Starts true, so a task with no produce rows reports everything as produced.
        context.put("allEstimatedProduced", true);
        for (Map.Entry<Object, Object> estimate : estimated.entrySet()) {
            context.put("productId", estimate.getKey());
            context.put("estQuantity", estimate.getValue());
            // A product with no receipts counts as 0 produced; estimate A = 5 with 3 received sets
            // the flag false, and the loop stops at the first shortfall.
            if (gt(estimate.getValue(), or(produced.get(estimate.getKey()), ZERO))) {
                context.put("allEstimatedProduced", false);
                break;
            }
        }
        return WorkServiceResults.from(context, "estimatedQtyByProduct", "producedQtyByProduct", "allEstimatedProduced");
    }

    /**
     * Works out, for each produce row, how many more assemblies the issued but not yet used
     * components can cover. Used quantities are derived from receipts times BOM quantities rather
     * than stored.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getConsumedAssetRemaining(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        EntityList products = ec.getEntity().find("mantle.work.effort.WorkEffortProduct").orderBy("productId")
                .conditionDate("fromDate", "thruDate", null).condition("workEffortId", context.get("workEffortId")).list();
        context.put("allWorkEffortProductList", products);
        // matching returns filtered copies, so the consume and produce lists keep the productId
        // order of the query.
        List<Map<String, Object>> consume = matching(products, "typeEnumId", "WeptConsume");
        List<Map<String, Object>> produce = matching(products, "typeEnumId", "WeptProduce");
        context.put("consumeWepList", consume);
        context.put("produceWepList", produce);

        EntityList issuances = ec.getEntity().find("mantle.product.issuance.AssetIssuance").condition("workEffortId", context.get("workEffortId")).list();
        context.put("issuanceList", issuances);
        EntityList receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt").condition("workEffortId", context.get("workEffortId")).list();
        context.put("receiptList", receipts);
        // A BOM row counts only if both the row itself and its component link are effective now.
        EntityList bom = ec.getEntity().find("mantle.work.effort.WorkEffortProductAssoc").conditionDate("fromDate", "thruDate", null)
                .conditionDate("componentFromDate", "componentThruDate", null).condition("workEffortId", context.get("workEffortId"))
                .condition("typeEnumId", "WeptProduce").list();
        context.put("produceBomAssocList", bom);

        Map<Object, Object> issued = new LinkedHashMap<>();
        context.put("componentIssuedQtyByProduct", issued);
        for (EntityValue issuance : issuances) {
            context.put("issuance", issuance);
            add(issued, issuance.get("productId"), issuance.get("quantity"));
        }
        Map<Object, Object> received = new LinkedHashMap<>();
        context.put("assemblyReceivedByProduct", received);
        for (EntityValue receipt : receipts) {
            context.put("receipt", receipt);
            add(received, receipt.get("productId"), receipt.get("quantityAccepted"));
        }
        Map<Object, Object> used = new LinkedHashMap<>();
        context.put("componentUsedQtyByProduct", used);
        // Each receipt uses components in proportion to its accepted quantity: 4 assemblies
        // received, needing 2.5 of B each, use 10 of B.
        for (EntityValue receipt : receipts) {
            context.put("receipt", receipt);
            List<Map<String, Object>> currentBom = matching(bom, "productId", receipt.get("productId"));
            context.put("curBomAssocList", currentBom);
            for (Map<String, Object> component : currentBom) {
                context.put("curBomAssoc", component);
                Number quantity = calculate(or(receipt.get("quantityAccepted"), ZERO), or(component.get("componentQuantity"), ONE), '*');
                context.put("usedQuantity", quantity);
                add(used, component.get("toProductId"), quantity);
            }
        }

        Map<Object, Object> available = new LinkedHashMap<>();
        context.put("componentIssuedAvailable", available);
        // The loop runs over issued components only, so a component used but never issued gets no
        // entry. Zero balances are dropped, so a missing entry later means nothing left of that
        // component.
        for (Map.Entry<Object, Object> issuance : issued.entrySet()) {
            context.put("productId", issuance.getKey());
            context.put("issuedQuantity", issuance.getValue());
            Object usedQuantity = or(used.get(issuance.getKey()), ZERO);
            context.put("usedQuantity", usedQuantity);
            Number quantity = calculate(or(issuance.getValue(), ZERO), usedQuantity, '-');
            context.put("availQuantity", quantity);
            if (!zero(quantity)) available.put(issuance.getKey(), quantity);
        }

        Map<Object, Object> canProduce = new LinkedHashMap<>();
        context.put("assemblyCanProduceQty", canProduce);
        // A produce product with no BOM rows keeps produceQty at ZERO and is left out of
        // assemblyCanProduceQty.
        for (Map<String, Object> product : produce) {
            context.put("produceProd", product);
            List<Map<String, Object>> currentBom = matching(bom, "productId", product.get("productId"));
            context.put("curBomAssocList", currentBom);
            context.put("produceQty", ZERO);
            for (Map<String, Object> component : currentBom) {
                context.put("curBomAssoc", component);
                Object quantity = available.get(component.get("toProductId"));
                context.put("availableQty", quantity);
                if (!truth(quantity)) { context.put("produceQty", ZERO); break; }
                BigDecimal componentQuantity = (BigDecimal) component.get("componentQuantity");
                // The division keeps the scale of the BOM quantity and rounds down: 7 available
                // with componentQuantity 2 gives 3, with 2.0 gives 3.5; a null quantity divides by
                // ONE at scale 0.
                int scale = componentQuantity == null ? 0 : componentQuantity.scale();
                context.put("compScale", scale);
                BigDecimal prorated = ((BigDecimal) quantity).divide((BigDecimal) or(componentQuantity, ONE), scale, RoundingMode.FLOOR);
                context.put("proratedQty", prorated);
                // A component that cannot cover even one assembly makes the whole assembly unproducible.
                if (prorated.signum() == 0) { context.put("produceQty", ZERO); break; }
                // Keeps the smallest prorated value over all components; the ZERO start is
                // replaced by the first one. Components giving 3 and 5 leave 3.
                if (zero(context.get("produceQty")) || gt(context.get("produceQty"), prorated)) context.put("produceQty", prorated);
            }
            if (truth(context.get("produceQty"))) {
                // The result is capped at the row's estimatedQuantity before it is recorded.
                if (gt(context.get("produceQty"), product.get("estimatedQuantity"))) context.put("produceQty", product.get("estimatedQuantity"));
                canProduce.put(product.get("productId"), context.get("produceQty"));
            }
        }
        return WorkServiceResults.from(context, "consumeWepList", "produceWepList", "componentIssuedQtyByProduct",
                "componentUsedQtyByProduct", "componentIssuedAvailable", "assemblyCanProduceQty", "assemblyReceivedByProduct");
    }

    /**
     * Receives and optionally packs every assembly the issued components allow, one product at a
     * time. It always returns an empty map; results live in the asset, receipt and shipment
     * records, and failures only on the message facade.
     */
    public static Map<String, Object> produceAvailableAssemblies(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        findOne(context, "workEffort", ec.getEntity().find("mantle.work.effort.WorkEffort").condition(context).one());
        // remaining merges the whole get#ConsumedAssetRemaining result into the context, which is
        // where assemblyCanProduceQty comes from.
        if (!remaining(ec, context)) return Map.of();
        while (truth(context.get("assemblyCanProduceQty"))) {
            Map<?, ?> available = (Map<?, ?>) context.get("assemblyCanProduceQty");
            // Takes the first key of the map, which follows the productId order of the produce
            // rows.
            Object product = available.keySet().iterator().next();
            context.put("assemblyProductId", product);
            context.put("assemblyProduceQty", available.get(product));
            if (truth(context.get("assemblyProduceQty"))) {
                EntityList receipts = ec.getEntity().find("mantle.product.receipt.AssetReceipt").orderBy("assetReceiptId")
                        .condition("productId", product).condition("workEffortId", context.get("workEffortId")).list();
                context.put("existingReceiptList", receipts);
                // An existing receipt for this product is increased by the producible quantity
                // instead of a new asset being created; the new receivedDate comes from packDate.
                if (!receipts.isEmpty()) {
                    EntityValue receipt = receipts.get(0);
                    context.put("existingReceipt", receipt);
                    if (!call(ec, context, "mantle.product.AssetServices.update#AssetAndReceipt", fields("assetId", receipt.get("assetId"),
                            "assetReceiptId", receipt.get("assetReceiptId"), "workEffortId", context.get("workEffortId"),
                            "receivedDate", context.get("packDate"), "quantityAccepted", calculate(or(receipt.get("quantityAccepted"), ZERO),
                            context.get("assemblyProduceQty"), '+')), "updateOut", true)) return Map.of();
                    context.put("packAssetId", receipt.get("assetId"));
                } else {
                    // Otherwise a new asset is received in status AstPromised, with the facility
                    // and owner of the work effort.
                    if (!call(ec, context, "mantle.product.AssetServices.receive#Asset", fields("productId", product,
                            "quantity", context.get("assemblyProduceQty"), "statusId", "AstPromised",
                            "receivedDate", context.get("receivedDate"), "facilityId", get(context.get("workEffort"), "facilityId"),
                            "ownerPartyId", get(context.get("workEffort"), "ownerPartyId"),
                            "workEffortId", context.get("workEffortId")), "receiveOut", true)) return Map.of();
                    context.put("packAssetId", get(context.get("receiveOut"), "assetId"));
                }
                // Packing happens only when the context holds a shipmentId, using the asset set by
                // whichever branch ran.
                if (truth(context.get("shipmentId")) && !call(ec, context, "mantle.shipment.ShipmentServices.pack#ShipmentProduct", fields("productId", product,
                        "shipmentId", context.get("shipmentId"), "shipmentPackageSeqId", context.get("shipmentPackageSeqId"),
                        "quantity", context.get("assemblyProduceQty"), "packDate", context.get("packDate"),
                        "assetId", context.get("packAssetId")), null, false)) return Map.of();
            }
            // Recomputing after each product counts the new receipt quantity as used components,
            // which shrinks what is available. The loop ends when the recomputed map is empty or
            // an error is reported.
            if (!remaining(ec, context)) return Map.of();
        }
        return Map.of();
    }

    private static boolean remaining(ExecutionContext ec, Map<String, Object> context) {
        // Passing "context" as the output name merges every result field into the context instead
        // of storing a single map.
        return call(ec, context, "mantle.work.ManufacturingServices.get#ConsumedAssetRemaining", fields("workEffortId", context.get("workEffortId")), "context", false);
    }

    private static Map<String, Object> workOutput(Map<String, Object> context) {
        return WorkServiceResults.from(context, "assemblyWorkEffortId");
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<Object, Object> totals, Object product, Object quantity) {
        if (quantity != null) totals.put(product, calculate(or(totals.get(product), 0), quantity, '+'));
    }
    private static Number calculate(Object left, Object right, char operator) { return WorkTimeNumbers.calculate((Number) left, (Number) right, operator); }
    /**
     * Falls back whenever the value fails the template truth test, not only when it is null.
     */
    private static Object or(Object value, Object fallback) { return truth(value) ? value : fallback; }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static boolean zero(Object value) { return JavaValueComparison.equal(value, ZERO); }
    private static boolean gt(Object a, Object b) { return JavaValueComparison.greaterThan(a, b); }
    @SuppressWarnings("unchecked")
    private static Map<String, Object> record(Object value) { return (Map<String, Object>) value; }
    private static Object get(Object value, String name) { return record(value).get(name); }
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> matching(EntityList list, String field, Object value) {
        List<Map<String, Object>> result = new ArrayList<>(list);
        CollectionUtilities.filterMapList((List<Map>) (List<?>) result, fields(field, value));
        return result;
    }
    /**
     * Takes alternating keys and values; each key must be a String, and an odd count fails on the
     * last index.
     */
    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }
    @SuppressWarnings("unchecked")
    private static void findOne(Map<String, Object> context, String name, EntityValue result) {
        // If the slot holds no map, or holds an EntityValue, the found row replaces it (even when
        // null). A plain map already there instead receives the row's fields.
        if (!(context.get(name) instanceof Map) || context.get(name) instanceof EntityValue) context.put(name, result);
        else if (truth(result)) record(context.get(name)).putAll(result);
    }
    @SuppressWarnings("unchecked")
    private static boolean call(ExecutionContext ec, Map<String, Object> context, String service, Map<String, Object> in, String out, boolean replace) {
        Map<String, Object> result = ec.getService().sync().name(service).parameters(in).call();
        if ("context".equals(out)) { if (truth(result)) context.putAll(result); }
        else if (out != null) {
            if (replace || context.get(out) == null) context.put(out, result);
            else if (truth(result)) record(context.get(out)).putAll(result);
        }
        return !ec.getMessage().hasError();
    }
}
