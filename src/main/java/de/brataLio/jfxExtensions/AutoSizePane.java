/*
 * A group that shows at most one content node. It shifts itself so the content's top-left corner
 * sits at the group's origin, whatever coordinates the content uses.
 */
package de.brataLio.jfxExtensions;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;

/**
 * <p>
 * Pane which automatically adds inner components at 0/0.
 */
public class AutoSizePane extends Group implements ContentPaneInterface {

  public AutoSizePane() {
    getStyleClass().add("autoSizePane");
    boundsInLocalProperty().addListener(new ChangeListener<Bounds>() {

      @Override
      public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
        // Translating by the negative minimum cancels the offset. For example, content bounds
        // starting at (-20, 5) give a translation of (20, -5).
        setTranslateY(-newValue.getMinY());
        setTranslateX(-newValue.getMinX());
      }
    });
  }

  @Override
  public void setNode(Node node) {
    // Passing the current node again does nothing, and any other value replaces all children.
    if (node != getNode()) {
      if (node == null) {
        getChildren().clear();
      } else {
        getChildren().setAll(node);
      }
    }
  }

  @Override
  public Node getNode() {
    if (getChildren().size() > 0) {
      return getChildren().get(0);
    }
    return null;
  }

}
