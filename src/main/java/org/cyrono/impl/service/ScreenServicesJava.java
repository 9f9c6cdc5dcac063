/*
 * Renders screens for scheduled delivery and stores the output through the shared service context
 * map, which every method reads its inputs from and writes its results back into.
 * renderScheduledScreen renders a screen path in a render mode, optionally as a logged-in user and
 * with saved form-list-find parameters, and packages the result as attachmentInfo holding a file
 * name, a content type, and either text or bytes. saveScheduledScreenAttachment reads that
 * attachmentInfo back from the context, so it needs the render step to have run first in the same
 * context. The small helpers smooth over loosely typed context values and build the output maps.
 */
package org.cyrono.impl.service;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.transform.stream.StreamSource;

import org.cyrono.context.ExecutionContext;
import org.cyrono.entity.EntityValue;
import org.cyrono.impl.context.UserFacadeImpl;
import org.cyrono.impl.screen.ScreenFacadeImpl;
import org.cyrono.impl.screen.ScreenForm;
import org.cyrono.resource.ResourceReference;
import org.cyrono.screen.ScreenRender;

/**
 * Screen related service implementations. Each method takes the {@link ExecutionContext} as its only argument and
 * reads/writes the service context map directly. Values pulled from the context are kept as raw {@link Object}s and
 * only stringified where the underlying API requires it.
 */
public final class ScreenServicesJava {

    private ScreenServicesJava() {}

    public static Map<String, Object> clearDbFormCache(ExecutionContext ec) {
        // The raw formId context value is the cache key, and the method has no outputs, so it
        // returns an empty map.
        ec.getCache().getCache("screen.form.db.node").remove(ec.getContext().get("formId"));
        return Map.of();
    }

    public static Map<String, Object> renderScheduledScreen(ExecutionContext ec) throws Exception {
        Map<String, Object> ctx = ec.getContext();
        Object renderMode = ctx.get("renderMode");
        Object screenPathObj = ctx.get("screenPath");
        String screenPath = screenPathObj == null ? null : String.valueOf(screenPathObj);
        Object formListFindId = ctx.get("formListFindId");
        Object userAccount = ctx.get("userAccount");
        Object webappName = ctx.get("webappName");
        Object webHostName = ctx.get("webHostName");
        Object screenScheduled = ctx.get("screenScheduled");
        Map<String, Object> attachmentInfo = null;

        // The xsl-fo mode is converted to PDF further down, so it gets a pdf extension, while
        // other modes use their own name as the extension, e.g. csv gives csv. A null mode becomes
        // the text "null" once it is concatenated into the filename.
        String extension = Objects.equals(renderMode, "xsl-fo") ? "pdf" :
                (renderMode == null ? null : String.valueOf(renderMode));
        // Keeps the text after the last slash, e.g. /apps/Report/Sales gives Sales. A path with no
        // slash yields index -1 + 1 = 0, which keeps the whole path.
        String lastPath = screenPath.substring(screenPath.lastIndexOf("/") + 1);
        // The filename takes the form Sales-<timestamp>.pdf, with the timestamp formatted as
        // yyyy-MM-dd-HH-mm.
        String filename = lastPath + "-" + ec.getL10n().format(ec.getUser().getNowTimestamp(), "yyyy-MM-dd-HH-mm") +
                "." + extension;
        // The subject template is read from a Map or EntityValue. The fallback below is used when
        // the expanded subject is null or empty.
        Object emailSubject = ec.getResource().expand((String) field(screenScheduled, "emailSubject"), null);
        if (!truth(emailSubject)) {
            emailSubject = "Scheduled Report " + lastPath + " " +
                    ec.getL10n().format(ec.getUser().getNowTimestamp(), null);
        }

        Map<String, Object> bodyParameters = new LinkedHashMap<>();
        bodyParameters.put("pageNoLimit", "true");
        bodyParameters.put("emailSubject", emailSubject);
        bodyParameters.put("title", emailSubject);
        bodyParameters.put("screenPath", screenPath);
        bodyParameters.put("webHostName", webHostName);

        // make the body parameters available at the top level of the context
        ctx.putAll(bodyParameters);

        // add parameters from formListFindId
        if (truth(formListFindId)) {
            // The stored parameters go into both the context and bodyParameters, and they
            // overwrite any earlier key with the same name, including those set above.
            Map flfParameters = ScreenForm.makeFormListFindParameters(String.valueOf(formListFindId), ec);
            ctx.putAll(flfParameters);
            // putAll in body parameters
            bodyParameters.putAll(flfParameters);
        }

        // if there was a userAccount, login before rendering the screen
        if (userAccount != null) {
            ((UserFacadeImpl) ec.getUser()).internalLoginUser((String) field(userAccount, "username"), false);
        }

        // The root screen is chosen from webHostName, falling back to localhost when it is null or
        // empty.
        ScreenRender screenRender = ec.getScreen().makeRender().webappName((String) webappName)
                .rootScreenFromHost(truth(webHostName) ? String.valueOf(webHostName) : "localhost")
                .screenPath(screenPath).renderMode(renderMode == null ? null : String.valueOf(renderMode));
        // Prefixing https makes the links in the rendered output absolute to that host.
        if (truth(webHostName)) screenRender.baseLinkUrl("https://" + webHostName);
        Object layoutMaster = ctx.get("layoutMaster");
        // For xsl-fo the page layout is forced to letter-landscape, replacing any caller value.
        // Other modes are rendered with lastStandalone instead.
        if (Objects.equals(renderMode, "xsl-fo")) {
            layoutMaster = "letter-landscape";
            ctx.put("layoutMaster", layoutMaster);
        } else {
            screenRender.lastStandalone("true");
        }

        ScreenFacadeImpl screens = (ScreenFacadeImpl) ec.getScreen();
        // Text modes render to a String. Every other mode is written into a byte stream in the
        // else branch.
        if (screens.isRenderModeText(renderMode == null ? null : String.valueOf(renderMode))) {
            String screenText = screenRender.render();
            // Blank output leaves attachmentInfo null.
            if (screenText != null && screenText.trim().length() > 0) {
                if (Objects.equals(renderMode, "xsl-fo")) {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The XSL-FO text is transformed into PDF bytes. On failure, only a
                        // warning is logged and attachmentInfo stays null.
                        ec.getResource().xslFoTransform(new StreamSource(new StringReader(screenText)),
                                null, baos, "application/pdf");
                        attachmentInfo = map("fileName", filename, "contentType", "application/pdf",
                                "contentBytes", baos.toByteArray());
                    } catch (Exception e) {
                        ec.getLogger().warn("Error generating PDF from XSL-FO: " + e.toString());
                    }
                } else {
                    // The content type comes from the render mode.
                    String mimeType = screens.getMimeTypeByMode(String.valueOf(renderMode));
                    attachmentInfo = map("fileName", filename, "contentType", mimeType, "contentText", screenText);
                }
            }
        } else {
            // binary content, render it to a byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            screenRender.render(baos);
            String mimeType = screens.getMimeTypeByMode(renderMode == null ? null : String.valueOf(renderMode));
            attachmentInfo = map("fileName", filename, "contentType", mimeType, "contentBytes", baos.toByteArray());
        }

