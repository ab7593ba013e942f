package de.brataLio.eventBus.events;

import de.brataLio.View;
import de.brataLio.swing.SwingWindow;

/**
 * An event thrown when a {@link View}'s content is loading.
 */
public class ViewLoadingEvent extends ViewBasedEvent {
    /**
     * This is the id-based form; getView returns null and null ids act as wildcards.
     */
    public ViewLoadingEvent(String windowId, String viewId) {
        super(windowId, viewId);
    }

    public ViewLoadingEvent(SwingWindow window, View view) {
        super(window, view);
    }
}
