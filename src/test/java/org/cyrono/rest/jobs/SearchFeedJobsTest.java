/*
 * Drives the running program over its REST API, and in one test through an in-process execution
 * context, to check that data written by ordinary calls reaches search and report results with no
 * explicit indexing step. Tests that depend on the scheduled job never call the index service.
 * Instead they poll through await, which repeats a request once a second until a predicate holds
 * or its tries run out. The static service helper posts to a named service and requires a 200, and
 * other test classes import it. The feed test defines its own feed and calls latest several times,
 * so each call sees only what changed since the previous one.
 */
package org.cyrono.rest.jobs;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.JsonNode;

import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entity;
import static org.cyrono.rest.jobs.SalesFinanceJobsTest.entityUpdate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Through the program with the search cluster stand-in: the seeded scheduled job runs the
 * MantleSearch feed, so parties and orders reach the index without a manual index call, and the
 * feed sends only documents changed since its last run.
 */
class SearchFeedJobsTest {
    /**
     * Both parties are created and then searched with no index call in between, so a hit can only
     * come from the scheduled feed. The person search also checks that the display name is built
     * from the first and last name.
     */
    @Test
    void partiesMadeThroughTheApiAreFoundWithoutAManualIndexCallAndAPersonShowsItsName() {
        String token = adminToken();
        Response org = post("/api/v1/party", Map.of("partyType", "PtyOrganization", "organizationName", "Quokka Feed Co"), token);
        assertEquals(201, org.status(), org.body());
        Response person = post("/api/v1/party", Map.of("partyType", "PtyPerson", "firstName", "Quinta", "lastName", "Quokkason"), token);
        assertEquals(201, person.status(), person.body());

        // Polling is needed because the index is filled on the job's schedule, not during the
        // POST. A count of exactly one also catches a party indexed twice.
        JsonNode orgFound = await(() -> businessDocuments("quokka feed"), r -> r.path("totalCount").asInt() == 1);
        assertTrue(orgFound.path("indexBacked").asBoolean(), orgFound.toString());
        assertEquals(org.data().path("partyId").asText(), orgFound.path("data").path(0).path("partyId").asText());
        JsonNode personFound = await(() -> businessDocuments("quokkason"), r -> r.path("totalCount").asInt() == 1);
        assertEquals("Quinta Quokkason", personFound.path("data").path(0).path("displayName").asText());
    }

