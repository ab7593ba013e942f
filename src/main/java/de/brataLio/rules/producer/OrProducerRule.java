/*
 * Producer that is active while at least one of its left and right children is active; a missing
 * or non-producer child counts as inactive through isRuleToggled.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.settings.rules.EditRequest;

/**
 * Is active while either child rule is active.
 */
public class OrProducerRule extends DualChildProducerRule {
	
	@Override
	protected Object[] getOptionTextElements(final DesktopClientConfiguration config, final EditRequest.RuleEditListener editFinishedListener) {
		return translateAndFormat("or", new NamedChildRule("left"), new NamedChildRule("right"));
	}
	
	@Override
	public boolean isToggleActive() {
		return isRuleToggled(left) || isRuleToggled(right);
	}
}
