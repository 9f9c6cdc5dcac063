/*
 * Publishes a fixed descriptor of this suite instance on a public route. When an account service
 * is supplied, it also registers a session route that reports the caller's identity. The
 * constructor validates its inputs and builds the descriptor once, and both routes read the
 * instance id from it.
 */
package org.cyrono.rest.controller;

import java.util.Map;
import java.util.UUID;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.AuthService;
import org.cyrono.rest.service.SuiteInstanceIdentity;

/** Suite instance discovery and session endpoints. */
public final class SuiteInstanceController {
    private final Map<String, String> descriptor;
    private final AuthService accounts;

    public SuiteInstanceController(String instanceId, String version) {
        this(instanceId, version, null);
    }

    public SuiteInstanceController(String instanceId, String version, AuthService accounts) {
        // Called only for validation: a malformed instance id throws IllegalArgumentException
        // before anything is stored.
        UUID.fromString(instanceId);
        if (version == null || version.isBlank()) throw new IllegalArgumentException("Suite version is required");
        descriptor = Map.of("protocol", "magicball.suite-instance/v1",
                "instanceId", instanceId,
                "version", version,
                "authentication", "cyrono-account");
        this.accounts = accounts;
    }

    public void register(Router router) {
        router.publicRoute("GET", "/api/v1/magicball/suite/instance", ctx -> ctx.json(200, descriptor));
        // Registered with get, not publicRoute. The reply is built only when the profile lookup
        // reports success as true and its data is a map; every other outcome gives 401.
        if (accounts != null) router.get("/api/v1/magicball/suite/session", ctx -> {
            Map<String, Object> result = accounts.getProfile(ctx.userId());
            if (Boolean.TRUE.equals(result.get("success")) && result.get("data") instanceof Map<?, ?> profile) {
                ctx.success(Map.of("instanceId", descriptor.get("instanceId"),
                        "userId", ctx.userId(),
                        "username", String.valueOf(profile.get("username")),
                        "tenantId", SuiteInstanceIdentity.executionScope(descriptor.get("instanceId"))));
            } else ctx.error(401, "AUTHENTICATION_REQUIRED", "Suite account is unavailable");
        });
    }

}
