/*
 * Drives one screen render. The builder-style setters collect the webapp, root location, path,
 * render mode, base link URL and standalone flag, and they must run before render; webappName must
 * be set before rootScreenFromHost, which reads it at once. render resolves the path into a
 * ScreenUrlInfo, checks the user, and runs actions and then widgets inside one pushed context
 * frame. Widget templates call back into the public helpers here (expand, renderSubscreen, and the
 * form, menu and CSV helpers). These helpers share state: the writer, screenUrlInfo,
 * activeScreenDef and renderIndex, which renderSubscreen advances each time a subscreens-active
 * widget is reached.
 */
package org.cyrono.impl.screen;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.cyrono.BaseArtifactException;
import org.cyrono.context.WebFacade;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.actions.XmlAction;
import org.cyrono.impl.context.ExecutionContextImpl;
import org.cyrono.screen.ScreenRender;
import org.cyrono.util.ContextStack;
import org.cyrono.util.MNode;

import freemarker.template.Template;

/**
 * Renders one screen path of a root screen in a render mode. The actions of every screen of the path run first,
 * parents first (with this render in the context as "sri"); a path that ends in a transition runs the actions of
 * the screens above the transition's screen, then the transition's actions, and writes nothing else. Otherwise the
 * widgets of the first rendered screen are written through the FreeMarker template of the render mode, and each
 * {@code subscreens-active} widget writes the next screen of the path. The first rendered screen is the root, or the last screen of the path with lastStandalone
 * "true", or the deepest screen marked standalone.
 */
public class ScreenRenderImpl implements ScreenRender {
    /**
     * One widget renderer is shared by every render instance because the field is static;
     * getScreenWidgetRender hands it out.
     */
    private static final ScreenWidgetRender widgetRender = new ScreenWidgetRenderFtl();

    protected final ScreenFacadeImpl sfi;
    /**
     * The execution context is taken from the facade's factory when the render is built, and its
     * context stack, user, web and resource facades serve every later step.
     */
    final ExecutionContextImpl ec;
    protected String webappName;
    protected String rootScreenLocation;
    protected String screenPath;
    protected String renderMode = "html";
    protected String baseLinkUrl = "";
    /**
     * Only the exact string "true" makes the last screen of the path the first one rendered; any
     * other value, null included, falls back to the standalone search in doRender.
     */
    protected String lastStandalone;

    protected Writer writer;
    protected ScreenDefinition rootScreenDef;
    /**
     * Holds the screen whose actions or widgets run now. renderSubscreen saves and restores it
     * around each nested screen, and expand and formFields read it.
     */
    protected ScreenDefinition activeScreenDef;
    protected ScreenUrlInfo screenUrlInfo;
    /**
     * Index into the screen path list of the next screen that renderSubscreen writes; doRender
     * sets its starting value.
     */
    protected int renderIndex;
    /**
     * Set by sendRedirectAndStopRender; doRender checks it after each screen's actions.
     */
    protected boolean stopRender;

    public ScreenRenderImpl(ScreenFacadeImpl sfi) {
        this.sfi = sfi;
        this.ec = sfi.ecfi.getEci();
    }

    @Override public ScreenRender webappName(String webappName) { this.webappName = webappName; return this; }
    @Override public ScreenRender rootScreenFromHost(String host) {
        // Resolves the location at once with the current webappName, so getRootScreenDef later
        // skips its own host lookup.
        this.rootScreenLocation = sfi.getRootScreenLocation(webappName, host);
        return this;
    }
    @Override public ScreenRender screenPath(String screenPath) { this.screenPath = screenPath; return this; }
    @Override public ScreenRender renderMode(String renderMode) {
        // Null or empty falls back to "html", so getRenderMode and getTemplate never see a null
        // mode.
        this.renderMode = renderMode == null || renderMode.isEmpty() ? "html" : renderMode;
        return this;
    }
    /**
     * Null becomes "" so URLs built by prefixing it never start with "null".
     */
    @Override public ScreenRender baseLinkUrl(String baseLinkUrl) { this.baseLinkUrl = baseLinkUrl == null ? "" : baseLinkUrl; return this; }
    @Override public ScreenRender lastStandalone(String lastStandalone) { this.lastStandalone = lastStandalone; return this; }

    @Override
    public void render(OutputStream os) {
        // UTF-8 is used regardless of the platform default. The writer is flushed but never
        // closed, so the caller keeps ownership of the stream.
        writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        doRender();
        try {
            // The flush is needed because OutputStreamWriter buffers; without it the tail of the
            // output could stay unwritten.
            writer.flush();
        } catch (IOException e) {
            throw new BaseArtifactException("Error writing screen " + screenPath + ": " + e);
        }
    }

