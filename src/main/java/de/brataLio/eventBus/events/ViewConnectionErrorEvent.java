package de.brataLio.eventBus.events;

import de.brataLio.View;
import de.brataLio.swing.SwingWindow;

/**
 * An event thrown when a {@link View} has a connection error.
 */
public class ViewConnectionErrorEvent extends ViewBasedEvent {
    /**
     * This is the id-based form: getView returns null, and a null windowId or viewId matches all
     * windows or views.
     */
    public ViewConnectionErrorEvent(String windowId, String viewId) {
        super(windowId, viewId);
    }

    /**
     * Constructs a new {@link ViewConnectionErrorEvent} for the given window and view.
     *
     * @param window the window created for.
     * @param view   the view created for.
     */
    public ViewConnectionErrorEvent(SwingWindow window, View view) {
        super(window, view);
    }
}
