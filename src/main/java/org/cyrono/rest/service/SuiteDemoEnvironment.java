/*
 * Recognizes a reserved demo runtime by a marker file in the runtime directory, and proves that
 * such a runtime is isolated before it is initialized. requireIsolatedDatabase checks the marker's
 * size and JSON fields against the constants and the persistent instance identity. It then
 * requires the transactional connection to be a file-based H2 database at
 * db/h2/magicball_flower_demo under the runtime. Every failure surfaces as IllegalStateException,
 * and on success the instance id is returned.
 */
package org.cyrono.rest.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;

/** Validates the isolated suite runtime owned by a Magic Ball demo environment. */
public final class SuiteDemoEnvironment {
  public static final String MARKER_FILE = "magicball-demo-environment.json";
  public static final String SCHEMA = "magicball.demo-environment/v1";
  public static final String TEMPLATE_ID = "flower-supply-chain.case-01/v1";
  public static final String DATABASE_NAME = "magicball_flower_demo";
  private static final ObjectMapper JSON = new ObjectMapper();

  private SuiteDemoEnvironment() {}

  /**
   * Only existence is checked here, not contents; a null runtime path means the runtime is not
   * reserved.
   */
  public static boolean isReservedRuntime(ExecutionContextFactory ecf) {
    String runtime = ecf.getRuntimePath();
    return runtime != null && Files.exists(
        Path.of(runtime).resolve(MARKER_FILE), LinkOption.NOFOLLOW_LINKS);
  }

  public static String requireIsolatedDatabase(
      ExecutionContextFactory ecf, ExecutionContext ec) {
    try {
      // toRealPath resolves links and fails when the directory is missing, so every later path is
      // built from the real location.
      Path runtime = Path.of(ecf.getRuntimePath()).toRealPath();
      Path marker = runtime.resolve(MARKER_FILE);
      if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
          || Files.size(marker) > 4096) {
        throw new IllegalStateException("需要先从魔球创建独立的城市鲜花演示环境。");
      }
      Map<String, Object> descriptor = JSON.readValue(
          Files.readString(marker),
          new TypeReference<Map<String, Object>>() {});
      Path identityFile = runtime.resolve("magicball-suite-instance.id");
      // This is checked first because loadOrCreate would otherwise write a fresh identity that
      // could never match the marker.
      if (!Files.isRegularFile(identityFile, LinkOption.NOFOLLOW_LINKS)) {
        throw new IllegalStateException("演示环境缺少原始套件身份，请恢复原环境。");
      }
      String instanceId = SuiteInstanceIdentity.loadOrCreate(runtime);
      if (!SCHEMA.equals(descriptor.get("schemaVersion"))
          || !"flower-supply-chain".equals(descriptor.get("purpose"))
          || !TEMPLATE_ID.equals(descriptor.get("templateId"))
          || !instanceId.equals(descriptor.get("instanceId"))) {
        throw new IllegalStateException("演示环境标识不一致，请恢复原环境。");
      }
      Path expected = runtime.resolve("db/h2/" + DATABASE_NAME).toAbsolutePath().normalize();
      try (Connection connection = ec.getEntity().getConnection("transactional")) {
        String url = connection.getMetaData().getURL();
        if (!url.startsWith("jdbc:h2:")) {
          throw new IllegalStateException("演示环境必须使用独立的本地数据库。");
        }
        // Strips options and prefix, e.g. jdbc:h2:file:/r/db/h2/magicball_flower_demo;MODE=X
        // becomes /r/db/h2/magicball_flower_demo.
        String location = url.split(";", 2)[0].replaceFirst("^jdbc:h2:(?:file:)?", "");
        Path actual = Path.of(location).toAbsolutePath().normalize();
        Path databaseFile = Path.of(actual + ".mv.db");
        // Both the configured path and the real path of the .mv.db file must match the expected
        // location, so a link that points elsewhere is refused.
        if (!expected.equals(actual)
            || !Files.isRegularFile(databaseFile, LinkOption.NOFOLLOW_LINKS)
            || !databaseFile.toRealPath().equals(Path.of(expected + ".mv.db"))) {
          throw new IllegalStateException("演示环境数据库与独立目录不一致，已拒绝初始化。");
        }
      }
      return instanceId;
    } catch (IOException | SQLException | IllegalArgumentException error) {
      throw new IllegalStateException("无法确认独立演示环境，请恢复原环境后重试。", error);
    }
  }
}
