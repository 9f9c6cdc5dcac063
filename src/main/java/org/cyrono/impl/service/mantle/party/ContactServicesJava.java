package org.cyrono.impl.service.mantle.party;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class ContactServicesJava {
    private ContactServicesJava() { }

    /**
     * Fields are normalised in place, then a North American check runs only for country code 1.
     */
    public static Map<String, Object> cleanTelecomNumber(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        for (String key : new String[] {"countryCode", "areaCode", "extension"}) {
            String value = (String) c.get(key);
            // All non-digits are removed, e.g. " +1 " becomes "1" and "(555)" becomes "555".
            if (value != null && !value.isEmpty()) c.put(key, value.trim().replaceAll("\\D", ""));
        }
        String number = (String) c.get("contactNumber");
        if (number != null && !number.isEmpty()) {
            // Whitespace becomes a hyphen, then everything but digits, dots and hyphens is
            // dropped, e.g. "555 1234" becomes "555-1234".
            number = number.trim().replaceAll("\\s", "-").replaceAll("[^0-9.\\-]", "");
            // Each non-overlapping "--" pair becomes one hyphen, e.g. "555--1234" becomes
            // "555-1234".
            number = number.trim().replaceAll("--", "-");
            // A bare 7-digit number is split after the third digit, e.g. "5551234" becomes
            // "555-1234".
            if (!number.contains("-") && !number.contains(".") && number.length() == 7)
                number = number.substring(0, 3) + "-" + number.substring(3);
            c.put("contactNumber", number);
        }
        String country = (String) c.get("countryCode");
        String area = (String) c.get("areaCode");
        // isValid starts true, and each failed check sets it false and adds a warning. Checks do
        // not stop early, so several warnings can pile up.
        if (("1".equals(country) || "+1".equals(country)) && number != null && !number.isEmpty()) {
            c.put("isValid", true);
            if (area == null || area.isEmpty()) {
                invalid(ec, "No area code specified, for North America must have a 3 digit area code not starting with 0 or 1");
            } else {
                if (area.length() != 3) invalid(ec, "Area code " + area + " not valid for North America, should be 3 digits");
                if (area.charAt(0) == '0' || area.charAt(0) == '1')
                    invalid(ec, "Area code " + area + " not valid for North America, should not start with 0 or 1");
            }
            // Separators are ignored for the length check, e.g. "555-1234" gives "5551234", which
            // is 7 digits.
            String digits = number.trim().replaceAll("\\D", "");
            if (digits.length() != 7)
                invalid(ec, "Contact number " + number + " not valid for North America, should be 7 digits");
            if (digits.charAt(0) == '0' || digits.charAt(0) == '1')
                invalid(ec, "Contact number " + number + " not valid for North America, should not start with 0 or 1");
        }
        return output(c, "countryCode", "areaCode", "contactNumber", "extension", "isValid");
    }

    /**
     * Cleaned fields are merged back so TelecomNumber stores the normalised values. Trust level is
     * CmtlInvalid only when isValid is present and falsy. When it is absent, as outside country
     * code 1, the record is CmtlNew.
     */
    public static Map<String, Object> createTelecomNumber(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<String, Object> cleaned = ec.getService().sync()
                .name("mantle.party.ContactServices.clean#TelecomNumber").parameters(c).call();
        if (cleaned != null) c.putAll(cleaned);
        if (ec.getMessage().hasError()) return output(c, "contactMechId", "trustLevelEnumId");
        Object valid = c.get("isValid");
        c.put("trustLevelEnumId", valid == null || truth(valid) ? "CmtlNew" : "CmtlInvalid");

        EntityValue contact = ec.getEntity().makeValue("mantle.party.contact.ContactMech");
        c.put("contactMech", contact);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("contactMechTypeEnumId", "CmtTelecomNumber");
        fields.put("trustLevelEnumId", c.get("trustLevelEnumId"));
        contact.setFields(fields, true, null, null);
        // The id is generated here because TelecomNumber shares contactMechId with this row.
        contact.setSequencedIdPrimary(); contact.create();
        c.put("contactMechId", contact.get("contactMechId"));

        EntityValue telecom = ec.getEntity().makeValue("mantle.party.contact.TelecomNumber");
        c.put("telecomNumber", telecom);
        // contactMechId comes from the new ContactMech, not from the context, before the other
        // fields are copied.
        telecom.set("contactMechId", contact.get("contactMechId"));
        telecom.setFields(c, false, null, false); telecom.create();

        // The whole context, including the new contactMechId, is passed to the link services. An
        // error on the party link skips the facility link.
        if (truth(c.get("partyId")) && truth(c.get("contactMechPurposeId"))) {
            ec.getService().sync().name("create#mantle.party.contact.PartyContactMech").parameters(c).call();
            if (ec.getMessage().hasError()) return output(c, "contactMechId", "trustLevelEnumId");
        }
        if (truth(c.get("facilityId")) && truth(c.get("contactMechPurposeId")))
            ec.getService().sync().name("create#mantle.facility.FacilityContactMech").parameters(c).call();
        return output(c, "contactMechId", "trustLevelEnumId");
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Validation problems are recorded as warnings, not errors.
     */
    private static void invalid(ExecutionContext ec, String message) {
        ec.getContext().put("isValid", Boolean.FALSE); ec.getMessage().addMessage(message, "warning");
    }
    private static Map<String, Object> output(Map<String, Object> c, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) if (c.containsKey(key)) out.put(key, c.get(key));
        return out;
    }
}
