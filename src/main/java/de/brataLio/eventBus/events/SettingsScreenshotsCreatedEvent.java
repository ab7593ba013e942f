package de.brataLio.eventBus.events;

import de.brataLio.settings.Screenshot;

import java.util.List;

/**
 * This {@link Event} is thrown after screenshots have been created for the settings.
 */
public class SettingsScreenshotsCreatedEvent extends SettingsEvent {
    /**
     * The created {@link Screenshot}s.
     */
    protected List<Screenshot> screenshots;

    /**
     * Constructs a new {@link SettingsScreenshotsCreatedEvent} with the
     * {@link List} of {@link Screenshot}s.
     *
     * @param screenshots the {@link List} of {@link Screenshot}s.
     */
    public SettingsScreenshotsCreatedEvent(List<Screenshot> screenshots) {
        // The list is kept, not copied, so later changes by the sender or a handler show through
        // getScreenshots.
        this.screenshots = screenshots;
    }

    /**
     * Returns the {@link List} of {@link Screenshot}s.
     *
     * @return the {@link List} of {@link Screenshot}s.
     */
    public List<Screenshot> getScreenshots() {
        return screenshots;
    }
}
