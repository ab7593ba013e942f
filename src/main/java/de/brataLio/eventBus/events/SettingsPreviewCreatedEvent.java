package de.brataLio.eventBus.events;

import de.brataLio.DesktopClient;
import de.brataLio.config.WindowConfiguration;

/**
 * This {@link Event} is thrown after a preview for a {@link WindowConfiguration} and its
 * {@link DesktopClient} has been created.
 */
public class SettingsPreviewCreatedEvent extends SettingsEvent {
    /**
     * The {@link WindowConfiguration} the preview was created for.
     */
    protected WindowConfiguration windowConfiguration;
    /**
     * The {@link DesktopClient} of the window.
     */
    protected DesktopClient desktopClient;

    /**
     * Constructs a new {@link SettingsPreviewCreatedEvent} with the
     * {@link WindowConfiguration} and the corresponding {@link DesktopClient}.
     *
     * @param windowConfiguration the {@link WindowConfiguration}.
     * @param desktopClient       the corresponding {@link DesktopClient}.
     */
    public SettingsPreviewCreatedEvent(WindowConfiguration windowConfiguration,
                                       DesktopClient desktopClient) {
        // There is no isFiresFor override, so any filter of this type fires for every preview,
        // whatever its configuration. Both references are stored as passed, including null.
        this.windowConfiguration = windowConfiguration;
        this.desktopClient = desktopClient;
    }

    /**
     * Returns the {@link WindowConfiguration} the preview was created for.
     *
     * @return the {@link WindowConfiguration}.
     */
    public WindowConfiguration getWindowConfiguration() {
        // Returns the stored reference itself, so changes made through it are seen by every
        // holder.
        return windowConfiguration;
    }

    /**
     * Returns the {@link DesktopClient} of the window.
     *
     * @return the {@link DesktopClient}.
     */
    public DesktopClient getDesktopClient() {
        return desktopClient;
    }
}
