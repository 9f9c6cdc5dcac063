/*
 * Builds positive-pay file text for several banks from the context's bankAccount map, paymentList
 * and totals, returning it under a single fileText key. All but the Zions CSV generator check
 * posPayBankNumber length, keep only the last digits of the account number, and write fixed-width
 * lines. Shared helpers pad, truncate, convert amounts to whole cents and look up payee names in
 * PartyDetail. A line of the wrong length is recorded as an error message rather than thrown, so
 * text is still returned. Each payment may be an EntityValue or a plain Map, and every field is
 * read from whichever it is.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public final class PositivePayServicesJava {
    private PositivePayServicesJava() {
    }

    /**
     * Writes an 80-character header, one 80-character detail line per payment and an 80-character
     * trailer. For example, header widths are 3+3+12+8+1+8+1+44.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> generateBankOfAmericaAr(final ExecutionContext ec) {
        final Map<String, Object> c = ec.getContext();
        final Map<String, Object> bank = map(c.get("bankAccount"));
        final String bankNumber = text(bank.get("posPayBankNumber")), methodId = text(bank.get("paymentMethodId"));
        // Only a null or wrong-length bank number throws; every other layout problem becomes an
        // error message.
        if (bankNumber == null || bankNumber.length() != 3)
            throw new IllegalArgumentException(
                    "Pos. Pay Bank Number must be set and 3 characters long (for bank account [" + methodId + "])");
        String account = text(bank.get("accountNumber"));
        if (account == null)
            account = "";
        // Keeps the rightmost digits, e.g. "1234567890123456" becomes "567890123456".
        if (account.length() > 12)
            account = account.substring(account.length() - 12);
        final StringBuilder output = new StringBuilder();
        final String header =
                "DRS" + bankNumber + leftPad(account, 12, '0') + ec.getL10n().format(c.get("fileDate"), "yyyyMMdd") + " "
                        + ec.getL10n().format(c.get("thruDate"), "yyyyMMdd") + "N" + spaces(44);
        appendLine(ec, output, header);
        // The detail lines carry only the last 10 of the already trimmed 12 account digits.
        final String detailAccount = account.length() > 10 ? account.substring(account.length() - 10) : account;
        final Object payments = c.get("paymentList");
        // When paymentList is missing or not Iterable, only the header and trailer are written.
        if (payments instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                final EntityValue payment = value instanceof EntityValue entity ? entity : null;
                final Map<String, Object> map = map(value);
                final BigDecimal amount = payment == null ? decimal(map.get("amount")) : payment.getBigDecimal("amount");
                // movePointRight then longValue truncates, e.g. 12.345 becomes 1234 cents.
                final long cents = amount == null ? 0L : amount.movePointRight(2).longValue();
                final String status = text(payment == null ? map.get("statusId") : payment.get("statusId"));
                final boolean isVoid = "PmntVoid".equals(status), cancelled = "PmntCancelled".equals(status);
                final String payee = payee(ec, text(payment == null ? map.get("toPartyId") : payment.get("toPartyId")));
                // Detail widths are 10+10+10+6+1+43. A void payment reports a zero amount, and a
                // cancelled one keeps its amount with a '-' marker.
                final String line = leftPad(text(payment == null ? map.get("paymentRefNum") : payment.get("paymentRefNum")), 10, '0')
                        + leftPad(isVoid ? "0" : Long.toString(cents), 10, '0') + leftPad(detailAccount, 10, '0')
                        + ec.getL10n().format(payment == null ? map.get("effectiveDate") : payment.get("effectiveDate"), "MMddyy")
                        + (cancelled ? '-' : ' ') + rightPad(payee, 43, ' ');
                appendLine(ec, output, line);
            }
        }
        // Counts and totals come from the context as given; they are not recomputed from
        // paymentList.
        final String trailer = "1EOF " + leftPad(text(c.get("entryCount")), 5, '0') + spaces(20)
                + leftPad(text(c.get("checkNumberSum")), 10, '0') + leftPad(cents(c.get("debitAmountTotalWithCancels")), 10, '0')
                + spaces(30);
        appendLine(ec, output, trailer);
        return Map.of("fileText", output.toString());
    }

    /**
     * Writes only detail lines of 87 characters, with no header or trailer, and checks their
     * length itself instead of through appendLine.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> generateCityBankCnb(final ExecutionContext ec) {
        final Map<String, Object> c = ec.getContext();
        final Map<String, Object> bank = map(c.get("bankAccount"));
        final String bankNumber = text(bank.get("posPayBankNumber"));
        if (bankNumber == null || bankNumber.length() != 3)
            throw new IllegalArgumentException("Pos. Pay Bank Number must be set and be 3 digits");
        String account = text(bank.get("accountNumber"));
        if (account == null)
            account = "";
        if (account.length() > 9)
            account = account.substring(account.length() - 9);
        final StringBuilder out = new StringBuilder();
        final Object payments = c.get("paymentList");
        if (payments instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                final EntityValue payment = value instanceof EntityValue entity ? entity : null;
                final Map<String, Object> p = map(value);
                final String status = text(payment == null ? p.get("statusId") : payment.get("statusId"));
                final BigDecimal amount = payment == null ? decimal(p.get("amount")) : payment.getBigDecimal("amount");
                final String payee = payee(ec, text(payment == null ? p.get("toPartyId") : payment.get("toPartyId")));
                // Widths are 3+9+8+10+6+50+1; the amount goes through the BigDecimal overload of
                // cents, and void or cancelled status gives 'V', otherwise 'I'.
                final String line = bankNumber + leftPad(account, 9, '0') + leftPad(
                        text(payment == null ? p.get("paymentRefNum") : payment.get("paymentRefNum")), 8,
                        '0') + leftPad("PmntVoid".equals(status) ? "0" : cents(amount), 10, '0')
                        + ec.getL10n().format(payment == null ? p.get("effectiveDate") : payment.get("effectiveDate"), "MMddyy")
                        + rightPad(payee, 50, ' ') + ("PmntVoid".equals(status) || "PmntCancelled".equals(status) ? 'V' : 'I');
                if (line.length() != 87)
                    ec.getMessage().addError("Generated line does not have exactly 87 chars: " + line);
                out.append(line).append('\n');
            }
        }
        return Map.of("fileText", out.toString());
    }

    /**
     * Writes a CSV with a header row and CRLF line ends. It does not check the bank number and
     * uses the full account number.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> generateZionsBankCsv(final ExecutionContext ec) {
        final Map<String, Object> c = ec.getContext();
        final Map<String, Object> bank = map(c.get("bankAccount"));
        final String account = text(bank.get("accountNumber"));
        final StringBuilder out = new StringBuilder("Check Number,Amount,Date,Payee,Account,Void\r\n");
        final Object payments = c.get("paymentList");
        if (payments instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                final EntityValue payment = value instanceof EntityValue entity ? entity : null;
                final Map<String, Object> p = map(value);
                final String status = text(payment == null ? p.get("statusId") : payment.get("statusId"));
                final Object amount = payment == null ? p.get("amount") : payment.get("amount");
                final String date = ec.getL10n()
                        .format(payment == null ? p.get("effectiveDate") : payment.get("effectiveDate"), "MM/dd/yyyy");
                final String payee = payee(ec, text(payment == null ? p.get("toPartyId") : payment.get("toPartyId")));
                // The amount is formatted with the pattern "0.00" rather than converted to cents.
                out.append(csv(text(payment == null ? p.get("paymentRefNum") : payment.get("paymentRefNum")))).append(',')
                        .append(csv(ec.getL10n().format(amount, "0.00"))).append(',').append(csv(date)).append(',').append(csv(payee))
                        .append(',').append(csv(account)).append(',')
                        .append(csv(!"PmntVoid".equals(status) && !"PmntCancelled".equals(status) ? "N" : "V")).append("\r\n");
            }
        }
        return Map.of("fileText", out.toString());
    }

    /**
     * Writes an 80-character header and 80-character detail lines, with no trailer; the header
     * carries the total and entry count.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> generateWachoviaAr(final ExecutionContext ec) {
        final Map<String, Object> c = ec.getContext();
        final Map<String, Object> bank = map(c.get("bankAccount"));
        final String bankNo = text(bank.get("posPayBankNumber")), account0 = text(bank.get("accountNumber"));
        if (bankNo == null || bankNo.length() > 4)
            throw new IllegalArgumentException("Pos. Pay Bank Number must be set and 4 digits or less");
        String account = account0 == null ? "" : account0;
        if (account.length() > 13)
            account = account.substring(account.length() - 13);
        final StringBuilder out = new StringBuilder();
        final String total = leftPad(cents(c.get("debitAmountTotalWithCancels")), 12, '0');
        // Header widths are 20+4+13+12+5+26; it must be built before the account is cut again
        // below.
        final String header = "RECONCILIATIONHEADER" + leftPad(bankNo, 4, '0') + leftPad(account, 13, '0') + total
                + leftPad(text(c.get("entryCount")), 5, '0') + spaces(26);
        appendLine(ec, out, header);
        // Detail lines keep the last 10 digits but pad them back to 13, so the first three
        // characters are zeros.
        if (account.length() > 10)
            account = account.substring(account.length() - 10);
        final Object payments = c.get("paymentList");
        if (payments instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                final EntityValue payment = value instanceof EntityValue entity ? entity : null;
                final Map<String, Object> p = map(value);
                final String status = text(payment == null ? p.get("statusId") : payment.get("statusId"));
                final String payee = payee(ec, text(payment == null ? p.get("toPartyId") : payment.get("toPartyId")));
                // Widths are 13+10+10+8+1+30+8; void shows a zero amount, and void or cancelled
                // puts 'V' in the status column.
                final String line = leftPad(account, 13, '0')
                        + leftPad(text(payment == null ? p.get("paymentRefNum") : payment.get("paymentRefNum")), 10, '0')
                        + leftPad("PmntVoid".equals(status) ? "0"
                        : cents(payment == null ? p.get("amount") : payment.get("amount")), 10, '0')
                        + ec.getL10n().format(payment == null ? p.get("effectiveDate") : payment.get("effectiveDate"), "yyyyMMdd")
                        + (!"PmntVoid".equals(status) && !"PmntCancelled".equals(status) ? ' ' : 'V') + rightPad(cut(payee, 30), 30, ' ')
                        + spaces(8);
                appendLine(ec, out, line);
            }
        }
        return Map.of("fileText", out.toString());
    }

    /**
     * Writes an 80-character *03 header, one detail line per payment and an 80-character '&'
     * trailer.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> generateWellsFargoArp(final ExecutionContext ec) {
        final Map<String, Object> c = ec.getContext();
        final Map<String, Object> bank = map(c.get("bankAccount"));
        final String no = text(bank.get("posPayBankNumber"));
        String account = text(bank.get("accountNumber"));
        if (no == null || no.length() > 5)
            throw new IllegalArgumentException("Pos. Pay Bank Number must be set and 5 digits or less");
        if (account == null)
            account = "";
        if (account.length() > 15)
            account = account.substring(account.length() - 15);
        final StringBuilder out = new StringBuilder();
        // Header widths are 3+5+15+1+56, using the account trimmed to 15 digits before it is cut
        // to 10 for the detail lines.
        appendLine(ec, out, "*03" + leftPad(no, 5, '0') + leftPad(account, 15, '0') + "0" + spaces(56));
        if (account.length() > 10)
            account = account.substring(account.length() - 10);
        final Object values = c.get("paymentList");
        if (values instanceof Iterable<?> it) {
            for (Object value : it) {
                final EntityValue e = value instanceof EntityValue x ? x : null;
                final Map<String, Object> p = map(value);
                final String st = text(e == null ? p.get("statusId") : e.get("statusId")),
                        payee = payee(ec, text(e == null ? p.get("toPartyId") : e.get("toPartyId")));
                // Widths are 10+6+10+3+10+41; the transaction code is 430 for void, 370 for
                // cancelled and 320 otherwise.
                appendLine(ec, out, leftPad(text(e == null ? p.get("paymentRefNum") : e.get("paymentRefNum")), 10, '0')
                        + ec.getL10n().format(e == null ? p.get("effectiveDate") : e.get("effectiveDate"), "MMddyy")
                        + leftPad(account, 10, '0')
                        + ("PmntVoid".equals(st) ? "430" : "PmntCancelled".equals(st) ? "370" : "320")
                        + leftPad("PmntVoid".equals(st) ? "0"
                        : cents(e == null ? p.get("amount") : e.get("amount")), 10, '0') + rightPad(cut(payee, 41), 41, ' '));
            }
        }
        appendLine(ec, out, "&" + spaces(14) + leftPad(text(c.get("entryCount")), 5, '0') + spaces(3)
                + leftPad(cents(c.get("debitAmountTotalWithCancels")), 10, '0') + spaces(47));
        return Map.of("fileText", out.toString());
    }

    /**
     * Collects 240-character lines in a list, because the padding below needs the total line count
     * before anything is written.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> generateSunTrustCpr(final ExecutionContext ec) {
        final Map<String, Object> c = ec.getContext();
        final Map<String, Object> b = map(c.get("bankAccount"));
        final String no = text(b.get("posPayBankNumber")), a0 = text(b.get("accountNumber"));
        if (no == null || no.length() != 3)
            throw new IllegalArgumentException("Pos. Pay Bank Number must be set and 3 digits");
        String a = a0 == null ? "" : a0;
        if (a.length() > 10)
            a = a.substring(a.length() - 10);
        final List<String> lines = new ArrayList<>();
        // Header widths are 3+10+10+3+6+208.
        lines.add("*00" + leftPad(a, 10, '0') + spaces(10) + no + ec.getL10n().format(c.get("fileDate"), "MMddyy") + spaces(208));
        final Object values = c.get("paymentList");
        if (values instanceof Iterable<?> it) {
            for (Object value : it) {
                final EntityValue e = value instanceof EntityValue x ? x : null;
                final Map<String, Object> p = map(value);
                final String st = text(e == null ? p.get("statusId") : e.get("statusId")),
                        ref = text(e == null ? p.get("paymentRefNum") : e.get("paymentRefNum")),
                        date = ec.getL10n().format(e == null ? p.get("effectiveDate") : e.get("effectiveDate"), "MMddyy"),
                        acct = leftPad(a, 10, '0'),
                        amount = leftPad(cents(e == null ? p.get("amount") : e.get("amount")), 11, '0'),
                        payee = rightPad(cut(payee(ec, text(e == null ? p.get("toPartyId") : e.get("toPartyId"))), 40), 40, ' ');
                // Void or cancelled payments get a *26 line with no amount. Other payments get one
                // line holding a *10 part of 80 characters and a *61 part of 160.
                if ("PmntVoid".equals(st) || "PmntCancelled".equals(st))
                    lines.add("*26" + acct + leftPad(ref, 10, '0') + date + spaces(211));
                else
                    lines.add("*10" + acct + leftPad(ref, 10, '0') + amount + spaces(15) + "111111111" + spaces(22) + "*61" + acct
                            + leftPad(ref, 10, '0') + amount + payee + spaces(6) + spaces(80));
            }
        }
        // Uses debitAmountTotal, not the WithCancels total used by the other layouts.
        final String total = leftPad(cents(c.get("debitAmountTotal")), 11, '0');
        lines.add("*98" + leftPad(a, 10, '0') + "999999999801" + leftPad(Long.toString(((Number) c.getOrDefault("entryCount", 0L)).longValue() + 2),
                9, '0') + total + spaces(195));
        lines.add("*99" + leftPad(a, 10, '0') + "999999999901"
                + leftPad(Long.toString(((Number) c.getOrDefault("entryCount", 0L)).longValue() + 3), 9, '0') + total + spaces(195));
        // fill the file with blank lines up to a multiple of 113 lines
        while (lines.size() % 113 != 0)
            lines.add(spaces(240));
        final StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Checked after padding, so the blank fill lines are checked as well.
            if (line.length() != 240)
                ec.getMessage().addError("Generated line does not have exactly 240 chars: " + line);
            out.append(line).append('\n');
        }
        return Map.of("fileText", out.toString());
    }

    /**
     * Returns an empty string for a missing id or party. A non-empty firstName gives first and
     * last name; otherwise the organization name is used. The cut to 43 characters fits the Bank
     * of America payee field, and other layouts cut further.
     */
    private static String payee(final ExecutionContext ec, final String partyId) {
        if (partyId == null || partyId.isEmpty())
            return "";
        final EntityValue party = ec.getEntity().find("mantle.party.PartyDetail").condition("partyId", partyId).one();
        if (party == null)
            return "";
        final String first = text(party.get("firstName"));
        final String name = first != null && !first.isEmpty() ? first + " " + text(party.get("lastName")) : text(party.get("organizationName"));
        return (name == null ? "" : name.substring(0, Math.min(43, name.length())));
    }

    /**
     * Leaves shorter values unchanged; used to cap payee length before right padding.
     */
    private static String cut(final String value, final int size) {
        return value.length() > size ? value.substring(0, size) : value;
    }

    /**
     * A wrong length only adds an error message; the line is still appended with a '\n' ending.
     */
    private static void appendLine(final ExecutionContext ec, final StringBuilder out, final String line) {
        if (line.length() != 80)
            ec.getMessage().addError("Generated line does not have exactly 80 chars: " + line);
        out.append(line).append('\n');
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(final Object value) {
        // Anything that is not a Map yields an empty map, so lookups on it return null.
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private static BigDecimal decimal(final Object value) {
        // Non-BigDecimal values are parsed from toString, so a non-numeric string throws
        // NumberFormatException.
        return value == null ? null : value instanceof BigDecimal b ? b : new BigDecimal(value.toString());
    }

    private static String cents(final Object value) {
        final BigDecimal amount = decimal(value);
        // A null amount gives "0", which callers left-pad with zeros.
        return amount == null ? "0" : Long.toString(amount.movePointRight(2).longValue());
    }

    /**
     * Chosen by overload resolution when the argument is typed BigDecimal; same truncation as the
     * Object version.
     */
    private static String cents(final BigDecimal value) {
        return value == null ? "0" : Long.toString(value.movePointRight(2).longValue());
    }

    private static String csv(final String value) {
        if (value == null)
            return "";
        // Quotes a value containing a comma, quote or newline and doubles inner quotes, e.g. He
        // said "hi" becomes "He said ""hi""".
        return value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    private static String text(final Object value) {
        // Keeps null as null so callers can test for a missing value.
        return value == null ? null : String.valueOf(value);
    }

    private static String leftPad(final String value0, final int size, final char fill) {
        final String value = value0 == null ? "" : value0;
        // Never truncates: leftPad("42", 5, '0') gives "00042", but a value longer than size comes
        // back whole, and the line-length check then reports it.
        return spaces(Math.max(0, size - value.length())).replace(' ', fill) + value;
    }

    private static String rightPad(final String value0, final int size, final char fill) {
        final String value = value0 == null ? "" : value0;
        // Pads on the right and, like leftPad, never truncates; null is treated as empty.
        return value + spaces(Math.max(0, size - value.length())).replace(' ', fill);
    }

    private static String spaces(final int count) {
        // A negative count gives an empty string, which keeps the padding helpers from failing on
        // long values.
        return " ".repeat(Math.max(0, count));
    }
}
