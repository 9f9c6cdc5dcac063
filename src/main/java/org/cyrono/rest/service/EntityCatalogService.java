/*
 * Builds read-only, JSON-ready maps that describe the loaded entity definitions. Each public
 * method opens its own execution context and destroys it in a finally block. Which component owns
 * each entity is worked out once, by scanning each component's entity directory for XML
 * definitions, and kept in ownerCache. Every method looks names up there and falls back to
 * "framework". Results are LinkedHashMaps, so keys keep insertion order.
 */
package org.cyrono.rest.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.impl.entity.EntityDefinition;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.impl.entity.EntityJavaUtil.RelationshipInfo;
import org.cyrono.resource.ResourceReference;
import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only catalog of the entity definitions: components with their entity counts, a paged and
 * filtered entity list, and one entity's fields and relationships.
 *
 * <p>An entity belongs to the component whose {@code entity} directory defines it; entities defined
 * by the framework itself (or only in the database) count as "framework", as services do in
 * {@link ServiceCatalogService}.</p>
 */
public class EntityCatalogService {
    private static final Logger logger = LoggerFactory.getLogger(EntityCatalogService.class);

    private final ExecutionContextFactory ecf;
    /** Full entity name to owning component. Definitions are read once at start, so this is built once. */
    private volatile Map<String, String> ownerCache;

    public EntityCatalogService(ExecutionContextFactory ecf) { this.ecf = ecf; }

