/*
 * Exercises the manufacturing REST endpoints end to end as the admin user: bills of materials with
 * explosion and substitutes, routings, production runs with their status profiles, MRP planning,
 * quality inspections, costing and engineering changes. Each test makes its own products through
 * the product helper and feeds the returned ids into later calls, so the assertions check values
 * the server derives, such as exploded quantities, shortages and cost variances. Every request
 * goes through call with the admin token. The ok helper checks the expected status before it
 * returns the response data. The status profile test activates a profile on the server, and that
 * profile changes the transitions offered to runs created after it.
 */
package org.cyrono.rest.jobs;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.adminUserId;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 20-21: BOMs, routings, production runs, MRP; quality inspections, cost, engineering changes.
 */
class ManufacturingJobsTest {

    /**
     * Body may be null, as it is for the GET and DELETE calls below.
     */
    private static Response call(String method, String path, Object body) {
        return send(method, path, body, adminToken());
    }

    /**
     * The status is asserted first with the response body as the message, so a refused call shows
     * the server's answer instead of failing later on a missing field.
     */
    private static JsonNode ok(int status, Response response) {
        assertEquals(status, response.status(), response.body());
        return response.data();
    }

    /**
     * Every product is created as type PtAsset, and each test uses distinct names so it works only
     * on records it made itself.
     */
    private static String product(String name) {
        return ok(201, call("POST", "/api/v1/product", Map.of("productName", name, "productTypeEnumId", "PtAsset")))
                .path("productId").asText();
    }

    @Test
    void bomExplodesComponentsThroughTheirOwnBomsAndKeepsSubstitutes() {
        // Two-level structure: the bike needs wheels, and the wheel gets its own BOM of spokes.
        String top = product("Mfg Bike"), wheel = product("Mfg Wheel"), spoke = product("Mfg Spoke");
        String bomId = ok(201, call("POST", "/api/v1/bom", Map.of("productId", top))).path("bomId").asText();
        // The itemSeqId of the wheel line is kept to address that line's substitute list.
        String seq = ok(201, call("POST", "/api/v1/bom/" + bomId + "/item", Map.of("productId", wheel, "quantity", 2)))
                .path("itemSeqId").asText();
        // The wheel's own BOM is what lets the explosion descend to a second level.
        String wheelBom = ok(201, call("POST", "/api/v1/bom", Map.of("productId", wheel))).path("bomId").asText();
        ok(201, call("POST", "/api/v1/bom/" + wheelBom + "/item", Map.of("productId", spoke, "quantity", 3)));
        // The substitute hangs on the wheel line of the top BOM, not on the wheel BOM.
        ok(201, call("POST", "/api/v1/bom/" + bomId + "/item/" + seq + "/substitute",
                Map.of("substituteProductId", spoke, "quantity", 1)));
        assertEquals(spoke, ok(200, call("GET", "/api/v1/bom/" + bomId + "/item/" + seq + "/substitute", null))
                .path("data").path(0).path("substituteProductId").asText());

        // Explosion for 3 bikes multiplies down the tree: 3 × 2 = 6 wheels on the first line, then
        // 6 × 3 = 18 spokes at level 2.
        JsonNode exploded = ok(200, call("GET", "/api/v1/bom/" + bomId + "/explode?quantity=3", null));
        JsonNode lines = exploded.path("lines");
        // Only the wheel and the spoke reached through the wheel BOM appear, so the substitute
        // adds no explosion line.
        assertEquals(2, lines.size());
        assertEquals(6, lines.path(0).path("requiredQuantity").asInt());
        // childBomId links a line to the BOM it was exploded through.
        assertEquals(wheelBom, lines.path(0).path("childBomId").asText());
        assertEquals(2, lines.path(1).path("level").asInt());
        assertEquals(18, lines.path(1).path("requiredQuantity").asInt());

        // A zero quantity is a bad request, while an unknown BOM or product gives 404.
        assertEquals(400, call("GET", "/api/v1/bom/" + bomId + "/explode?quantity=0", null).status());
        assertEquals(404, call("GET", "/api/v1/bom/NO-SUCH-BOM/explode", null).status());
        assertEquals(404, call("POST", "/api/v1/bom", Map.of("productId", "NO-SUCH-PRODUCT")).status());
    }

