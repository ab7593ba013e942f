package de.brataLio.rules.producer;

import de.brataLio.rules.ChildRuleAnnotation;
import de.brataLio.rules.Rule;

import java.util.List;

/**
 * The abstract superclass for producers which have two children and depend on whether they're active.
 */
public abstract class DualChildProducerRule extends ProducerRule {
	/**
	 * This is the first child rule.
	 */
	@ChildRuleAnnotation(allowed=ProducerRule.class)
	protected Rule left;

	/**
	 * This is the second child rule.
	 */
	@ChildRuleAnnotation(allowed=ProducerRule.class)
	protected Rule right;
	
	/**
	 * Check if the given rule is active.
	 * @param rule the rule to check.
	 * @return true if the rule is active, false otherwise.
	 */
	protected boolean isRuleToggled(final Rule rule) {
		// Null children and children that are not ProducerRules count as inactive.
		return rule instanceof ProducerRule && ((ProducerRule)rule).isToggleActive();
	}
	
	@Override
	public void setProducerToggleListener(final ProducerToggleListener listener) {
		super.setProducerToggleListener(listener);
		// Children get the same listener, so a child toggle reaches the parent's listener
		// directly. The cast throws ClassCastException if a child is not a ProducerRule.
		if (left != null) {
			((ProducerRule)left).setProducerToggleListener(listener);
		}
		if (right != null) {
			((ProducerRule)right).setProducerToggleListener(listener);
		}
	}
	
	@Override
	public void start() {
		// Starts itself before its children; stop runs in reverse order.
		super.start();
		if (left != null) {
			((ProducerRule)left).start();
		}
		if (right != null) {
			((ProducerRule)right).start();
		}
	}
	
	@Override
	public void stop() {
		if (left != null) {
			((ProducerRule)left).stop();
		}
		if (right != null) {
			((ProducerRule)right).stop();
		}
		super.stop();
	}
	
	@Override
	public void addChildRules(List<Rule> childCollection) {
		// Depth first: each child is added before its own descendants, the left subtree before the
		// right.
		if (left != null) {
			childCollection.add(left);
			left.addChildRules(childCollection);
		}
		if (right != null) {
			childCollection.add(right);
			right.addChildRules(childCollection);
		}
	}
	
	@Override
	public Category getCategory() {
		return Category.HASCHILD;
	}
}
