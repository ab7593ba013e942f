/*
 * Offers two ways to open a second settings window for provisioning: one seeded with a copy of the
 * current configuration, one with a configuration read from a JSON file. Both copy the current
 * window's position and size, hide it, clear the desktop client cache and block on the new window.
 * After it closes, both announce the original configuration's proxy type again, clear the cache
 * once more and show the first window again.
 */
package de.brataLio.settings.provisioning;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.config.DesktopClientConfiguration;
import de.brataLio.config.UserRight;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.ProxyTypeChangedEvent;
import de.brataLio.settings.ControllerBase;
import de.brataLio.settings.SettingsController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * This page is responsible for provisioning tasks, e.g. loading a configuration or provisioning the current one.
 */
public class ProvisioningController extends ControllerBase {

	@FXML
	Button buttonUseCurrent;
	@FXML
	Button buttonLoad;

	@Override
	public void init() {
		super.init();

		buttonUseCurrent.setOnAction(e -> {
			DesktopClientConfiguration configuration = (DesktopClientConfiguration)desktopClientConfiguration.clone();
			// The copy's provisioning rights become every right the current user holds, except the
			// right to provision itself.
			configuration.getProvisioningRights().addAll(desktopClientConfiguration.getUserRights());
			configuration.getProvisioningRights().remove(UserRight.settingsProvisioning);
			SettingsController c2 = SettingsController.showSettings(configuration, desktopClientConfiguration, settingsController.getScreenshots(), null, true, settingsController.isOffscreen());
			Window stage = settingsController.getStage();
			Window stage2 = c2.getStage();
			// The second window takes the exact position and size of this one, so the swap looks
			// like a change of page.
			stage2.setX(stage.getX());
			stage2.setY(stage.getY());
			stage2.setWidth(stage.getWidth());
			stage2.setHeight(stage.getHeight());
			settingsController.getStage().hide();

			// Cached clients are dropped before and after the modal window, because the other
			// configuration may use a different proxy.
			settingsController.disposeDesktopClientCache();
			((Stage)c2.getStage()).showAndWait();
			// Restores listeners to the proxy type of the original configuration, which the second
			// window may have changed.
			EventBus.get().fireEvent(new ProxyTypeChangedEvent(desktopClientConfiguration.getProxyType()));
			settingsController.disposeDesktopClientCache();
			((Stage)settingsController.getStage()).show();
		});

		buttonLoad.setOnAction(e -> {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(resources.getString("Load"));
			fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(String.format(resources.getString("fileType"), DesktopClient.getApplicationName(true)), "configuration.json"),
				new FileChooser.ExtensionFilter(resources.getString("AllFiles"), "*.*")
			);
			fileChooser.setInitialFileName("configuration.json");

			// Returns null when the dialog is cancelled, so nothing happens then.
			File selectedFile = fileChooser.showOpenDialog(buttonLoad.getScene().getWindow());
			if (selectedFile != null) {
				try (InputStream inputStream = Files.newInputStream(selectedFile.toPath())) {
					// The whole file is read as a string and parsed with the configuration's Gson
					// instance, then post-processed before use.
					DesktopClientConfiguration newConfig = DesktopClient.getGsonForConfiguration().fromJson(Helper.convertStreamToString(inputStream), DesktopClientConfiguration.class);
					newConfig.afterReadingConfiguration();
					SettingsController c2 = SettingsController.showSettings(newConfig, desktopClientConfiguration, settingsController.getScreenshots(), selectedFile.toPath(), true, settingsController.isOffscreen());
					Window stage = settingsController.getStage();
					Window stage2 = c2.getStage();
					stage2.setX(stage.getX());
					stage2.setY(stage.getY());
					stage2.setWidth(stage.getWidth());
					stage2.setHeight(stage.getHeight());
					settingsController.getStage().hide();

					settingsController.disposeDesktopClientCache();
					((Stage)c2.getStage()).showAndWait();
					EventBus.get().fireEvent(new ProxyTypeChangedEvent(desktopClientConfiguration.getProxyType()));
					settingsController.disposeDesktopClientCache();
					((Stage)settingsController.getStage()).show();
				} catch (Throwable ex) {
					// Any failure while reading, parsing or opening the window is shown as an
					// error dialog; the stream is closed by the try block.
					DesktopClient.getApplicationHelper().showError(resources.getString("errorReading"), ex, false);
				}
			}
		});
	}
}
