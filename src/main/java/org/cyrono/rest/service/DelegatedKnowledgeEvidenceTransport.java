/*
 * Exposes capture and replay of knowledge evidence through two paths. The delegated path takes a
 * handle and sends work through the route dispatcher, which checks the application id and required
 * permission. The work then calls the shared capture or replay service with the session's platform
 * principal. The native path takes a local user id and derives a stable subject from the suite
 * instance's execution scope. It runs under an approved application principal, checks the
 * permission, and builds services with an inline identity binding for each call. Refusals on both
 * paths return a fresh map with a unique decision reference and the injected clock's time.
 */
package org.cyrono.rest.service;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** REST/Desktop adapter for governed Knowledge Evidence work. */
public class DelegatedKnowledgeEvidenceTransport {
    private static final Logger logger =
            LoggerFactory.getLogger(DelegatedKnowledgeEvidenceTransport.class);
    static final String APPLICATION_ID = "magicball-business-suite";
    static final String REQUIRED_PERMISSION_ID = "KNOWLEDGE_EVIDENCE_USE";

    /**
     * Carries the delegated path; a null dispatcher makes every delegated call deny.
     */
    private final DelegatedApplicationRouteDispatcher dispatcher;
    private final CyronoKnowledgeEvidenceCaptureService capture;
    private final CyronoKnowledgeEvidenceReplayService replay;
    private final Clock clock;
    /**
     * Set only by the four-argument constructor; when null, executeNative always denies.
     */
    private ExecutionContextFactory nativeEcf;

    public DelegatedKnowledgeEvidenceTransport(
            ExecutionContextFactory ecf,
            DelegatedExecutionContextRunner runner,
            CyronoKnowledgeEvidenceCaptureService capture,
            CyronoKnowledgeEvidenceReplayService replay) {
        this(runner, capture, replay);
        this.nativeEcf = ecf;
    }

    public DelegatedKnowledgeEvidenceTransport(
            DelegatedExecutionContextRunner runner,
            CyronoKnowledgeEvidenceCaptureService capture,
            CyronoKnowledgeEvidenceReplayService replay) {
        this(new DelegatedApplicationRouteDispatcher(runner), capture,
                replay, Instant::now);
    }

    DelegatedKnowledgeEvidenceTransport(
            DelegatedApplicationRouteDispatcher dispatcher,
            CyronoKnowledgeEvidenceCaptureService capture,
            CyronoKnowledgeEvidenceReplayService replay,
            Clock clock) {
        this.dispatcher = dispatcher;
        this.capture = capture;
        this.replay = replay;
        this.clock = clock;
    }

    public Map<String, Object> captureQuote(String delegatedHandle,
                                            Map<String, Object> body) {
        if (capture == null) return denied();
        // The body is passed through unchanged; identity comes from the validated session, not
        // from the request.
        return execute(delegatedHandle, (ec, session) ->
                capture.captureQuoteInContext(ec,
                        session.platformPrincipalId(), body));
    }

    public Map<String, Object> captureRecord(String delegatedHandle,
                                             Map<String, Object> body) {
        if (capture == null) return denied();
        return execute(delegatedHandle, (ec, session) ->
                capture.captureRecordInContext(ec,
                        session.platformPrincipalId(), body));
    }

    public Map<String, Object> replayEvidence(String delegatedHandle,
                                              String evidenceId) {
        if (replay == null) return denied();
        return execute(delegatedHandle, (ec, session) ->
                replay.replayInContext(ec,
                        session.platformPrincipalId(), evidenceId));
    }