    @Override
    public String render() {
        // A fresh StringWriter per call collects the whole output as the returned string.
        writer = new StringWriter();
        doRender();
        return writer.toString();
    }

    protected void doRender() {
        // The path is resolved before the permission check, so the check also covers any default
        // subscreens that the path leads to.
        screenUrlInfo = new ScreenUrlInfo(sfi, getRootScreenDef(), splitPath(screenPath));
        // Any non-empty user id passes. With no user, a single screen on the path that requires
        // authentication rejects the whole render.
        if (!screenUrlInfo.isPermitted(ec.getUser().getUserId()))
            throw new BaseArtifactException("User must be logged in to view screen " + screenPath);
        ContextStack cs = ec.contextStack;
        // Everything put into the context below lives in this frame and is removed by the pop in
        // finally, even when actions throw or the render stops early.
        cs.push();
        try {
            cs.put("sri", this);
            // These are ordered sets, so a script or stylesheet added twice by different widgets
            // is kept once, in first-added order.
            cs.put("html_scripts", new LinkedHashSet<>());
            cs.put("html_stylesheets", new LinkedHashSet<>());
            cs.put("footer_scripts", new LinkedHashSet<>());
            List<ScreenDefinition> defs = screenUrlInfo.getScreenPathDefList();
            String transitionName = screenUrlInfo.getTargetTransitionName();
            // Actions run parents first. activeScreenDef follows the loop, so anything reading
            // getActiveScreenDef during actions sees the running screen.
            for (ScreenDefinition sd : defs) {
                activeScreenDef = sd;
                // a transition runs instead of the actions of its own screen
                if (sd.getActions() != null && (transitionName == null || sd != screenUrlInfo.getTargetScreen())) sd.getActions().run(ec);
                // Returning here still pops the frame in finally. Because nothing has been written
                // yet, a redirect from any screen's actions ends the render with no output.
                if (stopRender) return;
            }

            // After the loop, activeScreenDef is the last screen of the path. That is the
            // transition's screen, because ScreenUrlInfo adds no default subscreens when a
            // transition is named.
            if (transitionName != null) {
                MNode transActions = activeScreenDef.getTransition(transitionName).first("actions");
                if (transActions != null)
                    new XmlAction(sfi.ecfi, transActions, activeScreenDef.getLocation() + ".transition." + transitionName).run(ec);
                // A transition writes nothing: the whole widget phase below is skipped.
                return;
            }

            // Example: defs [root, A, B] with only A standalone gives 1, so A's widgets come first
            // and root's are skipped. lastStandalone "true" gives 2, and with no standalone screen
            // the index stays 0.
            renderIndex = 0;
            if ("true".equals(lastStandalone)) renderIndex = defs.size() - 1;
            else for (int i = defs.size() - 1; i > 0; i--) if (defs.get(i).isStandalone()) { renderIndex = i; break; }

            boolean xslFo = "xsl-fo".equals(renderMode);
            // The FO root, page master and flow open before any widget and close after, so the FO
            // widget template writes only flow content.
            if (xslFo) writeFoPrologue();
            renderSubscreen();
            if (xslFo) write("</fo:flow></fo:page-sequence></fo:root>\n");
        } finally {
            cs.pop();
        }
    }

