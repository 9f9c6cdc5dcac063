/*
 * Scans, on every call, the XML files under each component's screen directory and serves them
 * either as per-component counts or as a filtered, paged screen list. Each public method takes an
 * execution context, runs scan, and destroys the context in finally. scan works out the root
 * screen's directory prefix, then walks each component's directory recursively through
 * scanDirectory. It keeps the first item found for each screen path and sorts the result by path.
 */
package org.cyrono.rest.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.screen.ScreenFacadeImpl;
import org.cyrono.resource.ResourceReference;
import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only catalog of the screens under each component's {@code screen} directory: XML files whose
 * root element is {@code screen}. A screen's path is the path the renderer resolves from the root
 * screen: its file path without ".xml" below the directory of the root screen the conf names
 * ({@code screen/webroot/tools/Caches.xml} gives "tools/Caches" under {@code screen/webroot.xml}), or
 * below the {@code screen} directory when the conf names none; other screens are not listed. Like
 * {@link ServiceCatalogService}, the directories are rescanned on each call.
 */
public class ScreenCatalogService {
    private static final Logger logger = LoggerFactory.getLogger(ScreenCatalogService.class);

    private final ExecutionContextFactory ecf;

    public ScreenCatalogService(ExecutionContextFactory ecf) { this.ecf = ecf; }

