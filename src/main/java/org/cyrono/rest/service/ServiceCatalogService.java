/*
 * Answers catalog queries about services known to the service facade, grouped by the component
 * that defines them. Each public query opens an execution context, rebuilds a Snapshot from
 * scratch, and destroys the context in finally, so nothing is cached between calls. buildSnapshot
 * scans each component's service directory recursively and records the first component to define
 * each name. Known names that no component claims go to framework. Listings, pages and detail maps
 * are then built from that snapshot.
 */
package org.cyrono.rest.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.service.ServiceDefinition;
import org.cyrono.impl.service.ServiceFacadeImpl;
import org.cyrono.resource.ResourceReference;
import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCatalogService {
    private static final Logger logger = LoggerFactory.getLogger(ServiceCatalogService.class);

    private final ExecutionContextFactory ecf;

    public ServiceCatalogService(ExecutionContextFactory ecf) { this.ecf = ecf; }

    /**
     * Holds one call's view: the facade, the known names, a name-to-component map, per-component
     * counts and a timestamp string. The facade is null when the context's service is not a
     * ServiceFacadeImpl.
     */
    private static final class Snapshot {
        final ServiceFacadeImpl sfi;
        final Set<String> names;
        final Map<String, String> owner;
        final Map<String, Integer> counts;
        final String generatedAt;
        Snapshot(ServiceFacadeImpl sfi, Set<String> names, Map<String, String> owner, Map<String, Integer> counts, String generatedAt) {
            this.sfi = sfi; this.names = names != null ? names : Set.of(); this.owner = owner; this.counts = counts; this.generatedAt = generatedAt;
        }
    }

    /**
     * totalServices counts only names the facade knows, not every name discovered in files. With
     * no known names, the list holds a single framework entry with count 0.
     */
    public Map<String, Object> listComponents() {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            Snapshot s = buildSnapshot(ec);
            List<Map<String, Object>> components = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : s.counts.entrySet()) {
                LinkedHashMap<String, Object> item = new LinkedHashMap<>();
                item.put("name", entry.getKey());
                item.put("serviceCount", entry.getValue());
                components.add(item);
            }
            components.sort(Comparator.comparing(item -> String.valueOf(item.get("name"))));

            LinkedHashMap<String, Object> data = new LinkedHashMap<>();
            data.put("components", components);
            data.put("totalComponents", components.size());
            data.put("totalServices", s.names.size());
            data.put("generatedAt", s.generatedAt);
            return data;
        } finally { ec.destroy(); }
    }

    public Map<String, Object> listServices(String component, String query, int pageIndex, int pageSize) {
        return listServices(component, query, pageIndex, pageSize, false);
    }

    public Map<String, Object> listServices(String component, String query, int pageIndex, int pageSize, boolean includeParams) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            Snapshot s = buildSnapshot(ec);
            List<String> filtered = new ArrayList<>();
            // A blank component or query means no filter. The query matches as a case-insensitive
            // substring of the service name.
            String normalizedComponent = blankToNull(component);
            String normalizedQuery = query != null ? query.trim().toLowerCase(Locale.ROOT) : null;
            if (normalizedQuery != null && normalizedQuery.isEmpty()) normalizedQuery = null;
            for (String name : s.names) {
                String assigned = s.owner.getOrDefault(name, "framework");
                if (normalizedComponent != null && !normalizedComponent.equals(assigned)) continue;
                if (normalizedQuery != null && !name.toLowerCase(Locale.ROOT).contains(normalizedQuery)) continue;
                filtered.add(name);
            }
            Collections.sort(filtered);
            // Paging clamps its input: a negative pageIndex becomes 0, and a pageSize of 0 or less
            // becomes 100, above 500 becomes 500. With 250 matches, pageIndex 2 and size 100 give
            // rows 200 to 250; pageIndex 5 gives an empty page.
            int index = Math.max(0, pageIndex);
            int size = pageSize > 0 ? Math.min(pageSize, 500) : 100;
            int from = Math.min(index * size, filtered.size());
            int to = Math.min(from + size, filtered.size());
            ServiceFacadeImpl sfi = s.sfi;
            List<Map<String, Object>> services = new ArrayList<>();
            for (int i = from; i < to; i++) {
                String name = filtered.get(i);
                services.add(toSummary(sfi, name, s.owner.getOrDefault(name, "framework"), includeParams));
            }
            LinkedHashMap<String, Object> data = new LinkedHashMap<>();
            data.put("services", services);
            data.put("total", filtered.size());
            data.put("pageIndex", index);
            data.put("pageSize", size);
            data.put("generatedAt", s.generatedAt);
            // The component key appears only when a filter was given.
            if (normalizedComponent != null) data.put("component", normalizedComponent);
            return data;
        } finally { ec.destroy(); }
    }

    public Map<String, Object> getServiceDetail(String serviceName, boolean includeParams) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            Snapshot s = buildSnapshot(ec);
            // A null name becomes empty, and toSummary then skips the definition lookup. Unknown
            // names still return a summary rather than null.
            String name = serviceName == null ? "" : serviceName.trim();
            return toSummary(s.sfi, name, s.owner.getOrDefault(name, "framework"), includeParams);
        } finally { ec.destroy(); }
    }

    public boolean serviceBelongsToComponent(String component, String serviceName) {
        // Blank input returns false without building a snapshot. Otherwise an unclaimed name
        // counts as framework, so component framework matches it.
        if (component == null || component.isBlank() || serviceName == null || serviceName.isBlank()) return false;
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            Snapshot s = buildSnapshot(ec);
            return component.equals(s.owner.getOrDefault(serviceName, "framework"));
        } finally { ec.destroy(); }
    }

    private Snapshot buildSnapshot(ExecutionContext ec) {
        ServiceFacadeImpl sfi = ec.getService() instanceof ServiceFacadeImpl ? (ServiceFacadeImpl) ec.getService() : null;
        Set<String> names = sfi != null && sfi.getKnownServiceNames() != null ? sfi.getKnownServiceNames() : Set.of();
        Map<String, String> locations = ecf.getComponentBaseLocations();
        HashMap<String, String> owner = discoverOwners(ec, locations != null ? locations : Map.of());
        // Any known service without a discovered component is counted as framework.
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (String n : names) {
            String component = owner.getOrDefault(n, "framework");
            // Storing the default makes owner cover every known name.
            owner.putIfAbsent(n, component);
            counts.put(component, counts.getOrDefault(component, 0) + 1);
        }
        // Ensures listComponents always has at least one entry.
        if (counts.isEmpty()) counts.put("framework", 0);
        // SimpleDateFormat is created per call because it is not thread-safe. XXX renders the
        // offset as, for example, +02:00 or Z.
        return new Snapshot(sfi, names, owner, counts, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
    }

    /** Maps service names to the component whose service directory defines them. */
    private HashMap<String, String> discoverOwners(ExecutionContext ec, Map<String, String> locations) {
        HashMap<String, String> owner = new HashMap<>();
        // With no locations, every known service ends up under framework.
        if (locations == null || locations.isEmpty() || ec == null) return owner;
        for (Map.Entry<String, String> entry : locations.entrySet()) {
            String component = entry.getKey(), base = entry.getValue();
            if (component == null || base == null) continue;
            // Base shop and base shop/ both resolve to shop/service.
            String serviceDir = base.endsWith("/") ? base + "service" : base + "/service";
            ResourceReference dir;
            // A failing lookup skips only that component.
            try { dir = ec.getResource().getLocationReference(serviceDir); }
            catch (Exception e) { logger.debug("Skip service dir {} for {}: {}", serviceDir, component, e.toString()); continue; }
            if (dir == null || !dir.getExists() || !dir.isDirectory()) continue;
            // When two components define the same name, the one visited first keeps it, because
            // discoverInFile uses putIfAbsent.
            discoverInDirectory(component, dir, owner, "");
        }
        return owner;
    }

    private void discoverInDirectory(String component, ResourceReference currentDir, Map<String, String> owner, String prefix) {
        for (ResourceReference entry : currentDir.getDirectoryEntries()) {
            // Each subdirectory extends the prefix, so the folder order/item gives prefix
            // order.item.
            if (entry.isDirectory()) { discoverInDirectory(component, entry, owner, prefix + entry.getFileName() + "."); continue; }
            String fileName = entry.getFileName();
            // Only .xml files are parsed, and .secas.xml files are excluded.
            if (fileName == null || !fileName.endsWith(".xml") || fileName.endsWith(".secas.xml")) continue;
            discoverInFile(component, entry, owner, prefix);
        }
    }

    private void discoverInFile(String component, ResourceReference fileRef, Map<String, String> owner, String prefix) {
        MNode root;
        // Any Throwable, Errors included, skips just this file instead of aborting the scan.
        try { root = MNode.parse(fileRef); }
        catch (Throwable t) { logger.debug("Skip non-parseable service file {}: {}", fileRef.getLocation(), t.toString()); return; }
        if (root == null || !"services".equals(root.getName())) return;
        String fileName = fileRef.getFileName();
        // The service path is the folder path under service/ and the file name without ".xml", as
        // the service engine names it: "mantle/order/OrderServices.xml" gives "mantle.order.OrderServices".
        String path = prefix + (fileName != null && fileName.endsWith(".xml") ? fileName.substring(0, fileName.length() - 4) : fileName);
        for (MNode node : root.getChildren()) {
            if (!"service".equals(node.getName())) continue;
            String verb = node.attribute("verb"), noun = node.attribute("noun");
            // Elements without a verb are skipped. A null noun is passed to makeServiceName as is.
            if (verb == null || verb.isBlank()) continue;
            String serviceName = ServiceDefinition.makeServiceName(path, verb, noun);
            owner.putIfAbsent(serviceName, component);
        }
    }

    /**
     * Path, verb and noun are parsed from the name, so they are filled even when no definition
     * exists. Without a definition, authenticate is the string true and allowRemote is false, and
     * requested parameter lists are empty.
     */
    private static Map<String, Object> toSummary(ServiceFacadeImpl sfi, String serviceName, String component, boolean includeParams) {
        LinkedHashMap<String, Object> item = new LinkedHashMap<>();
        item.put("serviceName", serviceName);
        item.put("component", component);
        item.put("path", ServiceDefinition.getPathFromName(serviceName));
        item.put("verb", ServiceDefinition.getVerbFromName(serviceName));
        item.put("noun", ServiceDefinition.getNounFromName(serviceName));
        ServiceDefinition sd = null;
        if (sfi != null && serviceName != null && !serviceName.isBlank()) {
            try { sd = sfi.getServiceDefinition(serviceName); }
            catch (Exception e) { logger.debug("No service definition for {}: {}", serviceName, e.toString()); }
        }
        if (sd != null) {
            item.put("authenticate", sd.authenticate);
            item.put("allowRemote", sd.allowRemote);
            if (includeParams) {
                item.put("inParams", new ArrayList<>(sd.getInParameterNames()));
                item.put("outParams", new ArrayList<>(sd.getOutParameterNames()));
            }
        } else {
            item.put("authenticate", "true");
            item.put("allowRemote", false);
            if (includeParams) { item.put("inParams", List.of()); item.put("outParams", List.of()); }
        }
        return item;
    }

    private static String blankToNull(String value) {
        if (value == null) return null;
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }
}
