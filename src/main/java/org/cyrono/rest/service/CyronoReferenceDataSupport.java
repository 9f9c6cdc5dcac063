/*
 * Reads reference rows for status items, enumerations and party role types from entities, turns
 * each usable row into an immutable map, and bundles these maps with an id-to-description map in
 * ReferenceData. Rows with a blank id or description are skipped. Each value also records locale
 * evidence: the user's requested locale and whether the returned description matches a configured
 * translation. responseField shapes a ReferenceData into a response map, and loadStatusTransitions
 * uses a previously loaded status set to filter and label transitions.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityValueBase;

/** Entity-backed catalog materialization for immutable Cyrono reference data. */
final class CyronoReferenceDataSupport {

    private static final String STATUS_ITEM = "cyrono.basic.StatusItem";
    private static final String ENUMERATION = "cyrono.basic.Enumeration";
    private static final String STATUS_FLOW_TRANSITION = "cyrono.basic.StatusFlowTransition";

    private CyronoReferenceDataSupport() {
    }

    /**
     * Status items have no parent field, so no parentValue is ever added.
     */
    static ReferenceData loadStatusItems(ExecutionContext ec, String statusTypeId) {
        return load(ec, "cyrono-status-items", STATUS_ITEM, "statusTypeId", statusTypeId,
                "statusId", null, "sequenceNum,statusId");
    }

    /**
     * Enumerations may carry a parentValue taken from parentEnumId.
     */
    static ReferenceData loadEnumerations(ExecutionContext ec, String enumTypeId) {
        return load(ec, "cyrono-enumerations", ENUMERATION, "enumTypeId", enumTypeId,
                "enumId", "parentEnumId", "sequenceNum,enumId");
    }

    /**
     * Role types are not filtered by an authority id; the authority field and id are fixed labels,
     * "roleTypeSetId" and "PartyRoleType".
     */
    static ReferenceData loadPartyRoleTypes(ExecutionContext ec) {
        // If an id repeats, the later description replaces the earlier one in this map, but both
        // rows are kept in values.
        Map<String, String> descriptions = new LinkedHashMap<>();
        List<Map<String, Object>> values = new ArrayList<>();
        EntityList rows = ec.getEntity().find("mantle.party.RoleType").useCache(false)
                .orderBy("parentTypeId,description,roleTypeId").disableAuthz().list();
        for (EntityValue row : rows) {
            String value = text(row.getNoCheckSimple("roleTypeId"));
            String description = text(row.getString("description"));
            if (value.isEmpty() || description.isEmpty()) continue;
            descriptions.put(value, description);
            Map<String, Object> referenceValue = new LinkedHashMap<>();
            referenceValue.put("value", value);
            referenceValue.put("label", description);
            referenceValue.put("identity", value);
            referenceValue.put("description", description);
            String parentValue = text(row.getNoCheckSimple("parentTypeId"));
            if (!parentValue.isEmpty()) referenceValue.put("parentValue", parentValue);
            referenceValue.put("localeSource", "cyrono-localized-field:description");
            addLocaleEvidence(referenceValue, ec, row, "mantle.party.RoleType", value, description);
            // Map.copyOf makes the entry unmodifiable but does not keep key order, and would throw
            // on a null value; every value put here is non-null.
            values.add(Map.copyOf(referenceValue));
        }
        // The descriptions copy loses query order, while values keeps rows in query order.
        return new ReferenceData("mantle-role-types", "mantle.party.RoleType",
                "roleTypeSetId", "PartyRoleType", Map.copyOf(descriptions), List.copyOf(values));
    }

    private static ReferenceData load(ExecutionContext ec, String kind, String entityName,
            String authorityField, String authorityId, String valueField, String parentField,
            String orderBy) {
        Map<String, String> descriptions = new LinkedHashMap<>();
        List<Map<String, Object>> values = new ArrayList<>();
        // The cache is bypassed so the rows read are current.
        EntityList rows = ec.getEntity().find(entityName).useCache(false)
                .condition(authorityField, authorityId).orderBy(orderBy).disableAuthz().list();
        for (EntityValue row : rows) {
            String value = text(row.getNoCheckSimple(valueField));
            String description = text(row.getString("description"));
            if (value.isEmpty() || description.isEmpty()) continue;
            descriptions.put(value, description);
            Map<String, Object> referenceValue = new LinkedHashMap<>();
            referenceValue.put("value", value);
            referenceValue.put("label", description);
            referenceValue.put("identity", value);
            referenceValue.put("description", description);
            // sequenceNum is kept with its stored type and added only when present.
            Object sequenceNum = row.getNoCheckSimple("sequenceNum");
            if (sequenceNum != null) referenceValue.put("sequenceNum", sequenceNum);
            // A null parentField means the entity has no parent link, so parentValue is never
            // added.
            String parentValue = parentField == null ? "" : text(row.getNoCheckSimple(parentField));
            if (!parentValue.isEmpty()) referenceValue.put("parentValue", parentValue);
            referenceValue.put("localeSource", "cyrono-localized-field:description");
            addLocaleEvidence(referenceValue, ec, row, entityName, value, description);
            values.add(Map.copyOf(referenceValue));
        }
        return new ReferenceData(kind, entityName, authorityField, authorityId, Map.copyOf(descriptions),
                List.copyOf(values));
    }

