/*
 * Producer that is active exactly when its single child is not, by negating the state the
 * single-child superclass reports for that child.
 */
package de.brataLio.rules.producer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.settings.rules.EditRequest;

/**
 * Is active while the single child rule is not active.
 */
public class NotProducerRule extends SingleChildProducerRule {
	
	@Override
	protected Object[] getOptionTextElements(final DesktopClientConfiguration config, final EditRequest.RuleEditListener editFinishedListener) {
		return translateAndFormat("not", new NamedChildRule("child"));
	}
	
	@Override
	public boolean isToggleActive() {
		return !super.isToggleActive();
	}
}
