/*
 * Stateless string helpers for random tokens, input masks, number extraction, filtering to letters
 * and digits, wildcards for search queries, camel-case names and percent-encoding for URL paths
 * and download filenames. The methods share only the compiled patterns and one SecureRandom.
 */
package org.cyrono.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;

/**
 * Static string helpers.
 */
public final class StringUtilities {
    private StringUtilities() {}

    /**
     * 62 characters: upper-case letters, lower-case letters and digits.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator; each character of a random string is drawn independently and uniformly
     * from RANDOM_CHARS.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Digits with an optional minus and decimal part; a bare ".5" matches only "5", and "1."
     * matches only "1".
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * One percent sign followed by two hex digits, such as %2F.
     */
    private static final Pattern ENCODED = Pattern.compile("%[0-9A-Fa-f]{2}");

    /** A random string of letters and digits of the length. */
    public static String getRandomString(int length) {
        // A length of 0 gives ""; a negative length fails as soon as the StringBuilder is created.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }

    /**
     * A MaskFormatter for the mask, with the first character of placeholder (when given) shown
     * for unfilled positions.
     *
     * @throws ParseException when the mask is invalid
     */
    public static MaskFormatter masker(String mask, String placeholder) throws ParseException {
        MaskFormatter formatter = new MaskFormatter(mask);
        // Only the first character of placeholder is used; null or "" leaves the MaskFormatter
        // default in place.
        if (placeholder != null && !placeholder.isEmpty()) formatter.setPlaceholderCharacter(placeholder.charAt(0));
        return formatter;
    }

    /** The first number (optional minus sign and decimals) in the text, or null. */
    public static String findFirstNumber(String text) {
        if (text == null) return null;
        Matcher matcher = NUMBER.matcher(text);
        // find returns the leftmost match: "Total: -12.50 USD" gives "-12.50".
        return matcher.find() ? matcher.group() : null;
    }

    /** The text without its characters that are not letters or digits; null stays null. */
    public static String removeNonAlphaNumeric(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        // Any Unicode letter or digit is kept, so "Café-2" gives "Café2".
        for (int i = 0; i < text.length(); i++) if (Character.isLetterOrDigit(text.charAt(i))) sb.append(text.charAt(i));
        return sb.toString();
    }

    /** Replaces each character that is not a letter or digit by the replacement, one for one. */
    public static String replaceNonAlphaNumeric(String text, char replacement) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The length is kept: "a-b c" with '_' gives "a_b_c".
            sb.append(Character.isLetterOrDigit(c) ? c : replacement);
        }
        return sb.toString();
    }

    /**
     * Adds a trailing '*' to each plain search term (letters and digits only, not AND/OR/NOT) of
     * a query string; with leadingWildcard also a leading '*'. Terms with operators, quotes,
     * fields or wildcards are left as they are. Null stays null.
     */
    public static String elasticQueryAutoWildcard(CharSequence query, boolean leadingWildcard) {
        if (query == null) return null;
        String text = query.toString().trim();
        if (text.isEmpty()) return text;
        StringBuilder sb = new StringBuilder();
        // Runs of whitespace split the terms, which are joined back with single spaces.
        for (String term : text.split("\\s+")) {
            if (!sb.isEmpty()) sb.append(' ');
            // Only the exact upper-case operators stay as they are: "foo AND bar:x" gives "foo*
            // AND bar:x", while a lower-case "and" counts as a plain term.
            boolean plain = term.chars().allMatch(Character::isLetterOrDigit) &&
                    !term.equals("AND") && !term.equals("OR") && !term.equals("NOT");
            if (plain) sb.append(leadingWildcard ? "*" : "").append(term).append('*');
            else sb.append(term);
        }
        return sb.toString();
    }

    /**
     * Joins the words of a pretty name into camel case: "order header id" gives "orderHeaderId",
     * or "OrderHeaderId" with firstUpper. Null stays null.
     */
    public static String prettyToCamelCase(String pretty, boolean firstUpper) {
        if (pretty == null) return null;
        StringBuilder sb = new StringBuilder(pretty.length());
        // Any run of characters that are neither letters nor digits separates words; a leading
        // separator yields an empty first word, which is skipped below.
        for (String word : pretty.split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) continue;
            // Only the first letter of each word changes case and the rest is kept: "order HEADER
            // id" gives "orderHEADERId".
            boolean upper = !sb.isEmpty() || firstUpper;
            sb.append(upper ? Character.toUpperCase(word.charAt(0)) : Character.toLowerCase(word.charAt(0)));
            sb.append(word, 1, word.length());
        }
        return sb.toString();
    }

    /**
     * Percent-encodes a path segment (UTF-8, a space as %20) unless it already holds %XX
     * escapes. Null stays null.
     */
    public static String urlEncodeIfNeeded(String text) {
        // A single %XX escape makes the whole text count as encoded: "a%20b c" is returned
        // unchanged, while "50%" has none and becomes "50%25".
        if (text == null || ENCODED.matcher(text).find()) return text;
        // A literal '+' is already encoded as %2B, so the replace only turns form-encoded spaces
        // into %20: "a b/c" gives "a%20b%2Fc".
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The UTF-8 percent-encoded value for a Content-Disposition filename*=utf-8''... parameter. */
    public static String encodeAsciiFilename(String filename) {
        if (filename == null) return null;
        // Spaces become %20 as in urlEncodeIfNeeded, and '*', which URLEncoder leaves as it is, is
        // escaped too: "a b*.txt" gives "a%20b%2A.txt".
        return URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
    }
}
