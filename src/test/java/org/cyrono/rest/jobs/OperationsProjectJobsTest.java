/*
 * Exercises operations endpoints as the admin user: equipment with maintenance orders, preventive
 * plans and leases; tool fixtures with borrowing, calibration, repair and barcode lookup; service
 * notices with repairs and their costs; and projects with WBS templates, linked documents and work
 * items. It also drives named services through the generic service endpoint, covering work,
 * facility, payroll, budget, tax and sales report services. Most tests chain ids returned by one
 * call into the next and assert server-side state rules, using 403 for a refused transition and
 * 400 for a malformed or unknown value. Assertions on shared totals use lower bounds because other
 * tests' records can be counted too. The sales summary test points the search facade at a local
 * stub cluster and restores the previous setting afterwards.
 */
package org.cyrono.rest.jobs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.Cyrono;
import org.cyrono.impl.context.ElasticFacadeImpl;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import search.SearchClusterStub;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 22-23 (equipment and maintenance, tool fixtures, service support, projects and project work
 * items) and the service job 37 (work, facility, payroll, budget, sales tax and sales report
 * services through the service API).
 */
class OperationsProjectJobsTest {

    /**
     * Every request carries the admin token, and body may be null.
     */
    private static Response call(String method, String path, Object body) {
        return send(method, path, body, adminToken());
    }

    /**
     * Asserts the status, with the body as the message, before the data is returned.
     */
    private static JsonNode ok(int status, Response response) {
        assertEquals(status, response.status(), response.body());
        return response.data();
    }

    /** Calls a service by its full name through POST /api/v1/services/{path}/{verb#noun}. */
    private static Response service(String name, Map<String, Object> parameters) {
        // Splits at the last dot, so "mantle.work.ProjectServices.create#Project" becomes path
        // "mantle.work.ProjectServices" and verb "create#Project". The # is sent as %23 so the URI
        // does not treat it as a fragment.
        int dot = name.lastIndexOf('.');
        return call("POST", "/api/v1/services/" + name.substring(0, dot) + "/"
                + name.substring(dot + 1).replace("#", "%23"), parameters);
    }

    @Test
    void equipmentIsMaintainedByOrdersPmPlansAndLeases() {
        String eq = ok(201, call("POST", "/api/v1/equipments", Map.of("equipmentName", "Ops Lathe")))
                .path("equipmentId").asText();
        // Equipment without a name is refused.
        assertEquals(400, call("POST", "/api/v1/equipments", Map.of()).status());
        ok(200, call("PUT", "/api/v1/equipments/" + eq + "/status", Map.of("statusId", "EqMaintenance")));
        assertEquals("EqMaintenance", ok(200, call("GET", "/api/v1/equipments/" + eq, null)).path("statusId").asText());

        // A CORRECTIVE order starts pending and must pass MoInProgress before it can complete.
        String order = ok(201, call("POST", "/api/v1/maintenance-orders", Map.of("equipmentId", eq,
                "maintenanceType", "CORRECTIVE"))).path("orderId").asText();
        assertEquals(403, call("PUT", "/api/v1/maintenance-orders/" + order + "/status",
                Map.of("statusId", "MoCompleted")).status(), "a pending order is started before it completes");
        ok(200, call("PUT", "/api/v1/maintenance-orders/" + order + "/status", Map.of("statusId", "MoInProgress")));
        ok(200, call("PUT", "/api/v1/maintenance-orders/" + order + "/status", Map.of("statusId", "MoCompleted")));

        // The next execution date is yesterday, so the plan is already due when orders are
        // generated. The count is a lower bound because other due plans also produce orders.
        ok(201, call("POST", "/api/v1/equipment-pm-plans", Map.of("equipmentId", eq, "cycleDays", 30,
                "nextExecutionDate", LocalDate.now().minusDays(1).toString())));
        JsonNode generated = ok(200, call("POST", "/api/v1/equipment-pm-plans/generate-orders", Map.of()));
        assertTrue(generated.path("generatedCount").asInt() >= 1);

        // A lease of type RENT with no dates is refused. The accepted lease below differs in both
        // respects.
        assertEquals(400, call("POST", "/api/v1/equipment-leases", Map.of("equipmentId", eq, "leaseType", "RENT")).status());
        ok(201, call("POST", "/api/v1/equipment-leases", Map.of("equipmentId", eq, "leaseType", "LeaseIn",
                "startDate", "2031-01-01", "endDate", "2032-01-01")));
        // Event types are collected into a list and checked with containsAll, because order is not
        // checked and other events may be present.
        List<String> events = new java.util.ArrayList<>();
        ok(200, call("GET", "/api/v1/equipments/" + eq + "/lifecycle-events", null)).path("data")
                .forEach(row -> events.add(row.path("eventType").asText()));
        assertTrue(events.containsAll(List.of("MAINTENANCE_ORDER_STATUS_CHANGED", "PM_ORDER_AUTO_CREATED",
                "LEASE_CONTRACT_CREATED")), events.toString());
    }

