/*
 * Decides whether a bidirectional promotion may proceed by checking the context's persisted
 * envelope index and authority snapshot against stored peer coordination proof events.
 * validateBidirectionalPromotion loads the proof event the envelope points to and all events of
 * the context's authority scope, and picks the newest of those by PROOF_ORDER. It then requires a
 * remoteBidirectionalAt value on the snapshot plus four checks: matching scope fields, an
 * acknowledged proof source with matching ids, matching envelope ids and payload digest, and the
 * referenced event being the newest. The millis, text and same helpers let comparisons handle
 * nulls by treating a missing date as 0 and a missing value as an empty string.
 */
package org.cyrono.impl.service.magicball;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/** Validates a bidirectional promotion against the latest persisted peer proof event of its authority scope. */
public final class PeerAuthoritySourceJava {
    private PeerAuthoritySourceJava() {}

    /**
     * Expected value of the snapshot's and the persisted event's remoteReachabilityProofSource and
     * of the event's action; any other value fails sameProof.
     */
    private static final String ACK = "ack-encrypted-envelope";
    private static final String PROOF_EVENT = "magicball.identity.PeerCoordinationProofEvent";
    // Orders proof events by record time, then remote observation time, then id.
    private static final Comparator<EntityValue> PROOF_ORDER = Comparator
        .comparingLong((EntityValue event) -> millis(event.get("recordedAt")))
        .thenComparingLong(event -> millis(event.get("remoteProofObservedAt")))
        .thenComparing(event -> text(event.get("proofEventId")));

    public static Map<String, Object> validateBidirectionalPromotion(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Map<?, ?> envelope = (Map<?, ?>) c.get("persistedEnvelopeIndex");
        Map<?, ?> snapshot = (Map<?, ?>) c.get("authoritySnapshot");
        Object envelopeProofEventId = envelope == null ? null : envelope.get("proofEventId");
        // A missing or empty proofEventId in the envelope skips the lookup, leaving persisted
        // null, which makes every check that follows false.
        EntityValue persisted = envelopeProofEventId == null || text(envelopeProofEventId).isEmpty() ? null
            : ec.getEntity().find(PROOF_EVENT).condition("proofEventId", envelopeProofEventId).one();
        List<EntityValue> scopeEvents = ec.getEntity().find(PROOF_EVENT)
            .condition("authorityScopeStoreKey", c.get("authorityScopeStoreKey")).list();
        EntityValue latest = null;
        // Keeps the greatest event under PROOF_ORDER; the strict > keeps the earlier event in list
        // order on a tie, and an empty scope leaves latest null so latestIsPersisted is false.
        for (EntityValue event : scopeEvents) {
            if (latest == null || PROOF_ORDER.compare(event, latest) > 0) latest = event;
        }
        boolean sameScope = persisted != null;
        if (sameScope) {
            // Each listed field must compare equal as text, so a field missing on both sides
            // counts as a match.
            for (String field : List.of("authorityScopeStoreKey", "projectId", "projectAgentId", "sceneId",
                "sessionId", "activeSpecId")) {
                sameScope = sameScope && same(persisted.get(field), c.get(field));
            }
        }
        boolean sameProof = persisted != null && ACK.equals(text(snapshot.get("remoteReachabilityProofSource")))
            && ACK.equals(text(persisted.get("action"))) && ACK.equals(text(persisted.get("remoteReachabilityProofSource")))
            && same(persisted.get("remoteProofId"), snapshot.get("remoteProofId"))
            && same(persisted.get("remoteSignalRequestId"), snapshot.get("remoteSignalRequestId"));
        boolean sameEnvelope = persisted != null && same(envelope.get("envelopeId"), c.get("remoteEnvelopeId"))
            && same(envelope.get("projectId"), c.get("projectId")) && same(envelope.get("sessionId"), c.get("sessionId"))
            && same(persisted.get("remoteEnvelopeId"), c.get("remoteEnvelopeId"))
            && same(snapshot.get("remoteEnvelopeId"), c.get("remoteEnvelopeId"))
            && same(persisted.get("remotePayloadDigest"), snapshot.get("remotePayloadDigest"));
        // Fails when a newer proof event of the same scope exists than the one the envelope
        // references.
        boolean latestIsPersisted = persisted != null && latest != null
            && same(latest.get("proofEventId"), persisted.get("proofEventId"));
        boolean ok = snapshot.get("remoteBidirectionalAt") != null && sameScope && sameProof && sameEnvelope && latestIsPersisted;
        return Map.of("validatedBidirectionalPromotion", ok);
    }

    /**
     * Non-Date values, including null, sort as time 0.
     */
    private static long millis(Object value) { return value instanceof Date d ? d.getTime() : 0L; }
    private static String text(Object value) { return value == null ? "" : String.valueOf(value); }
    /**
     * Compares string forms, so null equals an empty string and values of different types with the
     * same text match, e.g. Long 5 and "5".
     */
    private static boolean same(Object left, Object right) { return text(left).equals(text(right)); }
}
