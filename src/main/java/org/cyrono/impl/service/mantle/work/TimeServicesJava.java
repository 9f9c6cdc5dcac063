/*
 * Holds the time-entry and time-period logic, with storeTimeEntry as the main path. That method
 * validates party and team, merges in stored values, fills whichever of fromDate, thruDate and
 * hours is missing from the others, and derives position class, work type and billing parties from
 * the work effort, employment, timesheet or facility. It then flags modified rates, stores the
 * entry, applies rate increments and adjusts the task's remaining work time. The context map is
 * shared state that every step reads and writes, and the order of steps matters because later
 * lookups depend on dates filled in earlier. The other public methods handle CSV import, stepping
 * between adjacent periods, computing period bounds, creating a period while tolerating a
 * concurrent insert, and pricing an entry.
 */
package org.cyrono.impl.service.mantle.work;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.JavaValueComparison;

public final class TimeServicesJava {
    private TimeServicesJava() { }

    public static Map<String, Object> storeTimeEntry(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        if (truth(c.get("partyId"))) {
            EntityValue party = ec.getEntity().find("mantle.party.Party").condition("partyId", c.get("partyId")).one();
            c.put("party", party);
            // A disabled party stops the store early; the result still carries whatever
            // timeEntryId is in the context.
            if ("Y".equals(party.get("disabled"))) {
                error(ec, "Time Entry not created, ${party.pseudoId} is not active.");
                return WorkServiceResults.from(c, "timeEntryId");
            }
        }
        EntityValue existingTimeEntry = null;
        if (truth(c.get("timeEntryId"))) {
            // Locks the existing row for update, so concurrent stores of the same entry are
            // serialized for the rest of the transaction.
            existingTimeEntry = ec.getEntity().find("mantle.work.time.TimeEntry").condition("timeEntryId", c.get("timeEntryId")).forUpdate(true).one();
        }
        // Computed before the merge below, so the remaining-work-time reduction at the end only
        // happens when the stored entry had no nonzero hours and an edit does not subtract hours
        // twice.
        boolean hadExistingHours = existingTimeEntry != null &&
                existingTimeEntry.get("hours") != null && decimal(existingTimeEntry.get("hours")).signum() != 0;
        // Copies stored values only for keys absent from the context, so caller-supplied values
        // win, including keys explicitly present with null.
        if (existingTimeEntry != null) {
            for (Map.Entry<String, Object> entry : existingTimeEntry.getMap().entrySet()) {
                String key = entry.getKey();
                if (!c.containsKey(key) && entry.getValue() != null) c.put(key, entry.getValue());
            }
        }
        if (truth(c.get("teamPartyId"))) {
            EntityValue teamDetail = ec.getEntity().find("mantle.party.PartyDetailAndRole").condition("partyId", c.get("teamPartyId")).condition("roleTypeId", "OrgTeam").one();
            c.put("teamPartyDetail", teamDetail);
            if (teamDetail == null) {
                error(ec, "Team ${teamPartyId} not found or is not in the Team role");
                return WorkServiceResults.from(c, "timeEntryId");
            }
            if ("Y".equals(teamDetail.get("disabled"))) {
                error(ec, "Team ${ec.resource.expand('PartyNameTemplate', '', teamPartyDetail)} is disabled.");
                return WorkServiceResults.from(c, "timeEntryId");
            }
        }

        Timestamp fromDate = timestamp(c.get("fromDate"));
        Timestamp thruDate = timestamp(c.get("thruDate"));
        BigDecimal hours = decimalOrNull(c.get("hours"));
        BigDecimal breakHours = decimal(c.get("breakHours"));
        // Derives thruDate forward from the start. For example, fromDate 08:00 with 8 hours and a
        // 0.5 break adds 28,800,000 + 1,800,000 ms, giving 16:30.
        if (truth(hours) && fromDate != null && thruDate == null) {
            long millis = BigDecimal.valueOf(fromDate.getTime()).add(milliseconds(hours)).add(milliseconds(breakHours)).longValue();
            thruDate = new Timestamp(millis);
            c.put("thruDate", thruDate);
        }
        // Without any end, the entry runs up to the user's current time.
        if (thruDate == null) {
            thruDate = ec.getUser().getNowTimestamp();
            c.put("thruDate", thruDate);
        }
        // Derives the start backwards from the end; by this point thruDate has always been set.
        if (truth(hours) && fromDate == null && thruDate != null) {
            long millis = BigDecimal.valueOf(thruDate.getTime()).subtract(milliseconds(hours)).subtract(milliseconds(breakHours)).longValue();
            fromDate = new Timestamp(millis);
            c.put("fromDate", fromDate);
        }
        if (fromDate != null && thruDate != null && fromDate.after(thruDate)) {
            error(ec, "From date ${fromDate} is after thru date ${thruDate}");
            return WorkServiceResults.from(c, "timeEntryId");
        }
        // Derives hours from the span, minus the break: 09:00 to 18:30 is 34,200,000 ms, which is
        // 9.5 hours, and a 0.5 break leaves 9.0.
        if (hours == null && fromDate != null && thruDate != null) {
            hours = divideHours(thruDate.getTime() - fromDate.getTime()).subtract(truth(breakHours) ? breakHours : BigDecimal.ZERO);
            c.put("hours", hours);
        }

        // Loaded once and shared by the position-class and work-type lookups; it stays null
        // without a workEffortId.
        EntityValue workEffort = truth(c.get("workEffortId")) ? ec.getEntity().find("mantle.work.effort.WorkEffort").condition("workEffortId", c.get("workEffortId")).one() : null;
        if (!truth(c.get("emplPositionClassId")) && workEffort != null) {
            findTaskPartyField(ec, c, workEffort, fromDate, "emplPositionClassId");
        }
        if (!truth(c.get("emplPositionClassId"))) {
            // As a fallback, uses the party's employee relationship active at fromDate and takes
            // the position class from the first relationship's Employment record.
            EntityList employmentRelations = ec.getEntity().find("mantle.party.PartyRelationship")
                    .conditionDate("fromDate", "thruDate", fromDate)
                    .condition("fromPartyId", c.get("partyId"))
                    .condition("relationshipTypeEnumId", "PrtEmployee").list();
            if (!employmentRelations.isEmpty()) {
                EntityValue employment = ec.getEntity().find("mantle.humanres.employment.Employment")
                        .condition("partyRelationshipId", employmentRelations.get(0).get("partyRelationshipId")).one();
                if (truth(employment)) {
                    Map<?, ?> position = (Map<?, ?>) employment.get("mantle.humanres.position.EmplPosition");
                    c.put("emplPositionClassId", position == null ? null : position.get("emplPositionClassId"));
                }
            }
        }
        if (!truth(c.get("workTypeEnumId")) && workEffort != null) {
            findTaskPartyField(ec, c, workEffort, fromDate, "workTypeEnumId");
        }
        // Only fills the client from the timesheet when no client was given.
        if (!truth(c.get("clientPartyId")) && truth(c.get("timesheetId"))) {
            EntityValue timesheet = ec.getEntity().find("mantle.work.time.Timesheet").condition("timesheetId", c.get("timesheetId")).one();
            c.put("clientPartyId", timesheet.get("clientPartyId"));
        }

        // Each billing party is searched in order: work effort, root work effort, facility party,
        // facility owner. The vendor side also accepts the Manager role at facility level.
        findBillingParty(ec, c, fromDate, "clientPartyId", "Customer,CustomerBillTo", "Customer,CustomerBillTo");
        findBillingParty(ec, c, fromDate, "vendorPartyId", "Vendor,VendorBillFrom", "Manager,Vendor,VendorBillFrom");

        String[] rateFields = {"clientHourRate", "vendorHourRate", "clientPieceRate", "vendorPieceRate"};
        // Without the TIME_ENTRY_RATE permission, all four rates are cleared so caller-supplied
        // rates are not stored. With it, the flag becomes Y if any supplied rate is set and either
        // the entry was already flagged or that rate differs from the stored one; a new entry with
        // clientHourRate 50 compares against null and is flagged.
        c.put("hasModifiedRates", "N");
        if (ec.getUser().hasPermission("TIME_ENTRY_RATE")) {
            for (String rateField : rateFields) {
                if (truth(c.get(rateField)) && (existingTimeEntry != null && "Y".equals(existingTimeEntry.get("hasModifiedRates")) ||
                        !JavaValueComparison.equal(c.get(rateField), existingTimeEntry == null ? null : existingTimeEntry.get(rateField)))) {
                    c.put("hasModifiedRates", "Y");
                    break;
                }
            }
        } else {
            for (String rateField : rateFields) c.put(rateField, null);
        }

        // The store result is merged back so a newly created timeEntryId is available to the rate
        // lookup and the final result.
        c.putAll(call(ec, "store#mantle.work.time.TimeEntry", c));
        if (ec.getMessage().hasError()) return WorkServiceResults.from(c, "timeEntryId");
        // The rate lookup runs after the store, on the updated context.
        c.putAll(call(ec, "mantle.work.TimeServices.get#TimeEntryRate", c));
        if (ec.getMessage().hasError()) return WorkServiceResults.from(c, "timeEntryId");

        // Any increment re-reads the stored entry under lock and adds to each stored rate,
        // starting from 0.0 when a rate is unset, then marks the rates as modified.
        if (truth(c.get("vendorHourRateIncrement")) || truth(c.get("vendorPieceRateIncrement")) ||
                truth(c.get("clientHourRateIncrement")) || truth(c.get("clientPieceRateIncrement"))) {
            EntityValue timeEntry = ec.getEntity().find("mantle.work.time.TimeEntry").condition("timeEntryId", c.get("timeEntryId")).forUpdate(true).one();
            add(timeEntry, "vendorHourRate", c.get("vendorHourRateIncrement"));
            add(timeEntry, "vendorPieceRate", c.get("vendorPieceRateIncrement"));
            add(timeEntry, "clientHourRate", c.get("clientHourRateIncrement"));
            add(timeEntry, "clientPieceRate", c.get("clientPieceRateIncrement"));
            timeEntry.set("hasModifiedRates", "Y");
            timeEntry.update();
        }

        // An explicit remainingWorkTime replaces the task's value. Otherwise the new hours are
        // subtracted, but only on an entry's first hours, and the result is floored at 0.0: 5
        // remaining minus 8 hours gives 0.0.
        if (truth(c.get("workEffortId"))) {
            if (c.get("remainingWorkTime") != null) {
                call(ec, "update#mantle.work.effort.WorkEffort", Map.of("workEffortId", c.get("workEffortId"), "remainingWorkTime", c.get("remainingWorkTime")));
            } else if (truth(c.get("hours")) && !hadExistingHours) {
                EntityValue task = ec.getEntity().find("mantle.work.effort.WorkEffort").condition("workEffortId", c.get("workEffortId")).one();
                if (task != null && truth(task.get("remainingWorkTime"))) {
                    BigDecimal remaining = decimal(task.get("remainingWorkTime")).subtract(decimal(c.get("hours")));
                    task.set("remainingWorkTime", remaining.signum() < 0 ? new BigDecimal("0.0") : remaining);
                    task.update();
                }
            }
        }
        return WorkServiceResults.from(c, "timeEntryId");
    }

