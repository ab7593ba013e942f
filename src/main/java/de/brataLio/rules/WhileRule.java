package de.brataLio.rules;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.consumer.ConsumerRule;
import de.brataLio.rules.producer.ProducerRule;
import de.brataLio.settings.rules.EditRequest;

/**
 * Based on producer toggle events:
 * Whenever the producer is enabled, turns on the consumer.
 * Whenever the producer is disabled, turns off the consumer.
 */
public class WhileRule extends IfThenRule {

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener listener) {
        return translateAndFormat("while", new NamedChildRule("ifInput"), new NamedChildRule("thenOutput"));
    }

    /**
     * The consumer follows the producer state. It is held with action(true) while the toggle is
     * active and cancelled as soon as it is not. ifInput must be a ProducerRule for the cast.
     */
    @Override
    public void onProducerToggled() {
        // delegate 'producerToggled' event, based on the toggle state
        if (thenOutput != null) {
            if (((ProducerRule)ifInput).isToggleActive()) {
                ((ConsumerRule)thenOutput).action(true);
            } else {
                ((ConsumerRule)thenOutput).cancelAction();
            }
        }
    }
}
