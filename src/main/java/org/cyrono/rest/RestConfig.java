/*
 * Builds the server's settings in one pass. load picks a properties resource or file, then asks a
 * resolver for every setting field. Each resolver checks the process environment first, then a JVM
 * system property with the same upper-case name, then the trimmed properties entry, and last the
 * field's initial value. Numbers and booleans that fail to parse fall back to that initial value
 * with a warning instead of throwing. The result is a plain mutable bean: callers read it through
 * getters, can overwrite most fields through setters after loading, and logConfig writes the
 * chosen values to the log.
 */
package org.cyrono.rest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings for the REST server, JWT handling, the embedded Cyrono runtime and the database. Each
 * field starts at its default and is replaced by a properties-file value or an environment value.
 * Values are stored as parsed with no range checks, so a minThreads above maxThreads or a negative
 * port passes through unchanged.
 */
public class RestConfig {
    /**
     * Shared by the static helpers and logConfig. Load and parse problems are reported here as
     * warnings rather than thrown to the caller.
     */
    private static final Logger logger = LoggerFactory.getLogger(RestConfig.class);

    private String host = "0.0.0.0";
    private int port = 8080;
    private int minThreads = 8;
    private int maxThreads = 200;
    /**
     * Milliseconds, so the default is 30 seconds.
     */
    private int shutdownTimeoutMs = 30000;
    private boolean productionMode = false;
    private String corsAllowedOrigins = "*";
    private String corsAllowedMethods = "GET, POST, PUT, DELETE, OPTIONS";
    private String corsAllowedHeaders = "Content-Type, Authorization, X-Async";
    private boolean corsAllowCredentials = false;
    /**
     * Seconds, so the default is one hour.
     */
    private int corsMaxAgeSeconds = 3600;
    private int rateLimitPerMinute = 60;
    /**
     * 1024L * 1024 is 1,048,576 bytes, one mebibyte. The field is a long, so resolveLong can
     * accept limits above Integer.MAX_VALUE.
     */
    private long maxPayloadBytes = 1024L * 1024;
    private String jwtSecret = "";
    private String jwtIssuer = "cyrono";
    private String jwtAudience = "cyrono-app";
    private String jwtAlgorithm = "HS256";
    private int jwtAccessExpireMinutes = 60;
    private int jwtRefreshExpireDays = 30;
    private boolean jwtRefreshRotationEnabled = false;
    private boolean jwtIpValidationEnabled = false;
    private boolean jwtAuditEnabled = true;
    private boolean jwtDebugLogging = false;
    private boolean jwtRateLimitEnabled = false;
    private int jwtRateLimitRequestsPerMinute = 60;
    private String cyronoRuntime = "./runtime";
    private String cyronoConf = "conf/CyronoDevConf.xml";
    private boolean cyronoRestOnly = true;
    /**
     * Component paths kept as one comma-separated string. Nothing in this class splits it.
     */
    private String cyronoComponents = "component/mantle-udm,component/mantle-usl,component/rest-api";
    /**
     * The default is a file-backed H2 database under ./runtime, the same directory the
     * cyronoRuntime default points at.
     */
    private String dbUrl = "jdbc:h2:file:./runtime/db/h2/cyrono_default";
    private String dbUsername = "sa";
    private String dbPassword = "";
    private int dbPoolSize = 10;
    /**
     * Hosts outside the program; blank keeps the conf's search cluster url and the public maps
     * host. LightweightBootstrap hands them on to the clients that call them.
     */
    private String elasticUrl = "";
    private String googleMapsUrl = "";

