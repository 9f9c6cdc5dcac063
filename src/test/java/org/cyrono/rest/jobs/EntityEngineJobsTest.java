/*
 * Drives entity-engine and service behaviour end to end over REST, using the statically imported
 * entity helper to seed records and service to call named services. A @BeforeAll creates the
 * shared vendor and customer parties and two products. Each test then adds its own records under
 * EEJ-prefixed ids and checks one computed result: payment amounts, list order, party merges,
 * assembly quantities, cancellations, the tax gateway call, avatar storage, and a scheduled screen
 * render.
 */
package org.cyrono.rest.jobs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.login;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entity;
import static org.cyrono.rest.jobs.SearchFeedJobsTest.service;
import static org.junit.jupiter.api.Assertions.*;

/** Through the running program: what the entity engine and data model serve the program's code. */
class EntityEngineJobsTest {
    /**
     * ORG is the vendor and CUSTOMER the customer for every order built by order(); both are
     * created once in parties.
     */
    private static final String ORG = "EEJ_ORG";
    private static final String CUSTOMER = "EEJ_CUST";

    @BeforeAll
    static void parties() {
        // Only records shared by several tests are created here; records a single test needs, such
        // as the EEJ_SHORT parts, are created inside that test.
        entity("mantle.party.Party", Map.of("partyId", ORG, "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", CUSTOMER, "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.product.Product", Map.of("productId", "EEJ_WHEEL", "productName", "Wheel"));
        entity("mantle.product.Product", Map.of("productId", "EEJ_KIT", "productName", "Kit"));
    }

    private static JsonNode list(String entityName, String query) {
        // The query is appended as raw text with no URL encoding, so callers must pass URL-safe
        // values. The admin token is used, and the data.data array is returned.
        return get("/api/v1/entities/" + entityName + "?" + query, adminToken()).data().path("data");
    }

    private static JsonNode order(Map<String, Object> extra) {
        // Map.of is immutable, so the defaults are copied into a LinkedHashMap before the extras
        // are added. Extras with the same key replace a default, for example to add
        // productStoreId.
        Map<String, Object> params = new LinkedHashMap<>(Map.of("customerPartyId", CUSTOMER, "vendorPartyId", ORG, "currencyUomId", "USD"));
        params.putAll(extra);
        return service("mantle.order.OrderServices.create#Order", params);
    }

    /**
     * The item is 2 wheels at 10, so the part total is 20. The payment is created with the
     * explicit status PmntPromised and must carry that amount. compareTo ignores scale, so 20 and
     * 20.00 both pass.
     */
    @Test
    void partPaymentIsAddedWithItsOwnStatusThoughThePartHasAnother() {
        String orderId = order(Map.of()).path("orderId").asText();
        service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", orderId, "orderPartSeqId", "01",
                "productId", "EEJ_WHEEL", "quantity", 2, "unitAmount", 10));
        String paymentId = service("mantle.order.OrderServices.add#OrderPartPayment", Map.of("orderId", orderId,
                "orderPartSeqId", "01", "statusId", "PmntPromised")).path("paymentId").asText();
        JsonNode payment = get("/api/v1/entities/mantle.account.payment.Payment/" + paymentId, adminToken()).data();
        assertEquals(0, payment.path("amount").decimalValue().compareTo(new java.math.BigDecimal("20")), payment.toString());
    }

    @Test
    void calendarsListNewestFirstWithTheirCreatedDate() throws Exception {
        String first = post("/api/v1/calendars", Map.of("calendarName", "EEJ first", "year", "2041"), adminToken()).data().path("calendarId").asText();
        // The short pause gives the two calendars different creation times, so newest-first order
        // is decided by time and not left to a tie.
        Thread.sleep(5);
        String second = post("/api/v1/calendars", Map.of("calendarName", "EEJ second", "year", "2041"), adminToken()).data().path("calendarId").asText();
        JsonNode rows = get("/api/v1/calendars?year=2041", adminToken()).data().path("data");
        assertEquals(second, rows.path(0).path("calendarId").asText(), rows.toString());
        assertEquals(first, rows.path(1).path("calendarId").asText(), rows.toString());
        // createdDate must be a JSON number, not a formatted string.
        assertTrue(rows.path(1).path("createdDate").isNumber(), rows.toString());
    }

    /**
     * After the merge exactly one EEJ_COLOR setting may exist and it must belong to EEJ_TO, so the
     * setting is moved, not copied.
     */
    @Test
    void mergedPartyTakesTheSettingsOfTheOther() {
        entity("mantle.party.PartySettingType", Map.of("partySettingTypeId", "EEJ_COLOR"));
        entity("mantle.party.Party", Map.of("partyId", "EEJ_FROM", "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", "EEJ_TO", "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.PartySetting", Map.of("partyId", "EEJ_FROM", "partySettingTypeId", "EEJ_COLOR", "settingValue", "blue"));
        service("mantle.party.DuplicateServices.merge#Parties", Map.of("fromPartyId", "EEJ_FROM", "toPartyId", "EEJ_TO"));
        JsonNode settings = list("mantle.party.PartySetting", "partySettingTypeId=EEJ_COLOR");
        assertEquals(1, settings.size(), settings.toString());
        assertEquals("EEJ_TO", settings.path(0).path("partyId").asText());
        assertEquals("blue", settings.path(0).path("settingValue").asText());
    }

    /**
     * The kit needs 2 wheels and 7 wheels are issued, so the expected figure is 7 divided by 2,
     * rounded down: 3 kits. It is read as text from a map keyed by product id.
     */
    @Test
    void sevenWheelsAtTwoAKitMakeThreeKits() {
        String from = "2026-01-01 00:00:00";
        entity("mantle.work.effort.WorkEffort", Map.of("workEffortId", "EEJ_ASM"));
        entity("mantle.work.effort.WorkEffortProduct", Map.of("workEffortId", "EEJ_ASM", "productId", "EEJ_KIT",
                "fromDate", from, "typeEnumId", "WeptProduce", "estimatedQuantity", 10));
        entity("mantle.work.effort.WorkEffortProduct", Map.of("workEffortId", "EEJ_ASM", "productId", "EEJ_WHEEL",
                "fromDate", from, "typeEnumId", "WeptConsume", "estimatedQuantity", 20));
        entity("mantle.product.ProductAssoc", Map.of("productId", "EEJ_KIT", "toProductId", "EEJ_WHEEL",
                "productAssocTypeEnumId", "PatProductComponent", "fromDate", from, "quantity", 2));
        entity("mantle.product.issuance.AssetIssuance", Map.of("assetIssuanceId", "EEJ_ISS", "workEffortId", "EEJ_ASM",
                "productId", "EEJ_WHEEL", "quantity", 7));
        JsonNode remaining = service("mantle.work.ManufacturingServices.get#ConsumedAssetRemaining", Map.of("workEffortId", "EEJ_ASM"));
        assertEquals("3", remaining.path("assemblyCanProduceQty").path("EEJ_KIT").asText(), remaining.toString());
    }

    /**
     * Each part is needed 2 per kit. The 8 bolts alone would make 4 kits, but the single axle
     * makes 1 divided by 2, rounded down, which is 0. The kit must then be missing from the map
     * entirely, not listed as 0.
     */
    @Test
    void oneAxleForAKitOfTwoLeavesNoKitToProduce() {
        String from = "2026-01-01 00:00:00";
        entity("mantle.work.effort.WorkEffort", Map.of("workEffortId", "EEJ_SHORT_ASM"));
        entity("mantle.work.effort.WorkEffortProduct", Map.of("workEffortId", "EEJ_SHORT_ASM", "productId", "EEJ_SHORT_KIT",
                "fromDate", from, "typeEnumId", "WeptProduce", "estimatedQuantity", 10));
        for (String part : List.of("EEJ_SHORT_AXLE", "EEJ_SHORT_BOLT")) {
            entity("mantle.product.Product", Map.of("productId", part, "productName", part));
            entity("mantle.work.effort.WorkEffortProduct", Map.of("workEffortId", "EEJ_SHORT_ASM", "productId", part,
                    "fromDate", from, "typeEnumId", "WeptConsume", "estimatedQuantity", 20));
            entity("mantle.product.ProductAssoc", Map.of("productId", "EEJ_SHORT_KIT", "toProductId", part,
                    "productAssocTypeEnumId", "PatProductComponent", "fromDate", from, "quantity", 2));
            // Only the axle is issued 1; the bolt gets 8, so the axle is the one part that falls
            // short.
            entity("mantle.product.issuance.AssetIssuance", Map.of("assetIssuanceId", part + "_ISS", "workEffortId", "EEJ_SHORT_ASM",
                    "productId", part, "quantity", "EEJ_SHORT_AXLE".equals(part) ? 1 : 8));
        }
        JsonNode remaining = service("mantle.work.ManufacturingServices.get#ConsumedAssetRemaining", Map.of("workEffortId", "EEJ_SHORT_ASM"));
        assertTrue(remaining.path("assemblyCanProduceQty").path("EEJ_SHORT_KIT").isMissingNode(), remaining.toString());
    }

    /**
     * The item and its shipment source both start at 3 unhandled. Cancelling 1 must leave 2 on the
     * source, so the rest of the source stays unhandled.
     */
    @Test
    void partlyCancelledItemKeepsTheRestOfItsShipmentSourceUnhandled() {
        String orderId = order(Map.of()).path("orderId").asText();
        service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", orderId, "orderPartSeqId", "01",
                "productId", "EEJ_WHEEL", "itemTypeEnumId", "ItemProduct", "quantity", 3, "unitAmount", 10));
        entity("mantle.shipment.Shipment", Map.of("shipmentId", "EEJ_CANCEL_SHP"));
        entity("mantle.shipment.ShipmentItemSource", Map.of("shipmentItemSourceId", "EEJ_CANCEL_SIS", "shipmentId", "EEJ_CANCEL_SHP",
                "productId", "EEJ_WHEEL", "orderId", orderId, "orderItemSeqId", "01", "quantity", 3, "quantityNotHandled", 3));
        service("mantle.order.OrderServices.cancel#OrderItem", Map.of("orderId", orderId, "orderItemSeqId", "01", "cancelQuantity", 1));
        JsonNode source = list("mantle.shipment.ShipmentItemSource", "shipmentItemSourceId=EEJ_CANCEL_SIS").path(0);
        assertEquals(0, source.path("quantityNotHandled").decimalValue().compareTo(new java.math.BigDecimal("2")), source.toString());
    }

    @Test
    void cancelledItemTakesTheAmountOfItsChildItemAlong() {
        String orderId = order(Map.of()).path("orderId").asText();
        service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", orderId, "orderPartSeqId", "01",
                "productId", "EEJ_WHEEL", "itemTypeEnumId", "ItemProduct", "quantity", 3, "unitAmount", 10));
        // The discount is a child of item 01 worth -10. Cancelling the parent with no
        // cancelQuantity cancels all of it, and the child's unitAmount is then expected to be
        // exactly zero.
        String discount = service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", orderId, "orderPartSeqId", "01",
                "parentItemSeqId", "01", "itemTypeEnumId", "ItemDiscount", "quantity", 1, "unitAmount", -10)).path("orderItemSeqId").asText();
        service("mantle.order.OrderServices.cancel#OrderItem", Map.of("orderId", orderId, "orderItemSeqId", "01"));
        JsonNode child = list("mantle.order.OrderItem", "orderId=" + orderId + "&orderItemSeqId=" + discount).path(0);
        assertEquals(0, child.path("unitAmount").decimalValue().signum(), child.toString());
    }

    @Test
    void storeOrderHasItsSalesTaxCalculatedByTheStoreGateway() {
        // the gateway is any service named by the config; this one leaves a record of the order it got
        entity("mantle.other.tax.TaxGatewayConfig", Map.of("taxGatewayConfigId", "EEJ_TAX",
                "calculateServiceName", "create#mantle.order.OrderItemBilling"));
        // The store links the gateway config to the organization. Creating an order with this
        // productStoreId is the only step before any OrderItemBilling row for the order is
        // required to exist.
        entity("mantle.product.store.ProductStore", Map.of("productStoreId", "EEJ_STORE", "organizationPartyId", ORG,
                "taxGatewayConfigId", "EEJ_TAX"));
        String orderId = order(Map.of("productStoreId", "EEJ_STORE")).path("orderId").asText();
        assertFalse(list("mantle.order.OrderItemBilling", "orderId=" + orderId).isEmpty(), "the tax gateway was called");
    }

    @Test
    void avatarOfEightKilobytesIsKept() {
        assertEquals(201, post("/api/v1/auth/register", Map.of("username", "eej.avatar", "password", "Avatar@Pass123",
                "passwordVerify", "Avatar@Pass123", "email", "eej.avatar@example.com", "fullName", "Avatar User"), null).status());
        String token = login("eej.avatar", "Avatar@Pass123");
        // 8192 zero bytes Base64-encode to 10924 characters, with 2731 groups of four. The payload
        // must come back unchanged in avatarUrl, typed image/png from the filename.
        String image = Base64.getEncoder().encodeToString(new byte[8192]);
        Response saved = post("/api/v1/auth/avatar", Map.of("imageData", image, "filename", "me.png"), token);
        assertEquals(200, saved.status(), saved.body());
        assertEquals("data:image/png;base64," + image, get("/api/v1/auth/me", token).data().path("avatarUrl").asText());
    }

    @Test
    void scheduledRenderOfASavedFindAppliesItsFieldValue() throws Exception {
        // One log line with a unique message is indexed straight into the search cluster.
        // refresh=true makes it searchable at once; the HTTP response is not checked.
        String bulk = "{\"index\":{\"_index\":\"cyrono_logs\",\"_id\":\"EEJ1\"}}\n{\"@timestamp\":" + System.currentTimeMillis()
                + ",\"message\":\"eejsaved\"}\n";
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RestTestServer.searchClusterUrl() + "/_bulk?refresh=true"))
                .header("Content-Type", "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk)).build(),
                HttpResponse.BodyHandlers.ofString());
        entity("cyrono.screen.form.FormListFind", Map.of("formListFindId", "EEJ_FIND"));
        // The saved find stores the query string value that the scheduled render has to apply.
        entity("cyrono.screen.form.FormListFindField", Map.of("formListFindId", "EEJ_FIND", "fieldName", "queryString",
                "fieldValue", "eejsaved"));
        JsonNode rendered = service("org.cyrono.impl.ScreenServices.render#ScheduledScreen", Map.of("screenPath", "tools/Logs",
                "renderMode", "text", "formListFindId", "EEJ_FIND", "userAccount", Map.of("username", RestTestServer.ADMIN_USERNAME)));
        String text = rendered.path("attachmentInfo").path("contentText").asText();
        // The rendered text must contain "1 of eejsaved", so the saved field value has to reach
        // the screen's query and the single indexed document has to be found.
        assertTrue(text.contains("1 of eejsaved"), text);
    }
}
