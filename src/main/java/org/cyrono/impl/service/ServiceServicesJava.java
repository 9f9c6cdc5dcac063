/*
 * Deletes ServiceJobRun records whose startTime is older than a cutoff and reports how many were
 * removed. The cutoff is the user's calendar moved back by the daysToKeep context value. The
 * cutoff and the count are written into the shared execution context, and the put helper also
 * returns them in a new ordered map.
 */
package org.cyrono.impl.service;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.impl.context.UserFacadeImpl;

/** Java versions of the ServiceServices.xml services. */
public final class ServiceServicesJava {

    private ServiceServicesJava() {}

    public static Map<String, Object> cleanServiceJobRun(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Calendar defaultCal = ((UserFacadeImpl) ec.getUser()).getCalendarSafe();
        // daysToKeep must be an Integer; a value of 30 moves the calendar back thirty days from
        // its current value.
        defaultCal.add(Calendar.DAY_OF_YEAR, -((Integer) ctx.get("daysToKeep")));
        Timestamp basisTimestamp = new Timestamp(defaultCal.getTimeInMillis());
        ctx.put("basisTimestamp", basisTimestamp);
        // Authorization is disabled, so every matching row is deleted whatever the caller's
        // permissions are.
        long recordsRemoved = ec.getEntity().find("cyrono.service.job.ServiceJobRun")
                .condition("startTime", EntityCondition.LESS_THAN, basisTimestamp)
                .disableAuthz().deleteAll();
        ctx.put("recordsRemoved", recordsRemoved);
        return put(ctx, "recordsRemoved", recordsRemoved, "basisTimestamp", basisTimestamp);
    }

    /**
     * Takes alternating key and value arguments, so an odd count indexes past the end of the
     * array.
     */
    private static Map<String, Object> put(Map<String, Object> ctx, Object... pairs) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            ctx.put(key, value);
            r.put(key, value);
        }
        return r;
    }
}
