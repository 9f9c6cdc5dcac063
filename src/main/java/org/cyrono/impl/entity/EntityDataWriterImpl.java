/*
 * Exports entity records in the three text formats: to one file, to a file per entity, to entries
 * of a zip stream, or to a caller's writer. The builder methods store the query and format
 * settings. Every output path goes through write, which calls records for each entity name to run
 * the find (field filters, a date range on lastUpdatedStamp, an order) and to place each record's
 * dependents after it. write then turns each value into text. The output type comes from fileType
 * when set, otherwise from the file name's extension, otherwise XML.
 */
package org.cyrono.impl.entity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityDataWriter;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.impl.entity.EntityJavaUtil.RelationshipInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Writes the records of entities as entity data XML ({@code <entity-facade-xml>}), JSON (a list of
 * objects with "_entity") or CSV (per entity: the entity name, the field names, the rows), in the
 * forms the data loader reads. Dependent records (type many relationships, dependentLevels deep)
 * follow their parent record.
 */
public class EntityDataWriterImpl implements EntityDataWriter {
    final EntityFacadeImpl efi;
    private FileType fileType;
    private final List<String> entityNames = new ArrayList<>();
    /**
     * The default of 0 writes only the found records and no dependents.
     */
    private int dependentLevels;
    /**
     * A key that is not a field of the entity being written is ignored for that entity, so one map
     * can serve several entities.
     */
    private Map<String, Object> filterMap;
    private List<String> orderByList;
    /**
     * fromDate is inclusive and thruDate is exclusive. Entities without a lastUpdatedStamp field
     * are written with no date limit.
     */
    private Timestamp fromDate, thruDate;
    /**
     * This changes only the CSV header row.
     */
    private boolean tableColumnNames;

    EntityDataWriterImpl(EntityFacadeImpl efi) { this.efi = efi; }

    @Override public EntityDataWriter fileType(FileType fileType) { this.fileType = fileType; return this; }
    @Override public EntityDataWriter fileType(String fileType) {
        // For example, " json" becomes JSON. A name that is not a FileType makes valueOf throw
        // IllegalArgumentException.
        this.fileType = fileType == null || fileType.isBlank() ? null : FileType.valueOf(fileType.trim().toUpperCase());
        return this;
    }
    @Override public EntityDataWriter entityName(String entityName) { if (entityName != null) entityNames.add(entityName); return this; }
    @Override public EntityDataWriter entityNames(Collection<String> entityNames) {
        // A null element becomes the name "null" through String.valueOf.
        if (entityNames != null) for (Object name : entityNames) this.entityNames.add(String.valueOf(name).trim());
        return this;
    }
    @Override public EntityDataWriter dependentLevels(int levels) { this.dependentLevels = levels; return this; }
    /** There are no master definitions in the entity format; dependents come from dependentLevels. */
    @Override public EntityDataWriter master(String masterName) { return this; }
    @Override public EntityDataWriter filterMap(Map<String, Object> filterMap) { this.filterMap = filterMap; return this; }
    @Override public EntityDataWriter orderBy(List<String> orderByList) { this.orderByList = orderByList; return this; }
    @Override public EntityDataWriter fromDate(Timestamp fromDate) { this.fromDate = fromDate; return this; }
    @Override public EntityDataWriter thruDate(Timestamp thruDate) { this.thruDate = thruDate; return this; }
    @Override public EntityDataWriter tableColumnNames(boolean tableColumnNames) { this.tableColumnNames = tableColumnNames; return this; }

    private FileType typeFor(String name) {
        if (fileType != null) return fileType;
        String lower = name == null ? "" : name.toLowerCase();
        // With no fileType and a null name, the type is XML.
        return lower.endsWith(".json") ? FileType.JSON : lower.endsWith(".csv") ? FileType.CSV : FileType.XML;
    }

    /**
     * For example, JSON gives "json", which is also the extension typeFor recognises.
     */
    private static String extension(FileType type) { return type.name().toLowerCase(); }

