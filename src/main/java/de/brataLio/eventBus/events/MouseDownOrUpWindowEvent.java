package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

import java.util.Objects;

import javafx.scene.input.MouseButton;

/**
 * An event that is thrown when a mouse button is pressed or released over a {@link SwingWindow}.
 * You can extend this class if you wish to handle mouse down and up events similarly.
 */
public class MouseDownOrUpWindowEvent extends WindowBasedEvent {
    /**
     * The {@link MouseButton} that made this event get fired.
     */
    protected MouseButton mouseButton;

    /**
     * Constructs a new {@link MouseDownOrUpWindowEvent} on only window {@code windowId}.
     * You can only match {@link MouseDownOrUpWindowEvent}s created for this exact window with
     * {@code windowId}.
     * The expected event thrown {@code mouseButton} represents the mouse button used, which has to
     * match with the other events button in order to match. This is ignored if it is set to
     * {@code null}.
     *
     * @param windowId    the windowId used for matching.
     * @param mouseButton the thrown button.
     */
    public MouseDownOrUpWindowEvent(String windowId, MouseButton mouseButton) {
        // The SwingWindow overload reads the id from the window's configuration. This one uses
        // windowId as given, and null matches all windows.
        super(windowId);
        this.mouseButton = mouseButton;
    }

    /**
     * Constructs a new {@link MouseDownOrUpWindowEvent} on only window {@code window}.
     * You can only match {@link MouseDownOrUpWindowEvent}s created for this exact window with
     * {@code window}.
     *
     * @param window      the targeted window.
     * @param mouseButton the thrown button.
     * @see #MouseDownOrUpWindowEvent(String, MouseButton)
     */
    public MouseDownOrUpWindowEvent(SwingWindow window, MouseButton mouseButton) {
        super(window);
        this.mouseButton = mouseButton;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The window check runs first and ensures event is a MouseDownOrUpWindowEvent, so the cast
        // cannot fail. A filter of this base type fires for both down and up events. A null
        // mouseButton matches any button; otherwise the buttons must be equal, so a PRIMARY filter
        // ignores SECONDARY.
        return super.isFiresFor(event) &&
                (mouseButton == null || Objects.equals(mouseButton,
                        ((MouseDownOrUpWindowEvent) event).mouseButton));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + (windowId == null
                ? "all windows" : "window with id: " + windowId) +
                ", mouseButton:" + mouseButton + ")";
    }
}
