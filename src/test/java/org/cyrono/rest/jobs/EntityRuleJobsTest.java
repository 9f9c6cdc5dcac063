/*
 * Checks what the running program's entity rules and status services return, and whether each
 * request is recorded for the API performance report, using the same shared helpers as the other
 * job tests. Each test seeds its own ERJ-prefixed parties. assertDecimal compares numeric JSON
 * values regardless of scale.
 */
package org.cyrono.rest.jobs;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entity;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entityUpdate;
import static org.cyrono.rest.jobs.SearchFeedJobsTest.service;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.record;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Entity rules and status results the running program hands on, and the artifact hit of each
 * request; the packed sales shipment's invoice is checked in ProductShipmentServicesTest.
 */
class EntityRuleJobsTest {
    /**
     * Worked totals: the invoice is 2 at 10, so 20; a payment of 15 applied to it leaves 5 unpaid,
     * 15 applied and 0 unapplied. Unapplying restores 20 unpaid and 0 applied.
     */
    @Test
    void anAppliedPaymentUpdatesTheInvoiceAndPaymentTotals() {
        entity("mantle.party.Party", Map.of("partyId", "ERJ_ORG", "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", "ERJ_CUST", "partyTypeEnumId", "PtyOrganization"));
        String invoiceId = service("mantle.account.InvoiceServices.create#Invoice", Map.of("invoiceTypeEnumId", "InvoiceSales",
                "fromPartyId", "ERJ_ORG", "toPartyId", "ERJ_CUST", "currencyUomId", "USD")).path("invoiceId").asText();
        service("mantle.account.InvoiceServices.create#InvoiceItem", Map.of("invoiceId", invoiceId, "invoiceItemSeqId", "01",
                "itemTypeEnumId", "ItemProduct", "quantity", 2, "amount", 10));
        entityUpdate("mantle.account.invoice.Invoice", invoiceId, Map.of("statusId", "InvoiceFinalized"));
        String paymentId = service("mantle.account.PaymentServices.create#Payment", Map.of("paymentTypeEnumId", "PtInvoicePayment",
                "fromPartyId", "ERJ_CUST", "toPartyId", "ERJ_ORG", "amount", 15, "amountUomId", "USD", "statusId", "PmntDelivered"))
                .path("paymentId").asText();
        String applicationId = service("mantle.account.PaymentServices.apply#InvoicePayment",
                Map.of("invoiceId", invoiceId, "paymentId", paymentId)).path("paymentApplicationId").asText();

        assertDecimal("5", record("mantle.account.invoice.Invoice", invoiceId).path("unpaidTotal"));
        JsonNode payment = record("mantle.account.payment.Payment", paymentId);
        assertDecimal("15", payment.path("appliedTotal"));
        assertDecimal("0", payment.path("unappliedTotal"));

        // Unapplying updates the application to zero: both totals go back.
        service("mantle.account.PaymentServices.unapply#PaymentApplication", Map.of("paymentApplicationId", applicationId));
        assertDecimal("20", record("mantle.account.invoice.Invoice", invoiceId).path("unpaidTotal"));
        assertDecimal("0", record("mantle.account.payment.Payment", paymentId).path("appliedTotal"));
    }

    /**
     * The first request must report ReturnCreated as the old status and a change. Repeating it
     * must report ReturnRequested and no change.
     */
    @Test
    void aReturnStatusChangeAnswersWithItsOldStatus() {
        entity("mantle.party.Party", Map.of("partyId", "ERJ_RORG", "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", "ERJ_RCUST", "partyTypeEnumId", "PtyOrganization"));
        String returnId = service("mantle.order.ReturnServices.create#Return",
                Map.of("customerPartyId", "ERJ_RCUST", "vendorPartyId", "ERJ_RORG", "statusId", "ReturnCreated")).path("returnId").asText();
        JsonNode requested = service("mantle.order.ReturnServices.request#Return", Map.of("returnId", returnId));
        assertEquals("ReturnCreated", requested.path("oldStatusId").asText(), requested.toString());
        assertTrue(requested.path("statusChanged").asBoolean());
        JsonNode again = service("mantle.order.ReturnServices.request#Return", Map.of("returnId", returnId));
        assertEquals("ReturnRequested", again.path("oldStatusId").asText(), again.toString());
        assertFalse(again.path("statusChanged").asBoolean(), "the same status again is no change");
    }

    @Test
    void aRequestShowsUpInTheApiPerformanceReport() {
        String token = adminToken();
        // A GET for a missing party must give 404, and it is this failed request the report must
        // then list with wasError=Y.
        assertEquals(404, get("/api/v1/entities/mantle.party.Party/ERJ_NO_SUCH_PARTY", token).status());
        JsonNode report = post("/api/v1/reporting/reports/api-performance/run", Map.of(), token).data();
        JsonNode hit = null;
        for (JsonNode row : report.path("rows"))
            if (row.path("requestUrl").asText().endsWith("/ERJ_NO_SUCH_PARTY")) hit = row;
        assertNotNull(hit, report.toString());
        assertEquals("GET", hit.path("artifactSubType").asText());
        assertEquals("Y", hit.path("wasError").asText());
        assertFalse(hit.path("userId").asText().isEmpty());
        assertTrue(report.path("summary").path("totalRows").asInt() > 0);
        // The hit also counts in its route's hit bin, which the report's top endpoints read (for a window with an end).
        JsonNode bins = get("/api/v1/entities/cyrono.server.ArtifactHitBin?artifactSubType=GET&artifactName="
                + "/api/v1/entities/%7BentityName%7D/%7BentityId%7D", token).data().path("data");
        assertTrue(bins.path(0).path("hitCount").asInt() > 0, bins.toString());
        // A thruDate of tomorrow gives the report window an end, and only then are the top
        // endpoints expected to be filled.
        assertFalse(post("/api/v1/reporting/reports/api-performance/run", Map.of("thruDate", LocalDate.now().plusDays(1).toString()), token)
                .data().path("summary").path("topEndpoints").isEmpty());
    }

    /**
     * Requires a numeric node; a text value such as "5" fails. Then compares with compareTo, so 5
     * and 5.00 are equal.
     */
    private static void assertDecimal(String expected, JsonNode actual) {
        assertTrue(actual.isNumber() && actual.decimalValue().compareTo(new BigDecimal(expected)) == 0,
                "expected " + expected + " but was " + actual);
    }
}
