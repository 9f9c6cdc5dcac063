/*
 * Tests screen rendering, the service API, tool screens, XML-action indexing and template
 * expansion. Most tests call render(), a text-mode GET on the screen API that uses the admin token
 * and appends extra parameters after the screen path. renderPosting sends the same URL as a form
 * POST, so the parameters travel in the request body. Several tool screens answer with their own
 * JSON rather than the usual envelope, so those bodies are parsed directly. The log and indexing
 * tests also call the search cluster directly, and the last test uses an execution context inside
 * the test process instead of HTTP.
 */
package org.cyrono.rest.jobs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.cyrono.util.JavaTemplateExpander;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 7, 8, 39 and 40 on the started program: the screen API rendering as the caller, the webroot
 * and tools screens through it with the web facade of their own request, plain-object outputs of
 * the service API, and the XML actions of an inline service.
 */
class ScreenJobsTest {
    /**
     * Parses screen bodies that are plain JSON, and documents fetched straight from the search
     * cluster.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared client for form posts and for direct calls to the search cluster.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Extra parameters follow the path after "&": "setPreference&preferenceValue=P1" becomes
     * screenPath=setPreference plus a separate preferenceValue parameter.
     */
    private static Response render(String pathAndParams) {
        return get("/api/v1/screens/render?renderMode=text&screenPath=" + pathAndParams, adminToken());
    }

