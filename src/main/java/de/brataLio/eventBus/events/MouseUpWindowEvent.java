package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

import javafx.scene.input.MouseButton;

/**
 * An event that is thrown when a mouse button is released over a {@link SwingWindow}.
 */
public class MouseUpWindowEvent extends MouseDownOrUpWindowEvent {
    /**
     * A null button makes this filter fire for every button released on the window.
     */
    public MouseUpWindowEvent(String windowId, MouseButton button) {
        super(windowId, button);
    }

    public MouseUpWindowEvent(SwingWindow window, MouseButton button) {
        super(window, button);
    }
}
