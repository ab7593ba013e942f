/*
 * A consumer rule that hides the desktop client window whose configuration id equals the chosen
 * window id. A held action passes this rule as the owner of the temporary hidden state, and
 * cancelAction hands this rule to revertSetVisible. A one-shot call uses the overload without an
 * owner.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.settings.rules.EditRequest;

import java.util.EnumSet;

public class HideWindowConsumerRule extends WindowBasedConsumerRule {

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener listener) {
        return translateAndFormat("hideWindow", getWindowSelectionElement(config, listener));
    }

    @Override
    public void action(boolean untilCancelActionCalled) {
        super.action(untilCancelActionCalled);
        for (DesktopClient client : DesktopClient.getDesktopClients()) {
            if (client.getConfiguration().getId().equals(windowId)) {
                if (untilCancelActionCalled) {
                    client.getSwingWindow().setTemporaryVisibility(this, false);
                } else {
                    client.getSwingWindow().setTemporaryVisibility(false);
                }
                // Only the first client with this id is changed; if no client matches, nothing
                // happens.
                break;
            }
        }

    }

    @Override
    public void cancelAction() {
        super.cancelAction();
        for (DesktopClient client : DesktopClient.getDesktopClients()) {
            if (client.getConfiguration().getId().equals(windowId)) {
                // Runs on every cancel, even if this rule never hid the window.
                client.getSwingWindow().revertSetVisible(this);
                break;
            }
        }
    }

    @Override
    public EnumSet<UserRight> getRequiredRights() {
        return EnumSet.of(UserRight.settingsWindowGeneral);
    }
}
