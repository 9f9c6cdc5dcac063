/*
 * Reads entity data sources and either writes their records or compares them with the database.
 * The builder methods only record settings and sources. run turns the locations (or, when no
 * source was given, the data directories of the framework and the components) and the inline texts
 * into Source entries, reads every location up front, then passes each source to the parser for
 * its format. Each parser builds one field map per record and passes it to storeRecord, which
 * applies the defaults, fills an entity value and then creates or updates it, or in check mode
 * diffs it through compareRecord. Writing uses one transaction per source; check mode uses none.
 */
package org.cyrono.impl.entity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityDataLoader;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.impl.entity.EntityJavaUtil.RelationshipInfo;
import org.cyrono.util.MNode;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Loads entity data from XML ({@code <entity-facade-xml>}: one element per record, named by the
 * entity, fields as attributes or as child elements holding the text; a child element named by a
 * type many relationship or dependent entity is a dependent record that takes the parent's key),
 * JSON (a list of objects with "_entity") or CSV text, in one transaction per source.
 */
public class EntityDataLoaderImpl implements EntityDataLoader {
    final EntityFacadeImpl efi;
    /**
     * Sources are always processed with all locations first and then all inline texts, whatever
     * order the builder calls came in.
     */
    private final List<String> locations = new ArrayList<>();
    /**
     * Each entry is a pair {type, text}, where the type is xml, csv or json.
     */
    private final List<String[]> texts = new ArrayList<>();
    /**
     * A null or empty set applies no filter. A document whose root has no type attribute is always
     * loaded, and "all" in the set matches every type.
     */
    private Set<String> dataTypes;
    private List<String> componentNames;
    private Integer transactionTimeout;
    /**
     * If onlyCreate and useTryInsert are both set, onlyCreate wins because storeRecord tests it
     * first. messageNoActionFiles defaults to true, so sources that yield zero records are still
     * reported.
     */
    private boolean useTryInsert, onlyCreate, messageNoActionFiles = true;
    /**
     * These two settings apply to every CSV source. When they are null, the first data rows of
     * each CSV text supply the entity name and the header.
     */
    private String csvEntityName;
    private List<String> csvFieldNames;
    /**
     * These are filled only into fields a record lacks. Every key must be a field of each loaded
     * entity, otherwise storeRecord throws.
     */
    private Map<String, Object> defaultValues;

    EntityDataLoaderImpl(EntityFacadeImpl efi) { this.efi = efi; }

    @Override public EntityDataLoader location(String location) { locations.add(location); return this; }
    @Override public EntityDataLoader xmlText(String xmlText) { texts.add(new String[] { "xml", xmlText }); return this; }
    @Override public EntityDataLoader csvText(String csvText) { texts.add(new String[] { "csv", csvText }); return this; }
    @Override public EntityDataLoader jsonText(String jsonText) { texts.add(new String[] { "json", jsonText }); return this; }
    @Override public EntityDataLoader dataTypes(Set<String> dataTypes) { this.dataTypes = dataTypes; return this; }
    @Override public EntityDataLoader componentNameList(List<String> componentNames) { this.componentNames = componentNames; return this; }
    @Override public EntityDataLoader transactionTimeout(int timeout) { this.transactionTimeout = timeout; return this; }
    @Override public EntityDataLoader useTryInsert(boolean useTryInsert) { this.useTryInsert = useTryInsert; return this; }
    @Override public EntityDataLoader onlyCreate(boolean onlyCreate) { this.onlyCreate = onlyCreate; return this; }
    /** There are no foreign keys in the database, so there is nothing to make dummy records for. */
    @Override public EntityDataLoader dummyFks(boolean dummyFks) { return this; }
    @Override public EntityDataLoader messageNoActionFiles(boolean messageNoActionFiles) { this.messageNoActionFiles = messageNoActionFiles; return this; }
    @Override public EntityDataLoader csvEntityName(String entityName) { this.csvEntityName = entityName; return this; }
    @Override public EntityDataLoader csvFieldNames(List<String> fieldNames) { this.csvFieldNames = fieldNames; return this; }
    @Override public EntityDataLoader defaultValues(Map<String, Object> defaultValues) { this.defaultValues = defaultValues; return this; }

    @Override
    public long load() { return load(null); }

    @Override
    public long load(List<String> messageList) { return run(messageList, null); }

    /**
     * Compares the records of the data with the database without writing; adds to diffInfo a map
     * (entity, pk, field, value, dbValue) per differing field or (entity, pk, createValues) per missing
     * record. Returns the number of fields checked.
     */
    @Override
    public long checkInfo(List<Map<String, Object>> diffInfo, List<String> messageList) {
        // A null diffInfo still selects check mode, through a throwaway list, so nothing is
        // written; the caller gets only the count and the messages.
        return run(messageList, diffInfo == null ? new ArrayList<>() : diffInfo);
    }

    /** One source: its type (xml, json, csv), its text and its name for messages. */
    private record Source(String type, String text, String name) { }

    private long run(List<String> messageList, List<Map<String, Object>> diffInfo) {
        List<Source> sources = new ArrayList<>();
        // Working on a copy keeps the default data files out of this.locations, so repeated runs
        // do not pile them up.
        List<String> locations = new ArrayList<>(this.locations);
        if (locations.isEmpty() && texts.isEmpty()) {
            // No source given: the data files of the framework and the components (or the listed components).
            if (componentNames == null) addDataFiles(efi.ecfi.getFrameworkLocation(), locations);
            for (Map.Entry<String, String> comp : efi.ecfi.getComponentBaseLocations().entrySet())
                if (componentNames == null || componentNames.contains(comp.getKey())) addDataFiles(comp.getValue(), locations);
        }
        for (String location : locations) {
            // Every location is read before the first source is loaded, so a missing file fails
            // the run before anything is written.
            String text = readLocation(location);
            String lower = location.toLowerCase();
            // The type comes from the extension, ignoring case; anything other than .json or .csv
            // is parsed as XML.
            sources.add(new Source(lower.endsWith(".json") ? "json" : lower.endsWith(".csv") ? "csv" : "xml", text, location));
        }
        for (String[] t : texts) sources.add(new Source(t[0], t[1], t[0] + " text"));
        long total = 0;
        for (Source source : sources) {
            long count;
            // Check mode only reads, so it runs outside any transaction.
            if (diffInfo != null) {
                count = loadSource(source, diffInfo);
            } else {
                var tf = efi.ecfi.getTransactionFacade();
                // began is passed back to commit and rollback so they know whether this call
                // opened the transaction.
                boolean began = tf.begin(transactionTimeout);
                try {
                    count = loadSource(source, null);
                    tf.commit(began);
                } catch (RuntimeException e) {
                    tf.rollback(began, "Error loading entity data from " + source.name(), e);
                    throw e;
                }
            }
            // For example, this produces "Loaded 12 records from data/a.xml", or "Checked 30
            // fields from ..." in check mode.
            if (messageList != null && (count > 0 || messageNoActionFiles))
                messageList.add((diffInfo != null ? "Checked " : "Loaded ") + count + (diffInfo != null ? " fields from " : " records from ") + source.name());
            total += count;
        }
        return total;
    }

    private static void addDataFiles(String baseDir, List<String> locations) {
        // listFiles returns null when baseDir/data is not a directory, and then nothing is added.
        // Only .xml files are picked up.
        File[] files = new File(baseDir, "data").listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) return;
        // Sorting by name fixes the load order. compareTo is case-sensitive, so "B.xml" sorts
        // before "a.xml".
        java.util.Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File f : files) locations.add(f.getAbsolutePath());
    }

    private String readLocation(String location) {
        String path = location;
        if (path.startsWith("component://")) {
            String rest = path.substring("component://".length());
            int slash = rest.indexOf('/');
            String base = efi.ecfi.getComponentBaseLocations().get(slash < 0 ? rest : rest.substring(0, slash));
            if (base != null) path = base + (slash < 0 ? "" : rest.substring(slash));
        } else if (path.startsWith("file:")) {
            // This strips the five characters of "file:", so "file:/tmp/a.xml" is read as
            // "/tmp/a.xml".
            path = path.substring(5);
        }
        File file = new File(path);
        if (file.isFile()) {
            try {
                return Files.readString(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new BaseArtifactException("Could not read entity data file " + location, e);
            }
        }
        // If the path is not a plain file, the original location string goes to the resource
        // facade; a null result means the location is not found.
        String text = efi.ecfi.getEci().getResource().getLocationText(location, false);
        if (text == null) throw new BaseArtifactException("Entity data location not found: " + location);
        return text;
    }

    private long loadSource(Source source, List<Map<String, Object>> diffInfo) {
        switch (source.type()) {
            case "json": return loadJson(source.text(), diffInfo);
            case "csv": return loadCsv(source.text(), diffInfo);
            default: return loadXml(source, diffInfo);
        }
    }

    private long loadXml(Source source, List<Map<String, Object>> diffInfo) {
        MNode root = MNode.parseText(source.name(), source.text());
        if (root == null) return 0;
        if (dataTypes != null && !dataTypes.isEmpty()) {
            String type = root.attribute("type");
            // The type filter looks only at the root element, so it accepts or skips the whole
            // document at once.
            if (type != null && !dataTypes.contains(type) && !dataTypes.contains("all")) return 0;
        }
        long count = 0;
        // Each top-level child is one record; the count includes the dependents that loadXmlRecord
        // stores beneath it.
        for (MNode child : root.getChildren()) count += loadXmlRecord(child, null, null, diffInfo);
        return count;
    }

    private long loadXmlRecord(MNode node, EntityDefinition parentEd, Map<String, Object> parentValues,
                               List<Map<String, Object>> diffInfo) {
        EntityDefinition ed = efi.getEntityDefinition(node.getName());
        RelationshipInfo parentRel = null;
        if (parentEd != null) {
            // Inside a parent, a relationship of that name takes precedence over an entity of the
            // same name. The element is then resolved to the relationship's related entity.
            parentRel = parentEd.getRelationshipInfo(node.getName());
            if (parentRel != null) ed = efi.getEntityDefinition(parentRel.relatedEntityName);
        }
        // This error stops the whole source, and in write mode its transaction is rolled back.
        if (ed == null) throw new BaseArtifactException("Entity data element " + node.getName() + " is not an entity"
                + (parentEd != null ? " or relationship of " + parentEd.fullEntityName : ""));
        Map<String, Object> values = new LinkedHashMap<>(node.getAttributes());
        if (parentValues != null) {
            if (parentRel != null) {
                // keyMap maps each parent field to the related field that receives its value.
                // putIfAbsent lets a key given explicitly on the child win.
                for (Map.Entry<String, String> km : parentRel.keyMap.entrySet())
                    values.putIfAbsent(km.getValue(), parentValues.get(km.getKey()));
            } else {
                // Without a relationship, the child receives each parent primary key field that it
                // also has as a field.
                for (String pk : parentEd.getPkFieldNames())
                    if (ed.isField(pk)) values.putIfAbsent(pk, parentValues.get(pk));
            }
        }
        List<MNode> dependents = new ArrayList<>();
        for (MNode child : node.getChildren()) {
            // A child element counts as a field only if it names a field and has no children. Its
            // text then replaces any attribute of the same name; every other child is a dependent
            // record.
            if (ed.isField(child.getName()) && child.getChildren().isEmpty()) values.put(child.getName(), child.getText());
            else dependents.add(child);
        }
        // The parent is stored before its dependents. storeRecord may add default values to this
        // same map, and the dependents then copy keys from those values too.
        long count = storeRecord(ed, values, diffInfo);
        for (MNode dependent : dependents) count += loadXmlRecord(dependent, ed, values, diffInfo);
        return count;
    }

    @SuppressWarnings("unchecked")
    private long loadJson(String text, List<Map<String, Object>> diffInfo) {
        Object parsed;
        try {
            parsed = new ObjectMapper().readValue(text, Object.class);
        } catch (IOException e) {
            throw new BaseArtifactException("Invalid JSON entity data: " + e.getMessage(), e);
        }
        // A single top-level object is treated as a list of one record.
        List<Object> records = parsed instanceof List ? (List<Object>) parsed : List.of(parsed);
        long count = 0;
        for (Object record : records) {
            // Array elements that are not objects are skipped without error.
            if (!(record instanceof Map)) continue;
            Map<String, Object> values = new LinkedHashMap<>((Map<String, Object>) record);
            // Removing _entity keeps it from being looked up as a field.
            Object entityName = values.remove("_entity");
            EntityDefinition ed = efi.getEntityDefinition(entityName == null ? null : entityName.toString());
            if (ed == null) throw new BaseArtifactException("JSON entity data record has no known _entity: " + entityName);
            count += storeRecord(ed, values, diffInfo);
        }
        return count;
    }

    private long loadCsv(String text, List<Map<String, Object>> diffInfo) {
        List<List<String>> rows = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            // Blank lines and lines starting with "#" are skipped before rows are counted, so they
            // never act as the entity or header row.
            if (line.isBlank() || line.startsWith("#")) continue;
            rows.add(parseCsvLine(line));
        }
        int index = 0;
        String entityName = csvEntityName;
        // For example, the text "Thing\nid,name\n1,A" gives entity Thing, fields id and name, and
        // one record {id=1, name=A}.
        if (entityName == null && index < rows.size()) entityName = rows.get(index++).get(0).trim();
        EntityDefinition ed = efi.getEntityDefinition(entityName);
        if (ed == null) throw new BaseArtifactException("CSV entity data: entity not found: " + entityName);
        List<String> fieldNames = csvFieldNames;
        if (fieldNames == null && index < rows.size()) fieldNames = rows.get(index++);
        // This is reached only when no header was configured and the text had no row left for one.
        if (fieldNames == null) return 0;
        long count = 0;
        for (; index < rows.size(); index++) {
            List<String> row = rows.get(index);
            Map<String, Object> values = new LinkedHashMap<>();
            // A short row leaves its trailing fields absent and extra cells are dropped. Field
            // names are trimmed but cell values are not.
            for (int i = 0; i < fieldNames.size() && i < row.size(); i++) values.put(fieldNames.get(i).trim(), row.get(i));
            count += storeRecord(ed, values, diffInfo);
        }
        return count;
    }

    /**
     * For example, `a,"b,""c""",` splits into a, then b,"c", then an empty cell. A doubled quote
     * inside quotes is one quote character, and a comma inside quotes belongs to the cell. A quote
     * in the middle of an unquoted cell also starts quoting.
     */
    static List<String> parseCsvLine(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else if (c == '"') quoted = false;
                else cell.append(c);
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is always added, so an empty line gives one empty cell and a trailing
        // comma gives an empty last cell.
        cells.add(cell.toString());
        return cells;
    }

    /** Writes (or, with diffInfo, compares) one record; returns 1 written or the number of fields compared. */
    private long storeRecord(EntityDefinition ed, Map<String, Object> values, List<Map<String, Object>> diffInfo) {
        if (ed.isViewEntity) throw new BaseArtifactException("Cannot load data into view entity " + ed.fullEntityName);
        // putIfAbsent writes into the caller's map, so the record's own values always take
        // precedence over the defaults.
        if (defaultValues != null) for (Map.Entry<String, Object> e : defaultValues.entrySet()) values.putIfAbsent(e.getKey(), e.getValue());
        EntityValueBase value = efi.makeValueImpl(ed);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            FieldInfo fi = ed.getFieldInfo(e.getKey());
            // An unknown field aborts the whole source rather than being skipped.
            if (fi == null) throw new BaseArtifactException("Field " + e.getKey() + " not found in entity " + ed.fullEntityName);
            value.set(fi.name, e.getValue());
        }
        // Check mode returns here, before any database write.
        if (diffInfo != null) return compareRecord(ed, value, diffInfo);
        if (onlyCreate) {
            // With onlyCreate, an existing record is left untouched, yet it still counts as 1.
            if (!value.existsInDb()) value.create();
        } else if (useTryInsert) {
            try {
                value.create();
            } catch (BaseArtifactException e) {
                // The insert failure is rethrown unless the record really exists; only then does
                // it turn into an update.
                if (!value.existsInDb()) throw e;
                value.update();
            }
        } else {
            value.createOrUpdate();
        }
        // This counts records processed, not rows changed.
        return 1;
    }

    private long compareRecord(EntityDefinition ed, EntityValueBase value, List<Map<String, Object>> diffInfo) {
        // The cache is bypassed so the comparison sees what is actually stored in the database.
        EntityValue dbValue = efi.find(ed.fullEntityName).condition(value.getPrimaryKeys()).useCache(false).one();
        if (dbValue == null) {
            Map<String, Object> info = new HashMap<>();
            info.put("entity", ed.fullEntityName);
            info.put("pk", value.getPrimaryKeys());
            info.put("createValues", value.getMap());
            diffInfo.add(info);
            // A missing record adds no checked fields; its whole value map is reported for
            // creation instead.
            return 0;
        }
        long checked = 0;
        for (Map.Entry<String, Object> e : value.entrySet()) {
            FieldInfo fi = ed.getFieldInfo(e.getKey());
            // Primary keys, which matched by definition, and lastUpdatedStamp, which changes on
            // every write, are not compared.
            if (fi == null || fi.isPk || "lastUpdatedStamp".equals(fi.name)) continue;
            checked++;
            Object dbField = dbValue.get(e.getKey());
            // Values of the same Comparable class are compared with compareTo, so BigDecimal 1.0
            // and 1.00 match even though equals says otherwise. Values of different classes are
            // compared by text, so Integer 5 and Long 5 match through "5".
            boolean same = Objects.equals(e.getValue(), dbField) || (e.getValue() != null && dbField != null
                    && (e.getValue() instanceof Comparable<?> c && c.getClass() == dbField.getClass()
                        ? compare(e.getValue(), dbField) == 0 : e.getValue().toString().equals(dbField.toString())));
            if (same) continue;
            Map<String, Object> info = new HashMap<>();
            info.put("entity", ed.fullEntityName);
            info.put("pk", value.getPrimaryKeys());
            info.put("field", e.getKey());
            info.put("value", e.getValue());
            info.put("dbValue", dbField);
            diffInfo.add(info);
        }
        // Differing fields are included in this count, not only the matching ones.
        return checked;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) { return ((Comparable) a).compareTo(b); }
}