        // Each result is written into the context and also returned, so later steps can read it
        // from either place.
        return put(ctx, "attachmentInfo", attachmentInfo, "emailSubject", emailSubject,
                "bodyParameters", bodyParameters, "filename", filename, "lastPath", lastPath,
                "extension", extension, "layoutMaster", layoutMaster, "screenRender", screenRender);
    }

    public static Map<String, Object> saveScheduledScreenAttachment(ExecutionContext ec) {
        Map<String, Object> ctx = ec.getContext();
        Object saveToLocation = ctx.get("saveToLocation");
        Object screenScheduledId = ctx.get("screenScheduledId");
        Map attachmentInfo = (Map) ctx.get("attachmentInfo");

        // The location is expanded as a string template before the lookup.
        String saveToLocationExp = ec.getResource().expand(saveToLocation == null ? null : String.valueOf(saveToLocation), null);
        try {
            ResourceReference saveToRr = ec.getResource().getLocationReference(saveToLocationExp);
            ctx.put("saveToRr", saveToRr);
            // Text takes precedence over bytes, and nothing is written when both are null or
            // empty.
            if (truth(attachmentInfo.get("contentText"))) {
                saveToRr.putText((String) attachmentInfo.get("contentText"));
            } else if (truth(attachmentInfo.get("contentBytes"))) {
                saveToRr.putBytes((byte[]) attachmentInfo.get("contentBytes"));
            }
        } catch (Throwable t) {
            // Every Throwable is logged at level 200 rather than rethrown, so the method still
            // returns. If the lookup failed, saveToRr is not set by this call.
            ec.getLogger().log(200, "Error saving to saveToLocation " + saveToLocationExp +
                    " for ScreenScheduled " + screenScheduledId, t);
        }
        ctx.put("saveToLocationExp", saveToLocationExp);

        // saveToRr is read back from the context because it was only assigned inside the try
        // block.
        return put(ctx, "saveToLocationExp", saveToLocationExp, "saveToRr", ctx.get("saveToRr"));
    }

    /** Read a property from a Map or EntityValue by name; null for anything else. */
    private static Object field(Object value, String name) {
        if (value instanceof Map<?, ?> map) return map.get(name);
        if (value instanceof EntityValue ev) return ev.get(name);
        return null;
    }

    /** Groovy-style truthiness for an arbitrary Object. */
    static boolean truth(Object value) {
        // Strings count as true when they are non-empty, so "0" and "false" are true. Numbers are
        // compared as doubles, so 0 and 0.0 are false and NaN is true. A plain Iterable has its
        // iterator started once to check for a first element.
        if (value == null) return false;
        if (value instanceof Boolean b) return b;
        if (value instanceof CharSequence s) return !s.isEmpty();
        if (value instanceof Number n) return n.doubleValue() != 0.0;
        if (value instanceof Map<?, ?> m) return !m.isEmpty();
        if (value instanceof Iterable<?> it) {
            if (it instanceof Collection<?> c) return !c.isEmpty();
            return it.iterator().hasNext();
        }
        if (value.getClass().isArray()) return Array.getLength(value) > 0;
        return true;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Arguments are read as key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its later value.
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    /** Load name/value pairs into the live service context and return them as the method's output. */
    private static Map<String, Object> put(Map<String, Object> ctx, Object... pairs) {
        // The output map keeps the insertion order of the pairs, while the context receives the
        // same values under the same keys.
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            ctx.put(key, value);
            out.put(key, value);
        }
        return out;
    }
}
