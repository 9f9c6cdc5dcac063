/*
 * Drives the ledger and payment services end to end through the REST test server. One group of
 * tests instead calls the service layer directly through an ExecutionContext taken from the
 * running application. A @BeforeAll creates four organization parties. accounting() builds a chart
 * of accounts and posting mappings on SOURCE once per run and copies them to ORG with
 * init#PartyAccountingConfiguration; every ledger test calls it first, so whichever runs first
 * pays for the setup. Results are read back through the REST entity endpoints with list() and
 * record(), and call() keeps failing responses so their error text can be asserted.
 */
package org.cyrono.rest.jobs;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.rest.RestApplication;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entity;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entityUpdate;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.record;
import static org.cyrono.rest.jobs.SearchFeedJobsTest.service;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 32 and 33 past what OrderAccountingServicesTest covers: NACHA and positive pay files,
 * financial accounts, an organization's accounting set up by the code's own init, invoice posting,
 * depreciation and GL summaries.
 */
class LedgerPostingServicesTest {
    /**
     * The internal organization that keeps the books: it receives the copied accounting setup,
     * owns the paying bank account and issues the invoices that post.
     */
    private static final String ORG = "LPS_ORG";
    /**
     * Holds the accounting rows that accounting() writes by hand and init copies to ORG and
     * LPS_SUM; it is also the customer on the invoice where no books apply.
     */
    private static final String SOURCE = "LPS_SRC";
    /**
     * The counterparty for payments, the owner of the financial account and the customer on ORG's
     * invoices; it never gets a PartyAcctgPreference here.
     */
    private static final String VENDOR = "LPS_VEND";
    /**
     * Set by accounting() before it does its work, so the shared setup is tried at most once per
     * run; it is read and written only under that method's class lock.
     */
    private static boolean configured;

    /**
     * Each id becomes a Party plus an Organization named after it. Only ORG gets the OrgInternal
     * role, and LPS_SUM has no accounting until a test copies SOURCE's setup to it.
     */
    @BeforeAll
    static void parties() {
        for (String partyId : List.of(ORG, SOURCE, VENDOR, "LPS_SUM")) {
            entity("mantle.party.Party", Map.of("partyId", partyId, "partyTypeEnumId", "PtyOrganization"));
            entity("mantle.party.Organization", Map.of("partyId", partyId, "organizationName", partyId + " Inc"));
        }
        entity("mantle.party.PartyRole", Map.of("partyId", ORG, "roleTypeId", "OrgInternal"));
    }

