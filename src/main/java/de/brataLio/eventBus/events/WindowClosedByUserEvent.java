package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

/**
 * An event that is thrown when a {@link SwingWindow} is closed by the user.
 */
public class WindowClosedByUserEvent extends WindowBasedEvent {
    /**
     * This is the only constructor, so getWindow is never null on these events.
     */
    public WindowClosedByUserEvent(SwingWindow window) {
        super(window);
    }
}
