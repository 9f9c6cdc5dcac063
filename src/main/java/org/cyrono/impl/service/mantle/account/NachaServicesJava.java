/*
 * Builds NACHA ACH files from a bank-account payment method's pending payments, and applies NACHA
 * return and change records back to payments. generateNachaFile checks the bank account's NACHA
 * settings, finds authorized ACH payments not yet in a file, and creates a PaymentMethodFile
 * record. It then calls the private generateNachaFileContent to render 94-character records and
 * totals, links each rendered payment to the file and marks it delivered. The public
 * generateNachaFileContent overload builds the same text from context values alone.
 * importNachaReturn parses entry and addenda records and records a gateway response and new status
 * for each matched payment.
 */
package org.cyrono.impl.service.mantle.account;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;

public final class NachaServicesJava {
    /**
     * Accepts both LF and CRLF line endings in imported files. Empty trailing pieces are dropped
     * by split.
     */
    private static final Pattern LINE_END = Pattern.compile("\\r?\\n");

    private NachaServicesJava() {
    }

    /**
     * Stops early with an empty map when the method has no BankAccount, no matching payments, any
     * validation error, or no payment survives rendering. Errors are added to the message facade
     * rather than thrown.
     */
    public static Map<String, Object> generateNachaFile(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object paymentMethodId = ctx.get("paymentMethodId");
        EntityValue paymentMethod = ec.getEntity().find("mantle.account.method.PaymentMethod")
                .condition("paymentMethodId", paymentMethodId).one();
        EntityValue bankAccount = ec.getEntity().find("mantle.account.method.BankAccount")
                .condition("paymentMethodId", paymentMethodId).one();
        if (bankAccount == null) {
            ec.getMessage().addError("Payment method " + paymentMethodId + " is not a bank account");
            return Map.of();
        }

        // A Boolean in context wins; otherwise newlines are on unless the bank account stores "N",
        // while offset records are off unless it stores "Y".
        boolean addNewLine = ctx.get("addNewLine") instanceof Boolean b ?
                b.booleanValue() : !"N".equals(bankAccount.get("nachaAddNewLine"));
        boolean addOffsetRecord = ctx.get("addOffsetRecord") instanceof Boolean b ?
                b.booleanValue() : "Y".equals(bankAccount.get("nachaAddOffsetRecord"));

        // The offset entry posts to this internal account, so its account and 9-character routing
        // number are checked only when offsets are wanted.
        if (addOffsetRecord) {
            if (empty(bankAccount.get("accountNumber")))
                ec.getMessage().addError("Account Number is missing on internal Bank Account (ID " + paymentMethodId + ")");
            if (text(bankAccount.get("routingNumber")).length() != 9)
                ec.getMessage().addError("Routing Number is not 9 characters on internal Bank Account (ID " + paymentMethodId + ")");
        }

        // No fromDate means no lower bound; thruDate defaults to now, so future-dated payments
        // wait for a later run.
        Timestamp fromDate = ctx.get("fromDate") instanceof Timestamp ts ? ts : null;
        Timestamp thruDate = ctx.get("thruDate") instanceof Timestamp ts ?
                ts : ec.getUser().getNowTimestamp();
        List<EntityValue> originalPayments = findPayments(ec, paymentMethod, paymentMethodId, fromDate, thruDate);
        if (originalPayments.isEmpty()) {
            ec.getMessage().addMessage("No pending ACH payments found for payment method [" + paymentMethodId + "]");
            return Map.of();
        }

        // Counts files already created for this method within the user's current day. The count is
        // taken before this run's file exists, so the first file of the day gets modifier 0 and
        // the 36th gets Z. A higher count cannot be expressed in the single header character.
        List<Timestamp> todayRange = ec.getUser().getPeriodRange("day", "0");
        long fileCount = ec.getEntity().find("mantle.account.method.PaymentMethodFile")
                .condition("paymentMethodId", paymentMethodId)
                .condition("fileDate", EntityCondition.GREATER_THAN_EQUAL_TO, todayRange.get(0))
                .condition("fileDate", EntityCondition.LESS_THAN_EQUAL_TO, todayRange.get(1))
                .count();
        if (fileCount > 35) ec.getMessage().addError(
                "More than 35 files not allowed in one day due to NACHA File ID Modifier limits (payment method [" +
                        paymentMethodId + "]), found " + fileCount);

        String immediateDestination = text(bankAccount.get("nachaImmedDest"));
        String immediateOrigin = text(bankAccount.get("nachaImmedOrig"));
        // Each name falls back from the NACHA-specific field to a general one: the bank name for
        // the destination, and the payment method's company name for the origin.
        String immediateDestinationName = first(bankAccount.get("nachaImmedDestName"), bankAccount.get("bankName"));
        String immediateOriginName = first(bankAccount.get("nachaImmedOrigName"),
                paymentMethod == null ? null : paymentMethod.get("companyNameOnAccount"));
        String companyName = text(bankAccount.get("nachaCompanyName"));
        if (empty(companyName) && paymentMethod != null) {
            companyName = text(paymentMethod.get("companyNameOnAccount"));
            // Only the fallback name is cut to 16 characters; an overlong nachaCompanyName is left
            // as is and reported by requireLength below.
            if (companyName.length() > 16) companyName = companyName.substring(0, 16);
        }
        String discretionaryData = text(bankAccount.get("nachaDiscrData"));
        String companyId = text(bankAccount.get("nachaCompanyId"));
        String entryDescription = first(ctx.get("nachaEntryDescription"), bankAccount.get("nachaEntryDescription"));
        // Without an explicit ODFI ID the first 8 characters of the immediate destination are
        // used, e.g. "123456789" gives "12345678".
        String odfiId = first(bankAccount.get("nachaOdfiId"), immediateDestination.substring(0, Math.min(8, immediateDestination.length())));

        // Every check runs before returning, so the user sees all bad fields at once. The padding
        // helpers never truncate, so an overlong value would otherwise yield a record that is not
        // 94 characters.
        requireLength(ec, immediateDestination, 9, 10, "NACHA Immediate Destination field");
        requireLength(ec, immediateOrigin, 9, 10, "NACHA Immediate Origin field");
        requireLength(ec, immediateDestinationName, 1, 23, "NACHA Immediate Destination Name field");
        requireLength(ec, immediateOriginName, 1, 23, "NACHA Immediate Origin Name field");
        requireLength(ec, companyName, 1, 16, "NACHA Company Name field");
        requireLength(ec, discretionaryData, 0, 20, "NACHA Discretionary Data field");
        requireLength(ec, companyId, 1, 10, "NACHA Company ID field");
        requireLength(ec, entryDescription, 1, 10, "NACHA Entry Description field");
        requireLength(ec, odfiId, 1, 8, "NACHA Originating DFI ID");
        if (ec.getMessage().hasError()) return Map.of();

        Timestamp fileDate = ctx.get("fileDate") instanceof Timestamp ts ? ts : ec.getUser().getNowTimestamp();
        Object effectiveEntryDate = ctx.get("effectiveEntryDate");
        // When no effective entry date is given, the NextBusinessDaySeed service is asked for one
        // based on the file date.
        if (effectiveEntryDate == null) {
            Map<String, Object> nextDay = ec.getService().sync()
                    .name("mantle.work.EventServices.internal#NextBusinessDaySeed")
                    .parameters(fields("startDate", new Date(fileDate.getTime()))).call();
            effectiveEntryDate = nextDay == null ? null : nextDay.get("nextDayDate");
        }
        String fileTypeEnumId = first(ctx.get("fileTypeEnumId"), "PmftNacha");
        // The file record is created before rendering so its ID is available for linking payments.
        // If rendering then yields no payments, the method returns without linking any payments to
        // it.
        Map<String, Object> createResult = ec.getService().sync()
                .name("create#mantle.account.method.PaymentMethodFile")
                .parameters(fields("paymentMethodId", paymentMethodId, "fileTypeEnumId", fileTypeEnumId, "fileDate", fileDate))
                .call();
        Object paymentMethodFileId = createResult == null ? null : createResult.get("paymentMethodFileId");
        if (ec.getMessage().hasError() || paymentMethodFileId == null) return Map.of();

        Map<String, Object> generated = generateNachaFileContent(ec, paymentMethod, bankAccount, originalPayments,
                fileDate, effectiveEntryDate, addNewLine, addOffsetRecord, (int) fileCount, immediateDestinationName,
                immediateOriginName, companyName, discretionaryData, entryDescription, odfiId);
        // Only payments that passed every per-payment check are returned here; skipped ones keep
        // their status and stay unlinked, so a later run picks them up again.
        List<EntityValue> payments = (List<EntityValue>) generated.getOrDefault("paymentList", List.of());
        if (payments.isEmpty()) {
            ec.getMessage().addError("No valid payments found for NACHA file, not generating");
            return Map.of();
        }
        // Each payment is tagged with the file ID and moved to PmntDelivered, so the find in
        // commonPaymentFind no longer matches it. Processing stops at the first error.
        for (EntityValue payment : payments) {
            payment.set("paymentMethodFileId", paymentMethodFileId);
            payment.update();
            ec.getService().sync().name("update#mantle.account.payment.Payment")
                    .parameters(fields("paymentId", payment.get("paymentId"), "statusId", "PmntDelivered")).call();
            if (ec.getMessage().hasError()) return Map.of();
        }

        // Reloads the created file record to store the rendered text and the totals, which include
        // any offset entry.
        EntityValue paymentMethodFile = ec.getEntity().find("mantle.account.method.PaymentMethodFile")
                .condition("paymentMethodFileId", paymentMethodFileId).one();
        if (paymentMethodFile != null) {
            paymentMethodFile.set("entryCount", generated.get("entryCount"));
            paymentMethodFile.set("debitAmountTotal", generated.get("debitAmountTotal"));
            paymentMethodFile.set("creditAmountTotal", generated.get("creditAmountTotal"));
            paymentMethodFile.set("fileText", generated.get("fileText"));
            paymentMethodFile.update();
        }

        // Sending requires a PaymentMethodFileType for this method and file type with both a
        // message type and a remote system. Otherwise the file is still kept and only a "danger"
        // message is shown.
        if (Boolean.TRUE.equals(ctx.get("produceSystemMessage"))) {
            EntityValue type = ec.getEntity().find("mantle.account.method.PaymentMethodFileType")
                    .condition("paymentMethodId", paymentMethodId)
                    .condition("fileTypeEnumId", fileTypeEnumId).one();
            if (type == null || empty(type.get("systemMessageTypeId")) || empty(type.get("systemMessageRemoteId"))) {
                ec.getMessage().addMessage("Not sending file " + paymentMethodFileId +
                        ", no message type or remote system configured for payment method " + paymentMethodId +
                        " and file type " + fileTypeEnumId, "danger");
            } else {
                ec.getService().sync().name("mantle.account.PaymentMethodServices.produce#PaymentMethodFileSystemMessage")
                        .parameters(fields("paymentMethodFileId", paymentMethodFileId)).call();
            }
        }
        return fields("paymentMethodFileId", paymentMethodFileId, "fileText", generated.get("fileText"));
    }

