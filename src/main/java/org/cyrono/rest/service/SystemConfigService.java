/*
 * Reads and updates a fixed set of six keys in a Java properties file. Each public call gets an
 * execution context and switches authorization off for the work. In finally it calls enableAuthz
 * only if the disable call returned false, then destroys the context. Reads return every allowed
 * key, with an empty string for absent ones. Updates reject the whole request if any key is not
 * allowed, merge the new values into the loaded file and write it back through a temp file and a
 * move. Failures come back as an error map instead of an exception.
 */
package org.cyrono.rest.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConfigService {

    private static final Logger logger = LoggerFactory.getLogger(SystemConfigService.class);
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path DEFAULT_PROPERTIES_FILE = Path.of("application.properties");
    /**
     * Set.of gives no iteration order, so the order of entries in getConfig output is not fixed.
     */
    private static final Set<String> WHITELIST = Set.of(
            "server.port",
            "server.host",
            "jwt.expiration",
            "jwt.refresh.expiration",
            "cors.allowed.origins",
            "log.level"
    );

    private final ExecutionContextFactory ecf;
    private final Path propertiesFile;

    public SystemConfigService(ExecutionContextFactory ecf) {
        this(ecf, DEFAULT_PROPERTIES_FILE);
    }

    public SystemConfigService(ExecutionContextFactory ecf, Path propertiesFile) {
        this.ecf = ecf;
        // A null path falls back to the default file.
        this.propertiesFile = propertiesFile != null ? propertiesFile : DEFAULT_PROPERTIES_FILE;
    }

    public Map<String, Object> getConfig() {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            Properties props = loadProperties();
            List<Map<String, String>> configs = new ArrayList<>();
            for (String key : WHITELIST) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("key", key);
                // An absent key reads as "", so absent and empty values look the same to callers.
                item.put("value", props.getProperty(key, ""));
                configs.add(item);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("configs", configs);
            return result;
        } catch (Exception e) {
            logger.error("Failed to load system config", e);
            return errorResult("INTERNAL_ERROR", "Failed to load system config: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> updateConfig(Map<String, ?> updates) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // All keys are checked before anything is loaded, so one disallowed key means nothing
            // is written.
            if (updates != null) {
                for (String key : updates.keySet()) {
                    if (!WHITELIST.contains(key)) {
                        return errorResult("FORBIDDEN", "Config key is not allowed: " + key);
                    }
                }
            }
            // The whole file is loaded first, so keys outside the allowed set already in it
            // survive the rewrite; Properties.store does not keep the file's original comments or
            // ordering.
            Properties props = loadProperties();
            if (updates != null) {
                for (Map.Entry<String, ?> entry : updates.entrySet()) {
                    // A null value is stored as an empty string, not removed.
                    props.setProperty(entry.getKey(), entry.getValue() != null ? String.valueOf(entry.getValue()) : "");
                }
            }
            // A null or empty update map still rewrites the file.
            persistProperties(props);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            return result;
        } catch (Exception e) {
            logger.error("Failed to update system config", e);
            return errorResult("INTERNAL_ERROR", "Failed to update system config: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    private Properties loadProperties() throws IOException {
        Properties props = new Properties();
        // A missing file reads as empty, so the first update creates it.
        if (!Files.isRegularFile(propertiesFile)) return props;
        try (InputStream in = Files.newInputStream(propertiesFile)) {
            props.load(in);
        }
        return props;
    }

    private void persistProperties(Properties props) throws IOException {
        // The temp file sits next to the target, e.g. application.properties.tmp, so the move
        // stays on one file system.
        Path tmpFile = propertiesFile.resolveSibling(propertiesFile.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmpFile)) {
            props.store(out, "system-config");
        }
        try {
            Files.move(tmpFile, propertiesFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Used when the file system cannot move atomically; the replace still happens, but not
            // as one step.
            Files.move(tmpFile, propertiesFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Map<String, Object> errorResult(String errorCode, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", errorCode);
        result.put("errorMessage", message);
        return result;
    }
}
