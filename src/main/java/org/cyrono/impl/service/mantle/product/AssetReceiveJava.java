/*
 * Receives a quantity of a product as an asset. It reads its inputs from the shared context map
 * and looks up the related product, order, work effort and facility records, writing defaults and
 * lookups back into the same map. It validates the location, settles serial and quantity rules,
 * and finds or creates a lot and container. It then creates or updates the asset, records an
 * AssetReceipt, links open billings, writes an AssetDetail and optionally a WorkEffortProduct, and
 * finally asks for reservations on the asset. Service results are merged into the context, so
 * later steps read ids produced by earlier ones. After each error check it stops and returns the
 * ids gathered so far.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

/**
 * Each instance wraps one execution context and the context map that every step reads and mutates;
 * receiveAsset builds a fresh instance per call, so no state carries between receipts.
 */
public final class AssetReceiveJava {
    private final ExecutionContext ec;
    private final Map<String, Object> context;

    private AssetReceiveJava(ExecutionContext ec) {
        this.ec = ec;
        this.context = ec.getContext();
    }

    /**
     * Returns assetId, assetReceiptId and assetDetailId as they stand in the context when
     * processing ends; any of them may be null after an early return.
     */
    public static Map<String, Object> receiveAsset(ExecutionContext ec) {
        return new AssetReceiveJava(ec).run();
    }

