package de.brataLio.eventBus.events;

import de.brataLio.View;
import de.brataLio.swing.SwingWindow;

/**
 * An event that is sent when a {@link View} should be reset.
 */
public class ViewResetEvent extends ViewBasedEvent {
    /**
     * This is the id-based form, usable without a View object; getView returns null and null ids
     * match anything.
     */
    public ViewResetEvent(String windowId, String viewId) {
        super(windowId, viewId);
    }

    /**
     * Constructs a new {@link ViewResetEvent} for the given window and view.
     *
     * @param window the window created for.
     * @param view   the view created for.
     */
    public ViewResetEvent(SwingWindow window, View view) {
        super(window, view);
    }
}
