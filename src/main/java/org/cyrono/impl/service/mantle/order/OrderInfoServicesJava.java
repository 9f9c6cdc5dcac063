/*
 * Static service methods that read their inputs from the ExecutionContext's context map and either
 * fill maps the caller placed there or return a result map. The not-shipped and not-billed
 * calculations first add each order item's quantity under its item and part keys, then add negated
 * shipped or billed quantities into the same caller-owned maps. assembleOrderPartInfo builds one
 * display map per order part from the order's lists, entity lookups and other services, and
 * appends place warnings to the context. The helper value() reads a field from an EntityValue or a
 * Map and yields null for anything else, so chained lookups on missing rows give null instead of
 * failing.
 */
package org.cyrono.impl.service.mantle.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.CollectionUtilities;

/**
 * Holds only static methods and shared helpers; the private constructor means it is never
 * instantiated.
 */
public final class OrderInfoServicesJava {
    /**
     * Used where a missing quantity or selected amount should count as one unit; DEFAULT_AMOUNT is
     * the fallback for a missing or zero price.
     */
    private static final BigDecimal DEFAULT_QUANTITY = new BigDecimal("1.0");
    private static final BigDecimal DEFAULT_AMOUNT = new BigDecimal("0.0");
    /**
     * Product types that count as shipped inventory, used for the not-shipped filter.
     */
    private static final Set<String> INVENTORY_TYPES = Set.of(
            "PtAsset", "PtDigitalAsset", "PtAssetUse", "PtPickAssembly");

    private OrderInfoServicesJava() {
    }

    /**
     * The tallies go into the caller's quantityNotShippedByItem and quantityNotShippedByPart maps
     * and the shipment ids into shipmentIdSet. For example, an item with quantity 3 and no
     * selectedAmount adds 3 × 1 = 3, and a shipment source for that item with quantity 2 adds -2,
     * which leaves 1 not shipped.
     */
    public static Map<String, Object> calculateUnshippedQuantities(final ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object orderItemNullable = context.get("orderItemList");
        Object shipmentItemSourceNullable = context.get("shipmentItemSourceList");
        // A missing productItemTypes becomes an empty list, so no item matches and only shipment
        // sources are subtracted.
        Collection<?> productItemTypes = asCollection(context.get("productItemTypes"));
        // These two maps and shipmentIdSet are cast from the context without a check, so the
        // caller must put them there before calling.
        Map<Object, Object> quantityByItem = map(context, "quantityNotShippedByItem");
        Map<Object, Object> rawQuantityByPart = map(context, "quantityNotShippedByPart");
        Collection<Object> shipmentIds = collection(context.get("shipmentIdSet"));

        // Only items of a listed item type whose product has an inventory product type are
        // counted; all other items never enter the maps.
        if (orderItemNullable instanceof Iterable<?> itemsList) for (Object orderItem : itemsList) {
            Object itemType = value(orderItem, "itemTypeEnumId");
            Object productType = value(value(orderItem, "product"), "productTypeEnumId");
            if (productItemTypes.contains(itemType) && INVENTORY_TYPES.contains(productType)) {
                // A missing quantity or selectedAmount counts as 1, so the counted quantity is
                // quantity × selectedAmount.
                BigDecimal quantity = decimal(value(orderItem, "quantity"), BigDecimal.ONE)
                        .multiply(decimal(value(orderItem, "selectedAmount"), BigDecimal.ONE));
                add(quantityByItem, value(orderItem, "orderItemSeqId"), quantity);
                add(rawQuantityByPart, value(orderItem, "orderPartSeqId"), quantity);
            }
        }

        // Every shipment source adds its shipmentId, even when no order item matches its
        // orderItemSeqId.
        if (shipmentItemSourceNullable instanceof Iterable<?> sourcesList) for (Object shipmentItemSource : sourcesList) {
            shipmentIds.add(value(shipmentItemSource, "shipmentId"));
            // The whole order item list is scanned for each source, and each item whose
            // orderItemSeqId matches has its quantity reduced.
            if (orderItemNullable instanceof Iterable<?> sourceItems) for (Object orderItem : sourceItems) {
                if (Objects.equals(value(orderItem, "orderItemSeqId"), value(shipmentItemSource, "orderItemSeqId"))) {
                    // A source without a quantity subtracts zero.
                    BigDecimal quantity = decimal(value(shipmentItemSource, "quantity"), BigDecimal.ZERO).negate();
                    add(quantityByItem, value(orderItem, "orderItemSeqId"), quantity);
                    add(rawQuantityByPart, value(orderItem, "orderPartSeqId"), quantity);
                }
            }
        }

        // The output map is empty; callers read the results from the context maps updated above.
        return Map.of();
    }

