/*
 * Carries no data, so matching relies only on its type.
 */
package de.brataLio.eventBus.events;

public class AccentColorChangedEvent extends Event {}
