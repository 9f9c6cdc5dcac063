/*
 * Resolves one party setting value in three steps: a setting on the given party relationship, then
 * the party's own setting, then the default on the setting type. Found records are stored in the
 * context under setting and partySettingType through assign, and settingValue is written both to
 * the context and to the result.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class PartySettingsJava {
    private PartySettingsJava() {}

    public static Map<String, Object> getPartySettingValue(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        if (JavaTemplateExpander.truth(c.get("partyRelationshipId"))) {
            assign(c, "setting", ec.getEntity().find("mantle.party.PartyRelationshipSetting")
                    .condition("partyRelationshipId", c.get("partyRelationshipId"))
                    .condition("partySettingTypeId", c.get("partySettingTypeId")).one());
        }
        // The party lookup runs only while setting is still null, so a relationship setting found
        // above takes precedence.
        if (JavaTemplateExpander.truth(c.get("partyId")) && c.get("setting") == null) {
            assign(c, "setting", ec.getEntity().find("mantle.party.PartySetting")
                    .condition("partyId", c.get("partyId"))
                    .condition("partySettingTypeId", c.get("partySettingTypeId")).one());
        }
        Map<?, ?> setting = (Map<?, ?>) c.get("setting");
        Object value = setting == null ? null : setting.get("settingValue");
        c.put("settingValue", value);
        // Any value that is not truthy, including a missing setting, falls back to the type's
        // defaultValue.
        if (!JavaTemplateExpander.truth(value)) {
            // The whole context map is passed as the condition for the type lookup.
            assign(c, "partySettingType", ec.getEntity().find("mantle.party.PartySettingType").condition(c).one());
            Map<?, ?> type = (Map<?, ?>) c.get("partySettingType");
            value = type == null ? null : type.get("defaultValue");
            c.put("settingValue", value);
        }
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("settingValue", value);
        return output;
    }

    private static void assign(Map<String, Object> c, String field, EntityValue found) {
        Object existing = c.get(field);
        // A plain map already in the context is filled in place so holders of it see the record.
        // An entity value or anything else is replaced, even by null.
        if (existing instanceof Map && !(existing instanceof EntityValue)) {
            @SuppressWarnings("unchecked") Map<String, Object> target = (Map<String, Object>) existing;
            if (found != null && !found.isEmpty()) target.putAll(found);
        } else c.put(field, found);
    }
}
