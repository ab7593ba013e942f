/*
 * Moves keyboard focus among siblings in a JavaFX scene graph, falling back to the parent when
 * going backward and climbing ancestors when going forward.
 */
package c.a.a;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;

public final class FocusNavigation
{
  public static void focusPrevious(final Parent n)
  {
    final ObservableList<Node> c = n.getParent().getChildrenUnmodifiable();
    final int index = c.indexOf(n);

    // An index of 0, or -1 when n is not listed among its parent's children, focuses the parent
    // instead.
    if (index > 0)
    {
      c.get(index - 1).requestFocus();
    } else
    {
      n.getParent().requestFocus();
    }
  }

  public static void focusNext(Parent n)
  {
    // climb up the tree until a node with a following sibling is found
    while (true)
    {
      final ObservableList<Node> c = n.getParent().getChildrenUnmodifiable();
      final int index = c.indexOf(n);

      if (index < c.size() - 1)
      {
        c.get(index + 1).requestFocus();
        return;
      }

      n = n.getParent();
    }
  }
}
