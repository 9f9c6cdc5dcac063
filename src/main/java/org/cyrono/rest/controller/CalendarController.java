/*
 * HTTP handlers for calendars, shifts and holidays: each handler reads paging, filter or path
 * values and the JSON body from the request, hands them to the service, and passes the service's
 * result map to writeResult. Path ids are checked for blankness before the service is called.
 * Query paging falls back to page 0 and size 20 when absent or unparsable. writeResult treats any
 * result map holding an "error" key as a failure and turns its errorCode into an HTTP status;
 * every other result is written as a success, or as created for the three POST routes.
 */
package org.cyrono.rest.controller;

import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.CalendarService;

/**
 * 日历/排班/节假日 HTTP 控制器。
 */
public class CalendarController {
    private final CalendarService service;

    public CalendarController(CalendarService service) {
        this.service = service;
    }

    /**
     * Each placeholder in braces is read back by its handler with ctx.pathParam under the same
     * name, so renaming one side without the other leaves the handler with a missing id and a 400.
     */
    public void register(Router router) {
        router.get("/api/v1/calendars", this::listCalendars);
        router.get("/api/v1/calendars/{calendarId}", this::getCalendarDetail);
        router.post("/api/v1/calendars", this::createCalendar);
        router.put("/api/v1/calendars/{calendarId}", this::updateCalendar);
        router.delete("/api/v1/calendars/{calendarId}", this::deleteCalendar);

        router.get("/api/v1/shifts", this::listShifts);
        router.get("/api/v1/shifts/{shiftId}", this::getShiftDetail);
        router.post("/api/v1/shifts", this::createShift);
        router.put("/api/v1/shifts/{shiftId}", this::updateShift);
        router.delete("/api/v1/shifts/{shiftId}", this::deleteShift);

        router.get("/api/v1/holidays", this::listHolidays);
        router.post("/api/v1/holidays", this::addHoliday);
        router.delete("/api/v1/holidays/{holidayId}", this::deleteHoliday);
    }

    private void listCalendars(RequestContext ctx) throws Exception {
        // "page" wins over "pageIndex" because firstNonBlank returns the first non-blank value:
        // for ?page=&pageIndex=3 the blank page is skipped and 3 is used, while ?page=abc gives 0
        // because parsing fails after "page" was already chosen. Negative numbers pass through
        // unchanged.
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        // The year is passed as the raw string, or null when absent; no format check happens here.
        String year = ctx.queryParam("year");
        Map<String, Object> result = service.getCalendars(pageIndex, pageSize, year);
        writeResult(ctx, result, false);
    }

    private void getCalendarDetail(RequestContext ctx) throws Exception {
        String calendarId = ctx.pathParam("calendarId");
        // A whitespace-only id counts as blank and is rejected with 400. The return keeps the
        // service from running and stops a second response being written.
        if (isBlank(calendarId)) {
            ctx.error(400, "VALIDATION_ERROR", "calendarId is required");
            return;
        }
        Map<String, Object> result = service.getCalendarById(calendarId);
        writeResult(ctx, result, false);
    }

    private void createCalendar(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.createCalendar(body);
        // The true flag makes writeResult answer through ctx.created rather than ctx.success. Only
        // the three POST handlers pass true.
        writeResult(ctx, result, true);
    }

