/*
 * Static service implementations that build drop-down and lookup results from entity finds on the
 * current execution context's parameters. Geo lookups first try an exact match on the search term,
 * then fall back to associated geos; enumeration lookups list by type or walk a parent's children,
 * optionally recursively. Each method reads its inputs from ec.getContext() and returns a result
 * map keyed for the caller.
 */
package org.cyrono.impl.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityListImpl;
import org.cyrono.util.JavaTemplateExpander;

public final class BasicLookupServicesJava {
    private BasicLookupServicesJava() {}

    public static Map<String, Object> getGeoRegionsForDropDown(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        List<Map<String, Object>> results = new ArrayList<>();
        // An exact geoId match on term wins; when found, the association query below is skipped
        // because results is no longer empty.
        if (truth(c.get("term"))) {
            EntityValue geo = ec.getEntity().find("cyrono.basic.Geo").condition("geoId", c.get("term")).one();
            if (geo != null) results.add(geoResult(geo, "geoId"));
        }
        if (truth(c.get("geoId")) && results.isEmpty()) {
            EntityFind find = ec.getEntity().find("cyrono.basic.GeoAssocAndToDetail")
                    .condition("geoId", c.get("geoId"))
                    .condition("geoAssocTypeEnumId", c.get("geoAssocTypeEnumId"));
            // geoTypeEnumId only narrows the find when present, unlike the association type
            // condition above.
            if (truth(c.get("geoTypeEnumId"))) find.condition("geoTypeEnumId", c.get("geoTypeEnumId"));
            // Association rows carry the target in toGeoId, so it is mapped to geoId in each
            // result.
            for (EntityValue geo : find.orderBy("geoName").list()) results.add(geoResult(geo, "toGeoId"));
        }
        return Map.of("resultList", results);
    }

    private static Map<String, Object> geoResult(EntityValue geo, String idField) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("geoId", geo.get(idField));
        Object code = geo.get("geoCodeAlpha2");
        // For example code US and name United States give label "US - United States"; without a
        // code the label is just the name.
        result.put("label", (truth(code) ? code + " - " : "") + geo.get("geoName"));
        result.put("geoName", geo.get("geoName"));
        result.put("geoCodeAlpha2", code);
        return result;
    }

    public static Map<String, Object> getEnumsByTypeForDropDown(ExecutionContext ec) {
        List<Map<String, Object>> results = new ArrayList<>();
        Object type = ec.getContext().get("enumTypeId");
        // Without an enumTypeId the result list is empty rather than all enumerations.
        if (truth(type)) {
            for (EntityValue value : ec.getEntity().find("cyrono.basic.Enumeration").condition("enumTypeId", type)
                    .orderBy("sequenceNum,description").list()) {
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("enumId", value.get("enumId"));
                // For example description Active with enumId ES_ACTIVE gives "Active [ES_ACTIVE]".
                result.put("label", value.get("description") + " [" + value.get("enumId") + "]");
                results.add(result);
            }
        }
        return Map.of("resultList", results);
    }

    public static Map<String, Object> findEnumerationByParent(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityList values = new EntityListImpl((EntityFacadeImpl) ec.getEntity());
        // The TreeSet keeps ids unique and sorted, independent of the list order.
        Set<String> ids = new TreeSet<>();
        String parent = (String) c.get("parentEnumId");
        if (truth(c.get("includeParent"))) {
            // The parent goes first at index 0, though the sort below may reorder it.
            values.add(0, ec.getEntity().find("cyrono.basic.Enumeration").condition("enumId", parent)
                    .useCache(Boolean.TRUE).one());
            ids.add(parent);
        }
        children(ec, parent, values, ids, truth(c.get("includeNested")));
        values.orderByFields(Collections.singletonList((String) c.get("orderByField")));
        return Map.of("enumerationList", values, "enumIdSet", ids);
    }

    private static void children(ExecutionContext ec, String parent, EntityList values, Set<String> ids,
                                 boolean nested) {
        EntityList children = ec.getEntity().find("cyrono.basic.Enumeration")
                .condition("parentEnumId", parent).useCache(true).list();
        for (EntityValue child : children) {
            values.add(child);
            ids.add((String) child.get("enumId"));
            // Recursion is depth-first: each child's descendants follow it immediately.
            if (nested) children(ec, (String) child.get("enumId"), values, ids, true);
        }
    }

    private static boolean truth(Object value) {
        return JavaTemplateExpander.truth(value);
    }
}
