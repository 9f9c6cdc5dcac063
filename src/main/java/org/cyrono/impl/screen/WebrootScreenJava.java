/*
 * Server-side actions for the web root screens, each taking the ExecutionContext and working
 * through its context map, session, user, service and entity facades and servlet response. They
 * cover the login flow: writing or clearing the JWT headers and cookie, clearing pre-auth session
 * flags, and preparing the login form. They also serve menu JSON, robots text, the favicon, status
 * access checks, app cards, asset lists and user preferences. Objects whose types are not
 * declared, such as the screen render object under context key "sri", are reached through the
 * reflective getProperty and invoke helpers at the end. The loose truth and elvis helpers decide
 * most defaults.
 */
package org.cyrono.impl.screen;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyrono.context.ExecutionContext;
import org.cyrono.context.LoggerFacade;
import org.cyrono.context.ResourceFacade;
import org.cyrono.context.WebFacade;
import org.cyrono.entity.EntityFind;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.impl.context.WebFacadeImpl;
import org.cyrono.jwt.JwtUtil;
import org.cyrono.service.ServiceCallSync;
import org.cyrono.util.JavaRestJson;
import org.cyrono.util.MNode;

public final class WebrootScreenJava {
    private WebrootScreenJava() {}

    /**
     * Expects a "jwtResult" entry in the context; getProperty reads its fields whether it is a
     * Map, an EntityValue or a bean with getters.
     */
    public static void applyJwtResponse(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object jwtResult = ctx.get("jwtResult");
        Object accessToken = getProperty(jwtResult, "accessToken");
        var response = ec.getWeb().getResponse();
        response.setHeader("Authorization", "Bearer " + accessToken);
        response.setHeader("X-Access-Token", String.valueOf(accessToken));
        Object refreshToken = getProperty(jwtResult, "refreshToken");
        // The refresh header is written only when the token is non-null and, if text, non-empty.
        if (truth(refreshToken)) response.setHeader("X-Refresh-Token", String.valueOf(refreshToken));
        Cookie jwtCookie = new Cookie("jwt_access_token", String.valueOf(accessToken));
        // Cookie lifetime comes from expiresIn. For example, 7200 or "7200" gives 7200 seconds,
        // while a missing value or 0 gives 3600 through elvis. A non-numeric string such as "1h"
        // also falls back to 3600 in asInt. Path "/" matches the cookie cleared in
        // logoutAndClearJwtCookie.
        jwtCookie.setPath("/"); jwtCookie.setMaxAge(asInt(elvis(getProperty(jwtResult, "expiresIn"), 3600), 3600)); jwtCookie.setHttpOnly(true); response.addCookie(jwtCookie);
    }

    /**
     * The user is logged out before the cookie step, so the logout holds even if the web facade or
     * response throws below.
     */
    public static void logoutAndClearJwtCookie(ExecutionContext ec) {
        ec.getUser().logoutUser();
        try {
            // An empty value with max age 0 and the same name and path as in applyJwtResponse
            // makes the browser drop the stored access-token cookie.
            Cookie jwtCookie = new Cookie("jwt_access_token", "");
            jwtCookie.setPath("/");
            jwtCookie.setMaxAge(0);
            jwtCookie.setHttpOnly(true);
            ec.getWeb().getResponse().addCookie(jwtCookie);
        } catch (Exception ignored) {}
    }

    /**
     * Removes the four pre-authentication flags that prepareLoginScreen reads. Once they are gone,
     * the next login form shows neither the second-factor nor the password-change state.
     */
    public static void removePreAuthSession(ExecutionContext ec) {
        var session = ec.getWeb().getSessionAttributes();
        session.remove("cyronoPreAuthcUsername");
        session.remove("cyronoAuthcFactorRequired");
        session.remove("cyronoPasswordChangeRequired");
        session.remove("cyronoExpiredCredentials");
    }

