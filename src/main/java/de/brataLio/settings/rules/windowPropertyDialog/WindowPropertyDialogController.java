package de.brataLio.settings.rules.windowPropertyDialog;

import java.io.IOException;

import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.settings.ControllerBase;
import de.brataLio.settings.WindowControllerBase;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class WindowPropertyDialogController extends ControllerBase {

	private MyStage stage;

	@FXML
	private Button saveButton;

	@FXML
	private Button cancelButton;

	@FXML
	private BorderPane contentPane;

	/**
	 * Opens a window-modal dialog over the owner's exact bounds, showing the parent controller's
	 * root pane. The call blocks until the dialog closes, then returns save.booleanValue().
	 */
	public static boolean showWindowPropertyDialog(Stage owner, WindowControllerBase parentController) {

		final MutableBoolean save = new MutableBoolean();

		FXMLLoader fxmlLoader = new MyFXMLLoader(WindowPropertyDialogController.class, "WindowPropertyDialog.fxml");
		Stage stage = new MyStage();
		try {
			stage.setScene(new Scene(fxmlLoader.<Parent> load()));
		} catch (IOException e) {
			throw new RuntimeException("Fehler beim Öffnen des Dialogs " + WindowPropertyDialogController.class.getName() + ".", e);
		} // Load the scene.
		WindowPropertyDialogController controller = fxmlLoader.<WindowPropertyDialogController> getController();
		// The stage must be assigned before init(), because init() sets its title.
		controller.stage = (MyStage) stage;
		controller.init();

		// A JavaFX node has only one parent, so this removes the root pane from any pane that held
		// it before.
		controller.contentPane.setCenter(parentController.getRootPane()); // Settings nesting items

		// Cancel only closes the stage. Unlike Save, it never calls save.setTrue().
		controller.cancelButton.setOnAction(event -> {
			stage.close();
		});

		controller.saveButton.setOnAction(event -> {
			save.setTrue();
			stage.close();
		});

		FXUtilities.setNTTStageIcon(stage);
		stage.initOwner(owner);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setX(owner.getX());
		stage.setY(owner.getY());
		stage.setHeight(owner.getHeight());
		stage.setWidth(owner.getWidth());
		// showAndWait returns only after the stage closes by either button or by the window
		// itself, so save.booleanValue() is read afterwards.
		stage.showAndWait();

		return save.booleanValue();
	}

	public void close() {
		stage.fadeOut(true);
	}

	@Override
	public void init() {
		stage.setTitle(resources.getString("title"));
	}
}
