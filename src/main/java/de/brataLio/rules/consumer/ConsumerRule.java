package de.brataLio.rules.consumer;

import de.brataLio.rules.Rule;

/**
 * Base of rules that perform an effect. active is transient runtime state and starts false.
 */
public abstract class ConsumerRule extends Rule {

    protected transient boolean active;

    /**
     * @param untilCancelActionCalled   if true, the action is performed as long, as {@link #cancelAction()} or
     *                                  {@link #action(boolean)} is called again.
     *                                  If false, the action is performed once.
     */
    public void action(boolean untilCancelActionCalled) {
        // Only held calls set the flag, which cancelAction clears. One-shot calls (false) leave it unchanged.
        if (untilCancelActionCalled) {
            this.active = true;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("{} action called with untilCancelActionCalled: {}", getClass().getSimpleName(), untilCancelActionCalled);
        }
    }

    /**
     * Stops the action and reverts all modifications, which were done when {@link #action(boolean)} was called.
     * This method is always called when a rule is no longer active. Therefore it has to be implemented in a
     * very fault tolerant way.
     * It could be called, even when the rule was inactive!
     */
    public void cancelAction() {
        // Clears the flag unconditionally, so calling this on an inactive rule is harmless.
        this.active = false;
        if (logger.isDebugEnabled()) {
            logger.debug("{} cancel action called", getClass().getSimpleName());
        }
    }

    public boolean isActive() {
        return active;
    }
}
