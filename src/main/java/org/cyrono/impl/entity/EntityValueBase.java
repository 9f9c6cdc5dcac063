/*
 * Presents one record as a map. valueMap holds the current values, dbValueMap a copy of what was
 * last read or written, and modified is set whenever set changes a value or remove is called.
 * Writes pass a row method to efi.writeWithEecas; the method builds INSERT, UPDATE or DELETE SQL
 * from quoted column expressions and ? parameters, then resets dbValueMap and modified after
 * success. updateRow compares valueMap with dbValueMap so only changed columns are sent, and
 * appendPkWhere finds the row by its key as read, so changing a key field moves the row. A name
 * that is not a stored key or a field is looked up as a relationship, and related finds are built
 * from each relationship's keyMap.
 */
package org.cyrono.impl.entity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.rowset.serial.SerialBlob;

import org.cyrono.BaseArtifactException;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityList;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.entity.EntityJavaUtil.FieldInfo;
import org.cyrono.impl.entity.EntityJavaUtil.RelationshipInfo;

/**
 * A record of an entity: a map of field values that knows its definition and writes itself to the
 * database. Values set for defined fields are converted to the field's Java type; other keys may be
 * held in the map but are never written.
 */
public abstract class EntityValueBase extends AbstractMap<String, Object> implements EntityValue {
    final EntityFacadeImpl efi;
    final EntityDefinition ed;
    /**
     * Keeps insertion order, so entrySet, toString and getPlainValueMap list values in the order
     * they were first set.
     */
    final LinkedHashMap<String, Object> valueMap = new LinkedHashMap<>();
    /** The values as last read from or written to the database; null for a value not from the database. */
    Map<String, Object> dbValueMap;
    /**
     * Cleared only by setFromDb, a successful create or update, refresh and cloneValue's copy.
     */
    boolean modified;

    protected EntityValueBase(EntityFacadeImpl efi, EntityDefinition ed) {
        this.efi = efi;
        this.ed = ed;
    }

    public EntityDefinition getEntityDefinition() { return ed; }

    void setFromDb(Map<String, Object> values) {
        // Keys already held but absent from values stay in valueMap. dbValueMap gets its own copy
        // so later sets do not alter it.
        valueMap.putAll(values);
        dbValueMap = new HashMap<>(values);
        modified = false;
    }

    // ---- Map

    @Override
    public Set<Entry<String, Object>> entrySet() { return valueMap.entrySet(); }

    @Override
    public int size() { return valueMap.size(); }

    @Override
    public boolean containsKey(Object key) { return valueMap.containsKey(key); }

    /** A field value; for a name that is not a field but a relationship, the related value(s). */
    @Override
    public Object get(Object key) {
        // A stored key, even one set to null, or a non-String key is a plain lookup. A defined
        // field that is not stored gives null, and only other names are tried as relationships.
        if (valueMap.containsKey(key) || !(key instanceof String name)) return valueMap.get(key);
        if (ed.isField(name)) return null;
        RelationshipInfo ri = ed.getRelationshipInfo(name);
        if (ri == null) return null;
        // Each call runs a new find with no cache preference: a type one relationship gives one
        // value or null, a type many one gives a list.
        return ri.isTypeOne() ? findRelatedOne(name, null, null) : findRelated(name, null, null, null, null);
    }

    @Override
    public Object put(String key, Object value) {
        // The old value is the stored (converted) one, and set converts the new one, so
        // put("amount", "5") stores a BigDecimal 5 for a number-decimal field.
        Object old = valueMap.get(key);
        set(key, value);
        return old;
    }

    @Override
    public Object remove(Object key) {
        // Marks modified even when the key was not there.
        modified = true;
        return valueMap.remove(key);
    }

    // ---- getters

    @Override
    public Object getNoCheckSimple(String name) { return valueMap.get(name); }

    /** The value as text; for a field with enable-localization, the text for the user's locale when one is defined. */
    @Override
    public String getString(String name) {
        // Goes through get, so a relationship name gives the related value's text.
        Object value = get(name);
        if (value == null) return null;
        FieldInfo fi = ed.getFieldInfo(name);
        if (fi != null && fi.enableLocalization) {
            String localized = localize(name, value.toString());
            if (localized != null) return localized;
        }
        // toPlainString keeps numbers like 1E+3 printed as 1000.
        return value instanceof BigDecimal bd ? bd.toPlainString() : value.toString();
    }

