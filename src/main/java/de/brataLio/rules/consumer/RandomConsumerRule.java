/*
 * A consumer rule that holds an ordered list of child consumer rules and runs one of them, picked
 * at random, each time it fires. The chosen index is kept so that cancelAction and
 * addCurrentlyActiveConsumerRules reach the same child. The settings UI renders the children as a
 * numbered list. Each number inserts a rule before its entry, each child's text replaces that
 * child or removes it, and a final entry appends a new one.
 */
package de.brataLio.rules.consumer;

import de.brataLio.Helper;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.RuleEditRequest;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;

public class RandomConsumerRule extends MultipleChildsConsumerRule {

	/**
	 * Index of the child chosen by the last action, or -1 when none was chosen. transient keeps it
	 * out of serialization.
	 */
	protected transient int actionIndex = -1;

	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration, EditRequest.RuleEditListener ruleEditListener) {
		List<Node> options = new ArrayList<>();

		for (int i = 0; i < rules.size(); i++) {
			final int index = i;
			final Rule rule = rules.get(index);

			Label indexLabel = new Label((index + 1) + ". ");
			options.add(indexLabel);

			RuleEditRequest insertRuleRequest = new RuleEditRequest();
			insertRuleRequest.setOldSelection(null);
			insertRuleRequest.setAllowed(new Class[]{ConsumerRule.class});
			// Inserting puts the new rule at this index, shifting the current child one place
			// down.
			insertRuleRequest.setExchangeRuleListener((oldRule, newRule) -> {
				try {
					if (newRule != null) {
						rules.add(index, newRule);
					}
				} catch (Exception e) {
					logger.error("Error setting child rule.", e);
				}
			});
			makeNodeInteractive(indexLabel, ruleEditListener, insertRuleRequest);

			RuleEditRequest changeRuleRequest = new RuleEditRequest();
			changeRuleRequest.setOldSelection(rule);
			changeRuleRequest.setAllowed(new Class[]{ConsumerRule.class});
			// Choosing a replacement swaps the child in place; choosing none removes the child.
			changeRuleRequest.setExchangeRuleListener((oldRule, newRule) -> {
				try {
					if (newRule != null) {
						rules.set(index, newRule);
					} else {
						rules.remove(index);
					}
				} catch (Exception e) {
					logger.error("Error setting child rule.", e);
				}
			});

			List<Node> ruleOptions = new ArrayList<>();

			rule.displayOptions(desktopClientConfiguration, ruleOptions, ruleEditListener);

			for (Node option : ruleOptions) {
				options.add(option);

				makeNodeInteractive(option, ruleEditListener, changeRuleRequest, ruleOptions);
			}
		}

		//add field for appending a new rule
		Label indexLabel = new Label((rules.size() + 1) + ". ...");

		RuleEditRequest addRuleRequest = new RuleEditRequest();
		addRuleRequest.setOldSelection(null);
		addRuleRequest.setAllowed(new Class[]{ConsumerRule.class});
		addRuleRequest.setExchangeRuleListener((oldRule, newRule) -> {
			try {
				if (newRule != null) {
					rules.add(newRule);
				}
			} catch (Exception e) {
				logger.error("Error setting child rule.", e);
			}
		});
		makeNodeInteractive(indexLabel, ruleEditListener, addRuleRequest);

		options.add(indexLabel);

		return translateAndFormat("RandomConsumerRule", options);
	}

	protected void moveToNextAction() {
		final int size = rules.size();

		if (size > 0) {
			// nextInt(size) yields 0 to size-1; with three children, that is 0, 1 or 2.
			actionIndex = Helper.getRandom().nextInt(size);
		} else {
			actionIndex = -1;
		}
	}

	@Override
	public void action(boolean temporary) {
		super.action(temporary);

		moveToNextAction();

		// With an empty list, the index is -1 and no child runs.
		if (actionIndex >= 0) {
			((ConsumerRule) rules.get(actionIndex)).action(temporary);
		}
	}

	@Override
	public void cancelAction() {
		super.cancelAction();

		// The bounds check is needed because editing can shrink the list after the child was
		// chosen.
		if (actionIndex >= 0 && actionIndex < rules.size()) {
			((ConsumerRule) rules.get(actionIndex)).cancelAction();
		}
	}

	@Override
	public void addCurrentlyActiveConsumerRules(List<ConsumerRule> activeRules) {
		// Reports only the child chosen last, and only while that index still exists in the list.
		if (actionIndex >= 0 && actionIndex < rules.size()) {
			addConsumerOrChildRule(activeRules, rules.get(actionIndex));
		}
	}
}
