package de.brataLio.eventBus.events;

/**
 * An event thrown when the RuleEngine stops or was stopped.
 */
public class StopRuleEngineEvent extends RuleEngineEvent {}
