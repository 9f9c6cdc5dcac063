/*
 * Loads the framework plus the mantle-udm, mantle-usl and rest-api components with an empty conf
 * file. It then walks every service XML file under framework, mantle-usl and rest-api and checks
 * that each name built from file path, verb and noun resolves through the service facade. The
 * check on each definition depends on its type: entity-auto needs an entity, inline needs actions,
 * java needs a matching static method, and any other type fails. Parameter types must come from a
 * fixed list, and all failures are collected so one run reports every one.
 */
package org.cyrono.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.util.MNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every service defined in the service files under runtime/ (framework, mantle-usl, rest-api) is found
 * through the service facade, and its java class and static method exist.
 */
class ServiceDefinitionsResolveTest {
    /**
     * These are the bare type names accepted; any other type attribute, including a fully
     * qualified class name, is recorded as a failure.
     */
    static final Set<String> PARAMETER_TYPES = Set.of("String", "Integer", "Long", "BigDecimal", "Double",
            "Boolean", "Timestamp", "Date", "Time", "Map", "List", "Object");
    static File runtime;
    static ExecutionContextFactoryImpl ecfi;

    @BeforeAll
    static void start() throws IOException {
        runtime = new File("runtime").getAbsoluteFile();
        // The conf file holds only the root element and is passed as the factory's conf argument.
        Path conf = Files.createTempFile("servicedefs-conf", ".xml");
        Files.writeString(conf, "<cyrono-conf/>");
        System.setProperty("entity_ds_url", "jdbc:h2:mem:service_definitions_resolve_test");
        // The components are listed explicitly so that only these three load alongside the
        // framework.
        System.setProperty("cyrono.components", String.join(",",
                new File(runtime, "component/mantle-udm").getPath(), new File(runtime, "component/mantle-usl").getPath(),
                new File(runtime, "component/rest-api").getPath()));
        ecfi = new ExecutionContextFactoryImpl(runtime.getPath(), conf.toString());
    }

    @AfterAll
    static void stop() {
        // The null check covers a failure in start before the factory was assigned.
        if (ecfi != null) ecfi.destroy();
        System.clearProperty("entity_ds_url");
        System.clearProperty("cyrono.components");
    }

    @Test
    void everyDefinedServiceResolvesToItsJavaMethod() throws IOException {
        ServiceFacadeImpl sfi = ecfi.getServiceFacade();
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (String base : List.of("framework", "component/mantle-usl", "component/rest-api")) {
            Path serviceDir = new File(runtime, base + "/service").toPath();
            // A missing service folder is skipped rather than failed; the count check at the end
            // still catches a walk that finds too few services.
            if (!Files.isDirectory(serviceDir)) continue;
            List<Path> files;
            try (Stream<Path> stream = Files.walk(serviceDir)) {
                files = stream.filter(p -> p.toString().endsWith(".xml")).sorted().toList();
            }
            for (Path file : files) {
                String relative = serviceDir.relativize(file).toString();
                // Drops the four-character .xml suffix and turns separators into dots, so
                // mantle/party/PartyServices.xml becomes mantle.party.PartyServices.
                String path = relative.substring(0, relative.length() - 4).replace(File.separatorChar, '.');
                for (MNode node : MNode.parse(file.toFile()).children("service")) {
                    count++;
                    String name = ServiceDefinition.makeServiceName(path, node.attribute("verb"), node.attribute("noun"));
                    ServiceDefinition sd = sfi.getServiceDefinition(name);
                    if (sd == null) {
                        failed.add(name + ": no definition");
                        continue;
                    }
                    if ("entity-auto".equals(sd.serviceType)) {
                        // An entity-auto definition names its entity by location when one is set,
                        // otherwise by the noun.
                        String entity = sd.location != null ? sd.location : node.attribute("noun");
                        if (ecfi.getEntityFacade().getEntityDefinition(entity) == null) failed.add(name + ": no entity " + entity);
                    } else if ("inline".equals(sd.serviceType)) {
                        if (node.first("actions") == null) failed.add(name + ": inline without actions");
                    } else if (!"java".equals(sd.serviceType)) failed.add(name + ": type " + sd.serviceType);
                    else if (!hasServiceMethod(sd.location, sd.method)) failed.add(name + ": no " + sd.location + "#" + sd.method);
                    for (String parameters : List.of("in-parameters", "out-parameters")) {
                        MNode parametersNode = node.first(parameters);
                        if (parametersNode == null) continue;
                        for (MNode parameter : parametersNode.children("parameter")) {
                            String type = parameter.attribute("type");
                            if (type != null && !PARAMETER_TYPES.contains(type)) failed.add(name + ": type " + type);
                        }
                    }
                }
            }
        }
        // Requiring more than 350 definitions guards against a walk that quietly finds few or no
        // files.
        assertTrue(count > 350, "services defined: " + count);
        // Comparing against an empty list prints every failure in the assertion message.
        assertEquals(List.of(), failed);
    }

    @Test
    void namesCalledWithoutPathResolve() {
        ServiceFacadeImpl sfi = ecfi.getServiceFacade();
        // Short verb#noun names, with no path, must resolve to the full names given here.
        assertEquals("org.cyrono.impl.MenuRegistryServices.get#MenuData", sfi.getServiceDefinition("get#MenuData").serviceName);
        assertEquals("org.cyrono.impl.MenuRegistryServices.load#MenuRegistry",
                sfi.getServiceDefinition("load#MenuRegistry").serviceName);
        assertEquals("mantle.product.AssetServices.move#AssetReservation",
                sfi.getServiceDefinition("move#AssetReservation").serviceName);
    }

    /**
     * Accepts a public static method with the given name and one parameter that can take an
     * ExecutionContextImpl, that is, that class or a supertype of it. Only methods declared on the
     * class itself are searched, so inherited ones do not count.
     */
    private static boolean hasServiceMethod(String className, String methodName) {
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && Modifier.isPublic(method.getModifiers()) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(ExecutionContextImpl.class)) return true;
            }
            return false;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
