/*
 * Starts the REST program in separate JVMs, each on a freshly prepared demo runtime inside a
 * class-wide temp folder, and drives it over HTTP. start prepares the runtime, picks a free port
 * and launches RestApplication with the runtime, database URL, port and desktop token in its
 * environment; await then polls until the suite instance path answers 200. Requests go through
 * send, which adds an optional desktop token header, or through request, which takes any headers,
 * and replies are read through Response. The programs demo and used are shared by all tests, while
 * the governed-command test starts a third program so that its postings stay apart from them.
 */
package org.cyrono.rest.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import demo.DemoEnvironmentStub;
import org.cyrono.rest.controller.FlowerDemoSetupController;
import org.cyrono.rest.controller.SuiteAccountSetupController;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 30, flower demo setup and its cases, on the isolated demo runtime the desktop host creates
 * (made here by the stand-in stubs/demo/DemoEnvironmentStub.java): the program runs in its own
 * JVM on that runtime, as the host starts it, with its own free port and desktop token.
 */
class FlowerDemoJobsTest {
    /**
     * Given to every program as MAGICBALL_DESKTOP_INSTANCE_TOKEN and sent in the desktop token
     * header; any other value gets 403, as the first test checks.
     */
    private static final String TOKEN = "flower-demo-test-token";
    private static final String SETUP = FlowerDemoSetupController.PATH;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Holds every program started, including the one the governed test starts, so stop ends all of
     * them.
     */
    private static final List<Process> PROCESSES = new ArrayList<>();

    @TempDir
    static Path temp;
    /** The demo runtime the demo is initialized on, and one whose database got an account first. */
    static Demo demo, used;

    /**
     * The runtime folder and the HTTP port of one started program.
     */
    record Demo(Path runtime, int port) {}

    /**
     * Both programs are launched before either is awaited, so their start-ups overlap.
     */
    @BeforeAll
    static void startDemoPrograms() throws Exception {
        demo = start(temp.resolve("demo"));
        used = start(temp.resolve("used"));
        await(demo);
        await(used);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // Asking all of them to end before waiting on any lets the programs shut down in parallel
        // rather than one after another.
        for (Process process : PROCESSES) process.destroy();
        // the programs write their database and log until they have ended; the temp folder goes after that
        for (Process process : PROCESSES) process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Prepares a demo runtime with the stand-in and starts the program on it in a new JVM. */
    private static Demo start(Path runtime) throws Exception {
        // The project's runtime folder and the new folder are passed to prepare before the program
        // that will use the new folder is launched.
        DemoEnvironmentStub.prepare(new File("runtime").toPath().toAbsolutePath(), runtime);
        int port;
        // Binding port 0 lets the operating system pick a free port; the socket is closed right
        // away so the child program can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        // The child uses this JVM's own java executable and class path, and its combined output
        // goes to program.log, which await prints if start-up fails.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dcyrono.relaunched=true", "-cp", classPath(), "org.cyrono.rest.RestApplication");
        // putAll adds these four variables on top of the environment inherited from this JVM.
        builder.environment().putAll(Map.of("CYRONO_RUNTIME", runtime.toString(),
                "DB_URL", DemoEnvironmentStub.databaseUrl(runtime), "REST_API_PORT", String.valueOf(port),
                "MAGICBALL_DESKTOP_INSTANCE_TOKEN", TOKEN));
        builder.redirectErrorStream(true).redirectOutput(runtime.resolve("program.log").toFile());
        PROCESSES.add(builder.start());
        return new Demo(runtime, port);
    }

    /** The class path of this JVM: the url class loaders' entries (the JUnit launcher's) and java.class.path. */
    private static String classPath() {
        // LinkedHashSet keeps the first-seen order and drops an entry that appears both in a
        // loader and in java.class.path.
        Set<String> entries = new LinkedHashSet<>();
        // Walks from the test class's loader up through its parents; the loop ends at the
        // bootstrap loader, whose getParent is null.
        for (ClassLoader loader = FlowerDemoJobsTest.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                // Going through URI turns a file: URL into a platform path, with escapes such as
                // %20 decoded.
                for (URL url : urls.getURLs()) entries.add(Path.of(URI.create(url.toString())).toString());
            }
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) entries.add(entry);
        return String.join(File.pathSeparator, entries);
    }

