/*
 * Runs against the shared RestTestServer through its get, post and send helpers. It checks the
 * platform's start pages, request pipeline and monitoring endpoints end to end. Each Response
 * exposes the status, headers, raw body and parsed JSON, and data() is used to read the payload of
 * the success envelope. Tests that need rights take an administrator token from adminToken, or
 * register and log in a user of their own.
 */
package org.cyrono.rest;

import java.util.Map;

import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.cyrono.rest.RestTestServer.send;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1-3: start, docs and meta; the request pipeline; monitoring. */
class PlatformJobsTest {

    @Test
    void startAnswersRootRedirectsToDocsAndDocsOpenapiMetaAreServed() {
        Response root = get("/", null);
        // The root answers with a redirect rather than content, and its Location ends in /docs.
        assertEquals(302, root.status());
        assertTrue(root.headers().firstValue("Location").orElse("").endsWith("/docs"));

        Response docs = get("/docs", null);
        assertEquals(200, docs.status());
        assertTrue(docs.body().contains("/openapi.json"), "the docs page loads the OpenAPI document");

        Response openapi = get("/openapi.json", null);
        assertEquals(200, openapi.status());
        // Any 3.x OpenAPI version passes, and the document must list the login route.
        assertTrue(openapi.json().path("openapi").asText().startsWith("3."));
        assertTrue(openapi.json().path("paths").has("/api/v1/auth/login"));

        assertEquals("v1", get("/api/v1/meta", null).data().path("apiVersion").asText());
        Response version = get("/api/v1/meta/version", null);
        assertEquals(200, version.status());
        assertFalse(version.data().path("version").asText().isEmpty());
    }

    @Test
    void pipelineAnswers404And405WithCorsAndSecurityHeaders() {
        // Even an unknown route gets a JSON error envelope carrying a machine-readable code.
        Response missing = get("/api/v1/no-such-route", null);
        assertEquals(404, missing.status());
        assertEquals("RESOURCE_NOT_FOUND", missing.json().path("error").path("code").asText());

        // DELETE on a GET-only route gives 405, and Allow lists the one permitted method. Error
        // responses still carry the CORS and nosniff headers.
        Response wrongMethod = send("DELETE", "/api/v1/meta", null, null);
        assertEquals(405, wrongMethod.status());
        assertEquals("METHOD_NOT_ALLOWED", wrongMethod.json().path("error").path("code").asText());
        assertEquals("GET", wrongMethod.headers().firstValue("Allow").orElse(""));
        assertEquals("*", wrongMethod.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals("nosniff", wrongMethod.headers().firstValue("X-Content-Type-Options").orElse(""));
    }

    @Test
    void protectedRouteNeedsATokenAndRbacRefusesAUserWithoutThePermission() {
        String entities = "/api/v1/entities/mantle.party.Party";
        Response anonymous = get(entities, null);
        // No token means 401 with AUTHENTICATION_REQUIRED. Compare the 403 below, which comes with
        // a valid token that lacks the permission.
        assertEquals(401, anonymous.status());
        assertEquals("AUTHENTICATION_REQUIRED", anonymous.json().path("error").path("code").asText());

        assertEquals(200, get(entities, adminToken()).status(), "the administrator holds ENTITY_VIEW");

        // A newly registered user does not hold ENTITY_VIEW. The username is fixed, so the 201
        // expects this registration not to have already run against the same server.
        Response registered = post("/api/v1/auth/register", Map.of("username", "platform.jobs.plain",
                "password", "Plain@User123", "passwordVerify", "Plain@User123",
                "email", "platform.jobs.plain@example.com", "fullName", "Plain User"), null);
        assertEquals(201, registered.status(), registered.body());
        String plain = RestTestServer.login("platform.jobs.plain", "Plain@User123");
        Response refused = get(entities, plain);
        assertEquals(403, refused.status());
        assertEquals("PERMISSION_DENIED", refused.json().path("error").path("code").asText());
    }

    @Test
    void monitoringReportsMetricsReadinessAndRunsTheBatchBenchmark() {
        get("/api/v1/meta", null);
        Response prometheus = get("/metrics", null);
        assertEquals(200, prometheus.status());
        assertTrue(prometheus.body().contains("api_requests_total"));
        assertTrue(get("/api/v1/metrics", null).data().path("totals").path("requests").asLong() > 0);

        // Readiness is served both at the bare path and under the versioned API.
        assertTrue(get("/ready", null).data().path("ready").asBoolean());
        assertTrue(get("/api/v1/ready", null).data().path("ready").asBoolean());

        // The benchmark requires a token, and with an admin token every task must complete with
        // none failed.
        assertEquals(401, post("/api/v1/performance/batch-benchmark", Map.of(), null).status());
        Response benchmark = post("/api/v1/performance/batch-benchmark", Map.of(), adminToken());
        assertEquals(200, benchmark.status());
        assertEquals(benchmark.data().path("taskCount").asInt(), benchmark.data().path("completedCount").asInt());
        assertEquals(0, benchmark.data().path("failedCount").asInt());
    }
}
