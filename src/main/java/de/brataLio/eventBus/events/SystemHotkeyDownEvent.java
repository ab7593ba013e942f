package de.brataLio.eventBus.events;

import de.brataLio.jfxExtensions.Hotkey;

/**
 * An event thrown when the desired key combination was pressed.
 */
public class SystemHotkeyDownEvent extends SystemHotkeyEvent {
    /**
     * Only fixes the type; hotkey matching is inherited from SystemHotkeyEvent.
     */
    public SystemHotkeyDownEvent(Hotkey key) {
        super(key);
    }
}
