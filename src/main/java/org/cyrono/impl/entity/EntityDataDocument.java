/*
 * Turns a DataDocument definition into nested maps for JSON output or a search index.
 * getDataDocuments reads the definition records, parses each field path into an array ending with
 * its output name, optionally narrows the primary find to records updated in a time range directly
 * or through a first-hop relationship, then fills one map per primary record with the recursive
 * build and drops maps failing the document conditions. The three write methods call
 * getDataDocuments per id and serialize the maps with Jackson to a single file, one file per id,
 * or a caller's writer.
 */
package org.cyrono.impl.entity;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityCondition;
import org.cyrono.entity.EntityConditionFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityJavaUtil.RelationshipInfo;
import org.cyrono.util.JavaResourceExpression;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Builds data documents: for a cyrono.entity.document.DataDocument (primaryEntityName, indexName),
 * one map per record of the primary entity holding the fields of its DataDocumentField records
 * (fieldPath "field", "relationship:...:field" or with an expression in parentheses as the last part,
 * e.g. "Person:(firstName + ' ' + lastName)", fieldNameAlias). Fields through a type one
 * relationship are put in the same map; through a type many relationship they go into a list of maps
 * named by the DataDocumentRelAlias documentAlias (else the relationship name). DataDocumentCondition
 * records (fieldNameAlias, operator equals or not-equals, fieldValue) filter the documents. Each
 * document also has _index, _type (the dataDocumentId), _id (the primary key) and _timestamp.
 */
public class EntityDataDocument {
    final EntityFacadeImpl efi;

    EntityDataDocument(EntityFacadeImpl efi) { this.efi = efi; }

