/*
 * Adds an ownerPartyId restriction to a search query string, chosen by the context's entity filter
 * set, and joins it to any existing query with AND.
 */
package org.cyrono.impl.service.mantle;

import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

/** Builds organization-scoped search query strings. */
public final class GeneralServicesJava {
    private GeneralServicesJava() {}

    public static Map<String, Object> appendOrganizationSearchFilter(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String query = (String) c.get("queryString");
        String filterSet = String.valueOf(c.get("entityFilterSetId"));
        String documentType = String.valueOf(c.get("documentType"));
        if ("MANTLE_USER_ORG".equals(filterSet)) {
            Object ids = c.get("filterOrgIds");
            // The org ids become an OR list, e.g. [A, B] gives "A OR B"; a value that is not a
            // List yields an empty string.
            String orgIds = ids instanceof List<?> list
                ? String.join(" OR ", list.stream().map(String::valueOf).toList()) : "";
            // Party documents also match _NA_, so [A, B] gives ownerPartyId:(A OR B OR _NA_) and
            // no ids give ownerPartyId:(_NA_).
            if ("MantleParty".equals(documentType)) orgIds += orgIds.isEmpty() ? "_NA_" : " OR _NA_";
            query = append(query, "ownerPartyId:(" + orgIds + ")");
        } else if ("MANTLE_ACTIVE_ORG".equals(filterSet) && c.get("activeOrgId") != null) {
            query = append(query, "ownerPartyId:(" + c.get("activeOrgId") + " OR _NA_)");
        }
        return Map.of("queryString", query);
    }

    private static String append(String query, String filter) {
        // A null or empty query takes the filter alone.
        return query == null || query.isEmpty() ? filter : query + " AND " + filter;
    }
}
