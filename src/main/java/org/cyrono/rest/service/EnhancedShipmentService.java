/*
 * Extends the base shipment detail with data read directly from the shipment entities: shipping
 * info, route segments, item sources, packages, package contents, labels, content records, email
 * messages and audit rows. getShipmentDetail is the only public method. It copies the base map and
 * adds one key per builder. Each list builder runs one find filtered by shipmentId and turns every
 * row into an insertion-ordered map. Route segments and the shipment header also get names and
 * descriptions from per-id lookups of party, facility, enumeration, status, postal address and
 * phone records, all through one ExecutionContext. Authorization is suspended for the whole
 * enrichment, and the context is destroyed when the call ends.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnhancedShipmentService extends ShipmentService {
    private static final Logger logger = LoggerFactory.getLogger(EnhancedShipmentService.class);
    /**
     * Entity names passed to find(); the party entities are named inline in lookupPartyName
     * instead.
     */
    private static final String SHIPMENT = "mantle.shipment.Shipment";
    private static final String SHIPMENT_ITEM_SOURCE = "mantle.shipment.ShipmentItemSource";
    private static final String SHIPMENT_PACKAGE = "mantle.shipment.ShipmentPackage";
    private static final String SHIPMENT_PACKAGE_CONTENT = "mantle.shipment.ShipmentPackageContent";
    private static final String SHIPMENT_CONTENT = "mantle.shipment.ShipmentContent";
    private static final String SHIPMENT_EMAIL_MESSAGE = "mantle.shipment.ShipmentEmailMessage";
    private static final String SHIPMENT_PACKAGE_ROUTE_SEG = "mantle.shipment.ShipmentPackageRouteSeg";
    private static final String SHIPMENT_ROUTE_SEGMENT = "mantle.shipment.ShipmentRouteSegment";
    private static final String FACILITY = "mantle.facility.Facility";
    private static final String POSTAL_ADDRESS = "mantle.party.contact.PostalAddress";
    private static final String TELECOM_NUMBER = "mantle.party.contact.TelecomNumber";
    private static final String ENUMERATION = "cyrono.basic.Enumeration";
    private static final String STATUS_ITEM = "cyrono.basic.StatusItem";

    /**
     * Kept in this class as well as being handed to the superclass, because getShipmentDetail
     * needs its own ExecutionContext for the extra queries.
     */
    private final ExecutionContextFactory ecf;

    public EnhancedShipmentService(ExecutionContextFactory ecf) {
        super(ecf);
        this.ecf = ecf;
    }

    @Override
    public Map<String, Object> getShipmentDetail(String shipmentId) {
        // A null result or one flagged with error=true is handed back unchanged, before any
        // context is opened, so failed base lookups never reach the finally block below.
        Map<String, Object> base = super.getShipmentDetail(shipmentId);
        if (base == null || Boolean.TRUE.equals(base.get("error"))) return base;
        // Copying into a LinkedHashMap leaves the base map untouched, keeps the base keys in their
        // original order and puts every added key after them.
        Map<String, Object> result = new LinkedHashMap<>(base);
        ExecutionContext ec = ecf.getExecutionContext();
        // The returned flag tells whether authorization was already off; the finally block uses it
        // to restore the caller's state rather than blindly re-enabling.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            result.put("shippingInfo", getShipmentShippingInfo(ec, shipmentId));
            result.put("routeSegments", listShipmentRouteSegments(ec, shipmentId));
            List<Map<String, Object>> itemSources = listShipmentItemSources(ec, shipmentId);
            result.put("itemSources", itemSources);
            // orderId is filled from the item sources only when the base detail has none. It is
            // set only if the non-blank source order ids all agree, so a shipment drawn from two
            // different orders keeps a blank orderId.
            if (isBlank(asString(result.get("orderId")))) {
                String sourceOrderId = uniqueSourceOrderId(itemSources);
                if (!isBlank(sourceOrderId)) result.put("orderId", sourceOrderId);
            }
            result.put("packages", listShipmentPackages(ec, shipmentId));
            result.put("packageContents", listPackageContents(ec, shipmentId));
            result.put("labels", listShipmentLabels(ec, shipmentId));
            result.put("contents", listShipmentContents(ec, shipmentId));
            result.put("emailMessages", listShipmentEmailMessages(ec, shipmentId));
            // Audit rows come from a shared helper using the same context, so they are read under
            // the same suspended authorization.
            result.put("auditLogs", SalesLifecycleSupport.listShipmentAudits(ec, shipmentId, 80));
            return result;
        } catch (Exception e) {
            // Each put in the try runs only after its builder returns. A failure therefore leaves
            // the keys of later steps absent, while earlier ones keep their data.
            logger.warn("Failed to enrich shipment detail for {}", shipmentId, e);
            // keep whatever was already filled in and default the remaining lists to empty
            result.putIfAbsent("routeSegments", List.of());
            // putIfAbsent leaves lists that were already built in place and gives the missing ones
            // an empty list, so clients can iterate every list key without null checks.
            result.putIfAbsent("itemSources", List.of());
            result.putIfAbsent("packages", List.of());
            result.putIfAbsent("packageContents", List.of());
            result.putIfAbsent("labels", List.of());
            result.putIfAbsent("contents", List.of());
            result.putIfAbsent("emailMessages", List.of());
            result.putIfAbsent("auditLogs", List.of());
            return result;
        } finally {
            // Re-enables authorization only when this call was the one that disabled it. The
            // context is destroyed on every path, including the early returns from try and catch.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Builds a single shipping summary from the shipment header and the route segment fetched with
     * shipmentRouteSegmentSeqId ordering. Segment fields are converted first, and header fields
     * are then merged into the same map.
     */
    private Map<String, Object> getShipmentShippingInfo(ExecutionContext ec, String shipmentId) {
        EntityValue shipment = ec.getEntity().find(SHIPMENT).condition("shipmentId", shipmentId).one();
        EntityValue routeSegment = ec.getEntity().find(SHIPMENT_ROUTE_SEGMENT).condition("shipmentId", shipmentId)
                .orderBy("shipmentRouteSegmentSeqId").one();
        // Returns null only when neither the header nor a segment exists. With a header but no
        // segment, the map holds header fields only; with a segment but no header, the map holds
        // segment fields only.
        if (shipment == null && routeSegment == null) return null;
        Map<String, Object> row = routeSegment == null ? new LinkedHashMap<>() : toRouteSegmentMap(ec, routeSegment);
        addShipmentHeaderShippingFields(ec, row, shipment);
        return row;
    }

    /**
     * Each segment is converted by toRouteSegmentMap. Every non-blank id in a segment costs a
     * separate lookup query, so large route lists multiply the number of finds.
     */
    private List<Map<String, Object>> listShipmentRouteSegments(ExecutionContext ec, String shipmentId) {
        EntityList rows = ec.getEntity().find(SHIPMENT_ROUTE_SEGMENT).condition("shipmentId", shipmentId)
                .orderBy("shipmentRouteSegmentSeqId").list();
        List<Map<String, Object>> result = new ArrayList<>();
        for (EntityValue row : rows) result.add(toRouteSegmentMap(ec, row));
        return result;
    }

    private List<Map<String, Object>> listShipmentItemSources(ExecutionContext ec, String shipmentId) {
        // Sorted by shipment item first, then order and order item, so sources of the same
        // shipment item stay together.
        EntityList rows = ec.getEntity().find(SHIPMENT_ITEM_SOURCE).condition("shipmentId", shipmentId)
                .orderBy("shipmentItemSeqId,orderId,orderItemSeqId").list();
        List<Map<String, Object>> result = new ArrayList<>();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
            item.put("shipmentItemSeqId", row.getNoCheckSimple("shipmentItemSeqId"));
            item.put("orderId", row.getNoCheckSimple("orderId"));
            item.put("orderItemSeqId", row.getNoCheckSimple("orderItemSeqId"));
            item.put("orderPartSeqId", row.getNoCheckSimple("orderPartSeqId"));
            item.put("quantity", row.getNoCheckSimple("quantity"));
            result.add(item);
        }
        return result;
    }

    // Returns the single order id shared by all item sources, or "" when none or several differ.
    static String uniqueSourceOrderId(List<Map<String, Object>> itemSources) {
        // The empty string is both the starting value and the result for a null list, an all-blank
        // list or conflicting ids. For example, orderIds [A, blank, A] yield A, and [A, B] yield
        // the empty string as soon as B is seen.
        String uniqueOrderId = "";
        if (itemSources == null) return uniqueOrderId;
        for (Map<String, Object> itemSource : itemSources) {
            String orderId = asString(itemSource.get("orderId"));
            // Blank order ids are skipped rather than treated as a conflict, so rows without an
            // order do not cancel a shared id.
            if (isBlank(orderId)) continue;
            if (isBlank(uniqueOrderId)) uniqueOrderId = orderId;
            else if (!uniqueOrderId.equals(orderId)) return "";
        }
        return uniqueOrderId;
    }

    /**
     * Turns one route segment row into a map that pairs each id with a readable label. The labels
     * are a party name for the carrier, enumeration descriptions for the method and trade term, a
     * status description, facility names, and address and phone sub-maps. The ids pass through
     * asString, so a missing id is stored as an empty string and its lookup yields null.
     */
    private Map<String, Object> toRouteSegmentMap(ExecutionContext ec, EntityValue row) {
        String carrierPartyId = asString(row.getNoCheckSimple("carrierPartyId"));
        String shipmentMethodEnumId = asString(row.getNoCheckSimple("shipmentMethodEnumId"));
        String statusId = asString(row.getNoCheckSimple("statusId"));
        String originFacilityId = asString(row.getNoCheckSimple("originFacilityId"));
        String destinationFacilityId = asString(row.getNoCheckSimple("destinationFacilityId"));
        String originPostalContactMechId = asString(row.getNoCheckSimple("originPostalContactMechId"));
        String destPostalContactMechId = asString(row.getNoCheckSimple("destPostalContactMechId"));
        String originTelecomContactMechId = asString(row.getNoCheckSimple("originTelecomContactMechId"));
        String destTelecomContactMechId = asString(row.getNoCheckSimple("destTelecomContactMechId"));
        String returnPostalContactMechId = asString(row.getNoCheckSimple("returnPostalContactMechId"));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
        item.put("shipmentRouteSegmentSeqId", row.getNoCheckSimple("shipmentRouteSegmentSeqId"));
        item.put("carrierPartyId", carrierPartyId);
        item.put("carrierName", lookupPartyName(ec, carrierPartyId));
        item.put("shipmentMethodEnumId", shipmentMethodEnumId);
        item.put("shipmentMethodDescription", lookupEnumDescription(ec, shipmentMethodEnumId));
        item.put("statusId", statusId);
        item.put("statusDescription", lookupStatusDescription(ec, statusId));
        item.put("originFacilityId", originFacilityId);
        item.put("originFacilityName", lookupFacilityName(ec, originFacilityId));
        item.put("destinationFacilityId", destinationFacilityId);
        item.put("destinationFacilityName", lookupFacilityName(ec, destinationFacilityId));
        item.put("originPostalContactMechId", originPostalContactMechId);
        // The address sub-map and its display text are added under originAddress and
        // originAddressText only when the contact mech resolves. Otherwise both keys are absent
        // rather than null.
        addPostalAddress(item, "originAddress", getPostalAddressInfo(ec, originPostalContactMechId));
        item.put("destPostalContactMechId", destPostalContactMechId);
        addPostalAddress(item, "destinationAddress", getPostalAddressInfo(ec, destPostalContactMechId));
        item.put("returnPostalContactMechId", returnPostalContactMechId);
        addPostalAddress(item, "returnAddress", getPostalAddressInfo(ec, returnPostalContactMechId));
        item.put("originTelecomContactMechId", originTelecomContactMechId);
        addTelecomNumber(item, "originTelecom", getTelecomNumberInfo(ec, originTelecomContactMechId));
        item.put("destTelecomContactMechId", destTelecomContactMechId);
        addTelecomNumber(item, "destinationTelecom", getTelecomNumberInfo(ec, destTelecomContactMechId));
        item.put("masterTrackingCode", row.getNoCheckSimple("masterTrackingCode"));
        item.put("masterTrackingUrl", row.getNoCheckSimple("masterTrackingUrl"));
        item.put("estimatedStartDate", row.getNoCheckSimple("estimatedStartDate"));
        item.put("estimatedArrivalDate", row.getNoCheckSimple("estimatedArrivalDate"));
        item.put("actualStartDate", row.getNoCheckSimple("actualStartDate"));
        item.put("actualArrivalDate", row.getNoCheckSimple("actualArrivalDate"));
        item.put("billingWeight", row.getNoCheckSimple("billingWeight"));
        item.put("billingWeightUomId", row.getNoCheckSimple("billingWeightUomId"));
        item.put("actualTransportCost", row.getNoCheckSimple("actualTransportCost"));
        item.put("actualServiceCost", row.getNoCheckSimple("actualServiceCost"));
        item.put("actualOtherCost", row.getNoCheckSimple("actualOtherCost"));
        item.put("actualCost", row.getNoCheckSimple("actualCost"));
        item.put("costUomId", row.getNoCheckSimple("costUomId"));
        item.put("carrierDeliveryZone", row.getNoCheckSimple("carrierDeliveryZone"));
        item.put("carrierRestrictionCodes", row.getNoCheckSimple("carrierRestrictionCodes"));
        item.put("carrierRestrictionDesc", row.getNoCheckSimple("carrierRestrictionDesc"));
        item.put("tradeTermEnumId", row.getNoCheckSimple("tradeTermEnumId"));
        // tradeTermEnumId is stored raw, as the row holds it, while its description is looked up
        // from the string form.
        item.put("tradeTermDescription", lookupEnumDescription(ec, asString(row.getNoCheckSimple("tradeTermEnumId"))));
        return item;
    }

    /**
     * Merges shipment header fields into a map that may already hold route segment fields. On the
     * two keys both sources share, the segment value wins. A null header leaves the map unchanged.
     */
    private void addShipmentHeaderShippingFields(ExecutionContext ec, Map<String, Object> item, EntityValue shipment) {
        if (shipment == null) return;
        String fromPartyId = asString(shipment.getNoCheckSimple("fromPartyId"));
        String toPartyId = asString(shipment.getNoCheckSimple("toPartyId"));
        String signatureRequiredEnumId = asString(shipment.getNoCheckSimple("signatureRequiredEnumId"));
        item.put("fromPartyId", fromPartyId);
        item.put("fromPartyName", lookupPartyName(ec, fromPartyId));
        item.put("toPartyId", toPartyId);
        item.put("toPartyName", lookupPartyName(ec, toPartyId));
        item.put("shipAfterDate", shipment.getNoCheckSimple("shipAfterDate"));
        item.put("shipBeforeDate", shipment.getNoCheckSimple("shipBeforeDate"));
        item.put("estimatedReadyDate", shipment.getNoCheckSimple("estimatedReadyDate"));
        item.put("estimatedShipDate", shipment.getNoCheckSimple("estimatedShipDate"));
        // firstNonNull keeps the segment's estimatedArrivalDate when present. For example, a
        // segment date and a header date yield the segment date; a null segment date falls back to
        // the header.
        item.put("estimatedArrivalDate", firstNonNull(item.get("estimatedArrivalDate"), shipment.getNoCheckSimple("estimatedArrivalDate")));
        item.put("packedDate", shipment.getNoCheckSimple("packedDate"));
        item.put("estimatedShipCost", shipment.getNoCheckSimple("estimatedShipCost"));
        item.put("addtlShippingCharge", shipment.getNoCheckSimple("addtlShippingCharge"));
        // Uses the segment's costUomId unless it is blank, then the header's. If both are blank,
        // firstNonBlank stores an empty string, not null.
        item.put("costUomId", firstNonBlank(asString(item.get("costUomId")), asString(shipment.getNoCheckSimple("costUomId"))));
        item.put("signatureRequiredEnumId", signatureRequiredEnumId);
        item.put("signatureRequiredDescription", lookupEnumDescription(ec, signatureRequiredEnumId));
        item.put("handlingInstructions", shipment.getNoCheckSimple("handlingInstructions"));
        item.put("originId", shipment.getNoCheckSimple("originId"));
    }

    /**
     * Packages are sorted by shipmentPackageSeqId and copied field by field, with no lookups.
     */
    private List<Map<String, Object>> listShipmentPackages(ExecutionContext ec, String shipmentId) {
        EntityList rows = ec.getEntity().find(SHIPMENT_PACKAGE).condition("shipmentId", shipmentId)
                .orderBy("shipmentPackageSeqId").list();
        List<Map<String, Object>> result = new ArrayList<>();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
            item.put("shipmentPackageSeqId", row.getNoCheckSimple("shipmentPackageSeqId"));
            item.put("shipmentBoxTypeId", row.getNoCheckSimple("shipmentBoxTypeId"));
            item.put("weight", row.getNoCheckSimple("weight"));
            item.put("weightUomId", row.getNoCheckSimple("weightUomId"));
            item.put("gatewayPackageId", row.getNoCheckSimple("gatewayPackageId"));
            result.add(item);
        }
        return result;
    }

    private List<Map<String, Object>> listPackageContents(ExecutionContext ec, String shipmentId) {
        EntityList rows = ec.getEntity().find(SHIPMENT_PACKAGE_CONTENT).condition("shipmentId", shipmentId)
                .orderBy("shipmentPackageSeqId").list();
        List<Map<String, Object>> result = new ArrayList<>();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            // Package content rows get a synthetic id built from shipmentId, package seq and
            // productId, giving clients one key per row.
            item.put("packageContentId", packageContentId(row));
            item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
            item.put("shipmentPackageSeqId", row.getNoCheckSimple("shipmentPackageSeqId"));
            item.put("shipmentItemSeqId", row.getNoCheckSimple("shipmentItemSeqId"));
            item.put("productId", row.getNoCheckSimple("productId"));
            item.put("quantity", row.getNoCheckSimple("quantity"));
            result.add(item);
        }
        return result;
    }

    private List<Map<String, Object>> listShipmentLabels(ExecutionContext ec, String shipmentId) {
        EntityList rows = ec.getEntity().find(SHIPMENT_PACKAGE_ROUTE_SEG).condition("shipmentId", shipmentId)
                .orderBy("shipmentPackageSeqId").list();
        List<Map<String, Object>> result = new ArrayList<>();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            // Uses the gateway's label id when it is not blank; otherwise it builds one from
            // shipment, package and route segment ids. For example, shipment S1, package 01 and
            // segment 02 give S1:01:02.
            item.put("labelId", firstNonBlank(asString(row.getNoCheckSimple("gatewayLabelId")), labelId(row)));
            item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
            item.put("shipmentPackageSeqId", row.getNoCheckSimple("shipmentPackageSeqId"));
            item.put("shipmentRouteSegmentSeqId", row.getNoCheckSimple("shipmentRouteSegmentSeqId"));
            item.put("trackingCode", row.getNoCheckSimple("trackingCode"));
            item.put("trackingUrl", row.getNoCheckSimple("trackingUrl"));
            String trackingStatusEnumId = asString(row.getNoCheckSimple("trackingStatusEnumId"));
            item.put("trackingStatusEnumId", trackingStatusEnumId);
            // Both the outbound and the return tracking status get an enumeration description. It
            // is null when the enum id is blank or unknown.
            item.put("trackingStatusDescription", lookupEnumDescription(ec, trackingStatusEnumId));
            item.put("trackingSubStatus", row.getNoCheckSimple("trackingSubStatus"));
            item.put("trackingStatusDate", row.getNoCheckSimple("trackingStatusDate"));
            item.put("trackingEta", row.getNoCheckSimple("trackingEta"));
            item.put("trackingOrigEta", row.getNoCheckSimple("trackingOrigEta"));
            item.put("labelUrl", row.getNoCheckSimple("labelUrl"));
            item.put("labelDate", row.getNoCheckSimple("labelDate"));
            item.put("labelPrinted", row.getNoCheckSimple("labelPrinted"));
            item.put("internationalInvoiceUrl", row.getNoCheckSimple("internationalInvoiceUrl"));
            item.put("returnTrackingCode", row.getNoCheckSimple("returnTrackingCode"));
            item.put("returnTrackingUrl", row.getNoCheckSimple("returnTrackingUrl"));
            String returnTrackingStatusEnumId = asString(row.getNoCheckSimple("returnTrackingStatusEnumId"));
            item.put("returnTrackingStatusEnumId", returnTrackingStatusEnumId);
            item.put("returnTrackingStatusDescription", lookupEnumDescription(ec, returnTrackingStatusEnumId));
            item.put("returnTrackingSubStatus", row.getNoCheckSimple("returnTrackingSubStatus"));
            item.put("returnTrackingStatusDate", row.getNoCheckSimple("returnTrackingStatusDate"));
            item.put("returnLabelUrl", row.getNoCheckSimple("returnLabelUrl"));
            item.put("returnLabelDate", row.getNoCheckSimple("returnLabelDate"));
            item.put("estimatedAmount", row.getNoCheckSimple("estimatedAmount"));
            item.put("baseAmount", row.getNoCheckSimple("baseAmount"));
            item.put("actualAmount", row.getNoCheckSimple("actualAmount"));
            item.put("packageTransportAmount", row.getNoCheckSimple("packageTransportAmount"));
            item.put("packageServiceAmount", row.getNoCheckSimple("packageServiceAmount"));
            item.put("packageOtherAmount", row.getNoCheckSimple("packageOtherAmount"));
            item.put("returnEstimatedAmount", row.getNoCheckSimple("returnEstimatedAmount"));
            item.put("returnActualAmount", row.getNoCheckSimple("returnActualAmount"));
            result.add(item);
        }
        return result;
    }

    private List<Map<String, Object>> listShipmentContents(ExecutionContext ec, String shipmentId) {
        // Content rows are ordered by contentDate using the "-contentDate" sort expression.
        EntityList rows = ec.getEntity().find(SHIPMENT_CONTENT).condition("shipmentId", shipmentId)
                .orderBy("-contentDate").list();
        List<Map<String, Object>> result = new ArrayList<>();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            // The same shipmentContentId is exposed under two keys, contentId and
            // shipmentContentId. contentDate is likewise exposed twice, as createdDate and
            // contentDate.
            item.put("contentId", row.getNoCheckSimple("shipmentContentId"));
            item.put("shipmentContentId", row.getNoCheckSimple("shipmentContentId"));
            item.put("contentTypeId", row.getNoCheckSimple("shipmentContentTypeEnumId"));
            item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
            item.put("productId", row.getNoCheckSimple("productId"));
            item.put("shipmentPackageSeqId", row.getNoCheckSimple("shipmentPackageSeqId"));
            // The description falls back to contentLocation when it is blank. If both are blank,
            // it becomes an empty string.
            item.put("description", firstNonBlank(asString(row.getNoCheckSimple("description")), asString(row.getNoCheckSimple("contentLocation"))));
            item.put("contentLocation", row.getNoCheckSimple("contentLocation"));
            item.put("createdDate", row.getNoCheckSimple("contentDate"));
            item.put("contentDate", row.getNoCheckSimple("contentDate"));
            item.put("userId", row.getNoCheckSimple("userId"));
            result.add(item);
        }
        return result;
    }

    private List<Map<String, Object>> listShipmentEmailMessages(ExecutionContext ec, String shipmentId) {
        // No orderBy is given, so messages come in whatever order the find returns them.
        EntityList rows = ec.getEntity().find(SHIPMENT_EMAIL_MESSAGE).condition("shipmentId", shipmentId).list();
        List<Map<String, Object>> result = new ArrayList<>();
        for (EntityValue row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            // emailMessageId is exposed under both messageId and emailMessageId.
            item.put("messageId", row.getNoCheckSimple("emailMessageId"));
            item.put("emailMessageId", row.getNoCheckSimple("emailMessageId"));
            item.put("shipmentId", row.getNoCheckSimple("shipmentId"));
            item.put("toAddress", row.getNoCheckSimple("toAddress"));
            item.put("statusId", row.getNoCheckSimple("statusId"));
            item.put("sentDate", row.getNoCheckSimple("sentDate"));
            item.put("subject", row.getNoCheckSimple("subject"));
            result.add(item);
        }
        return result;
    }

    private String packageContentId(EntityValue row) {
        // Null key parts become empty strings through asString, so a row with no productId yields
        // a trailing colon, as in S1:01: for shipment S1 and package 01.
        return String.join(":", asString(row.getNoCheckSimple("shipmentId")),
                asString(row.getNoCheckSimple("shipmentPackageSeqId")),
                asString(row.getNoCheckSimple("productId")));
    }

    private String labelId(EntityValue row) {
        return String.join(":", asString(row.getNoCheckSimple("shipmentId")),
                asString(row.getNoCheckSimple("shipmentPackageSeqId")),
                asString(row.getNoCheckSimple("shipmentRouteSegmentSeqId")));
    }

    /**
     * Writes the address map under the prefix and its display text under prefix plus Text. The
     * text can be null when every address field is blank, because formatPostalAddress returns null
     * in that case.
     */
    private void addPostalAddress(Map<String, Object> target, String prefix, Map<String, Object> address) {
        if (address == null) return;
        target.put(prefix, address);
        target.put(prefix + "Text", address.get("displayAddress"));
    }

    private void addTelecomNumber(Map<String, Object> target, String prefix, Map<String, Object> telecom) {
        if (telecom == null) return;
        target.put(prefix, telecom);
        target.put(prefix + "Text", telecom.get("displayPhone"));
    }

    /**
     * Returns null for a blank id or a missing record. The caller then adds no address keys.
     */
    private Map<String, Object> getPostalAddressInfo(ExecutionContext ec, String contactMechId) {
        if (isBlank(contactMechId)) return null;
        EntityValue address = ec.getEntity().find(POSTAL_ADDRESS).condition("contactMechId", contactMechId).one();
        if (address == null) return null;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("contactMechId", address.getNoCheckSimple("contactMechId"));
        row.put("toName", address.getNoCheckSimple("toName"));
        row.put("attnName", address.getNoCheckSimple("attnName"));
        row.put("address1", address.getNoCheckSimple("address1"));
        row.put("address2", address.getNoCheckSimple("address2"));
        row.put("city", address.getNoCheckSimple("city"));
        row.put("stateProvinceGeoId", address.getNoCheckSimple("stateProvinceGeoId"));
        row.put("postalCode", address.getNoCheckSimple("postalCode"));
        row.put("countryGeoId", address.getNoCheckSimple("countryGeoId"));
        // The display text is built from the map just filled, after all the fields above, so it
        // reflects the copied values.
        row.put("displayAddress", formatPostalAddress(row));
        return row;
    }

    private Map<String, Object> getTelecomNumberInfo(ExecutionContext ec, String contactMechId) {
        if (isBlank(contactMechId)) return null;
        EntityValue telecom = ec.getEntity().find(TELECOM_NUMBER).condition("contactMechId", contactMechId).one();
        if (telecom == null) return null;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("contactMechId", telecom.getNoCheckSimple("contactMechId"));
        row.put("countryCode", telecom.getNoCheckSimple("countryCode"));
        row.put("areaCode", telecom.getNoCheckSimple("areaCode"));
        row.put("contactNumber", telecom.getNoCheckSimple("contactNumber"));
        row.put("askForName", telecom.getNoCheckSimple("askForName"));
        // The display phone falls back to askForName when no number parts are present.
        row.put("displayPhone", formatTelecomNumber(row));
        return row;
    }

    /**
     * Resolves a party label in a fixed order. The order is Party.partyName, then a Person's first
     * and last name joined by a space, then whichever of the two is set, then
     * Organization.organizationName. Each step is a separate query that runs only when the
     * previous steps produced nothing.
     */
    private String lookupPartyName(ExecutionContext ec, String partyId) {
        if (isBlank(partyId)) return null;
        EntityValue party = ec.getEntity().find("mantle.party.Party").condition("partyId", partyId).one();
        if (party != null && !isBlank(asString(party.getNoCheckSimple("partyName")))) return asString(party.getNoCheckSimple("partyName"));
        EntityValue person = ec.getEntity().find("mantle.party.Person").condition("partyId", partyId).one();
        if (person != null) {
            String firstName = asString(person.getNoCheckSimple("firstName"));
            String lastName = asString(person.getNoCheckSimple("lastName"));
            if (!isBlank(firstName) && !isBlank(lastName)) return firstName + " " + lastName;
            String personName = firstNonBlank(firstName, lastName);
            if (!isBlank(personName)) return personName;
        }
        EntityValue organization = ec.getEntity().find("mantle.party.Organization").condition("partyId", partyId).one();
        // An organization whose name is null yields an empty string, while a missing organization
        // yields null.
        return organization == null ? null : asString(organization.getNoCheckSimple("organizationName"));
    }

    /**
     * Returns null for a blank id or an unknown facility, and an empty string when the facility
     * has no name.
     */
    private String lookupFacilityName(ExecutionContext ec, String facilityId) {
        if (isBlank(facilityId)) return null;
        EntityValue facility = ec.getEntity().find(FACILITY).condition("facilityId", facilityId).one();
        return facility == null ? null : asString(facility.getNoCheckSimple("facilityName"));
    }

    /**
     * Shared by shipment method, trade term, signature and tracking status ids. It returns null
     * for a blank or unknown id.
     */
    private String lookupEnumDescription(ExecutionContext ec, String enumId) {
        if (isBlank(enumId)) return null;
        EntityValue enumeration = ec.getEntity().find(ENUMERATION).condition("enumId", enumId).one();
        return enumeration == null ? null : asString(enumeration.getNoCheckSimple("description"));
    }

    /**
     * Same pattern as the enumeration lookup, but it reads StatusItem descriptions for route
     * segment statuses.
     */
    private String lookupStatusDescription(ExecutionContext ec, String statusId) {
        if (isBlank(statusId)) return null;
        EntityValue status = ec.getEntity().find(STATUS_ITEM).condition("statusId", statusId).one();
        return status == null ? null : asString(status.getNoCheckSimple("description"));
    }

    /**
     * Joins the non-blank fields with " / " in recipient-to-country order. For example, address1
     * X, city Y and postalCode Z give "X / Y / Z". It returns null when every field is blank.
     */
    private static String formatPostalAddress(Map<String, Object> address) {
        List<String> parts = new ArrayList<>();
        addNonBlank(parts, address.get("toName"));
        addNonBlank(parts, address.get("attnName"));
        addNonBlank(parts, address.get("address1"));
        addNonBlank(parts, address.get("address2"));
        addNonBlank(parts, address.get("city"));
        addNonBlank(parts, address.get("stateProvinceGeoId"));
        addNonBlank(parts, address.get("postalCode"));
        addNonBlank(parts, address.get("countryGeoId"));
        return parts.isEmpty() ? null : String.join(" / ", parts);
    }

    /**
     * Joins country code, area code and number with single spaces. For example, 1, 555 and 0100
     * give "1 555 0100". When all three are blank, it returns askForName, or an empty string if
     * that is blank too.
     */
    private static String formatTelecomNumber(Map<String, Object> telecom) {
        List<String> parts = new ArrayList<>();
        addNonBlank(parts, telecom.get("countryCode"));
        addNonBlank(parts, telecom.get("areaCode"));
        addNonBlank(parts, telecom.get("contactNumber"));
        String number = parts.isEmpty() ? null : String.join(" ", parts);
        return firstNonBlank(number, asString(telecom.get("askForName")));
    }

    /**
     * Values are converted through asString, so null becomes an empty string and is skipped as
     * blank, just like whitespace-only text.
     */
    private static void addNonBlank(List<String> parts, Object value) {
        String text = asString(value);
        if (!isBlank(text)) parts.add(text);
    }

    /**
     * Returns the first non-null argument, or null when there is none or the array itself is null.
     */
    private static Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object value : values) if (value != null) return value;
        return null;
    }

    /**
     * Unlike firstNonNull, this returns an empty string rather than null when every value is
     * blank. Callers can therefore store its result without producing null map entries.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) if (!isBlank(value)) return value;
        return "";
    }

    /**
     * Maps null to an empty string and everything else through String.valueOf, so ids read from
     * rows are never null once converted.
     */
    private static String asString(Object raw) { return raw == null ? "" : String.valueOf(raw); }
    /**
     * Treats null, empty and whitespace-only strings alike.
     */
    private static boolean isBlank(String value) { return value == null || value.isBlank(); }
}
