/*
 * An FXML loader configured from one class. The FXML is located as a resource relative to that
 * class, strings come from the bundle named after the class's full name, and a fresh no-argument
 * instance of the class becomes the controller.
 */
package de.brataLio.jfxExtensions;

import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

public class MyFXMLLoader extends FXMLLoader {

  String fxmlName;

  public MyFXMLLoader(Class<?> clazz, String fxmlName) {
    super(clazz.getResource(fxmlName));
    try {
      setResources(ResourceBundle.getBundle(clazz.getName()));
      setController(clazz.getDeclaredConstructor().newInstance());
      this.fxmlName = fxmlName;
    } catch (Throwable e) {
      // A missing bundle or a failing constructor escapes unchecked through rethrow.
      throw rethrow(e);
    }
  }

  public String getFxmlName() {
    return fxmlName;
  }

  /**
   * Throws the given throwable unchecked, without wrapping it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
