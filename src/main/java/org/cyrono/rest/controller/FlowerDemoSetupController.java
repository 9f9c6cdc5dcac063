/*
 * Serves a token-guarded setup endpoint for a demo suite: GET reports setup status, POST
 * initializes it with a password pair, and optional per-case POST endpoints run a preparation
 * service and return the status with that preparation's receipt attached. Services arrive through
 * a chain of constructors that pass null for every case service not given. A null service means
 * its route is never registered, and an empty token means no route at all. Each handler first
 * checks the instance token header via authorized, then checks the body's shape, then maps
 * IllegalArgumentException to 400 and IllegalStateException to 409.
 */
package org.cyrono.rest.controller;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyrono.rest.RequestContext;
import org.cyrono.rest.Router;
import org.cyrono.rest.service.FlowerCase04PreparationService;
import org.cyrono.rest.service.FlowerCase06PreparationService;
import org.cyrono.rest.service.FlowerCase07PreparationService;
import org.cyrono.rest.service.FlowerCase08PreparationService;
import org.cyrono.rest.service.FlowerCase09PreparationService;
import org.cyrono.rest.service.FlowerCase10PreparationService;
import org.cyrono.rest.service.FlowerCase11PreparationService;
import org.cyrono.rest.service.FlowerCase14PreparationService;
import org.cyrono.rest.service.FlowerCase17PreparationService;
import org.cyrono.rest.service.FlowerDemoSetupService;

public final class FlowerDemoSetupController {

    /**
     * Base path for status and initialization; each case route appends "/case-NN" to it, e.g. PATH
     * + "/case-04".
     */
    public static final String PATH = "/api/v1/magicball/suite/flower-demo/setup";
    /**
     * Supplies status() for GET and for every case response, and initialize() for the password
     * POST.
     */
    private final FlowerDemoSetupService setup;
    private final FlowerCase04PreparationService case04;
    private final FlowerCase06PreparationService case06;
    private final FlowerCase07PreparationService case07;
    private final FlowerCase08PreparationService case08;
    private final FlowerCase09PreparationService case09;
    private final FlowerCase10PreparationService case10;
    private final FlowerCase11PreparationService case11;
    private final FlowerCase14PreparationService case14;
    private final FlowerCase17PreparationService case17;
    /**
     * Always non-null and trimmed; an empty value disables every route, and a non-empty one is
     * what the request header must match.
     */
    private final String token;

    /**
     * Each shorter constructor forwards to the next longer one with null for the following case
     * service, ending at the eleven-argument constructor that assigns the fields.
     */
    public FlowerDemoSetupController(FlowerDemoSetupService setup, String token) {
        this(setup, token, null);
    }

    public FlowerDemoSetupController(FlowerDemoSetupService setup, String token,
            FlowerCase04PreparationService case04) {
        this(setup, token, case04, null);
    }

    public FlowerDemoSetupController(FlowerDemoSetupService setup, String token,
            FlowerCase04PreparationService case04, FlowerCase06PreparationService case06) {
        this(setup, token, case04, case06, null);
    }

    public FlowerDemoSetupController(FlowerDemoSetupService setup, String token,
            FlowerCase04PreparationService case04, FlowerCase06PreparationService case06,
            FlowerCase07PreparationService case07) {
        this(setup, token, case04, case06, case07, null);
    }

    public FlowerDemoSetupController(FlowerDemoSetupService setup, String token,
            FlowerCase04PreparationService case04, FlowerCase06PreparationService case06,
            FlowerCase07PreparationService case07, FlowerCase08PreparationService case08) {
        this(setup, token, case04, case06, case07, case08, null);
    }

    public FlowerDemoSetupController(FlowerDemoSetupService setup, String token,
            FlowerCase04PreparationService case04, FlowerCase06PreparationService case06,
            FlowerCase07PreparationService case07, FlowerCase08PreparationService case08,
            FlowerCase09PreparationService case09) {
        this(setup, token, case04, case06, case07, case08, case09, null);
    }

    public FlowerDemoSetupController(FlowerDemoSetupService setup, String token,
            FlowerCase04PreparationService case04, FlowerCase06PreparationService case06,
            FlowerCase07PreparationService case07, FlowerCase08PreparationService case08,
            FlowerCase09PreparationService case09, FlowerCase10PreparationService case10) {
        this(setup, token, case04, case06, case07, case08, case09, case10, null);
    }

