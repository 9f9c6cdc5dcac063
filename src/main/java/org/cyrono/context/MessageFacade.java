/*
 * Collects the messages and errors raised during one unit of work, so a caller can test hasError
 * after a step and read the errors later.
 */
package org.cyrono.context;

import java.util.List;

/**
 * Messages, public messages, errors and validation errors of the current execution context.
 */
public interface MessageFacade {
    void addMessage(String message);
    /** Adds a message with a level type such as "info", "success", "warning" or "danger". */
    void addMessage(String message, String type);
    void addPublic(String message, String type);

    void addError(String error);
    boolean hasError();
    List<String> getErrors();
    String getErrorsString();
    List<ValidationError> getValidationErrors();

    void clearErrors();
    void clearAll();
}
