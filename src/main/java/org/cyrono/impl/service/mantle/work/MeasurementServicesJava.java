/*
 * Lists units of measure as value and label pairs for a measurement type, keeping only units whose
 * type matches the measurement type's uomTypeEnumId when one is set, and listing all units
 * otherwise, sorted by description.
 */
package org.cyrono.impl.service.mantle.work;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;

public final class MeasurementServicesJava {
    private MeasurementServicesJava() {}

    public static Map<String, Object> getMeasurementUomsByMeasurementType(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object id = ctx.get("measurementTypeId");
        EntityValue type = ec.getEntity().find("mantle.work.measurement.MeasurementType")
            .condition("measurementTypeId", id).one();
        EntityFind find = ec.getEntity().find("cyrono.basic.Uom");
        if (type != null && type.get("uomTypeEnumId") != null) {
            find.condition("uomTypeEnumId", type.get("uomTypeEnumId"));
        }
        List<EntityValue> rows = find.orderBy("description").list();
        List<Map<String, Object>> list = new ArrayList<>();
        for (EntityValue row : rows) {
            Map<String, Object> output = new LinkedHashMap<>();
            output.put("value", row.get("uomId"));
            // The label comes from expanding UomNameTemplate against the unit row's fields.
            output.put("label", ec.getResource().expand("UomNameTemplate", "", row));
            list.add(output);
        }
        return Map.of("resultList", list);
    }
}
