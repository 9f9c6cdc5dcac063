/*
 * Saves a party's telecom number, email, web address, other contact info and postal address in one
 * pass, creating each contact mechanism or updating an existing one through
 * mantle.party.ContactServices services called by name. All state lives in the execution context
 * map. Inputs are read from it, each service result is stored back under a per-type key (tnOut,
 * emOut, webOut, otherOut, paOut), and the resulting ids are written as typeContactMechId. Types
 * run in the fixed order telecom, email, web, other, postal. The first service error stops the run
 * and returns only the ids gathered so far.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.util.JavaTemplateExpander;

public final class PartyContactStorageJava {
    private static final String SERVICE = "mantle.party.ContactServices.";

    private PartyContactStorageJava() {}

    /**
     * The lookup in replaceByPurpose must run before each branch, because it may set the type's
     * contactMechId and so turn a create into an update.
     */
    public static Map<String, Object> storePartyContactInfo(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        replaceByPurpose(ec, "telecom", "contactNumber", "existingTelPcmList", true);
        // Service input is a copy of the whole context with the telecom-prefixed values renamed to
        // the generic parameter names, so the context itself is not changed.
        Map<String, Object> input = plus(c, "contactMechPurposeId", c.get("telecomContactMechPurposeId"),
                "extension", c.get("telecomExtension"), "allowSolicitation", c.get("telecomAllowSolicitation"));
        // An existing id selects update; otherwise a number is created only when contactNumber is
        // truthy, and neither service runs when both are empty.
        if (truth(c.get("telecomContactMechId"))) {
            input.put("contactMechId", c.get("telecomContactMechId"));
            call(ec, "update#PartyTelecomNumber", input, "tnOut");
            if (ec.getMessage().hasError()) return output(c);
        } else if (truth(c.get("contactNumber"))) {
            call(ec, "create#TelecomNumber", input, "tnOut");
            if (ec.getMessage().hasError()) return output(c);
        }
        // Runs even when no service was called, so the id only changes when tnOut holds a truthy
        // contactMechId.
        contactId(c, "telecom", "tnOut");

        // The three types share one loop and differ only in their context keys, for example "web"
        // reads webAddress and existingWebPcmList and writes webOut.
        for (String type : new String[]{"email", "web", "other"}) {
            String info = type.equals("email") ? "emailAddress" : type.equals("web") ? "webAddress" : "otherInfoString";
            String list = type.equals("email") ? "existingEmailPcmList" : type.equals("web") ? "existingWebPcmList" : "existingOtherPcmList";
            String out = type.equals("email") ? "emOut" : type.equals("web") ? "webOut" : "otherOut";
            // "other" is looked up by purpose even when otherContactMechPurposeId is empty, while
            // email and web need a purpose first.
            replaceByPurpose(ec, type, info, list, !type.equals("other"));
            // Update needs both an id and new info text, so an id with blank info leaves the
            // record unchanged.
            if (truth(c.get(type + "ContactMechId")) && truth(c.get(info))) {
                input = map("infoString", c.get(info), "partyId", c.get("partyId"), "contactMechId", c.get(type + "ContactMechId"), "contactMechPurposeId", c.get(type + "ContactMechPurposeId"));
                // allowSolicitation is passed for email and web only, never for "other".
                if (!type.equals("other")) input.put("allowSolicitation", c.get(type + "AllowSolicitation"));
                call(ec, "update#PartyContactOther", input, out);
                if (ec.getMessage().hasError()) return output(c);
            } else if (truth(c.get(info))) {
                input = plus(c, "contactMechPurposeId", c.get(type + "ContactMechPurposeId"));
                String service;
                // "other" is created as a generic mechanism whose type comes from
                // otherContactMechTypeEnumId, while email and web use their own create services.
                if (type.equals("other")) {
                    input.put("infoString", c.get(info));
                    input.put("contactMechTypeEnumId", c.get("otherContactMechTypeEnumId"));
                    service = "create#ContactMechOther";
                } else {
                    input.put("allowSolicitation", c.get(type + "AllowSolicitation"));
                    service = type.equals("email") ? "create#EmailAddress" : "create#WebAddress";
                }
                call(ec, service, input, out);
                if (ec.getMessage().hasError()) return output(c);
            }
            contactId(c, type, out);
        }

        // Any one of address1, city or postalCode counts as an address being given.
        boolean address = truth(c.get("address1")) || truth(c.get("city")) || truth(c.get("postalCode"));
        // Unlike the other types, the postal lookup keys on the address fields rather than on a
        // single info value.
        if (truth(c.get("replaceByPurpose")) && address && !truth(c.get("postalContactMechId")) && truth(c.get("postalContactMechPurposeId"))) {
            findExisting(ec, "postal", "existingPostalPcmList");
        }
        input = plus(c, "contactMechPurposeId", c.get("postalContactMechPurposeId"));
        if (truth(c.get("postalContactMechId"))) {
            input.put("contactMechId", c.get("postalContactMechId"));
            call(ec, "update#PartyPostalAddress", input, "paOut");
            if (ec.getMessage().hasError()) return output(c);
        } else if (address) {
            call(ec, "create#PostalAddress", input, "paOut");
            if (ec.getMessage().hasError()) return output(c);
        }
        contactId(c, "postal", "paOut");
        return output(c);
    }

    /**
     * Fills in an existing contact of the same purpose, so a repeated save with replaceByPurpose
     * updates that contact instead of adding a second one.
     */
    private static void replaceByPurpose(ExecutionContext ec, String type, String info, String list, boolean requirePurpose) {
        Map<String, Object> c = ec.getContext();
        if (truth(c.get("replaceByPurpose")) && truth(c.get(info)) && !truth(c.get(type + "ContactMechId")) && (!requirePurpose || truth(c.get(type + "ContactMechPurposeId")))) {
            findExisting(ec, type, list);
        }
    }

    private static void findExisting(ExecutionContext ec, String type, String list) {
        Map<String, Object> c = ec.getContext();
        // Takes only rows current now, newest fromDate first, so the first row is the most
        // recently started assignment for this party and purpose.
        EntityList found = ec.getEntity().find("mantle.party.contact.PartyContactMech").orderBy("-fromDate")
                .conditionDate("fromDate", "thruDate", null).condition("partyId", c.get("partyId"))
                .condition("contactMechPurposeId", c.get(type + "ContactMechPurposeId")).list();
        // The whole list is kept in the context under the list key, even when empty.
        c.put(list, found);
        if (!found.isEmpty()) c.put(type + "ContactMechId", found.get(0).get("contactMechId"));
    }

    /**
     * When the context already holds a map under the out key, a non-empty result is merged into
     * it, so values from earlier calls survive. Otherwise the result, possibly null, is stored as
     * is.
     */
    private static void call(ExecutionContext ec, String name, Map<String, Object> input, String out) {
        Map<String, Object> result = ec.getService().sync().name(SERVICE + name).parameters(input).call();
        Map<String, Object> existing = (Map<String, Object>) ec.getContext().get(out);
        if (existing != null) { if (result != null && !result.isEmpty()) existing.putAll(result); }
        else ec.getContext().put(out, result);
    }

    /**
     * Keeps the earlier id when the service output is missing or its contactMechId is not truthy.
     */
    private static void contactId(Map<String, Object> c, String type, String out) {
        Map<?, ?> result = (Map<?, ?>) c.get(out);
        Object id = result == null ? null : result.get("contactMechId");
        c.put(type + "ContactMechId", truth(id) ? id : c.get(type + "ContactMechId"));
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Pairs alternate key and value and must have even length. A later key overwrites an
        // earlier one.
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }
    /**
     * Pairs are applied after the context copy, so they override context entries with the same
     * name.
     */
    private static Map<String, Object> plus(Map<String, Object> c, Object... pairs) { Map<String, Object> out = new LinkedHashMap<>(c); out.putAll(map(pairs)); return out; }
    /**
     * Keys absent from the context are left out, not returned as null.
     */
    private static Map<String, Object> output(Map<String, Object> c) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String type : new String[]{"postal", "telecom", "email", "web", "other"}) {
            String key = type + "ContactMechId";
            if (c.containsKey(key)) out.put(key, c.get(key));
        }
        return out;
    }
}