    /**
     * Fills quantityNotBilledByItem, totalNotBilledByItem and quantityNotBilledByPart, and adds to
     * invoiceIdSet. For example, quantity 2 with unitAmount 5 adds 2.0 and 10.0; a billing of
     * quantity 1 with an invoice item amount of 5 then subtracts 1 and 5, which leaves 1 unit and
     * 5 not billed.
     */
    public static Map<String, Object> calculateNotBilledQuantities(final ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object orderItemNullable = context.get("orderItemList");
        // These maps and invoiceIdSet are cast from the context unchecked, so the caller must
        // supply them.
        Map<Object, Object> itemQuantity = map(context, "quantityNotBilledByItem");
        Map<Object, Object> itemTotal = map(context, "totalNotBilledByItem");
        Map<Object, Object> partQuantity = map(context, "quantityNotBilledByPart");
        Collection<Object> invoiceIds = collection(context.get("invoiceIdSet"));
        Object orderHeader = context.get("orderHeader");
        // The header's currency drives every roundCurrency call below; a null header gives a null
        // currency id, because value() returns null.
        String currencyUomId = (String) value(orderHeader, "currencyUomId");

        if (orderItemNullable instanceof Iterable<?> orderItems) for (Object orderItem : orderItems) {
            // Unlike the not-shipped count, every item is counted, and a selectedAmount of zero
            // counts as 1.0 through elvisDecimal.
            BigDecimal quantity = decimal(value(orderItem, "quantity"), DEFAULT_QUANTITY)
                    .multiply(elvisDecimal(value(orderItem, "selectedAmount"), DEFAULT_QUANTITY));
            // The total is rounded once per item, so rounding applies to the line total and not to
            // the unit price.
            BigDecimal total = ec.getL10n().roundCurrency(
                    quantity.multiply(elvisDecimal(value(orderItem, "unitAmount"), DEFAULT_AMOUNT)), currencyUomId);
            add(itemQuantity, value(orderItem, "orderItemSeqId"), quantity);
            add(itemTotal, value(orderItem, "orderItemSeqId"), total);
            add(partQuantity, value(orderItem, "orderPartSeqId"), quantity);
        }

        Object billingList = context.get("orderItemBillingList");
        // Billings are processed after all items so the negative amounts land on keys that the
        // item loop has already set.
        if (billingList instanceof Iterable<?> billings) for (Object orderItemBilling : billings) {
            invoiceIds.add(value(orderItemBilling, "invoiceId"));
            // A billing whose orderItemSeqId matches no order item still adds its invoiceId, but
            // its quantities are skipped.
            Object orderItem = findItem(orderItemNullable, value(orderItemBilling, "orderItemSeqId"));
            if (orderItem == null) {
                continue;
            }
            // A billing without a quantity subtracts one unit.
            BigDecimal quantity = decimal(value(orderItemBilling, "quantity"), DEFAULT_QUANTITY);
            add(itemQuantity, value(orderItem, "orderItemSeqId"), quantity.negate());
            add(partQuantity, value(orderItem, "orderPartSeqId"), quantity.negate());

            // The billed total uses the invoice item's amount rather than the order item's
            // unitAmount, so a price changed at invoicing is what gets subtracted.
            Object invoiceItem = value(orderItemBilling, "invoiceItem");
            BigDecimal total = ec.getL10n().roundCurrency(
                    quantity.multiply(elvisDecimal(value(invoiceItem, "amount"), DEFAULT_AMOUNT)), currencyUomId);
            add(itemTotal, value(orderItem, "orderItemSeqId"), total.negate());
        }

        return Map.of();
    }

    /**
     * Linear search that returns the first element whose orderItemSeqId equals seqId, or null when
     * the list is not iterable or nothing matches.
     */
    private static Object findItem(Object list, Object seqId) {
        if (list instanceof Iterable<?> values) for (Object value : values) {
            if (Objects.equals(value(value, "orderItemSeqId"), seqId)) {
                return value;
            }
        }
        return null;
    }

    /**
     * A non-iterable value, including null, becomes an empty list so callers can loop without a
     * null check.
     */
    private static Iterable<?> iterable(Object object) {
        return object instanceof Iterable<?> values ? values : List.of();
    }

    /**
     * Returns a new list of the rows whose field equals expected; Objects.equals lets a null
     * expected match rows where the field is missing.
     */
    private static List<Object> filter(Object source, String field, Object expected) {
        List<Object> results = new ArrayList<>();
        for (Object row : iterable(source)) if (Objects.equals(value(row, field), expected)) results.add(row);
        return results;
    }

