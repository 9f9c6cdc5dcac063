/*
 * Immutable record of one failed parameter check, naming the field, the service it was passed to
 * and the message to show.
 */
package org.cyrono.context;

/**
 * A validation error for one parameter (field) of a service call.
 */
public class ValidationError {
    private final String field;
    private final String serviceName;
    private final String message;

    public ValidationError(String field, String serviceName, String message) {
        this.field = field;
        this.serviceName = serviceName;
        this.message = message;
    }

    public String getField() { return field; }
    public String getServiceName() { return serviceName; }
    public String getMessage() { return message; }
}
