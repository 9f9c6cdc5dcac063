/*
 * Drives the order, return, invoice, payment, bank file and ledger services of the running program
 * through its REST service API, then reads the stored records back to check them. A class-wide
 * setup creates one vendor organization, one customer and one product, and every test reuses them.
 * Calls expected to succeed go through the shared service helper. Calls expected to be refused go
 * through call, so the raw status and body can still be checked. The ledger test closes a fiscal
 * period and reopens it before it ends, so posting works again afterward.
 */
package org.cyrono.rest.jobs;

import java.math.BigDecimal;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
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

/** Jobs 31-33 through the service API: order and return, accounting and ledger services. */
class OrderAccountingServicesTest {
    /**
     * Vendor side of every order, invoice, payment and ledger transaction in this class; it also
     * owns the bank account payment method.
     */
    private static final String ORG = "OAS_ORG";
    /**
     * Buyer side: places the orders, receives the sales invoice and pays it.
     */
    private static final String CUSTOMER = "OAS_CUST";

    /**
     * Runs once before any test, so the parties and the product exist for all of them; it must be
     * static under JUnit's default per-method lifecycle.
     */
    @BeforeAll
    static void parties() {
        entity("mantle.party.Party", Map.of("partyId", ORG, "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", CUSTOMER, "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.product.Product", Map.of("productId", "OAS_PROD", "productTypeEnumId", "PtAsset", "productName", "Widget"));
    }

    @Test
    void orderIsCreatedPlacedAndApprovalNeedsThePermissionAndAReturnIsCreated() {
        // The create response supplies both the new orderId and the orderPartSeqId of the order's
        // part, and the item creation below needs both.
        JsonNode order = service("mantle.order.OrderServices.create#Order",
                Map.of("customerPartyId", CUSTOMER, "vendorPartyId", ORG, "currencyUomId", "USD"));
        String orderId = order.path("orderId").asText();
        service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", orderId,
                "orderPartSeqId", order.path("orderPartSeqId").asText(), "productId", "OAS_PROD", "quantity", 2, "unitAmount", 10));
        // 2 units at 10 give 20; compareTo is used instead of equals because BigDecimal.equals
        // also compares scale, so 20.00 would not equal 20.
        assertEquals(0, service("mantle.order.OrderServices.get#OrderItemTotal", Map.of("orderItem", Map.of("quantity", 2, "unitAmount", 10)))
                .path("itemTotal").decimalValue().compareTo(new BigDecimal("20")));
        // Placing must report a status change and leave the header in OrderPlaced.
        assertTrue(service("mantle.order.OrderServices.place#Order", Map.of("orderId", orderId)).path("statusChanged").asBoolean());
        assertEquals("OrderPlaced", record("mantle.order.OrderHeader", orderId).path("statusId").asText());

        // The service API runs without a user, so the ORDER_APPROVE check refuses.
        Response approve = call("mantle.order.OrderServices.approve#Order", Map.of("orderId", orderId));
        // The refusal comes back as HTTP 400 with the permission message, and the order stays
        // placed.
        assertEquals(400, approve.status());
        assertTrue(approve.body().contains("Order Approve permission required"));
        assertEquals("OrderPlaced", record("mantle.order.OrderHeader", orderId).path("statusId").asText());

