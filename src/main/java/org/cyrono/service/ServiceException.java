/*
 * Carries a failure message, with or without its cause, as a BaseArtifactException subtype that
 * service calls throw.
 */
package org.cyrono.service;

import org.cyrono.BaseArtifactException;

/**
 * Unchecked exception for a failed service call.
 */
public class ServiceException extends BaseArtifactException {
    public ServiceException(String message) { super(message); }
    public ServiceException(String message, Throwable cause) { super(message, cause); }
}