    @Test
    void equipmentCreatedAfterADeleteGetsANewNumber() {
        // The third equipment's number must differ from the kept second one, even though one
        // equipment was deleted in between.
        String first = ok(201, call("POST", "/api/v1/equipments", Map.of("equipmentName", "Ops Num A"))).path("equipmentId").asText();
        String kept = ok(201, call("POST", "/api/v1/equipments", Map.of("equipmentName", "Ops Num B"))).path("equipmentNumber").asText();
        ok(200, call("DELETE", "/api/v1/equipments/" + first, null));
        assertNotEquals(kept, ok(201, call("POST", "/api/v1/equipments", Map.of("equipmentName", "Ops Num C"))).path("equipmentNumber").asText());
    }

    @Test
    void toolFixtureIsBorrowedReturnedCalibratedRepairedAndTrackedByBarcode() {
        // The barcode2d value is what the barcode lookup below searches by.
        String fx = ok(201, call("POST", "/api/v1/tool-fixtures", Map.of("fixtureName", "Ops Jig", "barcode2d", "OPS-BC-1")))
                .path("fixtureId").asText();
        String borrow = ok(201, call("POST", "/api/v1/tool-fixtures/" + fx + "/borrows", Map.of("borrowPartyId", "EMP-OPS")))
                .path("borrowId").asText();
        assertEquals("TfmBorrowed", ok(200, call("GET", "/api/v1/tool-fixtures/" + fx, null)).path("statusId").asText());
        // Any status other than 201 passes here, because lending an already borrowed fixture again
        // is refused.
        assertNotEquals(201, call("POST", "/api/v1/tool-fixtures/" + fx + "/borrows", Map.of("borrowPartyId", "EMP-2")).status(),
                "a borrowed fixture is not lent twice");
        // The return is addressed by borrow id, not fixture id, and marks the borrow TfbReturned.
        assertEquals("TfbReturned", ok(200, call("PUT", "/api/v1/tool-fixtures/borrows/" + borrow + "/return", Map.of()))
                .path("statusId").asText());

        // The 90-day cycle comes back later as calibrationCycleDays, and completing with PASS sets
        // lastCalibrationDate.
        String plan = ok(201, call("POST", "/api/v1/tool-fixtures/calibrations", Map.of("fixtureId", fx, "cycleDays", 90)))
                .path("planId").asText();
        ok(200, call("PUT", "/api/v1/tool-fixtures/calibrations/" + plan + "/complete", Map.of("resultStatus", "PASS")));
        String repair = ok(201, call("POST", "/api/v1/tool-fixtures/repairs", Map.of("fixtureId", fx, "issueDesc", "crack")))
                .path("repairId").asText();
        ok(200, call("PUT", "/api/v1/tool-fixtures/repairs/" + repair + "/status", Map.of("statusId", "TfrCompleted")));

        JsonNode tracked = ok(200, call("GET", "/api/v1/tool-fixtures/barcode/OPS-BC-1", null));
        assertEquals(fx, tracked.path("fixtureId").asText());
        assertEquals(90, tracked.path("calibrationCycleDays").asInt());
        assertFalse(tracked.path("lastCalibrationDate").isNull());
        assertEquals(404, call("GET", "/api/v1/tool-fixtures/barcode/NO-SUCH-CODE", null).status());
        // At least one fixture, since other tests add fixtures too.
        assertTrue(ok(200, call("GET", "/api/v1/tool-fixtures/analytics", null)).path("totalFixtures").asInt() >= 1);
    }

