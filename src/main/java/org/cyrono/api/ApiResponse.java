/*
 * Static helpers build the JSON-ready maps that REST handlers return. The four-argument error
 * calls the three-argument one and then adds the details list to the nested error map.
 */
package org.cyrono.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the REST response envelope: {@code {success:true, data}} or
 * {@code {success:false, error:{code, message, httpStatus[, details]}}}. Both the envelope and
 * its error map are mutable, so callers may add keys.
 */
public final class ApiResponse {
    private ApiResponse() {
    }

    public static Map<String, Object> success(Object data) {
        // LinkedHashMap keeps insertion order, so the serialized output always lists success
        // before data or error.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", Boolean.TRUE);
        response.put("data", data);
        return response;
    }

    public static Map<String, Object> error(int httpStatus, String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        // The status is boxed so the map holds an Integer; for example error(404, "NOT_FOUND", "No
        // such record") gives error {code: NOT_FOUND, message: No such record, httpStatus: 404}.
        error.put("httpStatus", Integer.valueOf(httpStatus));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", Boolean.FALSE);
        response.put("error", error);
        return response;
    }

    public static Map<String, Object> error(int httpStatus, String code, String message,
                                            List<Map<String, String>> details) {
        Map<String, Object> response = error(httpStatus, code, message);
        // A null details list leaves the details key out rather than storing null.
        if (details != null) {
            // The cast holds because error(int, String, String) always puts a LinkedHashMap under
            // the error key.
            @SuppressWarnings("unchecked")
            Map<String, Object> error = (Map<String, Object>) response.get("error");
            error.put("details", details);
        }
        return response;
    }
}
