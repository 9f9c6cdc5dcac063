/*
 * Offers generic list, create, batch, read, update, delete and related-record operations over any
 * entity definition. Each returns a plain map holding either data or an error with error,
 * errorCode and errorMessage. Every public method opens its own execution context and turns
 * authorization checks off for the call. In finally it turns them back on only if they were on
 * before, then destroys the context. Writes run in a transaction that is committed or rolled back
 * here only when this method began it. Records are addressed through findByKey, created through
 * createOne and rendered by record.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityDefinition;
import org.cyrono.impl.entity.EntityFacadeImpl;
import org.cyrono.impl.entity.EntityJavaUtil.RelationshipInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic record access for any entity, by full or short entity name.
 *
 * <p>A record is addressed by its primary key. For an entity with one key field the entityId is
 * that key; with several, entityId is either all key values joined by commas in key order, or the
 * first key value with the other key fields given as parameters (query for reads, body for
 * updates).</p>
 *
 * <p>Lists take every other parameter named like a field as an equality filter, plus
 * {@code pageIndex|page}, {@code pageSize|size} and {@code orderBy} (comma list, "-" prefix for
 * descending). Views are read-only.</p>
 */
public class EntityCrudService {
    private static final Logger logger = LoggerFactory.getLogger(EntityCrudService.class);

    private final ExecutionContextFactory ecf;

    public EntityCrudService(ExecutionContextFactory ecf) { this.ecf = ecf; }

