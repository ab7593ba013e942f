/*
 * Producer that is active only while both its left and right child producers are active; through
 * isRuleToggled a missing or non-producer child counts as inactive, so an empty side keeps this
 * rule off.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.settings.rules.EditRequest;

/**
 * Is active while both child rules are active.
 */
public class AndProducerRule extends DualChildProducerRule {
	
	@Override
	protected Object[] getOptionTextElements(final DesktopClientConfiguration config, final EditRequest.RuleEditListener editFinishedListener) {
		return translateAndFormat("and", new NamedChildRule("left"), new NamedChildRule("right"));
	}
	
	@Override
	public boolean isToggleActive() {
		return isRuleToggled(left) && isRuleToggled(right);
	}
}