        String returnId = service("mantle.order.ReturnServices.create#Return",
                Map.of("customerPartyId", CUSTOMER, "vendorPartyId", ORG)).path("returnId").asText();
        // A non-empty returnId read back from the record shows that the ReturnHeader was stored.
        assertFalse(record("mantle.order.return.ReturnHeader", returnId).path("returnId").asText().isEmpty());
    }

    @Test
    void orderItemIsAddedToAReturnWithOneUnitWhenNoQuantityIsGiven() {
        JsonNode order = service("mantle.order.OrderServices.create#Order",
                Map.of("customerPartyId", CUSTOMER, "vendorPartyId", ORG, "currencyUomId", "USD"));
        String orderId = order.path("orderId").asText();
        // A fixed orderItemSeqId of 01 is given so the billing row and the return call below can
        // name this exact item.
        service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", orderId, "orderPartSeqId",
                order.path("orderPartSeqId").asText(), "orderItemSeqId", "01", "productId", "OAS_PROD",
                "itemTypeEnumId", "ItemProduct", "quantity", 2, "unitAmount", 10));
        // The item is recorded as billed for 2 units, yet the return below asks for no quantity.
        entity("mantle.order.OrderItemBilling", Map.of("orderItemBillingId", "OAS_RET_OIB", "orderId", orderId,
                "orderItemSeqId", "01", "quantity", 2));
        String returnId = service("mantle.order.ReturnServices.create#Return",
                Map.of("customerPartyId", CUSTOMER, "vendorPartyId", ORG)).path("returnId").asText();
        // No returnQuantity is passed, so the service chooses one; the assertion expects 1, not
        // the ordered or billed 2.
        service("mantle.order.ReturnServices.add#OrderItemToReturn", Map.of("returnId", returnId,
                "orderId", orderId, "orderItemSeqId", "01"));
        // Reads the first ReturnItem of this return through the entity API.
        JsonNode item = get("/api/v1/entities/mantle.order.return.ReturnItem?returnId=" + returnId, adminToken())
                .data().path("data").path(0);
        assertEquals(0, item.path("returnQuantity").decimalValue().compareTo(BigDecimal.ONE), item.toString());
    }

    @Test
    void invoiceIsCreatedAndAPaymentAppliedOnceItIsFinalized() {
        // Sales invoice from ORG to CUSTOMER, created without a status, so it is not finalized
        // yet.
        String invoiceId = service("mantle.account.InvoiceServices.create#Invoice", Map.of("invoiceTypeEnumId", "InvoiceSales",
                "fromPartyId", ORG, "toPartyId", CUSTOMER, "currencyUomId", "USD")).path("invoiceId").asText();
        // One item of 2 at 10 makes the invoice total 20.
        service("mantle.account.InvoiceServices.create#InvoiceItem", Map.of("invoiceId", invoiceId, "invoiceItemSeqId", "01",
                "itemTypeEnumId", "ItemProduct", "productId", "OAS_PROD", "quantity", 2, "amount", 10));
        // A delivered payment of 20, exactly the invoice total, so a full application leaves
        // nothing unpaid.
        String paymentId = service("mantle.account.PaymentServices.create#Payment", Map.of("paymentTypeEnumId", "PtInvoicePayment",
                "fromPartyId", CUSTOMER, "toPartyId", ORG, "amount", 20, "amountUomId", "USD", "statusId", "PmntDelivered")).path("paymentId").asText();
        // Only a finalized (or later) invoice takes payments.
        assertEquals(0, service("mantle.account.PaymentServices.apply#InvoicePayment", Map.of("invoiceId", invoiceId,
                "paymentId", paymentId)).path("amountApplied").decimalValue().signum());
        // Finalizing is written straight to the entity, and then the same payment is applied again
        // after the first attempt applied 0.
        entityUpdate("mantle.account.invoice.Invoice", invoiceId, Map.of("statusId", "InvoiceFinalized"));
        JsonNode applied = service("mantle.account.PaymentServices.apply#InvoicePayment",
                Map.of("invoiceId", invoiceId, "paymentId", paymentId));
        // 20 is applied, so unpaidTotal is 20 − 20 = 0 and its signum is 0.
        assertEquals(0, applied.path("amountApplied").decimalValue().compareTo(new BigDecimal("20")), applied.toString());
        assertEquals(0, service("mantle.account.InvoiceServices.get#InvoiceTotal", Map.of("invoiceId", invoiceId))
                .path("unpaidTotal").decimalValue().signum());
    }

    @Test
    void bai2ImportWritesBankTransactionsAndNachaRefusesANonBankMethod() {
        // ORG's bank account is a PaymentMethod plus a BankAccount sharing the paymentMethodId;
        // the BAI import below posts to it.
        entity("mantle.account.method.PaymentMethod", Map.of("paymentMethodId", "OAS_BANK", "ownerPartyId", ORG,
                "paymentMethodTypeEnumId", "PmtBankAccount"));
        entity("mantle.account.method.BankAccount", Map.of("paymentMethodId", "OAS_BANK", "routingNumber", "021000021",
                "accountNumber", "123456789"));
        // BAI2 text joined with CRLF: file, group and account headers, two 16 transaction detail
        // records, then the account, group and file trailers.
        String bai = String.join("\r\n", "01,SENDER,RECEIVER,261214,1200,1,,,2/", "02,RECEIVER,021000021,1,261214,1300,USD,2/",
                "03,123456789,USD,010,500,,/", "16,108,1000,Z,REF1,,Deposit", "16,475,250,Z,REF2,1001,/",
                "49,1750,3/", "98,1750,1,5/", "99,1750,1,7/");
        JsonNode imported = service("mantle.account.BaiServices.import#BaiVersion2",
                Map.of("paymentMethodId", "OAS_BANK", "baiString", bai));
        // The two 16 records carry 1000 and 250; their sum of 1250, read with two implied
        // decimals, is the expected 12.50.
        assertEquals(0, imported.path("transactionTotalAmount").decimalValue().compareTo(new BigDecimal("12.50")), imported.toString());
        Response trans = get("/api/v1/entities/mantle.account.method.PaymentMethodTrans?paymentMethodId=OAS_BANK", adminToken());
        // One PaymentMethodTrans per 16 record, so exactly 2 for this method.
        assertEquals(2, trans.data().path("totalCount").asInt(), trans.body());

        // OAS_NONE is never created in this class, so the service refuses it; call keeps the body
        // so the message can be checked.
        Response nacha = call("mantle.account.NachaServices.generate#NachaFile", Map.of("paymentMethodId", "OAS_NONE"));
        assertTrue(nacha.body().contains("is not a bank account"), nacha.body());
    }

    @Test
    void positivePayCutsALongPayeeToItsColumn() {
        entity("mantle.party.Party", Map.of("partyId", "OAS_PAYEE", "partyTypeEnumId", "PtyOrganization"));
        // This long organizationName is the payee that the payment's toPartyId points to.
        entity("mantle.party.Organization", Map.of("partyId", "OAS_PAYEE", "organizationName", "Northern Regional Supply Company"));
        // The bank account and the payment list are passed as plain maps rather than stored
        // records; one delivered payment of 5 matches entryCount 1 and the debit total of 5.
        JsonNode file = service("mantle.account.PositivePayServices.generate#WachoviaAr", Map.of("bankAccount",
                Map.of("posPayBankNumber", "12", "accountNumber", "1234567890"), "entryCount", 1, "debitAmountTotalWithCancels", 5,
                "paymentList", java.util.List.of(Map.of("paymentRefNum", "1001", "amount", 5, "statusId", "PmntDelivered",
                        "effectiveDate", "2031-01-03 00:00:00", "toPartyId", "OAS_PAYEE"))));
        // The second line must be exactly 80 characters, so the long payee name cannot widen the
        // fixed-width record.
        assertEquals(80, file.path("fileText").asText().split("\n")[1].length(), file.toString());
    }

    @Test
    void ledgerPostsReversesRefusesClosedPeriodsAndMakesFiscalPeriods() {
        // Makes sure fiscal periods exist for today's date as the basis before they are listed.
        service("mantle.ledger.LedgerServices.check#NextFiscalTimePeriods", Map.of("organizationPartyId", ORG,
                "basisDate", java.time.LocalDate.now().toString()));
        JsonNode periods = service("mantle.ledger.LedgerServices.get#OrganizationFiscalTimePeriods",
                Map.of("organizationPartyId", ORG, "timePeriodTypeId", "FiscalYear"));
        // At least one FiscalYear period must exist for ORG after the check.
        assertTrue(periods.path("timePeriodList").size() >= 1, periods.toString());

        // Cash and revenue accounts used by the balanced entries that transaction writes.
        entity("mantle.ledger.account.GlAccount", Map.of("glAccountId", "OAS_CASH", "accountName", "Cash"));
        entity("mantle.ledger.account.GlAccount", Map.of("glAccountId", "OAS_REV", "accountName", "Revenue"));
        String txId = transaction(ORG, 30);
        // Posting a balanced internal transaction of 30 sets isPosted to Y.
        service("mantle.ledger.LedgerServices.post#AcctgTrans", Map.of("acctgTransId", txId));
        assertEquals("Y", record("mantle.ledger.transaction.AcctgTrans", txId).path("isPosted").asText());

        // The reversal is a new transaction, and the original then records its id in
        // reversedByAcctgTransId.
        String reverseId = service("mantle.ledger.LedgerServices.post#ReverseAcctgTrans", Map.of("acctgTransId", txId))
                .path("acctgTransId").asText();
        assertNotEquals(txId, reverseId);
        assertEquals(reverseId, record("mantle.ledger.transaction.AcctgTrans", txId).path("reversedByAcctgTransId").asText());

        // A closed period refuses posting.
        String yearId = periods.path("timePeriodList").get(0).path("timePeriodId").asText();
        // Closes the first listed fiscal year; the transaction dated now is then refused.
        entityUpdate("mantle.party.time.TimePeriod", yearId, Map.of("isClosed", "Y"));
        String closedTx = transaction(ORG, 5);
        // No refusal status is checked here; the effect is read from isPosted instead.
        service("mantle.ledger.LedgerServices.post#AcctgTrans", Map.of("acctgTransId", closedTx));
        assertNotEquals("Y", record("mantle.ledger.transaction.AcctgTrans", closedTx).path("isPosted").asText());
        // Reopening the period lets the same transaction post, and it leaves the period open for
        // anything that runs later.
        entityUpdate("mantle.party.time.TimePeriod", yearId, Map.of("isClosed", "N"));
        service("mantle.ledger.LedgerServices.post#AcctgTrans", Map.of("acctgTransId", closedTx));
        assertEquals("Y", record("mantle.ledger.transaction.AcctgTrans", closedTx).path("isPosted").asText());
    }

    /**
     * Creates an internal USD transaction for org dated now, with a debit to OAS_CASH and a credit
     * to OAS_REV of the same amount so it balances. It returns the id and posts nothing.
     */
    private static String transaction(String org, int amount) {
        // Timestamp.toString gives transactionDate in the yyyy-mm-dd hh:mm:ss.fffffffff form.
        String txId = service("mantle.ledger.LedgerServices.create#AcctgTrans", Map.of("organizationPartyId", org,
                "acctgTransTypeEnumId", "AttInternal", "amountUomId", "USD",
                "transactionDate", new java.sql.Timestamp(System.currentTimeMillis()).toString())).path("acctgTransId").asText();
        service("mantle.ledger.LedgerServices.create#AcctgTransEntry", Map.of("acctgTransId", txId, "glAccountId", "OAS_CASH",
                "debitCreditFlag", "D", "amount", amount));
        service("mantle.ledger.LedgerServices.create#AcctgTransEntry", Map.of("acctgTransId", txId, "glAccountId", "OAS_REV",
                "debitCreditFlag", "C", "amount", amount));
        return txId;
    }

    /**
     * Posts straight to the service endpoint and returns the whole Response, so a test can check a
     * refused call's status and body. '#' is sent as %23 because a raw '#' would start the URL
     * fragment and cut off the method name.
     */
    private static Response call(String service, Map<String, Object> params) {
        return post("/api/v1/services/" + service.replace("#", "%23"), params, adminToken());
    }
}
