package de.brataLio.eventBus.events;

/**
 * An event that is thrown when the screen size was changed.
 */
public class ScreenSizeChangedEvent extends Event {
    /**
     * If the event was triggered by the AppBar.
     */
    protected final boolean invokedFromAppBar;

    /**
     * Construct a new {@link ScreenSizeChangedEvent} only triggered by the AppBar or not.
     * Only when the concrete value of {@code invokedFromAppBar} matches those of the event to match
     * self with, it will be fired.
     *
     * @param invokedFromAppBar value determining if the event was triggered by the AppBar.
     */
    public ScreenSizeChangedEvent(boolean invokedFromAppBar) {
        this.invokedFromAppBar = invokedFromAppBar;
    }

    /**
     * Returns {@code true} if the AppBar triggered the size change, otherwise {@code false}.
     *
     * @return whether the AppBar triggered this event.
     */
    public boolean isInvokedFromAppBar() {
        return invokedFromAppBar;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // invokedFromAppBar is a primitive, so there is no wildcard. A filter built with false
        // never fires for AppBar-triggered changes; covering both cases takes two filters.
        return super.isFiresFor(event) &&
                (invokedFromAppBar == ((ScreenSizeChangedEvent) event).invokedFromAppBar);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (invokedFromAppBar: " + invokedFromAppBar + ")";
    }
}
