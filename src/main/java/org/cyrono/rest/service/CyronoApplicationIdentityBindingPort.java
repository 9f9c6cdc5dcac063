/*
 * Resolves which binding links a platform principal and an application to the application
 * principal running the current user session. The caller supplies no tenant; the current user's id
 * fills in the application principal, and the tenant is read from the single matching row. Rows
 * are queried with authorization suspended, filtered by effective dates, and any ambiguity,
 * absence or exception yields a denied binding.
 */
package org.cyrono.rest.service;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;

public class CyronoApplicationIdentityBindingPort implements ApplicationIdentityBindingPort {
    private static final String BINDING = "magicball.identity.ApplicationIdentityBinding";

    @Override
    public Binding resolve(ExecutionContext ec, String platformPrincipalId, String applicationId) {
        // Fresh per call, so denials and grants can each be traced by their own reference.
        String decisionRef = "authz://application-identity-binding/" + UUID.randomUUID();
        String platformPrincipal = text(platformPrincipalId);
        String application = text(applicationId);
        if (ec == null || ec.getUser() == null || platformPrincipal.isEmpty() || application.isEmpty()) {
            return denied(decisionRef);
        }
        // The logged-in user id is the application principal; without a signed-in user the request
        // is denied before any query.
        String applicationPrincipal = text(ec.getUser().getUserId());
        if (applicationPrincipal.isEmpty()) return denied(decisionRef);
        // Remembers the prior authorization state so the finally block restores it instead of
        // always re-enabling.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            List<EntityValue> effectiveBindings = new ArrayList<>();
            for (EntityValue candidate : ec.getEntity().find(BINDING).condition("platformPrincipalId", platformPrincipal)
                    .condition("applicationId", application)
                    .condition("applicationPrincipalId", applicationPrincipal)
                    .condition("bindingStatus", "active").disableAuthz().list()) {
                // The current timestamp is fetched for each candidate; a null value makes
                // effective use the system clock.
                if (effective(candidate, ec.getUser().getNowTimestamp())) effectiveBindings.add(candidate);
            }
            // Only an unambiguous single effective binding is accepted.
            if (effectiveBindings.size() != 1) return denied(decisionRef);
            EntityValue value = effectiveBindings.getFirst();
            // tenantId and identityBindingId come straight from the row and become empty strings
            // if absent; unlike the tenant-scoped lookup, blanks here do not deny.
            return new Binding(true, platformPrincipal, applicationPrincipal, application,
                    text(value.getNoCheckSimple("tenantId")), text(value.getNoCheckSimple("identityBindingId")),
                    decisionRef);
        } catch (Exception ignored) {
            // Exceptions, such as a malformed date string in instant, are turned into a denial.
            return denied(decisionRef);
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
        }
    }

    // A binding is effective from effectiveFrom (inclusive) until effectiveThru (exclusive, open if absent).
    private static boolean effective(EntityValue value, Timestamp now) {
        Instant current = now == null ? Instant.now() : now.toInstant();
        Instant from = instant(value.getNoCheckSimple("effectiveFrom"));
        Instant thru = instant(value.getNoCheckSimple("effectiveThru"));
        // Example: effectiveFrom 09:00 with no effectiveThru is effective at 09:00 and forever
        // after; a missing effectiveFrom is never effective.
        return from != null && !current.isBefore(from) && (thru == null || current.isBefore(thru));
    }

    private static Instant instant(Object value) {
        if (value == null) return null;
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof Date date) return date.toInstant();
        String normalized = text(value);
        return normalized.isEmpty() ? null : Instant.parse(normalized);
    }

    private static Binding denied(String decisionRef) {
        // Keeps only the decision reference so a denial exposes no identity data.
        return new Binding(false, "", "", "", "", "", decisionRef);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
