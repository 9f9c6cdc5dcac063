/*
 * Converts values to the date and time types in three steps. First, convert handles bare
 * time-of-day text for Time and LocalTime. Otherwise, instant() reduces any supported source to an
 * Instant. Finally, the target branch renders that Instant, using the system default zone for
 * every local date or time. Text sources go through parse(), which tries epoch milliseconds and
 * then a fixed series of ISO and JDBC formats. An unsupported source or target throws
 * IllegalArgumentException.
 */
package org.cyrono.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Converts Date, Calendar, java.time values, epoch milliseconds (Number) and date text to the
 * date and time types. Local values are read in the system time zone.
 */
final class JavaDateConversion {
    private JavaDateConversion() {}

    private static final Set<Class<?>> TARGETS = Set.of(Date.class, Timestamp.class, java.sql.Date.class, Time.class,
            Calendar.class, Instant.class, LocalDate.class, LocalDateTime.class, LocalTime.class, ZonedDateTime.class,
            OffsetDateTime.class);

    static boolean supports(Object value, Class<?> target) {
        // A LocalTime value is a target only; it is not accepted as a source.
        return TARGETS.contains(target) && (value instanceof Date || value instanceof Calendar ||
                value instanceof Number || value instanceof CharSequence || value instanceof Instant ||
                value instanceof LocalDate || value instanceof LocalDateTime || value instanceof ZonedDateTime ||
                value instanceof OffsetDateTime);
    }

    static Object convert(Object value, Class<?> target) {
        ZoneId zone = ZoneId.systemDefault();
        // Text that is only a time of day goes straight to the time targets.
        if (value instanceof CharSequence text && (target == Time.class || target == LocalTime.class)
                && text.toString().trim().matches("\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d+)?)?")) {
            String timeText = text.toString().trim();
            // LocalTime.parse needs a two-digit hour, so a one-digit hour is padded: "9:30"
            // becomes "09:30", and "9:30:15.5" becomes "09:30:15.5".
            LocalTime time = LocalTime.parse(timeText.indexOf(':') == 1 ? "0" + timeText : timeText);
            return target == LocalTime.class ? time : Time.valueOf(time);
        }
        // Time-of-day text that did not match the pattern, such as a full date-time, reaches this
        // point and keeps only its local time part for the time targets.
        Instant instant = instant(value, zone);
        if (target == Timestamp.class) return Timestamp.from(instant);
        if (target == Date.class) return Date.from(instant);
        // java.sql.Date keeps only the zone-local calendar day, dropping the time of day.
        if (target == java.sql.Date.class) return java.sql.Date.valueOf(instant.atZone(zone).toLocalDate());
        if (target == Time.class) return Time.valueOf(instant.atZone(zone).toLocalTime());
        if (target == Calendar.class) {
            // Calendar.getInstance uses the default zone and locale, so only the millisecond
            // instant carries over.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(instant.toEpochMilli());
            return calendar;
        }
        if (target == Instant.class) return instant;
        if (target == LocalDate.class) return instant.atZone(zone).toLocalDate();
        if (target == LocalDateTime.class) return instant.atZone(zone).toLocalDateTime();
        if (target == LocalTime.class) return instant.atZone(zone).toLocalTime();
        if (target == ZonedDateTime.class) return instant.atZone(zone);
        if (target == OffsetDateTime.class) return instant.atZone(zone).toOffsetDateTime();
        throw new IllegalArgumentException("Unsupported date target: " + target.getName());
    }

    private static Instant instant(Object value, ZoneId zone) {
        // Timestamp and java.sql.Date are tested before Date because they are subclasses of it.
        // Timestamp.toInstant keeps nanoseconds, and a java.sql.Date is taken as the start of its
        // day in the zone.
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof java.sql.Date sqlDate) return sqlDate.toLocalDate().atStartOfDay(zone).toInstant();
        if (value instanceof Date date) return Instant.ofEpochMilli(date.getTime());
        if (value instanceof Calendar calendar) return calendar.toInstant();
        // Numbers are epoch milliseconds, and longValue truncates any fraction, so 1500.9 gives
        // 1500 ms.
        if (value instanceof Number number) return Instant.ofEpochMilli(number.longValue());
        if (value instanceof Instant instant) return instant;
        if (value instanceof LocalDate localDate) return localDate.atStartOfDay(zone).toInstant();
        if (value instanceof LocalDateTime localDateTime) return localDateTime.atZone(zone).toInstant();
        if (value instanceof ZonedDateTime zoned) return zoned.toInstant();
        if (value instanceof OffsetDateTime offset) return offset.toInstant();
        if (value instanceof CharSequence sequence) return parse(sequence.toString().trim(), zone);
        throw new IllegalArgumentException("Unsupported date source: " + value.getClass().getName());
    }

    /**
     * Accepts epoch milliseconds, ISO instants and offset/zoned date-times, ISO local date-times
     * ("2024-01-31T10:00"), JDBC timestamps ("2024-01-31 10:00:00.0") and dates ("2024-01-31").
     */
    private static Instant parse(String text, ZoneId zone) {
        // An all-digit string, optionally negative, is treated as epoch milliseconds before any
        // format is tried.
        if (text.matches("-?\\d+")) return Instant.ofEpochMilli(Long.parseLong(text));
        // The offset parser also accepts a trailing Z, so ISO instant text is handled here; the
        // zoned parser then covers text with a bracketed region id.
        try { return OffsetDateTime.parse(text).toInstant(); } catch (DateTimeParseException ignored) { }
        try { return ZonedDateTime.parse(text).toInstant(); } catch (DateTimeParseException ignored) { }
        try { return LocalDateTime.parse(text).atZone(zone).toInstant(); } catch (DateTimeParseException ignored) { }
        try { return LocalDate.parse(text).atStartOfDay(zone).toInstant(); } catch (DateTimeParseException ignored) { }
        // Text with a space between date and time matches only here. Timestamp.valueOf reads it in
        // the default zone and reports bad text with IllegalArgumentException, not
        // DateTimeParseException.
        try { return Timestamp.valueOf(text).toInstant(); } catch (IllegalArgumentException ignored) { }
        throw new IllegalArgumentException("Unparseable date: " + text);
    }
}
