package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

import java.util.Objects;

/**
 * An event that is produced when a fade animation was started or finished on a {@link SwingWindow}.
 */
public class WindowFadeAnimationEvent extends WindowBasedEvent {
    /**
     * Null matches both START and DONE when this instance is used as a filter.
     */
    protected WFAType type;

    /**
     * Constructs a new {@link WindowFadeAnimationEvent} on only a {@link SwingWindow}.
     * You can only match {@link WindowFadeAnimationEvent}s created for this exact window.
     * If {@code type} is not {@code null}, the other event's type must match it.
     *
     * @param window      the given window to match with.
     * @param type        the message type of the event.
     */
    public WindowFadeAnimationEvent(SwingWindow window, WFAType type) {
        super(window);
        this.type = type;
    }

    public WindowFadeAnimationEvent(String windowId, WFAType type) {
        super(windowId);
        this.type = type;
    }

    /**
     * Returns the message {@link WFAType} of this {@link WindowFadeAnimationEvent}.
     *
     * @return the START or DONE {@link WFAType}.
     */
    public WFAType getType() {
        return type;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The window check comes first and guarantees the cast. A START filter never fires for a
        // DONE event of the same window.
        return super.isFiresFor(event) &&
                (type == null || Objects.equals(type, ((WindowFadeAnimationEvent) event).type));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + (windowId == null
                ? "all windows" : "window with id: " + windowId) +
                ", type:" + type + ")";
    }

    public enum WFAType {
        START, DONE
    }
}