    private void updateCalendar(RequestContext ctx) throws Exception {
        String calendarId = ctx.pathParam("calendarId");
        if (isBlank(calendarId)) {
            ctx.error(400, "VALIDATION_ERROR", "calendarId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.updateCalendar(calendarId, body);
        writeResult(ctx, result, false);
    }

    private void deleteCalendar(RequestContext ctx) throws Exception {
        String calendarId = ctx.pathParam("calendarId");
        if (isBlank(calendarId)) {
            ctx.error(400, "VALIDATION_ERROR", "calendarId is required");
            return;
        }
        Map<String, Object> result = service.deleteCalendar(calendarId);
        writeResult(ctx, result, false);
    }

    private void listShifts(RequestContext ctx) throws Exception {
        int pageIndex = parseInt(firstNonBlank(ctx.queryParam("page"), ctx.queryParam("pageIndex")), 0);
        int pageSize = parseInt(firstNonBlank(ctx.queryParam("size"), ctx.queryParam("pageSize")), 20);
        Map<String, Object> result = service.getShifts(pageIndex, pageSize);
        writeResult(ctx, result, false);
    }

    private void getShiftDetail(RequestContext ctx) throws Exception {
        String shiftId = ctx.pathParam("shiftId");
        if (isBlank(shiftId)) {
            ctx.error(400, "VALIDATION_ERROR", "shiftId is required");
            return;
        }
        Map<String, Object> result = service.getShiftById(shiftId);
        writeResult(ctx, result, false);
    }

    private void createShift(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.createShift(body);
        writeResult(ctx, result, true);
    }

    private void updateShift(RequestContext ctx) throws Exception {
        String shiftId = ctx.pathParam("shiftId");
        if (isBlank(shiftId)) {
            ctx.error(400, "VALIDATION_ERROR", "shiftId is required");
            return;
        }
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.updateShift(shiftId, body);
        writeResult(ctx, result, false);
    }

    private void deleteShift(RequestContext ctx) throws Exception {
        String shiftId = ctx.pathParam("shiftId");
        if (isBlank(shiftId)) {
            ctx.error(400, "VALIDATION_ERROR", "shiftId is required");
            return;
        }
        Map<String, Object> result = service.deleteShift(shiftId);
        writeResult(ctx, result, false);
    }

    private void listHolidays(RequestContext ctx) throws Exception {
        // Both filters go to the service unchecked and may be null, so an unfiltered holiday list
        // is requested simply by omitting them.
        String calendarId = ctx.queryParam("calendarId");
        String year = ctx.queryParam("year");
        // "type" takes precedence over "holidayType"; when both are absent or blank the service
        // receives null.
        String type = firstNonBlank(ctx.queryParam("type"), ctx.queryParam("holidayType"));
        Map<String, Object> result = service.getHolidays(calendarId, year, type);
        writeResult(ctx, result, false);
    }

    private void addHoliday(RequestContext ctx) throws Exception {
        Map<String, Object> body = ctx.bodyAsMap();
        Map<String, Object> result = service.addHoliday(body);
        writeResult(ctx, result, true);
    }

    private void deleteHoliday(RequestContext ctx) throws Exception {
        String holidayId = ctx.pathParam("holidayId");
        if (isBlank(holidayId)) {
            ctx.error(400, "VALIDATION_ERROR", "holidayId is required");
            return;
        }
        Map<String, Object> result = service.deleteHoliday(holidayId);
        writeResult(ctx, result, false);
    }

    /**
     * Failure is detected by the presence of the "error" key, whatever its value. A null result
     * skips the error branch and is handed to created or success as null.
     */
    @SuppressWarnings("unchecked")
    private static void writeResult(RequestContext ctx, Map<String, Object> result, boolean created) throws Exception {
        if (result != null && result.containsKey("error")) {
            // Both values are cast to String, so the service must store errorCode and errorMessage
            // as strings or leave them out. With errorCode "DUPLICATE_ERROR" the response is 409
            // with that same code in the body.
            int status = mapErrorCodeToStatus((String) result.get("errorCode"));
            ctx.error(status, (String) result.get("errorCode"), (String) result.get("errorMessage"));
            return;
        }
        if (created) {
            ctx.created(result);
        } else {
            ctx.success(result);
        }
    }

    /**
     * A null code and any code not listed below both yield 500.
     */
    private static int mapErrorCodeToStatus(String errorCode) {
        if (errorCode == null) return 500;
        return switch (errorCode) {
            case "RESOURCE_NOT_FOUND" -> 404;
            case "VALIDATION_ERROR" -> 400;
            case "FORBIDDEN" -> 403;
            case "DUPLICATE_ERROR" -> 409;
            default -> 500;
        };
    }

    /**
     * Blank text and text Integer.parseInt rejects both return the fallback. isBlank trims only
     * for its check, so " 5" is not blank yet fails to parse and gives the fallback rather than 5.
     */
    private static int parseInt(String value, int fallback) {
        if (isBlank(value)) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * The chosen value is returned untrimmed, and null comes back when every value is null or
     * whitespace.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) if (!isBlank(v)) return v;
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
