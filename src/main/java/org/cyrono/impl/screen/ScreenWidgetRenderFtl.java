/*
 * Renders a widget node by processing the renderer's template with the renderer and node in a
 * fresh context frame, writing to the renderer's writer.
 */
package org.cyrono.impl.screen;

import org.cyrono.util.ContextStack;

public class ScreenWidgetRenderFtl implements ScreenWidgetRender {

    public ScreenWidgetRenderFtl() { }

    @Override
    public void render(ScreenWidgets screenWidgets, ScreenRenderImpl sri) {
        ContextStack cs = sri.ec.contextStack;
        // The finally pop removes these entries even when processing throws.
        cs.push();
        try {
            cs.put("sri", sri);
            cs.put("widgetsNode", screenWidgets.getWidgetsNode());
            sri.getTemplate().createProcessingEnvironment(cs, sri.getWriter()).process();
        } catch (Exception e) {
                // rethrow always throws, so this throw is never reached.
                throw rethrow(e);
        } finally {
            cs.pop();
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }
}
