/*
 * Keeps a random UUID in magicball-suite-instance.id inside the runtime directory and derives a
 * scope string from it. It also reads the build version from packaged Maven metadata. loadOrCreate
 * writes the file on first use, and after that it only reads and validates it.
 */
package org.cyrono.rest.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.UUID;

/** Persistent instance identity for one suite runtime. */
public final class SuiteInstanceIdentity {
  private SuiteInstanceIdentity() {}

  public static String executionScope(String instanceId) {
    // Parsing rejects any non-UUID id; 123e4567-e89b-12d3-a456-426614174000 becomes
    // suite:123e4567e89b12d3a456426614174000.
    return "suite:" + UUID.fromString(instanceId)
        .toString().replace("-", "");
  }

  public static String artifactVersion() throws IOException {
    try (InputStream stream = SuiteInstanceIdentity.class
        .getResourceAsStream(
            "/META-INF/maven/org.cyrono.poc/app/pom.properties")) {
      if (stream == null) {
        throw new IOException("Suite artifact version metadata is missing");
      }
      Properties metadata = new Properties();
      metadata.load(stream);
      String version = metadata.getProperty("version", "").trim();
      if (version.isEmpty()) {
        throw new IOException("Suite artifact version metadata is empty");
      }
      return version;
    }
  }

  /**
   * synchronized covers threads in this JVM, and the exclusive file lock also serializes other
   * processes that open the same file.
   */
  public static synchronized String loadOrCreate(Path runtime) throws IOException {
    Path directory = runtime.toAbsolutePath().normalize();
    Files.createDirectories(directory);
    Path file = directory.resolve("magicball-suite-instance.id");
    try (FileChannel channel = FileChannel.open(file,
        StandardOpenOption.CREATE, StandardOpenOption.READ,
        StandardOpenOption.WRITE); FileLock ignored = channel.lock()) {
      // More than 128 bytes is refused before any read, which also bounds the int cast below.
      if (channel.size() > 128) {
        throw new IOException("Invalid suite instance identity file");
      }
      if (channel.size() <= 0) {
        String identity = UUID.randomUUID().toString();
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(identity + "\n");
        while (bytes.hasRemaining()) channel.write(bytes);
        // Content and metadata are forced to disk before the new identity is returned.
        channel.force(true);
        return identity;
      }

      ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
      while (bytes.hasRemaining() && channel.read(bytes) >= 0) {}
      String identity = new String(bytes.array(), StandardCharsets.UTF_8).trim();
      try {
        // After trimming, only the canonical lowercase form is accepted; uppercase letters or an
        // unpadded form parse but fail this equality check.
        if (!UUID.fromString(identity).toString().equals(identity)) {
          throw new IllegalArgumentException();
        }
        return identity;
      } catch (IllegalArgumentException error) {
        throw new IOException(
            "Invalid suite instance identity; restore the original identity before startup",
            error);
      }
    }
  }
}
