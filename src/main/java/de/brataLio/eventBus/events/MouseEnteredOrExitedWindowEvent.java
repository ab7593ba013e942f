package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

import java.util.Objects;

/**
 * An event that is thrown when a {@link SwingWindow} is exited by the mouse cursor or entered
 * again.
 * You can extend this class if you wish to handle mouse exited and entered events similarly.
 */
public class MouseEnteredOrExitedWindowEvent extends WindowBasedEvent {
    /**
     * The visibility used for filtering; {@code null} matches all events.
     */
    protected Boolean visibility;

    /**
     * Constructs a new {@link MouseEnteredOrExitedWindowEvent} on only window {@code windowId}.
     * You can only match {@link MouseEnteredOrExitedWindowEvent}s created for this exact window
     * with {@code windowId}.
     * The expected event thrown {@code visibility} represents the visibility used, which has to
     * match with the other events visibility in order to match. This is ignored if it is set to
     * {@code null}.
     *
     * @param windowId    the windowId used for matching.
     * @param visibility  the targeted visibility.
     */
    public MouseEnteredOrExitedWindowEvent(String windowId, Boolean visibility) {
        // visibility is a Boolean so that null can act as the wildcard. Subclass constructors
        // taking a primitive boolean cannot produce it.
        super(windowId);
        this.visibility = visibility;
    }

    /**
     * Constructs a new {@link MouseEnteredOrExitedWindowEvent} on only window {@code window}.
     * You can only match {@link MouseEnteredOrExitedWindowEvent}s created for this exact window
     * with {@code window}.
     *
     * @param window      the targeted window.
     * @param visibility  the targeted visibility.
     * @see #MouseEnteredOrExitedWindowEvent(String, Boolean)
     */
    public MouseEnteredOrExitedWindowEvent(SwingWindow window, Boolean visibility) {
        super(window);
        this.visibility = visibility;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The window check runs first and guarantees the cast. A filter of this base type fires
        // for both entered and exited events. A null visibility matches both values, while TRUE
        // matches only TRUE.
        return super.isFiresFor(event) &&
                (visibility == null ||
                        Objects.equals(visibility, ((MouseEnteredOrExitedWindowEvent) event).visibility));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + (windowId == null
                ? "all windows" : "window with id: " + windowId) +
                ", visibility:" + visibility + ")";
    }
}