    /**
     * The operation selects replay, record or quote; any other value, null included, is denied. A
     * blank userId or a missing native factory denies before any work starts.
     */
    public Map<String, Object> executeNative(String userId,
                                             String operation,
                                             Map<String, Object> body,
                                             String evidenceId) {
        if (nativeEcf == null || text(userId).isEmpty()) return denied();
        try {
            // The scope comes from the identity persisted under the runtime path, so one
            // installation keeps one scope across runs.
            String scope = SuiteInstanceIdentity.executionScope(
                    SuiteInstanceIdentity.loadOrCreate(
                            Path.of(nativeEcf.getRuntimePath())));
            // A name-based UUID of "scope:userId" with hyphens removed gives 32 hex characters
            // after "native:". The same user in the same installation always maps to the same
            // subject, and a different scope yields a different subject.
            String subject = "native:" + UUID.nameUUIDFromBytes(
                    (scope + ":" + userId)
                            .getBytes(StandardCharsets.UTF_8)).toString()
                    .replace("-", "");
            return new ApprovedApplicationPrincipalRunner(nativeEcf)
                    .execute(userId, () -> {
                        ExecutionContext ec = nativeEcf.getExecutionContext();
                        // Permission is checked inside the approved runner, against the context it
                        // just set up, before any service is built.
                        if (!SuiteAccountAuthorization.hasPermission(
                                ec, userId, REQUIRED_PERMISSION_ID, true)) {
                            return denied();
                        }
                        // This binding is authorized only when the principal is the derived
                        // subject, the application is this suite, and the context's current user
                        // is userId. A mismatch returns an unauthorized binding instead of
                        // throwing.
                        ApplicationIdentityBindingPort identity = (context, principal, application) ->
                                new ApplicationIdentityBindingPort.Binding(
                                        subject.equals(principal)
                                                && APPLICATION_ID.equals(application)
                                                && userId.equals(
                                                        context.getUser().getUserId()),
                                        subject, userId, APPLICATION_ID, scope,
                                        subject,
                                        "authz://suite-knowledge/"
                                                + UUID.randomUUID());
                        var source = new CyronoWikiSourcePort(nativeEcf);
                        var store =
                                new CyronoKnowledgeEvidenceSnapshotStore(nativeEcf);
                        // "replay".equals(operation) is safe when operation is null.
                        if ("replay".equals(operation)) {
                            return new CyronoKnowledgeEvidenceReplayService(
                                    nativeEcf, source, store, identity,
                                    Instant::now).replayInContext(
                                    ec, subject, evidenceId);
                        }
                        var captureService =
                                new CyronoKnowledgeEvidenceCaptureService(
                                        nativeEcf, source, store, identity);
                        if ("record".equals(operation)) {
                            return captureService.captureRecordInContext(
                                    ec, subject, body);
                        }
                        if ("quote".equals(operation)) {
                            return captureService.captureQuoteInContext(
                                    ec, subject, body);
                        }
                        return denied();
                    });
        } catch (Exception failure) {
            logger.error("Native suite evidence execution failed", failure);
            return Map.of(
                    "error", true,
                    "errorCode", "SERVICE_UNAVAILABLE",
                    "errorMessage",
                    "Suite evidence execution failed; inspect suite logs before retrying");
        }
    }

    /**
     * A blank handle is denied without dispatching. A null result, one that did not execute, or a
     * null value also becomes denied, so callers always get a non-null map.
     */
    private Map<String, Object> execute(
            String delegatedHandle,
            DelegatedApplicationRouteDispatcher.Work<Map<String, Object>> work) {
        if (dispatcher == null || text(delegatedHandle).isEmpty()) {
            return denied();
        }
        DelegatedApplicationRouteDispatcher.Result<Map<String, Object>> result = dispatcher.dispatch(
                delegatedHandle, APPLICATION_ID, REQUIRED_PERMISSION_ID, work);
        if (result == null || !result.executed() || result.value() == null) {
            return denied();
        }
        return result.value();
    }

    /**
     * A new mutable map on each call, keyed in insertion order. The random UUID makes every
     * decisionRef unique, and decidedAt is the clock's ISO-8601 instant.
     */
    private Map<String, Object> denied() {
        var result = new LinkedHashMap<String, Object>();
        result.put("status", "denied");
        result.put("publicReasonCode", "ACCESS_DENIED");
        result.put("decisionRef",
                "authz://delegated-knowledge-evidence/" + UUID.randomUUID());
        result.put("decidedAt", clock.now().toString());
        return result;
    }

    /**
     * Null becomes the empty string and other values are trimmed, so "  " counts as empty.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
    @FunctionalInterface interface Clock { Instant now(); }
}