    @Test
    void aFixtureCreatedAfterAnotherIsDeletedGetsAFreshCode() {
        // Mirrors the equipment numbering case, and passes only if the third create still answers
        // 201 after a fixture was deleted.
        String first = ok(201, call("POST", "/api/v1/tool-fixtures", Map.of("fixtureName", "Ops Gauge A"))).path("fixtureId").asText();
        ok(201, call("POST", "/api/v1/tool-fixtures", Map.of("fixtureName", "Ops Gauge B")));
        ok(200, call("DELETE", "/api/v1/tool-fixtures/" + first, null));
        ok(201, call("POST", "/api/v1/tool-fixtures", Map.of("fixtureName", "Ops Gauge C")));
    }

    @Test
    void anOpenNoticeStillGetsItsAutomaticRepairOrder() {
        // Even with statusId SsnOpen supplied, the created notice carries an autoRepairOrder
        // object.
        JsonNode notice = ok(201, call("POST", "/api/v1/service-support/notices", Map.of("faultCategory", "OPS_AUTO",
                "statusId", "SsnOpen")));
        assertTrue(notice.path("autoRepairOrder").isObject(), notice.toString());
    }

    @Test
    void aRepairFromANoticeIsNotAssignedToItsCustomer() {
        // The repair is created explicitly from this notice, and its assignee must not be the
        // notice's customer.
        String notice = ok(201, call("POST", "/api/v1/service-support/notices", Map.of("faultCategory", "OPS_CUST",
                "customerPartyId", "OPS-CUST", "autoRepairFlag", "N"))).path("noticeId").asText();
        JsonNode repair = ok(201, call("POST", "/api/v1/service-support/repairs", Map.of("noticeId", notice)));
        assertNotEquals("OPS-CUST", repair.path("assignedPartyId").asText(), repair.toString());
    }

    @Test
    void serviceNoticeLeadsToARepairWhoseCostIsCollected() {
        // A notice without faultCategory is refused.
        assertEquals(400, call("POST", "/api/v1/service-support/notices", Map.of("symptomDesc", "x")).status());
        String product = ok(201, call("POST", "/api/v1/product", Map.of("productName", "Ops Serviced",
                "productTypeEnumId", "PtAsset"))).path("productId").asText();
        String notice = ok(201, call("POST", "/api/v1/service-support/notices", Map.of("faultCategory", "OPS_ELECTRIC",
                "productId", product, "symptomDesc", "no power"))).path("noticeId").asText();
        // An unknown status is a bad request (400), while a known but disallowed transition below
        // gets 403.
        assertEquals(400, call("PUT", "/api/v1/service-support/notices/" + notice + "/status",
                Map.of("statusId", "WHATEVER")).status());
        String repair = ok(201, call("POST", "/api/v1/service-support/repairs", Map.of("noticeId", notice,
                "repairType", "REPAIR"))).path("repairId").asText();
        assertEquals(403, call("PUT", "/api/v1/service-support/repairs/" + repair + "/status",
                Map.of("statusId", "SroCompleted")).status(), "a new repair is started before it completes");
        ok(200, call("PUT", "/api/v1/service-support/repairs/" + repair + "/status", Map.of("statusId", "SroInProgress")));
        ok(200, call("PUT", "/api/v1/service-support/repairs/" + repair + "/status", Map.of("statusId", "SroCompleted")));

        // The first seven characters of an ISO date give year and month, e.g. 2031-03-15 becomes
        // 2031-03.
        String period = LocalDate.now().toString().substring(0, 7);
        // A cost without an amount is refused.
        assertEquals(400, call("POST", "/api/v1/service-support/repairs/" + repair + "/costs", Map.of()).status());
        ok(201, call("POST", "/api/v1/service-support/repairs/" + repair + "/costs", Map.of("amount", 50,
                "costElementType", "LABOR", "periodKey", period)));
        // Lower bounds, since other repairs in the same month add to the totals.
        JsonNode summary = ok(200, call("GET", "/api/v1/service-support/cost-summary?periodKey=" + period, null));
        assertTrue(summary.path("repairCostTotal").asDouble() >= 50);
        assertTrue(summary.path("actualCollectedTotal").asDouble() >= 50);
        // Passes if any analytics row carries the OPS_ELECTRIC category of this notice.
        boolean counted = false;
        for (JsonNode row : ok(200, call("GET", "/api/v1/service-support/analytics", null)).path("faultCategoryStats"))
            counted |= "OPS_ELECTRIC".equals(row.path("faultCategory").asText());
        assertTrue(counted);
    }