    /**
     * Builds one order for 3 units at 4 each and places it, then expects the report to show a
     * quantity of 3 and sales of 3 × 4 = 12 for the product.
     */
    @Test
    void salesReportsReadOrdersPlacedThroughTheProgram() {
        entity("mantle.party.Party", Map.of("partyId", "SFT_VEND", "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.party.Party", Map.of("partyId", "SFT_CUST", "partyTypeEnumId", "PtyOrganization"));
        entity("mantle.product.Product", Map.of("productId", "SFT_PROD", "productTypeEnumId", "PtAsset", "productName", "Feed widget"));
        JsonNode order = service("mantle.order.OrderServices.create#Order",
                Map.of("customerPartyId", "SFT_CUST", "vendorPartyId", "SFT_VEND", "currencyUomId", "USD"));
        service("mantle.order.OrderServices.create#OrderItem", Map.of("orderId", order.path("orderId").asText(),
                "orderPartSeqId", order.path("orderPartSeqId").asText(), "productId", "SFT_PROD", "quantity", 3, "unitAmount", 4));
        service("mantle.order.OrderServices.place#Order", Map.of("orderId", order.path("orderId").asText()));

        // The high topLimit keeps products left by other tests from pushing SFT_PROD off the list.
        // The call is polled until that id appears in the list.
        JsonNode top = await(() -> post("/api/v1/services/mantle.sales.SalesReportServices.top%23Products",
                Map.of("poffset", 0, "topLimit", 1000), adminToken()).data(), r -> r.path("topProductList").toString().contains("SFT_PROD"));
        // Values are compared with compareTo, so a value returned as 3.000 still equals 3.
        for (JsonNode row : top.path("topProductList")) if ("SFT_PROD".equals(row.path("productId").asText())) {
            assertEquals(0, new BigDecimal("3").compareTo(row.path("totalQuantity").decimalValue()), row.toString());
            assertEquals(0, new BigDecimal("12").compareTo(row.path("totalSales").decimalValue()), row.toString());
        }
        // With one interval and the filter set to this test's product only, exactly one order
        // should be counted for the current interval.
        JsonNode summary = service("mantle.sales.SalesReportServices.order#Summary", Map.of("intervalCount", 1, "productIds", List.of("SFT_PROD")));
        assertEquals(1, summary.path("ordersThis").path("orderCount").asInt(), summary.toString());
    }

    /**
     * Registering MantleParty under a new feed makes the feed's first read return every matching
     * document, including the new party. An immediate second read returns nothing. Changing only
     * the related Person row then brings the party document back once, with the new name.
     */
    @Test
    @SuppressWarnings("rawtypes")
    void aFeedSendsOnlyDocumentsChangedSinceItsLastRunIncludingTheirRelatedRecords() throws InterruptedException {
        entity("cyrono.entity.feed.DataFeed", Map.of("dataFeedId", "SFT_FEED"));
        entity("cyrono.entity.feed.DataFeedDocument", Map.of("dataFeedId", "SFT_FEED", "dataDocumentId", "MantleParty"));
        String partyId = post("/api/v1/party", Map.of("partyType", "PtyPerson", "firstName", "Rex", "lastName", "Feedwell"),
                adminToken()).data().path("partyId").asText();
        // The context comes straight from the in-process framework. The finally block destroys it
        // whether or not the assertions pass.
        ExecutionContext ec = Cyrono.getExecutionContextFactory().getExecutionContext();
        try {
            assertTrue(latest(ec).stream().anyMatch(d -> partyId.equals(d.get("partyId"))));
            // Nothing has changed since the read on the previous line, so the list must be empty.
            // This shows that each read moves the feed's last-run point forward.
            assertEquals(List.of(), latest(ec));
            entityUpdate("mantle.party.Person", partyId, Map.of("firstName", "Rexa"));
            List<Map> changed = latest(ec);
            assertEquals(1, changed.size(), changed.toString());
            assertEquals("Rexa Feedwell", changed.get(0).get("combinedName"));
        } finally {
            ec.destroy();
        }
    }

    /**
     * Casts to EntityFacadeImpl because getEntityDataFeed is reached through that class. Every
     * call counts as a feed run.
     */
    @SuppressWarnings("rawtypes")
    private static List<Map> latest(ExecutionContext ec) throws InterruptedException {
        // a change stamped in the very millisecond of a run goes to the next run
        Thread.sleep(2);
        return ((EntityFacadeImpl) ec.getEntity()).getEntityDataFeed().getFeedLatestDocuments("SFT_FEED");
    }

    /**
     * Spaces become %20 so the keyword stays one query value. On a non-200 reply the whole JSON
     * body is returned, so totalCount reads as 0 and await keeps waiting and then reports the
     * error body.
     */
    private static JsonNode businessDocuments(String keyword) {
        Response found = get("/api/v1/general/business-documents?profileId=party-directory&searchKeyword="
                + keyword.replace(" ", "%20"), adminToken());
        return found.status() == 200 ? found.data() : found.json();
    }

    /**
     * The # in service names is sent as %23, because a raw # would start a URL fragment and cut
     * the name off.
     */
    static JsonNode service(String name, Map<String, Object> parameters) {
        Response response = post("/api/v1/services/" + name.replace("#", "%23"), parameters, adminToken());
        assertEquals(200, response.status(), name + ": " + response.body());
        return response.data();
    }

    /** Asks again each second, for at most 40 seconds (the feed job runs every 10), until the answer matches. */
    private static JsonNode await(Supplier<JsonNode> ask, Predicate<JsonNode> done) {
        JsonNode answer = ask.get();
        // Counts retries after the first ask, so there are at most 41 asks spread over about 40
        // seconds.
        for (int i = 0; i < 40 && !done.test(answer); i++) {
            // After an interrupt the flag is restored, so each later sleep throws at once and the
            // remaining tries run without waiting.
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            answer = ask.get();
        }
        // Fails with the last answer seen, so a timeout shows what the endpoint was still
        // returning.
        assertTrue(done.test(answer), answer.toString());
        return answer;
    }
}
