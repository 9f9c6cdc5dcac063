/*
 * Runs the order-to-invoice path for one inventory product through the service API, reading back
 * asset totals after each step, then checks quantity-tiered price lookup. Receiving stock,
 * reserving for the order, shipping the order part and the invoice that follows all act on the
 * same asset, so the assertions depend on that order of calls. The helper one returns only the
 * first matching row.
 */
package org.cyrono.rest.jobs;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 34-35: product and asset services, shipment services, through the service API. */
class ProductShipmentServicesTest {
    private static Response svc(String name, Map<String, Object> in) {
        return post("/api/v1/services/" + name.replace("#", "%23"), in, adminToken());
    }

    private static void ent(String name, Map<String, Object> in) {
        Response r = post("/api/v1/entities/" + name, in, adminToken());
        assertEquals(201, r.status(), r.body());
    }

    /**
     * Returns the first row of the filtered list, or a missing node when nothing matches, whose
     * reads then give defaults instead of throwing.
     */
    private static JsonNode one(String entity, String query) {
        return get("/api/v1/entities/" + entity + "?" + query, adminToken()).data().path("data").path(0);
    }

    @Test
    void receiveReserveShipAndInvoiceAnOrderMovesTheAssetTotals() {
        // The internal organisation owns the warehouse. The asset received below is given no
        // owner, so its owner has to come from the facility.
        ent("mantle.party.Party", Map.of("partyId", "PS_ORG", "partyTypeEnumId", "PtyOrganization"));
        ent("mantle.party.PartyRole", Map.of("partyId", "PS_ORG", "roleTypeId", "OrgInternal"));
        ent("mantle.party.Party", Map.of("partyId", "PS_CUST", "partyTypeEnumId", "PtyPerson"));
        ent("mantle.facility.Facility", Map.of("facilityId", "PS_WH", "facilityName", "WH", "ownerPartyId", "PS_ORG"));
        ent("mantle.product.Product", Map.of("productId", "PS_P1", "productName", "Thing",
                "productTypeEnumId", "PtAsset", "assetTypeEnumId", "AstTpInventory"));

        // Receiving 10 raises both on hand and available to promise to 10.
        Response received = svc("mantle.product.AssetServices.receive#Asset",
                Map.of("productId", "PS_P1", "facilityId", "PS_WH", "quantity", 10));
        assertEquals(200, received.status(), received.body());
        String assetId = received.data().path("assetId").asText();
        JsonNode asset = one("mantle.product.asset.Asset", "assetId=" + assetId);
        assertEquals(10, asset.path("quantityOnHandTotal").asInt(), "the receipt detail raises on hand");
        assertEquals(10, asset.path("availableToPromiseTotal").asInt());
        assertEquals("PS_ORG", asset.path("ownerPartyId").asText(), "owner falls back to the facility owner");

        // An approved order for 3 units at 12.5, from the same vendor and warehouse.
        ent("mantle.order.OrderHeader", Map.of("orderId", "PS_O1", "statusId", "OrderApproved", "currencyUomId", "USD"));
        ent("mantle.order.OrderPart", Map.of("orderId", "PS_O1", "orderPartSeqId", "01", "vendorPartyId", "PS_ORG",
                "customerPartyId", "PS_CUST", "facilityId", "PS_WH", "statusId", "OrderApproved"));
        ent("mantle.order.OrderItem", Map.of("orderId", "PS_O1", "orderItemSeqId", "01", "orderPartSeqId", "01",
                "productId", "PS_P1", "quantity", 3, "unitAmount", 12.5, "itemTypeEnumId", "ItemProduct"));
        // Reserving for the order claims 3 from the received asset, none of it issued yet, which
        // drops ATP from 10 to 7.
        assertEquals(200, svc("mantle.product.AssetServices.reserve#AssetsForOrder", Map.of("orderId", "PS_O1")).status());
        JsonNode reservation = one("mantle.product.issuance.AssetReservation", "orderId=PS_O1");
        assertEquals(assetId, reservation.path("assetId").asText());
        assertEquals(3, reservation.path("quantityNotIssued").asInt());
        assertEquals(7, one("mantle.product.asset.Asset", "assetId=" + assetId).path("availableToPromiseTotal").asInt());

        // Shipping the part creates a shipped sales shipment and issues the 3 reserved units. On
        // hand falls from 10 to 7, while ATP, already at 7, does not move again.
        Response shipped = svc("mantle.shipment.ShipmentServices.ship#OrderPart",
                Map.of("orderId", "PS_O1", "orderPartSeqId", "01", "shipDate", "2025-01-02 10:00:00"));
        assertEquals(200, shipped.status(), shipped.body());
        String shipmentId = shipped.data().path("shipmentId").asText();
        JsonNode shipment = one("mantle.shipment.Shipment", "shipmentId=" + shipmentId);
        assertEquals("ShipShipped", shipment.path("statusId").asText());
        assertEquals("ShpTpSales", shipment.path("shipmentTypeEnumId").asText());
        assertEquals(3, one("mantle.product.issuance.AssetIssuance", "shipmentId=" + shipmentId).path("quantity").asInt());
        asset = one("mantle.product.asset.Asset", "assetId=" + assetId);
        assertEquals(7, asset.path("quantityOnHandTotal").asInt(), "issuing the reservation lowers on hand");
        assertEquals(7, asset.path("availableToPromiseTotal").asInt(), "the reserved quantity was already off ATP");

        // The change to packed invoices the sales shipment (ShipmentEntities.eecas.xml).
        JsonNode source = one("mantle.shipment.ShipmentItemSource", "shipmentId=" + shipmentId);
        // The item source carries the invoice id, and that invoice totals 3 x 12.5 = 37.5.
        assertTrue(source.path("invoiceId").isTextual(), "the packed sales shipment is invoiced: " + source);
        assertEquals(0, one("mantle.account.invoice.Invoice", "invoiceId=" + source.path("invoiceId").asText())
                .path("invoiceTotal").decimalValue().compareTo(new java.math.BigDecimal("37.5")));
    }

