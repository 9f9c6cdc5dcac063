/*
 * Reads text and resources by location. It also expands and evaluates strings against the current
 * context and runs XSL-FO transforms to an output stream.
 */
package org.cyrono.context;

import java.io.OutputStream;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;

import org.cyrono.resource.ResourceReference;

/**
 * Resources by location (file:, component:, classpath: ...) plus string expansion and expression
 * evaluation against the current context.
 */
public interface ResourceFacade {
    ResourceReference getLocationReference(String location);
    /**
     * With cache set to true, repeated reads of the same location can reuse text that was already
     * read.
     */
    String getLocationText(String location, boolean cache);

    /** Expands ${...} in input against the context; debugLocation (may be null) names the source in errors. */
    String expand(String inputString, String debugLocation);
    /**
     * additionalContext adds variables for this one expansion only; localize set to true also
     * localizes the expanded text.
     */
    String expand(String inputString, String debugLocation, Map additionalContext);
    String expand(String inputString, String debugLocation, Map additionalContext, boolean localize);

    Object expression(String expression, String debugLocation);

    void xslFoTransform(Source xslFoSrc, URIResolver resolver, OutputStream out, String contentType);
}
