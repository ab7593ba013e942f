package de.brataLio.jfxExtensions;

import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.MouseDownWindowEvent;
import de.brataLio.eventBus.events.MouseUpWindowEvent;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.MouseEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;

/**
 * A mouse filter of a web view: while a rule listens for mouse clicks on the window (a
 * MouseClickRule), the press, release and click do not reach the page, so the page does not run
 * its own action as well. The rule events themselves come from the Swing side.
 */
public class SkipDefaultActionMouseEventHandler implements EventHandler<MouseEvent> {

  protected static final Logger logger = LogManager.getLogger(SkipDefaultActionMouseEventHandler.class);

  protected final Marker marker;
  protected final String windowId;

  public SkipDefaultActionMouseEventHandler(Marker marker, String windowId) {
    this.marker = marker;
    this.windowId = windowId;
  }

  @Override
  public void handle(MouseEvent event) {
    EventType<? extends MouseEvent> type = event.getEventType();
    if (type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_RELEASED || type == MouseEvent.MOUSE_CLICKED) {
      if (EventBus.get().getCountOfEventListenersForEvent(new MouseDownWindowEvent(windowId, event.getButton())) > 0
          || EventBus.get().getCountOfEventListenersForEvent(new MouseUpWindowEvent(windowId, event.getButton())) > 0) {
        logger.debug(marker, "{} of {} is taken by a rule, not passed to the page", type, event.getButton());
        event.consume();
      }
    }
  }
}
