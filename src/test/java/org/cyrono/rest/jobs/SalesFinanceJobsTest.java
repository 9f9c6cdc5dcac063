/*
 * Drives the running REST server over HTTP through sales and finance flows and checks the status
 * codes and JSON fields of each answer. Master data is seeded once through the generic entity
 * endpoint. The tests then create orders, returns, shipments, invoices and ledger records through
 * the public routes. Order routes go through order(), which adds the admin bearer token and the
 * three session-proof headers that match the session seeded in masterData. All other routes use
 * the shared get, post and send helpers with the admin token or a clerk token. Every test relies
 * on the parties and session that masterData seeds before it.
 */
package org.cyrono.rest.jobs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 14-16: orders (through the customer-order session-proof guard), returns, shipments,
 * invoices with three-way match, commercial finance reads and ledger reads.
 */
class SalesFinanceJobsTest {
    /**
     * One Jackson mapper is shared by all requests: raw() uses it to serialize request bodies and
     * to parse every response body.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * One JDK client is reused by raw() for every request that carries its own headers.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Customer and vendor organization ids are seeded once; orders that name both also show up
     * under the purchase-order route.
     */
    private static final String CUSTOMER = "SFJ_CUST";
    private static final String VENDOR = "SFJ_VEND";
    /**
     * Session id, proof key id and thumbprint are stored on the seeded session row and sent
     * unchanged as headers by order(); a thumbprint that differs from the stored one is answered
     * with 400 in the guard test.
     */
    private static final String SESSION = "sfj-session";
    private static final String PROOF_KEY = "sfj-proof-key";
    private static final String PROOF_PRINT = "sfj-proof-thumbprint";

    /**
     * Runs once before any test, and every entity() call asserts 201, so a refused seed row fails
     * the class before the order routes are reached.
     */
    @BeforeAll
    static void masterData() {
        // A later order create that names an unknown customer gets 404, so these parties must
        // exist before any order is posted.
        entity("mantle.party.Party", Map.of("partyId", CUSTOMER, "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", VENDOR, "partyTypeEnumId", "PtyOrganization"));
        // A MagicBall account with a trusted device and an active business-backend session bound
        // to a proof key; the platform grant lets the session write customer orders.
        entity("magicball.identity.MagicballAccount", Map.of("magicballId", "sfj-mb", "partyId", "SFJ_MB_PARTY",
                "statusId", "MbAccountActive"));
        // The device is marked trusted, and the session below points at it through deviceId.
        entity("magicball.identity.MagicballDevice", Map.of("deviceId", "sfj-device", "magicballId", "sfj-mb",
                "statusId", "MbDeviceTrusted"));
        // The session is active and holds the same proof key id and thumbprint that order() sends,
        // which is how the guard ties a request to this row.
        entity("magicball.identity.BusinessBackendSession", Map.of("sessionId", SESSION, "deviceId", "sfj-device",
                "magicballId", "sfj-mb", "partyId", "SFJ_MB_PARTY", "statusId", "MbSessionActive",
                "expiresAt", "2099-01-01 00:00:00", "sessionProofKeyId", PROOF_KEY, "sessionProofThumbprint", PROOF_PRINT));
        // The gate for the customer-order-demo bundle, which the grant below names through gateId.
        entity("magicball.identity.MagicballEntitlementGate", Map.of("gateId", "sfj-gate",
                "bundleId", "customer-order-demo", "statusId", "MbEntitlementGateActive"));
        // The grant targets the account scope of SFJ_MB_PARTY, the same partyId as the session,
        // with policy "read write"; the reader session in the guard test has another partyId and
        // no grant, and its writes are refused.
        entity("magicball.identity.MagicballScopeGrant", Map.of("grantId", "sfj-grant", "gateId", "sfj-gate",
                "bundleId", "customer-order-demo", "statusId", "MbScopeGrantActive", "targetScopeType", "account",
                "targetScopeId", "SFJ_MB_PARTY", "grantPolicyJson", "read write"));
    }

