/*
 * Gives callers a ScreenRender to configure and run one render.
 */
package org.cyrono.screen;

/**
 * Entry point for rendering screens.
 */
public interface ScreenFacade {
    ScreenRender makeRender();
}
