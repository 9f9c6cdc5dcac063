/*
 * Decides whether a session may be delegated to an application identity, and returns a Decision
 * instead of throwing. authorize first validates the request and asks the proof port to verify the
 * session proof. Only after a verified proof does it open an execution context for the binding
 * lookup. The binding is accepted only when it is authorized and names the same platform principal
 * the proof established; every other outcome, including exceptions from the lookup, yields a
 * denial. Each call creates one decisionRef that both allowed and denied results carry, and
 * decidedAt comes from the injected clock.
 */
package org.cyrono.rest.service;

import java.time.Instant;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identity resolver for session delegation: verifies the session proof and
 * resolves the application identity binding of the proven platform principal.
 */
public class ApplicationSessionDelegationService {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationSessionDelegationService.class);
    private final ExecutionContextFactory ecf;
    private final MagicballSessionProofVerificationPort proofVerification;
    private final ApplicationIdentityBindingLookupPort bindingLookup;
    private final Clock clock;

    public ApplicationSessionDelegationService(ExecutionContextFactory ecf) {
        this(ecf, new CyronoMagicballSessionProofVerificationPort(ecf), new CyronoApplicationIdentityBindingLookupPort(),
                Instant::now);
    }

    /**
     * Takes the ports and clock as arguments so they can be replaced, for example to fix
     * decidedAt. The public constructor wires the Cyrono ports and Instant::now.
     */
    ApplicationSessionDelegationService(
            ExecutionContextFactory ecf,
            MagicballSessionProofVerificationPort proofVerification,
            ApplicationIdentityBindingLookupPort bindingLookup,
            Clock clock
    ) {
        this.ecf = ecf;
        this.proofVerification = proofVerification;
        this.bindingLookup = bindingLookup;
        this.clock = clock;
    }

    /**
     * The reference is created before any check, so even a rejected request returns a decisionRef;
     * the random UUID makes it unique per call.
     */
    public Decision authorize(DelegationRequest request) {
        var decisionRef = "authz://application-session-delegation/" + UUID.randomUUID();
        // A null request or a missing collaborator produces a plain denial with no logging.
        if (!valid(request) || ecf == null || proofVerification == null || bindingLookup == null) {
            return denied(decisionRef);
        }

        var proof = proofVerification.verify(
                request.sessionId(),
                request.proofKeyId(),
                request.proofThumbprint());
        // A null result is treated the same as an unverified proof; no execution context has been
        // opened yet, so nothing needs cleanup.
        if (proof == null || !proof.verified()) {
            logger.warn("Application session delegation denied at session proof verification");
            return denied(decisionRef);
        }

        // The context opened here is destroyed in the finally block on every path, including the
        // success return.
        ExecutionContext executionContext = ecf.getExecutionContext();
        try {
            var binding = bindingLookup.resolve(
                    executionContext,
                    proof.platformPrincipalId(),
                    request.applicationId(),
                    request.tenantId());
            // If the proof carries a null platformPrincipalId, the equals call throws and the
            // catch below turns it into a denial.
            if (binding == null
                    || !binding.authorized()
                    || !proof.platformPrincipalId().equals(binding.platformPrincipalId())) {
                logger.warn("Application session delegation denied at application identity binding lookup");
                return denied(decisionRef);
            }
            // publicReasonCode is empty on success; the platform principal and session come from
            // the proof, while the application-side fields come from the binding.
            return new Decision(
                    true,
                    "authorized-for-session-establishment",
                    "",
                    proof.platformPrincipalId(),
                    binding.applicationPrincipalId(),
                    binding.applicationId(),
                    binding.tenantId(),
                    binding.identityBindingId(),
                    proof.sessionId(),
                    decisionRef,
                    clock.now());
        } catch (Exception error) {
            logger.warn("Application session delegation failed during identity binding lookup", error);
            return denied(decisionRef);
        } finally {
            executionContext.destroy();
        }
    }

    /**
     * text() maps null to empty and trims, so a value of only whitespace counts as missing and the
     * request is denied.
     */
    private static boolean valid(DelegationRequest request) {
        return request != null
                && !text(request.sessionId()).isEmpty()
                && !text(request.proofKeyId()).isEmpty()
                && !text(request.proofThumbprint()).isEmpty()
                && !text(request.applicationId()).isEmpty()
                && !text(request.capabilityId()).isEmpty()
                && !text(request.tenantId()).isEmpty()
                && scopedFieldsAreComplete(request);
    }

    // Scoped fields must be either all absent or all present.
    private static boolean scopedFieldsAreComplete(DelegationRequest request) {
        // Example: operationId and projectId set but channelId and revisionId blank gives
        // populated = 2, so the request is invalid.
        var populated = 0;
        if (!text(request.operationId()).isEmpty()) populated++;
        if (!text(request.projectId()).isEmpty()) populated++;
        if (!text(request.channelId()).isEmpty()) populated++;
        if (!text(request.revisionId()).isEmpty()) populated++;
        return populated == 0 || populated == 4;
    }

    private Decision denied(String decisionRef) {
        // Identity fields are empty strings, not null, so callers can read them without null
        // checks.
        return new Decision(false, "denied", "ACCESS_DENIED", "", "", "", "", "", "", decisionRef, clock.now());
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    public record DelegationRequest(
            String sessionId,
            String proofKeyId,
            String proofThumbprint,
            String applicationId,
            String capabilityId,
            String tenantId,
            String operationId,
            String projectId,
            String channelId,
            String revisionId
    ) {
        /**
         * Fills the four scoped fields with empty strings, so requests built this way pass the
         * scoped check with a count of zero.
         */
        public DelegationRequest(
                String sessionId,
                String proofKeyId,
                String proofThumbprint,
                String applicationId,
                String capabilityId,
                String tenantId
        ) {
            this(sessionId, proofKeyId, proofThumbprint, applicationId, capabilityId, tenantId, "", "", "", "");
        }
    }

    public record Decision(
            boolean authorized,
            String status,
            String publicReasonCode,
            String platformPrincipalId,
            String applicationPrincipalId,
            String applicationId,
            String tenantId,
            String identityBindingId,
            String sourceSessionId,
            String decisionRef,
            Instant decidedAt
    ) {}

    @FunctionalInterface
    interface Clock {
        Instant now();
    }
}
