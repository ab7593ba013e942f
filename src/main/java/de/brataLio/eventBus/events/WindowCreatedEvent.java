package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

/**
 * An event that is produced when a {@link SwingWindow} is created.
 */
public class WindowCreatedEvent extends WindowBasedEvent {
    public WindowCreatedEvent(SwingWindow window) {
        super(window);
    }

    /**
     * Id form for filtering; a null id fires for every created window.
     */
    public WindowCreatedEvent(String windowId) {
        super(windowId);
    }
}
