/*
 * Starts one shared RestApplication lazily and gives tests plain helpers to call it over HTTP.
 * port() is the entry point. baseUrl(), searchClusterUrl() and outboundHosts() call it first, and
 * send() reaches it through baseUrl(). So the first use of any helper starts the stubs and the
 * program and creates the administrator. The administrator's token and userId are then fetched
 * once and kept in static fields. Lazy state is guarded by synchronized methods on the class.
 * Every reply is wrapped in Response with its body parsed as JSON.
 */
package org.cyrono.rest;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import hosts.OutboundHostsStub;
import search.SearchClusterStub;

/**
 * The one started program shared by every HTTP job test in the JVM: the real
 * {@link RestApplication#start()} wiring on a free port with an in-memory H2 database, started
 * lazily by the first caller. Requests go through {@link HttpClient}; redirects are not followed.
 * <p>
 * The settings are given as system properties, which {@link RestConfig} reads like environment
 * variables: {@code REST_API_PORT}, {@code DB_URL} (an in-memory URL, handed on as
 * {@code entity_ds_url} by {@link LightweightBootstrap}), a rate limit high enough for all
 * tests of one run coming from the same address, and {@code ELASTIC_URL} and {@code GOOGLE_MAPS_URL}
 * pointing at the search cluster and outbound hosts stand-ins started before the program.
 */
public final class RestTestServer {
    /**
     * createAdministrator sends these credentials and adminToken logs in with them, so both uses
     * change together.
     */
    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "cyrono@Admin1";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Non-null once start() has returned; port() checks it so the program is started at most once
     * per JVM.
     */
    private static RestApplication application;
    private static SearchClusterStub searchCluster;
    private static OutboundHostsStub outboundHosts;
    private static int port;
    /**
     * Filled on first use by adminToken() and kept for every later test.
     */
    private static String adminToken;
    private static String adminUserId;

    private RestTestServer() {}

    /** A response: status, headers, raw body and the body parsed as JSON (MissingNode if not JSON). */
    public record Response(int status, HttpHeaders headers, String body, JsonNode json) {
        /** The {@code data} member of the standard envelope. */
        public JsonNode data() { return json.path("data"); }
    }

    /** Starts the program once per JVM and returns its port. */
    public static synchronized int port() {
        if (application == null) {
            try {
                int free;
                // Binding port 0 lets the OS choose a free port. The socket is closed right away
                // so the program can bind that same number.
                try (ServerSocket socket = new ServerSocket(0)) { free = socket.getLocalPort(); }
                // Both stubs start before the settings map is built, because their urls go into
                // it.
                searchCluster = SearchClusterStub.start(0);
                outboundHosts = OutboundHostsStub.start(0);
                Map<String, String> settings = Map.of("REST_API_PORT", String.valueOf(free),
                        "DB_URL", "jdbc:h2:mem:rest-test-server", "REST_API_RATE_LIMIT", "1000000",
                        "ELASTIC_URL", searchCluster.url(), "GOOGLE_MAPS_URL", outboundHosts.url());
                // entity_ds_url is saved even though it is not set here, because start derives it
                // from DB_URL. Restoring it keeps this in-memory url from reaching other tests.
                Map<String, String> previous = new HashMap<>();
                for (String name : List.of("REST_API_PORT", "DB_URL", "REST_API_RATE_LIMIT", "entity_ds_url", "ELASTIC_URL", "GOOGLE_MAPS_URL"))
                    previous.put(name, System.getProperty(name));
                // Map.of has no fixed iteration order, which does not matter here because each
                // property is set on its own.
                settings.forEach(System::setProperty);
                RestApplication started = new RestApplication();
                try {
                    started.start();
                } finally {
                    // The settings are read during start only; the JVM gets its own values back so
                    // other tests (RestConfigTest, own factories) see what they set themselves. The
                    // elastic_url and google_maps_url the program set from them stay for its clients.
                    previous.forEach((name, value) -> {
                        // A null saved value means the property was absent before, so it is
                        // cleared. System.setProperty rejects a null value.
                        if (value == null) System.clearProperty(name); else System.setProperty(name, value);
                    });
                }
                // Assigned only after start() returned. If start throws, application stays null
                // and a later call tries the whole start again.
                application = started;
                port = free;
                createAdministrator();
            } catch (Exception e) {
                throw new IllegalStateException("RestApplication did not start", e);
            }
        }
        return port;
    }