    /**
     * A single order goes through the whole flow: it is created, listed, read, renamed, given a
     * BOM config, copied, read as a purchase order, refused then allowed a transfer, and finally
     * its copy is deleted.
     */
    @Test
    void ordersListGetCreateUpdateCopyTransferDeleteBomConfigsAndPurchaseOrderView() {
        // One item of quantity 2 at unit amount 5, with both a customer and a vendor party, so the
        // grand total checked below is 2 x 5 = 10.
        Response created = order("POST", "/api/v1/order", Map.of("orderName", "SFJ order", "currencyUomId", "USD",
                "customerPartyId", CUSTOMER, "vendorPartyId", VENDOR,
                "items", List.of(Map.of("productId", "SFJ_P1", "quantity", 2, "unitAmount", 5))));
        // Passing the body as the assertion message shows the server's error text when the status
        // differs.
        assertEquals(201, created.status(), created.body());
        String orderId = created.data().path("orderId").asText();

        // Only containment is checked, because other tests in this class also create orders whose
        // names contain SFJ.
        Response listed = order("GET", "/api/v1/order?keyword=SFJ", null);
        assertEquals(200, listed.status(), listed.body());
        assertTrue(listed.data().path("data").toString().contains(orderId));

        Response detail = order("GET", "/api/v1/order/" + orderId, null);
        assertEquals(200, detail.status(), detail.body());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 10.00 would not equal 10; zero means the two values are numerically equal.
        assertEquals(0, detail.data().path("grandTotal").decimalValue().compareTo(new java.math.BigDecimal("10")));
        // A freshly created order reports the DRAFT approval status.
        assertEquals("DRAFT", detail.data().path("approvalStatus").asText());
        assertEquals(1, detail.data().path("items").size());

        // The PUT sends only the name, and the next line reads the order back to confirm the
        // change was stored.
        assertEquals(200, order("PUT", "/api/v1/order/" + orderId, Map.of("orderName", "SFJ renamed")).status());
        assertEquals("SFJ renamed", order("GET", "/api/v1/order/" + orderId, null).data().path("orderName").asText());

        // The BOM config is keyed by the orderItemSeqId of the first item taken from the detail
        // response, so it depends on that earlier read.
        Response bom = order("POST", "/api/v1/order/" + orderId + "/bom-configs",
                Map.of("orderItemSeqId", detail.data().path("items").get(0).path("orderItemSeqId").asText(),
                        "engineUnitNo", "SFJ-ENG-1", "productId", "SFJ_P1"));
        assertEquals(200, bom.status(), bom.body());
        assertEquals(1, order("GET", "/api/v1/order/" + orderId + "/bom-configs", null).data().path("data").size());

        // An empty body copies the whole order; copiedItemCount is 1 because the source has a
        // single item.
        Response copy = order("POST", "/api/v1/order/" + orderId + "/copy", Map.of());
        assertEquals(201, copy.status(), copy.body());
        assertEquals(1, copy.data().path("copiedItemCount").asInt());
        // The copy is kept only for the delete at the end, so the original stays in place for the
        // transfer checks.
        String copyId = copy.data().path("orderId").asText();

        // The vendor part makes the order a purchase order too.
        assertEquals(200, get("/api/v1/purchase-order/" + orderId, adminToken()).status());

        // A cross-company transfer needs an approved or placed order.
        Response early = order("POST", "/api/v1/order/" + orderId + "/cross-company-transfer",
                Map.of("targetCompanyPartyId", CUSTOMER));
        // While the order is still a draft the transfer is refused with 403.
        assertEquals(403, early.status());
        // The status is set directly through the generic entity endpoint, not by any order
        // command, which is enough to satisfy the transfer rule.
        entityUpdate("mantle.order.OrderHeader", orderId, Map.of("statusId", "OrderApproved"));
        Response transfer = order("POST", "/api/v1/order/" + orderId + "/cross-company-transfer",
                Map.of("targetCompanyPartyId", CUSTOMER));
        // A successful transfer creates a shipment and a purchase order, and copies the single
        // item across.
        assertEquals(201, transfer.status(), transfer.body());
        assertFalse(transfer.data().path("shipmentId").asText().isEmpty());
        assertEquals(1, transfer.data().path("itemCount").asInt());
        String purchaseOrderId = transfer.data().path("purchaseOrderId").asText();
        // The new purchase order must be readable through the purchase-order route.
        assertEquals(200, get("/api/v1/purchase-order/" + purchaseOrderId, adminToken()).status());

        // After the delete, reading the copy returns 404.
        assertEquals(200, order("DELETE", "/api/v1/order/" + copyId, null).status());
        assertEquals(404, order("GET", "/api/v1/order/" + copyId, null).status());
    }

