package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

import javafx.scene.input.MouseButton;

/**
 * An event that is thrown when a mouse button is pressed over a {@link SwingWindow}.
 */
public class MouseDownWindowEvent extends MouseDownOrUpWindowEvent {
    /**
     * A null button makes this filter fire for every button pressed on the window.
     */
    public MouseDownWindowEvent(String windowId, MouseButton button) {
        super(windowId, button);
    }

    public MouseDownWindowEvent(SwingWindow window, MouseButton button) {
        super(window, button);
    }
}
