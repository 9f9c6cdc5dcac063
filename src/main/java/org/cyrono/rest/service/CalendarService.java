/*
 * Provides calendars, shifts and holidays as map-in, map-out CRUD operations. All three are stored
 * as rows of one work-effort entity, told apart by a type enumeration, and holidays are linked to
 * calendars through association rows. Read methods open their own execution context, turn
 * authorization off, query, convert rows to plain maps and page the result in memory. Write
 * methods validate their input first and then run a lambda through runWriteOperation, which adds a
 * transaction and rolls back whenever the lambda returns an error map. Every call returns either a
 * data map or an error map carrying errorCode and errorMessage.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state beyond the factory. Each public method obtains its own execution
 * context and destroys it before returning.
 */
public class CalendarService {
    private static final Logger logger = LoggerFactory.getLogger(CalendarService.class);

    /**
     * Calendars, shifts and holidays all live in this entity. Only workEffortTypeEnumId, set from
     * the constants below, separates them, so every lookup and listing filters on it.
     */
    private static final String WORK_EFFORT_ENTITY = "mantle.work.effort.WorkEffort";
    private static final String WORK_EFFORT_ASSOC_ENTITY = "mantle.work.effort.WorkEffortAssoc";
    private static final String CALENDAR_TYPE_ENUM_ID = "WetCalendar";
    private static final String SHIFT_TYPE_ENUM_ID = "WetShift";
    private static final String HOLIDAY_TYPE_ENUM_ID = "WetHoliday";
    /**
     * Association type whose rows point from a holiday (workEffortId) to a calendar
     * (toWorkEffortId).
     */
    private static final String CALENDAR_HOLIDAY_ASSOC_TYPE_ENUM_ID = "WeatCalendarHoliday";

    private static final String STATUS_ACTIVE = "CalActive";
    private static final String STATUS_INACTIVE = "CalInactive";
    /**
     * normalizeCalendarStatus maps aliases onto these ids but passes any other text through
     * unchanged, so this list is the real check on writes.
     */
    private static final List<String> VALID_STATUSES = List.of(STATUS_ACTIVE, STATUS_INACTIVE);

    private static final String HOLIDAY_LEGAL = "HolLegal";
    private static final String HOLIDAY_COMPANY = "HolCompany";
    private static final String HOLIDAY_ADJUST = "HolAdjust";
    /**
     * Stored in purposeEnumId of holiday rows. The alias-then-check pattern is the same as for
     * statuses.
     */
    private static final List<String> VALID_HOLIDAY_TYPES = List.of(HOLIDAY_LEGAL, HOLIDAY_COMPANY, HOLIDAY_ADJUST);

    private final ExecutionContextFactory ecf;

    public CalendarService(ExecutionContextFactory ecf) {
        this.ecf = ecf;
    }

    /**
     * Lists calendars newest first, optionally only those whose estimatedStartDate falls in the
     * given year, then pages the full result in memory. A year that is given but not YYYY-shaped
     * is rejected before any context is opened. Text such as 2024-05-01 is cut to 2024.
     */
    public Map<String, Object> getCalendars(int pageIndex, int pageSize, String year) {
        String normalizedYear = normalizeYear(year);
        // normalizeYear returns null both for blank and for malformed input, so the raw value
        // decides whether null means "no filter" or "bad input".
        if (!isBlank(year) && normalizedYear == null) {
            return error("VALIDATION_ERROR", "year must be in YYYY format");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        // The returned flag records whether authorization was already off. The finally block
        // re-enables it only when this call turned it off, which leaves an outer caller's setting
        // intact.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Non-positive sizes fall back to 20 and negative indexes to 0, which also keeps
            // paginate from dividing by zero.
            int safePageSize = pageSize > 0 ? pageSize : 20;
            int safePageIndex = Math.max(pageIndex, 0);

            EntityFind finder = ec.getEntity().find(WORK_EFFORT_ENTITY)
                .condition("workEffortTypeEnumId", CALENDAR_TYPE_ENUM_ID)
                .orderBy("-createdStamp");
            // Half-open range from Jan 1 of the year up to Jan 1 of the next year. For 2024 that
            // is >= 2024-01-01 00:00:00 and < 2025-01-01 00:00:00.
            if (!isBlank(normalizedYear)) {
                finder.condition("estimatedStartDate", ">=", toYearStartTimestamp(normalizedYear));
                finder.condition("estimatedStartDate", "<", toYearStartTimestamp(String.valueOf(Integer.parseInt(normalizedYear) + 1)));
            }
            // Every matching row is loaded before paging, so cost follows the total count, not the
            // page size.
            EntityList list = finder.list();

            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) {
                rows.add(toCalendarMap(item));
            }
            return paginate(rows, safePageIndex, safePageSize);
        } catch (Exception e) {
            logger.error("Error listing calendars", e);
            return error("INTERNAL_ERROR", "Failed to list calendars: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            // Runs on every path, including the early returns inside try.
            ec.destroy();
        }
    }

