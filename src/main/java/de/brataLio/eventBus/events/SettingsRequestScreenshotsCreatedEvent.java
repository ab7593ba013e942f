package de.brataLio.eventBus.events;

/**
 * This {@link Event} requests the creation of screenshots for the settings.
 */
public class SettingsRequestScreenshotsCreatedEvent extends SettingsEvent {
}