    private Map<String, Object> run() {
        // Precondition: quantity must be a non-null BigDecimal, since signum is called on it
        // directly.
        BigDecimal quantity = (BigDecimal) context.get("quantity");
        if (quantity.signum() == 0) {
            // A zero quantity only adds a warning and creates nothing; the returned ids are
            // whatever the caller already put in the context.
            ec.getMessage().addMessage(ec.getResource().expand(
                    "Not receiving zero quantity for Product ${productId}", ""), "warning");
            return output();
        }

        // Lookups for absent ids give no record, so later reads of these go through the
        // null-tolerant get helper; product is dereferenced directly below, so productId must
        // match a record.
        EntityValue product = find("mantle.product.Product", "productId", context.get("productId"));
        EntityValue orderHeader = find("mantle.order.OrderHeader", "orderId", context.get("orderId"));
        EntityValue orderItem = find("mantle.order.OrderItem",
                "orderId", context.get("orderId"), "orderItemSeqId", context.get("orderItemSeqId"));
        EntityValue workEffort = find("mantle.work.effort.WorkEffort", "workEffortId", context.get("workEffortId"));
        EntityValue facility = find("mantle.facility.Facility", "facilityId", context.get("facilityId"));
        // Storing the records in the context makes them visible to later template expansions and
        // to the asset create parameters, which are built from a full copy of the context.
        context.put("product", product);
        context.put("orderHeader", orderHeader);
        context.put("orderItem", orderItem);
        context.put("workEffort", workEffort);
        context.put("facility", facility);

        // Priority is caller value, then the product's type, then inventory; e.g. neither set
        // gives "AstTpInventory".
        context.put("assetTypeEnumId", first(context.get("assetTypeEnumId"),
                product.get("assetTypeEnumId"), "AstTpInventory"));
        // If neither value is truthy, first returns the last one, so the product's
        // assetClassEnumId (possibly null) is stored.
        context.put("classEnumId", first(context.get("classEnumId"), product.get("assetClassEnumId")));
        // The owner falls back in order: order part customer, then work effort owner, then
        // facility owner; each step runs only while ownerPartyId is still falsy.
        if (!truth(context.get("ownerPartyId")) && truth(orderItem)) {
            EntityValue orderPart = (EntityValue) orderItem.get("mantle.order.OrderPart");
            context.put("ownerPartyId", get(orderPart, "customerPartyId"));
        }
        if (!truth(context.get("ownerPartyId"))) {
            context.put("ownerPartyId", get(workEffort, "ownerPartyId"));
        }
        if (!truth(context.get("ownerPartyId"))) {
            context.put("ownerPartyId", get(facility, "ownerPartyId"));
        }

        // With a location given, it must exist in the facility, and its location type may dictate
        // the status.
        if (truth(context.get("locationSeqId"))) {
            EntityValue facilityLocation = find("mantle.facility.FacilityLocation",
                    "facilityId", context.get("facilityId"), "locationSeqId", context.get("locationSeqId"));
            if (facilityLocation == null) {
                // The error is recorded before anything is created, so returning here leaves no
                // partial asset or receipt.
                ec.getMessage().addError(ec.getResource().expand(
                        "Location [${locationSeqId}] is not valid in facility ${ec.resource.expand('FacilityNameTemplate', '', asset.facility)}",
                        ""));
                return output();
            }
            if (truth(facilityLocation.get("locationTypeEnumId"))) {
                EntityValue locationType = find("mantle.facility.FacilityLocationType",
                        "facilityId", context.get("facilityId"), "locationTypeEnumId",
                        facilityLocation.get("locationTypeEnumId"));
                // A truthy autoStatusId overwrites any statusId the caller passed; the default
                // status below only applies when statusId is still falsy.
                if (truth(get(locationType, "autoStatusId"))) {
                    context.put("statusId", locationType.get("autoStatusId"));
                }
            }
        } else if ("Y".equals(get(facility, "assetInventoryLocRequire"))
                && "AstTpInventory".equals(context.get("assetTypeEnumId"))) {
            ec.getMessage().addError(ec.getResource().expand(
                    "No location specified, Facility ${facilityId} requires a location for inventory", ""));
            return output();
        }

        if (!truth(context.get("statusId"))) {
            // Default status: inventory assets become "AstAvailable", all other types
            // "AstInStorage".
            context.put("statusId", "AstTpInventory".equals(context.get("assetTypeEnumId"))
                    ? "AstAvailable" : "AstInStorage");
        }
        // An incoming asset keeps an empty receivedDate unless one was passed; every other status
        // defaults it to now.
        if (!truth(context.get("receivedDate")) && !"AstIncoming".equals(context.get("statusId"))) {
            context.put("receivedDate", ec.getUser().getNowTimestamp());
        }

        // A serialized receipt is always exactly one unit: a nonzero rejected quantity means 0.0
        // accepted and 1.0 rejected, otherwise 1.0 accepted and rejected cleared; e.g. quantity 5
        // with a serial number becomes 1.0.
        if (truth(context.get("serialNumber"))) {
            BigDecimal rejected = (BigDecimal) context.get("quantityRejected");
            if (rejected != null && rejected.signum() != 0) {
                quantity = new BigDecimal("0.0");
                context.put("quantityRejected", new BigDecimal("1.0"));
            } else {
                quantity = new BigDecimal("1.0");
                context.put("quantityRejected", null);
            }
            context.put("hasQuantity", "N");
        } else {
            // hasQuantity is "Y" only above one unit; e.g. 1 gives "N", 2.5 gives "Y", 0.5 gives
            // "N".
            context.put("hasQuantity", quantity.compareTo(BigDecimal.ONE) > 0 ? "Y" : "N");
        }
        // The adjusted quantity is written back so the copied create parameters and later steps
        // use it rather than the caller's value.
        context.put("quantity", quantity);

        context.put("assetName", first(context.get("assetName"), get(orderItem, "itemDescription")));
        // expirationDate takes priority for expectedEndOfLife; lot dates below only fill it while
        // it is still null.
        if (context.get("expectedEndOfLife") == null) {
            context.put("expectedEndOfLife", context.get("expirationDate"));
        }

        // An explicit lotId must match a lot record, since the result is dereferenced; its dates
        // fill only fields the caller left null.
        if (truth(context.get("lotId"))) {
            EntityValue lot = find("mantle.product.asset.Lot", "lotId", context.get("lotId"));
            if (context.get("manufacturedDate") == null) {
                context.put("manufacturedDate", lot.get("manufacturedDate"));
            }
            if (context.get("expectedEndOfLife") == null) {
                context.put("expectedEndOfLife", lot.get("expirationDate"));
            }
        } else if (truth(context.get("lotNumber"))) {
            EntityList lots = ec.getEntity().find("mantle.product.asset.Lot")
                    .condition("lotNumber", context.get("lotNumber"))
                    .condition("mfgPartyId", context.get("mfgPartyId")).list();
            if (!lots.isEmpty()) {
                context.put("lotId", lots.get(0).get("lotId"));
                if (context.get("expectedEndOfLife") == null) {
                    context.put("expectedEndOfLife", lots.get(0).get("expirationDate"));
                }
            } else {
                // For a new lot without a manufacturer, the shipment's fromPartyId is used, so
                // shipmentId must then match a shipment.
                if (!truth(context.get("mfgPartyId")) && truth(context.get("shipmentId"))) {
                    EntityValue shipment = find("mantle.shipment.Shipment",
                            "shipmentId", context.get("shipmentId"));
                    context.put("mfgPartyId", shipment.get("fromPartyId"));
                }
                if (context.get("expirationDate") == null) {
                    context.put("expirationDate", context.get("expectedEndOfLife"));
                }
                // The create result is merged into the context, so any lotId it returns is carried
                // into the asset create parameters.
                context.putAll(call("create#mantle.product.asset.Lot", fields(
                        "lotNumber", context.get("lotNumber"),
                        "mfgPartyId", context.get("mfgPartyId"),
                        "manufacturedDate", context.get("manufacturedDate"),
                        "expirationDate", context.get("expirationDate"))));
                if (ec.getMessage().hasError()) return output();
            }
        }

        // A container is created only when no containerId was given and a container type or serial
        // number was; a returned containerId is merged in for the asset.
        if (!truth(context.get("containerId")) && (truth(context.get("containerTypeEnumId"))
                || truth(context.get("containerSerialNumber")))) {
            context.putAll(call("create#mantle.product.asset.Container", fields(
                    "containerTypeEnumId", context.get("containerTypeEnumId"),
                    "serialNumber", context.get("containerSerialNumber"),
                    "facilityId", context.get("facilityId"),
                    "locationSeqId", context.get("locationSeqId"),
                    "geoPointId", context.get("geoPointId"))));
            if (ec.getMessage().hasError()) return output();
        }

        // originalQuantity defaults to the adjusted quantity, e.g. 1.0 for an accepted serialized
        // unit.
        context.put("originalQuantity", first(context.get("originalQuantity"), quantity));
        if (!truth(context.get("assetId"))) {
            // New asset: the parameters start as a full copy of the context, then the totals are
            // forced to 0, since the received quantity is recorded afterwards as AssetDetail
            // diffs.
            Map<String, Object> createFields = new LinkedHashMap<>(context);
            createFields.putAll(fields(
                    "quantityOnHandTotal", 0,
                    "availableToPromiseTotal", 0,
                    "acquiredDate", truth(get(orderHeader, "placedDate"))
                            ? orderHeader.get("placedDate") : ec.getUser().getNowTimestamp(),
                    "acquireOrderId", context.get("orderId"),
                    "acquireOrderItemSeqId", context.get("orderItemSeqId"),
                    "acquireShipmentId", context.get("shipmentId"),
                    "acquireCost", first(context.get("acquireCost"), get(orderItem, "standardCost"),
                            get(orderItem, "unitAmount")),
                    "acquireCostUomId", get(orderHeader, "currencyUomId"),
                    "acquireWorkEffortId", context.get("workEffortId")));
            // The merged result supplies the assetId that the receipt, detail and reservation
            // steps read from the context.
            context.putAll(call("create#mantle.product.asset.Asset", createFields));
            if (ec.getMessage().hasError()) return output();
        } else {
            EntityValue existing = find("mantle.product.asset.Asset", "assetId", context.get("assetId"));
            // An existing asset's originalQuantity grows by this receipt, with a missing value
            // taken as zero; e.g. 10 existing plus 3 received stores 13.
            BigDecimal originalQuantity = truth(existing.get("originalQuantity"))
                    ? (BigDecimal) existing.get("originalQuantity") : BigDecimal.ZERO;
            existing.set("originalQuantity", originalQuantity.add((BigDecimal) context.get("originalQuantity")));
            for (String field : List.of("containerId", "assetPoolId", "geoPointId")) {
                // Values already on the asset win; context values only fill fields that are falsy.
                existing.set(field, first(existing.get(field), context.get(field)));
            }
            existing.set("acquireWorkEffortId", first(existing.get("acquireWorkEffortId"), context.get("workEffortId")));
            existing.set("acquireOrderId", first(existing.get("acquireOrderId"), context.get("orderId")));
            existing.set("acquireOrderItemSeqId", first(existing.get("acquireOrderItemSeqId"), context.get("orderItemSeqId")));
            existing.set("acquireShipmentId", first(existing.get("acquireShipmentId"), context.get("shipmentId")));
            // Here the caller's acquireCost is not consulted; only the order item's standard cost,
            // then unit amount, can fill an empty cost.
            existing.set("acquireCost", first(existing.get("acquireCost"), get(orderItem, "standardCost"), get(orderItem, "unitAmount")));
            existing.set("acquireCostUomId", first(existing.get("acquireCostUomId"), get(orderHeader, "currencyUomId")));
            existing.update();
        }

        // The receipt records the adjusted accepted quantity and the rejected quantity; its merged
        // result provides the assetReceiptId used by the billing and detail steps.
        context.putAll(call("create#mantle.product.receipt.AssetReceipt", fields(
                "assetId", context.get("assetId"),
                "productId", context.get("productId"),
                "orderId", context.get("orderId"),
                "orderItemSeqId", context.get("orderItemSeqId"),
                "returnId", context.get("returnId"),
                "returnItemSeqId", context.get("returnItemSeqId"),
                "workEffortId", context.get("workEffortId"),
                "shipmentId", context.get("shipmentId"),
                "shipmentItemSourceId", context.get("shipmentItemSourceId"),
                "shipmentPackageSeqId", context.get("shipmentPackageSeqId"),
                "receivedByUserId", ec.getUser().getUserId(),
                "receivedDate", context.get("receivedDate"),
                "quantityAccepted", quantity,
                "quantityRejected", context.get("quantityRejected"),
                "rejectionReasonEnumId", context.get("rejectionReasonEnumId"))));
        if (ec.getMessage().hasError()) return output();

        // Only when order, item and shipment ids are all present, billings for that item and
        // shipment not yet tied to a receipt are linked to this one.
        if (truth(context.get("orderId")) && truth(context.get("orderItemSeqId")) && truth(context.get("shipmentId"))) {
            EntityList itemBillings = ec.getEntity().find("mantle.order.OrderItemBilling")
                    .condition("orderId", context.get("orderId"))
                    .condition("orderItemSeqId", context.get("orderItemSeqId"))
                    .condition("shipmentId", context.get("shipmentId"))
                    .condition("assetReceiptId", null).list();
            for (EntityValue billing : itemBillings) {
                billing.set("assetReceiptId", context.get("assetReceiptId")).update();
            }
        }

        // The detail raises on-hand and available-to-promise by the accepted quantity; the
        // effective date falls back to now when receivedDate is empty, as for incoming assets.
        context.putAll(call("create#mantle.product.asset.AssetDetail", fields(
                "assetId", context.get("assetId"),
                "effectiveDate", truth(context.get("receivedDate"))
                        ? context.get("receivedDate") : ec.getUser().getNowTimestamp(),
                "quantityOnHandDiff", quantity,
                "availableToPromiseDiff", quantity,
                "unitCost", get(orderItem, "unitAmount"),
                "shipmentId", context.get("shipmentId"),
                "productId", context.get("productId"),
                "returnId", context.get("returnId"),
                "returnItemSeqId", context.get("returnItemSeqId"),
                "workEffortId", context.get("workEffortId"),
                "assetReceiptId", context.get("assetReceiptId"))));
        if (ec.getMessage().hasError()) return output();

        // With a work effort, the product must be listed as produced; noProduceProduct "error"
        // adds an error, "ignore" does nothing, and any other value adds the product to the work
        // effort with the received quantity as estimate.
        if (truth(context.get("workEffortId"))) {
            EntityList workEffortProducts = ec.getEntity().find("mantle.work.effort.WorkEffortProduct")
                    .conditionDate("fromDate", "thruDate", null)
                    .condition("workEffortId", context.get("workEffortId"))
                    .condition("productId", context.get("productId"))
                    .condition("typeEnumId", "WeptProduce").list();
            if (workEffortProducts.isEmpty()) {
                if ("error".equals(context.get("noProduceProduct"))) {
                    ec.getMessage().addError(ec.getResource().expand(
                            "Not issuing Asset [${assetId}], Product ${ec.resource.expand('ProductNameTemplate','',product)} is not a product to produce", ""));
                } else if (!"ignore".equals(context.get("noProduceProduct"))) {
                    call("create#mantle.work.effort.WorkEffortProduct", fields(
                            "workEffortId", context.get("workEffortId"),
                            "productId", context.get("productId"),
                            "typeEnumId", "WeptProduce",
                            "estimatedQuantity", quantity));
                    if (ec.getMessage().hasError()) return output();
                }
            }
        }

        // The reservation call's result is not merged; output is built from the context as it
        // stands.
        call("mantle.product.AssetServices.reserve#IncreasedAsset", fields("assetId", context.get("assetId")));
        return output();
    }