    /**
     * Scans the party's WorkEffortParty rows active at fromDate in fromDate order, and the last
     * row with a value wins, so the latest assignment overrides earlier ones. When the task itself
     * yields nothing, the same scan runs on its root work effort; the workEffort argument is used
     * only for that root id.
     */
    private static void findTaskPartyField(ExecutionContext ec, Map<String, Object> c, EntityValue workEffort, Timestamp fromDate, String field) {
        EntityList parties = ec.getEntity().find("mantle.work.effort.WorkEffortParty")
                .conditionDate("fromDate", "thruDate", fromDate)
                .condition("partyId", c.get("partyId"))
                .condition("workEffortId", c.get("workEffortId"))
                .orderBy("fromDate").list();
        for (EntityValue party : parties) if (truth(party.get(field))) c.put(field, party.get(field));
        if (!truth(c.get(field))) {
            parties = ec.getEntity().find("mantle.work.effort.WorkEffortParty")
                    .conditionDate("fromDate", "thruDate", fromDate)
                    .condition("partyId", c.get("partyId"))
                    .condition("workEffortId", workEffort.get("rootWorkEffortId"))
                    .orderBy("fromDate").list();
            for (EntityValue party : parties) if (truth(party.get(field))) c.put(field, party.get(field));
        }
    }

