/*
 * Handles REST webroot requests: password login with an optional second-factor code, standalone
 * code verification, logout, and dispatch of REST routes to web facade handlers or schema, RAML
 * and Swagger generators. The login methods read username, password and code from the execution
 * context map and call user services. They store service results back into that map through
 * mergeOutput and answer with JSON. run picks a handler by route name, and ROUTES holds the same
 * thirteen names as its switch cases.
 */
package org.cyrono.impl.actions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyrono.context.ExecutionContext;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.impl.screen.ScreenRenderImpl;
import org.cyrono.impl.util.RestSchemaUtil;

import static org.cyrono.util.JavaTemplateExpander.truth;

/** Java actions for the REST webroot screen: login, one time code verification, logout and the REST routes. */
@SuppressWarnings("ALL") public final class WebrootRestActions {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private WebrootRestActions() { }

    /** Routes handled by {@link #run(ExecutionContext, ScreenRenderImpl, String)}. */
    public static final Set<String> ROUTES = Set.of("e1", "v1", "m1", "s1", "sm", "entity.json", "master.json",
            "entity.raml", "master.raml", "entity.swagger", "master.swagger", "service.swagger", "service.raml");

    // ---- session handling ----

    @SuppressWarnings("unchecked")
    public static void login(ExecutionContext ec) {
        // The context map is both input (username, password, code) and output (loggedIn,
        // validateOut, factorInfoOut).
        Map<String, Object> ctx = ec.getContext();
        boolean loggedIn = ec.getUser().loginUser((String) ctx.get("username"), (String) ctx.get("password"));
        ctx.put("loggedIn", loggedIn);
        // When loginUser recorded an error message, the client gets loggedIn false whatever the
        // returned flag was, and the second-factor check is skipped.
        if (ec.getMessage().hasError()) {
            ec.getWeb().sendJsonResponse(Map.of("loggedIn", false));
            return;
        }

        // check for multi-factor authc
        Object authcReq = ec.getWeb().getSessionAttributes().get("cyronoAuthcFactorRequired");
        // When this session attribute is set after the password step, the response is either the
        // code-checked login result or the factor info map, never the plain loggedIn flag.
        if (truth(authcReq)) {
            Map<String, Object> factorInfoMap;
            // A code sent together with the password is validated in the same request, and the
            // user is logged in by the username from the validation output, without a password.
            if (truth(ctx.get("code"))) {
                Map<String, Object> valOut = mergeOutput(ctx,"validateOut", ec.getService().sync()
                    .name("org.cyrono.impl.UserServices.validate#ExternalUserAuthcCode")
                    .parameters(Map.of("code", ctx.get("code"))).call());
                // An error from validation ends the request here without sending any response from
                // this method.
                if (ec.getMessage().hasError()) return;
                if (truth(valOut.get("verified"))) {
                    // log in the user the code was verified for
                    boolean codeLoggedIn = ((UserFacadeImpl) ec.getUser()).internalLoginUser((String) valOut.get("username"));
                    ctx.put("loggedIn", codeLoggedIn);
                    ec.getWeb().sendJsonResponse(Map.of("loggedIn", codeLoggedIn));
                    return;
                }
                // A code that is not verified adds a public message of type danger and falls
                // through to the factor info lookup.
                ec.getMessage().addPublic(ec.getResource().expand("Authentication code is not valid", ""), "danger");
            }
            // The factor info result is kept in the context under factorInfoOut and sent as the
            // JSON response unchanged.
            factorInfoMap = mergeOutput(ctx, "factorInfoOut",
                ec.getService().sync().name("org.cyrono.impl.UserServices.get#ExternalUserAuthcFactorInfo").call());
            if (ec.getMessage().hasError()) return;
            ec.getWeb().sendJsonResponse(factorInfoMap);
        } else {
            ec.getWeb().sendJsonResponse(Map.of("loggedIn", loggedIn));
        }
    }


    /** Verify an authentication code and log in the user it belongs to; sends 403 if the code is not valid. */
    @SuppressWarnings("unchecked")
    public static void verifyOtp(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        // A mutable map is used because Map.of throws NullPointerException on a null value, and
        // code may be absent here.
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("code", ctx.get("code"));

        Map<String, Object> valOut = mergeOutput(ctx, "validateOut", ec.getService().sync()
                .name("org.cyrono.impl.UserServices.validate#ExternalUserAuthcCode")
                .parameters(parameters).call());
        if (ec.getMessage().hasError()) return;
        // A verified code logs in the user named in the output; any other result gets a 403 with a
        // localized message.
        if (truth(valOut.get("verified"))) {
            // log in the user the code was verified for
            boolean loggedIn = ((UserFacadeImpl) ec.getUser()).internalLoginUser((String) valOut.get("username"));
            ctx.put("loggedIn", loggedIn);
            ec.getWeb().sendJsonResponse(Map.of("loggedIn", loggedIn));
        } else {
            ec.getWeb().sendError(403, ec.getL10n().localize("Authentication code is not valid"), null);
        }
    }

