/*
 * Finds the TimePeriod for the context's partyId and timePeriodTypeId that shares either the given
 * fromDate or thruDate, and reuses the first match. If there is no match, it calls the
 * create#TimePeriod service with the whole context and rereads the new record. It returns the id
 * and the entity, or an empty map after adding an error.
 */
package org.cyrono.impl.service.mantle.work;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class TimePeriodLookupJava {
    private TimePeriodLookupJava() { }

    public static Map<String, Object> getOrCreateTimePeriod(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        if (!JavaTemplateExpander.truth(c.get("fromDate")) && !JavaTemplateExpander.truth(c.get("thruDate"))) {
            ec.getMessage().addError("Must specify fromDate or thruDate");
            return Map.of();
        }
        // Builds one equality condition per supplied date and ORs them together. With only
        // fromDate given, the list holds a single condition, so a period matching either date is
        // treated as the existing one.
        List<EntityCondition> dayConditions = new ArrayList<>();
        for (String fieldName : List.of("fromDate", "thruDate"))
            if (JavaTemplateExpander.truth(c.get(fieldName)))
                dayConditions.add(ec.getEntity().getConditionFactory().makeCondition(fieldName, EntityCondition.EQUALS, c.get(fieldName)));
        EntityList timePeriodList = ec.getEntity().find("mantle.party.time.TimePeriod")
                .condition("partyId", c.get("partyId"))
                .condition("timePeriodTypeId", c.get("timePeriodTypeId"))
                .condition(ec.getEntity().getConditionFactory().makeCondition(dayConditions, EntityCondition.OR))
                .list();
        EntityValue timePeriod;
        Object timePeriodId;
        if (!timePeriodList.isEmpty()) {
            // previous period with same from or thru dates already exists, don't create another, just use this
            timePeriod = timePeriodList.get(0);
            timePeriodId = timePeriod.get("timePeriodId");
        } else {
            // The whole context is passed as service parameters, so any unrelated context entries
            // reach the create service too.
            Map<String, Object> serviceCallResult = ec.getService().sync().name("mantle.party.TimeServices.create#TimePeriod").parameters(c).call();
            // Stops on any error the create service reported, before its result is read.
            if (ec.getMessage().hasError()) return Map.of();
            timePeriodId = serviceCallResult.get("timePeriodId");
            // The reread uses every context entry plus the new id as lookup conditions, not the id
            // alone.
            Map<String, Object> findMap = new LinkedHashMap<>(c);
            findMap.put("timePeriodId", timePeriodId);
            timePeriod = ec.getEntity().find("mantle.party.time.TimePeriod").condition(findMap).one();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("timePeriodId", timePeriodId);
        out.put("timePeriod", timePeriod);
        return out;
    }
}
