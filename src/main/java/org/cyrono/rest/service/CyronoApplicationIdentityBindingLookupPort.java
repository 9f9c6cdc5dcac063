/*
 * Decides whether a platform principal may act as an application principal in one tenant. It needs
 * exactly one active binding row that is effective now, and the bound user account must not be
 * disabled. resolve trims its inputs, runs both entity lookups with authorization suspended and
 * filters the rows through effective. Every shortfall or exception becomes a denial, and grants
 * and denials both carry a fresh decision reference.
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

public class CyronoApplicationIdentityBindingLookupPort implements ApplicationIdentityBindingLookupPort {
    private static final String BINDING = "magicball.identity.ApplicationIdentityBinding";
    private static final String USER_ACCOUNT = "cyrono.security.UserAccount";

    @Override
    public BindingCandidate resolve(ExecutionContext ec, String platformPrincipalId, String applicationId, String tenantId) {
        // Generated before validation, so even a rejected request returns a unique reference.
        String decisionRef = "authz://application-delegation-binding/" + UUID.randomUUID();
        String platformPrincipal = text(platformPrincipalId);
        String application = text(applicationId);
        String tenant = text(tenantId);
        if (ec == null || platformPrincipal.isEmpty() || application.isEmpty() || tenant.isEmpty()) {
            return denied(decisionRef);
        }
        // disableAuthz reports whether authorization was already off; the finally block re-enables
        // it only when this call turned it off, restoring the caller's state.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        try {
            // Read once, so every row is judged against the same instant; a null user leaves it
            // null and effective falls back to the system clock.
            Timestamp now = ec.getUser() == null ? null : ec.getUser().getNowTimestamp();
            List<EntityValue> effectiveBindings = new ArrayList<>();
            for (EntityValue value : ec.getEntity().find(BINDING).condition("platformPrincipalId", platformPrincipal)
                    .condition("applicationId", application).condition("tenantId", tenant)
                    .condition("bindingStatus", "active").disableAuthz().list()) {
                if (effective(value, now)) effectiveBindings.add(value);
            }
            // Only an unambiguous single effective binding is accepted.
            if (effectiveBindings.size() != 1) return denied(decisionRef);
            EntityValue value = effectiveBindings.getFirst();
            String applicationPrincipal = text(value.getNoCheckSimple("applicationPrincipalId"));
            String identityBindingId = text(value.getNoCheckSimple("identityBindingId"));
            // A matched row lacking either id is refused rather than granted with blank fields.
            if (applicationPrincipal.isEmpty() || identityBindingId.isEmpty()) {
                return denied(decisionRef);
            }
            // The bound principal must still have an account whose disabled flag is exactly "N";
            // no such account means denial.
            EntityValue userAccount = ec.getEntity().find(USER_ACCOUNT).condition("userId", applicationPrincipal)
                    .condition("disabled", "N").disableAuthz().one();
            if (userAccount == null) return denied(decisionRef);
            return new BindingCandidate(true, platformPrincipal, applicationPrincipal, application, tenant, identityBindingId, decisionRef);
        } catch (Exception ignored) {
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
        // Example: effectiveFrom 10:00 and effectiveThru 12:00 accept 10:00 and 11:59 but reject
        // 12:00; a row without effectiveFrom is never effective.
        return from != null && !current.isBefore(from) && (thru == null || current.isBefore(thru));
    }

    private static Instant instant(Object value) {
        if (value == null) return null;
        // Timestamp is checked before Date because it is a subclass; any other value is parsed as
        // an ISO-8601 instant, and a malformed string throws.
        if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        if (value instanceof Date date) return date.toInstant();
        String normalized = text(value);
        return normalized.isEmpty() ? null : Instant.parse(normalized);
    }

    private static BindingCandidate denied(String decisionRef) {
        // All identity fields are blanked so a denial exposes no partial match; only the reference
        // is kept.
        return new BindingCandidate(false, "", "", "", "", "", decisionRef);
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