    private static void addLocaleEvidence(
            Map<String, Object> target, ExecutionContext ec, EntityValue row, String entityName,
            String identity, String description) {
        // The defaults assume no translation: resolvedLocale is empty and translationHit is false
        // until a lookup below proves a match.
        Locale locale = ec.getUser() == null ? null : ec.getUser().getLocale();
        target.put("requestedLocale", locale == null ? "" : locale.toLanguageTag());
        target.put("resolvedLocale", "");
        target.put("translationHit", false);
        Object originalDescription = row.getNoCheckSimple("description");
        String baseDescription = text(originalDescription);
        // description came from getString while the raw field comes from getNoCheckSimple; when
        // they differ, the source stays "unverified" unless a lookup below finds the text.
        target.put("translationSource", description.equals(baseDescription)
                ? "base-description" : "unverified");
        // Lookups run only for an EntityValueBase row whose description field has localization
        // enabled.
        if (locale == null || !(row instanceof EntityValueBase nativeRow)
                || !nativeRow.getEntityDefinition().getFieldInfo("description").enableLocalization) return;
        // Candidates go from most to least specific; fr_CA gives "fr_CA", "fr", "default", and the
        // set drops duplicates, so a locale of plain "fr" yields "fr" once.
        Set<String> candidates = new LinkedHashSet<>(List.of(locale.toString(), locale.getLanguage(), "default"));
        // Every candidate is tried in LocalizedEntityField before LocalizedMessage is consulted.
        for (String source : List.of("cyrono.basic.LocalizedEntityField", "cyrono.basic.LocalizedMessage")) {
            for (String candidate : candidates) {
                // A locale with an empty language would yield an empty candidate, which is
                // skipped.
                if (candidate.isEmpty()) continue;
                EntityFind find = ec.getEntity().find(source);
                if ("cyrono.basic.LocalizedEntityField".equals(source)) {
                    find.condition("entityName", entityName).condition("fieldName", "description")
                            .condition("pkValue", identity);
                } else {
                    // LocalizedMessage is keyed by the raw description text, not by the row's
                    // identity.
                    find.condition("original", originalDescription);
                }
                EntityValue configured = find.condition("locale", candidate)
                        .useCache(true).disableAuthz().one();
                // The first record found ends the whole search at the return below, even when its
                // text does not match.
                if (configured == null) continue;
                if (description.equals(text(configured.getNoCheckSimple("localized")))) {
                    // The stored candidate uses underscores, so "fr_CA" is reported as "fr-CA".
                    target.put("resolvedLocale", candidate.replace('_', '-'));
                    target.put("translationHit", true);
                    target.put("translationSource", source);
                } else {
                    target.put("translationSource", "unverified");
                }
                return;
            }
        }
    }

    /**
     * Returns a mutable map so callers can add fields; its insertion order is kept.
     */
    static Map<String, Object> responseField(ReferenceData data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("contractVersion", "reference-data-query/v1");
        result.put("kind", data.kind());
        // Any kind other than the two listed, including "cyrono-enumerations", maps to
        // "enumerations".
        result.put("collectionKind", switch (data.kind()) {
            case "cyrono-status-items" -> "status-items";
            case "mantle-role-types" -> "role-types";
            default -> "enumerations";
        });
        result.put("entityName", data.entityName());
        // The authority field is used as a key, for example "statusTypeId" mapped to the requested
        // type id.
        result.put(data.authorityField(), data.authorityId());
        result.put("identitySource", data.authorityField());
        result.put("descriptionSource", "cyrono-localized-field:description");
        result.put("values", data.values());
        return result;
    }

    /**
     * Groups the transitions of one flow by source status, keeping only those whose source and
     * target statuses are both in statuses.
     */
    static Map<String, List<Map<String, String>>> loadStatusTransitions(
            ExecutionContext ec, String statusFlowId, ReferenceData statuses) {
        Set<String> allowedStatusIds = statuses.descriptions().keySet();
        Map<String, List<Map<String, String>>> bySource = new LinkedHashMap<>();
        EntityList rows = ec.getEntity().find(STATUS_FLOW_TRANSITION)
                .condition("statusFlowId", statusFlowId)
                .orderBy("statusId,transitionName,toStatusId").disableAuthz().list();
        for (EntityValue row : rows) {
            String fromStatusId = text(row.getNoCheckSimple("statusId"));
            String toStatusId = text(row.getNoCheckSimple("toStatusId"));
            // The filter also guarantees that the description lookup below is non-null, which
            // Map.copyOf requires.
            if (!allowedStatusIds.contains(fromStatusId) || !allowedStatusIds.contains(toStatusId)) continue;
            Map<String, String> transition = new LinkedHashMap<>();
            transition.put("statusFlowId", statusFlowId);
            transition.put("fromStatusId", fromStatusId);
            transition.put("toStatusId", toStatusId);
            transition.put("transitionName", text(row.getNoCheckSimple("transitionName")));
            transition.put("toStatusDescription", statuses.descriptions().get(toStatusId));
            bySource.computeIfAbsent(fromStatusId, ignored -> new ArrayList<>())
                    .add(Map.copyOf(transition));
        }
        Map<String, List<Map<String, String>>> result = new LinkedHashMap<>();
        bySource.forEach((statusId, transitions) -> result.put(statusId, List.copyOf(transitions)));
        // Each source's list keeps query order, but the returned map does not keep key order.
        return Map.copyOf(result);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * The descriptions map gives id-to-text lookups, and values holds the per-row maps in query
     * order.
     */
    record ReferenceData(String kind, String entityName, String authorityField,
            String authorityId, Map<String, String> descriptions,
            List<Map<String, Object>> values) {

    }
}
