/*
 * A consumer rule that moves one window to a position stored with the rule. In the settings UI, a
 * "position" label opens the window-position dialog on a working copy of that window's
 * configuration, and only a confirmed dialog turns the copy into the stored windowConfiguration.
 * When the rule fires, action finds the running DesktopClient whose configuration id equals
 * windowId, copies screen, parent, position and anchors from the stored configuration into it, and
 * repositions the window. cancelAction removes the temporary anchor and position values registered
 * under this rule from that client's configuration.
 */
package de.brataLio.rules.consumer;

import de.brataLio.DesktopClient;
import de.brataLio.config.AnchorPosition;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.settings.SettingsController;
import de.brataLio.settings.WindowControllerBase;
import de.brataLio.settings.rules.EditRequest;
import de.brataLio.settings.rules.InteractiveEditRequest;
import de.brataLio.settings.rules.windowPropertyDialog.WindowPropertyDialogController;
import de.brataLio.settings.window.position.WindowPositionController;

import java.util.EnumSet;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;

public class MoveWindowConsumerRule extends WindowBasedConsumerRule {

	/**
	 * Position confirmed in the dialog. It stays null until the user confirms one, and while it is
	 * null action and cancelAction leave every window alone.
	 */
	protected WindowConfiguration windowConfiguration;

	/**
	 * Builds the clickable "position" label; clicking it runs onEdit, which edits a copy and
	 * writes back to windowConfiguration only on confirmation.
	 */
	protected Label getPositionSelectionElement(DesktopClientConfiguration desktopClientConfiguration, EditRequest.RuleEditListener ruleEditListener) {
		Label label = new Label(getResources().getString("position"));

		makeNodeInteractive(label, ruleEditListener, new InteractiveEditRequest() {
			@Override
			public void onEdit(SettingsController settingsController) {
				// The source whose screen, parent, position and anchors are copied into the
				// reference below: the rule's stored position if there is one, otherwise the
				// window's current configuration.
				WindowConfiguration windowConfigurationUi = windowConfiguration == null ? //
						//no position stored yet, start from the current window configuration
						desktopClientConfiguration.getWindows().getFromID(windowId)
						: //use stored settings
						(WindowConfiguration) windowConfiguration.clone();

				WindowConfiguration existingWindowConfiguration = desktopClientConfiguration.getWindows().getFromID(windowId);

				// The reference object is what the dialog edits. It is a clone of the live
				// configuration, so other fields come from the window as it is now, or a
				// default-initialised configuration when the window is unknown.
				WindowConfiguration referenceWindowConfiguration;
				if (existingWindowConfiguration != null) {
					//copy current settings so that not yet changed/missing values are filled up
					referenceWindowConfiguration = (WindowConfiguration) existingWindowConfiguration.clone();
				} else {
					//new window, initialize base data
					referenceWindowConfiguration = new WindowConfiguration();
					referenceWindowConfiguration.initDefaults();
				}

				// Overlays the rule's position onto the reference, so the dialog opens showing the
				// position the rule would apply.
				applyTo(windowConfigurationUi, referenceWindowConfiguration);

				try {
					FXMLLoader loader = new MyFXMLLoader(WindowPositionController.class, "WindowPosition.fxml");
					Parent root = loader.load();
					// Every setter runs before init(), so the controller has its stage owner,
					// root, configuration and rule-window flag when it initialises.
					WindowControllerBase windowControllerBase = loader.getController();

					windowControllerBase.setSettingsController(settingsController);
					windowControllerBase.setRootPane(root);
					windowControllerBase.setDesktopClientConfiguration(desktopClientConfiguration);
					windowControllerBase.setWindowConfiguration(referenceWindowConfiguration);
					windowControllerBase.setIsInRuleWindow(true);

					windowControllerBase.init();

					// The desktop client cache is disposed before the dialog, after it, and again
					// after the try block, so the last call also runs when loading or showing the
					// dialog throws.
					settingsController.disposeDesktopClientCache();

					// Confirming makes the edited reference the rule's stored position. Cancelling
					// keeps the previous value, which may still be null.
					if (WindowPropertyDialogController.showWindowPropertyDialog(settingsController.getStage(), windowControllerBase)) {
						windowConfiguration = referenceWindowConfiguration;
					}

					settingsController.disposeDesktopClientCache();
				} catch (Exception e) {
					// Load or dialog failures are shown to the user instead of being propagated,
					// and the stored position is left unchanged.
					DesktopClient.getApplicationHelper().showError(getResources().getString("dialogError"), e, false);
				}

				settingsController.disposeDesktopClientCache();
			}
		});

		return label;
	}

	/**
	 * The position label is offered only while the selected window still exists in the
	 * configuration. For a deleted window, only the window selector is shown, using the
	 * "moveWindow1" text.
	 */
	@Override
	protected Object[] getOptionTextElements(DesktopClientConfiguration desktopClientConfiguration, //
											 EditRequest.RuleEditListener ruleEditListener) {
		//inspect current configuration (could be deleted)
		if (desktopClientConfiguration.getWindows().getFromID(windowId) != null) {
			return translateAndFormat("moveWindow2", //
					getWindowSelectionElement(desktopClientConfiguration, ruleEditListener), //
					getPositionSelectionElement(desktopClientConfiguration, ruleEditListener));
		} else {
			return translateAndFormat("moveWindow1", //
					getWindowSelectionElement(desktopClientConfiguration, ruleEditListener));
		}
	}

