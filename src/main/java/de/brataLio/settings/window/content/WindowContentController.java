/*
 * Backs the window-content settings page. It loads the first view of the edited window
 * configuration into the form, then writes each later edit straight back into that configuration,
 * and for some edits asks the settings controller to redraw the preview. init must run first: it
 * sets viewConfiguration and fills the controls before addComponentListeners attaches the
 * listeners. The URL list appears as a column of text-field rows, which updateUrlVBox rebuilds
 * after each add or remove. The data-source-mode choice box is filled with the current mode and
 * then disabled.
 */
package de.brataLio.settings.window.content;

import de.brataLio.DesktopClient;
import de.brataLio.config.UserRight;
import de.brataLio.config.ViewConfiguration;
import de.brataLio.config.WindowConfiguration.DataSourceMode;
import de.brataLio.dialogs.ConfirmDialog;
import de.brataLio.jfxExtensions.IntTextField;
import de.brataLio.settings.ControllerBase.ItemWrapper;
import de.brataLio.settings.SettingsController.Purge;
import de.brataLio.settings.WindowControllerBase;
import de.brataLio.settings.window.content.variableDialog.VariableDialogController;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class WindowContentController extends WindowControllerBase
{
    @FXML
    private GridPane root;
    @FXML
    private ChoiceBox<ItemWrapper<DataSourceMode>> dataSourceModeCB;
    @FXML
    private VBox vboxUrl;
    @FXML
    private CheckBox rbLeftClickInto;
    @FXML
    private CheckBox rbLeftClickMoving;
    @FXML
    private CheckBox rbLeftClickCloseWindow;
    @FXML
    private IntTextField tfReloadEvery;
    @FXML
    private CheckBox cbAllowedToSetTitle;
    @FXML
    private CheckBox cbAllowedToSetConfiguration;
    @FXML
    private Button btnShowPossibleVariables;
    @FXML
    private Button buttonUrlPlus;

    /**
     * First view of the window configuration, set in init; the URL rows read and edit its URL list
     * in place.
     */
    protected ViewConfiguration viewConfiguration;

    @Override
    public void init()
    {
        super.init();

        // Selects the current mode before any listener exists, so this initial selection does not
        // raise the confirmation dialog.
        initDataSourceModeCB();
        viewConfiguration = windowConfiguration.getViews().get(0);
        // A reload interval of 0 or less leaves the field empty, and the field's listener turns
        // empty text back into 0, so the two stay consistent.
        if (viewConfiguration.getReloadEvery() > 0)
            tfReloadEvery.setText(String.valueOf(viewConfiguration.getReloadEvery()));
        rbLeftClickCloseWindow.setSelected(viewConfiguration.isLeftClickClosesWindow());
        rbLeftClickInto.setSelected(viewConfiguration.isForwardMouseEvents());
        rbLeftClickMoving.setSelected(viewConfiguration.isDragMove());
        cbAllowedToSetTitle.setSelected(viewConfiguration.isAllowedToSetWindowTitle());
        cbAllowedToSetConfiguration.setSelected(viewConfiguration.isAllowedToSetConfiguration());

        updateUrlVBox();

        // Listeners are attached only after every control holds its loaded value; attached
        // earlier, each setSelected or setText above would fire a write and a preview refresh.
        addComponentListeners();
        setDisabledStates();
    }

    protected void updateUrlVBox()
    {
        // URLs are shown only to users with the content right outside a screenshot run; otherwise
        // the row shows a resource placeholder, or stays empty during screenshots.
        boolean urlEditable = hasRightTo(UserRight.settingsWindowContent) && !settingsController.isScreenshotsProcess();
        List<String> urls = viewConfiguration.getUrls();
        List<HBox> urlBoxes = new ArrayList<>();
        // At least one row is built, so an empty list still shows a field where the first URL can
        // be typed.
        for (int i = 0, max = Math.max(urls.size(), 1); i < max; i++)
        {
            final int index = i;
            TextField tf = new TextField(
                    settingsController.isScreenshotsProcess()
                            ? ""
                            : (urlEditable
                                    ? (i < urls.size()
                                            ? urls.get(i)
                                            : "")
                                    : resources.getString("urlHidden")));
            // Added after the field is built, so the starting text, including the hidden
            // placeholder, is not written back into the list.
            tf.textProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                // Pads the list up to this row's index: with an empty list, typing "a" into the
                // single row adds "" and then sets index 0 to "a".
                while (urls.size() <= index)
                    urls.add("");
                urls.set(index, (String) newValue);
                settingsController.updatePreviewContent(Purge.EVERYTHING);
            });


            HBox.setHgrow(tf, Priority.ALWAYS);
            HBox h = new HBox(tf);
            // The minus button appears only with two or more URLs, so the last URL cannot be
            // removed.
            if (urls.size() > 1)
            {
                Button btnMinus = new Button("-");
                btnMinus.setPrefWidth(25);
                btnMinus.setOnAction(event -> {
                    // Removes by the index captured when the row was built, then rebuilds every
                    // row so later indices shift down to match the list.
                    urls.remove(index);
                    updateUrlVBox();
                });
                h.getChildren().add(btnMinus);
            }
            h.setSpacing(8);
            h.setAlignment(Pos.TOP_RIGHT);
            urlBoxes.add(h);
        }

        vboxUrl.getChildren().setAll(urlBoxes);
    }

    protected void initDataSourceModeCB()
    {
        // Offers exactly SIMPLE and GRID; if the configuration holds a different mode, no item
        // ends up selected.
        dataSourceModeCB.getItems().setAll(
                new ItemWrapper<>(DataSourceMode.SIMPLE),
                new ItemWrapper<>(DataSourceMode.GRID));

        for (ItemWrapper<DataSourceMode> item : dataSourceModeCB.getItems())
            if (item.getWrappedContent().equals(windowConfiguration.getDataSourceMode()))
            {
                dataSourceModeCB.getSelectionModel().select(item);
                break;
            }

        // Shown read-only, so the user cannot change the mode from this box.
        dataSourceModeCB.setDisable(true);
    }

    private void setDisabledStates()
    {
        disablePageIfNotHasRight(UserRight.settingsWindowContent);
    }

    protected void addComponentListeners()
    {
        dataSourceModeCB.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<ItemWrapper<DataSourceMode>>() {
                    @Override
                    public void changed(ObservableValue<? extends ItemWrapper<DataSourceMode>> observable,
                                        ItemWrapper<DataSourceMode> oldValue, ItemWrapper<DataSourceMode> newValue)
                    {
                        DataSourceMode src = newValue.getWrappedContent();
                        // Cancelling returns before the configuration is touched; accepting
                        // discards all views before storing the new mode.
                        if (!ConfirmDialog.confirm(null, DesktopClient.getApplicationName(true), "Achtung: Alle bisherigen Einstell" +
                                "ungen bezüglich der Anzeigeelemente gehen " +
                                "verloren.\nTrotzdem fortfahren?")) return;
                        windowConfiguration.getViews().clear();
                        windowConfiguration.setDataSourceMode(src);
                        setDisabledStates();
                        settingsController.updatePreviewContent(Purge.EVERYTHING);
                    }
                });

        // Appends an empty URL, which the rebuild shows as a new blank row.
        buttonUrlPlus.setOnAction(event -> {
            viewConfiguration.getUrls().add("");
            updateUrlVBox();
        });
        tfReloadEvery.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                // Text that does not parse as an int, such as "" or "1x", sets the interval to 0;
                // "15" sets 15.
                try
                {
                    windowConfiguration.getViews().get(0)
                            .setReloadEvery(Integer.parseInt(newValue));
                }
                catch (Exception ex)
                {
                    windowConfiguration.getViews().get(0)
                            .setReloadEvery(0);
                }
                settingsController.updatePreviewContent(Purge.EVERYTHING);
            }
        });
        // These three mouse options update the view without refreshing the preview, unlike the
        // title and configuration options below.
        rbLeftClickInto.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                windowConfiguration.getViews().get(0).setForwardMouseEvents(newValue);
            }
        });
        rbLeftClickMoving.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                windowConfiguration.getViews().get(0).setDragMove(newValue);
            }
        });
        rbLeftClickCloseWindow.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                windowConfiguration.getViews().get(0).setLeftClickClosesWindow(newValue);
            }
        });
        cbAllowedToSetTitle.selectedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                windowConfiguration.getViews().get(0).setAllowedToSetWindowTitle(newValue);
                settingsController.updatePreviewContent(Purge.EVERYTHING);
            }
        });
        cbAllowedToSetConfiguration.selectedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                windowConfiguration.getViews().get(0).setAllowedToSetConfiguration(newValue);
                settingsController.updatePreviewContent(Purge.EVERYTHING);
            }
        });

        // The dialog is owned by this page's window, so it stays modal to it.
        btnShowPossibleVariables.setOnAction(event -> {
            VariableDialogController.showDialog((Stage) btnShowPossibleVariables.getScene().getWindow());
        });
    }

    /**
     * Does nothing on this page.
     */
    protected void onBackgroundColorChanged()
    {
    }
}