    private static void await(Demo demo) throws Exception {
        // 240 tries with a 500 ms pause between them give the program about two minutes to answer.
        for (int i = 0; i < 240; i++) {
            try {
                // request wraps a connection failure in IllegalStateException, which here only
                // means the program is not listening yet; a status other than 200 also waits for
                // the next try.
                if (send(demo, "GET", "/api/v1/magicball/suite/instance", null, null).status() == 200) return;
            } catch (IllegalStateException notYet) {
                // not listening yet
            }
            Thread.sleep(500);
        }
        // The program's log goes into the message, so a failed start shows its cause.
        throw new IllegalStateException("demo program did not start: " + Files.readString(demo.runtime().resolve("program.log")));
    }

    /**
     * data() and code() use path, so a missing field gives a missing node, and code() then returns
     * an empty string instead of throwing.
     */
    record Response(int status, JsonNode json) {
        JsonNode data() { return json.path("data"); }
        String code() { return json.path("error").path("code").asText(); }
    }

    private static Response send(Demo demo, String method, String path, Object body, String token) {
        // A null token sends no token header at all, which is different from sending an empty one.
        return request(demo, method, path, body, token == null ? Map.of() : Map.of("X-Magicball-Desktop-Instance-Token", token));
    }

    private static Response request(Demo demo, String method, String path, Object body, Map<String, String> headers) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + demo.port() + path));
            // Content-Type is added only when there is a body; a null body is sent with noBody.
            headers.forEach(request::header);
            if (body != null) request.header("Content-Type", "application/json");
            request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // A blank body becomes a JSON null node so callers can still call path on it.
            return new Response(response.statusCode(), response.body().isBlank() ? JSON.nullNode() : JSON.readTree(response.body()));
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path + " failed", e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static Response initialize(Demo demo) {
        // The finance operator logs in later with this same password, so changing it here breaks
        // those logins.
        return send(demo, "POST", SETUP, Map.of("password", "Demo@Finance123", "passwordVerify", "Demo@Finance123"), TOKEN);
    }

    @Test
    void demoIsInitializedOnceAndEveryCaseIsPreparedWithoutBusinessWrites() throws Exception {
        // A wrong token is refused with 403 before any setup has taken place.
        assertEquals(403, send(demo, "GET", SETUP, null, "wrong").status());
        Response status = send(demo, "GET", SETUP, null, TOKEN);
        assertEquals(200, status.status(), status.json().toString());
        assertEquals("setup-required", status.data().path("state").asText());
        // suiteInstanceId must equal the trimmed content of the identity file written while the
        // runtime was prepared.
        assertEquals(Files.readString(demo.runtime().resolve(DemoEnvironmentStub.IDENTITY_FILE)).trim(),
                status.data().path("suiteInstanceId").asText());
        // A short password is rejected with 400.
        assertEquals(400, send(demo, "POST", SETUP, Map.of("password", "short", "passwordVerify", "short"), TOKEN).status());

        Response ready = initialize(demo);
        assertEquals(200, ready.status(), ready.json().toString());
        assertTrue(ready.data().path("ready").asBoolean());
        JsonNode retail = ready.data().path("observation").path("organizations").path(0);
        assertEquals("MB74_ORG_RETAIL", retail.path("partyId").asText());
        assertEquals(3, retail.path("glPostedBalances").size());
        assertEquals(0, retail.path("transactionCount").asInt());
        assertFalse(retail.path("periods").isEmpty(), "fiscal periods from the business year on");
        // The preparedAt values are equal, which shows that the second initialize returns the
        // stored result instead of running setup again.
        assertEquals(ready.data().path("preparedAt"), initialize(demo).data().path("preparedAt"), "a second call changes nothing");
        assertEquals(200, send(demo, "POST", "/api/v1/auth/login",
                Map.of("username", "mb74.finance", "password", "Demo@Finance123"), null).status(), "the finance operator logs in");

        // Each case answers under the key "case" + id + "Preparation", for example
        // case04Preparation, and both of its mutation flags must be false.
        for (String caseId : List.of("04", "06", "07", "08", "09", "10", "11", "14", "17")) {
            Response prepared = send(demo, "POST", SETUP + "/case-" + caseId, Map.of(), TOKEN);
            assertEquals(200, prepared.status(), caseId + " " + prepared.json());
            JsonNode receipt = prepared.data().path("case" + caseId + "Preparation");
            assertFalse(receipt.isMissingNode(), caseId);
            assertFalse(receipt.path("businessMutationPerformed").asBoolean(), caseId);
            assertFalse(receipt.path("ledgerMutationPerformed").asBoolean(), caseId);
        }
        // Running case 04 a second time creates no associations and no summaries.
        JsonNode again = send(demo, "POST", SETUP + "/case-04", Map.of(), TOKEN).data().path("case04Preparation");
        assertEquals(0, again.path("createdAssociations").asInt(), "a rerun finds the accounts already associated");
        assertEquals(0, again.path("createdSummaries").asInt());
        assertEquals(0, send(demo, "GET", SETUP, null, TOKEN).data().path("observation").path("organizations")
                .path(0).path("transactionCount").asInt(), "the cases post nothing");
    }

    /** Previews a scene command as the given user in the given scope and approves and executes it; returns its id. */
    private static String governed(Demo demo, String bearer, Map<String, String> scope, String operation, Map<String, String> input) {
        // A HashMap copy is needed because Map.of is immutable and the scope headers are added to
        // it.
        Map<String, String> headers = new HashMap<>(Map.of("Authorization", "Bearer " + bearer));
        // The header name comes from the scope key, with its first letter upper-cased and its last
        // two characters dropped, so each key is expected to end in Id: tenantId gives
        // X-MagicBall-Tenant-Id and projectId gives X-MagicBall-Project-Id.
        scope.forEach((key, value) -> headers.put("X-MagicBall-" + Character.toUpperCase(key.charAt(0))
                + key.substring(1, key.length() - 2) + "-Id", value));
        // The body merges the scope, the input and a key built from the operation name, so every
        // command of one operation in one program shares a single idempotency key.
        Map<String, String> body = new HashMap<>(scope);
        body.putAll(input);
        body.put("idempotencyKey", "governed-" + operation);
        String path = "/api/v1/scene-commands/" + operation;
        // The preview returns the sceneCommandId, and approve-execute is then posted to
        // path/{sceneCommandId}/approve-execute with only the scope as its body.
        Response preview = request(demo, "POST", path + "/preview", body, headers);
        assertEquals(200, preview.status(), operation + " " + preview.json());
        Response executed = request(demo, "POST", path + "/" + preview.data().path("sceneCommandId").asText()
                + "/approve-execute", scope, headers);
        assertEquals("VERIFIED", executed.data().path("commandState").asText(), operation + " " + executed.json());
        // The returned id is used as the path segment in the GETs that follow and as input to the
        // next command in the chain.
        return executed.data().path("sceneCommandId").asText();
    }

    @Test
    void governedCommandsOnThePreparedCasesLeaveSourcesTheFinanceOperatorReads() throws Exception {
        // A program of its own keeps these postings away from the demo program, whose
        // organizations must show zero transactions.
        Demo governed = start(temp.resolve("governed"));
        await(governed);
        assertEquals(200, initialize(governed).status());
        // Case 04 is not prepared on this program.
        for (String caseId : List.of("06", "07", "08", "09", "10", "11", "14", "17"))
            assertEquals(200, send(governed, "POST", SETUP + "/case-" + caseId, Map.of(), TOKEN).status(), caseId);
        // The business date from the setup status is used as the transactionDate of every command.
        String date = send(governed, "GET", SETUP, null, TOKEN).data().path("businessDate").asText();
        String bearer = request(governed, "POST", "/api/v1/auth/login", Map.of("username", "mb74.finance",
                "password", "Demo@Finance123"), Map.of()).data().path("accessToken").asText();
        // The tenant is "suite:" followed by the instance id with its hyphens removed.
        Map<String, String> scope = Map.of("tenantId", "suite:" + request(governed, "GET", "/api/v1/magicball/suite/instance",
                null, Map.of()).json().path("instanceId").asText().replace("-", ""), "projectId", "PRJ-FD",
                "channelId", "CH-FD", "revisionId", "REV-FD");
        String org = "MB74_ORG_RETAIL";

        Map<String, String> auth = Map.of("Authorization", "Bearer " + bearer);
        String base = "/api/v1/commercial/";
        // Five workers each order the two products, MB74_STOCK_ONE and MB74_UNIT, which gives 5
        // orders with 10 lines; at 60 per line that is the 600 reserved that is checked below.
        String concurrent = governed(governed, bearer, scope, "inventory.place-concurrent-orders", Map.of(
                "organizationPartyId", org, "customerPartyId", "MB74_CUSTOMER_PERSON", "productStoreId", "MB74_STORE",
                "productId", "MB74_STOCK_ONE", "unitProductId", "MB74_UNIT", "workerCount", "5",
                "quantityPerProduct", "60", "currencyUomId", "USD", "transactionDate", date));
        Response orders = request(governed, "GET", base + "inventory/concurrent-orders/" + concurrent, null, auth);
        assertEquals(200, orders.status(), orders.json().toString());
        assertEquals(5, orders.data().path("orders").size());
        assertEquals(10, orders.data().path("items").size());
        double reserved = 0;
        for (JsonNode reservation : orders.data().path("reservations")) reserved += reservation.path("quantity").asDouble();
        assertEquals(600, reserved, 0.001, "each of the ten lines reserves its 60");
        for (JsonNode payment : orders.data().path("payments")) assertEquals("PmntAuthorized", payment.path("statusId").asText());

        // The procurement commands form a chain in which each step takes the id of the previous
        // one: purchase order, then inbound shipment, supplier shipment, receipt, inventory move
        // and invoice approval.
        String order = governed(governed, bearer, scope, "procurement.approve-purchase-order", Map.of("organizationPartyId", org,
                "supplierPartyId", "MB74_SUPPLIER", "facilityId", "MB74_WAREHOUSE", "currencyUomId", "USD", "transactionDate", date));
        Response purchase = request(governed, "GET", base + "procurement/purchase-orders/" + order, null, auth);
        assertEquals(200, purchase.status(), purchase.json().toString());
        assertEquals("OrderApproved", purchase.data().path("order").path("statusId").asText());
        assertEquals(23795, purchase.data().path("order").path("grandTotal").asDouble(), 0.001);
        assertEquals(4, purchase.data().path("items").size());
        assertEquals(1, purchase.data().path("payments").size());

        String inbound = governed(governed, bearer, scope, "procurement.create-inbound-shipment", Map.of("organizationPartyId", org,
                "purchaseCommandId", order, "orderPartSeqId", "01", "facilityId", "MB74_WAREHOUSE", "transactionDate", date));
        Response shipment = request(governed, "GET", base + "procurement/inbound-shipments/" + inbound, null, auth);
        assertEquals(200, shipment.status(), shipment.json().toString());
        assertEquals("ShipInput", shipment.data().path("shipment").path("statusId").asText());
        assertEquals(3, shipment.data().path("sources").size());
        assertEquals(1, shipment.data().path("routes").size());

        String shipped = governed(governed, bearer, scope, "procurement.ship-supplier-shipment", Map.of("organizationPartyId", org,
                "inboundShipmentCommandId", inbound, "transactionDate", date));
        Response supplier = request(governed, "GET", base + "procurement/supplier-shipments/" + shipped, null, auth);
        assertEquals(200, supplier.status(), supplier.json().toString());
        assertEquals("ShipShipped", supplier.data().path("shipment").path("statusId").asText());
        assertEquals(3, supplier.data().path("items").size());

        String received = governed(governed, bearer, scope, "procurement.receive-purchase-shipment", Map.of(
                "organizationPartyId", org, "supplierShipmentCommandId", shipped, "transactionDate", date));
        Response receipt = request(governed, "GET", base + "procurement/purchase-receipts/" + received, null, auth);
        assertEquals(200, receipt.status(), receipt.json().toString());
        assertEquals("ShipDelivered", receipt.data().path("shipmentSource").path("shipment").path("statusId").asText());
        assertEquals(4, receipt.data().path("receipts").size());
        assertEquals(4, receipt.data().path("assets").size());
        Response invoice = request(governed, "GET", base + "procurement/purchase-receipts/" + received + "/invoice", null, auth);
        assertEquals(200, invoice.status(), invoice.json().toString());
        assertEquals("InvoiceIncoming", invoice.data().path("invoice").path("statusId").asText());
        assertEquals(23795, invoice.data().path("invoice").path("invoiceTotal").asDouble(), 0.001, "totals follow the items");
        assertEquals(5, invoice.data().path("items").size());
        Response accounting = request(governed, "GET", base + "procurement/purchase-receipts/" + received + "/accounting", null, auth);
        assertEquals(200, accounting.status(), accounting.json().toString());
        assertEquals(4, accounting.data().path("transactions").size());
        assertEquals(8, accounting.data().path("entries").size());
        // Every accounting transaction of the receipt must already be posted.
        for (JsonNode book : accounting.data().path("transactions")) assertEquals("Y", book.path("isPosted").asText());
        Response assets = request(governed, "GET", base + "procurement/purchase-receipts/" + received + "/assets", null, auth);
        assertEquals(200, assets.status(), assets.json().toString());
        String unit = null;
        // The asset whose product is MB74_UNIT is picked; if several assets match, the last one
        // wins.
        for (JsonNode asset : assets.data().path("assets"))
            if ("MB74_UNIT".equals(asset.path("productId").asText())) unit = asset.path("assetId").asText();
        assertNotNull(unit);

        // Moves 100 of the received unit from location 0801 to 01010101, and after the move the
        // asset must be available at the new location.
        String moved = governed(governed, bearer, scope, "inventory.move-received-inventory", Map.of("organizationPartyId", org,
                "purchaseReceiptCommandId", received, "assetId", unit, "facilityId", "MB74_WAREHOUSE",
                "fromLocationSeqId", "0801", "toLocationSeqId", "01010101", "quantity", "100", "transactionDate", date));
        Response move = request(governed, "GET", base + "inventory/received-moves/" + moved, null, auth);
        assertEquals(200, move.status(), move.json().toString());
        assertEquals("01010101", move.data().path("after").path("asset").path("locationSeqId").asText());
        assertEquals("AstAvailable", move.data().path("after").path("asset").path("statusId").asText());

        String approved = governed(governed, bearer, scope, "procurement.approve-purchase-invoice", Map.of(
                "organizationPartyId", org, "purchaseReceiptCommandId", received));
        // The posting view takes the project and the channel as query parameters instead of
        // headers.
        Response posting = request(governed, "GET", base + "procurement/purchase-invoice-approvals/" + approved
                + "/posting?projectId=PRJ-FD&channelId=CH-FD", null, auth);
        assertEquals(200, posting.status(), posting.json().toString());
        assertEquals("InvoiceApproved", posting.data().path("invoice").path("statusId").asText());
        // Clearing is keyed by account code, and each account's invoice debit is checked on its
        // own.
        assertEquals(3650, posting.data().path("clearing").path("149300000").path("invoiceDebit").asDouble(), 0.001);
        assertEquals(20000, posting.data().path("clearing").path("139100000").path("invoiceDebit").asDouble(), 0.001);
        assertFalse(posting.data().path("paymentPerformed").asBoolean());
    }

    @Test
    void demoRuntimeRefusesASuiteAdministratorAndADatabaseThatAlreadyHoldsAnAccount() {
        // Runs against the used program, which must not ask for a suite administrator, so creating
        // one is refused with 409.
        Response setup = send(used, "GET", SuiteAccountSetupController.PATH, null, TOKEN);
        assertFalse(setup.data().path("required").asBoolean(), "the demo runtime needs no suite administrator");
        Response administrator = send(used, "POST", SuiteAccountSetupController.PATH, Map.of("username", "admin",
                "password", "cyrono@Admin1", "passwordVerify", "cyrono@Admin1"), TOKEN);
        assertEquals(409, administrator.status());

        // Registering a user without a token puts an account in this program's database, and from
        // then on demo setup is refused with DEMO_SETUP_UNAVAILABLE.
        assertEquals(201, send(used, "POST", "/api/v1/auth/register", Map.of("username", "stray.user",
                "password", "Stray@Pass1234", "passwordVerify", "Stray@Pass1234"), null).status());
        Response refused = initialize(used);
        assertEquals(409, refused.status(), refused.json().toString());
        assertEquals("DEMO_SETUP_UNAVAILABLE", refused.code());
        // Case 04 is refused because the demo was never set up on this runtime.
        assertEquals(409, send(used, "POST", SETUP + "/case-04", Map.of(), TOKEN).status(), "no case before the demo");
    }

    @Test
    void aRuntimeWhoseMarkerNamesAnotherIdentityIsNotTheIsolatedDemo() throws Exception {
        // The marker file of the used program is edited, so the finally block must write the
        // original back for the other tests that use this program.
        Path marker = used.runtime().resolve(DemoEnvironmentStub.MARKER_FILE);
        String original = Files.readString(marker);
        try {
            // The regular expression replaces only the instanceId value in the marker's JSON text,
            // so the marker then names an identity other than this runtime's.
            Files.writeString(marker, original.replaceAll("\"instanceId\":\"[^\"]+\"",
                    "\"instanceId\":\"00000000-0000-0000-0000-000000000000\""));
            Response status = send(used, "GET", SETUP, null, TOKEN);
            // Even the read-only status GET answers 409 once the marker no longer matches the
            // runtime.
            assertEquals(409, status.status());
            assertEquals("DEMO_SETUP_UNAVAILABLE", status.code());
        } finally {
            Files.writeString(marker, original);
        }
    }
}