    /**
     * Checks the order guard: a missing proof, a wrong thumbprint, a session without a write
     * grant, and then plain input validation.
     */
    @Test
    void orderGuardRefusesMissingProofAndWriteWithoutGrantAndValidatesInput() {
        // The admin token alone, with no session headers, is refused 403, and the audit evidence
        // names the missing proof.
        Response noProof = post("/api/v1/order", Map.of("orderName", "x", "currencyUomId", "USD"), adminToken());
        assertEquals(403, noProof.status());
        assertEquals("session-proof-required", noProof.json().path("error").path("auditEvidence").path("resultStatus").asText());

        // The session and key id are correct but the thumbprint is wrong and no Authorization
        // header is sent; this is answered with 400, not 403.
        Response badProof = raw("GET", "/api/v1/order/none", null, Map.of("X-Magicball-Session-Id", SESSION,
                "X-Magicball-Session-Proof-Key-Id", PROOF_KEY, "X-Magicball-Session-Proof-Thumbprint", "wrong"));
        assertEquals(400, badProof.status(), badProof.body());

        // A session without a platform grant may read but not write.
        entity("magicball.identity.BusinessBackendSession", Map.of("sessionId", "sfj-reader", "deviceId", "sfj-device",
                "magicballId", "sfj-mb", "partyId", "SFJ_READER", "statusId", "MbSessionActive",
                "expiresAt", "2099-01-01 00:00:00", "sessionProofKeyId", PROOF_KEY, "sessionProofThumbprint", PROOF_PRINT));
        // The reader headers reuse the seeded proof key and thumbprint, so only the missing grant
        // sets this session apart from the writer.
        Map<String, String> reader = Map.of("Authorization", "Bearer " + adminToken(), "X-Magicball-Session-Id", "sfj-reader",
                "X-Magicball-Session-Proof-Key-Id", PROOF_KEY, "X-Magicball-Session-Proof-Thumbprint", PROOF_PRINT);
        // A 404 for an unknown order shows that the read passed the guard and reached the lookup.
        assertEquals(404, raw("GET", "/api/v1/order/none", null, reader).status());
        // A write from the same session is refused 403, and the error names the
        // customer-order.write permission it lacks.
        Response refused = raw("POST", "/api/v1/order", Map.of("orderName", "x", "currencyUomId", "USD",
                "customerPartyId", CUSTOMER), reader);
        assertEquals(403, refused.status());
        assertEquals("customer-order.write", refused.json().path("error").path("requiredPermission").asText());

        // A create without orderName is rejected with 400.
        assertEquals(400, order("POST", "/api/v1/order", Map.of("currencyUomId", "USD")).status());
        // An order typed FREE_OF_CHARGE with a priced item is rejected with 400, and the error
        // body names the type.
        Response free = order("POST", "/api/v1/order", Map.of("orderName", "free", "currencyUomId", "USD",
                "customerPartyId", CUSTOMER, "orderType", "FREE_OF_CHARGE",
                "items", List.of(Map.of("productId", "SFJ_P1", "quantity", 1, "unitAmount", 3))));
        assertEquals(400, free.status());
        assertTrue(free.body().contains("FREE_OF_CHARGE"));
        // A customer party that does not exist gives 404 rather than 400.
        assertEquals(404, order("POST", "/api/v1/order", Map.of("orderName", "x", "currencyUomId", "USD",
                "customerPartyId", "SFJ_NOBODY")).status());
    }