    public FlowerDemoSetupController(
            FlowerDemoSetupService setup,
            String token,
            FlowerCase04PreparationService case04,
            FlowerCase06PreparationService case06,
            FlowerCase07PreparationService case07,
            FlowerCase08PreparationService case08,
            FlowerCase09PreparationService case09,
            FlowerCase10PreparationService case10,
            FlowerCase11PreparationService case11) {
        this(setup, token, case04, case06, case07, case08, case09, case10, case11, null);
    }

    public FlowerDemoSetupController(
            FlowerDemoSetupService setup,
            String token,
            FlowerCase04PreparationService case04,
            FlowerCase06PreparationService case06,
            FlowerCase07PreparationService case07,
            FlowerCase08PreparationService case08,
            FlowerCase09PreparationService case09,
            FlowerCase10PreparationService case10,
            FlowerCase11PreparationService case11,
            FlowerCase14PreparationService case14) {
        this(setup, token, case04, case06, case07, case08, case09, case10, case11, case14, null);
    }

    /**
     * Any case service may be null; register checks each one separately and skips the route for a
     * null service.
     */
    public FlowerDemoSetupController(
            FlowerDemoSetupService setup,
            String token,
            FlowerCase04PreparationService case04,
            FlowerCase06PreparationService case06,
            FlowerCase07PreparationService case07,
            FlowerCase08PreparationService case08,
            FlowerCase09PreparationService case09,
            FlowerCase10PreparationService case10,
            FlowerCase11PreparationService case11,
            FlowerCase14PreparationService case14,
            FlowerCase17PreparationService case17) {
        this.case04 = case04;
        this.case06 = case06;
        this.case07 = case07;
        this.case08 = case08;
        this.case09 = case09;
        this.case10 = case10;
        this.case11 = case11;
        this.case14 = case14;
        this.case17 = case17;
        this.setup = setup;
        // A null or whitespace-only token normalises to "", which makes register return before
        // adding any route.
        this.token = token == null ? "" : token.trim();
    }