    /**
     * Returns one calendar plus its linked holidays and the shift list. The id is trimmed before
     * lookup. A row of another type with the same id counts as not found.
     */
    public Map<String, Object> getCalendarById(String calendarId) {
        if (isBlank(calendarId)) {
            return error("VALIDATION_ERROR", "calendarId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue calendar = findByType(ec, CALENDAR_TYPE_ENUM_ID, calendarId.trim());
            if (calendar == null) {
                return error("RESOURCE_NOT_FOUND", "Calendar not found: " + calendarId);
            }

            Map<String, Object> result = toCalendarMap(calendar);
            // Only holidays associated with this calendar are included, with no year or type
            // filter.
            result.put("holidays", queryHolidays(ec, calendarId.trim(), null, null));
            // queryShifts takes no calendar argument, so every calendar reply carries the same
            // full shift list.
            result.put("shifts", queryShifts(ec));
            return result;
        } catch (Exception e) {
            logger.error("Error getting calendar {}", calendarId, e);
            return error("INTERNAL_ERROR", "Failed to get calendar: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Validates the input, then creates a calendar row inside runWriteOperation. All checks run
     * before any context or transaction is opened. year is required even when startDate is given,
     * because it feeds the generated calendar number and the default start date.
     */
    public Map<String, Object> createCalendar(Map<String, Object> data) {
        String calendarName = asString(data.get("calendarName"));
        String year = normalizeYear(asString(data.get("year")));
        Timestamp startDate = toTimestamp(data.get("startDate"));
        Timestamp endDate = toTimestamp(data.get("endDate"));

        if (isBlank(calendarName)) {
            return error("VALIDATION_ERROR", "calendarName is required");
        }
        if (isBlank(year)) {
            return error("VALIDATION_ERROR", "year is required and must be YYYY");
        }
        // toTimestamp returns null for unparseable text, so a present non-null value that comes
        // back null is bad input. This includes an empty string. An absent key or a null value
        // just means no date.
        if (data.containsKey("startDate") && data.get("startDate") != null && startDate == null) {
            return error("VALIDATION_ERROR", "startDate is invalid");
        }
        if (data.containsKey("endDate") && data.get("endDate") != null && endDate == null) {
            return error("VALIDATION_ERROR", "endDate is invalid");
        }
        // Equal dates pass; only an end strictly before the start is rejected.
        if (startDate != null && endDate != null && endDate.before(startDate)) {
            return error("VALIDATION_ERROR", "endDate cannot be earlier than startDate");
        }

        // status wins over statusId when both are non-blank. Aliases such as "active" become
        // CalActive, and anything else passes through to the VALID_STATUSES check.
        String status = normalizeCalendarStatus(firstNonBlank(
            asString(data.get("status")),
            asString(data.get("statusId"))));
        // A missing status defaults to active on create.
        if (isBlank(status)) status = STATUS_ACTIVE;
        if (!VALID_STATUSES.contains(status)) {
            return error("VALIDATION_ERROR", "Unsupported calendar status: " + status);
        }

        // Accepts numbers or integer text. Number input is truncated by intValue, so 2.9 becomes
        // 2.
        Integer priority = null;
        if (data.containsKey("priority")) {
            priority = toInteger(data.get("priority"));
            if (data.get("priority") != null && priority == null) {
                return error("VALIDATION_ERROR", "priority must be an integer");
            }
        }

        // Effectively final copies so the lambda can capture them, since status and priority were
        // reassigned above.
        String calendarStatus = status;
        Integer calendarPriority = priority;
        return runWriteOperation("Error creating calendar", "Failed to create calendar", ec -> {
            // Reference rows are seeded inside the same transaction, so a later error or exception
            // rolls them back as well.
            ensureCalendarReferenceData(ec);

            EntityValue item = ec.getEntity().makeValue(WORK_EFFORT_ENTITY);
            item.set("workEffortTypeEnumId", CALENDAR_TYPE_ENUM_ID);
            // Produces CAL-<year>-NNNN from existing names read within this transaction; see
            // generateCalendarNumber.
            item.set("workEffortName", generateCalendarNumber(ec, year));
            item.set("description", calendarName);
            // Without an explicit startDate the calendar starts on Jan 1 of its year. getCalendars
            // filters on this field and toCalendarMap derives year from it.
            item.set("estimatedStartDate", startDate != null ? startDate : toYearStartTimestamp(year));
            if (endDate != null) item.set("estimatedCompletionDate", endDate);
            item.set("statusId", calendarStatus);
            if (calendarPriority != null) item.set("priority", calendarPriority);
            // Assigns workEffortId before create; toCalendarMap reads it back as calendarId.
            item.setSequencedIdPrimary();
            item.create();

            Map<String, Object> result = toCalendarMap(item);
            result.put("success", true);
            return result;
        });
    }

    /**
     * Applies only the keys present in data. An absent key leaves a field untouched, while a
     * present null clears startDate, endDate or priority. Validation errors are returned from
     * inside the lambda before update is called, so runWriteOperation rolls back and nothing on
     * the row is written.
     */
    public Map<String, Object> updateCalendar(String calendarId, Map<String, Object> data) {
        if (isBlank(calendarId)) {
            return error("VALIDATION_ERROR", "calendarId is required");
        }

        return runWriteOperation("Error updating calendar " + calendarId, "Failed to update calendar", ec -> {
            ensureCalendarReferenceData(ec);
            EntityValue item = findByType(ec, CALENDAR_TYPE_ENUM_ID, calendarId.trim());
            if (item == null) {
                return error("RESOURCE_NOT_FOUND", "Calendar not found: " + calendarId);
            }

            if (data.containsKey("calendarName")) {
                String calendarName = asString(data.get("calendarName"));
                if (isBlank(calendarName)) {
                    return error("VALIDATION_ERROR", "calendarName cannot be empty");
                }
                item.set("description", calendarName);
            }
            // year moves the start date only when startDate is not also sent; with both keys,
            // startDate wins. The existing calendar number keeps its original year either way.
            if (data.containsKey("year")) {
                String year = normalizeYear(asString(data.get("year")));
                if (isBlank(year)) {
                    return error("VALIDATION_ERROR", "year must be in YYYY format");
                }
                if (!data.containsKey("startDate")) {
                    item.set("estimatedStartDate", toYearStartTimestamp(year));
                }
            }
            if (data.containsKey("startDate")) {
                Timestamp startDate = toTimestamp(data.get("startDate"));
                if (data.get("startDate") != null && startDate == null) {
                    return error("VALIDATION_ERROR", "startDate is invalid");
                }
                // A present null stores a null start date, after which toCalendarMap reports no
                // year for the calendar.
                item.set("estimatedStartDate", startDate);
            }
            if (data.containsKey("endDate")) {
                Timestamp endDate = toTimestamp(data.get("endDate"));
                if (data.get("endDate") != null && endDate == null) {
                    return error("VALIDATION_ERROR", "endDate is invalid");
                }
                item.set("estimatedCompletionDate", endDate);
            }
            if (data.containsKey("priority")) {
                Integer priority = toInteger(data.get("priority"));
                if (data.get("priority") != null && priority == null) {
                    return error("VALIDATION_ERROR", "priority must be an integer");
                }
                item.set("priority", priority);
            }

            // Unlike create there is no default here. If both keys are blank, the status
            // normalizes to null, fails the list check and returns "Unsupported calendar status:
            // null".
            if (data.containsKey("status") || data.containsKey("statusId")) {
                String status = normalizeCalendarStatus(firstNonBlank(
                    asString(data.get("status")),
                    asString(data.get("statusId"))));
                if (!VALID_STATUSES.contains(status)) {
                    return error("VALIDATION_ERROR", "Unsupported calendar status: " + status);
                }
                item.set("statusId", status);
            }

            // Reached only after every present field has passed its check.
            item.update();
            Map<String, Object> result = toCalendarMap(item);
            result.put("success", true);
            return result;
        });
    }

    /**
     * Removes the calendar's holiday associations and then the calendar row, in one transaction.
     * The holiday rows themselves are not deleted; they only lose this calendar link.
     */
    public Map<String, Object> deleteCalendar(String calendarId) {
        if (isBlank(calendarId)) {
            return error("VALIDATION_ERROR", "calendarId is required");
        }

        return runWriteOperation("Error deleting calendar " + calendarId, "Failed to delete calendar", ec -> {
            EntityValue item = findByType(ec, CALENDAR_TYPE_ENUM_ID, calendarId.trim());
            if (item == null) {
                return error("RESOURCE_NOT_FOUND", "Calendar not found: " + calendarId);
            }

            // Associations are removed first, so no association row is left pointing at the
            // deleted calendar id.
            deleteHolidayAssocsByCalendar(ec, calendarId.trim());
            item.delete();
            return ok("calendarId", calendarId.trim());
        });
    }

    /**
     * Lists every shift newest first and pages the list in memory, with the same page defaults as
     * getCalendars.
     */
    public Map<String, Object> getShifts(int pageIndex, int pageSize) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            int safePageSize = pageSize > 0 ? pageSize : 20;
            int safePageIndex = Math.max(pageIndex, 0);

            EntityList list = ec.getEntity().find(WORK_EFFORT_ENTITY)
                .condition("workEffortTypeEnumId", SHIFT_TYPE_ENUM_ID)
                .orderBy("-createdStamp")
                .list();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (EntityValue item : list) rows.add(toShiftMap(item));
            return paginate(rows, safePageIndex, safePageSize);
        } catch (Exception e) {
            logger.error("Error listing shifts", e);
            return error("INTERNAL_ERROR", "Failed to list shifts: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Looks up one shift by trimmed id. An id that belongs to a calendar or holiday row counts as
     * not found.
     */
    public Map<String, Object> getShiftById(String shiftId) {
        if (isBlank(shiftId)) {
            return error("VALIDATION_ERROR", "shiftId is required");
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityValue item = findByType(ec, SHIFT_TYPE_ENUM_ID, shiftId.trim());
            if (item == null) {
                return error("RESOURCE_NOT_FOUND", "Shift not found: " + shiftId);
            }
            return toShiftMap(item);
        } catch (Exception e) {
            logger.error("Error getting shift {}", shiftId, e);
            return error("INTERNAL_ERROR", "Failed to get shift: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Validates the input, then creates a shift with a generated SFT number. Start and end times
     * are checked up front and parsed again inside the lambda.
     */
    public Map<String, Object> createShift(Map<String, Object> data) {
        String shiftName = asString(data.get("shiftName"));
        if (isBlank(shiftName)) {
            return error("VALIDATION_ERROR", "shiftName is required");
        }

        String status = normalizeCalendarStatus(firstNonBlank(
            asString(data.get("status")),
            asString(data.get("statusId"))));
        if (isBlank(status)) status = STATUS_ACTIVE;
        if (!VALID_STATUSES.contains(status)) {
            return error("VALIDATION_ERROR", "Unsupported shift status: " + status);
        }

        Integer priority = null;
        if (data.containsKey("priority")) {
            priority = toInteger(data.get("priority"));
            if (data.get("priority") != null && priority == null) {
                return error("VALIDATION_ERROR", "priority must be an integer");
            }
        }

        // Here an absent key and a null value both mean no time. A present empty string fails,
        // because toTimestamp maps it to null.
        if (data.get("startTime") != null && toTimestamp(data.get("startTime")) == null) {
            return error("VALIDATION_ERROR", "startTime is invalid");
        }
        if (data.get("endTime") != null && toTimestamp(data.get("endTime")) == null) {
            return error("VALIDATION_ERROR", "endTime is invalid");
        }

        String shiftStatus = status;
        Integer shiftPriority = priority;
        return runWriteOperation("Error creating shift", "Failed to create shift", ec -> {
            ensureCalendarReferenceData(ec);
            EntityValue item = ec.getEntity().makeValue(WORK_EFFORT_ENTITY);
            item.set("workEffortTypeEnumId", SHIFT_TYPE_ENUM_ID);
            // The SFT-NNNN sequence is global, not per year like calendar numbers.
            item.set("workEffortName", generateShiftNumber(ec));
            item.set("description", shiftName);
            item.set("statusId", shiftStatus);
            // A key present with a null value stores null, which on a new row is the same as
            // omitting it.
            if (data.containsKey("startTime")) item.set("estimatedStartDate", toTimestamp(data.get("startTime")));
            if (data.containsKey("endTime")) item.set("estimatedCompletionDate", toTimestamp(data.get("endTime")));
            if (shiftPriority != null) item.set("priority", shiftPriority);
            item.setSequencedIdPrimary();
            item.create();

            Map<String, Object> result = toShiftMap(item);
            result.put("success", true);
            return result;
        });
    }

    /**
     * Same partial-update rules as updateCalendar. Time validation runs after name, status and
     * priority have been applied to the in-memory row, but any error still returns before update,
     * so the transaction rolls back with nothing written.
     */
    public Map<String, Object> updateShift(String shiftId, Map<String, Object> data) {
        if (isBlank(shiftId)) {
            return error("VALIDATION_ERROR", "shiftId is required");
        }

        return runWriteOperation("Error updating shift " + shiftId, "Failed to update shift", ec -> {
            ensureCalendarReferenceData(ec);
            EntityValue item = findByType(ec, SHIFT_TYPE_ENUM_ID, shiftId.trim());
            if (item == null) {
                return error("RESOURCE_NOT_FOUND", "Shift not found: " + shiftId);
            }

            if (data.containsKey("shiftName")) {
                String shiftName = asString(data.get("shiftName"));
                if (isBlank(shiftName)) {
                    return error("VALIDATION_ERROR", "shiftName cannot be empty");
                }
                item.set("description", shiftName);
            }
            // A blank status normalizes to null and is rejected, as in updateCalendar.
            if (data.containsKey("status") || data.containsKey("statusId")) {
                String status = normalizeCalendarStatus(firstNonBlank(asString(data.get("status")), asString(data.get("statusId"))));
                if (!VALID_STATUSES.contains(status)) {
                    return error("VALIDATION_ERROR", "Unsupported shift status: " + status);
                }
                item.set("statusId", status);
            }
            if (data.containsKey("priority")) {
                Integer priority = toInteger(data.get("priority"));
                if (data.get("priority") != null && priority == null) {
                    return error("VALIDATION_ERROR", "priority must be an integer");
                }
                item.set("priority", priority);
            }
            if (data.get("startTime") != null && toTimestamp(data.get("startTime")) == null) {
                return error("VALIDATION_ERROR", "startTime is invalid");
            }
            if (data.get("endTime") != null && toTimestamp(data.get("endTime")) == null) {
                return error("VALIDATION_ERROR", "endTime is invalid");
            }
            // A present null clears the stored time; an absent key keeps it.
            if (data.containsKey("startTime")) item.set("estimatedStartDate", toTimestamp(data.get("startTime")));
            if (data.containsKey("endTime")) item.set("estimatedCompletionDate", toTimestamp(data.get("endTime")));

            item.update();
            Map<String, Object> result = toShiftMap(item);
            result.put("success", true);
            return result;
        });
    }

    /**
     * Deletes only the shift row; no association rows are created for shifts by these methods.
     */
    public Map<String, Object> deleteShift(String shiftId) {
        if (isBlank(shiftId)) {
            return error("VALIDATION_ERROR", "shiftId is required");
        }

        return runWriteOperation("Error deleting shift " + shiftId, "Failed to delete shift", ec -> {
            EntityValue item = findByType(ec, SHIFT_TYPE_ENUM_ID, shiftId.trim());
            if (item == null) {
                return error("RESOURCE_NOT_FOUND", "Shift not found: " + shiftId);
            }
            item.delete();
            return ok("shiftId", shiftId.trim());
        });
    }

    /**
     * Lists holidays in date order, filtered by optional calendar, year and type, without
     * pagination. totalCount is simply the size of the returned list. A calendar id that does not
     * exist yields RESOURCE_NOT_FOUND rather than an empty list.
     */
    public Map<String, Object> getHolidays(String calendarId, String year, String type) {
        String normalizedYear = normalizeYear(year);
        if (!isBlank(year) && normalizedYear == null) {
            return error("VALIDATION_ERROR", "year must be in YYYY format");
        }
        // Aliases map to the stored type codes; any other text is used unchanged as the
        // purposeEnumId filter.
        String normalizedType = normalizeHolidayType(type);
        if (!isBlank(type) && normalizedType == null) {
            return error("VALIDATION_ERROR", "Unsupported holiday type: " + type);
        }

        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // A blank calendar id becomes null, which queryHolidays reads as "all calendars".
            String normalizedCalendarId = isBlank(calendarId) ? null : calendarId.trim();

            if (!isBlank(normalizedCalendarId) && findByType(ec, CALENDAR_TYPE_ENUM_ID, normalizedCalendarId) == null) {
                return error("RESOURCE_NOT_FOUND", "Calendar not found: " + normalizedCalendarId);
            }

            List<Map<String, Object>> rows = queryHolidays(ec, normalizedCalendarId, normalizedYear, normalizedType);
            Map<String, Object> result = new HashMap<>();
            result.put("data", rows);
            result.put("totalCount", rows.size());
            return result;
        } catch (Exception e) {
            logger.error("Error listing holidays", e);
            return error("INTERNAL_ERROR", "Failed to list holidays: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates a holiday row and, when calendarId is given, an association linking it to that
     * calendar. The type defaults to legal and the date is required. Calendar existence is checked
     * inside the transaction, so a missing calendar rolls back the seeded reference data too.
     */
    public Map<String, Object> addHoliday(Map<String, Object> data) {
        String holidayName = asString(data.get("holidayName"));
        // Accepts a Timestamp or text such as 2024-10-01 or 2024-10-01T09:30; see toTimestamp for
        // the accepted shapes.
        Timestamp holidayDate = toTimestamp(data.get("holidayDate"));
        String holidayType = normalizeHolidayType(asString(data.get("holidayType")));
        if (isBlank(holidayType)) holidayType = HOLIDAY_LEGAL;
        String calendarId = asString(data.get("calendarId"));

        if (isBlank(holidayName)) {
            return error("VALIDATION_ERROR", "holidayName is required");
        }
        if (holidayDate == null) {
            return error("VALIDATION_ERROR", "holidayDate is required");
        }
        // Catches text that normalizeHolidayType did not recognize, since it returns unknown
        // values unchanged.
        if (!VALID_HOLIDAY_TYPES.contains(holidayType)) {
            return error("VALIDATION_ERROR", "Unsupported holiday type: " + holidayType);
        }

        String normalizedHolidayType = holidayType;
        return runWriteOperation("Error adding holiday", "Failed to add holiday", ec -> {
            ensureCalendarReferenceData(ec);

            String normalizedCalendarId = isBlank(calendarId) ? null : calendarId.trim();
            if (!isBlank(normalizedCalendarId) && findByType(ec, CALENDAR_TYPE_ENUM_ID, normalizedCalendarId) == null) {
                return error("RESOURCE_NOT_FOUND", "Calendar not found: " + normalizedCalendarId);
            }

            EntityValue holiday = ec.getEntity().makeValue(WORK_EFFORT_ENTITY);
            holiday.set("workEffortTypeEnumId", HOLIDAY_TYPE_ENUM_ID);
            // Unlike calendars and shifts, the user-facing name goes into workEffortName and no
            // number is generated.
            holiday.set("workEffortName", holidayName);
            holiday.set("estimatedStartDate", holidayDate);
            holiday.set("purposeEnumId", normalizedHolidayType);
            holiday.setSequencedIdPrimary();
            holiday.create();

            // Reads back the id that setSequencedIdPrimary assigned, so the association can
            // reference the new row.
            String holidayId = asString(holiday.getNoCheckSimple("workEffortId"));
            if (!isBlank(normalizedCalendarId)) {
                EntityValue assoc = ec.getEntity().makeValue(WORK_EFFORT_ASSOC_ENTITY);
                assoc.set("workEffortId", holidayId);
                assoc.set("toWorkEffortId", normalizedCalendarId);
                assoc.set("workEffortAssocTypeEnumId", CALENDAR_HOLIDAY_ASSOC_TYPE_ENUM_ID);
                // The association's fromDate is stamped with the current system time.
                assoc.set("fromDate", new Timestamp(System.currentTimeMillis()));
                assoc.create();
            }

            Map<String, Object> result = toHolidayMap(holiday);
            // null when the holiday was added without a calendar.
            result.put("calendarId", normalizedCalendarId);
            result.put("success", true);
            return result;
        });
    }

    /**
     * Deletes every calendar association of the holiday and then the holiday row, inside one
     * transaction.
     */
    public Map<String, Object> deleteHoliday(String holidayId) {
        if (isBlank(holidayId)) {
            return error("VALIDATION_ERROR", "holidayId is required");
        }

        return runWriteOperation("Error deleting holiday " + holidayId, "Failed to delete holiday", ec -> {
            EntityValue holiday = findByType(ec, HOLIDAY_TYPE_ENUM_ID, holidayId.trim());
            if (holiday == null) {
                return error("RESOURCE_NOT_FOUND", "Holiday not found: " + holidayId);
            }

            deleteHolidayAssocsByHoliday(ec, holidayId.trim());
            holiday.delete();
            return ok("holidayId", holidayId.trim());
        });
    }

    /**
     * Body of a write, run with an open context and transaction. Returning an error map rolls the
     * work back; a thrown exception becomes an INTERNAL_ERROR map.
     */
    @FunctionalInterface
    private interface WriteOperation {
        Map<String, Object> run(ExecutionContext ec) throws Exception;
    }

    /**
     * Wraps a write in a fresh context with authorization off and a transaction. Commit happens
     * only for a non-error result; an error map or an exception leads to rollback.
     * transactionFinished stops the finally block from rolling back again after commit or rollback
     * has run. The finally rollback covers exits that skipped both, such as an Error from the
     * operation, which catch(Exception) does not see.
     */
    private Map<String, Object> runWriteOperation(String logMessage, String errorPrefix, WriteOperation operation) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean beganTransaction = false;
        boolean transactionFinished = false;
        try {
            // The flag returned by begin is passed on to every commit and rollback call below.
            beganTransaction = ec.getTransaction().begin(null);
            Map<String, Object> result = operation.run(ec);
            if (isErrorResult(result)) {
                ec.getTransaction().rollback(beganTransaction, logMessage, null);
                transactionFinished = true;
                return result;
            }
            ec.getTransaction().commit(beganTransaction);
            transactionFinished = true;
            return result;
        } catch (Exception e) {
            // Also reached when commit or the error-path rollback threw, since transactionFinished
            // is still false in that case.
            if (beganTransaction && !transactionFinished) {
                try {
                    ec.getTransaction().rollback(beganTransaction, logMessage, e);
                    transactionFinished = true;
                } catch (Exception rollbackError) {
                    // A rollback failure is only logged, so the original exception still drives
                    // the returned error.
                    logger.error("Failed to rollback transaction after " + logMessage, rollbackError);
                }
            }
            logger.error(logMessage, e);
            return error("INTERNAL_ERROR", errorPrefix + ": " + e.getMessage());
        } finally {
            if (beganTransaction && !transactionFinished) {
                try {
                    ec.getTransaction().rollback(beganTransaction, logMessage + " returned before transaction completion", null);
                } catch (Exception rollbackError) {
                    logger.error("Failed to close transaction after " + logMessage, rollbackError);
                }
            }
            // Restores authorization and destroys the context after any transaction handling, on
            // every path.
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Builds CAL-<year>-NNNN. A missing or malformed year falls back to the current year from the
     * system clock. The sequence is counted over names with the same prefix, so each year has its
     * own sequence.
     */
    public String generateCalendarNumber(ExecutionContext ec, String year) {
        String normalizedYear = normalizeYear(year);
        String targetYear = isBlank(normalizedYear) ? String.valueOf(LocalDate.now().getYear()) : normalizedYear;
        String prefix = "CAL-" + targetYear + "-";
        int sequence = nextSequence(ec, CALENDAR_TYPE_ENUM_ID, prefix);
        // %04d zero-pads to four digits, so 7 becomes CAL-2024-0007. Values above 9999 print with
        // more digits.
        return prefix + String.format("%04d", sequence);
    }

    /**
     * Builds SFT-NNNN from the existing shift names that share the prefix.
     */
    public String generateShiftNumber(ExecutionContext ec) {
        String prefix = "SFT-";
        int sequence = nextSequence(ec, SHIFT_TYPE_ENUM_ID, prefix);
        return prefix + String.format("%04d", sequence);
    }

    /**
     * Loads every row of the given type whose name starts with the prefix, then lets
     * GeneratedNumberSupport derive the next number from their workEffortName values.
     */
    private int nextSequence(ExecutionContext ec, String typeEnumId, String prefix) {
        return GeneratedNumberSupport.nextNumber(ec.getEntity().find(WORK_EFFORT_ENTITY)
            .condition("workEffortTypeEnumId", typeEnumId)
            .condition("workEffortName", "like", prefix + "%")
            .list(), "workEffortName", prefix);
    }

    /**
     * Creates, when absent, the enumeration types, enumerations and status rows that calendar,
     * shift and holiday rows refer to. Types are created before their members, so each member's
     * enumTypeId or statusTypeId already exists. Every helper finds by id and creates only on a
     * miss, so repeated calls add nothing.
     */
    private void ensureCalendarReferenceData(ExecutionContext ec) {
        ensureEnumerationType(ec, "WorkEffortType", "Work Effort Type");
        ensureEnumerationType(ec, "WorkEffortAssocType", "Work Effort Association Type");
        ensureEnumerationType(ec, "WorkEffortPurpose", "Work Effort Purpose");
        ensureStatusType(ec, "WorkEffort", "Work Effort Status");

        ensureEnumeration(ec, CALENDAR_TYPE_ENUM_ID, "WorkEffortType", "Calendar", null);
        ensureEnumeration(ec, SHIFT_TYPE_ENUM_ID, "WorkEffortType", "Shift", null);
        ensureEnumeration(ec, HOLIDAY_TYPE_ENUM_ID, "WorkEffortType", "Holiday", null);

        ensureEnumeration(ec, CALENDAR_HOLIDAY_ASSOC_TYPE_ENUM_ID, "WorkEffortAssocType", "Calendar Holiday", null);

        ensureEnumeration(ec, HOLIDAY_LEGAL, "WorkEffortPurpose", "Legal Holiday", null);
        ensureEnumeration(ec, HOLIDAY_COMPANY, "WorkEffortPurpose", "Company Holiday", null);
        ensureEnumeration(ec, HOLIDAY_ADJUST, "WorkEffortPurpose", "Adjustment Holiday", null);

        // Both status items belong to the WorkEffort status type created just above.
        ensureStatusItem(ec, STATUS_ACTIVE, "WorkEffort", "Active", 11L);
        ensureStatusItem(ec, STATUS_INACTIVE, "WorkEffort", "Inactive", 12L);
    }

    /**
     * Matches by id only. An existing row is left as is, even if its description differs.
     */
    private void ensureEnumerationType(ExecutionContext ec, String enumTypeId, String description) {
        EntityValue existing = ec.getEntity().find("cyrono.basic.EnumerationType")
            .condition("enumTypeId", enumTypeId)
            .one();
        if (existing != null) return;
        EntityValue value = ec.getEntity().makeValue("cyrono.basic.EnumerationType");
        value.set("enumTypeId", enumTypeId);
        value.set("description", description);
        value.create();
    }

    /**
     * parentEnumId is written only when non-blank; every caller here passes null.
     */
    private void ensureEnumeration(ExecutionContext ec, String enumId, String enumTypeId, String description, String parentEnumId) {
        EntityValue existing = ec.getEntity().find("cyrono.basic.Enumeration")
            .condition("enumId", enumId)
            .one();
        if (existing != null) return;
        EntityValue value = ec.getEntity().makeValue("cyrono.basic.Enumeration");
        value.set("enumId", enumId);
        value.set("enumTypeId", enumTypeId);
        value.set("description", description);
        if (!isBlank(parentEnumId)) value.set("parentEnumId", parentEnumId);
        value.create();
    }

    private void ensureStatusType(ExecutionContext ec, String statusTypeId, String description) {
        EntityValue existing = ec.getEntity().find("cyrono.basic.StatusType")
            .condition("statusTypeId", statusTypeId)
            .one();
        if (existing != null) return;
        EntityValue value = ec.getEntity().makeValue("cyrono.basic.StatusType");
        value.set("statusTypeId", statusTypeId);
        value.set("description", description);
        value.create();
    }

    /**
     * Same find-then-create pattern, also storing the given sequenceNum on new rows.
     */
    private void ensureStatusItem(ExecutionContext ec, String statusId, String statusTypeId, String description, Long sequenceNum) {
        EntityValue existing = ec.getEntity().find("cyrono.basic.StatusItem")
            .condition("statusId", statusId)
            .one();
        if (existing != null) return;
        EntityValue value = ec.getEntity().makeValue("cyrono.basic.StatusItem");
        value.set("statusId", statusId);
        value.set("statusTypeId", statusTypeId);
        value.set("description", description);
        value.set("sequenceNum", sequenceNum);
        value.create();
    }

    /**
     * Returns every shift newest first, unpaged and unfiltered.
     */
    private List<Map<String, Object>> queryShifts(ExecutionContext ec) {
        EntityList shiftList = ec.getEntity().find(WORK_EFFORT_ENTITY)
            .condition("workEffortTypeEnumId", SHIFT_TYPE_ENUM_ID)
            .orderBy("-createdStamp")
            .list();
        List<Map<String, Object>> shifts = new ArrayList<>();
        for (EntityValue shift : shiftList) {
            shifts.add(toShiftMap(shift));
        }
        return shifts;
    }

    /**
     * Loads holidays matching type and year, then joins calendar ids in memory from
     * loadHolidayCalendarMap. With a calendarId, only holidays found in that map are kept. Without
     * one, every holiday is returned, and calendarId is the linked calendar the map kept, or null
     * for an unlinked holiday.
     */
    private List<Map<String, Object>> queryHolidays(ExecutionContext ec, String calendarId, String year, String type) {
        EntityFind finder = ec.getEntity().find(WORK_EFFORT_ENTITY)
            .condition("workEffortTypeEnumId", HOLIDAY_TYPE_ENUM_ID)
            .orderBy("estimatedStartDate");
        if (!isBlank(type)) {
            finder.condition("purposeEnumId", type);
        }
        if (!isBlank(year)) {
            finder.condition("estimatedStartDate", ">=", toYearStartTimestamp(year));
            // year here has already passed normalizeYear, so it is four digits and parses.
            finder.condition("estimatedStartDate", "<", toYearStartTimestamp(String.valueOf(Integer.parseInt(year) + 1)));
        }
        EntityList holidayList = finder.list();

        Map<String, String> holidayCalendarMap = loadHolidayCalendarMap(ec, calendarId);
        // null means no filtering, while an empty set, for a calendar with no holidays, filters
        // every row out.
        Set<String> allowedHolidayIds = calendarId == null ? null : new HashSet<>(holidayCalendarMap.keySet());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EntityValue holiday : holidayList) {
            String holidayId = asString(holiday.getNoCheckSimple("workEffortId"));
            if (allowedHolidayIds != null && !allowedHolidayIds.contains(holidayId)) {
                continue;
            }
            Map<String, Object> map = toHolidayMap(holiday);
            map.put("calendarId", holidayCalendarMap.get(holidayId));
            rows.add(map);
        }
        return rows;
    }

    /**
     * Maps holiday id to calendar id from association rows, limited to one calendar when
     * calendarId is given. putIfAbsent keeps the first association seen when a holiday is linked
     * to several calendars, so an unfiltered listing reports one calendar per holiday.
     */
    private Map<String, String> loadHolidayCalendarMap(ExecutionContext ec, String calendarId) {
        EntityFind finder = ec.getEntity().find(WORK_EFFORT_ASSOC_ENTITY)
            .condition("workEffortAssocTypeEnumId", CALENDAR_HOLIDAY_ASSOC_TYPE_ENUM_ID);
        if (!isBlank(calendarId)) {
            finder.condition("toWorkEffortId", calendarId);
        }
        EntityList assocList = finder.list();
        Map<String, String> map = new HashMap<>();
        for (EntityValue assoc : assocList) {
            String holidayId = asString(assoc.getNoCheckSimple("workEffortId"));
            String linkedCalendarId = asString(assoc.getNoCheckSimple("toWorkEffortId"));
            // Association rows missing either end are skipped.
            if (isBlank(holidayId) || isBlank(linkedCalendarId)) continue;
            map.putIfAbsent(holidayId, linkedCalendarId);
        }
        return map;
    }

    /**
     * Removes every calendar-holiday association whose target is the calendar; other association
     * types are left alone.
     */
    private void deleteHolidayAssocsByCalendar(ExecutionContext ec, String calendarId) {
        EntityList assocList = ec.getEntity().find(WORK_EFFORT_ASSOC_ENTITY)
            .condition("toWorkEffortId", calendarId)
            .condition("workEffortAssocTypeEnumId", CALENDAR_HOLIDAY_ASSOC_TYPE_ENUM_ID)
            .list();
        for (EntityValue assoc : assocList) assoc.delete();
    }

    /**
     * Removes every calendar association of the holiday, whichever calendars it points to.
     */
    private void deleteHolidayAssocsByHoliday(ExecutionContext ec, String holidayId) {
        EntityList assocList = ec.getEntity().find(WORK_EFFORT_ASSOC_ENTITY)
            .condition("workEffortId", holidayId)
            .condition("workEffortAssocTypeEnumId", CALENDAR_HOLIDAY_ASSOC_TYPE_ENUM_ID)
            .list();
        for (EntityValue assoc : assocList) assoc.delete();
    }

    /**
     * Matches on both id and type, so an id belonging to another kind of work effort reads as not
     * found. A blank id returns null without a query.
     */
    private EntityValue findByType(ExecutionContext ec, String typeEnumId, String workEffortId) {
        if (isBlank(workEffortId)) return null;
        return ec.getEntity().find(WORK_EFFORT_ENTITY)
            .condition("workEffortId", workEffortId)
            .condition("workEffortTypeEnumId", typeEnumId)
            .one();
    }

    /**
     * year is the first four characters of the start date's string form; a Timestamp of 2024-01-01
     * 00:00:00.0 gives 2024. The description field is exposed twice, as calendarName and
     * description.
     */
    private Map<String, Object> toCalendarMap(EntityValue workEffort) {
        Map<String, Object> result = new HashMap<>();
        result.put("calendarId", workEffort.getNoCheckSimple("workEffortId"));
        result.put("calendarNumber", workEffort.getNoCheckSimple("workEffortName"));
        result.put("calendarName", workEffort.getNoCheckSimple("description"));
        Object startDate = workEffort.getNoCheckSimple("estimatedStartDate");
        if (startDate != null) {
            String value = String.valueOf(startDate);
            if (value.length() >= 4) {
                result.put("year", value.substring(0, 4));
            }
        }
        result.put("startDate", workEffort.getNoCheckSimple("estimatedStartDate"));
        result.put("endDate", workEffort.getNoCheckSimple("estimatedCompletionDate"));
        result.put("priority", workEffort.getNoCheckSimple("priority"));
        result.put("description", workEffort.getNoCheckSimple("description"));
        result.put("status", workEffort.getNoCheckSimple("statusId"));
        result.put("createdDate", workEffort.getNoCheckSimple("createdStamp"));
        result.put("lastUpdatedDate", workEffort.getNoCheckSimple("lastUpdatedStamp"));
        return result;
    }

    /**
     * Times are the raw estimated start and completion values; the name appears as both shiftName
     * and description.
     */
    private Map<String, Object> toShiftMap(EntityValue workEffort) {
        Map<String, Object> result = new HashMap<>();
        result.put("shiftId", workEffort.getNoCheckSimple("workEffortId"));
        result.put("shiftNumber", workEffort.getNoCheckSimple("workEffortName"));
        result.put("shiftName", workEffort.getNoCheckSimple("description"));
        result.put("startTime", workEffort.getNoCheckSimple("estimatedStartDate"));
        result.put("endTime", workEffort.getNoCheckSimple("estimatedCompletionDate"));
        result.put("status", workEffort.getNoCheckSimple("statusId"));
        result.put("priority", workEffort.getNoCheckSimple("priority"));
        result.put("description", workEffort.getNoCheckSimple("description"));
        result.put("createdDate", workEffort.getNoCheckSimple("createdStamp"));
        result.put("lastUpdatedDate", workEffort.getNoCheckSimple("lastUpdatedStamp"));
        return result;
    }

    /**
     * Carries no calendarId; callers add it from the association data.
     */
    private Map<String, Object> toHolidayMap(EntityValue workEffort) {
        Map<String, Object> result = new HashMap<>();
        result.put("holidayId", workEffort.getNoCheckSimple("workEffortId"));
        result.put("holidayName", workEffort.getNoCheckSimple("workEffortName"));
        result.put("holidayDate", workEffort.getNoCheckSimple("estimatedStartDate"));
        result.put("holidayType", workEffort.getNoCheckSimple("purposeEnumId"));
        result.put("createdDate", workEffort.getNoCheckSimple("createdStamp"));
        return result;
    }

    /**
     * Pages an in-memory list. pageSize must be positive, which the callers ensure. Example: 45
     * rows, size 20, index 2 gives totalPages ceil(2.25)=3, offset 40, end 45, and rows 40 to 44.
     * Index 3 gives offset 60 >= 45 and an empty page. The page is a subList view over rows.
     */
    private static Map<String, Object> paginate(List<Map<String, Object>> rows, int pageIndex, int pageSize) {
        int totalCount = rows.size();
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        int offset = pageIndex * pageSize;
        int end = Math.min(offset + pageSize, totalCount);
        List<Map<String, Object>> pageData = offset >= totalCount ? new ArrayList<>() : rows.subList(offset, end);
        Map<String, Object> result = new HashMap<>();
        result.put("data", pageData);
        result.put("pageIndex", pageIndex);
        result.put("pageSize", pageSize);
        result.put("totalCount", totalCount);
        result.put("totalPages", totalPages);
        return result;
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put(key, value);
        return result;
    }

    /**
     * Error maps carry error=true, which isErrorResult and runWriteOperation use to trigger
     * rollback.
     */
    private static Map<String, Object> error(String errorCode, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", message);
        return result;
    }

    /**
     * Only a Boolean TRUE under "error" counts; a null result is not an error.
     */
    private static boolean isErrorResult(Map<String, Object> result) {
        return result != null && Boolean.TRUE.equals(result.get("error"));
    }

    /**
     * Accepts a Timestamp as is, or text in JDBC timestamp form with a few shortcuts. T becomes a
     * space, a 10-character date gets midnight, and a 16-character date-time gets :00 seconds;
     * 2024-05-01T08:30 becomes 2024-05-01 08:30:00. Empty text, or any value whose string form
     * Timestamp.valueOf rejects, gives null.
     */
    private static Timestamp toTimestamp(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Timestamp ts) return ts;
        String value = String.valueOf(raw).trim();
        if (value.isEmpty()) return null;
        value = value.replace("T", " ");
        if (value.length() == 10) value = value + " 00:00:00";
        if (value.length() == 16) value = value + ":00";
        try {
            return Timestamp.valueOf(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Jan 1 midnight of the year, or null if the text is blank or cannot form a valid timestamp.
     */
    private static Timestamp toYearStartTimestamp(String year) {
        if (isBlank(year)) return null;
        try {
            return Timestamp.valueOf(year + "-01-01 00:00:00");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A Number is converted with intValue, which truncates; text goes through parseInt, so 3.0 or
     * 1e3 give null. Blank text also gives null.
     */
    private static Integer toInteger(Object raw) {
        if (raw == null) return null;
        if (raw instanceof Number number) return number.intValue();
        try {
            String value = String.valueOf(raw).trim();
            if (value.isEmpty()) return null;
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts exactly four digits, or text that starts with four digits and a dash, keeping the
     * digits. 2024 and 2024-03-15 both give 2024, while 24 or 2024/03 give null.
     */
    private static String normalizeYear(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if (value.matches("^\\d{4}$")) return value;
        if (value.matches("^\\d{4}-.*$")) return value.substring(0, 4);
        return null;
    }

    /**
     * Maps "active" and "inactive" in any case, plus one fixed non-ASCII literal for each, to the
     * status ids. Other text is returned trimmed and unchanged, for the caller to check against
     * VALID_STATUSES.
     */
    private static String normalizeCalendarStatus(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if ("active".equalsIgnoreCase(value) || "\u542f\u7528".equals(value)) return STATUS_ACTIVE;
        if ("inactive".equalsIgnoreCase(value) || "\u505c\u7528".equals(value)) return STATUS_INACTIVE;
        return value;
    }

    /**
     * Maps the English words in any case, plus fixed non-ASCII literals, to the three holiday type
     * ids. Other text is returned trimmed and unchanged, so callers must check it themselves.
     */
    private static String normalizeHolidayType(String raw) {
        if (isBlank(raw)) return null;
        String value = raw.trim();
        if ("legal".equalsIgnoreCase(value) || "\u6cd5\u5b9a".equals(value) || "\u6cd5\u5b9a\u5047\u65e5".equals(value)) {
            return HOLIDAY_LEGAL;
        }
        if ("company".equalsIgnoreCase(value) || "\u516c\u53f8".equals(value) || "\u516c\u53f8\u5047\u65e5".equals(value)) {
            return HOLIDAY_COMPANY;
        }
        if ("adjust".equalsIgnoreCase(value) || "\u8c03\u4f11".equals(value)) {
            return HOLIDAY_ADJUST;
        }
        return value;
    }

    /**
     * Trims and turns empty text into null, so callers only need to test for null.
     */
    private static String asString(Object raw) {
        if (raw == null) return null;
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Returns the first argument that is not null or whitespace, or null if every argument is
     * blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
