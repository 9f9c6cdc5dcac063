/*
 * Creates time periods for a party and period type and chains them to their neighbours.
 * createTimePeriod derives the missing party, type and dates from an adjacent previous or next
 * period. If a period with the same start already exists, it returns that one instead of creating
 * a duplicate. Otherwise it attaches the new period to a parent, numbers and names it, then links
 * the next period back to it. The getOrCreate methods find a neighbour through its
 * previousPeriodId link and otherwise call the create#TimePeriod service with the current period
 * as previousPeriodId or nextPeriodId. Values pass between the steps through the shared execution
 * context.
 */
package org.cyrono.impl.service.mantle.work;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.JavaTemplateExpander;
import org.cyrono.util.ObjectUtilities;

/** Pure Java evaluation of Mantle's local create#TimePeriod orchestration. */
public final class TimePeriodCreationJava {
    private TimePeriodCreationJava() {}

    private static final String PERIOD = "mantle.party.time.TimePeriod";

    /**
     * Returns a map holding only timePeriodId, or an empty map when validation or a nested service
     * fails. The adjacent periods and their parents are loaded up front and also stored in the
     * context.
     */
    public static Map<String, Object> createTimePeriod(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        EntityValue previous = findPeriod(ec, c.get("previousPeriodId")), previousParent = findPeriod(ec, get(previous, "parentPeriodId"));
        EntityValue next = findPeriod(ec, c.get("nextPeriodId")), nextParent = findPeriod(ec, get(next, "parentPeriodId"));
        c.put("previousPeriod", previous); c.put("previousPeriodParent", previousParent); c.put("nextPeriod", next); c.put("nextPeriodParent", nextParent);
        if (previous != null) {
            defaultFrom(c, "partyId", previous); defaultFrom(c, "timePeriodTypeId", previous);
            // A period that follows another starts the day after the previous period's thruDate,
            // computed in the system default time zone.
            if (c.get("fromDate") == null) c.put("fromDate", Date.from(zoned((Date) previous.get("thruDate")).plusDays(1).toInstant()));
        } else if (next != null) {
            // If the next period already has a predecessor, that id is returned and nothing is
            // created.
            if (truth(next.get("previousPeriodId"))) return result(next.get("previousPeriodId"));
            defaultFrom(c, "partyId", next); defaultFrom(c, "timePeriodTypeId", next);
            if (c.get("thruDate") == null) c.put("thruDate", Date.from(zoned((Date) next.get("fromDate")).minusDays(1).toInstant()));
        } else {
            if (!truth(c.get("partyId"))) ec.getMessage().addError("With no previousPeriodId or nextPeriodId must specify partyId");
            if (!truth(c.get("timePeriodTypeId"))) ec.getMessage().addError("With no previousPeriodId or nextPeriodId must specify timePeriodTypeId");
            if (!truth(c.get("fromDate")) && !truth(c.get("thruDate"))) ec.getMessage().addError("With no previousPeriodId or nextPeriodId must specify fromDate or thruDate");
            // All three checks run before returning, so every missing input is reported at once.
            if (ec.getMessage().hasError()) return Map.of();
        }
        EntityValue type = ec.getEntity().find("mantle.party.time.TimePeriodType").useCache(true).condition("timePeriodTypeId", c.get("timePeriodTypeId")).one();
        c.put("timePeriodType", type);
        // A missing fromDate is computed by TimeServicesJava. A given one is converted to
        // java.sql.Date before the duplicate lookup compares it.
        if (c.get("fromDate") == null) c.putAll(TimeServicesJava.calculateTimePeriodFromDate(ec));
        else c.put("fromDate", new java.sql.Date(((Date) c.get("fromDate")).getTime()));
        EntityList existing = ec.getEntity().find(PERIOD).condition("partyId", c.get("partyId")).condition("timePeriodTypeId", c.get("timePeriodTypeId")).condition("fromDate", c.get("fromDate")).list();
        // A period with the same party, type and start is returned as is, with a warning. In that
        // case the next period's previousPeriodId is left unchanged.
        if (!existing.isEmpty()) {
            ec.getLogger().warn("In create#TimePeriod existing " + type.get("description") + " Time Period for Party [" + c.get("partyId") + "] starting on " + c.get("fromDate") + ": " + diagnostic(existing));
            return result(existing.get(0).get("timePeriodId"));
        }
        // thruDate is computed only after the duplicate check, so finding a duplicate skips that
        // calculation.
        if (c.get("thruDate") == null) c.putAll(TimeServicesJava.calculateTimePeriodThruDate(ec));
        if (previous != null) {
            // The new period keeps the previous period's parent while that parent ends on or after
            // the new thruDate. Otherwise the parent's successor, found or created by the service,
            // becomes the parent.
            if (!truth(c.get("parentPeriodId")) && truth(previous.get("parentPeriodId"))) {
                if (((Date) previousParent.get("thruDate")).compareTo((Date) c.get("thruDate")) >= 0) c.put("parentPeriodId", previous.get("parentPeriodId"));
                else {
                    Map<String, Object> parent = ec.getService().sync().name("mantle.party.TimeServices.getOrCreate#NextTimePeriod").parameter("timePeriodId", previous.get("parentPeriodId")).call();
                    if (ec.getMessage().hasError()) return Map.of(); c.put("parentPeriodId", parent.get("nextTimePeriodId"));
                }
            }
        } else if (next != null && !truth(c.get("parentPeriodId")) && truth(next.get("parentPeriodId"))) {
            // This mirrors the previous case. The next period's parent is kept when it starts on
            // or before the new fromDate; otherwise its predecessor is found or created.
            if (((Date) nextParent.get("fromDate")).compareTo((Date) c.get("fromDate")) <= 0) c.put("parentPeriodId", next.get("parentPeriodId"));
            else {
                Map<String, Object> parent = ec.getService().sync().name("mantle.party.TimeServices.getOrCreate#PreviousTimePeriod").parameter("timePeriodId", next.get("parentPeriodId")).call();
                if (ec.getMessage().hasError()) return Map.of(); c.put("parentPeriodId", parent.get("previousTimePeriodId"));
            }
        }
        if (!truth(c.get("periodNum"))) {
            EntityValue parent = findPeriod(ec, c.get("parentPeriodId")); c.put("parentPeriod", parent);
            // Numbering continues from the previous period when both periods roll up to the same
            // grandparent, or to the same parent when that parent has none; otherwise it restarts
            // at 1. For months grouped in quarters under a year, the first month of a new quarter
            // continues the year's count. The first month under a new year starts again at 1.
            if (truth(get(previous, "periodNum")) && truth(c.get("parentPeriodId")) && truth(get(previous, "parentPeriodId"))) {
                boolean sameParent = Objects.equals(or(parent.get("parentPeriodId"), c.get("parentPeriodId")), or(previousParent.get("parentPeriodId"), previous.get("parentPeriodId")));
                c.put("periodNum", sameParent ? ObjectUtilities.addNumbers((Number) previous.get("periodNum"), Integer.valueOf(1)) : Integer.valueOf(1));
            } else if (truth(get(next, "periodNum")) && truth(c.get("parentPeriodId")) && truth(get(next, "parentPeriodId")) && Objects.equals(or(parent.get("parentPeriodId"), c.get("parentPeriodId")), or(nextParent.get("parentPeriodId"), next.get("parentPeriodId")))) {
                // Counting back from the next period gives one less than its number, under the
                // same grandparent test.
                c.put("periodNum", ObjectUtilities.addNumbers((Number) next.get("periodNum"), -1));
            } else {
                // Without a usable neighbour, the number comes from fromDate and the type's length
                // and unit; units other than year, month and week leave periodNum unset.
                ZonedDateTime from = zoned((Date) c.get("fromDate")); c.put("fromDateDt", from); String unit = (String) type.get("lengthUomId"); BigDecimal length = (BigDecimal) type.get("periodLength");
                // Yearly periods use the calendar year of fromDate. Monthly with periodLength 3
                // and a start in month 8: (8 - 1) divided integrally by 3 is 2, so periodNum is 3.
                // A length below 1 splits months: with 0.5, the 1st of month 2 gives 1 / 0.5 + 1 =
                // 3, and a later day in that month gives 4. Weekly with length 2: aligned week 10
                // gives 5.
                if ("TF_yr".equals(unit)) c.put("periodNum", from.getYear());
                else if ("TF_mon".equals(unit)) { int number = BigDecimal.valueOf(from.getMonthValue() - 1).divideToIntegralValue(length).intValue() + 1; if (length.compareTo(BigDecimal.ONE) < 0 && from.getDayOfMonth() > 1) number++; c.put("periodNum", number); }
                else if ("TF_wk".equals(unit)) c.put("periodNum", BigDecimal.valueOf(from.get(ChronoField.ALIGNED_WEEK_OF_YEAR)).divideToIntegralValue(length).intValue());
            }
        }
        // When no name is given, the party detail and the start and end dates as LocalDates are
        // placed in the context before the TimePeriodBaseNameTemplate resource is expanded.
        if (!truth(c.get("periodName"))) {
            c.put("partyDetail", ec.getEntity().find("mantle.party.PartyDetail").condition("partyId", c.get("partyId")).one());
            c.put("fromLocalDate", LocalDate.parse(ec.getL10n().format(c.get("fromDate"), "yyyy-MM-dd")));
            c.put("thruLocalDate", LocalDate.parse(ec.getL10n().format(c.get("thruDate"), "yyyy-MM-dd")));
            c.put("periodName", ec.getResource().expand("TimePeriodBaseNameTemplate", null));
        }
        // Creation goes through TimeServicesJava.createTimePeriodWithRaceRecovery. When it yields
        // an id and a next period exists, that period's previousPeriodId is pointed at the new id,
        // so later lookups by link find it.
        Object id = TimeServicesJava.createTimePeriodWithRaceRecovery(ec).get("timePeriodId");
        if (next != null && truth(id)) { next.put("previousPeriodId", id); next.update(); }
        return result(id);
    }