    /**
     * Reads every input from context without the validation or defaults of generateNachaFile.
     * Missing booleans mean false, a missing fileCount means modifier 0, and the payment list
     * defaults to empty.
     */
    public static Map<String, Object> generateNachaFileContent(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<EntityValue> payments = ctx.get("originalPaymentList") instanceof List<?> list ?
                (List<EntityValue>) list : List.of();
        return generateNachaFileContent(ec, (EntityValue) ctx.get("paymentMethod"),
                (EntityValue) ctx.get("bankAccount"), payments, (Timestamp) ctx.get("fileDate"),
                ctx.get("effectiveEntryDate"), Boolean.TRUE.equals(ctx.get("addNewLine")),
                Boolean.TRUE.equals(ctx.get("addOffsetRecord")),
                ctx.get("fileCount") instanceof Number n ? n.intValue() : 0,
                text(ctx.get("nachaImmedDestName")), text(ctx.get("nachaImmedOrigName")),
                text(ctx.get("nachaCompanyName")), text(ctx.get("nachaDiscrData")),
                text(ctx.get("nachaEntryDescription")), text(ctx.get("nachaOdfiId")));
    }

    /**
     * Renders records in order: file header (1), one batch header (5), entries (6), optional
     * offset entry, batch control (8), file control (9), then filler lines. Payments failing a
     * check get a "danger" message and are skipped rather than failing the file. Callers must have
     * validated field lengths, since padding never truncates.
     */
    private static Map<String, Object> generateNachaFileContent(ExecutionContext ec, EntityValue paymentMethod,
            EntityValue bankAccount, List<EntityValue> originalPayments, Timestamp fileDate,
            Object effectiveEntryDate, boolean addNewLine, boolean addOffsetRecord, int fileCount,
            String immediateDestinationName, String immediateOriginName, String companyName,
            String discretionaryData, String entryDescription, String odfiId) {
        List<String> lines = new ArrayList<>();
        String immediateDestination = text(bankAccount.get("nachaImmedDest"));
        String immediateOrigin = text(bankAccount.get("nachaImmedOrig"));
        // Maps the count to one base-36 character, uppercased: 0 gives "0", 10 gives "A", 35 gives
        // "Z".
        String modifier = Character.toString(Character.toUpperCase(Character.forDigit(fileCount, 36)));
        // The date and time fields come from fileDate in yyMMdd and HHmm form. The names are
        // uppercased and padded to 23 characters each, and the line ends with 8 blank characters.
        lines.add("101" + padLeft(immediateDestination, 10, ' ') + padLeft(immediateOrigin, 10, ' ') +
                ec.getL10n().format(fileDate, "yyMMdd") + ec.getL10n().format(fileDate, "HHmm") +
                modifier + "094101" + padRight(immediateDestinationName.toUpperCase(Locale.ROOT), 23, ' ') +
                padRight(immediateOriginName.toUpperCase(Locale.ROOT), 23, ' ') + spaces(8));
        // The batch header ends with the ODFI ID and batch number 1, padded to 7 digits as
        // "0000001". The same batch number appears in the batch control record.
        lines.add("5200" + padRight(companyName.toUpperCase(Locale.ROOT), 16, ' ') +
                padRight(discretionaryData.toUpperCase(Locale.ROOT), 20, ' ') +
                padRight(text(bankAccount.get("nachaCompanyId")).toUpperCase(Locale.ROOT), 10, ' ') +
                "PPD" + padRight(entryDescription.toUpperCase(Locale.ROOT), 10, ' ') +
                padRight(ec.getL10n().format(fileDate, "MMM dd").toUpperCase(Locale.ROOT), 6, ' ') +
                ec.getL10n().format(effectiveEntryDate, "yyMMdd") + spaces(3) + "1" + padRight(odfiId, 8, ' ') +
                padLeft("1", 7, '0'));

        long routingNumberSum = 0;
        int entryCount = 0;
        BigDecimal debitAmountTotal = BigDecimal.ZERO;
        BigDecimal creditAmountTotal = BigDecimal.ZERO;
        List<EntityValue> paymentList = new ArrayList<>();
        for (EntityValue payment : originalPayments) {
            // A payment is outgoing when the sender is this method's owner. The other side's
            // method is then the destination, otherwise the source.
            boolean outgoing = equals(payment.get("fromPartyId"), paymentMethod.get("ownerPartyId"));
            Object otherPaymentMethodId = outgoing ? payment.get("toPaymentMethodId") : payment.get("paymentMethodId");
            EntityValue otherPaymentMethod = ec.getEntity().find("mantle.account.method.PaymentMethod")
                    .condition("paymentMethodId", otherPaymentMethodId).one();
            EntityValue otherBankAccount = ec.getEntity().find("mantle.account.method.BankAccount")
                    .condition("paymentMethodId", otherPaymentMethodId).one();
            if (otherBankAccount == null) {
                danger(ec, "No Bank Account for payment method " + otherPaymentMethodId + " on payment " + payment.get("paymentId"));
                continue;
            }
            String routingNumber = text(otherBankAccount.get("routingNumber"));
            if (routingNumber.length() != 9) {
                danger(ec, "Routing Number is not 9 characters on Bank Account for payment method " + otherPaymentMethodId + " on payment " + payment.get("paymentId"));
                continue;
            }
            String accountNumber = text(otherBankAccount.get("accountNumber"));
            if (accountNumber.isEmpty()) {
                danger(ec, "Account Number is missing on Bank Account for payment method " + otherPaymentMethodId + " on payment " + payment.get("paymentId"));
                continue;
            }
            // Account numbers longer than the 17-character field are cut to their first 17
            // characters.
            if (accountNumber.length() > 17) accountNumber = accountNumber.substring(0, 17);

            BigDecimal amount = payment.getBigDecimal("amount");
            // Amounts with more than two decimals are rejected rather than rounded. 12.5 (or the
            // stored 12.5000) becomes "1250", while 12.345 is skipped.
            if (amount == null || amount.stripTrailingZeros().scale() > 2) {
                danger(ec, "Amount " + (amount == null ? null : amount.toPlainString()) + " must be specified and have no more than 2 decimal digits on payment " + payment.get("paymentId"));
                continue;
            }
            String amountText;
            try {
                // After the scale check the shift always gives a whole number, so the exception
                // here covers only values too large for a long.
                amountText = Long.toString(amount.movePointRight(2).longValueExact());
            } catch (ArithmeticException e) {
                danger(ec, "Amount " + amount.toPlainString() + " is invalid for NACHA transactions on payment " + payment.get("paymentId"));
                continue;
            }
            // Ten digits of cents caps one entry at 99999999.99.
            if (amountText.length() > 10) {
                danger(ec, "Amount " + amount.toPlainString() + " is too big for NACHA transactions on payment " + payment.get("paymentId"));
                continue;
            }

            // The entry hash adds the first 8 routing digits of every entry, offset included.
            routingNumberSum += Long.parseLong(routingNumber.substring(0, 8));
            // Outgoing payments are credits to the other party and incoming ones are debits. This
            // matches the transaction codes chosen below.
            if (outgoing) creditAmountTotal = creditAmountTotal.add(amount);
            else debitAmountTotal = debitAmountTotal.add(amount);

            Object otherPartyId = outgoing ? payment.get("toPartyId") : payment.get("fromPartyId");
            EntityValue otherParty = ec.getEntity().find("mantle.party.PartyDetail")
                    .condition("partyId", otherPartyId).one();
            String individualId = text(payment.get("paymentId"));
            // The field holds 15 characters. A longer ID becomes X plus its first 14 characters,
            // e.g. "PAY1234567890ABCDE" gives "XPAY1234567890A". updateReturnPayment relies on
            // this form when reading returns.
            if (individualId.length() > 15) individualId = "X" + individualId.substring(0, 14);
            // The name comes from the other method's first and last name, then its company name,
            // then the party's first and last name, then its organization name, and is cut to 22
            // characters.
            String individualName = otherPaymentMethod == null ? "" :
                    text(otherPaymentMethod.get("firstNameOnAccount"));
            if (!individualName.isEmpty())
                individualName = individualName + " " + text(otherPaymentMethod.get("lastNameOnAccount"));
            else if (otherPaymentMethod != null) individualName = text(otherPaymentMethod.get("companyNameOnAccount"));
            if (individualName.isEmpty() && otherParty != null) {
                individualName = text(otherParty.get("firstName"));
                if (!individualName.isEmpty()) individualName = individualName + " " + text(otherParty.get("lastName"));
                else individualName = text(otherParty.get("organizationName"));
            }
            if (individualName.length() > 22) individualName = individualName.substring(0, 22);

            // Counting happens only after all checks pass, so sequence numbers in trace numbers
            // stay contiguous across skipped payments.
            entryCount++;
            paymentList.add(payment);
            // Savings accounts get codes 32 or 37 and every other type gets 22 or 27; outgoing
            // picks the first of each pair.
            String transactionCode = "BatSavings".equals(otherBankAccount.get("typeEnumId")) ?
                    (outgoing ? "32" : "37") : (outgoing ? "22" : "27");
            // The entry ends with two blank characters and addenda indicator 0, then a trace
            // number of the ODFI ID plus the entry sequence. Entry.java reads the amount and ID
            // back at offsets 29 and 39.
            lines.add("6" + transactionCode + routingNumber.substring(0, 8) +
                    routingCheckDigit(routingNumber) + padRight(accountNumber, 17, ' ') +
                    padLeft(amountText, 10, '0') + padRight(individualId.toUpperCase(Locale.ROOT), 15, ' ') +
                    padRight(individualName.toUpperCase(Locale.ROOT), 22, ' ') + "  0" +
                    padRight(odfiId, 8, ' ') + padLeft(Integer.toString(entryCount), 7, '0'));
        }

        // Adds one entry on the company's own account that balances the batch. E.g. credits 100.00
        // and debits 30.00 give a debit offset (27) of 70.00, making both totals 100.00. Equal
        // totals add no offset line.
        if (addOffsetRecord) {
            String routingNumber = text(bankAccount.get("routingNumber"));
            String accountNumber = text(bankAccount.get("accountNumber"));
            if (accountNumber.length() > 17) accountNumber = accountNumber.substring(0, 17);
            BigDecimal netCredit = creditAmountTotal.subtract(debitAmountTotal);
            if (netCredit.signum() != 0) {
                boolean netDebit = netCredit.signum() < 0;
                BigDecimal netAmount = netCredit.abs();
                if (netDebit) creditAmountTotal = creditAmountTotal.add(netAmount);
                else debitAmountTotal = debitAmountTotal.add(netAmount);
                routingNumberSum += Long.parseLong(routingNumber.substring(0, 8));
                entryCount++;
                lines.add("6" + (netDebit ? "22" : "27") + routingNumber.substring(0, 8) +
                        routingCheckDigit(routingNumber) + padRight(accountNumber, 17, ' ') +
                        padLeft(Long.toString(netAmount.movePointRight(2).longValueExact()), 10, '0') +
                        padRight("OFFSET", 15, ' ') + padRight(companyName.toUpperCase(Locale.ROOT), 22, ' ') +
                        "  0" + padRight(odfiId, 8, ' ') + padLeft(Integer.toString(entryCount), 7, '0'));
            }
        }

        // Only the low 10 digits of the hash fit, e.g. a sum of 12345678901 becomes "2345678901".
        String routingSum = Long.toString(routingNumberSum);
        if (routingSum.length() > 10) routingSum = routingSum.substring(routingSum.length() - 10);
        String debitText = Long.toString(debitAmountTotal.movePointRight(2).longValueExact());
        String creditText = Long.toString(creditAmountTotal.movePointRight(2).longValueExact());
        // Batch control repeats the entry count, hash and totals in cents, followed by the company
        // ID and the ODFI ID.
        lines.add("8200" + padLeft(Integer.toString(entryCount), 6, '0') +
                padLeft(routingSum, 10, '0') + padLeft(debitText, 12, '0') +
                padLeft(creditText, 12, '0') + padRight(text(bankAccount.get("nachaCompanyId")).toUpperCase(Locale.ROOT), 10, ' ') +
                spaces(19) + spaces(6) + padRight(odfiId, 8, ' ') + padLeft("1", 7, '0'));
        // Four fixed records plus the entries, rounded up to blocks of 10 lines. E.g. 3 entries
        // make 7 lines and 1 block, and 7 entries make 11 lines and 2 blocks. The loop after the
        // file control record fills the last block with lines of 94 nines.
        int blockCount = (entryCount + 4 + 9) / 10;
        lines.add("9" + padLeft("1", 6, '0') + padLeft(Integer.toString(blockCount), 6, '0') +
                padLeft(Integer.toString(entryCount), 8, '0') + padLeft(routingSum, 10, '0') +
                padLeft(debitText, 12, '0') + padLeft(creditText, 12, '0') + spaces(39));
        while (lines.size() % 10 != 0) lines.add("9".repeat(94));

        // Each record is 94 characters plus an optional newline. A wrong-length record is reported
        // but still written, and the caller then sees the error.
        StringBuilder fileText = new StringBuilder(95 * lines.size());
        for (String line : lines) {
            if (line.length() != 94) ec.getMessage().addError("Generated line does not have exactly 94 chars: " + line);
            fileText.append(line);
            if (addNewLine) fileText.append('\n');
        }
        return fields("fileText", fileText.toString(), "paymentList", paymentList,
                "entryCount", entryCount, "debitAmountTotal", debitAmountTotal,
                "creditAmountTotal", creditAmountTotal);
    }

