/*
 * Entry point to the entity engine: find starts a query, makeValue starts a new record, and the
 * loader and writer move data in and out.
 */
package org.cyrono.entity;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

import org.cyrono.util.MNode;

/**
 * Entry point of the entity engine: finds, new values, conditions, data load and export,
 * sequenced ids and JDBC connections.
 */
public interface EntityFacade {
    EntityFind find(String entityName);
    /** A find built from an entity-find XML element. */
    EntityFind find(MNode node);
    EntityValue makeValue(String entityName);
    EntityConditionFactory getConditionFactory();

    EntityDataLoader makeDataLoader();
    EntityDataWriter makeDataWriter();

    /** Connection of the datasource of the group, joined to the transaction in place if any. */
    Connection getConnection(String groupName);
    /**
     * Returns the next sequenced id for seqName; staggerMax and bankSize are boxed Longs, so they
     * may be left null.
     */
    String sequencedIdPrimary(String seqName, Long staggerMax, Long bankSize);

    /**
     * Returns the data documents of the given definition, limited by the condition and by the
     * update-stamp range.
     */
    ArrayList<Map> getDataDocuments(String dataDocumentId, EntityCondition condition, Timestamp fromUpdateStamp,
                                    Timestamp thruUpdatedStamp);
}