    /**
     * The period naming this one as its previous, else the period of the same party and type
     * starting the day after this one's thruDate; nothing is created, so the id is null at the end
     * of the chain.
     */
    public static Map<String, Object> getNextTimePeriod(ExecutionContext ec) {
        Object id = ec.getContext().get("timePeriodId");
        // The explicit previousPeriodId link is checked first; when several rows carry it, only
        // the first is used.
        EntityList found = ec.getEntity().find(PERIOD).condition("previousPeriodId", id).list();
        EntityValue next = found.isEmpty() ? null : found.get(0);
        EntityValue current = next == null ? findPeriod(ec, id) : null;
        // The date-based fallback runs only when no linked period exists and the current period
        // has a thruDate. A missing current period or thruDate leaves the result null.
        if (current != null && current.get("thruDate") != null) {
            java.sql.Date nextFrom = java.sql.Date.valueOf(zoned((Date) current.get("thruDate")).toLocalDate().plusDays(1));
            found = ec.getEntity().find(PERIOD).condition("partyId", current.get("partyId"))
                    .condition("timePeriodTypeId", current.get("timePeriodTypeId")).condition("fromDate", nextFrom).list();
            if (!found.isEmpty()) next = found.get(0);
        }
        Map<String, Object> out = new LinkedHashMap<>(); out.put("nextTimePeriod", next); out.put("nextTimePeriodId", get(next, "timePeriodId")); return out;
    }

