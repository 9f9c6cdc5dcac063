/*
 * Holds a widget node and its location, and renders it by handing itself to whichever widget
 * renderer the screen renderer supplies.
 */
package org.cyrono.impl.screen;

import org.cyrono.util.MNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenWidgets {
    protected static final Logger logger = LoggerFactory.getLogger(ScreenWidgets.class);

    protected MNode widgetsNode;
    protected String location;

    public ScreenWidgets(MNode widgetsNode, String location) {
        this.widgetsNode = widgetsNode;
        this.location = location;
    }

    public MNode getWidgetsNode() { return widgetsNode; }

    public String getLocation() { return location; }

    public void render(ScreenRenderImpl sri) {
        // The strategy comes from sri, so each render call can use a different one.
        ScreenWidgetRender swr = sri.getScreenWidgetRender();
        swr.render(this, sri);
    }
}
