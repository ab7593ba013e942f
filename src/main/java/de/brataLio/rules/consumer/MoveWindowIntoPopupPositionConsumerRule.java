/*
 * Places one window (windowId) right next to another window (moveToWindowId), the way a popup sits
 * beside the element it belongs to. action finds both running DesktopClients and computes a new
 * location from their Swing bounds and from the target's screen rectangle. It applies that
 * location as a temporary location registered under this rule. cancelAction later reverts it on
 * the Swing thread, unless the rule has become active again by then. The settings UI adds a second
 * window selector that writes moveToWindowId.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.SelectFromListEditRequest;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Label;

public class MoveWindowIntoPopupPositionConsumerRule extends WindowBasedConsumerRule {

	/**
	 * Id of the window to place next to. If no running client has this id, action moves nothing.
	 */
	protected String moveToWindowId;

	/**
	 * Shows the target's quoted name, or "..." when the id cannot be resolved in the
	 * configuration. Picking an entry from the list sets moveToWindowId.
	 */
	protected Label getMoveToWindowSelectionElement(DesktopClientConfiguration desktopClientConfiguration, EditRequest.RuleEditListener ruleEditListener) {
		WindowConfiguration moveToWindowConfiguration = desktopClientConfiguration.getWindows().getFromID(moveToWindowId);

		SelectFromListEditRequest.SelectFromListSelectionListener<WindowConfiguration> selectWindowListener = (editRequest, selectedWindow) -> moveToWindowId = selectedWindow.getId();
		SelectFromListEditRequest.StringConverter<WindowConfiguration> selectWindowConverter = (selectedWindow) -> {
			return selectedWindow.getName();
		};
		WindowType windowType = getWindowsToDisplay();

		List<WindowConfiguration> windowsToDisplay = new ArrayList<>();

		for (WindowConfiguration windowConfiguration : desktopClientConfiguration.getWindows()) {
			// For the NORMAL_WINDOW type, fullscreen and app-bar windows are left out of the list;
			// for any other type, every window is listed.
			if (WindowType.NORMAL_WINDOW.equals(windowType) && (windowConfiguration.isFullscreen() || windowConfiguration.isAppBar())) {
				continue;
			}

			windowsToDisplay.add(windowConfiguration);
		}

		SelectFromListEditRequest windowSelection = new SelectFromListEditRequest(moveToWindowConfiguration, windowsToDisplay, selectWindowListener, selectWindowConverter);

		Label label = new Label(moveToWindowConfiguration == null ? "\"...\"" : "\"" + moveToWindowConfiguration.getName() + "\"");

		makeNodeInteractive(label, ruleEditListener, windowSelection);

		return label;
	}

	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration, EditRequest.RuleEditListener ruleEditListener) {
		return translateAndFormat("moveWindowIntoPopupPosition", //
				getWindowSelectionElement(desktopClientConfiguration, ruleEditListener), //
				getMoveToWindowSelectionElement(desktopClientConfiguration, ruleEditListener));
	}

	@Override
	public void action(boolean temporary) {
		super.action(temporary);

		for (DesktopClient desktopClientMoveTo : DesktopClient.getDesktopClients()) {
			if (desktopClientMoveTo.getConfiguration().getId().equals(moveToWindowId)) {
				//found the window to move to
				for (DesktopClient desktopClientMoveFrom : DesktopClient.getDesktopClients()) {
					if (desktopClientMoveFrom.getConfiguration().getId().equals(windowId)) {
						//found the window to modify location
						Rectangle moveToWindowScreenRectangle = desktopClientMoveTo.getConfiguration().getScreenRectangle();

						java.awt.Rectangle moveToWindowBounds = desktopClientMoveTo.getSwingWindow().getBounds();
						java.awt.Rectangle moveFromWindowBounds = desktopClientMoveFrom.getSwingWindow().getBounds();

						// Centre of the target window relative to the origin of its own screen.
						java.awt.Point moveToWindowCenter = new java.awt.Point(//
								(moveToWindowBounds.x - moveToWindowScreenRectangle.x) + moveToWindowBounds.width / 2, //
								(moveToWindowBounds.y - moveToWindowScreenRectangle.y) + moveToWindowBounds.height / 2);

						// Distance of the centre from the screen middle as a fraction: 0 at the
						// middle, 0.5 at an edge. Example: screen 1920x1080 at (0,0), target at
						// x=1800, y=500, 100x80 wide. The centre is (1850,540), so xOffset =
						// 1850/1920 - 0.5 ≈ 0.46 and yOffset = 0.
						double xOffset = Math.abs(((double) moveToWindowCenter.x / (double) moveToWindowScreenRectangle.width) - 0.5d);
						double yOffset = Math.abs(((double) moveToWindowCenter.y / (double) moveToWindowScreenRectangle.height) - 0.5d);

						// Side placement is used only for app bars or taskbar add-ins that sit
						// nearer the left or right edge. Every other target gets the window placed
						// below it, or above it.
						if ((yOffset < xOffset) && (desktopClientMoveTo.getConfiguration().isAppBar() //
								|| desktopClientMoveTo.getConfiguration().isTaskbarAddin(WindowConfiguration.SeenFrom.APPLICATION))) {
							//closer to the left or right side, popup would be placed horizontally

							//to the side
							moveFromWindowBounds.x = moveToWindowBounds.x + moveToWindowBounds.width + 16;
							moveFromWindowBounds.y = moveToWindowBounds.y;

							// If the window would pass the screen bottom, it is pulled up so its
							// bottom ends 16 px above that edge.
							if (moveFromWindowBounds.y + moveFromWindowBounds.height > moveToWindowScreenRectangle.y + moveToWindowScreenRectangle.height) {
								moveFromWindowBounds.y = moveToWindowScreenRectangle.y + moveToWindowScreenRectangle.height - moveFromWindowBounds.height - 16;
							}

							// If the window would pass the right edge, it flips to the target's
							// left side. Continuing the example with a 300 px wide window: 1916 +
							// 300 > 1920, so x = 1800 - 300 - 16 = 1484.
							if (moveFromWindowBounds.x + moveFromWindowBounds.width > moveToWindowScreenRectangle.x + moveToWindowScreenRectangle.width) {
								moveFromWindowBounds.x = moveToWindowBounds.x - moveFromWindowBounds.width - 16;
							}
						} else {
							//above or below - popup would be more vertically

							//below
							moveFromWindowBounds.x = moveToWindowBounds.x;
							moveFromWindowBounds.y = moveToWindowBounds.y + moveToWindowBounds.height + 16;

							if (moveFromWindowBounds.y + moveFromWindowBounds.height > moveToWindowScreenRectangle.y + moveToWindowScreenRectangle.height) {
								moveFromWindowBounds.y = moveToWindowBounds.y - moveFromWindowBounds.height - 16;
							}

							// If the window would pass the right edge, it is shifted left to end
							// 16 px inside the screen.
							if (moveFromWindowBounds.x + moveFromWindowBounds.width > moveToWindowScreenRectangle.x + moveToWindowScreenRectangle.width) {
								moveFromWindowBounds.x = moveToWindowScreenRectangle.x + moveToWindowScreenRectangle.width - moveFromWindowBounds.width - 16;
							}
						}

						// The location is registered under this rule, so revertSetLocation(this)
						// in cancelAction can undo it.
						desktopClientMoveFrom.getSwingWindow().setTemporaryLocation(this, 100, moveFromWindowBounds.getLocation());
						break;
					}
				}

				// Stops after the first matching target, whether or not the window to move was
				// found.
				break;
			}
		}
	}

	@Override
	public void cancelAction() {
		super.cancelAction();

		for (DesktopClient desktopClient : DesktopClient.getDesktopClients()) {
			if (desktopClient.getConfiguration().getId().equals(windowId)) {
				// The revert is deferred through the JavaFX thread and then the Swing thread.
				// active is checked only then, so a rule that fired again in between keeps its
				// location.
				Platform.runLater(() -> Helper.runLaterInSwingThread(() -> {
					if (!active) {
						desktopClient.getSwingWindow().revertSetLocation(this);
					} else {
						//rule active again, leave it
					}
				}));
				break;
			}
		}
	}

	@Override
	public EnumSet<UserRight> getRequiredRights() {
		return EnumSet.of(UserRight.settingsWindowPosition);
	}
}
