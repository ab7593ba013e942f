package de.brataLio.eventBus.events;

/**
 * This event is produced when an EventHandler was removed from the EventBus.
 */
public class EventHandlerRemovedEvent extends EventHandlerChangedEvent {
    /**
     * Only forwards forEvent; the class alone tells removed events from added ones.
     */
    public EventHandlerRemovedEvent(Event forEvent) {
        super(forEvent);
    }
}
