package org.cyrono.impl.service.mantle.party;

import java.util.Map;

import org.cyrono.context.ExecutionContext;

public final class PartyOrganizationContextJava {
    private PartyOrganizationContextJava() {}

    /**
     * Copies the organization ids from the service context into the user context; returns an empty result.
     */
    public static Map<String, Object> setOrganizationContext(ExecutionContext ec) {
        // Entries are overwritten even when the service value is null.
        Map<String, Object> context = ec.getUser().getContext();
        context.put("userOrgIds", ec.getContext().get("userOrgIds"));
        context.put("filterOrgIds", ec.getContext().get("filterOrgIds"));
        context.put("activeOrgId", ec.getContext().get("activeOrgId"));
        // The returned map is immutable.
        return Map.of();
    }
}