    public static void prepareLoginScreen(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        WebFacade web = ec.getWeb();
        Map<String, Object> session = web.getSessionAttributes();

        // An explicit returnTo always overwrites the stored last path. The Referer header is used
        // only when no last path is stored yet and the header is non-empty.
        Object returnTo = ctx.get("returnTo");
        if (truth(returnTo)) {
            logger(ec).info("setting last path to ");
            session.put("cyrono.screen.last.path", returnTo);
        } else if (web.getSession().getAttribute("cyrono.screen.last.path") == null) {
            String referer = web.getRequest().getHeader("Referer");
            if (truth(referer)) session.put("cyrono.screen.last.path", referer);
        }

        // booleanFlag treats values such as "N", "no", "0" or blank as false, and any other
        // non-empty text such as "Y" as true.
        boolean passwordChangeRequired = booleanFlag(session.get("cyronoPasswordChangeRequired"));
        boolean expiredCredentials = booleanFlag(session.get("cyronoExpiredCredentials"));
        ctx.put("passwordChangeRequired", passwordChangeRequired);
        ctx.put("expiredCredentials", expiredCredentials);
        // Forces the change-password tab whenever either session flag is set, overriding any
        // initialTab already in the context.
        if (passwordChangeRequired || expiredCredentials) ctx.put("initialTab", "#change");
        Object initialTab = ctx.get("initialTab");
        // Normalizes the tab to a fragment, for example "login" becomes "#login", while "#change"
        // is left unchanged.
        if (truth(initialTab) && !String.valueOf(initialTab).startsWith("#")) ctx.put("initialTab", "#" + initialTab);
        boolean secondFactorRequired = booleanFlag(session.get("cyronoAuthcFactorRequired"));
        ctx.put("secondFactorRequired", secondFactorRequired);
        ctx.put("secondFactorRequired", secondFactorRequired);
        // In second-factor mode the username comes from the pre-auth session. The service result
        // is merged into the context, so its keys may overwrite values set above.
        if (secondFactorRequired) {
            ctx.put("username", session.get("cyronoPreAuthcUsername"));
            Map<String, Object> info = ec.getService().sync()
                    .name("org.cyrono.impl.UserServices.get#ExternalUserAuthcFactorInfo").call();
            if (info != null) ctx.putAll(info);
        } else {
            // Otherwise the username is taken from the error parameters of a failed submission, or
            // is empty when there are none.
            Object username = web.getErrorParameters() == null ? null : web.getErrorParameters().get("username");
            ctx.put("username", elvis(username, ""));
        }
        // True only when more than one account exists. disableAuthz keeps the count from being
        // filtered by the current user's permissions.
        ctx.put("hasExistingUsers", ec.getEntity().find("cyrono.security.UserAccount").disableAuthz().count() > 1L);
        ctx.put("testLoginAvailable", ec.getEntity().find("cyrono.security.UserAccount")
                .condition("userId", "EX_JOHN_DOE").condition("currentPassword", "1601fc2f371d2e9171f54eccc8d9a56ec1e7dd0b")
                .disableAuthz().count() > 0L);

        // Walks confXmlRoot, then user-facade, then password. A missing step leaves node null, and
        // the defaults below apply.
        MNode node = (MNode) getProperty(ec.getFactory(), "confXmlRoot");
        if (node != null) node = node.first("user-facade");
        if (node != null) node = node.first("password");
        ctx.put("passwordNode", node);
        // Attribute text is parsed as an int. For example, min-length="12" gives 12, while an
        // absent or non-numeric attribute gives the default, here 8.
        ctx.put("minLength", asInt(elvis(node == null ? null : node.attribute("min-length"), "8"), 8));
        ctx.put("minDigits", asInt(elvis(node == null ? null : node.attribute("min-digits"), "1"), 1));
        ctx.put("minOthers", asInt(elvis(node == null ? null : node.attribute("min-others"), "1"), 1));
    }

    public static void redirectIfLoggedIn(ExecutionContext ec) {
        // Any non-empty user id counts as logged in and sends the browser to the root path.
        if (truth(ec.getUser().getUserId())) invoke(sri(ec), "sendRedirectAndStopRender", "/");
    }

    /**
     * The extra path segments from the URL select which menu level getMenuData returns. Nothing is
     * sent when it returns null.
     */
    public static void sendMenuData(ExecutionContext ec) {
        Object extra = getProperty(getProperty(sri(ec), "screenUrlInfo"), "extraPathNameList");
        Object menuDataList = invoke(sri(ec), "getMenuData", extra);
        if (menuDataList != null) ec.getWeb().sendJsonResponse(menuDataList);
    }

    public static void sendRobotsTxt(ExecutionContext ec) {
        StringBuilder outWriter = new StringBuilder();
        outWriter.append("user-agent: *\n");
        // Produces one "disallow: /name" line for each of the seven prefixes, under a single
        // wildcard user-agent line.
        for (String disPath : List.of("apps", "vapps", "qapps", "rest", "rpc", "status", "menuData")) {
            outWriter.append("disallow: /").append(disPath).append("\n");
        }
        ec.getWeb().sendTextResponse(outWriter.toString());
    }

    public static void sendFavicon(ExecutionContext ec) {
        Object iconListObj = invoke(sri(ec), "getThemeValues", "STRT_SHORTCUT_ICON");
        List<Object> iconList;
        if (!truth(iconListObj)) {
            iconList = List.of("/favicon.ico");
        } else {
            iconList = new ArrayList<Object>((Collection<Object>) iconListObj);
            Object first = iconList.isEmpty() ? null : iconList.get(0);
            // An empty first entry is treated the same as having no theme values at all.
            if ("".equals(first)) iconList = List.of("/favicon.ico");
        }
        Object first = iconList.isEmpty() ? null : iconList.get(0);
        ec.getWeb().sendResourceResponse("component://webroot/screen/webroot" + first);
    }

    public static void redirectToQapps(ExecutionContext ec) {
        invoke(sri(ec), "sendRedirectAndStopRender", "/qapps");
    }

