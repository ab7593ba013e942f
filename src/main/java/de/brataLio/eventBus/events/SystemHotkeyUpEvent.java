package de.brataLio.eventBus.events;

import de.brataLio.jfxExtensions.Hotkey;

/**
 * An event thrown when the desired key combination was released.
 */
public class SystemHotkeyUpEvent extends SystemHotkeyEvent {
    /**
     * Only fixes the type; hotkey matching is inherited from SystemHotkeyEvent.
     */
    public SystemHotkeyUpEvent(Hotkey key) {
        super(key);
    }
}