    /**
     * Returns the first matching row in list order, so the order of the rows passed in decides
     * which duplicate wins.
     */
    private static Object firstBy(List<?> rows, String field, Object expected) {
        for (Object row : rows) if (Objects.equals(value(row, field), expected)) return row;
        return null;
    }

    /**
     * Falls back when the field is null or when candidate itself is null, because value() returns
     * null in both cases.
     */
    private static Object shipValue(Object candidate, String field, Object fallback) {
        Object value = value(candidate, field);
        return value != null ? value : fallback;
    }

    /**
     * Wraps a single field condition in a map and delegates to the map form of one().
     */
    private static Map<String, Object> one(ExecutionContext ec, String entityName, String field, Object value) {
        Map<String, Object> conditions = new LinkedHashMap<>();
        conditions.put(field, value);
        return one(ec, entityName, conditions);
    }

    /**
     * Returns the single matching entity row, which serves as a Map, or null when none is found.
     */
    private static Map<String, Object> one(ExecutionContext ec, String entityName, Map<String, Object> conditions) {
        EntityValue result = ec.getEntity().find(entityName).condition(conditions).one();
        return result != null ? result : null;
    }

    /**
     * Copies the find results into a new ArrayList, sorted by the orderBy field.
     */
    private static List<Object> list(ExecutionContext ec, String entityName, Map<String, Object> conditions,
                                     String orderBy) {
        List<Object> rows = new ArrayList<>();
        rows.addAll(ec.getEntity().find(entityName).condition(conditions).orderBy(orderBy).list());
        return rows;
    }

    /**
     * Runs the named service synchronously and returns its output map, which may be null.
     */
    private static Map<String, Object> call(ExecutionContext ec, String service, Map<String, Object> parameters) {
        Map<String, Object> out = ec.getService().sync().name(service).parameters(parameters).call();
        return out != null ? out : null;
    }

    /**
     * Reads a party setting through the get#PartySettingValue service and yields true only when
     * settingValue equals "BlY".
     */
    private static boolean setting(ExecutionContext ec, Object partyId, String settingTypeId, boolean shippable) {
        // Without shippable items or a party, no service call is made and the result is false.
        if (!shippable || partyId == null) {
            return false;
        }
        Map<String, Object> setting = ec.getService().sync().name(
                "mantle.party.PartyServices.get#PartySettingValue")
                .parameter("partySettingTypeId", settingTypeId)
                .parameter("partyId", partyId)
                .call();
        return setting != null && "BlY".equals(setting.get("settingValue"));
    }

    /**
     * Runs each store approval's validation service and gathers the warnings they return into the
     * context's approveWarnings collection, which must be present because Map.of rejects a null
     * value.
     */
    public static Map<String, Object> validateStoreApprovals(final ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Collection<Object> warnings = collection(context.get("approveWarnings"));
        for (Object storeApprove : asCollection(context.get("productStoreApproveList"))) {
            String storeApproveId = (String) value(storeApprove, "storeApproveId");
            try {
                Map<String, Object> parameters = new HashMap<>();
                // Parameters configured on the approval are added first, so the orderId and
                // storeApproveId set next replace any of the same name.
                for (Object parameter : asCollection(value(storeApprove, "parameters"))) {
                    parameters.put(
                            (String) value(parameter, "parameterName"), value(parameter, "parameterValue"));
                }
                parameters.put("orderId", context.get("orderId"));
                parameters.put("storeApproveId", storeApproveId);
                String serviceName = (String) value(value(storeApprove, "serviceRegister"), "serviceName");

                // softValidate and disableAuthz are set on this call, so the approval service runs
                // with these options regardless of the calling user's rights.
                Map<String, Object> entryResult = ec.getService().sync().name(serviceName)
                        .parameters(parameters).softValidate(true).disableAuthz().call();
                // Warnings are kept only when the call returned a non-empty collection and no
                // error message is pending in the context.
                if (entryResult != null && entryResult.get("approveWarnings") instanceof Collection<?> newWarnings &&
                        !newWarnings.isEmpty() && !ec.getMessage().hasError()) {
                    warnings.addAll(newWarnings);
                }
            } catch (Throwable exception) {
                ec.getLogger().log(300, "Error calling store order approval validate service "
                        + storeApproveId, exception);
            }
        }
        return Map.of("approveWarnings", warnings);
    }