    @Test
    void nachaFileCarriesAnAchPaymentAndSkipsAmountsWithMoreThanTwoDecimals() {
        // ORG's bank account carries the NACHA header and batch fields that the generator reads;
        // LPS_BANK is the paymentMethodId the generator is asked for.
        entity("mantle.account.method.PaymentMethod", Map.of("paymentMethodId", "LPS_BANK", "ownerPartyId", ORG,
                "paymentMethodTypeEnumId", "PmtBankAccount", "companyNameOnAccount", "LPS Org Inc"));
        entity("mantle.account.method.BankAccount", Map.of("paymentMethodId", "LPS_BANK", "routingNumber", "021000021",
                "accountNumber", "5550001", "bankName", "First Bank", "nachaImmedDest", "021000021",
                "nachaImmedOrig", "1234567890", "nachaCompanyName", "LPS ORG", "nachaCompanyId", "1234567890",
                "nachaEntryDescription", "PAYABLES"));
        // The vendor's receiving account, whose routing and account numbers the entry record must
        // carry.
        entity("mantle.account.method.PaymentMethod", Map.of("paymentMethodId", "LPS_VBANK", "ownerPartyId", VENDOR,
                "paymentMethodTypeEnumId", "PmtBankAccount"));
        entity("mantle.account.method.BankAccount", Map.of("paymentMethodId", "LPS_VBANK", "routingNumber", "011000015",
                "accountNumber", "777888"));
        // The amount is passed as a string into BigDecimal, so 125.50 keeps exactly its two
        // decimals.
        String paymentId = achPayment("125.50");

        // Picks up the authorized ACH payments drawn on LPS_BANK (here only the one just made) and
        // returns the file text plus the id of the file record it created.
        JsonNode generated = service("mantle.account.NachaServices.generate#NachaFile", Map.of("paymentMethodId", "LPS_BANK"));
        String[] lines = generated.path("fileText").asText().split("\n");
        assertEquals(10, lines.length, "file padded to a block of 10 records");
        // Every NACHA record is 94 characters long, the filler records included.
        for (String line : lines) assertEquals(94, line.length(), line);
        // A credit (22) to the vendor's account for 125.50, and the batch control totals it.
        assertTrue(lines[2].startsWith("622011000015777888           0000012550"), lines[2]);
        assertTrue(lines[3].startsWith("82000000010001100001000000000000000000012550"), lines[3]);
        // Generating moves the payment from PmntAuthorized to PmntDelivered and links it to the
        // file, which is why the next run finds nothing pending.
        JsonNode payment = record("mantle.account.payment.Payment", paymentId);
        assertEquals("PmntDelivered", payment.path("statusId").asText());
        assertEquals(generated.path("paymentMethodFileId").asText(), payment.path("paymentMethodFileId").asText());

        // Nothing pending: no file. A payment of 10.125 is skipped, so no valid payment is left.
        assertTrue(service("mantle.account.NachaServices.generate#NachaFile", Map.of("paymentMethodId", "LPS_BANK"))
                .path("paymentMethodFileId").isMissingNode());
        // 10.125 cannot be written in whole cents, so this payment is left out and the generator
        // has nothing to put in a file.
        String odd = achPayment("10.125");
        // call keeps the error response so that its message can be read from the body.
        Response refused = call("mantle.account.NachaServices.generate#NachaFile", Map.of("paymentMethodId", "LPS_BANK"));
        assertTrue(refused.body().contains("No valid payments found for NACHA file"), refused.body());
        // The skipped payment keeps its authorized status instead of being marked delivered.
        assertEquals("PmntAuthorized", record("mantle.account.payment.Payment", odd).path("statusId").asText());
    }

