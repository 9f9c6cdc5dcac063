/*
 * Imports a BAI version 2 file into a bank payment method. It looks up the BankAccount and
 * PaymentMethod, parses the text with Bai2TransactionParser against the account's routing and
 * account numbers, and reports parser errors as messages. For a valid statement, each transaction
 * becomes a PaymentMethodTrans with a sequenced fitId. Status codes 015 and 045 supply the ledger
 * and available balances, which are written only when the statement date is later than the stored
 * balanceDate. postedDate rescans the raw text with Bai2Parser to find that date.
 */
package org.cyrono.impl.service.mantle.account;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.util.Bai2Parser;
import org.cyrono.util.Bai2TransactionParser;

/** BAI version 2 transaction import. */
public final class BaiServicesJava {
    private BaiServicesJava() {}

    public static Map<String, Object> importBaiVersion2(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        String paymentMethodId = text(c.get("paymentMethodId"));
        String baiString = text(c.get("baiString"));
        EntityValue bankAccount = ec.getEntity().find("mantle.account.method.BankAccount")
            .condition("paymentMethodId", paymentMethodId).one();
        EntityValue paymentMethod = ec.getEntity().find("mantle.account.method.PaymentMethod")
            .condition("paymentMethodId", paymentMethodId).one();
        // Without a BankAccount the import creates nothing and returns no total.
        if (bankAccount == null || baiString == null) return Map.of();

        Bai2TransactionParser.Result statement = Bai2TransactionParser.parse(
            baiString, text(bankAccount.get("routingNumber")), text(bankAccount.get("accountNumber")));
        for (String error : statement.errors()) ec.getMessage().addError(error);
        // Errors are added before this check, so the caller sees them even when nothing is
        // imported.
        if (!statement.valid()) return Map.of();

        // The posted date comes from the first group header record that has both date and time.
        Timestamp balanceDate = postedDate(ec, baiString);
        for (Bai2TransactionParser.Transaction transaction : statement.transactions()) {
            Map<String, Object> params = new HashMap<>();
            params.put("paymentMethodId", paymentMethodId);
            params.put("postedDate", balanceDate);
            params.put("transCode", transaction.code());
            params.put("transType", transaction.type());
            params.put("transAmount", transaction.amount());
            if (transaction.reference() != null) params.put("refNumber", transaction.reference());
            if (transaction.checkNumber() != null && !transaction.checkNumber().isEmpty()) {
                params.put("checkNumber", transaction.checkNumber());
            }
            if (transaction.memo() != null) params.put("transMemo", transaction.memo());
            // fitId comes from a sequence keyed by payment method, so each payment method numbers
            // its transactions separately.
            params.put("fitId", ec.getEntity().sequencedIdPrimary(
                "mantle.account.method.PaymentMethodTrans." + paymentMethodId, 1L, 10L));
            ec.getService().sync().name("create#mantle.account.method.PaymentMethodTrans")
                .parameters(params).call();
        }

        Map<String, Object> balanceParams = new HashMap<>();
        balanceParams.put("paymentMethodId", paymentMethodId);
        balanceParams.put("ledgerBalance", statement.statusCodes().get("015"));
        balanceParams.put("availableBalance", statement.statusCodes().get("045"));
        balanceParams.put("balanceDate", balanceDate);
        // A stored balanceDate that is missing or not a Date allows the update; otherwise the new
        // date must be strictly later, so re-importing the same statement leaves balances
        // unchanged.
        if (paymentMethod != null && balanceDate != null) {
            Object oldDate = paymentMethod.get("balanceDate");
            if (!(oldDate instanceof Date) || balanceDate.after((Date) oldDate)) {
                ec.getService().sync()
                    .name("mantle.account.PaymentMethodServices.update#PaymentMethodMutable")
                    .parameters(balanceParams).call();
            }
        }
        return Map.of("transactionTotalAmount", statement.transactionTotal());
    }

    private static Timestamp postedDate(ExecutionContext ec, String baiString) {
        for (Bai2Parser.Record record : Bai2Parser.parse(baiString)) {
            // Only group header records (code 02) with both field 4 and field 5 filled qualify;
            // the first match wins.
            if (!"02".equals(record.code()) || record.field(4).isEmpty() || record.field(5).isEmpty()) continue;
            // Joins the two fields with a space to fit the yyMMdd HHmm pattern.
            return ec.getL10n().parseTimestamp(record.field(4) + " " + record.field(5), "yyMMdd HHmm");
        }
        return null;
    }

    /**
     * Null stays null rather than becoming "null", which lets importBaiVersion2 test baiString for
     * null.
     */
    private static String text(Object value) { return value == null ? null : String.valueOf(value); }
}
