/*
 * Date services for business days and recurring calendar events. nextBusinessDaySeed advances one
 * day and steps over a following weekend; futureBusinessDay repeats the get#NextBusinessDay
 * service once per business day, feeding each result back in as the next start and summing the
 * counters. addRecurringCalendarEvents expands a Quartz cron schedule from a work effort into
 * calendar event maps between a start and end date, appending them to the eventList from the
 * context.
 */
package org.cyrono.impl.service.mantle.work;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;

public final class EventServicesJava {
    private EventServicesJava() {}

    public static Map<String, Object> nextBusinessDaySeed(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object value = ctx.get("startDate");
        // The calendar comes from the user so its time zone applies to the day-of-week checks.
        if (!(value instanceof Date startDate)) throw new IllegalArgumentException("startDate is required");
        Calendar next = ec.getUser().getNowCalendar();
        next.setTime(startDate);
        next.add(Calendar.DAY_OF_MONTH, 1);
        int calendarDays = 1;
        int skippedWeekends = 0;
        // Weekend days are skipped unless the flag is exactly Boolean.FALSE, so a missing flag
        // means skip.
        boolean skipSaturday = !Boolean.FALSE.equals(ctx.get("skipSaturday"));
        boolean skipSunday = !Boolean.FALSE.equals(ctx.get("skipSunday"));
        // Saturday is checked before Sunday so a Friday start moves Saturday, then Sunday, to
        // Monday: calendarDays 3, skipWeekends 2; a Saturday start gives Monday with calendarDays
        // 2.
        if (skipSaturday && next.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            next.add(Calendar.DAY_OF_MONTH, 1);
            calendarDays++;
            skippedWeekends++;
        }
        if (skipSunday && next.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            next.add(Calendar.DAY_OF_MONTH, 1);
            calendarDays++;
            skippedWeekends++;
        }
        // Holidays are not checked here, so skipHolidays is always 0.
        return Map.of("nextDayDate", new java.sql.Date(next.getTimeInMillis()), "calendarDays", calendarDays,
            "skipWeekends", skippedWeekends, "skipHolidays", 0);
    }

    public static Map<String, Object> futureBusinessDay(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object rawStart = ctx.get("startDate");
        Object rawBusinessDays = ctx.get("businessDays");
        if (!(rawStart instanceof Date start) || !(rawBusinessDays instanceof Number businessDays)) {
            throw new IllegalArgumentException("startDate and businessDays are required");
        }
        Date next = start;
        int calendarDays = 0;
        int skippedWeekends = 0;
        int skippedHolidays = 0;
        // Zero or negative businessDays runs no iterations and returns the start date with all
        // counters at 0.
        for (int i = businessDays.intValue(); i > 0; i--) {
            // Each call gets a copy of the whole context, so skip flags and other inputs pass
            // through to the next-day service unchanged.
            Map<String, Object> input = new LinkedHashMap<>(ctx);
            input.put("startDate", next);
            Map<String, Object> output = ec.getService().sync().name("mantle.work.EventServices.get#NextBusinessDay")
                .parameters(input).call();
            next = (Date) output.get("nextDayDate");
            calendarDays += number(output.get("calendarDays"));
            skippedWeekends += number(output.get("skipWeekends"));
            skippedHolidays += number(output.get("skipHolidays"));
        }
        return Map.of("futureDayDate", next, "calendarDays", calendarDays,
            "skipWeekends", skippedWeekends, "skipHolidays", skippedHolidays);
    }

    public static Map<String, Object> addRecurringCalendarEvents(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Map<?, ?> workEffort = (Map<?, ?>) ctx.get("workEffort");
        Map<?, ?> startEnd = (Map<?, ?>) ctx.get("startEndOut");
        String cronExpression = String.valueOf(workEffort.get("recurStartCron"));
        CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cronExpression));
        Date startDate = (Date) ctx.get("startDate");
        Date endDate = (Date) ctx.get("endDate");
        ZonedDateTime current = dayStart(startDate);
        ZonedDateTime end = dayStart(endDate);
        ZonedDateTime firstDate = dayStart((Date) startEnd.get("startDate"));
        Object rawEnd = startEnd.get("endDate");
        // Duration of the first event in milliseconds, reused for every occurrence; 0 when it has
        // no end date.
        long duration = rawEnd == null ? 0L : ((Date) rawEnd).getTime() - ((Date) startEnd.get("startDate")).getTime();
        List<Map<String, Object>> events = (List<Map<String, Object>>) ctx.get("eventList");
        // The end check precedes advancing, so the last occurrence added can fall on or after end.
        while (current.isBefore(end)) {
            current = executionTime.nextExecution(current).get();
            // occurrences on or before the first event date are already covered
            if (!firstDate.isBefore(current)) continue;
            ZonedDateTime eventEnd = current.plus(duration, ChronoUnit.MILLIS);
            // All-day events get date-only strings; others include the time of day.
            String pattern = Boolean.TRUE.equals(startEnd.get("allDay")) ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss";
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("id", workEffort.get("workEffortId"));
            event.put("title", ctx.get("title"));
            event.put("start", ec.getL10n().format(Date.from(current.toInstant()), pattern));
            event.put("end", ec.getL10n().format(Date.from(eventEnd.toInstant()), pattern));
            event.put("url", ctx.get("url"));
            event.put("allDay", startEnd.get("allDay"));
            events.add(event);
        }
        return Map.of("eventList", events);
    }

    // start of the date's day taken as UTC, shown in the system zone
    private static ZonedDateTime dayStart(Date value) {
        LocalDate date = value instanceof Timestamp timestamp
            ? timestamp.toLocalDateTime().toLocalDate() : ((java.sql.Date) value).toLocalDate();
        return date.atStartOfDay(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
    }

    /**
     * Non-numeric or missing counters count as 0.
     */
    private static int number(Object value) { return value instanceof Number number ? number.intValue() : 0; }
}
