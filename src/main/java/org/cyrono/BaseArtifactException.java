/*
 * Unchecked exception for artifact failures, so callers need not declare it; the second
 * constructor keeps the underlying cause attached.
 */
package org.cyrono;

/**
 * Unchecked exception thrown when running an artifact (service, action, screen, resource) fails.
 */
public class BaseArtifactException extends RuntimeException {
    public BaseArtifactException(String message) { super(message); }
    public BaseArtifactException(String message, Throwable cause) { super(message, cause); }
}