    /**
     * Bad values and missing sources only produce warnings. Each resolve call gets the field's
     * current value as its fallback, and at this point that is still the initializer. The calls
     * are therefore independent, and their order does not matter.
     */
    public static RestConfig load(String propertiesPath) {
        // A null or blank argument falls back to application.properties, which loadProperties then
        // looks for on the classpath first.
        String effectivePath = (propertiesPath == null || propertiesPath.isBlank()) ? "application.properties" : propertiesPath;

        // new RestConfig() runs the field initializers, which supply the defaults passed back into
        // every resolve call below.
        RestConfig config = new RestConfig();
        // props is empty when neither source was found. Every lookup then falls through to the
        // environment tier or the default.
        Properties props = loadProperties(effectivePath);

        // Environment variables take precedence over properties.
        config.host = resolveString(props, "rest.api.host", "REST_API_HOST", config.host);
        // Example: REST_API_PORT=9090 in the environment beats rest.api.port=8081 in the file.
        // REST_API_PORT=abc yields 8080 with a warning, and the file value is never consulted.
        config.port = resolveInt(props, "rest.api.port", "REST_API_PORT", config.port);
        config.minThreads = resolveInt(props, "rest.api.min.threads", "REST_API_MIN_THREADS", config.minThreads);
        config.maxThreads = resolveInt(props, "rest.api.max.threads", "REST_API_MAX_THREADS", config.maxThreads);
        config.shutdownTimeoutMs = resolveInt(props, "rest.api.shutdown.timeout", "REST_API_SHUTDOWN_TIMEOUT", config.shutdownTimeoutMs);
        config.productionMode = resolveBool(props, "rest.api.production.mode", "REST_API_PRODUCTION_MODE", config.productionMode);

        config.corsAllowedOrigins = resolveString(props, "rest.api.cors.origins", "REST_API_CORS_ORIGINS", config.corsAllowedOrigins);
        config.corsAllowedMethods = resolveString(props, "rest.api.cors.methods", "REST_API_CORS_METHODS", config.corsAllowedMethods);
        config.corsAllowedHeaders = resolveString(props, "rest.api.cors.headers", "REST_API_CORS_HEADERS", config.corsAllowedHeaders);
        config.corsAllowCredentials = resolveBool(props, "rest.api.cors.allow.credentials", "REST_API_CORS_ALLOW_CREDENTIALS", config.corsAllowCredentials);
        config.corsMaxAgeSeconds = resolveInt(props, "rest.api.cors.max.age", "REST_API_CORS_MAX_AGE", config.corsMaxAgeSeconds);
        config.rateLimitPerMinute = resolveInt(props, "rest.api.rate.limit", "REST_API_RATE_LIMIT", config.rateLimitPerMinute);
        // Only maxPayloadBytes goes through resolveLong. For the int settings, a value such as
        // 3000000000 overflows Integer.parseInt and is replaced by the default.
        config.maxPayloadBytes = resolveLong(props, "rest.api.max.payload.bytes", "REST_API_MAX_PAYLOAD_BYTES", config.maxPayloadBytes);

        config.jwtSecret = resolveString(props, "rest.api.jwt.secret", "REST_API_JWT_SECRET", config.jwtSecret);
        config.jwtIssuer = resolveString(props, "rest.api.jwt.issuer", "REST_API_JWT_ISSUER", config.jwtIssuer);
        config.jwtAudience = resolveString(props, "rest.api.jwt.audience", "REST_API_JWT_AUDIENCE", config.jwtAudience);
        config.jwtAlgorithm = resolveString(props, "rest.api.jwt.algorithm", "REST_API_JWT_ALGORITHM", config.jwtAlgorithm);
        config.jwtAccessExpireMinutes = resolveInt(props, "rest.api.jwt.access.expire.minutes", "REST_API_JWT_ACCESS_EXPIRE_MINUTES", config.jwtAccessExpireMinutes);
        config.jwtRefreshExpireDays = resolveInt(props, "rest.api.jwt.refresh.expire.days", "REST_API_JWT_REFRESH_EXPIRE_DAYS", config.jwtRefreshExpireDays);
        config.jwtRefreshRotationEnabled = resolveBool(props, "rest.api.jwt.refresh.rotation.enabled", "REST_API_JWT_REFRESH_ROTATION_ENABLED", config.jwtRefreshRotationEnabled);
        config.jwtIpValidationEnabled = resolveBool(props, "rest.api.jwt.ip.validation.enabled", "REST_API_JWT_IP_VALIDATION_ENABLED", config.jwtIpValidationEnabled);
        config.jwtAuditEnabled = resolveBool(props, "rest.api.jwt.audit.enabled", "REST_API_JWT_AUDIT_ENABLED", config.jwtAuditEnabled);
        config.jwtDebugLogging = resolveBool(props, "rest.api.jwt.debug.logging", "REST_API_JWT_DEBUG_LOGGING", config.jwtDebugLogging);
        config.jwtRateLimitEnabled = resolveBool(props, "rest.api.jwt.rate.limit.enabled", "REST_API_JWT_RATE_LIMIT_ENABLED", config.jwtRateLimitEnabled);
        config.jwtRateLimitRequestsPerMinute = resolveInt(props, "rest.api.jwt.rate.limit.rpm", "REST_API_JWT_RATE_LIMIT_RPM", config.jwtRateLimitRequestsPerMinute);

        config.cyronoRuntime = resolveString(props, "cyrono.runtime", "CYRONO_RUNTIME", config.cyronoRuntime);
        config.cyronoConf = resolveString(props, "cyrono.conf", "CYRONO_CONF", config.cyronoConf);
        config.cyronoRestOnly = resolveBool(props, "cyrono.rest.only", "CYRONO_REST_ONLY", config.cyronoRestOnly);
        config.cyronoComponents = resolveString(props, "cyrono.components", "CYRONO_COMPONENTS", config.cyronoComponents);

        config.dbUrl = resolveString(props, "db.url", "DB_URL", config.dbUrl);
        config.dbUsername = resolveString(props, "db.username", "DB_USERNAME", config.dbUsername);
        config.dbPassword = resolveString(props, "db.password", "DB_PASSWORD", config.dbPassword);
        config.dbPoolSize = resolveInt(props, "db.pool.size", "DB_POOL_SIZE", config.dbPoolSize);

        config.elasticUrl = resolveString(props, "elastic.url", "ELASTIC_URL", config.elasticUrl);
        config.googleMapsUrl = resolveString(props, "google.maps.url", "GOOGLE_MAPS_URL", config.googleMapsUrl);

        return config;
    }