    public static Map<String, Object> getOrCreateNextTimePeriod(ExecutionContext ec) {
        // Only the previousPeriodId link is checked here, not the date-based fallback used in
        // getNextTimePeriod.
        Object id = ec.getContext().get("timePeriodId"); EntityList found = ec.getEntity().find(PERIOD).condition("previousPeriodId", id).list();
        EntityValue next;
        if (!found.isEmpty()) next = found.get(0);
        else {
            // create#TimePeriod is given this period as previousPeriodId, and an error yields an
            // empty map.
            Map<String, Object> created = ec.getService().sync().name("mantle.party.TimeServices.create#TimePeriod").parameter("previousPeriodId", id).call();
            if (ec.getMessage().hasError()) return Map.of();
            next = findPeriod(ec, created.get("timePeriodId"));
        }
        Map<String, Object> out = new LinkedHashMap<>(); out.put("nextTimePeriod", next); out.put("nextTimePeriodId", next.get("timePeriodId")); return out;
    }
    public static Map<String, Object> getOrCreatePreviousTimePeriod(ExecutionContext ec) {
        // Unlike the next-period case, the link is read from the current period's own
        // previousPeriodId field.
        Object id = ec.getContext().get("timePeriodId"); EntityValue current = findPeriod(ec, id);
        EntityValue previous;
        if (truth(current.get("previousPeriodId"))) previous = findPeriod(ec, current.get("previousPeriodId"));
        else {
            // create#TimePeriod is given this period as nextPeriodId, and an error yields an empty
            // map.
            Map<String, Object> created = ec.getService().sync().name("mantle.party.TimeServices.create#TimePeriod").parameter("nextPeriodId", id).call();
            if (ec.getMessage().hasError()) return Map.of();
            previous = findPeriod(ec, created.get("timePeriodId"));
        }
        Map<String, Object> out = new LinkedHashMap<>(); out.put("previousTimePeriod", previous); out.put("previousTimePeriodId", previous.get("timePeriodId")); return out;
    }

