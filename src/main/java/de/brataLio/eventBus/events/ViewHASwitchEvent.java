package de.brataLio.eventBus.events;

import de.brataLio.View;
import de.brataLio.swing.SwingWindow;

/**
 * An event thrown for an HA switch of a {@link View}.
 */
public class ViewHASwitchEvent extends ViewBasedEvent {
    /**
     * This is the id-based form; getView returns null and null ids act as wildcards.
     */
    public ViewHASwitchEvent(String windowId, String viewId) {
        super(windowId, viewId);
    }

    public ViewHASwitchEvent(SwingWindow window, View view) {
        super(window, view);
    }
}