    private void writeFoPrologue() {
        Object layoutMaster = ec.contextStack.get("layoutMaster");
        // layoutMaster is looked up after all actions have run, so a screen action can choose it;
        // when absent, letter-portrait is used.
        String masterName = layoutMaster == null ? "letter-portrait" : layoutMaster.toString();
        // Any master name containing "landscape" gives an 11in wide by 8.5in high page; otherwise
        // the page is 8.5in by 11in. Both use half-inch margins.
        boolean landscape = masterName.contains("landscape");
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
                + "<fo:layout-master-set><fo:simple-page-master master-name=\"" + masterName + "\" page-width=\""
                + (landscape ? "11in" : "8.5in") + "\" page-height=\"" + (landscape ? "8.5in" : "11in")
                + "\" margin=\"0.5in\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
                + "<fo:page-sequence master-reference=\"" + masterName + "\"><fo:flow flow-name=\"xsl-region-body\">\n");
    }

    /** Writes the next screen of the path (nothing once the path is done); returns "" for use in templates. */
    public String renderSubscreen() {
        List<ScreenDefinition> defs = screenUrlInfo.getScreenPathDefList();
        // Once every screen of the path has been written, further subscreens-active widgets write
        // nothing.
        if (renderIndex >= defs.size()) return "";
        // renderIndex advances before the widgets render, so a subscreens-active widget inside
        // them picks the next deeper screen.
        ScreenDefinition sd = defs.get(renderIndex++);
        ScreenDefinition parentActive = activeScreenDef;
        activeScreenDef = sd;
        // Each screen gets its own context frame, so values set while writing one screen do not
        // reach its parent.
        ec.contextStack.push();
        try {
            // A screen without widgets passes straight through to the next screen, so the path is
            // not cut off there.
            if (sd.getWidgets() != null) sd.getWidgets().render(this);
            else renderSubscreen();
        } finally {
            ec.contextStack.pop();
            // Restoring the parent means widgets after a nested subscreens-active expand against
            // the parent's location again.
            activeScreenDef = parentActive;
        }
        // Returning "" lets a template write ${sri.renderSubscreen()} without inserting any text
        // of its own.
        return "";
    }

    /**
     * Wraps IOException in BaseArtifactException naming the screen path, as render(OutputStream)
     * does for its flush.
     */
    private void write(String text) {
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new BaseArtifactException("Error writing screen " + screenPath + ": " + e);
        }
    }

    private static List<String> splitPath(String path) {
        List<String> names = new ArrayList<>();
        // Empty segments are dropped: "/apps//orders/" gives [apps, orders], and null gives an
        // empty list.
        if (path != null) for (String name : path.split("/")) if (!name.isEmpty()) names.add(name);
        return names;
    }

    public ScreenDefinition getRootScreenDef() {
        // The definition is resolved once and cached, so later renders, URL builds and menus reuse
        // it.
        if (rootScreenDef == null) {
            if (rootScreenLocation == null) {
                // Outside a web request getWeb may be null, and a null host is then passed on.
                WebFacade web = ec.getWeb();
                rootScreenLocation = sfi.getRootScreenLocation(webappName, web == null ? null : web.getHostName(false));
            }
            rootScreenDef = sfi.getScreenDefinition(rootScreenLocation);
        }
        return rootScreenDef;
    }

    /** The screen whose actions run or whose widgets are written right now. */
    public ScreenDefinition getActiveScreenDef() { return activeScreenDef; }
    public ScreenUrlInfo getScreenUrlInfo() { return screenUrlInfo; }
    public Writer getWriter() { return writer; }
    /**
     * The template is fetched from the facade by render mode on every call.
     */
    public Template getTemplate() { return sfi.getTemplateByMode(renderMode); }
    public ScreenWidgetRender getScreenWidgetRender() { return widgetRender; }
    public String getRenderMode() { return renderMode; }

    /**
     * The URL of a screen path: one starting with "/" is from the root screen, any other is relative to the
     * screens of the path being rendered ("." and ".." allowed).
     */
    public ScreenUrlInfo.UrlInstance buildUrl(String path) {
        List<String> names = new ArrayList<>();
        // A null or relative path starts from the current screen names (without transition or
        // extra path); an absolute path starts empty.
        if (path == null || !path.startsWith("/")) {
            if (screenUrlInfo != null) names.addAll(screenUrlInfo.getScreenPathNameList());
        }
        for (String name : splitPath(path)) {
            // Example: current [apps, orders] with "../customers/./find" gives [apps, customers,
            // find]. A ".." at the root is ignored.
            if ("..".equals(name)) { if (!names.isEmpty()) names.remove(names.size() - 1); }
            else if (!".".equals(name)) names.add(name);
        }
        ScreenUrlInfo sui = new ScreenUrlInfo(sfi, getRootScreenDef(), names);
        // The URL joins the names as given, not as resolved, so default subscreens that the new
        // ScreenUrlInfo adds do not appear in it.
        String urlPath = "/" + String.join("/", names);
        // The link's permission is checked later, against the user id captured here.
        return new ScreenUrlInfo.UrlInstance(sui, urlPath, baseLinkUrl + urlPath, ec.getUser().getUserId());
    }

    /** Redirects the web response (when there is one) to the url and renders nothing more. */
    public void sendRedirectAndStopRender(String redirectUrl) {
        // The flag is set first so the render stops even when there is no web response to
        // redirect; outside a web request only the stop takes effect.
        stopRender = true;
        WebFacade web = ec.getWeb();
        if (web == null || web.getResponse() == null) return;
        try {
            web.getResponse().sendRedirect(redirectUrl);
        } catch (IOException e) {
            throw new BaseArtifactException("Error redirecting to " + redirectUrl + ": " + e);
        }
    }

    /**
     * One menu map (title, path, url, image, imageType, subscreens) for the root and each screen of the path; the
     * subscreens are the menu subscreens the user may open (name, title, path, url, image, imageType, active).
     */
    public List<Map<String, Object>> getMenuData(List<String> pathNameList) {
        // A null name list resolves to the root alone and gives a single menu map.
        ScreenUrlInfo sui = new ScreenUrlInfo(sfi, getRootScreenDef(), pathNameList == null ? List.of() : pathNameList);
        List<ScreenDefinition> defs = sui.getScreenPathDefList();
        List<String> names = sui.getScreenPathNameList();
        List<Map<String, Object>> menuDataList = new ArrayList<>();
        String path = "";
        String title = "";
        for (int i = 0; i < defs.size(); i++) {
            ScreenDefinition sd = defs.get(i);
            // The title and path of screen i come from its parent's subscreens item, and the root
            // keeps an empty title and path. Example: names [apps, orders] give paths "/", "/apps"
            // and "/apps/orders" for the three maps.
            if (i > 0) {
                // The item is found because ScreenUrlInfo resolved this same name through the same
                // lookup.
                ScreenDefinition.SubscreensItem item = defs.get(i - 1).getSubscreensItem(names.get(i - 1));
                path = path + "/" + names.get(i - 1);
                title = expand(item.menuTitle);
            }
            List<Map<String, Object>> subscreens = new ArrayList<>();
            for (ScreenDefinition.SubscreensItem item : sd.getMenuSubscreensItems()) {
                // The path starts with "/" (or is "" at the root, giving "/name"), so buildUrl
                // treats it as absolute, independent of the screen being rendered.
                ScreenUrlInfo.UrlInstance ui = buildUrl(path + "/" + item.name);
                // Subscreens the current user may not open are left out entirely.
                if (!ui.isPermitted()) continue;
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put("name", item.name);
                sub.put("title", expand(item.menuTitle));
                sub.put("path", ui.path);
                sub.put("url", ui.url);
                sub.put("image", ui.sui.menuImage);
                sub.put("imageType", ui.sui.menuImageType);
                // active marks the item whose name is the next name of the path. The last screen
                // has no next name, so none of its items is active.
                sub.put("active", i < names.size() && item.name.equals(names.get(i)));
                subscreens.add(sub);
            }
            Map<String, Object> menu = new LinkedHashMap<>();
            menu.put("title", title);
            menu.put("path", path.isEmpty() ? "/" : path);
            menu.put("url", baseLinkUrl + (path.isEmpty() ? "/" : path));
            menu.put("image", sd.getScreenNode().attribute("menu-image"));
            menu.put("imageType", sd.getScreenNode().attribute("menu-image-type"));
            menu.put("subscreens", subscreens);
            menuDataList.add(menu);
        }
        return menuDataList;
    }

    /**
     * The resourceValue of each cyrono.screen.ScreenThemeResource of the user's theme (preference "screen.theme")
     * with the resource type, by sequenceNum; empty when the user has no theme or themes are not defined.
     */
    public List<String> getThemeValues(String resourceTypeEnumId) {
        List<String> values = new ArrayList<>();
        // The theme comes from a per-user preference, so different users can get different
        // resources.
        String screenThemeId = ec.getUser().getPreference("screen.theme");
        if (screenThemeId == null || screenThemeId.isEmpty()
                || !ec.getEntityFacade().isEntityDefined("cyrono.screen.ScreenThemeResource")) return values;
        for (EntityValue ev : ec.getEntity().find("cyrono.screen.ScreenThemeResource")
                .condition("screenThemeId", screenThemeId).condition("resourceTypeEnumId", resourceTypeEnumId)
                .orderBy("sequenceNum").list()) {
            Object value = ev.get("resourceValue");
            // Rows with a null resourceValue are skipped.
            if (value != null) values.add(value.toString());
        }
        return values;
    }

    // ========== used by the widget templates ==========

    /** The text with ${...} expanded against the context; "" for null. */
    public String expand(String text) {
        if (text == null || text.isEmpty()) return "";
        // Expansion uses the active screen's location, so inside a nested subscreen text resolves
        // against that screen; before any screen is active, null is passed.
        return ec.resourceFacade.expand(text, activeScreenDef == null ? null : activeScreenDef.getLocation());
    }

    /** The text children of a render-mode widget whose type (comma list, or "any") holds the render mode. */
    public String renderModeText(MNode renderModeNode) {
        StringBuilder out = new StringBuilder();
        for (MNode textNode : renderModeNode.children("text")) {
            String type = textNode.attribute("type");
            // The type is split on commas with surrounding spaces, so "html, text" matches text
            // mode. A missing or empty type, or "any", matches every mode.
            if (type != null && !type.isEmpty() && !"any".equals(type) && !Arrays.asList(type.split("\\s*,\\s*")).contains(renderMode)) continue;
            String location = textNode.attribute("location");
            // When a location is given it is used instead of the inline text.
            String text = location != null && !location.isEmpty() ? ec.resourceFacade.getLocationText(location, true) : textNode.getText();
            if (text == null) continue;
            // Only template="true" expands ${...}; other text is written verbatim and without
            // escaping.
            out.append("true".equals(textNode.attribute("template")) ? expand(text) : text);
        }
        return out.toString();
    }

    /** The field nodes of a form widget, with its auto-fields expanded. */
    public List<MNode> formFields(MNode formNode) {
        ScreenForm form = activeScreenDef == null ? null : activeScreenDef.getForm(formNode.attribute("name"));
        // The screen's parsed form is reused only when it was built from this exact node
        // (identity, not equality). Otherwise the node is parsed afresh against the active
        // screen's location.
        if (form == null || form.getFormNode() != formNode) form = new ScreenForm(sfi, formNode, activeScreenDef == null ? null : activeScreenDef.getLocation());
        return form.getAutoCleanedNode().children("field");
    }

    /** field@title, else the field name split into words ("orderId" gives "Order Id"). */
    public String fieldTitle(MNode fieldNode) {
        String title = fieldNode.attribute("title");
        // An explicit title is expanded; a title derived from the name is not.
        if (title != null && !title.isEmpty()) return expand(title);
        String name = fieldNode.attribute("name");
        StringBuilder sb = new StringBuilder();
        // Each uppercase letter after the first gets a space before it: "orderId" gives "Order Id"
        // and "shipURL" gives "Ship U R L".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i == 0) sb.append(Character.toUpperCase(c));
            else { if (Character.isUpperCase(c)) sb.append(' '); sb.append(c); }
        }
        return sb.toString();
    }

    /** The rows of a form-list: the list in the context named by form-list@list, each as field name to formatted value. */
    public List<Map<String, String>> formListRows(MNode formNode) {
        List<Map<String, String>> rows = new ArrayList<>();
        String listName = formNode.attribute("list");
        // The list attribute is evaluated as an expression, not looked up as a plain name.
        Object list = listName == null || listName.isEmpty() ? null : ec.resourceFacade.expression(listName, null);
        // A value that is not Iterable, including null, yields no rows.
        if (!(list instanceof Iterable<?> iterable)) return rows;
        List<MNode> fields = formFields(formNode);
        for (Object row : iterable) {
            // Rows that are not Maps are skipped silently.
            if (!(row instanceof Map<?, ?> rowMap)) continue;
            Map<String, String> formatted = new LinkedHashMap<>();
            // Keys follow field order, and a field missing from the row formats as "".
            for (MNode field : fields) formatted.put(field.attribute("name"), formatValue(rowMap.get(field.attribute("name"))));
            rows.add(formatted);
        }
        return rows;
    }

    /** The values of a form-single: the map in the context named by form-single@map (default fieldValues), else the context. */
    public Map<String, String> formSingleValues(MNode formNode) {
        String mapName = formNode.attribute("map");
        Object valuesObj = ec.resourceFacade.expression(mapName == null || mapName.isEmpty() ? "fieldValues" : mapName, null);
        // When the expression does not give a Map (an absent fieldValues included), values are
        // read from the whole context stack.
        Map<?, ?> values = valuesObj instanceof Map<?, ?> map ? map : ec.contextStack;
        Map<String, String> formatted = new LinkedHashMap<>();
        for (MNode field : formFields(formNode)) formatted.put(field.attribute("name"), formatValue(values.get(field.attribute("name"))));
        return formatted;
    }

    protected String formatValue(Object value) {
        if (value == null) return "";
        if (value instanceof String s) return s;
        // Strings pass through untouched; other values go through localized formatting with no
        // explicit format.
        return ec.getL10n().format(value, null);
    }

    /** A CSV cell: quoted (with doubled quotes) when it holds a comma, quote or line break. */
    public String csv(Object value) {
        String text = value == null ? "" : value.toString();
        // Example: a value containing a comma and quotes, such as say "hi", x, becomes "say
        // ""hi"", x" with enclosing quotes; text without those characters is returned unchanged.
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r"))
            return "\"" + text.replace("\"", "\"\"") + "\"";
        return text;
    }
}
