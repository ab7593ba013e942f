/*
 * Scroll pane that holds at most one node inside an internal Group, so the scrollable area follows
 * the group's bounds, which include transforms such as scaling applied to the node. setNode
 * replaces or clears that single child, and getNode returns it.
 */
package de.brataLio.jfxExtensions;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

public class ZoomableScrollPane extends ScrollPane implements ContentPaneInterface {
    protected Group contentGroup = new Group();

    public ZoomableScrollPane() {
        setContent(contentGroup);
        // Any change in the group's bounds, for example after zooming, triggers a new layout pass.
        contentGroup.boundsInLocalProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
                requestLayout(); // the skin recomputes the viewport bounds for the new content
            }
        });
    }

    @Override
    public void setNode(Node node) {
        if (node == null) {
            contentGroup.getChildren().clear();
        } else {
            contentGroup.getChildren().setAll(node);
        }
        requestLayout(); // the skin recomputes the viewport bounds for the new content
    }
    
    @Override
    public Node getNode() {
        // Returns null when no node is set.
        if (contentGroup.getChildren().size() > 0) {
            return contentGroup.getChildren().get(0);
        }
        return null;
    }
}