    /**
     * Covers return, shipment and invoice routes, then runs a three-way match against an order and
     * a QC receipt.
     */
    @Test
    void returnsShipmentsAndInvoicesWithThreeWayMatch() {
        // One admin token is fetched and reused for every call in this test.
        String token = adminToken();
        Response ret = post("/api/v1/returns", Map.of("customerId", CUSTOMER, "description", "damaged"), token);
        assertEquals(201, ret.status(), ret.body());
        String returnId = ret.data().path("returnId").asText();
        // Items are added through the singular /return/ path while the other calls use /returns/,
        // so both forms are exercised.
        assertEquals(201, post("/api/v1/return/" + returnId + "/items",
                Map.of("productId", "SFJ_P1", "quantity", 1, "refundAmount", 5), token).status());
        assertEquals(1, get("/api/v1/returns/" + returnId + "/items", token).data().path("items").size());
        // The description can be edited, but the status stays ReturnCreated.
        assertEquals(200, send("PUT", "/api/v1/returns/" + returnId, Map.of("description", "dented"), token).status());
        assertEquals("ReturnCreated", get("/api/v1/returns/" + returnId, token).data().path("statusId").asText());
        // Status changes belong to the governed scene command.
        assertEquals("COMMAND_REQUIRES_GOVERNED_SCENE", send("PUT", "/api/v1/returns/" + returnId + "/status",
                Map.of("status", "ReturnApproved"), token).json().path("error").path("code").asText());
        // Setting a status at creation is refused with the same governed-scene code as a status
        // update.
        assertEquals("COMMAND_REQUIRES_GOVERNED_SCENE", post("/api/v1/returns", Map.of("customerId", CUSTOMER,
                "status", "ReturnApproved"), token).json().path("error").path("code").asText());

        // A sales shipment running from the vendor to the customer.
        Response shipment = post("/api/v1/shipment", Map.of("shipmentTypeEnumId", "ShpTpSales",
                "fromPartyId", VENDOR, "toPartyId", CUSTOMER), token);
        assertEquals(201, shipment.status(), shipment.body());
        String shipmentId = shipment.data().path("shipmentId").asText();
        // One item and one package are added; the detail read below expects exactly one of each.
        assertEquals(201, post("/api/v1/shipment/" + shipmentId + "/items", Map.of("productId", "SFJ_P1", "quantity", 1), token).status());
        assertEquals(201, post("/api/v1/shipment/" + shipmentId + "/packages", Map.of("weight", 2), token).status());
        Response shipmentDetail = get("/api/v1/shipment/" + shipmentId, token);
        assertEquals(1, shipmentDetail.data().path("items").size());
        assertEquals(1, shipmentDetail.data().path("packages").size());
        // A keyword search on the shipment id must return that shipment.
        assertTrue(get("/api/v1/shipment?searchKeyword=" + shipmentId, token).data().toString().contains(shipmentId));
        // A shipment without toPartyId is rejected with 400.
        assertEquals(400, post("/api/v1/shipment", Map.of("shipmentTypeEnumId", "ShpTpSales", "fromPartyId", VENDOR), token).status());

        // Order 2 x 5 = 10; invoice 2 units for 10; 2 units received in QC.
        Response order = order("POST", "/api/v1/order", Map.of("orderName", "SFJ match", "currencyUomId", "USD",
                "customerPartyId", CUSTOMER, "vendorPartyId", VENDOR,
                "items", List.of(Map.of("productId", "SFJ_P1", "quantity", 2, "unitAmount", 5))));
        // The order id becomes the invoice's referenceNumber, which ties the invoice to the order
        // for the matching steps.
        String orderId = order.data().path("orderId").asText();
        // A purchase invoice for 2 units at 5 each, priced the same as the order line, so its
        // total is 10.
        Response invoice = post("/api/v1/invoices", Map.of("invoiceTypeEnumId", "InvoicePurchase", "fromPartyId", VENDOR,
                "toPartyId", CUSTOMER, "referenceNumber", orderId,
                "items", List.of(Map.of("productId", "SFJ_P1", "quantity", 2, "amount", 5))), token);
        assertEquals(201, invoice.status(), invoice.body());
        String invoiceId = invoice.data().path("invoiceId").asText();
        assertEquals(0, invoice.data().path("invoiceTotal").decimalValue().compareTo(new java.math.BigDecimal("10")));

        // Matching with an empty body gives MISMATCH because nothing has been received, although
        // the prices already agree.
        Response mismatch = post("/api/v1/invoices/" + invoiceId + "/three-way-match", Map.of(), token);
        assertEquals(200, mismatch.status(), mismatch.body());
        assertEquals("MISMATCH", mismatch.data().path("matchStatus").asText(), "nothing received yet");
        assertTrue(mismatch.data().path("priceMatched").asBoolean());
        // A QC receipt for the order with receivedQty 2 makes the received, ordered and invoiced
        // quantities all equal 2.
        entity("cyrono.api.ProcurementReceiptQc", Map.of("receiptQcId", "SFJ_QC1", "orderId", orderId, "receivedQty", 2));
        // This time the singular /invoice/ path is used and orderId is passed explicitly; the
        // result is MATCHED.
        Response matched = post("/api/v1/invoice/" + invoiceId + "/three-way-match", Map.of("orderId", orderId), token);
        assertEquals("MATCHED", matched.data().path("matchStatus").asText(), matched.body());
        // The read returns both match runs recorded so far: the mismatch and the match.
        assertEquals(2, get("/api/v1/invoices/" + invoiceId + "/three-way-match", token).data().path("matches").size());

        // Adding an item with amount 3 and no quantity raises the total from 10 to 13.
        assertEquals(201, post("/api/v1/invoices/" + invoiceId + "/items", Map.of("productId", "SFJ_P2", "amount", 3), token).status());
        assertEquals(0, get("/api/v1/invoices/" + invoiceId, token).data().path("invoiceTotal").decimalValue()
                .compareTo(new java.math.BigDecimal("13")));
        // Deleting item 00002, the one just added, brings the total back to 10; this assumes item
        // numbers are five-digit sequences in order of insertion.
        assertEquals(200, send("DELETE", "/api/v1/invoices/" + invoiceId + "/items/00002", null, token).status());
        assertEquals(0, get("/api/v1/invoices/" + invoiceId, token).data().path("invoiceTotal").decimalValue()
                .compareTo(new java.math.BigDecimal("10")));
    }