    @Test
    void projectWbsIsGeneratedFromATemplateAndLinkedDocumentsAreCosted() {
        assertEquals(400, call("POST", "/api/v1/projects", Map.of()).status());
        // A budget of 1000 is the base the variance is measured against.
        String project = ok(201, call("POST", "/api/v1/projects", Map.of("projectName", "Ops project", "budgetAmount", 1000)))
                .path("projectId").asText();
        String wbs = ok(201, call("POST", "/api/v1/projects/" + project + "/wbs", Map.of("wbsName", "Design", "plannedCost", 100)))
                .path("wbsId").asText();
        // The updated progressPercent is echoed back.
        assertEquals(50, ok(200, call("PUT", "/api/v1/projects/wbs/" + wbs, Map.of("progressPercent", 50)))
                .path("progressPercent").asInt());
        // The template's two items generate two WBS entries, so together with Design the project
        // has three.
        String template = ok(201, call("POST", "/api/v1/projects/templates", Map.of("templateName", "Ops std",
                "items", List.of(Map.of("wbsName", "Plan"), Map.of("wbsName", "Build"))))).path("templateId").asText();
        assertEquals(2, ok(201, call("POST", "/api/v1/projects/" + project + "/wbs/generate", Map.of("templateId", template)))
                .path("generatedCount").asInt());
        // Generation without a templateId is refused.
        assertEquals(400, call("POST", "/api/v1/projects/" + project + "/wbs/generate", Map.of()).status());

        // The linked document costs 300, so the variance is budget 1000 minus 300, which is 700.
        ok(201, call("POST", "/api/v1/projects/" + project + "/documents", Map.of("docType", "PROCUREMENT",
                "docId", "OPS-PO-1", "costAmount", 300)));
        assertEquals(1, ok(200, call("GET", "/api/v1/projects/" + project + "/documents", null)).path("totalCount").asInt());
        JsonNode cost = ok(200, call("GET", "/api/v1/projects/" + project + "/cost-summary", null));
        assertEquals(300, cost.path("linkedCostTotal").asInt());
        assertEquals(700, cost.path("varianceAmount").asInt());
        assertEquals(3, ok(200, call("GET", "/api/v1/projects/" + project, null)).path("wbsCount").asInt());
        assertEquals(404, call("GET", "/api/v1/projects/NO-SUCH-PROJECT", null).status());
    }

    @Test
    void projectWorkItemsListTheTasksOfAProjectWithTheirDelayState() {
        // The project is made through the service API, and its workEffortId becomes the root of
        // the two tasks.
        String project = ok(200, service("mantle.work.ProjectServices.create#Project",
                Map.of("workEffortName", "Ops work project"))).path("workEffortId").asText();
        // In progress with an estimated completion in 2001, so this task is past due.
        ok(201, call("POST", "/api/v1/entities/mantle.work.effort.WorkEffort", Map.of("workEffortId", "OPS-TASK-LATE",
                "workEffortTypeEnumId", "WetTask", "rootWorkEffortId", project, "workEffortName", "Late task",
                "statusId", "WeInProgress", "estimatedCompletionDate", "2001-01-01 00:00:00")));
        // Complete and without an estimated date, so it is listed but not delayed.
        ok(201, call("POST", "/api/v1/entities/mantle.work.effort.WorkEffort", Map.of("workEffortId", "OPS-TASK-DONE",
                "workEffortTypeEnumId", "WetTask", "rootWorkEffortId", project, "workEffortName", "Done task",
                "statusId", "WeComplete")));

        JsonNode all = ok(200, call("GET", "/api/v1/projects/work-items?rootWorkEffortId=" + project, null));
        assertEquals(2, all.path("totalCount").asInt());
        // The delayed filter keeps only the late task out of the project's two.
        JsonNode delayed = ok(200, call("GET", "/api/v1/projects/work-items?delayState=delayed&rootWorkEffortId=" + project, null));
        assertEquals(1, delayed.path("totalCount").asInt());
        assertEquals("OPS-TASK-LATE", delayed.path("data").path(0).path("workEffortId").asText());
        // An unknown delayState value is refused.
        assertEquals(400, call("GET", "/api/v1/projects/work-items?delayState=soon", null).status());
    }