    /**
     * Renders values for the duplicate-period warning. Maps show as [key:value, ...] and
     * collections as [a, b], recursing into nested values; anything else goes through
     * String.valueOf. An empty map shows as [:] and an empty collection as [].
     */
    private static String diagnostic(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (map.isEmpty()) return "[:]";
            StringJoiner text = new StringJoiner(", ", "[", "]");
            map.forEach((key, v) -> text.add(key + ":" + diagnostic(v)));
            return text.toString();
        }
        if (value instanceof Collection<?> values) {
            StringJoiner text = new StringJoiner(", ", "[", "]");
            for (Object v : values) {
                text.add(diagnostic(v));
            }
            return text.toString();
        }
        return String.valueOf(value);
    }
    private static EntityValue findPeriod(ExecutionContext ec, Object id) { return ec.getEntity().find(PERIOD).condition("timePeriodId", id).one(); }
    /**
     * Null-safe field read, so an absent neighbour yields null instead of failing.
     */
    private static Object get(EntityValue value, String field) { return value == null ? null : value.get(field); }
    private static boolean truth(Object value) { return JavaTemplateExpander.truth(value); }
    /**
     * Returns a when it is truthy, else b; this lets the grandparent comparison fall back to the
     * parent id.
     */
    private static Object or(Object a, Object b) { return truth(a) ? a : b; }
    /**
     * Copies a field from a neighbour period only when the context has no truthy value for it.
     */
    private static void defaultFrom(Map<String, Object> c, String field, EntityValue from) { if (!truth(c.get(field))) c.put(field, from.get(field)); }
    /**
     * Interprets a date in the system default zone, so the one-day shifts above depend on the
     * server's zone.
     */
    private static ZonedDateTime zoned(Date value) { return ZonedDateTime.ofInstant(Instant.ofEpochMilli(value.getTime()), ZoneId.systemDefault()); }
    private static Map<String, Object> result(Object id) { Map<String, Object> out = new LinkedHashMap<>(); out.put("timePeriodId", id); return out; }
}
