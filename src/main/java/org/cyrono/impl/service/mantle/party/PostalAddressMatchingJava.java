/*
 * Finds stored postal addresses that look like duplicates of the one described in the context.
 * preparePostalAddressPattern turns address1 and unitNumber into case-insensitive LIKE patterns.
 * findPostalAddresses calls the service of that name and merges the returned values into the
 * context before it builds its queries. With toPartyId set, it searches only that party's current
 * addresses. Otherwise it searches all addresses, maps each hit to one other current owner, and
 * can record hits in the caller's matchingInfoByPartyId map and dupAddressIdsFound set. optional
 * adds a condition only for context values that are truthy.
 */
package org.cyrono.impl.service.mantle.party;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.StringUtilities;

public final class PostalAddressMatchingJava {
    private PostalAddressMatchingJava() { }

    /**
     * prepare address pattern conversion for LIKE query
     */
    public static Map<String, Object> preparePostalAddressPattern(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // address1 must be present, since the replacements below dereference it.
        String address = (String) c.get("address1");
        // abbreviate common street words
        address = address.replace("Road", "R%d%").replace("Rd", "R%d%").replace("Street", "St%").replace("Avenue", "Av%")
                .replace("North", "N%").replace("South", "S%").replace("East", "E%").replace("West", "W%");
        // Each abbreviation leaves % wildcards, so "Road", "Rd" and "Rd." can all match. "Road" is
        // replaced first; its result "R%d%" no longer contains "Rd" for the next replacement to
        // alter.
        Object unitNumber = c.get("unitNumber");
        Map<String, Object> result = new LinkedHashMap<>();
        // Non-alphanumeric characters are passed through replaceNonAlphaNumeric with '%'. A
        // trailing % lets any suffix after the street text match.
        result.put("address1", StringUtilities.replaceNonAlphaNumeric(address, '%') + '%');
        // A leading % matches any unit prefix. A blank unit becomes null, so optional later adds
        // no unit condition.
        result.put("unitNumber", truth(unitNumber) ? '%' + StringUtilities.replaceNonAlphaNumeric((String) unitNumber, '%') : null);
        return result;
    }

