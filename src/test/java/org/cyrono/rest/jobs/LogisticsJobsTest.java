/*
 * Exercises the inventory, procurement and governed read endpoints over REST as the admin user. A
 * @BeforeAll stores the admin token and creates two facilities, an inventory product, a supplier
 * and a lot that all tests share. Stock enters through the receive#Asset service and is then
 * listed, traced, moved and adjusted through the inventory endpoints. Procurement tests go from a
 * sourcing policy through allocation, a purchase order, a QC receipt and a reconciliation run. The
 * remaining tests check refused input and the status codes of reads the admin may not perform.
 */
package org.cyrono.rest.jobs;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.adminUserId;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 17-19: procurement, inventory, governed-command source reads. */
class LogisticsJobsTest {
    /**
     * The admin token, fetched once in masterData and sent with every request below.
     */
    private static String token;

    /**
     * Creates a row through the generic entity endpoint and fails unless the server answers 201.
     */
    private static void ent(String name, Map<String, Object> in) {
        Response r = post("/api/v1/entities/" + name, in, token);
        assertEquals(201, r.status(), r.body());
    }

    /**
     * Receives stock through the receive#Asset service, with '#' sent as %23, and returns the new
     * asset's id.
     */
    private static String receive(Map<String, Object> in) {
        Response r = post("/api/v1/services/mantle.product.AssetServices.receive%23Asset", in, token);
        assertEquals(200, r.status(), r.body());
        return r.data().path("assetId").asText();
    }

    @BeforeAll
    static void masterData() {
        token = adminToken();
        ent("mantle.facility.Facility", Map.of("facilityId", "LJ_WH1", "facilityName", "WH1"));
        ent("mantle.facility.Facility", Map.of("facilityId", "LJ_WH2", "facilityName", "WH2"));
        ent("mantle.product.Product", Map.of("productId", "LJ_P1", "productName", "Widget",
                "productTypeEnumId", "PtAsset", "assetTypeEnumId", "AstTpInventory"));
        ent("mantle.party.Party", Map.of("partyId", "LJ_SUP", "partyTypeEnumId", "PtyOrganization"));
        // The batch search matches lotNumber L-001, while the list search and the lot trace use
        // the lot id.
        ent("mantle.product.asset.Lot", Map.of("lotId", "LJ_LOT1", "lotNumber", "L-001"));
    }