    /**
     * Conditions are alternating field name and value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException; the single matching record is returned.
     */
    private EntityValue find(String entityName, Object... conditions) {
        EntityFind find = ec.getEntity().find(entityName);
        for (int i = 0; i < conditions.length; i += 2) {
            find.condition((String) conditions[i], conditions[i + 1]);
        }
        return find.one();
    }

    private Map<String, Object> call(String service, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(service).parameters(parameters).call();
        // A null result becomes an empty map so callers can merge it with putAll without a null
        // check.
        return result == null ? Map.of() : result;
    }

    private Map<String, Object> output() {
        return fields(
                "assetId", context.get("assetId"),
                "assetReceiptId", context.get("assetReceiptId"),
                "assetDetailId", context.get("assetDetailId"));
    }

    private static Object get(Map<?, ?> map, String key) {
        // Null-tolerant read for records whose lookup may have found nothing.
        return map == null ? null : map.get(key);
    }

    // Returns the first truthy value, or the last value if none is truthy
    private static Object first(Object... values) {
        for (Object value : values) {
            if (truth(value)) return value;
        }
        // E.g. first(null, "A") returns "A", first(null, null) returns null and first() returns
        // null.
        return values.length == 0 ? null : values[values.length - 1];
    }

    private static boolean truth(Object value) {
        // Truthiness follows the template expander so Java checks match the same rules as the
        // expanded templates.
        return JavaTemplateExpander.truth(value);
    }

    private static Map<String, Object> fields(Object... values) {
        // Alternating key and value pairs; LinkedHashMap keeps insertion order, and a repeated key
        // keeps its later value.
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            result.put((String) values[i], values[i + 1]);
        }
        return result;
    }
}
