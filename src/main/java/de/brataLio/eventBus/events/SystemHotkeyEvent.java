package de.brataLio.eventBus.events;

import com.google.common.base.Objects;

import de.brataLio.jfxExtensions.Hotkey;

/**
 * An event for a system hotkey.
 * You can extend this class if you wish to handle down and up events similarly.
 */
public class SystemHotkeyEvent extends Event {
    /**
     * The value used for filtering.
     */
    protected final Hotkey hotkey;

    /**
     * Construct a new {@link SystemHotkeyEvent} with the given {@link Hotkey} filter.
     * Only events with a matching hotkey will be fired.
     *
     * @param hotkey the given filter.
     */
    public SystemHotkeyEvent(Hotkey hotkey) {
        this.hotkey = hotkey;
    }

    /**
     * Returns the hotkey filter used for this event.
     *
     * @return the hotkey filter.
     */
    public Hotkey getHotkey() {
        return hotkey;
    }

    @Override
    public boolean isFiresFor(Event event) {
        // super.isFiresFor runs first and guarantees event is a SystemHotkeyEvent, so the cast
        // cannot fail. Only then are the two hotkeys compared. A base filter fires for both down
        // and up events.
        return super.isFiresFor(event) &&
                Objects.equal(hotkey, ((SystemHotkeyEvent) event).hotkey);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + hotkey + ")";
    }
}