    @Test
    void routingBindsAProductAndKeepsItsOperations() {
        String product = product("Mfg Routed");
        String routingId = ok(201, call("POST", "/api/v1/routings", Map.of("routingName", "Mfg routing")))
                .path("routingId").asText();
        // The binding ties the product to the routing, and the detail view returns it under
        // bindings.
        ok(201, call("POST", "/api/v1/routings/" + routingId + "/bindings", Map.of("productId", product, "isPrimary", "Y")));
        ok(201, call("POST", "/api/v1/routings/" + routingId + "/operation",
                Map.of("capabilityCode", "CUT", "standardProcessTime", 2)));

        JsonNode detail = ok(200, call("GET", "/api/v1/routings/" + routingId, null));
        assertEquals(product, detail.path("bindings").path(0).path("productId").asText());
        assertEquals("CUT", detail.path("operations").path(0).path("capabilityCode").asText());
        // An empty binding body has no productId and is refused with 400.
        assertEquals(400, call("POST", "/api/v1/routings/" + routingId + "/bindings", Map.of()).status());
    }

    @Test
    void materialAvailabilityOfARunCountsItsBomComponents() {
        String top = product("Mfg Avail"), part = product("Mfg Avail Part");
        String bomId = ok(201, call("POST", "/api/v1/bom", Map.of("productId", top))).path("bomId").asText();
        ok(201, call("POST", "/api/v1/bom/" + bomId + "/item", Map.of("productId", part, "quantity", 3)));
        // Run for 2 units of a product whose BOM needs 3 parts each, so 6 parts are required.
        String runId = ok(201, call("POST", "/api/v1/production-runs", Map.of("productId", top, "quantity", 2, "bomId", bomId)))
                .path("runId").asText();
        // The part was just created and has no stock, so in ON_HAND mode the whole requirement of
        // 2 × 3 = 6 is short.
        JsonNode availability = ok(200, call("GET", "/api/v1/production-runs/" + runId + "/material-availability?mode=ON_HAND", null));
        assertEquals(6, availability.path("shortageQty").asInt(), availability.toString());
    }

    @Test
    void productionRunMovesThroughTheDefaultTransitionsThenTheActiveStatusProfile() {
        String product = product("Mfg Run Item");
        String runId = ok(201, call("POST", "/api/v1/production-runs", Map.of("productId", product, "quantity", 5)))
                .path("runId").asText();
        // A new run is in its created state, and the default transitions offer only scheduling or
        // cancelling.
        assertEquals(List.of("WeScheduled", "WeCancelled"), texts(ok(200,
                call("GET", "/api/v1/production-runs/" + runId + "/status-options", null)).path("availableTransitions")));
        // Closing is reached only after completion, so a freshly created run gets 400.
        assertEquals(400, call("POST", "/api/v1/production-runs/" + runId + "/close", Map.of()).status(),
                "a created run cannot be closed");
        assertEquals("WeScheduled", ok(200, call("POST", "/api/v1/production-runs/" + runId + "/release", Map.of()))
                .path("statusId").asText());
        // Scheduled cannot jump straight to completed: WeRunning has to come between them, as the
        // next two calls do.
        assertEquals(400, call("PUT", "/api/v1/production-runs/" + runId + "/status",
                Map.of("statusId", "WeCompleted")).status());
        ok(200, call("PUT", "/api/v1/production-runs/" + runId + "/status", Map.of("statusId", "WeRunning")));
        ok(200, call("PUT", "/api/v1/production-runs/" + runId + "/status", Map.of("statusId", "WeCompleted")));
        // Closing a completed run sets WeClosed and stamps actualCompletionDate.
        JsonNode closed = ok(200, call("POST", "/api/v1/production-runs/" + runId + "/close", Map.of()));
        assertEquals("WeClosed", closed.path("statusId").asText());
        assertFalse(closed.path("actualCompletionDate").isNull());

        // The profile is refused because its transition targets WeOther, which is not one of its
        // states.
        assertEquals(400, call("PUT", "/api/v1/production-runs/status-profiles/BAD", Map.of("states",
                List.of(Map.of("statusId", "WeCreated")), "transitions",
                List.of(Map.of("fromStatusId", "WeCreated", "toStatusId", "WeOther")))).status());
        // Profile with only the created and cancelled states and one transition between them.
        ok(200, call("PUT", "/api/v1/production-runs/status-profiles/MFG_SHORT", Map.of("profileName", "Short",
                "states", List.of(Map.of("statusId", "WeCreated"), Map.of("statusId", "WeCancelled")),
                "transitions", List.of(Map.of("fromStatusId", "WeCreated", "toStatusId", "WeCancelled")))));
        // From here on, new runs follow this profile instead of the default transitions.
        assertEquals("Y", ok(200, call("POST", "/api/v1/production-runs/status-profiles/MFG_SHORT/activate", Map.of()))
                .path("isActive").asText());
        String second = ok(201, call("POST", "/api/v1/production-runs", Map.of("productId", product, "quantity", 1)))
                .path("runId").asText();
        // The second run offers only WeCancelled, the single transition of the active profile.
        assertEquals(List.of("WeCancelled"), texts(ok(200,
                call("GET", "/api/v1/production-runs/" + second + "/status-options", null)).path("availableTransitions")));
        // Release needs a created-to-scheduled transition, and the active profile has none, so it
        // is refused.
        assertEquals(400, call("POST", "/api/v1/production-runs/" + second + "/release", Map.of()).status());
    }

