/*
 * Contract for a container that holds one replaceable content node and reports its layout bounds.
 */
package de.brataLio.jfxExtensions;

import javafx.geometry.Bounds;
import javafx.scene.Node;

public interface ContentPaneInterface {

  void setNode(Node node);

  Node getNode();

  Bounds getLayoutBounds();
}
