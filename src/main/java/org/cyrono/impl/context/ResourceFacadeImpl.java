/*
 * Turns location strings into ResourceReference objects and text, and expands templates and
 * expressions against the thread's context stack. getLocationReference picks the kind of reference
 * by prefix. Database locations get their own reference type. Classpath entries are backed by a
 * File when the classpath URL is a file, and by the URL otherwise. Every other location is mapped
 * to a File by resolveFile, which ResourceReferenceImpl also calls when moving. getLocationText
 * reads through an optional cache keyed by location. The expand overloads all funnel into the
 * four-argument form, which pushes any additional context for the call and pops it in a finally
 * block.
 */
package org.cyrono.impl.context;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.cache.Cache;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

import org.cyrono.BaseArtifactException;
import org.cyrono.context.ResourceFacade;
import org.cyrono.resource.ResourceReference;
import org.cyrono.util.ContextStack;
import org.cyrono.util.JavaResourceExpression;
import org.cyrono.util.JavaTemplateExpander;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves resource locations and expands ${} templates and expressions against the thread's
 * context. Locations: {@code component://<component>/<path>} (under that component's base
 * directory), {@code runtime://<path>} (under the runtime), {@code file:<path>},
 * {@code classpath://<path>}, {@code dbresource://<path>} (stored in the database, see
 * {@link DbResourceReference}), and plain paths (absolute, or relative to the runtime).
 */
public class ResourceFacadeImpl implements ResourceFacade {
    protected static final Logger logger = LoggerFactory.getLogger(ResourceFacadeImpl.class);

    /**
     * Supplies the runtime path, the component base directories, the caches and the current
     * thread's execution context.
     */
    private final ExecutionContextFactoryImpl ecfi;

    public ResourceFacadeImpl(ExecutionContextFactoryImpl ecfi) { this.ecfi = ecfi; }

    @Override
    public ResourceReference getLocationReference(String location) {
        // Null or empty locations yield no reference, rather than a reference to the runtime
        // directory that resolveFile would give for an empty path.
        if (location == null || location.isEmpty()) return null;
        if (location.startsWith(DbResourceReference.PREFIX)) return new DbResourceReference(ecfi, location);
        if (location.startsWith("classpath://")) {
            String path = location.substring("classpath://".length());
            while (path.startsWith("/")) path = path.substring(1);
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Falls back to this class's loader when the thread has no context loader.
            if (loader == null) loader = ResourceFacadeImpl.class.getClassLoader();
            URL url = loader.getResource(path);
            // An entry in a plain directory becomes a File, so it can be written, listed and
            // moved; an entry inside an archive stays a URL and is read-only.
            if (url != null && "file".equals(url.getProtocol())) {
                try { return new ResourceReferenceImpl(this, location, new File(url.toURI())); }
                catch (java.net.URISyntaxException e) { throw new BaseArtifactException("Bad classpath location " + location, e); }
            }
            // url is null here when the entry is missing, and the reference then reports that it
            // does not exist.
            return new ResourceReferenceImpl(this, location, url);
        }
        return new ResourceReferenceImpl(this, location, resolveFile(location));
    }

    /** The file a non-classpath location stands for. */
    File resolveFile(String location) {
        if (location.startsWith("component://")) {
            String rest = location.substring("component://".length());
            int slash = rest.indexOf('/');
            String componentName = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "" : rest.substring(slash + 1);
            String base = ecfi.getComponentBaseLocations().get(componentName);
            // A component with no registered base location falls back to runtime/component/<name>.
            if (base == null) base = new File(ecfi.getRuntimePath(), "component/" + componentName).getPath();
            return path.isEmpty() ? new File(base) : new File(base, path);
        }
        if (location.startsWith("runtime://")) return new File(ecfi.getRuntimePath(), location.substring("runtime://".length()));
        if (location.startsWith("file:")) {
            String path = location.substring("file:".length());
            if (path.startsWith("//")) path = path.substring(2);
            File f = new File(path);
            // Relative file: paths are taken under the runtime path, the same as plain paths.
            return f.isAbsolute() ? f : new File(ecfi.getRuntimePath(), path);
        }
        if (location.matches("[A-Za-z][A-Za-z0-9+.-]+://.*"))
            throw new BaseArtifactException("Location type not supported: " + location);
        File f = new File(location);
        return f.isAbsolute() ? f : new File(ecfi.getRuntimePath(), location);
    }

    /** The text at the location, or null when there is none; with cache the text is kept by location. */
    @Override
    public String getLocationText(String location, boolean cache) {
        // With cache false no cache is looked up and nothing is stored.
        Cache<Object, Object> textCache = cache ? ecfi.getCacheFacade().getCache("resource.text.location") : null;
        if (textCache != null) {
            Object cached = textCache.get(location);
            // A cached value short-circuits the lookup, so later changes at the location are not
            // seen while the entry stays cached.
            if (cached != null) return (String) cached;
        }
        ResourceReference ref = getLocationReference(location);
        String text = ref == null || !ref.getExists() ? null : ref.getText();
        // Missing resources give null text and are not cached, so each call for them looks again.
        if (textCache != null && text != null) textCache.put(location, text);
        return text;
    }

    // ========== templates and expressions ==========

    @Override
    public String expand(String inputString, String debugLocation) { return expand(inputString, debugLocation, null, true); }

    @Override
    public String expand(String inputString, String debugLocation, Map additionalContext) {
        return expand(inputString, debugLocation, additionalContext, true);
    }

    /**
     * Expands ${expression} and $path placeholders against the context plus the additional
     * context, after localizing the template when asked. A template the expression language
     * can't handle falls back to plain ${name} lookup, and is returned as given when that fails
     * too.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String expand(String inputString, String debugLocation, Map additionalContext, boolean localize) {
        // Null input expands to an empty string, not to null.
        if (inputString == null) return "";
        ExecutionContextImpl eci = ecfi.getEci();
        // Localization runs on the raw template before expansion, so a translated text may carry
        // placeholders of its own.
        String text = localize ? eci.getL10n().localize(inputString) : inputString;
        // Text with no '$' has nothing to expand and is returned without touching the context
        // stack; when localize gives null, null is returned.
        if (text == null || text.indexOf('$') < 0) return text;
        ContextStack cs = eci.contextStack;
        boolean pushed = additionalContext != null && !additionalContext.isEmpty();
        // A copy of the additional map is pushed on top of the context stack, so the caller's map
        // is never changed; an empty map is not pushed at all.
        if (pushed) cs.push(new HashMap<String, Object>(additionalContext));
        try {
            JavaResourceExpression.Attempt attempt = JavaResourceExpression.tryExpand(text, cs);
            // A supported expression that evaluates to null expands to an empty string.
            if (attempt.supported()) return attempt.value() == null ? "" : String.valueOf(attempt.value());
            String simple = JavaTemplateExpander.expand(text, eci);
            if (simple != null) return simple;
            // As a last resort the localized text is returned unexpanded, with its placeholders
            // still in it.
            logger.warn("Could not expand template at {}: {}", debugLocation, text);
            return text;
        } finally {
            // Pops only what this call pushed, so the thread's context stack is left as it was
            // even when expansion throws.
            if (pushed) cs.pop();
        }
    }

    /** Evaluates the expression against the thread's context. */
    @Override
    public Object expression(String expression, String debugLocation) {
        // Blank expressions evaluate to null instead of failing.
        if (expression == null || expression.isBlank()) return null;
        JavaResourceExpression.Attempt attempt = JavaResourceExpression.tryExpression(expression, ecfi.getEci().contextStack);
        // Unlike expand, an expression with no supported form fails here instead of falling back.
        if (!attempt.supported())
            throw new IllegalArgumentException("Unsupported expression" + (debugLocation != null ? " at " + debugLocation : "") + ": " + expression);
        return attempt.value();
    }

    /** Renders XSL-FO to the content type (e.g. application/pdf) with Apache FOP. */
    @Override
    public void xslFoTransform(Source xslFoSrc, URIResolver resolver, OutputStream out, String contentType) {
        try {
            // A new FopFactory is built on every call, with the runtime directory as its base URI,
            // so relative references in the XSL-FO resolve against it.
            Fop fop = FopFactory.newInstance(new File(ecfi.getRuntimePath()).toURI()).newFop(contentType, out);
            // An identity transformer feeds the XSL-FO source into FOP's SAX handler, which writes
            // the rendered output to out.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (resolver != null) transformer.setURIResolver(resolver);
            transformer.transform(xslFoSrc, new SAXResult(fop.getDefaultHandler()));
        } catch (Exception e) {
            // Any failure, checked or unchecked, is rethrown as a BaseArtifactException with the
            // content type in the message.
            throw new BaseArtifactException("XSL-FO transform to " + contentType + " failed: " + e.getMessage(), e);
        }
    }
}
