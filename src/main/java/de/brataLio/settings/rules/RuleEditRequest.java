/*
 * Carries the rule being edited, the rule classes that may replace it, and the callback that swaps
 * the old rule for the new one. RulesController.onEditRule offers each concrete class assignable
 * to an allowed class and then calls onExchangeRule with the old rule and a fresh instance, or
 * with null when the rule is deleted.
 */
package de.brataLio.settings.rules;

import de.brataLio.rules.Rule;

/**
 * Super class to notify the {@link RulesController} about a changed rule.
 *
 */
public class RuleEditRequest extends EditRequest {

	protected Rule oldSelection;
	protected Class<? extends Rule>[] allowed;
	protected RuleExchangeListener exchangeRuleListener;

	public Rule getOldSelection() {
		return oldSelection;
	}

	public void setOldSelection(Rule oldSelection) {
		this.oldSelection = oldSelection;
	}

	public Class<? extends Rule>[] getAllowed() {
		return allowed;
	}

	public void setAllowed(Class<? extends Rule>... allowed) {
		this.allowed = allowed;
	}

	public RuleExchangeListener getExchangeRuleListener() {
		return exchangeRuleListener;
	}

	public void setExchangeRuleListener(RuleExchangeListener exchangeRuleListener) {
		this.exchangeRuleListener = exchangeRuleListener;
	}

	public interface RuleExchangeListener {
		void onExchangeRule(Rule oldRule, Rule newRule);
	}
}
