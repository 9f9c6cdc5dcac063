/*
 * Creates a postal address contact mechanism from the values in the shared execution context, then
 * links it to a party, facility, order parts and shipment route segments. createPostalAddress
 * fills a default toName, optionally creates a GeoPoint, and then creates the ContactMech and the
 * PostalAddress. Every service step goes through call, and the flow stops at the first step after
 * which the message facade reports an error. The GeoPoint and ContactMech calls merge their
 * results back into the context, so values they return, such as a generated contactMechId, reach
 * the later steps. Every exit returns output.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class PostalAddressCreationJava {
    private PostalAddressCreationJava() { }

    public static Map<String, Object> createPostalAddress(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // toName is only defaulted when it is blank, and a party takes priority over a facility.
        // For example, firstName "Ann" and lastName "Lee" give "Ann Lee", and an organization name
        // alone gives just that name; a first name alone keeps its trailing space, as in "Ann ".
        if (!truth(c.get("toName"))) {
            if (truth(c.get("partyId"))) {
                // The whole context map is passed as the condition. one() keeps the same map
                // object when a plain map is already stored under partyDetail.
                Map<String, Object> partyDetail = one(c, "partyDetail", ec.getEntity().find("mantle.party.PartyDetail").condition(c).one());
                c.put("toName", (truth(partyDetail.get("firstName")) ? partyDetail.get("firstName") + " " : "") + (truth(partyDetail.get("lastName")) ? partyDetail.get("lastName") : "")
                        + (truth(partyDetail.get("organizationName")) ? partyDetail.get("organizationName") : ""));
            } else if (truth(c.get("facilityId"))) {
                Map<String, Object> facility = one(c, "facility", ec.getEntity().find("mantle.facility.Facility").condition(c).one());
                c.put("toName", facility.get("facilityName"));
            }
        }

        // A GeoPoint is made only when latitude or elevation is set. Its results are merged into
        // the context before the ContactMech copy below is taken.
        if (truth(c.get("latitude")) || truth(c.get("elevation"))) {
            if (!call(ec, "create#cyrono.basic.GeoPoint", c, true)) {
                return output(c);
            }
        }
        // A copy is used so that the type and trust level stay out of the context that is passed
        // to the PostalAddress and link calls.
        Map<String, Object> contactMech = new LinkedHashMap<>(c);
        contactMech.put("contactMechTypeEnumId", "CmtPostalAddress");
        contactMech.put("trustLevelEnumId", "CmtlNew");
        if (!call(ec, "create#mantle.party.contact.ContactMech", contactMech, true)) {
            return output(c);
        }

        if (!call(ec, "create#mantle.party.contact.PostalAddress", c, false)) {
            return output(c);
        }
        // The party link is made only when both partyId and contactMechPurposeId are present; the
        // facility link below follows the same rule.
        if (truth(c.get("partyId")) && truth(c.get("contactMechPurposeId")) && !call(ec, "create#mantle.party.contact.PartyContactMech", c, false)) {
            return output(c);
        }
        if (truth(c.get("facilityId")) && truth(c.get("contactMechPurposeId")) && !call(ec, "create#mantle.facility.FacilityContactMech", c, false)) {
            return output(c);
        }
        // An order part gets the new address when it has none yet, or when it is the part named by
        // orderPartSeqId. Example: part 01 already has an address and part 02 has none; with
        // orderPartSeqId 01, both parts are updated.
        if (truth(c.get("orderId"))) {
            EntityList orderPartList = ec.getEntity().find("mantle.order.OrderPart").condition("orderId", c.get("orderId")).list();
            c.put("orderPartList", orderPartList);
            for (int orderPartList_index = 0; orderPartList_index < orderPartList.size(); orderPartList_index++) {
                EntityValue orderPart = orderPartList.get(orderPartList_index);
                iteration(c, "orderPart", orderPart, orderPartList_index, orderPartList.size());
                if (orderPart.get("postalContactMechId") == null || JavaValueComparison.equal(orderPart.get("orderPartSeqId"), c.get("orderPartSeqId"))) {
                    Map<String, Object> orderPartMap = new LinkedHashMap<>();
                    orderPartMap.put("orderId", c.get("orderId"));
                    orderPartMap.put("orderPartSeqId", orderPart.get("orderPartSeqId"));
                    orderPartMap.put("postalContactMechId", c.get("contactMechId"));
                    if (!call(ec, "update#mantle.order.OrderPart", orderPartMap, false)) {
                        return output(c);
                    }
                }
            }
        }
        // For each route segment, origin and destination are filled only when their flag is set,
        // and only when the slot is empty or the segment matches shipmentRouteSegmentSeqId.
        // update() runs for every segment, including segments left unchanged.
        if (truth(c.get("shipmentId"))) {
            EntityList routeSegmentList = ec.getEntity().find("mantle.shipment.ShipmentRouteSegment").condition("shipmentId", c.get("shipmentId")).list();
            c.put("routeSegmentList", routeSegmentList);
            for (int routeSegmentList_index = 0; routeSegmentList_index < routeSegmentList.size(); routeSegmentList_index++) {
                EntityValue routeSegment = routeSegmentList.get(routeSegmentList_index);
                iteration(c, "routeSegment", routeSegment, routeSegmentList_index, routeSegmentList.size());
                boolean match = JavaValueComparison.equal(routeSegment.get("shipmentRouteSegmentSeqId"), c.get("shipmentRouteSegmentSeqId"));
                if (truth(c.get("shipmentSetOrigin")) && (routeSegment.get("originPostalContactMechId") == null || match)) {
                    routeSegment.set("originPostalContactMechId", c.get("contactMechId"));
                }
                if (truth(c.get("shipmentSetDest")) && (routeSegment.get("destPostalContactMechId") == null || match)) {
                    routeSegment.set("destPostalContactMechId", c.get("contactMechId"));
                }
                routeSegment.update();
            }
        }
        return output(c);
    }

    /**
     * Runs the named service synchronously. The copyBack flag merges its result into the shared
     * context. The return is false whenever the message facade holds any error, including one that
     * an earlier step raised.
     */
    private static boolean call(ExecutionContext ec, String name, Map<String, Object> values, boolean copyBack) {
        Map<String, Object> result = ec.getService().sync().name(name).parameters(values).call();
        if (copyBack && result != null) ec.getContext().putAll(result);
        return !ec.getMessage().hasError();
    }

    /**
     * Publishes the current element and a has_next flag; for example, index 2 of a 3-element list
     * gives false.
     */
    private static void iteration(Map<String, Object> c, String name, EntityValue value, int index, int listSize) {
        c.put(name, value);
        c.put(name + "_has_next", index + 1 < listSize);
    }

    /**
     * If a plain map, not an entity value, is already stored under key, the found values are
     * merged into that map and it is returned. Otherwise the found value, possibly null, replaces
     * the entry.
     */
    private static Map<String, Object> one(Map<String, Object> c, String key, EntityValue value) {
        Object current = c.get(key);
        if (current instanceof Map && !(current instanceof EntityValue)) {
            @SuppressWarnings("unchecked") Map<String, Object> existing = (Map<String, Object>) current;
            if (value != null && !value.isEmpty()) existing.putAll(value);
            return existing;
        }
        c.put(key, value);
        return value;
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }

    /**
     * Returns only contactMechId, and only when the context holds that key.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (c.containsKey("contactMechId")) result.put("contactMechId", c.get("contactMechId"));
        return result;
    }
}
