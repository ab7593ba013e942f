package de.brataLio.eventBus.events;

/**
 * This {@link Event} is thrown after the settings have been opened.
 */
public class SettingsOpenedEvent extends SettingsEvent {}