    private String localize(String fieldName, String original) {
        Locale locale = efi.userLocale();
        if (locale == null) return null;
        // For en_US the candidates are "en_US", "en", "default". The set drops duplicates, so a
        // locale without a country tries "en" once, and empty strings such as those of the root
        // locale are skipped below.
        Set<String> candidates = new LinkedHashSet<>(List.of(locale.toString(), locale.getLanguage(), "default"));
        String pkValue = pkString();
        // A record-specific translation, keyed by entity, field, pk and locale, is tried for every
        // candidate before a general message keyed by the original text. Each lookup runs only
        // when its entity is defined, and reads through the cache.
        if (pkValue != null && efi.isEntityDefined("cyrono.basic.LocalizedEntityField")) {
            for (String candidate : candidates) {
                if (candidate.isEmpty()) continue;
                EntityValue lef = efi.find("cyrono.basic.LocalizedEntityField").condition("entityName", ed.fullEntityName)
                        .condition("fieldName", fieldName).condition("pkValue", pkValue).condition("locale", candidate)
                        .useCache(true).one();
                if (lef != null && lef.get("localized") != null) return lef.get("localized").toString();
            }
        }
        if (efi.isEntityDefined("cyrono.basic.LocalizedMessage")) {
            for (String candidate : candidates) {
                if (candidate.isEmpty()) continue;
                EntityValue lm = efi.find("cyrono.basic.LocalizedMessage").condition("original", original)
                        .condition("locale", candidate).useCache(true).one();
                if (lm != null && lm.get("localized") != null) return lm.get("localized").toString();
            }
        }
        // Null tells getString to fall back to the raw value.
        return null;
    }

    /** The primary key as one string: the single pk value, or the pk values joined by "::". */
    String pkString() {
        // Primary keys orderId "A1" and orderItemSeqId "01" give "A1::01". Any null pk value, or
        // no pk fields at all, gives null, and localize then skips the record-specific lookup.
        List<String> pks = ed.getPkFieldNames();
        StringBuilder sb = new StringBuilder();
        for (String pk : pks) {
            Object v = valueMap.get(pk);
            if (v == null) return null;
            if (sb.length() > 0) sb.append("::");
            sb.append(v);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    @Override
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) return (BigDecimal) value;
        // Double and Float go through their shortest decimal text; other values are parsed from
        // toString, so non-numeric text throws NumberFormatException.
        if (value instanceof Double || value instanceof Float) return BigDecimal.valueOf(((Number) value).doubleValue());
        return new BigDecimal(value.toString().trim());
    }

    @Override
    public Timestamp getTimestamp(String name) {
        Object value = get(name);
        if (value == null || value instanceof Timestamp) return (Timestamp) value;
        // Converts with a throwaway date-time FieldInfo; a value that does not parse comes back
        // unchanged and the cast throws ClassCastException, as getBytes does below.
        return (Timestamp) EntityJavaUtil.convert(new FieldInfo(name, "date-time", false), value);
    }

    @Override
    public byte[] getBytes(String name) {
        Object value = get(name);
        if (value == null || value instanceof byte[]) return (byte[]) value;
        return (byte[]) EntityJavaUtil.convert(new FieldInfo(name, "binary-very-long", false), value);
    }

    @Override
    public SerialBlob getSerialBlob(String name) {
        byte[] bytes = getBytes(name);
        try {
            return bytes == null ? null : new SerialBlob(bytes);
        } catch (SQLException e) {
            // The checked SQLException from SerialBlob is wrapped in an unchecked one.
            throw new BaseArtifactException("Could not make blob of " + name, e);
        }
    }

    // ---- setters

    @Override
    public EntityValue set(String name, Object value) {
        FieldInfo fi = ed.getFieldInfo(name);
        // Names that are not fields are stored as given, with no conversion.
        Object converted = fi == null ? value : EntityJavaUtil.convert(fi, value);
        // Comparison is on the converted value, so setting "5" over a stored BigDecimal 5 is no
        // change. BigDecimal equality counts scale, so 1.5 over 1.50 is a change.
        if (!valueMap.containsKey(name) || !Objects.equals(valueMap.get(name), converted)) modified = true;
        valueMap.put(name, converted);
        return this;
    }

