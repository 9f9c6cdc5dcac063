/*
 * Creates a contact mechanism row from the service context and links it to a party or a facility.
 * The email and web entry points copy the context, move their address into infoString, set the
 * type and call the create#ContactMechOther service, then merge its result back into the caller's
 * context. createContactMechOther writes a ContactMech with a sequenced id and trust level
 * CmtlNew, then adds a party link and a facility link when the matching ids and a purpose are
 * truthy. Each public method returns a map holding only contactMechId, when the context has one.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class ContactAddressCreationJava {
    private ContactAddressCreationJava() { }

    public static Map<String, Object> createEmailAddress(ExecutionContext ec) { return createAddress(ec, "emailAddress", "CmtEmailAddress"); }
    public static Map<String, Object> createWebAddress(ExecutionContext ec) { return createAddress(ec, "webAddress", "CmtWebAddress"); }

    private static Map<String, Object> createAddress(ExecutionContext ec, String field, String type) {
        Map<String, Object> c = ec.getContext();
        // Working on a copy keeps infoString and contactMechTypeEnumId out of the caller's
        // context; only the service result is merged back below.
        Map<String, Object> input = new LinkedHashMap<>(c);
        input.put("infoString", c.get(field));
        input.put("contactMechTypeEnumId", type);
        Map<String, Object> result = ec.getService().sync()
                .name("mantle.party.ContactServices.create#ContactMechOther").parameters(input).call();
        // A null result leaves the context as it was, so the output then carries contactMechId
        // only if the caller already had one.
        if (result != null) c.putAll(result);
        return output(c);
    }

    public static Map<String, Object> createContactMechOther(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue contact = ec.getEntity().makeValue("mantle.party.contact.ContactMech");
        c.put("contactMech", contact);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("contactMechTypeEnumId", c.get("contactMechTypeEnumId"));
        fields.put("infoString", c.get("infoString"));
        fields.put("trustLevelEnumId", "CmtlNew");
        contact.setFields(fields, true, null, null);
        // The sequenced id must be assigned before create so contactMechId can be read back and
        // copied into the context for the link services.
        contact.setSequencedIdPrimary(); contact.create();
        c.put("contactMechId", contact.get("contactMechId"));
        if (JavaTemplateExpander.truth(c.get("partyId")) && JavaTemplateExpander.truth(c.get("contactMechPurposeId"))) {
            associate(ec, "create#mantle.party.contact.PartyContactMech");
            // Any error message present after the party link stops before the facility link is
            // tried.
            if (ec.getMessage().hasError()) return output(c);
        }
        if (JavaTemplateExpander.truth(c.get("facilityId")) && JavaTemplateExpander.truth(c.get("contactMechPurposeId")))
            associate(ec, "create#mantle.facility.FacilityContactMech");
        return output(c);
    }

    private static void associate(ExecutionContext ec, String name) {
        Map<String, Object> input = new LinkedHashMap<>(ec.getContext());
        // The whole context goes to the link service, so contactMechId, partyId, facilityId and
        // contactMechPurposeId all reach it; fromDate is the user's current time.
        input.put("fromDate", ec.getUser().getNowTimestamp());
        ec.getService().sync().name(name).parameters(input).call();
    }

    /**
     * Limits the returned map to contactMechId and drops every other context key.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (c.containsKey("contactMechId")) out.put("contactMechId", c.get("contactMechId"));
        return out;
    }
}
