/*
 * Drives framework services by name through the REST service API, and tools screens through the
 * screen renderer, all as the administrator against the running program. `call` flattens
 * alternating name/value arguments into an ordered parameter map and posts it to the service
 * route. `render` builds a text-mode screen request, and `renderAsAdmin` renders inside an
 * execution context the test owns, so its messages and entities can be checked afterwards. The
 * screen test needs the program started and the administrator logged into that context before
 * rendering, and it must destroy the context at the end.
 */
package org.cyrono.rest.jobs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.Cyrono;
import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.rest.RestTestServer;
import org.cyrono.rest.RestTestServer.Response;
import org.junit.jupiter.api.Test;

import static org.cyrono.rest.RestTestServer.adminToken;
import static org.cyrono.rest.RestTestServer.get;
import static org.cyrono.rest.RestTestServer.post;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 38-40 on the started program: framework services called by name through the service API,
 * webroot and tools screens through the screen renderer, and the XML actions they run.
 */
class FrameworkServicesTest {

    private static Response call(String service, Object... pairs) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        // Arguments are read as key, value pairs in order, so call("s", "a", 1, "b", 2) gives
        // {a=1, b=2}; an odd count throws ArrayIndexOutOfBoundsException on pairs[i + 1], and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) parameters.put((String) pairs[i], pairs[i + 1]);
        // In a URL a '#' starts the fragment, so create#UserAccount is sent as
        // create%23UserAccount to keep the whole service name in the path.
        return post("/api/v1/services/" + service.replace("#", "%23"), parameters, adminToken());
    }

    private static Response render(String screenPath) {
        return get("/api/v1/screens/render?renderMode=text&screenPath=" + screenPath, adminToken());
    }

    @Test
    void accountIsCreatedAndLogsInThroughUnifiedAuthWithAVerifiableJwt() {
        // The new password is sent twice, as newPassword and newPasswordVerify, with the same
        // value; the returned userId is later matched against the identity inside the token.
        Response created = call("org.cyrono.impl.UserServices.create#UserAccount", "username", "fw.services.user",
                "newPassword", "Fw@Services1", "newPasswordVerify", "Fw@Services1", "emailAddress", "fw.services@example.com",
                "userFullName", "Framework User");
        assertEquals(200, created.status(), created.body());
        String userId = created.data().path("userId").asText();
        assertFalse(userId.isEmpty(), created.body());

        Response login = call("org.cyrono.impl.JwtXmlServices.auth#LoginUnifiedAuth", "username", "fw.services.user", "password", "Fw@Services1");
        assertEquals(200, login.status(), login.body());
        String token = login.data().path("accessToken").asText();
        assertFalse(token.isEmpty(), login.body());
        // The token from the unified login is fed back to the verify service, which must accept it
        // and name the same user that was just created.
        Response verified = call("org.cyrono.impl.JwtXmlServices.verify#JwtToken", "token", token);
        assertTrue(verified.data().path("valid").asBoolean(), verified.body());
        assertEquals(userId, verified.data().path("userId").asText());

        Response refused = call("org.cyrono.impl.JwtXmlServices.auth#LoginUnifiedAuth", "username", "fw.services.user", "password", "wrong");
        // Refusal passes either way: a non-200 status, or a 200 whose success flag is false.
        assertFalse(refused.status() == 200 && refused.data().path("success").asBoolean(), refused.body());
    }

    @Test
    void noSecondFactorForTheAdminAndSingleUseCodesAreAddedToTheGivenList() {
        Response required = call("org.cyrono.impl.UserServices.get#UserAuthcFactorRequired", "userId", RestTestServer.adminUserId());
        assertEquals(200, required.status(), required.body());
        assertFalse(required.data().path("secondFactorRequired").asBoolean(), required.body());
        // The three new codes are added to the one-item list passed in, so the result holds 1 + 3
        // = 4 codes and index 3 is one of the generated ones, which must be exactly eight digits.
        Response codes = call("org.cyrono.impl.UserServices.generate#SingleUseCodes", "numberOfCodes", 3,
                "singleUseCodes", java.util.List.of("00000001"));
        assertEquals(200, codes.status(), codes.body());
        assertEquals(4, codes.data().path("singleUseCodes").size(), codes.body());
        assertTrue(codes.data().path("singleUseCodes").path(3).asText().matches("\\d{8}"), codes.body());
    }

    @Test
    void wikiPathIsEncodedAndPageHtmlCleaned() {
        Response encoded = call("org.cyrono.impl.WikiServices.encode#WikiPagePath", "pagePath", "Team Notes/Q1 plan");
        assertEquals(200, encoded.status(), encoded.body());
        // The path holds spaces, and the encoded form must contain none.
        assertFalse(encoded.data().path("encodedPagePath").asText().contains(" "), encoded.body());
        Response cleaned = call("org.cyrono.impl.WikiServices.clean#WikiPageHtml", "pageText", "<p>ok</p><script>alert(1)</script>");
        assertEquals(200, cleaned.status(), cleaned.body());
        assertFalse(cleaned.data().path("pageText").asText().contains("script"), cleaned.body());
    }

    @Test
    void cleanupServicesRunOnTheRealTables() {
        Response artifacts = call("org.cyrono.impl.ServerCleanupServices.clean#ArtifactData", "daysToKeep", 30);
        assertEquals(200, artifacts.status(), artifacts.body());
        // Asks to keep 30 days of artifact data and expects no hits to be removed.
        assertEquals(0, artifacts.data().path("artifactHitsRemoved").asInt(), artifacts.body());
        Response jobs = call("org.cyrono.impl.ServiceServices.clean#ServiceJobRun", "daysToKeep", 30);
        assertEquals(200, jobs.status(), jobs.body());
    }

    @Test
    void menuRegistryLoadsAndBasicLookupsFindChildEnums() {
        Response menu = call("org.cyrono.impl.MenuRegistryServices.load#MenuRegistry");
        assertEquals(200, menu.status(), menu.body());
        assertTrue(menu.data().path("success").asBoolean(), menu.body());
        Response children = call("org.cyrono.impl.BasicServices.find#EnumerationByParent", "parentEnumId", "ShpTpOutgoing");
        assertEquals(200, children.status(), children.body());
        // The enumeration id set is checked as serialized text, so the test passes whatever JSON
        // shape the set takes, as long as the child id appears.
        assertTrue(children.data().path("enumIdSet").toString().contains("ShpTpSales"), children.body());
    }

    @Test
    void systemMessageOfUnknownIdIsNotConsumed() {
        Response consumed = call("org.cyrono.impl.SystemMessageLifecycleServices.consume#ReceivedSystemMessage", "systemMessageId", "NO_SUCH_MSG");
        assertNotEquals(200, consumed.status(), consumed.body());
    }

    @Test
    void magicballAccountNeedsAPersonAndAUserBoundToIt() {
        // The service name has no package prefix; the party does not exist, so creation fails with
        // 400 and the failure code names the missing party binding.
        Response refused = call("MagicballAccountServices.create#Account", "magicballId", "MB-FW-1", "partyId", "NO_SUCH_PARTY", "userId", RestTestServer.adminUserId());
        assertEquals(400, refused.status(), refused.body());
        assertTrue(refused.body().contains("failureCode=party_binding_missing"), refused.body());
    }

    @Test
    void kieSessionWithoutAKieToolRunsNothing() {
        // Only the 200 status is checked; nothing in the result is examined.
        Response kie = call("mantle.KieServices.execute#Session", "kieSessionName", "ShippingRates");
        assertEquals(200, kie.status(), kie.body());
    }

    /** Renders on the started program's factory as the logged-in administrator; the messages are kept in the context. */
    private static String renderAsAdmin(ExecutionContext ec, String screenPath, Map<String, Object> parameters) {
        // Parameters go straight into the shared context and are never removed, so values from one
        // render stay visible to later renders on the same context.
        ec.getContext().putAll(parameters);
        return ec.getScreen().makeRender().rootScreenFromHost("localhost").screenPath(screenPath).renderMode("text").render();
    }

    @Test
    void toolsScreensRunTheirTransitionsAndActionsThroughTheRenderer() {
        // The returned port is unused; only the call is needed, and it comes before the factory is
        // read.
        RestTestServer.port();
        ExecutionContextFactory ecf = Cyrono.getExecutionContextFactory();
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            // The cast reaches the implementation's internal login, which takes only a username;
            // the assertion fails the test if the login does not succeed.
            assertTrue(((UserFacadeImpl) ec.getUser()).internalLoginUser(RestTestServer.ADMIN_USERNAME));
            assertEquals("Caches", renderAsAdmin(ec, "tools", Map.of()).strip(), "tools goes on to its default item");
            renderAsAdmin(ec, "apps", Map.of());
            assertFalse(ec.getMessage().hasError(), ec.getMessage().getErrorsString());

            // The AutoService run screen calls the entity create service named in serviceName,
            // with the remaining context values as its fields.
            renderAsAdmin(ec, "tools/AutoService/run", Map.of("serviceName", "create#mantle.product.Product",
                    "productId", "FW-AUTO-1", "productName", "Run from the tools screen"));
            assertFalse(ec.getMessage().hasError(), ec.getMessage().getErrorsString());
            // The cache is bypassed so the row is read fresh, proving the screen really wrote
            // productName.
            assertEquals("Run from the tools screen", ec.getEntity().find("mantle.product.Product")
                    .condition("productId", "FW-AUTO-1").useCache(false).one().get("productName"));

            // Clearing a key that is not in the cache adds an error message that names the key,
            // rather than failing the render.
            renderAsAdmin(ec, "tools/Caches/clearCacheElement", Map.of("cacheName", "resource.text.location", "key", "no-such-key"));
            assertTrue(ec.getMessage().getErrorsString().contains("No entry with key [no-such-key]"), ec.getMessage().getErrorsString());
        } finally {
            // Runs in finally so the context is released even when an assertion fails.
            ec.destroy();
        }
    }
}
