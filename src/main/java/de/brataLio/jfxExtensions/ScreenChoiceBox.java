package de.brataLio.jfxExtensions;

import de.brataLio.Screen;

import java.awt.Rectangle;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

/**
 * The choice of a screen by the name the configuration stores: "primary" and the screens of this
 * machine ("0", "1", ...). A stored name of a screen this machine does not have is added, so it
 * stays selected and is not lost. The item labels come from the caller's bundle (see setResources).
 */
public class ScreenChoiceBox extends ChoiceBox<String> {

  protected final StringProperty screenIdentifier = new SimpleStringProperty(this, "screenIdentifier");

  protected ResourceBundle resources;

  public ScreenChoiceBox() {
    super();
    getItems().add("primary");
    getItems().addAll(Screen.getScreenDescriptions());
    setConverter(new StringConverter<String>() {
      @Override
      public String toString(String name) {
        if (name == null) {
          return "";
        } else if ("primary".equals(name)) {
          return resources.getString("screenPrimary");
        } else if (Screen.getScreenDescriptions().contains(name)) {
          Rectangle bounds = Screen.getScreen(name).getBounds();
          return String.format(resources.getString("screenConnected"), name, bounds.width, bounds.height);
        }
        return String.format(resources.getString("screenNotConnected"), name);
      }

      @Override
      public String fromString(String text) {
        return text;
      }
    });
    screenIdentifier.bindBidirectional(valueProperty());
  }

  /**
   * The bundle must hold screenPrimary, screenConnected (name, width, height) and
   * screenNotConnected (name).
   */
  public void setResources(ResourceBundle resources) {
    this.resources = resources;
  }

  public StringProperty screenIdentifierProperty() {
    return screenIdentifier;
  }

  public void setScreenIdentifier(String name) {
    if (name != null && !getItems().contains(name)) {
      getItems().add(name);
    }
    screenIdentifier.set(name);
  }
}
