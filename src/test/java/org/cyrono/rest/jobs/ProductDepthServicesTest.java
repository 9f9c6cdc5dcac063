/*
 * Drives product, shipment and production-run behaviour end to end through the REST server. Each
 * test seeds rows with the entity endpoint, calls a named service or a production-run route with
 * the admin token, then reads rows back to check totals, statuses and links. The helpers share one
 * pattern: svc and ent build the URL and post the map, rows and ok unwrap the JSON, and with
 * layers extra fields over an immutable base map. Each test seeds its own ids, and its negative
 * cases come after the main path and reuse the rows it created.
 */
package org.cyrono.rest.jobs;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import hosts.OutboundHostsStub;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 34-35 in depth (promotions, variants, subscriptions, inventory reports; shipment labels and
 * receiving) and the production-run inventory routes of job 20.
 */
class ProductDepthServicesTest {
    /**
     * Posts to the service endpoint. The '#' that separates the service verb from its noun is
     * percent-encoded as %23, because a raw '#' would start the URL fragment and the rest of the
     * name would never reach the server.
     */
    private static Response svc(String name, Map<String, Object> in) {
        return post("/api/v1/services/" + name.replace("#", "%23"), in, adminToken());
    }

    /**
     * Creates one entity row and fails the test with the response body unless the server answers
     * 201, so a seeding error shows up at the insert rather than in a later assertion.
     */
    private static void ent(String name, Map<String, Object> in) {
        Response r = post("/api/v1/entities/" + name, in, adminToken());
        assertEquals(201, r.status(), r.body());
    }

    /**
     * Lists rows of an entity filtered by the raw query string, which is appended unencoded, so
     * its values must be plain ids. Using path keeps an absent field from throwing: an absent data
     * array yields a missing node whose size is zero.
     */
    private static JsonNode rows(String entity, String query) {
        return get("/api/v1/entities/" + entity + "?" + query, adminToken()).data().path("data");
    }

    /**
     * Asserts the expected status, showing the body on a mismatch, and returns the parsed data so
     * a call can be checked and read in one expression.
     */
    private static JsonNode ok(int status, Response response) {
        assertEquals(status, response.status(), response.body());
        return response.data();
    }

