/*
 * Exercises JwtUtil token pairs, validation, expiry, IP binding, revocation, refresh, and the
 * secret and algorithm checks. JwtUtil picks up cyrono.jwt.* system properties on each call, so
 * tests change them mid-test and see the effect at once. The BeforeEach and AfterEach hooks clear
 * every name in PROPS and empty the static revokedTokens collection, so no test sees another's
 * settings or revocations.
 */
package org.cyrono.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JwtUtilTest {
    /**
     * Suffixes under cyrono.jwt. that the tests set. A property a test sets must be listed here,
     * or it will survive into the next test.
     */
    private static final String[] PROPS = {"secret", "issuer", "audience", "algorithm", "access.expire.minutes",
            "refresh.expire.days", "refresh.rotation.enabled", "ip.validation.enabled"};

    @BeforeEach
    void configure() {
        // Clearing first also drops properties left by an earlier test class. The fixed secret is
        // then what every token in the test is signed with.
        clear();
        System.setProperty("cyrono.jwt.secret", "test-secret-0123456789abcdef0123456789");
    }

    @AfterEach
    void clear() {
        for (String p : PROPS) System.clearProperty("cyrono.jwt." + p);
        // A static collection shared by all calls, emptied so a revocation in one test cannot fail
        // validation in another.
        JwtUtil.revokedTokens.clear();
    }

    @Test
    void signedTokenValidatesWithItsUser() {
        JwtUtil.TokenPair pair = JwtUtil.generateTokenPair("U1", "10.0.0.1");
        assertTrue(pair.getAccessToken().startsWith("eyJ"));
        // No access.expire.minutes is set, so this is the default lifetime: 3600 seconds, or 60
        // minutes.
        assertEquals(3600L, pair.getExpiresIn());
        JwtUtil.ValidationResult result = JwtUtil.validateToken(pair.getAccessToken(), "10.0.0.1");
        assertTrue(result.isValid(), result.getMessage());
        assertEquals("U1", result.getUserId());
        assertFalse(JwtUtil.isTokenExpired(pair.getAccessToken()));
        // A refresh token is not accepted as an access token.
        assertFalse(JwtUtil.validateToken(pair.getRefreshToken(), "10.0.0.1").isValid());
    }

    @Test
    void tamperedOrForeignTokensAreRejected() {
        String token = JwtUtil.generateTokenPair("U1", null).getAccessToken();
        // split takes a regex, so the dot must be escaped. The parts are header, payload and
        // signature.
        String[] parts = token.split("\\.");
        // Keeps the original header and signature but swaps in a payload naming another user. The
        // signature no longer matches, so validation must fail.
        String forged = parts[0] + "." + b64("{\"sub\":\"ADMIN\",\"userId\":\"ADMIN\",\"iss\":\"cyrono\","
                + "\"aud\":\"cyrono-app\",\"type\":\"access\",\"exp\":9999999999}") + "." + parts[2];
        assertFalse(JwtUtil.validateToken(forged, null).isValid());
        assertFalse(JwtUtil.validateToken("not.a.token", null).isValid());

        // Changing the secret after issue makes the existing signature fail. Restoring it and
        // changing only the issuer is then enough on its own to reject the token.
        System.setProperty("cyrono.jwt.secret", "another-secret");
        assertFalse(JwtUtil.validateToken(token, null).isValid());
        System.setProperty("cyrono.jwt.secret", "test-secret-0123456789abcdef0123456789");
        System.setProperty("cyrono.jwt.issuer", "other");
        assertFalse(JwtUtil.validateToken(token, null).isValid());
    }

    @Test
    void expiredTokenIsReportedAsExpired() {
        // −1 minutes puts the expiry one minute before the time of issue, so the token is expired
        // as soon as it is made.
        System.setProperty("cyrono.jwt.access.expire.minutes", "-1");
        String token = JwtUtil.generateTokenPair("U1", null).getAccessToken();
        assertTrue(JwtUtil.isTokenExpired(token));
        JwtUtil.ValidationResult result = JwtUtil.validateToken(token, null);
        assertFalse(result.isValid());
        // The message names the expiry, which sets this case apart from a signature failure.
        assertTrue(result.getMessage().contains("expired"));
    }

    @Test
    void ipBindingOnlyWhenEnabled() {
        // With ip.validation.enabled unset, the client address is not compared, so a token issued
        // for one address validates from another.
        String unbound = JwtUtil.generateTokenPair("U1", "10.0.0.1").getAccessToken();
        assertTrue(JwtUtil.validateToken(unbound, "10.0.0.2").isValid());
        System.setProperty("cyrono.jwt.ip.validation.enabled", "true");
        String bound = JwtUtil.generateTokenPair("U1", "10.0.0.1").getAccessToken();
        assertTrue(JwtUtil.validateToken(bound, "10.0.0.1").isValid());
        assertFalse(JwtUtil.validateToken(bound, "10.0.0.2").isValid());
    }

    @Test
    void revokedTokenFailsAndCleanupKeepsUnexpired() {
        JwtUtil.TokenPair pair = JwtUtil.generateTokenPair("U1", null);
        // revokeToken returns true for a token it can read and false for garbage.
        assertTrue(JwtUtil.revokeToken(pair.getAccessToken()));
        assertFalse(JwtUtil.validateToken(pair.getAccessToken(), null).isValid());
        assertFalse(JwtUtil.revokeToken("garbage"));
        // The revoked token is still within its lifetime, so cleanup keeps it. The hooks emptied
        // the set first, which is why the size is exactly 1.
        JwtUtil.cleanupRevokedTokens();
        assertEquals(1, JwtUtil.revokedTokens.size());
    }

    @Test
    void refreshKeepsOrRotatesTheRefreshToken() {
        JwtUtil.TokenPair pair = JwtUtil.generateTokenPair("U1", null);
        // Without rotation, refresh issues a new access token but hands back the same refresh
        // token.
        JwtUtil.TokenPair refreshed = JwtUtil.refreshAccessToken(pair.getRefreshToken(), null);
        assertNotNull(refreshed);
        assertEquals(pair.getRefreshToken(), refreshed.getRefreshToken());
        assertEquals("U1", JwtUtil.validateToken(refreshed.getAccessToken(), null).getUserId());
        // An access token is not accepted as a refresh token, so refresh returns null.
        assertNull(JwtUtil.refreshAccessToken(pair.getAccessToken(), null));

        System.setProperty("cyrono.jwt.refresh.rotation.enabled", "true");
        // With rotation, a new refresh token is issued and the old one is used up, so a second
        // refresh with it returns null.
        JwtUtil.TokenPair rotated = JwtUtil.refreshAccessToken(pair.getRefreshToken(), null);
        assertNotEquals(pair.getRefreshToken(), rotated.getRefreshToken());
        assertNull(JwtUtil.refreshAccessToken(pair.getRefreshToken(), null));
    }

    @Test
    void secretAndAlgorithmChecks() {
        assertEquals("HS256 (HmacSHA256)", JwtUtil.getAlgorithmInfo());
        System.clearProperty("cyrono.jwt.secret");
        // With no secret configured, getJwtSecret throws, even though token generation still works
        // below.
        assertThrows(IllegalStateException.class, JwtUtil::getJwtSecret);
        // Without a secret the per-process key still signs and checks tokens.
        assertTrue(JwtUtil.validateToken(JwtUtil.generateTokenPair("U1", null).getAccessToken(), null).isValid());
        System.setProperty("cyrono.jwt.algorithm", "RS256");
        // Only the HMAC algorithm is supported; another name makes getAlgorithmInfo throw.
        assertThrows(IllegalStateException.class, JwtUtil::getAlgorithmInfo);
    }

    private static String b64(String json) {
        // URL-safe Base64 without padding is how JWT segments are encoded, so the forged payload
        // forms a well-formed segment.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
