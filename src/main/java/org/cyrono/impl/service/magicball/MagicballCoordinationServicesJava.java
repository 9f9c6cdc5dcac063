/*
 * Checks and stores one peer coordination proof, answering with a result map of a fixed shape for
 * both outcomes. A proof without proofId, or one already expired, is turned away without writing
 * anything. Otherwise the reachability state is derived from which timestamps were given. One
 * event row is created with a sequenced id and a hashed scope key, and the proof fields are echoed
 * back. rejected fills the same ok, providerState and reachability keys, so callers read either
 * map alike.
 */
package org.cyrono.impl.service.magicball;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

/**
 * Records peer coordination proofs as PeerCoordinationProofEvent rows, the events
 * PeerAuthoritySourceJava later validates a bidirectional promotion against.
 */
public final class MagicballCoordinationServicesJava {
    private MagicballCoordinationServicesJava() { }

    private static final String PROOF_EVENT = "magicball.identity.PeerCoordinationProofEvent";
    /**
     * The order and contents of this list define the scope key: reordering or adding a field
     * changes every key, so earlier stored events would no longer match newly computed keys.
     */
    private static final List<String> SCOPE_FIELDS = List.of("rootDir", "workspacePath", "projectId",
            "projectAgentId", "sceneId", "sessionId", "activeSpecId");

    /**
     * A proof needs a proofId and must not be expired; a rejected proof is reported with ok false
     * and providerState rejected and nothing is stored. The remote reachability state is
     * bidirectional, acked or observed by the latest of the three times given.
     */
    public static Map<String, Object> recordPeerCoordinationProof(ExecutionContext ec) {
        Map<String, Object> c = ec.getContext();
        Timestamp now = ec.getUser().getNowTimestamp();
        // The context must hold Timestamp values or null here; any other type fails the cast.
        Timestamp observedAt = (Timestamp) c.get("observedAt");
        Timestamp ackedAt = (Timestamp) c.get("ackedAt");
        Timestamp bidirectionalAt = (Timestamp) c.get("bidirectionalAt");
        Timestamp expiresAt = (Timestamp) c.get("expiresAt");

        Map<String, Object> result = new LinkedHashMap<>();
        if (!present(c.get("proofId"))) {
            return rejected(result, "proof_id_missing", "coordination proof has no proofId");
        }
        // An expiry equal to now counts as expired, and a null expiry never expires.
        if (expiresAt != null && !expiresAt.after(now)) {
            return rejected(result, "proof_expired", "coordination proof " + c.get("proofId") + " expired at " + expiresAt);
        }
        // The state follows which time is present, not which is latest: bidirectionalAt alone
        // gives bidirectional even with ackedAt null, and with neither set the state is observed.
        String state = bidirectionalAt != null ? "bidirectional" : ackedAt != null ? "acked" : "observed";

        EntityValue event = ec.getEntity().makeValue(PROOF_EVENT);
        event.set("action", c.get("action"));
        // rootDir and workspacePath feed only the scope key and are not stored as columns here.
        for (String field : List.of("projectId", "projectAgentId", "sceneId", "sessionId", "activeSpecId")) {
            event.set(field, c.get(field));
        }
        event.set("authorityScopeStoreKey", authorityScopeStoreKey(c));
        event.set("remoteProofId", c.get("proofId"));
        event.set("remoteSignalRequestId", c.get("signalRequestId"));
        event.set("remoteEnvelopeId", c.get("envelopeId"));
        event.set("remotePayloadDigest", c.get("payloadDigest"));
        event.set("remoteReachabilityProofSource", c.get("action"));
        // A missing observedAt falls back to now, and the result reports the stored value.
        event.set("remoteProofObservedAt", observedAt != null ? observedAt : now);
        event.set("recordedAt", now);
        event.setSequencedIdPrimary();
        event.create();

        result.put("ok", true);
        result.put("proofEventId", event.get("proofEventId"));
        result.put("providerState", "recorded");
        result.put("providerReason", state);
        result.put("detail", c.get("detail"));
        result.put("remoteReachabilityState", state);
        result.put("remoteReachabilityReason", "peer-proof-" + state);
        result.put("remoteReachabilityProofSource", c.get("action"));
        result.put("remoteProofKind", c.get("action"));
        result.put("remoteProofId", c.get("proofId"));
        result.put("remoteRouteHintId", c.get("routeHintId"));
        result.put("remoteSignalRequestId", c.get("signalRequestId"));
        result.put("remoteEnvelopeId", c.get("envelopeId"));
        result.put("remotePayloadDigest", c.get("payloadDigest"));
        result.put("remoteProofTransport", c.get("transport"));
        result.put("remoteProofObservedAt", event.get("remoteProofObservedAt"));
        result.put("remoteAckedAt", ackedAt);
        result.put("remoteBidirectionalAt", bidirectionalAt);
        result.put("remoteProofDetail", c.get("detail"));
        return result;
    }

    /**
     * "sha256:" and the hex SHA-256 of the scope fields joined with newlines, so one workspace,
     * project, agent, scene, session and spec always give the same key.
     */
    static String authorityScopeStoreKey(Map<String, Object> c) {
        // Every field adds a newline even when empty, so values cannot shift into a neighbour's
        // slot; with only projectId "p" set, the hashed text is two empty lines, then "p", then
        // four empty lines.
        StringBuilder scope = new StringBuilder();
        for (String field : SCOPE_FIELDS) {
            Object value = c.get(field);
            // Values are trimmed, so " p " and "p" give the same key.
            scope.append(value == null ? "" : String.valueOf(value).trim()).append('\n');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(scope.toString().getBytes(StandardCharsets.UTF_8));
            return "sha256:" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this path is not expected; it is
            // wrapped unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> rejected(Map<String, Object> result, String reason, String detail) {
        result.put("ok", false);
        result.put("providerState", "rejected");
        result.put("providerReason", reason);
        result.put("detail", detail);
        result.put("remoteReachabilityState", "unverified");
        result.put("remoteReachabilityReason", reason);
        return result;
    }

    private static boolean present(Object value) {
        // Null, empty and whitespace-only values all count as absent.
        return value != null && !String.valueOf(value).trim().isEmpty();
    }
}
