package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

import java.util.Objects;

/**
 * An event that is produced when a {@link SwingWindow}'s visibility has changed.
 */
public class WindowVisibilityChangedEvent extends WindowBasedEvent {
    /**
     * The visibility used for filtering; {@code null} matches all events.
     */
    protected Boolean visible;

    /**
     * Constructs a new {@link WindowVisibilityChangedEvent} on only {@link SwingWindow}
     * {@code window}.
     * You can only match {@link WindowVisibilityChangedEvent}s created for this exact window.
     * If {@code visible} is not {@code null}, the other event's visibility must match it.
     *
     * @param window the given window to match with.
     * @param visible  the visibility.
     */
    public WindowVisibilityChangedEvent(SwingWindow window, Boolean visible) {
        super(window);
        this.visible = visible;
    }

    public WindowVisibilityChangedEvent(SwingWindow window) {
        // visible stays null, so this filter fires both when the window is shown and when it is
        // hidden.
        super(window);
    }

    public WindowVisibilityChangedEvent(String windowId, Boolean visible) {
        super(windowId);
        this.visible = visible;
    }

    public WindowVisibilityChangedEvent(String windowId) {
        // Delegates with null, so this matches every visibility change of windowId.
        this(windowId, null);
    }

    /**
     * Returns the visibility.
     *
     * @return the visibility.
     */
    public Boolean isVisible() {
        return visible;
    }

    /**
     * Changes the visibility.
     *
     * @param visible new visibility.
     */
    public void setIsVisible(Boolean visible) {
        // Alters the filter in place, because isFiresFor reads the field on every call.
        this.visible = visible;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The window check comes first and guarantees the cast. A non-null filter value must equal
        // the event's, so a TRUE filter skips events carrying null.
        return super.isFiresFor(event) &&
                (visible == null || Objects.equals(visible, ((WindowVisibilityChangedEvent) event).visible));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + (windowId == null
                ? "all windows" : "window with id: " + windowId) + ", " + (visible == null
                ? "visible" : visible) + ")";
    }
}
