/*
 * Loads and caches screen definitions by location, picks the root screen a webapp uses, and
 * answers per-render-mode questions from the conf's screen-facade/screen-output elements, falling
 * back to built-in values. Screen definitions and compiled FreeMarker templates are each built
 * once per key in concurrent maps and shared by every caller. The components root is a screen made
 * in memory, whose subscreens are gathered from each component's screen directory. Form lookups go
 * through the cached screen definition and return a newly expanded form node on every call.
 */
package org.cyrono.impl.screen;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.cyrono.impl.context.ExecutionContextFactoryImpl;
import org.cyrono.resource.ResourceReference;
import org.cyrono.screen.ScreenFacade;
import org.cyrono.screen.ScreenRender;
import org.cyrono.util.MNode;

import freemarker.template.Configuration;
import freemarker.template.Template;

/**
 * Screen definitions (XML files with root {@code <screen>} under each component's {@code screen/} directory),
 * the render mode facts (text or binary, MIME type, FreeMarker template) and the factory of screen renders.
 */
public class ScreenFacadeImpl implements ScreenFacade {
    /** Location of the root screen used when the conf names none: its subscreens are the components' screen/*.xml files. */
    public static final String COMPONENTS_ROOT_LOCATION = "components-root";

    protected final ExecutionContextFactoryImpl ecfi;
    /**
     * Filled lazily by getScreenDefinition. Nothing in this class removes entries, so a screen
     * file edited after its first load is not read again.
     */
    protected final Map<String, ScreenDefinition> screenByLocation = new ConcurrentHashMap<>();
    /**
     * Keyed by render mode, with a null mode already mapped to html.
     */
    protected final Map<String, Template> templateByMode = new ConcurrentHashMap<>();
    protected final Configuration ftlConfig;

    public ScreenFacadeImpl(ExecutionContextFactoryImpl ecfi) {
        this.ecfi = ecfi;
        ftlConfig = new Configuration(Configuration.VERSION_2_3_33);
        ftlConfig.setDefaultEncoding("UTF-8");
    }

    @Override
    public ScreenRender makeRender() { return new ScreenRenderImpl(this); }

    /** The screen at the location; throws IllegalArgumentException when there is no screen there. */
    public ScreenDefinition getScreenDefinition(String location) {
        if (location == null || location.isEmpty()) throw new IllegalArgumentException("No screen location given");
        // computeIfAbsent loads each location once. If loading throws, nothing is cached and the
        // next call tries again.
        return screenByLocation.computeIfAbsent(location, this::loadScreenDefinition);
    }

    private ScreenDefinition loadScreenDefinition(String location) {
        if (COMPONENTS_ROOT_LOCATION.equals(location)) {
            // The root made here does not require authentication. Its location has no .xml suffix,
            // so ScreenDefinition adds no directory subscreens for it.
            MNode rootNode = new MNode("screen", Map.of("require-authentication", "false"));
            MNode subscreensNode = rootNode.append("subscreens", null);
            // Components are scanned in the iteration order of getComponentBaseLocations, and
            // components without a screen directory are skipped.
            for (String componentLocation : ecfi.getComponentBaseLocations().values()) {
                ResourceReference dirRef = ecfi.resourceFacade.getLocationReference(componentLocation + "/screen");
                if (dirRef == null || !dirRef.getExists() || !dirRef.isDirectory()) continue;
                List<ResourceReference> entries = new ArrayList<>(dirRef.getDirectoryEntries());
                entries.sort((a, b) -> a.getFileName().compareTo(b.getFileName()));
                for (ResourceReference entry : entries) {
                    String fileName = entry.getFileName();
                    if (!entry.isFile() || !fileName.endsWith(".xml")) continue;
                    String name = fileName.substring(0, fileName.length() - 4);
                    // the first component with a screen of a name keeps it
                    if (subscreensNode.children("subscreens-item").stream().anyMatch(n -> name.equals(n.attribute("name")))) continue;
                    subscreensNode.append("subscreens-item", Map.of("name", name, "location", entry.getLocation()));
                }
            }
            return new ScreenDefinition(this, rootNode, location);
        }
        ResourceReference ref = ecfi.resourceFacade.getLocationReference(location);
        // A missing resource or a directory is an error, unlike the components root, which needs
        // no file.
        if (ref == null || !ref.getExists() || !ref.isFile()) throw new IllegalArgumentException("Screen not found at " + location);
        MNode screenNode = MNode.parse(ref);
        if (screenNode == null || !"screen".equals(screenNode.getName()))
            throw new IllegalArgumentException("No screen definition (root element screen) at " + location);
        return new ScreenDefinition(this, screenNode, location);
    }

