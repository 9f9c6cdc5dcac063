package org.cyrono.impl.context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

import javax.cache.Cache;

import org.cyrono.context.L10nFacade;
import org.cyrono.entity.EntityValue;

/**
 * Localized messages (cyrono.basic.LocalizedMessage, tried for the full locale, then its
 * language, then "default"), and formatting, parsing and currency rounding in the user's locale
 * and time zone.
 */
public class L10nFacadeImpl implements L10nFacade {
    private static final String[] TIMESTAMP_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd" };
    private static final String NOT_FOUND = "\u0000";

    private final ExecutionContextFactoryImpl ecfi;

    public L10nFacadeImpl(ExecutionContextFactoryImpl ecfi) { this.ecfi = ecfi; }

    private Locale userLocale() { return ecfi.getEci().getUserFacade().getLocale(); }
    private TimeZone userTimeZone() { return ecfi.getEci().getUserFacade().getTimeZone(); }

    // ========== messages ==========

    @Override
    public String localize(String original) {
        if (original == null || original.isEmpty() || original.length() > 255) return original;
        if (ecfi.getEntityFacade().getEntityDefinition("cyrono.basic.LocalizedMessage") == null) return original;
        Locale locale = userLocale();
        String localeString = locale.toString();
        Cache<Object, Object> cache = ecfi.getCacheFacade().getCache("l10n.message");
        String cacheKey = original + "::" + localeString;
        Object cached = cache.get(cacheKey);
        if (cached != null) return NOT_FOUND.equals(cached) ? original : (String) cached;

        String localized = null;
        ExecutionContextImpl eci = ecfi.getEci();
        boolean alreadyDisabled = eci.getArtifactExecution().disableAuthz();
        try {
            for (String candidate : new String[] { localeString, locale.getLanguage(), "default" }) {
                if (candidate == null || candidate.isEmpty()) continue;
                EntityValue msg = eci.getEntity().find("cyrono.basic.LocalizedMessage").condition("original", original)
                        .condition("locale", candidate).useCache(false).disableAuthz().one();
                if (msg != null && msg.get("localized") != null) {
                    localized = msg.get("localized").toString();
                    break;
                }
            }
        } finally {
            if (!alreadyDisabled) eci.getArtifactExecution().enableAuthz();
        }
        cache.put(cacheKey, localized == null ? NOT_FOUND : localized);
        return localized == null ? original : localized;
    }

    // ========== formatting ==========

    @Override
    public String format(Object value, String format) { return format(value, format, null, null); }

    /** An empty string for null; a pattern applies to numbers and dates; else the plain text. */
    @Override
    public String format(Object value, String format, Locale locale, TimeZone tz) {
        if (value == null) return "";
        if (locale == null) locale = userLocale();
        if (tz == null) tz = userTimeZone();
        boolean hasFormat = format != null && !format.isEmpty();
        if (value instanceof Number number) {
            if (!hasFormat) return number instanceof BigDecimal bd ? bd.toPlainString() : number.toString();
            return new DecimalFormat(format, DecimalFormatSymbols.getInstance(locale)).format(number);
        }
        if (value instanceof java.util.Date date) {
            String pattern = hasFormat ? format : value instanceof Date ? "yyyy-MM-dd"
                    : value instanceof Time ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
            if (!(value instanceof Date)) sdf.setTimeZone(tz);
            return sdf.format(date);
        }
        if (value instanceof TemporalAccessor temporal && hasFormat) {
            return DateTimeFormatter.ofPattern(format, locale).withZone(ZoneId.of(tz.getID())).format(temporal);
        }
        return value.toString();
    }

    @Override
    public String formatCurrency(Object amount, String uomId) {
        if (amount == null) return "";
        Locale locale = userLocale();
        NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
        Currency currency = currency(uomId);
        if (currency != null) {
            nf.setCurrency(currency);
            nf.setMinimumFractionDigits(currency.getDefaultFractionDigits());
            nf.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        }
        Object number = amount instanceof Number ? amount : new BigDecimal(amount.toString().trim());
        return nf.format(number);
    }

    private static Currency currency(String uomId) {
        if (uomId == null || uomId.isEmpty()) return null;
        try { return Currency.getInstance(uomId); } catch (IllegalArgumentException e) { return null; }
    }

    // ========== currency rounding ==========

    @Override
    public BigDecimal roundCurrency(BigDecimal amount, String uomId) { return roundCurrency(amount, uomId, false, RoundingMode.HALF_UP); }

    @Override
    public BigDecimal roundCurrency(BigDecimal amount, String uomId, Boolean precise) {
        return roundCurrency(amount, uomId, precise, RoundingMode.HALF_UP);
    }

    /** Rounds to the currency's decimals (2 when unknown), one more when precise. */
    @Override
    public BigDecimal roundCurrency(BigDecimal amount, String uomId, Boolean precise, RoundingMode roundingMode) {
        if (amount == null) return null;
        Currency currency = currency(uomId);
        int scale = currency != null && currency.getDefaultFractionDigits() >= 0 ? currency.getDefaultFractionDigits() : 2;
        if (Boolean.TRUE.equals(precise)) scale++;
        return amount.setScale(scale, roundingMode == null ? RoundingMode.HALF_UP : roundingMode);
    }

    @Override
    public BigDecimal roundCurrency(BigDecimal amount, String uomId, Boolean precise, int roundingMethod) {
        return roundCurrency(amount, uomId, precise, RoundingMode.valueOf(roundingMethod));
    }

    // ========== parsing ==========

    @Override
    public Timestamp parseTimestamp(String input, String format) { return parseTimestamp(input, format, null, null); }

    /** Null when the input is empty or does not parse; with no format, common ISO-like forms and epoch millis are tried. */
    @Override
    public Timestamp parseTimestamp(String input, String format, Locale locale, TimeZone timeZone) {
        if (input == null || input.isBlank()) return null;
        String text = input.trim();
        if (locale == null) locale = userLocale();
        if (timeZone == null) timeZone = userTimeZone();
        if ((format == null || format.isEmpty()) && text.matches("-?\\d{9,}")) return new Timestamp(Long.parseLong(text));
        String[] patterns = format != null && !format.isEmpty() ? new String[] { format } : TIMESTAMP_PATTERNS;
        for (String pattern : patterns) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
            sdf.setTimeZone(timeZone);
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            java.util.Date date = sdf.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) return new Timestamp(date.getTime());
        }
        return null;
    }

    @Override
    public Timestamp parseDateTime(String input, String format) { return parseTimestamp(input, format); }

    @Override
    public Date parseDate(String input, String format) {
        if (input == null || input.isBlank()) return null;
        String text = input.trim();
        SimpleDateFormat sdf = new SimpleDateFormat(format != null && !format.isEmpty() ? format : "yyyy-MM-dd", userLocale());
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        java.util.Date date = sdf.parse(text, pos);
        if (date == null || pos.getIndex() != text.length()) return null;
        return new Date(date.getTime());
    }

    @Override
    public BigDecimal parseNumber(String input, String format) {
        if (input == null || input.isBlank()) return null;
        String text = input.trim();
        DecimalFormat df = format != null && !format.isEmpty()
                ? new DecimalFormat(format, DecimalFormatSymbols.getInstance(userLocale()))
                : (DecimalFormat) NumberFormat.getNumberInstance(userLocale());
        df.setParseBigDecimal(true);
        ParsePosition pos = new ParsePosition(0);
        Number number = df.parse(text, pos);
        if (number == null || pos.getIndex() != text.length()) return null;
        return (BigDecimal) number;
    }
}
