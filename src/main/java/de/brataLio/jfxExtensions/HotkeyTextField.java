/*
 * A text field that records a key combination instead of text. A key press reads the keys
 * currently held from the platform and stores them as the Hotkey, shown as the field's text. Every
 * key event is consumed, so typing never edits the field.
 */
package de.brataLio.jfxExtensions;

import de.brataLio.platform.PlatformSpecific;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * {@link TextField} which allow to register pressed {@link Hotkey}s.
 */
public class HotkeyTextField extends TextField {

  protected Hotkey hotkey;

  public HotkeyTextField(Hotkey hotkey) {
    // Hides the caret and selection highlight so the field acts as a display.
    setStyle("-fx-display-caret: false;" + "-fx-highlight-fill: null;" + "-fx-highlight-text-fill: null;");
    addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      // Escape or a modifier pressed alone records nothing. Holding Ctrl and pressing K records
      // the whole set the platform reports, for example Ctrl + K.
      if (!KeyCode.ESCAPE.equals(event.getCode())
              && !KeyCode.CONTROL.equals(event.getCode())
              && !KeyCode.SHIFT.equals(event.getCode())
              && !KeyCode.ALT.equals(event.getCode())
              && !KeyCode.ALT_GRAPH.equals(event.getCode())
              && !KeyCode.WINDOWS.equals(event.getCode())
              && !KeyCode.META.equals(event.getCode())) {
        List<Integer> pks = PlatformSpecific.get().getPressedKeys();
        // A null or empty key list keeps the previous hotkey.
        if (pks != null && !pks.isEmpty()) {
          setHotkey(new Hotkey(pks));
        }
      }
      event.consume();
    });
    EventHandler<KeyEvent> consumeEvent = event -> {
      event.consume();
    };
    addEventFilter(KeyEvent.KEY_RELEASED, consumeEvent);
    addEventFilter(KeyEvent.KEY_TYPED, consumeEvent);
    setHotkey(hotkey);
  }

  public void setHotkey(Hotkey hotkey) {
    this.hotkey = hotkey;
    if (hotkey == null) {
      setText("Waiting for key combination");
    } else {
      setText(hotkey.toString());
    }
  }

  public Hotkey getHotkey() {
    return hotkey;
  }

}