    @Test
    void mrpPlansAnApprovedDemandReleasesThePlanOrderAndReportsLoad() {
        String product = product("Mfg Planned");
        ok(201, call("POST", "/api/v1/bom", Map.of("productId", product)));
        // The due date is computed from today, so it always lies ten days in the future.
        String due = LocalDate.now().plusDays(10).toString();
        assertEquals(400, call("POST", "/api/v1/mrp/demands", Map.of("productId", product, "demandQty", 0)).status());
        // The demand is filed under version 7, the number that approve, activate, run and every
        // later query use.
        String demandId = ok(201, call("POST", "/api/v1/mrp/demands", Map.of("productId", product, "demandQty", 10,
                "dueDate", due, "versionNo", 7))).path("demandId").asText();
        // The MAKE supply type is why the released plan order below becomes a production run.
        ok(200, call("POST", "/api/v1/mrp/policies", Map.of("productId", product, "supplyType", "MAKE", "leadTimeDays", 2)));
        // Approval works per version and counts the one demand filed under 7.
        assertEquals(1, ok(200, call("POST", "/api/v1/mrp/demands/versions/7/approve", Map.of())).path("approvedCount").asInt());
        ok(200, call("POST", "/api/v1/mrp/demands/versions/7/activate", Map.of()));

        // Planning version 7 yields one plan order, which covers all 10 demanded units.
        JsonNode run = ok(200, call("POST", "/api/v1/mrp/run", Map.of("versionNo", 7)));
        assertEquals(1, run.path("plannedCount").asInt(), run.toString());
        String planOrderId = run.path("planOrderIds").path(0).asText();
        JsonNode planOrders = ok(200, call("GET", "/api/v1/mrp/plan-orders?versionNo=7", null)).path("data");
        assertEquals(demandId, planOrders.path(0).path("demandId").asText());
        assertEquals(10, planOrders.path(0).path("plannedQty").asInt());

        // executionId is the id of the production run the release created, and the next call
        // proves that run exists.
        JsonNode released = ok(200, call("POST", "/api/v1/mrp/plan-orders/" + planOrderId + "/release", Map.of()));
        assertEquals("PRODUCTION_RUN", released.path("executionType").asText());
        ok(200, call("GET", "/api/v1/production-runs/" + released.path("executionId").asText(), null));
        // The release is recorded as a PLAN_RELEASED message among the version's exceptions.
        assertEquals("PLAN_RELEASED", ok(200, call("GET", "/api/v1/mrp/exceptions?versionNo=7", null))
                .path("data").path(0).path("messageType").asText());

        // Load rows can include other tests' work, so it is enough that some row reaches the 10
        // planned units.
        boolean loaded = false;
        for (JsonNode row : ok(200, call("GET", "/api/v1/mrp/capacity-load", null)).path("data"))
            loaded |= row.path("totalLoadQty").asInt() >= 10;
        assertTrue(loaded, "the released MAKE plan order is counted in the capacity load");
        assertEquals(1, ok(200, call("GET", "/api/v1/mrp/traceability?versionNo=7", null)).path("totalCount").asInt());
        // The long-term simulation takes no parameters here and only has to return rows.
        assertTrue(ok(200, call("POST", "/api/v1/mrp/simulations/long-term", Map.of())).path("data").size() > 0);
    }

