/*
 * Fills in a facility's default postal and telecom contact mech ids for a ship destination or
 * origin, and returns its contact info. For each of Postal and Phone, when a facilityId is set and
 * the id field is empty, it queries FacilityContactMech for a shipping purpose, then falls back to
 * the primary purpose. It writes the first contactMechId found into the context and returns only
 * the two id fields the context then holds. Each query also stores its list in the context as
 * "fcmList", so that key holds the last query run.
 */
package org.cyrono.impl.service.mantle.facility;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.impl.service.mantle.party.ContactServicesJava;
import org.cyrono.util.JavaTemplateExpander;

/** Fills missing postal/phone contact mechs of a facility from its shipping contacts, falling back to primary ones. */
public final class FacilityContactDefaultsJava {
    private FacilityContactDefaultsJava() {
    }

    /**
     * The first purpose tried for Postal is "PostalShippingDest" and for Phone
     * "PhoneShippingDest".
     */
    public static Map<String, Object> getFacilityDefaultShipDest(ExecutionContext ec) {
        return defaults(ec, "Dest");
    }

    public static Map<String, Object> getFacilityDefaultShipOrigin(ExecutionContext ec) {
        return defaults(ec, "Origin");
    }

    /**
     * The facility's current postal, telecom, email and other contact for the purposes given,
     * or the postal and telecom ids given, in the form of mantle.party.ContactServices.get#PartyContactInfo.
     */
    public static Map<String, Object> getFacilityContactInfo(ExecutionContext ec) {
        // Delegates to the shared party contact lookup, keyed on FacilityContactMech by the
        // context's facilityId.
        return ContactServicesJava.contactInfo(ec, "mantle.facility.FacilityContactMech", "facilityId",
                ec.getContext().get("facilityId"), false);
    }

    /**
     * Writes found ids into the context itself, so later code in the same context sees them.
     */
    private static Map<String, Object> defaults(ExecutionContext ec, String direction) {
        Map<String, Object> c = ec.getContext();
        for (String type : new String[]{"Postal", "Phone"}) {
            String field = type.equals("Postal") ? "postalContactMechId" : "telecomContactMechId";
            // Ids the caller already supplied are never replaced, and without a facilityId nothing
            // is looked up.
            if (JavaTemplateExpander.truth(c.get("facilityId")) && !JavaTemplateExpander.truth(c.get(field))) {
                EntityList contacts = find(ec, type + "Shipping" + direction);
                // For example, with direction "Origin" and type "Phone", "PhoneShippingOrigin" is
                // tried first and "PhonePrimary" only if that returns no rows.
                if (contacts.isEmpty()) {
                    contacts = find(ec, type + "Primary");
                }
                if (!contacts.isEmpty()) {
                    // The query sets no ordering, so with several rows the chosen id follows the
                    // order the list comes back in.
                    c.put(field, contacts.get(0).get("contactMechId"));
                }
            }
        }
        Map<String, Object> output = new LinkedHashMap<>();
        for (String field : new String[]{"postalContactMechId", "telecomContactMechId"}) {
            // An absent field gives no key at all rather than a null entry.
            if (c.containsKey(field)) {
                output.put(field, c.get(field));
            }
        }
        return output;
    }

    private static EntityList find(ExecutionContext ec, String purpose) {
        // Rows are filtered on their fromDate/thruDate range as well as on facility and purpose.
        EntityList contacts = ec.getEntity().find("mantle.facility.FacilityContactMech")
                .conditionDate("fromDate", "thruDate", null)
                .condition("facilityId", ec.getContext().get("facilityId"))
                .condition("contactMechPurposeId", purpose)
                .list();
        ec.getContext().put("fcmList", contacts);
        return contacts;
    }
}
