/*
 * Drives the webroot and tools screens of a running server through the /api/v1/screens/render
 * endpoint in text mode, with every request carrying the admin token. render puts the screen path
 * and any extra parameters, joined with &, into one query string. content requires status 200 and
 * then takes data.content from the response. Tests that change shared server state, such as the
 * theme preference or the worker pool size, restore it in finally blocks. Other tests first create
 * records or index documents and then render a screen that must show them.
 */
package org.cyrono.rest.jobs;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 39 on the started program: the screens of the webroot actions (WebrootScreenJava) and of the
 * tools actions (ToolsScreenJava), rendered through the program's screen API with their own request.
 */
class WebrootToolsScreenJobsTest {
    /**
     * One shared mapper parses raw bodies that are not read through Response.json, such as exports
     * and select lists.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static Response render(String pathAndParams) {
        // pathAndParams is appended unencoded after screenPath=, so every & in it starts a further
        // request parameter, and callers must encode any value that is not URL-safe.
        return get("/api/v1/screens/render?renderMode=text&screenPath=" + pathAndParams, adminToken());
    }

    private static String content(Response rendered) {
        // Fails the test on any status other than 200, so callers that only need the screen to
        // succeed can call this and ignore the result.
        assertEquals(200, rendered.status(), rendered.body());
        return rendered.data().path("content").asText();
    }

    // ========== WebrootScreenJava ==========

    @Test
    void robotsTxtDisallowsTheAppPaths() {
        Response robots = render("robots.txt");
        assertEquals(200, robots.status(), robots.body());
        // The body must begin with the user-agent line and must hold a disallow line for /qapps,
        // each line ended by a newline.
        assertTrue(robots.body().startsWith("user-agent: *\n") && robots.body().contains("disallow: /qapps\n"), robots.body());
    }

    @Test
    void faviconSendsTheIconBesideTheScreens() {
        Response icon = render("favicon.ico");
        assertEquals(200, icon.status(), icon.body());
        assertTrue(icon.headers().firstValue("Content-Disposition").orElse("").contains("favicon.ico"), icon.headers().toString());
        // The leading four characters of the body are compared as a fixed prefix, and
        // Content-Disposition must name favicon.ico.
        assertTrue(icon.body().startsWith("\0\0\1\0"), "an icon file");
    }

    @Test
    void faviconSendsTheIconOfTheUsersTheme() throws Exception {
        try {
            // Adds a shortcut-icon resource to theme WT-THEME whose value is the robots.txt.xml
            // screen file, so that the favicon answer can be compared with a readable file on
            // disk.
            assertEquals(201, RestTestServer.post("/api/v1/entities/cyrono.screen.ScreenThemeResource", Map.of("screenThemeId", "WT-THEME",
                    "sequenceNum", 1, "resourceTypeEnumId", "STRT_SHORTCUT_ICON", "resourceValue", "/robots.txt.xml"), adminToken()).status());
            // Selecting the theme through setPreference makes favicon.ico follow it. The expected
            // body is that same file read from the runtime directory.
            content(render("setPreference&preferenceKey=screen.theme&preferenceValue=WT-THEME"));
            assertEquals(Files.readString(Path.of("runtime/component/webroot/screen/webroot/robots.txt.xml")), render("favicon.ico").body());
        } finally {
            // Clears the theme preference even when an assertion fails, so later favicon renders
            // get the default icon.
            content(render("setPreference&preferenceKey=screen.theme&preferenceValue="));
        }
    }

    @Test
    void statusAnswersTheProgramStatusToThisMachine() {
        Response status = render("status");
        assertEquals(200, status.status(), status.body());
        // Only the presence of workerPool.maxPoolSize is checked, not its value.
        assertTrue(status.json().path("workerPool").has("maxPoolSize"), status.body());
    }

    @Test
    void qappsLoadsThePrintScriptsOnlyForAUserWhoEnabledPrinting() {
        // Before the preference is set, the page must include the auth script and no print script.
        // This test does not reset the print preference afterwards.
        String before = content(render("qapps"));
        assertTrue(before.contains("/includes/JwtAuth.js") && !before.contains("qz-tray.min.js"), before);
        content(render("setPreference&preferenceKey=qz.print.enabled&preferenceValue=true"));
        assertTrue(content(render("qapps")).contains("/js/qz-tray/qz-tray.min.js"));

        Response vapps = render("vapps");
        // vapps must redirect with 302 to a Location that ends in /qapps.
        assertEquals(302, vapps.status(), vapps.body());
        assertTrue(vapps.headers().firstValue("Location").orElse("").endsWith("/qapps"), vapps.headers().toString());
    }

    @Test
    void qappsMenusComeFromTheRegistryElseFromTheScreens() {
        Response registry = render("qapps/menuData");
        // By default the menu data comes from the registry, with AppList first. A categoryId of
        // none switches the source to fallback, which is built from the screens and includes
        // /tools.
        assertEquals("registry", registry.json().path("metadata").path("source").asText(), registry.body());
        assertEquals("/qapps/AppList", registry.json().path("menuData").path(0).path("url").asText());

        Response screens = render("qapps/menuData&categoryId=none");
        assertEquals("fallback", screens.json().path("metadata").path("source").asText(), screens.body());
        assertTrue(screens.json().path("menuData").toString().contains("\"/tools\""), screens.body());

        Response nav = render("qapps/appNavMenu/tools");
        // The app navigation for tools is a JSON array whose second entry, at index 1, holds the
        // tools path.
        assertEquals("/tools", nav.json().path(1).path("path").asText(), nav.body());
    }

    @Test
    void errorPageListsItsStylesheetsAndScripts() {
        String page = content(render("error"));
        assertTrue(page.contains("/css/WebrootVue.qvt.css") && page.contains("/js/CyronoLib.js"), page);
    }

    @Test
    void qzSignAnswersTheSignatureText() {
        Response signed = render("qzSign");
        assertEquals(200, signed.status(), signed.body());
        // The whole body is compared exactly, so any change to the signature text breaks this
        // check.
        assertEquals("---...---", signed.body());
    }

    @Test
    void loginAnswersTheJwtOfTheAccountItLogsIn() {
        // The credentials go in as screen parameters. The token comes back in the X-Access-Token
        // header and must match a jwt_access_token cookie that is HttpOnly and has a Max-Age of
        // 3600 seconds, which is one hour.
        Response login = render("Login/login&username=" + RestTestServer.ADMIN_USERNAME + "&password=" + RestTestServer.ADMIN_PASSWORD);
        assertEquals(200, login.status(), login.body());
        String token = login.headers().firstValue("X-Access-Token").orElse("");
        assertTrue(login.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("jwt_access_token=" + token)
                && c.contains("Max-Age=3600") && c.contains("HttpOnly")), login.headers().toString());
        // Calling /api/v1/auth/me with the returned token proves the token logs in and is not just
        // any string.
        assertEquals(200, get("/api/v1/auth/me", token).status(), "the answered token logs in");

        // An unknown account gets no X-Access-Token header at all; the status of this call is not
        // checked.
        Response unknown = render("Login/login&username=nobody-here&password=whatever-it-is");
        assertTrue(unknown.headers().firstValue("X-Access-Token").isEmpty(), unknown.headers().toString());
    }

    // ========== ToolsScreenJava ==========

    @Test
    void elasticInfoShowsTheServerOfTheDefaultCluster() {
        String info = content(render("tools/ElasticInfo"));
        // The listing is tab-separated: the cluster name default, a tab, and then the search
        // cluster URL that the test server exposes.
        assertTrue(info.contains("default\t" + RestTestServer.searchClusterUrl()) && info.contains("search-stand-in"), info);
    }

    @Test
    void threadsAreListedInterruptedByNameAndTheWorkerPoolResized() throws Exception {
        // The latch is counted down only inside the catch, so the later await proves that the
        // thread was interrupted and did not just wake up. The 60-second sleep keeps the thread in
        // TIMED_WAITING while it is listed.
        CountDownLatch interrupted = new CountDownLatch(1);
        Thread sleeper = new Thread(() -> {
            try { Thread.sleep(60_000); } catch (InterruptedException e) { interrupted.countDown(); }
        }, "webroot-tools-sleeper");
        // A daemon thread cannot keep the test JVM alive if the interrupt never arrives.
        sleeper.setDaemon(true);
        sleeper.start();
        // Each row lists the thread name, the thread id and the state, separated by tabs.
        assertTrue(content(render("tools/Threads&orderByField=threadName")).contains("webroot-tools-sleeper\t" + sleeper.threadId() + "\tTIMED_WAITING"));

        Response interrupt = render("tools/Threads/interruptThread&threadName=webroot-tools-sleeper");
        assertTrue(interrupt.data().path("messages").toString().contains("Interrupted thread webroot-tools-sleeper"), interrupt.body());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        // An unknown thread name yields a message in data.messages rather than an error status.
        Response missing = render("tools/Threads/interruptThread&threadName=no-such-thread");
        assertTrue(missing.data().path("messages").toString().contains("Could not find thread with name no-such-thread"), missing.body());

        // The pool is read straight from the factory implementation so the resize can be checked
        // on the live executor. The original sizes are kept for the restore.
        ThreadPoolExecutor pool = ((ExecutionContextFactoryImpl) Cyrono.getExecutionContextFactory()).workerPool;
        int core = pool.getCorePoolSize(), max = pool.getMaximumPoolSize();
        try {
            // Adding 1 to core and 2 to max keeps core at or below max. For example, core 4 and
            // max 8 become 5 and 10.
            content(render("tools/Threads/setWorkerPoolSize&coreSize=" + (core + 1) + "&maxSize=" + (max + 2)));
            assertEquals(core + 1, pool.getCorePoolSize());
            assertEquals(max + 2, pool.getMaximumPoolSize());
        } finally {
            // Core is lowered first while the maximum is still max + 2, so ThreadPoolExecutor
            // never sees a core above the maximum, which it would reject with
            // IllegalArgumentException.
            pool.setCorePoolSize(core);
            pool.setMaximumPoolSize(max);
        }
    }

    @Test
    void viewDocumentShowsTheSourceOfAnIndexedDocument() throws Exception {
        // Bulk input is newline-delimited, with an action line and then a source line, and the
        // last line must also end in a newline.
        String bulk = "{\"index\":{\"_index\":\"tools_view\",\"_id\":\"V1\"}}\n{\"title\":\"seen in tools\"}\n";
        // Indexes the document directly in the search cluster. refresh=true makes it searchable
        // before the screen reads it, and the response of this call is ignored.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RestTestServer.searchClusterUrl() + "/_bulk?refresh=true"))
                .header("Content-Type", "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk)).build(),
                HttpResponse.BodyHandlers.ofString());
        String view = content(render("tools/ViewDocument&_index=tools_view&_id=V1"));
        // The source is shown pretty-printed, hence the space after the colon.
        assertTrue(view.contains("\"title\": \"seen in tools\""), view);
    }

    @Test
    void dataDocumentsAreExportedAsJson() throws Exception {
        // The party must exist before the export. The create through /api/v1/entities answers 201,
        // unlike the 200 of /rest/e1.
        assertEquals(201, RestTestServer.post("/api/v1/entities/mantle.party.Party", Map.of("partyId", "WT-PARTY-1",
                "partyTypeEnumId", "PtyPerson"), adminToken()).status());
        Response download = render("tools/DataDocuments/exportDataDocumentJson&dataDocumentId=MantleParty");
        assertEquals(200, download.status(), download.body());
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("MantleParty.json"), download.headers().toString());
        // The download is named MantleParty.json and lists the party under its document _id.
        assertTrue(download.body().contains("\"_id\":\"WT-PARTY-1\""), download.body());

        // Without output=file the export is returned as the response body. With output=file and a
        // URL-encoded path, the export is written to that file instead.
        JsonNode exported = JSON.readTree(render("tools/DataDocuments/exportDocuments&dataDocumentIds=MantleParty&prettyPrint=true").body());
        assertTrue(exported.toString().contains("\"partyId\":\"WT-PARTY-1\""), exported.toString());
        Path file = Files.createTempFile("data-documents", ".json");
        content(render("tools/DataDocuments/exportDocuments&dataDocumentIds=MantleParty&output=file&path="
                + URLEncoder.encode(file.toString(), StandardCharsets.UTF_8)));
        assertTrue(Files.readString(file).contains("\"partyId\":\"WT-PARTY-1\""), file.toString());
    }

    @Test
    void printDocumentDownloadsTheDocumentOfAPrintJob() {
        // The print job is created through the entity API in its own execution context, which is
        // destroyed in finally even if the create fails.
        ExecutionContext ec = Cyrono.getExecutionContextFactory().getExecutionContext();
        try {
            ec.getEntity().makeValue("cyrono.basic.print.PrintJob").setAll(Map.of("printJobId", "WT-PRINT-1", "jobName", "Label",
                    "contentType", "application/pdf", "document", "%PDF-1.4 label".getBytes(StandardCharsets.UTF_8))).create();
        } finally {
            ec.destroy();
        }
        Response download = render("tools/PrintDocument&printJobId=WT-PRINT-1");
        assertEquals(200, download.status(), download.body());
        assertEquals("%PDF-1.4 label", download.body());
        // The file name is built from the jobName and the content type: Label with application/pdf
        // becomes Label.pdf.
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("filename=\"Label.pdf\""), download.headers().toString());
    }

    @Test
    void printDocumentOfAPrintJobWithoutDocumentAnswersTheMessage() {
        // A job without a document field makes the screen answer 400, with a message that names
        // the job id.
        SalesFinanceJobsTest.entity("cyrono.basic.print.PrintJob", Map.of("printJobId", "WT-PRINT-NODOC", "jobName", "Empty"));
        Response missing = render("tools/PrintDocument&printJobId=WT-PRINT-NODOC");
        assertEquals(400, missing.status(), missing.body());
        assertTrue(missing.body().contains("No document found in PrintJob [WT-PRINT-NODOC]"), missing.body());
    }

    @Test
    void userSelectListOffersTheUserAccounts() throws Exception {
        JsonNode options = JSON.readTree(render("tools/UserSelectList").body());
        // Each option pairs the userId as its value with a label made of the username, two spaces
        // and the id in brackets.
        assertTrue(options.toString().contains("{\"value\":\"" + RestTestServer.adminUserId() + "\",\"label\":\"admin  ["
                + RestTestServer.adminUserId() + "]\"}"), options.toString());
    }

    @Test
    void singleUseCodesAreSplitIntoThreeColumns() {
        // Seven codes split into three columns give lists of 3, 2 and 2 codes, each code eight
        // digits long. Only the first and last lines are matched against a pattern.
        String[] columns = content(render("tools/SingleUseCodes&numberOfCodes=7")).split("\n");
        assertEquals(3, columns.length);
        assertTrue(columns[0].matches("\\[\\d{8}, \\d{8}, \\d{8}]") && columns[2].matches("\\[\\d{8}, \\d{8}]"), String.join("|", columns));

        // Without numberOfCodes the screen answers 400.
        Response missing = render("tools/SingleUseCodes");
        assertEquals(400, missing.status(), missing.body());
        assertTrue(missing.body().contains("numberOfCodes is required"), missing.body());
    }
}
