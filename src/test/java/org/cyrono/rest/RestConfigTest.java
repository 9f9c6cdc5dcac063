/*
 * Tests how RestConfig.load layers three sources: built-in defaults, a properties file written
 * into a JUnit temporary directory, and system properties named like environment variables, which
 * override the file.
 */
package org.cyrono.rest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class RestConfigTest {
    @TempDir Path dir;

    @AfterEach
    void clearOverrides() {
        // System properties are shared by the whole JVM, so overrides set by one test are removed
        // here before another test, or another class, can see them.
        System.clearProperty("REST_API_PORT");
        System.clearProperty("REST_API_CORS_ALLOW_CREDENTIALS");
    }

    private RestConfig loadFile(String text) throws Exception {
        Path file = dir.resolve("test-app.properties");
        Files.writeString(file, text);
        return RestConfig.load(file.toString());
    }

    @Test
    void fileValuesOverrideDefaultsAndUnsetKeysKeepDefaults() throws Exception {
        // The issuer key is present with only spaces, which must not replace the default.
        RestConfig config = loadFile("rest.api.port=9091\ndb.url=jdbc:h2:mem:cfg\nrest.api.jwt.issuer=  \n");
        assertEquals(9091, config.getPort());
        assertEquals("jdbc:h2:mem:cfg", config.getDbUrl());
        assertEquals("cyrono", config.getJwtIssuer(), "a blank value counts as unset");
        assertEquals("component/mantle-udm,component/mantle-usl,component/rest-api", config.getCyronoComponents());
    }

    @Test
    void environmentNameOverridesFileAndBadValuesFallBackToTheDefault() throws Exception {
        System.setProperty("REST_API_PORT", "9092");
        assertEquals(9092, loadFile("rest.api.port=9091\n").getPort());
        System.setProperty("REST_API_PORT", "abc");
        // The fallback skips the file's 9091 and goes to the built-in default, so a bad override
        // hides a good file value.
        assertEquals(8080, loadFile("rest.api.port=9091\n").getPort(), "unparsable override gives the built-in default");
        System.setProperty("REST_API_CORS_ALLOW_CREDENTIALS", "yes");
        // "yes" is not read as true, so the override gives false and still beats the file's true.
        assertFalse(loadFile("rest.api.cors.allow.credentials=true\n").isCorsAllowCredentials());
    }

    @Test
    void missingFileGivesDefaults() {
        // No file is created at this path, so every getter must come from the defaults alone.
        RestConfig config = RestConfig.load(dir.resolve("absent.properties").toString());
        assertEquals(8080, config.getPort());
        assertEquals(1024L * 1024, config.getMaxPayloadBytes());
    }
}