    @Override
    public EntityValue setAll(Map<String, Object> fields) {
        if (fields == null) return this;
        // Only defined field names are copied, null values included; other keys in the map are
        // ignored.
        for (String fieldName : ed.getAllFieldNames()) if (fields.containsKey(fieldName)) set(fieldName, fields.get(fieldName));
        return this;
    }

    @Override
    public EntityValue setFields(Map<String, Object> fields, boolean setIfEmpty, String namePrefix, Boolean pks) {
        if (fields == null) return this;
        for (FieldInfo fi : ed.getFieldInfos()) {
            // pks TRUE takes only primary key fields, FALSE only the others, and null takes all of
            // them.
            if (pks != null && pks != fi.isPk) continue;
            // With prefix "old", field orderId is read from key "oldOrderId".
            String key = namePrefix == null || namePrefix.isEmpty() ? fi.name
                    : namePrefix + Character.toUpperCase(fi.name.charAt(0)) + fi.name.substring(1);
            if (!fields.containsKey(key)) continue;
            Object value = fields.get(key);
            // Null or empty text clears the field only when setIfEmpty; otherwise the field is
            // left as it was.
            if (value == null || (value instanceof CharSequence cs && cs.length() == 0)) {
                if (setIfEmpty) set(fi.name, null);
            } else {
                set(fi.name, value);
            }
        }
        return this;
    }

    @Override
    public EntityValue setSequencedIdPrimary() {
        List<String> pks = ed.getPkFieldNames();
        if (pks.size() != 1) throw new BaseArtifactException("Entity " + ed.fullEntityName + " needs exactly one primary key field for a sequenced id");
        set(pks.get(0), efi.sequencedIdPrimary(ed.fullEntityName, null, null));
        return this;
    }

    /** Sets the last primary key field to the next number, padded to two digits, among records sharing the other pk values. */
    @Override
    public EntityValue setSequencedIdSecondary() {
        List<String> pks = ed.getPkFieldNames();
        if (pks.size() < 2) throw new BaseArtifactException("Entity " + ed.fullEntityName + " needs two or more primary key fields for a secondary sequenced id");
        String seqField = pks.get(pks.size() - 1);
        EntityFind find = efi.find(ed.fullEntityName).selectField(seqField);
        // Narrows to records sharing this value's other primary key values, read from valueMap.
        for (String pk : pks.subList(0, pks.size() - 1)) find.condition(pk, valueMap.get(pk));
        long max = 0;
        for (EntityValue ev : find.list()) {
            Object v = ev.get(seqField);
            if (v == null) continue;
            // Non-numeric sequence values are skipped, so they never raise the maximum.
            try { max = Math.max(max, Long.parseLong(v.toString().trim())); } catch (NumberFormatException ignored) { }
        }
        String next = String.valueOf(max + 1);
        set(seqField, next.length() < 2 ? "0" + next : next);
        return this;
    }

    // ---- state and copies

    @Override
    public boolean isModified() { return modified; }

    @Override
    public Map<String, Object> getMap() { return new HashMap<>(valueMap); }

    @Override
    public Map<String, Object> getPrimaryKeys() {
        Map<String, Object> pks = new LinkedHashMap<>();
        // Every pk field is included, with null for one not set.
        for (String pk : ed.getPkFieldNames()) pks.put(pk, valueMap.get(pk));
        return pks;
    }

    /** The values, plus for dependentLevels above zero the dependent (type many) records under their relationship names. */
    @Override
    public Map<String, Object> getPlainValueMap(int dependentLevels) {
        Map<String, Object> plain = new LinkedHashMap<>(valueMap);
        if (dependentLevels > 0) {
            for (RelationshipInfo ri : ed.getRelationshipInfoList()) {
                if (ri.isTypeOne()) continue;
                List<Map<String, Object>> dependents = new ArrayList<>();
                // Each level passes one less down: 2 gives dependents and their dependents, with
                // type one relationships never followed. A relationship with no records adds no
                // key.
                for (EntityValue dep : findRelated(ri.relationshipName, null, null, null, null))
                    dependents.add(dep.getPlainValueMap(dependentLevels - 1));
                if (!dependents.isEmpty()) plain.put(ri.relationshipName, dependents);
            }
        }
        return plain;
    }

