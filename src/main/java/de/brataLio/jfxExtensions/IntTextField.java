/*
 * A text field for whole numbers that accepts only single-digit insertions or deletions and never
 * stays empty. Its background turns red when the text is not an integer within optional minimum
 * and maximum bounds, and validity is recomputed on each text change.
 */
package de.brataLio.jfxExtensions;

import java.math.BigInteger;

import javafx.scene.control.TextField;

public class IntTextField extends TextField {

  /**
   * A null bound means no limit on that side.
   */
  protected Long minValue;
  protected Long maxValue;

  public void setMinValue(Long minValue) {
    this.minValue = minValue;
  }

  public void setMaxValue(Long maxValue) {
    this.maxValue = maxValue;
  }

  /**
   * With this constructor both bounds stay null until they are set, so any integer is valid.
   */
  public IntTextField() {
    super();
    textProperty().addListener(o -> setBackgroundReflectingValidity());
    setBackgroundReflectingValidity();
    // The listener is already registered, so setting "0" re-evaluates validity.
    setText("0");
  }

  public IntTextField(Long currentValue) {
    super(String.valueOf(currentValue));
    textProperty().addListener(o -> setBackgroundReflectingValidity());
    setBackgroundReflectingValidity();
    // The bounds are set after the first validity check, and the setters do not re-check until the
    // text changes.
    this.minValue = Long.MIN_VALUE;
    this.maxValue = Long.MAX_VALUE;
  }

  @Override
  public void replaceText(int start, int end, String text) {
    // The pattern matches exactly one digit, so pasting "12" or typing a minus sign is dropped. An
    // empty string is a deletion.
    if ("".equals(text) || text.matches("[0-9]")) {
      super.replaceText(start, end, text);
    }
    // Deleting the last digit puts "0" back.
    if ("".equals(getText())) {
      setText("0");
    }
  }

  @Override
  public void replaceSelection(String text) {
    if ("".equals(text) || text.matches("[0-9]")) {
      super.replaceSelection(text);
    }
    if ("".equals(getText())) {
      setText("0");
    }
  }

  private void setBackgroundReflectingValidity() {
    setStyle(isValid() ? "" : "-fx-control-inner-background: red;");
  }

  public boolean isValid() {
    boolean newValid = true;
    try {
      // BigInteger accepts values beyond long range, which then fail the bound checks. For
      // example, "99999999999999999999" exceeds a maxValue of Long.MAX_VALUE.
      BigInteger bi = new BigInteger(getText());
      if (minValue != null && bi.compareTo(BigInteger.valueOf(minValue)) == -1) {
        newValid = false;
      }
      if (maxValue != null && bi.compareTo(BigInteger.valueOf(maxValue)) == 1) {
        newValid = false;
      }
    } catch (Exception e) {
      newValid = false;
    }
    return newValid;
  }

  public void setValue(long value) {
    setText(String.valueOf(value));
  }

}
