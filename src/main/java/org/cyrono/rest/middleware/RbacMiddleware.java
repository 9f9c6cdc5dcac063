/*
 * Authorizes requests on non-public routes using the permission that RoutePermissionRegistry maps
 * to the method and route pattern. Delegated application sessions go through authorizeDelegated.
 * It validates the session handle and compares its application, capability and scope with the
 * route and headers before checking the principal's permission, and any failure gets a uniform 403
 * body. On other routes, no mapped permission means only the suite account must be active, and a
 * mapped permission must be held by the user. Each lookup opens its own ExecutionContext and
 * destroys it in a finally block.
 */
package org.cyrono.rest.middleware;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.ExecutionContextFactory;
import org.cyrono.rest.DelegatedAuthorizationScheme;
import org.cyrono.rest.Middleware;
import org.cyrono.rest.RequestContext;
import org.cyrono.rest.RouteMatch;
import org.cyrono.rest.RoutePermissionRegistry;
import org.cyrono.rest.service.ApplicationDelegatedSessionService;
import org.cyrono.rest.service.SuiteAccountAuthorization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RbacMiddleware implements Middleware {
    private static final Logger logger = LoggerFactory.getLogger(RbacMiddleware.class);

    private final RoutePermissionRegistry registry;
    private final ExecutionContextFactory ecf;
    private final ApplicationDelegatedSessionService delegatedSessions;

    public RbacMiddleware(RoutePermissionRegistry registry, ExecutionContextFactory ecf) {
        // The public constructor builds the delegated-session service from the factory, or leaves
        // it null when there is no factory; the package-private one takes the service as given.
        this(registry, ecf, ecf == null ? null : new ApplicationDelegatedSessionService(ecf));
    }

    RbacMiddleware(RoutePermissionRegistry registry, ExecutionContextFactory ecf,
                   ApplicationDelegatedSessionService delegatedSessions) {
        this.registry = registry;
        this.ecf = ecf;
        this.delegatedSessions = delegatedSessions;
    }

    @Override
    public boolean handle(RequestContext ctx, RouteMatch route) throws Exception {
        if (route == null || route.isPublic()) {
            return true;
        }

        // Without a registry, every route counts as having no mapped permission.
        String requiredPermission = registry == null ? null
                : registry.getRequiredPermission(ctx.method(), route.getRoutePattern());
        // Delegated requests are checked before the no-permission branch, so they never fall back
        // to the active-account check.
        if (route.isDelegatedApplicationSession()
                || (route.acceptsDelegatedApplicationSession()
                && !DelegatedAuthorizationScheme.parse(ctx.header("Authorization")).isEmpty())) {
            return authorizeDelegated(ctx, route, requiredPermission);
        }
        if (requiredPermission == null) {
            ExecutionContext ec = ecf == null ? null : ecf.getExecutionContext();
            boolean active;
            try {
                // A null ExecutionContext or an inactive account gives false, and destroy runs
                // even if isActive throws.
                active = ec != null && SuiteAccountAuthorization.isActive(ec, ctx.userId());
            } finally {
                if (ec != null) ec.destroy();
            }
            if (active) return true;
            // A missing permission mapping with an inactive account answers 401, not 403.
            ctx.error(401, "ACCOUNT_INACTIVE", "Suite account is disabled or no longer exists");
            return false;
        }

        String userId = ctx.userId();
        // true allows the legacy admin-group fallback for ordinary users; delegated principals are
        // checked with false.
        if (userId == null || !checkUserPermission(userId, requiredPermission, true)) {
            ctx.error(403, "PERMISSION_DENIED", "Insufficient permissions");
            return false;
        }
        return true;
    }

    private boolean authorizeDelegated(RequestContext ctx, RouteMatch route, String requiredPermission)
            throws Exception {
        // A delegated route with no mapped permission is always denied.
        if (delegatedSessions == null || text(requiredPermission).isEmpty()) {
            return denyDelegated(ctx);
        }
        String handle = DelegatedAuthorizationScheme.parse(ctx.header("Authorization"));
        if (handle.isEmpty()) return denyDelegated(ctx);
        ApplicationDelegatedSessionService.ValidatedSession session = delegatedSessions.validate(handle);
        // Any single mismatch denies, and the capability is compared only when the route names
        // one.
        if (session == null || !session.valid()
                || !route.getRequiredApplicationId().equals(session.applicationId())
                || (!text(route.getRequiredCapabilityId()).isEmpty()
                && !route.getRequiredCapabilityId().equals(session.capabilityId()))
                || !matchesCommercialScope(ctx, session)
                || !checkUserPermission(session.applicationPrincipalId(), requiredPermission, false)) {
            return denyDelegated(ctx);
        }
        // The application principal then stands as the user id on the context.
        ctx.setUserId(session.applicationPrincipalId());
        return true;
    }

    private static boolean matchesCommercialScope(
            RequestContext ctx, ApplicationDelegatedSessionService.ValidatedSession session) {
        // A session without an operation id is not tied to headers; otherwise all five trimmed
        // header values must equal the session's, and a missing header is read as empty text.
        if (text(session.operationId()).isEmpty()) return true;
        return session.operationId().equals(text(ctx.header("X-MagicBall-Operation-Id")))
                && session.tenantId().equals(text(ctx.header("X-MagicBall-Tenant-Id")))
                && session.projectId().equals(text(ctx.header("X-MagicBall-Project-Id")))
                && session.channelId().equals(text(ctx.header("X-MagicBall-Channel-Id")))
                && session.revisionId().equals(text(ctx.header("X-MagicBall-Revision-Id")));
    }

    private boolean checkUserPermission(String userId, String requiredPermission,
                                         boolean allowLegacyAdminGroupFallback) {
        // An empty user or permission denies without opening a context.
        if (ecf == null || text(userId).isEmpty() || text(requiredPermission).isEmpty()) return false;
        ExecutionContext ec = ecf.getExecutionContext();
        // Authorization is disabled for the permission lookup and restored afterwards.
        boolean alreadyDisabled = ec.getArtifactExecution().disableAuthz();
        // The finally block re-enables authorization only when it was on before this call, so an
        // outer caller's disabled state is preserved.
        try {
            return SuiteAccountAuthorization.hasPermission(
                    ec, userId, requiredPermission, allowLegacyAdminGroupFallback);
        } catch (Exception e) {
            logger.error("Failed to query permissions for delegated route", e);
            return false;
        } finally {
            if (!alreadyDisabled) ec.getArtifactExecution().enableAuthz();
            ec.destroy();
        }
    }

    /**
     * The body gives no specific reason, and its decisionRef carries a new random UUID for each
     * denial.
     */
    private static boolean denyDelegated(RequestContext ctx) throws Exception {
        Map<String, Object> denial = new LinkedHashMap<>();
        denial.put("status", "denied");
        denial.put("publicReasonCode", "ACCESS_DENIED");
        denial.put("decisionRef", "authz://delegated-route/" + UUID.randomUUID());
        denial.put("decidedAt", Instant.now().toString());
        ctx.json(403, denial);
        return false;
    }

    /**
     * Null becomes empty text; any other value is turned into a string and trimmed.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
