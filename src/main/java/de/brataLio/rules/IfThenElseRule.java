/*
 * Extends the if-then rule with a third child slot, elseOutput, whose consumer fires when the
 * producer input is off. Toggle events and queries for active consumers both branch on the
 * producer's current toggle state, so the then or else output is picked by that state. The child
 * listing appends the else subtree after the inherited if and then subtrees.
 */
package de.brataLio.rules;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.consumer.ConsumerRule;
import de.brataLio.rules.producer.ProducerRule;
import de.brataLio.settings.rules.EditRequest;

import java.util.List;

public class IfThenElseRule extends IfThenRule
{
    @ChildRuleAnnotation(allowed = ConsumerRule.class)
    protected Rule elseOutput;

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener handler)
    {
        return translateAndFormat("ifthenelse",
                new NamedChildRule("ifInput"),
                new NamedChildRule("thenOutput"),
                new NamedChildRule("elseOutput"));
    }

    @Override
    public void onProducerToggled()
    {
        // Runs before super, which fires thenOutput only when the toggle is active, so for a given
        // state only the matching output fires.
        if (elseOutput != null && !((ProducerRule) ifInput).isToggleActive())
        {
            // Toggle off => call else output
            ((ConsumerRule) elseOutput).action(false);
        }

        super.onProducerToggled();
    }

    @Override
    public void addCurrentlyActiveConsumerRules(List<ConsumerRule> target)
    {
        if (!((ProducerRule) ifInput).isToggleActive())
        {
            //Toggle is off
            addConsumerOrChildRule(target, elseOutput);
        }
        else
        {
            //Toggle is on
            super.addCurrentlyActiveConsumerRules(target);
        }
    }

    @Override
    public void addChildRules(List<Rule> target)
    {
        super.addChildRules(target);
        // Appended after the inherited entries, so the list reads ifInput and its descendants,
        // thenOutput and its descendants, then elseOutput and its descendants.
        if (elseOutput != null)
        {
            target.add(elseOutput);
            elseOutput.addChildRules(target);
        }
    }
}
