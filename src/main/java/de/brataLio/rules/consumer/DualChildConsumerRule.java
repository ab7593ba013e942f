/*
 * Base for consumer rules with two optional children, left and right, each limited by the
 * annotation to consumer rules. It reports active rules and descendants left before right.
 * addChildRules adds each child followed by that child's whole subtree, giving the flat list that
 * RuleHelper prunes down to direct children.
 */
package de.brataLio.rules.consumer;

import de.brataLio.rules.ChildRuleAnnotation;
import de.brataLio.rules.Rule;

import java.util.List;

public class DualChildConsumerRule extends ConsumerRule {

    @ChildRuleAnnotation(allowed = ConsumerRule.class)
    protected Rule left;

    @ChildRuleAnnotation(allowed = ConsumerRule.class)
    protected Rule right;

    @Override
    public void addCurrentlyActiveConsumerRules(List<ConsumerRule> result) {
        if (left != null) {
            addConsumerOrChildRule(result, left);
        }
        if (right != null) {
            addConsumerOrChildRule(result, right);
        }
    }

    @Override
    public void addChildRules(List<Rule> result) {
        if (left != null) {
            result.add(left);
            left.addChildRules(result);
        }
        if (right != null) {
            result.add(right);
            right.addChildRules(result);
        }
    }

    @Override
    public Category getCategory() {
        return Category.HASCHILD;
    }
}
