package de.brataLio.eventBus.events;

/**
 * Base type for events concerning the RuleEngine.
 */
public class RuleEngineEvent extends Event {}
