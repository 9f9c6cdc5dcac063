/*
 * Tests the REST program's platform routes end to end. Each test takes an admin token, then chains
 * HTTP calls through the static helpers of RestTestServer; later steps read back the records that
 * earlier steps create under fixed PAJ- ids. Responses are read as JSON trees through data() and
 * json(), or as raw text through body(), and status codes pin down each route's contract.
 */
package org.cyrono.rest.jobs;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 6-9 on the started program: entity, service and screen APIs, catalog, search, dashboard. */
class PlatformApisJobsTest {

    /**
     * Creates one product and one order header, then adds two items in one batch call on the same
     * order and product. The remaining checks run against those rows: update, read by compound
     * key, filtered list, related lookup, the metadata routes and delete.
     */
    @Test
    void entityApiCrudBatchAndRelatedOnOrderItems() {
        String token = adminToken();
        // The create route accepts the full entity name here and the short name OrderHeader in the
        // next call.
        Response created = post("/api/v1/entities/mantle.product.Product",
                Map.of("productId", "PAJ-P0", "productName", "Jobs Bolt"), token);
        assertEquals(201, created.status(), created.body());
        assertEquals(201, post("/api/v1/entities/OrderHeader", Map.of("orderId", "PAJ-O1"), token).status());
        // The batch body wraps its rows in "records". Both rows point at order PAJ-O1 and product
        // PAJ-P0, so the two creates above must come first. A batch answers 200, not 201.
        Response batch = post("/api/v1/entities/mantle.order.OrderItem/batch", Map.of("records", List.of(
                Map.of("orderId", "PAJ-O1", "orderItemSeqId", "01", "productId", "PAJ-P0", "quantity", 2),
                Map.of("orderId", "PAJ-O1", "orderItemSeqId", "02", "productId", "PAJ-P0", "quantity", 5))), token);
        assertEquals(200, batch.status(), batch.body());

        // A compound primary key goes in the path as comma-joined values in key order, here
        // orderId then orderItemSeqId.
        assertEquals(200, send("PUT", "/api/v1/entities/mantle.order.OrderItem/PAJ-O1,01", Map.of("quantity", 3), token).status());
        assertEquals(3, get("/api/v1/entities/OrderItem/PAJ-O1,01", token).data().path("quantity").asInt());
        // Query parameters filter on field values. Item 01 now has quantity 3, so only item 02
        // matches quantity 5, which gives a totalCount of 1.
        assertEquals(1, get("/api/v1/entities/OrderItem?orderId=PAJ-O1&quantity=5", token).data().path("totalCount").asInt());
        // related/Product follows the item's productId to the product and returns a list under
        // data, so the name is read from its first entry.
        assertEquals("Jobs Bolt", get("/api/v1/entities/OrderItem/PAJ-O1,01/related/Product", token)
                .data().path("data").path(0).path("productName").asText());

        // Jackson prints the pkFieldNames array as ["orderId","orderItemSeqId"]. Removing the
        // quotes and adding a space after the comma gives [orderId, orderItemSeqId], which is the
        // toString form of the expected List.
        assertEquals(List.of("orderId", "orderItemSeqId").toString(),
                get("/api/v1/entities/OrderItem/definition", token).data().path("pkFieldNames").toString().replace("\"", "").replace(",", ", "));
        assertTrue(get("/api/v1/entities/OrderItem/relationships", token).body().contains("mantle.product.Product"));
        // packagePrefix lists the entity definitions whose names start with mantle.order, and more
        // than one must match.
        assertTrue(get("/api/v1/entities?packagePrefix=mantle.order", token).data().path("totalCount").asInt() > 1);

        // A delete answers 204 with no body. Reading the same key afterwards must then give 404.
        assertEquals(204, send("DELETE", "/api/v1/entities/OrderItem/PAJ-O1,02", null, token).status());
        assertEquals(404, get("/api/v1/entities/OrderItem/PAJ-O1,02", token).status());
    }