    /**
     * Copies base into a mutable HashMap, since the Map.of maps passed in reject put, then adds
     * the pairs in key, value order; later pairs override base entries with the same key. Keys sit
     * at even positions and must be Strings, and the count must be even, or the cast or the index
     * fails.
     */
    private static Map<String, Object> with(Map<String, Object> base, Object... pairs) {
        Map<String, Object> m = new HashMap<>(base);
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** An order of one part with one product item, for the customer. */
    private static void order(String orderId, String customer, Map<String, Object> header, String productId, int quantity, double unitAmount) {
        // The caller's header fields are kept, and orderId, status and currency are added on top.
        // Passing productStoreId here is what ties the order to a store's promotions.
        ent("mantle.order.OrderHeader", with(header, "orderId", orderId, "statusId", "OrderPlaced", "currencyUomId", "USD"));
        // One part, sequence 01, carries the customer, and the item below points at that part
        // through orderPartSeqId.
        ent("mantle.order.OrderPart", Map.of("orderId", orderId, "orderPartSeqId", "01", "customerPartyId", customer,
                "statusId", "OrderPlaced"));
        ent("mantle.order.OrderItem", Map.of("orderId", orderId, "orderItemSeqId", "01", "orderPartSeqId", "01",
                "productId", productId, "quantity", quantity, "unitAmount", unitAmount, "itemTypeEnumId", "ItemProduct"));
    }

    @Test
    void storePromotionAppliedToAnOrderAddsItsDiscountItem() {
        // Wires a store to one promotion whose service is registered by name and given a
        // discountPercent parameter of 10, then places a store order for 2 units at 50 from a new
        // customer.
        ent("mantle.product.store.ProductStore", Map.of("productStoreId", "PD_STORE", "storeName", "Depth store"));
        ent("cyrono.service.ServiceRegister", Map.of("serviceRegisterId", "PD_NEW_CUST",
                "serviceName", "mantle.product.NewCustomerDiscountServices.apply#NewCustomerDiscount"));
        ent("mantle.product.store.ProductStorePromotion", Map.of("storePromotionId", "PD_PROMO", "productStoreId", "PD_STORE",
                "serviceRegisterId", "PD_NEW_CUST", "itemDescription", "Welcome discount"));
        ent("mantle.product.store.ProductStorePromoParameter", Map.of("storePromotionId", "PD_PROMO",
                "parameterName", "discountPercent", "parameterValue", "10"));
        ent("mantle.party.Party", Map.of("partyId", "PD_NEWCUST", "partyTypeEnumId", "PtyPerson"));
        ent("mantle.product.Product", Map.of("productId", "PD_PROMO_P", "productName", "Promoted"));
        order("PD_PO1", "PD_NEWCUST", Map.of("productStoreId", "PD_STORE"), "PD_PROMO_P", 2, 50);

        // Applying promotions to part 01 adds an ItemDiscount row that hangs off item 01 and
        // copies the promotion's description. Its unit amount is minus 10 percent of 50, that is
        // -5, checked with compareTo so the scale of the stored decimal does not matter.
        ok(200, svc("mantle.product.PromotionServices.apply#OrderPromotions", Map.of("orderId", "PD_PO1", "orderPartSeqId", "01")));
        JsonNode discount = rows("mantle.order.OrderItem", "orderId=PD_PO1&itemTypeEnumId=ItemDiscount").path(0);
        assertEquals("01", discount.path("parentItemSeqId").asText(), discount.toString());
        assertEquals("PD_PROMO", discount.path("storePromotionId").asText());
        assertEquals("Welcome discount", discount.path("itemDescription").asText());
        assertEquals(0, discount.path("unitAmount").decimalValue().compareTo(new BigDecimal("-5")), "10% of the unit amount 50");

        // An order of no store gets no promotion item.
        ent("mantle.party.Party", Map.of("partyId", "PD_NEWCUST2", "partyTypeEnumId", "PtyPerson"));
        // This header has no productStoreId, so no store promotion applies, yet the call itself
        // still succeeds.
        order("PD_PO2", "PD_NEWCUST2", Map.of(), "PD_PROMO_P", 1, 50);
        ok(200, svc("mantle.product.PromotionServices.apply#OrderPromotions", Map.of("orderId", "PD_PO2", "orderPartSeqId", "01")));
        assertEquals(0, rows("mantle.order.OrderItem", "orderId=PD_PO2&itemTypeEnumId=ItemDiscount").size());
        // A missing order is only checked as not 200, leaving the exact error status open.
        assertNotEquals(200, svc("mantle.product.PromotionServices.apply#OrderPromotions",
                Map.of("orderId", "PD_NO_ORDER", "orderPartSeqId", "01")).status(), "an unknown order is an error");
    }

    @Test
    void variantProductsAreMadeForEachCombinationOfSelectableFeaturesOnce() {
        // Three selectable features in two types: the colors RED and BLU and the size L. Variants
        // are the cross product of the types, 2 x 1 = 2 products.
        ent("mantle.product.Product", Map.of("productId", "PD_SHIRT", "productName", "Shirt"));
        ent("mantle.product.feature.ProductFeature", Map.of("productFeatureId", "PD_RED", "abbrev", "RED",
                "description", "Red", "productFeatureTypeEnumId", "PftColor"));
        ent("mantle.product.feature.ProductFeature", Map.of("productFeatureId", "PD_BLUE", "abbrev", "BLU",
                "description", "Blue", "productFeatureTypeEnumId", "PftColor"));
        ent("mantle.product.feature.ProductFeature", Map.of("productFeatureId", "PD_L", "abbrev", "L",
                "description", "Large", "productFeatureTypeEnumId", "PftSize"));
        for (String f : List.of("PD_RED", "PD_BLUE", "PD_L"))
            ent("mantle.product.feature.ProductFeatureAppl", Map.of("productId", "PD_SHIRT", "productFeatureId", f,
                    "fromDate", "2024-01-01 00:00:00", "applTypeEnumId", "PfatSelectable"));

        // A variant id joins the parent id with the feature abbrevs (PD_SHIRT, RED, L), and its
        // name joins the parent name with the feature descriptions. Each variant is linked to the
        // parent by a PatVariant association, and its own feature row is marked distinguishing
        // instead of selectable.
        ok(200, svc("mantle.product.ProductServices.create#VariantProducts", Map.of("productId", "PD_SHIRT")));
        JsonNode red = rows("mantle.product.Product", "productId=PD_SHIRT_RED_L").path(0);
        assertEquals("Shirt Red Large", red.path("productName").asText(), red.toString());
        assertEquals(2, rows("mantle.product.ProductAssoc", "productId=PD_SHIRT&productAssocTypeEnumId=PatVariant").size());
        assertEquals("PfatDistinguishing", rows("mantle.product.feature.ProductFeatureAppl",
                "productId=PD_SHIRT_BLU_L&productFeatureId=PD_BLUE").path(0).path("applTypeEnumId").asText());

        // A second call must not add variants, so the association count stays at 2.
        ok(200, svc("mantle.product.ProductServices.create#VariantProducts", Map.of("productId", "PD_SHIRT")));
        assertEquals(2, rows("mantle.product.ProductAssoc", "productId=PD_SHIRT&productAssocTypeEnumId=PatVariant").size(),
                "a repeated call finds the variants it made");

        ent("mantle.product.Product", Map.of("productId", "PD_PLAIN", "productName", "Plain"));
        // PD_PLAIN has no selectable feature rows, so the call is expected to fail.
        assertNotEquals(200, svc("mantle.product.ProductServices.create#VariantProducts", Map.of("productId", "PD_PLAIN")).status(),
                "a product without selectable features has no variant dimension");
    }

    @Test
    void digitalOrderItemsGetASubscriptionOfTheResourceTimeTimesTheQuantityOnce() {
        ent("mantle.party.Party", Map.of("partyId", "PD_SUBSCRIBER", "partyTypeEnumId", "PtyPerson"));
        // A digital product with one subscription resource of 3 TF_mon units from a fixed start;
        // an order for 2 should yield one subscription covering 3 x 2 = 6 of those units.
        ent("mantle.product.Product", Map.of("productId", "PD_DIGI", "productName", "Streaming", "productTypeEnumId", "PtDigital"));
        ent("mantle.product.subscription.ProductSubscriptionResource", Map.of("productId", "PD_DIGI",
                "subscriptionResourceId", "PD_RES", "availableTime", 3, "availableTimeUomId", "TF_mon",
                "fromDate", "2025-01-01 00:00:00"));
        order("PD_SO1", "PD_SUBSCRIBER", Map.of(), "PD_DIGI", 2, 9.99);

        Map<String, Object> part = Map.of("orderId", "PD_SO1", "orderPartSeqId", "01");
        // Fulfilling the order part makes one subscription for the ordering customer, starting at
        // the resource's fromDate. Both timestamps are compared as epoch milliseconds built with
        // Timestamp.valueOf, which reads the text in the JVM's default time zone, so the check
        // assumes the server parsed the seeded text the same way.
        ok(200, svc("mantle.product.OrderPartSubscriptionsFulfillmentServices.fulfill#OrderPartSubscriptions", part));
        JsonNode subscriptions = rows("mantle.product.subscription.Subscription", "orderId=PD_SO1");
        assertEquals(1, subscriptions.size(), subscriptions.toString());
        JsonNode sub = subscriptions.path(0);
        assertEquals("PD_SUBSCRIBER", sub.path("subscriberPartyId").asText());
        assertEquals(Timestamp.valueOf("2025-01-01 00:00:00").getTime(), sub.path("fromDate").asLong(), sub.toString());
        assertEquals(Timestamp.valueOf("2025-07-01 00:00:00").getTime(), sub.path("thruDate").asLong(), "3 months x 2: " + sub);

        // A second fulfilment of the same part still leaves one subscription, so the service has
        // to recognise items it already fulfilled.
        ok(200, svc("mantle.product.OrderPartSubscriptionsFulfillmentServices.fulfill#OrderPartSubscriptions", part));
        assertEquals(1, rows("mantle.product.subscription.Subscription", "orderId=PD_SO1").size(), "a fulfilled item is not fulfilled again");
    }

    @Test
    void priceHistoryReportSumsTheIndexedOrderLinesPerProduct() {
        // Newline-delimited bulk body for the search cluster: each action line names the index and
        // document id, and the line after it is the document. The trailing empty element makes
        // join end with a newline, which the bulk format requires after the last line.
        String bulk = String.join("\n",
                "{\"index\":{\"_index\":\"pd_inventory\",\"_id\":\"1\"}}",
                "{\"productId\":\"PD_R1\",\"partStatusId\":\"OrderPlaced\",\"placedDate\":\"2025-01-05T00:00:00Z\",\"orderQuantity\":1,\"unitAmount\":10,\"orderItemTotal\":10}",
                "{\"index\":{\"_index\":\"pd_inventory\",\"_id\":\"2\"}}",
                "{\"productId\":\"PD_R1\",\"partStatusId\":\"OrderPlaced\",\"placedDate\":\"2025-01-06T00:00:00Z\",\"orderQuantity\":2,\"unitAmount\":7.5,\"orderItemTotal\":15}",
                "{\"index\":{\"_index\":\"pd_inventory\",\"_id\":\"3\"}}",
                "{\"productId\":\"PD_R1\",\"partStatusId\":\"OrderCancelled\",\"placedDate\":\"2025-01-07T00:00:00Z\",\"orderQuantity\":50,\"unitAmount\":1,\"orderItemTotal\":50}",
                "") ;
        try {
            // refresh=true makes the documents searchable as soon as the call returns, so the
            // report below sees them without waiting.
            var request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(RestTestServer.searchClusterUrl() + "/_bulk?refresh=true"))
                    .header("Content-Type", "application/x-ndjson").POST(java.net.http.HttpRequest.BodyPublishers.ofString(bulk)).build();
            assertEquals(200, java.net.http.HttpClient.newHttpClient().send(request, java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode());
        } catch (Exception e) {
            // Checked exceptions from the HTTP client become a test failure instead of being
            // declared on the method.
            fail(e);
        }

        // Expected figures come from the two placed lines only: quantity 1 + 2 = 3; weighted
        // amount 10 x 1 + 7.5 x 2 = 25; average 25 / 3 = 8.333…, compared as 8.33, so the service
        // must round it to two places; the lowest and highest unit amounts are 7.5 and 10. The
        // cancelled line's 50 units would otherwise skew every figure.
        JsonNode info = ok(200, svc("mantle.product.InventoryReportServices.price#History",
                Map.of("productIdList", List.of("PD_R1"), "indexName", "pd_inventory"))).path("infoByProductId").path("PD_R1");
        assertEquals(3, info.path("orderQuantitySum").asInt(), "the cancelled line is left out: " + info);
        assertEquals(0, info.path("weightedAmountSum").decimalValue().compareTo(new BigDecimal("25")));
        assertEquals(0, info.path("weightedAmountAvg").decimalValue().compareTo(new BigDecimal("8.33")));
        assertEquals(7.5, info.path("unitAmountMin").asDouble());
        assertEquals(10, info.path("unitAmountMax").asDouble());
    }

    @Test
    void labelIsDownloadedFromTheCarrierHostOfTheRouteSegment() throws Exception {
        // Starts a local HTTP host for the label URLs; the finally block stops it even when an
        // assertion fails.
        OutboundHostsStub carrier = OutboundHostsStub.start(0);
        try {
            ent("mantle.shipment.Shipment", Map.of("shipmentId", "PD_LBL", "shipmentTypeEnumId", "ShpTpSales", "statusId", "ShipPacked"));
            ent("mantle.shipment.ShipmentPackageRouteSeg", Map.of("shipmentId", "PD_LBL", "shipmentPackageSeqId", "01",
                    "shipmentRouteSegmentSeqId", "01", "trackingCode", "1Z999", "labelUrl", carrier.url() + "/labels/1Z999.png"));
            JsonNode seg = rows("mantle.shipment.ShipmentPackageRouteSeg", "shipmentId=PD_LBL").path(0);
            // The segment row is read back and passed whole as packageRouteSeg, along with its
            // label URL.
            Response label = svc("mantle.shipment.ShipmentServices.download#Label",
                    Map.of("labelUrl", seg.path("labelUrl").asText(), "packageRouteSeg", seg));
            JsonNode out = ok(200, label);
            assertEquals("image/png", out.path("contentType").asText(), label.body());
            // The image travels Base64-encoded in the JSON. Bytes 1 to 3 of a PNG file spell PNG
            // in ASCII, so this checks that the actual file came through.
            byte[] image = Base64.getDecoder().decode(out.path("labelImage").asText());
            assertEquals("PNG", new String(image, 1, 3, StandardCharsets.US_ASCII), "the carrier's label image");

            // A path the host does not serve, sent without a segment, still gets 200 from the
            // service but no labelImage field.
            Response missing = svc("mantle.shipment.ShipmentServices.download#Label",
                    Map.of("labelUrl", carrier.url() + "/labels-moved/1Z999.png"));
            assertEquals(200, missing.status(), missing.body());
            assertTrue(missing.data().path("labelImage").isMissingNode(), "a refused download gives no image: " + missing.body());
        } finally {
            carrier.stop();
        }
    }

    @Test
    void incomingShipmentIsReceivedIntoInventoryAgainstItsItemSource() {
        // Seeds a purchase shipment to PD_RCV_ORG whose only route segment delivers to PD_RCV_WH,
        // plus one pending item source of 5 units, all still unhandled.
        ent("mantle.party.Party", Map.of("partyId", "PD_RCV_ORG", "partyTypeEnumId", "PtyOrganization"));
        ent("mantle.facility.Facility", Map.of("facilityId", "PD_RCV_WH", "facilityName", "Dock", "ownerPartyId", "PD_RCV_ORG"));
        ent("mantle.product.Product", Map.of("productId", "PD_RCV_P", "productName", "Inbound",
                "productTypeEnumId", "PtAsset", "assetTypeEnumId", "AstTpInventory"));
        ent("mantle.shipment.Shipment", Map.of("shipmentId", "PD_IN1", "shipmentTypeEnumId", "ShpTpPurchase",
                "statusId", "ShipShipped", "toPartyId", "PD_RCV_ORG"));
        ent("mantle.shipment.ShipmentRouteSegment", Map.of("shipmentId", "PD_IN1", "shipmentRouteSegmentSeqId", "01",
                "destinationFacilityId", "PD_RCV_WH"));
        ent("mantle.shipment.ShipmentItemSource", Map.of("shipmentItemSourceId", "PD_IN1_S1", "shipmentId", "PD_IN1",
                "productId", "PD_RCV_P", "quantity", 5, "quantityNotHandled", 5, "statusId", "SisPending"));

        // No facilityId is passed, so the service takes it from the route segment's destination.
        // Receiving all 5 creates an asset with 5 on hand and a receipt that points back to the
        // item source, and it moves the source to SisReceived.
        JsonNode out = ok(200, svc("mantle.shipment.ShipmentServices.receive#ShipmentProduct",
                Map.of("shipmentId", "PD_IN1", "productId", "PD_RCV_P", "quantityAccepted", 5)));
        String assetId = out.path("assetIdList").path(0).asText();
        JsonNode asset = rows("mantle.product.asset.Asset", "assetId=" + assetId).path(0);
        assertEquals("PD_RCV_WH", asset.path("facilityId").asText(), "the facility comes from the route segment: " + asset);
        assertEquals(5, asset.path("quantityOnHandTotal").asInt());
        assertEquals("PD_IN1_S1", rows("mantle.product.receipt.AssetReceipt", "assetId=" + assetId).path(0)
                .path("shipmentItemSourceId").asText());
        assertEquals("SisReceived", rows("mantle.shipment.ShipmentItemSource", "shipmentItemSourceId=PD_IN1_S1")
                .path(0).path("statusId").asText());

        assertNotEquals(200, svc("mantle.shipment.ShipmentServices.receive#ShipmentProduct", Map.of("shipmentId", "PD_IN1",
                "productId", "PD_RCV_P", "quantityAccepted", -1)).status(), "a negative quantity is refused");
        // PD_IN2 has no route segment and the call names no facility, so there is nowhere to put
        // the goods.
        ent("mantle.shipment.Shipment", Map.of("shipmentId", "PD_IN2", "shipmentTypeEnumId", "ShpTpPurchase", "statusId", "ShipShipped"));
        assertNotEquals(200, svc("mantle.shipment.ShipmentServices.receive#ShipmentProduct", Map.of("shipmentId", "PD_IN2",
                "productId", "PD_RCV_P", "quantityAccepted", 1)).status(), "without a facility nothing is received");

        // Accepted and rejected together cover the source: it is received, nothing left open.
        ent("mantle.shipment.Shipment", Map.of("shipmentId", "PD_IN3", "shipmentTypeEnumId", "ShpTpPurchase", "statusId", "ShipShipped"));
        ent("mantle.shipment.ShipmentItemSource", Map.of("shipmentItemSourceId", "PD_IN3_S1", "shipmentId", "PD_IN3",
                "productId", "PD_RCV_P", "quantity", 3, "quantityNotHandled", 3, "statusId", "SisPending"));
        // The facility is given directly because PD_IN3 has no route segment; 2 accepted plus 1
        // rejected equals the source quantity of 3, leaving 0 not handled.
        ok(200, svc("mantle.shipment.ShipmentServices.receive#ShipmentProduct", Map.of("shipmentId", "PD_IN3",
                "productId", "PD_RCV_P", "facilityId", "PD_RCV_WH", "quantityAccepted", 2, "quantityRejected", 1)));
        JsonNode source = rows("mantle.shipment.ShipmentItemSource", "shipmentItemSourceId=PD_IN3_S1").path(0);
        assertEquals("SisReceived", source.path("statusId").asText(), source.toString());
        assertEquals(0, source.path("quantityNotHandled").asInt());
    }

    @Test
    void shipmentItemQuantityChangeGoesToTheNamedSourceOnce() {
        // The shipment is still in input status, with one item of 2 and one matching source of 2,
        // all unhandled.
        ent("mantle.product.Product", Map.of("productId", "PD_UPD_P", "productName", "Updated", "productTypeEnumId", "PtAsset"));
        ent("mantle.shipment.Shipment", Map.of("shipmentId", "PD_UPD1", "shipmentTypeEnumId", "ShpTpPurchase", "statusId", "ShipInput"));
        ent("mantle.shipment.ShipmentItem", Map.of("shipmentId", "PD_UPD1", "shipmentItemSeqId", "01", "productId", "PD_UPD_P", "quantity", 2));
        ent("mantle.shipment.ShipmentItemSource", Map.of("shipmentItemSourceId", "PD_UPD1_S1", "shipmentId", "PD_UPD1",
                "productId", "PD_UPD_P", "quantity", 2, "quantityNotHandled", 2, "statusId", "SisPending"));
        // Raising the item to 3 while naming the source puts the change on that source: its
        // quantity goes from 2 to 3, and quantityNotHandled rises by the same 1, to 3.
        ok(200, svc("mantle.shipment.ShipmentServices.update#ShipmentItem", Map.of("shipmentId", "PD_UPD1",
                "productId", "PD_UPD_P", "quantity", 3, "shipmentItemSourceId", "PD_UPD1_S1")));
        JsonNode source = rows("mantle.shipment.ShipmentItemSource", "shipmentItemSourceId=PD_UPD1_S1").path(0);
        assertEquals(3, source.path("quantity").asInt(), source.toString());
        assertEquals(3, source.path("quantityNotHandled").asInt());
    }

    @Test
    void productionRunReservesIssuesReturnsAndReceivesInventory() {
        // The token is fetched once and reused for the production-run routes, which go through
        // send instead of the service helper.
        String token = adminToken();
        ent("mantle.party.Party", Map.of("partyId", "PD_MFG_ORG", "partyTypeEnumId", "PtyOrganization"));
        ent("mantle.facility.Facility", Map.of("facilityId", "PD_MFG_WH", "facilityName", "Plant", "ownerPartyId", "PD_MFG_ORG"));
        ent("mantle.product.Product", Map.of("productId", "PD_STEEL", "productName", "Steel",
                "productTypeEnumId", "PtAsset", "assetTypeEnumId", "AstTpInventory"));
        ent("mantle.product.Product", Map.of("productId", "PD_FRAME", "productName", "Frame", "productTypeEnumId", "PtAsset"));
        ent("mantle.product.Product", Map.of("productId", "PD_SCRAP", "productName", "Scrap", "productTypeEnumId", "PtAsset"));
        // Ten units of steel go into a new asset, and its id is kept for reserving and issuing.
        String steel = ok(200, svc("mantle.product.AssetServices.receive#Asset",
                Map.of("productId", "PD_STEEL", "facilityId", "PD_MFG_WH", "quantity", 10))).path("assetId").asText();
        // The frame's BOM takes 2 steel per unit as a component and yields 1 scrap as a
        // by-product. That by-product type later admits a BY_PRODUCT receipt of scrap and refuses
        // a CO_PRODUCT one.
        String bomId = ok(201, send("POST", "/api/v1/bom", Map.of("productId", "PD_FRAME"), token)).path("bomId").asText();
        ok(201, send("POST", "/api/v1/bom/" + bomId + "/item", Map.of("productId", "PD_STEEL", "quantity", 2), token));
        ok(201, send("POST", "/api/v1/bom/" + bomId + "/item", Map.of("productId", "PD_SCRAP", "quantity", 1,
                "bomItemType", "BY_PRODUCT"), token));
        // Builds the base path for the nested routes below, for a run of 2 frames at the same
        // plant.
        String run = "/api/v1/production-runs/" + ok(201, send("POST", "/api/v1/production-runs", Map.of("productId", "PD_FRAME",
                "quantity", 2, "bomId", bomId, "facilityId", "PD_MFG_WH"), token)).path("runId").asText();

        // Reserving 4 takes ATP from 10 to 6, so asking for 7 next exceeds those 6 and fails with
        // INSUFFICIENT_QUANTITY.
        String reservation = ok(201, send("POST", run + "/reservations", Map.of("assetId", steel, "reserveQty", 4), token))
                .path("reservationId").asText();
        assertEquals(6, rows("mantle.product.asset.Asset", "assetId=" + steel).path(0).path("availableToPromiseTotal").asInt());
        Response over = send("POST", run + "/reservations", Map.of("assetId", steel, "reserveQty", 7), token);
        // When the error code is absent, asText falls back to the body, so a mismatch shows what
        // actually came back.
        assertEquals("INSUFFICIENT_QUANTITY", over.json().path("error").path("code").asText(over.body()),
                "more than the asset has to promise is refused: " + over.body());
        // Releasing 1 of 4 leaves 3 active, so the reservation stays ACTIVE; a later release of 5
        // exceeds those 3 and gets 400.
        JsonNode released = ok(200, send("POST", run + "/reservations/" + reservation + "/release", Map.of("releaseQty", 1), token));
        assertEquals("ACTIVE", released.path("statusId").asText(), released.toString());
        assertEquals(3, ok(200, send("GET", run + "/reservations", null, token)).path("summary").path("activeReservedQty").asInt());
        assertEquals(400, send("POST", run + "/reservations/" + reservation + "/release", Map.of("releaseQty", 5), token).status());

        // Issuing 2 with a lot number records a transaction, and returning 1 of it marks it
        // PARTIAL_RETURNED with 1 outstanding. The single lot-numbered issue is counted once as
        // batch managed.
        String txn = ok(201, send("POST", run + "/materials/issue", Map.of("assetId", steel, "issueQty", 2, "lotNumber", "L1"), token))
                .path("txnId").asText();
        JsonNode returned = ok(200, send("POST", run + "/materials/" + txn + "/return", Map.of("returnQty", 1), token));
        assertEquals("PARTIAL_RETURNED", returned.path("statusId").asText(), returned.toString());
        JsonNode summary = ok(200, send("GET", run + "/materials", null, token)).path("summary");
        assertEquals(1, summary.path("outstandingQty").asInt(), summary.toString());
        assertEquals(1, summary.path("batchManagedCount").asInt());
        assertEquals(6, rows("mantle.product.asset.Asset", "assetId=" + steel).path(0).path("availableToPromiseTotal").asInt(),
                "10 - 3 reserved - 2 issued + 1 returned");

        // The scrap asset starts with 1 on hand. A 2-unit by-product receipt onto that asset id
        // raises it to 3 on hand and 3 available, without creating a new asset.
        String scrap = ok(200, svc("mantle.product.AssetServices.receive#Asset",
                Map.of("productId", "PD_SCRAP", "facilityId", "PD_MFG_WH", "quantity", 1))).path("assetId").asText();
        JsonNode receipt = ok(201, send("POST", run + "/goods-receipts", Map.of("receiptType", "BY_PRODUCT",
                "productId", "PD_SCRAP", "receiptQty", 2, "assetId", scrap), token));
        assertEquals("RECEIVED", receipt.path("statusId").asText(), receipt.toString());
        JsonNode scrapAsset = rows("mantle.product.asset.Asset", "assetId=" + scrap).path(0);
        assertEquals(3, scrapAsset.path("quantityOnHandTotal").asInt(), "the receipt goes onto the given asset: " + scrapAsset);
        assertEquals(3, scrapAsset.path("availableToPromiseTotal").asInt());
        // Filtering the listing to BY_PRODUCT returns only that one receipt.
        assertEquals(1, ok(200, send("GET", run + "/goods-receipts?receiptType=BY_PRODUCT", null, token)).path("data").size());
        assertEquals(400, send("POST", run + "/goods-receipts", Map.of("receiptType", "CO_PRODUCT",
                "productId", "PD_SCRAP", "receiptQty", 1), token).status(), "the product must be that kind of BOM output");
        // An unknown run id in the path gets 404 even with a valid asset and quantity.
        assertEquals(404, send("POST", "/api/v1/production-runs/PD_NO_RUN/materials/issue",
                Map.of("assetId", steel, "issueQty", 1), token).status());
    }
}