    @Test
    void workServicesCreateProjectsMilestonesTimeEntriesAndPeriods() {
        // A start date after the completion date is refused.
        Response invalid = service("mantle.work.ProjectServices.create#Project", Map.of("workEffortName", "Backwards",
                "estimatedStartDate", "2031-02-01 00:00:00", "estimatedCompletionDate", "2031-01-01 00:00:00"));
        assertEquals(400, invalid.status());
        String project = ok(200, service("mantle.work.ProjectServices.create#Project", Map.of("workEffortName", "Ops svc project",
                "estimatedStartDate", "2031-01-01 00:00:00", "estimatedCompletionDate", "2031-02-01 00:00:00")))
                .path("workEffortId").asText();
        // The new project is read back as a raw entity, and the status is searched in its text.
        JsonNode created = ok(200, call("GET", "/api/v1/entities/mantle.work.effort.WorkEffort/" + project, null));
        assertTrue(created.toString().contains("WeInPlanning"), created.toString());

        ok(200, service("mantle.work.MilestoneCreationServices.create#Milestone", Map.of("rootWorkEffortId", project,
                "workEffortName", "M1", "estimatedStartDate", "2031-01-01 00:00:00",
                "estimatedCompletionDate", "2031-01-10 00:00:00")));
        // A four-hour time entry must come back with a non-empty id.
        String entry = ok(200, service("mantle.work.TimeServices.store#TimeEntry", Map.of("workEffortId", project,
                "fromDate", "2031-01-02 08:00:00", "thruDate", "2031-01-02 12:00:00"))).path("timeEntryId").asText();
        assertFalse(entry.isEmpty());
        // Only the 200 answer is checked for the time period service.
        ok(200, service("mantle.work.TimeServices.create#TimePeriodWithRaceRecovery", Map.of("partyId", "_NA_",
                "timePeriodTypeId", "FiscalMonth", "fromDate", "2031-01-01")));
    }

    @Test
    void workEventMeasurementAndAssemblyServicesAnswer() {
        // 2031-01-03 is a Friday. Two business days land on Monday and Tuesday, which is 4
        // calendar days later, with the 2 weekend days skipped.
        JsonNode future = ok(200, service("mantle.work.EventServices.future#BusinessDay",
                Map.of("startDate", "2031-01-03", "businessDays", 2)));
        assertEquals(4, future.path("calendarDays").asInt(), "Friday + 2 business days skips the weekend");
        assertEquals(2, future.path("skipWeekends").asInt());
        // An unknown measurement type still yields a resultList array.
        assertTrue(ok(200, service("mantle.work.MeasurementServices.get#MeasurementUomsByMeasurementType",
                Map.of("measurementTypeId", "NO-SUCH-TYPE"))).path("resultList").isArray());
        // OPS-ASSY is never created as a product; it is only an id passed to the run and the
        // service.
        String run = ok(201, call("POST", "/api/v1/production-runs", Map.of("productId", "OPS-ASSY", "quantity", 1)))
                .path("runId").asText();
        // The quantity is set twice, and the second value of 5 is expected in the product rows.
        ok(200, service("mantle.work.ManufacturingServices.set#ProducedProductQuantity",
                Map.of("workEffortId", run, "productId", "OPS-ASSY", "estimatedQuantity", 3)));
        ok(200, service("mantle.work.ManufacturingServices.set#ProducedProductQuantity",
                Map.of("workEffortId", run, "productId", "OPS-ASSY", "estimatedQuantity", 5)));
        JsonNode products = ok(200, call("GET", "/api/v1/entities/mantle.work.effort.WorkEffortProduct?workEffortId=" + run, null));
        // A loose check: it passes if "5" appears anywhere in the returned text.
        assertTrue(products.toString().contains("5"), products.toString());
    }

