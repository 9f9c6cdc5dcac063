package org.cyrono.rest.service;

import java.util.Map;

/**
 * Captures quote and record evidence on behalf of an actor.
 */
public interface KnowledgeEvidenceCapturePort {
    /**
     * Both capture methods take the acting principal, then the payload.
     */
    Map<String, Object> captureQuote(String actor, Map<String, Object> data);
    Map<String, Object> captureRecord(String actor, Map<String, Object> data);
}
