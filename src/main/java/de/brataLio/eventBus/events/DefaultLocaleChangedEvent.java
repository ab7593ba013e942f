package de.brataLio.eventBus.events;

/**
 * An event that is thrown when the current default locale has been changed.
 */
public class DefaultLocaleChangedEvent extends Event {}
