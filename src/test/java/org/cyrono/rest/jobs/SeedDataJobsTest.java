/*
 * Checks, against a fresh database, that names the code expects from seed data exist. It reads a
 * facility's status description, the generated fiscal-year name, and the support manuals back
 * through the REST API.
 */
package org.cyrono.rest.jobs;

import java.time.LocalDate;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.*;

/** Seed data and resources the code names, read back through the program on a fresh database. */
class SeedDataJobsTest {

    @Test
    void statusDescriptionFiscalPeriodNameAndSupportManualReadBack() {
        String t = adminToken();
        // No status is sent, so FacActive here must be the default the create call fills in.
        Response facility = post("/api/v1/facilities", Map.of("facilityName", "SDJ Warehouse"), t);
        assertEquals("FacActive", facility.data().path("statusId").asText(), facility.body());
        String facilityId = facility.data().path("facilityId").asText();
        // A page size of 200 leaves room for facilities from other tests. The loop then picks out
        // this test's own row, or fails if it is not there.
        JsonNode facilities = get("/api/v1/commercial/facilities?pageSize=200", t).data().path("data");
        JsonNode row = null;
        for (JsonNode candidate : facilities) if (facilityId.equals(candidate.path("facilityId").asText())) row = candidate;
        assertNotNull(row, facilities.toString());
        // The description comes from the seeded status record, so this fails if that seed row is
        // missing.
        assertEquals("Active", row.path("statusDescription").asText());

        Response periods = post("/api/v1/services/mantle.ledger.LedgerServices/check%23NextFiscalTimePeriods",
                Map.of("organizationPartyId", "SDJ_ORG"), t);
        assertEquals(200, periods.status(), periods.body());
        // The expected name is built from the current year, in the form Fiscal Year YYYY
        // (YYYY-01-01 - YYYY-12-31).
        int year = LocalDate.now().getYear();
        JsonNode years = get("/api/v1/entities/mantle.party.time.TimePeriod?partyId=SDJ_ORG&timePeriodTypeId=FiscalYear&fromDate="
                + year + "-01-01", t).data().path("data");
        assertEquals("Fiscal Year " + year + " (" + year + "-01-01 - " + year + "-12-31)",
                years.path(0).path("periodName").asText(), years.toString());

        Response manual = get("/api/v1/support/manuals/manual-error-catalog", t);
        assertEquals(200, manual.status(), manual.body());
        assertTrue(manual.data().path("content").asText().contains("PERMISSION_DENIED"));
        // Every manual in the list must report that its resource exists, not just the error
        // catalog read above.
        for (JsonNode listed : get("/api/v1/support/manuals", t).data().path("manuals"))
            assertTrue(listed.path("exists").asBoolean(), listed.toString());
    }
}