    /**
     * Does nothing once the field has a value. The first matching party from each source is taken,
     * in the order task, root task, facility party. If the facility has no party in those roles,
     * the facility owner is used, which may leave the field null.
     */
    private static void findBillingParty(ExecutionContext ec, Map<String, Object> c, Timestamp fromDate, String field, String workRoles, String facilityRoles) {
        if (!truth(c.get(field)) && truth(c.get("workEffortId"))) {
            EntityList parties = ec.getEntity().find("mantle.work.effort.WorkEffortParty").conditionDate("fromDate", "thruDate", fromDate)
                    .condition("workEffortId", c.get("workEffortId")).condition("roleTypeId", EntityCondition.IN, workRoles).list();
            if (!parties.isEmpty()) {
                c.put(field, parties.get(0).get("partyId"));
            } else {
                EntityValue workEffort = ec.getEntity().find("mantle.work.effort.WorkEffort").condition("workEffortId", c.get("workEffortId")).one();
                if (workEffort != null && truth(workEffort.get("rootWorkEffortId"))) {
                    EntityList rootParties = ec.getEntity().find("mantle.work.effort.WorkEffortParty").conditionDate("fromDate", "thruDate", fromDate)
                            .condition("workEffortId", workEffort.get("rootWorkEffortId")).condition("roleTypeId", EntityCondition.IN, workRoles).list();
                    if (!rootParties.isEmpty()) c.put(field, rootParties.get(0).get("partyId"));
                }
            }
        }
        if (!truth(c.get(field)) && truth(c.get("facilityId"))) {
            EntityList parties = ec.getEntity().find("mantle.facility.FacilityParty").conditionDate("fromDate", "thruDate", fromDate)
                    .condition("facilityId", c.get("facilityId")).condition("roleTypeId", EntityCondition.IN, facilityRoles).list();
            if (!parties.isEmpty()) {
                c.put(field, parties.get(0).get("partyId"));
            } else {
                EntityValue facility = ec.getEntity().find("mantle.facility.Facility").condition("facilityId", c.get("facilityId")).one();
                c.put(field, facility == null ? null : facility.get("ownerPartyId"));
            }
        }
    }

    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Placeholders such as ${party.pseudoId} are filled by the resource facade's expand before the
     * error is added.
     */
    private static void error(ExecutionContext ec, String template) { ec.getMessage().addError(ec.getResource().expand(template, "")); }