    public static void prepareStatusAccess(ExecutionContext ec) {
        List<String> allowed = new ArrayList<>();
        allowed.add("127.0.0.1");
        allowed.add("0:0:0:0:0:0:0:1");
        String property = System.getProperty("webapp_status_ips");
        if (property != null && !property.isBlank()) {
            for (String part : property.replaceAll("\\s", "").split(",")) {
                if (!part.isEmpty() && !allowed.contains(part)) allowed.add(part);
            }
        }
        String clientIp = ec.getUser().getClientIp();
        // Matching is an exact string comparison, so a client address must appear in exactly the
        // same text form as in the list.
        boolean statusAllowed = clientIp != null && allowed.contains(clientIp);
        Map<String, Object> ctx = ec.getContext();
        ctx.put("allowed_ips", allowed);
        ctx.put("statusAllowed", statusAllowed);
        if (!statusAllowed) {
            HttpServletRequest request = ec.getWeb() == null ? null : ec.getWeb().getRequest();
            // The rejection log prefers the request's remote address and falls back to the user
            // facade's client IP when no request is available.
            String remote = request == null ? String.valueOf(clientIp) : request.getRemoteAddr();
            logger(ec).info("Rejecting /status from " + remote);
        }
    }

    public static void sendAppNavMenu(ExecutionContext ec) { sendMenuData(ec); }

    /**
     * Both collections must already be in the context, because they are cast and appended to
     * without a null check. Entries are appended in the order listed.
     */
    public static void addErrorPageAssets(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Collection<Object> sheets = (Collection<Object>) ctx.get("html_stylesheets");
        Collection<Object> scripts = (Collection<Object>) ctx.get("html_scripts");
        sheets.add("https://fonts.googleapis.com/css?family=Roboto:100,300,400,500,700,900|Material+Icons");
        sheets.add("/libs/quasar2/quasar.min.css");
        sheets.add("/css/WebrootVue.qvt.css");
        scripts.add("/libs/vue3/vue.min.js");
        scripts.add("/libs/quasar2/quasar.umd.min.js");
        scripts.add("/js/CyronoLib.js");
    }

    public static Map<String, Object> buildAppCardList(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        List<Object> appCardList = new ArrayList<>();
        // The list is put into the context before it is filled, so the context entry and the
        // returned map share the same list.
        ctx.put("appCardList", appCardList);
        Object sri = sri(ec);
        // Finds the "apps" subscreen of the root screen, then loads its screen definition. The
        // menu subscreen items of that definition become candidate cards.
        Object appsItem = invoke(invoke(sri, "getRootScreenDef"), "getSubscreensItem", "apps");
        Object appsLocation = appsItem == null ? null : getProperty(appsItem, "location");
        ctx.put("appsLocation", appsLocation);
        Object sfi = getProperty(sri, "sfi");
        Object currentScreenDef = appsLocation != null && sfi != null ? invoke(sfi, "getScreenDefinition", appsLocation) : null;
        ctx.put("currentScreenDef", currentScreenDef);
        Object subscreens = currentScreenDef == null ? null : invoke(currentScreenDef, "getMenuSubscreensItems");
        if (truth(subscreens)) {
            for (Object subsItem : (Iterable<Object>) subscreens) {
                Object screenDef;
                try {
                    // Any runtime failure while loading one app's definition is logged and skips
                    // only that app.
                    screenDef = invoke(sfi, "getScreenDefinition", getProperty(subsItem, "location"));
                } catch (RuntimeException e) {
                    logger(ec).warn("Skipping unavailable app screen " + getProperty(subsItem, "location") + ": " + e.getMessage());
                    continue;
                }
                String screenPath = "/apps/" + getProperty(subsItem, "name");
                Object urlInstance = invoke(sri, "buildUrl", screenPath);
                Object parameterMap = screenDef == null ? null : invoke(screenDef, "getParameterMap");
                Boolean permitted = urlInstance == null ? null : (Boolean) invoke(urlInstance, "isPermitted");
                // A card is added only when the definition loaded, takes no parameters (an empty
                // or null parameter map) and the built URL reports isPermitted exactly true.
                if (screenDef != null && !truth(parameterMap) && Boolean.TRUE.equals(permitted)) {
                    ResourceFacade resource = ec.getResource();
                    String title = resource.expand(String.valueOf(getProperty(subsItem, "menuTitle")), "");
                    Object sui = getProperty(urlInstance, "sui");
                    // Icon and icon type fall back to "fa fa-link" and "icon" when the URL's
                    // screen info gives none.
                    Object iconObj = elvis(getProperty(sui, "menuImage"), "fa fa-link");
                    Object iconTypeObj = elvis(getProperty(sui, "menuImageType"), "icon");
                    Map<String, Object> card = new LinkedHashMap<>();
                    card.put("title", title);
                    card.put("icon", iconObj);
                    card.put("iconType", iconTypeObj);
                    card.put("path", getProperty(urlInstance, "path"));
                    card.put("url", getProperty(urlInstance, "url"));
                    appCardList.add(card);
                }
            }
        }
        // The returned map is immutable, but the list it holds is the same mutable list stored in
        // the context.
        return Map.of("appCardList", appCardList);
    }

