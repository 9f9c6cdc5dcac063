/*
 * Converts values between their stored and displayed forms for the current user, so the same data
 * shows and parses according to locale, time zone and currency.
 */
package org.cyrono.context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Localization for the current user: message localization, formatting and parsing of values,
 * currency rounding.
 */
public interface L10nFacade {
    /** Localized text for the original, or the original when there is none. */
    String localize(String original);

    /** Formats a value with an optional pattern (null for the default) in the user's locale and time zone. */
    String format(Object value, String format);
    /**
     * Same as format(Object, String), but uses the given locale and time zone instead of the
     * user's.
     */
    String format(Object value, String format, Locale locale, TimeZone tz);
    String formatCurrency(Object amount, String uomId);

    /**
     * uomId names the currency whose rounding applies; the longer overloads add the precise flag
     * and a rounding mode, given either as a RoundingMode or as an int.
     */
    BigDecimal roundCurrency(BigDecimal amount, String uomId);
    BigDecimal roundCurrency(BigDecimal amount, String uomId, Boolean precise);
    BigDecimal roundCurrency(BigDecimal amount, String uomId, Boolean precise, RoundingMode roundingMode);
    BigDecimal roundCurrency(BigDecimal amount, String uomId, Boolean precise, int roundingMethod);

    /**
     * The parse methods turn user text back into typed values using the given format pattern, the
     * reverse of format.
     */
    Timestamp parseTimestamp(String input, String format);
    Timestamp parseTimestamp(String input, String format, Locale locale, TimeZone timeZone);
    Timestamp parseDateTime(String input, String format);
    Date parseDate(String input, String format);
    BigDecimal parseNumber(String input, String format);
}
