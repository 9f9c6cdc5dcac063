/*
 * Checks through the started program that a value written under one field or path is read back
 * correctly under another. The cases are maintenance orders moved between equipment, a
 * subscription end date, a product status after an update, summed shipment items, and service
 * paths under a component. Small helpers wrap every REST call and fail on any status other than
 * 200 or 201. Most tests seed rows directly through the entity endpoint and then call one service.
 */
package org.cyrono.rest.jobs;

import java.sql.Timestamp;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/** Values written under one name and read under another, through the started program. */
class SlipsJobsTest {
    /**
     * Accepts 201 as well as 200, because the create endpoints used here answer with 201.
     */
    private static JsonNode ok(Response response) {
        assertTrue(response.status() == 200 || response.status() == 201, response.body());
        return response.data();
    }

    /**
     * Sends any HTTP method through send. GET calls pass a null body.
     */
    private static JsonNode call(String method, String path, Object body) {
        return ok(send(method, path, body, adminToken()));
    }

    /**
     * Escapes # as %23 so the full service name stays in the path.
     */
    private static JsonNode svc(String name, Map<String, Object> in) {
        return ok(post("/api/v1/services/" + name.replace("#", "%23"), in, adminToken()));
    }

    /**
     * Writes a row directly through the generic entity endpoint, so no service rules run. The
     * response data is dropped.
     */
    private static void ent(String name, Map<String, Object> in) {
        call("POST", "/api/v1/entities/" + name, in);
    }

    /**
     * The query is added after ? exactly as given, so its values must already be URL-safe.
     */
    private static JsonNode rows(String entity, String query) {
        return call("GET", "/api/v1/entities/" + entity + "?" + query, null).path("data");
    }

    /**
     * An order made for the lathe must appear when listing by the lathe. After the PUT it must
     * appear only under the mill: 0 orders for the lathe and 1 for the mill.
     */
    @Test
    void maintenanceOrdersAreListedByAndMovedToTheirEquipment() {
        String lathe = call("POST", "/api/v1/equipments", Map.of("equipmentName", "Slip Lathe")).path("equipmentId").asText();
        String mill = call("POST", "/api/v1/equipments", Map.of("equipmentName", "Slip Mill")).path("equipmentId").asText();
        String order = call("POST", "/api/v1/maintenance-orders", Map.of("equipmentId", lathe)).path("orderId").asText();
        assertEquals(order, call("GET", "/api/v1/maintenance-orders?equipmentId=" + lathe, null).path("data").path(0).path("orderId").asText());

        call("PUT", "/api/v1/maintenance-orders/" + order, Map.of("equipmentId", mill));
        assertEquals(mill, call("GET", "/api/v1/maintenance-orders/" + order, null).path("equipmentId").asText());
        assertEquals(0, call("GET", "/api/v1/maintenance-orders?equipmentId=" + lathe, null).path("totalCount").asInt());
        assertEquals(1, call("GET", "/api/v1/maintenance-orders?equipmentId=" + mill, null).path("totalCount").asInt());
    }

    @Test
    void aOneYearSubscriptionEndsAYearLater() {
        ent("mantle.party.Party", Map.of("partyId", "SL_SUBSCRIBER", "partyTypeEnumId", "PtyPerson"));
        ent("mantle.product.subscription.ProductSubscriptionResource", Map.of("productId", "SL_YEARLY",
                "subscriptionResourceId", "SL_RES", "availableTime", 1, "availableTimeUomId", "TF_yr"));
        ent("mantle.order.OrderHeader", Map.of("orderId", "SL_SO", "statusId", "OrderPlaced"));
        ent("mantle.order.OrderPart", Map.of("orderId", "SL_SO", "orderPartSeqId", "01", "customerPartyId", "SL_SUBSCRIBER"));
        ent("mantle.order.OrderItem", Map.of("orderId", "SL_SO", "orderItemSeqId", "01", "orderPartSeqId", "01",
                "productId", "SL_YEARLY", "quantity", 1));

        // Fulfilling the item must create a Subscription row for SL_SO that runs from its start to
        // one year later.
        svc("mantle.product.SubscriptionServices.fulfill#ProductSubscriptionResource", Map.of("orderId", "SL_SO",
                "orderItemSeqId", "01", "productId", "SL_YEARLY", "subscriptionResourceId", "SL_RES"));
        JsonNode subscription = rows("mantle.product.subscription.Subscription", "orderId=SL_SO").path(0);
        // Both dates come back as epoch milliseconds. Comparing local date-times with plusYears(1)
        // accepts a year of 365 or 366 days.
        assertEquals(new Timestamp(subscription.path("fromDate").asLong()).toLocalDateTime().plusYears(1),
                new Timestamp(subscription.path("thruDate").asLong()).toLocalDateTime(), subscription.toString());
    }