    /**
     * Sends one notification per order part whose priority is within priorityMax and returns how
     * many were sent.
     */
    public static Map<String, Object> notifyOrderHighPriority(final ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        Object orderPartList = context.get("orderPartList");
        // Part sources are tried in order: an explicit orderPartList, then a single orderPart,
        // then a query of the database.
        if (orderPartList == null && context.get("orderPart") != null) {
            orderPartList = List.of(context.get("orderPart"));
        }
        // With only an orderId, every part of the order is loaded; an orderPartSeqId narrows the
        // query to that one part.
        if (orderPartList == null) {
            EntityFind partFind = ec.getEntity().find("mantle.order.OrderPart")
                    .condition("orderId", context.get("orderId"));
            Object orderPartSeqId = context.get("orderPartSeqId");
            if (orderPartSeqId != null) {
                partFind.condition("orderPartSeqId", orderPartSeqId);
            }
            orderPartList = partFind.list();
        }

        // priorityMax defaults to 1 and topic defaults to OrderHighPriority when the context lacks
        // them.
        int priorityMax = context.get("priorityMax") == null ? 1 :
                ((Number) context.get("priorityMax")).intValue();
        String topic = context.get("notificationTopic") == null ? "OrderHighPriority" :
                (String) context.get("notificationTopic");
        int notificationCount = 0;
        if (orderPartList instanceof Iterable<?> parts) for (Object orderPart : parts) {
            Object priority = value(orderPart, "priority");
            // Only numeric priorities above the maximum are skipped; a part with a null or
            // non-numeric priority is still notified. With priorityMax 1, priority 3 is skipped
            // and priority 1 is sent.
            if (priority instanceof Number n && n.doubleValue() > priorityMax) {
                continue;
            }
            String orderId = String.valueOf(context.get("orderId"));
            // The title is written into the shared context and overwritten for each part.
            context.put("title", "High Priority Order " + orderId + ":" + context.get("orderPartSeqId") +
                    " - Priority " + priority);
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("orderId", context.get("orderId"));
            message.put("orderPartSeqId", value(orderPart, "orderPartSeqId"));
            message.put("priority", priority);
            ec.makeNotificationMessage().topic(topic)
                    .message(message)
                    .send();
            notificationCount++;
        }
        return Map.of("notificationCount", notificationCount);
    }

