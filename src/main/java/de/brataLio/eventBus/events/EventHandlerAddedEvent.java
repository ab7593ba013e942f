package de.brataLio.eventBus.events;

/**
 * This event is produced when an EventHandler was added to the EventBus.
 */
public class EventHandlerAddedEvent extends EventHandlerChangedEvent {
    /**
     * Only forwards forEvent; the class alone tells added events from removed ones.
     */
    public EventHandlerAddedEvent(Event forEvent) {
        super(forEvent);
    }
}