    /**
     * The root screen location of the webapp for the host: the first {@code webapp-list/webapp[@name]/root-screen}
     * of the conf whose host pattern (a regular expression; none matches any host) matches, else the components root.
     */
    public String getRootScreenLocation(String webappName, String host) {
        MNode webappList = ecfi.getConfXmlRoot().first("webapp-list");
        if (webappList != null) for (MNode webapp : webappList.children("webapp")) {
            // A null webappName matches every webapp; otherwise only webapp elements with exactly
            // that name are considered.
            if (webappName != null && !webappName.equals(webapp.attribute("name"))) continue;
            for (MNode rootScreen : webapp.children("root-screen")) {
                String hostPattern = rootScreen.attribute("host");
                // String.matches must match the whole host, so the pattern admin.* accepts admin2
                // but not myadmin. A null host only matches root-screen elements that have no host
                // pattern.
                if (hostPattern == null || hostPattern.isEmpty() || (host != null && host.matches(hostPattern)))
                    return rootScreen.attribute("location");
            }
        }
        // Reached when the conf has no webapp-list or no root-screen fits.
        return COMPONENTS_ROOT_LOCATION;
    }

    /** The form node for "screenLocation#formName", with its auto-fields expanded; null if the screen has no such form. */
    public MNode getFormNode(String formLocation) {
        if (formLocation == null || !formLocation.contains("#")) throw new IllegalArgumentException("Form location must be screen location#form name: " + formLocation);
        // Splitting at the last # means a/Foo.xml#EditItem gives screen a/Foo.xml and form
        // EditItem. An unknown screen throws from getScreenDefinition, while an unknown form gives
        // null.
        int hashIdx = formLocation.lastIndexOf('#');
        ScreenForm form = getScreenDefinition(formLocation.substring(0, hashIdx)).getForm(formLocation.substring(hashIdx + 1));
        return form == null ? null : form.getAutoCleanedNode();
    }

    /** Every render mode is text except pdf and xlsx, which are written as bytes. */
    public boolean isRenderModeText(String renderMode) {
        MNode outputNode = getOutputNode(renderMode);
        // A screen-output is-text attribute overrides the default, and any value other than "true"
        // makes the mode binary.
        if (outputNode != null && outputNode.attribute("is-text") != null) return "true".equals(outputNode.attribute("is-text"));
        return !"pdf".equals(renderMode) && !"xlsx".equals(renderMode);
    }

    public String getMimeTypeByMode(String renderMode) {
        MNode outputNode = getOutputNode(renderMode);
        // A mime-type in the conf wins over the built-in table.
        if (outputNode != null && outputNode.attribute("mime-type") != null) return outputNode.attribute("mime-type");
        if (renderMode == null) return "text/html";
        return switch (renderMode) {
            case "html", "vuet", "qvt" -> "text/html";
            case "text" -> "text/plain";
            case "csv" -> "text/csv";
            case "xml" -> "text/xml";
            case "xsl-fo" -> "text/xml";
            case "json" -> "application/json";
            case "pdf" -> "application/pdf";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            // Unknown modes map to text/ plus the mode, so md gives text/md.
            default -> "text/" + renderMode;
        };
    }

    /** The conf's {@code screen-facade/screen-output[@type=renderMode]}, or null. */
    protected MNode getOutputNode(String renderMode) {
        MNode sfNode = ecfi.getConfXmlRoot().first("screen-facade");
        if (sfNode == null) return null;
        // Because of Objects.equals, a null renderMode matches a screen-output with no type
        // attribute. The first matching element wins.
        for (MNode outputNode : sfNode.children("screen-output")) if (Objects.equals(outputNode.attribute("type"), renderMode)) return outputNode;
        return null;
    }

    /**
     * The FreeMarker template that writes the widgets of a screen in the render mode: the conf's
     * screen-output@macro-template-location when given, else the built-in one of the mode.
     */
    public Template getTemplateByMode(String renderMode) {
        // A null mode is treated as html, so it shares the html cache entry.
        String mode = renderMode == null ? "html" : renderMode;
        // The conf lookup and compilation run once per mode. A failure throws out of
        // computeIfAbsent and leaves no entry behind.
        return templateByMode.computeIfAbsent(mode, m -> {
            MNode outputNode = getOutputNode(m);
            String templateLocation = outputNode == null ? null : outputNode.attribute("macro-template-location");
            // A macro-template-location in the conf takes precedence over ScreenTemplates.forMode.
            String templateText = templateLocation != null ? ecfi.resourceFacade.getLocationText(templateLocation, false)
                    : ScreenTemplates.forMode(m);
            // Thrown when neither source gives any text, for example for an unknown mode with no
            // template in the conf.
            if (templateText == null) throw new IllegalArgumentException("No screen template for render mode " + m);
            try {
                return new Template("screen-" + m, new StringReader(templateText), ftlConfig);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Error reading screen template for render mode " + m, e);
            }
        });
    }
}
