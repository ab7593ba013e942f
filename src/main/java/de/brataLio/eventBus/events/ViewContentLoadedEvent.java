package de.brataLio.eventBus.events;

import de.brataLio.View;
import de.brataLio.swing.SwingWindow;

/**
 * An event that is thrown when a {@link View}'s content was loaded.
 */
public class ViewContentLoadedEvent extends ViewBasedEvent {
    /**
     * This is the id-based form; getView returns null and null ids act as wildcards.
     */
    public ViewContentLoadedEvent(String windowId, String viewId) {
        super(windowId, viewId);
    }

    public ViewContentLoadedEvent(SwingWindow window, View view) {
        super(window, view);
    }
}