    @Test
    void inventoryListsTracesMovesAndAdjustsReceivedStock() {
        // Ten units under LJ_LOT1; this asset is later moved and adjusted.
        String assetId = receive(Map.of("productId", "LJ_P1", "facilityId", "LJ_WH1", "quantity", 10, "lotId", "LJ_LOT1"));
        // A single serialized unit with no lot, so the lot-filtered list below counts only the
        // first asset.
        receive(Map.of("productId", "LJ_P1", "facilityId", "LJ_WH1", "quantity", 1, "serialNumber", "LJ_SN1"));

        // Filtered by facility and lot id, the list holds just the ten-unit asset.
        JsonNode list = get("/api/v1/inventory?facilityId=LJ_WH1&searchKeyword=LJ_LOT1", token).data();
        assertEquals(1, list.path("totalCount").asInt(), list.toString());
        assertEquals(10, list.path("data").path(0).path("quantityOnHandTotal").asInt());
        // The batch view groups by lot number: one asset, with all ten units available.
        JsonNode batch = get("/api/v1/inventory/batch?searchKeyword=L-001", token).data().path("data").path(0);
        assertEquals(1, batch.path("assetCount").asInt());
        assertEquals(10, batch.path("availableToPromiseTotal").asInt());
        JsonNode lotTrace = get("/api/v1/inventory/lot/LJ_LOT1/trace", token).data();
        assertEquals("RECEIPT", lotTrace.path("events").path(0).path("eventType").asText());

        // Records an inspect event for the serial; the response names the calling user as
        // operator.
        Response traced = post("/api/v1/inventory/serial/trace", Map.of("serialNo", "LJ_SN1", "eventType", "inspect"), token);
        assertEquals(adminUserId(), traced.data().path("operatorUserId").asText(), traced.body());
        JsonNode serialTrace = get("/api/v1/inventory/serial/LJ_SN1/trace", token).data();
        assertEquals(2, serialTrace.path("eventCount").asInt(), "receipt plus the recorded event: " + serialTrace);

        // Moving 3 units to WH2 creates a new asset there and returns its id.
        Response moved = post("/api/v1/inventory/" + assetId + "/move", Map.of("toFacilityId", "LJ_WH2", "quantity", 3), token);
        assertEquals(200, moved.status(), moved.body());
        String newAssetId = moved.data().path("newAssetId").asText();
        // A negative adjustQuantity writes off 2 units, with the required reason.
        Response adjusted = post("/api/v1/inventory/" + assetId + "/adjust", Map.of("adjustQuantity", -2, "reason", "damaged"), token);
        assertEquals(200, adjusted.status(), adjusted.body());
        JsonNode detail = get("/api/v1/inventory/" + assetId, token).data();
        assertEquals(5, detail.path("quantityOnHandTotal").asInt(), "10 received, 3 moved out, 2 written off: " + detail);
        assertEquals(3, detail.path("details").size(), "receipt, move out, write-off: " + detail);
        JsonNode moveTarget = get("/api/v1/inventory/" + newAssetId, token).data();
        assertEquals("LJ_WH2", moveTarget.path("facilityId").asText(), moveTarget.toString());
        assertEquals(3, moveTarget.path("quantityOnHandTotal").asInt());
    }

    @Test
    void inventoryRefusesOverdrawnMovesAndDecreasesAndIncompleteRequests() {
        // Only 2 units are on hand, fewer than any request that follows needs.
        String assetId = receive(Map.of("productId", "LJ_P1", "facilityId", "LJ_WH1", "quantity", 2));
        // 5 exceeds the 2 on hand.
        Response over = post("/api/v1/inventory/" + assetId + "/move", Map.of("toFacilityId", "LJ_WH2", "quantity", 5), token);
        assertEquals(400, over.status());
        assertEquals("INSUFFICIENT_QUANTITY", over.json().path("error").path("code").asText());
        // Writing off 3 of the 2 units is refused with the same code.
        assertEquals("INSUFFICIENT_QUANTITY", post("/api/v1/inventory/" + assetId + "/adjust",
                Map.of("adjustQuantity", -3, "reason", "lost"), token).json().path("error").path("code").asText());
        // A move into the asset's own facility is a validation error, not a quantity error.
        Response sameFacility = post("/api/v1/inventory/" + assetId + "/move", Map.of("toFacilityId", "LJ_WH1", "quantity", 1), token);
        assertEquals("VALIDATION_ERROR", sameFacility.json().path("error").path("code").asText());
        // An adjustment without a reason is refused, even for an increase.
        Response noReason = post("/api/v1/inventory/" + assetId + "/adjust", Map.of("adjustQuantity", 1), token);
        assertEquals(400, noReason.status());
        assertEquals("reason is required", noReason.json().path("error").path("message").asText());
        assertEquals(404, get("/api/v1/inventory/no-such-asset", token).status());
        assertEquals(404, get("/api/v1/inventory/lot/no-such-lot/trace", token).status());
    }

    @Test
    void aQuotaRunningLowButNotOutIsAWarning() {
        // LJ_P9 and LJ_SUP9 appear only in this test, so the alerts query sees just this quota.
        String policyId = post("/api/v1/procurement/sourcing/policies", Map.of("productId", "LJ_P9", "supplierPartyId", "LJ_SUP9",
                "quotaPercent", 100, "alertThresholdQty", 5), token).data().path("policyId").asText();
        // 10 allocated and 8 consumed leave 2: under the alert threshold of 5 but still above
        // zero.
        ent("cyrono.api.ProcurementSourceQuota", Map.of("quotaId", "LJ_Q9", "policyId", policyId,
                "supplierPartyId", "LJ_SUP9", "productId", "LJ_P9", "allocatedQty", 10, "consumedQty", 8));
        assertEquals("WARNING", get("/api/v1/procurement/sourcing/alerts?supplierId=LJ_SUP9", token).data()
                .path("data").get(0).path("alertLevel").asText());
    }

