/*
 * Moves quantity of an asset between facility locations and containers, as static service bodies
 * that work on the shared execution context map. checkScanLocation turns a scanned value into a
 * location or a container and checks that the resulting location exists in the facility. moveAsset
 * locks the asset and runs check#ScanLocation as a service. It then either updates the asset in
 * place, or splits the quantity onto a matching or new asset with paired detail records and moves
 * reservations along. Values one step puts in the context, such as checkFacLoc, container and
 * autoStatusId, are read by later steps. Errors go to the message facade, and hasError is checked
 * after each service call so the method stops at the first failure.
 */
package org.cyrono.impl.service.mantle.product;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class AssetMoveJava {
    /**
     * SERVICES is put in front of the short service names passed to call, giving the full service
     * name that is run.
     */
    private static final String SERVICES = "mantle.product.AssetServices."; private static final String ASSET = "mantle.product.asset.Asset"; private static final String LOCATION = "mantle.facility.FacilityLocation"; private static final String CONTAINER = "mantle.product.asset.Container";

    /**
     * Only static service methods are used, so the class is never instantiated.
     */
    private AssetMoveJava() {
    }

    /**
     * Resolves scanLocation in this order: location sequence id, then location description, then
     * container id, then container serial number. The first match clears scanLocation, so later
     * lookups are skipped. A known container then overrides facilityId and locationSeqId with its
     * own. Returns only the resolved keys that are present in the context.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> checkScanLocation(ExecutionContext executionContext) {
        Map<String, Object> ec = executionContext.getContext();

        // Both scanLocation and facilityId are needed, because locations are keyed by facility. A
        // description match is tried only when no sequence id matches.
        if (truth(ec.get("scanLocation")) && truth(ec.get("facilityId"))) {
            EntityValue checkFacLoc0 = executionContext.getEntity().find("mantle.facility.FacilityLocation").condition("facilityId", ec.get("facilityId")).condition("locationSeqId", ec.get("scanLocation")).one();
            ec.put("checkFacLoc", checkFacLoc0);
            if (checkFacLoc0 == null) {
                checkFacLoc0 = executionContext.getEntity().find("mantle.facility.FacilityLocation").condition("facilityId", ec.get("facilityId")).condition("description", ec.get("scanLocation")).one();
                ec.put("checkFacLoc", checkFacLoc0);
            }
            if (checkFacLoc0 != null) {
                ec.put("locationSeqId", checkFacLoc0.get("locationSeqId"));
                ec.put("scanLocation", null);
            }
        }
        // The serialNumber lookup runs only if the containerId lookup found nothing, because a
        // match sets scanLocation to null.
        for (String location : new String[]{"containerId", "serialNumber"}) {
            if (truth(ec.get("scanLocation"))) {
                EntityValue container0 = executionContext.getEntity().find("mantle.product.asset.Container").condition(location, ec.get("scanLocation")).one();
                ec.put("container", container0);
                if (container0 != null) {
                    ec.put("containerId", container0.get("containerId"));
                    ec.put("scanLocation", null);
                }
            }
        }
        // The container's own facility and location win over any passed in or scanned, so an asset
        // moved into a container lands where that container is.
        if (truth(ec.get("containerId"))) {
            if (ec.get("container") == null) {
                // The whole context is given as the condition, so this lookup keys on matching
                // context entries such as containerId.
                ec.put("container", executionContext.getEntity().find("mantle.product.asset.Container").condition(ec).one());
            }
            if (ec.get("container") == null) {
                // As a fallback, a containerId that matched no key is treated as a serial number;
                // on a match it is replaced by the real containerId.
                ec.put("container", executionContext.getEntity().find("mantle.product.asset.Container").condition("serialNumber", ec.get("containerId")).one());
                if (ec.get("container") == null) {
                    error(executionContext, "Container not found with ID or serial number ${containerId}");
                    // Returns the partial output with the error already recorded; callers check
                    // hasError.
                    return scanOutput(ec);
                }
                ec.put("containerId", row(ec, "container").get("containerId"));
            }
            ec.put("facilityId", row(ec, "container").get("facilityId"));
            ec.put("locationSeqId", row(ec, "container").get("locationSeqId"));
        }
        // The facility is loaded here only to name it in the error text.
        if (truth(ec.get("facilityId")) && truth(ec.get("locationSeqId"))) {
            ec.put("checkFacLoc", executionContext.getEntity().find("mantle.facility.FacilityLocation").condition("facilityId", ec.get("facilityId")).condition("locationSeqId", ec.get("locationSeqId")).one());
            ec.put("facility", executionContext.getEntity().find("mantle.facility.Facility").condition(ec).one());
            if (ec.get("checkFacLoc") == null) {
                // Each extra pair after the pattern is the expression text as it appears in the
                // pattern, followed by its precomputed value (see message).
                error(executionContext, "Location [${locationSeqId}] is not valid in facility ${ec.resource.expand('FacilityNameTemplate', '', facility)}", "ec.resource.expand('FacilityNameTemplate', '', facility)", executionContext.getResource().expand("FacilityNameTemplate", "", row(ec, "facility")));
            }
        }
        return scanOutput(ec);
    }

    /**
     * Moves quantity from assetId to the location or container given in the context. The results,
     * such as newAssetId, are left in the context, and every return yields an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> moveAsset(ExecutionContext executionContext) {
        Map<String, Object> ec = executionContext.getContext();

        // The row is locked for update, so concurrent moves of the same asset cannot change
        // quantities between this read and the detail records.
        EntityValue asset = executionContext.getEntity().find("mantle.product.asset.Asset").forUpdate(true).condition(ec).one();
        ec.put("asset", asset);
        if (asset == null) {
            error(executionContext, "No asset found for ID ${assetId}");
            return Map.of();
        }
        // Defaulting to the asset's facility lets a move within the same facility omit facilityId.
        if (!truth(ec.get("facilityId"))) {
            ec.put("facilityId", asset.get("facilityId"));
        }
        // check#ScanLocation gets the whole context, and its output (facilityId, locationSeqId,
        // checkFacLoc, containerId, container) is merged back before any checks run.
        merge(ec, call(executionContext, "check#ScanLocation", ec));
        if (executionContext.getMessage().hasError()) {
            return Map.of();
        }
        // A target with no container takes the asset out of its current container right away,
        // before either move branch runs.
        if (!truth(ec.get("containerId")) && truth(asset.get("containerId"))) {
            asset.set("containerId", null);
            asset.update();
        }
        // facLoc is the asset's current location, read before the move. It is used by the
        // pick-location test and the final message.
        Map<String, Object> facLoc = asRow(asset.get("location"));
        ec.put("facLoc", facLoc);
        // A missing location is rejected only for inventory-type assets in a facility flagged
        // assetInventoryLocRequire = Y.
        if (!truth(ec.get("locationSeqId"))) {
            EntityValue facility = executionContext.getEntity().find("mantle.facility.Facility").condition("facilityId", ec.get("facilityId")).one();
            ec.put("facility", facility);
            if ("Y".equals(get(facility, "assetInventoryLocRequire")) && "AstTpInventory".equals(asset.get("assetTypeEnumId"))) {
                error(executionContext, "No location specified, facility ${ec.resource.expand('FacilityNameTemplate', '', facility)} requires a location for inventory", "ec.resource.expand('FacilityNameTemplate', '', facility)", executionContext.getResource().expand("FacilityNameTemplate", "", facility));
                return Map.of();
            }
        }
        Map<String, Object> checkFacLoc = row(ec, "checkFacLoc");
        // The target location's type can carry an autoStatusId, set per facility in the location
        // type record.
        if (truth(get(checkFacLoc, "locationTypeEnumId"))) {
            EntityValue facLocType = executionContext.getEntity().find("mantle.facility.FacilityLocationType").condition("facilityId", ec.get("facilityId")).condition("locationTypeEnumId", checkFacLoc.get("locationTypeEnumId")).one();
            ec.put("facLocType", facLocType);
            ec.put("autoStatusId", get(facLocType, "autoStatusId"));
        }
        if (!truth(ec.get("quantity"))) {
            ec.put("quantity", asset.get("quantityOnHandTotal"));
        }
        BigDecimal quantity = decimal(ec.get("quantity"));
        BigDecimal onHand = decimal(asset.get("quantityOnHandTotal"));
        BigDecimal available = decimal(asset.get("availableToPromiseTotal"));
        // More than on hand is an error. More than available to promise is only a warning, and
        // none is given when a specific reservation is being moved.
        if (compare(quantity, onHand) > 0) {
            error(executionContext, "Move quantity ${quantity?.toPlainString()} is greater than on hand quantity ${asset.quantityOnHandTotal?.toPlainString()}", "quantity?.toPlainString()", plain(quantity), "asset.quantityOnHandTotal?.toPlainString()", plain(onHand));
            return Map.of();
        }
        if (compare(quantity, available) > 0 && !truth(ec.get("moveAssetReservationId"))) {
            executionContext.getMessage().addMessage(message(executionContext, "Move quantity ${quantity?.toPlainString()} is greater than available quantity ${asset.availableToPromiseTotal?.toPlainString()}", "quantity?.toPlainString()", plain(quantity), "asset.availableToPromiseTotal?.toPlainString()", plain(available)), "warning");
        }
        // The whole asset is moved in place when these all hold: not forced, quantity fails truth
        // or is at least on hand, facility unchanged or absent, and pool unchanged. Example: with
        // 10 on hand in the same facility and pool, moving 10 updates the asset, while moving 4
        // takes the split branch.
        if (!truth(ec.get("forceNewAsset")) && (!truth(quantity) || compare(quantity, onHand) >= 0) && (!truth(ec.get("facilityId")) || Objects.equals(ec.get("facilityId"), asset.get("facilityId"))) && Objects.equals(ec.get("assetPoolId"), asset.get("assetPoolId"))) {
            Object autoStatusId = ec.get("autoStatusId");
            if (truth(autoStatusId)) {
                // A status change needs a StatusFlowTransition from the current status to the auto
                // status; with none, the move is refused.
                if (truth(asset.get("statusId")) && !Objects.equals(asset.get("statusId"), autoStatusId)) {
                    long transitionCount = executionContext.getEntity().find("cyrono.basic.StatusFlowTransition").condition("statusId", asset.get("statusId")).condition("toStatusId", autoStatusId).count();
                    if (transitionCount == 0) {
                        error(executionContext, "Cannot move asset ${assetId} with status ${asset.statusId} to target location ${locationSeqId} of type ${checkFacLoc?.locationTypeEnumId} with auto status ${autoStatusId}");
                        return Map.of();
                    }
                }
                ec.put("statusId", autoStatusId);
            }
            // The whole context is passed as parameters, so locationSeqId, containerId, statusId
            // and assetPoolId from the context are written to the asset.
            executionContext.getService().sync().name("update#mantle.product.asset.Asset").parameters(ec).call();
            if (executionContext.getMessage().hasError()) {
                return Map.of();
            }
            // Setting newAssetId to the same asset lets the shared steps below handle both
            // branches alike.
            ec.put("newAssetId", ec.get("assetId"));
        } else {
            Object newStatusId = truth(ec.get("autoStatusId")) ? ec.get("autoStatusId") : asset.get("statusId");
            ec.put("newStatusId", newStatusId);
            if (!truth(ec.get("forceNewAsset"))) {
                // Looks for another asset to merge into, with the same product, owner and target
                // status, and the target pool, facility, location and container. The lowest
                // assetId wins.
                org.cyrono.entity.EntityFind existingAssetFind = executionContext.getEntity().find("mantle.product.asset.Asset").condition("assetId", org.cyrono.entity.EntityCondition.NOT_EQUAL, asset.get("assetId")).condition("productId", asset.get("productId")).condition("ownerPartyId", asset.get("ownerPartyId")).condition("statusId", newStatusId);
                for (String fieldName : new String[]{"assetPoolId", "facilityId", "locationSeqId", "containerId"}) {
                    existingAssetFind.condition(fieldName, ec.get(fieldName));
                }
                // Lot and dates come from the source asset, not the context, so only assets from
                // the same receipt attributes are merged.
                for (String fieldName : new String[]{"lotId", "receivedDate", "expectedEndOfLife"}) {
                    existingAssetFind.condition(fieldName, asset.get(fieldName));
                }
                ec.put("existingAssetList", existingAssetFind.orderBy("assetId").list());
            }
            if (truth(ec.get("existingAssetList"))) {
                ec.put("newAssetId", ((EntityList) ec.get("existingAssetList")).get(0).get("assetId"));
            } else {
                // The new asset copies every source field. Its assetId is null, so create assigns
                // a new one, and its quantities start at zero because the detail records below
                // supply them.
                Map<String, Object> assetMoveIn = new LinkedHashMap<>(asset.getMap());
                assetMoveIn.putAll(fields("assetId", null, "facilityId", ec.get("facilityId"), "locationSeqId", ec.get("locationSeqId"), "containerId", ec.get("containerId"), "quantityOnHandTotal", 0, "availableToPromiseTotal", 0, "statusId", newStatusId, "assetPoolId", ec.get("assetPoolId")));
                Map<String, Object> newAssetOut = executionContext.getService().sync().name("create#mantle.product.asset.Asset").parameters(assetMoveIn).call();
                ec.put("newAssetOut", newAssetOut);
                if (executionContext.getMessage().hasError()) {
                    return Map.of();
                }
                ec.put("newAssetId", newAssetOut.get("assetId"));
            }
            // The positive detail on the target is posted first, pointing back to the source. The
            // matching negative detail on the source is posted after reservations move.
            merge(ec, detail(executionContext, ec.get("newAssetId"), quantity, ec.get("assetId")));
            if (executionContext.getMessage().hasError()) {
                return Map.of();
            }
            if (truth(ec.get("moveAssetReservationId"))) {
                ec.put("moveArOut", call(executionContext, "move#AssetReservation", fields("assetId", ec.get("newAssetId"), "assetReservationId", ec.get("moveAssetReservationId"), "quantity", quantity)));
                if (executionContext.getMessage().hasError()) {
                    return Map.of();
                }
            } else {
                // Reservations need to follow only the part of the quantity beyond available to
                // promise. Example: moving 8 with 5 available gives atpToMoveTotal 3. When moving
                // from a non-pick location into a pick location, the full quantity is used.
                BigDecimal atpToMoveTotal0 = compare(quantity, available) > 0 ? quantity.subtract(available) : null;
                if ("FltPick".equals(get(checkFacLoc, "locationTypeEnumId")) && !"FltPick".equals(get(facLoc, "locationTypeEnumId"))) {
                    atpToMoveTotal0 = quantity;
                }
                ec.put("atpToMoveTotal", atpToMoveTotal0);
                if (truth(atpToMoveTotal0)) {
                    BigDecimal atpToMove = atpToMoveTotal0;
                    // Oldest reservations by reservedDate move first.
                    EntityList assetRsvList = executionContext.getEntity().find("mantle.product.issuance.AssetReservation").condition("assetId", ec.get("assetId")).orderBy("reservedDate").list();
                    for (EntityValue assetRsv : assetRsvList) {
                        if (atpToMove.signum() == 0) {
                            break;
                        }
                        // Each reservation takes the smaller of the remaining amount and its
                        // quantity, capped at quantityNotIssued. The remainder drops by the
                        // quantityMoved the service reports. Example: remaining 3 with
                        // reservations of 2 and 5 moves 2, then 1.
                        BigDecimal rsvMoveQty = atpToMove.min(decimal(assetRsv.get("quantity")));
                        if (rsvMoveQty.signum() == 0) {
                            continue;
                        }
                        if (compare(rsvMoveQty, decimal(assetRsv.get("quantityNotIssued"))) > 0) {
                            rsvMoveQty = decimal(assetRsv.get("quantityNotIssued"));
                        }
                        if (compare(rsvMoveQty, BigDecimal.ZERO) > 0) {
                            Map<String, Object> moveArOut = call(executionContext, "move#AssetReservation", fields("assetId", ec.get("newAssetId"), "assetReservationId", assetRsv.get("assetReservationId"), "quantity", rsvMoveQty));
                            ec.put("moveArOut", moveArOut);
                            if (executionContext.getMessage().hasError()) {
                                return Map.of();
                            }
                            atpToMove = atpToMove.subtract(decimal(moveArOut.get("quantityMoved")));
                        }
                    }
                }
            }
            // The same quantity, negated, is taken off the source, so on hand and available to
            // promise balance across the two assets.
            merge(ec, detail(executionContext, ec.get("assetId"), quantity.negate(), ec.get("newAssetId")));
            if (executionContext.getMessage().hasError()) {
                return Map.of();
            }
        }
        // The target is reloaded so its pool and facility reflect the update or create above.
        EntityValue newAsset = executionContext.getEntity().find("mantle.product.asset.Asset").condition("assetId", ec.get("newAssetId")).one();
        ec.put("newAsset", newAsset);
        // When the pool or facility changes, the reservations on the target are checked again
        // under the new values.
        if (!Objects.equals(asset.get("assetPoolId"), newAsset.get("assetPoolId")) || !Objects.equals(asset.get("facilityId"), newAsset.get("facilityId"))) {
            call(executionContext, "check#AssetReservations", fields("assetId", newAsset.get("assetId")));
            if (executionContext.getMessage().hasError()) {
                return Map.of();
            }
        }
        // An asset arriving at a pick location with free available to promise pulls reservations
        // over from assets held in non-pick locations.
        if ("FltPick".equals(get(checkFacLoc, "locationTypeEnumId")) && compare(decimal(newAsset.get("availableToPromiseTotal")), BigDecimal.ZERO) > 0) {
            call(executionContext, "move#ReservationsFromNonPickLocations", fields("assetId", newAsset.get("assetId")));
            if (executionContext.getMessage().hasError()) {
                return Map.of();
            }
        }
        Map<String, Object> newFacLoc = asRow(newAsset.get("location"));
        ec.put("newFacLoc", newFacLoc);
        // The container label falls back from serial number, to description, to containerId.
        Map<String, Object> container = row(ec, "container");
        Object containerTxt = get(container, "serialNumber");
        if (!truth(containerTxt)) containerTxt = get(container, "description");
        if (!truth(containerTxt)) containerTxt = ec.get("containerId");
        // Each pattern expression is passed with its computed value. A facLoc or newFacLoc that
        // fails truth is expanded as an empty map, and the container suffix appears only when a
        // container was resolved.
        executionContext.getMessage().addMessage(message(executionContext, "Moved ${quantity?.toPlainString()} from Asset ${ec.resource.expand('AssetNameTemplate', '', asset)} from ${ec.resource.expand('FacilityLocationNameTemplate', '', facLoc?:[:])} to Asset ${newAssetId ?: asset.assetId} ${ec.resource.expand('FacilityLocationNameTemplate', '', newFacLoc?:[:])}${container ? ' in container ' + (container.serialNumber ?: container.description ?: containerId) : ''}.", "quantity?.toPlainString()", plain(quantity), "ec.resource.expand('AssetNameTemplate', '', asset)", executionContext.getResource().expand("AssetNameTemplate", "", asset), "ec.resource.expand('FacilityLocationNameTemplate', '', facLoc?:[:])", executionContext.getResource().expand("FacilityLocationNameTemplate", "", truth(facLoc) ? facLoc : Map.of()), "ec.resource.expand('FacilityLocationNameTemplate', '', newFacLoc?:[:])", executionContext.getResource().expand("FacilityLocationNameTemplate", "", truth(newFacLoc) ? newFacLoc : Map.of()), "container ? ' in container ' + (container.serialNumber ?: container.description ?: containerId) : ''", truth(container) ? " in container " + containerTxt : ""), "info");
        return Map.of();
    }

    /**
     * Uses this asset's available to promise as a budget, and moves reservations onto this asset
     * from other assets of the same product that sit outside pick locations, taking the oldest
     * received first.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> moveReservationsFromNonPickLocations(ExecutionContext executionContext) {
        Map<String, Object> ec = executionContext.getContext();

        EntityValue asset = executionContext.getEntity().find("mantle.product.asset.Asset").forUpdate(true).condition(ec).one();
        ec.put("asset", asset);
        // The current location is loaded only to name it in the info message.
        EntityValue facilityLocation = asset == null ? null : asset.findRelatedOne("location", true, null);
        ec.put("facilityLocation", facilityLocation);
        org.cyrono.entity.EntityConditionFactory ecf = executionContext.getEntity().getConditionFactory();
        // Candidate sources have a location type other than FltPick or none, are not this asset,
        // and have available to promise below on hand, meaning part of their stock is reserved.
        org.cyrono.entity.EntityFind nonPickAssetsFind = executionContext.getEntity().find("mantle.product.asset.AssetLocationDetail").condition(ecf.makeCondition(ecf.makeCondition("locationTypeEnumId", org.cyrono.entity.EntityCondition.NOT_EQUAL, "FltPick"), org.cyrono.entity.EntityCondition.OR, ecf.makeCondition("locationTypeEnumId", org.cyrono.entity.EntityCondition.EQUALS, null))).condition("assetId", org.cyrono.entity.EntityCondition.NOT_EQUAL, ec.get("assetId")).condition(ecf.makeConditionToField("availableToPromiseTotal", org.cyrono.entity.EntityCondition.LESS_THAN, "quantityOnHandTotal"));
        // The candidates must match this asset's product, facility, owner and pool.
        for (String fieldName : new String[]{"productId", "facilityId", "ownerPartyId", "assetPoolId"}) {
            nonPickAssetsFind.condition(fieldName, asset.get(fieldName));
        }
        EntityList nonPickAssetList = nonPickAssetsFind.selectField("assetId,availableToPromiseTotal,quantityOnHandTotal").selectField("locationSeqId,locationTypeEnumId,description,areaId,aisleId,sectionId,levelId,positionId").orderBy("receivedDate").list();
        ec.put("nonPickAssetList", nonPickAssetList);
        // A budget that fails truth starts at zero, so the loop below stops at once.
        BigDecimal atpToMove = truth(asset.get("availableToPromiseTotal")) ? decimal(asset.get("availableToPromiseTotal")) : new BigDecimal("0.0");
        for (EntityValue nonPickAsset : nonPickAssetList) {
            if (atpToMove.signum() == 0) {
                break;
            }
            // quantityMoved starts at the budget and ends as budget minus what is left, which is
            // the amount moved from this source. Example: budget 6, one reservation of 4 moved, 2
            // left, so 4 is reported.
            BigDecimal quantityMoved = atpToMove;
            EntityList assetRsvList = executionContext.getEntity().find("mantle.product.issuance.AssetReservation").condition("assetId", nonPickAsset.get("assetId")).orderBy("reservedDate").list();
            for (EntityValue assetRsv : assetRsvList) {
                BigDecimal currentQuantity = decimal(assetRsv.get("quantityNotIssued"));
                // Each reservation moves the smaller of its not-issued quantity and the remaining
                // budget.
                BigDecimal rsvMoveQty = compare(currentQuantity, atpToMove) > 0 ? atpToMove : currentQuantity;
                if (compare(rsvMoveQty, BigDecimal.ZERO) > 0) {
                    ec.put("moveArOut", call(executionContext, "move#AssetReservation", fields("assetId", ec.get("assetId"), "assetReservationId", assetRsv.get("assetReservationId"), "quantity", rsvMoveQty)));
                    if (executionContext.getMessage().hasError()) {
                        return Map.of();
                    }
                    // The budget drops by the quantity requested from the service.
                    atpToMove = atpToMove.subtract(rsvMoveQty);
                }
                if (atpToMove.signum() == 0) {
                    break;
                }
            }
            quantityMoved = quantityMoved.subtract(atpToMove);
            ec.put("resQuantityMoved", quantityMoved);
            if (quantityMoved.signum() > 0) {
                executionContext.getMessage().addMessage(message(executionContext, "Moved other reservations for total quantity ${resQuantityMoved} from location ${ec.resource.expand(\"FacilityLocationNameTemplate\", null, facilityLocation)} to Pick location ${ec.resource.expand(\"FacilityLocationNameTemplate\", null, nonPickAsset)}", "ec.resource.expand(\"FacilityLocationNameTemplate\", null, facilityLocation)", executionContext.getResource().expand("FacilityLocationNameTemplate", null, facilityLocation), "ec.resource.expand(\"FacilityLocationNameTemplate\", null, nonPickAsset)", executionContext.getResource().expand("FacilityLocationNameTemplate", null, nonPickAsset)), "info");
            }
        }
        return Map.of();
    }

    /**
     * Posts one AssetDetail for assetId dated now and linked to otherAssetId. The sign of
     * quantityOnHandDiff decides whether quantity comes in or goes out, and the service output is
     * returned for callers to merge into the context.
     */
    private static Map<String, Object> detail(ExecutionContext executionContext, Object assetId, BigDecimal quantityOnHandDiff, Object otherAssetId) {
        // The same diff goes to on hand and to ATP. productId comes from the source asset in the
        // context.
        return executionContext.getService().sync().name("create#mantle.product.asset.AssetDetail").parameters(fields("assetId", assetId, "effectiveDate", executionContext.getUser().getNowTimestamp(), "quantityOnHandDiff", quantityOnHandDiff, "availableToPromiseDiff", quantityOnHandDiff, "productId", get(row(executionContext.getContext(), "asset"), "productId"), "otherAssetId", otherAssetId)).call();
    }

    private static Map<String, Object> call(ExecutionContext executionContext, String service, Map<String, Object> parameters) {
        return executionContext.getService().sync().name(SERVICES + service).parameters(parameters).call();
    }

    /**
     * Copies only the keys the context actually holds, so keys never set stay absent rather than
     * null.
     */
    private static Map<String, Object> scanOutput(Map<String, Object> ec) {
        Map<String, Object> output = new LinkedHashMap<>();
        for (String fieldName : new String[]{"facilityId", "locationSeqId", "checkFacLoc", "containerId", "container"}) {
            if (ec.containsKey(fieldName)) output.put(fieldName, ec.get(fieldName));
        }
        return output;
    }

    /**
     * Records the expanded text as an error; callers then see hasError as true.
     */
    private static void error(ExecutionContext executionContext, String pattern, Object... messageValues) {
        executionContext.getMessage().addError(message(executionContext, pattern, messageValues));
    }

    /**
     * Patterns under 256 characters are localized first. Each expression text is then swapped for
     * a generated variable bound to its value, so the expander reads the value instead of running
     * the expression. Example: the pair ("quantity?.toPlainString()", "8") turns
     * ${quantity?.toPlainString()} into ${_assetMoveMessage0} bound to "8".
     */
    private static String message(ExecutionContext executionContext, String pattern, Object... messageValues) {
        String resolvedPattern = pattern.length() < 256 ? executionContext.getL10n().localize(pattern) : pattern;
        Map<String, Object> messageObjects = new LinkedHashMap<>();
        // messageValues holds pairs of (expression text in the pattern, already computed value)
        for (int index = 0; index < messageValues.length; index += 2) {
            // The index steps by 2, so each pair gets its own variable name.
            String objectName = "_assetMoveMessage" + index;
            resolvedPattern = resolvedPattern.replace("${" + messageValues[index] + "}", "${" + objectName + "}");
            messageObjects.put(objectName, messageValues[index + 1]);
        }
        return executionContext.getResource().expand(resolvedPattern, "", messageObjects, false);
    }

    /**
     * A null service output is ignored rather than raising an error.
     */
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        if (source != null) target.putAll(source);
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }

    /**
     * A plain cast, so null stays null and any non-BigDecimal value throws ClassCastException.
     */
    private static BigDecimal decimal(Object value) {
        return (BigDecimal) value;
    }

    private static String plain(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    /**
     * Null sorts below any number and equals null. For example, compare(null, 5) is -1 and
     * compare(5, null) is 1.
     */
    private static int compare(BigDecimal left, BigDecimal right) {
        return left == null ? right == null ? 0 : -1 : right == null ? 1 : left.compareTo(right);
    }

    /**
     * A null row yields null, so optional lookups such as checkFacLoc can be read without checks.
     */
    private static Object get(Map<String, Object> row, String fieldName) {
        return row == null ? null : row.get(fieldName);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asRow(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> row(Map<String, Object> context, String fieldName) {
        return asRow(context.get(fieldName));
    }

    /**
     * Takes alternating names and values in order. Null values are kept, and a repeated name keeps
     * the last value in its first position.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) result.put((String) values[index], values[index + 1]);
        return result;
    }
}