    @Test
    void facilityPayrollBudgetAndSalesTaxServicesAnswer() {
        // The facility is created directly as an entity and then read back through the facility
        // service.
        ok(201, call("POST", "/api/v1/entities/mantle.facility.Facility", Map.of("facilityId", "OPS-FAC", "facilityName", "Ops plant")));
        assertEquals("Ops plant", ok(200, service("mantle.facility.FacilityServices.get#Facility",
                Map.of("facilityId", "OPS-FAC"))).path("facilityName").asText());
        // Empty adjustment list; only the 200 answer is checked.
        ok(200, service("mantle.humanres.PayrollServices.run#AdjustmentCalculationServices", Map.of("adjCalcServiceList", List.of())));
        // G1 items are grouped by sub-period. The asserted layout puts the item without a period
        // (9) first, then one slot per listed period in order: T1 has no item, so null, and T2
        // holds 5.
        JsonNode grouped = ok(200, service("mantle.other.BudgetServices.group#BudgetItemsByGlId", Map.of(
                "budgetItemList", List.of(Map.of("glAccountId", "G1", "subTimePeriodId", "T2", "amount", 5),
                        Map.of("glAccountId", "G1", "amount", 9)), "subTimePeriodIds", List.of("T1", "T2"))))
                .path("budgetItemsByGlId").path("G1");
        assertEquals(9, grouped.path(0).path("amount").asInt());
        assertTrue(grouped.path(1).isNull());
        assertEquals(5, grouped.path(2).path("amount").asInt());
        // An unknown order still answers 200.
        ok(200, service("mantle.other.TaxServices.calculate#OrderSalesTax", Map.of("orderId", "NO-SUCH-ORDER")));
    }

    @Test
    void salesOrderSummaryIsAggregatedFromTheSearchCluster() throws Exception {
        // Called before the execution context factory is read on the next lines.
        RestTestServer.port();
        // Stub cluster started with port 0; its url() feeds both the facade setting and the bulk
        // load.
        SearchClusterStub cluster = SearchClusterStub.start(0);
        ElasticFacadeImpl elastic = (ElasticFacadeImpl) Cyrono.getExecutionContextFactory().getElastic();
        // The previous value is saved so the finally block can put it back.
        String previous = System.getProperty("elastic_url");
        try {
            System.setProperty("elastic_url", cluster.url());
            // init() follows setProperty so the facade is set up again against the stub.
            elastic.init();
            HttpClient http = HttpClient.newHttpClient();
            // NDJSON bulk body: an action line, then the document line, each ending in a newline.
            // placedDate is the current time in milliseconds, so the order falls in the current
            // interval.
            String bulk = "{\"index\":{\"_index\":\"mantle_sales_order_item\",\"_id\":\"OPS-1\"}}\n"
                    + "{\"orderId\":\"OPS-O1\",\"statusId\":\"OrderPlaced\",\"partStatusId\":\"OrderPlaced\",\"itemTypeEnumId\":\"ItemProduct\",\"itemSaleTotal\":120,\"placedDate\":"
                    + System.currentTimeMillis() + "}\n";
            // refresh=true makes the document searchable before the report query runs.
            http.send(HttpRequest.newBuilder(URI.create(cluster.url() + "/_bulk?refresh=true"))
                    .header("Content-Type", "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // ordersThis counts the one indexed order and its 120 total.
            JsonNode summary = ok(200, service("mantle.sales.SalesReportServices.order#Summary", Map.of("intervalCount", 2)));
            assertEquals(1, summary.path("ordersThis").path("orderCount").asInt(), summary.toString());
            assertEquals(120, summary.path("ordersThis").path("totalSales").asInt());
        } finally {
            // The previous setting is restored and init() runs again, so later tests use the
            // earlier search configuration; the stub is stopped last.
            if (previous == null) System.clearProperty("elastic_url"); else System.setProperty("elastic_url", previous);
            elastic.init();
            cluster.stop();
        }
    }
}