    /**
     * The loopback address is used because the program was started on this machine.
     */
    public static String baseUrl() { return "http://127.0.0.1:" + port(); }

    /**
     * Creates the first administrator as an operator does on a fresh database: one POST to the
     * suite account setup route with the desktop instance token the program was started with
     * (environment variable MAGICBALL_DESKTOP_INSTANCE_TOKEN; the Maven test run sets it).
     */
    private static void createAdministrator() {
        String desktopToken = System.getenv("MAGICBALL_DESKTOP_INSTANCE_TOKEN");
        // A blank value is treated the same as an unset one.
        if (desktopToken == null || desktopToken.isBlank())
            throw new IllegalStateException("MAGICBALL_DESKTOP_INSTANCE_TOKEN is not set: the administrator can't be created");
        Response created = send("POST", "/api/v1/magicball/suite/account-setup", Map.of("username", ADMIN_USERNAME,
                "password", ADMIN_PASSWORD, "passwordVerify", ADMIN_PASSWORD), null,
                Map.of("X-Magicball-Desktop-Instance-Token", desktopToken.trim()));
        // Any status other than 200 stops the start, so no test runs without an administrator.
        if (created.status() != 200)
            throw new IllegalStateException("Administrator setup failed: " + created.status() + " " + created.body());
    }

    /** The userId the suite account setup gave the administrator. */
    public static synchronized String adminUserId() {
        // Needs a logged-in token first and reads userId from the data member of the /auth/me
        // envelope.
        if (adminUserId == null) adminUserId = get("/api/v1/auth/me", adminToken()).data().path("userId").asText();
        return adminUserId;
    }

    /** The url of the search cluster stand-in the program was started against. */
    public static String searchClusterUrl() {
        // The stubs only exist after port() has run.
        port();
        return searchCluster.url();
    }

    /** The outbound hosts stand-in the program was started against. */
    public static OutboundHostsStub outboundHosts() {
        port();
        return outboundHosts;
    }

    /** Logs in as the administrator created at start once and returns the access token. */
    public static synchronized String adminToken() {
        // Logs in once; every test then shares the same token.
        if (adminToken == null) adminToken = login(ADMIN_USERNAME, ADMIN_PASSWORD);
        return adminToken;
    }

    /** Logs in and returns the access token; fails when the login is refused. */
    public static String login(String username, String password) {
        Response response = send("POST", "/api/v1/auth/login", Map.of("username", username, "password", password), null);
        // asText("") turns a missing accessToken into an empty string. The check below then
        // refuses it the same way as a non-200 status.
        String token = response.data().path("accessToken").asText("");
        if (response.status() != 200 || token.isEmpty())
            throw new IllegalStateException("Login of " + username + " failed: " + response.status() + " " + response.body());
        return token;
    }

    public static Response get(String path, String token) { return send("GET", path, null, token); }

    public static Response post(String path, Object body, String token) { return send("POST", path, body, token); }

    /**
     * Sends one request. A non-null body is written as JSON; a non-null token goes in the
     * Authorization header as a bearer token.
     */
    public static Response send(String method, String path, Object body, String token) {
        return send(method, path, body, token, Map.of());
    }

    /** {@link #send(String, String, Object, String)} with extra request headers. */
    public static Response send(String method, String path, Object body, String token, Map<String, String> headers) {
        try {
            // The path is appended as given, so it must start with "/" and be already encoded.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path));
            // A null token sends no Authorization header, for anonymous requests.
            if (token != null) request.header("Authorization", "Bearer " + token);
            // Builder.header adds rather than replaces a value, so an extra header with the same
            // name is sent alongside.
            headers.forEach(request::header);
            // The content type is only declared when there is a body to describe.
            if (body != null) request.header("Content-Type", "application/json");
            // method() takes any verb, so PUT, DELETE and the rest share this one path. A null
            // body sends an empty request.
            request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Response(response.statusCode(), response.headers(), response.body(), parse(response.body()));
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path + " failed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that CLIENT.send cleared before throwing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(method + " " + path + " interrupted", e);
        }
    }

    private static JsonNode parse(String body) {
        try {
            // A blank body is never parsed. readTree can also return null on empty content, and
            // both cases end as MissingNode, so json is never null.
            JsonNode node = body == null || body.isBlank() ? null : JSON.readTree(body);
            return node == null ? MissingNode.getInstance() : node;
        } catch (IOException notJson) {
            // A body that is not JSON, such as an error page, still gives a usable Response.
            return MissingNode.getInstance();
        }
    }
}
