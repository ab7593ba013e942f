package de.brataLio.jfxExtensions;

import de.brataLio.Screen;

import java.awt.Rectangle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

/**
 * The choice of a screen by the name the configuration stores: "primary" and the screens of this
 * machine ("0", "1", ...). A stored name of a screen this machine does not have is added, so it
 * stays selected and is not lost.
 */
public class ScreenChoiceBox extends ChoiceBox<String> {

  protected final StringProperty screenIdentifier = new SimpleStringProperty(this, "screenIdentifier");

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
          return "Primary screen";
        } else if (Screen.getScreenDescriptions().contains(name)) {
          Rectangle bounds = Screen.getScreen(name).getBounds();
          return "Screen " + name + " (" + bounds.width + "x" + bounds.height + ")";
        }
        return "Screen " + name + " (not connected)";
      }

      @Override
      public String fromString(String text) {
        return text;
      }
    });
    screenIdentifier.bindBidirectional(valueProperty());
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