    @Test
    void positivePayFileListsTheChecksAndRefusesABadBankNumber() throws Exception {
        // A delivered company check for 250.75 to VENDOR, with check number 1001 in paymentRefNum;
        // the positive pay records below are built from it.
        String paymentId = service("mantle.account.PaymentServices.create#Payment", Map.of("paymentTypeEnumId", "PtInvoicePayment",
                "fromPartyId", ORG, "toPartyId", VENDOR, "paymentInstrumentEnumId", "PiCompanyCheck", "paymentRefNum", "1001",
                "amount", new BigDecimal("250.75"), "amountUomId", "USD", "statusId", "PmntDelivered",
                "effectiveDate", "2026-03-02 09:00:00")).path("paymentId").asText();
        // This is a mutable HashMap because the test later changes the account and bank numbers in
        // place; a Map.of map would throw on put.
        Map<String, Object> bank = new HashMap<>(Map.of("paymentMethodId", "LPS_CHK", "posPayBankNumber", "123",
                "accountNumber", "000123456789012"));
        // The generators here receive a Java map and a list of entity values directly, through an
        // execution context from the running server's factory. The finally block destroys that
        // context even when an assertion fails.
        ExecutionContext ec = ecf().getExecutionContext();
        try {
            // The caller supplies the totals: one entry, a check number sum of 1001 and 250.75,
            // matching the single payment found by id. in is mutable and holds the same bank map,
            // so later puts on bank reach the next call.
            Map<String, Object> in = new HashMap<>(Map.of("bankAccount", bank, "entryCount", 1, "checkNumberSum", 1001,
                    "debitAmountTotalWithCancels", new BigDecimal("250.75"),
                    "fileDate", Timestamp.valueOf("2026-03-03 08:00:00"), "thruDate", Timestamp.valueOf("2026-03-02 23:00:00"),
                    "paymentList", ec.getEntity().find("mantle.account.payment.Payment").condition("paymentId", paymentId).list()));
            String[] lines = ((String) ec.getService().sync().name("mantle.account.PositivePayServices.generate#BankOfAmericaAr")
                    .parameters(in).call().get("fileText")).split("\n");
            // Fails with the context's error text if the call recorded any error message.
            assertFalse(ec.getMessage().hasError(), ec.getMessage().getErrorsString());
            // One header line, one check record and one trailer.
            assertEquals(3, lines.length);
            assertEquals("DRS12312345678901220260303 20260302N", lines[0].trim());
            // Check 1001 and the amount 25075 open the record, and the payee's organization name,
            // made in parties(), closes it.
            assertEquals("000000100100000250753456789012030226 LPS_VEND Inc", lines[1].trim());
            // The trailer gives the entry count as 00001, then after 20 blanks the check number
            // sum 1001 and the total 25075 in cents.
            assertTrue(lines[2].startsWith("1EOF 00001" + " ".repeat(20) + "00000010010000025075"), lines[2]);

            // SunTrust: a short account number is zero-padded on every record, trailers included.
            bank.put("accountNumber", "12345");
            // Added to the shared inputs for the next generator, beside the with-cancels total
            // already there.
            in.put("debitAmountTotal", new BigDecimal("250.75"));
            String sunTrust = (String) ec.getService().sync().name("mantle.account.PositivePayServices.generate#SunTrustCpr")
                    .parameters(in).call().get("fileText");
            assertFalse(ec.getMessage().hasError(), ec.getMessage().getErrorsString());
            assertTrue(sunTrust.contains("\n*98000001234599999999980100000000300000025075"), sunTrust);

            // With a two-digit bank number the first generator throws; with 123 the same call
            // succeeded above.
            bank.put("posPayBankNumber", "12");
            assertThrows(IllegalArgumentException.class, () -> ec.getService().sync()
                    .name("mantle.account.PositivePayServices.generate#BankOfAmericaAr").parameters(in).call());
        } finally {
            ec.destroy();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void positivePayFileTypesTheDatesOfAJsonPaymentList() throws Exception {
        // Parsed from JSON, so every value arrives as Jackson builds it: the dates as strings, the
        // amounts as Double and the payments as maps. The service must turn those date strings
        // into dates before it can print them.
        Map<String, Object> in = new ObjectMapper().readValue("""
                {"bankAccount":{"paymentMethodId":"B1","posPayBankNumber":"123","accountNumber":"000123456789012"},"entryCount":2,
                "checkNumberSum":2003,"debitAmountTotalWithCancels":400.25,"fileDate":"2026-12-15 08:00:00","thruDate":"2026-12-14 23:00:00",
                "paymentList":[{"paymentRefNum":"1001","amount":250.75,"statusId":"PmntDelivered","toPartyId":"V1",
                "effectiveDate":"2026-12-10 09:00:00"},{"paymentRefNum":"1002","amount":149.50,"statusId":"PmntVoid","toPartyId":"V1",
                "effectiveDate":"2026-12-11 09:00:00"}]}""", Map.class);
        String[] lines = service("mantle.account.PositivePayServices.generate#BankOfAmericaAr", in).path("fileText").asText().split("\n");
        // The third line is the voided check 1002. Its amount field is all zeros, its date field
        // carries that payment's effective date as six digits with the month first, and 44 blanks
        // pad it.
        assertEquals("000000100200000000003456789012121126" + " ".repeat(44), lines[2]);
        // The next generator is called without the check sum and the two header dates.
        in.keySet().removeAll(List.of("checkNumberSum", "fileDate", "thruDate"));
        String wellsFargo = service("mantle.account.PositivePayServices.generate#WellsFargoArp", in).path("fileText").asText();
        // Each of its records is 80 characters long, and the first payment's effective date
        // appears in the same month-first six-digit form.
        assertTrue(wellsFargo.lines().allMatch(line -> line.length() == 80) && wellsFargo.contains("121026"), wellsFargo);
    }

    @Test
    void financialAccountTakesDepositsAndWithdrawalsAndRefusesAnOverdraft() {
        // The new account starts at zero, as the balance of 70 after one deposit and one
        // withdrawal shows.
        String finAccountId = service("mantle.account.FinancialAccountServices.create#FinancialAccount", Map.of(
                "ownerPartyId", VENDOR, "organizationPartyId", ORG)).path("finAccountId").asText();
        service("mantle.account.FinancialAccountServices.deposit#FinancialAccount", Map.of("finAccountId", finAccountId, "amount", 100));
        JsonNode withdrawn = service("mantle.account.FinancialAccountServices.withdraw#FinancialAccount",
                Map.of("finAccountId", finAccountId, "amount", 30));
        assertEquals("success", withdrawn.path("responseCode").asText());
        // 100 deposited minus 30 withdrawn leaves 70. compareTo ignores scale, so 70 and 70.00
        // both pass where equals would not.
        assertEquals(0, withdrawn.path("postBalance").decimalValue().compareTo(new BigDecimal("70")), withdrawn.toString());

        // 70.01 is one cent more than the balance.
        JsonNode overdraft = service("mantle.account.FinancialAccountServices.withdraw#FinancialAccount",
                Map.of("finAccountId", finAccountId, "amount", 70.01));
        assertEquals("nsf", overdraft.path("responseCode").asText(), overdraft.toString());
        // The refused withdrawal leaves the stored actualBalance at 70.
        assertEquals(0, record("mantle.account.financial.FinancialAccount", finAccountId).path("actualBalance")
                .decimalValue().compareTo(new BigDecimal("70")));
        // A negative deposit comes back as an error, so call is used to read its message.
        Response negative = call("mantle.account.FinancialAccountServices.deposit#FinancialAccount",
                Map.of("finAccountId", finAccountId, "amount", -5));
        assertTrue(negative.body().contains("Cannot deposit negative amount"), negative.body());
    }

    @Test
    void accountingInitCopiesTheSourceSetupAndMakesFiscalPeriodsForToday() {
        accounting();
        // Asks for ORG's fiscal months that contain the current time; init must have created
        // exactly one.
        JsonNode months = service("mantle.ledger.LedgerServices.get#OrganizationFiscalTimePeriods", Map.of("organizationPartyId", ORG,
                "timePeriodTypeId", "FiscalMonth", "filterDate", new Timestamp(System.currentTimeMillis()).toString()));
        assertEquals(1, months.path("timePeriodList").size(), months.toString());
        // init gives ORG its own error journal, named by adding Error to the party id.
        assertEquals(ORG + "Error", record("mantle.ledger.config.PartyAcctgPreference", ORG).path("errorGlJournalId").asText());
        // One GlAccountOrganization row for each of the four accounts linked to SOURCE in
        // accounting().
        assertEquals(4, list("mantle.ledger.account.GlAccountOrganization", "organizationPartyId=" + ORG).size());

        // LPS_NONE was never given a PartyAcctgPreference, so init stops with an error.
        Response missingSource = call("mantle.ledger.LedgerServices.init#PartyAccountingConfiguration",
                Map.of("organizationPartyId", "LPS_SUM", "sourcePartyId", "LPS_NONE"));
        assertTrue(missingSource.body().contains("Could not find PartyAcctgPreference for source party"), missingSource.body());
        // The failed init leaves no preference record behind for LPS_SUM.
        assertTrue(record("mantle.ledger.config.PartyAcctgPreference", "LPS_SUM").path("organizationPartyId").isMissingNode());
    }

    @Test
    void invoiceIsPostedWithBalancedEntriesOnceAndAnUnmappedItemGoesToTheErrorJournal() {
        accounting();
        // Issued by ORG to VENDOR, with one ItemProduct line worth 20.
        String invoiceId = invoice(ORG, VENDOR, "ItemProduct");
        // Not yet finalized: nothing is posted.
        service("mantle.ledger.InvoiceAutoPostServices.post#Invoice", Map.of("invoiceId", invoiceId));
        // Posting an invoice that is not finalized creates no AcctgTrans, not even an unposted
        // one.
        assertEquals(0, list("mantle.ledger.transaction.AcctgTrans", "invoiceId=" + invoiceId).size());

        entityUpdate("mantle.account.invoice.Invoice", invoiceId, Map.of("statusId", "InvoiceFinalized"));
        // fromAcctgTransId names the transaction that the post created.
        String txId = service("mantle.ledger.InvoiceAutoPostServices.post#Invoice", Map.of("invoiceId", invoiceId))
                .path("fromAcctgTransId").asText();
        JsonNode tx = record("mantle.ledger.transaction.AcctgTrans", txId);
        assertEquals("Y", tx.path("isPosted").asText());
        assertEquals("AttSalesInvoice", tx.path("acctgTransTypeEnumId").asText());
        // create#Invoice dates the invoice now when no date is given; the transaction carries it.
        assertTrue(tx.path("transactionDate").isNumber(), tx.toString());
        assertEquals(record("mantle.account.invoice.Invoice", invoiceId).path("invoiceDate").asLong(), tx.path("transactionDate").asLong());
        // Sums each side. The debit should land on the receivable from InvoiceTypeTransType and
        // the credit on the revenue account mapped for ItemProduct.
        BigDecimal debits = BigDecimal.ZERO, credits = BigDecimal.ZERO;
        for (JsonNode entry : list("mantle.ledger.transaction.AcctgTransEntry", "acctgTransId=" + txId)) {
            if ("D".equals(entry.path("debitCreditFlag").asText())) {
                assertEquals("LPS_AR", entry.path("glAccountId").asText());
                debits = debits.add(entry.path("amount").decimalValue());
            } else {
                assertEquals("LPS_REV", entry.path("glAccountId").asText());
                credits = credits.add(entry.path("amount").decimalValue());
            }
        }
        // 2 x 10 = 20 on each side.
        assertEquals(0, debits.compareTo(new BigDecimal("20")));
        assertEquals(0, debits.compareTo(credits));
        assertEquals("AtrSuccess", record("mantle.account.invoice.Invoice", invoiceId).path("acctgTransResultEnumId").asText());

        // A second post finds the posted transaction and adds none.
        service("mantle.ledger.InvoiceAutoPostServices.post#Invoice", Map.of("invoiceId", invoiceId));
        // There is still only one transaction for the invoice after the repeated post.
        assertEquals(1, list("mantle.ledger.transaction.AcctgTrans", "invoiceId=" + invoiceId).size());

        // An item type with no GL account: the transaction waits unposted in the error journal.
        String unmapped = invoice(ORG, VENDOR, "ItemSales");
        // ItemSales has no ItemTypeGlAccount row in the setup copied to ORG, unlike ItemProduct.
        entityUpdate("mantle.account.invoice.Invoice", unmapped, Map.of("statusId", "InvoiceFinalized"));
        // The post still returns a transaction id, but that transaction lands in ORG's error
        // journal.
        JsonNode parked = record("mantle.ledger.transaction.AcctgTrans", service("mantle.ledger.InvoiceAutoPostServices.post#Invoice",
                Map.of("invoiceId", unmapped)).path("fromAcctgTransId").asText());
        assertEquals(ORG + "Error", parked.path("glJournalId").asText());
        assertNotEquals("Y", parked.path("isPosted").asText());

        // Neither party keeps books here: nothing is posted and the invoice says why.
        String external = invoice(VENDOR, SOURCE, "ItemProduct");
        // VENDOR, the party issuing this invoice, never gets a PartyAcctgPreference in this class.
        entityUpdate("mantle.account.invoice.Invoice", external, Map.of("statusId", "InvoiceFinalized"));
        service("mantle.ledger.InvoiceAutoPostServices.post#Invoice", Map.of("invoiceId", external));
        // The reason is recorded on the invoice as acctgTransResultEnumId.
        assertEquals("AtrNoAcctgPreference", record("mantle.account.invoice.Invoice", external).path("acctgTransResultEnumId").asText());
    }

    @Test
    void depreciationRunPostsOneMonthPerAssetAndOnlyForFiscalMonths() {
        accounting();
        // Straight line over the five years between acquiredDate and expectedEndOfLife: (12000 -
        // 0) / 5 = 2400 a year, and 2400 / 12 = 200 a month.
        entity("mantle.product.asset.Asset", Map.of("assetId", "LPS_TRUCK", "ownerPartyId", ORG, "assetTypeEnumId", "AstTpFixed",
                "depreciationTypeEnumId", "DtpStraightLine", "acquireCost", 12000, "salvageValue", 0, "acquireCostUomId", "USD",
                "acquiredDate", "2026-01-01 00:00:00", "expectedEndOfLife", "2031-01-01 00:00:00"));
        String monthId = period(ORG, "FiscalMonth");
        // Runs the same month twice to show that the second run adds nothing.
        for (int run = 0; run < 2; run++)
            service("mantle.ledger.AssetAutoPostServices.calculateAndPost#AllFixedAssetDepreciations", Map.of("timePeriodId", monthId));

        JsonNode history = list("mantle.product.asset.AssetDepreciation", "assetId=LPS_TRUCK");
        assertEquals(1, history.size(), "a second run for the same month posts nothing");
        // The history row keeps the yearly figure, 2400.
        assertEquals(0, history.get(0).path("annualDepreciation").decimalValue().compareTo(new BigDecimal("2400")));
        // The asset's depreciation grows by one month, 200, and not by 400 despite the two runs.
        assertEquals(0, record("mantle.product.asset.Asset", "LPS_TRUCK").path("depreciation").decimalValue()
                .compareTo(new BigDecimal("200")));
        String txId = history.get(0).path("acctgTransId").asText();
        assertEquals("Y", record("mantle.ledger.transaction.AcctgTrans", txId).path("isPosted").asText());
        // The debit goes to the depreciation expense account and the credit to accumulated
        // depreciation, each for the month's 200.
        for (JsonNode entry : list("mantle.ledger.transaction.AcctgTransEntry", "acctgTransId=" + txId)) {
            assertEquals("D".equals(entry.path("debitCreditFlag").asText()) ? "LPS_DEPX" : "LPS_ACCDEP", entry.path("glAccountId").asText());
            assertEquals(0, entry.path("amount").decimalValue().compareTo(new BigDecimal("200")));
        }

        // A fiscal quarter of ORG is refused with an error, so call is used to read the message.
        Response quarter = call("mantle.ledger.AssetAutoPostServices.calculateAndPost#AllFixedAssetDepreciations",
                Map.of("timePeriodId", period(ORG, "FiscalQuarter")));
        assertTrue(quarter.body().contains("Can only post fixed asset depreciation to Fiscal Month periods"), quarter.body());
    }

    @Test
    void postingKeepsAccountAndPeriodSummariesThatARecalculationRebuilds() {
        accounting();
        // Copies SOURCE's setup to LPS_SUM, account links included, so the entries below can use
        // LPS_AR and LPS_REV.
        service("mantle.ledger.LedgerServices.init#PartyAccountingConfiguration", Map.of("organizationPartyId", "LPS_SUM", "sourcePartyId", SOURCE));
        // An internal transaction dated now, so it falls in the current fiscal month.
        String txId = service("mantle.ledger.LedgerServices.create#AcctgTrans", Map.of("organizationPartyId", "LPS_SUM",
                "acctgTransTypeEnumId", "AttInternal", "amountUomId", "USD",
                "transactionDate", new Timestamp(System.currentTimeMillis()).toString())).path("acctgTransId").asText();
        // A balanced pair: a 30 debit to LPS_AR and a 30 credit to LPS_REV.
        for (String[] entry : new String[][] {{"LPS_AR", "D"}, {"LPS_REV", "C"}})
            service("mantle.ledger.LedgerServices.create#AcctgTransEntry", Map.of("acctgTransId", txId, "glAccountId", entry[0],
                    "debitCreditFlag", entry[1], "amount", 30));
        service("mantle.ledger.LedgerServices.post#AcctgTrans", Map.of("acctgTransId", txId));
        String monthId = period("LPS_SUM", "FiscalMonth");
        // Checked straight after the post and before any recalculation, so these summaries must
        // come from posting itself.
        assertSummaries(monthId);

        // Recalculated with deleteExisting set; the same figures must come back.
        service("mantle.ledger.LedgerServices.recalculate#GlAccountOrgSummaries", Map.of("organizationPartyId", "LPS_SUM",
                "deleteExisting", true));
        assertSummaries(monthId);
    }

    @Test
    void verifyOnlyLeavesAnUnbalancedTransactionOutOfTheErrorJournal() {
        accounting();
        // A transaction for ORG with a single debit of 10 and no credit, so the two sides differ
        // by 10.
        String txId = service("mantle.ledger.LedgerServices.create#AcctgTrans", Map.of("organizationPartyId", ORG,
                "acctgTransTypeEnumId", "AttInternal", "amountUomId", "USD",
                "transactionDate", new Timestamp(System.currentTimeMillis()).toString())).path("acctgTransId").asText();
        service("mantle.ledger.LedgerServices.create#AcctgTransEntry", Map.of("acctgTransId", txId, "glAccountId", "LPS_AR",
                "debitCreditFlag", "D", "amount", 10));
        // call is used because the unbalanced check may come back as an error response.
        call("mantle.ledger.LedgerServices.post#AcctgTrans", Map.of("acctgTransId", txId, "verifyOnly", true));
        JsonNode tx = record("mantle.ledger.transaction.AcctgTrans", txId);
        // The transaction is not moved to ORG's error journal, and it is not posted either.
        assertNotEquals(ORG + "Error", tx.path("glJournalId").asText(), tx.toString());
        assertNotEquals("Y", tx.path("isPosted").asText());
    }

    /** Both accounts stand at 30 on their normal side; this month took the debit and the next month opens with it. */
    private static void assertSummaries(String monthId) {
        // accounting() sets isDebit to Y for LPS_AR and N for LPS_REV, which decides the normal
        // side of each.
        for (String account : List.of("LPS_AR", "LPS_REV")) {
            // gao.get(0) expects at least one row for the organization and account pair.
            JsonNode gao = list("mantle.ledger.account.GlAccountOrganization", "organizationPartyId=LPS_SUM&glAccountId=" + account);
            assertEquals(0, gao.get(0).path("postedBalance").decimalValue().compareTo(new BigDecimal("30")), gao.toString());
        }
        JsonNode periods = list("mantle.ledger.account.GlAccountOrgTimePeriod", "organizationPartyId=LPS_SUM&glAccountId=LPS_AR");
        // The following month is found through the time services rather than by date arithmetic.
        String nextMonthId = service("mantle.party.TimeServices.get#NextTimePeriod", Map.of("timePeriodId", monthId))
                .path("nextTimePeriodId").asText();
        // The flags prove both period rows exist; without them a missing row would let the loop
        // pass without checking anything.
        boolean month = false, next = false;
        for (JsonNode row : periods) {
            if (monthId.equals(row.path("timePeriodId").asText())) {
                month = true;
                assertEquals(0, row.path("postedDebits").decimalValue().compareTo(new BigDecimal("30")), row.toString());
                assertEquals(0, row.path("endingBalance").decimalValue().compareTo(new BigDecimal("30")), row.toString());
            } else if (nextMonthId.equals(row.path("timePeriodId").asText())) {
                next = true;
                assertEquals(0, row.path("beginningBalance").decimalValue().compareTo(new BigDecimal("30")), row.toString());
                // The next month has no activity yet: its posted debits are zero and only the
                // carried balance shows.
                assertEquals(0, row.path("postedDebits").decimalValue().signum(), row.toString());
            }
        }
        assertTrue(month && next, periods.toString());
    }

    /**
     * The source organization's chart and mappings as a user enters them, then copied to ORG by the
     * code's own init#PartyAccountingConfiguration (no startYear: periods around today).
     */
    private static synchronized void accounting() {
        // Because the flag is set before the work, a setup that throws is not run again by later
        // tests.
        if (configured) return;
        configured = true;
        // Each row gives the account id, its type and isDebit. Each account is linked to SOURCE
        // and made SOURCE's default for its type.
        for (String[] account : new String[][] {{"LPS_AR", "GatAccountsReceivable", "Y"}, {"LPS_REV", "GatRevenue", "N"},
                {"LPS_DEPX", "GatFaDepreciation", "Y"}, {"LPS_ACCDEP", "GatFaAccumDepreciation", "N"}}) {
            entity("mantle.ledger.account.GlAccount", Map.of("glAccountId", account[0], "accountName", account[0],
                    "glAccountTypeEnumId", account[1], "isDebit", account[2]));
            entity("mantle.ledger.account.GlAccountOrganization", Map.of("glAccountId", account[0], "organizationPartyId", SOURCE));
            entity("mantle.ledger.config.GlAccountTypeDefault", Map.of("glAccountTypeEnumId", account[1],
                    "organizationPartyId", SOURCE, "glAccountId", account[0]));
        }
        // The source preference sets the base currency and turns on realTimeGlSummary.
        entity("mantle.ledger.config.PartyAcctgPreference", Map.of("organizationPartyId", SOURCE,
                "baseCurrencyUomId", "USD", "realTimeGlSummary", "Y"));
        // Non-payable sales invoices post as AttSalesInvoice against LPS_AR, the debit side the
        // invoice test expects.
        entity("mantle.ledger.config.InvoiceTypeTransType", Map.of("invoiceTypeEnumId", "InvoiceSales", "isPayable", "N",
                "organizationPartyId", SOURCE, "acctgTransTypeEnumId", "AttSalesInvoice", "glAccountId", "LPS_AR"));
        // ItemProduct lines with direction O go to LPS_REV; no such row exists for ItemSales.
        entity("mantle.ledger.config.ItemTypeGlAccount", Map.of("itemTypeEnumId", "ItemProduct", "direction", "O",
                "organizationPartyId", SOURCE, "glAccountId", "LPS_REV"));
        // Copies the rows above from SOURCE to ORG; the tests then read ORG's own copies.
        service("mantle.ledger.LedgerServices.init#PartyAccountingConfiguration", Map.of("organizationPartyId", ORG, "sourcePartyId", SOURCE));
    }

    /**
     * Creates an authorized ACH payment from ORG's LPS_BANK to the vendor's LPS_VBANK. A
     * BigDecimal built from the string keeps its exact digits, so 10.125 stays at three decimals.
     */
    private static String achPayment(String amount) {
        return service("mantle.account.PaymentServices.create#Payment", Map.of("paymentTypeEnumId", "PtInvoicePayment",
                "fromPartyId", ORG, "toPartyId", VENDOR, "paymentMethodId", "LPS_BANK", "toPaymentMethodId", "LPS_VBANK",
                "paymentInstrumentEnumId", "PiAch", "amount", new BigDecimal(amount), "amountUomId", "USD",
                "statusId", "PmntAuthorized", "effectiveDate", "2024-01-05 10:00:00")).path("paymentId").asText();
    }

    /** A sales invoice with one item of 2 x 10 and no invoiceDate given. */
    private static String invoice(String from, String to, String itemType) {
        // Only the id is returned; the caller finalizes the invoice when it needs it posted.
        String invoiceId = service("mantle.account.InvoiceServices.create#Invoice", Map.of("invoiceTypeEnumId", "InvoiceSales",
                "fromPartyId", from, "toPartyId", to, "currencyUomId", "USD")).path("invoiceId").asText();
        // Item seq 01, quantity 2 at 10, for an item total of 20.
        service("mantle.account.InvoiceServices.create#InvoiceItem", Map.of("invoiceId", invoiceId, "invoiceItemSeqId", "01",
                "itemTypeEnumId", itemType, "quantity", 2, "amount", 10));
        return invoiceId;
    }

    /** The organization's fiscal period of this type that holds now. */
    private static String period(String org, String type) {
        JsonNode periods = service("mantle.ledger.LedgerServices.get#OrganizationFiscalTimePeriods", Map.of("organizationPartyId", org,
                "timePeriodTypeId", type, "filterDate", new Timestamp(System.currentTimeMillis()).toString()));
        // get(0) returns null on an empty list, so when no period exists this fails here with a
        // NullPointerException.
        return periods.path("timePeriodList").get(0).path("timePeriodId").asText();
    }

    /**
     * Reaches the running application's ExecutionContextFactory by reflection.
     * RestTestServer.port() is called first, then the static application field is read and ecf is
     * taken from that instance.
     */
    private static ExecutionContextFactory ecf() throws Exception {
        RestTestServer.port();
        return (ExecutionContextFactory) field(RestApplication.class, field(RestTestServer.class, null, "application"), "ecf");
    }

    /**
     * setAccessible lets non-public fields be read; target is null for a static field.
     */
    private static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Returns the response without checking its status, so tests can read error bodies. The '#' in
     * a service name is sent as %23 because a raw '#' would start a URL fragment and cut the path.
     */
    private static Response call(String service, Map<String, Object> params) {
        return post("/api/v1/services/" + service.replace("#", "%23"), params, adminToken());
    }

    /**
     * query is appended as URL parameters, for example
     * organizationPartyId=LPS_SUM&glAccountId=LPS_AR, and at most 100 rows come back. A status
     * other than 200 fails with the body, and the rows are taken from the data field.
     */
    private static JsonNode list(String entityName, String query) {
        Response response = get("/api/v1/entities/" + entityName + "?pageSize=100&" + query, adminToken());
        assertEquals(200, response.status(), response.body());
        return response.data().path("data");
    }
}