    /**
     * Checks read-only commercial lists and then ledger reads, which need both a permission and an
     * employee relationship to the organization being queried.
     */
    @Test
    void commercialFinanceReadsAndLedgerReadsForAnEmployeeOfTheOrganization() {
        String token = adminToken();
        // The response is not checked here; the search below must find this invoice by its vendor
        // and the word "finance".
        post("/api/v1/invoices", Map.of("invoiceTypeEnumId", "InvoiceSales", "fromPartyId", VENDOR,
                "toPartyId", CUSTOMER, "description", "SFJ finance read"), token);
        // The vendor filter plus the keyword narrows the list to exactly this invoice, and the
        // list is flagged read-only.
        Response invoices = get("/api/v1/commercial/invoices?fromPartyId=" + VENDOR + "&searchKeyword=finance", token);
        assertEquals(200, invoices.status(), invoices.body());
        assertEquals(1, invoices.data().path("data").size());
        assertTrue(invoices.data().path("readOnly").asBoolean());
        assertEquals(200, get("/api/v1/commercial/returns", token).status());
        assertEquals(200, get("/api/v1/commercial/payments", token).status());
        assertEquals(200, get("/api/v1/commercial/gl-accounts", token).status());
        // A request without a token is rejected with 401.
        assertEquals(401, get("/api/v1/commercial/invoices", null).status());

        // The ledger reads need COMMERCIAL_LEDGER_READ and an employee relationship to the exact
        // organization.
        String org = "SFJ_ORG";
        String ledger = "/api/v1/commercial/accounting/transactions?organizationPartyId=" + org;
        // The admin account has neither the permission nor an employee relationship yet, so the
        // ledger read is denied.
        assertEquals("CAPABILITY_DENIED", get(ledger, token).json().path("error").path("code").asText());
        // The organization, a person, their roles and an employee relationship from the person to
        // the organization, with a start date in the past.
        entity("mantle.party.Party", Map.of("partyId", org, "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", "SFJ_CLERK", "partyTypeEnumId", "PtyPerson"));
        entity("mantle.party.PartyRole", Map.of("partyId", org, "roleTypeId", "OrgInternal"));
        entity("mantle.party.PartyRole", Map.of("partyId", "SFJ_CLERK", "roleTypeId", "Employee"));
        entity("mantle.party.PartyRelationship", Map.of("partyRelationshipId", "SFJ_EMP", "fromPartyId", "SFJ_CLERK",
                "toPartyId", org, "relationshipTypeEnumId", "PrtEmployee", "fromRoleTypeId", "Employee",
                "toRoleTypeId", "OrgInternal", "fromDate", "2000-01-01 00:00:00"));
        // A user group that holds COMMERCIAL_LEDGER_READ from a past date; the clerk account joins
        // it below.
        entity("cyrono.security.UserGroup", Map.of("userGroupId", "SFJ_LEDGER", "description", "Ledger readers"));
        entity("cyrono.security.UserGroupPermission", Map.of("userGroupId", "SFJ_LEDGER",
                "userPermissionId", "COMMERCIAL_LEDGER_READ", "fromDate", "2000-01-01 00:00:00"));
        // A new account is registered without a token, and the next line logs it in to get the
        // clerk's token.
        assertEquals(201, post("/api/v1/auth/register", Map.of("username", "sfj.clerk", "password", "Clerk@User123",
                "passwordVerify", "Clerk@User123", "email", "sfj.clerk@example.com", "fullName", "Ledger Clerk"), null).status());
        String clerk = RestTestServer.login("sfj.clerk", "Clerk@User123");
        // The account's userId, read from /auth/me, is needed to link the account to its party and
        // to the group.
        String userId = get("/api/v1/auth/me", clerk).data().path("userId").asText();
        // Linking the account to SFJ_CLERK is what connects the logged-in user to the employee
        // relationship.
        entityUpdate("cyrono.security.UserAccount", userId, Map.of("partyId", "SFJ_CLERK"));
        entity("cyrono.security.UserGroupMember", Map.of("userGroupId", "SFJ_LEDGER", "userId", userId,
                "fromDate", "2000-01-01 00:00:00"));
        // One transaction for the organization with one debit entry of 7, so the transaction list
        // and the entry list each hold one row.
        entity("mantle.ledger.transaction.AcctgTrans", Map.of("acctgTransId", "SFJ_TX1", "organizationPartyId", org,
                "acctgTransTypeEnumId", "AttInternal", "amountUomId", "USD", "transactionDate", "2026-03-01 00:00:00"));
        entity("mantle.ledger.transaction.AcctgTransEntry", Map.of("acctgTransId", "SFJ_TX1", "acctgTransEntrySeqId", "01",
                "glAccountId", "SFJ_CASH", "debitCreditFlag", "D", "amount", 7));

        Response transactions = get(ledger, clerk);
        assertEquals(200, transactions.status(), transactions.body());
        assertEquals(1, transactions.data().path("data").size());
        Response entries = get("/api/v1/commercial/accounting/entries?organizationPartyId=" + org + "&acctgTransId=SFJ_TX1", clerk);
        assertEquals(200, entries.status(), entries.body());
        assertEquals(1, entries.data().path("data").size());
        // An unknown transaction id gives 404, leaving out acctgTransId gives 400, and an
        // organization the clerk does not work for gives 403.
        assertEquals(404, get("/api/v1/commercial/accounting/entries?organizationPartyId=" + org + "&acctgTransId=NONE", clerk).status());
        assertEquals(400, get("/api/v1/commercial/accounting/entries?organizationPartyId=" + org, clerk).status());
        assertEquals(403, get("/api/v1/commercial/accounting/transactions?organizationPartyId=" + VENDOR, clerk).status());

        // An open fiscal-year period for the organization; the balances read needs it, and also
        // the accounting preference added below.
        entity("mantle.party.time.TimePeriod", Map.of("timePeriodId", "SFJ_FY", "partyId", org, "timePeriodTypeId", "FiscalYear",
                "fromDate", "2026-01-01", "thruDate", "2026-12-31", "isClosed", "N"));
        String balances = "/api/v1/commercial/accounting/balances?organizationPartyId=" + org + "&timePeriodId=SFJ_FY";
        // Without an accounting preference for the organization, the balance read reports that
        // ledger configuration is required.
        assertEquals("LEDGER_CONFIGURATION_REQUIRED", get(balances, clerk).json().path("error").path("code").asText());
        // Once a base currency is set, the balance read succeeds and echoes the period it was
        // asked for.
        entity("mantle.ledger.config.PartyAcctgPreference", Map.of("organizationPartyId", org, "baseCurrencyUomId", "USD"));
        Response balance = get(balances, clerk);
        assertEquals(200, balance.status(), balance.body());
        assertEquals("SFJ_FY", balance.data().path("period").path("timePeriodId").asText());
    }

