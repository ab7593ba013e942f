/*
 * Holds a recorded key combination as platform key codes. It renders the combination as readable
 * text and tests it against the keys currently held down, both through PlatformSpecific.
 */
package de.brataLio.jfxExtensions;

import de.brataLio.platform.PlatformSpecific;

import java.util.List;

/**
 * Allow to record a HotKey with a {@link HotkeyTextField}.
 */
public class Hotkey {

  protected List<Integer> pressedKeys;

  protected Hotkey(List<Integer> pressedKeys) {
    this.pressedKeys = pressedKeys;
  }

  public List<Integer> getPressedKeys() {
    return pressedKeys;
  }

  @Override
  public String toString() {
    StringBuilder t = new StringBuilder();
    // Codes are joined in recorded order with " + ", each mapped to a name by the platform.
    for (int keyCode : pressedKeys) {
      if (t.length() > 0) {
        t.append(" + ");
      }
      t.append(PlatformSpecific.get().mapKey(keyCode));
    }
    return t.toString();
  }

  /**
   * Test if the hotkey is currently pressed.
   */
  public boolean isPressed() {
    return isPressed(PlatformSpecific.get().getPressedKeys());
  }

  /**
   * Returns true when every recorded code is in the list. Extra held keys do not matter, and an
   * empty combination counts as pressed.
   */
  protected boolean isPressed(List<Integer> allPressedKeysNow) {
    for (Integer keyCode : pressedKeys) {
      if (!allPressedKeysNow.contains(keyCode)) {
        return false;
      }
    }
    return true;
  }

}
