/*
 * Declares the screen render builder. The void render streams output into the caller's
 * OutputStream, while the no-argument render returns the same kind of output as one String.
 */
package org.cyrono.screen;

import java.io.OutputStream;

/**
 * Fluent renderer of one screen path of a webapp in a render mode (html, text, csv, xsl-fo, ...).
 * The setters return ScreenRender so they chain; render writes the output to a stream or returns
 * it as a String.
 */
public interface ScreenRender {
    ScreenRender rootScreenFromHost(String host);
    ScreenRender screenPath(String screenPath);
    ScreenRender webappName(String webappName);
    ScreenRender renderMode(String renderMode);
    ScreenRender baseLinkUrl(String baseLinkUrl);
    /** "true" renders the last screen in the path alone, without its parent screens. */
    ScreenRender lastStandalone(String lastStandalone);

    void render(OutputStream os);
    String render();
}
