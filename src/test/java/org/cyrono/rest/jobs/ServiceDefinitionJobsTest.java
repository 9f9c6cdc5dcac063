/*
 * Runs mantle service definitions through the service API of the running program and checks the
 * stored rows the services leave behind. Three static helpers come from other job tests: entity
 * creates records, service calls a named service and its result is read with path, and record
 * reads a stored row by id. A @BeforeAll step creates two organization parties and a product that
 * the tests share. One test starts an outbound hosts stub and checks that a produced system
 * message reaches it.
 */
package org.cyrono.rest.jobs;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import hosts.OutboundHostsStub;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entity;
import static org.cyrono.rest.jobs.SearchFeedJobsTest.service;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.record;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The service definitions through the service API of the running program: JSON numbers reach the
 * bodies as the decimals they cast to, and the statuses the code relies on are set by default.
 */
class ServiceDefinitionJobsTest {
    /**
     * ORG acts as vendor, payment receiver and fiscal-period owner; CUSTOMER acts as order
     * customer and payer.
     */
    private static final String ORG = "SVD_ORG";
    private static final String CUSTOMER = "SVD_CUST";

    /**
     * Runs once before all tests, because every order and payment test relies on these two parties
     * and on SVD_PROD.
     */
    @BeforeAll
    static void parties() {
        entity("mantle.party.Party", Map.of("partyId", ORG, "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", CUSTOMER, "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.product.Product", Map.of("productId", "SVD_PROD", "productTypeEnumId", "PtAsset", "productName", "Gadget"));
    }

    /**
     * Calls add#OrderProductQuantity twice with identical parameters. The first call creates an
     * open order, and the second finds that order and adds to its item instead of making a new
     * one.
     */
    @Test
    void aJsonQuantityIsAddedToTheOpenOrderItMade() {
        // quantity and unitAmount are sent as JSON integers, which the service must take as
        // decimals it can add up.
        Map<String, Object> add = Map.of("productId", "SVD_PROD", "quantity", 2, "unitAmount", 5,
                "customerPartyId", CUSTOMER, "vendorPartyId", ORG, "currencyUomId", "USD");
        String orderId = service("mantle.order.OrderServices.add#OrderProductQuantity", add).path("orderId").asText();
        assertEquals("OrderOpen", record("mantle.order.OrderHeader", orderId).path("statusId").asText());
        // The second request finds the open order and adds to its item.
        assertEquals(orderId, service("mantle.order.OrderServices.add#OrderProductQuantity", add).path("orderId").asText());
        Response items = get("/api/v1/entities/mantle.order.OrderItem?orderId=" + orderId, adminToken());
        assertEquals(1, items.data().path("totalCount").asInt(), items.body());
        // Two adds of 2 must leave one item with quantity 4. BigDecimal.compareTo ignores scale,
        // so a stored 4.000 still passes where equals would fail.
        assertEquals(0, items.data().path("data").get(0).path("quantity").decimalValue().compareTo(java.math.BigDecimal.valueOf(4)),
                items.body());
    }

    @Test
    void aZeroQuantitySetWithoutAPartRemovesTheItem() {
        // Uses a customer of its own, because an order for CUSTOMER and ORG may already be open
        // from the other test and would be reused.
        entity("mantle.party.Party", Map.of("partyId", "SVD_CUST_SET", "partyTypeEnumId", "PtyOrganization"));
        String orderId = service("mantle.order.OrderServices.add#OrderProductQuantity", Map.of("productId", "SVD_PROD", "quantity", 2,
                "unitAmount", 5, "customerPartyId", "SVD_CUST_SET", "vendorPartyId", ORG, "currencyUomId", "USD")).path("orderId").asText();
        // With addToQuantity false the quantity is set rather than added, and setting it to 0 with
        // no order part given removes the item entirely.
        service("mantle.order.OrderServices.add#OrderProductQuantity", Map.of("orderId", orderId, "productId", "SVD_PROD",
                "quantity", 0, "addToQuantity", false));
        Response items = get("/api/v1/entities/mantle.order.OrderItem?orderId=" + orderId, adminToken());
        assertEquals(0, items.data().path("totalCount").asInt(), items.body());
    }

    /**
     * Neither service receives a statusId, so ReturnCreated and PmntPromised must come from each
     * entity's default status.
     */
    @Test
    void returnsAndPaymentsStartInTheirFirstStatus() {
        String returnId = service("mantle.order.ReturnServices.create#Return",
                Map.of("customerPartyId", CUSTOMER, "vendorPartyId", ORG)).path("returnId").asText();
        assertEquals("ReturnCreated", record("mantle.order.return.ReturnHeader", returnId).path("statusId").asText());
        String paymentId = service("mantle.account.PaymentServices.create#Payment", Map.of("paymentTypeEnumId", "PtInvoicePayment",
                "fromPartyId", CUSTOMER, "toPartyId", ORG, "amount", 20, "amountUomId", "USD")).path("paymentId").asText();
        assertEquals("PmntPromised", record("mantle.account.payment.Payment", paymentId).path("statusId").asText());
    }

    @Test
    void aNewFiscalPeriodIsOpen() {
        // No isClosed flag is passed, so the stored "N" is the default for a new period.
        String periodId = service("mantle.party.TimeServices.create#TimePeriod", Map.of("partyId", ORG,
                "timePeriodTypeId", "FiscalYear", "fromDate", "2031-01-01")).path("timePeriodId").asText();
        assertEquals("N", record("mantle.party.time.TimePeriod", periodId).path("isClosed").asText());
    }

    @Test
    void anEntityAutoServiceRefusesHtmlInAField() {
        // Calls the entity auto service create#mantle.product.Product, with # encoded as %23. The
        // HTML tag in productName is refused with 400, and the message names the field.
        Response created = post("/api/v1/services/create%23mantle.product.Product", Map.of("productId", "SVD_HTML",
                "productTypeEnumId", "PtAsset", "productName", "<b>Gadget</b>"), adminToken());
        assertEquals(400, created.status(), created.body());
        assertTrue(created.body().contains("HTML not allowed in productName"), created.body());
    }

    @Test
    void aProducedMessageIsSentToItsRemote() throws Exception {
        // Port 0 lets the operating system pick a free port; url() then gives the address used in
        // sendUrl.
        OutboundHostsStub remote = OutboundHostsStub.start(0);
        try {
            // The stub accepts user svd with password secret, the same credentials stored on
            // SVD_REMOTE, so the send must authenticate to be received.
            remote.addUser("svd", "secret");
            entity("cyrono.service.message.SystemMessageType", Map.of("systemMessageTypeId", "SVD_TYPE",
                    "sendServiceName", "org.cyrono.impl.SystemMessageServices.send#SystemMessageRest", "contentType", "application/json"));
            entity("cyrono.service.message.SystemMessageRemote", Map.of("systemMessageRemoteId", "SVD_REMOTE",
                    "sendUrl", remote.url() + "/system-messages/in", "username", "svd", "password", "secret"));
            // The message starts in SmsgProduced, the status the lifecycle send service works on,
            // and points at both the type and the remote created above.
            entity("cyrono.service.message.SystemMessage", Map.of("systemMessageId", "SVD_MSG", "statusId", "SmsgProduced",
                    "systemMessageTypeId", "SVD_TYPE", "systemMessageRemoteId", "SVD_REMOTE", "messageText", "{\"a\":1}"));
            service("org.cyrono.impl.SystemMessageLifecycleServices.send#ProducedSystemMessage", Map.of("systemMessageId", "SVD_MSG"));
            // received() is read straight after the service returns; exactly one message must have
            // arrived, its messageText must equal the stored text, and its status must have moved
            // to SmsgSent.
            assertEquals(1, remote.received().size());
            assertEquals("{\"a\":1}", remote.received().get(0).get("messageText"));
            assertEquals("SmsgSent", record("cyrono.service.message.SystemMessage", "SVD_MSG").path("statusId").asText());
        } finally {
            // Stopping in finally frees the stub's port even when an assertion above fails.
            remote.stop();
        }
    }
}
