/*
 * Ensures an organization has fiscal year, quarter and month periods covering a basis date, then
 * asks a service to get or create the period that follows each one. For each type it reuses a
 * period spanning the date, otherwise rolls forward from the latest existing period, and otherwise
 * creates one starting at the calendar year, quarter or month start. The year found becomes the
 * parent of the new quarter, and the quarter becomes the parent of the new month. Any error
 * message stops the work, and the result is an empty map in every case.
 */
package org.cyrono.impl.service.mantle.ledger;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.UserFacadeImpl;

public final class FiscalPeriodsJava {
    private FiscalPeriodsJava() {}
    private static final String PERIOD = "mantle.party.time.TimePeriod";
    private static final String CREATE = "mantle.party.TimeServices.create#TimePeriod";
    private static final String NEXT = "mantle.party.TimeServices.getOrCreate#NextTimePeriod";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> checkNextFiscalTimePeriods(ExecutionContext ec) {
        Object org = ec.getContext().get("organizationPartyId");
        Date search = (Date) ec.getContext().get("basisDate");
        // The user's calendar is pinned to the basis date; currentPeriod only reads it or clones
        // it, so it stays at that date for every type.
        Calendar cal = ((UserFacadeImpl) ec.getUser()).getCalendarSafe();
        cal.setTime(search);
        ec.getEntity().find("mantle.party.Organization").condition("partyId", org).one();
        List<Object> periods = new ArrayList<>();
        Object parent = null;
        // The order matters, because each resolved period ID becomes the parent passed in for the
        // next, finer type.
        for (String type : List.of("FiscalYear", "FiscalQuarter", "FiscalMonth")) {
            Object current = currentPeriod(ec, org, search, cal, type, parent);
            if (ec.getMessage().hasError()) return Map.of();
            periods.add(current);
            parent = current;
        }
        // Next periods are requested only after all three current periods have been resolved
        // without error.
        for (Object timePeriodId : periods) {
            ec.getService().sync().name(NEXT).parameter("timePeriodId", timePeriodId).call();
            if (ec.getMessage().hasError()) return Map.of();
        }
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    private static Object currentPeriod(ExecutionContext ec, Object org, Date search, Calendar cal, String type, Object parent) {
        EntityList current = ec.getEntity().find(PERIOD)
                .condition("fromDate", EntityCondition.LESS_THAN_EQUAL_TO, search)
                .condition("thruDate", EntityCondition.GREATER_THAN_EQUAL_TO, search)
                .condition("partyId", org).condition("timePeriodTypeId", type).list();
        // If periods of one type overlap, the first row returned is used.
        if (!current.isEmpty()) return current.get(0).get("timePeriodId");
        // Sorted newest first, so index 0 is the latest period. The loop keeps creating successors
        // until one ends on or after the basis date. For example, if the latest month ends Jan 31
        // and the basis date is Mar 10, it creates and rereads periods until a thruDate reaches
        // Mar 10.
        EntityList recentFirst = ec.getEntity().find(PERIOD).condition("partyId", org)
                .condition("timePeriodTypeId", type).orderBy("-fromDate").list();
        if (!recentFirst.isEmpty()) {
            EntityValue last = recentFirst.get(0);
            while (((java.util.Date) last.get("thruDate")).before(search)) {
                Map<String, Object> newPeriod = ec.getService().sync().name(CREATE)
                        .parameter("previousPeriodId", last.get("timePeriodId")).call();
                if (ec.getMessage().hasError()) return null;
                last = ec.getEntity().find(PERIOD).condition("timePeriodId", newPeriod.get("timePeriodId")).one();
            }
            return last.get("timePeriodId");
        }
        // No period of this type exists yet. Calendar.MONTH is zero-based, so a basis date of Aug
        // 15 gives month 7. That yields quarter 2, starting in month 6 (July 1) with periodNum 3,
        // and month 7, starting Aug 1 with periodNum 8. A year starts Jan 1 and gets no parent or
        // periodNum.
        Calendar from = (Calendar) cal.clone();
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("partyId", org);
        input.put("timePeriodTypeId", type);
        if (type.equals("FiscalYear")) {
            from.set(Calendar.DAY_OF_YEAR, 1);
        } else {
            int month = cal.get(Calendar.MONTH);
            int periodNumber = type.equals("FiscalQuarter") ? month / 3 : month;
            if (type.equals("FiscalQuarter")) from.set(Calendar.MONTH, periodNumber * 3);
            from.set(Calendar.DAY_OF_MONTH, 1);
            input.put("parentPeriodId", parent);
            input.put("periodNum", periodNumber + 1);
        }
        input.put("fromDate", new Date(from.getTimeInMillis()));
        Map<String, Object> newPeriod = ec.getService().sync().name(CREATE).parameters(input).call();
        // Returns null when creation raised an error; the caller checks the message state before
        // using the value.
        return ec.getMessage().hasError() ? null : newPeriod.get("timePeriodId");
    }
}