    /**
     * Adding a ship-to party to an order must not displace the vendor on its first part, and the
     * order must stay readable as a purchase order.
     */
    @Test
    void addingAPartyKeepsTheOrderCustomerAndVendor() {
        String orderId = order("POST", "/api/v1/order", Map.of("orderName", "SFJ party", "currencyUomId", "USD",
                "customerPartyId", CUSTOMER, "vendorPartyId", VENDOR)).data().path("orderId").asText();
        // The customer is added again, this time under the CustomerShipTo role.
        assertEquals(201, order("POST", "/api/v1/order/" + orderId + "/parties",
                Map.of("partyId", CUSTOMER, "roleTypeId", "CustomerShipTo")).status());
        // The first part still carries the vendor party id after the new party is added.
        assertEquals(VENDOR, order("GET", "/api/v1/order/" + orderId, null).data().path("parts").get(0).path("vendorPartyId").asText());
        assertEquals(200, get("/api/v1/purchase-order/" + orderId, adminToken()).status());
    }

    // ---- helpers

    /** An order route call carrying the session proof headers of the seeded MagicBall session. */
    private static Response order(String method, String path, Object body) {
        // The headers are rebuilt on every call, so each request carries a freshly fetched admin
        // token.
        return raw(method, path, body, Map.of("Authorization", "Bearer " + adminToken(),
                "X-Magicball-Session-Id", SESSION, "X-Magicball-Session-Proof-Key-Id", PROOF_KEY,
                "X-Magicball-Session-Proof-Thumbprint", PROOF_PRINT));
    }