    /**
     * Logs the resolved settings at info level over several lines. jwtSecret and dbPassword are
     * the only fields not passed to the logger; every other field is printed as stored.
     */
    public void logConfig() {
        logger.info("REST API Configuration:");
        logger.info("  host={}, port={}", host, port);
        logger.info("  threads: min={}, max={}", minThreads, maxThreads);
        logger.info("  shutdownTimeout={}ms, productionMode={}", shutdownTimeoutMs, productionMode);
        logger.info("  corsOrigins={}, corsMethods={}, corsAllowCredentials={}, corsMaxAge={}s", corsAllowedOrigins, corsAllowedMethods, corsAllowCredentials, corsMaxAgeSeconds);
        logger.info("  corsHeaders={}, rateLimit={}/min", corsAllowedHeaders, rateLimitPerMinute);
        logger.info("  maxPayload={} bytes", maxPayloadBytes);
        logger.info("  jwt.issuer={}, jwt.audience={}, jwt.algorithm={}", jwtIssuer, jwtAudience, jwtAlgorithm);
        logger.info("  jwt.accessExpire={}m, jwt.refreshExpire={}d, jwt.refreshRotation={}", jwtAccessExpireMinutes, jwtRefreshExpireDays, jwtRefreshRotationEnabled);
        logger.info("  jwt.ipValidation={}, jwt.audit={}, jwt.debug={}, jwt.rateLimit={}, jwt.rateLimitRpm={}",
                jwtIpValidationEnabled, jwtAuditEnabled, jwtDebugLogging, jwtRateLimitEnabled, jwtRateLimitRequestsPerMinute);
        logger.info("  cyrono.runtime={}, cyrono.conf={}, cyrono.rest.only={}", cyronoRuntime, cyronoConf, cyronoRestOnly);
        logger.info("  cyrono.components={}", cyronoComponents);
        logger.info("  db.url={}, db.username={}, db.pool.size={}", dbUrl, dbUsername, dbPoolSize);
        logger.info("  elastic.url={}, google.maps.url={}", elasticUrl, googleMapsUrl);
    }