    /**
     * Scales hours to milliseconds: 1.5 hours is 5,400,000 ms.
     */
    private static BigDecimal milliseconds(BigDecimal hours) { return hours.multiply(BigDecimal.valueOf(3600000L)); }

    /** Exact quotient when it terminates, otherwise rounded to at most 10 decimal places. */
    private static BigDecimal divideHours(long diffMillis) {
        BigDecimal diffDec = BigDecimal.valueOf(diffMillis);
        BigDecimal hourMillis = BigDecimal.valueOf(3600000L);
        try {
            // Division without a MathContext throws for a non-terminating quotient, for example
            // 1,000,000 / 3,600,000.
            return diffDec.divide(hourMillis);
        } catch (ArithmeticException repeating) {
            // Precision is the larger operand precision plus 10. For 1,000,000 ms that is 17
            // digits, giving 0.27777777777777778, which is cut to 0.2777777778 at scale 10.
            MathContext mc = new MathContext(Math.max(diffDec.precision(), hourMillis.precision()) + 10);
            BigDecimal hoursDec = diffDec.divide(hourMillis, mc);
            if (hoursDec.scale() > 10) hoursDec = hoursDec.setScale(10, RoundingMode.HALF_UP);
            return hoursDec.stripTrailingZeros();
        }
    }