	/**
	 * Permanent copy used to seed the dialog. X and Y are read and written at the same dynamic
	 * anchor and relative to the screen, so the numbers keep their meaning. The anchor fields are
	 * set only after both positions.
	 */
	protected void applyTo(WindowConfiguration interactiveConfig, WindowConfiguration storageConfig) {
		storageConfig.setScreen(interactiveConfig.getScreen(true));

		//parent is always taken as seen from the application
		storageConfig.setParent(interactiveConfig.getParent(WindowConfiguration.SeenFrom.APPLICATION));

		AnchorPosition anchorPosition = interactiveConfig.getDynamicAnchorPosition();

		//apply position from UI
		storageConfig.setPositionX(anchorPosition, WindowConfiguration.PositionBase.SCREEN, interactiveConfig.getPositionX(anchorPosition, WindowConfiguration.PositionBase.SCREEN, false), false);
		storageConfig.setPositionY(anchorPosition, WindowConfiguration.PositionBase.SCREEN, interactiveConfig.getPositionY(anchorPosition, WindowConfiguration.PositionBase.SCREEN, false), false);

		storageConfig.setAnchorPosition(interactiveConfig.getAnchorPosition());
		storageConfig.setDynamicAnchorPosition(anchorPosition);
	}

	/**
	 * Copy used when the rule fires, choosing between temporary values and a permanent change that
	 * is saved.
	 */
	protected void applyTo(WindowConfiguration interactiveConfig, WindowConfiguration storageConfig, boolean temoporaryAction) {
		storageConfig.setScreen(interactiveConfig.getScreen(true));

		//parent is always taken as seen from the application
		storageConfig.setParent(interactiveConfig.getParent(WindowConfiguration.SeenFrom.APPLICATION));

		boolean temporarySetting;
		// The values are temporary when the action is temporary or when the window does not
		// restore its position. Only a non-temporary action on a window with restorePosition set
		// changes the configuration permanently.
		if (temoporaryAction || (!storageConfig.isRestorePosition())) {
			temporarySetting = true;
		} else {
			//non-temporary action on a window with restorable position - make permanent
			temporarySetting = false;
		}

		// Positions get this rule as owner only for temporary actions. In the case
		// "temporary=false, restorePosition=false" they are still written as temporary, but with a
		// null owner.
		MoveWindowConsumerRule owner = temoporaryAction ? this : null;

		if (temporarySetting) {
			AnchorPosition anchorPosition = interactiveConfig.getDynamicAnchorPosition();

			//apply same value as read (same anchor), temporary
			storageConfig.setPositionX(anchorPosition, WindowConfiguration.PositionBase.SCREEN, //
					interactiveConfig.getPositionX(anchorPosition, WindowConfiguration.PositionBase.SCREEN, false), //
					true, owner);
			storageConfig.setPositionY(anchorPosition, WindowConfiguration.PositionBase.SCREEN, //
					interactiveConfig.getPositionY(anchorPosition, WindowConfiguration.PositionBase.SCREEN, false), //
					true, owner);

			// Anchors are always pushed with this rule as owner, whatever owner holds, which is
			// what cancelAction removes by.
			storageConfig.pushTemporaryAnchorPosition(this, interactiveConfig.getAnchorPosition());
			storageConfig.pushTemporaryDynamicAnchorPosition(this, anchorPosition);
		} else {
			AnchorPosition anchorPosition = interactiveConfig.getDynamicAnchorPosition();

			//apply
			storageConfig.setPositionX(anchorPosition, WindowConfiguration.PositionBase.SCREEN, interactiveConfig.getPositionX(anchorPosition, WindowConfiguration.PositionBase.SCREEN, false), false, owner);
			storageConfig.setPositionY(anchorPosition, WindowConfiguration.PositionBase.SCREEN, interactiveConfig.getPositionY(anchorPosition, WindowConfiguration.PositionBase.SCREEN, false), false, owner);

			storageConfig.setAnchorPosition(interactiveConfig.getAnchorPosition());
			storageConfig.setDynamicAnchorPosition(anchorPosition);

			// Only the permanent branch schedules a configuration write.
			DesktopClient.writeConfigurationDelayed();
		}
	}

	/**
	 * super.action runs first. Only the first running client with a matching id is updated and
	 * repositioned.
	 */
	@Override
	public void action(boolean temporary) {
		super.action(temporary);

		//override content, so that config is up to date
		if (windowConfiguration != null) {
			//there are new settings
			for (DesktopClient desktopClient : DesktopClient.getDesktopClients()) {
				WindowConfiguration storedWindowConfiguration = desktopClient.getConfiguration();
				if (storedWindowConfiguration.getId().equals(windowId)) {
					applyTo(windowConfiguration, storedWindowConfiguration, temporary);
					desktopClient.updateWindowPositionFromConfiguration();
					break;
				}
			}
		}
	}

	/**
	 * Removes the four temporary values registered under this rule and then repositions the window
	 * from what remains. This requires that a position has been stored.
	 */
	@Override
	public void cancelAction() {
		if (windowConfiguration != null) {
			//there are new settings
			for (DesktopClient desktopClient : DesktopClient.getDesktopClients()) {
				WindowConfiguration storedWindowConfiguration = desktopClient.getConfiguration();
				if (storedWindowConfiguration.getId().equals(windowId)) {
					storedWindowConfiguration.removeTemporaryAnchorPosition(this);
					storedWindowConfiguration.removeTemporaryDynamicAnchorPosition(this);
					storedWindowConfiguration.removeTemporaryPositionX(this);
					storedWindowConfiguration.removeTemporaryPositionY(this);
					desktopClient.updateWindowPositionFromConfiguration();
					break;
				}
			}
		}
	}

	/**
	 * Editing or running this rule requires the window-position settings right.
	 */
	@Override
	public EnumSet<UserRight> getRequiredRights() {
		return EnumSet.of(UserRight.settingsWindowPosition);
	}

}