    /**
     * Builds one info map per order part from the lists in context plus party, role, contact,
     * facility and return lookups, returning them as orderPartInfoList with firstPartInfo as the
     * first entry, or null when there are no parts.
     */
    public static Map<String, Object> assembleOrderPartInfo(final ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        List<Map<String, Object>> infoList = new ArrayList<>();
        Object orderPartList = context.get("orderPartList");
        Object orderItemList = context.get("orderItemList");
        Object paymentList = context.get("paymentList");
        Object shipmentItemSourceList = context.get("shipmentItemSourceList");
        // Missing editableStatusIds or itemLimit leave the part non-editable or skip the database
        // count.
        Collection<?> editableStatusIds = context.get("editableStatusIds") instanceof Collection<?> values ? values : Set.of();
        Integer itemLimit = context.get("itemLimit") instanceof Number n ? n.intValue() : null;
        String orderId = (String) context.get("orderId");

        // Each part gets its own lookups and service calls, so the number of database and service
        // calls grows with the number of parts.
        for (Object orderPart : iterable(orderPartList)) {
            Object partId = value(orderPart, "orderPartSeqId");
            List<Object> orderItems = filter(orderItemList, "orderPartSeqId", partId);
            List<Object> noParentItems = new ArrayList<>();
            for (Object orderItem : orderItems) if (value(orderItem, "parentItemSeqId") == null) noParentItems.add(orderItem);

            int noParentCount = noParentItems.size();
            // the loaded item list may be truncated at the limit, so count in the database instead
            if (itemLimit != null && noParentCount >= itemLimit) {
                noParentCount = (int) ec.getEntity().find("mantle.order.OrderItem")
                        .condition("orderId", orderId)
                        .condition("orderPartSeqId", partId)
                        .condition("parentItemSeqId", null)
                        .count();
            }

            Object customerId = value(orderPart, "customerPartyId");
            Object vendorId = value(orderPart, "vendorPartyId");
            Map<String, Object> customer = one(ec, "mantle.party.PartyDetail", "partyId", customerId);
            Map<String, Object> vendor = one(ec, "mantle.party.PartyDetail", "partyId", vendorId);
            Map<String, Object> customerRole = new LinkedHashMap<>();
            customerRole.put("partyId", customerId);
            customerRole.put("roleTypeId", "OrgInternal");
            Map<String, Object> vendorRole = new LinkedHashMap<>();
            vendorRole.put("partyId", vendorId);
            vendorRole.put("roleTypeId", "OrgInternal");
            // A party counts as an internal organization when it has an OrgInternal role row; a
            // null party id is still queried.
            boolean customerInternal = one(ec, "mantle.party.PartyRole", customerRole) != null;
            boolean vendorInternal = one(ec, "mantle.party.PartyRole", vendorRole) != null;
            Map<String, Object> partyConditions = new LinkedHashMap<>();
            partyConditions.put("orderId", value(orderPart, "orderId"));
            partyConditions.put("orderPartSeqId", partId);
            // Party rows are sorted by description, so firstBy picks the ship-to and bill-to row
            // whose description comes first.
            List<Object> partyRows = list(ec, "mantle.order.OrderPartPartyDetail", partyConditions, "description");
            Object shipToDetail = firstBy(partyRows, "roleTypeId", "CustomerShipTo");
            Object billToDetail = firstBy(partyRows, "roleTypeId", "CustomerBillTo");
            // Payments are judged against the bill-to party, or the customer when the part has no
            // CustomerBillTo row.
            Object billToPartyId = shipValue(billToDetail, "partyId", customerId);

            Map<String, Object> orderPartInfo = new LinkedHashMap<>();
            Object statusId = value(orderPart, "statusId");
            // The fallback loop compares string forms, so a status id held as a different type
            // still matches an editable id with the same text.
            boolean partEditable = editableStatusIds.contains(statusId);
            if (!partEditable) for (Object statusCandidate : editableStatusIds) {
                if (Objects.equals(String.valueOf(statusCandidate), String.valueOf(statusId))) {
                    partEditable = true;
                    break;
                }
            }
            orderPartInfo.put("orderPart", orderPart);
            orderPartInfo.put("partEditable", partEditable);
            orderPartInfo.put("partStatusItem", value(orderPart, "status"));
            orderPartInfo.put("partSettlementTerm", value(orderPart, "settlementTerm"));
            orderPartInfo.put("partOrderItemList", orderItems);
            orderPartInfo.put("partNoParentOrderItemList", noParentItems);
            orderPartInfo.put("partNoParentOrderItemCount", noParentCount);

            // True as soon as any item in orderItemList has one of the four inventory product
            // types; this then gates the two customer setting lookups.
            boolean hasShippableItems = false;
            for (Object orderItem : iterable(orderItemList)) {
                Object product = value(orderItem, "product");
                Object productTypeId = value(product, "productTypeEnumId");
                if ("PtAsset".equals(productTypeId) || "PtDigitalAsset".equals(productTypeId) ||
                        "PtAssetUse".equals(productTypeId) || "PtPickAssembly".equals(productTypeId)) {
                    hasShippableItems = true;
                    break;
                }
            }
            orderPartInfo.put("hasShippableItems", hasShippableItems);
            // Both settings need a customer and shippable items, otherwise they are false without
            // a service call.
            orderPartInfo.put("singleLot", setting(ec, customerId, "CustomerSingleLot", hasShippableItems));
            orderPartInfo.put("newerInventory", setting(ec, customerId, "CustomerNewerInventory", hasShippableItems));

            orderPartInfo.put("shipmentMethodEnum", value(orderPart, "ShipmentMethod#cyrono.basic.Enumeration"));
            Object carrierPartyId = value(orderPart, "carrierPartyId");
            // The carrier id "_NA_" gives a null carrier detail instead of a lookup.
            orderPartInfo.put("carrierPartyDetail", "_NA_".equals(carrierPartyId) ? null :
                    one(ec, "mantle.party.PartyDetail", "partyId", carrierPartyId));

            // Only payments tagged with this part's orderPartSeqId are listed and totalled.
            List<Object> paymentInfoList = filter(paymentList, "orderPartSeqId", partId);
            orderPartInfo.put("partPaymentList", paymentInfoList);
            List<Map<String, Object>> paymentInfos = new ArrayList<>();
            BigDecimal paymentsTotal = BigDecimal.ZERO;
            // Cancelled, void and declined payments are still listed but left out of the total.
            // Payments from the bill-to party add and payments to it subtract, so paying 100 and
            // refunding 30 gives 70.
            for (Object payment : paymentInfoList) {
                Object statusPayId = value(payment, "statusId");
                BigDecimal amount = decimal(value(payment, "amount"), BigDecimal.ZERO);
                if (!"PmntCancelled".equals(statusPayId) && !"PmntVoid".equals(statusPayId) &&
                        !"PmntDeclined".equals(statusPayId)) {
                    if (Objects.equals(value(payment, "fromPartyId"), billToPartyId)) {
                        paymentsTotal = paymentsTotal.add(amount);
                    } else if (Objects.equals(value(payment, "toPartyId"), billToPartyId)) {
                        paymentsTotal = paymentsTotal.subtract(amount);
                    }
                }

                Map<String, Object> paymentInfo = new LinkedHashMap<>();
                paymentInfo.put("partPayment", payment);
                paymentInfo.put("statusItem", value(payment, "status"));
                Object paymentMethod = value(payment, "method");
                if (paymentMethod != null) {
                    paymentInfo.put("paymentMethod", paymentMethod);
                    Object creditCard = value(paymentMethod, "creditCard");
                    paymentInfo.put("creditCard", creditCard);
                    paymentInfo.put("creditCardTypeEnum", value(creditCard, "type"));
                    String cardNumber = (String) value(creditCard, "cardNumber");
                    // show only the last four digits
                    String masked = cardNumber == null ? "" : "*".repeat(Math.max(0, cardNumber.length() - 4)) +
                            cardNumber.substring(Math.max(0, cardNumber.length() - 4));
                    // For example "123456" becomes "**3456", while a number of four characters or
                    // fewer is shown whole.
                    paymentInfo.put("maskedCardNumber", masked);
                    paymentInfo.put("postalAddress", value(paymentMethod, "PostalAddress"));
                    paymentInfo.put("postalAddressStateGeo", value(value(paymentMethod, "PostalAddress"),
                            "StateProvince#cyrono.basic.Geo"));
                    paymentInfo.put("telecomNumber", value(paymentMethod, "TelecomNumber"));
                    paymentInfo.put("paymentMethodTypeEnum", value(paymentMethod, "methodType"));
                }
                paymentInfo.put("paymentInstrumentEnum", value(payment, "instrument"));
                paymentInfo.put("paymentTypeEnum", value(payment, "type"));
                paymentInfos.add(paymentInfo);
            }
            orderPartInfo.put("partPaymentInfoList", paymentInfos);
            orderPartInfo.put("paymentsTotal", paymentsTotal);

            // A missing partTotal counts as zero, so the unpaid amount is then minus the payments
            // total; a total of 100 with 70 paid leaves 70 paid and 30 unpaid.
            BigDecimal partTotal = decimal(value(orderPart, "partTotal"), BigDecimal.ZERO);
            orderPartInfo.put("partTotalUnpaid", partTotal.subtract(paymentsTotal));

            orderPartInfo.put("postalAddress", value(orderPart, "mantle.party.contact.PostalAddress"));
            orderPartInfo.put("postalAddressStateGeo", value(value(orderPart,
                    "mantle.party.contact.PostalAddress"), "StateProvince#cyrono.basic.Geo"));
            orderPartInfo.put("telecomNumber", value(orderPart, "mantle.party.contact.TelecomNumber"));

            Object facility = value(orderPart, "mantle.facility.Facility");
            Map<String, Object> facilityContactInfo = null;
            // The default ship destination is looked up first because its postal and telecom
            // contact mech ids are the inputs of the facility contact info call.
            if (facility != null) {
                Map<String, Object> shipDest = call(ec, "mantle.facility.ContactServices.get#FacilityDefaultShipDest",
                        Map.of("facilityId", value(orderPart, "facilityId")));
                Map<String, Object> contactParameters = new LinkedHashMap<>();
                contactParameters.put("facilityId", value(orderPart, "facilityId"));
                contactParameters.put("postalContactMechId", value(shipDest, "postalContactMechId"));
                contactParameters.put("telecomContactMechId", value(shipDest, "telecomContactMechId"));
                facilityContactInfo = call(ec, "mantle.facility.ContactServices.get#FacilityContactInfo",
                        contactParameters);
            }

            // The customer's order email purpose is requested, with defaultToPrimaryPurpose passed
            // so the service may fall back to the primary email; without a customer no call is
            // made.
            Map<String, Object> customerEmail = customerId == null ? null :
                    call(ec, "mantle.party.ContactServices.get#PartyContactInfo",
                            Map.of("partyId", customerId, "emailContactMechPurposeId", "EmailOrder",
                                    "defaultToPrimaryPurpose", true));

            List<Object> duplicates = null;
            // Only parts whose customer is not internal and which carry an otherPartyOrderId are
            // checked for other orders with the same otherPartyOrderId and customer.
            if (!customerInternal && value(orderPart, "otherPartyOrderId") != null) {
                duplicates = new ArrayList<>(ec.getEntity().find("mantle.order.OrderPart")
                        .condition("orderId", "!=", orderId)
                        .condition("otherPartyOrderId", value(orderPart, "otherPartyOrderId"))
                        .condition("customerPartyId", customerId)
                        .list());
            }

            Map<String, Object> returnsOut = call(ec, "mantle.order.ReturnServices.find#OrderOpenReturns",
                    Map.of("orderId", value(orderPart, "orderId"), "orderPartSeqId", partId));

            orderPartInfo.put("facility", facility);
            orderPartInfo.put("facilityContactInfo", facilityContactInfo);
            orderPartInfo.put("customerDetail", customer);
            orderPartInfo.put("vendorDetail", vendor);
            orderPartInfo.put("customerEmail", customerEmail == null ? null : customerEmail.get("emailAddress"));
            orderPartInfo.put("isCustomerInternalOrg", customerInternal);
            orderPartInfo.put("isVendorInternalOrg", vendorInternal);
            orderPartInfo.put("orderPartPartyList", partyRows);
            orderPartInfo.put("customerShipToDetail", shipToDetail);
            orderPartInfo.put("customerBillToDetail", billToDetail);

            List<Object> partShipmentItemSourceList = new ArrayList<>();
            // A TreeSet keeps shipment ids in natural order, so they must be non-null and mutually
            // comparable.
            Set<Object> partShipmentIdSet = new TreeSet<>();
            for (Object shipmentItemSource : iterable(shipmentItemSourceList)) {
                boolean match = false;
                for (Object orderItem : orderItems) {
                    if (Objects.equals(value(orderItem, "orderItemSeqId"), value(shipmentItemSource, "orderItemSeqId"))) {
                        match = true;
                        break;
                    }
                }
                if (match) {
                    partShipmentItemSourceList.add(shipmentItemSource);
                    partShipmentIdSet.add(value(shipmentItemSource, "shipmentId"));
                }
            }
            orderPartInfo.put("partShipmentItemSourceList", partShipmentItemSourceList);
            orderPartInfo.put("partShipmentIdSet", partShipmentIdSet);
            orderPartInfo.put("duplicateOrderPartList", duplicates);
            orderPartInfo.put("openReturnList", returnsOut == null ? null : returnsOut.get("openReturnList"));
            infoList.add(orderPartInfo);

            // An existing placeWarnings list is reused and stored back, so warnings from earlier
            // parts and earlier callers accumulate in one list.
            Object warningRaw = context.get("placeWarnings");
            List<Object> placeWarnings = warningRaw instanceof List<?> values ? (List<Object>) values : new ArrayList<>();
            context.put("placeWarnings", placeWarnings);
            if (vendorId == null) placeWarnings.add("Part " + partId + " has no vendor selected");
            if (customerId == null) placeWarnings.add("Part " + partId + " has no customer selected");
            Object total = value(orderPart, "partTotal");
            // The payment warning needs a numeric partTotal; a part with no total gets no warning
            // here even though partTotalUnpaid above treats it as zero.
            if (total instanceof Number && paymentsTotal.compareTo(decimal(total, BigDecimal.ZERO)) < 0) {
                Object header = context.get("orderHeader");
                String currencyUomId = (String) value(header, "currencyUomId");
                placeWarnings.add("Part " + partId + " payments total (" +
                        ec.getL10n().formatCurrency(paymentsTotal, currencyUomId) +
                        ") is less than order part total (" +
                        ec.getL10n().formatCurrency(total, currencyUomId) + ")");
            }
            if (!customerInternal && value(orderPart, "postalContactMechId") == null) {
                placeWarnings.add("Part " + partId + " has no shipping address selected");
            }
            if (!customerInternal && value(orderPart, "shipmentMethodEnumId") == null) {
                placeWarnings.add("Part " + partId + " has no shipping method selected");
            }
        }

        // placeWarnings is read back from the context, so it holds everything gathered above.
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("orderPartInfoList", infoList);
        output.put("firstPartInfo", infoList.isEmpty() ? null : infoList.get(0));
        output.put("placeWarnings", context.get("placeWarnings"));
        return output;
    }

