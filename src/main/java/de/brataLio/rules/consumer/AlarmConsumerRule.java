/*
 * A consumer rule that flashes a window on each screen listed by Screen, keeping the started flash
 * windows in a list so cancelAction can stop them. A held action calls flash with
 * Integer.MAX_VALUE and lasts until it is cancelled. A one-shot action passes 1 and registers a
 * callback that removes each window from the list. New flashes start only while the list is empty,
 * so repeated calls do not stack windows.
 */
package de.brataLio.rules.consumer;

import com.google.common.collect.Lists;

import de.brataLio.Screen;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.rules.Rule;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.swing.FlashScreenWindow;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableObject;

public class AlarmConsumerRule extends ConsumerRule {

    protected enum AlarmType { VISUAL }

    protected AlarmType alarmType = AlarmType.VISUAL;
    /**
     * Created lazily in action and set to null by cancelAction, so null and empty both mean that
     * nothing is flashing.
     */
    protected transient List<FlashScreenWindow> flashingWindows;

    @Override
    protected Object[] getOptionTextElements(DesktopClientConfiguration config, EditRequest.RuleEditListener listener) {
        return translateAndFormat("show", new Rule.NamedSelectionAttribute<AlarmType>("alarmType") {
            @Override
            protected List<AlarmType> getItems() {
                return Lists.newArrayList(EnumSet.allOf(AlarmType.class));
            }
        });
    }

    @Override
    public void action(boolean untilCancelActionCalled) {
        super.action(untilCancelActionCalled);
        if (flashingWindows == null) {
            flashingWindows = new ArrayList<>();
        }

        if (flashingWindows.isEmpty()) {
            if (untilCancelActionCalled) {
                for (String screenDescription : Screen.getScreenDescriptions()) {
                    flashingWindows.add(FlashScreenWindow.flash(screenDescription, Integer.MAX_VALUE, null));
                }
            } else {
                for (String screenDescription : Screen.getScreenDescriptions()) {
                    // The holder lets the removal callback refer to the window that flash returns,
                    // which does not exist yet when the lambda is built.
                    MutableObject<FlashScreenWindow> flashingWindowRef = new MutableObject<>();
                    flashingWindowRef.setValue(FlashScreenWindow.flash(screenDescription, 1, () -> flashingWindows.remove(flashingWindowRef.getValue())));
                    flashingWindows.add(flashingWindowRef.getValue());
                }
            }
        }
    }

    @Override
    public void cancelAction() {
        super.cancelAction();
        if (flashingWindows != null) {
            for (FlashScreenWindow flashingWindow : flashingWindows) {
                flashingWindow.setStop(true);
            }
            // Dropping the list lets the next action start a fresh set of windows.
            flashingWindows = null;
        }
    }
}