    @Test
    void aProductUpdateKeepsTheLifecycleStatusOfAnInactiveProduct() {
        String productId = call("POST", "/api/v1/product", Map.of("productName", "Slip Saw", "productTypeEnumId", "PtAsset"))
                .path("productId").asText();
        // Toggling a newly created product makes it ProdInactive. The update that follows sends
        // only a description.
        call("POST", "/api/v1/product/" + productId + "/toggle-status", null);
        call("PUT", "/api/v1/product/" + productId, Map.of("description", "Rip saw"));
        JsonNode product = call("GET", "/api/v1/product/" + productId, null);
        assertEquals("ProdInactive", product.path("statusId").asText());
        // An update that omits status must keep both the inactive status and the DISABLED
        // lifecycle value derived from it.
        assertEquals("DISABLED", product.path("lifecycleStatus").asText(), product.toString());
    }

    @Test
    void shipmentItemsAddUpAndAnOrderPartShipsWithoutAShipDate() {
        ent("mantle.shipment.Shipment", Map.of("shipmentId", "SL_SH", "statusId", "ShipInput"));
        Map<String, Object> item = Map.of("shipmentId", "SL_SH", "productId", "SL_BOX", "quantity", 4);
        // The same item is sent twice with a quantity of 4. It must be merged into one row with a
        // quantity of 8, not stored as two rows.
        svc("mantle.shipment.ShipmentServices.create#ShipmentItem", item);
        svc("mantle.shipment.ShipmentServices.create#ShipmentItem", item);
        JsonNode items = rows("mantle.shipment.ShipmentItem", "shipmentId=SL_SH");
        assertEquals(1, items.size(), items.toString());
        assertEquals(8, items.path(0).path("quantity").asInt());

        ent("mantle.product.Product", Map.of("productId", "SL_BOX", "productName", "Box", "productTypeEnumId", "PtAsset",
                "assetTypeEnumId", "AstTpInventory"));
        ent("mantle.facility.Facility", Map.of("facilityId", "SL_WH", "facilityName", "Slip WH", "ownerPartyId", "SL_VENDOR"));
        // Receiving one unit at the vendor's facility gives the order item stock to ship.
        svc("mantle.product.AssetServices.receive#Asset", Map.of("productId", "SL_BOX", "facilityId", "SL_WH", "quantity", 1));
        ent("mantle.order.OrderHeader", Map.of("orderId", "SL_SHIP", "statusId", "OrderApproved", "currencyUomId", "USD"));
        ent("mantle.order.OrderPart", Map.of("orderId", "SL_SHIP", "orderPartSeqId", "01", "vendorPartyId", "SL_VENDOR",
                "customerPartyId", "SL_CUSTOMER", "facilityId", "SL_WH", "statusId", "OrderApproved"));
        ent("mantle.order.OrderItem", Map.of("orderId", "SL_SHIP", "orderItemSeqId", "01", "orderPartSeqId", "01",
                "productId", "SL_BOX", "quantity", 1, "unitAmount", 2, "itemTypeEnumId", "ItemProduct"));
        // No ship date is passed. ship#OrderPart must still return a shipment, mark it
        // ShipShipped, and stamp a packed date.
        String shipmentId = svc("mantle.shipment.ShipmentServices.ship#OrderPart",
                Map.of("orderId", "SL_SHIP", "orderPartSeqId", "01")).path("shipmentId").asText();
        JsonNode shipment = rows("mantle.shipment.Shipment", "shipmentId=" + shipmentId).path(0);
        assertEquals("ShipShipped", shipment.path("statusId").asText(), shipment.toString());
        assertTrue(shipment.path("packedDate").asLong() > 0, "packed now: " + shipment);
    }

    @Test
    void mantleServicesAreCreditedToTheirComponent() {
        // The service detail must credit create#Person to the mantle-usl component, and that
        // component's service list must not be empty.
        assertEquals("mantle-usl", call("GET", "/api/v1/services/mantle.party.PartyServices.create%23Person", null)
                .path("component").asText());
        assertTrue(call("GET", "/api/v1/components/mantle-usl/services", null).path("total").asInt() > 0);
        // The same service must run when reached through the component's own path.
        assertFalse(call("POST", "/api/v1/mantle-usl/services/mantle.party.PartyServices/create%23Person",
                Map.of("firstName", "Slip", "lastName", "Usl")).path("partyId").asText().isEmpty());
        // Under the framework prefix the same service gives a 404, because it belongs only to
        // mantle-usl.
        assertEquals(404, post("/api/v1/framework/services/mantle.party.PartyServices/create%23Person",
                Map.of("firstName", "Slip", "lastName", "Framework"), adminToken()).status());
    }
}
