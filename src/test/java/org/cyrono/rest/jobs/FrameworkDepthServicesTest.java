/*
 * Exercises framework services on the program that RestTestServer has started, partly over HTTP
 * and partly in process on the program's own factory. Service calls and entity writes go over HTTP
 * with the admin token; the second-factor login uses /rest form posts on a client that keeps its
 * session cookie; file manager commands go through the text-rendered screen API; asAdmin runs work
 * in a context logged in as the administrator. Each test creates its own users, factors, groups,
 * jobs or folders under distinct names so the tests can run in any order on the shared program.
 */
package org.cyrono.rest.jobs;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.secret.SecretGenerator;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.cyrono.service.ServiceException;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 38 in depth on the started program: the TOTP second factor, the password reset info, the
 * elFinder file manager, a screen rendered by a service job run by name, and KIE without its tool.
 * <p>
 * What needs a web request goes through the program's own paths: the QR code through the service
 * API, the factor login through the webroot REST screen ({@code /rest/login}, {@code /rest/verifyOtp},
 * with the session cookie kept), the file manager through the screen API's
 * {@code tools/FileManager/command} over the runtime's components.
 */
class FrameworkDepthServicesTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * One CookieManager is shared by every rest call in the class, so the session begun by
     * /rest/login is the one that /rest/verifyOtp continues.
     */
    private static final HttpClient SESSION = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * Even positions are names and odd positions are values, each URL-encoded as UTF-8 and joined
     * with &; for example form("cmd","open","init","1") gives cmd=open&init=1, and an odd count
     * fails on the last name.
     */
    private static String form(String... pairs) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) form.append(form.isEmpty() ? "" : "&").append(URLEncoder.encode(pairs[i],
                StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return form.toString();
    }

    /** Posts the form pairs to a /rest path without a login; the session cookie is kept. */
    private static HttpResponse<String> rest(String path, String... pairs) throws Exception {
        return SESSION.send(HttpRequest.newBuilder(URI.create(RestTestServer.baseUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form(pairs))).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Runs a file manager command through the screen API as the administrator. */
    private static Response files(String... pairs) {
        // The encoded pairs are appended as the query string, so each pair becomes a parameter of
        // the command screen.
        return get("/api/v1/screens/render?renderMode=text&screenPath=tools/FileManager/command&" + form(pairs), adminToken());
    }

    /**
     * Parameters keep the order they were given in, and # in the service name becomes %23 because
     * a raw # would start the URL fragment: create#UserAccount is sent as create%23UserAccount.
     */
    private static Response call(String service, Object... pairs) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) parameters.put((String) pairs[i], pairs[i + 1]);
        return post("/api/v1/services/" + service.replace("#", "%23"), parameters, adminToken());
    }

    /** Runs the work on the program's factory in a context of its own, as the administrator. */
    private static <T> T asAdmin(Function<ExecutionContext, T> work) {
        // internalLoginUser must return true; the context is destroyed even when the work throws,
        // so a ServiceException still reaches assertThrows.
        ExecutionContext ec = Cyrono.getExecutionContextFactory().getExecutionContext();
        try {
            assertTrue(((UserFacadeImpl) ec.getUser()).internalLoginUser(RestTestServer.ADMIN_USERNAME));
            return work.apply(ec);
        } finally {
            ec.destroy();
        }
    }

    private static String createUser(String username, String password) {
        Response created = call("org.cyrono.impl.UserServices.create#UserAccount", "username", username,
                "newPassword", password, "newPasswordVerify", password, "emailAddress", username + "@example.com");
        assertEquals(200, created.status(), created.body());
        return created.data().path("userId").asText();
    }

    // ========== TOTP second factor ==========

    @Test
    void totpFactorIsEnabledWithItsQrAndTheLoginNeedsItsCurrentCode() throws Exception {
        String userId = createUser("fw.depth.totp", "Fw@Depth1");
        // The service returns a generator object under "gen", and the secret is generated from it
        // inside the admin context.
        String secret = asAdmin(ec -> ((SecretGenerator) ec.getService().sync()
                .name("org.cyrono.impl.UserServices.create#TotpSecretGenerator").call().get("gen")).generate());
        // The factor is stored with needsValidation Y, which its first successful use turns into
        // N, as checked further down.
        assertEquals(201, post("/api/v1/entities/cyrono.security.UserAuthcFactor", Map.of("factorId", "FW-DEPTH-TOTP",
                "userId", userId, "factorTypeEnumId", "UafTotp", "factorOption", secret, "needsValidation", "Y"), adminToken()).status());

        Response qr = call("org.cyrono.impl.UserServices.build#TotpQr", "userAccount", Map.of("username", "fw.depth.totp"),
                "factorOption", secret);
        assertTrue(qr.data().path("dataUri").asText().startsWith("data:image/png;base64,"), qr.body());
        assertEquals(secret, qr.data().path("qrSecret").asText());
        assertEquals("fw.depth.totp", qr.data().path("qrLabel").asText());
        assertEquals("127.0.0.1", qr.data().path("qrIssuer").asText(), "the issuer is the host of the request");

        assertTrue(call("org.cyrono.impl.UserServices.get#UserAuthcFactorRequired", "userId", userId)
                .data().path("secondFactorRequired").asBoolean());

        // A login with the password only must ask for the UafTotp factor and must not yet return a
        // userId.
        JsonNode password = JSON.readTree(rest("/rest/login", "username", "fw.depth.totp", "password", "Fw@Depth1").body());
        assertTrue(password.path("secondFactorRequired").asBoolean(), password.toString());
        assertEquals("[\"UafTotp\"]", password.path("factorTypeEnumIds").toString(), password.toString());
        assertTrue(password.path("userId").isMissingNode() || password.path("userId").isNull(), password.toString());

        DefaultCodeGenerator generator = new DefaultCodeGenerator();
        // TOTP codes change every 30 seconds, so this gives the index of the current step.
        long period = System.currentTimeMillis() / 30000;
        // Codes for the previous, the current and the next step together cover the window that may
        // be accepted, and the wrong code must lie outside all three.
        List<String> valid = List.of(generator.generate(secret, period - 1), generator.generate(secret, period),
                generator.generate(secret, period + 1));
        String wrong = valid.get(1);
        while (valid.contains(wrong)) wrong = String.format("%06d", (Integer.parseInt(wrong) + 7) % 1_000_000);
        // The wrong code is checked against the pending login held in the session cookie.
        HttpResponse<String> refused = rest("/rest/verifyOtp", "code", wrong);
        assertEquals(403, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("Authentication code is not valid"), refused.body());
        JsonNode refusedLogin = JSON.readTree(rest("/rest/login", "username", "fw.depth.totp", "password", "Fw@Depth1", "code", wrong).body());
        assertTrue(refusedLogin.path("secondFactorRequired").asBoolean(), refusedLogin.toString());

        // The code is computed at the moment of sending, so it belongs to the current step.
        HttpResponse<String> loggedIn = rest("/rest/login", "username", "fw.depth.totp", "password", "Fw@Depth1",
                "code", generator.generate(secret, System.currentTimeMillis() / 30000));
        assertEquals(200, loggedIn.statusCode(), loggedIn.body());
        assertFalse(loggedIn.body().contains("secondFactorRequired"), loggedIn.body());
        assertEquals("N", get("/api/v1/entities/cyrono.security.UserAuthcFactor/FW-DEPTH-TOTP", adminToken())
                .data().path("needsValidation").asText(), "the factor is validated by its first use");
        // verifyOtp on the same session with a fresh current code then reports the session as
        // logged in.
        HttpResponse<String> verified = rest("/rest/verifyOtp", "code", generator.generate(secret, System.currentTimeMillis() / 30000));
        assertTrue(JSON.readTree(verified.body()).path("loggedIn").asBoolean(), verified.body());
    }

    @Test
    void singleUseCodeWorksOnceAndAGroupCanRequireASecondFactor() {
        String userId = createUser("fw.depth.single", "Fw@Depth1");
        // The single-use code is stored as its hash with a fixed salt, and validation of the plain
        // code then finds the factor.
        String hashed = asAdmin(ec -> ((ExecutionContextFactoryImpl) ec.getFactory()).getSimpleHash("12345678", "SaltySalt"));
        assertEquals(201, post("/api/v1/entities/cyrono.security.UserAuthcFactor", Map.of("factorId", "FW-DEPTH-SUF",
                "userId", userId, "factorTypeEnumId", "UafSingleUse", "factorOption", hashed), adminToken()).status());
        Response first = call("org.cyrono.impl.UserServices.validate#UserAuthcFactorCode", "userId", userId, "code", "12345678");
        assertTrue(first.data().path("verified").asBoolean(), first.body());
        assertEquals("FW-DEPTH-SUF", first.data().path("factorId").asText());
        // The same code checked a second time is no longer accepted.
        Response again = call("org.cyrono.impl.UserServices.validate#UserAuthcFactorCode", "userId", userId, "code", "12345678");
        assertFalse(again.data().path("verified").asBoolean(), "a used single-use code is expired: " + again.body());

        String passive = createUser("fw.depth.group", "Fw@Depth1");
        // A group with requireAuthcFactor Y makes its member need a second factor even though the
        // member has no factor of its own.
        assertEquals(201, post("/api/v1/entities/cyrono.security.UserGroup", Map.of("userGroupId", "FW_DEPTH_2FA",
                "description", "Second factor required", "requireAuthcFactor", "Y"), adminToken()).status());
        assertEquals(201, post("/api/v1/entities/cyrono.security.UserGroupMember", Map.of("userGroupId", "FW_DEPTH_2FA",
                "userId", passive, "fromDate", "2020-01-01 00:00:00"), adminToken()).status());
        assertTrue(call("org.cyrono.impl.UserServices.get#UserAuthcFactorRequired", "userId", passive)
                .data().path("secondFactorRequired").asBoolean());
    }

    // ========== password reset ==========

    @Test
    void passwordResetInfoMatchesTheStoredResetPasswordOnly() {
        String userId = createUser("fw.depth.reset", "Fw@Depth1");
        // The reset password is hashed with the account's own passwordSalt, as the password reset
        // info expects.
        String resetHash = asAdmin(ec -> {
            EntityValue account = ec.getEntity().find("cyrono.security.UserAccount").condition("userId", userId).one();
            return ((ExecutionContextFactoryImpl) ec.getFactory()).getSimpleHash("Temp@Reset1", account.getString("passwordSalt"));
        });
        assertEquals(200, RestTestServer.send("PUT", "/api/v1/entities/cyrono.security.UserAccount/" + userId,
                Map.of("resetPassword", resetHash), adminToken()).status());

        asAdmin(ec -> {
            // useCache(false) reads the row as stored by the PUT above instead of a cached copy
            // from before it.
            EntityValue account = ec.getEntity().find("cyrono.security.UserAccount").condition("userId", userId).useCache(false).one();
            AuthenticationInfo info = (AuthenticationInfo) ec.getService().sync().name("org.cyrono.impl.UserServices.build#PasswordResetInfo")
                    .parameter("userAccount", account).call().get("info");
            // The matcher is chosen by the account's hash type; it must accept the reset password
            // and refuse the current one.
            var matcher = ((ExecutionContextFactoryImpl) ec.getFactory()).getCredentialsMatcher(account.getString("passwordHashType"), false);
            assertTrue(matcher.doCredentialsMatch(new UsernamePasswordToken("fw.depth.reset", "Temp@Reset1"), info));
            assertFalse(matcher.doCredentialsMatch(new UsernamePasswordToken("fw.depth.reset", "Fw@Depth1"), info),
                    "the current password is not the reset password");
            // Returns null only because asAdmin takes a Function.
            return null;
        });
    }

    // ========== file manager ==========

    @Test
    void fileManagerOpensMakesWritesReadsListsAndRemovesUnderItsRoot() throws Exception {
        // The file manager's root is the runtime's component folder, and the folder name includes
        // nanoTime so that a rerun does not hit errExists.
        Path root = Path.of(Cyrono.getExecutionContextFactory().getRuntimePath(), "component");
        String name = "fw-depth-files-" + System.nanoTime();
        try {
            JsonNode open = files("cmd", "open", "init", "1").json();
            // v1_ is the hash of the root, and the targets below are either this hash or hashes
            // returned by earlier commands.
            assertEquals("v1_", open.path("cwd").path("hash").asText(), open.toString());
            assertEquals("2.1", open.path("api").asText());

            JsonNode folder = files("cmd", "mkdir", "target", "v1_", "name", name).json();
            String folderHash = folder.path("added").path(0).path("hash").asText();
            assertEquals("directory", folder.path("added").path(0).path("mime").asText(), folder.toString());
            JsonNode file = files("cmd", "mkfile", "target", folderHash, "name", "a.txt").json();
            String fileHash = file.path("added").path(0).path("hash").asText();
            assertEquals(folderHash, file.path("added").path(0).path("phash").asText(), file.toString());

            // put writes the content to disk, which is checked by reading the file directly under
            // the root.
            files("cmd", "put", "target", fileHash, "content", "hello files");
            assertEquals("hello files", Files.readString(root.resolve(name + "/a.txt")));
            assertEquals("hello files", files("cmd", "get", "target", fileHash).json().path("content").asText());
            assertEquals("[\"a.txt\"]", files("cmd", "ls", "target", folderHash).json().path("list").toString());

            // Each refused command reports its error in the JSON body: the same folder name again,
            // a name that climbs out of the folder, and an unknown command.
            assertEquals("errExists", files("cmd", "mkdir", "target", "v1_", "name", name).json().path("error").asText());
            assertEquals("errMkdir", files("cmd", "mkfile", "target", "v1_", "name", "../out").json().path("error").asText());
            assertEquals("errUnknownCmd", files("cmd", "paste").json().path("error").asText());
            // The target is built in the hash form, v1_ followed by unpadded URL-safe Base64 of
            // ../etc, so the path check itself refuses it with 400.
            Response outside = files("cmd", "get", "target", "v1_" + java.util.Base64.getUrlEncoder()
                    .withoutPadding().encodeToString("../etc".getBytes(StandardCharsets.UTF_8)));
            assertEquals(400, outside.status(), outside.body());
            assertTrue(outside.body().contains("Path outside the root: ../etc"), outside.body());

            // rm takes its targets as targets[] and reports each removed hash.
            JsonNode removed = files("cmd", "rm", "targets[]", folderHash).json();
            assertEquals(folderHash, removed.path("removed").path(0).asText(), removed.toString());
            assertFalse(Files.exists(root.resolve(name)));
        } finally {
            // Cleans up when the test failed before rm; sorting in reverse deletes children before
            // their parents, because Files.walk lists a folder before its contents.
            if (Files.exists(root.resolve(name))) try (Stream<Path> left = Files.walk(root.resolve(name))) {
                left.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    // ========== KIE ==========

    @Test
    void kieRulesForAResultAreRefusedWithoutAKieTool() {
        // Without a KIE tool the session cannot run, so the service answers with an error naming
        // the session.
        Response refused = call("mantle.shipment.CarrierServices.internal#ExecuteKieSession", "kieSessionName", "OrderShippingRateKS");
        assertNotEquals(200, refused.status(), refused.body());
        assertTrue(refused.body().contains("No KIE tool available to run session OrderShippingRateKS"), refused.body());
    }

    // ========== screen rendered by a service job ==========

    @Test
    void serviceJobRendersAScreenByNameAndRecordsTheRun() throws Exception {
        // The job names the scheduled-screen render service; run returns the id of the run record
        // that is polled next.
        assertEquals(201, post("/api/v1/entities/cyrono.service.job.ServiceJob", Map.of("jobId", "FwDepthRenderTools",
                "serviceName", "org.cyrono.impl.ScreenServices.render#ScheduledScreen"), adminToken()).status());
        String jobRunId = asAdmin(ec -> ec.getService().job("FwDepthRenderTools")
                .parameters(Map.of("screenPath", "tools", "renderMode", "text")).run());

        EntityValue run = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, bypassing the cache, until the run
        // has an endTime.
        for (int i = 0; i < 100 && (run == null || run.get("endTime") == null); i++) {
            Thread.sleep(100);
            run = asAdmin(ec -> ec.getEntity().find("cyrono.service.job.ServiceJobRun").condition("jobRunId", jobRunId)
                    .useCache(false).one());
        }
        assertNotNull(run.get("endTime"), "the run ended");
        assertEquals("N", run.get("hasError"), String.valueOf(run.get("errors")));
        assertEquals("FwDepthRenderTools", run.get("jobId"));
        // The run records the administrator, because asAdmin logged that user in before running
        // the job.
        assertEquals(RestTestServer.adminUserId(), run.get("userId"));
        // The text of the rendered tools screen in the results is expected to contain Caches.
        assertTrue(String.valueOf(run.get("results")).contains("Caches"), String.valueOf(run.get("results")));

        // An unknown job name throws at run time, and the ServiceException passes out through
        // asAdmin.
        ServiceException unknown = assertThrows(ServiceException.class, () -> asAdmin(ec -> ec.getService().job("NoSuchJob").run()));
        assertTrue(unknown.getMessage().contains("No service job found with name NoSuchJob"), unknown.getMessage());
        // A job whose service does not exist is stored without complaint but throws once it is
        // run.
        assertEquals(201, post("/api/v1/entities/cyrono.service.job.ServiceJob", Map.of("jobId", "FwDepthNoService",
                "serviceName", "org.cyrono.impl.NoServices.run#Nothing"), adminToken()).status());
        ServiceException noService = assertThrows(ServiceException.class, () -> asAdmin(ec -> ec.getService().job("FwDepthNoService").run()));
        assertTrue(noService.getMessage().contains("of job FwDepthNoService not found"), noService.getMessage());
    }
}
