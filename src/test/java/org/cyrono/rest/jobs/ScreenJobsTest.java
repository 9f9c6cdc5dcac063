package org.cyrono.rest.jobs;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.cyrono.util.JavaTemplateExpander;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 8, 39 and 40 on the started program: the screen API rendering as the caller, the webroot
 * and tools screens with a web request, and the XML actions of an inline service.
 * <p>
 * The program renders screens over HTTP only through the screen API, which has no servlet
 * request; the screens whose actions need one are rendered by a servlet that binds the request to
 * the program's execution context ({@link ExecutionContextImpl#initWebFacade}), hands the request
 * parameters to the screen, logs in the user named by the X-User header and answers the render
 * output, with the context's messages and errors in X-Messages.
 */
class ScreenJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Server web;

    static final class WebrootServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ExecutionContextImpl ec = (ExecutionContextImpl) Cyrono.getExecutionContextFactory().getExecutionContext();
            try {
                ec.initWebFacade("webroot", request, response);
                if (request.getHeader("X-User") != null) ec.getUserFacade().internalLoginUser(request.getHeader("X-User"));
                ec.getContext().putAll(ec.getWeb().getRequestParameters());
                String out = ec.getScreen().makeRender().screenPath(request.getPathInfo()).renderMode("text").render();
                List<String> messages = new ArrayList<>(ec.messageFacade.getMessages());
                messages.addAll(ec.getMessage().getErrors());
                response.setHeader("X-Messages", String.join(" | ", messages));
                if (!out.isBlank()) response.getWriter().write(out);
            } finally {
                ec.destroy();
            }
        }
    }

    @BeforeAll
    static void startWeb() throws Exception {
        RestTestServer.port();
        web = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new WebrootServlet()), "/*");
        web.setHandler(context);
        web.start();
    }

    @AfterAll
    static void stopWeb() throws Exception {
        if (web != null) web.stop();
    }

    private static HttpResponse<String> web(String method, String path, String user, String formBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web.getURI().getPort() + path));
        if (user != null) request.header("X-User", user);
        if (formBody != null) request.header("Content-Type", "application/x-www-form-urlencoded");
        request.method(method, formBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(formBody));
        // a client of its own: Jetty closes the connection after an error reply
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String messages(HttpResponse<String> response) {
        return response.headers().firstValue("X-Messages").orElse("");
    }

    // ========== job 8: screen API ==========

    @Test
    void screenApiRendersAsTheCallerAndListsTheWebrootScreens() {
        String token = adminToken();
        Response rendered = get("/api/v1/screens/render?screenPath=tools/Caches&renderMode=text", token);
        assertEquals(200, rendered.status(), rendered.body());
        assertEquals("Caches", rendered.data().path("content").asText().strip());

        Response screens = get("/api/v1/screens?component=webroot", token);
        assertEquals(200, screens.status(), screens.body());
        assertTrue(screens.data().path("screens").toString().contains("\"webroot/tools/Caches\""), screens.body());
    }

    // ========== job 39: webroot and tools screens with a web request ==========

    @Test
    void loginScreenShowsTheFormToAnonymousAndRedirectsALoggedInUser() throws Exception {
        HttpResponse<String> anonymous = web("GET", "/Login", null, null);
        assertEquals(200, anonymous.statusCode(), anonymous.body());
        assertTrue(anonymous.body().contains("Password of at least 8 characters"), anonymous.body());

        HttpResponse<String> loggedIn = web("GET", "/Login", RestTestServer.ADMIN_USERNAME, null);
        assertEquals(302, loggedIn.statusCode(), loggedIn.body());
        assertTrue(loggedIn.headers().firstValue("Location").orElse("").endsWith("/"), loggedIn.headers().toString());
    }

    @Test
    void logoutOfALoggedInUserClearsTheTokenCookie() throws Exception {
        HttpResponse<String> logout = web("GET", "/Login/logout", RestTestServer.ADMIN_USERNAME, null);
        assertEquals(200, logout.statusCode(), logout.body());
        List<String> cookies = logout.headers().allValues("Set-Cookie");
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("jwt_access_token=") && c.contains("Max-Age=0")), cookies.toString());
    }

    @Test
    void menuDataListsOnlyTheScreensTheUserMayOpen() throws Exception {
        JsonNode anonymous = JSON.readTree(web("GET", "/menuData/tools", null, null).body());
        assertFalse(anonymous.path(0).path("subscreens").toString().contains("\"tools\""), anonymous.toString());

        JsonNode admin = JSON.readTree(web("GET", "/menuData/tools", RestTestServer.ADMIN_USERNAME, null).body());
        assertTrue(admin.path(0).path("subscreens").toString().contains("\"tools\""), admin.toString());
        assertEquals("/tools", admin.path(1).path("path").asText(), admin.toString());
        assertTrue(admin.path(1).path("subscreens").toString().contains("\"/tools/Caches\""), admin.toString());
    }

    @Test
    void preferencesAreSetForTheLoggedInUserOnly() throws Exception {
        assertEquals(401, web("POST", "/setPreference", null, "preferenceKey=qz.printer.main.active&preferenceValue=P1").statusCode());
        assertEquals(400, web("POST", "/setPreference", RestTestServer.ADMIN_USERNAME, "preferenceValue=P1").statusCode());

        assertEquals(200, web("POST", "/setPreference", RestTestServer.ADMIN_USERNAME,
                "preferenceKey=qz.printer.main.active&preferenceValue=Front%20Desk").statusCode());
        JsonNode preferences = JSON.readTree(web("GET", "/getPreferences", RestTestServer.ADMIN_USERNAME, null).body());
        assertEquals("Front Desk", preferences.path("qz.printer.main.active").asText(), preferences.toString());
        assertEquals("", preferences.path("qz.printer.label.active").asText());
    }

    @Test
    void sqlRunnerRunsOnlySqlFromTheRequestBody() throws Exception {
        String sql = "sql=SELECT%20USERNAME%20FROM%20USER_ACCOUNT%20WHERE%20USERNAME%3D'admin'";
        HttpResponse<String> run = web("POST", "/tools/SqlRunner", RestTestServer.ADMIN_USERNAME, sql);
        assertEquals(200, run.statusCode(), run.body());
        assertTrue(run.body().contains("[[USERNAME]]") && run.body().contains("[[admin]]"), run.body());
        assertTrue(run.body().contains("Showing all 1 results."), run.body());

        HttpResponse<String> fromQuery = web("GET", "/tools/SqlRunner?" + sql, RestTestServer.ADMIN_USERNAME, null);
        assertFalse(fromQuery.body().contains("[[admin]]"), fromQuery.body());

        HttpResponse<String> bad = web("POST", "/tools/SqlRunner", RestTestServer.ADMIN_USERNAME, "sql=SELECT%20NOPE%20FROM%20NOWHERE");
        assertTrue(bad.body().contains("SQLSyntaxErrorException"), bad.body());
    }

    @Test
    void logSearchPagesTheMatchingLogEntriesAndReportsAnInvalidQuery() throws Exception {
        String bulk = "{\"index\":{\"_index\":\"cyrono_logs\",\"_id\":\"L1\"}}\n{\"@timestamp\":" + System.currentTimeMillis()
                + ",\"message\":\"disk boom\"}\n{\"index\":{\"_index\":\"cyrono_logs\",\"_id\":\"L2\"}}\n{\"@timestamp\":"
                + System.currentTimeMillis() + ",\"message\":\"all fine\"}\n";
        CLIENT.send(HttpRequest.newBuilder(URI.create(RestTestServer.searchClusterUrl() + "/_bulk?refresh=true"))
                .header("Content-Type", "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk)).build(),
                HttpResponse.BodyHandlers.ofString());

        HttpResponse<String> found = web("GET", "/tools/Logs?queryString=boom", RestTestServer.ADMIN_USERNAME, null);
        assertEquals(200, found.statusCode(), found.body());
        assertTrue(found.body().contains("1 of boom") && found.body().contains("disk boom"), found.body());
        assertFalse(found.body().contains("all fine"), found.body());

        HttpResponse<String> invalid = web("GET", "/tools/Logs?queryString=message:(", RestTestServer.ADMIN_USERNAME, null);
        assertTrue(messages(invalid).contains("Invalid search: message:("), messages(invalid));
    }

    // ========== job 40: XML actions ==========

    @Test
    void inlineServiceIndexesTheFeedDocumentsThroughItsXmlActions() throws Exception {
        String token = adminToken();
        assertEquals(201, post("/api/v1/entities/mantle.party.Party", java.util.Map.of("partyId", "SJ-PARTY-1",
                "partyTypeEnumId", "PtyPerson"), token).status());
        Response indexed = post("/api/v1/services/org.cyrono.search.SearchServices.index%23DataFeedDocuments",
                java.util.Map.of("dataFeedId", "MantleSearch"), token);
        assertEquals(200, indexed.status(), indexed.body());
        HttpResponse<String> party = CLIENT.send(HttpRequest.newBuilder(URI.create(RestTestServer.searchClusterUrl()
                + "/mantle_party/_doc/SJ-PARTY-1")).GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, party.statusCode(), party.body());
        assertEquals("PtyPerson", JSON.readTree(party.body()).path("_source").path("partyTypeEnumId").asText(), party.body());

        Response unknown = post("/api/v1/services/org.cyrono.search.SearchServices.index%23DataFeedDocuments",
                java.util.Map.of("dataFeedId", "NO_SUCH_FEED"), token);
        assertNotEquals(200, unknown.status(), unknown.body());
        assertTrue(unknown.body().contains("DataFeed not found: NO_SUCH_FEED"), unknown.body());
    }

    @Test
    void templateTokensResolveFromTheContextOrNotAtAll() {
        ExecutionContext ec = Cyrono.getExecutionContextFactory().getExecutionContext();
        try {
            ec.getContext().put("who", "World");
            assertEquals("Hello World", JavaTemplateExpander.expand("Hello ${who}", ec));
            assertEquals("no tokens", JavaTemplateExpander.expand("no tokens", ec));
            assertNull(JavaTemplateExpander.expand("Hello ${nobody}", ec), "an unresolved token");
            assertNull(JavaTemplateExpander.expand("${who} ${who.name()}", ec), "a ${ that starts no token");
        } finally {
            ec.destroy();
        }
    }
}
