/*
 * Runs a modal dialog where the user edits a WindowIdentifier, with title and class name each
 * having an on/off checkbox and a match mode, either by typing or by dragging a button over
 * another window on screen. The static entry point loads the FXML, hands the controller a clone of
 * the caller's identifier (or a new one when null), runs init and blocks until the stage closes.
 * Every control writes into that working identifier through listeners installed in init, and text
 * or checkbox changes re-check whether Save may be enabled. Only when Save was pressed is the
 * edited identifier returned; otherwise the caller gets back its own argument.
 */
package de.brataLio.settings.window.parent.windowSelectionDialog;

import com.google.common.base.Strings;

import de.brataLio.DesktopClient;
import de.brataLio.config.WindowIdentifier;
import de.brataLio.config.WindowIdentifier.MatchType;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.FontLoader;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.settings.ControllerBase;

import java.util.concurrent.ExecutionException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class WindowSelectionDialogController extends ControllerBase {

    /**
     * Assigned by showWindowSelectionDialog before init runs; init, close and the drag handlers
     * all dereference it.
     */
    private MyStage stage;

    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;
    @FXML
    private TextField tfWindowTitle;
    @FXML
    private TextField tfClassName;
    @FXML
    private CheckBox cbWindowTitle;
    @FXML
    private CheckBox cbClassName;
    @FXML
    private Button dragMe;

    @FXML
    private ComboBox<ItemWrapper<MatchType>> cbWindowTitleMatchType;
    @FXML
    private ComboBox<ItemWrapper<MatchType>> cbClassNameMatchType;

    private WindowIdentifier windowIdentifier;
    /**
     * Set true only by the Save handler and read after showAndWait returns, so closing by Cancel
     * or by the window frame leaves it false.
     */
    private boolean saveClicked;


    /**
     * Returns the argument unchanged, null included, on cancel or when anything thrown while
     * building or showing the dialog is caught below.
     */
    public static WindowIdentifier showWindowSelectionDialog(Stage parent, WindowIdentifier windowIdentifier){

        try{

            MyFXMLLoader fxmlLoader = new MyFXMLLoader(WindowSelectionDialogController.class, "WindowSelectionDialog.fxml");
            MyStage newStage = new MyStage();
            newStage.setScene(new Scene(fxmlLoader.load()));
            WindowSelectionDialogController controller = fxmlLoader.getController();
            // Both fields must be set before init, which reads stage for the title and
            // windowIdentifier for loading the controls.
            controller.stage = newStage;
            controller.windowIdentifier = windowIdentifier == null ? new WindowIdentifier() : (WindowIdentifier) windowIdentifier.clone();
            controller.init();
            FXUtilities.setNTTStageIcon(newStage);
            newStage.initOwner(parent);
            newStage.initModality(Modality.WINDOW_MODAL);
            // Blocks until the stage is hidden, so the saveClicked check below sees the final
            // state.
            newStage.showAndWait();

            if(!controller.saveClicked)
                return windowIdentifier;
            else
                return controller.windowIdentifier;

        }catch (Throwable t){

            // Catching Throwable means even an FXML load error or a failing init ends in an error
            // message rather than propagating to the caller.
            DesktopClient.getApplicationHelper().showError("Error showing dialog.", t, false);
            return windowIdentifier;
        }
    }

    /**
     * Shared by Cancel and Save; only saveClicked tells the two apart afterwards.
     */
    public void close(){
        stage.fadeOut(true);
    }

    /**
     * Copies the identifier into the controls; it runs once from init and again after each
     * successful drag pick, when the listeners are already attached and echo the values back into
     * the identifier.
     */
    protected void loadWindowIdentifier(){

        cbWindowTitle.setSelected(windowIdentifier.isMatchByTitle());
        cbClassName.setSelected(windowIdentifier.isMatchByClassName());
        // Null title or class name is shown as empty text.
        tfWindowTitle.setText(Strings.nullToEmpty(windowIdentifier.getTitle()));
        tfClassName.setText(Strings.nullToEmpty(windowIdentifier.getClassName()));

        initMatchType(cbWindowTitleMatchType, windowIdentifier.getTitleMatchType());
        initMatchType(cbClassNameMatchType, windowIdentifier.getClassNameMatchType());

        setDisabledStates();
    }

    @Override
    public void init(){

        stage.setTitle(resources.getString("title"));

        // Loading happens before the listeners below exist, so the initial fill does not write
        // back into the identifier.
        loadWindowIdentifier();


        cbWindowTitle.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {

            windowIdentifier.setMatchByTitle(newValue);
            setDisabledStates();
        });
        cbClassName.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {

            windowIdentifier.setMatchByClassName(newValue);
            setDisabledStates();
        });

        tfWindowTitle.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldvalue, String newValue) {

                windowIdentifier.setTitle(newValue);
                setDisabledStates();
            }
        });

        tfClassName.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldvalue, String newValue) {

                windowIdentifier.setClassName(newValue);
                setDisabledStates();
            }
        });

        // These two listeners only store the chosen mode and do not re-check the Save button.
        cbClassNameMatchType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            windowIdentifier.setClassNameMatchType(newValue.getWrappedContent());
        });

        cbWindowTitleMatchType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            windowIdentifier.setTitleMatchType(newValue.getWrappedContent());
        });

        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                close();
            }
        });

        saveButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                saveClicked = true;
                close();
            }
        });

        // If the icon font cannot be loaded, the failure is logged and the button keeps its
        // default font.
        try {
            dragMe.setFont(FontLoader.getFontAwesome(20));
        } catch(ExecutionException e) {

            logger.error("Could not load font awesome", e);
        }
        dragMe.setText("\uf05b");

        // While dragging, the owner window is hidden so the window under the cursor can be picked
        dragMe.setOnMousePressed(event->{

            dragMe.setCursor(Cursor.CROSSHAIR);
            stage.getOwner().setOpacity(0);
        });

        dragMe.setOnMouseDragged(event -> {

            // Screen coordinates are truncated to int, so 100.7 becomes 100; the lookup runs on
            // every drag event, so the last hovered point that yields a window wins.
            WindowIdentifier windowFromPoint = PlatformSpecific.get().getWindowFromPoint((int)event.getScreenX(), (int)event.getScreenY());
            logger.info("At Point({},{}) found window: {}", event.getScreenX(), event.getScreenY(), windowFromPoint);
            if(windowFromPoint != null) {
                // A picked window switches on both criteria with exact matching and then refreshes
                // every control from the result.
                windowIdentifier.setMatchByTitle(true);
                windowIdentifier.setMatchByClassName(true);
                windowIdentifier.setTitle(windowFromPoint.getTitle());
                windowIdentifier.setClassName(windowFromPoint.getClassName());
                windowIdentifier.setTitleMatchType(MatchType.COMPLETELY);
                windowIdentifier.setClassNameMatchType(MatchType.COMPLETELY);
                loadWindowIdentifier();
            }
        });

        dragMe.setOnMouseReleased(event->{

            dragMe.setCursor(Cursor.DEFAULT);
            dragMe.getOnMouseDragged();
            // Restores the owner hidden on mouse press.
            stage.getOwner().setOpacity(1);
        });
    }

    /**
     * Save stays disabled until windowIdentifier reports itself valid. The match checkboxes call
     * this on every toggle, the text fields on every change.
     */
    private void setDisabledStates(){

        saveButton.setDisable(!windowIdentifier.isValid());
    }

    /**
     * Fills the box on first use and selects the entry wrapping matchType; when none equals it,
     * the current selection is left as it is.
     */
    private void initMatchType(ComboBox<ItemWrapper<MatchType>> box, MatchType matchType){

        // Without this guard each drag pick would add another three entries, since
        // loadWindowIdentifier calls this again.
        if(box.getItems().size() == 0) {
            box.getItems().setAll(
                    new ItemWrapper<>(box.getId(), MatchType.PARTLY),
                    new ItemWrapper<>(box.getId(), MatchType.COMPLETELY),
                    new ItemWrapper<>(box.getId(), MatchType.REGEX));
        }

        for (ItemWrapper<MatchType> o : box.getItems()) {
            if(o.getWrappedContent().equals(matchType)) {
                box.getSelectionModel().select(o);
                return;
            }
        }
    }
}