    public static void prepareQapps(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        LoggerFacade logger = logger(ec);
        Object sri = sri(ec);
        Object fullPath = invoke(invoke(sri, "getScreenUrlInfo"), "getFullPathNameList");
        // join turns a null path list into the text "null", so currentPath is never null here.
        String currentPath = join(fullPath, "/");
        // A path containing "marketplace/Chat" is exempt from the login redirect below and
        // receives the chat assets.
        boolean isMarketplaceChat = currentPath != null && currentPath.contains("marketplace/Chat");
        boolean isAuthenticated = truth(ec.getUser().getUserId());

        HttpServletRequest request = ec.getWeb().getRequest();
        String authHeader = request.getHeader("Authorization");
        String jwtToken = null;
        // The Authorization header wins. substring(7) removes the "Bearer " prefix. The cookie is
        // consulted only when there is no Bearer header, and its value must start with the literal
        // prefix checked here.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            jwtToken = authHeader.substring(7);
        } else {
            Cookie jwtCookie = findCookie(request.getCookies(), "jwt_access_token");
            if (jwtCookie != null && jwtCookie.getValue() != null && jwtCookie.getValue().startsWith("eyJ")) {
                jwtToken = jwtCookie.getValue();
            }
        }

        if (jwtToken != null) {
            logger.debug("JWT认证：检测到token，length=" + jwtToken.length() + ", session userId=" + ec.getUser().getUserId());
            try {
                // A token must have exactly three dot-separated segments. Only the middle one is
                // Base64URL-decoded and parsed as JSON, to check exp against the current time in
                // seconds. For example, exp 1000 against now 999.5 proceeds. A missing exp goes to
                // the expiry warning.
                String[] parts = jwtToken.split("\\.");
                if (parts.length == 3) {
                    String payload = new String(Base64.getUrlDecoder().decode(parts[1]));
                    // A payload that is not a JSON object makes asMap return null, so the next get
                    // throws and the outer catch logs it.
                    Map<String, Object> payloadJson = asMap(JavaRestJson.readValue(payload));
                    double now = System.currentTimeMillis() / 1000.0;
                    if (truth(payloadJson.get("exp")) && toDouble(payloadJson.get("exp")) > now) {
                        // The user id comes from JwtUtil.validateToken with the client's remote
                        // address, not from the decoded payload. Any exception it throws reaches
                        // the outer catch.
                        Object userId = JwtUtil.validateToken(jwtToken, request.getRemoteAddr()).getUserId();
                        logger.debug("JWT认证：解析payload userId=" + userId + ", exp=" + payloadJson.get("exp") + ", now=" + now);
                        if (truth(userId) && length(userId) > 0) {
                            try {
                                // eq compares by string form, so a numeric and a text id with the
                                // same digits match. A session user that already matches is not
                                // logged in again.
                                if (!eq(ec.getUser().getUserId(), userId)) {
                                    EntityFind find = ec.getEntity().find("cyrono.security.UserAccount")
                                            .condition("userId", userId).disableAuthz();
                                    EntityValue userAccount = find.one();
                                    Object username = userAccount == null ? null : userAccount.get("username");
                                    // A missing account or username throws here. The catch below
                                    // logs it and leaves isAuthenticated unchanged.
                                    if (!truth(username)) throw new IllegalStateException("无法根据userId " + userId + " 找到有效的UserAccount");
                                    logger.debug("JWT认证：internalLoginUser(" + username + ")");
                                    internalLogin(ec, String.valueOf(username));
                                }
                                // Reached both after a new internal login and when the session
                                // user already matched the token.
                                isAuthenticated = true;
                                logger.info("纯JWT认证成功: " + userId);
                            } catch (Exception loginEx) {
                                logger.warn("JWT用户登录失败: " + loginEx.getMessage(), loginEx);
                            }
                        }
                    } else {
                        logger.warn("JWT token已过期 exp=" + payloadJson.get("exp") + " now=" + now);
                    }
                } else {
                    logger.warn("JWT token结构不正确，parts=" + parts.length);
                }
            } catch (Exception e) {
                logger.warn("JWT验证异常: " + e.getMessage(), e);
            }
        } else if (!isAuthenticated) {
            logger.debug("JWT认证：未检测到token, session userId=" + ec.getUser().getUserId());
        }

        boolean skipAuth = "true".equals(request.getParameter("skipAuth"));
        logger.debug("JWT认证：结果 isAuthenticated=" + isAuthenticated + ", isMarketplaceChat=" + isMarketplaceChat + ", skipAuth=" + skipAuth + ", currentPath=" + currentPath + ", session userId=" + ec.getUser().getUserId());
        if (!isAuthenticated && !isMarketplaceChat) {
            logger.info("JWT认证：未通过，重定向至 /Login (path=" + currentPath + ")");
            // Saves the screen info with null path and parameters before redirecting
            // unauthenticated requests to /Login.
            saveScreenLastInfo(ec.getWeb(), null, null);
            invoke(sri, "sendRedirectAndStopRender", "/Login");
        }

