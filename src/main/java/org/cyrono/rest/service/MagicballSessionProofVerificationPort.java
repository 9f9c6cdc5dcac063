/*
 * Contract that checks a session proof token against a client instance and device, and returns the
 * verified identity with a decision reference.
 */
package org.cyrono.rest.service;

public interface MagicballSessionProofVerificationPort {
    Proof verify(String sessionProofToken, String clientInstanceId, String deviceId);

    record Proof(
            boolean verified,
            String platformPrincipalId,
            String sessionId,
            String deviceId,
            String decisionRef
    ) {
    }
}