    public Map<String, Object> listComponents() {
        // Each call gets its own context, and the finally block destroys it on every path, early
        // returns included.
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            // The cast gives access to the implementation's full name listing and definition
            // lookup.
            EntityFacadeImpl efi = (EntityFacadeImpl) ec.getEntity();
            Map<String, String> owner = owners(ec);
            // TreeMap keeps components sorted by name, so the output order is stable; merge adds
            // one per entity, e.g. three names owned by x give x=3.
            TreeMap<String, Integer> counts = new TreeMap<>();
            int total = 0;
            for (String name : efi.getAllEntityNames()) {
                // Names with no owner entry, from framework files or known only to the database,
                // are counted under framework.
                counts.merge(owner.getOrDefault(name, "framework"), 1, Integer::sum);
                total++;
            }
            // With no entities at all, the result still lists one component, framework with 0,
            // rather than an empty list.
            if (counts.isEmpty()) counts.put("framework", 0);
            List<Map<String, Object>> components = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                LinkedHashMap<String, Object> item = new LinkedHashMap<>();
                item.put("name", entry.getKey());
                item.put("entityCount", entry.getValue());
                components.add(item);
            }
            LinkedHashMap<String, Object> data = new LinkedHashMap<>();
            data.put("components", components);
            data.put("totalComponents", components.size());
            // totalEntities counts every name, so it equals the sum of the entityCount values.
            data.put("totalEntities", total);
            data.put("generatedAt", now());
            return data;
        } finally { ec.destroy(); }
    }

    /**
     * Filters by component, by package (the package itself or any package below it) and by a
     * case-insensitive keyword in the full name. Null paging gives page 0 of 100; sizes are capped
     * at 500.
     */
    public Map<String, Object> listEntities(String component, String packagePrefix, String keyword,
                                            Integer pageIndex, Integer pageSize) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            EntityFacadeImpl efi = (EntityFacadeImpl) ec.getEntity();
            Map<String, String> owner = owners(ec);
            // Blank filters count as absent; the keyword is lowered once here and matched against
            // the lowered full name below.
            String normalizedComponent = blankToNull(component);
            String normalizedPackage = blankToNull(packagePrefix);
            String normalizedKeyword = blankToNull(keyword);
            if (normalizedKeyword != null) normalizedKeyword = normalizedKeyword.toLowerCase(Locale.ROOT);

            List<EntityDefinition> filtered = new ArrayList<>();
            for (String name : efi.getAllEntityNames()) {
                EntityDefinition ed = efi.getEntityDefinition(name);
                // A name the facade lists but cannot resolve to a definition is skipped and is not
                // part of totalCount.
                if (ed == null) continue;
                if (normalizedComponent != null && !normalizedComponent.equals(owner.getOrDefault(name, "framework"))) continue;
                // The appended dot keeps prefix matching on package boundaries: filter a.b matches
                // a.b and a.b.c but not a.bc.
                if (normalizedPackage != null && !ed.packageName.equals(normalizedPackage)
                        && !ed.packageName.startsWith(normalizedPackage + ".")) continue;
                if (normalizedKeyword != null && !name.toLowerCase(Locale.ROOT).contains(normalizedKeyword)) continue;
                filtered.add(ed);
            }
            // Negative pages become 0; a null, zero or negative size becomes 100, and larger sizes
            // stop at 500, e.g. 1000 gives 500.
            int index = pageIndex == null ? 0 : Math.max(0, pageIndex);
            int size = pageSize == null || pageSize <= 0 ? 100 : Math.min(pageSize, 500);
            // The product is taken in long so a huge page index cannot overflow, then clamped to
            // the list size, e.g. index 3 and size 50 on 120 entities give from=120 and to=120, an
            // empty page.
            int from = (int) Math.min((long) index * size, filtered.size());
            int to = Math.min(from + size, filtered.size());
            List<Map<String, Object>> entities = new ArrayList<>();
            for (int i = from; i < to; i++) {
                EntityDefinition ed = filtered.get(i);
                entities.add(summary(ed, owner.getOrDefault(ed.fullEntityName, "framework")));
            }
            LinkedHashMap<String, Object> data = new LinkedHashMap<>();
            data.put("entities", entities);
            // totalCount is the filtered count before paging, so a client can work out the number
            // of pages.
            data.put("totalCount", filtered.size());
            data.put("pageIndex", index);
            data.put("pageSize", size);
            data.put("generatedAt", now());
            // Only the filters that were actually applied are echoed back.
            if (normalizedComponent != null) data.put("component", normalizedComponent);
            if (normalizedPackage != null) data.put("packagePrefix", normalizedPackage);
            return data;
        } finally { ec.destroy(); }
    }

    /** Null when the entity is unknown. */
    public Map<String, Object> getEntityDefinition(String entityName, boolean includeFields, boolean includeRelationships) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            // The name is trimmed before lookup; which name forms resolve is decided by the
            // facade's getEntityDefinition.
            EntityDefinition ed = ((EntityFacadeImpl) ec.getEntity()).getEntityDefinition(entityName == null ? null : entityName.trim());
            if (ed == null) return null;
            Map<String, Object> data = summary(ed, owners(ec).getOrDefault(ed.fullEntityName, "framework"));
            // View entities are reported with a null tableName.
            data.put("tableName", ed.isViewEntity ? null : ed.tableName);
            // A new list is built so the returned map does not hold the definition's own list.
            data.put("pkFieldNames", new ArrayList<>(ed.getPkFieldNames()));
            if (includeFields) data.put("fields", fields(ed));
            if (includeRelationships) data.put("relationships", relationships(ed));
            return data;
        } finally { ec.destroy(); }
    }

    /** Null when the entity is unknown. */
    public Map<String, Object> listRelationships(String entityName) {
        ExecutionContext ec = ecf.getExecutionContext();
        try {
            EntityDefinition ed = ((EntityFacadeImpl) ec.getEntity()).getEntityDefinition(entityName == null ? null : entityName.trim());
            if (ed == null) return null;
            List<Map<String, Object>> relationships = relationships(ed);
            LinkedHashMap<String, Object> data = new LinkedHashMap<>();
            data.put("entityName", ed.fullEntityName);
            data.put("relationships", relationships);
            data.put("relationshipCount", relationships.size());
            return data;
        } finally { ec.destroy(); }
    }

    /**
     * Gives the common summary shape used by listEntities; getEntityDefinition adds further keys
     * to the mutable map this returns.
     */
    private static Map<String, Object> summary(EntityDefinition ed, String component) {
        LinkedHashMap<String, Object> item = new LinkedHashMap<>();
        item.put("entityName", ed.fullEntityName);
        item.put("shortName", ed.entityName);
        item.put("packageName", ed.packageName);
        item.put("component", component);
        item.put("viewEntity", ed.isViewEntity);
        item.put("fieldCount", ed.getAllFieldNames().size());
        item.put("relationshipCount", ed.getRelationshipInfoList().size());
        return item;
    }

    private static List<Map<String, Object>> fields(EntityDefinition ed) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (FieldInfo fi : ed.getFieldInfos()) {
            LinkedHashMap<String, Object> field = new LinkedHashMap<>();
            field.put("name", fi.name);
            field.put("type", fi.type);
            field.put("isPk", fi.isPk);
            // Column names are left out for views, matching their null tableName; the two flags
            // are added only when true, to keep field rows short.
            if (!ed.isViewEntity) field.put("columnName", fi.columnName);
            if (fi.enableLocalization) field.put("enableLocalization", true);
            if (fi.encrypt) field.put("encrypt", true);
            fields.add(field);
        }
        return fields;
    }

    private static List<Map<String, Object>> relationships(EntityDefinition ed) {
        List<Map<String, Object>> relationships = new ArrayList<>();
        for (RelationshipInfo ri : ed.getRelationshipInfoList()) {
            LinkedHashMap<String, Object> rel = new LinkedHashMap<>();
            rel.put("relationshipName", ri.relationshipName);
            rel.put("type", ri.type);
            rel.put("title", ri.title);
            rel.put("relatedEntityName", ri.relatedEntityName);
            // keyMap is copied into an insertion-ordered map, so the caller gets a map separate
            // from the relationship info.
            rel.put("keyMap", new LinkedHashMap<>(ri.keyMap));
            relationships.add(rel);
        }
        return relationships;
    }

    /**
     * Builds the map lazily on the first call and reuses it after that; volatile lets other
     * threads see the finished map. Two first calls running at once may each scan the files, and
     * whichever assigns last is kept.
     */
    private Map<String, String> owners(ExecutionContext ec) {
        Map<String, String> owner = ownerCache;
        if (owner == null) {
            owner = discoverOwners(ec, ecf.getComponentBaseLocations());
            ownerCache = owner;
        }
        return owner;
    }

    /** Maps full entity names to the first component (in load order) whose entity files define them. */
    private static Map<String, String> discoverOwners(ExecutionContext ec, Map<String, String> locations) {
        HashMap<String, String> owner = new HashMap<>();
        // With no component locations the map stays empty, so every entity then counts as
        // framework.
        if (locations == null) return owner;
        for (Map.Entry<String, String> entry : locations.entrySet()) {
            String component = entry.getKey(), base = entry.getValue();
            if (component == null || base == null) continue;
            // Joins base and entity with exactly one slash, e.g. a base of c/ or c gives c/entity.
            String entityDir = base.endsWith("/") ? base + "entity" : base + "/entity";
            ResourceReference dir;
            // A location that cannot be resolved is logged at debug level, and only that component
            // is skipped, not the whole scan.
            try { dir = ec.getResource().getLocationReference(entityDir); }
            catch (Exception e) { logger.debug("Skip entity dir {} for {}: {}", entityDir, component, e.toString()); continue; }
            if (dir == null || !dir.getExists() || !dir.isDirectory()) continue;
            // Only files directly in the directory are read; subdirectories and non-XML files are
            // skipped.
            for (ResourceReference file : dir.getDirectoryEntries()) {
                String fileName = file.getFileName();
                if (file.isDirectory() || fileName == null || !fileName.endsWith(".xml")) continue;
                MNode root;
                try { root = MNode.parse(file); }
                catch (Throwable t) { logger.debug("Skip non-parseable entity file {}: {}", file.getLocation(), t.toString()); continue; }
                // Files whose root element is not entities are ignored, so other XML in the folder
                // adds no owners.
                if (root == null || !"entities".equals(root.getName())) continue;
                for (MNode node : root.getChildren()) {
                    if (!"entity".equals(node.getName()) && !"view-entity".equals(node.getName())) continue;
                    String name = node.attribute("entity-name");
                    if (name == null) continue;
                    String pkg = node.attribute("package");
                    // The key is the full name, package plus dot plus name, e.g. package a.b and
                    // name Item give a.b.Item, or just the name when there is no package.
                    // putIfAbsent keeps the first component in the iteration order of locations.
                    owner.putIfAbsent(pkg == null || pkg.isEmpty() ? name : pkg + "." + name, component);
                }
            }
        }
        return owner;
    }

    private static String now() {
        // A new SimpleDateFormat is made per call because instances are not thread-safe; the
        // pattern gives local time with a numeric zone offset.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
    }

    private static String blankToNull(String value) {
        // Returns the trimmed value, or null for null, empty or whitespace-only input, e.g. " x "
        // gives x.
        if (value == null) return null;
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }
}