    public Map<String, Object> list(String entityName, Map<String, Object> params) {
        ExecutionContext ec = ecf.getExecutionContext();
        // disableAuthz reports whether checks were already off, and that value decides in finally
        // whether to re-enable them, so a caller that had them off keeps them off.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityDefinition ed = definition(ec, entityName);
            if (ed == null) return errorResult("RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
            Map<String, Object> query = params != null ? params : Map.of();
            // page and pageIndex, and size and pageSize, are aliases, and a blank first alias
            // falls to the second. Negative pages become 0, and an unparseable or non-positive
            // size becomes 20.
            int pageIndex = Math.max(parseInt(firstNonNull(query.get("pageIndex"), query.get("page")), 0), 0);
            int pageSize = parseInt(firstNonNull(query.get("pageSize"), query.get("size")), 20);
            if (pageSize <= 0) pageSize = 20;

            Map<String, Object> filters = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                // Only keys that name a field and have a non-empty value become equality filters,
                // so paging and orderBy keys are ignored here, e.g. statusId=X with page=2 filters
                // on statusId only.
                if (ed.isField(entry.getKey()) && entry.getValue() != null && !String.valueOf(entry.getValue()).isEmpty()) {
                    filters.put(entry.getKey(), entry.getValue());
                }
            }
            List<String> orderBy = new ArrayList<>();
            String orderByParam = asString(query.get("orderBy"));
            if (orderByParam != null) {
                for (String part : orderByParam.split(",")) {
                    String field = part.trim();
                    // A leading - or + is stripped only to check the name; the original token,
                    // sign included, is passed to orderBy, e.g. -name,id sorts by name descending,
                    // then by id.
                    String bare = field.startsWith("-") || field.startsWith("+") ? field.substring(1) : field;
                    if (bare.isEmpty()) continue;
                    // An unknown sort field stops the call before any query runs; finally still
                    // restores authorization and destroys the context.
                    if (!ed.isField(bare)) return errorResult("VALIDATION_ERROR", "Unknown orderBy field: " + bare);
                    orderBy.add(field);
                }
            }

            // Count and page use two separately built finds with the same filters, so the count
            // ignores offset and ordering.
            long totalCount = filtered(ec, ed, filters).count();
            EntityFind find = filtered(ec, ed, filters).offset(pageIndex, pageSize);
            if (!orderBy.isEmpty()) find.orderBy(orderBy);
            else if (!ed.getPkFieldNames().isEmpty()) find.orderBy(new ArrayList<>(ed.getPkFieldNames()));
            List<Map<String, Object>> data = new ArrayList<>();
            for (EntityValue value : find.list()) data.add(record(ed, value));

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("entityName", ed.fullEntityName);
            result.put("data", data);
            result.put("pageIndex", pageIndex);
            result.put("pageSize", pageSize);
            result.put("totalCount", totalCount);
            // Rounds up, e.g. 45 records at size 20 give 3 pages, and zero records give 0.
            result.put("totalPages", (long) Math.ceil((double) totalCount / pageSize));
            return result;
        } catch (Exception e) {
            logger.error("Error listing {}", entityName, e);
            return errorResult("INTERNAL_ERROR", "Failed to list " + entityName + ": " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** A single missing key field is given the next sequenced id; other missing keys are rejected. */
    public Map<String, Object> create(String entityName, Map<String, Object> body) {
        // An empty body is rejected before any context is opened.
        if (body == null || body.isEmpty()) return errorResult("VALIDATION_ERROR", "Request body is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityDefinition ed = definition(ec, entityName);
            if (ed == null) return errorResult("RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
            // Views are refused before a transaction starts.
            if (ed.isViewEntity) return errorResult("VALIDATION_ERROR", "View entity " + ed.fullEntityName + " is read-only");
            // Every body key must be a field of the entity; the first unknown key is reported, and
            // nothing is written.
            String unknown = firstUnknownField(ed, body);
            if (unknown != null) return errorResult("VALIDATION_ERROR", "Unknown field for " + ed.fullEntityName + ": " + unknown);

            // began is true only if this call started the transaction; when it is false, commit
            // and rollback are left to whoever began it.
            began = ec.getTransaction().begin(null);
            Map<String, Object> error = new HashMap<>();
            EntityValue value = createOne(ec, ed, body, error);
            if (value == null) {
                // createOne signals failure by returning null and filling error; the transaction
                // is rolled back with that message before the error map is returned.
                if (began) ec.getTransaction().rollback(String.valueOf(error.get("errorMessage")), null);
                return error;
            }
            if (began) ec.getTransaction().commit();
            return record(ed, value);
        } catch (Exception e) {
            // Any exception after begin rolls back the create and comes back as INTERNAL_ERROR
            // carrying the exception message.
            if (began) ec.getTransaction().rollback("Entity create failed", e);
            logger.error("Error creating {}", entityName, e);
            return errorResult("INTERNAL_ERROR", "Failed to create " + entityName + ": " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * Creates every record of {@code records} (a list of field maps) in one transaction; the first
     * failing record rolls back all of them and names its index.
     */
    public Map<String, Object> batch(String entityName, Map<String, Object> body) {
        Object rawRecords = body == null ? null : body.get("records");
        // The pattern binds records for use below; a missing, non-list or empty value is rejected
        // before a context is opened.
        if (!(rawRecords instanceof List<?> records) || records.isEmpty()) {
            return errorResult("VALIDATION_ERROR", "records must be a non-empty list");
        }
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityDefinition ed = definition(ec, entityName);
            if (ed == null) return errorResult("RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
            if (ed.isViewEntity) return errorResult("VALIDATION_ERROR", "View entity " + ed.fullEntityName + " is read-only");
            // Every record's shape and field names are checked before the transaction starts, so a
            // bad record at index 2 fails before records 0 and 1 are created.
            for (int i = 0; i < records.size(); i++) {
                if (!(records.get(i) instanceof Map<?, ?> rec) || rec.isEmpty()) {
                    return errorResult("VALIDATION_ERROR", "records[" + i + "] must be a non-empty object");
                }
                // Keys are converted to strings for the field check; the same conversion is done
                // again when each record is created.
                String unknown = firstUnknownField(ed, toStringKeyMap(rec));
                if (unknown != null) return errorResult("VALIDATION_ERROR", "records[" + i + "]: unknown field " + unknown);
            }

            began = ec.getTransaction().begin(null);
            List<Map<String, Object>> created = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                Map<String, Object> error = new HashMap<>();
                // The cast holds because the check loop above already proved every element is a
                // Map.
                EntityValue value = createOne(ec, ed, toStringKeyMap((Map<?, ?>) records.get(i)), error);
                if (value == null) {
                    // One failing record rolls back the records created before it in this
                    // transaction; its message then gets the index as prefix, e.g. records[3]:
                    // Primary key field(s) required: id.
                    if (began) ec.getTransaction().rollback(String.valueOf(error.get("errorMessage")), null);
                    error.put("errorMessage", "records[" + i + "]: " + error.get("errorMessage"));
                    return error;
                }
                created.add(record(ed, value));
            }
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("entityName", ed.fullEntityName);
            result.put("createdCount", created.size());
            result.put("records", created);
            return result;
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("Entity batch failed", e);
            logger.error("Error in batch create of {}", entityName, e);
            return errorResult("INTERNAL_ERROR", "Failed to create " + entityName + " records: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> get(String entityName, String entityId, Map<String, Object> params) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityDefinition ed = definition(ec, entityName);
            if (ed == null) return errorResult("RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
            Map<String, Object> error = new HashMap<>();
            // For reads, the other key fields of a composite key come from the query parameters.
            EntityValue value = findByKey(ec, ed, entityId, params, error);
            // On failure findByKey has already filled error with VALIDATION_ERROR or
            // RESOURCE_NOT_FOUND.
            if (value == null) return error;
            return record(ed, value);
        } catch (Exception e) {
            logger.error("Error reading {} {}", entityName, entityId, e);
            return errorResult("INTERNAL_ERROR", "Failed to read " + entityName + ": " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /** Key fields in the body only address the record; they are never changed. */
    public Map<String, Object> update(String entityName, String entityId, Map<String, Object> body) {
        if (body == null || body.isEmpty()) return errorResult("VALIDATION_ERROR", "Request body is required");
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityDefinition ed = definition(ec, entityName);
            if (ed == null) return errorResult("RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
            if (ed.isViewEntity) return errorResult("VALIDATION_ERROR", "View entity " + ed.fullEntityName + " is read-only");
            String unknown = firstUnknownField(ed, body);
            if (unknown != null) return errorResult("VALIDATION_ERROR", "Unknown field for " + ed.fullEntityName + ": " + unknown);

            began = ec.getTransaction().begin(null);
            Map<String, Object> error = new HashMap<>();
            // The body also supplies the extra key fields, so a composite key can be given as the
            // first value in entityId and the rest in the body.
            EntityValue value = findByKey(ec, ed, entityId, body, error);
            if (value == null) {
                if (began) ec.getTransaction().rollback(String.valueOf(error.get("errorMessage")), null);
                return error;
            }
            for (Map.Entry<String, Object> entry : body.entrySet()) {
                // Key fields and lastUpdatedStamp are skipped, so the body never overwrites them;
                // every other body key is set, null values included.
                if (ed.getPkFieldNames().contains(entry.getKey()) || "lastUpdatedStamp".equals(entry.getKey())) continue;
                value.set(entry.getKey(), entry.getValue());
            }
            // The record is read and updated in the same transaction, and the response renders the
            // values as set here.
            value.update();
            if (began) ec.getTransaction().commit();
            return record(ed, value);
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("Entity update failed", e);
            logger.error("Error updating {} {}", entityName, entityId, e);
            return errorResult("INTERNAL_ERROR", "Failed to update " + entityName + ": " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    public Map<String, Object> delete(String entityName, String entityId) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        boolean began = false;
        try {
            EntityDefinition ed = definition(ec, entityName);
            if (ed == null) return errorResult("RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
            if (ed.isViewEntity) return errorResult("VALIDATION_ERROR", "View entity " + ed.fullEntityName + " is read-only");
            began = ec.getTransaction().begin(null);
            Map<String, Object> error = new HashMap<>();
            // No parameters are passed, so a record with a composite key can be deleted only
            // through the comma-joined entityId form.
            EntityValue value = findByKey(ec, ed, entityId, null, error);
            if (value == null) {
                if (began) ec.getTransaction().rollback(String.valueOf(error.get("errorMessage")), null);
                return error;
            }
            value.delete();
            if (began) ec.getTransaction().commit();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("entityName", ed.fullEntityName);
            result.put("deleted", true);
            // The key values are read from the value after delete and copied into a new ordered
            // map for the response.
            result.put("primaryKeys", new LinkedHashMap<>(value.getPrimaryKeys()));
            return result;
        } catch (Exception e) {
            if (began) ec.getTransaction().rollback("Entity delete failed", e);
            logger.error("Error deleting {} {}", entityName, entityId, e);
            return errorResult("INTERNAL_ERROR", "Failed to delete " + entityName + ": " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * The records of the related entity whose key-map fields equal this record's values, paged like
     * {@link #list}. The relationship is found by name (title + short related name) as the entity
     * definition resolves it.
     */
    public Map<String, Object> related(String entityName, String entityId, String relationshipName, Map<String, Object> params) {
        ExecutionContext ec = ecf.getExecutionContext();
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            EntityDefinition ed = definition(ec, entityName);
            if (ed == null) return errorResult("RESOURCE_NOT_FOUND", "Entity not found: " + entityName);
            // An unknown relationship name returns RESOURCE_NOT_FOUND before the parent record is
            // read.
            RelationshipInfo ri = ed.getRelationshipInfo(relationshipName);
            if (ri == null) return errorResult("RESOURCE_NOT_FOUND", "Relationship " + relationshipName + " not found on " + ed.fullEntityName);
            EntityDefinition relatedEd = ((EntityFacadeImpl) ec.getEntity()).getEntityDefinition(ri.relatedEntityName);
            if (relatedEd == null) return errorResult("RESOURCE_NOT_FOUND", "Entity not found: " + ri.relatedEntityName);
            Map<String, Object> error = new HashMap<>();
            // The parent record must exist; for composite keys its extra key fields come from
            // params.
            EntityValue value = findByKey(ec, ed, entityId, params, error);
            if (value == null) return error;

            Map<String, Object> query = params != null ? params : Map.of();
            // Paging uses the same defaults as list: page 0 and size 20, unless a positive size is
            // given.
            int pageIndex = Math.max(parseInt(firstNonNull(query.get("pageIndex"), query.get("page")), 0), 0);
            int pageSize = parseInt(firstNonNull(query.get("pageSize"), query.get("size")), 20);
            if (pageSize <= 0) pageSize = 20;
            Map<String, Object> filters = new LinkedHashMap<>();
            // keyMap maps this entity's field to the related entity's field, so each related field
            // is filtered by the parent's value, e.g. an entry id to parentId keeps related rows
            // whose parentId equals this record's id.
            for (Map.Entry<String, String> key : ri.keyMap.entrySet()) {
                filters.put(key.getValue(), value.getNoCheckSimple(key.getKey()));
            }
            long totalCount = filtered(ec, relatedEd, filters).count();
            EntityFind find = filtered(ec, relatedEd, filters).offset(pageIndex, pageSize);
            // Related rows are ordered by their primary key when they have one; an orderBy
            // parameter is not read here.
            if (!relatedEd.getPkFieldNames().isEmpty()) find.orderBy(new ArrayList<>(relatedEd.getPkFieldNames()));
            List<Map<String, Object>> data = new ArrayList<>();
            for (EntityValue row : find.list()) data.add(record(relatedEd, row));

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("entityName", ed.fullEntityName);
            result.put("relationshipName", ri.relationshipName);
            result.put("relatedEntityName", relatedEd.fullEntityName);
            result.put("data", data);
            result.put("pageIndex", pageIndex);
            result.put("pageSize", pageSize);
            result.put("totalCount", totalCount);
            result.put("totalPages", (long) Math.ceil((double) totalCount / pageSize));
            return result;
        } catch (Exception e) {
            logger.error("Error reading {} of {} {}", relationshipName, entityName, entityId, e);
            return errorResult("INTERNAL_ERROR", "Failed to read related records: " + e.getMessage());
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    // ---- helpers

    private static EntityDefinition definition(ExecutionContext ec, String entityName) {
        // Blank names resolve to null, which every caller reports as RESOURCE_NOT_FOUND.
        if (entityName == null || entityName.isBlank()) return null;
        return ((EntityFacadeImpl) ec.getEntity()).getEntityDefinition(entityName.trim());
    }

    private static EntityFind filtered(ExecutionContext ec, EntityDefinition ed, Map<String, Object> filters) {
        // useCache(false) turns the entity cache off for this find.
        EntityFind find = ec.getEntity().find(ed.fullEntityName).useCache(false);
        // Each filter becomes an equality condition; the find is returned without order or offset,
        // so callers can either count it or page it.
        for (Map.Entry<String, Object> filter : filters.entrySet()) find.condition(filter.getKey(), filter.getValue());
        return find;
    }

    /**
     * Creates one record, or returns null and fills {@code error}: a duplicate key gives
     * DUPLICATE_ERROR, a missing key VALIDATION_ERROR.
     */
    private static EntityValue createOne(ExecutionContext ec, EntityDefinition ed, Map<String, Object> fields,
                                         Map<String, Object> error) {
        // setAll copies the given fields into the new value; the callers have already checked that
        // every key is a field.
        EntityValue value = ec.getEntity().makeValue(ed.fullEntityName);
        value.setAll(fields);
        List<String> pks = ed.getPkFieldNames();
        List<String> missing = new ArrayList<>();
        // A key counts as missing when it is null or its string form is empty.
        for (String pk : pks) if (isEmpty(value.getNoCheckSimple(pk))) missing.add(pk);
        // Only a single-field key is generated, by setSequencedIdPrimary. A composite key with any
        // part missing is refused and the missing names are listed, e.g. a two-field key missing
        // seqId.
        if (pks.size() == 1 && missing.size() == 1) {
            value.setSequencedIdPrimary();
        } else if (!missing.isEmpty()) {
            error.putAll(errorResult("VALIDATION_ERROR", "Primary key field(s) required: " + String.join(", ", missing)));
            return null;
        }
        // The record is looked up by its full key first, so an existing record is reported as
        // DUPLICATE_ERROR and create is not attempted.
        EntityFind existing = ec.getEntity().find(ed.fullEntityName).useCache(false);
        for (String pk : pks) existing.condition(pk, value.getNoCheckSimple(pk));
        if (existing.one() != null) {
            error.putAll(errorResult("DUPLICATE_ERROR", ed.fullEntityName + " already exists: " + value.getPrimaryKeys()));
            return null;
        }
        value.create();
        return value;
    }

    /**
     * Resolves entityId (plus the other key fields from {@code params}) to the record, or returns
     * null and fills {@code error} with VALIDATION_ERROR or RESOURCE_NOT_FOUND.
     */
    private static EntityValue findByKey(ExecutionContext ec, EntityDefinition ed, String entityId,
                                         Map<String, Object> params, Map<String, Object> error) {
        List<String> pks = ed.getPkFieldNames();
        // Entities without a primary key, and blank ids, cannot be addressed and give
        // VALIDATION_ERROR.
        if (pks.isEmpty() || entityId == null || entityId.isBlank()) {
            error.putAll(errorResult("VALIDATION_ERROR", ed.fullEntityName + " cannot be addressed by id"));
            return null;
        }
        Map<String, Object> key = new LinkedHashMap<>();
        // The -1 limit keeps trailing empty parts, so A1, on a two-field key counts as two parts,
        // the second empty.
        String[] parts = entityId.split(",", -1);
        // The comma form applies only when the part count equals the key count, e.g. A1,00001 on
        // two key fields gives both values, trimmed. Otherwise the whole entityId, untrimmed and
        // with any commas, is the first key, and the rest must come from params. A single-field
        // key always takes the whole id.
        if (pks.size() > 1 && parts.length == pks.size()) {
            for (int i = 0; i < pks.size(); i++) key.put(pks.get(i), parts[i].trim());
        } else {
            key.put(pks.get(0), entityId);
            for (int i = 1; i < pks.size(); i++) {
                Object v = params == null ? null : params.get(pks.get(i));
                // A missing or empty extra key field stops the lookup with VALIDATION_ERROR naming
                // that field, before any query runs.
                if (isEmpty(v)) {
                    error.putAll(errorResult("VALIDATION_ERROR", "Primary key field required: " + pks.get(i)));
                    return null;
                }
                key.put(pks.get(i), v);
            }
        }
        EntityFind find = ec.getEntity().find(ed.fullEntityName).useCache(false);
        for (Map.Entry<String, Object> entry : key.entrySet()) find.condition(entry.getKey(), entry.getValue());
        EntityValue value = find.one();
        if (value == null) {
            // The message shows the resolved key map, e.g. {id=A1}.
            error.putAll(errorResult("RESOURCE_NOT_FOUND", ed.fullEntityName + " not found: " + key));
            return null;
        }
        return value;
    }

    /** The record's fields in definition order. */
    private static Map<String, Object> record(EntityDefinition ed, EntityValue value) {
        Map<String, Object> row = new LinkedHashMap<>();
        // Every defined field gets a key in getAllFieldNames order, whatever its value.
        for (String field : ed.getAllFieldNames()) row.put(field, value.getNoCheckSimple(field));
        return row;
    }

    private static String firstUnknownField(EntityDefinition ed, Map<String, Object> fields) {
        // Returns the first key, in the map's iteration order, that is not a field of the entity,
        // or null when all keys are fields.
        for (String name : fields.keySet()) if (!ed.isField(name)) return name;
        return null;
    }

    private static Map<String, Object> toStringKeyMap(Map<?, ?> raw) {
        Map<String, Object> map = new LinkedHashMap<>();
        // String.valueOf turns a null key into the text null, which the field check then treats as
        // a field name.
        for (Map.Entry<?, ?> entry : raw.entrySet()) map.put(String.valueOf(entry.getKey()), entry.getValue());
        return map;
    }

    private static Map<String, Object> errorResult(String errorCode, String errorMessage) {
        // A new mutable map is built each time, because createOne copies it into the caller's map
        // and batch rewrites its message.
        Map<String, Object> err = new HashMap<>();
        err.put("error", true);
        err.put("errorCode", errorCode);
        err.put("errorMessage", errorMessage);
        return err;
    }

    private static Object firstNonNull(Object a, Object b) {
        // A blank first value counts as absent, e.g. a blank pageIndex with page 2 gives 2.
        return a != null && !String.valueOf(a).isBlank() ? a : b;
    }

    private static int parseInt(Object value, int defaultValue) {
        // Numbers are truncated by intValue, e.g. 2.7 gives 2; trimmed strings are parsed, and
        // anything unparseable gives the default.
        if (value instanceof Number n) return n.intValue();
        String s = asString(value);
        if (s == null) return defaultValue;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return defaultValue; }
    }

    private static boolean isEmpty(Object value) {
        // Only null and the empty string count as empty; a value made only of spaces does not.
        return value == null || String.valueOf(value).isEmpty();
    }

    private static String asString(Object value) {
        // Trims and turns empty into null, so blank parameters read as absent.
        if (value == null) return null;
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : s;
    }
}
