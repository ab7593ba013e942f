/*
 * Connects a producer child to a consumer child: once started, it listens for the producer's
 * toggle events and fires the consumer's action whenever the toggle is active. start registers
 * this rule as the producer's listener, and stop stops only the producer. The remaining methods
 * report which consumer is currently active and flatten the child tree for callers.
 */
package de.brataLio.rules;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.consumer.ConsumerRule;
import de.brataLio.rules.producer.ProducerRule;
import de.brataLio.settings.rules.EditRequest;

import java.util.List;

public class IfThenRule extends Rule implements ProducerRule.ProducerToggleListener
{
    @ChildRuleAnnotation(allowed = ProducerRule.class)
    protected Rule ifInput;

    @ChildRuleAnnotation(allowed = ConsumerRule.class)
    protected Rule thenOutput;

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener handler)
    {
        return translateAndFormat("ifthen", new NamedChildRule("ifInput"), new NamedChildRule("thenOutput"));
    }

    @Override
    public void start()
    {
        // The listener is set before the producer starts, so it is already in place once the
        // producer runs; a null or non-producer input is skipped.
        if (ifInput instanceof ProducerRule)
        {
            ((ProducerRule) ifInput).setProducerToggleListener(this);
            ((ProducerRule) ifInput).start();
        }

    }

    @Override
    public void stop()
    {
        if (ifInput != null)
        {
            ifInput.stop();
        }
    }

    @Override
    public void onProducerToggled()
    {
        if (thenOutput != null && ((ProducerRule) ifInput).isToggleActive())
        {
            // Toggle on => call then output
            ((ConsumerRule) thenOutput).action(false);
        }
    }

    @Override
    public void addCurrentlyActiveConsumerRules(List<ConsumerRule> target)
    {
        // A null or non-producer input leaves this rule inert, as in start.
        if (ifInput instanceof ProducerRule && ((ProducerRule) ifInput).isToggleActive())
        {
            //Toggle is on
            addConsumerOrChildRule(target, thenOutput);
        }
    }

    @Override
    public void addChildRules(List<Rule> target)
    {
        if (ifInput != null)
        {
            // Each child is added before its own descendants, so the list comes out in pre-order.
            target.add(ifInput);
            ifInput.addChildRules(target);
        }
        if (thenOutput != null)
        {
            target.add(thenOutput);
            thenOutput.addChildRules(target);
        }
    }

    public void callOutputRuleAction()
    {
        // Fires the then output directly, without checking the producer's toggle state.
        if (thenOutput != null)
        {
            ((ConsumerRule) thenOutput).action(false);
        }
    }
}
