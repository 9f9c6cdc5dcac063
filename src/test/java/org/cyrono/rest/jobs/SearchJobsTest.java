/*
 * Creates an organization, runs the MantleSearch feed's indexing service by hand, and then
 * searches the party directory for it. The manual index call means the result does not depend on
 * when the scheduled job runs.
 */
package org.cyrono.rest.jobs;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 27 business document search through the program: a party created through the API is indexed
 * by the MantleSearch data feed into the search cluster stand-in and found by the party-directory
 * search (search#Party, search#DataDocuments).
 */
class SearchJobsTest {
    @Test
    void partyCreatedThroughTheApiIsFoundByTheIndexBackedBusinessDocumentSearch() {
        String token = adminToken();

        Response created = post("/api/v1/party", Map.of("partyType", "PtyOrganization",
                "organizationName", "Zephyrine Search Co"), token);
        assertEquals(201, created.status(), created.body());
        String partyId = created.data().path("partyId").asText();

        // The explicit index call has to come before the search. Without it the new party would
        // only appear after a later job run, and the single read below would miss it.
        Response indexed = post("/api/v1/services/org.cyrono.search.SearchServices.index%23DataFeedDocuments",
                Map.of("dataFeedId", "MantleSearch"), token);
        assertEquals(200, indexed.status(), indexed.body());

        // The lowercase keyword still has to match the mixed-case organization name.
        Response found = get("/api/v1/general/business-documents?profileId=party-directory&searchKeyword=zephyrine", token);
        assertEquals(200, found.status(), found.body());
        JsonNode result = found.data();
        // indexBacked must be true so that a fallback search could not pass this test unnoticed.
        assertTrue(result.path("indexBacked").asBoolean(), result.toString());
        assertEquals(1, result.path("totalCount").asInt(), result.toString());
        assertEquals(partyId, result.path("data").path(0).path("partyId").asText());
        assertEquals("Zephyrine Search Co", result.path("data").path(0).path("displayName").asText());
    }
}
