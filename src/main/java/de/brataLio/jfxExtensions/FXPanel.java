/*
 * Contract of a panel that hosts a JavaFX Scene. It exposes AWT-style location, size, bounds,
 * visibility, opacity and mouse listeners, plus blockPaint and unblockPaint.
 */
package de.brataLio.jfxExtensions;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;

import javafx.scene.Scene;

public interface FXPanel {

  void setLocation(int x, int y);

  void setSize(Dimension size);

  Dimension getSize();

  Rectangle getBounds();

  void setBounds(Rectangle newBounds);

  Point getLocation();

  void setLocation(Point newLocation);

  void setOpaque(boolean opaque);

  void setVisible(boolean show);

  void addMouseListener(MouseListener mouseListener);

  void setScene(Scene scene);

  int getX();

  int getY();

  void blockPaint();

  void unblockPaint();

  boolean isVisible();

}