        // All three asset collections must already be in the context, because they are cast and
        // appended to without a null check.
        Collection<Object> htmlScripts = (Collection<Object>) ctx.get("html_scripts");
        Collection<Object> footerScripts = (Collection<Object>) ctx.get("footer_scripts");
        Collection<Object> htmlStylesheets = (Collection<Object>) ctx.get("html_stylesheets");
        htmlScripts.add("/libs/moment.js/moment-with-locales.min.js");
        htmlScripts.add("/libs/jquery/jquery.min.js");
        htmlScripts.add("/includes/JwtAuth.js");
        if (isMarketplaceChat) {
            htmlStylesheets.add("/css/marketplace-chat.css");
            footerScripts.add("http://localhost:4000/livechat/rocketchat-livechat.min.js");
            footerScripts.add("/js/marketplace-chat-livechat.js");
        }
        String instancePurpose = System.getProperty("instance_purpose");
        // The style sheet URL is built through the render object and added only if that exact URL
        // is not already listed.
        Object quasarUrl = invoke(sri, "buildUrl", "/libs/quasar2/quasar.min.css");
        String quasarCss = String.valueOf(getProperty(quasarUrl, "url"));
        if (!htmlStylesheets.contains(quasarCss)) htmlStylesheets.add(quasarCss);
        // An instance_purpose that is set and is not "production" selects the unminified library
        // scripts. When it is unset or "production", the minified ones are used.
        if (truth(instancePurpose) && !"production".equals(instancePurpose)) {
            htmlScripts.add("/js/CyronoLib.js");
            footerScripts.add("/libs/vue3/vue.js");
            footerScripts.add("/libs/quasar2/quasar.umd.js");
            footerScripts.add("/js/WebrootVue.qvt.js");
        } else {
            htmlScripts.add("/js/CyronoLib.min.js");
            footerScripts.add("/libs/vue3/vue.min.js");
            footerScripts.add("/libs/quasar2/quasar.umd.min.js");
            footerScripts.add("/js/WebrootVue.qvt.js");
        }
        // The print scripts are added only when the user preference is exactly the text "true".
        if ("true".equals(ec.getUser().getPreference("qz.print.enabled"))) {
            footerScripts.add("/js/qz-tray/sha-256.min.js");
            footerScripts.add("/js/qz-tray/qz-tray.min.js");
            footerScripts.add("/js/qz-tray/CyronoQzComponent.js");
        }
    }

    /**
     * Answers 401 without a logged-in user and 400 for a missing or empty key, returning right
     * after each error. A null value is stored as null, and any other value as its string form.
     */
    public static void setPreference(ExecutionContext ec) throws Exception {
        Map<String, Object> ctx = ec.getContext();
        HttpServletResponse response = ec.getWeb().getResponse();
        if (!truth(ec.getUser().getUserId())) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "User not logged in");
            return;
        }
        Object preferenceKey = ctx.get("preferenceKey");
        if (!truth(preferenceKey)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "preferenceKey is required");
            return;
        }
        try {
            Object preferenceValue = ctx.get("preferenceValue");
            ec.getUser().setPreference(String.valueOf(preferenceKey), preferenceValue == null ? null : String.valueOf(preferenceValue));
        } catch (Exception e) {
            logger(ec).error("setPreference failed for key " + preferenceKey, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to set preference: " + e.getMessage());
        }
    }

    public static void qzSign(ExecutionContext ec) throws Exception {
        HttpServletResponse response = ec.getWeb().getResponse();
        response.setContentType("text/plain");
        response.getWriter().write("---...---");
    }

    /**
     * Missing or empty preferences are sent as "". Every value is written as a JSON string through
     * jsonObject.
     */
    public static void getPreferences(ExecutionContext ec) throws Exception {
        Map<String, Object> preferences = new LinkedHashMap<>();
        preferences.put("qz.printer.main.active", elvis(ec.getUser().getPreference("qz.printer.main.active"), ""));
        preferences.put("qz.printer.label.active", elvis(ec.getUser().getPreference("qz.printer.label.active"), ""));
        HttpServletResponse response = ec.getWeb().getResponse();
        response.setContentType("application/json");
        response.getWriter().write(jsonObject(preferences));
    }

    // Send menu data for QuasarApps
    public static void sendQappsMenuData(ExecutionContext ec) {
        LoggerFacade logger = logger(ec);
        List<Object> menuDataList = new ArrayList<>();
        boolean useFallback = false;
        String fallbackReason = "";

        try {
            // 尝试使用菜单注册表服务
            Map<String, Object> registryResult = null;
            // Asks the menu registry service with categoryId and parentId from the request, plus
            // fixed flatten and includePermissions flags. A failure is only logged and leaves
            // registryResult null.
            try {
                Map<String, Object> parameters = new LinkedHashMap<>();
                Map<String, Object> webParams = ec.getWeb().getParameters();
                parameters.put("categoryId", webParams == null ? null : webParams.get("categoryId"));
                parameters.put("parentId", webParams == null ? null : webParams.get("parentId"));
                parameters.put("flatten", true);
                parameters.put("includePermissions", true);
                ServiceCallSync sync = ec.getService().sync().name("get", "MenuData").parameters(parameters);
                registryResult = sync.call();
            } catch (Exception serviceEx) {
                logger.warn("Menu Registry Service call failed: " + serviceEx.getMessage());
            }

            // The registry result is used only when both success and menuData are truthy. Anything
            // else sets useFallback and moves to the loading below.
            if (registryResult != null && truth(registryResult.get("success")) && truth(registryResult.get("menuData"))) {
                addAll(menuDataList, registryResult.get("menuData"));
                logger.info("Menu loaded from Registry Service successfully (" + menuDataList.size() + " items)");
            } else {
                useFallback = true;
                fallbackReason = "Registry service unavailable or returned no data";
                // 兼容逻辑不可用，直接转入传统菜单加载
                try {
                    throw new Exception("Fallback logic script not available");
                } catch (Exception fallbackEx) {
                    fallbackReason = "Both registry service and fallback failed: " + fallbackEx.getMessage();
                    logger.warn("Using traditional menu loading: " + fallbackReason);
                    // Whenever the registry result is rejected, the menu is built from the render
                    // object's getMenuData.
                    try {
                        List<String> targetPathList = null;
                        // A screenPath parameter is split on "/", trimmed and stripped of empty
                        // parts. For example, "/apps/ tools//x" becomes [apps, tools, x].
                        Object screenPathParam = ec.getWeb().getParameters() == null ? null : ec.getWeb().getParameters().get("screenPath");
                        if (truth(screenPathParam)) {
                            targetPathList = new ArrayList<>();
                            for (String part : String.valueOf(screenPathParam).split("/")) {
                                String trimmed = part.trim();
                                if (truth(trimmed)) targetPathList.add(trimmed);
                            }
                        }
                        // Without a usable screenPath, the URL's extra path segments are used. A
                        // non-List value becomes null through asStringList.
                        if (!truth(targetPathList) || targetPathList.isEmpty()) {
                            Object extra = getProperty(getProperty(sri(ec), "screenUrlInfo"), "extraPathNameList");
                            targetPathList = extra instanceof List<?> list ? (List<String>) list : asStringList(extra);
                        }
                        Object standardMenuList = invoke(sri(ec), "getMenuData", targetPathList);
                        if (standardMenuList != null) {
                            addAll(menuDataList, standardMenuList);
                            logger.info("Menu loaded from traditional method (" + menuDataList.size() + " items)");
                        }
                    } catch (Exception traditionalEx) {
                        logger.error("All menu loading methods failed, using emergency menu: " + traditionalEx.getMessage());
                        // If the traditional loading throws, the fixed three-entry emergency menu
                        // replaces whatever was collected.
                        menuDataList = getEmergencyMenu();
                        useFallback = true;
                        fallbackReason = "Emergency mode: " + traditionalEx.getMessage();
                    }
                }
            }

            Map<String, Object> homeLink = new LinkedHashMap<>();
            homeLink.put("title", "返回主页");
            homeLink.put("url", "/qapps/AppList");
            homeLink.put("image", "fa fa-home");
            homeLink.put("imageType", "icon");
            homeLink.put("priority", 0);
            List<Object> filtered = new ArrayList<>();
            // Drops any entry whose url or title matches the home link, so after the insert below
            // the home link appears once and first. For example, [A, home, B] becomes [home, A,
            // B].
            for (Object item : menuDataList) {
                Object url = getProperty(item, "url");
                Object title = getProperty(item, "title");
                if (!"/qapps/AppList".equals(url) && !"返回主页".equals(title)) filtered.add(item);
            }
            menuDataList = filtered;
            menuDataList.add(0, homeLink);

            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("source", useFallback ? "fallback" : "registry");
            metadata.put("fallbackReason", fallbackReason);
            // The count includes the inserted home link.
            metadata.put("itemCount", menuDataList.size());
            metadata.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date()));
            metadata.put("version", "2.0-decoupled");
            Map<String, Object> responseData = new LinkedHashMap<>();
            responseData.put("menuData", menuDataList);
            responseData.put("metadata", metadata);
            // Only a registry-sourced menu is cached. The cache put method is found by name and
            // four parameters, and is called with cache name, key, list and 3600.
            if (!useFallback && menuDataList.size() > 0) {
                try {
                    Object cache = ec.getCache();
                    Method put = findMethod(cache.getClass(), "put", 4);
                    if (put == null) throw new NoSuchMethodException("put");
                    put.invoke(cache, "MenuRegistry", "LastKnownGood", menuDataList, 3600);
                } catch (Exception cacheEx) {
                    // rootMessage unwraps the reflective wrapper so the log shows the cache's own
                    // error message.
                    logger.warn("Failed to cache menu data: " + rootMessage(cacheEx));
                }
            }
            ec.getWeb().sendJsonResponse(responseData);
        } catch (Exception e) {
            logger.error("Critical error in menuData transition: " + e.getMessage(), e);
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("source", "emergency");
            metadata.put("fallbackReason", "Critical error: " + e.getMessage());
            metadata.put("itemCount", 3);
            metadata.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date()));
            metadata.put("version", "2.0-emergency");
            Map<String, Object> emergencyResponse = new LinkedHashMap<>();
            emergencyResponse.put("menuData", getEmergencyMenu());
            emergencyResponse.put("metadata", metadata);
            ec.getWeb().sendJsonResponse(emergencyResponse);
        }
    }

    // 紧急菜单生成方法
    private static List<Object> getEmergencyMenu() {
        // Builds a new list on each call, so callers may change it freely.
        List<Object> menu = new ArrayList<>();
        menu.add(mapOf("title", "返回首页", "url", "/qapps/AppList", "image", "fa fa-home", "imageType", "icon"));
        menu.add(mapOf("title", "系统帮助", "url", "/qapps/help", "image", "fa fa-question-circle", "imageType", "icon"));
        menu.add(mapOf("title", "安全退出", "url", "/Login/logout", "image", "fa fa-sign-out-alt", "imageType", "icon"));
        return menu;
    }

    /**
     * Arguments alternate key and value and must be even in number. Keys are stringified, and
     * insertion order is kept.
     */
    private static Map<String, Object> mapOf(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put(String.valueOf(pairs[i]), pairs[i + 1]);
        return out;
    }

    /**
     * Copies elements from a Collection or an array. Null and any other type add nothing.
     */
    private static void addAll(List<Object> target, Object source) {
        if (source instanceof Collection<?> collection) {
            target.addAll(collection);
        } else if (source != null && source.getClass().isArray()) {
            int n = Array.getLength(source);
            for (int i = 0; i < n; i++) target.add(Array.get(source, i));
        }
    }

    /**
     * Booleans pass through and null or blank is false. Otherwise only "false", "n", "no" (any
     * case) and "0" are false. For example, "yes" and "1" are true.
     */
    private static boolean booleanFlag(Object value) {
        if (value instanceof Boolean b) return b;
        if (value == null) return false;
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) return false;
        return !"false".equalsIgnoreCase(text) && !"n".equalsIgnoreCase(text) && !"no".equalsIgnoreCase(text) && !"0".equals(text);
    }

    /**
     * Only a List is converted, each item through String.valueOf with nulls kept. Any other value
     * gives null.
     */
    private static List<String> asStringList(Object value) {
        if (value == null) return null;
        if (value instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object item : list) out.add(item == null ? null : String.valueOf(item));
            return out;
        }
        return null;
    }

    /**
     * Uses the implementation class directly when possible, and otherwise calls internalLoginUser
     * by reflection, which throws if no such method exists.
     */
    private static void internalLogin(ExecutionContext ec, String username) {
        Object user = ec.getUser();
        if (user instanceof UserFacadeImpl impl) impl.internalLoginUser(username);
        else invoke(user, "internalLoginUser", username);
    }

    /**
     * Same dispatch as internalLogin, for saving the last screen info on the web facade.
     */
    private static void saveScreenLastInfo(WebFacade web, String path, Map<?, ?> params) {
        if (web instanceof WebFacadeImpl impl) impl.saveScreenLastInfo(path, params);
        else invoke(web, "saveScreenLastInfo", path, params);
    }

    /**
     * Returns the first cookie with the exact name. A null cookie array, as when the request has
     * no cookies, gives null.
     */
    private static Cookie findCookie(Cookie[] cookies, String name) {
        if (cookies == null) return null;
        for (Cookie cookie : cookies) {
            if (cookie != null && name.equals(cookie.getName())) return cookie;
        }
        return null;
    }

    /**
     * The render object under context key "sri". It is null when absent, and getProperty and
     * invoke then return null instead of throwing.
     */
    private static Object sri(ExecutionContext ec) {
        return ec.getContext().get("sri");
    }

    private static LoggerFacade logger(ExecutionContext ec) {
        Object bound = ec.getContext().get("logger");
        // A logger bound in the context takes precedence over the execution context's own logger.
        return bound instanceof LoggerFacade facade ? facade : ec.getLogger();
    }

    /**
     * Loose truthiness: null, false, empty text, collections, maps and arrays, and numbers equal
     * to 0, are false. Anything else is true. For example, 0.0 is false but the string "0" is
     * true.
     */
    private static boolean truth(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean b) return b;
        if (value instanceof CharSequence cs) return cs.length() > 0;
        if (value instanceof Collection<?> c) return !c.isEmpty();
        if (value instanceof Map<?, ?> m) return !m.isEmpty();
        if (value.getClass().isArray()) return Array.getLength(value) > 0;
        if (value instanceof Number n) return n.doubleValue() != 0d;
        return true;
    }

    /**
     * Because it uses truth, zero and empty values are replaced as well as null. For example,
     * elvis(0, 3600) gives 3600.
     */
    private static Object elvis(Object value, Object fallback) {
        return truth(value) ? value : fallback;
    }

    /**
     * Compares string forms, so 42L and "42" are equal, while null equals only null.
     */
    private static boolean eq(Object left, Object right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return String.valueOf(left).equals(String.valueOf(right));
    }

    /**
     * Non-text values need a zero-argument length method, or invoke throws. The String.valueOf
     * fallback runs only when that method returns a non-Number.
     */
    private static int length(Object value) {
        if (value instanceof CharSequence cs) return cs.length();
        Object result = invoke(value, "length");
        return result instanceof Number n ? n.intValue() : String.valueOf(value).length();
    }

    /**
     * Numbers are truncated with intValue, so 3600.9 gives 3600. Text is parsed strictly, so " 10"
     * with a space falls back.
     */
    private static int asInt(Object value, int fallback) {
        if (value instanceof Number n) return n.intValue();
        if (value instanceof CharSequence cs) {
            try { return Integer.parseInt(cs.toString()); } catch (NumberFormatException ignored) { return fallback; }
        }
        return fallback;
    }

    /**
     * Non-numeric text throws NumberFormatException. In prepareQapps that is caught by the
     * surrounding try.
     */
    private static double toDouble(Object value) {
        if (value instanceof Number n) return n.doubleValue();
        return Double.parseDouble(String.valueOf(value));
    }

    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        return null;
    }

    /**
     * Null becomes the text "null". A Collection is joined with the separator, for example [apps,
     * x] gives "apps/x". Other values need a join(String) method, found reflectively.
     */
    private static String join(Object list, String sep) {
        if (list == null) return "null";
        if (list instanceof Collection<?> collection) {
            StringBuilder out = new StringBuilder();
            boolean first = true;
            for (Object item : collection) {
                if (!first) out.append(sep);
                first = false;
                out.append(item);
            }
            return out.toString();
        }
        Object result = invoke(list, "join", sep);
        return result == null ? String.valueOf(list) : String.valueOf(result);
    }

    /**
     * All values are written as JSON strings. For example, {a=1, b=null} gives {"a":"1","b":""}.
     */
    private static String jsonObject(Map<String, Object> map) {
        StringBuilder out = new StringBuilder();
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) out.append(',');
            first = false;
            out.append(jsonString(e.getKey())).append(':').append(jsonString(e.getValue()));
        }
        return out.append('}').toString();
    }

    /**
     * Only the double quote, backslash, newline, carriage return and tab are escaped. Every other
     * character is copied as is.
     */
    private static String jsonString(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        StringBuilder out = new StringBuilder();
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * Unwraps one level of InvocationTargetException, which the reflective Method.invoke in
     * sendQappsMenuData adds around the cache's own exception.
     */
    private static String rootMessage(Throwable error) {
        Throwable cur = error;
        if (cur instanceof InvocationTargetException ite && ite.getCause() != null) cur = ite.getCause();
        return cur.getMessage();
    }

    /**
     * Lookup order is Map key, EntityValue field, getX(), isX(), then a declared field up the
     * superclass chain, else null. For example, "menuImage" tries getMenuImage first. The name
     * must be non-empty.
     */
    private static Object getProperty(Object target, String name) {
        if (target == null) return null;
        if (target instanceof Map<?, ?> map) return map.get(name);
        if (target instanceof EntityValue entity) return entity.get(name);
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter = findMethod(target.getClass(), "get" + cap, 0);
        if (getter == null) getter = findMethod(target.getClass(), "is" + cap, 0);
        if (getter != null) return invokeMethod(getter, target);
        Field field = findField(target.getClass(), name);
        if (field != null) {
            try {
                field.setAccessible(true);
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    private static Object invoke(Object target, String name, Object... args) {
        if (target == null) return null;
        // Methods are matched by name and argument count only. The first one found is used,
        // without checking parameter types.
        Method method = findMethod(target.getClass(), name, args.length);
        if (method == null) throw new RuntimeException("No signature of method: " + target.getClass().getName() + "." + name);
        return invokeMethod(method, target, args);
    }

    /**
     * Exceptions thrown by the target are unwrapped: runtime exceptions and errors are rethrown as
     * they are, and checked ones are wrapped in RuntimeException.
     */
    private static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            if (cause instanceof IOException io) throw new RuntimeException(io);
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches each class's declared methods, including private ones, then its interfaces
     * recursively, then moves to the superclass.
     */
    private static Method findMethod(Class<?> type, String name, int argc) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            for (Method method : cur.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argc) return method;
            }
            for (Class<?> it : cur.getInterfaces()) {
                Method found = findMethod(it, name, argc);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks only the superclass chain, so constants declared in interfaces are not found.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            try { return cur.getDeclaredField(name); } catch (NoSuchFieldException ignored) {}
        }
        return null;
    }
}