    @Test
    void procurementRunsSourcingQcReconciliationAndPurchaseOrders() {
        // This supplier gets 60 percent of any requirement for LJ_P1.
        Response policy = post("/api/v1/procurement/sourcing/policies", Map.of("productId", "LJ_P1", "supplierPartyId", "LJ_SUP",
                "quotaPercent", 60, "prioritySeq", 1, "alertThresholdQty", 5), token);
        assertEquals(201, policy.status(), policy.body());
        assertEquals(1, get("/api/v1/procurement/sourcing/policies?productId=LJ_P1", token).data().path("totalCount").asInt());
        // 60 percent of 10 is 6 allocated, and reserveQuota holds that amount against the
        // supplier's quota.
        Response allocated = post("/api/v1/procurement/sourcing/allocate", Map.of("productId", "LJ_P1", "requiredQty", 10, "reserveQuota", true), token);
        assertEquals(0, allocated.data().path("allocatedQty").decimalValue().compareTo(new java.math.BigDecimal("6")), allocated.body());
        assertEquals("LJ_SUP", allocated.data().path("supplierPartyId").asText());
        // No alert is raised for LJ_SUP after this allocation.
        assertEquals(0, get("/api/v1/procurement/sourcing/alerts?supplierId=LJ_SUP", token).data().path("totalCount").asInt());

        Response created = post("/api/v1/procurement", Map.of("supplierId", "LJ_SUP", "description", "PO one"), token);
        assertEquals(201, created.status(), created.body());
        String orderId = created.data().path("orderId").asText();
        // The first item on the order gets sequence 00001, which the update and delete below
        // address.
        assertEquals(201, post("/api/v1/procurement/" + orderId + "/item", Map.of("productId", "LJ_P1", "quantity", 5, "unitAmount", 2.5), token).status());
        // Raises the quantity from 5 to 6.
        assertEquals(200, send("PUT", "/api/v1/procurement/" + orderId + "/item/00001", Map.of("quantity", 6), token).status());
        // The status change and the single-order read go through the plural /procurements path.
        assertEquals("OrderApproved", send("PUT", "/api/v1/procurements/" + orderId + "/status", Map.of("status", "OrderApproved"), token).data().path("statusId").asText());
        JsonNode order = get("/api/v1/procurements/" + orderId, token).data();
        assertEquals(6, order.path("items").path(0).path("quantity").asInt());
        // '+' in a query string stands for a space, so the keyword is "po one", which matches the
        // description PO one in a different case.
        assertEquals(1, get("/api/v1/procurement?supplierId=LJ_SUP&keyword=po+one", token).data().path("totalCount").asInt());

        // A FAIL result keeps the received stock on hold.
        Response qc = post("/api/v1/procurement/receipts/qc", Map.of("orderId", orderId, "productId", "LJ_P1", "receivedQty", 5, "qcStatusId", "FAIL"), token);
        assertEquals("Y", qc.data().path("holdFlag").asText(), "only PASS releases the hold");
        assertEquals(1, get("/api/v1/procurement/receipts/qc?orderId=" + orderId, token).data().path("totalCount").asInt());
        // Reconciles LJ_SUP's orders while nothing has been invoiced against them.
        Response recon = post("/api/v1/procurement/reconciliation/run", Map.of("supplierPartyId", "LJ_SUP"), token);
        assertEquals(15, recon.data().path("orderTotal").asInt(), "6 x 2.5 on the order part: " + recon.body());
        assertEquals("EXCEPTION", recon.data().path("statusId").asText(), "no invoice against it");
        assertEquals(1, get("/api/v1/procurement/reconciliation?supplierId=LJ_SUP", token).data().path("totalCount").asInt());

        // The item is removed before the order itself, and the order then reads as 404.
        assertEquals(200, send("DELETE", "/api/v1/procurement/" + orderId + "/item/00001", null, token).status());
        assertEquals(200, send("DELETE", "/api/v1/procurement/" + orderId, null, token).status());
        assertEquals(404, get("/api/v1/procurement/" + orderId, token).status());
    }

