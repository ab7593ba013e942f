/*
 * A consumer rule that forwards action and cancel to both of its optional children, so that they
 * run together. Actions go left and then right. Cancellation runs in reverse order, clearing the
 * children before this rule's own flag.
 */
package de.brataLio.rules.consumer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;

public class AndConsumerRule extends DualChildConsumerRule {

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener listener) {
        return translateAndFormat("and", new Rule.NamedChildRule("left"), new Rule.NamedChildRule("right"));
    }

    @Override
    public void action(boolean untilCancelActionCalled) {
        super.action(untilCancelActionCalled);
        if (left != null) {
            ((ConsumerRule)left).action(untilCancelActionCalled);
        }
        if (right != null) {
            ((ConsumerRule)right).action(untilCancelActionCalled);
        }
    }

    @Override
    public void cancelAction() {
        if (right != null) {
            ((ConsumerRule)right).cancelAction();
        }
        if (left != null) {
            ((ConsumerRule)left).cancelAction();
        }
        super.cancelAction();
    }
}