    /**
     * Reorders the caller's orderItemList in place so that each child item sits directly after its
     * parent, and returns the set of parent seq ids that have children.
     */
    public static Map<String, Object> orderItemChildOrder(final ExecutionContext ec) {
        Object orderItemListObj = ec.getContext().get("orderItemList");
        if (orderItemListObj instanceof List<?> raw) {
            List<Object> orderItemList = (List<Object>) raw;
            Set<Object> orderItemWithChildrenSet = new HashSet<>();
            // Children are processed in descending seq id order, compared as strings, and each is
            // inserted right after its parent, so children with lower ids end up first. For items
            // 01, 02 and 03, where 02 and 03 are children of 01, moving 03 gives 01, 03, 02 and
            // then moving 02 gives 01, 02, 03.
            List<Object> reverse = new ArrayList<>(orderItemList);
            reverse.sort((left, right) -> String.valueOf(value(right, "orderItemSeqId"))
                    .compareTo(String.valueOf(value(left, "orderItemSeqId"))));
            // move each child item to directly after its parent, in the list passed in
            for (Object orderItem : reverse) {
                Object parentSeq = value(orderItem, "parentItemSeqId");
                if (parentSeq == null) {
                    continue;
                }
                orderItemWithChildrenSet.add(parentSeq);
                int index = indexOf(orderItemList, value(orderItem, "orderItemSeqId"));
                int parentIndex = indexOf(orderItemList, parentSeq);
                // A child whose parent is not in the list stays where it is, but its parent id is
                // still added to the returned set.
                if (index >= 0 && parentIndex >= 0) {
                    Object removed = orderItemList.remove(index);
                    // Removing an item that came before the parent shifts the parent one place
                    // left, so the index is adjusted before inserting.
                    if (index < parentIndex) {
                        parentIndex--;
                    }
                    int insertIndex = parentIndex + 1;
                    if (insertIndex > orderItemList.size()) {
                        insertIndex = orderItemList.size();
                    }
                    orderItemList.add(insertIndex, removed);
                }
            }
            return Map.of("orderItemWithChildrenSet", orderItemWithChildrenSet);
        }
        return Map.of("orderItemWithChildrenSet", new HashSet<>());
    }

