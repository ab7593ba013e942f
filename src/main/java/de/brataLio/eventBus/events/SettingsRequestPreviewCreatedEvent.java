package de.brataLio.eventBus.events;

import de.brataLio.config.WindowConfiguration;

/**
 * This {@link Event} requests the creation of a preview for a {@link WindowConfiguration}.
 */
public class SettingsRequestPreviewCreatedEvent extends SettingsEvent {
    /**
     * The {@link WindowConfiguration} the preview is requested for.
     */
    protected WindowConfiguration windowConfiguration;

    /**
     * Constructs a new {@link SettingsRequestPreviewCreatedEvent} with the
     * {@link WindowConfiguration} the preview is requested for.
     *
     * @param windowConfiguration the {@link WindowConfiguration}.
     */
    public SettingsRequestPreviewCreatedEvent(WindowConfiguration windowConfiguration) {
        // Stored as passed. The configuration is not used for matching, so a filter of this type
        // fires for every request.
        this.windowConfiguration = windowConfiguration;
    }

    /**
     * Returns the {@link WindowConfiguration} the preview is requested for.
     *
     * @return the {@link WindowConfiguration}.
     */
    public WindowConfiguration getWindowConfiguration() {
        return windowConfiguration;
    }
}