    public Map<String, Object> listComponents() {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            List<Map<String, Object>> screens = scan(ec);
            LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
            Map<String, String> locations = ecf.getComponentBaseLocations();
            // Seeding every known component with 0 lists components that have no screens. The
            // merge then adds one per screen, and a screen whose component is not in the map still
            // gets its own entry.
            if (locations != null) for (String component : locations.keySet()) counts.put(component, 0);
            for (Map<String, Object> screen : screens) counts.merge(String.valueOf(screen.get("component")), 1, Integer::sum);
            List<Map<String, Object>> components = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                LinkedHashMap<String, Object> item = new LinkedHashMap<>();
                item.put("name", entry.getKey());
                item.put("screenCount", entry.getValue());
                components.add(item);
            }
            // Sorting by name after counting makes the result independent of the location map's
            // iteration order.
            components.sort(Comparator.comparing(item -> String.valueOf(item.get("name"))));
            LinkedHashMap<String, Object> data = new LinkedHashMap<>();
            data.put("components", components);
            data.put("totalComponents", components.size());
            data.put("totalScreens", screens.size());
            data.put("generatedAt", now());
            return data;
        } finally { ec.destroy(); }
    }

    /**
     * Filters by component and by a case-insensitive keyword in the screen path. A page size of zero
     * or less becomes 100, capped at 500, as in the service catalog.
     */
    public Map<String, Object> listScreens(String component, String keyword, int pageIndex, int pageSize) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            // A blank component or keyword means no filter. The component must match exactly,
            // while the keyword is lowercased with the root locale so matching does not depend on
            // the default locale.
            String normalizedComponent = component == null || component.isBlank() ? null : component.trim();
            String normalizedKeyword = keyword == null || keyword.isBlank() ? null : keyword.trim().toLowerCase(Locale.ROOT);
            List<Map<String, Object>> filtered = new ArrayList<>();
            for (Map<String, Object> screen : scan(ec)) {
                if (normalizedComponent != null && !normalizedComponent.equals(screen.get("component"))) continue;
                if (normalizedKeyword != null && !String.valueOf(screen.get("screenPath")).toLowerCase(Locale.ROOT).contains(normalizedKeyword)) continue;
                filtered.add(screen);
            }
            int index = Math.max(0, pageIndex);
            int size = pageSize > 0 ? Math.min(pageSize, 500) : 100;
            // The product is taken as long so a huge pageIndex cannot overflow before it is
            // clamped. Example: pageIndex 3 with pageSize 0 gives size 100 and from 300; with 250
            // matches, from clamps to 250 and the page is empty.
            int from = (int) Math.min((long) index * size, filtered.size());
            int to = Math.min(from + size, filtered.size());
            LinkedHashMap<String, Object> data = new LinkedHashMap<>();
            // The sublist is copied so the returned page is not a view backed by the filtered
            // list.
            data.put("screens", new ArrayList<>(filtered.subList(from, to)));
            data.put("total", filtered.size());
            data.put("pageIndex", index);
            data.put("pageSize", size);
            data.put("generatedAt", now());
            if (normalizedComponent != null) data.put("component", normalizedComponent);
            return data;
        } finally { ec.destroy(); }
    }

    /** Every screen of every component, sorted by path; a path defined twice stays with the first component. */
    private List<Map<String, Object>> scan(ExecutionContext ec) {
        LinkedHashMap<String, Map<String, Object>> byPath = new LinkedHashMap<>();
        // the root of the screen API's renders (webapp and host as ScreenServices.render#ScheduledScreen gives them)
        String root = ((ScreenFacadeImpl) ec.getScreen()).getRootScreenLocation(null, "localhost");
        String rootDir = ScreenFacadeImpl.COMPONENTS_ROOT_LOCATION.equals(root) ? null
                : root.substring(root.lastIndexOf("/screen/") + "/screen/".length(), root.length() - 4) + "/";
        Map<String, String> locations = ecf.getComponentBaseLocations();
        if (locations != null) {
            for (Map.Entry<String, String> entry : locations.entrySet()) {
                String component = entry.getKey(), base = entry.getValue();
                if (component == null || base == null) continue;
                // Base locations may or may not end in a slash; both give base/screen.
                String screenDir = base.endsWith("/") ? base + "screen" : base + "/screen";
                ResourceReference dir;
                // A location that cannot be resolved skips only that component; the others are
                // still scanned.
                try { dir = ec.getResource().getLocationReference(screenDir); }
                catch (Exception e) { logger.debug("Skip screen dir {} for {}: {}", screenDir, component, e.toString()); continue; }
                if (dir == null || !dir.getExists() || !dir.isDirectory()) continue;
                scanDirectory(component, dir, "", rootDir, byPath);
            }
        }
        // byPath holds first-found order, which the sort replaces with path order.
        List<Map<String, Object>> screens = new ArrayList<>(byPath.values());
        screens.sort(Comparator.comparing(item -> String.valueOf(item.get("screenPath"))));
        return screens;
    }

    private void scanDirectory(String component, ResourceReference dir, String pathPrefix, String rootDir,
                               Map<String, Map<String, Object>> byPath) {
        for (ResourceReference entry : dir.getDirectoryEntries()) {
            String fileName = entry.getFileName();
            if (fileName == null) continue;
            // Subdirectories extend the prefix, so tools/Caches.xml yields tools/Caches before the
            // root prefix is applied.
            if (entry.isDirectory()) { scanDirectory(component, entry, pathPrefix + fileName + "/", rootDir, byPath); continue; }
            if (!fileName.endsWith(".xml")) continue;
            MNode root;
            // Throwable is caught so that any parse failure just leaves the file out of the
            // catalog.
            try { root = MNode.parse(entry); }
            catch (Throwable t) { logger.debug("Skip non-parseable screen file {}: {}", entry.getLocation(), t.toString()); continue; }
            // Only files whose root element is screen count; other XML under the directory is
            // skipped.
            if (root == null || !"screen".equals(root.getName())) continue;
            String screenPath = pathPrefix + fileName.substring(0, fileName.length() - 4);
            if (rootDir != null) {
                // Screens outside the root screen's directory are dropped, and the prefix is
                // stripped from the rest, so webroot/tools/Caches becomes tools/Caches.
                if (!screenPath.startsWith(rootDir)) continue;
                screenPath = screenPath.substring(rootDir.length());
            }
            // The first component to define a path keeps it; components are visited in the
            // location map's order.
            if (byPath.containsKey(screenPath)) continue;
            LinkedHashMap<String, Object> item = new LinkedHashMap<>();
            item.put("screenPath", screenPath);
            item.put("component", component);
            item.put("location", entry.getLocation());
            // An absent require-authentication attribute is reported as the string true.
            item.put("requireAuthentication", root.attribute("require-authentication") == null ? "true" : root.attribute("require-authentication"));
            byPath.put(screenPath, item);
        }
    }

    private static String now() {
        // A new SimpleDateFormat on each call avoids sharing an instance that is not thread-safe;
        // XXX prints the offset as +02:00 or Z.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
    }
}