    /**
     * Getters return the values fixed by load or by a later setter. None re-reads the environment,
     * so environment changes after load are not seen.
     */
    public String getHost() { return host; }
    public int getPort() { return port; }
    public int getMinThreads() { return minThreads; }
    public int getMaxThreads() { return maxThreads; }
    public int getShutdownTimeoutMs() { return shutdownTimeoutMs; }
    public boolean isProductionMode() { return productionMode; }
    public String getCorsAllowedOrigins() { return corsAllowedOrigins; }
    public String getCorsAllowedMethods() { return corsAllowedMethods; }
    public String getCorsAllowedHeaders() { return corsAllowedHeaders; }
    public boolean isCorsAllowCredentials() { return corsAllowCredentials; }
    public int getCorsMaxAgeSeconds() { return corsMaxAgeSeconds; }
    public int getRateLimitPerMinute() { return rateLimitPerMinute; }
    public long getMaxPayloadBytes() { return maxPayloadBytes; }

    public String getJwtSecret() { return jwtSecret; }
    public String getJwtIssuer() { return jwtIssuer; }
    public String getJwtAudience() { return jwtAudience; }
    public String getJwtAlgorithm() { return jwtAlgorithm; }
    public int getJwtAccessExpireMinutes() { return jwtAccessExpireMinutes; }
    public int getJwtRefreshExpireDays() { return jwtRefreshExpireDays; }
    public boolean isJwtRefreshRotationEnabled() { return jwtRefreshRotationEnabled; }
    public boolean isJwtIpValidationEnabled() { return jwtIpValidationEnabled; }
    public boolean isJwtAuditEnabled() { return jwtAuditEnabled; }
    public boolean isJwtDebugLogging() { return jwtDebugLogging; }
    public boolean isJwtRateLimitEnabled() { return jwtRateLimitEnabled; }
    public int getJwtRateLimitRequestsPerMinute() { return jwtRateLimitRequestsPerMinute; }

    public String getCyronoRuntime() { return cyronoRuntime; }
    public String getCyronoConf() { return cyronoConf; }
    public boolean isCyronoRestOnly() { return cyronoRestOnly; }
    public String getCyronoComponents() { return cyronoComponents; }

    public String getDbUrl() { return dbUrl; }
    public String getDbUsername() { return dbUsername; }
    public String getDbPassword() { return dbPassword; }
    public int getDbPoolSize() { return dbPoolSize; }

    public String getElasticUrl() { return elasticUrl; }
    public String getGoogleMapsUrl() { return googleMapsUrl; }

    /**
     * Setters overwrite a field without validation and do not re-run resolution, so a later
     * setPort replaces whatever the environment or file supplied. elasticUrl and googleMapsUrl
     * have getters only, so load is the only place they are set.
     */
    public void setHost(String host) { this.host = host; }
    public void setPort(int port) { this.port = port; }
    public void setMinThreads(int minThreads) { this.minThreads = minThreads; }
    public void setMaxThreads(int maxThreads) { this.maxThreads = maxThreads; }
    public void setShutdownTimeoutMs(int shutdownTimeoutMs) { this.shutdownTimeoutMs = shutdownTimeoutMs; }
    public void setProductionMode(boolean productionMode) { this.productionMode = productionMode; }
    public void setCorsAllowedOrigins(String corsAllowedOrigins) { this.corsAllowedOrigins = corsAllowedOrigins; }
    public void setCorsAllowedMethods(String corsAllowedMethods) { this.corsAllowedMethods = corsAllowedMethods; }
    public void setCorsAllowedHeaders(String corsAllowedHeaders) { this.corsAllowedHeaders = corsAllowedHeaders; }
    public void setCorsAllowCredentials(boolean corsAllowCredentials) { this.corsAllowCredentials = corsAllowCredentials; }
    public void setCorsMaxAgeSeconds(int corsMaxAgeSeconds) { this.corsMaxAgeSeconds = corsMaxAgeSeconds; }
    public void setRateLimitPerMinute(int rateLimitPerMinute) { this.rateLimitPerMinute = rateLimitPerMinute; }
    public void setMaxPayloadBytes(long maxPayloadBytes) { this.maxPayloadBytes = maxPayloadBytes; }

