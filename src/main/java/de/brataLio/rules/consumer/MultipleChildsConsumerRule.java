package de.brataLio.rules.consumer;

import de.brataLio.rules.Rule;

import java.util.ArrayList;
import java.util.List;

public class MultipleChildsConsumerRule extends ConsumerRule {

	protected List<Rule> rules = new ArrayList<>();

	@Override
	public void addChildRules(List<Rule> childRules) {
		// Depth-first: each child comes before its own descendants.
		for (Rule rule : rules) {
			childRules.add(rule);
			rule.addChildRules(childRules);
		}
	}

	@Override
	public Category getCategory() {
		//always has children, even if the list is empty at the moment

		return Category.HASCHILD;
	}
}
