/*
 * Holds one record as a Map of field values. Typed getters convert a field, chained setters change
 * fields, and create, update, delete and createOrUpdate write the record to the database.
 */
package org.cyrono.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.rowset.serial.SerialBlob;

/**
 * One record of an entity, as a Map of field name to value. The setters return the value so
 * they chain; create, update, delete and createOrUpdate write it to the database.
 */
public interface EntityValue extends Map<String, Object> {
    /** Field value without checking that the field is defined. */
    Object getNoCheckSimple(String name);
    String getString(String name);
    BigDecimal getBigDecimal(String name);
    Timestamp getTimestamp(String name);
    byte[] getBytes(String name);
    SerialBlob getSerialBlob(String name);

    /**
     * Setters return this value, so calls chain, for example makeValue("X").set("a", 1).set("b",
     * 2).create().
     */
    EntityValue set(String name, Object value);
    EntityValue setAll(Map<String, Object> fields);
    /** Sets the fields found in the map; pks true for primary key fields only, false for the others, null for all. */
    EntityValue setFields(Map<String, Object> fields, boolean setIfEmpty, String namePrefix, Boolean pks);
    /**
     * setSequencedIdPrimary fills the primary key with the next sequenced id before create.
     */
    EntityValue setSequencedIdPrimary();
    EntityValue setSequencedIdSecondary();

    /**
     * isModified reports whether fields were set since the value was loaded or created.
     */
    boolean isModified();
    Map<String, Object> getMap();
    Map<String, Object> getPrimaryKeys();
    /**
     * dependentLevels sets how many levels of related records are nested in the returned map.
     */
    Map<String, Object> getPlainValueMap(int dependentLevels);
    EntityValue cloneValue();

    EntityValue create();
    EntityValue createOrUpdate();
    EntityValue update();
    EntityValue delete();
    /**
     * relationshipsToDelete names the relationships whose records are deleted as well; the result
     * is a count.
     */
    long deleteWithRelated(Set<String> relationshipsToDelete);
    /** Reloads the value from the database; returns false if the record is gone. */
    boolean refresh();

    /**
     * byAndFields and orderBy narrow and sort the related records; the Boolean options are boxed,
     * so they may be left null.
     */
    EntityList findRelated(String relationshipName, Map<String, Object> byAndFields, List<String> orderBy,
                           Boolean useCache, Boolean forUpdate);
    EntityValue findRelatedOne(String relationshipName, Boolean useCache, Boolean forUpdate);
    /**
     * findRelatedFk finds records whose foreign keys point to this one, except those in
     * skipEntities.
     */
    EntityList findRelatedFk(Set<String> skipEntities);
}
