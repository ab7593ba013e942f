/*
 * Loads every settings page and dialog FXML on the JavaFX thread and checks, by reflection, that
 * each @FXML field of the resulting controller was set. Pages go through MyFXMLLoader with their
 * controller class, the shared dialogs through a plain FXMLLoader with the Dialogs bundle, and
 * Welcome.fxml is only loaded. Failures on the JavaFX thread are handed to a future, which the
 * test thread waits on.
 */
package de.brataLio.settings;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.brataLio.dialogs.AlertDialog;
import de.brataLio.dialogs.aboutDialog.AboutDialogController;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.settings.general.GeneralController;
import de.brataLio.settings.provisioning.ProvisioningController;
import de.brataLio.settings.rights.RightsController;
import de.brataLio.settings.rules.RulesController;
import de.brataLio.settings.rules.windowPropertyDialog.WindowPropertyDialogController;
import de.brataLio.settings.window.colors.WindowColorsController;
import de.brataLio.settings.window.content.WindowContentController;
import de.brataLio.settings.window.content.variableDialog.VariableDialogController;
import de.brataLio.settings.window.general.WindowGeneralController;
import de.brataLio.settings.window.parent.WindowParentController;
import de.brataLio.settings.window.parent.windowSelectionDialog.WindowSelectionDialogController;
import de.brataLio.settings.window.position.WindowPositionController;
import de.brataLio.settings.window.position.positionDialog.PositionDialogController;
import de.brataLio.settings.window.scaling.WindowScalingController;
import de.brataLio.settings.window.size.WindowSizeController;
import de.brataLio.settings.windows.WindowsController;

import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

class FxmlViewsTest {

	/**
	 * Every view loads the way the code loads it, and every @FXML field of its controller is bound
	 * (linkButton is created in code).
	 */
	@Test
	void everyViewLoadsAndBindsItsController() throws Exception {
		// startup throws IllegalStateException when JavaFX is already running in this JVM.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				// Each pair is a controller class and the FXML name that is passed with it to
				// MyFXMLLoader.
				Object[][] pages = { { SettingsController.class, "Settings.fxml" }, { GeneralController.class, "General.fxml" }, { RulesController.class, "Rules.fxml" }, { RightsController.class, "Rights.fxml" }, { ProvisioningController.class, "Provisioning.fxml" }, { WindowsController.class, "Windows.fxml" }, { WindowGeneralController.class, "WindowGeneral.fxml" }, { WindowContentController.class, "WindowContent.fxml" }, { WindowColorsController.class, "WindowColors.fxml" }, { WindowParentController.class, "WindowParent.fxml" }, { WindowPositionController.class, "WindowPosition.fxml" }, { WindowSizeController.class, "WindowSize.fxml" }, { WindowScalingController.class, "WindowScaling.fxml" }, { WindowSelectionDialogController.class, "WindowSelectionDialog.fxml" }, { VariableDialogController.class, "VariableDialog.fxml" }, { PositionDialogController.class, "PositionDialog.fxml" }, { WindowPropertyDialogController.class, "WindowPropertyDialog.fxml" }, { AboutDialogController.class, "AboutDialog.fxml" } };
				for (Object[] page : pages) {
					MyFXMLLoader loader = new MyFXMLLoader((Class<?>) page[0], (String) page[1]);
					loader.load();
					assertBound(loader.getController());
				}
				// These dialogs share one resource bundle, and each must load a Pane as its root.
				for (String dialog : new String[] { "AlertDialog.fxml", "ChoiceDialog.fxml", "ConfirmDialog.fxml", "PromptDialog.fxml" }) {
					FXMLLoader loader = new FXMLLoader(AlertDialog.class.getResource(dialog));
					loader.setResources(ResourceBundle.getBundle("de.brataLio.dialogs.Dialogs"));
					assertInstanceOf(Pane.class, loader.load());
					assertBound(loader.getController());
				}
				// Welcome.fxml takes the bundle named after SettingsController; its controller is
				// not checked.
				FXMLLoader welcome = new FXMLLoader(SettingsController.class.getResource("Welcome.fxml"));
				welcome.setResources(ResourceBundle.getBundle(SettingsController.class.getName()));
				welcome.load();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		// Rethrows any failure from the JavaFX thread, wrapped in an ExecutionException.
		done.get(60, TimeUnit.SECONDS);
	}

	static void assertBound(Object controller) throws IllegalAccessException {
		// Walks up the class chain to Object so that @FXML fields declared in superclasses are
		// checked too.
		for (Class<?> c = controller.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(FXML.class) && !field.getName().equals("linkButton")) {
					field.setAccessible(true);
					// The failure message names the class and field that stayed null.
					assertNotNull(field.get(controller), c.getSimpleName() + "." + field.getName());
				}
			}
		}
	}
}
