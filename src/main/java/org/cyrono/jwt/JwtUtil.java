/*
 * Builds and verifies header.payload.signature tokens: claims are written as JSON with Jackson,
 * base64url-encoded without padding, and signed with an HMAC keyed by signingKey. Every check goes
 * through parse, which verifies the signature before trusting any claim and then tests expiry,
 * issuer, audience, token type, the in-memory revocation map and optional IP binding. Refreshing
 * and revoking reuse the same steps, and because settings are read per call, changing the secret
 * or algorithm at runtime makes tokens already issued fail.
 */
package org.cyrono.jwt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Issues and checks the compact HMAC-signed JWTs of the REST API. Settings come from the
 * {@code cyrono.jwt.*} system properties (set by RestApplication.applyJwtRuntimeConfig) and are
 * read on every call: secret, issuer, audience, algorithm (HS256/HS384/HS512), access expiry in
 * minutes, refresh expiry in days, refresh rotation and client IP binding.
 *
 * Without a configured secret, tokens are signed with a random key made once per process, so
 * they stop validating on restart; {@link #getJwtSecret()} then throws.
 */
public final class JwtUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * 64 random bytes drawn once at class load; used only when no secret is set.
     */
    private static final byte[] PROCESS_KEY = new byte[64];
    static {
        new SecureRandom().nextBytes(PROCESS_KEY);
    }

    private static final String TYPE_ACCESS = "access";
    private static final String TYPE_REFRESH = "refresh";

    /** Revoked tokens mapped to their expiry in epoch seconds; expired entries are dropped by cleanup. */
    public static final Map<String, Long> revokedTokens = new ConcurrentHashMap<>();

    private JwtUtil() {
    }

    // ─── Settings ─────────────────────────────────────────────────────────────

    private static String setting(String name, String fallback) {
        String value = System.getProperty("cyrono.jwt." + name);
        // Blank values count as unset, and values are trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static long longSetting(String name, long fallback) {
        try {
            // A non-numeric value falls back to the default, e.g. "abc" for access minutes gives
            // 60.
            return Long.parseLong(setting(name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean boolSetting(String name) {
        // Only "true", in any case, enables a flag.
        return Boolean.parseBoolean(setting(name, "false"));
    }

    private static String issuer() { return setting("issuer", "cyrono"); }
    private static String audience() { return setting("audience", "cyrono-app"); }
    /**
     * Upper-cased, so "hs512" selects HS512.
     */
    private static String algorithm() { return setting("algorithm", "HS256").toUpperCase(); }
    /**
     * The default 60 minutes gives 3600 seconds.
     */
    private static long accessExpirySeconds() { return longSetting("access.expire.minutes", 60) * 60L; }
    /**
     * The default 30 days gives 30 * 86400 = 2592000 seconds.
     */
    private static long refreshExpirySeconds() { return longSetting("refresh.expire.days", 30) * 86400L; }
    private static boolean refreshRotation() { return boolSetting("refresh.rotation.enabled"); }
    private static boolean ipValidation() { return boolSetting("ip.validation.enabled"); }

    /**
     * Returns the configured secret.
     *
     * @throws IllegalStateException when {@code cyrono.jwt.secret} is not set
     */
    public static String getJwtSecret() {
        String secret = setting("secret", null);
        // Unlike signingKey, this never falls back to the process key.
        if (secret == null) throw new IllegalStateException("cyrono.jwt.secret is not set");
        return secret;
    }

    /** The configured secret, else the key made once per process. */
    static byte[] signingKey() {
        String secret = setting("secret", null);
        // The secret's UTF-8 bytes are the HMAC key, read per call so a changed property takes
        // effect at once.
        return secret == null ? PROCESS_KEY : secret.getBytes(StandardCharsets.UTF_8);
    }

    private static String macName(String algorithm) {
        return switch (algorithm) {
            case "HS256" -> "HmacSHA256";
            case "HS384" -> "HmacSHA384";
            case "HS512" -> "HmacSHA512";
            // Any other name, including NONE, is rejected here, so signing throws and checks fail
            // for it.
            default -> throw new IllegalStateException("Unsupported JWT algorithm: " + algorithm);
        };
    }

    /** Names the configured algorithm and its MAC; throws when the algorithm is unsupported. */
    public static String getAlgorithmInfo() {
        String algorithm = algorithm();
        return algorithm + " (" + macName(algorithm) + ")";
    }

    /** The active settings, without the secret. */
    public static Object getSecurityInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("issuer", issuer());
        info.put("audience", audience());
        info.put("algorithm", algorithm());
        info.put("accessTokenExpirySeconds", accessExpirySeconds());
        info.put("refreshTokenExpirySeconds", refreshExpirySeconds());
        info.put("refreshRotationEnabled", refreshRotation());
        info.put("ipValidationEnabled", ipValidation());
        // Reports only whether a secret is set, never its value.
        info.put("secretConfigured", setting("secret", null) != null);
        return info;
    }

    // ─── Issue ────────────────────────────────────────────────────────────────

    public static TokenPair generateTokenPair(String userId, String clientIp) {
        // Null or blank ids throw instead of giving a null result.
        if (userId == null || userId.isBlank()) throw new IllegalArgumentException("userId is required");
        long now = Instant.now().getEpochSecond();
        long accessExpiry = accessExpirySeconds();
        // Both tokens share the same issue time and differ in type, expiry and jti.
        String accessToken = sign(claims(userId, clientIp, TYPE_ACCESS, now, now + accessExpiry));
        String refreshToken = sign(claims(userId, clientIp, TYPE_REFRESH, now, now + refreshExpirySeconds()));
        // expiresIn is the access token's lifetime, not the refresh token's.
        return new TokenPair(accessToken, refreshToken, accessExpiry);
    }

    /**
     * Issues a new access token for a valid refresh token, or returns null when the refresh token
     * is invalid, expired or revoked. With rotation enabled the old refresh token is revoked and a
     * new one returned; otherwise the same refresh token is handed back.
     */
    public static TokenPair refreshAccessToken(String refreshToken, String clientIp) {
        // Parsing with the refresh type makes access tokens fail here.
        Parsed parsed = parse(refreshToken, clientIp, TYPE_REFRESH);
        if (parsed.error != null) return null;
        if (refreshRotation()) {
            // The old refresh token stays revoked until its own expiry, after which
            // cleanupRevokedTokens can drop it.
            revokedTokens.put(refreshToken, parsed.expiry);
            return generateTokenPair(parsed.userId, clientIp);
        }
        long now = Instant.now().getEpochSecond();
        long accessExpiry = accessExpirySeconds();
        String accessToken = sign(claims(parsed.userId, clientIp, TYPE_ACCESS, now, now + accessExpiry));
        // Without rotation the refresh token keeps its original expiry, so refreshing never
        // extends a login beyond it.
        return new TokenPair(accessToken, refreshToken, accessExpiry);
    }

    private static Map<String, Object> claims(String userId, String clientIp, String type, long issuedAt, long expiry) {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer());
        claims.put("aud", audience());
        claims.put("sub", userId);
        claims.put("userId", userId);
        claims.put("type", type);
        claims.put("iat", issuedAt);
        claims.put("exp", expiry);
        // A random jti makes every token string unique, even two issued for the same user in the
        // same second, which revocation by exact string relies on.
        claims.put("jti", UUID.randomUUID().toString());
        // IP binding is decided at issue time; with it off, or with a null IP, the token carries
        // no ip claim.
        if (ipValidation() && clientIp != null) claims.put("ip", clientIp);
        return claims;
    }

    private static String sign(Map<String, Object> claims) {
        try {
            String algorithm = algorithm();
            Map<String, Object> header = new LinkedHashMap<>();
            header.put("alg", algorithm);
            header.put("typ", "JWT");
            // The signature covers this exact encoded header.payload string, which signatureValid
            // rebuilds from the token's own parts rather than from re-encoded JSON.
            String data = b64(MAPPER.writeValueAsBytes(header)) + "." + b64(MAPPER.writeValueAsBytes(claims));
            return data + "." + b64(mac(algorithm, data));
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] mac(String algorithm, String data) {
        try {
            String macName = macName(algorithm);
            Mac mac = Mac.getInstance(macName);
            mac.init(new SecretKeySpec(signingKey(), macName));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ─── Check ────────────────────────────────────────────────────────────────

    /** Checks an access token: signature, issuer, audience, expiry, revocation and, when enabled, client IP. */
    public static ValidationResult validateToken(String token, String clientIp) {
        Parsed parsed = parse(token, clientIp, TYPE_ACCESS);
        // Only successful checks carry a user id.
        return parsed.error == null ? new ValidationResult(true, parsed.userId, "Token is valid")
                : new ValidationResult(false, null, parsed.error);
    }

    /** True when the token's payload carries an {@code exp} in the past; the signature is not checked. */
    public static boolean isTokenExpired(String token) {
        // An unreadable token or one without a numeric exp counts as not expired.
        Map<String, Object> payload = payload(token);
        Long expiry = payload == null ? null : asLong(payload.get("exp"));
        return expiry != null && expiry <= Instant.now().getEpochSecond();
    }

    /** Revokes a token with a valid signature until its expiry; false for tokens that don't verify. */
    public static boolean revokeToken(String token) {
        // Only strings that verify against the current key enter the map.
        if (!signatureValid(token)) return false;
        Long expiry = asLong(payload(token).get("exp"));
        // A verified token without a numeric exp is stored with Long.MAX_VALUE, which cleanup
        // never removes.
        revokedTokens.put(token, expiry == null ? Long.MAX_VALUE : expiry);
        return true;
    }

    /** Drops revoked tokens that have expired anyway. */
    public static void cleanupRevokedTokens() {
        long now = Instant.now().getEpochSecond();
        // Removing through the values view deletes whole entries; an entry expiring exactly now is
        // dropped, matching parse, which treats exp <= now as expired.
        revokedTokens.values().removeIf(expiry -> expiry <= now);
    }

    /**
     * Checks run in a fixed order and the first failure names the error; e.g. a revoked token that
     * has also expired reports "Token expired".
     */
    private static Parsed parse(String token, String clientIp, String expectedType) {
        if (token == null || token.isBlank()) return Parsed.error("Token is missing");
        if (!signatureValid(token)) return Parsed.error("Invalid token signature");
        Map<String, Object> payload = payload(token);
        if (payload == null) return Parsed.error("Malformed token");
        Long expiry = asLong(payload.get("exp"));
        // A missing or non-numeric exp is reported as expired.
        if (expiry == null || expiry <= Instant.now().getEpochSecond()) return Parsed.error("Token expired");
        if (!issuer().equals(payload.get("iss"))) return Parsed.error("Invalid token issuer");
        if (!audience().equals(payload.get("aud"))) return Parsed.error("Invalid token audience");
        if (!expectedType.equals(payload.get("type"))) return Parsed.error("Invalid token type");
        // Only this exact string fails; other tokens of the same user are unaffected.
        if (revokedTokens.containsKey(token)) return Parsed.error("Token has been revoked");
        // Only tokens that carry an ip claim are bound, so tokens issued while binding was off
        // still pass after it is turned on.
        if (ipValidation() && payload.get("ip") != null && !payload.get("ip").equals(clientIp)) {
            return Parsed.error("Token client IP mismatch");
        }
        // userId is preferred, and sub is used when it is absent.
        Object userId = payload.get("userId") != null ? payload.get("userId") : payload.get("sub");
        if (userId == null) return Parsed.error("Token has no subject");
        Parsed parsed = new Parsed();
        parsed.userId = userId.toString();
        parsed.expiry = expiry;
        return parsed;
    }

    private static boolean signatureValid(String token) {
        if (token == null) return false;
        // The -1 limit keeps trailing empty parts, so "a.b." splits into three with an empty
        // signature instead of two.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) return false;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> header = MAPPER.readValue(Base64.getUrlDecoder().decode(parts[0]), Map.class);
            String algorithm = algorithm();
            // The header's alg must equal the configured algorithm, so a token naming another one
            // or none fails before any MAC is computed.
            if (!algorithm.equals(header.get("alg"))) return false;
            byte[] expected = mac(algorithm, parts[0] + "." + parts[1]);
            // MessageDigest.isEqual compares without stopping at the first differing byte.
            return MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]));
        } catch (Exception e) {
            // Bad base64, bad JSON, a non-object header or an unsupported algorithm all end here
            // as an invalid signature.
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> payload(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            return MAPPER.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static Long asLong(Object value) {
        // Jackson may give Integer or Long for a number; a string exp yields null.
        return value instanceof Number number ? number.longValue() : null;
    }

    private static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * A null error means success, with userId and expiry set.
     */
    private static final class Parsed {
        String error;
        String userId;
        /**
         * Epoch seconds from the exp claim.
         */
        long expiry;

        static Parsed error(String message) {
            Parsed parsed = new Parsed();
            parsed.error = message;
            return parsed;
        }
    }

    /** An access token, its refresh token and the access token's lifetime in seconds. */
    public static final class TokenPair {
        private final String accessToken;
        private final String refreshToken;
        private final long expiresIn;

        TokenPair(String accessToken, String refreshToken, long expiresIn) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
        }

        public String getAccessToken() { return accessToken; }
        public String getRefreshToken() { return refreshToken; }
        public long getExpiresIn() { return expiresIn; }
    }

    /** The outcome of a token check; the message contains "expired" for expired tokens. */
    public static final class ValidationResult {
        private final boolean valid;
        private final String userId;
        private final String message;

        ValidationResult(boolean valid, String userId, String message) {
            this.valid = valid;
            this.userId = userId;
            this.message = message;
        }

        public boolean isValid() { return valid; }
        public String getUserId() { return userId; }
        public String getMessage() { return message; }
    }
}
