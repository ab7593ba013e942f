package de.brataLio.jfxExtensions;

import de.brataLio.DesktopClient;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.MouseEvent;

/**
 * A mouse filter of a web view whose window is moved by dragging its content: while the window is
 * dragged, the drag and the release and click that end it do not reach the page, so moving the
 * window does not select text or drag content in the page.
 */
public class SuppressMouseDragEventHandler implements EventHandler<MouseEvent> {

  protected final DesktopClient desktopClient;
  /**
   * Set once a drag has moved the window, until the next press.
   */
  protected boolean dragging;

  public SuppressMouseDragEventHandler(DesktopClient desktopClient) {
    this.desktopClient = desktopClient;
  }

  @Override
  public void handle(MouseEvent event) {
    EventType<? extends MouseEvent> type = event.getEventType();
    if (type == MouseEvent.MOUSE_PRESSED) {
      dragging = false;
    } else if (type == MouseEvent.MOUSE_DRAGGED || type == MouseEvent.DRAG_DETECTED) {
      dragging |= desktopClient.isWindowDraggedByMouseInClientArea();
      if (dragging) {
        event.consume();
      }
    } else if (dragging && (type == MouseEvent.MOUSE_RELEASED || type == MouseEvent.MOUSE_CLICKED)) {
      event.consume();
    }
  }
}
