// Stand-in (not project code): replaces the desktop host program's step that creates the isolated flower demo runtime.
package demo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the desktop host program's "create the isolated flower demo environment" step,
 * which the host (not part of this build) does before it starts the suite on that environment.
 * It prepares a runtime directory the program accepts as the isolated demo runtime
 * (org.cyrono.rest.service.SuiteDemoEnvironment): a copy of the source runtime's conf/,
 * framework/ and component/ with the conf's datasource pointing at db/h2/magicball_flower_demo
 * inside it, a fresh suite identity file, and the marker file naming that identity.
 * <p>
 * Start the program on it with CYRONO_RUNTIME=&lt;dir&gt; and
 * DB_URL=jdbc:h2:file:&lt;dir&gt;/db/h2/magicball_flower_demo; the database is made at start.
 * Command line: {@code java -cp <jar> stubs/demo/DemoEnvironmentStub.java <source runtime> <target dir>}.
 */
public final class DemoEnvironmentStub {
    public static final String MARKER_FILE = "magicball-demo-environment.json";
    public static final String IDENTITY_FILE = "magicball-suite-instance.id";
    public static final String DATABASE_NAME = "magicball_flower_demo";

    private DemoEnvironmentStub() {}

    /** Prepares the demo runtime in target (made if absent) from source and returns its instance id. */
    public static String prepare(Path source, Path target) throws IOException {
        Files.createDirectories(target);
        for (String part : List.of("conf", "framework", "component")) copy(source.resolve(part), target.resolve(part));
        Path conf = target.resolve("conf/CyronoDevConf.xml");
        Files.writeString(conf, Files.readString(conf).replace("/db/h2/cyrono_default", "/db/h2/" + DATABASE_NAME));
        Files.createDirectories(target.resolve("db/h2"));
        String instanceId = UUID.randomUUID().toString();
        Files.writeString(target.resolve(IDENTITY_FILE), instanceId + "\n");
        Map<String, Object> marker = new LinkedHashMap<>();
        marker.put("schemaVersion", "magicball.demo-environment/v1");
        marker.put("purpose", "flower-supply-chain");
        marker.put("templateId", "flower-supply-chain.case-01/v1");
        marker.put("instanceId", instanceId);
        Files.writeString(target.resolve(MARKER_FILE), new ObjectMapper().writeValueAsString(marker));
        return instanceId;
    }

    /** The H2 url of the demo database inside a prepared runtime. */
    public static String databaseUrl(Path target) {
        return "jdbc:h2:file:" + target.toAbsolutePath().normalize().resolve("db/h2/" + DATABASE_NAME);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            paths.forEach(path -> {
                try {
                    Path destination = to.resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path)) Files.createDirectories(destination);
                    else Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: DemoEnvironmentStub <source runtime> <target dir>");
            System.exit(2);
        }
        Path target = Path.of(args[1]);
        System.out.println("instanceId=" + prepare(Path.of(args[0]), target));
        System.out.println("CYRONO_RUNTIME=" + target.toAbsolutePath().normalize());
        System.out.println("DB_URL=" + databaseUrl(target));
    }
}