    @Test
    void qualityInspectionIsSubmittedRestatusedAndDeleted() {
        String product = product("Mfg Inspected");
        String id = ok(201, call("POST", "/api/v1/quality-inspections", Map.of("productId", product, "lotId", "LOT-1")))
                .path("inspectionId").asText();
        // Submitting moves the inspection to WeComplete and stamps submittedDate.
        JsonNode submitted = ok(200, call("POST", "/api/v1/quality-inspections/" + id + "/submit", Map.of()));
        assertEquals("WeComplete", submitted.path("statusId").asText());
        assertFalse(submitted.path("submittedDate").isNull());
        // A status update without statusId is refused.
        assertEquals(400, call("PUT", "/api/v1/quality-inspections/" + id + "/status", Map.of()).status());
        assertEquals("WeClosed", ok(200, call("PUT", "/api/v1/quality-inspections/" + id + "/status",
                Map.of("statusId", "WeClosed"))).path("statusId").asText());
        // After the delete, the same id answers 404.
        ok(200, call("DELETE", "/api/v1/quality-inspections/" + id, null));
        assertEquals(404, call("GET", "/api/v1/quality-inspections/" + id, null).status());
    }

    @Test
    void costStandardActualVarianceAndSettlementAgree() {
        String product = product("Mfg Costed");
        // One fixed period key is shared by the actual cost, the variance analysis and the
        // settlement, so all three cover the same month.
        String period = "2031-03";
        // Standard cost per unit is 10 + 5 + 1 = 16.
        String standardId = ok(201, call("POST", "/api/v1/cost/standards", Map.of("productId", product,
                "materialCost", 10, "laborCost", 5, "overheadCost", 1))).path("standardCostId").asText();
        // An analysis without product and period is refused.
        assertEquals(400, call("POST", "/api/v1/cost/variance/analyze", Map.of()).status());
        assertEquals("PUBLISHED", ok(200, call("POST", "/api/v1/cost/standards/" + standardId + "/publish", Map.of()))
                .path("statusId").asText());
        // One MATERIAL actual of 20 for a quantity of 1.
        String recordId = ok(201, call("POST", "/api/v1/cost/actuals", Map.of("productId", product,
                "costElementType", "MATERIAL", "amount", 20, "quantity", 1, "periodKey", period))).path("costRecordId").asText();
        assertEquals(20, ok(200, call("GET", "/api/v1/cost-records/" + recordId, null)).path("amount").asInt());

        // Variance is actual 20 minus standard 16, which is 4. The actual exceeds the standard, so
        // the result is not favorable.
        JsonNode variance = ok(200, call("POST", "/api/v1/cost/variance/analyze", Map.of("productId", product, "periodKey", period)));
        assertEquals(16, variance.path("standardAmount").asInt());
        assertEquals(4, variance.path("varianceAmount").asInt());
        assertFalse(variance.path("favorable").asBoolean());

        // A settlement run needs a periodKey.
        assertEquals(400, call("POST", "/api/v1/cost/settlements/run", Map.of()).status());
        // The settlement for the period carries the variance of 4 found above, and its report
        // lists the product.
        JsonNode settlement = ok(201, call("POST", "/api/v1/cost/settlements/run", Map.of("periodKey", period)));
        assertEquals(4, settlement.path("varianceAmount").asInt());
        JsonNode report = ok(200, call("GET", "/api/v1/cost/settlements/" + settlement.path("settlementId").asText() + "/report", null));
        assertEquals(product, report.path("items").path(0).path("productId").asText());
    }

