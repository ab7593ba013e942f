package de.brataLio.eventBus.events;

import de.brataLio.swing.SwingWindow;

/**
 * An event that is produced when the symbol of a {@link SwingWindow} was changed.
 */
public class WindowSymbolChangedEvent extends WindowBasedEvent {
    public WindowSymbolChangedEvent(SwingWindow window) {
        super(window);
    }

    /**
     * Id form for filtering; a null id fires for every window's symbol change.
     */
    public WindowSymbolChangedEvent(String windowId) {
        super(windowId);
    }
}
