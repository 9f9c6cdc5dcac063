/*
 * Party contact services: cleaning and checking phone numbers, creating them, reading an owner's
 * current contact info, and updating postal, telecom and other contact mechs. Reads go through
 * currentLinks, which picks an owner's link rows for a purpose that are current by fromDate and
 * thruDate, newest first, and through findContactMech, which loads the ContactMech row. When the
 * data has changed, the update services do not edit the stored ContactMech; updateDetail or
 * updatePartyContactOther creates a new one, and replaceLinks expires the party's current links to
 * the old id and recreates them for the new id. When nothing changed, updateLinks only rewrites
 * allowSolicitation and extension. Every method reads its inputs from the shared execution
 * context, and several also write into it.
 */
package org.cyrono.impl.service.mantle.party;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class ContactServicesJava {
    private ContactServicesJava() { }

    public static Map<String, Object> cleanTelecomNumber(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // Each of these keeps only its digits after trimming, so "+1" becomes "1" and " (555) "
        // becomes "555"; null or empty values are left as they are. The values must be Strings or
        // the cast fails.
        for (String key : new String[] {"countryCode", "areaCode", "extension"}) {
            String value = (String) c.get(key);
            if (value != null && !value.isEmpty()) c.put(key, value.trim().replaceAll("\\D", ""));
        }
        String number = (String) c.get("contactNumber");
        if (number != null && !number.isEmpty()) {
            // Whitespace becomes a dash, then every character except digits, dots and dashes is
            // dropped, and double dashes are collapsed in one pass: "(555) 1234" becomes
            // "(555)-1234" and then "555-1234", and "555  1234" becomes "555--1234" and then
            // "555-1234". Three dashes in a row leave two.
            number = number.trim().replaceAll("\\s", "-").replaceAll("[^0-9.\\-]", "");
            number = number.trim().replaceAll("--", "-");
            // A bare 7-digit number gets a dash after its third digit: "5551234" becomes
            // "555-1234".
            if (!number.contains("-") && !number.contains(".") && number.length() == 7)
                number = number.substring(0, 3) + "-" + number.substring(3);
            c.put("contactNumber", number);
        }
        String country = (String) c.get("countryCode");
        String area = (String) c.get("areaCode");
        // Only North American numbers are checked. isValid starts as true and each failed check
        // sets it to false through invalid, so several warnings can stack up. For other countries
        // isValid is not set at all.
        if (("1".equals(country) || "+1".equals(country)) && number != null && !number.isEmpty()) {
            c.put("isValid", true);
            if (area == null || area.isEmpty()) {
                invalid(ec, "No area code specified, for North America must have a 3 digit area code not starting with 0 or 1");
            } else {
                if (area.length() != 3) invalid(ec, "Area code " + area + " not valid for North America, should be 3 digits");
                // area is non-empty here, so charAt(0) is safe.
                if (area.charAt(0) == '0' || area.charAt(0) == '1')
                    invalid(ec, "Area code " + area + " not valid for North America, should not start with 0 or 1");
            }
            // The digit count ignores dashes and dots, so "555-1234" has 7 digits and passes,
            // while "555-12345" has 8 and fails.
            String digits = number.trim().replaceAll("\\D", "");
            if (digits.length() != 7)
                invalid(ec, "Contact number " + number + " not valid for North America, should be 7 digits");
            if (!digits.isEmpty() && (digits.charAt(0) == '0' || digits.charAt(0) == '1'))
                invalid(ec, "Contact number " + number + " not valid for North America, should not start with 0 or 1");
        }
        return output(c, "countryCode", "areaCode", "contactNumber", "extension", "isValid");
    }

    public static Map<String, Object> createTelecomNumber(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The cleaning service gets the context map itself, and its output is merged back, so the
        // cleaned numbers and isValid are what get stored.
        Map<String, Object> cleaned = ec.getService().sync()
                .name("mantle.party.ContactServices.clean#TelecomNumber").parameters(c).call();
        if (cleaned != null) c.putAll(cleaned);
        // Any error present after cleaning stops the method before anything is written. The
        // cleaning checks themselves only add warnings.
        if (ec.getMessage().hasError()) return output(c, "contactMechId", "trustLevelEnumId");
        Object valid = c.get("isValid");
        // A missing isValid, as for numbers outside North America, counts as valid. Only a number
        // flagged by the checks gets CmtlInvalid, for example area code "055".
        c.put("trustLevelEnumId", valid == null || truth(valid) ? "CmtlNew" : "CmtlInvalid");

        EntityValue contact = ec.getEntity().makeValue("mantle.party.contact.ContactMech");
        c.put("contactMech", contact);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("contactMechTypeEnumId", "CmtTelecomNumber");
        fields.put("trustLevelEnumId", c.get("trustLevelEnumId"));
        contact.setFields(fields, true, null, null);
        // The ContactMech is created first so its generated id can key the TelecomNumber row.
        contact.setSequencedIdPrimary(); contact.create();
        c.put("contactMechId", contact.get("contactMechId"));

        EntityValue telecom = ec.getEntity().makeValue("mantle.party.contact.TelecomNumber");
        c.put("telecomNumber", telecom);
        telecom.set("contactMechId", contact.get("contactMechId"));
        // The remaining TelecomNumber fields come from matching context keys. The context's
        // contactMechId was set to the same value just above.
        telecom.setFields(c, false, null, false); telecom.create();

        // Both link services get the whole context, including the new contactMechId.
        if (truth(c.get("partyId")) && truth(c.get("contactMechPurposeId"))) {
            ec.getService().sync().name("create#mantle.party.contact.PartyContactMech").parameters(c).call();
            if (ec.getMessage().hasError()) return output(c, "contactMechId", "trustLevelEnumId");
        }
        if (truth(c.get("facilityId")) && truth(c.get("contactMechPurposeId")))
            ec.getService().sync().name("create#mantle.facility.FacilityContactMech").parameters(c).call();
        return output(c, "contactMechId", "trustLevelEnumId");
    }

    private static final String CONTACT_MECH = "mantle.party.contact.ContactMech";
    private static final String PARTY_CONTACT_MECH = "mantle.party.contact.PartyContactMech";
    /**
     * Fields that updateDetail compares with the stored PostalAddress and copies into a
     * replacement.
     */
    private static final List<String> POSTAL_FIELDS = List.of("toName", "attnName", "address1", "address2", "unitNumber",
            "city", "stateProvinceGeoId", "postalCode", "postalCodeExt", "countryGeoId", "telecomContactMechId");
    /**
     * Telecom fields that updateDetail compares. It is also the set of cleaned values copied back
     * in updatePartyTelecomNumber; extension is not among them and stays a link field.
     */
    private static final List<String> TELECOM_FIELDS = List.of("countryCode", "areaCode", "contactNumber", "askForName");

    /**
     * The party's current postal, telecom, email and other contact for the purposes given (or
     * the postal and telecom ids given). With defaultToPrimaryPurpose a purpose that has no
     * current record falls back to PostalPrimary, PhonePrimary or EmailPrimary.
     */
    public static Map<String, Object> getPartyContactInfo(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        return contactInfo(ec, PARTY_CONTACT_MECH, "partyId", c.get("partyId"), truth(c.get("defaultToPrimaryPurpose")));
    }

    /**
     * Every current email address of the party for emailContactMechPurposeId, followed, with
     * alsoIncludePrimaryPurpose, by its EmailPrimary addresses not already listed. Newest first.
     */
    public static Map<String, Object> getPartyContactInfoList(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The given purpose comes first, then EmailPrimary if it was requested and is not already
        // listed. With neither, the list stays empty and so does the result.
        List<Object> purposes = new ArrayList<>();
        if (truth(c.get("emailContactMechPurposeId"))) purposes.add(c.get("emailContactMechPurposeId"));
        if (truth(c.get("alsoIncludePrimaryPurpose")) && !purposes.contains("EmailPrimary")) purposes.add("EmailPrimary");
        List<Map<String, Object>> emailAddressList = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (Object purpose : purposes) {
            for (EntityValue link : currentLinks(ec, PARTY_CONTACT_MECH, "partyId", c.get("partyId"), purpose)) {
                EntityValue contactMech = findContactMech(ec, link.get("contactMechId"));
                if (contactMech == null || !"CmtEmailAddress".equals(contactMech.get("contactMechTypeEnumId"))
                        || !seen.add(contactMech.get("contactMechId"))) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("contactMechId", contactMech.get("contactMechId"));
                row.put("contactMechPurposeId", purpose);
                row.put("emailAddress", contactMech.get("infoString"));
                row.put("fromDate", link.get("fromDate"));
                emailAddressList.add(row);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("emailAddressList", emailAddressList);
        return result;
    }

    /**
     * The country and state of a postal address plus every region (cyrono.basic.GeoAssoc geoId)
     * that contains one of them, transitively.
     */
    public static Map<String, Object> getPostalAddressGeoIdSet(ExecutionContext ec) {
        Object contactMechId = ec.getContext().get("contactMechId");
        // With no contactMechId no query is made, and the result holds a null postalAddress and an
        // empty set.
        EntityValue postalAddress = contactMechId == null ? null : ec.getEntity().find("mantle.party.contact.PostalAddress")
                .condition("contactMechId", contactMechId).one();
        Set<Object> geoIdSet = new LinkedHashSet<>();
        if (postalAddress != null) {
            List<Object> pending = new ArrayList<>();
            for (String field : new String[] {"countryGeoId", "stateProvinceGeoId"}) {
                // The set is seeded with the non-empty country and state ids; the add check keeps
                // a state equal to its country from being queued twice.
                if (truth(postalAddress.get(field)) && geoIdSet.add(postalAddress.get(field))) pending.add(postalAddress.get(field));
            }
            // The walk is breadth-first. Each GeoAssoc whose toGeoId is a queued id adds its
            // geoId, which is queued in turn. For example, state S finds a row (geoId R, toGeoId
            // S) and adds R, and then rows pointing at R are searched. The set check stops repeats
            // and cycles.
            while (!pending.isEmpty()) {
                Object geoId = pending.remove(0);
                for (EntityValue assoc : ec.getEntity().find("cyrono.basic.GeoAssoc").condition("toGeoId", geoId).list()) {
                    if (geoIdSet.add(assoc.get("geoId"))) pending.add(assoc.get("geoId"));
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("postalAddress", postalAddress);
        result.put("geoIdSet", geoIdSet);
        return result;
    }

    /**
     * A changed infoString gives a new ContactMech that replaces the old one for the party (the
     * old link is expired) so records pointing at the old one keep their value; an unchanged one
     * only updates the link's allowSolicitation and extension.
     */
    public static Map<String, Object> updatePartyContactOther(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue contactMech = requireContactMech(ec);
        // requireContactMech has already recorded the error.
        if (contactMech == null) return Map.of();
        // An empty infoString, or one equal to the stored value, means no new mech; only the link
        // fields are updated.
        if (!truth(c.get("infoString")) || Objects.equals(c.get("infoString"), contactMech.get("infoString"))) {
            return updateLinks(ec, contactMech.get("contactMechId"));
        }
        // Without a given type, the replacement keeps the old mech's type.
        Object type = truth(c.get("contactMechTypeEnumId")) ? c.get("contactMechTypeEnumId") : contactMech.get("contactMechTypeEnumId");
        EntityValue newMech = newContactMech(ec, type, c.get("infoString"));
        return replaceLinks(ec, contactMech.get("contactMechId"), newMech.get("contactMechId"));
    }

    /**
     * Postal fields given in the context are compared with the stored address; any difference
     * gives a new ContactMech and PostalAddress (unchanged fields copied) that replaces the old one
     * for the party.
     */
    public static Map<String, Object> updatePartyPostalAddress(ExecutionContext ec) {
        return updateDetail(ec, "mantle.party.contact.PostalAddress", POSTAL_FIELDS, "CmtPostalAddress");
    }

    /**
     * As update#PartyPostalAddress for the telecom number fields; the number is cleaned by
     * clean#TelecomNumber first.
     */
    public static Map<String, Object> updatePartyTelecomNumber(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> cleaned = ec.getService().sync()
                .name("mantle.party.ContactServices.clean#TelecomNumber").parameters(new LinkedHashMap<>(c)).call();
        if (cleaned != null) for (String key : TELECOM_FIELDS) if (cleaned.get(key) != null) c.put(key, cleaned.get(key));
        if (ec.getMessage().hasError()) return Map.of();
        return updateDetail(ec, "mantle.party.contact.TelecomNumber", TELECOM_FIELDS, "CmtTelecomNumber");
    }

    private static Map<String, Object> updateDetail(ExecutionContext ec, String detailEntity, List<String> fields, String type) {
        Map<String, Object> c = ec.getContext();
        EntityValue contactMech = requireContactMech(ec);
        if (contactMech == null) return Map.of();
        EntityValue detail = ec.getEntity().find(detailEntity).condition("contactMechId", contactMech.get("contactMechId")).one();
        Map<String, Object> values = new LinkedHashMap<>();
        // A missing detail row counts as changed, so a replacement is always built in that case.
        boolean changed = detail == null;
        for (String field : fields) {
            Object old = detail == null ? null : detail.get(field);
            Object given = c.get(field);
            // Values are compared as strings, so 12 and "12" are equal. A null input keeps the
            // stored value. For example, with stored city A and postalCode 0151, given postalCode
            // 0150 and no city, changed becomes true and values hold city A and postalCode 0150.
            if (given != null && !Objects.equals(String.valueOf(given), old == null ? null : String.valueOf(old))) changed = true;
            values.put(field, given != null ? given : old);
        }
        if (!changed) return updateLinks(ec, contactMech.get("contactMechId"));
        // The new mech for a postal or telecom detail has no infoString; its data lives in the new
        // detail row.
        EntityValue newMech = newContactMech(ec, type, null);
        EntityValue newDetail = ec.getEntity().makeValue(detailEntity);
        newDetail.setAll(values);
        newDetail.set("contactMechId", newMech.get("contactMechId"));
        newDetail.create();
        return replaceLinks(ec, contactMech.get("contactMechId"), newMech.get("contactMechId"));
    }

    private static EntityValue requireContactMech(ExecutionContext ec) {
        Object contactMechId = ec.getContext().get("contactMechId");
        EntityValue contactMech = contactMechId == null ? null : findContactMech(ec, contactMechId);
        // The error is added here, and every caller then returns an empty map.
        if (contactMech == null) ec.getMessage().addError("Contact mechanism " + contactMechId + " not found");
        return contactMech;
    }

    private static EntityValue newContactMech(ExecutionContext ec, Object type, Object infoString) {
        EntityValue contactMech = ec.getEntity().makeValue(CONTACT_MECH);
        contactMech.set("contactMechTypeEnumId", type);
        contactMech.set("infoString", infoString);
        contactMech.set("trustLevelEnumId", "CmtlNew");
        // The id is generated before create so callers can read contactMechId from the returned
        // value.
        contactMech.setSequencedIdPrimary();
        contactMech.create();
        return contactMech;
    }

    /** The party's current links to contactMechId, for contactMechPurposeId when one is given. */
    private static EntityList partyLinks(ExecutionContext ec, Object contactMechId) {
        Map<String, Object> c = ec.getContext();
        EntityList links = ec.getEntity().find(PARTY_CONTACT_MECH).condition("partyId", c.get("partyId"))
                .condition("contactMechId", contactMechId).conditionDate("fromDate", "thruDate", null).list();
        // The purpose filter is applied in memory to the fetched current links; without a purpose,
        // links under every purpose are kept.
        if (truth(c.get("contactMechPurposeId"))) links = links.filterByAnd(Map.of("contactMechPurposeId", c.get("contactMechPurposeId")));
        return links;
    }

    private static Map<String, Object> updateLinks(ExecutionContext ec, Object contactMechId) {
        Map<String, Object> c = ec.getContext();
        for (EntityValue link : partyLinks(ec, contactMechId)) {
            // A null input leaves that field unchanged, but every current link is still updated.
            // The id returned is the unchanged contactMechId.
            if (c.get("allowSolicitation") != null) link.set("allowSolicitation", c.get("allowSolicitation"));
            if (c.get("extension") != null) link.set("extension", c.get("extension"));
            link.update();
        }
        return Map.of("contactMechId", contactMechId);
    }

    /**
     * Expires the party's current links to the old contact mech and links the new one with the
     * same purposes (or contactMechPurposeId when the party had none).
     */
    private static Map<String, Object> replaceLinks(ExecutionContext ec, Object oldContactMechId, Object newContactMechId) {
        Map<String, Object> c = ec.getContext();
        Timestamp now = ec.getUser().getNowTimestamp();
        List<Map<String, Object>> newLinks = new ArrayList<>();
        for (EntityValue link : partyLinks(ec, oldContactMechId)) {
            // The old link's fields are copied before it is expired, so its party, purpose and
            // settings carry over to the new link.
            Map<String, Object> fields = new LinkedHashMap<>(link);
            newLinks.add(fields);
            // Expiring at the same now used as the new fromDate leaves no gap between the old and
            // new links.
            link.set("thruDate", now);
            link.update();
        }
        // Only when the party had no current link is a single link built from the context's
        // partyId and purpose. Without those as well, the new mech ends up with no party link.
        if (newLinks.isEmpty() && truth(c.get("partyId")) && truth(c.get("contactMechPurposeId"))) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("partyId", c.get("partyId"));
            fields.put("contactMechPurposeId", c.get("contactMechPurposeId"));
            newLinks.add(fields);
        }
        for (Map<String, Object> fields : newLinks) {
            EntityValue link = ec.getEntity().makeValue(PARTY_CONTACT_MECH);
            link.set("partyId", fields.get("partyId"));
            link.set("contactMechPurposeId", fields.get("contactMechPurposeId"));
            link.set("contactMechId", newContactMechId);
            link.set("fromDate", now);
            // Context values override the old link's values; a null in the context keeps the old
            // one.
            link.set("allowSolicitation", c.get("allowSolicitation") != null ? c.get("allowSolicitation") : fields.get("allowSolicitation"));
            link.set("extension", c.get("extension") != null ? c.get("extension") : fields.get("extension"));
            link.create();
        }
        return Map.of("contactMechId", newContactMechId);
    }

    /**
     * Contact info of one owner (party or facility) through its link entity: postal, telecom,
     * email and other, each by purpose, the postal and telecom ones also by a given id.
     */
    public static Map<String, Object> contactInfo(ExecutionContext ec, String linkEntity, String ownerField, Object ownerId,
                                                  boolean defaultToPrimary) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> result = new LinkedHashMap<>();
        // Each row holds the key prefix, the required mech type and the fallback purpose. The
        // "other" row has no type filter and no fallback.
        String[][] kinds = {{"postal", "CmtPostalAddress", "PostalPrimary"}, {"telecom", "CmtTelecomNumber", "PhonePrimary"},
                {"email", "CmtEmailAddress", "EmailPrimary"}, {"other", null, null}};
        for (String[] kind : kinds) {
            String prefix = kind[0];
            EntityValue contactMech = null;
            Object purpose = c.get(prefix + "ContactMechPurposeId");
            EntityValue link = null;
            // An explicit id takes priority over any purpose and is not checked against the type.
            // Because no link is found in that case, telecomExtension is not set.
            if (truth(c.get(prefix + "ContactMechId"))) {
                contactMech = findContactMech(ec, c.get(prefix + "ContactMechId"));
            } else {
                if (truth(purpose)) link = firstLink(ec, linkEntity, ownerField, ownerId, purpose, kind[1]);
                // The fallback is tried only when the purpose is not already the primary one, and
                // the purpose reported changes with it. For example, telecom purpose PhoneWork
                // with no current PhoneWork link and defaultToPrimary set returns the newest
                // PhonePrimary link, reported as PhonePrimary.
                if (link == null && defaultToPrimary && kind[2] != null && !kind[2].equals(purpose)) {
                    link = firstLink(ec, linkEntity, ownerField, ownerId, kind[2], kind[1]);
                    if (link != null) purpose = kind[2];
                }
                if (link != null) contactMech = findContactMech(ec, link.get("contactMechId"));
            }
            // A kind with nothing found adds no keys at all, so callers must handle absent
            // entries.
            if (contactMech == null) continue;
            Object contactMechId = contactMech.get("contactMechId");
            result.put(prefix + "ContactMechId", contactMechId);
            result.put(prefix + "ContactMechPurposeId", purpose);
            switch (prefix) {
                case "postal" -> result.put("postalAddress",
                        ec.getEntity().find("mantle.party.contact.PostalAddress").condition("contactMechId", contactMechId).one());
                case "telecom" -> {
                    result.put("telecomNumber",
                            ec.getEntity().find("mantle.party.contact.TelecomNumber").condition("contactMechId", contactMechId).one());
                    if (link != null) result.put("telecomExtension", link.getNoCheckSimple("extension"));
                }
                case "email" -> result.put("emailAddress", contactMech.get("infoString"));
                default -> {
                    result.put("otherInfoString", contactMech.get("infoString"));
                    result.put("otherContactMechTypeEnumId", contactMech.get("contactMechTypeEnumId"));
                }
            }
        }
        return result;
    }

    private static EntityValue firstLink(ExecutionContext ec, String linkEntity, String ownerField, Object ownerId,
                                         Object purpose, String type) {
        for (EntityValue link : currentLinks(ec, linkEntity, ownerField, ownerId, purpose)) {
            EntityValue contactMech = findContactMech(ec, link.get("contactMechId"));
            // Returns the newest current link whose mech exists and has the wanted type; a null
            // type accepts any mech.
            if (contactMech != null && (type == null || type.equals(contactMech.get("contactMechTypeEnumId")))) return link;
        }
        return null;
    }

    private static EntityList currentLinks(ExecutionContext ec, String linkEntity, String ownerField, Object ownerId, Object purpose) {
        return ec.getEntity().find(linkEntity).condition(ownerField, ownerId).condition("contactMechPurposeId", purpose)
                .conditionDate("fromDate", "thruDate", null).orderBy("-fromDate").list();
    }

    private static EntityValue findContactMech(ExecutionContext ec, Object contactMechId) {
        return ec.getEntity().find(CONTACT_MECH).condition("contactMechId", contactMechId).one();
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    private static void invalid(ExecutionContext ec, String message) {
        // Adds a warning, not an error, so createTelecomNumber's error check does not stop on an
        // invalid number.
        ec.getContext().put("isValid", Boolean.FALSE); ec.getMessage().addMessage(message, "warning");
    }
    /**
     * Copies only the keys present in the context; an absent key is left out rather than mapped to
     * null.
     */
    private static Map<String, Object> output(Map<String, Object> c, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) if (c.containsKey(key)) out.put(key, c.get(key));
        return out;
    }
}
