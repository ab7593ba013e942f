/*
 * A single shared mouse handler that consumes every event it receives, which stops further
 * dispatch of that event.
 */
package de.brataLio.jfxExtensions;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class EatMouseEventHandler implements EventHandler<MouseEvent> {

  private static EatMouseEventHandler instance = new EatMouseEventHandler();

  public static EatMouseEventHandler getInstance() {
    return instance;
  }

  @Override
  public void handle(MouseEvent event) {
    event.consume();
  }

}