    public static void logout(ExecutionContext ec) {
        // With no current username, nothing is logged out and the plain text no_user is sent.
        if (truth(ec.getUser().getUsername())) {
            ec.getUser().logoutUser();
            ec.getWeb().sendTextResponse("successful");
        } else {
            ec.getWeb().sendTextResponse("no_user");
        }
    }

    /** Merges a service result into the map already in the context under name, or puts the result there. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> mergeOutput(Map<String, Object> ctx, String name, Map<String, Object> out) {
        // An existing map is changed in place, so keys from an earlier call stay unless out
        // replaces them; for example {a=1} merged with {verified=true} gives {a=1, verified=true},
        // and a null or empty out leaves it as it was.
        Map<String, Object> existing = (Map<String, Object>) ctx.get(name);
        if (existing != null) {
            if (out != null && !out.isEmpty()) existing.putAll(out);
            return existing;
        }
        // With no earlier map, out is stored and returned as it is, even when null.
        ctx.put(name, out);
        return out;
    }

    // ---- e1/v1/m1/s1/sm + schema/RAML/Swagger generation ----

    /** Handle one of the e1/v1/m1/s1/sm + schema/RAML/Swagger routes. */
    public static void run(ExecutionContext ec, ScreenRenderImpl sri, String route) {
        // The path segments after the route are passed on to each handler.
        List<String> extraPath = sri.getScreenUrlInfo().getExtraPathNameList();
        var web = ec.getWeb();
        switch (route) {
            // e1 and v1 are handled identically with the master flag false; m1 differs only by
            // passing true.
            case "e1", "v1" -> web.handleEntityRestCall(extraPath, false);
            case "m1" -> web.handleEntityRestCall(extraPath, true);
            case "s1" -> web.handleServiceRestCall(extraPath);
            case "sm" -> web.handleSystemMessage(extraPath);
            case "entity.json", "master.json" -> {
                // Both the location base and the schema URL are built from the route itself, while
                // the REST URL points at m1 for master.json and e1 for entity.json.
                boolean master = route.equals("master.json");
                String locationBase = sri.buildUrl(route).getUrl();
                String restUrl = sri.buildUrl(master ? "m1" : "e1").getUrl();
                String schemaUrl = sri.buildUrl(route).getUrl();
                RestSchemaUtil.handleEntityRestSchema((ExecutionContextImpl) ec, extraPath, locationBase, restUrl, schemaUrl, master);
            }
            case "entity.raml" -> {
                // The RAML routes use the matching REST route as location base and the matching
                // JSON schema route as schema URL.
                String locationBase = sri.buildUrl("e1").getUrl();
                String schemaUrl = sri.buildUrl("entity.json").getUrl();
                RestSchemaUtil.handleEntityRestRaml((ExecutionContextImpl) ec, extraPath, locationBase, schemaUrl, false);
            }
            case "master.raml" -> {
                String locationBase = sri.buildUrl("m1").getUrl();
                String schemaUrl = sri.buildUrl("master.json").getUrl();
                RestSchemaUtil.handleEntityRestRaml((ExecutionContextImpl) ec, extraPath, locationBase, schemaUrl, true);
            }
            // The Swagger routes pass fixed /rest paths instead of URLs built through the screen
            // render.
            case "entity.swagger" -> RestSchemaUtil.handleEntityRestSwagger((ExecutionContextImpl) ec, extraPath, "/rest/e1", false);
            case "master.swagger" -> RestSchemaUtil.handleEntityRestSwagger((ExecutionContextImpl) ec, extraPath, "/rest/m1", true);
            case "service.swagger" -> RestSchemaUtil.handleServiceRestSwagger((ExecutionContextImpl) ec, extraPath, "/rest/s1");
            case "service.raml" -> {
                String locationBase = sri.buildUrl("s1").getUrl();
                RestSchemaUtil.handleServiceRestRaml((ExecutionContextImpl) ec, extraPath, locationBase);
            }
            // Every name in ROUTES has a case above, so only routes outside that set reach this
            // exception.
            default -> throw new IllegalArgumentException("Unknown REST screen route: " + route);
        }
    }
}
