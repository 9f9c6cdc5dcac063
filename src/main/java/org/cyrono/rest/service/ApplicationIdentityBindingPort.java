package org.cyrono.rest.service;

import org.cyrono.context.ExecutionContext;

/**
 * Port for resolving the identity binding of a platform principal for an
 * application.
 */
public interface ApplicationIdentityBindingPort {
    /**
     * Unlike the lookup port, this takes no tenant; any tenant comes back only in the returned
     * Binding.
     */
    Binding resolve(ExecutionContext executionContext, String platformPrincipalId, String applicationId);

    record Binding(
            boolean authorized,
            String platformPrincipalId,
            String applicationPrincipalId,
            String applicationId,
            String tenantId,
            String identityBindingId,
            String decisionRef
    ) {}
}
