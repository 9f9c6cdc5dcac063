/*
 * Loads a facility by the context's facilityId and returns its fields merged with its primary
 * contact details, and builds facility label rows for a result list. getFacility copies the entity
 * fields, then calls the facility contact service for primary postal, phone, email and web URL
 * purposes and merges the flattened answer over them. appendFacilityResults keeps the rows already
 * in "resultList" and adds one id and label row for each facility in "facList".
 */
package org.cyrono.impl.service.mantle.facility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.CollectionUtilities;

/** Facility lookup with contact info, and facility label rows for result lists. */
public final class FacilityServicesJava {
    private FacilityServicesJava() {
    }

    public static Map<String, Object> getFacility(ExecutionContext ec) {
        Object facilityId = ec.getContext().get("facilityId");
        EntityValue facility = ec.getEntity().find("mantle.facility.Facility")
                .condition("facilityId", facilityId).one();
        // An unknown facility yields an empty map rather than an error.
        if (facility == null) return Map.of();

        Map<String, Object> result = new LinkedHashMap<>();
        // Entity fields go in first, so contact keys with the same name overwrite them.
        result.putAll(facility);

        Map<String, Object> contact = ec.getService().sync()
                .name("mantle.facility.ContactServices.get#FacilityContactInfo")
                .parameters(Map.of("facilityId", facilityId,
                        "postalContactMechPurposeId", "PostalPrimary",
                        "telecomContactMechPurposeId", "PhonePrimary",
                        "emailContactMechPurposeId", "EmailPrimary",
                        "otherContactMechPurposeId", "WebUrlPrimary"))
                .call();
        // Nested maps in the contact answer are turned into single-level entries before merging.
        Map<?, ?> flattened = CollectionUtilities.flattenNestedMap(contact);
        for (Map.Entry<?, ?> entry : flattened.entrySet()) {
            // Keys named "description" are skipped, so the facility's own description survives the
            // merge.
            if (!"description".equals(String.valueOf(entry.getKey()))) {
                result.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        ec.getService().sync()
                .name("mantle.facility.ContactServices.get#FacilityContactInfo")
                .parameters(Map.of("facilityId", facilityId, "telecomContactMechPurposeId", "PhoneFax"))
                .call();
        // emailAddress is read from the top level of the unflattened answer and is put even when
        // that value is null.
        result.put("emailAddress", contact.get("emailAddress"));
        return result;
    }

    public static Map<String, Object> appendFacilityResults(ExecutionContext ec) {
        Map<String, Object> context = ec.getContext();
        // A missing or non-list facList is treated as empty.
        List<?> facilities = context.get("facList") instanceof List<?> list ? list : List.of();
        List<Map<String, Object>> results = new ArrayList<>();
        if (context.get("resultList") instanceof List<?> existing) {
            // Existing rows are copied into new string-keyed maps, so the caller's list is not
            // modified, and non-map rows are dropped; new facility rows come after them.
            for (Object row : existing) if (row instanceof Map<?, ?> map) results.add(copy(map));
        }
        for (Object raw : facilities) {
            // Entries that are not entity values are skipped.
            if (!(raw instanceof EntityValue facility)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("facilityId", facility.get("facilityId"));
            // The label comes from the "FacilityNameTemplate" resource expanded with the
            // facility's fields, with an empty string as the default.
            row.put("label", ec.getResource().expand("FacilityNameTemplate", "", facility));
            results.add(row);
        }
        return Map.of("resultList", results);
    }

    private static Map<String, Object> copy(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Entries with a null key are dropped and all other keys are turned into strings.
        for (Map.Entry<?, ?> entry : source.entrySet()) if (entry.getKey() != null)
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        return result;
    }
}
