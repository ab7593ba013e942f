package de.brataLio.jfxExtensions;

import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * <p>
 * Pane of a window with a fixed size: the opposite of {@link AutoSizePane}, it sizes its single
 * content to itself. A scaled content is sized so that its scaled bounds fill the pane, and a pane
 * turned by 90 or 270 degrees gives its content the swapped size.
 */
public class SizeContentPanel2 extends Region implements ContentPaneInterface {

  public SizeContentPanel2() {
    super();
  }

  @Override
  public void setNode(Node node) {
    // Setting the same node again does nothing; null removes the content.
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

  @Override
  protected void layoutChildren() {
    Node node = getNode();
    if (node != null) {
      boolean turned = Math.abs(getRotate() % 180) == 90;
      double width = (turned ? getHeight() : getWidth()) / node.getScaleX();
      double height = (turned ? getWidth() : getHeight()) / node.getScaleY();
      // Scaling and turning both keep the centre, so the content is centred in the pane.
      node.resizeRelocate((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
    }
  }
}
