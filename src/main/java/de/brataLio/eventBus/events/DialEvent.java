package de.brataLio.eventBus.events;

import java.util.Objects;

/**
 * An event that is produced when a number is dialed.
 */
public class DialEvent extends Event {
    /**
     * The dialed number, used for filtering. {@code null} matches all numbers.
     */
    protected final String number;

    /**
     * Constructs a new {@link DialEvent} with an explicit number.
     * Only able to match {@link DialEvent}s with the same number as this will fire.
     *
     * @param number the number this {@link DialEvent} is for.
     */
    public DialEvent(String number) {
        this.number = number;
    }

    /**
     * Returns the number that was dialed.
     *
     * @return get the number.
     */
    public String getNumber() {
        return number;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // The cast is reached only after super.isFiresFor has shown that event is a DialEvent. A
        // null number matches every number, so DialEvent(null) fires for DialEvent("123").
        return super.isFiresFor(event) &&
                (number == null || Objects.equals(number, ((DialEvent) event).number));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + (number == null
                ? "all numbers" : "number: " + number) + ")";
    }
}
