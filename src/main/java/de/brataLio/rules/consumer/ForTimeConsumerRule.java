/*
 * A consumer rule that starts its child as a held action and cancels it after
 * maximumActivationTime milliseconds. The presence of the timer marks the child as running. The
 * timer is created on the first action, restarted by later actions to extend the time, and cleared
 * when it fires or on cancel.
 */
package de.brataLio.rules.consumer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

public class ForTimeConsumerRule extends SingleChildConsumerRule {

    protected int maximumActivationTime;

    protected transient Timer timer;

    @Override
    public void action(boolean untilCancelActionCalled) {
        super.action(untilCancelActionCalled);
        if (child != null) {
            // Restarting only extends the run and does not call the child again. Example: with
            // 5000 ms, calls at 0 and 3000 ms cancel the child at 8000 ms.
            if (timer != null) {
                timer.restart();
            } else {
                timer = new Timer(maximumActivationTime, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        timer = null;
                        ((ConsumerRule)child).cancelAction();
                    }
                });
                timer.setRepeats(false);
                timer.start();
                // always start temporary action
                ((ConsumerRule)child).action(true);
            }
        }
    }

    @Override
    public void cancelAction() {
        super.cancelAction();
        if (child != null) {
            if (timer != null) {
                timer.stop();
                timer = null;
            }
            ((ConsumerRule)child).cancelAction();
        }
    }

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener listener) {
        return translateAndFormat(getClass().getSimpleName(), new Rule.NamedChildRule("child"),
                new Rule.NamedNumberAttribute("maximumActivationTime", 0L, 60000L));
    }

    @Override
    public void addCurrentlyActiveConsumerRules(List<ConsumerRule> result) {
        // Checks the timer rather than the active flag, so the child is also reported after a
        // one-shot action while the time runs.
        if (timer != null) {
            addConsumerOrChildRule(result, child);
        }
    }
}
