/*
 * Collects feedback for one execution context in five lists, each kept in insertion order until
 * cleared. A plain message is stored twice: as text in messageList and as a message/type map in
 * messageTypeList. addPublic fills both of those as well as the public list, so a public message
 * also appears among the general messages. Every add method except addValidationError drops null
 * or empty text. hasError and getErrorsString read both error lists; clearErrors empties only
 * those two lists, while clearAll empties all five.
 */
package org.cyrono.impl.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.MessageFacade;
import org.cyrono.context.ValidationError;

/**
 * Messages, public messages, errors and validation errors of one execution context. Errors and
 * validation errors both count for {@link #hasError()}.
 */
public class MessageFacadeImpl implements MessageFacade {
    /**
     * Runs parallel to messageTypeList: each accepted addMessage call appends one entry to both
     * lists at the same index.
     */
    private final List<String> messageList = new ArrayList<>();
    private final List<Map<String, String>> messageTypeList = new ArrayList<>();
    private final List<Map<String, String>> publicMessageList = new ArrayList<>();
    private final List<String> errorList = new ArrayList<>();
    private final List<ValidationError> validationErrorList = new ArrayList<>();

    @Override
    public void addMessage(String message) { addMessage(message, "info"); }

    @Override
    public void addMessage(String message, String type) {
        if (message == null || message.isEmpty()) return;
        messageList.add(message);
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("message", message);
        // A null or empty type is stored as info, so every entry has a type; for example,
        // addMessage("Saved", null) stores {message=Saved, type=info}.
        entry.put("type", type == null || type.isEmpty() ? "info" : type);
        messageTypeList.add(entry);
    }

    /** A message meant for the end user; it is also added to the plain messages. */
    @Override
    public void addPublic(String message, String type) {
        if (message == null || message.isEmpty()) return;
        // Goes through addMessage, so the same text also lands in messageList and messageTypeList,
        // with the same type defaulting.
        addMessage(message, type);
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("message", message);
        entry.put("type", type == null || type.isEmpty() ? "info" : type);
        publicMessageList.add(entry);
    }

    @Override
    public void addError(String error) {
        if (error == null || error.isEmpty()) return;
        errorList.add(error);
    }

    /** Records a parameter validation error; it also counts as an error. */
    public void addValidationError(String field, String serviceName, String message) {
        // Unlike the other add methods, this one has no null or empty check, so an entry with a
        // null message is kept.
        validationErrorList.add(new ValidationError(field, serviceName, message));
    }

    /**
     * These getters return the live lists, not copies, so any change a caller makes alters this
     * facade's state.
     */
    public List<String> getMessages() { return messageList; }
    public List<Map<String, String>> getMessageInfos() { return messageTypeList; }
    public List<Map<String, String>> getPublicMessageInfos() { return publicMessageList; }

    @Override
    public boolean hasError() { return !errorList.isEmpty() || !validationErrorList.isEmpty(); }

    @Override
    public List<String> getErrors() { return errorList; }

    /** Errors and then validation error messages, one a line. */
    @Override
    public String getErrorsString() {
        StringBuilder sb = new StringBuilder();
        for (String error : errorList) sb.append(error).append('\n');
        for (ValidationError ve : validationErrorList) {
            sb.append(ve.getMessage());
            // For example, the message "is required" on field "name" becomes "is required (name)";
            // a null field leaves just the message.
            if (ve.getField() != null) sb.append(" (").append(ve.getField()).append(')');
            sb.append('\n');
        }
        // Returns an empty string when there are no errors; otherwise every line, the last one
        // included, ends with a newline.
        return sb.toString();
    }

    @Override
    public List<ValidationError> getValidationErrors() { return validationErrorList; }

    @Override
    public void clearErrors() {
        errorList.clear();
        validationErrorList.clear();
    }

    @Override
    public void clearAll() {
        messageList.clear();
        messageTypeList.clear();
        publicMessageList.clear();
        // Reuses clearErrors, so both error lists are emptied the same way as there.
        clearErrors();
    }
}
