/*
 * Strategy contract for writing a widget tree through a screen renderer.
 */
package org.cyrono.impl.screen;

public interface ScreenWidgetRender {

    public void render(ScreenWidgets screenWidgets, ScreenRenderImpl screenRenderImpl);
}