    /**
     * Returns the position of the first item with the given orderItemSeqId, or -1 when there is
     * none.
     */
    private static int indexOf(List<?> values, Object orderItemSeqId) {
        for (int index = 0; index < values.size(); index++) {
            if (Objects.equals(value(values.get(index), "orderItemSeqId"), orderItemSeqId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * EntityValue is checked first, then any Map; any other object, including null, yields null,
     * which is what lets calls like value(value(a, x), y) chain without null checks.
     */
    private static Object value(Object object, String field) {
        if (object instanceof EntityValue entityValue) {
            return entityValue.get(field);
        }
        if (object instanceof Map<?, ?> map) {
            return map.get(field);
        }
        return null;
    }

    /**
     * A null or non-collection value becomes an empty list.
     */
    private static Collection<?> asCollection(Object object) {
        return object instanceof Collection<?> values ? values : List.of();
    }

    /**
     * Unchecked cast: a missing entry yields null, and a value that is not a Map throws
     * ClassCastException.
     */
    private static Map<Object, Object> map(Map<String, Object> context, String field) {
        return (Map<Object, Object>) context.get(field);
    }

    /**
     * Unchecked cast, so a null input returns null and any later add on it fails.
     */
    private static Collection<Object> collection(Object object) {
        return (Collection<Object>) object;
    }

    /**
     * A non-BigDecimal value is parsed from its toString(), so a non-numeric string throws
     * NumberFormatException.
     */
    private static BigDecimal decimal(Object object, BigDecimal defaultValue) {
        if (object == null) {
            return defaultValue;
        }
        return object instanceof BigDecimal amount ? amount : new BigDecimal(object.toString());
    }

    // zero counts as missing and falls back to the default
    private static BigDecimal elvisDecimal(Object object, BigDecimal defaultValue) {
        // For example, a selectedAmount of 0 or 0.00 becomes 1.0 when DEFAULT_QUANTITY is the
        // default.
        BigDecimal value = decimal(object, defaultValue);
        return value.doubleValue() == 0 ? defaultValue : value;
    }

    /**
     * Delegates to CollectionUtilities.addToBigDecimalInMap, which takes its arguments in the
     * order key, value, map.
     */
    private static void add(Map<Object, Object> target, Object key, BigDecimal value) {
        CollectionUtilities.addToBigDecimalInMap(key, value, target);
    }

    /**
     * Checks an order before automatic approval and returns approveWarnings; any warning keeps
     * the order from being approved automatically. The warnings come from the store approval
     * validations passed as productStoreApproveList.
     */
    public static Map<String, Object> checkOrderPreApprove(final ExecutionContext ec) {
        // The order header is read only to confirm that the order exists; none of its fields are
        // used.
        Map<String, Object> context = ec.getContext();
        EntityValue orderHeader = ec.getEntity().find("mantle.order.OrderHeader")
                .condition("orderId", context.get("orderId")).one();
        if (orderHeader == null) {
            // With the error added, the method returns an empty map without approveWarnings, and
            // no validation runs.
            ec.getMessage().addError(ec.getResource().expand("Order ${orderId} not found", ""));
            return Map.of();
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("orderId", context.get("orderId"));
        parameters.put("productStoreApproveList", context.get("productStoreApproveList"));
        // A fresh list is passed so the validation service has an approveWarnings collection to
        // add to.
        parameters.put("approveWarnings", new ArrayList<>());
        Map<String, Object> result = ec.getService().sync().name("mantle.order.OrderInfoServices.validate#StoreApprovals")
                .parameters(parameters).call();
        Object warnings = result == null ? null : result.get("approveWarnings");
        // A missing or null result still returns an empty list, because Map.of rejects a null
        // value.
        return Map.of("approveWarnings", warnings == null ? new ArrayList<>() : warnings);
    }
}