    /** POST to the screen API with a form body (the request's secure parameters). */
    private static HttpResponse<String> renderPosting(String pathAndParams, String formBody) throws Exception {
        // Form encoding means the parameters arrive in the body, not in the query string.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(RestTestServer.baseUrl()
                        + "/api/v1/screens/render?renderMode=text&screenPath=" + pathAndParams))
                .header("Authorization", "Bearer " + adminToken()).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formBody)).build(), HttpResponse.BodyHandlers.ofString());
    }

    // ========== jobs 7 and 8: service and screen APIs ==========

    @Test
    void screenApiRendersAsTheCallerAndListsThePathsItRenders() {
        // The text render of the caches screen, with whitespace stripped, is just its title.
        Response rendered = render("tools/Caches");
        assertEquals(200, rendered.status(), rendered.body());
        assertEquals("Caches", rendered.data().path("content").asText().strip());

        Response screens = get("/api/v1/screens?component=webroot", adminToken());
        assertEquals(200, screens.status(), screens.body());
        // Gathers every screenPath in the listing; the paths are relative to the component, so
        // none of them contains "webroot".
        String paths = screens.data().path("screens").findValuesAsText("screenPath").toString();
        assertTrue(paths.contains("tools/Caches") && !paths.contains("webroot"), paths);
    }

    @Test
    void serviceApiWritesPlainObjectOutputsAndGivesServicesTheirRequest() {
        // %23 encodes the '#' in the service name, because a raw '#' would start the URI fragment
        // and never reach the server.
        Response generator = post("/api/v1/services/org.cyrono.impl.UserServices.create%23TotpSecretGenerator", Map.of(), adminToken());
        assertEquals(200, generator.status(), generator.body());
        // The generator output is a plain object written as text, so its class name appears in the
        // value.
        assertTrue(generator.data().path("gen").asText().contains("DefaultSecretGenerator"), generator.body());

        Response qr = post("/api/v1/services/org.cyrono.impl.UserServices.build%23TotpQr", Map.of("factorOption", "JBSWY3DPEHPK3PXP",
                "userAccount", Map.of("username", RestTestServer.ADMIN_USERNAME)), adminToken());
        // The issuer is expected to be the loopback address, which the service takes from the
        // request it is given.
        assertEquals(200, qr.status(), qr.body());
        assertEquals("127.0.0.1", qr.data().path("qrIssuer").asText(), qr.body());
    }

    // ========== job 39: webroot and tools screens with their web request ==========

    @Test
    void loginRedirectsTheLoggedInCallerAndLogoutClearsTheTokenCookie() {
        // A caller who is already logged in is redirected away from Login to a location ending in
        // "/".
        Response login = render("Login");
        assertEquals(302, login.status(), login.body());
        assertTrue(login.headers().firstValue("Location").orElse("").endsWith("/"), login.headers().toString());

        // Logout answers 200 and sets the jwt cookie with Max-Age=0, which clears it in the
        // browser.
        Response logout = render("Login/logout");
        assertEquals(200, logout.status(), logout.body());
        List<String> cookies = logout.headers().allValues("Set-Cookie");
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("jwt_access_token=") && c.contains("Max-Age=0")), cookies.toString());
    }

    @Test
    void menuDataListsTheToolsScreens() throws Exception {
        // menuData returns a bare JSON array: element 0 lists a tools subscreen, and element 1 is
        // the tools menu itself, with its full subscreen paths.
        JsonNode menu = JSON.readTree(render("menuData/tools").body());
        assertTrue(menu.path(0).path("subscreens").toString().contains("\"tools\""), menu.toString());
        assertEquals("/tools", menu.path(1).path("path").asText(), menu.toString());
        assertTrue(menu.path(1).path("subscreens").toString().contains("\"/tools/Caches\""), menu.toString());
    }

    @Test
    void preferencesAreSetForTheCallerAndReadBack() throws Exception {
        // Leaving out preferenceKey is rejected with 400.
        assertEquals(400, render("setPreference&preferenceValue=P1").status());
        // %20 decodes to a space, so the stored value is "Front Desk".
        assertEquals(200, render("setPreference&preferenceKey=qz.printer.main.active&preferenceValue=Front%20Desk").status());
        JsonNode preferences = JSON.readTree(render("getPreferences").body());
        assertEquals("Front Desk", preferences.path("qz.printer.main.active").asText(), preferences.toString());
        // asText() on an absent key also gives "", so this passes whether the key is missing or
        // stored empty.
        assertEquals("", preferences.path("qz.printer.label.active").asText());
    }

    @Test
    void appsRendersTheCardsOfItsApps() {
        Response apps = render("apps");
        assertEquals(200, apps.status(), apps.body());
        // Each app card renders as its title and path separated by a tab.
        assertTrue(apps.data().path("content").asText().contains("Tools\t/apps/tools"), apps.body());
    }

    @Test
    void fileManagerRunsTheCommandOfTheRequest() throws Exception {
        // An init open returns the root directory, whose hash is "v1_", and lists its entries.
        JsonNode open = JSON.readTree(render("tools/FileManager/command&cmd=open&init=1").body());
        assertEquals("v1_", open.path("cwd").path("hash").asText(), open.toString());
        assertTrue(open.path("files").findValuesAsText("name").contains("webroot"), open.toString());

        // An unknown command comes back as an errUnknownCmd error field, not as an HTTP error.
        JsonNode unknown = JSON.readTree(render("tools/FileManager/command&cmd=nope").body());
        assertEquals("errUnknownCmd", unknown.path("error").asText(), unknown.toString());
    }

    @Test
    void sqlRunnerRunsOnlySqlFromTheRequestBody() throws Exception {
        // A form-encoded body where %20 is a space, %3D is '=' and the quotes are sent literally.
        String sql = "sql=SELECT%20USERNAME%20FROM%20USER_ACCOUNT%20WHERE%20USERNAME%3D'admin'";
        JsonNode run = JSON.readTree(renderPosting("tools/SqlRunner", sql).body());
        String content = run.path("data").path("content").asText();
        assertTrue(content.contains("[[USERNAME]]") && content.contains("[[admin]]"), run.toString());
        assertTrue(content.contains("Showing all 1 results."), content);

        // The same SQL in the query string is not executed, so only the body is read as SQL.
        assertFalse(render("tools/SqlRunner&" + sql).body().contains("[[admin]]"));

        // Bad SQL is answered with the exception name inside the rendered content.
        JsonNode bad = JSON.readTree(renderPosting("tools/SqlRunner", "sql=SELECT%20NOPE%20FROM%20NOWHERE").body());
        assertTrue(bad.path("data").path("content").asText().contains("SQLSyntaxErrorException"), bad.toString());
    }

    @Test
    void logSearchPagesTheMatchingLogEntriesAndReportsAnInvalidQuery() throws Exception {
        // The bulk body is newline-delimited JSON: an action line before each document and a
        // trailing newline. Two entries are indexed, and only one contains "boom".
        String bulk = "{\"index\":{\"_index\":\"cyrono_logs\",\"_id\":\"L1\"}}\n{\"@timestamp\":" + System.currentTimeMillis()
                + ",\"message\":\"disk boom\"}\n{\"index\":{\"_index\":\"cyrono_logs\",\"_id\":\"L2\"}}\n{\"@timestamp\":"
                + System.currentTimeMillis() + ",\"message\":\"all fine\"}\n";
        // refresh=true makes the two entries searchable before the next render queries them.
        CLIENT.send(HttpRequest.newBuilder(URI.create(RestTestServer.searchClusterUrl() + "/_bulk?refresh=true"))
                .header("Content-Type", "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk)).build(),
                HttpResponse.BodyHandlers.ofString());

        Response found = render("tools/Logs&queryString=boom");
        assertEquals(200, found.status(), found.body());
        String content = found.data().path("content").asText();
        // One hit for "boom": the matching message is shown and the other entry is left out.
        assertTrue(content.contains("1 of boom") && content.contains("disk boom") && !content.contains("all fine"), content);

        // An unbalanced parenthesis still renders with 200 and reports the invalid query as a
        // message.
        Response invalid = render("tools/Logs&queryString=message:(");
        assertEquals(200, invalid.status(), invalid.body());
        assertTrue(invalid.data().path("messages").toString().contains("Invalid search: message:("), invalid.body());
    }

    // ========== job 40: XML actions ==========

    @Test
    void inlineServiceIndexesTheFeedDocumentsThroughItsXmlActions() throws Exception {
        String token = adminToken();
        // The new party gives the MantleSearch feed a document to index.
        assertEquals(201, post("/api/v1/entities/mantle.party.Party", Map.of("partyId", "SJ-PARTY-1",
                "partyTypeEnumId", "PtyPerson"), token).status());
        Response indexed = post("/api/v1/services/org.cyrono.search.SearchServices.index%23DataFeedDocuments",
                Map.of("dataFeedId", "MantleSearch"), token);
        assertEquals(200, indexed.status(), indexed.body());
        // Reads the indexed document straight from the cluster's mantle_party index by party id.
        HttpResponse<String> party = CLIENT.send(HttpRequest.newBuilder(URI.create(RestTestServer.searchClusterUrl()
                + "/mantle_party/_doc/SJ-PARTY-1")).GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, party.statusCode(), party.body());
        assertEquals("PtyPerson", JSON.readTree(party.body()).path("_source").path("partyTypeEnumId").asText(), party.body());

        // An unknown feed id fails the service call, and the body names the missing feed.
        Response unknown = post("/api/v1/services/org.cyrono.search.SearchServices.index%23DataFeedDocuments",
                Map.of("dataFeedId", "NO_SUCH_FEED"), token);
        assertNotEquals(200, unknown.status(), unknown.body());
        assertTrue(unknown.body().contains("DataFeed not found: NO_SUCH_FEED"), unknown.body());
    }

    @Test
    void templateTokensResolveFromTheContextOrNotAtAll() {
        // Called only for its side effect before the execution context factory is used; its return
        // value is ignored.
        RestTestServer.port();
        // The context is destroyed in finally, even when an assertion fails.
        ExecutionContext ec = Cyrono.getExecutionContextFactory().getExecutionContext();
        try {
            ec.getContext().put("who", "World");
            assertEquals("Hello World", JavaTemplateExpander.expand("Hello ${who}", ec));
            assertEquals("no tokens", JavaTemplateExpander.expand("no tokens", ec));
            // Any token that cannot be resolved makes the whole expansion null rather than leaving
            // the token as text.
            assertNull(JavaTemplateExpander.expand("Hello ${nobody}", ec), "an unresolved token");
            // The first token resolves, but the second is not a plain name, so the whole result is
            // null.
            assertNull(JavaTemplateExpander.expand("${who} ${who.name()}", ec), "a ${ that starts no token");
        } finally {
            ec.destroy();
        }
    }
}
