package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

/**
 * An event that is thrown when a {@link SwingWindow} is entered by the mouse cursor.
 */
public class MouseEnteredWindowEvent extends MouseEnteredOrExitedWindowEvent {
    public MouseEnteredWindowEvent(String windowId, Boolean visibility) {
        super(windowId, visibility);
    }

    /**
     * The primitive boolean is boxed, so this constructor never makes a visibility wildcard.
     */
    public MouseEnteredWindowEvent(SwingWindow window, boolean visibility) {
        super(window, visibility);
    }
}
