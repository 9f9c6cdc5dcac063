/*
 * Declares the lookup that ApplicationSessionDelegationService calls to map a proven platform
 * principal, application and tenant to a binding candidate.
 */
package org.cyrono.rest.service;

import org.cyrono.context.ExecutionContext;

/**
 * Trusted identity foundation lookup for an application invocation target.
 */
public interface ApplicationIdentityBindingLookupPort {
    BindingCandidate resolve(
            ExecutionContext executionContext,
            String platformPrincipalId,
            String applicationId,
            String tenantId
    );

    /**
     * The service accepts a candidate only when authorized is true and platformPrincipalId equals
     * the proven principal.
     */
    record BindingCandidate(
            boolean authorized,
            String platformPrincipalId,
            String applicationPrincipalId,
            String applicationId,
            String tenantId,
            String identityBindingId,
            String decisionRef
    ) {}
}
