/*
 * Turns mouse presses and drags into a value taken from the pointer position. While that value is
 * non-zero, a repeating timer reports it to a listener every 25 ms. Releasing sets the value to 0,
 * which the next tick detects in order to stop the timer.
 */
package de.brataLio.jfxExtensions;

import javafx.animation.Timeline;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.geometry.Orientation;
import javafx.scene.control.Slider;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * a JavaFX slider with values -1..1. While it is held off center, it repeatedly triggers events
 * with the current value; on release it snaps back to 0.
 */
public class PlusMinusSlider extends Slider implements EventHandler<MouseEvent> {

  private EventHandler<PlusMinusEvent> onValueChanged;
  private Timeline timer;
  
  public PlusMinusSlider() {
    super(-1, 1, 0);
    addEventHandler(MouseEvent.MOUSE_PRESSED, this);
    addEventHandler(MouseEvent.MOUSE_RELEASED, this);
    addEventHandler(MouseEvent.MOUSE_DRAGGED, this);
  }
  
  @Override
  public void handle(MouseEvent e) {
    if ((MouseEvent.MOUSE_PRESSED.equals(e.getEventType())) || (MouseEvent.MOUSE_DRAGGED.equals(e.getEventType()))) {
      moveSlider(e);
      e.consume();
    } else  if (MouseEvent.MOUSE_RELEASED.equals(e.getEventType())) {
      moveSlider(0);
      e.consume();
    }
  }

  private void moveSlider(MouseEvent e) {
    //adjust slider position and trigger event
    double relativeValue = Orientation.HORIZONTAL.equals(getOrientation()) ? e.getX() / getWidth() * 2 - 1 : e.getY() / getHeight() * -2 + 1;
    moveSlider(relativeValue);
  }
  
  private void moveSlider(double relativeValue) {
    setValue(relativeValue);
    // Only one timer runs at a time; when the value returns to 0 the callback stops it and clears
    // the field, so the next off-center press starts a new one.
    if ((relativeValue != 0) && (timer == null)) {
      timer = FXUtilities.startJFXTimer(Duration.millis(25), true, new FXUtilities.JFXTimerCallback() {
        
        @Override
        public void call() {
          if (getValue() == 0) {
            stopTimer();
            PlusMinusSlider.this.timer = null;
          } else if (onValueChanged != null) {
            // The event carries no target or type; listeners read the slider position through
            // getValue.
            onValueChanged.handle(new PlusMinusEvent(this, null, null, getValue()));
          }
        }
      });
    }
  }
  
  public final void setOnValueChanged(EventHandler<PlusMinusEvent> eventHandler) {
    this.onValueChanged = eventHandler;
  }
  
  public static class PlusMinusEvent extends Event {
    
    private double value;
    
    public PlusMinusEvent(Object source, EventTarget target, EventType<? extends InputEvent> eventType, double value) {
      super(source, target, eventType);
      this.value = value;
    }
    
    public double getValue() {
      return value;
    }
    
  }
}
