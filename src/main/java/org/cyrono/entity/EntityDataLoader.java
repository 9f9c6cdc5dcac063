/*
 * Configures a data load through chained setters and then runs it with load, or compares the data
 * without writing it by using checkInfo. The source is a location or inline XML, CSV or JSON text.
 */
package org.cyrono.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fluent loader of entity data from XML, CSV or JSON text or files; load returns the number of
 * records loaded.
 */
public interface EntityDataLoader {
    EntityDataLoader location(String location);
    EntityDataLoader xmlText(String xmlText);
    EntityDataLoader csvText(String csvText);
    EntityDataLoader jsonText(String jsonText);
    /**
     * dataTypes and componentNameList narrow down which data is loaded.
     */
    EntityDataLoader dataTypes(Set<String> dataTypes);
    EntityDataLoader componentNameList(List<String> componentNames);

    EntityDataLoader transactionTimeout(int timeout);
    EntityDataLoader useTryInsert(boolean useTryInsert);
    EntityDataLoader onlyCreate(boolean onlyCreate);
    EntityDataLoader dummyFks(boolean dummyFks);
    EntityDataLoader messageNoActionFiles(boolean messageNoActionFiles);

    /**
     * For CSV text, these name the target entity, the column fields and values for fields the text
     * leaves out.
     */
    EntityDataLoader csvEntityName(String entityName);
    EntityDataLoader csvFieldNames(List<String> fieldNames);
    EntityDataLoader defaultValues(Map<String, Object> defaultValues);

    /** Compares the data with the database instead of loading it, adding differences to diffInfo. */
    long checkInfo(List<Map<String, Object>> diffInfo, List<String> messageList);
    long load();
    /**
     * messageList collects the messages the load produces.
     */
    long load(List<String> messageList);
}
