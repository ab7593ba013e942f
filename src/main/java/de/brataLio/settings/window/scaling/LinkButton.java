/*
 * Draws a 35x35 toggle on a canvas that shows one icon-font glyph when linked and another when
 * unlinked. A mouse click, or releasing Enter or Space while focused, flips the state. Every
 * change of state or focus redraws the whole canvas through setLinked.
 */
package de.brataLio.settings.window.scaling;

import com.google.common.util.concurrent.UncheckedExecutionException;

import de.brataLio.jfxExtensions.FontLoader;

import java.util.concurrent.ExecutionException;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

/**
 * A button to set scale of horizontal and vertical scale bars at the same value.
 */
public class LinkButton extends Canvas
{
  protected boolean                linked;
  
  protected Color                  color = new Color(0, 0, 0, 0.5);
  
  public LinkButton(boolean linked)
  {
    GraphicsContext g = getGraphicsContext2D();
    try
    {
      g.setFont(FontLoader.getFontAwesome(26));
    }
    catch (ExecutionException e)
    {
      // The checked ExecutionException from font loading is rethrown unchecked, so the constructor
      // does not have to declare it.
      throw new UncheckedExecutionException(e);
    }
    g.setFill(color);
    g.setStroke(color);
    g.setTextAlign(TextAlignment.LEFT);
    g.setTextBaseline(VPos.TOP);
    // The size is set before setLinked so that the first clear and draw cover the full 35x35 area.
    setWidth(35);
    setHeight(35);
    setLinked(linked);
    
    setOnMouseClicked(e -> setLinked(!this.linked));
    setOnKeyReleased(e -> {
      if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE)
      {
        setLinked(!this.linked);
      }
    });
    setFocusTraversable(true);
    // redraw to show or hide the focus frame
    focusedProperty().addListener((oldV, v, newV) -> setLinked(this.linked));
  }

  /**
   * @return linked
   */
  public boolean isLinked()
  {
    return linked;
  }

  /**
   * @param linked linked
   */
  public void setLinked(boolean linked)
  {
    // Each redraw clears the whole canvas, strokes a border only while focused, and then paints
    // the glyph 5 pixels in from the top-left corner.
    this.linked = linked;
    GraphicsContext g = getGraphicsContext2D();
    g.clearRect(0, 0, getWidth(), getHeight());
    if (isFocused())
    {
      g.strokeRect(0, 0, getWidth(), getHeight());
    }
    g.fillText(linked ? "\uf0c1" : "\uf127", 5, 5);
  }
}
