/*
 * A consumer rule that passes actions and cancellations to its child after delays in milliseconds,
 * using one non-repeating Swing timer for whichever delay is pending. isPassingThrough marks that
 * the child has been started and not yet cancelled, and only then is the child reported as active.
 * An action clears a pending delayed cancel, and a cancel stops a pending delayed action, so at
 * most one delay runs at a time.
 */
package de.brataLio.rules.consumer;

import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

public class DelayConsumerRule extends SingleChildConsumerRule {

    /**
     * Both delays are edited in the range 0 to 60000; zero or less makes that step immediate.
     */
    protected int activationDelay;
    protected int deActivationDelay;

    protected transient Timer timer;
    protected transient boolean isPassingThrough;
    /**
     * True only while the timer holds a delayed cancel, which lets action tell it apart from a
     * delayed activation.
     */
    private transient boolean isDeactivationPending;

    @Override
    public void action(boolean untilCancelActionCalled) {
        super.action(untilCancelActionCalled);
        // A pending delayed cancel is dropped so it cannot cancel the child after this action.
        if (timer != null && isDeactivationPending) {
            timer.stop();
            timer = null;
            isDeactivationPending = false;
        }

        if (child != null) {
            if (activationDelay <= 0) {
                isPassingThrough = true;
                ((ConsumerRule)child).action(untilCancelActionCalled);
            } else {
                // A second action during the activation delay restarts the countdown instead of
                // stacking timers. Example: with a 1000 ms delay, calls at 0 and 600 ms start the
                // child at 1600 ms.
                if (timer != null) {
                    timer.restart();
                } else {
                    timer = new Timer(activationDelay, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Clearing the field first makes a later action create a new timer
                            // rather than restart this finished one.
                            timer = null;
                            ((ConsumerRule)child).action(untilCancelActionCalled);
                            isPassingThrough = true;
                        }
                    });
                    timer.setRepeats(false);
                    timer.start();
                }
            }
        }
    }

    @Override
    public void cancelAction() {
        super.cancelAction();
        // Stops a pending delayed activation so the child never starts after a cancel.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        isDeactivationPending = false;
        if (deActivationDelay <= 0) {
            isPassingThrough = false;
            if (child != null) {
                ((ConsumerRule)child).cancelAction();
            }
        } else {
            // The child keeps running until the deactivation delay ends; an action in between
            // stops this timer and drops the cancel.
            timer = new Timer(deActivationDelay, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    timer = null;
                    isDeactivationPending = false;
                    isPassingThrough = false;
                    if (child != null) {
                        ((ConsumerRule)child).cancelAction();
                    }
                }
            });
            timer.setRepeats(false);
            isDeactivationPending = true;
            timer.start();
        }
    }

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener listener) {
        return translateAndFormat(getClass().getSimpleName(), new Rule.NamedNumberAttribute("activationDelay", 0L, 60000L),
                new Rule.NamedChildRule("child"),
                new Rule.NamedNumberAttribute("deActivationDelay", 0L, 60000L));
    }

    @Override
    public void addCurrentlyActiveConsumerRules(List<ConsumerRule> result) {
        // While the activation delay is still pending the child is not reported, so window queries
        // ignore it.
        if (child != null && isPassingThrough) {
            addConsumerOrChildRule(result, child);
        }
    }
}
