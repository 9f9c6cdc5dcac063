/*
 * Tests Bai2TransactionParser.parse on BAI2 bank statements, checking transactions, status
 * amounts, totals and validation errors. The file has header and trailer records for the file, the
 * group and each account, with 16 transaction records and 88 continuation records between them.
 * The parser checks the routing and account numbers given to it against the file, and checks each
 * account's trailer against its own records. It also reads where the memo starts according to each
 * record's funds type. The parse result reports whether it is valid, along with a list of errors,
 * the transactions, the amounts for each status code, and the transaction total.
 */
package org.cyrono.util;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.*;

class Bai2TransactionParserTest {
    /**
     * Amounts are in cents. The account trailer 1750 equals the status amount 500 plus the
     * transaction amounts 1000 and 250, which is why the trailer control passes.
     */
    private static final String FILE = String.join("\r\n",
            "01,SENDER,RECEIVER,261214,1200,1,,,2/",
            "02,RECEIVER,021000021,1,261214,,USD,2/",
            "03,123456789,USD,010,500,,/",
            "16,108,1000,Z,REF1,,Deposit",
            "88,more memo",
            "16,475,250,Z,REF2,1001,/",
            "49,1750,4/",
            "98,1750,1,6/",
            "99,1750,1,8/");

    @Test
    void parsesTransactionsStatusesAndControlTotals() {
        Bai2TransactionParser.Result result = Bai2TransactionParser.parse(FILE, "021000021", "123456789");
        assertTrue(result.valid(), result.errors().toString());
        assertEquals(2, result.transactions().size());
        Bai2TransactionParser.Transaction credit = result.transactions().get(0);
        assertEquals("PMTT_CREDIT", credit.type());
        assertEquals(new BigDecimal("10.00"), credit.amount());
        assertEquals("REF1", credit.reference());
        // The 88 continuation record is appended to the memo of the transaction before it, joined
        // with a space.
        assertEquals("Deposit more memo", credit.memo());
        Bai2TransactionParser.Transaction check = result.transactions().get(1);
        // Type 475 is a debit, so 250 cents becomes -2.50. Its sixth field is read as the check
        // number.
        assertEquals(new BigDecimal("-2.50"), check.amount());
        assertEquals("1001", check.checkNumber());
        // The trailing "/" after the check number leaves no memo, so the memo is null.
        assertNull(check.memo());
        assertEquals(new BigDecimal("5.00"), result.statusCodes().get("010"));
        // The total is 10.00 plus 2.50. Debits count by their absolute value and the status amount
        // is left out.
        assertEquals(new BigDecimal("12.50"), result.transactionTotal());
    }

    @Test
    void checksEachAccountAgainstItsOwnControlAndReadsTheMemoAfterTheReferences() {
        // Each account has its own trailer, so the control check must total each account on its
        // own, not across the whole file.
        String file = String.join("\r\n",
                "01,SENDER,RECEIVER,261214,1200,1,,,2/",
                "02,RECEIVER,021000021,1,261214,,USD,2/",
                "03,111,USD,/",
                "16,108,1000,Z,REF1,,/",
                "49,1000,3/",
                "03,222,USD,/",
                "16,108,500,V,261214,,REF2,,Wire in",
                "49,500,3/",
                "98,1500,2,8/",
                "99,1500,1,10/");
        Bai2TransactionParser.Result result = Bai2TransactionParser.parse(file, null, null);
        assertTrue(result.valid(), result.errors().toString());
        // The total of 15.00 is the 10.00 from account 111 plus the 5.00 from account 222.
        assertEquals(new BigDecimal("15.00"), result.transactionTotal());
        assertEquals("REF2", result.transactions().get(1).reference());
        assertEquals("Wire in", result.transactions().get(1).memo());
    }

    @Test
    void reportsRoutingAndControlErrors() {
        assertEquals("originator routing number mismatch",
                Bai2TransactionParser.parse(FILE, "OTHER", null).errors().get(0));
        assertEquals("control sum mismatch",
                Bai2TransactionParser.parse(FILE.replace("49,1750", "49,1700"), null, null).errors().get(0));
        // A line with no record code before its first comma is rejected by the lower-level parser
        // with an exception, not reported in an error list.
        assertThrows(IllegalArgumentException.class, () -> Bai2Parser.parse(",x"));
    }
}
