/*
 * Exports entity records in two steps: chained settings, then one terminal call that picks the
 * destination and returns how many records were written.
 */
package org.cyrono.entity;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Fluent exporter of entity data as XML, JSON or CSV to a file, a directory, a zip stream or a
 * writer; the terminal methods return the number of records written.
 */
public interface EntityDataWriter {
    /**
     * Shortcut constants for two of the FileType values; CSV has none, so use FileType.CSV.
     */
    FileType XML = FileType.XML;
    FileType JSON = FileType.JSON;

    enum FileType { XML, JSON, CSV }

    EntityDataWriter fileType(FileType fileType);
    /** File type by name: "XML", "JSON" or "CSV". */
    EntityDataWriter fileType(String fileType);
    EntityDataWriter entityName(String entityName);
    EntityDataWriter entityNames(Collection<String> entityNames);
    /**
     * dependentLevels sets how many levels of dependent records are written along with each
     * record.
     */
    EntityDataWriter dependentLevels(int levels);
    EntityDataWriter master(String masterName);
    EntityDataWriter filterMap(Map<String, Object> filterMap);
    EntityDataWriter orderBy(List<String> orderByList);
    EntityDataWriter fromDate(Timestamp fromDate);
    EntityDataWriter thruDate(Timestamp thruDate);
    EntityDataWriter tableColumnNames(boolean tableColumnNames);

    /**
     * Each terminal call picks a destination: a single file, a directory, an open zip stream under
     * pathWithinZip, or a Writer.
     */
    int file(String filename);
    int directory(String path);
    int zipDirectory(String pathWithinZip, OutputStream outputStream);
    int writer(Writer writer);
}
