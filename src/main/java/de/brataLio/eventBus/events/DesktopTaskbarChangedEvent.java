package de.brataLio.eventBus.events;

/**
 * This event is thrown after the desktop taskbar has been changed.
 */
public class DesktopTaskbarChangedEvent extends Event {}