    @Override
    public EntityValue cloneValue() {
        // The new value comes from efi.makeValueImpl. The maps are copied, but the value objects
        // in them are shared.
        EntityValueBase copy = efi.makeValueImpl(ed);
        copy.valueMap.putAll(valueMap);
        copy.dbValueMap = dbValueMap == null ? null : new HashMap<>(dbValueMap);
        copy.modified = modified;
        return copy;
    }

    // ---- database writes

    private void checkWritable() {
        if (ed.isViewEntity) throw new BaseArtifactException("Cannot write to view entity " + ed.fullEntityName);
    }

    private void checkPk() {
        // Every primary key field must be non-null; the message shows the whole key map.
        for (String pk : ed.getPkFieldNames())
            if (valueMap.get(pk) == null) throw new BaseArtifactException("Primary key field " + pk + " of "
                    + ed.fullEntityName + " is not set: " + getPrimaryKeys());
    }

    @Override
    public EntityValue create() {
        // The row method runs through efi.writeWithEecas, so all checks and SQL happen inside that
        // call.
        efi.writeWithEecas(this, "create", this::createRow);
        return this;
    }

    private boolean createRow() {
        checkWritable();
        checkPk();
        set("lastUpdatedStamp", efi.nowTimestamp());
        if (ed.isField("createdStamp") && valueMap.get("createdStamp") == null) set("createdStamp", valueMap.get("lastUpdatedStamp"));
        List<FieldInfo> fields = new ArrayList<>();
        // Only fields present in the map are inserted: absent ones get the column default, and
        // ones present as null insert NULL.
        for (FieldInfo fi : ed.getFieldInfos()) if (valueMap.containsKey(fi.name)) fields.add(fi);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(EntityJavaUtil.quote(ed.tableName)).append(" (");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) { sql.append(", "); values.append(", "); }
            sql.append(fields.get(i).sqlExpression);
            values.append('?');
        }
        sql.append(") VALUES (").append(values).append(')');
        List<EntityConditionImpl.Param> params = new ArrayList<>();
        // Parameters follow the column order, each paired with its FieldInfo for type conversion
        // when bound.
        for (FieldInfo fi : fields) params.add(new EntityConditionImpl.Param(valueMap.get(fi.name), fi));
        efi.executeUpdate(ed, sql.toString(), params, "creating");
        // After the insert this value counts as read, so the next update sends only later changes.
        dbValueMap = new HashMap<>(valueMap);
        modified = false;
        return true;
    }

    @Override
    public EntityValue update() {
        efi.writeWithEecas(this, "update", this::updateRow);
        return this;
    }

    /** Writes the changed fields, primary key fields included (found by their values as read); false when nothing changed. */
    private boolean updateRow() {
        checkWritable();
        checkPk();
        List<FieldInfo> changed = new ArrayList<>();
        for (FieldInfo fi : ed.getFieldInfos()) {
            // lastUpdatedStamp is left out here and added only when something else changed, so an
            // update with no changes writes nothing and keeps the stamp.
            if ("lastUpdatedStamp".equals(fi.name) || !valueMap.containsKey(fi.name)) continue;
            // A key field with no value as read is never put in SET; it is only used in the WHERE
            // clause.
            if (fi.isPk && (dbValueMap == null || dbValueMap.get(fi.name) == null)) continue;
            // A field equal to its value as read is skipped. When dbValueMap is null, every
            // present non-key field is written.
            if (dbValueMap != null && dbValueMap.containsKey(fi.name) && Objects.equals(dbValueMap.get(fi.name), valueMap.get(fi.name))) continue;
            changed.add(fi);
        }
        if (changed.isEmpty()) return false;
        set("lastUpdatedStamp", efi.nowTimestamp());
        // Added last, so it is the final SET column.
        changed.add(ed.getFieldInfo("lastUpdatedStamp"));
        StringBuilder sql = new StringBuilder("UPDATE ").append(EntityJavaUtil.quote(ed.tableName)).append(" SET ");
        List<EntityConditionImpl.Param> params = new ArrayList<>();
        for (int i = 0; i < changed.size(); i++) {
            if (i > 0) sql.append(", ");
            sql.append(changed.get(i).sqlExpression).append(" = ?");
            params.add(new EntityConditionImpl.Param(valueMap.get(changed.get(i).name), changed.get(i)));
        }
        // Finds the row by the key as read: read with orderId "A" and then set to "B", this gives
        // SET ORDER_ID = 'B' WHERE ORDER_ID = 'A'.
        appendPkWhere(sql, params, true);
        int count = efi.executeUpdate(ed, sql.toString(), params, "updating");
        // No matching row is an error, not an insert.
        if (count == 0) throw new BaseArtifactException("Tried to update a value that does not exist: " + ed.fullEntityName + " " + getPrimaryKeys());
        dbValueMap = new HashMap<>(valueMap);
        modified = false;
        return true;
    }

    @Override
    public EntityValue createOrUpdate() {
        checkWritable();
        checkPk();
        // Existence is checked with the current key.
        if (existsInDb()) {
            // stored at the key it holds now, also when it was read under another key
            if (dbValueMap == null || !getPrimaryKeys().entrySet().stream().allMatch(pk -> Objects.equals(dbValueMap.get(pk.getKey()), pk.getValue())))
                dbValueMap = new HashMap<>();
            update();
        } else create();
        return this;
    }

    @Override
    public EntityValue delete() {
        efi.writeWithEecas(this, "delete", this::deleteRow);
        return this;
    }

    private boolean deleteRow() {
        checkWritable();
        checkPk();
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(EntityJavaUtil.quote(ed.tableName));
        List<EntityConditionImpl.Param> params = new ArrayList<>();
        // Matches the current key, not the key as read.
        appendPkWhere(sql, params);
        efi.executeUpdate(ed, sql.toString(), params, "deleting");
        // Marks the value as not from the database; modified is left unchanged.
        dbValueMap = null;
        return true;
    }

    /** Deletes the records of the named (type many) relationships, recursively, then this one; returns the count deleted. */
    @Override
    public long deleteWithRelated(Set<String> relationshipsToDelete) {
        long count = 0;
        for (RelationshipInfo ri : ed.getRelationshipInfoList()) {
            // A null set deletes no related records, only this one.
            if (ri.isTypeOne() || relationshipsToDelete == null) continue;
            // A relationship is picked by either its relationship name or the related entity's
            // full name.
            if (!relationshipsToDelete.contains(ri.relationshipName) && !relationshipsToDelete.contains(ri.relatedEntityName)) continue;
            // Related records are read without the cache and deleted, with their own dependents,
            // before this record. Each returned count includes that record itself, so an order
            // with two items each holding one line gives 5.
            for (EntityValue related : findRelated(ri.relationshipName, null, null, false, null))
                count += related.deleteWithRelated(relationshipsToDelete);
        }
        delete();
        return count + 1;
    }

    @Override
    public boolean refresh() {
        checkPk();
        EntityFindImpl find = (EntityFindImpl) efi.find(ed.fullEntityName);
        for (Map.Entry<String, Object> pk : getPrimaryKeys().entrySet()) find.condition(pk.getKey(), pk.getValue());
        // Reads by the current key, not the key as read, and bypasses the cache.
        EntityValueBase fresh = (EntityValueBase) find.useCache(false).one();
        // When no row exists the value is left as it was.
        if (fresh == null) return false;
        // Fresh values overwrite the stored ones, but keys held only in this value stay.
        valueMap.putAll(fresh.valueMap);
        dbValueMap = new HashMap<>(fresh.valueMap);
        modified = false;
        return true;
    }

    boolean existsInDb() {
        StringBuilder sql = new StringBuilder("SELECT 1 FROM ").append(EntityJavaUtil.quote(ed.tableName));
        List<EntityConditionImpl.Param> params = new ArrayList<>();
        appendPkWhere(sql, params);
        // The connection is always given back in finally, even when the query fails. The statement
        // and result set are closed by try-with-resources.
        Connection con = efi.getConnection();
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            EntityFacadeImpl.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException e) {
            throw new BaseArtifactException("Error finding " + ed.fullEntityName + " " + getPrimaryKeys() + ": " + e.getMessage(), e);
        } finally {
            efi.releaseConnection(con);
        }
    }

    private void appendPkWhere(StringBuilder sql, List<EntityConditionImpl.Param> params) {
        appendPkWhere(sql, params, false);
    }

    /** The where clause on the primary key: the key as read from the database when asRead and known, else as set. */
    private void appendPkWhere(StringBuilder sql, List<EntityConditionImpl.Param> params, boolean asRead) {
        sql.append(" WHERE ");
        boolean first = true;
        for (String pk : ed.getPkFieldNames()) {
            FieldInfo fi = ed.getFieldInfo(pk);
            if (!first) sql.append(" AND ");
            first = false;
            sql.append(fi.sqlExpression).append(" = ?");
            // A key value as read that is null falls back to the current one.
            Object value = asRead && dbValueMap != null && dbValueMap.get(pk) != null ? dbValueMap.get(pk) : valueMap.get(pk);
            params.add(new EntityConditionImpl.Param(value, fi));
        }
    }

    // ---- related finds

    private EntityFind relatedFind(RelationshipInfo ri) {
        EntityFind find = efi.find(ri.relatedEntityName);
        for (Map.Entry<String, String> km : ri.keyMap.entrySet()) {
            // Each keyMap entry maps this value's field to a condition on the related field. One
            // null key value returns null, and callers then give an empty list or null without
            // running a query.
            Object value = get(km.getKey());
            if (value == null) return null;
            find.condition(km.getValue(), value);
        }
        return find;
    }

    private RelationshipInfo relationship(String relationshipName) {
        RelationshipInfo ri = ed.getRelationshipInfo(relationshipName);
        // An unknown name throws here, while get returns null for one.
        if (ri == null) throw new BaseArtifactException("Relationship " + relationshipName + " not found in entity " + ed.fullEntityName);
        return ri;
    }

    @Override
    public EntityList findRelated(String relationshipName, Map<String, Object> byAndFields, List<String> orderBy,
                                  Boolean useCache, Boolean forUpdate) {
        RelationshipInfo ri = relationship(relationshipName);
        EntityFind find = relatedFind(ri);
        // The empty result is a new list that can still be added to.
        if (find == null) return new EntityListImpl(efi);
        if (byAndFields != null) for (Map.Entry<String, Object> e : byAndFields.entrySet()) find.condition(e.getKey(), e.getValue());
        if (orderBy != null) find.orderBy(orderBy);
        if (useCache != null) find.useCache(useCache);
        if (forUpdate != null) find.forUpdate(forUpdate);
        return find.list();
    }

    @Override
    public EntityValue findRelatedOne(String relationshipName, Boolean useCache, Boolean forUpdate) {
        RelationshipInfo ri = relationship(relationshipName);
        EntityFind find = relatedFind(ri);
        if (find == null) return null;
        if (useCache != null) find.useCache(useCache);
        if (forUpdate != null) find.forUpdate(forUpdate);
        return find.one();
    }

    /** The records this one points to through its type one relationships, except those of the skipped entities. */
    @Override
    public EntityList findRelatedFk(Set<String> skipEntities) {
        EntityList list = new EntityListImpl(efi);
        for (RelationshipInfo ri : ed.getRelationshipInfoList()) {
            if (!ri.isTypeOne()) continue;
            // A related entity is skipped when the set holds its full name or the part after the
            // last dot: "a.b.Item" is skipped by "a.b.Item" or "Item".
            if (skipEntities != null && (skipEntities.contains(ri.relatedEntityName)
                    || skipEntities.contains(ri.relatedEntityName.substring(ri.relatedEntityName.lastIndexOf('.') + 1)))) continue;
            EntityValue related = findRelatedOne(ri.relationshipName, null, null);
            if (related != null) list.add(related);
        }
        return list;
    }

    @Override
    public String toString() { return "[" + ed.fullEntityName + ": " + valueMap + "]"; }
}