    @Override
    public int file(String filename) {
        File file = new File(filename);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        // newBufferedWriter truncates an existing file, so earlier content is replaced.
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            return write(w, entityNames, typeFor(filename));
        } catch (IOException e) {
            throw new BaseArtifactException("Could not write entity data to " + filename, e);
        }
    }

    /** One file per entity, named by the full entity name. */
    @Override
    public int directory(String path) {
        File dir = new File(path);
        dir.mkdirs();
        // There is no file name to check here, so the type is fileType or XML.
        FileType type = typeFor(null);
        int count = 0;
        for (String entityName : entityNames) {
            // Two names that resolve to the same full entity name write the same file, and the
            // later one replaces the earlier.
            File file = new File(dir, definition(entityName).fullEntityName + "." + extension(type));
            try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                count += write(w, List.of(entityName), type);
            } catch (IOException e) {
                throw new BaseArtifactException("Could not write entity data to " + file, e);
            }
        }
        return count;
    }

    /** One zip entry per entity under pathWithinZip; the stream is finished but not closed. */
    @Override
    public int zipDirectory(String pathWithinZip, OutputStream outputStream) {
        FileType type = typeFor(null);
        // For example, "data" becomes "data/", "data/" stays as it is, and null or "" puts the
        // entries at the zip root.
        String prefix = pathWithinZip == null || pathWithinZip.isEmpty() ? "" : pathWithinZip.endsWith("/") ? pathWithinZip : pathWithinZip + "/";
        int count = 0;
        try {
            // The zip stream is left open because closing it would also close the caller's stream;
            // finish writes the zip directory without closing.
            ZipOutputStream zip = new ZipOutputStream(outputStream);
            for (String entityName : entityNames) {
                zip.putNextEntry(new ZipEntry(prefix + definition(entityName).fullEntityName + "." + extension(type)));
                // This writer is flushed but not closed, because closing it would close the zip
                // stream and the caller's stream beneath it.
                Writer w = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
                count += write(w, List.of(entityName), type);
                w.flush();
                zip.closeEntry();
            }
            zip.finish();
        } catch (IOException e) {
            throw new BaseArtifactException("Could not write entity data zip", e);
        }
        return count;
    }

    @Override
    public int writer(Writer writer) {
        try {
            int count = write(writer, entityNames, typeFor(null));
            // The caller's writer is flushed but left open.
            writer.flush();
            return count;
        } catch (IOException e) {
            throw new BaseArtifactException("Could not write entity data", e);
        }
    }

    private EntityDefinition definition(String entityName) {
        EntityDefinition ed = efi.getEntityDefinition(entityName);
        if (ed == null) throw new BaseArtifactException("Entity not found: " + entityName);
        return ed;
    }

    /** The records of an entity, each followed by its dependents. */
    private List<EntityValue> records(String entityName) {
        EntityDefinition ed = definition(entityName);
        EntityFind find = efi.find(ed.fullEntityName);
        if (filterMap != null) for (Map.Entry<String, Object> e : filterMap.entrySet())
            if (ed.isField(e.getKey())) find.condition(e.getKey(), e.getValue());
        if (ed.isField("lastUpdatedStamp")) {
            if (fromDate != null) find.condition("lastUpdatedStamp", org.cyrono.entity.EntityCondition.GREATER_THAN_EQUAL_TO, fromDate);
            if (thruDate != null) find.condition("lastUpdatedStamp", org.cyrono.entity.EntityCondition.LESS_THAN, thruDate);
        }
        // Without an orderBy, primary key order keeps the output stable from run to run.
        if (orderByList != null && !orderByList.isEmpty()) find.orderBy(orderByList);
        else find.orderBy(ed.getPkFieldNames());
        List<EntityValue> out = new ArrayList<>();
        // Records come out depth-first, each followed by its dependents before the next found
        // record.
        for (EntityValue value : find.list()) addWithDependents(value, dependentLevels, out);
        return out;
    }

    private void addWithDependents(EntityValue value, int levels, List<EntityValue> out) {
        out.add(value);
        // With levels 1, children are added but not grandchildren.
        if (levels <= 0) return;
        EntityDefinition ed = ((EntityValueBase) value).ed;
        for (RelationshipInfo ri : ed.getRelationshipInfoList()) {
            // Only type many relationships lead to dependents.
            if (ri.isTypeOne()) continue;
            for (EntityValue dep : value.findRelated(ri.relationshipName, null, null, false, null))
                addWithDependents(dep, levels - 1, out);
        }
    }

    private int write(Writer w, List<String> names, FileType type) throws IOException {
        int count = 0;
        switch (type) {
            case JSON: {
                // The whole list is built in memory and serialized in one go. Null fields are
                // omitted, and each value is written as a string from text.
                List<Map<String, Object>> list = new ArrayList<>();
                for (String name : names) for (EntityValue value : records(name)) {
                    Map<String, Object> record = new LinkedHashMap<>();
                    record.put("_entity", ((EntityValueBase) value).ed.fullEntityName);
                    for (Map.Entry<String, Object> e : value.entrySet())
                        if (e.getValue() != null) record.put(e.getKey(), text(e.getValue()));
                    list.add(record);
                    count++;
                }
                StringWriter sw = new StringWriter();
                new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(sw, list);
                w.write(sw.toString());
                w.write('\n');
                break;
            }
            case CSV: {
                for (String name : names) {
                    EntityDefinition ed = definition(name);
                    List<FieldInfo> fields = ed.getFieldInfos();
                    w.write(ed.fullEntityName + "\n");
                    List<String> header = new ArrayList<>();
                    for (FieldInfo fi : fields) header.add(tableColumnNames ? fi.columnName : fi.name);
                    w.write(String.join(",", header) + "\n");
                    for (EntityValue value : records(name)) {
                        // A CSV section has one header for one entity, so dependent records of
                        // other entities are skipped and not counted.
                        if (((EntityValueBase) value).ed != ed) continue;
                        List<String> cells = new ArrayList<>();
                        // Every field gets a column; a null value gives an empty cell.
                        for (FieldInfo fi : fields) cells.add(csvCell(text(value.get(fi.name))));
                        w.write(String.join(",", cells) + "\n");
                        count++;
                    }
                }
                break;
            }
            default: {
                // The root always carries type="seed", which the loader's dataTypes filter
                // compares against.
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entity-facade-xml type=\"seed\">\n");
                for (String name : names) for (EntityValue value : records(name)) {
                    w.write("    <" + ((EntityValueBase) value).ed.fullEntityName);
                    for (Map.Entry<String, Object> e : value.entrySet()) {
                        // Null fields are left out, so the loader leaves those fields absent when
                        // reading the record back.
                        if (e.getValue() == null) continue;
                        w.write(" " + e.getKey() + "=\"" + xmlEscape(text(e.getValue())) + "\"");
                    }
                    w.write("/>\n");
                    count++;
                }
                w.write("</entity-facade-xml>\n");
            }
        }
        return count;
    }

    static String text(Object value) {
        if (value == null) return null;
        // For example, a BigDecimal 1E+3 is written as "1000" rather than in exponent form; byte
        // arrays become Base64 text.
        if (value instanceof byte[] bytes) return Base64.getEncoder().encodeToString(bytes);
        if (value instanceof BigDecimal bd) return bd.toPlainString();
        return value.toString();
    }

    private static String csvCell(String s) {
        if (s == null) return "";
        // For example, a"b becomes "a""b", the doubled quote the loader's parseCsvLine reads back
        // as one.
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    private static String xmlEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Line breaks and tabs are written as character references because an XML parser
                // turns literal ones inside attribute values into spaces. Apostrophes need no
                // escaping inside double-quoted attributes.
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
