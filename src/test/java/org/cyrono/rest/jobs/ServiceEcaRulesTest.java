/*
 * Checks the order service rules by creating an order, adding, changing and removing items, and
 * then placing it. After each step it rereads the header through the entity REST API. The grand
 * total is rechecked after every item change, so each rule that recalculates it is covered.
 */
package org.cyrono.rest.jobs;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entity;
import static org.cyrono.rest.jobs.SearchFeedJobsTest.service;
import static org.junit.jupiter.api.Assertions.*;

/** The order service ECA rules (OrderServices.secas.xml): dates, totals after item changes, placing. */
class ServiceEcaRulesTest {
    /**
     * Seeds its own parties and product, so this test does not depend on rows from other classes.
     */
    @Test
    void orderRulesStampDatesAndKeepTheGrandTotalAfterItemChanges() {
        entity("mantle.party.Party", Map.of("partyId", "SECA_ORG", "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", "SECA_CUST", "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.product.Product", Map.of("productId", "SECA_PROD", "productTypeEnumId", "PtAsset", "productName", "Widget"));
        JsonNode order = service("mantle.order.OrderServices.create#Order",
                Map.of("customerPartyId", "SECA_CUST", "vendorPartyId", "SECA_ORG", "currencyUomId", "USD"));
        String orderId = order.path("orderId").asText();
        String part = order.path("orderPartSeqId").asText();
        // The entry date must already be set by the time create#Order returns.
        assertFalse(header(orderId).path("entryDate").isNull());

        String first = service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", orderId, "orderPartSeqId", part,
                "productId", "SECA_PROD", "quantity", 2, "unitAmount", 10)).path("orderItemSeqId").asText();
        String second = service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", orderId, "orderPartSeqId", part,
                "productId", "SECA_PROD", "quantity", 1, "unitAmount", 5)).path("orderItemSeqId").asText();
        // The two items give 2 × 10 + 1 × 5 = 25.
        assertEquals(0, header(orderId).path("grandTotal").decimalValue().compareTo(new java.math.BigDecimal("25")));
        service("mantle.order.OrderServices.update#OrderItem", Map.of("orderId", orderId, "orderItemSeqId", first, "quantity", 3));
        // Raising the first item to 3 gives 3 × 10 + 5 = 35.
        assertEquals(0, header(orderId).path("grandTotal").decimalValue().compareTo(new java.math.BigDecimal("35")));
        service("mantle.order.OrderServices.delete#OrderItem", Map.of("orderId", orderId, "orderItemSeqId", second));
        // Removing the second item leaves 3 × 10 = 30.
        assertEquals(0, header(orderId).path("grandTotal").decimalValue().compareTo(new java.math.BigDecimal("30")));

        // The placed date must stay empty until the order is placed. This shows it is set by
        // placing and not at creation.
        assertTrue(header(orderId).path("placedDate").isNull());
        service("mantle.order.OrderServices.place#Order", Map.of("orderId", orderId));
        assertEquals("OrderPlaced", header(orderId).path("statusId").asText());
        assertFalse(header(orderId).path("placedDate").isNull());
    }

    /**
     * Reads the header fresh on each call, so every assertion sees the state after the last
     * service call.
     */
    private static JsonNode header(String orderId) {
        return get("/api/v1/entities/mantle.order.OrderHeader/" + orderId, adminToken()).data();
    }
}
