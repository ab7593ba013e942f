/*
 * Shows a window-modal dialog where the user picks how the x and y window positions are stored.
 * The static entry point loads the FXML and gives the controller its stage and the
 * WindowConfiguration. It then calls init, which fills both choice boxes, preselects the current
 * formats and wires the buttons. Save writes both selections into the shared configuration object
 * and closes the dialog, while cancel closes it without writing anything.
 */
package de.brataLio.settings.window.position.positionDialog;

import de.brataLio.DesktopClient;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.settings.ControllerBase;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PositionDialogController extends ControllerBase
{
  private MyStage stage;
  
  @FXML
  private Button saveButton;
  
  @FXML
  private Button cancelButton;
  
  @FXML
  private ChoiceBox<ItemWrapper<WindowConfiguration.PositionStorageFormat>> cbPositionXStorageFormat;
  
  @FXML
  private ChoiceBox<ItemWrapper<WindowConfiguration.PositionStorageFormat>> cbPositionYStorageFormat;
  
  private WindowConfiguration windowConfiguration;

  public static void showPositionDialog(Stage owner, WindowConfiguration windowConfiguration)
  {
    try
    {
      FXMLLoader fxmlLoader = new MyFXMLLoader(PositionDialogController.class, "PositionDialog.fxml");
      MyStage stage = new MyStage();
      Scene scene = new Scene((Parent)fxmlLoader.load());
      stage.setScene(scene);
      PositionDialogController positionDialogController = (PositionDialogController)fxmlLoader.getController();
      positionDialogController.stage = stage;
      positionDialogController.windowConfiguration = windowConfiguration;
      // init reads both stage and windowConfiguration, so the two fields must be assigned before
      // this call or init would dereference null.
      positionDialogController.init();
      FXUtilities.setNTTStageIcon(stage);
      stage.initOwner(owner);
      // WINDOW_MODAL blocks input to the owner window, but not to other windows, while the dialog
      // is open.
      stage.initModality(Modality.WINDOW_MODAL);
      stage.show();
    } catch (Throwable t)
    {
      // Any failure, including an FXML load error or a bad cast of the controller, is shown
      // through the application helper instead of reaching the caller.
      DesktopClient.getApplicationHelper().showError("Error showing dialog.", t, false);
    }
  }

  private List<ItemWrapper<WindowConfiguration.PositionStorageFormat>> getItems(String axis)
  {
    // Builds one wrapper per storage format, tagged with the axis string, and leaves out
    // SOPHISTICATED. The x box and the y box each get their own freshly built list.
    return Arrays.stream(WindowConfiguration.PositionStorageFormat.values()).filter(format -> {
      if (format.equals(WindowConfiguration.PositionStorageFormat.SOPHISTICATED))
      {
        return false;
      }
      return true;
    }).map(format -> new ItemWrapper<>(axis, format)).collect(Collectors.toList());
  }

  public void close()
  {
    stage.fadeOut(true);
  }

  /* (non-Javadoc)
   * @see de.brataLio.settings.ControllerBase#init()
   */
  @Override
  public void init()
  {
    stage.setTitle(resources.getString("title"));
    cbPositionXStorageFormat.getItems().setAll(getItems("x"));
    cbPositionYStorageFormat.getItems().setAll(getItems("y"));
    select(cbPositionXStorageFormat, windowConfiguration.getPositionXStorageFormat());
    select(cbPositionYStorageFormat, windowConfiguration.getPositionYStorageFormat());
    cancelButton.setOnAction(e -> close());
    // Save copies the selected format of each box into the configuration, x first and then y, and
    // only then closes the dialog.
    saveButton.setOnAction(e -> 
      {
        windowConfiguration.setPositionXStorageFormat(cbPositionXStorageFormat.getSelectionModel().getSelectedItem().getWrappedContent());
        windowConfiguration.setPositionYStorageFormat(cbPositionYStorageFormat.getSelectionModel().getSelectedItem().getWrappedContent());
        close();
      });
  }
}