    public void register(Router router) {
        // With no token there is nothing to compare the header against, so the endpoints are left
        // unregistered and requests never reach these handlers.
        if (token.isEmpty()) {
            return;
        }
        // Registered as public routes, so access control comes entirely from the authorized header
        // check inside each handler.
        router.publicRoute(
                "GET",
                PATH,
                ctx -> {
                    // authorized has already written the 403 response when it returns false, so
                    // the handler only needs to stop.
                    if (!authorized(ctx)) {
                        return;
                    }
                    try {
                        // A status that cannot be produced surfaces as IllegalStateException and
                        // is reported as 409 DEMO_SETUP_UNAVAILABLE instead of escaping the
                        // handler.
                        ctx.success(setup.status());
                    } catch (IllegalStateException error) {
                        ctx.error(409, "DEMO_SETUP_UNAVAILABLE", error.getMessage());
                    }
                }
        );
        router.publicRoute(
                "POST",
                PATH,
                ctx -> {
                    if (!authorized(ctx)) {
                        return;
                    }
                    // The key set must be a subset of {password, passwordVerify}: {} and
                    // {"password": "x"} pass, {"password": "x", "extra": 1} is rejected with 400.
                    Map<String, Object> body = ctx.bodyAsMap();
                    if (body == null || !Set.of("password", "passwordVerify").containsAll(body.keySet())) {
                        ctx.error(
                                400,
                                "DEMO_SETUP_INVALID",
                                "演示准备仅接受财务密码与确认密码。");
                        return;
                    }
                    try {
                        // Values that are not strings reach initialize as null; input errors it
                        // raises as IllegalArgumentException become 400, and state conflicts
                        // become 409.
                        ctx.success(setup.initialize(value(body.get("password")), value(body.get("passwordVerify"))));
                    } catch (IllegalArgumentException error) {
                        ctx.error(400, "DEMO_SETUP_INVALID", error.getMessage());
                    } catch (IllegalStateException error) {
                        ctx.error(409, "DEMO_SETUP_UNAVAILABLE", error.getMessage());
                    }
                }
        );
        // Present only when a constructor with at least three arguments received a non-null
        // case04.
        if (case04 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-04",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        // Case preparation takes no input: only an empty JSON object is accepted,
                        // and any key, or a null body, is rejected with 400.
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "04准备不接受账户、余额或业务写入参数。");
                            return;
                        }
                        try {
                            // prepare runs before status() is read, so the returned status
                            // reflects the state after preparation.
                            Map<String, Object> receipt = case04.prepare();
                            // The status map is copied into a LinkedHashMap, keeping its iteration
                            // order and appending the receipt last under "case04Preparation"; the
                            // copy keeps the status map itself unmodified.
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case04Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
        // Present only when the eleven-argument constructor received a non-null case17.
        if (case17 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-17",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "场景17准备无需业务参数。");
                            return;
                        }
                        try {
                            // The response is the current setup status plus this receipt under
                            // "case17Preparation"; a preparation conflict is reported as 409.
                            Map<String, Object> receipt = case17.prepare();
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case17Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
        // Present only when a constructor with at least ten arguments received a non-null case14.
        if (case14 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-14",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "14准备不接受订单、物流或账户覆盖参数。");
                            return;
                        }
                        try {
                            // Same flow as the other cases: empty body, prepare, then the status
                            // copy with the receipt added under "case14Preparation".
                            Map<String, Object> receipt = case14.prepare();
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case14Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
        // Present only when a constructor with at least nine arguments received a non-null case11.
        if (case11 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-11",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "11准备不接受订单、物流或账户覆盖参数。");
                            return;
                        }
                        try {
                            // The receipt key "case11Preparation" is set after copying the status,
                            // so a status entry with that same key would be replaced by the
                            // receipt.
                            Map<String, Object> receipt = case11.prepare();
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case11Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
        // Present only when a constructor with at least eight arguments received a non-null
        // case10.
        if (case10 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-10",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "10准备不接受订单、物流或账户覆盖参数。");
                            return;
                        }
                        try {
                            // An IllegalStateException from prepare() or from the following
                            // status() call turns into 409 with the exception message.
                            Map<String, Object> receipt = case10.prepare();
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case10Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
        // Present only when a constructor with at least seven arguments received a non-null
        // case09.
        if (case09 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-09",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "09准备不接受订单、物流或账户覆盖参数。");
                            return;
                        }
                        try {
                            // The receipt map from prepare() is nested unchanged under
                            // "case09Preparation" in the response.
                            Map<String, Object> receipt = case09.prepare();
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case09Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
        // Present only when a constructor with at least six arguments received a non-null case08.
        if (case08 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-08",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "08准备不接受订单、付款或账户覆盖参数。");
                            return;
                        }
                        try {
                            // Only IllegalStateException is caught here; other exceptions from
                            // prepare() propagate out of the handler to the router.
                            Map<String, Object> receipt = case08.prepare();
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case08Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
        // Present only when a constructor with at least five arguments received a non-null case07.
        if (case07 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-07",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "07准备不接受订单、库存或账户覆盖参数。");
                            return;
                        }
                        try {
                            // Same request contract as the other case routes: authorized header,
                            // empty object body, response is status plus "case07Preparation".
                            Map<String, Object> receipt = case07.prepare();
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case07Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
        // Present only when a constructor with four or more arguments received a non-null case06.
        if (case06 != null) {
            router.publicRoute(
                    "POST",
                    PATH + "/case-06",
                    ctx -> {
                        if (!authorized(ctx)) {
                            return;
                        }
                        Map<String, Object> body = ctx.bodyAsMap();
                        if (body == null || !body.isEmpty()) {
                            ctx.error(400, "DEMO_SETUP_INVALID", "06准备不接受账户、余额或业务写入参数。");
                            return;
                        }
                        try {
                            // Status is read after prepare(), so the response shows the setup
                            // state including the effects of this preparation.
                            Map<String, Object> receipt = case06.prepare();
                            LinkedHashMap<String, Object> result = new LinkedHashMap<>(setup.status());
                            result.put("case06Preparation", receipt);
                            ctx.success(result);
                        } catch (IllegalStateException failure) {
                            ctx.error(409, "DEMO_SETUP_UNAVAILABLE", failure.getMessage());
                        }
                    }
            );
        }
    }

    /**
     * Compares the X-Magicball-Desktop-Instance-Token header with the configured token through
     * EmbeddedDesktopSessionController.matches; on a mismatch it sends 403 ACCESS_DENIED itself
     * and returns false.
     */
    private boolean authorized(RequestContext ctx) throws IOException {
        if (EmbeddedDesktopSessionController.matches(
                ctx.header("X-Magicball-Desktop-Instance-Token"),
                token)) {
            return true;
        }
        ctx.error(403, "ACCESS_DENIED", "需要本机套件部署控制权限。");
        return false;
    }

    /**
     * Passes through only String values: {"password": "abc"} yields "abc", while {"password":
     * 1234} or a missing key yields null.
     */
    private static String value(Object value) {
        return value instanceof String text ? text : null;
    }
}
