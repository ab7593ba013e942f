package de.brataLio.eventBus.events;

/**
 * An event that can be sent through the {@link de.brataLio.eventBus.EventBus}. They will get
 * handled by the {@link de.brataLio.eventBus.EventHandler}.
 */
public class Event {
    /**
     * Returns whether {@code event} is from the same type or not.
     *
     * @param event the driven event.
     * @return if both are from the same type.
     */
    public boolean isSameType(Event event) {
        // This is exact class equality: a MouseDownWindowEvent is not the same type as
        // MouseDownOrUpWindowEvent. A null event throws NullPointerException.
        return getClass().equals(event.getClass());
    }

    /**
     * Returns whether this event can fire for a given event currently ran through the
     * {@link de.brataLio.eventBus.EventBus}.
     *
     * @param event the event triggered.
     * @return whether this event fires for {@code event}.
     */
    public boolean isFiresFor(Event event) {
        // Subclasses match too, so a base-type filter fires for every derived event. Subclass
        // overrides rely on this check before they cast.
        return getClass().isInstance(event);
    }

    /**
     * Returns whether an {@link Event} {@code clazz} is an instance of this {@link Event}.
     * In short: checks, if {@code clazz} equals or inherits from this.
     *
     * @param clazz the type to check it with.
     * @return if {@code clazz} equals/inherits from this.
     */
    public boolean isType(Class<? extends Event> clazz) {
        // This is the reverse direction of isFiresFor: true when clazz is this class or extends
        // it.
        return getClass().isAssignableFrom(clazz);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