    /** The documents of the primary records matching the condition and updated in the range (both nullable). */
    public ArrayList<Map> getDataDocuments(String dataDocumentId, EntityCondition condition, Timestamp fromUpdateStamp,
                                           Timestamp thruUpdateStamp) {
        // An unknown id throws rather than giving an empty list.
        EntityValue dd = efi.find("cyrono.entity.document.DataDocument").condition("dataDocumentId", dataDocumentId).one();
        if (dd == null) throw new BaseArtifactException("DataDocument not found: " + dataDocumentId);
        EntityDefinition primaryEd = efi.getEntityDefinition((String) dd.get("primaryEntityName"));
        if (primaryEd == null) throw new BaseArtifactException("Primary entity of DataDocument " + dataDocumentId + " not found: " + dd.get("primaryEntityName"));
        List<String[]> paths = new ArrayList<>();
        // Fields are read in fieldSeqId order, which is the order they are put into each map.
        for (EntityValue field : efi.find("cyrono.entity.document.DataDocumentField").condition("dataDocumentId", dataDocumentId)
                .orderBy("fieldSeqId").list()) {
            String fieldPath = (String) field.get("fieldPath");
            // a last part in parentheses is an expression over the record's fields (it may hold ':')
            int open = fieldPath.indexOf('(');
            String[] parts = open < 0 ? fieldPath.split(":") : fieldPath.substring(0, open).split(":", -1);
            if (open >= 0) parts[parts.length - 1] = fieldPath.substring(open);
            String alias = (String) field.get("fieldNameAlias");
            // Each path is its parts plus an output name, the alias or else the trimmed last part;
            // "status:description" without alias gives ["status", "description", "description"].
            String[] path = new String[parts.length + 1];
            for (int i = 0; i < parts.length; i++) path[i] = parts[i].trim();
            path[parts.length] = alias == null || alias.isEmpty() ? parts[parts.length - 1].trim() : alias;
            paths.add(path);
        }
        Map<String, String> relAliases = new LinkedHashMap<>();
        // The alias and condition entities are optional; when undefined there are no aliases and
        // no filtering.
        if (efi.isEntityDefined("cyrono.entity.document.DataDocumentRelAlias"))
            for (EntityValue ra : efi.find("cyrono.entity.document.DataDocumentRelAlias").condition("dataDocumentId", dataDocumentId).list())
                relAliases.put((String) ra.get("relationshipName"), (String) ra.get("documentAlias"));
        List<EntityValue> docConditions = efi.isEntityDefined("cyrono.entity.document.DataDocumentCondition")
                ? efi.find("cyrono.entity.document.DataDocumentCondition").condition("dataDocumentId", dataDocumentId).list() : List.of();

        EntityFind find = efi.find(primaryEd.fullEntityName).condition(condition);
        // The update range applies only when the primary entity has lastUpdatedStamp; otherwise it
        // is not used and all records matching the condition are returned.
        if (primaryEd.isField("lastUpdatedStamp") && (fromUpdateStamp != null || thruUpdateStamp != null)) {
            // a document is updated in the range when its primary record or a record it holds through
            // a relationship of the primary record is
            EntityConditionFactory cf = efi.getConditionFactory();
            // The primary record's own stamp range is the first OR alternative.
            List<EntityCondition> updated = new ArrayList<>(List.of(stampCondition(fromUpdateStamp, thruUpdateStamp)));
            Set<String> relationshipNames = new LinkedHashSet<>();
            // A path longer than two has at least one relationship before its field and name; only
            // that first relationship is checked, so updates to records reached through deeper
            // ones are not found here.
            for (String[] path : paths) if (path.length > 2) relationshipNames.add(path[0]);
            for (String relationshipName : relationshipNames) {
                RelationshipInfo ri = primaryEd.getRelationshipInfo(relationshipName);
                EntityDefinition relatedEd = ri == null ? null : efi.getEntityDefinition(ri.relatedEntityName);
                if (relatedEd == null || !relatedEd.isField("lastUpdatedStamp")) continue;
                // One query per relationship; each related record updated in range adds an
                // alternative matching its primary record by the relationship keys, e.g. keyMap
                // {partyId: partyId} and related partyId "X" add partyId = X.
                for (EntityValue related : efi.find(ri.relatedEntityName).condition(stampCondition(fromUpdateStamp, thruUpdateStamp)).list()) {
                    // a related record without its keys belongs to no primary record
                    if (ri.keyMap.values().stream().anyMatch(relatedName -> related.get(relatedName) == null)) continue;
                    List<EntityCondition> keys = new ArrayList<>();
                    ri.keyMap.forEach((fieldName, relatedName) -> keys.add(cf.makeCondition(fieldName, EntityCondition.EQUALS, related.get(relatedName))));
                    updated.add(cf.makeCondition(keys, EntityCondition.AND));
                }
            }
            // The updated alternatives are joined with OR and added to the find along with the
            // caller's condition.
            find.condition(cf.makeCondition(updated, EntityCondition.OR));
        }
        ArrayList<Map> documents = new ArrayList<>();
        // Without an indexName the index name is derived from the document id by
        // ElasticFacadeImpl.ddIdToEsIndex.
        String index = dd.get("indexName") != null ? (String) dd.get("indexName") : org.cyrono.impl.context.ElasticFacadeImpl.ddIdToEsIndex(dataDocumentId);
        // Ordering by primary key gives the documents a stable order.
        for (EntityValue primary : find.orderBy(primaryEd.getPkFieldNames()).list()) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("_index", index);
            doc.put("_type", dataDocumentId);
            doc.put("_id", ((EntityValueBase) primary).pkString());
            doc.put("_timestamp", primary.get("lastUpdatedStamp"));
            build(primary, paths, 0, relAliases, doc);
            // Conditions are tested on the built map because they name field aliases, not columns,
            // so every matched record is loaded and built before it can be dropped.
            if (matches(doc, docConditions)) documents.add(doc);
        }
        return documents;
    }

    /**
     * From is inclusive and thru exclusive; a null bound is left out, and with both null the empty
     * AND renders as 1=1.
     */
    private EntityCondition stampCondition(Timestamp fromUpdateStamp, Timestamp thruUpdateStamp) {
        EntityConditionFactory cf = efi.getConditionFactory();
        List<EntityCondition> range = new ArrayList<>();
        if (fromUpdateStamp != null) range.add(cf.makeCondition("lastUpdatedStamp", EntityCondition.GREATER_THAN_EQUAL_TO, fromUpdateStamp));
        if (thruUpdateStamp != null) range.add(cf.makeCondition("lastUpdatedStamp", EntityCondition.LESS_THAN, thruUpdateStamp));
        return cf.makeCondition(range, EntityCondition.AND);
    }

    /**
     * A part starting with "(" is evaluated with the record as the expression context; any other
     * part is read as a field name.
     */
    private static Object fieldValue(EntityValue value, String field) {
        if (!field.startsWith("(")) return value.get(field);
        JavaResourceExpression.Attempt attempt = JavaResourceExpression.tryExpression(field, value);
        if (!attempt.supported()) throw new BaseArtifactException("Unsupported data document field expression: " + field);
        return attempt.value();
    }

    /**
     * depth indexes the path part handled at this level: a path whose length-1 equals depth+1 has
     * its field at path[depth], and the rest are grouped by the relationship at path[depth] and
     * built one level deeper. For ["Person", "firstName", "firstName"], depth 0 groups it under
     * Person, and depth 1 puts firstName.
     */
    private void build(EntityValue value, List<String[]> paths, int depth, Map<String, String> relAliases, Map<String, Object> target) {
        Map<String, List<String[]>> byRelationship = new LinkedHashMap<>();
        for (String[] path : paths) {
            if (path.length - 1 == depth + 1) target.put(path[path.length - 1], fieldValue(value, path[depth]));
            else byRelationship.computeIfAbsent(path[depth], k -> new ArrayList<>()).add(path);
        }
        EntityDefinition ed = ((EntityValueBase) value).ed;
        for (Map.Entry<String, List<String[]>> e : byRelationship.entrySet()) {
            RelationshipInfo ri = ed.getRelationshipInfo(e.getKey());
            if (ri == null) throw new BaseArtifactException("Relationship " + e.getKey() + " not found in " + ed.fullEntityName);
            // A type one relationship merges the related record's fields into the same map, so a
            // missing record leaves those keys out; a type many relationship gives a list of child
            // maps.
            if (ri.isTypeOne()) {
                EntityValue related = value.findRelatedOne(e.getKey(), null, null);
                if (related != null) build(related, e.getValue(), depth + 1, relAliases, target);
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                for (EntityValue related : value.findRelated(e.getKey(), null, null, null, null)) {
                    Map<String, Object> child = new LinkedHashMap<>();
                    build(related, e.getValue(), depth + 1, relAliases, child);
                    list.add(child);
                }
                // The list goes under the documentAlias or else the relationship name, and is put
                // even when empty.
                target.put(relAliases.getOrDefault(e.getKey(), e.getKey()), list);
            }
        }
    }

    /**
     * Every condition must pass; only top-level keys are compared, as strings, and any operator
     * other than "not-equals" tests equality, so not-equals with equal values makes the test true
     * == true and drops the document.
     */
    private static boolean matches(Map<String, Object> doc, List<EntityValue> conditions) {
        for (EntityValue c : conditions) {
            Object actual = doc.get((String) c.get("fieldNameAlias"));
            String wanted = (String) c.get("fieldValue");
            // A null field matches only a null wanted value; other values compare by toString.
            boolean equal = actual == null ? wanted == null : actual.toString().equals(wanted);
            if ("not-equals".equals(c.get("operator")) == equal) return false;
        }
        return true;
    }

    /** Writes the documents of the data documents as one JSON array; returns the count. */
    public int writeDocumentsToFile(String filePath, List<?> dataDocumentIds, EntityCondition condition,
                                    Timestamp fromUpdateStamp, Timestamp thruUpdateStamp, boolean prettyPrint) {
        // All documents of all ids are held in memory before one array is written.
        List<Map> all = new ArrayList<>();
        for (Object idObj : dataDocumentIds) all.addAll(getDataDocuments(String.valueOf(idObj), condition, fromUpdateStamp, thruUpdateStamp));
        writeJson(new File(filePath), all, prettyPrint);
        return all.size();
    }

    /** Writes one JSON file per data document, named by its id; returns the count of documents. */
    public int writeDocumentsToDirectory(String dirPath, List<?> dataDocumentIds, EntityCondition condition,
                                         Timestamp fromUpdateStamp, Timestamp thruUpdateStamp, boolean prettyPrint) {
        int count = 0;
        for (Object idObj : dataDocumentIds) {
            String id = String.valueOf(idObj);
            List<Map> docs = getDataDocuments(id, condition, fromUpdateStamp, thruUpdateStamp);
            // Each id gets its own file, named id.json inside the directory.
            writeJson(new File(dirPath, id + ".json"), docs, prettyPrint);
            count += docs.size();
        }
        return count;
    }

    /** Writes the documents as JSON objects separated by commas, without the enclosing brackets; returns the count. */
    public int writeDocumentsToWriter(Writer writer, List<?> dataDocumentIds, EntityCondition condition,
                                      Timestamp fromUpdateStamp, Timestamp thruUpdateStamp, boolean prettyPrint) {
        ObjectMapper mapper = mapper(prettyPrint);
        int count = 0;
        try {
            for (Object idObj : dataDocumentIds) {
                for (Map doc : getDataDocuments(String.valueOf(idObj), condition, fromUpdateStamp, thruUpdateStamp)) {
                    // A separator precedes every document but the first, and no brackets are
                    // written, so the caller must add them; the writer is flushed but not closed.
                    if (count > 0) writer.write(",\n");
                    writer.write(mapper.writeValueAsString(doc));
                    count++;
                }
            }
            writer.flush();
        } catch (IOException e) {
            throw new BaseArtifactException("Could not write data documents", e);
        }
        return count;
    }

    private static ObjectMapper mapper(boolean prettyPrint) {
        ObjectMapper mapper = new ObjectMapper();
        if (prettyPrint) mapper.enable(SerializationFeature.INDENT_OUTPUT);
        return mapper;
    }

    private static void writeJson(File file, List<Map> docs, boolean prettyPrint) {
        // Missing parent directories are created first, and Files.writeString replaces any
        // existing file.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try {
            Files.writeString(file.toPath(), mapper(prettyPrint).writeValueAsString(docs), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BaseArtifactException("Could not write data documents to " + file, e);
        }
    }
}
