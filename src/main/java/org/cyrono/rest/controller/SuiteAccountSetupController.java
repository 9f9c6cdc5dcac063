/*
 * Offers a setup status read and an account initialisation call on one path. Both are registered
 * as public routes, and each is gated by comparing a request header with the configured instance
 * token. A null or blank token leaves both routes unregistered. The POST passes username, password
 * and passwordVerify to the setup service. It maps IllegalArgumentException to 400 and
 * IllegalStateException to 409.
 */
package org.cyrono.rest.controller;

import java.io.IOException;
import java.util.Map;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.SuiteAccountSetupService;

/** Suite account setup endpoint, guarded by the desktop instance token. */
public final class SuiteAccountSetupController {
    public static final String PATH = "/api/v1/magicball/suite/account-setup";

    private final SuiteAccountSetupService setup;
    private final String token;

    public SuiteAccountSetupController(SuiteAccountSetupService setup, String token) {
        this.setup = setup;
        // Null becomes empty and surrounding spaces are dropped, so register only needs to test
        // for emptiness.
        this.token = token == null ? "" : token.trim();
    }

    public void register(Router router) {
        if (token.isEmpty()) return;
        router.publicRoute("GET", PATH, ctx -> {
            if (authorized(ctx)) ctx.success(setup.status());
        });
        router.publicRoute("POST", PATH, ctx -> {
            if (!authorized(ctx)) return;
            Map<String, Object> body = ctx.bodyAsMap();
            try {
                ctx.success(setup.initialize(
                        value(body.get("username")), value(body.get("password")), value(body.get("passwordVerify"))));
            } catch (IllegalArgumentException error) {
                ctx.error(400, "SETUP_INVALID", error.getMessage());
            } catch (IllegalStateException error) {
                ctx.error(409, "SETUP_UNAVAILABLE", error.getMessage());
            }
        });
    }

    private static String value(Object value) {
        // Non-string JSON values such as numbers become null rather than being converted.
        return value instanceof String text ? text : null;
    }

    private boolean authorized(RequestContext ctx) throws IOException {
        // On a mismatch the 403 reply is already written, so both handlers simply stop when this
        // returns false.
        if (EmbeddedDesktopSessionController.matches(ctx.header("X-Magicball-Desktop-Instance-Token"), token)) return true;
        ctx.error(403, "ACCESS_DENIED", "需要本机套件部署控制权限。");
        return false;
    }
}
