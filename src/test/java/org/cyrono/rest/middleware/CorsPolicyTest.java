/*
 * Checks a CorsPolicy built from a RestConfig: which origins and methods it allows, and which CORS
 * headers applyHeaders writes. A dynamic proxy implements HttpServletResponse and records into a
 * map every call whose method name ends in Header. The test then reads the headers back from that
 * map without a servlet container.
 */
package org.cyrono.rest.middleware;

import org.cyrono.rest.RestConfig;
import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpServletResponse;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CorsPolicyTest {
    private static Map<String, String> headers(CorsPolicy policy, String origin) {
        Map<String, String> headers = new HashMap<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                CorsPolicyTest.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                (proxy, method, args) -> {
                    // Both setHeader and addHeader land here, and a later call with the same name
                    // overwrites the earlier one. Every method returns null, which suits the void
                    // methods that applyHeaders is expected to call.
                    if (method.getName().endsWith("Header")) headers.put((String) args[0], (String) args[1]);
                    return null;
                });
        policy.applyHeaders(response, origin);
        return headers;
    }

    @Test
    void wildcardOriginNeverAdvertisesCredentials() {
        RestConfig config = new RestConfig();
        config.setCorsAllowCredentials(true);
        CorsPolicy policy = new CorsPolicy(config);
        Map<String, String> headers = headers(policy, "https://a.example");
        assertEquals("*", headers.get("Access-Control-Allow-Origin"));
        assertFalse(headers.containsKey("Access-Control-Allow-Credentials"));
        // With the default config the policy is a wildcard. It allows even a null origin and omits
        // the credentials header even though the config asks for it.
        assertTrue(policy.isOriginAllowed(null));
    }

    @Test
    void listedOriginsAreMatchedExactlyAndMethodsFallBackToDefaults() {
        RestConfig config = new RestConfig();
        // Entries are trimmed and blank ones dropped. Matching is case-sensitive, so A.example
        // fails, and the origin being checked is trimmed too.
        config.setCorsAllowedOrigins(" https://a.example , ,https://b.example");
        // A method list of only blanks falls back to defaults. These include DELETE, which matches
        // regardless of case, but not PATCH.
        config.setCorsAllowedMethods(" , ");
        config.setCorsAllowCredentials(true);
        // A negative max age is written as 0.
        config.setCorsMaxAgeSeconds(-5);
        CorsPolicy policy = new CorsPolicy(config);
        assertTrue(policy.isOriginAllowed(" https://b.example "));
        assertFalse(policy.isOriginAllowed("https://A.example"));
        assertFalse(policy.isOriginAllowed(null));
        assertTrue(policy.isMethodAllowed("delete"));
        assertFalse(policy.isMethodAllowed("PATCH"));
        Map<String, String> headers = headers(policy, "https://a.example");
        assertEquals("https://a.example", headers.get("Access-Control-Allow-Origin"));
        assertEquals("true", headers.get("Access-Control-Allow-Credentials"));
        assertEquals("0", headers.get("Access-Control-Max-Age"));
        // An unlisted origin gets no Allow-Origin header at all.
        assertNull(headers(policy, "https://evil.example").get("Access-Control-Allow-Origin"));
    }
}
