package de.brataLio.eventBus.events;

/**
 * An event thrown when the RuleEngine was (re)started.
 */
public class StartRuleEngineEvent extends RuleEngineEvent {}
