package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

import java.util.Objects;

/**
 * An event that is thrown when the bounds of a {@link SwingWindow} were changed.
 */
public class WindowBoundsChangedEvent extends WindowBasedEvent {
    /**
     * Saves if the change was made by the user or by code,
     * or when set to {@code null} irrelevant for the filtering.
     */
    protected Boolean eventTriggeredByUser;

    /**
     * Constructs a new {@link WindowBoundsChangedEvent} on only window {@code window}.
     * You can only match {@link WindowBoundsChangedEvent}s created for this exact window.
     * If {@code eventTriggeredByUser} is not {@code null}, the other event's
     * {@code eventTriggeredByUser} must match it.
     *
     * @param window                 the given window to match with.
     * @param eventTriggeredByUser   trigger by user or by the code.
     */
    public WindowBoundsChangedEvent(SwingWindow window, Boolean eventTriggeredByUser) {
        super(window);
        this.eventTriggeredByUser = eventTriggeredByUser;
    }

    /**
     * Constructs a new {@link WindowBoundsChangedEvent} on only window {@code window}.
     * You can only match {@link WindowBoundsChangedEvent}s created for this exact window.
     *
     * @param window the given swingWindow to match with.
     */
    public WindowBoundsChangedEvent(SwingWindow window) {
        // eventTriggeredByUser stays null here, so this filter matches both user-triggered and
        // code-triggered bound changes of the window.
        super(window);
    }

    public WindowBoundsChangedEvent(String windowId, Boolean eventTriggeredByUser) {
        super(windowId);
        this.eventTriggeredByUser = eventTriggeredByUser;
    }

    public WindowBoundsChangedEvent(String windowId) {
        // Uses the same null wildcard as the window constructor without a flag.
        this(windowId, null);
    }

    /**
     * Returns whether the event was triggered by the user.
     *
     * @return whether the event was triggered by the user.
     */
    public Boolean getEventTriggeredByUser() {
        return eventTriggeredByUser;
    }

    /**
     * Changes whether the event was triggered by the user.
     *
     * @param eventTriggeredByUser new action creator.
     */
    public void setEventTriggeredByUser(Boolean eventTriggeredByUser) {
        // Changing the flag on an instance used as a filter changes what it matches from then on,
        // because isFiresFor reads the field on each call.
        this.eventTriggeredByUser = eventTriggeredByUser;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The window check comes first. A null flag in the filter matches any value, while a TRUE
        // filter skips events whose flag is FALSE or null.
        return super.isFiresFor(event) && (eventTriggeredByUser == null ||
                        Objects.equals(eventTriggeredByUser,
                                ((WindowBoundsChangedEvent) event).eventTriggeredByUser));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + (windowId == null
                ? "all windows" : "window with id: " + windowId) + ", " + (eventTriggeredByUser == null
                ? "event triggered by user or not"
                : eventTriggeredByUser ? "user triggered event" : "code triggered event") + ")";
    }
}
