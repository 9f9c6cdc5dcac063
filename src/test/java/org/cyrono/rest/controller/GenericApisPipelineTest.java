/*
 * Builds one ExecutionContextFactoryImpl for the whole class and registers the entity, service,
 * screen, search and scene-transaction controllers on a single Router. Each test then goes through
 * callAs. callAs fakes the servlet request and response with dynamic proxies, matches the route
 * and runs the handler as a fixed user id. It returns the status and parsed JSON body captured
 * from the fake response. The factory and its in-memory database are shared by all tests, while
 * the active execution context is destroyed after every call and every test.
 */
package org.cyrono.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.CapabilityAuthorizationGovernanceService;
import org.cyrono.rest.service.EntityCatalogService;
import org.cyrono.rest.service.EntityCrudService;
import org.cyrono.rest.service.SceneTransactionService;
import org.cyrono.rest.service.ScreenCatalogService;
import org.cyrono.rest.service.ScreenService;
import org.cyrono.rest.service.SearchService;
import org.cyrono.rest.service.ServiceAsyncJobTracker;
import org.cyrono.rest.service.ServiceCatalogService;
import org.cyrono.rest.service.ServiceInvocationService;
import org.cyrono.rest.service.WorkflowApprovalService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The entity, service, screen, search and scene-transaction routes on a real factory over
 * src/test/resources/rest-api-test-runtime (in-memory H2), called through the router and
 * RequestContext as RestServer calls them.
 */
class GenericApisPipelineTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared by all tests and by the static helpers, so rows written in one test remain for the
     * others.
     */
    static ExecutionContextFactoryImpl ecfi;
    static Router router;

    @BeforeAll
    static void start() throws Exception {
        String runtime = new File(GenericApisPipelineTest.class.getResource("/rest-api-test-runtime").toURI()).getAbsolutePath();
        // Set before the factory is constructed so the factory uses this in-memory database and
        // not one left by other tests.
        System.setProperty("entity_ds_url", "jdbc:h2:mem:generic_apis_test");
        // Cleared so a value set elsewhere in the JVM does not carry into this factory.
        System.clearProperty("cyrono.components");
        ecfi = new ExecutionContextFactoryImpl(runtime, null);
        // One invoker, with its one job tracker, is shared by the service and screen controllers,
        // so both use the same async jobs.
        ServiceInvocationService invoker = new ServiceInvocationService(ecfi, new ServiceAsyncJobTracker());
        router = new Router();
        new EntityController(new EntityCrudService(ecfi), new EntityCatalogService(ecfi)).register(router);
        new ServiceController(invoker, new ServiceCatalogService(ecfi)).register(router);
        new ScreenController(new ScreenService(invoker), new ScreenCatalogService(ecfi)).register(router);
        new SearchController(new SearchService(ecfi)).register(router);
        new SceneTransactionController(new SceneTransactionService(ecfi,
            new CapabilityAuthorizationGovernanceService(ecfi), new WorkflowApprovalService(ecfi))).register(router);
    }

    @AfterAll
    static void stop() {
        ecfi.destroy();
        // Removed so later test classes do not inherit this in-memory url.
        System.clearProperty("entity_ds_url");
    }

    @AfterEach
    void clearContext() { ecfi.destroyActiveExecutionContext(); }

    @Test
    void entityCrudRoundTrip() throws Exception {
        Map<String, Object> created = call("POST", "/api/v1/entities/apitest.Widget", null,
            "{\"widgetId\":\"W1\",\"widgetName\":\"Gear\",\"amount\":\"12.50\"}", Map.of());
        assertEquals(201, created.get("status"));
        // The short name "Widget" reaches the same entity as "apitest.Widget", so the repeated key
        // W1 gives a conflict and not a new row.
        assertEquals(409, call("POST", "/api/v1/entities/Widget", null, "{\"widgetId\":\"W1\"}", Map.of()).get("status"));
        // An unknown field fails the request as a bad request, not as a silently ignored value.
        assertEquals(400, call("POST", "/api/v1/entities/Widget", null, "{\"nope\":1}", Map.of()).get("status"));
        assertEquals(200, call("POST", "/api/v1/entities/apitest.WidgetPart/batch", null,
            "{\"records\":[{\"widgetId\":\"W1\",\"partSeqId\":\"01\",\"description\":\"axle\"},{\"widgetId\":\"W1\",\"partSeqId\":\"02\"}]}", Map.of()).get("status"));

        Map<String, Object> got = call("GET", "/api/v1/entities/Widget/W1", null, null, Map.of());
        assertEquals("Gear", data(got).get("widgetName"));
        // compareTo ignores scale, so "12.50" stored and 12.5 read back count as equal, where
        // BigDecimal.equals would not.
        assertEquals(0, new java.math.BigDecimal("12.5").compareTo(new java.math.BigDecimal(String.valueOf(data(got).get("amount")))));
        // A composite key is written as its values joined by a comma in key order: widgetId W1,
        // then partSeqId 01.
        assertEquals("axle", data(call("GET", "/api/v1/entities/WidgetPart/W1,01", null, null, Map.of())).get("description"));

        assertEquals(200, call("PUT", "/api/v1/entities/Widget/W1", null, "{\"widgetName\":\"Cog\"}", Map.of()).get("status"));
        // The query string filters on a field, so only the renamed widget "Cog" is counted.
        Map<String, Object> list = data(call("GET", "/api/v1/entities/Widget", "widgetName=Cog", null, Map.of()));
        assertEquals(1, ((Number) list.get("totalCount")).intValue());
        Map<String, Object> related = data(call("GET", "/api/v1/entities/Widget/W1/related/WidgetPart", null, null, Map.of()));
        // Both parts created by the batch above belong to W1.
        assertEquals(2, ((Number) related.get("totalCount")).intValue());

        assertEquals(204, call("DELETE", "/api/v1/entities/WidgetPart/W1,02", null, null, Map.of()).get("status"));
        // The deleted row now reads as 404, the same status as an entity name that does not exist.
        assertEquals(404, call("GET", "/api/v1/entities/WidgetPart/W1,02", null, null, Map.of()).get("status"));
        assertEquals(404, call("GET", "/api/v1/entities/NoSuchEntity/x", null, null, Map.of()).get("status"));

        Map<String, Object> definition = data(call("GET", "/api/v1/entities/Widget/definition", null, null, Map.of()));
        assertEquals(List.of("widgetId"), definition.get("pkFieldNames"));
        assertEquals(1, ((Number) definition.get("relationshipCount")).intValue());
        Map<String, Object> catalog = data(call("GET", "/api/v1/entities", "packagePrefix=apitest", null, Map.of()));
        // The prefix keeps only the two test entities, Widget and WidgetPart.
        assertEquals(2, ((Number) catalog.get("totalCount")).intValue());
    }

    @Test
    void serviceCallSyncAsyncAndJobStatus() throws Exception {
        // %23 stands for "#". callAs decodes the path before matching, as a servlet container
        // does, so the route sees test.TestServices.add#Numbers. The string "5" is accepted for
        // first, and so is the number 1 used below.
        Map<String, Object> sync = call("POST", "/api/v1/services/test.TestServices.add%23Numbers", null, "{\"first\":\"5\"}", Map.of());
        assertEquals(200, sync.get("status"));
        assertEquals(15, ((Number) data(sync).get("sum")).intValue());
        // the composed and the component-scoped forms reach the same service
        assertEquals(200, call("POST", "/api/v1/framework/services/test.TestServices/add%23Numbers", null, "{\"first\":1}", Map.of()).get("status"));
        // The same service named under a different component scope is not found.
        assertEquals(404, call("POST", "/api/v1/mantle-usl/services/test.TestServices/add%23Numbers", null, "{\"first\":1}", Map.of()).get("status"));
        assertEquals(400, call("POST", "/api/v1/services/test.TestServices.add%23Numbers", null, "{\"first\":1,\"bogus\":2}", Map.of()).get("status"));
        assertEquals(404, call("POST", "/api/v1/services/test.TestServices.no%23Such", null, "{}", Map.of()).get("status"));
        // With a transaction policy header, the envelope reports the transaction outcome next to
        // data. It is read from the body, not from data.
        Map<String, Object> managed = call("POST", "/api/v1/services/test.TestServices.add%23Numbers", null, "{\"first\":2}",
            Map.of("X-Tx-Policy", "use-or-begin"));
        assertEquals("committed", ((Map<?, ?>) body(managed).get("transaction")).get("outcome"));
        assertEquals(400, call("POST", "/api/v1/services/test.TestServices.add%23Numbers", null, "{\"first\":2}",
            Map.of("X-Tx-Policy", "bogus")).get("status"));

        // X-Async makes the call return 202 with a jobId at once, not the result.
        Map<String, Object> async = call("POST", "/api/v1/services/test.TestServices.add%23Numbers", null, "{\"first\":\"7\"}",
            Map.of("X-Async", "true"));
        assertEquals(202, async.get("status"));
        String jobId = String.valueOf(data(async).get("jobId"));
        Map<String, Object> job = null;
        // Polls up to 100 times, 50 ms apart, which is about five seconds, and stops early on
        // either final status. If time runs out, the check below fails on the last status seen.
        for (int i = 0; i < 100; i++) {
            job = data(call("GET", "/api/v1/services/jobs/" + jobId, null, null, Map.of()));
            if ("SUCCEEDED".equals(job.get("status")) || "FAILED".equals(job.get("status"))) break;
            Thread.sleep(50);
        }
        assertEquals("SUCCEEDED", job.get("status"));
        // A job's result holds the whole service envelope, so the sum sits one level deeper, under
        // result.data.
        assertEquals(17, ((Number) ((Map<?, ?>) ((Map<?, ?>) job.get("result")).get("data")).get("sum")).intValue());
        assertEquals(404, call("GET", "/api/v1/services/jobs/unknown-job", null, null, Map.of()).get("status"));
    }

    @Test
    void screenRenderAndCatalog() throws Exception {
        // Extra query parameters such as who reach the screen; strip removes whitespace the text
        // rendering adds around the content.
        Map<String, Object> rendered = call("GET", "/api/v1/screens/render", "screenPath=Hello&renderMode=text&who=World", null, Map.of());
        assertEquals(200, rendered.get("status"));
        assertEquals("Hello World", String.valueOf(data(rendered).get("content")).strip());
        // Without screenPath the render request is refused.
        assertEquals(400, call("GET", "/api/v1/screens/render", null, null, Map.of()).get("status"));
        Map<String, Object> components = data(call("GET", "/api/v1/screens/components", null, null, Map.of()));
        assertEquals(1, ((Number) components.get("totalScreens")).intValue());
    }

    @Test
    void searchFindsByKeywordAndRejectsUnknownTypes() throws Exception {
        // The POST results are not checked. These two products only give the search something to
        // find.
        call("POST", "/api/v1/entities/mantle.product.Product", null, "{\"productId\":\"P-1\",\"productName\":\"Blue Widget\"}", Map.of());
        call("POST", "/api/v1/entities/mantle.product.Product", null, "{\"productId\":\"P-2\",\"productName\":\"Red Pump\"}", Map.of());
        Map<String, Object> found = data(call("GET", "/api/v1/search", "q=widget", null, Map.of()));
        // "widget" matches "Blue Widget" regardless of case and does not match "Red Pump", so
        // exactly one hit is counted.
        assertEquals(1, ((Number) found.get("totalCount")).intValue());
        // Results are grouped by type; the first group's data list holds the hits, each with an
        // id.
        Map<?, ?> products = (Map<?, ?>) ((List<?>) found.get("results")).get(0);
        assertEquals("P-1", ((Map<?, ?>) ((List<?>) products.get("data")).get(0)).get("id"));
        assertEquals(400, call("GET", "/api/v1/search", "q=x&types=spaceships", null, Map.of()).get("status"));
        assertEquals(400, call("GET", "/api/v1/search", null, null, Map.of()).get("status"));
    }

    @Test
    void sceneTransactionCreatedReusedAndReadBackByItsPrincipalOnly() throws Exception {
        // planInput keys are deliberately out of order. applicationPrincipalId is sent but must be
        // ignored in favour of the caller's user id.
        String body = "{\"applicationId\":\"app\",\"tenantId\":\"T1\",\"chainId\":\"C1\",\"sceneId\":\"S1\","
            + "\"decisionVersion\":1,\"planInput\":{\"b\":2,\"a\":1},\"applicationPrincipalId\":\"spoofed\"}";
        Map<String, Object> created = call("POST", "/api/v1/scene-transactions", null, body, Map.of());
        assertEquals(201, created.get("status"));
        assertEquals("alice", data(created).get("applicationPrincipalId"));
        String id = String.valueOf(data(created).get("sceneTransactionId"));
        // The identical body reuses the existing transaction and answers 200, not a second 201.
        assertEquals(200, call("POST", "/api/v1/scene-transactions", null, body, Map.of()).get("status"));
        // The same identifying fields with different plan input are a conflict.
        assertEquals(409, call("POST", "/api/v1/scene-transactions", null, body.replace("\"b\":2", "\"b\":3"), Map.of()).get("status"));

        Map<String, Object> read = data(call("GET", "/api/v1/scene-transactions/" + id, null, null, Map.of()));
        assertEquals("PLAN_PROPOSED", read.get("transactionState"));
        assertNotNull(read.get("commands"));
        // The five identifying fields together look up the same transaction without its id.
        assertEquals(id, data(call("GET", "/api/v1/scene-transactions",
            "applicationId=app&tenantId=T1&chainId=C1&sceneId=S1&decisionVersion=1", null, Map.of())).get("sceneTransactionId"));
        // Another principal gets 404, the same answer as an id that does not exist.
        assertEquals(404, callAs("bob", "GET", "/api/v1/scene-transactions/" + id, null, null, Map.of()).get("status"));
        // A lookup that gives only part of the identifying fields is refused.
        assertEquals(400, call("GET", "/api/v1/scene-transactions", "applicationId=app", null, Map.of()).get("status"));
    }

    // ---- plumbing

    private static Map<String, Object> call(String method, String path, String query, String body, Map<String, String> headers) throws Exception {
        // Every plain call runs as alice, the principal the scene-transaction test expects back.
        return callAs("alice", method, path, query, body, headers);
    }

    /** Routes like RestServer: match, set path params and the user, run the handler; returns status and parsed body. */
    private static Map<String, Object> callAs(String userId, String method, String rawPath, String query, String body,
                                              Map<String, String> headers) throws Exception {
        // Decoded like a servlet's path info, so %23 reaches the router as "#". The query string
        // is passed on undecoded.
        String path = java.net.URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
        Map<String, Object> sent = new HashMap<>();
        // A null body becomes an empty string, so the input stream is empty and the content length
        // is 0.
        RequestContext ctx = new RequestContext(request(method, path, query, body == null ? "" : body, headers), response(sent), ecfi);
        Router.MatchResult match = router.match(ctx.method(), ctx.path());
        // Fails with the method and path, not with a NullPointerException on a missing match.
        assertTrue(match != null && match.isMatched(), "no route for " + method + " " + path);
        ctx.setPathParams(match.getRouteMatch().getPathParams());
        // The user id is set directly, so authentication is skipped and the handler sees this
        // principal.
        ctx.setUserId(userId);
        try {
            match.getRouteMatch().getHandler().handle(ctx);
        } finally {
            // Runs even when the handler throws, so the next call starts with a fresh execution
            // context.
            ecfi.destroyActiveExecutionContext();
        }
        String text = (String) sent.get("body");
        Map<String, Object> result = new HashMap<>();
        result.put("status", sent.get("status"));
        // An empty body, as after a 204, gives an empty map. Any body is read as a JSON object, so
        // a non-object reply would fail here.
        result.put("body", text == null || text.isEmpty() ? Map.of() : JSON.readValue(text, Map.class));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Map<String, Object> response) {
        return (Map<String, Object>) response.get("body");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> response) {
        Object data = body(response).get("data");
        // Reports the whole response when the envelope has no object in data.
        assertTrue(data instanceof Map, "no data in " + response);
        return (Map<String, Object>) data;
    }

    private static HttpServletRequest request(String method, String path, String query, String body, Map<String, String> headers) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return (HttpServletRequest) Proxy.newProxyInstance(GenericApisPipelineTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> switch (m.getName()) {
                    case "getMethod" -> method;
                    case "getQueryString" -> query;
                    case "getPathInfo" -> path;
                    case "getRemoteAddr" -> "127.0.0.1";
                    // Map lookup is case-sensitive, unlike real servlet headers, so tests must use
                    // the exact header name casing the code asks for.
                    case "getHeader" -> headers.get((String) args[0]);
                    // The cast gives a boxed Long. A proxy returning an Integer for a long method
                    // would throw ClassCastException.
                    case "getContentLengthLong" -> (long) bytes.length;
                    case "getInputStream" -> new ServletInputStream() {
                        private final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                        // Reports finished once every byte of the body has been read.
                        @Override public boolean isFinished() { return in.available() == 0; }
                        @Override public boolean isReady() { return true; }
                        @Override public void setReadListener(ReadListener listener) { }
                        @Override public int read() { return in.read(); }
                    };
                    default -> null;
                });
    }

    private static HttpServletResponse response(Map<String, Object> sent) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return (HttpServletResponse) Proxy.newProxyInstance(GenericApisPipelineTest.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> switch (m.getName()) {
                    // The status is stored boxed, so assertEquals with an int literal compares it
                    // as an Integer. The put result is ignored because setStatus returns void.
                    case "setStatus" -> sent.put("status", args[0]);
                    // Always reports uncommitted, so a handler may still set the status and
                    // headers after writing.
                    case "isCommitted" -> Boolean.FALSE;
                    case "getOutputStream" -> new ServletOutputStream() {
                        @Override public boolean isReady() { return true; }
                        @Override public void setWriteListener(WriteListener listener) { }
                        @Override public void write(int b) {
                            out.write(b);
                            // The whole buffer is decoded again after every byte. The final string
                            // is therefore correct even when a multi-byte UTF-8 character is
                            // written one byte at a time.
                            sent.put("body", out.toString(StandardCharsets.UTF_8));
                        }
                    };
                    default -> null;
                });
    }
}