    /**
     * perform lookup, return list of duplicate addresses
     */
    public static Map<String, Object> findPostalAddresses(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // The whole context is passed as parameters. The merged result overwrites address1 and
        // unitNumber with their pattern forms. On error an empty map is returned, with no
        // postalAddressList key.
        Map<String, Object> prepared = ec.getService().sync().name("mantle.party.DuplicateServices.prepare#PostalAddressPattern").parameters(c).call();
        if (prepared != null) c.putAll(prepared);
        if (ec.getMessage().hasError()) return Map.of();

        List<Object> resultList = new ArrayList<>();
        EntityConditionFactory ecf = ec.getEntity().getConditionFactory();

        // Postal code, extension and country use orNull, so stored rows with those fields empty
        // still match. trustLevelEnumId may be a comma-separated list.
        if (truth(c.get("toPartyId"))) {
            EntityFind query1 = ec.getEntity().find("mantle.party.contact.PartyContactMechPostalAddressOnly").conditionDate("fromDate", "thruDate", null).condition("partyId", c.get("toPartyId"))
                    .condition(ecf.makeCondition("address1", EntityCondition.LIKE, c.get("address1")).ignoreCase());
            optional(query1, ecf, c, "unitNumber", EntityCondition.LIKE, false);
            optional(query1, ecf, c, "postalCode", EntityCondition.EQUALS, true);
            optional(query1, ecf, c, "postalCodeExt", EntityCondition.EQUALS, true);
            optional(query1, ecf, c, "countryGeoId", EntityCondition.EQUALS, true);
            optional(query1, ecf, c, "contactMechPurposeId", EntityCondition.EQUALS, false);
            optional(query1, ecf, c, "trustLevelEnumId", EntityCondition.IN, false);
            resultList.addAll(query1.list());
        } else {
            EntityFind query1b = ec.getEntity().find("mantle.party.contact.ContactMechPostalAddress");
            optional(query1b, ecf, c, "trustLevelEnumId", EntityCondition.IN, false);
            query1b.condition(ecf.makeCondition("address1", EntityCondition.LIKE, c.get("address1")).ignoreCase());
            optional(query1b, ecf, c, "unitNumber", EntityCondition.LIKE, false);
            // Unlike the branch above, postalCode is always applied as an equality condition, even
            // when the context value is blank.
            query1b.condition("postalCode", c.get("postalCode"));
            optional(query1b, ecf, c, "postalCodeExt", EntityCondition.EQUALS, true);
            optional(query1b, ecf, c, "countryGeoId", EntityCondition.EQUALS, true);
            // Only these columns are read, and they form the base of each result map.
            EntityList cmpaList = query1b.selectFields(List.of("contactMechId", "trustLevelEnumId", "address1", "unitNumber", "postalCode", "postalCodeExt", "countryGeoId")).list();

            @SuppressWarnings("unchecked") Map<Object, Object> matchingInfoByPartyId = (Map<Object, Object>) c.get("matchingInfoByPartyId");
            @SuppressWarnings("unchecked") Set<?> dupAddressIdsFound = (Set<?>) c.get("dupAddressIdsFound");
            for (EntityValue cmpaValue : cmpaList) {
                // Addresses already reported through dupAddressIdsFound are skipped, so repeated
                // calls do not report the same address twice.
                if (dupAddressIdsFound != null && dupAddressIdsFound.contains(cmpaValue.get("contactMechId"))) continue;
                // Takes a single current owner other than the context partyId; addresses with no
                // such owner are dropped.
                EntityList partyContactMechList = ec.getEntity().find("mantle.party.contact.PartyContactMech").conditionDate("fromDate", "thruDate", null)
                        .condition("partyId", EntityCondition.NOT_EQUAL, c.get("partyId")).condition("contactMechId", cmpaValue.get("contactMechId")).limit(1).list();
                if (partyContactMechList.isEmpty()) continue;
                Object foundPartyId = partyContactMechList.get(0).get("partyId");
                // The name check runs only for parties not yet in matchingInfoByPartyId. Because
                // different ignores blank context values, a missing firstName or organizationName
                // never rejects a hit. Example: "Ann" against " ann " counts as equal.
                if (matchingInfoByPartyId == null || !matchingInfoByPartyId.containsKey(foundPartyId)) {
                    EntityValue pdValue = ec.getEntity().find("mantle.party.PartyDetail").condition("partyId", foundPartyId).one();
                    if (different(c.get("firstName"), pdValue.get("firstName")) || different(c.get("organizationName"), pdValue.get("organizationName"))) continue;
                }
                Map<String, Object> singleResultInfo = new LinkedHashMap<>(cmpaValue);
                singleResultInfo.put("partyId", foundPartyId);
                // A new list is built from the party's existing entries plus this hit and stored
                // back, so the previous list object is not mutated.
                if (matchingInfoByPartyId != null) {
                    List<Object> paList = new ArrayList<>();
                    if (truth(matchingInfoByPartyId.get(foundPartyId))) paList.addAll((Collection<?>) matchingInfoByPartyId.get(foundPartyId));
                    paList.add(singleResultInfo);
                    matchingInfoByPartyId.put(foundPartyId, paList);
                }
                // The set is copied, keeping sorted order when the original is sorted, and the
                // copy replaces the context entry. Later iterations check the copy, while the
                // caller's original set object stays unchanged.
                if (dupAddressIdsFound != null) {
                    Set<Object> dupAddressIdsFoundCopy = dupAddressIdsFound instanceof SortedSet ?
                            new TreeSet<>(dupAddressIdsFound) : new LinkedHashSet<>(dupAddressIdsFound);
                    dupAddressIdsFoundCopy.add(cmpaValue.get("contactMechId"));
                    dupAddressIdsFound = dupAddressIdsFoundCopy;
                    c.put("dupAddressIdsFound", dupAddressIdsFound);
                }
                resultList.add(singleResultInfo);
            }
        }
        return Map.of("postalAddressList", resultList);
    }

    /**
     * Skips blank values. For IN, a comma string such as "A,B" becomes the list [A, B]. orNull
     * also lets rows with the field empty match.
     */
    private static void optional(EntityFind find, EntityConditionFactory ecf, Map<String, Object> c, String field, EntityCondition.ComparisonOperator operator, boolean orNull) {
        Object value = c.get(field);
        if (!truth(value)) return;
        if (operator == EntityCondition.IN && value instanceof String) value = Arrays.asList(((String) value).split(","));
        find.condition(ecf.makeCondition(field, operator, value, orNull));
    }

    /**
     * True only when left has a value that differs from right after trimming, ignoring case; a
     * null right counts as different.
     */
    private static boolean different(Object left, Object right) {
        if (!truth(left)) return false;
        return !left.toString().trim().equalsIgnoreCase(right == null ? null : right.toString().trim());
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
}