    public void setJwtSecret(String jwtSecret) { this.jwtSecret = jwtSecret; }
    public void setJwtIssuer(String jwtIssuer) { this.jwtIssuer = jwtIssuer; }
    public void setJwtAudience(String jwtAudience) { this.jwtAudience = jwtAudience; }
    public void setJwtAlgorithm(String jwtAlgorithm) { this.jwtAlgorithm = jwtAlgorithm; }
    public void setJwtAccessExpireMinutes(int jwtAccessExpireMinutes) { this.jwtAccessExpireMinutes = jwtAccessExpireMinutes; }
    public void setJwtRefreshExpireDays(int jwtRefreshExpireDays) { this.jwtRefreshExpireDays = jwtRefreshExpireDays; }
    public void setJwtRefreshRotationEnabled(boolean jwtRefreshRotationEnabled) { this.jwtRefreshRotationEnabled = jwtRefreshRotationEnabled; }
    public void setJwtIpValidationEnabled(boolean jwtIpValidationEnabled) { this.jwtIpValidationEnabled = jwtIpValidationEnabled; }
    public void setJwtAuditEnabled(boolean jwtAuditEnabled) { this.jwtAuditEnabled = jwtAuditEnabled; }
    public void setJwtDebugLogging(boolean jwtDebugLogging) { this.jwtDebugLogging = jwtDebugLogging; }
    public void setJwtRateLimitEnabled(boolean jwtRateLimitEnabled) { this.jwtRateLimitEnabled = jwtRateLimitEnabled; }
    public void setJwtRateLimitRequestsPerMinute(int jwtRateLimitRequestsPerMinute) { this.jwtRateLimitRequestsPerMinute = jwtRateLimitRequestsPerMinute; }

    public void setCyronoRuntime(String cyronoRuntime) { this.cyronoRuntime = cyronoRuntime; }
    public void setCyronoConf(String cyronoConf) { this.cyronoConf = cyronoConf; }
    public void setCyronoRestOnly(boolean cyronoRestOnly) { this.cyronoRestOnly = cyronoRestOnly; }
    public void setCyronoComponents(String cyronoComponents) { this.cyronoComponents = cyronoComponents; }

    public void setDbUrl(String dbUrl) { this.dbUrl = dbUrl; }
    public void setDbUsername(String dbUsername) { this.dbUsername = dbUsername; }
    public void setDbPassword(String dbPassword) { this.dbPassword = dbPassword; }
    public void setDbPoolSize(int dbPoolSize) { this.dbPoolSize = dbPoolSize; }

    /**
     * Uses at most one source: a classpath resource, or else a file on disk. The returned object
     * is never null, so load needs no null check.
     */
    private static Properties loadProperties(String propertiesPath) {
        Properties props = new Properties();
        boolean loaded = false;

        // ClassLoader resource names take no leading slash, so "/app.properties" is looked up as
        // "app.properties" on the classpath. The file fallback below still uses the original,
        // absolute path.
        String resourcePath = propertiesPath.startsWith("/") ? propertiesPath.substring(1) : propertiesPath;
        // getResourceAsStream returns null when the resource is absent, and try-with-resources
        // accepts a null resource without closing anything.
        try (InputStream classpathStream = RestConfig.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (classpathStream != null) {
                props.load(classpathStream);
                loaded = true;
                logger.info("Loaded configuration from classpath resource '{}'", resourcePath);
            }
        } catch (IOException e) {
            // A read error leaves loaded false, so the file fallback is still tried with the same
            // path.
            logger.warn("Failed loading classpath resource '{}': {}", resourcePath, e.getMessage());
        }

        // The file path is only resolved when the classpath lookup found nothing.
        Path path;
        // Because && short-circuits, the assignment to path runs only when !loaded is true, and
        // path is definitely assigned inside the block. A relative path resolves against the
        // process working directory.
        if (!loaded && Files.exists(path = Paths.get(propertiesPath))) {
            try (InputStream fileStream = Files.newInputStream(path)) {
                props.load(fileStream);
                loaded = true;
                logger.info("Loaded configuration from file '{}'", path.toAbsolutePath());
            } catch (IOException e) {
                // A failed file read also leaves loaded false, so the not-found warning below is
                // logged as well.
                logger.warn("Failed loading properties file '{}': {}", path.toAbsolutePath(), e.getMessage());
            }
        }

        if (!loaded) {
            logger.warn("Configuration '{}' not found; using defaults and environment variables", propertiesPath);
        }

        return props;
    }

