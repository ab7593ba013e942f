package de.brataLio.eventBus.events;

/**
 * Base type for the settings related {@link Event}s.
 */
public class SettingsEvent extends Event {}