    @Test
    void priceLookupTakesTheTierTheQuantityReaches() {
        // The only price row is a purchase price of 8 that applies from a minimum quantity of 100.
        ent("mantle.product.Product", Map.of("productId", "PS_P2", "productName", "Priced"));
        ent("mantle.product.ProductPrice", Map.of("productPriceId", "PS_PR_BULK", "productId", "PS_P2",
                "priceTypeEnumId", "PptCurrent", "pricePurposeEnumId", "PppPurchase", "price", 8, "priceUomId", "USD", "minQuantity", 100));
        Map<String, Object> lookup = Map.of("productId", "PS_P2", "pricePurposeEnumId", "PppPurchase",
                "priceTypeEnumId", "PptCurrent", "priceUomId", "USD");
        // Double-brace initialisation copies the immutable lookup into an anonymous HashMap
        // subclass and adds the quantity. A quantity of exactly 100 reaches the tier, so the
        // minimum is inclusive.
        Response bulk = svc("mantle.product.PriceServices.get#ProductPriceByType", new java.util.HashMap<>(lookup) {{ put("quantity", 100); }});
        assertEquals(200, bulk.status(), bulk.body());
        assertEquals("PS_PR_BULK", bulk.data().path("productPriceId").asText());
        assertEquals(0, bulk.data().path("price").decimalValue().compareTo(new java.math.BigDecimal("8")));
        // At quantity 5 the tier's minimum of 100 is not reached and no other price exists, so the
        // result has no productPriceId, either absent or null.
        Response small = svc("mantle.product.PriceServices.get#ProductPriceByType", new java.util.HashMap<>(lookup) {{ put("quantity", 5); }});
        assertTrue(small.data().path("productPriceId").isMissingNode() || small.data().path("productPriceId").isNull(),
                "a tier above the quantity does not apply: " + small.body());
    }
}