    /**
     * Sends any method with the given headers and returns a Response. The body is parsed as JSON
     * where possible, so callers can walk it with path() even when the server answers with
     * something other than JSON.
     */
    private static Response raw(String method, String path, Object body, Map<String, String> headers) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(RestTestServer.baseUrl() + path));
            headers.forEach(request::header);
            // Content-Type is set only when there is a body; otherwise the request is sent with
            // noBody.
            if (body != null) request.header("Content-Type", "application/json");
            request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            JsonNode json;
            // Both a parse failure and a null result end up as a MissingNode, so callers' path()
            // chains never meet null.
            try { json = JSON.readTree(response.body()); } catch (Exception notJson) { json = JSON.missingNode(); }
            return new Response(response.statusCode(), response.headers(), response.body(),
                    json == null ? JSON.missingNode() : json);
        } catch (Exception e) {
            // Checked I/O and serialization errors are rethrown unchecked, with the method and
            // path in the message.
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
    }

    /**
     * Creates a row through the generic entity endpoint and fails the calling test unless the
     * answer is 201, naming the entity in the message.
     */
    static void entity(String entityName, Map<String, Object> fields) {
        Response created = post("/api/v1/entities/" + entityName, fields, adminToken());
        assertEquals(201, created.status(), entityName + ": " + created.body());
    }

    /**
     * Reads one row by id through the generic entity endpoint and returns its data node.
     */
    static JsonNode record(String entityName, String id) {
        return get("/api/v1/entities/" + entityName + "/" + id, adminToken()).data();
    }

    /**
     * Updates a row by id through the generic entity endpoint and requires 200; this is how tests
     * set statuses and links directly.
     */
    static void entityUpdate(String entityName, String id, Map<String, Object> fields) {
        Response updated = send("PUT", "/api/v1/entities/" + entityName + "/" + id, fields, adminToken());
        assertEquals(200, updated.status(), entityName + ": " + updated.body());
    }
}
