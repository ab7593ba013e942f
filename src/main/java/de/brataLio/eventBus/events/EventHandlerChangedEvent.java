package de.brataLio.eventBus.events;

/**
 * The base of {@link EventHandlerAddedEvent} and {@link EventHandlerRemovedEvent}: an event handler
 * for forEvent was added to or removed from the EventBus.
 */
public class EventHandlerChangedEvent extends Event {
    /**
     * The event the handler was registered for.
     */
    protected final Event forEvent;

    public EventHandlerChangedEvent(Event forEvent) {
        this.forEvent = forEvent;
    }

    public Event getForEvent() {
        return forEvent;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (for: " + forEvent + ")";
    }
}
