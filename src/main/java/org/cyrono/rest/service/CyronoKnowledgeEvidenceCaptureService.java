/*
 * Handles two capture operations, one for business records and one for published wiki quotes. Each
 * resolves the authenticated principal into an identity binding for one fixed application id, then
 * passes the request body to an evidence service wired with a source and a snapshot writer. The
 * public methods open their own execution context and always destroy it in finally. The
 * package-private InContext variants use a context supplied by the caller and leave its lifecycle
 * to that caller. Failures before delegation come back as a map holding error, errorCode and
 * errorMessage.
 */
package org.cyrono.rest.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;

public class CyronoKnowledgeEvidenceCaptureService implements KnowledgeEvidenceCapturePort {
    /**
     * Every identity resolution in this class binds the principal against this single application
     * id.
     */
    private static final String APPLICATION_ID = "magicball-business-suite";

    private final ExecutionContextFactory ecf;
    private final CyronoWikiSourcePort wikiSource;
    private final CyronoKnowledgeEvidenceSnapshotStore snapshotStore;
    private final ApplicationIdentityBindingPort identityBinding;
    private final BusinessRecordEvidenceSourcePort businessRecordSource;

    /**
     * The public constructor builds all its collaborators from the same factory. The
     * package-private constructors let callers substitute them.
     */
    public CyronoKnowledgeEvidenceCaptureService(ExecutionContextFactory ecf) {
        this(
                ecf,
                new CyronoWikiSourcePort(ecf),
                new CyronoKnowledgeEvidenceSnapshotStore(ecf),
                new CyronoApplicationIdentityBindingPort(),
                new CyronoBusinessRecordEvidenceSourcePort()
        );
    }

    CyronoKnowledgeEvidenceCaptureService(
            ExecutionContextFactory ecf,
            CyronoWikiSourcePort wikiSource,
            CyronoKnowledgeEvidenceSnapshotStore snapshotStore,
            ApplicationIdentityBindingPort identityBinding
    ) {
        // The business record source defaults to a new CyronoBusinessRecordEvidenceSourcePort when
        // none is given.
        this(ecf, wikiSource, snapshotStore, identityBinding, new CyronoBusinessRecordEvidenceSourcePort());
    }

    CyronoKnowledgeEvidenceCaptureService(
            ExecutionContextFactory ecf,
            CyronoWikiSourcePort wikiSource,
            CyronoKnowledgeEvidenceSnapshotStore snapshotStore,
            ApplicationIdentityBindingPort identityBinding,
            BusinessRecordEvidenceSourcePort businessRecordSource
    ) {
        this.ecf = ecf;
        this.wikiSource = wikiSource;
        this.snapshotStore = snapshotStore;
        this.identityBinding = identityBinding;
        this.businessRecordSource = businessRecordSource;
    }

    @Override
    public Map<String, Object> captureRecord(String authenticatedPrincipalId, Map<String, Object> body) {
        String principalId = text(authenticatedPrincipalId);
        if (principalId.isEmpty()) {
            return error("AUTHENTICATION_REQUIRED", "Authentication required");
        }
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) {
            return error("SERVICE_UNAVAILABLE", "Knowledge execution context unavailable");
        }
        try {
            return captureRecordInContext(ec, principalId, body);
        } finally {
            // The context is destroyed even if capture throws. The persist lambda uses this same
            // context, so all persistence must finish inside the try.
            ec.destroy();
        }
    }

    /**
     * The checks are repeated because this method may be called directly, but here the context is
     * checked first. With both the context and the principal missing, it returns
     * SERVICE_UNAVAILABLE, where captureRecord would return AUTHENTICATION_REQUIRED. A missing
     * identity port is treated the same as an unauthorized binding.
     */
    Map<String, Object> captureRecordInContext(ExecutionContext ec, String authenticatedPrincipalId, Map<String, Object> body) {
        String principalId = text(authenticatedPrincipalId);
        if (ec == null) {
            return error("SERVICE_UNAVAILABLE", "Knowledge execution context unavailable");
        }
        if (principalId.isEmpty()) {
            return error("AUTHENTICATION_REQUIRED", "Authentication required");
        }
        ApplicationIdentityBindingPort.Binding binding = identityBinding == null
                ? null
                : identityBinding.resolve(ec, principalId, APPLICATION_ID);
        if (binding == null || !binding.authorized()) {
            return error("PERMISSION_DENIED", "Knowledge principal binding failed");
        }
        // The service is built per call because its persist lambda captures this ec. Reusing it
        // across calls would write through a context that has already been destroyed.
        BusinessRecordEvidenceService service = new BusinessRecordEvidenceService(
                businessRecordSource,
                snapshot -> snapshotStore.persist(ec, snapshot)
        );
        return service.capture(ec, new KnowledgeEvidenceService.PrincipalBinding(
                binding.platformPrincipalId(),
                binding.applicationPrincipalId(),
                binding.applicationId(),
                binding.tenantId(),
                binding.identityBindingId()
        ), body);
    }

    @Override
    public Map<String, Object> captureQuote(String authenticatedPrincipalId, Map<String, Object> body) {
        String principalId = text(authenticatedPrincipalId);
        if (principalId.isEmpty()) {
            return error("AUTHENTICATION_REQUIRED", "Authentication required");
        }
        ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
        if (ec == null) {
            return error("SERVICE_UNAVAILABLE", "Knowledge execution context unavailable");
        }
        try {
            return captureQuoteInContext(ec, principalId, body);
        } finally {
            ec.destroy();
        }
    }

    /**
     * The same checks and binding resolution as captureRecordInContext; only the evidence service
     * and its source differ.
     */
    Map<String, Object> captureQuoteInContext(ExecutionContext ec, String authenticatedPrincipalId, Map<String, Object> body) {
        String principalId = text(authenticatedPrincipalId);
        if (ec == null) {
            return error("SERVICE_UNAVAILABLE", "Knowledge execution context unavailable");
        }
        if (principalId.isEmpty()) {
            return error("AUTHENTICATION_REQUIRED", "Authentication required");
        }
        ApplicationIdentityBindingPort.Binding binding = identityBinding == null
                ? null
                : identityBinding.resolve(ec, principalId, APPLICATION_ID);
        if (binding == null || !binding.authorized()) {
            return error("PERMISSION_DENIED", "Knowledge principal binding failed");
        }
        KnowledgeEvidenceService evidenceService = new KnowledgeEvidenceService(
                (applicationPrincipal, wikiSpaceId, pagePath) -> wikiSource.authorizeAndReadPublished(
                        ec,
                        applicationPrincipal,
                        wikiSpaceId,
                        pagePath
                ),
                snapshot -> snapshotStore.persist(ec, snapshot)
        );
        return evidenceService.captureQuote(new KnowledgeEvidenceService.PrincipalBinding(
                binding.platformPrincipalId(),
                binding.applicationPrincipalId(),
                binding.applicationId(),
                binding.tenantId(),
                binding.identityBindingId()
        ), body);
    }

    /**
     * LinkedHashMap keeps the keys in the order error, errorCode, errorMessage in the returned
     * map.
     */
    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", true);
        result.put("errorCode", code);
        result.put("errorMessage", message);
        return result;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
