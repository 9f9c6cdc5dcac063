package org.cyrono.rest.service;

import java.util.Map;

/**
 * Replays previously captured evidence.
 */
public interface KnowledgeEvidenceReplayPort {
    /**
     * Replays a single captured evidence item for the given actor.
     */
    Map<String, Object> replay(String actor, String evidenceId);
}