    /**
     * Gathers both directions: payments this owner sends from the method to another method, and
     * payments it receives into the method from another method. The set drops any payment that
     * both queries return. The list is sorted by effective date with null dates first.
     */
    private static List<EntityValue> findPayments(ExecutionContext ec, EntityValue paymentMethod,
            Object paymentMethodId, Timestamp fromDate, Timestamp thruDate) {
        if (paymentMethod == null) return List.of();
        Set<EntityValue> payments = new LinkedHashSet<>();
        EntityList outgoing = commonPaymentFind(ec, fromDate, thruDate)
                .condition("fromPartyId", paymentMethod.get("ownerPartyId"))
                .condition("paymentMethodId", paymentMethodId)
                .condition("toPaymentMethodId", EntityCondition.NOT_EQUAL, null).list();
        EntityList incoming = commonPaymentFind(ec, fromDate, thruDate)
                .condition("toPartyId", paymentMethod.get("ownerPartyId"))
                .condition("toPaymentMethodId", paymentMethodId)
                .condition("paymentMethodId", EntityCondition.NOT_EQUAL, null).list();
        payments.addAll(outgoing);
        payments.addAll(incoming);
        List<EntityValue> sorted = new ArrayList<>(payments);
        sorted.sort(Comparator.comparing(value -> value.getTimestamp("effectiveDate"),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return sorted;
    }

    /**
     * Matches authorized ACH payments not yet placed in any file, with inclusive date bounds only
     * where given. The query is marked forUpdate.
     */
    private static EntityFind commonPaymentFind(ExecutionContext ec, Timestamp fromDate, Timestamp thruDate) {
        EntityFind find = ec.getEntity().find("mantle.account.payment.Payment").forUpdate(true)
                .condition("statusId", "PmntAuthorized")
                .condition("paymentInstrumentEnumId", "PiAch")
                .condition("paymentMethodFileId", null);
        if (fromDate != null)
            find.condition("effectiveDate", EntityCondition.GREATER_THAN_EQUAL_TO, fromDate);
        if (thruDate != null)
            find.condition("effectiveDate", EntityCondition.LESS_THAN_EQUAL_TO, thruDate);
        return find;
    }

    /**
     * Each type 6 record starts an entry and a following type 7 record attaches its addenda. Any
     * other record type, a new entry, or the end of input closes the current entry. Lines that are
     * not 94 characters add an error and are skipped, and the rest of the file is still processed.
     */
    public static Map<String, Object> importNachaReturn(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        String paymentMethodId = text(ctx.get("paymentMethodId"));
        String nachaText = text(ctx.get("nachaString"));
        Entry entry = null;
        for (String line : LINE_END.split(nachaText)) {
            if (line.length() != 94) {
                ec.getMessage().addError("Length of the line is incorrect. Perhaps the file is damaged or improperly formatted.");
                continue;
            }
            char type = line.charAt(0);
            if (type == '6') {
                if (entry != null) updateReturnPayment(ec, paymentMethodId, entry);
                entry = new Entry(line);
            } else if (type == '7' && entry != null) {
                // Only the last addenda after an entry is kept.
                entry.addenda = new Addenda(line);
            } else if (entry != null) {
                updateReturnPayment(ec, paymentMethodId, entry);
                entry = null;
            }
        }
        if (entry != null) updateReturnPayment(ec, paymentMethodId, entry);
        return Map.of();
    }

    private static void updateReturnPayment(ExecutionContext ec, String paymentMethodId, Entry entry) {
        // Entries without an addenda carry no return or change and are ignored.
        if (entry.addenda == null) return;
        String paymentId = entry.paymentId;
        // A leading X marks a shortened ID. The payment is looked up on this method by an ID
        // starting with the 14 chars after the X.
        if (paymentId != null && paymentId.startsWith("X")) {
            // An ID of 14 characters or fewer is used whole as the prefix.
            String suffix = paymentId.length() > 14 ? paymentId.substring(paymentId.length() - 14) : paymentId;
            EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                    .condition("paymentInstrumentEnumId", "PiAch")
                    .condition("paymentMethodId", paymentMethodId)
                    .condition("paymentId", EntityCondition.LIKE, suffix + "%").one();
            // No match leaves paymentId null, so the entry is silently skipped below.
            paymentId = payment == null ? null : text(payment.get("paymentId"));
        }
        if (paymentId == null) return;
        EntityValue payment = ec.getEntity().find("mantle.account.payment.Payment")
                .condition("paymentId", paymentId).one();
        if (payment == null) {
            ec.getMessage().addError("Payment " + paymentId + " not found");
            return;
        }
        // Addenda type 99 is a return and declines the payment. Any other type is looked up as a
        // change code and leaves the payment authorized.
        boolean returned = "99".equals(entry.addenda.code);
        EntityValue reason = ec.getEntity().find("cyrono.basic.Enumeration")
                .condition("enumTypeId", returned ? "ACHReturnCode" : "ACHChangeCode")
                .condition("enumCode", entry.addenda.reason).one();
        // The enumeration's description is preferred as the reason text, falling back to the
        // addenda's own information field.
        ec.getService().sync().name("create#mantle.account.method.PaymentGatewayResponse")
                .parameters(fields("paymentId", paymentId, "paymentMethodId", paymentMethodId,
                        "amount", entry.amount, "referenceNum", entry.addenda.trace,
                        "amountUomId", payment.get("amountUomId"), "reasonCode", entry.addenda.reason,
                        "reasonMessage", reason == null ? entry.addenda.info : reason.get("description")))
                .call();
        ec.getService().sync().name("update#mantle.account.payment.Payment")
                .parameters(fields("paymentId", paymentId,
                        "statusId", returned ? "PmntDeclined" : "PmntAuthorized")).call();
    }

    /**
     * With min 0 the message reads "not more than 20 characters"; otherwise "between 1 and 23
     * characters". An empty value fails any minimum above 0.
     */
    private static void requireLength(ExecutionContext ec, String value, int min, int max, String label) {
        if (value.length() < min || value.length() > max)
            ec.getMessage().addError(label + " (" + value + ") on Bank Account must be " +
                    (min == 0 ? "not more than " + max + " characters" : "between " + min + " and " + max + " characters"));
    }

    /**
     * A "danger" message is not an error, so per-payment problems do not trip the hasError checks
     * in generateNachaFile.
     */
    private static void danger(ExecutionContext ec, String message) {
        ec.getMessage().addMessage(message, "danger");
    }

    // ABA routing number check digit computed from the first 8 digits
    private static String routingCheckDigit(String routingNumber) {
        int sum = 0;
        String weights = "37137137";
        for (int i = 0; i < 8; i++)
            sum += Character.digit(routingNumber.charAt(i), 10) * Character.digit(weights.charAt(i), 10);
        // E.g. "12345678" weighs to 3+14+3+12+35+6+21+56 = 150, and (10 - 0) % 10 gives 0. The
        // entry records write this computed digit instead of the routing number's ninth character.
        return Integer.toString((10 - (sum % 10)) % 10);
    }

    private static boolean equals(Object left, Object right) {
        // Null-safe equality, true when both sides are null.
        return left == null ? right == null : left.equals(right);
    }

    private static boolean empty(Object value) {
        // Tests the string form, so any value printing as "" counts as empty.
        return value == null || value.toString().isEmpty();
    }

    private static String first(Object value, Object fallback) {
        // Returns value as text unless it is null or empty, then the fallback's text ("" if it is
        // null too).
        return empty(value) ? text(fallback) : text(value);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String padLeft(String value, int length, char fill) {
        // Never truncates: a value at or over length is returned unchanged.
        return value.length() >= length ? value : String.valueOf(fill).repeat(length - value.length()) + value;
    }

    private static String padRight(String value, int length, char fill) {
        return value.length() >= length ? value : value + String.valueOf(fill).repeat(length - value.length());
    }

    private static String spaces(int length) {
        return " ".repeat(length);
    }

    /**
     * Takes alternating String keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, and the LinkedHashMap keeps the argument order.
     */
    private static Map<String, Object> fields(Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) map.put((String) values[i], values[i + 1]);
        return map;
    }

    /**
     * Holds one entry record from an imported file until its addenda is known.
     */
    private static final class Entry {
        private final String paymentId;
        private final BigDecimal amount;
        private Addenda addenda;

        private Entry(String line) {
            // Columns 39-54 hold the individual ID and 29-39 the amount in cents, e.g.
            // "0000001250" gives 12.50. A non-numeric amount throws NumberFormatException.
            this.paymentId = line.substring(39, 54).trim();
            this.amount = new BigDecimal(line.substring(29, 39)).movePointLeft(2);
        }
    }

    private static final class Addenda {
        private final String code;
        private final String reason;
        private final String trace;
        private final String info;

        /**
         * The type code sits at 1-3 and the trace at 79-94. For types 99 and 98 a 3-character
         * reason follows at 3-6, with text at 35-79 or 35-64; any other type has no reason and its
         * text spans 3-83.
         */
        private Addenda(String line) {
            this.code = line.substring(1, 3);
            this.reason = code.equals("99") || code.equals("98") ? line.substring(3, 6) : "";
            this.trace = line.substring(79, 94);
            this.info = code.equals("99") ? line.substring(35, 79).trim() :
                    code.equals("98") ? line.substring(35, 64).trim() : line.substring(3, 83).trim();
        }
    }
}
