package org.cyrono.rest.jobs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.secret.SecretGenerator;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.actions.WebrootRestActions;
import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.impl.util.ElFinderConnector;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.cyrono.service.ServiceException;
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
 * Job 38 in depth on the started program: the TOTP second factor, the password reset info, the
 * elFinder file manager, a screen rendered by a service job run by name, and KIE without its tool.
 * <p>
 * The factor login, the QR code and the file manager need a web request; as in ScreenJobsTest a
 * servlet binds the request to the program's execution context ({@link ExecutionContextImpl#initWebFacade})
 * and runs the code's own action: {@code /login} the webroot login action, {@code /service/NAME}
 * the named service with the request parameters (and the account of {@code username} as
 * userAccount), {@code /elfinder} the file manager service on a connector over a temp folder. The
 * reply is what the code sent, else the simple service outputs as JSON; the messages and errors
 * go in X-Messages.
 */
class FrameworkDepthServicesTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static Server web;
    private static Path fileRoot;

    /** Keeps the body so the messages can still go in a header after the code has answered. */
    static final class Buffered extends HttpServletResponseWrapper {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));

        Buffered(HttpServletResponse response) { super(response); }

        @Override public PrintWriter getWriter() { return writer; }
        @Override public void setContentLength(int length) { }
        @Override public ServletOutputStream getOutputStream() {
            return new ServletOutputStream() {
                @Override public boolean isReady() { return true; }
                @Override public void setWriteListener(WriteListener listener) { }
                @Override public void write(int b) { body.write(b); }
            };
        }
    }

    static final class WebServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ExecutionContextImpl ec = (ExecutionContextImpl) Cyrono.getExecutionContextFactory().getExecutionContext();
            Buffered buffered = new Buffered(response);
            try {
                ec.initWebFacade("webroot", request, buffered);
                if (request.getHeader("X-User") != null) ec.getUserFacade().internalLoginUser(request.getHeader("X-User"));
                Map<String, Object> parameters = new LinkedHashMap<>(ec.getWeb().getRequestParameters());
                ec.getContext().putAll(parameters);
                String path = request.getPathInfo();
                Map<String, Object> out = null;
                RuntimeException failure = null;
                try {
                    if ("/login".equals(path)) {
                        WebrootRestActions.login(ec);
                        out = new LinkedHashMap<>();
                        out.put("userId", ec.getUser().getUserId());
                    } else if ("/elfinder".equals(path)) {
                        ec.getService().sync().name("org.cyrono.impl.ElFinderServices.run#Command")
                                .parameter("elFinderConnector", new ElFinderConnector(ec, fileRoot.toString(), "v1")).call();
                    } else if (path.startsWith("/service/")) {
                        if (parameters.get("username") != null) parameters.put("userAccount", ec.getEntity()
                                .find("cyrono.security.UserAccount").condition("username", parameters.get("username")).one());
                        out = new LinkedHashMap<>();
                        Map<String, Object> result = ec.getService().sync().name(path.substring("/service/".length())).parameters(parameters).call();
                        if (result != null) for (Map.Entry<String, Object> entry : result.entrySet()) {
                            Object value = entry.getValue();
                            if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Collection)
                                out.put(entry.getKey(), value);
                        }
                    }
                } catch (RuntimeException e) {
                    failure = e;
                }
                List<String> messages = new ArrayList<>(ec.messageFacade.getMessages());
                messages.addAll(ec.getMessage().getErrors());
                if (failure != null) {
                    messages.add(failure.toString());
                    response.setStatus(500);
                }
                response.setHeader("X-Messages", String.join(" | ", messages));
                buffered.writer.flush();
                byte[] body = buffered.body.size() > 0 || out == null ? buffered.body.toByteArray() : JSON.writeValueAsBytes(out);
                response.setContentType("application/json");
                response.getOutputStream().write(body);
            } finally {
                ec.destroy();
            }
        }
    }

    @BeforeAll
    static void startWeb() throws Exception {
        RestTestServer.port();
        fileRoot = Files.createTempDirectory("fw-depth-elfinder");
        web = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new WebServlet()), "/*");
        web.setHandler(context);
        web.start();
    }

    @AfterAll
    static void stopWeb() throws Exception {
        if (web != null) web.stop();
    }

    private record WebReply(int status, JsonNode json, String messages, String body) { }

    /** Posts the form pairs to the servlet, as the user named (null for none); the session cookie is kept. A thrown error answers 500. */
    private static WebReply web(String path, String user, Object... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode((String) pairs[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(pairs[i + 1]), StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web.getURI().getPort() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        if (user != null) request.header("X-User", user);
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonNode json = response.body().isBlank() ? JSON.createObjectNode() : JSON.readTree(response.body());
        return new WebReply(response.statusCode(), json, response.headers().firstValue("X-Messages").orElse(""), response.body());
    }

    private static Response call(String service, Object... pairs) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) parameters.put((String) pairs[i], pairs[i + 1]);
        return post("/api/v1/services/" + service.replace("#", "%23"), parameters, adminToken());
    }

    /** Runs the work on the program's factory in a context of its own, as the administrator. */
    private static <T> T asAdmin(Function<ExecutionContext, T> work) {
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
        String secret = asAdmin(ec -> ((SecretGenerator) ec.getService().sync()
                .name("org.cyrono.impl.UserServices.create#TotpSecretGenerator").call().get("gen")).generate());
        assertEquals(201, post("/api/v1/entities/cyrono.security.UserAuthcFactor", Map.of("factorId", "FW-DEPTH-TOTP",
                "userId", userId, "factorTypeEnumId", "UafTotp", "factorOption", secret, "needsValidation", "Y"), adminToken()).status());

        WebReply qr = web("/service/org.cyrono.impl.UserServices.build%23TotpQr", RestTestServer.ADMIN_USERNAME,
                "username", "fw.depth.totp", "factorOption", secret);
        assertTrue(qr.json().path("dataUri").asText().startsWith("data:image/png;base64,"), qr.body());
        assertEquals(secret, qr.json().path("qrSecret").asText());
        assertEquals("fw.depth.totp", qr.json().path("qrLabel").asText());
        assertEquals("127.0.0.1", qr.json().path("qrIssuer").asText(), "the issuer is the host of the request");

        assertTrue(call("org.cyrono.impl.UserServices.get#UserAuthcFactorRequired", "userId", userId)
                .data().path("secondFactorRequired").asBoolean());

        WebReply password = web("/login", null, "username", "fw.depth.totp", "password", "Fw@Depth1");
        assertTrue(password.json().path("secondFactorRequired").asBoolean(), password.body());
        assertEquals("[\"UafTotp\"]", password.json().path("factorTypeEnumIds").toString(), password.body());
        assertTrue(password.json().path("userId").isMissingNode() || password.json().path("userId").isNull(), password.body());

        DefaultCodeGenerator generator = new DefaultCodeGenerator();
        long period = System.currentTimeMillis() / 30000;
        List<String> valid = List.of(generator.generate(secret, period - 1), generator.generate(secret, period),
                generator.generate(secret, period + 1));
        String wrong = valid.get(1);
        while (valid.contains(wrong)) wrong = String.format("%06d", (Integer.parseInt(wrong) + 7) % 1_000_000);
        WebReply refused = web("/login", null, "username", "fw.depth.totp", "password", "Fw@Depth1", "code", wrong);
        assertTrue(refused.messages().contains("Authentication code is not valid"), refused.messages());
        assertTrue(refused.json().path("secondFactorRequired").asBoolean(), refused.body());

        WebReply loggedIn = web("/login", null, "username", "fw.depth.totp", "password", "Fw@Depth1",
                "code", generator.generate(secret, System.currentTimeMillis() / 30000));
        assertEquals(userId, loggedIn.json().path("userId").asText(), loggedIn.body() + " " + loggedIn.messages());
        assertEquals("N", get("/api/v1/entities/cyrono.security.UserAuthcFactor/FW-DEPTH-TOTP", adminToken())
                .data().path("needsValidation").asText(), "the factor is validated by its first use");
    }

    @Test
    void singleUseCodeWorksOnceAndAGroupCanRequireASecondFactor() {
        String userId = createUser("fw.depth.single", "Fw@Depth1");
        String hashed = asAdmin(ec -> ((ExecutionContextFactoryImpl) ec.getFactory()).getSimpleHash("12345678", "SaltySalt"));
        assertEquals(201, post("/api/v1/entities/cyrono.security.UserAuthcFactor", Map.of("factorId", "FW-DEPTH-SUF",
                "userId", userId, "factorTypeEnumId", "UafSingleUse", "factorOption", hashed), adminToken()).status());
        Response first = call("org.cyrono.impl.UserServices.validate#UserAuthcFactorCode", "userId", userId, "code", "12345678");
        assertTrue(first.data().path("verified").asBoolean(), first.body());
        assertEquals("FW-DEPTH-SUF", first.data().path("factorId").asText());
        Response again = call("org.cyrono.impl.UserServices.validate#UserAuthcFactorCode", "userId", userId, "code", "12345678");
        assertFalse(again.data().path("verified").asBoolean(), "a used single-use code is expired: " + again.body());

        String passive = createUser("fw.depth.group", "Fw@Depth1");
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
        String resetHash = asAdmin(ec -> {
            EntityValue account = ec.getEntity().find("cyrono.security.UserAccount").condition("userId", userId).one();
            return ((ExecutionContextFactoryImpl) ec.getFactory()).getSimpleHash("Temp@Reset1", account.getString("passwordSalt"));
        });
        assertEquals(200, RestTestServer.send("PUT", "/api/v1/entities/cyrono.security.UserAccount/" + userId,
                Map.of("resetPassword", resetHash), adminToken()).status());

        asAdmin(ec -> {
            EntityValue account = ec.getEntity().find("cyrono.security.UserAccount").condition("userId", userId).useCache(false).one();
            AuthenticationInfo info = (AuthenticationInfo) ec.getService().sync().name("org.cyrono.impl.UserServices.build#PasswordResetInfo")
                    .parameter("userAccount", account).call().get("info");
            var matcher = ((ExecutionContextFactoryImpl) ec.getFactory()).getCredentialsMatcher(account.getString("passwordHashType"), false);
            assertTrue(matcher.doCredentialsMatch(new UsernamePasswordToken("fw.depth.reset", "Temp@Reset1"), info));
            assertFalse(matcher.doCredentialsMatch(new UsernamePasswordToken("fw.depth.reset", "Fw@Depth1"), info),
                    "the current password is not the reset password");
            return null;
        });
    }

    // ========== file manager ==========

    @Test
    void fileManagerOpensMakesWritesReadsListsAndRemovesUnderItsRoot() throws Exception {
        String admin = RestTestServer.ADMIN_USERNAME;
        WebReply open = web("/elfinder", admin, "cmd", "open", "init", "1");
        assertEquals("v1_", open.json().path("cwd").path("hash").asText(), open.body() + open.messages());
        assertEquals("2.1", open.json().path("api").asText());

        WebReply folder = web("/elfinder", admin, "cmd", "mkdir", "target", "v1_", "name", "docs");
        String folderHash = folder.json().path("added").path(0).path("hash").asText();
        assertEquals("directory", folder.json().path("added").path(0).path("mime").asText(), folder.body());
        WebReply file = web("/elfinder", admin, "cmd", "mkfile", "target", folderHash, "name", "a.txt");
        String fileHash = file.json().path("added").path(0).path("hash").asText();
        assertEquals(folderHash, file.json().path("added").path(0).path("phash").asText(), file.body());

        web("/elfinder", admin, "cmd", "put", "target", fileHash, "content", "hello files");
        assertEquals("hello files", Files.readString(fileRoot.resolve("docs/a.txt")));
        assertEquals("hello files", web("/elfinder", admin, "cmd", "get", "target", fileHash).json().path("content").asText());
        assertEquals("[\"a.txt\"]", web("/elfinder", admin, "cmd", "ls", "target", folderHash).json().path("list").toString());

        assertEquals("errExists", web("/elfinder", admin, "cmd", "mkdir", "target", "v1_", "name", "docs").json().path("error").asText());
        assertEquals("errMkdir", web("/elfinder", admin, "cmd", "mkfile", "target", "v1_", "name", "../out").json().path("error").asText());
        assertEquals("errUnknownCmd", web("/elfinder", admin, "cmd", "paste").json().path("error").asText());
        WebReply outside = web("/elfinder", admin, "cmd", "get", "target", "v1_" + java.util.Base64.getUrlEncoder()
                .withoutPadding().encodeToString("../etc".getBytes(StandardCharsets.UTF_8)));
        assertEquals(500, outside.status());
        assertTrue(outside.messages().contains("Path outside the root: ../etc"), outside.messages());

        WebReply removed = web("/elfinder", admin, "cmd", "rm", "targets[]", folderHash);
        assertEquals(folderHash, removed.json().path("removed").path(0).asText(), removed.body());
        assertFalse(Files.exists(fileRoot.resolve("docs")));
    }

    // ========== KIE ==========

    @Test
    void kieRulesForAResultAreRefusedWithoutAKieTool() {
        Response refused = call("mantle.shipment.CarrierServices.internal#ExecuteKieSession", "kieSessionName", "OrderShippingRateKS");
        assertNotEquals(200, refused.status(), refused.body());
        assertTrue(refused.body().contains("No KIE tool available to run session OrderShippingRateKS"), refused.body());
    }

    // ========== screen rendered by a service job ==========

    @Test
    void serviceJobRendersAScreenByNameAndRecordsTheRun() throws Exception {
        assertEquals(201, post("/api/v1/entities/cyrono.service.job.ServiceJob", Map.of("jobId", "FwDepthRenderTools",
                "serviceName", "org.cyrono.impl.ScreenServices.render#ScheduledScreen"), adminToken()).status());
        String jobRunId = asAdmin(ec -> ec.getService().job("FwDepthRenderTools")
                .parameters(Map.of("screenPath", "tools", "renderMode", "text")).run());

        EntityValue run = null;
        for (int i = 0; i < 100 && (run == null || run.get("endTime") == null); i++) {
            Thread.sleep(100);
            run = asAdmin(ec -> ec.getEntity().find("cyrono.service.job.ServiceJobRun").condition("jobRunId", jobRunId)
                    .useCache(false).one());
        }
        assertNotNull(run.get("endTime"), "the run ended");
        assertEquals("N", run.get("hasError"), String.valueOf(run.get("errors")));
        assertEquals("FwDepthRenderTools", run.get("jobId"));
        assertEquals(RestTestServer.adminUserId(), run.get("userId"));
        assertTrue(String.valueOf(run.get("results")).contains("Caches"), String.valueOf(run.get("results")));

        ServiceException unknown = assertThrows(ServiceException.class, () -> asAdmin(ec -> ec.getService().job("NoSuchJob").run()));
        assertTrue(unknown.getMessage().contains("No service job found with name NoSuchJob"), unknown.getMessage());
        assertEquals(201, post("/api/v1/entities/cyrono.service.job.ServiceJob", Map.of("jobId", "FwDepthNoService",
                "serviceName", "org.cyrono.impl.NoServices.run#Nothing"), adminToken()).status());
        ServiceException noService = assertThrows(ServiceException.class, () -> asAdmin(ec -> ec.getService().job("FwDepthNoService").run()));
        assertTrue(noService.getMessage().contains("of job FwDepthNoService not found"), noService.getMessage());
    }
}