    /**
     * Calls one framework service synchronously, then calls it again as an async job and polls
     * until the job ends. Finally it checks that a second, separately registered user cannot see
     * that job.
     */
    @Test
    void serviceApiCallsAFrameworkServiceSyncAndAsyncWithJobStatus() throws Exception {
        String token = adminToken();
        // The # in the service name is URL-encoded as %23; a raw # would start a URL fragment and
        // cut off the rest of the name.
        String service = "/api/v1/services/org.cyrono.impl.BasicServices.get%23EnumsByTypeForDropDown";
        Response sync = post(service, Map.of("enumTypeId", "ShipmentType"), token);
        assertEquals(200, sync.status(), sync.body());
        // The result list must contain ShpTpSales as a quoted JSON string, not merely as part of
        // some other word.
        assertTrue(sync.data().path("resultList").toString().contains("\"ShpTpSales\""), sync.body());

        // The X-Async header makes the route answer 202 with a jobId instead of the result.
        Response async = send("POST", service, Map.of("enumTypeId", "ShipmentType"), token, Map.of("X-Async", "true"));
        assertEquals(202, async.status(), async.body());
        JsonNode job = null;
        // Polls at most 100 times with a 50 ms sleep, about five seconds in all, and stops at
        // either terminal status. If neither status is reached, job keeps the last poll and the
        // assertion below prints it.
        for (int i = 0; i < 100; i++) {
            job = get("/api/v1/services/jobs/" + async.data().path("jobId").asText(), token).data();
            if (List.of("SUCCEEDED", "FAILED").contains(job.path("status").asText())) break;
            Thread.sleep(50);
        }
        assertEquals("SUCCEEDED", job.path("status").asText(), job.toString());
        // JsonNode equality compares the trees node by node, so the job's stored result must match
        // the synchronous result exactly.
        assertEquals(sync.data().path("resultList"), job.path("result").path("data").path("resultList"));

        // Registers the second user without a token and takes its userId from the registration
        // response.
        String otherId = post("/api/v1/auth/register", Map.of("username", "paj.other", "password", "Other@Pass1234",
                "passwordVerify", "Other@Pass1234", "email", "paj.other@example.com", "fullName", "Other"), null)
                .data().path("userId").asText();
        // Creates a group, grants it SERVICE_INVOKE and adds the new user to it, with fromDate in
        // the past. The user therefore has invoke permission, so the 404 below rests on job
        // ownership. The responses of these posts are not checked.
        post("/api/v1/entities/cyrono.security.UserGroup", Map.of("userGroupId", "PAJ-INVOKE"), token);
        post("/api/v1/entities/cyrono.security.UserGroupPermission", Map.of("userGroupId", "PAJ-INVOKE",
                "userPermissionId", "SERVICE_INVOKE", "fromDate", "2000-01-01 00:00:00"), token);
        post("/api/v1/entities/cyrono.security.UserGroupMember", Map.of("userGroupId", "PAJ-INVOKE",
                "userId", otherId, "fromDate", "2000-01-01 00:00:00"), token);
        // The other user logs in and asks for the admin's job id; the answer is 404 rather than
        // 403, so the job's existence is not revealed.
        assertEquals(404, get("/api/v1/services/jobs/" + async.data().path("jobId").asText(),
                RestTestServer.login("paj.other", "Other@Pass1234")).status(), "another user's job is not found");
    }

    /**
     * Lists the screen components and checks that a render without screenPath is refused. It then
     * renders tools/Caches both as text and as xsl-fo.
     */
    @Test
    void screenApiListsTheCatalogAndRendersAsTheCaller() {
        String token = adminToken();
        Response components = get("/api/v1/screens/components", token);
        assertEquals(200, components.status(), components.body());
        assertTrue(components.data().path("components").toString().contains("rest-api"), components.body());
        // A render request with no screenPath answers 400.
        assertEquals(400, get("/api/v1/screens/render?renderMode=text", token).status());
        // The render runs as the caller, so a screen that requires a login renders for the admin.
        Response rendered = get("/api/v1/screens/render?screenPath=tools/Caches&renderMode=text", token);
        assertEquals(200, rendered.status(), rendered.body());
        assertTrue(rendered.data().path("content").asText().contains("Caches"), rendered.body());
        // The xsl-fo mode is rendered to a PDF.
        Response pdf = get("/api/v1/screens/render?screenPath=tools/Caches&renderMode=xsl-fo", token);
        assertEquals(200, pdf.status(), pdf.body());
        assertEquals("application/pdf", pdf.data().path("contentType").asText(), pdf.body());
        // The PDF bytes arrive Base64-encoded in contentBase64. Decoding them and checking for the
        // %PDF header proves the output is a real PDF, not just a content type.
        assertTrue(new String(java.util.Base64.getDecoder().decode(pdf.data().path("contentBase64").asText())).startsWith("%PDF"));
    }

    /**
     * Reads the catalog with the screen scan turned off, then the business stats. It then creates
     * a product, searches for it and compares the two dashboard routes.
     */
    @Test
    void catalogBusinessStatsSearchAndDashboardOverTheRealModel() {
        String token = adminToken();
        // includeScreenCatalog=no makes screenCatalog report 0 total screens, as asserted two
        // steps below.
        Response catalog = get("/api/v1/catalog?includeScreenCatalog=no", token);
        assertEquals(200, catalog.status(), catalog.body());
        assertTrue(catalog.data().path("components").toString().contains("mantle-udm"), catalog.body());
        assertEquals(0, catalog.data().path("screenCatalog").path("totalScreens").asInt());
        assertTrue(get("/api/v1/catalog/business-stats", token).data().path("parties").asInt() > 0);

        post("/api/v1/entities/mantle.product.Product", Map.of("productId", "PAJ-P1", "productName", "Platform Jobs Gizmo"), token);
        // %20 encodes a space, so q is "jobs gizmo". Exactly one product may match, so "Jobs Bolt"
        // from the entity test, if that test ran first, must not count even though it contains
        // "jobs".
        Response found = get("/api/v1/search?q=jobs%20gizmo&types=products", token);
        assertEquals(200, found.status(), found.body());
        assertEquals(1, found.data().path("totalCount").asInt(), found.body());

        Response dashboard = get("/api/v1/dashboard", token);
        assertEquals(200, dashboard.status(), dashboard.body());
        assertTrue(dashboard.data().path("stats").path("products").asInt() >= 1, dashboard.body());
        // /dashboard/stats must report the same products count as the stats block inside
        // /dashboard.
        Response stats = get("/api/v1/dashboard/stats", token);
        assertEquals(dashboard.data().path("stats").path("products"), stats.data().path("products"), stats.body());
    }
}
