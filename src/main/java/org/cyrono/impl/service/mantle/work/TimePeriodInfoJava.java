/*
 * Resolves a time period, either the TimePeriod entity already in the context or one loaded by
 * timePeriodId, and turns its fromDate and thruDate into four boundary timestamps in the default
 * time zone. Each timestamp is written back into the shared context and also returned alongside
 * the period. Every failure (no period or id, no matching record, a missing date) adds an error
 * message and returns an empty map instead of throwing, so callers must check the message facade.
 */
package org.cyrono.impl.service.mantle.work;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;

public final class TimePeriodInfoJava {
    private TimePeriodInfoJava() { }

    public static Map<String, Object> getTimePeriodInfo(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue timePeriod = (EntityValue) c.get("timePeriod");
        Object timePeriodId = c.get("timePeriodId");
        if (timePeriod == null) {
            if (!JavaTemplateExpander.truth(timePeriodId)) { ec.getMessage().addError("Time Period or ID required"); return Map.of(); }
            timePeriod = ec.getEntity().find("mantle.party.time.TimePeriod").condition("timePeriodId", timePeriodId).one();
            // The looked-up value goes into the context before the null check, so a failed lookup
            // leaves timePeriod as null there.
            c.put("timePeriod", timePeriod);
            if (timePeriod == null) { ec.getMessage().addError("Time Period " + timePeriodId + " not found"); return Map.of(); }
        }
        // Overwrites the context id with the entity's own id, so it matches even when the caller
        // passed only the entity.
        c.put("timePeriodId", timePeriod.get("timePeriodId"));
        Object fromDate = timePeriod.get("fromDate");
        Object thruDate = timePeriod.get("thruDate");
        if (fromDate == null) { ec.getMessage().addError("Time Period " + c.get("timePeriodId") + " has no fromDate"); return Map.of(); }
        if (thruDate == null) { ec.getMessage().addError("Time Period " + c.get("timePeriodId") + " has no thruDate"); return Map.of(); }
        String fromStr = fromDate.toString();
        String thruStr = thruDate.toString();
        // Pads the plain date strings to full timestamps: fromTimestamp is the first millisecond
        // of the from day and thruTimestamp the last millisecond (23:59:59.999) of the thru day.
        Timestamp fromTimestamp = ec.getL10n().parseTimestamp(fromStr + " 00:00:00.000", "yyyy-MM-dd HH:mm:ss.SSS", null, TimeZone.getDefault());
        Timestamp thruTimestamp = ec.getL10n().parseTimestamp(thruStr + " 23:59:59.999", "yyyy-MM-dd HH:mm:ss.SSS", null, TimeZone.getDefault());
        // Adds one calendar day to thruDate, so a thru date on the 31st gives midnight at the start of the
        // 1st as the exclusive end.
        java.util.Calendar dayAfterCal = java.util.Calendar.getInstance();
        // The cast needs thruDate to be a java.util.Date subtype such as java.sql.Date.
        dayAfterCal.setTime((java.util.Date) thruDate);
        dayAfterCal.add(java.util.Calendar.DATE, 1);
        java.sql.Date dayAfter = new java.sql.Date(dayAfterCal.getTimeInMillis());
        Timestamp thruTimestampExclusive = ec.getL10n().parseTimestamp(dayAfter.toString() + " 00:00:00.000", "yyyy-MM-dd HH:mm:ss.SSS", null, TimeZone.getDefault());
        // A fixed 20:00 on the thru day, between the inclusive end and the exclusive next-day
        // midnight.
        Timestamp thruTimestampLate = ec.getL10n().parseTimestamp(thruStr + " 20:00:00.000", "yyyy-MM-dd HH:mm:ss.SSS", null, TimeZone.getDefault());
        c.put("fromTimestamp", fromTimestamp);
        c.put("thruTimestamp", thruTimestamp);
        c.put("thruTimestampExclusive", thruTimestampExclusive);
        c.put("thruTimestampLate", thruTimestampLate);
        return fields("timePeriod", timePeriod,
                "fromTimestamp", fromTimestamp, "thruTimestamp", thruTimestamp,
                "thruTimestampExclusive", thruTimestampExclusive, "thruTimestampLate", thruTimestampLate);
    }

    /**
     * Takes alternating key and value arguments, so the count must be even; the linked map keeps
     * them in call order.
     */
    private static Map<String, Object> fields(Object... keyValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) result.put((String) keyValues[i], keyValues[i + 1]);
        return result;
    }
}
