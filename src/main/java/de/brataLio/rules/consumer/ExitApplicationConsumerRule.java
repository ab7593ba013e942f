/*
 * A consumer rule that closes all desktop clients on the Swing thread. When it fires within 4
 * seconds of this class being loaded and early-exit warnings are not turned off, it shows a notice
 * and waits 15 seconds instead. It then closes only if no settings-opened event arrived during
 * that wait.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.SettingsOpenedEvent;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.swing.notificationWindow.NotificationWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.Timer;

public class ExitApplicationConsumerRule extends ConsumerRule {

    /**
     * Static, so it is set once when the class is initialized and shared by every instance; action
     * compares the current time with it to detect an exit right after start.
     */
    protected static long creationTime = System.currentTimeMillis();

    protected boolean dontWarnOnEarlyExit;

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration, EditRequest.RuleEditListener listener) {
        return translateAndFormat("exitApplication");
    }

    @Override
    public void action(boolean untilCancelActionCalled) {
        super.action(untilCancelActionCalled);
        // Example: with creationTime 10000, a call at 12500 gives 14000 > 12500, so the delayed
        // path runs; a call at 14000 or later exits at once.
        if (creationTime + 4000L > System.currentTimeMillis() && !dontWarnOnEarlyExit) {
            // opened less than 4 seconds ago -> show info
            NotificationWindow.showApplicationClosed();
            Timer t = new Timer(15000, new ActionListener() {
                boolean settingsWereOpened = false;
                protected EventBus.EventListener settingsOpenedEventListener = (event) -> settingsWereOpened = true;

                {
                    // add listener, which prevents application closing, if the settings are opened
                    EventBus.get().addEventListener(SettingsOpenedEvent.class,
                            EventBus.ExecutionContext.IMMEDIATE, settingsOpenedEventListener);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The listener is removed on both outcomes so that it does not outlive the
                    // timer.
                    EventBus.get().removeEventListener(settingsOpenedEventListener);
                    if (!settingsWereOpened) {
                        Helper.runLaterInSwingThread(() -> DesktopClient.closeAll(true));
                    }
                }
            });
            t.setRepeats(false);
            t.start();
        } else {
            doExit();
        }
    }

    private void doExit() {
        Helper.runLaterInSwingThread(() -> DesktopClient.closeAll(true));
    }

    @Override
    public EnumSet<UserRight> getRequiredRights() {
        return EnumSet.of(UserRight.closeWindow);
    }
}
