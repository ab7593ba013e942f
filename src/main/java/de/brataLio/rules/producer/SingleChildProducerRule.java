/*
 * Wraps one optional producer child and passes the toggle listener, start and stop through to it,
 * so its state is the child's state.
 */
package de.brataLio.rules.producer;

import de.brataLio.rules.ChildRuleAnnotation;
import de.brataLio.rules.Rule;

import java.util.List;

public class SingleChildProducerRule extends ProducerRule
{
	@ChildRuleAnnotation(allowed = ProducerRule.class)
	protected Rule child;

	@Override
	public void setProducerToggleListener(ProducerToggleListener _listener)
	{
		super.setProducerToggleListener(_listener);
		if (child != null)
			((ProducerRule) child).setProducerToggleListener(_listener);
	}

	@Override
	public void start()
	{
		super.start();
		if (child != null)
			((ProducerRule) child).start();
	}

	@Override
	public void stop()
	{
		// The child stops before this rule, the reverse of start, where this rule starts first.
		if (child != null)
			((ProducerRule) child).stop();
		super.stop();
	}

	@Override
	public boolean isToggleActive()
	{
		// Without a child the rule is never active.
		if (child != null)
		{
			if (((ProducerRule) child).isToggleActive()) return true;
		}
		return false;
	}

	@Override
	public void addChildRules(List<Rule> _list)
	{
		if (child != null)
		{
			// Adds the child and then its own descendants, which gives a depth-first list.
			_list.add(child);
			child.addChildRules(_list);
		}
	}

	@Override
	public Category getCategory()
	{
		return Category.HASCHILD;
	}
}