    private static String resolveString(Properties props, String propertyKey, String envKey, String defaultValue) {
        String envValue = env(envKey);
        if (envValue != null) {
            return envValue;
        }

        String propertyValue = trimToNull(props.getProperty(propertyKey));
        return propertyValue != null ? propertyValue : defaultValue;
    }

    /**
     * Same tier order as resolveString, but an unparsable value ends the search: the default is
     * returned, not the next tier. Example: REST_API_MIN_THREADS=ten with rest.api.min.threads=4
     * in the file gives 8, not 4.
     */
    private static int resolveInt(Properties props, String propertyKey, String envKey, int defaultValue) {
        String envValue = env(envKey);
        if (envValue != null) {
            return parseInt(envValue, defaultValue, envKey);
        }

        String propertyValue = trimToNull(props.getProperty(propertyKey));
        if (propertyValue != null) {
            return parseInt(propertyValue, defaultValue, propertyKey);
        }

        return defaultValue;
    }

    /**
     * Mirrors resolveInt with long parsing. It is called only for maxPayloadBytes.
     */
    private static long resolveLong(Properties props, String propertyKey, String envKey, long defaultValue) {
        String envValue = env(envKey);
        if (envValue != null) {
            return parseLong(envValue, defaultValue, envKey);
        }

        String propertyValue = trimToNull(props.getProperty(propertyKey));
        if (propertyValue != null) {
            return parseLong(propertyValue, defaultValue, propertyKey);
        }

        return defaultValue;
    }

    /**
     * Mirrors resolveInt for booleans. Example: REST_API_PRODUCTION_MODE=yes with
     * rest.api.production.mode=true yields false, because a bad environment value stops the search
     * before the file is read.
     */
    private static boolean resolveBool(Properties props, String propertyKey, String envKey, boolean defaultValue) {
        String envValue = env(envKey);
        if (envValue != null) {
            return parseBool(envValue, defaultValue, envKey);
        }

        String propertyValue = trimToNull(props.getProperty(propertyKey));
        if (propertyValue != null) {
            return parseBool(propertyValue, defaultValue, propertyKey);
        }

        return defaultValue;
    }

    /**
     * The environment tier has two parts: a process environment variable, and, when that is unset
     * or blank, a JVM system property with the same upper-case key, such as -DREST_API_PORT=9090.
     * The dotted file keys are never looked up as system properties.
     */
    private static String env(String key) {
        String envValue = trimToNull(System.getenv(key));
        if (envValue != null) {
            return envValue;
        }
        return trimToNull(System.getProperty(key));
    }

    /**
     * Collapses null, empty and whitespace-only text to null so every caller treats them alike as
     * unset. Any other text is returned without its surrounding whitespace.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Integer.parseInt accepts an optional sign and decimal digits only. Inputs such as "8_080",
     * "1e3" or 2147483648 throw, and the default is returned with the key and raw text in the
     * warning.
     */
    private static int parseInt(String value, int defaultValue, String key) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("Invalid integer for '{}': '{}', using default {}", key, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Same rules as parseInt over the long range. "2MB" is rejected, so a payload limit must be a
     * plain byte count, such as 2097152 for two mebibytes.
     */
    private static long parseLong(String value, long defaultValue, String key) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("Invalid long for '{}': '{}', using default {}", key, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Only true and false, in any letter case, are accepted. Values such as 1, yes or on log a
     * warning and return the default.
     */
    private static boolean parseBool(String value, boolean defaultValue, String key) {
        String normalized = value.trim().toLowerCase();
        if ("true".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized)) {
            return false;
        }
        logger.warn("Invalid boolean for '{}': '{}', using default {}", key, value, defaultValue);
        return defaultValue;
    }
}