    @Test
    void actualCostKeepsTheMonthOfAnIsoEntryDate() {
        String product = product("Mfg Iso Dated");
        // No periodKey is sent, so the period comes from the ISO instant in entryDate and keeps
        // its year and month: 2031-04.
        assertEquals("2031-04", ok(201, call("POST", "/api/v1/cost/actuals", Map.of("productId", product, "amount", 5,
                "entryDate", "2031-04-15T10:00:00Z"))).path("periodKey").asText());
    }

    @Test
    void engineeringChangeIsAnalysedApprovedAndExecutedOnTheBom() {
        String top = product("Mfg Changed"), part = product("Mfg Changed Part");
        String bomId = ok(201, call("POST", "/api/v1/bom", Map.of("productId", top))).path("bomId").asText();
        // The item starts at quantity 2 and the change order later sets it to 4.
        String seq = ok(201, call("POST", "/api/v1/bom/" + bomId + "/item", Map.of("productId", part, "quantity", 2)))
                .path("itemSeqId").asText();
        // One unknown action such as NOPE makes the whole change request invalid.
        assertEquals(400, call("POST", "/api/v1/engineering-changes", Map.of("title", "Bad", "bomId", bomId,
                "changes", List.of(Map.of("action", "NOPE")))).status());
        // The single change sets the quantity of the item at seq to 4.
        String ecnId = ok(201, call("POST", "/api/v1/engineering-changes", Map.of("title", "More parts", "productId", top,
                "bomId", bomId, "changes", List.of(Map.of("action", "BOM_UPDATE_ITEM", "itemSeqId", seq, "quantity", 4)))))
                .path("ecnId").asText();
        // Impact analysis runs and its impacts are read, and only the status codes are checked.
        ok(200, call("POST", "/api/v1/engineering-changes/" + ecnId + "/impact-analysis", Map.of()));
        ok(200, call("GET", "/api/v1/engineering-changes/" + ecnId + "/impacts", null));

        // This refusal is a 403, not a 400: the request is well formed, but a draft change may not
        // run.
        assertEquals(403, call("POST", "/api/v1/engineering-changes/" + ecnId + "/execute", Map.of()).status(),
                "a draft change is not executed");
        // DRAFT cannot go straight to APPROVED; SUBMITTED has to come between them, as the next
        // two calls do.
        assertEquals(403, call("PUT", "/api/v1/engineering-changes/" + ecnId + "/status", Map.of("statusId", "APPROVED")).status(),
                "a draft change is submitted before it is approved");
        ok(200, call("PUT", "/api/v1/engineering-changes/" + ecnId + "/status", Map.of("statusId", "SUBMITTED")));
        ok(200, call("PUT", "/api/v1/engineering-changes/" + ecnId + "/status", Map.of("statusId", "APPROVED")));
        JsonNode executed = ok(200, call("POST", "/api/v1/engineering-changes/" + ecnId + "/execute", Map.of()));
        assertEquals("EXECUTED", executed.path("statusId").asText());
        // The executed change keeps the admin user as its creator.
        assertEquals(adminUserId(), executed.path("createdByUserId").asText(), executed.toString());
        // The BOM item now holds the quantity of 4 from the change.
        assertEquals(4, ok(200, call("GET", "/api/v1/bom/" + bomId + "/item/" + seq, null)).path("quantity").asInt());
        // The first execution log row records success and names the admin as executor.
        JsonNode logs = ok(200, call("GET", "/api/v1/engineering-changes/" + ecnId + "/execution-logs", null)).path("data");
        assertEquals("SUCCESS", logs.path(0).path("resultStatus").asText());
        assertEquals(adminUserId(), logs.path(0).path("executedByUserId").asText(), logs.toString());
    }

    /**
     * Collects the text of each array element in order so transition lists compare with
     * List.equals; a missing node yields an empty list.
     */
    private static List<String> texts(JsonNode array) {
        List<String> out = new java.util.ArrayList<>();
        array.forEach(node -> out.add(node.asText()));
        return out;
    }
}
