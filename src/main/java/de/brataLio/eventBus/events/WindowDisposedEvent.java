package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

/**
 * An event that is produced when a {@link SwingWindow} gets disposed.
 */
public class WindowDisposedEvent extends WindowBasedEvent {
    public WindowDisposedEvent(SwingWindow window) {
        super(window);
    }

    /**
     * Id form for filtering; a null id fires for every disposed window.
     */
    public WindowDisposedEvent(String windowId) {
        super(windowId);
    }
}
