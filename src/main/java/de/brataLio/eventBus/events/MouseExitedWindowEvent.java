package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

/**
 * An event that is thrown when a {@link SwingWindow} is exited by the mouse cursor.
 */
public class MouseExitedWindowEvent extends MouseEnteredOrExitedWindowEvent {
    /**
     * This is the only constructor, and the boxed boolean means visibility is never null here.
     */
    public MouseExitedWindowEvent(SwingWindow window, boolean visibility) {
        super(window, visibility);
    }
}
