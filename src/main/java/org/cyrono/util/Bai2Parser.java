/*
 * Splits BAI2 text into records: one per non-empty line, with all its comma-separated fields kept
 * and its trimmed first field as the code.
 */
package org.cyrono.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Bai2Parser {
    private Bai2Parser() {}

    public static List<Record> parse(String content) {
        if (content == null || content.isEmpty()) return List.of();
        List<Record> records = new ArrayList<>();
        // LF and CRLF both end a line, and the -1 limit keeps trailing empty fields.
        for (String source : content.split("\\r?\\n", -1)) {
            if (source.isEmpty()) continue;
            String[] rawFields = source.split(",", -1);
            List<String> fields = new ArrayList<>(rawFields.length);
            Collections.addAll(fields, rawFields);
            // A blank first field makes the Record constructor throw, which ends the whole parse.
            records.add(new Record(fields.get(0).trim(), fields));
        }
        return List.copyOf(records);
    }

    public record Record(String code, List<String> fields) {
        public Record {
            if (code == null || code.isEmpty()) throw new IllegalArgumentException("BAI record code is required");
            fields = List.copyOf(fields);
        }
        /**
         * An out-of-range index gives an empty string, so optional trailing fields read as blank.
         */
        public String field(int index) { return index < 0 || index >= fields.size() ? "" : fields.get(index).trim(); }
    }
}
