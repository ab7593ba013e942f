package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

import java.util.Objects;

/**
 * An event which is dependent of a {@link SwingWindow}.
 * You can override this one if necessary for your {@link Event} class and make it use a
 * {@link SwingWindow} to be constructed.
 */
public class WindowBasedEvent extends Event {
    /**
     * The referenced {@link SwingWindow}, {@code null} when the event was constructed from an id.
     */
    protected final SwingWindow window;
    /**
     * The referenced {@link SwingWindow} id.
     * This is used for the filtering; {@code null} matches all windows.
     */
    protected final String windowId;

    /**
     * Constructs a new {@link WindowBasedEvent}, linked to only {@link SwingWindow} {@code window}.
     * You can only match {@link WindowBasedEvent}s created for this exact {@link SwingWindow} with
     * {@code windowId}.
     *
     * @param window the given window to match with.
     */
    public WindowBasedEvent(SwingWindow window) {
        this.window = window;
        // Dereferences window, so null throws NullPointerException. The id is read once here and
        // does not follow later configuration changes.
        this.windowId = (window.getConfiguration().getId());
    }

    /**
     * Constructs a new {@link WindowBasedEvent}, linked to only {@link SwingWindow} {@code windowId}.
     * You can only match {@link WindowBasedEvent}s created for this exact {@link SwingWindow} with
     * {@code windowId}.
     *
     * @param windowId the given windowId to match with.
     */
    public WindowBasedEvent(String windowId) {
        this.window = null;
        // Matches by id alone: getWindow returns null, and a null windowId matches events of every
        // window.
        this.windowId = windowId;
    }

    /**
     * Returns the {@link SwingWindow} this {@link WindowBasedEvent} is built for.
     *
     * @return {@link SwingWindow} associated with it.
     */
    public SwingWindow getWindow() {
        return window;
    }

    /**
     * Returns the SwingWindowId.
     *
     * @return the id.
     */
    public String getWindowId() {
        return windowId;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The base check runs first, so the cast only happens once event is known to be of this
        // class. The ids are then compared with Objects.equals.
        return super.isFiresFor(event) &&
                (windowId == null || Objects.equals(windowId, ((WindowBasedEvent) event).windowId));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + (windowId == null
                ? "all windows" : "window with id: " + windowId) + ")";
    }
}