    @Test
    void aPurchaseOrderItemAddedAfterADeleteGetsAFreshSequence() {
        String orderId = post("/api/v1/procurement", Map.of("supplierId", "LJ_SUP", "description", "PO seq"), token).data().path("orderId").asText();
        // The two items get sequences 00001 and 00002.
        for (int i = 0; i < 2; i++) assertEquals(201, post("/api/v1/procurement/" + orderId + "/item", Map.of("productId", "LJ_P1"), token).status());
        // Removing 00001 leaves 00002 in place, so a sequence taken from the remaining count plus
        // one would be 00002 again. The 201 below shows the third item got a sequence not in use.
        assertEquals(200, send("DELETE", "/api/v1/procurement/" + orderId + "/item/00001", null, token).status());
        Response third = post("/api/v1/procurement/" + orderId + "/item", Map.of("productId", "LJ_P1"), token);
        assertEquals(201, third.status(), third.body());
    }

    @Test
    void procurementRejectsMissingInputAndProductsWithoutPolicy() {
        // A policy without a supplier is refused.
        assertEquals(400, post("/api/v1/procurement/sourcing/policies", Map.of("productId", "LJ_P1"), token).status());
        // A required quantity of zero is refused.
        assertEquals(400, post("/api/v1/procurement/sourcing/allocate", Map.of("productId", "LJ_P1", "requiredQty", 0), token).status());
        // NO_POLICY has no sourcing policy, so allocation answers not found.
        assertEquals(404, post("/api/v1/procurement/sourcing/allocate", Map.of("productId", "NO_POLICY", "requiredQty", 1), token).status());
        // Empty bodies sent for an unknown order are refused as bad requests.
        assertEquals(400, post("/api/v1/procurement/NO_PO/item", Map.of(), token).status());
        assertEquals(400, send("PUT", "/api/v1/procurement/NO_PO/status", Map.of(), token).status());
        // Reconciliation needs a supplierPartyId.
        assertEquals(400, post("/api/v1/procurement/reconciliation/run", Map.of(), token).status());
    }

    @Test
    void governedSourceReadsFailClosedForACallerOutsideTheCaseOrganization() {
        // Each of these reads takes an id, X here; the admin caller is refused with 403 and
        // CAPABILITY_DENIED.
        for (String path : new String[]{"procurement/inbound-shipments/X", "procurement/supplier-shipments/X",
                "inventory/received-moves/X", "procurement/purchase-receipts/X", "procurement/purchase-receipts/X/invoice",
                "procurement/purchase-receipts/X/accounting", "procurement/purchase-receipts/X/assets",
                "procurement/purchase-invoice-approvals/X/posting", "procurement/purchase-orders/X"}) {
            Response r = get("/api/v1/commercial/" + path, token);
            assertEquals(403, r.status(), path + " " + r.body());
            assertEquals("CAPABILITY_DENIED", r.json().path("error").path("code").asText(), path);
            // Without any token the same read answers 401, not 403.
            assertEquals(401, get("/api/v1/commercial/" + path, null).status(), path);
        }
        // The concurrent-order source first requires the isolated demo database and fails closed.
        Response concurrent = get("/api/v1/commercial/inventory/concurrent-orders/X", token);
        assertEquals(409, concurrent.status());
        assertEquals("NATIVE_READ_UNAVAILABLE", concurrent.json().path("error").path("code").asText());
    }
}
