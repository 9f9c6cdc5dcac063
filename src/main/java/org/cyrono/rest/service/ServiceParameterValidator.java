/*
 * Builds the error details and 400 envelope used by service parameter validation.
 * findUnknownParameters and toDetailList each turn problems into reason and message maps, and
 * buildValidationErrorResponse wraps a non-empty list of them into one VALIDATION_ERROR response.
 */
package org.cyrono.rest.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.api.ApiResponse;
import org.cyrono.context.ValidationError;

/**
 * Service parameter validation helpers.
 */
public final class ServiceParameterValidator {

    private ServiceParameterValidator() {
    }

    /**
     * Detect request keys that are not part of service IN parameters.
     */
    public static List<Map<String, String>> findUnknownParameters(Set<String> allowedNames, Map<String, Object> parameters) {
        // A null allowed set disables the check, so every key passes; an empty allowed set marks
        // each key unknown.
        if (allowedNames == null || parameters == null || parameters.isEmpty()) {
            return Collections.emptyList();
        }

        ArrayList<Map<String, String>> details = new ArrayList<>();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String parameterName = entry.getKey();
            // Null keys are skipped rather than reported; details follow the map's iteration
            // order.
            if (parameterName == null || allowedNames.contains(parameterName)) {
                continue;
            }

            LinkedHashMap<String, String> detail = new LinkedHashMap<>();
            detail.put("field", parameterName);
            detail.put("reason", "unknown_parameter");
            detail.put("message", "Unknown service parameter");
            details.add(detail);
        }
        return details;
    }

    /**
     * Null entries are dropped, blank field and serviceName are left out, and a null message
     * becomes "Validation failed", so each detail has reason and message.
     */
    public static List<Map<String, String>> toDetailList(List<ValidationError> validationErrors) {
        if (validationErrors == null || validationErrors.isEmpty()) {
            return Collections.emptyList();
        }

        ArrayList<Map<String, String>> details = new ArrayList<>();
        for (ValidationError validationError : validationErrors) {
            if (validationError == null) {
                continue;
            }

            LinkedHashMap<String, String> detail = new LinkedHashMap<>();
            if (validationError.getField() != null && !validationError.getField().isBlank()) {
                detail.put("field", validationError.getField());
            }
            if (validationError.getServiceName() != null && !validationError.getServiceName().isBlank()) {
                detail.put("serviceName", validationError.getServiceName());
            }
            detail.put("reason", "validation_error");
            detail.put("message", validationError.getMessage() != null ? validationError.getMessage() : "Validation failed");
            details.add(detail);
        }
        return details;
    }

    public static Map<String, Object> buildValidationErrorResponse(String serviceName, List<Map<String, String>> details) {
        // Returns null for no details, so only a non-empty list yields an error; serviceName
        // order.create gives "Service parameter validation failed: order.create", and a blank name
        // omits the suffix.
        if (details == null || details.isEmpty()) {
            return null;
        }

        String message = "Service parameter validation failed";
        if (serviceName != null && !serviceName.isBlank()) {
            message = message + ": " + serviceName;
        }

        return ApiResponse.error(400, "VALIDATION_ERROR", message, details);
    }
}
