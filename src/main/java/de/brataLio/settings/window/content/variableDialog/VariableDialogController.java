/*
 * Shows a window-modal dialog that lists variables as ${name} keys with their values: the current
 * language, the autostart state, and the environment variables and system properties. showDialog
 * loads the layout, hands the controller its stage, and only then calls init, which needs that
 * stage for the title. The table can be narrowed by a text filter. The selected key can be copied
 * to the system clipboard, which also closes the dialog.
 */
package de.brataLio.settings.window.content.variableDialog;

import de.brataLio.DesktopClient;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.jfxExtensions.MyStage;
import de.brataLio.settings.ControllerBase;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class VariableDialogController extends ControllerBase
{
    private MyStage stage;
    @FXML
    private Button okButton;
    @FXML
    private Button okCopyButton;
    @FXML
    private TableView<Variable> variableTableView;
    @FXML
    private TableColumn<Variable, String> firstColumn;
    @FXML
    private TableColumn<Variable, String> secondColumn;
    @FXML
    private TextField tfFilter;

    /**
     * Full, unfiltered list; the filter always rebuilds the table from it, never from the rows
     * currently shown.
     */
    List<Variable> variables = new ArrayList<>();

    public static void showDialog(Stage owner)
    {
        try
        {
            FXMLLoader loader = new MyFXMLLoader(
                    VariableDialogController.class,
                    "VariableDialog.fxml");
            MyStage myStage;
            myStage = new MyStage();
            myStage.setScene(new Scene((Parent) loader.load()));
            VariableDialogController controller = loader.getController();
            // Must be set before init, which sets the stage title.
            controller.stage = myStage;
            controller.init();
            FXUtilities.setNTTStageIcon(myStage);

            myStage.initOwner(owner);
            myStage.initModality(Modality.WINDOW_MODAL);
            myStage.show();
        }
        catch (Throwable th)
        {
            // Any failure while loading or showing is reported to the user instead of being thrown
            // to the caller.
            DesktopClient.getApplicationHelper().showError("Error showing dialog.", th, false);
        }
    }

    public void close()
    {
        // Closes through the stage's fade-out rather than hiding the window directly.
        stage.fadeOut(true);
    }

    protected boolean isKeyInUse(String key)
    {
        // Linear scan comparing against keys already in their wrapped ${...} form.
        for (Variable variable : variables)
            if (variable.key.get().equals(key)) return true;
        return false;
    }

    protected void addVariable(String key, String value)
    {
        // Example: "HOME" becomes "${HOME}". A key already present is kept, so the first source to
        // add a name takes precedence.
        key = "${"+key+"}";
        if (isKeyInUse(key)) return;
        variables.add(new Variable(key, value));
    }

    @Override
    public void init()
    {
        stage.setTitle(resources.getString("title"));

        firstColumn.setCellValueFactory(c -> c.getValue().key);
        firstColumn.setText(resources.getString("variableName"));
        secondColumn.setCellValueFactory(c -> c.getValue().value);
        secondColumn.setText(resources.getString("variableValue"));

        okButton.setOnAction(e -> close());
        okCopyButton.setOnAction((e) ->
        {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Copies the key form, such as ${HOME}, not the value.
            clipboard.setContents(new StringSelection(variableTableView.getSelectionModel().getSelectedItem().key.get()), null);
            close();
        });
        // Disables copying whenever no row is selected.
        variableTableView.getSelectionModel().selectedItemProperty().addListener((sceneObservable, oldValue, newValue) -> okCopyButton.setDisable(newValue == null));

        // Order sets precedence: language and autostart come first, then environment variables,
        // then system properties, so an environment variable hides a system property with the same
        // name.
        addVariable("language", Locale.getDefault().getLanguage());
        addVariable("autostart", String.valueOf(
                DesktopClient.isStartedOnLogin()));
        for (Map.Entry<String, String> entry : System.getenv().entrySet())
            addVariable(entry.getKey(), entry.getValue());
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet())
            addVariable(entry.getKey().toString(), entry.getValue().toString());

        variableTableView.getItems().setAll(variables);

        // Case-sensitive substring match on key or value; an empty filter keeps every row, since
        // every string contains "".
        tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
            List<Variable> newVariables = new ArrayList<>();
            for (Variable variable : variables)
                if (variable.matches(newValue))
                    newVariables.add(variable);
            variableTableView.getItems().setAll(newVariables);
        });
    }

    /**
     * Its key and value properties serve directly as the two columns' cell values.
     */
    protected static class Variable
    {
        StringProperty key;
        StringProperty value;

        Variable(String key, String value)
        {
            this.key = new SimpleStringProperty(key);
            this.value = new SimpleStringProperty(value);
        }

        public boolean matches(String pattern)
        {
            return value.get().contains(pattern) || key.get().contains(pattern);
        }
    }
}