    private static Map<String, Object> call(ExecutionContext ec, String serviceName, Map<String, Object> parameters) {
        Map<String, Object> result = ec.getService().sync().name(serviceName).parameters(parameters).call();
        // A null service result becomes an empty map, so the callers' putAll does not fail.
        return result == null ? Map.of() : result;
    }
    private static void add(EntityValue value, String field, Object addend) {
        if (truth(addend)) value.set(field, (truth(value.get(field)) ? decimal(value.get(field)) : new BigDecimal("0.0")).add(decimal(addend)));
    }
    /**
     * Null becomes zero; any other non-BigDecimal value is parsed from its string form.
     */
    private static BigDecimal decimal(Object value) { return value == null ? BigDecimal.ZERO : value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString()); }
    private static BigDecimal decimalOrNull(Object value) { return value == null ? null : decimal(value); }
    private static Timestamp timestamp(Object value) {
        // Strings go through Timestamp.valueOf, so they must use the yyyy-mm-dd hh:mm:ss[.fff]
        // layout.
        return value instanceof Timestamp timestamp ? timestamp : value instanceof java.util.Date date ? new Timestamp(date.getTime()) : value == null ? null : Timestamp.valueOf(value.toString());
    }

    public static Map<String, Object> importTimeSummaryFile(ExecutionContext ec) {
        // The field list gives the CSV column order; effectiveDate and clientPartyId from the
        // context are defaults applied to every row.
        return load(ec, "TimeSummaryRecord", "effectiveDate", "summary", List.of(
                "employeeId", "emplPositionClassId", "standardHours", "overtimeHours", "doubleTimeHours",
                "standardPieces", "overtimePieces", "doubleTimePieces"));
    }

    public static Map<String, Object> importTimeDetailFile(ExecutionContext ec) {
        // Same import path as the summary file, with defaultDate as the context default for rows.
        return load(ec, "TimeDetailRecord", "defaultDate", "detail", List.of(
                "employeeId", "emplPositionClassId", "rateType", "startDateTime", "endDateTime", "hours", "pieceCount"));
    }

    public static Map<String, Object> fromDateAfterPrevious(ExecutionContext ec) {
        EntityValue previous = (EntityValue) ec.getContext().get("previousPeriod");
        // The new period starts the day after the previous period's thru date: a previous thru on
        // the 31st gives a from on the 1st.
        return Map.of("fromDate", shiftDay(periodDate(previous, "thruDate"), 1));
    }

    public static Map<String, Object> thruDateBeforeNext(ExecutionContext ec) {
        EntityValue next = (EntityValue) ec.getContext().get("nextPeriod");
        // The new period ends the day before the next period's from date.
        return Map.of("thruDate", shiftDay(periodDate(next, "fromDate"), -1));
    }

    /** Shifts a date by whole days; throws when the date is missing. */
    public static java.sql.Date shiftDay(java.util.Date date, int days) {
        if (date == null) throw new IllegalArgumentException("Time period date is required");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        // Adding to DAY_OF_YEAR rolls over month and year ends.
        c.add(java.util.Calendar.DAY_OF_YEAR, days);
        return new java.sql.Date(c.getTimeInMillis());
    }

    public static Map<String, Object> calculateTimePeriodFromDate(ExecutionContext ec) {
        EntityValue timePeriodType = (EntityValue) ec.getContext().get("timePeriodType");
        java.util.Date thruDate = (java.util.Date) ec.getContext().get("thruDate");
        // Moves one day past the inclusive thru date, then back one whole period, so the result is
        // the first day of the period that ends on thruDate.
        java.time.ZonedDateTime thruDateTime = java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(thruDate.getTime()), java.time.ZoneId.systemDefault()).plusDays(1);
        thruDateTime = shiftPeriod(thruDateTime, timePeriodType, -1);
        return Map.of("fromDate", java.sql.Date.from(thruDateTime.toInstant()));
    }

    public static Map<String, Object> calculateTimePeriodThruDate(ExecutionContext ec) {
        EntityValue timePeriodType = (EntityValue) ec.getContext().get("timePeriodType");
        java.util.Date fromDate = (java.util.Date) ec.getContext().get("fromDate");
        java.time.ZonedDateTime fromDateTime = java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(fromDate.getTime()), java.time.ZoneId.systemDefault());
        // Moves forward one whole period, then back one day, giving the inclusive last day of the
        // period starting at fromDate.
        fromDateTime = shiftPeriod(fromDateTime, timePeriodType, 1).minusDays(1);
        return Map.of("thruDate", java.sql.Date.from(fromDateTime.toInstant()));
    }

    public static Map<String, Object> createTimePeriodWithRaceRecovery(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        try {
            // Copies all context fields into a new TimePeriod and assigns a sequenced primary id
            // before the insert.
            EntityValue timePeriod = ec.getEntity().makeValue("mantle.party.time.TimePeriod")
                    .setAll(c).setSequencedIdPrimary();
            timePeriod.create();
            return Map.of("timePeriodId", timePeriod.get("timePeriodId"));
        } catch (Exception failure) {
            // another caller may have created the same period concurrently
            EntityValue existing = ec.getEntity().find("mantle.party.time.TimePeriod")
                    .condition("partyId", c.get("partyId"))
                    .condition("timePeriodTypeId", c.get("timePeriodTypeId"))
                    .condition("fromDate", c.get("fromDate"))
                    .list().stream().findFirst()
                    .orElse(null);
            // Recovery only succeeds if a period with the same party, type and fromDate now
            // exists; otherwise the original failure is rethrown.
            if (existing == null) throw failure;
            return Map.<String, Object>of("timePeriodId", existing.get("timePeriodId"));
        }
    }

    private static java.time.ZonedDateTime shiftPeriod(java.time.ZonedDateTime dateTime, EntityValue timePeriodType, int direction) {
        String lengthUomId = (String) timePeriodType.get("lengthUomId");
        java.math.BigDecimal periodLength = (java.math.BigDecimal) timePeriodType.get("periodLength");
        // fractional month lengths move by a share of the month's days
        if (periodLength.compareTo(java.math.BigDecimal.ONE) < 0 && "TF_mon".equals(lengthUomId)) {
            // Uses the length of the month the date falls in. For a 31-day month and periodLength
            // 0.5, days is 15 (15.5 rounded down); going forward, the 1st moves 15 days to the
            // 16th, and the 16th moves 31 − 15 = 16 days to the 1st of the next month.
            int daysInMonth = (int) dateTime.range(java.time.temporal.ChronoField.DAY_OF_MONTH).getMaximum();
            int days = periodLength.multiply(java.math.BigDecimal.valueOf(daysInMonth))
                    .setScale(0, java.math.RoundingMode.DOWN).intValue();
            if (direction < 0) {
                return dateTime.getDayOfMonth() < days ? dateTime.minusDays(days) : dateTime.minusDays(daysInMonth - days);
            }
            return dateTime.getDayOfMonth() < days ? dateTime.plusDays(days) : dateTime.plusDays(daysInMonth - days);
        }
        java.time.temporal.TemporalUnit unit = org.cyrono.util.ObjectUtilities.getTemporalUnitFromUomId(lengthUomId);
        // For other units the length is truncated to a whole number before it is multiplied by the
        // direction.
        return dateTime.plus(periodLength.longValue() * direction, unit);
    }

    private static java.util.Date periodDate(EntityValue period, String fieldName) {
        // Fails with an exception rather than a message when the period or its date is missing or
        // not a Date.
        if (period == null) throw new IllegalArgumentException("Time period is required");
        Object value = period.get(fieldName);
        if (!(value instanceof java.util.Date date))
            throw new IllegalArgumentException("Time period " + fieldName + " is required");
        return date;
    }

    private static Map<String, Object> load(ExecutionContext ec, String entity, String dateField, String label, List<String> fields) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("clientPartyId", ec.getContext().get("clientPartyId"));
        defaults.put(dateField, ec.getContext().get(dateField));
        long count = ec.getEntity().makeDataLoader()
                .csvText((String) ec.getContext().get("fileText"))
                .csvEntityName("mantle.work.TimeServices.import#" + entity)
                .csvFieldNames(fields).defaultValues(defaults).load();
        // The count is substituted after localization, so the translated text must keep the
        // ${recordsLoaded} placeholder.
        String msg = ec.getL10n().localize("Loaded ${recordsLoaded} time " + label + " records");
        ec.getMessage().addMessage(msg.replace("${recordsLoaded}", Long.toString(count)));
        return Map.of();
    }

    /**
     * Works out what a time entry comes to for one rate purpose: quantity is its hours (or the
     * hours between fromDate and thruDate), amount the hour rate (vendorHourRate for RaprVendor,
     * else clientHourRate, falling back to the stored rate amount) and amountTotal their product,
     * rounded to 2 places.
     */
    public static Map<String, Object> getTimeEntryAmount(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        // A timeEntry map already in the context is used as is; only otherwise is the entry loaded
        // by timeEntryId.
        Map<?, ?> entry = c.get("timeEntry") instanceof Map<?, ?> m ? m : ec.getEntity().find("mantle.work.time.TimeEntry")
                .condition("timeEntryId", c.get("timeEntryId")).one();
        if (entry == null) {
            ec.getMessage().addError(ec.getResource().expand("Time entry ${timeEntryId} not found", ""));
            return Map.of();
        }
        boolean vendor = "RaprVendor".equals(c.get("ratePurposeEnumId"));
        BigDecimal hours = entry.get("hours") == null ? null : new BigDecimal(entry.get("hours").toString());
        if (hours == null && entry.get("fromDate") instanceof java.util.Date from && entry.get("thruDate") instanceof java.util.Date thru)
            hours = BigDecimal.valueOf(thru.getTime() - from.getTime()).divide(BigDecimal.valueOf(3600000L), 6, RoundingMode.HALF_UP);
        if (hours == null) hours = BigDecimal.ZERO;
        Object rate = entry.get(vendor ? "vendorHourRate" : "clientHourRate");
        if (rate == null) {
            Object rateAmountId = entry.get(vendor ? "vendorRateAmountId" : "rateAmountId");
            EntityValue rateAmount = rateAmountId == null ? null : ec.getEntity().find("mantle.humanres.rate.RateAmount")
                    .condition("rateAmountId", rateAmountId).one();
            rate = rateAmount == null ? null : rateAmount.get("rateAmount");
        }
        BigDecimal amount = rate == null ? BigDecimal.ZERO : new BigDecimal(rate.toString());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("amount", amount);
        result.put("quantity", hours);
        // With rate 40 and hours 2.333333, the product 93.33332 rounds to 93.33; a missing rate
        // gives 0.00.
        result.put("amountTotal", amount.multiply(hours).setScale(2, RoundingMode.HALF_UP));
        return result;
    }
}
